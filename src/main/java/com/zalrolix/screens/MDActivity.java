/*
 * Base activity that adds each instance to the shared activity stack on creation and removes it on
 * destruction. It drops orientation requests on API 26 and restores a toolbar up arrow with a
 * custom indicator and style. A receiver refreshes the UI on a language update broadcast, and on
 * destroy the locale update receiver is unregistered.
 */
package com.zalrolix.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.zalrolix.ActivityStackManager;
import com.zalrolix.resources.AppResources;

public abstract class MDActivity extends BaseActivity {
    public static String TAG = MDActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackManager.getInstance().addActivity(this);
    }

    /**
     * Ignores orientation requests on Android 8.0 (API 26).
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 the request is silently ignored; every other version forwards it to the
        // framework.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void recoverHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A value of 0 under the DISPLAY_SHOW_HOME mask clears only that flag, hiding the home
        // icon while the up arrow stays enabled.
        getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

        getSupportActionBar().setHomeAsUpIndicator(AppResources.DiecutResources.ic_action_arrow_left);

        getSupportActionBar().getThemedContext().getTheme().applyStyle(AppResources.Style.MyToolbarStyle, true);

        try {
            // If this layout lacks the drawer id, findViewById returns null and the exception is
            // swallowed, so the toolbar changes above still stand.
            View rootLayout = findViewById(AppResources.Id.welcome_drawer_layout);
            rootLayout.setVisibility(View.GONE);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal happens after the superclass teardown; a failure to unregister the locale
        // receiver is only printed and does not stop destruction.
        ActivityStackManager.getInstance().removeActivity(this);
        try {
            unRegisterLocaleUpdateReceiver();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver localeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if("action.language.update".equals(intent.getAction())){
                forceRefreshUI();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void release() {

    }

    protected boolean pendingRefresh = false;
}

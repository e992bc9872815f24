/*
 * Base activity that keeps one media-store image update receiver registered for the activity's
 * life and switches fullscreen by orientation. onCreate registers the receiver, onResume registers
 * again only when the field is null, and onDestroy unregisters it and clears the field. The
 * landscape flag and the fullscreen window flag are set once in onCreate from the current
 * configuration.
 */
package com.zalrolix.fplib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.MediaStoreImageUpdateManager;

public abstract class FBYActivity extends BaseActivity {
    private final static String TAG = "FBYActivity";
    private boolean landscape = false;
    /**
     * Holds the receiver between register and unregister; null means this class has none
     * registered, which is the condition onResume tests.
     */
    protected MediaStoreImageUpdateManager.LocalImageUpdateReceiver mLocalImageUpdateReceiver;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.d(TAG, "onApplyWindowInsets onCreate: ");

        // onResume registers only when this field is empty, so the receiver created here stays
        // in use until it is unregistered.
        registerLocalImageUpdateReceiver();

        // Runs after super.onCreate so the window and resources are ready. This private method is
        // called only here, so a rotation that does not recreate the activity keeps the earlier
        // flags.
        onNatureStateScreenOrientation(getResources().getConfiguration());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field here means a later onResume on this same instance would build and
        // register a fresh receiver.
        unregisterLocalImageUpdateReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onApplyWindowInsets onStart: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onApplyWindowInsets onStop: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onApplyWindowInsets onResume: ");

        // A resume builds a new receiver only when none is currently held in the field.
        if (mLocalImageUpdateReceiver == null) {
            registerLocalImageUpdateReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each call creates and registers a new receiver and overwrites the field, so pair every call
     * with unregisterLocalImageUpdateReceiver to keep one receiver active.
     */
    public void registerLocalImageUpdateReceiver() {
        mLocalImageUpdateReceiver = new MediaStoreImageUpdateManager.LocalImageUpdateReceiver(this);
        MediaStoreImageUpdateManager.registerLocalImageUpdateReceiver(this, mLocalImageUpdateReceiver);
    }

    public void unregisterLocalImageUpdateReceiver() {
        MediaStoreImageUpdateManager.unregisterLocalImageUpdateReceiver(this, mLocalImageUpdateReceiver);
        mLocalImageUpdateReceiver = null;
    }

    /**
     * Landscape adds FLAG_FULLSCREEN, hiding the status bar; portrait or an undefined orientation
     * clears it again.
     */
    private void onNatureStateScreenOrientation(Configuration newConfiguration) {
        if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            landscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}

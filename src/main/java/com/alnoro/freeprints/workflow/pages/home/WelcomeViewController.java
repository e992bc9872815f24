/*
 * Welcome-screen activity, shown full screen with the system bars hidden. Creating it stores
 * welcome_done in the secure preferences, which makes PAStartActivity.needWelcome return false.
 * The displaywelcome extra decides the back result: without it, back sets result 111, which
 * PAStartActivity, on request 101, uses to return the drawer to home.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.FPABTestFromPO;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;

public class WelcomeViewController extends FBYActivity {
    private Context hostContext;
    /**
     * Bitmaps held by the screen; onDestroy recycles whatever is still in the list.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private boolean displayWelcome;
    private boolean firstLaunch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FPABTestFromPO.trackWelcomeOnBoarding(FPABTestFromPO.getVariationBaseLine("ab_test"));
        initContent();
        // Missing extras, or any exception while reading them, leave displayWelcome false, so back
        // then sets result 111.
        try {
            Bundle  extra  =  getIntent().getExtras();
            if(null == extra){
                displayWelcome = false;
            }else{
                displayWelcome = extra.getBoolean("displaywelcome");
            }
        }catch (Exception e){
            displayWelcome = false;
            PhotoBookLogger.error(e.toString());
        }

        TrackerHelper.sendView(this, "and_welcome");
        TrackerHelper.sendView(this, "com_welcome");
    }

    /**
     * An exception from the layout or preferences is sent to analytics instead of stopping
     * onCreate. The welcome_done flag is written last, so a failure before that point leaves the
     * welcome due again on the next start.
     */
    private void initContent(){
        try {
            // Logs the native heap in use in KiB; for example, 8,388,608 bytes logs as 8192.
            Logger.i("Memory", (Debug.getNativeHeapAllocatedSize() / 1024) + "");
            setContentView(R.layout.welcome_view_home);

            hostContext = this;

            // Clears the list on a new thread, so this call returns at once.
            recycleBitmapsAsync();

            //set welcome page showed flag.
            SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    private void recycleBitmapsAsync() {
        new Thread(new Runnable(){
            @Override
            public void run() {
                //free variables
                bitmaps.clear();
            }
        }).start();
    }

    @Override
    protected void release() {
    }

    @Override
    protected void onPause() {
        // Writes the current firstLaunch value under first_launch every time the screen pauses.
        SecurePreferenceManager.instance().putBoolean("first_launch", firstLaunch);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the bars are hidden again after the screen comes back.
        hideNavBar();
        CommonUtils.hideStatusBar(this);
        TrackerHelper.sendTaplyticsView(this, "Welcome-1");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Portrait is requested again after every configuration change; an exception here is
            // only logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Result 111 is set only when the screen was not opened to display the welcome; a
     * displaywelcome launch returns the default result.
     */
    @Override
    public void onBackPressed() {
        if(!displayWelcome){
            setResult(111);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        TrackerHelper.sendView(this, "Home Display");
        try {
            // Any exception while recycling is printed, and super.onDestroy still runs.
            for(final Bitmap b : bitmaps){
                b.recycle();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Pushes the action bar down by the status bar height so it clears the status bar area, then
     * hides the navigation bar in sticky immersive mode. The cast requires the view with id
     * actionbar to have LinearLayout layout params.
     */
    public void hideNavBar(){
        View actionbarRoot = findViewById(R.id.actionbar);
        ViewGroup.LayoutParams parm = actionbarRoot.getLayoutParams();
        LinearLayout.LayoutParams lparm = (LinearLayout.LayoutParams)parm;
        lparm.topMargin = CommonUtils.getStatusHeight(this);
        actionbarRoot.setLayoutParams(lparm);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

}

/*
 * Hosts an ArrangePageFragment for adding pages (mode 1) or deleting them (any other mode), taking
 * the mode and a start index from the launching intent. The title and the tracked screen name
 * follow the mode. Unsaved edits are marked through setDirty. While dirty, the back key opens a
 * save-or-discard dialog instead of leaving, and that dialog decides whether RESULT_OK is set
 * before finishing.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageFragment;
import com.zalrolix.wrendait.R;

public class WDAddRemovePageActivity extends FBYActivity {

    private static final String TAG = WDAddRemovePageActivity.class.getSimpleName();
    private ArrangePageFragment arrangePageFragment;
    private int mode=1;
    private int startIndex=0;
    private boolean enabled=true;
    /**
     * Changed only through setDirty and by the dialog; it alone decides whether back shows the
     * unsaved-changes dialog.
     */
    private boolean dirty=false;
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.wd_activity_arrangepage);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent =getIntent();
        // Missing extras give mode 1 (add) and start index -1, which is passed on to the fragment
        // unchanged.
        mode = intent.getIntExtra("mode",1);
        startIndex = intent.getIntExtra("startindex",-1);
        if(mode == 1) {
            this.setTitle(CountryLocale.getString(R.string.TXT_MENU_ADDPAGE));
        }else{
            this.setTitle(CountryLocale.getString(R.string.TXT_MENU_DELETEPAGE));
        }
        arrangePageFragment = new ArrangePageFragment();
        // Mode and start index are set before the transaction commits, so the fragment has them
        // when it is attached.
        arrangePageFragment.setMode(mode);
        arrangePageFragment.setInitListIndexFromAddRemoveActivity(startIndex);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, arrangePageFragment);
        fragmentTransaction.commit();

        // In landscape, go fullscreen.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Decided from the display size when onCreate runs: for instance, 1920x1080 sets the flag
        // and 1080x1920 does not. Nothing in this class clears the flag afterwards, and the
        // configuration handler below only logs.
        boolean isTablet = (dm.widthPixels > dm.heightPixels);
        if (isTablet) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            Logger.debug(TAG,"onConfigurationChanged--->Landscape!");
        }
        else{
            Logger.debug(TAG,"onConfigurationChanged--->portrait!");
        }

    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The screen name sent to tracking follows the mode read in onCreate.
        if (mode == 1){
            TrackerHelper.sendTaplyticsView(WDAddRemovePageActivity.this, "DesignPhotoBook-AddPage");
        }
        else{
            TrackerHelper.sendTaplyticsView(WDAddRemovePageActivity.this, "DesignPhotoBook-DeletePage");
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void release(){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Back leaves at once when nothing is dirty or the fragment is not attached.
        if (dirty && arrangePageFragment != null && arrangePageFragment.isAdded()) {
            showUnsavedChangesDialog();
        }else{
            super.onBackPressed();
        }
    }

    private void showUnsavedChangesDialog() {
        if (dirty){
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(CountryLocale.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
            dialog.setMessage(CountryLocale.getString(R.string.TXT_UNDO_EDITPAGE_MESSAGE));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, CountryLocale.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Save only sets RESULT_OK and finishes; no other work is done in this
                    // handler.
                    WDAddRemovePageActivity.this.setResult(RESULT_OK);
                    WDAddRemovePageActivity.this.finish();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, CountryLocale.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (arrangePageFragment != null){
                        // Discarding asks the fragment to undo its adds or deletes before
                        // finishing. No result is set in this handler.
                        arrangePageFragment.resetAddorDelete();
                    }
                    dialog.cancel();
                    WDAddRemovePageActivity.this.finish();
                }
            });
            dialog.show();
            // Cleared as soon as the dialog is shown, so if it is dismissed without a choice, the
            // next back press leaves without asking again.
            setDirty(false);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}

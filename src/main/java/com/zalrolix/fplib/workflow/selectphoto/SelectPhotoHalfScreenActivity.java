/*
 * Base for screens that slide a photo picker up from the bottom. The picker view is created lazily
 * in showSelectPhoto and then reused, and back presses and activity results go to it first.
 * Subclasses choose which updater receives picks and which view the picks are for.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.R;

/**
 * Activity with a photo picker that slides up from the bottom over its own screen (collapsed,
 * half screen or full screen). Back first steps the picker down.
 */
public abstract class SelectPhotoHalfScreenActivity extends FBYActivity implements SelectPhotoBottomView.ISelectPhotoBottomViewBehavior {

    public enum SELECTPHOTO_STATUS {
        COLLAPSE,
        HALFSCREEN,
        FULLSCREEN
    }

    protected SelectPhotoBottomView mSelectPhotoBottomView;

    /**
     * Receives the picks made in the picker; null leaves the current receiver in place.
     */
    protected SelectPhotoMainFragment.InternalSelectPhotoUpdater getSelectPhotoUpdater() {
        return null;
    }

    /**
     * The view the picked photos are for.
     */
    protected View getSelectPhotoHostView() {
        return findViewById(android.R.id.content);
    }

    public SELECTPHOTO_STATUS getSelectPhotoStatus() {
        if (mSelectPhotoBottomView == null) {
            return SELECTPHOTO_STATUS.COLLAPSE;
        }
        // The status is mapped by constant name, so both enums must keep the same names or valueOf
        // throws.
        return SELECTPHOTO_STATUS.valueOf(mSelectPhotoBottomView.getSelectPhotoStatus().name());
    }

    public void showSelectPhoto() {
        if (mSelectPhotoBottomView == null) {
            // The bottom view is created once and reused on later shows.
            mSelectPhotoBottomView = new SelectPhotoBottomView(this, getSupportFragmentManager(), true, this);
        }
        SelectPhotoMainFragment.InternalSelectPhotoUpdater updater = getSelectPhotoUpdater();
        // A null updater keeps whatever callback the bottom view already has.
        if (updater != null) {
            mSelectPhotoBottomView.setSelectPhotoUpdateCallback(updater);
        }
        // The picker is attached to the content root, over the activity's own layout.
        mSelectPhotoBottomView.showSelectPhoto((ViewGroup) findViewById(android.R.id.content), getSelectPhotoHostView());
    }

    public void dimissSelectPhoto() {
        if (mSelectPhotoBottomView != null) {
            mSelectPhotoBottomView.dimissSelectPhoto();
        }
    }

    /**
     * Remembers the album the picker shows, so it opens there next time.
     */
    public void saveLatestAlbum() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_selectphoto);
        if (fragment instanceof SelectPhotoMainFragment) {
            ((SelectPhotoMainFragment) fragment).saveLatestAlbum();
        }
    }

    @Override
    public void onPickerOpened() {
    }

    @Override
    public void onPickerClosed() {
    }

    @Override
    public void onBackPressed() {
        // When the picker handles back (stepping down a state) the activity stays open.
        if (mSelectPhotoBottomView != null && mSelectPhotoBottomView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while the picker is shown, so they reach it only when it is
        // on screen.
        if (mSelectPhotoBottomView != null && mSelectPhotoBottomView.isPhotoPickerShown()) {
            mSelectPhotoBottomView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void release() {
        // Only the picker's event registrations are undone here.
        if (mSelectPhotoBottomView != null) {
            mSelectPhotoBottomView.unRegisterEvent();
        }
    }
}

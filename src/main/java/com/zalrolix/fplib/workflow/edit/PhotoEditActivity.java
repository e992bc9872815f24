/*
 * Hosts an editing fragment in the container and hands it to the half-screen picker as the
 * receiver of picks. onCreate must run first, because getSelectPhotoUpdater returns the fragment
 * stored there.
 */
package com.zalrolix.fplib.workflow.edit;

import android.os.Bundle;

import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.AddPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

/**
 * Screen that adjusts one photo in its slot, with the photo picker at hand to replace it. The
 * subclass names the editing fragment; the picker's picks go to that fragment.
 */
public abstract class PhotoEditActivity extends SelectPhotoHalfScreenActivity {

    protected AddPhotoFragment mEditFragment;

    protected abstract AddPhotoFragment createEditFragment();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.Layout.fplib_activity_photo_edit);
        // After recreation the fragment manager has already restored the fragment, so it is reused
        // instead of a second one being added.
        mEditFragment = (AddPhotoFragment) getSupportFragmentManager().findFragmentById(ResourceIds.IdRes.container);
        if (mEditFragment == null) {
            mEditFragment = createEditFragment();
            getSupportFragmentManager().beginTransaction().add(ResourceIds.IdRes.container, mEditFragment).commit();
        }
    }

    @Override
    protected SelectPhotoMainFragment.InternalSelectPhotoUpdater getSelectPhotoUpdater() {
        // showSelectPhoto in the base installs this fragment as the picker's callback; before
        // onCreate it is null, which leaves the picker's receiver unchanged.
        return mEditFragment;
    }
}

/*
 * Supplies EasierEditFragment as the editing fragment for the photo-edit screen.
 */
package com.zalrolix.fplib.workflow.edit;

import com.zalrolix.fplib.workflow.selectphoto.AddPhotoFragment;

/**
 * Adjusts a photo in its page slot (crop, rotate, flip, filter) with EasierEditFragment. The
 * caller passes the photo and slot in the intent and gets the result back.
 */
public class WDEditEasierActivity extends PhotoEditActivity {

    @Override
    protected AddPhotoFragment createEditFragment() {
        return new EasierEditFragment();
    }
}

/*
 * Defines what the full-screen browser needs from the grid that opened it: the urls to page
 * through and their selection state, plus select, deselect and finish calls made on the grid's
 * behalf.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;

import java.util.ArrayList;

/**
 * What the full-screen photo browser asks of the grid that opened it: the urls it pages through,
 * their selection state, and selecting, deselecting and finishing on the grid's behalf.
 */
public interface ISelectStatusUpdate {

    /**
     * The browser uses the returned list as is for paging.
     */
    ArrayList<String> getImageUrls();

    /**
     * Whether the photo at url is selected on any page.
     */
    boolean isItemSelected(String url);

    /**
     * Whether the photo at url is selected on the current page.
     */
    boolean isCurrentPageSelected(String url);

    /**
     * The browser counts a selection only when the result's isSelectable() is true.
     */
    SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String imagePath, Activity activity);

    boolean deSelectItem(String imagePath);

    /**
     * Called when the user is done in the browser; the grid then finishes its own flow.
     */
    boolean onFinished();
}

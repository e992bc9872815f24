/*
 * Declares the contract of a photo-selection screen. It covers queries about the current album and
 * its selection state, and selecting or clearing photos across the whole current album or within
 * one date title. It also covers navigation back toward the root album, bottom bar visibility,
 * select-all control, and grid refresh and setup. Finally, it includes login results, progress
 * hiding, and recording the previous source and album.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;

public interface ISelectPhotoInterface {

    boolean IsCurAlbumExistPhotos();
    boolean IsCurAlbumAllSelected();
    boolean isSameTitleAllSelected(String title);
    boolean goBackToRoot();
    boolean goBackIfNeeded();

    Source getSource();
    SelectPhotoFragment.LocalContentObserver getContentObserver();
    ViewState getState();
    Album getCurrentAlbum();

    void unselectPhotoFromCurrentAlbum(Photo photo);
    void unselectPhotoFromRootAlbum(Photo photo);
    void onPageScrolled();

    void OnSelectAllFromCurrentAlbum();
    void OnClearAllFromCurrentAlbum();
    void OnClearLastSelectPhoto();
    void OnSelectAllSameDateTitleFromCurrentAlbum(String title);
    void OnClearAllSameDateTileFromCurrentAlbum(String title, int position);

    int getItemCountSameDateTitle(String title, int position);

    void setBottomBarVisible();
    void setBottomBarVisibleOnFlag(boolean flag);
    void setBottomBarHide(boolean showBookNow);
    void setIsCreateNewBook(boolean flag);
    void setenableSelectAll(boolean enable);
    void stopSelectAll(boolean stop);

    void refreshGrid();
    void release();
    void setupGridSource(boolean cacheLast);
    void hideProgress();

    void loginSuccess();
    void loginFailed();

    void setPreviousSourceLocation(Source src ,Album album);

}

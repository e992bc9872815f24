/*
 * Declares callbacks that deliver albums, album covers, photos and thumbnail bitmaps, and that
 * signal errors, login results, relogin and grid refreshes.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;

public interface IGalleryReceiver {
    void gotAlbum(Album album);

    boolean finishGotAlbum(Album album);

    void gotCover(Album album, Bitmap albumCover);

    void gotPhoto(Album album, Photo photoThumb);

    void gotThumb(Album album, Photo photoThumb, Bitmap thumb);

    void processError();

    void loginSuccess();

    void loginFailed();

    void relogin();

    void refreshGrid();

}

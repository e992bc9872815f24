/*
 * Serializable album record that reports itself as an album through isAlbum; BaseGalleryProvider
 * persists instances with Java serialization, so the fixed serialVersionUID keeps stored copies
 * readable.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import java.io.Serializable;

public class Album extends Photo implements Serializable
{
    private static final long serialVersionUID = -7776827869730168244L;
    public String updatedTime;
    public int newPhotosCount;
    public int count;
    public int originalCount;
    public String parentID;
    public String coverPhotoID;
    public Boolean _hasPhotos = false;
    /**
     * Starts at -1, the same value getLastPosition returns when no position was recorded.
     */
    public int latestPosition = -1;
    public boolean isAutoBackupOfGoogle = false;
    public String sortName = null;

    @Override
    public boolean isAlbum()
    {
        return true;
    }
}

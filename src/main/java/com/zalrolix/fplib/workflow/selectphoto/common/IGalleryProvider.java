/*
 * Declares what a photo source supplies: album and photo enumeration, login through a URL and
 * page-finished callback, root and latest albums, and a stored position per album and source.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import java.util.ArrayList;

public interface IGalleryProvider {
    boolean isEnumeratingPhotos();
    
    boolean enumPhotos(Album album, boolean retry);
    
    boolean enumAlbums();
    
    boolean enumAlbumsWithoutNotification();
    
    void pageFinished(String url);
    
    boolean didLogin();
    
    String getLoginURL();
    
    ArrayList<Album> getLatestAlums();
    
    Album getRootAlbum();
    
    void release();
    
    int getLastPosition(Album fromAlbum, Source curSource);

    void setOperatedPosition(Album fromAlbum, Source curSource, int position);
}

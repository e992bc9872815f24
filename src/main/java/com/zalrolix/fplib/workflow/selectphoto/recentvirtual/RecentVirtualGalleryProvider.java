/*
 * Supplies the photos of a virtual album from the recent-source provider that LibManager returns
 * when the object is built. enumPhotos reads that provider's list, copies each photo and hands it
 * to the receiver, then reports the album finished. Login and album enumeration just report
 * success. Both collaborators are held through weak references, so a cleared reference silently
 * skips its calls.
 */
package com.zalrolix.fplib.workflow.selectphoto.recentvirtual;

import com.zalrolix.fplib.LibInterfaces;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Recent Virtual Gallery Provider
 */
public class RecentVirtualGalleryProvider extends BaseGalleryProvider {

    /**
     * Captured once in the constructor. If the provider is later collected, enumPhotos sends no
     * callbacks but still returns true.
     */
    private WeakReference<LibInterfaces.RecentSourceProvider> iRecentSourceInterfaceWeakReference;

    private WeakReference<IGalleryReceiver> receiver;

    public RecentVirtualGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<>(receiver);
        iRecentSourceInterfaceWeakReference = new WeakReference<>(LibManager.getInstance().getRecentSourceInterface());
    }

    @Override
    public boolean didLogin() {
        return true;
    }

    @Override
    public boolean enumAlbums() {
        return true;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean enumPhotos(Album album, boolean enumAll) {
        if (iRecentSourceInterfaceWeakReference != null) {
            LibInterfaces.RecentSourceProvider recentSource = iRecentSourceInterfaceWeakReference.get();
            if (recentSource != null) {
                List<Photo> photos = recentSource.getEnumPhotos();
                // A null or empty list marks the album as having no photos. finishGotAlbum is
                // still sent so the receiver is not left waiting, and the method returns false.
                if (photos == null || photos.size() <= 0) {
                    album._hasPhotos = false;

                    if(receiver != null && receiver.get() != null) {
                        receiver.get().finishGotAlbum(album);
                    }
                    return false;
                }

                if (photos.size() > 0) {
                    album._hasPhotos = true;
                }

                for (Photo photo : photos) {
                    // Only the fields copied below carry over; any other Photo field keeps its
                    // default. The receiver gets the copy, not the provider's object.
                    Photo p = new Photo();
                    p.id = photo.id;
                    p.from = photo.from;
                    p.path = photo.path;
                    p.thumbPath = photo.thumbPath;
                    p.lowResPath = photo.lowResPath;
                    p.width = photo.width;
                    p.height = photo.height;
                    p.latestmodifieditemstamp = photo.latestmodifieditemstamp;
                    if(receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(album, p);
                    }
                }

                if(receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(album);
                }
            }
        }
        // Also reached when the provider is gone, with no receiver callback at all.
        return true;
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    @Override
    public void pageFinished(String url) {

    }

    @Override
    public Album getRootAlbum() {
        // enumPhotos ignores the album's id, so this root album gets the whole recent list.
        Album album = new Album();
        album.name = "root";
        album.id = "root";

        return album;
    }

}

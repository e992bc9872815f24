/*
 * Lists Google Drive folders and images as albums and photos for a photo picker, and hands the
 * results to the receiver inherited from GoogleGalleryProvider. enumPhotos either replays what
 * earlier scans cached or starts a background MyTask. That task pages through a Drive files query
 * for one folder, the root, or the shared-with-me view. The task files each folder into
 * cachedAlbums by its id and each image into cachedPhotos under a parent tag, then publishes the
 * current album's children to the receiver on the main thread. searchingAlbumThread records album
 * ids whose scan has started and not failed, so a later non-refresh call for the same id is
 * answered from the caches; both caches are shared across threads and guarded by locking the map
 * itself.
 */
package com.zalrolix.fplib.workflow.selectphoto.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleDriveGalleryProvider extends GoogleGalleryProvider {
    private static final String TAG = GoogleDriveGalleryProvider.class.getSimpleName();
    /**
     * Id of the pseudo-album for files shared with the user; the task compares album ids against
     * it to choose the sharedWithMe query instead of a parent query.
     */
    private static final String GOOGLE_DRIVE_SHARED_WITH_ME = "sharedWithMe";
    /**
     * Used as an album id inside "'<id>' in parents" queries, where the Drive API accepts root as
     * an alias for the user's top folder.
     */
    public static final String GOOGLE_DRIVE_ROOT = "root";
    /**
     * Of these request codes, only REQUEST_CODE_RESOLUTION is checked in this class.
     */
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
    public static final int REQUEST_CODE_CREATOR = 2;
    public static final int REQUEST_CODE_RESOLUTION = 3;
    /**
     * Filled with a file id and the user token to give each photo a full-size download URL;
     * alt=media asks the Drive v3 endpoint for the file content rather than its metadata.
     */
    public static final String GOOGLE_DRIVE_PATH_FORMAT = "https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s";
    private Album mRootAlbum  = new Album();
    private Album mSharedAlbum = new Album();
    /**
     * Fetched again at the start of every enumPhotos call, so a service created after sign-in is
     * picked up.
     */
    GoogleAPIProvider.GoogleDriveService googleDriveService = null;

    /*
     * cached photos by their album id
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
    /*
     * cached albums by their album id
     */
    private HashMap<String, Album> cachedAlbums = new HashMap<String, Album>();
    /**
     * Album ids for which a scan has been started; entries are removed only when a scan fails with
     * an auth or I/O error.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();

    /**
     * Several assignments to mSharedAlbum.name follow one another; the last one wins, so the
     * shared album shows the localized title while its id stays the fixed constant.
     */
    public GoogleDriveGalleryProvider(SelectPhotoFragment fragment) {
        super(fragment);
        mRootAlbum.name = GOOGLE_DRIVE_ROOT;
        mRootAlbum.id = GOOGLE_DRIVE_ROOT;
        mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.id = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.path = "folder.jpg";
        mSharedAlbum.thumbPath = "folder.jpg";
        mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.from = Source.GoogleDrive;
        // Giving the shared album the root as parent lets it appear among the root's children once
        // it is cached after a root scan.
        mSharedAlbum.parentID = GOOGLE_DRIVE_ROOT;
        mSharedAlbum.name = LibManager.getInstance().getContext().getString(ResourceIds.StringIds.TITLE_GD_SHARED_WITH_ME);
        mRootAlbum.from = Source.GoogleDrive;
        googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
    }

    /**
     * Any result other than RESULT_OK for the resolution request reports loginFailed; a success or
     * any other request code does nothing here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RESOLUTION) {
            if (resultCode != Activity.RESULT_OK) {
                if (receiver != null && receiver.get() != null)
                    receiver.get().loginFailed();
            }
        }
    }

    @Override
    public Album getRootAlbum() {
        return mRootAlbum;
    }

    /**
     * Folders are delivered as albums through enumPhotos, so no separate album enumeration is done
     * and both variants return false.
     */
    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * Returns true only when cached photos for the album answered the call; it returns false both
     * after starting a new scan and after answering from cached child albums alone.
     */
    @Override
    public boolean enumPhotos(Album album, boolean refresh) {

        if (receiver != null && album != null) {
            googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
            // A repeat request for an id already being scanned or scanned before is served from
            // the caches, unless refresh forces a new task.
            if (!refresh && searchingAlbumThread.contains(album.id)) // if already an thread started
            {
                boolean found = false;
                if (cachedAlbums != null) {
                    synchronized (cachedAlbums) {
                        Iterator<String> it = cachedAlbums.keySet().iterator();
                        while (it.hasNext()) {
                            String id = it.next();
                            Album a = cachedAlbums.get(id);
                            if (a != null && a.parentID != null) {
                                // Child albums are matched by parentID, ignoring case, and sent to
                                // the receiver as items of the requested album.
                                if (a.parentID.compareToIgnoreCase(album.id) == 0) {

                                    if (receiver != null && receiver.get() != null) {
                                        receiver.get().gotPhoto(album, a);
                                        if (!found)
                                            found = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // A bucket exists only if at least one photo was filed under this album id.
                if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) // all already cached
                {
                    synchronized (cachedPhotos) {
                        Iterator<String> it = cachedPhotos.get(album.id).keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            if (receiver != null && receiver.get() != null)
                                receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(key));
                            // found is set for each cached photo even when the receiver has gone.
                            if (!found)
                                found = true;
                        }
                    }

                    // An empty result is signalled with null album and photo followed by
                    // finishGotAlbum(null); a non-empty one ends with a null photo for the album
                    // and finishGotAlbum(album).
                    if (!found) {
                        // we need to tell the receiver that we are all done. right away.

                        if (receiver != null && receiver.get() != null) {
                            receiver.get().gotPhoto((Album)null, null);
                            receiver.get().finishGotAlbum(null);
                        }
                    } else
                    {
                        if (receiver != null && receiver.get() != null) {
                            receiver.get().gotPhoto(album, null);
                            receiver.get().finishGotAlbum(album);
                        }
                    }
                    return true;
                }

                /*
                 * This tells the receiver the request is done, whether or not anything was
                 * found in the caches.
                 */
                if (!found) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto((Album)null, null);
                        receiver.get().finishGotAlbum(null);
                    }
                } else if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, null);
                    receiver.get().finishGotAlbum(album);
                }

            } else {
                // The id is registered before the task runs, so a second call while it is still
                // running takes the cache branch and sees only what the task has stored so far.
                searchingAlbumThread.add(album.id);
                if (receiver != null && receiver.get() != null)
                    receiver.get().finishGotAlbum(null);
                new MyTask(album).execute(album);
            }

        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        receiver = null;
    }

    /**
     * A null parentID maps to the root album; otherwise the parent comes from the cache and is
     * null if that parent was never cached. For example, the shared album's parent is root, which
     * is cached only after a root scan.
     */
    public Album getParentAlbum(Album album) {
        if (cachedAlbums != null && album.parentID != null)
            return cachedAlbums.get(album.parentID);
        return getRootAlbum();
    }

    /**
     * Scans one album on a worker thread; the Progress type is Photo, yet child albums are also
     * passed to publishProgress, so Album must be assignable to Photo.
     */
    private class MyTask extends AsyncTask<Album, Photo, Boolean> {
        private Album mAlbum;

        public MyTask(Album album) {
            mAlbum = album;
        }

        /**
         * Runs on the main thread once for each publishProgress call, and each call carries a
         * single item.
         */
        @Override
        protected void onProgressUpdate(Photo... values) {
            if (receiver != null && receiver.get() != null)
                receiver.get().gotPhoto(mAlbum, values[0]);
        }

        /**
         * Signs out of the Drive service and asks the receiver to log in again, posted through
         * LibManager with a delay argument of 100 so it runs outside the worker thread.
         */
        private void relogin() {
            LibManager.getInstance().postInMainQueryDelay(new Runnable() {
                @Override
                public void run() {
                    if (googleDriveService != null)
                        googleDriveService.signout();
                    if (receiver != null && receiver.get() != null)
                        receiver.get().relogin();
                }
            }, 100);
        }

        /**
         * Results follow a three-way contract with doInBackground. A null result means an I/O
         * failure and reports processError. A false result means an auth failure or no usable
         * service and triggers relogin. A true result ends with finishGotAlbum when anything was
         * published, or with a null album and photo when the album was empty.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (receiver != null) {
                if (result == null) {
                    if (receiver.get() != null)
                        receiver.get().processError();
                } else if (result == false) {
                    relogin();
                } else
                {
                    if (!mAlbum._hasPhotos) {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto((Album) null, null);
                    }else {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().finishGotAlbum(mAlbum);
                    }
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Album... params) {
            // This stays false when no service or client is available, and onPostExecute turns
            // that into a relogin.
            Boolean ret = false;
            Album album = params[0];
            try {
                if (googleDriveService != null && googleDriveService.mService != null) {
                    Drive.Files.List request = googleDriveService.mService.files().list();
                    String pageToken = "";
                    // The shared pseudo-album uses the sharedWithMe filter; every other album,
                    // root included, lists the direct children of its id.
                    if (album.id.equals(mSharedAlbum.id))
                    {
                        // When isNoPNG() is true, image/png is left out of the mime types, so PNG
                        // files are neither listed nor cached.
                        if (isNoPNG()) {
                            request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' "
                                    + "or mimeType contains 'image/jpeg' "
                                    + "or mimeType contains 'image/heif' "
                                    + "or mimeType contains 'image/heic') "
                                    + "and sharedWithMe");
                        }else {
                            request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' "
                                    + "or mimeType contains 'image/jpeg' "
                                    + "or mimeType contains 'image/png' "
                                    + "or mimeType contains 'image/heif' "
                                    + "or mimeType contains 'image/heic') "
                                    + "and sharedWithMe");
                        }
                    } else {
                        if (isNoPNG()) {
                            request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' "
                                    + "or mimeType contains 'image/jpeg' "
                                    + "or mimeType contains 'image/heif' "
                                    + "or mimeType contains 'image/heic') "
                                    + "and '" + album.id + "' in parents");
                        }else {
                            request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' "
                                    + "or mimeType contains 'image/jpeg' "
                                    + "or mimeType contains 'image/png' "
                                    + "or mimeType contains 'image/heif' "
                                    + "or mimeType contains 'image/heic') "
                                    + "and '" + album.id + "' in parents");
                        }

                    }

                    // A partial-response field mask limits each page to the listed file
                    // properties; nextPageToken must be included or paging would stop after the
                    // first page.
                    String fields = "";
                    fields += "kind,";
                    fields += "nextPageToken,";
                    fields += "files(";
                    fields += "kind,";
                    fields += "id,";
                    fields += "name,";
                    fields += "mimeType,";
                    fields += "parents,";
                    fields += "webViewLink,";
                    fields += "webContentLink,";
                    fields += "thumbnailLink,";
                    fields += "createdTime,";
                    fields += "md5Checksum,";
                    fields += "size,";
                    fields += "imageMediaMetadata(width,height)";
                    fields += ")";
                    request.setFields(fields);

                    FileList fileList;
                    // Each page is fetched with the same query; the loop continues until Drive
                    // returns no next page token or an empty one.
                    do {
                        fileList = request.execute();
                        List<File> files = fileList.getFiles();
                        for (File file : files) {
                            // Folders, identified by the Drive folder mime type, become albums
                            // with a fixed folder image; every other listed file is treated as a
                            // photo.
                            if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                                Album a = new Album();
                                a.id = file.getId();
                                a.path = "folder.jpg";
                                a.thumbPath = "folder.jpg";
                                a.name = file.getName();
                                a.from = Source.GoogleDrive;
                                List<String> parents = file.getParents();
                                if (parents != null && parents.size() > 0)
                                {
                                    String parentID = parents.get(0);
                                    // When the root album is listed, every folder
                                    // is filed under the root album id instead of its real parent
                                    // id, so that later lookups by "root" find it.
                                    if (album.id.equals(mRootAlbum.id))
                                        a.parentID = mRootAlbum.id;
                                    else
                                        a.parentID = parentID;
                                } else if (album.id.equals(mSharedAlbum.id)) {
                                    a.parentID = mSharedAlbum.id;
                                }

                                synchronized (cachedAlbums) {
                                    // The first album stored for an id is kept, so rescans do not
                                    // replace earlier objects or their parentID.
                                    if (!cachedAlbums.containsKey(a.id))
                                        cachedAlbums.put(a.id, a);
                                }
                            } else {
                                Photo photo = new Photo();
                                photo.from = Source.GoogleDrive;
                                photo.id = file.getId();
                                photo.name = file.getName();
                                DateTime time = file.getCreatedTime();
                                if(time != null)
                                    photo.timestamp = time.getValue();
                                photo.checkSum = file.getMd5Checksum();
                                File.ImageMediaMetadata meta = file.getImageMediaMetadata();
                                if(meta != null)
                                {
                                    photo.width = meta.getWidth();
                                    photo.height = meta.getHeight();
                                }
                                photo.size = String.valueOf(file.getSize());
                                photo.lowResPath = file.getThumbnailLink();
                                photo.thumbPath = photo.lowResPath;
                                // Files without a thumbnail link are skipped entirely: they are
                                // neither cached nor published.
                                if (TextUtils.isEmpty(photo.thumbPath))
                                    continue;
                                photo.path = String.format(GOOGLE_DRIVE_PATH_FORMAT, file.getId(), GoogleAPIProvider.getInstance().getUserToken());
                                Logger.d("GoogleDrive:thumb", photo.thumbPath + "");
                                // the source path carries the access token, so only the file id is logged
                                Logger.d("GoogleDrive:source", file.getId() + " ");

                                // Request a larger size for the low-res path.
                                if (photo.thumbPath != null && photo.thumbPath.endsWith("=s220")) {
                                    int k = photo.thumbPath.lastIndexOf("s220");
                                    photo.lowResPath = photo.thumbPath.substring(0, k) + "s640";
                                }

                                // Photos are filed under root by default. Listing root files them
                                // under root, and a parentless photo in the shared listing goes
                                // under the shared album. Otherwise the first parent id is used,
                                // which is the key that the cache lookups later match against
                                // album.id.
                                String parentTag = GOOGLE_DRIVE_ROOT;
                                List<String> parents = file.getParents();
                                if (parents != null && parents.size() > 0)
                                {
                                    parentTag = parents.get(0);
                                    if (album.id.equals(mRootAlbum.id))
                                        parentTag = mRootAlbum.id;
                                } else if (album.id.equals(mSharedAlbum.id)) {
                                    parentTag = mSharedAlbum.id;
                                }

                                synchronized (cachedPhotos) {
                                    LinkedHashMap<String, Photo> p = null;
                                    if (cachedPhotos.containsKey(parentTag))
                                        p = cachedPhotos.get(parentTag);
                                    else {
                                        p = new LinkedHashMap<String, Photo>();
                                        cachedPhotos.put(parentTag, p);
                                    }
                                    // A photo id seen again replaces the stored object but keeps
                                    // its original position in the LinkedHashMap order.
                                    p.put(photo.id, photo);
                                }
                            }
                        }
                        // The token from this page is set on the same request, so the next execute
                        // returns the following page.
                        pageToken = fileList.getNextPageToken();
                        request.setPageToken(pageToken);
                    } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                } else {
                    return ret;
                }
            } catch (GoogleAuthIOException e) {
                searchingAlbumThread.remove(album.id);
                return false;
            } catch (IOException e) {
                // A network failure is no sign that the login is gone: the user stays signed in.
                e.printStackTrace();
                // A null result makes onPostExecute report processError instead of signing the
                // user out.
                searchingAlbumThread.remove(album.id);
                return null;
            }

            // The scanned album is cached too, so getParentAlbum can find it. A root scan also
            // adds the shared album, whose parentID is root, so it is published among root's
            // children below.
            if (cachedAlbums != null) {
                synchronized (cachedAlbums) {
                    if (!cachedAlbums.containsKey(album.id))
                        cachedAlbums.put(album.id, album);
                    if (album.id.equals(mRootAlbum.id) && !cachedAlbums.containsKey(mSharedAlbum.id)) {
                        cachedAlbums.put(mSharedAlbum.id, mSharedAlbum);
                    }

                    // Every cached album whose parentID equals this album's id is published,
                    // including children stored by earlier scans; _hasPhotos marks that at least
                    // one item went out.
                    Iterator<String> it = cachedAlbums.keySet().iterator();
                    while (it.hasNext()) {
                        Album a = cachedAlbums.get(it.next());
                        // publish the child albums of the current album.
                        if (a.parentID != null && a.parentID.equals(album.id)) {
                            publishProgress(a);
                            if (!mAlbum._hasPhotos)
                                mAlbum._hasPhotos = true;
                        }
                    }
                }
            }

            // Photos are published from the cache bucket for this album id, not only from this
            // scan's pages, so a rescan includes photos kept from earlier runs.
            if (cachedPhotos != null) {
                synchronized (cachedPhotos) {
                    if (cachedPhotos.containsKey(album.id)) {
                        Collection<Photo> photos = cachedPhotos.get(album.id).values();
                        Iterator<Photo> it = photos.iterator();
                        while (it.hasNext()) {
                            Photo p = it.next();
                            publishProgress(p);
                            if (!mAlbum._hasPhotos)
                                mAlbum._hasPhotos = true;
                        }
                    }
                }
            }
            // True reaches onPostExecute, which picks the final callback from _hasPhotos.
            return true;
        }
    }
}

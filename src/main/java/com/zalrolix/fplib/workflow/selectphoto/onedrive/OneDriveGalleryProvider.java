/*
 * Lists OneDrive folders and image files as albums and photos for the photo picker, pushing each
 * result to an IGalleryReceiver and keeping per-folder caches between calls. Login goes from
 * didLogin to getOrCreateOneDriveClient or _doLogin; either way it ends in mAuthListener, which
 * stores the signed-in flag and reports loginSuccess or loginFailed. enumPhotos either replays
 * cached children or marks the folder as searching and calls pageEnum. pageEnum runs
 * GetItemCallbackTask on the first page, and GetItemListTask then follows each next-page link
 * until none is left. Both tasks fill the caches under mCacheLock and deliver items on the UI
 * thread through onProgressUpdate.
 */
package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.onedrive.sdk.extensions.ThumbnailSet;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.LoggerLevel;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class OneDriveGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = OneDriveGalleryProvider.class.getSimpleName();
    /**
     * Permission scopes requested by every authenticator built in this class, both in createConfig
     * and in the fallback logout of signout.
     */
    private static final String[] ACCESS_SCOPES_ARRAY = new String[]{"onedrive.readwrite", "onedrive.appfolder"};
    /**
     * Key in an item's raw JSON whose value becomes Photo.path; optString yields an empty string
     * when the key is absent.
     */
    public static final String ITEM_DOWNLOAD_URL_KEY = "@content.downloadUrl";
    /**
     * Drive item id used for the top folder: the fallback root album id, and the parentID given to
     * folders listed directly under it.
     */
    public static final String LIVE_ROOT_PATH = "root";

    /**
     * Static and overwritten by each constructor from the library config; createConfig and signout
     * read it, so they see whichever value was assigned last.
     */
    public static String CLIENT_ID;

    /**
     * One client shared by all instances; it is set when loginAndBuildClient succeeds and cleared
     * when a logout succeeds.
     */
    private static final AtomicReference<IOneDriveClient> mOneDriveClient = new AtomicReference<>();
    /**
     * Folder id to Album, covering every folder seen in any listing and every album that has been
     * enumerated; getParentAlbum and enumPhotos resolve parents through it.
     */
    private HashMap<String, Album> cachedAlbums = new HashMap<>();
    /**
     * Album id to that album's photos keyed by photo id; insertion order keeps the delivery order
     * of pages, and later pages are merged into the same map.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<>();
    /**
     * Ids of albums with a listing in progress; enumPhotos refuses a second request for an id
     * found here, and the tasks remove the id after the last page.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<>();
    /**
     * Guards the three collections above between enumPhotos and callbacks on the UI thread and
     * doInBackground on a worker thread.
     */
    private final Object mCacheLock = new Object();

    /**
     * Static sign-in state, written only by saveInfo; it changes asynchronously, after the login
     * callbacks run.
     */
    private static boolean mLoggedIn = false;

    private String actuallyParentID;

    /**
     * Only checked for null by _doLogin, which does nothing until setParentActivity has been
     * called.
     */
    private WeakReference<SelectPhotoMainFragment> mParentActiviy;

    /**
     * Fragment that receives every result; release sets it to null, after which enumPhotos returns
     * false and the callbacks skip delivery.
     */
    private WeakReference<IGalleryReceiver> receiver;

    /**
     * Shared end point of both login paths: success persists the signed-in flag before telling the
     * receiver, and failure reports the error and then signs out the client.
     */
    private DefaultCallback<Void> mAuthListener = new DefaultCallback<Void>(null, null) {
        @Override
        public void success(Void result) {
            saveInfo(true);
            _resumeSelectPhotoFragment(null);
        }

        @Override
        public void failure(ClientException error) {
            _resumeSelectPhotoFragment(error.getMessage());
            signout();
        }
    };

    /**
     * Used both as the preferences file name and as the boolean key inside it.
     */
    private static final String kOneDrivePrefName = "onedrive--pref";

    /**
     * Activity needed by loginAndBuildClient; once it is gone or release clears it,
     * getOrCreateOneDriveClient can no longer start a client.
     */
    private WeakReference<Activity> mActivityWeakReference;

    /**
     * Clears the caches, which are new and empty here anyway, and keeps only weak references, so
     * the provider does not keep the fragment or its activity alive.
     */
    public OneDriveGalleryProvider(SelectPhotoFragment fragment) {
        CLIENT_ID = LibManager.getInstance().getLibConfig().getOnedriveID();

        if (cachedAlbums != null) {
            cachedAlbums.clear();
        }

        if (cachedPhotos != null) {
            cachedPhotos.clear();
        }

        if(searchingAlbumThread != null)
            searchingAlbumThread.clear();

        // Dereferences fragment.parentActivity at once, so the fragment must already have its
        // parent attached when it constructs the provider.
        mActivityWeakReference = new WeakReference<>(fragment.parentActivity.getActivity());
        receiver = new WeakReference<>(fragment);
    }

    /**
     * Resolves the album to navigate back to: a root album when no parent id is set, otherwise the
     * cached parent, and the root again if that parent was never cached.
     */
    public Album getParentAlbum(Album a) {
        if (a == null)
            return null;

        if (a.parentID == null || a.parentID.isEmpty())
            return getRootAlbum();
        else
        {
            // Parents are found in cachedAlbums only, so they must have been listed or enumerated
            // before.
            Album newAlbum = cachedAlbums.get(a.parentID);

            // Prefers the cached root entry, which is the album object passed to an earlier
            // enumeration, so it keeps the count and _hasPhotos values filled in by the tasks.
            if(newAlbum==null){
                newAlbum = getRootAlbum();
                if(cachedAlbums.get(newAlbum.id)!=null){
                    newAlbum = cachedAlbums.get(newAlbum.id);
                }
            }
            return newAlbum;
        }
    }

    /**
     * Builds a fresh Album on each call, using _getRootPath as both name and id, so two results
     * are different objects with the same id.
     */
    @Override
    public Album getRootAlbum() {
        Album rootAlbum = new Album();
        rootAlbum.name = _getRootPath();
        rootAlbum.id = _getRootPath();
        rootAlbum.from = Source.OneDrive;
        return rootAlbum;
    }

    /**
     * Starts client creation or silent login as needed, but returns the current flag. The first
     * call with no client therefore returns false, and a later call returns true once
     * mAuthListener.success has run.
     */
    @Override
    public boolean didLogin() {
        if (mOneDriveClient.get() == null) {
            mLoggedIn = false;
            getOrCreateOneDriveClient();
        } else if (mOneDriveClient.get() != null && !mLoggedIn) {
            // Client exists but the flag is unset, for example after a restart; _doLogin tries to
            // log in without showing UI.
            _doLogin();
        }

        return mLoggedIn;
    }

    /**
     * Must be called before _doLogin can run the silent login.
     */
    public void setParentActivity(SelectPhotoMainFragment activity) {
        mParentActiviy = new WeakReference<>(activity);
    }

    /**
     * No album list is produced here; folders reach the receiver as sub-albums through enumPhotos
     * of their parent.
     */
    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    // really enum the items inside a specific album (local / remote) with caching if possible
    // returns true when the cached items were delivered; otherwise a remote request is started
    // and false is returned.
    // if bForceRefresh is YES, we need make the calls from remote service even we have cached object
    @Override
    public boolean enumPhotos(Album a, boolean bForceRefresh) {
        // Without a receiver nothing could be delivered, so no cache lookup or request is made.
        if (receiver == null) return false;

        if (a == null) return false;
        // The whole decision runs under the lock, so the check for a search in progress and the
        // marking of the id cannot interleave with a task for the same id.
        synchronized (mCacheLock) {

        // A request for this album is still in progress; finishGotAlbum(null) ends the caller's
        // wait and no duplicate request is sent.
        if (searchingAlbumThread.contains(a.id)) {
            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            return false;
        }

        boolean hasAlbum = false;
        if(!bForceRefresh) {
            if (cachedAlbums != null) {
                // Replays cached sub-folders by matching parentID to a.id ignoring case. They are
                // delivered only when a itself is cached, meaning it was enumerated before; a
                // folder that was merely seen in a listing does not count.
                for (String key : cachedAlbums.keySet()) {
                    Album subAlbum = cachedAlbums.get(key);
                    if (subAlbum != null && subAlbum.parentID != null && subAlbum.parentID.compareToIgnoreCase(a.id) == 0 && receiver != null) {
                        if (cachedAlbums.containsKey(a.id)) {
                            if (receiver.get() != null) {
                                receiver.get().gotPhoto(a, subAlbum);
                            }
                        }
                        // hasAlbum records that cached content exists; it also prevents a remote
                        // request when sub-folders were found but no photo map exists for a.
                        if (!hasAlbum && cachedAlbums.containsKey(a.id)) {
                            hasAlbum = true;
                        }
                    }
                }
            }

            // A photo map exists for every album a task has processed, even an empty one, so its
            // presence means a full listing has been done.
            if (cachedPhotos != null && cachedPhotos.containsKey(a.id)) {
                for (String key : cachedPhotos.get(a.id).keySet()) {
                    if (receiver.get() != null) {
                        receiver.get().gotPhoto(a, cachedPhotos.get(a.id).get(key));
                    }
                    if (!hasAlbum) {
                        hasAlbum = true;
                    }
                }

                // Nothing cached for this album: gotPhoto(null, null) signals an empty result, and
                // true is still returned.
                if (!hasAlbum) {
                    if (receiver.get() != null) {
                        receiver.get().gotPhoto(null, null);
                    }
                } else {
                    // Here gotPhoto(a, null) marks the end of the cached items and
                    // finishGotAlbum(a) closes the album.
                    if (receiver.get() != null) {
                        receiver.get().gotPhoto(a, null);
                        receiver.get().finishGotAlbum(a);
                    }
                }

                // Cached data served, so no request follows even when the cache holds nothing for
                // this album.
                return true;
            }
        }

        // Reached on a forced refresh or when no cache entry exists; for example, the first call
        // for "root" marks it searching, sends finishGotAlbum(null) and requests page one.
        if(!hasAlbum) {
            //未获取过数据
            searchingAlbumThread.add(a.id);

            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            // Starts the request only when a client exists; otherwise the id stays in
            // searchingAlbumThread and later calls for this album return false.
            pageEnum(a, a.id);
        }

        return false;
        }
    }

    /**
     * Handles every page after the first: it converts the copied items, caches and publishes them,
     * then requests the next page or finishes the album.
     */
    private class GetItemListTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private Album mAlbum;
        private IItemCollectionPage mItems;
        private ArrayList<Item> mResultItems;
        private String mAlbumId;

        public GetItemListTask(Album album, IItemCollectionPage items,
                               ArrayList<Item> resultItems, String albumId) {
            mAlbum = album;
            mItems = items;
            mResultItems = resultItems;
            mAlbumId = albumId;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            //feedback to photo select
            if (receiver != null && receiver.get() != null)
                receiver.get().gotPhoto(mAlbum, values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photo) {
            // Each page's task starts the next request, so pages are processed one after another;
            // finishGotAlbum is sent only after the last page.
            if (mItems.getNextPage() != null) {
                IItemCollectionRequestBuilder builder = mItems.getNextPage();
                builder.buildRequest().get(getItemListCallback(mAlbum, mAlbumId));
            } else {
                if (receiver != null && receiver.get() != null)
                    receiver.get().finishGotAlbum(mAlbum);
            }

            super.onPostExecute(photo);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... albums) {
            Album album = albums[0];
            // The lock is held for the whole conversion, so enumPhotos on the UI thread waits
            // while a page is being merged.
            synchronized (mCacheLock) {
            ArrayList<Photo> photos = new ArrayList<>();
            List<Album> subAlbums = new ArrayList<>();
            if (cachedAlbums == null)
                cachedAlbums = new HashMap<>();
            // A null list yields a null result, which onPostExecute ignores before it checks for
            // the next page.
            if (mResultItems == null || mResultItems.size() < 0)
                return null;
            for (Item item : this.mResultItems) {
                if (item.folder != null) {
                    try {
                        Album a = new Album();
                        a.from = Source.OneDrive;
                        a.id = item.id;
                        a.path = "folder.jpg";
                        a.thumbPath = "folder.jpg";
                        a.name = item.name;
                        a.count = (int) item.folder.childCount;
                        // Folders listed under root get parentID "root" instead of the item's
                        // parent reference, so getParentAlbum and the cache replay match the root
                        // album id.
                        if(album.id.equalsIgnoreCase(LIVE_ROOT_PATH))
                        {
                            a.parentID = LIVE_ROOT_PATH;
                        }
                        else {
                            a.parentID = item.parentReference.id;

                        }
                        // An already cached folder is published as its cached object, so later
                        // changes to it are seen by everyone holding it.
                        if (!cachedAlbums.containsKey(a.id)) {
                            if (!subAlbums.contains(a)) {
                                subAlbums.add(a);
                            }
                            cachedAlbums.put(a.id, a);
                        } else {
                            subAlbums.add(cachedAlbums.get(a.id));
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                } else if (item.file != null) {
                    Photo p = new Photo();
                    p.from = Source.OneDrive;
                    p.id = item.id;
                    p.name = item.name;
                    if(item.createdDateTime!=null)
                    p.timestamp = item.createdDateTime.getTimeInMillis();
                    if (item.image != null) {
                        if (item.image.width > 0)
                            p.width = item.image.width;
                        if (item.image.height > 0) {
                            p.height = item.image.height;
                        }
                    }

                    p.size = item.size + "";
                    p.checkSum = getFileHash(item);
                    try {
                        // Keeps only files whose mime type ends with jpg, jpeg, heic or heif, plus
                        // png when isNoPNG() is false; for example "image/png" is skipped when it
                        // is true and "image/gif" always is.
                        if (isNoPNG()) {
                            if (!(item.file.mimeType.toLowerCase().endsWith("jpg") || item.file.mimeType.toLowerCase().endsWith("jpeg")
                                    || item.file.mimeType.toLowerCase().endsWith("heic")
                                    || item.file.mimeType.toLowerCase().endsWith("heif"))) {
                                continue;
                            }
                        } else {
                            if (!(item.file.mimeType.toLowerCase().endsWith("jpg") || item.file.mimeType.toLowerCase().endsWith("jpeg") || item.file.mimeType.toLowerCase().endsWith("png")
                                    || item.file.mimeType.toLowerCase().endsWith("heic") || item.file.mimeType.toLowerCase().endsWith("heif"))) {
                                continue;
                            }
                        }

                        try {
                            // The download URL is not a typed field of Item, so it is read from
                            // the raw JSON; a parse failure leaves path unset but the photo is
                            // still processed.
                            String jsonString = item.getRawObject().toString();
                            JSONObject jsonObject = new JSONObject(jsonString);
                            p.path = jsonObject.optString(ITEM_DOWNLOAD_URL_KEY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Takes the large url of the last thumbnail set; with three sets that is
                        // index 2. On these later pages a file is only kept when at least one
                        // thumbnail set is present.
                        if (item.thumbnails != null && item.thumbnails.getCurrentPage() != null && item.thumbnails.getCurrentPage().size() > 0) {
                            ThumbnailSet thumbnail = item.thumbnails.getCurrentPage().get(item.thumbnails.getCurrentPage().size() - 1);
                            if (thumbnail != null) {
                                p.lowResPath = thumbnail.large.url;
                                p.thumbPath = thumbnail.large.url;
                            }
                            // Photos go to the list before folders are published, but delivery
                            // follows the order below: folders first, then photos.
                            if (!photos.contains(p))
                                photos.add(p);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


                // Marks the enumerated album as cached, which is the condition enumPhotos checks
                // before replaying its sub-folders.
                cachedAlbums.put(album.id, album);

                // Folders are sent through publishProgress too, so the receiver gets them through
                // gotPhoto on the UI thread in the same stream as photos.
                for (int i = 0; i < subAlbums.size(); i++) {
                    if (receiver != null)
                        publishProgress(subAlbums.get(i));
                }

                // Keyed by photo id, so a repeated id keeps the last Photo but keeps its first
                // position in the order.
                LinkedHashMap<String, Photo> photoDic = new LinkedHashMap<>();
                for (int i = 0; i < photos.size(); i++) {
                    try {
                        Photo photo = photos.get(i);
                        photoDic.put(photo.id, photos.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < photos.size(); i++) {
                    publishProgress(photos.get(i));
                }

                // mAlbum and album are the same object, because execute is called with the album
                // the task was built with.
                if (photos.size() > 0) {
                    mAlbum._hasPhotos = true;
                }
                // Merges the page into the existing map; a first page of 4 and a later page of 3
                // new ids give the album a count of 7.
                if (cachedPhotos.get(album.id) != null) {
                    cachedPhotos.get(album.id).putAll(photoDic);
                } else {
                    cachedPhotos.put(album.id, photoDic);
                }

                if (cachedPhotos.get(album.id) != null) {
                    album.count = cachedPhotos.get(album.id).size();
                }


            // The search mark is cleared only when no next page exists, whether or not this page
            // contained anything.
            if (photos.size() == 0 && subAlbums.size() == 0) {
                if (mItems.getNextPage() == null) {
                    searchingAlbumThread.remove(album.id);
                }
                return null;
            }


            if (mItems.getNextPage() == null) {
                searchingAlbumThread.remove(album.id);
            }

            return photos;
            }
        }
    }

    /**
     * Handles the first page of a listing, which the SDK delivers with the thumbnails expansion;
     * it caches and publishes the items, then hands any next page to getItemListCallback.
     */
    private class GetItemCallbackTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private Album mAlbum;
        private IItemCollectionPage mResultItem;
        private String mAlbumId;

        public GetItemCallbackTask(Album album, IItemCollectionPage resultItem, String albumId) {
            mAlbum = album;
            mResultItem = resultItem;
            mAlbumId = albumId;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            //feedback to photo select
            if (receiver != null && receiver.get() != null)
                receiver.get().gotPhoto(mAlbum, values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            // A null result, meaning no usable items on page one, is reported as gotPhoto(null,
            // null); otherwise the album is marked finished, even when more pages follow.
            if (photos == null) {
                if (receiver != null && receiver.get() != null)
                    receiver.get().gotPhoto(null, null);
            } else {
                if (receiver != null && receiver.get() != null)
                    receiver.get().finishGotAlbum(mAlbum);
            }
            // Paging continues after the receiver has already been told the album finished, so
            // items from later pages arrive after finishGotAlbum.
            if (mResultItem.getNextPage() != null) {
                IItemCollectionRequestBuilder builder = mResultItem.getNextPage();

                builder.buildRequest().get(getItemListCallback(mAlbum, mAlbumId));
            }
            super.onPostExecute(photos);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            Album album = params[0];
            // Same locking as the later-page task, so the first page and enumPhotos never touch
            // the caches at the same time.
            synchronized (mCacheLock) {
            String parentId = album.id;
            ArrayList<Photo> photos = new ArrayList<>();
            List<Album> albums = new ArrayList<>();

            if (cachedAlbums == null)
                cachedAlbums = new HashMap<>();

            // Returning null here skips the cache update, so no photo map is created for this
            // album.
            if (mResultItem == null || mResultItem.getCurrentPage() == null)
                return null;

            for (Item item : mResultItem.getCurrentPage()) {
                if (item.folder != null) {
                    try {
                        Album a = new Album();
                        a.from = Source.OneDrive;
                        a.id = item.id;
                        a.path = "folder.jpg";
                        a.thumbPath = "folder.jpg";
                        a.name = item.name;
                        a.count = (int) item.folder.childCount;
                        // Same root rule as in GetItemListTask: folders directly under root get
                        // "root" as their parent id.
                        if(album.id.equalsIgnoreCase(LIVE_ROOT_PATH))
                        {
                            a.parentID = LIVE_ROOT_PATH;
                        }
                        else {
                            a.parentID = item.parentReference.id;

                        }
                        if (!cachedAlbums.containsKey(a.id)) {
                            if (!albums.contains(a)) {
                                albums.add(a);
                            }
                            cachedAlbums.put(a.id, a);
                        } else {
                            albums.add(cachedAlbums.get(a.id));
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                } else if (item.file != null) {
                    Photo p = new Photo();
                    p.from = Source.OneDrive;
                    p.id = item.id;
                    p.name = item.name;
                    if(item.createdDateTime != null)
                        p.timestamp = item.createdDateTime.getTimeInMillis();

                    if (item.image != null) {
                        if (item.image.width > 0)
                            p.width = item.image.width;
                        if (item.image.height > 0) {
                            p.height = item.image.height;
                        }
                    }

                    p.size = item.size + "";
                    p.checkSum = getFileHash(item);
                    try {
                        if(isNoPNG())
                        {
                            if (!(item.file.mimeType.toLowerCase().endsWith("jpg") || item.file.mimeType.toLowerCase().endsWith("jpeg")

                                    ||
                                    item.file.mimeType.toLowerCase().endsWith("heif")
                                    ||
                                    item.file.mimeType.toLowerCase().endsWith("heic"))) {
                                continue;
                            }
                        }
                        else
                        {
                            if (!(item.file.mimeType.toLowerCase().endsWith("jpg") || item.file.mimeType.toLowerCase().endsWith("jpeg") || item.file.mimeType.toLowerCase().endsWith("png")
                                    ||
                                    item.file.mimeType.toLowerCase().endsWith("heic")
                                    || item.file.mimeType.toLowerCase().endsWith("heif"))) {
                                continue;
                            }
                        }
                        try {
                            String jsonString = item.getRawObject().toString();
                            JSONObject jsonObject = new JSONObject(jsonString);
                            p.path = jsonObject.optString(ITEM_DOWNLOAD_URL_KEY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (item.thumbnails != null && item.thumbnails.getCurrentPage() != null && item.thumbnails.getCurrentPage().size() > 0) {
                                ThumbnailSet thumbnail = item.thumbnails.getCurrentPage().get(item.thumbnails.getCurrentPage().size() - 1);
                                if (thumbnail != null) {
                                    p.lowResPath = thumbnail.large.url;
                                    p.thumbPath = thumbnail.large.url;
                                }
                            } else {
                                // Without thumbnails the download URL serves as both preview
                                // paths, so on the first page such files are kept; GetItemListTask
                                // drops them.
                                p.lowResPath = p.path;
                                p.thumbPath = p.path;
                            }

                            if (!photos.contains(p))
                                photos.add(p);
                            // When PNGs are allowed, a PNG's low-res path is replaced by the full
                            // download URL while thumbPath keeps the thumbnail.
                            if(!isNoPNG())
                            {


                                if (item.file.mimeType.toLowerCase().endsWith("png")) {
                                    p.lowResPath = p.path;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // For the root album, a non-empty first page with a parent reference keeps "root"
            // marked as searching; the last-page check below then decides whether the mark is
            // cleared.
            if (album.id.compareToIgnoreCase(LIVE_ROOT_PATH) == 0) {
                cachedAlbums.put(album.id, album);
                if (mResultItem.getCurrentPage() != null && mResultItem.getCurrentPage().size() > 0 && mResultItem.getCurrentPage().get(0) != null && mResultItem.getCurrentPage().get(0).parentReference != null) {
                    searchingAlbumThread.remove(album.id);
                    searchingAlbumThread.add(album.id);
                }

            }

            // Registers the album itself so enumPhotos later replays its cached sub-folders
            // without a request.
            cachedAlbums.put(album.id, album);

            // Publishing happens inside doInBackground, but onProgressUpdate runs later on the UI
            // thread, after the lock is released.
            for (int i = 0; i < albums.size(); i++) {
                if (receiver != null)
                    publishProgress(albums.get(i));
            }

            // Page photos keyed by id in page order, ready to be merged into the album's cached
            // map.
            LinkedHashMap<String, Photo> photoDic = new LinkedHashMap<>();
            for (int i = 0; i < photos.size(); i++) {
                try {
                    Photo photo = photos.get(i);
                    photoDic.put(photo.id, photos.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < photos.size(); i++) {
                publishProgress(photos.get(i));
            }

            // Set on the album object shared with the caller and with cachedAlbums.
            if (photos.size() > 0) {
                mAlbum._hasPhotos = true;
            }
            // On a forced refresh the existing map is kept and updated, so photos no longer in the
            // folder stay cached.
            if (cachedPhotos.get(album.id) != null) {
                cachedPhotos.get(album.id).putAll(photoDic);
            } else {
                cachedPhotos.put(album.id, photoDic);
            }

            // The count is taken from the merged map, so it covers all pages processed so far, not
            // only this one.
            if (cachedPhotos.get(album.id) != null) {
                album.count = cachedPhotos.get(album.id).size();
            }
            // An empty page with no next link clears the search mark and returns null, which
            // onPostExecute reports as an empty album.
            if (photos.size() == 0 && albums.size() == 0) {
                if (mResultItem.getNextPage() == null) {
                    searchingAlbumThread.remove(album.id);
                }
                return null;
            }

            // More pages pending keeps the id marked, so enumPhotos keeps refusing duplicate
            // requests until the last page arrives.
            if (mResultItem.getNextPage() == null) {
                searchingAlbumThread.remove(album.id);
            }

            return photos;
            }
        }
    }

    /**
     * Callback for the later pages. The current page is copied before it is handed to the task.
     * On failure paging stops, the album is no longer marked as searching and the receiver is told.
     */
    private DefaultCallback<IItemCollectionPage> getItemListCallback(final Album album, final String albumId) {
        return new DefaultCallback<IItemCollectionPage>(album, albumId) {
            @Override
            public void success(IItemCollectionPage items) {
                ArrayList<Item> result = new ArrayList<>();
                result.addAll(items.getCurrentPage());
                // The task receives the page for its next-page link and the copied list for
                // conversion.
                new GetItemListTask(album, items, result, albumId).execute(album);
            }

            @Override
            public void failure(ClientException error) {
                if (error != null && error.getMessage() != null) {
                    Logger.error(getClass().getSimpleName(), error.getMessage());
                }
                synchronized (mCacheLock) {
                    searchingAlbumThread.remove(albumId);
                }
                if (receiver != null && receiver.get() != null)
                    receiver.get().finishGotAlbum(album);
            }
        };
    }

    /**
     * Callback for the first page. A failure is reported as a login failure, because the error
     * message is non-null, and the album id is no longer marked as searching.
     */
    private DefaultCallback<IItemCollectionPage> getItemCallback(final Album album, final String albumId) {
        return new DefaultCallback<IItemCollectionPage>(album, albumId) {
            @Override
            public void success(IItemCollectionPage resultItem) {
                // The task does the conversion on a worker thread and delivers results on the UI
                // thread.
                new GetItemCallbackTask(album, resultItem, albumId).execute(album);
            }

            @Override
            public void failure(ClientException error) {
                synchronized (mCacheLock) {
                    searchingAlbumThread.remove(albumId);
                }
                _resumeSelectPhotoFragment(error.getMessage());
            }
        };
    }

    @Override
    public void pageFinished(String url) {
    }

    /**
     * Returns the SHA-1 from the item's hash facet, or null for folders or items without hashes.
     */
    private String getFileHash(Item item) {
        if (item.file != null) {
            if (item.file.hashes != null) {
                return item.file.hashes.sha1Hash;
            }
        }
        return null;
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    /**
     * Drops the receiver and both references to activities; the static client and the caches stay.
     */
    @Override
    public void release() {
        super.release();
        receiver = null;
        mParentActiviy=null;
        mActivityWeakReference.clear();
    }

    private static final String EXPAND_OPTIONS_FOR_CHILDREN_PAGE="thumbnails";
    /**
     * Asks for the children of parentId with thumbnails expanded. The first page goes to
     * getItemCallback, which starts the paging chain.
     */
    private void pageEnum(Album album, String parentId) {
        // May start client creation, which is asynchronous, so the first call with no client sends
        // nothing.
        if (getOrCreateOneDriveClient() != null) {
            getOrCreateOneDriveClient().getDrive().getItems(parentId).getChildren().buildRequest()
                    .expand(EXPAND_OPTIONS_FOR_CHILDREN_PAGE)
                    .get(getItemCallback(album, parentId));
        }
    }

    /**
     * Reports login success when errMsg is null and login failure otherwise.
     */
    private void _resumeSelectPhotoFragment(String errMsg) {
        if (receiver == null) {
            Logger.error(OneDriveGalleryProvider.class.getSimpleName(), "_resumeSelectPhotoFragment--->receiver == null!");
            return;
        }

        if (errMsg != null && receiver != null) {
            if (receiver.get() != null) {
                receiver.get().loginFailed();
            }
        } else {
            if (receiver != null && receiver.get() != null) {
                receiver.get().loginSuccess();
            }
        }
    }

    /**
     * Returns actuallyParentID when it is non-empty, and "root" otherwise.
     */
    private String _getRootPath() {
        if (TextUtils.isEmpty(actuallyParentID)) {
            return LIVE_ROOT_PATH;
        }

        return actuallyParentID;
    }

    /**
     * Static so the logout callback in signout can use it; the flag in memory and the stored flag
     * are always written together.
     */
    private static void saveInfo(boolean isSignIn) {
        mLoggedIn = isSignIn;

        SharedPreferences sharedPreferences = LibManager.getInstance().getContext().getSharedPreferences(kOneDrivePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(kOneDrivePrefName, isSignIn);
        // commit writes at once and blocks, so readInfo called right after sees the new value.
        editor.commit();
    }

    /**
     * Reads the stored flag, false when never written; unlike didLogin it does not need a client.
     */
    public static boolean readInfo() {
        SharedPreferences sharedPreferences = LibManager.getInstance().getContext().getSharedPreferences(kOneDrivePrefName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(kOneDrivePrefName, false);
    }
    public static boolean getSignStatus(){
        return readInfo();
    }

    /**
     * Builds an SDK config whose authenticator uses the current CLIENT_ID and the scopes above.
     */
    public static IClientConfig createConfig() {
        IClientConfig config = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String getClientId() { return CLIENT_ID;}

            @Override
            public String[] getScopes() {
                return ACCESS_SCOPES_ARRAY;
            }
        });
        // Enables debug logging for every client and authenticator created from this config.
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * Deletes cookies first so a later login cannot reuse the browser session, then logs out
     * through the shared client when one exists.
     */
    public static void signout() {
        // Clean Cookies
        CommonUtils.deleteAllCookies();

        // Only a successful logout clears the client and the stored flag; on failure both stay
        // unchanged.
        if (mOneDriveClient.get() != null) {
            mOneDriveClient.get().getAuthenticator().logout(new com.onedrive.sdk.concurrency.ICallback<Void>() {
                @Override
                public void success(Void aVoid) {
                    mOneDriveClient.set(null);
                    saveInfo(false);
                }

                @Override
                public void failure(ClientException error) {
                    error.printStackTrace();
                    Logger.error(TAG, "failure: " + error.getMessage());
                }
            });
        } else {
            // With no client, a temporary authenticator is created only to log out; its result is
            // only logged, and neither the flag nor the stored state changes.
            try {
                // no client yet, log out through a new authenticator
                MSAAuthenticator _IAuthenticator = new MSAAuthenticator() {
                    @Override
                    public String getClientId() {return CLIENT_ID;}

                    @Override
                    public String[] getScopes() {
                        return ACCESS_SCOPES_ARRAY;
                    }
                };

                IClientConfig config = createConfig();
                // The authenticator must be initialised with the config's executors, HTTP
                // provider, an activity and a logger before logout can be called.
                _IAuthenticator.init(config.getExecutors(), config.getHttpProvider(),
                        BaseActivity.getLastPossibleActivity(), config.getLogger());

                _IAuthenticator.logout(new com.onedrive.sdk.concurrency.ICallback<Void>() {
                    @Override
                    public void success(Void aVoid) {
                        Logger.debug(TAG, "success: ");
                    }

                    @Override
                    public void failure(ClientException error) {
                        Logger.debug(TAG, "failure: " + error);
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Synchronized on the instance, while the client it guards is static and shared by all
     * instances.
     */
    private synchronized IOneDriveClient getOrCreateOneDriveClient() {
        // Needs a live activity to create a client; without one it returns null.
        if (mOneDriveClient.get() == null) {
            if (mActivityWeakReference.get() != null) {
                createOneDriveClient(mActivityWeakReference.get(), mAuthListener);
            }
        }
        return mOneDriveClient.get();
    }

    /**
     * Lets other code reuse the shared client without a provider instance.
     */
    public static IOneDriveClient getOneDriveClient() {
        return mOneDriveClient.get();
    }

    /**
     * Tries a login without UI using the stored account; both outcomes go through mAuthListener,
     * so they update state just as a full login would.
     */
    private void _doLogin() {
        try {
            // Needs a client and a parent set through setParentActivity; otherwise the call does
            // nothing and the flag stays false.
            if (mOneDriveClient.get() == null || mParentActiviy == null)
                return;

            mOneDriveClient.get().getAuthenticator().loginSilent(new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.authentication.IAccountInfo>() {
                @Override
                public void success(com.onedrive.sdk.authentication.IAccountInfo result) {
                    if (mAuthListener != null) {
                        mAuthListener.success(null);
                    }
                }

                @Override
                public void failure(ClientException error) {
                    if (mAuthListener != null) {
                        mAuthListener.failure(error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the SDK login with the activity and a fresh config, and publishes the client only once
     * login succeeds.
     */
    private synchronized void createOneDriveClient(Activity activity, final com.onedrive.sdk.concurrency.ICallback<Void> serviceCreated) {
        DefaultCallback<IOneDriveClient> clientCreated = new DefaultCallback<IOneDriveClient>(null, null) {
            @Override
            public void success(IOneDriveClient oneDriveClient) {

                // The client is stored before serviceCreated runs, so code reached from
                // mAuthListener.success already sees it.
                mOneDriveClient.set(oneDriveClient);
                serviceCreated.success(null);

            }

            @Override
            public void failure(ClientException error) {
                serviceCreated.failure(error);

            }
        };
        // loginAndBuildClient is asynchronous, so this method returns before mOneDriveClient is
        // set.
        new OneDriveClient.Builder()
                .fromConfig(createConfig())
                .loginAndBuildClient(activity, clientCreated);
    }

}

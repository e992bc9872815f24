/*
 * Connects a gallery picker to Dropbox: it signs in with OAuth2, keeps the access token in shared
 * preferences, and reports folders as albums and image files as photos to an IGalleryReceiver.
 * enumPhotos first tries to answer from in-memory caches (cachedAlbums keyed by lower-case path;
 * cachedPhotos and listAllCachedPhotos keyed by album id) and otherwise starts EnumPhotosTask on
 * the thread pool. The task lists the folder through the shared v2 client, recursively with media
 * info when listing all photos, and follows the cursor page by page. Each page goes through
 * enumPhotosPage, its items are published to the receiver on the UI thread, thumbnails are queued,
 * and the caches are filled. Sign-in state comes from the stored token, so storeKeys must run
 * after authentication before didLogin returns true, and DropboxClientFactory builds one static
 * client from that token.
 */
package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderBuilder;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * enumAlbums and enumAlbumsWithoutNotification both return false here; sub-folders are instead
 * delivered as Album items, through gotPhoto, by enumPhotos and its task.
 */
public class DropboxGalleryProvider extends BaseGalleryProvider {
    /**
     * Preferences file holding the access token under ACCESS_SECRET_NAME; clearKeys wipes every
     * entry in this file, not just the token.
     */
    public static final String ACCOUNT_PREFS_NAME = "prefs";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private static final String TAG = DropboxGalleryProvider.class.getSimpleName();
    /**
     * Static and overwritten by each constructor from the library config, so a provider must have
     * been constructed before getLoginURL passes it to the OAuth flow.
     */
    private static String APP_KEY;
    /**
     * Public and not set by the constructor; the caller must assign it before getLoginURL, which
     * starts authentication from this context, and release sets it back to null.
     */
    public Context mContext;

    /**
     * Static mode switch read when enumPhotos starts a task: true lists recursively, tags photos
     * DropboxListAll and caches them in listAllCachedPhotos; false lists one level, reports
     * sub-folders as albums and fills cachedPhotos and cachedAlbums.
     */
    public static boolean S_LISTALLPHOTOS = true;
    public static DropboxAPI<AndroidAuthSession> mApi;
    /**
     * Static flag changed only through setLoggedIn; getLoginURL reads it to choose between logging
     * out and starting authentication, while didLogin ignores it and checks the stored token.
     */
    private static boolean mLoggedIn;

    /**
     * Album id to (photo id to Photo) in listing order, written by single-folder tasks and
     * replayed by enumPhotos.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<>();
    /**
     * Keyed by lower-case path; the root album, whose path is empty, is stored under the empty
     * key. Filled only in single-folder mode and read by enumPhotos and getParentAlbum.
     */
    private LinkedHashMap<String, Album> cachedAlbums = new LinkedHashMap<>();
    /**
     * Same shape as cachedPhotos but filled by recursive listings, so the two modes never answer
     * from each other's cache.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> listAllCachedPhotos = new HashMap<>();
    /**
     * Ids of albums whose single-folder task is running; doInBackground adds the id at its start
     * and removes it on every exit path, and enumPhotos starts no second task for an id in this
     * list.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<>();

    public static int STARTAUTH = -1;
    /**
     * Static guard so repeated getLoginURL calls start OAuth only once; only logOut resets it.
     */
    public static boolean isLogining = false;

    /**
     * Held weakly, and every callback checks get() for null, so results that arrive after the
     * receiver is collected are dropped.
     */
    public WeakReference<IGalleryReceiver> receiver;

    public DropboxGalleryProvider(IGalleryReceiver receiver) {
        APP_KEY = LibManager.getInstance().getLibConfig().getDropboxID();
        if (cachedPhotos != null) {
            cachedPhotos.clear();
        }
        if (searchingAlbumThread != null) {
            searchingAlbumThread.clear();
        }
        // The weak reference keeps this provider, and any task still running, from holding the
        // receiver alive.
        this.receiver = new WeakReference<>(receiver);
    }

    @Override
    public boolean didLogin() {

        // True once storeKeys has saved a non-empty token, whether or not setLoggedIn(true) was
        // called.
        return getSignStatus();
    }

    /**
     * Always returns null; it works as a toggle. When mLoggedIn is set it logs out, otherwise it
     * starts the OAuth2 activity at most once per login attempt. Exceptions from either path are
     * logged and swallowed.
     */
    @Override
    public String getLoginURL() {
        try {
            if (mLoggedIn) {
                logOut();
            } else {
                if (!isLogining) {
                    isLogining = true;

                    // start authentication.
                    Auth.startOAuth2Authentication(mContext, APP_KEY);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return null;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public void pageFinished(String url) {

    }

    /**
     * Clears the stored token, drops the shared client through setLoggedIn(false) and resets the
     * login guard. Clearing AuthActivity.result keeps the previous authentication result from
     * being read again by storeKeys.
     */
    private static void logOut() {
        // clear keys.
        clearKeys();

        setLoggedIn(false);
        isLogining = false;

        AuthActivity.result = null;

    }

    public static boolean GetLoggedIn() {
        return mLoggedIn;
    }

    /**
     * getClient already builds the client from the stored token when none exists, and init builds
     * only while sDbxClient is null, so after the true branch the shared client is whichever one
     * existed or was just built. False drops the client, and the next getClient rebuilds it from
     * preferences.
     */
    public static void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
        if (loggedIn) {
            if (DropboxClientFactory.getClient() != null) {
                DropboxClientFactory.init(LibManager.getInstance().getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0).getString(ACCESS_SECRET_NAME, null));
            }

        } else {
            // logged out
            DropboxClientFactory.uninit();
        }
    }


    @Override
    public Album getRootAlbum() {
        Album album = new Album();
        album.name = "/";
        album.id = "/";
        album.from = Source.Dropbox;
        album.path = "";
        return album;
    }

    /**
     * Saves the token produced by the last OAuth flow; a null or empty token leaves preferences
     * untouched. apply() writes to disk asynchronously but updates the in-memory preferences at
     * once, so getSignStatus sees the token immediately. Failures are logged only.
     */
    public void storeKeys() {


        try {
            String token = Auth.getOAuth2Token();
            if (!TextUtils.isEmpty(token)) {
                SharedPreferences prefs = LibManager.getInstance().getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(ACCESS_SECRET_NAME, token);
                edit.apply();
            }

        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * edit.clear() removes every key in the preferences file, so any other value stored there is
     * lost on logout.
     */
    private static void clearKeys() {
        SharedPreferences prefs = LibManager.getInstance().getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.apply();
    }

    @Override
    public boolean enumPhotos(Album album, boolean notNotify) {
        if (!didLogin()) {
            return false;
        }
        if (receiver == null) return false;
        if (null == album) return false;
        // set once cached albums or photos were delivered, so no new fetch is needed
        boolean shouldReturn = false;

        // The replay holds the lock on this provider, which the task also takes while writing the
        // caches, so a replay never sees a half-written cache entry.
        if (!notNotify) synchronized (this) {
            // Single-folder mode with a task already running for this album: cached sub-albums and
            // photos are replayed, but if no photos are cached yet the method returns false
            // without starting another task.
            if (searchingAlbumThread.contains(album.id) && !S_LISTALLPHOTOS) {
                if (cachedAlbums != null) {
                    Iterator<String> it = cachedAlbums.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Album temp = cachedAlbums.get(key);
                        // A cached album whose parentID equals this album's id, ignoring case, is
                        // shown as a sub-album of this one.
                        if (temp != null && temp.parentID != null && temp.parentID.compareToIgnoreCase(album.id) == 0) {
                            if (receiver == null) continue;
                            if (!S_LISTALLPHOTOS && receiver != null && receiver.get() != null)
                                receiver.get().gotPhoto(album, temp);
                            if (!shouldReturn) {
                                shouldReturn = true;
                            }
                        } else {
                            // Cached albums with no parent, other than the root, are shown only
                            // when the root album ("/") is being browsed.
                            if (temp != null && temp.parentID == null && temp.id.compareToIgnoreCase("/") != 0 && album.id.compareToIgnoreCase("/") == 0) {
                                if (receiver == null || S_LISTALLPHOTOS) continue;
                                if (receiver != null && receiver.get() != null)
                                    receiver.get().gotPhoto(album, temp);
                                if (!shouldReturn) {
                                    shouldReturn = true;
                                }
                            }
                        }
                    }
                }
                if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
                    ArrayList<String> al = new ArrayList<>();
                    Iterator<String> iter = cachedPhotos.get(album.id).keySet().iterator();
                    while (iter.hasNext()) {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(iter.next()));
                        if (!shouldReturn) {
                            shouldReturn = true;
                        }
                    }
                    // shouldReturn may already be true from replayed sub-albums even if the photo
                    // map is empty. When nothing at all was replayed, gotPhoto(null, null) signals
                    // an empty album; otherwise gotPhoto(album, null) ends the list and
                    // finishGotAlbum follows.
                    if (!shouldReturn) {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(null, null);
                    } else {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(album, null);
                        album._hasPhotos = true;
                        if (receiver != null && receiver.get() != null)
                            receiver.get().finishGotAlbum(album);
                    }
                    return true;
                }
                // A task for this id is running and no photos are cached yet; its progress updates
                // will deliver the items, so no fetch starts.
                return false;
            } else {
                // Sub-albums are replayed only in single-folder mode and only when this album
                // itself is cached under its path, meaning it was listed before.
                if (cachedAlbums != null) {
                    Iterator<String> it = cachedAlbums.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Album temp = cachedAlbums.get(key);
                        if (temp != null && temp.parentID != null && temp.parentID.compareToIgnoreCase(album.id) == 0 && cachedAlbums.containsKey(album.path)) {
                            if (receiver == null || S_LISTALLPHOTOS) continue;
                            if (receiver != null && receiver.get() != null)
                                receiver.get().gotPhoto(album, temp);
                            if (!shouldReturn) {
                                shouldReturn = true;
                            }
                        } else if (temp != null && temp.parentID == null && temp.id.compareToIgnoreCase("/") != 0 && album.id.compareToIgnoreCase("/") == 0) {
                            if (receiver == null || S_LISTALLPHOTOS) continue;
                            if (receiver != null && receiver.get() != null)
                                receiver.get().gotPhoto(album, temp);
                        }

                    }
                }
                // Single-folder cache hit: replayed with the same end-marker and finishGotAlbum
                // sequence as above, then true is returned.
                if (cachedPhotos != null && cachedPhotos.containsKey(album.id) && !S_LISTALLPHOTOS) {
                    ArrayList<String> al = new ArrayList<>();


                    Iterator<String> iter = cachedPhotos.get(album.id).keySet().iterator();
                    while (iter.hasNext()) {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(iter.next()));
                        if (!shouldReturn) {
                            shouldReturn = true;
                        }
                    }
                    if (!shouldReturn) {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(null, null);
                    } else {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(album, null);
                        album._hasPhotos = true;
                        if (receiver != null && receiver.get() != null)
                            receiver.get().finishGotAlbum(album);
                    }
                    return true;
                } else if (listAllCachedPhotos != null && S_LISTALLPHOTOS && listAllCachedPhotos.containsKey(album.id)) {
                    ArrayList<String> al = new ArrayList<>();
                    Iterator<String> iter = listAllCachedPhotos.get(album.id).keySet().iterator();
                    while (iter.hasNext()) {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(album, listAllCachedPhotos.get(album.id).get(iter.next()));
                        if (!shouldReturn) {
                            shouldReturn = true;
                        }
                    }
                    if (!shouldReturn) {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().gotPhoto(null, null);
                    }
                    return true;
                }
            }
        }

        // Reaching this point with shouldReturn true means cached sub-albums were replayed but no
        // photo cache matched; no fetch is made and true is returned.
        if (!shouldReturn) {
            if (!searchingAlbumThread.contains(album.id)) {
                try {

                    // finishGotAlbum(null) is sent before the task starts; the task then reports
                    // progress and its own completion.
                    if (receiver != null && receiver.get() != null)
                        receiver.get().finishGotAlbum(null);

                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
                final Album nextAlbum = album;


                // The current S_LISTALLPHOTOS value is captured in the task, so changing the flag
                // later does not affect a listing already started.
                executeAsyncTask(new EnumPhotosTask(nextAlbum, S_LISTALLPHOTOS), new Album[]{nextAlbum});
            }
            return false;
        }
        return true;
    }

    /**
     * Converts one page of listed entries into albums (folders) and photos (image files).
     **/
    private synchronized void enumPhotosPage(List<JSONObject> listItems, Album album, boolean listAllPhotos, DbxClientV2 mDBApi, ArrayList<Photo> listPhotos, List<Album> listAlbums) {
        // Each item is the JSON form of an SDK Metadata entry, whose ".tag" field is "folder" or
        // "file"; items with other tags are skipped.
        for (int i = 0; i < listItems.size(); i++) {
            JSONObject myItem = listItems.get(i);
            String tag = myItem.optString(".tag");
            String name = myItem.optString("name");
            if ("folder".equals(tag)) {
                Album subAlbum = new Album();
                subAlbum.from = Source.Dropbox;
                subAlbum.id = myItem.optString("id");
                subAlbum.path = myItem.optString("path_lower");
                subAlbum.name = myItem.optString("name");
                subAlbum.thumbPath = subAlbum.path;
                if (cachedAlbums == null) {
                    cachedAlbums = new LinkedHashMap<>();
                }
                subAlbum.parentID = album.id;
                // cachedAlbums is keyed by path here, as at the end of this method and in
                // getParentAlbum. A sub-folder whose path is already a key is listed again
                // without being re-cached.
                if (!cachedAlbums.containsKey(subAlbum.path)) {
                    if (!listAlbums.contains(subAlbum))
                        listAlbums.add(subAlbum);
                    // In recursive mode folders are still collected for the caller but are never
                    // cached, because that mode does not browse by folder.
                    if (!listAllPhotos) {
                        cachedAlbums.put(subAlbum.path, subAlbum);
                    }
                } else {
                    if (!listAlbums.contains(subAlbum))
                        listAlbums.add(subAlbum);
                }
            } else if ("file".equals(tag)
                    && (name.toLowerCase().endsWith("jpg")
                    || name.toLowerCase().endsWith("jpeg")
                    || name.toLowerCase().endsWith("png")
                    || name.toLowerCase().endsWith("heic")
                    || name.toLowerCase().endsWith("heif")
            )) {
                // The suffix test ignores case and has no dot, so a name such as "xjpg" also
                // matches; files with any other ending are skipped.
                Photo photoAt = new Photo();
                photoAt.from = listAllPhotos ? Source.DropboxListAll : Source.Dropbox;
                photoAt.id = myItem.optString("id");
                photoAt.name = myItem.optString("name");
                photoAt.size = myItem.optString("size");

                // If the name contains no "/", lastIndexOf returns -1 and substring(0) keeps the
                // whole name.
                String strTmpName = photoAt.name.substring((photoAt.name.lastIndexOf("/") + 1));
                // Thumbnail key: the fixed prefix, path_lower, "/thumb-", the revision and the
                // file name. For path "/trip/a.jpg", rev "abc" and name "a.jpg" the part after the
                // prefix is "/trip/a.jpg/thumb-abca.jpg". The same key becomes lowResPath and is
                // what the thumbnail cacher is given.
                photoAt.thumbPath = "dropboxthumbnail:\\" + myItem.optString("path_lower") + "/" + "thumb-" + myItem.optString("rev") + strTmpName;

                try {
                    // mDBApi is a parameter, so assigning it here changes only this call's copy,
                    // not the caller's client.
                    if (mDBApi == null) {
                        mDBApi = getDbxClientV2();

                    }

                    // path is a fixed URL prefix followed by the lower-case Dropbox path.
                    photoAt.path = "https://db.tt" + myItem.optString("path_lower");
                    photoAt.lowResPath = photoAt.thumbPath;

                    try {

                        // time_taken from media_info is preferred over client_modified; media_info
                        // is present only when the listing asked for it, which happens in
                        // recursive mode.
                        String dropboxDate = myItem.optString("client_modified");
                        JSONObject mediaInfo = (JSONObject) myItem.opt("media_info");
                        if (mediaInfo != null) {
                            if (mediaInfo.opt("metadata") != null) {
                                JSONObject metaData = (JSONObject) mediaInfo.opt("metadata");
                                if (metaData != null && metaData.opt("time_taken") != null) {
                                    dropboxDate = metaData.optString("time_taken");
                                }
                            }
                        }


                        String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

                        // The pattern has no zone, so the time is read in the device's default
                        // time zone, and parse(String) stops after the matched part, ignoring any
                        // trailing zone letter. A date that cannot be parsed leaves timestamp at
                        // its previous value.
                        Date d = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(dropboxDate);
                        photoAt.timestamp = d.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    photoAt.checkSum = myItem.optString("content_hash");
                    if (!listPhotos.contains(photoAt))
                        listPhotos.add(photoAt);
                } catch (Exception e) {
                    // Any other failure, such as media_info not being a JSON object, drops this
                    // photo; the rest of the page still goes on.
                    e.printStackTrace();
                }
            }
        }
        // After the page, the listed album is cached under its own path (the root under ""), in
        // single-folder mode only; getParentAlbum later looks parents up by these keys.
        if (cachedAlbums == null) {
            cachedAlbums = new LinkedHashMap<>();
        }
        if (!listAllPhotos)
            cachedAlbums.put(album.path, album);
    }

    /**
     * Albums are sent through the same Photo progress channel as photos, which the language allows
     * only because Album is a Photo subtype.
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private Album mAlbum;

        private boolean mIsListAllPhotos;

        public EnumPhotosTask(Album album, boolean isListAllPhotos) {
            mAlbum = album;
            mIsListAllPhotos = isListAllPhotos;

        }

        @Override
        protected void onProgressUpdate(Photo... values) {

            if (receiver != null && receiver.get() != null)
                receiver.get().gotPhoto(mAlbum, values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            if (null == result) {
                if (receiver != null && receiver.get() != null)
                    receiver.get().processError();

            } else if (result.size() == 0) {
                if (receiver != null && receiver.get() != null)
                    receiver.get().gotPhoto(null, null);
            } else if (result.size() > 0) {
                if (receiver != null && receiver.get() != null)
                    receiver.get().finishGotAlbum(mAlbum);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            ArrayList<Photo> listPhotos = new ArrayList<Photo>();
            Album album = params[0];
            int startPhotoAt = 0;

            try {
                // Only single-folder tasks register, so recursive tasks for the same id can run
                // side by side.
                if (!mIsListAllPhotos) {
                    searchingAlbumThread.add(album.id);
                }
                DbxClientV2 mDBApi = null;
                ListFolderResult result = null;
                List<JSONObject> listItems = new ArrayList<JSONObject>();
                List<Album> listAlbums = new ArrayList<Album>();
                LinkedHashMap<String, Photo> loread_listPhotos = new LinkedHashMap<String, Photo>();

                // Without a stored token no request is made; result stays null, the paging loop is
                // skipped and an empty list is returned.
                if (!TextUtils.isEmpty(getAccessToken())) {
                    mDBApi = getDbxClientV2();
                    try {

                        String strEntries = null;
                        // Recursive listing with media info and no deleted entries; media info
                        // supplies the time_taken used for timestamps.
                        if (mIsListAllPhotos) {
                            ListFolderBuilder test = mDBApi.files().listFolderBuilder(mAlbum.path);
                            test.withRecursive(true);
                            test.withIncludeMediaInfo(true);
                            test.withIncludeDeleted(false);
                            test.withIncludeHasExplicitSharedMembers(false);

                            result = test.start();

                        } else {

                            result = mDBApi.files().listFolder(mAlbum.path);

                        }

                        List<Metadata> listEntries = result.getEntries();
                        for (int idx = 0; idx < listEntries.size(); idx++) {

                            // Each Metadata is turned into JSON through its multi-line string form
                            // so enumPhotosPage can read fields by name.
                            strEntries = listEntries.get(idx).toStringMultiline();
                            JSONObject jObject = new JSONObject(strEntries);
                            listItems.add(jObject);
                        }
                        enumPhotosPage(listItems, params[0], mIsListAllPhotos, mDBApi, listPhotos, listAlbums);
                        // In single-folder mode folders are published before photos.
                        if (!mIsListAllPhotos) {
                            for (int k = 0; k < listAlbums.size(); k++) {
                                publishProgress(listAlbums.get(k));
                            }
                        }
                        for (int j = 0; j < listPhotos.size(); j++) {
                            try {
                                loread_listPhotos.put(listPhotos.get(j).id, listPhotos.get(j));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Each photo's thumbnail is queued before the photo is published, and
                        // caching starts once the whole first page is queued.
                        for (int j = 0; j < listPhotos.size(); j++) {
                            DropboxThumbnailCacher.sharedController().AddTask(listPhotos.get(j).thumbPath);
                            publishProgress(listPhotos.get(j));

                        }
                        DropboxThumbnailCacher.sharedController().StartCache();

                        if (listPhotos.size() > 0) {
                            mAlbum._hasPhotos = true;
                        }
                        // album.count is the number of distinct photo ids so far and is updated
                        // again after every later page.
                        synchronized (DropboxGalleryProvider.this) {
                            if (!mIsListAllPhotos) {
                                cachedPhotos.put(album.id, loread_listPhotos);
                                album.count = loread_listPhotos.size();
                            } else {
                                listAllCachedPhotos.put(album.id, loread_listPhotos);
                                album.count = loread_listPhotos.size();
                            }
                        }


                    } catch (DbxException | JSONException dropboxException) {
                        // Rethrown to the outer catch, which removes the id and returns null, so
                        // the receiver gets processError.
                        throw dropboxException;
                    }
                }
                // fetch the remaining pages with the cursor
                while (result != null && result.getHasMore()) {
                    listItems.clear();
                    listAlbums.clear();
                    startPhotoAt = listPhotos.size();
                    String strEntries = null;
                    if (mIsListAllPhotos) {
                        result = mDBApi.files().listFolderContinue(result.getCursor());

                    } else {

                        result = mDBApi.files().listFolderContinue(result.getCursor());

                    }

                    List<Metadata> listEntries = result.getEntries();
                    for (int idx = 0; idx < listEntries.size(); idx++) {

                        strEntries = listEntries.get(idx).toStringMultiline();
                        JSONObject jObject = new JSONObject(strEntries);
                        listItems.add(jObject);
                    }


                    enumPhotosPage(listItems, params[0], mIsListAllPhotos, mDBApi, listPhotos, listAlbums);
                    if (!mIsListAllPhotos) {
                        for (int k = 0; k < listAlbums.size(); k++) {
                            publishProgress(listAlbums.get(k));
                        }
                    }
                    // Every collected photo is put again by id; re-putting an existing key in a
                    // LinkedHashMap keeps its original position, so only the new photos are
                    // appended.
                    synchronized (DropboxGalleryProvider.this) {
                        for (int j = 0; j < listPhotos.size(); j++) {
                            try {
                                loread_listPhotos.put(listPhotos.get(j).id, listPhotos.get(j));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    for (int j = startPhotoAt; j < listPhotos.size(); j++) {
                        DropboxThumbnailCacher.sharedController().AddTask(listPhotos.get(j).thumbPath);
                        publishProgress(listPhotos.get(j));

                    }


                    if (listPhotos.size() > 0) {
                        mAlbum._hasPhotos = true;
                    }
                    synchronized (DropboxGalleryProvider.this) {
                        if (!mIsListAllPhotos) {
                            cachedPhotos.put(album.id, loread_listPhotos);
                            album.count = loread_listPhotos.size();
                        } else {
                            listAllCachedPhotos.put(album.id, loread_listPhotos);
                            album.count = loread_listPhotos.size();
                        }
                    }


                }



                // listAlbums holds only the last page's folders at this point, so an empty result
                // means no photos at all and no folders on the final page.
                if (listPhotos != null
                        && listAlbums != null
                        && listPhotos.size() == 0
                        && listAlbums.size() == 0) {
                    searchingAlbumThread.remove(album.id);
                    return new ArrayList<>();
                } else {
                    searchingAlbumThread.remove(album.id);
                    // a folder with only sub-albums still reports a non-empty result
                    if (listPhotos.size() == 0 && listAlbums.size() > 0 && !mIsListAllPhotos) {
                        // The placeholder is returned but never published or cached, because
                        // publishing and caching are already done above.
                        listPhotos.add(new Photo());
                    }
                    return listPhotos;
                }
            } catch (Exception e) {
                // Any failure, such as a network, JSON or missing-client error, removes the id and
                // ends in the null return below.
                e.printStackTrace();
                searchingAlbumThread.remove(album.id);
            }
            return null;
        }
    }

    @Override
    public void release() {
        super.release();
        // With mContext cleared, a later getLoginURL needs a new context assigned first.
        mContext = null;
    }

    /**
     * Holds one static client shared by every provider instance; it is built from the stored token
     * and dropped on logout.
     */
    public static class DropboxClientFactory {

        private static DbxClientV2 sDbxClient;

        /**
         * Does nothing when a client exists, so a new token takes effect only after uninit. The
         * client identifies itself with the app version, uses OkHttp and retries failed requests
         * up to three times.
         */
        public static void init(String accessToken) {
            if (sDbxClient == null) {
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(String.format("FPPB Android/%s", HttpUtils.getVersionName()))
                        .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .withAutoRetryEnabled(3)
                        .build();
                sDbxClient = new DbxClientV2(requestConfig, accessToken);
            }

        }

        /**
         * Builds the client on first use from the stored token, which is null when none has been
         * saved.
         */
        public static DbxClientV2 getClient() {
            if (sDbxClient == null) {
                Logger.error("DropBox", "Client not initialized.");
                init(LibManager.getInstance().getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0).getString(ACCESS_SECRET_NAME, null));
            }
            return sDbxClient;
        }

        public static void uninit() {
            sDbxClient = null;
        }
    }

    private DbxClientV2 getDbxClientV2() {
        return DropboxClientFactory.getClient();
    }

    private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // From Honeycomb on, tasks go to the thread pool so several listings run in parallel
        // instead of one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
    }

    /**
     * For "/trip/day1" the last "/" is at index 5, so "/trip" is looked up in cachedAlbums. For
     * "/trip" the index is 0, which returns the album cached under "" or else getRootAlbum().
     */
    public Album getParentAlbum(Album album) {
        int index = album.path.lastIndexOf("/");
        if (index == 0) {
            if (cachedAlbums != null) {
                Album found = cachedAlbums.get("");
                if (found != null) {
                    return found;
                }
                return getRootAlbum();
            }
        }


        String path = album.path.substring(0, index);

        Album albumP = cachedAlbums.get(path);
        if (albumP == null) {
            albumP = new Album();
            albumP.id = album.parentID;
            albumP.name = path;
            albumP.path = path;
            albumP.from = Source.Dropbox;
        }
        return albumP;
    }

    public static boolean getSignStatus() {
        // Signed in means a non-empty token is stored; mLoggedIn plays no part.
        String signkey = LibManager.getInstance().getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0).getString(ACCESS_SECRET_NAME, null);
        return !TextUtils.isEmpty(signkey);
    }

    private String getAccessToken() {
        return LibManager.getInstance().getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0).getString(ACCESS_SECRET_NAME, null);
    }


    public static void signout() {
        boolean didLogin = getSignStatus();
        // Logs out only when a token is stored; otherwise mLoggedIn, isLogining and the shared
        // client are left as they are.
        if (didLogin) {
            logOut();
        }
    }


}

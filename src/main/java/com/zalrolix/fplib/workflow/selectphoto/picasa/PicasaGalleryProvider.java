/*
 * Lists a user's Google Photos albums and media items through the Photos Library REST API and
 * hands them one at a time to a SelectPhotoFragment receiver. enumAlbums and enumPhotos either
 * replay cached results or start an AsyncTask that pages through the API on a background thread,
 * publishing each parsed album or photo to the main thread. Both loading tasks first check the
 * Google token, try to refresh it, and post a relogin request to the receiver when refreshing
 * fails. A null album or photo passed to gotAlbum or gotPhoto marks the end of a list, and
 * finishGotAlbum follows it. Albums and photos are cached only after every page has been fetched,
 * and clearCache empties both caches when the token turns out to be invalid.
 */
package com.zalrolix.fplib.workflow.selectphoto.picasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.tools.CommonUtils;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalGalleryProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaGalleryProvider extends GoogleGalleryProvider {
    private final static String TAG = PicasaGalleryProvider.class.getSimpleName();
    /**
     * Id of the synthetic first album. getPhotos sends an empty albumId for it instead of this id,
     * and counts its photos up from a placeholder rather than down from a server total.
     */
    private static final String DEFAULT_ALBUM_ID = "Picasa-Default-AlbumId-ByRandom";
    /**
     * Server album title, matched case-insensitively in getAlbums, that is replaced by the
     * localized photos label and marks the album with isAutoBackupOfGoogle.
     */
    private static final String DEFAULT_ALBUM_NAME_AUTO_BACKUP = "Auto Backup";
    /**
     * Handles to the running album and photo loads, kept so that a new request can cancel the
     * previous one before starting its own task.
     */
    private AsyncTask albumAsyncTask;
    private AsyncTask photoAsyncTask;

    /**
     * Parse pattern for creationTime: whole seconds with a literal T and Z, so a value with
     * fractional seconds fails to parse.
     */
    private static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // cached album and photos
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Both caches are keyed by album id, and each inner map keys photos by id in server order.
     * Each is assigned only after a load has paged to the end without a failed request, and
     * clearCache empties them when the token is found invalid.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;
    /**
     * Replay task for large cached albums, cancelled whenever another cached replay starts.
     */
    private AsyncTask cachedPhotosTask;

    /**
     * Failure counter shared across EnumAlbumTask runs. With the checks against 1, the first
     * failure triggers a refresh and a relogin request, and the next failing run stops with
     * isNoDatas set and the counter back at 0 instead of asking again.
     */
    private int retryTime = 0;
    /**
     * Set when an album load ends without usable data; EnumAlbumTask.onPostExecute then sends
     * gotPhoto(null, null) to the receiver.
     */
    private boolean isNoDatas = false;

    /**
     * JSON field names read from Photos Library API responses; the public ones name mediaMetadata,
     * baseUrl, width and height.
     */
    private static final String KEY_NEXT_PAGE_TOKEN = "nextPageToken";
    private static final String KEY_ALBUMS = "albums";
    private static final String KEY_ID = "id";
    private static final String KEY_ALBUM_NAME = "title";
    private static final String KEY_ALBUM_COVER_PATH = "coverPhotoBaseUrl";
    private static final String KEY_ALBUM_COUNT = "mediaItemsCount";
    private static final String KEY_PHOTO_MEDIA_ITEMS = "mediaItems";
    public static final String KEY_PHOTO_BASE_URL = "baseUrl";
    private static final String KEY_PHOTO_FILE_NAME = "filename";
    public static final String KEY_PHOTO_META_DATA = "mediaMetadata";
    public static final String KEY_PHOTO_WIDTH = "width";
    public static final String KEY_PHOTO_HEIGHT = "height";
    private static final String KEY_PHOTO_MIME_TYPE = "mimeType";
    private static final String KEY_PHOTO_CREATE_TIME = "creationTime";

    /**
     * Accepted image types; getPhotos drops any item whose mimeType matches none of these,
     * case-insensitively.
     */
    private static final String MIME_TYPE_PNG = "image/png";
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_JPG = "image/jpg";
    private static final String MIME_TYPE_HEIC = "image/heic";
    private static final String MIME_TYPE_HEIF = "image/heif";

    public PicasaGalleryProvider(SelectPhotoFragment receiver) {
        super(receiver);
    }

    /**
     * Returns true when the albums were delivered synchronously from the cache, or false when an
     * EnumAlbumTask was started and results will arrive later through the receiver callbacks.
     */
    @Override
    public boolean enumAlbums(){
        if(cachedAlbums != null && cachedAlbums.size() > 0){
            // Replays albums in insertion order, so the synthetic photos album comes first, then
            // server albums in page order.
            for (Iterator<String> it = cachedAlbums.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if(receiver != null && receiver.get() != null){
                    receiver.get().gotAlbum(cachedAlbums.get(key));
                }
            }
            if(receiver != null && receiver.get() != null){
                // A null album is the end-of-list marker, sent before finishGotAlbum just as the
                // background task does.
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }
            return true;
        }else {
            if (albumAsyncTask != null) {
                // cancel(true) makes AsyncTask drop the old task's later publishProgress calls and
                // skip its onPostExecute, so only the new task reports to the receiver.
                albumAsyncTask.cancel(true);
            }
            albumAsyncTask = new EnumAlbumTask();
            AsyncTaskExecutor.execute(albumAsyncTask, new Void[]{null});

            // false tells the caller that the results are still loading.
            return false;
        }
    }

    /**
     * Loads nothing and always reports that nothing was delivered.
     */
    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * No root album exists for this source; finishGotAlbum is passed null after an album load.
     */
    @Override
    public Album getRootAlbum(){
        return null;
    }

    private void trackGA(String action, String label) {
    }

    private void popupPhotoBaseOnDate(final ArrayList<Photo> photos, Album notifyAlbum){
        final HashMap<String, ArrayList<Photo>> mapDatasOnDate = new HashMap<>();
        ArrayList<String> moreThanThreeDates = new ArrayList<>();

        if(photos.size() > 0){
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo o1, Photo o2) {
                    if(o1.timestamp > o2.timestamp){
                        return -1;
                    }else if(o1.timestamp == o2.timestamp){
                        return 0;
                    }

                    return 1;
                }
            });

            //found all photos which in same Date
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);

                String dateTitle = LocalGalleryProvider.getFormattedDateOnLocal(new Date(photo.timestamp)).get("dateTitle");

                if (mapDatasOnDate.containsKey(dateTitle)) {
                    ArrayList<Photo> photoList = mapDatasOnDate.get(dateTitle);
                    photoList.add(photo);
                } else {
                    ArrayList<Photo> photoList = new ArrayList<>();
                    photoList.add(photo);
                    mapDatasOnDate.put(dateTitle, photoList);

                    moreThanThreeDates.add(dateTitle);
                }
            }

            for (int i = 0; i < moreThanThreeDates.size(); i++) {
                Photo strPhoto = new Photo();
                strPhoto.from = Source.Picasa;
                strPhoto.id = moreThanThreeDates.get(i);
                strPhoto.isDateTile = true;
                strPhoto.dateTitle = moreThanThreeDates.get(i);
                strPhoto.handleTitle = mapDatasOnDate.get(moreThanThreeDates.get(i)).get(0).handleTitle;
                strPhoto.timestamp = mapDatasOnDate.get(moreThanThreeDates.get(i)).get(0).timestamp;

                for(Photo p: mapDatasOnDate.get(moreThanThreeDates.get(i))){
                    if(receiver != null && receiver.get() != null){
                        receiver.get().gotPhoto(notifyAlbum, p);
                    }
                }
            }
        }
    }

    /**
     * Three paths. A cache hit of up to 1000 photos is replayed synchronously and returns true. A
     * larger cache hit is replayed by EnumCachedPhotosTask. A miss or forced query clears the grid
     * and starts EnumPhotosTask. Both asynchronous paths return false, and album must be non-null
     * on the cache-check path because album.id is read.
     */
    @Override
    public boolean enumPhotos(Album album, boolean forceQueryFromServer){
        if(forceQueryFromServer == false &&
           cachedPhotos != null &&
           cachedPhotos.containsKey(album.id)){
            LinkedHashMap<String, Photo> photos = cachedPhotos.get(album.id);
                // Above 1000 photos the replay moves off the caller's thread; for example 1200
                // cached photos go through EnumCachedPhotosTask with paced batches instead of 1200
                // callbacks in one call.
                if(photos.size() <= 1000) {
                    for (Iterator<String> it = photos.keySet().iterator(); it.hasNext(); ) {
                        String key = it.next();
                        Photo photo = photos.get(key);
                        if (receiver != null && receiver.get() != null) {
                            receiver.get().gotPhoto(album, photo);
                        }
                    }
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(album, null);
                        receiver.get().finishGotAlbum(album);
                    }

                    return true;
                }else{
                    if (cachedPhotosTask != null) {
                        cachedPhotosTask.cancel(true);
                    }
                    cachedPhotosTask = new EnumCachedPhotosTask(album);

                    // AsyncTask varargs take an array, so the single cached map is wrapped in a
                    // one-element array that becomes params[0].
                    LinkedHashMap<String, Photo>[] data = new LinkedHashMap[1];
                    data[0] = photos;

                    AsyncTaskExecutor.execute(cachedPhotosTask, data);
                }
            return false;
        }else{
            if (receiver != null && receiver.get() != null) {
                // The grid is cleared and finishGotAlbum(null) is sent before the network load
                // starts, so the receiver does not keep showing another album's photos.
                receiver.get().refreshGrid();
                receiver.get().finishGotAlbum(null);
            }
            if (photoAsyncTask != null) {
                photoAsyncTask.cancel(true);
            }
            // Each server load gets a fresh task bound to this album; its callbacks report every
            // photo against that album.
            photoAsyncTask = new EnumPhotosTask(album);
            AsyncTaskExecutor.execute(photoAsyncTask, new Void[]{null});
        }

        return false;
    }

    /**
     * Only empties the existing maps and keeps the references; tasks that later finish a full load
     * replace or refill them.
     */
    private void clearCache(){
        if(cachedAlbums != null){
            cachedAlbums.clear();
        }
        if(cachedPhotos != null){
            cachedPhotos.clear();
        }
    }

    /**
     * Fetches all albums on a background thread. It publishes the synthetic photos album first,
     * then each server album as it is parsed, and finally a null end marker. doInBackground always
     * returns null; results reach the receiver only through progress callbacks.
     */
    private class EnumAlbumTask extends AsyncTask<Void, Album, ArrayList<Album>> {
        @Override
        protected ArrayList<Album> doInBackground(Void... params) {
            final LinkedHashMap<String, Album> albums = new LinkedHashMap<>();
            // Without a signed-in user, the null progress value still gives the receiver an
            // end-of-list marker.
            if(GoogleAPIProvider.getInstance().getUserId() == null){
                publishProgress((Album[]) null);
                return null;
            }

            // Synthetic album listed ahead of all server albums. Its cover comes from the
            // "picture" preference, with the bundled silhouette drawable as fallback.
            Album defaultPhotoAlbum = new Album();
            defaultPhotoAlbum.id = DEFAULT_ALBUM_ID;
            defaultPhotoAlbum.count = 100; // make a fake count number.
            defaultPhotoAlbum.name = LibManager.getInstance().getContext().getString(ResourceIds.StringIds.TXT_PHOTOS);
            defaultPhotoAlbum.from = Source.Picasa;
            String path = AppPreferences.instance().getString("picture", "drawable://" + ResourceIds.Drawable.silhouette);
            // The fallback is applied twice because the stored preference may exist but be empty.
            if (TextUtils.isEmpty(path)) {
                path = "drawable://" + ResourceIds.Drawable.silhouette;
            }
            defaultPhotoAlbum.thumbPath = path;
            defaultPhotoAlbum.path = path;
            publishProgress(defaultPhotoAlbum);
            albums.put(defaultPhotoAlbum.id, defaultPhotoAlbum);

            String nextPageToken = "";
            // With an invalid token, the caches are cleared and one refresh is attempted. If
            // refreshing fails, the login reset and the relogin request run on the main thread via
            // postInMainQuery, and the task stops without an end marker.
            if(!GoogleAPIProvider.getInstance().isTokenValid()){
                // Second consecutive failure: give up with isNoDatas set instead of requesting
                // another login.
                if(retryTime >= 1){
                    isNoDatas = true;
                    retryTime = 0;
                    return null;
                }
                clearCache();

                if(!GoogleAPIProvider.getInstance().refreshToken()){
                    retryTime ++;
                    LibManager.getInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            GoogleAPIProvider.resetLoginStatus();
                            if(receiver != null && receiver.get() != null){
                                receiver.get().relogin();
                            }
                        }
                    });
                    return null;
                }

                // Both branches fetch the first page with an empty token; the token check only
                // decides whether a refresh comes first.
                nextPageToken = getAlbums(albums, "");
            }else{
                nextPageToken = getAlbums(albums, "");
            }

            if(albums.size() == 1){ // no google albums, try connect again
                if(retryTime >= 1){
                    isNoDatas = true;
                    retryTime = 0;
                    return null;
                }

                // One forced refresh and refetch when the server returned no albums. Failing here
                // also counts toward retryTime and requests a relogin.
                if(!GoogleAPIProvider.getInstance().refreshToken()){
                    retryTime ++;
                    LibManager.getInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            GoogleAPIProvider.resetLoginStatus();
                            if(receiver != null && receiver.get() != null){
                                receiver.get().relogin();
                            }
                        }
                    });
                    return null;
                }
                nextPageToken = getAlbums(albums, "");
            }

            // getAlbums returns an empty string when the response has no nextPageToken and null
            // when a request fails; either one ends the loop.
            while (!TextUtils.isEmpty(nextPageToken)) {
                nextPageToken = getAlbums(albums, nextPageToken);
            }

            if(albums.size() <= 0){
                isNoDatas = true;

                return null;
            }

            // End-of-list marker after all pages; onProgressUpdate sees a null array and forwards
            // gotAlbum(null).
            publishProgress((Album[]) null);

            // A null token means the last page request failed, so the partial list is not cached
            // and the next enumAlbums call fetches again.
            if (nextPageToken != null) {
                cachedAlbums = albums;
            }

            return null;
        }

        /**
         * publishProgress((Album[]) null) arrives as a null values array and becomes the
         * gotAlbum(null) end marker; otherwise the single published album is forwarded.
         */
        @Override
        protected void onProgressUpdate(Album... values) {
            if(values == null){
                if(receiver != null && receiver.get() != null){
                    receiver.get().gotAlbum(null);
                }

            }else{
                if(receiver != null && receiver.get() != null){
                    receiver.get().gotAlbum(values[0]);
                }
            }
        }

        /**
         * Because doInBackground returns null, the inner check always passes, so a load that set
         * isNoDatas sends gotPhoto(null, null). Every completed load then calls finishGotAlbum
         * with the null root album.
         */
        @Override
        protected void onPostExecute(ArrayList<Album> result) {
            super.onPostExecute(result);
            if(isNoDatas){
                if(result == null || result.isEmpty()){//no datas
                    trackGA("enumAlbums--->onPostExecute", "result is null");

                    if(receiver != null && receiver.get() != null){
                        receiver.get().gotPhoto(null, null);
                    }
                }
            }

            if(receiver != null && receiver.get() != null){
                receiver.get().finishGotAlbum(getRootAlbum());
            }
        }

        /**
         * Fetches one page of up to 50 albums and adds new ones to albums, publishing each one
         * before it is stored. It returns the next page token, an empty string on the last page,
         * or null when the request or parsing of the albums array fails.
         */
        private String getAlbums(final LinkedHashMap<String, Album> albums, String pageToken) {
            JSONObject json = null;
            try {
                String url = "https://content-photoslibrary.googleapis.com/v1/albums";
                // The access token goes in the query string, and the fields mask limits each album
                // to cover URL, id, item count and title.
                url = TextUtils.concat(url, "?access_token=", GoogleAPIProvider.getInstance().getUserToken()).toString();
                url = TextUtils.concat(url, "&pageSize=50").toString();
                url = TextUtils.concat(url, "&fields=albums(coverPhotoBaseUrl,id,mediaItemsCount,title),nextPageToken").toString();
                // The first page is requested without a pageToken parameter.
                if (!TextUtils.isEmpty(pageToken)) {
                    url = TextUtils.concat(url, "&pageToken=" + pageToken).toString();
                }

                json = HttpUtils.get(url);
            } catch (Exception e) {
                e.printStackTrace();
                trackGA("getAlbums", CommonUtils.getExceptionLocationInfo(e));
            }

            if (json == null) {
                trackGA("getAlbums", "json==null!");
                return null;
            }

            String nextTokenPage = pageToken;
            try {
                JSONArray items = json.optJSONArray(KEY_ALBUMS);
                // optString yields an empty string when nextPageToken is absent, which ends the
                // caller's paging loop.
                nextTokenPage = json.optString(KEY_NEXT_PAGE_TOKEN);

                if(items == null){
                    return null;
                }

                for (int i = 0; i < items.length(); i++) {
                    try{
                        JSONObject item = items.getJSONObject(i);
                        // ID
                        String id = item.getString(KEY_ID);

                        // An id already in the map, including one repeated across pages, is not
                        // replaced; only its count is raised by one.
                        Album album = albums.get(id);
                        if(album == null) {
                            album = new Album();
                            album.from = Source.Picasa;
                            album.id = id;
                            String name = item.getString(KEY_ALBUM_NAME);
                            // The auto-backup album is shown under the same localized label as the
                            // synthetic photos album.
                            if(!TextUtils.isEmpty(name) && name.equalsIgnoreCase(DEFAULT_ALBUM_NAME_AUTO_BACKUP)) {
                                name = LibManager.getInstance().getContext().getString(ResourceIds.StringIds.TXT_PHOTOS);
                                album.isAutoBackupOfGoogle = true;
                            }
                            album.name = name;
                            // isNull is true for a missing field as well as an explicit JSON null,
                            // so either case gives a count of 0.
                            if(item.isNull(KEY_ALBUM_COUNT)) {
                                album.count = 0;
                            }else {
                                album.count = item.getInt(KEY_ALBUM_COUNT);
                            }
                            // getString throws when coverPhotoBaseUrl is absent; the per-item
                            // catch then logs it and skips the album.
                            album.thumbPath = item.getString(KEY_ALBUM_COVER_PATH);
                            album.path = album.thumbPath;

                            publishProgress(album);

                            albums.put(id, album);
                        }else{
                            album.count++;
                        }
                    }catch (Exception e) {
                        // A malformed album entry is logged and skipped, and the remaining entries
                        // on the page are still parsed.
                        Logger.error(TAG, e.getMessage());
                    }
                }
                return nextTokenPage;
            }catch (Exception e) {
                e.printStackTrace();
                trackGA("getAlbums", CommonUtils.getExceptionLocationInfo(e));
            }
            return nextTokenPage;
        }
    }

    /**
     * Fetches every photo of one album page by page, publishing each accepted photo as it is
     * parsed. It returns the full list so that onPostExecute can report an empty album, and it
     * fills cachedPhotos when paging ends cleanly.
     */
    private class EnumPhotosTask extends AsyncTask<Void, Photo, ArrayList<Photo>> {
        private Album mAlbum;
        public EnumPhotosTask(Album album) {
            mAlbum = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(Void... params) {
            // Both early exits publish a null end marker, then return null, so onPostExecute does
            // nothing further.
            if(GoogleAPIProvider.getInstance().getUserId() == null){
                publishProgress((Photo[]) null);
                return null;
            }

            if (mAlbum == null) {
                publishProgress((Photo[])null);
                return null;
            }

            String albumId = mAlbum.id;

            ArrayList<Photo> results = new ArrayList<Photo>();
            String nextPageToken = "";
            // An invalid token clears the caches and forces a refresh. A failed refresh posts a
            // relogin on the main thread and returns null without an end marker.
            if(!GoogleAPIProvider.getInstance().isTokenValid()){
                clearCache();
                if(!GoogleAPIProvider.getInstance().refreshToken()){
                    LibManager.getInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            GoogleAPIProvider.resetLoginStatus();
                            if(receiver != null && receiver.get() != null){
                                receiver.get().relogin();
                            }
                        }
                    });
                    return null;
                }

                nextPageToken = getPhotos(results, nextPageToken, mAlbum);
            }else{
                nextPageToken = getPhotos(results, nextPageToken, mAlbum);
            }
            // Paging ends on an empty token (last page) or null (failed request, which has already
            // published a null end marker).
            while (!TextUtils.isEmpty(nextPageToken)) {
                nextPageToken = getPhotos(results, nextPageToken, mAlbum);
            }

           // An empty result is returned before caching, so an empty album is queried again next
           // time; onPostExecute reports it with gotPhoto(null, null).
           if(results.size() <= 0){
               return results;
           }

            if(cachedPhotos == null){
                cachedPhotos = new HashMap<>();
            }
            // Keyed by photo id, so a duplicate id keeps its first position in the order but holds
            // the later Photo object.
            LinkedHashMap<String, Photo> photos = new LinkedHashMap<>();
            for (int i = 0; i < results.size(); i++) {
                photos.put(results.get(i).id, results.get(i));
            }

            if(results.size() > 0){
                mAlbum._hasPhotos = true;
            }
            // Only a load whose final request succeeded is cached; a null token means paging
            // stopped on a failure.
            if (nextPageToken != null) {
                cachedPhotos.put(mAlbum.id, photos);
            }

            return results;
        }

        /**
         * Requests one page of up to 100 media items and keeps only supported images. Each skipped
         * item lowers notifyAlbum.count, except for the synthetic album, whose count rises once
         * per accepted photo instead. It returns the next token, an empty string on the last page,
         * or null on a failed request or null arguments.
         */
        private String getPhotos(ArrayList<Photo> photos, String pageToken, Album notifyAlbum){
            if(photos == null || notifyAlbum == null){
                return null;
            }

            String url = "https://photoslibrary.googleapis.com/v1/mediaItems:search?access_token=";
            url = TextUtils.concat(url, GoogleAPIProvider.getInstance().getUserToken()).toString();

            String nextTokenPage = pageToken;
            JSONObject json=null;
            try {
                HashMap<String,String> params = new HashMap<String, String>(2);
                params.put("pageToken", pageToken);
                // The synthetic album is searched with an empty albumId rather than its own id,
                // which exists only in this class.
                params.put("albumId", TextUtils.equals(notifyAlbum.id, DEFAULT_ALBUM_ID) ?  "" : notifyAlbum.id);
                params.put("pageSize", String.valueOf(100));
                params.put("fields", "mediaItems(baseUrl,id,filename,mediaMetadata(creationTime,height,width),mimeType),nextPageToken");

                json = HttpUtils.ask(url, params);

            } catch (Exception e) {
                e.printStackTrace();
                trackGA("getPhotos", CommonUtils.getExceptionLocationInfo(e));
            }
            // A failed request sends the receiver a null end marker and returns null, which also
            // stops the paging loop.
            if(json==null){
                publishProgress((Photo[]) null);
                trackGA("getPhotos", "json==null!");
                return null;
            }

            try {
                JSONArray items = json.optJSONArray(KEY_PHOTO_MEDIA_ITEMS);
                nextTokenPage = json.optString(KEY_NEXT_PAGE_TOKEN);

                // A page without mediaItems still returns its token, so paging continues with the
                // next page.
                if(items == null){
                    return nextTokenPage;
                }

                final String PNG_MIMETYPE = "image/png";

                for (int i = 0; i < items.length(); i++) {
                    try{
                        JSONObject item = items.getJSONObject(i);
                        // An item without a mimeType lowers the count for every album, the
                        // synthetic one included.
                        if(item.isNull(KEY_PHOTO_MIME_TYPE)){
                            notifyAlbum.count--;

                            continue;
                        }

                        String id = item.getString(KEY_ID);
                        String mimeType = item.getString(KEY_PHOTO_MIME_TYPE);

                        // Each skip below lowers the count only for server albums, so that a
                        // server total such as 40 with 3 videos ends at 37.
                        if (!mimeType.contains("image")) {
                            trackGA("getPhotos", "mimeType = image : " + mimeType);

                            if(!TextUtils.equals(notifyAlbum.id, DEFAULT_ALBUM_ID)) {
                                notifyAlbum.count--;
                            }

                            continue;
                        }

                        // PNG images are dropped only when isNoPNG() reports true.
                        if (isNoPNG() && mimeType.equalsIgnoreCase(PNG_MIMETYPE)) {
                            trackGA("getPhotos", "mimeType = image/png : " + mimeType);

                            if(!TextUtils.equals(notifyAlbum.id, DEFAULT_ALBUM_ID)) {
                                notifyAlbum.count--;
                            }

                            continue;
                        }
                        if(!mimeType.equalsIgnoreCase(MIME_TYPE_PNG) &&
                            !mimeType.equalsIgnoreCase(MIME_TYPE_JPEG) &&
                            !mimeType.equalsIgnoreCase(MIME_TYPE_JPG) &&
                            !mimeType.equalsIgnoreCase(MIME_TYPE_HEIC) &&
                            !mimeType.equalsIgnoreCase(MIME_TYPE_HEIF)){
                            trackGA("getPhotos", "mimeType != image/png && image/jpeg : " + mimeType);

                            if(!TextUtils.equals(notifyAlbum.id, DEFAULT_ALBUM_ID)) {
                                notifyAlbum.count--;
                            }

                            continue;
                        }

                        // getJSONObject and getInt throw when metadata, width or height is
                        // missing; the JSONException catch skips the item without changing the
                        // count.
                        JSONObject metaData = item.getJSONObject(KEY_PHOTO_META_DATA);
                        Photo photo = new Photo();
                        photo.from = Source.Picasa;
                        photo.id = id;
                        photo.name = item.getString(KEY_PHOTO_FILE_NAME);
                        photo.height = metaData.getInt(KEY_PHOTO_HEIGHT);
                        photo.width = metaData.getInt(KEY_PHOTO_WIDTH);
                        // The full-size path requests the original dimensions, e.g. width 4032 and
                        // height 3024 give baseUrl plus "=w4032-h3024".
                        photo.path = TextUtils.concat(item.getString(KEY_PHOTO_BASE_URL), "=w", Integer.toString(photo.width), "-", "h", Integer.toString(photo.height)).toString();
                        if (photo.path.endsWith(".heic") || photo.path.endsWith(".HEIC")) {
                            trackGA("getPhotos", "mimeType = image/heic : " + photo.path);

                            if(!TextUtils.equals(notifyAlbum.id, DEFAULT_ALBUM_ID)) {
                                notifyAlbum.count--;
                            }

                            continue;
                        }
                        // Thumbnail and low-resolution paths request images bounded by 256 and 800
                        // pixels through the same size suffix.
                        photo.thumbPath = TextUtils.concat(item.getString(KEY_PHOTO_BASE_URL), "=w256-h256").toString();
                        photo.lowResPath = TextUtils.concat(item.getString(KEY_PHOTO_BASE_URL), "=w800-h800").toString();

                        String date = metaData.getString(KEY_PHOTO_CREATE_TIME);
                        if (!TextUtils.isEmpty(date)) {
                            // The pattern expects whole seconds and a literal Z. Another form
                            // throws ParseException, which is logged and leaves the timestamp at
                            // its default. A missing or empty date leaves the timestamp at its
                            // default.
                            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_ISO8601, Locale.getDefault());
                            try {
                                Date strtodate = formatter.parse(date);
                                photo.timestamp = strtodate.getTime();
                            } catch (ParseException e) {
                                Logger.error(TAG, e.getMessage());
                            }
                        }

                        // Only the synthetic album, whose count is a placeholder, adds 1 per
                        // accepted photo; server counts already include it.
                        if(TextUtils.equals(notifyAlbum.id, DEFAULT_ALBUM_ID)) {
                            notifyAlbum.count++;
                        }

                        photos.add(photo);

                        // Each photo is published as soon as it is accepted, so the grid fills
                        // while later pages are still loading.
                        publishProgress(photo);
                    }catch (JSONException e) {
                        e.printStackTrace();
                        trackGA("getPhotos", CommonUtils.getExceptionLocationInfo(e));
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                trackGA("getPhotos", CommonUtils.getExceptionLocationInfo(e));
            }
            return nextTokenPage;
        }

        /**
         * A null values array from publishProgress((Photo[]) null) becomes the gotPhoto(mAlbum,
         * null) end marker; otherwise the single photo is forwarded for this task's album.
         */
        @Override
        protected void onProgressUpdate(Photo... values) {
            if(values == null){
                if(receiver != null && receiver.get() != null){
                    receiver.get().gotPhoto(mAlbum, null);
                }
            }else{
                if(receiver != null && receiver.get() != null){
                    receiver.get().gotPhoto(mAlbum, values[0]);
                }
            }
        }

        /**
         * A null result comes from an early exit that has already published its null end marker,
         * so nothing more is sent. An empty list sends gotPhoto(null, null), and any non-null list
         * ends with finishGotAlbum for the album.
         */
        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            super.onPostExecute(result);

            if(result != null) {
                if (result.isEmpty()) {
                    trackGA("enumPhotos--->onPostExecute", "result is null");

                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null, null);
                    }
                }

                Logger.debug("Picasa", "getPhotos--->photo total count = " + result.size());

                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(mAlbum);
                }

            }
        }
    }

    /**
     * Replays a cached album of more than 1000 photos off the calling thread, publishing each
     * photo in cached order and then sending the end marker and finishGotAlbum, matching the
     * synchronous replay in enumPhotos.
     */
    private class EnumCachedPhotosTask extends AsyncTask<LinkedHashMap<String, Photo>, Photo, Void>{
        private Album mAlbum;
        public EnumCachedPhotosTask(Album album){
            super();
            mAlbum = album;
        }

        @Override
        protected Void doInBackground(LinkedHashMap<String, Photo>... params) {
            // enumPhotos always passes exactly one map, wrapped in a one-element array.
            LinkedHashMap<String, Photo> data = params[0];

            long taskCount=0;

            for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                Photo photo = data.get(key);

                ++taskCount;
                // pause briefly every 50 photos
                if (taskCount%50 == 0) {
                    try {
                        // With 1200 photos, the pause runs at 50, 100 and so on up to 1200, so 24
                        // pauses add about 2.4 seconds and spread the main-thread callbacks out.
                        // An interrupt is printed and the replay continues.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // After cancel(true), AsyncTask drops these progress calls, so a replaced replay
                // stops reaching the receiver.
                publishProgress(photo);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if(values == null){
                if(receiver != null && receiver.get() != null){
                    receiver.get().gotPhoto(mAlbum, null);
                }
            }else{
                if(receiver != null && receiver.get() != null){
                    receiver.get().gotPhoto(mAlbum, values[0]);
                }
            }
        }

        /**
         * The end marker is sent here instead of through publishProgress, so it arrives after
         * every published photo; a cancelled task skips this method.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(receiver != null && receiver.get() != null){
                receiver.get().gotPhoto(mAlbum, null);
                receiver.get().finishGotAlbum(mAlbum);
            }
        }
    }
}

/*
 * Connects the photo picker to a remote photo service. It builds an OAuth login URL, takes the
 * access token from the redirect page and stores it in app preferences. With that token it lists
 * the user's albums, and the photos in one album, over authenticated HTTP calls. Each listing runs
 * on a background AsyncTask that streams items to a weakly held receiver and ends with a final
 * callback. Results are cached per instance, so later calls replay the cache instead of fetching
 * again. A static stage flag picks production or staging hosts for every URL, and the token is
 * static and so shared by all instances.
 */
package com.zalrolix.fplib.workflow.selectphoto.snapfish;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.workflow.selectphoto.clouddrive.IHttpErrorReciever;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapFishGalleryProvider extends BaseGalleryProvider {
    /**
     * These statics are overwritten from the library config by every constructor call, so the last
     * provider created sets them for all instances.
     */
    static String cAppID;
    static String cAppIDStage;
    static String cRedirectURL = "https://callback.example/services/snapfish_callback.php";
    static String cProductLoginURLFormat = "https://www.snapfish.com/oauth2/auth?client_id=%s&redirect_uri=%s&state=%s";
    static String cStageLoginURLFormat = "https://us.sf-stg.com/oauth2/auth?client_id=%s&redirect_uri=%s&state=%s";
    static String cProductServicePictEndPoint = "https://assets.snapfish.com/pict/v2/collection/";
    static String cStageServicePictEndPoint = "https://pct.sf-stg.com/pict/v2/collection/";
    static String cProductThumbnailEndPoint = "https://tnl.snapfish.com/assetrenderer/v2/thumbnail/";
    static String cStageThumbnailEndPoint = "https://tnl.sf-stg.com/assetrenderer/v2/thumbnail/";
    public static final String kSnapfishPrefName = "snapfish--pref";
    public static final String kSnapfishToken = "snapfish-Token";
    public static final String SNAPFISH_DRIVE_ROOT = "root";
    /**
     * Selects the staging hosts and app id in every URL builder below; it is never changed in this
     * class, so production is used.
     */
    private static boolean bStageServer = false;
    /**
     * Refreshed from preferences by getSignStatus and getLoginURL, and sent with every HTTP
     * request made by the background tasks.
     */
    static private String accessToken;
    /**
     * Album id to album in the order received, with the root album added last once any album
     * exists; a non-empty map makes enumAlbums replay it instead of fetching.
     */
    private LinkedHashMap<String, Album> cachedAlbums = null;
    /**
     * Album id to that album's photos in page order; enumPhotos replays an entry unless alsoAlbum
     * is true.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = null;
    /**
     * Page size sent as the limit of each assets request; a page of exactly this size makes the
     * photo task ask for another page.
     */
    private int nPagingCount = 200;
    /**
     * Ids of albums whose photo task is running, so enumPhotos refuses a second fetch of the same
     * album.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();
    /**
     * Set and cleared on the album task's background thread; while true, enumAlbums returns false
     * without starting another task.
     */
    private boolean bSearchingAlbums = false;
    /**
     * Set by HTTP error callbacks and read by the album task, whose onPostExecute clears the
     * token, asks the receiver to log in again and resets it. Because it is shared, a photo-page
     * error that sets it sends the next album task down that relogin path.
     */
    private boolean mNeedRetry = false;
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Entity count of the last assets page fetched on the current thread, written by
     * getPhotosByAssets and read by the photo task's paging loop.
     */
    private final ThreadLocal<Integer> lastAssetsPageSize = new ThreadLocal<>();

    private AsyncTask albumAsyncTask;
    private AsyncTask photoAsyncTask;

    public SnapFishGalleryProvider(IGalleryReceiver receiver) {
        // The redirect URL from the config replaces the field's initial value before any login URL
        // is built or any page URL is matched.
        cAppID = LibManager.getInstance().getLibConfig().getSnapfishID();
        cAppIDStage = LibManager.getInstance().getLibConfig().getSnapfishIDStage();
        cRedirectURL = LibManager.getInstance().getLibConfig().getSnapfishUrl();

        if (this.searchingAlbumThread != null) {
            this.searchingAlbumThread.clear();
        }

        if (this.cachedPhotos != null) {
            this.cachedPhotos.clear();
        }

        if (this.cachedAlbums != null) {
            this.cachedAlbums.clear();
        }

        this.receiver = new WeakReference<>(receiver);
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    /**
     * Any non-empty stored token counts as signed in; the token is not checked with the server
     * here, and an expired one is found only through a 401 during album listing.
     */
    public static boolean getSignStatus() {
        accessToken = readToken();
        return accessToken != null && accessToken.length() > 0;
    }

    public static void saveToken(String token) {
        AppPreferences.instance().putString(kSnapfishToken, token);
    }

    public static String readToken(){
        return AppPreferences.instance().getString(kSnapfishToken, null);
    }

    /**
     * Removes the token from preferences and from the static field, so didLogin turns false and
     * getLoginURL builds a URL again.
     */
    public static void clearToken(){
        AppPreferences.instance().remove(kSnapfishToken);
        accessToken = null;
    }

    @Override
    public String getLoginURL() {
        accessToken = readToken();
        // return a null loginURL if user has already signed in.
        if (accessToken != null && accessToken.length() > 0) {
            return null;
        }

        return _getLoginURL();
    }

    /**
     * The state parameter is the literal Stage or Product, matching the host and app id chosen by
     * the same flag.
     */
    private String _getLoginURL() {
        if (bStageServer) {
            return String.format(cStageLoginURLFormat, cAppIDStage, cRedirectURL, "Stage");
        } else {
            return String.format(cProductLoginURLFormat, cAppID, cRedirectURL, "Product");
        }
    }

    /**
     * For example, skip 199 and limit 200 against production gives the collection endpoint plus
     * id/assets?skip=199&limit=200.
     */
    private String _getAssetsURL(String album_id, int skip, int limit) {
        if (bStageServer) {
            return cStageServicePictEndPoint + album_id + "/assets?skip=" + skip + "&limit=" + limit;
        } else {
            return cProductServicePictEndPoint + album_id + "/assets?skip=" + skip + "&limit=" + limit;
        }
    }

    /**
     * The given string is appended directly to the thumbnail endpoint, then a fixed height of 400
     * is requested; _getLowResolutionURL does the same at 600.
     */
    private String _getThumbnailURL(String thumbnailEncryption) {
        if (bStageServer) {
            return cStageThumbnailEndPoint + thumbnailEncryption + "?height=400";
        } else {
            return cProductThumbnailEndPoint + thumbnailEncryption + "?height=400";
        }
    }

    private String _getLowResolutionURL(String thumbnailEncryption) {
        if (bStageServer) {
            return cStageThumbnailEndPoint + thumbnailEncryption + "?height=600";
        } else {
            return cProductThumbnailEndPoint + thumbnailEncryption + "?height=600";
        }
    }

    private String _getAlbumsURL() {
        if (bStageServer) {
            return cStageServicePictEndPoint + "list?";
        } else {
            return cProductServicePictEndPoint + "list?";
        }
    }

    /**
     * Does nothing when no token is stored; otherwise removes the token and then calls
     * deleteAllCookies, so a following login does not reuse the earlier session's cookies.
     */
    public static void signout() {
        if (getSignStatus()) {
            clearToken();
            CommonUtils.deleteAllCookies();
        }
    }

    @Override
    public void pageFinished(String url) {
        if (url.startsWith(cRedirectURL + "#access_token=")) {
            accessToken = url.substring((cRedirectURL + "#access_token=").length(), url.indexOf("&"));
            saveToken(accessToken);
            registerSnapfish();
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().loginSuccess();
            }
        } else if (url.startsWith(cRedirectURL) && url.indexOf("error") != -1) {
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().loginFailed();
            }
        }
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return super.enumAlbumsWithoutNotification();
    }

    @Override
    public boolean enumAlbums() {
        if (!this.didLogin()) {
            return false;
        }
        if (bSearchingAlbums) {
            return false;
        }

        if (this.cachedAlbums != null && this.cachedAlbums.size() > 0) {
            for (String keyid : this.cachedAlbums.keySet()) {
                if (this.receiver != null && this.receiver.get() != null) {
                    Album subalbum = this.cachedAlbums.get(keyid);
                    this.receiver.get().gotAlbum(subalbum);
                }
            }
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().gotAlbum(null);
                this.receiver.get().finishGotAlbum(null);
            }
            return true;
        }

        if (this.albumAsyncTask != null) {
            this.albumAsyncTask.cancel(true);
            // The cancelled task may still be running in the background, so the flag is cleared
            // here to let the new task set it again.
            this.bSearchingAlbums = false;
        }
        this.albumAsyncTask = new EnumAlbumsTask();
        AsyncTaskExecutor.execute(this.albumAsyncTask, this._getAlbumsURL());

        return true;
    }

    /**
     * Fetches the album list in one request. It publishes each new album as soon as it is parsed
     * and returns the new albums, or null on a failed request, a false result or a 401.
     */
    private class EnumAlbumsTask extends AsyncTask<String, Album, ArrayList<Album>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Album> doInBackground(String... params) {
            // Set on the worker thread, so there is a short window after execute in which
            // enumAlbums still sees false.
            bSearchingAlbums = true;

            String url = params[0];
            if (TextUtils.isEmpty(url)) {
                bSearchingAlbums = false;
                return null;
            }

            ArrayList<Album> albums = new ArrayList<>();

            JSONObject jObj = HttpUtils.get_snapfish(url, accessToken, new IHttpErrorReciever() {
                @Override
                public void OnHttpError(int errorcode, String errorMessage) {
                    if (401 == errorcode) {
                        mNeedRetry = true;
                    }
                }
            });

            if (jObj == null) {
                // The request is repeated once, but its result is not read; either way the task
                // ends with null and onPostExecute reports an error.
                HttpUtils.get_snapfish(url, accessToken, new IHttpErrorReciever() {
                    @Override
                    public void OnHttpError(int errorcode, String errorMessage) {
                        if (401 == errorcode) {
                            mNeedRetry = true;
                        }
                    }
                });
                bSearchingAlbums = false;
                return null;
            }
            // A false result or a 401 both return null here. onPostExecute then calls
            // processError for the null result.
            if ("false".equalsIgnoreCase(jObj.optString("result")) || mNeedRetry) {
                bSearchingAlbums = false;
                return null;
            }

            JSONArray asset_array = jObj.optJSONArray("entities");
            if (cachedAlbums == null) {
                cachedAlbums = new LinkedHashMap<>();
            }

            // Albums whose id is already cached are not added to the result or published again,
            // and an entry that fails to parse is skipped without stopping the loop.
            for (int i = 0; asset_array != null && i < asset_array.length(); i++) {
                try {
                    JSONObject moment = (JSONObject) asset_array.get(i);
                    String id = moment.optString("id");
                    if (!TextUtils.isEmpty(id)) {
                        Album subalbum = cachedAlbums.get(id);
                        if (subalbum == null) {
                            subalbum = new Album();
                            subalbum.from = Source.SnapFish;
                            subalbum.parentID = SNAPFISH_DRIVE_ROOT;
                            subalbum.id = id;
                            try {
                                JSONArray assetId = moment.optJSONArray("userTags");
                                JSONArray assetIdList = moment.optJSONArray("assetIdList");
                                JSONObject firstAssetId = moment.optJSONObject("firstAssetId");
                                if (assetId != null) {
                                    // Only the first userTags element gives the name; an empty
                                    // array throws here, and the album is then neither returned
                                    // nor cached.
                                    JSONObject newid = (JSONObject) assetId.get(0);
                                    subalbum.name = newid.optString("value");
                                }
                                if (firstAssetId != null) {
                                    // The first asset's thumbnailEncryption value becomes the
                                    // album cover at the 600 height.
                                    subalbum.path = _getLowResolutionURL(firstAssetId.optString("thumbnailEncryption"));
                                }
                                if (assetIdList != null) {
                                    // The count is the length of assetIdList, and it is replaced
                                    // with the real photo count once the album's photos are
                                    // fetched.
                                    subalbum.count = assetIdList.length();
                                }
                                albums.add(subalbum);
                                publishProgress(subalbum);
                                cachedAlbums.put(id, subalbum);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cachedAlbums.size() > 0) {
                // The root album is a new object made by getRootAlbum, so the cache holds an
                // instance that later getRootAlbum calls do not return.
                cachedAlbums.put(getRootAlbum().id, getRootAlbum());
            }
            bSearchingAlbums = false;
            return albums;
        }

        @Override
        protected void onProgressUpdate(Album... values) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotAlbum(values[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Album> result) {
            // On null the receiver first gets processError. If a 401 was seen, the stored token is
            // also cleared and the receiver is asked to log in again.
            if (result == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().processError();
                }

                if (mNeedRetry) {
                    clearToken();
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().relogin();
                    }

                    mNeedRetry = false;
                }
            } else if (result.size() == 0) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
            } else if (result.size() > 0 && receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(getRootAlbum());
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean enumPhotos(Album album, boolean alsoAlbum) {
        if (!this.didLogin()) {
            return false;
        }
        if (this.receiver == null) {
            return false;
        }
        if (album == null) {
            return false;
        }

        if (!alsoAlbum && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
            for (String mediaid : cachedPhotos.get(album.id).keySet()) {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(mediaid));
                }
            }

            // After replay, gotPhoto(null, null) reports an album with no photos and
            // gotPhoto(album, null) ends a non-empty one.
            if (album.count == 0) {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotPhoto(null, null);
                }
            } else {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotPhoto(album, null);
                }
            }

            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().finishGotAlbum(album);
            }
            return true;
        }

        if (searchingAlbumThread.contains(album.id)) {
            return false;
        } else {
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().refreshGrid();
            }
        }

        if (album.id == null || album.id.isEmpty()) {
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().gotPhoto(album, null);
                this.receiver.get().finishGotAlbum(album);
            }
            return false;
        }

        this.photoAsyncTask = new EnumPhotosTask(album);
        AsyncTaskExecutor.execute(this.photoAsyncTask, album);
        return true;
    }

    /**
     * Pages through an album's assets, publishing each photo as it arrives, then caches the photo
     * map and the resulting count. It returns the collected list, or null only when the album is
     * null.
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private Album mAlbum = null;

        public EnumPhotosTask(Album album) {
            mAlbum = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            Album album = params[0];

            // The id stays in the in-flight list until the album is cached below, so enumPhotos
            // refuses the same album during the whole fetch.
            searchingAlbumThread.add(album.id);

            ArrayList<Photo> result = new ArrayList<>();
            LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<>();

            if (album != null) {
                int start = 0;
                ArrayList<Photo> tmpresult = getPhotosByAssets(album, start);
                // The loop condition checks tmpresult first, so the page size is read only after a
                // successful request has set it. A failed first request or an empty page stores an
                // empty map for the album.
                while (tmpresult != null && lastAssetsPageSize.get() > 0) {
                    for (int i = 0; i < tmpresult.size(); i++) {
                        try {
                            // The map key is the photo id, which getPhotosByAssets sets to the
                            // HIRES url, so assets sharing a url keep only the last one in the map
                            // while the list keeps both.
                            photoMap.put(tmpresult.get(i).id, tmpresult.get(i));
                            result.add(tmpresult.get(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    for (int i = 0; i < tmpresult.size(); i++) {
                        publishProgress(tmpresult.get(i));
                    }

                    if (tmpresult.size() > 0) {
                        mAlbum._hasPhotos = true;
                    }

                    // A short page ends the paging; for example, 200 then 37 entities takes two
                    // requests. A full page moves start from 0 to 199, then 398, and fetches
                    // again.
                    if (lastAssetsPageSize.get() != nPagingCount) {
                        break;
                    } else {
                        tmpresult.clear();
                        start += nPagingCount - 1;
                        tmpresult = getPhotosByAssets(album, start);
                    }
                }

                if (cachedPhotos == null) {
                    cachedPhotos = new HashMap<>();
                }
                cachedPhotos.put(album.id, photoMap);
                // The count comes from the map, so it reflects unique urls and replaces the value
                // parsed with the album list.
                album.count = photoMap.size();
                searchingAlbumThread.remove(album.id);

                return result;
            } else {
                searchingAlbumThread.remove(album.id);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(mAlbum, values[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            // Null is reported as processError, an empty list as gotPhoto(null, null), and
            // anything else as finishGotAlbum for the album given to the constructor.
            if (result == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().processError();
                }
            } else if (result.size() == 0) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
            } else if (result.size() > 0) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(mAlbum);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches one page of an album's assets and turns each into a Photo, or returns null when the
     * request fails. The page size stored for the caller is the raw entity count before PNG
     * filtering, so skipped assets do not stop the paging early.
     */
    private ArrayList<Photo> getPhotosByAssets(Album album, int start) {
        String url = this._getAssetsURL(album.id, start, nPagingCount);

        ArrayList<Photo> results = new ArrayList<>();

        JSONObject jObj = HttpUtils.get_snapfish(url, accessToken, new IHttpErrorReciever() {
            @Override
            public void OnHttpError(int errorcode, String errorMessage) {
                mNeedRetry = true;
            }
        });
        if (jObj == null) {
            HttpUtils.get_snapfish(url, accessToken, new IHttpErrorReciever() {
                @Override
                public void OnHttpError(int errorcode, String errorMessage) {
                    // Unlike the album task, any error code sets the retry flag here, not only
                    // 401.
                    mNeedRetry = true;
                }
            });
            return null;
        }

        JSONArray assets = jObj.optJSONArray("entities");
        lastAssetsPageSize.set(assets != null ? assets.length() : 0);

        for (int i = 0; assets != null && i < assets.length(); i++) {
            try {
                JSONObject asset = assets.getJSONObject(i);

                String assetid = asset.getString("id");
                JSONArray files = asset.optJSONArray("files");
                JSONArray userTags = asset.optJSONArray("userTags");

                String caption = "";
                // userTags comes from optJSONArray and is null when an asset has no tags; the
                // caption then stays empty.
                for (int c = 0; userTags != null && c < userTags.length(); c++) {
                    JSONObject alien = (JSONObject) userTags.get(c);
                    // The first tag whose key is caption, in any letter case, gives the photo
                    // name.
                    if (alien != null && alien.optString("key") != null && alien.optString("key").equalsIgnoreCase("caption")) {
                        caption = alien.optString("value");
                        break;
                    }
                }
                // When PNGs are excluded, an asset is dropped if any tag value ends in .png, in
                // any letter case; an empty value cannot match.
                if (this.isNoPNG()) {
                    boolean hasPng = false;
                    for (int c = 0; userTags != null && c < userTags.length(); c++) {
                        JSONObject alien = (JSONObject) userTags.get(c);
                        if (alien != null && alien.optString("key") != null) {
                            String tagValue = alien.optString("value");
                            if (!TextUtils.isEmpty(tagValue)) {
                                tagValue = tagValue.toLowerCase();
                            }
                            if (tagValue.endsWith(".png")) {
                                hasPng = true;
                                break;
                            }
                        }
                    }
                    if (hasPng) {
                        continue;
                    }
                }
                String sizedimgurl = "";
                String thumburl = "";
                int imgWidth = 0;
                int imgHeight = 0;
                // The HIRES file supplies the full-size url and its dimensions and the THUMBNAIL
                // file supplies the string for both preview urls. A file of one of these three
                // types without a url throws, and the asset is left out.
                for (int j = 0; files != null && j < files.length(); j++) {
                    JSONObject imgobj = (JSONObject) files.get(j);
                    if (imgobj != null) {
                        if ("HIRES".equalsIgnoreCase(imgobj.optString("fileType"))) {
                            sizedimgurl = imgobj.getString("url");
                            imgWidth = imgobj.optInt("width");
                            imgHeight = imgobj.optInt("height");
                        } else if ("THUMBNAIL".equalsIgnoreCase(imgobj.optString("fileType"))) {
                            thumburl = imgobj.getString("url");
                        } else if ("OLOWERS".equalsIgnoreCase(imgobj.optString("fileType"))) {
                            // the url is not used, but an asset without it is skipped
                            imgobj.getString("url");
                        }
                    }
                }
                Photo photo = new Photo();
                photo.from = Source.SnapFish;
                photo.id = assetid;
                photo.name = caption;
                photo.path = sizedimgurl;
                // The id is replaced by the full-size url, which then serves as the key in the
                // album's photo cache.
                photo.id = photo.path;
                photo.thumbPath = _getThumbnailURL(thumburl);
                photo.lowResPath = _getLowResolutionURL(thumburl);
                photo.width = imgWidth;
                photo.height = imgHeight;
                // createDate is read as seconds and stored in milliseconds, so 1700 becomes
                // 1700000; a non-numeric value leaves the timestamp at its default.
                if (asset.optString("createDate") != null) {
                    try {
                        photo.timestamp = Long.valueOf(asset.getString("createDate")) * 1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                results.add(photo);
            } catch (Exception e) {
                // An asset that fails to parse is left out of the results, and the album is
                // removed from the in-flight list while its task keeps running.
                searchingAlbumThread.remove(album.id);
            }
        }

        return results;
    }

    @Override
    public Album getRootAlbum() {
        Album album = new Album();
        album.from = Source.SnapFish;
        album.id = SNAPFISH_DRIVE_ROOT;
        album.name = "";
        album.count = 0;
        return album;
    }

    @Override
    public ArrayList<Album> getLatestAlums() {
        return super.getLatestAlums();
    }

    @Override
    public void release() {
        super.release();
    }

    private void registerSnapfish() {
    }

    /**
     * The album's parent is looked up in the album cache, which for a listed album gives the
     * cached root. A new root album is returned only when the cache is absent or the parent id is
     * null; an id missing from the cache gives null.
     */
    public Album getParentAlbum(Album album) {
        if (cachedAlbums != null && album.parentID != null) {
            return cachedAlbums.get(album.parentID);
        }
        return getRootAlbum();
    }
}

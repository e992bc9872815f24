/*
 * Lets a photo picker browse the signed-in user's Instagram images and drives the OAuth login this
 * needs. The login URL from getLoginURL is opened elsewhere. pageFinished watches each loaded URL,
 * and when the redirect carries a code, getToken trades it for an access token. The token is kept
 * in the static accessToken field and in a private SharedPreferences file, along with a save
 * timestamp and an expired flag. enumAlbums reports one fixed album, and enumPhotos fills it by
 * paging through the Graph media list on a BackgroundTask, sending each photo to the weakly held
 * receiver and caching the list. Separate per-account boolean maps are stored as JSON strings in
 * AppPreferences.
 */
package com.zalrolix.fplib.workflow.selectphoto.instagram;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.tools.BackgroundTask;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static members are shared by every instance and by the static helpers, so a token obtained
 * through one provider is seen by all of them.
 */
public class InstagramGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = InstagramGalleryProvider.class.getSimpleName();

    /**
     * Name of the private SharedPreferences file; the token, timestamp, logged-in and expired keys
     * below are all read and written in it through the LibManager context.
     */
    public static final String kInstagramPrefName = "instagram--pref";
    public static final String kInstagramToken = "instagram-Token";
    /**
     * Holds System.currentTimeMillis() from the last non-null saveToken call and is removed when
     * the token is cleared.
     */
    public static final String kInstagramTokenTs = "instagram-Token-ts";
    /**
     * Set true by registerTokenForInstagram once a usable token exists and set false by signout.
     */
    private static final String kInstagramHasLoggedIn = "instagram-has-loggedin";
    /**
     * While true, readToken and getSignStatus erase the stored token. saveToken leaves this flag
     * alone, so it stays set until setTokenExpired(false) runs after a token exchange.
     */
    private static final String kInstagramIsExpired = "instagram-is-expired";

    /**
     * Static, so the static helpers and every instance share one in-memory token. getSignStatus,
     * getLoginURL and the token exchanges refresh it, and the media requests read it.
     */
    private static String accessToken;
    /**
     * Guards enumPhotos against a second fetch. It is set before the cache check and cleared when
     * the cached replay or the background task finishes.
     */
    private boolean isEnumThreadRunning = false;
    /**
     * Photos from the last background fetch that reached its end; null until then. enumPhotos
     * replays it when reload is false and the list is non-empty.
     */
    private ArrayList<Photo> cachedPhotos;

    private HashMap<String, Album> cachedAlbums = new HashMap<>();
    private ArrayList<String> searchingAlbumThread = new ArrayList<>();
    int page_index = 0;

    /**
     * Held weakly so the provider does not keep the receiver alive. Every callback first checks
     * that the reference is set and not yet cleared, and is dropped otherwise.
     */
    private WeakReference<IGalleryReceiver> receiver;

    /**
     * Filled from the library config each time a provider is constructed; the static sGetToken
     * reads them as well.
     */
    public static String cAppID;
    public static String cAppSecret;
    public static String cRedirectURL;
    public static String cScope = "user_profile,user_media";
    /**
     * The placeholders are the app id, the URL-encoded redirect and the scope list, in that order;
     * getLoginURL fills them.
     */
    public static String cLoginURLFormat = "https://api.instagram.com/oauth/authorize?app_id=%s&redirect_uri=%s&scope=%s&response_type=code";
    public static String cQueryFormat="https://api.instagram.com/v1/users/self/media/recent?count=%d&access_token=%s";
    /**
     * Request for the first page of the user's media. The first placeholder takes cFields and the
     * second takes the access token.
     */
    public static String cQueryFormatPB="https://graph.instagram.com/me/media?fields=%s&access_token=%s";
    /**
     * Fields requested for each media item. processImage reads id, timestamp and media_url, and
     * enumPhotos reads media_type.
     */
    public static String cFields = "id,caption,media_type,media_url,permalink,thumbnail_url,timestamp,username";
    /**
     * Id of the single album this provider reports, used by both enumAlbums and getRootAlbum.
     */
    public static String cAlbumRecent200 = "aLbumrEcent200";

    public InstagramGalleryProvider(IGalleryReceiver r) {
        // Each construction overwrites the shared static redirect, app id and secret with the
        // current config values.
        cRedirectURL =  LibManager.getInstance().getLibConfig().getInstagramUrl();
        cAppID =  LibManager.getInstance().getLibConfig().getInstagramID();
        cAppSecret =  LibManager.getInstance().getLibConfig().getInstagramSecret();

        receiver = new WeakReference<>(r);
    }

    @Override
    public boolean didLogin() {
        // Logged in means the expired flag is clear and a non-empty token is stored, as
        // getSignStatus checks.
        return getSignStatus();
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public String getLoginURL() {
        // readToken also clears the stored token when the expired flag is set, so the static token
        // matches storage before the status check.
        accessToken = readToken();
        String url = null;
        boolean s = getSignStatus();
        // When already signed in, no URL is built and null is returned; null is also returned if
        // UTF-8 encoding fails.
        if (!s) {
            try {
                // With app id A and redirect R, this gives the authorize URL with app_id=A,
                // redirect_uri set to R percent-encoded, scope=user_profile,user_media and
                // response_type=code.
                url = String.format(cLoginURLFormat, cAppID, URLEncoder.encode(cRedirectURL, "UTF-8"), cScope);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }


    @Override
    public boolean enumAlbums() {
        // Only one album exists for Instagram: a placeholder with an empty name and a zero count,
        // whose contents come from enumPhotos.
        Album a = new Album();
        a.from = Source.Instagram;
        a.id = cAlbumRecent200;
        a.name = "";
        a.count = 0;

        if (receiver != null && receiver.get() != null) {
            // The album is followed by a null album as the end marker and then
            // finishGotAlbum(null), all synchronously; the method always returns true.
            receiver.get().gotAlbum(a);
            receiver.get().gotAlbum(null);
            receiver.get().finishGotAlbum(null);
        }

        return true;
    }


    @Override
    public boolean isEnumeratingPhotos() {
        return isEnumThreadRunning;
    }


    @Override
    public boolean enumPhotos(final Album album, boolean reload) {
        // A second call while a fetch is running returns false at once without touching the
        // receiver.
        if (isEnumThreadRunning) return false;
        isEnumThreadRunning = true;

        // With reload false and a non-empty cache, the cached photos are replayed synchronously
        // and end with a null photo, so no fetch happens. An empty or null cache always goes to
        // the network.
        if (reload == false && cachedPhotos != null && cachedPhotos.size() > 0) {
            for (Photo p : cachedPhotos) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, p);
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(album, null);
            }
            // Always true here, since the cache was checked to be non-empty above.
            album._hasPhotos = cachedPhotos.size() > 0;
            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(album);
            }

            // Cleared before returning because no background task was started on this path.
            isEnumThreadRunning = false;
            return true;
        }
        page_index = 0;
        if (receiver != null && receiver.get() != null) {
            // The grid is asked to refresh before the background task starts sending photos.
            receiver.get().refreshGrid();
        }


        new BackgroundTask() {
            @Override
            protected void doInBackground() {
                ArrayList<Photo> newPhotos = null;
                try {
                    newPhotos = new ArrayList<Photo>();
                    // The first page comes from getMediaList. A null result ends the task and
                    // leaves cachedPhotos as it was; this includes the OAuthException case that
                    // signs out.
                    MediaListObject mediaListObject = getMediaList();
                    if (null == mediaListObject) {
                        return;
                    }
                    List<MediaListObject.DataBean> dataBeans = (ArrayList<MediaListObject.DataBean>) mediaListObject.getData();
                    MediaListObject.PagingBean paging = mediaListObject.getPaging();

                    String next = null;
                    // Pages are followed through paging.next until it is empty. The first pass
                    // uses the page already fetched, because next starts null; each later pass
                    // fetches the URL taken from the previous page. For three pages the loop runs
                    // three times and stops when the third has no next link.
                    do {
                        if (!TextUtils.isEmpty(next)) {
                            MediaListObject nextPage = getNextPage(next);
                            // If a later page fails to load, the task returns here, so photos
                            // gathered from earlier pages are not stored in cachedPhotos.
                            if (null == nextPage) {
                                return;
                            }
                            dataBeans = (ArrayList<MediaListObject.DataBean>) nextPage.getData();
                            paging = nextPage.getPaging();
                        }
                        // Only CAROUSEL_ALBUM and IMAGE items become photos; any other media_type,
                        // such as VIDEO, is skipped. A carousel is added as its own media_url,
                        // without fetching its children.
                        for (MediaListObject.DataBean imgJSONObject : dataBeans) {
                            String type = imgJSONObject.getMedia_type();
                            if (type.equalsIgnoreCase("CAROUSEL_ALBUM")) {
                                processImage(imgJSONObject, newPhotos);
                            } else if (type.equalsIgnoreCase("IMAGE")) {
                                processImage(imgJSONObject, newPhotos);
                            }
                        }
                        next = paging.getNext();
                    } while (!TextUtils.isEmpty(next));

                } catch (Exception e) {
                    // An exception while parsing or paging ends the loop, but the photos collected
                    // so far still reach cachedPhotos below.
                    e.printStackTrace();
                }

                // This task only ever sets _hasPhotos to true; it does not reset the flag for an
                // empty result.
                if (newPhotos != null && newPhotos.size() > 0) {
                    album._hasPhotos = true;
                }
                // Replaces the cache as a whole, so a reload that finds nothing stores an empty
                // list rather than keeping older photos.
                cachedPhotos = newPhotos;
            }


            @Override
            protected void onProgressUpdate(Object object) {
                // Forwards each published Photo to the receiver under the album being filled.
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, (Photo) object);
                }
            }

            @Override
            protected void onPostExecute() {
                if (receiver != null && receiver.get() != null) {
                    // A null photo marks the end of the stream every time the task completes,
                    // whether or not photos were found.
                    receiver.get().gotPhoto(album, null);
                }

                // An empty but non-null result also sends gotPhoto(null, null); a null cache does
                // not.
                if (cachedPhotos != null && cachedPhotos.isEmpty()) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null, null);
                    }
                }

                // finishGotAlbum receives the album whenever a cache exists, including one left
                // from an earlier fetch, and receives null when no list has ever been stored.
                if (cachedPhotos != null) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().finishGotAlbum(album);
                    }
                } else {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().finishGotAlbum(null);
                    }
                }

                // Cleared last, so a new enumPhotos call is accepted only after the receiver has
                // been told the fetch finished.
                isEnumThreadRunning = false;
            }

            // Builds a Photo from one media item, using its id as the name. It returns false
            // without adding anything when media_url is empty.
            private boolean processImage(MediaListObject.DataBean imgJSONObject, ArrayList<Photo> newPhotos) {
                Photo p = new Photo();
                p.from = Source.Instagram;
                p.id = imgJSONObject.getId();
                p.name = p.id;

                // parseTimeStamp falls back to 0 when the timestamp is missing or malformed, so
                // such photos are still added.
                p.timestamp = parseTimeStamp(imgJSONObject.getTimestamp());
                p.thumbPath = imgJSONObject.getMedia_url();
                // The thumbnail, low-resolution path, full path and fallback are all set to the
                // same media_url value.
                p.lowResPath = p.thumbPath;
                if (TextUtils.isEmpty(p.thumbPath)) {
                    return false;
                }
                p.path = imgJSONObject.getMedia_url();
                p.pathFallBack = p.path;

                newPhotos.add(p);
                // The photo is both collected for the cache and published on its own as soon as it
                // is built.
                publishProgress(p);
                return true;
            }

            private JSONObject getPhotos(String response, ArrayList<Photo> newPhotos) throws JSONException {
                JSONObject result = HttpUtils.dejsonContaineErrorResponse(response);
                if (result == null) {
                    return null;
                }
                JSONObject m = result.optJSONObject("meta");
                if (m != null && "OAuthAccessTokenException".equalsIgnoreCase(m.optString("error_type"))) {
                    setTokenExpired(true);
                    signout();
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().relogin();
                    }
                    return null;
                }
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject img = data.getJSONObject(i);
                    if ("video".equals(img.optString("type"))) {
                        continue;
                    }
                    String name = img.getString("caption");
                    String username = img.getJSONObject("user").optString("username");
                    String id = img.getString("id");
                    String url = img.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                    String thumbUrl = img.getJSONObject("images").getJSONObject("thumbnail").getString("url");
                    String thumbUrlLR = img.getJSONObject("images").getJSONObject("low_resolution").getString("url");
                    String postUrl = img.getString("link");
                    if (!TextUtils.isEmpty(username)) {
                        postUrl = postUrl.replace("/" + username + "/", "/");
                    }
                    int width = img.getJSONObject("images").getJSONObject("standard_resolution").getInt("width");
                    int height = img.getJSONObject("images").getJSONObject("standard_resolution").getInt("height");


                    Photo p = new Photo();
                    p.from = Source.Instagram;
                    p.id = id;
                    p.name = name;

                    p.path = url;
                    p.id = p.path;
                    p.lowResPath = thumbUrlLR;
                    p.thumbPath = p.lowResPath;
                    p.width = width;
                    p.height = height;
                    if (img.optString("created_time") != null) {
                        try {
                            p.timestamp = Long.valueOf(img.getString("created_time")) * 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (img.optJSONObject("caption") != null) {
                        p.comment = img.getJSONObject("caption").optString("text");
                    }
                    if (img.optJSONObject("location") != null) {
                        p.location = img.optJSONObject("location").optString("name");
                    }
                    if (img.optJSONObject("likes") != null) {
                        p.likesCount = img.optJSONObject("likes").optInt("count");
                    }

                    p = handle1080SizeByMediaSize(p, postUrl);

                    p.lowResPath = p.path;

                    newPhotos.add(p);
                    publishProgress(p);
                }

                JSONObject pagination = null;
                try {
                    pagination = result.getJSONObject("pagination");
                } catch (Exception e) {
                }
                return pagination;
            }

            private Photo handle1080SizeImage(Photo r) {
                return r;
            }

            // Points the path at the post's large media size and keeps the original path as fallback.
            private Photo handle1080SizeByMediaSize(Photo r, String postUrl) {
                r.pathFallBack = r.path;
                if (!TextUtils.isEmpty(postUrl)) {
                    r.path = postUrl + "media?size=l";
                }
                return r;
            }
        }.execute();

        // Returns false both when a fetch was already running and when a new background fetch was
        // started; only the cached replay returns true.
        return false;
    }


    @Override
    public Album getRootAlbum() {
        // Builds the same placeholder album that enumAlbums reports, without notifying the
        // receiver.
        Album a = new Album();
        a.from = Source.Instagram;
        a.id = cAlbumRecent200;
        a.name = "";
        a.count = 0;

        return a;
    }


    @Override
    public void pageFinished(String url) {
        // The loaded URL is percent-decoded before matching, so the comparisons below run against
        // decoded text.
        String newUrl = "";
        try {
            newUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A page at the redirect that carries ?code= starts the token exchange. For example,
        // cRedirectURL followed by ?code=abc#_ leads getToken to post the code abc.
        if (newUrl.contains(cRedirectURL + "?code=")) {
            getToken(newUrl);
        } else if (newUrl.startsWith(cRedirectURL)) {
            int i = newUrl.indexOf("error");
            if (i != -1) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().loginFailed();
                }

                return;
            }
        }
    }

    /**
     * Reads only the flag that registerTokenForInstagram sets and signout clears; it does not
     * check the token or the expired flag.
     */
    public static boolean hasLoggedIn() {
        return LibManager.getInstance().getContext().getSharedPreferences(kInstagramPrefName, Activity.MODE_PRIVATE)
                .getBoolean(kInstagramHasLoggedIn, false);
    }

    /**
     * Passing null removes the token, because SharedPreferences treats putString with null as a
     * removal, and also drops its timestamp. A non-null token gets the current time.
     */
    public static void saveToken(String token) {
        SharedPreferences settings = LibManager.getInstance().getContext().getSharedPreferences(kInstagramPrefName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(kInstagramToken, token);

        if (token == null) {
            editor.remove(kInstagramTokenTs);
        } else {
            editor.putLong(kInstagramTokenTs, System.currentTimeMillis());
        }

        // commit writes to disk before returning, unlike apply.
        editor.commit();
    }


    public static String readToken() {
        // When the expired flag is set, the stored token is erased first, so the method then
        // returns null.
        if (isTokenExpired()) {
            saveToken(null);
        }
        return LibManager.getInstance().getContext().getSharedPreferences(kInstagramPrefName, Activity.MODE_PRIVATE)
                .getString(kInstagramToken, null);
    }

    public static boolean getSignStatus() {
        // Returns false and clears the token whenever the expired flag is set. Otherwise it
        // refreshes the static accessToken from storage and reports whether it is non-empty;
        // readToken repeats the expiry check, which is then already false.
        boolean outDate = isTokenExpired();
        if (outDate) {
            saveToken(null);
            return false;
        }
        accessToken = readToken();
        return accessToken != null && accessToken.length() > 0;
    }

    public static void setTokenExpired(boolean isExpired) {
        // Written synchronously with commit. The token exchanges set it false after storing a new
        // token.
        SharedPreferences settings = LibManager.getInstance().getContext().getSharedPreferences(kInstagramPrefName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(kInstagramIsExpired, isExpired);
        editor.commit();
    }

    public static boolean isTokenExpired() {
        return LibManager.getInstance().getContext().getSharedPreferences(kInstagramPrefName, Activity.MODE_PRIVATE)
                .getBoolean(kInstagramIsExpired, false);
    }

    public static void signout() {
        // Clears the logged-in flag, all cookies through CommonUtils, the in-memory token, and the
        // stored token with its timestamp. The expired flag is left unchanged.
        SharedPreferences settings = LibManager.getInstance().getContext().getSharedPreferences(kInstagramPrefName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(kInstagramHasLoggedIn, false);
        editor.commit();

        CommonUtils.deleteAllCookies();

        accessToken = null;
        saveToken(null);
    }


    public static void registerTokenForInstagram() {
        // Marks the account as logged in only when getSignStatus finds a usable token; otherwise
        // the flag is left as it was.
        boolean success = getSignStatus();
        if (success) {
            SharedPreferences settings = LibManager.getInstance().getContext().getSharedPreferences(kInstagramPrefName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(kInstagramHasLoggedIn, true);
            editor.commit();
        }
    }

    public static void saveOverlayStatusByAccount(String email, boolean status) {
        // Per-account flags are kept as one JSON object that maps email to boolean, stored as a
        // string under instagram_accountoverlay_map. Saving parses the current map or starts
        // empty, sets this email, and writes the whole map back. An empty email is logged and
        // ignored.
        if (TextUtils.isEmpty(email)) {
            Logger.error(TAG, "saveOverlayStatusByAccount--->email==null");
            return;
        }
        String jsonMapString = AppPreferences.instance().getString("instagram_accountoverlay_map", "");

        try {
            JSONObject jsObj = new JSONObject();
            if (!TextUtils.isEmpty(jsonMapString)) {
                // If the stored string fails to parse, the JSONException skips the write, so the
                // stored map is left unchanged.
                jsObj = new JSONObject(jsonMapString);
            }
            jsObj.put(email, status);
            AppPreferences.instance().putString("instagram_accountoverlay_map", jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean loadOverlayStatusByAccount(String email) {
        // Returns false for an empty email, an empty map, a missing entry or unparsable stored
        // data, since optBoolean defaults to false.
        if (TextUtils.isEmpty(email)) {
            Logger.error(TAG, "loadOverlayStatusByAccount--->email==null");
            return false;
        }
        String jsonMapString = AppPreferences.instance().getString("instagram_accountoverlay_map", "");

        try {
            JSONObject jsObj = new JSONObject();
            if (!TextUtils.isEmpty(jsonMapString)) {
                jsObj = new JSONObject(jsonMapString);
                return jsObj.optBoolean(email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Same read-modify-write scheme as the overlay map, keyed by email under
     * instagram_accountbanner_map.
     */
    public static void saveBannerStatusByAccount(String email, boolean status) {
        if (TextUtils.isEmpty(email)) {
            Logger.error(TAG, "saveBannerStatusByAccount--->email==null");
            return;
        }
        String jsonMapString = AppPreferences.instance().getString("instagram_accountbanner_map", "");

        try {
            JSONObject jsObj = new JSONObject();
            if (!TextUtils.isEmpty(jsonMapString)) {
                jsObj = new JSONObject(jsonMapString);
            }
            jsObj.put(email, status);
            AppPreferences.instance().putString("instagram_accountbanner_map", jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Works like loadOverlayStatusByAccount but on the banner map: it returns false unless a true
     * entry is stored for the email.
     */
    public static boolean loadBannerStatusByAccount(String email) {
        if (TextUtils.isEmpty(email)) {
            Logger.error(TAG, "loadBannerStatusByAccount--->email==null");
            return false;
        }
        String jsonMapString = AppPreferences.instance().getString("instagram_accountbanner_map", "");

        try {
            JSONObject jsObj = new JSONObject();
            if (!TextUtils.isEmpty(jsonMapString)) {
                jsObj = new JSONObject(jsonMapString);
                return jsObj.optBoolean(email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Same scheme under firstclick_mybooks_map; an empty email is logged and ignored.
     */
    public static void saveFirstEnterMyBooksStatusByAccount(String email, boolean status) {
        if (TextUtils.isEmpty(email)) {
            Logger.error(TAG, "loadFirstEnterMyBooksStatusByAccount--->email==null");
            return;
        }
        String jsonMapString = AppPreferences.instance().getString("firstclick_mybooks_map", "");

        try {
            JSONObject jsObj = new JSONObject();
            if (!TextUtils.isEmpty(jsonMapString)) {
                jsObj = new JSONObject(jsonMapString);
            }
            jsObj.put(email, status);
            AppPreferences.instance().putString("firstclick_mybooks_map", jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike the other loaders, this one defaults to true, and only a stored entry for the email
     * can return false. With a stored map of {"a": false}, load("a") gives false and load("b")
     * gives true. An empty email returns false.
     */
    public static boolean loadFirstEnterMyBooksStatusByAccount(String email) {
        if (TextUtils.isEmpty(email)) {
            Logger.error(TAG, "loadFirstEnterMyBooksStatusByAccount--->email==null");
            return false;
        }
        String jsonMapString = AppPreferences.instance().getString("firstclick_mybooks_map", "");

        try {
            JSONObject jsObj = new JSONObject();
            if (!TextUtils.isEmpty(jsonMapString)) {
                jsObj = new JSONObject(jsonMapString);
                // has is checked first because optBoolean would return false for a missing key,
                // which would override the default of true.
                if (jsObj.has(email)) {
                    return jsObj.optBoolean(email);
                } else {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Static form of the code exchange, with no receiver callbacks and no logged-in flag update.
     * On success it only stores the token and clears the expired flag.
     */
    public static void sGetToken(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final HashMap<String, String> param = urlGetParameters(url);
        // The code is taken from the query string with any #_ text removed, so a code parameter of
        // abc#_ becomes abc.
        final String code = param.get("code").replace("#_", "");

        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void doInBackground() {
                JSONObject result = null;
                try {
                    HashMap<String, String> paramPost = new HashMap<>();
                    // These are the authorization-code grant parameters: the app credentials, the
                    // code, and the same redirect as the login URL, URL-encoded as in getLoginURL.
                    paramPost.put("app_id", cAppID);
                    paramPost.put("app_secret", cAppSecret);
                    paramPost.put("code", code);
                    paramPost.put("grant_type", "authorization_code");
                    paramPost.put("redirect_uri", URLEncoder.encode(cRedirectURL, "UTF-8"));

                    // Any exception, including a failed post, leaves result null, and then no
                    // token is stored.
                    result = HttpUtils.ask("https://api.instagram.com/oauth/access_token", paramPost);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }

                if (result != null) {
                    // optString with a null fallback leaves accessToken null when the response has
                    // no access_token. The #_ removal is applied only to a non-empty value.
                    accessToken = result.optString("access_token", null);
                    if (!TextUtils.isEmpty(accessToken)) {
                        accessToken = accessToken.replace("#_", "");
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                // The token is saved only when non-empty; otherwise nothing is stored and no error
                // is reported.
                if (!TextUtils.isEmpty(accessToken)) {
                    saveToken(accessToken);
                    setTokenExpired(false);
                }
            }
        }.execute();
    }


    /**
     * Instance form of the code exchange used by pageFinished. It sends the same post as
     * sGetToken; on success it also marks the account logged in and calls loginSuccess, and when
     * no token is available it calls loginFailed.
     */
    private void getToken(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final HashMap<String, String> param = urlGetParameters(url);
        final String code = param.get("code").replace("#_", "");

        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void doInBackground() {
                JSONObject result = null;
                try {
                    HashMap<String, String> paramPost = new HashMap<>();
                    paramPost.put("app_id", cAppID);
                    paramPost.put("app_secret", cAppSecret);
                    paramPost.put("code", code);
                    paramPost.put("grant_type", "authorization_code");
                    paramPost.put("redirect_uri", URLEncoder.encode(cRedirectURL, "UTF-8"));

                    // Any network or encoding failure is caught and treated like a missing
                    // response.
                    result = HttpUtils.ask("https://api.instagram.com/oauth/access_token", paramPost);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }

                if (result != null) {
                    // When a response arrives, the static accessToken is replaced by its token, or
                    // by null if it has none. When no response arrives, the previous value stays.
                    accessToken = result.optString("access_token", null);
                    if (!TextUtils.isEmpty(accessToken)) {
                        accessToken = accessToken.replace("#_", "");
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                // The receiver is told of success only after the token is saved and the logged-in
                // flag is updated.
                if (!TextUtils.isEmpty(accessToken)) {
                    saveToken(accessToken);
                    registerTokenForInstagram();

                    if (receiver != null && receiver.get() != null) {
                        receiver.get().loginSuccess();
                    }

                    setTokenExpired(false);

                } else {
                    // An empty token reports loginFailed to the receiver.
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().loginFailed();
                    }
                }
            }
        }.execute();
    }

    /**
     * Fetches a page from a paging.next URL exactly as given, without adding fields or a token,
     * and maps it with Gson. An empty URL, a failed request or a null result gives null.
     */
    private MediaListObject getNextPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        JSONObject result = null;
        try {
            result = HttpUtils.get(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            return new Gson().fromJson(result.toString(), MediaListObject.class);
        }
        return null;
    }


    private MediaListObject getMediaList() {
        // Uses whatever token the static accessToken field holds at the moment of the call.
        String url = String.format(cQueryFormatPB, cFields, accessToken);

        JSONObject result = null;
        try {
            result = HttpUtils.getContainsError(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed request leaves result null, so the error check is skipped and null is returned.
        if (result != null && !TextUtils.isEmpty(result.optString("error"))) {
            // The error is read as an object, and only its type decides the sign-out; other error
            // bodies fall through to the parse below.
            JSONObject error = result.optJSONObject("error");
            if (null != error) {
                // An OAuthException means the session is no longer valid, so the user has to log in again.
                if (!TextUtils.isEmpty(error.optString("type")) && error.optString("type").compareToIgnoreCase("OAuthException") == 0) {
                    signout();
                    // The relogin request goes through LibManager's delayed post instead of being
                    // made directly from this background call.
                    LibManager.getInstance().postInMainQueryDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (receiver != null && receiver.get() != null) {
                                receiver.get().relogin();
                            }
                        }
                    }, 100);
                    return null;
                }
            }
        }

        // Gson maps the whole response, error body or not, into MediaListObject.
        if (result != null) {
            return new Gson().fromJson(result.toString(), MediaListObject.class);
        }
        return null;
    }

    private MediaListObject getMediaIds(String media_url) {
        if (TextUtils.isEmpty(media_url)) {
            return null;
        }
        String url = String.format("https://graph.instagram.com/%s/children?access_token=%s", media_url, accessToken);
        JSONObject result = null;
        try {
            result = HttpUtils.get(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            return new Gson().fromJson(result.toString(), MediaListObject.class);
        }
        return null;
    }

    private MediaListObject.DataBean getMedia(String media_id) {
        if (TextUtils.isEmpty(media_id)) {
            return null;
        }
        String url = String.format("https://graph.instagram.com/%s?fields=%s&access_token=%s", media_id, cFields, accessToken);
        JSONObject result = null;
        try {
            result = HttpUtils.get(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            return new Gson().fromJson(result.toString(), MediaListObject.DataBean.class);
        }
        return null;
    }


    private boolean checkError(JSONObject result) {
        if (result == null) {
            return true;
        }
        if (result.has("error") || result.has("error_type")) {
            setTokenExpired(true);
            signout();
            if (receiver != null && receiver.get() != null) {
                receiver.get().relogin();
            }
            return true;
        }

        return false;
    }

    /**
     * Parses a timestamp with a numeric zone offset, such as one ending in +0000, into epoch
     * milliseconds. Any failure, including a null input, returns 0.
     */
    private long parseTimeStamp(String timestamp) {
        // SimpleDateFormat is not thread-safe; creating one per call means no instance is shared
        // between the background task and other threads.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

        try {
            Date date = sdr.parse(timestamp);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        return 0;
    }


    /**
     * Splits the text after the last ? on & and keeps each name=value pair that has exactly one =,
     * URL-decoding the value. For cb?code=ab%23_&state the result is {code=ab#_}; state is dropped
     * for lacking =, and so are code= with an empty value and any value that itself contains =.
     * With no ?, the whole string is treated as the query.
     */
    private static HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (TextUtils.isEmpty(url)) {
            return params;
        }
        String[] url_componenets = url.split("\\?");
        String param_str = url_componenets[url_componenets.length - 1];
        String[] param_arr = param_str.split("&");
        for (int i = 0; i < param_arr.length; i++) {
            String[] dict = param_arr[i].split("=");
            if (dict.length == 2) {
                String paramName = dict[0];
                String paramValue = dict[1];
                try {
                    // If decoding fails, the raw value is kept.
                    paramValue = URLDecoder.decode(dict[1], "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put(paramName, paramValue);
            }
        }
        return params;
    }

    static String kLoginDialogBaseURL = "https://instagram.com/accounts/login";
}

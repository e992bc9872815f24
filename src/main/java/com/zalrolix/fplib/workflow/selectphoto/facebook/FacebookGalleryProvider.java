/*
 * Signs the user in to Facebook and loads their albums and photos from the Graph API for a gallery
 * receiver that is held only weakly. init registers the login callback, which requires three
 * permissions and re-requests them once before it reports failure. enumAlbums posts a built-in
 * "me" album, then pages through me/albums with parseAlbum and checkAlbumPageNext. enumPhotos goes
 * through loadAllPhotos and iterateStatuses, which page through an album's photos via the shared
 * getPhotosResponse field, and parsePhotos turns each page into Photo objects. Albums and photos
 * reach the receiver through two Handlers, and both are cached so later calls can replay them
 * without network requests.
 */
package com.zalrolix.fplib.workflow.selectphoto.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.c.FacebookUserIdManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGalleryProvider extends BaseGalleryProvider {

    private static final String TAG = FacebookGalleryProvider.class.getSimpleName();
    /**
     * Album id for the built-in "photos of you" album; since photo requests use album.id +
     * "/photos", this album's photos come from the "me/photos" path.
     */
    public static final String kFacebookAlbumPhotosOfMeID = "me";

    /**
     * didLogin, getSignStatus and the login success callback treat a token as usable only when all
     * three permissions are granted.
     */
    static final List<String> requiredPermission = Arrays.asList("public_profile", "user_photos", "email");
    /**
     * Keyed by album id; LinkedHashMap keeps the order in which albums arrived, so a cache replay
     * gives the receiver the same order as the first load.
     */
    private LinkedHashMap<String, Album> albums = new LinkedHashMap<>();
    /**
     * Holds every photo parsed so far for the album being loaded, across all pages; enumPhotos
     * empties it before each fresh load.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    public Context mContext;
    public Bundle mSavedInstanceState;

    /**
     * Created in init and handed to LoginManager, so the login callback below only exists after
     * init has run.
     */
    public CallbackManager callbackManager;

    /**
     * Set to the same map object as albums once a page has been parsed; while it is non-null,
     * enumAlbums replays it instead of querying the network.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Album id to that album's photos keyed by photo id; enumPhotos clears it before each fresh
     * load, so it holds only the album loaded most recently.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;

    /**
     * Counts permission re-requests; only the constructor resets it, so one provider instance
     * re-asks for missing permissions at most once.
     */
    public int mPermissionTry = 0;
    /**
     * Page size used only by the two-argument iterateStatuses; the cursor-based path uses 200.
     */
    private static final int PAGE_LIMIT = 50;
    private static final int PAGE_LIMIT_COMMON = 200;
    /**
     * Applied to the first me/albums request and again to every next-page request in
     * checkAlbumPageNext.
     */
    private static final int ALBUM_PAGE_LIMIT = 60;
    /**
     * Delivers albums to the receiver; a message with a null obj marks the end of the album list.
     */
    private Handler mHandler;
    /**
     * Delivers photos; each message carries a map with "album" and "photo" entries.
     */
    private Handler sHandler;
    private static final String batchFirst = "first";   //批请求命名
    private static final String batchSecond = "second"; //批请求命名
    /**
     * Filled by the getLikesRequest callback with object id to total like count; parsePhotos reads
     * it and uses 0 for ids that are missing.
     */
    private Map<String, Integer> likesMap = new HashMap<>();    //选取like的个数
    /**
     * Written by each photo request's own callback before its batch callback runs, then read by
     * the batch callback and by iterateStatuses for the paging cursor; it is shared by every photo
     * load of this instance.
     */
    private GraphResponse getPhotosResponse;
    /**
     * Fields asked for on each photo; parsePhotos reads id, name, images, source or picture,
     * created_time and place from them.
     */
    public static final String FIELDS =
            "data," +
            "page," +
            "id," +
            "name," +
            "count," +
            "picture," +
            "source," +
            "width," +
            "height," +
            "cover_photo," +
            "created_time," +
            "backdated_time," +
            "place," +
            "images";

    /**
     * Weak, so the provider never keeps the receiver alive; every delivery checks get() first and
     * drops the call silently once the receiver is gone.
     */
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Its identity acts as a load token: batch callbacks compare against it and stop paging once a
     * newer loadAllPhotos call has replaced it.
     */
    private LoadPhotoListener mLoadPhotoListener;


    public FacebookGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<>(receiver);
        mPermissionTry = 0;

        // A no-argument Handler binds to the looper of the thread running the constructor, so
        // receiver callbacks run on that thread even though Graph callbacks post from wherever
        // they complete.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A non-null obj is one album to add; a null obj is the end marker and becomes
                // gotAlbum(null) followed by finishGotAlbum(null).
                if (msg.obj != null) {
                    if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                        FacebookGalleryProvider.this.receiver.get().gotAlbum((Album)msg.obj);
                    }
                } else {
                    if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                        FacebookGalleryProvider.this.receiver.get().gotAlbum(null);
                        FacebookGalleryProvider.this.receiver.get().finishGotAlbum(null);
                    }
                }
            }
        };

        sHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Every message, including each single-photo message, calls gotPhoto and then
                // finishGotAlbum with the same album.
                HashMap<String, Object> mi = (HashMap<String, Object>)msg.obj;
                if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                    FacebookGalleryProvider.this.receiver.get().gotPhoto((Album)mi.get("album"), (Photo)mi.get("photo"));
                    FacebookGalleryProvider.this.receiver.get().finishGotAlbum((Album)mi.get("album"));
                }
            }
        };
    }

    /**
     * Must run before any login attempt: the context is stored for the Activity casts in the login
     * paths, and the callback manager is created here.
     */
    public void init(Context context, Bundle savedInstanceState) {
        mContext = context;
        mSavedInstanceState = savedInstanceState;

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // When some permission is still missing, the first time the missing permissions
                // are requested again; on the next incomplete grant (mPermissionTry is then 1) the
                // receiver is told the login failed.
                if (AccessToken.getCurrentAccessToken().getPermissions().containsAll(requiredPermission) == false) {
                    if (mPermissionTry < 1) {
                        mPermissionTry++;
                        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, requiredPermission);
                    }else{
                        if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                            FacebookGalleryProvider.this.receiver.get().loginFailed();
                        }
                    }
                } else {
                    // On a full grant the email request and user id check are started before
                    // loginSuccess is reported; both are asynchronous or external, so the receiver
                    // does not wait on them.
                    uploadFacebookEmail();
                    FacebookUserIdManager.shareInstance().checkFacebookAppUserID();
                    registerTokenForFacebook();
                    if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                        FacebookGalleryProvider.this.receiver.get().loginSuccess();
                    }
                }
            }

            @Override
            public void onCancel() {
                if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                    FacebookGalleryProvider.this.receiver.get().loginFailed();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (exception != null) {
                    // Shows the exception message, or its toString() when the message is null,
                    // before reporting the failure.
                    SafeToast.makeText(mContext, (exception.getMessage() != null ? exception.getMessage() : exception.toString()), Toast.LENGTH_SHORT).show();
                }
                if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                    FacebookGalleryProvider.this.receiver.get().loginFailed();
                }
            }
        });

        // Refreshes an existing token asynchronously, so a token found here may still be stale
        // when didLogin is first called.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    public static void registerTokenForFacebook() {
    }

    public static void refreshFacebookToken() {
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    @Override
    public boolean didLogin() {
        // All three must hold; for example, a valid token granted only public_profile and email
        // returns false because user_photos is missing.
        return AccessToken.getCurrentAccessToken() != null
                && AccessToken.getCurrentAccessToken().getPermissions().containsAll(requiredPermission)
                && !AccessToken.getCurrentAccessToken().isExpired();
    }

    @Override
    public String getLoginURL() {
        // Starts the login flow instead of building a URL and returns "" either way; the outcome
        // arrives through the callback registered in init.
        if(mContext == null){
            Logger.e(TAG, "mContext == null");
            return "";
        }
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, requiredPermission);
        return "";
    }

    @Override
    public boolean enumAlbums() {

        // Cache path: replays each cached album in insertion order, then sends the end marker
        // directly, and returns true to show the albums were delivered during the call.
        if (cachedAlbums != null) {
            Iterator iter = cachedAlbums.keySet().iterator();
            while (iter.hasNext()) {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotAlbum(cachedAlbums.get(iter.next()));
                }
            }
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().gotAlbum(null);
                this.receiver.get().finishGotAlbum(null);
            }
            return true;
        }

        if (albums == null) {
            albums = new LinkedHashMap<>();
        }
        // Reached only while cachedAlbums is still null, so this starts the first album load from
        // empty.
        albums.clear();

        // The built-in album gets a fixed count of 20 and is posted before the request starts, so
        // it is always the first album the receiver sees on a fresh load.
        Album be = new Album();
        be.from = Source.Facebook;
        be.id = kFacebookAlbumPhotosOfMeID;
        be.name = LibManager.getInstance().getContext().getString(ResourceIds.StringIds.FB_PHOTOS_OF_YOU);
        be.count = 20;
        albums.put(be.id, be);
        mHandler.sendMessage(mHandler.obtainMessage(0, be));

        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/albums",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        // Each page is parsed first, then checkAlbumPageNext either requests the
                        // next page or sends the end marker.
                        parseAlbum(response);
                        checkAlbumPageNext(response);
                    }
                });
        Bundle parameters = new Bundle();
        // Bundle parameters are strings, so the limit of 60 is sent as "60".
        parameters.putString("limit", ALBUM_PAGE_LIMIT + "");
        parameters.putString("fields", "id,name,cover_photo,count");
        request.setParameters(parameters);
        request.executeAsync();
        // false signals that albums will arrive later through mHandler.
        return false;
    }

    /**
     * Starts loading an album's photos with a first page of up to 200 (PAGE_LIMIT_COMMON). Later
     * pages are fetched by iterateStatuses. The listener is kept in a field, so a later call
     * replaces the listener of any load still running, and that load stops at its next page.
     */
    public void loadAllPhotos(final LoadPhotoListener mLoadPhotoListener, final Album album) {
        this.mLoadPhotoListener = mLoadPhotoListener;

        GraphRequest firstRequest = getPhotosRequest(album, PAGE_LIMIT_COMMON);
        GraphRequest thirdRequest = getLikesRequest(album);

        // The photo request's own callback runs before the batch callback, which is why
        // getPhotosResponse is already set when onBatchCompleted reads it.
        GraphRequestBatch batch = new GraphRequestBatch(
                firstRequest
        );
        batch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch batch) {
                // Compares against the listener this call stored; if a later loadAllPhotos
                // replaced it, this load ends here without delivering or paging.
                if (FacebookGalleryProvider.this.mLoadPhotoListener != mLoadPhotoListener) {
                    return;
                }
                if(FacebookGalleryProvider.this.mLoadPhotoListener != null){
                    FacebookGalleryProvider.this.mLoadPhotoListener.onGetCommonPagePhotos(getPhotosResponse, album);
                }

                // Continues with the cursor of the page just delivered; iterateStatuses either
                // fetches the next page or reports completion.
                iterateStatuses(album);

                Logger.d(TAG, "onBatchCompleted: batch" + batch);
            }
        });
        batch.executeAsync();
    }

    public void iterateStatuses(final Album album) {                //最后一页已经么有next和after，跳出此时就干掉photo first batch
        String afterHash = null;
        String previousUrl = null;
        if(getPhotosResponse != null && getPhotosResponse.getJSONObject() != null) {
            JSONObject paging = getPhotosResponse.getJSONObject().optJSONObject("paging");
            if (paging != null) {
                // optString returns "" for a missing key, so a last page without a "next" link
                // leaves this empty and ends paging.
                previousUrl = paging.optString("next");
                JSONObject cursors = paging.optJSONObject("cursors");
                if (cursors != null && !TextUtils.isEmpty(cursors.optString("after"))) {
                    afterHash = cursors.optString("after");
                }
            }
        }

        boolean finished = true;
        // Paging continues only when both the next link and the after cursor are present; for
        // example, a final page with cursors but no next ends the loop.
        if (TextUtils.isEmpty(previousUrl) || TextUtils.isEmpty(afterHash)) {
            finished = true;
        } else {
            finished = false;
        }

        if(!finished) {
            // Captures the listener at request time so the batch callback can tell whether a newer
            // load has replaced it.
            final LoadPhotoListener listener = mLoadPhotoListener;
            Bundle params = new Bundle();
            params.putString("limit", "200");
            params.putString("fields", FIELDS);
            // A new request is built from the cursor rather than following the next link, so the
            // 200 limit and FIELDS are applied explicitly on every page.
            params.putString("after", afterHash);

            GraphRequest secondRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    album.id + "/photos",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            Logger.d(TAG, "onCompleted: ");
                            // Overwrites the shared response so the batch callback and the next
                            // iterateStatuses call read this page.
                            getPhotosResponse = response;
                        }
                    });
            secondRequest.setBatchEntryName(batchFirst);          //batch的request的命名，如果想用第一个request的返回值做参数，则命名了之后，后面的request可以使用这个名字之后索引
            secondRequest.setBatchEntryOmitResultOnSuccess(false);  //true to omit the response info  我们关心的就是response

            GraphRequestBatch batch = new GraphRequestBatch(secondRequest);
            batch.addCallback(new GraphRequestBatch.Callback() {
                @Override
                public void onBatchCompleted(GraphRequestBatch batch) {
                    // Same stale-load check as in loadAllPhotos: a replaced listener stops this
                    // chain of pages.
                    if (listener != mLoadPhotoListener) {
                        return;
                    }
                    if(mLoadPhotoListener != null){
                        mLoadPhotoListener.onGetCommonPagePhotos(getPhotosResponse, album);
                    }

                    iterateStatuses(album);
                }
            });
            batch.executeAsync();
        } else {
            // Cleared at the end so no later read picks up the paging data of this album's last
            // page.
            getPhotosResponse = null;
            //list加载完最后一页的时候 回调一下
            if(mLoadPhotoListener != null){
                mLoadPhotoListener.onGetPhotoComplete(album);
            }
        }
    }

    /**
     * Builds the request without sending it; the caller executes it inside a batch. For the
     * built-in album the path is "me/photos".
     */
    public GraphRequest getPhotosRequest(final Album album, int limit) {

        Bundle params = new Bundle();
        params.putString("limit", limit+"");
        params.putString("fields", FIELDS);

        GraphRequest firstRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                album.id + "/photos",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
                        getPhotosResponse = response;
                        Logger.d(TAG, "onCompleted: response" + response);
                    }
                });
        firstRequest.setBatchEntryName(batchFirst);          //batch的request的命名，如果想用第一个request的返回值做参数，则命名了之后，后面的request可以使用这个名字之后索引
        firstRequest.setBatchEntryOmitResultOnSuccess(false);  //true to omit the response info  我们关心的就是response
        firstRequest.setParameters(params);

        return firstRequest;
    }

    /**
     * Builds a "likes" request whose ids parameter is a batch JSONPath reference to every id in
     * the data of the entry named "first", so it can only be resolved when sent in the same batch
     * as that entry. Its callback stores each top-level response key with its summary's
     * total_count into likesMap.
     */
    private GraphRequest getLikesRequest(Album album) {
        Bundle params = new Bundle();
        params.putString("summary", "total_count,can_like,has_liked");  //这里就是得到 得到是否可喜欢与否，个数
        params.putString("ids", "{result=" + batchFirst + ":$.data.*.id}");   //之前request命名为batchFirst，可以被索引

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "likes",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if(response != null && response.getJSONObject() != null) {
                            JSONObject json = response.getJSONObject();

                            Iterator<String> iterator = json.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                JSONObject value = json.optJSONObject(key);
                                if (value != null) {
                                    JSONObject summary = value.optJSONObject("summary");
                                    if(summary != null){
                                        // optInt returns 0 when total_count is absent, so such
                                        // objects are recorded with 0 likes.
                                        likesMap.put(key, summary.optInt("total_count"));
                                    }
                                }
                            }
                        }
                        Logger.d(TAG, "onCompleted: response " + response);
                    }
                });

        request.setBatchEntryName(batchSecond);
        request.setBatchEntryOmitResultOnSuccess(false);
        // The batch runs this entry after "first" completes, whatever order the entries were added
        // in.
        request.setBatchEntryDependsOn(batchFirst);  //这里决定request的执行顺序，这个会在firstRequest的请求结束之后再请求，而不根据先后顺序
        return request;
    }

    /**
     * Replaces four default English album names with localized strings; any other name, or a
     * failure while reading a string, returns the input unchanged, and null returns null.
     */
    private String localizeAlbumName(String album) {
        try {
            if (album == null)
                return null;
            if (album.equals("Cover Photos"))
                return LibManager.getInstance().getContext().getString(ResourceIds.StringIds.FB_COVER_PHOTOS);
            else if (album.equals("Timeline Photos"))
                return LibManager.getInstance().getContext().getString(ResourceIds.StringIds.FB_TIMELINE_PHOTOS);
            else if (album.equals("Profile Pictures"))
                return LibManager.getInstance().getContext().getString(ResourceIds.StringIds.FB_PROFILE_PICTURES);
            else if (album.equals("Mobile Uploads"))
                return LibManager.getInstance().getContext().getString(ResourceIds.StringIds.FB_MOBILE_UPLOADS);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return album;
    }

    public void checkAlbumPageNext(GraphResponse response) {

        try {
            // getRequestForPagedResults returns null when the response has no next page, which
            // ends the loop.
            GraphRequest nextResultsRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (nextResultsRequest != null) {
                Bundle parameters = new Bundle();
                // The parameters are set again on every next-page request so each page keeps 60
                // albums and the same fields.
                parameters.putString("limit", ALBUM_PAGE_LIMIT + "");   //需要在next获取中重新限制下limit
                parameters.putString("fields", "id,name,cover_photo,count");
                nextResultsRequest.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        parseAlbum(response);
                        checkAlbumPageNext(response);
                    }
                });

                nextResultsRequest.setParameters(parameters);//需要在next获取中重新限制下limit
                nextResultsRequest.executeAsync();
            } else {
                // No next page: sends the end marker so the receiver finishes the album list.
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(0, null));
                }
            }
        } catch (Exception e){
            // Any exception, for example a null response, also sends the end marker so the
            // receiver is not left waiting for more albums.
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(0, null));
            }
        }
    }

    public void parseAlbum(GraphResponse response){
        try {
            // An error response has no JSON body; the page is skipped, and checkAlbumPageNext
            // still runs afterward.
            if(response.getJSONObject() == null){
                return;
            }
            // A missing "data" key throws inside get and is caught by the outer handler,
            // abandoning the rest of the page.
            JSONArray json_data = (JSONArray)response.getJSONObject().get("data");
            if (json_data != null) {
                for (int i = 0; i < json_data.length(); i++) {
                    JSONObject albumJson = (JSONObject) json_data.get(i);
                    String albumId = (String) albumJson.get("id");

                    // An id already in the map reuses the existing Album and is posted again
                    // without re-reading its fields.
                    Album be = albums.get(albumId);
                    if (be == null) {
                        be = new Album();
                        be.from = Source.Facebook;
                        be.parentID = null;
                        be.id = albumId;

                        try {
                            // The cover photo is optional; when it is missing the exception is
                            // swallowed and coverPhotoID stays unset.
                            JSONObject coverPhoto = albumJson.getJSONObject("cover_photo");
                            String coverPhotoId = coverPhoto.getString("id");
                            be.coverPhotoID = coverPhotoId;
                        } catch (Exception e) {
                        }

                        try {
                            be.name = localizeAlbumName(albumJson.getString("name"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // an album without a readable count is still listed
                        boolean hasCount = true;
                        try {
                            be.count = albumJson.getInt("count");
                        } catch (Exception e) {
                            e.printStackTrace();
                            hasCount = false;
                        }

                        // An album that reports count 0 is neither stored nor posted; for example,
                        // {"count":0} reaches continue, while a missing count keeps the album with
                        // its default count.
                        if (hasCount && be.count == 0) {
                            continue;
                        }
                    }

                    albums.put(albumId, be);
                    mHandler.sendMessage(mHandler.obtainMessage(0, be));
                }
            }

            // Aliases albums rather than copying it, so pages parsed later also show up in the
            // cache that enumAlbums replays.
            cachedAlbums = albums;
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean enumPhotos(final Album album, boolean fromCache) {
        // The cache is replayed when fromCache is false and photos for this album id are cached;
        // when fromCache is true the album is fetched again unless its id is empty.
        if (!fromCache && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
            Iterator iter = cachedPhotos.get(album.id).keySet().iterator();
            while (iter.hasNext()) {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(iter.next()));
                }
            }

            // After the replay the receiver gets a terminator: gotPhoto(null, null) for an album
            // whose count is 0, otherwise gotPhoto(album, null).
            if (album.count == 0) {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotPhoto(null, null);
                }
            }
            else {
                if (this.receiver != null && this.receiver.get() != null) {
                    this.receiver.get().gotPhoto(album, null);
                }
            }

            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().finishGotAlbum(album);
            }
            return true;
        }

        // The grid is refreshed before the network load starts, so photos from the fetch arrive
        // into a refreshed grid.
        if (this.receiver != null && this.receiver.get() != null) {
            this.receiver.get().refreshGrid();
        }

        // Without an id no request can be built, so the receiver gets the terminator and finish
        // calls and nothing is fetched.
        if (album.id == null || album.id.isEmpty()) {
            if (this.receiver != null && this.receiver.get() != null) {
                this.receiver.get().gotPhoto(album, null);
                this.receiver.get().finishGotAlbum(album);
            }
            return false;
        }

        if (cachedPhotos == null) {
            cachedPhotos = new HashMap<>();
        }
        // Clearing here drops every previously cached album, so only the album now being loaded
        // can be replayed later.
        cachedPhotos.clear();

        if (photos == null) {
            photos = new ArrayList<>();
        }
        photos.clear();

        loadAllPhotos(new LoadPhotoListener() {
            @Override
            public void onGetCommonPagePhotos(GraphResponse response, Album album) {
                parsePhotos(album, response);
            }

            @Override
            public void onGetPhotoComplete(Album album) {
                HashMap<String, Object> info = new HashMap<>();
                // The album is passed on only when parsePhotos marked it as having photos;
                // otherwise the completion message carries a null album.
                info.put("album", (album == null || album._hasPhotos) ? album : null);
                info.put("photo", null);
                sHandler.sendMessage(sHandler.obtainMessage(0, info));

            }
        }, album);
        // false signals that photos will arrive later through sHandler.
        return false;
    }

    @Override
    public Album getRootAlbum() {
        // The root album uses the source title as its id and shares its display name with the
        // built-in "me" album.
        Album album = new Album();
        album.from = Source.Facebook;
        album.id = Source.Facebook.getTitle();
        album.name = LibManager.getInstance().getContext().getString(ResourceIds.StringIds.FB_PHOTOS_OF_YOU);
        return album;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public void release() {
        // After release getLoginURL logs and returns without starting a login, because it checks
        // for a null context.
        super.release();
        mContext = null;
    }

    @Override
    public void pageFinished(String url) {
    }

    /**
     * While a load's listener is still current, onGetCommonPagePhotos is called once per fetched
     * page and onGetPhotoComplete once after the last page.
     */
    public interface LoadPhotoListener{
        public void onGetCommonPagePhotos(GraphResponse response, Album album);

        //获取相册内的照片完成
        public void onGetPhotoComplete(Album album);
    }

    /**
     * Follows the SDK's own next-page request instead of the after cursor, asking for 50 photos
     * per page and parsing each page until no next page remains; it has no listener check and
     * sends no completion callback.
     */
    public void iterateStatuses(final Album album, GraphResponse response) {
        GraphRequest nextResultsRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
        if (nextResultsRequest != null) {
            Bundle parameters = new Bundle();
            parameters.putString("limit", PAGE_LIMIT + "");
            parameters.putString("fields", FIELDS);
            nextResultsRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    parsePhotos(album, response);
                    /* Iterate statuses */
                    iterateStatuses(album, response);
                }
            });
            nextResultsRequest.setParameters(parameters);
            nextResultsRequest.executeAsync();
        }
    }

    private void parsePhotos(Album album, GraphResponse response) {
        try {
            // A response without JSON is ignored, so no photos and no empty-album message are
            // posted for it.
            if(response.getJSONObject() == null){
                return;
            }
            JSONObject json = response.getJSONObject();
            // getJSONArray throws when "data" is missing; the catch below then ends the whole
            // page, including the cache update.
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject photoJson = data.getJSONObject(i);
                Photo photo = new Photo();
                photo.from = Source.Facebook;
                photo.id = photoJson.getString("id");
                try {
                    photo.name = photoJson.getString("name");
                } catch (Exception e) {
                }

                // The largest image variant supplies the full and low-resolution paths and the
                // size; a photo without an "images" array throws and ends the rest of the page.
                FBPhoto fbPhoto = getSourceURLFromFacebookImages(photoJson.getJSONArray("images"));
                photo.lowResPath = fbPhoto.path;
                photo.path = fbPhoto.path;
                // The id is replaced by the image URL, so photosById below is keyed by that URL
                // rather than by the Graph id.
                photo.id = photo.path;
                photo.width = fbPhoto.width;
                photo.height = fbPhoto.height;

                // The "source" field is preferred for the thumbnail and "picture" is the fallback;
                // optString gives "" when both are missing.
                if(photoJson.has("source")) {
                    photo.thumbPath = photoJson.optString("source");
                }else{
                    photo.thumbPath = photoJson.optString("picture");
                }
                photos.add(photo);

                // A parse failure is caught and logged, leaving the timestamp at its previous
                // value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ", Locale.getDefault());
                // optString returns "" rather than null for a missing key, so the emptiness test
                // is the check that matters.
                if(photoJson.optString("created_time") != null && !"".equals(photoJson.optString("created_time"))) {
                    try {
                        photo.timestamp = sdf.parse(photoJson.optString("created_time")) == null ? 0 : sdf.parse(photoJson.getString("created_time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // An empty or missing updated_time leaves latestmodifieditemstamp untouched.
                if(!TextUtils.isEmpty(photoJson.optString("updated_time"))) {
                    try {
                        photo.latestmodifieditemstamp = sdf.parse(photoJson.optString("updated_time")) == null ? 0 : sdf.parse(photoJson.getString("updated_time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                //like的数量
                photo.likesCount = likesMap.get(photo.id) == null ? 0 : likesMap.get(photo.id);
                // The comment falls back to the photo name, which stays null when the JSON has no
                // name.
                photo.comment = photo.name; //把名字也作为comment

                //地点，目前需要第二层
                if(photoJson.optJSONObject("place") != null){
                    // Only place.location.city is kept; a place without a location leaves
                    // photo.location unset.
                    JSONObject location = photoJson.optJSONObject("place").optJSONObject("location");
                    if(location != null){
                        photo.location = location.optString("city");
                    }
                }

                HashMap<String, Object> mi = new HashMap<>();
                mi.put("album", album);
                mi.put("photo", photo);
                // Photos are posted one at a time in page order, and each message also triggers
                // finishGotAlbum on the receiver.
                sHandler.sendMessage(sHandler.obtainMessage(0, mi));
            }

            // Rebuilt from the whole accumulated list on every page, so after a second page it
            // holds both pages; a repeated URL key keeps its first position but takes the later
            // Photo.
            LinkedHashMap<String, Photo> photosById = new LinkedHashMap<>();
            for (int i = 0; i < photos.size(); i++) {
                photosById.put(photos.get(i).id, photos.get(i));
            }
            album._hasPhotos = photos.size() > 0;
            // The count follows the accumulated total; for example, a first page of 200 followed
            // by one of 150 leaves count at 350.
            album.count = photos.size();

            // When nothing has been parsed yet, a message with null album and photo tells the
            // receiver the album is empty.
            if (!album._hasPhotos) {
                HashMap<String, Object> mi = new HashMap<>();
                mi.put("album", null);
                mi.put("photo", null);
                sHandler.sendMessage(sHandler.obtainMessage(0, mi));
            }

            // Stored under the album id so enumPhotos can replay this album without another
            // request.
            cachedPhotos.put(album.id, photosById);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Orders images by pixel area, smallest first; for example, 100x100 (area 10000) sorts before
     * 800x600 (area 480000).
     */
    private static class JsonComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            return a.optInt("width") * a.optInt("height") > b.optInt("width") * b.optInt("height") ? 1 : -1;
        }
    }

    private static class FBPhoto {
        public String path;
        public int width;
        public int height;
    }

    /**
     * Returns the "source" of the image with the smallest area after sorting, or "" for an empty
     * array or any failure while sorting.
     */
    private String sortJsonArrayByResolution(JSONArray a) {
        try {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(a.optJSONObject(i));
            }
            Collections.sort(list, new JsonComparator());
            if (list.size() > 0)
                return list.get(0).optString("source");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Picks the variant with the largest longer side; because the test is >=, a later entry wins a
     * tie, so for 720x960 followed by 960x720 (both 960) the second is chosen. An empty array
     * returns null.
     */
    private FBPhoto getSourceURLFromFacebookImages(JSONArray a) {
        FBPhoto best = null;
        int maxSize = 0;

        try {
            for (int i = 0; i < a.length(); i++) {
                JSONObject obj = a.getJSONObject(i);
                int width = obj.optInt("width");
                int height = obj.optInt("height");
                int size = Math.max(width, height);
                if (size >= maxSize) {
                    best = new FBPhoto();
                    best.path = obj.optString("source");
                    best.width = width;
                    best.height = height;
                    maxSize = size;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return best;
    }

    /**
     * Same check as didLogin, but static, so it can be called without a provider instance.
     */
    public static boolean getSignStatus() {
        return AccessToken.getCurrentAccessToken() != null
                && AccessToken.getCurrentAccessToken().getPermissions().containsAll(requiredPermission)
                && !AccessToken.getCurrentAccessToken().isExpired();
    }

    public static void signout() {
        // Ends the SDK session; afterwards didLogin and getSignStatus return false because no
        // current token is left.
        LoginManager.getInstance().logOut();
    }

    /**
     * Sends an asynchronous /me request for the email field; its callback is empty, so the
     * response is not used here.
     */
    private void uploadFacebookEmail() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}

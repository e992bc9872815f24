/*
 * Builds the app's form-style API requests, sends them and returns JSON results. Each public
 * method fills a query map with a method name (through getMethodNameQueryMap) and a map of form
 * fields, usually adds the session key and first-launch flag, then passes both to a private
 * transport helper. The helpers make asynchronous Retrofit calls that report through APICallBack,
 * blocking calls that return a JSONObject, or an RxJava Observable. For forms with files there is
 * also a multipart upload that runs on the app's urgent queue, reports on the main queue and
 * retries through Retrofit when it gets no usable answer. The postRequest helpers send nothing
 * while no current country is loaded and return a locally built failure object instead.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.tools.AdvertisingIdHolder;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no per-request state: apart from the static singleton and the file field name, all request
 * data lives in maps built for each call, so one shared instance serves every caller.
 */
public class PhotoBookAPI {

    /**
     * Tells getPrice which screen asked for a price. SHOPPING_CART, CHECKOUT and UPSELL become the
     * fromWhere values shoppingcart, checkout and upsell, while OTHERS sends no fromWhere field at
     * all.
     */
    public enum FROM_WHERE {

        SHOPPING_CART,
        CHECKOUT,
        UPSELL,
        OTHERS,

    }

    /**
     * Creates the single instance on first use; synchronized so that two threads calling at the
     * same moment cannot each create one.
     */
    public static synchronized PhotoBookAPI getsInstance() {

        if (sharedInstance == null) {
            sharedInstance = new PhotoBookAPI();
        }
        return sharedInstance;
    }

    /**
     * Set on the first getsInstance call and kept for the life of the process.
     */
    private static PhotoBookAPI sharedInstance = null;
    /**
     * Form field name for the uploaded file part in getPrice, getMyDealsPrice and localUpload, and
     * for the Filedata key in uploadTempCoverImage.
     */
    private static String fileFieldName = "Filedata";

    /**
     * The base query parameters come from FreePrintsApi, so both API clients share the same common
     * query fields.
     */
    public static HashMap<String, String> getQueryMap() {

        return FreePrintsApi.getQueryMap();
    }

    /**
     * Blocks the calling thread. Returns the parsed body, the local failure object when no country
     * is loaded or an I/O error occurs, or null when Retrofit yields no body.
     */
    public JSONObject getMultiDataSync(HashMap<String, String> query, HashMap<String, String> data) {

        return postRequestSync2(query, data);
    }

    /**
     * Returns null for a null or empty method name, and that null then reaches the transport
     * helpers as the query. Otherwise the name is added as the _method parameter: a name "x" gives
     * the base map plus _method=x.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName) {

        if (TextUtils.isEmpty(methodName)) return null;
        HashMap<String, String> query = getQueryMap();
        query.put("_method", methodName);

        return query;
    }

    /**
     * Changes the caller's map. The session key is added only when the account has one, but
     * first_launch is added every time as "1" or "0". A later put with the same key, as in
     * registerPushToken, replaces it.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> data) {

        if (!TextUtils.isEmpty(Account.getSessionKey())) {

            data.put(Preference.sessionKey, Account.getSessionKey());
        }
        data.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch ? "1" : "0");
    }

    /**
     * Applies the same session-key and first_launch rule to maps whose values are not all strings;
     * used by trackEventWithCustomTypes.
     */
    public static void addSessionKeyAsCustomTypeIfHave(HashMap<String, Object> data) {

        if (!TextUtils.isEmpty(Account.getSessionKey())) {
            if (data == null) {
                data = new HashMap<>();
            }
            data.put(Preference.sessionKey, Account.getSessionKey());
        }

        data.put("first_launch", PurpleRainApp.getLastInstance().isFirstLaunch ? "1" : "0");
    }

    /**
     * Multipart form of addSessionKeyIfHave: the session key and first_launch flag are wrapped as
     * text/plain parts so they can travel in the same form as file parts.
     */
    private void addSessionKeyParts(HashMap<String, RequestBody> data) {

        if (!TextUtils.isEmpty(Account.getSessionKey())) {

            data.put(Preference.sessionKey, textPart(Account.getSessionKey()));
        }
        data.put("first_launch", textPart(PurpleRainApp.getLastInstance().isFirstLaunch ? "1" : "0"));
    }

    /**
     * Works like postRequestAsync but passes the list of book ids to the service as a separate
     * argument; used by bookReOrder and preMadeBookUpdateStatus.
     */
    private void postRequestWithBookIds(HashMap<String, String> query, HashMap<String, String> data, ArrayList<String> array, APICallBack callback) {
        // With no country loaded, nothing is sent. If there is a callback, its onFailed receives
        // the local failure object at once, on the caller's thread.
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            if (callback != null)
                callback.onFailed(HttpHelper.handleJsonException());
            return;
        }


        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequest_withBookIDs(query, data, array);
            if (null != call) {
                // A null callback is replaced by a no-op, because enqueue needs a non-null
                // callback. The request still goes out and its result is discarded.
                if (null == callback) {
                    callback = new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject responses) {

                        }

                        @Override
                        public void onFailed(JSONObject responses) {

                        }
                    };
                }
                call.enqueue(callback);
            }
        } catch (Exception w) {
            // Exceptions from building or enqueuing the call are printed and swallowed; in that
            // case no callback method runs.
            w.printStackTrace();
        }
    }

    /**
     * The main asynchronous path, used by most public methods. It POSTs the query and form fields
     * through the OldAPI_Normal Retrofit service, and APICallBack reads the response.
     */
    private void postRequestAsync(HashMap<String, String> query, HashMap<String, String> data, APICallBack callback) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            if (callback != null)
                callback.onFailed(HttpHelper.handleJsonException());
            return;
        }


        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequest(query, data);
            if (null != call) {
                if (null == callback) {
                    callback = new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject responses) {

                        }

                        @Override
                        public void onFailed(JSONObject responses) {

                        }
                    };
                }
                call.enqueue(callback);
            }
        } catch (Exception w) {
            w.printStackTrace();
        }
    }

    /**
     * Sends a map whose values may be non-strings and reports through
     * FreePrintsApi.ResponseCallback. The country check and the no-op callback work as in
     * postRequestAsync.
     */
    private void postRequestCustomType2(HashMap<String, String> query, HashMap<String, Object> data, FreePrintsApi.ResponseCallback callback) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            if (callback != null)
                callback.onFailed(HttpHelper.handleJsonException());
            return;
        }
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequestCustomType(query, data);
            if (null != call) {
                if (null == callback) {
                    callback = new FreePrintsApi.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject responses) {

                        }

                        @Override
                        public void onFailed(JSONObject responses) {

                        }
                    };
                }
                call.enqueue(callback);
            }
        } catch (Exception w) {
            w.printStackTrace();
        }
    }

    /**
     * Blocking POST. execute() runs on the calling thread, and Android rejects network calls on
     * the main thread, so call this only from a background thread.
     */
    private JSONObject postRequestSync2(HashMap<String, String> query, HashMap<String, String> data) {

        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }

        JSONObject result = null;
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequestSync(query, data);
            if (null != call) {
                // Retrofit returns a null body for non-2xx responses, so the caller can get null
                // here instead of the failure object.
                result = call.execute().body();
            }
        } catch (IOException e) {
            PhotoBookLogger.error(e.getLocalizedMessage());
            // A network IOException becomes the local failure object, so the caller gets a
            // JSONObject instead of an exception.
            result = HttpHelper.handleJsonException();
        }
        return result;
    }

    /**
     * Same as postRequestSync2 but posts to an explicit url; used by the serverUpload(String,
     * HashMap) overload.
     */
    private JSONObject postRequestSyncWithUrl(String url, HashMap<String, String> query, HashMap<String, String> data) {

        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }

        JSONObject result = null;
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequestSync(url, query, data);
            if (null != call) {
                result = call.execute().body();
            }
        } catch (IOException e) {
            PhotoBookLogger.error(e.getLocalizedMessage());
            result = HttpHelper.handleJsonException();
        }
        return result;
    }

    /**
     * Retrofit multipart upload: text fields as RequestBody parts plus a list of file parts.
     * Checkout-style uploads reach it as the retry after uploadMultipart; uploadTempCoverImage
     * calls it directly.
     */
    private void postRequestUpload2(HashMap<String, String> query, HashMap<String, RequestBody> data,
                                    List<MultipartBody.Part> files, APICallBack callback) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            if (callback != null)
                callback.onFailed(HttpHelper.handleJsonException());
            return;
        }
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequestUpload(query, data, files);
            if (null != call) {
                if (null == callback) {
                    callback = new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject responses) {

                        }

                        @Override
                        public void onFailed(JSONObject responses) {

                        }
                    };
                }
                call.enqueue(callback);
            }
        } catch (Exception w) {
            w.printStackTrace();
        }
    }

    /**
     * Wraps a string as a text/plain body for a multipart form field.
     */
    private RequestBody textPart(String descriptionString) {
        return RequestBody.create(MediaType.parse("text/plain"), descriptionString);
    }

    /**
     * Wraps a file with a multipart/form-data media type; OkHttp reads the file only when the
     * request body is written.
     */
    private RequestBody filePart(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * Main upload path for forms with files. A MultipartUploader runs on the app's urgent queue,
     * then the result is passed to the main queue, so callBack methods run there. callBack is
     * called without a null check in the first two branches below, so callers must pass one.
     */
    private void uploadMultipart(final HashMap<String, String> query, final HashMap<String, String> data, final HashMap<String, File> filesData, final APICallBack callBack) {
        PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
            @Override
            public void run() {
                // The full URL is built from the query map, because MultipartUploader takes a URL
                // rather than Retrofit query parameters.
                String url = Preference.urlMethod(query);
                JSONObject result;
                try {
                    MultipartUploader multipartUploader = new MultipartUploader(url, null);
                    // Adds the session key and first_launch to the caller's map here. They
                    // therefore reach the server even if the caller left them out, and they are
                    // still in the map if the Retrofit retry reuses it.
                    PhotoBookAPI.addSessionKeyIfHave(data);
                    if (data != null && !data.isEmpty()) {
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            // Entries with an empty key or value are dropped rather than sent as
                            // empty fields.
                            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                                multipartUploader.addFormField(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    if (filesData != null && !filesData.isEmpty()) {
                        for (Map.Entry<String, File> entry : filesData.entrySet()) {
                            // Null files and files missing on disk are skipped without notice; the
                            // upload goes ahead with the remaining parts.
                            if (entry.getValue() != null && entry.getValue().exists()) {
                                multipartUploader.addFilePart(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    String responseMsg = multipartUploader.finish();
                    // An empty response string, or one that is not valid JSON, becomes the local
                    // failure object rather than being passed on raw.
                    if (TextUtils.isEmpty(responseMsg)) {
                        result = HttpHelper.handleJsonException();
                    } else {
                        try {
                            result = new JSONObject(responseMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = HttpHelper.handleJsonException();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other exception during the upload, such as a connection failure, also
                    // becomes the local failure object, which then goes through the same checks
                    // below.
                    result = HttpHelper.handleJsonException();
                }
                final JSONObject finalResult = result;
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        // Checked in order: a true result flag means success; otherwise an error
                        // key means the server reported a failure; anything else, including null,
                        // starts a second attempt through Retrofit.
                        if (finalResult != null && finalResult.optBoolean(HttpHelper.kResponseResult)) {
                            callBack.onSuccess(finalResult);
                        } else if (finalResult != null && finalResult.has("error")) {
                            callBack.onFailed(finalResult);
                        } else {
                            // No usable answer from the connection upload: send the same data again through Retrofit
                            Logger.e("PhotoBookAPI", "urlconnection upload failed, retry upload using Retrofit");
                            // The retry rebuilds the parts from the same maps with the same
                            // empty-value and missing-file filtering and reports through the same
                            // callback, so the caller sees only one outcome.
                            postRequestUpload2(query, toTextParts(data), toFilePartList(filesData), callBack);
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns string fields into text parts, using the same empty key/value filter as
     * uploadMultipart. Null or empty input gives an empty map.
     */
    private HashMap<String, RequestBody> toTextParts(Map<String, String> map) {
        HashMap<String, RequestBody> parts = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    parts.put(entry.getKey(), textPart(entry.getValue()));
                }
            }
        }
        return parts;
    }

    /**
     * Turns files into form-data parts named by their map key and carrying the file's own name.
     * Null or nonexistent files are left out.
     */
    private List<MultipartBody.Part> toFilePartList(Map<String, File> map) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, File> entry : map.entrySet()) {
                if (entry.getValue() != null && entry.getValue().exists()) {
                    File file = entry.getValue();
                    parts.add(MultipartBody.Part.createFormData(entry.getKey(), file.getName(), filePart(file)));
                }
            }
        }
        return parts;
    }

    /**
     * Shared by checkout, preCheckout and checkoutUpsell. Adds session, device and tracking
     * identifiers to the caller's map in place, then hands the map to uploadMultipart. data must
     * not be null, because it is written to directly.
     */
    private void sendWithFiles(String url, HashMap<String, String> data, HashMap<String, File> fileData, APICallBack callback) {
        HashMap<String, String> query = getMethodNameQueryMap(url);
        PhotoBookAPI.addSessionKeyIfHave(data);
        // Each identifier is added only when it is non-empty, so a device without an Android ID,
        // advertising ID or AppsFlyer ID simply leaves that field out.
        if (!TextUtils.isEmpty(CommonUtils.getAndroidID(PurpleRainApp.getLastInstance()))) {
            data.put("android_id", CommonUtils.getAndroidID(PurpleRainApp.getLastInstance()));
        }

        if (!TextUtils.isEmpty(AdvertisingIdHolder.getGoogleAdvertisingId())) {
            data.put("aaid", AdvertisingIdHolder.getGoogleAdvertisingId());
        }

        if (!TextUtils.isEmpty(AppsFlyerTracker.getAppsFlyerId(PurpleRainApp.getLastInstance()))) {
            data.put("afid", AppsFlyerTracker.getAppsFlyerId(PurpleRainApp.getLastInstance()));
        }

        // For self-service carts, SelfServiceCart adds its own parameters to the same map.
        if(SelfServiceCart.INSTANCE.isSelfService()){
            SelfServiceCart.INSTANCE.initParamMap(data);
        }

        // Unlike the identifiers above, limit_ad_tracking is sent every time, as "1" or "0".
        data.put("limit_ad_tracking",AdvertisingIdHolder.isIsLimitAdTracking() ?"1":"0");

        // MyDealsNavigator adds its source fields to the same map last, so a key it writes
        // replaces any earlier value.
        MyDealsNavigator.getInstance().putSourceToAPI(data);

        uploadMultipart(query, data, fileData, callback);
    }

    /**
     * Sends the credentials as plain form fields; the outcome reaches callBack once APICallBack
     * has checked the result flag.
     */
    public void accountVerify(String email, String password, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlAccountVerify());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("email", email);
        data.put("password", password);

        postRequestAsync(query, data, callBack);
    }

    /**
     * The invite code, invite link and phone are added only when non-empty, so an empty string is
     * treated the same as null.
     */
    public void accountCreate(String firstName, String lastName, String email,
                              String password, String inviteCode, String link, String phone, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlAccountCreate());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("first_name", firstName);
        data.put("last_name", lastName);
        data.put("email", email);
        data.put("password", password);
        if (!TextUtils.isEmpty(inviteCode)) {
            data.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(link)) {
            data.put("invite_link", link);
        }
        if (!TextUtils.isEmpty(phone)) {
            data.put("phone", phone);
        }
        postRequestAsync(query, data, callBack);
    }

    /**
     * from and key are sent exactly as given, with no empty-value filtering.
     */
    public void generateSessionKey(String from, String key, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGenerateSessionKey());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("from", from);
        data.put("key", key);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends the book id and the new name under book_id and new_name, unchecked.
     */
    public void booksRename(String bookId, String name, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlBooksRename());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("book_id", bookId);
        data.put("new_name", name);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Uses the same method name as accountCreate but identifies the user by Facebook ID and the
     * current Facebook access token instead of a password.
     */
    public void loginUsingFacebookToken(String firstName, String lastName, String email, String facebookID,
                                        String inviteCode, String link, String phone, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlAccountCreate());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        String token = "";
        // With no current Facebook access token this lookup throws; the exception is caught and
        // facebook_token is sent as an empty string.
        try {
            token = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null names, email or ID are sent as empty strings, so all four fields are always
        // present.
        data.put("first_name", firstName == null ? "" : firstName);
        data.put("last_name", lastName == null ? "" : lastName);
        data.put("email", email == null ? "" : email);
        data.put("facebook_id", facebookID == null ? "" : facebookID);
        data.put("facebook_token", token);
        if (!TextUtils.isEmpty(inviteCode)) {
            data.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(link)) {
            data.put("invite_link", link);
        }
        if (!TextUtils.isEmpty(phone)) {
            data.put("phone", phone);
        }
        postRequestAsync(query, data, callBack);
    }

    /**
     * Google form of the social sign-up. googleToken is sent as given, while a null name or email
     * is sent as an empty string.
     */
    public void loginUsingGoogleToken(String firstName, String lastName, String email, String googleToken,
                                      String inviteCode, String link, String phone, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlAccountCreate());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("first_name", firstName == null ? "" : firstName);
        data.put("last_name", lastName == null ? "" : lastName);
        data.put("email", email == null ? "" : email);
        data.put("google_token", googleToken);
        if (!TextUtils.isEmpty(inviteCode)) {
            data.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(link)) {
            data.put("invite_link", link);
        }
        if (!TextUtils.isEmpty(phone)) {
            data.put("phone", phone);
        }
        postRequestAsync(query, data, callBack);
    }

    /**
     * The method argument is sent under the target key together with the invited email.
     */
    public void inviteAndEarn(String email, String method, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlInviteAndEarn());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("email", email);
        data.put("target", method);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Changes account details in one request; the old and new passwords both travel as form
     * fields.
     */
    public void changeInfo(String email, String oldPassWrod, String newPassWord, String firstName, String lastName,
                           String phone, String inviteCode, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlChangeInfo());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("email", email);
        data.put("oldPassword", oldPassWrod);
        data.put("newPassword", newPassWord);
        data.put("first_name", firstName);
        data.put("last_name", lastName);
        // For the India locale the phone number goes under register_phone; everywhere else it goes
        // under phone.
        if (CountryLocale.isIN()) {
            data.put("register_phone", phone);
        } else {
            data.put("phone", phone);
        }
        if (!TextUtils.isEmpty(inviteCode)) {
            data.put("invite_code", inviteCode);
        }
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends feedback through uploadMultipart so that attachments in fileData travel with the form.
     * Region and client are filled in here from the locale and preferences.
     */
    public void createFeedback(String requestName, String requestEmail, String content, String serviceType,
                               String priority, String orderID, String platform, String tag, HashMap<String, File> fileData, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlCreateFeedback());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("requester", requestName);
        data.put("email", requestEmail);
        // The signed-in account email is sent apart from the requester email; with no account
        // email, an empty string is sent.
        data.put("account", Account.getEmail() == null ? "" : Account.getEmail());
        data.put("desc", content);
        data.put("region", CountryLocale.getCountryCode());
        data.put("subject", serviceType == null ? "" : serviceType);
        data.put("priority", priority == null ? "" : priority);
        data.put("orderID", orderID);
        data.put("platform", platform);
        if (!TextUtils.isEmpty(tag)) {
            data.put("tag", tag);
        }
        data.put("client", Preference.getClientID());

        uploadMultipart(query, data, fileData, callBack);

    }

    /**
     * Only sends the session to the server; no local session state is cleared here.
     */
    public void logout(APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlLogout());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        postRequestAsync(query, data, callBack);
    }

    public void forgetPasword(String email, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlForgetPasword());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("email", email);

        postRequestAsync(query, data, callBack);
    }

    public void bonusHistory(String email, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlBonusHistory());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("email", email);
        postRequestAsync(query, data, callBack);
    }

    /**
     * bookID is optional and left out when empty.
     */
    public void orderInfo(String orderID, String bookID, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlOrder());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("orderID", orderID);
        if (!TextUtils.isEmpty(bookID))
            data.put("bookID", bookID);

        postRequestAsync(query, data, callBack);
    }

    /**
     * The client's PBCart.cartVersion is sent with the list of book ids, which goes through
     * postRequestWithBookIds.
     */
    public void bookReOrder(ArrayList<String> bookIds, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlBookReOrder());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("cartVersion", PBCart.cartVersion);
        postRequestWithBookIds(query, data, bookIds, callBack);

    }

    /**
     * The serial number is sent under the template key.
     */
    public void bookFetchTemplate(String serialnumber, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlBookFetchTemplate());
        HashMap<String, String> data = new HashMap<String, String>();

        addSessionKeyIfHave(data);
        data.put("template", serialnumber);
        postRequestAsync(query, data, callBack);

    }

    /**
     * For paging, last_id is sent as bottom_last_id when non-empty. The order_state list becomes a
     * JSON array string: a list holding "a" and "b" is sent as ["a","b"]. A null or empty list
     * sends no filter.
     */
    public void orderHistory(String email, String last_id, ArrayList<String> order_state, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlOrderHistory());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("email", email);
        if (!TextUtils.isEmpty(last_id)) {
            data.put("bottom_last_id", last_id);
        }
        if (order_state != null && order_state.size() > 0) {
            String json = new JSONArray(order_state).toString();
            data.put("order_state", json);
        }

        postRequestAsync(query, data, callBack);
    }

    /**
     * reason is always sent; msg is added only when non-empty.
     */
    public void cancelOrder(String orderID, String reason, String msg, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlCancelOrder());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("orderID", orderID);
        data.put("reason", reason);
        if (!TextUtils.isEmpty(msg)) {
            data.put("msg", msg);
        }

        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends the order id and the new address id as orderID and addressID.
     */
    public void selfServiceChangeOrderAddress(String orderId, String addressId, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlSelfServiceChangeOrderAddress());
        HashMap<String, String> data = new HashMap<>();
        addSessionKeyIfHave(data);
        data.put("orderID", orderId);
        data.put("addressID", addressId);
        postRequestAsync(query, data, callBack);
    }

    /**
     * The book id is wrapped in two JSON objects, so the data field carries a string such as
     * {"pb_books_editing":{"bookID":"B1"}}.
     */
    public void selfServiceHeartBeat(String bookId, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlSelfServiceHeartBeat());
        HashMap<String, String> data = new HashMap<>();
        addSessionKeyIfHave(data);

        JSONObject jsonObjDataInner = new JSONObject();
        JSONObject jsonObjData = new JSONObject();
        try {
            jsonObjDataInner.put("bookID", bookId);
            jsonObjData.put("pb_books_editing", jsonObjDataInner);
        } catch (JSONException e) {
            // If building the JSON fails, the exception is printed and whatever was built so far
            // is still sent.
            e.printStackTrace();
        }

        data.put("data", jsonObjData.toString());
        postRequestAsync(query, data, callBack);
    }

    public void getPreMadeBooks(String email, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlPreMadeBoooks());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("email", email);
        postRequestAsync(query, data, callBack);
    }

    public void getPreMadeBook(String bookID, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlPreMadeBook());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("bookId", bookID);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Same shape as bookReOrder plus an action string, sent through the book-id-list transport.
     */
    public void preMadeBookUpdateStatus(ArrayList<String> bookIds, String action, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlPreMadeUpdateState());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("cartVersion", PBCart.cartVersion);
        data.put("action", action);
        postRequestWithBookIds(query, data, bookIds, callBack);
    }

    /**
     * Prices go through the multipart path so that the current order's file can be attached. In
     * the MyDeals workflow the call is handed to getMyDealsPrice, which drops ignorePhotoCheck and
     * fromWhere.
     */
    public void getPrice(String couponCodes, boolean ignorePhotoCheck, FROM_WHERE fromwhere,
                         String curPlacedOrderBookId, APICallBack callBack) {

        if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            getMyDealsPrice(couponCodes, curPlacedOrderBookId, callBack);
            return;
        }

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGetPrice());
        HashMap<String, String> data = new HashMap<String, String>();
        // The coupon codes travel under the email key.
        data.put("email", couponCodes);
        data.put("ignore_photo_check", ignorePhotoCheck ? "1" : "0");
        if (fromwhere == FROM_WHERE.SHOPPING_CART) {
            data.put("fromWhere", "shoppingcart");
        } else if (fromwhere == FROM_WHERE.CHECKOUT) {
            data.put("fromWhere", "checkout");
        } else if (fromwhere == FROM_WHERE.UPSELL) {
            data.put("fromWhere", "upsell");
        }
        // Self-service parameters are added before the session key, so if both write the same key,
        // addSessionKeyIfHave's value is kept.
        if(SelfServiceCart.INSTANCE.isSelfService()){
            SelfServiceCart.INSTANCE.initParamMap(data);
        }
        addSessionKeyIfHave(data);
        HashMap<String, File> upFiles = new HashMap<>();
        // curPlacedOrderBookId is used as a file path. The file is attached as Filedata only if it
        // exists; otherwise the request goes out with form fields only.
        if (curPlacedOrderBookId != null) {
            File curFile = new File(curPlacedOrderBookId);
            if (curFile.exists()) {
                upFiles.put(fileFieldName, curFile);
            }
        }
        uploadMultipart(query, data, upFiles, callBack);

    }

    /**
     * Matches getPrice's normal branch without fromWhere or the photo check, and adds the MyDeals
     * source fields from MyDealsNavigator.
     */
    public void getMyDealsPrice(String couponCodes, String fileUrl, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGetMyDealsPrice());
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("email", couponCodes);

        // Added before the session key, so addSessionKeyIfHave overwrites any key the two have in
        // common.
        MyDealsNavigator.getInstance().putSourceToAPI(data);
        addSessionKeyIfHave(data);
        HashMap<String, File> upFiles = new HashMap<>();
        if (fileUrl != null) {
            File curFile = new File(fileUrl);
            if (curFile.exists()) {
                upFiles.put(fileFieldName, curFile);
            }
        }
        uploadMultipart(query, data, upFiles, callBack);

    }


    /**
     * The result string is sent under taplytics_result.
     */
    public void trackOnBoarding(String resultString, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlTrackOnBoarding());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("taplytics_result", resultString);
        postRequestAsync(query, data, callBack);
    }

    /**
     * jsonConditions must not be null; it is sent as its string form in the conditions field.
     */
    public void runExperiment(JSONObject jsonConditions, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlRunExperiment());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);

        data.put("conditions", jsonConditions.toString());
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends the response channel and task id as response_via and task_id.
     */
    public void feedbackPayloadProtection(String response, String taskID, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlPayloadProtectionFeedback());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("response_via", response);
        data.put("task_id", taskID);
        postRequestAsync(query, data, callBack);
    }


    /**
     * bFirst replaces the first_launch value set by addSessionKeyIfHave because it is put
     * afterwards: with the app's flag true and bFirst false, "0" is sent. cleanup_device_id is
     * sent only when non-empty.
     */
    public void registerPushToken(String token, String type, boolean bFirst, String deviceId, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlRegisterPushToken());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("pushToken", token);
        data.put("pushType", type);
        data.put("first_launch", (bFirst ? "1" : "0"));
        if (!TextUtils.isEmpty(deviceId)) {
            data.put("cleanup_device_id", deviceId);
        }
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends the caller's map unchanged apart from the session key and first_launch, which are
     * added to that same map.
     */
    public void saveAddressUrl(HashMap<String, String> postData, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.saveAddressUrl());
        addSessionKeyIfHave(postData);
        postRequestAsync(query, postData, callBack);
    }

    /**
     * Asks only for addresses of the current country code.
     */
    public void getAddressUrl(APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.getAddressUrl());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("country", CountryLocale.getCountryCode());
        postRequestAsync(query, data, callBack);
    }

    /**
     * The address id goes under the id key.
     */
    public void deleteAddressUrl(String addressId, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.deleteAddressUrl());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("id", addressId);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends the promo code and the url it was shown with.
     */
    public void promoOverlayDisplayed(String promoCode, String url, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.promoOverlayDisplayedUrl());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("promo", promoCode);
        data.put("url", url);
        postRequestAsync(query, data, callBack);
    }

    public void uploadFacebookEmailUrl(String email, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.uploadFacebookEmailUrl());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("email", email);
        postRequestAsync(query, data, callBack);
    }

    public void uploadGoogleEmailUrl(String email, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.uploadGoogleEmailUrl());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("email", email);
        postRequestAsync(query, data, callBack);
    }

    /**
     * The order number is sent as cart_id.
     */
    public void checkOrder(String orderNum, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlCheckOrder());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("cart_id", orderNum);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Reports a status for one book of a cart under cart_id, book_id and status.
     */
    public void trackStatus(String currentOrderID, String bookID, String status, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlTrackStatus());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("cart_id", currentOrderID);
        data.put("book_id", bookID);
        data.put("status", status);
        postRequestAsync(query, data, callBack);
    }

    /**
     * checkout and preCheckout both go through sendWithFiles and differ only in the method name.
     */
    public void checkout(HashMap<String, String> postData, HashMap<String, File> fileData, APICallBack callBack) {
        sendWithFiles(Preference.urlCheckout(), postData, fileData, callBack);
    }

    public void preCheckout(HashMap<String, String> postData, HashMap<String, File> fileData, APICallBack callBack) {
        sendWithFiles(Preference.urlPreCheckout(), postData, fileData, callBack);
    }

    /**
     * Builds the multipart form itself and uploads through Retrofit rather than uploadMultipart,
     * so there is no urgent-queue step and no retry. fileFormDatas and fileParts must not be null.
     */
    public void uploadTempCoverImage(HashMap<String, String> fileFormDatas, HashMap<String,
            File> fileParts, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlLocalUpload());
        HashMap<String, RequestBody> data = new HashMap<>();

        // Values are wrapped without the empty-value filtering that toTextParts applies.
        for (String key : fileFormDatas.keySet()) {
            data.put(key, textPart(fileFormDatas.get(key)));
        }

        addSessionKeyParts(data);
        List<MultipartBody.Part> files = new ArrayList<>();
        for (String partName : fileParts.keySet()) {
            // Each file that exists becomes a form-data part named by its map key; missing files
            // are skipped.
            if(fileParts.get(partName) != null && fileParts.get(partName).exists()) {
                files.add(partName.equals(fileFieldName) ? MultipartBody.Part.createFormData(fileFieldName, fileParts.get(partName).getName(), filePart(fileParts.get(partName))) : MultipartBody.Part.createFormData(partName, fileParts.get(partName).getName(), filePart(fileParts.get(partName))));
            }
        }
        postRequestUpload2(query, data, files, callBack);

    }

    /**
     * Blocking single-file upload through Retrofit; FileRequestBody reports progress to the
     * listener while the body is written. Returns the server's JSON, the local failure object on
     * error, or null when Retrofit yields no body.
     */
    public JSONObject localUpload(String fileName, String UniformTypeIdentifier, String CartID,
                                  String MD5OfPartialFile, long photoCreateTime, File file, FileRequestBody.ProgressListener progressListener, Source source) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlLocalUpload());
        HashMap<String, RequestBody> data = new HashMap<>();


        data.put("fileName", textPart(fileName));

        data.put("CartID", textPart(CartID));
        // fileSize is read from the file at call time; for a file that does not exist,
        // File.length() gives 0.
        data.put("fileSize", textPart(String.valueOf(file.length())));
        data.put("hash", textPart(MD5OfPartialFile));
        // The hash sent is the caller-supplied MD5OfPartialFile, with a fixed hashType label
        // beside it.
        data.put("hashType", textPart("md5_4096"));
        data.put("UniformTypeIdentifier", textPart(UniformTypeIdentifier));

        data.put("UploadBy", textPart("retrofit"));
        // Google Drive sources get an extra is_googledrive flag; other sources send no such field.
        if(source == Source.GoogleDrive) {
            data.put("is_googledrive", textPart("true"));
        }
        try {
            // The creation time is formatted in UTC with a numeric zone suffix, so the suffix is
            // +0000. If formatting throws, the field is left out and the upload continues.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            data.put("photoCreateTime", textPart(sdf.format(new Date(photoCreateTime))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addSessionKeyParts(data);

        FileRequestBody fileRequestBody = new FileRequestBody(file, progressListener);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(fileFieldName, file.getName(), fileRequestBody);

        JSONObject result = null;
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequestTypedFileUpload(query, data, filePart);
            if (null != call) {
                result = call.execute().body();
            }else {
                result = HttpHelper.handleJsonException();
            }
        } catch (Exception e) {
            // Failures are reported to Firebase together with the install id, then turned into the
            // local failure object, so an exception never reaches the caller.
            TrackerHelper.sendExceptionToFirebase(Preference.getInstallID() + ":\t(" + e.toString() + ")", false);
            result = HttpHelper.handleJsonException();
        }
        return result;
    }

    /**
     * Blocking; the session key is added to the caller's map in place.
     */
    public JSONObject serverUpload(HashMap<String, String> data) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlServerUpload());
        addSessionKeyIfHave(data);
        return postRequestSync2(query, data);
    }

    /**
     * Same as above but posts to an explicit url, while the query still carries the serverUpload
     * method name.
     */
    public JSONObject serverUpload(String url, HashMap<String, String> data) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlServerUpload());
        addSessionKeyIfHave(data);
        return postRequestSyncWithUrl(url, query, data);
    }

    /**
     * Unlike orderInfo, bookID is sent here even when it is empty.
     */
    public void getOrderPreview(String orderID, String bookID, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlOrderPreview());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("orderID", orderID);
        data.put("bookID", bookID);
        postRequestAsync(query, data, callBack);
    }

    /**
     * The type is sent as choice_type.
     */
    public void updatePBPCUChoice(String type, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlUpdatePBPCUChoice());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("choice_type", type);
        postRequestAsync(query, data, callBack);
    }

    /**
     * The original order id is sent as orig_order.
     */
    public void noUpsellCheckout(String orderID, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlNoUpsell());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("orig_order", orderID);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Upsell checkout uses the same decoration and multipart path as checkout.
     */
    public void checkoutUpsell(HashMap<String, String> data, HashMap<String, File> fileData, APICallBack callBack) {
        sendWithFiles(Preference.urlCheckoutUpsell(), data, fileData, callBack);
    }

    /**
     * Skips both the country check and APICallBack: the caller's Retrofit callback gets the raw
     * onResponse and onFailure calls. A null call is ignored without notice.
     */
    public void getContentFromUrl(String url, Callback<JSONObject> callback) {
        Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).getContentFromUrl(url);
        if (null != call) {
            call.enqueue(callback);
        }
    }

    /**
     * RxJava form of postRequestAsync. With no country loaded it returns an Observable that emits
     * the local failure object once and completes. If creating the service Observable throws, null
     * is returned, so callers must check for it.
     */
    private Observable<JSONObject> postRequestRx(HashMap<String, String> query, HashMap<String, String> data) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return Observable.create(new ObservableOnSubscribe<JSONObject>() {
                @Override
                public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                    emitter.onNext(HttpHelper.handleJsonException());
                    emitter.onComplete();
                }
            });
        }
        Observable<JSONObject> observable = null;
        try {
            observable = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequest_RX(query, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return observable;
    }

    public Observable<JSONObject> layoutTemplate_RX(String templateLibVer, String templateFormat) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGetLayoutTemplate());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("template_lib_ver", templateLibVer);
        // template_env is the string form of the server kind in lower case.
        data.put("template_env", Preference.serverKind().toString().toLowerCase());
        data.put("template_format", templateFormat);
        return postRequestRx(query, data);
    }

    /**
     * Records a purchase-step screen for a cart as a track event at the market-collect method.
     */
    public void trackMarketCollectScreen(String curId, AnalyticsTracker.PurchaseStep screenId, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "track");
        data.put("cart_id", curId);
        data.put("screen_id", screenId.getValue());
        postRequestAsync(query, data, callBack);
    }

    /**
     * Cart-id change event. When the user has no session and the reason is REASON_FP_LOGOUT, the
     * stored expired session key is sent in place of the session key.
     */
    public void trackMarketCollectScreen(String oldId, String curId, AnalyticsTracker.CartChangeReason reason, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT) {

            // The stored key is read and then removed, so it is used only once. If none is stored,
            // the event is dropped and callBack is never called.
            String sessionKey = SecurePreferenceManager.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(sessionKey)) {
                Logger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            data.put(Preference.sessionKey, sessionKey);
            SecurePreferenceManager.instance().remove("expired_sessionkey");
        } else {
            addSessionKeyIfHave(data);
        }
        data.put("event", "change_cart_id");
        data.put("old_cart_id", oldId);
        data.put("cart_id", curId);
        data.put("change_cart_reason", reason.getValue());
        // For REASON_SESSIONEXPIRED with no session, the stored key is sent as old_sessionkey
        // instead. The two branches test different reasons, so at most one of them uses up the
        // stored key in a call.
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == AnalyticsTracker.CartChangeReason.REASON_SESSIONEXPIRED) {
            String sessionKey = SecurePreferenceManager.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(sessionKey)) {
                Logger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            data.put("old_sessionkey", sessionKey);
            SecurePreferenceManager.instance().remove("expired_sessionkey");
        }
        postRequestAsync(query, data, callBack);
    }

    /**
     * The screen enum's value is sent under screen.
     */
    public void trackLiveChatScreen(AnalyticsTracker.LiveChatScreen screen, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlLivechatTrack());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("screen", screen.getValue());
        postRequestAsync(query, data, callBack);
    }

    /**
     * Both ints are sent as decimal strings: a CreditType of 2 becomes act_ret=2.
     */
    public void trackCreditCard(String cartID, int CreditType, int CreditReason, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlTrackingInvalidCard());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("cart_id", cartID);
        data.put("act_ret", String.valueOf(CreditType));
        data.put("fail_type", String.valueOf(CreditReason));
        postRequestAsync(query, data, callBack);
    }

    /**
     * The deep link URL is sent under deeplink_url.
     */
    public void trackingDeeplinkOpentime(String strUrl, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlTrackingDeeplinkOpentime());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("deeplink_url", strUrl);
        postRequestAsync(query, data, callBack);
    }

    /**
     * groupID is sent both as a query parameter and as a form field.
     */
    public void isLiveChatAvailable(String groupID,APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlLivechatGetGroupDetail());
        query.put("groupId", groupID);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("groupId", groupID);
        addSessionKeyIfHave(data);
        postRequestAsync(query,data,callBack);
     }

    public void updatePTCUChoice(String choiceType, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlUpdatePTPCUChoice());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("choice_type", choiceType);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends pcu_type and event_type as given.
     */
    public void trackingPCUChoice(String pcuType, String eventType, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlTrackingPCUChoice());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("pcu_type", pcuType);
        data.put("event_type", eventType);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Only eventType is sent, as choice_type; pcuType is not included in the request.
     */
    public void trackingGiftPCAChoice(String pcuType, String eventType, APICallBack callBack) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlTrackingGiftPCAChoice());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("choice_type", eventType);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends only the session key and first_launch.
     */
    public void getBtToken(APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGetBtToken());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Looks for a cart id and the id of its first item in up to three places, in order: the India
     * print cart, the current photo book, then the first saved photo book that has items. If none
     * gives both values, the method returns without a request and callBack is never called.
     */
    public void collectCartId(APICallBack callBack) {
        String orderID = new String();
        String bookID = new String();
        if(CountryLocale.isIN()){
            // The print cart is used only when a FreePrints cart exists and holds items; its GUID
            // serves as the cart id.
            if(OrderManager.getInstance().getFreePrintsCart() != null){
                List<PrintCart.CartItem> items = PrintCart.getInstance().getItems();
                if(items != null && items.size() > 0){
                   orderID =  PrintCart.getInstance().getGuid();
                   bookID = items.get(0).getItemID();
                }
            }
        }

        // Photo books are checked only when the print cart did not give both ids; the current
        // book's UUID serves as the cart id.
        if(TextUtils.isEmpty(orderID) || TextUtils.isEmpty(bookID)){
            PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if(currentBook != null){
                ArrayList<PhotoItem> itemList = (ArrayList<PhotoItem>) currentBook.getAllPhotoItems();
                if(itemList != null && itemList.size() > 0){
                    orderID = currentBook.getUUID();
                    bookID = itemList.get(0).itemID;
                }
            }

            if(TextUtils.isEmpty(orderID) || TextUtils.isEmpty(bookID)){
                if(PhotoBookManager.getInstance().allPhotoBooks() != null) {

                    // The loop stops at the first book that loads and has at least one photo item,
                    // so the order of allPhotoBooks decides which book is reported.
                    for (PhotoBookManager.PhotoBookSummary photoBookSummary: PhotoBookManager.getInstance().allPhotoBooks()) {
                        PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(photoBookSummary.uuid);
                        if (photoBook != null) {
                            ArrayList<PhotoItem> itemList = (ArrayList<PhotoItem>) photoBook.getAllPhotoItems();
                            if (itemList != null && itemList.size() > 0) {
                                orderID = photoBookSummary.uuid;
                                bookID = itemList.get(0).itemID;
                                break;
                            }
                        }
                    }
                }
            }
        }




        if(TextUtils.isEmpty(orderID) || TextUtils.isEmpty(bookID)){
            return;
        }

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlCollectCartId());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("cart_id", orderID);
        data.put("first_photo_id", bookID);
        postRequestAsync(query, data, callBack);
    }

    /**
     * The address to resend to is the email argument, not the account's stored email.
     */
    public void resendEmailVerification(String email, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlResendEmailVerification());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("email", email);
        postRequestAsync(query, data, callBack);
    }

    /**
     * The deep link and its source are each optional and left out when empty.
     */
    public void trackDeeplinkDetected(String deeplink, String deeplinkType, APICallBack callback) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "deeplink_detected");
        if(!TextUtils.isEmpty(deeplink)){
            data.put("deeplink", deeplink);
        }

        if(!TextUtils.isEmpty(deeplinkType)){
            data.put("deeplink_source", deeplinkType);
        }
        postRequestAsync(query, data, callback);
    }

    /**
     * The promo-code argument is sent under po_url, and the deep link under deeplink; each is left
     * out when empty.
     */
    public void trackPoBlockedByDeeplink(String deeplink, String poPromocode, APICallBack callback) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "po_blocked_by_deeplink");
        if(!TextUtils.isEmpty(deeplink)){
            data.put("deeplink", deeplink);
        }

        if(!TextUtils.isEmpty(poPromocode)){
            data.put("po_url", poPromocode);
        }
        postRequestAsync(query, data, callback);
    }

    /**
     * Sends both the raw deep link and the URL parsed from it, each only when non-empty.
     */
    public void trackDeeplinkUrlDisplayed(String deeplink, String url, APICallBack callback) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "deeplink_url_displayed");
        if(!TextUtils.isEmpty(deeplink)){
            data.put("deeplink", deeplink);
        }

        if(!TextUtils.isEmpty(url)){
            data.put("parsed_deeplink_url", url);
        }
        postRequestAsync(query, data, callback);
    }



    /**
     * Enqueues directly instead of through postRequestAsync, so it is sent even when no current
     * country is loaded. A null callback becomes a no-op.
     */
    public void getCountryFromServer(APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGetCountryFromServer());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).postRequest(query, data);
            if (null != call) {
                if (null == callBack) {
                    callBack = new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject responses) {

                        }

                        @Override
                        public void onFailed(JSONObject responses) {

                        }
                    };
                }
                call.enqueue(callBack);
            }
        } catch (Exception w) {
            w.printStackTrace();
        }
    }

    /**
     * isAccept is sent as given under is_accept.
     */
    public void trackingAddressValidation( String isAccept, APICallBack callback) {

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlTrackingAddressValidation());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("is_accept", isAccept);

        postRequestAsync(query, data, callback);
    }

    /**
     * The merchandise id is sent under agreement_id.
     */
    public void getNonceFromServer(String merchandiseId, APICallBack callback){
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGetThreeDNonce());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("agreement_id", merchandiseId);

        postRequestAsync(query, data, callback);
    }

    /**
     * Fire-and-forget: passes a null callback, which postRequestAsync replaces with a no-op, so
     * the result is never seen.
     */
    public void track3DSecureEvent(String failedType){
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "3ds_error");
        if(!TextUtils.isEmpty(failedType)){
            data.put("failed_result", failedType);
        }

        postRequestAsync(query, data, (APICallBack)null);
    }

    /**
     * Like track3DSecureEvent, sends without a callback; the message is added only when non-empty.
     */
    public void track3DSecureDebugEvent(String message){
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "3ds_debug_info");
        if(!TextUtils.isEmpty(message)){
            data.put("message", message);
        }

        postRequestAsync(query, data, (APICallBack)null);
    }

    /**
     * The payment nonce is sent under payment_nonce.
     */
    public void vaultCreditCard(String nonce, APICallBack callBack){
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlVaultCreditCard());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("payment_nonce", nonce);

        postRequestAsync(query, data, callBack);
    }

    /**
     * Starts with the session key and first_launch, sets event, then merges the caller's data with
     * putAll, so caller entries with the same keys, including event, replace them. data must not
     * be null.
     */
    public void trackEventWithCustomTypes(String eventName, HashMap<String, Object> data, FreePrintsApi.ResponseCallback callBack){
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, Object> payload = new HashMap<>();
        addSessionKeyAsCustomTypeIfHave(payload);
        payload.put("event", eventName);
        payload.putAll(data);
        postRequestCustomType2(query, payload, callBack);
    }

    /**
     * Blocking download. Returns the body only for a successful response and null otherwise,
     * including on exceptions. The caller owns the returned ResponseBody and must close it, as
     * with any OkHttp body.
     */
    public ResponseBody downloadFileSync(String url) {
        try {
            Call<ResponseBody> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IPhotoBookService.class).downloadFile(url);
            Response<ResponseBody> response = call.execute();
            if (null != response && response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * result is optional and left out when empty.
     */
    public void trackCustomEvent(String eventName, String result, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", eventName);
        if (!TextUtils.isEmpty(result)) {
            data.put("result", result);
        }
        postRequestAsync(query, data, callBack);
    }


    /**
     * Adds at most one promo-overlay field, chosen in priority order. po_applied is used if the
     * overlay will be applied, otherwise po_blocked if a deep link blocks it. For an active
     * overlay not applied now or on this launch, po_valid_window_expired or po_display_expired is
     * used if it was shown, and po_not_display if it never was.
     */
    public void trackEvent(String eventName, String screenId, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", eventName);
        if (!TextUtils.isEmpty(screenId)) {
            data.put("screen_id", screenId);
        }
        if(PromoOverlayManager.getInstance().willbeApplied()){
            data.put("po_applied", PromoOverlayManager.getInstance().getPromoCode());
        }else if(PromoOverlayManager.getInstance().isDeeplinkBlockPO()){
            data.put("po_blocked", DeepLinkController.sharedController().getPromoCode());
        }else if(PromoOverlayManager.getInstance().isActiveForApply() &&! PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() && !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()){
            // If the overlay was shown but neither expiry holds, no overlay field is added.
            if(PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay()){
                if(PromoOverlayManager.getInstance().isValidWindowExpired()){
                    data.put("po_valid_window_expired",PromoOverlayManager.getInstance().getPromoCode());
                }else if(PromoOverlayManager.getInstance().isDisplayedExpired()){
                    data.put("po_display_expired", PromoOverlayManager.getInstance().getPromoCode());
                }
            }else{
                data.put("po_not_display",PromoOverlayManager.getInstance().getPromoCode());
            }
        }
        postRequestAsync(query, data, callBack);
    }

    /**
     * Only the first unapplied deep link is reported; if there is none, nothing is sent and
     * callBack is never called.
     */
    public void trackCleanDeadDeeplink(APICallBack callBack) {
        DeepLinkController.DeepLinkItem item = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
        if(item == null){
            return;
        }

        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "clean_dead_deeplink");
        data.put("deeplink_url", item.deepLinkUrl);
        data.put("deeplink_promo", DeepLinkController.sharedController().getPromoCode());
        postRequestAsync(query, data, callBack);
    }

    /**
     * Sends the screen id and the analysis string under the crafty_clicks_experiment event.
     */
    public void trackCraftyClickExperiment(String screenID, String dataString, APICallBack callBack){
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("event", "crafty_clicks_experiment");
        data.put("screen_id", screenID);
        data.put("analysis_data", dataString);
        postRequestAsync(query, data, callBack);
    }

    /**
     * Looks up by postcode; the result comes back through callBack.
     */
    public void getCraftClicks(String postCode, APICallBack callBack){
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlGetCraftClicks());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("postcode", postCode);
        postRequestAsync(query, data, callBack);
    }

    /**
     * The type is sent as choice_type, as in the other PCU choice updates.
     */
    public void updateINKPCUChoice(String type, APICallBack callBack) {
        HashMap<String, String> query = getMethodNameQueryMap(Preference.urlUpdateINKPCUChoice());
        HashMap<String, String> data = new HashMap<String, String>();
        addSessionKeyIfHave(data);
        data.put("choice_type", type);
        postRequestAsync(query, data, callBack);
    }



    /**
     * Base class for callers' result handlers. Retrofit calls onResponse or onFailure, and this
     * class narrows them to onSuccess for a true result flag and onFailed for everything else.
     */
    public static abstract class APICallBack implements Callback<JSONObject> {

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            // Non-2xx responses never reach the body check; they go straight to the local failure
            // object.
            if (response.isSuccessful()) {
                try {
                    JSONObject result = response.body();
                    if (null == result) {
                        handleError();
                        return;
                    }
                    // optBoolean reads the flag leniently, so a missing flag counts as a failure.
                    if (result.optBoolean(HttpHelper.kResponseResult)) {
                        onSuccess(result);
                    } else {
                        // Error code 3 sends the session-expired broadcast before onFailed, with
                        // the server's email attached when it is present and not JSON null.
                        if (result.optInt("error") == 3) {
                            Intent localIntent = new Intent(HttpHelper.kActionSessionKeyExpired);
                            if(!result.isNull("email")) {
                                localIntent.putExtra("email", result.optString("email"));
                            }
                            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(localIntent);
                        }
                        onFailed(result);
                    }
                } catch (Exception e) {
                    // Any exception here, including one thrown from onSuccess or onFailed, leads
                    // to an extra onFailed call with the local failure object.
                    handleError();
                }
            } else {
                handleError();
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Transport failures such as no connection, timeouts or cancellation are reported the
            // same way, and the Throwable is not passed on.
            handleError();
        }

        /**
         * The payload comes from HttpHelper.handleJsonException, the same object the transport
         * helpers return for the no-country and I/O cases.
         */
        private void handleError() {
            onFailed(HttpHelper.handleJsonException());
        }

        public abstract void onSuccess(JSONObject responses);

        public abstract void onFailed(JSONObject responses);
    }

}

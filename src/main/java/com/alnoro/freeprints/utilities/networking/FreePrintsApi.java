/*
 * Wraps the server's form-encoded API. Each public request method builds a query map that names
 * the server method and carries device, app, language, version and current-screen values. It then
 * fills a parameter map with the session key, when one exists, and its own fields, and sends both
 * through postAsync, or through the blocking postSync for album info. Asynchronous replies go to a
 * ResponseCallback, which sorts them into onSuccess or onFailed and broadcasts a local intent when
 * the server reports an expired session.
 */
package com.alnoro.freeprints.utilities.networking;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreePrintsApi {
    /**
     * Eagerly created shared instance that getsInstance returns; the class has no instance fields,
     * so every caller shares this stateless object.
     */
    private static FreePrintsApi instance = new FreePrintsApi();
    private static String fileDataKey = "Filedata";
    public static FreePrintsApi getsInstance(){
        return instance;
    }

    /**
     * Builds a fresh map on every call, so callers can add keys without affecting each other;
     * "_screen" holds the simple class name of the last activity FBYActivity reports, or the
     * literal string "null" when there is none.
     */
    public static HashMap<String, String> getQueryMap(){
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("_device", Preference.getInstallID());
        queryMap.put("_app", Preference.getClientID());
        queryMap.put("_language", CountryLocale.getLocaleString());
        queryMap.put("_full_version", Preference.getVersionCode());
        BaseActivity activity = FBYActivity.getLastPossibleActivity();
        if (activity != null){
            queryMap.put("_screen", activity.getClass().getSimpleName());
        }else{
            queryMap.put("_screen", "null");
        }
        return queryMap;
    }
    /**
     * Returns null for a null or empty method name; otherwise returns the common query map plus
     * "_method", e.g. "x" yields the five common keys and "_method"="x".
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName){
        if (TextUtils.isEmpty(methodName)) return null;
        HashMap<String, String> queryMap = getQueryMap();
        queryMap.put("_method", methodName);
        return queryMap;
    }

    /**
     * Writes the account's session key into the caller's map in place, under the key
     * Preference.sessionKey, and leaves the map untouched when no session key is stored.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> parameterMap){
        if (!TextUtils.isEmpty(Account.getSessionKey())){
            if (parameterMap == null) parameterMap = new HashMap<>();
            parameterMap.put(Preference.sessionKey, Account.getSessionKey());
        }
    }


    ///////////////////////////////// http request /////////////////////////////////

    private void postAsync(HashMap<String, String> queryMap, HashMap<String, String> parameterMap, ResponseCallback callback){
        // Builds a form-encoded POST on ApiClient's OldAPI_Normal service and returns at once; the
        // reply is delivered later to the callback.
        try {
            Call call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IFreePrintsService.class).postRequest(queryMap, parameterMap);
            if (call != null) {
                // A null callback is replaced by a no-op ResponseCallback, so the request is still
                // sent and enqueue always has a receiver.
                if (callback == null){
                    callback = new ResponseCallback() {
                        @Override
                        public void onFailed(JSONObject result) {

                        }

                        @Override
                        public void onSuccess(JSONObject result) {

                        }
                    };
                }
                call.enqueue(callback);
            }
        } catch (Exception e) {
            // Any exception while building or enqueuing the call is only printed; no callback
            // method runs in that case, so the caller hears nothing back.
            e.printStackTrace();
        }
    }

    /**
     * Runs the request on the calling thread with execute(), so it blocks until the reply arrives
     * and must not run on Android's main thread.
     */
    private JSONObject postSync(HashMap<String, String> queryMap, HashMap<String, String> parameterMap){
        JSONObject response = null;
        try {
            IFreePrintsService methodsService = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IFreePrintsService.class);
            Call<JSONObject> call = methodsService.postRequestSync(queryMap, parameterMap);
            if (call != null) {
                Response<JSONObject> responseCall = call.execute();
                // body() is null for a non-2xx reply, so such a reply makes this method return
                // null rather than error JSON.
                response = responseCall.body();
            }
        } catch (IOException e) {
            // Only I/O failures become the generic error JSON from HttpHelper.handleJsonException;
            // other exceptions propagate to the caller.
            PhotoBookLogger.error(e.getLocalizedMessage());
            response = HttpHelper.handleJsonException();
        }

        return response;
    }

    public void generateSessionKey(String from, String key, ResponseCallback callback){
        // Most request methods below follow this pattern: a method-named query map, then the
        // session key, then method-specific fields, sent with postAsync.
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGenerateSessionKey());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("from", from);
        parameterMap.put("key", key);
        postAsync(queryMap, parameterMap, callback);
    }

    public void urlCartStartOver(String cartId, ResponseCallback callback){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCartStartOver());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("cart_id", cartId);
        postAsync(queryMap, parameterMap, callback);
    }


    public void orderHistory(String email, ResponseCallback callback){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlOrderHistory());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("email", email);
        postAsync(queryMap, parameterMap, callback);
    }

    public void customerTypeInviteAndEarn(String UIABTestGroup, ResponseCallback callback){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCustomerTypeInviteAndEarn());
        HashMap<String, String> parameterMap = new HashMap<>();
        // A null or empty AB group is left out instead of being sent as an empty field; adding the
        // session key afterwards changes nothing, since the keys differ.
        if (!TextUtils.isEmpty(UIABTestGroup)) {
            parameterMap.put("ab_test_ui_group", UIABTestGroup);
        }
        addSessionKeyIfHave(parameterMap);
        postAsync(queryMap, parameterMap, callback);
    }

    /**
     * Blocking call through postSync: returns the parsed reply, the generic error JSON on I/O
     * failure, or null for a non-2xx reply; include_album is always sent as "0".
     */
    public JSONObject getAlbumInfo(String selectedAlbumId, String from, String limit){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetAlbumInfo());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("album_id", selectedAlbumId);
        parameterMap.put("include_album", "0");
        parameterMap.put("from", from);
        parameterMap.put("limit", limit);
        return postSync(queryMap, parameterMap);
    }

    //used to check order status
    public void checkOrder(String orderId, ResponseCallback callback){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCheckOrder());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        // The order id goes out under the field name "cart_id".
        parameterMap.put("cart_id", orderId);
        postAsync(queryMap, parameterMap, callback);
    }

    //API used when user want to reorder
    public void reorderInfo(String orderId, ResponseCallback callback){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlReorder());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("orderID", orderId);
        parameterMap.put("cartVersion", PrintCart.CART_FORMAT_VERSION);
        postAsync(queryMap, parameterMap, callback);
    }

    //get json content from http or https url.
    public void getContentFromUrl(String url, Callback callback){
        // Plain GET with the caller's raw Callback, so none of ResponseCallback's result-flag or
        // session-expiry handling applies; unlike postAsync, exceptions here are not caught.
        Call call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, IFreePrintsService.class).getContentFromUrl(url);
        if (call != null){
            call.enqueue(callback);
        }
    }

    public void writeSmartystreetsLog(HashMap<String, String> parameterMap, ResponseCallback callback){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlWriteSmartystreetsLog());
        // The session key is added to the caller's own map, so the map passed in is changed by
        // this call.
        addSessionKeyIfHave(parameterMap);
        postAsync(queryMap, parameterMap, callback);
    }

    public void trackAddressVerificationAB(String abTestGroup, String uv, String cartId, ResponseCallback callback){
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackAddressVerificationAB());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("ab", abTestGroup);
        parameterMap.put("update_or_verify", uv);
        parameterMap.put("cart_id", cartId);
        postAsync(queryMap, parameterMap, callback);
    }

    public void getPriceTable(String promoOverlayId, String promoDeeplink, ResponseCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetPriceTable());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        // Both promo values are optional and are left out when null or empty.
        if (!TextUtils.isEmpty(promoOverlayId)) {
            parameterMap.put("promo_overlay", promoOverlayId);
        }
        if (!TextUtils.isEmpty(promoDeeplink)) {
            parameterMap.put("promo_deeplink", promoDeeplink);
        }
        postAsync(queryMap, parameterMap, callback);
    }

    public void trackCustomEvent(String event, String eventResult, ResponseCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("event", event);
        if (!TextUtils.isEmpty(eventResult)) {
            parameterMap.put("result", eventResult);
        }
        postAsync(queryMap, parameterMap, callback);
    }

    /**
     * Posts to the same collect method as the three-argument overload but also sends a non-empty
     * params string.
     */
    public void trackCustomEvent(String event, String params, String eventResult, ResponseCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("event", event);
        if (!TextUtils.isEmpty(eventResult)) {
            parameterMap.put("result", eventResult);
        }
        if (!TextUtils.isEmpty(params)) {
            parameterMap.put("params", params);
        }
        postAsync(queryMap, parameterMap, callback);
    }

    public void trackOrderSummaryAppDiscoveryEvent(String event, String screenId, String extOrderId, ResponseCallback callback) {
        // Same collect method again: event is always sent, while screen_id and ext_order_id are
        // sent only when non-empty.
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("event", event);
        if (!TextUtils.isEmpty(screenId)) {
            parameterMap.put("screen_id", screenId);
        }
        if (!TextUtils.isEmpty(extOrderId)) {
            parameterMap.put("ext_order_id", extOrderId);
        }
        postAsync(queryMap, parameterMap, callback);
    }

    public void trackEvent(String event, String screenId, ResponseCallback callback) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> parameterMap = new HashMap<>();
        addSessionKeyIfHave(parameterMap);
        parameterMap.put("event", event);
        if (!TextUtils.isEmpty(screenId)) {
            parameterMap.put("screen_id", screenId);
        }
        postAsync(queryMap, parameterMap, callback);
    }

    /**
     * Adapts Retrofit's Callback to the server's reply format, so subclasses implement only
     * onSuccess and onFailed and never see HTTP status or transport errors.
     */
    public abstract static class ResponseCallback implements Callback<JSONObject>{
        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            // Success needs a 2xx status, a non-null body and a true value under
            // HttpHelper.kResponseResult; optBoolean reads a missing key as false, so a body
            // without that key counts as a failure.
            if (response.isSuccessful()){
                try{
                    JSONObject result = response.body();
                    if (result == null){
                        handleError();
                    }else{
                        if (result.optBoolean(HttpHelper.kResponseResult)) {
                            // Exceptions thrown by onSuccess are only printed, so a failing
                            // success handler does not lead to an onFailed call.
                            try {
                                onSuccess(result);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            // error 3: the session key has expired
                            if (result.optInt("error") == 3){
                                Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
                                if (!result.isNull("email")){
                                    intent.putExtra("email", result.optString("email"));
                                }
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                            }
                            onFailed(result);
                        }
                    }
                }catch (Exception e){
                    // Any other exception while handling a 2xx reply falls back to the generic
                    // error.
                    handleError();
                }
            }else{
                // A non-2xx status takes the same path as a transport failure in onFailure:
                // handleError.
                handleError();
            }
        }
        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            handleError();
        }
        private void handleError(){
            // Covers failures with no usable server reply by passing the JSON from
            // HttpHelper.handleJsonException to onFailed.
            JSONObject jsonObject = HttpHelper.handleJsonException();
            onFailed(jsonObject);
        }

        public abstract void onFailed(JSONObject result);
        public abstract void onSuccess(JSONObject result);
    }
}

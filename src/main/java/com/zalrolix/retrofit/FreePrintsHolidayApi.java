/*
 * Singleton client for the holiday-card server calls. Each public request builds a query map whose
 * "_method" entry names the server method and adds the session key to the form fields. It then
 * posts through IMDFreePrintsService, asynchronously except for serverUpload, which blocks.
 * checkout first sends multipart data with MultipartUploader on a background executor. If that
 * attempt fails, or the executor refuses the task, it retries on the main thread with a Retrofit
 * multipart call. Results reach callers through HolidayApiCallback. It routes responses to
 * onSuccess or onFailed and broadcasts a session-expired intent for error code 3. Transport
 * failures are replaced with a local error object from handleJsonException.
 */
package com.zalrolix.retrofit;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.MultipartUploader;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.SessionManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.ApiUrls;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreePrintsHolidayApi {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static FreePrintsHolidayApi sharedInstance = new FreePrintsHolidayApi();

    private static String fileDataKey = "Filedata";
    public static String resultKey = "result";
    public static String messageKey = "message";
    public static String reasonKey = "reason";
    public static String networkErrorKey = "network_error";
    public static String serverErrorKey = "frserver_error";
    public static String sessionKeyParam = "_sessionKey";

    public static FreePrintsHolidayApi getInstance() {
        return sharedInstance;
    }


    /**
     * Fire-and-forget call: the callback runs when Retrofit completes. If building the call
     * throws, the exception is printed and the callback is never invoked.
     */
    private void postAsync(HashMap<String, String> pathParams, HashMap<String, String> params, final FreePrintsHolidayApi.HolidayApiCallback callback) {
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_HolidayCard, IMDFreePrintsService.class).postRequest(pathParams, params);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blocks until the response arrives, so callers must stay off the Android main thread. An
     * IOException becomes the local error object. A non-2xx response gives a null body, which is
     * returned as null.
     */
    private JSONObject postSync(HashMap<String, String> pathParams, HashMap<String, String> params) {
        JSONObject json = null;
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_HolidayCard, IMDFreePrintsService.class).postRequestSync(pathParams, params);
            if (call != null) {
                json = call.execute().body();
            }
        } catch (IOException e) {
            e.printStackTrace();
            json = UploadHttpHelper.handleJsonException();
        }
        return json;
    }

    /**
     * Uploads through a plain multipart connection first and retries with Retrofit if that fails.
     */
    private void uploadWithFallback(final HashMap<String, String> queryMap,final  HashMap<String, String> formFields, final HashMap<String, File> files, final HolidayApiCallback callback) {
        try {
            AsyncTaskExecutor2.execute(new Runnable() {
                @Override
                public void run() {
                    String url = ApiUrls.urlMethod(queryMap);
                    JSONObject json;
                    try {
                        MultipartUploader multipartUploader = new MultipartUploader(url, null);
                        // The session key is added again here after requestWithMethodAsync has
                        // already added it. HashMap.put replaces the earlier entry, so only one
                        // copy is sent.
                        addSessionKeyIfHave(formFields);
                        if(formFields != null && !formFields.isEmpty()){
                            for(Map.Entry<String, String> entry : formFields.entrySet()){
                                // Fields with an empty key or value are dropped. Files that are
                                // null or missing on disk are skipped the same way in the loop
                                // below.
                                if((!TextUtils.isEmpty(entry.getKey()))&&(!TextUtils.isEmpty(entry.getValue()))){
                                    multipartUploader.addFormField(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                        if(files != null && !files.isEmpty()){
                            for(Map.Entry<String, File> entry : files.entrySet()){
                                if(entry.getValue() != null && entry.getValue().exists()){
                                    multipartUploader.addFilePart(entry.getKey(), entry.getValue());
                                }
                            }
                        }

                        String jsonString = multipartUploader.finish();
                        // An empty reply, unparsable text or any thrown exception all become the
                        // same local error object. That object has result set to false, so it
                        // leads into the retry below.
                        if (TextUtils.isEmpty(jsonString)) {
                            json = UploadHttpHelper.handleJsonException();
                        } else {
                            try {
                                json = new JSONObject(jsonString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                json = UploadHttpHelper.handleJsonException();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        json = UploadHttpHelper.handleJsonException();
                    }
                    final JSONObject result = json;
                    // Moves the outcome to the main looper, so onSuccess and the Retrofit retry
                    // both start on the UI thread.
                    Handler mainHandler = new Handler(AppConfig.getApplication().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a reply whose result flag is true goes straight to onSuccess. A
                            // null result, or a server reply with result false, retries the whole
                            // upload through Retrofit with the same maps converted to parts.
                            if (result == null || !result.optBoolean(UploadHttpHelper.RESULT_KEY)) {
                                Logger.error("FreePrintsHolidayAPI", "urlconnection upload failed, retry upload using Retrofit");
                                uploadMultipartAsync(queryMap, toRequestBodies(formFields), toFileParts(files), callback);
                            } else {
                                callback.onSuccess(result);
                            }
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor refused the task, so the direct upload never ran and the Retrofit path
            // is used at once.
            Handler mainHandler = new Handler(AppConfig.getApplication().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                Logger.error("FreePrintsHolidayAPI", "urlconnection upload failed, retry upload using Retrofit");
                uploadMultipartAsync(queryMap, toRequestBodies(formFields), toFileParts(files), callback);
                }
            });
        }
    }

    /**
     * Wraps each form value as a text/plain part. The same empty-key and empty-value filter as the
     * direct upload keeps both paths sending the same fields.
     */
    private HashMap<String, RequestBody> toRequestBodies(Map<String, String> map) {
        HashMap<String, RequestBody> parts = new HashMap<>();
        if(map != null && !map.isEmpty()){
            for(Map.Entry<String, String> entry : map.entrySet()){
                if((!TextUtils.isEmpty(entry.getKey()))&&(!TextUtils.isEmpty(entry.getValue()))){
                    parts.put(entry.getKey(), textBody(entry.getValue()));
                }
            }
        }
        return parts;
    }

    /**
     * Each existing file becomes one form-data part named by its map key, with the file's own name
     * as the filename. For example, the entry ("Filedata", a.jpg) becomes a part named Filedata
     * with filename a.jpg.
     */
    private List<MultipartBody.Part> toFileParts(Map<String, File> map){
        List<MultipartBody.Part> parts = new ArrayList<>();
        if(map != null && !map.isEmpty()){
            for(Map.Entry<String, File> entry : map.entrySet()){
                if(entry.getValue() != null && entry.getValue().exists()){
                    File file = entry.getValue();
                    parts.add(MultipartBody.Part.createFormData(entry.getKey(), file.getName(), fileBody(file)));
                }
            }
        }
        return parts;
    }

    private void uploadMultipartAsync(HashMap<String, String> queryMap,  HashMap<String, RequestBody> formFields, List<MultipartBody.Part> file, final FreePrintsHolidayApi.HolidayApiCallback callback) {
        try {
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_HolidayCard, IMDFreePrintsService.class).postRequestUpload(queryMap, formFields, file);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared path for multipart requests: it names the server method in the query map and adds the
     * session key before the fallback upload.
     */
    private void requestWithMethodAsync(String method, final HashMap<String, String> params, HashMap<String, File> files, final FreePrintsHolidayApi.HolidayApiCallback callback) {
        HashMap<String, String> pathParams = getMethodNameQueryMap(method);
        addSessionKeyIfHave(params);
        uploadWithFallback(pathParams, params, files, callback);
    }

    public void checkout(HashMap<String, String> params, HashMap<String, File> files, final FreePrintsHolidayApi.HolidayApiCallback callback) {
        requestWithMethodAsync(ApiUrls.urlCheckout(), params, files, callback);
    }

    static RequestBody textBody(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    static RequestBody fileBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * Picks the error type from network availability at the moment of the call. Offline gives
     * {result:false, network_error:true}; online gives {result:false, frserver_error:true}. Both
     * get the same localized text under message and reason. If building the object throws, an
     * empty JSONObject is returned.
     */
    public static JSONObject handleJsonException() {
        JSONObject jsonObect = new JSONObject();
        try {
            JSONObject json;
            if (!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
                json = new JSONObject();
                json.put(resultKey, false);
                json.put(networkErrorKey, true);
                String message = LocaleUtils.getString(AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                json.put(messageKey, message);
                json.put(reasonKey, message);
            } else {
                json = new JSONObject();
                json.put(resultKey, false);
                json.put(serverErrorKey, true);
                String message = LocaleUtils.getString(AppResources.DialogTextId.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                json.put(messageKey, message);
                json.put(reasonKey, message);
            }
            jsonObect = json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObect;
    }

    /**
     * Synchronous variant that returns the parsed reply or the error object. It must not be called
     * on the main thread.
     */
    public JSONObject serverUpload(HashMap<String, String> params) {
        HashMap<String, String> postParams = getMethodNameQueryMap(ApiUrls.urlUploadRemote());
        addSessionKeyIfHave(params);
        return postSync(postParams, params);
    }

    /**
     * Does nothing when no session key is stored. A null params map gets the key in a new local
     * map that is then dropped, so the caller's request only carries the key if the caller passes
     * a non-null map.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> params) {
        if(!TextUtils.isEmpty(SessionManager.getInstance().getSessionKey())){
            HashMap<String, String> result = params != null ? params : new HashMap<String,String>();
            result.put(sessionKeyParam, SessionManager.getInstance().getSessionKey());
        }
    }

    /**
     * The form body holds only the session key, or nothing when the user has no session.
     */
    public void createCard(final HolidayApiCallback callback) {
        HashMap<String, String> params = getMethodNameQueryMap(ApiUrls.urlCreateCart());
        HashMap<String, String> postParams = new HashMap<>();
        addSessionKeyIfHave(postParams);
        postAsync(params, postParams, callback);
    }

    public void getPrice(HashMap<String, String> postParams, final HolidayApiCallback callback) {
        HashMap<String, String> pathParams = getMethodNameQueryMap(ApiUrls.urlGetPrice());
        addSessionKeyIfHave(postParams);
        postAsync(pathParams, postParams, callback);
    }

    public void getTextRenderImage(HashMap<String, String> params, final FreePrintsHolidayApi.HolidayApiCallback callback) {
        HashMap<String, String> postParams = getMethodNameQueryMap(ApiUrls.urlTextRendering());
        addSessionKeyIfHave(params);
        postAsync(postParams, params, callback);
    }



    public static abstract class HolidayApiCallback implements Callback<JSONObject>{

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            // HTTP failures, a null body, and exceptions thrown while handling the reply all end
            // in handleError. Only a body whose result flag is true reaches onSuccess.
            if(response.isSuccessful()){
                try {
                    JSONObject result = response.body();
                    if(result == null){
                        handleError();
                    }else if(result.optBoolean(UploadHttpHelper.RESULT_KEY)){
                        // Exceptions from onSuccess are caught here. Otherwise the outer catch
                        // would also report a failure for a request that succeeded.
                        try {
                            onSuccess(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Error code 3 sends a local session-expired broadcast, with the server's
                        // email attached when the reply has one. onFailed is still called
                        // afterwards.
                        if(result.optInt("error") == 3){
                            Intent intent = new Intent(UploadHttpHelper.SESSION_EXPIRED_KEY);
                            if(!result.isNull("email")){
                                intent.putExtra("email", result.optString("email"));
                            }
                            LocalBroadcastManager.getInstance(AppConfig.getApplication()).sendBroadcast(intent);
                        }
                        onFailed(result);
                    }
                } catch (Exception e) {
                    // An exception from the broadcast or from onFailed lands here. onFailed is
                    // then called a second time with a local error object.
                    handleError();
                }
            }else{
                handleError();
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Called for transport errors and cancelled calls. Subclasses receive the same error
            // object shape as for a bad HTTP status.
            handleError();
        }

        private void handleError(){
            onFailed(FreePrintsHolidayApi.handleJsonException());
        }

        public abstract void onFailed(JSONObject json);

        public abstract void onSuccess(JSONObject json);
    }


    /**
     * Returns null for an empty method name. Otherwise it returns the base query map from
     * UploadHttpHelper plus "_method"; for example, "createCart" adds _method=createCart.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName) {
        if(TextUtils.isEmpty(methodName)){
            return null;
        }
        HashMap<String, String> result = UploadHttpHelper.getQueryMap();
        result.put("_method", methodName);
        return result;
    }

}

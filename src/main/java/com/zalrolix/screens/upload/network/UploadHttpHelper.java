/*
 * Fetches files and JSON over HttpURLConnection and posts local photos as multipart uploads. Every
 * connection comes from createConnection, which percent-encodes the URL, instruments it with
 * Firebase Performance and sets timeouts; downloads follow up to five 3xx hops by hand.
 * get_clouddrive and localUploadWithHttpUrlConnection turn each failure into the object
 * handleJsonException builds, so neither returns null. Upload URLs join getQueryMap plus a _method
 * entry onto a base URL.
 */
package com.zalrolix.screens.upload.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.MultipartUploader;
import com.alnoro.wrenda.commonlibrary.retrofit.ProgressFileBody;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.account.SessionManager;
import com.zalrolix.fplib.workflow.selectphoto.clouddrive.IHttpErrorReciever;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.ApiUrls;
import com.zalrolix.screens.upload.PhotoUploadRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class UploadHttpHelper {

    public static String RESULT_KEY = "result";
    public static String MESSAGE_KEY = "message";
    public static String REASON_KEY = "reason";
    public static String NETWORK_ERROR_KEY = "network_error";
    public static String FRSERVER_ERROR_KEY = "frserver_error";

    public static String SESSION_EXPIRED_KEY = "action.session.key.expired";

    private static String versionName = null;


    /**
     * Returns true only when opening, copying, flushing and closing all succeed. Any exception
     * gives false, including the IOException getInputStream raises for error statuses, and it may
     * leave a partly written file at path.
     */
    public static boolean pull(String url, String path) {
        boolean result = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = getStreamFromNetwork(url);
            outputStream = new FileOutputStream(path);
            IoUtils.copyStream(inputStream, outputStream, null);

            // Closing inside the try makes a failed final write count as a failure, which
            // closeSilently in the finally block would hide.
            outputStream.flush();
            outputStream.close();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(inputStream);
            IoUtils.closeSilently(outputStream);
        }
        return result;
    }

    /*
     *  support http, https
     */
    public static String getRedirectURL(String url){
        // Returns the URL of the connection left after the redirect loop, or null if any step
        // throws.
        try {
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
            HttpURLConnection conn = createConnection(url);
            int redirectCount = 0;
            // getResponseCode() / 100 == 3 matches 300 to 399. The counter allows at most five
            // extra requests, and a connection still answering 3xx after that is used as it is.
            // HttpURLConnection follows same-protocol redirects itself by default, so this loop
            // only sees the ones it leaves, such as http to https.
            while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
                conn = createConnection(conn.getHeaderField("Location"));
                redirectCount++;
            }

            String final_url = conn.getURL().toString();
            conn.disconnect();
           return final_url;
        } catch (Exception e) {
           return null;
        }
    }

    /**
     * Does the same redirect walk, then wraps the body in a 32 KB buffer; the caller must close
     * the stream, as pull does.
     */
    protected static InputStream getStreamFromNetwork(String url) throws IOException {
        HttpURLConnection conn = createConnection(url);

        int redirectCount = 0;
        while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
            conn = createConnection(conn.getHeaderField("Location"));
            redirectCount++;
        }

        InputStream imageStream;
        imageStream = conn.getInputStream();

        return new BufferedInputStream(imageStream, 32768);
    }

    protected static HttpURLConnection createConnection(String url) throws IOException {
        // Letters, digits and the listed characters stay as they are, so the URL's structure and
        // any existing %XX escapes survive, while a space becomes %20.
        String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(encodedUrl).openConnection());

        // Each redirect hop calls this method, so each hop gets its own 5 s connect limit and 20 s
        // read limit.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20000);
        return conn;
    }

    /**
     * Reads the whole stream with the default charset and closes it even when a read fails; an
     * empty stream gives "".
     */
    public static String fromStream(InputStream stream) throws IOException {
        Reader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder out = new StringBuilder();
        try {
            char [] buffer = new char[1024];
            for (int l; (l = r.read(buffer)) != -1; ) {
                out.append(buffer, 0, l);
            }
        } finally {
            r.close();
        }
        return out.toString();
    }


    /**
     * Any failure lands in the catch and ends with the handleJsonException object, whether it is a
     * network error, an error status or a body that is not JSON.
     */
    public static JSONObject get_clouddrive(String url,String accesstoken, IHttpErrorReciever errReciever) {
        JSONObject jsonObject = null;
        String inputStr = null;

        HttpURLConnection conn=null;
        try {
            conn = createConnection(url);
            conn.setRequestProperty("Authorization","Bearer "+accesstoken);
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream in = conn.getInputStream();
            inputStr = fromStream(in);

            jsonObject = new JSONObject(inputStr);
        } catch (Exception e) {
            e.printStackTrace();

            if (errReciever != null && conn!=null) {
                try {
                    // The catch runs before finally disconnects, so the failed request's status
                    // can still be read here. If no response arrived at all, this call throws and
                    // the receiver is not told.
                    int errorCode  = conn.getResponseCode();

                    // Notify the receiver about authorization and server errors
                    if (errorCode == 400 || errorCode == 401 || errorCode%500 <100) {
                        // Reached for 400, 401 and any code whose remainder mod 500 is below 100,
                        // which covers 500 to 599 and also codes such as 1000 to 1099. Other 4xx
                        // codes are not passed on.
                        Logger.error("get_clouddrive", "error_code = "+errorCode);
                        errReciever.OnHttpError(errorCode,conn.getResponseMessage());
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

            jsonObject = handleJsonException();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonObject;
    }

    /**
     * "0.1.0" is stored first, so it stays the result when the lookup throws. A null versionName
     * from the package is cached as null, so the next call looks it up again.
     */
    public static String getVersionName() {
        if (versionName == null) {
            versionName = "0.1.0";
            try {
                PackageInfo pi = AppConfig.getApplication().getPackageManager().getPackageInfo(AppConfig.getApplication().getPackageName(), PackageManager.GET_CONFIGURATIONS);
                versionName = pi.versionName;
            } catch (Exception ex) {
            }
        }
        return versionName;
    }

    /**
     * Picks the failure kind from connectivity at the moment of this call, not of the failed
     * request. Offline gives {result:false, network_error:true, message:m, reason:m}; online sets
     * frserver_error instead, with a different text m. If building the object throws, an empty
     * object with no result key is returned.
     */
    public static JSONObject handleJsonException() {
        JSONObject  jsonObject;
        try {
            if (!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
                jsonObject = new JSONObject();
                jsonObject.put(RESULT_KEY, false);
                jsonObject.put(NETWORK_ERROR_KEY, true);
                String msg = AppConfig.getApplication().getResources().getString(AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                jsonObject.put(MESSAGE_KEY, msg);
                jsonObject.put(REASON_KEY, msg);
            } else {
                jsonObject = new JSONObject();
                jsonObject.put(RESULT_KEY, false);
                jsonObject.put(FRSERVER_ERROR_KEY, true);
                String msg = AppConfig.getApplication().getResources().getString(AppResources.DialogTextId.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                jsonObject.put(MESSAGE_KEY, msg);
                jsonObject.put(REASON_KEY, msg);
            }
        } catch (Exception ex) {
            jsonObject = new JSONObject();
            ex.printStackTrace();
        }
        return jsonObject;
    }



    /**
     * Holiday-card uploads go to the ApiUrls endpoint. Other uploads go to the server's /api/
     * path, or to the stored local upload link when one is set. An empty reply, a reply that is
     * not JSON, or any exception yields the handleJsonException object.
     */
    public static JSONObject localUploadWithHttpUrlConnection(PhotoUploadRequest.RequestType type, String filename, String version,
                                           String cartId, String md5_sign, long photoCreateTime,
                                           File file, ProgressFileBody.ProgressListener progressListener, Source source) {
        try {
            MultipartUploader uploader;
            if (type == PhotoUploadRequest.RequestType.TYPE_HOLIDAYCARD) {
                uploader = new MultipartUploader(ApiUrls.urlMethod(getMethodNameQueryMap(ApiUrls.urlUploadLocal())), progressListener);
            } else {
                if(TextUtils.isEmpty(PreferenceManager.getInstance().getLocalPhotoUploadLink()))
                    uploader = new MultipartUploader(urlMethod(getMethodNameQueryMap(AppConfig.urlLocalUpload())), progressListener);
                else {
                    uploader = new MultipartUploader(urlMethodForNewUpload(getMethodNameQueryMap(AppConfig.urlLocalUpload())), progressListener);
                }
            }
            uploader.addFormField("fileName", filename);
            uploader.addFormField("CartID", cartId);
            uploader.addFormField("fileSize", String.valueOf(file.length()));
            uploader.addFormField("hash", md5_sign);
            uploader.addFormField("hashType", "md5_4096");
            uploader.addFormField("UniformTypeIdentifier", version);
            uploader.addFormField("UploadBy", "httpurlconnection");
            if (source == Source.GoogleDrive) {
                uploader.addFormField("is_googledrive", "true");
            }
            try {
                // With the UTC zone and the Z pattern, a photoCreateTime of 0 is sent as
                // "1970-01-01 00:00:00+0000". A formatting error only leaves out this field.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                uploader.addFormField("photoCreateTime", df.format(new Date(photoCreateTime)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(SessionManager.getInstance().getSessionKey())) {
                uploader.addFormField("_sessionKey", SessionManager.getInstance().getSessionKey());
            }
            uploader.addFilePart("Filedata",file);
            String response =  uploader.finish();
            if(!TextUtils.isEmpty(response)){
                return new JSONObject(response);
            }
            else{
                return handleJsonException();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return handleJsonException();
    }

    public static HashMap<String, String> getMethodNameQueryMap(String id) {
        HashMap<String, String> queryMap = getQueryMap();
        queryMap.put("_method", id);
        return queryMap;
    }

    /**
     * Builds a new map on each call, so callers can add keys; _timestamp makes every built URL
     * differ.
     */
    public static HashMap<String, String> getQueryMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("_device", AppConfig.getInstallId());
        map.put("_app", AppConfig.getClientId());
        map.put("_full_version", AppConfig.getAppFullVersion());
        String countryCode = AppConfig.getCountry().getCountryName();
        // %S upper-cases the country name, so "en" with "us" gives "en-US".
        map.put("_language", String.format("%s-%S", AppConfig.getCountry().getCurrentLanguage().getLanguage(), countryCode));
        map.put("_screen", AppConfig.getThisActivityName() == null ? "null" : AppConfig.getThisActivityName());
        map.put("_timestamp", String.valueOf(System.currentTimeMillis()));

        return map;
    }

    /**
     * The base has no ?, so the first entry gets ? and the rest get &. Values are appended
     * unencoded, in HashMap iteration order rather than insertion order.
     */
    public static String urlMethod(HashMap<String, String> map){
        StringBuffer url = new StringBuffer(AppConfig.getServerUrl() + "/api/");
        for (String key : map.keySet()) {
            if (url.indexOf("?") < 0) url.append("?");
            else url.append("&");
            url.append(key);
            url.append("=");
            url.append(map.get(key));
        }
        Logger.appendScreenLog("", url.toString());
        return url.toString();
    }

    /**
     * If the stored link already has a query, such as base?k=1, the first entry is joined with &
     * instead of ?.
     */
    public static String urlMethodForNewUpload(HashMap<String, String> map) {
        StringBuffer url = new StringBuffer(PreferenceManager.getInstance().getLocalPhotoUploadLink());
        for (String key : map.keySet()) {
            if (url.indexOf("?") < 0) url.append("?");
            else url.append("&");
            url.append(key);
            url.append("=");
            url.append(map.get(key));
        }
        Logger.appendScreenLog("", url.toString());
        return url.toString();
    }

}

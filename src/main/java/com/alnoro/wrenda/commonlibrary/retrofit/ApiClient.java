/*
 * Builds and caches one Retrofit instance per ApiType, each backed by an OkHttp client whose
 * interceptor rewrites and signs outgoing requests in a way that depends on that type. getService
 * chooses the ApiType or takes it from the caller. getRetrofit then lazily builds the Retrofit
 * against a base URL picked by type, and clears the whole cache when AppConfig reports a different
 * country object than the previous call saw. request runs an Rx Observable on the io scheduler and
 * delivers results to an ApiObserver on the Android main thread. getSign feeds chosen parameters
 * and a lazily loaded sign key to SignKeyGenerator, and MultipartUploader reuses it.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.SignKeyGenerator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ApiClient {
    /**
     * Keyed by ApiType and touched only inside the synchronized getRetrofit; emptied in one go on
     * a country change so every type is rebuilt from current config.
     */
    private final static HashMap<ApiType, Retrofit> retrofitCache = new HashMap<>();

    /**
     * Country seen by the previous getRetrofit call; compared by reference, so a new Country
     * object clears the cache even if it holds equal data.
     */
    private static Country currentCountry;

    /**
     * The instance exists only to hold signKey for the static getSign methods; the static block
     * creates it at class load and getRetrofit re-checks it.
     */
    private static volatile ApiClient apiClientInstance;
    static {
        if (apiClientInstance == null) {
            apiClientInstance = new ApiClient();
        }
    }

    /**
     * Filled from AppConfig on first use; while it stays empty, getSign asks AppConfig again on
     * every call.
     */
    private String signKey;

    /**
     * ApiStores goes through the URL client, which adds no query parameters or signature; every
     * other interface goes through the NewAPI rewriting client.
     */
    public static <T> T getService(Class<T> cls) {
        if (cls == ApiStores.class){
            return getRetrofit(ApiType.URL).create(cls);
        } else {
            return getRetrofit(ApiType.NewAPI).create(cls);
        }
    }

    public static <T> T getService(ApiType type, Class<T> cls) {
        return getRetrofit(type).create(cls);
    }

    /**
     * Class-level synchronization makes the check-then-put on the cache atomic, so two threads
     * never build separate instances for one type.
     */
    private synchronized static Retrofit getRetrofit(ApiType apiType){
        if (apiClientInstance == null) {
            apiClientInstance = new ApiClient();
        }
        // if country changed, we need to all make new retrofit
        if (currentCountry != null && currentCountry != AppConfig.getCountry()) {
            retrofitCache.clear();
        }
        currentCountry = AppConfig.getCountry();

        // The base URL is read only when the instance is built, so a later URL change in AppConfig
        // is picked up only after a country change clears the cache.
        if(retrofitCache.get(apiType) == null){
            OkHttpClient client = ApiClient.getOkHttpClient(apiType);
            String url;
             if (apiType == ApiType.OldAPI_HolidayCard) {
                url = AppConfig.getHolidayCardServerUrl();
            } else if (apiType == ApiType.DebugMenuBranchList) {
                url = AppConfig.getDebugMenuBranchUrl();
            } else {
                 // URL, NewAPI and OldAPI_Normal all share the main server URL.
                 url = AppConfig.getServerUrl();
            }
            Retrofit retrofit = new Retrofit.Builder()
                    // Set Server Address
                    .baseUrl(url)
                    // Responses are parsed into JSONObject
                    .addConverterFactory(JsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build();
            retrofitCache.put(apiType, retrofit);
        }
        return retrofitCache.get(apiType);
    }

    /**
     * RxJava Request Mode
     *
     * @param observable     RxJava Observable
     * @param subscriber     Subscriber
     */
    public static void request(Observable observable, ApiObserver subscriber) {
        // Without a country the Observable is never subscribed; the observer gets onFailure then
        // onFinish synchronously on the caller's thread.
        if (AppConfig.getCountry() == null) {
            subscriber.onFailure("app country is null, please try again later");
            subscriber.onFinish();
            return;
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Each call builds a new client; the interceptor captures apiType and branches on it for every
     * request.
     */
    public static OkHttpClient getOkHttpClient(final ApiType apiType) {
        //Create OkHttp
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();

                HttpUrl originalHttpUrl = originalRequest.url();
                Request.Builder requestBuilder = originalRequest.newBuilder();

                if (apiType == ApiType.NewAPI || apiType == ApiType.DebugMenuBranchList) {
                    String method = originalHttpUrl.url().getPath().substring("/api/".length());
                    String screen = AppConfig.getThisActivityName();
                    // keep the protocol, host and port of the incoming url
                    String url = originalHttpUrl.url().getProtocol() + "://" + originalHttpUrl.url().getAuthority();
                    HttpUrl.Builder builder = HttpUrl.parse(url + "/api/").newBuilder();

                    if (AppConfig.getCountry() != null) {
                        String country = AppConfig.getCountry().getCountryName();
                        // %S upper-cases the country name, so language "en" with country name "gb"
                        // gives "en-GB"; with no country the parameter is omitted.
                        builder.addQueryParameter("_language", String.format("%s-%S", AppConfig.getCountry().getCurrentLanguage().getLanguage(), country));
                    }

                    // _timestamp changes on every call and is one of the signed parameters, so
                    // each request gets its own signature.
                    builder.addQueryParameter("_method", method)
                            .addQueryParameter("_app", AppConfig.getClientId())
                            .addQueryParameter("_device", AppConfig.getInstallId())
                            .addQueryParameter("_full_version", AppConfig.getAppFullVersion())
                            .addQueryParameter("_screen",  screen == null ? "null" : screen)
                            .addQueryParameter("_timestamp", String.valueOf(System.currentTimeMillis()));

                    // Only form bodies get the session key appended
                    RequestBody body = originalRequest.body();

                    // Only a FormBody with a non-empty session key is rebuilt: "a=1" becomes
                    // "a=1&_sessionKey=...", and an empty body becomes just "_sessionKey=...". The
                    // result is sent as POST; other body types pass through unchanged.
                    if (body instanceof FormBody) {
                        if (!TextUtils.isEmpty(AppConfig.getSessionKey())) {
                            FormBody.Builder builderBody = new FormBody.Builder();
                            builderBody.add("_sessionKey", AppConfig.getSessionKey());

                            FormBody paramsBody = builderBody.build();

                            // Read old body params

                            String oldParams = readRequestBody(body);

                            // Combine old params with new params
                            String fullBody = oldParams + (oldParams.length() > 0 ? "&" : "") + readRequestBody(paramsBody);
                            RequestBody newFormBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), fullBody);

                            requestBuilder.post(newFormBody);
                        }
                    }

                    // The new URL reaches the request only through addSignHeader, which signs from
                    // its query parameters.
                    originalHttpUrl = builder.build();

                    originalRequest = addSignHeader(originalHttpUrl, requestBuilder);
                } else {
                    // Old API types keep their URL and only get User-Agent plus an optional _sign
                    // header, signed from whichever of the four signed parameters their URL
                    // already carries.
                    if (apiType == ApiType.OldAPI_Normal || apiType == ApiType.OldAPI_HolidayCard) {
                        originalRequest = addSignHeader(originalHttpUrl, requestBuilder);
                    } else if (apiType == ApiType.URL) {
                        //设置 Cache 目录
                        builder.cache(new Cache(new File(LegacyUtils.getExternalAppCachePath()), 5 * 1024 * 1024));
                        // the cache-control request built here is not used
                        Request request = originalRequest.newBuilder()
                                .header("Cache-Control", "public, only-if-cached, max-stale=60")
                                .build();
                    }
                }
                //Print request information
                Logger.i("apiRequest", originalRequest.url().toString());

                //Return to Response
                return chain.proceed(originalRequest);
            }

            // Always sets User-Agent and the given URL; _sign is added only when getSign yields a
            // non-empty value, that is when a sign key is available.
            private Request addSignHeader(HttpUrl url, Request.Builder builder) {
                String sign = getSign(url);
                if (!TextUtils.isEmpty(sign)) {
                    return builder.addHeader("User-Agent", AppConfig.getUserAgent())
                            .addHeader("_sign", sign)
                            .url(url)
                            .build();
                } else {
                    return builder.addHeader("User-Agent", AppConfig.getUserAgent())
                            .url(url)
                            .build();
                }
            }
        });
        // Interceptors run in the order added, so the Chuck inspector sees the rewritten, signed
        // request; all three timeouts are 30 seconds.
        builder.addInterceptor(new com.readystatesoftware.chuck.ChuckInterceptor(AppConfig.getApplication()))
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * Serializes a body to UTF-8 text by writing it into an okio Buffer; null gives "", and an
     * IOException returns the fixed text "did not work" instead of throwing.
     */
    private static String readRequestBody(RequestBody originalBody) {
        try {
            final RequestBody copy = originalBody;
            final Buffer buffer = new Buffer();
            if (copy != null) {
                copy.writeTo(buffer);
            } else {
                return "";
            }
            return buffer.readUtf8();
        } catch (IOException e) {
            return "did not work";
        }
    }

    /**
     * Only the first value of each of _full_version, _device, _screen and _timestamp enters the
     * signature, and absent ones are left out of the map, so _method, _app and _language are not
     * signed.
     */
    public static String getSign(HttpUrl url) {
        List<String> fullVersionValues = url.queryParameterValues("_full_version");
        List<String> deviceValues = url.queryParameterValues("_device");
        List<String> screenValues = url.queryParameterValues("_screen");
        List<String> timestampValues = url.queryParameterValues("_timestamp");
        final HashMap<String, String> allParams = new HashMap<>();
        if (fullVersionValues.size() > 0) {
            allParams.put("_full_version", fullVersionValues.get(0));
        }
        if (deviceValues.size() > 0) {
            allParams.put("_device", deviceValues.get(0));
        }
        if (screenValues.size() > 0) {
            allParams.put("_screen", screenValues.get(0));
        }
        if (timestampValues.size() > 0) {
            allParams.put("_timestamp", timestampValues.get(0));
        }
        return getSign(allParams);
    }

    /**
     * Signs exactly the map it is given; returns null when no sign key is available, which callers
     * treat as "send no _sign header".
     */
    public static String getSign(HashMap<String, String> params) {
        if (TextUtils.isEmpty(apiClientInstance.signKey)) {
            apiClientInstance.signKey = AppConfig.getSignKey();
        }
        if (!TextUtils.isEmpty(apiClientInstance.signKey)) {
            return SignKeyGenerator.getInstance().generateSignKey(params, apiClientInstance.signKey);
        }
        return null;
    }

    /**
     * Every response type gets the same converter, so service methods must declare results
     * assignable from JSONObject; a body that is not a JSON object converts to null.
     */
    public static class JsonConverterFactory extends Converter.Factory {
        public static JsonConverterFactory create() {
            return new JsonConverterFactory();
        }
        // We only need the from-response converters.
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return value -> {
                return parseJson(value);
            };
        }
        private static Object parseJson(ResponseBody body) throws IOException {
            try {
                return new JSONObject(body.string());
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public enum ApiType {
        /**
         * Plain requests: no query rewriting, no signing and no User-Agent header from the
         * interceptor.
         */
        URL,
        NewAPI, /*New api format, the method is passed as a query parameter*/
        OldAPI_Normal, /*This one of API use the old API format*/
        OldAPI_HolidayCard, /*This one of API use the old API format, but It's from holiday card server*/
        DebugMenuBranchList  /*This is for debug menu, to change used server list*/
    }

}

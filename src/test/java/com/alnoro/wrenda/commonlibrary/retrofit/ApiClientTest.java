/*
 * Sends requests through the app's OkHttp client for a given ApiType, with one extra interceptor
 * added last. That interceptor records the request as the app's interceptors left it and answers
 * with an empty JSON body, so no network is used. The tests then read the rewritten URL, headers
 * and form body. A separate test calls SignKeyGenerator directly to see which map entries the
 * signature depends on.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.SignKeyGenerator;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The request envelope every NewAPI call gets (method, app, device, version, screen, timestamp,
 * language, session key) and the signing rule, which in this build has no hidden key to sign with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ApiClientTest {

    /**
     * Holds the request seen by the recording interceptor; send reads it right after the call
     * returns.
     */
    private final AtomicReference<Request> sent = new AtomicReference<>();

    @Before
    public void setUp() {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        AppConfig.setCountry(Country.COUNTRY_US);
        // Clears any session key, so only the test that sets one gets it added to the body.
        AppConfig.setSessionKey(null);
    }

    /** Runs a request through the app's client; the last interceptor answers instead of a server. */
    private Request send(ApiClient.ApiType type, Request request) throws Exception {
        // newBuilder copies the app's client with its interceptors, and addInterceptor appends
        // after them, so the recorded request is the final rewritten one.
        OkHttpClient client = ApiClient.getOkHttpClient(type).newBuilder()
                .addInterceptor(chain -> {
                    sent.set(chain.request());
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK")
                            .body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build();
                }).build();
        // Closing the response releases its body.
        client.newCall(request).execute().close();
        return sent.get();
    }

    @Test
    public void newApiRequestGetsEnvelopeAndSessionKey() throws Exception {
        AppConfig.setSessionKey("sk1");
        Request request = new Request.Builder().url("https://album-us.vendor.example/api/site/app_upgrade")
                .post(new FormBody.Builder().add("latest_version", "2.0").build()).build();

        Request out = send(ApiClient.ApiType.NewAPI, request);
        HttpUrl url = out.url();
        // The path is cut to the bare /api/ and the old path moves into the _method query
        // parameter as site/app_upgrade.
        assertEquals("/api/", url.encodedPath());
        assertEquals("site/app_upgrade", url.queryParameter("_method"));
        assertEquals(AppConfig.getClientId(), url.queryParameter("_app"));
        assertEquals(AppConfig.getInstallId(), url.queryParameter("_device"));
        assertEquals(AppConfig.getAppFullVersion(), url.queryParameter("_full_version"));
        // _language is expected as a language-country pair, en-US here.
        assertEquals("en-US", url.queryParameter("_language"));
        assertNotNull(url.queryParameter("_timestamp"));
        assertEquals("FREEPRINT Android/" + AppConfig.getVersionName(), out.header("User-Agent"));

        Buffer body = new Buffer();
        out.body().writeTo(body);
        // The session key is appended after the existing form field as _sessionKey.
        assertEquals("latest_version=2.0&_sessionKey=sk1", body.readUtf8());
    }

    @Test
    public void noSignHeaderWithoutTheHiddenKey() throws Exception {
        Request out = send(ApiClient.ApiType.NewAPI,
                new Request.Builder().url("https://album-us.vendor.example/api/user/get").build());
        // getSign returns null for this URL, and no _sign header is added.
        assertNull(ApiClient.getSign(out.url()));
        assertNull(out.header("_sign"));

        Request old = send(ApiClient.ApiType.OldAPI_Normal,
                new Request.Builder().url("https://greeting-us.vendor.example/v1/price?a=b").build());
        // OldAPI_Normal leaves the query exactly as written, so no envelope fields are added to
        // it.
        assertEquals("a=b", old.url().query());
        assertNull(old.header("_sign"));
    }

    @Test
    public void signCoversOnlyTheFourFieldsInFixedOrder() {
        HashMap<String, String> a = new HashMap<>();
        a.put("_timestamp", "4");
        a.put("_device", "2");
        a.put("_full_version", "1");
        a.put("_screen", "3");
        HashMap<String, String> b = new HashMap<>(a);
        b.put("_method", "user/get");

        String sign = SignKeyGenerator.getInstance().generateSignKey(a, "k");
        // The signature is 64 uppercase hex digits, that is 32 bytes.
        assertTrue(sign.matches("[0-9A-F]{64}"));
        // Adding _method does not change the result, so only _timestamp, _device, _full_version
        // and _screen are covered.
        assertEquals(sign, SignKeyGenerator.getInstance().generateSignKey(b, "k"));
        assertTrue(!sign.equals(SignKeyGenerator.getInstance().generateSignKey(a, "other")));
        // With no fields, or with a blank key, the generator returns null instead of a signature.
        assertNull(SignKeyGenerator.getInstance().generateSignKey(new HashMap<String, String>(), "k"));
        assertNull(SignKeyGenerator.getInstance().generateSignKey(a, ""));
    }
}

/*
 * WebViewClient that, on Android versions before 5.0, fetches HTTPS pages from the app's own hosts
 * with a shared OkHttp client and hands them to the WebView. shouldInterceptRequest asks
 * shouldUseDefaultHandling whether to step in. If it should, fetchWithOkHttp runs the call through
 * FirebasePerfOkHttpClient and returns the body, falling back to default handling on any
 * exception.
 */
package com.zalrolix.wrenda.tools;

import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.zalrolix.wrenda.info.Preference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * WebViewClient that, below Android 5.0, loads HTTPS requests to our own servers through OkHttp instead of letting
 * the WebView load them, see {@link #shouldUseDefaultHandling(String)}.
 */
public class TLSCompatibleWebViewClient extends WebViewClient {

    // Create the OkHttp client we will use for all of our calls
    private final OkHttpClient client = ApiClient.getOkHttpClient(ApiClient.ApiType.OldAPI_Normal);

    /**
     * Lets the {@link WebView} handle the request itself unless it has to be fetched here.
     * 
     * @see {@link #shouldUseDefaultHandling(String)}
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The WebView calls this off the UI thread, so the blocking OkHttp call made below doesn't
        // stall the UI.
        if (shouldUseDefaultHandling(url)) {
            return super.shouldInterceptRequest(view, url);
        }
        return fetchWithOkHttp(view, url);
    }

    /**
     * Decides whether the WebView handles the request on its own.
     * 
     * @param url the URL of the request.
     * @return true == use default WebViewClient methods, false = handle the call here.
     */
    private static boolean shouldUseDefaultHandling(String url) {
        // From Lollipop on, every request is left to the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true; // Android 5.0+
        }

        // Not an HTTPS request
        if (!url.startsWith("https:")) { 
            return true;
        }

        // else it starts with https
        if (url.startsWith("https") &&
                !url.startsWith(Preference.urlServer(true)) &&
                !url.contains("sampleco") &&
                !url.contains("sampleapp") &&
                !url.contains("samplegroup") &&
                !url.contains("SampleBrand")) {
            // Reached for HTTPS URLs that neither start with the Preference.urlServer(true) prefix
            // nor contain any of the listed substrings. A URL matching any of them falls through
            // to false. All matching is case-sensitive.
            return true; // Not one of our own servers
        }

        return false; // Use the OkHttpClient call to our own servers.
    }

    /**
     * Query the URL and generate the response. Falls back to the default handling on error.
     * 
     * @param view The WebView making the call.
     * @param url The URL to contact.
     * @return A {@link WebResourceResponse} for that URL.
     */
    private WebResourceResponse fetchWithOkHttp(WebView view, String url) {
        // Generate the call
        Request request = new Request.Builder().url(url).build();

        try {
            // This is a blocking call. The status code isn't checked, so the body of any response
            // is passed on.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            // The MIME type and encoding are fixed at text/html and utf-8, whatever the server
            // returns, and the WebView reads the body stream.
            return new WebResourceResponse("text/html", "utf-8", response.body().byteStream());
        } catch (Exception e) {
            // There was an error, lets try a normal call to the WebView instead...
            e.printStackTrace();
            // Any exception, including a failed connection, falls back to the WebView's own
            // loading.
            return super.shouldInterceptRequest(view, url);
        }
    }
}

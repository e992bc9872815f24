/*
 * Shows one URL, taken from the fragment arguments, in a WebView, with a spinner in its place
 * until the first page finishes loading. Link clicks are routed by a custom client. "authorize"
 * links load in place. Privacy jumps go to the hosting PrivacyNavigator, or load in place when
 * there is none. Other links open in an external app. Fullscreen web content is moved into a
 * separate container while it plays, and the WebView is hidden meanwhile.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrendait.R;

public class WebViewFragment  extends BaseFragment {

    WebView   webView;
    private ProgressBar                             progressBar;
    private String                                  pageUrl;
    public  PrivacyNavigator                        privacyNavigator;
    public int                                      pageIndex;
    private boolean hasOwnMenu;
    public Context context;
    private FrameLayout videoContainer;
    private VideoChromeClient chromeClient;

    public static WebViewFragment newInstacne(Context context, int backgroundRes,String webData) {
        // Shorthand that lets the fragment add items to the options menu.
        return WebViewFragment.newInstacne(context , backgroundRes , webData , true);
    }

    public static WebViewFragment newInstacne(Context context, int background,String webData, boolean hasOwnMenu) {

        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle=new Bundle();

        // onCreate reads back only WebData and HasOwnMenu from this bundle.
        bundle.putInt("BackgroundResourceID",background);
        bundle.putString("WebData",webData);
        bundle.putBoolean("HasOwnMenu",hasOwnMenu);

        fragment.setArguments(bundle);
        fragment.context = context;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle savedInstanceState) {

        View  view = paramLayoutInflater.inflate(R.layout.fragment_webview, paramViewGroup, false);

        progressBar = (ProgressBar)view.findViewById(R.id.fragemnt_webivew_indicator);
        // The spinner shows and the WebView stays hidden until the first onPageFinished swaps
        // them.
        progressBar.setVisibility(View.VISIBLE);
        webView  = (WebView)view.findViewById(R.id.fragment_webview_web);
        webView.setVisibility(View.GONE);
        videoContainer = (FrameLayout) view.findViewById(R.id.video_view);

        // hasOwnMenu is already set, because onCreate reads the arguments and runs before
        // onCreateView.
        this.setHasOptionsMenu(hasOwnMenu);
        if(webView != null)
        {
            webView.setWebViewClient(new WebPageViewClient());
            chromeClient = new VideoChromeClient();
            webView.setWebChromeClient(chromeClient);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            webView.getSettings().setJavaScriptEnabled(true);
            // pageUrl is null when the fragment has no arguments.
            webView.loadUrl(pageUrl);
        }
        return  view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // Reloads the page currently shown, which may differ from pageUrl after in-place
            // navigation.
            webView.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read before super.onCreate, so pageUrl and hasOwnMenu are set before any
        // view is created.
        Bundle arguments=this.getArguments();
        if(arguments != null){
            pageUrl = arguments.getString("WebData");
            hasOwnMenu = arguments.getBoolean("HasOwnMenu");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Always reports that the web page handled no back navigation.
     */
    public boolean checkGoback(){
        return false;
    }

    @Override
    protected void release() {
    }

    private class WebPageViewClient extends TLSCompatibleWebViewClient {

        public WebPageViewClient() {
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL in place.
            if (url.startsWith("authorize")) {
                return false;
            }else if (url.contains("mobile_client_internal_jump=privacy")) {
                // Without a navigator, the URL is recorded and loaded in place, and the activity
                // title becomes the privacy tab text. When the fragment is detached, getActivity()
                // is null and the exception is caught, but the load still goes ahead.
                if (privacyNavigator == null) {
                    try {
                        pageUrl = url;
                        getActivity().setTitle(CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    return false;
                }
                // Inside PrivacyTermsFragment, the jump goes to the host with this page's index,
                // and the true return keeps the WebView on its current page.
                privacyNavigator.NavigateToPrivacy(pageIndex);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // When the fragment is detached, the link is consumed without opening anything.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, including in-place navigations, so the spinner is
            // only seen before the first page completes.
            progressBar.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private class VideoChromeClient extends WebChromeClient {
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Fullscreen content, such as a video, replaces anything already in videoContainer and
            // hides the WebView; onHideCustomView reverses this.
            super.onShowCustomView(view, callback);
            videoContainer.removeAllViews();
            videoContainer.addView(view);
            videoContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }
}

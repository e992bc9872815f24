package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrendait.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Instagram sign-in in a WebView, as the my-books page does it: the redirect's code is exchanged
 * for a token and the screen closes.
 */
public class WDInstagramLoginActivity extends FBYActivity {

    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_instagram_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressIndicator);
        WebView webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                String decodeURL = "";
                try {
                    decodeURL = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (decodeURL.contains(InstagramGalleryProvider.cRedirectURL + "?code=")) {
                    InstagramGalleryProvider.sGetToken(decodeURL);
                    finish();
                }
            }
        });
        try {
            webView.loadUrl(String.format(InstagramGalleryProvider.cLoginURLFormat, InstagramGalleryProvider.cAppID,
                    URLEncoder.encode(InstagramGalleryProvider.cRedirectURL, "UTF-8"), InstagramGalleryProvider.cScope));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

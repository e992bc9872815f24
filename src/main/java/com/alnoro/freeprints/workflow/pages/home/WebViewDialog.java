/*
 * Dialog that shows a static info page in a WebView, 80% of the screen width but at most 320 dp
 * wide. The content stays invisible until the page finishes loading. Link navigation is swallowed,
 * and any touch on the page closes the dialog.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrendait.R;

/**
 * Dialog class which show a webview in a dialog
 *
 */

public class WebViewDialog extends Dialog {
	private Context context = null;
	private WebView webView;

	private LinearLayout contentLayout;
	
	public WebViewDialog(Context context) {
		super(context, R.style.WebViewDialog);
		this.context=context;
		}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_webview);
        
        CountryManager.sharedManager().RetainCurrentAppLanguage();
        
        //set Dialog's width
		DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
		int width = metric.widthPixels;  // 屏幕宽度（像素）
		
        contentLayout = (LinearLayout) findViewById(R.id.fragment_webview_layout);
        RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // E.g. a 1080 px wide screen gives 864 px; with 320 dp equal to 960 px, 864 is kept, while
        // a 1440 px screen gives 1152 and is capped to 960.
        layoutParams.width = (int) (width*0.8);
        if(layoutParams.width > AppUtils.dipToPixels(320))
    		layoutParams.width = AppUtils.dipToPixels(320);
        contentLayout.setLayoutParams(layoutParams);
        // Shown by onPageFinished, so the dialog does not show a blank frame while the page loads.
        contentLayout.setVisibility(View.INVISIBLE);
        
        webView = (WebView) findViewById(R.id.fragment_webview_web);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // HTTP subresources are never loaded into the page.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        
        // render the web view in a software layer
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
		webView.setWebViewClient(new TLSCompatibleWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the new URL, and nothing else
				// opens it, so links on the page do nothing.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				contentLayout.setVisibility(View.VISIBLE);
			}
		});
		
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed and dismisses the dialog, so the page cannot be scrolled
				// or tapped.
				dismiss();
				return true;
			}
		});
		
        // The URL comes from Preference.urlForStaticPage for "overlay_info.php".
        String infoUrl = Preference.urlForStaticPage("overlay_info.php");
        webView.loadUrl(infoUrl);
        
        setCancelable(true);
        
        
    }
}

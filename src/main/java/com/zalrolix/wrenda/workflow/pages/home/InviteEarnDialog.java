/*
 * A themed dialog that shows invite-and-earn information in a WebView loaded from one of two
 * static pages. Which page loads depends on the account's experiment variation and the country.
 * The content layout stays invisible until a page finishes loading, and link taps inside the page
 * are swallowed, so the dialog never navigates away.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrendait.R;

public class InviteEarnDialog extends Dialog {

    private WebView webView;
    private LinearLayout contentLayout;

	public InviteEarnDialog(Context context, int theme) {
		super(context, theme);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_webview);
        CountryManager.sharedManager().RetainCurrentAppLanguage();
        
        contentLayout = (LinearLayout) findViewById(R.id.fragment_webview_layout);
        contentLayout.setVisibility(View.INVISIBLE);
        webView = (WebView) findViewById(R.id.fragment_webview_web);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebViewClient(new TLSCompatibleWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reveals the content only once loading has finished, which prevents a blank or
                // partial page from showing first.
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true marks the URL as handled, so tapped links load nothing.
                return true;
            }
        });

        // A baseline variation, or any country other than the US and UK, gets
        // invite_earn_info.php; only non-baseline US and UK users get the free_8_10 page.
        if (Account.isVariationBaseline("invite_earn") 
                || !(CountryLocale.isUS() || CountryLocale.isUK())) {
            webView.loadUrl(Preference.urlForStaticPage("invite_earn_info.php"));
        } else {
            webView.loadUrl(Preference.urlForStaticPage("invite_earn_info_free_8_10.php"));
        }
    }
}

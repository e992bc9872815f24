/*
 * Shows a dialog holding a transparent WebView that loads the URL a subclass returns from getUrl.
 * The dialog is sized to keep the web content at a 280:390 width-to-height shape for the current
 * screen. onCreate looks up the views, sizes them and configures the web view. It then routes each
 * link through shouldOverrideUrlLoading. App-scheme links go to onDeepLink. Social_book links open
 * photo selection for Instagram or Facebook. A login_instagram link goes to onShowInstagramLogin.
 * Other links open as an external ACTION_VIEW intent. Subclasses react through the hook methods,
 * which are empty here. refresh swaps a showing dialog for a new one that loads a given URL.
 */
package com.zalrolix.wrenda.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendait.R;

public abstract class PromoOverlayDialog extends Dialog {

    private ViewGroup contentLayout;
    private WebView webView;
    private ImageView closeButton;
    /**
     * Kept to start external activities and, for social_book links, cast to FragmentActivity.
     */
    private Context context;

    public PromoOverlayDialog(Context context) {
        super(context, R.style.WebViewDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_promo_overlay);
        CountryManager.sharedManager().RetainCurrentAppLanguage();
        contentLayout = findViewById(R.id.content_layout);
        webView = findViewById(R.id.fragment_webview_web);
        closeButton = findViewById(R.id.image_close);

        // Must run after the findViewById calls above, because applyLayoutSize reads and changes
        // the layout params of contentLayout and webView.
        adjustLayoutSize();

        // Clearing the cache, disk files included, makes each new dialog fetch the promo page
        // again.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // With NEVER_ALLOW, a secure page does not load insecure subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(Color.TRANSPARENT);
        final TLSCompatibleWebViewClient webViewClient = new TLSCompatibleWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            // Returning true keeps the WebView from loading the URL itself. Only the auto_redirect
            // case returns false.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any link with an app scheme is treated as a deep link, except the social_book
                // link, which the branch below handles.
                if ((url.startsWith("wrenda://")
                        || url.startsWith("wrendaapp://")
                        || url.startsWith("wrendaapp://")) && !url.startsWith("wrenda://open?jump=social_book")) {
                    // The deep link is handed to the subclass hook before the dialog closes.
                    onDeepLink(url);
                    dismiss();
                } else if (url.startsWith("wrenda://open?jump=social_book")) {
                    // The context must be a FragmentActivity here, or the cast throws
                    // ClassCastException. This branch leaves the dialog open.
                    if (context != null) {
                        if (url.contains("instagram")) {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, Source.Instagram);
                        } else {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, Source.Facebook);
                        }
                    }
                } else if (url.endsWith("jump=login_instagram")) {
                    onShowInstagramLogin();
                    dismiss();
                }  else {
                    if (context != null) {
                        // let the web view follow auto-redirect urls itself
                        if (url.contains("auto_redirect=1")) {
                            // Returning false lets the WebView load the redirect URL in place, and
                            // the dialog stays open.
                            return false;
                        }
                        // startActivity throws when no app handles the URL. The catch then skips
                        // dismiss, so the dialog stays open.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                            dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Logger.error(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                    }
                }
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subclass hook runs before dismiss, while the dialog is still showing.
                onCloseClicked();
                dismiss();
            }
        });

        webView.loadUrl(getUrl());
        setCancelable(false); // not cancellable by back key or by touching outside
    }

    /**
     * Public access to the URL that the subclass-defined getUrl supplies.
     */
    public String getLoadUrl() { return getUrl(); }

    /**
     * On a tall screen, width is fixed and height follows; on a wide one the reverse. Example:
     * 1080x2340 px at density 3 gives ratio 2.17, above 1.39. So width = 1080 - 44*3 = 948 and
     * height = 390*948/280 ≈ 1320.4. On 2340x1080, height = 1080 - 79*3 = 843 and width =
     * 280*843/390 ≈ 605.2.
     */
    public void adjustLayoutSize() {
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;
        float screenHeight = metrics.heightPixels;
        float screenRatio = screenHeight / screenWidth;

        float contentWidth;
        float contentHeight;
        // web content keeps a 280:390 aspect ratio
        float ratioThreshold = 390.0f / 280.0f;
        // ratioThreshold is about 1.393. A screen exactly at that ratio takes the vertical-margin
        // branch.
        if (screenRatio > ratioThreshold) {
            // use horizontal padding to control layout size
            int horizontalMargin = 44;
            contentWidth = screenWidth - horizontalMargin * metrics.density;
            contentHeight = 390.0f * contentWidth / 280.0f;
        } else {
            // use vertical margin to control layout size
            int verticalMargin = 79;
            contentHeight = screenHeight - verticalMargin * metrics.density;
            contentWidth = 280.0f * contentHeight / 390.0f;
        }

        int contentMargin = 12;

        // Adds a 12dp margin on each side, then truncates to int. For the 948 x 1320.4 example at
        // density 3, the dialog is 72 + 948 = 1020 wide and 72 + 1320.4 = 1392 high.
        int dialogWidth = (int) (metrics.density * contentMargin * 2 + contentWidth);
        int dialogHeight = (int) (metrics.density * contentMargin * 2 + contentHeight);
        int contentLayoutWidth = (int) contentWidth;
        int contentLayoutHeight = (int) contentHeight;

        applyLayoutSize(dialogWidth, dialogHeight, contentLayoutWidth, contentLayoutHeight);
    }

    /**
     *
     * @param dialogWidth Width of the content layout
     * @param diaLogHeight Height of the content layout
     * @param layoutWidth Width of the web view and its parent
     * @param layoutHeight Height of the web view and its parent
     */
    private void applyLayoutSize(int dialogWidth, int diaLogHeight, int layoutWidth, int layoutHeight) {
        // The outer layout gets the size with margins. The web view and its parent get the bare
        // content size.
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        layoutParams.width = dialogWidth;
        layoutParams.height = diaLogHeight;
        contentLayout.setLayoutParams(layoutParams);

        // The parent is resized only when the web view is attached to one.
        ViewGroup parentView = (ViewGroup) webView.getParent();
        if (parentView != null) {
            ViewGroup.LayoutParams parentViewParams = parentView.getLayoutParams();
            parentViewParams.width = layoutWidth;
            parentViewParams.height = layoutHeight;
            parentView.setLayoutParams(parentViewParams);
        }

        ViewGroup.LayoutParams webViewParams = webView.getLayoutParams();
        webViewParams.width = layoutWidth;
        webViewParams.height = layoutHeight;
        webView.setLayoutParams(webViewParams);
    }

    /**
     * Acts only when the given dialog exists and is showing. It cancels that dialog and shows a
     * new anonymous subclass whose getUrl returns url. That subclass overrides only getUrl, so the
     * deep-link, close and Instagram hooks are the empty base versions. Otherwise it returns null
     * and shows nothing.
     */
    public static Dialog refresh(PromoOverlayDialog dialog, final String url, Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();

            dialog = new PromoOverlayDialog(context) {
                @Override
                protected String getUrl() {
                    return url;
                }
            };
            dialog.setCancelable(false);
            dialog.show();
            return dialog;
        }
        return null;
    }

    /**
     * retrieve url string for loading
     * @return url string
     *
     */
    protected abstract String getUrl();

    /**
     * handle deep link request
     * @param url
     */
    protected void onDeepLink(final String url) {

    }

    /**
     * Called when the close button is tapped, just before dismiss.
     */
    protected void onCloseClicked() {

    }

    /**
     * Called for a login_instagram link, just before dismiss.
     */
    protected void onShowInstagramLogin() {

    }

}

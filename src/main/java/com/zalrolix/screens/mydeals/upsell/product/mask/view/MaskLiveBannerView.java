/*
 * Draws banner text lines, and for any line containing the circled-i marker turns the tail of the
 * text into a colored, non-underlined link. Tapping the link opens a cancelable PromoWebDialog.
 * The dialog's page is chosen first by region and then by the app's product type. If nothing
 * matched, fallback pages are chosen by product type, and PreferenceManager appends extra
 * parameters before the dialog loads the page. Text without the marker is left alone: this
 * override sets nothing on the view and does not call the superclass method.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.PromoWebDialog;

public class MaskLiveBannerView extends LiveBannerView {
    public MaskLiveBannerView(Context context) {
        super(context);
    }

    public MaskLiveBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskLiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onTextViewAdd(TextView textView, String text, String highlightColorStr){
        // Only text containing the marker is styled; every other line returns without touching the
        // TextView.
        if (text.contains("\u24d8")) {
            // The span runs to the end of this builder, so it also covers the two spaces appended
            // here.
            SpannableStringBuilder spanText = new SpannableStringBuilder(text + "  ");
            // A transparent highlight color keeps the pressed link from drawing a colored
            // highlight background behind the text.
            textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The highlight color is set to transparent again at click time, before the
                    // dialog opens.
                    textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
                    // The cast needs the view's context to be an Activity; any other context
                    // throws ClassCastException on tap.
                    PromoWebDialog dialog = new PromoWebDialog((Activity) getContext(),false) {
                        @Override
                        protected String getUrl() {
                            // An empty string means no region and product pair matched, and it
                            // triggers the fallback chain below. Example: US region with
                            // FreePrints matches nothing in the US branch, and it is neither
                            // InkCards nor FPCards, so it gets the generic US page.
                            String url = "";
                            if (RegionUtils.isUS()){
                                if (AppConfig.getAppName() == ProductType.PhotoBooks){
                                    url = "https://www.notices.example/pages/maskNoticePBUSMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.PhotoTitles){
                                    url = "https://www.notices.example/pages/maskNoticePTUSMydeal.html";
                                }
                            }else if (RegionUtils.isFR()){
                                if (AppConfig.getAppName() == ProductType.PhotoBooks){
                                    url = "https://www.notices.example/pages/maskNoticePBFRMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.PhotoTitles){
                                    url = "https://www.notices.example/pages/maskNoticePTFRMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.FreePrints){
                                    url = "https://www.notices.example/pages/maskNoticeFPFRMydeal.html";
                                }
                            }else if (RegionUtils.isIT()){
                                if (AppConfig.getAppName() == ProductType.PhotoTitles){
                                    url = "https://www.notices.example/pages/maskNoticePTITMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.PhotoBooks){
                                    url = "https://www.notices.example/pages/maskNoticePBITMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.FreePrints){
                                    url = "https://www.notices.example/pages/maskNoticeFPITMydeal.html";
                                }
                            } else if (RegionUtils.isIT()){
                                // Every region checked above, along with any other region, falls
                                // through to this final branch.
                                if (AppConfig.getAppName() == ProductType.PhotoTitles){
                                    url = "https://www.notices.example/pages/maskNoticePTITMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.PhotoBooks){
                                    url = "https://www.notices.example/pages/maskNoticePBITMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.FreePrints){
                                    url = "https://www.notices.example/pages/maskNoticeFPITMydeal.html";
                                }
                            }else {
                                if (AppConfig.getAppName() == ProductType.FreePrints){
                                    // In the default region branch, FreePrints alone picks between
                                    // two pages, based on McMaskManager's mask flag.
                                    if (McMaskManager.getInstance().isMcMask()){
                                        url = "https://www.notices.example/pages/maskNoticeEu.html";
                                    }else{
                                        url = "https://www.notices.example/pages/maskNoticeEuMydeal.html";
                                    }
                                }else if (AppConfig.getAppName() == ProductType.PhotoBooks){
                                    url = "https://www.notices.example/pages/maskNoticePBUKMydeal.html";
                                }else if (AppConfig.getAppName() == ProductType.PhotoTitles){
                                    url = "https://www.notices.example/pages/maskNoticePTUKMydeal.html";
                                }
                            }
                            // This runs for any region whose branch left the url empty, for
                            // example InkCards or FPCards in every region.
                            if ("".equals(url)){
                                if (AppConfig.getAppName() == ProductType.InkCards){
                                    url = "https://www.notices.example/pages/maskNoticeINKMydeal.html";
                                }
                                else if (AppConfig.getAppName() == ProductType.FPCards){
                                    url = "https://www.notices.example/pages/maskNoticeFCUKMydeal.html";
                                }
                                else {
                                    url = "https://www.notices.example/pages/maskNoticeUs.html";

                                }
                            }
                            // The chosen page always gets PreferenceManager's additional
                            // parameters appended, including the fallback pages.
                            return PreferenceManager.getInstance().appendAdditionalParams(url);
                        }
                    };
                    // Being cancelable lets the user dismiss the dialog with back or an outside
                    // tap.
                    dialog.setCancelable(true);
                    dialog.show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Only the underline is turned off here, so the color comes from the
                    // ForegroundColorSpan over the same range.
                    ds.setUnderlineText(false); // no underline
                }
            };
            // needed for the clickable span to receive clicks
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The span starts two characters before the marker, or at the start of the text when
            // the marker sits at index 0 or 1.
            spanText.setSpan(clickableSpan, Math.max(0, text.indexOf("\u24d8") - 2), spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The color span covers the same range as the click span. Example: for "Mask ⓘ"
            // (length 6, marker at index 5), both spans start at 3 and end at 8, covering "k ⓘ"
            // plus the two appended spaces.
            spanText.setSpan(new ForegroundColorSpan(CommonUtils.colorWithHexString(highlightColorStr)), Math.max(0, text.indexOf("\u24d8") - 2), spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The builder replaces the view's text, so both spans take effect only once it is set
            // here.
            textView.setText(spanText);
        }
    }
}

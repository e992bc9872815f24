/*
 * A shamrock-themed mug upsell screen built on the inherited mug design screen, adding a top
 * banner, a front/back toggle label and a price label per pattern. onCreateView lets the parent
 * inflate the layout and then starts the banner load. initPageView runs from the banner callbacks,
 * or directly when there is no banner URL. A page-change listener and a click listener on the
 * toggle label keep the label and the pager's current page in step. Pattern prices come from the
 * shared McShamRockManager parameter, or from the first SKU's price difference when that parameter
 * has no JSON.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamRockManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamRockParam;
import com.zalrolix.views.LiveBannerView;

import org.json.JSONObject;

public class ShamrockMugUpsellFragment extends MugUpsellFragment {
    private static final String TAG6 = ShamrockMugUpsellFragment.class.getSimpleName();
    protected ImageView bannerImage;
    protected TextView priceText;
    protected TextView changeViewText;
    protected LinearLayout radioLayout;

    @Override
    protected int getContentView() {
        return AppResources.Layout2.fragment_upsell_mug_shamrock;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without valid product info no view is returned and none of the views below are looked
        // up.
        if (!hasValidProductInfo()) {
            return null;
        }
        // The parent inflates the layout named by getContentView; viewPager, used next, is a field
        // inherited from it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);


        bannerImage = rootView.findViewById(AppResources.Id.image_banner);
        loadSampleImage();


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The label names the other page: on page 0 it shows the back text, which the
                // click handler maps to page 1, and on page 1 it shows the front text, which maps
                // back to page 0.
                switch (position) {
                    case 0:
                        changeViewText.setText(AppResources.DialogTextId.TXT_VIEW_BACK);
                        break;
                    case 1:
                        changeViewText.setText(AppResources.DialogTextId.TXT_VIEW_FRONT);
                        break;
                    default:
                        break;
                }
                refreshViewPagerItemView(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        priceText = rootView.findViewById(AppResources.Id.txt_price);
        chooseBackLayout = rootView.findViewById(AppResources.Id.choose_back_layout);
        colorLayout = rootView.findViewById(AppResources.Id.select_color_layout);
        patternLayout = rootView.findViewById(AppResources.Id.select_pattern_layout);
        changeViewText = rootView.findViewById(AppResources.Id.txt_change_layout);
        changeViewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target page is picked by matching the shown text against the two strings,
                // ignoring case, so any new label text must also be added here or clicks will do
                // nothing.
                String changeViewName = changeViewText.getText().toString();
                if (!TextUtils.isEmpty(changeViewName)) {
                    if (changeViewName.equalsIgnoreCase(getString(AppResources.DialogTextId.TXT_VIEW_FRONT))) {
                        viewPager.setCurrentItem(0);
                    } else if (changeViewName.equalsIgnoreCase(getString(AppResources.DialogTextId.TXT_VIEW_BACK))) {
                        viewPager.setCurrentItem(1);
                    }
                }
            }
        });

        radioLayout = rootView.findViewById(AppResources.Id.layout_radio);
        // The radio row is hidden here and again on every refreshRadioButton, so it never shows on
        // this screen.
        hideRadioLayout();

        return rootView;
    }

    @Override
    protected void trackView() {
        McMenuTracker.trackMcMenuDesignView("design_mug");
        McMenuTracker.ampTrackMcMenuDesignView();
    }

    private void loadSampleImage() {
        // The top margin is set from product info before any banner content arrives.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
        String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(url)) {
            // Only URLs ending exactly in jpg, jpeg or png take the image path; the check is
            // case-sensitive, so a URL ending in ".JPG" goes to the JSON request instead.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(url, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        // With a null bitmap the existing layout params are reapplied unchanged.
                        if (loadedImage != null) {
                            params.width = CommonUtils.getScreenWidth(getActivity());
                            // Height keeps the bitmap's aspect ratio at full screen width,
                            // multiplying before dividing to limit integer loss: width 1080 and a
                            // 600x300 bitmap give 1080*300/600 = 540.
                            params.height = (CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth());
                        }
                        view.setLayoutParams(params);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        initPageView();
                    }
                });
            } else {
                // A non-image banner URL returns a JSON description of a live banner
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // A null context means the fragment is detached, so the banner is skipped,
                        // but initPageView below still runs.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView bannerView = new LiveBannerView(getContext());
                            if (data != null) {
                                // Only a "value" object replaces the image banner; any other reply
                                // leaves bannerImage visible.
                                JSONObject valueObj = data.optJSONObject("value");
                                if (valueObj != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    bannerView.updateBannerTitle(valueObj);
                                    bannerView.setLayoutParams(bannerParams);
                                    ((ViewGroup) rootView.findViewById(AppResources.Id.banner_layout)).addView(bannerView);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed request still initialises the pages, so the screen does not
                        // depend on the banner.
                        initPageView();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }


        } else {
            initPageView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume with allowPageHighlight false only sets the flag; later resumes resync
        // the label with the page the pager is on.
        if (allowPageHighlight) {
            int pos = viewPager.getCurrentItem();
            switch (pos) {
                case 0:
                    changeViewText.setText(AppResources.DialogTextId.TXT_VIEW_BACK);
                    break;
                case 1:
                    changeViewText.setText(AppResources.DialogTextId.TXT_VIEW_FRONT);
                    break;
                default:
                    break;
            }
        } else {
            allowPageHighlight = true;
        }
    }

    @Override
    protected void refreshRadioButton() {
        // The row is hidden first, then the colour buttons are rebuilt, and last the overlay is
        // redrawn.
        hideRadioLayout();
        initColorButton();
        updateCurrentOverlay(true);
    }

    private void hideRadioLayout() {
        radioLayout.setVisibility(View.GONE);
    }

    @Override
    protected boolean showDefaultPriceText() {
        return false;
    }

    @Override
    protected TextView initPrice(ViewGroup vg) {
        // This local view shadows the priceText field; a new one is built for each pattern
        // ViewGroup, on one line, auto-sized from 8 to 18 sp in 1 sp steps, and it starts
        // invisible.
        AppCompatTextView priceText = new AppCompatTextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        priceText.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(priceText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(priceText, 8, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        priceText.setGravity(Gravity.CENTER);
        priceText.setVisibility(View.INVISIBLE);
        priceText.setLayoutParams(params);
        // The ViewGroup's tag must be a String naming the pattern; it forms the key, for example
        // tag "gold" reads "price_gold".
        String position = (String) vg.getTag();
        McShamRockParam param = McShamRockManager.getInstance().getMcShamRockParam();
        if (param != null) {
            // -1 means no price is known, which leaves the text empty
            int priceValue = -1;
            if (TextUtils.isEmpty(param.getJsonString())) {
                JSONObject priceDiffJson = MyDealsUpsellManager.getInstance().getProductInfo()
                        .getSkus().get(0).getPriceDiff();
                if (priceDiffJson != null) {
                    // A missing key reads as 0 here, which displays as free.
                    priceValue = priceDiffJson.optInt("price_" + position, 0);
                }
            } else {
                try {
                    JSONObject json = new JSONObject(param.getJsonString());
                    // The price is the extra cost over white: price_gold 5 and price_white 3 give
                    // 2; missing keys read as 0.
                    int priceImage = json.optInt("price_" + position);
                    int priceWhite = json.optInt("price_white");
                    priceValue = priceImage - priceWhite;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Zero shows the free text, a negative value leaves the label blank, and a positive
            // value shows a plus sign, the currency symbol and the amount, for example "+S2" for
            // symbol S and value 2.
            if (priceValue == 0) {
                priceText.setText(AppResources.DialogTextId.TXT_FREE);
                priceText.setTextColor(ContextCompat.getColor(getActivity(), AppResources.ColorRes.shamrock_black_price));
            } else if (priceValue < 0) {
                priceText.setText("");
            } else {
                priceText.setText(String.format("+%s%d", CountryUtils.getCurrencySymbol(), priceValue));
                priceText.setTextColor(ContextCompat.getColor(getActivity(), AppResources.ColorRes.shamrock_black_price));
            }
        }
        // When the parameter is null the label is returned with no text and still invisible.
        return priceText;
    }
}

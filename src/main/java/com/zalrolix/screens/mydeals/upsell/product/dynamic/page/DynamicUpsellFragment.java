/*
 * A product design screen: it finds the design item for its templateId, sets up the banner,
 * purchase button, "no thanks" link and quantity picker from a UI config, and then builds a
 * PCUView inside the content area once that area has a measured size. Control runs onCreateView →
 * loadBanner (or straight to refreshPCUView) → a Handler post → contentLayout.post →
 * updateContentView, whose listener enables the controls, reveals the overlay caption row and
 * handles photo and caption taps. State is shared through the DynamicItemManager,
 * DynamicProductConfig and MyDealsUpsellManager singletons, all keyed by templateId, so
 * setTemplateId must run before the view is created. A purchase checks photos, then captions, then
 * either hands off to UpsellButtonHandler or adds an order. The orderPending flag is set by
 * doAddOrder or cleanSelectedUpsellItem and consumed on the next resume or unhide.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Product;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPcuBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory.DynamicControlLayoutHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory.UpsellButtonHandler;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.devicedata.ColorStateListKt;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.ValuePickerDialog;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Also acts as the CleanUpsellListener for MyDealsUpsellManager: cleanSelectedUpsellItem only
 * raises orderPending, and doRemoveOrder unregisters the listener again.
 */
public class DynamicUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG  = DynamicUpsellFragment.class.getSimpleName();
    /**
     * Replaced on every updateContentView run and null until the content area has first been
     * measured; the photo-tap listener reads this field rather than the callback's view argument.
     */
    public volatile PCUView pcuView;
    /**
     * Cast in onAttach, so the host activity must be an MDUpsellTemplateActivity or attaching
     * throws ClassCastException.
     */
    public MDUpsellTemplateActivity activity;
    protected RelativeLayout bannerLayout;
    private LinearLayout quantityLayout;
    private TextView quantityText;
    private TextView quantityLabel;
    private TextView noThanksText;
    private RelativeLayout contentLayout;
    private LinearLayout controlLayout;
    private AppCompatButton purchaseButton;
    private ImageView bannerImage;
    /**
     * Set true by doAddOrder and cleanSelectedUpsellItem, and cleared only after doRemoveOrder has
     * run in onResume or onHiddenChanged, so the removal work runs once per raise.
     */
    private boolean orderPending = false;

    /**
     * Key for every item, template and layout lookup in this class; set through setTemplateId,
     * never by this class itself.
     */
    private String templateId;
    /**
     * Resolved once, when the fragment is constructed, from the "designer" cell. If it is null,
     * onCreateView skips banner, button, no-thanks and control setup and makes no refreshPCUView
     * call, so the design area is only built later, when onHiddenChanged shows the fragment.
     */
    public DynamicUiConfig uiCell = DynamicProductConfig.getInstance().getUiCell("designer");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MDUpsellTemplateActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        // Clears the helper singleton's state, which was filled with this fragment in
        // initDynamicControlLayout.
        DynamicControlLayoutHelper.INSTANCE.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // save the edit
        DynamicItemManager.getInstance().saveDynamicItemToFile(this.templateId);
    }

    @Override
    protected void release() {
        super.release();
        // Drops the inherited adapter reference before asking the VM to collect garbage.
        pagerAdapter = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the photo check so the quantity controls and purchase button match the item's
        // current photo list after the pause.
        setControlsEnabled(this.pcuView);
        // Re-reads the item so the quantity text and tag reflect any quantity stored while paused.
        updateQuantityDisplay(DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId));
        DynamicControlLayoutHelper.INSTANCE.refreshView(this);
        // Pending order work runs only after the controls are refreshed, and the flag is cleared
        // so it cannot run twice.
        if (orderPending) {
            doRemoveOrder();
            orderPending = false;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every step is inside this try, so any exception is printed and the remaining steps of
        // that pass are skipped.
        try {
            if (!hidden) {
                setControlsEnabled(this.pcuView);
                if (orderPending) {
                    doRemoveOrder();
                    orderPending = false;
                }
                DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
                skuInfo = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
                // DynamicProductConfig is one shared instance, so the template id, item uid and
                // sku key are written again each time this fragment becomes visible; doAddOrder
                // later reads them back from it.
                DynamicProductConfig.getInstance().setTemplateId(this.templateId);
                DynamicProductConfig.getInstance().setDynamicItemId(dynamicItem.getUid());
                DynamicProductConfig.getInstance().setSkuKey(skuInfo.getKey());
                // The caption row is rebuilt invisible here and is made visible again by
                // onLoadingComplete after refreshPCUView builds the new view.
                buildSocksOverlayDesc();
                refreshPCUView();
                DynamicControlLayoutHelper.INSTANCE.refreshView(this);
            } else { // save the edit
                // Hiding saves the item the same way onPause does.
                DynamicItemManager.getInstance().saveDynamicItemToFile(this.templateId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without valid product info no view is created, and every view field stays null.
        if (!hasValidProductInfo())
            return null;

        rootView = inflater.inflate(AppResources.LayoutRes.fragment_upsell_dynamic, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        this.quantityLayout = rootView.findViewById(AppResources.Id.choose_quantity_layout);
        this.quantityText = rootView.findViewById(AppResources.Id.choose_quantity);
        this.quantityLabel = rootView.findViewById(AppResources.Id.choose_quantity_text);
        this.noThanksText = rootView.findViewById(AppResources.Id.txt_nothanks);
        this.contentLayout = rootView.findViewById(AppResources.Id.layout_content);
        this.purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        this.controlLayout = rootView.findViewById(AppResources.Id.dynamic_control_layout);
        bannerLayout = rootView.findViewById(AppResources.Id.banner_layout);
        bannerImage = rootView.findViewById(AppResources.Id.image_banner);
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        // Only the first sku of the product is used on this screen.
        skuInfo = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
        DynamicProductConfig.getInstance().setTemplateId(this.templateId);
        DynamicProductConfig.getInstance().setDynamicItemId(dynamicItem.getUid());
        DynamicProductConfig.getInstance().setSkuKey(skuInfo.getKey());
        // Each block below reads its own enabled flag, so a disabled style hides its view rather
        // than leaving it in its layout state.
        if (uiCell != null) {
            // loadBanner calls refreshPCUView itself once its banner work finishes, so the design
            // view is laid out below a banner of its final height; with no banner the view is
            // built straight away.
            if ((uiCell.bannerStyle.enabled)) {
                loadBanner();
            } else {
                bannerImage.setVisibility(View.GONE);
                refreshPCUView();
            }
            if ((uiCell.ctaButtonStyle.enabled)) {
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButton.setText(uiCell.ctaButtonStyle.text);
                if (!TextUtils.isEmpty(uiCell.ctaButtonStyle.color))
                    ViewCompat.setBackgroundTintList(purchaseButton, ColorStateListKt.createColorStateList(CommonUtils.colorWithHexString(uiCell.ctaButtonStyle.color), activity.getResources().getColor(AppResources.ColorRes.pcu_button_disable)));
                // Starts disabled; setControlsEnabled enables it once the item has at least one
                // photo.
                purchaseButton.setEnabled(false);
                purchaseButton.setOnClickListener(this::onPurchaseClick);
            } else {
                purchaseButton.setVisibility(View.GONE);
            }
            if ((uiCell.noThanksStyle.enabled)) {
                noThanksText.setVisibility(View.VISIBLE);
                noThanksText.setTextColor(CommonUtils.colorWithHexString(uiCell.noThanksStyle.color));
                noThanksText.setText(uiCell.noThanksStyle.text);
                noThanksText.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
                noThanksText.getPaint().setAntiAlias(true);
                // A method reference to onNoThanksClick, which decides between a cancel dialog and
                // leaving.
                noThanksText.setOnClickListener(this::onNoThanksClick);
            } else {
                // INVISIBLE rather than GONE, so the link's space in the layout is kept.
                noThanksText.setVisibility(View.INVISIBLE);
            }
            // The helper receives this fragment, the UI cell and the container; onResume and
            // onHiddenChanged ask it to refresh against the same fragment.
            DynamicControlLayoutHelper.INSTANCE.initDynamicControlLayout(this, uiCell, controlLayout, null);
        }
        updateQuantityDisplay(dynamicItem);
        buildSocksOverlayDesc();
        return rootView;
    }

    private void onPurchaseClick(View v) {
        // Short-circuit order matters: captions are only checked once all photos are in, and
        // checkCaptionsEdited returns true when it has shown a warning, which stops the purchase.
        if (canProceedWithPhotos() && !checkCaptionsEdited()) {
            DynamicProductConfig.PcuConfig pcuConfig = DynamicProductConfig.getInstance().getDynamicPCU();
            // An empty ctaButtonUrl hands the click to UpsellButtonHandler; otherwise the order is
            // added here and the activity navigates only if doAddOrder succeeded.
            if (TextUtils.isEmpty(pcuConfig.ctaButtonUrl)) {
                UpsellButtonHandler.INSTANCE.onClick(this);
            } else {
                // take to giftblanket PO
                if (doAddOrder()) {
                    activity.jumpToGiftBlanketPO(this.getTemplateId());
                }
            }
        }
    }

    private void onNoThanksClick(View v) {
        if (activity == null) return;
        // A selected cart item or at least one added order item means there is something to
        // discard, so the activity's cancel dialog is shown instead of leaving directly.
        if (MyDealsUpsellManager.getInstance().getSelectedCartItem() != null || DynamicItemManager.getInstance().getAddedOrderItems().size() > 0) {
            activity.showCancelDlg();
        } else {
            // With nothing added, a sku flagged by isIs_pca returns via backFromPCA; any other
            // case, including a null skuInfo, refuses the upsell.
            if (skuInfo != null && skuInfo.isIs_pca())
                activity.backFromPCA();
            else
                activity.refuseUpsell();
        }
    }

    private void updateQuantityDisplay(DynamicItem dynamicItem) {
        // The label is "<quantity> <name>"; for example a stored quantity of 3 shows "3 " plus
        // productNamePlural, 1 shows productNameSingular, and with no config only the number and a
        // space.
        DynamicProductConfig.PcuConfig pcuConfig = DynamicProductConfig.getInstance().getDynamicPCU();
        if (dynamicItem != null) {
            // The item's own sku key is used if set, else the first product sku's key;
            // onQuantityPicked writes with the same rule.
            int quantity = dynamicItem.getQuantity(TextUtils.isEmpty(dynamicItem.getSkuKey()) ? skuInfo.getKey() : dynamicItem.getSkuKey());
            if (quantity == 0) {
                // A stored 0 is shown and tagged as 1, so the picker and doAddOrder never start
                // from zero.
                quantity = 1;
            }
            quantityText.setText(quantity + " " + (pcuConfig != null ? (quantity > 1 ? pcuConfig.productNamePlural : pcuConfig.productNameSingular) : ""));
            // The tag holds the number as an Integer; showQuantityPicker and doAddOrder parse it
            // back with toString and parseInt.
            quantityText.setTag(quantity);
        } else {
            quantityText.setText("1 " + (pcuConfig != null ? pcuConfig.productNameSingular : ""));
            quantityText.setTag(1);
        }
        // The lambda captures this call's config and item; each call replaces the listener.
        quantityLayout.setOnClickListener(v -> showQuantityPicker(pcuConfig, dynamicItem, v));
        // Visibility changes only when the UI cell defines a "qty_picker" style; otherwise the
        // layout's own visibility stays.
        if (uiCell != null && uiCell.styles.containsKey("qty_picker")) {
            quantityLayout.setVisibility(Objects.requireNonNull(uiCell.styles.get("qty_picker")).enabled ? View.VISIBLE : View.GONE);
        }
    }

    private void showQuantityPicker(DynamicProductConfig.PcuConfig pcuConfig, DynamicItem dynamicItem, View v) {
        ValuePickerDialog quantityPicker = new ValuePickerDialog();
        quantityPicker.setResultListener((quantity, type) -> onQuantityPicked(pcuConfig, dynamicItem, quantity, type));
        Bundle bundle = new Bundle();
        // The dialog opens at the currently shown quantity, read from the tag set by
        // updateQuantityDisplay or onQuantityPicked.
        bundle.putInt("count", Integer.parseInt(quantityText.getTag().toString()));
        bundle.putString("type", "count");
        quantityPicker.setArguments(bundle);
        quantityPicker.setDialogTitle(AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
        // Shown with the tag "SizeAndCountPickerDialog"; its result arrives through the listener
        // set above.
        quantityPicker.show(getFragmentManager(), "SizeAndCountPickerDialog");

    }

    private void onQuantityPicked(DynamicProductConfig.PcuConfig pcuConfig, DynamicItem dynamicItem, int quantity, String type) {
        // The same singular/plural rule as updateQuantityDisplay; a pick of 2 gives "2 " plus
        // productNamePlural.
        quantityText.setText(quantity + " " + (pcuConfig != null ? (quantity > 1 ? pcuConfig.productNamePlural : pcuConfig.productNameSingular) : ""));
        quantityText.setTag(quantity);
        // An item with its own sku key stores the plain quantity; otherwise it is stored under the
        // first product sku's key, matching how updateQuantityDisplay reads it.
        if (!TextUtils.isEmpty(dynamicItem.getSkuKey())) {
            dynamicItem.setQuantity(quantity);
        } else {
            dynamicItem.setQuantity(skuInfo.getKey(), quantity);
        }
    }

    private void updateContentView(int contentWidth, int contentHeight) {
        // Before the first layout pass the content area reports 0 by 0, and nothing is built;
        // refreshPCUView's posting is what gets this called after layout.
        if (contentWidth <= 0 || contentHeight <= 0) return;
        this.contentLayout.getLayoutParams().width = contentWidth;
        this.contentLayout.getLayoutParams().height = contentHeight;
        // Clears the previous PCUView so each refresh replaces the design instead of stacking a
        // second one.
        this.contentLayout.removeAllViews();
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        Template template = DynamicProductConfig.getInstance().getTemplate(this.templateId);
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        // A missing template or layout leaves the area empty, with the size already applied.
        if (template == null || layout == null)
            return;
        int width = template.getWidth();
        int height = template.getHeight();
        ImageInfo imageInfo;
        // A layout naming its own overlay uses that one; otherwise an overlay is picked by the
        // template's width and height.
        if (!TextUtils.isEmpty(layout.getOverlay())) {
            imageInfo = DynamicProductConfig.getInstance().getOverlay(layout.getOverlay());
        } else {
            imageInfo = DynamicProductConfig.getInstance().getOverlay(width, height);
        }
        if (imageInfo == null) return;
        String mOverlayString = imageInfo.url;
        UpsellTemplate templates = new UpsellTemplate();
        // The overlay's size, crop rectangle and margins are carried to the builder in an
        // UpsellTemplate, together with the overlay URL and the measured content size.
        templates.widthValue = (int) imageInfo.width;
        templates.heightValue = (int) imageInfo.height;
        //get overlay layout crop rect info
        templates.cropRect = new RectF(imageInfo.left, imageInfo.top, imageInfo.right, imageInfo.bottom);
        templates.extras = imageInfo.margins;
        final HashMap viewParamsMap = DynamicPcuBuilder.getInstance().getViewParamsMap(this.templateId, mOverlayString, contentWidth, contentHeight, templates);
        // The photo and caption slot ids for the item's template and layout become the tags the
        // view reports back in onClickPhoto, onClickCaption and onImageChanged.
        ArrayList<String> photoTagList = DynamicPcuBuilder.getInstance().getPhotoSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        ArrayList<String> captionTagList = DynamicPcuBuilder.getInstance().getCaptionSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        PCUView.TemplateFlags mFlags = new PCUView.TemplateFlags(true, true, true, true);
        pcuView = DynamicPcuBuilder.getInstance().initView(getActivity(), this.templateId, viewParamsMap, photoTagList, captionTagList, mFlags, new PCUView.PCUViewListener() {
                    @Override
                    public void onLoadingStarted(PCUView view) {
                        // Editing, enabling and touch are switched on as soon as loading starts.
                        view.setEditable(true);
                        view.setEnabled(true);
                        view.enableTouch(true);
                    }

                    @Override
                    public void onLoadingFailed(PCUView view) {

                    }

                    @Override
                    public void onLoadingComplete(PCUView view) {
                        // The photo check runs again once loading completes, and the caption row
                        // is then sized to the "overlay_layout" width; that entry is expected in
                        // viewParamsMap as a PCUView.ViewParams.
                        setControlsEnabled(view);
                        showSocksOverlayDesc(((PCUView.ViewParams) viewParamsMap.get("overlay_layout")).width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    @Override
                    public void onClickPhoto(PCUView view, String tag) {
                        // Opens the picker in single-choice, no-duplicate mode for the tapped slot
                        // tag, passing the current pcuView and content area; the photo loading
                        // callbacks are left empty.
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE, contentLayout, pcuView, templateId, tag, new PCUPhotoView.PhotoLoadingListener() {
                            @Override
                            public void onPhotoLoadingStarted(PCUPhotoView photoView) {
                            }

                            @Override
                            public void onPhotoLoadingComplete(PCUPhotoView photoView) {
                            }

                            @Override
                            public void onPhotoLoadingFailed(PCUPhotoView photoView) {
                            }
                        });
                        Product product = MyDealsUpsellManager.getInstance().getProductInfo();
                        Sku sku = null;
                        // The tracking parameters use the first sku when there is one, and nulls
                        // otherwise.
                        if (product != null && product.getSkus() != null && product.getSkus().size() > 0) {
                            sku = product.getSkus().get(0);
                        }
                        String trackParams = AnalyticsTracker.getInstance().getTrackParams(MyDealsUpsellManager.getInstance().getTrackingSource(), MyDealsUpsellManager.getInstance().getOriginalOrderId(), sku != null ? sku.getConfiguration() : null, sku != null ? sku.getKey() : null);
                        AnalyticsTracker.getInstance().trackEvent("add_photo", "dynamic_designer", trackParams, null);
                    }

                    @Override
                    public void onClickCaption(PCUView view, String tag) {
                        // An empty tag is ignored; any other tag opens text editing for that slot
                        // at index 0.
                        if (!TextUtils.isEmpty(tag))
                            activity.jumpToTextEdit(getTemplateId(), 0, tag);
                    }

                    @Override
                    public void onImageChanged(PCUView view, String tag, MDPhotoEditHelper photoEditHelper) {
                        // Stores the relative edit data on the photo for that slot tag, in the
                        // item captured when this view was built; a tag with no photo is ignored.
                        DynamicPhoto photo = dynamicItem.getPhoto(tag);
                        if (photo != null) {
                            photo.setEditInfo(photoEditHelper.getRelativeMeta());
                        }
                    }
                }

        );
        // The new view is the only child of the content area, sized earlier in this method.
        contentLayout.addView(pcuView);
    }

    private void loadBanner() {
        // The banner's top margin is set before anything loads, whichever banner type is used.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        // A designBanner set on the UI cell takes precedence over the product's banner URL.
        if (uiCell != null && !TextUtils.isEmpty(uiCell.bannerStyle.designBanner)) {
            bannerUrl = uiCell.bannerStyle.designBanner;
        }
        if (!TextUtils.isEmpty(bannerUrl)) {
            // URLs ending in jpg, jpeg or png load as images; any other URL is treated as a JSON
            // banner description.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUrl, View view, Bitmap bitmap) {
                        RelativeLayout.LayoutParams paramsBanner = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (bitmap != null) {
                            paramsBanner.width = CommonUtils.getScreenWidth(getActivity());
                            // Scales the banner to the screen width while keeping its aspect
                            // ratio; for example a 1080-pixel screen and an 800 by 400 bitmap give
                            // 1080 * 400 / 800 = 540 pixels high. Multiplying before dividing
                            // keeps integer precision.
                            paramsBanner.height = CommonUtils.getScreenWidth(getActivity()) * bitmap.getHeight() / bitmap.getWidth();
                        }
                        view.setLayoutParams(paramsBanner);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // The design area is only built after the banner has its final height, so
                        // its measured size accounts for the banner.
                        refreshPCUView();
                    }
                });
            } else {
                JSONObject bannerJson = null;
                // The workflow picks both the URL variant and the cached JSON: add-another drops
                // "_designer" and uses "normal", free swaps it for "_free" and uses "free", and
                // otherwise "_designer" is dropped unless the URL contains "giftblanket", again
                // using "normal".
                if (DynamicUpsellState.getInstance().isAddAnotherWorkflow()) {
                    bannerUrl = bannerUrl.replace("_designer", "");
                    bannerJson = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                } else if (DynamicUpsellState.getInstance().isFreeProduct()) {
                    bannerUrl = bannerUrl.replace("_designer", "_free");
                    bannerJson = DynamicProductConfig.getInstance().getBannerJsons().get("free");
                } else {
                    if (!bannerUrl.contains("giftblanket")) {
                        bannerUrl = bannerUrl.replace("_designer", "");
                    }
                    bannerJson = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                }
                // A cached JSON banner is drawn at once with no request; otherwise the JSON is
                // fetched from the adjusted URL.
                if (bannerJson != null) {
                    RelativeLayout.LayoutParams paramsBanner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    MaskLiveBannerView maskLiveBannerView = new MaskLiveBannerView(getContext());
                    bannerImage.setVisibility(View.GONE);
                    maskLiveBannerView.updateBannerTitle(bannerJson);
                    maskLiveBannerView.setLayoutParams(paramsBanner);
                    bannerLayout.addView(maskLiveBannerView);
                    refreshPCUView();
                } else {
                    ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // The banner is only added while the fragment still has a context, and
                            // only from the response's "value" object; refreshPCUView runs in
                            // every success case regardless.
                            if (getContext() != null) {
                                RelativeLayout.LayoutParams paramsBanner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                MaskLiveBannerView maskLiveBannerView = new MaskLiveBannerView(getContext());
                                if (jsonObject != null) {
                                    JSONObject valueJson = jsonObject.optJSONObject("value");
                                    if (valueJson != null) {
                                        bannerImage.setVisibility(View.GONE);
                                        maskLiveBannerView.updateBannerTitle(valueJson);
                                        maskLiveBannerView.setLayoutParams(paramsBanner);
                                        bannerLayout.addView(maskLiveBannerView);
                                    }
                                }
                            }
                            refreshPCUView();
                        }

                        @Override
                        public void onFailure(String msg) {
                            // A failed request still builds the design area, just without a
                            // banner.
                            refreshPCUView();
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }
            }
        } else {
            // No banner URL at all: the design area is built immediately.
            refreshPCUView();
        }
    }

    // Show front/back text on socks overlay
    private void buildSocksOverlayDesc() {
        // Builds two equal columns (width 0, weight 1 each) under the overlay, each with a bold
        // title over a small description, only when the "socks_overlay_desc" style is present and
        // enabled.
        if (uiCell != null && uiCell.styles.containsKey("socks_overlay_desc") && uiCell.styles.get("socks_overlay_desc").enabled) {
            LinearLayout descLayout = rootView.findViewById(AppResources.Id.desc_layout);
            // Existing children are removed so rebuilding on each unhide does not add a second
            // row.
            descLayout.removeAllViews();
            descLayout.setGravity(Gravity.CENTER);
            LinearLayout outerLayout = new LinearLayout(getContext());
            outerLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout frontLayout = new LinearLayout(getContext());
            frontLayout.setOrientation(LinearLayout.VERTICAL);
            frontLayout.setGravity(Gravity.CENTER);
            TextView frontText1 = new TextView(getContext());
            frontText1.setText(AppResources.DialogTextId.TXT_SOCKS_FRONT);
            frontText1.setTypeface(null, Typeface.BOLD);
            frontText1.setGravity(Gravity.CENTER);
            TextView frontText2 = new TextView(getContext());
            frontText2.setTextSize(12);
            frontText2.setText(AppResources.DialogTextId.TXT_SOCKS_BACK_DESC);
            frontText2.setGravity(Gravity.CENTER);
            // The front column's description is INVISIBLE but keeps its space, so both columns
            // have the same height and their titles line up.
            frontText2.setVisibility(View.INVISIBLE);
            frontLayout.addView(frontText1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            frontLayout.addView(frontText2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout backLayout = new LinearLayout(getContext());
            backLayout.setOrientation(LinearLayout.VERTICAL);
            backLayout.setGravity(Gravity.CENTER);
            TextView backText1 = new TextView(getContext());
            backText1.setText(AppResources.DialogTextId.TXT_SOCKS_BACK);
            backText1.setTypeface(null, Typeface.BOLD);
            backText1.setGravity(Gravity.CENTER);
            TextView backText2 = new TextView(getContext());
            backText2.setTextSize(12);
            backText2.setText(AppResources.DialogTextId.TXT_SOCKS_BACK_DESC);
            backText2.setGravity(Gravity.CENTER);
            backLayout.addView(backText1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            backLayout.addView(backText2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            outerLayout.addView(frontLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            outerLayout.addView(backLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLayout.gravity = Gravity.CENTER;
            descLayout.addView(outerLayout, paramsLayout);
            // The row stays invisible until showSocksOverlayDesc sizes it after the design view
            // finishes loading.
            descLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void showSocksOverlayDesc(int descWidth, int descHeight) {
        // Uses the same style check as buildSocksOverlayDesc, so it only shows a row that method
        // built.
        if (uiCell != null && uiCell.styles.containsKey("socks_overlay_desc") && uiCell.styles.get("socks_overlay_desc").enabled) {
            LinearLayout mTextLayout = rootView.findViewById(AppResources.Id.desc_layout);
            // The width is the overlay view's width, so each half-width column sits under one half
            // of the overlay; the cast expects desc_layout's parent to be a LinearLayout.
            mTextLayout.getLayoutParams().width = descWidth;
            mTextLayout.getLayoutParams().height = descHeight;
            ((LinearLayout.LayoutParams) mTextLayout.getLayoutParams()).gravity = Gravity.CENTER;
            mTextLayout.requestLayout();
            mTextLayout.invalidate();
            mTextLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void trackView() {
        McMenuTracker.ampTrackMcMenuDesignView();
        McMenuTracker.trackMcMenuDesignView("design_dynamic");
        // The same first-sku rule as the add_photo event supplies the configuration and key.
        Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        Sku sku = null;
        if (product != null && product.getSkus() != null && product.getSkus().size() > 0) {
            sku = product.getSkus().get(0);
        }
        String trackParams = AnalyticsTracker.getInstance().getTrackParams(MyDealsUpsellManager.getInstance().getTrackingSource(), MyDealsUpsellManager.getInstance().getOriginalOrderId(), sku != null ? sku.getConfiguration() : null, sku != null ? sku.getKey() : null);
        // Logged as an EnterScreen event under "dynamic_designer", after the two menu tracker
        // calls.
        AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.EventType.EnterScreen.value, "dynamic_designer", trackParams, null);
    }

    private void scheduleLayout() {
        // View.post runs once the content area is attached and laid out, so applyContentSize reads
        // real width and height.
        contentLayout.post(this::applyContentSize);
    }

    private void applyContentSize() {
        // Passes the current measured size; a 0 size still makes updateContentView return without
        // building.
        updateContentView(contentLayout.getWidth(), contentLayout.getHeight());
    }

    public void refreshPCUView() {
        // A Handler post, then a View.post: the first hop lets the banner and other view changes
        // from the current pass be applied before the content area is measured. The Handler binds
        // to the calling thread's Looper, so this must be called from a thread that has one.
        new Handler().post(this::scheduleLayout);
    }

    /**
     * Enabled exactly when the item exists and has at least one photo; for example an item with no
     * photos disables the quantity text, label, layout and purchase button together.
     */
    private void setControlsEnabled(View view) {
        boolean enabled = true;
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        if (dynamicItem == null || dynamicItem.getPhotos() == null || dynamicItem.getPhotos().isEmpty()) {
            enabled = false;
        }
        this.quantityText.setEnabled(enabled);
        this.quantityLabel.setEnabled(enabled);
        this.quantityLayout.setEnabled(enabled);
        this.purchaseButton.setEnabled(enabled);
    }

    /*
     * Check if necessary photos are added
     */
    private boolean canProceedWithPhotos() {
        // An item with all photos added passes without a dialog; a missing item or layout fails
        // silently.
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        if (dynamicItem != null && dynamicItem.isAddedAllPhotos()) {
            return true;
        }
        if (dynamicItem == null)
            return false;
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        if (layout == null)
            return false;
        DynamicProductConfig.PcuConfig pcuConfig = DynamicProductConfig.getInstance().getDynamicPCU();
        List photoSlots = layout.getPhotoSlots();
        if (photoSlots != null && !photoSlots.isEmpty()) {
            // The warning counts the photos still needed; for example 4 slots with 1 photo added
            // gives 3 and the formatted plural message, and 3 added gives exactly 1 and the
            // singular message. A layout with no photo slots fails without a dialog.
            int requiredPhotoNum = photoSlots.size();
            int addedPhotoNum = dynamicItem.getAddedPhotosNum();
            int stillRequired = requiredPhotoNum - addedPhotoNum;
            if (requiredPhotoNum - addedPhotoNum == 1)
                showWarningDialog(AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_DYNAMIC_SELECT_PHOTO_WARNING_2, pcuConfig != null ? pcuConfig.productNameSingular : ""), pcuConfig);
            else
                showWarningDialog(String.format(AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_DYNAMIC_SELECT_PHOTO_WARNING), stillRequired, pcuConfig != null ? pcuConfig.productNameSingular : ""), pcuConfig);
            return false;
        }
        return false;
    }

    /*
     * Check if any caption is not edited
     */
    private boolean checkCaptionsEdited() {
        // Only slots with default text are checked, and only when the item has a caption for that
        // slot which was not edited locally.
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        DynamicProductConfig.PcuConfig pcuConfig = DynamicProductConfig.getInstance().getDynamicPCU();
        if (layout == null || layout.getCaptionSlots() == null || layout.getCaptionSlots().size() <= 0)
            return false;

        for (CaptionSlot captionSlot : layout.getCaptionSlots()) {
            if (!TextUtils.isEmpty(captionSlot.defaultText)) {
                //check captions' edited state.
                DynamicCaption caption = dynamicItem.getCaption(captionSlot.slotName);
                if (caption != null && !caption.isLocalEdited()) {
                    try {
                        // Warns about the first such slot only and returns true so the purchase
                        // stops; if building or showing the dialog throws, the loop moves on to
                        // the next slot.
                        String msg = String.format(getString(AppResources.DialogTextId.TXT_DYNAMIC_WARNING_TXT_EDIT), pcuConfig != null ? pcuConfig.productNameSingular : "");
                        AlertDialog mAlertDialog = new AlertDialog.Builder(this.activity).setMessage(msg).
                                setNegativeButton(AppResources.DialogTextId.TXT_MASK_EDIT_TEXT, (dialog, which) -> onCaptionEditClicked(captionSlot, dialog, which)).
                                create();
                        // The button colour is set in the show listener because AlertDialog
                        // creates its buttons only when the dialog is shown.
                        mAlertDialog.setOnShowListener(dialog -> onWarningDialogShow(pcuConfig, mAlertDialog, dialog));
                        mAlertDialog.show();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    private void onCaptionEditClicked(CaptionSlot captionSlot, DialogInterface dialog, int which) {
        // Opens text editing for the warned slot at index 0 and then closes the dialog.
        this.activity.jumpToTextEdit(getTemplateId(), 0, captionSlot.slotName);
        dialog.dismiss();
    }

    private void onWarningDialogShow(DynamicProductConfig.PcuConfig pcuConfig, AlertDialog mAlertDialog, DialogInterface dialog) {
        // With an fg-style config and a configured CTA colour, the button uses that colour; in
        // every other case it uses colorPrimary.
        if (pcuConfig != null && pcuConfig.isFgStyle && !TextUtils.isEmpty(uiCell.ctaButtonStyle.color)) {
            mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.colorWithHexString(uiCell.ctaButtonStyle.color));
        } else {
            mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        }
    }

    /**
     * Must be called before onCreateView, since the view setup reads the item for this id straight
     * away.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    @Override
    public boolean doAddOrder() {
        // The quantity comes from the tag of the quantity text, the number shown on screen.
        int quantity = Integer.parseInt(quantityText.getTag().toString());
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        // Adds only when every photo slot is filled, and returns false with no message otherwise;
        // onPurchaseClick has already warned in that case.
        if (dynamicItem != null && dynamicItem.isAddedAllPhotos()) {
            // The sku key and template id are taken from the shared config, which onCreateView and
            // onHiddenChanged set for this fragment.
            dynamicItem.setSkuKey(DynamicProductConfig.getInstance().getSkuKey());
            dynamicItem.setTemplateId(DynamicProductConfig.getInstance().getTemplateId(), dynamicItem.getLayoutId());
            dynamicItem.setQuantity(quantity);
            DynamicItemManager.getInstance().AddToOrders(dynamicItem);
            this.activity.updateCartItemQuantity();
            // Raises the flag so the next onResume or onHiddenChanged runs doRemoveOrder once.
            orderPending = true;
            return true;
        }
        return false;
    }

    /**
     * Runs the two button updates and then clears the listener registration in
     * MyDealsUpsellManager.
     */
    public void doRemoveOrder() {
        updateAddToOrderButton();
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateAddToOrderButton() {

    }

    public void updateNothanksContinueButton() {

    }

    private void showWarningDialog(String text, DynamicProductConfig.PcuConfig pcuConfig) {
        try {
            // The only button is OK, which just dismisses; any exception while building or showing
            // the dialog is printed and swallowed.
            AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity()).setMessage(text).
                    setPositiveButton(AppResources.DialogTextId.TXT_OK, DynamicUpsellFragment::dismissDialog).
                    create();
            mAlertDialog.setOnShowListener(dialog -> onDialogShow(pcuConfig, mAlertDialog, dialog));
            mAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onDialogShow(DynamicProductConfig.PcuConfig pcuConfig, AlertDialog mAlertDialog, DialogInterface dialog) {
        // The same colour rule as onWarningDialogShow, applied to the positive button once the
        // dialog is shown.
        int color = pcuConfig != null && pcuConfig.isFgStyle && !TextUtils.isEmpty(uiCell.ctaButtonStyle.color) ? ColorUtils.colorWithHexString(uiCell.ctaButtonStyle.color) : getResources().getColor(AppResources.ColorRes.colorPrimary);
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only records the request; the work runs in doRemoveOrder on the next onResume or
        // onHiddenChanged showing the fragment.
        orderPending = true;
    }

    @Override
    public void checkoutEnable(boolean isYesCheckout) {

    }

    @Override
    public void initOverlayControls(ViewGroup controlLayout, final UpsellTemplate templates, int width, int height, int imageSrcId) {

    }

    @Override
    public void displayPhoto(Sku sku, Bitmap mOverlayBmp, ViewGroup image, ViewGroup.LayoutParams layoutParams, ImageTouchView touchView, boolean isDpiScale) {

    }
}

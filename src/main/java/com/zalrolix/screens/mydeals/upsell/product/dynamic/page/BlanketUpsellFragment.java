/*
 * Shows an upsell offer for a dynamic product: a preview built for the current template fills a
 * content area, which may sit under a banner and above a purchase button and a decline link.
 * Creating the view records that the offer was seen and starts preparing the cart. Upsell items
 * whose photos have not finished uploading are queued again and polled every 200 ms; the cart is
 * then serialized and posted to a package-data endpoint, and its photos are copied into internal
 * storage when all of them are local files. Purchase either waits on the upload screen or posts
 * the cart, removes the upsell items and opens the configured store link. The cartUploaded flag,
 * read and set inside a synchronized method, lets the cart post run once per view creation.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.app.PackageUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.devicedata.ColorStateListKt;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.BaseScreenFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPcuBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;
import com.zalrolix.screens.upload.UploadManager2;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.pcuview.PCUView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BlanketUpsellFragment extends BaseScreenFragment {
    private static final String TAG = BlanketUpsellFragment.class.getSimpleName();

    protected RelativeLayout bannerLayout;

    private TextView noThanksText;
    private RelativeLayout contentLayout;
    private AppCompatButton purchaseButton;
    private ImageView bannerImage;
    /**
     * Read from the config singleton when the fragment is constructed. When it is null,
     * onCreateView skips all banner, button and decline-link setup, and the preview is never built
     * from there.
     */
    public DynamicUiConfig uiCell = DynamicProductConfig.getInstance().getUiCell("designer");
    /**
     * Must be set before the view is created, because onCreateView, onHiddenChanged and
     * buildPCUView all look up the dynamic item and template by this id.
     */
    private String templateId;
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    private ProgressDialog progressDialog;

    /**
     * Assigned in onAttach by casting the host, so attaching to any other activity type throws
     * ClassCastException.
     */
    public MDUpsellTemplateActivity upsellActivity;

    protected MyDealsProductFactory.Sku sku;

    /**
     * Replaced with a new view each time buildPCUView completes.
     */
    public volatile PCUView pcuView;

    /**
     * Set to true in the finally block of uploadCartJson, even when the post throws, so a failed
     * attempt is not repeated. onCreateView resets it to false.
     */
    private boolean cartUploaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        upsellActivity = (MDUpsellTemplateActivity) getActivity();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On being shown again, the shared DynamicProductConfig is pointed back at this fragment's
        // template, item and first sku before the preview is rebuilt. Any exception, such as no
        // item for the template or an empty sku list, is printed and ignored, and the old preview
        // stays.
        if (!hidden) {
            try {
                DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
                // Only the first sku of the current product info is used.
                sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
                DynamicProductConfig.getInstance().setTemplateId(templateId);
                DynamicProductConfig.getInstance().setDynamicItemId(dynamicItem.getUid());
                DynamicProductConfig.getInstance().setSkuKey(sku.getKey());
                refreshPCUView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(AppResources.Layout.md_fragment_blanket_po, container, false);
        noThanksText = (TextView) contentView.findViewById(AppResources.Id.txt_nothanks);
        contentLayout = (RelativeLayout) contentView.findViewById(AppResources.Id.layout_content);
        purchaseButton = (AppCompatButton) contentView.findViewById(AppResources.Id.button_purchase);
        bannerLayout = (RelativeLayout) contentView.findViewById(AppResources.Id.banner_layout);
        bannerImage = (ImageView) contentView.findViewById(AppResources.Id.image_banner);
        // Unlike in onHiddenChanged, these lookups are not wrapped in a try, so a missing item or
        // an empty sku list makes view creation throw.
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
        sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
        DynamicProductConfig.getInstance().setTemplateId(templateId);
        DynamicProductConfig.getInstance().setDynamicItemId(dynamicItem.getUid());
        DynamicProductConfig.getInstance().setSkuKey(sku.getKey());
        if (uiCell != null) {
            // With a visible banner, loadBanner calls refreshPCUView once the banner is placed or
            // has failed, so the preview is measured against the space left. Without one, the
            // preview is built right away.
            if (uiCell.bannerStyle.visible) {
                loadBanner();
            } else {
                bannerImage.setVisibility(View.GONE);
                refreshPCUView();
            }
            if (uiCell.ctaButtonStyle.visible) {
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButton.setText(uiCell.ctaButtonStyle.text);
                if (!TextUtils.isEmpty(uiCell.ctaButtonStyle.color)) {
                    // The tint uses the configured hex color for the enabled state and the disable
                    // color resource for the disabled state.
                    ViewCompat.setBackgroundTintList(purchaseButton, ColorStateListKt.createColorStateList(CommonUtils.colorWithHexString(uiCell.ctaButtonStyle.color), getResources().getColor(AppResources.ColorRes.pcu_button_disable)));
                }
                purchaseButton.setOnClickListener(v -> {
                    onPurchaseClick(v);
                });
            } else {
                purchaseButton.setVisibility(View.GONE);
            }
            noThanksText.setVisibility(View.VISIBLE);
            noThanksText.setTextColor(CommonUtils.colorWithHexString(uiCell.noThanksStyle.color));
            noThanksText.setText(uiCell.noThanksStyle.text);
            // setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
            // turned back on in the next line.
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            noThanksText.setOnClickListener(v -> {
                onNoThanksClick(v);
            });
        }
        // A SEEN choice is posted each time the view is created, whether or not uiCell is present.
        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN", true);
        // Reset before loadUpsellItems so the cart for this new view gets posted again.
        cartUploaded = false;
        loadUpsellItems();
        return contentView;
    }

    /**
     * unuploadedItems is filled by loadUpsellItems. If any item is still incomplete, the upload
     * progress screen opens with request code 122, and onActivityResult resumes with
     * checkCartAndProceed on RESULT_OK. The loop does not stop at the first incomplete item, but
     * the outcome is the same.
     */
    private void onPurchaseClick(View v) {
        boolean upoaded = true;
        for (MDCart.MDCartItem cartItem : unuploadedItems) {
            if (!cartItem.getSelectedPhoto().isUploadCompleted(cartItem)) {
                upoaded = false;
            }
        }
        if (!upoaded) {
            Bundle params = new Bundle();
            params.putSerializable( "ShippingMethod", MDCart.getInstance().getShippingMethod() );
            params.putSerializable( "INTENT_PARAM_PRODUCT", MyDealsUpsellManager.getInstance().getProduct() );
            Intent intent = new Intent();
            intent.putExtra( "jumpParam", params );
            intent.putExtra( "isGiftBlanket", true );
            intent.setClass(getContext(), MDUploadingProgressActivity.class);
            startActivityForResult(intent, 122);
            upsellActivity.overridePendingTransition(AppResources.AnimResources.fade_in, AppResources.AnimResources.no_animation);
        } else {
            checkCartAndProceed();
        }
    }

    /**
     * Declining posts NOTHANKS, clears the added order items, removes the current product's upsell
     * items from the cart, and returns the host through backFromPCA.
     */
    private void onNoThanksClick(View v) {
        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS", true);
        DynamicItemManager.getInstance().clearAddedOrderItems();
        MDCart.getInstance().removeUpsellItemsPCU(MyDealsUpsellManager.getInstance().getProduct());
        upsellActivity.backFromPCA();
    }

    /**
     * If the cart has not been posted yet, a progress dialog is shown and one runnable is queued
     * that posts the cart and then calls viewInStore, so the store step only starts after the post
     * returns or fails. If the polling timer is already inside uploadCartJson, the synchronized
     * method makes this call wait and then return early on the flag.
     */
    private void checkCartAndProceed() {
        if (!cartUploaded) {
            showProgress();
            // The event is tracked with empty callbacks, so its result never affects the flow.
            AnalyticsTracker.getInstance().trackEvent("waiting_upload_cart", new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(String msg) {
                }
            });
            AppConfig.getApplication().postInUrgentQuery(new Runnable() {
                @Override
                public void run() {
                    uploadCartJson();
                    viewInStore();
                }
            });
        } else {
            // Already posted, so no dialog is shown. openStore's dismissProgress handles the case
            // where there is no dialog.
            viewInStore();
        }
    }

    /**
     * Cart cleanup with backFromPCA and the store opening are both posted to the main queue, with
     * cleanup posted first.
     */
    private void viewInStore() {
        discardUpsellItems();
        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE", true);
        scheduleOpenStore();
    }

    /**
     * Rebuilt by loadUpsellItems, then read by the polling task and by onPurchaseClick.
     */
    private ArrayList<MDCart.MDCartItem> unuploadedItems = new ArrayList<>();

    /**
     * A non-daemon timer. It is cancelled either when every pending upload is complete or in
     * release.
     */
    private Timer refreshTimer;

    /**
     * The upsell list is copied so later cart changes do not alter this iteration. For example,
     * with 3 dynamic upsell items of which 1 is incomplete, that item's status is reset, all 3 are
     * added back to the filtered cart and queued for upload, and the timer then polls only the
     * incomplete one. With none pending, the cart is posted directly.
     */
    private void loadUpsellItems() {
        ArrayList<MDCart.MDCartItem> upsellItems = new ArrayList<>(MDCart.getInstance().getUpsellItems(ProductType.DYNAMIC));
        unuploadedItems.clear();
        for (int i = 0; i < upsellItems.size(); i++) {
            if (!upsellItems.get(i).getSelectedPhoto().isUploadCompleted(upsellItems.get(i))) {
                unuploadedItems.add(upsellItems.get(i));
            }
        }
        if (!unuploadedItems.isEmpty()) {
            for (MDCart.MDCartItem unuploadItem : unuploadedItems) {
                unuploadItem.getSelectedPhoto().ResetStatus();
            }
            MDCart.getInstance().filterJustForUpsellItems();
            // The upload manager is reset just before each upsell item is added back to the cart
            // and queued by its item id.
            UploadManager2.sharedController().reset();
            for (MDCart.MDCartItem cartItem : upsellItems) {
                MDCart.getInstance().addItem(cartItem);
                UploadManager2.sharedController().addTask(cartItem.getItemID());
            }
            // Polling starts after 200 ms and repeats every 200 ms on the timer thread. Once every
            // pending item reports complete, the timer is cancelled and the cart is posted on that
            // same thread.
            refreshTimer = new Timer(false);
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    boolean upoaded = true;
                    for (MDCart.MDCartItem cartItem : unuploadedItems) {
                        if (!cartItem.getSelectedPhoto().isUploadCompleted(cartItem)) {
                            upoaded = false;
                        }
                    }
                    if (upoaded) {
                        try {
                            refreshTimer.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        uploadCartJson();
                    }
                }
            };
            refreshTimer.schedule(task, 200, 200);
        } else {
            // Nothing is pending, so the cart post is queued at once.
            AppConfig.getApplication().postInUrgentQuery(new Runnable() {
                @Override
                public void run() {
                    uploadCartJson();
                }
            });
        }
    }

    /**
     * There are three paths. A URL ending in an image extension is loaded into bannerImage.
     * Otherwise a banner JSON already cached in the config is shown as a LiveBannerView. Failing
     * both, the JSON is fetched from the URL. An empty URL skips the banner and only refreshes the
     * preview.
     */
    private void loadBanner() {
        String bannerUrl = uiCell.bannerStyle.designBanner;
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix match is case-sensitive, so a URL ending in an upper-case extension takes
            // the JSON path.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            layoutParams.width = DeviceUtils.getScreenWidth();
                            // The banner is scaled to screen width with its aspect ratio kept. For
                            // example, a 1080 px screen and a 1200x400 image give 1080*400/1200 =
                            // 360 px. Multiplying before dividing keeps integer precision.
                            layoutParams.height = DeviceUtils.getScreenWidth() * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // The image path only refreshes the preview from this completion callback.
                        refreshPCUView();
                    }
                });
            } else {
                JSONObject bannerTemplate;
                // The add-another workflow is checked before the free-product case. The rewritten
                // URL matters only when the cached JSON for the chosen key is missing and the
                // banner has to be fetched.
                if (DynamicUpsellState.getInstance().isAddAnotherWorkflow()) {
                    bannerUrl = bannerUrl.replace("_designer", "");
                    bannerTemplate = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                } else if (DynamicUpsellState.getInstance().isFreeProduct()) {
                    bannerUrl = bannerUrl.replace("_designer", "_free");
                    bannerTemplate = DynamicProductConfig.getInstance().getBannerJsons().get("free");
                } else {
                    bannerTemplate = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                }
                if (bannerTemplate != null) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    LiveBannerView liveBannerView = new LiveBannerView(getContext());
                    bannerImage.setVisibility(View.GONE);
                    liveBannerView.updateBannerTitle(bannerTemplate);
                    liveBannerView.setLayoutParams(layoutParams);
                    bannerLayout.addView(liveBannerView);
                    refreshPCUView();
                } else {
                    // The fetched banner is added only if the activity is still alive and the
                    // response holds a "value" object. The preview is refreshed after success or
                    // failure either way.
                    ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                LiveBannerView liveBannerView = new LiveBannerView(getContext());
                                if (jsonObject != null) {
                                    JSONObject value = jsonObject.optJSONObject("value");
                                    if (value != null) {
                                        bannerImage.setVisibility(View.GONE);
                                        liveBannerView.updateBannerTitle(value);
                                        liveBannerView.setLayoutParams(layoutParams);
                                        bannerLayout.addView(liveBannerView);
                                    }
                                }
                            }
                            refreshPCUView();
                        }

                        @Override
                        public void onFailure(String msg) {
                            refreshPCUView();
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }
            }
        } else {
            refreshPCUView();
        }
    }

    /**
     * Posting to contentLayout defers the build until after its pending layout pass, when its
     * width and height are known.
     */
    private void scheduleLayout() {
        contentLayout.post(() -> {
            layoutPCU();
        });
    }

    private void layoutPCU() {
        buildPCUView(contentLayout.getWidth(), contentLayout.getHeight());
    }

    @Override
    protected void trackView() {
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a looper
     * thread. The two posts push the build past the current message and past the next layout.
     */
    public void refreshPCUView() {
        new Handler().post(() -> {
            scheduleLayout();
        });
    }

    private void buildPCUView(int width, int height) {
        // An unmeasured content area makes the build return without adding a preview.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Pins the content area to its measured size so the preview added below cannot resize it.
        contentLayout.getLayoutParams().width = width;
        contentLayout.getLayoutParams().height = height;
        // Removing the old preview first keeps repeated refreshes from stacking views. A missing
        // template or layout below therefore leaves the area empty.
        contentLayout.removeAllViews();
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
        Template template = DynamicProductConfig.getInstance().getTemplate(templateId);
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        if (template == null || layout == null) {
            return;
        }
        // The template's width and height serve as the mode and combination keys for choosing an
        // overlay when the layout names none.
        int aspectRatioMode = template.getWidth();
        int aspectRatioCombination = template.getHeight();
        // Use the layout's own overlay if it names one, otherwise pick one by the template size
        ImageInfo contentImage;
        if (!TextUtils.isEmpty(layout.getOverlay())) {
            contentImage = DynamicProductConfig.getInstance().getOverlay(layout.getOverlay());
        } else {
            contentImage = DynamicProductConfig.getInstance().getOverlay(aspectRatioMode, aspectRatioCombination);
        }
        // The overlay's url, canvas size, crop rectangle and margins are copied into an
        // UpsellTemplate. The builder combines these with the measured size to place the photo and
        // caption slots.
        String pcuImage = contentImage.url;
        UpsellTemplate upsellTemplate = new UpsellTemplate();
        upsellTemplate.widthValue = (int) contentImage.width;
        upsellTemplate.heightValue = (int) contentImage.height;
        upsellTemplate.cropRect = new RectF(contentImage.left, contentImage.top, contentImage.right, contentImage.bottom);
        upsellTemplate.extras = contentImage.margins;

        HashMap<String, PCUView.ViewParams> viewParamsMap = DynamicPcuBuilder.getInstance().getViewParamsMap(templateId, pcuImage, width, height, upsellTemplate);
        ArrayList<String> imageSlotIdList = DynamicPcuBuilder.getInstance().getPhotoSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        ArrayList<String> captionSlotIdList = DynamicPcuBuilder.getInstance().getCaptionSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        PCUView.TemplateFlags flags = new PCUView.TemplateFlags(true, true, false,false);
        pcuView = DynamicPcuBuilder.getInstance().initView(getActivity(), templateId,
                viewParamsMap, imageSlotIdList, captionSlotIdList, flags, null);
        contentLayout.addView(pcuView);

    }

    /**
     * Deletes only the direct children. File.delete fails on a non-empty subdirectory, so such
     * folders stay. Errors are printed.
     */
    private void clearDirectory(File blanketDir) {
        try {
            if (blanketDir.exists() && blanketDir.isDirectory()) {
                File[] innerFiles = blanketDir.listFiles();
                if (innerFiles != null && innerFiles.length > 0) {
                    for (File innerFile : innerFiles) {
                        if (innerFile != null && innerFile.exists()) {
                            innerFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The synchronized method plus the flag allow one run per reset, even when the timer thread
     * and the queued runnable race. The cart format is chosen, photo_urls are stripped, and the
     * cart is posted. When every photo is a local file, the photos are also copied and a cart file
     * is written.
     */
    private synchronized void uploadCartJson() {
        if (cartUploaded) return;
        try {
            ProductType productType = MyDealsUpsellManager.getInstance().getProduct();
            org.json.simple.JSONObject skuCartSimpleJson = null;
            DynamicProductConfig.PcuConfig config = DynamicProductConfig.getInstance().getDynamicPCU();
            // A null config or false cartIsPbFormat falls back to the mydeals cart JSON.
            boolean skuUseCache = config != null && config.cartIsPbFormat;
            if (skuUseCache) {
                skuCartSimpleJson = MDCart.getInstance().getPBFormatCartSimpleJson(productType);
            } else {
                skuCartSimpleJson = MDCart.getInstance().getMydealsCartJson(productType);
            }
            org.json.simple.JSONObject photoUrlJson = (org.json.simple.JSONObject) skuCartSimpleJson.get("photo_urls");
            // Local copies are only made when every photo url still points at a local file
            boolean allSkuPhotosLocal = false;
            if (photoUrlJson != null && !photoUrlJson.isEmpty()) {
                allSkuPhotosLocal = true;
                for (Object obj : photoUrlJson.values()) {
                    if (obj != null && !obj.toString().startsWith("file://")) {
                        allSkuPhotosLocal = false;
                        break;
                    }
                }
            }
            // The posted package data never carries photo_urls. They are added back only in the
            // local cart file.
            skuCartSimpleJson.remove("photo_urls");
            uploadPackageData(skuCartSimpleJson, config);
            if (allSkuPhotosLocal) {
                File filesDir = AppConfig.getApplication().getApplicationContext().getFilesDir();
                if (filesDir != null) {
                    File blanketPhotoDir = new File(filesDir.getAbsolutePath() + "/blanket");
                    // The folder is created if missing and then emptied, so photos and cart files
                    // from an earlier run do not linger.
                    if (!blanketPhotoDir.exists() || !blanketPhotoDir.isDirectory()) {
                        blanketPhotoDir.mkdirs();
                    }
                    clearDirectory(blanketPhotoDir);
                    String blanketPhotoDirPath = blanketPhotoDir.getAbsolutePath();
                    if (!TextUtils.isEmpty(blanketPhotoDirPath)) {
                        org.json.simple.JSONObject localizedPhotoJson = new org.json.simple.JSONObject();
                        for (Object photoEntry : photoUrlJson.entrySet()) {
                            Map.Entry entry = (Map.Entry) photoEntry;
                            // Only the file name is kept, so two photos with the same name in
                            // different folders share one copy, and the later one wins.
                            File sdcardPhoto = new File(entry.getValue().toString().replace("file://", ""));
                            String fileName = sdcardPhoto.getName();
                            File internalPhoto = new File(blanketPhotoDirPath + File.separator + fileName);
                            FileInputStream inputStream = null;
                            FileOutputStream outputStream = null;
                            FileChannel fcin = null;
                            FileChannel fcout = null;
                            try {
                                inputStream = new FileInputStream(sdcardPhoto);
                                outputStream = new FileOutputStream(internalPhoto);
                                fcin = inputStream.getChannel();
                                fcout = outputStream.getChannel();
                                if (fcin != null) {
                                    // The whole file is copied in one transferTo call. A failed
                                    // copy is printed, and the entry is still mapped to its target
                                    // path.
                                    fcin.transferTo(0, fcin.size(), fcout);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    inputStream.close();
                                    if (fcin != null) {
                                        fcin.close();
                                    }
                                    outputStream.close();
                                    if (fcout != null) {
                                        fcout.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Within the copy's path, the name from getFPPackageName is replaced
                            // by the one from getGiftPackageName before it is stored as a file
                            // url.
                            localizedPhotoJson.put(entry.getKey(), ("file://" + internalPhoto.getAbsolutePath()).replace(PackageUtils.getFPPackageName(), PackageUtils.getGiftPackageName()));
                        }
                        // Photo urls now point at the copies in internal storage
                        skuCartSimpleJson.put("photo_urls", localizedPhotoJson);
                        OutputStreamWriter writer = null;
                        try {
                            // Written after the photo copies, so the urls it holds point at files
                            // already in this folder.
                            File cartFile = new File(blanketPhotoDirPath + "/blanketCart.json");
                            writer = new OutputStreamWriter(new FileOutputStream(cartFile));
                            skuCartSimpleJson.writeJSONString(writer);
                            writer.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (writer != null) {
                                    writer.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } finally {
            // Set even on an exception, so neither the timer nor the purchase flow runs the post a
            // second time.
            cartUploaded = true;
        }
    }

    /**
     * Clears the added order items, then after 200 ms returns the host to its design screen for
     * this template.
     */
    public void onBackPressed() {
        DynamicItemManager.getInstance().clearAddedOrderItems();
        new Handler().postDelayed(() -> {
            jumpToDesign2();
        }, 200);
    }

    private void jumpToDesign2() {
        ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateId);
    }

    /**
     * Sends app and device identifiers, the session key and the cart as a JSON string. execute()
     * blocks the calling thread. The response is only logged and exceptions are printed, so the
     * caller carries on either way.
     */
    private void uploadPackageData(org.json.simple.JSONObject skuCartJson, DynamicProductConfig.PcuConfig pcuConfig) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("from", "fp");
        params.put("app", "fpg_android");
        params.put("fp_app", AppConfig.getClientId());
        params.put("fp_device_id", AppConfig.getInstallId());
        params.put("key", AppConfig.getSessionKey());
        params.put("package_data", skuCartJson.toJSONString());

        try {
            String serverUrl = resolvePackageUrl(pcuConfig);
            Call<JSONObject> call = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, FPApiStores.class).remoteUpload(serverUrl, params);
            Response<JSONObject> response = call.execute();
            JSONObject result = response.body();
            Logger.e(TAG, "upload cart - serverUrl: " + serverUrl + "\n result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty configured URL wins. Otherwise the server kind picks the endpoint. For CUSTOM,
     * the current server URL is checked for "stage" before "pre", so a URL containing both maps to
     * stage. An empty custom URL or any other kind falls back to live.
     */
    private String resolvePackageUrl(DynamicProductConfig.PcuConfig pcuConfig) {
        if (pcuConfig != null && !TextUtils.isEmpty(pcuConfig.fgUploadPackageUrl)) {
            return pcuConfig.fgUploadPackageUrl;
        }
        ServerKind serverKind = AppConfig.getServerKind();
        String currentServerUrl = AppConfig.getServerUrl();
        if (ServerKind.STAGE == serverKind) {
            return "https://stage.api.example/PackageData";
        } else if (ServerKind.PRE == serverKind) {
            return "https://pre.api.example/PackageData";
        } else if (ServerKind.LIVE == serverKind) {
            return "https://live.api.example/PackageData";
        } else if (ServerKind.CUSTOM == serverKind) {
            if (TextUtils.isEmpty(currentServerUrl)) {
                return "https://live.api.example/PackageData";
            } else if (currentServerUrl.contains("stage")) {
                return "https://stage.api.example/PackageData";
            } else if (currentServerUrl.contains("pre")) {
                return "https://pre.api.example/PackageData";
            }
        }
        return "https://live.api.example/PackageData";
    }

    private void scheduleOpenStore() {
        AppConfig.getApplication().postInMainQuery(() -> {
            openStore();
        });
    }

    /**
     * Opens ctaButtonUrl with ACTION_VIEW in a new task. If no app handles it, the failure is
     * logged. The progress dialog is dismissed in both cases.
     */
    private void openStore() {
        String url = DynamicProductConfig.getInstance().getDynamicPCU().ctaButtonUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "openStore--->no market app found!");
        }
        dismissProgress();
    }

    private void discardUpsellItems() {
        AppConfig.getApplication().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                // Skipped when the fragment was never attached, since both the cleanup and the
                // return need the host.
                if (upsellActivity == null) {
                    return;
                }
                DynamicItemManager.getInstance().clearAddedOrderItems();
                MDCart.getInstance().removeUpsellItemsPCU(MyDealsUpsellManager.getInstance().getProduct());
                upsellActivity.backFromPCA();
            }
        });
    }


    /**
     * The existing dialog is reused when present. Failures, such as having no activity, are
     * printed and the flow continues without a dialog.
     */
    private void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setTitle(LocaleUtils.getString(AppResources.DialogTextId.TXT_LOADING) + "...");
            progressDialog.setMessage(LocaleUtils.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // The reference is cleared only when the dialog was showing. A dialog that exists but
            // is hidden is reused by the next showProgress.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 122 is the request code used by onPurchaseClick. Any result other than RESULT_OK leaves
        // the user on this page.
        if (requestCode == 122) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.e(TAG, "upload photo result ok");
                checkCartAndProceed();
            }
        }
    }

    /**
     * Cancels the polling timer so its task stops checking uploads. Any exception from cancel is
     * ignored.
     */
    @Override
    protected void release() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        } catch (Exception e) {

        }

    }
}

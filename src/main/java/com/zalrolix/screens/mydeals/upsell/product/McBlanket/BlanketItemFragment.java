/*
 * Shows an editable blanket photo layout in the upsell flow and lets the user continue to design
 * once the layout is complete. setTemplateId sets groupIdentifier, which every later lookup in
 * BlanketManager and TemplateManager uses, so it is expected to run before the view is built.
 * onCreateView inflates the screen and loadBanner starts the banner load. Once the banner is
 * placed, initPCUView builds a PCUView sized to whatever space contentLayout has left. Photo taps
 * open the picker, crop edits are written back into the stored BlanketItem, and the item is saved
 * through BlanketManager whenever the fragment pauses or is hidden.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.view.BlanketViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BlanketItemFragment extends DesignMenuScreen {
    private static final String TAG = BlanketItemFragment.class.getSimpleName();
    /**
     * Key of the blanket group in BlanketManager and TemplateManager; it stays null until
     * setTemplateId finds a matching template.
     */
    private String groupIdentifier;
    /**
     * Holds null until initPCUView has run, and updatePurchaseButton uses that to leave the button
     * disabled.
     */
    private PCUView pcuView;
    private RelativeLayout contentLayout;
    private Button purchaseButton;

    private View rootView2;

    protected RelativeLayout bannerLayout;
    protected ImageView bannerImage;

    public BlanketItemFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the current photo choices and edits for this group, so they survive the
        // fragment being paused.
        BlanketManager.getInstance().saveBlanketItemToFile(groupIdentifier);
    }

    @Override
    protected void release() {
        super.release();
        // Runs after the base release so the memory it frees can be collected straight away.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePurchaseButton();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing and hiding are handled differently: a shown fragment rebuilds its PCUView from
        // the stored item and rechecks the button, while a hidden one saves the item. Exceptions
        // are printed rather than thrown so the visibility change still completes.
        try {
            if (!hidden) {
                // initPCUView returns without doing anything if contentLayout has not been
                // measured yet (zero width or height).
                reloadPCUView();
                updatePurchaseButton();
            } else {
                BlanketManager.getInstance().saveBlanketItemToFile(groupIdentifier);// autosaving
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initOverlayControls(ViewGroup overlayContainer,
                                    final UpsellTemplate template, int containerWidth, int containerHeight, int hole) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView2 = inflater.inflate(
                AppResources.Layout2.fragment_upsell_blanket_item, container,
                false);
        rootView2.setBackgroundColor(Color.WHITE);

        contentLayout = rootView2.findViewById(AppResources.Id.layout_content);
        purchaseButton = rootView2.findViewById(AppResources.Id.button_purchase);
        bannerLayout = rootView2.findViewById(AppResources.Id.banner_layout);
        bannerImage = rootView2.findViewById(AppResources.Id.image_banner);

        loadBanner();
        // The button starts disabled and is enabled only from updatePurchaseButton, once a PCUView
        // exists and BlanketManager reports an added photo.
        purchaseButton.setEnabled(false);
        purchaseButton.setOnClickListener(v -> onPurchaseClick(v));

        return rootView2;
    }

    private void onPurchaseClick(View v) {
        // doAddOrder shows its own warning dialog whenever it returns false, so this method only
        // acts on success.
        if (doAddOrder()) {
            ((MDUpsellTemplateActivity)this.getActivity()).jumpToDesign(getTemplateId());
        }
    }

    @Override
    protected void trackView() {
        McMenuTracker.trackMcMenuDesignView("design_mcblanket");
    }

    private void loadBanner() {

        // Banner URLs ending in jpg, jpeg or png are loaded as images; any other non-empty URL is
        // fetched as JSON and drawn as a LiveBannerView. In all three paths, including an empty
        // URL, the PCUView is built later on a posted task so that contentLayout has its final
        // size.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage,
                        new ImageCacheManager.ImageLoadListener() {
                            @Override
                            public void onLoadingCompleted(String url, View view, Bitmap btmp) {
                                RelativeLayout.LayoutParams bannerLp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                // Scales the banner to full screen width and keeps its aspect
                                // ratio. For example, a screen 1080 px wide and a 600x300 bitmap
                                // give a height of 1080 * 300 / 600 = 540. A null bitmap keeps the
                                // existing layout params.
                                if (btmp != null) {
                                    bannerLp.width = CommonUtils.getScreenWidth(getActivity());
                                    bannerLp.height = CommonUtils.getScreenWidth(getActivity()) * btmp.getHeight() / btmp.getWidth();
                                }
                                view.setLayoutParams(bannerLp);
                                ImageView bannerImageView = (ImageView) view;
                                bannerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The PCUView is built only after the banner is laid out, since
                                // the banner changes the space left in contentLayout (posted: a
                                // banner the gallery cached arrives before the first layout).
                                contentLayout.post(() -> refreshPCUView2());
                            }
                        });
            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class).
                                getJSONFromUrl(bannerUrl),
                        new ApiObserver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject obj) {
                                // A null context means the fragment is no longer attached, so no
                                // banner view is added, but the PCUView build is still posted
                                // below.
                                if (getContext() != null) {
                                    RelativeLayout.LayoutParams bannerLp = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    LiveBannerView liveBannerView = new LiveBannerView(getContext());
                                    if (obj != null) {
                                        JSONObject jsBanner = obj.optJSONObject("value");
                                        if (jsBanner != null) {
                                            // The banner JSON holds one entry per workflow:
                                            // "add_another" in the add-another workflow and "free"
                                            // otherwise.
                                            String key = "free";
                                            if (McBlanketManager.getInstance().isAddAnotherWorkflow()) {
                                                key = "add_another";
                                            }
                                            // The live banner replaces the image banner, so the
                                            // ImageView is removed from the layout.
                                            bannerImage.setVisibility(View.GONE);
                                            liveBannerView.updateBannerTitle(jsBanner.optJSONObject(key));
                                            liveBannerView.setLayoutParams(bannerLp);
                                            bannerLayout.addView(liveBannerView);
                                        }
                                    }
                                }

                                // Posting lets the newly added banner be laid out first, so
                                // contentLayout reports the space that remains.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onBannerLoaded();
                                    }
                                });
                            }

                            private void onBannerLoaded() {
                                initPCUView(contentLayout.getWidth(), contentLayout.getHeight());
                            }

                            @Override
                            public void onFailure(String msg) {
                                // On failure no banner is added, so the current contentLayout size
                                // can be used at once.
                                initPCUView(contentLayout.getWidth(), contentLayout.getHeight());
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
            }
        } else {
            // Posted so that contentLayout has been measured before its size is read.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshPCUView2();
                }
            });
        }
    }

    /**
     * Builds the PCUView from contentLayout's current measured size.
     */
    private void refreshPCUView2() {

        int pcuContainerWidth = contentLayout.getWidth();
        int pcuContainerHeight = contentLayout.getHeight();
        initPCUView(pcuContainerWidth, pcuContainerHeight);
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap photo, ViewGroup overlayContainer,
                             ViewGroup.LayoutParams lp, ImageTouchView imageTouchView, boolean needUpsellWarning) {

    }

    /**
     * w and h are the pixels available in contentLayout. A zero size (the view is not laid out
     * yet) or a missing template leaves the screen unchanged. Every call replaces any earlier
     * PCUView.
     */
    public void initPCUView(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }

        // Clears the earlier PCUView so that a rebuild from onHiddenChanged or the banner
        // callbacks does not stack a second view.
        contentLayout.removeAllViews();

        BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(groupIdentifier);
        String templateId = getTemplateId();
        LayoutTemplate template = TemplateManager.getInstance().get(templateId);
        if (template == null) {
            return;
        }
        int pageWidth = template.getWidth();
        int pageHeight = template.getHeight();
        String overlayUrl = TemplateManager.getInstance().getOverlay(pageWidth, pageHeight);

        // For example, a 1500x2000 template gives the size description "1500x2000" with an area of
        // 1500 * 2000.
        String templateSize = pageWidth + "x" + pageHeight;


        final UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null,
                SizeTypeController.createSizeDescription(templateSize, pageWidth * pageHeight, pageWidth, pageHeight, pageWidth, pageHeight, 105), MyDealsUpsellManager.getInstance().getProductInfo().getType());

        HashMap<String,PCUView.ViewParams> viewParamsMap = BlanketViewFactory.getInstance().getViewParamsMap(templateId, overlayUrl, w, h, upsellTemplate);
        ArrayList<String> photoIdList = BlanketViewFactory.getInstance().getPhotoSlotIdList(templateId);
        ArrayList<String> captionIdList = BlanketViewFactory.getInstance().getCaptionSlotIdList(templateId);

        // Options passed to BlanketViewFactory.initView when it builds the view for this template.
        PCUView.TemplateFlags tempFlags = new PCUView.TemplateFlags(true,true, true, false);
        pcuView = BlanketViewFactory.getInstance().initView(this.getActivity(), templateId, viewParamsMap, photoIdList, captionIdList, tempFlags, new PCUView.PCUViewListener(){
            @Override
            public void onLoadingStarted(PCUView arg0) {
                // Turns on editing and touch as loading starts, so that slots can be tapped and
                // photos adjusted.
                arg0.setEditable(true);
                arg0.setEnabled(true);
                arg0.enableTouch(true);
            }

            @Override
            public void onLoadingFailed(PCUView view) {

            }

            @Override
            public void onLoadingComplete(PCUView view) {
                // Rechecks the purchase button only once the view has loaded, since pcuView is
                // assigned only after initView returns.
                updatePurchaseButton();
            }

            @Override
            public void onClickPhoto(PCUView arg0, String slotId) {
                
                // Stores the template in BlanketManager before the picker opens for the tapped
                // slot.
                BlanketManager.getInstance().setCurrentTemplateID(templateId);
                selectPhoto(BlanketItemFragment.this.getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE, contentLayout, pcuView, groupIdentifier, slotId, new PCUPhotoView.PhotoLoadingListener() {
                    @Override
                    public void onPhotoLoadingStarted(PCUPhotoView pcuPhotoView) {

                    }

                    @Override
                    public void onPhotoLoadingFailed(PCUPhotoView pcuPhotoView) {

                    }

                    @Override
                    public void onPhotoLoadingComplete(PCUPhotoView pcuPhotoView) {

                    }
                });
            }
            
            @Override
            public void onClickCaption(PCUView arg0, String arg1) {

            }

            @Override
            public void onImageChanged(PCUView view, String slotID, MDPhotoEditHelper editHelper) {
                // The photo is looked up in the BlanketItem captured when the view was built; a
                // slot with no photo yet gives null and its edit is not stored.
                final BlanketPhoto photo = blanketItem.getPhoto(slotID);
                if (photo != null) {
                    photo.setEditInfo(editHelper.getRelativeMeta());
                }
            }
        });
        contentLayout.addView(pcuView);
    }

    /**
     * Any exception, for example from getResources when the fragment is not attached, is printed
     * and the dialog is skipped.
     */
    private void showWarning(String msg) {
        try {
            AlertDialog dialog
                    = new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setPositiveButton(AppResources.DialogTextId.TXT_OK, (d, w) -> BlanketItemFragment.dismissDialog(d, w))
                    .create();
            dialog.show();
            // The positive button is only reached through getButton after show(), so the button is
            // recoloured here.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(AppResources.ColorRes.colorPrimary));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    /**
     * The button needs only one added photo (isAddedPhoto), while doAddOrder needs every photo. A
     * tap on a partly filled layout therefore reaches the warning dialogs rather than the order.
     */
    private void updatePurchaseButton() {
        if (pcuView == null) {
            return;
        } else {
            boolean hasAddedPhoto = BlanketManager.getInstance().isAddedPhoto();
            purchaseButton.setEnabled(hasAddedPhoto);
        }
    }

    private void reloadPCUView() {

        int pcuContainerWidth = contentLayout.getWidth();
        int pcuContainerHeight = contentLayout.getHeight();
        initPCUView(pcuContainerWidth, pcuContainerHeight);
    }

    /**
     * Only the group identifier of the template is kept. getTemplateId later picks the template
     * within that group whose size matches the item's SKU.
     */
    public void setTemplateId(String templateId) {
        LayoutTemplate template = TemplateManager.getInstance().get(templateId);
        if (template != null) {
            this.groupIdentifier = template.getGroupIdentifer();
        }
    }

    /**
     * Reads the item's SKU, parses its width and height as integers and finds the group template
     * with that size. A non-numeric size throws NumberFormatException. If no template matches, ""
     * is returned, and initPCUView then finds no template and builds nothing.
     */
    public String getTemplateId() {
        BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(groupIdentifier);
        MyDealsProductFactory.Sku sku = McBlanketManager.getInstance().getSkuInfo(blanketItem.getSkuKey());
        int width = Integer.parseInt(sku.getSizeWidth());
        int height = Integer.parseInt(sku.getSizeHeight());
        LayoutTemplate template = TemplateManager.getInstance().get(groupIdentifier, width, height);
        if (template == null) {
            return "";
        } else {
            return template.getTemplateId();
        }
    }

    @Override
    public boolean doAddOrder() {
        // When every photo is added, the cart item of each blanket photo receives the blanket SKU
        // with quantity 100. A missing cart item returns false, and an item with no photos falls
        // through to the final false.
        boolean isAddedAllPhotos = BlanketManager.getInstance().isAddedAllPhotos();
        if (isAddedAllPhotos) {
            //To add order Item.
            BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(groupIdentifier);
            for (BlanketPhoto photo : blanketItem.getPhotos()) {
                MDCart.MDCartItem item = MDCart.getInstance().getItemByItemID(photo.getItemID());
                if (item == null) {
                    return false;
                } else {
                    item.setFrameUpsellQuantity(blanketItem.getSkuKey(), 100);
                    return true;
                }
            }
        } else {//検査カウントを満たしているかどうか。
            LayoutTemplate layoutTemplate = TemplateManager.getInstance().get(getTemplateId());
            if (layoutTemplate == null) {
                return false;
            }

            ArrayList<PhotoSlot> photoSlotList = layoutTemplate.getPhotoSlots();
            if (photoSlotList == null || photoSlotList.isEmpty()) {
                return false;
            }
            // Counts the slots still empty. For example, 4 slots with 1 photo added give 3, which
            // is formatted into the count warning. Exactly 1 empty slot uses the separate
            // single-photo warning. Both branches return false.
            int requiredCount = photoSlotList.size() - BlanketManager.getInstance().getAddedPhotosNum();
            if (requiredCount != 1) {
                String msg = String.format(getString(AppResources.DialogTextId.TXT_BLANKET_SELECT_WARNING), requiredCount);
                showWarning(msg);
                return false;
            } else {
                String msg = getString(AppResources.DialogTextId.TXT_BLANKET_SELECT_WARNING_2);
                showWarning(msg);
                return false;
            }
        }
        // Reached only when every photo is added but the item has no photos to put in the cart.
        return false;
    }
}

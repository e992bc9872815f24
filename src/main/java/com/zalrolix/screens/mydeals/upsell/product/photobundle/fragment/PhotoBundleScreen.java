/*
 * Runs the photo-bundle upsell page. It picks the SKU, shows a banner, builds an editable
 * multi-slot photo view from a fixed template, and writes the chosen photos, edit info and finish
 * into the selected cart item. onCreateView binds the views and calls loadBanner; the image
 * callback, both JSON outcomes and the no-banner case each post buildPhotoBundleView once the
 * content layout has a size. Photo picks and edits in the PCUView come back through its listener
 * into the shared PhotoBundleItem, where they can switch orientation and rebuild the view, or
 * spread one crop to the other slots. doAddOrder and doRemoveOrder flip orderAdded, refresh both
 * buttons, and register or clear this screen as the manager's clean listener, whose callback
 * defers removal to onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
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
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.PhotoBundleViewFactory;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleOverlay;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplate;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplateRegistry;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemStore;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PhotoBundleScreen extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {

    protected RelativeLayout bannerLayout;
    private RelativeLayout contentLayout;
    private Button purchaseButton;
    private TextView nothanksText;
    /**
     * Fraction of the fit-center scale kept in initOverlayControls, leaving a margin around the
     * preview box; 0.8 shrinks a fitted 900-pixel edge to 720.
     */
    final float fitScale = 0.8f;
    private ImageView bannerImage;
    /**
     * True once the bundle is in the cart, either through doAddOrder or because the screen was
     * reopened from My Deals with a bundle already present; while true, refreshPurchaseEnabled
     * leaves the purchase button alone.
     */
    private boolean orderAdded = false;
    /**
     * Set by cleanSelectedUpsellItem and consumed by onResume, so a clean request only removes the
     * order when the screen comes back to the front.
     */
    private boolean removeOnResume = false;
    /**
     * Orientation used for slot lookup and overlay choice; it starts as Portrait and is switched
     * by the shape of the first photo once that photo loads.
     */
    private PhotoBundleTemplate.Orientation orientation = PhotoBundleTemplate.Orientation.Portrait;

    private List<Sku> upsellSkus;
    /**
     * Assigned in buildPhotoBundleView; doAddOrder reads slot names from it, so adding an order
     * needs the bundle view to have been built first.
     */
    private PhotoBundleTemplate template;

    /**
     * Editable view created in buildPhotoBundleView and added to contentLayout; getPreviewBitmap
     * draws from it.
     */
    private PCUView pcuView;

    public PhotoBundleScreen() {

    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the purchase button reflects a cart item selected while the
        // screen was away.
        this.refreshPurchaseEnabled();

        // Removal is done here rather than inside cleanSelectedUpsellItem, and the flag is then
        // cleared so each request removes the order once.
        if (removeOnResume) {
            doRemoveOrder();
            removeOnResume = false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before validation, so an invalid product still returns a view while
        // the activity finishes.
        this.rootView = inflater.inflate(AppResources.Layout2.layout_school_photo, null);
        this.rootView.setBackgroundColor(Color.WHITE);
        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return this.rootView;
        }
        this.contentLayout = (RelativeLayout) this.rootView.findViewById(AppResources.Id.layout_content);
        this.bannerLayout = (RelativeLayout) this.rootView.findViewById(AppResources.Id.banner_layout);
        this.viewPager = (ViewPager) this.rootView.findViewById(AppResources.Id.pager);
        this.purchaseButton = (Button) this.rootView.findViewById(AppResources.Id.button_purchase);
        this.nothanksText = (TextView) this.rootView.findViewById(AppResources.Id.txt_nothanks);
        this.bannerImage = (ImageView) this.rootView.findViewById(AppResources.Id.image_banner);

        // Banner loading also triggers the first build of the bundle view, so it must run after
        // contentLayout is bound above.
        this.loadBanner();

        this.upsellSkus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();

        // The first SKU is the fallback; the loop below replaces it only when a SKU's key equals
        // the default key, and if several match, the last one wins.
        this.skuInfo = upsellSkus.get(0);

        String upsellDefaultKey;

        // When opened from My Deals with a bundle already in the cart, that cart entry becomes the
        // selected item, its first frame upsell SKU key becomes the default, and the buttons start
        // in the added state.
        if (this.fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE) != null && MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE).size() > 0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE).get(0));
            final List<String> frameSkus = this.selectedCartItem.getFrameUpsellList(ProductType.PHOTOBUNDLE);
            upsellDefaultKey = frameSkus.get(0);

            this.orderAdded = true;
            this.updateAddToOrderButton();
            this.updateNothanksContinueButton();
        } else {
            // Otherwise the default key comes from the upsell manager; a null or empty key keeps
            // the first SKU.
            upsellDefaultKey = MyDealsUpsellManager.getInstance().getDefKey();
        }

        for (Sku sku : this.upsellSkus) {
            if(null != upsellDefaultKey && !TextUtils.isEmpty(upsellDefaultKey) && upsellDefaultKey.equals(sku.getKey())) {
                this.skuInfo = sku;
            }
        }

        this.nothanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.nothanksText.getPaint().setAntiAlias(true);
        this.nothanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label acts as a mode switch. While it reads the no-thanks string, a tap
                // declines: it asks for confirmation if a cart item is selected and refuses the
                // upsell at once if not. Any other label means the bundle is in the cart, and a
                // tap removes it.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(nothanksText.getText().toString())) {
                    if (PhotoBundleScreen.this.selectedCartItem != null) {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                        }
                    } else {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).refuseUpsell();
                        }
                    }
                } else {
                    // remove
                    doRemoveOrder();
                }
            }
        });

        this.purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is written to the cart before the host moves on, so the next step sees
                // it.
                doAddOrder();
                if (getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback) getActivity()).GotoNext();
                }

            }
        });

        return this.rootView;
    }

    /**
     * The button tracks whether a cart item is selected only while nothing is added; after adding,
     * updateAddToOrderButton owns its state.
     */
    private void refreshPurchaseEnabled() {
        if (!this.orderAdded) {
            this.purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    private void loadBanner() {
        // The banner's top margin is set from the product info before any image arrives.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), this.bannerImage);

        final String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(url)) {
            // An image extension means a plain image banner; any other URL is fetched as JSON for
            // a live banner.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(url, this.bannerImage, (imageUri, view, loadedImage) -> {
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)view.getLayoutParams();
                    if (loadedImage != null) {
                        // Scaled to the screen width keeping the aspect ratio: a 1200x400 banner
                        // on a 1080-pixel screen gets height 1080 * 400 / 1200 = 360. Multiplying
                        // before dividing keeps integer precision.
                        param.width = CommonUtils.getScreenWidth(getActivity());
                        param.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                    }
                    view.setLayoutParams(param);
                    ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                    // The build waits for two posts: the handler post lets this callback return,
                    // and contentLayout.post runs after layout so the width and height are real.
                    // With a zero size, buildPhotoBundleView does nothing.
                    new Handler().post(
                            ()-> {
                                contentLayout.post(
                                        ()-> {
                                            buildPhotoBundleView(contentLayout.getWidth(), contentLayout.getHeight());
                                        }
                                );
                            }
                    );
                });
            } else {
                // JSON path: a "value" object switches the banner to a LiveBannerView added to
                // banner_layout, and the static image is hidden.
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The fragment may be detached when the response arrives; the banner is
                        // then skipped, but the build is still posted.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (jsonObject != null) {
                                JSONObject options = jsonObject.optJSONObject("value");
                                if (jsonObject != null && options != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    liveBannerView.updateBannerTitle(options);
                                    liveBannerView.setLayoutParams(param);
                                    ((RelativeLayout)rootView.findViewById(AppResources.Id.banner_layout)).addView(liveBannerView);
                                }
                            }
                        }

                        new Handler().post(
                                ()-> {
                                    contentLayout.post(
                                            ()-> {
                                                buildPhotoBundleView(contentLayout.getWidth(), contentLayout.getHeight());
                                            }
                                    );
                                }
                        );
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed banner request still builds the bundle view, so the page works
                        // without a banner.
                        new Handler().post(
                                ()-> {
                                    contentLayout.post(
                                            ()-> {
                                                buildPhotoBundleView(contentLayout.getWidth(), contentLayout.getHeight());
                                            }
                                    );
                                }
                        );
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        } else {
            // With no banner URL, the build runs as soon as the content layout is measured.
            new Handler().post(
                    ()-> {
                        contentLayout.post(
                                ()-> {
                                    buildPhotoBundleView(contentLayout.getWidth(), contentLayout.getHeight());
                                }
                        );
                    }
            );
        }
    }

    /**
     * Rebuilds the editable bundle view from scratch for the given content size, and does nothing
     * while either dimension is zero.
     */
    private void buildPhotoBundleView(int width, int height) {
        if (width > 0 && height > 0) {
            // Cleared first so a rebuild after an orientation change replaces the old view instead
            // of stacking a second one.
            contentLayout.removeAllViews();

            // The template and its stored item share one fixed id, the same id doAddOrder reads.
            String templateId = "default_template_id";

            final PhotoBundleItem photoBundleItem = PhotoBundleItemStore.getInstance().getPhotoBundleItem(templateId);
            this.template = PhotoBundleTemplateRegistry.getInstance().getTemplate(templateId);
            // If either the template or the item is missing, the content area stays empty.
            if (this.template == null) {
                return;
            }
            if (photoBundleItem == null) {
                return;
            }

            PhotoBundleOverlay overlay = new PhotoBundleOverlay();

            // The overlay covers the whole template, and its artwork is picked by the current
            // orientation.
            overlay.overlayRes = this.getOrientation().isLandscape() ? AppResources.DiecutResources.photobundle_overlay_l : AppResources.DiecutResources.photobundle_overlay_p;

            overlay.left = 0.0f;
            overlay.top = 0.0f;
            overlay.width = this.template.getWidth();
            overlay.height = this.template.getHeight();

            int slotRes = overlay.overlayRes;

            UpsellTemplate upsellTemplate = new UpsellTemplate();
            upsellTemplate.widthValue = this.template.getWidth();
            upsellTemplate.heightValue = this.template.getHeight();
            // RectF takes right and bottom, which equal the overlay's width and height here
            // because it sits at the origin.
            upsellTemplate.cropRect = new RectF(
                    overlay.left,
                    overlay.top,
                    overlay.width,
                    overlay.height);
            upsellTemplate.extras = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

            // The factory maps the template slots in the current orientation to view parameters
            // sized for the given content width and height.
            HashMap<String, PCUView.ViewParams> mapParams = PhotoBundleViewFactory.getInstance().getViewParamsMap(this.template, this.getOrientation(), null, slotRes, width, height, upsellTemplate);

            ArrayList<String> photoSlotIds = PhotoBundleViewFactory.getInstance().getPhotoSlotIdList(this.template, this.getOrientation());
            ArrayList<String> captionSlotIds = PhotoBundleViewFactory.getInstance().getCaptionSlotIdList(this.template, this.getOrientation());

            PCUView.TemplateFlags templateFlags = new PCUView.TemplateFlags(true, true, true, false);

            this.pcuView = PhotoBundleViewFactory.getInstance().initView(this.getActivity(), mapParams, photoSlotIds, captionSlotIds, templateFlags, new PCUView.PCUViewListener() {
                @Override
                public void onLoadingStarted(PCUView view) {
                    // Editing and touch are switched on as soon as loading starts, so slots
                    // respond before every photo has loaded.
                    view.setEditable(true);
                    view.setEnabled(true);
                    view.enableTouch(true);
                }
                @Override
                public void onClickPhoto(PCUView view, String slotName) {
                    // Tapping a slot opens a single-choice picker for that slot; the listener
                    // below reacts once the chosen photo has loaded.
                    PhotoBundleScreen.this.selectPhoto(PhotoBundleScreen.this.getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, PhotoBundleScreen.this.contentLayout, PhotoBundleScreen.this.pcuView, null, slotName, new PCUPhotoView.PhotoLoadingListener() {
                        @Override
                        public void onPhotoLoadingStarted(PCUPhotoView view) {

                        }

                        @Override
                        public void onPhotoLoadingFailed(PCUPhotoView view) {

                        }

                        @Override
                        public void onPhotoLoadingComplete(PCUPhotoView view) {
                            PhotoBundleTemplate.Orientation startOrientation = PhotoBundleScreen.this.getOrientation();

                            ArrayList<PhotoSlot> slots = PhotoBundleScreen.this.template.getPhotoSlots(startOrientation);
                            if (slots == null) {
                                return;
                            }

                            // The first photo decides the template orientation; a change rebuilds the whole view.
                            PhotoBundlePhoto photo = photoBundleItem.getPhoto(slots.get(0).name);
                            // A photo wider than tall is Landscape, while a square or taller one
                            // is Portrait, so 4000x3000 gives Landscape and 3000x3000 gives
                            // Portrait.
                            PhotoBundleTemplate.Orientation orientation = photo.getWidth() > photo.getHeight() ? PhotoBundleTemplate.Orientation.Landscape : PhotoBundleTemplate.Orientation.Portrait;
                            boolean rebuild = startOrientation != orientation;
                            if (rebuild) {
                                // The new orientation is stored first, so the slot lookup and the
                                // posted rebuilds use it.
                                PhotoBundleScreen.this.setOrientation(orientation);
                                slots = PhotoBundleScreen.this.template.getPhotoSlots(orientation);
                            }

                            // For each slot after the first, a new PhotoBundlePhoto carrying the
                            // selected cart item's id and the slot name is added to the shared
                            // item, on both the rebuild and the refresh path.
                            for (int i = 0; i < slots.size(); ++i) {
                                PhotoSlot slot = slots.get(i);

                                if (i > 0) {
                                    PhotoBundlePhoto photo_ = new PhotoBundlePhoto();
                                    photo_.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                                    photo_.setSlotIndex(slot.name);
                                    photoBundleItem.addPhoto(photo_);
                                }

                                // On a rebuild, one build is posted per slot and each replaces the
                                // view after layout; otherwise each slot is refreshed in place
                                // with the selected item's preview.
                                if (rebuild) {
                                    new Handler().post(
                                            ()-> {
                                                PhotoBundleScreen.this.contentLayout.post(
                                                        ()-> {
                                                            PhotoBundleScreen.this.buildPhotoBundleView(PhotoBundleScreen.this.contentLayout.getWidth(), PhotoBundleScreen.this.contentLayout.getHeight());
                                                        }
                                                );
                                            }
                                    );
                                } else {

                                    // The slot's width and height, truncated to int, are what goes
                                    // into the Point passed to ViewParams.
                                    Point position = new Point((int)slot.width, (int)slot.height);
                                    PCUView.ViewParams viewParams = new PCUView.ViewParams(MyDealsUpsellManager.getInstance().getSelectedCartItem().getPreview(),
                                            MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID(),
                                            position);

                                    PhotoBundleScreen.this.pcuView.refreshPhoto(
                                            slot.name,
                                            PhotoBundleScreen.this.pcuView.mapViewParamsMapData(slot.name, viewParams),
                                            true,
                                            null);

                                }
                            }
                        }
                    });
                }

                @Override
                public void onClickCaption(PCUView view, String slotName) {

                }

                @Override
                public void onLoadingComplete(PCUView view) {
                    // Purchase can become enabled once loading completes, if a cart item is
                    // selected.
                    PhotoBundleScreen.this.refreshPurchaseEnabled();

                }

                @Override
                public void onLoadingFailed(PCUView view) {

                }

                @Override
                public void onImageChanged(PCUView view, String slotName, MDPhotoEditHelper maskHelper) {
                    // Only a slot that already has a photo record takes part, and the edited slot
                    // stores its relative crop meta first.
                    PhotoBundlePhoto currentPhoto = photoBundleItem.getPhoto(slotName);
                    if (currentPhoto == null) {
                        return;
                    }
                    currentPhoto.setEditInfo(maskHelper.getRelativeMeta());

                    ArrayList<PhotoSlot> slots = PhotoBundleScreen.this.template.getPhotoSlots(PhotoBundleScreen.this.getOrientation());
                    if (slots == null) {
                        return;
                    }

                    // Refreshing needs the selected cart item's preview and id, so nothing spreads
                    // without one.
                    if (MyDealsUpsellManager.getInstance().getSelectedCartItem() == null) return;

                    // The edit is copied to every slot from index 1 on, whichever slot changed. A
                    // slot photo keeps its own edit info if it already has some, but its refresh
                    // still uses the changed slot's meta.
                    for (int i = 1; i < slots.size(); ++i) {
                        PhotoSlot slot = slots.get(i);
                        PhotoBundlePhoto photo = photoBundleItem.getPhoto(slot.name);
                        if (photo != null && photo.getEditInfo() == null) {
                            photo.setEditInfo(currentPhoto.getEditInfo());
                        }

                        Point position = new Point((int)slot.width, (int)slot.height);
                        PCUView.ViewParams viewParams = new PCUView.ViewParams(MyDealsUpsellManager.getInstance().getSelectedCartItem().getPreview(),
                                MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID(),
                                position);
                        viewParams.meta = currentPhoto.getEditInfo();
                        viewParams.resetCrop = false;
                        viewParams.keepEditInfo = true;
                        PCUView pcu = PhotoBundleScreen.this.pcuView;

                        // The refresh is skipped while no view exists.
                        if (pcu != null) {
                            pcu.refreshPhoto(
                                    slot.name,
                                    PhotoBundleScreen.this.pcuView.mapViewParamsMapData(slot.name, viewParams),
                                    true,
                                    new PCUPhotoView.PhotoLoadingListener() {
                                        @Override
                                        public void onPhotoLoadingStarted(PCUPhotoView view) {

                                        }

                                        @Override
                                        public void onPhotoLoadingFailed(PCUPhotoView view) {

                                        }

                                        @Override
                                        public void onPhotoLoadingComplete(PCUPhotoView view) {
                                            // After the slot reloads, its photo record takes the
                                            // meta read back from the reloaded view, so the stored
                                            // edit matches what that slot shows.
                                            PhotoBundlePhoto currentPhoto1 = photo;
                                            if (currentPhoto1 != null) {
                                                currentPhoto1.setEditInfo(view.getImageTouchView().getMaskHelper().getRelativeMeta());
                                            }
                                        }
                                    });                        }
                    }
                }
            });

            this.contentLayout.addView(pcuView);
        }
    }

    /**
     * Supplies the full cart item list to the base screen and keeps it in cartItems.
     */
    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        this.cartItems = MDCart.getInstance().getItems();
        return this.cartItems;
    }

    @Override
    public Bitmap getPreviewBitmap(View v) {
        // The preview comes from pcuView rather than the passed view, and each slot's warning view
        // is paired with its current visibility for the base method.
        HashMap<String, PCUPhotoView> viewParamMap = this.pcuView.getPhotoViewMap();
        HashMap<View, Integer> visibilityMap = new HashMap<View, Integer>();
        for (PCUPhotoView view : viewParamMap.values()) {
            View warningView = view.getWarningView();
            visibilityMap.put(warningView, warningView.getVisibility());
        }

        return super.getPreviewBitmap(this.pcuView, visibilityMap);
    }

    /**
     * Writes the bundle into the selected cart item. The SKU key gets a count of 1 with the 8x10
     * slot's edit info, then each size of the SKU gets quantity 1, its own slot's edit info and
     * the finish chosen in the radio group.
     */
    @Override
    public boolean doAddOrder() {
        // selectedCartItem, skuInfo, template and the stored bundle item must all exist before
        // this runs.
        MDCart.MDCartItem item = this.selectedCartItem;
        Sku sku = this.skuInfo;

        String templateId = "default_template_id";

        PhotoBundleItem photoBundleItem = PhotoBundleItemStore.getInstance().getPhotoBundleItem(templateId);

        PhotoBundlePhoto largePhoto = photoBundleItem.getPhoto(this.template.getPhotoSlotNameBySize("8x10"));

        item.setPCUCountAndEditInfo(sku.getKey(), 1, largePhoto.getEditInfo());

        // Matte is chosen only when the checked button is btnMatte; any other choice, including
        // none (id -1), gives glossy.
        boolean matte = ( ((RadioGroup) this.rootView.findViewById(AppResources.Id.layout_frame_buttons)).getCheckedRadioButtonId() == AppResources.Id.btnMatte);

        for (String sizeName : sku.getSizes().keySet()) {
            {
                // Each size name is mapped to a slot through the template, so every size in the
                // SKU needs a matching slot and photo.
                PhotoBundlePhoto itemPhoto = photoBundleItem.getPhoto(this.template.getPhotoSlotNameBySize(sizeName));

                String finish;
                if (matte) {
                    finish = MDCart.MATTE;
                } else {
                    finish = MDCart.GLOSSY;
                }

                item.setQuantity(sizeName, 1, true);
                item.setEditInfo(sizeName, itemPhoto.getEditInfo());
                item.setFinish(sizeName, finish);

                // The last selected size is saved, set to this size and then set back, so after
                // the loop it holds the value it had before.
                String lastSizeName = item.getLastSelectSize();
                item.setLastSelectSize(sizeName);
                item.setLastSelectSize(lastSizeName);
            }
        }
        this.orderAdded = true;

        this.updateAddToOrderButton();
        this.updateNothanksContinueButton();

        // Registering here lets the upsell manager call cleanSelectedUpsellItem while the bundle
        // is in the cart.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        // Falls back to the manager's selected item when this screen holds none, so a removal
        // started from onResume or the label can still find its item.
        if (this.selectedCartItem == null) {
            this.selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }
        MDCart.MDCartItem item = this.selectedCartItem;

        Sku sku = this.skuInfo;

        // Without a SKU nothing is deleted from the cart, but the flag, buttons and listener are
        // still reset.
        if(null != sku) {
            item.deletePCUCountAndEditInfo(sku.getKey());
        }

        this.orderAdded = false;

        this.updateAddToOrderButton();
        this.updateNothanksContinueButton();

        // Clearing the listener stops further clean requests for an order that is already gone.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateNothanksContinueButton() {
        MDCart.MDCartItem item = this.selectedCartItem;

        // Sums the frame upsell quantities of every SKU on the selected item, and the total stays
        // 0 with no item; SKUs with quantities 1 and 0 give 1, which enables checkout.
        int frameTotalQuantity = 0;
        if (item != null) {
            for (Sku skuNew : upsellSkus) {
                frameTotalQuantity += item.getFrameUpsellQuantity(skuNew.getKey());
            }
        }

        // With a positive total the label text is left unchanged; only the zero case resets it to
        // the no-thanks string, which the label's click handler compares against.
        if (frameTotalQuantity > 0) {
            this.nothanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            this.nothanksText.setText(getString(AppResources.DialogTextId.TXT_NO_THANKS));
            this.nothanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    public void updateAddToOrderButton() {
        MDCart.MDCartItem item = this.selectedCartItem;
        // The purchase button and the first slot are enabled together while no order is added and
        // disabled together afterwards.
        if (!this.orderAdded) {
            this.purchaseButton.setEnabled(true);
            // If slotLayouts or its first entry is not set yet, the exception is caught and
            // printed after the button state has already changed.
            try {
                this.slotLayouts[0].setEnabled(true);
                this.slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            this.purchaseButton.setEnabled(false);
            try {
                this.slotLayouts[0].setEnabled(false);
                this.slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Left empty; this screen reports checkout state through callbacks in
     * updateNothanksContinueButton.
     */
    @Override
    public void checkoutEnable(boolean enable) {

    }

    /**
     * Sizes and prepares one pager page's photo slot box from the template's pixel size, then
     * wires the add-photo tap or loads the photo already selected.
     */
    @Override
    public void initOverlayControls(ViewGroup container, final UpsellTemplate template, int horizontalPadding, int verticalPadding, final int i) {
        if (container == null) {
            return;
        }

        ViewGroup selectSizeBox = (ViewGroup) container.findViewById(AppResources.Id.select_size_box);
        ProgressBar progressBar = (ProgressBar) container.findViewById(AppResources.Id.loading);

        FrameLayout imageContainer = (FrameLayout) selectSizeBox.findViewById(AppResources.Id.temp_bg_frame);
        container.findViewById(AppResources.Id.select_size_shadow_bg).setVisibility(View.VISIBLE);
        container.findViewById(AppResources.Id.select_size_shadow_bg).setBackgroundDrawable(getResources().getDrawable(AppResources.DiecutResources.photo_bundle_border));
        int imageMaxSpaceX, imageMaxSpaceY;
        // Both paddings are removed twice from each axis, so a 1000x800 container with horizontal
        // 20 and vertical 10 leaves 940x740 for the image.
        imageMaxSpaceX = container.getMeasuredWidth() - 2 * horizontalPadding - 2 * verticalPadding;
        imageMaxSpaceY = container.getMeasuredHeight() - 2 * horizontalPadding - 2 * verticalPadding;

        int imageOriginWidthInPixels = template.widthValue;
        int imageOriginHeightInPixels = template.heightValue;


        float imageTargetWidthInPixels = 0;
        float imageTargetHeightInPixels = 0;

        // A square cart item puts the larger template side horizontally; otherwise the template's
        // width and height are used as they are.
        if (this.selectedCartItem != null && this.selectedCartItem.isSquare()) {
            imageTargetWidthInPixels = Math.max(template.widthValue, template.heightValue);
            imageTargetHeightInPixels = Math.min(template.widthValue, template.heightValue);
        } else {
            imageTargetWidthInPixels = template.widthValue;
            imageTargetHeightInPixels = template.heightValue;
        }

        float ratio = CommonUtils.getScaleForFitCenter(imageMaxSpaceX, imageMaxSpaceY, (int) imageTargetWidthInPixels, (int) imageTargetHeightInPixels);
        // The fit scale is cut to 80 percent: if the fit returns 1.5 for a 600x400 template, the
        // ratio becomes 1.2 and the image 720x480.
        ratio *= fitScale;
        imageTargetWidthInPixels = imageTargetWidthInPixels * ratio;
        imageTargetHeightInPixels = imageTargetHeightInPixels * ratio;

        final ImageTouchView addImg = (ImageTouchView) container.findViewById(AppResources.Id.select_size_tshirt_add_image);
        ImageView showImage = (ImageView) container.findViewById(AppResources.Id.select_size_tshirt_bg);

        // Only the first child whose class is exactly CustomPhotoView is removed; subclasses are
        // kept, and later matches stay.
        for (int index = 0; index < imageContainer.getChildCount(); ++index) {
            View v = imageContainer.getChildAt(index);

            if (v.getClass().equals(CustomPhotoView.class)) {
                imageContainer.removeView(v);
                break;
            }
        }

        FrameLayout.LayoutParams selectSizeBoxParams = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();
        // The box adds twice the vertical padding on each axis, so 720x480 becomes 740x500 with
        // padding 10.
        selectSizeBoxParams.width = (int) (imageTargetWidthInPixels + 2 * verticalPadding);
        selectSizeBoxParams.height = (int) (imageTargetHeightInPixels + 2 * verticalPadding);

        selectSizeBox.setLayoutParams(selectSizeBoxParams);

        progressBar.setVisibility(View.GONE);
        selectSizeBox.setVisibility(View.VISIBLE);
        showImage.setVisibility(View.GONE);

        // The array is created with a single entry, so when it is allocated here only index 0
        // exists.
        if (this.slotLayouts == null) {
            this.slotLayouts = new LinearLayout[1];
        }

        showImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) imageTargetWidthInPixels,
                (int) imageTargetHeightInPixels);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        imageContainer.setVisibility(View.GONE);
        addImg.setVisibility(View.VISIBLE);
        // addImg's parent becomes this page's slot layout, sized to the scaled image and pinned
        // top-left.
        this.slotLayouts[i] = (LinearLayout) addImg.getParent();

        this.slotLayouts[i].setVisibility(View.VISIBLE);
        this.slotLayouts[i].setLayoutParams(params);

        {
            // Elevation needs API 21, so older devices draw the add image without it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.slotLayouts[i].findViewById(AppResources.Id.select_size_tshirt_add_image).setElevation(10f);
            }
        }

        // With a cart item selected, the slot is locked; a tap only works while nothing is
        // selected.
        if (this.selectedCartItem != null) {
            this.slotLayouts[i].setEnabled(false);
            this.slotLayouts[i].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            this.slotLayouts[i].setEnabled(true);
            this.slotLayouts[i].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }


        ProgressBar progressBar2 = (ProgressBar) container.findViewById(AppResources.Id.loading2);
        // Only the first page sets up the empty add-photo state or loads the selected photo.
        if (i == 0) {
            if (this.selectedCartItem == null) {
                final LinearLayout layout = (LinearLayout) addImg.getParent();
                layout.setBackgroundColor(0x00000000);
                addImg.setImageResource(AppResources.DiecutResources.pcu_add_photo_ornament);
                final TextView addPhotoTxtView = (TextView) layout.findViewById(AppResources.Id.txt_add_image);
                addPhotoTxtView.setVisibility(View.INVISIBLE);
                addPhotoTxtView.setText("");

                this.slotLayouts[0].setEnabled(true);
                this.slotLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker gets this page's container, image view and layout params, so
                        // the chosen photo lands in this slot.
                        PhotoBundleScreen.this.selectPhoto(PhotoBundleScreen.this.getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, container, addImg, params);
                    }
                });

                final TextView addPhotoTxt = (TextView) container.findViewById(AppResources.Id.txt_add_image);
                addPhotoTxt.setVisibility(View.VISIBLE);
            } else {
                // With a cart item already selected, its photo is loaded straight into the slot,
                // using the second progress bar.
                this.loadingSelectedPhoto(container, addImg, progressBar2, params, false);
            }
        }
    }

    public void updateCurrentOverlay(boolean refreshImage) {
        // The current page's container is found by its tag; without one, nothing is updated.
        final ViewGroup container = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (container == null) {
            return;
        }

        Sku frameSkuInfo = this.skuInfo;
        Sku.SkuSize size = null;
        // Picks the size whose index is 0; if several have it, the last in key order wins, and if
        // none does the method returns.
        for (String skuKey : frameSkuInfo.getSizes().keySet()) {
            if (frameSkuInfo.getSizes().get(skuKey) == null) {
                continue;
            } else {
                Sku.SkuSize tmpSize = frameSkuInfo.getSizes().get(skuKey);
                if (tmpSize != null) {
                    if (tmpSize.getIndex() == 0) {
                        size = tmpSize;
                    }
                }
            }
        }
        if (size == null) {
            return;
        }

        int imageOriginWidthInPixels, imageOriginHeightInPixels;
        // The sides are sorted long then short, so an 8 by 10 size gives 10 and 8.
        imageOriginWidthInPixels = Math.max(size.getHeight(), size.getWidth());
        imageOriginHeightInPixels = Math.min(size.getHeight(), size.getWidth());

        String imageName = "";
        SizeTypeController.SizeDescription imageSizeDescription = null;
        // A landscape cart item names the size "10*8" and passes the long side first; otherwise it
        // is "8*10" with the short side first. Without a selected item the description stays null.
        if (this.selectedCartItem != null) {
            if (this.selectedCartItem.isLandscape()) {
                imageName = String.valueOf(imageOriginWidthInPixels) + "*" + String.valueOf(imageOriginHeightInPixels);
                imageSizeDescription = SizeTypeController.createSizeDescription(imageName,
                        imageOriginWidthInPixels * imageOriginHeightInPixels,
                        imageOriginWidthInPixels,
                        imageOriginHeightInPixels,
                        imageOriginWidthInPixels,
                        imageOriginHeightInPixels,
                        105);
            } else {
                imageName = String.valueOf(imageOriginHeightInPixels) + "*" + String.valueOf(imageOriginWidthInPixels);
                imageSizeDescription = SizeTypeController.createSizeDescription(imageName,
                        imageOriginHeightInPixels * imageOriginWidthInPixels,
                        imageOriginHeightInPixels,
                        imageOriginWidthInPixels,
                        imageOriginHeightInPixels,
                        imageOriginWidthInPixels,
                        105);
            }
        }
        UpsellTemplate template = UpsellTemplate.createUpsellTemplate(
                null,
                imageSizeDescription,
                MyDealsUpsellManager.getInstance().getProductInfo().getType());
        // The new template goes through initOverlayControls for the pager's current item, which
        // resizes the slot box.
        this.initOverlayControls(container, template, horizontalPadding, verticalPadding, viewPager.getCurrentItem());
    }

    @Override
    public void displayPhoto(Sku frameSkuInfo, Bitmap image, ViewGroup container, final ViewGroup.LayoutParams params, ImageTouchView addImg, boolean updateOnly) {
        // A full display sizes the photo against the index-0 print size, while updateOnly only
        // recomputes the overlay.
        if (!updateOnly) {
            Sku.SkuSize size = null;
            for (String sizekey : frameSkuInfo.getSizes().keySet()) {
                if (frameSkuInfo.getSizes().get(sizekey) == null) {
                    continue;
                } else {
                    Sku.SkuSize tmpSize = frameSkuInfo.getSizes().get(sizekey);
                    if (tmpSize != null) {
                        if (tmpSize.getIndex() == 0) {
                            size = tmpSize;
                        }
                    }
                }
            }
            if (size == null) {
                return;
            }

            // The print size is built from the SKU size as floats, with its area and rounded pixel
            // values; the size key and the last number are passed as given.
            SizeTypeController.SizeDescription imageSizeDescription = SizeTypeController.createSizeDescription("1.438x1.438",
                    (int) (Float.valueOf(size.getWidth()) * Float.valueOf(size.getHeight())),
                    Math.round(Float.valueOf(size.getWidth())),
                    Math.round(Float.valueOf(size.getHeight())),
                    Float.valueOf(size.getWidth()),
                    Float.valueOf(size.getHeight()),
                    300);

            float containerWidth, containerHeight;
            float widthInches, heightInches;


            // Square items use landscape order for both the box and the print. Otherwise the print
            // follows the box's orientation: a 600x400 box with a 4x6 print gives 6 wide by 4
            // high. A box with equal sides gets the short side for both.
            if (this.selectedCartItem != null && this.selectedCartItem.isSquare()) {
                containerWidth = Math.max(params.height, params.width);
                containerHeight = Math.min(params.height, params.width);
                widthInches = Math.max(imageSizeDescription.widthInches, imageSizeDescription.heightInches);
                heightInches = Math.min(imageSizeDescription.widthInches, imageSizeDescription.heightInches);
            } else {

                int width = params.width;
                int height = params.height;

                containerWidth = params.width;
                containerHeight = params.height;

                if (width > height) {
                    widthInches = Math.max(imageSizeDescription.widthInches, imageSizeDescription.heightInches);
                } else {
                    widthInches = Math.min(imageSizeDescription.widthInches, imageSizeDescription.heightInches);
                }
                if (height > width) {
                    heightInches = Math.max(imageSizeDescription.widthInches, imageSizeDescription.heightInches);
                } else {
                    heightInches = Math.min(imageSizeDescription.widthInches, imageSizeDescription.heightInches);
                }
            }

            SizeF containerSize = new SizeF(containerWidth, containerHeight);
            SizeF printSize = new SizeF(widthInches, heightInches);

            MDPhotoEditHelper.BitmapSize bitmap = new MDPhotoEditHelper.BitmapSize(image.getWidth(), image.getHeight());
            // The helper gets an empty rect and the bitmap's pixel size. The selected cart item
            // turns it into the edit info that sets up the touch view, so a cart item must be
            // selected here.
            UpsellPhotoHelper photoHelper = new UpsellPhotoHelper(imageSizeDescription.sizeKey, printSize, containerSize, new RectF(0, 0, 0, 0), bitmap);
            photoHelper.setUpsellType(ProductType.PHOTOBUNDLE);

            this.configureImageView(addImg, this.selectedCartItem.initEditInfo_PCU(photoHelper, new MDPhotoEditHelper.BitmapSize(image.getWidth(), image.getHeight()), false), container, params);

            View previewReloadButtons = container.findViewById(AppResources.Id.select_size_box);
            // The select_size_box area is passed with addImg to widen where touches reach the
            // image.
            PhotoBundleScreen.this.enlargeTouchArea(previewReloadButtons, addImg);
        } else {
            updateCurrentOverlay(true);
        }
    }

    /**
     * Only records the request; onResume performs the removal.
     */
    @Override
    public void cleanSelectedUpsellItem() {
        removeOnResume = true;
    }

    public PhotoBundleTemplate.Orientation getOrientation() {
        return this.orientation;
    }

    /**
     * Only stores the value; callers rebuild the view themselves, as the photo-loaded handler
     * does.
     */
    public void setOrientation(PhotoBundleTemplate.Orientation orientation) {
        this.orientation = orientation;
    }
}

/*
 * Provides the shared screen logic for the canvas, size and depth upsell steps, where a cart photo
 * is placed onto a framed product sized by the chosen SKU. onCreateView binds the views, and the
 * canvas step picks the SKU and stores it in the McRibDeluxeManager singleton, which the size and
 * depth steps read back. Each path ends in initPageView, which builds one pager page per cart
 * item. initOverlayControls then scales the SKU frame into the page and places the photo view at
 * the template's crop rect. displayPhoto sets rotateSize and the edit info, and doAddOrder writes
 * the quantity and edit info into the selected cart item.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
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
import com.zalrolix.screens.mydeals.upsell.LineWeight;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.StaggeredRecyclerViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base for the three upsell steps: subclasses supply the layout id, an optional staggered
 * recycler view and the gotoNext action behind the purchase button. As a CleanUpsellListener it is
 * registered with MyDealsUpsellManager after a successful add and unregistered on removal, but
 * both listener callbacks below do nothing.
 */
public abstract class BaseUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {

    private static final String TAG = BaseUpsellFragment.class.getSimpleName();
    //product info
    protected List<MyDealsProductFactory.Sku> skus;
    protected LinearLayout recyclerviewContainer;

    /**
     * True once an order is added, or when the canvas step reopens a cart item that already has a
     * canvas upsell; updateAddToOrderButton then locks the quantity and purchase controls, and
     * updateControlsEnabled leaves them untouched.
     */
    protected boolean isOrderAdded = false;
    /**
     * Static, so the value is shared by every instance; the canvas step sets it to the key of the
     * first SKU in the list, before the loop that may choose a different skuInfo.
     */
    public static String currentSkuKey = "";
    protected boolean hasLoaded = false;


    protected RelativeLayout pagerLayout;

    protected LinearLayout chooseQuantityLayout;
    protected TextView quantityText;
    /**
     * Passed as the size key when displayPhoto builds a size description from the SKU or from
     * rotateSize.
     */
    protected final String sizeKey = "CanvasSize";
    protected TextView quantityLabel;
    protected LinearLayout upsellOptionLayout;
    protected Button purchaseButton;
    protected TextView noThanksText;
    protected ImageView bannerImage;


    /**
     * Frame size currently in effect; null means the SKU's own width and height apply.
     * displayPhoto sets it from the edit helper's frame size, doRotateOverlay swaps its width and
     * height in place, and a reset clears it. When it is set, it overrides the overlay template
     * and picks the landscape or portrait background, and doAddOrder copies it into the edit info.
     */
    protected SizeF rotateSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited thumbnail size before onCreateView runs.
        thumbnailSize = 150;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass decides the layout, so every findViewById below assumes that layout has
        // these ids.
        rootView = inflater.inflate(getDefaultContentViewResId(), container, false);
        rootView.setBackgroundColor(Color.WHITE);

        //check product type validation, if not, don't show this view.
        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }

            return rootView;
        }

        pagerLayout = rootView.findViewById(AppResources.Id.layout_pager);
        chooseQuantityLayout = rootView.findViewById(AppResources.Id.choose_quantity_layout);
        viewPager = rootView.findViewById(AppResources.Id.pager);
        quantityText = rootView.findViewById(AppResources.Id.choose_quantity);
        quantityLabel = rootView.findViewById(AppResources.Id.choose_quantity_text);
        purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = rootView.findViewById(AppResources.Id.txt_nothanks);
        bannerImage = rootView.findViewById(AppResources.Id.image_banner);
        recyclerviewContainer = rootView.findViewById(AppResources.Id.LinearLayout_recyclerview_container);
        // A subclass may return null here, and then nothing is added to the container.
        if (getStaggeredRecyclerView() != null) {
            recyclerviewContainer.addView(getStaggeredRecyclerView());
        }

        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();

        /**
         *  Canvas页与其他两个页面有区别，有banner图、PageView等，其他页面没有。
         */
        if (this instanceof McRibDeluxeCanvasFragment) {
            String skuWH;

            //add existing item from cart after final screen (Add another x' is clicked in md final screen)
            if (fromMyDeals && !(MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP) == null || MDCart.getInstance()
                    .getUpsellItems(ProductType.CANVAS_SHIP)
                    .size() <= 0)) {
                MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP)
                        .get(0));

                skuWH = selectedCartItem.getFrameUpsellList(ProductType.CANVAS_SHIP).get(0);

                // The stored quantity, such as 2, becomes the text "2", which doAddOrder later
                // parses back into an int.
                quantityText.setText("" + selectedCartItem.getFrameUpsellQuantity(skuWH));
                isOrderAdded = true;
                updateAddToOrderButton();
                updateNothanksContinueButton();
            } else {
                //不是从我的订单页面而来，所以用原来的代码。
                skuWH = MyDealsUpsellManager.getInstance().getDefKey();
            }

            // Defaults to the first SKU, which the loop replaces with the SKU whose key equals
            // skuWH. For example, with keys A, B and C, "B" selects B, while a null, empty or
            // unmatched key such as "Z" keeps A.
            skuInfo = skus.get(0);
            currentSkuKey = skuInfo.getKey();

            for (MyDealsProductFactory.Sku sku : skus) {
                if (skuWH == null || skuWH.isEmpty()) {
                    break;
                }
                if (skuWH.equals(sku.getKey())) {
                    skuInfo = sku;
                    break;
                }
            }

            // Saved for the size and depth steps and for onHiddenChanged, which read it back when
            // they are shown.
            McRibDeluxeManager.getInstance().setCurrentSkuInfo(skuInfo);

            initBannerTopMargin(product, bannerImage);

            String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();

            // A banner URL ending in jpg, jpeg or png is loaded as an image, any other URL is
            // fetched as JSON, and no URL builds the pager at once. Every branch, including a
            // failed JSON request, ends in initPageView, so the pager is built only after the
            // banner step has finished.
            if (!TextUtils.isEmpty(bannerUrl)) {
                if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                    ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {

                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {

                            // Stretches the banner to screen width while keeping its aspect ratio.
                            // For example, an 800x400 image on a 1080 px wide screen gets height
                            // 1080*400/800 = 540; the multiplication runs before the integer
                            // division.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            if (loadedImage != null) {
                                layoutParams.width = CommonUtils.getScreenWidth(getActivity());
                                layoutParams.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                            }
                            view.setLayoutParams(layoutParams);
                            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                            initPageView();
                        }
                    });
                } else {
                    //sub json
                    bannerImage.setVisibility(View.GONE);
                    // The JSON response's "value" object supplies the banner content, taken from
                    // "add_another" in the add-another-canvas workflow and from "free" otherwise.
                    // The resulting LiveBannerView is added directly to the root, which must
                    // therefore be a ViewGroup.
                    ApiClient.request(ApiClient.getService(ApiStores.class)
                            .getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            // A detached fragment has no context, so the banner is skipped, but
                            // initPageView still runs below.
                            if (getContext() != null) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                LiveBannerView liveBannerView = new LiveBannerView(getContext());
                                if (data != null) {
                                    JSONObject jsonObject = data.optJSONObject("value");
                                    if (jsonObject != null) {
                                        if (McRibDeluxeManager.getInstance().isAddAnotherCanvasWorkflow()) {
                                            liveBannerView.updateBannerTitle(jsonObject.optJSONObject("add_another"));
                                            liveBannerView.setLayoutParams(layoutParams);
                                            ((ViewGroup) rootView).addView(liveBannerView);
                                        } else {
                                            liveBannerView.updateBannerTitle(jsonObject.optJSONObject("free"));
                                            liveBannerView.setLayoutParams(layoutParams);
                                            ((ViewGroup) rootView).addView(liveBannerView);
                                        }
                                    }
                                }
                            }
                            initPageView();
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            // A failed banner request still builds the pager, so the page does not
                            // stay empty.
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
        } else if (this instanceof McRibDeluxeSizeFragment || this instanceof McRibDeluxeDepthFragment) {
            // The size and depth steps use the SKU the canvas step stored and show no banner. The
            // pager is built on the first global layout, so the container sizes measured in
            // initOverlayControls are already known, and the listener removes itself so this
            // happens only once.
            skuInfo = McRibDeluxeManager.getInstance().getCurrentSkuInfo();
            bannerImage.setVisibility(View.GONE);

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    initPageView();
                }
            });
        }


        McRibDeluxeParam deluxeParam = McRibDeluxeManager.getInstance().getMcRibDeluxeParam();
        // For McRib or McRibDeluxe parameters arriving through a deeplink, the quantity row is
        // hidden but keeps its space (INVISIBLE), and the purchase button is relabelled as
        // continue.
        if (deluxeParam != null && (deluxeParam.isMcRib() || deluxeParam.isMcRibDeluxe())) {
            if (UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom())) {
                chooseQuantityLayout.setVisibility(View.INVISIBLE);
                purchaseButton.setText(AppResources.DialogTextId.TXT_BUTTON_CONTINUE);
            }
        }

        noThanksText.setVisibility(View.INVISIBLE);
        // The purchase button hands off to the subclass's gotoNext rather than calling doAddOrder
        // directly.
        purchaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gotoNext();
            }
        });

        updateNothanksContinueButton();

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The selected cart item is re-read from the manager on every resume, because another
        // screen may have changed it, and the control states are then refreshed from it.
        selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        updateControlsEnabled();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    protected void initPageView() {
        // Resets the page index to 0 when it is past the end of the cart. For example, with 3
        // items and currentPage 3 it becomes 0, and an empty cart also resets it to 0.
        if (currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }

        bindPagerAdapter();
    }

    private void bindPagerAdapter() {

        // One pager page per cart item, in cart order, each showing that item's preview.
        List items = new ArrayList<>();
        for (int i = 0, count = cartItems.size(); i < count; i++) {
            items.add(cartItems.get(i).getPreview());
        }

        UpsellFragment.UpsellPagerAdapter pagerAdapter = new UpsellFragment.UpsellPagerAdapter(items);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }

    /**
     * Swaps the width and height of rotateSize and rebuilds the overlay on the current page; it
     * does nothing when that page is not found or rotateSize is null. The local currentPage is the
     * page view, while this.currentPage is the inherited index.
     */
    protected void doRotateOverlay() {

        ViewGroup currentPage = viewPager.findViewWithTag("select_size_image_container" + this.currentPage);
        if (currentPage == null) {
            return;
        }

        if (rotateSize != null) {
            // The description is built from the values before the swap, using height as width. For
            // example, with width 8 and height 10 it describes 10x8, and rotateSize itself then
            // becomes width 10, height 8.
            SizeTypeController.SizeDescription sizeDes = SizeTypeController.createSizeDescription("1*1",
                    (int) rotateSize.height * (int) rotateSize.width,
                    (int) rotateSize.height,
                    (int) rotateSize.width,
                    (int) rotateSize.height,
                    (int) rotateSize.width,
                    105);
            SizeF rotateSizeF = new SizeF(rotateSize.height, rotateSize.width);
            rotateSize.width = rotateSizeF.width;
            rotateSize.height = rotateSizeF.height;

            UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, sizeDes, MyDealsUpsellManager.getInstance()
                    .getProductInfo()
                    .getType());
            // rotateSize is non-null here, so the five-argument initOverlayControls replaces this
            // template with one built from the swapped rotateSize.
            initOverlayControls(currentPage, template, horizontalPadding, verticalPadding, viewPager.getCurrentItem());
        }
    }

    // Canvas、S/M/L页面共用这个方法 - init photos
    @Override
    protected List<MDCart.MDCartItem> initDatas() {

        // Shared by all three steps: the inherited cartItems list is taken from MDCart, and
        // initPageView and bindPagerAdapter page through it.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public boolean doAddOrder() {
        // Without a selected cart item nothing is added and false is returned; otherwise the
        // method returns true even when the quantity is zero.
        if (selectedCartItem == null) {
            return false;
        }

        MDCart.MDCartItem currentItem = selectedCartItem;
        final MyDealsProductFactory.Sku currentSkuInfo = skuInfo;
        /**
         * if SKU changed, but we clicked add + quantity before, then use before, the quantity changes after add to order
         */
        int savedQuantity = McRibDeluxeManager.getInstance().getLastSkuQuantity(currentSkuInfo.getKey());

        int quantity = savedQuantity > 0 ? savedQuantity : Integer.parseInt(quantityText.getText().toString());
        if (quantity > 0) {
            ImageTouchView imageView = slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image);

            // add to Order finally update frame size from PCU
            MDPhotoEditHelper.MDImageMeta info = McRibDeluxeManager.getInstance().getEditInfo();
            // The frame size in effect is written into the shared edit info before it is stored on
            // the item, so the saved meta carries the rotated size, or null when there is none.
            if (info != null) {
                info.imageSize = rotateSize;
            }
            currentItem.setPCUCountAndEditInfo(currentSkuInfo.getKey(), quantity, McRibDeluxeManager.getInstance().getEditInfo());

            // The quantity is remembered per SKU key, so a later add for the same key reuses it.
            McRibDeluxeManager.getInstance().setLastSkuQuantity(currentSkuInfo.getKey(), quantity);
            isOrderAdded = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();

        // Registers this screen so the manager can notify it when chosen upsell items are cleaned.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {

        // Falls back to the manager's selected item. The current SKU's count and edit info are
        // then deleted and the controls unlocked; when skuInfo is set, a cart item must be
        // available by this point.
        if (selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }

        MDCart.MDCartItem currentItem = selectedCartItem;
        if (skuInfo != null) {
            currentItem.deletePCUCountAndEditInfo(skuInfo.getKey());
        }
        isOrderAdded = false;
        updateAddToOrderButton();

        //update UI
        updateNothanksContinueButton();

        //If deleted the select item， no need to notify when clean the upsell items.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    //update buttons
    public void updateNothanksContinueButton() {
        // Adds up the frame upsell quantities over every SKU key; for example, 1 on one key and 2
        // on another gives 3.
        MDCart.MDCartItem currentItem = selectedCartItem;
        int total = 0;

        if (currentItem != null) {
            for (MyDealsProductFactory.Sku skuInfo : skus) {
                total += currentItem.getFrameUpsellQuantity(skuInfo.getKey());
            }
        }

        if (total > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksText.setText(getString(AppResources.DialogTextId.TXT_NO_THANKS));
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
        // The last two statements decide the visible outcome: checkout ends enabled exactly when a
        // cart item is selected, and the no-thanks text ends hidden, whatever the total was.
        callbacks.checkoutEnable(currentItem != null);

        noThanksText.setVisibility(View.INVISIBLE);
    }

    public void updateAddToOrderButton() {

        MDCart.MDCartItem currentItem = selectedCartItem;

        // Not yet added: the quantity controls, the purchase button and the first slot's photo
        // view are enabled. After adding, all of them are disabled, so neither the quantity nor
        // the photo can change.
        if (!isOrderAdded) {
            //quantity Button
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            chooseQuantityLayout.setEnabled(true);

            //SKU MDIMg
            try {
                // Before initOverlayControls has filled slotLayouts, this access throws; the
                // exception is printed and the remaining state changes are skipped.
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //quantity Button
            purchaseButton.setEnabled(false);
            quantityText.setEnabled(false);
            quantityLabel.setEnabled(false);
            chooseQuantityLayout.setEnabled(false);

            //SKU MDIMg
            try {
                slotLayouts[0].setEnabled(false);
                slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Required by the listener interface; this screen takes no action here.
     */
    @Override
    public void checkoutEnable(boolean i) {
    }

    @Override
    public void cleanSelectedUpsellItem() {
    }

    @Override
    public void initOverlayControls(ViewGroup container, UpsellTemplate template, int xPadding, int yPadding, int index) {

        SizeF frameSize = rotateSize;
        if (frameSize != null) {
            SizeTypeController.SizeDescription sizeDes = SizeTypeController.createSizeDescription("1*1",
                    (int) frameSize.width * (int) frameSize.height,
                    (int) frameSize.width,
                    (int) frameSize.height,
                    (int) frameSize.width,
                    (int) frameSize.height,
                    105);
            template = UpsellTemplate.createUpsellTemplate(null, sizeDes, MyDealsUpsellManager.getInstance()
                    .getProductInfo()
                    .getType());
        }

        initOverlayControls(container, template, xPadding, yPadding, index, false);
    }


    public void initOverlayControls(ViewGroup container, UpsellTemplate template, int xPadding, int yPadding, int index, boolean isScrollViewer) {

        // A page that is not built yet is skipped; otherwise the frame, the photo view and the
        // slot are all laid out from the template.
        if (container == null) {
            return;
        }

        final ViewGroup slotBox = container.findViewById(AppResources.Id.select_size_box);
        final ProgressBar loadingProgressBar = container.findViewById(AppResources.Id.loading);
        FrameLayout bgFrame = slotBox.findViewById(AppResources.Id.temp_bg_frame);

        int containerWidth = container.getMeasuredWidth();
        // The same padding total, 2*xPadding + 2*yPadding, is taken from both the width and the
        // height of the container before the fit.
        int containerHeight = container.getMeasuredHeight() - 2 * xPadding - 2 * yPadding;
        final float frameWidth = template.widthValue;
        final float frameHeight = template.heightValue;
        float boxWidthScale = 0;
        // Device factor: a phone 1x2 screen gives 1.2 for canvas and 1.1 otherwise, a pad 3x4
        // screen gives 1.25 for canvas and 1.0 otherwise, and any other screen gives 1.3 for
        // canvas and 1.15 otherwise.
        float screenScale = (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) ? (this instanceof McRibDeluxeCanvasFragment ? 1.2f : 1.1f) : (CommonUtils.checkDeviceType(
                AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) ? (this instanceof McRibDeluxeCanvasFragment ? 1.25f : 1.0f) : (this instanceof McRibDeluxeCanvasFragment ? 1.3f : 1.15f);
        float boxHeightScale = 0;
        // The fit-center scale is multiplied by the device factor and the SKU size factor. For
        // example, a fit of 20 on a phone canvas for a 9x12 SKU gives 20*1.2*0.9 = 21.6, so a 10x8
        // frame becomes a 216x172.8 box.
        float scaling = CommonUtils.getScaleForFitCenter(containerWidth - 2 * xPadding - 2 * yPadding,
                containerHeight,
                (int) frameWidth,
                (int) frameHeight) * screenScale * getSizeScale();

        // frame
        boxWidthScale = frameWidth * scaling;
        boxHeightScale = frameHeight * scaling;

        // remove old preview
        for (int i = 0; i < bgFrame.getChildCount(); i++) {
            View child = bgFrame.getChildAt(i);

            if (child.getClass().equals(CustomPhotoView.class)) {
                bgFrame.removeView(child);
                break;
            }
        }

        // calculate size
        FrameLayout.LayoutParams paramsBox = (FrameLayout.LayoutParams) slotBox.getLayoutParams();
        // The box is the scaled frame plus 2*yPadding on each side; for example, 216 with a
        // yPadding of 10 gives 236.
        paramsBox.width = (int) (boxWidthScale + 2 * yPadding);
        paramsBox.height = (int) (boxHeightScale + 2 * yPadding);
        slotBox.setLayoutParams(paramsBox);

        // frame image
        ImageView bgImage = container.findViewById(AppResources.Id.select_size_tshirt_bg);
        // Outside scroll-viewer mode the box is hidden behind a spinner until the background
        // loads. The callback shows it only for a non-null bitmap, so a failed load keeps the
        // spinner showing.
        if (!isScrollViewer) {
            slotBox.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        // When created here the array has a single slot, and it is written at slotLayouts[index],
        // so the index must fall within it.
        if (slotLayouts == null) {
            slotLayouts = new LinearLayout[1];
        }

        // Uses the portrait background by default and the landscape one for a landscape cart item.
        // A set rotateSize overrides both: wider than tall picks landscape, while square or taller
        // picks portrait.
        String imageUrl = skuInfo.getFramePUrl();
        if (selectedCartItem != null) {
            imageUrl = (selectedCartItem.isLandscape()) ? skuInfo.getFrameLUrl() : imageUrl;
        }

        /**
         * 用户裁切横屏大图后，产品详情也是横屏大图
         * 以fram的宽高来比较。 根据"SKU-选择框"的宽度和高度，确定加载横图还是竖图背景。
         * rotateSize不为空时，来决定具体加载哪个图。
         */
        if (rotateSize != null) {
            if (rotateSize.width > rotateSize.height) {
                imageUrl = skuInfo.getFrameLUrl();
            } else {
                imageUrl = skuInfo.getFramePUrl();
            }
        }

        ImageCacheManager.getInstance().loadImage(imageUrl, bgImage, new ImageCacheManager.ImageLoadListener() {

            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && !isScrollViewer) {
                    slotBox.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }
        });

        bgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // will position image view by crop rect
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (template.cropRect.width() * scaling + 0),
                (int) (template.cropRect.height() * scaling + 0));
        params.leftMargin = (int) (template.cropRect.left * scaling - 0);
        params.topMargin = (int) (template.cropRect.top * scaling - 0);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        bgFrame.setVisibility(View.GONE);
        final ImageTouchView addImageView = container.findViewById(AppResources.Id.select_size_tshirt_add_image);
        addImageView.setVisibility(View.VISIBLE);
        // The source rect is the scaled crop area, and each template extra is scaled by the same
        // factor into the photo view's destination margins.
        addImageView.setSrcRect(new RectF(0, 0, template.cropRect.width() * scaling, template.cropRect.height() * scaling));
        float[] newMargins = new float[template.extras.length];
        for (int i = 0; i < template.extras.length; i++) {
            newMargins[i] = template.extras[i] * scaling;
        }

        addImageView.setDstMargins(newMargins);
        // The slot is the photo view's parent, which must be a LinearLayout for this cast to
        // succeed.
        slotLayouts[index] = (LinearLayout) addImageView.getParent();
        slotLayouts[index].setVisibility(View.VISIBLE);
        slotLayouts[index].setLayoutParams(params);

        /**
         * 有PCUPhoto，不能加photo
         * selectedCartItem为空且没有PCUphoto，才可以加普通的图片
         * selectedCartItem为空且有PCUphoto，只能操作PCUPhoto
         * selectedCartItem不为空且有PCUphoto，只能操作PCUPhoto
         * MyDeals首页、订单编辑进来，selectedPhotoList肯定是有数据的，进来不能去操作普通图片
         */
        if (selectedCartItem != null) {
            slotLayouts[index].setEnabled(false);
            slotLayouts[index].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[index].setEnabled(true);
            slotLayouts[index].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }

        // Only the first page receives photo content. Without a cart item it shows the add-photo
        // placeholder, and a tap opens the single-choice picker. With an item, the selected photo
        // is loaded behind a second spinner, or in scroll-viewer mode the view is configured
        // without an edit helper.
        if (index == 0) {

            if (selectedCartItem == null) {

                LinearLayout slotLayout = (LinearLayout) addImageView.getParent();
                slotLayout.setBackgroundColor(0xfffafafa);
                addImageView.setImageResource(AppResources.DiecutResources.pcu_add_photo);
                final TextView txtAddPhoto = slotLayout.findViewById(AppResources.Id.txt_add_image);

                slotLayout.findViewById(AppResources.Id.txt_add_image).setVisibility(View.INVISIBLE);
                txtAddPhoto.setText("");

                // PCU replace empty userPhoto
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].setOnClickListener(view -> selectPhoto(getActivity(),
                        SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE,
                        container,
                        addImageView,
                        params));

                // This overrides the INVISIBLE set a few lines above, so the add-image text ends
                // up visible.
                container.findViewById(AppResources.Id.txt_add_image).setVisibility(View.VISIBLE);
            } else {
                if (!isScrollViewer) {
                    ProgressBar pb = container.findViewById(AppResources.Id.loading2);
                    loadingSelectedPhoto(container, addImageView, pb, params, false);
                } else {
                    configureImageView(addImageView, null, container, params);
                }
            }
        }
    }

    public void updateCurrentOverlay(boolean isScrollViewer) {
        // Rebuilds the current page's overlay based on the selected item's shape: square maps to
        // 1:1, landscape to 2:1 and anything else to 1:2. With no item the description is null,
        // and a set rotateSize replaces the template in the five-argument overload.
        ViewGroup container = viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (container == null) {
            return;
        }

        SizeTypeController.SizeDescription sizeDes = null;
        if (selectedCartItem != null) {
            if (selectedCartItem.isSquare()) {
                sizeDes = SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105);
            } else if (selectedCartItem.isLandscape()) {
                sizeDes = SizeTypeController.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105);
            } else {
                sizeDes = SizeTypeController.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105);
            }
        }

        UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null,
                sizeDes,
                MyDealsUpsellManager.getInstance().getProductInfo().getType());
        initOverlayControls(container, template, horizontalPadding, verticalPadding, viewPager.getCurrentItem());
    }

    public void setRotateSize(SizeF size) {
        // Keeps the caller's object itself; doRotateOverlay later swaps its fields in place, so
        // the caller's SizeF changes as well.
        this.rotateSize = size;
    }

    // Rebuilds the overlay of the current page from the rotated frame size, or from the shown photo if there is none
    public void updateCurrentOverlay_OnlyFrame() {

        ViewGroup container = viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (container == null) {
            return;
        }

        // The drawable must be a BitmapDrawable for the cast below; a missing drawable or bitmap
        // leaves the overlay unchanged.
        ImageView bgImage = container.findViewById(AppResources.Id.select_size_tshirt_add_image);
        Drawable drawable = bgImage.getDrawable();
        if (drawable == null) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) {
            return;
        }

        UpsellTemplate template = UpsellTemplate.createUpsellTemplate(bitmap, null, MyDealsUpsellManager.getInstance()
                .getProductInfo()
                .getType());
        SizeF frameSize = rotateSize;
        if (frameSize != null) {
            SizeTypeController.SizeDescription sizeDes = SizeTypeController.createSizeDescription("1*1",
                    (int) frameSize.width * (int) frameSize.height,
                    (int) frameSize.width,
                    (int) frameSize.height,
                    (int) frameSize.width,
                    (int) frameSize.height,
                    105);
            template = UpsellTemplate.createUpsellTemplate(null, sizeDes, MyDealsUpsellManager.getInstance()
                    .getProductInfo()
                    .getType());
        }

        // Scroll-viewer mode keeps the box visible with no spinner and reconfigures the photo
        // without a new edit helper.
        initOverlayControls(container, template, horizontalPadding, verticalPadding, viewPager.getCurrentItem(), true);
    }

    @Override
    public void setEditInfoImageChanged(View imageview) {
        // Every image change saves the view's relative edit meta to the shared manager, where
        // doAddOrder reads it when adding the order.
        McRibDeluxeManager.getInstance().setEditInfo(((ImageTouchView) imageview).getMaskHelper().getRelativeMeta());
    }


    @Override
    public void displayPhoto(MyDealsProductFactory.Sku skek, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams params, ImageTouchView addImageView, boolean reset) {

        if (reset) {
            rotateSize = null;
            updateCurrentOverlay(true);
            return;
        }

        MDPhotoEditHelper photoEditHelper;

        // update skuInfo 只取这里的尺寸。
        if (rotateSize == null) {
            // The SKU sizes are parsed as floats. For example, "12" and "16" give area 192,
            // rounded sizes 12 and 16, and float sizes 12.0 and 16.0.
            SizeTypeController.SizeDescription sizeDescription = SizeTypeController.createSizeDescription(sizeKey,
                    (int) (Float.valueOf(skek.getSizeWidth()) * Float.valueOf(skek.getSizeHeight())),
                    Math.round(Float.valueOf(skek.getSizeWidth())),
                    Math.round(Float.valueOf(skek.getSizeHeight())),
                    Float.valueOf(skek.getSizeWidth()),
                    Float.valueOf(skek.getSizeHeight()),
                    105);
            photoEditHelper = selectedCartItem.initEditInfo_PCU(sizeDescription.sizeKey,
                    sizeDescription.widthInches,
                    sizeDescription.heightInches,
                    new SizeF(params.width, params.height),
                    new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
                    false);
            MDPhotoEditHelper.MDImageMeta info = McRibDeluxeManager.getInstance().getEditInfo();

            if (info != null) {
                photoEditHelper.setRelativeMeta(info);
                photoEditHelper.applyNoBlankLimit();
            }

            if (photoEditHelper != null) {
                McRibDeluxeManager.getInstance().setEditInfo(photoEditHelper.getRelativeMeta());
                // Setting rotateSize from the helper's frame size sends every later call into the
                // rotateSize branch.
                rotateSize = photoEditHelper.getFrameSize();
            }

            addImageView.enableSkewMode(true);
            configureImageView(addImageView, photoEditHelper, container, params);
        } else {
            // The size description is built from the current rotateSize instead of the SKU, so a
            // rotated frame keeps its swapped dimensions.
            SizeTypeController.SizeDescription sizeDescription = SizeTypeController.createSizeDescription(sizeKey,
                    (int) (rotateSize.width * rotateSize.height),
                    Math.round(rotateSize.width),
                    Math.round(rotateSize.height),
                    rotateSize.width,
                    rotateSize.height,
                    105);
            photoEditHelper = selectedCartItem.initEditInfo_PCU(sizeDescription.sizeKey,
                    new SizeF(sizeDescription.widthInches, sizeDescription.heightInches),
                    new SizeF(params.width, params.height),
                    new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
                    false);
            MDPhotoEditHelper.MDImageMeta info = McRibDeluxeManager.getInstance().getEditInfo();
            if (info != null) {
                photoEditHelper.setRelativeMeta(info);
                photoEditHelper.applyNoBlankLimit();
            }
            if (photoEditHelper != null) {
                McRibDeluxeManager.getInstance().setEditInfo(photoEditHelper.getRelativeMeta());
            }
            addImageView.enableSkewMode(true);
            configureImageView(addImageView, photoEditHelper, container, params);
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // When the screen is shown again, the stored SKU is re-read. The size step then moves any
        // non-thin SKU to the thin SKU of the same width and height, carrying its quantity across:
        // for example, quantity 2 on a thick 12x16 key is deleted there and set on the thin 12x16
        // key.
        if (!hidden) {
            skuInfo = McRibDeluxeManager.getInstance().getCurrentSkuInfo();
            if (this instanceof McRibDeluxeSizeFragment && skuInfo.getDepthInt() != LineWeight.THIN) {
                String oldKey = skuInfo.getKey();
                int oldQuantity = selectedCartItem.getFrameUpsellQuantity(oldKey);

                MyDealsProductFactory.Sku otherSkuGroup = McRibDeluxeManager.getInstance()
                        .getSkuInfo(skuInfo.getSizeWidth(), skuInfo.getSizeHeight(), LineWeight.THIN);
                selectedCartItem.deletePCUCountAndEditInfo(oldKey);
                String newKey = otherSkuGroup.getKey();
                selectedCartItem.setFrameUpsellQuantity(newKey, oldQuantity);
                McRibDeluxeManager.getInstance().setCurrentSkuInfo(otherSkuGroup);
                skuInfo = otherSkuGroup;
            }
            // After any SKU move, the selected item is refreshed and the overlay, buttons and SKU
            // list are rebuilt to match.
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            updateCurrentOverlay(true);
            updateNothanksContinueButton();
            updateAddToOrderButton();
            updateSkuInfoList(McRibDeluxeManager.getInstance().getCurrentSkuInfo());
        }
    }

    /**
     * Empty here, so subclasses can override it to refresh their SKU list for the given SKU.
     */
    public void updateSkuInfoList(MyDealsProductFactory.Sku skuInfo) {

    }

    private void updateControlsEnabled() {
        // Applies only before an order is added. Without a selected item, the option layout is
        // dimmed to half opacity and disabled, and the quantity controls, the purchase button and
        // checkout are all turned off.
        if (!isOrderAdded) {
            //SKU
            if (upsellOptionLayout != null) {
                upsellOptionLayout.setAlpha(selectedCartItem == null ? 0.5f : 1.0f);
                upsellOptionLayout.setEnabled(selectedCartItem == null ? false : true);
            }

            //quantity button
            quantityText.setEnabled(selectedCartItem == null ? false : true);
            quantityLabel.setEnabled(selectedCartItem == null ? false : true);
            chooseQuantityLayout.setEnabled(selectedCartItem == null ? false : true);
            purchaseButton.setEnabled(selectedCartItem == null ? false : true);
            callbacks.checkoutEnable(selectedCartItem == null ? false : true);
        }
    }

    /**
     * May return null, in which case onCreateView adds nothing to the recycler container.
     */
    public abstract StaggeredRecyclerViewContainer getStaggeredRecyclerView();

    /**
     * Called when the purchase button is clicked.
     */
    public abstract void gotoNext();

    /**
     * Layout inflated as the root view; it must contain every id looked up in onCreateView and
     * initOverlayControls.
     */
    protected abstract int getDefaultContentViewResId();

    /**
     * Shrinks the overlay for smaller SKUs: 9x12 gives 0.9, 12x16 gives 0.95, and 18x24 or any
     * other size gives 1.0. The match is a case-insensitive string compare, so a size written as
     * "12.0" falls through to 1.0.
     */
    private float getSizeScale() {

        float sclae = 1.0f;
        if (skuInfo.getSizeWidth()
                .equalsIgnoreCase("9") && skuInfo.getSizeHeight()
                .equalsIgnoreCase("12")) {
            sclae = 0.9f;
        } else if (skuInfo.getSizeWidth()
                .equalsIgnoreCase("12") && skuInfo.getSizeHeight()
                .equalsIgnoreCase("16")) {
            sclae = 0.95f;
        } else if (skuInfo.getSizeWidth()
                .equalsIgnoreCase("18") && skuInfo.getSizeHeight()
                .equalsIgnoreCase("24")) {
            sclae = 1.0f;
        }
        return sclae;
    }
}

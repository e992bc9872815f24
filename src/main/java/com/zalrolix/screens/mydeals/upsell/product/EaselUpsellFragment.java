/*
 * Shows an upsell screen that offers an easel add-on for items already in the cart, and records
 * the chosen easel SKU and quantity on the selected cart item. onCreateView resolves the product's
 * SKU list and starting SKU, then loads a banner; every banner outcome ends in initPageView, which
 * builds the pager of cart previews. initOverlayControls scales each page's template backdrop and
 * photo slot, and displayPhoto sets up edit info for a placed photo. The purchase button and the
 * no-thanks link drive doAddOrder and doRemoveOrder, which toggle quantityChosen and refresh the
 * buttons. Registering as the manager's clean listener lets a later cleanSelectedUpsellItem queue
 * a removal that onResume carries out.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.UpsellPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.ValuePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment that registers itself with MyDealsUpsellManager as its CleanUpsellListener while an
 * easel order is held, so the manager can ask it to drop that order.
 */
public class EaselUpsellFragment extends DesignMenuScreen
        implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = EaselUpsellFragment.class.getSimpleName();

    private ImageView bannerImage;
    private ViewGroup bannerContainer;

    private LinearLayout chooseQuantityLayout;
    private TextView chooseQuantityValue;
    private TextView chooseQuantityLabel;
    private TextView noThanksView;
    private Button purchaseButton;
    /**
     * Product SKUs read from the manager in onCreateView; updateNothanksContinueButton sums the
     * quantities across every entry.
     */
    private List<MyDealsProductFactory.Sku> skus;
    /**
     * Size-type key handed to SizeTypeController.createSizeDescription when a photo is displayed.
     */
    private final String sizeType = "EaselSize";
    /**
     * True once a quantity has been committed, either by doAddOrder with a positive count or by
     * restoring an existing easel upsell; while true, the quantity and purchase controls stay
     * disabled.
     */
    private boolean quantityChosen = false;

    /**
     * Set by cleanSelectedUpsellItem so that the removal runs in the next onResume rather than at
     * the moment the manager calls back.
     */
    private boolean removeOrderPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes control state first, then performs any queued removal and clears the flag, so each
     * cleanup request removes the order at most once.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateButtonsEnabled();
        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.layout_easel_panel, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // When the product fails validation, the host activity is closed and the bare layout is
        // returned without wiring any views or listeners.
        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }
        chooseQuantityLayout = rootView.findViewById(AppResources.Id.choose_quantity_layout);
        viewPager = (ViewPager)rootView.findViewById(AppResources.Id.pager);

        chooseQuantityValue = rootView.findViewById(AppResources.Id.choose_quantity);
        chooseQuantityLabel = rootView.findViewById(AppResources.Id.choose_quantity_text);
        purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        noThanksView = rootView.findViewById(AppResources.Id.txt_nothanks);
        bannerImage = rootView.findViewById(AppResources.Id.image_banner);
        bannerContainer = rootView.findViewById(AppResources.Id.banner_layout);
        MyDealsUpsellManager.getInstance().getProductInfo();
        // The SKU list must be non-empty, because skus.get(0) below is used as the fallback
        // selection.
        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        loadBanner();

        String skuKey;
        // Coming from My Deals with at least one easel upsell already in the cart, the screen
        // restores that state: the first such item becomes the selected item, its first easel SKU
        // key picks the SKU, and its stored quantity is shown with the controls locked.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.EASEL) != null&&MDCart.getInstance().getUpsellItems(ProductType.EASEL).size()>0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.EASEL).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            List<String> frameUpsellList = selectedCartItem.getFrameUpsellList(ProductType.EASEL);
            skuKey= frameUpsellList.get(0);
            int quantity = selectedCartItem.getFrameUpsellQuantity(skuKey);
            chooseQuantityValue.setText(""+quantity);
            quantityChosen = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();

        } else {
            // Otherwise the manager's default key selects the SKU, and no quantity is marked as
            // chosen.
            skuKey = MyDealsUpsellManager.getInstance().getDefKey();
        }

        // Set default skuInfo
        skuInfo = skus.get(0);
        // Scans for a SKU whose key equals skuKey; a null, empty or unmatched key leaves the first
        // SKU selected.
        for (int i = 0; i < skus.size(); i++) {
            MyDealsProductFactory.Sku sku = skus.get(i);
            if (null != skuKey && !skuKey.isEmpty() && skuKey.equals(sku.getKey())) {
                skuInfo = sku;
                break;
            }
        }
        // Opens a number picker seeded with the currently shown quantity. The shown text must
        // parse as an integer, because Integer.parseInt throws otherwise. The picked number is
        // written back as text.
        chooseQuantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValuePickerDialog dlg = new ValuePickerDialog();
                dlg.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int quality, String value) {
                        chooseQuantityValue.setText("" + quality);
                    }
                });
                Bundle dlgArgs = new Bundle();
                dlgArgs.putInt("count", Integer.parseInt(chooseQuantityValue.getText().toString()));
                dlgArgs.putString("type", "count");
                dlg.setArguments(dlgArgs);
                dlg.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                dlg.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
        noThanksView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksView.getPaint().setAntiAlias(true);
        noThanksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link's label decides its role. While it reads the no-thanks text it declines
                // the offer; under any other label it removes the current easel order.
                if(getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksView.getText().toString())) {
                    // With a cart item already selected, the activity is asked to show its cancel
                    // dialog; without one, the upsell is refused outright.
                    if(selectedCartItem!=null){
                        if (getActivity() instanceof UpsellViewCallback) {
                            UpsellViewCallback upsellViewCallback = (UpsellViewCallback) getActivity();
                            upsellViewCallback.showCancelDlg();
                        }
                    }else {
                        if (getActivity() instanceof UpsellViewCallback) {
                            UpsellViewCallback upsellViewCallback = (UpsellViewCallback) getActivity();
                            upsellViewCallback.refuseUpsell();
                        }
                    }
                } else {
                    doRemoveOrder();
                }
            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order is recorded before the activity moves to the next step, so the next
                // screen sees the updated cart item.
                doAddOrder();
                if (getActivity() instanceof UpsellViewCallback) {
                    UpsellViewCallback upsellViewCallback = (UpsellViewCallback) getActivity();
                    upsellViewCallback.GotoNext();
                }
            }
        });
        return rootView;
    }

    /**
     * Applies only before a quantity is committed: each quantity control and the purchase button
     * are enabled exactly when a cart item is selected. Once a quantity is chosen,
     * updateAddToOrderButton owns these states instead.
     */
    private void updateButtonsEnabled() {
        if (!quantityChosen) {
            chooseQuantityValue.setEnabled(selectedCartItem != null);
            chooseQuantityLabel.setEnabled(selectedCartItem != null);
            chooseQuantityLayout.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    /**
     * Chooses how to show the banner from the URL suffix. URLs ending in jpg, jpeg or png are
     * loaded as an image; any other non-empty URL is fetched as JSON for a live banner; an empty
     * URL skips the banner. Each path ends in initPageView, so the pager is built only after the
     * banner's layout is settled.
     */
    private void loadBanner() {
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutParams;
                        if (null != loadedImage) {
                            // Stretches the banner to the full screen width and keeps the bitmap's
                            // aspect ratio using integer arithmetic. For example, with a 1080 px
                            // screen and a 600×300 image, the height is 1080*300/600 = 540.
                            lp.width = CommonUtils.getScreenWidth(getActivity());
                            lp.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(lp);
                        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                        initPageView();
                    }
                });
            } else {
                ApiObserver<JSONObject> apiObserver = new ApiObserver<JSONObject>() {
                    @Override public void onSuccess(JSONObject response) {
                        // The live banner replaces the static image only when the response carries
                        // a "value" object; a null response, a missing object or a detached
                        // fragment leaves the layout unchanged.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            LiveBannerView banner = new LiveBannerView(getContext());
                            JSONObject title = null;
                            if (response != null ) {
                                title = response.optJSONObject("value");
                                if (null != title) {
                                    bannerImage.setVisibility(View.GONE);
                                    banner.updateBannerTitle(title);
                                    banner.setLayoutParams(lp);
                                    bannerContainer.addView(banner);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed banner request still builds the pager, so the screen stays
                        // usable without a banner.
                        initPageView();
                    }

                    @Override public void onFinish() {

                    }
                };
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), apiObserver);
            }
        } else {
            initPageView();
        }
    }

    /**
     * Resets to the first page when currentPage points past the cart, for example currentPage 3
     * with only 2 items, before building the pager.
     */
    protected void initPageView() {
        if (currentPage >= cartItems.size()) {
            // restore default viewpager controller's item
            setCurrentItem(0);
        }
        setupPager();
    }

    /**
     * Builds one pager page per cart item from its preview, in cart order, and then restores the
     * current page index.
     */
    private void setupPager() {
        List<String> pageImages = new ArrayList<>();
        List<MDCart.MDCartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++) {
            MDCart.MDCartItem item = items.get(i);
            pageImages.add(item.getPreview());
        }
        viewPager.setAdapter(new UpsellPagerAdapter(pageImages));
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0x00ff0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }

    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public boolean doAddOrder() {

        MDCart.MDCartItem item = selectedCartItem;
        MyDealsProductFactory.Sku itemSkuInfo = skuInfo;
        // The quantity comes from the displayed text, which must be a plain integer.
        int count = Integer.parseInt(chooseQuantityValue.getText().toString());
        // Add to cart only when a positive count is chosen
        if (count > 0) {
            ImageTouchView select_size_tshirt_add_image = slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image);
            item.setPCUCountAndEditInfo(itemSkuInfo.getKey(), count, select_size_tshirt_add_image.getMaskHelper());
            quantityChosen = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    /**
     * Removes the current SKU's easel data from the selected cart item. When no item is selected
     * locally, the manager's selected item is used. It unlocks the controls and unregisters from
     * the manager, reversing doAddOrder.
     */
    public void doRemoveOrder() {
        if(selectedCartItem==null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }
        MDCart.MDCartItem item = selectedCartItem;
        MyDealsProductFactory.Sku itemSkuInfo = skuInfo;
        // With no SKU resolved, the cart item is left untouched, but the UI is still reset.
        if(itemSkuInfo!=null) {
            item.deletePCUCountAndEditInfo(itemSkuInfo.getKey());
        }
        quantityChosen = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    /**
     * Totals the easel quantities over every SKU on the selected item. For example, 2 of one size
     * and 0 of another gives 2, which keeps checkout enabled. A total of 0, or no selected item,
     * restores the no-thanks label and disables checkout. The link stays visible in both cases.
     */
    public void updateNothanksContinueButton() {
        MDCart.MDCartItem item = selectedCartItem;
        int buyCount = 0;
        if(null != item ) {
            for (int i = 0; i < skus.size(); i++) {
                MyDealsProductFactory.Sku sku = skus.get(i);
                buyCount += item.getFrameUpsellQuantity(sku.getKey());
            }
        }
        if(buyCount > 0) {
            noThanksView.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksView.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            noThanksView.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    /**
     * Switches the quantity controls, purchase button and slot 0's photo area together: all are
     * enabled while no quantity is chosen and all are disabled once it is. The slot updates are
     * wrapped in try/catch because slot 0 may not have been set up by initOverlayControls yet.
     */
    public void updateAddToOrderButton() {
        MDCart.MDCartItem item = selectedCartItem;
                if (!quantityChosen) {
                    purchaseButton.setEnabled(true);
                    chooseQuantityValue.setEnabled(true);
                    chooseQuantityLabel.setEnabled(true);
            chooseQuantityLayout.setEnabled(true);
                    try {
                        slotLayouts[0].setEnabled(true);
                        slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    purchaseButton.setEnabled(false);
                    chooseQuantityValue.setEnabled(false);
                    chooseQuantityLabel.setEnabled(false);
            chooseQuantityLayout.setEnabled(false);
                    try {
                        slotLayouts[0].setEnabled(false);
                        slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

    }

    /**
     * Lays out one pager page for a template. It fits the backdrop into the available space and
     * places the photo slot at the template's crop rectangle, scaled to match. The box stays
     * hidden behind a progress bar until the backdrop bitmap loads. When no cart item is selected,
     * slot 0 becomes a tap-to-pick placeholder; otherwise it loads the existing photo.
     */
    @Override
    public void initOverlayControls(final ViewGroup container, final UpsellTemplate config, final int horizontalPadding, final int verticalPadding, final int slotIndex) {
        if (container == null)
            return;
        ViewGroup select_size_box = (ViewGroup)container.findViewById(AppResources.Id.select_size_box);
        final ProgressBar progressBar = (ProgressBar)container.findViewById(AppResources.Id.loading);
        FrameLayout tempFrameLayout = (FrameLayout) select_size_box.findViewById(AppResources.Id.temp_bg_frame);
        float slotWith = 0, slotHeight = 0;
        int screenWidth = container.getMeasuredWidth();
        // Available width is the measured width minus both paddings on each side, and maxSize is
        // capped at half the screen height.
        screenWidth -= horizontalPadding * 2 + verticalPadding * 2;
        int maxSize = (int) Math.min(container.getMeasuredHeight() - horizontalPadding * 2 - verticalPadding * 2,
                CommonUtils.getScreenHeight(getActivity()) / 2.0f);

        float bgFinalSizeWidth;
        float bgFinalSizeHeight;
        // A landscape template takes maxSize as its width. For example, with maxSize 800 and a
        // 1000×500 template, the backdrop is 800×400.
        if (config.widthValue > config.heightValue) {
            bgFinalSizeWidth = maxSize;
            bgFinalSizeHeight = bgFinalSizeWidth * config.heightValue / config.widthValue;

        } else {
            bgFinalSizeHeight = maxSize;
            bgFinalSizeWidth = screenWidth;
            // A portrait or square template is fitted inside maxSize × screenWidth by
            // cross-multiplying. For example, with maxSize 800, width 1000 and a 500×1000
            // template: newW = 400000 and newH = 1000000, so the width becomes 400000/1000 = 400
            // and the result is 400×800. With width 600 and a 900×1000 template: newW = 720000
            // exceeds newH = 600000, so the height becomes 666.7 and the result is 600×666.7.
            float newW = bgFinalSizeHeight * config.widthValue;
            float newH = bgFinalSizeWidth * config.heightValue;
            if (newW > newH) {
                bgFinalSizeHeight = newH / config.widthValue;
            } else {
                bgFinalSizeWidth = newW / config.heightValue;
            }
        }
        slotWith = bgFinalSizeWidth;
        slotHeight = bgFinalSizeHeight;
        // Removes an earlier CustomPhotoView, at most one, so repeated calls such as those from
        // updateCurrentOverlay don't stack photo views.
        for (int i = 0;i<tempFrameLayout.getChildCount();i++) {
            View childView = tempFrameLayout.getChildAt(i);
            if(childView.getClass().equals(CustomPhotoView.class)) {
                tempFrameLayout.removeView(childView);
                break;
            }
        }
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) select_size_box.getLayoutParams();
        lp.width = (int) (slotWith + verticalPadding * 2);
        lp.height = (int) (slotHeight + verticalPadding * 2);
        select_size_box.setLayoutParams(lp);
        // Scale from template units to on-screen pixels. For example, 800/1000 = 0.8, so a crop
        // rectangle starting at x = 100 gets a left margin of 80.
        final float configZoomedRate = bgFinalSizeWidth / config.widthValue;
        final ImageView bgImg = (ImageView)container.findViewById(AppResources.Id.select_size_tshirt_bg);
        select_size_box.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Only one slot is allocated, so slot references here assume slotIndex 0.
        if (slotLayouts == null) {
            slotLayouts = new LinearLayout[1];
        }
        String bgImgUrl = config.imageUri;
        ImageCacheManager.getInstance().loadImage(bgImgUrl, bgImg, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                Matrix matrix = new Matrix();
                if (null != loadedImage) {
                    // Scales the bitmap to fill the padded box exactly. For example, a 410 px-wide
                    // bitmap in an 820 px box gets sx = 2. The box and progress bar swap
                    // visibility only when a bitmap actually arrived.
                    float sx = lp.width * 1.0f / loadedImage.getWidth();
                    float sy = lp.height * 1.0f / loadedImage.getHeight();
                    matrix.postScale(sx, sy);
                    select_size_box.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                bgImg.setImageMatrix(matrix);
            }
        });

        bgImg.setScaleType(ImageView.ScaleType.MATRIX);

        final FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams((int) (0 + config.cropRect.width() * configZoomedRate), (int) (0 + config.cropRect.height() * configZoomedRate));
        slotParams.leftMargin = (int)(config.cropRect.left * configZoomedRate - 0);
        slotParams.topMargin = (int)(config.cropRect.top * configZoomedRate - 0);
        slotParams.gravity = Gravity.TOP | Gravity.LEFT;
        tempFrameLayout.setVisibility(View.GONE);
        // Init slot view controls
        final ImageTouchView select_size_tshirt_add_image = (ImageTouchView) (container.findViewById(AppResources.Id.select_size_tshirt_add_image));
        select_size_tshirt_add_image.setVisibility(View.VISIBLE);
        RectF srcRect = new RectF(0, 0, config.cropRect.width() * configZoomedRate, config.cropRect.height() * configZoomedRate);
        select_size_tshirt_add_image.setSrcRect(srcRect);
        // The template's extra margins are scaled by the same rate as the slot, so the photo's
        // destination margins line up with the scaled crop rectangle.
        float adjustedDMargins[] = new float[config.extras.length];
        for (int j = 0;j<config.extras.length;j++) {
            adjustedDMargins[j] = config.extras[j] * configZoomedRate;
        }
        select_size_tshirt_add_image.setDstMargins(adjustedDMargins);
        slotLayouts[slotIndex] = ((LinearLayout) select_size_tshirt_add_image.getParent());
        slotLayouts[slotIndex].setVisibility(View.VISIBLE);
        slotLayouts[slotIndex].setLayoutParams(slotParams);
        // Once a cart item is selected, the slot no longer accepts a new photo.
        if (selectedCartItem != null) {
            slotLayouts[slotIndex].setEnabled(false);
            slotLayouts[slotIndex].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[slotIndex].setEnabled(true);
            slotLayouts[slotIndex].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }

        // Only slot 0 gets the placeholder or the restored photo.
        if (0 == slotIndex) {
            if (selectedCartItem == null) {
                LinearLayout linearLayout = (LinearLayout) select_size_tshirt_add_image.getParent();

                linearLayout.setBackgroundColor(0x00000000);
                select_size_tshirt_add_image.setImageResource(AppResources.DiecutResources.pcu_add_photo);
                linearLayout.findViewById(AppResources.Id.txt_add_image).setVisibility(View.INVISIBLE);
                TextView txt_add_image = (TextView) linearLayout.findViewById(AppResources.Id.txt_add_image);
                txt_add_image.setText("");
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, container, select_size_tshirt_add_image, slotParams);
                    }
                });
                container.findViewById(AppResources.Id.txt_add_image).setVisibility(View.VISIBLE);
            } else {
                ProgressBar progressBar2 = container.findViewById(AppResources.Id.loading2);
                loadingSelectedPhoto(container, select_size_tshirt_add_image, progressBar2, slotParams, false);
            }
        }
    }

    /**
     * Rebuilds the current page's overlay. It finds the page by its tag, which ends in
     * currentPage, and turns the bitmap shown in its photo view into a new template. It returns
     * early when the page, drawable or bitmap is absent. The drawable must be a BitmapDrawable for
     * the cast to succeed.
     */
    public void updateCurrentOverlay(boolean highResolution) {
        ViewGroup pagerView = (ViewGroup)viewPager.findViewWithTag("select_size_image_container"+currentPage);
        if(null == pagerView) {
            return;
        }
        ImageView bgImg = (ImageView)pagerView.findViewById(AppResources.Id.select_size_tshirt_add_image);
        Bitmap bgBitmap = null;
        Drawable bgDrawable = bgImg.getDrawable();
        if (null != bgDrawable) {
            bgBitmap = ((BitmapDrawable) bgDrawable).getBitmap();
            if(null == bgBitmap) {
                return;
            }
        } else {
            return;
        }

        UpsellTemplate newConfig = UpsellTemplate.createUpsellTemplate(bgBitmap, null,MyDealsUpsellManager.getInstance().getProductInfo().getType());

        initOverlayControls(pagerView, newConfig, horizontalPadding, verticalPadding,viewPager.getCurrentItem());
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sizeInfo, Bitmap bm, ViewGroup container, ViewGroup.LayoutParams layoutParams, ImageTouchView v, boolean updateDpiOnly) {
        if (!updateDpiOnly) {
            SizeTypeController.SizeDescription sizeDescription = SizeTypeController.createSizeDescription(sizeType, (int)( Float.valueOf(sizeInfo.getSizeWidth()) * Float.valueOf(sizeInfo.getSizeHeight())), Math.round(Float.valueOf(sizeInfo.getSizeWidth())), Math.round(Float.valueOf(sizeInfo.getSizeHeight())), Float.valueOf(sizeInfo.getSizeWidth()), Float.valueOf(sizeInfo.getSizeHeight()), 105);

            MDPhotoEditHelper editInfo = selectedCartItem.initEditInfo_PCU(
                    sizeDescription.sizeKey,
                    sizeDescription.widthInches,
                    sizeDescription.heightInches,
                    new SizeF(layoutParams.width, layoutParams.height),
                    new MDPhotoEditHelper.BitmapSize(bm.getWidth(), bm.getHeight()),
                    false);
            v.enableSkewMode(true);
            configureImageView(v, editInfo, container, layoutParams);
        } else {
            updateCurrentOverlay(true);
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
        removeOrderPending = true;
    }

    @Override
    public void checkoutEnable(boolean checkoutEnable) {
    }
}

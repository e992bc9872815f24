/*
 * Shows a magnet upsell screen in which the user fills three rotated photo slots laid over a
 * template image and then adds them to the cart as one order. onCreate picks device-dependent
 * template geometry. onCreateView binds the views, picks the SKU (from an existing magnet cart
 * item when editing, otherwise the manager's default key) and starts the banner load; each banner
 * outcome ends in initPageView, which installs the pager. initOverlayControls rebuilds every slot
 * for a page container, keying each slot's cart item as "<skuKey>##<index>", the same key that
 * doAddOrder and doRemoveOrder walk. The hasOrder and pendingRemove flags, shared across lifecycle
 * callbacks and click handlers, decide the purchase button state and a removal deferred to
 * onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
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

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.PhotoPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MagnetUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = MagnetUpsellFragment.class.getSimpleName();
    /**
     * Rotation in degrees for each slot, indexed by slot number; it needs at least as many entries
     * as TEMPLATE_POSITIONS, which has three in every device set.
     */
    private static final float[] ANGLES = new float[]{9.0f, -7.15f, 8.88f};
    /**
     * SKUs of the current upsell product, read from the manager in onCreateView; the first entry
     * is the fallback selection.
     */
    private List<MyDealsProductFactory.Sku> skus;
    private LinearLayout quantityLayout;
    private TextView noThanksText;
    private TextView quantityText;
    private TextView quantityTitle;
    private Button purchaseButton;
    private ImageView bannerImage;
    private ViewGroup bannerLayout;

    /**
     * Options for the template overlay images: no disk cache, full ARGB_8888 decoding, EXIF
     * orientation applied, and no reset before loading, so a view keeps its old image until the
     * new one arrives.
     */
    private final DisplayImageOptions templateDisplayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
            .cacheOnDisk(false).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888)
            .considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates the purchase button from the current selected count every time the screen
        // comes back to the foreground.
        refreshPurchaseButton();

        // cleanSelectedUpsellItem only sets this flag, so the removal runs here, and the flag is
        // cleared after the removal has run.
        if (pendingRemove) {
            doRemoveOrder();
            pendingRemove = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_magnet, null);
        // When validation fails, the activity is finished and the bare root is returned before any
        // field is bound or listener is attached.
        if(!checkProductValidation()){
            if(getActivity() != null){ getActivity().finish(); }
            return rootView;
        }
        quantityLayout = (LinearLayout)rootView.findViewById(AppResources.Id.choose_quantity_layout);
        viewPager = (ViewPager)rootView.findViewById(AppResources.Id.pager);


        quantityText = (TextView)rootView.findViewById(AppResources.Id.choose_quantity);
        quantityTitle = (TextView)rootView.findViewById(AppResources.Id.choose_quantity_text);
        purchaseButton = (Button)rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView)rootView.findViewById(AppResources.Id.txt_nothanks);
        bannerImage = (ImageView)rootView.findViewById(AppResources.Id.image_banner);
        bannerLayout = (ViewGroup)rootView.findViewById(AppResources.Id.banner_layout);

        // Computes the banner's top margin from the product info before loadBanner also starts
        // fetching the banner content.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(),bannerImage);
        loadBanner();

        // skuInfo defaults to the first SKU, so the product info must hold at least one SKU or
        // get(0) throws.
        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        skuInfo = skus.get(0);

        String key;
        // Edit mode: when opened from My Deals with magnet items already in the cart, the first
        // item becomes the selected cart item. Its first magnet key picks the SKU and its stored
        // quantity is shown. hasOrder is set so that updateAddToOrderButton disables purchasing.
        if(fromMyDeals && (MDCart.getInstance().getUpsellItems(ProductType.MAGNET) != null) && (MDCart.getInstance().getUpsellItems(ProductType.MAGNET).size() > 0)) {
            // editing cart item
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.MAGNET).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            key = selectedCartItem.getFrameUpsellList(ProductType.MAGNET).get(0);
            quantityText.setText(selectedCartItem.getFrameUpsellQuantity(key)+ "");
            hasOrder = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            key = MyDealsUpsellManager.getInstance().getDefKey();
        }

        // Picks the SKU whose key equals the chosen key. If none matches, skuInfo stays the first
        // SKU. If several match, the last one wins.
        for (MyDealsProductFactory.Sku sku : skus){
            if(key!=null&&!key.isEmpty()&&key.equals(sku.getKey())){
                skuInfo = sku;
            }
        }


        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's current text selects the action. The "no thanks" text either opens
                // the cancel dialog (when a cart item is being edited) or refuses the upsell. Any
                // other text removes the order that was added.
                if(getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())){
                    if(selectedCartItem != null) {
                        if(getActivity() instanceof UpsellViewCallback){
                            ((UpsellViewCallback)getActivity()).showCancelDlg();
                        }
                    } else {
                        if(getActivity() instanceof UpsellViewCallback){
                            ((UpsellViewCallback)getActivity()).refuseUpsell();
                        }
                    }
                } else {
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen only advances when doAddOrder accepts the selection, which happens
                // only when exactly three photos are selected.
                if(doAddOrder()){
                    if(getActivity() instanceof UpsellViewCallback){
                        ((UpsellViewCallback)getActivity()).GotoNext();
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * True after a successful doAddOrder or when editing an existing cart item. While it is true,
     * refreshPurchaseButton leaves the button alone and updateAddToOrderButton keeps it disabled.
     */
    private boolean hasOrder = false;
    /**
     * Set by cleanSelectedUpsellItem and consumed in onResume, which runs doRemoveOrder once and
     * then clears it.
     */
    private boolean pendingRemove = false;

    private void refreshPurchaseButton() {
        if(!hasOrder) {
            // With no order placed, the button is enabled as soon as one slot has a selected
            // photo, and disabled at zero.
            purchaseButton.setEnabled(MyDealsUpsellManager.getInstance().getSelectedCartItemCount()>0);
        }
    }

    private void loadBanner() {
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(),bannerImage);
        String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(url)) {
            // The suffix check is case-sensitive: only URLs ending exactly in jpg, jpeg or png
            // load as a static image. Everything else, including ".JPG", is fetched as JSON for a
            // live banner.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
                // Static live banner
                ImageCacheManager.getInstance().loadImage(url, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (bitmap != null) {
                            lp.width = CommonUtils.getScreenWidth(getActivity());
                            // Keeps the bitmap's aspect ratio at full screen width. For example, a
                            // 1080 px screen and a 750x300 bitmap give 1080*300/750 = 432 px. The
                            // multiplication comes before the integer division, so little
                            // precision is lost.
                            lp.height = CommonUtils.getScreenWidth(getActivity()) * bitmap.getHeight() / bitmap.getWidth();
                        }
                        view.setLayoutParams(lp);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // The pager is installed only after the static banner has finished
                        // loading.
                        initPageView();
                    }
                });
            } else {
                // dynamic live banner
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The live banner view is built only while the fragment is still attached
                        // to a context, but initPageView runs in either case.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());

                            if (obj != null) {
                                // Only a "value" object in the response replaces the static image
                                // with a LiveBannerView. A missing or null object leaves the
                                // layout unchanged.
                                JSONObject json = obj.optJSONObject("value");
                                if (json != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    liveBannerView.updateBannerTitle(json);
                                    liveBannerView.setLayoutParams(lp);
                                    bannerLayout.addView(liveBannerView);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed banner request still installs the pager, so the photo slots
                        // appear without a banner.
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

    protected void initPageView() {
        // Each call creates a new adapter and then restores the pager to currentPage.
        pagerAdapter = new PhotoPagerAdapter(this, "");
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);

        // The background resource set on the next line replaces this transparent colour.
        viewPager.setBackgroundColor(0x00ff0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }

    @Override
    public Bitmap getPreviewBitmap(View rootView) {
        // warning views with their current visibility
        HashMap<View, Integer> visibilities = new HashMap<View, Integer>();
        // Records each slot's warning view visibility and passes it with the pager's front view to
        // the base class preview rendering.
        for (PhotoSlot slot : photoSlots) {
            visibilities.put(slot.warningView, slot.warningView.getVisibility());
        }
        return super.getPreviewBitmap(((PhotoPagerAdapter)pagerAdapter).getFrontView(), visibilities);
    }

    private void showWarningDialog(int id) {
        try {
            // Chooses the first slot whose template key has no selected cart item. If every slot
            // is filled, the loop ends on the last slot. An empty photoSlots list throws here, and
            // the catch below absorbs it.
            PhotoSlot slot = photoSlots.get(0);
            for (int i = 0; i < photoSlots.size(); i++) {
                slot = photoSlots.get(i);
                if (MyDealsUpsellManager.getInstance().getSelectedCartItem(slot.templateKey) == null) {
                    // first empty slot
                    break;
                }
            }
            final PhotoSlot chosenSlot = slot;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            // Add the buttons
            builder.setMessage(id)
                    .setPositiveButton(AppResources.DialogTextId.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Pressing OK opens the single-choice, no-duplicate photo picker
                            // directly for the chosen empty slot.
                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE, chosenSlot);
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean doAddOrder() {
        // here will add the MDcart item
        MyDealsProductFactory.Sku skuInfo = this.skuInfo;
        // One or two selected photos show a warning and start picking for the next empty slot.
        // Exactly three proceeds. Zero or more than three return false without any message.
        switch (MyDealsUpsellManager.getInstance().getSelectedCartItemCount()) {
            case 1:
                showWarningDialog(AppResources.DialogTextId.TXT_MAGNET_SELECT_WARNING);
                return false;
            case 2:
                showWarningDialog(AppResources.DialogTextId.TXT_MAGNET_SELECT_WARNING_2);
                return false;
            case 3:
                // Gives each filled slot a quantity of 1 for this SKU and stops at the first index
                // with no cart item.
                for (int i = 0; i < TEMPLATE_POSITIONS.length; i++) {
                    MDCart.MDCartItem item = MyDealsUpsellManager.getInstance().getSelectedCartItem(skuInfo.getKey() + "##" + i);
                    if (item == null) {
                        break;
                    } else {
                        item.setFrameUpsellQuantity(skuInfo.getKey(), 1);
                    }
                }
                break;
            default:
                return false;
        }
        hasOrder = true;
        updateNothanksContinueButton();

        // Registers this fragment so the manager can later call cleanSelectedUpsellItem.
        // doRemoveOrder unregisters it.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder(){
        MyDealsProductFactory.Sku skuInfo = this.skuInfo;
        if(skuInfo != null){
            // Deletes this SKU's count and edit info from each filled slot in index order,
            // stopping at the first empty index. A null skuInfo skips the loop, but the flags and
            // buttons are still reset.
            for (int i = 0; i < TEMPLATE_POSITIONS.length; i++) {
                MDCart.MDCartItem item = MyDealsUpsellManager.getInstance().getSelectedCartItem(skuInfo.getKey() + "##" + i);
                if (item != null) {
                    item.deletePCUCountAndEditInfo(skuInfo.getKey());
                } else {
                    break;
                }
            }
        }
        hasOrder = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();

        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateNothanksContinueButton() {
    }

    /**
     * The purchase button is enabled exactly when no order is held.
     */
    public void updateAddToOrderButton(){
        if(!hasOrder){
            purchaseButton.setEnabled(true);
        } else {
            purchaseButton.setEnabled(false);
        }

    }

    @Override
    public void initOverlayControls(ViewGroup parent, UpsellTemplate template, int horizontalPadding, int verticalPadding, int position) {
        // Does nothing without a parent or while the activity is gone or finishing, so no slot
        // views are built in those cases.
        if (parent == null || getActivity() == null || getActivity().isFinishing())
            return;

        int width = CommonUtils.getScreenWidth(getActivity());
        float viewWidth = parent.getWidth();
        float viewHeight = parent.getHeight();
        // Screen width over the template design width, e.g. 1080/750 = 1.44 on the normal layout.
        float scale = width * 1.0f / TEMPLATE_SIZE.x;
        // max starts as the ratio of the view height to the scaled TEMPLATE_HEIGHT. With
        // viewHeight 1200, scale 1.44 and TEMPLATE_HEIGHT 880, max = 0.947. With viewWidth 1080,
        // 0.947*1080 = 1023 is not above 1080, so max becomes 1.44*0.947 = 1.364, which fits
        // TEMPLATE_HEIGHT exactly into the view height. Otherwise the width scale alone is used.
        float max = (viewHeight / scale / TEMPLATE_HEIGHT);
        if (max * viewWidth > width) {
            max = scale;
        } else {
            max = scale * max;
        }

        // Every call clears the container and photoSlots before rebuilding, so slot indexes always
        // match the current views.
        ViewGroup imageContainer = (ViewGroup) parent.findViewById(AppResources.Id.photo_view_layout);
        imageContainer.removeAllViews();
        photoSlots.clear();

        for (int i = 0; i < TEMPLATE_POSITIONS.length; i++) {
            float angle = ANGLES[i];
            Point pt = TEMPLATE_POSITIONS[i];

            Point photoSize = TEMPLATE_PHOTO_SIZES[i];
            String templateKey = skuInfo.getKey() + "##" + i;
            // The selectedCartItem field is overwritten for each slot, so after the loop it holds
            // the item of the last slot built.
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem(templateKey);
            SizeTypeController.SizeDescription sizeInfo = null;
            // An empty slot takes its shape from the design photo box. A filled slot takes it from
            // the photo: square and portrait photos force a box with x <= y, and landscape photos
            // force x >= y, swapping the design width and height when needed.
            if (selectedCartItem == null) {
                sizeInfo = photoSize.x > photoSize.y
                        ? SizeTypeController.createSizeDescription("2*1", 2, 2, 1,
                        2f, 1f, 300)
                        : SizeTypeController.createSizeDescription("1*2", 2, 1, 2,
                        1f, 2f, 300);
            } else if (selectedCartItem.isSquare()) {
                sizeInfo = SizeTypeController.createSizeDescription("1*1", 1, 1, 1,
                        1f, 1f, 105);
                if (photoSize.x > photoSize.y) {
                    photoSize = new Point(photoSize.y, photoSize.x);
                }
            } else {
                if (selectedCartItem.isLandscape()) {
                    sizeInfo = SizeTypeController.createSizeDescription("2*1", 2, 2, 1,
                            2f, 1f, 105);
                    if (photoSize.x < photoSize.y) {
                        photoSize = new Point(photoSize.y, photoSize.x);
                    }
                } else {
                    sizeInfo = SizeTypeController.createSizeDescription("1*2", 2, 1, 2,
                            1f, 2f, 105);
                    if (photoSize.x > photoSize.y) {
                        photoSize = new Point(photoSize.y, photoSize.x);
                    }
                }
            }
            // Builds the template from the chosen size description and the product type. It
            // supplies the overlay image URI, the crop rectangle and the design size used below.
            UpsellTemplate upsellTmpl = UpsellTemplate.createUpsellTemplate(null, sizeInfo, MyDealsUpsellManager.getInstance().getProductInfo().getType());
            String imageUri = upsellTmpl.imageUri;

            View itemView = LayoutInflater.from(getActivity()).inflate(AppResources.Layout2.item_upsell_template, imageContainer, false);
            FrameLayout templateContainer = (FrameLayout) itemView.findViewById(AppResources.Id.template_container);

            ImageView templateImage = (ImageView) itemView.findViewById(AppResources.Id.photo_overlay);
            RelativeLayout photoViewLayout = (RelativeLayout) itemView.findViewById(AppResources.Id.photo_view_layout);
            // The spinner is taken as child index 1 of the inflated item layout.
            ProgressBar spinner = (ProgressBar) ((ViewGroup) itemView).getChildAt(1);

            // The design photo box is scaled by max and by the per-device scale field, e.g.
            // 428*1.364*0.8 = 467 px.
            int templateWidth = (int) (photoSize.x * max * this.scale);
            int templateHeight = (int) (photoSize.y * max * this.scale);
            // These margins centre the scaled template design area inside the page view.
            float leftMargin = (viewWidth - TEMPLATE_SIZE.x * max) / 2.0f;
            float topMargin = (viewHeight - TEMPLATE_HEIGHT * max) / 2.0f;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
            // The item view is square, with its side equal to the larger of the two template
            // dimensions, so landscape and portrait slots with the same box get the same square.
            params.width = templateWidth > templateHeight ? templateWidth : templateHeight;
            params.height = templateWidth > templateHeight ? templateWidth : templateHeight;
            // The design position is the slot's centre: half the square is subtracted, the
            // centring margin is added, and the device offset is added to the top.
            params.leftMargin = (int) (pt.x * max - params.width / 2 + leftMargin);
            params.topMargin = (int) (pt.y * max - params.height / 2 + topMargin) + offset;
            final RelativeLayout.LayoutParams itemParams = params;
            imageContainer.addView(itemView, params);
            ImageViewAware imageAware = new ImageViewAware(templateImage);
            // When the overlay loads, a matrix stretches the bitmap to the item square. It stays
            // the identity matrix if no bitmap was delivered.
            ImageLoader.getInstance().displayImage(imageUri, imageAware, templateDisplayOptions, null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Matrix matrix = new Matrix();
                    if (loadedImage != null) {
                        float sx = itemParams.width * 1.0f / loadedImage.getWidth();
                        float sy = itemParams.height * 1.0f / loadedImage.getHeight();
                        matrix.postScale(sx, sy);
                    }
                    templateImage.setImageMatrix(matrix);
                    templateImage.setVisibility(View.VISIBLE);
                }
            }, null);
            FrameLayout.LayoutParams templateImageParams = (FrameLayout.LayoutParams) templateImage.getLayoutParams();
            templateImageParams.gravity = Gravity.CENTER;
            // The same slot angle is applied to the overlay, warning view, touch view and add
            // icon, so the four rotate together.
            templateImage.setRotation(angle);
            templateImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // warning view
            LinearLayout warningView = (LinearLayout) LayoutInflater.from(getActivity()).
                    inflate(AppResources.Layout2.view_upsell_warning, photoViewLayout, false);
            // The warning view is aligned to the bottom. Its left and bottom margins are set
            // further down to match the touch view's edges.
            FrameLayout.LayoutParams warningLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            warningLayoutParams.gravity = Gravity.BOTTOM;
            warningView.findViewById(AppResources.Id.warning_view_text).setVisibility(View.GONE);
            warningView.setRotation(angle);
            warningView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(AppResources.DialogTextId.DLG_TITLE_WARNING_SMALL_PHOTO);
                    builder.setMessage(AppResources.DialogTextId.low_resolution_message)
                            .setPositiveButton(AppResources.DialogTextId.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The positive button is fetched after show(), once the dialog has created its
                    // buttons, and is recoloured to the primary colour.
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
                }
            });
            warningView.setVisibility(View.GONE);
            templateContainer.addView(warningView, warningLayoutParams);

            // image touch view
            final ImageTouchView imgTouchView = new ImageTouchView(getActivity());

            final RelativeLayout.LayoutParams touchViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Safe-area values come from the SKU, with the x and y insets doubled before use.
            float sw = (float) skuInfo.getSafe_area_rectangle_w();
            float sh = (float) skuInfo.getSafe_area_rectangle_h();
            float sx = (float) (skuInfo.getSafe_area_rectangle_x() * 2);
            float sy = (float) (skuInfo.getSafe_area_rectangle_y() * 2);
            float bscale = CommonUtils.getScaleForFitCenter(templateWidth, templateHeight, upsellTmpl.widthValue, upsellTmpl.heightValue);

            // handle orientation difference between product sku and template. Swap sw : sh and sx : sy
            if ((upsellTmpl.cropRect.width() > upsellTmpl.cropRect.height() && sw < sh)
                    || (upsellTmpl.cropRect.width() < upsellTmpl.cropRect.height() && sw > sh)) {
                float temp = sw; sw = sh; sh = temp;    // swap sw & sh
                temp = sx; sx = sy; sy = temp;    // swap sx & sy
            }

            // The extra width is proportional to the safe-area inset, e.g. crop width 600, sw 4
            // and sx 0.5 give 600/4*0.5 = 75. A zero safe size gives no extra.
            float eX = sw != 0 ? upsellTmpl.cropRect.width() / sw * sx : 0;
            float eY = sh != 0 ? upsellTmpl.cropRect.height() / sh * sy : 0;
            touchViewParams.width = (int) ((upsellTmpl.cropRect.width() + eX) * bscale);
            touchViewParams.height = (int) ((upsellTmpl.cropRect.height() + eY) * bscale);
            // The two cropRect terms cancel, leaving the touch view centred in the item square.
            // The halving is integer division on ints, e.g. (467-400)/2 = 33.
            touchViewParams.leftMargin = (int) (((itemParams.width - touchViewParams.width) / 2 - (upsellTmpl.cropRect.left - eX / 2.0f) * bscale)
                    + (upsellTmpl.cropRect.left - eX / 2.0f) * bscale);
            touchViewParams.topMargin = (int) (((itemParams.height - touchViewParams.height) / 2 - (upsellTmpl.cropRect.top - eY / 2.0f) * bscale)
                    + (upsellTmpl.cropRect.top - eY / 2.0f) * bscale);
            warningLayoutParams.leftMargin = touchViewParams.leftMargin;
            // Places the warning's bottom edge on the touch view's bottom edge.
            warningLayoutParams.bottomMargin = itemParams.height - touchViewParams.topMargin - touchViewParams.height;
            imgTouchView.setRotation(angle);

            imgTouchView.setBackgroundResource(AppResources.ColorRes.clrWhite);

            final int slotIndex = i;
            imgTouchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on an empty slot are ignored here; the add icon handles empty slots.
                    if (MyDealsUpsellManager.getInstance().getSelectedCartItem(templateKey) == null)
                        return;

                    AnalyticsTracker.getInstance().trackCustomEvent("PCU Magnet - image touch view " + slotIndex + " - OnClickListener", "", new ApiObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Logger.i("PCU Magnet - image touch view " + slotIndex + " - OnClickListener","Success");
                        }

                        @Override
                        public void onFailure(String msg) {
                            Logger.i("PCU Magnet - image touch view " + slotIndex + " - OnClickListener","Fail");
                        }

                        @Override
                        public void onFinish() {
                        }
                    });

                    // The slot is looked up at click time by index, which matches because
                    // photoSlots is rebuilt in index order on every layout pass.
                    selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE, photoSlots.get(slotIndex));
                }
            });

            imgTouchView.setImageOnClickListener(new ImageTouchView.OnImageClickListener() {
                @Override
                public void onClick(View ret) {
                    if (MyDealsUpsellManager.getInstance().getSelectedCartItem(templateKey) == null)
                        return;

                    AnalyticsTracker.getInstance().trackCustomEvent("PCU Magnet - image touch view " + slotIndex + " - ImageOnClickListener", "", new ApiObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Logger.i("PCU Magnet - image touch view " + slotIndex + " - ImageOnClickListener","Success");
                        }

                        @Override
                        public void onFailure(String msg) {
                            Logger.i("PCU Magnet - image touch view " + slotIndex + " - ImageOnClickListener","Fail");
                        }

                        @Override
                        public void onFinish() {
                        }
                    });

                    selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE, photoSlots.get(slotIndex));
                }
            });
            // After each gesture, the cart item's frame edit info for this SKU is updated from the
            // touch view's mask state. The low-resolution warning is then shown or hidden from the
            // product size and the new relative meta.
            imgTouchView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
                @Override
                public void imageChanged(View v) {
                    MyDealsUpsellManager.getInstance().getSelectedCartItem(templateKey).refreshFrameEditInfo(skuInfo.getKey(), imgTouchView.getMaskHelper());
                    boolean warn = getWarningMessagePhoto(MyDealsUpsellManager.getInstance().getProductInfo().getSize(), MyDealsUpsellManager.getInstance().getSelectedCartItem(templateKey), ((ImageTouchView) v).getMaskHelper().getRelativeMeta());
                    warningView.setVisibility((warn ? View.VISIBLE : View.GONE));
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  // API 11
                imgTouchView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            photoViewLayout.addView(imgTouchView, touchViewParams);

            Rect rect = new Rect();
            // The slot's touch rectangle in item coordinates is sent as the analytics label.
            rect = new Rect(touchViewParams.leftMargin, touchViewParams.topMargin, touchViewParams.leftMargin+touchViewParams.width, touchViewParams.topMargin+touchViewParams.height);

            AnalyticsTracker.getInstance().trackCustomEvent("PCU Magnet - image touch view " + slotIndex + " - LayoutParams", rect.toString(), new ApiObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger.i("PCU Magnet - image touch view " + slotIndex + " - LayoutParams","Success");
                }

                @Override
                public void onFailure(String msg) {
                    Logger.i("PCU Magnet - image touch view " + slotIndex + " - LayoutParams","Fail");
                }

                @Override
                public void onFinish() {
                }
            });

            ImageView imageView = new ImageView(getActivity());
            // The add icon is half the item square, centred, and is attached only to empty slots.
            RelativeLayout.LayoutParams addIconParams = new RelativeLayout.LayoutParams(itemParams.width/2, itemParams.height/2);
            addIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setImageResource(AppResources.DiecutResources.pcu_add_photo_d);
            imageView.setRotation(angle);
            if (selectedCartItem == null) {
                photoViewLayout.addView(imageView, addIconParams);
                imageView.setOnClickListener(v -> onAddPhotoClicked(slotIndex, v));
            }
            // The slot is appended at index i, so photoSlots.get(i) is this slot. Filled slots
            // then load their stored photo without animation.
            photoSlots.add(new PhotoSlot((ViewGroup) itemView, imgTouchView, spinner, imageView, warningView, touchViewParams, templateKey));
            if (selectedCartItem != null)
                loadingSelectedPhoto(photoSlots.get(i), false);
        }
    }

    /**
     * Logs the tap, then opens the single-choice, no-duplicate picker for the slot at this index.
     */
    private void onAddPhotoClicked(final int slotIndex, View v) {
        AnalyticsTracker.getInstance().trackCustomEvent("PCU Magnet - add photo " + slotIndex + " - OnClickListener", "", new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.i("PCU Magnet - add photo " + slotIndex + " - OnClickListener","Success");
            }

            @Override
            public void onFailure(String msg) {
                Logger.i("PCU Magnet - add photo " + slotIndex + " - OnClickListener","Fail");
            }

            @Override
            public void onFinish() {
            }
        });

        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE, photoSlots.get(slotIndex));
    }

    public void updateCurrentOverlay(boolean refresh) {
        // Finds the current page's container by its "select_size_image_container" tag plus the
        // page number. Nothing is rebuilt if no view carries that tag.
        ViewGroup parent = ((ViewGroup)viewPager.findViewWithTag("select_size_image_container" + currentPage));
        if (parent == null)
            return;
        initOverlayControls(parent, null, horizontalPadding, verticalPadding, viewPager.getCurrentItem());
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap bitmap, ViewGroup parent, ViewGroup.LayoutParams params, ImageTouchView imageTouchView, boolean anim) {
        if (!anim) {
            if (bitmap == null)
                return;
            SizeTypeController.SizeDescription size = SizeTypeController.createSizeDescription("MagnetSize", (int)(Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())),
                    Math.round(Float.valueOf(sku.getSizeWidth())), Math.round(Float.valueOf(sku.getSizeHeight())), Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 300);
            MDPhotoEditHelper editHelper = null;
            // Square items pass the physical size as one SizeF, while other items pass width and
            // height separately to initEditInfo_PCU.
            if (selectedCartItem.isSquare()) {
                editHelper = selectedCartItem.initEditInfo_PCU(size.sizeKey, new SizeF(size.widthInches, size.heightInches),
                        new SizeF(params.width, params.height),
                        new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
            } else {
                editHelper = selectedCartItem.initEditInfo_PCU(size.sizeKey, size.widthInches, size.heightInches,
                        new SizeF(params.width, params.height),
                        new MDPhotoEditHelper.BitmapSize( bitmap.getWidth(), bitmap.getHeight()), false);
            }
            MDPhotoEditHelper.MDImageMeta meta = selectedCartItem.getFrameEditInfo(skuInfo.getKey());
            if (meta != null) {
                editHelper.setRelativeMeta(meta);
                editHelper.applyNoBlankLimit();
            } else {
                selectedCartItem.refreshFrameEditInfo(skuInfo.getKey(), editHelper);
            }
            configureImageView(imageTouchView, editHelper, parent, params);
            enlargeTouchArea(parent, imageTouchView);
        } else {
            updateCurrentOverlay(true);
        }
    }

    @Override
    public void configureImageView(ImageTouchView imageView, MDPhotoEditHelper editInfo, ViewGroup parent, ViewGroup.LayoutParams params) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setEnabled(true);
        imageView.setInitialMaskHelper(editInfo);
        imageView.addTouchSupport();
        imageView.enableGesture(true);
    }

    @Override
    public void checkoutEnable(boolean selected) {
    }

    @Override
    public void cleanSelectedUpsellItem() {
        pendingRemove = true;
    }

    /**
     * Holds the views and key for one slot. touchView shows the photo, addIcon appears only while
     * the slot is empty, and templateKey is the "<skuKey>##<index>" key of its cart item.
     */
    public class PhotoSlot {
        public ViewGroup container;
        public ImageTouchView touchView;
        public ProgressBar progressBar;
        public ImageView addIcon;
        public LinearLayout warningView;
        public ViewGroup.LayoutParams params;
        public String templateKey;
        public PhotoSlot(ViewGroup container, ImageTouchView touchView, ProgressBar progressBar, ImageView addIcon, LinearLayout warningView,
                         ViewGroup.LayoutParams params, String templateKey) {
            this.container = container;
            this.touchView = touchView;
            this.progressBar = progressBar;
            this.addIcon = addIcon;
            this.warningView = warningView;
            this.params = params;
            this.templateKey = templateKey;
        }
    }
    /**
     * Slots in template-position order, rebuilt on each initOverlayControls call.
     */
    private ArrayList<PhotoSlot> photoSlots = new ArrayList<PhotoSlot>();

    /**
     * Device-dependent geometry set in onCreate, which must run before initOverlayControls reads
     * it.
     */
    private Point TEMPLATE_SIZE;
    private Point[] TEMPLATE_POSITIONS;
    private Point[] TEMPLATE_PHOTO_SIZES;
    private int TEMPLATE_HEIGHT;
    private float scale;
    private int offset;
    /**
     * Each device set gives the template canvas size, the centre point of each of the three slots,
     * and each slot's photo box in design pixels (the first box landscape, the other two
     * portrait).
     */
    static private final Point NORMAL_SCREEN_TEMPLATE_SIZE = new Point(750, 1334);
    static private final Point[] NORMAL_SCREEN_TEMPLATE_POSITIONS = new Point[]{new Point(523, 158), new Point(215, 425),
                                    new Point(499, 670),};
    static private final Point[] NOMAL_SCREEN_TEMPLATE_PHOTO_SIZES = new Point[]{new Point(428, 287),
                                            new Point(287, 428), new Point(287, 428),};
    static private final Point PAD_SCREEN_TEMPLATE_SIZE = new Point(1536, 2048);
    static private final Point[] PAD_SCREEN_TEMPLATE_POSITIONS = new Point[]{new Point(932, 232), new Point(538, 596),
                                    new Point(919, 958),};
    static private final Point[] PAD_SCREEN_TEMPLATE_PHOTO_SIZES = new Point[]{new Point(518, 347),
                                            new Point(347, 518), new Point(347, 518),};
    static private final Point PHONE_SCREEN_TEMPLATE_SIZE = new Point(1440, 2960);
    static private final Point[] PHONE_SCREEN_TEMPLATE_POSITIONS = new Point[]{new Point(1009, 374), new Point(424, 908),
                                    new Point(997, 1454),};
    static private final Point[] PHONE_SCREEN_TEMPLATE_PHOTO_SIZES = new Point[]{new Point(765, 513),
                                            new Point(513, 765), new Point(513, 765),};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets (PAD_3x4) and tall phones (PHONE_1x2) get their own design sets with scale 0.92
        // and a 4 dp offset. Every other device uses the normal set with scale 0.8 and a 20 dp
        // offset.
        CommonUtils.ScreenType screenType = CommonUtils.checkDeviceType(AppConfig.getApplication());
        switch (screenType) {
            case PAD_3x4:
                TEMPLATE_HEIGHT = 1257;
                TEMPLATE_SIZE = PAD_SCREEN_TEMPLATE_SIZE;
                TEMPLATE_POSITIONS = PAD_SCREEN_TEMPLATE_POSITIONS;
                TEMPLATE_PHOTO_SIZES = PAD_SCREEN_TEMPLATE_PHOTO_SIZES;
                scale = 0.92f;
                offset = CommonUtils.dipToPixels(getContext(), 4.0f);
                break;
            case PHONE_1x2:
                TEMPLATE_HEIGHT = 1860;
                TEMPLATE_SIZE = PHONE_SCREEN_TEMPLATE_SIZE;
                TEMPLATE_POSITIONS = PHONE_SCREEN_TEMPLATE_POSITIONS;
                TEMPLATE_PHOTO_SIZES = PHONE_SCREEN_TEMPLATE_PHOTO_SIZES;
                scale = 0.92f;
                offset = CommonUtils.dipToPixels(getContext(), 4.0f);
                break;
            default:
                TEMPLATE_HEIGHT = 880;
                TEMPLATE_SIZE = NORMAL_SCREEN_TEMPLATE_SIZE;
                TEMPLATE_POSITIONS = NORMAL_SCREEN_TEMPLATE_POSITIONS;
                TEMPLATE_PHOTO_SIZES = NOMAL_SCREEN_TEMPLATE_PHOTO_SIZES;
                scale = 0.8f;
                offset = CommonUtils.dipToPixels(getContext(), 20.0f);
                break;
        }
    }
}

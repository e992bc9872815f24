/*
 * Shows an upsell screen: a product frame image with one of the user's cart photos fitted into a
 * window inside it, a banner above, and controls to accept or decline. onCreateView picks a design
 * canvas size, photo window and corner radii by device screen type, then loads the banner, the
 * frame image and the photo. loadFramePhoto scales the design-space window to the real screen
 * width and fits the chosen cart photo into it, so it relies on sku, designWidth, photoRect and
 * cornerRadii having been set first. The purchase button and the "no thanks" text update MDCart
 * and report to the host activity through UpsellViewCallback.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;

import java.util.List;

import org.json.JSONObject;

public class UpsellProductFragment extends DesignMenuScreen {
    private static final String TAG = UpsellProductFragment.class.getSimpleName();

    /**
     * Design canvas sizes in pixels per screen type; the photo rectangles below use the same
     * coordinate units, and loadFramePhoto divides the screen width by the chosen width to get the
     * scale.
     */
    private static int DEFAULT_WIDTH = 750;
    private static int DEFAULT_HEIGHT = 1334;
    private static int PAD_WIDTH = 1536;
    private static int PAD_HEIGHT = 2048;
    private static int PHONE_WIDTH = 1440;
    private static int PHONE_HEIGHT = 2960;
    /**
     * Photo window in design pixels: 441 wide and 294 high. On a 1080-pixel-wide screen the scale
     * is 1080/750 = 1.44, so the left margin becomes (int)(43*1.44) = 61 and the width
     * (int)(441*1.44) = 635.
     */
    private static final Rect DEFAULT_PHOTO_RECT = new Rect(43,752,484,1046);
    /**
     * Eight corner values that loadFramePhoto multiplies by the same scale before passing them to
     * processPhoto; with all zeros the photo keeps square corners.
     */
    private static final int[] DEFAULT_CORNER_RADII = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final Rect PAD_PHOTO_RECT = new Rect(231, 1086, 958, 1570);
    private static final int[] PAD_CORNER_RADII = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final Rect PHONE_PHOTO_RECT = new Rect(75, 1634, 920, 2197);
    private static final int[] PHONE_CORNER_RADII = {0, 0, 0, 0, 0, 0, 0, 0};
    private ImageView frameView;
    private CustomPhotoView photoView;
    private MyDealsProductFactory.Sku sku;
    protected TextView noThanksText;
    protected Button purchaseButton;
    private int designWidth;
    private int designHeight;
    private Rect photoRect;
    private int[] cornerRadii;

    /**
     * Left empty, so this screen adds no overlay controls.
     */
    @Override
    public void initOverlayControls(ViewGroup overlay, UpsellTemplate template, int containerWidth, int containerHeight, int drawButtonMode) {

    }

    @Override
    public boolean doAddOrder() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_giftbox, container, false);

        // If the product is invalid the activity is closed and the bare inflated view is returned,
        // so none of the views below are wired.
        if (!checkProductValidation()) {
            if (getActivity() != null)
                getActivity().finish();
            return rootView;
        }
        ImageView imageNavigation = rootView.findViewById(AppResources.Id.image_navigation);
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), imageNavigation);
        MyDealsUpsellManager.getInstance().getProduct();
        List<MyDealsProductFactory.Sku> skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        // Only the first SKU is used; an empty list would throw here.
        sku = skus.get(0);

        frameView = rootView.findViewById(AppResources.Id.select_size_photo_frame);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Screen type selects one of three layouts; anything other than PAD_3x4 or PHONE_1x2 gets
        // the default 750x1334 layout.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            designWidth = PAD_WIDTH;
            designHeight = PAD_HEIGHT;
            photoRect = PAD_PHOTO_RECT;
            cornerRadii = PAD_CORNER_RADII;
        } else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
            designWidth = PHONE_WIDTH;
            designHeight = PHONE_HEIGHT;
            photoRect = PHONE_PHOTO_RECT;
            cornerRadii = PHONE_CORNER_RADII;
        } else {
            designWidth = DEFAULT_WIDTH;
            designHeight = DEFAULT_HEIGHT;
            photoRect = DEFAULT_PHOTO_RECT;
            cornerRadii = DEFAULT_CORNER_RADII;
        }
        // Used as the target decode size for the frame image further down.
        int width = designWidth;
        int height = designHeight;
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The file extension alone decides the path: image URLs are shown directly, and every
            // other URL is fetched as JSON.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                com.zalrolix.common.ImageCacheManager.getInstance().loadImage(bannerUrl, imageNavigation, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                        if (loadedImage != null) {
                            layoutParams.width = com.zalrolix.fplib.tools.CommonUtils.getScreenWidth(getActivity());
                            // Keeps the banner's aspect ratio at full screen width, e.g. a 750x300
                            // image on a 1080-wide screen gets height 1080*300/750 = 432. If the
                            // bitmap is null the existing size is kept.
                            layoutParams.height = com.zalrolix.fplib.tools.CommonUtils.getScreenWidth(getActivity())* loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);

                        // The photo is laid out only once the banner has been sized.
                        loadFramePhoto();
                    }
                });
            } else {
                // Non-image banner URLs return JSON describing a live banner
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        // The fragment may be detached when the response arrives, so the live
                        // banner is built only while a context exists.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (value != null) {
                                JSONObject tmp = value.optJSONObject("value");
                                // The static image view is hidden only when a "value" object is
                                // present; otherwise it stays as it is.
                                if (value != null && tmp != null) {
                                    imageNavigation.setVisibility(View.GONE);
                                    liveBannerView.updateBannerTitle(tmp);
                                    liveBannerView.setLayoutParams(bannerParams);
                                    RelativeLayout bannerLayout = rootView.findViewById(AppResources.Id.banner_layout);
                                    bannerLayout.addView(liveBannerView);
                                }
                            }
                        }
                        // The photo is loaded whether or not a live banner was added.
                        loadFramePhoto();
                    }

                    @Override
                    public void onFailure(String str) {
                        // A failed banner request still loads the photo, so the screen does not
                        // depend on the banner.
                        loadFramePhoto();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        } else {
            loadFramePhoto();
        }
        // Frame image decoded at the design canvas size and then stretched to screen width.
        com.zalrolix.common.ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(), new com.nostra13.universalimageloader.core.assist.ImageSize(width, height), frameView, -1, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) frameView.getLayoutParams();
                if (loadedImage != null && getActivity() != null) {
                    imageParams.width = CommonUtils.getScreenWidth(getActivity());
                    // Height follows the bitmap's aspect ratio, e.g. 1440x2960 at width 1080 gives
                    // 1080*2960/1440 = 2220.
                    imageParams.height = imageParams.width * loadedImage.getHeight() / loadedImage.getWidth();
                }
                frameView.setLayoutParams(imageParams);
                frameView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });
        // loadFramePhoto is also reached from the banner paths, so it can run more than once; each
        // run sets the photo view's layout again from the same fields.
        if (sku.isNeedPhoto()) {
            loadFramePhoto();
        }
        noThanksText = rootView.findViewById(AppResources.Id.txt_nothanks);
        // The text color changes only when the SKU gives a non-empty hex color.
        if (sku.getNoThanksColor() != null && !TextUtils.isEmpty(sku.getNoThanksColor()))
            noThanksText.setTextColor(CommonUtils.colorWithHexString(sku.getNoThanksColor()));
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action depends on the current label: when it shows the standard no-thanks
                // string the upsell is refused; otherwise the gift box is cleared and, from My
                // Deals, updateNothanksContinueButton recomputes the label and buttons.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    if (getActivity() instanceof UpsellViewCallback) {
                        ((UpsellViewCallback)getActivity()).refuseUpsell();
                    }
                } else {
                    MDCart.getInstance().clearGiftBox();
                    if (fromMyDeals) {
                        updateNothanksContinueButton();
                    }

                }
            }
        });
        purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof UpsellViewCallback) {
                    // The gift box is added to the cart only when the host implements
                    // UpsellViewCallback, just before it moves to the next step.
                    MDCart.getInstance().addGiftBox(sku.getKey());
                    ((UpsellViewCallback)getActivity()).GotoNext();
                }
            }
        });
        // The button is tinted only when the SKU supplies a color; otherwise the theme tint stays.
        if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
            int color = CommonUtils.colorWithHexString(sku.getWelcomeCTAButtonColor());
            ViewCompat.setBackgroundTintList(purchaseButton, ColorStateList.valueOf(color));
        }
        return rootView;
    }

    private void loadFramePhoto(){
        // Runs when the SKU is not yet set or it needs a photo.
        if (sku == null || sku.isNeedPhoto()) {
            photoView = rootView.findViewById(AppResources.Id.image_photo);
            // get(0) below throws if the cart has no normal orders.
            List<MDCart.MDCartItem> normalOrders = MDCart.getInstance().getNormalOrderItems();
            // Prefer a landscape item with 4x6 edit info, otherwise a portrait one
            final MDCart.MDCartItem[] oneOrder = {normalOrders.get(0)};
            // A landscape item with 4x6 edit info ends the loop at once. A portrait item with 4x6
            // info replaces the choice only while the current choice is not portrait, so the first
            // one found is kept. If the first cart item is portrait, no portrait replacement
            // happens.
            for (MDCart.MDCartItem cartItem : normalOrders) {
                if (cartItem.isLandscape() && cartItem.getPreferedEditInfo("4x6") != null) {
                    oneOrder[0] = cartItem;
                    break;
                }
                // Any exception from the portrait check is printed, and the loop goes on to the
                // next item.
                try {
                    if (oneOrder[0].isPortrait() == false && cartItem.isPortrait() && cartItem.getPreferedEditInfo("4x6") != null) {
                        oneOrder[0] = cartItem;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The preview is requested at an 800x800 target size.
            ImageCacheManager.getInstance().loadImage(oneOrder[0].getPreview(), new com.nostra13.universalimageloader.core.assist.ImageSize(800, 800), new ImageCacheManager.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // With no bitmap the photo view keeps its previous layout and content.
                    if (loadedImage == null) return;
                    // Scale maps design pixels to screen pixels; all photo margins, sizes and
                    // radii below use it.
                    float scale = CommonUtils.getScreenWidth(getActivity()) * 1.0f / designWidth;
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();
                    layoutParams.leftMargin = (int) (photoRect.left * scale);
                    layoutParams.topMargin = (int) (photoRect.top * scale);
                    layoutParams.width = (int) (photoRect.width() * scale);
                    layoutParams.height = (int) (photoRect.height() * scale);
                    photoView.setLayoutParams(layoutParams);
                    float[] radii = new float[cornerRadii.length];
                    for (int idx = 0; idx < cornerRadii.length; idx++) {
                        radii[idx] = cornerRadii[idx] * scale;
                    }
                    MDPhotoEditHelper fitHelper;
                    // For portrait photos the target size is given with width and height swapped,
                    // because the result is turned a quarter turn below to fill the window.
                    fitHelper = new UpsellPhotoHelper(sku.getSize(), 4.0f, 6.0f, oneOrder[0].isPortrait() ? new SizeF(layoutParams.height, layoutParams.width) : new SizeF(layoutParams.width, layoutParams.height), new RectF(0, 0, 0, 0), new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()));


                    // A saved 4x6 edit sets the crop, limited so no blank area shows; without one
                    // the helper keeps its default fit.
                    MDPhotoEditHelper.MDImageMeta meta = oneOrder[0].getPreferedEditInfo("4x6");
                    if (meta != null) {
                        fitHelper.setRelativeMeta(meta);
                        fitHelper.applyNoBlankLimit();
                    }
                    photoView.processPhoto(fitHelper, loadedImage, new RectF(0, 0, layoutParams.width, layoutParams.height), radii, CustomPhotoView.Mode.FRAME_MODE);
                    if (oneOrder[0].isPortrait()) {
                        // Rotate portrait photos a quarter turn to fit the landscape frame
                        MDPhotoEditHelper.MDImageMeta modifiedMeta = new MDPhotoEditHelper.MDImageMeta(fitHelper.getCurrentMeta());
                        Matrix matrix = fitHelper.getMatrix(modifiedMeta);
                        Matrix currentTransMat = new Matrix(matrix);
                        // Rotating -90 degrees about the origin maps (x, y) to (y, -x), so the
                        // content ends up above the view at y from -height to 0; the next
                        // translation by the window height moves it back into view.
                        currentTransMat.postRotate((float) Math.toDegrees(-Math.PI / 2), 0, 0);
                        currentTransMat.postTranslate(0, layoutParams.height);
                        photoView.setImageMatrix(currentTransMat);
                    }

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status bar is hidden again on every resume.
        CommonUtils.hideStatusBar(getContext());
    }

    public void updateNothanksContinueButton() {
        // Refreshes the shared cartItems list; currentPage must index into it.
        cartItems = MDCart.getInstance().getNormalOrderItems();
        // An empty cart or an out-of-range page only logs an error and leaves the buttons as they
        // are.
        if (cartItems.size() < 1 || currentPage >= cartItems.size()) {
            Logger.e(TAG, "updateFrameButtons--->error! out of range!");
            return;
        }
        boolean hasFrame = false;
        ProductType product = MyDealsUpsellManager.getInstance().getProductInfo().getType();
        // A frame upsell counts if any cart item has a non-empty list for this product type.
        for (MDCart.MDCartItem item : cartItems) {
            List<String> frameLists = item.getFrameUpsellList(product);
            if (frameLists != null && frameLists.size() > 0) {
                hasFrame= true;
                break;
            }
        }
        // With a frame chosen, purchase is disabled and checkout enabled. Without one, the label
        // goes back to the no-thanks string, purchase is enabled and checkout disabled.
        if (hasFrame) {//Continue
            purchaseButton.setEnabled(false);
            callbacks.checkoutEnable(true);
        } else {//no thanks
            noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            purchaseButton.setEnabled(true);
            callbacks.checkoutEnable(false);
        }
    }

    /**
     * Left empty, so this screen does not use this photo display path.
     */
    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sizeKey, Bitmap bitmap, ViewGroup layout, ViewGroup.LayoutParams layoutParams, ImageTouchView imageView, boolean isPreview) {

    }
}

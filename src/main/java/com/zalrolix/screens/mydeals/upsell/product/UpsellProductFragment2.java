/*
 * Presents a single upsell offer on top of the cart's items. A pager shows each cart item's
 * preview, and the first page holds a photo slot sized from a template, with buttons to add or
 * decline the offer. onCreateView loads a banner, either a plain image or a JSON-described live
 * banner, and every banner path ends by calling initPageView, so the pager is built once the
 * banner has settled. The offer is stored as a count under the chosen sku key on the selected cart
 * item. doAddOrder and doRemoveOrder flip the selected flag, then refresh both buttons and the
 * checkout callback, and a removal requested by the upsell manager waits in pendingRemoval until
 * the next onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController.SizeDescription;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.UpsellPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the manager's clean listener only while the offer is added, so the manager
 * can request its removal through cleanSelectedUpsellItem.
 */
public class UpsellProductFragment2 extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener{
    private static final String TAG = UpsellProductFragment2.class.getSimpleName();

    /**
     * Underlined decline link. Its current text decides in onNoThanksClick whether a tap declines
     * the offer or removes an offer already added.
     */
    private TextView noThanksText;

    private Button purchaseButton;

    /**
     * All skus of the current upsell product, used to find the chosen sku and to total quantities
     * in updateNothanksContinueButton.
     */
    private List<Sku> skus;

    /**
     * True while the offer is added to the selected cart item. While it is true, the purchase
     * button and photo slot stay disabled.
     */
    private boolean selected = false;

    /**
     * Set by the manager's clean request and consumed in onResume, so the cart change and button
     * updates happen when the screen is active again.
     */
    private boolean pendingRemoval = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The purchase button is refreshed before a deferred removal runs; doRemoveOrder then
        // clears selected and updateAddToOrderButton re-enables the button.
        updatePurchaseEnabled();
        if (pendingRemoval){
            doRemoveOrder();
            pendingRemoval = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_title, parent, false);
        rootView.setBackgroundColor(Color.WHITE);

        // An invalid product closes the hosting activity, but the bare root view is still returned
        // because onCreateView must return a view.
        if (!checkProductValidation()) {
            if (getActivity()!=null){
                getActivity().finish();
            }
            return rootView;
        }

        this.viewPager = (ViewPager)rootView.findViewById(AppResources.Id.pager);
        purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
        ImageView bannerImageView = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImageView);
        String bannerImageUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if(!TextUtils.isEmpty(bannerImageUrl)) {
            // Only URLs ending in jpg, jpeg or png are loaded as a plain image; the check is
            // case-sensitive, so a name ending in JPG goes to the JSON request instead.
            if(bannerImageUrl.endsWith("jpg") || bannerImageUrl.endsWith("jpeg") || bannerImageUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerImageUrl, bannerImageView, (String url, View v, Bitmap loadedImage)
                        -> scaleBannerView(url, v, loadedImage));
            } else {
                // a non-image banner URL delivers a JSON description of a live banner
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerImageUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(getContext() != null) {
                            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LiveBannerView bannerView =  new LiveBannerView(getContext());
                            if(response != null) {
                                // The live banner replaces the image view only when the response
                                // carries a "value" object; otherwise the image view stays as it
                                // is.
                                JSONObject value = response.optJSONObject("value");
                                if(response != null && value != null) {
                                    bannerImageView.setVisibility(View.GONE);
                                    bannerView.updateBannerTitle(value);
                                    bannerView.setLayoutParams(bannerParams);
                                    ((RelativeLayout)rootView.findViewById(AppResources.Id.banner_layout)).addView(bannerView);
                                }
                            }
                        }
                        // The pager is built whether or not a live banner was added, so the page
                        // content does not depend on the banner succeeding.
                        initPageView();
                    }

                    @Override
                    public void onFailure(String message) {
                        // A failed banner request still builds the pager, so the screen works
                        // without a banner.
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

        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();

        String key;
        // Coming from My Deals with a tile upsell already in the cart, the first such item becomes
        // the selected cart item, its first tile key picks the sku, and the screen starts in the
        // added state. Otherwise the manager's default key is used and nothing is selected yet.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.TILE) != null
                && MDCart.getInstance().getUpsellItems(ProductType.TILE).size() > 0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.TILE).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            key = selectedCartItem.getFrameUpsellList(ProductType.TILE).get(0);
            selected = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else{
            key = MyDealsUpsellManager.getInstance().getDefKey();
        }

        // When several skus share the key, the last one in the list wins; if none match, skuInfo
        // keeps the value it already had.
        for (Sku sku : skus) {
            if(key != null && !key.isEmpty() && key.equals(sku.getKey())){
                skuInfo = sku;
            }
        }

        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(v -> onNoThanksClick(v));

        purchaseButton.setOnClickListener(v -> onPurchaseClick(v));
        return rootView;
    }

    /**
     * Stretches the banner to the full screen width and sets its height to keep the bitmap's
     * aspect ratio, then builds the pager. Example: a 1080 px screen and a 600 x 200 bitmap give
     * 1080 * 200 / 600 = 360 px. A null bitmap leaves the size unchanged but still calls
     * initPageView.
     */
    private void scaleBannerView(String v, View imageView, Bitmap bitmap) {
        View bannerImageLayout = imageView;
        ImageView bannerImageView = (ImageView)bannerImageLayout;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bannerImageLayout.getLayoutParams();
        if(bitmap != null) {
            lp.width = CommonUtils.getScreenWidth(getActivity());
            lp.height= CommonUtils.getScreenWidth(getActivity()) * bitmap.getHeight() / bitmap.getWidth();
        }
        bannerImageLayout.setLayoutParams(lp);
        bannerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        initPageView();
    }

    /**
     * With the decline text showing, a tap asks for cancellation when a cart item is already
     * selected, or refuses the upsell outright when none is. With any other text, the tap removes
     * the added offer.
     */
    private void onNoThanksClick(View v) {
        if(getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
            if(selectedCartItem != null){
                if(getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback)getActivity()).showCancelDlg();
                }
            } else {
                if(getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback)getActivity()).refuseUpsell();
                }
            }
        } else {
            doRemoveOrder();
        }
    }

    /**
     * The offer is added first so the cart item carries the sku count before the host activity
     * moves on.
     */
    private void onPurchaseClick(View v) {
        doAddOrder();
        if(getActivity() instanceof UpsellViewCallback) {
            ((UpsellViewCallback)getActivity()).GotoNext();
        }
    }

    /**
     * Acts only while the offer is not added, and then enables the button exactly when a cart item
     * is selected. While the offer is added, updateAddToOrderButton controls the button.
     */
    private void updatePurchaseEnabled() {
        if(!selected) {
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    /**
     * Moves a stale page index back to the first page when the cart has shrunk before rebuilding
     * the adapter. For example, currentPage 3 with two cart items becomes 0.
     */
    protected void initPageView() {

        if(currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }
        setupPager();
    }


    /**
     * Builds one pager page per cart item from its preview, in cart order, and restores the
     * current page.
     */
    private void setupPager(){
        List<String> previews = new ArrayList<String>();
        List<MDCartItem> cartItems = this.cartItems;
        for(int i = 0; i <cartItems.size() ;i++){
            previews.add(cartItems.get(i).getPreview());
        }
        UpsellPagerAdapter adapter = new UpsellPagerAdapter(previews);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        // The background resource set on the next line replaces this color.
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource( AppResources.DiecutResources.empty );
    }

    @Override
    protected List<MDCartItem> initDatas() {
        // Keeps the whole cart list so pager pages line up with cart positions.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public boolean doAddOrder(){
        MDCartItem item =  selectedCartItem;
        Sku sku = skuInfo;
        ImageTouchView addview = (ImageTouchView) slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image);
        item.setPCUCountAndEditInfo(sku.getKey(), 1, addview.getMaskHelper() );
        selected = true;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    /**
     * Falls back to the manager's selected item when this screen has none. A null sku skips the
     * cart change, but the screen still returns to the unadded state and stops listening to the
     * manager.
     */
    public void doRemoveOrder(){
        if(selectedCartItem == null){
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }
        MDCartItem item =  selectedCartItem;
        Sku sku = skuInfo;
        if(sku != null)
            item.deletePCUCountAndEditInfo(sku.getKey());
        selected =false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    /**
     * Sums the upsell quantity of every sku on the selected item. Any positive total enables
     * checkout; zero resets the link to the decline text and disables checkout. For example,
     * quantities 0, 1 and 0 give 1, so checkout is enabled. The link stays visible in both cases.
     */
    public void updateNothanksContinueButton(){
        int count = 0;
        MDCartItem item = selectedCartItem;
        if( item!= null){
            for (Sku sku : skus) {
                count += item.getFrameUpsellQuantity(sku.getKey());
            }
        }

        if(count > 0){
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }

    }

    /**
     * Enables the purchase button and first photo slot while the offer is not added, and disables
     * them once it is. The slot calls are wrapped because slotLayouts and its first entry are
     * created only in initOverlayControls and may not exist yet. In that case the error is printed
     * and the button state still applies.
     */
    public void updateAddToOrderButton(){
        MDCartItem item = selectedCartItem;
        if( !selected){
            purchaseButton.setEnabled(true);
            try{
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].findViewById( AppResources.Id.select_size_tshirt_add_image ).setEnabled(true);
            } catch(Exception e){
                e.printStackTrace();
            }
        }else{
            purchaseButton.setEnabled(false);
            try{
                slotLayouts[0].setEnabled(false);
                slotLayouts[0].findViewById( AppResources.Id.select_size_tshirt_add_image ).setEnabled(false);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    @Override
    public void initOverlayControls(final ViewGroup overlay, UpsellTemplate template, int paddingleft, final int paddingtop, final int page) {
        if(overlay == null) return;
        final ViewGroup boxLayout = (ViewGroup) overlay.findViewById(AppResources.Id.select_size_box);
        final ProgressBar loading = (ProgressBar) overlay.findViewById(AppResources.Id.loading);
        final FrameLayout cropParent = (FrameLayout) boxLayout.findViewById(AppResources.Id.temp_bg_frame);
        // Region-dependent bleed in pixels that widens the crop area on every side; other regions
        // use 0.
        float bleed = 0;
        {
            {
                if( RegionUtils.isUS() ){
                    bleed = 4.0344076f;
                }else if( RegionUtils.isUK() ){
                    bleed = 5.8708296f;
                }
            }
        }
        final int screenWidth = overlay.getMeasuredWidth();
        final int screenHeight = overlay.getMeasuredHeight();
        final int horizontalPadding = paddingleft*2;
        final int verticalPadding = paddingtop*2;
        // Both the usable width and the usable height subtract the horizontal and the vertical
        // padding.
        final int vlid_width = screenWidth - horizontalPadding - verticalPadding;
        final int valid_height = screenHeight - horizontalPadding - verticalPadding;
        float scale = CommonUtils.getScaleForFitCenter(vlid_width, valid_height, template.widthValue, template.heightValue);

        float realWidth = scale * template.widthValue;
        float realHeight = scale * template.heightValue;

        // Removes only the first CustomPhotoView found, so a rebuilt overlay does not place a
        // second photo view over the previous one.
        for(int i=0; i< cropParent.getChildCount(); i++){
            View child = cropParent.getChildAt(i);
            if(child.getClass().equals(CustomPhotoView.class)){
                cropParent.removeView(child);
                break;
            }
        }
        final FrameLayout.LayoutParams boxParams = (FrameLayout.LayoutParams) boxLayout.getLayoutParams();
        // The box adds verticalPadding to both sides of the scaled template size.
        boxParams.width = (int)(realWidth + verticalPadding);
        boxParams.height = (int)(realHeight + verticalPadding);
        boxLayout.setLayoutParams(boxParams);


        final ImageView bg = (ImageView)overlay.findViewById(AppResources.Id.select_size_tshirt_bg);

        boxLayout.setVisibility(View.GONE);
        loading.setVisibility( View.VISIBLE);

        if(slotLayouts == null){
            slotLayouts = new LinearLayout[1];
        }

        String bgURL = template.imageUri;
        // Scales the bitmap separately on each axis so it fills the box exactly; a 400 x 300 box
        // over a 200 x 200 bitmap scales by 2 and 1.5. A null bitmap gets the identity matrix, and
        // the box and spinner stay as they are.
        ImageCacheManager.getInstance().loadImage(bgURL, bg, (url, v, loadedImage)-> {
            Matrix mat = new Matrix();
            if(loadedImage != null){
                float fitWidth = boxParams.width * 1.0f/ loadedImage.getWidth();
                float fitHeight = boxParams.height * 1.0f/loadedImage.getHeight();
                mat.postScale(fitWidth, fitHeight);
                boxLayout.setVisibility( View.VISIBLE );
                loading.setVisibility( View.GONE );
            }
            bg.setImageMatrix(mat);

        } );
        bg.setScaleType(ImageView.ScaleType.MATRIX);

        // The crop area grows by the bleed on each side. A 100 px wide crop at scale 2 with bleed
        // 4.0344076 gives (int)(200 + 8.07) = 208 px, and a left of 10 gives a margin of (int)(20
        // - 4.03) = 15.
        float cropPaddingPix = bleed * 2;
        FrameLayout.LayoutParams cropParams = new FrameLayout.LayoutParams((int)(template.cropRect.width() * scale + cropPaddingPix), (int)(template.cropRect.height() * scale + cropPaddingPix));
        cropParams.leftMargin = (int)(template.cropRect.left * scale - bleed);
        cropParams.topMargin = (int)(template.cropRect.top * scale - bleed);
        cropParams.gravity = Gravity.LEFT | Gravity.TOP;
        cropParent.setVisibility(View.GONE);

        ImageTouchView addImgView = (ImageTouchView) overlay.findViewById( AppResources.Id.select_size_tshirt_add_image );
        addImgView.setVisibility( View.VISIBLE );

        // The slot is the parent layout of the add-image view and is placed over the crop area.
        slotLayouts[page] = (LinearLayout)addImgView.getParent();
        slotLayouts[page].setVisibility( View.VISIBLE );
        slotLayouts[page].setLayoutParams(cropParams);

        // The slot can be pressed only while no cart item is selected.
        if(selectedCartItem != null){
            slotLayouts[page].setEnabled(false);
            slotLayouts[page].findViewById( AppResources.Id.select_size_tshirt_add_image ).setEnabled(false);
        } else{
            slotLayouts[page].setEnabled(true);
            slotLayouts[page].findViewById( AppResources.Id.select_size_tshirt_add_image ).setEnabled(true);
        }



        // Only the first page gets the add-photo placeholder with its click handler, or the
        // selected photo.
        if(page == 0){
            if(selectedCartItem == null){
                LinearLayout toPressLayout = (LinearLayout) addImgView.getParent();
                toPressLayout.setBackgroundColor(Color.TRANSPARENT);
                addImgView.setImageResource(AppResources.DiecutResources.pcu_add_photo);
                toPressLayout.findViewById(AppResources.Id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView) toPressLayout.findViewById(AppResources.Id.txt_add_image)).setText("");
                slotLayouts[0].setEnabled(true);

                slotLayouts[0].setOnClickListener(v -> onSelectPhotoClick(overlay, addImgView, cropParams, v));
                overlay.findViewById(AppResources.Id.txt_add_image)
                        .setVisibility( View.VISIBLE );
            }else{
                loadingSelectedPhoto(overlay, addImgView,
                        (ProgressBar) overlay.findViewById(AppResources.Id.loading2), cropParams, false);
            }

        }

    }

    private void onSelectPhotoClick(ViewGroup v, ImageTouchView imageView, FrameLayout.LayoutParams lp, View view) {
        //goto the select photo screen
        selectPhoto( getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, v,
                imageView, lp );
    }


    /**
     * Rebuilds the current page's overlay, found by its tag, with a template whose size
     * description follows the selected item's shape: square gives "1*1", landscape "2*1", anything
     * else "1*2". With no selected item the description is null.
     */
    public void updateCurrentOverlay(boolean forceSizeRefresh){
        final ViewGroup overlay = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if(overlay == null) return;

        initOverlayControls(overlay, UpsellTemplate.createUpsellTemplate(null, selectedCartItem!= null ?(selectedCartItem.isSquare()?SizeTypeController.createSizeDescription("1*1", 1,1,1,1.0f,1.0f,105):(selectedCartItem.isLandscape()?SizeTypeController.createSizeDescription("2*1",2,2,1,2.0f,1.0f,105):SizeTypeController.createSizeDescription("1*2",2,1,2,1.0f,2.0f,105))):null, MyDealsUpsellManager.getInstance().getProductInfo().getType()), horizontalPadding, verticalPadding, viewPager.getCurrentItem());
    }

    @Override
    public void displayPhoto(Sku sku, Bitmap bmpPhoto, ViewGroup overlay, ViewGroup.LayoutParams templateParams, final ImageTouchView imageView, boolean forceSync) {
        if(!forceSync){
            SizeDescription sizeDes = SizeTypeController.createSizeDescription("PosterSize",(int)(Float.valueOf(sku.getSizeWidth()) *Float.valueOf(sku.getSizeHeight())),Math.round(Float.valueOf(sku.getSizeWidth())),Math.round(Float.valueOf(sku.getSizeHeight())),Float.valueOf(sku.getSizeWidth()),Float.valueOf(sku.getSizeHeight()),105 );
            // load the photo to the ImageView
            configureImageView(imageView, selectedCartItem.initEditInfo_PCU(sizeDes.sizeKey, sizeDes.widthInches, sizeDes.heightInches,
                    new SizeF(templateParams.width, templateParams.height),
                    new MDPhotoEditHelper.BitmapSize(bmpPhoto.getWidth(),bmpPhoto.getHeight()),
                    false), overlay, templateParams);

        }else{
            updateCurrentOverlay(true);
        }
    }


    @Override
    public void cleanSelectedUpsellItem(){
        pendingRemoval = true;
    }

    @Override
    public void checkoutEnable(boolean enable) {

    }

}

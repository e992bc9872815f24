/*
 * Runs a canvas upsell screen. It inflates the layout and loads a banner, either as an image or as
 * a live banner built from JSON, and builds the photo pager once the banner has loaded. It picks
 * the sku that matches an existing canvas upsell in the cart or the manager's default key, then
 * wires the quantity, rotate, purchase and decline controls. initOverlayControls sizes the frame
 * template and photo slot, then displayPhoto fills the slot using frameSize, which the first photo
 * sets and refreshSizeOverlay swaps to rotate. doAddOrder and doRemoveOrder write or delete the
 * sku's count on the selected cart item and register or clear this fragment as the clean listener,
 * whose callback only sets a flag that onResume acts on.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.R;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController.SizeDescription;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.UpsellPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.ValuePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpsellCanvasFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener{
    private static final String TAG = UpsellCanvasFragment.class.getSimpleName();
    private LinearLayout quantityLayout;
    private TextView quantityText;
    private TextView quantityLabel;
    private Button purchaseButton;
    private ImageView bannerImage;
    private LinearLayout rotateLayout;
    private TextView rotateText;
    private ImageView rotateImage;
    /**
     * Used as the size key of every SizeDescription built in displayPhoto, for both the first
     * photo and later redraws.
     */
    private final String sizeKey = "CanvasSize";
    /**
     * Canvas skus from the product info. The first one is the fallback selection, and all of them
     * are summed in updateNothanksContinueButton.
     */
    private List<Sku> skus;
    private TextView noThanksText;
    /**
     * True once a count is stored or an existing cart upsell is found. While true,
     * updateControlsEnabled does nothing and updateAddToOrderButton disables the order controls.
     */
    private boolean upsellAdded = false;
    /**
     * Null until the first photo is displayed, then holds the frame size from the edit info.
     * refreshSizeOverlay swaps its width and height to rotate, and the frame image URL follows its
     * orientation. A clean resets it to null.
     */
    private SizeF frameSize;
    /**
     * Photo placement taken from the image view's mask helper just before a rotation. displayPhoto
     * reapplies it to the new edit info so the crop survives the rotate.
     */
    private MDPhotoEditHelper.MDImageMeta relativeMeta;
    /**
     * Set by cleanSelectedUpsellItem and consumed in onResume, so the cart entry is removed once
     * the screen is visible again.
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

    @Override
    public void onResume() {
        super.onResume();

        // Runs before any pending removal, so the enabled states are computed from the state
        // before the removal.
        updateControlsEnabled();

        if(removeOrderPending) {
            // The flag is cleared only after the removal, so each clean notification triggers one
            // removal.
            doRemoveOrder();
            removeOrderPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_canvas, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // On an invalid product the activity is finished and the bare root is returned, so none of
        // the views, listeners or sku selection below are set up.
        if (!checkProductValidation()){
            if (getActivity()!=null){
                getActivity().finish();
            }
            return rootView;
        }
        //set screen and event name here
        trackEvent("enter_screen", "design_canvas");
        //init views
        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);
        rotateLayout = (LinearLayout) rootView.findViewById(R.id.rotate_layout);
        rotateText = (TextView) rootView.findViewById(R.id.rotate_text);
        rotateImage = (ImageView) rootView.findViewById(R.id.rotate_image);

        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(),bannerImage);

        String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(url)) {
            // Only these image extensions are loaded as a bitmap banner. Any other non-empty URL
            // is fetched as JSON for a live banner.
            if(url.endsWith("jpg")||url.endsWith("jpeg")||url.endsWith("png")){
                ImageCacheManager.getInstance().loadImage(url, bannerImage ,
                        new ImageCacheManager.ImageLoadListener() {
                            @Override
                            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                if (loadedImage != null) {
                                    params.width = CommonUtils.getScreenWidth(getActivity());
                                    // Keeps the banner's aspect ratio at full screen width,
                                    // multiplying before dividing in integer math: a 1080 px
                                    // screen and a 600x200 bitmap give 1080*200/600 = 360 px.
                                    params.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                                }
                                view.setLayoutParams(params);
                                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                                // The pager is built only after the banner is laid out. Each
                                // banner path calls initPageView once: image load, JSON success,
                                // JSON failure, or no URL.
                                initPageView();
                            }
                        });

            }else {

                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // When the fragment has no context the banner is skipped, but initPageView
                        // below still runs so the pager appears.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (result != null) {
                                JSONObject value = result.optJSONObject("value");
                                // Without a "value" object the image banner stays visible and no
                                // live banner is added.
                                if (result != null && value != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    liveBannerView.updateBannerTitle(value);
                                    liveBannerView.setLayoutParams(params);
                                    ((RelativeLayout) rootView.findViewById(R.id.banner_layout)).addView(liveBannerView);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String error) {
                        initPageView();

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }else {
            initPageView();
        }


        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();

        // check to see if there is items for this type in MDCart already, add here
        String defKey = null;
        // When entered from my deals with a canvas upsell already in the cart, the first such item
        // becomes the selection. Its first frame upsell key picks the sku, and its stored quantity
        // is shown.
        if(fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP) != null &&
                MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP).size() > 0)
        {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            defKey = selectedCartItem.getFrameUpsellList(ProductType.CANVAS_SHIP).get(0);

            quantityText.setText(selectedCartItem.getFrameUpsellQuantity(defKey) + "");

            // Marks the upsell as added so the order controls are disabled and the decline link
            // reflects the stored count.
            upsellAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }else {
            defKey = MyDealsUpsellManager.getInstance().getDefKey();
        }

        // Defaults to the first sku and is replaced by the one whose key equals defKey. An empty
        // sku list makes get(0) throw IndexOutOfBoundsException.
        skuInfo = skus.get(0);
        for (Sku item : skus) {
            if(defKey != null && !defKey.isEmpty() && defKey.equals(item.getKey()))
            {
                skuInfo = item;
                break;
            }
        }


        // Rotating reuses refreshSizeOverlay, which swaps frameSize and rebuilds the overlay.
        rotateLayout.setOnClickListener(v -> onSelectSizeClicked(v));
        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog newFragment = new ValuePickerDialog();
                newFragment.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int value, String number) {
                        // The picked value is written back as text, and doAddOrder parses it as
                        // the order count.
                        quantityText.setText("" + value);
                    }
                });
                Bundle args = new Bundle();
                // The picker is seeded with the quantity currently shown.
                int quantity = Integer.parseInt(quantityText.getText().toString());
                args.putInt("count", quantity);
                args.putString("type", "count");
                newFragment.setArguments(args);
                newFragment.setDialogTitle(getString(R.string.TXT_UPSELL_QUANTITY));
                newFragment.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        // setFlags replaces every paint flag with underline alone, so anti-aliasing is turned back
        // on in the next line.
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);

        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's text picks its action. With the "no thanks" text it declines; any
                // other text makes it remove the stored order.
                if(getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    // With a cart item selected, the activity shows a cancel dialog; with none,
                    // the upsell is refused at once.
                    if(selectedCartItem != null) {
                        if(getActivity() instanceof MDUpsellActivity){
                            ((MDUpsellActivity) getActivity()).showCancelDlg();
                        }
                    }else if(getActivity() instanceof MDUpsellActivity){
                        ((MDUpsellActivity) getActivity()).refuseUpsell();
                    }
                }else{
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity moves on after the add even when the count is zero and nothing was
                // stored.
                doAddOrder();
                if(getActivity() instanceof MDUpsellActivity){
                    ((MDUpsellActivity) getActivity()).GotoNext();
                }
            }
        });

        return rootView;
    }

    private void onSelectSizeClicked(View v){
        refreshSizeOverlay();
    }


    /**
     * Only while nothing is added: every order control is enabled exactly when a cart item is
     * selected, and the rotate row is dimmed to half alpha otherwise. Once added, the states set
     * by updateAddToOrderButton are kept.
     */
    private void updateControlsEnabled(){
        if (!upsellAdded) {
            rotateLayout.setAlpha(( (selectedCartItem != null) ? 1.0f : 0.5f ));
            rotateImage.setEnabled(selectedCartItem != null);
            rotateText.setEnabled(selectedCartItem != null);
            rotateLayout.setEnabled(selectedCartItem != null);

            quantityText.setEnabled(selectedCartItem != null);
            quantityLabel.setEnabled(selectedCartItem != null);
            quantityLayout.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);

        }
    }

    /**
     * A stale page index is reset to 0: with 3 cart items and currentPage 3 the pager starts at
     * item 0. An empty cart also resets it.
     */
    protected void initPageView() {
        // justify whether currentPage is out of range first.
        if(currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }
        loadPagerAdapter();
    }

    private void loadPagerAdapter(){
        // One preview per cart item, in cart order, so a pager position equals the cart index used
        // elsewhere.
        List<String> images = new ArrayList();
        List<MDCartItem> items = cartItems;
        for(int i=0; i<items.size(); i++) {
            images.add(items.get(i).getPreview());
        }

        UpsellPagerAdapter pagerAdapter = new UpsellPagerAdapter(images);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0x00ff0000);
        // This replaces the transparent colour background set on the line above.
        viewPager.setBackgroundResource(R.drawable.empty);

    }

    private void refreshSizeOverlay() {
        // Pages are found by the tag "select_size_image_container" plus the page index. If that
        // page has no view, nothing changes.
        ViewGroup template = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (template == null) {
            return;
        }

        // Rotation needs a displayed photo, because frameSize is only set once displayPhoto has
        // run.
        if (selectedCartItem != null && frameSize!=null){
            // rotate the frame by swapping width and height
            SizeDescription desc = SizeTypeController.createSizeDescription("1*1", (int) frameSize.height * (int)frameSize.width, (int) frameSize.height, (int) frameSize.width, (int) frameSize.height, (int) frameSize.width, 105);
            // Swaps width and height in place, through a temporary copy, so later URL choice and
            // displayPhoto see the rotated frame.
            SizeF tmpSizeF = new SizeF(frameSize.height, frameSize.width);
            frameSize.width = tmpSizeF.width;
            frameSize.height = tmpSizeF.height;
            ImageTouchView imageView = (ImageTouchView) template.findViewById(R.id.select_size_tshirt_add_image);
            // The placement is captured before the overlay is rebuilt, because the rebuild
            // replaces the image view's edit state.
            if(imageView != null && imageView.getMaskHelper() != null) {
                relativeMeta = imageView.getMaskHelper().getRelativeMeta();
            }
            // The template is built from the rotated description with no bitmap, and the overlay
            // is redrawn for the pager's current item.
            initOverlayControls(template, UpsellTemplate.createUpsellTemplate(null, desc, MyDealsUpsellManager.getInstance().getProductInfo().getType()), horizontalPadding, verticalPadding, viewPager.getCurrentItem());
        }

    }


    @Override
    protected List<MDCartItem> initDatas() {
        // Keeps the cart items in cartItems, which feeds the pager previews and the page range
        // check in initPageView.
        this.cartItems = MDCart.getInstance().getItems();
        return this.cartItems;
    }

    @Override
    public boolean doAddOrder() {
        MDCartItem cartItem = selectedCartItem;
        Sku sku = skuInfo;
        int count = Integer.parseInt(quantityText.getText().toString());
        if(count > 0) {
            LinearLayout slot = slotLayouts[0];
            ImageTouchView imageView = (ImageTouchView) slot.findViewById(R.id.select_size_tshirt_add_image);

            MDPhotoEditHelper editInfo = imageView.getMaskHelper();
            cartItem.setPCUCountAndEditInfo(sku.getKey(), count, editInfo);

            upsellAdded = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();

        // Registers for clean notifications so a later removal of the upsell elsewhere reaches
        // cleanSelectedUpsellItem.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        // Falls back to the manager's selection when none was made here, for example when
        // triggered by a clean notification.
        if(selectedCartItem == null){
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }

        MDCartItem cartItem = selectedCartItem;
        Sku sku = skuInfo;
        if (sku != null) {
            cartItem.deletePCUCountAndEditInfo(sku.getKey());
        }

        upsellAdded = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();

        // Unregisters, so no further clean notifications arrive until the next add.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateNothanksContinueButton() {
        MDCartItem cartItem = selectedCartItem;

        int count = 0;
        if (cartItem != null) {
            // Sums the stored quantities over every sku key. Two skus holding 2 and 0 give 2,
            // which enables checkout.
            for (Sku item : skus) {
                count += cartItem.getFrameUpsellQuantity(item.getKey());
            }
        }

        if (count > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        }else{
            // With nothing stored, the link goes back to "no thanks" and checkout is disabled. The
            // link stays visible in both cases.
            noThanksText.setText(R.string.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    public void updateAddToOrderButton() {
        MDCartItem cartItem = selectedCartItem;

        if (!upsellAdded) {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            // slotLayouts is null, or the slot lacks the image view, until initOverlayControls has
            // run. The resulting exception is caught and printed so the other controls still
            // update.
            try {
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            }catch(Exception ex){
                ex.printStackTrace();
            }

        } else {
            purchaseButton.setEnabled(false);
            quantityText.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);
            try{
                slotLayouts[0].setEnabled(false);
                slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void initOverlayControls(ViewGroup template, UpsellTemplate configuration, int paddingX, int paddingY, int position) {
        if (template == null) {
            return;
        }
        final ViewGroup sizeBox = (ViewGroup) template.findViewById(R.id.select_size_box);
        final ProgressBar loading = (ProgressBar) template.findViewById(R.id.loading);
        final FrameLayout contentFrame = (FrameLayout) sizeBox.findViewById(R.id.temp_bg_frame);

        final int parentWidth = template.getMeasuredWidth();
        // Available height is the measured height less twice each padding. Width below uses the
        // same reduction: a 1000x1200 template with paddings 20 and 30 leaves 900 by 1100.
        final int parentHeight = template.getMeasuredHeight() - 2 * paddingX - 2 * paddingY;

        final float templateWidth = configuration.widthValue;
        final float templateHeight = configuration.heightValue;
        final int maxTemplateWidth = parentWidth - 2 * paddingX - 2 * paddingY;
        final int maxTemplateHeight = parentHeight;
        // The scale comes from getScaleForFitCenter for the template inside that box. The fitted
        // size is each template dimension times this scale, and the same scale maps the crop rect
        // and extras.
        final float kTemplateFit = CommonUtils.getScaleForFitCenter(maxTemplateWidth, maxTemplateHeight, (int) templateWidth, (int) templateHeight);
        final float width = templateWidth * kTemplateFit;
        final float height = templateHeight * kTemplateFit;

        // Remove crop rect view first.
        for (int i = 0; i < contentFrame.getChildCount(); i++) {
            View child = contentFrame.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                contentFrame.removeView(child);
                break;
            }
        }

        FrameLayout.LayoutParams sizeLayoutParams = (FrameLayout.LayoutParams) sizeBox.getLayoutParams();

        // The size box is the fitted template plus twice paddingY on both axes.
        sizeLayoutParams.width = (int) (width + 2 * paddingY);
        sizeLayoutParams.height = (int) (height + 2 * paddingY);
        sizeBox.setLayoutParams(sizeLayoutParams);

        final ImageView contentBg = (ImageView) template.findViewById(R.id.select_size_tshirt_bg);

        // The box stays hidden and the spinner shown until the frame bitmap arrives. A null bitmap
        // leaves the spinner up.
        sizeBox.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        if (slotLayouts == null) {
            // The array has one slot, so position must be 0 or slotLayouts[position] throws
            // ArrayIndexOutOfBoundsException.
            slotLayouts = new LinearLayout[1];
        }




        // The portrait frame is the default. A landscape cart item switches to the landscape
        // frame, and once frameSize exists its shape decides instead, with a square frame using
        // portrait.
        String url = skuInfo.getFramePUrl();
        if(selectedCartItem != null && selectedCartItem.isLandscape()) {
            url = skuInfo.getFrameLUrl();
        }
        if(frameSize != null) {
            url = frameSize.width > frameSize.height? skuInfo.getFrameLUrl() : skuInfo.getFramePUrl();
        }

        ImageCacheManager.getInstance().loadImage(url, contentBg , new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri,
                                           View view, Bitmap loadedImage) {
                if (loadedImage!=null){
                    sizeBox.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }

        });


        contentBg.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The photo slot is the template's crop rect scaled by the same fit factor as the frame.
        float slotWidth = configuration.cropRect.width() * kTemplateFit;
        float slotHeight = configuration.cropRect.height() * kTemplateFit;

        final FrameLayout.LayoutParams photoLayoutParams = new FrameLayout.LayoutParams(
                (int) slotWidth, (int) (slotHeight));


        photoLayoutParams.leftMargin = 0;
        photoLayoutParams.topMargin = 0;
        // With the margins zeroed just above, the subtraction changes nothing, and the slot sits
        // at the scaled crop rect's top-left corner.
        final int photoMarginLeft = (int) ((configuration.cropRect.left * kTemplateFit) - photoLayoutParams.leftMargin);
        final int photoMarginTop = (int) ((configuration.cropRect.top * kTemplateFit) - photoLayoutParams.topMargin);
        photoLayoutParams.leftMargin = photoMarginLeft;
        photoLayoutParams.topMargin = photoMarginTop;
        photoLayoutParams.gravity = (Gravity.TOP | Gravity.LEFT);

        contentFrame.setVisibility(View.GONE);


        final ImageTouchView addImageView = (ImageTouchView) template.findViewById(R.id.select_size_tshirt_add_image);

        addImageView.setVisibility(View.VISIBLE);

        RectF srcRect = new RectF(0, 0, (configuration.cropRect.width() * kTemplateFit), (configuration.cropRect.height() * kTemplateFit));

        addImageView.setSrcRect(srcRect);
        // Each extra margin value is scaled by the fit factor before it goes to the image view.
        float[] localMargins = new float[configuration.extras.length];
        for(int i=0; i<configuration.extras.length; i++) {
            localMargins[i] = configuration.extras[i] * kTemplateFit;
        }
        addImageView.setDstMargins(localMargins);
        // The slot is the image view's parent layout. doAddOrder and updateAddToOrderButton later
        // reach it through slotLayouts[0].
        slotLayouts[position] = (LinearLayout) addImageView.getParent();
        slotLayouts[position].setVisibility(View.VISIBLE);
        slotLayouts[position].setLayoutParams(photoLayoutParams);

        // With a cart item selected the slot is not tappable, since the photo comes from the cart.
        // With none it is enabled so a tap can pick a photo.
        if(selectedCartItem != null) {
            slotLayouts[position].setEnabled(false);
            slotLayouts[position].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        }else{
            slotLayouts[position].setEnabled(true);
            slotLayouts[position].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }

        // Only the first position gets content: a placeholder plus a single-choice photo picker
        // when no item is selected, otherwise the selected photo loaded with the second spinner.
        if(position == 0) {

            if(selectedCartItem == null) {
                LinearLayout slot = (LinearLayout) addImageView.getParent();
                slot.setBackgroundColor(Color.TRANSPARENT);
                addImageView.setImageResource(R.drawable.pcu_add_photo);
                slot.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView) slot.findViewById(R.id.txt_add_image)).setText("");

                slotLayouts[0].setEnabled(true);
                slotLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, template, addImageView, photoLayoutParams);
                    }
                });

                template.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
            }else {
                final ProgressBar loading2 = (ProgressBar) template.findViewById(R.id.loading2);
                loadingSelectedPhoto(template, addImageView, loading2, photoLayoutParams, false);
            }
        }
    }

    /**
     * Rebuilds the overlay from the bitmap already in the current page's image view. It stops
     * early when the page, drawable or bitmap is missing, and a drawable that is not a
     * BitmapDrawable throws ClassCastException.
     */
    public void updateCurrentOverlay(boolean do_clean){
        ViewGroup container = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (container == null) {
            return;
        }
        ImageView imageView = (ImageView) container.findViewById(R.id.select_size_tshirt_add_image);
        Drawable draw =imageView.getDrawable();
        if (draw==null){
            return;
        }
        Bitmap bitmap = ((BitmapDrawable)draw).getBitmap();
        if (bitmap==null){
            return;
        }

        initOverlayControls(container, UpsellTemplate.createUpsellTemplate(bitmap, null, MyDealsUpsellManager.getInstance().getProductInfo().getType()), horizontalPadding, verticalPadding, viewPager.getCurrentItem());
    }
    @Override
    public void displayPhoto(Sku skuInfo, Bitmap bitmap, final ViewGroup template, ViewGroup.LayoutParams photoLayoutParams, ImageTouchView addImageView, boolean do_clean){
        if (!do_clean){
            if (frameSize==null){
                // first photo: frame size comes from the sku
                SizeDescription desc = SizeTypeController.createSizeDescription(sizeKey, (int) (Float.valueOf(skuInfo.getSizeWidth())*Float.valueOf(skuInfo.getSizeHeight())), Math.round(Float.valueOf(skuInfo.getSizeWidth())),Math.round(Float.valueOf(skuInfo.getSizeHeight())), Float.valueOf(skuInfo.getSizeWidth()), Float.valueOf(skuInfo.getSizeHeight()), 105);
                MDPhotoEditHelper editInfo = selectedCartItem.initEditInfo_PCU(desc.sizeKey, desc.widthInches, desc.heightInches, new SizeF(photoLayoutParams.width, photoLayoutParams.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),false);
                addImageView.enableSkewMode(true);
                configureImageView(addImageView, editInfo, template, photoLayoutParams);
                // frameSize is stored only on this first path; later calls read it, and rotation
                // swaps it.
                frameSize = editInfo.getFrameSize();
            } else {
                SizeDescription desc = SizeTypeController.createSizeDescription(sizeKey, (int) (frameSize.width * frameSize.height), Math.round(frameSize.width), Math.round(frameSize.height), frameSize.width,frameSize.height, 105);
                MDPhotoEditHelper editInfo = selectedCartItem.initEditInfo_PCU(desc.sizeKey, new SizeF(desc.widthInches, desc.heightInches), new SizeF(photoLayoutParams.width, photoLayoutParams.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
                if(null != relativeMeta) {
                    editInfo.setRelativeMeta(relativeMeta);
                    // After the saved placement is restored, the no-blank limit is applied to it
                    // for the new frame shape.
                    editInfo.applyNoBlankLimit();

                }
                addImageView.enableSkewMode(true);
                configureImageView(addImageView, editInfo, template, photoLayoutParams);

            }
        } else {
            frameSize = null;
            relativeMeta = null;
            updateCurrentOverlay(true);
        }

    }


    //be notified: the upsell item has been removed, need remove order here
	@Override
	public void cleanSelectedUpsellItem() {
		// The removal is deferred to the next onResume rather than run inside this callback.
		removeOrderPending = true;		
	}

    /**
     * Ignored here; this fragment calls checkoutEnable on its callbacks and does not handle the
     * call itself.
     */
    @Override
    public void checkoutEnable(boolean enable) {
    }
}

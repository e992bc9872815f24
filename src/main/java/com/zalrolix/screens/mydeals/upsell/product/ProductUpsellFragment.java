/*
 * Shows a plate upsell screen that lets the user add the plate to a selected cart item with a
 * chosen quantity, or decline it. onCreateView finishes the activity if product validation fails.
 * Otherwise it loads a banner, either as an image (jpg/jpeg/png) or as JSON for a LiveBannerView,
 * and builds the cart-preview pager once that banner request ends. Purchase writes the quantity
 * and photo mask into the cart item under the first SKU's key, and the addedToOrder flag then
 * drives which controls are enabled. After adding, the fragment registers with
 * MyDealsUpsellManager; a later cleanSelectedUpsellItem call only sets a flag, and the next
 * onResume performs the removal.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources.DiecutResources;
import com.zalrolix.resources.AppResources.DialogTextId;
import com.zalrolix.resources.AppResources.Id;
import com.zalrolix.resources.AppResources.Layout2;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.ValuePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {

    private static final String TAG = ProductUpsellFragment.class.getSimpleName();

    private LinearLayout quantityLayout;
    private TextView nothanksText;
    private TextView quantityValueText;
    private TextView quantityLabel;
    private Button purchaseButton;
    private ImageView bannerImage;
    private RelativeLayout bannerLayout;
    /**
     * SKUs of the current upsell product; index 0 is used for adding, removing and the initial
     * skuInfo, while updateNothanksContinueButton sums over every entry.
     */
    private List<MyDealsProductFactory.Sku> skus;

    /**
     * True once a quantity above zero has been written to the cart item, or when opened from My
     * Deals with plate upsell items already in the cart; while true, refreshEnabledState leaves
     * controls alone and updateAddToOrderButton disables them.
     */
    private boolean addedToOrder = false;

    /**
     * Set by cleanSelectedUpsellItem so the removal is carried out in onResume, then cleared there
     * so it runs once per request.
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
        // Enable state is refreshed first; a pending removal then resets addedToOrder to false and
        // re-enables the controls through updateAddToOrderButton.
        refreshEnabledState();

        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(Layout2.fragment_upsell_plate, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        ((MDActivity) getActivity()).setTitle(Id.editor_bar_title, DialogTextId.UPSELL_TITLE);

        // On failed validation the activity is finished and the inflated root is returned without
        // any of the setup below.
        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        MyDealsUpsellManager.getInstance().getDefKey();
        // skus.get(0) requires at least one SKU; an empty list throws IndexOutOfBoundsException
        // here.
        skuInfo = skus.get(0);

        quantityLayout = rootView.findViewById(Id.choose_quantity_layout);
        viewPager = rootView.findViewById(Id.pager);
        quantityValueText = rootView.findViewById(Id.choose_quantity);
        quantityLabel = rootView.findViewById(Id.choose_quantity_text);
        purchaseButton = rootView.findViewById(Id.button_purchase);
        nothanksText = rootView.findViewById(Id.txt_nothanks);
        bannerImage = rootView.findViewById(Id.image_banner);
        bannerLayout = rootView.findViewById(Id.banner_layout);
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        // With no banner URL neither branch runs, so initPageView is not called from onCreateView.
        if (!TextUtils.isEmpty(bannerUrl)) {
            // Only the URL suffix decides: URLs ending in jpg, jpeg or png load as an image,
            // anything else is fetched as JSON for a live banner.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(1500, 311), bannerImage, -1, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        if (loadedImage != null){
                            layoutParams.width = CommonUtils.getScreenWidth(getActivity());
                            // Height keeps the bitmap's aspect ratio at full screen width; a
                            // 1500x311 bitmap on a 1080-pixel-wide screen gives 1080*311/1500 =
                            // 223 px with integer division.
                            layoutParams.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // The pager is built only after the banner has been sized, so page setup
                        // follows the banner layout.
                        initPageView();
                    }
                });
            }else {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // If the fragment is no longer attached, no banner view is added, but
                        // initPageView still runs below.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView bannerView = new LiveBannerView(getContext());
                            if (jsonObject != null) {
                                // Only a non-null "value" object replaces the static image with a
                                // LiveBannerView; otherwise the image view stays as it is.
                                JSONObject value = jsonObject.optJSONObject("value");
                                if (value != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    bannerView.updateBannerTitle(value);
                                    bannerView.setLayoutParams(params);
                                    bannerLayout.addView(bannerView);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed banner request still builds the pager, so the page is usable
                        // without a banner.
                        initPageView();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }

        // Opened from My Deals with existing plate upsell items: the first such item becomes the
        // selected cart item, and the displayed quantity is its upsell quantity for the first
        // plate SKU id in its list.
        if (fromMyDeals &&
                MDCart.getInstance().getUpsellItems(ProductType.PLATE) != null &&
                MDCart.getInstance().getUpsellItems(ProductType.PLATE).size() > 0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.PLATE).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            String skuId = selectedCartItem.getFrameUpsellList(ProductType.PLATE).get(0);
            int upsellCount = selectedCartItem.getFrameUpsellQuantity(skuId);
            quantityValueText.setText("" + upsellCount);
        }

        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker starts from the current quantity text, which parseInt requires to be
                // a plain integer, and writes the picked value back as text.
                ValuePickerDialog dialog = new ValuePickerDialog();
                dialog.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int i, String s) {
                        quantityValueText.setText("" + i);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putInt("count",
                        Integer.parseInt(quantityValueText.getText().toString()));

                bundle.putString("type", "count");
                dialog.setArguments(bundle);
                dialog.setDialogTitle(getString(DialogTextId.TXT_UPSELL_QUANTITY));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        nothanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        nothanksText.getPaint().setAntiAlias(true);// 抗锯齿

        nothanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link text doubles as a mode switch: while it reads the no-thanks string, a
                // tap cancels (when a cart item is selected) or refuses the upsell; any other text
                // means an order is in place, so the tap removes it.
                if(getString(DialogTextId.TXT_NO_THANKS).equals(nothanksText.getText().toString()))
                {
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellViewCallback)
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                    } else {
                        if (getActivity() instanceof UpsellViewCallback)
                            ((UpsellViewCallback) getActivity()).refuseUpsell();
                    }
                }else {
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order is written before moving on so GotoNext sees the updated cart item;
                // the activity is notified only if it implements UpsellViewCallback.
                doAddOrder();
                if (getActivity() instanceof UpsellViewCallback)
                    ((UpsellViewCallback) getActivity()).GotoNext();
            }
        });

        // Checked again after the listeners are attached so a restored plate order starts in the
        // added state with its controls disabled.
        if (fromMyDeals &&
                MDCart.getInstance().getUpsellItems(ProductType.PLATE) != null &&
                MDCart.getInstance().getUpsellItems(ProductType.PLATE).size() > 0) {
            addedToOrder = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }

        return rootView;
    }

    private void refreshEnabledState() {
        if (!addedToOrder) {
            // Before anything is added, the quantity controls and purchase button are enabled only
            // when a cart item is selected.
            quantityValueText.setEnabled(selectedCartItem != null ? true : false);
            quantityLabel.setEnabled(selectedCartItem != null ? true : false);
            quantityLayout.setEnabled(selectedCartItem != null ? true : false);
            purchaseButton.setEnabled(selectedCartItem != null ? true : false);
        }
    }

    protected void initPageView() {

        // An out-of-range page, for example 3 with two cart items, triggers setCurrentItem(0)
        // before the pager is built.
        if (currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }

        setupPager();
    }

    private void setupPager() {
        // Each cart item contributes its preview in cart order, so pager page i shows cartItems
        // entry i.
        List<String> list = new ArrayList<>();
        List<MDCart.MDCartItem> listCartItem = this.cartItems;
        for (int index = 0; index < listCartItem.size(); index++) {
            list.add(listCartItem.get(index).getPreview());
        }
        UpsellFragment.UpsellPagerAdapter adapter = new UpsellFragment.UpsellPagerAdapter(list);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(DiecutResources.empty);
    }

    @Override
    protected List<MDCart.MDCartItem> initDatas() {

        // Caches the cart's items in cartItems, which initPageView and setupPager read.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public boolean doAddOrder() {

        // selectedCartItem is used without a null check; the purchase button is enabled by
        // refreshEnabledState only when one is selected.
        MDCart.MDCartItem cartItem = selectedCartItem;
        MyDealsProductFactory.Sku skuInfo = skus.get(0);

        // A quantity of zero writes nothing and leaves addedToOrder unchanged, but the no-thanks
        // update and listener registration below still run.
        int upsellCounts = Integer.parseInt(quantityValueText.getText().toString());

        if (upsellCounts > 0) {
            // The mask comes from the ImageTouchView in the first slot, which initOverlayControls
            // fills, and is stored with the quantity under the first SKU's key.
            ImageTouchView imageTouchView = (ImageTouchView)slotLayouts[0].findViewById(Id.select_size_tshirt_add_image);
            cartItem.setPCUCountAndEditInfo(skuInfo.getKey(), upsellCounts, imageTouchView.getMaskHelper());
            addedToOrder = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();

        // Registering lets the manager call cleanSelectedUpsellItem later; doRemoveOrder
        // unregisters again.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);

        return true;
    }

    public void doRemoveOrder() {
        // Falls back to the manager's selected item when this fragment has none of its own.
        if (selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }
        MDCart.MDCartItem cartItem = selectedCartItem;

        MyDealsProductFactory.Sku skuInfo = skus.get(0);

        // Cart data is deleted only for a non-null first SKU, but the flag and buttons are reset
        // in every case.
        if (skuInfo != null) {
            cartItem.deletePCUCountAndEditInfo(skuInfo.getKey());
        }
        addedToOrder = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();

        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateNothanksContinueButton() {

        MDCart.MDCartItem cartItem = selectedCartItem;

        // Totals upsell quantities over every SKU, so 2 of one SKU and 0 of another gives 2 and
        // enables checkout; a null cart item counts as 0.
        int count = 0;
        if (cartItem != null) {
            for (MyDealsProductFactory.Sku skuInfo : skus) {
                count += cartItem.getFrameUpsellQuantity(skuInfo.getKey());
            }
        }

        if (count > 0) {
            nothanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            // Only the zero case resets the text to the no-thanks string, which the link's click
            // handler reads to choose between declining and removing; the link stays visible
            // either way.
            nothanksText.setText(DialogTextId.TXT_NO_THANKS);
            nothanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    public void updateAddToOrderButton() {

        MDCart.MDCartItem cartItem = selectedCartItem;

        // The two branches are mirror images: every control is enabled while nothing is added and
        // disabled once it is.
        if (!addedToOrder) {
            purchaseButton.setEnabled(true);
            quantityValueText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            // The slot may not exist yet when initOverlayControls has not run; any exception is
            // caught and printed so the other controls still update.
            try {
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].findViewById(Id.select_size_tshirt_add_image).setEnabled(true);
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            purchaseButton.setEnabled(false);
            quantityValueText.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);
            try {
                slotLayouts[0].setEnabled(false);
                slotLayouts[0].findViewById(Id.select_size_tshirt_add_image).setEnabled(false);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initOverlayControls(final ViewGroup containter, UpsellTemplate tmpl,
                                    int padding, int margin, int slotIndex) {
        if (containter == null) {
            return;
        }

        final ViewGroup selectSizeBox = (ViewGroup) containter.findViewById(Id.select_size_box);
        final ProgressBar loading = containter.findViewById(Id.loading);

        FrameLayout bgFrame = (FrameLayout) selectSizeBox.findViewById(Id.temp_bg_frame);

        // Available area excludes padding and margin on both sides; a 1000x800 container with
        // padding 10 and margin 20 leaves 940x740.
        float parentWidth = containter.getMeasuredWidth() - padding * 2 - margin * 2;
        float parentHeight = containter.getMeasuredHeight() - padding * 2 - margin * 2;
        float bgWidth = tmpl.widthValue;
        float bgHeight = tmpl.heightValue;

        float finalWidth = 0, finalHeigh = 0;

        // Landscape templates take the smaller available side as their width, then scale the
        // height to keep the template ratio.
        if (bgWidth > bgHeight) {
            finalWidth = Math.min(parentWidth, parentHeight);
            finalHeigh = bgHeight * finalWidth / bgWidth;

        } else {
            // Portrait or square templates start from the full area and shrink one side; with
            // 940x740 and a 600x800 template, 600*740 = 444000 is less than 800*940 = 752000, so
            // width becomes 600*740/800 = 555.
            finalHeigh = parentHeight;
            finalWidth = parentWidth;
            // fit the template's aspect ratio inside the available area
            if (bgWidth * finalHeigh > bgHeight * finalWidth) {
                finalHeigh = bgHeight * finalWidth / bgWidth;
            } else {
                finalWidth = bgWidth * finalHeigh / bgHeight;
            }
        }
        // Removes at most one child, the first whose class is exactly CustomPhotoView; subclasses
        // do not match.
        for (int i = 0; i < bgFrame.getChildCount(); i++) {
            View cView = bgFrame.getChildAt(i);
            if (cView.getClass().equals(CustomPhotoView.class)) {
                bgFrame.removeView(cView);
                break;
            }
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();
        // The margin is added back on both sides so the box wraps the fitted template plus its
        // margin.
        params.width = (int) (finalWidth + margin * 2);
        params.height = (int) (finalHeigh + margin * 2);
        selectSizeBox.setLayoutParams(params);

        // Converts template units to pixels; a fitted width of 555 over a template width of 600
        // gives 0.925.
        float ratio = finalWidth / tmpl.widthValue;

        ImageView bgImage = (ImageView) containter.findViewById(Id.select_size_tshirt_bg);
        // The box stays hidden behind the spinner until the background bitmap arrives; a null
        // bitmap leaves the spinner showing.
        selectSizeBox.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        // When created here the array holds a single slot, so only slotIndex 0 fits it.
        if (slotLayouts == null) {
            slotLayouts = new LinearLayout[1];
        }

        String imageUrl = tmpl.imageUri;
        ImageCacheManager.getInstance().loadImage(imageUrl, bgImage, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    selectSizeBox.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }
        });

        bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The crop rectangle is scaled into the photo slot's pixel size and offsets; a crop width
        // of 400 at ratio 0.925 gives 370 px.
        FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(
                (int)(tmpl.cropRect.width() * ratio + 0.0f), (int)(tmpl.cropRect.height() * ratio + 0.0f));
        photoParams.leftMargin = (int)(tmpl.cropRect.left * ratio - 0.0f);
        photoParams.topMargin = (int)(tmpl.cropRect.top * ratio - 0.0f);
        photoParams.gravity = Gravity.TOP | Gravity.LEFT;
        bgFrame.setVisibility(View.GONE);

        final ImageTouchView addImageView = (ImageTouchView) containter.findViewById(Id.select_size_tshirt_add_image);
        addImageView.setVisibility(View.VISIBLE);
        // The slot is the LinearLayout that contains the add-image view, and the later enable and
        // disable calls act on it.
        slotLayouts[slotIndex] = (LinearLayout) addImageView.getParent();
        slotLayouts[slotIndex].setVisibility(View.VISIBLE);
        slotLayouts[slotIndex].setLayoutParams(photoParams);

        // A selected cart item locks the slot; without one the slot stays enabled for picking a
        // photo.
        if (selectedCartItem != null) {
            slotLayouts[slotIndex].setEnabled(false);
            slotLayouts[slotIndex].findViewById(Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[slotIndex].setEnabled(true);
            slotLayouts[slotIndex].findViewById(Id.select_size_tshirt_add_image).setEnabled(true);
        }

        if (slotIndex == 0) {
            // Without a selected item the slot shows the add-photo background, and a tap opens a
            // single-choice picker that places the photo using the computed slot params.
            if (selectedCartItem == null) {
                LinearLayout mSelectPhotoContainer = (LinearLayout) addImageView.getParent();
                mSelectPhotoContainer.setBackgroundColor(Color.TRANSPARENT);
                mSelectPhotoContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                mSelectPhotoContainer.findViewById(Id.txt_add_image).setVisibility(View.GONE);
                addImageView.setVisibility(View.GONE);
                containter.findViewById(Id.select_size_add_photo_bg).setVisibility(View.VISIBLE);

                slotLayouts[0].setEnabled(true);
                slotLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPhoto(getActivity(),
                                SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE,
                                containter, addImageView, photoParams);
                    }
                });

                containter.findViewById(Id.txt_add_image).setVisibility(View.GONE);//remove the help text on layout
            } else {
                //update previous photo.
                ProgressBar addPhotoLoading = (ProgressBar) containter.findViewById(Id.loading2);
                // With a selected item the slot loads that item's existing photo into the touch
                // view instead of offering the picker.
                loadingSelectedPhoto(containter, addImageView, addPhotoLoading, photoParams, false);
            }
        }
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap photo, ViewGroup container,
                             ViewGroup.LayoutParams containerLP, ImageTouchView imageTouchView,
                             boolean initCrop) {

        // Size values are the SKU's width and height strings parsed as floats; 8 and 10 give an
        // area key of 80 and rounded sides 8 and 10, and non-numeric text throws
        // NumberFormatException.
        SizeTypeController.SizeDescription sdp = SizeTypeController.createSizeDescription(
                "PlateSize",
                (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())),
                Math.round(Float.valueOf(sku.getSizeWidth())),
                Math.round(Float.valueOf(sku.getSizeHeight())),
                Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()),
                105);

        // Edit info is created on the selected cart item from the size in inches, the container's
        // pixel size and the photo's pixel size, then applied to the touch view, so
        // selectedCartItem must be non-null here.
        configureImageView(imageTouchView, selectedCartItem.initEditInfo_PCU(
                sdp.sizeKey,
                new SizeF(sdp.widthInches, sdp.heightInches),
                new SizeF(containerLP.width, containerLP.height),
                new MDPhotoEditHelper.BitmapSize(photo.getWidth(), photo.getHeight()),
                false), container, containerLP);

        imageTouchView.enableGesture(false);//local upsell gesture can not change.
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only flags the removal; doRemoveOrder runs on the next onResume.
        removeOrderPending = true;
    }

    @Override
    public void checkoutEnable(boolean enable) {

    }
}

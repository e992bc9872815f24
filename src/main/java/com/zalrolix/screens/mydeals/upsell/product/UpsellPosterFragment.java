/*
 * Runs a poster upsell screen with a pager of cart item previews, a quantity picker, an
 * add-to-order button and an underlined link that either declines the upsell or removes it.
 * onCreateView first handles the banner, either as a JSON live banner or as an image scaled to
 * screen width, and builds the pager only after that step finishes. It then picks the working SKU
 * from an existing poster upsell in the cart or from the manager's default key. Adding writes the
 * quantity and photo edit info for that SKU into selectedCartItem, and removing deletes it; both
 * refresh the button state and register or clear this fragment as the manager's clean listener. A
 * clean request from the manager only sets a flag, and the removal runs on the next onResume.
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

/**
 * Fields such as rootView, viewPager, cartItems, currentPage, slotLayouts, selectedCartItem,
 * fromMyDeals and callbacks are inherited from DesignMenuScreen and are used throughout.
 */
public class UpsellPosterFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = UpsellPosterFragment.class.getSimpleName();
    private TextView noThanksText;
    /**
     * SKUs of the current product info, used both to resolve selectedSku from a key and to total
     * the quantities already in the cart.
     */
    private List<MyDealsProductFactory.Sku> skuList;
    /**
     * Stays null when no SKU key equals the default key; doRemoveOrder checks for that, doAddOrder
     * does not.
     */
    private MyDealsProductFactory.Sku selectedSku;
    private TextView chooseQuantityView;
    private TextView chooseQuantityTextView;
    private Button purchaseButton;
    private LinearLayout chooseQuantityLayout;
    /**
     * True once a quantity is committed or an existing poster upsell is found; while true,
     * updateAddToOrderButton keeps the quantity controls and purchase button disabled.
     */
    private boolean hasSelectedItem = false;
    private ImageView bannerImage;

    /**
     * Set by cleanSelectedUpsellItem so the removal is done in onResume rather than at the moment
     * the manager asks.
     */
    private boolean pendingRemove = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the enabled state each time the screen returns, before any pending removal
        // changes it again.
        updateButtonsEnabled();

        if (pendingRemove) {
            doRemoveOrder();
            pendingRemove = false;
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_poster, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        // On failed validation the host activity is finished and the bare inflated view is
        // returned, so none of the view fields or listeners below are set.
        if (!checkProductValidation()) {
            if (getActivity() != null)
                getActivity().finish();
            return rootView;
        }


        chooseQuantityLayout = rootView.findViewById(AppResources.Id.choose_quantity_layout);
        viewPager = rootView.findViewById(AppResources.Id.pager);
        chooseQuantityView = rootView.findViewById(AppResources.Id.choose_quantity);
        chooseQuantityTextView = rootView.findViewById(AppResources.Id.choose_quantity_text);
        purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = rootView.findViewById(AppResources.Id.txt_nothanks);
        bannerImage = rootView.findViewById(AppResources.Id.image_banner);

        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);

        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        // The suffix test is case-sensitive: ".../banner.png" is loaded as an image, while
        // ".../banner" or ".../BANNER.PNG" is fetched as JSON.
        if (!TextUtils.isEmpty(bannerUrl)) {
            if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {

                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The fragment may be detached when the response arrives; the banner is
                        // then skipped, but initPageView below still runs.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (jsonObject != null) {
                                // Only the "value" object is used; the static banner is hidden and
                                // the live banner added to banner_layout only when that object
                                // exists.
                                JSONObject data = jsonObject.optJSONObject("value");
                                if (jsonObject != null && data != null) {
                                    bannerImage.setVisibility(View.GONE);

                                    liveBannerView.updateBannerTitle(data);
                                    liveBannerView.setLayoutParams(params);
                                    ((RelativeLayout)rootView.findViewById(AppResources.Id.banner_layout)).addView(liveBannerView);
                                }
                            }
                        }

                        // The pager is built here and in onFailure, so it appears whether or not
                        // the JSON request succeeds.
                        initPageView();
                    }

                    @Override
                    public void onFailure(String message) {
                        initPageView();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            } else {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage,
                        new ImageCacheManager.ImageLoadListener() {
                            @Override
                            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                // Height keeps the bitmap's aspect ratio at full screen width,
                                // e.g. a 600x300 image on a 1080-wide screen gets 1080*300/600 =
                                // 540; with no bitmap the existing params are kept.
                                if (loadedImage != null) {
                                    params.width = CommonUtils.getScreenWidth(getActivity());
                                    params.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                                }
                                view.setLayoutParams(params);
                                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                                // In this branch the pager is built only once this load callback
                                // fires.
                                initPageView();
                            }
                        });
            }
        } else {
            initPageView();
        }


        skuList = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        String defKey = null;

        // When opened from My Deals with a poster upsell already in the cart, the first such item
        // becomes the selected item, its stored quantity for its first frame SKU is shown, and the
        // controls are locked.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.POSTER) != null &&
                MDCart.getInstance().getUpsellItems(ProductType.POSTER).size() > 0) {

            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.POSTER).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            String keyFrameSku = selectedCartItem.getFrameUpsellList(ProductType.POSTER).get(0);
            chooseQuantityView.setText("" + selectedCartItem.getFrameUpsellQuantity(keyFrameSku));
            hasSelectedItem = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
            defKey = keyFrameSku;
        } else {
            // Otherwise selectedCartItem is left as is and only the default SKU key is taken from
            // the manager.
            defKey = MyDealsUpsellManager.getInstance().getDefKey();
        }

        // Keys are compared exactly; if several SKUs match, the last one wins, and if none match,
        // selectedSku stays null.
        for (MyDealsProductFactory.Sku sku : skuList) {
            if (defKey != null && !defKey.isEmpty() && defKey.equals(sku.getKey())) {
                selectedSku = sku;
            }
        }

        chooseQuantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog pickerDialog = new ValuePickerDialog();
                ValuePickerDialog.ResultListener resultListener = new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int value, String data) {
                        // Only the displayed number changes; nothing reaches the cart until the
                        // purchase button is pressed.
                        chooseQuantityView.setText(value + "");
                    }
                };
                Bundle args = new Bundle();
                // The picker starts at the current displayed value, which must parse as an integer
                // or parseInt throws NumberFormatException.
                args.putInt("count", Integer.parseInt(chooseQuantityView.getText().toString()));
                args.putString("type", "count");
                pickerDialog.setArguments(args);
                pickerDialog.setResultListener(resultListener);
                pickerDialog.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                pickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        // setFlags replaces every paint flag with the underline flag, so antialiasing has to be
        // switched back on afterwards.
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The link's current text picks the action: the no-thanks text means cancel dialog
                // for an existing item or refusal otherwise, and any other text means remove the
                // committed upsell.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellViewCallback)
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                    } else if (getActivity() instanceof UpsellViewCallback) {
                        ((UpsellViewCallback) getActivity()).refuseUpsell();
                    }
                } else {
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selection is written to the cart before the host moves on; doAddOrder always
                // returns true.
                doAddOrder();
                if (getActivity() instanceof UpsellViewCallback)
                    ((UpsellViewCallback) getActivity()).GotoNext();
            }
        });

        return rootView;
    }

    private void updateButtonsEnabled() {
        // Only while nothing is committed: controls are enabled exactly when a cart item is
        // selected, otherwise the locked state set by updateAddToOrderButton is kept.
        if (!hasSelectedItem) {
            chooseQuantityView.setEnabled(selectedCartItem != null);
            chooseQuantityTextView.setEnabled(selectedCartItem != null);
            chooseQuantityLayout.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    protected void initPageView() {
        // Clamps a stale page index to the first page; with an empty cart list, 0 >= 0 still
        // resets to page 0.
        if (currentPage >= cartItems.size())
            setCurrentItem(0);

        refreshPager();
    }

    private void refreshPager() {
        // One preview URL per cart item in cart order, so a pager index equals the matching
        // cartItems index.
        List<String> imageUrls = new ArrayList<String>();
        List<MDCart.MDCartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++) {
            imageUrls.add(items.get(i).getPreview());
        }

        viewPager.setAdapter(new UpsellFragment.UpsellPagerAdapter(imageUrls));

        viewPager.setCurrentItem(currentPage);
        // The resource set on the next line replaces this color background.
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }


    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }


    public boolean doAddOrder() {
        MDCart.MDCartItem cartItem = selectedCartItem;
        MyDealsProductFactory.Sku selectedSku = this.selectedSku;
        // A quantity of 0 stores nothing, but the link state is still refreshed and the listener
        // still registered.
        int quantity = Integer.parseInt(chooseQuantityView.getText().toString());

        if (quantity > 0) {
            // Edit state comes from the first slot's ImageTouchView, so initOverlayControls must
            // have filled slotLayouts[0]; selectedCartItem and selectedSku must also be non-null
            // here.
            ImageTouchView imageTouchView = (ImageTouchView) slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image);
            cartItem.setPCUCountAndEditInfo(selectedSku.getKey(), quantity, imageTouchView.getMaskHelper());
            hasSelectedItem = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();

        // Registration lets the manager later ask for this selection to be cleared through
        // cleanSelectedUpsellItem.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        // Falls back to the manager's selected item, e.g. when removal runs from onResume before
        // any item was set here.
        if (selectedCartItem == null)
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();

        MDCart.MDCartItem cartItem = selectedCartItem;
        MyDealsProductFactory.Sku selectedSku = this.selectedSku;

        // With no SKU nothing is deleted from the cart, yet the button state is still reset below.
        if (selectedSku != null)
            cartItem.deletePCUCountAndEditInfo(selectedSku.getKey());

        hasSelectedItem = false;
        updateAddToOrderButton();

        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateNothanksContinueButton() {
        int count = 0;
        MDCart.MDCartItem cartItem = selectedCartItem;

        if (cartItem != null) {
            // Totals quantities over every SKU, e.g. 2 of one size and 1 of another gives 3, which
            // enables checkout.
            for (MyDealsProductFactory.Sku sku : skuList) {
                count += cartItem.getFrameUpsellQuantity(sku.getKey());
            }
        }

        // A positive count leaves the link's text unchanged; the link stays visible in both cases
        // and only checkout enabling differs.
        if (count > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    public void updateAddToOrderButton() {
        MDCart.MDCartItem cartItem = selectedCartItem;

        // Not committed means everything is editable; committed means the quantity, button and
        // photo slot are disabled so the stored selection cannot be edited in place.
        if (!hasSelectedItem) {
            purchaseButton.setEnabled(true);
            chooseQuantityView.setEnabled(true);
            chooseQuantityTextView.setEnabled(true);
            chooseQuantityLayout.setEnabled(true);

            // slotLayouts or its first entry can still be null before initOverlayControls has run,
            // and the resulting exception is caught and logged.
            try {
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            purchaseButton.setEnabled(false);
            chooseQuantityView.setEnabled(false);
            chooseQuantityTextView.setEnabled(false);
            chooseQuantityLayout.setEnabled(false);
            try {
                slotLayouts[0].setEnabled(false);
                slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void  initOverlayControls(final ViewGroup container, UpsellTemplate template, int width, int height, final int position) {
        if (container == null) {
            return;
        }

        final ViewGroup sizeBox = container.findViewById(AppResources.Id.select_size_box);
        ProgressBar progressBar = container.findViewById(AppResources.Id.loading);
        final FrameLayout tempBgFrm = (FrameLayout) sizeBox.findViewById(AppResources.Id.temp_bg_frame);
        int parentW = container.getMeasuredWidth();
        // width and height act as paddings; e.g. a 1000x1400 container with 20 and 30 gives
        // parentH = 1400 - 40 - 60 = 1300 and an available width of 1000 - 100 = 900.
        int parentH = container.getMeasuredHeight() - width * 2 - height*2;

        float viewWidth = template.widthValue;
        float viewHeight = template.heightValue;

        // The template size is scaled by this factor from CommonUtils.getScaleForFitCenter to fit
        // the available area, and the same factor places the crop rect below.
        float scale = CommonUtils.getScaleForFitCenter(
            parentW - width*2 - height*2, parentH, (int) viewWidth, (int) viewHeight);

        viewWidth = template.widthValue * scale;
        viewHeight = template.heightValue * scale;
        // Removes the first CustomPhotoView child so rebuilding the overlay does not stack photo
        // views; the exact class match skips subclasses.
        for (int i = 0; i < tempBgFrm.getChildCount(); i++) {
            View v = tempBgFrm.getChildAt(i);
            if (v.getClass().equals(CustomPhotoView.class)) {
                tempBgFrm.removeView(v);
                break;
            }
        }

        final FrameLayout.LayoutParams frmlp = (FrameLayout.LayoutParams) sizeBox.getLayoutParams();
        // The box is the scaled template plus twice the height padding on both axes.
        frmlp.width = (int) (viewWidth + height*2);
        frmlp.height = (int) (viewHeight + height*2);
        sizeBox.setLayoutParams(frmlp);

        ImageView bgImageView = (ImageView) container.findViewById(AppResources.Id.select_size_tshirt_bg);
        // The box stays hidden behind the spinner until the background loads, and is revealed only
        // when a bitmap arrives.
        sizeBox.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        if (slotLayouts == null) {
            // The array holds one slot, so position is expected to be 0.
            slotLayouts = new LinearLayout[1];
        }

        String bgUrl = template.imageUri;

        ImageCacheManager.getInstance().loadImage(
                bgUrl,
                bgImageView,
                new ImageCacheManager.ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        Matrix matrix = new Matrix();
                        if (loadedImage != null) {
                            // Stretches the bitmap to the box on each axis independently, e.g.
                            // 500x400 into a 600x480 box scales by 1.2 on both.
                            matrix.postScale(frmlp.width * 1.0f / loadedImage.getWidth(), frmlp.height * 1.0f / loadedImage.getHeight());
                            sizeBox.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                        bgImageView.setImageMatrix(matrix);
                    }
                });

        bgImageView.setScaleType(ImageView.ScaleType.MATRIX);

        // The photo slot gets the template's crop rect scaled by the same factor and is anchored
        // to the top-left of its frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (0 + template.cropRect.width() * scale), (int) (0 + template.cropRect.height() * scale));

        lp.leftMargin = (int) (0 + template.cropRect.left * scale - 0);
        lp.topMargin = (int) (0 + template.cropRect.top * scale - 0);
        lp.gravity = Gravity.LEFT | Gravity.TOP;

        tempBgFrm.setVisibility(View.GONE);

        final ImageTouchView iv = (ImageTouchView) container.findViewById(AppResources.Id.select_size_tshirt_add_image);
        iv.setVisibility(View.VISIBLE);

        // The ImageTouchView's parent is stored as the slot so doAddOrder and
        // updateAddToOrderButton can reach it later.
        slotLayouts[position] = (LinearLayout) iv.getParent();
        slotLayouts[position].setVisibility(View.VISIBLE);
        slotLayouts[position].setLayoutParams(lp);


        // The slot is locked while a cart item is selected and tappable otherwise.
        if (selectedCartItem != null) {
            slotLayouts[position].setEnabled(false);
            slotLayouts[position].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[position].setEnabled(true);
            slotLayouts[position].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }


        // Only the first page sets up photo content: without a cart item it shows an add-photo
        // placeholder that opens a single-choice picker, otherwise it loads the existing photo.
        if (position == 0) {
            MDCart.MDCartItem cartItem = selectedCartItem;

            if (cartItem == null) {
                LinearLayout parentLayout = (LinearLayout) iv.getParent();
                parentLayout.setBackgroundColor(Color.TRANSPARENT);
                iv.setImageResource(AppResources.DiecutResources.pcu_add_photo);
                parentLayout.findViewById(AppResources.Id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView)parentLayout.findViewById(AppResources.Id.txt_add_image)).setText("");
                slotLayouts[0].setEnabled(true);

                slotLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, container, iv, lp);
                    }
                });
                container.findViewById(AppResources.Id.txt_add_image).setVisibility(View.VISIBLE);

            } else {
                ProgressBar loadingView2 = (ProgressBar) container.findViewById(AppResources.Id.loading2);
                loadingSelectedPhoto(container, iv, loadingView2, lp, false);
            }
        }
    }

    public void updateCurrentOverlay(boolean frameChanged) {
        // Pages are tagged by index, e.g. page 2 is "select_size_image_container2"; a page not yet
        // built gives null.
        ViewGroup container = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (container == null) {
            return;
        }

        SizeTypeController.SizeDescription description = null;
        MDCart.MDCartItem usItem = selectedCartItem;
        // Orientation of the selected item chooses a 1*1, 2*1 or 1*2 description; with no item the
        // template factory receives null.
        if (usItem != null) {
            if (usItem.isSquare()) {
                description = SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105);
            } else if (usItem.isLandscape()) {
                description = SizeTypeController.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105);
            } else {
                description = SizeTypeController.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105);
            }
        }

        UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, description, MyDealsUpsellManager.getInstance().getProductInfo().getType());
        // horizontalPadding is passed as width and verticalPadding as height, matching how
        // initOverlayControls uses them.
        initOverlayControls(container, template, horizontalPadding, verticalPadding, viewPager.getCurrentItem());
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap bitmap,
                             ViewGroup sizeBox, ViewGroup.LayoutParams frmlp, ImageTouchView iv, boolean isFrameChanged) {
        // Size strings are parsed with Float.valueOf, which throws NumberFormatException on
        // non-numeric text; e.g. 12 x 18 gives area 216 and rounded sides 12 and 18.
        if (!isFrameChanged) {
            ViewGroup.LayoutParams lp = frmlp;
            SizeTypeController.SizeDescription description = SizeTypeController.createSizeDescription("PosterSize",
                (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())),
                    Math.round(Float.valueOf(sku.getSizeWidth())),
                    Math.round(Float.valueOf(sku.getSizeHeight())),
                    Float.valueOf(sku.getSizeWidth()),
                    Float.valueOf(sku.getSizeHeight()),
                    105);

            // Edit info is built by the selected cart item from this size, the box layout size and
            // the bitmap size, then applied to the view, so selectedCartItem must be non-null.
            configureImageView(iv, selectedCartItem.initEditInfo_PCU(
                description.sizeKey, description.widthInches, description.heightInches,
                new SizeF(lp.width, lp.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false),
                sizeBox, lp);

        } else {
            // A frame change rebuilds the whole overlay for the current page instead of refitting
            // the photo.
            updateCurrentOverlay(true);
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only records the request; onResume performs the removal and clears the flag.
        pendingRemove = true;
    }

    @Override
    public void checkoutEnable(boolean enable) {

    }

}

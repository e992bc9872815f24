/*
 * Shows a puzzle upsell for the cart's items and lets the user add it to, or remove it from, the
 * selected cart item. onCreateView first checks the product, then loads an optional banner, either
 * as JSON for a live banner or as an image. Every banner path ends in initPageView, which builds a
 * pager of cart item previews. initOverlayControls sizes each page's box and photo slot from the
 * template and the SKU safe area, and displayPhoto fills the slot. The purchase button calls
 * doAddOrder, which writes the SKU key, quantity and photo edit info into the selected cart item.
 * A removal requested through the upsell manager is only flagged, and onResume carries it out; the
 * hasUpsellItem and selectedCartItem fields together decide which controls are enabled.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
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
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.ValuePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the manager's clean listener so the upsell manager can ask for the upsell to be
 * dropped. doAddOrder registers this screen as that listener and doRemoveOrder clears it again.
 */
public class UpsellPuzzleFragment
        extends DesignMenuScreen
        implements MyDealsUpsellManager.CleanUpsellListener {

    private static final String TAG = UpsellPuzzleFragment.class.getSimpleName();

    private LinearLayout quantityLayout;
    private TextView quantityText, quantityLabel;
    private Button purchaseButton;
    private TextView noThanksText;
    private ImageView bannerImage;

    /**
     * SKUs taken from the product info. The first one is the default skuInfo, and
     * updateNothanksContinueButton sums the quantities of all of them.
     */
    private List<MyDealsProductFactory.Sku> skus;

    /**
     * True once the upsell is on the selected cart item, either because it was found in the cart
     * when the screen opened or because doAddOrder added it. While it is true,
     * updateAddToOrderButton keeps purchase, quantity and slot controls disabled, and
     * updateButtonsEnabled does not touch them.
     */
    private boolean hasUpsellItem = false;

    /**
     * Set by cleanSelectedUpsellItem so that the removal waits for the next onResume; it is
     * cleared after doRemoveOrder runs there.
     */
    private boolean pendingRemove = false;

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
        updateButtonsEnabled();
        // The pending removal runs after updateButtonsEnabled, so the final enabled state comes
        // from updateAddToOrderButton, which doRemoveOrder calls.
        if (pendingRemove) {
            doRemoveOrder();
            pendingRemove = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_puzzle, null);
        rootView.setBackgroundColor(Color.WHITE);

        // If the product check fails, the hosting activity is finished and the bare inflated view
        // is returned, with none of the controls below looked up or wired.
        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }

            return rootView;
        }

        quantityLayout = rootView.findViewById(AppResources.Id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);
        quantityText = rootView.findViewById(AppResources.Id.choose_quantity);
        quantityLabel = rootView.findViewById(AppResources.Id.choose_quantity_text);
        purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView)rootView.findViewById(AppResources.Id.txt_nothanks);
        bannerImage = rootView.findViewById(AppResources.Id.image_banner);

        //set top margin for top banner
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);

        // The URL's ending picks the banner type. A URL ending in jpg, jpeg or png is loaded as an
        // image into bannerImage; any other non-empty URL is fetched as JSON for a live banner.
        final String banerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(banerUrl)) {
            String ext = "";
            if (banerUrl.endsWith("jpg")) {
                ext = "jpg";
            } else if (banerUrl.endsWith("jpeg")) {
                ext = "jpeg";
            } else if (banerUrl.endsWith("png")) {
                ext = "png";
            }

            // Example: a URL ending in "banner.png" gives ext "png" and takes the image path,
            // while a URL ending in "banner" leaves ext empty and takes the JSON request path.
            if (TextUtils.isEmpty(ext)) {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(banerUrl),
                        new ApiObserver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                // The context can be null when the fragment has detached before
                                // the response arrives. The view work is then skipped, but
                                // initPageView below still runs.
                                if (getContext() != null) {
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    LiveBannerView liveBanner = new LiveBannerView(getContext());
                                    if (jsonObject != null) {
                                        // Only the response's "value" object is used. When it is
                                        // present, the static banner image is hidden and a live
                                        // banner built from it is added to the banner layout.
                                        jsonObject = jsonObject.optJSONObject("value");
                                        if (jsonObject != null && jsonObject != null) {
                                            bannerImage.setVisibility(View.GONE);

                                            liveBanner.updateBannerTitle(jsonObject);

                                            liveBanner.setLayoutParams(layoutParams);
                                            ((RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout)).addView(liveBanner);
                                        }
                                    }
                                }

                                // Success and failure both call initPageView, so the pager is
                                // built whether or not the live banner appears.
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
            } else {
                ImageCacheManager.getInstance().loadImage(banerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        // The banner is stretched to screen width and keeps its aspect ratio.
                        // Example: screen width 1080 and a 600x200 bitmap give a height of
                        // 1080*200/600 = 360; the multiply comes before the divide so integer
                        // division does not lose precision. With no bitmap, the existing params
                        // are kept.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            layoutParams.width = CommonUtils.getScreenWidth(getActivity());
                            layoutParams.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }

                        view.setLayoutParams(layoutParams);
                        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);

                        // On the image path the pager is built only from this listener, after the
                        // banner load completes.
                        initPageView();
                    }
                });
            }
        } else {
            // With no banner URL the pager is built right away.
            initPageView();
        }

        // skuInfo defaults to the first SKU, so the SKU list must not be empty or get(0) throws.
        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        skuInfo = skus.get(0);
        String selectedKey = "";

        // When the screen is opened from My Deals and a puzzle upsell is already in the cart, the
        // first such cart item becomes the selected item. Its first puzzle key picks the SKU, and
        // its stored quantity fills the quantity text.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.PUZZLE) != null && MDCart.getInstance().getUpsellItems(ProductType.PUZZLE).size() > 0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.PUZZLE).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();

            selectedKey = selectedCartItem.getFrameUpsellList(ProductType.PUZZLE).get(0);
            quantityText.setText(selectedCartItem.getFrameUpsellQuantity(selectedKey) + "");
            hasUpsellItem = true;

            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            // Otherwise the SKU is chosen by the manager's default key.
            selectedKey = MyDealsUpsellManager.getInstance().getDefKey();
        }

        // The last SKU whose key equals selectedKey wins. An empty or unmatched key leaves skuInfo
        // as the first SKU.
        for (MyDealsProductFactory.Sku sku : skus) {
            if (selectedKey != null && !selectedKey.isEmpty() && selectedKey.equals(sku.getKey())) {
                skuInfo = sku;
            }
        }

        // Quantity Layout
        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is seeded with the current quantity, so quantityText must hold an
                // integer string or parseInt throws.
                final ValuePickerDialog valuePicker = new ValuePickerDialog();
                valuePicker.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int value, String result) {
                        // Picking a value only changes the displayed quantity; the cart is written
                        // only when the purchase button calls doAddOrder.
                        quantityText.setText(value + "");
                    }
                });

                Bundle args = new Bundle();
                args.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                args.putString("type", "count");
                valuePicker.setArguments(args);
                valuePicker.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                valuePicker.setLimit(2);
                valuePicker.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        //no thanks button click
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's current text decides its action. When it reads "no thanks", it shows
                // the cancel dialog if a cart item is selected, or refuses the upsell if not. Any
                // other text removes the added upsell.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                        }
                    } else {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).refuseUpsell();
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

                // doAddOrder always returns true, so the activity is told to go to the next step
                // even when the quantity was zero and nothing was added.
                doAddOrder();

                if (getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback) getActivity()).GotoNext();
                }
            }
        });

        return rootView;
    }

    /**
     * Applies only while no upsell has been added: the quantity and purchase controls are enabled
     * exactly when a cart item is selected. Once an upsell is added, the disabled state set by
     * updateAddToOrderButton is kept.
     */
    private void updateButtonsEnabled() {
        if (!hasUpsellItem) {
            quantityText.setEnabled(selectedCartItem != null);
            quantityLabel.setEnabled(selectedCartItem != null);
            quantityLayout.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    /**
     * cartItems and currentPage come from the base screen. A saved page index past the end of the
     * list, for example index 3 with 2 items, is reset to 0 before the adapter is attached.
     */
    protected void initPageView() {
        // Check if starting page index is invalid.
        if (currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }

        setupPager();
    }

    /**
     * Each pager page is one cart item's preview string, in cart order, and the pager then opens
     * at currentPage.
     */
    private void setupPager() {
        List<String> pagerBitmaps = new ArrayList<>();
        List<MDCart.MDCartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++) {
            pagerBitmaps.add(items.get(i).getPreview());
        }

        viewPager.setAdapter(new UpsellFragment.UpsellPagerAdapter(pagerBitmaps));
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }

    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    /**
     * Needs a selected cart item and slot 0 already built by initOverlayControls, because the mask
     * helper of slot 0's photo view is stored with the SKU key and quantity. A zero quantity adds
     * nothing, but the no-thanks state is still refreshed and the listener is still registered.
     */
    @Override
    public boolean doAddOrder() {
        MDCart.MDCartItem cartItem = selectedCartItem;
        final MyDealsProductFactory.Sku sku = skuInfo;

        // Add product to cart
        int quantity = Integer.parseInt(quantityText.getText().toString());
        if (quantity > 0) {
            View slotRoot = slotLayouts[0];
            ImageTouchView photoView = slotRoot.findViewById(AppResources.Id.select_size_tshirt_add_image);
            cartItem.setPCUCountAndEditInfo(sku.getKey(), quantity, photoView.getMaskHelper());
            hasUpsellItem = true;

            updateAddToOrderButton();
        }
        updateNothanksContinueButton();

        // Registering here routes the manager's clean request to cleanSelectedUpsellItem.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);

        return true;
    }

    /**
     * Falls back to the manager's selected cart item when none is held, and deletes the entry for
     * the current SKU key. It then clears the added state, which re-enables the controls, and
     * unregisters the clean listener.
     */
    public void doRemoveOrder() {
        if (selectedCartItem == null)
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        MDCart.MDCartItem cartItem = selectedCartItem;

        if (skuInfo != null)
            cartItem.deletePCUCountAndEditInfo(skuInfo.getKey());

        hasUpsellItem = false;

        updateAddToOrderButton();
        updateNothanksContinueButton();

        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    /**
     * Sums the quantities of every SKU key on the selected cart item, so SKU A at 2 and SKU B at 0
     * give 2 and enable checkout. A total of zero, or no selected cart item, resets the link text
     * to "no thanks" and disables checkout; the link stays visible in both cases.
     */
    public void updateNothanksContinueButton() {
        MDCart.MDCartItem cartItem = selectedCartItem;

        int quantity = 0;
        if (cartItem != null) {
            for (MyDealsProductFactory.Sku sku : skus) {
                quantity += cartItem.getFrameUpsellQuantity(sku.getKey());
            }
        }
        if (quantity > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    /**
     * Without an added upsell, the purchase button, the quantity controls and slot 0 are enabled.
     * With one, they are all disabled, so the quantity and photo cannot change until the upsell is
     * removed.
     */
    public void updateAddToOrderButton() {
        MDCart.MDCartItem cartItem = selectedCartItem;

        // Check if current item has upsell items.
        if (!hasUpsellItem) {
            purchaseButton.setEnabled(true);

            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);

            // Slot 0 exists only after initOverlayControls has run. Any exception while reaching
            // it is printed and ignored, so the button states above still apply.
            try {
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            purchaseButton.setEnabled(false);

            quantityText.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);

            try {
                slotLayouts[0].setEnabled(false);
                slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void checkoutEnable(final boolean enable) {

    }

    @Override
    public void initOverlayControls(final ViewGroup root, UpsellTemplate upsellTemplate, final int padX, final int padY, int slotIdx) {
        if (root == null)
            return;

        final ViewGroup selectBox = (ViewGroup) root.findViewById(AppResources.Id.select_size_box);
        final ProgressBar progress = (ProgressBar) root.findViewById(AppResources.Id.loading);
        FrameLayout frame = (FrameLayout) selectBox.findViewById(AppResources.Id.temp_bg_frame);

        // Decide box bounds
        int containerW = root.getMeasuredWidth();
        int containerH = root.getMeasuredHeight();

        int availW = containerW - padX * 2 - padY * 2;
        int availH = containerH - padX * 2 - padY * 2;

        float templateW = upsellTemplate.widthValue;
        float templateH = upsellTemplate.heightValue;
        // scale maps template units to pixels, and the box is the template size times that scale.
        float scale = CommonUtils.getScaleForFitCenter(availW, availH, (int) templateW, (int) templateH);
        float boxW = templateW * scale;
        float boxH = templateH * scale;

        // Removes the first CustomPhotoView in the frame so a rebuilt overlay does not stack photo
        // views.
        for (int k = 0; k < frame.getChildCount(); k++) {
            View view = frame.getChildAt(k);
            if (view.getClass().equals(CustomPhotoView.class)) {
                frame.removeView(view);
                break;
            }
        }

        // Set up box
        final FrameLayout.LayoutParams selectBoxLayout = (FrameLayout.LayoutParams) selectBox.getLayoutParams();
        // The box is padY larger than the scaled template on each side.
        selectBoxLayout.width = (int)(boxW + padY * 2);
        selectBoxLayout.height = (int)(boxH + padY * 2);
        selectBox.setLayoutParams(selectBoxLayout);

        // The box stays hidden behind the spinner until the overlay bitmap arrives; the listener
        // shows it only when a bitmap was loaded.
        selectBox.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // Set up T_Shirt Image
        if (slotLayouts == null) {
            slotLayouts = new LinearLayout[slotIdx + 1];
        } else if (slotLayouts.length <= slotIdx) {
            slotLayouts = Arrays.copyOf(slotLayouts, slotIdx + 1);
        }
        String overlayUrl = upsellTemplate.imageUri;
        final ImageView tshirtImageView = (ImageView) root.findViewById(AppResources.Id.select_size_tshirt_bg);
        ImageCacheManager.getInstance().loadImage(overlayUrl, tshirtImageView, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                Matrix matrix = new Matrix();

                if (loadedImage != null) {
                    // The matrix stretches the bitmap to the box size, with x and y scaled
                    // separately.
                    matrix.postScale(selectBoxLayout.width * 1.0f / loadedImage.getWidth(), selectBoxLayout.height * 1.0f / loadedImage.getHeight());

                    selectBox.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);

                }

                tshirtImageView.setImageMatrix(matrix);
            }

        });

        tshirtImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        frame.setVisibility(View.GONE);

        final ImageTouchView addImageView = (ImageTouchView) root.findViewById(AppResources.Id.select_size_tshirt_add_image);

        addImageView.setVisibility(View.VISIBLE);

        //// Decide slot layout
        float safeAreaW = (float) skuInfo.getSafe_area_rectangle_w();
        float safeAreaH = (float) skuInfo.getSafe_area_rectangle_h();
        float offX = (float) (2.0 * skuInfo.getSafe_area_rectangle_x());
        float offY = (float) (2.0 * skuInfo.getSafe_area_rectangle_y());

        // Width, height logical conflict fix
        if ((upsellTemplate.cropRect.width() > upsellTemplate.cropRect.height() && safeAreaW < safeAreaH) ||
                (upsellTemplate.cropRect.width() < upsellTemplate.cropRect.height() && safeAreaW > safeAreaH)) {
            float tmp;
            tmp = safeAreaH;
            safeAreaH = safeAreaW;
            safeAreaW = tmp;
            tmp = offX;
            offX = offY;
            offY = tmp;
        }

        float offsetX = 0.f, offsetY = 0.f;

        // Scale down the slotlayout size slightly for better fit (if needed).
        int imgOffsetX = 5, imgOffsetY = 5;
        if (safeAreaW != 0.f) {
            // The safe-area offset is doubled and mapped from SKU units into template units
            // through the ratio of photoRect to the safe-area size. The 5 px trim then shrinks it
            // slightly. Example: photoRect width 300, safeAreaW 12, offX 2*0.5=1.0, so offsetX =
            // 300/12*1.0 - 5 = 20.
            offsetX = upsellTemplate.cropRect.width() / safeAreaW * offX - imgOffsetX;
        }
        if (safeAreaH != 0.f) {
            // Same mapping as for X, using the crop rect height and safe-area height.
            offsetY = upsellTemplate.cropRect.height() / safeAreaH * offY - imgOffsetY;
        }
        // The slot is the crop rect grown by the offsets, then scaled. left and top move back by
        // half of each offset so the growth is centred. Example: crop width 300, offsetX 20 and
        // scale 0.5 give width 160 and left (cropLeft - 10) * 0.5.
        final FrameLayout.LayoutParams slotLayout = new FrameLayout.LayoutParams((int) ((upsellTemplate.cropRect.width() + offsetX) * scale), (int) ((upsellTemplate.cropRect.height() + offsetY) * scale));
        int left = (int) ((upsellTemplate.cropRect.left - offsetX / 2) * scale);
        int top = (int) ((upsellTemplate.cropRect.top - offsetY / 2) * scale);
        slotLayout.leftMargin = left;
        slotLayout.topMargin = top;
        slotLayout.gravity = Gravity.TOP | Gravity.LEFT;

        // The slot is the add-image view's parent LinearLayout. It is kept at slotIdx so that
        // doAddOrder and updateAddToOrderButton can reach it.
        slotLayouts[slotIdx] = (LinearLayout) addImageView.getParent();
        slotLayouts[slotIdx].setVisibility(View.VISIBLE);
        slotLayouts[slotIdx].setLayoutParams(slotLayout);

        // With a cart item already selected, the slot and its image view are disabled; otherwise
        // both are enabled.
        if (selectedCartItem != null) {
            slotLayouts[slotIdx].setEnabled(false);
            slotLayouts[slotIdx].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[slotIdx].setEnabled(true);
            slotLayouts[slotIdx].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }

        // With no selected cart item, the slot shows the add-photo icon, and a click opens the
        // single-choice photo picker for this page.
        if (selectedCartItem == null) {
            final LinearLayout parent = (LinearLayout) addImageView.getParent();
            parent.setBackgroundColor(Color.TRANSPARENT);
            addImageView.setImageResource(AppResources.DiecutResources.pcu_add_photo_l);
            parent.findViewById(AppResources.Id.txt_add_image).setVisibility(View.INVISIBLE);
            ((TextView) parent.findViewById(AppResources.Id.txt_add_image)).setText("");
            slotLayouts[slotIdx].setEnabled(true);

            slotLayouts[slotIdx].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, root, addImageView, slotLayout);
                }
            });

            root.findViewById(AppResources.Id.txt_add_image).setVisibility(View.VISIBLE);
        } else {
            // With a selected cart item, its stored photo is loaded into the slot while the second
            // spinner is shown.
            final ProgressBar progress2 = (ProgressBar) root.findViewById(AppResources.Id.loading2);
            loadingSelectedPhoto(root, addImageView, progress2, slotLayout, false);
        }

    }

    public void updateCurrentOverlay(boolean nextstep) {
        // Finds the current page's container by its tag. It returns when that page view has not
        // been created yet.
        ViewGroup root = (ViewGroup)viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (root == null) {
            return;
        }

        SizeTypeController.SizeDescription sizeDesc = null;
        // The size description follows the selected cart item's orientation: square gives "1*1",
        // landscape gives "2*1", and anything else gives "1*2". With no selected item it stays
        // null.
        if (selectedCartItem != null) {
            if (selectedCartItem.isSquare()) {
                sizeDesc = SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 0b1101001);
            } else if (selectedCartItem.isLandscape()) {
                sizeDesc = SizeTypeController.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 0b1101001);
            } else {
                sizeDesc = SizeTypeController.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 0b1101001);
            }
        }
        UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDesc, MyDealsUpsellManager.getInstance().getProductInfo().getType());
        // The slot index comes from the pager's current item, not from currentPage.
        initOverlayControls(root, upsellTemplate, horizontalPadding, verticalPadding, (viewPager.getCurrentItem()));
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku skuInfo, Bitmap selectedPhoto, ViewGroup root, ViewGroup.LayoutParams origLayout, ImageTouchView addPhotoView, boolean isRefresh) {
        if (!isRefresh) {
            // The SKU size strings must parse as floats, or Float.valueOf throws. area is the
            // area, truncated to int when used as the size description's first number.
            float width = Float.valueOf(skuInfo.getSizeWidth()).floatValue();
            float height = Float.valueOf(skuInfo.getSizeHeight()).floatValue();
            float area = Float.valueOf(skuInfo.getSizeWidth()).floatValue() * Float.valueOf(skuInfo.getSizeHeight()).floatValue();
            // Example: size "10" by "8" gives area 80 and rounded sides 10 and 8.
            SizeTypeController.SizeDescription pcuSd = SizeTypeController.createSizeDescription("PuzzleSize", (int) area, Math.round(width), Math.round(height), width, height, 0b10010110);


            MDPhotoEditHelper imageSize = null;
            if (selectedCartItem.isSquare()) {

                imageSize = selectedCartItem.initEditInfo_PCU(pcuSd.sizeKey, new SizeF(pcuSd.widthInches, pcuSd.heightInches), new SizeF(origLayout.width, origLayout.height),
                        new MDPhotoEditHelper.BitmapSize(selectedPhoto.getWidth(), selectedPhoto.getHeight()), false);
            } else {
                imageSize = selectedCartItem.initEditInfo_PCU(pcuSd.sizeKey, pcuSd.widthInches, pcuSd.heightInches, new SizeF(origLayout.width, origLayout.height),
                        new MDPhotoEditHelper.BitmapSize(selectedPhoto.getWidth(), selectedPhoto.getHeight()), false);
            }

            configureImageView(addPhotoView, imageSize, root, origLayout);

            View  slotRoot = root.findViewById(AppResources.Id.select_size_box);
            enlargeTouchArea(slotRoot, addPhotoView);
        } else
            updateCurrentOverlay(true);
    }

    @Override
    public void cleanSelectedUpsellItem() {
        pendingRemove = true;

    }
}

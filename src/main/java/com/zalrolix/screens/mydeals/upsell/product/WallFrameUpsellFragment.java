/*
 * Runs a wall-frame upsell screen for a cart item. It inflates the layout and shows a banner,
 * either an image stretched to screen width or a live banner built from JSON fetched from the
 * banner URL, then builds a pager of cart previews. A size picker sets skuInfo and a quantity
 * picker sets quantityText. Purchase writes the chosen size key, quantity and photo edit info into
 * the selected cart item, and removal deletes that size's entry. The upsellAdded flag decides
 * whether controls are enabled, and the total frame quantity decides checkout enabling; a clear
 * request from the upsell manager is deferred through pendingRemoval until onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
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
 * Registered as the manager's clean listener only while an upsell is in the order: doAddOrder sets
 * it and doRemoveOrder clears it again.
 */
public class WallFrameUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = WallFrameUpsellFragment.class.getSimpleName();


    private Button purchaseButton;
    private TextView noThanksText;

    private ImageView imageBanner;

    // choose color
    private LinearLayout colorLayout;
    private TextView colorText;
    private TextView colorLabel;
    //choose quantity
    private LinearLayout quantityLayout;
    private TextView quantityText;
    private TextView quantityLabel;
    /**
     * Filled in SKU order in onCreateView and handed to the size picker; a picked label is mapped
     * back to a Sku by matching button names, so with duplicate names the first SKU in the list
     * wins.
     */
    private ArrayList<String> buttonNames = new ArrayList<>();
    private List<Sku> skus;

    /**
     * Becomes true after a purchase with quantity above zero, or when the screen opens from My
     * Deals with a wall-frame upsell already in the cart; while true the pickers, purchase button
     * and photo slot are disabled.
     */
    private boolean upsellAdded = false;
    /**
     * Set by cleanSelectedUpsellItem and consumed in onResume, so the removal runs when the screen
     * is next resumed rather than at the moment of the request.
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

        // Acts only while no upsell is added; once one is, updateAddToOrderButton decides these
        // states instead.
        setControlsEnabled();

        if (pendingRemoval) {
            doRemoveOrder();
            // Cleared after the removal so a single request is handled once even if the screen
            // resumes again.
            pendingRemoval = false;
        }
    }

    private void setControlsEnabled() {
        if (!upsellAdded) {
            // Each control is enabled exactly when a cart item is selected; with none selected the
            // whole panel stays inert.
            quantityText.setEnabled(selectedCartItem != null);
            quantityLabel.setEnabled(selectedCartItem != null);
            colorText.setEnabled(selectedCartItem != null);
            colorLabel.setEnabled(selectedCartItem != null);
            quantityLayout.setEnabled(selectedCartItem != null);
            colorLayout.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_wallframe, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        // On failed validation the activity is finished and the bare inflated layout is returned,
        // without binding views or attaching any listener.
        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        quantityLayout = rootView.findViewById(AppResources.Id.choose_quantity_layout);
        colorLayout = rootView.findViewById(AppResources.Id.choose_color_layout);

        viewPager = rootView.findViewById(AppResources.Id.pager);

        quantityText = rootView.findViewById(AppResources.Id.choose_quantity);
        quantityLabel = rootView.findViewById(AppResources.Id.choose_quantity_text);

        colorText = rootView.findViewById(AppResources.Id.choose_color);
        colorLabel = rootView.findViewById(AppResources.Id.choose_color_text);

        purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = rootView.findViewById(AppResources.Id.txt_nothanks);
        imageBanner = rootView.findViewById(AppResources.Id.image_banner);
        // Banner data comes from the manager's current product info, which is read again below for
        // the URL and the SKU list.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), imageBanner);
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();

        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix check picks the path: a URL ending in jpg, jpeg or png is loaded as an
            // image, and anything else is fetched as JSON; the check is case-sensitive, so a URL
            // ending in ".PNG" takes the JSON path.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, imageBanner, (imageUrl, view, loadedImage) -> {
                    RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    int width = 0, height;
                    if (loadedImage != null) {
                        width = CommonUtils.getScreenWidth(getActivity());
                        // Keeps the banner's aspect ratio at full screen width: a 1080-pixel
                        // screen and an 800x400 image give a height of 1080*400/800 = 540. The
                        // multiplication happens before the integer division.
                        height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        imageViewParams.width = width;
                        imageViewParams.height = height;
                    }
                    view.setLayoutParams(imageViewParams);
                    ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                    // initPageView is reached on each banner path (image callback, JSON success,
                    // JSON failure, no URL), so the pager is built once the banner outcome is
                    // known.
                    initPageView();
                });
            } else {
                // Not an image file: the URL describes a live banner as JSON
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams liveBannerViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (result != null) {
                                // The live banner is added, and the static image hidden, only when
                                // the response carries a "value" object; otherwise the image view
                                // stays as laid out.
                                JSONObject bannerValue = result.optJSONObject("value");
                                if (result != null && bannerValue != null) {
                                    imageBanner.setVisibility(View.GONE);
                                    liveBannerView.updateBannerTitle(bannerValue);
                                    liveBannerView.setLayoutParams(liveBannerViewParams);
                                    RelativeLayout liveBannerViewRelativeLayout = rootView.findViewById(AppResources.Id.banner_layout);
                                    liveBannerViewRelativeLayout.addView(liveBannerView);
                                }
                            }
                        }

                        initPageView();
                    }

                    @Override
                    public void onFailure(String message) {
                        // A failed fetch still builds the pager, so the screen stays usable
                        // without any banner.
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
        String selectSizeKey = null;
        // Coming from My Deals with wall-frame upsells already in the cart, the first such item
        // becomes the selected item, and its first frame size key preselects the size and
        // quantity. The screen then starts in the added state.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.WALLFRAME) != null && MDCart.getInstance().getUpsellItems(ProductType.WALLFRAME).size() > 0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.WALLFRAME).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            selectSizeKey = selectedCartItem.getFrameUpsellList(ProductType.WALLFRAME).get(0);
            quantityText.setText(selectedCartItem.getFrameUpsellQuantity(selectSizeKey) + "");
            upsellAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            // Without an existing upsell, the manager's default key chooses the initial size.
            selectSizeKey = MyDealsUpsellManager.getInstance().getDefKey();
        }
        // Collects every SKU name and picks the SKU whose key equals selectSizeKey; if no key
        // matches, skuInfo keeps the value it held before, which the next statement reads.
        for (Sku skuInfo : skus) {
            buttonNames.add(skuInfo.getButtonName());
            if (selectSizeKey != null && !selectSizeKey.isEmpty() && selectSizeKey.equals(skuInfo.getKey())) {
                this.skuInfo = skuInfo;
            }
        }
        colorText.setText(skuInfo.getButtonName());
        // On pick, the label is mapped back to its Sku and updateCurrentOverlay lays the frame out
        // again, so the frame image and slot margins follow the new size.
        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValuePickerDialog dialog = new ValuePickerDialog();
                //设置监听
                dialog.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int value, String label) {
                        colorText.setText(label);
                        for (Sku size : skus) {
                            if (size.getButtonName().equals(label)) {
                                skuInfo = size;
                                break;
                            }
                        }
                        updateCurrentOverlay(true);
                    }
                });
                Bundle b = new Bundle();
                // The dialog receives the current size name, the full name list and a type of
                // "size" as its starting state.
                b.putString("size", skuInfo.getButtonName());
                b.putStringArrayList("size_list", buttonNames);
                b.putString("type", "size");
                dialog.setArguments(b);
                dialog.setDialogTitle(getString(AppResources.DialogTextId.TITLE_SELECT_COLOR));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");

            }
        });

        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValuePickerDialog dialog = new ValuePickerDialog();
                //设置监听
                dialog.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int value, String label) {
                        // The quantity lives only as text in quantityText; doAddOrder and the next
                        // dialog parse it back to an int.
                        quantityText.setText(value + "");
                    }
                });
                Bundle b = new Bundle();
                // Passes the current quantity as the picker's starting value, so quantityText must
                // hold an integer string at this point.
                b.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                b.putString("type", "count"); //选择数量，则type为count


                dialog.setArguments(b);
                dialog.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        //增加“没关系，谢谢”文本链接说明
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //加下划线
        noThanksText.getPaint().setAntiAlias(true);//抗锯齿

        noThanksText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The link's text chooses the action. If it reads the no-thanks string, the
                // activity is asked to show a cancel dialog when an item is selected, or to refuse
                // the upsell when none is. Any other text removes the upsell through
                // doRemoveOrder.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    // To show alert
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
                    // As function: doRemoveOrder()
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The order is added before GotoNext, so the cart item already holds the upsell
                // when the next step runs.
                doAddOrder();
                if (getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback) getActivity()).GotoNext();
                }

            }
        });


        return rootView;
    }

    protected void initPageView() {
        // Clamps a stale page index: with 3 cart items and currentPage 3, the pager restarts at
        // page 0.
        if (currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }

        setupPager();
    }

    private void setupPager() {
        // One preview URL per cart item in cart order, so a page index equals the index of its
        // cart item.
        List<String> imageUrls = new ArrayList<>();
        List<MDCart.MDCartItem> items = cartItems;
        for(int i=0; i < items.size(); i++) {
            imageUrls.add(items.get(i).getPreview());
        }
        viewPager.setAdapter(new UpsellFragment.UpsellPagerAdapter(imageUrls));
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }


    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        // Keeps MDCart's item list in cartItems, which initPageView and setupPager read for page
        // count and previews.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public boolean doAddOrder() {
        MDCart.MDCartItem cartItem = selectedCartItem;
        //加购

        Sku sizeItem = skuInfo;
        // A quantity of zero leaves the cart item untouched, but still refreshes the no-thanks
        // state and registers the clean listener below.
        int quantity = Integer.parseInt(quantityText.getText().toString());

        if (quantity > 0) {
            // Edit info is taken from the touch view in slot 0, the only slot that
            // initOverlayControls wires for photo selection.
            ImageTouchView imageTouchView = slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image);
            cartItem.setPCUCountAndEditInfo(sizeItem.getKey(), quantity, imageTouchView.getMaskHelper());
            upsellAdded = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        // Lets the manager later call cleanSelectedUpsellItem on this screen.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        // Falls back to the manager's selected item when the field is unset, for example when the
        // removal runs from onResume.
        if (selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }

        MDCart.MDCartItem cartItem = selectedCartItem;

            // Only the entry for the currently chosen size key is deleted; quantities stored under
            // other SKU keys stay on the item.
            if (skuInfo != null) {
                cartItem.deletePCUCountAndEditInfo(skuInfo.getKey());
            }

        //删除后恢复按钮状态。
        upsellAdded = false;

        updateAddToOrderButton();
        updateNothanksContinueButton();
        // Unregisters this screen so no further clean requests reach it after removal.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateNothanksContinueButton( ) {

        // Sums frame quantities over every SKU key of the selected item: 2 of one size plus 1 of
        // another gives 3 and enables checkout. With no selected item the total stays 0.
        int num = 0;
        MDCart.MDCartItem cartItem = selectedCartItem;
        if (cartItem != null) {
            for (Sku s : skus) {
                int amount = cartItem.getFrameUpsellQuantity(s.getKey());
                num += amount;
            }
        }


        if (num > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            // A zero total resets the text to no-thanks, which makes the click handler treat the
            // next tap as a refusal; with a positive total the existing text is left as it is.
            noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    /**
     * When an upsell is added, it disables the purchase button, both pickers and the photo slot,
     * locking the choice until removal; otherwise it enables them all, whether or not an item is
     * selected.
     */
    public void updateAddToOrderButton(  ) {
        MDCart.MDCartItem cartItem = selectedCartItem;

        if (!upsellAdded) {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            colorText.setEnabled(true);
            colorLabel.setEnabled(true);
            colorLayout.setEnabled(true);
            // Slot 0 may not exist before the overlay has been laid out; the exception is caught
            // and printed so the button states above still apply.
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
            colorText.setEnabled(false);
            colorLabel.setEnabled(false);
            colorLayout.setEnabled(false);
            try {
                slotLayouts[0].setEnabled(false);
                slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void initOverlayControls(final ViewGroup group, UpsellTemplate upsellTemplate, int horizontalPadding, int verticaPadding, int slotIndex) {
        // A missing page container leaves the overlay unchanged.
        if (group == null)
            return;

        final ViewGroup selectBox = group.findViewById(AppResources.Id.select_size_box);
        final ProgressBar progressBar = group.findViewById(AppResources.Id.loading);
        final FrameLayout bgFrame = selectBox.findViewById(AppResources.Id.temp_bg_frame);

        // Reads measured sizes, so the group must already have gone through a measure pass for the
        // scale to be meaningful.
        int groupWidth = group.getMeasuredWidth();
        int groupHeight = group.getMeasuredHeight();

        float scale = CommonUtils.getScaleForFitCenter(groupWidth - 2 * horizontalPadding - 2 * verticaPadding,
                groupHeight - 2 * horizontalPadding - 2 * verticaPadding,
                upsellTemplate.widthValue,
                upsellTemplate.heightValue
        );

        // The frame's hole is the template size times the fit scale; the select box is sized from
        // it below.
        float holeWidth = upsellTemplate.widthValue * scale;
        float holeHeight = upsellTemplate.heightValue * scale;

        // Removes at most one CustomPhotoView, matched by exact class, so laying out again does
        // not stack photo views in the frame.
        for (int i = 0; i < bgFrame.getChildCount(); i++) {
            View child = bgFrame.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                bgFrame.removeView(child);
                break;
            }
        }
        FrameLayout.LayoutParams boxLP = (FrameLayout.LayoutParams) selectBox.getLayoutParams();

        // The box is the scaled hole plus the vertical padding on each side in both directions.
        boxLP.width = (int) (holeWidth + verticaPadding * 2);
        boxLP.height = (int) (holeHeight + verticaPadding * 2);

        selectBox.setLayoutParams(boxLP);


        final ImageView bgImage = (ImageView) group.findViewById(AppResources.Id.select_size_tshirt_bg);
        // Margin is half the scaled crop extent divided by the SKU size parsed from its string:
        // crop height 400, scale 1.5 and size height "10" give 400*1.5*0.5/10 = 30. Larger sizes
        // therefore give smaller margins.
        float topMargin = upsellTemplate.cropRect.height() * scale * 0.5f / Float.parseFloat(skuInfo.getSizeHeight());
        float leftMargin = upsellTemplate.cropRect.width() * scale * 0.5f / Float.parseFloat(skuInfo.getSizeWidth());

        // The box stays hidden behind the spinner until the frame image arrives; the callback
        // reveals it only when a bitmap loaded.
        selectBox.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Creates a one-slot array on first use; later calls reuse it.
        if (slotLayouts == null) {
            slotLayouts = new LinearLayout[1];
        }


        // The portrait frame image is the default; the landscape one is used when the selected
        // item is landscape.
        String url = skuInfo.getFramePUrl();
        if (selectedCartItem != null && selectedCartItem.isLandscape()) {
            url = skuInfo.getFrameLUrl();
        }

        ImageCacheManager.getInstance().loadImage(url, bgImage, (imageUrl, view, loadedImage) -> {
            Matrix matrix = new Matrix();


            if (loadedImage != null) {
                // Stretches the frame bitmap to the box independently per axis: a 600x900 bitmap
                // in a 330x460 box scales by 0.55 and about 0.511.
                matrix.postScale(boxLP.width * 1.0f / loadedImage.getWidth(), boxLP.height * 1.0f / loadedImage.getHeight());
                selectBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
            bgImage.setImageMatrix(matrix);
        });


        // MATRIX scale type makes the view honor the image matrix set in the load callback.
        bgImage.setScaleType(ImageView.ScaleType.MATRIX);


        // The slot is the scaled crop rect grown by one margin on each side and shifted up and
        // left by that margin: crop left 100, scale 1.5 and margin 30 give a left margin of 120.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (upsellTemplate.cropRect.width() * scale + 2 * leftMargin), (int) (upsellTemplate.cropRect.height() * scale + 2 * topMargin));
        layoutParams.leftMargin = (int) (upsellTemplate.cropRect.left * scale - leftMargin);
        layoutParams.topMargin = (int) (upsellTemplate.cropRect.top * scale - topMargin);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        bgFrame.setVisibility(View.GONE);
        ImageTouchView addImageView = (ImageTouchView) group.findViewById(AppResources.Id.select_size_tshirt_add_image);
        addImageView.setVisibility(View.VISIBLE);

        // Stores the add-image view's parent as the slot; doAddOrder and updateAddToOrderButton
        // look up the touch view through it.
        slotLayouts[slotIndex] = (LinearLayout) addImageView.getParent();

        slotLayouts[slotIndex].setVisibility(View.VISIBLE);
        slotLayouts[slotIndex].setLayoutParams(layoutParams);

        // With an item already selected, the slot is not tappable, so photo picking is offered
        // only when no item is selected.
        if (selectedCartItem != null) {
            slotLayouts[slotIndex].setEnabled(false);
            slotLayouts[slotIndex].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[slotIndex].setEnabled(true);
            slotLayouts[slotIndex].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }

        // With no selected item, slot 0 shows the add-photo placeholder and opens the
        // single-choice picker on tap; otherwise it loads the selected item's photo behind the
        // second spinner.
        if (slotIndex == 0) {   //only support the first page
            if (selectedCartItem == null) {
                LinearLayout parentView = (LinearLayout) addImageView.getParent();
                parentView.setBackgroundColor(Color.TRANSPARENT);
                addImageView.setImageResource(AppResources.DiecutResources.pcu_add_photo);
                TextView txtView = parentView.findViewById(AppResources.Id.txt_add_image);
                txtView.setVisibility(View.INVISIBLE);

                TextView textView = parentView.findViewById(AppResources.Id.txt_add_image);
                textView.setText("");
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, group, addImageView, layoutParams);
                    }
                });
                View textView2 = group.findViewById(AppResources.Id.txt_add_image);
                textView2.setVisibility(View.VISIBLE);
            } else {
                ProgressBar progressBar2 = group.findViewById(AppResources.Id.loading2);
                loadingSelectedPhoto(group, addImageView, progressBar2, layoutParams, false);
            }
        }


    }

    public void updateCurrentOverlay( boolean now ) {
        // Finds the current page's container by its tag; it returns silently when that page view
        // is not built yet or shows no drawable or bitmap.
        ViewGroup group = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (group == null) {
            return;
        }
        ImageView addImageView = (ImageView) group.findViewById(AppResources.Id.select_size_tshirt_add_image);
        Drawable drawable = addImageView.getDrawable();

        if (drawable == null) {
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        if (bitmap == null) {
            return;
        }

        // The template is built from the bitmap now in the add-image view; the slot index comes
        // from the pager's current item, while the container was found using currentPage.
        initOverlayControls(group, UpsellTemplate.createUpsellTemplate(bitmap, null, MyDealsUpsellManager.getInstance().getProductInfo().getType()), horizontalPadding, verticalPadding, viewPager.getCurrentItem());


    }

    @Override
    public void displayPhoto(Sku pcuSku, Bitmap bitmap, ViewGroup parentView,
                             ViewGroup.LayoutParams slotLayouts, ImageTouchView addImageView, boolean onlyToggelVisible) {
        if (!onlyToggelVisible) {
            // The tag holds the item ID whose photo is already configured; a repeat call for that
            // item only re-enables the view and keeps its existing edit state.
            if (addImageView.getTag() != null && addImageView.getTag().equals(selectedCartItem.getItemID())) {
                addImageView.setEnabled(true);
                return;
            }

            // Sizes are parsed from the SKU strings: 8.5 by 11 gives an area argument of (int)
            // 93.5 = 93 and rounded sizes of 9 and 11, since Math.round(8.5) is 9.
            SizeTypeController.SizeDescription sizeDescription = SizeTypeController.createSizeDescription("WallFrameSize",
                    (int) (Float.valueOf(pcuSku.getSizeWidth()) * Float.valueOf(pcuSku.getSizeHeight())),
                    Math.round(Float.valueOf(pcuSku.getSizeWidth())),
                    Math.round(Float.valueOf(pcuSku.getSizeHeight())),
                    Float.valueOf(pcuSku.getSizeWidth()),
                    Float.valueOf(pcuSku.getSizeHeight()),
                    105);
            // Edit info is initialised on the cart item from the slot's size and the bitmap's
            // size, then applied to the image view by configureImageView.
            MDPhotoEditHelper edit = selectedCartItem.initEditInfo_PCU(sizeDescription.sizeKey,
                    sizeDescription.widthInches,
                    sizeDescription.heightInches,
                    new SizeF(slotLayouts.width, slotLayouts.height),
                    new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
                    false
            );

            configureImageView(addImageView, edit, parentView, slotLayouts);
            addImageView.setTag(selectedCartItem.getItemID());

        } else {
            // A visibility-only request lays the current overlay out again instead of rebuilding
            // edit info.
            updateCurrentOverlay(true);
        }

    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only flags the removal; onResume performs it through doRemoveOrder.
        pendingRemoval = true;
    }

    /**
     * Ignored here; this screen reports its own checkout state through callbacks in
     * updateNothanksContinueButton.
     */
    @Override
    public void checkoutEnable(boolean isEnable) {

    }


}

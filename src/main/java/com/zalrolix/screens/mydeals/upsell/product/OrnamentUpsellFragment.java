/*
 * Shows an ornament add-on offer for a cart photo. The screen has a pager of cart previews, a
 * banner, a quantity picker and buttons to add or decline. onCreateView binds the views, starts
 * the banner load and picks the SKU, either from an ornament already in the cart or from the
 * manager's default key. Every banner outcome ends in initPageView, which builds the pager.
 * doAddOrder writes the quantity and photo edit info onto the selected cart item and registers
 * this screen as the clean listener. A later cleanSelectedUpsellItem call only sets a flag, and
 * onResume then runs doRemoveOrder. The methods share the selected cart item, skuInfo, slotLayouts
 * and orderAdded.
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
import android.view.View.OnClickListener;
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
import com.zalrolix.app.R;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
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
 * Implements CleanUpsellListener so the upsell manager can ask this screen to drop its chosen
 * ornament once an order has been added.
 */
public class OrnamentUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = OrnamentUpsellFragment.class.getSimpleName();

    /**
     * Also marks whether onCreateView got past product validation, because onResume returns early
     * while it is still null.
     */
    private LinearLayout quantityLayout;
    private TextView noThanksText;
    private TextView quantityText;
    private TextView quantityLabelText;
    private Button purchaseButton;
    /**
     * True once the ornament is recorded for the selected item. While true, updateControlsEnabled
     * leaves the controls alone and updateAddToOrderButton keeps them disabled.
     */
    private boolean orderAdded = false;
    protected RelativeLayout bannerLayout;
    private ImageView bannerImage;
    /**
     * Taken from the manager's product info. The first entry is the fallback SKU, and every entry
     * is summed in updateNothanksContinueButton.
     */
    private List<Sku> skus;
    
    /**
     * Set by cleanSelectedUpsellItem and consumed in onResume, so the removal only runs against
     * views that are bound.
     */
    private boolean pendingRemove = false;

    public OrnamentUpsellFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void checkoutEnable(boolean isEnable) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Validation failed in onCreateView, so none of the controls exist.
        if (quantityLayout == null) {
            return;
        }
        updateControlsEnabled();
        // The flag is cleared only after doRemoveOrder returns, and that call also unregisters
        // this screen from the manager.
        if (pendingRemove) {
            doRemoveOrder();
            pendingRemove = false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout_ attributes are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.fragment_upsell_ornament, null);
        rootView.setBackgroundColor(Color.WHITE);
        // On an invalid product the activity is finished and only the bare root is returned,
        // leaving every control field null.
        if (!this.checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        bannerLayout = (RelativeLayout) rootView.findViewById(R.id.banner_layout);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabelText = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);

        // With an empty banner URL, loadBanner calls initPageView right away, before skus and
        // skuInfo are assigned below.
        loadBanner();
         skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
         // skus.get(0) throws if the product has no SKUs, so at least one SKU is required here.
         skuInfo = skus.get(0);
        
        String defaultKey = "";
        // This branch restores an earlier choice. The first ornament cart item becomes the
        // selection, its first ornament key picks the SKU and fills the quantity, and the order is
        // marked added so the controls lock.
        if (fromMyDeals
                && MDCart.getInstance().getUpsellItems(ProductType.ORNAMENT) != null
                && MDCart.getInstance().getUpsellItems(ProductType.ORNAMENT).size() > 0) {
            
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.ORNAMENT).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            defaultKey = selectedCartItem.getFrameUpsellList(ProductType.ORNAMENT).get(0);
            quantityText.setText("" + selectedCartItem.getFrameUpsellQuantity(defaultKey));
            orderAdded = true;
            updateAddToOrderButton();

            updateNothanksContinueButton();
        }else {
            // Without a restored item, the manager's default key picks the SKU.
            defaultKey = MyDealsUpsellManager.getInstance().getDefKey();
        }
        // Every SKU is scanned and the last match wins, for example key "B" with SKUs [A, B]
        // selects B. A null, empty or unmatched key keeps skus.get(0).
        for (Sku skuInfo : skus) {
            if (defaultKey != null && !defaultKey.isEmpty() && defaultKey.equals(skuInfo.getKey())) {
                this.skuInfo = skuInfo;
            }
        }

        quantityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker result only changes the displayed number. The cart changes only when
                // the purchase button runs doAddOrder.
                ValuePickerDialog dlg = new ValuePickerDialog();
                dlg.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int selectedValue, String type) {
                        quantityText.setText("" + selectedValue);
                    }
                });
                Bundle args = new Bundle();
                // The quantity text must hold a decimal integer, or parseInt throws.
                args.putInt("count",
                        Integer.parseInt(quantityText.getText().toString()));
                args.putString("type", "count");
                dlg.setArguments(args);

                dlg.setDialogTitle(getString(R.string.TXT_UPSELL_QUANTITY));
                dlg.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        // setFlags replaces every paint flag with underline, so anti-aliasing has to be turned
        // back on afterwards.
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);

        noThanksText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same view serves two modes. When it reads the no-thanks string it declines
                // the offer, and with any other text it removes the order.
                if (getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    // 如果购物车里面已经有item,需要弹提示框
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                        }
                    } else {
                        // With no cart item selected there is nothing to confirm, so the offer is
                        // refused directly.
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).refuseUpsell();
                        }
                    }

                } else {
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is written before the host moves on. doAddOrder always returns true,
                // so the result is not checked.
                doAddOrder();
                if (getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback) getActivity()).GotoNext();
                }
            }
        });

        return rootView;
    }

    /**
     * 控制layout是否可以点击, 已经添加到购物车的不能进行设置
     */
    private void updateControlsEnabled() {
        // Once an order is added, updateAddToOrderButton owns these states. Before that, the
        // controls are enabled only while a cart item is selected.
        if (!orderAdded) {
            quantityText.setEnabled(selectedCartItem != null);
            quantityLabelText.setEnabled(selectedCartItem != null);
            quantityLayout.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    private void loadBanner() {
        // The top margin comes from the product info before any banner content arrives.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), this.bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix check is case-sensitive, so a URL ending in "PNG" goes to the JSON
            // branch.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg")
                    || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage,
                        new ImageCacheManager.ImageLoadListener() {
                            @Override
                            public void onLoadingCompleted(String imageUri, View view,
                                                           Bitmap loadedImage) {
                                // The height keeps the bitmap's aspect ratio at full screen width.
                                // For example, a 1080-pixel screen and a 750x300 bitmap give
                                // 1080*300/750 = 432. Multiplying before dividing keeps integer
                                // precision. A null bitmap leaves the params unchanged.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                if (loadedImage != null) {
                                    params.width = CommonUtils
                                            .getScreenWidth(OrnamentUpsellFragment.this.getActivity());
                                    params.height = (CommonUtils
                                            .getScreenWidth(OrnamentUpsellFragment.this.getActivity())
                                            * loadedImage.getHeight()) / loadedImage.getWidth();

                                }
                                view.setLayoutParams(params);
                                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                                // Every banner path ends in initPageView, so the pager is built
                                // only after the banner has taken its space.
                                initPageView();
                            }
                        });
            } else {
                // not an image: the banner URL returns JSON for a live banner
                ApiClient.request(ApiClient.getService(ApiStores.class)
                        .getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {

                    @Override
                    public void onSuccess(JSONObject data) {
                        // A detached fragment skips the live banner but still builds the pager
                        // below.
                        if (OrnamentUpsellFragment.this.getContext() != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView bannerView = new LiveBannerView(OrnamentUpsellFragment.this.getContext());

                            if (data != null) {
                                // The live banner replaces the image only when the response has a
                                // "value" object; otherwise the layout is left untouched.
                                JSONObject value = data.optJSONObject("value");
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
                    public void onFailure(String errorMsg) {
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
        // An out-of-range page resets to 0. For example, currentPage 3 with two cart items gives
        // 0, and an empty cart also gives 0.
        if (this.currentPage >= this.cartItems.size()) {
            this.setCurrentItem(0);
        }
        this.setupPager();
    }

    private void setupPager() {
        List<String> items = new ArrayList<String>();
        // The local copy shadows the field. The pager shows one preview per cart item, in cart
        // order.
        List<MDCartItem> cartItems = this.cartItems;

        for (int i = 0; i < cartItems.size(); i++) {
            items.add(cartItems.get(i).getPreview());
        }
        viewPager.setAdapter(new UpsellPagerAdapter(items));
        viewPager.setCurrentItem(this.currentPage);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    @Override
    protected List<MDCartItem> initDatas() {
        // The cart's list is stored in the field so that initPageView and setupPager can read it.
        this.cartItems = MDCart.getInstance().getItems();
        return this.cartItems;

    }

    @Override
    public boolean doAddOrder() {
        // Requires a selected cart item and a filled slotLayouts[0]. A quantity of 0 leaves the
        // cart alone but still refreshes the no-thanks state and registers the listener.
        MDCartItem item = selectedCartItem;
        Sku sku = skuInfo;
        int quantity = Integer.parseInt(quantityText.getText().toString());
        if (quantity > 0) {
            ImageTouchView itv = (ImageTouchView) slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            // The count and the photo's mask edit state are stored under the current SKU key,
            // which is the key doRemoveOrder later deletes.
            item.setPCUCountAndEditInfo(sku.getKey(), quantity, itv.getMaskHelper());
            orderAdded = true;
            updateAddToOrderButton();
        }
        this.updateNothanksContinueButton();
        // Registering lets the manager later call cleanSelectedUpsellItem on this screen.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        // Falls back to the manager's selection, which must then be non-null for the delete below.
        if (selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }
        MDCartItem item = selectedCartItem;
        Sku sku = skuInfo;
        // With no SKU the cart is left as it is, but the UI and the listener are still reset.
        if (sku != null) {
            item.deletePCUCountAndEditInfo(sku.getKey());
        }
        this.orderAdded = false;
        this.updateAddToOrderButton();
        updateNothanksContinueButton();
        // Unregisters so the manager no longer sends clean requests to this screen.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    /**
     * 更新 nothanks / continue 按钮状态
     */
    public void updateNothanksContinueButton() {
        MDCartItem item = selectedCartItem;
        int count = 0;
        if (item != null) {
            // Quantities are summed across every SKU key. For example, 2 of A and 0 of B gives 2,
            // which enables checkout.
            for (Sku sud : skus) {
                count += item.getFrameUpsellQuantity(sud.getKey());
            }
        }

        // Both branches keep the text visible. Only a zero total resets its label to no-thanks; a
        // positive total leaves the current label in place.
        if (count > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksText.setText(R.string.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    /**
     * 更新 add to order 按钮状态
     */
    public void updateAddToOrderButton() {
        MDCartItem item = selectedCartItem;
        // orderAdded alone decides the state of the four controls and the photo slot.
        if (!orderAdded) {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabelText.setEnabled(true);
            quantityLayout.setEnabled(true);
            // Before initOverlayControls has filled slotLayouts[0], this access throws. The catch
            // logs the exception and keeps the other controls updated.
            try {
                slotLayouts[0].setEnabled(true);
                View imgeView = slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
                imgeView.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            purchaseButton.setEnabled(false);
            quantityText.setEnabled(false);
            quantityLabelText.setEnabled(false);
            quantityLayout.setEnabled(false);
            try {
                slotLayouts[0].setEnabled(false);
                View imgeView = slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
                imgeView.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only a flag is set here; onResume does the removal.
        pendingRemove = true;
    }

    @Override
    public void initOverlayControls(final ViewGroup rootView, UpsellTemplate template,
                                        int displayMarginWidth, int displayMarginWidth_ext, int initSelectPhotoFlagNumber) {
        if (rootView == null) {
            return;
        }
        final ViewGroup selectBox = (ViewGroup) rootView.findViewById(R.id.select_size_box);
        final ProgressBar loadingbar = (ProgressBar) rootView.findViewById(R.id.loading);
        FrameLayout selectShirtLayout = (FrameLayout) selectBox.findViewById(R.id.temp_bg_frame);

        // The usable area subtracts both margins on each side. For example, a 1000x1200 root with
        // margins 20 and 10 leaves 940x1140 for fitting the template.
        int viewW = rootView.getMeasuredWidth();
        int viewH = rootView.getMeasuredHeight()
                - (displayMarginWidth_ext + displayMarginWidth) * 2;
        float containerW = template.widthValue;
        float containerH = template.heightValue;
        float zoom = CommonUtils.getScaleForFitCenter((viewW - (displayMarginWidth + displayMarginWidth_ext)
                * 2), viewH, (int) containerW,
                (int) containerH);

        float boxWidth = containerW * zoom;
        float boxHeight = containerH * zoom;
        // remove a previously added photo view
        for (int i = 0; i < selectShirtLayout.getChildCount(); i++) {
            View child = selectShirtLayout.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                selectShirtLayout.removeView(child);
                break;
            }
        }
        FrameLayout.LayoutParams selectBoxParam = (FrameLayout.LayoutParams) selectBox.getLayoutParams();

        // The extra margin is added on both sides of the scaled template box.
        float boxMargin = displayMarginWidth_ext * 2;
        selectBoxParam.width = (int) (boxWidth + boxMargin);
        selectBoxParam.height = (int) (boxHeight + boxMargin);

        selectBox.setLayoutParams(selectBoxParam);

        ImageView selectShirtBG = (ImageView) rootView.findViewById(R.id.select_size_tshirt_bg);
        float safeAreaWidth = Float.valueOf((float) skuInfo.getSafe_area_rectangle_w());
        float safeAreaHeigth = Float.valueOf((float) skuInfo.getSafe_area_rectangle_h());
        float safeAreaPaddingX = Float.valueOf((float) (2 * skuInfo.getSafe_area_rectangle_x()));
        float safeAreaPaddingY = Float.valueOf((float) (2 * skuInfo.getSafe_area_rectangle_y()));
        // The crop rect is widened by the safe-area inset scaled to crop units. For example, crop
        // width 400, safe width 200 and x 10 give 400/200*20 = 40. A zero safe size adds nothing.
        float imageMaskWidth = safeAreaWidth == 0 ? 0 : template.cropRect.width() / safeAreaWidth
                * safeAreaPaddingX;
        float imageMaskHeight = safeAreaHeigth == 0 ? 0 : template.cropRect.height() / safeAreaHeigth
                * safeAreaPaddingY;
        // The box stays hidden behind the spinner until the background bitmap loads. If the bitmap
        // is null, it stays hidden.
        selectBox.setVisibility(View.GONE);
        loadingbar.setVisibility(View.VISIBLE);
        // The one-slot array is created lazily, so initSelectPhotoFlagNumber must be 0 when it is
        // created here.
        if (this.slotLayouts == null) {
            this.slotLayouts = new LinearLayout[1];
        }
        String imageUri = template.imageUri;
        ImageCacheManager.getInstance().loadImage(imageUri, selectShirtBG,
                new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        Matrix ma = new Matrix();
                        if (loadedImage != null) {
                            selectBox.setVisibility(View.VISIBLE);
                            loadingbar.setVisibility(View.GONE);
                        }
                    }
                });
        selectShirtBG.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The slot is the crop rect plus the mask extra, scaled by zoom. Half of the extra shifts
        // the left and top margins, so the widening is centred on the crop rect.
        FrameLayout.LayoutParams addImageParams = new FrameLayout.LayoutParams((int) ((template.cropRect
                .width() + imageMaskWidth)
                * zoom),
                (int) ((template.cropRect.height() + imageMaskHeight) * zoom));
        addImageParams.leftMargin = (int) ((template.cropRect.left - imageMaskWidth / 2)
                * zoom);
        addImageParams.topMargin = (int) ((template.cropRect.top - imageMaskHeight / 2)
                * zoom);
        addImageParams.gravity = Gravity.LEFT + Gravity.TOP;

        // The template frame stays hidden; only the photo slot is shown below.
        selectShirtLayout.setVisibility(View.GONE);
        final FrameLayout.LayoutParams lp = addImageParams;
        final ImageTouchView itv = (ImageTouchView) rootView
                .findViewById(R.id.select_size_tshirt_add_image);

        itv.setVisibility(View.VISIBLE);
        slotLayouts[initSelectPhotoFlagNumber] = (LinearLayout) itv.getParent();
        slotLayouts[initSelectPhotoFlagNumber].setVisibility(View.VISIBLE);
        slotLayouts[initSelectPhotoFlagNumber].setLayoutParams(addImageParams);
        // A selected cart item locks the photo slot; without one, the slot accepts taps.
        if (selectedCartItem != null) {
            slotLayouts[initSelectPhotoFlagNumber].setEnabled(false);
            slotLayouts[initSelectPhotoFlagNumber]
                    .findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[initSelectPhotoFlagNumber].setEnabled(true);
            slotLayouts[initSelectPhotoFlagNumber]
                    .findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }
        // Only slot 0 gets the photo setup below.
        if (initSelectPhotoFlagNumber == 0) {
            // Without a cart item, the slot shows the ornament add-photo placeholder and opens the
            // picker on tap. Otherwise the stored photo is loaded into it.
            if (selectedCartItem == null) {
                LinearLayout layout = (LinearLayout) itv.getParent();
                layout.setBackgroundColor(Color.TRANSPARENT);
                itv.setImageResource(R.drawable.pcu_add_photo_ornament);
                layout.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView) layout.findViewById(R.id.txt_add_image)).setText("");

                slotLayouts[0].setEnabled(true);

                slotLayouts[0].setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE,
                                rootView, itv, lp);
                    }

                });
                rootView.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
            } else {
                loadingSelectedPhoto(rootView, itv, (ProgressBar) rootView.findViewById(R.id.loading2), lp,
                        false);
            }

        }

    }

    @Override
    public void displayPhoto(Sku skuInfo, Bitmap bitmap, ViewGroup slotLayout,
                                ViewGroup.LayoutParams params, ImageTouchView imageView, boolean reset) {
        // The size key is width*height truncated, and the whole-number sizes are rounded. For
        // example, width "8.5" and height "11" give 93, 9 and 11. Both strings must parse as
        // floats.
        final SizeTypeController.SizeDescription sizeDes = SizeTypeController.createSizeDescription("OrnamentSize",
                (int) (Float.valueOf(skuInfo.getSizeWidth()) * Float.valueOf(skuInfo.getSizeHeight())),
                Math.round(Float.valueOf(skuInfo.getSizeWidth())), Math.round(Float.valueOf(skuInfo.getSizeHeight())),
                Float.valueOf(skuInfo.getSizeWidth()), Float.valueOf(skuInfo.getSizeHeight()), 300);
        // Needs a selected cart item. Its edit info is built from the SKU's physical size, the
        // slot's pixel size and the bitmap's size.
        configureImageView(imageView, selectedCartItem.initEditInfo_PCU(sizeDes.sizeKey, new SizeF(sizeDes.widthInches, sizeDes.heightInches),
                new SizeF(params.width, params.height),
                new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false), slotLayout, params);
        // The touch area is widened to the enclosing select box, so gestures outside the photo
        // still reach the image view.
        enlargeTouchArea(slotLayout.findViewById(R.id.select_size_box), imageView);
    }

}

/*
 * A tote upsell screen: it inflates its layout, shows a banner and then builds a pager of
 * cart-item previews, and it lets the user pick a quantity, place a photo in the tote's print area
 * and add the tote to a cart item or decline it. The banner arrives as a plain image or as a JSON
 * description, and each of the three banner outcomes ends by calling initPageView. The inherited
 * selectedCartItem and skuInfo fields, with orderAdded, decide which controls are enabled and what
 * the no-thanks link does. A request from the upsell manager to clear the choice only sets a flag,
 * and the tote is removed on the next onResume. initOverlayControls sizes the template and the
 * photo slot, and displayPhoto turns a chosen bitmap into edit info on the cart item.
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

import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.R;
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
 * Implementing CleanUpsellListener lets the upsell manager ask for the tote choice to be cleared;
 * doAddOrder registers this fragment as the listener and doRemoveOrder unregisters it.
 */
public class ToteUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = ToteUpsellFragment.class.getSimpleName();
    private LinearLayout quantityLayout;
    private Button purchaseButton;
    private TextView quantityText;
    private TextView quantityLabel;
    private TextView noThanksText;
    /**
     * Every SKU of the tote product; updateNothanksContinueButton sums the cart item's quantity
     * over all of them.
     */
    private List<MyDealsProductFactory.Sku> skus;
    private ImageView bannerImage;
    /**
     * True once a tote quantity has been written to the cart item; while true, the add button and
     * quantity controls stay disabled and enableControls leaves them alone.
     */
    private boolean orderAdded = false;
    /**
     * Set by cleanSelectedUpsellItem and consumed in onResume, so the removal runs when the
     * fragment resumes rather than at the moment of the callback.
     */
    private boolean cleanRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before validation so the early return below still hands back a
        // view.
        rootView = inflater.inflate(R.layout.fragment_upsell_tote, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // An invalid product finishes the activity and returns the bare layout, so none of the
        // view lookups or listeners below are set up.
        if (checkProductValidation() == false) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }
        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);
        // banner and bannerImage refer to the same ImageView.
        banner = (ImageView) rootView.findViewById(R.id.image_banner);
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix test picks the banner path: an image URL is loaded directly, and any
            // other URL is fetched as JSON. The test is case-sensitive, so a URL ending in "JPG"
            // goes down the JSON path.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        RelativeLayout.LayoutParams para1 = ((RelativeLayout.LayoutParams) params);
                        if (loadedImage != null) {
                            para1.width = CommonUtils.getScreenWidth(getActivity());

                            // Keeps the image's aspect ratio at full screen width. For example, a
                            // 1080 px screen and a 750x300 image give 1080*300/750 = 432.
                            // Multiplying before dividing keeps integer division from truncating
                            // early.
                            para1.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(para1);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // The pager is built only after the banner layout is settled, and the same
                        // happens in the JSON success and failure branches.
                        initPageView();
                    }
                });

            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject pJSONObject) {
                        // The fragment may be detached when the response arrives; the banner view
                        // is then skipped, but initPageView still runs.
                        if (getContext() != null) {
                            LiveBannerView bannerView = null;
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            bannerView = new LiveBannerView(getContext());
                            if (pJSONObject != null) {
                                // Only the "value" object is used. When it is present, the static
                                // image is hidden and a LiveBannerView filled from it is added to
                                // banner_layout.
                                JSONObject v = pJSONObject.optJSONObject("value");
                                if (pJSONObject != null && v != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    bannerView.updateBannerTitle(v);
                                    bannerView.setLayoutParams(params);
                                    RelativeLayout bannerLayout = (RelativeLayout) rootView.findViewById(R.id.banner_layout);
                                    bannerLayout.addView(bannerView);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed banner request still builds the preview pager.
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
        // Returning from My Deals with a tote already in the cart restores the first tote cart
        // item. It reads that item's first frame-upsell key and quantity, and it marks the order
        // as added so the controls come up locked.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.TOTE) != null && MDCart.getInstance().getUpsellItems(ProductType.TOTE).size() > 0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.TOTE).get(0));
            key = selectedCartItem.getFrameUpsellList(ProductType.TOTE).get(0);
            quantityText.setText(selectedCartItem.getFrameUpsellQuantity(key) + "");
            orderAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            // Otherwise the manager's default SKU key is used.
            key = MyDealsUpsellManager.getInstance().getDefKey();
        }
        // The key is matched against each SKU and the last match wins. A null or empty key, or one
        // with no match, leaves skuInfo unchanged.
        for (MyDealsProductFactory.Sku sku : skus) {
            if (key != null && !key.isEmpty() && key.equals(sku.getKey())) {
                skuInfo = sku;
            }
        }
        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog d = new ValuePickerDialog();
                d.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int count, String mSize) {
                        // The picked count only changes the displayed text; the cart is written
                        // when the purchase button is pressed.
                        quantityText.setText(count + "");
                    }
                });
                Bundle b = new Bundle();
                // The picker starts from the displayed count, which must parse as an integer.
                b.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                b.putString("type", "count");
                d.setArguments(b);
                d.setDialogTitle(getString(R.string.TXT_UPSELL_QUANTITY));
                d.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's current text chooses the action: "No Thanks" declines the upsell, and
                // any other text removes the added tote.
                if (getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    // With a cart item selected, the activity shows its cancel dialog. Without
                    // one, the upsell is refused directly.
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                        }
                    }else {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).refuseUpsell();
                        }
                    }
                }else{
                    doRemoveOrder();
                }

            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tote is added before GotoNext, so the cart item already holds the quantity
                // when the next step runs.
                doAddOrder();
                if (getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback) getActivity()).GotoNext();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // enableControls runs before any pending clean. doRemoveOrder then resets orderAdded and
        // re-enables the controls through updateAddToOrderButton.
        enableControls();
        if (cleanRequested) {
            doRemoveOrder();
            cleanRequested = false;
        }
    }

    private void enableControls() {
        // Only while nothing is added: the quantity controls and the buy button are enabled
        // exactly when a cart item is selected.
        if(!orderAdded){
            quantityText.setEnabled(selectedCartItem != null ? true : false);
            quantityLabel.setEnabled(selectedCartItem != null ? true : false);
            quantityLayout.setEnabled(selectedCartItem != null ? true : false);
            purchaseButton.setEnabled(selectedCartItem != null ? true : false);}
    }

    protected void initPageView() {
        // Resets the page when the cart shrank below the saved index, e.g. currentPage 3 with two
        // items becomes 0.
        if (currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }
        setupPreviewPager();
    }

    private void setupPreviewPager() {
        // One preview per cart item, in cart order, so pager positions match indexes into
        // cartItems.
        List<String> pictures = new ArrayList<String>();
        List<MDCart.MDCartItem> cartList = cartItems;
        for (int i = 0; i < cartList.size(); i++) {
            final String picture = cartList.get(i).getPreview();
            pictures.add(picture);
        }
        UpsellPagerAdapter pagerAdapter = new UpsellPagerAdapter(pictures);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        // The background resource set next replaces this color.
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        // Stores the cart's items in the inherited cartItems field, which initPageView and
        // setupPreviewPager read.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public boolean doAddOrder() {
        MDCart.MDCartItem item = selectedCartItem;
        MyDealsProductFactory.Sku sk = skuInfo;
        // The count comes from the displayed text. A count of zero or less writes nothing, but the
        // link is still refreshed and the listener still registered.
        int count = Integer.parseInt(quantityText.getText().toString());

        if (count > 0) {
            // The mask helper comes from slot 0's image view, so initOverlayControls must have
            // filled slotLayouts[0]; item and sk are used without null checks.
            ImageTouchView imageView = (ImageTouchView) slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            item.setPCUCountAndEditInfo(sk.getKey(), count, imageView.getMaskHelper());
            orderAdded = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        // Registering lets the manager call cleanSelectedUpsellItem later.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        // Falls back to the manager's selected item when the field is not set.
        if(selectedCartItem == null)
        {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }
        MDCart.MDCartItem item = selectedCartItem;
        MyDealsProductFactory.Sku sk = skuInfo;
        // Without a SKU nothing is deleted, but the added state and buttons are still reset below.
        if(null != sk)
        {
            item.deletePCUCountAndEditInfo(sk.getKey());
        }
        orderAdded = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        // Unregisters, so the manager no longer calls back once the tote is gone.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    @Override
    public void checkoutEnable(boolean supported) {

    }


    public void updateNothanksContinueButton() {
        // Sums the quantities of all tote SKUs on the cart item; for example, quantities 2 and 0
        // give 2 and enable checkout. With no cart item the total stays 0.
        int total = 0;
        MDCart.MDCartItem item = selectedCartItem;
        if(null != item){
        for (MyDealsProductFactory.Sku sk : skus) {
            total += item.getFrameUpsellQuantity(sk.getKey());
        }}
        // Both branches show the link, but only a zero total resets its text to "No Thanks"; a
        // positive total keeps the text it has.
        if (total > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksText.setText(R.string.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);

        }
    }

    public void updateAddToOrderButton() {
        MDCart.MDCartItem item = selectedCartItem;
        // The four controls and the photo slot are all enabled together or all disabled together.
        if (!orderAdded) {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            // Exceptions are caught because slotLayouts or slot 0 may not exist yet when this runs
            // before initOverlayControls.
            try {
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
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
                slotLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initOverlayControls(final ViewGroup group, final UpsellTemplate template, final int borderW, final int margin, final int slot) {
        if (group == null) return;
        final ViewGroup sizeBox = (ViewGroup) group.findViewById(R.id.select_size_box);
        final ProgressBar loading = (ProgressBar) group.findViewById(R.id.loading);
        FrameLayout frame = (FrameLayout) sizeBox.findViewById(R.id.temp_bg_frame);

        // The space left inside the borders and margins on both sides; e.g. 1000 - 2*10 - 2*20 =
        // 940.
        int w = group.getMeasuredWidth() - (borderW * 2) - (margin * 2);
        int h = group.getMeasuredHeight() - (borderW * 2) - (margin * 2);
        float bgW;
        float bgH;
        // Scale the template background to the space left inside borders and margins
        if (template.widthValue > template.heightValue) {
            bgW = w;
            bgH = template.heightValue * bgW / template.widthValue;
        } else {
            // The code compares the cross products widthValue*h and heightValue*w. If the first is
            // larger, the template fills the width and bgH = heightValue*w/widthValue; otherwise
            // it fills the height and bgW = widthValue*h/heightValue. For example, an 800x1200
            // template in a 940x1000 area gives 800000 against 1128000, so bgW = 666.67 and bgH =
            // 1000.
            bgH = h;
            float fitW = template.widthValue * bgH;
            bgW = w;
            float fitH = template.heightValue * bgW;
            if (fitW > fitH) {
                bgH = fitH / template.widthValue;
            } else {
                bgW = fitW / template.heightValue;
            }
        }

        // Removes the first child whose class is exactly CustomPhotoView, so a repeated call does
        // not stack photo views; subclasses are not matched.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                frame.removeView(child);
                break;
            }
        }

        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) sizeBox.getLayoutParams();
        // The size box is the scaled background plus the margin on each side.
        lp1.width = (int) (bgW + margin * 2);
        lp1.height = (int) (bgH + margin * 2);
        sizeBox.setLayoutParams(lp1);

        // Screen pixels per template unit.
        float ratio = bgW / template.widthValue;
        final ImageView view = (ImageView) group.findViewById(R.id.select_size_tshirt_bg);

        // cx and cy are the scaled crop size divided by the SKU size, i.e. one SKU unit in pixels,
        // used as padding on each side. For example, a crop width of 600 units, ratio 0.5 and SKU
        // width "15" give 300/15 = 20. The SKU sizes must parse as floats and skuInfo must be set.
        float cx = 1f * template.cropRect.width() * ratio / Float.parseFloat(skuInfo.getSizeWidth());
        float cy = 1f * template.cropRect.height() * ratio / Float.parseFloat(skuInfo.getSizeHeight());

        // Outside the US region no padding is added.
        if (!RegionUtils.isUS()) {
            cx = 0;
            cy = 0;
        }

        // The box stays hidden behind the spinner until the template image loads; a null bitmap
        // leaves the spinner showing.
        sizeBox.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        // A single-slot array is allocated, so only slot 0 fits.
        if (slotLayouts == null) {
            slotLayouts = new LinearLayout[1];
        }
        ImageCacheManager.getInstance().loadImage(template.imageUri, view, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    sizeBox.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }
        });
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The slot is the scaled crop rect widened by cx and cy on each side and shifted left and
        // up by the same amount; e.g. crop left 100, ratio 0.5 and cx 20 give leftMargin 30.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (template.cropRect.width() * ratio + cx * 2), (int) (template.cropRect.height() * ratio + cy * 2));
        lp.leftMargin = (int) (template.cropRect.left * ratio - cx);
        lp.topMargin = (int) (template.cropRect.top * ratio - cy);
        lp.gravity = Gravity.TOP | Gravity.LEFT;

        frame.setVisibility(View.GONE);
        final ImageTouchView imageView = (ImageTouchView) group.findViewById(R.id.select_size_tshirt_add_image);
        imageView.setVisibility(View.VISIBLE);
        slotLayouts[slot] = (LinearLayout) imageView.getParent();
        slotLayouts[slot].setVisibility(View.VISIBLE);
        slotLayouts[slot].setLayoutParams(lp);
        // An existing cart item locks the photo slot; otherwise it is tappable.
        if (selectedCartItem != null) {
            slotLayouts[slot].setEnabled(false);
            slotLayouts[slot].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[slot].setEnabled(true);
            slotLayouts[slot].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }
        if (slot == 0) {
            // Without a cart item, slot 0 shows the add-photo placeholder and opens the
            // single-choice photo picker on tap.
            if (selectedCartItem == null) {
                LinearLayout layout = (LinearLayout) imageView.getParent();
                layout.setBackgroundColor(Color.TRANSPARENT);
                imageView.setImageResource(R.drawable.pcu_add_photo);
                layout.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView) layout.findViewById(R.id.txt_add_image)).setText("");
                slotLayouts[0].setEnabled(true);
                slotLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, group, imageView, lp);
                    }
                });
                group.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
            } else {
                // With a cart item, its photo is loaded into the slot behind the second spinner.
                ProgressBar loading2 = (ProgressBar) group.findViewById(R.id.loading2);
                loadingSelectedPhoto(group, imageView, loading2, lp, false);
            }
        }
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku selectedSku, Bitmap selectImage,
                             final ViewGroup group, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean cropMask) {
        // SKU sizes are stored as strings and parsed as floats; their product, truncated to int,
        // is passed along with the rounded and exact sizes.
        float w = Float.valueOf(selectedSku.getSizeWidth());
        float h = Float.valueOf(selectedSku.getSizeHeight());
        SizeTypeController.SizeDescription sizeInfo = SizeTypeController.createSizeDescription("ToteSize", (int) (w * h),
                Math.round(Float.valueOf(selectedSku.getSizeWidth())), Math.round(Float.valueOf(selectedSku.getSizeHeight())),
                Float.valueOf(selectedSku.getSizeWidth()), Float.valueOf(selectedSku.getSizeHeight()), 105);
        // Edit info is created on selectedCartItem from the print size, the slot's pixel size and
        // the source bitmap's size, so a cart item must be selected here.
        configureImageView(imageView, selectedCartItem.initEditInfo_PCU(sizeInfo.sizeKey, new SizeF(sizeInfo.widthInches, sizeInfo.heightInches), new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(selectImage.getWidth(), selectImage.getHeight()), false), group, params);
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only the flag is set; onResume performs the removal.
        cleanRequested = true;
    }
}

/*
 * Runs the grocery upsell step: it shows a pager of cart item previews, a top banner, a quantity
 * picker and buttons to add the grocery product to the selected cart item or to decline it. The
 * banner is either a plain image or a live banner built from JSON. The pager is built only after
 * the banner path settles. Adding stores a count and the photo's mask info under the first SKU's
 * key on the selected cart item, and removing deletes them. A removal asked for through the
 * clean-upsell listener is deferred to the next onResume. initOverlayControls sizes the product
 * template and fills slotLayouts[0], which doAddOrder later reads, so it must run before an add.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.nostra13.universalimageloader.core.assist.ImageSize;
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
import com.zalrolix.screens.MDActivity;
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
 * Implements the clean-upsell listener so the upsell manager can ask this screen to drop its
 * grocery order; it registers only while an order is added.
 */
public class GroceryUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener
{
    private final static String TAG = GroceryUpsellFragment.class.getSimpleName();

    private Button purchaseButton;
    private TextView quantityText;
    private TextView quantityLabel;
    private ImageView bannerImage;
    private TextView noThanksText;
    private LinearLayout quantityLayout;
    /**
     * True once an add stored a positive count, or when reopened from My Deals with grocery items
     * already in the cart; while true, updateControlsEnabled leaves the controls alone.
     */
    private boolean addedToOrder = false;

    /**
     * All SKUs of the upsell product: only the first is added or removed, but every SKU's quantity
     * counts toward the checkout state.
     */
    private List<MyDealsProductFactory.Sku> skuList;
    /**
     * Set by cleanSelectedUpsellItem and consumed in onResume, so the removal runs only while the
     * fragment is resumed.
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
        updateControlsEnabled();

        // The deferred removal runs after updateControlsEnabled, and doRemoveOrder then re-enables
        // the add controls itself. Clearing the flag afterwards makes each request remove once.
        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_grocery, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        ((MDActivity)getActivity()).setTitle(AppResources.Id.editor_bar_title, AppResources.DialogTextId.UPSELL_TITLE);

        // On a failed product check the activity is finished, but the inflated view is still
        // returned because onCreateView must return one; no listeners are wired in that case.
        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        skuList = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        MyDealsUpsellManager.getInstance().getDefKey();
        // The first SKU is the one this screen adds and removes; an empty SKU list would throw
        // IndexOutOfBoundsException here.
        skuInfo = skuList.get(0);

        quantityLayout = (LinearLayout) rootView.findViewById(AppResources.Id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);
        quantityText = (TextView) rootView.findViewById(AppResources.Id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(AppResources.Id.choose_quantity_text);

        purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Id.image_banner);

        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);

        String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(url)) {
            // The suffix test is case-sensitive, so ".../a.png" loads as an image while
            // ".../A.PNG" goes down the JSON live-banner path.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(url, new ImageSize(1500, 311), bannerImage,
                        -1, new ImageCacheManager.ImageLoadListener() {
                            @Override
                            public void onLoadingCompleted(String imageUri, final View view, Bitmap loadedImage) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                if (loadedImage != null) {
                                    params.width = CommonUtils.getScreenWidth(getActivity());
                                    // Keeps the bitmap's aspect ratio at full screen width.
                                    // Multiplying before dividing keeps integer precision: a
                                    // 1500x311 bitmap on a 1080 px screen gives 1080*311/1500 =
                                    // 223.
                                    params.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                                }
                                view.setLayoutParams(params);
                                ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        });

                // On the image path the pager is built at once, without waiting for the banner
                // bitmap to load.
                initPageView();
            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The live banner is built only while the fragment still has a context.
                        if(getContext() != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBanner = new LiveBannerView(getContext());
                            if (null != jsonObject) {
                                final JSONObject value = jsonObject.optJSONObject("value");
                                if (null != jsonObject && null != value) {
                                    // A JSON "value" object replaces the static banner image with
                                    // a full-width live banner inside banner_layout.
                                    bannerImage.setVisibility(View.GONE);
                                    liveBanner.updateBannerTitle(value);
                                    liveBanner.setLayoutParams(params);
                                    RelativeLayout layout = (RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout);
                                    layout.addView(liveBanner);
                                }
                            }
                        }

                        // The pager is built after the response whether or not a live banner was
                        // added, and also on failure, where the static image view stays.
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
            }
        } else {
            // Without a banner URL, the pager is set up directly.
            initPageView();
        }

        // When opened from My Deals with grocery upsell items already in the cart, the first such
        // item becomes the selected cart item. The quantity stored for its first frame-upsell key
        // is shown as the current quantity.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.GROCERY) != null
                && MDCart.getInstance().getUpsellItems(ProductType.GROCERY).size() > 0) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance()
                    .getUpsellItems(ProductType.GROCERY).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            String skuKey = selectedCartItem.getFrameUpsellList(ProductType.GROCERY).get(0);
            quantityText.setText("" + selectedCartItem.getFrameUpsellQuantity(skuKey));
        }

        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog dialog = new ValuePickerDialog();
                dialog.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int positionOrCount, String size) {
                        // Only the chosen count is kept; the size string from the picker is
                        // ignored in count mode.
                        quantityText.setText(positionOrCount + "");
                    }
                });

                Bundle args = new Bundle();
                // The current quantity text is passed as the preselected count, so the text must
                // parse as an integer or parseInt throws NumberFormatException.
                args.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                args.putString("type", "count");
                dialog.setArguments(args);
                dialog.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label doubles as a toggle: while it reads the no-thanks string it declines
                // the upsell, and any other text makes it remove the added order. Declining with a
                // selected cart item asks for confirmation first; without one it refuses the
                // upsell directly.
                if(getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString()))
                {
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                        }
                    } else {
                        if (getActivity() instanceof UpsellViewCallback) {
                            ((UpsellViewCallback) getActivity()).refuseUpsell();
                        }
                    }
                }
                else
                {
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doAddOrder always returns true, so the screen advances even when the quantity is
                // zero and nothing was stored.
                doAddOrder();

                if (getActivity() instanceof UpsellViewCallback) {
                    ((UpsellViewCallback)getActivity()).GotoNext();
                }
            }
        });

        // Restores the added state for items already in the cart: the add controls are disabled
        // and the checkout state is recomputed from the stored quantities.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.GROCERY) != null
                && MDCart.getInstance().getUpsellItems(ProductType.GROCERY).size() > 0) {
            addedToOrder = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }

        return rootView;
    }

    /**
     * Before anything is added, the quantity and purchase controls are usable only once a cart
     * item is selected. After an add, the disabled state set by updateAddToOrderButton is kept.
     */
    private void updateControlsEnabled() {
        if (!addedToOrder) {
            quantityText.setEnabled(selectedCartItem != null);
            quantityLabel.setEnabled(selectedCartItem != null);
            quantityLayout.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    protected void initPageView()
    {
        // Clamps a stale page index, for example currentPage 3 with two cart items resets to 0. An
        // empty cart also resets to 0.
        if (currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }
        refreshPageAdapter();
    }

    private void refreshPageAdapter()
    {
        List<String> pagesData = new ArrayList<>();
        List<MDCartItem> datas = cartItems;
        for (int index=0; index<datas.size(); index++) {
            // One preview string per cart item, in cart order, so page positions match cart item
            // indexes.
            pagesData.add(datas.get(index).getPreview());
        }
        UpsellPagerAdapter pageAdapter = new UpsellPagerAdapter(pagesData);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(currentPage);

        // The transparent colour is replaced by the resource background set next, which is the one
        // that remains.
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }

    @Override
    protected List<MDCartItem> initDatas() {
        // The cart's item list becomes the pager's source for initPageView and refreshPageAdapter.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public boolean doAddOrder()
    {
        MDCartItem cartItem = selectedCartItem;
        MyDealsProductFactory.Sku currentSKU = skuInfo;
        // Expects a selected cart item and a numeric quantity text; parseInt throws on anything
        // else.
        int count = Integer.parseInt(quantityText.getText().toString());

        if (count > 0) {
            // slotLayouts[0] must already hold the photo slot built by initOverlayControls, and
            // its image view's mask helper is stored with the count under the current SKU key.
            ImageTouchView imgView = (ImageTouchView)(slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image));
            cartItem.setPCUCountAndEditInfo(currentSKU.getKey(), count, imgView.getMaskHelper());

            addedToOrder = true;
            updateAddToOrderButton();
        }

        // The checkout state is recomputed even when a zero count stored nothing.
        updateNothanksContinueButton();
        // Registering here lets the manager later call cleanSelectedUpsellItem for this added
        // order.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);

        return true;
    }

    public void doRemoveOrder()
    {
        if (selectedCartItem == null) {
            // Falls back to the manager's selected cart item when this screen has none yet.
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }

        MDCartItem cartItem = selectedCartItem;
        MyDealsProductFactory.Sku currentSKU = skuInfo;

        if (currentSKU != null) {
            cartItem.deletePCUCountAndEditInfo(currentSKU.getKey());
        }

        addedToOrder = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();

        // Unregisters so the manager no longer asks this screen to clean an order that is gone.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateNothanksContinueButton()
    {
        MDCartItem cartItem = selectedCartItem;
        int count = 0;

        if(cartItem != null) {
            for (MyDealsProductFactory.Sku sku : skuList) {
                // Sums quantities across every SKU key, for example 2 for one key and 1 for
                // another gives 3, which enables checkout.
                count += cartItem.getFrameUpsellQuantity(sku.getKey());
            }
        }

        if (count > 0) {
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            // With nothing ordered, the label is reset to the no-thanks text so its click declines
            // again. In the positive branch the text is left as it is.
            noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    /**
     * Toggles purchase, quantity and photo-slot controls together: enabled while nothing is added,
     * disabled after an add.
     */
    public void updateAddToOrderButton()
    {
        MDCartItem cartItem = selectedCartItem;

        if (!addedToOrder) {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            // slotLayouts is created in initOverlayControls, so before that this access can throw.
            // The catch keeps the other controls' new state in place.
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
    public void initOverlayControls(final ViewGroup group, UpsellTemplate upsellTemplate, int smallPadding, int smallMargin, final int index) {
        // A missing container leaves the slot untouched.
        if(group == null) {
            return;
        }

        final ViewGroup selectBox = (ViewGroup)group.findViewById(AppResources.Id.select_size_box);
        final ProgressBar loadingView = (ProgressBar)group.findViewById(AppResources.Id.loading);
        FrameLayout selectContent = (FrameLayout) selectBox.findViewById(AppResources.Id.temp_bg_frame);
        // Margins and paddings are doubled to cover both sides. A 1000 px wide group with a small
        // padding of 8 and a small margin of 10 gives a box width of 1000 - 16 - 20 = 964.
        int DEFAULT_MARGIN_double =  smallMargin * 2;
        int DEFAULT_PADDINGS = smallPadding * 2;

        // measure the container
        int measuredWidth = group.getMeasuredWidth();
        int measuredHeight = group.getMeasuredHeight();
        int selectBoxWidth = measuredWidth - DEFAULT_PADDINGS - DEFAULT_MARGIN_double;
        int selectBoxHeight = measuredHeight - DEFAULT_PADDINGS - DEFAULT_MARGIN_double;

        // calculate rect size
        float width = upsellTemplate.widthValue;
        float height = upsellTemplate.heightValue;
        // The template's size is scaled by the factor from getScaleForFitCenter for the box size;
        // the same factor later converts crop-rect units to pixels.
        float scale = CommonUtils.getScaleForFitCenter(selectBoxWidth, selectBoxHeight, (int) width, (int) height);
        float scaledWidth = width * scale;
        float scaledHeight = height * scale;

        // remove any previous photo view
        for (int i=0; i<selectContent.getChildCount(); i++) {
            View item = selectContent.getChildAt(i);
            // Only an exact CustomPhotoView match is removed, and only the first one. Breaking
            // right away also avoids skipping a child after the index shift.
            if (item.getClass().equals(CustomPhotoView.class)) {
                selectContent.removeView(item);
                break;
            }
        }

        // size the select box around the template
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)selectBox.getLayoutParams();
        params2.width = (int) ((scaledWidth + DEFAULT_MARGIN_double));
        params2.height = (int) (scaledHeight + DEFAULT_MARGIN_double);
        selectBox.setLayoutParams(params2);
        // The box stays hidden behind the spinner until the background bitmap loads; a null bitmap
        // leaves it hidden.
        selectBox.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        if(null == slotLayouts) {
            // A single slot is allocated, so index is expected to be 0.
            slotLayouts = new LinearLayout[1];
        }
        final ImageView bgView = (ImageView)group.findViewById(AppResources.Id.select_size_tshirt_bg);

        // set background image
        final String tshirtImagePath = upsellTemplate.imageUri;
        ImageCacheManager.getInstance().loadImage(tshirtImagePath, bgView, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (null != loadedImage) {
                    selectBox.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
        bgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        selectContent.setVisibility(View.GONE);
        final ImageTouchView addImageView = (ImageTouchView) group.findViewById(AppResources.Id.select_size_tshirt_add_image);
        addImageView.setVisibility(View.VISIBLE);

        // set image position and size
        RectF rect = new RectF(upsellTemplate.cropRect);
        float wStep = 0;
        float hStep = 0;
        float w = (float) skuInfo.getSafe_area_rectangle_w();
        float h = (float) skuInfo.getSafe_area_rectangle_h();
        float wMargin = (float) (skuInfo.getSafe_area_rectangle_x() * 2.0);
        float hMargin = (float) (skuInfo.getSafe_area_rectangle_y() * 2.0);
        if (0 != w) {
            // wStep and hStep convert safe-area units into crop-rect units; a zero safe-area width
            // or height leaves the step at 0 and skips the division.
            wStep = upsellTemplate.cropRect.width() / w;
        }
        if (0 != h) {
            hStep = upsellTemplate.cropRect.height() / h;
        }

        // Widens the crop rect by the safe-area margin, centred, then scales it to pixels. A crop
        // width of 200, a safe width of 100 and a safe x of 10 give wStep 2 and wMargin 20, so the
        // width is (200 + 40) * scale and the left margin is (left - 20) * scale.
        final FrameLayout.LayoutParams addLayoutParams = new FrameLayout.LayoutParams((int)((rect.width() + wStep * wMargin) * scale), (int)((rect.height() + hStep * hMargin) * scale));
        addLayoutParams.leftMargin = (int)((rect.left - wStep * wMargin / 2) * scale);
        addLayoutParams.topMargin = (int)((rect.top - hStep * hMargin / 2) * scale);
        addLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The add image's parent is cast to LinearLayout and becomes the slot that doAddOrder and
        // updateAddToOrderButton read.
        slotLayouts[index] = (LinearLayout) addImageView.getParent();
        slotLayouts[index].setVisibility(View.VISIBLE);
        slotLayouts[index].setLayoutParams(addLayoutParams);
        // The photo slot can be tapped only while no cart item is selected.
        if(selectedCartItem != null) {
            slotLayouts[index].setEnabled(false);
            slotLayouts[index].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            slotLayouts[index].setEnabled(true);
            slotLayouts[index].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }
        if(null == selectedCartItem)
        {
            // An empty slot shows the add-photo placeholder, and tapping it opens the
            // single-choice photo picker for this slot's size.
            LinearLayout layout = (LinearLayout) addImageView.getParent();
            layout.setBackgroundColor(Color.TRANSPARENT);
            addImageView.setImageResource(AppResources.DiecutResources.pcu_add_photo_l);
            View view = layout.findViewById(AppResources.Id.txt_add_image);
            view.setVisibility(View.INVISIBLE);
            ((TextView) layout.findViewById(AppResources.Id.txt_add_image)).setText("");
            slotLayouts[index].setEnabled(true);
            slotLayouts[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, group, addImageView, addLayoutParams);
                }
            });
            group.findViewById(AppResources.Id.txt_add_image).setVisibility(View.VISIBLE);
        } else {
            // A selected cart item loads its photo into the slot with the second spinner instead
            // of offering the picker.
            loadingSelectedPhoto(group, addImageView, (ProgressBar) group.findViewById(AppResources.Id.loading2), addLayoutParams, false);
        }
    }

    /**
     * Builds the edit info for the chosen photo and applies it to the image view.
     * @param sku
     * @param bitmap
     * @param group
     * @param params
     * @param imgView
     * @param oldImage
     * */
    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap bitmap, ViewGroup group, ViewGroup.LayoutParams params, ImageTouchView imgView, boolean oldImage) {
        // The SKU's width and height strings are parsed as floats, and a non-numeric value throws
        // NumberFormatException. For 8.5 by 11 the area passed is (int) 93.5 = 93 and the rounded
        // sizes are 9 and 11.
        SizeTypeController.SizeDescription sizeDescription = SizeTypeController.createSizeDescription("GrocerySize", (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())), Math.round(Float.valueOf(sku.getSizeWidth())), Math.round(Float.valueOf(sku.getSizeHeight())), Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 200);
        // The edit helper is built from the size key, the print size, the slot's layout size and
        // the bitmap's pixel size, and selectedCartItem must be set for this call.
        MDPhotoEditHelper photoEdit = selectedCartItem.initEditInfo_PCU(sizeDescription.sizeKey, new SizeF(sizeDescription.widthInches, sizeDescription.heightInches),
                new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
        // Saved edit info for this SKU is reapplied, so a previously placed crop reappears instead
        // of the default placement.
        if (null != selectedCartItem && null != selectedCartItem.getFrameEditInfo(sku.getKey())) {
            photoEdit.setRelativeMeta(selectedCartItem.getFrameEditInfo(sku.getKey()));
        }
        configureImageView(imgView, photoEdit, group, params);
    }

    /**
     * Marks the order for removal on the next resume.
     * */
    @Override
    public void cleanSelectedUpsellItem() {
        removeOrderPending = true;
    }

    /**
     * A no-op here; this screen drives checkout through its callbacks in
     * updateNothanksContinueButton.
     */
    @Override
    public void checkoutEnable(boolean enabled) {
    }
}

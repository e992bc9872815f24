/*
 * Shows a T-shirt upsell screen with style radio buttons, size and quantity pickers, a banner and
 * a preview pager whose page-0 overlay places the user's photo inside the shirt's print area.
 * onCreateView reads the SKUs from MyDealsUpsellManager, restores an earlier choice from MDCart
 * when opened from My Deals, and builds the pager through initPageView only once the banner branch
 * has finished. Checking a style stores its SKU in skuInfo and rebuilds the overlay through
 * updateCurrentOverlay and initOverlayControls. Purchase runs doAddOrder, which writes the count
 * and photo edit info to the selected cart item, locks the inputs through orderPlaced and
 * registers this screen as the clean listener. cleanSelectedUpsellItem only sets
 * removeOrderPending, and onResume then runs doRemoveOrder.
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
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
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
import com.zalrolix.views.PromoWebDialog;
import com.zalrolix.views.ValuePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class TshirtUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {

    private TextView sizeChartView;
    private TextView sizeView;
    private TextView quantityView;
    private TextView noThanksView;
    private Button purchaseButton;
    private ImageView imageBanner;
    /**
     * Photo containers, one slot per pager page that initOverlayControls has built; the array
     * grows to fit the page index, and only slot 0 is read by the order and enable logic.
     */
    private LinearLayout[] photoLayouts;

    private RadioGroup frameButtonsGroup;
    /**
     * Indexed by the position parsed from each style key, not by map order, so a slot stays null
     * when no key claims it.
     */
    private RadioButton[] styleButtons;
    private List<MyDealsProductFactory.Sku> skuList;
    /**
     * Style keys of the form "name++position" mapped to their SKUs; the first SKU in each list
     * becomes the tag of that style's button.
     */
    private HashMap<String, ArrayList<MyDealsProductFactory.Sku>> skuMapForTShirt;
    private ArrayList<String> sizeList;

    private MyDealsProductFactory.Sku selectedSku;
    private static final String TAG = TshirtUpsellFragment.class.getSimpleName();
    /**
     * True once a T-shirt order is held by the selected cart item; while set,
     * updateAddToOrderButton keeps every input disabled and updateEnabledState leaves them alone.
     */
    private boolean orderPlaced = false;
    /**
     * Set by cleanSelectedUpsellItem so the removal runs in onResume rather than inside the
     * manager's callback.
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
        // Reapplied on each resume so that, before any order, quantity and purchase stay disabled
        // until a cart item is selected.
        updateEnabledState();
        if(removeOrderPending) {
            // The flag is cleared only after doRemoveOrder returns, so a clean request that
            // arrived while paused is applied once.
            doRemoveOrder();
            removeOrderPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_tshirt, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        MDActivity mdActivity = (MDActivity) getActivity();
        mdActivity.setTitle(AppResources.Id.editor_bar_title, AppResources.DialogTextId.UPSELL_TITLE);
        // When the product check fails the activity is finished and the bare root view is
        // returned, so nothing after this point may assume the fields below are set.
        if (!checkProductValidation()) {
            if (getActivity() != null)
                getActivity().finish();
            return rootView;
        }
        skuList = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        skuMapForTShirt = MyDealsUpsellManager.getInstance().getProductInfo().getSkuMapForTShirt();
        sizeList = MyDealsUpsellManager.getInstance().getProductInfo().getSizeForTShirt();
        imageBanner = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), imageBanner);

        frameButtonsGroup = (RadioGroup) rootView.findViewById(AppResources.Id.layout_frame_buttons);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);

        sizeView = (TextView) rootView.findViewById(AppResources.Id.choose_size);
        quantityView = (TextView) rootView.findViewById(AppResources.Id.choose_quantity);
        noThanksView = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
        sizeChartView = (TextView) rootView.findViewById(AppResources.Id.tv_size_chart);
        purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);

        // One radio button slot per style key; the layout offers three style buttons.
        int size = skuMapForTShirt.size();
        styleButtons = new RadioButton[size];
        String defKey = MyDealsUpsellManager.getInstance().getDefKey();
        boolean restoredFromCart = false;
        // Reopening from My Deals restores the first T-shirt upsell item in the cart: its first
        // frame key replaces the manager's default key and its stored quantity fills the quantity
        // field.
        if (fromMyDeals) {
            if((MDCart.getInstance().getUpsellItems(ProductType.TSHIRT) != null) && (MDCart.getInstance().getUpsellItems(ProductType.TSHIRT).size() > 0)) {
                MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.TSHIRT).get(0));
                selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
                defKey = selectedCartItem.getFrameUpsellList(ProductType.TSHIRT).get(0);
                quantityView.setText("" + selectedCartItem.getFrameUpsellQuantity(defKey));
                restoredFromCart = true;
            }
        }
        // Picks the SKU whose key matches defKey, falling back to the first SKU, so skuList must
        // not be empty.
        for (MyDealsProductFactory.Sku sku : skuList) {
            if(defKey.equals(sku.getKey())) {
                selectedSku = sku;
                break;
            }
        }
        if(selectedSku == null) {
            selectedSku = skuList.get(0);
        }
        //get default tshirt info
        for(MyDealsProductFactory.Sku sku : skuList) {
            if(!restoredFromCart && sku.isDefault()) {
                selectedSku = sku;
                break;
            }
        }
        String tempUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(tempUrl)) {
            // A URL ending in jpg, jpeg or png is loaded as an image; any other URL is fetched as
            // JSON and rendered as a live banner.
            if(tempUrl.endsWith("jpg") || tempUrl.endsWith("jpeg") || tempUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl(), imageBanner, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                        RelativeLayout.LayoutParams vp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (bitmap != null) {
                            // Stretches the banner to screen width and keeps the bitmap's aspect:
                            // a 1200x400 bitmap on a 1080-pixel screen gets height 1080*400/1200 =
                            // 360.
                            vp.width = CommonUtils.getScreenWidth(getActivity());
                            vp.height = CommonUtils.getScreenWidth(getActivity()) * bitmap.getHeight() / bitmap.getWidth();
                        }
                        view.setLayoutParams(vp);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // The pager is built only after the banner's final size is set, in every
                        // branch here, on failure and when no banner URL exists.
                        initPageView();
                    }
                });
            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(tempUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(getContext() != null) {
                            RelativeLayout.LayoutParams vp =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView banner = new LiveBannerView(getContext());
                            if (null != response) {
                                // The banner replaces the image view only when the response holds
                                // a "value" object; otherwise the image view stays and only the
                                // pager is built.
                                JSONObject actual = response.optJSONObject("value");
                                if (response != null && actual != null) {
                                    imageBanner.setVisibility(View.GONE);
                                    banner.updateBannerTitle(actual);
                                    banner.setLayoutParams(vp);
                                    RelativeLayout layout = (RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout);
                                    layout.addView(banner);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        initPageView();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        } else
            initPageView();

        int[] styleButtonIds = new int[]{
                AppResources.Id.button_style_1,
                AppResources.Id.button_style_2,
                AppResources.Id.button_style_3,
        };
        // With two or fewer style keys the third button is hidden.
        if(styleButtons.length <=2) {
            rootView.findViewById(AppResources.Id.button_style_3).setVisibility(View.GONE);
        }
        Iterator it = skuMapForTShirt.keySet().iterator();

        for (int index = 0; index < styleButtons.length; index++) {
            String key = it.next().toString();

            // StringTokenizer treats each '+' as a delimiter and skips empty tokens, so
            // "Classic++1" yields "Classic" and "1"; a key without a second token throws
            // NoSuchElementException here, outside the try below.
            StringTokenizer st = new StringTokenizer(key, "++");
            String nameInfo = st.nextToken();
            String t = st.nextToken();
            int pos = index;
            // A position of "-1" keeps the map's iteration index; any other value picks the button
            // slot directly, so "Classic++2" goes to the third button.
            if(t != null && !t.equals("-1"))
                pos = Integer.parseInt(t);

            RadioButton button = (RadioButton) rootView.findViewById(styleButtonIds[pos]);
            try {
                if (index <= styleButtons.length) {
                    styleButtons[pos] = button;
                    styleButtons[pos].setTag(skuMapForTShirt.get(key).get(0));
                    styleButtons[pos].setText(nameInfo);

                    styleButtons[pos].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                            if (state) {
                                // Checking a style makes its first SKU the current skuInfo and
                                // rebuilds the visible overlay with that style's shirt image.
                                skuInfo = (MyDealsProductFactory.Sku) compoundButton.getTag();
                                updateCurrentOverlay(true);
                            }
                        }
                    });
                } else
                    button.setVisibility(View.GONE);
            } catch (Exception e){
                e.printStackTrace();
                button.setVisibility(View.GONE);
            }
        }
        // A single style needs no choice, and INVISIBLE keeps the group's space in the layout.
        if (skuMapForTShirt.size() == 1) {
            frameButtonsGroup.setVisibility(View.INVISIBLE);
        }

        rootView.findViewById(AppResources.Id.tshirt_choose_layout).setVisibility(View.VISIBLE);;

        // SKU button names have the form "style|size", so "Classic|M" shows "M" when "M" is in
        // sizeList; names without a '|' throw, are logged and skipped, and if nothing matches the
        // size field keeps its layout text.
        for (String pSize : sizeList) {
            try{
                if (!selectedSku.getButtonName().split("\\|")[1].equals(pSize)) {
                    continue;
                }
                sizeView.setText(pSize);

            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            break;
        }
        sizeChartView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        sizeChartView.getPaint().setAntiAlias(true);
        // The underlined size chart link opens a cancelable web dialog on the size chart URL
        // string resource.
        sizeChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PromoWebDialog promoWebDialog = new PromoWebDialog(getActivity(), false) {

                    @Override
                    protected String getUrl () {
                        String url = getString(AppResources.DialogTextId.URL_Size_Chart);
                        return getString(AppResources.DialogTextId.URL_Size_Chart);
                    }
                };
                promoWebDialog.setCancelable(true);
                promoWebDialog.show();
            }
        });
        // The size picker gets the full size list and the current size, and its result is written
        // back as the field's text, which doAddOrder later joins with the style name to find the
        // SKU.
        sizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog valuePickerDialog = new ValuePickerDialog();
                valuePickerDialog.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int value, String size) {
                        sizeView.setText(size);
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("size_list", sizeList);
                bundle.putString("size", sizeView.getText().toString());
                bundle.putString("type", "size");
                bundle.putString("info_btn", getString(AppResources.DialogTextId.URL_Size_Chart));
                valuePickerDialog.setArguments(bundle);
                valuePickerDialog.setDialogTitle(getString(AppResources.DialogTextId.strSize));
                valuePickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        quantityView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ValuePickerDialog valuePickerDialog = new ValuePickerDialog();
                valuePickerDialog.setResultListener(new ValuePickerDialog.ResultListener() {

                    @Override
                    public void onResult(int value, String type) {
                        quantityView.setText("" + value);
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("size_list", sizeList);
                // The quantity field's text must parse as an integer when the picker opens; the
                // chosen value is written back as text.
                bundle.putInt("count", Integer.parseInt(quantityView.getText().toString()));
                bundle.putString("type", "count");
                valuePickerDialog.setArguments(bundle);
                valuePickerDialog.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                valuePickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        noThanksView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksView.getPaint().setAntiAlias(true);
        noThanksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link acts on its current text: while it reads the no-thanks string, a
                // selected cart item gets the cancel dialog and no cart item declines the upsell;
                // any other text removes the placed order.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksView.getText().toString())) {
                    // show dialog
                    if(selectedCartItem != null) {
                        if(getActivity() instanceof UpsellViewCallback)
                            ((UpsellViewCallback) getActivity()).showCancelDlg();
                    } else {
                        if(getActivity() instanceof UpsellViewCallback)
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
                // The order is written before the activity is asked to move on.
                doAddOrder();
                if(getActivity() instanceof UpsellViewCallback)
                    ((UpsellViewCallback) getActivity()).GotoNext();
            }
        });

        // Checks the first non-null style button whose text starts the selected SKU's button name,
        // which fires the listener above and loads that style's overlay.
        for(RadioButton button : styleButtons) {
            if(button != null && selectedSku.getButtonName().startsWith(button.getText().toString())) {
                button.setChecked(true);
                break;
            }
        }
        // A T-shirt item already in the cart counts as placed, so the inputs are locked and the
        // checkout state follows the stored quantities.
        if ((fromMyDeals) && ((MDCart.getInstance().getUpsellItems(ProductType.TSHIRT) != null) && (MDCart.getInstance().getUpsellItems(ProductType.TSHIRT).size() > 0))) {
            orderPlaced = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }

        return rootView;
    }

    /**
     * Only acts before an order; once placed, updateAddToOrderButton owns the enabled state.
     */
    private void updateEnabledState() {
        if(!orderPlaced) {
            quantityView.setEnabled(selectedCartItem != null);
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    /**
     * Resets to page 0 when the remembered page is past the end of the cart item list, then
     * rebuilds the pager.
     */
    protected void initPageView() {
        if (currentPage >= cartItems.size()) {
            setCurrentItem(0);
        }
        initPreviewPager();
    }

    /**
     * Builds the pager from one preview per cart item, in cart order.
     */
    private void initPreviewPager() {
        List<String> list = new ArrayList<String>();
        List<MDCart.MDCartItem> cartItems = this.cartItems;

        for (int index = 0; index < cartItems.size(); index++) {
            list.add(cartItems.get(index).getPreview());
        }
        UpsellFragment.UpsellPagerAdapter upsellPagerAdapter = new UpsellFragment.UpsellPagerAdapter(list);
        viewPager.setAdapter(upsellPagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);

    }

    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        // Stores the cart's item list in cartItems as well as returning it, so initPageView and
        // initPreviewPager read the same list.
        return cartItems = MDCart.getInstance().getItems();
    }

    /**
     * For the checked style, the SKU is found by the button name "style|size", so "Classic" with
     * size "M" looks for "Classic|M"; without a match the style's tag SKU is used. A quantity of
     * zero writes nothing and leaves orderPlaced false. The photo edit info comes from the image
     * view in page 0's photo layout. Registering as the clean listener lets the manager later ask
     * for removal through cleanSelectedUpsellItem. The result is always true.
     */
    @Override
    public boolean doAddOrder() {
        MDCart.MDCartItem cartItem = selectedCartItem;
        for(RadioButton button : styleButtons) {
            if(button != null && button.isChecked()) {
                String name = button.getText() +"|"+ sizeView.getText();
                MyDealsProductFactory.Sku sku = (MyDealsProductFactory.Sku) button.getTag();
                for(MyDealsProductFactory.Sku sk : skuList) {
                    if(name.equals(sk.getButtonName())) {
                        sku = sk;
                        break;
                    }
                }
                int quantity = Integer.parseInt(quantityView.getText().toString());
                if (quantity > 0) {
                    ImageTouchView imageView = (ImageTouchView) photoLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image);
                    cartItem.setPCUCountAndEditInfo(sku.getKey(), quantity, imageView.getMaskHelper());
                    orderPlaced = true;
                    updateAddToOrderButton();
                }
            }
        }
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);

        return true;
    }

    /**
     * Falls back to the manager's selected cart item when none is held, then removes the SKU found
     * by the same "style|size" lookup as doAddOrder. orderPlaced is cleared whenever a style is
     * checked, even if nothing was stored, and the clean listener is dropped.
     */
    public void doRemoveOrder() {
        if(selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        }
        MDCart.MDCartItem cartItem = selectedCartItem;
        for(RadioButton button : styleButtons) {
            if(button != null && button.isChecked()) {
                String name = button.getText() +"|"+ sizeView.getText();
                MyDealsProductFactory.Sku sku = (MyDealsProductFactory.Sku) button.getTag();
                for(MyDealsProductFactory.Sku sk : skuList) {
                    if(name.equals(sk.getButtonName())) {
                        sku = sk;
                        break;
                    }
                }
                if(sku != null) {
                    cartItem.deletePCUCountAndEditInfo(sku.getKey());
                }
                orderPlaced = false;
                updateAddToOrderButton();
            }
        }
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    /**
     * Sums the stored upsell quantity over every SKU of the selected cart item: with 2 of one size
     * and 0 of another the total is 2 and checkout is enabled; a total of 0 resets the link to the
     * no-thanks text and disables checkout.
     */
    public void updateNothanksContinueButton() {
        MDCart.MDCartItem cartItem = selectedCartItem;
        int totalQuantity = 0;
        for(MyDealsProductFactory.Sku sku : skuList) {
            totalQuantity += cartItem.getFrameUpsellQuantity(sku.getKey());
        }
        if (totalQuantity > 0) {
            noThanksView.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksView.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            noThanksView.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(false);
        }
    }

    /**
     * Enables every input when no order is placed and disables them all once it is, so the user
     * must remove the order before changing style, size, quantity or photo.
     */
    public void updateAddToOrderButton() {
        MDCart.MDCartItem cartItem = selectedCartItem;
        if (!orderPlaced) {
            purchaseButton.setEnabled(true);
            sizeView.setEnabled(true);
            quantityView.setEnabled(true);

            try {
                // photoLayouts exists only once initOverlayControls has run, so a failure here is
                // caught and logged and the remaining inputs are still updated.
                photoLayouts[0].setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for(RadioButton button : styleButtons) {
                if(button != null) {
                    button.setEnabled(true);
                }
            }
        } else {
            purchaseButton.setEnabled(false);
            sizeView.setEnabled(false);
            quantityView.setEnabled(false);

            try {
                photoLayouts[0].setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for(RadioButton button : styleButtons) {
                if(button != null) {
                    button.setEnabled(false);
                }
            }
        }
    }

    /**
     * Lays out the overlay for page i: the template is scaled to fit the padded overlay, the shirt
     * image for the current skuInfo is shown in a box sized to it, and the photo container is
     * placed over the template's crop rectangle. The overlay must already be measured, since its
     * measured size drives every dimension. Only page 0 gets the cart photo or the photo picker.
     */
    @Override
    public void initOverlayControls(final ViewGroup overlay, UpsellTemplate temp, int paddingLeft, int paddingTop, final int i) {

        if (overlay == null) {
            return;
        }
        final ViewGroup selectSizeBox = (ViewGroup) overlay.findViewById(AppResources.Id.select_size_box);
        final ProgressBar progressBar = (ProgressBar)overlay.findViewById(AppResources.Id.loading);
        FrameLayout frameLayout = (FrameLayout) selectSizeBox.findViewById(AppResources.Id.temp_bg_frame);
        int borderPadding = 0;
        // Both paddings are subtracted twice from each dimension: a 1000-pixel overlay with
        // paddings 20 and 30 leaves 1000 - 40 - 60 = 900.
        int fullWidth = overlay.getMeasuredWidth() - paddingLeft * 2 - paddingTop * 2;
        int fullHeight = overlay.getMeasuredHeight() - paddingLeft * 2 - paddingTop * 2;
        float imageWidth = (float) temp.widthValue;
        float imageHeight = (float) temp.heightValue;
        float fsize = CommonUtils.getScaleForFitCenter(fullWidth, fullHeight, (int) imageWidth, (int) imageHeight);

        imageWidth *= fsize;
        imageHeight *= fsize;
        // Drops the first CustomPhotoView child so a rebuild does not stack a second photo view.
        for(int j = 0; j < frameLayout.getChildCount(); j++) {
            View child = frameLayout.getChildAt(j);
            if(child.getClass().equals(CustomPhotoView.class)) {
                frameLayout.removeView(child);
                break;
            }
        }
        //set the selectorbox size
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();
        fp.width = (int) (imageWidth + paddingTop * 2);
        fp.height = (int) (imageHeight + paddingTop * 2);
        selectSizeBox.setLayoutParams(fp);

        final ImageView backgroundView = (ImageView) overlay.findViewById(AppResources.Id.select_size_tshirt_bg);

        selectSizeBox.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The array is grown to i + 1 slots so any page index fits, keeping the layouts already
        // stored.
        if (photoLayouts == null)
            photoLayouts = new LinearLayout[1];
        if (i >= photoLayouts.length)
            photoLayouts = Arrays.copyOf(photoLayouts, i + 1);

        // The view is tagged with the requested URL so a load that finishes after a style change
        // is ignored unless its URL still matches or is a file URL.
        backgroundView.setTag(skuInfo.getFrameLUrl());
        backgroundView.setImageBitmap(null);
        if(overlayCache == null) {
            // The cache holds one shirt image per style key, or 3 when the map is empty.
            overlayCache = new androidx.collection.LruCache<>(skuMapForTShirt.size() <= 0 ? 3 : skuMapForTShirt.size());
        }
        if(overlayCache.get(skuInfo.getFrameLUrl()) == null) {
            ImageCacheManager.getInstance().displayImage(skuInfo.getFrameLUrl(),
                    new com.nostra13.universalimageloader.core.assist.ImageSize(1500, 500), new ImageView(getActivity()), -1, new ImageCacheManager.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                    if (url.equals(backgroundView.getTag()) || url.startsWith("file:")) {
                        // The box and spinner switch only for a non-null bitmap, so a failed load
                        // leaves the spinner showing.
                        if(bitmap != null) {
                            selectSizeBox.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                        backgroundView.setImageBitmap(bitmap);
                        if(overlayCache != null)
                            overlayCache.put(url, bitmap);
                    }
                }
            });
        } else {
            selectSizeBox.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            backgroundView.setImageBitmap(overlayCache.get(skuInfo.getFrameLUrl()));
        }

        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // borderPadding is zero, so the photo area is the crop rectangle scaled by fsize: a crop
        // starting at 100,60 with fsize 0.5 gets margins 50 and 30.
        imageWidth = (temp.cropRect.width() * fsize) + borderPadding * 2;
        imageHeight = (temp.cropRect.height() * fsize) + borderPadding * 2;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) imageWidth, (int) imageHeight);
        params.leftMargin = (int) (temp.cropRect.left * fsize - borderPadding * 2);
        params.topMargin = (int) (temp.cropRect.top * fsize - borderPadding * 2);
        params.gravity = Gravity.TOP | Gravity.LEFT;


        frameLayout.setVisibility(View.GONE);
        ImageTouchView imageView = (ImageTouchView)  overlay.findViewById(AppResources.Id.select_size_tshirt_add_image);
        imageView.setVisibility(View.VISIBLE);
        photoLayouts[i] = (LinearLayout)imageView.getParent();
        photoLayouts[i].setVisibility(View.VISIBLE);
        photoLayouts[i].setLayoutParams(params);
        // An existing cart item locks the photo area, since its photo comes from the cart rather
        // than from the picker.
        if (selectedCartItem != null) {
            photoLayouts[i].setEnabled(false);
            photoLayouts[i].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            photoLayouts[i].setEnabled(true);
            photoLayouts[i].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
        }
        // Only page 0 gets the photo picker or the cart photo. photoLayouts holds one layout per
        // page built.
        if (i == 0) {
            if (selectedCartItem != null) {
                final ProgressBar p = (ProgressBar) overlay.findViewById(AppResources.Id.loading2);
                loadingSelectedPhoto(overlay, imageView, p, params, false);
            } else {
                LinearLayout parent = (LinearLayout) imageView.getParent();
                // With no cart item, the page shows the add-photo placeholder filling the
                // container, and tapping the container opens a single-choice picker that rejects
                // duplicates.
                parent.setBackgroundColor(0);
                imageView.setImageResource(AppResources.DiecutResources.pcu_add_photo_tshirt);


                parent.findViewById(AppResources.Id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView) parent.findViewById(AppResources.Id.txt_add_image)).setText("");
                LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                ip.width = ViewGroup.LayoutParams.MATCH_PARENT;
                ip.height = ViewGroup.LayoutParams.MATCH_PARENT;
                imageView.setLayoutParams(ip);
                photoLayouts[0].setEnabled(true);
                final ImageTouchView imageView1 = imageView;
                photoLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE, overlay, imageView1, params);
                    }
                });
                overlay.findViewById(AppResources.Id.txt_add_image).setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Finds the overlay of the current page by its "select_size_image_container" tag plus page
     * number and rebuilds it from the image currently shown in the photo view. It returns quietly
     * when the overlay, drawable or bitmap is missing; the drawable must be a BitmapDrawable.
     */
    public void updateCurrentOverlay(final boolean enableMoving) {
        final ViewGroup overlay = (ViewGroup)viewPager.findViewWithTag("select_size_image_container" + currentPage);
        if (overlay == null) {
            return;
        }
        ImageView imageView = (ImageView) overlay.findViewById(AppResources.Id.select_size_tshirt_add_image);
        Drawable drawable = imageView.getDrawable();
        if (drawable == null)
            return;
        Bitmap image = ((BitmapDrawable)drawable ).getBitmap();
        if (image == null)
            return;
        // The template is derived from the current bitmap and the product type, then passed to
        // initOverlayControls with the pager's current item as the page index.
        UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(image, null, MyDealsUpsellManager.getInstance().getProductInfo().getType());
        initOverlayControls(overlay, upsellTemplate, horizontalPadding, verticalPadding, viewPager.getCurrentItem());
    }

    /**
     * Places a chosen photo in the overlay. A full placement builds a size description from the
     * SKU's width and height, edit info for the selected cart item sized to the photo area and the
     * bitmap, and configures the image view with it. When update_only is set the current overlay
     * is rebuilt instead. Both branches enlarge the touch area of the photo view.
     */
    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap bitmap, ViewGroup overlay, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean update_only) {

        if (!update_only) {
            // The image view is tagged with the cart item's ID after placement, so a later call
            // for the same item only re-enables the view.
            if ((imageView.getTag() != null) && (imageView.getTag().equals(selectedCartItem.getItemID()))) {
                imageView.setEnabled(true);
                return;
            }
            // For a 10 by 12 SKU the area argument is 120 and the rounded width and height are 10
            // and 12.
            SizeTypeController.SizeDescription sd = SizeTypeController.createSizeDescription("TshirtSize",
                    (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())), Math.round(Float.valueOf(sku.getSizeWidth())),
                    Math.round(Float.valueOf(sku.getSizeHeight())),
                    Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 105);
            UpsellPhotoHelper pHelper = new UpsellPhotoHelper(sd.sizeKey,
                    new SizeF(sd.widthInches, sd.heightInches),
                    new SizeF(params.width, params.height),
                    new RectF(0, 0, 0, 0),
                    new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
            pHelper.setUpsellType(ProductType.TSHIRT);
            configureImageView(imageView, selectedCartItem.initEditInfo_PCU(pHelper,
                    new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false), overlay, params);
            imageView.setTag(selectedCartItem.getItemID());
        } else {
            updateCurrentOverlay(true);
        }
        enlargeTouchArea(overlay.findViewById(AppResources.Id.select_size_box), imageView);

    }

    /**
     * Intentionally empty; checkout state is pushed through callbacks in
     * updateNothanksContinueButton.
     */
    @Override
    public void checkoutEnable(boolean enable) {

    }

    @Override
    public void cleanSelectedUpsellItem() {
        removeOrderPending = true;
    }
}

/*
 * Offers photo-frame upsells for the cart's non-square normal order items: a pager shows each
 * item's preview, and up to three radio buttons, one per product SKU, pick the frame style.
 * onCreateView checks the product, loads a banner as an image or as a JSON-driven live banner,
 * wires the pager, arrows, frame buttons and the add and remove actions, then syncs the controls.
 * A page index is used both as a pager position and as an index into cartItems, so the pager must
 * list items in cartItems order. Quantities chosen on screen are kept per page in
 * frameCountsByItem, and doAddOrder and doRemoveOrder then write to or clear the cart item. After
 * each change, updateAddToOrderButton, updateNothanksContinueButton and updateFrameButtons
 * re-derive button enablement, the "no thanks"/delete text and checkout permission from the
 * current item's cart quantities.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.UpsellPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UpsellPhotoFrameFragment extends DesignMenuScreen {
    private final static String TAG = UpsellPhotoFrameFragment.class.getSimpleName();
    /**
     * Outer key is the page index, inner key is the SKU key. setFramesInMemory stores quantity 1
     * whenever a button becomes checked, doAddOrder reads it (falling back to 1 when absent) and
     * doRemoveOrder drops the key.
     */
    private HashMap<Integer, HashMap<String, Integer>> frameCountsByItem = new HashMap<Integer, HashMap<String, Integer>>(); // key:pageIndex;value:key:frame_style ,value:pcsFrameQuantity
    private RadioGroup frameButtonGroup;
    /**
     * Holds min(skus.size(), 3) buttons. Button i is tagged with skus.get(i), so a button's tag
     * identifies its SKU everywhere else.
     */
    private RadioButton[] frameButtons;
    private Button purchaseButton;
    /**
     * SKU of the most recently checked frame button, set by the button listener.
     */
    private MyDealsProductFactory.Sku selectedSku;
    private ImageView navigationImage;
    private TextView noThanksText;
    /**
     * Product SKUs in button order. Quantity sums in the update methods loop over all of them,
     * including any beyond the three that get buttons.
     */
    private List<MyDealsProductFactory.Sku> skus;
    /**
     * overriding fragment's life cycle stack
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * initialize the view
     * creating fragment's UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout.fragment_upsell_photoframe, container, false);
        ((MDActivity)getActivity()).setTitle(AppResources.Id.editor_bar_title, AppResources.DialogTextId.TITLE_UPSELL_PHOTOFRAME);

        // When validation fails the activity is finished and the bare inflated view is returned,
        // so none of the listeners or fields below are set up.
        if (!this.checkProductValidation()) {
            if(getActivity()!=null) {
                getActivity().finish();
            }
            return rootView;
        }
        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        // Only the first SKU's type decides the background.
        if (skus.get(0).getType() == ProductType.CANVAS_SHIP) {
            rootView.setBackgroundColor(Color.WHITE);
        }

        // initial navigation bar
        navigationImage = (ImageView) rootView
                .findViewById(AppResources.Id.image_navigation);
        // Banner handling: an empty URL builds the pager at once. A URL ending in jpg, jpeg or png
        // is loaded as an image. Any other URL is fetched as JSON for a live banner. The suffix
        // test is case-sensitive, so ".JPG" takes the JSON path.
        this.initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), navigationImage);
        String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (TextUtils.isEmpty(url)) {
            initPageView();
        }else {
            if (url.endsWith("jpg") || url.endsWith("jpeg")|| url.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(url, navigationImage,new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                        // Stretches the image to screen width and keeps its aspect ratio, e.g.
                        // screen 1080, bitmap 600x300 gives height 1080*300/600 = 540. Multiplying
                        // before dividing keeps integer division from truncating the ratio to
                        // zero. With a null bitmap the existing params are reapplied unchanged.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if(bitmap !=null) {
                            params.width = CommonUtils.getScreenWidth(getActivity());
                            params.height = CommonUtils.getScreenWidth(getActivity()) * bitmap.getHeight() / bitmap.getWidth();
                        }
                        view.setLayoutParams(params);
                        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });
            }else {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject res) {
                        // The response arrives asynchronously, so the fragment may be detached by
                        // then. In that case no banner view is added, but the pager is still
                        // rebuilt below.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView bv = new LiveBannerView(getContext());
                            if (res != null) {
                                // Only a response carrying a "value" object replaces the static
                                // navigation image with a LiveBannerView added to banner_layout.
                                JSONObject jsonObject = res.optJSONObject("value");
                                if (res != null && jsonObject != null) {
                                    navigationImage.setVisibility(View.GONE);
                                    bv.updateBannerTitle(jsonObject);
                                    bv.setLayoutParams(params);
                                    RelativeLayout layout = (RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout);
                                    layout.addView(bv);
                                }
                            }
                        }
                        // Runs on both success and failure, rebuilding the pager once the request
                        // settles.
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

        }

        frameButtonGroup = (RadioGroup) rootView.findViewById(AppResources.Id.layout_frame_buttons);

        // Caps the button count at three. For example, 5 SKUs give 3 buttons and 2 SKUs give 2.
        frameButtons = new RadioButton[(skus.size()>=4?3:skus.size())];

        viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (currentPage != position) {
                    // Clamps the position to the last item index so later
                    // cartItems.get(currentPage) calls stay in range.
                    currentPage = position >= cartItems.size() ? cartItems.size() - 1 : position;
                    updateLeftRightBtnVisibility();
                    // If the new page already holds a frame, updateFrameButtons has checked that
                    // SKU's button. Otherwise the button that is still checked is cleared and
                    // re-checked, which fires its listener again and records quantity 1 for that
                    // SKU under the new page index before the add button is refreshed.
                    if (!updateFrameButtons()) {
                        for (RadioButton button : frameButtons) {
                            if (button.isChecked()) {
                                frameButtonGroup.clearCheck();
                                button.setChecked(true);
                                MyDealsProductFactory.Sku sku = (MyDealsProductFactory.Sku) button.getTag();
                                updateAddToOrderButton();
                            }
                        }
                    }                    updateNothanksContinueButton();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        ImageButton leftButton = (ImageButton) rootView.findViewById(AppResources.Id.leftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLeftButton();
            }
        });

        ImageButton rightButton = (ImageButton) rootView.findViewById(AppResources.Id.rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRightButton();
            }

        });
        // Fixed set of three style buttons. Those past frameButtons.length are hidden and get no
        // tag or listener.
        int[] buttonid = new int[] {AppResources.Id.button_style_1,
                AppResources.Id.button_style_2,
                AppResources.Id.button_style_3};
        for (int round = 0; round < buttonid.length; round++) {
            RadioButton button = (RadioButton) rootView.findViewById(buttonid[round]);
            if (round < frameButtons.length) {
                frameButtons[round] = button;
                frameButtons[round].setTag(skus.get(round));
                frameButtons[round].setText(skus.get(round).getButtonName());
                frameButtons[round].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the newly checked button reacts, so clearing a check never changes
                        // the stored quantity.
                        if (isChecked) {
                            selectedSku = (MyDealsProductFactory.Sku) buttonView.getTag();
                            setFramesInMemory(selectedSku.getKey(), 1);
                            updateAddToOrderButton();
                        }
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }
        }

        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action follows the current label, which updateNothanksContinueButton sets.
                // The "no thanks" text refuses the upsell through the activity when it implements
                // UpsellViewCallback. Any other text, i.e. the delete label, removes the current
                // item's frame.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    if (getActivity() instanceof UpsellViewCallback) {
                        ((UpsellViewCallback) getActivity()).refuseUpsell();
                    }
                } else {
                    doRemoveOrder();
                }
            }
        });

        purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAddOrder();
            }
        });

        // The first button is checked in both branches, which fires its listener and stores
        // quantity 1 for the current page. With a single SKU there is nothing to choose, so the
        // group is hidden.
        if (frameButtons.length == 1) {
            frameButtonGroup.setVisibility(View.GONE);
            frameButtons[0].setChecked(true);
        } else {
            frameButtons[0].setChecked(true);
        }
        // Order matters. The pager is built before the button states are derived, and
        // updateFrameButtons runs last so an item that already holds a frame overrides the default
        // first-button check.
        initPageView();
        updateAddToOrderButton();
        updateNothanksContinueButton();
        updateFrameButtons();
        return rootView;
    }

    /**
     * Resets to the first page when the stored page no longer exists, e.g. currentPage 4 with 3
     * items, before rebuilding the pager and arrow visibility.
     */
    protected void initPageView() {
        if (currentPage >= cartItems.size()) {
            this.setCurrentItem(0);
        }
        setupPager();
        updateLeftRightBtnVisibility();
    }

    /**
     * Previews are collected in cartItems order so that pager position n shows cartItems.get(n),
     * which every per-page method relies on.
     */
    private void setupPager() {
        List previews = new ArrayList<>();
        List<MDCart.MDCartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++) {
            previews.add(items.get(i).getPreview());
        }
        viewPager.setAdapter(new UpsellPagerAdapter(previews));
        viewPager.setCurrentItem(currentPage);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
    }

    @Override
    protected List<MDCart.MDCartItem> initDatas() {
        // Appends only non-square normal order items to cartItems and returns that same list.
        MDCart card = MDCart.getInstance();
        List<MDCart.MDCartItem> items = card.getNormalOrderItems();
        for (int i = 0; i < items.size(); i++) {
            MDCart.MDCartItem item = items.get(i);
            if (item.isSquare()) {
                continue;
            }
            cartItems.add(item);
        }
        return cartItems;
    }

    @Override
    public boolean doAddOrder() {
        // Each action and update method first rejects an empty item list or an out-of-range page,
        // logs it, and does nothing else.
        if (cartItems.size() < 1 || currentPage >= cartItems.size()) {
            Logger.e(TAG, "showConfirmDlg--->error! out of range!");
            return false;
        }
        MDCart.MDCartItem item = cartItems.get(currentPage);
        // This is null when the page never had a button checked. The map lookup or unboxing of a
        // missing key then throws, and the catch below treats the quantity as 1.
        HashMap<String, Integer> framesConfig = frameCountsByItem.get(currentPage);
        for (RadioButton button : frameButtons) {
            if (button.isChecked()) {
                MyDealsProductFactory.Sku sku = (MyDealsProductFactory.Sku) button.getTag();
                int quan;
                try {
                    quan = framesConfig.get(sku.getKey());
                } catch (Exception e) {
                    e.printStackTrace();
                    quan = 1;
                }
                if (quan > 0) {
                    // Frame edit info is looked up by the product's string form and stored with
                    // the count on the cart item. That makes the item's frame quantity non-zero,
                    // which the following updates use to lock the buttons and switch the text to
                    // delete.
                    MDPhotoEditHelper.MDImageMeta metadata = item.getFrameEditInfo(MyDealsUpsellManager.getInstance().getProduct().toString());
                    item.setPCUCountAndEditInfo(sku.getKey(), quan, metadata);
                    updateAddToOrderButton();
                }
            }
        }
        updateNothanksContinueButton();
        // Returns true whenever the range check passes, even if no button was checked.
        return true;
    }

    public void doRemoveOrder() {
        if (cartItems.size() < 1 || currentPage >= cartItems.size()) {
            Logger.e(TAG, "showConfirmDlg--->error! out of range!");
            return;
        }
        MDCart.MDCartItem item = cartItems.get(currentPage);
        HashMap<String, Integer> framesConfig = frameCountsByItem.get(currentPage);
        for (RadioButton button : frameButtons) {
            if (button.isChecked()) {
                MyDealsProductFactory.Sku sku = (MyDealsProductFactory.Sku) button.getTag();
                // Clears the SKU from both the in-memory map and the cart item, so the item's
                // quantity returns to zero and the buttons unlock.
                framesConfig.remove(sku.getKey());
                item.deletePCUCountAndEditInfo(sku.getKey());
                updateAddToOrderButton();
            }
        }
        updateNothanksContinueButton();
    }

    public void updateNothanksContinueButton() {
        if (cartItems.size() < 1 || currentPage >= cartItems.size()) {
            Logger.e(TAG, "updateFrameButtons--->error! out of range!");
            return;
        }

        // Stays true only when no cart item reports a non-empty frame upsell list for the product
        // type.
        boolean noOfferedItems = true;
        ProductType type = MyDealsUpsellManager.getInstance().getProductInfo().getType();
        for (MDCart.MDCartItem item : cartItems) {
            List<String> upsellList = item.getFrameUpsellList(type);
            if (upsellList != null && upsellList.size() > 0) {
                noOfferedItems = false;
                break;
            }
        }

        // Sums the current item's quantity over every SKU. Any non-zero total counts as holding a
        // frame.
        MDCart.MDCartItem item = cartItems.get(currentPage);
        int quan = 0;
        for (MyDealsProductFactory.Sku sku : skus) {
            quan += item.getFrameUpsellQuantity(sku.getKey());
        }
        // Once the current item holds a frame, checkout is allowed. The text then reads as the
        // remove action.
        if (quan > 0) {
            noThanksText.setText(AppResources.DialogTextId.strDelete);
            noThanksText.setVisibility(View.VISIBLE);
            callbacks.checkoutEnable(true);
        } else {
            noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
            // With nothing framed anywhere, checkout is blocked and "no thanks" is the only way
            // on. INVISIBLE hides the text in the other case but keeps its layout space.
            if (noOfferedItems) {
                noThanksText.setVisibility(View.VISIBLE);
                callbacks.checkoutEnable(false);
            } else {
                // Offers item here, but not current one.
                noThanksText.setVisibility(View.INVISIBLE);
                callbacks.checkoutEnable(true);
            }
        }
    }

    /**
     * Locks the choice once the current item holds any frame. For example, a quantity of 2 for one
     * SKU disables the purchase button and every frame button until the frame is removed. A zero
     * total enables them all.
     */
    public void updateAddToOrderButton() {
        if (cartItems.size() < 1 || currentPage >= cartItems.size()) {
            Logger.e(TAG, "updateAddToOrderButton--->error! out of range!");
            return;
        }

        MDCart.MDCartItem item = cartItems.get(currentPage);
        int quan = 0;
        for (MyDealsProductFactory.Sku sku : skus) {
            quan += item.getFrameUpsellQuantity(sku.getKey());
        }
        if (quan <= 0) {
            purchaseButton.setEnabled(true);
            for (RadioButton button : frameButtons) {
                button.setEnabled(true);
            }

        } else {
            purchaseButton.setEnabled(false);
            for (RadioButton button : frameButtons) {
                button.setEnabled(false);
            }
        }
    }

    /**
     * update frame count buttons
     * @return true -- there is frame count in the page
     */
    protected boolean updateFrameButtons() {
        if (cartItems.size() < 1 || currentPage >= cartItems.size()) {
            Logger.e(TAG, "updateFrameButtons--->error! out of range!");
            return false;
        }
        MDCart.MDCartItem item = cartItems.get(currentPage);
        for (RadioButton button : frameButtons) {
            MyDealsProductFactory.Sku sku = (MyDealsProductFactory.Sku) button.getTag();
            if (item.getFrameUpsellQuantity(sku.getKey()) > 0) {
                if (button.isChecked()) {
                    frameButtonGroup.clearCheck();
                }
                button.setChecked(true);
                return true;
            }
        }
        return false;
    }

    /**
     * set frame quantity of current item to memory
     * @param frameStyle
     * @param frames
     */
    protected void setFramesInMemory(String frameStyle, int frames) {
        if (cartItems.size() < 1 || currentPage >= cartItems.size()) {
            Logger.e(TAG, "updateFrameButtons--->error! out of range!");
            return;
        }
        HashMap<String, Integer> framesConfig = frameCountsByItem.get(currentPage);
        if (framesConfig == null) {
            framesConfig = new HashMap<String, Integer>();
            frameCountsByItem.put(currentPage, framesConfig);
        }
        framesConfig.put(frameStyle, frames);
    }

    /**
     * Does nothing on this screen. Item previews are drawn by the pager adapter built in
     * setupPager.
     */
    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap bitmap, ViewGroup templateLayout,
                             ViewGroup.LayoutParams photoParams, ImageTouchView imageTouchView,
                             boolean recreatePhoto) {
    }

    @Override
    public void initOverlayControls(ViewGroup controls, UpsellTemplate template, int templateWidth,
                                    int templateHeight, int skuIndex) {

    }
}

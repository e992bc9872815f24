/*
 * Shows the size-selection step of a dynamic upsell product: a single row of size cards, one per
 * SKU of the current product, above a read-only preview of the user's design and a purchase
 * button. onCreateView loads the banner and builds the cards, and each banner outcome ends in
 * deferPcuLayout, which waits for layout and then rebuilds the preview at the content area's
 * measured size. Tapping a card writes its SKU key into both the template's DynamicItem and
 * DynamicProductConfig, then redraws the preview scaled for that size. Purchase copies the
 * config's SKU and template into the item and adds it to orders. The item is saved to file on
 * pause and when the fragment is hidden. setTemplateId must be called before the view is created,
 * because card highlighting and the preview look the item up by that id.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.c.CountryUtils;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPcuBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.deals.DealsItemView;
import com.zalrolix.views.pcuview.PCUView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UpsellDynamicSizeFragment extends DesignMenuScreen {
    private static final String TAG = UpsellDynamicSizeFragment.class.getSimpleName();
    /**
     * Host activity, cast in onAttach, so the fragment can only be attached to an
     * MDUpsellTemplateActivity because the cast throws for any other host. It receives GotoNext
     * after a purchase and updateCartItemQuantity after an order is added.
     */
    private MDUpsellTemplateActivity upsellActivity;
    private View sizeRootView;

    private RelativeLayout contentLayout;
    private LinearLayout recyclerContainer;
    private Button purchaseButton;
    private PCUView pcuView;
    /**
     * Key for every DynamicItemManager and DynamicProductConfig lookup on this page. It must
     * already be set when onCreateView runs, since setupRecyclerView highlights the stored SKU
     * through it.
     */
    private String templateId;

    /**
     * Cards in the product's SKU order, so an index here is both the adapter position and the SKU
     * list index.
     */
    private List<DealsItemView> entries;
    private SizeAdapter sizeAdapter;
    /**
     * Index of the selected card, or -1 while no card has matched the stored SKU key. initPCUView
     * reads it to choose the preview scale.
     */
    private int selectedIndex = -1;
    protected RelativeLayout bannerLayout;
    protected ImageView bannerImage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.upsellActivity = (MDUpsellTemplateActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Persists this template's dynamic item whenever the fragment pauses, so the chosen size
     * survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save layout item
        DynamicItemManager.getInstance().saveDynamicItemToFile(this.templateId);
    }

    @Override
    protected void release() {
        super.release();
        // Runs after the base class has released its resources; System.gc only asks the VM to
        // collect and gives no guarantee that it will.
        System.gc();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the selection from the stored item in case its SKU key changed while another
        // page was in front.
        highlightSelectedSku();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            // When shown again, the selection is refreshed and the preview rebuilt because the
            // chosen SKU or the content size may have changed. When hidden, the item is persisted
            // as in onPause. Any exception is printed and swallowed so that a visibility change
            // does not crash the page.
            if (!hidden) {
                highlightSelectedSku();
                deferPcuLayout();
            } else {
                DynamicItemManager.getInstance().saveDynamicItemToFile(templateId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        sizeRootView = inflater.inflate(AppResources.Layout2.fragment_upsell_dynamic_size, container, false);

        sizeRootView.setBackgroundColor(Color.WHITE);

        contentLayout = sizeRootView.findViewById(AppResources.Id.layout_content);

        purchaseButton = sizeRootView.findViewById(AppResources.Id.button_purchase);
        bannerLayout = sizeRootView.findViewById(AppResources.Id.banner_layout);
        bannerImage = (ImageView) sizeRootView.findViewById(AppResources.Id.image_banner);
        recyclerContainer = sizeRootView.findViewById(AppResources.Id.LinearLayout_recyclerview_container);
        // The banner loads before the cards are built. Every banner path ends by scheduling the
        // preview build, so the preview is sized only after the banner has taken its final height.
        loadBanner();
        setupRecyclerView();
        purchaseButton.setOnClickListener(view -> onPurchaseClick(view));

        return sizeRootView;
    }


    private void onPurchaseClick(View v) {
        // Advances only when doAddOrder accepted the item, meaning an item exists for this
        // template and holds at least one photo.
        if (doAddOrder()) {
            upsellActivity.GotoNext();
        }
    }

    @Override
    protected void trackView() {
        // Sends two view events for this screen; the second is tagged with the design_dynamic_size
        // label.
        McMenuTracker.ampTrackMcMenuSizeView();
        McMenuTracker.trackMcMenuDesignSizeView("design_dynamic_size");

    }

        /*size view*/

    public List<DealsItemView> convertToDisplayEntities() {
        // Builds one card per SKU of the current product. Every price label is computed against
        // the default SKU's price, and the icon depends on the SKU count and the card's position.
        List<DealsItemView> entities = new ArrayList<>();
        List<MyDealsProductFactory.Sku> skuList = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        for (int index = 0; index < skuList.size(); ++index) {
            DealsItemView entity = new DealsItemView();
            MyDealsProductFactory.Sku sku = skuList.get(index);
            entity.setPrice(getPriceBaseOnDefPrice(sku));
            entity.setProperty(getSizeProperty(sku));
            entity.setResId(getSizeIconResId(skuList.size(), index));
            entity.setSkuInfo(sku);
            entities.add(entity);
        }
        return entities;
    }



    public String getPriceBaseOnDefPrice(MyDealsProductFactory.Sku sku) {
        // The default SKU's price is the baseline for every card. Under the free deal, the card
        // whose price equals it reads as free and the others show only the extra cost.
        String key = MyDealsUpsellManager.getInstance().getDefKey();
        float defaultPrice = getSkuPrice(key);
        return formatPriceLabel(sku, defaultPrice);
    }

    private float getSkuPrice(String skuKey) {
        // In free-product mode prices come from the print price for quantity 1, otherwise from the
        // single-item price. Every label method reads prices through here, so the two modes are
        // never mixed within one page.
        return isFreeProductMode() ? PreferenceManager.getInstance().getPrintPrice(skuKey, 1)
                : PreferenceManager.getInstance().getSinglePrice(skuKey);
    }

    private boolean isFreeProductMode() {
        return DynamicUpsellState.getInstance().isFreeProduct();
    }


    public boolean isFree() {
        // True only when the deluxe activity model exists and reports a free deluxe canvas; with
        // no model the deal counts as inactive.
        McActivityModel activityModel = McMenuManager.getMcRibDeluxeModel();
        if (activityModel != null) {
            return activityModel.isHasFreeDeluxeCanvas();
        }
        return false;
    }

    private String formatPriceLabel(MyDealsProductFactory.Sku sku, float defPrice) {
        float originPrice = getSkuPrice(sku.getKey());
        // With the free deal, a SKU priced the same as the default reads as the free string and
        // others show the difference. Without the deal the SKU's own full price is shown. Example:
        // default 19.99 and SKU 29.99 give 10.00 with the deal and 29.99 without it.
        if (isFree()) {
            if (Float.compare(defPrice, originPrice) == 0) {
                return AppConfig.getApplication().getString(AppResources.DialogTextId.free);
            } else {
                return getDifferenceLabel(sku, defPrice);
            }
        }

        return CountryUtils.getRegionPrice_EffectiveInteger(originPrice);
    }


    private String getDifferenceLabel(MyDealsProductFactory.Sku sku, float defPrice) {

        // A SKU priced at zero or below is labelled free without computing any difference.
        if (getSkuPrice(sku.getKey()) <= 0) {
            return AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        }
        String price;
        price = calculateDifferencePrice(defPrice, sku);
        // calculateDifferencePrice already returns either the free string or a formatted amount,
        // so the text is returned unchanged in both branches.
        if (AppConfig.getApplication().getString(AppResources.DialogTextId.free).equalsIgnoreCase(price)) {
            return price;
        } else {
            return TextUtils.concat(price).toString();
        }
    }

    public String calculateDifferencePrice(float defPrice, MyDealsProductFactory.Sku sku) {
        float oirginPrice = getSkuPrice(sku.getKey());
        // The floats go through their string form into BigDecimal so the subtraction works on the
        // printed decimals rather than on binary approximations. For example, 29.99 minus 19.99
        // comes out as exactly 10.00 instead of a value a few millionths off.
        BigDecimal newPriceBig = new BigDecimal(defPrice + "");
        BigDecimal originPriceBig = new BigDecimal(oirginPrice + "");
        float differencePrice;
        // The difference is taken when the free deal is active or when the two prices differ. Only
        // with no deal and equal prices is the SKU's full price used. Calls from
        // getDifferenceLabel always have the deal active, so the subtraction always runs on that
        // path.
        if (isFree() || Float.compare(defPrice, oirginPrice) != 0) {
            differencePrice = originPriceBig.subtract(newPriceBig).floatValue();
        } else {
            differencePrice = oirginPrice;
        }
        // A zero or negative difference means the SKU costs no more than the default, so it shows
        // as free. For example, default 29.99 and SKU 19.99 give -10.00, which reads as free.
        if (differencePrice <= 0) {
            return AppConfig.getApplication().getString(AppResources.DialogTextId.free);
        } else {
            return CountryUtils.getRegionPrice_EffectiveInteger(differencePrice);
        }
    }


    public String getSizeProperty(MyDealsProductFactory.Sku sku) {
        // A null SKU yields an empty label.
        if (sku == null) {
            return "";
        }
        // The UK format puts height first. France puts width first and adds a space before the
        // unit. Every other region uses width×height with the unit attached directly. For width 20
        // and height 30, the UK shows 30×20 followed by the unit, and France shows 20×30, a space,
        // then the unit.
        if (RegionUtils.isUK()) {
            return TextUtils.concat(sku.getDisplayHeight(), "×", sku.getDisplayWidth(),
                    AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit)).toString();
        } else if (RegionUtils.isFR()) {
            return TextUtils.concat(sku.getDisplayWidth(), "×",
                    sku.getDisplayHeight(), " ", AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit)).toString();
        }
        return TextUtils.concat(sku.getDisplayWidth(), "×",
                sku.getDisplayHeight(), AppConfig.getApplication().getString(AppResources.DialogTextId.size_unit)).toString();
    }

    private int getSizeIconResId(int skuCount, int position) {
        // With two or more SKUs, position 0 gets the small icon, position 1 the medium icon and
        // every later position the large icon; a single SKU gets the medium icon. Four SKUs
        // therefore show small, medium, large, large.
        if (skuCount >= 2) {
            if (position == 0) {
                return AppResources.DiecutResources.img_mcrib_size_item_small;
            } else if (position == 1) {
                return AppResources.DiecutResources.img_mcrib_size_item_medium;
            } else {
                return AppResources.DiecutResources.img_mcrib_size_item_large;
            }
        } else {
            return AppResources.DiecutResources.img_mcrib_size_item_medium;
        }
    }

    private void setupRecyclerView() {
        // entries must exist before highlightSelectedSku runs, here and later from onResume and
        // onHiddenChanged.
        entries = convertToDisplayEntities();

        StaggeredRecyclerViewContainer staggeredRecyclerViewContainer = new StaggeredRecyclerViewContainer(getContext());
        sizeAdapter = new SizeAdapter(getContext(), entries);
        // Uses one column per SKU so all cards sit in a single row. The count comes from a second
        // conversion, which matches entries as long as the product info has not changed in
        // between.
        staggeredRecyclerViewContainer.setColumns( convertToDisplayEntities().size());
        staggeredRecyclerViewContainer.setAdapter(sizeAdapter);
        recyclerContainer.addView(staggeredRecyclerViewContainer);
        highlightSelectedSku();
    }

    private void highlightSelectedSku() {
        // Expects the manager to hold an item for the current template id. The first card whose
        // SKU key equals the item's key is selected. If none matches, the adapter keeps its
        // previous position and selectedIndex keeps its old value.
        DynamicItem item = DynamicItemManager.getInstance().getDynamicItemByTemplateId(getTemplateId());
        for (int i = 0; i < entries.size(); i++) {
            if (TextUtils.equals(entries.get(i).getSkuInfo().getKey(), item.getSkuKey())) {
                sizeAdapter.setSelectPosition(i);
                selectedIndex = i;
                break;
            }
        }
    }

    class SizeAdapter extends BaseRecyclerAdapter<DealsItemView, SizeViewHolder> {
        /**
         * Starts at 0, so the first card draws as selected until highlightSelectedSku or a tap
         * moves the selection.
         */
        private int selectPosition = 0;

        public SizeAdapter(Context c, List<DealsItemView> items) {
            super(c, items);
        }

        @Override
        public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflate(AppResources.Layout2.adapter_options, parent, false);
            return new SizeViewHolder(view);
        }

        public int getSelectPosition() {
            return selectPosition;
        }

        public void setSelectPosition(int selectPosition) {
            this.selectPosition = selectPosition;
            // A full refresh, so both the previously selected card and the new one rebind their
            // borders.
            notifyDataSetChanged();
        }
    }

    class SizeViewHolder extends BaseRecyclerAdapter.BaseViewHolder<DealsItemView> {
        private TextView priceText;
        private TextView sizeText;
        private ImageView backgroundImage;
        private ImageView innerImage;
        private TextView descriptionText;

        public SizeViewHolder(View itemView) {
            super(itemView);
            priceText = itemView.findViewById(AppResources.Id.TextView_price);
            sizeText = (TextView) itemView.findViewById(AppResources.Id.TextView_size);
            backgroundImage = (ImageView) itemView.findViewById(AppResources.Id.ImageView_background);
            innerImage = (ImageView) itemView.findViewById(AppResources.Id.ImageView_inner);
            descriptionText = (TextView) itemView.findViewById(AppResources.Id.TextView_Des);
        }

        @Override
        public void bindView(final int position, final DealsItemView entity) {

            // The listener is set again on each bind because holders are reused for different
            // positions.
            itemView.setOnClickListener(v -> onItemClick(position, entity, v));

            bindSelection(position, entity);
        }

        private void onItemClick(final int position, final DealsItemView entity, View v) {
            // The SKU key is written to the item, which is persisted on pause, and to
            // DynamicProductConfig, which doAddOrder reads. Both must change together or the saved
            // size and the ordered size differ. The preview is then rebuilt at the current content
            // size so its scale follows the new selectedIndex.
            sizeAdapter.setSelectPosition(position);
            selectedIndex = position;
            MyDealsProductFactory.Sku sku = entity.getSkuInfo();
            if (sku != null) {
                DynamicItemManager.getInstance().getDynamicItemByTemplateId(getTemplateId()).setSkuKey(sku.getKey());
                DynamicProductConfig.getInstance().setSkuKey(sku.getKey());
                if(contentLayout!=null){
                    initPCUView(contentLayout.getWidth(),contentLayout.getHeight());
                }
            }
        }

        private void bindSelection(int position, DealsItemView entity) {
            int resId = AppResources.DiecutResources.img_item_border_unselected;
            // The border reflects the adapter's selected position, not selectedIndex.
            if (position == sizeAdapter.getSelectPosition()) {
                resId = AppResources.DiecutResources.img_item_border_selected;
            }
            backgroundImage.setBackgroundResource(resId);
            bindPrice(entity);
            sizeText.setText(entity.getProperty());
            innerImage.setBackgroundResource(entity.getResId());
        }

        private void bindPrice(DealsItemView entity) {
            priceText.setText(entity.getPrice());
            // A card is styled as free only when its label equals the free string. Free cards use
            // the free colour in bold, all others use the title colour at normal weight, and the
            // view's current typeface family is kept.
            priceText.setTextColor((TextUtils.equals(entity.getPrice(), getString(AppResources.DialogTextId.free))) ?
                    ContextCompat.getColor(priceText.getContext(), AppResources.ColorRes.color_new_style_free) :
                    ContextCompat.getColor(priceText.getContext(), AppResources.ColorRes.mcrib_deluxe_txt_shoppingcart_title));
            priceText.setTypeface(priceText.getTypeface(), TextUtils.equals(entity.getPrice(), getString(AppResources.DialogTextId.free)) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void loadBanner() {
        // Sets the banner's top margin from the product info before any content is loaded into it.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
        final String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // URLs ending in jpg, jpeg or png load as a bitmap; any other URL is treated as a JSON
            // banner.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                        RelativeLayout.LayoutParams lp;
                        lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (bitmap != null) {
                            lp.width = CommonUtils.getScreenWidth(getActivity());
                            // The height keeps the bitmap's aspect ratio at full screen width,
                            // with the multiplication done first in integer math. Example: a 1080
                            // px screen and a 750×300 bitmap give 1080*300/750 = 432. When the
                            // bitmap is null, the existing size is kept.
                            lp.height = CommonUtils.getScreenWidth(getActivity()) * bitmap.getHeight() / bitmap.getWidth();

                        }
                        view.setLayoutParams(lp);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        // The banner's new height changes the space left for the preview, so the
                        // preview is rebuilt after the next layout.
                        deferPcuLayout();
                    }
                });
            } else {
                // JSON banner: use the cached banner JSON, otherwise load it from the URL
                String normalNewURL = "";
                JSONObject normalJson = null;
                // The add-another workflow is checked first, so it uses the normal banner even in
                // free-product mode. Free-product mode swaps _designer for _free and uses the
                // cached free JSON. Every other case drops _designer and uses the cached normal
                // JSON.
                if (DynamicUpsellState.getInstance().isAddAnotherWorkflow()) {
                    normalNewURL = bannerUrl.replace("_designer", "");
                    normalJson = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                } else if (DynamicUpsellState.getInstance().isFreeProduct()) {
                    normalNewURL = bannerUrl.replace("_designer", "_free");
                    normalJson = DynamicProductConfig.getInstance().getBannerJsons().get("free");
                } else {
                    normalNewURL = bannerUrl.replace("_designer", "");
                    normalJson = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                }
                // With cached JSON, the live banner is built at once, the bitmap view is hidden
                // and no request is made.
                if (normalJson != null) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LiveBannerView liveBannerView = new LiveBannerView(getContext());
                    bannerImage.setVisibility(View.GONE);
                    liveBannerView.updateBannerTitle(normalJson);
                    liveBannerView.setLayoutParams(layoutParams);
                    bannerLayout.addView(liveBannerView);
                    deferPcuLayout();
                } else {
                    // Without a cache, the JSON is fetched from the derived URL. The banner is
                    // added only if the fragment still has a context and the response holds a
                    // value object. The preview is scheduled on both success and failure, so it
                    // appears regardless of the banner.
                    ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(normalNewURL), new ApiObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {

                            if (getContext() != null) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LiveBannerView liveBannerView = new LiveBannerView(getContext());
                                if (response != null) {
                                    JSONObject json = response.optJSONObject("value");
                                    if (response != null && json != null) {
                                        bannerImage.setVisibility(View.GONE);
                                        liveBannerView.updateBannerTitle(json);
                                        liveBannerView.setLayoutParams(layoutParams);
                                        bannerLayout.addView(liveBannerView);
                                    }
                                }
                            }
                            deferPcuLayout();
                        }

                        @Override
                        public void onFailure(String msg) {
                            deferPcuLayout();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });

                }


            }
        } else {
            deferPcuLayout();
        }
    }

    private void deferPcuLayout() {
        // Uses two hops: a Handler post on the calling thread's looper, then contentLayout.post,
        // which runs once the view is attached. The content size is therefore read after a layout
        // pass, which matters because initPCUView ignores a zero size.
        new Handler().post(() -> postPcuLayout());
    }

    private void postPcuLayout() {
        contentLayout.post(() -> layoutPcuView());
    }

    private void layoutPcuView() {
        initPCUView(contentLayout.getWidth(), contentLayout.getHeight());

    }

    public void initPCUView( int layoutWidth, int layoutHeight) {
        // An unmeasured size returns before anything changes, so any existing preview stays on
        // screen.
        if (layoutWidth <= 0 || layoutHeight <= 0) {
            return;
        }
        // The old preview is removed before the lookups, so if the template or layout is missing
        // the content area is left empty.
        contentLayout.removeAllViews();
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        Template template = DynamicProductConfig.getInstance().getTemplate(this.templateId);
        // The layout is looked up through the item's own template id and layout id, while the
        // template and view params use the fragment's templateId.
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        if (template == null || layout == null ) {
            return;
        }
        ImageInfo overlay;

        int defaultMaxWidth = template.getWidth();
        int defaultMaxHeight = template.getHeight();

        // Uses the overlay named by the layout when it has one; otherwise the overlay is chosen by
        // the template's width and height.
        if (!TextUtils.isEmpty(layout.getOverlay())) {
            overlay = DynamicProductConfig.getInstance().getOverlay(layout.getOverlay());
        } else {
            overlay = DynamicProductConfig.getInstance().getOverlay(defaultMaxWidth, defaultMaxHeight);
        }

        String overlayUrl = overlay.url;
        UpsellTemplate upsellTemplate = new UpsellTemplate();

        // The overlay's size, truncated to int, its crop rectangle and its margins are copied into
        // an UpsellTemplate, which the builder receives together with the measured content area.
        upsellTemplate.widthValue = (int) overlay.width;
        upsellTemplate.heightValue = (int) overlay.height;
        upsellTemplate.cropRect = new RectF(overlay.left, overlay.top, overlay.right, overlay.bottom);
        upsellTemplate.extras = overlay.margins;

         HashMap<String, PCUView.ViewParams> viewParamsMap = DynamicPcuBuilder.getInstance().getViewParamsMap(templateId,
                overlayUrl, layoutWidth, layoutHeight, upsellTemplate);


         // The photo and caption slot id lists come from the item's template and layout pair.
         ArrayList<String> photoSlotIdList = DynamicPcuBuilder.getInstance().getPhotoSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
         ArrayList<String> captionSlotIdList = DynamicPcuBuilder.getInstance().getCaptionSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
         PCUView.TemplateFlags templateFlags = new PCUView.TemplateFlags(true, true, true, false);
        PCUView pcu = DynamicPcuBuilder.getInstance().initView(getActivity(), templateId, viewParamsMap, photoSlotIdList, captionSlotIdList, templateFlags, new PCUView.PCUViewListener() {
            @Override
            public void onLoadingStarted(PCUView view) {
                // Keeps the preview read-only: editing, enabling and touch are switched off when
                // loading starts, and the other callbacks do nothing.
                view.setEditable(false);
                view.setEnabled(false);
                view.enableTouch(false);
            }

            @Override
            public void onClickPhoto(PCUView view, String id) {

            }

            @Override
            public void onClickCaption(PCUView view, String id) {

            }

            @Override
            public void onLoadingComplete(PCUView view) {

            }

            @Override
            public void onLoadingFailed(PCUView view) {

            }

            @Override
            public void  onImageChanged(PCUView view, String imageKey, MDPhotoEditHelper editHelper) {
            }
        });
        contentLayout.addView(pcu);

        pcuView = pcu;
        // shrink the preview for the smaller sizes
        switch (selectedIndex) {

            // Index 0, the smallest card when there are several SKUs, shows at 80% and index 1 at
            // 95%. Any other index, including -1 when no card matched, keeps full size. With three
            // SKUs this gives 80%, 95% and 100% for small, medium and large.
            case 0:
                pcuView.setScaleX(0.8f);
                pcuView.setScaleY(0.8f);
                break;
            case 1:
                pcuView.setScaleX(0.95f);
                pcuView.setScaleY(0.95f);
            default:
                break;

        }
    }

    public void setTemplateId(String templateId) {
        // Must be called before onCreateView, since card highlighting, saving and the preview all
        // look the item up by this id.
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    /**
     * Does nothing here; this page draws its preview through initPCUView.
     */
    @Override
    public void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap result, ViewGroup container, ViewGroup.LayoutParams params, ImageTouchView poemView, boolean withinFrame) {
    }

    @Override
    public void initOverlayControls(ViewGroup parent, UpsellTemplate template, int fullLayoutFlags, int containerLayoutFlags, int localTag) {
    }

    @Override
    public boolean doAddOrder() {
        // Refuses when there is no item or it has no photos. A false result keeps the purchase
        // click on this page.
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(this.templateId);
        if (dynamicItem == null || dynamicItem.getPhotos() == null || dynamicItem.getPhotos().isEmpty()) {
            return false;
        }
        // The SKU and template id come from DynamicProductConfig, so the last tapped card decides
        // the ordered size, while the layout id stays the item's own. Quantity is set to 1 on
        // every add.
        dynamicItem.setSkuKey(DynamicProductConfig.getInstance().getSkuKey());
        dynamicItem.setTemplateId(DynamicProductConfig.getInstance().getTemplateId(), dynamicItem.getLayoutId());
        dynamicItem.setQuantity(1);
        DynamicItemManager.getInstance().AddToOrders(dynamicItem);
        // Refreshes the host's cart count after the item has been added to orders.
        upsellActivity.updateCartItemQuantity();
        return true;
    }

}

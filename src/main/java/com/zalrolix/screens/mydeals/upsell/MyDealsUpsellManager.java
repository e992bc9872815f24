/*
 * Keeps one shared, lazily created instance that holds the state of the deals upsell flow: the
 * offered deals, the deals the user removed, the chosen product and its info, the selected cart
 * item IDs, the display flags and the mode the flow was entered from. Deals are loaded from drawer
 * JSON or checkout JSON through the product factory, and then gotoMyDeals or gotoMyDealsFromDrawer
 * opens the list screen. setMdUpsellFrom switches the cart type, sets the tracking source and
 * resets the display flags. removeMyDealsItem and leaveUpsellMode tear the state down. The product
 * ordinal, original order ID, pending flag and deeplink data are also written to SecurePrefs so
 * they can be read back after the in-memory fields are lost.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.account.MyDealsService;
import com.zalrolix.common.BackgroundTask;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicTemplateParser;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalStore;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemCache;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemStore;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemCache;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItemRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of the MyDeals upsell workflow.
 */
public class MyDealsUpsellManager {
    private static final String TAG = MyDealsUpsellManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused; the class has no other way to make an
     * instance because the constructor is private.
     */
    private static MyDealsUpsellManager instance;

    // Keep up sell on which product
    // Mug, Pillow, ect
    private static ProductType product;

    // customer selected product
    private MyDealsProductFactory.Product productInfo;

    // list of mydeal item
    private ArrayList<MyDealsProductFactory.Product> myDeals = new ArrayList<MyDealsProductFactory.Product>();

    // deals removed from myDeals
    private ArrayList<MyDealsProductFactory.Product> removedMyDeals = new ArrayList<>();

    private boolean showMyDealsAfterPcuNoThanks = true;
    private boolean shippingPayAgain = false;
    /**
     * Only read here; isPayAgain reports it.
     */
    private boolean payAgain = false;
    /**
     * When true, filterMyDealsItems drops expedited shipping deals and getUpsellOrderType returns
     * SPLIT_FIRST_ORDER.
     */
    private boolean splitNewOrder = false;
    /**
     * Ignored while the flow comes from the drawer or a deeplink; isShowMyDealsOverlay returns
     * false in those modes whatever this holds.
     */
    private boolean showMyDealsOverlay = true;
    private boolean showMyDealsBanner = false;
    // set MyDeals theme
    private boolean holidayTheme = false;
    // show sales nudge banner on top of MyDeals UI
    private boolean showMyDealsSalesBanner = true;

    // split order
    private String originalOrderId;
    /**
     * When true, removing a deal also hides the sales banner; cleanMyDeals and resetAllStatus set
     * it back to false.
     */
    private boolean fromMyDeals = false;

    // The chosen cart item
    private String selectedCartItemId = null;

    /**
     * Caches the ids of the selected MDCartItems.
     * Every item has its relative "selectKey"
     */
    private HashMap<String, String> selectedCartItemsMap = new HashMap<>();
    /**
     * Set only through setMdUpsellFrom, which also updates trackingSource and the cart type, so
     * those three stay in step.
     */
    private UpsellMode mdUpsellFrom = UpsellMode.NORMAL;
    private String myDealsPhotoUrl = null;
    /**
     * Written from a background task started by setMyDealsFromDrawer, so it can still be null, or
     * hold an older result, right after that call returns.
     */
    private WDFaceResult faceResult;

    private String defKey;

    private MyDealsVariant variant;

    private String myDealsSalesBanner;

    // Record all history deeplink url
    private Set<String> historyDeeplinkUrls = new HashSet<>();

    /**
     * Starts as the NORMAL mode string, which is what updateTrackingSource also assigns for
     * NORMAL.
     */
    private String trackingSource = UpsellMode.NORMAL.getMode();

    private String poUrlFromLastCheckout;

    // My Deal cache
    private static LruCache<String, Object> myDealsLruCache;

    public enum MyDealsVariant {
        VARIATION_A,
        VARIATION_B,
        VARIATION_C
    }

    public String getUpSellSize() {
        // Returns null until setProduct has stored product info.
        if(productInfo != null){
            return productInfo.getSize();
        }
        return null;
    }
    private MyDealsUpsellManager() {

    }

    public static MyDealsUpsellManager getInstance() {
        if (instance == null) {
            instance = new MyDealsUpsellManager();
        }

        return instance;
    }

    public MyDealsProductFactory.Product getProductInfo() {
        return productInfo;
    }

    public ArrayList<MyDealsProductFactory.Product> getMyDeals() {
        // Returns a new list in both branches, so callers can change the result without touching
        // the stored deals.
        if ( myDeals != null && myDeals.size() > 0) {
            return new ArrayList<>(myDeals);
        } else {
            return new ArrayList<MyDealsProductFactory.Product>();
        }
    }

    public LruCache<String, Object> getMyDealsLruCache() {

        // Capacity is the number of deals when the cache is first built, or 10 when there are
        // none; for example, three deals give a cache of 3 entries, and an empty list gives 10.
        if (myDealsLruCache == null) {
            myDealsLruCache = new LruCache<>(myDeals != null && myDeals.size() > 0 ?
                    myDeals.size() : 10);
        }

        return myDealsLruCache;
    }

    // If the upsell offer is:
    //     (1) One PCU SKU, we use "selectedCartItemId" to cache the selected cart item
    //     (2) TWO PCUs, we use "selectedCartItemsMap" to cache the selected items
    public MDCart.MDCartItem getSelectedCartItem() {
        // Looks the item up in MDCart by the stored ID each time, so the result reflects the cart
        // as it is now.
        if (selectedCartItemId != null) {
            return MDCart.getInstance().getItemByItemID(selectedCartItemId);
        }
        return null;
    }

    public void setSelectedCartItem(MDCart.MDCartItem item) {
        // A null item leaves the previous selection in place instead of clearing it;
        // cleanInstanceState is the way to clear it.
        if (item != null) {
            selectedCartItemId = item.getItemID();
        }
    }

    /**
     * Clears both the single-item selection and the keyed selections, but not the deal lists or
     * the display flags.
     */
    public void cleanInstanceState() {
        selectedCartItemId = null;
        selectedCartItemsMap.clear();
    }

    public List<MDCart.MDCartItem> getSelectedCartItems() {
        // Returns one lookup per stored ID in the map's value order, so the list length always
        // equals the number of keys.
        if (selectedCartItemsMap != null) {
            ArrayList<String> selectedKeys = new ArrayList<String>(selectedCartItemsMap.values());
            List<MDCart.MDCartItem> items = new ArrayList<MDCart.MDCartItem>();
            for (int i = 0; i < selectedKeys.size(); i++) {
                items.add(MDCart.getInstance().getItemByItemID(selectedKeys.get(i)));
            }
            return items;
        }
        return null;
    }

    public MDCart.MDCartItem getSelectedCartItem(String selectKey) {
        if (selectedCartItemsMap != null && selectedCartItemsMap.get(selectKey) != null) {
            return MDCart.getInstance().getItemByItemID(selectedCartItemsMap.get(selectKey));
        }
        return null;
    }

    public void setSelectedCartItem(String selectKey, MDCart.MDCartItem item) {
        // An empty or null selectKey, or a null item, is ignored; putting an existing key again
        // replaces the earlier item ID.
        if (item != null && !TextUtils.isEmpty(selectKey)) {
            selectedCartItemsMap.put(selectKey, item.getItemID());
        }
    }

    /**
     * The keyed map wins when it has entries. For example, two keyed selections give 2, an empty
     * map with selectedCartItemId "x1" gives 1, and both empty give 0.
     */
    public int getSelectedCartItemCount() {
        if (selectedCartItemsMap == null && !TextUtils.isEmpty(selectedCartItemId)) {
            return 1;
        } else if (selectedCartItemsMap.values().size() > 0) {
            return selectedCartItemsMap.values().size();
        } else {
            return TextUtils.isEmpty(selectedCartItemId) ? 0 : 1;
        }
    }

    public boolean isMyDealsEnable() {
        // VARIATION_A turns the feature off without looking at the deals; any other value,
        // including null, first drops expedited shipping deals and then reports whether any
        // remain.
        if (variant == MyDealsVariant.VARIATION_A) {
            return false;
        } else {
            filterMyDealsItems();

            return myDeals != null && myDeals.size() > 0;
        }
    }

    /**
     * Removes the expedited shipping deals while a split order is in progress.
     */
    public boolean filterMyDealsItems() {
        boolean hasExpShipping = false;
        // Only removes anything while splitNewOrder is true; the return value tells whether at
        // least one expedited shipping deal was removed.
        for (int i = 0; i < myDeals.size(); i++) {
            MyDealsProductFactory.Product item = myDeals.get(i);
            if (splitNewOrder && isExpShippingUpsell(null, item)) {
                myDeals.remove(item);
                hasExpShipping = true;
            }
        }

        return hasExpShipping;
    }

    public boolean isFromMyDeals() {
        return fromMyDeals;
    }

    public void setFromMyDeals(boolean fromMyDeals) {
        this.fromMyDeals = fromMyDeals;
    }

    public void removeMyDealsItem(MyDealsProductFactory.Product oneFromMyDeal) {
        if (oneFromMyDeal == null) {
            return;
        }

        // Removing a deal while in the deals flow also hides the sales nudge banner.
        if(fromMyDeals) {
            setShowMyDealsSalesBanner(false);
        }

        // Kept once only, so removing the same deal twice does not repeat it in the checkout list.
        if (!removedMyDeals.contains(oneFromMyDeal)) {
            removedMyDeals.add(oneFromMyDeal);
        }

        // The deal is taken out and then appended again unless the current product is GIFTBOX or
        // null, so for other products it moves to the end of the list instead of leaving it.
        if(myDeals.contains(oneFromMyDeal)) {
            myDeals.remove(oneFromMyDeal);
            if(product != null && product != ProductType.GIFTBOX) {
                myDeals.add(oneFromMyDeal);
            }
        }

        // Uses the static current product, not the deal passed in, to decide which upsell items to
        // take out of the cart and which deeplink data to archive.
        if (product != null) {
            MDCart.getInstance().removeUpsellItemsPCU(product);
            if (mdUpsellFrom != null && UpsellMode.isFromDeeplink(mdUpsellFrom)) {
                archiveDeeplink(product);
            }
        }

        // Clear the cached items of the removed product
        List<MyDealsProductFactory.Sku> skus = oneFromMyDeal.getSkus();
        if (skus != null && skus.size() > 0) {
            if (MyDealsProductFactory.getInstance().isMugUpsellType(skus.get(0).getKey())) {
                MugItemCache.getInstance().clearMugItems();
            }
            if (MyDealsProductFactory.getInstance().isPillowUpsellType(skus.get(0).getKey())) {
                PillowItemCache.getInstance().clearPillowItems();
            }

            if (MyDealsProductFactory.getInstance().isJournalUpsellType(skus.get(0).getKey())) {
                JournalStore.getInstance().clearJournalItems();
            }

            if (MyDealsProductFactory.getInstance().isBlanketUpsellType(skus.get(0).getKey())) {
                BlanketManager.getInstance().clearBlanketItems();
            }

            if (MyDealsProductFactory.getInstance().isMaskUpsellType(skus.get(0).getKey())) {
                MaskItemManager.getInstance().clearMaskItems();
            }

            if (MyDealsProductFactory.getInstance().isPopSocketUpsellType(skus.get(0).getKey())) {
                PopSocketItemRegistry.getInstance().clearPopSocketItems();
            }

            if (MyDealsProductFactory.getInstance().isPillowUpsellType(skus.get(0).getKey())) {
                DreamyItemCache.getInstance().clearDreamyItems();
            }

            if (MyDealsHelper.isPhotoBundleType(skus.get(0).getKey())) {
                PhotoBundleItemStore.getInstance().clearPhotoBundleItems();
            }

            if (MyDealsProductFactory.getInstance().isDynamicUpsellType(skus.get(0).getKey())) {
                DynamicItemManager.getInstance().clearDynamicItems();
            }
        }
    }

    /**
     * Starts from the removed deals and adds the current product info when it is not already
     * there. For example, removed [A, B] with current C gives [A, B, C], and with current A gives
     * [A, B].
     */
    public ArrayList<MyDealsProductFactory.Product> getAllCheckoutPCUs() {
        ArrayList<MyDealsProductFactory.Product> allCheckoutPCUs = new ArrayList<MyDealsProductFactory.Product>(removedMyDeals);

        if (productInfo != null && !removedMyDeals.contains(productInfo)) {
            allCheckoutPCUs.add(productInfo);
        }

        return allCheckoutPCUs;
    }

    public String getDefKey() {
        return this.defKey;
    }

    public void setOriginalOrderId(String orderId) {
        // A null ID removes the stored value, so getOriginalOrderId then falls back to the
        // empty-string default.
        originalOrderId = orderId;
        if (originalOrderId == null) {
            SecurePrefs.instance().remove("mydealslib__upsell_order_id");
        } else {
            SecurePrefs.instance().putString("mydealslib__upsell_order_id", originalOrderId);
        }
    }

    /**
     * True when the key matches any one of the product factory's upsell type checks; an unmatched
     * key gives false.
     */
    public boolean isSupportedUpsells(String key) {
        return (MyDealsProductFactory.getInstance().isGiftBoxUpsellType(key) ||
                MyDealsProductFactory.getInstance().isFrameUpsellType(key) ||
                MyDealsProductFactory.getInstance().isEaselUpsellType(key) ||
                MyDealsProductFactory.getInstance().isCanvasUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPhotoBookUpsellType(key) ||
                MyDealsProductFactory.getInstance().isTShirtUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPillowUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPlateUpsellType(key) ||
                MyDealsProductFactory.getInstance().isWallFrameUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPosterUpsellType(key) ||
                MyDealsProductFactory.getInstance().isToteUpsellType(key) ||
                MyDealsProductFactory.getInstance().isMugUpsellType(key) ||
                MyDealsProductFactory.getInstance().isAcrylicUpsellType(key) ||
                MyDealsProductFactory.getInstance().isOrnamentUpsellType(key) ||
                MyDealsProductFactory.getInstance().isJournalUpsellType(key) ||
                MyDealsProductFactory.getInstance().isGroceryUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPuzzleUpsellType(key) ||
                MyDealsProductFactory.getInstance().isMagnetUpsellType(key) ||
                MyDealsProductFactory.getInstance().isBlanketUpsellType(key) ||
                MyDealsProductFactory.getInstance().isMaskUpsellType(key) ||
                MyDealsProductFactory.getInstance().isDynamicUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPopSocketUpsellType(key) ||
                MyDealsProductFactory.getInstance().isHolidayCardUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPhotoBookGifUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPhotoTileUpsellType(key) ||
                MyDealsProductFactory.getInstance().isPhotoTileGifUpsellType(key) ||
                MyDealsProductFactory.getInstance().isComboPbPtPCAUpsellType(key) ||
                MyDealsProductFactory.getInstance().isFreeTileUpsellType(key) ||
                MyDealsProductFactory.getInstance().isINKUpsellType(key) ||
                MyDealsProductFactory.getInstance().isFCUpsellType(key) ||
                MyDealsProductFactory.getInstance().isInkStampUpsellType(key) ||
                MyDealsProductFactory.getInstance().isWoodenHeartType(key) ||
                MyDealsProductFactory.getInstance().isPhotoBundleType(key) ||
                MyDealsProductFactory.getInstance().isGiftGifPCAType(key) ||
                MyDealsProductFactory.getInstance().isGiftPCAType(key)
        );
    }

    public boolean isPayAgain() {
        return payAgain;
    }

    public boolean isSplitNewOrder() {
        return splitNewOrder;
    }

    public boolean isShowMyDealsOverlay() {
        // Drawer and deeplink entry modes always hide the overlay, whatever the flag holds.
        if (UpsellMode.isFromDrawer(mdUpsellFrom) || UpsellMode.isFromDeeplink(mdUpsellFrom)) {
            return false;
        }

        return showMyDealsOverlay;
    }

    public void setShowMyDealsOverlay(boolean showMyDealsOverlay) {
        this.showMyDealsOverlay = showMyDealsOverlay;
    }

    public boolean isShowMyDealsBanner() {
        // Same rule as the overlay: drawer and deeplink entry modes never show this banner.
        if (UpsellMode.isFromDrawer(mdUpsellFrom) || UpsellMode.isFromDeeplink(mdUpsellFrom)) {
            return false;
        }

        return showMyDealsBanner;
    }

    public void setShowMyDealsBanner(boolean showMyDealsBanner) {
        this.showMyDealsBanner = showMyDealsBanner;
    }

    public boolean isHolidayTheme() {
        return holidayTheme;
    }

    public boolean isShowMyDealsSalesBanner() {
        return showMyDealsSalesBanner;
    }

    public void setShowMyDealsSalesBanner(boolean showMyDealsSalesBanner) {
        this.showMyDealsSalesBanner = showMyDealsSalesBanner;
    }

    public String getMyDealsSalesBanner() {
        return myDealsSalesBanner;
    }

    /*
    * Preload the sales banner image
    * */
    public void setMyDealsSalesBanner(String mySalesBanner) {
        this.myDealsSalesBanner = mySalesBanner;
        ImageCacheManager.getInstance().downloadAndCacheImage(myDealsSalesBanner);
    }

    // The MyDeals theme is "holiday"
    public void setMyDealsTheme(boolean isHoliday) {
        holidayTheme = isHoliday;
    }

    public boolean isMydealsShowAfterPcuNoThanks() {
        return showMyDealsAfterPcuNoThanks;
    }

    /**
     * Restores the product type from preferences when the static field is empty. The value is
     * stored with putInt(ordinal) and read back with getInt as the same ordinal; if that read
     * fails, the exception is caught and product stays null.
     */
    public ProductType getProduct() {
        if (product == null) {
            try {
                int lastProductType = SecurePrefs.instance().getInt("last_product_type", -1);
                // The range check guards against a missing value (-1) and against an ordinal that
                // no longer matches the enum. For example, a stored 2 with at least three
                // constants restores values()[2].
                if (lastProductType >= 0 && lastProductType < ProductType.values().length) {
                    product = ProductType.values()[lastProductType];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return product;
    }

    public ProductType getUpSellType() {
        return getProduct();
    }

    /**
     * mProduct must be non-null because its ordinal is stored right away. For DYNAMIC,
     * mProductInfo must have at least one SKU, since the first SKU's configuration is read. Any
     * other product clears the dynamic config.
     */
    public void setProduct(ProductType mProduct, MyDealsProductFactory.Product mProductInfo) {
        product = mProduct;
        SecurePrefs.instance().putInt("last_product_type", product.ordinal());
        productInfo = mProductInfo;
        TemplateManager.getInstance().configParam();

        if (mProduct == ProductType.DYNAMIC) {
            DynamicTemplateParser.refreshGiftBlanketTemplatesIfEmpty(mProductInfo);
            DynamicProductConfig.getInstance().setConfigPCUKey(mProductInfo.getSkus().get(0).getConfiguration());
        } else {
            DynamicProductConfig.getInstance().clean();
        }
    }

    /**
     * Same as the two-argument form, and also records the key that getDefKey returns.
     */
    public void setProduct(ProductType mProduct, MyDealsProductFactory.Product mProductInfo, String mDefKey) {
        setProduct(mProduct, mProductInfo);
        defKey = mDefKey;
    }

    private AddressBase defaultShippingAddress;

    public void setDefaultShippingAddress(AddressBase address) {
        // A null address keeps the previously stored one.
        if (address != null) {
            defaultShippingAddress = address;
        }
    }

    public AddressBase getAccountDefaultShippingAddress() {
        return defaultShippingAddress;
    }

    /**
     * Checks whether the current product is the expedited shipping upsell
     */
    public boolean isSplitOrderDisabled(ProductType upsellFrom) {
        // Checks the stored product info; the upsellFrom argument does not change the result.
        return isExpShippingUpsell(upsellFrom, productInfo);
    }

    private boolean isExpShippingUpsell(ProductType upsellFrom, MyDealsProductFactory.Product product) {
        if (upsellFrom != null) {
            if (upsellFrom == ProductType.GIFTBOX) {

            }
        }
        // True only when the first SKU key is a gift box type and equals "exp_shipping_up"; a null
        // product, null SKUs or an empty SKU list end in false through the catch.
        if (product != null) {
            try {
                String productKey = product.getSkus().get(0).getKey();
                if (MyDealsProductFactory.getInstance().isGiftBoxUpsellType(productKey)) {
                    if (productKey.equals("exp_shipping_up")) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    public void addMyDealsItem(MyDealsProductFactory.Product product) {
        myDeals.add(product);
    }

    /**
     * Reloads the deals from the drawer data before checking the list, so the size test sees the
     * fresh list and not the one held before.
     */
    public final void gotoMyDealsFromDrawer(Activity mContext) {
        MyDealsUpsellManager.getInstance().setMyDealsFromDrawer();
        ArrayList<MyDealsProductFactory.Product> myDeals = MyDealsUpsellManager.getInstance().getMyDeals();
        if (myDeals.size() > 0) {
            MyDealsUpsellManager.getInstance().setMdUpsellFrom(UpsellMode.DEALS_FROM_DRAWER);
            Intent it = new Intent(mContext, MyDealsListActivity.class);
            // With CLEAR_TOP, an existing list activity in the task is brought forward and the
            // activities above it are finished, instead of stacking a second copy.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(it);
            mContext.overridePendingTransition(AppResources.AnimResources.fade_in_short, AppResources.AnimResources.no_animation);
        } else {
            // With no deals to show, the flow is handed back through the navigator instead of
            // opening an empty list.
            MyDealsNavigator.myDealsBack(null, null);
        }
    }

    /**
     * Unlike the drawer path, this uses the deals already held and clears any earlier cart item
     * selection before opening the list.
     */
    public final void gotoMyDeals(Activity mContext) {
        ArrayList<MyDealsProductFactory.Product> myDeals = MyDealsUpsellManager.getInstance().getMyDeals();
        if (myDeals.size() > 0) {
            MyDealsUpsellManager.getInstance().setShowMyDealsBanner(true);
            MyDealsUpsellManager.getInstance().cleanInstanceState();
            MyDealsUpsellManager.getInstance().setMdUpsellFrom(UpsellMode.NORMAL_DEALS);
            Intent it = new Intent(mContext, MyDealsListActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(it);
            mContext.overridePendingTransition(AppResources.AnimResources.fade_in_short, AppResources.AnimResources.no_animation);
        } else {
            MyDealsNavigator.myDealsBack(null, null);
        }
    }

    /**
     * Setting the cache to null, not just evicting it, lets the next getMyDealsLruCache call pick
     * a capacity from the new deal count; System.gc is only a request to the runtime.
     */
    public void cleanMyDeals() {
        if (myDeals != null) {
            myDeals.clear();
        }
        if (removedMyDeals != null) {
            removedMyDeals.clear();
        }
        splitNewOrder = false;
        if (myDealsLruCache != null) {
            myDealsLruCache.evictAll();
            myDealsLruCache = null;
        }
        fromMyDeals = false;
        System.gc();
    }

    /**
     * Persists whether an upsell order is pending
     *
     * @param isPendingUpsell - true while an upsell order is pending
     */
    private void saveOrderPendingUpsell(boolean isPendingUpsell) {
        // Written as true on entering upsell mode and false on leaving it, so the stored flag
        // shows whether a flow was left open.
        SecurePrefs.instance().putBoolean("order_pending_upsell", isPendingUpsell);
    }

    public String getOriginalOrderId() {
        // Falls back to SecurePrefs when the field is null, and returns "" when nothing is stored
        // there either; callers test the result with TextUtils.isEmpty.
        if (originalOrderId != null) {
            return originalOrderId;
        } else {
            return SecurePrefs.instance().getString("mydealslib__upsell_order_id", "");
        }
    }

    private boolean myDealsWorkflow = false;

    public void setMyDealsWorkflow(boolean flow) {
        myDealsWorkflow = flow;
    }

    public boolean isMyDealsWorkflow() {
        return myDealsWorkflow;
    }

    /**
     * Sets the in-memory flag and the stored pending flag together; leaveUpsellMode undoes both.
     */
    public void enterUpsellMode() {
        setMyDealsWorkflow(true);
        saveOrderPendingUpsell(true);
    }

    /**
     * Drops the stored order ID, the listener and the selections, and stores NORMAL_PRINT as the
     * product, so a later getProduct returns NORMAL_PRINT rather than restoring the product of the
     * flow just left.
     */
    public void leaveUpsellMode() {
        Logger.d(TAG, "leaveUpsellMode");
        saveOrderPendingUpsell(false);
        setOriginalOrderId(null);
        cleanChoseListener = null;
        cleanInstanceState();
        product = ProductType.NORMAL_PRINT;
        SecurePrefs.instance().putInt("last_product_type", product.ordinal());
        setMyDealsWorkflow(false);
        // Clean DynamicProductConfig
        DynamicProductConfig.getInstance().clean();
    }

    public void cleanSelectedItem() {
        // Does nothing when no listener has been set or after leaveUpsellMode has cleared it.
        if (cleanChoseListener != null) {
            cleanChoseListener.cleanSelectedUpsellItem();
        }
    }


    private CleanUpsellListener cleanChoseListener;

    /**
     * Registered through setCleanChoseUpsellListener; only cleanSelectedUpsellItem is called here,
     * through cleanSelectedItem.
     */
    public interface CleanUpsellListener {
        public void cleanSelectedUpsellItem();

        public void checkoutEnable(boolean enabled);
    }

    public void setCleanChoseUpsellListener(CleanUpsellListener myDealsCart) {
        cleanChoseListener = myDealsCart;
    }

    public void setMyDealsFromDrawer() {
        final JSONObject resultJson = MyDealsService.getInstance().loadMyDealsFromDrawerInfo();
        // Only a non-empty "list" array replaces the current deals; a null result or an empty
        // array leaves the existing deals, photo URL and theme unchanged.
        if (resultJson != null && resultJson.optJSONArray("list") != null
                && resultJson.optJSONArray("list").length() > 0) {
            MyDealsUpsellManager.getInstance().cleanMyDeals();
            JSONArray products = resultJson.optJSONArray("list");
            MyDealsProductFactory.getInstance().createMyDeals(products);

            // Stops before reading the photo URL and theme if no deals are held after the factory
            // has built them.
            if (MyDealsUpsellManager.getInstance().myDeals.size() <= 0) {
                return;
            }

            myDealsPhotoUrl = resultJson.optString("photoUrl");

            try {
                // Face detection on the deals photo runs off the calling thread; the result
                // reaches faceResult later, and any exception from starting the task is only
                // printed.
                new BackgroundTask() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void doInBackground() {
                        FaceDetectionManager fdm = FaceDetectionManager.getInstance();
                        if (fdm != null) {
                            faceResult = fdm.getEyeCenterSync(myDealsPhotoUrl);
                        }
                    }

                    @Override
                    protected void onPostExecute() {

                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Falls back to "normal" when the key is missing; only "holiday", in any letter case,
            // turns the holiday theme on.
            final String myDealsTheme = resultJson.optString("mydeals_theme", "normal");
            MyDealsUpsellManager.getInstance().setMyDealsTheme(myDealsTheme.equalsIgnoreCase("holiday"));
        }
    }

    public WDFaceResult getFaceResult() {
        return faceResult;
    }

    public void setFaceResult(WDFaceResult faceResult) {
        this.faceResult = faceResult;
    }

    public void setMyDealsFromCheckout(JSONObject resultJson) {
        // resultJson must be non-null; the old deals are always cleared before the "mydeals" array
        // is handed to the factory.
        MyDealsUpsellManager.getInstance().cleanMyDeals();
        JSONArray products = resultJson.optJSONArray("mydeals");
        MyDealsProductFactory.getInstance().createMyDeals(products);
    }

    public UpsellMode getMdUpsellFrom() {
        return mdUpsellFrom;
    }

    public void resetUpsellFrom() {
        setMdUpsellFrom(UpsellMode.NORMAL);
    }

    public void setMdUpsellFrom(UpsellMode mdUpsellFrom) {
        setMdUpsellFrom(mdUpsellFrom, false);
    }

    /**
     * mdUpsellFrom must be non-null, because both the switch in updateTrackingSource and getMode
     * need it.
     */
    public void setMdUpsellFrom(UpsellMode mdUpsellFrom, boolean fromBirthday) {
        this.mdUpsellFrom = mdUpsellFrom;
        updateTrackingSource(mdUpsellFrom, fromBirthday);

        // Reset CartType depend on upsell from
        if (mdUpsellFrom.getMode().equals("drawer")) {
            MDCart.CartHolder.setCurrentCartType(MDCart.CartType.MyDealFromDrawer);
        } else if (mdUpsellFrom.getMode().equals("deeplink")) {
            MDCart.CartHolder.setCurrentCartType(MDCart.CartType.PCUFromDeekLink);
        } else {
            // By default we switch to NormalPrint group mode
            // Auto remove all the useless items which may be created beforehand.
            MDCart.CartHolder.setCurrentCartType(MDCart.CartType.NormalPrint);
            MDCart.getInstance().clearUselessUpsellItems(MDCart.getInstance().getItems());
        }

        // Runs after the cart type is set, so for any mode other than "normal" the cart is cleared
        // under the new cart type.
        resetAllStatus();
    }

    public void resetAllStatus() {
        // The cart is emptied for every mode except "normal". The sales banner flag is reset from
        // MyDealsHelper, the overlay is turned on and the banner is turned off.
        if (this.mdUpsellFrom != null && !this.mdUpsellFrom.getMode().equals("normal")) {
            MDCart.getInstance().clear();
        }
        MyDealsUpsellManager.getInstance().setShowMyDealsSalesBanner(MyDealsHelper.getInstance().isShowMyDealsSalesBanner());
        MyDealsUpsellManager.getInstance().setShowMyDealsOverlay(true);
        MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
        fromMyDeals = false;
    }

    private void updateTrackingSource(UpsellMode mdUpsellFrom, boolean fromBirthday) {
        // PCU_FROM_DRAWER splits on fromBirthday. For example, (PCU_FROM_DRAWER, true) gives
        // "deeplink_from_birthday" and (PCU_FROM_DRAWER, false) gives "deeplink_from_drawer"; a
        // constant with no case leaves the previous value.
        switch (mdUpsellFrom) {
            case DEALS_FROM_DRAWER:
            case DEALS_FROM_DEEPLINK:
                trackingSource = "mydeals_drawer";
                break;
            case PCU_FROM_DEEPLINK:
                trackingSource = "deeplink_from_mcmenu";
                break;
            case PCU_FROM_DRAWER:
                if (fromBirthday) {
                    trackingSource = "deeplink_from_birthday";
                } else {
                    trackingSource = "deeplink_from_drawer";
                }
                break;
            case NORMAL:
                trackingSource = mdUpsellFrom.getMode();
                break;
            case NORMAL_DEALS:
                trackingSource = "mydeals_after_pcu";
                break;
            case NORMAL_POST_PCU:
                trackingSource = "pcu";
                break;
        }
    }

    public String getMyDealsPhotoUrl() {
        return myDealsPhotoUrl;
    }

    public OrderType getUpsellOrderType() {
        // The checks run in order. A deeplink is always a new order; the drawer gives a new order
        // only when no original order ID is held; then a split gives SPLIT_FIRST_ORDER. For
        // example, drawer mode with a stored ID and no split gives NORMAL_ORDER.
        if (UpsellMode.isFromDeeplink(getMdUpsellFrom())) {
            return OrderType.NEW_ORDER;
        }

        if (UpsellMode.isFromDrawer(getMdUpsellFrom()) && TextUtils.isEmpty(getOriginalOrderId())) {
            return OrderType.NEW_ORDER;
        }

        if (isSplitNewOrder()) {
            return OrderType.SPLIT_FIRST_ORDER;
        }

        return OrderType.NORMAL_ORDER;
    }

    public String getTrackingSource() {
        return trackingSource;
    }

    public String getPOUrlfromLastCheckout() {
        return poUrlFromLastCheckout;
    }

    public void setPOUrlfromLastCheckout(String url) {
        poUrlFromLastCheckout = url;
    }

    /**
     * Save history deeplink data into list
     *
     * @param deeplinkUrl - the deeplink url
     */
    public void addHistoryDeeplinkUrl(String deeplinkUrl) {
        historyDeeplinkUrls.add(deeplinkUrl);
        SecurePrefs.instance().putStringSet("historyDeeplinkUrls", historyDeeplinkUrls);
    }

    /**
     * Update latest deeplink data in SecurePrefs
     *
     * @param productType - the deeplink product type
     * @param data        - the deeplink data
     */
    public void updateDeeplinkData(ProductType productType, String data) {
        // A null value changes nothing, while an empty string stores "" and removes the timestamp.
        // For example, (BLANKET, "x") writes "upsellData_BLANKET" and stamps
        // "upsellData_ts_BLANKET" with the current time.
        if (data != null) {
            // MUG uses the key without a product suffix, and getLastDeeplinkData reads it back the
            // same way; every other type needs a non-null productType for name().
            if (ProductType.MUG == productType) {
                SecurePrefs.instance().putString("upsellData", data);
            } else {
                SecurePrefs.instance().putString("upsellData_" + productType.name(), data);
            }

            if (TextUtils.isEmpty(data)) {
                SecurePrefs.instance().remove("upsellData_ts_" + productType.name());    // Remove TimeStamp
            } else {
                SecurePrefs.instance().putLong("upsellData_ts_" + productType.name(), System.currentTimeMillis());    // Put TimeStamp
            }
        }
    }

    /**
     * Retrieve lastest deeplink data of specified product
     *
     * @param productType - the deeplink product type
     */
    public String getLastDeeplinkData(ProductType productType) {
        // Returns "" when nothing is stored, which archiveDeeplink takes to mean there is nothing
        // to archive.
        if (ProductType.MUG == productType) {
            return SecurePrefs.instance().getString("upsellData", "");
        } else {
            return SecurePrefs.instance().getString("upsellData_" + productType.name(), "");
        }
    }

    /**
     * Save latest deeplink url data into history list
     *
     * @param productType - the deeplink product type
     */
    public void archiveDeeplink(ProductType productType) {
        String latestDeeplinkUrl = getLastDeeplinkData(productType);
        if (!TextUtils.isEmpty(latestDeeplinkUrl)) {
            boolean ignoreDeeplink = false;
            // Deeplinks of these products are not kept in history when coming from a deeplink
            if (mdUpsellFrom != null && UpsellMode.isFromDeeplink(mdUpsellFrom) && (ProductType.CANVAS_SHIP == productType
                    || ProductType.MUG == productType
                    || ProductType.BLANKET == productType
                    || ProductType.MASK == productType
                    || ProductType.POPSOCKET == productType
                    || ProductType.PILLOW == productType)) {
                ignoreDeeplink = true;
            }

            if (!ignoreDeeplink) {
                addHistoryDeeplinkUrl(latestDeeplinkUrl);
            }

            // Clear upsell cache data only
            updateDeeplinkData(productType, "");
        }
    }

    public void cacheMyDealsPhotoUrl(JSONObject resultJson) {
        if (resultJson == null) {
            return;
        }
        // Returns early when the result has no photo URL, so no image request is made.
        String myDealsPhotoUrl = resultJson.optString("photoUrl");
        if (TextUtils.isEmpty(myDealsPhotoUrl)) {
            return;
        }
        String key = getMyDealsPhotoUrlCacheKey(myDealsPhotoUrl);
        // Loads the photo into a fresh ImageView that is never shown, so the image is requested at
        // 1000x1000 and stored under the key from getMyDealsPhotoUrlCacheKey.
        ImageCacheManager.getInstance().displayImage(myDealsPhotoUrl, key, new com.nostra13.universalimageloader.core.assist.ImageSize(1000, 1000), new ImageView(AppConfig.getApplication().getApplicationContext()), -1, null);
    }

    public String getMyDealsPhotoUrlCacheKey(String url) {
        String key = null;
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        // The key is a hash of the guid and size query values joined together. For example,
        // "...?guid=ab&size=300" hashes "ab300"; if either parameter is missing or empty, the key
        // is null.
        HashMap<String, String> map = CommonUtils.urlGetParameters(url);
        final String guid = map.get("guid");
        final String size = map.get("size");
        if(!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(size)) {
            key = HashUtils.getStringHash(guid + size);
        }
        return key;
    }
}

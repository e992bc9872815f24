/*
 * Holds little state of its own: the application given to init, which setFPLibConfig later hands
 * to LibManager, and the sales-banner flag. Nearly every other method forwards to a singleton:
 * session and preferences to SessionManager and PreferenceManager, deals and entry point to
 * MyDealsUpsellManager, order items and cart ids to MDCart, and library callbacks to LibManager.
 * init has to come before setFPLibConfig, since application is null until then. gotoMyDealsList
 * and gotoDrawerMyDealsList enter upsell mode before opening the list, and exit leaves it and
 * drops the deals and status listener.
 */
package com.zalrolix;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.zalrolix.account.MyDealsService;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.account.SessionManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.LibInterfaces;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry the host app calls to set up MyDeals, open its screens and read its state; the state
 * itself lives in MyDealsUpsellManager, MDCart and the account managers.
 */
public class MyDealsHelper {
    /**
     * Made on first getInstance and kept in a static field from then on.
     */
    private static MyDealsHelper instance = null;

    /**
     * Set only by init.
     */
    private BaseApplication application;
    /**
     * Starts true; setShowMyDealsSalesBanner keeps this copy and MyDealsUpsellManager's in step.
     */
    private boolean showMyDealsSalesBanner = true;

    /**
     * A photo of the order just placed, handed to MyDeals as a normal order item.
     */
    public static class NormalOrderItem {
        public String itemId;
        public String preview;
        public int width;
        public int height;
    }

    private MyDealsHelper() {
    }

    public static MyDealsHelper getInstance() {
        if (instance == null) {
            instance = new MyDealsHelper();
        }
        return instance;
    }

    /**
     * Static, so it works before getInstance or init.
     */
    public static boolean isPhotoBundleType(String key) {
        return MyDealsProductFactory.getInstance().isPhotoBundleType(key);
    }

    public MyDealsHelper init(BaseApplication app, ProductType appName, Country country) {
        application = app;
        // AppConfig is set up for the product type before the country is applied.
        AppConfig.init(app, appName);
        AppConfig.setCountry(country);
        // Returns this so another call can follow in the same expression.
        return this;
    }

    public void setFPLibConfig(com.zalrolix.fplib.AppConfig config) {
        // Passes the application from init; before init that is null.
        LibManager.getInstance().init(application, config);
    }

    public void initFPLibInterface(LibInterfaces.RecentSourceProvider recentSourceProvider, LibInterfaces.FaceDetectListener faceDetectListener) {
        // These setters only pass the callbacks to LibManager; this class keeps no copy.
        LibManager.getInstance().setRecentSourceInterface(recentSourceProvider);
        LibManager.getInstance().setFaceDetectInterface(faceDetectListener);
    }

    public void initFPLibCommonInterface(LibInterfaces.PromoListener promoListener) {
        LibManager.getInstance().setCommonInterface(promoListener);
    }

    public void initFPLibAmplitudeInterface(LibInterfaces.PhotoSelectionListener photoSelectionListener) {
        LibManager.getInstance().setAmplitudeInterface(photoSelectionListener);
    }

    public void initFPLibSelectPhotoCommonInterface(LibInterfaces.SelectPhotoCommonInterface selectPhotoCommonInterface) {
        LibManager.getInstance().setSelectPhotoCommonInterface(selectPhotoCommonInterface);
    }

    public void initFPLibSelectPhotoPhotoBookInterface(LibInterfaces.PhotoBookInterface photoBookInterface) {
        LibManager.getInstance().setSelectPhotoPhotoBookInterface(photoBookInterface);
    }

    public void setUserInfo(String sessionKey, String autoLoginHash, String firstName, String lastName, String recipientName) {
        // The session key and names go to SessionManager; getAutoLoginHash reads the hash back
        // from there.
        SessionManager.getInstance().setUserInfo(sessionKey, autoLoginHash, firstName, lastName, recipientName);
    }

    public String getAutoLoginHash() {
        return SessionManager.getInstance().getAutoLoginHash();
    }

    public void getPreference() {
        // Returns nothing; readiness is checked later with isProductListReady.
        PreferenceManager.getInstance().getPreferenceFromService();
    }

    public boolean isProductListReady() {
        // Both preference and product data must be ready; one without the other counts as not
        // ready.
        return PreferenceManager.getInstance().isPreferenceReady() && PreferenceManager.getInstance().isProductReady();
    }

    /**
     * Reads the deals of the checkout response ("mydeals") and preloads their photo.
     */
    public void initMyDealsData(JSONObject result) {
        // Both calls read the same checkout result: first the deal list, then its photo URL.
        MyDealsUpsellManager.getInstance().setMyDealsFromCheckout(result);
        MyDealsUpsellManager.getInstance().cacheMyDealsPhotoUrl(result);
    }

    public boolean hasMyDealsData() {
        // True with at least one deal; an empty list reads as no data.
        return MyDealsUpsellManager.getInstance().getMyDeals().size() > 0;
    }

    public boolean isMyDealsEnable() {
        return MyDealsUpsellManager.getInstance().isMyDealsEnable();
    }

    public boolean isEnterMyDealsWorkflow() {
        return MyDealsUpsellManager.getInstance().isMyDealsWorkflow();
    }

    /**
     * Fully qualified because the imported ProductType is the common library's, a different type
     * with the same simple name.
     */
    public com.zalrolix.screens.mydeals.upsell.ProductType getUpSellType() {
        return MyDealsUpsellManager.getInstance().getUpSellType();
    }

    public MyDealsProductFactory.Product getProductInfo() {
        return MyDealsUpsellManager.getInstance().getProductInfo();
    }

    public void removeMyDealsItem(MyDealsProductFactory.Product product) {
        MyDealsUpsellManager.getInstance().removeMyDealsItem(product);
    }

    public void cleanSelectedItem() {
        MyDealsUpsellManager.getInstance().cleanSelectedItem();
    }

    public UpsellMode getUpsellFrom() {
        return MyDealsUpsellManager.getInstance().getMdUpsellFrom();
    }

    public void setMdUpsellFrom(UpsellMode upsellMode) {
        MyDealsUpsellManager.getInstance().setMdUpsellFrom(upsellMode);
    }

    /**
     * The "source" sent with the order: the tracking source of the current entry point.
     */
    public String getMyDealsType() {
        return MyDealsUpsellManager.getInstance().getTrackingSource();
    }

    public void setMyDealsTheme(boolean isHoliday) {
        MyDealsUpsellManager.getInstance().setMyDealsTheme(isHoliday);
    }

    public void setMyDealsPOUrl(String url) {
        MyDealsUpsellManager.getInstance().setPOUrlfromLastCheckout(url);
    }

    public void setLastOrderId(String orderId) {
        MyDealsUpsellManager.getInstance().setOriginalOrderId(orderId);
    }

    /**
     * The configured flag; MyDealsUpsellManager copies it back each time its status is reset.
     */
    public boolean isShowMyDealsSalesBanner() {
        return showMyDealsSalesBanner;
    }

    public void setShowMyDealsSalesBanner(boolean show) {
        showMyDealsSalesBanner = show;
        MyDealsUpsellManager.getInstance().setShowMyDealsSalesBanner(show);
    }

    public void setMyDealsSalesBanner(String url) {
        MyDealsUpsellManager.getInstance().setMyDealsSalesBanner(url);
    }

    /**
     * True when the chosen product offers "add another" from the shopping cart.
     */
    public boolean isHasAddAnotherShoppingCartPCU() {
        MyDealsProductFactory.Product product = getProductInfo();
        // No product, or one without SKUs, gives false.
        if (product == null || product.getSkus() == null) {
            return false;
        }
        for (MyDealsProductFactory.Sku sku : product.getSkus()) {
            // TextUtils.isEmpty treats null as empty, so a SKU counts only when one of its two ids
            // has text; one such SKU is enough.
            if (!android.text.TextUtils.isEmpty(sku.getAddAnotherProductId()) || !android.text.TextUtils.isEmpty(sku.getAddAnotherProductIdB())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The states the chosen product does not ship to; null when there is no product.
     */
    public ArrayList<String> getExcludeStates() {
        MyDealsProductFactory.Product product = getProductInfo();
        // Null means no product; an empty list means a product none of whose SKUs excludes a
        // state.
        if (product == null || product.getSkus() == null) {
            return null;
        }
        ArrayList<String> states = new ArrayList<>();
        for (MyDealsProductFactory.Sku sku : product.getSkus()) {
            if (sku.getExcludeState() != null) {
                for (String state : sku.getExcludeState()) {
                    // Merges without duplicates in first-seen order: SKUs excluding [CA, NY] and
                    // [NY, TX] give [CA, NY, TX].
                    if (!states.contains(state)) {
                        states.add(state);
                    }
                }
            }
        }
        return states;
    }

    /**
     * The upsell variant choices that go with every MyDeals request.
     */
    public JSONObject getUpsellTypeData() {
        return MyDealsService.getInstance().getUpsellTypeJsonObject();
    }

    /**
     * The cart of the MyDeals order: the MDCart's items of every product, built afresh.
     */
    public JSONObject getCartItemData() {
        // The return value is not used; the cart JSON is read from MDCart right after, and null
        // becomes an empty object.
        MDCart.getInstance().getMydealsCartJson(com.zalrolix.screens.mydeals.upsell.ProductType.ALL);
        JSONObject cartJson = MDCart.getInstance().getCartJson();
        return cartJson != null ? cartJson : new JSONObject();
    }

    public String getCartVersion() {
        // Builds the whole cart JSON again on every call; without a "cartVersion" entry
        // MDCart.VERSION is returned.
        return getCartItemData().optString("cartVersion", MDCart.VERSION);
    }

    public String getCartId() {
        return MDCart.getInstance().getGuid();
    }

    public void refreshCartId() {
        MDCart.getInstance().refreshCartGUID();
    }

    public void putNormalCartId(String cartId) {
        MDCart.getInstance().putNormalCartId(cartId);
    }

    /**
     * The first SKU key of each deal going to checkout, in order.
     */
    public JSONArray getSubmittedPCUData() {
        JSONArray pcuOrder = new JSONArray();
        for (MyDealsProductFactory.Product product : MyDealsUpsellManager.getInstance().getAllCheckoutPCUs()) {
            // Only the first SKU's key counts, and products without SKUs are skipped: products
            // with SKUs [k1, k2] and [] give ["k1"].
            if (product.getSkus() != null && product.getSkus().size() > 0) {
                pcuOrder.put(product.getSkus().get(0).getKey());
            }
        }
        return pcuOrder;
    }

    /**
     * Replaces the normal order items with the given photos; null leaves none.
     */
    public void putNormalOrderItems(ArrayList<NormalOrderItem> items) {
        // The old items are cleared even when items is null.
        MDCart.getInstance().cleanNormalOrderItems();
        if (items == null) {
            return;
        }
        for (NormalOrderItem item : items) {
            // Each photo becomes a fresh MDCartItem carrying its id, preview and size.
            MDCart.MDCartItem cartItem = new MDCart.MDCartItem();
            cartItem.setItemID(item.itemId);
            cartItem.setPreview(item.preview);
            cartItem.setWidthHeight(item.width, item.height, false);
            MDCart.getInstance().addNormalOrderItems(cartItem);
        }
    }

    public void gotoMyDealsList(Activity activity) {
        // Upsell mode is entered before the list opens; gotoDrawerMyDealsList below does the same
        // for the drawer entry.
        MyDealsUpsellManager.getInstance().enterUpsellMode();
        MyDealsUpsellManager.getInstance().gotoMyDeals(activity);
    }

    public void gotoDrawerMyDealsList(Activity activity) {
        MyDealsUpsellManager.getInstance().enterUpsellMode();
        MyDealsUpsellManager.getInstance().gotoMyDealsFromDrawer(activity);
    }

    /**
     * Back to the list after an order placed inside the workflow, keeping the entry point.
     */
    public void jumpToMyDealsPage(Activity activity) {
        // The stored entry point decides which list reopens; upsell mode is not entered again
        // here.
        if (UpsellMode.isFromDrawer(getUpsellFrom())) {
            MyDealsUpsellManager.getInstance().gotoMyDealsFromDrawer(activity);
        } else {
            MyDealsUpsellManager.getInstance().gotoMyDeals(activity);
        }
    }

    /**
     * The loading screen waits for the data, then opens the drawer list and hands it the listener.
     */
    public void jumpToLoadingPage(Activity activity, MyDealsNavigator.MyDealsStatusListener listener, String normalCartId) {
        // The listener goes through a static setter, since the Intent carries only the two extras
        // below.
        MDLoadingActivity.setMyDealsStatusListener(listener);
        Intent intent = new Intent(activity, MDLoadingActivity.class);
        // The loading screen is always marked as opened from the drawer.
        intent.putExtra("PARAM_FROM", UpsellMode.DEALS_FROM_DRAWER);
        intent.putExtra("PARAM_NORMAL_CART_ID", normalCartId);
        activity.startActivity(intent);
    }

    /**
     * Leaves the workflow: the deals and the listener are dropped.
     */
    public void exit() {
        // Upsell mode is left before the deals are cleaned and the listener is cleared.
        MyDealsUpsellManager.getInstance().leaveUpsellMode();
        MyDealsUpsellManager.getInstance().cleanMyDeals();
        MyDealsNavigator.setMyDealsStatusListener(null);
    }
}

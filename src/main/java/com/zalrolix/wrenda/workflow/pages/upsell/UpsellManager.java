/*
 * Holds the post-checkout upsell state as one process-wide instance, reached through getInstance.
 * The state covers the list of deal products, three extra photo-book copies with their per-book
 * cart items, the chosen checkout product, the payment nonces and the "pending upsell" order. The
 * order id and pending flag are written to SecurePreferenceManager, so hasRemainPCUs can still see
 * them after the in-memory fields are lost. enterUpsellMode starts the pending state, and
 * leaveUpsellMode or a successful request_ResetPay ends it. The upselling-data setters only work
 * on books first registered through setPhotoBookSizeAndCount.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpsellManager {

    private static final String logTag = UpsellManager.class.getSimpleName();

    public enum Variation {
        VARIATION_A,
        VARIATION_B,
        VARIATION_C;
    }

    public static boolean enabled = false;

    /**
     * Deals offered to the user; filterMyDealsItems and removeMyDealsItem shrink it in place, and
     * getMyDeals hands out this same list rather than a copy.
     */
    private ArrayList<UpsellSkuManager.UpsellProduct> myDeals = new ArrayList<>();
    /**
     * Every product the user dismissed, kept without duplicates; only cleanMyDeals empties it.
     */
    private ArrayList<UpsellSkuManager.UpsellProduct> removedMyDeals = new ArrayList<>();
    /**
     * Stays true until setMyDealsVariation reads the "mydealsShowAfterPcuNoThanks" config flag.
     */
    private boolean showMyDealsAfterPcuNoThanks = true;

    public UpsellSkuManager.UpsellProduct getProductInfo() {
        return productInfo;
    }

    private UpsellSkuManager.UpsellProduct productInfo;
    private String orderId;

    private boolean payAgain = false;
    private boolean newOrder = false;

    private String serverNonce = null;
    private boolean cardIsSecured = false;
    private String transformId = "";

    /**
     * Static although the other state is per-instance; setProduct also mirrors its name into the
     * "last_product" preference.
     */
    private static ProductCheckoutManager.PRODUCT product;
    private String productSource;
    private UpsellManager() {}

    public ArrayList<UpsellSkuManager.UpsellProduct> getMyDeals() {
        return myDeals;
    }

    public Variation getMyDealsVariation() {
        return myDealsVariation;
    }

    /**
     * Stays null until setMyDealsVariation runs; a null value is not treated as variation A by
     * isMyDealsEnable.
     */
    private Variation myDealsVariation;

    /**
     * Has a side effect: it first drops gift-box deals when newOrder is set, then reports whether
     * any deals remain; variation A always answers false without filtering.
     */
    public boolean isMyDealsEnable() {
        if (myDealsVariation == Variation.VARIATION_A) {
            return false;
        }

        filterMyDealsItems();
        if (myDeals  != null && myDeals.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Once newOrder is true, removes every GIFT_BOX deal and returns whether anything was removed;
     * with newOrder false the list is left untouched.
     */
    public boolean filterMyDealsItems() {
        boolean modified = false;
        for (int i = 0; i < myDeals.size(); i++) {
            UpsellSkuManager.UpsellProduct product = myDeals.get(i);
            if (newOrder && product.getType() == UpsellSkuManager.UpsellType.GIFT_BOX) {//Only newly paid order removes GiftBox items
                myDeals.remove(product);
                // Steps the index back after a removal so the element shifted into slot i is still
                // checked; e.g. two gift boxes at 0 and 1 are both removed.
                i--;
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Records the product as dismissed, then removes the first deal whose type matches, which need
     * not be the same object; a null argument is ignored.
     */
    public void removeMyDealsItem(final UpsellSkuManager.UpsellProduct toRemoveProduct) {
        if (null == toRemoveProduct) {
            return;
        }
        if (!removedMyDeals.contains(toRemoveProduct)) {
            removedMyDeals.add(toRemoveProduct);
        }

        for (UpsellSkuManager.UpsellProduct product : myDeals) {
            if (product.getType() == toRemoveProduct.getType()) {
                myDeals.remove(product);
                // Leaving right after the removal keeps the for-each iterator from advancing over
                // the modified list, and it also means that only one deal of that type is removed.
                break;
            }
        }
    }

    /**
     * UUIDs of the three photo-book copies made from the paid order.
     */
    private ArrayList<String> moreSizeBooks = new ArrayList<>();
    /**
     * Cart entries keyed by book id; insertion order is kept, so getBookItemList returns books in
     * the order they were first sized.
     */
    private LinkedHashMap<String, PBCart.BookItem> bookItems = new LinkedHashMap<>();

    public void initMoreSizeBooks(String fromOrderId) {
        initMoreSizeBooks(fromOrderId, false);
    }

    /**
     * Copies the order's photo book three times and stores the UUIDs; holiday copies are flagged
     * as coming from holiday gifting.
     */
    public void initMoreSizeBooks (String fromOrderId, boolean isHoliday) {//Copy another 3 times
        // A full set of three makes repeat calls do nothing, so the copies are made only once
        // until clearMoreSizeBooks runs; a partial list is cleared and rebuilt.
        if (moreSizeBooks.size() == 3) {//only once
            return;
        }
        moreSizeBooks.clear();
        for (int i = 0;i< 3; i++ ) {
            PhotoBook book = PhotoBookManager.getInstance().copyPhotoBookFromOrder(fromOrderId, false);
            if(isHoliday) {
                book.setFromHolidayGiftingPCU(true);
            }
            moreSizeBooks.add(book.getUUID());
        }
    }

    public List<String> getMoreSizeBooks() {
        return moreSizeBooks;
    }

    public void clearMoreSizeBooks() {
        if (null != moreSizeBooks) {
            moreSizeBooks.clear();
        }
        if (null != bookItems) {
            bookItems.clear();
        }
    }

    /**
     * Lazily registers a cart item for a book id, so later calls with the same id reuse one item.
     */
    private PBCart.BookItem getOrCreateBookItem(final String bookID) {
        if (bookItems.containsKey(bookID)) {
            return bookItems.get(bookID);
        }
        final PBCart.BookItem bookItem = new PBCart.BookItem();
        bookItem.setBookId(bookID);

        bookItems.put(bookID, bookItem);
        return bookItem;
    }

    /**
     * Registers the book if needed and overwrites its print type and quantity; this is what makes
     * the book id valid for the upselling-data methods below.
     */
    public void setPhotoBookSizeAndCount(final String bookID, final PhotoBook.PrintType printType, final int count) {
        PBCart.BookItem bookItem;
        if (bookItems.containsKey(bookID)) {
            bookItem = bookItems.get(bookID);
        }
        else {
            bookItem = getOrCreateBookItem(bookID);
        }

        bookItem.setPrintType(printType);
        bookItem.setQuantity(count);
    }

    public void deletePhotoBook(final String bookID) {
        if (bookItems.containsKey(bookID)) {
            bookItems.remove(bookID);
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the map; the items in it are
     * still the live ones.
     */
    public List<PBCart.BookItem> getBookItemList() {
        final ArrayList<PBCart.BookItem> itemList = new ArrayList<>();
        itemList.addAll(bookItems.values());
        return itemList;
    }

    //UpsellType
    public boolean isSupportedUpsells(String typeStr) {
        // Accepts the type string if any one of the UpsellSkuManager checks recognises it; the
        // checks stop at the first match.
        return  UpsellSkuManager.getInstance().isGiftBoxUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isFrameUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isEaselUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isCanvasUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isPhotoBookUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isTShirtUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isMoreBooks(typeStr) ||
                UpsellSkuManager.getInstance().isMoreBooksSquare(typeStr) ||
                UpsellSkuManager.getInstance().isSmallHardUpgrade(typeStr) ||
                UpsellSkuManager.getInstance().isLargeHardUpgrade(typeStr) ||
                UpsellSkuManager.getInstance().isSquareSmallHardUpgrade(typeStr) ||
                UpsellSkuManager.getInstance().isSquareLargeHardUpgrade(typeStr) ||
                UpsellSkuManager.getInstance().isHolidayGifting(typeStr) ||
                UpsellSkuManager.getInstance().isPhotoTileUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isFCCardUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isINKUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isGiftGifUpsellType(typeStr) ||
                UpsellSkuManager.getInstance().isGIFTUpsellType(typeStr);
    }

    public boolean isPayAgain() {
        return payAgain;
    }

    public void setPayAgain(boolean payAgain) {
        this.payAgain = payAgain;
    }

    /**
     * Filtering runs here because gift-box removal depends on this flag, so the deals list
     * reflects it at once.
     */
    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
        filterMyDealsItems();//filter immediately
    }

    public boolean isMydealsShowAfterPcuNoThanks() {
        return showMyDealsAfterPcuNoThanks;
    }

    /**
     * Maps the "mydealsAbtest" value case-insensitively; a missing key defaults to "A", and any
     * other text such as "D" also falls back to VARIATION_A, while "b" gives VARIATION_B.
     */
    public void setMyDealsVariation(JSONObject viewConfig) {
        String variation = viewConfig.optString("mydealsAbtest", "A");
        if (variation.equalsIgnoreCase("A")) {
            myDealsVariation = Variation.VARIATION_A;
        }
        else if (variation.equalsIgnoreCase("B")) {
            myDealsVariation = Variation.VARIATION_B;
        }
        else if (variation.equalsIgnoreCase("C")) {
            myDealsVariation = Variation.VARIATION_C;
        }
        else {
            myDealsVariation = Variation.VARIATION_A;
        }

        showMyDealsAfterPcuNoThanks = viewConfig.optBoolean("mydealsShowAfterPcuNoThanks", true);
    }

    public void setShowMyDealsOverlay(boolean show) {
        // no-op
    }

    public void setShowMyDealsBanner(boolean show) {
        // no-op
    }

    public ProductCheckoutManager.PRODUCT getProduct() {
        return product;
    }

    public void setProduct(ProductCheckoutManager.PRODUCT product, UpsellSkuManager.UpsellProduct upsellProduct) {
        setProduct(product, upsellProduct, null);
    }

    /**
     * The product type is stored in the static field and persisted by name; a null product removes
     * the "last_product" preference instead.
     */
    public void setProduct(ProductCheckoutManager.PRODUCT product, UpsellSkuManager.UpsellProduct upsellProduct, String source) {
        UpsellManager.product = product;
        this.productInfo = upsellProduct;
        this.productSource = source;

        if (null == product) {
            SecurePreferenceManager.instance().remove("last_product");
        }
        else {
            SecurePreferenceManager.instance().putString("last_product", product.name());
        }
    }

    /**
     * Resets the deals state, clears newOrder, and clears the selected product along with its
     * persisted name.
     */
    public void cleanMyDeals() {
        if (null != myDeals) {
            myDeals.clear();
        }
        if (null != removedMyDeals) {
            removedMyDeals.clear();
        }
        newOrder = false;

        setProduct(null, null, null);
    }

    private void setPendingUpsell(boolean pending) {
        SecurePreferenceManager.instance().putBoolean("order_pending_upsell", pending);
    }
    /**
     * Defaults to false when the flag was never written.
     */
    private boolean isPendingUpsell() {
        return SecurePreferenceManager.instance().getBoolean("order_pending_upsell", false);
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the singleton is built
     * lazily, once per class loader.
     */
    private static class InstanceHolder {
        private static final UpsellManager instance = new UpsellManager();
    }

    public static UpsellManager getInstance() {
        return InstanceHolder.instance;
    }

    private void setOriginalOrderId(final String orderId) {
        this.orderId = orderId;
        if (null == orderId) {
            SecurePreferenceManager.instance().remove("upsell_order_id");
        }
        else {
            SecurePreferenceManager.instance().putString("upsell_order_id", this.orderId);
        }
    }

    /**
     * Falls back to the persisted id when the field is null, e.g. after a process restart; it
     * returns "" when neither exists.
     */
    public String getOriginalOrderId() {
        if (null != orderId) {
            return orderId;
        }
        return SecurePreferenceManager.instance().getString("upsell_order_id", "");
    }

    /**
     * Order matters only in that both values are persisted; together they make hasRemainPCUs true.
     */
    public void enterUpsellMode(final String orderId) {
        setOriginalOrderId(orderId);
        setPendingUpsell(true);
    }

    public void leaveUpsellMode() {
        Logger.d(logTag, "leaveUpsellMode");
        setPendingUpsell(false);
        setOriginalOrderId(null);
    }

    /**
     * Needs both a non-empty stored order id and the pending flag; leaveUpsellMode clears both.
     */
    public boolean hasRemainPCUs() {
        return !TextUtils.isEmpty(getOriginalOrderId()) && isPendingUpsell();
    }

    /**
     * Contacts the server only while an upsell is pending; otherwise the callback is never
     * invoked, not even preExecute.
     */
    public void leaveUpsellModeAndNotifyServer(final UpsellCallback callback) {
        Logger.d(logTag, "leaveUpsellModeAndNotifyServer");
        final String orderId = getOriginalOrderId();
        if (hasRemainPCUs()) {
            request_ResetPay(callback, orderId);
        }
        Logger.d("==================", "leaveUpsellModeAndNotifyServer");
    }

    /**
     * Tells the server the user declined further upsells for the order; preExecute runs before the
     * request and afterExecute runs on either outcome.
     */
    public void request_ResetPay(final UpsellCallback callback, final String orderId) {
        Logger.d(logTag, "request_ResetPay");
        if (callback != null) {
            callback.preExecute();
        }
        PhotoBookAPI.getsInstance().noUpsellCheckout(orderId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // Only success leaves upsell mode and refreshes the account from "customerInfo";
                // on failure the pending state stays, so hasRemainPCUs remains true.
                leaveUpsellMode();
                Account.updateDirectly(result.optJSONObject("customerInfo"));
                if (callback != null) {
                    callback.afterExecute(result);
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                if (callback != null) {
                    callback.afterExecute(error);
                }
            }
        });
    }

    /**
     * Records the choice as a tracking event and sends it to the server; the server's answer is
     * only logged, and callers get no result.
     */
    public void postChoice(String choice) {

        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                "PHOTOBOOK-PCU_ACTION",
                "CHOICE", choice, 1L, false);

        PhotoBookAPI.getsInstance().updatePBPCUChoice(choice, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null && result.optBoolean("result")) {
                    Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }

    /**
     * Requires the book to be registered first through setPhotoBookSizeAndCount; an unknown id
     * throws NullPointerException, as do the two similar methods below.
     */
    public void addPhotoBookUpsellingData (final String bookID, final String extraPCU) {
        if (!bookItems.containsKey(bookID))
            throw new NullPointerException();

        final PBCart.BookItem bookItem = bookItems.get(bookID);
        bookItem.putUpsellingData(extraPCU);
    }

    public void removePhotoBookUpsellingData(final String bookID, final String extraPCU) {
        if (!bookItems.containsKey(bookID))
            throw new NullPointerException();

        final PBCart.BookItem bookItem = bookItems.get(bookID);
        bookItem.removeUpsellingData(extraPCU);
    }

    public void setPhotoBookUpsellingResult(final String bookID, final String type, final boolean result) {
        if (!bookItems.containsKey(bookID))
            throw new NullPointerException();

        final PBCart.BookItem bookItem = bookItems.get(bookID);
        bookItem.putUpsellingResult(type, result);
    }

    public void setPhotoBookUpsellingFinalResult(final String bookID, final String type,
                                                 final boolean canvasReversePrintAcceptResult,
                                                 final boolean canvasRFIDDisplayCanvasAcceptResult,
                                                 final boolean HDTActionOnRFID_PopUpCloseActionOnIntroduce2_IncrementCount,
                                                 final boolean HDTActionOnRFID_PopUpAcceptACPSelection_IncrementCount) {
        if (!bookItems.containsKey(bookID))
            throw new NullPointerException();

        final PBCart.BookItem bookItem = bookItems.get(bookID);
        bookItem.putUpsellingFinalResult(type,
                canvasReversePrintAcceptResult,
                canvasRFIDDisplayCanvasAcceptResult,
                HDTActionOnRFID_PopUpCloseActionOnIntroduce2_IncrementCount,
                HDTActionOnRFID_PopUpAcceptACPSelection_IncrementCount);

    }

    /**
     * afterExecute receives the success result or the error object, whichever request_ResetPay
     * gets back.
     */
    public static interface UpsellCallback {
        public void preExecute();
        public void afterExecute(JSONObject jsonObject);
    }


    public void setServerNonce(String serverNonce) {
        this.serverNonce = serverNonce;
    }

    public String getServerNonce() {
        return this.serverNonce;
    }

    public void setCardIsSecured(boolean cardIsSecured) {
        this.cardIsSecured = cardIsSecured;
    }

    public boolean isCardIsSecured() {
        return this.cardIsSecured;
    }

    public String getTransformId() {
        return transformId;
    }

    public void setTransformId(String transformGUID) {
        this.transformId = transformGUID;
    }

    // Nonces marked as expired
    private Map<String, Boolean> serverNonceExpiryMap = new HashMap<>();
    /**
     * Held apart from the expiry map, so clearServerNonceExpiryMap leaves it untouched; only its
     * setter changes it.
     */
    private String firstExpiredNonce = null;

    public void setServerNonceExpired(final String serverNonce) {
        serverNonceExpiryMap.put(serverNonce, true);
    }

    /**
     * A nonce never marked expired returns false because the map lookup yields null.
     */
    public boolean isServerNonceExpired(final String serverNonce) {
        final Boolean expired = serverNonceExpiryMap.get(serverNonce);
        return null != expired && expired;
    }

    /**
     * Forgets all expiry marks, after which every nonce reads as not expired again.
     */
    public void clearServerNonceExpiryMap() {
        serverNonceExpiryMap.clear();
    }

    public String getFirstExpiredNonceSinceLastSuccessPayment() {
        return firstExpiredNonce;
    }

    public void setFirstExpiredNonceSinceLastSuccessPayment(final String nonce) {
        firstExpiredNonce = nonce;
    }
}

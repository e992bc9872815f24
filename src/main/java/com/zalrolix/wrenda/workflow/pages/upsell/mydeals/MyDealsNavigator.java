/*
 * Singleton that moves the user between the My Deals upsell screens and the checkout screens, and
 * copies My Deals cart data into the app's cart payloads and order records. Navigation methods
 * choose a target activity from the upsell product type held by MyDealsHelper (holiday card,
 * stamp, or anything else) and from login and address state in Account, then start it with a
 * transition animation. All shared state lives in other singletons: MyDealsHelper, OrderManager,
 * PBCart, Account and UpsellManager. Most data helpers do nothing unless MyDealsHelper reports
 * that the My Deals workflow was entered. A typical run is gotoMyDeals(Activity), then either
 * gotoOrderConfirm through the listener's noThanks, or address validation through goNext.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.mydeals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressHelper;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.address.PBHolidayCardEditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.address.PBHolidayCardReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampShoppingCartActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyDealsNavigator {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MyDealsNavigator instance = null;
    private static final String TAG = MyDealsNavigator.class.getSimpleName();

    private MyDealsNavigator() {
    }

    public static MyDealsNavigator getInstance() {
        if (instance == null)
            instance = new MyDealsNavigator();
        return instance;
    }

    /**
     * When logged in, the default shipping address comes from the address book's selected entry if
     * that entry has a non-empty id, otherwise from PBCart. The list opens directly only when the
     * product list is ready and data exists; otherwise the loading page receives the listener
     * instead.
     */
    public final void gotoDrawerMyDeals(Activity context, com.zalrolix.MyDealsNavigator.MyDealsStatusListener listener) {
        if (Account.hasLogin()) {
            ShippingAddress address;
            if (Account.getAddressBook().getSelected() != null && !TextUtils.isEmpty(Account.getAddressBook().getSelected().id)) {
                address = Account.getAddressBook().findAddressByID(Account.getAddressBook().getSelected().id);
            } else {
                address = PBCart.getInstance().getAddressObj();
            }
            if (address != null) {
                MyDealsUpsellManager.getInstance().setDefaultShippingAddress(address);
            }
        }

        // Clearing OrderManager's shipping address matters because gotoShoppingCartPage only seeds
        // it from the selected address book entry when it is empty.
        if (OrderManager.getInstance().getShippingAddress() != null) {
            OrderManager.getInstance().getShippingAddress().clear();
        }
        if (MyDealsHelper.getInstance().isProductListReady() && MyDealsHelper.getInstance().hasMyDealsData()) {
            MyDealsHelper.getInstance().gotoDrawerMyDealsList(context);
            // In this branch the listener is registered after the list is opened; in the loading
            // branch it is handed to jumpToLoadingPage.
            com.zalrolix.MyDealsNavigator.setMyDealsStatusListener(listener);
        } else {
            MyDealsHelper.getInstance().jumpToLoadingPage(context, listener, null);
        }
    }

    /**
     * Before the list opens, MyDealsHelper receives the original order id and the cart's photo
     * items. The photo items are null when the cart holds none.
     */
    public final void gotoMyDeals(Activity activity, com.zalrolix.MyDealsNavigator.MyDealsStatusListener listener) {
        MyDealsHelper.getInstance().setLastOrderId(UpsellManager.getInstance().getOriginalOrderId());
        MyDealsHelper.getInstance().putNormalOrderItems(this.getAllPhotoItem());
        MyDealsHelper.getInstance().gotoMyDealsList(activity);
        com.zalrolix.MyDealsNavigator.setMyDealsStatusListener(listener);
    }

    /**
     * Starts a fresh upsell order in PBCart and resets the 3-D Secure state before entering My
     * Deals. It supplies a default listener whose choices map onto order confirmation or address
     * validation.
     */
    public final void gotoMyDeals(Activity context) {
        PBCart.getInstance().newUpsellOrder();
        BasePaymentActivity.reset3DSecureInfo();
        getInstance().gotoMyDeals(context, new com.zalrolix.MyDealsNavigator.MyDealsStatusListener() {
            @Override
            public void noThanks(FragmentActivity fragmentActivity) {
                // Uses the outer activity rather than the fragment activity passed in, so
                // gotoOrderConfirm finishes the screen that opened My Deals.
                MyDealsNavigator.getInstance().gotoOrderConfirm(context);
            }

            @Override
            public void goNext(boolean inSelectVariantFlow) {
                AddressHelper.validateBeforeShoppingCart(context);
            }

            // Going back from My Deals has no extra handling in this flow.
            @Override
            public void goBack(com.zalrolix.MyDealsNavigator.MyDealsEntryPoint entryPoint, com.zalrolix.MyDealsNavigator.MyDealsButton button) {

            }
        });
    }

    /**
     * Runs only inside the My Deals workflow. The cart id is refreshed before the jump so the page
     * uses the current cart.
     */
    public final void jumpToMyDeals(Activity context) {
        if (!MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            return;
        }
        MyDealsHelper.getInstance().refreshCartId();
        MyDealsHelper.getInstance().jumpToMyDealsPage(context);
    }

    /**
     * Holiday card: a logged-in user with addresses goes to review address, one without goes to
     * edit address, and a guest goes to sign-in. Stamp goes to its own cart. Any other type goes
     * to the generic cart after its shipping address is seeded.
     */
    public final void gotoShoppingCartPage(Activity context) {
        if (MyDealsHelper.getInstance().getUpSellType() == ProductType.HOLIDAY_CARD) {
            MDHolidayCardCart.getInstance().getAddressObj(ShippingAddress.class);
            if (Account.hasLogin()) {
                if (Account.hasAddress()) {
                    Intent intent = new Intent();
                    intent.setClass(context, PBHolidayCardReviewAddressActivity.class);
                    intent.putExtra(ManageAddressActivity.INTENT_PARAM_HC, true);
                    intent.addCategory("android.intent.category.DEFAULT");
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, PBHolidayCardEditAddressActivity.class);
                    intent.putExtra(ManageAddressActivity.INTENT_PARAM_HC, true);
                    intent.addCategory("android.intent.category.DEFAULT");
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(context, SigninActivity.class);
                // ForwardPage carries the holiday card cart's class name to the sign-in screen.
                intent.putExtra("ForwardPage", PBHolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent.addCategory("android.intent.category.DEFAULT");
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
            return;
        }
        if (MyDealsHelper.getInstance().getUpSellType() == ProductType.STAMP) {
            Intent intent = new Intent();
            intent.setClass(context, PBSelfInkStampShoppingCartActivity.class);
            intent.addCategory("android.intent.category.DEFAULT");
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            // The selected address is copied only when OrderManager has none yet, the account has
            // addresses and one is selected, so an address already chosen is kept.
            if ((OrderManager.getInstance().getShippingAddress() == null || OrderManager.getInstance().getShippingAddress().size() <= 0) && Account.hasAddress() && Account.getAddressBook().getSelected() != null) {
                OrderManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
            }
            Intent intent = new Intent(context, ShoppingCartActivity.class);
            intent.addCategory("android.intent.category.DEFAULT");
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Holiday card routing matches gotoShoppingCartPage. For other types, the selected address
     * book entry is put into OrderManager without the empty, has-address or null checks that
     * gotoShoppingCartPage applies, then the review-address screen opens.
     */
    public final void gotoShippingAddressPage(Activity context) {
        if (MyDealsHelper.getInstance().getUpSellType() == ProductType.HOLIDAY_CARD) {
            MDHolidayCardCart.getInstance().getAddressObj(ShippingAddress.class);
            if (Account.hasLogin()) {
                if (Account.hasAddress()) {
                    Intent intent = new Intent();
                    intent.setClass(context, PBHolidayCardReviewAddressActivity.class);
                    intent.putExtra(ManageAddressActivity.INTENT_PARAM_HC, true);
                    intent.addCategory("android.intent.category.DEFAULT");
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, PBHolidayCardEditAddressActivity.class);
                    intent.putExtra(ManageAddressActivity.INTENT_PARAM_HC, true);
                    intent.addCategory("android.intent.category.DEFAULT");
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }

            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(context, SigninActivity.class);
                intent.putExtra("ForwardPage", PBHolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent.addCategory("android.intent.category.DEFAULT");
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
        } else {
            OrderManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
            Intent intent = new Intent();
            intent.setClass(context, ReviewAddressActivity.class);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
    }

    /**
     * Maps each PhotoItem, in cart order, to a NormalOrderItem holding its id, preview and image
     * size; three photo items give three entries. Returns null rather than an empty list when the
     * cart has no photos.
     */
    public ArrayList<MyDealsHelper.NormalOrderItem> getAllPhotoItem() {
        List<PhotoItem> photoItemList = PBCart.getInstance().getAllPhotoItems();
        if (photoItemList == null || photoItemList.isEmpty()) {
            return null;
        }
        ArrayList<MyDealsHelper.NormalOrderItem> normalOrderItemList = new ArrayList<>();
        for (PhotoItem photoItem : photoItemList) {
            MyDealsHelper.NormalOrderItem normalOrderItem = new MyDealsHelper.NormalOrderItem();
            normalOrderItem.itemId = photoItem.getItemID();
            normalOrderItem.preview = photoItem.getPreview();

            normalOrderItem.width = photoItem.getImageWidth();
            normalOrderItem.height = photoItem.getImageHeight();

            normalOrderItemList.add(normalOrderItem);
        }

        return normalOrderItemList;
    }

    /**
     * The current activity finishes and My Deals exits before any order check, so the screen
     * closes even when no order info exists. Only the first order info is shown. Holiday card and
     * stamp orders take their own screens; all others go to the generic confirmation with the raw
     * result and the summary.
     */
    public final void gotoOrderConfirm(Activity context) {
        context.finish();
        MyDealsHelper.getInstance().exit();
        if (OrderManager.getInstance().getOrderInfoList() == null || OrderManager.getInstance().getOrderInfoList().isEmpty()) {
            return;
        }

        LinkedList<OrderManager.OrderInfo> orderInfoList = OrderManager.getInstance().getOrderInfoList();
        OrderManager.OrderInfo object = null;
        if (orderInfoList != null && orderInfoList.size() > 0) {
            object = orderInfoList.get(0);
        }
        if (object == null) {
            return;
        }

        if (gotoSpecialOrderConfirm(context, object)) {
            return;
        }
        Intent newintent = new Intent(context, OrderConfirmActivity.class);
        newintent.putExtra("orderInfo", object.getResult());
        newintent.putExtra("OrderSummary", object.getOrderinfo());
        // With CLEAR_TOP, an OrderConfirmActivity already in the task is brought forward and the
        // activities above it are removed.
        newintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newintent.addCategory("android.intent.category.DEFAULT");
        context.startActivity(newintent);
        context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Returns true when a dedicated confirmation screen was started. The holiday card check runs
     * first, so an order reporting both types goes to the holiday card screen.
     */
    private boolean gotoSpecialOrderConfirm(Activity context, final OrderManager.OrderInfo object) {

        if (object != null && object.isHolidayCard()) {
            PBHolidayCardOrderConfirmActivity.actionStart(context, object);
            context.finish();
            return true;
        } else if (object != null && object.isSelfInkingStamp()) {
            PBSelfInkStampOrderConfirmActivity.actionStart(context, object.getResult());

            context.finish();
            return true;
        }
        return false;
    }

    /**
     * Reads the order list from cache and opens the summary for its first entry at index 0.
     * Nothing happens if the list is empty or the first entry has no order info. The intent is
     * built with NavigationHelper's current context but started from the given activity.
     */
    public final void gotoOrderSummray(Activity context) {
        LinkedList<OrderManager.OrderInfo> list = OrderManager.getInstance().restoreOrderListFromCache();
        if (list != null && list.size() > 0 && list.getFirst() != null && list.getFirst().getOrderinfo() != null) {
            Intent newintent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
            newintent.putExtra("orderId", list.getFirst().getOrderinfo().orderId);
            newintent.putExtra("orderIndex", 0);
            context.startActivity(newintent);
            context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Returns false as soon as any cached order has a non-empty books list; otherwise true,
     * including for an empty list. Example: [order with no books, order with 2 books] gives false.
     */
    public boolean isAllMyDealsOrder() {
        LinkedList<OrderManager.OrderInfo> orderList = OrderManager.getInstance().restoreOrderListFromCache();

        for (OrderManager.OrderInfo orderInfo : orderList) {
            if (orderInfo.getOrderinfo() != null && !orderInfo.getOrderinfo().books.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The upsell type merge runs whether or not the workflow was entered; the cart fields below
     * are added only inside the workflow and only when cart item data has "items".
     */
    public void putDataToCartFile(JSONObject dataJosnObject) {
        org.json.JSONObject tempUpsellTypeJSONObject = MyDealsHelper.getInstance().getUpsellTypeData();
        if (tempUpsellTypeJSONObject != null) {
            // The payload must already hold "upsellType" as a json-simple object. Helper keys
            // overwrite same-named keys, and every value is stored as a string via optString.
            JSONObject tempUpsellTypeMapData = (JSONObject) dataJosnObject.get("upsellType");
            Iterator<String> iter = tempUpsellTypeJSONObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                tempUpsellTypeMapData.put(key, tempUpsellTypeJSONObject.optString(key));
            }
            dataJosnObject.put("upsellType", tempUpsellTypeMapData);
        }


        if (!MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            return;
        }
        org.json.JSONObject cartItemJSONObject = MyDealsHelper.getInstance().getCartItemData();
        if (cartItemJSONObject == null || !cartItemJSONObject.has("items") || cartItemJSONObject.optString("items") == null) {
            return;
        }

        // Each org.json array is turned back into text and reparsed with json-simple, because the
        // payload is a json-simple object and the two libraries' types cannot be mixed.
        String strItems = cartItemJSONObject.optJSONArray("items").toString();

        JSONArray itemMapData = null;
        JSONArray pcuOrderItems = null;
        String strPCUOrderItems = MyDealsHelper.getInstance().getSubmittedPCUData().toString();

        JSONParser itemParser = new JSONParser();
        JSONParser pcuParser = new JSONParser();
        // If the items parse fails, itemMapData stays null and no cart fields are written. If only
        // the PCU parse fails, "pcu_order" is written as null.
        try {
            itemMapData = (JSONArray) itemParser.parse(strItems);
            pcuOrderItems = (JSONArray) pcuParser.parse(strPCUOrderItems);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (itemMapData != null) {
            dataJosnObject.put("cartVersion", MyDealsHelper.getInstance().getCartVersion());
            dataJosnObject.put("cartID", MyDealsHelper.getInstance().getCartId());
            dataJosnObject.put("items", itemMapData);
            dataJosnObject.put("source", MyDealsHelper.getInstance().getMyDealsType());
            dataJosnObject.put("pcu_order", pcuOrderItems);

            // The photobook and promo keys are reset to empty values whenever My Deals items are
            // written.
            dataJosnObject.put("promoOverlayLoggingInfo", new JSONObject());
            dataJosnObject.put("photobooks", new JSONObject());
            dataJosnObject.put("photobookIDs", new JSONArray());
        }
    }

    /**
     * Builds a CartSummary from the server response, wraps it with the raw response text and the
     * "cc" payment method, and appends it to OrderManager's order list, which gotoOrderConfirm
     * later reads from its first entry.
     */
    public void addMyDealsOrderInfo(org.json.JSONObject orderDetialData) {
        CartSummary cartSummary = new CartSummary();
        CartSummary.convertResponseToOrderInfo(orderDetialData, cartSummary);
        OrderManager.OrderInfo orderInfo = new OrderManager.OrderInfo();
        orderInfo.setResult(orderDetialData.toString());
        orderInfo.setPaymethod("cc");
        orderInfo.setOrderinfo(cartSummary);
        OrderManager.getInstance().addOrderInfo(orderInfo);
    }

    public void removeSelectedItem() {
        if (!MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            return;
        }
        MyDealsHelper.getInstance().cleanSelectedItem();
    }

    /**
     * Sets "source" only inside the workflow and for a non-null map. Any existing "source" value
     * is replaced.
     */
    public void putSourceToAPI(HashMap<String, String> otherParams) {
        if (!MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            return;
        }
        if (otherParams == null) {
            return;
        }
        otherParams.put("source", MyDealsHelper.getInstance().getMyDealsType());
    }

    /**
     * True only inside the workflow when the cart item data holds a non-empty "items" array.
     */
    public boolean hasMyDealsItemCount() {
        if (!MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
            return false;
        }
        return MyDealsHelper.getInstance().getCartItemData().has("items") && MyDealsHelper.getInstance().getCartItemData().optJSONArray("items").length() > 0;
    }

    /**
     * Rebuilds cartItemsByKey from the "items" array, keyed by abbr, so a repeated abbr keeps the
     * last item. Price fills both price and originalPrice, and amount fills both amount and
     * originalAmount. Example: {abbr:"A", qty:2, price:1.5, amount:3} gives entry "A" with
     * quantity 2, both prices 1.5 and both amounts 3.0. An exception stops the loop and leaves the
     * map partly filled.
     */
    public void convertItemsToOrderInfo(org.json.JSONObject data, CartSummary object) {
        object.cartItemsByKey.clear();
        try {
            // item.abbr
            // item.price
            // item.caption
            if (data.has("items")) {
                org.json.JSONArray items = data.optJSONArray("items");
                if (items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        org.json.JSONObject jsonObject = items.optJSONObject(i);
                        String abbr = jsonObject.optString("abbr");
                        CartItem menuitem = new CartItem();
                        menuitem.quantity = jsonObject.optInt("qty");
                        menuitem.fromMyDeals = true;
                        menuitem.abbr = abbr;
                        menuitem.caption = jsonObject.optString("caption");
                        menuitem.originalPrice = (float) jsonObject.optDouble("price", 0);
                        menuitem.price = (float) jsonObject.optDouble("price", 0);
                        menuitem.originalAmount = (float) jsonObject.optDouble("amount", 0);
                        menuitem.amount = (float) jsonObject.optDouble("amount", 0);
                        // Like the other fields, a missing or non-numeric voucher becomes 0.
                        menuitem.voucher = (float) jsonObject.optDouble("voucher", 0);
                        // A missing "upsold" reads as false, the same default used for
                        // "is_cancelled" below.
                        menuitem.upsold = jsonObject.optBoolean("upsold");
                        menuitem.cancelled = CommonUtils.optBoolean(jsonObject, "is_cancelled", false);
                        object.cartItemsByKey.put(abbr, menuitem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not the input list, when no states are excluded. Otherwise it filters a copy
     * and leaves the input unchanged, removing only the first entry whose code matches each
     * excluded state. Example: [CA, NY, TX] with excludes [NY] gives [CA, TX].
     */
    public ArrayList<StateEntry> getFilterStates(ArrayList<StateEntry> stateEntries) {
        ArrayList<String> excludeStates = MyDealsHelper.getInstance().getExcludeStates();
        if (excludeStates == null || excludeStates.isEmpty()) {
            return null;
        } else {
            ArrayList<StateEntry> tempStateEntries = new ArrayList<>(stateEntries);
            for (String tempState : excludeStates) {
                for (int i = 0; i < tempStateEntries.size(); i++) {
                    StateEntry stateEntry = tempStateEntries.get(i);
                    if (TextUtils.equals(stateEntry.code, tempState)) {
                        tempStateEntries.remove(i);
                        // Stopping here means a state code listed twice in the entries loses only
                        // one occurrence per matching exclude.
                        break;
                    }
                }
            }
            return tempStateEntries;
        }
    }
}

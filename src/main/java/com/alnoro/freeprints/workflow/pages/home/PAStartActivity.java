/*
 * Home-screen activity that decides at launch whether to resume a saved cart, open an order that
 * already went through, or handle a checkout the server reports as duplicated. onCreate calls
 * checkSavedOrders. When the network is up and the checkout-clicked flag is set, it asks the
 * server about the last cart; otherwise it inspects cached orders or offers the saved-order
 * dialog. While that server check runs, checkoutInFlight is true: begin-button taps only show a
 * progress dialog, and startShoppingCart only sets shoppingCartPending so the reply can finish the
 * request. The reply is stored in checkOrderResult, and processDuplicateOrder consumes it once and
 * resets both flags every time it runs.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayLogger;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.zalrolix.wrendait.R;

import java.util.LinkedList;

import org.json.JSONObject;

public class PAStartActivity extends BaseStartActivity {

    private Button beginButton;
    private ImageView whatsFreeView;
    private ProgressDialog waitDialog;
    /**
     * The last successful check-order reply, stored by checkOrderOnServer's success callback;
     * processDuplicateOrder sets it back to null after reading it, so each reply is acted on once.
     */
    public JSONObject checkOrderResult;
    /**
     * True from the moment checkOrderOnServer sends its request until either callback runs;
     * processDuplicateOrder also clears it.
     */
    public boolean checkoutInFlight = false;
    /**
     * Records a cart request made while a check was in flight; the success callback then calls
     * startShoppingCart instead of processDuplicateOrder.
     */
    public boolean shoppingCartPending = false;
    /**
     * Once this is set, showSavedOrderDialog does not create or show another dialog for this
     * activity instance.
     */
    private SavedOrderDialogFragment resumeCartDialog = null;
    /**
     * Reset together by SavedOrderDialogFragment when the user starts over.
     */
    public boolean savedOrderFound = false;
    public boolean savedOrderChecked = false;
    public JSONObject savedOrderData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locks the screen to portrait before the base class sets up the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        // This stays true until WelcomeViewController has stored welcome_done, because needWelcome
        // treats a missing flag as not done.
        welcomeShown = needWelcome();
        beginButton = findViewById(R.id.begin_button);
        if(beginButton != null){
            beginButton.setVisibility(View.VISIBLE);
            beginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During the server check a tap only shows the progress dialog. Otherwise a
                    // stored duplicate reply is handled first, and photo selection starts only
                    // when there was none.
                    if(!checkoutInFlight){
                        if(!processDuplicateOrder()){
                            PAHomeFragment.startSelectPhoto_FP(PAStartActivity.this);
                        }
                    }else{
                        showProgressDialog();
                    }
                }
            });
        }

        //whats free button
        whatsFreeView = findViewById(R.id.iv_whats_free);
        if (whatsFreeView != null){
            whatsFreeView.setVisibility(View.VISIBLE);
            whatsFreeView.setOnClickListener(this::onWhatsFreeClicked);
        }

        checkSavedOrders();
    }

    /**
     * Each tap builds and shows a new WebViewDialog.
     */
    private void onWhatsFreeClicked(View v){
        WebViewDialog webViewDialog = new WebViewDialog(this);
        webViewDialog.show();
    }

    @Override
    protected boolean needWelcome() {
        return !SecurePreferenceManager.instance().getBoolean("welcome_done", false);
    }

    /**
     * Acts on checkOrderResult and returns true only when the server reported both result and
     * duplicateOrder as true; in that case the print cart is cleared and, if an orderID came back,
     * its order summary opens. Example: a stored reply with result true, duplicateOrder true and a
     * non-empty orderID opens OrderSummaryActivity with that id and returns true, so callers skip
     * photo selection or the cart. With nothing stored it returns false.
     */
    private boolean processDuplicateOrder(){
        PromoOverlayLogger.getInstance().addLog("processDuplicateOrder-called", "processDuplicateOrder-called");
        boolean ret = false;
        try{
            if(checkOrderResult == null){
                return false;
            }
            PromoOverlayLogger.getInstance().addLog("processDuplicateOrder-result", String.valueOf(checkOrderResult.optBoolean("result", false)));
            if(checkOrderResult.optBoolean("result", false)){
                PromoOverlayLogger.getInstance().addLog("processDuplicateOrder-duplicateOrder", String.valueOf(checkOrderResult.optBoolean("duplicateOrder", false)));
                if(checkOrderResult.optBoolean("duplicateOrder", false)){
                    PromoOverlayLogger.getInstance().addLog("checkOrder-process", "duplicate-true");
                    AnalyticsTracker.getInstance().saveCartChangedParams(OrderManager.getInstance().getGuid(),  AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
                    //*** Clear printcart
                    PrintCart.getInstance().ClearCartItems(PrintCart.CartClearMode.Default);

                    // optString yields an empty value when orderID is missing; the length check
                    // then skips the summary screen, but the reply still counts as a duplicate.
                    String last_orderId = checkOrderResult.optString("orderID");
                    if(last_orderId != null && last_orderId.length()>0){
                        Intent intent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
                        intent.putExtra("orderId", last_orderId);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                    ret = true;
                }
            }
            // The reply is dropped whether or not it was a duplicate, so a second tap finds
            // nothing stored and goes straight to photo selection or the cart.
            checkOrderResult = null;
            CartLoader.getInstance().setCheckoutClicked(false);
        }catch (Exception e){
            PhotoBookLogger.error(e.toString());
            PromoOverlayLogger.getInstance().addLog("checkOrder-process", "failed");
        }finally {
            // Runs on every path, including the early return when nothing is stored.
            checkoutInFlight = false;
            shoppingCartPending = false;
        }

        return ret;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Home-Start");
        // The flag is cleared after backToHome, so each request returns to home once.
        if (pendingHomeReturn) {
            backToHome();
            pendingHomeReturn = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent == null){
            return;
        }
        // JUMP_TO_PAGE defaults to -1, so an intent without it takes the last branch; 0 returns to
        // home and 1 opens account settings.
        int jumppage = intent.getIntExtra("JUMP_TO_PAGE", -1);
        if(jumppage == 0){ //JUMP_TO_HOME
            if(drawerMenu != null){
                backToHome();
                // setTitle(null) shows the branding and brings the begin and what's-free views
                // back after its delay.
                setTitle(null);
            }
        }else if(jumppage == 1){//JUMP_TO_ACOUNT_SETTING
            jumpToAccountSettings();
        }else{
            // Only this branch replaces the activity's intent, so getIntent returns it from then
            // on; jump requests leave the earlier intent in place.
            setIntent(intent);
            if (intent.getBooleanExtra("startSelectPhoto", false)) {
                //Select photo if needed.
                HomeFragment.startSelectPhoto(this);
            }
            processNotification(intent);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            // A null or empty title is the home state: the branding shows and the begin and
            // what's-free views return 300 ms later. Any other title hides all three and shows the
            // text as the subtitle.
            if (title == null || title.equals("")) {
                brandingImage.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.INVISIBLE);
                // A Handler built with no arguments uses the calling thread's looper, so the
                // delayed runnable runs back on that thread.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        if(beginButton!=null){
                            beginButton.setVisibility(View.VISIBLE);
                        }
                        if(whatsFreeView!= null){
                            whatsFreeView.setVisibility(View.VISIBLE);
                        }
                    }
                };
                handler.postDelayed(r, 300);
            } else {
                brandingImage.setVisibility(View.GONE);
                subtitleView.setText(title);
                subtitleView.setVisibility(View.VISIBLE);
                if(beginButton!=null){
                    beginButton.setVisibility(View.GONE);
                }
                if(whatsFreeView!= null){
                    whatsFreeView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, and the rest of the title change is abandoned.
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 always resets welcomeShown and sends the home views. Result 111 is the code
        // WelcomeViewController sets on back when it was not asked to display the welcome, and it
        // also returns the drawer to the home fragment.
        if (requestCode == 101) {
            if (111 == resultCode) {
                drawerMenu.backToHomeFragment();
            }
            TrackerHelper.sendView(this, "and_home");
            TrackerHelper.sendView(this, "com_home");
            welcomeShown = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.pa_welcome_home_activity);
    }

    @Override
    public void backToHome() {
        // Does nothing when home is already current, so the drawer is refreshed only after an
        // actual switch.
        if (!drawerMenu.isCurrentHome()) {
            drawerMenu.backToHomeFragment();
            drawerMenu.refreshDrawer();
        }
    }

    /**
     * Shows the resume-cart dialog only when a cart exists, no restart was requested yet, no deep
     * link is waiting and the activity is not finishing. restartRequested is set before the dialog
     * shows, so later calls from onCreate or the check-order reply do nothing while the flag stays
     * set.
     */
    private void showSavedOrderDialog(){
        if(CartLoader.getInstance().hasCart()
                && !CartLoader.getInstance().restartRequested
                && !deeplinkPending && !isFinishing()) {
            CartLoader.getInstance().restartRequested = true;
            if(resumeCartDialog == null) {
                resumeCartDialog = new SavedOrderDialogFragment();
                resumeCartDialog.activity = this;
                resumeCartDialog.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Chooses the launch path. Online with the checkout-clicked flag set, the server is asked
     * about the last cart. Online without the flag and logged in, cached orders are restored. If
     * filterHolidayCardOrder returns any, the cart is cleared as purchased, and then either the
     * first order's summary opens after upsell mode is left, or the cached order info is dropped.
     * With no such orders, or when logged out, the saved-order dialog is offered. Offline, the
     * dialog is offered only if checkout was not clicked.
     */
    private void checkSavedOrders(){
        if(CommonUtils.isNetworkAvailable(this)){
            if(CartLoader.getCheckoutClicked()){ //checkout button clicked: check if order already succeeded.
                checkOrderOnServer();
            }else{
                if (Account.hasLogin()){
                    //load saved orders.
                    OrderManager.getInstance().restoreOrderListFromCache();
                    LinkedList<OrderManager.OrderInfo> nonHCOrders = OrderManager.getInstance().filterHolidayCardOrder();
                    if(nonHCOrders != null && nonHCOrders.size()>0){
                        AnalyticsTracker.getInstance().saveCartChangedParams(PrintCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_PURCHASED);
                        //*** Clear printcart

                        PrintCart.getInstance().ClearCartItems(PrintCart.CartClearMode.Default);
                        // The saved cart matching the last cart id is emptied and given a new
                        // GUID. The id is then removed, so a later checkOrderOnServer falls back
                        // to the print cart's GUID.
                        String lastCartId = CartLoader.getLastCartId();
                        if(!TextUtils.isEmpty(lastCartId)){
                            PrintCart saveCart = (PrintCart) PrintCart.CartHolder.findCartByCardId(lastCartId);
                            if(saveCart != null) {
                                AnalyticsTracker.getInstance().saveCartChangedParams(PrintCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_PURCHASED);
                                saveCart.clear();
                                saveCart.refreshCartGUID();
                            }
                            CartLoader.removeLastCartId();
                        }

                        if (UpsellManager.getInstance().hasRemainPCUs()) {
                            // Remaining upsell items are settled with the server first, behind the
                            // progress dialog. Local upsell mode is left whatever the reply is,
                            // and only a successful reply opens the summary of the first order in
                            // nonHCOrders.
                            UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(new UpsellManager.UpsellCallback() {
                                @Override
                                public void preExecute() {
                                    showProgressDialog();
                                }

                                @Override
                                public void afterExecute(JSONObject result) {
                                    UpsellManager.getInstance().leaveUpsellMode();
                                    dismissProgressDlg();
                                    if (result != null && result.optBoolean(HttpHelper.kResponseResult)) {
                                        Intent intent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
                                        intent.putExtra("orderId", nonHCOrders.getFirst().getOrderinfo().orderId);
                                        intent.putExtra("orderIndex", 0);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    } else {
                                        OrderManager.getInstance().clearCachedOrderInfo();
                                    }
                                }
                            });
                        }else{
                            OrderManager.getInstance().clearCachedOrderInfo();
                        }
                    }else{
                        showSavedOrderDialog();
                    }
                }else{
                    showSavedOrderDialog();
                }
            }
        }else{
            if(!CartLoader.getCheckoutClicked()){ //checkout button NOT clicked: resume cart.
                showSavedOrderDialog();
            }
        }
    }

    /**
     * Asks the server whether the last checkout already produced an order. The cart id is the
     * stored last cart id; when none is stored, it is the print cart's GUID, restored first if
     * that is null. checkoutInFlight is set and the progress dialog shown before the request goes
     * out, and both callbacks clear the flag.
     */
    private void checkOrderOnServer(){
        String cid = CartLoader.getLastCartId();
        if(TextUtils.isEmpty(cid)) {
            if(PrintCart.getInstance().getGuid() == null){
                PrintCart.getInstance().restoreCartGUID();
            }
            cid = PrintCart.getInstance().getGuid();
        }
        checkoutInFlight = true;
        showProgressDialog();
        final String cartId = cid;
        FreePrintsApi.getsInstance().checkOrder(cid, new FreePrintsApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject respObj) {
                final boolean istestcard = TrackerHelper.isTestCard(respObj);
                // An account with no stored last order number counts as a first order for the
                // ecommerce tracking below.
                final boolean firstorder = TextUtils.isEmpty(Account.getLastOrderNo()) ? true : false;
                // On a duplicate, the checked cart is emptied and given a new GUID. If an orderID
                // came back, the order is also reported to ecommerce tracking as a credit-card
                // purchase of a normal cart.
                boolean b = respObj.optBoolean("duplicateOrder", false);
                if(b) {
                    PrintCart cart = (PrintCart) PrintCart.CartHolder.findCartByCardId(cartId);
                    if (cart != null) {
                        AnalyticsTracker.getInstance().saveCartChangedParams(PrintCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
                        cart.clear();
                        cart.refreshCartGUID();
                    }

                    //get OrderInfo for tracking
                    String last_orderId = respObj.optString("orderID");
                    if(!TextUtils.isEmpty(last_orderId)){
                        final ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
                        //reset upsell mode
                        PrintCart.getInstance().resetNewUpsellOrder();

                        CartSummary info = new CartSummary();
                        CartSummary.convertResponseToOrderInfo(respObj, info);
                        OrderManager.OrderInfo orderinfo = new OrderManager.OrderInfo();
                        orderinfo.setResult(respObj.toString());
                        orderinfo.setPaymethod("cc");
                        orderinfo.setOrderinfo(info);
                        TrackerHelper.sendoutEcommerceTracking(PAStartActivity.this, info, last_orderId, product, istestcard, firstorder, ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD);
                    }
                }
                // For duplicates and non-duplicates alike, the last cart id is removed and the
                // reply is stored for processDuplicateOrder.
                CartLoader.removeLastCartId();
                checkOrderResult = respObj;
                // This must be cleared before startShoppingCart runs below; otherwise that call
                // would only set shoppingCartPending again instead of opening the cart.
                checkoutInFlight = false;
                PromoOverlayLogger.getInstance().addLog("checkOrder-result", "success");
                try{
                    // A cart request made during the check is completed now; otherwise the stored
                    // reply is handled at once, which consumes it.
                    if(shoppingCartPending){
                        startShoppingCart();
                    }else{
                        processDuplicateOrder();
                    }
                }finally {
                    shoppingCartPending = false;
                }
                dismissProgressDlg();
                // Only a non-duplicate reply goes on to offer the saved cart, and the dialog's own
                // conditions still apply.
                if(!b){
                    showSavedOrderDialog();
                }
            }

            @Override
            public void onFailed(JSONObject errResponse) {
                PromoOverlayLogger.getInstance().addLog("checkOrder-result", "failed");
                checkoutInFlight = false;
                shoppingCartPending = false;
                dismissProgressDlg();
            }
        });
        PromoOverlayLogger.getInstance().addLog("checkOrder-called", "checkOrder-called");
    }

    /**
     * Opens the cart or checkout unless a duplicate was just handled. During a server check it
     * only records the request for the reply to complete.
     */
    public void startShoppingCart(){
        if(!checkoutInFlight){
            if(!processDuplicateOrder()){
                openCheckoutOrCart();
            }
        }else{
            shoppingCartPending = true;
        }

    }

    /**
     * Fires once, because it unregisters itself before closing the wait dialog and moving on to
     * the cart. Exceptions are swallowed.
     */
    private final BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                LocalBroadcastManager.getInstance(PAStartActivity.this).unregisterReceiver(this);
                endWaitRestore();
                startShoppingCart();
            }catch (Exception e){
                ;
            }
        }
    };

    /**
     * Routes by cart state. A cart with prints goes to address review when the account is logged
     * in and has an address, and to new-user address entry otherwise. An empty cart, or no cart
     * instance, goes to the empty-cart screen.
     */
    private void openCheckoutOrCart() {
        if (PrintCart.getInstance() != null && PrintCart.getInstance().HasPrintCount()) {
            if (Account.hasLogin() && Account.hasAddress()) {
                Intent intent = new Intent(this, ReviewAddressActivity.class);
                intent.setAction(ReviewAddressActivity.ACTION_NORMAL);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
            } else {
                Intent intent = new Intent(this, EditAddressActivity.class);
                intent.setAction(EditAddressActivity.ACTION_NEW_USER);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
            }
        } else {
            Intent intent = new Intent(this, EmptyShoppingCartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.no_animation);
        }
    }


    /**
     * Shows a loading dialog the user cannot cancel and waits for the save_order_load_finished
     * local broadcast, which ends the wait through restoreReceiver. Returning early while the
     * dialog is already showing keeps the receiver from being registered twice. Exceptions are
     * swallowed.
     */
    public void startWaitResotre(){
        try{
            if(waitDialog == null){
                waitDialog = new ProgressDialog(this);
            }
            if(waitDialog.isShowing()){
                return;
            }
            waitDialog.setTitle(R.string.TXT_LOADING);
            waitDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            waitDialog.setCancelable(false);
            waitDialog.show();
            //register receiver
            LocalBroadcastManager.getInstance(this).registerReceiver(restoreReceiver, new IntentFilter("save_order_load_finished"));
        }catch (Exception e){
            ;
        }
    }

    /**
     * Only dismisses the dialog; the receiver unregisters itself when the broadcast arrives.
     */
    public void endWaitRestore(){
        if(waitDialog != null){
            waitDialog.dismiss();
        }
    }
}

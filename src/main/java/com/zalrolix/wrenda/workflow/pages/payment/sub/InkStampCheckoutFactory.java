/*
 * Builds and sends checkout requests for the self-inking stamp cart, one task class per payment
 * kind. Each public pay method wraps its arguments in a BasePayTask subclass and starts it at
 * once. postRequestTask merges the stamp cart's own post params with the subclass's
 * setPayMethodFields map and the upsell original order id, then sends them to the holiday checkout
 * API. prePayByBrainTree uses postPreCheckoutTask instead, which uploads the saved cart JSON file
 * and cover thumbnails through PhotoBookAPI. Both paths report progress and results through the
 * IPayMethodObserver, which may be null.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Specific checkout factory for Holiday Ink Stamp Cart
 */

class InkStampCheckoutFactory extends CheckoutFactory {

    /**
     * Wraps the card details in a CreditCardPayTask and posts it straight away; the outcome
     * reaches the observer through its callbacks, not through a return value.
     */
    @Override
    public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String creditCardNumber,
                                String expDate, String sCvv2, boolean shouldRemember,
                                boolean isZeroBalance, String sRechareid, boolean isPhotobook, ProductCheckoutManager.PRODUCT _product, boolean isRecharge){
        CreditCardPayTask ccPay = new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, creditCardNumber, expDate, shouldRemember, _product, isRecharge);
        ccPay.postRequestTask();
    }


    /**
     * Hands the bank account details, recharge id and reference order id to an ELVPayTask, which
     * turns them into ELV form fields before posting.
     */
    @Override
    public void payByELV(IPayMethodObserver observer, String saccountHolderName,
                         String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName ,String sRechareid, String sReferenceOrderId, boolean isPhotobook, ProductCheckoutManager.PRODUCT _product){

        ELVPayTask elvPay = new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, sReferenceOrderId, isPhotobook, _product);
        elvPay.postRequestTask();

    }

    /**
     * The wallet payment token in paymentData is passed to the server unchanged inside the
     * AndroidPayTask fields.
     */
    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance,String referenceOrderId, String paymentData , ProductCheckoutManager.PRODUCT _product){
        AndroidPayTask androidPayTask = new AndroidPayTask(observer,isZeroBalance,referenceOrderId,paymentData,_product);
        androidPayTask.postRequestTask();
    }

    /**
     * The concrete class of nonce, together with mEntMethod, decides which nonceOption code
     * BraintreeTask sends; the other arguments are stored on the task.
     */
    @Override
    public void payByBrainTree(IPayMethodObserver observer, String clientNonce, String serverNonce,String expiredNonce,String rechargeId, boolean isZeroBalance,String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT _product, ProductCheckoutManager.PAYMENTMETHOD mEntMethod, boolean shouldRemember, boolean br3ds){

        BraintreeTask bt = new BraintreeTask(observer, clientNonce, serverNonce, expiredNonce, rechargeId, _product, referenceOrderId, nonce, mEntMethod, shouldRemember, br3ds);
        bt.postRequestTask();

    }

    /**
     * Unlike the other pay methods, this runs postPreCheckoutTask, which uploads the cart JSON
     * file and book covers rather than the stamp cart fields.
     */
    @Override
    public void prePayByBrainTree(IPayMethodObserver observer,  ProductCheckoutManager.PRODUCT _product , String paymentID , ProductCheckoutManager.PAYMENTMETHOD paymentmethod){

        IDEALPreCheckout idealPreCheckout = new IDEALPreCheckout(observer, _product, paymentID , paymentmethod);
        idealPreCheckout.postPreCheckoutTask();

    }

    /**
     * Card payment task whose whole field map comes from the shared getBaseCCParamters helper.
     */
    private class CreditCardPayTask extends BasePayTask {

        private String sPayMethod;
        private String sCvv2;
        private boolean isZeroBalance;
        private String sCreditCardNumber;
        private String sExpDate;
        private boolean shouldRemember;
        private boolean isRecharge;

        public CreditCardPayTask(IPayMethodObserver observer, String sPayMethod, String sCvv2,
                                 boolean isZeroBalance, String creditCardNumber, String expDate,
                                 boolean shouldRemember, ProductCheckoutManager.PRODUCT product, boolean isRecharge){
            // No payment method is passed because the card path posts through postRequestTask,
            // which reports success with a null method anyway.
            super(observer,product,null);
            this.sPayMethod = sPayMethod;
            this.sCvv2 = sCvv2;
            this.isZeroBalance = isZeroBalance;
            this.sCreditCardNumber = creditCardNumber;
            this.sExpDate = expDate;
            this.shouldRemember = shouldRemember;
            this.isRecharge = isRecharge;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] obj) {
            // The varargs in obj are ignored; every value comes from the fields captured in the
            // constructor.
            return getBaseCCParamters(this.sPayMethod, this.sCvv2, this.isZeroBalance,
                    this.sCreditCardNumber, this.sExpDate, this.shouldRemember,
                    this.isRecharge);
        }
    }


    /**
     * ELV (direct debit) task that fills the form fields itself instead of using the shared card
     * helper.
     */
    private class ELVPayTask extends BasePayTask {

        /**
         * Fixed option value sent as rdoPaymentOption for every ELV request.
         */
        String sPayMethod = "elv";
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;
        String sReferenceOrderId;


        public ELVPayTask(IPayMethodObserver observer, String saccountHolderName,
                          String sbankAccountNumber, String sbankLocation, String sbankLocationId,
                          String sbankName, String sRechareid, String sReferenceOrderId,
                          boolean isPhotobook, ProductCheckoutManager.PRODUCT _product){
            super(observer,_product,null);

            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;

            // A null recharge id is swapped for an empty string, so recharge_agreement_id always
            // maps to a string rather than null.
            if(sRechareid == null)
                this.sRechareid = "";
        }


        @Override
        public HashMap<String, String> setPayMethodFields(Object[] obj) {
            HashMap<String, String> postParams = new HashMap<>();

            // If anything here throws, the error is reported and the entries put so far are still
            // returned, so the request can go out with a partial set.
            try{
                postParams.put("rdoPaymentOption", sPayMethod);

                postParams.put("email", Account.getEmail());

                postParams.put("elv_accountHolderName", saccountHolderName);
                // The bank account number is sent under the cc_num key, the same key the card form
                // uses.
                postParams.put("cc_num", sbankAccountNumber);
                postParams.put("elv_bankLocation", sbankLocation);
                postParams.put("elv_bankLocationId", sbankLocationId);
                postParams.put("elv_bankName", sbankName);
                //for recharge
                postParams.put("remembered_for_user", "1");
                postParams.put("recharge_agreement_id", sRechareid);
            }catch (Exception e){
                PhotoBookLogger.sendExceptionToGA(e);
            }

            return postParams;
        }

    }

    /**
     * Pre-checkout task that only contributes the payment id; postPreCheckoutTask adds the cart
     * and file fields.
     */
    private class IDEALPreCheckout extends BasePayTask {
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT _product , String paymentID,ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            // The payment method is kept so postPreCheckoutTask can log it and hand it back in
            // processSucceededResult.
            super(observer, _product,paymentmethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] obj) {
            HashMap<String, String> postParams = new HashMap<String, String>();

            try {
                postParams.put("paymentID",paymentID);

            }  catch (Exception e) {
                e.printStackTrace();
            }

            return postParams;
        }
    }

    /**
     * Braintree task that maps the nonce's type to a nonceOption code and adds card-only fields
     * when the nonce is a card.
     */
    public class BraintreeTask extends BasePayTask {

        String serverNonce;
        String clientNonce;
        String expiredNonce;
        String rechargeId;
        boolean is3DSecure;
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
        ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
        boolean shouldRememberCard;

        public BraintreeTask(IPayMethodObserver observer, String clientNonce,
                             String serverNonce, String expiredNonce,
                             String sRechareid, ProductCheckoutManager.PRODUCT _product,
                             String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRemember, boolean br3ds){
            super(observer,_product,paymentmethod);
            this.serverNonce = clientNonce;
            this.clientNonce = serverNonce;
            this.expiredNonce = expiredNonce;
            this.rechargeId = sRechareid;
            this.is3DSecure = br3ds;
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;
            shouldRememberCard = shouldRemember;
        }


        /**
         * With a null nonce the returned map holds only rdoPaymentOption.
         */
        @Override
        public HashMap<String, String> setPayMethodFields(Object[] obj) {
            HashMap<String, String> postParams = new HashMap<>();
            // Every Braintree request uses the "bt" option; the nonce type is told apart only by
            // nonceOption.
            postParams.put("rdoPaymentOption", "bt");

            if ( nonce != null ){
                postParams.put( "payment_nonce", nonce.getNonce() );

                String nonceOption = null;
                // The first matching branch wins; for example a PayPalAccountNonce gives
                // nonceOption "OTCH" and no card fields.
                if ( nonce instanceof GooglePaymentCardNonce ) {
                    nonceOption = "GPAY";
                }else if ( nonce instanceof PayPalAccountNonce ) {
                    nonceOption = "OTCH";
                }else if ( nonce instanceof LocalPaymentResult ) {
                    // A LocalPaymentResult is coded by the chosen payment method; any method other
                    // than the four listed leaves nonceOption null.
                    if ( paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL )
                        nonceOption = "IDEL";
                    else if ( paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT )
                        nonceOption = "BNCT";
                    else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.P24 )
                        nonceOption = "P24";
                    else if ( paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT_BRAIN_TREE )
                        nonceOption = "KPNS";
                }else if ( nonce instanceof CardNonce ) {
                    // Only card nonces send the last four digits, the remember flag and, when
                    // present, the recharge agreement id.
                    postParams.put("cc_num_last4", ((CardNonce)nonce).getLastFour());
                    if ( shouldRememberCard )
                        postParams.put("remembered_for_user", "1");
                    else
                        postParams.put("remembered_for_user", "0" );

                    // An empty or null rechargeId is left out entirely rather than sent as an
                    // empty value.
                    if (!TextUtils.isEmpty(rechargeId))
                        postParams.put("recharge_agreement_id", rechargeId);

                    nonceOption = "CC";
                }

                // When no branch set a code, nonceOption is omitted, e.g. a LocalPaymentResult
                // paid by a method not in the list.
                if (!TextUtils.isEmpty(nonceOption))
                    postParams.put("nonceOption", nonceOption);
            }

            return postParams;
        }
    }


    /**
     * Wallet payment task that posts the token string with the "androidPay" option and a stage
     * flag.
     */
    public class AndroidPayTask extends BasePayTask {

        private boolean isZeroBalance;
        private String referenceOrderId;
        private String paymentData;


        public AndroidPayTask(IPayMethodObserver observer,boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT _product){
            super(observer,_product,null);
            this.isZeroBalance = isZeroBalance;

            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;
        }


        @Override
        public HashMap<String, String> setPayMethodFields(Object[] obj) {
            HashMap<String, String> postParams = new HashMap<String, String>();

            try{
                postParams.put("rdoPaymentOption", "androidPay");
                // The stage flag below is chosen by comparing serverKindCode with 1, e.g. a code
                // of 2 sends "TRUE".
                postParams.put("paymentData",paymentData);
                // stage payment is used on every server kind except 1
                if (ServerConfig.serverKindCode == 1)
                    postParams.put("to_stage_pay", "FALSE");
                else
                    postParams.put("to_stage_pay", "TRUE");

            }catch (Exception e){
                PhotoBookLogger.sendExceptionToGA(e);
            }

            return postParams;
        }

    }

    /**
     * Shared sending logic: subclasses supply only the payment fields, and this class adds the
     * cart data, runs the request and routes results to the observer.
     */
    public abstract class BasePayTask {

        /**
         * Every observer call below is guarded, so a task built with a null observer still sends
         * but reports nothing.
         */
        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PRODUCT _product;
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT _product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            this._observer = observer;
            this._product = _product;
            this._paymentmethod = paymentmethod;
        }

        /**
         * Receives the varargs given to postRequestTask or postPreCheckoutTask; subclasses may
         * return null, which only the pre-checkout path tolerates.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] obj);


        /**
         * Any exception thrown while building or sending is logged and reported to the observer
         * as a null result.
         */
        public void postRequestTask(Object... arg0) {
            // processPreExecute runs before any parameter is built, so an exception during
            // building still follows a pre-execute call with processNullResult.
            try {

                if ( _observer != null)
                    _observer.processPreExecute();

                // The stamp cart map is the base; putAll lets payment fields overwrite cart keys
                // of the same name, and original_order_id is written last so it overrides both.
                HashMap<String, String> postParams = MDSelfInkStampCart.getInstance().toPostParams();
                postParams.putAll(setPayMethodFields(arg0));
                postParams.put("original_order_id", UpsellManager.getInstance().getOriginalOrderId());

                // No files are attached on this path; the empty map only satisfies the checkout
                // signature.
                HashMap<String, File> saveFiles = new HashMap<String, File>();

                // Only key names are logged, so card and bank values stay out of the debug log.
                Logger.debug("Holiday-Checkout", postParams.keySet().toString());

                final FreePrintsHolidayApi restAPI = FreePrintsHolidayApi.getInstance();
                // The callback reports success or failure to the observer; an exception thrown
                // here is caught below instead.
                restAPI.checkout(postParams, saveFiles, new FreePrintsHolidayApi.HolidayApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if ( _observer != null ) {
                            // Success passes a null payment method, since these tasks have no
                            // method to report.
                            _observer.processSucceededResult(result, null);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject errorMsg) {
                        if ( _observer != null ){
                            // On failure the observer gets two calls, processNullResult then
                            // processFailedResult, in that order, even when errorMsg is null.
                            _observer.processNullResult();
                            _observer.processFailedResult(errorMsg);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while building or starting the request are logged as text before the
                // observer is told.
                PhotoBookLogger.error(e.toString());
                if ( _observer != null )
                    _observer.processNullResult();
            }
        }

        private void save3DSecureInfo(JSONObject result) {
            if ( result == null )
                return;

            final JSONObject data = result;
            UpsellManager.getInstance().setFirstExpiredNonceSinceLastSuccessPayment("");
            UpsellManager.getInstance().clearServerNonceExpiryMap();
            UpsellManager.getInstance().setServerNonce(data.optString("3ds_nonce"));
            UpsellManager.getInstance().setCardIsSecured(data.optBoolean("liability_shifted"));
            UpsellManager.getInstance().setTransformId(data.optString("last_agreement_id"));
        }

        /**
         * If the cart JSON file is missing, nothing is sent and the observer gets no callback at
         * all.
         */
        public void postPreCheckoutTask(Object... arg0) {
            Logger.debug("payment log" , "pre checkout before execute 1 " + _paymentmethod );
            try {
                // The cart file path depends on the product, so each product type reads its own
                // saved cart JSON.
                final File cartFile = new File( OrderManager.getInstance().toJSONFilePath(_product) );

                if ( cartFile.exists() ){
                    HashMap<String, String> postParams = setPayMethodFields(arg0);
                    // A null map from setPayMethodFields is replaced so the cart fields below can
                    // still be added.
                    if (postParams == null)
                        postParams = new HashMap<>();

                    // One cart GUID feeds both fields, e.g. GUID "abc" gives cartID "abc" and
                    // fileName "abc.json".
                    String guid = PBCart.getInstance().getGuid();
                    postParams.put("cartID", guid);
                    postParams.put("fileName",guid + ".json");
                    // Sends "4" only for NORMAL_CART and UPSELL_HOLIDAY_GIFTING; every other
                    // product sends "0".
                    postParams.put("support_post_upsell", _product == ProductCheckoutManager.PRODUCT.NORMAL_CART || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING ? "4" : "0");
                    postParams.put("pretend_post_upsell", "0");

                    HashMap<String, File> saveFiles = new HashMap<String, File>();
                    // The cart JSON file is uploaded under the Filedata part name.
                    saveFiles.put("Filedata", cartFile);

                    // For the full cart and the size-upgrade and gifting products, the cover of
                    // each book in the cart is attached.
                    if ( _product == ProductCheckoutManager.PRODUCT.NORMAL_CART ||
                            _product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE ||
                            _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE ||
                            _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE ||
                            _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE ||
                            _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) {

                        // Marks checkout as started before the cover files are gathered and the
                        // upload begins.
                        PBCart.setCheckoutClicked(true);

                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        for ( int i=0; i<bookIds.size(); i++ ) {
                            PhotoBook currentBook = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                            // Books that cannot be found or have no cover thumbnail are skipped;
                            // the rest go under cover_<uuid>.
                            if ( currentBook != null && currentBook.getCoverThumbnailFile(currentBook.getUUID()) != null )
                                saveFiles.put(String.format("cover_%s", currentBook.getUUID()), currentBook.getCoverThumbnailFile(currentBook.getUUID()));
                        }
                    }else if ( _product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS ||
                            _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS ) {
                        // For the more-books upsells, each upsell item is keyed by its own book id
                        // but gets the cover of the first book in the cart.
                        List<PBCart.BookItem> bookItemList = UpsellManager.getInstance().getBookItemList();
                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        // If either list is null or empty, no covers are attached and only the
                        // cart file is uploaded.
                        if ( bookItemList != null && bookItemList.size() > 0 &&
                                bookIds != null && bookIds.size() > 0 ) {

                            for (int i=0; i<bookItemList.size(); i++){
                                PhotoBook currentBook = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                if ( currentBook != null && currentBook.getCoverThumbnailFile(currentBook.getUUID()) != null )
                                    saveFiles.put(String.format("cover_%s", bookItemList.get(i).getBookId()), currentBook.getCoverThumbnailFile(currentBook.getUUID()));
                            }
                        }
                    }

                    // The observer is told before the upload starts, so it can react to the
                    // pre-checkout step beforehand.
                    if ( _observer != null )
                        _observer.processIDealPreCheckout();

                    Logger.debug("payment log" , "pre checkout before execute 2 " + _paymentmethod );
                    final PhotoBookAPI restAPI = PhotoBookAPI.getsInstance();
                    restAPI.preCheckout(postParams, saveFiles, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {

                            Logger.debug("payment log" , "pre checkout success "  + result);

                            // The local cart file is deleted only after success; on failure it
                            // stays on disk.
                            cartFile.delete();

                            if ( _observer != null )
                                _observer.processSucceededResult(result, _paymentmethod);
                        }

                        @Override
                        public void onFailed(JSONObject errorMsg) {
                            if ( _observer != null ) {
                                // Exactly one failure callback fires: processNullResult when no
                                // error body came back, processFailedResult otherwise.
                                if (errorMsg == null)
                                    _observer.processNullResult();
                                else {
                                    _observer.processFailedResult(errorMsg);
                                }

                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Unlike postRequestTask, an exception here is only logged and printed; the
                // observer is not notified.
                PhotoBookLogger.error(e.toString());
                e.printStackTrace();
            }
        }
    }
}

/*
 * Sends a product's saved cart file to the photo book server for checkout, with form fields that
 * depend on the payment method. Each pay entry point builds one BasePayTask subclass, whose
 * setPayMethodFields returns the method's own fields. BasePayTask then adds the cart ID, upsell
 * flags and cover thumbnails, plus device data and a price total on checkout, and posts them with
 * the cart JSON file. postRequestTask waits for device data before calling checkout, while
 * postPreCheckoutTask posts at once to the pre-checkout call. Results reach the
 * IPayMethodObserver, and a successful request deletes the cart file.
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
import com.zalrolix.devicedata.DeviceDataUtil;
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
 * Implements the CheckoutFactory pay entry points. Each one only creates a task and starts it, so
 * the call returns before the server answers and results arrive later through the observer.
 */
class NormalCheckoutFactory extends CheckoutFactory{

    @Override
    public void payByCreditCard(IPayMethodObserver obs, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2,
                                boolean shouldRemember, boolean isZeroBalance, String transformId, boolean isFreePostTaxActivity,
                                ProductCheckoutManager.PRODUCT product, boolean isRecharge){
        // The card details are kept in the task and only become form fields when
        // setPayMethodFields runs inside checkout, after the device data wait.
        CreditCardPayTask task = new CreditCardPayTask(obs, sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, product, isRecharge);
        // Called with no arguments, so setPayMethodFields later receives an empty params array.
        task.postRequestTask();
    }

    @Override
    public void payByELV(IPayMethodObserver obs, String saccountHolderName, String sbankAccountNumber,
                         String sbankLocation, String sbankLocationId, String sbankName, String sRechareid,
                         String sReferenceOrderId, boolean isFreePostTaxActivity,
                         ProductCheckoutManager.PRODUCT product){
        // A null recharge ID is turned into an empty string by the ELVPayTask constructor, so
        // callers may pass null here.
        ELVPayTask task = new ELVPayTask(obs, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId,
                sbankName, sRechareid, sReferenceOrderId, isFreePostTaxActivity, product);
        task.postRequestTask();
    }

    @Override
    public void payByAndroidPay(final IPayMethodObserver obs, final boolean isZeroBalance, final String referenceOrderId, final String paymentData,
                                final ProductCheckoutManager.PRODUCT product){
        // paymentData is passed through unchanged as the body of the androidPay option.
        AndroidPayTask androidPayTask = new AndroidPayTask(obs, isZeroBalance, referenceOrderId, paymentData, product);
        androidPayTask.postRequestTask();
    }

    @Override
    public void payByBrainTree(IPayMethodObserver obs, final String serverNonce, final String clientNonce, final String expiredNonce,
                               final String rechargeId, final boolean isZeroBalance, final String referenceOrderId, PaymentMethodNonce nonce,
                               final ProductCheckoutManager.PRODUCT product, final ProductCheckoutManager.PAYMENTMETHOD paymentmethod,
                               final boolean shouldRemember, final boolean is3DSecure){
        // paymentmethod goes both to the base class, which hands it back to the observer on
        // success, and to the task field that picks nonceOption for local payment nonces.
        BraintreeTask braintreeTask = new BraintreeTask(obs, serverNonce, clientNonce, expiredNonce, rechargeId, product, referenceOrderId, nonce, paymentmethod, shouldRemember, is3DSecure);
        braintreeTask.postRequestTask();
    }

    @Override
    public void prePayByBrainTree(IPayMethodObserver obs, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        // Uses postPreCheckoutTask rather than postRequestTask, so the request is sent at once
        // without waiting for device data. The observer gets processIDealPreCheckout instead of
        // processPreExecute.
        IDEALPreCheckout iDEALPreCheckout = new IDEALPreCheckout(obs, product, paymentID, paymentmethod);
        iDEALPreCheckout.postPreCheckoutTask();
    }


    /**
     * Passes null as the payment method to the base, so processSucceededResult receives null for
     * it on success.
     */
    private class CreditCardPayTask extends BasePayTask {
        private String sPayMethod;
        private String sCvv2;
        private boolean isZeroBalance;
        private String sCreditCardNumber;
        private String sExpDate;
        private boolean shouldRemember;
        private boolean isRecharge;

        public CreditCardPayTask(IPayMethodObserver obs, String sPayMethod, String sCvv2, boolean isZeroBalance, String sCreditCardNumber,
                                 String sExpDate, boolean shouldRemember, ProductCheckoutManager.PRODUCT product, boolean isRecharge){
            super(obs, product, null);
            this.sPayMethod = sPayMethod;
            this.sCvv2 = sCvv2;
            this.isZeroBalance = isZeroBalance;
            this.sCreditCardNumber= sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.shouldRemember = shouldRemember;
            this.isRecharge = isRecharge;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(final Object[] params) {
            // Field building is delegated to getBaseCCParamters, inherited from CheckoutFactory.
            // The params array from postRequestTask is not used here.
            return getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, isRecharge);
        }
    }

    /**
     * Posts bank account details under the fixed payment option "elv". The base class adds the
     * cart and upsell fields.
     */
    private class ELVPayTask extends BasePayTask{
        String sPayMethod = "elv";
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sReferenceOrderId;
        String sRechareid;

        public ELVPayTask(IPayMethodObserver obs, String saccountHolderName, String sbankAccountNumber,
                          String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId,
                          boolean isFreePostTaxActivity, ProductCheckoutManager.PRODUCT product){
            super(obs, product, null);
            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;

            // A null recharge ID becomes "", so recharge_agreement_id is always present in the
            // post. Any non-null value, even an empty one, is kept as given.
            if(sRechareid == null){
                this.sRechareid = "";
            }

        }

        @Override
        public HashMap<String, String> setPayMethodFields(final Object[] params){
            HashMap<String, String> post = new HashMap<String, String>();
            try
            {
                post.put("rdoPaymentOption", sPayMethod);
                // The email is read from Account when the fields are built inside checkout, not
                // when the task is created.
                post.put("email", Account.getEmail());

                post.put("elv_accountHolderName", saccountHolderName);
                // The bank account number is sent under the cc_num key.
                post.put("cc_num", sbankAccountNumber);
                post.put("elv_bankLocation", sbankLocation);
                post.put("elv_bankLocationId", sbankLocationId);
                post.put("elv_bankName", sbankName);
                // ELV always sends remembered_for_user as "1". This method has no shouldRemember
                // input.
                post.put("remembered_for_user", "1");
                post.put("recharge_agreement_id", sRechareid);
            }
            catch (Exception e)
            {
                // An exception is reported and the map is returned with whatever entries were
                // already put, so checkout still goes ahead with a partial set of fields.
                PhotoBookLogger.sendExceptionToGA(e);
            }
            return post;
        }
    };

    /**
     * Sends the caller's paymentData string under the androidPay option, with a stage flag taken
     * from the server configuration.
     */
    public class AndroidPayTask extends BasePayTask{
        private boolean isZeroBalance;
        private String referenceOrderId;
        private String paymentData;

        public AndroidPayTask(IPayMethodObserver obs, final boolean isZeroBalance, final String referenceOrderId, final String paymentData,
                              final ProductCheckoutManager.PRODUCT product){
            super(obs, product, null);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(final Object[] params){
            HashMap<String, String> post = new HashMap<String, String>();
            try {
                post.put("rdoPaymentOption", "androidPay");
                post.put("paymentData", paymentData);
                // to_stage_pay is "FALSE" only when ServerConfig.serverKindCode equals 1. Every
                // other code sends "TRUE".
                if (ServerConfig.serverKindCode == 1) {
                    post.put("to_stage_pay", "FALSE");
                } else {
                    post.put("to_stage_pay", "TRUE");
                }
            }
            catch (Exception e)
            {
                PhotoBookLogger.sendExceptionToGA(e);
            }
            return post;
        }
    };

    /**
     * Builds fields for a Braintree nonce. The nonce's class, and for local payments the chosen
     * PAYMENTMETHOD, decide the nonceOption code.
     */
    public class BraintreeTask extends BasePayTask{
        String serverNonce;
        String clientNonce;
        String expiredNonce;
        String rechargeId;
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
        ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
        boolean shouldRememberCard;
        boolean is3DSecure;

        public BraintreeTask(IPayMethodObserver obs, final String serverNonce, final String clientNonce, final String expiredNonce,
                             final String rechargeId, final ProductCheckoutManager.PRODUCT product, final String referenceOrderId,
                             PaymentMethodNonce nonce, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRemember, boolean is3DSecure){
            super(obs, product, paymentmethod);
            this.serverNonce = serverNonce;
            this.clientNonce = clientNonce;
            this.expiredNonce = expiredNonce;
            this.rechargeId = rechargeId;
            this.is3DSecure = is3DSecure;

            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;
            this.shouldRememberCard = shouldRemember;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params){
            HashMap<String, String> post = new HashMap<String, String>();

            // rdoPaymentOption is always "bt". With a null nonce it is the only method field sent.
            post.put("rdoPaymentOption", "bt");
            if(nonce != null) {
                post.put("payment_nonce", nonce.getNonce());
                String nonceOption = null;
                // The instanceof checks run in order and the first match wins. A nonce that
                // matches none of these classes still sends payment_nonce, but nonceOption stays
                // null and the field is left out.
                if (nonce instanceof GooglePaymentCardNonce) {
                    nonceOption = "GPAY";
                } else if (nonce instanceof PayPalAccountNonce) {
                    nonceOption = "OTCH";
                } else if (nonce instanceof LocalPaymentResult) {
                    // A LocalPaymentResult does not identify the method by its class, so
                    // paymentmethod picks the code. Any method other than the four listed leaves
                    // nonceOption null.
                    if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL) {
                        nonceOption = "IDEL";
                    } else if(paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT) {
                        nonceOption = "BNCT";
                    } else if(paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.P24) {
                        nonceOption = "P24";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT_BRAIN_TREE){
                        nonceOption = "KPNS";
                    }
                } else if (nonce instanceof CardNonce) {
                    // Only card nonces send the last four digits, the remember flag and the
                    // recharge agreement. For example, shouldRememberCard false sends
                    // remembered_for_user "0", and a null or empty rechargeId leaves
                    // recharge_agreement_id out.
                    post.put("cc_num_last4", ((CardNonce) nonce).getLastFour());
                    if(shouldRememberCard){
                        post.put("remembered_for_user", "1");
                    }else{
                        post.put("remembered_for_user", "0");
                    }

                    if(!TextUtils.isEmpty(rechargeId)){
                        post.put("recharge_agreement_id", rechargeId);
                    }
                    nonceOption = "CC";
                }
                // TextUtils.isEmpty treats null as empty, which covers the unmatched cases above.
                if (!TextUtils.isEmpty(nonceOption)) {
                    post.put("nonceOption", nonceOption);
                }
            }
            return post;
        }
    };

    /**
     * Supplies only paymentID. It is driven by postPreCheckoutTask, which adds the cart file and
     * the common fields.
     */
    private class IDEALPreCheckout extends BasePayTask{
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver obs, final ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(obs, product, paymentmethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params) {
            HashMap<String, String> post = new HashMap<String, String>();
            try
            {
                // HashMap accepts null, so a null paymentID is stored as a null value rather than
                // throwing.
                post.put("paymentID", paymentID);
            }
            catch (Exception e)
            {
                // A failure is only printed, and the map is returned as it stands.
                e.printStackTrace();
            }
            return post;
        }
    }

    /**
     * Shared request logic for all tasks. Subclasses supply setPayMethodFields, and the base
     * handles the cart file, common fields, cover files, the server call and the observer
     * callbacks. _observer may be null, and every callback checks it first.
     */
    public abstract class BasePayTask{

        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PRODUCT _product;
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        public BasePayTask(IPayMethodObserver obs, final ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod){
            this._observer = obs;
            this._product = product;
            this._paymentmethod = paymentmethod;
        }

        /**
         * checkout runs only inside DeviceDataUtil's completion callback, so the correlation ID it
         * reads is taken after the wait completes. params is forwarded to setPayMethodFields.
         */
        public void postRequestTask(final Object... params){
            DeviceDataUtil.waitDeviceData(new DeviceDataUtil.DeviceDataCallback() {
                @Override
                public void onComplete() {
                    checkout(params);
                }
            });
        }

        /**
         * Calls processPreExecute first. The outcome then reaches the observer either through the
         * API callbacks or, when no request is sent, through processNullResult.
         */
        public void checkout(final Object... params){
            // Any exception here is logged and reported to the observer as a null result.
            try {
                if(_observer != null){
                    _observer.processPreExecute();
                }

                // OrderManager chooses the cart JSON path from _product.
                final String path = OrderManager.getInstance().toJSONFilePath(_product);
                final File fCart = new File(path);

                // If the cart file for this product does not exist, nothing is sent and the
                // observer gets processNullResult.
                if(fCart.exists())
                {
                    HashMap<String, String> post = setPayMethodFields(params);
                    // A subclass may return null. An empty map is used so the common fields can
                    // still be added.
                    if (post == null)
                    {
                        post = new HashMap<String, String>();
                    }

                    // cartID and fileName both come from the current PBCart GUID. For example,
                    // GUID abc gives fileName abc.json. These puts run after setPayMethodFields,
                    // so they overwrite any same-named keys from the subclass.
                    final String guid = PBCart.getInstance().getGuid();
                    post.put("cartID", guid);
                    post.put("fileName", guid + ".json");

                    // support_post_upsell is "4" only for NORMAL_CART and UPSELL_HOLIDAY_GIFTING
                    // and "0" for every other product. pretend_post_upsell is always "0".
                    if(_product == ProductCheckoutManager.PRODUCT.NORMAL_CART || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING){
                        post.put("support_post_upsell", "4");
                    }
                    else{
                        post.put("support_post_upsell", "0");
                    }

                    post.put("pretend_post_upsell", "0");

                    post.put("device_data", DeviceDataUtil.getBrainTreeCorrelationId());

                    // File parts use "Filedata" for the cart JSON and "cover_<id>" for each cover
                    // thumbnail added below.
                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", fCart);
                    // Concatenating with "" turns the total into its string form.
                    post.put("android_client_price_total_for_log", OrderManager.getInstance().getTotal()+"");

                    // For the cart, the four hardcover upgrades and holiday gifting, every cart
                    // book that has a cover thumbnail adds a cover_<UUID> file part.
                    if(_product == ProductCheckoutManager.PRODUCT.NORMAL_CART
                        || _product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
                        || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE
                        || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE
                        || _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE
                        || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING){

                        // The flag is set before the request is sent, so it stays true even when
                        // the server call fails.
                        PBCart.setCheckoutClicked(true);
                        List<String> bookIdArray = PBCart.getInstance().getBookIds();
                        for (int i=0; i<bookIdArray.size(); i++)
                        {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdArray.get(i));
                            if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null)
                            {
                                files.put(String.format("cover_%s", book.getUUID()), book.getCoverThumbnailFile(book.getUUID()));
                            }
                        }
                    }
                    else if(_product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS){
                        // For more-books upsells, each upsell item gets a part keyed by its own
                        // book ID, and all of them use the first cart book's thumbnail. For
                        // example, upsell items X and Y with first cart book B give cover_X and
                        // cover_Y, both pointing at B's cover. Nothing is added if either list is
                        // null or empty.
                        List<PBCart.BookItem> upsellBookArray = UpsellManager.getInstance().getBookItemList();
                        List<String> bookIdArray = PBCart.getInstance().getBookIds();
                        if (upsellBookArray != null && upsellBookArray.size() > 0 && bookIdArray != null && bookIdArray.size() > 0)
                        {
                            for (int i=0; i<upsellBookArray.size(); i++)
                            {
                                PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdArray.get(0));
                                if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null)
                                {
                                    files.put(String.format("cover_%s", upsellBookArray.get(i).getBookId()), book.getCoverThumbnailFile(book.getUUID()));
                                }
                            }
                        }
                    }

                    // The request is asynchronous, so checkout returns once PhotoBookAPI has it.
                    // The cart file is only deleted in onSuccess.
                    PhotoBookAPI.getsInstance().checkout(post, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject object){
                            // After this deletion, a repeated checkout for the same product finds
                            // no cart file and gets processNullResult until the file is written
                            // again.
                            fCart.delete();
                            // The 3-D Secure data is saved before the observer is told, so the
                            // observer already sees the updated UpsellManager state.
                            save3DSecureInfo(object);
                            if (_observer != null)
                                _observer.processSucceededResult(object, _paymentmethod);
                        }

                        @Override
                        public void onFailed(JSONObject object){
                            // With no observer a failure is dropped. A null body maps to
                            // processNullResult, and any other body maps to processFailedResult.
                            if (_observer == null)
                                return;

                            if (object == null)
                            {
                                _observer.processNullResult();
                            }
                            else
                            {
                                _observer.processFailedResult(object);
                            }
                        }
                    });
                }
                else if (_observer != null)
                {
                    _observer.processNullResult();
                }
            }catch (Exception e){
                PhotoBookLogger.error(e.toString());
                e.printStackTrace();
                if (_observer != null)
                    _observer.processNullResult();
            }
        }

        /**
         * Resets the expired-nonce tracking, then stores the server nonce, the liability-shift
         * flag and the last agreement ID from the response. optString and optBoolean give "" and
         * false for missing keys, so a response without them clears the stored nonce and marks the
         * card as not secured.
         */
        private void save3DSecureInfo(JSONObject forObject){
            // A null response leaves all stored UpsellManager state unchanged.
            if(forObject == null) return;
            UpsellManager.getInstance().setFirstExpiredNonceSinceLastSuccessPayment("");
            UpsellManager.getInstance().clearServerNonceExpiryMap();
            UpsellManager.getInstance().setServerNonce(forObject.optString("3ds_nonce"));
            UpsellManager.getInstance().setCardIsSecured(forObject.optBoolean("liability_shifted"));
            UpsellManager.getInstance().setTransformId(forObject.optString("last_agreement_id"));
        }

        /**
         * Builds the same fields and files as checkout but without device_data or the price total,
         * and posts them to preCheckout without waiting for device data. If the cart file is
         * missing or an exception is thrown, the observer gets no callback. Success does not call
         * save3DSecureInfo.
         */
        public void postPreCheckoutTask(Object... params) {
            Logger.d("payment log", "pre checkout before execute 1 " + _paymentmethod);
            try {

                final String path = OrderManager.getInstance().toJSONFilePath(_product);
                final File fCart = new File(path);

                if(fCart.exists())
                {
                    HashMap<String, String> post = setPayMethodFields(params);
                    if (post == null)
                    {
                        post = new HashMap<String, String>();
                    }

                    final String guid = PBCart.getInstance().getGuid();
                    post.put("cartID", guid);
                    post.put("fileName", guid + ".json");

                    if(_product == ProductCheckoutManager.PRODUCT.NORMAL_CART || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING){
                        post.put("support_post_upsell", "4");
                    }
                    else{
                        post.put("support_post_upsell", "0");
                    }
                    post.put("pretend_post_upsell", "0");

                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", fCart);

                    if(_product == ProductCheckoutManager.PRODUCT.NORMAL_CART
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING){

                        PBCart.setCheckoutClicked(true);
                        List<String> bookIdArray = PBCart.getInstance().getBookIds();
                        for (int i=0; i<bookIdArray.size(); i++)
                        {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdArray.get(i));
                            if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null)
                            {
                                files.put(String.format("cover_%s", book.getUUID()), book.getCoverThumbnailFile(book.getUUID()));
                            }
                        }
                    }
                    else if(_product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS
                            || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS){
                        List<PBCart.BookItem> upsellBookArray = UpsellManager.getInstance().getBookItemList();
                        List<String> bookIdArray = PBCart.getInstance().getBookIds();
                        if (upsellBookArray != null && upsellBookArray.size() > 0 && bookIdArray != null && bookIdArray.size() > 0)
                        {
                            for (int i=0; i<upsellBookArray.size(); i++)
                            {
                                PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdArray.get(0));
                                if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null)
                                {
                                    files.put(String.format("cover_%s", upsellBookArray.get(i).getBookId()), book.getCoverThumbnailFile(book.getUUID()));
                                }
                            }
                        }
                    }

                    // Called only after all fields and files are ready, just before the request is
                    // sent.
                    if(_observer != null){
                        _observer.processIDealPreCheckout();
                    }
                    Logger.d("payment log", "pre checkout before execute 2 " + _paymentmethod);
                    PhotoBookAPI.getsInstance().preCheckout(post, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject object){
                            Logger.d("payment log", "pre checkout success " + object);
                            // As in checkout, success removes the cart file, so a later checkout
                            // for this product needs a newly written cart file.
                            fCart.delete();
                            if (_observer != null)
                                _observer.processSucceededResult(object, _paymentmethod);
                        }

                        @Override
                        public void onFailed(JSONObject object){
                            if (_observer == null)
                                return;

                            if (object == null)
                            {
                                _observer.processNullResult();
                            }
                            else
                            {
                                _observer.processFailedResult(object);
                            }
                        }
                    });
                }
            }catch (Exception e){
                // The exception is only logged. No observer method is called here.
                PhotoBookLogger.error(e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Returns the method-specific form fields built from the task's stored values. It may
         * return null, which both callers replace with an empty map.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] params);

    }
}

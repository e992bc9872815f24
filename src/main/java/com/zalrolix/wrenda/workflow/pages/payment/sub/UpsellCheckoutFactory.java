/*
 * Builds and sends upsell checkout requests for several payment types, each as a small task object
 * created and started in one call. Each public pay method makes a BasePayTask subclass whose
 * setPayMethodFields supplies the fields for that payment type. postRequestTask or
 * postPreCheckoutTask then adds cart, order and finalize fields, attaches the product's cart JSON
 * file and any cover thumbnails, and posts through PhotoBookAPI. The tasks share state through the
 * PBCart, UpsellManager and OrderManager singletons, and report progress to an IPayMethodObserver.
 * A successful charge deletes the cart file and stores any returned 3-D Secure nonce in
 * UpsellManager, where later card payments read it.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.OrderManager;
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
 * Routes each upsell payment type to its own BasePayTask subclass, so the shared upload and
 * callback logic lives in BasePayTask and only the form fields differ between payment types.
 */
class UpsellCheckoutFactory extends CheckoutFactory {
    /**
     * The card details and the remember and recharge flags are stored on the task and read only
     * when setPayMethodFields builds the form.
     */
    @Override
    public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate,
                                String sCvv2, boolean shouldRemember, boolean isZeroBalance, String _referenceOrderId,
                                boolean _payAgain, ProductCheckoutManager.PRODUCT _product, boolean _isRecharge) {
        // The task gets a null payment method, so a successful charge reaches the observer as
        // processSucceededResult(result, null).
        new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, _referenceOrderId, sCreditCardNumber, sExpDate,
                shouldRemember, _payAgain, _product, _isRecharge).postRequestTask();
    }

    /**
     * ELV fields come straight from the caller. A null recharge id becomes an empty string inside
     * ELVPayTask.
     */
    @Override
    public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation,
                         String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean payAgain,
                         ProductCheckoutManager.PRODUCT _product) {
        // The ELV task is also built with a null payment method, so its success callback carries
        // null.
        new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid,
                sReferenceOrderId, payAgain, _product).postRequestTask();
    }

    /**
     * No pay-again argument is taken here.
     */
    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String _referenceOrderId, String paymentData,
                                ProductCheckoutManager.PRODUCT _product) {
        // The task is always created with payAgain true, so every Android Pay upsell request
        // carries pay_again "1".
        new AndroidPayTask(observer, isZeroBalance, _referenceOrderId, paymentData, true, _product).postRequestTask();
    }

    /**
     * Of the arguments, only the nonce, recharge id, server and expired nonces, the payment
     * method, the remember flag and is3DSecure decide the Braintree fields. The isRecharge and
     * clientNonce values do not affect the request.
     */
    @Override
    public void payByBrainTree(IPayMethodObserver observer, String serverNonce, String clientNonce, String expiredNonce,
                               String rechargeId, boolean isRecharge, String _referenceOrderId, PaymentMethodNonce nonce,
                               ProductCheckoutManager.PRODUCT _product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod,
                               boolean shouldRememberCard, boolean is3DSecure) {
        // The payAgain value passed here is not used by BraintreeTask. Its constructor reads the
        // pay-again flag from UpsellManager instead.
        new BraintreeTask(observer, serverNonce, clientNonce, expiredNonce, rechargeId, _product, _referenceOrderId, nonce, true,
                paymentmethod, shouldRememberCard, is3DSecure).postRequestTask();
    }

    /**
     * Starts a pre-checkout for a local payment by sending only the payment id plus the shared
     * cart fields. No charge request is made here.
     */
    @Override
    public void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID,
                                  ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
        // postPreCheckoutTask does not call processPreExecute. The observer's first callback is
        // processIDealPreCheckout, and it comes only once the request is built.
        new IDEALPreCheckout(observer, product, paymentID, paymentMethod).postPreCheckoutTask();
    }

    /**
     * Each instance holds the data for one request. Subclasses fill in payment fields, and the two
     * post methods add the cart and file parts and send the request through PhotoBookAPI.
     */
    public abstract class BasePayTask {
        /**
         * May be null. Every callback checks it first, so a task without an observer still sends
         * its request silently.
         */
        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PRODUCT _product;
        protected String _referenceOrderId;
        /**
         * Sent as pay_again "1" or "0". The base methods put it after the subclass fields, so it
         * replaces any pay_again a subclass set.
         */
        private boolean _payAgain;
        /**
         * Passed back with processSucceededResult. It is null for the credit card, ELV and Android
         * Pay tasks.
         */
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        /**
         * Returns the payment-specific form fields. A null return is allowed and is replaced by an
         * empty map.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] args);

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String referenceOrderId,
                           boolean payAgain, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            this._observer = observer;
            this._product = product;
            this._referenceOrderId = referenceOrderId;
            this._payAgain = payAgain;
            this._paymentmethod = paymentmethod;
        }

        /**
         * The observer's order is processPreExecute first, then processNullResult,
         * processSucceededResult or processFailedResult. An exception while building the request
         * is logged and reported as processNullResult.
         */
        public void postRequestTask(Object... args) {
            try {
                if (_observer != null)
                    _observer.processPreExecute();

                // If the cart JSON file for this product does not exist, no request is sent. After
                // processPreExecute the observer receives processNullResult.
                File fCart = new File(OrderManager.getInstance().toJSONFilePath(_product));
                if (fCart.exists() == false) {
                    if (_observer != null)
                        _observer.processNullResult();
                    return;
                }

                // The subclass fields go in first, so the cartID, orig_order, pay_again,
                // real_finalize_order and fileName entries put below override any keys of the same
                // name.
                HashMap<String, String> params = setPayMethodFields(args);
                if (params == null)
                    params = new HashMap<String, String>();

                // The PBCart guid names both the cartID field and the uploaded file. A guid "g1"
                // gives fileName "g1.json".
                String cartID = PBCart.getInstance().getGuid();
                params.put("cartID", cartID);
                params.put("orig_order", _referenceOrderId);
                // The pay-again flag fixed at construction is sent as "1" or "0".
                params.put("pay_again", _payAgain ? "1" : "0");
                // Finalizing is deferred only when My Deals is enabled and holds more than one
                // deal. With 2 deals real_finalize_order is "0", and with 1 deal, or with My Deals
                // off, it is "1".
                if (UpsellManager.getInstance().isMyDealsEnable() == true && UpsellManager.getInstance().getMyDeals().size() > 1)
                    params.put("real_finalize_order", "0");
                else
                    params.put("real_finalize_order", "1");
                params.put("fileName", cartID + ".json");
                HashMap<String, File> fileParts = new HashMap<String, File>();
                fileParts.put("Filedata", fCart);

                // For the four hardcover upgrade products, the checkout-clicked flag is set and
                // each cart book with a cover thumbnail adds a part keyed cover_ plus its UUID.
                // Books without a thumbnail are skipped.
                if (_product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                    PBCart.setCheckoutClicked(true);
                    // This list is not null-checked, unlike the more-books branch. A null list
                    // throws, and the catch below then reports processNullResult.
                    List<String> bookIdList = PBCart.getInstance().getBookIds();
                    for (int index = 0; index < bookIdList.size(); index++) {
                        PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdList.get(index));
                        if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                            fileParts.put(String.format("cover_%s", book.getUUID()), book.getCoverThumbnailFile(book.getUUID()));
                        }
                    }
                }
                else if (_product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS) {
                    // For the more-books products, both lists must be non-empty or no cover parts
                    // are added.
                    List<PBCart.BookItem> bookItemList = UpsellManager.getInstance().getBookItemList();
                    List<String> bookIdList = PBCart.getInstance().getBookIds();
                    if (bookItemList != null && bookItemList.size() > 0 && bookIdList != null && bookIdList.size() > 0) {
                        for (int index = 0; index < bookItemList.size(); index++) {
                            // Every extra book item uses the cover of the first cart book. For two
                            // book items with ids b1 and b2, parts cover_b1 and cover_b2 both hold
                            // that one thumbnail file.
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdList.get(0));
                            if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                                fileParts.put(String.format("cover_%s", bookItemList.get(index).getBookId()), book.getCoverThumbnailFile(book.getUUID()));
                            }
                        }
                    }
                }

                // Final copy so the anonymous callback can delete the cart file.
                final File file = fCart;
                PhotoBookAPI.getsInstance().checkoutUpsell(params, fileParts, new PhotoBookAPI.APICallBack() {
                    public void onSuccess(JSONObject result) {
                        // Deleting the cart file means a repeat call for the same product finds no
                        // file and ends with processNullResult instead of charging again.
                        file.delete();
                        // The 3-D Secure state is updated before the observer is told, so an
                        // observer that starts another payment sees the new server nonce.
                        save3DSecureInfo(result);
                        if (_observer != null)
                            _observer.processSucceededResult(result, _paymentmethod);
                    }

                    // A null failure result is treated the same as a missing cart, so the observer
                    // sees processNullResult and not processFailedResult.
                    public void onFailed(JSONObject result) {
                        if (_observer != null) {
                            if (result == null)
                                _observer.processNullResult();
                            else
                                _observer.processFailedResult(result);
                        }
                    }
                });
            }
            catch (Exception e) {
                // Only exceptions raised while building and sending the request are caught here.
                // They are logged as text and end the flow with processNullResult.
                PhotoBookLogger.error(e.toString());
                if (_observer != null)
                    _observer.processNullResult();
            }
        }

        /**
         * Runs only after a successful charge. It resets the expired-nonce tracking and replaces
         * the stored server nonce with the response's 3ds_nonce.
         */
        private void save3DSecureInfo(JSONObject result) {
            if (result == null)
                return;

            // The expired-nonce marker and the expiry map are cleared on every non-null success,
            // even when the response has no new nonce.
            UpsellManager.getInstance().setFirstExpiredNonceSinceLastSuccessPayment("");
            // clear expiry map
            UpsellManager.getInstance().clearServerNonceExpiryMap();

            // optString yields an empty string when 3ds_nonce is absent. Either way the stored
            // nonce is replaced, so an old nonce never carries over to the next payment.
            String serverNonce = result.optString("3ds_nonce");
            if (TextUtils.isEmpty(serverNonce))
                UpsellManager.getInstance().setServerNonce("");
            else
                UpsellManager.getInstance().setServerNonce(serverNonce);
        }

        /**
         * Builds the same fields and file parts as postRequestTask but posts through preCheckout.
         * It does not update 3-D Secure state on success.
         */
        public void postPreCheckoutTask(Object... args) {
            try {
                File fCart = new File(OrderManager.getInstance().toJSONFilePath(_product));
                // Unlike postRequestTask, a missing cart file ends here with no observer callback
                // at all.
                if (fCart.exists() == false)
                    return;

                // The same field order applies as in postRequestTask, so the shared cart keys
                // override the subclass fields.
                HashMap<String, String> params = setPayMethodFields(args);
                if (params == null)
                    params = new HashMap<String, String>();

                String cartID = PBCart.getInstance().getGuid();
                params.put("cartID", cartID);
                params.put("orig_order", _referenceOrderId);
                params.put("pay_again", _payAgain ? "1" : "0");
                // The same My Deals rule as the charge path: more than one enabled deal gives "0",
                // otherwise "1".
                if (UpsellManager.getInstance().isMyDealsEnable() == true && UpsellManager.getInstance().getMyDeals().size() > 1)
                    params.put("real_finalize_order", "0");
                else
                    params.put("real_finalize_order", "1");
                params.put("fileName", cartID + ".json");
                HashMap<String, File> fileParts = new HashMap<String, File>();
                fileParts.put("Filedata", fCart);

                if (_product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                    PBCart.setCheckoutClicked(true);
                    List<String> bookIdList = PBCart.getInstance().getBookIds();
                    for (int index = 0; index < bookIdList.size(); index++) {
                        PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdList.get(index));
                        if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                            fileParts.put(String.format("cover_%s", book.getUUID()), book.getCoverThumbnailFile(book.getUUID()));
                        }
                    }
                }
                else if (_product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS ||
                        _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS) {
                    List<PBCart.BookItem> bookItemList = UpsellManager.getInstance().getBookItemList();
                    List<String> bookIdList = PBCart.getInstance().getBookIds();
                    if (bookItemList != null && bookItemList.size() > 0 && bookIdList != null && bookIdList.size() > 0) {
                        for (int index = 0; index < bookItemList.size(); index++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIdList.get(0));
                            if (book != null && book.getCoverThumbnailFile(book.getUUID()) != null) {
                                fileParts.put(String.format("cover_%s", bookItemList.get(index).getBookId()), book.getCoverThumbnailFile(book.getUUID()));
                            }
                        }
                    }
                }

                final File file = fCart;
                // The observer is told just before the request goes out, after the file parts are
                // built. A failure earlier in this method skips this call.
                if (_observer != null)
                    _observer.processIDealPreCheckout();

                // A successful pre-checkout deletes the cart file, so a later postRequestTask for
                // the same product finds no file and reports processNullResult.
                PhotoBookAPI.getsInstance().preCheckout(params, fileParts, new PhotoBookAPI.APICallBack() {
                    public void onSuccess(JSONObject result) {
                        file.delete();
                        if (_observer != null)
                            _observer.processSucceededResult(result, _paymentmethod);
                    }

                    public void onFailed(JSONObject result) {
                        if (_observer != null) {
                            if (result == null)
                                _observer.processNullResult();
                            else
                                _observer.processFailedResult(result);
                        }
                    }
                });
            }
            catch (Exception e) {
                // Errors here are only logged, and the observer gets no null-result callback,
                // unlike in postRequestTask.
                PhotoBookLogger.error(e.toString());
            }
        }
    }

    /**
     * Card payment through the shared base form builder. It adds the stored 3-D Secure server
     * nonce when one exists.
     */
    private class CreditCardPayTask extends BasePayTask {
        private String sPayMethod;
        private String sCvv2;
        private boolean isZeroBalance;
        private String sCreditCardNumber;
        private String sExpDate;
        private boolean shouldRemember;
        private boolean isRecharge;

        public CreditCardPayTask(IPayMethodObserver observer, String sPayMethod, String sCvv2, boolean isZeroBalance,
                                 String _referenceOrderId, String sCreditCardNumber, String sExpDate,
                                 boolean shouldRemember, boolean payAgain, ProductCheckoutManager.PRODUCT product,
                                 boolean isRecharge) {
            // The payment method is null, so the success callback passes null to the observer.
            super(observer, product, _referenceOrderId, payAgain, null);

            this.sPayMethod = sPayMethod;
            this.sCvv2 = sCvv2;
            this.isZeroBalance = isZeroBalance;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.shouldRemember = shouldRemember;
            this.isRecharge = isRecharge;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            // getBaseCCParamters builds the card fields from the stored values. The base class
            // then adds the cart and order fields.
            HashMap<String, String> params = CheckoutFactory.getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, isRecharge);
            // Reads the nonce that save3DSecureInfo stored after the last successful charge. An
            // empty value sends no server_payment_nonce.
            if (!TextUtils.isEmpty(UpsellManager.getInstance().getServerNonce()))
                params.put("server_payment_nonce", UpsellManager.getInstance().getServerNonce());

            return params;
        }
    }

    /**
     * Direct-debit (ELV) payment. It sends bank account fields with rdoPaymentOption "elv" and
     * always marks the details as remembered.
     */
    private class ELVPayTask extends BasePayTask {
        String sPayMethod = "elv";
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;
        String sReferenceOrderId;
        boolean payAgain;

        public ELVPayTask(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber,
                          String sbankLocation, String sbankLocationId, String sbankName, String sRechareid,
                          String sReferenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            // The reference order id goes to the base class, which writes orig_order again after
            // these fields.
            super(observer, product, sReferenceOrderId, payAgain, null);

            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;

            // A null recharge id becomes an empty string, so recharge_agreement_id is always
            // present in the form.
            if (sRechareid == null)
                this.sRechareid = "";
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            // Exceptions while filling the map are reported through sendExceptionToGA, and the map
            // built so far is still returned.
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("rdoPaymentOption", sPayMethod);
                params.put("email", Account.getEmail());
                params.put("elv_accountHolderName", saccountHolderName);
                params.put("cc_num", sbankAccountNumber);
                params.put("elv_bankLocation", sbankLocation);
                params.put("elv_bankLocationId", sbankLocationId);
                params.put("elv_bankName", sbankName);
                // Always "1". The caller has no option to skip remembering the bank details.
                params.put("remembered_for_user", "1");
                params.put("recharge_agreement_id", sRechareid);
                params.put("pay_again", payAgain ? "1" : "0");
                // This value and pay_again are both overwritten by the base class, which puts its
                // own values after these fields.
                params.put("orig_order", _referenceOrderId);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }

            return params;
        }
    }

    /**
     * Google Pay token payment. It sends the raw paymentData string with rdoPaymentOption
     * "androidPay".
     */
    public class AndroidPayTask extends BasePayTask {
        private boolean isZeroBalance;
        private String paymentData;

        public AndroidPayTask(IPayMethodObserver observer, boolean isZeroBalance, String _referenceOrderId, String paymentData,
                              boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            // The payment method is null, so the success callback carries null.
            super(observer, product, _referenceOrderId, payAgain, null);

            this.isZeroBalance = isZeroBalance;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("rdoPaymentOption", "androidPay");
                params.put("paymentData", paymentData);
                // to_stage_pay is "FALSE" only when ServerConfig.serverKindCode is 1. Every other
                // code gives "TRUE".
                if (ServerConfig.serverKindCode == 1)
                    params.put("to_stage_pay", "FALSE");
                else
                    params.put("to_stage_pay", "TRUE");
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }

            return params;
        }
    }

    /**
     * Braintree payment. It maps the nonce's runtime type and the selected payment method to a
     * nonceOption code and adds card-only fields for card nonces.
     */
    public class BraintreeTask extends BasePayTask {
        String serverNonce;
        String clientNonce;
        String expiredNonce;
        String rechargeId;
        boolean is3DSecure;

        private boolean shouldRememberCard;
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
        private ProductCheckoutManager.PAYMENTMETHOD paymentmethod;

        public BraintreeTask(IPayMethodObserver observer, String serverNonce, String clientNonce, String expiredNonce, String rechargeId,
                             ProductCheckoutManager.PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, boolean payAgain,
                             ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRememberCard, boolean is3DSecure) {
            // The pay-again flag comes from UpsellManager at construction time, and the
            // constructor's payAgain argument is not used.
            super(observer, product, referenceOrderId, UpsellManager.getInstance().isPayAgain(), paymentmethod);
            this.serverNonce = serverNonce;
            this.clientNonce = clientNonce;
            this.expiredNonce = expiredNonce;
            this.rechargeId = rechargeId;
            this.is3DSecure = is3DSecure;
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;
            this.shouldRememberCard = shouldRememberCard;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            // rdoPaymentOption is always "bt". The remaining fields depend on whether a nonce was
            // supplied.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("rdoPaymentOption", "bt");

            String nonceOption = null;
            // With a nonce, its string is sent as payment_nonce, and nonceOption is set only if
            // the nonce type is recognised.
            if (nonce != null) {
                params.put("payment_nonce", nonce.getNonce());

                // Type checks run in order: Google Pay gives GPAY, PayPal gives OTCH, a local
                // payment gives a code chosen by payment method, and a card gives CC.
                if (nonce instanceof GooglePaymentCardNonce) {
                    nonceOption = "GPAY";
                }else if(nonce instanceof PayPalAccountNonce){
                    nonceOption = "OTCH";
                }else if(nonce instanceof LocalPaymentResult){
                    if(paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL){
                        nonceOption = "IDEL";
                    }else if(paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT){
                        nonceOption = "BNCT";
                    }else if(paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.P24){
                        nonceOption = "P24";
                    }else if(paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT_BRAIN_TREE){
                        nonceOption = "KPNS";
                    }
                } else if (nonce instanceof CardNonce) {
                    // Only card nonces send cc_num_last4, the remember flag, the recharge id and
                    // the 3-D Secure nonces.
                    nonceOption = "CC";
                    params.put("cc_num_last4", ((CardNonce) nonce).getLastFour());

                    if (shouldRememberCard)
                        params.put("remembered_for_user", "1");
                    else
                        params.put("remembered_for_user", "0");

                    if (!TextUtils.isEmpty(rechargeId))
                        params.put("recharge_agreement_id", rechargeId);

                    // The 3-D Secure nonces are sent only when is3DSecure is true and each one is
                    // non-empty. An expired nonce alone still sends expired_server_payment_nonce.
                    if (is3DSecure) {
                        if (!TextUtils.isEmpty(serverNonce))
                            params.put("server_payment_nonce", serverNonce);

                        if (!TextUtils.isEmpty(expiredNonce))
                            params.put("expired_server_payment_nonce", expiredNonce);
                    }
                }

                // An empty or null code is skipped, so an unrecognised nonce type sends no
                // nonceOption.
                if (!TextUtils.isEmpty(nonceOption))
                    params.put("nonceOption", nonceOption);
            }else {
                // Without a nonce the request is sent as a card payment with nonceOption CC, but
                // with no payment_nonce or cc_num_last4. The remember, recharge and 3-D Secure
                // rules match the card-nonce branch.
                params.put("nonceOption", "CC");
                if (shouldRememberCard)
                    params.put("remembered_for_user", "1");
                else
                    params.put("remembered_for_user", "0");

                if (!TextUtils.isEmpty(rechargeId))
                    params.put("recharge_agreement_id", rechargeId);

                if (is3DSecure) {
                    if (!TextUtils.isEmpty(serverNonce))
                        params.put("server_payment_nonce", serverNonce);

                    if (!TextUtils.isEmpty(expiredNonce))
                        params.put("expired_server_payment_nonce", expiredNonce);
                }
            }

            return params;
        }
    }

    /**
     * Pre-checkout task for local payments. Its only payment field is the payment id. It is
     * started only through postPreCheckoutTask.
     */
    private class IDEALPreCheckout extends BasePayTask {
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentID,
                                ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
            // No reference order and payAgain false, so the shared fields send a null orig_order
            // and pay_again "0".
            super(observer, product, null, false, paymentMethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] args) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                // A null paymentID is stored as a null value rather than dropped.
                params.put("paymentID", paymentID);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
    }
}

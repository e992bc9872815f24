/*
 * Implements checkout for the holiday-card upsell cart and the Braintree pre-checkout step. Each
 * payBy method builds a task whose subclass only decides the payment-specific form fields. The
 * shared postRequestTask merges those fields into the holiday-card cart's post parameters,
 * attaches the cart preview image, sends everything through FreePrintsHolidayApi and reports the
 * reply to the IPayMethodObserver. prePayByBrainTree instead runs postPreCheckoutTask, which
 * uploads the order JSON file and book cover thumbnails through PhotoBookAPI.preCheckout. PayPal
 * is inherited unchanged from CheckoutFactory.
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
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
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
 * Overrides every abstract payment method of CheckoutFactory by building a task and calling one of
 * its post methods at once.
 */
class HolidayCardCheckoutFactory extends CheckoutFactory {

    // region Nest Classes

    public abstract class BasePayTask{
        /**
         * This task base is separate from the private one in CheckoutFactory. It holds the
         * observer, product and payment method that the post methods and callbacks use; the card,
         * ELV and Android Pay tasks pass a null payment method.
         */
        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PRODUCT _product;
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product,ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            this._observer = observer;
            this._product = product;
            this._paymentmethod=paymentmethod;
        }

    /**
     * The arguments go unchanged to setPayMethodFields; every payBy method here calls this with
     * none.
     */
    public void postRequestTask(Object... mParams) {
        try {
            if (_observer != null) {
                // The observer hears about the start before fields are built, so it is told even
                // when building fails.
                _observer.processPreExecute();
            }
            // Retrieve checkout parameter fields
            HashMap<String, String> fields = MDHolidayCardCart.getInstance().toPostParams();

            // Subclasses must return a non-null map: putAll on null throws, and the catch below
            // then reports a null result. Payment fields override any cart parameter with the same
            // key.
            HashMap<String, String> cartFields = setPayMethodFields(mParams);
            fields.putAll(cartFields);

            // Added after the merge, so it replaces any original_order_id that came from the cart
            // or the payment fields.
            fields.put("original_order_id", UpsellManager.getInstance().getOriginalOrderId());


            // The preview bitmap is written to a local file so it can be posted as a multipart
            // part.
            String holidayCardCartPreviewLocalFile = MDHolidayCardCart.getInstance().convertPreviewBitmapToFile();
            final File fCart = new File(holidayCardCartPreviewLocalFile);

            HashMap<String, File> fileMap = new HashMap<String, File>();
            // The server reads the preview under the part name Filedata.
            fileMap.put("Filedata", fCart);


            // log only the field names, the values hold card data
            Logger.debug("Holiday-Checkout", fields.keySet().toString());

                FreePrintsHolidayApi.getInstance().checkout(fields, fileMap, new FreePrintsHolidayApi.HolidayApiCallback() {
                    @Override
                    public void onFailed(JSONObject result) {
                        // A failure calls processNullResult and then processFailedResult with the
                        // same reply, and the preview file is kept.
                        if (_observer != null) {
                            _observer.processNullResult();
                            _observer.processFailedResult(result);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        // The preview file is deleted only after a successful checkout.
                        fCart.delete();

                        if (_observer != null) {
                            // The result is reported with a null payment method even for a
                            // Braintree task.
                            _observer.processSucceededResult(result,null);
                        }
                    }
                });

        } catch (Exception ex) {
            // Exceptions, including from building fields or the preview file, are logged and
            // reported to the observer as a null result.
            PhotoBookLogger.error(ex.toString());
            // Observer notification is skipped when no observer was given, so the failure is then
            // only logged.
            if (_observer != null) {
                _observer.processNullResult();
            }
        }
    }

        /**
         * Resets the first-expired-nonce marker and the server nonce expiry map before it stores
         * the new 3-D Secure nonce, the liability-shifted flag and the last agreement id.
         * optString yields an empty string and optBoolean yields false for a missing key, so a
         * partial reply still clears the old state.
         */
        private void save3DSecureInfo(JSONObject result) {
            if (null == result) {
                return;
            }
            // first set 'firstExpiredNonceSinceLastSuccessPayment' to ""
            UpsellManager.getInstance().setFirstExpiredNonceSinceLastSuccessPayment("");
            // clear the map
            UpsellManager.getInstance().clearServerNonceExpiryMap();
            // server nonce
            UpsellManager.getInstance().setServerNonce(result.optString("3ds_nonce"));
            // is Card Is Secured
            UpsellManager.getInstance().setCardIsSecured(result.optBoolean("liability_shifted"));
            // Transform Id
            UpsellManager.getInstance().setTransformId(result.optString("last_agreement_id"));
        }

        /**
         * Uploads the order JSON for the product before payment. When that file does not exist,
         * nothing is sent and the observer is not notified.
         */
        public void postPreCheckoutTask(Object... mParams) {
            Logger.debug("payment log", "pre checkout before execute 1 " + _paymentmethod);
            try {
                // The JSON path is resolved per product, so each product kind uploads its own
                // order file.
                String holidayCardCartPreviewLocalFile = OrderManager.getInstance().toJSONFilePath(_product);
                final File fCart = new File(holidayCardCartPreviewLocalFile);
                if (fCart.exists()) {

                    HashMap<String, String> fields = setPayMethodFields(mParams);
                    // A null field map is replaced by an empty one, so the cart keys below can
                    // always be added.
                    if (fields == null) {
                        fields = new HashMap<>();
                    }
                    // The cart guid names both the cart and the uploaded file; a guid "g1" gives
                    // cartID "g1" and fileName "g1.json".
                    String cartId = PBCart.getInstance().getGuid();
                    fields.put("cartID", cartId);
                    fields.put("fileName", cartId + ".json");

                    // support_post_upsell is "4" only for the normal cart and holiday gifting, and
                    // "0" for every other product; pretend_post_upsell is always "0".
                    fields.put("support_post_upsell", (_product == ProductCheckoutManager.PRODUCT.NORMAL_CART || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) ? "4" : "0");
                    fields.put("pretend_post_upsell", "0");
                    HashMap<String, File> fileMap = new HashMap<String, File>();
                    fileMap.put("Filedata", fCart);
                    // For the normal cart, the four hardcover upgrades and holiday gifting,
                    // checkout is marked as clicked. Each cart book's cover thumbnail is attached
                    // under cover_<uuid>, and books that are missing or have no thumbnail are
                    // skipped.
                    if (_product == ProductCheckoutManager.PRODUCT.NORMAL_CART || _product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE || _product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE || _product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING) {
                        PBCart.setCheckoutClicked(true);
                        List<String> bookIdList = PBCart.getInstance().getBookIds();
                        for (int i = 0; i < bookIdList.size(); i++) {
                            PhotoBook photoBook = PBCart.getInstance().getPhotoBook(bookIdList.get(i));
                            if (photoBook != null && photoBook.getCoverThumbnailFile(photoBook.getUUID()) != null) {
                                fileMap.put(String.format("cover_%s", photoBook.getUUID()), photoBook.getCoverThumbnailFile(photoBook.getUUID()));
                            }
                        }
                    } else if (_product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS || _product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS) {
                        // For the more-books upsells, one part is added per upsell book item,
                        // keyed by that item's book id, and each part uses the thumbnail of the
                        // first cart book. Both lists must be non-empty. For example, items "b1"
                        // and "b2" give cover_b1 and cover_b2, and both hold cart book 0's cover.
                        List<PBCart.BookItem> bookItemList = UpsellManager.getInstance().getBookItemList();
                        List<String> bookIds = PBCart.getInstance().getBookIds();
                        if ((bookItemList != null && bookItemList.size() > 0) && (bookIds != null && bookIds.size() > 0)) {
                            for (int i = 0; i < bookItemList.size(); i++) {
                                PhotoBook photoBook = PBCart.getInstance().getPhotoBook(bookIds.get(0));
                                if (null != photoBook && photoBook.getCoverThumbnailFile(photoBook.getUUID()) != null) {
                                    fileMap.put(String.format("cover_%s", bookItemList.get(i).getBookId()), photoBook.getCoverThumbnailFile(photoBook.getUUID()));
                                }

                            }
                        }
                    }
                    // Signals the observer just before the pre-checkout request, after all parts
                    // are gathered.
                    if (_observer != null) {
                        _observer.processIDealPreCheckout();
                    }

                    Logger.debug("payment log", "pre checkout before execute 2 " + _paymentmethod);

                    PhotoBookAPI.getsInstance().preCheckout(fields, fileMap, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject info) {
                            Logger.debug("payment log", "pre checkout success " + info);
                            // The order JSON file is deleted only on success, so a failed
                            // pre-checkout can resend it.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(info,_paymentmethod);
                            }

                        }

                        @Override
                        public void onFailed(JSONObject result) {
                            if (_observer != null) {
                                // A null reply is reported as a null result and any other reply as
                                // a failed result; with no observer, nothing is reported.
                                if (result == null) {
                                    _observer.processNullResult();
                                    return;
                                } else {
                                    _observer.processFailedResult(result);
                                }

                            }
                        }
                    });


                }
            } catch (Exception ex) {
                // Unlike postRequestTask, an exception here is only logged, and the observer is
                // not told.
                PhotoBookLogger.error(ex.toString());
                ex.printStackTrace();
            }
        }


        /**
         * Builds the payment-specific fields for the subclass; the arguments are those given to
         * the post methods.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] mParams);
    }

    /**
     * Stores the card details and delegates field building to CheckoutFactory.getBaseCCParamters,
     * so the CVV, zero-balance and browser-header rules there apply.
     */
    private class CreditCardPayTask extends BasePayTask {
        private String sPayMethod;
        private String sCvv2;
        private boolean isZeroBalance;
        private String sCreditCardNumber;
        private String sExpDate;
        private boolean shouldRemember;
        private boolean isRecharge;

        public CreditCardPayTask(IPayMethodObserver observer, String mPayMethod,
                                 String mCvv2, boolean mIsZeroBalance, String mCreditCardNumber,
                                 String mExpDate, boolean shouldRemember, ProductCheckoutManager.PRODUCT product, boolean isRecharge) {
            super(observer, product, null);

            this.sPayMethod = mPayMethod;
            this.sCvv2 = mCvv2;
            this.isZeroBalance = mIsZeroBalance;
            this.sCreditCardNumber = mCreditCardNumber;
            this.sExpDate = mExpDate;
            this.shouldRemember = shouldRemember;
            this.isRecharge = isRecharge;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] mParams) {
            return CheckoutFactory.getBaseCCParamters(this.sPayMethod, this.sCvv2, this.isZeroBalance,
                    this.sCreditCardNumber, this.sExpDate, this.shouldRemember, isRecharge);
        }
    }

    private class ELVPayTask extends BasePayTask {
        /**
         * The payment option is fixed to "elv" for every ELV task.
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
                          String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean isCcwRemove, ProductCheckoutManager.PRODUCT product) {
            super(observer, product, null);

            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;

            // A null recharge id becomes an empty string, so recharge_agreement_id is always
            // posted.
            if (sRechareid == null)
                this.sRechareid = "";
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] mParams) {
            HashMap<String, String> fields = new HashMap<>();
            try {

                // Exceptions are logged, and the fields added before the failure are still
                // returned.
                fields.put("rdoPaymentOption", this.sPayMethod);
                fields.put("email", Account.getEmail());

                fields.put("elv_accountHolderName", this.saccountHolderName);
                // The bank account number is sent under the card-number key cc_num.
                fields.put("cc_num", this.sbankAccountNumber);
                fields.put("elv_bankLocation", this.sbankLocation);
                fields.put("elv_bankLocationId", this.sbankLocationId);
                fields.put("elv_bankName", this.sbankName);
                // ELV details are always posted as remembered.
                fields.put("remembered_for_user", "1");
                fields.put("recharge_agreement_id", this.sRechareid);
            } catch (Exception ex) {
                PhotoBookLogger.sendExceptionToGA(ex);
            }

            return fields;
        }
    }

    /**
     * Posts the Google payment token as paymentData under the androidPay option.
     */
    public class AndroidPayTask extends BasePayTask {
        private boolean isZeroBalance;
        private String referenceOrderId;
        private String paymentData;

        public AndroidPayTask(IPayMethodObserver modelObserver, boolean isZeroBalance,
                              String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {

            super(modelObserver, product, null);

            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;

        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] mParams) {
            HashMap<String, String> fields = new HashMap<>();
            try {


                fields.put("rdoPaymentOption", "androidPay");
                fields.put("paymentData", paymentData);
                // to_stage_pay is "FALSE" only when serverKindCode is 1, and "TRUE" for any other
                // value.
                if (ServerConfig.serverKindCode == 1) {
                    fields.put("to_stage_pay", "FALSE");
                } else {
                    fields.put("to_stage_pay", "TRUE");
                }


            } catch (Exception ex) {
                PhotoBookLogger.sendExceptionToGA(ex);
            }
            return fields;

        }


    }

    /**
     * Sends a Braintree nonce, and the nonceOption code is chosen from the nonce's runtime type.
     * Its success result carries the payment method given here.
     */
    public class BraintreeTask extends BasePayTask {
        boolean is3DSecure;
        String serverNonce;
        String clientNonce;
        String expiredNonce;
        String rechargeId;
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
        ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
        boolean shouldRememberCard;

        public BraintreeTask(IPayMethodObserver observer, String serverNonce, String clientNonce, String expiredNonce, String rechargeId, ProductCheckoutManager.PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRememberCard, boolean is3DSecure) {
            super(observer, product, paymentmethod);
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
        public HashMap<String, String> setPayMethodFields(Object[] mParams) {
            HashMap<String, String> fields = new HashMap<>();


            // Every Braintree post uses the option "bt"; without a nonce, this is the only field.
            fields.put("rdoPaymentOption", "bt");

            if (nonce != null) {
                fields.put("payment_nonce", nonce.getNonce());
                String nonceOption = null;
                // The type checks run in order and the first match picks the code, for example a
                // PayPal account nonce gives "OTCH".
                if (nonce instanceof GooglePaymentCardNonce)
                    nonceOption = "GPAY";
                else if (nonce instanceof PayPalAccountNonce)
                    nonceOption = "OTCH";
                else if (nonce instanceof LocalPaymentResult) {
                    // A local payment maps iDEAL, Bancontact, P24 and Sofort to their codes; any
                    // other method leaves the option null, so no nonceOption is posted.
                    if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL)
                        nonceOption = "IDEL";
                    else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT)
                        nonceOption = "BNCT";
                    else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.P24)
                        nonceOption = "P24";
                    else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT_BRAIN_TREE)
                        nonceOption = "KPNS";
                } else if (nonce instanceof CardNonce) {
                    //save card info.
                    fields.put("cc_num_last4", ((CardNonce) nonce).getLastFour());
                    // Only card nonces send the last four digits and the remember flag.
                    if (shouldRememberCard) {
                        fields.put("remembered_for_user", "1");
                    } else {
                        fields.put("remembered_for_user", "0");

                    }
                    // The recharge agreement id is sent only when it is non-empty.
                    if (!TextUtils.isEmpty(rechargeId)) {
                        fields.put("recharge_agreement_id", rechargeId);
                    }
                    nonceOption = "CC";
                }
                // TextUtils.isEmpty also covers null, so an unmatched nonce type posts no
                // nonceOption.
                if (!TextUtils.isEmpty(nonceOption))
                    fields.put("nonceOption", nonceOption);
             }

            return fields;
        }

    }

    /**
     * Pre-checkout task whose only payment field is the payment id; prePayByBrainTree uses it for
     * whatever payment method it receives.
     */
    private class IDEALPreCheckout extends BasePayTask{

        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver modelObserver,ProductCheckoutManager.PRODUCT product,String paymentID,ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(modelObserver,product,paymentmethod);
            this.paymentID=paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] mParams) {

            HashMap<String, String> fileds=new HashMap<>();
            try {

                fileds.put("paymentID",paymentID);

            }catch (Exception e){
                e.printStackTrace();
            }

            return fileds;
        }
    }

    // endregion

    // region Public Methods


    @Override
    public void payByCreditCard(final IPayMethodObserver observer, String sPayMethod,
                                String sCreditCard, String sExpiredDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance,
                                String referenceOrderId, boolean isCcwRemove, ProductCheckoutManager.PRODUCT product, boolean isRecharge) {

        // The reference order id and CCW flag given to this method are not passed into the task.
        CreditCardPayTask task = new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, sCreditCard,
                sExpiredDate, shouldRemember, product, isRecharge);
        // Called with no arguments, because the card task keeps all its data in fields.
        task.postRequestTask();
    }

    @Override
    public void payByELV(final IPayMethodObserver observer, String saccountHolderName,
                         String sbankAccountNumber,
                         String sbankLocation,
                         String sbankLocationId,
                         String sbankName,
                         String sRechareid,
                         String sReferenceOrderId, boolean isCcwRemove, ProductCheckoutManager.PRODUCT product) {

        // The ELV task is built from the bank details and then posted through the shared holiday
        // checkout.
        ELVPayTask task = new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation,
                sbankLocationId, sbankName, sRechareid, sReferenceOrderId, isCcwRemove, product);
        task.postRequestTask();
    }


    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
        // The task is built and posted at once; the outcome arrives only through the observer.
        new AndroidPayTask(observer, isZeroBalance, referenceOrderId, paymentData, product).postRequestTask();
    }

    @Override
    public void payByBrainTree(IPayMethodObserver observer, String serverNonce, String clientNonce, String expiredNonce, String rechargeId, boolean isCcwRemove, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRememberCard, boolean is3DSecure) {
        // Braintree payments go through the holiday checkout post, not the pre-checkout upload.
        new BraintreeTask(observer, serverNonce, clientNonce, expiredNonce, rechargeId, product, referenceOrderId, nonce, paymentmethod, shouldRememberCard, is3DSecure).postRequestTask();
    }

    @Override
    public void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentId, ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
        // Runs the pre-checkout upload, not a payment, so the observer gets
        // processIDealPreCheckout before the request.
        new IDEALPreCheckout(observer,product,paymentId,paymentMethod).postPreCheckoutTask();
    }


    // endregion

}

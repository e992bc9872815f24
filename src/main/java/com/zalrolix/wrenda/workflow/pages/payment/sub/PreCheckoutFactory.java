/*
 * Builds and sends checkout requests for the pre-check flow, with one task class per payment
 * method. Each pay entry point wraps its arguments in a BasePayTask subclass and sends it at once
 * through postRequestTask; prePayByBrainTree uses postPreCheckoutTask instead. A subclass supplies
 * only the payment-specific form fields through setPayMethodFields. BasePayTask adds the cart ID,
 * file name and upsell flags, attaches the cart JSON file from OrderManager and posts everything
 * through PhotoBookAPI. Results reach the IPayMethodObserver, and the cart file is deleted only
 * after a successful response.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.OrderManager;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class PreCheckoutFactory extends CheckoutFactory {

    /**
     * Gives the support_post_upsell value for a normal cart: true, sent as "4", while
     * AorBTestHelper.isExperimentTimeout is false, and false, sent as "0", once the experiment has
     * timed out.
     */
    private static boolean checkUpsellNeeded() {
        return !AorBTestHelper.isExperimentTimeout;
    }

    @Override
    public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, String sRechareId, boolean isRechargeCall, ProductCheckoutManager.PRODUCT product, boolean isInstallPrint) {
        new CreditCardPayTask(observer, sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, product, isInstallPrint).postRequestTask();
    }

    @Override
    public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean isZeroBalance, ProductCheckoutManager.PRODUCT product) {
        new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, sReferenceOrderId, isZeroBalance, product).postRequestTask();
    }

    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String sReferenceOrderId, String nonse, ProductCheckoutManager.PRODUCT product) {
        new AndroidPayTask(observer, isZeroBalance, sReferenceOrderId, nonse, product).postRequestTask();
    }

    @Override
    public void payByBrainTree(IPayMethodObserver observer, String sPayMethod, String sCvv2, String sCreditCardNumber, String sExpDate, boolean isZeroBalance, String sRechareId, PaymentMethodNonce paymentMethodNonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRemember, boolean is3DSecure) {
        new BraintreeTask(observer, sPayMethod, sCvv2, sCreditCardNumber, sExpDate, product, sRechareId, paymentMethodNonce, paymentmethod, shouldRemember, is3DSecure).postRequestTask();
    }

    @Override
    public void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentId, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        // Uses postPreCheckoutTask rather than postRequestTask, so the cart goes to
        // PhotoBookAPI.preCheckout and the observer gets processIDealPreCheckout instead of
        // processPreExecute.
        new IDEALPreCheckout(observer, product, paymentId, paymentmethod).postPreCheckoutTask();
    }

    /**
     * Sends a bank-account (ELV) payment; the fields are fixed at construction and read back by
     * setPayMethodFields when the request is built.
     */
    private class ELVPayTask extends BasePayTask {
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;
        /**
         * Fixed option value sent as rdoPaymentOption; no constructor argument changes it.
         */
        String sPayMethod = "elv";
        String sReferenceOrderId;

        public ELVPayTask(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sReferenceOrderId, boolean isZeroBalance, ProductCheckoutManager.PRODUCT product) {
            super(observer, product, null);
            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            this.sReferenceOrderId = sReferenceOrderId;

            // A null recharge ID becomes an empty string, so recharge_agreement_id is still sent,
            // just empty.
            if (sRechareid == null) {
                this.sRechareid = "";
            }
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] param) {
            HashMap<String, String> kvs = new HashMap<>();
            try {
                kvs.put("rdoPaymentOption", sPayMethod);
                kvs.put("email", Account.getEmail());
                kvs.put("elv_accountHolderName", saccountHolderName);
                // The bank account number is sent under the cc_num key.
                kvs.put("cc_num", sbankAccountNumber);
                kvs.put("elv_bankLocation", sbankLocation);
                kvs.put("elv_bankLocationId", sbankLocationId);
                kvs.put("elv_bankName", sbankName);
                // Always marks the account as remembered; unlike the Braintree card branch, no
                // flag turns this off.
                kvs.put("remembered_for_user", "1");
                kvs.put("recharge_agreement_id", sRechareid);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
            return kvs;
        }
    }

    /**
     * Carries only a payment ID to the pre-checkout endpoint; the payment method given here is
     * handed back to the observer on success.
     */
    private class IDEALPreCheckout extends BasePayTask {
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String testPaymentID, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(observer, product, paymentmethod);
            this.paymentID = testPaymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] param) {
            HashMap<String, String> kvs = new HashMap<>();
            try {
                // The only key this task sends; BasePayTask then adds the cart and upsell fields.
                kvs.put("paymentID", paymentID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return kvs;
        }
    }

    /**
     * Sends a Braintree nonce and tags it with a nonceOption code chosen by the nonce's runtime
     * type and, for local payments, by the chosen payment method.
     */
    public class BraintreeTask extends BasePayTask {
        String serverNonce;
        String clientNonce;
        String expiredNonce;
        String rechargeId;
        boolean is3DSecure;
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
        private ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
        private boolean shouldRememberCard;

        public BraintreeTask(IPayMethodObserver observer, String serverNonce, String clientNonce, String expiredNonce, String rechargeId, ProductCheckoutManager.PRODUCT product, String testReferenceOrderId,
                             PaymentMethodNonce paymentMethodNonce, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRemember, boolean is3DSecure) {
            super(observer, product, paymentmethod);
            this.serverNonce = serverNonce;
            this.clientNonce = clientNonce;
            this.expiredNonce = expiredNonce;
            this.rechargeId = rechargeId;
            this.is3DSecure = is3DSecure;
            this.referenceOrderId = testReferenceOrderId;
            this.nonce = paymentMethodNonce;
            this.paymentmethod = paymentmethod;
            this.shouldRememberCard = shouldRemember;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] param) {
            HashMap<String, String> kvs = new HashMap<>();
            kvs.put("rdoPaymentOption", "bt");

            // With a null nonce, only rdoPaymentOption "bt" is sent, with no nonce and no
            // nonceOption.
            if (nonce != null) {

                kvs.put("payment_nonce", nonce.getNonce());

                String nonceOption = null;
                // The first matching instanceof branch wins, so the order of these checks decides
                // the code for any nonce that matches more than one type.
                if (nonce instanceof GooglePaymentCardNonce) {
                    nonceOption = "GPAY";
                } else if (nonce instanceof PayPalAccountNonce) {
                    nonceOption = "OTCH";
                } else if (nonce instanceof LocalPaymentResult) {
                    if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL) {
                        nonceOption = "IDEL";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT) {
                        nonceOption = "BNCT";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.P24) {
                        nonceOption = "P24";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT_BRAIN_TREE) {
                        nonceOption = "KPNS";
                    }
                } else if (nonce instanceof CardNonce) {
                    kvs.put("cc_num_last4", ((CardNonce) nonce).getLastFour());
                    if (shouldRememberCard) {
                        kvs.put("remembered_for_user", "1");
                    } else {
                        kvs.put("remembered_for_user", "0");
                    }
                    if (!TextUtils.isEmpty(rechargeId)) {
                        kvs.put("recharge_agreement_id", rechargeId);
                    }
                    nonceOption = "CC";
                }
                // Skips the key when no branch set a code, so a nonce of any other type goes out
                // with only payment_nonce.
                if (!TextUtils.isEmpty(nonceOption))
                    kvs.put("nonceOption", nonceOption);
            }

            return kvs;
        }
    }

    /**
     * Sends the wallet payment data string as paymentData, along with a flag that picks the real
     * or the staging payment backend.
     */
    public class AndroidPayTask extends BasePayTask {
        private boolean isZeroBalance;
        private String referenceOrderId;
        private String paymentData;

        public AndroidPayTask(IPayMethodObserver observer, boolean isZeroBalance, String testReferenceOrderId, String testPaymentData, ProductCheckoutManager.PRODUCT product) {
            super(observer, product, null);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = testReferenceOrderId;
            this.paymentData = testPaymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] param) {
            HashMap<String, String> kvs = new HashMap<>();
            try {
                kvs.put("rdoPaymentOption", "androidPay");
                kvs.put("paymentData", paymentData);
                // environment 1 pays for real, any other goes to the staging payment
                if (ServerConfig.serverKindCode == 1) {
                    kvs.put("to_stage_pay", "FALSE");
                } else {
                    kvs.put("to_stage_pay", "TRUE");
                }
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
            return kvs;
        }
    }

    /**
     * Hands all field building to the shared CheckoutFactory.getBaseCCParamters, passing the
     * stored card details.
     */
    private class CreditCardPayTask extends BasePayTask {
        private String sPayMethod, sCvv2, sCreditCardNumber, sExpDate;
        private boolean isZeroBalance;
        private boolean shouldRemember;
        private boolean isRecharge;

        public CreditCardPayTask(IPayMethodObserver observer, String sPayMethod, String sCvv2, boolean isZeroBalance, String sCcNumber, String sExpDate, boolean shouldRemember, ProductCheckoutManager.PRODUCT product, boolean isRechageCall) {
            super(observer, product, null);
            this.sPayMethod = sPayMethod;
            this.sCvv2 = sCvv2;
            this.isZeroBalance = isZeroBalance;
            this.sCreditCardNumber = sCcNumber;
            this.sExpDate = sExpDate;
            this.shouldRemember = shouldRemember;
            this.isRecharge = isRechageCall;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] param) {
            return CheckoutFactory.getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, isRecharge);
        }
    }

    /**
     * Holds what every payment request needs (the observer, the product and the payment method)
     * and runs the shared request sequence; subclasses supply only setPayMethodFields. The
     * observer may be null, in which case every callback is skipped.
     */
    public abstract class BasePayTask {
        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PRODUCT _product;
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        public BasePayTask(IPayMethodObserver paramiPayMethodObserver, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            this._observer = paramiPayMethodObserver;
            this._product = product;
            this._paymentmethod = paymentmethod;
        }

        /**
         * Returns the payment-specific form fields. A null return is treated as an empty map by
         * both senders. The param array is whatever the caller passed to postRequestTask or
         * postPreCheckoutTask.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] param);

        /**
         * Runs the full checkout: notify the observer, check for the cart file, build the fields,
         * send, then report through exactly one of the observer's result callbacks.
         */
        public void postRequestTask(final Object... param) {
            try {
                // The observer hears about pre-execute before the cart file is checked. If the
                // file is missing, no request is sent and processNullResult follows.
                if (_observer != null) {
                    _observer.processPreExecute();
                }
                // The cart must already be written to disk at OrderManager's JSON path; its
                // presence is the precondition for sending anything.
                final File fCart = new File(OrderManager.getInstance().toJSONFilePath());
                if (fCart.exists()) {

                    HashMap<String, String> kvs = setPayMethodFields(param);
                    if (kvs == null) {
                        //there were some error in set pay method fields;
                        kvs = new HashMap<>();
                    }
                    // These keys are written after the subclass fields, so they override any
                    // same-named keys from setPayMethodFields. The file name is the cart GUID plus
                    // ".json"; for example, GUID "abc" gives "abc.json".
                    String cartID = PBCart.getInstance().getGuid();
                    kvs.put("cartID", cartID);
                    kvs.put("fileName", cartID + ".json");

                    // Only a normal cart can advertise post-purchase upsell support, sending "4"
                    // while the experiment runs; every other product sends "0".
                    // pretend_post_upsell is "1" in every case.
                    if (_product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                        String method = checkUpsellNeeded() ? "4" : "0";
                        kvs.put("support_post_upsell", method);
                    } else {
                        kvs.put("support_post_upsell", "0");
                    }
                    kvs.put("pretend_post_upsell", "1");

                    HashMap<String, File> files = new HashMap<>();
                    // The cart file is uploaded as the multipart part named Filedata.
                    files.put("Filedata", fCart);

                    // The callbacks run when the response arrives. The cart file is deleted only
                    // on success, so after a failure it stays on disk and a later call can send it
                    // again.
                    PhotoBookAPI.getsInstance().checkout(kvs, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            //Delete the Cart json file.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(result, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject result) {
                            if (_observer != null) {
                                // A failure with no response body is reported the same way as a
                                // missing cart file or an exception, through processNullResult.
                                if (result == null) {
                                    _observer.processNullResult();
                                } else {
                                    _observer.processFailedResult(result);
                                }
                            }
                        }
                    });
                } else if (_observer != null) {
                    _observer.processNullResult();
                }
            } catch (Exception e) {
                // Any exception is logged and reported to the observer as a null result.
                PhotoBookLogger.error(e.toString());
                if (_observer != null) {
                    _observer.processNullResult();
                }
            }
        }

        /**
         * Builds the same fields as postRequestTask but sends them to the pre-checkout endpoint.
         * When the cart file is missing or an exception is thrown, no observer callback is made.
         */
        public void postPreCheckoutTask(final Object... param) {
            try {
                final File fCart = new File(OrderManager.getInstance().toJSONFilePath());
                if (fCart.exists()) {
                    HashMap<String, String> kvs = setPayMethodFields(param);
                    if (kvs == null) {
                        //there were some error in set pay method fields;
                        kvs = new HashMap<String, String>();
                    }
                    String cartID = PBCart.getInstance().getGuid();
                    kvs.put("cartID", cartID);
                    kvs.put("fileName", cartID + ".json");

                    if (_product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                        String method = checkUpsellNeeded() ? "4" : "0";
                        kvs.put("support_post_upsell", method);
                    } else {
                        kvs.put("support_post_upsell", "0");
                    }
                    kvs.put("pretend_post_upsell", "1");

                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", fCart);

                    // The observer is notified here, once the fields are ready, rather than first
                    // as in postRequestTask, so a missing cart file produces no notification.
                    if (_observer != null) {
                        _observer.processIDealPreCheckout();
                    }

                    PhotoBookAPI.getsInstance().preCheckout(kvs, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            //Delete the Cart json file.
                            fCart.delete();
                            if (_observer != null) {
                                _observer.processSucceededResult(result, _paymentmethod);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject result) {
                            if (_observer != null) {
                                if (result == null) {
                                    _observer.processNullResult();
                                } else {
                                    _observer.processFailedResult(result);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // The error is only logged; unlike postRequestTask, the observer is not told.
                PhotoBookLogger.error(e.toString());
            }
        }
    }
}

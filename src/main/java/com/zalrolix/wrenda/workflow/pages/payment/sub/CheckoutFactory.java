/*
 * Defines the checkout operations each concrete factory must provide for card, ELV, Android Pay
 * and Braintree payments, and implements PayPal itself. payByPaypal hands the URL to a
 * PayPalSimpleWebPayTask, which fetches it through PhotoBookAPI and passes the JSON reply to the
 * IPayMethodObserver: a success goes to processSucceededResult, a null failure to
 * processNullResult, and a failure whose "result" flag is false to processFailedResult.
 * getBaseCCParamters builds the card form fields that subclasses reuse when they post a
 * credit-card payment.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class CheckoutFactory {

    // region Nest Classes

    private abstract class BasePayTask {
        /**
         * Both fields are set once by the constructor; subclasses report to the observer and pass
         * the payment method back with success results.
         */
        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        public BasePayTask(IPayMethodObserver observer, ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
            this._observer = observer;
            this._paymentmethod = paymentMethod;
        }

        /**
         * The arguments are untyped, so each subclass decides what they mean and how many it
         * needs.
         */
        public abstract void postRequestTask(Object... args);

        /**
         * Returns the payment-specific form fields to post; subclasses may return null when they
         * post no form.
         */
        public abstract HashMap<String, String> setPayMethodFields(Object[] args);
    }

    /**
     * The payment method is passed as null, so processSucceededResult always receives null for
     * PayPal.
     */
    public class PayPalSimpleWebPayTask extends BasePayTask {

        public PayPalSimpleWebPayTask(IPayMethodObserver observer) {
            super(observer, null);
        }

        @Override
        public void postRequestTask(Object... args) {

            // Expects the URL as the first argument; an empty call throws
            // ArrayIndexOutOfBoundsException before any request is sent.
            PhotoBookAPI.getsInstance().getContentFromUrl((String) args[0], new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (_observer != null) {
                            _observer.processSucceededResult(result, _paymentmethod);
                        }
                    } catch (Exception ex) {
                        PhotoBookLogger.sendExceptionToGA(ex);
                    }
                }

                @Override
                public void onFailed(JSONObject result) {
                    try {
                        // A null failure reply is reported as a null result and stops only when an
                        // observer is set.
                        if (result == null) {
                            if (_observer != null) {
                                _observer.processNullResult();
                                return;
                            }
                        }
                        // getBoolean throws when the key is missing or is not a boolean; that
                        // lands in the catch below and is only logged. A failure whose flag is
                        // true reports nothing.
                        boolean status = result.getBoolean("result");
                        if (status == false) {

                            // server return failed
                            if (_observer != null) {
                                _observer.processFailedResult(result);
                            }
                        }
                    } catch (Exception ex) {
                        PhotoBookLogger.sendExceptionToGA(ex);
                    }
                }
            });

        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] mParams) {
            // The PayPal request is a plain URL fetch, so no form fields are built.
            return null;
        }
    }

    // endregion

    // region Interfaces

    public interface IProductOperator {
        /**
         * Single operation that an implementer uses to start checkout.
         */
        public void checkout();
    }

    // endregion

    // region Public Methods

    public abstract void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCard, String sExpiredDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, String referenceOrderId, boolean isCcwRemove, ProductCheckoutManager.PRODUCT product, boolean isRecharge);

    public abstract void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String referenceOrderId, boolean isCcwRemove, ProductCheckoutManager.PRODUCT product);

    public abstract void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product);

    public abstract void payByBrainTree(IPayMethodObserver observer, String serverNonce, String clientNonce, String expiredNonce, String rechargeId, boolean isCcwRemove, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, boolean shouldRememberCard, boolean is3DSecure);

    public abstract void prePayByBrainTree(IPayMethodObserver observer, ProductCheckoutManager.PRODUCT product, String paymentId, ProductCheckoutManager.PAYMENTMETHOD paymentMethod);

    /**
     * Nothing is returned; the outcome reaches the caller only through the observer callbacks.
     */
    public void payByPaypal(IPayMethodObserver observer, String url) {
        new PayPalSimpleWebPayTask(observer).postRequestTask(url);
    }
    // endregion


    // region Protected Methods

    protected static HashMap<String, String> getBaseCCParamters(String mPayMethod, String mCvv2, boolean mIsZeroBalance, String mCreditCardNumber, String mExpDate, boolean shouldRemember, boolean isRecharge) {
        // Any exception while filling the map is logged, and the fields added so far are still
        // returned.
        HashMap<String, String> fields = new HashMap<String, String>();
        try {
            fields.put("rdoPaymentOption", mPayMethod);
            fields.put("email", Account.getEmail());

            // CVV is sent only outside the US and only when given, so a US card posts no cc_cvv2
            // key.
            if (!CountryLocale.isUS() && mCvv2 != null) {
                fields.put("cc_cvv2", mCvv2);
            }

            // A zero-balance order sends no card number, expiry, remember flag or recharge
            // agreement id. For example, a US zero-balance call yields only rdoPaymentOption,
            // email and, if available, the browser fields.
            if (!mIsZeroBalance) {
                fields.put("cc_num", mCreditCardNumber);
                fields.put("cc_exp", mExpDate);
                if (shouldRemember) {
                    fields.put("remembered_for_user", "1");
                } else {
                    fields.put("remembered_for_user", "0");
                }

               fields.put("recharge_agreement_id",Account.getRechargeAgreementId());
            }
            // The two browser headers are added together, and only when both are non-null.
            if (!(AppUtils.getBrowserInfoAcceptHeader()==null) && !(AppUtils.getBrowserInfoUserAgent()==null)) {

                fields.put("barclay_browser_acceptHeader", AppUtils.getBrowserInfoAcceptHeader());
                fields.put("barclay_browser_userAgent", AppUtils.getBrowserInfoUserAgent());

            }
        } catch (Exception ex) {
            PhotoBookLogger.sendExceptionToGA(ex);
        }
        return fields;
    }

    // endregion
}

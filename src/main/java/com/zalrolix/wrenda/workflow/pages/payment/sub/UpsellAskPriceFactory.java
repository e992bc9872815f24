/*
 * Sends upsell checkout requests for several payment methods against an earlier order. Each
 * payment kind is a BasePayTask subclass whose setPayMethodFields supplies its own form fields.
 * The factory's pay methods build a task and call postRequestTask, or postPreCheckoutTask for the
 * pre-checkout path. The base task adds the cart, order and upsell fields, attaches the product's
 * cart JSON file and sends everything through PhotoBookAPI. It deletes the cart file on success
 * and reports each outcome to the IPayMethodObserver; the cart file must already exist when a task
 * is posted.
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
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Overrides the CheckoutFactory pay entry points shown here so that each payment is sent through
 * checkoutUpsell, or through preCheckout for prePayByBrainTree, with pretend_post_upsell set to 1.
 */
class UpsellAskPriceFactory extends CheckoutFactory
{

    /**
     * Shared request state plus the two posting paths; subclasses only decide the payment-specific
     * fields. Each factory method creates a fresh task and posts it once.
     */
    public abstract class BasePayTask
    {
        protected IPayMethodObserver _observer = null;
        protected ProductCheckoutManager.PRODUCT _product;
        protected String _referenceOrderId;
        /**
         * Sent as pay_again "1" or "0" and written after the subclass fields, so this value is the
         * one the server receives.
         */
        private boolean _payAgain;
        /**
         * Handed back to the observer with a successful result; the credit card, ELV and Android
         * Pay tasks pass null here.
         */
        protected ProductCheckoutManager.PAYMENTMETHOD _paymentmethod;

        public BasePayTask(IPayMethodObserver observerOfCheckout, ProductCheckoutManager.PRODUCT product, String sReferenceOrderid, boolean payAgain, ProductCheckoutManager.PAYMENTMETHOD paymentmethod)
        {
            _observer = observerOfCheckout;
            _product = product;
            _referenceOrderId = sReferenceOrderid;
            _payAgain = payAgain;
            _paymentmethod = paymentmethod;
        }

        /**
         * The observer gets processPreExecute first and then one of processSucceededResult,
         * processFailedResult or processNullResult. The last three come from the API callback, or
         * come at once when the cart file is missing or an exception is thrown. The params are
         * forwarded to setPayMethodFields; the subclasses shown ignore them.
         */
        public void postRequestTask(Object... params)
        {
            try
            {
                if (null != _observer)
                {
                    _observer.processPreExecute();
                }

                // The request runs only when the cart JSON file exists. Without it nothing is sent
                // and the observer, already told processPreExecute, gets processNullResult.
                final File fCart = new File(OrderManager.getInstance().toJSONFilePath(_product));
                if (fCart.exists())
                {
                    // Method fields go in first, so the base keys put afterwards (cartID,
                    // orig_order, pay_again, pretend_post_upsell, fileName) replace any same-named
                    // key a subclass set, such as ELV's pay_again and orig_order.
                    HashMap<String, String> mapParams = setPayMethodFields(params);
                    // Lets a subclass return null and still get the base fields.
                    if (null == mapParams)
                    {
                        mapParams = new HashMap<>();
                    }
                    // The cart guid serves both as cartID and as the upload name, so a guid of abc
                    // gives fileName abc.json.
                    final String guid = PBCart.getInstance().getGuid();
                    mapParams.put("cartID", guid);

                    mapParams.put("orig_order", _referenceOrderId);
                    mapParams.put("pay_again", _payAgain ? "1" : "0");
                    mapParams.put("pretend_post_upsell", "1");
                    mapParams.put("fileName", guid + ".json");

                    HashMap<String, File> fileDatas = new HashMap<>();
                    // The cart JSON file is uploaded under the key Filedata.
                    fileDatas.put("Filedata", fCart);

                    PhotoBookAPI.getsInstance().checkoutUpsell(mapParams, fileDatas, new PhotoBookAPI.APICallBack()
                    {
                        @Override
                        public void onSuccess(JSONObject result)
                        {
                            // The cart file is removed only after success; after a failure it
                            // stays on disk, so a later post for the same product still finds it.
                            fCart.delete();
                            if (null != _observer)
                            {
                                _observer.processSucceededResult(result, _paymentmethod);
                            }
                        }

                        @Override public void onFailed(JSONObject result)
                        {
                            if (null != _observer)
                            {
                                // A failure with no JSON body is reported the same way as a
                                // missing cart file or an exception, through processNullResult.
                                if(null == result)
                                {
                                    _observer.processNullResult();
                                }else
                                {
                                    _observer.processFailedResult(result);
                                }
                            }
                        }
                    });
                } else if (null != _observer)
                {
                    _observer.processNullResult();
                }
            } catch (Exception e)
            {
                // Any exception while building or sending the request is logged, and the observer
                // is told processNullResult so it is not left waiting after processPreExecute.
                PhotoBookLogger.error(e.toString());
                if (null != _observer)
                {
                    _observer.processNullResult();
                }
            }
        }

        /**
         * Builds the same fields and upload as postRequestTask but calls preCheckout. The observer
         * gets processIDealPreCheckout only after the cart file is found, right before the
         * request. When the file is missing or an exception occurs, no observer callback is made.
         */
        public void postPreCheckoutTask(Object... params)
        {
            try
            {
                final File fCart = new File(OrderManager.getInstance().toJSONFilePath(_product));
                if (fCart.exists())
                {
                    HashMap<String, String> mapParams = setPayMethodFields(params);
                    if (null == mapParams)
                    {
                        mapParams = new HashMap<>();
                    }
                    final String guid = PBCart.getInstance().getGuid();
                    mapParams.put("cartID", guid);

                    mapParams.put("orig_order", _referenceOrderId);
                    mapParams.put("pay_again", _payAgain ? "1" : "0");
                    mapParams.put("pretend_post_upsell", "1");
                    mapParams.put("fileName", guid + ".json");

                    HashMap<String, File> fileDatas = new HashMap<>();
                    fileDatas.put("Filedata", fCart);

                    // The observer is told before the request starts, so its callback runs before
                    // any result callback.
                    if (null != _observer)
                    {
                        _observer.processIDealPreCheckout();
                    }
                    PhotoBookAPI.getsInstance().preCheckout(mapParams, fileDatas, new PhotoBookAPI.APICallBack()
                    {
                        @Override
                        public void onSuccess(JSONObject result)
                        {
                            // Success deletes the cart file here too. A later postRequestTask for
                            // the same product then finds no file and reports processNullResult
                            // unless the file is written again.
                            fCart.delete();
                            if (null != _observer)
                            {
                                _observer.processSucceededResult(result, _paymentmethod);

                            }
                        }

                        @Override public void onFailed(JSONObject result)
                        {
                            if (null != _observer)
                            {
                                if(null == result)
                                {
                                    _observer.processNullResult();
                                }else
                                {
                                    _observer.processFailedResult(result);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e)
            {
                // On this path the exception is only logged; the observer hears nothing.
                PhotoBookLogger.error(e.toString());
            }
        }

        // To be implemented by the subclasses
        public abstract HashMap<String, String> setPayMethodFields(Object[] params);
    }

    /**
     * Card payment; its fields come from the inherited getBaseCCParamters, and params is ignored.
     * Its payment method is null, so a success reports null to the observer.
     */
    private class CreditCardPayTask extends BasePayTask
    {
        private String sPayMethod, sCvv2;
        private boolean isZeroBalance, shouldRemember;
        private String sCreditCardNumber, sExpDate;
        private boolean isRecharge;

        public CreditCardPayTask(IPayMethodObserver observerOfCheckout, String psPayMethod, String psCvv2, boolean pbIsZeroBalance, String referenceOrderId,
                String psCreditCardNumber, String sCCExpDate, boolean bShouldRember, boolean payAgain, ProductCheckoutManager.PRODUCT product, boolean isRecharge)
        {
            super(observerOfCheckout, product, referenceOrderId, payAgain, null);
            this.sPayMethod = psPayMethod;
            this.sCvv2 = psCvv2;
            this.isZeroBalance = pbIsZeroBalance;
            this.sCreditCardNumber = psCreditCardNumber;
            this.sExpDate = sCCExpDate;
            this.shouldRemember = bShouldRember;
            this.isRecharge = isRecharge;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params)
        {
            return getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, isRecharge);
        }
    }

    /**
     * The argument order differs from the task constructor, which takes the CVV before the card
     * number and expiry date; the call reorders them.
     */
    @Override
    public void payByCreditCard(IPayMethodObserver observerOfCheckout, String psPayMethod, String psCreditCardNumber, String sCCExpDate, String psCvv2,
            boolean bShouldRember, boolean pbIsZeroBalance, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product, boolean isRecharge)
    {
        new CreditCardPayTask(observerOfCheckout, psPayMethod, psCvv2, pbIsZeroBalance, referenceOrderId, psCreditCardNumber, sCCExpDate, bShouldRember, payAgain,
                product, isRecharge).postRequestTask();
    }

    /**
     * Direct-debit (ELV) payment built from bank account details, sent with rdoPaymentOption elv.
     */
    private class ELVPayTask extends BasePayTask
    {
        String saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, sReferenceOrderId, originalOrderId;
        String sPayMethod = "elv";
        boolean payAgain;

        public ELVPayTask(IPayMethodObserver observerOfCheckout, String accountHolderName, String bankAccountNumber, String bankLocation, String bankLocationId,
                String bankName, String rechareid, String sReferenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product)
        {
            super(observerOfCheckout, product, sReferenceOrderId, payAgain, null);

            saccountHolderName = accountHolderName;
            sbankAccountNumber = bankAccountNumber;
            sbankLocation = bankLocation;
            sbankLocationId = bankLocationId;
            sbankName = bankName;
            sRechareid = rechareid;
            this.sReferenceOrderId = sReferenceOrderId;
            this.originalOrderId = originalOrderId;

            // A null recharge id becomes an empty string, so recharge_agreement_id is sent as an
            // empty value instead of null.
            if (sRechareid == null)
            {
                sRechareid = "";
            }
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params)
        {
            HashMap<String, String> mapParams = new HashMap<>();

            try
            {
                mapParams.put("rdoPaymentOption", sPayMethod);

                // The email comes from the current Account when the fields are built, not when the
                // task is created.
                mapParams.put("email", Account.getEmail());
                mapParams.put("elv_accountHolderName", saccountHolderName);
                // The bank account number travels in the cc_num field.
                mapParams.put("cc_num", sbankAccountNumber);
                mapParams.put("elv_bankLocation", sbankLocation);
                mapParams.put("elv_bankLocationId", sbankLocationId);
                mapParams.put("elv_bankName", sbankName);

                // ELV always asks the server to remember the account for the user.
                mapParams.put("remembered_for_user", "1");
                mapParams.put("recharge_agreement_id", sRechareid);
                // Both keys are replaced afterwards by postRequestTask with the base task's
                // pay_again and reference order, so those base values decide what is sent.
                mapParams.put("pay_again", payAgain ? "1" : "0");
                mapParams.put("orig_order", originalOrderId);
            } catch (Exception ex)
            {
                PhotoBookLogger.sendExceptionToGA(ex);
            }

            return mapParams;
        }
    }

    /**
     * Posts right away; the observer callbacks follow the postRequestTask rules.
     */
    @Override
    public void payByELV(IPayMethodObserver observerOfCheckout, String accountHolderName, String bankAccountNumber, String bankLocation, String bankLocationId,
            String bankName, String rechareid, String sReferenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product)
    {
        new ELVPayTask(observerOfCheckout, accountHolderName, bankAccountNumber, bankLocation, bankLocationId, bankName, rechareid, sReferenceOrderId, payAgain,
                product).postRequestTask();
    }

    /**
     * The task is built with payAgain true, so this request always carries pay_again 1.
     */
    @Override
    public void payByAndroidPay(IPayMethodObserver observerOfCheckout, boolean pbIsZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product)
    {
        new AndroidPayTask(observerOfCheckout, pbIsZeroBalance, referenceOrderId, paymentData, true, product).postRequestTask();
    }

    /**
     * The task is built with payAgain true, so requests from here carry pay_again 1. paymentMethod
     * is stored in the base and returned to the observer on success.
     */
    @Override
    public void payByBrainTree(IPayMethodObserver observerOfCheckout, String mServerNonce, String mClientNonce, String mExpiredNonce,
            String rechareid, boolean payAgain, String sReferenceOrderId, PaymentMethodNonce nounce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD
            paymentMethod, boolean shouldRememberCard, boolean m3DSecure)
    {
        new BrainTreeTask(observerOfCheckout, mServerNonce, mClientNonce, mExpiredNonce, rechareid, product, sReferenceOrderId, nounce, true, paymentMethod,
                shouldRememberCard, m3DSecure).postRequestTask();
    }

    /**
     * Google payment sheet result: the paymentData string is sent unchanged with rdoPaymentOption
     * androidPay.
     */
    public class AndroidPayTask extends BasePayTask
    {
        private boolean isZeroBalance;
        private String paymentData;


        public AndroidPayTask(IPayMethodObserver observerOfCheckout, boolean pbIsZeroBalance, String referenceOrderId, String sPaymentData, boolean payAgain,
                ProductCheckoutManager.PRODUCT product)
        {
            super(observerOfCheckout, product, referenceOrderId, payAgain, null);
            this.isZeroBalance = pbIsZeroBalance;
            this.paymentData = sPaymentData;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params)
        {
            HashMap<String, String> mapParams = new HashMap<>();
            try
            {
                mapParams.put("rdoPaymentOption", "androidPay");
                mapParams.put("paymentData", paymentData);
                // A serverKindCode of 1 sends to_stage_pay FALSE; any other value sends TRUE.
                if (ServerConfig.serverKindCode == 1)
                {
                    mapParams.put("to_stage_pay", "FALSE");
                } else
                {
                    mapParams.put("to_stage_pay", "TRUE");
                }

            } catch (Exception ex)
            {
                PhotoBookLogger.sendExceptionToGA(ex);
            }

            return mapParams;
        }
    }

    /**
     * Turns a Braintree PaymentMethodNonce into form fields. The nonce's class picks the
     * nonceOption code, and for local payments the chosen PAYMENTMETHOD picks it.
     */
    public class BrainTreeTask extends BasePayTask
    {
        String serverNonce, clientNonce, expiredNonce, rechargeId;
        boolean is3DSecure;
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
        private ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
        private boolean shouldRememberCard;

        public BrainTreeTask(IPayMethodObserver observerOfCheckout, String serverNonce, String clientNonce, String expiredNonce, String rechargeId,
                ProductCheckoutManager.PRODUCT product, String sReferenceOrderid, PaymentMethodNonce nounce, boolean payAgain, ProductCheckoutManager.PAYMENTMETHOD paymentMethod,
                boolean shouldRemember, boolean m3DSecure)
        {
            super(observerOfCheckout, product, sReferenceOrderid, payAgain, paymentMethod);
            this.serverNonce = serverNonce;
            this.clientNonce = clientNonce;
            this.expiredNonce = expiredNonce;
            this.rechargeId = rechargeId;
            this.is3DSecure = m3DSecure;
            this.referenceOrderId = sReferenceOrderid;
            this.nonce = nounce;
            this.paymentmethod = paymentMethod;
            this.shouldRememberCard = shouldRemember;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params)
        {
            HashMap<String, String> mapParams = new HashMap<>();

            // top,we can always set the rdo payment to BT
            mapParams.put("rdoPaymentOption", "bt");

            // here we need parse the nounce to distinguish the payment method
            String nonceOption = null;

            // With a null nonce only rdoPaymentOption bt is sent, plus the base fields.
            if (nonce != null)
            {
                // Under 3D Secure the nonce value itself is not sent. For card nonces the server,
                // client and expired nonces below go instead, so a non-card nonce with is3DSecure
                // set carries no nonce field at all.
                if (!is3DSecure)
                {
                    mapParams.put("payment_nonce", nonce.getNonce());

                }

                // GPAY
                if (nonce instanceof GooglePaymentCardNonce)
                {
                    nonceOption = "GPAY";
                }
                //OTCH (Papal)
                else if (nonce instanceof PayPalAccountNonce)
                {
                    nonceOption = "OTCH";
                }
                // Local payments: ideal bancontact P24 sofort
                else if (nonce instanceof LocalPaymentResult)
                {
                    // A LocalPaymentResult with any other payment method leaves nonceOption null,
                    // so no nonceOption key is sent.
                    if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.IDEAL)
                    {
                        nonceOption = "IDEL";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.BANCONTACT)
                    {
                        nonceOption = "BNCT";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.P24)
                    {
                        nonceOption = "P24";
                    } else if (paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT_BRAIN_TREE)
                    {
                        nonceOption = "KPNS";
                    }
                }
                // CC
                else if (nonce instanceof CardNonce)
                {
                    CardNonce cardNonce = (CardNonce) nonce;

                    // Only the last four digits of the card go to the server.
                    mapParams.put("cc_num_last4", cardNonce.getLastFour());

                    if (shouldRememberCard)
                    {
                        mapParams.put("remembered_for_user", "1");
                    } else
                    {
                        mapParams.put("remembered_for_user", "0");
                    }

                    // Skipped when the recharge id is null or empty, so the key is either absent
                    // or non-empty.
                    if (!TextUtils.isEmpty(rechargeId))
                    {
                        mapParams.put("recharge_agreement_id", rechargeId);
                    }

                    // Each 3D Secure nonce is added only when non-empty; for example, with only
                    // serverNonce set, just server_payment_nonce is sent.
                    if (is3DSecure)
                    {
                        if (!TextUtils.isEmpty(serverNonce))
                        {
                            mapParams.put("server_payment_nonce", serverNonce);
                        }
                        if (!TextUtils.isEmpty(clientNonce))
                        {
                            mapParams.put("client_payment_nonce", clientNonce);
                        }
                        if (!TextUtils.isEmpty(expiredNonce))
                        {
                            mapParams.put("expired_server_payment_nonce", expiredNonce);
                        }
                    }

                    nonceOption = "CC";
                }

                // Keeps the key out of the request when no branch picked a code.
                if (!TextUtils.isEmpty(nonceOption))
                {
                    mapParams.put("nonceOption", nonceOption);
                }

            }

            return mapParams;
        }
    }

    /**
     * Pre-checkout task that sends only paymentID as its own field. With a null reference order
     * and payAgain false, the base adds orig_order null and pay_again 0.
     */
    private class IDEALPreCheckout extends BasePayTask
    {
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver observerOfCheckout, ProductCheckoutManager.PRODUCT product, String paymentID, ProductCheckoutManager.PAYMENTMETHOD paymentMethod)
        {
            super(observerOfCheckout, product, null, false, paymentMethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params)
        {
            HashMap<String, String> mapParams = new HashMap<>();

            try
            {
                mapParams.put("paymentID", paymentID);

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return mapParams;
        }
    }

    /**
     * Uses postPreCheckoutTask, so the observer gets processIDealPreCheckout instead of
     * processPreExecute and receives no callback if the cart file is missing.
     */
    @Override
    public void prePayByBrainTree(IPayMethodObserver observerOfCheckout, ProductCheckoutManager.PRODUCT product, String paymentID,
            ProductCheckoutManager.PAYMENTMETHOD paymentMethod)
    {
        new IDEALPreCheckout(observerOfCheckout, product, paymentID, paymentMethod).postPreCheckoutTask();
    }
}

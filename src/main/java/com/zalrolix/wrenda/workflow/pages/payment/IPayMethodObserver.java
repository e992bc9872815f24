/*
 * Contract for payment results: two queries, for remembering payment information and for
 * zero-balance mode, plus callbacks for pre-execute, a null result, success with the payment
 * method, failure, iDEAL pre-checkout and the outcomes of cancelling 3-D Secure.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;

import org.json.JSONObject;

public interface IPayMethodObserver {

    public boolean isRememberPayInformation();
    public boolean getZeroBalanceMode();

    public void processPreExecute();
    public void processNullResult();
    public void processSucceededResult(JSONObject root, ProductCheckoutManager.PAYMENTMETHOD payMethod);
    public void processFailedResult(JSONObject root);

    public void processIDealPreCheckout();

    public void processCancelPay3DSecureSucceededResult(JSONObject root);
    public void processCancelPay3DSecureFailedResult(JSONObject root);
}

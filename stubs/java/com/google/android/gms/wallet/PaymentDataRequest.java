// Stand-in for Google Pay's PaymentDataRequest (play-services-wallet is not served on Maven
// Central): the payment request JSON Braintree's GooglePayment builds.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}

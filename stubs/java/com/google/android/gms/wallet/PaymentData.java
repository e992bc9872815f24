// Stand-in for Google Pay's PaymentData (play-services-wallet is not served on Maven Central): the
// paid result's JSON, carried in the result intent of a payment sheet.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    /** Payment data from its JSON; only a test's own call makes one (see PaymentsClient). */
    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    /** The payment data in a result intent, or null when there is none (not paid). */
    public static PaymentData getFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}

// Stand-in for Google Pay's WalletConstants (play-services-wallet is not served on Maven Central);
// only the constants the app reads. The price statuses follow the order Braintree's GooglePayment
// maps them in (1 not known, 2 estimated, 3 final).
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;

    private WalletConstants() {
    }
}

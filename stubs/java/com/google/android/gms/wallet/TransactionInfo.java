// Stand-in for Google Pay's TransactionInfo (play-services-wallet is not served on Maven Central):
// the order total, its status and currency, built by the app and read by Braintree's GooglePayment.
package com.google.android.gms.wallet;

public final class TransactionInfo {

    private String totalPrice;
    private int totalPriceStatus;
    private String currencyCode;

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public int getTotalPriceStatus() {
        return totalPriceStatus;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public static final class Builder {
        private final TransactionInfo info = new TransactionInfo();

        private Builder() {
        }

        public Builder setTotalPrice(String totalPrice) {
            info.totalPrice = totalPrice;
            return this;
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            info.totalPriceStatus = totalPriceStatus;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            info.currencyCode = currencyCode;
            return this;
        }

        /**
         * Returns the fields as set, with no checks, where Google Pay's build throws when the
         * currency code or price status is missing.
         */
        public TransactionInfo build() {
            return info;
        }
    }
}

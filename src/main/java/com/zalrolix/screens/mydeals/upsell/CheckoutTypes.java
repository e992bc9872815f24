/*
 * Declares no state or behaviour, only the two nested enums. Their ordinal values follow the
 * listed order, so inserting a constant in the middle shifts the ordinal of every constant after
 * it.
 */
package com.zalrolix.screens.mydeals.upsell;

/**
 * Checkout payment method and cart stage types
 *
 */
public class CheckoutTypes {
    public enum PaymentMethod {
        UNKNOWN,
        CREDIT_CARD,
        PAYPAL,
        ELV,
        CAB,
        ThreeDSecure,
        KLARNA,
        GOOGLE_WALLET,
        ANDROID_PAY,
        GOOGLE_PAY,
        SOFORT,
        SEPA,
        IDEAL,
        SAMSUNG_PAY,
        BANCONTACT,
        P24   // Przelewy24
    }


    public enum CartStage {
        PRECHECK,
        NORMAL,
        UPSELL,
        UPSELL_ASK_PRICE,
        HOLIDAY_CARD,
        UPDATE_CART,
        SELF_INK_STAMP
    }

}

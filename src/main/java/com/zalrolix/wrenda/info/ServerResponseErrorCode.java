package com.zalrolix.wrenda.info;

/**
 * Error codes returned in server responses. Values are not contiguous: 6, 13–15, 17–22, 29 and
 * 31–44 have no constant here, so unknown codes need a fallback. Code 23 is listed after 24, so
 * the order of the constants does not follow their values. Each value must match what the server
 * sends, so changing a number breaks the mapping of existing responses.
 */
public abstract interface ServerResponseErrorCode {
    /**
     * 1 No such method
     */
    public static final int ERROR_NO_SUCH_METHOD = 1;

    /**
     * 2 Method disabled
     */
    public static final int ERROR_METHOD_DISABLED = 2;

    /**
     * 3 Session key invalid
     */
    public static final int ERROR_SESSIONKEY_INVALID = 3;

    /**
     * 4 Server down
     */
    public static final int ERROR_SERVER_DOWN = 4;

    /**
     * 5 Invalid promo code
     */
    public static final int ERROR_INVALID_PROMOCODE = 5;

    /**
     * 7 Email and Password not match
     */
    public static final int ERROR_EMAIL_PASSWORD_NOT_MATCH = 7;

    /**
     * 8 Applied promo code, but photo books have changed
     */
    public static final int ERROR_PROMOCODE_ITEMS_NOT_MATCH = 8;

    /**
     * 9 Applied promo overlay, but photo books have changed
     */
    public static final int ERROR_PROMOOVERLAY_ITEMS_NOT_MATCH = 9;

    /**
     * 10 Price has changed
     */
    public static final int ERROR_PRICE_CHANGED = 10;

    /**
     * 11 missing pictures
     */
    public static final int ERROR_MISSING_PHOTOS = 11;

    /**
     * 12 Payment failed
     */
    public static final int ERROR_PAYMENT_FAILED = 12;

    /**
     * 16 Email exists
     */
    public static final int ERROR_EMAIL_EXIST = 16;

    /**
     * 24 Book exists
     */
    public static final int ERROR_BOOK_EXIST = 24;

    /**
     * 23 Paypal chargeback.
     */
    public static final int ERROR_PAYPAL_CHARGEBACK = 23;

    /**
     * 25 Facebook did not return your email
     */
    public static final int ERROR_EMPTY_FACEBOOK_EMAIL = 25;

    /**
     * 26 provided code is an invite code
     */
    public static final int ERROR_IS_INVITECODE = 26;

    /**
     * 27 mobile number already in use
     */
    public static final int ERROR_MOBILENUMBER_EXIST = 27;

    /**
     * 28 Invalid mobile number
     */
    public static final int ERROR_INVALID_FACEBOOK_MOBILENUMBER = 28;

    /**
     * 30 There is already an account associated with that Facebook user
     */
    public static final int ERROR_FACEBOOKACCOUNT_EXISTS = 30;

    /**
     * 45 App block shipments.
     */
    public static final int ERROR_BLOCK_SHIPMENTS_CODE = 45;

}

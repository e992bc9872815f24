/*
 * Maps each checkout flavour to one lazily created CheckoutFactory and defines the checkout,
 * product and payment-method enums that the payment code switches on, plus a package-wide flag for
 * filtering square photos.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import java.util.HashMap;

public class ProductCheckoutManager {

    /**
     * Starts true; only setFilterSquarePhotos changes it.
     */
    static boolean shouldFliterSquarePhotos = true;

    /**
     * True only for the two upsell frame sizes, 4x6 and 5x7; every other product, including null,
     * gives false.
     */
    public static boolean isFrame(PRODUCT product) {
        return product == PRODUCT.UPSELL_FRAME_4x6
                || product == PRODUCT.UPSELL_FRAME_5x7;
    }

    public enum CHECKOUT {
        PRECHECK, NORMAL, UPSELL, UPSELL_ASK_PRICE, HOLIDAY_CARD, UPDATE_CART, SELF_INK_STAMP
    }

    public enum PRODUCT {
        NORMAL_CART, UPSELL_FRAME_4x6, UPSELL_FRAME_5x7, UPSELL_EASEL, UPSELL_GIFT_BOX, UPSELL_HOLIDAY_CARD,
        UPSELL_STAMP, UPSELL_CANVAS, UPSELL_PHOTO_BOOK, UPSELL_T_SHIRT,
        UPSELL_MORE_BOOKS, UPSELL_SQUARE_MORE_BOOKS, UPSELL_TILES,
        UPSELL_SMALLHARD_UPGRADE, UPSELL_SQUARE_SMALLHARD_UPGRADE, UPSELL_LARGEHARD_UPGRADE, UPSELL_SQUARE_LARGEHARD_UPGRADE,
        UPSELL_HOLIDAY_GIFTING,
        UPSELL_FC,
        UPSELL_GIFT,
        UPSELL_GIFT_GIF,
        UPSELL_INK,
        UPSELL_ALL
    }

    /**
     * Cache of one factory per CHECKOUT value, filled on first request and never cleared.
     */
    private static HashMap<CHECKOUT, CheckoutFactory> checkoutFactorys = new HashMap<CHECKOUT, CheckoutFactory>();

    public enum PAYMENTMETHOD {
        UNKNOWN, CREDIT_CARD, PAYPAL, ELV, CAB, ThreeDSecure, KLARNA, GOOGLE_WALLET, ANDROID_PAY, SOFORT, SEPA, CC_AVENUE, GOOGLE_PAY, IDEAL, BANCONTACT, P24, SOFORT_BRAIN_TREE
    }

    /**
     * Checks the cache, then checks again inside a lock on CheckoutFactory.class, so no second
     * factory is built for a key that another caller stored while this one waited. Every CHECKOUT
     * value has its own case, so no current value reaches the default branch; a null ck throws
     * NullPointerException at the switch. For example, the first PRECHECK call builds and stores a
     * PreCheckoutFactory, and later calls return that same instance.
     */
    public static CheckoutFactory getCheckoutFactory(CHECKOUT ck) {
        if (checkoutFactorys.get(ck) == null) {
            synchronized (CheckoutFactory.class) {
                if (checkoutFactorys.get(ck) == null) {
                    CheckoutFactory checkoutFactory;

                    switch (ck) {
                        case PRECHECK:
                            checkoutFactory = new PreCheckoutFactory();
                            break;
                        case NORMAL:
                            checkoutFactory = new NormalCheckoutFactory();
                            break;
                        case UPSELL:
                            checkoutFactory = new UpsellCheckoutFactory();
                            break;
                        case UPSELL_ASK_PRICE:
                            checkoutFactory = new UpsellAskPriceFactory();
                            break;
                        case HOLIDAY_CARD:
                            checkoutFactory = new HolidayCardCheckoutFactory();
                            break;
                        case SELF_INK_STAMP:
                            checkoutFactory = new InkStampCheckoutFactory();
                            break;
                        case UPDATE_CART:
                            checkoutFactory = new UpdateCartCheckoutFactory();
                            break;
                        default:
                            checkoutFactory = new NormalCheckoutFactory();
                            break;
                    }

                    checkoutFactorys.put(ck, checkoutFactory);
                }
            }
        }

        return checkoutFactorys.get(ck);
    }

    /**
     * Stores the value as is in shouldFliterSquarePhotos.
     */
    public static void setFilterSquarePhotos(boolean shouldNotify) {
        shouldFliterSquarePhotos = shouldNotify;
    }

}

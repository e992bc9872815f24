/*
 * Requests a price calculation for the current cart from the server and turns the answer into
 * listener callbacks and a stored CartSummary. askForServerCalc notifies the listener, lets the
 * promo-code strategy prepare, picks an upsell product or the normal cart, and sends the cart file
 * path through PhotoBookAPI.getPrice. A success callback goes to onPostExecute, which fills
 * mOrderInfo when the reply's result is true. Both failed callbacks and false results run
 * promo-code handling that may send the request again with isForwardToNextPage false. The listener
 * is optional, and is_ignore_photo_check is kept between calls so that retries reuse it.
 */
package com.zalrolix.wrenda.helper;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoCodeSync;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrendait.R;

import java.io.File;

import org.json.JSONObject;

public class AskPriceHelper {
    /**
     * Callbacks driven by a price request. getPromoCodeStrategy may return null, and every call
     * site here checks it before use.
     */
    public interface IAskPriceListener {
        void preQueryOrderInfo();
        void onQueryOrderInfoCompleted();
        void onQueryOrderInfoFailed(int errorCode);
        void onConnectionChanged(boolean isNoConnection);
        PromoCodeSync getPromoCodeStrategy();
        void onPromoCodeError();
        void afterQueryOrderInfo(boolean result, int errorCode, String title, String message, boolean isForwardToNextPage);
        void freeUpgradeExpShippingResult(int days);
    }

    private static final String TAG = AskPriceHelper.class.getSimpleName();
    public static final String kResponseResult = "result";
    /**
     * The field is never reassigned here, so getOrderInfo always returns this one object.
     * setupOrderInfoViaResponse passes it to CartSummary.convertResponseToOrderInfo on each true
     * result.
     */
    protected CartSummary mOrderInfo = new CartSummary();
    /**
     * Sent as the photo-check flag of getPrice. Only the public overload sets it, and retries pass
     * the stored value back so they keep it.
     */
    private boolean is_ignore_photo_check = false;
    private IAskPriceListener m_IAskPriceListener = null;

    public void setAskPriceListener(IAskPriceListener l) {
        m_IAskPriceListener = l;
    }

    /**
     * Ask for Price from Server to check missing images, calculate prices and
     * save orderInfo
     */
    protected void askForServerCalc(PhotoBookAPI.FROM_WHERE fromType, final boolean isForwardToNextPage) {
        // Both the listener and its strategy are optional; with neither set, the request is still
        // sent.
        if (this.m_IAskPriceListener != null) {
            this.m_IAskPriceListener.preQueryOrderInfo();

            if (this.m_IAskPriceListener.getPromoCodeStrategy() != null) {
                this.m_IAskPriceListener.getPromoCodeStrategy().preSetPromoCode();
            }
        }

        // Uses the upsell manager's product only for the three listed upsell kinds; any other
        // value, including null, falls back to NORMAL_CART.
        ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
        if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == UpsellManager.getInstance().getProduct() ||
                ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS == UpsellManager.getInstance().getProduct()||
                ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS == UpsellManager.getInstance().getProduct()) {
            product = UpsellManager.getInstance().getProduct();
        }

        // Final copy so the anonymous callback can read the request origin for onPostExecute and
        // for retries.
        final PhotoBookAPI.FROM_WHERE pass_fromType = fromType;
        final String cart = OrderManager.getInstance().toJSONFilePath(product);

        // The outcome is handled only inside this callback; nothing after this call reads it.
        PhotoBookAPI.getsInstance().getPrice(Account.getEmail(), is_ignore_photo_check, fromType, cart, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {

                // The cart file is removed before the reply is parsed. A failure to delete is only
                // printed, so parsing still happens.
                try {
                    File f = new File(cart);
                    if (f.exists()) {
                        f.delete();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // A null result also arrives here and is reported as a price error in
                // onPostExecute.
                onPostExecute(result, pass_fromType, isForwardToNextPage);

            }

            @Override
            public void onFailed(JSONObject result) {
                Logger.debug(AskPriceHelper.this.getClass().getSimpleName(), HttpHelper.kResponseMessage);

                // Missing keys yield defaults: an empty title and message, and error 0.
                String title = result.optString("title");
                int error = result.optInt("error");
                String message = result.optString(HttpHelper.kResponseMessage);

                // The listener hears about the failure first, before any promo-code handling or
                // retry.
                if (m_IAskPriceListener != null) {
                    m_IAskPriceListener.onConnectionChanged(true);
                    m_IAskPriceListener.afterQueryOrderInfo(false, error, title, message, isForwardToNextPage);
                }

                // Error 11 skips promo-code handling entirely and only reports the failure.
                if (11 == error) {
                    if (m_IAskPriceListener != null) {
                        m_IAskPriceListener.onQueryOrderInfoFailed(error);
                    }
                } else {
                    String promoType = result.optString("promoType");
                    if(promoType.equalsIgnoreCase("user")) {
                        // user promo code is not valid, retry with marketing promo code
                        if (m_IAskPriceListener != null && m_IAskPriceListener.getPromoCodeStrategy() != null) {
                            m_IAskPriceListener.getPromoCodeStrategy().processUserPromoCodeFailed();
                        }
                        // The retry goes through the public overload with the stored flag and
                        // isForwardToNextPage always false. It is started before the listener is
                        // told that this attempt failed.
                        askForServerCalc(is_ignore_photo_check, pass_fromType, false);
                        if (m_IAskPriceListener != null) {
                            m_IAskPriceListener.onQueryOrderInfoFailed(error);
                            m_IAskPriceListener.onPromoCodeError();
                        }
                    } else {
                        if (m_IAskPriceListener != null && m_IAskPriceListener.getPromoCodeStrategy() != null) {
                            // The strategy picks the next step. 0 sends the request again, 1 calls
                            // onConnectionChanged(true) a second time, 2 does nothing here, and 3
                            // reports the failure at once. Other codes fall through.
                            int rstCode = m_IAskPriceListener.getPromoCodeStrategy().processPromoCodeFailed(error, promoType);
                            switch (rstCode) {
                                case 0:
                                    // marketing promo code is not working, retry
                                    askForServerCalc(is_ignore_photo_check, pass_fromType, false);
                                    break;
                                case 1:
                                    m_IAskPriceListener.onConnectionChanged(true);
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    if (m_IAskPriceListener != null) {
                                        m_IAskPriceListener.onQueryOrderInfoFailed(error);
                                    }
                                    break;
                            }
                        }
                        // Unless the error is 5, onQueryOrderInfoFailed runs after the switch
                        // whatever the strategy returned, including when no strategy is set.
                        if (5 != error) {
                            if (m_IAskPriceListener != null) {
                                m_IAskPriceListener.onQueryOrderInfoFailed(error);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the photo-check flag before requesting, so it also applies to any retry this request
     * triggers.
     */
    public void askForServerCalc(boolean is_ignore_photo_check, PhotoBookAPI.FROM_WHERE fromType, boolean isForwardToNextPage) {
        this.is_ignore_photo_check = is_ignore_photo_check;
        askForServerCalc(fromType, isForwardToNextPage);
    }
    /**
     * errorCode, testResult and errorMessage start as -1, false and empty. If parsing throws
     * partway, afterQueryOrderInfo below still receives these defaults.
     */
    protected void onPostExecute(JSONObject result, PhotoBookAPI.FROM_WHERE fromType, final boolean isForwardToNextPage) {
        int errorCode = -1;
        boolean testResult = false;
        String errorMessage = "";
        try {
            // A null reply is reported with the stored price-error text and returns at once. The
            // trailing afterQueryOrderInfo and shipping steps are therefore skipped.
            if (result == null) {
                if (m_IAskPriceListener != null) {
                    m_IAskPriceListener.onConnectionChanged(true);
                    m_IAskPriceListener.afterQueryOrderInfo(false, errorCode, null, PurpleRainApp.getLastInstance().getResources().getString(R.string.strGetPriceErrorBody), isForwardToNextPage);
                }
                return;
            }
            errorCode = result.optInt("error", -1);
            // getBoolean throws if the result key is missing or cannot be read as a boolean. The
            // catch below then leaves testResult false, and afterQueryOrderInfo still runs.
            testResult = result.getBoolean(kResponseResult);
            if (testResult) {
                errorMessage = result.optString("message");

                boolean is_elv_chargeback = false;
                try {
                    // The chargeback flag in Account is reset to false whenever the reply omits
                    // it, so an earlier reply's value does not carry over.
                    if (result.has("elv_chargeback")) {
                        is_elv_chargeback = result.getBoolean("elv_chargeback");
                        Account.setIsELVChargeback(is_elv_chargeback);
                    }else{
                        Account.setIsELVChargeback(false);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Order info is set before onQueryOrderInfoCompleted, so the listener can read
                // getOrderInfo from that callback.
                setupOrderInfoViaResponse(result);

                if (m_IAskPriceListener != null) {
                    m_IAskPriceListener.onQueryOrderInfoCompleted();
                }
            } else {
                String promoType = result.optString("promoType");

                // getString throws when message is absent. That skips all promo handling below and
                // leaves errorMessage empty.
                errorMessage = result.getString("message");
                if (11 == errorCode) {
                    if (m_IAskPriceListener != null) {
                        m_IAskPriceListener.onQueryOrderInfoFailed(errorCode);
                    }
                } else {
                    if (promoType.equalsIgnoreCase("user")) {
                        // user promo code is not valid, retry with marketing promo code
                        if (m_IAskPriceListener != null && m_IAskPriceListener.getPromoCodeStrategy() != null) {
                            m_IAskPriceListener.getPromoCodeStrategy().processUserPromoCodeFailed();
                        }
                        askForServerCalc(is_ignore_photo_check, fromType, false);
                        if (m_IAskPriceListener != null) {
                            m_IAskPriceListener.onQueryOrderInfoFailed(errorCode);
                        }
                    } else {
                        if (m_IAskPriceListener != null && m_IAskPriceListener.getPromoCodeStrategy() != null) {
                            // Unlike onFailed, this switch has no case 3, and the user-promo path
                            // calls no onPromoCodeError. Error 5 again suppresses the trailing
                            // failure call.
                            int rstCode = m_IAskPriceListener.getPromoCodeStrategy().processPromoCodeFailed(errorCode, promoType);
                            switch (rstCode) {
                                case 0:
                                    // marketing promo code is not working, retry
                                    askForServerCalc(is_ignore_photo_check, fromType, false);
                                    break;
                                case 1:
                                    m_IAskPriceListener.onConnectionChanged(true);
                                    break;
                                case 2:
                                    break;
                            }
                        }
                        if (5 != errorCode) {
                            if (m_IAskPriceListener != null) {
                                m_IAskPriceListener.onQueryOrderInfoFailed(errorCode);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs for both outcomes after the specific callbacks. Each step has its own try, so a
        // throwing listener does not stop the next step.
        try {
            if (m_IAskPriceListener != null) {
                m_IAskPriceListener.afterQueryOrderInfo(testResult, errorCode, null, errorMessage, isForwardToNextPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Only a true reply that carries free_upgrade_exp_shipping reports days. optInt yields
            // 0 if the value is not numeric.
            if (testResult && result.has("free_upgrade_exp_shipping")) {
                int days = result.optInt("free_upgrade_exp_shipping");
                if (m_IAskPriceListener != null) {
                    m_IAskPriceListener.freeUpgradeExpShippingResult(days);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setupOrderInfoViaResponse(JSONObject result) {
        // setup order info
        CartSummary.convertResponseToOrderInfo(result, mOrderInfo);
    }

    public CartSummary getOrderInfo() {
        return mOrderInfo;
    }
}

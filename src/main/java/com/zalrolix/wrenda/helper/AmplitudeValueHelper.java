/*
 * Builds and sends the photobook screens' analytics events through the inherited AmplitudeTracker
 * calls, each method naming one fixed event and, where needed, a few properties in a JSONObject.
 * Each screen has a Displayed and a Hidden event, and the taps and confirmations on it share the
 * same screen prefix. getOrder packages a cart summary and payment method into an OrderInfo for
 * purchase reporting, and updateUserProperty refreshes the user's country, login state and
 * language.
 */
package com.zalrolix.wrenda.helper;

import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The photobook screens' Amplitude events (cover and page editing, My Books, layouts), on top of
 * the shared events of AmplitudeTracker, plus the values those events carry.
 */
public class AmplitudeValueHelper extends AmplitudeTracker {

    /**
     * The screen the user came from.
     */
    public static String getSource() {
        // Returns the tracker's last recorded activity name, so it is only as current as the
        // tracker's own record of screens.
        return getLastActivityName();
    }

    public static void updateUserProperty() {
        // Sends three values: the locale's country code, "Registered" when Account.hasLogin() is
        // true and "Guest" otherwise, and the device language code, such as "en" for an English
        // default locale; call it again after login or logout so the property follows.
        sendUserProperty(CountryLocale.getCountryCode(), Account.hasLogin() ? "Registered" : "Guest",
                Locale.getDefault().getLanguage());
    }

    public static OrderInfo getOrder(CartSummary cartSummary, ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
        // With a null cartSummary the price, shipping and promo fields keep OrderInfo's defaults,
        // while paymentMethod and currency are still filled.
        OrderInfo orderInfo = new OrderInfo();
        if (cartSummary != null) {
            orderInfo.subtotal = cartSummary.subtotal;
            orderInfo.shippingPrice = cartSummary.shipping;
            orderInfo.totalPrice = cartSummary.total;
            // Shipping speed is the shipping option's name, or null when the cart has no shipping
            // info.
            orderInfo.shippingSpeed = cartSummary.shippingInfo != null ? cartSummary.shippingInfo.shippingName : null;
            orderInfo.promoCode = cartSummary.promoCode;
        }
        // The enum constant's name is sent as it stands, and a null method stays null instead of
        // throwing.
        orderInfo.paymentMethod = paymentMethod == null ? null : paymentMethod.name();
        // Currency always comes from the current CountryLocale, not from the cart.
        orderInfo.currency = CountryLocale.getCurrencyCode();
        return orderInfo;
    }

    //Edit cover
    public static void editCoverScreenDisplayed() {
        sendAmplitudeEvent("EditCover.Screen.Displayed");
    }
    public static void editCoverScreenBackButtonTapped() {
        sendAmplitudeEvent("EditCover.Screen.BackButton.Tapped");
    }
    public static void editCoverScreenCustomizationConfirmed(String coverSelection, ArrayList<WDCaption> captions, String spineText) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("CoverSelection", coverSelection);
            // A null caption list counts as 0, and a list of three captions gives 3.
            properties.put("CaptionCount", captions == null ? 0 : captions.size());
            // Sent as a boolean, never the text itself: null and "" give false, any non-empty
            // spine text gives true.
            properties.put("SpineText", spineText != null && !spineText.isEmpty());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // If a put throws, the event is still sent with whatever properties were added before the
        // failure.
        sendAmplitudeEvent("EditCover.Screen.Customization.Confirmed", properties);
    }
    public static void editCoverScreenHidden() {
        sendAmplitudeEvent("EditCover.Screen.Hidden");
    }

    //Edit page
    public static void editPageScreenDisplayed() {
        sendAmplitudeEvent("EditPage.Screen.Displayed");
    }
    public static void editPageBackgroundTapped() {
        sendAmplitudeEvent("EditPage.Background.Tapped");
    }
    public static void editPageScreenCancelButtonTapped() {
        sendAmplitudeEvent("EditPage.Screen.CancelButton.Tapped");
    }
    public static void editPageScreenDoneButtonTapped() {
        sendAmplitudeEvent("EditPage.Screen.DoneButton.Tapped");
    }
    public static void editPageScreenCustomizationConfirmed(String customization) {
        JSONObject properties = new JSONObject();
        try {
            // A null customization leaves the key out, since JSONObject.put with a null value
            // removes the key.
            properties.put("Customization", customization);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("EditPage.Screen.Customization.Confirmed", properties);
    }
    public static void editPageScreenHidden() {
        sendAmplitudeEvent("EditPage.Screen.Hidden");
    }
    public static void pageChangeLayoutScreenLayoutConfirmed(String layoutId) {
        JSONObject properties = new JSONObject();
        try {
            // Same null rule: a null layoutId sends the event without "LayoutID".
            properties.put("LayoutID", layoutId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("PageChangeLayout.Screen.Layout.Confirmed", properties);
    }

    //Select cover layout
    public static void selectCoverLayoutScreenDisplayed() {
        sendAmplitudeEvent("SelectCoverLayout.Screen.Displayed");
    }
    public static void selectCoverLayoutBackButtonTapped() {
        sendAmplitudeEvent("SelectCoverLayout.Screen.BackButton.Tapped");
    }
    public static void selectCoverLayoutCoverSelected(String templateId) {
        JSONObject properties = new JSONObject();
        try {
            // A null templateId sends the event without "TemplateID".
            properties.put("TemplateID", templateId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("SelectCoverLayout.Cover.Selected", properties);
    }
    public static void selectCoverLayoutHidden() {
        sendAmplitudeEvent("SelectCoverLayout.Screen.Hidden");
    }

    //My books
    public static void myBooksScreenDisplayed(int premadeCount) {
        JSONObject properties = new JSONObject();
        try {
            // Sent as an int, so a count of 0 appears as 0 rather than being left out.
            properties.put("PremadeBookCount", premadeCount);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        sendAmplitudeEvent("MyBooks.Screen.Displayed", properties);
    }
    public static void myBooksScreenInProgressTabTapped() {
        sendAmplitudeEvent("MyBooks.Screen.InProgressTab.Tapped");
    }
    public static void myBooksScreenPurchasedTabTapped() {
        sendAmplitudeEvent("MyBooks.Screen.PurchasedTab.Tapped");
    }
    public static void myBooksScreenPremadeBooksTabTapped() {
        sendAmplitudeEvent("MyBooks.Screen.PremadeBooksTab.Tapped");
    }
    public static void myBooksScreenEditButtonTapped() {
        sendAmplitudeEvent("MyBooks.Screen.EditButton.Tapped");
    }
    public static void premadeBookItemTapped() {
        sendAmplitudeEvent("MyBooks.PremadeBook.Item.Tapped");
    }
    public static void myBooksScreenHidden() {
        sendAmplitudeEvent("MyBooks.Screen.Hidden");
    }
}

/*
 * Wraps the AppsFlyer SDK singleton in static calls for setup, conversion listeners, reading the
 * AppsFlyer ID and logging purchases. initialize has to run first, because it gives the SDK its
 * dev key and starts the session. The two purchase methods build the same event map and differ
 * only in the event name and the "first_purchase" flag string.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.alnoro.wrenda.commonlibrary.data.DeviceId;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
    public static void initialize(String devKey, AppsFlyerConversionListener conversionListener, Context context)
    {
        AppsFlyerLib.getInstance().init(devKey, conversionListener, context);
        // Runs between init() and start(), so the installed device ID is already the customer user
        // ID when the session starts.
        AppsFlyerLib.getInstance().setCustomerUserId(DeviceId.getInstalledId());
        AppsFlyerLib.getInstance().start(context);
    }

    public static void registerConversionListener(Context ctx, AppsFlyerConversionListener conversionListener)
    {
        AppsFlyerLib.getInstance().registerConversionListener(ctx, conversionListener);
    }

    public static String getAppsFlyerId(Context ctx)
    {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(ctx);
    }

    /**
     * Sends af_revenue as itemEachCost alone, with shipping and tax under their own keys and not
     * added to it. For cost 9.99, shipping 2 and tax 1, af_revenue is 9.99.
     */
    public static void TrackFirstInitiatePurchase(Context ctx, String itemCurrency, String orderId, double itemEachCost, double shipping, double tax)
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_currency", itemCurrency);
        eventValue.put("af_revenue", itemEachCost);
        eventValue.put("af_order_id", orderId);
        // The flag is the string "true", not a boolean, so receivers compare text.
        eventValue.put("first_purchase", "true");
        eventValue.put("tax", tax);
        eventValue.put("shipping", shipping);
        AppsFlyerLib.getInstance().logEvent(ctx, "first_purchase", eventValue);
    }

    /**
     * Builds the same map as TrackFirstInitiatePurchase but logs "af_purchase" with the flag
     * "false". A key added to one method should be added to the other too.
     */
    public static void TrackPurchase(Context ctx, String itemCurrency, String orderId, double itemEachCost, double shipping, double tax)
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_currency", itemCurrency);
        eventValue.put("af_revenue", itemEachCost);
        eventValue.put("af_order_id", orderId);
        eventValue.put("first_purchase", "false");
        eventValue.put("tax", tax);
        eventValue.put("shipping", shipping);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_purchase", eventValue);
    }
}

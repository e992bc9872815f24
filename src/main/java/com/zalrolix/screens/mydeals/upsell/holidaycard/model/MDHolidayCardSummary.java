/*
 * Fills an MDHolidayCardSummary in place from a payment response. The caller passes an existing
 * instance, and convertPayResponseToOrderInfo reads the response's orderInfo object, copies its
 * totals, captions and delivery range, then builds one MDHolidayCardSummaryItem per items entry
 * and one promo entity per promo_info entry. The private getSafe* readers turn a missing key, a
 * JSON null or a type mismatch into a default (0, empty string, null) instead of throwing, so most
 * bad fields just keep defaults. Only a missing orderInfo or a non-object entry in either array
 * ends the parse early, keeping whatever was filled so far.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHolidayCardSummary implements Serializable {

    private static final long serialVersionUID = 49954325988556L;

    private static final String TAG = MDHolidayCardSummary.class.getSimpleName();
    public String orderID;
    /**
     * Money values arrive as JSON doubles and are narrowed to float, so 19.99 is kept as the
     * nearest float rather than exactly.
     */
    public float total;
    public float shipping;
    public float shipping_without_code;
    public float tax;
    public float subtotal;
    /**
     * Integer fields read 0 when their key is absent or null in the response.
     */
    public int shipping_service_level;
    public int is_test;
    public int estDeliveryDays_min;
    public int estDeliveryDays_max;

    public String caption_shipping;         // shipping info caption
    public String caption_est_business_days;// Est Business Days caption

    public String thank_you_info;           // thank you message

    /**
     * Starts empty and is only appended to by the converter, so converting a second response into
     * the same object adds its items after the first ones.
     */
    public List<MDHolidayCardSummaryItem>    items = new ArrayList<MDHolidayCardSummaryItem>();

    /**
     * Stays null unless the response has a promo_info array; an empty array gives an empty list.
     */
    public List<MDHolidayCardOrderInfo.PromoInfoEntity> promoInfoEntityList;

    /**
     * The result is written into orderInfo rather than returned; an absent orderInfo key logs an
     * error and returns with the target untouched.
     */
    public static void convertPayResponseToOrderInfo(JSONObject response, MDHolidayCardSummary orderInfo){
        JSONObject responseOrderInfo = getSafeJSONObject(response, "orderInfo");
        if (null == responseOrderInfo) {
            Logger.e(TAG, "convertPayResponseToOrderInfo--->orderInfo==null!");
            return ;
        }

        orderInfo.total = (float) getSafeDouble(responseOrderInfo, "total");
        orderInfo.shipping = (float) getSafeDouble(responseOrderInfo, "shipping");
        orderInfo.shipping_without_code = (float) getSafeDouble(responseOrderInfo, "shipping_without_code");
        orderInfo.orderID = getSafeString(responseOrderInfo, "orderID");
        orderInfo.tax = (float) getSafeDouble(responseOrderInfo, "tax");
        orderInfo.subtotal = (float) getSafeDouble(responseOrderInfo, "subtotal");
        orderInfo.shipping_service_level = getSafeInt(responseOrderInfo, "shipping_service_level");
        orderInfo.is_test = getSafeInt(responseOrderInfo, "is_test");
        orderInfo.caption_shipping= getSafeString(responseOrderInfo, "caption_shipping");
        orderInfo.caption_est_business_days= getSafeString(responseOrderInfo, "caption_est_business_days");
        orderInfo.thank_you_info= getSafeString(responseOrderInfo, "thank_you");

        // When estDeliveryDays is absent this is null and both bounds read 0, since getSafeInt
        // returns 0 for a null object.
        JSONObject estDeliveryDays = getSafeJSONObject(responseOrderInfo, "estDeliveryDays");
        orderInfo.estDeliveryDays_min = getSafeInt(estDeliveryDays, "min");
        orderInfo.estDeliveryDays_max = getSafeInt(estDeliveryDays, "max");

        // parse order items
        JSONArray itemArray = getSafeJSONArray(responseOrderInfo, "items");

        // The null check in the loop condition makes a missing items array a zero-pass loop.
        for (int i = 0; itemArray != null && i < itemArray.length(); i++){
            JSONObject item = null;
            try{
                // The cast throws for a non-object entry such as a number; the catch leaves item
                // null so the check below handles it.
                item = (JSONObject) itemArray.get(i);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            if (null == item) {
                Logger.e(TAG, "convertPayResponseToOrderInfo--->items==null!");
                // Returning here stops the whole conversion: later items and all promo info are
                // skipped, while items already added stay in the list.
                return ;
            }
            MDHolidayCardSummaryItem orderItem = new MDHolidayCardSummaryItem();
            orderItem.item_qty = getSafeInt(item, "qty");
            // The unit price comes from the priceOrg key; amount and retail_price are read
            // separately.
            orderItem.item_price = (float) getSafeDouble(item, "priceOrg");
            orderItem.item_amount = (float) getSafeDouble(item, "amount");
            orderItem.item_retail_price = (float) getSafeDouble(item, "retail_price");
            orderItem.item_design = getSafeString(item, "design");
            orderItem.item_description = getSafeString(item, "description");
            // Unlike the fields above, the flag is read through CommonUtils with an explicit false
            // default.
            orderItem.is_discount = CommonUtils.optBoolean(item, "is_discount", false );
            orderInfo.items.add(orderItem);
        }

        //promo_info
        JSONArray promoInfoArray = getSafeJSONArray(responseOrderInfo, "promo_info");

        if (promoInfoArray != null) {

            orderInfo.promoInfoEntityList = new ArrayList<>();

            for (int i = 0; i < promoInfoArray.length(); i++) {
                JSONObject promo_info = null;
                try {
                    promo_info = (JSONObject) promoInfoArray.get(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (null == promo_info) {
                    Logger.e(TAG, "convertPayResponseToOrderInfo--->items==null!");
                    return;
                }

                MDHolidayCardOrderInfo.PromoInfoEntity promoInfoEntity = new MDHolidayCardOrderInfo.PromoInfoEntity();
                promoInfoEntity.setCode(promo_info.optString("code"));
                promoInfoEntity.setType(promo_info.optString("type"));
                // optDouble yields NaN, not 0, when discount is missing or not numeric.
                promoInfoEntity.setDiscount(promo_info.optDouble("discount"));

                orderInfo.promoInfoEntityList.add(promoInfoEntity);
            }
        }
    }

    /**
     * Each getSafe* reader has the same shape: return the default for an empty key, a null object,
     * or a key that isNull reports (absent or JSON null); otherwise try the typed getter and fall
     * back to the default if it throws. Here the default is null.
     */
    private static JSONObject getSafeJSONObject(JSONObject jsonObj, String keyName){
        JSONObject value = null;
        if(TextUtils.isEmpty(keyName) || null == jsonObj ||  jsonObj.isNull(keyName) ) return null;
        try{
            value = jsonObj.getJSONObject(keyName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }

    private static JSONArray getSafeJSONArray(JSONObject jsonObj, String keyName){
        JSONArray value = null;
        if(TextUtils.isEmpty(keyName) || null == jsonObj ||  jsonObj.isNull(keyName) ) return value;
        try{
            value = jsonObj.getJSONArray(keyName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * getInt also converts numeric strings, so "3" reads as 3, while "abc" throws inside and 0 is
     * returned.
     */
    private static int getSafeInt(JSONObject jsonObj, String keyName){
        int value = 0;
        if(TextUtils.isEmpty(keyName) || null == jsonObj ||  jsonObj.isNull(keyName) ) return value;
        try{
            value = jsonObj.getInt(keyName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }

    private static double getSafeDouble(JSONObject jsonObj, String keyName){
        double value = 0;
        if(TextUtils.isEmpty(keyName) || null == jsonObj || jsonObj.isNull(keyName)) return value;
        try{
            value = jsonObj.getDouble(keyName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }
    private static boolean getSafeBoolean(JSONObject jsonObj, String keyName){
        boolean value = false;
        if(TextUtils.isEmpty(keyName) || null == jsonObj || jsonObj.isNull(keyName)) return value;
        try{
            value = jsonObj.getBoolean(keyName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }
    /**
     * The default is the empty string, so string fields read through here come back as "" rather
     * than null when absent.
     */
    private static String getSafeString(JSONObject jsonObj, String keyName) {
        String value = "";
        if(TextUtils.isEmpty(keyName) || null == jsonObj || jsonObj.isNull(keyName)) return value;
        try{
            value = jsonObj.getString(keyName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }
}

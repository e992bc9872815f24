/*
 * Holds one promo code and whether it has been applied, loading both from secure preferences when
 * constructed and saving them back as one JSON string under DATA_KEY. A code counts as active only
 * when it is non-empty and not yet applied.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import org.json.JSONObject;

public class PromoCodeController {
    private static PromoCodeController instance;
    private static String DATA_KEY = "kNotification_PromoCode_Data";
    public static String BODY_KEY = "kNotification_PromoCode_Body";
    public static String APPLIED_KEY = "kNotification_PromoCode_Applied";

    public String promoCode;
    public String promoCodeDetail;
    public boolean promoCodeApplied;

    /**
     * Lazily creates the shared controller without locking, and its constructor loads the saved
     * state.
     */
    public static PromoCodeController sharedController() {
        if (instance == null) {
            instance = new PromoCodeController();
        }
        return instance;
    }

    public PromoCodeController(){
        loadFromStorage();
    }

    public boolean hasActivePromoCode() {
        if (promoCode == null || promoCode.isEmpty()) return false;

        return !promoCodeApplied;
    }

    // Records the code as not yet applied and saves it
    public void setPromoCode(String promoCode){
        this.promoCode = promoCode;
        promoCodeApplied = false;
        promoCodeDetail = null;
        save();
    }

    public String getPromoCode(){
        return this.promoCode;
    }

    public void setCurrentPromoCodeApplied() {
        // Changes only the in-memory flag, which is stored on the next save.
        promoCodeApplied = true;
    }

    public void removePromoCode(){
        promoCode = null;
        promoCodeDetail = null;
        // Removes the whole stored entry but leaves promoCodeApplied in memory unchanged.
        SecurePreferenceManager.instance().remove(DATA_KEY);
    }

    /**
     * Keys missing from the saved JSON leave their fields at their current values. A parse failure
     * is printed and the fields are kept as they were.
     */
    private void loadFromStorage() {
        try {
            String data = SecurePreferenceManager.instance().getString(DATA_KEY, "");
            if (data == null || data.isEmpty()) {
                return;
            }
            JSONObject promoObj = new JSONObject(data);
            if (promoObj.opt(BODY_KEY) != null) {
                this.promoCode = promoObj.getString(BODY_KEY);
            }
            if (promoObj.opt(APPLIED_KEY) != null) {
                this.promoCodeApplied = promoObj.getBoolean(APPLIED_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            JSONObject promoObj = new JSONObject();
            // Only the code and its applied flag are stored, and promoCodeDetail is not saved.
            promoObj.put(BODY_KEY, this.promoCode);
            promoObj.put(APPLIED_KEY, this.promoCodeApplied);

            String data = promoObj.toString();
            SecurePreferenceManager.instance().putString(DATA_KEY, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Holds the state an order carries between screens and app restarts: the shipping method, totals,
 * promo codes from several sources, the shipping address, upselling choices for a photo box,
 * address-validation logs and attribution data. Subclasses supply the photo items, the JSON file
 * path, the upload status and order copying, while this base class keeps the shared fields and
 * their bookkeeping. The shipping address lives as a flat string map keyed by the *_KEY constants.
 * putShippingAddress builds that map from a ShippingAddress, getAddressObj turns it back into one,
 * and every non-empty map is saved as JSON under "last_shipping_address" so restoreShippingAddress
 * can reload it. Address-log setters mirror each value into SecurePreferenceManager,
 * restoreAddressLogs reads them back and removeAddressLogs clears both copies, while upselling
 * state moves through upsellingData, upsellingResult and finalUpsellingResult.
 */
package com.alnoro.freeprints;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.wrenda.AddressFieldUtils;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for carts: subclasses decide where the cart's JSON lives, report whether uploads
 * are done and implement order copying.
 */
public abstract class BaseCart {

    protected String guid;

    /**
     * Get all the photos item in cart.
     *
     * @return all photos added in the cart.
     */
    public abstract List<PhotoItem> getAllPhotoItems();

    /**
     * The result depends entirely on the subclass, because this method only passes NORMAL_CART to
     * toJSONFilePath.
     */
    String getNormalCartPath() {
        return toJSONFilePath(ProductCheckoutManager.PRODUCT.NORMAL_CART);
    }

    public String getGuid() {
        return guid;
    }

    protected abstract boolean isUploadAllDone();

    protected abstract boolean copyOrder();

    /**
     * Maps a product type to the JSON file path for this cart; getNormalCartPath is the caller
     * shown here.
     */
    protected abstract String toJSONFilePath(ProductCheckoutManager.PRODUCT product);

    // upselling strategy
    protected HashSet<String> upsellingData = new HashSet<String>();
    // key: id/sequence, value: selected
    protected HashMap<String, Boolean> upsellingResult = new HashMap<String, Boolean>();
    // key: id/sequence, value: <"disabled", true/false>
    //                          <"modified", true/false>
    //                          <"selectable", true/false>
    //                          <"selected", true/false>
    protected HashMap<String, HashMap<String, Boolean>> finalUpsellingResult = new HashMap<String, HashMap<String, Boolean>>();

    public static String UPSELLING_FINAL_RESULT_KEY = "upselling_final_result";
    /**
     * Shipping method names. shippingMethod starts as STANDARD_SHIP_KEY, and setShippingMethod
     * stores whatever string it is given without checking it against these.
     */
    public static String STANDARD_SHIP_KEY = "stdship";
    public static String EXPRESS_SHIP_KEY = "expship";
    public static String OVERNIGHT_SHIP_KEY = "ovnship";
    public static String PHOTO_BOX_CHECK_STATE_KEY = "photoBoxCheckState";

    /**
     * Keys of shippingAddressMap, written by putShippingAddress and read by getAddressObj. The
     * same strings become the JSON keys when the map is saved, so renaming one breaks reading
     * addresses saved earlier.
     */
    public static String ID_KEY = "id";
    public static String FIRST_NAME_KEY = "firstName";
    public static String LAST_NAME_KEY = "lastName";
    public static String INMATE_KEY = "inmate";
    public static String IS_PRISON_KEY = "is_prison";
    public static String FINISH_CORRECTIONAL_FACILITY_KEY = "finish_correctional_facility";
    public static String ADDRESS1_KEY = "address1";
    public static String VIA_KEY = "via";
    public static String NUMERO_CIVICO_KEY = "numero_civico";
    public static String ADDRESS2_KEY = "address2";
    public static String ADDRESS3_KEY = "address3";
    public static String ADDRESS4_KEY = "address4";
    public static String CITY_KEY = "city";
    public static String COUNTY_KEY = "county";
    public static String STATE_KEY = "state";
    public static String ZIP_CODE_KEY = "zipCode";
    public static String PHONE_KEY = "phone";
    public static String REFERRED_FROM_ID_KEY = "referredFromId";
    public static String REFERRED_FROM_OTHER_TEXT_KEY = "referredFromOtherText";
    public static String COUNTRY_KEY = "country";

    /**
     * Inner keys of each finalUpsellingResult entry, set by updateUpsellingFinalResult and partly
     * overwritten by updateUpsellingResult.
     */
    public static String SELECTABLE_KEY = "selectable";
    public static String SELECTED_KEY = "selected";
    public static String DISABLED_KEY = "disabled";
    public static String MODIFIED_KEY = "modified";

    public static String UTM_CAMPAIGN_KEY = "utm_campaign";
    public static String UTM_KEY = "utm";
    // The deep link's campaign value (DeepLinkController.getCampainValue), sent under "utm" as the
    // photo book cart sends it.
    public static String CAMPAIGN_VALUE_KEY = UTM_KEY;

    protected String version = "1.0";

    /**
     * Every cart gets the object from PromoCode.getInstance, so a code set through one cart's
     * getPromoCode is seen by every other cart.
     */
    protected PromoCode promoCode = PromoCode.getInstance();
    /**
     * subTotal and total start at -1 and change only through setSubTotal and setTotal, so getTotal
     * returns -1 until a total has been set.
     */
    protected double subTotal = -1;
    protected double total = -1;
    protected String shippingMethod = STANDARD_SHIP_KEY;

    /**
     * Promo codes from other sources. getFirstNotNullPromoCode ranks them after promoCode, in the
     * order deep link, notification, overlay.
     */
    protected String promoOverlayCode;
    protected String deepLinkPromoCode;
    protected String notificationPromoCode;
    /**
     * Null at first, an empty map after removeShippingAddress, and filled by putShippingAddress or
     * restoreShippingAddress; restoreShippingAddress treats null and empty alike.
     */
    protected HashMap<String, String> shippingAddressMap;

    protected HashMap<String, String> cartExtras = new HashMap<String, String>();

    protected boolean checkedFlag = false;
    /**
     * Empties the set in place; a null set stays null.
     */
    protected void removeUpsellingData(){
        if (upsellingData != null) {
            upsellingData.clear();
        }
    }
    /**
     * Creates the set when it is null, so adding works even after the field was nulled; adding an
     * id that is already present changes nothing.
     */
    protected void putUpsellingData(String data){
        if (upsellingData == null) {
            upsellingData = new HashSet<String>();
        }
        upsellingData.add(data);
    }
    /**
     * Records the user's choice for a sequence. If a final-result entry already exists for that
     * sequence, the entry is also flagged as modified and takes the new selected value, so the two
     * maps agree without rebuilding the final result.
     */
    protected void updateUpsellingResult(String sequence, boolean selected){
        if (upsellingResult == null) {
            upsellingResult = new HashMap<String, Boolean>();
        }
        upsellingResult.put(sequence, selected);
        if (finalUpsellingResult != null) {
            HashMap<String, Boolean> resultMap = finalUpsellingResult.get(sequence);
            if (resultMap != null) {
                resultMap.put(MODIFIED_KEY, true);
                resultMap.put(SELECTED_KEY, selected);
            }
        }
    }

    /**
     * Replaces any earlier entry for the sequence. modified comes from whether the user has a
     * recorded choice, but selected comes from the argument: after updateUpsellingResult("3",
     * false), a call with ("3", true, true, false) stores disabled false, modified true,
     * selectable true and selected true.
     */
    protected void updateUpsellingFinalResult(String sequence, boolean selectable, boolean selected, boolean disabled){
        if (finalUpsellingResult == null) {
            finalUpsellingResult = new HashMap<String, HashMap<String, Boolean>>();
        }
        HashMap<String, Boolean> item = new HashMap<String, Boolean>();
        item.put(DISABLED_KEY, disabled);
        // check if it is modified by user !!!
        item.put(MODIFIED_KEY, upsellingResult != null && upsellingResult.containsKey(sequence));
        item.put(SELECTABLE_KEY, selectable);
        item.put(SELECTED_KEY, selected);
        finalUpsellingResult.put(sequence, item);
    }

    /**
     * Both branches record the choice through updateUpsellingResult, which also flags any existing
     * final entry as modified. needBox decides whether the id is added to or removed from
     * upsellingData; for example, ("7", false) removes "7" and stores 7 as false.
     */
    protected void updatePhotoBoxUnCheck(String upsellingId, boolean needBox) {
        if (needBox){
            upsellingData.add(upsellingId);
            updateUpsellingResult(upsellingId, needBox);
        } else {
            upsellingData.remove(upsellingId);
            updateUpsellingResult(upsellingId, needBox);
        }
    }
    /**
     * Resets all three upselling collections in place; none of them is set to null.
     */
    protected void clearPhotoBoxCheckState() {
        // clean all we get from upselling data
        removeUpsellingData();
        // save the user selection.
        clearUpsellingResult();
        // clear the final upselling result
        clearFinalUpsellingResult();
    }
    protected void clearFinalUpsellingResult(){
        if (finalUpsellingResult != null) {
            finalUpsellingResult.clear();
        }
    }
    protected void clearUpsellingResult(){
        if (upsellingResult != null) {
            upsellingResult.clear();
        }
    }
    /**
     * Keeps only the user choices whose sequence is in the given set and drops the rest through
     * the iterator, which lets keys be removed while the key set is being walked. A null set
     * clears every choice; for example, choices {1, 2, 3} with the set {2} leave only 2.
     */
    protected void filterUselessUpsellingResult(Set<String> uselessSequences) {
        // clear upselling result, which is not in our final result
        if (upsellingResult != null) {
            if (uselessSequences == null) {
                upsellingResult.clear();
            } else {
                Iterator<String> sequences = upsellingResult.keySet().iterator();
                while (sequences.hasNext()) {
                    if (!uselessSequences.contains(sequences.next())) {
                        sequences.remove();
                    }
                }
            }
        }
    }
    protected void setShippingMethod(String shipMethod) {
        shippingMethod = shipMethod;
    }
    public String getShippingMethod() {
        return shippingMethod;
    }

    /**
     * Stores the caller's map object itself. JSON is saved only when the map has entries, so
     * passing null or an empty map replaces the in-memory address but leaves the previously saved
     * JSON in place.
     */
    protected void putShippingAddress(HashMap<String, String> map) {
        shippingAddressMap = map;
        if (shippingAddressMap != null && shippingAddressMap.size() > 0) {
            SecurePreferenceManager.instance().putString("last_shipping_address", new JSONObject(shippingAddressMap).toString());
        }
    }

    /**
     * Flattens a ShippingAddress into the string map, including only the fields that
     * AddressFieldUtils marks as required for the current locale, then saves the result the same
     * way the map overload does.
     */
    protected void putShippingAddress(ShippingAddress addr) {
        // The tracking event has its own try block, so a failure here, including the exception a
        // null addr causes in toString, never stops the map from being built.
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "put: " + addr.toString(), "", 1L, true);
        } catch(Exception ex) {

            ex.printStackTrace();
        }
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(ID_KEY, addr.id);
            map.put(FIRST_NAME_KEY, addr.firstName);
            map.put(LAST_NAME_KEY, addr.lastName);
            map.put(IS_PRISON_KEY, addr.isPrison);
            // When both via and streetNumber are non-empty they are joined, so via "Roma" with
            // number "12" gives "Roma, 12". Otherwise address1 is used, and if both are empty no
            // ADDRESS1 key is written at all.
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.ADDRESS1)) {
                if(!TextUtils.isEmpty(addr.via) && !TextUtils.isEmpty(addr.streetNumber)) {
                    map.put(ADDRESS1_KEY, addr.via + ", " + addr.streetNumber);
                } else if(!TextUtils.isEmpty(addr.address1)) {
                    map.put(ADDRESS1_KEY, addr.address1);
                }
            }

            // The via part is gated on the ADDRESS1 requirement, not on a field of its own, while
            // the street number has its own NUMERO_CIVICO check.
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.ADDRESS1))
                map.put(VIA_KEY, addr.via);
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.NUMERO_CIVICO))
                map.put(NUMERO_CIVICO_KEY, addr.streetNumber);
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.ADDRESS2))
                map.put(ADDRESS2_KEY, addr.address2);
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.ADDRESS3))
                map.put(ADDRESS3_KEY, addr.address3);
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.ADDRESS4))
                map.put(ADDRESS4_KEY, addr.address4);
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.CITY))
                map.put(CITY_KEY, addr.city);
            // County is written only for the UK, IE and ES locales and only when it is non-empty,
            // so elsewhere the key is absent and getAddressObj reads null.
            if(CountryLocale.isUK() || CountryLocale.isIE() || CountryLocale.isES()) {
                if(addr.county!=null && !addr.county.isEmpty()) {
                    map.put(COUNTY_KEY, addr.county);
                }
            }
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.STATE))
                map.put(STATE_KEY, addr.state);
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.ZIP))
                map.put(ZIP_CODE_KEY, addr.zipCode);
            // Phone must be both required and non-empty; in every other case the key is left out.
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.PHONE) && addr.phone!=null && !addr.phone.isEmpty()) {
                map.put(PHONE_KEY, addr.phone);
            }
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.COUNTRY))
                map.put(COUNTRY_KEY, addr.country);

            // Inmate is written only for the US locale when it has text.
            if (CountryLocale.isUS() && !TextUtils.isEmpty(addr.inmate)) {
                map.put(INMATE_KEY, addr.inmate);
            }
            // A referral id of zero or less falls back to the account's shipping reference; a
            // positive id is stored as its decimal string.
            int referredFromId = addr.referredFromId;
            if (referredFromId <= 0) {
                // We didn't save the referral id before so use the one from Account.
                map.put(REFERRED_FROM_ID_KEY, Account.getShippingAccountRef());
            } else {
                map.put(REFERRED_FROM_ID_KEY, "" + addr.referredFromId);
                // Only for id 8 is the free-text referral added as well.
                if (referredFromId == 8) {
                    map.put(REFERRED_FROM_OTHER_TEXT_KEY, addr.referredFromOtherText);
                }
            }
            // The finished map replaces shippingAddressMap only after every field is in. An
            // exception anywhere above leaves the earlier address in place, and that earlier
            // address is what the step below saves.
            shippingAddressMap = map;
        } catch (Exception e) {
            e.printStackTrace();
            // The report sends an empty string when addr is null, and it has its own try block so
            // that a failure while reporting cannot escape this method.
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Save Address Exception",
                        addr!=null? addr.toString(): "", Preference.getInstallID()+ ":" +e.getMessage(), 1L, true);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (shippingAddressMap != null && shippingAddressMap.size() > 0) {
            SecurePreferenceManager.instance().putString("last_shipping_address", new JSONObject(shippingAddressMap).toString());
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller show up in the cart;
     * the result is null before any address has been set.
     */
    public HashMap<String,String> getShippingAddress() {
        return shippingAddressMap;
    }

    /**
     * Rebuilds a ShippingAddress from the map. It returns null when the map is null or empty, and
     * keys that are missing become null fields.
     */
    public ShippingAddress getAddressObj() {
        try {
            if (shippingAddressMap != null && shippingAddressMap.size() > 0) {
                ShippingAddress addr = new ShippingAddress();
                addr.id = shippingAddressMap.get(ID_KEY);
                addr.firstName = shippingAddressMap.get(FIRST_NAME_KEY);
                addr.lastName = shippingAddressMap.get(LAST_NAME_KEY);
                addr.address1 = shippingAddressMap.get(ADDRESS1_KEY);
                // via and streetNumber are read back only for the IT, NL and BE locales; in other
                // locales they keep the ShippingAddress defaults even when the map holds them.
                if (CountryLocale.isIT() || CountryLocale.isNL() || CountryLocale.isBE()) {
                    if (shippingAddressMap.containsKey(VIA_KEY)) {
                        addr.via = shippingAddressMap.get(VIA_KEY);
                    }
                    if (shippingAddressMap.containsKey(NUMERO_CIVICO_KEY)) {
                        addr.streetNumber = shippingAddressMap.get(NUMERO_CIVICO_KEY);
                    }
                }
                addr.address2 = shippingAddressMap.get(ADDRESS2_KEY);
                addr.address3 = shippingAddressMap.get(ADDRESS3_KEY);
                addr.address4 = shippingAddressMap.get(ADDRESS4_KEY);
                addr.city = shippingAddressMap.get(CITY_KEY);
                addr.county = shippingAddressMap.get(COUNTY_KEY);
                addr.state = shippingAddressMap.get(STATE_KEY);
                addr.zipCode = shippingAddressMap.get(ZIP_CODE_KEY);
                addr.phone = shippingAddressMap.get(PHONE_KEY);
                addr.country = shippingAddressMap.get(COUNTRY_KEY);
                addr.inmate = shippingAddressMap.get(INMATE_KEY);
                addr.isPrison = shippingAddressMap.get(IS_PRISON_KEY);
                // A value that does not parse leaves finishCorrectionalFacility at its default,
                // and the rest of the address is still returned.
                if (shippingAddressMap.containsKey(FINISH_CORRECTIONAL_FACILITY_KEY)) {
                    try {
                        addr.finishCorrectionalFacility = Integer.parseInt(shippingAddressMap.get(FINISH_CORRECTIONAL_FACILITY_KEY));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // A referral id that is not a number, such as a non-numeric account reference,
                    // is caught here, and referredFromId keeps its default.
                    if (shippingAddressMap.containsKey(REFERRED_FROM_ID_KEY)) {
                        addr.referredFromId = Integer.parseInt(shippingAddressMap.get(REFERRED_FROM_ID_KEY));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return addr;
            }
        } catch(NumberFormatException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Reloads the saved address only when no address is held in memory. Malformed JSON is reported
     * and leaves the map unchanged, and an empty saved string means nothing was stored.
     */
    protected void restoreShippingAddress() {
        if (shippingAddressMap == null || shippingAddressMap.size()==0) {
            String savedString = SecurePreferenceManager.instance().getString("last_shipping_address", "");
            if (!savedString.isEmpty()) {
                try {
                    shippingAddressMap = toMap(new JSONObject(savedString));
                } catch (JSONException e) {
                    PhotoBookLogger.sendExceptionToGA(e, "savedString: " + savedString);
                }
            }
        }
    }

    /**
     * Deletes only the saved copies; the in-memory map stays as it is.
     */
    protected void removePersistentShippingAddress() {
        SecurePreferenceManager.instance().remove("referred_from_id");
        SecurePreferenceManager.instance().remove("last_shipping_address");
    }

    /**
     * Resets the in-memory map to an empty map rather than null and deletes the saved copies, so
     * restoreShippingAddress later finds nothing to reload.
     */
    public void removeShippingAddress() {
        shippingAddressMap = new HashMap<String, String>();
        SecurePreferenceManager.instance().remove("referred_from_id");
        SecurePreferenceManager.instance().remove("last_shipping_address");
    }

    /**
     * Copies each JSON key into a string map and skips JSON null values. Every other value is cast
     * to String, which matches what new JSONObject(map) writes from a string map.
     */
    protected HashMap<String, String> toMap(JSONObject jObject) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<?> keys = jObject.keys();
        while( keys.hasNext() ){
            String key = (String)keys.next();
            if (jObject.get(key) != JSONObject.NULL) {
                map.put(key, (String) jObject.get(key));
            }
        }
        return map;
    }
    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Returns the first non-empty code in the order promoCode, deep link, notification, overlay,
     * or "" when none has text. With an empty promoCode, a null deep-link code and notification
     * code "N1", the result is "N1".
     */
    public String getFirstNotNullPromoCode() {
        if(!TextUtils.isEmpty(getPromoCode().getCode())) {
            return getPromoCode().getCode();
        }
        if(!TextUtils.isEmpty(getDeepLinkPromoCode())) {
            return getDeepLinkPromoCode();
        }
        if(!TextUtils.isEmpty(getNotificationPromoCode())) {
            return getNotificationPromoCode();
        }
        if(!TextUtils.isEmpty(getPromoOverlayCode())){
            return  getPromoOverlayCode();
        }
        return "";
    }
    public PromoCode getPromoCode() {
        return promoCode;
    }

    protected void setPromoOverlayCode(String pCode) {
        promoOverlayCode = pCode;
    }

    public String getPromoOverlayCode() {
        return promoOverlayCode;
    }
    public String getNotificationPromoCode() {
        return notificationPromoCode;
    }

    protected void setDeepLinkPromoCode(String dCode) {
        deepLinkPromoCode = dCode;
    }

    protected void setNotificationPromoCode(String dCode) {
        notificationPromoCode = dCode;
    }

    protected String getDeepLinkPromoCode() {
        return deepLinkPromoCode;
    }

    /**
     * True only when the overlay code has at least one character.
     */
    protected boolean isUsingPromoOverlay() {
        return promoOverlayCode != null &&  !promoOverlayCode.isEmpty();
    }


    /**
     * Address-validation details; each setter mirrors its field to a "cart_*" preference key, and
     * restoreAddressLogs reloads them.
     */
    protected JSONObject originalAddressJson;
    protected JSONObject correctedAddressJson;
    protected JSONArray errorFields;// contains array of integer
    protected boolean correctedAccepted = false;
    /**
     * Read only by restoreAddressLogs, from "cart_address_api_retry", with 0 as the default.
     */
    private int addressApiRetry = 0;
    protected String footNotes;
    protected String dpvFootNotes;
    protected String devMatchMode;
    protected int correctionsMode;
    protected JSONArray additionalAddressLogs;


    /**
     * A null addr clears both the field and its saved key, so a later restoreAddressLogs does not
     * bring back a stale address.
     */
    protected void setOrignalAddress(ShippingAddress addr) {
        originalAddressJson = addr == null? null : addr.jsonExportForLog();
        if (originalAddressJson != null) {
            SecurePreferenceManager.instance().putString("cart_orignal_address", originalAddressJson.toString());
        } else {
            SecurePreferenceManager.instance().remove("cart_orignal_address");
        }
    }

    /**
     * Works the same way as setOrignalAddress, using the corrected-address key.
     */
    protected void setCorrectedAddress(ShippingAddress addr) {
        correctedAddressJson = addr == null? null : addr.jsonExportForLog();
        if (correctedAddressJson != null) {
            SecurePreferenceManager.instance().putString("cart_corrected_address", correctedAddressJson.toString());
        } else {
            SecurePreferenceManager.instance().remove("cart_corrected_address");
        }
    }

    /**
     * The stored text is the array's JSON form, which restoreAddressLogs parses back with new
     * JSONArray.
     */
    protected void setErrorFields(JSONArray fields) {
        this.errorFields = fields;
        if (errorFields!= null) {
            SecurePreferenceManager.instance().putString("cart_error_fields", errorFields.toString());
        } else {
            SecurePreferenceManager.instance().remove("cart_error_fields");
        }
    }

    /**
     * Always writes the flag; after a restore, a missing key reads as false.
     */
    protected void setCorrectedAccepted(boolean accepted) {
        this.correctedAccepted = accepted;
        SecurePreferenceManager.instance().putBoolean("cart_is_corrected_accepted", this.correctedAccepted);
    }

    /**
     * Unlike the JSON setters above, this setter and the three after it call put even when the
     * value is null, instead of removing the key.
     */
    protected void setFootNotes(String footNotes) {
        this.footNotes = footNotes;
        SecurePreferenceManager.instance().putString("cart_footnotes", this.footNotes);
    }

    protected void setDpvFootNotes(String dpvFootNotes) {
        this.dpvFootNotes = dpvFootNotes;
        SecurePreferenceManager.instance().putString("cart_dpvfootnotes", this.dpvFootNotes);
    }

    protected void setDevMatchMode(String matchMode) {
        this.devMatchMode = matchMode;
        SecurePreferenceManager.instance().putString("cart_dev_match_mode", this.devMatchMode);
    }

    protected void setCrrectionsMode(int correctionsMode) {
        this.correctionsMode = correctionsMode;
        SecurePreferenceManager.instance().putInt("cart_corrections_mode", correctionsMode);
    }


    /**
     * Appends msg to the array, creating it on first use, and rewrites the whole array under
     * "additional_logs". The saved copy therefore matches memory after each successful append.
     */
    protected void addAdditionaAddressLog(String msg) {
        if (additionalAddressLogs == null) {
            additionalAddressLogs = new JSONArray();
        }
        try {
            additionalAddressLogs.put(msg);
            if (additionalAddressLogs != null) {
                SecurePreferenceManager.instance().putString("additional_logs", additionalAddressLogs.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each saved value is read in its own try block, so one malformed entry does not stop the
     * others from loading. Keys that are absent leave the current field values untouched.
     */
    protected void restoreAddressLogs() {
        if (SecurePreferenceManager.instance().contains("cart_orignal_address")) {
            try {
                originalAddressJson = new JSONObject(SecurePreferenceManager.instance().getString("cart_orignal_address", null));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (SecurePreferenceManager.instance().contains("cart_corrected_address")) {
            try {
                correctedAddressJson = new JSONObject(SecurePreferenceManager.instance().getString("cart_corrected_address", null));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (SecurePreferenceManager.instance().contains("cart_error_fields")) {
            try {
                this.errorFields = new JSONArray(SecurePreferenceManager.instance().getString("cart_error_fields", null));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Read unconditionally: a missing key yields false and overwrites whatever was in memory.
        this.correctedAccepted = SecurePreferenceManager.instance().getBoolean("cart_is_corrected_accepted", false);

        if (SecurePreferenceManager.instance().contains("cart_footnotes")) {
            try {
                this.footNotes = SecurePreferenceManager.instance().getString("cart_footnotes", null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (SecurePreferenceManager.instance().contains("cart_dpvfootnotes")) {
            try {
                this.dpvFootNotes = SecurePreferenceManager.instance().getString("cart_dpvfootnotes", null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (SecurePreferenceManager.instance().contains("cart_dev_match_mode")) {
            try {
                this.devMatchMode = SecurePreferenceManager.instance().getString("cart_dev_match_mode", null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (SecurePreferenceManager.instance().contains("cart_corrections_mode")) {
            try {
                // -1 is used only if the key disappears between the contains check and this read;
                // it matches the value removeAddressLogs assigns.
                this.correctionsMode = SecurePreferenceManager.instance().getInt("cart_corrections_mode", -1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(SecurePreferenceManager.instance().contains("additional_logs")){
            try{
                this.additionalAddressLogs = new JSONArray(SecurePreferenceManager.instance().getString("additional_logs", null));

            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        addressApiRetry = SecurePreferenceManager.instance().getInt("cart_address_api_retry", 0);
    }

    /**
     * Resets every address-log field to its empty state and deletes each matching preference key,
     * including the retry counter's key.
     */
    protected void removeAddressLogs() {
        originalAddressJson = null;
        correctedAddressJson = null;
        errorFields = null;
        correctedAccepted = false;
        footNotes = null;
        dpvFootNotes = null;
        devMatchMode = null;
        correctionsMode = -1;
        additionalAddressLogs = null;
        SecurePreferenceManager.instance().remove("cart_orignal_address");
        SecurePreferenceManager.instance().remove("cart_corrected_address");
        SecurePreferenceManager.instance().remove("cart_error_fields");
        SecurePreferenceManager.instance().remove("cart_is_corrected_accepted");
        SecurePreferenceManager.instance().remove("cart_address_api_retry");
        SecurePreferenceManager.instance().remove("cart_footnotes");
        SecurePreferenceManager.instance().remove("cart_dpvfootnotes");
        SecurePreferenceManager.instance().remove("cart_dev_match_mode");
        SecurePreferenceManager.instance().remove("cart_corrections_mode");
        SecurePreferenceManager.instance().remove("additional_logs");
    }

    /**
     * Collects every object passed to setAppsFlyerData during this cart's life; the preference
     * holds only the last one.
     */
    public JSONArray appsFlyerData = new JSONArray();

    /**
     * Ignores null or empty objects. Any other object is appended to the array and overwrites the
     * saved copy, so storage holds only the latest object while the array keeps all of them.
     */
    public void setAppsFlyerData(JSONObject appsFlyerJSON) {
        if(appsFlyerJSON!=null && appsFlyerJSON.length()>0) {
            appsFlyerData.put(appsFlyerJSON);
            SecurePreferenceManager.instance().putString("appsflyer_data", appsFlyerJSON.toString());
        }
    }
    /**
     * Parses the saved object and passes it through setAppsFlyerData, which appends it to
     * appsFlyerData and writes it back under the same key. Malformed JSON is printed and ignored.
     */
    public void restoreAppsFlyerData() {
        String appsFlyerPersistentData = SecurePreferenceManager.instance().getString("appsflyer_data", "");
        try {
            if (!TextUtils.isEmpty(appsFlyerPersistentData)) {
                setAppsFlyerData(new JSONObject(appsFlyerPersistentData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes only the saved copy; the entries already in appsFlyerData stay.
     */
    public void clearAppsFlyerData() {
        SecurePreferenceManager.instance().remove("appsflyer_data");
    }

    /**
     * Promo code state that can be passed through a Parcel or serialized. The shared instance
     * comes from getInstance, while objects built from a Parcel are separate objects.
     */
    public static class PromoCode implements android.os.Parcelable, Serializable {
        private static PromoCode instance;
        private String code = "";
        private double amount = 0.0f;
        private double rate = 0.0f;
        private boolean valid = false;

        private PromoCode() {
        }

        /**
         * Reads fields in the exact order writeToParcel writes them: code, amount, rate, and then
         * a one-element boolean array for valid.
         */
        private PromoCode(Parcel in) {
            code = in.readString();
            amount = in.readDouble();
            rate = in.readDouble();
            boolean[] b = new boolean[1];
            in.readBooleanArray(b);
            valid = b[0];
        }

        /**
         * Creates the shared instance on the first call and returns that same object on every
         * later call.
         */
        public static PromoCode getInstance() {
            if (instance == null) {
                instance = new PromoCode();
            }
            return instance;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * valid travels as a one-element boolean array, which the Parcel constructor reads into an
         * array of the same length.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeDouble(amount);
            dest.writeDouble(rate);
            dest.writeBooleanArray(new boolean[]{valid});
        }

        /**
         * Rebuilds promo codes from a Parcel through the private constructor, so each one is a new
         * object and never the shared instance.
         */
        public static final Parcelable.Creator<PromoCode> CREATOR = new Parcelable.Creator<PromoCode>() {
            public PromoCode createFromParcel(Parcel in) {
                return new PromoCode(in);
            }

            public PromoCode[] newArray(int size) {
                return new PromoCode[size];
            }
        };
    }

}

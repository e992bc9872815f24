package com.zalrolix.wrenda.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoCodeController;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.addressbook.VerifyAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.VerifyAddressActivity.ADDRESS2_MODE;
import com.zalrolix.wrenda.workflow.pages.addressbook.VerifyAddressActivity.VERIFY_ADDRESS_MODE;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2_EXISTING;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_INUMTE;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE;
import static com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE;
import static com.zalrolix.wrenda.workflow.pages.addressbook.VerifyAddressActivity.ADDRESS2_MODE.NEED_ADDRESS2;
import static com.zalrolix.wrenda.workflow.pages.addressbook.VerifyAddressActivity.ADDRESS2_MODE.NORMAL_ADDRESS2;

/**
 * Only one instance exists, created eagerly. The nested callback and the inner classes reach it
 * through getsInstance(), so every caller reads and overwrites the same validation state.
 */
public class SmartyStreetsAPIHelper {
    private static final String TAG = SmartyStreetsAPIHelper.class.getSimpleName();
    private static final String ALLOCATE_AB_CAMPAIGN_ID = "77";
    private static final int DEFAULT_TIMEOUT = 30;
    private static final int MAX_4_6_PRINTS_COUNT = 10;
    public static final String DPV_FOOTNOTE_CODE_AAM3 = "AAM3";
    /**
     * Match code read as a full match: needLoopValidate skips a new request when the last code
     * equals it, and handleSuccess requires the same value for the commercial-line swap, the
     * prison check and the "1" tracking value in update modes.
     */
    public static final String DPV_MATCH_CODE_Y = "Y";
    public static final String DPV_MATCH_CODE_D = "D";
    public static final String DPV_MATCH_CODE_S = "S";
    public static final String ADDRESS_VALIDATION_DEFAULT = "default";
    public static final String ADDRESS_VALIDATION_A = "A";
    public static final String ADDRESS_VALIDATION_B = "B";

    private static SmartyStreetsAPIHelper sInstance = new SmartyStreetsAPIHelper();
    public static SmartyStreetsAPIHelper getsInstance() {
        return sInstance;
    }

    /**
     * Codes reported through OrderManager.setCrrectionsMode. CORRECT is set as a baseline when a
     * logged request starts, BLANK when a reply has no usable result, and FAILURE after the retry
     * is used up. handleCorrectionsMode maps the final screen mode to CORRECT,
     * SILENTLY_AND_IGNORE, VERIFY or UPDATE.
     */
    private static final int CORRECTIONS_MODE_CORRECT = 0;
    private static final int CORRECTIONS_MODE_SILENTLY_AND_IGNORE = 1;
    private static final int CORRECTIONS_MODE_VERIFY = 2;
    private static final int CORRECTIONS_MODE_UPDATE = 3;
    private static final int CORRECTIONS_MODE_BLANK = 4;
    private static final int CORRECTIONS_MODE_FAILURE = 5;

    /**
     * Shown by loopValidateAddress while its request runs and dismissed through
     * updateDialogProgress in both callback outcomes.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Normalizes a server text value: null or empty gives "", the word NULL in any letter case
     * also gives "", and anything else is trimmed, so "  Apt 4 " becomes "Apt 4". The result is
     * never null, which later code relies on when it calls isEmpty or concatenates.
     */
    private static String checkNullString(String str) {
        if (TextUtils.isEmpty(str)){
            return "";

        }else if (str.equalsIgnoreCase("NULL")) {
            return "";
        }
        return str.trim();
    }

    /**
     * Writes the user address and the validation response to the server log
     */
    private static void writeLogToServer(JSONArray jResponse, ShippingAddress userAddress) {
        // Logging is skipped unless the developer preference allows it, so without it no extra
        // request is made.
        if (!DeveloperPreferences.shouldWriteSmartystreetsLog()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        JSONObject addressJson = userAddress.jsonExportForLog();
        // Falls back to the address's toString() when its JSON export returns null, so the log
        // entry always carries some address text.
        params.put("user_address", addressJson == null ? userAddress.toString() : addressJson.toString());
        params.put("ss_response", jResponse.toString());

        // The result of the log upload is only written to the debug log; neither outcome affects
        // validation.
        FreePrintsApi.getsInstance().writeSmartystreetsLog(params, new FreePrintsApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject rep) {
                Logger.debug("writeSmartystreetsLog", "onSuccess: " + (rep == null ? "" : rep.toString()));
            }

            @Override
            public void onFailed(JSONObject rep) {
                Logger.debug("writeSmartystreetsLog", "onFailed: " + (rep == null ? "" : rep.toString()));
            }
        });
    }

    /**
     * 构建公共的queryMap参数
     */
    private HashMap<String, String> getQueryMap() {
        // Adds "_method", set from Preference.urlSmartStreetValidate(), to the shared
        // FreePrintsApi query parameters; every validation POST carries this map in its URL.
        HashMap<String, String> queryMap = FreePrintsApi.getQueryMap();
        queryMap.put("_method", Preference.urlSmartStreetValidate());
        return queryMap;
    }

    /**
     * Sent as the "candidates" parameter. handleSuccess walks every entry of the returned array
     * regardless and calls onSuccess once per entry, each entry overwriting the shared state.
     */
    private static final int CANDIDATES = 1;
    /**
     * Only appears as the denominator in the loop debug message.
     */
    private static int LOOP_TOTAL = Integer.MAX_VALUE;

    /**
     * Footnote code to correction rule, filled by updateAddressValidationMap. handleSuccess looks
     * keys up as two-character DPV footnotes such as "AA" or as "#"-terminated general footnotes
     * such as "N#", so the server map must use those exact forms.
     */
    private HashMap<String, AddressProcess> addressValidationMap = new HashMap<>();
    /**
     * DPV match code to pass, loop or judge rule, filled by updateAddressValidationDpvMap and read
     * by getValidationType; an empty match code is looked up under "[blank]".
     */
    private HashMap<String, DpvProcess> addressValidationDpvMap = new HashMap<>();
    /**
     * Address id to the last DPV match code seen for it, written by setDpvMatchCode and kept
     * across requests until clearDpvCache removes the entry.
     */
    private HashMap<String, String> addressDpvCache = new HashMap<>();

    /**
     * Address most recently passed to getMultipleAddresses, stored before the request so the
     * callback can read it; becomes null when that call receives a null address.
     */
    private ShippingAddress orgAddress = new ShippingAddress();
    /**
     * Replaced with the clone of orgAddress on each successful reply and then filled with server
     * fields; set to null when an error reply marks a prison address as needing inmate data.
     */
    private ShippingAddress validationAddress = new ShippingAddress(); //后台校验的返回的地址信息
    /**
     * Action to field lists from the latest reply. handleSuccess mutates this same map in place
     * and only writes the CORRECT_AND_NOTICE and CORRECT_ERROR_MESSAGE keys; silent and ignore
     * lists stay local there.
     */
    private HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap = new HashMap<>();

    /**
     * After a success holds the debug summary shown by showDebugDialog; after a failure holds the
     * error message. showDebugDialog clears it once shown.
     */
    private String returnMessage = "";
    private String dpvMatchCode;
    private String dpvFootnotes;
    private String footNotes;
    /**
     * Per-request switch set by getMultipleAddresses; when true, the request start and the
     * callback push their results into OrderManager. It sits on the singleton because the static
     * callback class reads it from there.
     */
    private boolean needReportCartLog = true;

    @Deprecated
    private String addressValidationStr = "";

    @Deprecated
    public String getAddressValidationStr() {
        return this.addressValidationStr;
    }

    /**
     * Precondition: userAddress is non-null. A null address records a tracking event, clears
     * orgAddress and returns without sending, so callBack is never invoked and the caller gets no
     * reply. Otherwise the address fields go out as form fields and callBack parses the reply,
     * ending in its onSuccess or onFailed.
     */
    public void getMultipleAddresses(final ShippingAddress userAddress, boolean needReportCartLog, final APICallBack callBack){
        //如果传入的地址为Null tracking一条记录
        if (userAddress == null){
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"SmartyStreetsAPI","addressData==null", Preference.getInstallID(), 1L);
            setOrgAddress(null);
            return;
        }
        setOrgAddress(userAddress);
        // Stored before the call is enqueued, since handleError and handleSuccess read this field
        // when the reply arrives rather than a value captured now.
        this.needReportCartLog=needReportCartLog;
        HashMap<String, String> queryMap = getQueryMap();

        HashMap<String, String> params=new HashMap<>();
        // postRequest
        try {
            // Any exception while filling the fields is printed and swallowed; the request still
            // goes out with whatever was put so far.
            params.put("address1",userAddress.address1);
            params.put("address2",userAddress.address2);
            params.put("city",userAddress.city);
            params.put("state",userAddress.state);
            params.put("zipcode",userAddress.zipCode);
            params.put("match","invalid");
            // The inmate field is only sent when the address has one.
            if (!TextUtils.isEmpty(userAddress.inmate)){
                params.put("inmate",userAddress.inmate);
            }
            params.put("candidates", String.valueOf(CANDIDATES));
            FreePrintsApi.addSessionKeyIfHave(params);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // Seeds OrderManager with the submitted address and the CORRECT mode; handleError or
            // handleSuccess later overwrites the mode with the outcome.
            if (this.needReportCartLog){
                OrderManager.getInstance().setOrignalAddress(SmartyStreetsAPIHelper.getsInstance().getOrgAddress());
                OrderManager.getInstance().setCrrectionsMode(CORRECTIONS_MODE_CORRECT);
            }

            // When getService yields no Call, nothing is enqueued and callBack is never invoked.
            Call<JSONObject> enqueue = ApiClient.getService(ApiClient.ApiType.OldAPI_Normal, ISmartyStreetsService.class).postRequest(queryMap, params);
            if (enqueue != null){
                enqueue.enqueue(callBack);
            }
        }catch (Exception e){
            // A failure to build or enqueue the call is tracked with its message and swallowed;
            // callBack is not told.
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"SmartyStreetsAPI","Exception", Preference.getInstallID()+"-"+e.getMessage(),1L);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the footnote rule map from JSON shaped like {"AA": {"action": 2, "opt_idx": [1,
     * 5]}}; that entry becomes an AddressProcess with CORRECT_AND_NOTICE and
     * [OPTION_INDEX_ADDRESS1, OPTION_INDEX_ZIPCODE]. Unknown action or index numbers become null
     * entries, and keys whose value is not an object are skipped. An entry with no opt_idx array
     * throws inside the loop and the catch ends it, so keys iterated before it stay in the map and
     * later ones are lost.
     */
    public void updateAddressValidationMap(JSONObject jsonMap){
        if(addressValidationMap==null){
            addressValidationMap = new HashMap<>();
        }
        else{
            // Clearing first means a reload fully replaces earlier rules, and a failed parse can
            // leave the map partly or wholly empty.
            addressValidationMap.clear();
        }
        try{
            Iterator it = jsonMap.keys();
            while (it.hasNext()){
                String key=(String)it.next();
                JSONObject json = jsonMap.optJSONObject(key);
                if(json != null){
                    AddressCorrectionActionEnum action = AddressCorrectionActionEnum.getAction(json.optInt("action"));
                    JSONArray options = json.optJSONArray("opt_idx");
                    ArrayList<AddressOptionEnum> ops=new ArrayList<>();
                    for (int i = 0; i < options.length(); i++) {
                        ops.add(AddressOptionEnum.getOption(options.optInt(i)));
                    }
                    AddressProcess op=new AddressProcess(action,ops);
                    addressValidationMap.put(key,op);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the DPV rule map from JSON shaped like {"D": {"action": 2, "opt_idx": [{"action":
     * 1, "field": ["AA", "N#"]}]}}: match code "D" becomes a JUDGE rule whose single DpvField
     * loops when both footnotes are present. opt_idx is read for PASS and LOOP rules too, so an
     * entry without that array, or an option without "field", throws and the catch ends the whole
     * load with the remaining keys unread.
     */
    public void updateAddressValidationDpvMap(JSONObject jsonMap){
        if(addressValidationDpvMap==null){
            addressValidationDpvMap = new HashMap<>();
        }
        else{
            addressValidationDpvMap.clear();
        }
        try{
            Iterator it = jsonMap.keys();
            while (it.hasNext()){
                String key=(String)it.next();
                JSONObject json = jsonMap.optJSONObject(key);
                if(json != null) {
                    DpvMatchCodeActionEnum action = DpvMatchCodeActionEnum.getAction(json.optInt("action"));
                    JSONArray options = json.optJSONArray("opt_idx");
                    ArrayList<DpvField> ops = new ArrayList<>();
                    for(int i=0;i<options.length();i++){
                        JSONObject jop = options.optJSONObject(i);
                        DpvMatchCodeActionEnum dpvAction = DpvMatchCodeActionEnum.getAction(jop.optInt("action"));
                        ArrayList<String> fields = new ArrayList<>();
                        JSONArray jFields = jop.optJSONArray("field");
                        for (int j = 0; j < jFields.length(); j++) {
                            fields.add(jFields.optString(j));
                        }
                        ops.add(new DpvField(fields, dpvAction));
                    }
                    DpvProcess op = new DpvProcess(action, ops);
                    addressValidationDpvMap.put(key, op);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the latest returnMessage in an alert only when the secure-preference flag
     * "ShowAddressDebugDialog" is on, the activity is non-null and the message is non-empty. The
     * message is cleared right after show(), so each result appears at most once.
     */
    public void showDebugDialog(final Activity activity){
        if(!SecurePreferenceManager.instance().getBoolean("ShowAddressDebugDialog",false)){
            return;
        }
        if(activity==null){
            return;
        }
        if(getReturnMessage().isEmpty()){
            return;
        }

        new AlertDialog.Builder(activity).setTitle("Address Debug Value").setMessage(getReturnMessage()).
            setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setCancelable(true).create().show();
        setReturnMessage("");
    }

    /**
     * Forwards the three step values to the A/B tracking request; the reply is ignored in both
     * outcomes.
     */
    public void trackAddressVerificationAB(String placeLastStep, String screenStep, String type){
        FreePrintsApi.getsInstance().trackAddressVerificationAB(placeLastStep, screenStep, type, new FreePrintsApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject rep) {
            }

            @Override
            public void onFailed(JSONObject rep) {
            }
        });
    }

    /**
     * Result of getValidationType. handleSuccess only reacts to TYPE_DPV_PASS, which forces
     * CORRECT_ADDRESS; the other two leave the footnote-based mode in place.
     */
    public enum ValidationTypeEnum {
        TYPE_DPV_PASS, TYPE_DPV_LOOP, TYPE_FOOT_NOTE
    }
    /**
     * Every footnote code of the latest reply entry, rebuilt by handleSuccess before it calls
     * getValidationType, which matches JUDGE rules against it.
     */
    private ArrayList<String> allFootNotesList = new ArrayList<>();
    /**
     * Returns FOOT_NOTE when the map is empty or has no rule for the code, PASS or LOOP for those
     * actions, and for JUDGE the action of the first DpvField whose fields are all in
     * allFootNotesList. When no field set matches, or an exception is caught, the JUDGE case falls
     * through into default and returns PASS. Example: a JUDGE rule for "D" with fields ["AA",
     * "N#"] set to LOOP gives LOOP for footnotes ["AA", "N#", "#"] and PASS for ["AA"].
     */
    public ValidationTypeEnum getValidationType(String dpvMatchCode){
        if(addressValidationDpvMap == null || addressValidationDpvMap.isEmpty()){
            return ValidationTypeEnum.TYPE_FOOT_NOTE;
        }

        String dpvKey = (TextUtils.isEmpty(dpvMatchCode))?"[blank]":dpvMatchCode;
        DpvProcess dpvProcess = addressValidationDpvMap.get(dpvKey);
        if(dpvProcess == null){
            return ValidationTypeEnum.TYPE_FOOT_NOTE;
        }

        DpvMatchCodeActionEnum action = dpvProcess.action;
        ArrayList<DpvField> options = dpvProcess.options;
        switch (action){
            case ACTION_INDEX_PASS:
                return ValidationTypeEnum.TYPE_DPV_PASS;
            case ACTION_INDEX_LOOP:
                return ValidationTypeEnum.TYPE_DPV_LOOP;
            case ACTION_INDEX_JUDGE:
                try {
                    for(DpvField dpvField:options){
                        // containsAll over an empty field list is true, so an option with no
                        // fields matches any set of footnotes.
                        if(allFootNotesList.containsAll(dpvField.fields)){
                            switch (dpvField.action){
                                case ACTION_INDEX_PASS:
                                    return ValidationTypeEnum.TYPE_DPV_PASS;
                                case ACTION_INDEX_LOOP:
                                    return ValidationTypeEnum.TYPE_DPV_LOOP;
                            }
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            default:
                return ValidationTypeEnum.TYPE_DPV_PASS;
        }
    }

    /**
     * Returns false when an overridden new user has already launched an overlay whose link has not
     * expired, or when a promo code is active that did not come from a push; otherwise true only
     * if an overlay is ready and has been applied neither as the current overlay nor during this
     * launch.
     */
    @Deprecated
    public boolean isShowPromoOverlay() {
        if (DeepLinkController.sharedController().isOverrideNewUser()) {
            //if override new user, check if overlay is launched and if overlay url links has expired
            Boolean hasLaunchedOverlay = DeepLinkController.sharedController().hasLaunchedOverlay();
            Boolean hasUrlLinkExpired = DeepLinkController.sharedController().isOverlayUrlExpired();
            if (!hasUrlLinkExpired && hasLaunchedOverlay) {
                return false;
            }
        }
        //If user has an active promo code, don't show promo screen
        if ((DeepLinkController.sharedController().hasActivePromoCode()
                    || PromoCodeController.sharedController().hasActivePromoCode())
                    && !DeepLinkController.sharedController().isPromoCodeFromPushPO()) {
            return false;
        }

        boolean promoOverlayHasData = PromoOverlayManager.getInstance().isActiveForApply();
        boolean hasAppliedCurrentPromoOverlay = PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay();
        boolean hasAppliedPromoOverlayOnCurrentLaunch = PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch();

        return promoOverlayHasData && !hasAppliedCurrentPromoOverlay && !hasAppliedPromoOverlayOnCurrentLaunch;
    }

    /**
     * Dismisses the progress dialog if it is showing; any exception from dismissing is printed and
     * ignored.
     */
    private void updateDialogProgress(){
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
    }

    /**
     * Writes each non-empty field of the address to secure preferences under the shippingaddress_*
     * keys. Empty fields are skipped, so the stored value for that key from an earlier address
     * stays and the stored address can mix fields of two addresses. Failures are printed and
     * passed to PhotoBookLogger.sendExceptionToGA.
     */
    private void refreshAddress(ShippingAddress address) {
        if (address == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(address.firstName)) {
                SecurePreferenceManager.instance().putString("shippingaddress_first_name", address.firstName);
            }
            if (!TextUtils.isEmpty(address.lastName)) {
                SecurePreferenceManager.instance().putString("shippingaddress_last_name", address.lastName);
            }
            if (!TextUtils.isEmpty(address.address1)) {
                SecurePreferenceManager.instance().putString("shippingaddress_address_line1", address.address1);
            }
            if (!TextUtils.isEmpty(address.address2)) {
                SecurePreferenceManager.instance().putString("shippingaddress_address_line2", address.address2);
            }
            if (!TextUtils.isEmpty(address.city)) {
                SecurePreferenceManager.instance().putString("shippingaddress_city", address.city);
            }
            if (!TextUtils.isEmpty(address.county)) {
                SecurePreferenceManager.instance().putString("shippingaddress_county", address.county);
            }
            if (!TextUtils.isEmpty(address.state)) {
                SecurePreferenceManager.instance().putString("shippingaddress_state", address.state);
            }
            if (!TextUtils.isEmpty(address.zipCode)) {
                SecurePreferenceManager.instance().putString("shippingaddress_zipcode", address.zipCode);
            }
            if (!TextUtils.isEmpty(address.phone)) {
                SecurePreferenceManager.instance().putString("shippingaddress_phone", address.phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Decides from the last stored match code alone; the argument is not read. Any code other than
     * "Y", including null before any validation, asks for another round.
     */
    public boolean needLoopValidate(ShippingAddress userAddress){
        String dpvMatchCode = getDpvMatchCode();
        return !DPV_MATCH_CODE_Y.equals(dpvMatchCode);
    }

    /**
     * Runs one validation round for the verify screen. Null arguments are logged and the method
     * returns without calling callback. If the last code is already "Y" the caller's flow
     * continues at once; otherwise a progress dialog is shown and the address is re-sent with
     * order logging on. A CORRECT_ADDRESS result saves the corrected address and advances, any
     * other mode reopens VerifyAddressActivity with that mode, and a failure ends the loop through
     * the callback.
     */
    public void loopValidateAddress(final Activity activity, final IAfterValidationOperation callback, ShippingAddress userAddress){
        if(null == activity || null == callback || null == userAddress){
            Logger.debug(TAG, "Activity: " + activity);
            Logger.debug(TAG, "IAfterValidationOperation: " + callback);
            Logger.debug(TAG, "FBYShippingAddress: " + userAddress);
            return;
        }

        if(!needLoopValidate(userAddress)){
            leaveLoopValidation(callback);
        }
        else {
            // Cleared before the request so that only this round's CORRECT_ERROR_MESSAGE_LOOP rule
            // can set it again in handleSuccess.
            resetNeedLoopForNoChange();

            try {
                // If the dialog cannot be created or shown, the exception is swallowed and the
                // request is still sent.
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setMessage(CountryLocale.getString(R.string.TXT_TITLE_ORDER_SUMMARY));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            getMultipleAddresses(userAddress, true, new APICallBack() {
                @Override
                public void onSuccess(VERIFY_ADDRESS_MODE mode, ADDRESS2_MODE address2Mode) {
                    updateDialogProgress();

                    if (mode == VERIFY_ADDRESS_MODE.CORRECT_ADDRESS) {
                        // The corrected address is persisted, stored as the order's shipping
                        // address and marked accepted before the screen moves on; gotoNext is only
                        // called when the caller is a VerifyAddressActivity.
                        refreshAddress(SmartyStreetsAPIHelper.this.getValidationAddress());
                        OrderManager.getInstance ().putShippingAddress(SmartyStreetsAPIHelper.this.getValidationAddress());
                        OrderManager.getInstance ().setCorrectedAccepted(true);
                        if (activity instanceof VerifyAddressActivity) {
                            ((VerifyAddressActivity) activity).gotoNext(SmartyStreetsAPIHelper.this.
                                    getValidationAddress());
                        }
                    } else {
                        // Any other mode relaunches VerifyAddressActivity with request code 111,
                        // carrying both modes, the caller's jumpParam bundle when present, and the
                        // edit mode and order id read from the calling VerifyAddressActivity;
                        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance.
                        Intent intent = new Intent();
                        Bundle jumpParam = activity.getIntent().getBundleExtra("jumpParam");
                        if (jumpParam != null) {
                            intent.putExtra("jumpParam", jumpParam);
                        }
                        intent.setClass(activity, VerifyAddressActivity.class);
                        intent.putExtra("VerifyAddressMode", mode);
                        intent.putExtra("Address2Mode", address2Mode);
                        intent.putExtra("EditMode", ((VerifyAddressActivity) activity).mEditMode);
                        intent.putExtra("SelfServiceOrderId", ((VerifyAddressActivity) activity).mSelfServiceOrderId);
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityForResult(intent, 111);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }

                    // Counts successful rounds for the debug log; only leaveLoopValidation resets
                    // it.
                    loopCount++;
                    Logger.debug(TAG, "Loops: " + loopCount + "/" + (SmartyStreetsAPIHelper.LOOP_TOTAL));
                }

                @Override
                public void onFailed(JSONObject respons) {
                    // On failure the dialog is closed, the event is added to the order log and the
                    // caller continues through the same path as a passed validation.
                    updateDialogProgress();
                    OrderManager.getInstance().addAdditionaAddressLog("normalGoNext-onFailed");
                    leaveLoopValidation(callback);
                }
            });
        }
    }

    /**
     * Hands control back to the caller through handleContinueOperation and resets the round
     * counter; with a null callback it only resets.
     */
    private void leaveLoopValidation(IAfterValidationOperation callback) {
        if(null != callback) {
            callback.handleContinueOperation();
        }
        loopCount = 0;
        Logger.debug(TAG, "leave loop validation");
    }
    private int loopCount = 0;

    /**
     * Implemented by the caller to resume its own flow once validation has passed or been
     * abandoned.
     */
    public interface IAfterValidationOperation {
        public void handleContinueOperation();
    }

    /* ---------- Getter and Setter ----------*/

    public HashMap<String, AddressProcess> getAddressValidationMap() {
        return addressValidationMap;
    }

    public ShippingAddress getOrgAddress() {
        return orgAddress;
    }

    public ShippingAddress getValidationAddress() {
        return validationAddress;
    }

    public HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> getOptionMap() {
        return optionMap;
    }

    /**
     * Private, but the nested APICallBack reaches it through getsInstance().
     */
    private void setOrgAddress(ShippingAddress orgAddress) {
        this.orgAddress = orgAddress;
    }

    private void setValidationAddress(ShippingAddress handledAddress) {
        this.validationAddress = handledAddress;
    }

    private void setOptionMap(HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap) {
        this.optionMap = optionMap;
    }

    public String getDpvFootnotes() {
        return dpvFootnotes;
    }

    private void setDpvFootnotes(String dpvFootnotes) {
        this.dpvFootnotes = dpvFootnotes;
    }

    private String getFootNotes() {
        return footNotes;
    }

    private void setFootNotes(String footNotes) {
        this.footNotes = footNotes;
    }

    public String getDpvMatchCode() {
        return dpvMatchCode;
    }

    /**
     * Also records the code under orgAddress.id when the submitted address has an id, so
     * hasDpvMatchCache and getDpvMatchCode(String) can answer per address later.
     */
    private void setDpvMatchCode(String dpvMatchCode) {
        this.dpvMatchCode = dpvMatchCode;
        if(orgAddress != null && !TextUtils.isEmpty(orgAddress.id)) {
            addressDpvCache.put(orgAddress.id, dpvMatchCode);
        }
    }

    /**
     * With an id returns the cached code for that address, null if it was never validated; with an
     * empty id returns the most recent code.
     */
    public String getDpvMatchCode(String addressId){
        if(!TextUtils.isEmpty(addressId)) {
            return addressDpvCache.get(addressId);
        }
        return dpvMatchCode;
    }

    /**
     * An empty id gives false even when a most recent code exists.
     */
    public boolean hasDpvMatchCache(String addressId){
        if(!TextUtils.isEmpty(addressId)) {
            return addressDpvCache.containsKey(addressId);
        }
        return false;
    }

    public void clearDpvCache(String addressId){
        if(!TextUtils.isEmpty(addressId)) {
            addressDpvCache.remove(addressId);
        }
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    private void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    /**
     * Set by handleSuccess when a CORRECT_ERROR_MESSAGE_LOOP rule fires; loopValidateAddress
     * clears it before each request, and callers read it through isNeedLoopForNoChange.
     */
    private boolean needLoopForNoChange = false;

    public boolean isNeedLoopForNoChange() {
        return needLoopForNoChange;
    }

    private void setNeedLoopForNoChange(boolean loop) {
        this.needLoopForNoChange = loop;
    }

    private void resetNeedLoopForNoChange() {
        setNeedLoopForNoChange(false);

    }

    /* ---------- Enum Definition ----------*/

    /**
     * class AddressProcess
     */
    public class AddressProcess{
        /**
         * AddressProcess is an inner class, so creating one needs a helper instance, as in
         * getsInstance().new AddressProcess(...) in handleSuccess. action is null when the server
         * number has no enum constant.
         */
        public AddressCorrectionActionEnum action;
        public ArrayList<AddressOptionEnum> options = new ArrayList<>();
        public AddressProcess(AddressCorrectionActionEnum action, ArrayList<AddressOptionEnum> options){
            this.action = action;
            this.options = options;
        }
    }

    /**
     * class DPVProcess
     */
    public class DpvProcess{
        /**
         * Rule for one DPV match code: action decides pass, loop or judge, and options are
         * consulted only for judge.
         */
        public DpvMatchCodeActionEnum action;
        public ArrayList<DpvField> options = new ArrayList<>();
        public DpvProcess(DpvMatchCodeActionEnum action, ArrayList<DpvField> options){
            this.action = action;
            this.options = options;
        }
    }

    public class DpvField{
        /**
         * A footnote set and the outcome it selects: getValidationType returns action when every
         * code in fields is present.
         */
        public ArrayList<String> fields = new ArrayList<>();
        public DpvMatchCodeActionEnum action;
        public DpvField(ArrayList<String> fields, DpvMatchCodeActionEnum action){
            this.fields = fields;
            this.action = action;
        }
    }

    /**
     * AddressCorrectionActionEnum
     */
    public enum AddressCorrectionActionEnum{
        /**
         * The numbers are the "action" values of the footnote rule map; getAction returns null for
         * any number outside 1 to 5.
         */
        CORRECT_SILENTLY(1),
        CORRECT_AND_NOTICE(2),
        CORRECT_ERROR_MESSAGE(3),
        CORRECT_IGNORE(4),
        CORRECT_ERROR_MESSAGE_LOOP(5);

        private int action;

        private AddressCorrectionActionEnum(int action) {
            this.action = action;
        }

        public static AddressCorrectionActionEnum getAction(int action){
            for(AddressCorrectionActionEnum e : values()){
                if(action == e.action){
                    return e;
                }
            }
            return null;
        }
    }

    public enum DpvMatchCodeActionEnum{
        /**
         * Numbers 0 to 2 match the "action" values of the DPV rule map, both at the top level and
         * inside each opt_idx entry; getAction returns null for others.
         */
        ACTION_INDEX_PASS(0),
        ACTION_INDEX_LOOP(1),
        ACTION_INDEX_JUDGE(2);

        private int index;

        private DpvMatchCodeActionEnum(int index) {
            this.index = index;
        }

        public static DpvMatchCodeActionEnum getAction(int index){
            for(DpvMatchCodeActionEnum e : values()){
                if(index == e.index){
                    return e;
                }
            }
            return null;
        }
    }


    /**
     * AddressOptionEnum
     */
    public enum AddressOptionEnum{
        /**
         * Numbers 0 to 8 match the "opt_idx" values of the footnote rule map. handleOptions drops
         * NAN and folds both address2 variants into OPTION_INDEX_ADDRESS2; getOption returns null
         * for unknown numbers.
         */
        OPTION_INDEX_NAN(0),
        OPTION_INDEX_ADDRESS1(1),
        OPTION_INDEX_ADDRESS2(2),
        OPTION_INDEX_CITY(3),
        OPTION_INDEX_STATE(4),
        OPTION_INDEX_ZIPCODE(5),
        OPTION_INDEX_ADDRESS2_EXISTING(6),
        OPTION_INDEX_ADDRESS2_REQUIRED(7),
        OPTION_INDEX_INUMTE(8);

        private int index;

        private AddressOptionEnum(int index) {
            this.index = index;
        }

        public static AddressOptionEnum getOption(int index){
            for(AddressOptionEnum e : values()){
                if(index == e.index){
                    return e;
                }
            }
            return null;
        }
    }

    /* ---------- Network Communication ----------*/

    public static abstract class APICallBack implements Callback<JSONObject> {
        /**
         * Counts retries for this callback object. The clone of a failed call is enqueued with the
         * same object, so the counter carries over and a request is tried at most twice.
         */
        private int retry = 0;

        public abstract void onSuccess(VERIFY_ADDRESS_MODE response, ADDRESS2_MODE address2Mode);
        public abstract void onFailed(JSONObject response);

        /**
         * An HTTP success is parsed; an HTTP error or a transport failure is retried once with a
         * clone of the call, and a second failure ends in handleError with the FAILURE mode.
         */
        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if(response.isSuccessful()) {
                JSONArray jResponse = new JSONArray();
                boolean isPrison = false;
                boolean inmatePass = false;
                try {
                    JSONObject jSon = response.body();

                    // ss_result is only read when the body's "result" flag is true; otherwise
                    // jResponse stays empty and the reply is handled as a blank result.
                    if (jSon != null && CommonUtils.optBoolean(jSon, "result", false)) {
                        jResponse = jSon.optJSONArray("ss_result");
                    }

                    // The prison flags are only read for the US locale, so elsewhere they stay
                    // false and no inmate handling happens.
                    if (CountryLocale.isUS()){
                        isPrison = AppUtils.optBoolean(jSon,"is_prison",false);
                        inmatePass = AppUtils.optBoolean(jSon, "inmate_pass", false);
                    }

                    // An empty or absent result array is reported as "Invalid Address" with the
                    // BLANK mode.
                    if (jResponse == null || jResponse.length() == 0) {
                        handleError("Invalid Address", CORRECTIONS_MODE_BLANK, retry, isPrison, inmatePass);
                        return;
                    }
                    handleSuccess(jResponse, retry, isPrison, inmatePass);

                } catch (Exception e) {
                    // Any exception from parsing or from handleSuccess, including one thrown by
                    // the subclass's onSuccess, also ends in handleError with BLANK, so onFailed
                    // can follow an onSuccess call.
                    handleError(e.getMessage(), CORRECTIONS_MODE_BLANK, retry, isPrison, inmatePass);
                }
            } else {
                if(retry == 0) {
                    retry++;
                    if(call != null){
                        call.clone().enqueue(this);
                    }
                } else {
                    // HTTP error after the retry: empty message, FAILURE mode and no prison
                    // handling.
                    handleError("", CORRECTIONS_MODE_FAILURE, retry, false,false);
                }
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            if(retry == 0) {
                retry++;
                if(call != null) {
                    call.clone().enqueue(this);
                }
            } else {
                 handleError(t.getMessage(),CORRECTIONS_MODE_FAILURE, retry,false,false);
            }
        }

        /**
         * Builds the error JSON handed to onFailed. Without network the message is the localized
         * network error; otherwise it is the given message. A US prison address whose inmate check
         * failed is flagged on orgAddress, gets "need_inmate" and clears validationAddress. The
         * message becomes returnMessage, and the mode goes to OrderManager when logging is on.
         */
        private void handleError(String message, int correctionsMode, int retry, boolean isPrison, boolean inmatePass) {
            JSONObject errorJson = new JSONObject();
            try {
                // only filled in completely is the error used
                JSONObject json = new JSONObject();
                // Connectivity is checked when the error is handled, not when the request failed.
                if (!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())){
                    json.put("result", false);
                    json.put(HttpHelper.kRepNetworkUnavailable, true);
                    String errMessage = CountryLocale.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                    json.put(HttpHelper.kResponseMessage,errMessage);
                    json.put(HttpHelper.kFailReason,errMessage);
                } else{
                    json.put("result", false);
                    json.put(HttpHelper.kRepNetworkUnavailable,true);
                    json.put(HttpHelper.kResponseMessage,message);
                    json.put(HttpHelper.kFailReason,message);
                    // add for inmate address
                    if (isPrison && !inmatePass){
                        ShippingAddress address = SmartyStreetsAPIHelper.getsInstance().getOrgAddress();
                        address.isFlagged = true;
                        SmartyStreetsAPIHelper.getsInstance().setOrgAddress(address);
                        json.put("need_inmate", true);
                        SmartyStreetsAPIHelper.getsInstance().setValidationAddress(null);
                    }
                }
                // If building the JSON throws, errorJson stays empty, so returnMessage becomes ""
                // and onFailed gets an empty object.
                errorJson = json;
            } catch (Exception e) {
                e.printStackTrace();
            }

            SmartyStreetsAPIHelper.getsInstance().setReturnMessage(errorJson.optString(HttpHelper.kResponseMessage));
            if (SmartyStreetsAPIHelper.getsInstance().needReportCartLog){
                OrderManager.getInstance().setCrrectionsMode(correctionsMode);
            }
            onFailed(errorJson);
        }

        /**
         * handle the response correctly
         */
        private void handleSuccess(JSONArray jResponse, int retry, boolean isPrison, boolean inmatePass){
            // Turns each entry of the result array into a corrected address and a screen mode,
            // then calls onSuccess once per entry; orgAddress must be set and its address2
            // non-null. Per entry: copy server lines, state, city and ZIP; expand footnotes into
            // codes and look up their rules; sort the rules' fields by action; derive the mode;
            // apply the DPV rule, blank-code, secondary-unit and inmate steps; then store and
            // report the results.
            ShippingAddress userAddress = SmartyStreetsAPIHelper.getsInstance().getOrgAddress();
            if (isPrison){
                userAddress.setIsPrison();
            }
            // Taken from the user's own address before any server value is written, and used below
            // to drop address2-existing rules when the user left address2 empty.
            boolean isHasOrginalNonEmptyAddress2=!userAddress.address2.isEmpty();

            //先clone 再说
            SmartyStreetsAPIHelper.getsInstance().setValidationAddress(userAddress.clone());
            // handledAddress and validationAddress are the same object, so every change below is
            // what getValidationAddress returns afterwards.
            ShippingAddress handledAddress=SmartyStreetsAPIHelper.getsInstance().getValidationAddress();

            // The log gets the submitted address and the raw reply, before any correction.
            writeLogToServer(jResponse,userAddress);

            for (int i = 0; i < jResponse.length(); i++) {
                JSONObject smRes = jResponse.optJSONObject(i);
                // components and analysis are read without null checks; an entry missing either
                // throws and is reported through handleError as BLANK.
                JSONObject components = smRes.optJSONObject("components");
                JSONObject analysis = smRes.optJSONObject("analysis");
                // update the address with the validated address
                handledAddress.address1 = checkNullString(smRes.optString("deliveryLine1"));
                handledAddress.address2 = checkNullString(smRes.optString("deliveryLine2"));
                String dpvMatchCodeScmsg = checkNullString(analysis.optString("dpvMatchCode"));
                // With the business-address toggle on, a commercial "Y" match whose second
                // delivery line equals the user's first line has its lines swapped, so the user's
                // line stays first. Example: user address1 "Building C" with server lines "100
                // Main St" and "Building C" gives address1 "Building C" and address2 "100 Main
                // St".
                if (DeveloperPreferences.getToggleSsBusinessAddress() && userAddress.address1.equals(handledAddress.address2)) {
                    JSONObject metaData = smRes.optJSONObject("metadata");
                    if (metaData != null && dpvMatchCodeScmsg != null && metaData.optString("rdi") != null && metaData.optString("rdi").equals("Commercial") && DPV_MATCH_CODE_Y.equals(dpvMatchCodeScmsg)) {
                        handledAddress.address1 = checkNullString(smRes.optString("deliveryLine2"));
                        handledAddress.address2 = checkNullString(smRes.optString("deliveryLine1"));
                    }
                }
                handledAddress.state = checkNullString(components.optString("stateAbbreviation"));
                handledAddress.city = checkNullString(components.optString("cityName"));
                String zipCode = checkNullString(components.optString("zipcode"));
                String plus4Code = checkNullString(components.optString("plus4Code"));
                // Example: zipcode "12345" and plus4Code "6789" give "12345-6789"; an empty
                // plus4Code leaves "12345".
                handledAddress.zipCode = zipCode + (plus4Code.isEmpty() ? "" : ("-" + plus4Code));

                HashMap<String, AddressProcess> map = SmartyStreetsAPIHelper.getsInstance().getAddressValidationMap();
                // Reset per entry, so getValidationType only sees this entry's codes.
                SmartyStreetsAPIHelper.getsInstance().allFootNotesList = new ArrayList<>();

                ArrayList<AddressProcess> options = new ArrayList<>();
                // dpvFootnotes is a run of two-character codes, taken at each odd index as the
                // pair ending there: "AAN1" gives "AA" and "N1", while a trailing odd character,
                // as in "AAN", is dropped. Each code is recorded and, when it has a rule, that
                // rule is added to options.
                String footNotesDPV = checkNullString(analysis.optString("dpvFootnotes"));
                SmartyStreetsAPIHelper.getsInstance().setDpvFootnotes(footNotesDPV);
                try {
                    //get all option from the two-character dpv footnotes
                    for (int j = 0; j < footNotesDPV.length(); j++) {
                        if (j % 2 == 1) {
                            String footNote = footNotesDPV.substring(j - 1, j + 1);
                            SmartyStreetsAPIHelper.getsInstance().allFootNotesList.add(footNote);
                            AddressProcess process = map.get(footNote);
                            if (process != null) {
                                options.add(process);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // General footnotes are split on "#" and each piece gets its "#" back: "A#N#"
                // gives "A#" and "N#". An empty string still yields one piece, so "#" alone is
                // recorded and looked up.
                String footNotes = checkNullString(analysis.optString("footnotes"));
                SmartyStreetsAPIHelper.getsInstance().setFootNotes(footNotes);
                try {
                    //get all option from footnotes
                    String[] footNoteArray = footNotes.split("#");
                    for (String str : footNoteArray) {
                        String footNote = str + "#";
                        SmartyStreetsAPIHelper.getsInstance().allFootNotesList.add(footNote);
                        AddressProcess process = map.get(footNote);
                        if (process != null) {
                            options.add(process);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stored after footnote parsing; this also caches the code under the submitted
                // address id.
                SmartyStreetsAPIHelper.getsInstance().setDpvMatchCode(dpvMatchCodeScmsg);

                //Launch the dialog activity depends on the dpv
                VERIFY_ADDRESS_MODE verifyAddressMode = VERIFY_ADDRESS_MODE.CORRECT_ADDRESS;
                // Start from CORRECT_ADDRESS with normal address2 handling; only error rules,
                // notice fields, the DPV rule and the inmate check below change them.
                ADDRESS2_MODE address2Mode = NORMAL_ADDRESS2;
                //collect all options
                HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionsMap = SmartyStreetsAPIHelper.getsInstance().getOptionMap();
                ArrayList<AddressOptionEnum> correctSilently = new ArrayList<>();
                ArrayList<AddressOptionEnum> correctIgnore = new ArrayList<>();
                ArrayList<AddressOptionEnum> correctNotice = new ArrayList<>();
                ArrayList<AddressOptionEnum> errorFields = new ArrayList<>();
                //init the alert's content，填入空数组
                optionsMap.put(CORRECT_AND_NOTICE, correctNotice);
                optionsMap.put(CORRECT_ERROR_MESSAGE, errorFields);
                //collect options
                for (AddressProcess aOption : options) {
                    //用户没有填写地址2时, 就不要去做地址2的验证了
                    if (!isHasOrginalNonEmptyAddress2 && aOption.options.contains(OPTION_INDEX_ADDRESS2_EXISTING)) {
                        //如果纠错信息只有地址2的错误就没有必要跟用户提示验证错误啦
                        if (aOption.options.size() == 1) {
                            continue;
                        } else {
                            // The entry is removed from a copy, so the shared AddressProcess held
                            // in addressValidationMap keeps it for later validations.
                            aOption = SmartyStreetsAPIHelper.getsInstance().new AddressProcess(aOption.action, new ArrayList<>(aOption.options));
                            aOption.options.remove(OPTION_INDEX_ADDRESS2_EXISTING);
                        }
                    }
                    // Error rules switch the mode to UPDATE_ADDRESS. address2Mode takes the value
                    // from the last error rule handled, so a later error rule without
                    // ADDRESS2_REQUIRED resets NEED_ADDRESS2 to NORMAL_ADDRESS2. The loop variant
                    // also records that an unchanged address needs another round.
                    switch (aOption.action) {
                        case CORRECT_AND_NOTICE:
                            handleOptions(correctNotice, aOption.options);
                            break;
                        case CORRECT_ERROR_MESSAGE:
                            verifyAddressMode = VERIFY_ADDRESS_MODE.UPDATE_ADDRESS;
                            address2Mode = handleOptions(errorFields, aOption.options);
                            break;
                        case CORRECT_SILENTLY:
                            handleOptions(correctSilently, aOption.options);
                            break;
                        case CORRECT_IGNORE:
                            handleOptions(correctIgnore, aOption.options);
                            break;
                        case CORRECT_ERROR_MESSAGE_LOOP:
                            verifyAddressMode = VERIFY_ADDRESS_MODE.UPDATE_ADDRESS;
                            address2Mode = handleOptions(errorFields, aOption.options);
                            SmartyStreetsAPIHelper.getsInstance().setNeedLoopForNoChange(true);
                            break;
                    }
                }
                //if there is intersection between corrected message and notice
                //just notice, so delete the corrected message
                errorFields.removeAll(correctNotice);
                // With no error rule, notices alone turn CORRECT_ADDRESS into VERIFY_ADDRESS; with
                // an error rule, any notice turns it into UPDATE_ADDRESS_MISSING. Sizes are read
                // after the removal above.
                switch (verifyAddressMode) {
                    case CORRECT_ADDRESS:
                        if (optionsMap.get(CORRECT_ERROR_MESSAGE).size() == 0 && optionsMap.get(CORRECT_AND_NOTICE).size() > 0) {
                            verifyAddressMode = VERIFY_ADDRESS_MODE.VERIFY_ADDRESS;
                        }
                        break;
                    case UPDATE_ADDRESS:
                        if (optionsMap.get(CORRECT_AND_NOTICE).size() > 0) {
                            verifyAddressMode = VERIFY_ADDRESS_MODE.UPDATE_ADDRESS_MISSING;
                        }
                        //address2 is the only error
                        if (address2Mode == NEED_ADDRESS2 && optionsMap.get(CORRECT_ERROR_MESSAGE).size() == 1) {
                            // Example: errors [ADDRESS2] with NEED_ADDRESS2 give
                            // NEED_ADDRESS2_NO_OTHER_ERROR; errors [ADDRESS2, CITY] keep
                            // NEED_ADDRESS2.
                            address2Mode = ADDRESS2_MODE.NEED_ADDRESS2_NO_OTHER_ERROR;
                        }
                        break;
                }

                // A PASS from the DPV rules overrides every mode decided so far, while LOOP and
                // FOOT_NOTE keep the footnote-based mode; the blank-code, secondary-unit and
                // inmate steps below still run afterwards.
                switch (SmartyStreetsAPIHelper.getsInstance().getValidationType(dpvMatchCodeScmsg)) {
                    case TYPE_DPV_PASS:
                        verifyAddressMode = VERIFY_ADDRESS_MODE.CORRECT_ADDRESS;
                        break;
                }

                // An empty match code marks every field as an error, address2 only when the user
                // entered one. The mode is not changed here; the fields go into errorFields, which
                // is also the CORRECT_ERROR_MESSAGE list in the option map and the list reported
                // to OrderManager.
                if (TextUtils.isEmpty(dpvMatchCodeScmsg)) {
                    AddressOptionEnum[] options_fail = {OPTION_INDEX_ADDRESS1, OPTION_INDEX_ADDRESS2, OPTION_INDEX_CITY, OPTION_INDEX_STATE, OPTION_INDEX_ZIPCODE};
                    String streetName = userAddress.address2;
                    if (TextUtils.isEmpty(streetName)) {
                        //no address2 entered, so it is not marked as an error field
                        options_fail = new AddressOptionEnum[]{OPTION_INDEX_ADDRESS1, OPTION_INDEX_CITY, OPTION_INDEX_STATE, OPTION_INDEX_ZIPCODE};
                    }
                    addErrorFields(errorFields, options_fail);
                }

                // Match code "S" with no returned address2: the unit is rebuilt from the secondary
                // designator and number, whichever are present. Example: "Apt" and "4B" give
                // address2 "Apt 4B", and address1 "100 Main St Apt 4B" becomes "100 Main St" once
                // the unit text is removed and the rest trimmed.
                if (("S".equals(dpvMatchCodeScmsg))
                        && (TextUtils.isEmpty(handledAddress.address2))) {
                    //直接修正
                    if ((!components.isNull("secondaryDesignator")) && (!TextUtils.isEmpty(components.optString("secondaryDesignator")))
                            || (!components.isNull("secondaryNumber")) && (!TextUtils.isEmpty(components.optString("secondaryNumber")))) {
                        if (TextUtils.isEmpty(components.optString("secondaryDesignator"))) {
                            handledAddress.address2 = checkNullString(components.optString("secondaryNumber"));
                        } else if (TextUtils.isEmpty(components.optString("secondaryNumber"))) {
                            handledAddress.address2 = checkNullString(components.optString("secondaryDesignator"));
                        } else {
                            String secondaryDesignator = components.optString("secondaryDesignator");
                            String secondaryNumber = components.optString("secondaryNumber");
                            handledAddress.address2 = checkNullString(secondaryDesignator) + " " + checkNullString(secondaryNumber);
                        }
                    }
                    if (!TextUtils.isEmpty(handledAddress.address2)) {
                        handledAddress.address2 = handledAddress.address2.trim();
                        handledAddress.address1 = handledAddress.address1.replace(handledAddress.address2, "");
                        handledAddress.address1 = handledAddress.address1.trim();
                    }
                    //直接修正后如果还有其它问题就提示用户
                    addErrorFields(errorFields, new AddressOptionEnum[]{OPTION_INDEX_ADDRESS2});
                }

                //Inmate check
                if (userAddress != null && userAddress.isPrisonAddress()) {
                    // For a prison address, a "Y" match whose inmate check did not pass is
                    // flagged, set to UPDATE_ADDRESS_MISSING and gets the inmate field, which the
                    // order log reports as "is_prison".
                    if (DPV_MATCH_CODE_Y.equals(dpvMatchCodeScmsg) && handledAddress != null && isPrison && !inmatePass) {
                        handledAddress.isFlagged = true;
                        verifyAddressMode = VERIFY_ADDRESS_MODE.UPDATE_ADDRESS_MISSING;
                        addErrorFields(errorFields, new AddressOptionEnum[]{OPTION_INDEX_INUMTE});
                    }
                    //no result but prison
                    else if (DPV_MATCH_CODE_Y.equals(dpvMatchCodeScmsg) && handledAddress == null && isPrison && !inmatePass) {
                        verifyAddressMode = VERIFY_ADDRESS_MODE.UPDATE_ADDRESS_MISSING;
                        addErrorFields(errorFields, new AddressOptionEnum[]{OPTION_INDEX_INUMTE});
                    }
                }

                // Tracking is sent once per entry with the final mode.
                sendValidationTracking(verifyAddressMode);
                SmartyStreetsAPIHelper.getsInstance().setOptionMap(optionsMap);
                // Debug summary for showDebugDialog: match code, both footnote strings and the
                // corrected address.
                StringBuilder sb = new StringBuilder();
                sb.append("dpvMatchCode : ").append(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode())
                        .append("\n").append("dpvFootnotes : ").append(SmartyStreetsAPIHelper.getsInstance().getDpvFootnotes())
                        .append("\n").append("footnotes : ").append(SmartyStreetsAPIHelper.getsInstance().getFootNotes())
                        .append("\n").append("\n").append(SmartyStreetsAPIHelper.getsInstance().getValidationAddress().toAddressString());

                SmartyStreetsAPIHelper.getsInstance().setReturnMessage(sb.toString());

                // With order logging on, the final error fields, both addresses, footnotes, match
                // code and corrections mode are stored before onSuccess is called.
                if (SmartyStreetsAPIHelper.getsInstance().needReportCartLog){
                    OrderManager.getInstance().setErrorFields(handleErrorFields(errorFields));
                    OrderManager.getInstance().setOrignalAddress(SmartyStreetsAPIHelper.getsInstance().getOrgAddress());
                    OrderManager.getInstance().setCorrectedAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                    OrderManager.getInstance().setFootNotes(SmartyStreetsAPIHelper.getsInstance().getFootNotes());
                    OrderManager.getInstance().setDpvFootNotes(SmartyStreetsAPIHelper.getsInstance().getDpvFootnotes());
                    OrderManager.getInstance().setDevMatchMode(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode());
                    OrderManager.getInstance().setCrrectionsMode(handleCorrectionsMode(verifyAddressMode, correctSilently, correctIgnore));
                }
                onSuccess(verifyAddressMode, address2Mode);
            }
        }

        /**
         * Sends "0" only for an update mode without a "Y" match and "1" in every other case;
         * replies are only logged.
         */
        private void sendValidationTracking(VERIFY_ADDRESS_MODE verifyAddressMode) {
            switch (verifyAddressMode) {
                case UPDATE_ADDRESS:
                case UPDATE_ADDRESS_MISSING:
                {
                    if ("Y".equals(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode())) {
                        PhotoBookAPI.getsInstance().trackingAddressValidation("1", new PhotoBookAPI.APICallBack() {
                            @Override
                            public void onSuccess(JSONObject rep) {
                                Logger.error("trackingAddressValidation", "Success");
                            }

                            @Override
                            public void onFailed(JSONObject rep) {
                                Logger.error("trackingAddressValidation", "Failed");
                            }
                        });
                    } else {
                        PhotoBookAPI.getsInstance().trackingAddressValidation("0", new PhotoBookAPI.APICallBack() {
                            @Override
                            public void onSuccess(JSONObject rep) {
                                Logger.error("trackingAddressValidation", "Success");
                            }

                            @Override
                            public void onFailed(JSONObject rep) {
                                Logger.error("trackingAddressValidation", "Failed");
                            }
                        });
                    }
                }
                break;
                default:
                    PhotoBookAPI.getsInstance().trackingAddressValidation("1", new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject rep) {
                            Logger.error("trackingAddressValidation", "Success");
                        }

                        @Override
                        public void onFailed(JSONObject rep) {
                            Logger.error("trackingAddressValidation", "Failed");
                        }
                    });
                    break;
            }
        }

        /**
         * Appends each option not yet present, keeping order, so repeated calls never duplicate a
         * field.
         */
        private void addErrorFields(ArrayList<AddressOptionEnum> errorFields, AddressOptionEnum[] options) {
            for (int j = 0; j < options.length; j++) {
                if (!errorFields.contains(options[j])) {
                    errorFields.add(options[j]);
                }
            }
        }

        /**
         * Maps error fields to the names used in the order log; the three address2 variants all
         * become "address2" and OPTION_INDEX_NAN adds nothing.
         */
        private JSONArray handleErrorFields(ArrayList<AddressOptionEnum> options){
            JSONArray array = new JSONArray();
            for(AddressOptionEnum e : options){
                switch (e){
                    case OPTION_INDEX_ADDRESS1:
                        array.put("address1");
                        break;
                    case OPTION_INDEX_ADDRESS2:
                    case OPTION_INDEX_ADDRESS2_EXISTING:
                    case OPTION_INDEX_ADDRESS2_REQUIRED:
                        array.put("address2");
                        break;
                    case OPTION_INDEX_CITY:
                        array.put("city");
                        break;
                    case OPTION_INDEX_STATE:
                        array.put("state");
                        break;
                    case OPTION_INDEX_ZIPCODE:
                        array.put("zipCode");
                        break;
                    case OPTION_INDEX_INUMTE:
                        array.put("is_prison");
                        break;
                }
            }
            return array;
        }

        /**
         * Example: CORRECT_ADDRESS with no silent or ignored fields gives CORRECT and with any of
         * them SILENTLY_AND_IGNORE; VERIFY_ADDRESS gives VERIFY, both update modes give UPDATE,
         * and any other mode gives -1.
         */
        private int handleCorrectionsMode(VERIFY_ADDRESS_MODE mode, ArrayList<AddressOptionEnum> slientOptions, ArrayList<AddressOptionEnum> ignoreOptions){
            int cMode = -1;
            switch (mode){
                case CORRECT_ADDRESS:
                    if(slientOptions.size() == 0 && ignoreOptions.size() == 0){
                        cMode = CORRECTIONS_MODE_CORRECT;
                    } else {
                        cMode = CORRECTIONS_MODE_SILENTLY_AND_IGNORE;
                    }
                    break;
                case VERIFY_ADDRESS:
                    cMode = CORRECTIONS_MODE_VERIFY;
                    break;
                case UPDATE_ADDRESS:
                case UPDATE_ADDRESS_MISSING:
                    cMode = CORRECTIONS_MODE_UPDATE;
                    break;
            }
            return cMode;
        }

        /**
         * Merges source options into targetList without duplicates. NAN is skipped and both
         * address2 variants are stored as OPTION_INDEX_ADDRESS2; a required address2 also makes
         * the result NEED_ADDRESS2. Example: [ADDRESS2_REQUIRED, CITY, NAN] into an empty list
         * gives [ADDRESS2, CITY] and returns NEED_ADDRESS2.
         */
        private ADDRESS2_MODE handleOptions(ArrayList<AddressOptionEnum> targetList, ArrayList<AddressOptionEnum> sourceList) {
            ADDRESS2_MODE address2Mode = NORMAL_ADDRESS2;
            for (AddressOptionEnum aOption : sourceList) {
                //合并Address2处理的逻辑
                switch (aOption) {
                    case OPTION_INDEX_NAN:
                        continue;
                    case OPTION_INDEX_ADDRESS2_REQUIRED:
                        address2Mode = NEED_ADDRESS2;
                        aOption = OPTION_INDEX_ADDRESS2;
                        break;
                    case OPTION_INDEX_ADDRESS2_EXISTING:
                        aOption = OPTION_INDEX_ADDRESS2;
                        break;

                }
                if (!targetList.contains(aOption)) {
                    targetList.add(aOption);
                }
            }
            return address2Mode;
        }
    }

    /**
     * Retrofit declaration of the validation endpoint; getMultipleAddresses calls postRequest.
     */
    private interface ISmartyStreetsService {
        @GET("{path}")
        Call<JSONArray> getRequest(@Path("path") String path,
                                  @QueryMap HashMap<String, String> queryMap);

        /**
         * Form-encoded POST to /api/: the query map, including "_method", goes in the URL and the
         * address fields go in the body.
         */
        @FormUrlEncoded
        @POST("/api/")
        Call<JSONObject> postRequest(@QueryMap HashMap<String, String> queryMap,
                                     @FieldMap HashMap<String, String> fieldMap);
    }
}

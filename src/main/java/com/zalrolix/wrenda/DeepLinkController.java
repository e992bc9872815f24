/*
 * Keeps the app's record of incoming deep links: it parses link URLs into DeepLinkItem entries,
 * decides which links may replace the current one, and stores the result in
 * SecurePreferenceManager so it survives restarts. Links arrive through handleOpenIntent or either
 * handleOpenIntentString overload, pass through urlGetParameters and getDeeplinkItem, and are
 * filtered in handleDeeplinkUrl by ad-partner priority and Branch click time. The front item that
 * is not yet applied then drives the promo, overlay, user-source and jump getters. Separate
 * preference keys hold expiry times for the promo, overlay and campaign values, plus the history
 * of overlays already shown. processDeepLinkJump later turns the active item's type into a delayed
 * screen change.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrendait.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeepLinkController {


    /**
     * One parsed deep link. The getters read it through getFirstUnAppliedDeepLink. Only some
     * fields survive save and load: subJump and hasContent are not written.
     */
    public class DeepLinkItem{
        public String deepLinkUrl;
        public int type;
        public String promoCode;
        public boolean applied;
        public String subJump;
        public String overlayUrl;
        public boolean overrideNewUser;
        public String userSource;
        public boolean hasContent;

        /**
         * type, applied and the boolean flags are ignored here. Items built by getDeeplinkItem
         * carry the incoming URL in deepLinkUrl, so for them this holds only when that URL string
         * was empty.
         */
        public boolean isEmpty(){
            return TextUtils.isEmpty(deepLinkUrl) && TextUtils.isEmpty(promoCode) && TextUtils.isEmpty(subJump)
                    && TextUtils.isEmpty(overlayUrl) && TextUtils.isEmpty(userSource);
        }

    }

    private static final String TAG = DeepLinkController.class.getSimpleName();

    /**
     * Ad partners in rising priority. isAdPartnerAllowed compares indexes in this list, so a link
     * from a partner earlier in the list can't replace data recorded from a later one.
     */
    private static  final List<String> adPartnerPriority = Arrays.asList(new String[]{
        "empty",
        "Branch",
        "Branch_Facebook",
        "Appsflyer",
        "AppsFlyer_Facebook",
        "Facebook"
    });

    /**
     * Created lazily by sharedController, and its concrete class is fixed at that moment.
     */
    private static DeepLinkController sharedInstance = null;

    /**
     * Values for DeepLinkItem.type. getDeeplinkItem sets only MY_BOOKS, SOCIAL_BOOK and
     * CONTACT_US; an item with no jump key keeps the int default of 0.
     */
    public static int DEEPLINK_TYPE_DEFAULT                      = 1;
    public static int DEEPLINK_TYPE_MY_BOOKS                     = 2;
    public static int DEEPLINK_TYPE_SOCIAL_BOOK                  = 3;
    public static int DEEPLINK_TYPE_CONTACT_US                   = 4;
    public static int DEEPLINK_TYPE_OVERLAY                      = 5;
    public static int DEEPLINK_TYPE_SIGNUP                       = 6;
    public static int DEEPLINK_TYPE_SIGNIN                       = 7;
    public static int DEEPLINK_TYPE_SHOPPING_CART                = 8;
    public static int DEEPLINK_TYPE_INVITE_AND_EARN              = 9;
    public static int DEEPLINK_TYPE_EARN_BONUS_PRINTS            = 10;
    public static int DEEPLINK_TYPE_MY_DEALS                     = 11;
    public static int DEEPLINK_TYPE_ACCOUNT_SETTINGS             = 12;
    public static int DEEPLINK_TYPE_SELECT_PHOTO                 = 13;

    /**
     * Preference keys. The per-item keys are JSON field names inside the array stored under
     * KEY_PROMO_CODE_DATA, not preference entries of their own.
     */
    public static String  KEY_PROMO_CODE_DATA =  "kDeepLink_PromoCode_Data";
    public static String  KEY_FULL_URL =  "kDeepLink_Full_Url_String";
    public static String KEY_PROMO_CODE_TYPE    =  "kDeepLink_PromoCode_Type";
    public static String KEY_PROMO_CODE_BODY    =  "kDeepLink_PromoCode_Body";
    public static String KEY_PROMO_CODE_APPLIED =  "kDeelLink_PromoCode_Applied";
    public static String KEY_REFERRAL =  "kDeepLink_Referral";
    public static String KEY_OVERLAY_URL =  "kDeelLink_Overlay_Url";
    public static String KEY_OVERRIDE_NEW_USER =  "kDeelLink_OverrideNewUser"; //boolean
    public static String KEY_USER_SOURCE =  "kDeelLink_User_Source"; //String
    public static String KEY_PROMO_CODE_URL =  "kDeepLink_PromoCode_Url";
    public static String KEY_INVITE_CODE =  "kDeelLink_Invite_Code"; //String
    public static String KEY_INVITE_URL =  "kDeelLink_Invite_URL"; //String

    /**
     * Where a link came from. handleDeeplinkUrl maps each source to an entry of adPartnerPriority,
     * and lowercases its name for the detection-tracking call.
     */
    public enum DeepLinkSource{
        BRANCH,
        FACEBOOK,
        OTHERS,
        PUSH,
        APPSFLYER
    }

    /**
     * Branch partner and click time of the last accepted Branch link, persisted as
     * "last_branch_partner" and "last_branch_click_timestamp" and restored by load.
     */
    public String lastBranchPartner;
    public String deepLinkReferral = "";
    public String deepLinkKeyword = "";
    /**
     * Ordered newest first; handleDeeplinkUrl and addPluginDeeplinkPromo replace it with a
     * one-item list rather than appending.
     */
    protected List<DeepLinkItem> deepLinkItems = new ArrayList<DeepLinkItem>();
    public String currentPromoCode;
    public String inviteCode = ""; //invite code in deeplink
    public String inviteUrl = "";
    public Long lastBranchClickTimestamp = Long.valueOf(0);

    private static boolean launchedOverlayShown = false;

    /**
     * Returns the single instance, building it on the first call under a class lock. When
     * CountryLocale.isIN() is true the instance is a DeepLinkHandler, so overridden protected
     * methods such as handleDeeplinkUrl and getDeeplinkItem run for every caller.
     */
    public static DeepLinkController sharedController(){
        if(sharedInstance == null ) {
            synchronized (DeepLinkController.class) {
                if (sharedInstance == null) {
                    if(CountryLocale.isIN()) {
                        sharedInstance = new DeepLinkHandler();
                    }else {
                        sharedInstance = new DeepLinkController();
                    }
                }
            }
        }
        return  sharedInstance;
    }

    /**
     * Restores persisted state at construction, so the first sharedController call already sees
     * links saved in earlier sessions.
     */
    public DeepLinkController(){
        load();
    }

    /**
     * Always rereads the stored value and overwrites the field, so a value set only in memory is
     * replaced by what the preferences hold.
     */
    public String getDeepLinkInviteCode(){
        if(SecurePreferenceManager.instance().contains(KEY_INVITE_CODE)){
            inviteCode = SecurePreferenceManager.instance().getString(KEY_INVITE_CODE,"");
        }else{
            inviteCode = "";
        }
        return inviteCode;
    }

    /**
     * Empty or null codes are ignored, so this call can't clear a stored code;
     * removeDeepLinkInviteCode does that.
     */
    public void setDeepLinkInviteCode(String inviteCode) {
        if (!TextUtils.isEmpty(inviteCode)) {
            this.inviteCode = inviteCode;
            if (!TextUtils.isEmpty(inviteCode)) {
                SecurePreferenceManager.instance().putString(KEY_INVITE_CODE, this.inviteCode);
            }
        }
    }

    /**
     * Clears both invite values in memory and in storage. remove() leaves them alone, so they need
     * this separate call.
     */
    public void removeDeepLinkInviteCode(){
        inviteCode = "";
        inviteUrl = "";
        SecurePreferenceManager.instance().remove(KEY_INVITE_CODE);
        SecurePreferenceManager.instance().remove(KEY_INVITE_URL);

    }

    /**
     * Returns the stored invite URL, not the active item's deepLinkUrl. It is written by
     * setDeepLinkUrl when a link carries a "friend" parameter.
     */
    public String getDeepLinkUrl(){
        if(SecurePreferenceManager.instance().contains(KEY_INVITE_URL)){
            inviteUrl = SecurePreferenceManager.instance().getString(KEY_INVITE_URL,"");
        }else{
            inviteUrl = "";
        }
        return inviteUrl;
    }

    /**
     * Like setDeepLinkInviteCode, skips empty input, so an existing stored URL stays in place.
     */
    public void setDeepLinkUrl(String deepLinkUrl) {
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            inviteUrl = deepLinkUrl;
            if (!TextUtils.isEmpty(inviteUrl)) {
                SecurePreferenceManager.instance().putString(KEY_INVITE_URL, this.inviteUrl);
            }
        }
    }

    /**
     * Once the time stored under "promo_expiry" has passed, this returns "" even while an
     * unapplied item still holds a code. hasActivePromoCode and hasActiveDeepLink therefore both
     * turn false at expiry.
     */
    public String getPromoCode(){
        if(isPromoCodeExpired()){
            return "";
        }
        String result = "";
        DeepLinkItem  deepLinkItem =  getFirstUnAppliedDeepLink();
        if(deepLinkItem != null){
            result = deepLinkItem.promoCode;
        }
        return  result;
    }

    /**
     * Unlike getPromoCode, this does not check any expiry. hasLaunchedOverlay applies the overlay
     * expiry itself.
     */
    public String getPromoOverlayUrl(){
        DeepLinkItem  deepLinkItem =  getFirstUnAppliedDeepLink();
        return deepLinkItem != null ?  deepLinkItem.overlayUrl : "";
    }

    public boolean getOverrideNewUser(){
        DeepLinkItem  deepLinkItem =  getFirstUnAppliedDeepLink();
        return deepLinkItem != null ?  deepLinkItem.overrideNewUser : false;
    }

    public String getUserSource(){
        DeepLinkItem deepLinkItem = getFirstUnAppliedDeepLink();
        return deepLinkItem != null ? deepLinkItem.userSource : null;
    }

    /**
     * True only for a non-expired promo starting with "to_deeplink_", such as "to_deeplink_123".
     */
    public boolean isPromoCodeFromPushPO() {
        String po = getPromoCode();
        return !TextUtils.isEmpty(po) && po.startsWith("to_deeplink_");
    }

    public String getDeepLinkReferral(){
        return this.deepLinkReferral;
    }

    /**
     * Same test as hasActivePromoCode: a link that carries only a jump or overlay does not count
     * as active here.
     */
    public boolean hasActiveDeepLink(){
        return hasAnyPromoCode(0);
    }

    /**
     * Compares case-insensitively; with no unapplied item, or a null on either side, the result is
     * false.
     */
    public boolean isActiveDeepLinkEqualTo(String url){
        boolean result = false;
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if(item != null){
            String url2 = item.deepLinkUrl;
            if(url != null && url2 != null){
                if(url.compareToIgnoreCase(url2) ==0){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Falls back to DEEPLINK_TYPE_DEFAULT only when every item is applied or the list is empty. An
     * item without a jump key returns its own type of 0.
     */
    public int getActiveDeepLinkType(){
        int result = this.DEEPLINK_TYPE_DEFAULT;
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if(item != null){
            result = item.type;
        }
        return  result;
    }

    /**
     * Marks every item whose promo matches currentPromoCode. Items are compared with equals, so
     * a null promo on an item, or a null currentPromoCode, matches nothing.
     */
    public void setCurrentDeepLinkApplied(){
        String promo = this.currentPromoCode;
        for (int i=0 ; i<this.deepLinkItems.size() ; i++){
            DeepLinkItem item = this.deepLinkItems.get(i);
            if(promo != null && promo.equals(item.promoCode)){
                item.applied = true;
            }
        }
    }

    public void setDeepLinkReferral(String referral){
        Logger.debug("DeepLinkController","setDeepLinkReferral--->referral = "+referral);
        this.deepLinkReferral = referral;
    }

    /**
     * Changes memory only. Call save() for the flags to outlive a restart.
     */
    public void setAllDeepLinkApplied(){
        for (int i=0 ; i<this.deepLinkItems.size() ; i++){
            this.deepLinkItems.get(i).applied = true;
        }

    }

    /**
     * Writes all items as one JSON array, replacing the previous array. org.json's put drops a key
     * whose value is null, so a null promo or URL comes back from load as an empty string.
     */
    public void save(){
        try {
            JSONArray jsonArray                         = new JSONArray() ;
            for (int i=0 ; i<this.deepLinkItems.size() ; i++){
                DeepLinkItem item = this.deepLinkItems.get(i);
                JSONObject modelJSON = new JSONObject();
                modelJSON.put(KEY_FULL_URL,item.deepLinkUrl);
                modelJSON.put(KEY_PROMO_CODE_TYPE,item.type);
                modelJSON.put(KEY_PROMO_CODE_BODY,item.promoCode);
                modelJSON.put(KEY_PROMO_CODE_APPLIED, item.applied);
                modelJSON.put(KEY_OVERLAY_URL,item.overlayUrl);
                modelJSON.put(KEY_OVERRIDE_NEW_USER,item.overrideNewUser);
                modelJSON.put(KEY_USER_SOURCE,item.userSource);
                jsonArray.put(modelJSON);
            }
            String value = jsonArray.toString();
            SecurePreferenceManager.instance().putString( KEY_PROMO_CODE_DATA , value);
            // Referral, invite code and invite URL are written only when non-empty, so a blank
            // field never overwrites a stored value.
            if(!TextUtils.isEmpty(this.deepLinkReferral)){ 
                SecurePreferenceManager.instance().putString(KEY_REFERRAL,this.deepLinkReferral);
            }

            // invite code
            if(!TextUtils.isEmpty(this.inviteCode)){
                SecurePreferenceManager.instance().putString(KEY_INVITE_CODE,this.inviteCode);
            }

            if(!TextUtils.isEmpty(this.inviteUrl)){
                SecurePreferenceManager.instance().putString(KEY_INVITE_URL,this.inviteUrl);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The Branch state and referral are read first and are restored even when no item data exists.
     * The early return leaves inviteCode and inviteUrl at their field values in that case.
     */
    protected void load(){
        try {
            lastBranchClickTimestamp = SecurePreferenceManager.instance().getLong("last_branch_click_timestamp", 0L);
            lastBranchPartner = SecurePreferenceManager.instance().getString("last_branch_partner", "");
            this.deepLinkReferral = SecurePreferenceManager.instance().getString(KEY_REFERRAL, "");
            String textValue = SecurePreferenceManager.instance().getString(KEY_PROMO_CODE_DATA, null);
            if (textValue == null || textValue.isEmpty()) {
                return;
            }else {
                // Items build up in a separate list, and deepLinkItems is assigned only at the
                // end, so a parse failure midway keeps the previous list.
                List<DeepLinkItem> newDeepLinkItems = new ArrayList<DeepLinkItem>();
                JSONArray jsonArray = new JSONArray(textValue);
                for (int i = 0 ; i<jsonArray.length() ; i++){
                    DeepLinkItem  item = new DeepLinkItem();
                    JSONObject  modelJSON = (JSONObject)jsonArray.get(i);
                    // optString, optInt and optBoolean fall back to "", DEEPLINK_TYPE_DEFAULT and
                    // false for missing keys. Stored data missing the type field therefore loads
                    // as type 1.
                    item.deepLinkUrl = modelJSON.optString(KEY_FULL_URL);
                    item.type = modelJSON.optInt(KEY_PROMO_CODE_TYPE, this.DEEPLINK_TYPE_DEFAULT);
                    item.promoCode = modelJSON.optString(KEY_PROMO_CODE_BODY);
                    item.applied = modelJSON.optBoolean(KEY_PROMO_CODE_APPLIED);
                    item.overlayUrl = modelJSON.optString(KEY_OVERLAY_URL);
                    item.overrideNewUser = modelJSON.optBoolean(KEY_OVERRIDE_NEW_USER);
                    item.userSource = modelJSON.optString(KEY_USER_SOURCE);
                    newDeepLinkItems.add(item);
                }

                // for invite code
                this.inviteCode = SecurePreferenceManager.instance().getString(KEY_INVITE_CODE, "");
                this.inviteUrl = SecurePreferenceManager.instance().getString(KEY_INVITE_URL, "");
                this.deepLinkItems = newDeepLinkItems;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the items, stored referral and overlay history. The referral field in memory, the
     * invite values and the campaign keys are left as they are.
     */
    public void remove(){
        if(this.deepLinkItems != null){
            this.deepLinkItems.clear();
        }
        SecurePreferenceManager.instance().remove(KEY_PROMO_CODE_DATA);
        SecurePreferenceManager.instance().remove(KEY_REFERRAL);
        SecurePreferenceManager.instance().remove("lauchedoverlayurl_history"); // 清除加载过的Overlay的历史纪录
    }

    /**
     * Refuses when a non-expired promo is already active, logging both codes, and returns false.
     * Otherwise the item list becomes just the new unapplied billingId item, which is saved at
     * once.
     */
    public boolean addPluginDeeplinkPromo(String billingId) {
        if (hasActivePromoCode()) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Unapplied", Preference.getInstallID() + ": exist deeplink " + getPromoCode() + "; PO deeplink " + billingId, 1L);
            return false;
        }

        DeepLinkItem item = new DeepLinkItem();
        item.promoCode = billingId;
        item.applied = false;

        List<DeepLinkItem> list = new ArrayList<DeepLinkItem>();
        for (int i = 0 ; i < list.size() ; i++){
            DeepLinkItem model = list.get(i);
            if(model.promoCode.compareTo(billingId)!=0){
                list.add(model);
            }
        }
        list.add(0, item);
        this.deepLinkItems = list;
        save();

        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Applied", Preference.getInstallID() + ": PO deeplink " + billingId, 1L);
        return true;
    }



    /**
     * Returns the combined URL whatever the outcome of handling, so callers get the merged string
     * even for a rejected link.
     */
    public String handleOpenIntentString(String jumpUrl,JSONObject branchParams, DeepLinkSource deepLinkSource){
        String dataString = getCombineUrl(jumpUrl, branchParams);
        handleDeeplinkUrl(dataString, urlGetParameters(dataString),deepLinkSource);
        return  dataString;
    }

    // 解析
    public static String getCombineUrl(String jumpUrl, JSONObject branchParams) {
        StringBuffer urlStrbuffer = new StringBuffer();
        String url = jumpUrl;
        if(!TextUtils.isEmpty(url)){
            urlStrbuffer.append(url);
        }
        if(branchParams!=null && branchParams.length() > 0){
            Iterator<String> iterator = branchParams.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                String value = branchParams.optString(key);
                if(!TextUtils.isEmpty(value)){
                    try {
                        // Encoding keeps a value containing "&" or "=" from breaking the split in
                        // urlGetParameters, which decodes it again.
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(key.equals("kDeepLinkUrl") || key.equals("af_dp")){

                    }else{
                        // Checks the buffer as built so far, so a jumpUrl that already has a query
                        // gets "&" from the first appended pair.
                        if(urlStrbuffer.indexOf("?") >= 0){
                            urlStrbuffer.append(String.format("&%1$s=%2$s", key, value));
                        }else{
                            urlStrbuffer.append(String.format("?%1$s=%2$s", key, value));
                        }
                    }
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return  urlStrbuffer.toString();
    }

    /**
     * A null or empty data string returns false without touching stored state.
     */
    public boolean handleOpenIntentString(String dataString, DeepLinkSource deepLinkSource){
        if (!(dataString == null || dataString.isEmpty())) {
            HashMap<String, String> params = urlGetParameters(dataString);
            return handleDeeplinkUrl(dataString, params,deepLinkSource);
        }else {
            return false;
        }    }

    /**
     * Returns false on every path. Callers see the effect through the stored items and getters,
     * not through the result.
     */
    protected boolean handleDeeplinkUrl(String deeplinkUrl, HashMap<String, String> params, DeepLinkSource deepLinkSource){
        if (params == null || params.size() ==0) {
            return false;
        }else {
            // Branch's partner name also serves to spot Facebook-driven Branch clicks below.
            String branchAdPartner = params.get("~advertising_partner_name");
            List<DeepLinkItem> newDeepLinkItems = new ArrayList<DeepLinkItem>();
            DeepLinkItem item = getDeeplinkItem(deeplinkUrl, params);
            if(item == null){
                return false;
            }
            // Sources other than FACEBOOK, BRANCH and APPSFLYER keep "empty", the lowest priority.
            // Such links pass the partner check only while no partner is recorded or "empty"
            // itself was last.
            String adPartner = "empty";
            String utm_campaign;
            if (DeepLinkSource.FACEBOOK == deepLinkSource) {
                adPartner = "Facebook";
            } else if (DeepLinkSource.BRANCH == deepLinkSource) {
                if (!TextUtils.isEmpty(branchAdPartner) && branchAdPartner.equalsIgnoreCase("Facebook"))
                    adPartner = "Branch_Facebook";
                else
                    adPartner = "Branch";

            } else if (DeepLinkSource.APPSFLYER == deepLinkSource) {
                utm_campaign = params.get("campaign");
                String media_source = params.get("media_source");
                if ((!TextUtils.isEmpty(utm_campaign) && utm_campaign.toLowerCase().contains("facebook"))
                        ||(!TextUtils.isEmpty(media_source) && media_source.toLowerCase().contains("facebook"))) {
                    adPartner = "AppsFlyer_Facebook";
                }else {
                    adPartner = "Appsflyer";
                }
            }

            // A Branch link from a lower-priority partner is dropped whole. Other sources keep the
            // jump, referral and user source but lose promo and overlay.
            if (!isAdPartnerAllowed(adPartner)) {
                if (DeepLinkSource.BRANCH == deepLinkSource) {
                    return false;
                }else {
                    item.overlayUrl = null;
                    item.promoCode = null;
                }
            }

            // For Branch links, a Facebook partner on this or the last Branch link skips the
            // click-time check. Either way, this partner is recorded as the new last one.
            if (DeepLinkSource.BRANCH == deepLinkSource) {
                if ((!TextUtils.isEmpty(branchAdPartner) && branchAdPartner.equalsIgnoreCase("Facebook")) ||
                        (!TextUtils.isEmpty(lastBranchPartner) && lastBranchPartner.equalsIgnoreCase("Facebook"))) {
                    //Priority to facebook

                }else {
                    if (params.containsKey("+click_timestamp")) {
                        long timestamp = 0L;
                        try {
                            // A missing or non-numeric timestamp stays 0, so the link is rejected
                            // whenever a nonzero time was stored before.
                            timestamp = Long.parseLong(params.get("+click_timestamp"));
                        } catch (NumberFormatException e) {
                        }

                        // Older clicks lose: with 1000 stored, a click at 900 returns false and a
                        // click at 1000 or later is accepted and becomes the new mark.
                        if (timestamp < lastBranchClickTimestamp) {
                            return false;
                        } else {
                            lastBranchClickTimestamp = timestamp;
                            SecurePreferenceManager.instance().putLong("last_branch_click_timestamp", lastBranchClickTimestamp);
                        }
                    }
                }
                lastBranchPartner = branchAdPartner;
                SecurePreferenceManager.instance().putString("last_branch_partner", lastBranchPartner);
            }

            // An overlay on a domain that CountryLocale rejects drops the whole link, not just the
            // overlay. A valid overlay restarts the overlay expiry.
            if (!TextUtils.isEmpty(item.overlayUrl)) {
                if (!CountryLocale.isOverlayUrlValidDomain(item.overlayUrl)) {
                    try {
                        TrackerHelper.sendEvent(
                                PurpleRainApp.getLastInstance(),
                                "Lunchmeat",
                                "Android-Deeplink not support!",
                                "url=" + item.overlayUrl + ", " + Preference.getInstallID(),
                                1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                recordOverlayUrlExpiryValue(params);
                try {
                    TrackerHelper.sendEvent(
                            PurpleRainApp.getLastInstance(),
                            "Lunchmeat",
                            "Android-Deeplink is coming!",
                            "url=" + item.overlayUrl + ", " + Preference.getInstallID(),
                            1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // The new item replaces the whole list, so earlier unapplied links are discarded and
            // this one becomes what getFirstUnAppliedDeepLink returns.
            if(!item.isEmpty()){
                newDeepLinkItems.add(0,item);
                this.deepLinkItems = newDeepLinkItems;

                PhotoBookAPI.getsInstance().trackDeeplinkDetected(deeplinkUrl, deepLinkSource.name().toLowerCase(), new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Logger.debug("trackDeeplinkDetected",result == null ? "" : result.toString());
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        Logger.debug("trackDeeplinkDetected",result == null ? "" : result.toString());
                    }
                });

                if(!TextUtils.isEmpty(deeplinkUrl)){
                    String url = deeplinkUrl;
                    if(!deeplinkUrl.contains("promo=")&&!TextUtils.isEmpty(item.promoCode)){
                        if(deeplinkUrl.contains("?")){
                            url +="&promo="+item.promoCode;
                        }else {
                            url += "?promo=" + item.promoCode;
                        }
                    }
                    if(Account.hasLogin()){
                        PhotoBookAPI.getsInstance().trackingDeeplinkOpentime(url, new PhotoBookAPI.APICallBack() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                Logger.debug("trackingDeeplinkOpentime-onSuccess", result!=null?result.toString():"");
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                Logger.debug("trackingDeeplinkOpentime-onFailed", result!=null?result.toString():"");
                            }
                        });
                    }
                }

                // save runs before the expiry and campaign writes, so the item is stored even if
                // those steps fail.
                save();
                try {
                    // Runs for every accepted item, with or without a promo, so each new link
                    // restarts the promo window, 48 hours by default.
                    recordPromoCodeExpiryValue(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recordCampainValue(deeplinkUrl, adPartner);

                // Calls getPromoCode after the expiry has just been reset, so a promo on this link
                // counts here.
                if (!TextUtils.isEmpty(getPromoCode()) && CountryLocale.isIN()) {
                    AppConfig.updatePriceTable(null);
                }

                if (!TextUtils.isEmpty(getUserSource())) {
                    PurpleRainApp.deviceRegisterAndGetPromo();
                }

                return false;
            }else {
                return false;
            }
        }
    }

    /**
     * Builds an item from case-insensitive keys. Returns null when none of the known keys appear.
     * Example: {jump:"my_books|orders"} gives type MY_BOOKS and subJump "orders".
     */
    protected DeepLinkItem getDeeplinkItem(String deeplinkUrl, HashMap<String, String> params){
        DeepLinkItem item = new DeepLinkItem();
        item.deepLinkUrl = deeplinkUrl;
        item.hasContent = false;
        // referral and friend act on the controller directly while the map is read. They take
        // effect even if handleDeeplinkUrl later rejects the item.
        for (String key : params.keySet()){
            if(key.compareToIgnoreCase("promo") ==0){
                item.promoCode = params.get(key);
                item.applied = false;
                item.hasContent = true;
            }else if(key.compareToIgnoreCase("referral") ==0){
                setDeepLinkReferral(params.get(key));
                item.hasContent = true;
            }else if(key.compareToIgnoreCase("overlay_url") ==0){
                item.overlayUrl = params.get(key);
                item.hasContent = true;
            }else if(key.compareToIgnoreCase("override_newuser") ==0){
                String value = params.get(key);
                item.overrideNewUser = value.equals("1");
                item.hasContent = true;
            }else if(key.compareToIgnoreCase("user_source") ==0){
                item.userSource = params.get(key);
                item.hasContent = true;
            }else if(key.compareToIgnoreCase("jump")==0 && params.get(key).contains("my_books")){
                item.type = this.DEEPLINK_TYPE_MY_BOOKS;
                String[] subparams = params.get(key).split("\\|");
                if(subparams.length > 1){
                    item.subJump = subparams[1];
                }
                item.hasContent = true;
            }else if(key.compareToIgnoreCase("jump")==0 && params.get(key).contains("social_book")){
                item.type = this.DEEPLINK_TYPE_SOCIAL_BOOK;
                String[] subparams = params.get(key).split("\\|");
                if(subparams.length > 1){
                    item.subJump = subparams[1];
                }
                item.hasContent = true;
            }else if(key.compareToIgnoreCase("jump")==0 && params.get(key).contains("contact_us")){
                item.type = this.DEEPLINK_TYPE_CONTACT_US;
                String[] subparams = params.get(key).split("\\|");
                if(subparams.length > 1){
                    item.subJump = subparams[1];
                }
                item.hasContent = true;
            } else if (key.equalsIgnoreCase("friend")) {
                //invite code
                String code = params.get(key);
                // Stores the invite code and the whole link URL right away, independent of whether
                // the item is later saved.
                if(!TextUtils.isEmpty(code)){
                    setDeepLinkInviteCode(code);
                    setDeepLinkUrl(deeplinkUrl);
                }
                item.hasContent = true;
            } else if (key.equalsIgnoreCase("~advertising_partner_name")) {
                item.hasContent = true;
            } else if (key.contains("utm")) {
                item.hasContent = true;
            }
        }
        // Keys like ~advertising_partner_name or any key containing "utm" mark content without
        // filling a field. Such a link still yields an item, so the campaign data gets recorded.
        if(!item.hasContent){
            return null;
        }else {
            return item;
        }
    }

    /**
     * Treats the intent data as coming from no named partner (OTHERS), which maps to the "empty"
     * priority.
     */
    public boolean handleOpenIntent(Intent intent){
       return  this.handleOpenIntentString(intent.getDataString(),DeepLinkSource.OTHERS);
    }

    /**
     * The list is newest first, so this returns the newest unapplied item, or null when all are
     * applied.
     */
    public DeepLinkItem getFirstUnAppliedDeepLink(){
        DeepLinkItem result = null;
        for (int i = 0 ; i< this.deepLinkItems.size(); i++){
            DeepLinkItem item = this.deepLinkItems.get(i);
            if(!item.applied){
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * The mode argument has no effect; the result depends only on a non-empty, non-expired promo.
     */
    private boolean hasAnyPromoCode(int mode){
        boolean result = false;
        if(!TextUtils.isEmpty(getPromoCode())){
            result = true;
        }
        return result;
    }

    // 解析key=value键值对的url，直接组成ketMap
    public static HashMap<String, String> urlGetParameters(String data) {
        // Reads only the text after the last "?", or the whole string when there is none. Pairs
        // must split into exactly two parts: "a=b" is kept, while "flag", "k=" and "a=b=c" are
        // dropped. Later duplicate keys overwrite earlier ones.
        HashMap<String, String> result = new HashMap<String, String>();
        if (TextUtils.isEmpty(data)) {
            return result;
        }
        String[] parts = data.split("\\?");
        String part = parts[parts.length-1]; // Assume last part
        String[] paramsParts = part.split("&"); //Split parameters
        String[] kv = null;
        for (int i=0 ; i<paramsParts.length ; i++){
            kv = paramsParts[i].split("=");
            // Values are URL-decoded, turning "A%20B" into "A B". A value that fails to decode is
            // kept raw.
            if(kv.length==2){
                String key = kv[0];
                String value = "";
                try {
                    value = URLDecoder.decode(kv[1], "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    value = kv[1];
                }
                result.put(key, value);
            }
        }
        return result;
    }




    /**
     * Resets the campaign and partner state, which lets a lower-priority partner be accepted
     * again. "initiate_utm" is kept.
     */
    public void removeCompainValue() {
        SecurePreferenceManager.instance().remove("utm");
        SecurePreferenceManager.instance().remove("utm_expiry");
        SecurePreferenceManager.instance().remove("last_branch_click_timestamp");
        SecurePreferenceManager.instance().remove("last_branch_partner");
        SecurePreferenceManager.instance().remove("last_ad_partner");
        lastBranchClickTimestamp = 0L;
        lastBranchPartner = null;
    }

    /**
     * Stores now plus promo_expiry hours, or 48 hours by default, as epoch milliseconds. A
     * non-numeric promo_expiry throws before the write, leaving the previous expiry in place.
     */
    public void recordPromoCodeExpiryValue(HashMap<String, String> parameters){
        Calendar now = Calendar.getInstance();
        try {
            int hour = 48;
            if (parameters.containsKey("promo_expiry")) {
                hour = Integer.parseInt(parameters.get("promo_expiry"));
            }
            now.add(Calendar.HOUR, hour);
            Date date = now.getTime();
            SecurePreferenceManager.instance().putLong("promo_expiry", date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stored expiry (-1) the promo counts as never expiring.
     */
    public boolean isPromoCodeExpired() {
        long due = SecurePreferenceManager.instance().getLong("promo_expiry",  -1);
        if (due == -1) return false;

        Calendar now = Calendar.getInstance();
        Date d1 = now.getTime();
        now.setTimeInMillis(due);
        Date d2 = now.getTime();

        return d1.after(d2);
    }

    /**
     * Stores the whole URL as the campaign value when it mentions "utm" and the partner passes the
     * priority check. It also records the partner, which is what later priority checks compare
     * against.
     */
    public void recordCampainValue(String parameters, String adPartner){
        Logger.info("campaign", "Receive: " + parameters);

        if (!isAdPartnerAllowed(adPartner)) return;

        if (TextUtils.isEmpty(parameters) || !parameters.contains("utm")) return;
        HashMap<String, String> params = urlGetParameters(parameters);
        if (null == params || params.isEmpty()) {
            return;
        }else {
            if (adPartner != null && adPartner.equalsIgnoreCase("Facebook") || 
                    (adPartner != null && adPartner.equalsIgnoreCase("empty"))) {

            }
            Calendar now = Calendar.getInstance();
            try {
                // Expiry: utm_expiry hours when numeric, 3 days when not parseable. Without the
                // key, 7 days for Facebook, 3 days for another named partner and 2 days when the
                // partner is empty.
                if (params.containsKey("utm_expiry")) {
                    try {
                        int hour = Integer.parseInt(params.get("utm_expiry"));
                        now.add(Calendar.HOUR, hour);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        now.add(Calendar.DATE, 3);
                    }
                } else {
                    if (!TextUtils.isEmpty(adPartner)) {
                        if (adPartner.equalsIgnoreCase("Facebook") ) {
                            now.add(Calendar.DATE, 7);
                        } else {
                            now.add(Calendar.DATE, 3);
                        }
                    } else {
                        now.add(Calendar.DATE, 2);
                    }

                }
                Date date = now.getTime();
                SecurePreferenceManager.instance().putLong("utm_expiry", date.getTime());
                SecurePreferenceManager.instance().putString("utm", parameters);
                if (!TextUtils.isEmpty(adPartner)) {
                    SecurePreferenceManager.instance().putString("last_ad_partner", adPartner);
                }
                // Written only once, so it keeps the first campaign URL ever received.
                // removeCompainValue does not clear it.
                if (!SecurePreferenceManager.instance().contains("initiate_utm")) {
                    SecurePreferenceManager.instance().putString("initiate_utm", parameters);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Allows any partner while none is recorded. Otherwise the new index must be at least the
     * recorded one: after "Appsflyer" (3), "Branch" (1) is refused and "Facebook" (5) is allowed.
     * An unlisted name gets -1 and passes only when the recorded one is also unlisted.
     */
    private boolean isAdPartnerAllowed(String partner) {
        String lastAd = SecurePreferenceManager.instance().getString("last_ad_partner", "");
        if (TextUtils.isEmpty(lastAd)) return true;

        int lastIndex = adPartnerPriority.indexOf(lastAd);
        int thisIndex = adPartnerPriority.indexOf(partner);

        return thisIndex >= lastIndex;
    }

    /**
     * Returns the stored campaign URL until its expiry passes, then null. The stored value itself
     * is left in place.
     */
    public String getCampainValue() {
        long due = SecurePreferenceManager.instance().getLong("utm_expiry", -1);
        String values = SecurePreferenceManager.instance().getString("utm", null);
        if (due == -1 || TextUtils.isEmpty(values)) return null;

        Calendar now = Calendar.getInstance();
        Date d1 = now.getTime();
        now.setTimeInMillis(due);
        Date d2 = now.getTime();

        if(d1.after(d2)){
            return  null;
        }else {
            return  values;
        }
    }

    public String getInitiateCampainValue() {
        return  SecurePreferenceManager.instance().getString("initiate_utm", null);
    }

    public boolean hasActivePromoCode(){
        return  hasAnyPromoCode(0);
    }

    /**
     * Stores now plus overlay_expiry hours, falling back to 2 days when the key is missing or not
     * numeric.
     */
    public void recordOverlayUrlExpiryValue(HashMap<String, String> parameters){
        Calendar now = Calendar.getInstance();
        try {
            if (parameters.containsKey("overlay_expiry")) {
                try {
                    int hour = Integer.parseInt(parameters.get("overlay_expiry"));
                    now.add(Calendar.HOUR, hour);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    now.add(Calendar.DATE, 2); // 默认两天
                }
            } else {
                now.add(Calendar.DATE, 2); // 默认两天
            }
            Date date = now.getTime();
            SecurePreferenceManager.instance().putLong("overlay_expiry", date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike isPromoCodeExpired, a missing expiry counts as expired here. An overlay URL saved
     * without an expiry is treated as stale by hasLaunchedOverlay.
     */
    public boolean isOverlayUrlExpired() {
        long due = SecurePreferenceManager.instance().getLong("overlay_expiry",  -1);
        if (due == -1) return true;

        Calendar now = Calendar.getInstance();
        Date d1 = now.getTime();
        now.setTimeInMillis(due);
        Date d2 = now.getTime();

        return d1.after(d2);
    }

    // an expired overlay clears the stored deep links and counts as not launched
    public  boolean hasLaunchedOverlay(){
        // A stale overlay wipes all stored items through remove(), including any promo on the same
        // item, so later promo getters return empty too.
        boolean isOverlayUrlExpired = isOverlayUrlExpired();
        String url = getPromoOverlayUrl();
        if(isOverlayUrlExpired && !TextUtils.isEmpty(url)){
            SecurePreferenceManager.instance().remove("overlay_expiry"); // 过期的时候清除过期时间记录
            remove();
            return false;
        }else {
            return !TextUtils.isEmpty(url);
        }
    }

    public boolean isOverrideNewUser() {
        boolean result = false;
        boolean hasPromoCode  = hasActivePromoCode();
        // hasLaunchedOverlay may clear stored links as a side effect, so getOverrideNewUser can
        // then see no item and return false.
        if(hasPromoCode || hasLaunchedOverlay()){
            boolean overrideNewUser = getOverrideNewUser();
            // True when the link does not ask to override new users, or when it does and this is
            // both the first launch and a new customer.
            if(!overrideNewUser // 没有设置override new user
                    || (PromoOverlayManager.getInstance().isFirstLaunch() && PromoOverlayManager.getInstance().isNewCustomer())
                ){
                result = true;
            }
        }
        return result;
    }


    public boolean isLaunchedOverlayShown() {
        return launchedOverlayShown;
    }

    // 存储加载过的Overlay
    public void saveLaunchedOverlayUrl(String url) {
        // Appends to the history without checking for duplicates; isLaunchedOverlayExisted reads
        // it back.
        if (TextUtils.isEmpty(url)) {
            Logger.error(TAG,"saveLaunchedOverlayUrl--->url==null!");
            return;
        }
        try {
            String textValue = SecurePreferenceManager.instance().getString("lauchedoverlayurl_history",null );
            JSONArray jsonArray = null;
            if (textValue == null || textValue.isEmpty()) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(textValue);
            }
            JSONObject modelJson = new JSONObject();
            modelJson.put("url",url);
            jsonArray.put(modelJson);
            SecurePreferenceManager.instance().putString( "lauchedoverlayurl_history", jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 是否加载过
    public boolean isLaunchedOverlayExisted(String overlayUrl) {
        // Matches URLs case-insensitively, stops at the first hit, and reports it as a tracking
        // event. Unparseable history counts as not found.
        if (TextUtils.isEmpty(overlayUrl)) {
            Logger.error(TAG,"isLaunchedOverlayExisted--->url==null!");
            return false;
        }

        try {
            String textValue = SecurePreferenceManager.instance().getString("lauchedoverlayurl_history",null );

            if (textValue == null || textValue.isEmpty()) {
                return false;
            } else {
                JSONArray jsonArray  = new JSONArray(textValue);
                for (int i = 0 ; i < jsonArray.length() ; i ++){
                    JSONObject modelJson = (JSONObject)jsonArray.opt(i);
                    if(modelJson != null){
                        String url = modelJson.optString("url");
                        if(!TextUtils.isEmpty(url) && url.equalsIgnoreCase(overlayUrl) ){
                            try {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Lunchmeat",
                                        "Android-Deeplink existed!",
                                        "url=" + overlayUrl + ", " + Preference.getInstallID(),
                                        1L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return  true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  false;
    }

    /**
     * process the deep link jump
     */
    public void processDeepLinkJump(Activity parentContext, String className){

        // skip while an active promo overlay has not been shown or applied yet
        PromoOverlayManager  promoOverlayManager = PromoOverlayManager.getInstance();
        // Skips jumping while a promo overlay is due for display and has been neither shown nor
        // applied. This keeps the overlay from being covered by the jump target.
        if (promoOverlayManager.isActiveForDisplay()
                && !promoOverlayManager.hasShownCurrentPromoOverlay()
                && !promoOverlayManager.hasAppliedCurrentPromoOverlay()
                && !promoOverlayManager.hasAppliedPromoOverlayOnCurrentLaunch()
                ) {
            return;

        }

        // Each branch posts its work with a 500 ms delay and acts only when the last activity is a
        // BaseStartActivity. The item is reread inside the runnable, so it reflects the state at
        // run time.
        if( this.getActiveDeepLinkType() == this.DEEPLINK_TYPE_MY_BOOKS){
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                @Override
                public void run() {
                    Activity context = FBYActivity.getLastPossibleActivity();
                    if(context!=null && context instanceof BaseStartActivity){
                        Intent intent = null;
                        // Logged-in users go straight to the projects screen with any subJump
                        // attached. Logged-out users whose link has a subJump are sent to sign-in
                        // with ForwardPage set; the rest open the projects screen.
                        if(Account.hasLogin()){
                            intent = new Intent(NavigationHelper.getCurrentContext(), WDMyProjectsActivity.class);
                            DeepLinkItem  item =  DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                            if( item != null && item.subJump != null && !item.subJump.isEmpty()){
                                intent.putExtra("subjump",item.subJump);
                            }
                            intent.putExtra("show_premadebook_tab", PremadeBooksHelper.getInstance().hasPremadeBooks());
                        }else {
                            DeepLinkItem  item = sharedController().getFirstUnAppliedDeepLink();
                            if(item != null && !TextUtils.isEmpty(item.subJump)){
                                intent = new Intent(NavigationHelper.getCurrentContext(), SigninActivity.class);
                                intent.putExtra("ForwardPage","WDMyProjectsActivity");
                            }else {
                                intent = new Intent(NavigationHelper.getCurrentContext(), WDMyProjectsActivity.class);
                                intent.putExtra("show_premadebook_tab", PremadeBooksHelper.getInstance().hasPremadeBooks());
                            }
                        }
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }
            }, 500);

        } else if (this.getActiveDeepLinkType() == this.DEEPLINK_TYPE_SOCIAL_BOOK) {
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                @Override
                public void run() {
                    BaseActivity context = FBYActivity.getLastPossibleActivity();
                    if(context!=null && context instanceof BaseStartActivity){
                        DeepLinkItem item = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                        // Only a subJump of "instagram", in any case, picks the Instagram source;
                        // anything else, or none, opens the Facebook source.
                        if(item != null && !TextUtils.isEmpty(item.subJump)){
                            if(item.subJump.equalsIgnoreCase("instagram")){
                                HomeFragment.startSelectPhotoForSocialBook(FBYActivity.getLastPossibleActivity(), Source.Instagram);
                            }else {
                                HomeFragment.startSelectPhotoForSocialBook(FBYActivity.getLastPossibleActivity(), Source.Facebook);
                            }
                        }else {
                            HomeFragment.startSelectPhotoForSocialBook(FBYActivity.getLastPossibleActivity(), Source.Facebook);
                        }
                    }
                }
            }, 500);

        } else if (this.getActiveDeepLinkType() == this.DEEPLINK_TYPE_CONTACT_US) {
            // Contact-us links open the feedback fragment on the start activity instead of
            // starting a new activity.
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                @Override
                public void run() {
                    BaseActivity context = FBYActivity.getLastPossibleActivity();
                    if(context instanceof BaseStartActivity){
                        ((BaseStartActivity)FBYActivity.getLastPossibleActivity()).showFeedBackFragment();
                    }
                }
            }, 500);

        }
    }

    // full url of the active deep link, used for tracking
    public String getFullUrlForTracking() {
        // Returns "" rather than null when every item is applied or none exist.
        DeepLinkItem pItem = getFirstUnAppliedDeepLink();
        if (pItem != null) {
            return pItem.deepLinkUrl;
        } else {
            return "";
        }
    }
}

/*
 * Holds the signed-in customer's account as one static JSONObject, mirrored into the "AccountInfo"
 * shared preferences so it survives a restart, and offers getters that read single fields from it
 * with fallback defaults. Each login path (create, password, stored session key, Google or
 * Facebook token) sets the JSON, persists it through saveAccountInfo, rebuilds the address book
 * for the account's email and reports success only after the price table update calls back.
 * Refreshes through updateAccountInfo or updateDirectly replace the JSON but carry over the
 * current session key when the response lacks one. Logout wipes the JSON, the persisted copy, the
 * auto-login key, cached addresses and several helper caches. Most getters treat a null JSON as
 * logged out, and hasLogin() or the isNewTo/isUserBuyOn checks reload it lazily from preferences
 * first.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.devicedata.DeviceDataUtil;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.fplib.LoginState;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.RsaUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.GalleryLoginManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.MultiDataLoader;
import com.zalrolix.wrenda.workflow.pages.account.GoogleSignInHelper;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

import java.io.InputStream;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    /**
     * Captured once when the class loads; if it is null at that moment, saveAccountInfo and
     * loadAccountInfo do nothing and return null for the rest of the process.
     */
    private static Context context = PurpleRainApp.getLastInstance();
    private static final int SP_READ_MODE = Context.MODE_PRIVATE;
    /**
     * In-memory account returned by the server; null means logged out or not yet loaded. Callers
     * assign it before calling saveAccountInfo, because that method reads its getters from this
     * field and not from its argument.
     */
    private static JSONObject json = null;
    /**
     * Address book for the current email, built lazily by loadAddressesByEmail and set back to
     * null on logout so the next account gets a fresh one.
     */
    private static AddressBookHelper mAddressBookHelper;
    /**
     * Set true by requestUpdate and cleared only by broadcastResultOfUpdateAccountInfo.
     */
    public static boolean isDoingUpdate = false;
    /**
     * Makes checkDuplicatedCartID run at most once per process, whatever the outcome of the first
     * call.
     */
    private static boolean isDuplicatedCartIDChecked = false;
    private static boolean isELVChargeBack = false;
    /**
     * Field of the account JSON that carries the session key; the refresh paths copy the current
     * value into a response that lacks it so getSessionKey keeps returning it.
     */
    private static final String kKEY_SESSION_KEY = "sessionKey";

    // response keys
    private static String kResponseResult = "result";
    private static String kResponseMessage = "message";
    public static String kResponseDefValues = "defaultValues";

    public static String kAccountEmail = "email";
    public static String kAccountFreeRemains = "freeNum";
    public static final String kAccountFreeNumMulty = "free_num_multy";
    public static String kAccountBonusFreeCount = "bonusFreeNum";
    public static String kAccountDefPhone = "defaultPhone";
    public static String kAccountRef = "defaultReferId";
    public static final String KAccountPhone = "phone";
    public static String kLastOrderNo = "last_order_no";
    public static String kLastCartIDs = "last_cart_ids";
    public static final String KAccountLastName = "last_name";
    public static final String KAccountFirstName = "first_name";
    public static final String kHasFPAccount = "is_customer_fp";
    public static final String kHasPTAccount = "is_customer_pt";
    public static final String kHasFCAccount = "is_customer_fc";
    public static final String kHasInkAccount = "is_customer_ink";
    public static final String kELVinformaiton = "elv";
    public static final String kelvaccountNumber = "accountNumber";
    public static final String kelvbankLocationId = "bankLocationId";
    public static final String kelvaccountHolderName = "accountHolderName";
    public static final String kelvBankName = "bankName";
    public static final String kelvBankLocation = "bankLocation";
    public static final String kelvrechargeagreement_id = "recharge_agreement_id";
    public static final String kHasGiftAccount = "is_customer_fg";
    public static final String kBuyOnPT = "pt_purchase_count";
    public static final String kBuyOnPB = "pb_purchase_count";
    public static final String kBuyOnFP = "fp_purchase_count";
    public static final String kBuyOnFC = "fc_purchase_count";
    public static final String kBuyOnINK = "ink_purchase_count";
    public static final String kBuyOnGift = "gift_purchase_count";
    public static final String kEmailVerifyStatus = "email_verify_status";

    public static final String kABTest = "ab_test";
    public static final String kABTestSelectBookFreeRed = "free_text_experiment";
    public static final String kABTestSelectBookFreeRedV2 = "free_text_experiment_v2";
    public static final String kMydealsDrawerEnable = "mydeals_drawer_enable";
    public static final String kShouldShowHolidayCard = "holiday_card_enable";
    public static final String kIsHolidayCardOrderedThisYear = "is_holiday_card_ordered_this_year";
    //invite & earn for a/b test
    public static final String KABTestInviteEarn = "invite_earn";

    //invite & earn
    public static final String kFBYAccountInviteCode = "invite_code";
    public static final String kFBYAccountEarnedBonus = "share_earn_num";
    /**
     * Set from the response's "ospo" field only when that field is non-empty, so an earlier value
     * survives a response without it; both URL fields are cleared by saveAccountInfo(null).
     */
    public static String SELECT_BOOK_PO_URL;
    public static String SELECT_BOOK_PO_URL_DISPLAYED;

    /**
     * Loaded lazily by encryptEmail from a raw resource; it stays null when loading fails, so the
     * next call tries again.
     */
    private static PublicKey publicKey = null;

    /**
     * Result hook for the try* methods; the success callbacks receive the raw server response, and
     * failures receive whatever the API layer passes on, which may be its error JSON.
     */
    public interface AccountAPICallback {
        void onSuccess(JSONObject resp);

        void onFailed(JSONObject resp);
    }

    /**
     * Creates the account and treats the server reply as a login. The order matters: json is
     * assigned first so loadAddressesByEmail and saveAccountInfo read the new email, and the
     * caller's onSuccess fires only after DeveloperPreferences has updated the price table.
     */
    public static void tryCreateAccount(String firstName, String lastName, final String email, String password, String phone, String country, String language, final AccountAPICallback accountAPICallback) {

        PhotoBookAPI.getsInstance().accountCreate(email, password, firstName, lastName, phone, country, language, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(final JSONObject resp) {
                json = resp;
                // Resets the remembered payment method to -1, the same "none" value
                // clearLocalInstanceInfo writes, so a new account does not inherit the previous
                // user's choice.
                SecurePreferenceManager.instance().putInt("payment_remeber_pay_method", -1);
                loadAddressesByEmail();
                saveAccountInfo(resp);

                AorBTestHelper.sharedInstance().setUserAttributes();
                // Stores the session key for later auto-login; setAutoLoginSessionKey ignores an
                // empty key, so a reply without one leaves the stored value as it was.
                setAutoLoginSessionKey(getSessionKey());

                // The caller is told about success inside this listener and not before, so screens
                // opened on success already see the updated prices.
                updatePriceTable(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        if (accountAPICallback != null)
                            accountAPICallback.onSuccess(resp);
                    }
                });
            }
            @Override
            public void onFailed(JSONObject object) {
                // Failure only drops the in-memory account; the persisted AccountInfo entry is not
                // touched by this path, so a later hasLogin() can reload it.
                updateFailMessage(object);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(object);
                }
            }
        });
    }

    /**
     * Called on every failed account request; it nulls the in-memory JSON and ignores its
     * argument.
     */
    private static void updateFailMessage(JSONObject object) {
        json = null;
    }

    /**
     * Password login. Unlike account creation, it also fills the address book from the response's
     * "addresses" array and refreshes premade books; A/B user attributes are set right away, while
     * the caller's onSuccess waits for the price table update.
     */
    public static void tryLogin(String email, String password, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().accountVerify(email, password, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(final JSONObject resp) {
                json = resp;
                saveAccountInfo(resp);
                // Resets or creates the address helper for the email now in json; the next two
                // lines fill that book from the response and persist it.
                loadAddressesByEmail();
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();
                setAutoLoginSessionKey(getSessionKey());
                // Cached premade books are loaded first, then the list is queried again so it
                // reflects the new account.
                PremadeBooksHelper.getInstance().loadCachedPremadeBooks();
                PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);

                updatePriceTable(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        if (accountAPICallback != null)
                            accountAPICallback.onSuccess(resp);
                    }
                });

                AorBTestHelper.sharedInstance().setUserAttributes();
            }
            @Override
            public void onFailed(JSONObject object) {
                updateFailMessage(object);
                if (accountAPICallback != null)
                    accountAPICallback.onFailed(object);
            }
        });
    }

    /**
     * Logs in again with a stored email and session key. The flow matches tryLogin except that it
     * neither rewrites the auto-login session key nor refreshes premade books.
     */
    public static void tryAutoLogin(String email, String sessionKey, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().generateSessionKey(email, sessionKey, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(final JSONObject resp) {
                json = resp;
                saveAccountInfo(resp);
                loadAddressesByEmail();
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();

                updatePriceTable(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        if (accountAPICallback != null)
                            accountAPICallback.onSuccess(resp);
                    }
                });

                AorBTestHelper.sharedInstance().setUserAttributes();
            }
            @Override
            public void onFailed(JSONObject object) {
                updateFailMessage(object);
                if (accountAPICallback != null)
                    accountAPICallback.onFailed(object);
            }
        });
    }

    /**
     * Same flow as tryAutoLogin, but the session key is exchanged through FreePrintsApi, and the
     * reply is handled just like a PhotoBookAPI login reply.
     */
    public static void tryAutoLoginWithFcInfo(String email, String sessionKey, final AccountAPICallback accountAPICallback) {
        FreePrintsApi.getsInstance().generateSessionKey(email, sessionKey, new FreePrintsApi.ResponseCallback() {
            @Override
            public void onSuccess(final JSONObject resp) {
                json = resp;
                saveAccountInfo(resp);
                loadAddressesByEmail();
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();

                updatePriceTable(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        if (accountAPICallback != null)
                            accountAPICallback.onSuccess(resp);
                    }
                });

                AorBTestHelper.sharedInstance().setUserAttributes();
            }
            @Override
            public void onFailed(JSONObject object) {
                updateFailMessage(object);
                if (accountAPICallback != null)
                    accountAPICallback.onFailed(object);
            }
        });
    }

    /**
     * Google sign-in: the token and profile fields are passed on in the order
     * loginUsingGoogleToken expects (userId and token before email), and success is handled like a
     * password login, including storing the auto-login key.
     */
    public static void tryLoginUsingGoogleSignToken(String email, String userId, String token, String firstName, String lastName, String address, String language, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().loginUsingGoogleToken(userId, token, email, firstName, lastName, address, language, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(final JSONObject resp) {
                json = resp;
                saveAccountInfo(resp);
                loadAddressesByEmail();
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();
                setAutoLoginSessionKey(getSessionKey());
                PremadeBooksHelper.getInstance().loadCachedPremadeBooks();
                PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
                AorBTestHelper.sharedInstance().setUserAttributes();

                updatePriceTable(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        if (accountAPICallback != null)
                            accountAPICallback.onSuccess(resp);
                    }
                });
            }

            @Override
            public void onFailed(JSONObject object) {
                updateFailMessage(object);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(object);
                }
            }
        });
    }

    /**
     * Facebook sign-in: the arguments are passed to loginUsingFacebookToken in its own order
     * (token, firstName, userId, email, ...), and success is handled like the Google path.
     */
    public static void tryLoginUsingFacebookToken(String email, String userId, String token, String firstName, String lastName, String address, String language, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().loginUsingFacebookToken(token, firstName, userId, email, lastName, address, language, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(final JSONObject resp) {
                json = resp;
                saveAccountInfo(resp);
                loadAddressesByEmail();
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();
                setAutoLoginSessionKey(getSessionKey());
                PremadeBooksHelper.getInstance().loadCachedPremadeBooks();
                PremadeBooksHelper.getInstance().queryPremadeBooksList(null, true);
                AorBTestHelper.sharedInstance().setUserAttributes();

                updatePriceTable(new IDeveloperPreferencesListener() {
                    @Override
                    public void dataReadyNow() {
                        if (accountAPICallback != null)
                            accountAPICallback.onSuccess(resp);
                    }
                });
            }

            @Override
            public void onFailed(JSONObject object) {
                updateFailMessage(object);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(object);
                }
            }
        });
    }

    /**
     * Redeems an invite code. The reply replaces the account JSON and is persisted, but the
     * address book, auto-login key and price table are not refreshed, and the caller is told about
     * success at once.
     */
    public static void inviteAndEarnWithEmail(String email, String inviteCode, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().inviteAndEarn(email, inviteCode, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(final JSONObject resp) {
                try {
                    String sessionKey = resp != null ? resp.optString(kKEY_SESSION_KEY) : null;
                    // Carry-over rule: if the reply has no sessionKey and one is currently held,
                    // for example "k1", the reply gets "k1" written in before it replaces json; if
                    // neither has one, nothing is added.
                    if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
                        resp.put(kKEY_SESSION_KEY, getSessionKey());
                    }
                    json = resp;
                    saveAccountInfo(resp);
                    if (accountAPICallback != null) {
                        accountAPICallback.onSuccess(resp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(JSONObject object) {
                updateFailMessage(object);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(object);
                }
            }
        });
    }

    /**
     * Keeps the dying session key under "expired_sessionkey" before logout erases it, and records
     * session expiry as the reason the cart changed.
     */
    public static void logoutBySessionExpired() {
        if (!TextUtils.isEmpty(getSessionKey())) {
            SecurePreferenceManager.instance().putString("expired_sessionkey", getSessionKey());
        }
        AnalyticsTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_SESSIONEXPIRED);
        logout();
    }

    /**
     * Same steps as logoutBySessionExpired, but records a user logout as the cart change reason.
     */
    public static void logoutByUser() {
        if (!TextUtils.isEmpty(getSessionKey())) {
            SecurePreferenceManager.instance().putString("expired_sessionkey", getSessionKey());
        }
        AnalyticsTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT);
        logout();
    }

    /**
     * Records the locale-change reason even when nobody is logged in, then returns early in that
     * case; hasLogin() may reload the persisted account first.
     */
    public static void logoutByUserByLocale() {
        AnalyticsTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT_LOCALE);
        if (!Account.hasLogin()) {
            return;
        }
        logout();
    }

    /**
     * Order matters: sendLogoutToServer needs the session key from json, so it must run before
     * json is nulled. Then the persisted account, cached shipping and payment fields and the
     * auto-login key are cleared, followed by the address book, gallery sources, premade books and
     * cart extras.
     */
    private static void logout() {
        sendLogoutToServer();
        json = null;
        saveAccountInfo(null);
        clearLocalInstanceInfo();
        removeAutoLoginSessionKey();
        // clear latest status.
        SweepstakesDrawerHelper.INSTANCE.updateJson(null);
        // Clearing the sweepstakes JSON and turning the GIF flag back on returns the drawer to its
        // logged-out state.
        SweepstakesDrawerHelper.INSTANCE.setShowGifSweepstakes(true);
        DeviceDataUtil.setBrainTreeCorrelationId("");
        // The Google sign-out helper runs only when GoogleAPIProvider reports no sign-in status.
        if (!GoogleAPIProvider.getSignStatus()) {
            GoogleSignInHelper.logoutByUser(FBYActivity.getLastPossibleActivity());
        }

        // The helper is cleared and then dropped, so getAddressBook builds a new one for the next
        // account; any failure is only printed so logout carries on.
        try {
            if (mAddressBookHelper != null) {
                mAddressBookHelper.clear();
            }
            mAddressBookHelper = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gallery sign-out is guarded separately, so a failure there does not stop the cart and
        // premade-book clean-up below.
        try {
            GalleryLoginManager.getInstance().signOutAllSource();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PremadeBooksHelper.getInstance().clearAllDatas();
        PBCart.getInstance().removeShippingAddress();
        PBCart.getInstance().clearMarketCollectScreen();
        // Local broadcast so listeners of "action.refresh_8x11_sale" redraw for the logged-out
        // state.
        Intent intent = new Intent("action.refresh_8x11_sale");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    /**
     * Blanks the cached shipping address and payment fields by writing empty strings (and -1 for
     * the reference and pay method) rather than removing the keys; the language id is removed only
     * for the IE and AT locales.
     */
    public static void clearLocalInstanceInfo() {
        SecurePreferenceManager.instance().putString("shippingaddress_first_name", "");
        SecurePreferenceManager.instance().putString("shippingaddress_last_name", "");

        SecurePreferenceManager.instance().putString("shippingaddress_address_line1", "");
        SecurePreferenceManager.instance().putString("shippingaddress_address_via", "");
        SecurePreferenceManager.instance().putString("shippingaddress_address_numerocivico", "");
        SecurePreferenceManager.instance().putString("shippingaddress_address_line2", "");
        SecurePreferenceManager.instance().putString("shippingaddress_address_line3", "");
        SecurePreferenceManager.instance().putString("shippingaddress_address_line4", "");

        SecurePreferenceManager.instance().putString("shippingaddress_city", "");
        SecurePreferenceManager.instance().putString("shippingaddress_county", "");
        SecurePreferenceManager.instance().putString("shippingaddress_state", "");
        SecurePreferenceManager.instance().putInt("shippingaddress_reference", -1);
        SecurePreferenceManager.instance().putString("shippingaddress_zipcode", "");
        SecurePreferenceManager.instance().putString("shippingaddress_phone", "");

        SecurePreferenceManager.instance().putInt("payment_remeber_pay_method", -1);
        SecurePreferenceManager.instance().putString("payment_credit_number", "");
        SecurePreferenceManager.instance().putString("payment_credit_expiration_date", "");
        SecurePreferenceManager.instance().putString("referralOther", "");

        if (CountryLocale.isIE() || CountryLocale.isAT()) {
            SecurePreferenceManager.instance().remove("shippingaddress_language_id");
        }

        SecurePreferenceManager.instance().remove(Account.getEmail() + "crafty_original_select_data");

        // clear banners data
        SecurePreferenceManager.instance().remove("banners_on_order_page");
        // Banner caches are removed so the next account fetches its own.
        SecurePreferenceManager.instance().remove("banners_on_contact_page");
    }

    // Account related
    public static void saveAccountInfo(JSONObject obj) {
        // Persists the account, or erases it when obj is null, and pushes the derived state to
        // other components. Everything after the commit reads the static json through the getters,
        // so callers assign json before calling; with json null the getters return null and
        // downstream values are cleared.
        if (context == null) {
            return;
        }

        // LoginState mirrors whether an account object was given, set before anything else.
        LoginState.setHasLogin(obj != null);

        if (obj != null) {
            String poUrl = obj.optString("ospo");
            if (!TextUtils.isEmpty(poUrl)) {
                SELECT_BOOK_PO_URL = obj.optString("ospo");
            }
        }
        SharedPreferences p = context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        if (obj == null) {
            edit.remove("json");
            SELECT_BOOK_PO_URL_DISPLAYED = null;
            SELECT_BOOK_PO_URL = null;
        } else {
            edit.putString("json", obj.toString());
        }
        // commit() writes synchronously, so an immediate loadAccountInfo sees the new value.
        edit.commit();

        // Analytics user id is updated only when customer_base_id is present; on logout it is left
        // unchanged.
        if (Account.getBaseId() != null) {
            AmplitudeTracker.setUserId(Account.getBaseId());
        }
        // AppConfig receives the current session key, which is null after logout.
        AppConfig.setSessionKey(getSessionKey());

        // Saved sign-in form values and the upgrade shipping entry are dropped on every save,
        // login and logout alike.
        SecurePreferenceManager.instance().remove("Sign_page_name");
        SecurePreferenceManager.instance().remove("Sign_page_password");
        //Clear the upgrade shipping address when login.
        SecurePreferenceManager.instance().remove("pament_upgrade_shipping");

        // If user logined, modify the value of select_photo_first_launch to false
        if (Account.isReturningUser()) {
            // A user with a non-empty last_order_no counts as returning, and the first-launch flag
            // for photo selection is turned off for them.
            SecurePreferenceManager.instance().putBoolean("select_photo_first_launch", false);
        }
        // The encrypted email is written only when pref_autologin has no "email" entry yet;
        // afterwards only setAutoLoginSessionKey overwrites it. If encryption fails, the editor
        // still commits with nothing added.
        SharedPreferences spgaencryptemail = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE);
        boolean containsKey = spgaencryptemail.contains("email");
        if (!containsKey) {
            SharedPreferences.Editor spgaencryptemailEdit = spgaencryptemail.edit();
            if (!TextUtils.isEmpty(getEmail())) {
                String encryptEmail = encryptEmail(getEmail());
                if (!TextUtils.isEmpty(encryptEmail)) {
                    spgaencryptemailEdit.putString("email", encryptEmail);
                }
            }
            spgaencryptemailEdit.commit();
        }

        //update user info for mydeals
        MyDealsHelper mydealsHelper = MyDealsHelper.getInstance();
        // MyDeals receives the session key and name fields from the current json, all null after
        // logout.
        mydealsHelper.setUserInfo(Account.getSessionKey(), null, Account.getAccountFirstName(),
                Account.getEmail(), Account.getAccountLastName());

        // update A/B test result
        if (obj != null) {
            // Each ab_test entry becomes a user property named "ABTest.<key>". A string value is
            // used as is, and an object contributes its "ab_result": {"invite_earn":"B"} gives
            // "ABTest.invite_earn" = "B", and {"x":{"ab_result":"A"}} gives "ABTest.x" = "A".
            // Other value types are skipped.
            JSONObject jsonObject = obj.optJSONObject(kABTest);
            if (jsonObject != null) {
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object testValue = jsonObject.opt(key);
                    if (testValue instanceof String) {
                        AmplitudeValueHelper.setUserProperty("ABTest." + key, (String) testValue);
                    } else if (testValue instanceof JSONObject) {
                        AmplitudeValueHelper.setUserProperty("ABTest." + key, ((JSONObject) testValue).optString("ab_result"));
                    }

                }
            }
        }
    }

    /**
     * Reads the persisted account. A missing entry falls back to the empty string, which does not
     * parse as a JSON object, so a logged-out state returns null and also reports that parse
     * exception.
     */
    public static JSONObject loadAccountInfo() {
        if (context == null) {
            return null;
        }

        SharedPreferences p = context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        try {
            return new JSONObject(p.getString("json", ""));
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
            return null;
        }
    }

    /**
     * Returns customer_base_id as a string, or null when it is missing or JSON null.
     */
    public static String getBaseId() {
        String DBID = null;
        if (json != null && !json.isNull("customer_base_id")) {
            try {
                DBID = json.getString("customer_base_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return DBID;
    }

    /**
     * Replaces defaultValues in memory only; the change reaches preferences on the next
     * saveAccountInfo. hasLogin() may first reload the persisted account.
     */
    public static void updateShippingAddress(JSONObject newRefence) {
        if (hasLogin()) {
            try {
                json.put(kResponseDefValues, newRefence);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the remaining free count in memory only; the value is not persisted here.
     */
    public static void updateFreeCount(int freeCount) {
        if (json == null) return;
        try {
            json.put(kAccountFreeRemains, freeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same in-memory-only update for the bonus free count.
     */
    public static void updateBonusFreeCount(int bonusFreeCount) {
        if (json == null) return;
        try {
            json.put(kAccountBonusFreeCount, bonusFreeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The lazy-load entry point: a null json is reloaded from preferences and the address book is
     * rebuilt for the reloaded email. Returns whether an account is now held.
     */
    public static boolean hasLogin() {
        if (json == null) {
            json = loadAccountInfo();
            loadAddressesByEmail();
        }
        return (json != null);
    }

    /**
     * Fills the address book from the account JSON only while it is empty, so addresses already
     * loaded are not overwritten.
     */
    public static void loadAddressesFromAccountJson() {
        if (json != null && !hasAddress()) {
            getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
        }
    }

    /**
     * Starts from the controller's default free number; if an account is held but freeNum is
     * missing or not an int, getInt throws and the default is kept.
     */
    public static int getFreeCount() {
        int i = SizeTypeController.sharedController().getDefaultFreeNum();
        if (json != null) {
            try {
                i = json.getInt(kAccountFreeRemains);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    public static boolean isMyDealsFromDrawerEnabled() {
        if (json != null) {
            return AppUtils.optBoolean(json, kMydealsDrawerEnable, false);
        }
        return false;
    }

    /**
     * Walks social_usage -> lower-cased source title -> categoryID, where each key is a "yyyy-MM"
     * month. The result maps the first day of that month at local midnight, in epoch milliseconds,
     * to the stored string. Keys that do not parse are skipped, and any missing level gives an
     * empty map.
     */
    public static Map<Long, String> getPrintedMonthsData(Source from, String categoryID) {
        Map<Long, String> printedMonthsData = new HashMap<>();

        if (json != null) {
            JSONObject socialUsage = json.optJSONObject("social_usage");
            if (socialUsage != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
                String fromStr = from.getTitle().toLowerCase();
                JSONObject fromObj = socialUsage.optJSONObject(fromStr);
                if (fromObj != null) {
                    JSONObject categoryObj = fromObj.optJSONObject(categoryID);
                    if (categoryObj != null) {
                        Iterator<String> keys = categoryObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = categoryObj.optString(key);
                            try {
                                Date date = formatter.parse(key);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);

                                printedMonthsData.put(calendar.getTime().getTime(), value);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return printedMonthsData;
    }

    /**
     * share_earn_num, or 0 when no account is held or the field is missing.
     */
    public static int getEarnedFreedCount() {
        if (json != null) {
            try {
                return json.getInt(kFBYAccountEarnedBonus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Compares the size of the last entry in last_order_info.products with the given type,
     * whatever the type is. For example, products ["8x8hard", "5x7soft"] maps "5x7soft" to
     * SmallSoft. A missing object or array makes getJSON* throw, and false is returned.
     */
    public static boolean isLastOrderSmallHard(PhotoBook.PrintType type) {
        boolean ret = false;
        if (json != null) {
            try {
                JSONObject lastOrderJSON = json.getJSONObject("last_order_info");
                if (lastOrderJSON != null) {
                    JSONArray lastProducts = lastOrderJSON.getJSONArray("products");
                    if (lastProducts != null && lastProducts.length() > 0) {
                        String lastOrderSize = lastProducts.getString(lastProducts.length() - 1);
                        ret = (getPrintSizeBySizeCode(lastOrderSize) == type);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Substring checks run in order, so "5x7soft" must be tested before "5x7", which it also
     * contains. A code that matches none of the sizes maps to SmallSoft.
     */
    private static PhotoBook.PrintType getPrintSizeBySizeCode(String sizeCode) {
        if (sizeCode.contains("5x7soft")) {
            return PhotoBook.PrintType.SmallSoft;
        } else if (sizeCode.contains("5x7")) {
            return PhotoBook.PrintType.SmallHard;
        } else if (sizeCode.contains("8x11")) {
            return PhotoBook.PrintType.LargeHard;
        } else if (sizeCode.contains("6x6")) {
            return PhotoBook.PrintType.SquareSmallSoft;
        } else if (sizeCode.contains("8x8")) {
            return PhotoBook.PrintType.SquareSmallHard;
        } else if (sizeCode.contains("12x12")) {
            return PhotoBook.PrintType.SquareLargeHard;
        }

        // default to small-soft
        return PhotoBook.PrintType.SmallSoft;
    }

    /**
     * Returns the email, or null when there is no account or the field is absent or JSON null.
     */
    public static String getEmail() {
        String email = null;
        if (json != null && !json.isNull(kAccountEmail)) {
            try {
                email = json.getString(kAccountEmail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return email;
    }


    /**
     * Blanks an existing last_order_no in memory, which makes isReturningUser() false until the
     * account is reloaded or refreshed.
     */
    public static void setLastOrderNo() {
        if (json != null && !json.isNull(kLastOrderNo)) {
            try {
                json.put(kLastOrderNo, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null when the field is absent or JSON null; an empty string is returned as is.
     */
    public static String getLastOrderNo() {
        String orderNo = null;
        if (json != null && !json.isNull(kLastOrderNo)) {
            try {
                orderNo = json.getString(kLastOrderNo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return orderNo;
    }

    /**
     * Always returns a list, empty when there is no account or last_cart_ids is missing.
     */
    public static ArrayList<String> getLastCartIDs() {
        ArrayList<String> ret = new ArrayList<String>();

        if (json != null && !json.isNull(kLastCartIDs)) {
            try {
                JSONArray lastCartIDs = json.optJSONArray(kLastCartIDs);
                for (int i = 0; i < lastCartIDs.length(); i++) {
                    ret.add(lastCartIDs.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * True when the current order guid equals any of last_cart_ids, ignoring case, for example
     * "ABC" against "abc".
     */
    public static boolean isDuplicatedCartID() {
        boolean ret = false;
        ArrayList<String> lastCartIDs = getLastCartIDs();

        if (lastCartIDs != null && lastCartIDs.size() > 0) {
            String guid = OrderManager.getInstance().getGuid();
            for (String cartID : lastCartIDs) {
                if (guid.equalsIgnoreCase(cartID)) {
                    return true;
                }
            }
        }

        return ret;
    }

    /**
     * The once-only flag is set before the login check, so a first call made while logged out also
     * suppresses every later check. A match clears the cart with a duplicated-cart reason, and the
     * checkout-clicked flag is reset in every case that gets this far.
     */
    public static void checkDuplicatedCartID() {
        if (isDuplicatedCartIDChecked) {
            return;
        }

        isDuplicatedCartIDChecked = true;

        if (!Account.hasLogin()) {
            return;
        }

        if (!isDuplicatedCartID()) {
            return;
        }

        try {
            AnalyticsTracker.getInstance().saveCartChangedParams(PBCart.getInstance().getGuid(),
                    AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
            PBCart.getInstance().clear(PBCart.OrderClearType.Default);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PBCart.setCheckoutClicked(false);
        }
    }

    /**
     * Returning means last_order_no is non-empty.
     */
    public static boolean isReturningUser() {
        return !TextUtils.isEmpty(getLastOrderNo());
    }

    /**
     * is_customer_fp is read as an int; a value of 0, or a missing or unreadable field, means new.
     */
    public static boolean isNewToFP() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int kIsNewToFP = 0;

        if (json != null && !json.isNull(kHasFPAccount)) {
            try {
                kIsNewToFP = json.getInt(kHasFPAccount);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                kIsNewToFP = 0;
            }
        }

        return (kIsNewToFP == 0);
    }

    /**
     * Same rule as isNewToFP, applied to is_customer_pt.
     */
    public static boolean isNewToPT() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int kIsNewToPT = 0;

        if (json != null && !json.isNull(kHasPTAccount)) {
            try {
                kIsNewToPT = json.getInt(kHasPTAccount);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                kIsNewToPT = 0;
            }
        }

        return (kIsNewToPT == 0);
    }

    /**
     * New unless is_customer_fc reads as true, with false as the fallback.
     */
    public static boolean isNewToFC() {
        if (json == null) {
            json = loadAccountInfo();
        }

        return !AppUtils.optBoolean(json, kHasFCAccount, false);
    }

    public static boolean isNewToGift() {
        if (json == null) {
            json = loadAccountInfo();
        }

        return !AppUtils.optBoolean(json, kHasGiftAccount, false);
    }

    public static boolean isNewToInk() {
        if (json == null) {
            json = loadAccountInfo();
        }

        return !AppUtils.optBoolean(json, kHasInkAccount, false);
    }

    /**
     * True only when pt_purchase_count is a positive int; a missing or unreadable value counts as
     * 0.
     */
    public static boolean isUserBuyOnPT() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int kIPTPurchaseCount = 0;

        if (json != null && !json.isNull(kBuyOnPT)) {
            try {
                kIPTPurchaseCount = json.getInt(kBuyOnPT);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                kIPTPurchaseCount = 0;
            }
        }

        return (kIPTPurchaseCount > 0);
    }

    /**
     * Same positive-count rule for pb_purchase_count.
     */
    public static boolean isUserBuyOnPB() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int kPBPurchaseCount = 0;

        if (json != null && !json.isNull(kBuyOnPB)) {
            try {
                kPBPurchaseCount = json.getInt(kBuyOnPB);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                kPBPurchaseCount = 0;
            }
        }

        return (kPBPurchaseCount > 0);
    }

    /**
     * Same positive-count rule for fp_purchase_count.
     */
    public static boolean isUserBuyOnFP() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int kFPPurchaseCount = 0;

        if (json != null && !json.isNull(kBuyOnFP)) {
            try {
                kFPPurchaseCount = json.getInt(kBuyOnFP);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                kFPPurchaseCount = 0;
            }
        }

        return (kFPPurchaseCount > 0);
    }

    /**
     * Same positive-count rule for ink_purchase_count.
     */
    public static boolean isUserBuyOnInk() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int InkPurchaseCount = 0;

        if (json != null && !json.isNull(kBuyOnINK)) {
            try {
                InkPurchaseCount = json.getInt(kBuyOnINK);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                InkPurchaseCount = 0;
            }
        }

        return (InkPurchaseCount > 0);
    }

    /**
     * Same positive-count rule for fc_purchase_count.
     */
    public static boolean isUserBuyOnFcuk() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int fcukPurchaseCount = 0;

        if (json != null && !json.isNull(kBuyOnFC)) {
            try {
                fcukPurchaseCount = json.getInt(kBuyOnFC);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                fcukPurchaseCount = 0;
            }
        }

        return (fcukPurchaseCount > 0);
    }

    /**
     * Same positive-count rule for gift_purchase_count.
     */
    public static boolean isUserBuyOnGift() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int GiftPurchaseCount = 0;

        if (json != null && !json.isNull(kBuyOnGift)) {
            try {
                GiftPurchaseCount = json.getInt(kBuyOnGift);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                GiftPurchaseCount = 0;
            }
        }

        return (GiftPurchaseCount > 0);
    }

    /**
     * Null when no account is held or cc_num is missing, because getString throws in that case.
     */
    public static String getCCNumber() {
        String number = null;
        if (json != null) {
            try {
                number = json.getString("cc_num");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    /**
     * True only when both recharge_agreement_id and cc_num exist and are non-empty; if either is
     * missing, getString throws and false is returned.
     */
    public static boolean getRememberForUser() {
        boolean defaultValue = false;
        if (json != null) {
            try {
                String agreementID = json.getString("recharge_agreement_id");
                String ccNum = json.getString("cc_num");
                if (!agreementID.isEmpty() && !ccNum.isEmpty()) {
                    defaultValue = true;
                }
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                defaultValue = false;
            }
        }
        return defaultValue;
    }

    /**
     * remembered_for_user flag, false when absent or when no account is held.
     */
    public static boolean getRememberSwitchValue() {
        if (json != null) {
            return AppUtils.optBoolean(json, "remembered_for_user", false);
        }

        return false;
    }

    /**
     * Returns "" rather than null when no agreement id is stored.
     */
    public static String getRechargeAgreementId() {
        String rechargeAgreementId = "";
        if (json != null && !json.isNull(kelvrechargeagreement_id)) {
            try {
                rechargeAgreementId = json.getString(kelvrechargeagreement_id);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
        return rechargeAgreementId;
    }

    /**
     * Reads defaultValues.defaultReferId; null when either level is missing.
     */
    public static String getShippingAccountRef() {
        String defaultAccountRef = null;
        if (json != null && !json.isNull(kResponseDefValues)) {
            try {
                defaultAccountRef = json.getJSONObject(kResponseDefValues).getString(kAccountRef);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
        return defaultAccountRef;
    }

    /**
     * Get the account lastname
     *
     * @return String
     */
    public static String getAccountLastName() {
        // Null when the field is absent or JSON null.
        String lastname = null;
        if (json != null && !json.isNull(KAccountLastName)) {
            try {
                lastname = json.getString(KAccountLastName);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
        return lastname;
    }

    /**
     * Get the account firstname
     *
     * @return String
     */
    public static String getAccountFirstName() {
        // Null when the field is absent or JSON null.
        String firstname = null;
        if (json != null && !json.isNull(KAccountFirstName)) {
            try {
                firstname = json.getString(KAccountFirstName);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
        return firstname;
    }

    /**
     * The IN locale reads the top-level phone field; every other locale reads
     * defaultValues.defaultPhone. Null when the chosen field is missing.
     */
    public static String getAccountPhoneNumber() {
        if (CountryLocale.isIN()) {
            if (json != null && !json.isNull(KAccountPhone)) {
                try {
                    return json.getString(KAccountPhone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (json != null && !json.isNull(kResponseDefValues)) {
                try {
                    return json.getJSONObject(kResponseDefValues).getString(kAccountDefPhone);
                } catch (Exception e) {
                    PhotoBookLogger.sendExceptionToGA(e);
                }
            }
        }

        return null;
    }

    /**
     * Null when no account is held or invite_code is missing.
     */
    public static String getInviteCode() {
        String inviteCode = null;
        if (json != null) {
            try {
                inviteCode = json.getString(kFBYAccountInviteCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return inviteCode;
    }

    /**
     * Maps email_verify_status to a code: "email_verify_needed" gives 1, "email_verify_sent" gives
     * 2, and anything else, including a missing field, gives 0.
     */
    public static int getEmailStatus() {
        int status = 0;
        if (json != null && !json.isNull(kEmailVerifyStatus)) {
            String strStatus = json.optString(kEmailVerifyStatus);
            if (!TextUtils.isEmpty(strStatus)) {
                if ("email_verify_needed".equals(strStatus)) {
                    status = 1;
                } else if ("email_verify_sent".equals(strStatus)) {
                    status = 2;
                }
            }
        }
        return status;
    }

    /**
     * Refresh without a callback.
     */
    public static void requestUpdate() {
        requestUpdate(null);
    }

    /**
     * Asks MultiDataLoader for the "customer" data set and marks isDoingUpdate. Without an account
     * it fails at once with a null response and sends no broadcast. If starting the request
     * throws, a failed-update broadcast goes out and the callback still gets onSuccess with the
     * cached json.
     */
    public static void requestUpdate(final PhotoBookAPI.APICallBack apiCallBack) {
        if (json == null) {
            if (apiCallBack != null) {
                apiCallBack.onFailed(null);
            }
            return;
        }

        try {
            Logger.debug("remaincount", "Account.update()");
            isDoingUpdate = true;

            List<String> apiList = new ArrayList<String>();
            apiList.add("customer");

            MultiDataLoader.getInstance().getMultiDataAsync(false, false, apiList, apiCallBack);

        } catch (Exception e) {
            broadcastResultOfUpdateAccountInfo(false);
            e.printStackTrace();
            PhotoBookLogger.error(e.toString());

            if (apiCallBack != null) {
                apiCallBack.onSuccess(json);
            }
        }
    }

    /**
     * Hands the response to updateAccountInfo.
     */
    public static void onUpdateSuccess(JSONObject response) {
        updateAccountInfo(response);
    }

    /**
     * Shows the server's message as a short toast.
     */
    public static void onUpdateFailed(JSONObject response) {
        SafeToast.makeText(context, response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepts a fresh account object only when its email matches the held one, ignoring case, so a
     * reply for another account is ignored. It carries over the session key, reloads and saves
     * addresses, then persists the object; any error is only logged.
     */
    public static void updateDirectly(JSONObject resp) {
        if (json != null && resp != null) {
            try {
                String email = getEmail();
                String respEmail = resp.getString(kAccountEmail);
                if (email.equalsIgnoreCase(respEmail)) {
                    String sessionKey = resp.optString(kKEY_SESSION_KEY);
                    if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
                        resp.put(kKEY_SESSION_KEY, getSessionKey());
                    }

                    json = resp;
                    getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                    getAddressBook().save();
                    getAllAddresses();
                    saveAccountInfo(json);

                    AorBTestHelper.sharedInstance().setUserAttributes();
                }
            } catch (Exception e) {
                PhotoBookLogger.error(e.toString());
            }
        }
    }

    /**
     * Requests a password reset. Success leaves the account untouched, while failure goes through
     * updateFailMessage and drops the in-memory account.
     */
    public static void tryResetPassword(String email, final AccountAPICallback accountAPICallback) {
        PhotoBookAPI.getsInstance().forgetPasword(email, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(final JSONObject obj) {
                if (accountAPICallback != null) {
                    accountAPICallback.onSuccess(obj);
                }
            }

            @Override
            public void onFailed(JSONObject object) {
                updateFailMessage(object);
                if (accountAPICallback != null) {
                    accountAPICallback.onFailed(object);
                }
            }
        });
    }

    /**
     * Creates the helper for the current email, or clears the existing one and reloads it for that
     * email. Exceptions are only printed, so the helper may stay null.
     */
    private static void loadAddressesByEmail() {
        try {
            if (mAddressBookHelper == null) {
                mAddressBookHelper = new AddressBookHelper(getEmail());
            } else {
                mAddressBookHelper.clear();
                mAddressBookHelper.loadByEmail(getEmail());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when a helper exists; errors are printed.
     */
    private static void getAllAddresses() {
        try {
            if (mAddressBookHelper != null) {
                mAddressBookHelper.getAllAddresses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the helper on first use; it can still return null if construction threw.
     */
    public static AddressBookHelper getAddressBook() {
        if (mAddressBookHelper == null) {
            loadAddressesByEmail();
        }
        return mAddressBookHelper;
    }

    /**
     * False when the book has no address, or when any exception occurs, including a null helper.
     */
    public static boolean hasAddress() {
        try {
            return getAddressBook().hasAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies every field of the elv object into a map as strings; null when elv is absent or
     * reading it fails.
     */
    public static HashMap<String, String> getELVInforamtions() {
        try {
            if (json.has(kELVinformaiton)) {
                JSONObject holder = json.getJSONObject(kELVinformaiton);
                HashMap<String, String> resultHashMap = new HashMap<String, String>();

                JSONArray junkArray = holder.names();

                for (int index = 0; index < junkArray.length(); index++) {
                    String junkKey = (String) junkArray.get(index);
                    String junkValue = holder.getString(junkKey);
                    resultHashMap.put(junkKey, junkValue);
                }
                return resultHashMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Process-wide flag kept only in memory and set through setIsELVChargeback.
     */
    public static boolean getIsELVChargeback() {
        return isELVChargeBack;
    }

    public static void setIsELVChargeback(boolean isELVChargeBackTemp) {
        isELVChargeBack = isELVChargeBackTemp;
    }

    /**
     * Null when no account is held or the sessionKey field is missing.
     */
    public static String getSessionKey() {
        try {
            if (json != null && json.has(kKEY_SESSION_KEY)) {
                return json.getString(kKEY_SESSION_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Skipped when no session key is held; otherwise the logout request is fired and this method
     * returns without waiting. A failure reply is shown as a toast, and the local logout goes
     * ahead regardless.
     */
    public static void sendLogoutToServer() {
        if (TextUtils.isEmpty(getSessionKey())) {
            return;
        }
        try {
            PhotoBookAPI.getsInstance().logout(new PhotoBookAPI.APICallBack() {
                public void onSuccess(JSONObject response) {
                    Logger.debug("Logout", response.toString());
                }

                public void onFailed(JSONObject response) {
                    SafeToast.makeText(context, response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * A result of true replaces json (carrying over the session key when missing), refreshes
     * sweepstakes and addresses, persists and broadcasts success. A result of false with error 3
     * shows the server message as a toast. Any other outcome, including a null response or a
     * missing result field, ends in a failed broadcast.
     */
    public static void updateAccountInfo(JSONObject response) {
        try {
            if (response != null && response.getBoolean(kResponseResult)) {
                String sessionKey = response.optString(kKEY_SESSION_KEY);
                if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
                    response.put(kKEY_SESSION_KEY, getSessionKey());
                }
                json = response;
                // Only this refresh path pushes the new JSON to the sweepstakes drawer;
                // updateDirectly does not.
                SweepstakesDrawerHelper.INSTANCE.updateJson(json);
                getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                getAddressBook().save();
                getAllAddresses();
                saveAccountInfo(json);

                broadcastResultOfUpdateAccountInfo(true);
                AorBTestHelper.sharedInstance().setUserAttributes();
            } else if (response != null && !response.getBoolean(kResponseResult)) {
                int errorCode = response.optInt("error");
                if (errorCode == 3) {
                    String strErrorMessage = response.optString(kResponseMessage);
                    if (strErrorMessage != null) {
                        SafeToast.makeText(context, response.optString(kResponseMessage), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    throw new Exception("Exception-getAccountInfo");
                }
            } else {
                throw new Exception("Exception-getAccountInfo");
            }
        } catch (Exception e) {
            broadcastResultOfUpdateAccountInfo(false);
            e.printStackTrace();
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Clears isDoingUpdate and sends a local broadcast with action "refresh_remain_count" and the
     * boolean extra "isGetAccountInfoSuccessfully".
     */
    public static void broadcastResultOfUpdateAccountInfo(boolean isGetAccountInfoSuccessfully) {
        isDoingUpdate = false;
        Intent intent = new Intent();
        intent.setAction("refresh_remain_count");
        intent.putExtra("isGetAccountInfoSuccessfully", isGetAccountInfoSuccessfully);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The login paths wait for this listener before reporting success.
     */
    public static void updatePriceTable(IDeveloperPreferencesListener developerPreferencesListener) {
        DeveloperPreferences.update(developerPreferencesListener);
    }

    /**
     * Custom A/B match
     *
     * @param abTestName
     * @return
     */
    public static boolean isVariationBaseline(String abTestName) {
        // Baseline means the test's value is "A", which is also assumed when the account, the
        // ab_test object or the entry is missing. {"ab_test":{"x":"B"}} gives false for "x". An
        // object entry is read as its JSON text, which is not "A", so it also gives false.
        if (json == null) {
            return true;
        }

        JSONObject abTestJson = json.optJSONObject(kABTest);
        if (abTestJson == null) {
            return true;
        }

        String abTestResult = abTestJson.optString(abTestName, "A");
        return abTestResult.equals("A");
    }

    /**
     * Custom A/B match
     * When is_active is false, this call will return true.
     *
     * @param abTestName
     * @return
     */
    public static boolean isActiveVariationBaseline(String abTestName) {
        // Only an entry that is an object with ab_result "B" (any case) and is_active true gives
        // false. {"ab_result":"b","is_active":true} gives false, and a plain string entry such as
        // "B" gives true because optJSONObject returns null for it.
        if (json == null) {
            return true;
        }

        JSONObject abTestJson = json.optJSONObject(kABTest);
        if (abTestJson == null) {
            return true;
        }

        JSONObject subAbTestJson = abTestJson.optJSONObject(abTestName);
        if (subAbTestJson != null) {
            if ("B".equalsIgnoreCase(subAbTestJson.optString("ab_result"))) {
                if (AppUtils.optBoolean(subAbTestJson, "is_active", false)) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Copies the address book's selected address into the current order; errors are reported and
     * otherwise ignored.
     */
    public static void setPreSelectedAddress() {
        try {
            AddressBookHelper addressHelper = Account.getAddressBook();
            ShippingAddress selectVal = addressHelper.getSelected();
            OrderManager.getInstance().putShippingAddress(selectVal);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Writes client_id only when it differs from the stored one, which avoids a commit on every
     * call.
     */
    public static void setAutoLoginInstallId(String curClientId) {
        SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE);
        String client_id = sp.getString("client_id", "");
        if (!curClientId.equals(client_id)) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("client_id", curClientId);
            edit.commit();
        }
    }

    /**
     * Ignored for an empty key. Otherwise it stores the session key together with the install id,
     * country, language (only when non-empty, under the "launguage" key that setAutoLoginCountry
     * also uses) and the encrypted email, all in one commit.
     */
    public static void setAutoLoginSessionKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("autologin_sessionkey", key);
            edit.putString("client_id", Preference.getInstallID());
            edit.putString("country", CountryLocale.getCountry());
            if (!TextUtils.isEmpty(CountryManager.sharedManager().getCurrentLanguageName())) {
                edit.putString("launguage", CountryManager.sharedManager().getCurrentLanguageName());
            }
            if (!TextUtils.isEmpty(Account.getEmail())) {
                String encryptEmail = encryptEmail(Account.getEmail());
                if (!TextUtils.isEmpty(encryptEmail)) {
                    edit.putString("email", encryptEmail);
                }
            }
            edit.commit();
        }
    }

    /**
     * Encrypts the email bytes with RsaUtils and the public key loaded from the raw resource, then
     * Base64-encodes the result. It returns null when the key cannot be loaded or encryption
     * fails.
     */
    private static String encryptEmail(String orignalMail) {
        String encryptEmail = null;
        if (publicKey == null) {
            InputStream inputStream = PurpleRainApp.getLastInstance().getResources().openRawResource(R.raw.sec_key);
            try {
                publicKey = RsaUtils.loadPublicKey(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (publicKey != null) {
            try {
                byte[] encryptData = RsaUtils.encryptData(orignalMail.getBytes(), publicKey);
                encryptEmail = Base64.encodeBase64String(encryptData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encryptEmail;
    }

    /**
     * Country and language are each written only when they differ from the stored values; an empty
     * language is left as it was.
     */
    public static void setAutoLoginCountry(String country, String language) {
        SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE);
        String savedCountry = sp.getString("country", "");
        if (!country.equals(savedCountry)) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("country", country);
            edit.commit();
        }
        if (!TextUtils.isEmpty(language)) {
            String savedLanguage = sp.getString("launguage", "");
            if (!language.equals(savedLanguage)) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("launguage", language);
                edit.commit();
            }
        }
    }

    /**
     * Removes only the session key; client_id, country, language and the encrypted email stay in
     * pref_autologin.
     */
    public static void removeAutoLoginSessionKey() {
        SharedPreferences sp = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", SP_READ_MODE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("autologin_sessionkey");
        edit.commit();
    }

    /**
     * Reads free_num_multy.<appName>; gives 0 when there is no account, the object is missing (the
     * resulting exception is caught) or the app has no entry.
     */
    public static int getAppFreeCount(String appName) {
        int freeCount = 0;
        if (json != null) {
            try {
                freeCount = json.optJSONObject(kAccountFreeNumMulty).optInt(appName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return freeCount;
    }

    /**
     * test_cc_num read as a boolean; false when it is missing, JSON null or unreadable.
     */
    public static boolean isTestCC() {
        if (json != null && !json.isNull("test_cc_num")) {
            try {
                return json.getBoolean("test_cc_num");
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
        return false;
    }

    /**
     * Reloads the persisted account if needed and hands it, possibly null, to the sweepstakes
     * drawer.
     */
    public static void loadSweepstakesDrawerInfo() {
        if (json == null) {
            json = loadAccountInfo();
        }
        SweepstakesDrawerHelper.INSTANCE.updateJson(json);
    }

    /**
     * Shown only when holiday_card_enable is exactly the int 1; a missing or unreadable value
     * counts as 0.
     */
    public static boolean shouldShowHolidayCard() {
        if (json == null) {
            json = loadAccountInfo();
        }

        int enabled = 0;

        if (json != null && !json.isNull(kShouldShowHolidayCard)) {
            try {
                enabled = json.getInt(kShouldShowHolidayCard);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                enabled = 0;
            }
        }

        return (enabled == 1);
    }

    /**
     * Reads the flag without reloading, so it gives false while json has not been loaded yet.
     */
    public static boolean hasPlacedHolidayCardOrderThisYear() {
        if (json != null && !json.isNull(kIsHolidayCardOrderedThisYear)) {
            return AppUtils.optBoolean(json, kIsHolidayCardOrderedThisYear, false);
        }

        return false;
    }
}

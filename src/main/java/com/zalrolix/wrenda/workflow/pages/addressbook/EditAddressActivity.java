/*
 * Lets the user enter or change a shipping address in one of six modes, chosen from the launching
 * intent's action and kept in a static field. That mode then drives the title, the menu, tracking
 * and what happens after a save. The hosted EditAddressFragment holds the form, and gotoNext
 * routes the submitted address. For US locales with verification switched on, the address is first
 * checked by a verification helper. A clean result continues at once; anything else opens
 * VerifyAddressActivity, whose result code returns through onActivityResult. Saves post to the
 * server in asyncEditAddresses, and onPostResult reloads the account's address book and sends each
 * mode to its next screen; contact-picker results prefill the fragment from device contacts.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.account.ErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ErrorDialogFragment's listener so that its positive button simply dismisses the
 * dialog.
 */
public class EditAddressActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {

    /**
     * One constant per action string below; onCreate maps the intent action to one of them, and
     * ACTION_NEW_USER is the starting value of mMode.
     */
    public static enum EDIT_MODE {
        ACTION_NEW_ADDRESS,
        ACTION_EDIT_ADDRESS,
        ACTION_NEW_USER,
        ACTION_SELFSERVICE_NEW_ADDRESS,
        ACTION_SELFSERVICE_EDIT_ADDRESS,
        ACTION_SELFSERVICE_FRIEND_ADDRESS,
    }

    /**
     * Compared with equals against the launching intent's action in onCreate, so callers must use
     * exactly these strings to select a mode.
     */
    public static String ACTION_NEW_ADDRESS = "com.purplerain.shipingaddress.newaddress";
    public static String ACTION_EDIT_ADDRESS = "com.purplerain.shipingaddress.editaddress";
    public static String ACTION_NEW_USER = "com.purplerain.shipingaddress.newuser";
    public static String ACTION_SELFSERVICE_NEW_ADDRESS = "com.purplerain.shipingaddress.selfservice_newaddress";
    public static String ACTION_SELFSERVICE_EDIT_ADDRESS = "com.purplerain.shipingaddress.selfservice_editaddress";
    public static String ACTION_SELFSERVICE_FRIEND_ADDRESS = "com.purplerain.shipingaddress.selfservice_friendaddress";

    /**
     * Request code for VerifyAddressActivity; onActivityResult acts on result codes 10, 11 and 12
     * only when they arrive with this request code.
     */
    public static final int RESULT_CODE_FROM_VERIFYADDRESS = 111;
    /**
     * Request code for the contact picker, recognised in normalActivityResult.
     */
    public static int CONTACT_PICKER_RESULT = 2000;

    private static final String[] PROJECTION = {"_id", "display_name", "data1", "data1"};

    private ViewGroup mRootContainer;
    protected MenuItem m_MenuSave;
    private ActionBar m_actionBar;
    private Context m_context;
    /**
     * Cancelled in onDestroy whenever it is non-null.
     */
    private AsyncTask<String, Void, Boolean> m_task = null;

    protected EditAddressFragment m_editFragment = null;
    /**
     * Static, so one value is shared by every instance and read through getMode; onCreate only
     * overwrites it when the action matches, so an unmatched action keeps whatever mode was set
     * before.
     */
    protected static EDIT_MODE mMode = EDIT_MODE.ACTION_NEW_USER;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; showErrorMsg relies on this to build its dialog there.
     */
    private Handler mHandler = new Handler();
    /**
     * Reused by gotoNext and asyncEditAddresses; updateDialogProgress dismisses whichever dialog
     * it currently holds.
     */
    protected ProgressDialog mPrograssDialog = null;
    /**
     * Written only through setDirty, which ignores calls in new-user mode.
     */
    private boolean isDirty = false;
    /**
     * Read only in self-service new-address mode, and otherwise left null; it is forwarded to
     * VerifyAddressActivity and to SelfServiceHelper.doChangeAddress.
     */
    private String mSelfServiceOrderId;

    /**
     * Set true when verification returns result code 10 and reset to false for any result handled
     * by normalActivityResult.
     */
    public boolean bHightLightRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is reported and the rest of onCreate is skipped, so later
        // steps such as the title or margins may not run.
        try {
            super.onCreate(savedInstanceState);

            m_context = this;
            NavigationHelper.CommonSetActionbarIcon(this);

            Intent localIntent = getIntent();
            // Each branch compares the action with one of the six strings; the first match sets
            // mMode.
            if (localIntent != null) {
                if (localIntent.getAction().equals(ACTION_NEW_ADDRESS)) {
                    mMode = EDIT_MODE.ACTION_NEW_ADDRESS;
                } else if (localIntent.getAction().equals(ACTION_EDIT_ADDRESS)) {
                    mMode = EDIT_MODE.ACTION_EDIT_ADDRESS;
                } else if (localIntent.getAction().equals(ACTION_NEW_USER)) {
                    mMode = EDIT_MODE.ACTION_NEW_USER;
                } else if (localIntent.getAction().equals(ACTION_SELFSERVICE_NEW_ADDRESS)) {
                    mMode = EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS;
                } else if (localIntent.getAction().equals(ACTION_SELFSERVICE_EDIT_ADDRESS)) {
                    mMode = EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS;
                } else if (localIntent.getAction().equals(ACTION_SELFSERVICE_FRIEND_ADDRESS)) {
                    mMode = EDIT_MODE.ACTION_SELFSERVICE_FRIEND_ADDRESS;
                }
            }

            // The layout's R.id.frag view is the fragment container; onResume looks up
            // EditAddressFragment with the same id and setContentWidth adjusts its margins.
            setContentView(R.layout.address_edit_activity);
            mRootContainer = (ViewGroup) findViewById(R.id.frag);
            // Keeps the soft keyboard hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            m_actionBar = getSupportActionBar();
            m_actionBar.setDisplayHomeAsUpEnabled(true);

            // Three new-address modes share one title and the two edit modes share another, while
            // new-user mode shows the shipping title.
            if (mMode == EDIT_MODE.ACTION_NEW_ADDRESS || mMode == EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS || mMode == EDIT_MODE.ACTION_SELFSERVICE_FRIEND_ADDRESS) {
                setTitle(CountryLocale.getString(R.string.TXT_TITLE_NEW_ADDRESS));
            } else if (mMode == EDIT_MODE.ACTION_EDIT_ADDRESS || mMode == EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS) {
                setTitle(CountryLocale.getString(R.string.TXT_TITLE_EDIT_ADDRESS));
            } else if (mMode == EDIT_MODE.ACTION_NEW_USER) {
                setTitle(CountryLocale.getString(R.string.TXT_SHIPPING_TITLE));
            }

            // The order id is only taken from the intent in this mode, because only this mode
            // later hands it to SelfServiceHelper.
            if (mMode == EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS) {
                mSelfServiceOrderId = getIntent().getStringExtra("orderId");
            }

            // Must run after mRootContainer is found, since it reads and rewrites that view's
            // layout params.
            setContentWidth();

            // Reports that the address screen was reached under the key "addr"; both outcomes only
            // log the response, so its result never affects the flow.
            PhotoBookAPI.getsInstance().trackCraftyClickExperiment("addr", "", new PhotoBookAPI.APICallBack() {
                public void onSuccess(JSONObject object) {
                    PhotoBookLogger.log("trackCraftyClickExperiment", "addr" + object);
                }

                @Override
                public void onFailed(JSONObject object) {
                    PhotoBookLogger.log("trackCraftyClickExperiment", "addr" + object);
                }
            });

        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void onBackPressed() {
        // m_editFragment is assigned in onResume; the keyboard is cleared before the normal back
        // handling closes the screen.
        m_editFragment.cleanSoftKeyboard();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Passing true lets a running task be interrupted as well as cancelled.
        try {
            if (m_task != null) {
                m_task.cancel(true);
            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }

        super.onDestroy();
    }

    @Override
    protected void release() {
        // Drops the context held in m_context; doTrack, showErrorMsg and the menu fallback in
        // onOptionsItemSelected all read this field.
        m_context = null;
    }

    @Override
    protected void onPause() {
        // Balances the registerPromoOverlayReceiver call in onResume so the receiver is only
        // registered while the screen is in the foreground.
        unRegisterPromoOverlayReceiver();

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The displayed event here and the hidden event in onStop bracket each visible period of
        // the screen, including returns from VerifyAddressActivity.
        AmplitudeValueHelper.addressScreenDisplayed(AmplitudeValueHelper.getSource());
        AmplitudeValueHelper.updateUserProperty();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AmplitudeValueHelper.addressScreenHidden();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so returning from another screen sends the screen views again.
        doTrack();

        try {
            // The fragment is looked up again on each resume; if the cast or lookup throws, the
            // exception is reported and the previous reference stays.
            m_editFragment = (EditAddressFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
        } catch (Exception e) {

            PhotoBookLogger.sendExceptionToGA(e);

        }
        // The promo overlay is shown before its receiver is registered, and both happen before
        // super.onResume.
        PromoOverlayManager.getInstance().showPromoOverlayDialog(this);
        registerPromoOverlayReceiver();
        super.onResume();
    }

    /**
     * Static so other classes can read the current mode without a reference to this activity.
     */
    public static EDIT_MODE getMode() {
        return mMode;
    }

    /**
     * New-user mode sends screen views split by product type and a first-launch or new dimension;
     * every other mode is tracked as a returning user.
     */
    protected void doTrack() {
        if (mMode == EDIT_MODE.ACTION_NEW_USER) {
            TrackerHelper.sendView(this, "sc_create_address");
            if (PAProductManager.getInstance().isFP()) {
                TrackerHelper.sendView(this, "and_create_address");
                TrackerHelper.sendView(this, "com_create_address");
            } else {
                TrackerHelper.sendView(this, "and_pb_create_address");
                TrackerHelper.sendView(this, "com_pb_create_address");
            }
            if (PurpleRainApp.getLastInstance().isFirstLaunch) {
                TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.FirstLaunch, "Shipping Address - New User");
            } else {
                TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.New, "Shipping Address - New User");
            }
            TrackerHelper.sendTaplyticsView(m_context, "Shipping Address - New User");
        } else {
            TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.Returning, "Shipping Address - Returning User");
            TrackerHelper.sendTaplyticsView(m_context, "Shipping Address - Returning User");
        }
    }

    /**
     * With no fragment only a log line is written. New-user mode saves the address to the cart,
     * then either updates the account with addId when bResetAccount is true or validates and moves
     * on. Other modes validate or save straight to the server. Example: a US locale with
     * verification enabled and not debug-disabled shows a dialog and calls gotoValidateAddress; a
     * non-US locale goes to normalGoNext for a new user or asyncEditAddresses otherwise.
     */
    public void gotoNext(boolean bResetAccount, String addId, final ShippingAddress address) {
        if (m_editFragment != null) {
            if (mMode == EDIT_MODE.ACTION_NEW_USER) {
                OrderManager.getInstance().addAdditionaAddressLog("ACTION_NEW_USER_YES");
                try {
                    // Runs before either branch, so OrderManager holds the address when
                    // normalGoNext reads it; any exception in this block is only printed.
                    m_editFragment.saveToCart(address);

                    if (bResetAccount) {
                        resetAccountInformation(addId);
                    } else {
                        OrderManager.getInstance().addAdditionaAddressLog("isUS:" + String.valueOf(CountryLocale.isUS()));
                        OrderManager.getInstance().addAdditionaAddressLog("isAddressCorrectionEnabled:" + DeveloperPreferences.enableSmartystreets());
                        // All three checks must pass for verification: US locale, verification
                        // enabled, and the debug switch not disabling it.
                        if (CountryLocale.isUS() && DeveloperPreferences.enableSmartystreets() &&
                                !DeveloperPreferences.debugDisableSmartyStreetsFeature()) {

                            try {
                                // Not cancelable, so the user waits until updateDialogProgress
                                // dismisses it in either verification callback.
                                mPrograssDialog = new ProgressDialog(this);
                                mPrograssDialog.setMessage(CountryLocale.getString(R.string.TXT_TITLE_ORDER_SUMMARY));
                                mPrograssDialog.setCancelable(false);
                                mPrograssDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            gotoValidateAddress(address);

                        } else {
                            normalGoNext();
                            OrderManager.getInstance().addAdditionaAddressLog("normalGoNext-withoutSmartyStreets");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                OrderManager.getInstance().addAdditionaAddressLog("ACTION_NEW_USER_NO");
                // Same three-part verification test as the new-user branch.
                if (CountryLocale.isUS() && DeveloperPreferences.enableSmartystreets() && !DeveloperPreferences.debugDisableSmartyStreetsFeature()) {
                    try {
                        mPrograssDialog = new ProgressDialog(this);
                        mPrograssDialog.setMessage(CountryLocale.getString(R.string.TXT_TITLE_ORDER_SUMMARY));
                        mPrograssDialog.setCancelable(false);
                        mPrograssDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    gotoValidateAddress(address);
                } else {
                    // Without verification the address goes straight to the server save.
                    asyncEditAddresses(address);
                }
            }
        } else {
            OrderManager.getInstance().addAdditionaAddressLog("m_editFragment_null");
        }
    }

    /**
     * Asks the verification helper for candidate addresses. A CORRECT_ADDRESS result continues
     * without further input: other modes save to the server, and new-user mode records the
     * validated address and moves on. Any other result opens VerifyAddressActivity so the user can
     * choose, with the verification and edit modes passed along.
     */
    public void gotoValidateAddress(final ShippingAddress address) {
        AmplitudeValueHelper.addressScreenSubmissionRequested();

        SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(address, true, new SmartyStreetsAPIHelper.APICallBack() {
            @Override
            public void onSuccess(VerifyAddressActivity.VERIFY_ADDRESS_MODE verifyAddressModeMode, VerifyAddressActivity.ADDRESS2_MODE address2Mode) {
                AmplitudeValueHelper.addressScreenSubmissionReceivedSuccess();

                // Dismisses the dialog shown in gotoNext before branching, so neither path leaves
                // it on screen.
                updateDialogProgress();

                if (verifyAddressModeMode == VerifyAddressActivity.VERIFY_ADDRESS_MODE.CORRECT_ADDRESS) {
                    // Every mode has a case, so a correct address always leads to either a save or
                    // the next screen.
                    switch (mMode) {
                        case ACTION_EDIT_ADDRESS:
                        case ACTION_NEW_ADDRESS:
                        case ACTION_SELFSERVICE_NEW_ADDRESS:
                        case ACTION_SELFSERVICE_EDIT_ADDRESS:
                        case ACTION_SELFSERVICE_FRIEND_ADDRESS:
                            asyncEditAddresses(address);
                            break;
                        case ACTION_NEW_USER:
                            // Copies the validated fields into preferences before the order is
                            // updated with the same address.
                            refreshAddress();
                            // The order keeps the validated address as its shipping address, marks
                            // the correction as accepted and stores the original and corrected
                            // versions side by side.
                            OrderManager.getInstance().putShippingAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                            OrderManager.getInstance().setCorrectedAccepted(true);
                            OrderManager.getInstance().setOrignalAddress(SmartyStreetsAPIHelper.getsInstance().getOrgAddress());
                            OrderManager.getInstance().setCorrectedAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                            normalGoNext();
                            // Records the verification outcome "none" against the order's guid.
                            SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(), "none", OrderManager.getInstance().getGuid());
                            break;
                    }
                } else {
                    Intent verifyAddressIntent = new Intent();
                    // Forwards the caller's "jumpParam" bundle unchanged so VerifyAddressActivity
                    // receives the same parameters.
                    Bundle bundle = EditAddressActivity.this.getIntent().getBundleExtra("jumpParam");
                    if (bundle != null) {
                        verifyAddressIntent.putExtra("jumpParam", bundle);
                    }
                    verifyAddressIntent.setClass(EditAddressActivity.this, VerifyAddressActivity.class);
                    // Extras carry the verification result, the address2 mode, the current edit
                    // mode and the self-service order id, which is null outside self-service
                    // new-address mode.
                    verifyAddressIntent.putExtra("VerifyAddressMode", verifyAddressModeMode);
                    verifyAddressIntent.putExtra("Address2Mode", address2Mode);
                    verifyAddressIntent.putExtra("EditMode", mMode);
                    verifyAddressIntent.putExtra("SelfServiceOrderId", mSelfServiceOrderId);
                    // The result returns to onActivityResult under RESULT_CODE_FROM_VERIFYADDRESS,
                    // where codes 10, 11 and 12 have their own handling.
                    verifyAddressIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(verifyAddressIntent, RESULT_CODE_FROM_VERIFYADDRESS);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }

            // A failed verification call does not block the user; new users continue with
            // normalGoNext and other modes save the unvalidated address to the server.
            @Override
            public void onFailed(JSONObject object) {
                AmplitudeValueHelper.addressScreenSubmissionReceivedFailure();

                updateDialogProgress();
                OrderManager.getInstance().addAdditionaAddressLog("normalGoNext-onFailed");
                if (mMode == EDIT_MODE.ACTION_NEW_USER) {
                    normalGoNext();
                } else {
                    asyncEditAddresses(address);
                }
            }
        });

    }

    /**
     * Reads the address from OrderManager, so it must be stored there first, by saveToCart or
     * putShippingAddress. In the deals workflow a prison address shows a dialog and stops. In
     * India a review dialog appears, and only OK continues; Make Changes stays on this screen.
     * Otherwise it goes straight to the cart.
     */
    void normalGoNext() {
        AmplitudeValueHelper.addressScreenNextButtonTapped();

        final ShippingAddress addr = OrderManager.getInstance().getAddressObj();
        // A null address skips both the prison check and the India review and goes straight to
        // jumpToNextActivity.
        if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow() && addr != null && addr.isPrisonAddress()) {
            AddressHelper.showNonPrisonDialog(this);
        } else if (CountryLocale.isIN() && addr != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.TXT_REVIEW_ADDRESS);
            builder.setMessage(addr.getFormatedString());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    jumpToNextActivity();
                }
            });
            builder.setNegativeButton(R.string.TEXT_MAKE_CHANGES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            jumpToNextActivity();
        }
    }

    /**
     * Navigation to the cart is delegated to AddressHelper, shared by every path that leaves
     * through normalGoNext.
     */
    private void jumpToNextActivity() {
        AddressHelper.gotoShoppingCart(EditAddressActivity.this);
    }

    /**
     * Copies each non-empty field of the validated address into secure preferences under its
     * shippingaddress_ key. Empty or null fields are skipped, so the old stored value stays; a
     * validated address with an empty address2 leaves the stored second line unchanged.
     */
    private void refreshAddress() {
        ShippingAddress shippingAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
        if (shippingAddress != null) {
            try {
                if (!TextUtils.isEmpty(shippingAddress.firstName)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_first_name", shippingAddress.firstName);
                }
                if (!TextUtils.isEmpty(shippingAddress.lastName)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_last_name", shippingAddress.lastName);
                }
                if (!TextUtils.isEmpty(shippingAddress.address1)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line1", shippingAddress.address1);
                }
                if (!TextUtils.isEmpty(shippingAddress.address2)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line2", shippingAddress.address2);
                }

                if (!TextUtils.isEmpty(shippingAddress.city)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_city", shippingAddress.city);
                }
                if (!TextUtils.isEmpty(shippingAddress.county)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_county", shippingAddress.county);
                }

                if (!TextUtils.isEmpty(shippingAddress.state)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_state", shippingAddress.state);
                }
                if (!TextUtils.isEmpty(shippingAddress.zipCode)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_zipcode", shippingAddress.zipCode);
                }
                if (!TextUtils.isEmpty(shippingAddress.phone)) {
                    SecurePreferenceManager.instance().putString("shippingaddress_phone", shippingAddress.phone);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
    }

    /**
     * Shows a loading dialog, builds form parameters starting with the locale's country code, and
     * posts them. Success stores the address and hands the response to onPostResult; failure
     * dismisses the dialog and shows the server's message.
     */
    public void asyncEditAddresses(final ShippingAddress addr) {
        try {
            mPrograssDialog = new ProgressDialog(this);
            mPrograssDialog.setMessage(CountryLocale.getString(R.string.TXT_LOADING));
            mPrograssDialog.setCancelable(false);
            mPrograssDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<String, String>();

        if(!CountryLocale.isIE()){
            params.put("country", (CountryLocale.getCountryCode()));
        }else{
            if(!params.containsKey("country")){
                params.put("country", (CountryLocale.getCountryCode()));
            }
        }

        // The address adds its own fields to the same map after the country entry.
        addr.writeToPostData(params);
        PhotoBookAPI.getsInstance().saveAddressUrl(params, new PhotoBookAPI.APICallBack() {
            public void onSuccess(JSONObject object) {
                onEditAddressSuccess(addr, object);
            }

            @Override
            public void onFailed(JSONObject object) {
                updateDialogProgress();
                // optString returns an empty string when the message key is missing, so the toast
                // may be blank.
                SafeToast.makeText(EditAddressActivity.this, object.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Protected. The address is stored in OrderManager before the response is checked, so it is
     * stored even when onPostResult then shows an error.
     */
    protected void onEditAddressSuccess(ShippingAddress addr, JSONObject object) {
        OrderManager.getInstance().putShippingAddress(addr);
        onPostResult(object);
    }

    /**
     * A null response, a false "result" flag or any exception in handling shows the network error
     * dialog. On success the address book is reloaded, the updated id is selected, the keyboard is
     * cleared and each mode moves on. New-user mode stays on this screen here.
     */
    protected void onPostResult(JSONObject object) {
        updateDialogProgress();

        if (object != null) {
            try {
                // getBoolean throws when "result" is missing, which the outer catch turns into the
                // error dialog.
                if (!object.getBoolean("result")) {
                    showErrorMsg();
                } else {
                    if (object.has("addresses")) {
                        JSONArray array = object.getJSONArray("addresses");
                        // The address book is rebuilt from the returned array and persisted, so
                        // later screens see the server's list.
                        Account.getAddressBook().loadByJSONArray(array);
                        Account.getAddressBook().save();
                    }

                    String updatedID = null;
                    // A separate catch keeps a bad or missing id from turning a successful save
                    // into the error dialog.
                    try {
                        if (object.has("updatedID")) {
                            updatedID = object.getString("updatedID");
                            Account.getAddressBook().setSelectedByID(updatedID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (m_editFragment != null) {
                        m_editFragment.cleanSoftKeyboard();
                    }

                    if (mMode != EDIT_MODE.ACTION_NEW_USER) {
                        // Self-service edit returns the new id under "addressid_tosubmit".
                        // Self-service new hands it to SelfServiceHelper and returns without
                        // finishing. Either mode without an id falls to the plain RESULT_OK
                        // branch.
                        if (mMode == EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS && !TextUtils.isEmpty(updatedID)) {
                            Intent intent = new Intent();
                            intent.putExtra("addressid_tosubmit", updatedID);
                            setResult(Activity.RESULT_OK, intent);
                        } else if (mMode == EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS && !TextUtils.isEmpty(updatedID)) {
                            SelfServiceHelper.getInstance().doChangeAddress(this, mSelfServiceOrderId, updatedID);
                            return;
                        } else if (mMode == EDIT_MODE.ACTION_SELFSERVICE_FRIEND_ADDRESS) {
                            try {

                                // Friend-address mode continues to the upload progress screen
                                // while uploads are unfinished, or else to the cart screen for the
                                // current product type, and then finishes.
                                if (!OrderManager.getInstance().isUploadAllDone()) {
                                    Intent i = new Intent();
                                    i.setClass(this, FBYUploadingProgressActivity.class);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                                } else {
                                    Intent i = new Intent();
                                    if (PAProductManager.getInstance().isFP()) {
                                        i.setClass(this, ShoppingCartActivity.class);
                                    } else {
                                        i.setClass(this, WDShoppingBasketActivity.class);
                                    }
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            setResult(Activity.RESULT_OK);
                        }
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                showErrorMsg();
            }
        } else {
            showErrorMsg();
        }
    }

    /**
     * Dismisses only a dialog that is showing, and swallows exceptions raised by dismissing it.
     */
    private void updateDialogProgress() {
        try {
            if (mPrograssDialog != null && mPrograssDialog.isShowing()) {
                mPrograssDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted through mHandler, so it is safe to call from callbacks. The dialog is built from
     * m_context and has a single OK button with no action.
     */
    protected void showErrorMsg() {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder dialog = null;

                    dialog = new AlertDialog.Builder(m_context);
                    dialog.setTitle(R.string.DLG_TITLE_NETWORK_ERROR_PAYMENT);
                    dialog.setMessage(CountryLocale.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT));
                    dialog.setPositiveButton(R.string.TXT_OK, null);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            // Margins are recomputed because orientation can change between landscape and portrait
            // here.
            setContentWidth();
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Landscape gets 40 dp margins on both sides. A portrait 3:4 tablet gets 20 dp, and any other
     * portrait device gets none. The cast requires the container's parent to be a LinearLayout.
     */
    private void setContentWidth() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRootContainer.getLayoutParams();
        if (CommonUtils.isScreenLandScape(this)) {
            params.leftMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40);
            params.rightMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40);
        } else {
            if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
                params.leftMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
                params.rightMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
            } else {
                params.leftMargin = 0;
                params.rightMargin = 0;
            }
        }
        mRootContainer.setLayoutParams(params);
    }

    /**
     * New-user mode always shows Next. Self-service new-address mode shows Submit, and the rest
     * show Next. String resource ids double as item ids, so onOptionsItemSelected matches on the
     * same ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mMode == EDIT_MODE.ACTION_NEW_USER) {

            MenuItem item = menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, R.string.navigate_next);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        } else {
            if (getMode() == EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS) {
                m_MenuSave = menu.add(Menu.NONE, R.string.TXT_SUBMIT_CAPITAL, Menu.NONE, R.string.TXT_SUBMIT_CAPITAL);
            } else {
                m_MenuSave = menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, R.string.navigate_next);
            }
            m_MenuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ignored in new-user mode, so isDirty stays false there.
     */
    public void setDirty(boolean isDirty) {
        try {
            if (mMode != EDIT_MODE.ACTION_NEW_USER) {
                this.isDirty = isDirty;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The home button goes through onBackPressed so the keyboard is cleared the same way
            // as with the back key.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            } else if (item.getItemId() == R.string.navigate_next) {

                // The item is disabled only while NavigateNext runs on this thread, then enabled
                // again.
                item.setEnabled(false);
                if (m_editFragment != null)
                    m_editFragment.NavigateNext();
                item.setEnabled(true);

            } else if (item.getItemId() == R.string.TXT_SAVE_CAPITAL || item.getItemId() == R.string.TXT_SUBMIT_CAPITAL) {

                // Save and Submit share the same handling as Next.
                item.setEnabled(false);
                if (m_editFragment != null)
                    m_editFragment.NavigateNext();
                item.setEnabled(true);

            } else {
                // Any other item is delegated to the shared navigation menu handler.
                NavigationHelper.CommangMenuOperation(m_context, this, 0, item);
            }
        } catch (Exception e) {

            PhotoBookLogger.sendExceptionToGA(e);

        }
        // Always reports the item as handled, even after an exception was reported.
        return true;
    }

    /**
     * A separate dialog from mPrograssDialog, created by resetAccountInformation and dismissed and
     * cleared in getCurrentPhotoBookUploadAllDone.
     */
    protected ProgressDialog dlg = null;

    /**
     * Sends an account update with the current email and names and the given address id. Success
     * and failure both continue to getCurrentPhotoBookUploadAllDone; failure also shows the
     * server's message.
     */
    private void resetAccountInformation(String addressID) {
        try {
            dlg = new ProgressDialog(this);
            dlg.setTitle(R.string.DLG_TITLE_CHANGING);
            dlg.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlg.show();

            PhotoBookAPI.getsInstance().changeInfo(Account.getEmail(), "", "", Account.getAccountFirstName(), Account.getAccountLastName(), addressID, "",
                    new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            getCurrentPhotoBookUploadAllDone();
                        }

                        @Override
                        public void onFailed(JSONObject object) {
                            SafeToast.makeText(EditAddressActivity.this, object.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                            getCurrentPhotoBookUploadAllDone();
                        }
                    });
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Expects dlg to have been set by resetAccountInformation. If uploads are unfinished it opens
     * the upload progress screen with "jumpTpShoppingBasket" set. Otherwise it opens the cart
     * screen for the current product type.
     */
    protected void getCurrentPhotoBookUploadAllDone() {
        dlg.dismiss();
        dlg = null;

        if (!OrderManager.getInstance().isUploadAllDone()) {
            Intent i = new Intent();
            i.putExtra("jumpTpShoppingBasket", true);
            i.setClass(this, FBYUploadingProgressActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            Intent i = new Intent();
            if (PAProductManager.getInstance().isFP()) {
                i.setClass(this, ShoppingCartActivity.class);
            } else {
                i.setClass(this, WDShoppingBasketActivity.class);
            }
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Verification result 10 refreshes the stored address and sets the highlight flag, 11 only
        // refreshes, and 12 closes this screen. Any other pairing, including this request code
        // with another result, goes to normalActivityResult and clears the flag.
        if (requestCode == RESULT_CODE_FROM_VERIFYADDRESS && resultCode == 10) {
            refreshAddress();
            bHightLightRefresh = true;
        } else if (requestCode == RESULT_CODE_FROM_VERIFYADDRESS && resultCode == 11) {
            refreshAddress();
        } else if (requestCode == RESULT_CODE_FROM_VERIFYADDRESS && resultCode == 12) {
            finish();
        } else {
            normalActivityResult(requestCode, resultCode, data);
            bHightLightRefresh = false;
        }

    }

    /**
     * Only the contact picker request is handled; other requests go to the superclass. It reads
     * the picked contact's phone, name and postal rows, turns postal rows into single lines, and
     * passes everything to the fragment. Exceptions are printed and the open cursors are closed in
     * finally.
     */
    private void normalActivityResult(int requestCode, int resultCode, Intent data) {
        Cursor emails = null, cur2 = null, cursor = null, addr = null;
        try {

            ArrayList<String> arrayAddress = new ArrayList<String>();
            if (requestCode == CONTACT_PICKER_RESULT) {
                // A pick that returns no data intent throws here, and the catch below swallows it,
                // leaving the form unchanged.
                Uri result = data.getData();

                String id = null;
                String hasPhone = null;

                // get the contact id from the Uri
                cursor = getContentResolver().query(result, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);

                if (cursor.moveToNext()) {
                    id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    String phoneNum = "";
                    // HAS_PHONE_NUMBER comes back as a numeric string, so a value above zero means
                    // at least one phone row exists.
                    if (Integer.parseInt(hasPhone) > 0) {
                        // get the phone number from the data table where the
                        // contact id matches
                        cur2 = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        // Each row overwrites phoneNum, so the last number returned is the one
                        // used.
                        while (cur2.moveToNext()) {
                            phoneNum = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            Map<String, String> getContactDetails = new HashMap<String, String>();

                        }
                        cur2.close();
                    }

                    String name = "";
                    String lastname = "";
                    String email = "";

                    // The contact id is placed in the selection text, while the mime type is bound
                    // through whereParameters.
                    String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id;

                    String[] whereParameters = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};

                    cur2 = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

                    // Rows are sorted by given name and each overwrites the previous, so the
                    // values from the last row are used.
                    while (cur2.moveToNext()) {

                        name = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        lastname = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        email = cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    cur2.close();
                    cursor.close();
                    addr = this.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                            null);

                    String region = "";
                    String postcode = "";
                    String country = "";
                    String city = "";

                    // Builds one line per postal row from street, city, region and PO box, each
                    // followed by a space. A row with street "1 Main St" and city "Springfield"
                    // and nothing else gives "1 Main St Springfield ". Rows that produce an empty
                    // line are skipped.
                    while (addr.moveToNext()) {
                        // one line per postal address: street, city, region and PO box
                        String street = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String temp = "";
                        if (null != street) {
                            temp = temp + street + " ";
                        }
                        // City, region and country are overwritten on every row, including skipped
                        // ones, so they reflect the last row read.
                        city = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        if (null != city) {
                            temp = temp + city + " ";
                        }
                        region = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        if (null != region) {
                            temp = temp + region + " ";
                        }
                        street = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        if (null != street) {
                            temp = temp + street + " ";
                        }
                        String pODEMA = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        country = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String Type = addr.getString(addr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

                        if (!temp.isEmpty()) {
                            arrayAddress.add(temp);

                            // Only rows that produced a line can set the postcode, and a later
                            // non-empty postcode replaces an earlier one.
                            if (pODEMA != null && !pODEMA.isEmpty()) {
                                postcode = pODEMA;
                            }
                        }
                    }
                    addr.close();
                    emails = this.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (emails.moveToNext()) {
                        String emailAddress = emails
                                .getString(emails
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType = emails
                                .getString(emails
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                    }
                    emails.close();
                    // The fragment receives the names, the list of address lines, the last row's
                    // city, country and region, the chosen postcode and the phone number.
                    m_editFragment.UpdateAddressInfo(name, lastname, arrayAddress, city, country, region, postcode, phoneNum);
                } else {
                    // Shown when the picked contact URI returns no row.
                    SafeToast.makeText(this, "Cursor contains no data", Toast.LENGTH_LONG).show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes any cursor still referenced, covering reads that an exception interrupted
            // before their own close call.
            if (cur2 != null) {
                cur2.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            if (addr != null) {
                addr.close();
            }
            if (emails != null) {
                emails.close();
            }
        }
    }

}

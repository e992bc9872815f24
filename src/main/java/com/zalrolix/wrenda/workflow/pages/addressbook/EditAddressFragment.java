package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.AddressFieldUtils;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PermissionHelper;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CitySpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.Country;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CountrySpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.EditableSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.HintedSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.LinearBoxView;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ReferralOption;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Field views are looked up in initializeUI, and most listeners, onPause, onResume and
 * validateAddress use them without null checks, so they assume the inflated layout contains every
 * field view. Country state is kept in two fields: the spinner's country id and the formatter code
 * derived from it.
 */
public class EditAddressFragment extends BaseFragment {
    private static final String TAG = EditAddressFragment.class.getSimpleName();
    /**
     * Request code handed to PermissionHelper for the contacts permission.
     * onRequestPermissionsResult acts on the grant results alone, so any result that verifies as
     * granted opens the contact picker.
     */
    private static final int READ_CONTACTS_REQUEST_CODE = 1;

    /**
     * Lower-case codes compared with equalsIgnoreCase against Country.code and m_currentCountryId.
     * The IE form keeps "uk" as the spinner id but switches the formatter code to UK_COUNTRY_CODE;
     * AT falls back to DE_COUNTRY_CODE when an edited address names another country.
     */
    private static final String IE_COUNTRY_CODE = "ie";
    private static final String UK_COUNTRY_CODE = "gb";
    private static final String AT_COUNTRY_CODE = "at";
    private static final String DE_COUNTRY_CODE = "de";

    private static final String FR_COUNTRY_CODE = "fr";
    private static final String LU_COUNTRY_CODE = "lu";

    /**
     * Text forced at the start of the zip field while the selected country id is LU. setLuEditText
     * writes it, and luTextWatcher puts it back whenever an edit removes it.
     */
    private static final String LU_CODE_PREFIX = "LU-";

    private Button m_ContinueButton;
    /**
     * Autocomplete view so the crafty adapter can offer delivery points for a typed postcode.
     * Without that adapter it acts as a plain edit field that a formatter watcher reformats on
     * every change.
     */
    private AutoCompleteTextView m_zipcode;
    private AutoCompleteTextView m_addressline1_auto;
    private EditText m_firstname;
    private EditText m_lastname;
    private EditText m_addressline1;
    /**
     * Street number field, read, cached and validated only while isNewITAddressMode() is true. In
     * other modes its NUMERO_CIVICO token is cut out of the order string, so it is never placed in
     * the layout.
     */
    private EditText m_numeroCivico;
    private EditText m_addressline2;
    private EditText m_addressline3;
    private EditText m_addressline4;
    /**
     * The city is held either in this text field or in m_spinner_city. The state spinner listener
     * decides which one is visible, and onPause and validateAddress read whichever is visible.
     */
    private EditText m_city;
    private EditText m_phonenumber;
    private RelativeLayout m_phonenumberLayout;
    private Spinner m_howknowus;
    private Spinner m_spinner_city;
    private EditText m_county;
    /**
     * The state spinner serves the US, IT, IN and ES locales with StateEntry.statesUSA(); every
     * other locale uses m_state_edit. The same locale test is repeated wherever a state is read or
     * written.
     */
    private Spinner m_state;
    private EditText m_state_edit;
    private Spinner m_spinner_country;

    private LinearLayout m_container_city_spinner;
    private EditText m_notice;

    /**
     * Host activity captured in onCreate and cleared by release. Adapters and dialogs are built
     * with it, and continueoperation checks it before calling gotoNext.
     */
    private Activity m_context;
    private ScrollView scrollView;

    /**
     * Key passed to m_phoneNumberFormatter through _getLanguageCode for phone and zip rules. For
     * IE it becomes "gb" when the chosen id is "uk" and "ie" otherwise; for AT and FR it equals
     * the id.
     */
    private String m_currentCountryCode = CountryLocale.isIE() ? IE_COUNTRY_CODE : CountryLocale.getCountryCode();

    /**
     * Code of the country chosen in the spinner, matched against Country.code. It starts as "ie"
     * for the IE locale and "at" for all others, and is rewritten from saved data, from spinner
     * selections, or by initFrCountryId for FR.
     */
    private String m_currentCountryId = CountryLocale.isIE() ? IE_COUNTRY_CODE : AT_COUNTRY_CODE;

    /**
     * Clear icon drawn at the right of a field once it has text. It is reloaded for each field,
     * and every touch listener reads this field when touched, so the last load in initializeUI is
     * the one whose width they measure.
     */
    private Drawable m_x;
    private ImageButton m_phoneHelpBtn;

    /**
     * Shared formatter for phone numbers, keyed by the language code, and zip codes, keyed by the
     * language code plus "ZIP". Its maxLength, checkLength, checkValid and format drive the length
     * filters, the zip watcher, the crafty filter and validateAddress.
     */
    protected AddressFormatter m_phoneNumberFormatter = new AddressFormatter();

    private String[] mReadContactPermission = new String[]{Manifest.permission.READ_CONTACTS};
    private ProgressDialog dlgProgress;

    /**
     * Set from the host activity in checkCraftyStatus. Several other checks read the static
     * EditAddressActivity.getMode() instead.
     */
    private EditAddressActivity.EDIT_MODE mMode;

    /**
     * Filled from the deep link in initializeUI. When non-empty, its hint id takes precedence over
     * the account reference when deciding whether the know-us spinner is shown and which referral
     * validateAddress uses.
     */
    private String mReferral = ""; //The referral in APP

    protected List<ReferralOption> m_howknowusResource;
    protected HintedSpinnerAdapter m_howKnowusAdapter;
    /**
     * Armed when a restored referral id is 8, so the selection event caused by that programmatic
     * setSelection does not open ReferralOtherDialog. The spinner listener clears it on that first
     * event.
     */
    private boolean bFirstTimeHowKnownUs = false;

    /**
     * Code of the state currently selected in the state spinner, kept up to date by the spinner's
     * item listener.
     */
    private String m_curStateShort = "";

    /**
     * mCraftyClickExperiment enables the postcode lookup adapter on the zip field, and
     * mCraftyClickExperimentNewUI selects the crafty layout. Only checkCraftyStatus sets them, and
     * it must run before inflation because both choices are made from these flags.
     */
    protected boolean mCraftyClickExperiment = false;
    protected boolean mCraftyClickExperimentNewUI = false;
    /**
     * Set once contact data has been applied, so the next onResume skips restoring the cached
     * address over the picked values.
     */
    protected boolean isSelectFromContact = false;
    /**
     * Result of the last successful postcode lookup. The autocomplete adapter takes its row count
     * and rows from its delivery points, and the zip item click copies the chosen point from it.
     */
    protected CraftyData mCraftyData;

    /**
     * Views collected while laying out fields in the crafty flow. A contact pick or a
     * delivery-point pick sets each of them visible.
     */
    ArrayList<View> CraftyHideViewList = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // m_context is captured here, before onCreateView, because initializeUI builds adapters
        // and dialogs with it.
        super.onCreate(savedInstanceState);
        m_context = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Any exception while building the view is reported through PhotoBookLogger and null is
        // returned, so the fragment then shows no view.
        try {
            // Use UI experiment for crafty click address input
            checkCraftyStatus();

            View v = inflater.inflate(mCraftyClickExperimentNewUI ?
                    R.layout.shipping_address_newaddress_crafty_fragment
                    : R.layout.shipping_address_newaddress_fragment, container, false);
            // Called before initializeUI, which builds the state spinner adapter from
            // StateEntry.statesUSA().
            StateEntry.renewStateList();
            // For FR the country id must be settled before initializeUI, because the zip and phone
            // length filters and the LU prefix handling there depend on it.
            if (CountryLocale.isFR()) {
                initFrCountryId();
            }
            initializeUI(v);
            return v;
        }catch (Exception e){
            PhotoBookLogger.sendExceptionToGA(e);
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dropdown is dismissed only when leaving portrait. This assumes initializeUI found
        // m_addressline1_auto, as there is no null check here.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            m_addressline1_auto.dismissDropDown();
        }
    }

    // Maps the fields of a picked contact onto the UI and caches them
    public void UpdateAddressInfo(String first, String last, ArrayList<String> addressLine, String city, String suburb, String state, String postCode, String phoneNumber) {
        // Each non-empty value is written both to its field and to the preference key that onPause
        // and onResume also use. Null or empty values leave the field and the cache as they were.
        try {
            // Set first, so even a partial apply stops onResume from restoring the cached address
            // over these values.
            isSelectFromContact = true;
            // In the crafty flow the collected views are made visible so the picked address can be
            // seen and edited.
            if (mCraftyClickExperiment) {
                for (View v : CraftyHideViewList
                ) {
                    v.setVisibility(View.VISIBLE);
                }
            }
            if (first != null && !first.isEmpty()) {
                m_firstname.setText(first);
                SecurePreferenceManager.instance().putString("shippingaddress_first_name", first);
            }
            if (last != null && !last.isEmpty()) {
                m_lastname.setText(last);
                SecurePreferenceManager.instance().putString("shippingaddress_last_name", last);
            }
            if (addressLine != null && addressLine.size() > 0) {
                String line1 = addressLine.get(0);
                if (line1 != null && !line1.isEmpty()) {
                    m_addressline1.setText(line1);
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line1", line1);
                }
                try {
                    String line2 = addressLine.get(1);
                    if (line2 != null && !line2.isEmpty()) {
                        m_addressline2.setText(line2);
                        SecurePreferenceManager.instance().putString("shippingaddress_address_line2", line2);
                    }

                    String line3 = addressLine.get(2);

                    if (line3 != null && !line3.isEmpty()) {
                        m_addressline3.setText(line3);
                        SecurePreferenceManager.instance().putString("shippingaddress_address_line3", line3);
                    }

                    String line4 = addressLine.get(3);
                    if (line4 != null && !line4.isEmpty()) {
                        m_addressline4.setText(line4);
                        SecurePreferenceManager.instance().putString("shippingaddress_address_line4", line4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (city != null && !city.isEmpty()) {
                m_city.setText(city);
                SecurePreferenceManager.instance().putString("shippingaddress_city", city);
            }

            // The suburb goes into the county field only when the locale's order string contains
            // COUNTY. initializeUI builds the layout from that same string, so this is also the
            // condition for the county field being placed.
            String addrOrder = CountryLocale.isAT() ? CountryLocale.getString(R.string.ADDRESS_ORDER_AT) : CountryLocale.getString(R.string.ADDRESS_ORDER);
            if (suburb != null && !suburb.isEmpty()) {
                if (addrOrder.contains("COUNTY")) {
                    m_county.setText(suburb);

                    SecurePreferenceManager.instance().putString("shippingaddress_county", suburb);
                }
            }


            // An empty or null state is normalised to "" and not cached; a non-empty one is cached
            // before it is matched below.
            if (state == null || state.isEmpty()) {
                state = "";
            } else {
                SecurePreferenceManager.instance().putString("shippingaddress_state", state);
            }

            if (state != null && !state.isEmpty()) {
                // Spinner locales match the state against StateEntry codes with case-sensitive
                // compareTo. A state with no matching code leaves the spinner selection unchanged.
                if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
                    for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                        if (state.compareTo(StateEntry.statesUSA().get(i).code) == 0) {
                            m_state.setSelection(i);
                            break;
                        }
                    }

                } else {
                    // Other locales copy the state text only when the order string contains STATE,
                    // the same test used for the county.
                    String addr = CountryLocale.isAT() ? CountryLocale.getString(R.string.ADDRESS_ORDER_AT) : CountryLocale.getString(R.string.ADDRESS_ORDER);
                    if (addr.contains("STATE")) {
                        m_state_edit.setText(state);
                    }
                }
            }

            if (postCode != null && !postCode.isEmpty()) {
                m_zipcode.setText(postCode);

                SecurePreferenceManager.instance().putString("shippingaddress_zipcode", postCode);
            }

            // IN always takes the contact's phone number. Other locales take it only in
            // ACTION_NEW_USER mode, the only mode besides IN whose layout keeps the phone row.
            if (CountryLocale.isIN()) {
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    m_phonenumber.setText(phoneNumber);
                    SecurePreferenceManager.instance().putString("shippingaddress_phone", phoneNumber);
                }
            } else {
                if (phoneNumber != null && !phoneNumber.isEmpty() && EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER) {
                    m_phonenumber.setText(phoneNumber);
                    SecurePreferenceManager.instance().putString("shippingaddress_phone", phoneNumber);
                }
            }
        } catch (Exception e) {
            // A failure is logged, and any fields after the failing step are left unset.
            PhotoBookLogger.error(e.toString());
        }
    }

    @Override
    public void onPause() {
        // Snapshots every field into SecurePreferenceManager so that onResume can restore it
        // later. A failure, such as an empty city spinner selection or no selection in the know-us
        // spinner, is reported, and the keys after the failing step are not written.
        super.onPause();
        try {
            String strFirstName = m_firstname.getEditableText().toString();
            String strLastName = m_lastname.getEditableText().toString();
            String strAddr1 = m_addressline1.getEditableText().toString();
            String strAddr2 = m_addressline2.getEditableText().toString();
            String strAddr3 = m_addressline3.getEditableText().toString();
            String strAddr4 = m_addressline4.getEditableText().toString();
            strAddr1.trim();

            String strNumeroCivico = "";

            if (isNewITAddressMode()) {
                strNumeroCivico = m_numeroCivico.getEditableText().toString();
                strNumeroCivico.trim();
            }
            String sCity = "";
            // The state spinner listener shows the city spinner only when the selected state lists
            // cities, so visibility tells which of the two views holds the city.
            if (m_city.getVisibility() == View.VISIBLE) {
                sCity = m_city.getEditableText().toString();
            } else {

                sCity = m_spinner_city.getSelectedItem().toString();
            }
            Logger.d("EditAddressFragment", "onPause--->sCity = " + sCity);
            String sCounty = m_county.getEditableText().toString();

            String strState;

            // Spinner locales store the state's code rather than its display text; other locales
            // store the trimmed free text.
            if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
                strState = ((StateEntry) m_state.getSelectedItem()).code;
            } else {
                strState = m_state_edit.getText().toString().trim();
            }


            String strZipCode = m_zipcode.getEditableText().toString();
            String strPhoneNumber = m_phonenumber.getEditableText().toString();

            SecurePreferenceManager.instance().putString("shippingaddress_first_name", strFirstName);
            SecurePreferenceManager.instance().putString("shippingaddress_last_name", strLastName);


            if (isNewITAddressMode()) {

                SecurePreferenceManager.instance().putString("shippingaddress_address_via", strAddr1);
                SecurePreferenceManager.instance().putString("shippingaddress_address_numerocivico", strNumeroCivico);
                if (!TextUtils.isEmpty(strNumeroCivico))
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line1", strAddr1 + " " + strNumeroCivico);
                else
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line1", strAddr1);

            } else {
                SecurePreferenceManager.instance().putString("shippingaddress_address_line1", strAddr1);
            }
            SecurePreferenceManager.instance().putString("shippingaddress_address_line2", strAddr2);
            SecurePreferenceManager.instance().putString("shippingaddress_address_line3", strAddr3);
            SecurePreferenceManager.instance().putString("shippingaddress_address_line4", strAddr4);

            SecurePreferenceManager.instance().putString("shippingaddress_city", sCity);
            SecurePreferenceManager.instance().putString("shippingaddress_county", sCounty);

            SecurePreferenceManager.instance().putString("shippingaddress_state", strState);
            // The cast throws when nothing is selected; the catch below then skips the zip, phone
            // and language keys.
            SecurePreferenceManager.instance().putInt("shippingaddress_reference", ((ReferralOption) m_howknowus.getSelectedItem()).referralId);
            SecurePreferenceManager.instance().putString("shippingaddress_zipcode", strZipCode);
            SecurePreferenceManager.instance().putString("shippingaddress_phone", strPhoneNumber);

            // The language id is cached only for IE and AT. onResume reads it back for those two
            // locales, and initFrCountryId reads the same key for FR.
            if (CountryLocale.isIE() || CountryLocale.isAT()) {
                SecurePreferenceManager.instance().putString("shippingaddress_language_id", m_currentCountryId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotoBookLogger.sendExceptionToGA(e);
        }


    }

    @Override
    public void onResume() {
        // The screen event is tracked before the login check, so it is recorded even when the user
        // is then sent to sign in.
        super.onResume();
        trackEnterScreen("create_address");
        try {
            Configuration config = PurpleRainApp.getLastInstance().getResources().getConfiguration();
            if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                m_addressline1_auto.dismissDropDown();
            }

            // Logged-in users get the form refilled, but only in ACTION_NEW_USER mode and only
            // when no contact has just been applied. Other modes keep whatever initializeUI
            // loaded, and users who are not logged in go to sign-in.
            if (Account.hasLogin()) {
                // restore from cached address info

                if (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER && !isSelectFromContact) {
                    // The order manager's address object takes priority; the preference cache is
                    // used only when it is null.
                    ShippingAddress shippingAddress = OrderManager.getInstance().getAddressObj();
                    if (shippingAddress != null) {
                        // _initLanguageCode runs first so the id and formatter code are set before
                        // _setCountryId selects the spinner row further down.
                        if (CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) {
                            _initLanguageCode(shippingAddress.country);
                        }

                        if (null != shippingAddress.firstName && !shippingAddress.firstName.isEmpty())
                            m_firstname.setText(shippingAddress.firstName);
                        if (null != shippingAddress.lastName && !shippingAddress.lastName.isEmpty())
                            m_lastname.setText(shippingAddress.lastName);

                        // In the new IT mode the separate via value is preferred. Without one, the
                        // combined address1 fills both line-1 views.
                        if (isNewITAddressMode()) {
                            if (null != shippingAddress.via && !shippingAddress.via.isEmpty()) {
                                m_addressline1.setText(shippingAddress.via);
                            } else if (null != shippingAddress.address1 && !shippingAddress.address1.isEmpty()) {
                                m_addressline1.setText(shippingAddress.address1);
                                m_addressline1_auto.setText(shippingAddress.address1);
                            }

                            if (null != shippingAddress.streetNumber && !shippingAddress.streetNumber.isEmpty())
                                m_numeroCivico.setText(shippingAddress.streetNumber);

                        } else {
                            if (null != shippingAddress.address1 && !shippingAddress.address1.isEmpty()) {
                                m_addressline1.setText(shippingAddress.address1);
                                m_addressline1_auto.setText(shippingAddress.address1);
                            }
                        }


                        if (null != shippingAddress.address2 && !shippingAddress.address2.isEmpty())
                            m_addressline2.setText(shippingAddress.address2);

                        if (null != shippingAddress.address3 && !shippingAddress.address3.isEmpty() && m_addressline3 != null)
                            m_addressline3.setText(shippingAddress.address3);

                        if (null != shippingAddress.city && !shippingAddress.city.isEmpty())
                            m_city.setText(shippingAddress.city);

                        if (null != shippingAddress.county && !shippingAddress.county.isEmpty())
                            m_county.setText(shippingAddress.county);


                        String state = "";
                        if (null != shippingAddress.state && !shippingAddress.state.isEmpty())
                            state = shippingAddress.state;

                        // The same state handling as UpdateAddressInfo, except that non-spinner
                        // locales set the state text without checking the order string.
                        if (state != null && !state.isEmpty()) {
                            if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
                                for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                                    if (state.compareTo(StateEntry.statesUSA().get(i).code) == 0) {
                                        m_state.setSelection(i);
                                        break;
                                    }
                                }
                            } else {
                                m_state_edit.setText(state);
                            }

                        }

                        // A stored referral id other than -1 and 999 becomes mReferral through
                        // knowFromsID. For -1 or 999 the id is derived the other way round, from
                        // mReferral through knowFromsHint.
                        int referralID = shippingAddress.referredFromId;
                        if (referralID != -1 && referralID != 999) {
                            mReferral = ReferralOption.knowFromsID(referralID);
                        } else {
                            referralID = ReferralOption.knowFromsHint(mReferral);
                        }

                        // The id is matched against each option's referralId. 999 selects the
                        // adapter's last entry; any other match selects its row and hides the
                        // spinner. Id 8 also arms bFirstTimeHowKnownUs so the resulting selection
                        // event does not open the dialog.
                        if (referralID != -1) {

                            for (int k = 0; k < m_howknowusResource.size(); k++) {
                                if (referralID == m_howknowusResource.get(k).referralId) {

                                    try {
                                        if (referralID == 999) {
                                            m_howknowus.setSelection(m_howKnowusAdapter.getCount() - 1);
                                        } else {
                                            m_howknowus.setSelection(k);
                                            m_howknowus.setVisibility(View.GONE);
                                        }
                                        if (referralID == 8) {
                                            bFirstTimeHowKnownUs = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                }
                            }
                        }

                        if (null != shippingAddress.zipCode && !shippingAddress.zipCode.isEmpty())
                            m_zipcode.setText(shippingAddress.zipCode);

                        if (null != shippingAddress.phone && !shippingAddress.phone.isEmpty())
                            m_phonenumber.setText(shippingAddress.phone);

                        // Runs after the other fields are filled, and only when the address names
                        // a country, so the spinner ends on the restored country.
                        if (CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) {
                            if (!TextUtils.isEmpty(shippingAddress.country)) {
                                _setCountryId();
                            }
                        }

                    } else {
                        // Fallback when the order manager has no address: every field is read from
                        // the cache that onPause and UpdateAddressInfo write. Null or empty cached
                        // values leave fields as they are.
                        String savedName = SecurePreferenceManager.instance().getString("shippingaddress_first_name", null);
                        if (savedName != null && !savedName.isEmpty())
                            m_firstname.setText(savedName);
                        savedName = SecurePreferenceManager.instance().getString("shippingaddress_last_name", null);
                        if (savedName != null && !savedName.isEmpty())
                            m_lastname.setText(savedName);
                        String line1 = SecurePreferenceManager.instance().getString("shippingaddress_address_line1", null);

                        String line1Via = SecurePreferenceManager.instance().getString("shippingaddress_address_via", null);
                        String line1NumeroCivico = SecurePreferenceManager.instance().getString("shippingaddress_address_numerocivico", null);

                        // For IE a cached id of "uk" maps to formatter code "gb" and anything else
                        // to "ie"; AT uses the cached id for both. The defaults "ie" and "at"
                        // apply when nothing was cached, and the spinner is then set to match.
                        if (CountryLocale.isIE()) {
                            m_currentCountryId = SecurePreferenceManager.instance().getString("shippingaddress_language_id", IE_COUNTRY_CODE);
                            if (m_currentCountryId.equalsIgnoreCase("uk")) {
                                m_currentCountryCode = UK_COUNTRY_CODE;
                            } else {
                                m_currentCountryCode = IE_COUNTRY_CODE;
                            }
                            _setCountryId();
                        } else if (CountryLocale.isAT()) {
                            m_currentCountryId = SecurePreferenceManager.instance().getString("shippingaddress_language_id", AT_COUNTRY_CODE);
                            m_currentCountryCode = m_currentCountryId;
                            _setCountryId();
                        }

                        // Same via-first rule as the address-object path, using the separately
                        // cached via and civic number.
                        if (isNewITAddressMode()) {

                            if (!TextUtils.isEmpty(line1Via)) {
                                m_addressline1.setText(line1Via);
                            } else if (!TextUtils.isEmpty(line1)) {
                                m_addressline1.setText(line1);
                                m_addressline1_auto.setText(line1);
                            }

                            if (!TextUtils.isEmpty(line1NumeroCivico))
                                m_numeroCivico.setText(line1NumeroCivico);

                        } else {
                            if (line1 != null && !line1.isEmpty()) {
                                m_addressline1.setText(line1);
                                m_addressline1_auto.setText(line1);
                            }
                        }


                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_address_line2", null);
                        if (line1 != null && !line1.isEmpty())
                            m_addressline2.setText(line1);
                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_address_line3", null);
                        if (line1 != null && !line1.isEmpty())
                            m_addressline3.setText(line1);

                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_address_line4", null);
                        if (line1 != null && !line1.isEmpty())
                            m_addressline4.setText(line1);

                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_city", null);
                        if (line1 != null && !line1.isEmpty())
                            m_city.setText(line1);

                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_county", null);
                        if (line1 != null && !line1.isEmpty())
                            m_county.setText(line1);

                        String state = "";

                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_state", null);
                        if (line1 != null && !line1.isEmpty())
                            state = line1;

                        if (state != null && !state.isEmpty()) {
                            if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
                                for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                                    if (state.compareTo(StateEntry.statesUSA().get(i).code) == 0) {
                                        m_state.setSelection(i);
                                        break;
                                    }
                                }
                            } else {
                                m_state_edit.setText(state);
                            }

                        }


                        // The cached referral id defaults to -1, which skips the match. Unlike the
                        // address-object path, a match here selects the row but leaves the spinner
                        // visible.
                        int referralID = SecurePreferenceManager.instance().getInt("shippingaddress_reference", -1);

                        if (referralID != -1) {

                            for (int k = 0; k < m_howknowusResource.size(); k++) {
                                if (referralID == m_howknowusResource.get(k).referralId) {

                                    try {

                                        if (referralID == 8) {
                                            bFirstTimeHowKnownUs = true;
                                        }


                                        // 999 selects the adapter's last entry and leaves the loop
                                        // straight away.
                                        if (referralID == 999) {
                                            m_howknowus.setSelection(m_howKnowusAdapter.getCount() - 1);
                                            break;

                                        }
                                        ReferralOption item = (ReferralOption) m_howknowus.getAdapter().getItem(k);

                                        m_howknowus.setSelection(k);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                }


                            }
                        }

                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_zipcode", null);
                        // In the crafty flow the cached postcode is skipped when the account has
                        // no address and the order manager's shipping address list is null.
                        // checkCraftyStatus treats the same case as needing the new UI.
                        if (line1 != null && !line1.isEmpty() && !(mCraftyClickExperiment && isUKNewUserWithoutAnyInfoExceptPostcode())) {
                            m_zipcode.setText(line1);
                        }


                        line1 = SecurePreferenceManager.instance().getString("shippingaddress_phone", null);
                        if (line1 != null && !line1.isEmpty())
                            m_phonenumber.setText(line1);

                    }

                }
            } else {
                // Not logged in: opens SigninActivity with SelectPage 1 and a forward page for the
                // cart, then finishes this activity so the form cannot be reached without login.
                Intent i;
                Bundle b = new Bundle();
                b.putInt("SelectPage", 1);
                i = new Intent(m_context, SigninActivity.class);
                // The forward page is the cart class name relative to the app package, so the full
                // name becomes "workflow.pages.shoppingcart.ShoppingCartActivity".
                i.putExtra("ForwardPage", ShoppingCartActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                i.putExtras(b);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                getActivity().finish();
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Copies a saved country into the id and the formatter code for the three spinner locales. IE
     * maps "uk" to "gb" and anything else to "ie", while AT and FR use the value for both. An
     * empty country leaves both fields unchanged, and other locales are ignored.
     */
    private void _initLanguageCode(String countryCode) {
        if (CountryLocale.isIE()) {
            if (!TextUtils.isEmpty(countryCode)) {
                m_currentCountryId = countryCode;

                if (countryCode.equalsIgnoreCase("uk"))
                    m_currentCountryCode = UK_COUNTRY_CODE;
                else
                    m_currentCountryCode = IE_COUNTRY_CODE;
            }
        } else if (CountryLocale.isAT()) {
            if (!TextUtils.isEmpty(countryCode)) {
                m_currentCountryId = countryCode;
                m_currentCountryCode = countryCode;
            }
        } else if (CountryLocale.isFR()) {
            if (!TextUtils.isEmpty(countryCode)) {
                m_currentCountryId = countryCode;
                m_currentCountryCode = countryCode;
            }
        }
    }

    /**
     * Selects the spinner row whose code equals m_currentCountryId, ignoring case. The loop does
     * not stop at a match, so with duplicate codes the last row wins, and no match leaves the
     * selection unchanged. The id already equals that row's code, so the spinner listener treats
     * the selection as no change and leaves filters and zip text alone.
     */
    private void _setCountryId() {
        String searchedCode = m_currentCountryId;

        ArrayList<Country> country_arr = Country.GetCountryList(DeveloperPreferences.getCountryList());
        if (country_arr != null) {
            for (int i = 0; i < country_arr.size(); i++) {
                if (country_arr.get(i).code.equalsIgnoreCase(searchedCode)) {
                    if (m_spinner_country != null)
                        m_spinner_country.setSelection(i);
                }
            }
        }
    }

    // Validates the form, reports edited crafty fields and moves on to the next step
    private void continueoperation() {
        try {
            // The network check comes before validation, so an offline user sees only the toast
            // and never the field-error dialog.
            if (!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                SafeToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                return;
            }
            ShippingAddress address = null;
            // validateAddress returns null after showing an error dialog or after a failure, and
            // nothing below runs then.
            address = validateAddress();

            if (address != null) {
                // With the crafty switch on, the delivery point stored by the zip item click is
                // compared with the validated address to report which fields the user changed. The
                // stored values are trimmed and compared ignoring case, and a missing stored pick
                // makes fromJson return null, which skips the report.
                if (address != null && m_context != null && DeveloperPreferences.isCraftyClicksSwitchOn()) {
                    try {
                        String dataString = SecurePreferenceManager.instance().getString(Account.getEmail() + "crafty_original_select_data", "");
                        CraftyData craftyData = new Gson().fromJson(dataString, CraftyData.class);
                        if (craftyData != null) {
                            String aName = "";

                            String addr1 = "addr1";
                            String addr2 = "addr2";
                            String addr3 = "addr3";
                            if (craftyData.delivery_points.get(0) != null) {
                                if (TextUtils.isEmpty(craftyData.delivery_points.get(0).organisation_name)) {
                                    String addr1Value = "";
                                    if (!TextUtils.isEmpty(craftyData.delivery_points.get(0).line_1))
                                        addr1Value = craftyData.delivery_points.get(0).line_1.trim();
                                    if (address.address1.compareToIgnoreCase(addr1Value) != 0)
                                        aName = aName + addr1;

                                    String addr2Value = "";
                                    if (!TextUtils.isEmpty(craftyData.delivery_points.get(0).line_2))
                                        addr2Value = craftyData.delivery_points.get(0).line_2.trim();
                                    if (address.address2.compareToIgnoreCase(addr2Value) != 0)
                                        aName = aName + (aName.isEmpty() ? addr2 : "," + addr2);

                                    String addr3Value = "";
                                    if (!TextUtils.isEmpty(craftyData.delivery_points.get(0).line_3))
                                        addr3Value = craftyData.delivery_points.get(0).line_3.trim();
                                    if (!TextUtils.isEmpty(address.address3)) {
                                        if (address.address3.compareToIgnoreCase(addr3Value) != 0) {
                                            aName = aName + (aName.isEmpty() ? addr3 : "," + addr3);
                                        }
                                    }
                                } else {
                                    String addr1Value = "";
                                    if (!TextUtils.isEmpty(craftyData.delivery_points.get(0).organisation_name))
                                        addr1Value = craftyData.delivery_points.get(0).organisation_name.trim();

                                    if (address.address1.compareToIgnoreCase(addr1Value) != 0)
                                        aName = aName + addr1;

                                    String addr2Value = "";
                                    if (!TextUtils.isEmpty(craftyData.delivery_points.get(0).line_1))
                                        addr2Value = craftyData.delivery_points.get(0).line_1.trim();
                                    if (address.address2.compareToIgnoreCase(addr2Value) != 0)
                                        aName = aName + (aName.isEmpty() ? addr2 : "," + addr2);

                                    String addr3Value = "";
                                    if (!TextUtils.isEmpty(craftyData.delivery_points.get(0).line_2))
                                        addr3Value = craftyData.delivery_points.get(0).line_2.trim();
                                    if (!TextUtils.isEmpty(address.address3)) {
                                        if (address.address3.compareToIgnoreCase(addr3Value) != 0) {
                                            aName = aName + (aName.isEmpty() ? addr3 : "," + addr3);
                                        }
                                    }
                                }
                            }

                            // The town is compared with the city, the postal county with the
                            // county, and the postcode with the zip, each with the same skip for
                            // empty user values.
                            String cityValue = "";
                            if (!TextUtils.isEmpty(craftyData.town))
                                cityValue = craftyData.town.trim();
                            if (!TextUtils.isEmpty(address.city)) {
                                if (address.city.compareToIgnoreCase(cityValue) != 0)
                                    aName = aName + (aName.isEmpty() ? "city" : "," + "city");
                            }


                            String county = "county";
                            String countyValue = "";
                            if (!TextUtils.isEmpty(craftyData.postal_county))
                                countyValue = craftyData.postal_county.trim();
                            if (!TextUtils.isEmpty(address.county)) {
                                if (address.county.compareToIgnoreCase(countyValue) != 0)
                                    aName = aName + (aName.isEmpty() ? county : "," + county);
                            }

                            String postcode = "postcode";
                            String postcodeValue = "";
                            if (!TextUtils.isEmpty(craftyData.postcode))
                                postcodeValue = craftyData.postcode.trim();
                            if (!TextUtils.isEmpty(address.zipCode)) {
                                if (address.zipCode.compareToIgnoreCase(postcodeValue) != 0)
                                    aName = aName + (aName.isEmpty() ? postcode : "," + postcode);
                            }
                            // Only a non-empty change list is sent; both callbacks only log the
                            // response. Errors anywhere in the comparison are logged and do not
                            // stop the navigation below.
                            if (!TextUtils.isEmpty(aName)) {
                                PhotoBookAPI.getsInstance().trackCraftyClickExperiment("changed_fields", aName, new PhotoBookAPI.APICallBack() {
                                    @Override
                                    public void onSuccess(JSONObject object) {
                                        Logger.d("trackCraftyClickExperiment", "changed_fields" + object);
                                    }

                                    @Override
                                    public void onFailed(JSONObject object) {
                                        Logger.d("trackCraftyClickExperiment", "changed_fields" + object);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.error(e.toString());
                    }


                }

                // temphasInShippingAddress is true only when the order manager has no shipping
                // addresses, meaning a null or empty list.
                boolean temphasInShippingAddress = true;
                if (OrderManager.getInstance().getShippingAddress() != null && OrderManager.getInstance().getShippingAddress().size() != 0) {
                    temphasInShippingAddress = false;
                }

                // For the US, new addresses are marked selected, and a self-service friend address
                // counts only when no shipping addresses exist yet. A new user whose order-manager
                // address is flagged is left unselected instead.
                if (CountryLocale.isUS() && (mMode == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER || mMode == EditAddressActivity.EDIT_MODE.ACTION_NEW_ADDRESS || mMode == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS
                        || (temphasInShippingAddress && mMode == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_FRIEND_ADDRESS))) {
                    if (mMode == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER && OrderManager.getInstance().getAddressObj() != null && OrderManager.getInstance().getAddressObj().isFlagged) {
                        address.isSelected = false;
                    } else {
                        address.isSelected = true;
                    }
                }

                // m_context is null after release, so a late call skips gotoNext.
                if (m_context != null) {
                    ((EditAddressActivity) m_context).gotoNext(false, "", address);
                }
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Opens the picker when verifyPermission accepts the grant results; a denial is only
        // logged.
        if (PermissionHelper.getInstance().verifyPermission(grantResults)) {
            jumpToContacts();
        } else {
            Logger.e(TAG, "permission denied");
        }
    }


    @Override
    protected void release() {
        // Drops the activity reference; continueoperation checks it before handing the address to
        // gotoNext.
        m_context = null;
    }

    /**
     * Forwards the flag to the host activity; with any other host the cast fails and the exception
     * is only printed. Watchers pass true on each edit, and initializeUI ends with false so its
     * own fills are not counted as user changes.
     */
    private void makeDirty(boolean isDirty) {
        try {
            ((EditAddressActivity) getActivity()).setDirty(isDirty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeUI(View v) {
        // In the crafty flow a non-cancelable progress dialog with a transparent window is
        // created. The immediate show and hide leaves it created but closed until the postcode
        // lookup uses it.
        if (mCraftyClickExperiment) {
            dlgProgress = new ProgressDialog(getActivity());
            dlgProgress.setCancelable(false);
            dlgProgress.setContentView(new ProgressBar(getActivity()));
            dlgProgress.setProgressStyle(android.R.style.Widget_Material_ProgressBar_Large);
            dlgProgress.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            showProgress("", "");
            hideProgress();
        }
        /*
         * Get referral id from deep link if it exists.
         */
        mReferral = DeepLinkController.sharedController().getDeepLinkReferral();

        // the previous field in the focus order
        final View[] editTextAry = new View[1];
        // The scroll view and both address containers come from whichever layout was inflated, so
        // both layouts must contain these ids.
        scrollView = (ScrollView) v.findViewById(R.id.scrollview1);
        LinearLayout addressFieldLayout = v.findViewById(R.id.addressFieldLayout);
        LinearBoxView addressFieldBox = v.findViewById(R.id.addressFieldBox);

        // The contacts button is optional in the layout. With the permission already granted the
        // picker opens at once; otherwise PermissionHelper asks, and onRequestPermissionsResult
        // opens it on grant.
        Button selectFromContactsBtn = v.findViewById(R.id.shippingaddress_selectfrom_contacts);
        if (selectFromContactsBtn != null) {

            selectFromContactsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PermissionHelper.getInstance().checkSelfPermission(getContext(), mReadContactPermission)) {
                        jumpToContacts();
                    } else {
                        PermissionHelper.getInstance().requestPermissions(EditAddressFragment.this, mReadContactPermission, READ_CONTACTS_REQUEST_CODE, "read contacts permission", true, null);
                    }

                }
            });
        }

        m_firstname = (EditText) v.findViewById(R.id.shippingaddress_firstname);
        m_lastname = (EditText) v.findViewById(R.id.shippingaddress_lastname);
        m_firstname.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_firstname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        m_firstname.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter()});
        // The second setFilters replaces the first, so the name keeps the forbidden-character
        // filter plus a 31-character length filter that is given the last-name field.
        m_firstname.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter(), new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.FIRST_NAME, m_lastname)});
        // Bounds must be set for setCompoundDrawables to draw the icon; the intrinsic size is
        // used, and the touch listeners use the same width.
        m_x = getResources().getDrawable(android.R.drawable.presence_offline);
        m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
        m_firstname.setCompoundDrawables(null, null, null, null);
        if(m_firstname != null) {
            // ACTION_NEW_USER pre-fills the account's first name before the watcher is attached,
            // so this fill does not run the text cleaning.
            if (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER)
                m_firstname.setText(Account.getAccountFirstName());

            // Clear-icon handler: on ACTION_UP with the icon shown, a tap in the icon's width
            // inside the right padding clears the text. With width 600, right padding 20 and a
            // 40-pixel icon, taps at x above 540 clear. Returning false lets the field still
            // handle the touch normally.
            m_firstname.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Index 2 is the right-hand compound drawable, which watchers set only when
                    // the field has text.
                    if (m_firstname.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_firstname.getWidth() - m_firstname.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_firstname.setText("");
                        m_firstname.setCompoundDrawables(null, null, null, null);
                    }

                    m_firstname.requestFocus();

                    return false;
                }
            });
            // InvalidTextWatcher cleans each edit, marks the form dirty and shows or hides the
            // clear icon.
            m_firstname.addTextChangedListener(new InvalidTextWatcher(m_firstname));
        }
        m_lastname.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_lastname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        m_lastname.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter()});
        // Same filter setup as the first name, with the length filter given the first-name field
        // instead.
        m_lastname.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter(), new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.LAST_NAME, m_firstname)});
        m_x = getResources().getDrawable(android.R.drawable.presence_offline);
        m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
        m_lastname.setCompoundDrawables(null, null, null, null);
        if(m_lastname != null) {
            if (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER)
                m_lastname.setText(Account.getAccountLastName());
            // Same clear-icon handling as the first name, without the explicit requestFocus.
            m_lastname.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (m_lastname.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_lastname.getWidth() - m_lastname.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_lastname.setText("");
                        m_lastname.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            m_lastname.addTextChangedListener(new InvalidTextWatcher(m_lastname));
        }
        // The assignment inside the condition looks up the spinner for every locale. IE, AT and FR
        // list the countries from DeveloperPreferences and hide the spinner when that list is
        // empty; all other locales except US and UK get the one-country list from
        // Country.getCurrentCountry().
        if ((m_spinner_country = v.findViewById(R.id.shippingaddress_country_spinner)) != null
                && (CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR())) {
            ArrayList<Country> countryList = Country.GetCountryList(DeveloperPreferences.getCountryList());
            if (countryList != null && countryList.size() > 0) {

                m_spinner_country.setVisibility(View.VISIBLE);

                CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(m_context, R.layout.sp_item_edit_text, countryList, m_spinner_country);
                // Tapping the adapter's edit text opens the spinner popup, so the control behaves
                // like a drop-down field.
                adapter.setListener(new EditableSpinnerAdapter.EditTextClickListener() {
                    @Override
                    public void onEditTextClick(EditText editText) {
                        m_spinner_country.performClick();
                    }
                });
                m_spinner_country.setAdapter(adapter);

                // The adapter's change callback marks the form dirty.
                adapter.setOnCitySpinnerChangedListener(new CountrySpinnerAdapter.OnChangedListener() {
                    @Override
                    public void onChanged() {
                        makeDirty(true);
                    }
                });

                // On a different country the id and formatter code are updated, with IE mapping
                // "uk" to "gb". The phone and zip length filters are then reset to the new code's
                // maxima, and for FR the LU prefix watcher is added or removed. A zip that is
                // empty or fails length or validity for the new country is cleared.
                m_spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        try {
                            Country country = (Country) m_spinner_country.getAdapter().getItem(position);
                            if (country != null && !TextUtils.isEmpty(country.code)) {
                                // The listener also fires for programmatic selections; when the
                                // ids already match, nothing is updated, which is why
                                // _setCountryId changes no filters.
                                if (!m_currentCountryId.equalsIgnoreCase(country.code)) {
                                    m_currentCountryId = country.code;
                                    if (CountryLocale.isIE()) {
                                        if (m_currentCountryId.equalsIgnoreCase("uk")) {
                                            m_currentCountryCode = UK_COUNTRY_CODE;
                                        } else {
                                            m_currentCountryCode = IE_COUNTRY_CODE;
                                        }
                                    } else if (CountryLocale.isAT()) {
                                        m_currentCountryCode = m_currentCountryId;
                                    } else if (CountryLocale.isFR()) {
                                        m_currentCountryCode = m_currentCountryId;
                                    }

                                    if (CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) {
                                        int length = m_phoneNumberFormatter
                                                .maxLength(_getLanguageCode());
                                        // setFilters replaces the whole filter array, so any
                                        // filter set earlier on the phone field is dropped here.
                                        InputFilter[] FilterArray = new InputFilter[1];
                                        FilterArray[0] = new InputFilter.LengthFilter(length);
                                        m_phonenumber.setFilters(FilterArray);

                                        InputFilter[] FilterArrayIE = new InputFilter[1];
                                        FilterArrayIE[0] = new InputFilter.LengthFilter(m_phoneNumberFormatter
                                                .maxLength(_getLanguageCode()+"ZIP"));
                                        m_zipcode.setFilters(FilterArrayIE);
                                        // Runs after the zip filter reset. For an LU id it writes
                                        // the LU prefix into the zip field, which the check below
                                        // then tests.
                                        if (CountryLocale.isFR()) {
                                            updatePhoneZipCodeFilter();
                                        }
                                        // For LU the freshly written prefix is tested as well. If
                                        // it fails and is cleared, luTextWatcher writes "LU-"
                                        // straight back.
                                        String strZipCode = m_zipcode.getEditableText().toString();
                                        if (strZipCode.isEmpty() || !m_phoneNumberFormatter
                                                .checkLength(strZipCode, _getLanguageCode()+"ZIP")
                                                || !m_phoneNumberFormatter.checkValid(strZipCode,
                                                _getLanguageCode()+"ZIP")) {
                                            // not valid, clear
                                            m_zipcode.setText("");
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
            } else {
                //hide layout
                m_spinner_country.setVisibility(View.GONE);
            }
        } else if (!CountryLocale.isUS() && !CountryLocale.isUK()) {
            // These locales get a single-entry country list with no selection listener, so the
            // country is shown but cannot change the filters.
            ArrayList<Country> countryList = Country.getCurrentCountry();
            m_spinner_country.setVisibility(View.VISIBLE);
            CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(m_context, R.layout.sp_item_edit_text, countryList, m_spinner_country);
            m_spinner_country.setAdapter(adapter);
        }


        m_addressline1 = (EditText) v.findViewById(R.id.shippingaddress_address1);
        if(m_addressline1 != null) {
            m_addressline1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);


            m_addressline1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            m_addressline1.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter()});
            // The second setFilters replaces the first. setAddressFieldLimit is then applied with
            // the Addr1 type.
            m_addressline1.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter(), new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.ADDRESS1)});
            DeveloperPreferences.setAddressFieldLimit(m_addressline1, DeveloperPreferences.FBYAddressFieldType.FieldAddr1);
            if (isNewITAddressMode()) {
                m_addressline1.setHint(R.string.TXT_ADDRESS_VIA);
            }

            m_x = getResources().getDrawable(android.R.drawable.presence_offline);
            m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
            m_addressline1.setCompoundDrawables(null, null, null, null);
            m_addressline1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (m_addressline1.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_addressline1.getWidth() - m_addressline1.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_addressline1.setText("");
                        m_addressline1.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });
            m_addressline1.addTextChangedListener(new InvalidTextWatcher(m_addressline1));
        }
        m_numeroCivico = (EditText) v.findViewById(R.id.shippingaddress_numerocivico);

        // The civic number reuses the Addr1 limit type and is given no extract-UI flag.
        if(m_numeroCivico!=null) {
            m_numeroCivico.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            DeveloperPreferences.setAddressFieldLimit(m_numeroCivico, DeveloperPreferences.FBYAddressFieldType.FieldAddr1);


            m_numeroCivico.setCompoundDrawables(null, null, null, null);
            m_numeroCivico.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (m_numeroCivico.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_numeroCivico.getWidth() - m_numeroCivico.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_numeroCivico.setText("");
                        m_numeroCivico.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });
            m_numeroCivico.addTextChangedListener(new InvalidTextWatcher(m_numeroCivico));
        }
            m_addressline2 = (EditText) v.findViewById(R.id.shippingaddress_address2);
        if(m_addressline2 != null) {
            m_addressline2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            m_addressline2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            m_addressline2.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter(), new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.ADDRESS2)});

            DeveloperPreferences.setAddressFieldLimit(m_addressline2, DeveloperPreferences.FBYAddressFieldType.FieldAddr2);
            m_x = getResources().getDrawable(android.R.drawable.presence_offline);
            m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
            m_addressline2.setCompoundDrawables(null, null, null, null);
            m_addressline2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        if (m_addressline2.getCompoundDrawables()[2] == null)
                            return false;
                        if (event.getAction() != MotionEvent.ACTION_UP)
                            return false;
                        if (event.getX() > m_addressline2.getWidth() - m_addressline2.getPaddingRight() - m_x.getIntrinsicWidth()) {
                            m_addressline2.setText("");
                            m_addressline2.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            m_addressline2.addTextChangedListener(new InvalidTextWatcher(m_addressline2));
        }
        m_addressline3 = (EditText) v.findViewById(R.id.shippingaddress_address3);
        if(m_addressline3 != null) {
            m_addressline3.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            m_addressline3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            m_addressline3.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter()});
            DeveloperPreferences.setAddressFieldLimit(m_addressline3, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
            m_x = getResources().getDrawable(android.R.drawable.presence_offline);
            m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
            m_addressline3.setCompoundDrawables(null, null, null, null);
            m_addressline3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        if (m_addressline3.getCompoundDrawables()[2] == null)
                            return false;
                        if (event.getAction() != MotionEvent.ACTION_UP)
                            return false;
                        if (event.getX() > m_addressline3.getWidth() - m_addressline3.getPaddingRight() - m_x.getIntrinsicWidth()) {
                            m_addressline3.setText("");
                            m_addressline3.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            m_addressline3.addTextChangedListener(new InvalidTextWatcher(m_addressline3));
        }
        m_addressline4 = (EditText) v.findViewById(R.id.shippingaddress_address4);
        if(m_addressline4 != null) {
            m_addressline4.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            m_addressline4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            m_addressline4.setFilters(new InputFilter[]{new AddressFieldUtils.ForbiddenCharFilter()});
            DeveloperPreferences.setAddressFieldLimit(m_addressline4, DeveloperPreferences.FBYAddressFieldType.FieldAddr4);
            m_x = getResources().getDrawable(android.R.drawable.presence_offline);
            m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
            m_addressline4.setCompoundDrawables(null, null, null, null);
            m_addressline4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        if (m_addressline4.getCompoundDrawables()[2] == null)
                            return false;
                        if (event.getAction() != MotionEvent.ACTION_UP)
                            return false;
                        if (event.getX() > m_addressline4.getWidth() - m_addressline4.getPaddingRight() - m_x.getIntrinsicWidth()) {
                            m_addressline4.setText("");
                            m_addressline4.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            m_addressline4.addTextChangedListener(new InvalidTextWatcher(m_addressline4));
        }
        // The autocomplete line-1 view uses the Addr2 limit type, not Addr1.
        m_addressline1_auto = (AutoCompleteTextView) v.findViewById(R.id.shippingaddress_address1_auto);
        if(m_addressline1_auto!=null) {
            m_addressline1_auto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            DeveloperPreferences.setAddressFieldLimit(m_addressline1_auto, DeveloperPreferences.FBYAddressFieldType.FieldAddr2);
            m_x = getResources().getDrawable(android.R.drawable.presence_offline);
            m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
            m_addressline1_auto.setCompoundDrawables(null, null, null, null);
            m_addressline1_auto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        if (m_addressline1_auto.getCompoundDrawables()[2] == null)
                            return false;
                        if (event.getAction() != MotionEvent.ACTION_UP)
                            return false;
                        if (event.getX() > m_addressline1_auto.getWidth() - m_addressline1_auto.getPaddingRight() - m_x.getIntrinsicWidth()) {
                            m_addressline1_auto.setText("");
                            m_addressline1_auto.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }

                    return false;
                }
            });
            m_addressline1_auto.addTextChangedListener(new InvalidTextWatcher(m_addressline1_auto));
        }
        m_city = (EditText) v.findViewById(R.id.shippingaddress_city);
        if(m_city != null) {
            m_city.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The city uses the postal-address variation; its length comes from the City limit
            // type.
            m_city.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            DeveloperPreferences.setAddressFieldLimit(m_city, DeveloperPreferences.FBYAddressFieldType.FieldCity);
            m_x = getResources().getDrawable(android.R.drawable.presence_offline);
            m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
            m_city.setCompoundDrawables(null, null, null, null);
            m_city.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (m_city.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_city.getWidth() - m_city.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_city.setText("");
                        m_city.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });
            m_city.addTextChangedListener(new InvalidTextWatcher(m_city));
        }
        m_county = (EditText) v.findViewById(R.id.shippingaddress_county);
        if (m_county != null) {
            m_county.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            m_county.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            // The county reuses the Addr3 limit type.
            DeveloperPreferences.setAddressFieldLimit(m_county, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
            m_x = getResources().getDrawable(android.R.drawable.presence_offline);
            m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
            m_county.setCompoundDrawables(null, null, null, null);
            m_county.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (m_county.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_county.getWidth() - m_county.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_county.setText("");
                        m_county.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });
            m_county.addTextChangedListener(new InvalidTextWatcher(m_county));

        }
        // Last load of the clear icon; from here on every touch listener measures this instance.
        m_x = getResources().getDrawable(android.R.drawable.presence_offline);
        m_x.setBounds(0, 0, m_x.getIntrinsicWidth(), m_x.getIntrinsicHeight());
        // The initial zip length is the formatter's maximum for the current language code plus
        // "ZIP". FR country setup has already run in onCreateView, so for an LU id the key is
        // "luZIP".
        InputFilter[] fillerArray = new InputFilter[1];
        fillerArray[0] = new InputFilter.LengthFilter(m_phoneNumberFormatter
                .maxLength(_getLanguageCode()+"ZIP"));
        m_zipcode = (AutoCompleteTextView) v.findViewById(R.id.shippingaddress_zipcode);
        if (m_zipcode != null) {
            m_zipcode.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // must open alphabet keyboard
            if (CountryLocale.isUK() || CountryLocale.isIE() || CountryLocale.isNL() || CountryLocale.isPL()) {
                // These four locales get a capitalised text keyboard with the visible-password
                // variation, which turns off suggestions; all others get the phone keypad.
                m_zipcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            } else {
                m_zipcode.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            m_zipcode.setCompoundDrawables(null, null, null, null);
            m_zipcode.setFilters(fillerArray);
            // For FR the LU prefix watcher is handled instead of the DeveloperPreferences zip
            // limit.
            if (CountryLocale.isFR()) {
                updatePhoneZipCodeFilter();
            } else {
                DeveloperPreferences.setAddressFieldLimit(m_zipcode, DeveloperPreferences.FBYAddressFieldType.FieldZip);
            }
            // Reformats the zip after each change. When the formatted result differs, the text is
            // replaced with this listener detached so the replacement does not re-enter it.
            m_zipcode.addTextChangedListener(new TextWatcher() {

                @Override
                public synchronized void afterTextChanged(Editable s) {
                    try{
                        if (TextUtils.isEmpty(s.toString())) {
                            return;
                        }
                        String result = m_phoneNumberFormatter.format(s.toString(),
                                _getLanguageCode()+"ZIP");
                        if (!result.equals(s.toString())) {
                            // The listener is removed before clear and append and added back
                            // after, since both edits would otherwise call afterTextChanged again.
                            m_zipcode.removeTextChangedListener(this);
                            s.clear();
                            s.append(result);
                            m_zipcode.addTextChangedListener(this);
                        }
                        // The clear icon follows whether the formatted zip is empty.
                        boolean isEmpty = result.equals("");
                        m_zipcode.setCompoundDrawables(null, null, isEmpty ? null : m_x, null);
                    }catch (Exception e){
                        PhotoBookLogger.sendExceptionToGA(e);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any change, including programmatic fills and reformatting, marks the form
                    // dirty.
                    makeDirty(true);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });

            m_zipcode.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (m_zipcode.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_zipcode.getWidth() - m_zipcode.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_zipcode.setText("");
                        m_zipcode.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });

            // The adapter's filter starts a postcode lookup as the user types.
            if (mCraftyClickExperiment) {
                m_zipcode.setAdapter(new CraftyDataAutoCompleteAdapter(getActivity(),
                        "", android.R.layout.select_dialog_item));
                // Picking a delivery point shows the collected views, stores a copy of the lookup
                // reduced to the chosen point under the e-mail-prefixed key that continueoperation
                // reads, and fills the address lines and city.
                m_zipcode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String selectedKnownFroms;
                        if (!TextUtils.isEmpty(mReferral)) {
                            selectedKnownFroms = String.valueOf(ReferralOption.knowFromsHint(mReferral));
                        } else {
                            selectedKnownFroms = Account.getShippingAccountRef();
                        }

                        // A known referral takes the know-us spinner out of the list, so it keeps
                        // the visibility initializeUI gave it.
                        if (selectedKnownFroms != null && !selectedKnownFroms.equals("-1") && !selectedKnownFroms.equals("0")) {
                            CraftyHideViewList.remove(m_howknowus);
                        }
                        for (View v : CraftyHideViewList
                        ) {
                            v.setVisibility(View.VISIBLE);
                        }
                        // The stored copy holds only point i, which is why continueoperation
                        // always compares against delivery_points.get(0).
                        CraftyData newCraftyData = new CraftyData();
                        newCraftyData.postcode = mCraftyData.postcode;
                        newCraftyData.delivery_point_count = mCraftyData.delivery_point_count;
                        newCraftyData.postal_county = mCraftyData.postal_county;
                        ArrayList<CraftyData.deliver_point> deliver_points = new ArrayList<>();
                        deliver_points.add(mCraftyData.delivery_points.get(i));
                        newCraftyData.delivery_points = deliver_points;
                        newCraftyData.town = mCraftyData.town;
                        newCraftyData.traditional_county = mCraftyData.traditional_county;
                        Gson gson = new Gson();
                        String dataToString = gson.toJson(newCraftyData);
                        SecurePreferenceManager.instance().putString(Account.getEmail() + "crafty_original_select_data", dataToString);
                        // With an organisation the lines shift down by one, the same mapping
                        // continueoperation uses in its comparison.
                        if (TextUtils.isEmpty(mCraftyData.delivery_points.get(i).organisation_name)) {
                            m_addressline1.setText(mCraftyData.delivery_points.get(i).line_1);
                            m_addressline2.setText(mCraftyData.delivery_points.get(i).line_2);
                            m_addressline3.setText(mCraftyData.delivery_points.get(i).line_3);
                        } else {
                            m_addressline1.setText(mCraftyData.delivery_points.get(i).organisation_name);
                            m_addressline2.setText(mCraftyData.delivery_points.get(i).line_1);
                            m_addressline3.setText(mCraftyData.delivery_points.get(i).line_2);
                        }
                        // The town fills the city field, while the zip already shows the postcode
                        // that getItem returned.
                        m_city.setText(mCraftyData.town);
                    }
                });

            }
        }

        m_phonenumberLayout = (RelativeLayout) v.findViewById(R.id.phonenumber_linearlayout);
        m_phonenumber = (EditText) v.findViewById(R.id.shippingaddress_phone_number);

        if (m_phonenumber != null) {
            if (CountryLocale.isIN()) {
                m_phonenumber.setHint(R.string.TXT_PHONE);
            }
            m_phonenumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The phone length is the formatter's maximum for the current language code.
            int length = m_phoneNumberFormatter
                    .maxLength(_getLanguageCode());
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(length);
            m_phonenumber.setFilters(FilterArray);
            m_phonenumber.setCompoundDrawables(null, null, null, null);
            if (CountryLocale.isUK() || CountryLocale.isIE()) {
                m_phonenumber.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                m_phonenumber.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            // Extends PhoneNumberWatcher and calls super first in each callback. After formatting,
            // the clear icon shows and the help button hides when the number is non-empty, and the
            // reverse when it is empty.
            m_phonenumber.addTextChangedListener(new PhoneNumberWatcher(m_phonenumber, m_phoneNumberFormatter) {
                @Override
                public synchronized void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    try {
                        if (TextUtils.isEmpty(s.toString())) {
                            return;
                        }

                        // Formatting here uses CountryLocale.getCountryCode(), not
                        // _getLanguageCode(), and only the emptiness of the result is used.
                        String result = m_phoneNumberFormatter.format(s.toString(),
                                CountryLocale.getCountryCode());

                        boolean isEmpty = result.equals("");

                        m_phonenumber.setCompoundDrawables(null, null, isEmpty ? null : m_x, null);
                        m_phoneHelpBtn.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    makeDirty(true);
                }

                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                    super.beforeTextChanged(s,
                            start, count, after);
                }
            });

            m_phonenumber.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (m_phonenumber.getCompoundDrawables()[2] == null)
                        return false;
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    if (event.getX() > m_phonenumber.getWidth() - m_phonenumber.getPaddingRight() - m_x.getIntrinsicWidth()) {
                        m_phonenumber.setText("");
                        m_phonenumber.setCompoundDrawables(null, null, null, null);
                    }

                    return false;
                }
            });

        }
        // IN users who are not returning start a new address with the account's phone number.
        if (CountryLocale.isIN() && (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_ADDRESS
                || EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER) && !Account.isReturningUser()) {
            m_phonenumber.setText(Account.getAccountPhoneNumber());
        }
        m_phoneHelpBtn = (ImageButton) v.findViewById(R.id.btnPhoneNumberHelp);
        if(m_phoneHelpBtn != null) {
            // IN hides the help button here, but the phone watcher sets its visibility again on
            // later edits.
            if (CountryLocale.isIN()) {
                m_phoneHelpBtn.setVisibility(View.GONE);
            }
            m_phoneHelpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_TITLE));
                    builder.setPositiveButton(R.string.TXT_OK, null);
                    builder.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            });
        }

        m_howknowus = (Spinner) v.findViewById(R.id.shippingaddress_howknowus_spinner);

        // The options come from ReferralOption.knownFroms with the localised how-did-you-find-us
        // text.
        m_howknowusResource = ReferralOption.knownFroms(getString(R.string.shippingaddress_how_find_us));

        // The adapter is created only when there is more than one option; otherwise
        // m_howKnowusAdapter stays null.
        if (m_howknowusResource.size() > 1) {
            m_howKnowusAdapter = (new HintedSpinnerAdapter(m_context, R.layout.sp_item_edit_text, m_howknowusResource, m_howknowus));
            m_howKnowusAdapter.setListener(new EditableSpinnerAdapter.EditTextClickListener() {
                @Override
                public void onEditTextClick(EditText editText) {
                    m_howknowus.performClick();
                }
            });
            // select the last entry by default
            m_howknowus.setAdapter(m_howKnowusAdapter);
            try {
                m_howknowus.setSelection(m_howKnowusAdapter.getCount() - 1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The spinner is hidden when a referral is known from the deep-link hint or the account,
        // with "-1" and "0" counting as unknown. Otherwise, outside the crafty flow, it is shown
        // with a listener that opens ReferralOtherDialog for id 8.
        if (m_howknowus != null){
            String selectedKnownFroms;
            if (!TextUtils.isEmpty(mReferral)) {
                selectedKnownFroms = String.valueOf(ReferralOption.knowFromsHint(mReferral));
            } else {
                selectedKnownFroms = Account.getShippingAccountRef();
            }

            if (selectedKnownFroms != null && !selectedKnownFroms.equals("-1") && !selectedKnownFroms.equals("0")) {
                m_howknowus.setVisibility(View.GONE);
            } else if (!mCraftyClickExperiment) {
                m_howknowus.setVisibility(View.VISIBLE);
                m_howknowus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        ReferralOption item = (ReferralOption) m_howknowus.getAdapter().getItem(position);
                        // The first selection after a restore to id 8 only clears
                        // bFirstTimeHowKnownUs. Later picks of id 8 open the dialog.
                        if (m_howKnowusAdapter.getCount() > 1 && item != null && item.referralId == 8) {
                            if (bFirstTimeHowKnownUs) {
                                bFirstTimeHowKnownUs = false;
                                return;
                            }

                            try {
                                ReferralOtherDialog dialog = new ReferralOtherDialog();
                                Bundle args = new Bundle();
                                // The dialog receives the cached "referralOther" text, or "" when
                                // none is cached, the same text saveToCart attaches for id 8.
                                String other = SecurePreferenceManager.instance().getString("referralOther", "");
                                if (!TextUtils.isEmpty(other)) {
                                    args.putString("referralOther", other);
                                } else {
                                    args.putString("referralOther", "");
                                }

                                dialog.setArguments(args);
                                dialog.show(getFragmentManager(), "ReferralOtherDialog");
                            } catch (Exception e) {
                                PhotoBookLogger.sendExceptionToGA(e);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
            }
        }

        m_spinner_city = (Spinner) v.findViewById(R.id.shippingaddress_city_spinner);

        m_state = (Spinner) v.findViewById(R.id.shippingaddress_state_spinner);
        m_state_edit = (EditText) v.findViewById(R.id.shippingaddress_state_edittext);
        // Spinner locales get the state adapter; every other locale sets up the free-text state
        // field instead.
        if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
            if (m_state != null) {
                final StateSpinnerAdapter stateAdapter = new StateSpinnerAdapter(m_context, R.layout.sp_item_edit_text, StateEntry.statesUSA(), m_state);
                stateAdapter.setListener(new EditableSpinnerAdapter.EditTextClickListener() {
                    @Override
                    public void onEditTextClick(EditText editText) {
                        m_state.performClick();
                    }
                });
                m_state.setAdapter(stateAdapter);
                stateAdapter.setOnStateSpinnerChangedListener(new StateSpinnerAdapter.OnStateChangeListener() {
                    @Override
                    public void onChanged() {
                        makeDirty(true);
                    }
                });

                // Selecting a state with a non-empty city list swaps the city text field for a new
                // city spinner over that list. An empty list swaps back, and a null list leaves
                // both as they are.
                m_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        m_curStateShort = ((StateEntry) m_state.getSelectedItem()).code;
                        ArrayList<String> ary_city = ((StateEntry) m_state.getSelectedItem()).cities;

                        Logger.d("EditAddressFragment", "stateAdapter onChanged--->ary_city = " + ((StateEntry) m_state.getSelectedItem()).cities);
                        // The city spinner's adapter is rebuilt on each selection, so its position
                        // resets whenever the state changes.
                        if (ary_city != null) {
                            if (ary_city.size() > 0) {
                                m_spinner_city.setVisibility(View.VISIBLE);
                                m_city.setVisibility(View.GONE);

                                final CitySpinnerAdapter cityAdapter = new CitySpinnerAdapter(m_context, R.layout.sp_item_edit_text, ary_city);
                                cityAdapter.setListener(new EditableSpinnerAdapter.EditTextClickListener() {
                                    @Override
                                    public void onEditTextClick(EditText editText) {
                                        m_spinner_city.performClick();
                                    }
                                });

                                m_spinner_city.setAdapter(cityAdapter);
                                cityAdapter.setOnCitySpinnerChangedListener(new CitySpinnerAdapter.OnCitySpinnerChangedListener() {
                                    @Override
                                    public void onChanged() {
                                        makeDirty(true);
                                    }
                                });
                            } else {
                                m_spinner_city.setVisibility(View.GONE);
                                m_city.setVisibility(View.VISIBLE);
                            }

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
            }
        } else {
            // The free-text state reuses the Addr3 limit type and the clear-icon handling.
            if (m_state_edit != null) {
                m_state_edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                DeveloperPreferences.setAddressFieldLimit(m_state_edit, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
                m_state_edit.setCompoundDrawables(null, null, null, null);
                m_state_edit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (m_state_edit.getCompoundDrawables()[2] == null)
                            return false;
                        if (event.getAction() != MotionEvent.ACTION_UP)
                            return false;
                        if (event.getX() > m_state_edit.getWidth() - m_state_edit.getPaddingRight() - m_x.getIntrinsicWidth()) {
                            m_state_edit.setText("");
                            m_state_edit.setCompoundDrawables(null, null, null, null);
                        }

                        return false;
                    }
                });
                m_state_edit.addTextChangedListener(new InvalidTextWatcher(m_state_edit));
            }
        }

        // Edit modes load the address named by the intent's AddressIndex extra from the address
        // book; a missing address leaves the fields as set above.
        if ((EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_EDIT_ADDRESS || EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS)
                && Account.hasLogin()) {
            String addrIndex = getActivity().getIntent().getStringExtra("AddressIndex");
            ShippingAddress addr = Account.getAddressBook().findAddressByID(addrIndex);

            if (addr != null) {

                // Country setup runs before any fields are filled, so the zip length filter
                // already matches the address's country when its zip is set.
                if (CountryLocale.isIE() || CountryLocale.isAT()|| CountryLocale.isFR() ) {
                    _initLanguageCode(addr.country);
                    InputFilter[] FilterArrayIE = new InputFilter[1];
                    FilterArrayIE[0] = new InputFilter.LengthFilter(m_phoneNumberFormatter
                            .maxLength(_getLanguageCode()+"ZIP"));
                    m_zipcode.setFilters(FilterArrayIE);
                    if (CountryLocale.isFR()) {
                        updatePhoneZipCodeFilter();
                    }
                }

                // Null values are skipped but empty ones are written, so an empty saved name
                // clears the account name filled earlier.
                if (addr.firstName != null){
                    if(m_firstname!=null)
                        m_firstname.setText(addr.firstName);
                }

                if (addr.lastName != null){
                    if(m_lastname!=null)
                        m_lastname.setText(addr.lastName);
                }

                if(isNewITAddressMode()) {
                    if (!TextUtils.isEmpty(addr.via))
                    {
                        if(m_addressline1!=null)
                            m_addressline1.setText(addr.via);
                    }
                    else if (!TextUtils.isEmpty(addr.address1)) {
                        if(m_addressline1!=null)
                            m_addressline1.setText(addr.address1);
                    }

                    if (!TextUtils.isEmpty(addr.streetNumber))
                        if(m_numeroCivico!=null)
                            m_numeroCivico.setText(addr.streetNumber);
                }
                else {
                    if (addr.address1 != null){
                        if(m_addressline1!=null)
                            m_addressline1.setText(addr.address1);
                    }
                }


                if (addr.address2 != null)
                    if(m_addressline2!=null)
                        m_addressline2.setText(addr.address2);
                if (addr.address3 != null)
                    if(m_addressline3!=null)
                        m_addressline3.setText(addr.address3);
                if (addr.address4 != null)
                    if(m_addressline4!=null)
                        m_addressline4.setText(addr.address4);

                if (addr.city != null)
                    if(m_city!=null)
                        m_city.setText(addr.city);

                if (addr.county != null)
                    if(m_county!=null)
                        m_county.setText(addr.county);

                if (addr.zipCode != null)
                    if(m_zipcode!=null)
                        m_zipcode.setText(addr.zipCode);
                if (addr.phone != null)
                    if(m_phonenumber!=null)
                        m_phonenumber.setText(addr.phone);

                // Spinner locales match the saved state ignoring case here, unlike the exact match
                // in onResume.
                if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
                    if(m_state!=null) {
                        for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                            if (addr.state.compareToIgnoreCase(StateEntry.statesUSA().get(i).code) == 0) {
                                m_state.setSelection(i);
                                break;
                            }
                        }
                    }
                } else {
                    if (addr.state != null)
                        if(m_state_edit!=null)
                            m_state_edit.setText(addr.state);
                }

                // The spinner is set from the address country: IE selects "uk" for any non-IE
                // country, AT selects DE for any non-AT one, and FR selects LU for any non-FR one.
                // An AT address saved with country "ch" therefore selects DE, and an empty country
                // keeps the current id.
                if (CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) {

                    String searchedCode = m_currentCountryId;
                    if (CountryLocale.isIE()) {
                        if (!TextUtils.isEmpty(addr.country) && !addr.country.equalsIgnoreCase(IE_COUNTRY_CODE)) {
                            searchedCode = "uk";
                        }
                    } else if (CountryLocale.isAT()) {
                        if (!TextUtils.isEmpty(addr.country) && !addr.country.equalsIgnoreCase(AT_COUNTRY_CODE)) {
                            searchedCode = DE_COUNTRY_CODE;
                        }
                    } else if (CountryLocale.isFR()) {
                        if (!TextUtils.isEmpty(addr.country) && !addr.country.equalsIgnoreCase(FR_COUNTRY_CODE)) {
                            searchedCode = LU_COUNTRY_CODE;
                        }
                    }

                    ArrayList<Country> country_arr = Country.GetCountryList(DeveloperPreferences.getCountryList());
                    if (country_arr != null) {
                        for (int i = 0; i < country_arr.size(); i++) {
                            if (country_arr.get(i).code.equalsIgnoreCase(searchedCode)) {
                                if (m_spinner_country != null)
                                    m_spinner_country.setSelection(i);
                            }
                        }
                    }
                }
            }
        }
        else {
            // Other modes select the current id, which initFrCountryId or the defaults have
            // already set.
            if (CountryLocale.isIE() || CountryLocale.isAT()|| CountryLocale.isFR()) {
                _setCountryId();
            }
        }



        m_notice = (EditText) v.findViewById(R.id.frZipNoticeView);
        if (m_notice != null) {
            m_notice.setVisibility(View.GONE);
            // The notice is shown as centred plain text only when isFR, isBE and isLaunguageFR all
            // return true. Otherwise it stays hidden with a click listener that would toast the
            // notice.
            boolean language = CountryLocale.isFR() && CountryLocale.isBE() && CountryLocale.isLaunguageFR();
            if (language) {
                m_notice.setVisibility(View.VISIBLE);
                m_notice.setText(getResources().getString(R.string.TXT_NOTICE_COUNTRY));
                m_notice.setTextSize(14);
                m_notice.setGravity(Gravity.CENTER);
                m_notice.setBackground(null);
            } else {
                m_notice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SafeToast.makeText(getActivity(), getResources().getString(R.string.TXT_NOTICE_COUNTRY), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        // The continue button records the tap, then runs the same continueoperation as
        // NavigateNext.
        m_ContinueButton = (Button) v.findViewById(R.id.shipping_address_newaddress_continue);
        m_ContinueButton.setText(R.string.TXT_SHIP_TO_THIS_ADDRESS);
        m_ContinueButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AmplitudeValueHelper.addressScreenShipToThisAddressButtonTapped();
                continueoperation();
            }
        });

        //设置指定layout显示顺序

        addressFieldLayout.removeView(m_firstname);
        // Every field is taken out of the XML container so it can be re-added to addressFieldBox
        // in the order string's order; fields with no token stay out of the layout.
        addressFieldLayout.removeView(m_lastname);
        addressFieldLayout.removeView(m_addressline1);
        addressFieldLayout.removeView(m_numeroCivico);

        addressFieldLayout.removeView(m_addressline1_auto);

        addressFieldLayout.removeView(m_addressline2);
        addressFieldLayout.removeView(m_addressline3);
        addressFieldLayout.removeView(m_addressline4);
        addressFieldLayout.removeView(m_city);
        addressFieldLayout.removeView(m_spinner_city);
        addressFieldLayout.removeView(m_county);
        addressFieldLayout.removeView(m_state);
        addressFieldLayout.removeView(m_state_edit);

        addressFieldLayout.removeView(m_zipcode);
        addressFieldLayout.removeView(m_phonenumberLayout);
        addressFieldLayout.removeView(m_howknowus);
        addressFieldLayout.removeView(m_notice);
        addressFieldLayout.removeView(m_ContinueButton);
        addressFieldLayout.removeView(m_spinner_country);

        // The order string is rows separated by "#", each holding AddressField names separated by
        // "|" and optionally bracketed. Removing "#PHONE" drops a phone row outside
        // ACTION_NEW_USER except for IN, and "#NUMERO_CIVICO" is dropped outside the new IT mode.
        String layoutOrder = CountryLocale.getString(CountryLocale.isAT() ? R.string.ADDRESS_ORDER_AT : R.string.ADDRESS_ORDER);
        if (EditAddressActivity.getMode() != EditAddressActivity.EDIT_MODE.ACTION_NEW_USER && !CountryLocale.isIN()) {
            layoutOrder = layoutOrder.replace("#PHONE", "");
        }
        if(!isNewITAddressMode()) {
            layoutOrder = layoutOrder.replace("#NUMERO_CIVICO", "");
        }
        // Each "#" segment becomes one row of the LinearBoxView, so a segment like "ZIP|CITY"
        // places zip and city side by side.
        String[] lastFourAddressField = layoutOrder.split("#");
        for (int i = 0; i < lastFourAddressField.length; i++) {
            String[] fields = lastFourAddressField[i].split("\\|");
            ArrayList<View> views = new ArrayList<>();

            for (int index = 0; index < fields.length; index++) {
                String field_name = fields[index];
                // A bracketed name such as "[ZIP]" is reduced to ZIP by taking the text after the
                // first character up to the first "]".
                if (field_name.contains("[")){
                    field_name = field_name.substring(1, field_name.indexOf("]"));
                }

                // valueOf throws for a name that is not an AddressField constant, which aborts
                // initializeUI so onCreateView returns null.
                AddressFieldUtils.AddressField field = AddressFieldUtils.AddressField.valueOf(field_name);

                View view = getAddressFieldView(field);
                // Tokens that map to no view, or whose view is missing from this layout, are
                // skipped.
                if (view == null) {
                    continue;
                }
                // ADDRESSLIST and NOTICE are never collected; KNOWUS is collected only in
                // ACTION_NEW_USER mode.
                if(mCraftyClickExperiment) {
                    if(AddressFieldUtils.AddressField.ADDRESSLIST != field &&
                            AddressFieldUtils.AddressField.NOTICE != field) {
                        if(AddressFieldUtils.AddressField.KNOWUS == field && EditAddressActivity.EDIT_MODE.ACTION_NEW_USER == mMode) {
                            CraftyHideViewList.add(view);
                        } else if(AddressFieldUtils.AddressField.KNOWUS != field){
                            CraftyHideViewList.add(view);
                        }
                    }
                }
                if (view != null) {
                    views.add(view);
                    // The city spinner shares the city's row, right after the text field, so
                    // whichever is visible takes the slot.
                    if (field == AddressFieldUtils.AddressField.CITY) {
                        views.add(m_spinner_city);
                    }
                    // Each placed field except NOTICE and CITY is linked to the previous one for
                    // right/down and up/left focus moves, so focus follows display order. CITY is
                    // left out of the chain.
                    if (field != AddressFieldUtils.AddressField.NOTICE) {
                        if (field != AddressFieldUtils.AddressField.CITY) {
                            if (editTextAry[0] != null) {
                                editTextAry[0].setNextFocusRightId(view.getId());
                                editTextAry[0].setNextFocusDownId(view.getId());
                                view.setNextFocusUpId(editTextAry[0].getId());
                                view.setNextFocusLeftId(editTextAry[0].getId());
                            }
                            editTextAry[0] = view;
                        }
                    }
                }
            }
            // Rows are added one per segment, and the continue button is given a row of its own
            // after them.
            addressFieldBox.addRow(views);
        }
        addressFieldBox.addRow(new View[]{m_ContinueButton});

        // Clears the dirty flag set by the programmatic fills during setup.
        makeDirty(false);
    }

    /**
     * For an LU id the prefix is written and its watcher attached. For any other id the watcher is
     * removed, but text already in the field is kept.
     */
    private void updatePhoneZipCodeFilter() {
        if (LU_COUNTRY_CODE.equalsIgnoreCase((m_currentCountryId))) {
            setLuEditText();
        } else {
            m_zipcode.removeTextChangedListener(luTextWatcher);
        }
    }

    /**
     * Edit modes try the edited address's country first. A logged-in new user then takes the order
     * manager's address, or the cached language id with the system country as the default.
     */
    private void initFrCountryId() {
        if ((EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_EDIT_ADDRESS || EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS)
                && Account.hasLogin()) {
            String addrIndex = getActivity().getIntent().getStringExtra("AddressIndex");
            ShippingAddress addr = Account.getAddressBook().findAddressByID(addrIndex);
            if (addr != null) {
                _initLanguageCode(addr.country);
            }
        }

        // Without a saved address the cached id is used for both the id and the formatter code.
        if (Account.hasLogin() && EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER) {
            ShippingAddress shippingAddress = OrderManager.getInstance().getAddressObj();
            if (shippingAddress != null) {
                _initLanguageCode(shippingAddress.country);
            } else {
                m_currentCountryId = SecurePreferenceManager.instance().getString("shippingaddress_language_id", getSystemCountry());
                m_currentCountryCode = m_currentCountryId;
            }
        }

        // Any result other than "fr" or "lu" is replaced by the system country. With no saved data
        // the id is still the field default "at", so the system country is used.
        if (!m_currentCountryId.equalsIgnoreCase(FR_COUNTRY_CODE) && !m_currentCountryId.equalsIgnoreCase(LU_COUNTRY_CODE)) {
            m_currentCountryId = getSystemCountry();
            m_currentCountryCode = m_currentCountryId;
        }
    }

    /**
     * Writes the prefix, moves the cursor to its end so typing continues after it, and removes the
     * watcher before adding it so it is registered only once.
     */
    private void setLuEditText() {
        m_zipcode.setText(LU_CODE_PREFIX);
        Selection.setSelection(m_zipcode.getText(), m_zipcode.getText().length());
        m_zipcode.removeTextChangedListener(luTextWatcher);
        m_zipcode.addTextChangedListener(luTextWatcher);
    }

    /**
     * Any edit that leaves the text not starting with "LU-" resets it to the bare prefix. Editing
     * "LU-1234" to "LU1234" therefore gives "LU-", dropping the digits too.
     */
    private TextWatcher luTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // setText re-enters this watcher, which then sees the prefix and stops.
            if (!s.toString().startsWith(LU_CODE_PREFIX)) {
                m_zipcode.setText(LU_CODE_PREFIX);
                Selection.setSelection(m_zipcode.getText(), m_zipcode.getText().length());
            }
        }
    };

    /**
     * Finds the country of the list that matches the system country
     *
     * @return The matching country id, or fr when none matches
     */
    private String getSystemCountry() {
        // Matching ignores case, but the code is returned as spelled in the country list.
        ArrayList<Country> list = Country.GetCountryList(DeveloperPreferences.getCountryList());
        String countryStr = CountryManager.sharedManager().getSystemCountry();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final Country tmpCountry = list.get(i);
                if (tmpCountry.code.equalsIgnoreCase(countryStr)) {
                    return tmpCountry.code;
                }
            }
        }
        return FR_COUNTRY_CODE;
    }

    // open the platform's contact picker
    private void jumpToContacts() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The picker starts only when some activity resolves the intent. It is started from the
        // activity, so the result arrives in the activity under CONTACT_PICKER_RESULT.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(intent, EditAddressActivity.CONTACT_PICKER_RESULT);
        }
    }


    /**
     * Sets mMode from the host activity, then chooses the crafty flags only when the crafty switch
     * is on. With the switch off both flags stay false and the plain layout is used.
     */
    private void checkCraftyStatus() {
        if(getActivity() != null && getActivity() instanceof  EditAddressActivity) {
            EditAddressActivity activity =  (EditAddressActivity)getActivity();
            mMode = activity.getMode();
        }
        if(DeveloperPreferences.isCraftyClicksSwitchOn()) {

            if(EditAddressActivity.EDIT_MODE.ACTION_NEW_USER == mMode) {
                mCraftyClickExperiment = true;
                if(TextUtils.isEmpty(SecurePreferenceManager.instance().getString(Account.getEmail() + "crafty_original_select_data", ""))) {
                    mCraftyClickExperimentNewUI = true;
                } else {
                    if(isUKNewUserWithoutAnyInfoExceptPostcode()) {
                        mCraftyClickExperimentNewUI = true;
                    }
                }

            } else if(EditAddressActivity.EDIT_MODE.ACTION_NEW_ADDRESS == mMode ||
                    EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS == mMode) {
                mCraftyClickExperiment = true;
                mCraftyClickExperimentNewUI = true;
            } else if(EditAddressActivity.EDIT_MODE.ACTION_EDIT_ADDRESS == mMode ||
                    EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS == mMode) {
                String addrIndex = getActivity().getIntent().getStringExtra("AddressIndex");
                ShippingAddress addr = Account.getAddressBook().findAddressByID(addrIndex);
                if(addr != null && (TextUtils.isEmpty(addr.address1)  &&
                TextUtils.isEmpty(addr.address2) && TextUtils.isEmpty(addr.address3) && TextUtils.isEmpty(addr.city) && !TextUtils.isEmpty(addr.zipCode)) ) {
                    mCraftyClickExperimentNewUI = true;
                }
                mCraftyClickExperiment = true;
            }
        }
    }

    /**
     * True only for the IT, NL and BE locales with a logged-in user. New-address modes always
     * qualify; edit modes qualify when the edited address has both via and street number, or when
     * it cannot be found.
     */
    private boolean isNewITAddressMode() {
        boolean isNewITAddress = false;
        if(CountryLocale.isIT() || CountryLocale.isNL()|| CountryLocale.isBE()) {
            if (Account.hasLogin()) {
                if (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER ||
                        EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_NEW_ADDRESS ||
                        EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_ADDRESS ||
                        EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_FRIEND_ADDRESS) {
                    isNewITAddress = true;
                } else if (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_EDIT_ADDRESS ||
                        EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS) {
                    String addrIndex = getActivity().getIntent().getStringExtra("AddressIndex");
                    ShippingAddress addr = Account.getAddressBook().findAddressByID(addrIndex);
                    if (addr != null) {

                        // Both parts must be present, so an address saved with only address1 is
                        // edited in the single-line form.
                        if (!TextUtils.isEmpty(addr.via) && !TextUtils.isEmpty(addr.streetNumber)) {
                            isNewITAddress = true;
                        }
                    } else {
                        isNewITAddress = true;
                    }
                }
            }
        }

        return isNewITAddress;

    }

    /**
     * Maps a layout token to its view. PHONE returns the whole phone row rather than the edit
     * field, and any constant without a case, such as ADDRESSLIST, returns null so the layout loop
     * skips it.
     */
    private View getAddressFieldView(AddressFieldUtils.AddressField field) {
        View view = null;
        switch(field) {
            case FIRST_NAME:
                view = m_firstname;
                break;
            case LAST_NAME:
                view = m_lastname;
                break;
            case ADDRESS1:
                view = m_addressline1;
                break;
            case NUMERO_CIVICO:
                view = m_numeroCivico;
                break;
            case ADDRESS2:
                view = m_addressline2;
                break;
            case ADDRESS3:
                view = m_addressline3;
                break;
            case ADDRESS4:
                view = m_addressline4;
                break;
            case CITY:
                view = m_city;
                break;
            case COUNTY:
                view = m_county;
                break;
            case STATE:
                // STATE uses the same locale test as initializeUI, so it returns whichever of the
                // two views was set up.
                if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
                    view = m_state;
                } else {
                    view = m_state_edit;
                }
                break;
            case ZIP:
                view = m_zipcode;
                break;
            case PHONE:
                view = m_phonenumberLayout;
                break;
            case KNOWUS:
                view = m_howknowus;
                break;
            case NOTICE:
                view = m_notice;
                break;
            case COUNTRY:
                view = m_spinner_country;
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Collects every problem into one message shown in a single dialog and then returns null. With
     * no errors it checks blocked zips, and otherwise returns a ShippingAddress that starts from a
     * clone of the edited address, or of the first saved address for a new user.
     */
    public ShippingAddress validateAddress() {
        ShippingAddress address = null;

        String erroMsg = "";
        AlertDialog.Builder alertbox = new AlertDialog.Builder(
                m_context);

        alertbox.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        alertbox.setPositiveButton(R.string.TXT_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        try {
            String strFirstName = m_firstname.getText().toString();
            strFirstName.trim();

            String strLastName = m_lastname.getText().toString();
            strLastName.trim();

            String strAddr1 = m_addressline1.getText().toString();
            strAddr1.trim();

            String strAddr2 = m_addressline2.getText().toString();
            strAddr2.trim();

            String strAddr3 = m_addressline3.getText().toString();
            strAddr3.trim();

            String strAddr4 = m_addressline4.getText().toString();
            strAddr4.trim();

            String strNumeroCivico = "";
            String strAddr1Merge = "";
            // The street and number are joined with ", " for address1, so "Via Roma" and "12" give
            // "Via Roma, 12"; onPause caches them joined with a space.
            if(isNewITAddressMode() && m_numeroCivico!=null) {
                strNumeroCivico = m_numeroCivico.getText().toString();
                strAddr1Merge = strAddr1 + ", " + strNumeroCivico;
            }
            else
                strAddr1Merge = strAddr1;

            String sCity = "";

            // In the crafty flow a hidden city field gives an empty city instead of reading the
            // city spinner, which then fails the city check.
            if (m_city.getVisibility() == View.VISIBLE) {
                sCity = m_city.getText().toString();
            } else {
                if (!mCraftyClickExperiment)
                    sCity = m_spinner_city.getSelectedItem().toString();
            }

            Logger.d("EditAddressFragment", "validateAddress--->sCity = " + sCity);

            String sCounty = m_county.getText().toString();

            String strState = "";

            // A failure reading the state leaves it empty, and the required check below then
            // reports it.
            try {
                if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()) {
                    strState = ((StateEntry) m_state.getSelectedItem()).code;
                } else {
                    strState = m_state_edit.getText().toString().trim();
                }

                if (strState.equals("STATE"))
                    strState = "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The state message is added only when AddressFieldUtils marks STATE as required.
            if (AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.STATE) && TextUtils.isEmpty(strState)) {
                erroMsg += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_STATE);
            }

            String  referral = null;
            // A visible spinner supplies the selected referral id. Otherwise it comes from the
            // deep-link hint or the account reference, which may be null.
            try{
               if(m_howknowus.getVisibility() == View.VISIBLE){
                   referral = String.valueOf(((ReferralOption) m_howknowus.getSelectedItem()).referralId);
               }else{
                   String accountRef = "";
                   if (!TextUtils.isEmpty(mReferral)) {
                       accountRef = String.valueOf(ReferralOption.knowFromsHint(mReferral));
                   } else {
                       accountRef = Account.getShippingAccountRef();
                   }

                   referral = accountRef;
               }
            }catch (Exception e){
                e.printStackTrace();
                PhotoBookLogger.sendExceptionToGA(e);
                // Any failure falls back to referral "999", which the visible-spinner check below
                // rejects.
                referral = String.valueOf(999);
            }

            // The country is the current AT country id for the AT locale and "IE" otherwise, unless
            // the spinner is shown for an IE/AT/FR locale and has a selection. It is copied to the
            // address only for those locales.
            String countryId = CountryLocale.isAT() ? m_currentCountryId : "IE";
            // The spinner's country is used only for IE, AT and FR, and only while the spinner is
            // visible.
            try {
                if ((CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) && m_spinner_country.getVisibility() == View.VISIBLE) {
                    Country c = (Country) m_spinner_country.getSelectedItem();
                    if (c != null) {
                        countryId = c.code;
                    }
                }
            }catch (Exception e){
                PhotoBookLogger.sendExceptionToGA(e);
            }
            String strZipCode = m_zipcode.getText().toString();
            strZipCode.trim();

            //PhoneNumber
            String strPhoneNumber = m_phonenumber.getText().toString();
            strPhoneNumber.trim();

            //Check for bad address data
            if (strFirstName.isEmpty()) {
                // An empty name and a whitespace-only name get different messages.
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            } else if (strFirstName.trim().isEmpty()) {
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }

            if (strLastName.isEmpty()) {
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            } else if (strLastName.trim()
                    .isEmpty()) {
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            if (CountryLocale.isIN()) {
                if (TextUtils.isEmpty(strAddr1Merge) && TextUtils.isEmpty(strAddr2)) {
                    if (!erroMsg
                            .contains(CountryLocale
                                    .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS))) {
                        erroMsg += CountryLocale
                                .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                    }
                }
            } else {
                // The new IT mode needs both the civic number and the street, with a separate
                // message for each.
                if(isNewITAddressMode()) {
                    if (strNumeroCivico.trim().isEmpty()) {
                        erroMsg += CountryLocale
                                .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_NUMEROCIVICO_STATE);
                    }
                    if (strAddr1.trim().isEmpty()) {
                        erroMsg += CountryLocale
                                .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_VIA_STATE);
                    }
                }
                else {
                    if (strAddr1Merge.trim()
                            .isEmpty()) {
                        erroMsg += CountryLocale
                                .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                    }
                }
            }

            if (sCity.trim()
                    .isEmpty()) {
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY);
            }

            // Empty, wrong length and invalid are tested in that order, so at most one zip message
            // is added.
            if (strZipCode.isEmpty()) {
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE);
            } else if (!m_phoneNumberFormatter.checkLength(strZipCode, _getLanguageCode()+"ZIP")) {
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            } else if (!m_phoneNumberFormatter.checkValid(strZipCode,
                    _getLanguageCode()+"ZIP")) {
                erroMsg += CountryLocale
                        .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            }

            // An empty phone is an error only for IN. A non-empty one is checked only for IN and
            // ACTION_NEW_USER, first for length and then for validity.
            boolean inavlid = strPhoneNumber.isEmpty();

            if (inavlid) {
                if (CountryLocale.isIN()) {
                    erroMsg += CountryLocale
                            .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                }
            } else if (CountryLocale.isIN() || EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER) {
                if (!m_phoneNumberFormatter.checkLength(strPhoneNumber, _getLanguageCode())) {
                    erroMsg += CountryLocale
                            .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                } else if (!m_phoneNumberFormatter.checkValid(strPhoneNumber,
                        _getLanguageCode())) {
                    erroMsg += CountryLocale
                            .getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                } else {
                    if (CountryLocale.isUS() && strPhoneNumber.contains("(0"))
                        erroMsg += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                    // A US number containing "(0" fails, and an FR number must start with one 0
                    // but not 00: "0612345678" passes and "0033612345678" fails.
                    if (CountryLocale.isFR() && (!strPhoneNumber.startsWith("0") || strPhoneNumber.startsWith("00")))
                        erroMsg += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                }
            }


            // A visible spinner must hold a real choice: null, "999", "-1" and "0" are all
            // rejected.
            if (m_howknowus != null && m_howknowus.getVisibility() == View.VISIBLE) {
                if (referral == null || (referral.compareToIgnoreCase("999") == 0) || (referral.compareToIgnoreCase("-1") == 0) || referral.compareToIgnoreCase("0") ==0) {
                    erroMsg += CountryLocale.getString(R.string.TXT_HOW_YOU_HEAR_US_1) +
                            " "+
                            CountryLocale.getString(R.string.TXT_HOW_YOU_HEAR_US_2) + "\r\n";
                }
            }

            // With errors the dialog lists them all and address stays null.
            if (!erroMsg.isEmpty()) {
                alertbox.setMessage(erroMsg);
                alertbox.create().show();
            } else {
                //Check for blocked zip codes
                if (checkBlockZipAndAddress(strZipCode.trim(),sCounty.trim())) {
                    if (CountryLocale.isFR()) {
                        alertbox.setTitle(R.string.DLG_TITLE_COUNTRY_ONLY);
                    }
                    alertbox.setMessage(CountryLocale.getString(R.string.DLG_TEXT_COUNTRY_ONLY));
                    alertbox.create().show();
                }
                else {
                    // Starting from an existing address keeps any fields this form does not set;
                    // otherwise a new ShippingAddress is used.
                    ShippingAddress objExitingAddress = null;
                    try {
                        if (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_EDIT_ADDRESS || EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_SELFSERVICE_EDIT_ADDRESS) {
                            String addrIndex = getActivity().getIntent().getStringExtra("AddressIndex");
                            ShippingAddress addr = Account.getAddressBook().findAddressByID(addrIndex);
                            if (addr != null)
                                objExitingAddress = addr.clone();
                        } else if (EditAddressActivity.getMode() == EditAddressActivity.EDIT_MODE.ACTION_NEW_USER) {
                            ArrayList<ShippingAddress> shipAddrs = Account.getAddressBook().getAddresses();
                            if (shipAddrs != null && shipAddrs.size() > 0) {
                                objExitingAddress = shipAddrs.get(0).clone();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //Save Address
                    if (objExitingAddress == null) {
                        objExitingAddress = new ShippingAddress();
                    }
                    objExitingAddress.firstName = strFirstName.trim();
                    objExitingAddress.lastName = strLastName.trim();
                    objExitingAddress.address1 = strAddr1Merge.trim();
                    if(isNewITAddressMode()) {
                        objExitingAddress.via = strAddr1;
                        objExitingAddress.streetNumber = strNumeroCivico;
                    }
                    objExitingAddress.address2 = strAddr2.trim();
                    objExitingAddress.address3 = strAddr3.trim();
                    objExitingAddress.address4 = strAddr4.trim();
                    objExitingAddress.city = sCity.trim();
                    // The county is stored only for UK, IE, IT and ES.
                    if(CountryLocale.isUK() || CountryLocale.isIE() || CountryLocale.isIT() || CountryLocale.isES()) {
                        objExitingAddress.county = sCounty.trim();
                    }
                    objExitingAddress.state = strState.trim();
                    objExitingAddress.zipCode = strZipCode.trim();
                    objExitingAddress.phone = strPhoneNumber.trim();
                    // parseInt throws on a non-numeric referral, such as a null account reference;
                    // the outer catch reports it and null is returned.
                    objExitingAddress.referredFromId = Integer.parseInt(referral);

                    // FR stores the country only when the country list is non-empty; IE and AT
                    // always store it.
                    if (CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) {
                        if (CountryLocale.isFR()) {
                            ArrayList<Country> country_arr = Country.GetCountryList(DeveloperPreferences.getCountryList());
                            if (country_arr != null && country_arr.size() > 0) {
                                objExitingAddress.country = countryId.trim();
                            }
                        } else {
                            objExitingAddress.country = countryId.trim();
                        }
                    }

                    address = objExitingAddress;

                }
            }

        } catch (Exception e) {

            // On an unexpected failure the collected message is still shown if there is one.
            // address is still null at that point, so null is returned.
            PhotoBookLogger.sendExceptionToGA(e);
            if(!erroMsg.isEmpty()) {
                try {
                    alertbox.setMessage(erroMsg);
                    alertbox.create().show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return null;
                }
            }
        }


        return address;
    }


    /**
     * For IE, AT and FR this is the lower-cased formatter code of the chosen country, so IE with
     * "uk" chosen gives "gb". Other locales, or an empty code, use the app's country code; zip
     * rules append "ZIP" to the result.
     */
    private String _getLanguageCode() {
        if ((CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) && !TextUtils.isEmpty(m_currentCountryCode)) {
            return m_currentCountryCode.toLowerCase();
        }
        return CountryLocale.getCountryCode();
    }


    /**
     * Referral id 8 carries the cached "referralOther" text; any other id clears it. Failures are
     * only printed.
     */
    public void saveToCart(ShippingAddress address) {
        try {

            if (address.referredFromId == 8)
                address.referredFromOtherText = SecurePreferenceManager.instance().getString("referralOther", "");
            else
                address.referredFromOtherText = "";

            OrderManager.getInstance().putShippingAddress(address);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as the continue button, without the button's tap-recording call.
     */
    public void NavigateNext() {
        continueoperation();
    }

    /**
     * Hides the keyboard using the first-name field's window; failures are only printed.
     */
    public void cleanSoftKeyboard() {
        try {
            CommonUtils.hideSoftKeyboard(getContext(), m_firstname);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requires the whole string to match, not a substring: "75\d{3}" matches "75001" but not
     * "175001". Empty input or an empty pattern gives false, and an invalid pattern throws
     * PatternSyntaxException to the caller.
     */
    private boolean doRexMatch(String str, String rex) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(rex))
            return false;

        Pattern pat = Pattern.compile(rex);
        Matcher mat = pat.matcher(str);
        return mat.matches();
    }

    // An empty entry in the block list blocks every zip code
    private boolean checkBlockZipAndAddress(String zip,String address) {
        // A null block list blocks nothing; a match on any entry blocks the address.
        ArrayList<String> blockZips = _getBlockZips();
        if (blockZips != null) {
            for (String blockZipStr : blockZips) {
                boolean isValidate = TextUtils.isEmpty(blockZipStr) || (!TextUtils.isEmpty(zip) && doRexMatch(zip, blockZipStr));
                if (isValidate) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * IE, AT and FR use the selected country's own block list, and return null when nothing is
     * selected; other locales use the DeveloperPreferences list.
     */
    private ArrayList<String> _getBlockZips() {
        if (CountryLocale.isIE() || CountryLocale.isAT() || CountryLocale.isFR()) {
            Country c = (Country) m_spinner_country.getSelectedItem();
            if (c != null)
                return c.blockZips;
        } else {
            return DeveloperPreferences.getBlockZips();
        }
        return null;
    }

    /**
     * True when the account has no saved address and the order manager's shipping address list is
     * null.
     */
    private boolean isUKNewUserWithoutAnyInfoExceptPostcode() {
        return !Account.hasAddress() && OrderManager.getInstance().getShippingAddress() == null;
    }

    /**
     * Serves delivery points from mCraftyData rather than from the ArrayAdapter's own list, so the
     * count and rows change when the lookup callback replaces mCraftyData. getItem returns the
     * postcode for every row, and AutoCompleteTextView puts that into the zip field on a pick.
     */
    private class CraftyDataAutoCompleteAdapter extends ArrayAdapter implements Filterable {
        private LayoutInflater mLayoutInflater;
        private List<CraftyData.deliver_point> mResultPredictions = new ArrayList<>();

        public CraftyDataAutoCompleteAdapter(Context context, String authority, int resource) {
            super(context, resource);
            init();
        }

        /**
         * A null lookup result gives zero rows, which keeps the dropdown closed.
         */
        @Override
        public int getCount() {
            if(mCraftyData == null) {
                return 0;
            }
            return mCraftyData.delivery_points.size();
        }

        /**
         * Every position returns the same postcode, so picking any row leaves the zip text as that
         * postcode.
         */
        @Override
        public String getItem(int position) {
            return mCraftyData.postcode;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The divider is hidden on the first row only, so dividers appear between rows.
            View view = mLayoutInflater.inflate(R.layout.item_address_dropdown, parent, false);
            View div = view.findViewById(R.id.contact_autocomplete_dropdown_divider);
            if (position == 0) {
                div.setVisibility(View.GONE);
            }
            TextView tv = (TextView) view.findViewById(R.id.TextView_address_autocomplete_dropdown);
                tv.setText(_getDisplayAddress(mCraftyData.delivery_points.get(position)));

            return view;
        }

        private void init() {
            mLayoutInflater = LayoutInflater.from(getContext());
        }

        @Override
        public Filter getFilter() {
            // performFiltering runs on the filter's worker thread. It formats the typed zip, and
            // starts a lookup only when the text is non-empty, the crafty flow is on, and the
            // formatted zip passes length and validity checks for the current code.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    String zipcode = m_phoneNumberFormatter.format(constraint.toString(),
                            _getLanguageCode()+"ZIP");
                    boolean isLevelSuccess = m_phoneNumberFormatter.checkLength(zipcode, _getLanguageCode()+"ZIP");
                    boolean isValidSuccess = m_phoneNumberFormatter.checkValid(zipcode, _getLanguageCode()+"ZIP");
                    // The returned results are filled later by the callback, if at all, and
                    // publishResults ignores them; the list updates through notifyDataSetChanged
                    // instead.
                    if (!TextUtils.isEmpty(constraint) && mCraftyClickExperiment && isLevelSuccess && isValidSuccess) {
                        PhotoBookAPI.getsInstance().getCraftClicks(zipcode, new PhotoBookAPI.APICallBack() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                // Progress is hidden on every response. A successful result with a
                                // non-empty town replaces mCraftyData; a result without a town
                                // leaves the previous data in place.
                                hideProgress();

                                try {
                                    if (data.has("result") && data.getBoolean("result")) {

                                        final CraftyData craftyData = new Gson().fromJson(data.get("info").toString(), CraftyData.class);
                                        String pc = craftyData.postcode;
                                        if (craftyData != null && !TextUtils.isEmpty(craftyData.town)) {
                                            mCraftyData = craftyData;
                                            // An empty delivery-point list clears mCraftyData and
                                            // invalidates the list, so getCount returns zero.
                                            if(mCraftyData.delivery_points.size() > 0) {
                                                filterResults.values = mCraftyData.delivery_points;
                                                filterResults.count = mCraftyData.delivery_points.size();
                                                CommonUtils.hideSoftKeyboard(getActivity(), m_zipcode);
                                                notifyDataSetChanged();
                                            } else {
                                                mCraftyData = null;
                                                notifyDataSetInvalidated();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(JSONObject data) {
                                try {
                                    hideProgress();
                                    if (data.has("result") && !data.getBoolean("result")) {
                                        String message = CountryLocale.getString(R.string.TXT_CRAFTY_INVALID_POSTCODE_MESSAGE);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                                        builder.setTitle(CountryLocale.getString(R.string.TXT_CRAFTY_INVALID_POSTCODE));
                                        builder.setMessage(message);
                                        builder.setPositiveButton(R.string.TXT_OK,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {

                                                    }
                                                });
                                        builder.create().show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                }
            };
        }


        private String _getDisplayAddress(CraftyData.deliver_point item) {
            String displayAddress = "";
            if (!TextUtils.isEmpty(item.organisation_name))
                displayAddress += item.organisation_name;
            if (!TextUtils.isEmpty(item.department_name)) {
                displayAddress += (TextUtils.isEmpty(displayAddress) ? "" : " ") + item.department_name;
            }
            if (!TextUtils.isEmpty(item.line_1)) {
                displayAddress += TextUtils.isEmpty(displayAddress) ? "" : "\uff0c";
                displayAddress += item.line_1;
            }
            if (!TextUtils.isEmpty(item.line_2)) {
                displayAddress += TextUtils.isEmpty(displayAddress) ? "" : "\uff0c ";
                displayAddress += item.line_2;
            }
            if (!TextUtils.isEmpty(mCraftyData.town)) {
                displayAddress += TextUtils.isEmpty(displayAddress) ? "" : "\uff0c ";
                displayAddress += mCraftyData.town;
            }
            return displayAddress;
        }
    }

    /**
     * Shows nothing while the activity is finishing. Each show replaces the content with a new
     * progress bar built from the application context, and failures are only logged.
     */
    public void showProgress(String title, String msg) {
        if (!this.getActivity().isFinishing()) {
            try {
                dlgProgress.setContentView(new ProgressBar(PurpleRainApp.getLastInstance().getApplicationContext()));
                dlgProgress.show();
            } catch (Exception e) {
                PhotoBookLogger.error(e.toString());
            }
        }
    }

    /**
     * Does nothing when the dialog was never created, which is the case outside the crafty flow.
     */
    public void hideProgress() {
        try {
            if (dlgProgress != null) {
                dlgProgress.dismiss();
            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Cleans each edit by stripping emoji and illegal characters through AppUtils. If anything
     * changed, the text is replaced with the cleaned string while this watcher is detached, and
     * the clear icon then follows emptiness.
     */
    class InvalidTextWatcher implements TextWatcher {
        EditText editText;

        public InvalidTextWatcher(EditText editText){
            this.editText = editText;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Every change marks the form dirty, including programmatic fills and the replacement
            // made below.
            makeDirty(true);
            String regexStr = charSequence.toString();
            regexStr = AppUtils.removeEmoji(regexStr);
            if (regexStr != null) {
                regexStr = AppUtils.removeIllegalCharactor(regexStr);
            }
            if (!charSequence.toString().equals(regexStr)) {
                editText.removeTextChangedListener(this);
                // Replaces the first min(event length, field length) characters; when both are 5
                // and cleaning leaves 4, all 5 are replaced by the 4.
                int length = charSequence.length() < editText.getText().length() ? charSequence.length() : editText.getText().length();
                editText.getText().replace(0, length, regexStr);
                editText.addTextChangedListener(this);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Reads the field's current text, after any replacement, to decide whether the clear
            // icon is shown.
            boolean isEmpty = editText.getText().toString().equals("");
            editText.setCompoundDrawables(null, null, isEmpty ? null : m_x, null);
        }
    }
}

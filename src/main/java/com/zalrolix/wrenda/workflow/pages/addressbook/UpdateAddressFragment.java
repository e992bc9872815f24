/*
 * Shows an editable shipping-address form after address validation, lets the user fix the flagged
 * fields, and sends the result back through the address-validation helper singleton. onCreate
 * reads the mode extras and chooses `addressCorrection`. onCreateView then runs initializeUI,
 * which configures every field, fills it from that address, tags fields named in the helper's
 * option map as missing (tag 1) or corrected (tag 2), and places the fields in rows following a
 * locale order string. The Continue button goes through NavigateNext, validateAddress and
 * loopValidateAddress, which is given this fragment as its callback; handleContinueOperation runs
 * continueOperation, which may query the helper again before saving the fields to secure
 * preferences and calling VerifyAddressActivity.gotoNext. `mDirty` is shared between the text
 * watchers and NormalProcess and records whether a corrected field was edited.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.AddressFieldUtils;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CitySpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.EditableSpinnerAdapter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.LinearBoxView;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateEntry;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.StateSpinnerAdapter;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Allows user to edit their shipping address
 */

public class UpdateAddressFragment extends BaseFragment
    implements SmartyStreetsAPIHelper.IAfterValidationOperation
{

    private static final String INMATE_NUMBER = "INMATE_NUMBER";
    // Fieldname for shipping address
    private EditText m_addressline1;
    /**
     * Shown only when isNewITAddressMode is true and may be absent from the layout, hence the null
     * checks. It is first registered under OPTION_INDEX_ADDRESS1 in m_addressOptionMap, but when a
     * correction is populated that entry is replaced by m_addressline1.
     */
    private EditText m_numeroCivico;
    private EditText m_addressline2;
    private EditText m_addressline3;
    private EditText m_addressline4;
    private EditText m_firstname;
    private EditText m_lastname;
    /**
     * Made visible and tagged as corrected only when the populated correction is flagged and has
     * no inmate value. It joins the row layout only when isInPrisonMode is true.
     */
    private EditText m_inmateNumber;
    /**
     * Heading whose text initializeUI picks from the helper's match code, footnotes, validation
     * string, address2 mode and prison mode.
     */
    private TextView m_noticeDetail;
    private EditText m_city;
    /**
     * Alternative to m_city, used when the selected state entry has a non-empty city list;
     * validateAddress reads whichever of the two is visible.
     */
    private Spinner m_spinner_city;
    /**
     * Free-text state field for locales other than US, IT, IN and ES. Those four locales use the
     * m_state spinner instead, and getAddressFieldView and validateAddress apply the same split.
     */
    private EditText m_state_edit;
    private EditText m_zipcode;
    private EditText m_county;
    private RelativeLayout m_phonenumberLayout;
    private EditText m_phonenumber;
    /**
     * For FR it shows a centred notice text; for other locales a tap shows the same text as a
     * short toast.
     */
    private EditText m_notice;
    private ImageButton m_phoneHelpBtn ;
    private ScrollView scrollView;
    /**
     * Set to true by the watchers of fields tagged 2 and by the state and city spinner callbacks.
     * initializeUI ends by resetting it to false. NormalProcess reads it to decide whether the
     * correction counts as accepted.
     */
    protected boolean mDirty;
    /**
     * The hosting activity. Later code casts it to VerifyAddressActivity to call gotoNext and
     * showCorrectionFacilityPageFragment, and uses it for setResult.
     */
    private Activity m_context;
    private AutoCompleteTextView m_addressline1_auto;

    /**
     * Clear icon shown as the right compound drawable of non-empty fields. initializeUI reloads it
     * several times from the same system resource, and every touch handler reads this field when a
     * touch arrives, so each uses the last loaded drawable's width.
     */
    private Drawable m_clearIcon;

    /**
     * State spinner, filled from StateEntry.statesUSA() for US, IT, IN and ES. Its tag follows the
     * same 1/2 scheme as the edit fields and is set through flagMissingSpinner and
     * flagCorrectSpinner.
     */
    private Spinner m_state;

    // continue with a new address
    public Button m_ContinueButton;

    //SmartyStreets
    private HashMap<SmartyStreetsAPIHelper.AddressCorrectionActionEnum, ArrayList<SmartyStreetsAPIHelper.AddressOptionEnum>> m_AddressProcesses = SmartyStreetsAPIHelper.getsInstance().getOptionMap();
    /**
     * Address the form is filled from and the base that validateAddress clones. It is the helper's
     * validation address, or the original address in prison mode, and may be null; in that case
     * validateAddress clones getOrgAddress instead.
     */
    private ShippingAddress addressCorrection;
    /**
     * Formatter shared by the phone and ZIP fields. The phone uses the country code as its key,
     * and the ZIP uses the country code with "ZIP" appended, for maxLength, format, checkLength
     * and checkValid alike.
     */
    protected AddressFormatter m_phoneNumberFormatter = new AddressFormatter();

    private String m_curStateShort = "";
    /**
     * Default that applies only when the intent carries no extras; otherwise onCreate overwrites
     * it with the "VerifyAddressMode" extra.
     */
    private VerifyAddressActivity.VERIFY_ADDRESS_MODE m_verifyMode = VerifyAddressActivity.VERIFY_ADDRESS_MODE.UPDATE_ADDRESS;
    /**
     * Drives the address2 hint, the notice text and the first branch of continueOperation.
     * onCreate overwrites it from the "Address2Mode" extra whenever extras exist.
     */
    private VerifyAddressActivity.ADDRESS2_MODE m_address2Mode = VerifyAddressActivity.ADDRESS2_MODE.NORMAL_ADDRESS2;

    /**
     * Both auto-complete references are cleared in release().
     */
    private ArrayAdapter autoCompleteAdapter;
    private AdapterView.OnItemClickListener autoCompleteOnItemClickListener;
    /**
     * Hint and text colours taken from m_firstname before any field is flagged. removeMissingEdit
     * restores these on whichever field the user starts typing in.
     */
    int previousHintColor;
    int previousTextColor;

    public EditAddressActivity.EDIT_MODE mEditMode;
    public String mSelfServiceOrderId;

    //SmartyStreets
    HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, EditText> m_addressOptionMap = new HashMap<>();

    private String[] mReadContactPermission = new String [] {Manifest.permission.READ_CONTACTS};

    private static final int READ_CONTACTS_REQUEST_CODE = 1;

    /**
     * Runs before onCreateView, so `addressCorrection` is settled before initializeUI fills the
     * form from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the activity so later callbacks can use it without getActivity.
        m_context = getActivity();
        Intent intent = m_context.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The casts follow the serialized enum types; a missing key leaves the corresponding
            // field null.
            m_verifyMode = (VerifyAddressActivity.VERIFY_ADDRESS_MODE) bundle.getSerializable("VerifyAddressMode");
            m_address2Mode = (VerifyAddressActivity.ADDRESS2_MODE) bundle.getSerializable("Address2Mode");
            mEditMode = (EditAddressActivity.EDIT_MODE) bundle.getSerializable("EditMode");
            mSelfServiceOrderId = bundle.getString("SelfServiceOrderId");
        }
        // The helper's validated address comes first. When there is none, the original address is
        // used only if it passes isInPrisonMode (US, flagged, empty inmate), so a flagged address
        // still pre-fills the form and shows the inmate field. Otherwise `addressCorrection` stays
        // null and only the account names are filled in.
        addressCorrection = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
        if (addressCorrection == null && SmartyStreetsAPIHelper.getsInstance().getOrgAddress() != null){
            ShippingAddress originalAddress = SmartyStreetsAPIHelper.getsInstance().getOrgAddress();
            if (isInPrisonMode(originalAddress)){
                addressCorrection = originalAddress;
            }
        }
    }

    /**
     * Any exception during inflation or setup is reported through PhotoBookLogger and null is
     * returned, leaving the fragment without a view. This includes an unknown field name in the
     * order string, which makes AddressField.valueOf throw.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.address_update_fragment, container, false);
            initializeUI(view);
            return view;
        }catch (Exception ex){
            PhotoBookLogger.sendExceptionToGA(ex);
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each time the fragment resumes, the helper's tracking call receives the current validation
     * string, the label "update" and the order GUID.
     */
    @Override
    public void onResume() {
        super.onResume();
        SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(), "update", OrderManager.getInstance().getGuid());
    }

    /**
     * Clears the auto-complete adapter and listener references held by the fragment.
     */
    @Override
    protected void release() {
        autoCompleteAdapter = null;
        autoCompleteOnItemClickListener = null;

    }

    /**
     * Watcher shared by most edit fields. It toggles the clear icon, removes missing-field
     * styling, raises the dirty flag for corrected fields, and strips emoji and illegal characters
     * from what the user types.
     */
    class InvalidTextWatcher implements TextWatcher {

        EditText editText;

        public InvalidTextWatcher(EditText editText){
            this.editText = editText ;
        }

        /**
         * After each change the right drawable is shown only for non-empty text. The touch
         * handlers look for exactly this drawable, at index 2 of getCompoundDrawables, before
         * treating a tap as a clear.
         */
        @Override
        public void afterTextChanged(Editable s) {
            boolean empty = editText.getText().toString().equals("");
            editText.setCompoundDrawables(null, null, empty ? null : m_clearIcon, null);
            // Tag 2 comes from flagCorrectEdit. Any edit to such a field marks the form dirty, so
            // NormalProcess later reports the correction as not accepted.
            if (editText.getTag() != null && (int) editText.getTag() == 2){
                makeDirty(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Tag 1 comes from flagMissingEdit, and the first keystroke restores normal colours and
         * weight. The tag itself stays 1, so the field keeps calling removeMissingEdit on later
         * changes.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(editText.getTag() != null && (int) editText.getTag() == 1){
                removeMissingEdit(editText);
            }else if (editText.getTag() != null &&  (int) editText.getTag() == 2){
                makeDirty(true);
            }
            // The text passes through removeEmoji and then removeIllegalCharactor; the second step
            // is skipped if the first returns null.
            String txt = AppUtils.removeEmoji(s.toString());
            if (txt != null){
                txt = AppUtils.removeIllegalCharactor(txt);
            }

            // In UK and FR locales the city field is forced to upper case on each change, for
            // example "paris" becomes "PARIS".
            if (CountryLocale.isUK() || CountryLocale.isFR()) {
                if (editText != null && editText.getId() == R.id.shippingaddress_city){
                    if (!TextUtils.isEmpty(txt)) {
                        txt = txt.toUpperCase();
                    }
                }
            }

            // The content is rewritten only when cleaning changed it. The watcher is detached
            // around replace so the rewrite does not re-enter onTextChanged; without that, each
            // replace would fire this method again.
            if (!s.toString().equals(txt)){
                editText.removeTextChangedListener(this);
                // Uses the shorter of the callback sequence and the current Editable length, so
                // replace never runs past the end of the Editable.
                int len = s.length() < editText.getText().length()? s.length():editText.getText().length();
                editText.getText().replace(0, len, txt);
                editText.addTextChangedListener(this);
            }
        }
    }

    /**
     * Callback from the address-validation helper interface; it runs continueOperation.
     */
    @Override
    public void handleContinueOperation(){
        continueOperation();
    }

    /**
     * Wires every field in the inflated view, fills it from `addressCorrection`, applies
     * missing/corrected flags, and rebuilds the visible layout row by row from the locale order
     * string. Field setup comes before population, because setText fires the watchers registered
     * here, and layout comes last because it re-parents the configured views.
     */
    private void initializeUI(View view){
        m_noticeDetail = (TextView) view.findViewById(R.id.update_address_notice_title);
        if (m_noticeDetail != null){
            String title_notice="";
            // Notice precedence runs as follows: match code "D", then "S", then the
            // NEED_ADDRESS2_NO_OTHER_ERROR mode, then validation string "B", then the default
            // message. After that, footnote "AAM3" overrides whichever was picked, and prison mode
            // overrides everything.
            if ("D".equals(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode())){
                title_notice = CountryLocale.getString(R.string.UPDATE_ADDRESS_MESSAGE_D);
                m_noticeDetail.setTextSize(19);
            }else if ("S".equals(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode())){
                title_notice = CountryLocale.getString(R.string.UPDATE_ADDRESS_MESSAGE_S);
                m_noticeDetail.setTextSize(19);
            }else if (m_address2Mode == VerifyAddressActivity.ADDRESS2_MODE.NEED_ADDRESS2_NO_OTHER_ERROR){
                title_notice = CountryLocale.getString(R.string.VERIFY_ADDRESS_ONLY_ERROR_MESSAGE);

            }else if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())){
                title_notice = CountryLocale.getString(R.string.VERIFY_ADDRESS_CORRECT_ERROR_MESSAGE_B);
            }else{
                title_notice = CountryLocale.getString(R.string.VERIFY_ADDRESS_CORRECT_ERROR_MESSAGE);
            }

            if ("AAM3".equals(SmartyStreetsAPIHelper.getsInstance().getDpvFootnotes())){
                title_notice = CountryLocale.getString(R.string.UPDATE_ADDRESS_MESSAGE_AAM3);
                m_noticeDetail.setTextSize(19);
            }

            if (isInPrisonMode(addressCorrection)){
                title_notice = CountryLocale.getString(R.string.UPDATE_ADDRESS_MESSAGE_CORRECTIONAL_FACILITY);
            }

            // The first occurrence of the localized "need red" string inside the chosen notice is
            // coloured with the missing-field colour. If the notice does not contain it, indexOf
            // returns -1 and the text stays plain.
            SpannableString spannableNotice = new SpannableString(title_notice);
            String needRed = CountryLocale.getString(R.string.VERIFY_ADDRESS_NEED_RED_STRING);
            int redStartIndex = title_notice.indexOf(needRed);
            if (redStartIndex != -1){
                // The colour comes from the application instance's resources rather than the
                // fragment's.
                ForegroundColorSpan span = new ForegroundColorSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color));
                spannableNotice.setSpan(span, redStartIndex, redStartIndex + needRed.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            m_noticeDetail.setText(spannableNotice);
        }

        scrollView = (ScrollView)view.findViewById(R.id.scrollview1);
        // When the layout changes while a field has focus, for instance when the keyboard resizes
        // the window, the scroll view moves so that field stays in view.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(m_addressline1_auto.isFocused() || m_addressline1.isFocused()){
                    scrollView.smoothScrollTo(0, m_firstname.getBottom() + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),55));
                }
                else if(m_firstname.isFocused() || m_lastname.isFocused()){
                    scrollView.smoothScrollTo(0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),50));
                }
                else if(m_addressline2.isFocused()){
                    scrollView.smoothScrollTo(0, m_firstname.getBottom()*2 + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),60));
                }
                else if(m_addressline3.isFocused()){
                    scrollView.smoothScrollTo(0, m_firstname.getBottom()*3 + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),65));
                }
                else if(m_addressline4.isFocused()){
                    scrollView.smoothScrollTo(0, m_firstname.getBottom()*4 + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),70));
                }
                else if(m_state.isFocused() || m_state_edit.isFocused() || m_zipcode.isFocused() || m_phonenumber.isFocused()){
                    scrollView.smoothScrollTo(0, m_firstname.getBottom()*5 + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),75));
                }
            }
        });

        // Fields are inflated inside addressFieldLayout and later moved into the custom row
        // container addressFieldBox in locale order.
        LinearLayout addressFieldLayout = (LinearLayout)view.findViewById(R.id.addressFieldLayout);
        LinearBoxView addressFieldBox = (LinearBoxView)view.findViewById(R.id.addressFieldBox);

        // === First Name ===
        m_firstname = (EditText)view.findViewById(R.id.shippingaddress_firstname);
        // === Last Name ===
        m_lastname = (EditText)view.findViewById(R.id.shippingaddress_lastname);

        m_inmateNumber = (EditText)view.findViewById(R.id.shippingaddress_inmate_number);


        // === Name ===
        m_firstname.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_firstname.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        );
        // ForbiddenCharFilter runs first, then the 31-character LengthLimitFilter for FIRST_NAME,
        // which is also given m_lastname; filters apply in array order.
        m_firstname.setFilters(new InputFilter[]{
                new AddressFieldUtils.ForbiddenCharFilter(),
                new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.FIRST_NAME, m_lastname)
        });
        // setCompoundDrawables draws a drawable with the bounds it already has, so the bounds are
        // set to the intrinsic size here; without that the icon would have empty bounds.
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_firstname.setCompoundDrawables(null, null, null, null);
        if (m_firstname != null) {
            // Starts with the account first name. If a correction with a non-empty first name is
            // populated later, it replaces this value.
            m_firstname.setText(Account.getAccountFirstName());
            // Taken here, before any flagging, so the colours are the field's normal ones.
            previousHintColor = m_firstname.getCurrentHintTextColor();
            previousTextColor = m_firstname.getCurrentTextColor();
            // Clear-icon handler. A tap counts only on ACTION_UP, when the icon is present, and
            // when x lies within the icon width inside the right padding. For example, with a
            // width of 600, right padding of 20 and an icon of 48, only x > 532 clears the text.
            // Returning false lets the EditText still handle the touch; this first-name variant
            // also requests focus.
            m_firstname.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_firstname.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_firstname.getWidth() - m_firstname.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_firstname.setText("");
                        m_firstname.setCompoundDrawables(null, null, null, null);
                    }
                    m_firstname.requestFocus();
                    return false;
                }
            });
            m_firstname.addTextChangedListener(new InvalidTextWatcher(m_firstname));
        }
        m_lastname.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_lastname.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        );
        m_lastname.setFilters(new InputFilter[]{
                new AddressFieldUtils.ForbiddenCharFilter(),
                new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.LAST_NAME, m_firstname)
        });
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_lastname.setCompoundDrawables(null, null, null, null);
        if (m_lastname != null) {
            m_lastname.setText(Account.getAccountLastName());
            m_lastname.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_lastname.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_lastname.getWidth() - m_lastname.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_lastname.setText("");
                        m_lastname.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            m_lastname.addTextChangedListener(new InvalidTextWatcher(m_lastname));
        }
        // Inmate number uses a capital-letters keyboard; AlphanumericFilter and
        // InputFilter.AllCaps keep entries alphanumeric and upper case whatever keyboard is used.
        m_inmateNumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_inmateNumber.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        );
        // The length limit here reuses the FIRST_NAME field type and the m_lastname partner,
        // exactly as the first-name field does.
        m_inmateNumber.setFilters(new InputFilter[]{
                new AddressFieldUtils.AlphanumericFilter(),
                new InputFilter.AllCaps(),
                new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.FIRST_NAME, m_lastname)
        });

        m_inmateNumber.setCompoundDrawables(null, null, null, null);
        if (m_inmateNumber != null){
            m_inmateNumber.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_inmateNumber.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_inmateNumber.getWidth() - m_inmateNumber.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_inmateNumber.setText("");
                        m_inmateNumber.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            m_inmateNumber.addTextChangedListener(new InvalidTextWatcher(m_inmateNumber));
        }
        // === Address Line 1
        m_addressline1 = (EditText)view.findViewById(R.id.shippingaddress_address1);
        m_addressline1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_addressline1.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        );
        m_addressline1.setFilters(new InputFilter[]{
                new AddressFieldUtils.ForbiddenCharFilter(),
                new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.ADDRESS1)
        });
        DeveloperPreferences.setAddressFieldLimit(m_addressline1, DeveloperPreferences.FBYAddressFieldType.FieldAddr1);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_addressline1.setCompoundDrawables(null, null, null, null);
        if (m_addressline1 != null) {
            m_addressline1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_addressline1.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_addressline1.getWidth() - m_addressline1.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_addressline1.setText("");
                        m_addressline1.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            m_addressline1.addTextChangedListener(new InvalidTextWatcher(m_addressline1));
        }

        // The m_numeroCivico field gets no IME or filter setup of its own, only the FieldAddr1
        // limit, the clear handler and the shared watcher.
        m_numeroCivico = (EditText)view.findViewById(R.id.shippingaddress_numerocivico);
        if (m_numeroCivico != null){
            m_numeroCivico.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            DeveloperPreferences.setAddressFieldLimit(m_numeroCivico, DeveloperPreferences.FBYAddressFieldType.FieldAddr1);
            m_numeroCivico.setCompoundDrawables(null, null, null, null);

            // This registration matters only if no correction is populated; the population block
            // below maps OPTION_INDEX_ADDRESS1 to m_addressline1 instead.
            m_addressOptionMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, m_numeroCivico);
            m_numeroCivico.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_numeroCivico.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_numeroCivico.getWidth() - m_numeroCivico.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_numeroCivico.setText("");
                        m_numeroCivico.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            m_numeroCivico.addTextChangedListener(new InvalidTextWatcher(m_numeroCivico));
            // Visible only in the Italian-style mode. In all other cases the order string also has
            // "#NUMERO_CIVICO" stripped, so it is not laid out either.
            if (isNewITAddressMode()){
                m_numeroCivico.setVisibility(View.VISIBLE);
            }else{
                m_numeroCivico.setVisibility(View.GONE);
            }
        }

        // === Address Line 2
        m_addressline2 = (EditText)view.findViewById(R.id.shippingaddress_address2);
        m_addressline2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_addressline2.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        );
        m_addressline2.setFilters(new InputFilter[]{
                new AddressFieldUtils.ForbiddenCharFilter(),
                new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.ADDRESS2)
        });
        DeveloperPreferences.setAddressFieldLimit(m_addressline2, DeveloperPreferences.FBYAddressFieldType.FieldAddr2);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_addressline2.setCompoundDrawables(null, null, null, null);
        // Both address2 modes that ask for a second line switch the hint to the missing-address2
        // message.
        if (m_address2Mode == VerifyAddressActivity.ADDRESS2_MODE.NEED_ADDRESS2 || m_address2Mode == VerifyAddressActivity.ADDRESS2_MODE.NEED_ADDRESS2_NO_OTHER_ERROR) {

            m_addressline2.setHint(R.string.VERIFY_ADDRESS_UPDATE_ADDRESS2_MISSING_HINT);
        }
        if (m_addressline2 != null) {
            m_addressline2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (m_addressline2.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (event.getX() > m_addressline2.getWidth() - m_addressline2.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                            m_addressline2.setText("");
                            m_addressline2.setCompoundDrawables(null, null, null, null);
                        }
                    }catch (Exception ex){
                        PhotoBookLogger.sendExceptionToGA(ex);
                    }
                    return false;
                }
            });
            m_addressline2.addTextChangedListener(new InvalidTextWatcher(m_addressline2));
        }

        // === Address Line 3 (Optional)
        m_addressline3 = (EditText)view.findViewById(R.id.shippingaddress_address3);
        m_addressline3.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_addressline3.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        );
        m_addressline3.setFilters(new InputFilter[]{
                new AddressFieldUtils.ForbiddenCharFilter()
        });
        DeveloperPreferences.setAddressFieldLimit(m_addressline3, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_addressline3.setCompoundDrawables(null, null, null, null);
        if (m_addressline3 != null) {
            m_addressline3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (m_addressline3.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (event.getX() > m_addressline3.getWidth() - m_addressline3.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                            m_addressline3.setText("");
                            m_addressline3.setCompoundDrawables(null, null, null, null);
                        }
                    }catch (Exception e){
                        PhotoBookLogger.sendExceptionToGA(e);
                    }
                    return false;
                }
            });
            m_addressline3.addTextChangedListener(new InvalidTextWatcher(m_addressline3));
        }

        // === Address Line 4 (Optional)
        m_addressline4 = (EditText)view.findViewById(R.id.shippingaddress_address4);
        m_addressline4.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_addressline4.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        );
        m_addressline4.setFilters(new InputFilter[]{
                new AddressFieldUtils.ForbiddenCharFilter()
        });
        DeveloperPreferences.setAddressFieldLimit(m_addressline4, DeveloperPreferences.FBYAddressFieldType.FieldAddr4);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_addressline4.setCompoundDrawables(null, null, null, null);
        if (m_addressline4 != null) {
            m_addressline4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (m_addressline4.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (event.getX() > m_addressline4.getWidth() - m_addressline4.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                            m_addressline4.setText("");
                            m_addressline4.setCompoundDrawables(null, null, null, null);
                        }
                    }catch (Exception ex){
                        PhotoBookLogger.sendExceptionToGA(ex);
                    }
                    return false;
                }
            });
            m_addressline4.addTextChangedListener(new InvalidTextWatcher(m_addressline4));
        }


        // Gets an input type and the FieldAddr2 limit but no ForbiddenCharFilter or length filter,
        // unlike m_addressline1.
        m_addressline1_auto = (AutoCompleteTextView)view.findViewById(R.id.shippingaddress_address1_auto);
        
        m_addressline1_auto.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        );
        
        DeveloperPreferences.setAddressFieldLimit(m_addressline1_auto, DeveloperPreferences.FBYAddressFieldType.FieldAddr2);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_addressline1_auto.setCompoundDrawables(null, null, null, null);
        if (m_addressline1_auto != null) {
            m_addressline1_auto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (m_addressline1_auto.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (event.getX() > m_addressline1_auto.getWidth() - m_addressline1_auto.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                            m_addressline1_auto.setText("");
                            m_addressline1_auto.setCompoundDrawables(null, null, null, null);
                        }
                    }catch (Exception ex){
                        PhotoBookLogger.sendExceptionToGA(ex);
                    }
                    return false;
                }
            });
            m_addressline1_auto.addTextChangedListener(new InvalidTextWatcher(m_addressline1_auto));
        }

        
        // === City/Town ===
        m_city = (EditText)view.findViewById(R.id.shippingaddress_city);
        // The city field uses the postal-address variation. InvalidTextWatcher upper-cases it for
        // UK and FR because it checks the id shippingaddress_city.
        m_city.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_city.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        );

        DeveloperPreferences.setAddressFieldLimit(m_city, DeveloperPreferences.FBYAddressFieldType.FieldCity);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_city.setCompoundDrawables(null, null, null, null);
        if (m_city != null) {
            m_city.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_city.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_city.getWidth() - m_city.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_city.setText("");
                        m_city.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            m_city.addTextChangedListener(new InvalidTextWatcher(m_city));
        }
        m_county = (EditText)view.findViewById(R.id.shippingaddress_county);
        m_county.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_county.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        );
        DeveloperPreferences.setAddressFieldLimit(m_county, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_county.setCompoundDrawables(null, null, null, null);
        if (m_county != null) {
            m_county.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_county.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_county.getWidth() - m_county.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_county.setText("");
                        m_county.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            m_county.addTextChangedListener(new InvalidTextWatcher(m_county));
        }

        // The icon is reloaded before the ZIP setup because the ZIP afterTextChanged puts
        // m_clearIcon directly into the compound drawables.
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        m_zipcode = (EditText)view.findViewById(R.id.shippingaddress_zipcode);
        m_zipcode.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // UK, IE and NL postcodes get a capitalised text keyboard with the visible-password
        // variation; every other locale gets the phone keypad.
        if (CountryLocale.isUK() || CountryLocale.isIE() || CountryLocale.isNL()) {
            m_zipcode.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            );
        } else {
            m_zipcode.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        m_zipcode.setCompoundDrawables(null, null, null, null);
        InputFilter[] filterArray = new InputFilter[1];
        // Maximum length comes from the formatter, keyed by the country code plus "ZIP".
        // setAddressFieldLimit is applied afterwards on the same field.
        filterArray[0] = new InputFilter.LengthFilter(m_phoneNumberFormatter.maxLength(CountryLocale.getCountryCode() + "ZIP")) ;
        m_zipcode.setFilters(filterArray);
        
        DeveloperPreferences.setAddressFieldLimit(m_zipcode, DeveloperPreferences.FBYAddressFieldType.FieldZip);


        // Dedicated ZIP watcher instead of InvalidTextWatcher, so ZIP text is reformatted by the
        // formatter rather than stripped of emoji and illegal characters.
        m_zipcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same tag handling as InvalidTextWatcher: tag 1 removes the missing styling and
                // tag 2 marks the form dirty.
                if(m_zipcode.getTag() != null && (int) m_zipcode.getTag() == 1){
                    removeMissingEdit(m_zipcode);
                }else if (m_zipcode.getTag() != null && (int) m_zipcode.getTag() == 2){
                    makeDirty(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the icon and returns before formatting, so format is never
                // called on an empty string here.
                try {
                    if (TextUtils.isEmpty(s.toString())) {
                        m_zipcode.setCompoundDrawables(null, null, null, null);
                        return;
                    }
                    // Reformats the whole value. When the result differs, the Editable is cleared
                    // and refilled with the watcher detached, so the rewrite does not trigger
                    // another format pass.
                    String formatted = m_phoneNumberFormatter.format(s.toString(), CountryLocale.getCountryCode() + "ZIP");
                    if (!formatted.equals(s.toString())) {
                        m_zipcode.removeTextChangedListener(this);
                        s.clear();
                        s.append(formatted);
                        m_zipcode.addTextChangedListener(this);
                    }

                    // The icon follows the formatted text; if formatting yields "", the icon is
                    // hidden even though the user typed something.
                    boolean bEmpty = formatted.equals("");
                    m_zipcode.setCompoundDrawables(null, null, bEmpty ? null : m_clearIcon, null);
                }catch (Exception ex){
                    PhotoBookLogger.sendExceptionToGA(ex);
                }
            }
        });
        if (m_zipcode != null) {
            m_zipcode.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_zipcode.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_zipcode.getWidth() - m_zipcode.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_zipcode.setText("");
                        m_zipcode.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }

        m_phonenumberLayout = (RelativeLayout)view.findViewById(R.id.phonenumber_linearlayout);
        m_phonenumber = (EditText)view.findViewById(R.id.shippingaddress_phone_number);
        if(CountryLocale.isIN()) {
            m_phonenumber.setHint(R.string.TXT_PHONE);
        }

        m_phonenumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Phone length limit is keyed by the country code alone, while the ZIP uses the code plus
        // "ZIP".
        int maxLength = m_phoneNumberFormatter.maxLength(CountryLocale.getCountryCode());
        InputFilter[] phoneFilterArray = new InputFilter[1];
        phoneFilterArray[0] = new InputFilter.LengthFilter(maxLength) ;
        m_phonenumber.setFilters(phoneFilterArray);
        m_phonenumber.setCompoundDrawables(null, null, null, null);
        if (CountryLocale.isUK() || CountryLocale.isIE()) {
            m_phonenumber.setInputType(InputType.TYPE_CLASS_PHONE);
        } else  {
            m_phonenumber.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Extends PhoneNumberWatcher and calls super first in each callback, so the base watcher's
        // handling runs before the icon, help-button and dirty logic here.
        m_phonenumber.addTextChangedListener(new PhoneNumberWatcher(m_phonenumber, m_phoneNumberFormatter) {
            @Override
            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                try{
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }
                    // The icon and help button depend on whether the formatter turns the text into
                    // "". Non-empty text that formats to "" hides the icon and shows the help
                    // button. m_phoneHelpBtn is assigned further down, which works because the
                    // phone text is first set during population, after that assignment.
                    boolean empty = m_phoneNumberFormatter.format(s.toString(), CountryLocale.getCountryCode()).equals("");
                    m_phonenumber.setCompoundDrawables(null, null, empty ? null : m_clearIcon, null);
                    // Empty input returns earlier, so clearing the field leaves the icon and
                    // help-button visibility as they were.
                    m_phoneHelpBtn.setVisibility(empty?View.VISIBLE:View.GONE);
                }catch (Exception ex){
                    PhotoBookLogger.sendExceptionToGA(ex);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if(m_phonenumber.getTag() != null && (int) m_phonenumber.getTag() == 2){
                    makeDirty(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
            }
        });

        if (m_phonenumber != null) {
            m_phonenumber.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (m_phonenumber.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getX() > m_phonenumber.getWidth() - m_phonenumber.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                        m_phonenumber.setText("");
                        m_phonenumber.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }

        // Hidden for IN, where the phone is mandatory and the hint was switched to TXT_PHONE
        // above.
        m_phoneHelpBtn = (ImageButton) view.findViewById(R.id.btnPhoneNumberHelp);
        if(CountryLocale.isIN()) {
            m_phoneHelpBtn.setVisibility(View.GONE);
        }
        if (m_phoneHelpBtn != null) {
            m_phoneHelpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_TITLE));
                    builder.setPositiveButton(R.string.TXT_OK, null);
                    builder.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                    builder.create().show();
                }
            });
        }

        // === City/Town ===
        m_spinner_city = (Spinner)view.findViewById(R.id.shippingaddress_city_spinner);

        // The state spinner is looked up for every locale; the branch below decides whether it
        // gets an adapter or the free-text field is configured instead.
        m_state = (Spinner)view.findViewById(R.id.shippingaddress_state_spinner);

        // === For countries that use edit text for state ===
        m_state_edit = (EditText)view.findViewById(R.id.shippingaddress_state_edittext);
        // Locales outside US, IT, IN and ES type the state as text with the FieldAddr3 limit and
        // the shared clear and watcher handling.
        if (!CountryLocale.isUS() && !CountryLocale.isIT() && !CountryLocale.isIN() && !CountryLocale.isES()){
            m_state_edit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
            );
            DeveloperPreferences.setAddressFieldLimit(m_state_edit, DeveloperPreferences.FBYAddressFieldType.FieldAddr3);
            m_state_edit.setCompoundDrawables(null, null, null, null);
            if (m_state_edit != null) {
                m_state_edit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (m_state_edit.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (event.getX() > m_state_edit.getWidth() - m_state_edit.getPaddingRight() - m_clearIcon.getIntrinsicWidth()) {
                            m_state_edit.setText("");
                            m_state_edit.setCompoundDrawables(null, null, null, null);
                        }
                        return false;
                    }
                });
                m_state_edit.addTextChangedListener(new InvalidTextWatcher(m_state_edit));
            }
        }else{
            // state spinner adapter
            StateSpinnerAdapter stateSpinnerAdapter = new StateSpinnerAdapter(m_context, R.layout.sp_item_edit_text, StateEntry.statesUSA(), m_state);
            // Every spinner locale (US, IT, IN, ES) is given StateEntry.statesUSA(); the adapter
            // starts with its missing/correction flag at 0.
            stateSpinnerAdapter.setInititlizeMissingCorrction(0);
            // Tapping the adapter's embedded edit text opens the spinner. A tag of 1 resets the
            // adapter flag to 0, and a tag of 2 marks the form dirty and resets it as well.
            stateSpinnerAdapter.setListener(new EditableSpinnerAdapter.EditTextClickListener() {
                @Override
                public void onEditTextClick(EditText editText) {
                    m_state.performClick();
                    if(m_state.getTag() != null && (int) m_state.getTag() == 1){
                        ((StateSpinnerAdapter) m_state.getAdapter()).setInititlizeMissingCorrction(0);
                    }else if (m_state.getTag() != null && (int) m_state.getTag() == 2){
                        makeDirty(true);
                        ((StateSpinnerAdapter) m_state.getAdapter()).setInititlizeMissingCorrction(0);
                    }
                }
            });
            m_state.setAdapter(stateSpinnerAdapter);
            // Adapter-level change callback; only a spinner tagged 2 marks the form dirty.
            stateSpinnerAdapter.setOnStateSpinnerChangedListener(new StateSpinnerAdapter.OnStateChangeListener() {
                @Override
                public void onChanged() {
                    if(m_state.getTag() != null &&  (int) m_state.getTag() == 2){
                        makeDirty(true);
                    }
                }
            });


            // On each selection, the state code is recorded and the city input is chosen from the
            // entry's city list. A non-empty list shows m_spinner_city with a fresh
            // CitySpinnerAdapter, an empty list shows m_city, and a null list leaves visibility
            // unchanged.
            m_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                    // getSelectedItem is cast to StateEntry, which holds because the adapter is
                    // built from StateEntry.statesUSA().
                    m_curStateShort = ((StateEntry)m_state.getSelectedItem()).code;

                    // populate city list based on the state
                    ArrayList<String> ary_city = ((StateEntry)m_state.getSelectedItem()).cities;

                    Logger.d("EditAddressFragment", "stateAdapter onChanged--->ary_city = " + ((StateEntry)m_state.getSelectedItem()).cities);

                    // Any change reported by the city adapter marks the form dirty, without regard
                    // to tags.
                    if (ary_city != null) {
                        if (ary_city.size() > 0) {
                            m_spinner_city.setVisibility(View.VISIBLE);
                            m_city.setVisibility(View.GONE);

                            CitySpinnerAdapter spinnerAdapter = new CitySpinnerAdapter(m_context, R.layout.sp_item_edit_text, ary_city);
                            spinnerAdapter.setListener(new EditableSpinnerAdapter.EditTextClickListener(){
                                @Override
                                public void onEditTextClick(EditText editText) {
                                    m_spinner_city.performClick();
                                }
                            });
                            m_spinner_city.setAdapter(spinnerAdapter);
                            spinnerAdapter.setOnCitySpinnerChangedListener(new CitySpinnerAdapter.OnCitySpinnerChangedListener()  {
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
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }



        // Populate the data with those from the address correction
        if (Account.hasLogin()) {
            // Fields are filled only when the user is logged in and a correction exists; empty
            // correction values leave the existing text, such as the account names, untouched.
            if (addressCorrection != null) {
                if (!TextUtils.isEmpty(addressCorrection.firstName)) {
                    if (m_firstname != null) {
                        m_firstname.setText(addressCorrection.firstName);
                    }
                }

                if (!TextUtils.isEmpty(addressCorrection.lastName)) {
                    if (m_lastname != null) {
                        m_lastname.setText(addressCorrection.lastName);
                    }
                }

                if (!TextUtils.isEmpty(addressCorrection.address1)) {
                    if (m_addressline1 != null) {
                        m_addressline1.setText(addressCorrection.address1);
                    }
                }

                // In the Italian-style mode an empty `via` falls back to address1, which is also
                // copied into the auto-complete field. Otherwise `via` goes into m_addressline1
                // and streetNumber into m_numeroCivico.
                if (isNewITAddressMode() ){
                    if(TextUtils.isEmpty(addressCorrection.via)){
                        if (!TextUtils.isEmpty(addressCorrection.address1)) {
                            if (m_addressline1 != null) {
                                m_addressline1.setText(addressCorrection.address1);
                                if (m_addressline1_auto != null){
                                    m_addressline1_auto.setText(addressCorrection.address1);
                                }

                            }
                        }
                    }else{
                        m_addressline1.setText(addressCorrection.via);
                    }

                    if (!TextUtils.isEmpty(addressCorrection.streetNumber)) {
                        if (m_numeroCivico != null) {
                            m_numeroCivico.setText(addressCorrection.streetNumber);
                        }
                    }
                }else{
                    if (!TextUtils.isEmpty(addressCorrection.address1)) {
                        if (m_addressline1 != null) {
                            m_addressline1.setText(addressCorrection.address1);
                        }
                    }
                }

                // Maps option enums to fields so that the option lists from the helper can be
                // applied. Only address1, address2, city and ZIP are registered; the state is
                // handled separately because it is a spinner.
                if (m_addressline1 != null){
                    m_addressOptionMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, m_addressline1);
                }

                if (!TextUtils.isEmpty(addressCorrection.address2)) {
                    if (m_addressline2 != null) {
                        m_addressline2.setText(addressCorrection.address2);
                    }
                }

                if (m_addressline2 != null){
                    m_addressOptionMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2, m_addressline2);
                }

                if (!TextUtils.isEmpty(addressCorrection.address3)) {
                    if (m_addressline3 != null) {
                        m_addressline3.setText(addressCorrection.address3);
                    }
                }

                if (!TextUtils.isEmpty(addressCorrection.address4)) {
                    if (m_addressline4 != null) {
                        m_addressline4.setText(addressCorrection.address4);
                    }
                }

                if (!TextUtils.isEmpty(addressCorrection.city)) {
                    if (m_city != null) {
                        m_city.setText(addressCorrection.city);
                    }
                }

                if (m_city != null){
                    m_addressOptionMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY, m_city);
                }

                if (!TextUtils.isEmpty(addressCorrection.county)) {
                    if (m_county != null) {
                        m_county.setText(addressCorrection.county);
                    }
                }

                // === Zip Code ===
                if (!TextUtils.isEmpty(addressCorrection.zipCode)) {
                    if (m_zipcode != null) {
                        m_zipcode.setText(addressCorrection.zipCode);
                    }
                }

                if (m_zipcode != null){
                    m_addressOptionMap.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE, m_zipcode);
                }

                // === Phone Number ===
                if (!TextUtils.isEmpty(addressCorrection.phone)) {
                    if (m_phonenumber != null) {
                        m_phonenumber.setText(addressCorrection.phone);
                    }
                }


                // Picks the spinner row whose code matches the correction's state, ignoring case,
                // and stops at the first match. For example, "ca" selects the row with code "CA";
                // with no match the default selection stays.
                if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()){
                    for (int i = 0; i < StateEntry.statesUSA().size(); i++) {
                        if (addressCorrection.state.compareToIgnoreCase(StateEntry.statesUSA().get(i).code)==0)
                        {
                            if (m_state != null) {
                                m_state.setSelection(i);
                                break;
                            }
                        }
                    }
                }else{
                    if (addressCorrection.state != null) {
                        if (m_state_edit != null) {
                            m_state_edit.setText(addressCorrection.state);
                        }
                    }
                }

                // set CORRECT_AND_NOTICE fields
                if (m_AddressProcesses.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE) != null) {
                    for (SmartyStreetsAPIHelper.AddressOptionEnum addressOptionEnum : m_AddressProcesses.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE)) {
                        // The state option has no entry in m_addressOptionMap, so the spinner is
                        // flagged directly. The map lookup that follows returns null for it and is
                        // skipped.
                        if (addressOptionEnum == SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE){
                            m_state.setTag(2);
                            flagCorrectSpinner(m_state);
                        }
                        EditText editText = m_addressOptionMap.get(addressOptionEnum);
                        if (editText != null)
                            flagCorrectEdit(editText);
                    }
                }

                // set CORRECT_ERROR_MESSAGE fields
                if (m_AddressProcesses.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE) != null) {
                    // Fields listed under CORRECT_ERROR_MESSAGE are tagged 1 and shown bold in the
                    // missing colour until the user types in them.
                    for (SmartyStreetsAPIHelper.AddressOptionEnum addressOptionEnum : m_AddressProcesses.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE)) {
                        if (addressOptionEnum == SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE){
                            m_state.setTag(1);
                            flagMissingSpinner(m_state);
                        }
                        EditText editText = m_addressOptionMap.get(addressOptionEnum);
                        if (editText != null)
                            flagMissingEdit(editText);
                    }
                }

                // Same condition as isInPrisonMode but without the US check: the inmate field is
                // revealed and tagged as corrected.
                if (addressCorrection.isFlagged && TextUtils.isEmpty(addressCorrection.inmate)){
                    m_inmateNumber.setVisibility(View.VISIBLE);
                    flagCorrectEdit(m_inmateNumber);
                }
            }
        }

        // The notice view is hidden by default and revealed only for FR. Whether it is laid out
        // still depends on the order string, because getAddressFieldView returns it for NOTICE.
        m_notice = (EditText)view.findViewById(R.id.frZipNoticeView);
        m_notice.setVisibility(View.GONE);
        if (CountryLocale.isFR()){
            m_notice.setVisibility(View.VISIBLE);
            m_notice.setText(getResources().getString(R.string.TXT_NOTICE_COUNTRY));
            m_notice.setTextSize(14);
            m_notice.setGravity(Gravity.CENTER);
            m_notice.setBackground(null);
        }else{
            m_notice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SafeToast.makeText(getActivity(), getString(R.string.TXT_NOTICE_COUNTRY), Toast.LENGTH_SHORT).show();
                }
            });
        }

        m_ContinueButton = (Button)view.findViewById(R.id.shipping_address_newaddress_continue);
        // Runs NavigateNext and re-enables the button in finally whatever happens; exceptions are
        // only logged as errors.
        m_ContinueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    NavigateNext();
                }catch(Exception ex){
                    PhotoBookLogger.error(ex.toString());
                }finally{
                    v.setEnabled(true);
                }
                return;
            }
        });

        m_ContinueButton.setText(R.string.TXT_SHIP_TO_THIS_ADDRESS);

        // Each field is detached from its inflated parent so it can be added to addressFieldBox. A
        // view can have only one parent, and adding one that still has a parent throws.
        addressFieldLayout.removeView(m_firstname);
        addressFieldLayout.removeView(m_lastname);
        addressFieldLayout.removeView(m_addressline1);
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
        addressFieldLayout.removeView(m_notice);
        addressFieldLayout.removeView(m_ContinueButton);
        addressFieldLayout.removeView(m_inmateNumber);

        // The order string separates rows with "#" and columns with "|"; AT has its own order.
        // Fields not wanted for this locale or mode are removed by plain string replacement before
        // splitting.
        String order = CountryLocale.isAT()?CountryLocale.getString(R.string.ADDRESS_ORDER_AT):CountryLocale.getString(R.string.ADDRESS_ORDER);
        if(!CountryLocale.isIN()){
            order = order.replace("#PHONE","");
        }

        if (!isNewITAddressMode()){
            order = order.replace("#NUMERO_CIVICO","");
        }

        // In prison mode "LAST_NAME" becomes "LAST_NAME#INMATE_NUMBER", which puts the inmate
        // field on its own row after the last name. For example, "FIRST_NAME|LAST_NAME#ADDRESS1"
        // becomes rows [FIRST_NAME, LAST_NAME], [INMATE_NUMBER], [ADDRESS1].
        if (isInPrisonMode(addressCorrection)){
            order = order.replace("LAST_NAME", "LAST_NAME#INMATE_NUMBER");
        }
        String rowSegment[] = order.split("#");

        // Tracks the previous focusable field so the focus chain follows layout order across rows.
        View lastView = null;
        for (int row = 0; row < rowSegment.length; row++) {
            String itemsArray[] = rowSegment[row].split("\\|");
            ArrayList<View> rowViewArray = new ArrayList<View>();

            for(int col=0;col<itemsArray.length;col++){
                String item = itemsArray[col];
                // An item written as "[NAME]" is unwrapped by taking the text from index 1 up to
                // "]", so "[ADDRESS3]" becomes "ADDRESS3". The "[" is assumed to be the first
                // character.
                if (item.contains("["))
                    item = item.substring(1,item.indexOf("]"));
                // valueOf throws for any name outside AddressField. That exception reaches
                // onCreateView's catch, so the view comes back null.
                AddressFieldUtils.AddressField addressField = AddressFieldUtils.AddressField.valueOf(item);
                View addressFieldView = getAddressFieldView(addressField);
                if (addressFieldView != null){
                    rowViewArray.add(addressFieldView);
                    // The city spinner always sits right after m_city in the same row; only the
                    // one made visible by the state selection shows.
                    if (addressField == AddressFieldUtils.AddressField.CITY){
                        rowViewArray.add(m_spinner_city);
                    }

                    // Each field except NOTICE is linked both ways to the previous one for
                    // right/down and left/up navigation. For PHONE the linked view is the
                    // RelativeLayout, not the phone EditText.
                    if (addressField != AddressFieldUtils.AddressField.NOTICE) {
                        if(lastView!=null){
                            lastView.setNextFocusRightId(addressFieldView.getId());
                            lastView.setNextFocusDownId(addressFieldView.getId());
                            addressFieldView.setNextFocusUpId(lastView.getId());
                            addressFieldView.setNextFocusLeftId(lastView.getId());
                        }
                        lastView = addressFieldView;
                    }
                }
            }

            addressFieldBox.addRow(rowViewArray);
        }

        // The Continue button is always the final row, after all order-string rows.
        View[] mostBottomViewArray = new View[1];
        mostBottomViewArray[0] = m_ContinueButton;
        addressFieldBox.addRow(mostBottomViewArray);

        // Clears any dirty flag raised while fields were filled and flagged, so only later user
        // edits count.
        makeDirty(false);
    }

    /**
     * True only for IT, NL or BE with a logged-in user, when either no address-book entry matches
     * the "AddressIndex" extra (a new address) or the matched entry has both `via` and
     * streetNumber. The lookup is repeated on every call.
     */
    private boolean isNewITAddressMode(){
        if((CountryLocale.isIT() || CountryLocale.isNL() || CountryLocale.isBE())
                && Account.hasLogin()
        ){
            Intent intent = getActivity().getIntent();
            String addressIndex = intent.getStringExtra("AddressIndex");
            ShippingAddress shippingAddress = Account.getAddressBook().findAddressByID(addressIndex);
            if (shippingAddress == null){
                return true;
            }else{
                if(!TextUtils.isEmpty(shippingAddress.via) && !TextUtils.isEmpty(shippingAddress.streetNumber)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True only in the US locale for a non-null, flagged address with an empty inmate value.
     */
    private boolean isInPrisonMode(ShippingAddress addressCorrection){
        if (CountryLocale.isUS() && addressCorrection != null && addressCorrection.isFlagged && TextUtils.isEmpty(addressCorrection.inmate)){
            return true;
        }
        return false;
    }

    /**
     * Single setter for the shared dirty flag, called by watchers, spinner callbacks and
     * initializeUI.
     */
    private void makeDirty(boolean dirty){
        try {
            mDirty = dirty;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static so other screens can use it: tag 1 plus missing-colour hint and text in bold.
     * Watchers treat tag 1 as "undo the styling on the first edit".
     */
    public static void flagMissingEdit(EditText editText){
        editText.setTag(1);
        editText.setHintTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color));
        editText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color));
        editText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Marks the spinner with tag 1 and passes flag 1 to its StateSpinnerAdapter. The cast requires
     * that a StateSpinnerAdapter has already been set.
     */
    public static void flagMissingSpinner(Spinner spinner){
        spinner.setTag(1);
        ((StateSpinnerAdapter)spinner.getAdapter()).setFlagMissingCorrection(1);
    }

    /**
     * Tag 2 only, with no styling; watchers then mark the form dirty on any edit.
     */
    public static void flagCorrectEdit(EditText editText){
        editText.setTag(2);
    }

    /**
     * Spinner counterpart of flagCorrectEdit, passing flag 2 to the StateSpinnerAdapter; the same
     * adapter cast applies.
     */
    public static void flagCorrectSpinner(Spinner spinner){
        spinner.setTag(2);

        ((StateSpinnerAdapter)spinner.getAdapter()).setFlagMissingCorrection(2);
    }

    /**
     * Restores the colours captured from m_firstname and a normal weight. The tag is left
     * unchanged.
     */
    private void removeMissingEdit(EditText editText){
        editText.setHintTextColor(previousHintColor);
        editText.setTextColor(previousTextColor);
        editText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }

    /**
     * Maps an order-string field to the view placed in the layout. A null result is skipped by the
     * layout loop, so that field gets no column and no place in the focus chain.
     */
    private View getAddressFieldView(AddressFieldUtils.AddressField addressField){
        switch (addressField){

            case FIRST_NAME:
                return m_firstname;
            case LAST_NAME:
                return m_lastname;
            case ADDRESS1:
                return m_addressline1;
            case NUMERO_CIVICO:
                return m_numeroCivico;
            case ADDRESS2:
                return m_addressline2;
            case ADDRESS3:
                return m_addressline3;
            case ADDRESS4:
                return m_addressline4;
            case CITY:
                return m_city;
            case COUNTY:
                return m_county;
            // Same locale split as the state setup: the spinner for US, IT, IN and ES, the
            // free-text field elsewhere.
            case STATE:
                if (CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()){
                    return m_state;
                }else{
                    return m_state_edit;
                }
            case ZIP:
                return m_zipcode;
            // Returns the container so the help button stays beside the phone input.
            case PHONE:
                return m_phonenumberLayout;
            case NOTICE:
                return m_notice;
            case INMATE_NUMBER:
                return m_inmateNumber;
            default:
                return null;
        }
    }

    /**
     * Disables Continue while validating. If the local checks pass, it hides the keyboard and
     * passes the address to loopValidateAddress with this fragment as the follow-up callback. The
     * finally block re-enables the button even when validation fails or throws.
     */
    public void NavigateNext() {
        try {
            m_ContinueButton.setEnabled(false);

            ShippingAddress addressData = validateAddress();
            if (addressData != null) {
                // The keyboard is hidden for the current focus before the helper takes over, for
                // instance before it shows its own UI.
                CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), this, addressData);
            }
        }catch (Exception ex){
            PhotoBookLogger.error(ex.toString());
        }finally{
            m_ContinueButton.setEnabled(true);
        }
    }

    /**
     * Validates the form again, then takes one of three paths. The first asks the helper for
     * multiple matches when only address2 was missing and the user supplied one; the second looks
     * up flagged addresses that now carry an inmate number; any other address is saved and passed
     * on directly. Exceptions are reported, and the button is re-enabled at the end.
     */
    private void continueOperation(){
        try {
            if (m_ContinueButton != null) {
                m_ContinueButton.setEnabled(false);
            }
            ShippingAddress addressData = validateAddress();
            if (addressData != null) {
                // This path needs all three conditions: the helper's validation type for the
                // current match code is TYPE_FOOT_NOTE, the mode is NEED_ADDRESS2_NO_OTHER_ERROR,
                // and the user entered an address2.
                if (SmartyStreetsAPIHelper.getsInstance().getValidationType(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode()) == SmartyStreetsAPIHelper.ValidationTypeEnum.TYPE_FOOT_NOTE && m_address2Mode == VerifyAddressActivity.ADDRESS2_MODE.NEED_ADDRESS2_NO_OTHER_ERROR
                        && !TextUtils.isEmpty(addressData.address2)) {
                    final ShippingAddress shippingAddress = addressData;
                    // On success the helper's new validation address replaces the form's address,
                    // is saved, and result code 11 is set. On failure the form's own address is
                    // saved and passed on instead.
                    SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(addressData, true, new SmartyStreetsAPIHelper.APICallBack() {

                        @Override
                        public void onSuccess(VerifyAddressActivity.VERIFY_ADDRESS_MODE verifyMode, VerifyAddressActivity.ADDRESS2_MODE address2Mode) {

                            // Re-reads the helper's validation address here rather than using the
                            // callback arguments, which are ignored.
                            ShippingAddress verifiedAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
                            _refreshAddress(verifiedAddress);
                            // The result code is set before NormalProcess, because NormalProcess
                            // calls gotoNext.
                            m_context.setResult(11);
                            NormalProcess(verifiedAddress);

                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {
                            // Failure falls back to the address built from the form, so the user
                            // still moves on.
                            _refreshAddress(shippingAddress);
                            NormalProcess(shippingAddress);
                        }
                    });
                } else if (addressData.isFlagged && !TextUtils.isEmpty(addressData.inmate)) {
                    // Flagged addresses that now have an inmate number are looked up again with
                    // the second argument false.
                    final ShippingAddress shippingAddress = addressData;
                    SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(addressData, false, new SmartyStreetsAPIHelper.APICallBack() {

                        @Override
                        public void onSuccess(VerifyAddressActivity.VERIFY_ADDRESS_MODE verifyMode, VerifyAddressActivity.ADDRESS2_MODE address2Mode) {
                            ShippingAddress verifiedAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();

                            // For a US address that is still flagged and carries an inmate value,
                            // the address is stored in OrderManager immediately and its isSelected
                            // is cleared.
                            if (CountryLocale.isUS() && verifiedAddress != null) {
                                boolean isFlagged = verifiedAddress.isFlagged;
                                if (isFlagged && !TextUtils.isEmpty(verifiedAddress.inmate)) {// US and flagged
                                    OrderManager.getInstance().putShippingAddress(verifiedAddress);
                                    verifiedAddress.isSelected = false;
                                }
                            }
                            // This path saves with the static refreshAddress, which has no
                            // `via`/streetNumber handling, unlike _refreshAddress.
                            refreshAddress(verifiedAddress);
                            m_context.setResult(11);
                            // A finishCorrectionalFacility value of exactly 1, or the facility
                            // switch being off, continues normally. Otherwise the activity shows
                            // the correctional facility page with the verified address.
                            boolean finishedCorrectionalFacility = verifiedAddress.finishCorrectionalFacility == 1;
                            if (finishedCorrectionalFacility || !CorrectionFacilityPageFragment.isFacilitySwitchOn()) {
                                NormalProcess(verifiedAddress);
                            } else {
                                ((VerifyAddressActivity) m_context).showCorrectionFacilityPageFragment(verifiedAddress);
                            }


                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {
                            refreshAddress(shippingAddress);
                            NormalProcess(shippingAddress);
                        }
                    });
                } else {
                    // Any other validated address is saved and passed on without another lookup.
                    _refreshAddress(addressData);
                    NormalProcess(addressData);
                }
            }
        }catch (Exception ex){
            PhotoBookLogger.sendExceptionToGA(ex);
        }

        // Re-enabled right after the branches above return, whether or not a helper callback has
        // run yet.
        if (m_ContinueButton != null){
            m_ContinueButton.setEnabled(true);
        }
    }

    /**
     * Writes the address to secure preferences under the shippingaddress_* keys. Empty values are
     * skipped, so a previously stored value for that key stays. Exceptions are printed and
     * reported.
     */
    private void _refreshAddress(ShippingAddress addressData) {
        if (addressData != null) {
            try {

                if (!TextUtils.isEmpty(addressData.firstName)) {// firstname
                    SecurePreferenceManager.instance().putString("shippingaddress_first_name",
                            addressData.firstName);
                }
                if (!TextUtils.isEmpty(addressData.lastName)) {// lastname
                    SecurePreferenceManager.instance().putString("shippingaddress_last_name",
                            addressData.lastName);
                }

                if (isNewITAddressMode()) {
                    SecurePreferenceManager.instance().putString("shippingaddress_address_via",
                            addressData.via);
                    SecurePreferenceManager.instance().putString("shippingaddress_address_numerocivico",
                            addressData.streetNumber);
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line1",
                            addressData.via + addressData.streetNumber);
                } else {
                    if (!TextUtils.isEmpty(addressData.address1)) {// addressline1
                        SecurePreferenceManager.instance().putString("shippingaddress_address_line1",
                                addressData.address1);
                    }
                }

                if (!TextUtils.isEmpty(addressData.address2)) {// addressline2
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line2",
                            addressData.address2);
                }

                if (!TextUtils.isEmpty(addressData.address3)) {// addressline3
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line3",
                            addressData.address3);
                }

                if (!TextUtils.isEmpty(addressData.address4)) {// addressline4
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line4",
                            addressData.address4);
                }

                if (!TextUtils.isEmpty(addressData.city)) {// city
                    SecurePreferenceManager.instance().putString("shippingaddress_city",
                            addressData.city);
                }

                if (!TextUtils.isEmpty(addressData.county)) {// county
                    SecurePreferenceManager.instance().putString("shippingaddress_county",
                            addressData.county);
                }

                if (!TextUtils.isEmpty(addressData.state)) {// state
                    SecurePreferenceManager.instance().putString("shippingaddress_state",
                            addressData.state);
                }

                if (!TextUtils.isEmpty(addressData.zipCode)) {// zipcode
                    SecurePreferenceManager.instance().putString("shippingaddress_zipcode",
                            addressData.zipCode);
                }

                if (!TextUtils.isEmpty(addressData.phone)) {// phone
                    SecurePreferenceManager.instance().putString("shippingaddress_phone",
                            addressData.phone);
                }

            } catch (Exception e) {
                e.printStackTrace();
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
    }

    /**
     * Static counterpart of _refreshAddress with the same keys and skip-empty rule, but it always
     * stores address1 as given.
     */
    public static void refreshAddress(ShippingAddress addressData) {
        if (addressData != null) {
            try {

                if (!TextUtils.isEmpty(addressData.firstName)) {// firstname
                    SecurePreferenceManager.instance().putString("shippingaddress_first_name",
                            addressData.firstName);
                }
                if (!TextUtils.isEmpty(addressData.lastName)) {// lastname
                    SecurePreferenceManager.instance().putString("shippingaddress_last_name",
                            addressData.lastName);
                }
                if (!TextUtils.isEmpty(addressData.address1)) {// addressline1
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line1",
                            addressData.address1);
                }
                if (!TextUtils.isEmpty(addressData.address2)) {// addressline2
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line2",
                            addressData.address2);
                }
                if (!TextUtils.isEmpty(addressData.address3)) {// addressline3
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line3",
                            addressData.address3);
                }
                if (!TextUtils.isEmpty(addressData.address4)) {// addressline4
                    SecurePreferenceManager.instance().putString("shippingaddress_address_line4",
                            addressData.address4);
                }
                if (!TextUtils.isEmpty(addressData.city)) {// city
                    SecurePreferenceManager.instance().putString("shippingaddress_city",
                            addressData.city);
                }

                if (!TextUtils.isEmpty(addressData.county)) {// county
                    SecurePreferenceManager.instance().putString("shippingaddress_county",
                            addressData.county);
                }
                if (!TextUtils.isEmpty(addressData.state)) {// state
                    SecurePreferenceManager.instance().putString("shippingaddress_state",
                            addressData.state);
                }
                if (!TextUtils.isEmpty(addressData.zipCode)) {// zipcode
                    SecurePreferenceManager.instance().putString("shippingaddress_zipcode",
                            addressData.zipCode);
                }
                if (!TextUtils.isEmpty(addressData.phone)) {// phone
                    SecurePreferenceManager.instance().putString("shippingaddress_phone",
                            addressData.phone);
                }

            } catch (Exception e) {
                e.printStackTrace();
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
    }

    public void refreshSelectedAddress(){

    }

    /**
     * Stores the address in OrderManager, records whether the correction was accepted, and moves
     * the activity to its next step with the same address.
     */
    private void NormalProcess(ShippingAddress addressData) {
        OrderManager.getInstance().putShippingAddress(addressData);
        // Accepted is true only when the CORRECT_AND_NOTICE list is non-empty and no tag-2 field
        // was edited. For example, a list with city and ZIP and no edits gives true; editing the
        // city gives false; an empty or missing list always gives false.
        if (m_AddressProcesses.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE) != null && m_AddressProcesses.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() != 0) {
            if (mDirty) {
                OrderManager.getInstance().setCorrectedAccepted(false);
            } else {
                OrderManager.getInstance().setCorrectedAccepted(true);
            }
        } else {
            OrderManager.getInstance().setCorrectedAccepted(false);
        }

        // The cast assumes the host activity is VerifyAddressActivity.
        if(m_context != null) {
            ((VerifyAddressActivity) m_context).gotoNext(addressData);
        }
    }

    /**
     * Reads every field, builds one combined error message in a fixed order, and shows it in an OK
     * dialog, returning null. A blocked ZIP also returns null with its own dialog. Otherwise it
     * returns a clone of the base address with the form values written over it.
     */
    public ShippingAddress validateAddress() {
        String errortext = "";
        // The dialog builder is created before reading, so both the error path and the catch block
        // can show the collected messages.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        try {
            // check if all strings are filled up
            String firstname = m_firstname.getText().toString();
            firstname.trim();

            String lastname = m_lastname.getText().toString();
            lastname.trim();

            String inmateNumber = m_inmateNumber.getText().toString();
            inmateNumber.trim();

            String address1 = m_addressline1.getText().toString();
            address1.trim();

            String addressLine1 = address1;
            String numeroCivico = "";
            if (isNewITAddressMode() && m_numeroCivico != null){
                numeroCivico = m_numeroCivico.getText().toString();
                addressLine1 = address1 + ", " + numeroCivico;
            }

            String address2 = m_addressline2.getText().toString();
            address2.trim();

            String address3 = m_addressline3.getText().toString();
            address3.trim();

            String address4 = m_addressline4.getText().toString();
            address4.trim();

            String city;

            // Reads whichever city input is visible. When the spinner is shown, its selected
            // item's toString is used.
            if (m_city.getVisibility() == View.VISIBLE){
                city = m_city.getText().toString();
            }
            else{
                city = m_spinner_city.getSelectedItem().toString();
            }
            Logger.d("UpdateAddressFragment", "validateAddress--->sCity = " + city);

            String county = m_county.getText().toString();

            // Starts empty, so a failure while reading the spinner or edit text leaves it blank
            // and the required-state check below reports it.
            String state = "";
            try{
                if(CountryLocale.isUS() || CountryLocale.isIT() || CountryLocale.isIN() || CountryLocale.isES()){
                    state = ((StateEntry)m_state.getSelectedItem()).code;
                }
                else{
                    state = m_state_edit.getText().toString().trim();
                }
                // "STATE" is treated as no selection and cleared.
                if(state.equals("STATE"))
                    state = "";
            }catch(Exception ex){
                ex.printStackTrace();
            }

            // The state check runs first, so its message leads the combined error text when the
            // state is required.
            if(AddressFieldUtils.addressFieldIsRequired(AddressFieldUtils.AddressField.STATE)
                    && TextUtils.isEmpty(state)) {
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_STATE);
            }

            String zipcode = m_zipcode.getText().toString();
            zipcode.trim();

            String phonenumber = m_phonenumber.getText().toString();
            phonenumber.trim();


            // check for blank entries
            if(firstname.isEmpty())
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            else if(firstname.trim().isEmpty())
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);


            // As with the first name, an empty last name and a whitespace-only last name produce
            // different messages.
            if(lastname.isEmpty())
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            else if(lastname.trim().isEmpty())
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);


            // In the US, a flagged correction requires an inmate number, tested on the text before
            // trimming.
            if (CountryLocale.isUS() && addressCorrection != null && addressCorrection.isFlagged && TextUtils.isEmpty(inmateNumber)){
                errortext += CountryLocale.getString(R.string.TXT_INMATE_NUMBER_INFO);
            }

            if(CountryLocale.isIN()) {
                if(TextUtils.isEmpty(addressLine1) && TextUtils.isEmpty(address2)) {
                    if(!errortext.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS)))
                        errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                }
            }else if (isNewITAddressMode()){
                if (numeroCivico.trim().isEmpty()){
                    errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_NUMEROCIVICO_STATE);
                }
                if (address1.trim().isEmpty()){
                    errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_VIA_STATE);
                }
            }
            else if(addressLine1.trim().isEmpty() && !errortext.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS)) ) {
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }

            // City is required in every locale, checked after trimming.
            if(city.trim().isEmpty())
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY);

            // At most one ZIP message is added: empty first, then length, then validity, each
            // checked through the formatter with the "ZIP" key.
            if (zipcode.isEmpty())
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE);
            else if (!m_phoneNumberFormatter.checkLength(zipcode, CountryLocale.getCountryCode() + "ZIP"))
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            else if (!m_phoneNumberFormatter.checkValid(zipcode, CountryLocale.getCountryCode() + "ZIP"))
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);

            // Phone is optional except in IN. A non-empty phone must pass the formatter's length
            // and validity checks. US numbers containing "(0" are then rejected, and FR numbers
            // must start with exactly one 0: "0612345678" passes, while "612345678" and
            // "0033612345678" fail.
            if(phonenumber.isEmpty()) {
                if(CountryLocale.isIN()) {
                    errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                }
            }
            else if (!m_phoneNumberFormatter.checkLength(phonenumber, CountryLocale.getCountryCode()))
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
            else if ( !m_phoneNumberFormatter.checkValid(phonenumber, CountryLocale.getCountryCode()))
                errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
            else{
                if(CountryLocale.isUS()){
                    if(phonenumber.contains("(0")){
                        errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                    }
                }

                if(CountryLocale.isFR()) {
                    if(!phonenumber.startsWith("0") || phonenumber.startsWith("00")) {
                        errortext += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                    }
                }
            }





            // All messages collected so far are shown together in one dialog.
            if(!errortext.isEmpty()){
                builder.setMessage(errortext);
                builder.create().show();
                return null;
            }

            // Runs only after the field checks pass. The trimmed ZIP and county are passed, and
            // for FR the dialog title switches to the country-only title.
            if ( checkBlockZipAndAddress(zipcode.trim(),county.trim())) {
                if (CountryLocale.isFR())
                    builder.setTitle(R.string.DLG_TITLE_COUNTRY_ONLY);
                builder.setMessage(CountryLocale.getString(R.string.DLG_TEXT_COUNTRY_ONLY));
                builder.create().show();
                return null;
            }

            // Cloning keeps the base's other fields, such as isFlagged, `via` and streetNumber,
            // and only the form values below are replaced. If both the correction and
            // getOrgAddress are null, the catch block returns null.
            ShippingAddress shippingAddress = (addressCorrection != null ? addressCorrection : SmartyStreetsAPIHelper.getsInstance().getOrgAddress()).clone();
            shippingAddress.firstName = firstname;
            shippingAddress.lastName = lastname;
            shippingAddress.inmate = inmateNumber;
            shippingAddress.address1 = addressLine1.trim();
            shippingAddress.address2 = address2.trim();
            shippingAddress.address3 = address3.trim();
            shippingAddress.address4 = address4.trim();
            shippingAddress.city = city.trim();
            // County is copied only for UK, IE, IT and ES; other locales keep the base address's
            // county.
            if(CountryLocale.isUK() || CountryLocale.isIE() || CountryLocale.isIT() || CountryLocale.isES())
                shippingAddress.county = county.trim();
            shippingAddress.state = state.trim();
            shippingAddress.zipCode = zipcode.trim();
            shippingAddress.phone = phonenumber.trim();
            return shippingAddress;
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
            if(!errortext.isEmpty()){
                try{
                    builder.setMessage(errortext);
                    builder.create().show();
                }
                catch(Exception ex1){
                    ex1.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Whole-string match: matches() requires the full input to fit the pattern. Empty input or an
     * empty pattern gives false without compiling.
     */
    private boolean doRexMatch(String sInput, String sRegex)
    {
        boolean bRet = false;

        if ( !TextUtils.isEmpty(sInput) && !TextUtils.isEmpty(sRegex) ) {
            Pattern pattern;
            Matcher m ;
            pattern = Pattern.compile(sRegex);
            m = pattern.matcher(sInput);
            bRet = m.matches();
        }
        return bRet;
    }
    /**
     * Blocks the address if any entry from DeveloperPreferences.getBlockZips matches the ZIP; the
     * second argument is not consulted. For example, an entry "9[0-9]{4}" blocks "90210" but not
     * "12345", and a null list blocks nothing.
     */
    private boolean checkBlockZipAndAddress(String _zipCode, String _curAreaCode)
    {
        boolean bRet = false;
        ArrayList<String> ary_zip = DeveloperPreferences.getBlockZips();
        if ( ary_zip != null ) {
            for ( String sZipBlock : ary_zip) {
                // an empty block entry counts as a match
                boolean bChkZip = true;
                // A non-empty entry matches only when the ZIP is non-empty and fully matches it.
                if ( !TextUtils.isEmpty(sZipBlock) ) {
                    if ( TextUtils.isEmpty(_zipCode) || !doRexMatch(_zipCode, sZipBlock) ) {
                        bChkZip = false;
                    }
                }
                if ( bChkZip) {
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }
}

/*
 * Screen that gathers bank-account details for an ELV payment, validates them and passes them to
 * the checkout factory's payByELV. onCreate reads the cart summary, product, order id and checkout
 * mode from the intent. _ininUI loads any saved ELV entry and sets finalremember when that entry
 * validates, and onResume copies the entry into the fields before wiring each field's clear icon
 * and text watcher. The first user edit of a remembered entry empties every field and the saved
 * agreement id. The pay button is disabled on tap and re-enabled by validation failures, the error
 * callbacks and network-status updates.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrendait.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

// elv information.
public class ELVInformationActivity extends PaymentActivity {

    /**
     * Holds the saved entry loaded in _ininUI and, on submit, the values copied from the fields;
     * its isValid returns 0 or a string resource id naming the error.
     */
    private ELVInformation              _elvInformation = new ELVInformation();
    private EditText                    _edt_account_holder_name = null, _edt_bank_account_number = null, _edt_bank_account_number2 = null;
    private EditText                    _edt_bank_name = null, _edt_bank_location_id = null, _edt_bank_location = null;
    private Drawable                    m_clearIcon;
    /**
     * One-shot guard: set on the first clear and never reset here, so clearSavedCardInfo runs at
     * most once per activity instance, including the calls made by the watchers that its own
     * setText calls trigger.
     */
    private boolean                     brememberInfoChanging = false;
    /**
     * True while the fields hold a saved entry that passed isValid(true); it is passed to isValid
     * in _finishOperation and is dropped on the first user edit.
     */
    private boolean                     finalremember = false;
    /**
     * Set only while onResume writes saved values, so watchers attached on an earlier resume don't
     * read those writes as user edits.
     */
    private boolean                     _restoringSavedInfo = false;


    public static String S_ELVINFORMATION = "ELVINFORMATION";
    public static String S_ELV_ACCOUNT_HOLDER_NAME = "elv_account_holder_name";
    public static String S_ELV_BANK_ACCOUNT_NAMUBRE = "elv_bank_account_number";
    public static String S_ELV_BANK_NAME = "elv_bank_name";
    public static String S_ELV_BNAK_LOCATION_ID = "elv_bank_location_id";
    public static String S_ELV_BNAK_LOCATION = "elv_bank_location";

    /**
     * Reported to jumpAfterSuccessPaid on success; this page pays only by ELV.
     */
    private ProductCheckoutManager.PAYMENTMETHOD _payMethod = ProductCheckoutManager.PAYMENTMETHOD.ELV;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elv_details);

        Intent it = getIntent();
        Bundle bundle = it != null ? it.getExtras() : null;
        if (bundle != null) {
            // The extras carry Serializable objects of app classes, so the bundle needs the app
            // class loader before they are read.
            bundle.setClassLoader(getClass().getClassLoader());

            Serializable summary = bundle.getSerializable("OrderSummary");
            if (summary != null) {
                _orderinfo = (CartSummary) summary;
            }
            Serializable product = bundle.getSerializable("INTENT_PARAM_PRODUCT");
            if (product != null) {
                this.product = (ProductCheckoutManager.PRODUCT) product;
            }
            // Null when the key is absent; it is passed as it is to payByELV.
            originalId = bundle.getString("INTENT_PARAM_ORDER_ID");
            Serializable checkoutWay = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
            if (checkoutWay != null) {
                checkout = (ProductCheckoutManager.CHECKOUT) checkoutWay;
            }
        }
        _ininUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = super.onCreateOptionsMenu(menu);
        // This page pays through its own button, so the base class's action-bar continue item is
        // hidden; the null check covers a menu without that item.
        if (m_actionbarContinueItem != null) {
            m_actionbarContinueItem.setVisible(false);
        }
        return result;
    }

    private void _ininUI() {

        NavigationHelper.CommonSetActionbarIcon(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(R.string.title_activity_elv);
        _edt_account_holder_name = (EditText)findViewById(R.id.elv_account_holder_name);
        _edt_bank_account_number = (EditText)findViewById(R.id.elv_bank_account_number);
        _edt_bank_account_number2 = (EditText)findViewById(R.id.elv_bank_account_number2);

        _edt_bank_name = (EditText)findViewById(R.id.elv_bank_name);
        _edt_bank_location_id = (EditText)findViewById(R.id.elv_bank_location_id);
        _edt_bank_location = (EditText)findViewById(R.id.elv_bank_location);

        RelativeLayout btnCreditCardPay = (RelativeLayout)findViewById(R.id.btnCreditCardPay);
        if (btnCreditCardPay != null){
            btnCreditCardPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ELVInformationActivity.this.findViewById(R.id.btnCreditCardPay).setEnabled(false);
                    _finishOperation();
                }
            });
        }
        finalremember = false;
        // Saved entries are read only once DeveloperPreferences reports ready; otherwise
        // finalremember stays false and the fields start empty.
        if (DeveloperPreferences.isReady()) {
            HashMap<String, String> infos = Account.getELVInforamtions();
            if(infos != null){
                if(_elvInformation == null){
                    _elvInformation = new ELVInformation();
                }
                _elvInformation._accountholdername = infos.get("accountHolderName");
                _elvInformation._bankAccountNumber = infos.get("accountNumber");
                _elvInformation._bankname = infos.get("bankName");
                _elvInformation._bankLocationId = infos.get("bankLocationId");
                _elvInformation._bankLocation = infos.get("bankLocation");
                _elvInformation._elvRechareAgreementId = infos.get("recharge_agreement_id");

                // The entry counts as remembered only when isValid(true) returns 0; the fields
                // themselves are filled later, in onResume.
                finalremember = _elvInformation.isValid(true) == 0;
                if(finalremember){
                    // A remembered location id gets a 40-character limit; clearSavedCardInfo sets
                    // it to 8 once the user starts over.
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(40);
                    _edt_bank_location_id.setFilters(filterArray);
                }
            }
        }
    }

    /**
     * Sets the input type, hides the compound drawables and attaches the touch and text listeners
     * below; the icon is loaded into the shared m_clearIcon on every call.
     */
    private void _setOnEditText(final EditText edt, int inputtype){

        edt.setInputType(inputtype);
        m_clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        m_clearIcon.setBounds(0, 0, m_clearIcon.getIntrinsicWidth(), m_clearIcon.getIntrinsicHeight());
        edt.setCompoundDrawables(null,null,null,null);
        edt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event){
                // A tap on the clear icon at the right edge empties the field.
                if ( edt.getCompoundDrawables()[2] == null ){
                    // Index 2 is the right-hand drawable; with no icon shown, the tap is left to
                    // normal handling.
                    return false;
                }
                // Only ACTION_UP is checked, so each gesture clears at most once.
                if (event.getAction() != MotionEvent.ACTION_UP){
                    return false;
                }
                // The hit area is the icon's width inside the right padding: with width 600, right
                // padding 20 and a 48-pixel icon, taps with x above 532 clear the text.
                if(event.getX() > edt.getWidth() - edt.getPaddingRight() -  m_clearIcon.getIntrinsicWidth()){
                    edt.setText("");
                    edt.setCompoundDrawables(null,null,null,null);
                }
                // Always returns false, so the EditText still handles the touch for focus and
                // cursor placement.
                return false;
            }
        });
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // An edit while a remembered entry is shown wipes all fields first, including the
                // user's own keystroke; finalremember is cleared only afterwards, so the watchers
                // fired by those wipes re-enter clearSavedCardInfo and are stopped by its guard.
                if(finalremember == true && !_restoringSavedInfo){
                    clearSavedCardInfo();
                    finalremember = false;
                }

                // Shows the clear icon only while the field has text.
                boolean isEmpty = edt.getText().toString().equals("");
                edt.setCompoundDrawables(
                        null, null,
                        isEmpty ? null:m_clearIcon,
                        null);
            }
        });
    }

    @Override
    protected void onResume() {
        // Restores the remembered entry, then wires the fields; on the first pass the watchers are
        // not attached yet, so only later resumes depend on _restoringSavedInfo.
        try{
            if(finalremember){
                _restoringSavedInfo = true;
                if(_elvInformation._accountholdername != null && !_elvInformation._accountholdername.isEmpty() &&
                        _edt_account_holder_name != null){
                    _edt_account_holder_name.setText(_elvInformation._accountholdername);
                }
                if(_elvInformation._bankAccountNumber != null && !_elvInformation._bankAccountNumber.isEmpty() &&
                        _edt_bank_account_number != null){
                    _edt_bank_account_number.setText(_elvInformation._bankAccountNumber);
                }
                // The confirmation field gets the same saved number, so the match check in
                // _finishOperation passes without retyping.
                if(_elvInformation._bankAccountNumber != null && !_elvInformation._bankAccountNumber.isEmpty() &&
                        _edt_bank_account_number2 != null){
                    _edt_bank_account_number2.setText(_elvInformation._bankAccountNumber);
                }
                if(_elvInformation._bankname != null && !_elvInformation._bankname.isEmpty() &&
                        _edt_bank_name != null) {
                    _edt_bank_name.setText(_elvInformation._bankname);
                }
                if(_elvInformation._bankLocationId != null && !_elvInformation._bankLocationId.isEmpty() &&
                        _edt_bank_location_id != null){
                    _edt_bank_location_id.setText(_elvInformation._bankLocationId);
                }
                if(_elvInformation._bankLocation != null && !_elvInformation._bankLocation.isEmpty() &&
                        _edt_bank_location != null){
                    _edt_bank_location.setText(_elvInformation._bankLocation);
                }
            }

            // Account numbers and the location id get a numeric keyboard; the names and the
            // location get text input.
            if(_edt_account_holder_name != null){
                _setOnEditText(_edt_account_holder_name, InputType.TYPE_CLASS_TEXT);
            }
            if(_edt_bank_account_number != null){
                _setOnEditText(_edt_bank_account_number, InputType.TYPE_CLASS_NUMBER);
            }
            if(_edt_bank_account_number2 != null){
                _setOnEditText(_edt_bank_account_number2, InputType.TYPE_CLASS_NUMBER);
            }
            if(_edt_bank_name != null){
                _setOnEditText(_edt_bank_name, InputType.TYPE_CLASS_TEXT);
            }
            if(_edt_bank_location_id != null){
                _setOnEditText(_edt_bank_location_id, InputType.TYPE_CLASS_NUMBER);
            }
            if(_edt_bank_location != null){
                _setOnEditText(_edt_bank_location, InputType.TYPE_CLASS_TEXT);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Reset outside the try, so an exception during the restore can't leave the watchers
        // ignoring user edits.
        _restoringSavedInfo = false;
        super.onResume();
    }

    @Override
    protected void onPause(){

        // Hides the keyboard of whichever view has focus before the activity leaves the screen.
        CommonUtils.hideSoftKeyboard(this, this.getCurrentFocus());
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes back; every item, handled or not, is reported as consumed.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        try{

            super.onConfigurationChanged(newConfig);
            // Every configuration change locks the screen to portrait again; failures are only
            // logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch(Exception e){
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Copies the fields into _elvInformation, validates them and on success starts payment; it
     * returns false on every path, so the outcome shows only in the button state and the
     * callbacks.
     */
    private boolean _finishOperation(){

        try{
            if(_elvInformation == null){
                _elvInformation = new ELVInformation();
            }
            if(_edt_account_holder_name != null){
                _elvInformation._accountholdername = _edt_account_holder_name.getEditableText().toString();
            }
            if(_edt_bank_account_number != null){
                _elvInformation._bankAccountNumber = _edt_bank_account_number.getEditableText().toString();
            }
            if(_edt_bank_account_number2 != null){
                _elvInformation._bankAccountNumber2 = _edt_bank_account_number2.getEditableText().toString();
            }
            if(_edt_bank_name != null){
                _elvInformation._bankname = _edt_bank_name.getEditableText().toString();
            }
            if(_edt_bank_location_id != null){
                _elvInformation._bankLocationId = _edt_bank_location_id.getEditableText().toString();
            }
            if(_edt_bank_location != null){
                _elvInformation._bankLocation = _edt_bank_location.getEditableText().toString();
            }
            // A non-zero result is a message resource id; finalremember tells isValid whether the
            // data is a remembered entry.
            int valid = _elvInformation.isValid(finalremember);
            if(valid != 0){
                // Each known error id moves focus to the field it concerns; any other id only
                // shows the message.
                if(valid == R.string.elv_bankAccountNumber_invalid) {
                    _edt_bank_account_number.requestFocus();
                }
                else if(valid == R.string.elv_accountHolderName_invalid) {
                    _edt_account_holder_name.requestFocus();
                }
                else if(valid == R.string.elv_bankName_invalid) {
                    _edt_bank_name.requestFocus();
                }
                else if(valid == R.string.elv_bankLocationId_invalid ||
                        valid == R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR) {
                    _edt_bank_location_id.requestFocus();
                }
                else if(valid == R.string.elv_bankLocation_invalid) {
                    _edt_bank_location.requestFocus();
                }
                else if(valid == R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID) {
                    _edt_bank_account_number2.requestFocus();
                }
                SafeToast.makeText(this, getResources().getString(valid), Toast.LENGTH_LONG).show();
                // The button was disabled on tap, so each rejection re-enables it for another try.
                findViewById(R.id.btnCreditCardPay).setEnabled(true);
                return false;
            }

            if(_edt_bank_account_number != null && _edt_bank_account_number2 != null) {
                // The two account-number entries must match ignoring case: "de12" and "DE12"
                // compare equal, while "123" and "124" do not.
                int compareRe = _edt_bank_account_number.getEditableText().toString().compareToIgnoreCase(_edt_bank_account_number2.getEditableText().toString());
                if (compareRe != 0) {
                    _edt_bank_account_number2.requestFocus();
                    SafeToast.makeText(this, getResources().getString(R.string.DLG_TEXT_Bank_Account_Number_NOT_MATCH), Toast.LENGTH_LONG).show();
                    findViewById(R.id.btnCreditCardPay).setEnabled(true);
                    return false;
                }
            }

            // On success the button stays disabled until a payment callback or a network update
            // enables it.
            _elvPayOperation();
        }
        catch (Exception e){
            PhotoBookLogger.sendExceptionToGA(e);
        }
        return false;
    }

    /**
     * Shows a non-cancelable progress dialog and starts the ELV charge through the factory for the
     * current checkout mode; results return through the callbacks below.
     */
    private void _elvPayOperation(){

        try {
            // The dialog is created once and reused across attempts.
            if(dlgProgress == null){
                dlgProgress = new ProgressDialog(this);
            }
            dlgProgress.setTitle(R.string.TXT_ELV_CONNECTING);
            dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
            _isTestCard = false;
            // Only the first account number is sent; the agreement id is the saved one, or empty
            // once clearSavedCardInfo has run.
            ProductCheckoutManager.getCheckoutFactory(checkout).payByELV(this, _elvInformation._accountholdername, _elvInformation._bankAccountNumber, _elvInformation._bankLocation, _elvInformation._bankLocationId, _elvInformation._bankname, _elvInformation._elvRechareAgreementId, originalId, UpsellManager.getInstance().isPayAgain(), product);
        }
        catch (Exception e){
            PhotoBookLogger.sendExceptionToGA(e);
            // A failure while starting the charge closes the dialog and re-enables the button so
            // the user can retry.
            if(dlgProgress != null){
                dlgProgress.dismiss();
            }
            findViewById(R.id.btnCreditCardPay).setEnabled(true);
        }
    }

    /**
     * The error callbacks here only re-enable the pay button so the user can submit again.
     */
    @Override
    public void processMerchantError(){

        findViewById(R.id.btnCreditCardPay).setEnabled(true);
    }

    @Override
    public void processNullError(){

        findViewById(R.id.btnCreditCardPay).setEnabled(true);
    }

    @Override
    public void processFailedError(){

        findViewById(R.id.btnCreditCardPay).setEnabled(true);
    }

    @Override
    public void startOrderConfirmActivity(JSONObject result, String orderid) {

        // The result and order id are not read here; success is passed on with the ELV label and
        // method.
        jumpAfterSuccessPaid(result, "ELV", _payMethod);
    }

    /**
     * No-op: this page pays only by ELV.
     */
    @Override
    public void klarnaSucceededResultProcess(JSONObject root){
    }

    @Override
    public void palpaySucceededResultProcess(JSONObject root){
    }

    @Override
    public void connectionStatusUpdate(Observable observable, Object data) {

        try {
            // The pay button follows network availability.
            if(CommonUtils.isNetworkAvailable(this)){
                findViewById(R.id.btnCreditCardPay).setEnabled(true);
            }
            else{
                findViewById(R.id.btnCreditCardPay).setEnabled(false);
            }
        }
        catch (Exception e){
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    // Once the user edits a remembered entry, empties all fields and drops the saved recharge agreement.
    private void clearSavedCardInfo(){

        // The guard is set before the setText calls, whose watchers call back here while
        // finalremember is still true.
        if(!brememberInfoChanging){
            brememberInfoChanging = true;
            _edt_account_holder_name.setText("");
            _edt_bank_account_number.setText("");
            _edt_bank_account_number2.setText("");
            _edt_bank_name.setText("");
            _edt_bank_location_id.setText("");
            // The location-id field goes back to an 8-character limit from the 40 used for
            // remembered entries.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(8);
            _edt_bank_location_id.setFilters(filterArray);
            _edt_bank_location.setText("");
            if(_elvInformation != null){
                // The saved agreement id is blanked, so payByELV receives an empty one.
                _elvInformation._elvRechareAgreementId = "";
            }
        }
    }

    @Override
    public void processUpsellReplay(){
        // A replay switches to normal checkout, so the next payByELV goes through the normal
        // checkout factory.
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
    }

    @Override
    public void processNormalPayReplay(){
        // Same reset to normal checkout for a normal-pay replay.
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
    }
}

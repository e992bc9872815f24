/*
 * Shows the logged-in account's name, e-mail, phone, password and invite code for editing, and
 * sends changes to the server through PhotoBookAPI. Each resume clears every field, refills the
 * profile fields from Account, and then updateVerificationUi sets the verification notice and
 * buttons from Account.getEmailStatus. The change button runs submitChanges, which validates
 * locally and then calls changeAccountInfo, either directly or after showPasswordPrompt when the
 * e-mail changes and no old password was typed. Network callbacks share progressDialog through
 * showProgress and hideProgress and report results through showMessage. A successful change also
 * updates and saves Account before the verification UI is refreshed.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.AddressFieldUtils;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;

import org.json.JSONObject;

/**
 * onResume, submitChanges, updateVerificationUi and the watchers all dereference the view fields
 * below, so they rely on onCreateView having bound them first.
 */
public class AccountSettingsFragment extends BaseFragment {
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText inviteCodeField;
    private boolean isBusy = false;

    /**
     * Owner for every dialog built here: set by newInstacne, replaced in onAttach and set to null
     * in onDetach.
     */
    private Context context;

    /**
     * The context is taken from the attached activity in onAttach, and dialogs below use it.
     */
    public static AccountSettingsFragment newInstacne(Context context) {
        AccountSettingsFragment frag = new AccountSettingsFragment();
        frag.context = context;
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    private Button changeButton;
    private Button resendEmailButton;
    private TextView verifyNoticeView;

    /**
     * Trimmed e-mail from the last submitChanges, compared with Account.getEmail to decide whether
     * the password prompt is needed.
     */
    private String submittedEmail;
    /**
     * Raw old-password text captured by submitChanges; an empty string means nothing was typed.
     */
    private String oldPassword;

    private ProgressDialog progressDialog;

    /**
     * Supplies the per-country maximum phone length and is shared with the PhoneNumberWatcher on
     * the phone field.
     */
    private AddressFormatter phoneValidator = new AddressFormatter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and can add the log-out item.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.activity_changepassword, container, false);

        v.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitChanges();
            }
        });

        firstNameField = (EditText) v.findViewById(R.id.accountsetting_firstname);
        lastNameField = (EditText) v.findViewById(R.id.accountsetting_lastname);

        firstNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Forbidden characters are dropped and input is held to the limit of 31 passed here; the
        // filter is also handed lastNameField, and the last-name filter is handed this field in
        // return.
        firstNameField.setFilters(new InputFilter[] { new AddressFieldUtils.ForbiddenCharFilter(),
                new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.FIRST_NAME, lastNameField) });
        // Every text field gets its own EmojiRemovingWatcher, which strips emoji as soon as they
        // are typed or pasted.
        firstNameField.addTextChangedListener(new EmojiRemovingWatcher(firstNameField));

        lastNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        lastNameField.setFilters(new InputFilter[] { new AddressFieldUtils.ForbiddenCharFilter(),
                new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.LAST_NAME, firstNameField) });
        lastNameField.addTextChangedListener(new EmojiRemovingWatcher(lastNameField));
        emailField = (EditText) v.findViewById(R.id.accountsetting_edtEmail);

        emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        emailField.addTextChangedListener(new EmojiRemovingWatcher(emailField));

        phoneField = (EditText) v.findViewById(R.id.accountsetting_phonenumber);
        phoneField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        phoneField.addTextChangedListener(new EmojiRemovingWatcher(phoneField));

        oldPasswordField = (EditText) v.findViewById(R.id.accountsetting_edtOldPass);
        oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Setting a password input type in code can switch the field to a monospace font, so the
        // default typeface is restored to match the other fields.
        oldPasswordField.setTypeface(Typeface.DEFAULT);

        oldPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        oldPasswordField.addTextChangedListener(new EmojiRemovingWatcher(oldPasswordField));

        newPasswordField = (EditText) v.findViewById(R.id.accountsetting_edtNewPass);
        newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordField.setTypeface(Typeface.DEFAULT);
        newPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        newPasswordField.addTextChangedListener(new EmojiRemovingWatcher(newPasswordField));

        confirmPasswordField = (EditText) v.findViewById(R.id.accountsetting_edtConfirmNewPass);
        confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordField.setTypeface(Typeface.DEFAULT);
        confirmPasswordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        confirmPasswordField.addTextChangedListener(new EmojiRemovingWatcher(confirmPasswordField));

        inviteCodeField = (EditText) v.findViewById(R.id.edtInviteCode);
        inviteCodeField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        inviteCodeField.addTextChangedListener(new EmojiRemovingWatcher(inviteCodeField));
        
        verifyNoticeView = (TextView) v.findViewById(R.id.update_address_notice_title);
        resendEmailButton = (Button) v.findViewById(R.id.btnResendEmail);
        changeButton = (Button) v.findViewById(R.id.btnChange);

        // setFilters replaces the whole filter array, so this country-dependent LengthFilter is
        // the phone field's only filter, and the PhoneNumberWatcher formats the number with the
        // same validator.
        int maxLength = this.phoneValidator.maxLength(CountryLocale.getCountryCode());
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		this.phoneField.setFilters(filterArray);
		this.phoneField.addTextChangedListener(new PhoneNumberWatcher(this.phoneField, this.phoneValidator));
		
		v.findViewById(R.id.btnInviteCodeHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setTitle(context.getResources().getString(R.string.str_invite_code_help_title));
				builder.setPositiveButton(R.string.TXT_OK, null);
				builder.setMessage(context.getResources().getString(R.string.str_invite_code_help_msg));
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

        resendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The OK button only closes the dialog.
                builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                String email = emailField.getText().toString().trim();
                // Polish locales check against CommonUtils.emailPattern; other locales pass null
                // and leave the choice of pattern to CommonUtils.
                boolean isValidEmail = CommonUtils.isValidEmailPattern(email,
                        CountryLocale.isPL() ? CommonUtils.emailPattern : null);
                // Collects the validation text; when any text is present a dialog is shown and no
                // request is sent.
                String errorText = "";

                if (!isValidEmail) {
                    errorText += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
                }

                if (!errorText.isEmpty()) {
                    builder.setMessage(errorText);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // The progress dialog opens before the request and is hidden in both
                    // callbacks.
                    showProgress(R.string.TXT_PAYPAL_SUBMITTING, R.string.TXT_GETTING_HISTORY_MSG);

                    PhotoBookAPI.getsInstance().resendEmailVerification(email, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            hideProgress();

                            String message = jsonObject.optString(HttpHelper.kResponseMessage);

                            // A dialog appears only when the response carries a non-empty message;
                            // its optional title comes from the "title" key.
                            if (jsonObject != null && !TextUtils.isEmpty(message)) {
                                showMessage(jsonObject.optString("title"), message);
                            }

                        }

                        @Override
                        public void onFailed(JSONObject error) {
                            hideProgress();

                            String errorMessage = error.optString(HttpHelper.kResponseMessage);

                            if (error != null && !TextUtils.isEmpty(errorMessage)) {
                                showMessage(error.optString("title"), errorMessage);
                            }
                        }
                    });
                }
            }
        });

        // Rebuilds the options menu so onCreateOptionsMenu runs for this fragment.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        // Same width adjustment that onConfigurationChanged applies again after rotation.
        CommonUtils.setContentWidth(v.findViewById(R.id.container), getActivity());

        return v;
    }

    /**
     * The title is a resource id, while the message id is resolved through CountryLocale. The
     * field is overwritten on each call, so hideProgress reaches only the most recent dialog.
     */
    private void showProgress(int title, int string) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(CountryLocale.getString(string));
        progressDialog.show();
    }

    /**
     * Dismisses and clears the field only while a dialog is showing.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks for the current password when the e-mail is changing. The typed text is read in the
     * dismiss listener, so it is acted on however the dialog closes (OK, back or an outside tap).
     * Empty input shows a reminder and stops; otherwise changeAccountInfo runs with the typed text
     * as the old password.
     */
    private void showPasswordPrompt(String email, String oldpwd, String newPwd, String firstName, String lastName, String phone,String inviteCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_input_password, null);

        // Looked up in the dialog's own layout, which reuses the main form's old-password id.
        final EditText passwordInput = (EditText) v.findViewById(R.id.accountsetting_edtOldPass);

        builder.setView(v).setPositiveButton(R.string.TXT_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (passwordInput == null) {
                    return;
                }
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    showMessage(null, CountryLocale.getString(R.string.TXT_INPUT_PASSWORD));
                    return;
                }

                changeAccountInfo(
                    email,
                    passwordInput.getText().toString(),
                    TextUtils.isEmpty(newPwd) ? passwordInput.getText().toString() : newPwd,
                    firstName,
                    lastName,
                    phone,inviteCode);

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One dialog lists all of the validation messages gathered by submitChanges.
     */
    private void showChangeError(String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.DLG_TITLE_UNABLE_CHANGE_PASSWORD)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                .create().show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * When newPwd is empty, oldpwd is sent as the new password, so the password is unchanged. For
     * example oldpwd "abc" and newPwd "" send "abc", "abc".
     */
    private void changeAccountInfo(String email, String oldpwd, String newPwd, String firstName, String lastName, String phone,String inviteCode) {

        showProgress(R.string.DLG_TITLE_CHANGING, R.string.TXT_GETTING_HISTORY_MSG);

        PhotoBookAPI.getsInstance().changeInfo(email, oldpwd, TextUtils.isEmpty(newPwd) ? oldpwd : newPwd, firstName, lastName, phone, inviteCode, new PhotoBookAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                hideProgress();

                // The server's message is preferred; if it is missing or empty, the localized
                // success text is used.
                String message = jsonObject.has(HttpHelper.kResponseMessage) && !TextUtils.isEmpty(jsonObject.optString(HttpHelper.kResponseMessage)) ?
                        jsonObject.optString(HttpHelper.kResponseMessage) :
                        CountryLocale.getString(R.string.TXT_UPDAATED_USER_PASSWORD);


                // Both updates run before updateVerificationUi, which reads the e-mail status from
                // Account.
                Account.updateAccountInfo(jsonObject); // update in the memory

                Account.saveAccountInfo(jsonObject); // save account whenever account info changes

                if (jsonObject != null && !TextUtils.isEmpty(message)) {
                    showMessage(jsonObject.optString("title"), message);
                }

                // A failure while clearing is printed, and the rest of the success path still
                // runs.
                try {
                    clearPasswordFields();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                // A changed e-mail can change the verification status, so the notice and buttons
                // are recomputed.
                updateVerificationUi();

            }

            @Override
            public void onFailed(JSONObject error) {
                hideProgress();

                // Failures produce a dialog only when the error carries a non-empty message.
                if (error != null && !TextUtils.isEmpty(error.optString(HttpHelper.kResponseMessage))) {
                    showMessage(error.optString("title"), error.optString(HttpHelper.kResponseMessage));
                }
            }
        });
    }

    /**
     * Each failing check appends its text to one message. For example, an empty first name plus
     * mismatched passwords gives two lines in a single dialog and no request. For passwords only
     * equality is checked, so two empty fields pass.
     */
    private void submitChanges() {
        String message = "";

        submittedEmail = emailField.getText().toString().trim();

        boolean isValidEmail = CommonUtils.isValidEmailPattern(submittedEmail,
                CountryLocale.isPL() ? CommonUtils.emailPattern : null);

        if (!isValidEmail) {
            message += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
        }

        String firstName = firstNameField.getText().toString();
        if(firstName.length() < 1){
        	message += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN) + "\r\n";
        }
        
        String lastName = lastNameField.getText().toString();
        if(lastName.length() < 1){
            message += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN) + "\r\n";
        }
        
        // The phone number is not checked here beyond the field's length filter and watcher.
        String phone = phoneField.getText().toString();

        oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmedPassword = confirmPasswordField.getText().toString();
        
        // compareTo returns 0 only for equal strings, so any difference between new and confirmed
        // password fails.
        if(newPassword.compareTo(confirmedPassword) != 0){
            message += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_PNM) + "\r\n";
        }
        
        String inviteCode = inviteCodeField.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            showChangeError(message);
        } else {
            // changing the e-mail needs the current password
            if (Account.getEmail().compareTo(submittedEmail) != 0 && TextUtils.isEmpty(oldPassword)) {
                showPasswordPrompt(submittedEmail, oldPassword, newPassword, firstName, lastName, phone, inviteCode);
            } else {
                // An unchanged e-mail, or one sent with an old password already typed, goes
                // straight to the request.
                changeAccountInfo(submittedEmail, oldPassword, newPassword, firstName, lastName, phone, inviteCode);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getView is null when there is no view, and the resulting exception is caught and
        // printed.
        try {
            CommonUtils.setContentWidth(getView().findViewById(R.id.container), getActivity());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every field, including invite code and passwords, is emptied on each resume, so unsaved
        // edits are lost; only the profile fields are refilled from Account.
        clearFields();

        if (Account.hasLogin()) {

            firstNameField.setText(Account.getAccountFirstName());
            lastNameField.setText(Account.getAccountLastName());
            emailField.setText(Account.getEmail());
            phoneField.setText(Account.getAccountPhoneNumber());
        }

        updateVerificationUi();
    }

    /**
     * Does nothing when logged out. Status 1 shows the notice, hides resend and colours the
     * e-mail; status 2 shows the notice with the address, shows resend and disables the change
     * button; any other status hides both. The button is enabled first, so only status 2 leaves it
     * disabled.
     */
    private void updateVerificationUi() {
        if (Account.hasLogin()) {
            changeButton.setEnabled(true);

            if (Account.getEmailStatus() == 1) {
                verifyNoticeView.setVisibility(View.VISIBLE);
                resendEmailButton.setVisibility(View.GONE);
                verifyNoticeView.setText(R.string.TXT_ACCOUNT_VERIFY_TITLE);
                // afterTextChanged in EmojiRemovingWatcher restores the normal colour once the
                // e-mail is edited.
                emailField.setTextColor(getResources().getColor(R.color.update_address_missing_color));
            } else if (Account.getEmailStatus() == 2) {
                verifyNoticeView.setVisibility(View.VISIBLE);
                resendEmailButton.setVisibility(View.VISIBLE);
                changeButton.setEnabled(false);
                verifyNoticeView.setText(getString(R.string.TXT_ACCOUNT_VERIFY_TITLE_EMAIL_SENT, Account.getEmail()));
            } else {
                resendEmailButton.setVisibility(View.GONE);
                verifyNoticeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard for the currently focused view when the screen goes to the
        // background.
        if(getActivity() != null)
            CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
  
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops any items added earlier; the string resource id also serves as the
		// item id.
		menu.clear();
		
		menu.add(Menu.FIRST, R.string.TXT_LOG_OUT, Menu.NONE, R.string.TXT_LOG_OUT);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
    protected void release() {
    }

    private void clearFields() {
        firstNameField.setText("");
        lastNameField.setText("");
        emailField.setText("");
        phoneField.setText("");
        inviteCodeField.setText("");

        clearPasswordFields();
    }

    private void clearPasswordFields() {
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    /**
     * The title is optional. Any exception while building or showing the dialog is reported
     * through PhotoBookLogger instead of being thrown.
     */
    private void showMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            if(!TextUtils.isEmpty(title)){
                builder.setTitle(title);
            }
            builder.setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception exc) {
           PhotoBookLogger.sendExceptionToGA(exc);
        }
    }

    /**
     * Strips emoji from its field and keeps the caret near the edit. On the e-mail field it also
     * resets the text colour.
     */
    class EmojiRemovingWatcher implements TextWatcher {
        EditText field;

        public EmojiRemovingWatcher(EditText field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence chars, int start, int before, int count) {
            String result = AppUtils.removeEmoji(chars.toString());

            // Number of chars removed, counted in UTF-16 units, so a surrogate-pair emoji counts
            // as 2.
            int removedLength = chars.toString().length() - result.length();

            if (!result.equals(chars.toString())) {
                // setText would call this watcher again, so the listener is detached while the
                // text is replaced.
                field.removeTextChangedListener(this);

                field.setText(result);

                // For example, typing a 2-unit emoji after "ab" gives start 2, count 2, removed 2,
                // so newPos is 2. The clamp below keeps the caret inside the shorter text.
                int newPos = start + count - removedLength;

                if (newPos >= result.length()) {
                    newPos = result.length();
                }
                field.setSelection(newPos);

                field.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Copies the first-name field's colours, which undoes the status-1 highlight set in
            // updateVerificationUi.
            if (field == emailField && emailField != null) {
                emailField.setTextColor(firstNameField.getTextColors());
            }
        }


    }
}

/*
 * Runs the sign-in screen: it inflates the layout, wires the email and password fields, the
 * show-password checkbox, the locale-specific terms and sign-up links, and the sign-in,
 * forgot-password and create-account actions. The sign-in button, the keyboard Done key and
 * NavigateNext all lead to attemptLogin. attemptLogin checks the email, shows progressDialog and
 * calls Account.tryLogin. A successful login goes through onLoginSuccess, a page-data load, and
 * onLoginComplete, which hands control to SigninActivity.jumpAfterLogin. The typed email, the
 * password and the checkbox state are written to SecurePreferenceManager in onStop and read back
 * in onStart, so they survive leaving the screen.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.views.TextCapWordsButton;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.MultiDataLoader;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * NavigateNext fulfils Navigator by running the same login path as the sign-in button.
 */
public class LoginFragment extends BaseFragment implements Navigator {
    /**
     * Set only through setParentActivity and read only by the create-account link, which checks
     * both the reference and its target for null before navigating.
     */
    private WeakReference<SigninActivity> parentActivityRef;
    private EditText emailField;
    private EditText passwordField;
    private TextView createAccountInfo;
    private TextView signUpDescription;
    private TextView termsText;
    private FrameLayout termsContainer;
    private ImageView infoIcon;
    private CheckBox showPasswordCheckBox;

    // Progress
    private ProgressDialog progressDialog = null;

    /**
     * The cast throws ClassCastException when the activity is not a SigninActivity.
     */
    public void setParentActivity(Activity parentActivityRef) {
        this.parentActivityRef = new WeakReference<>((SigninActivity) parentActivityRef);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole setup is wrapped so that any exception is reported through PhotoBookLogger,
        // and the method then returns null instead of a view.
        try {
            View fragmentView = inflater.inflate(R.layout.signin_fragment_a, container, false);

            emailField = (EditText) fragmentView.findViewById(R.id.edtEmail_login);
            emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (null != emailField) {
                emailField.addTextChangedListener(new LoginFragment.EmailSanitizingWatcher(emailField));
            }

            passwordField = (EditText) fragmentView.findViewById(R.id.edtPassword_login);
            // This hidden-text type is only the starting state; onStart and the one-shot layout
            // listener below replace it with the saved show-password choice.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTypeface(Typeface.DEFAULT);
            if (null != passwordField) {
                passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                if (null != passwordField) {
                    passwordField.addTextChangedListener(new LoginFragment.EmailSanitizingWatcher(passwordField));
                }
                // Pressing Done on the keyboard submits the form and returns true to consume the
                // action; any other action returns false so the default handling still runs.
                passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });
            }

            // The local variable shadows the field, and both are set so later code can use either.
            TextView createAccountInfo = (TextView) fragmentView.findViewById(R.id.loginCreateAccountInfo);
            this.createAccountInfo = createAccountInfo;
            if (null != createAccountInfo) {
                createAccountInfo.setText(this.buildCreateAccountText());
                // ClickableSpan only receives taps when the TextView has LinkMovementMethod, so
                // this line keeps the create-account link working.
                createAccountInfo.setMovementMethod(LinkMovementMethod.getInstance());
            }

            this.signUpDescription = (TextView) fragmentView.findViewById(R.id.txtSignUpDescription);
            this.termsText = (TextView) fragmentView.findViewById(R.id.tvTermsAndPrivacy);
            termsContainer = (FrameLayout) fragmentView.findViewById(R.id.containerTermsAndPrivacy);

            // In these seven locales the sign-up description carries its own terms and privacy
            // links and the terms container is hidden. In every other locale the description is
            // made INVISIBLE, so it still takes up its space, and the container is shown. The
            // terms text is built in both cases.
            if (CountryLocale.isFR() || CountryLocale.isIT() || CountryLocale.isDE() || CountryLocale.isAT() || CountryLocale.isES() || CountryLocale.isNL() || CountryLocale.isBE()) {
                this.signUpDescription.setVisibility(View.VISIBLE);
                termsContainer.setVisibility(View.GONE);
                this.signUpDescription.setText(this.buildSignUpText());
                this.signUpDescription.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                this.signUpDescription.setVisibility(View.INVISIBLE);
                termsContainer.setVisibility(View.VISIBLE);
            }

            this.termsText.setText(this.buildTermsAndPrivacyText());
            this.termsText.setMovementMethod(LinkMovementMethod.getInstance());
            // setupInfoIcon only adds the info icon and the overlay buttons for the US, UK and IN
            // locales; elsewhere it does nothing.
            setupInfoIcon();

            showPasswordCheckBox = (CheckBox) fragmentView.findViewById(R.id.chkShowPassword);
            if (null != showPasswordCheckBox) {
                showPasswordCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkPassword(isChecked);
                    }
                });

                // Waits for the first layout pass and removes itself at once, so the saved
                // show-password choice is applied exactly one time. setChecked fires the change
                // listener above only when the state actually flips, and that listener also runs
                // checkPassword.
                showPasswordCheckBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showPasswordCheckBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // This page's own "Sign_page_show_password" value, the same one onStart
                        // applies, so both agree.
                        boolean checked = SecurePreferenceManager.instance().getBoolean("Sign_page_show_password", false);
                        if (checked) {
                            showPasswordCheckBox.setChecked(true);
                            if (passwordField != null) {
                                // These are the same two raw input-type values that checkPassword
                                // uses for the checked and unchecked states.
                                passwordField.setInputType(145);
                                passwordField.setTypeface(Typeface.DEFAULT);
                            }
                        } else {
                            showPasswordCheckBox.setChecked(false);
                            if (passwordField != null) {
                                passwordField.setInputType(129);
                                passwordField.setTypeface(Typeface.DEFAULT);
                            }
                        }
                    }
                });
            }

            fragmentView.findViewById(R.id.btnForgetPassword).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the forgot-password screen as a separate activity, so this fragment
                    // and its field values stay in place.
                    Intent intent = new Intent(getActivity(), FBYForgetPasswordViewController.class);
                    startActivity(intent);
                }
            });

            fragmentView.findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The event and the Amplitude tap are recorded before validation, so they are
                    // logged even when attemptLogin rejects the email.
                    FreePrintsApi.getsInstance().trackEvent("enter_screen", "login", null);
                    AmplitudeValueHelper.accountLogInScreenLogInButtonTapped();
                    attemptLogin();
                }
            });

            // Only the French and Polish languages get the smaller size; setTextSize with a single
            // float is in scaled pixels, and null buttons are skipped.
            if (CountryLocale.isLaunguageFR() || CountryLocale.isLaunguagePL()) {
                TextCapWordsButton facebookButton = (TextCapWordsButton) fragmentView.findViewById(R.id.sing_in_loginFacebook);
                if (facebookButton != null) {
                    facebookButton.setTextSize(17);
                }

                TextCapWordsButton googleButton = (TextCapWordsButton) fragmentView.findViewById(R.id.sign_in_loginGoogle);
                if (googleButton != null) {
                    googleButton.setTextSize(17);
                }
            }

            ThirdPartSignView thirdPartSignView = (ThirdPartSignView) fragmentView.findViewById(R.id.mThirdPartSignView);
            // The third-party sign-in view is filled from the shared ThirdPartConfig singleton
            // each time the view is created.
            thirdPartSignView.updateVew(ThirdPartConfig.INSTANCE.getThirdPartInfo());

            // Prefill the email field if a default email was passed in.
            Bundle extras = getArguments();
            // Because onStart runs after this method, a non-empty saved "Sign_page_name" value
            // later replaces an email passed in here.
            if (null != extras) {
                if (extras.containsKey("DefaultEmail")) {
                    final String defaultEmail = extras.getString("DefaultEmail");
                    if (null != defaultEmail && defaultEmail.length() > 0) {
                        emailField.setText(defaultEmail);
                    }
                }
            }

            // The keyboard is hidden when the screen opens, and the content width is set for the
            // current screen; onConfigurationChanged repeats the width step.
            CommonUtils.hideSoftKeyboard(getActivity(), emailField);
            CommonUtils.setContentWidth(fragmentView.findViewById(R.id.container), getActivity());
            return fragmentView;
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
            return null;
        }
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before super.onPause, while the activity still has its current
        // focus and window.
        hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When nothing has focus, a new detached View supplies the window token, and the window's
     * soft-input mode is then set so the keyboard stays hidden. Any exception, including one from
     * a null activity, is printed and swallowed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusedView = activity.getCurrentFocus();
            if (currentFocusedView == null) {
                currentFocusedView = new View(activity);
            }
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created here so a dialog exists before any login attempt; attemptLogin still checks for
        // null because dismissProgressDialog clears it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }

        // Only a non-empty saved email replaces the field's text. An empty or missing value leaves
        // the text in place, including a DefaultEmail argument.
        String preferencedEmail = SecurePreferenceManager.instance().getString("Sign_page_name", null);
        if (null != emailField) {
            if (preferencedEmail != null && !preferencedEmail.isEmpty()) {
                emailField.setText(preferencedEmail);
            }
        }

        // The password is restored the same way, and an empty stored value leaves the field
        // untouched.
        String pwd = SecurePreferenceManager.instance().getString("Sign_page_password", null);
        if (null != passwordField) {
            if (pwd != null && !pwd.isEmpty()) {
                passwordField.setText(pwd);
            }
        }

        // The true branch also checks the box. The false branch changes only the input type and
        // leaves the checkbox as it is; the layout listener in onCreateView sets both states.
        boolean show = SecurePreferenceManager.instance().getBoolean("Sign_page_show_password", false);
        if (show) {
            showPasswordCheckBox.setChecked(true);
            if (passwordField != null) {
                passwordField.setInputType(145);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (passwordField != null) {
                passwordField.setInputType(129);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the trimmed email, the raw password and the checkbox state so onStart can restore
        // them. An exception, such as views that were never created, is printed and ignored.
        super.onStop();
        try {
            SecurePreferenceManager.instance().putString("Sign_page_name", emailField.getText().toString().trim());
            SecurePreferenceManager.instance().putString("Sign_page_password", passwordField.getText().toString());
            SecurePreferenceManager.instance().putBoolean("Sign_page_show_password", showPasswordCheckBox.isChecked());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the email is validated before sending; the email is trimmed, but the password is sent
     * exactly as typed, even when it is empty.
     */
    private void attemptLogin() {
        // Store values at the time of the login attempt.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        String errorMessage = "";
        Pattern emailPattern = null;
        // Poland passes CommonUtils.emailPattern to the validator; every other locale passes null,
        // and the validator decides what null means.
        if (CountryLocale.isPL()) {
            emailPattern = CommonUtils.emailPattern;
        }

        // Check if the email is valid.
        if (!CommonUtils.isValidEmailPattern(email, emailPattern)) {
            errorMessage += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
        }

        // On a validation error the method shows an alert, moves focus and returns without showing
        // the progress dialog or contacting the server.
        if (!errorMessage.trim().isEmpty()) {
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                alert.setMessage(errorMessage).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            } catch (Exception e) {
                Logger.error(LoginFragment.class.getSimpleName(), "loginprocess--->AlertDialog showing is error!");
                PhotoBookLogger.sendExceptionToGA(e);
            }

            // Focus is chosen with Android's Patterns.EMAIL_ADDRESS rather than the locale
            // pattern. An email that this pattern accepts but the Polish pattern rejects therefore
            // puts focus on the password field.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailField.requestFocus();
            } else {
                passwordField.requestFocus();
            }

            return;
        }

        // start loading
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }

        progressDialog.setTitle(R.string.freeprint_login);
        progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        AmplitudeValueHelper.accountLogInLogInRequested();

        // Do login
        Account.tryLogin(email, password, new Account.AccountAPICallback() {
            @Override
            public void onSuccess(JSONObject params) {
                AmplitudeValueHelper.accountLogInLogInReceivedSuccess("Manual");
                if (!Account.hasLogin()) {
                    dismissProgressDialog();
                    return;
                }

                onLoginSuccess();
                AmplitudeValueHelper.updateUserProperty();
            }

            @Override
            public void onFailed(JSONObject params) {
                // Show the error message.
                AmplitudeValueHelper.accountLogInLogInReceivedFailure();
                // Errors are shown only when no account is logged in. Error code 30 opens the
                // account-exists dialog; any other error uses the response title or a default
                // title. getString throws when the message key is missing, and the catch then
                // reports it, so no dialog appears. The progress dialog is dismissed in every
                // case.
                if (!Account.hasLogin()) {
                    try {
                        if (params.optInt("error") == 30) {
                            showAccountExistsDialog(params);
                        } else {
                            String alertTitle = "";
                            if (params.has("title") && !TextUtils.isEmpty(params.optString("title"))) {
                                alertTitle = params.optString("title");
                            } else {
                                alertTitle = getResources().getString(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(alertTitle);
                            builder.setMessage(params.getString(HttpHelper.kResponseMessage))
                                    .setPositiveButton(R.string.TXT_OK, null);
                            builder.create().show();
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }
                }

                dismissProgressDialog();
            }
        });

    }

    /**
     * Uploads the push token and hides the keyboard for both fields, then loads the "register" and
     * "ab" page data. Both the success and the failure callbacks call onLoginComplete, so
     * navigation never depends on that load.
     */
    void onLoginSuccess() {
        try {
            PushNotificationHelper.uploadPushTokenDirectly(getActivity());

            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            CommonUtils.hideSoftKeyboard(getContext(), emailField);
            CommonUtils.hideSoftKeyboard(getContext(), passwordField);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.appendScreenLog("Action", "Login");

        List<String> pageIds = new ArrayList<String>();
        pageIds.add("register");
        pageIds.add("ab");

        MultiDataLoader.getInstance().getMultiDataAsync(false, false, pageIds, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                onLoginComplete();
            }

            @Override
            public void onFailed(JSONObject response) {
                onLoginComplete();
            }
        });
    }

    /**
     * Dismisses the progress dialog and shows a welcome toast. The toast reads "<welcome>,
     * <name>!" when a first name exists and falls back to a suffix otherwise. It then clears the
     * local instance info and tells SigninActivity to continue. A failed cast or a detached
     * fragment is caught and reported.
     */
    private void onLoginComplete() {
        dismissProgressDialog();
        try {
            String name = Account.getAccountFirstName();
            if (name != null) {
                SafeToast.makeText(getActivity(), CountryLocale.getString(R.string.TXT_WELCOME_BACK) + ", " + name + "!", Toast.LENGTH_SHORT).show();
            } else {
                SafeToast.makeText(getActivity(), CountryLocale.getString(R.string.TXT_WELCOME_BACK) + "~~", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Account.clearLocalInstanceInfo();
            ((SigninActivity) getActivity()).jumpAfterLogin(false);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * The dialog is dismissed and the field cleared only while it is showing. A dialog that is not
     * showing stays in the field and is reused by the next attempt.
     */
    private void dismissProgressDialog() {
        try {
            boolean ret = false;
            if (null != this.getActivity()) {
                ret = this.getActivity().isFinishing();
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A configuration change recomputes the content width and calls setupInfoIcon again. That call
     * registers a new one-shot listener; since infoIcon already exists, it only repositions the
     * icon and adds no more overlay buttons.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            CommonUtils.setContentWidth(getView().findViewById(R.id.container), getActivity());
            setupInfoIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
    }

    public void NavigateNext() {
        attemptLogin();
    }

    /**
     * Ignored before the view exists, when emailField is null, and for a null or empty email, so
     * existing text is never cleared here.
     */
    public void setEmailFromLoginHelper(String email) {
        if (null != emailField) {
            if (!TextUtils.isEmpty(email)) {
                emailField.setText(email);
            }
        }
    }

    /**
     * Each link is found with indexOf on the localized sentence and gets an underline, a click
     * that opens the web page and a colour. If a phrase is missing, indexOf gives -1 and setSpan
     * throws; the catch then returns the text with only the spans added so far. For example, a
     * missing privacy phrase still leaves a working terms link.
     */
    private SpannableString buildTermsAndPrivacyText() {
        String createAccountPageTermsAndPrivacyText = CountryLocale.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString termsAndPrivacyText = new SpannableString(createAccountPageTermsAndPrivacyText);
        try {
            int termsOfStartIndex = createAccountPageTermsAndPrivacyText.indexOf(CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int termsOfLength = CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            int termsOfEndIndex = termsOfStartIndex + termsOfLength;
            UnderlineSpan spanTermsOfUnderline = new UnderlineSpan();
            termsAndPrivacyText.setSpan(spanTermsOfUnderline, termsOfStartIndex, termsOfEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The click does nothing once the fragment is detached, since getActivity is then
            // null.
            ClickableSpan clickSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (null != getActivity()) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), CountryLocale.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            };
            termsAndPrivacyText.setSpan(clickSpan, termsOfStartIndex, termsOfEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan spanTermsOfColor = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            termsAndPrivacyText.setSpan(spanTermsOfColor, termsOfStartIndex, termsOfEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int privacyStartIndex = createAccountPageTermsAndPrivacyText.indexOf(CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            int privacyLength = CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            int privacyEndIndex = privacyStartIndex + privacyLength;
            UnderlineSpan spanPrivacyUnderline = new UnderlineSpan();
            termsAndPrivacyText.setSpan(spanPrivacyUnderline, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan privacyClickSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (null != getActivity()) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("privacy_policy.php"), CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            };
            termsAndPrivacyText.setSpan(privacyClickSpan, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan spanPrivacyColor = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            termsAndPrivacyText.setSpan(spanPrivacyColor, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return termsAndPrivacyText;
    }

    /**
     * Makes the create-account phrase tap to NavigateToItem(0) on the parent activity. The empty
     * updateDrawState stops ClickableSpan from applying its default underline and link colour, so
     * only the ForegroundColorSpan styles the phrase. A missing phrase makes setSpan throw, and
     * the plain text is returned.
     */
    private SpannableString buildCreateAccountText() {
        String createAccountText = CountryLocale.getString(R.string.login_creat_account_info);
        SpannableString createAccountSpanText = new SpannableString(createAccountText);
        try {
            int startindex = createAccountText.indexOf(CountryLocale.getString(R.string.login_create_account));
            int endindex = startindex + CountryLocale.getString(R.string.login_create_account).length();
            ClickableSpan clickSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (parentActivityRef != null && parentActivityRef.get() != null) {
                        parentActivityRef.get().NavigateToItem(0);
                        AmplitudeValueHelper.accountLogInScreenCreateAnAccountButtonTapped();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                }
            };
            createAccountSpanText.setSpan(clickSpan, startindex, endindex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#2cc0be"));
            createAccountSpanText.setSpan(colorSpan, startindex, endindex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return createAccountSpanText;
    }

    /**
     * Places a transparent button over clickableText. Precondition: clickableText occurs in
     * txtInTextView and termsText has been laid out. The horizontal span comes from
     * getPrimaryHorizontal on the text layout. For example, startX 120 and endX 300 give a
     * 180-pixel-wide button whose left edge sits at termsText.getLeft() + 120 + the left compound
     * padding. iconBounds.left and iconBounds.right are overwritten on the caller's Rect.
     */
    private void addClickableArea(Rect iconBounds, String clickableText, String txtInTextView) {
        Layout layout = this.termsText.getLayout();
        double startOffset = txtInTextView.indexOf(clickableText);
        double endOffset = clickableText.length() + startOffset;
        double startX = layout.getPrimaryHorizontal((int) startOffset);
        double endX = layout.getPrimaryHorizontal((int) endOffset);
        iconBounds.left = (int)(this.termsText.getLeft() + startX + this.termsText.getCompoundPaddingLeft());
        iconBounds.right = (int)(iconBounds.left + endX - startX);

        Button testButton = new Button(getContext());
        // Chooses the destination by comparing clickableText with the two localized phrases; text
        // that matches neither gives a button that does nothing.
        testButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (null != getActivity()) {
                    if (CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(clickableText)) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), CountryLocale.getString(R.string.TXT_TAB_TERMS));
                    } else if (CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(clickableText)) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("privacy_policy.php"), CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        // The transparent background keeps the underlying link text visible while the button takes
        // the touches.
        testButton.setBackgroundResource(R.color.transparent);

        // Set the button position and size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (endX - startX),
                iconBounds.height() * 2);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = iconBounds.left;
        params.topMargin = (int) (iconBounds.top - iconBounds.height()/2.0f);
        termsContainer.addView(testButton, params);
    }

    /**
     * Same scheme as buildTermsAndPrivacyText, applied to the sign-up sentence: the
     * TXT_SIGN_UP_S_2 phrase opens the terms page and the TXT_SIGN_UP_S_3 phrase opens the privacy
     * page. A missing phrase ends span setup early through the catch.
     */
    private SpannableString buildSignUpText() {
        String createAccountPageSignUpText = CountryLocale.getString(R.string.TXT_SIGN_UP_S_1);
        SpannableString S1th = new SpannableString(createAccountPageSignUpText);
        try {
            int termsOfStartIndex = createAccountPageSignUpText.indexOf(CountryLocale.getString(R.string.TXT_SIGN_UP_S_2));
            int termsOfLength = CountryLocale.getString(R.string.TXT_SIGN_UP_S_2).length();
            int termsOfEndIndex = termsOfStartIndex + termsOfLength;
            UnderlineSpan spanTermsOfUnderline = new UnderlineSpan();
            S1th.setSpan(spanTermsOfUnderline, termsOfStartIndex, termsOfEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (null != getActivity()) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), CountryLocale.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            };
            S1th.setSpan(clickSpan, termsOfStartIndex, termsOfEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan spanTermsOfColor = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            S1th.setSpan(spanTermsOfColor, termsOfStartIndex, termsOfEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int privacyStartIndex = createAccountPageSignUpText.indexOf(CountryLocale.getString(R.string.TXT_SIGN_UP_S_3));
            int privacyLength = CountryLocale.getString(R.string.TXT_SIGN_UP_S_3).length();
            int privacyEndIndex = privacyStartIndex + privacyLength;
            UnderlineSpan spanPrivacyUnderline = new UnderlineSpan();
            S1th.setSpan(spanPrivacyUnderline, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan privacyClickSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (null != getActivity()) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("privacy_policy.php"), CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            };
            S1th.setSpan(privacyClickSpan, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan spanPrivacyColor = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            S1th.setSpan(spanPrivacyColor, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return S1th;
    }

    /**
     * Strips emoji and the characters AppUtils treats as illegal from the field it is attached to.
     * onCreateView attaches it to both the email and the password field.
     */
    class EmailSanitizingWatcher implements TextWatcher {
        EditText editText;

        public EmailSanitizingWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String filteredString = null;

            filteredString = AppUtils.removeEmoji(s.toString());

            if (null != filteredString) {
                filteredString = AppUtils.removeIllegalCharactor(filteredString);
            }

            // The text is rewritten only when filtering changed it, which stops an unchanged text
            // from being replaced over and over.
            if (!s.toString().equals(filteredString)) {
                // The watcher removes itself during the replace because replace would call
                // onTextChanged again and recurse; it is added back afterwards.
                editText.removeTextChangedListener(this);
                // Replaces the first min(s length, current length) characters. For example, a
                // 4-character text whose last 2 characters are one emoji filters to 2 characters,
                // and replace(0, 4, filtered) leaves only those 2.
                int editableLength = 0;
                if (s.length() < editText.getText().length()) {
                    editableLength = s.length();
                } else {
                    editableLength = editText.getText().length();
                }
                editText.getText().replace(0, editableLength, filteredString);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        /**
         * Every edit clears all compound drawables from the field, whatever the new text is.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            String email = editText.getText().toString();
            email.equals("");
            editText.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Checked and unchecked states each get their own input-type value, and the typeface is reset
     * after each change so both states use the default font.
     */
    public void checkPassword(boolean visible) {
        if (visible) {
            if (passwordField != null) {
                passwordField.setInputType(145);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (passwordField != null) {
                passwordField.setInputType(129);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        }

        if (passwordField != null) {
            // Reset the text after changing the input type, then move the cursor to the end.
            passwordField.setText(passwordField.getEditableText().toString());
            passwordField.setSelection(passwordField.getEditableText().length());
        }
    }

    /**
     * Shown for login error code 30 and only while the fragment is attached. isNull is true for
     * both a missing key and a JSON null, and in either case the localized title or message is
     * used instead. The positive button asks SigninActivity to log in with Facebook; the negative
     * button only closes the dialog.
     */
    private void showAccountExistsDialog(JSONObject params) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String msg;
            String title;
            if (params.isNull("title")) {
                title = CountryLocale.getString(R.string.TXT_ACCOUNT_EXISTS);
            } else {
                title = params.optString("title");
            }
            if (params.isNull(HttpHelper.kResponseMessage)) {
                msg = CountryLocale.getString(R.string.TXT_FACEBOOK_EXIST);
            } else {
                msg = params.optString(HttpHelper.kResponseMessage);
            }

            builder.setTitle(title).setMessage(msg).setPositiveButton(CountryLocale.getString(R.string.TXT_FACEBOOK_LOGIN), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SigninActivity) getActivity()).loginUsingFacebook();
                    dialog.dismiss();
                }
            }).setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Runs only for US, UK and IN. The listener waits for a layout in which termsText has a width
     * and the fragment has a context, then removes itself and positions the info icon from the
     * second line's bounds.
     */
    private void setupInfoIcon() {
        if (CountryLocale.isUS() || CountryLocale.isUK() || CountryLocale.isIN()) {
            this.termsText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Not ready
                    if (termsText.getWidth() <= 0) {
                        return;
                    }

                    if (getContext() == null) {
                        Logger.error("LoginFragment", "onGlobalLayout: context is null");
                        return;
                    }


                    termsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Rect iconBounds = new Rect();
                    // Index 1 is the second text line; its height h sets the icon's size and
                    // offsets.
                    termsText.getLineBounds(1, iconBounds);
                    // Height of the second line
                    int baseline = iconBounds.height();
                    Layout layout = termsText.getLayout();
                    float lineXOffset = layout.getPrimaryHorizontal(0);
                    float lineIconXOffset = layout.getPrimaryHorizontal(1);
                    float lineWidth = lineIconXOffset - lineXOffset;
                    int textPaddingX = (int) lineWidth * 2;


                    // Worked example: with h = 40 and character offsets 0 and 10 on the line,
                    // textPaddingX is 20. The icon is then 32 + 40 = 72 wide and 32 + 80 = 112
                    // tall, and baseLineOffset is 8 + 40 = 48, so the top margin is 48 − 40 = 8.
                    int iconWidth = (int) (0.8f * iconBounds.height() + textPaddingX * 2);
                    int iconHeight = (int) (0.8f * iconBounds.height() + baseline * 2);
                    float iconGap = 0.2f * iconBounds.height();
                    int textPaddingY = baseline;
                    float baseLineOffset = iconGap + iconBounds.height();
                    if (CountryLocale.isDE() || CountryLocale.isAT()) {
                        // For DE or AT with h = 40, baseLineOffset becomes 16 + 80 = 96, so the
                        // top margin is 56.
                        baseLineOffset = iconBounds.height() * 2 * 0.2f + iconBounds.height() * 2;
                    }
                    int iconTopMargin = (int)(baseLineOffset - textPaddingY);
                    // The icon ends at the line's right edge: with right 600 and termsText left
                    // 16, the left margin is 616 − (20 + 32) = 564.
                    int iconLeftMargin = (int)(iconBounds.right + termsText.getLeft() - (textPaddingX + 0.8f * iconBounds.height()));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, iconHeight);
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    params.leftMargin = iconLeftMargin;
                    params.topMargin = iconTopMargin;
                    // The icon, its click dialog and the two overlay buttons are created only
                    // once. Later runs, such as after a configuration change, only update the
                    // padding and layout params.
                    if (null == infoIcon) {
                        infoIcon = new ImageView(getContext());
                        infoIcon.setImageResource(R.drawable.info);
                        termsContainer.addView(infoIcon);
                        infoIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getContext() == null) {
                                    Logger.error("LoginFragment", "onClick: context is null");
                                    return;
                                }
                                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(getContext());

                                AlertDialog alert = infoBuilder.setTitle(R.string.TXT_EMAIL)
                                        .setMessage(R.string.TXT_PRIVACY_MSG)
                                        .setPositiveButton(CountryLocale.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                alert.show();
                            }
                        });
                        // This local termsText shadows the TextView field for the rest of the
                        // block.
                        CharSequence termsText = CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS);
                        CharSequence privacyText = CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY);
                        CharSequence txtInTextView = CountryLocale.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
                        // Both calls share iconBounds and overwrite its left and right edges. The
                        // icon's params were already computed from the original values, so the
                        // icon is unaffected.
                        addClickableArea(iconBounds, termsText.toString(), txtInTextView.toString());
                        addClickableArea(iconBounds, privacyText.toString(), txtInTextView.toString());
                    }
                    // The large padding around the roughly 0.8h image widens the tap area beyond
                    // the drawn icon; it is applied on every run along with the new params.
                    infoIcon.setPadding(textPaddingX, textPaddingY, textPaddingX, textPaddingY);
                    infoIcon.setLayoutParams(params);
                }
            });
        }
    }
}

/*
 * A screen for requesting a password reset by email. The reset button and the keyboard's send
 * action both call requestPasswordReset. That method checks the address and shows an alert if it
 * is invalid. Otherwise it shows a progress dialog while Account.tryResetPassword runs. On success
 * it toasts the server's message and leaves the screen; on failure it toasts the message and
 * stays. The email field also shows a clear icon at its right edge whenever it holds text, and
 * touching that icon empties the field.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * ErrorDialogListener is implemented only to dismiss the dialog when its positive button is
 * pressed.
 */
public class FBYForgetPasswordViewController extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {
    private EditText emailField = null;
    private Button resetButton = null;
    /**
     * Created per valid request in requestPasswordReset and cleared by dismissProgress once
     * dismissed.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Right-hand compound drawable, shown while the field is non-empty and used as the tap target
     * for clearing.
     */
    private Drawable clearIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbyforgetpassword_activity);
        // Both setup calls look up views, so they must follow setContentView.
        setupEmailField();
        bindResetButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is reported on every resume, including returns from other screens.
        TrackerHelper.sendTaplyticsView(FBYForgetPasswordViewController.this, "Account-ForgetPassword");
    }

    private void bindResetButton() {
        resetButton = findViewById(R.id.forgetpassword_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                requestPasswordReset();
            }
        });
    }

    /**
     * Configures the action bar and title, then wires the email field's input mode, clear icon,
     * text watcher and send action.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupEmailField() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.forget_password);
        emailField = findViewById(R.id.forgetpassword_email);

        if (emailField != null) {
            emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);

            // With TYPE_NULL the field accepts no keyboard input until it is first touched; the
            // touch listener then switches it to text input.
            emailField.setInputType(InputType.TYPE_NULL);
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
            // setCompoundDrawables draws a drawable at its own bounds, so the bounds must be set
            // to the icon's intrinsic size or it would not be sized to draw.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            emailField.setCompoundDrawables(null, null, null, null);
            if (emailField != null) {
                emailField.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

                        // Index 2 is the right-hand drawable; when no icon is shown, there is
                        // nothing to hit-test.
                        if (emailField.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        // The hit zone is the icon's width inside the right padding. For example,
                        // with width 600, paddingRight 20 and icon width 40, a release at x > 540
                        // clears the field.
                        if (event.getX() > emailField.getWidth() - emailField.getPaddingRight()
                                - clearIcon.getIntrinsicWidth()) {
                            emailField.setText("");
                            emailField.setCompoundDrawables(null, null, null, null);
                        }

                        // Returns false in every case so the EditText still handles focus and
                        // cursor placement itself.
                        return false;
                    }
                });
                emailField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Reads the field's current text rather than s, and shows the icon only
                        // while that text is non-empty.
                        boolean isNull = emailField.getText().toString().equals("");
                        emailField.setCompoundDrawables(null, null, isNull ? null : clearIcon, null);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // IME_ACTION_SEND matches the ime options set above, so the keyboard's
                        // send key submits the form.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            requestPasswordReset();
                            return true;
                        }

                        return false;
                    }
                });
            }
        }
    }

    /**
     * Exceptions from the superclass handler are logged instead of crashing; the lint suppression
     * is needed because the super call sits inside a try block.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every menu selection is reported as consumed, not just the home button.
        return true;
    }

    /*===========================================================================
     * Request password reset
     *===========================================================================*/
    private void requestPasswordReset() {
        String email = emailField.getText().toString().trim();
        // CommonUtils.emailPattern is passed only when CountryLocale.isPL() is true; otherwise
        // null is passed and CommonUtils picks the check itself.
        if (!CommonUtils.isValidEmailPattern(email, CountryLocale.isPL() ? CommonUtils.emailPattern : null)) {
            // show error msg
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.DLG_TITLE_CART_ERROR);
                builder.setMessage(CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL))
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            // No action is needed here because an AlertDialog button dismisses its
                            // dialog on its own.
                            public void onClick(DialogInterface dialog, int rowid) {

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A fresh dialog is built on every valid request and replaces the field's previous
            // reference.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(CountryLocale.getString(R.string.forget_password_reset) + "...");
            progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.show();

            Account.tryResetPassword(email, new Account.AccountAPICallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // The spinner is dismissed before the toast. The screen then leaves
                        // through onBackPressed, with finish also called on it.
                        dismissProgress();
                        SafeToast.makeText(FBYForgetPasswordViewController.this, json.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG).show();
                        FBYForgetPasswordViewController.this.onBackPressed();
                        FBYForgetPasswordViewController.this.finish();
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                        Logger.error("error", "onSuccess: " + e.getMessage());
                    }
                }

                @Override
                public void onFailed(JSONObject json) {
                    dismissProgress();
                    // On failure the user stays on the screen with the typed address and can try
                    // again.
                    SafeToast.makeText(FBYForgetPasswordViewController.this, json.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Does nothing once the activity is finishing. Nulling the field after dismissal makes
     * repeated calls no-ops.
     */
    private void dismissProgress() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Handles the positive button of an ErrorDialogFragment by dismissing that dialog.
        dialog.dismiss();
    }


    @Override
    protected void release() {


    }
}

/*
 * Fills name and email from the logged-in account. On submit it checks that email and message are
 * not blank, shows a progress dialog, and sends the trimmed fields with the intent's subject,
 * priority, order id and tag through PhotoBookAPI.createFeedback. Success closes the form with
 * RESULT_OK; failure only shows the server's message and leaves the form open for another try.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * Feedback form: name, email and message, sent as a support request with the subject, priority,
 * order id and tag the caller put in the intent.
 */
public class FeedbackQuestionActivity extends FBYActivity {

    private EditText nameEdit;
    private EditText emailEdit;
    private EditText messageEdit;
    /**
     * Kept in a field because the API callbacks, not submit, dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_feedback_question);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        // An empty or missing "title" falls back to the default feedback title.
        setTitle(TextUtils.isEmpty(title) ? CountryLocale.getString(R.string.TXT_FEEDBACKQUESTION_TITLE) : title);

        nameEdit = (EditText) findViewById(R.id.edt_name);
        emailEdit = (EditText) findViewById(R.id.edt_email);
        messageEdit = (EditText) findViewById(R.id.edt_message);
        if (Account.hasLogin()) {
            // Trimming removes the joining space when one name part is empty, e.g. "Ana" and ""
            // give "Ana".
            nameEdit.setText((Account.getAccountFirstName() + " " + Account.getAccountLastName()).trim());
            emailEdit.setText(Account.getEmail());
        }
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String email = emailEdit.getText().toString().trim();
        String message = messageEdit.getText().toString().trim();
        // Only email and message are required; a blank name is still sent, as an empty string.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(message)) {
            SafeToast.makeText(this, R.string.DLG_TEXT_REQUIRE_FIELDS_FEEDBACK, Toast.LENGTH_SHORT).show();
            return;
        }
        // Contact us names the order "orderId", the self-service compose page (SelfServiceHelper) "orderID".
        String orderId = getIntent().hasExtra("orderId") ? getIntent().getStringExtra("orderId") : getIntent().getStringExtra("orderID");
        progressDialog = ProgressDialog.show(this, "", CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        // The platform argument is always "Android"; the order id is null when the intent carries
        // neither key.
        PhotoBookAPI.getsInstance().createFeedback(nameEdit.getText().toString().trim(), email, message,
                getIntent().getStringExtra("subject"), getIntent().getStringExtra("priority"),
                orderId, "Android", getIntent().getStringExtra("tag"), null,
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        progressDialog.dismiss();
                        SafeToast.makeText(FeedbackQuestionActivity.this, R.string.DLG_TEXT_FEEDBACK_SENT, Toast.LENGTH_LONG).show();
                        // The result is set before finish, so the caller receives RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailed(JSONObject object) {
                        progressDialog.dismiss();
                        // A failure without a body shows an empty toast; the entered text stays in
                        // the fields.
                        SafeToast.makeText(FeedbackQuestionActivity.this, object == null ? "" : object.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Adds one radio button per reason string from DeveloperPreferences, then on submit passes the
 * checked reason's text, the order id and the trimmed free text to
 * SelfServiceHelper.doCancelOrder.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrendait.R;

import org.json.JSONArray;

/**
 * Asks why the order ("orderId") is being cancelled, from the server's list of cancel reasons
 * plus an optional text, and then cancels it.
 */
public class FeedbackCancelOrderQuestionActivity extends FBYActivity {

    private RadioGroup reasonGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_feedback_cancel_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CountryLocale.getString(R.string.TXT_CANCEL_ORDER));

        reasonGroup = (RadioGroup) findViewById(R.id.cancel_reason_group);
        JSONArray reasons = DeveloperPreferences.getCancelReasons();
        // A null array leaves the group empty; the null check sits in the loop condition, so no
        // separate guard is needed.
        for (int i = 0; reasons != null && i < reasons.length(); i++) {
            // The buttons get no id here; RadioGroup gives generated ids to children added without
            // one, which getCheckedRadioButtonId depends on.
            RadioButton button = new RadioButton(this);
            button.setText(reasons.optString(i));
            reasonGroup.addView(button);
        }
        final EditText reasonText = (EditText) findViewById(R.id.edt_message);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked the id is -1 and findViewById returns null, so submit does
                // nothing and shows no message.
                RadioButton checked = (RadioButton) findViewById(reasonGroup.getCheckedRadioButtonId());
                if (checked == null) {
                    return;
                }
                String orderId = getIntent().getStringExtra("orderId");
                // The order id fills two arguments, "listCount" defaults to 0, and the optional
                // text may be an empty string after trimming.
                SelfServiceHelper.getInstance().doCancelOrder(FeedbackCancelOrderQuestionActivity.this, orderId,
                        getIntent().getIntExtra("listCount", 0), checked.getText().toString(), orderId,
                        reasonText.getText().toString().trim());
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

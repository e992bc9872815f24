/*
 * On create it logs the screen, shows a mail button, and asks PhotoBookAPI whether the chat id
 * from DeveloperPreferences is available, putting the answer in the status text. On destroy it
 * stores the current time if a stored flag allows.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * Live chat entry: reports the screen the chat was asked from, asks the server whether the chat
 * group is available, and offers mail instead. Leaving records the chat's finish time.
 */
public class FeedbackLiveChatActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_feedback_live_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CountryLocale.getString(R.string.contact_us));

        final TextView statusText = (TextView) findViewById(R.id.tv_message);
        findViewById(R.id.iv_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting the mail form drops this screen from the back stack,
                // and its onDestroy then records the finish time like any other exit.
                startActivity(new Intent(FeedbackLiveChatActivity.this, FeedbackMailActivity.class));
                finish();
            }
        });
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        // The screen index is looked up by this class's simple name.
        tracker.trackLiveChatScreen(tracker.getLiveChatScreenIndex(getClass().getSimpleName()));
        PhotoBookAPI.getsInstance().isLiveChatAvailable(DeveloperPreferences.getLiveChatId(), new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                statusText.setText(R.string.TXT_LIVE_CHAT_AVAILABLE);
            }

            @Override
            public void onFailed(JSONObject object) {
                statusText.setText(R.string.TXT_LIVE_CHAT_UNAVAILABLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The time is stored only while "livechat_last_finish_time_canset" is true (default
        // false); onDestroy also runs when the activity is recreated on a configuration change, so
        // the time is written then too.
        if (SecurePreferenceManager.instance().getBoolean("livechat_last_finish_time_canset", false)) {
            SecurePreferenceManager.instance().putLong("livechat_last_finish_time", System.currentTimeMillis());
        }
        super.onDestroy();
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

/*
 * Exists only to open the system share chooser with the app share message. Right after starting
 * it, the activity finishes, so it never stays on screen. Its static share method is also used by
 * the invite screen.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrendait.R;

/**
 * Tell a friend: offers the system share sheet with the app's share link, then closes.
 */
public class WDShareActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish runs straight after the chooser is started; the chooser is a separate activity,
        // so it stays open.
        share(this, String.format(CountryLocale.getString(R.string.TXT_SHARE_APP_MESSAGE), DeveloperPreferences.getInviteAndEarnRule(false)));
        finish();
    }

    /**
     * Package-private so the invite fragment can reuse it. createChooser shows the picker every
     * time instead of a remembered default app.
     */
    static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, CountryLocale.getString(R.string.navigate_share)));
    }

    @Override
    protected void release() {
    }
}

package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInSetup;

/**
 * Help from the drawer: Contact us, a question about an order, the form. An empty message is
 * refused on the spot; a message is sent to the server (site.create_feedback) and thanked. The
 * live chat asks the server for its chat group (livechat.get_group_detail) and says it is online.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void contactUsFormRefusesAnEmptyMessageAndThanksForASentOne() throws Exception {
        StandInSetup.startAndPointApp();
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        PurpleRainApp app = PurpleRainApp.getLastInstance();
        app.getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
        ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(home.get()).clearNextStartedActivities();

        home.get().findViewById(R.id.menu_contactus_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.get().findViewById(R.id.contactUsQuestionContainer)
                .findViewWithTag(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM).performClick();
        Intent form = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(FeedbackQuestionActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Order Problem", form.getStringExtra("subject"));
        ActivityController<FeedbackQuestionActivity> screen = Robolectric.buildActivity(FeedbackQuestionActivity.class, form).setup();
        FeedbackQuestionActivity feedback = screen.get();

        ((EditText) feedback.findViewById(R.id.edt_email)).setText("ann@example.com");
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FEEDBACK), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.edt_message)).setText("The cover of my book is creased.");
        feedback.findViewById(R.id.btn_submit).performClick();
        await(feedback::isFinishing);
        assertEquals(app.getString(R.string.DLG_TEXT_FEEDBACK_SENT), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void liveChatFindsItsGroupOnline() throws Exception {
        // The country the app's start sets (this build serves Italy alone).
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        StandInSetup.startAndPointApp();
        // As the help sheet opens the feedback entry; its chat button opens the live chat.
        Intent entry = new Intent(PurpleRainApp.getLastInstance(), FeedbackInitScreenActivity.class)
                .putExtra("is_popup_from_livehelp", true);
        ActivityController<FeedbackInitScreenActivity> init = Robolectric.buildActivity(FeedbackInitScreenActivity.class, entry).setup();
        init.get().findViewById(R.id.iv_chat).performClick();
        Intent chat = shadowOf(init.get()).getNextStartedActivity();
        ActivityController<FeedbackLiveChatActivity> screen = Robolectric.buildActivity(FeedbackLiveChatActivity.class, chat).setup();
        TextView status = screen.get().findViewById(R.id.tv_message);
        String online = PurpleRainApp.getLastInstance().getString(R.string.TXT_LIVE_CHAT_AVAILABLE);
        await(() -> online.contentEquals(status.getText()));
        assertTrue(status.isShown());
        screen.pause().stop().destroy();
        init.pause().stop().destroy();
    }
}

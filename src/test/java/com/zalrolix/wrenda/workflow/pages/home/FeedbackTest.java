/*
 * Each test drives screens one after another: a click makes the current activity queue an intent,
 * the test reads it with getNextStartedActivity, builds the next activity from it with
 * Robolectric, and destroys all of them in reverse order at the end. Server replies arrive
 * asynchronously, so await repeatedly runs the main looper until a condition holds. home() is the
 * shared entry point for the first two tests: it prepares the app and opens the Contact us panel
 * on the start screen. The country list test needs neither the server nor home().
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetFragment;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.Country;
import com.zalrolix.wrendait.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInSetup;

/**
 * Help from the drawer, with the live chat the server's preferences switch on
 * (switch_enable_livechat): Contact us, a question about an order, the choice of mail or chat, the
 * form. An empty message is refused on the spot; a message is sent to the server
 * (site.create_feedback) and thanked. The help sheet's live help opens the chat, which asks the
 * server for its chat group (livechat.get_group_detail) and says it is online. The settings'
 * country list with a trailing hint opens with a row for each entry.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Checks the condition before each round and returns without idling if it already holds.
     * Otherwise it runs pending main-looper work and sleeps 10 ms so other threads get time, then
     * checks again.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 15-second limit makes a reply that never comes fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    /** The start screen of a returning user, once the server's preferences have come. */
    private static ActivityController<StartActivity> home() throws Exception {
        // Server setup and both preference flags are done before setup(), so they are in place
        // when StartActivity is created.
        StandInSetup.startAndPointApp();
        SecurePreferenceManager.instance().putBoolean("welcome_done", true);
        PurpleRainApp.getLastInstance().getSharedPreferences("StartLicenseAcceptMark", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
        ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class).setup();
        // Each round advances the main looper's clock by 100 ms, so delayed posts run as well as
        // immediate ones. The loop stops once DeveloperPreferences reports ready.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return DeveloperPreferences.isReady();
        });
        // Drops the activities queued during start-up, so each test's first getNextStartedActivity
        // returns the screen its own click opened.
        shadowOf(home.get()).clearNextStartedActivities();
        home.get().findViewById(R.id.menu_contactus_layout).performClick();
        // Advances the clock one second so everything the menu click posted has run before the
        // caller looks for the question views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return home;
    }

    @Test
    public void contactUsFormRefusesAnEmptyMessageAndThanksForASentOne() throws Exception {
        PurpleRainApp app = PurpleRainApp.getLastInstance();
        ActivityController<StartActivity> home = home();
        // The questions are found by a tag equal to the string resource id of their text.
        home.get().findViewById(R.id.contactUsQuestionContainer)
                .findViewWithTag(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM).performClick();
        Intent entry = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(FeedbackInitScreenActivity.class.getName(), entry.getComponent().getClassName());
        ActivityController<FeedbackInitScreenActivity> choice = Robolectric.buildActivity(FeedbackInitScreenActivity.class, entry).setup();
        choice.get().findViewById(R.id.iv_mail).performClick();
        Intent form = shadowOf(choice.get()).getNextStartedActivity();
        assertEquals(FeedbackMailActivity.class.getName(), form.getComponent().getClassName());
        // The photo book problem question arrives at the form with the subject "Order Problem".
        assertEquals("Order Problem", form.getStringExtra("subject"));
        ActivityController<FeedbackMailActivity> screen = Robolectric.buildActivity(FeedbackMailActivity.class, form).setup();
        FeedbackQuestionActivity feedback = screen.get();

        ((EditText) feedback.findViewById(R.id.edt_email)).setText("ann@example.com");
        // Only the address is filled in at this point. Submitting shows the required-fields toast
        // and leaves the form open.
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FEEDBACK), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.edt_message)).setText("The cover of my book is creased.");
        feedback.findViewById(R.id.btn_submit).performClick();
        // With a message, the send goes to the server, and the form finishes only after the reply.
        // That is why the test polls instead of asserting at once.
        await(feedback::isFinishing);
        assertEquals(app.getString(R.string.DLG_TEXT_FEEDBACK_SENT), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        choice.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void helpSheetsLiveHelpFindsTheChatGroupOnline() throws Exception {
        // Contact us' question about changing an order asks a signed-out user to sign in; the sign-in
        // screen's help button opens the help sheet.
        ActivityController<StartActivity> home = home();
        home.get().findViewById(R.id.contactUsQuestionContainer)
                .findViewWithTag(R.string.CONTACT_US_CHANGE_ORDER).performClick();
        ActivityController<SigninActivity> signIn =
                Robolectric.buildActivity(SigninActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        // Clicks the option menu's live chat item. The following idle lets the fragment
        // transaction run, so the help sheet can be found under the tag "tag".
        shadowOf(signIn.get()).clickMenuItem(FBYActivity.OPTIONMENU_LIVECHAT);
        shadowOf(Looper.getMainLooper()).idle();
        HelpBottomSheetFragment sheet = (HelpBottomSheetFragment) signIn.get().getSupportFragmentManager().findFragmentByTag("tag");
        View liveHelp = sheet.getView().findViewById(R.id.live_help);
        // isShown holds only if the view and all its parents are visible, so this confirms the
        // server's preference turned live help on.
        assertTrue(liveHelp.isShown());
        liveHelp.performClick();
        Intent entry = shadowOf(signIn.get()).getNextStartedActivity();
        ActivityController<FeedbackInitScreenActivity> init = Robolectric.buildActivity(FeedbackInitScreenActivity.class, entry).setup();
        init.get().findViewById(R.id.iv_chat).performClick();
        Intent chat = shadowOf(init.get()).getNextStartedActivity();
        ActivityController<FeedbackLiveChatActivity> screen = Robolectric.buildActivity(FeedbackLiveChatActivity.class, chat).setup();
        TextView status = screen.get().findViewById(R.id.tv_message);
        String online = PurpleRainApp.getLastInstance().getString(R.string.TXT_LIVE_CHAT_AVAILABLE);
        // getText returns a CharSequence, hence contentEquals. The status shows the online text
        // only after the chat group reply has been handled.
        await(() -> online.contentEquals(status.getText()));
        assertTrue(status.isShown());
        screen.pause().stop().destroy();
        init.pause().stop().destroy();
        signIn.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void countryListWithAHintOpensWithARowForEachEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // Runs without home(), against the bare application context.
        ShippingAddressSpinnerAdapter adapter = new ShippingAddressSpinnerAdapter(context, R.layout.sp_item_edit_text,
                Country.CountryList("Country"), new Spinner(context));
        ListView list = new ListView(context);
        int rows = adapter.getCount();
        for (int i = 0; i < rows; i++) {
            // A null convertView makes every row be built fresh, with a ListView as its parent.
            assertNotNull(adapter.getDropDownView(i, null, list));
        }
        // The count is read again after every drop-down row has been built, to show that building
        // the rows leaves the count unchanged.
        assertEquals(rows, adapter.getCount());
    }
}

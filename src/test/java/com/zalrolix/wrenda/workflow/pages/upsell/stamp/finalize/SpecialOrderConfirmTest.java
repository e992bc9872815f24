package com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.PayOrderInfo;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.ActionBar;

import stubs.server.StandInSetup;

/**
 * The holiday card and self-inking stamp confirmation pages, opened with the extras their
 * callers send: one order is read from the intent, a later page of several from the order list.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialOrderConfirmTest {

    /**
     * One stamp order response. The later-page test copies it with its orderID "ST1" replaced, so
     * every copy shares the thank-you text and the total of 19.5.
     */
    private static final String STAMP = "{\"orderInfo\":{\"orderID\":\"ST1\",\"thank_you\":\"Thanks\",\"total\":19.5}}";

    @Before
    public void setUp() throws Exception {
        StandInSetup.startAndPointApp();
        // OrderManager is a singleton, so its list keeps orders from one test to the next unless
        // it is cleared here. Without this, the later-page test would count orders left by an
        // earlier test in its "of N".
        OrderManager.getInstance().getOrderInfoList().clear();
    }

    /**
     * The index is zero-based. The later-page test passes 1 and expects "Order 2 of 2", while the
     * single order passes 0.
     */
    private Intent intent(Class<?> c, String json, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
        intent.putExtra("orderInfo", json);
        intent.putExtra("INTENT_PAGE_INDEX", index);
        return intent;
    }

    @Test
    public void singleOrderIsReadFromTheIntentUnderTheToolbarTitle() {
        String json = "{\"orderInfo\":{\"orderID\":\"HC1\",\"items\":[{\"qty\":2,\"description\":\"Card\",\"amount\":9.5}]}}";
        PBHolidayCardOrderConfirmActivity activity = Robolectric.buildActivity(PBHolidayCardOrderConfirmActivity.class,
                intent(PBHolidayCardOrderConfirmActivity.class, json, 0)).setup().get();

        assertEquals("Order Confirmation", ((TextView) activity.findViewById(R.id.home_subtitle)).getText().toString());
        // With index 0 and one order, the page shows no up arrow, so the DISPLAY_HOME_AS_UP bit
        // must be clear.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The order lines sit two levels into the view under R.id.frag: its first child, then that
        // child's first child. A change in the nesting of that layout breaks this lookup.
        ViewGroup lines = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.frag)).getChildAt(0)).getChildAt(0);
        // The order id HC1 comes from the intent's JSON and is shown with a "# " prefix.
        assertEquals("# HC1", ((TextView) lines.getChildAt(0)).getText().toString());
    }

    @Test
    public void laterPageOfSeveralShowsItsPositionAndTheUpArrow() throws Exception {
        // Two orders, ST0 then ST1: the list size of 2 gives "of 2", and the intent's index 1
        // picks ST1 as order 2.
        for (String id : new String[] {"ST0", "ST1"}) {
            OrderManager.OrderInfo info = new OrderManager.OrderInfo();
            PayOrderInfo pay = new PayOrderInfo();
            // The summary is parsed from the same JSON that setResult stores, so both agree on the
            // order id.
            PayOrderInfo.convertPayResponseToOrderInfo(new JSONObject(STAMP.replace("ST1", id)), pay);
            info.setSelfInkingStamp(true);
            info.setInkStampSummary(pay);
            info.setResult(STAMP.replace("ST1", id));
            OrderManager.getInstance().addOrderInfo(info);
        }
        PBSelfInkStampOrderConfirmActivity activity = Robolectric.buildActivity(PBSelfInkStampOrderConfirmActivity.class,
                intent(PBSelfInkStampOrderConfirmActivity.class, STAMP, 1)).setup().get();

        assertEquals("Order 2 of 2", ((TextView) activity.findViewById(R.id.home_subtitle)).getText().toString());
        assertNotEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}

/*
 * Shows one confirmation page per placed order and chains the pages together. Each page reads its
 * index from the intent. When the order manager's shared list holds more than one order, the page
 * takes its summary from that list; otherwise it parses the JSON string passed in. The size of
 * that shared list decides the title, the menu label and where navigation goes. The next or done
 * action opens the matching confirm screen for the following order, or goes home after the last
 * one.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkStampConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.PayOrderInfo;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.tools.HomeActivitySwitcher;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrendait.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PBSelfInkStampOrderConfirmActivity extends MDSelfInkStampConfirmActivity {
    /**
     * Starts at index 0, the first order.
     */
    public static void actionStart(Activity context, String orderInfo) {
        actionStart(context, orderInfo, 0);
    }

    /**
     * Any exception while starting is printed and swallowed, so the caller carries on without the
     * screen opening.
     */
    public static void actionStart(Activity context, String orderInfo, int orderIndex) {
        try {
            Intent intent = new Intent(context, PBSelfInkStampOrderConfirmActivity.class);
            intent.putExtra("orderInfo", orderInfo);
            intent.putExtra("INTENT_PAGE_INDEX", orderIndex);
            intent.addCategory("android.intent.category.DEFAULT");
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initOrderIndex() {
        // Defaults to 0 when the extra is missing.
        orderIndex = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
        LinkedList<OrderManager.OrderInfo> allOrderInfoList = OrderManager.getInstance().getOrderInfoList();
        // With several orders the title shows a 1-based position out of the total; for example,
        // index 1 in a list of 3 gives 2 and 3.
        if (allOrderInfoList != null && allOrderInfoList.size() > 1) {
            this.setTitle(String.format(CountryLocale.getString(R.string.TXT_HC_CONFIRM_TITLE), Integer.valueOf(orderIndex + 1), Integer.valueOf(allOrderInfoList.size())));
            String mOrderString = allOrderInfoList.get(orderIndex).getResult();
            // Here the summary comes from the stored order, not from the orderInfo extra.
            payOrderInfo = (allOrderInfoList.get(orderIndex).getInkStampSummary());
            // Only pages after the first show the up button.
            if (orderIndex > 0) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // Zero or one order: falls back to parsing the JSON string passed in the intent.
            this.setTitle(CountryLocale.getString(R.string.title_activity_orderconfirm));
            String mOrderString = this.getIntent().getStringExtra("orderInfo");
            // With an empty or missing string, payOrderInfo is not assigned here.
            if (!TextUtils.isEmpty(mOrderString)) {
                payOrderInfo = new PayOrderInfo();
                try {
                    JSONObject jsonObject = new JSONObject(mOrderString);
                    PayOrderInfo.convertPayResponseToOrderInfo(jsonObject, payOrderInfo);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void createOptionsMenu(Menu menu) {
        // Next while more orders follow this one; for example, index 0 of 2 shows Next and index 1
        // of 2 shows Done.
        if (orderIndex + 1 < OrderManager.getInstance().getOrderInfoList().size()) {
            NavigationHelper.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
        } else {
            NavigationHelper.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    @Override
    protected void navigateToNext() {
        if (orderIndex + 1 < OrderManager.getInstance().getOrderInfoList().size()) {
            OrderManager.OrderInfo nextOrderInfo = OrderManager.getInstance().getOrderInfoList().get(orderIndex + 1);
            // Picks the screen by the next order's type: holiday card, stamp (passing its stored
            // result string as the order info), or the general confirm screen, which gets only the
            // index.
            if (nextOrderInfo.isHolidayCard()) {
                PBHolidayCardOrderConfirmActivity.actionStart(this, nextOrderInfo, orderIndex + 1);
            } else if (nextOrderInfo.isSelfInkingStamp()) {
                actionStart(this, nextOrderInfo.getResult(), orderIndex + 1);
            } else {
                Intent intent = new Intent(this, OrderConfirmActivity.class);
                intent.putExtra("INTENT_PAGE_INDEX", orderIndex + 1);
                intent.addCategory("android.intent.category.DEFAULT");
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        } else {
            // After the last order, returns to the home screen.
            HomeActivitySwitcher.switchToHomeActivity(this);
        }
    }
}

/*
 * Order-confirmation page for holiday-card orders that steps through the orders held in
 * OrderManager. A page index travels in the intent. When there are several orders, each page takes
 * its summary from the list at that index. With a single order, the summary is rebuilt from the
 * payment-result JSON in the intent. The menu button and navigateToNext use the same index check:
 * a holiday-card order opens this activity again, any other order opens the generic confirmation
 * screen, and after the last order the cart is cleared and the app returns home.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.HomeActivitySwitcher;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrendait.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PBHolidayCardOrderConfirmActivity extends MDHolidayCardConfirmActivity {
	
	public static void actionStart(Activity activity, OrderManager.OrderInfo orderInfo) {
		// Page index 0 is the first order in the list.
		actionStart(activity, orderInfo, 0);
	}
	
	public static void actionStart(Activity activity, OrderManager.OrderInfo orderInfo, int index) {
		Intent intent = new Intent(activity, PBHolidayCardOrderConfirmActivity.class);
		intent.putExtra("orderInfo", orderInfo.getResult());
		intent.putExtra("INTENT_PAGE_INDEX", index);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}
	
	@Override
	protected void initHolidayOrderIndex() {
		pageIndex = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
		
		LinkedList<OrderManager.OrderInfo> orderInfoArrayList = OrderManager.getInstance().getOrderInfoList();
		// Multi-order mode applies only when the list holds two or more orders. Otherwise the
		// summary must come from the intent's JSON.
		if(orderInfoArrayList != null && orderInfoArrayList.size() > 1){
			// The title shows a 1-based position. For example, pageIndex 0 with 3 orders formats
			// the title with 1 and 3.
			setTitle(String.format(CountryLocale.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, orderInfoArrayList.size()));
			
			orderInfoArrayList.get(pageIndex).getResult();
			holidayCardSummary = orderInfoArrayList.get(pageIndex).getHolidayCardSummary();
			
			// The up arrow appears from the second page on, so the first page gets no up
			// navigation.
			if (pageIndex > 0) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

		}else{
			setTitle(CountryLocale.getString(R.string.title_activity_orderconfirm));
			
			String json = getIntent().getStringExtra("orderInfo");
			
			// An empty or missing JSON extra leaves holidayCardSummary untouched by this method.
			// If parsing fails, the stack trace is printed and the summary may be only partly
			// filled.
			if (!TextUtils.isEmpty(json)){
				holidayCardSummary = new MDHolidayCardSummary();
				try {
					MDHolidayCardSummary.convertPayResponseToOrderInfo(new JSONObject(json), holidayCardSummary);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void createOptionsMenu(Menu menu) {
		// The menu shows Next while a later order exists, and Done otherwise. For example, with 3
		// orders, pages 0 and 1 show Next and page 2 shows Done. A single order (index 0, size 1)
		// shows Done.
		if((pageIndex+1) < OrderManager.getInstance().getOrderInfoList().size()){
			NavigationHelper.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
		}else{
			NavigationHelper.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
		}
	}
	
	@Override
	protected void navigateToNext() {
		if((pageIndex + 1) < OrderManager.getInstance().getOrderInfoList().size()){
			OrderManager.OrderInfo orderInfo = OrderManager.getInstance().getOrderInfoList().get(pageIndex + 1);
			// Holiday-card orders carry their result JSON to this activity. Other orders get only
			// the index and open the generic confirmation screen.
			if(orderInfo.isHolidayCard()){
				Intent intent = new Intent(this, PBHolidayCardOrderConfirmActivity.class);
				intent.putExtra("orderInfo", orderInfo.getResult());
				intent.putExtra("INTENT_PAGE_INDEX", (pageIndex + 1));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}else{
				Intent intent = new Intent(this, OrderConfirmActivity.class);
				intent.putExtra("INTENT_PAGE_INDEX", (pageIndex + 1));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			}
		}else{
			// After the last page the cart is cleared with the OrderConfirm_Done type before the
			// app switches to the home activity.
			PBCart.getInstance().clear(PBCart.OrderClearType.OrderConfirm_Done);
			HomeActivitySwitcher.switchToHomeActivity(this);
		}
	}
	
}

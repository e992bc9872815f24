package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.HomeActivitySwitcher;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.OrderConfirmSpringboardHandler;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringboardStatusController;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartFragment;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampOrderConfirmActivity;
import com.zalrolix.wrendait.R;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Confirmation of a paid order: thank-you text, order number, the ordered items with the totals
 * and the shipping estimate. With several orders (an order and its upsells) each has its own page,
 * INTENT_PAGE_INDEX, and the menu goes on to the next page; Done clears the cart and goes home.
 */
public class OrderConfirmActivity extends FBYActivity {

	protected int pageIndex = 0;
	protected CartSummary orderSummary;
	protected String orderInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);

		pageIndex = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
		LinkedList<OrderManager.OrderInfo> orderList = OrderManager.getInstance().getOrderInfoList();
		// With several orders each page shows the stored order of its index, e.g. "2 of 3";
		// otherwise the order comes with the intent.
		if (orderList != null && orderList.size() > 1 && pageIndex < orderList.size()) {
			setTitle(String.format(CountryLocale.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, orderList.size()));
			orderInfo = orderList.get(pageIndex).getResult();
			orderSummary = orderList.get(pageIndex).getOrderinfo();
			if (pageIndex > 0 && getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} else {
			setTitle(CountryLocale.getString(R.string.title_activity_orderconfirm));
			orderInfo = getIntent().getStringExtra("orderInfo");
			Serializable obj = getIntent().getSerializableExtra("OrderSummary");
			if (obj instanceof CartSummary) {
				orderSummary = (CartSummary) obj;
			}
		}
		if (orderSummary == null && !TextUtils.isEmpty(orderInfo)) {
			orderSummary = new CartSummary();
			try {
				CartSummary.convertResponseToOrderInfo(new JSONObject(orderInfo), orderSummary);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		showOrder();

		ViewGroup springboard = (ViewGroup) findViewById(R.id.springboard_order_confirm);
		if (springboard != null) {
			SpringboardStatusController.create(new OrderConfirmSpringboardHandler(springboard)).freshViewStatus();
		}
	}

	protected void showOrder() {
		CartSummary summary = orderSummary;
		if (summary == null) {
			return;
		}
		setLine(R.id.txt_order_complete_title, summary.orderCompleteTitle);
		setLine(R.id.txt_order_complete_message, summary.orderCompleteMessage);
		setLine(R.id.txt_order_number, TextUtils.isEmpty(summary.orderId) ? null : "# " + summary.orderId);

		LinearLayout items = (LinearLayout) findViewById(R.id.order_items);
		if (ShoppingCartFragment.isMyDeals(summary)) {
			items.addView(ShoppingCartFragment.myDealsLines(this, summary, true));
		} else if (PAProductManager.getInstance().isFP() || summary.books.isEmpty()) {
			items.addView(CartSummary.convertResponseToLinearLayout(this, summary.cartItemsByKey, false, true));
		} else {
			items.addView(CartSummary.convertResponseToLinearLayout(this, summary.books));
		}

		setLine(R.id.lblSubtotal, CountryLocale.getRegionPrice(summary.subtotal));
		setLine(R.id.lblShipping, Math.abs(summary.shipping) <= 0.0001f ? CountryLocale.getString(R.string.strFREE) : CountryLocale.getRegionPrice(summary.shipping));
		setLine(R.id.lblTax, CountryLocale.getRegionPrice(summary.tax));
		float discount = CartSummary.getDisocunt(summary);
		findViewById(R.id.layout_discount).setVisibility(summary.originalTotal - summary.total < 0.001f || discount < 0.001f ? View.GONE : View.VISIBLE);
		setLine(R.id.lblDiscounttotal, "-" + CountryLocale.getRegionPrice(discount));
		setLine(R.id.lblGrandtotal, CountryLocale.getRegionPrice(summary.total));
		setLine(R.id.txt_shipping_info, summary.shippingInfo.shippingName + " " + summary.shippingInfo.minDays + " - " + summary.shippingInfo.maxDays);
	}

	private void setLine(int id, String text) {
		TextView view = (TextView) findViewById(id);
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	protected boolean hasNextOrder() {
		LinkedList<OrderManager.OrderInfo> orderList = OrderManager.getInstance().getOrderInfoList();
		return orderList != null && pageIndex + 1 < orderList.size();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		NavigationHelper.CommonMenuCreation(menu, hasNextOrder() ? R.string.TXT_NEXT : R.string.TXT_DONE, -1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			navigateToNext();
		}
		return true;
	}

	/**
	 * The confirmation is not left backwards into the paid checkout: the first page closes the
	 * order like Done.
	 */
	@Override
	public void onBackPressed() {
		if (pageIndex > 0) {
			super.onBackPressed();
		} else {
			navigateToNext();
		}
	}

	protected void navigateToNext() {
		if (hasNextOrder()) {
			OrderManager.OrderInfo next = OrderManager.getInstance().getOrderInfoList().get(pageIndex + 1);
			if (next.isHolidayCard()) {
				PBHolidayCardOrderConfirmActivity.actionStart(this, next, pageIndex + 1);
			} else if (next.isSelfInkingStamp()) {
				PBSelfInkStampOrderConfirmActivity.actionStart(this, next.getResult(), pageIndex + 1);
			} else {
				Intent intent = new Intent(this, OrderConfirmActivity.class);
				intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			}
		} else {
			onOrderDone();
		}
	}

	protected void onOrderDone() {
		PBCart.getInstance().clear(PBCart.OrderClearType.OrderConfirm_Done);
		HomeActivitySwitcher.switchToHomeActivity(this);
		finish();
	}

	@Override
	protected void release() {
	}
}

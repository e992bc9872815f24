/*
 * Builds its view in code: a padded vertical list inside a ScrollView, added to the frag container
 * of the shared cart layout. The subclass sets orderIndex and payOrderInfo in initOrderIndex, and
 * each order field then becomes one text line; blank fields are skipped. The options menu is
 * always shown, and every item except up leads to navigateToNext.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.PayOrderInfo;

/**
 * Order confirmation of a self-inking stamp order. The subclass picks the order (orderIndex and
 * payOrderInfo) and what the menu item does; this screen lists the order.
 */
public abstract class MDSelfInkStampConfirmActivity extends MDActivity {

	protected int orderIndex = 0;
	protected PayOrderInfo payOrderInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView scrollView = new ScrollView(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = CommonUtils.dipToPixels(this, 16);
		content.setPadding(padding, padding, padding, padding);
		scrollView.addView(content);
		setContentView(AppResources.Layout2.md_activity_shoppingcart);
		((ViewGroup) findViewById(AppResources.Id.frag)).addView(scrollView);

		// initOrderIndex has to set payOrderInfo before showOrder runs; if it is still null, the
		// list stays empty.
		initOrderIndex();
		showOrder(content);
	}

	private void showOrder(LinearLayout content) {
		PayOrderInfo order = payOrderInfo;
		if (order == null) {
			return;
		}
		addLine(content, order.thankYou);
		// An empty order id yields null here, which addLine drops, so no bare "# " line appears.
		addLine(content, TextUtils.isEmpty(order.orderId) ? null : "# " + order.orderId);
		// The item line needs a positive quantity, and a null description becomes an empty string.
		// For example, qty 2 with no description gives "2 x " followed by two spaces and the
		// price.
		if (order.lineItem != null && order.lineItem.qty > 0) {
			addLine(content, order.lineItem.qty + " x " + (order.lineItem.description != null ? order.lineItem.description : "")
					+ "  " + CountryUtils.getRegionPrice(order.lineItem.amount));
		}
		addLine(content, "Subtotal  " + CountryUtils.getRegionPrice(order.subtotal));
		addLine(content, "Shipping  " + CountryUtils.getRegionPrice(order.shipping));
		addLine(content, "Tax  " + CountryUtils.getRegionPrice(order.tax));
		addLine(content, "Total  " + CountryUtils.getRegionPrice(order.total));
		addLine(content, order.captionShipping);
		addLine(content, order.captionEstBusinessDays);
	}

	private void addLine(LinearLayout content, String text) {
		// Null or empty text adds no view, so missing optional fields leave no blank rows.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		TextView textView = new TextView(this);
		textView.setText(text);
		content.addView(textView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		createOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			// Any menu item that is not the up arrow is treated as the forward action.
			navigateToNext();
		}
		return true;
	}

	protected abstract void initOrderIndex();

	protected abstract void createOptionsMenu(Menu menu);

	protected abstract void navigateToNext();
}

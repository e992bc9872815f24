/*
 * Shows a holiday card order confirmation built in code. onCreate puts a padded vertical list
 * inside a scroll view within the shopping cart layout's frag container. It then has the subclass
 * fill pageIndex and holidayCardSummary through initHolidayOrderIndex, and writes one TextView per
 * non-empty fact. The subclass builds the menu; the home item goes back and any other item calls
 * navigateToNext.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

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
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummaryItem;

/**
 * Order confirmation of a holiday card order. The subclass picks the order (pageIndex and
 * holidayCardSummary) and what the menu item does; this screen lists the order.
 */
public abstract class MDHolidayCardConfirmActivity extends MDActivity {

	/**
	 * Stays 0 unless the subclass sets it in initHolidayOrderIndex.
	 */
	protected int pageIndex = 0;
	protected MDHolidayCardSummary holidayCardSummary;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView scrollView = new ScrollView(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = CommonUtils.dipToPixels(this, 16);
		content.setPadding(padding, padding, padding, padding);
		scrollView.addView(content);
		// setContentView must come before findViewById, or the frag container lookup has no layout
		// to search.
		setContentView(AppResources.Layout2.md_activity_shoppingcart);
		((ViewGroup) findViewById(AppResources.Id.frag)).addView(scrollView);

		// Must run before showSummary, because a holidayCardSummary still null at that point
		// leaves the list empty.
		initHolidayOrderIndex();
		showSummary(content);
	}

	/**
	 * One line per fact: thank-you text, order number, each item, then the totals.
	 */
	private void showSummary(LinearLayout content) {
		MDHolidayCardSummary summary = holidayCardSummary;
		if (summary == null) {
			return;
		}
		addLine(content, summary.thank_you_info);
		// An orderID of "123" becomes "# 123"; an empty or null one yields null, which addLine
		// skips.
		addLine(content, TextUtils.isEmpty(summary.orderID) ? null : "# " + summary.orderID);
		for (MDHolidayCardSummaryItem item : summary.items) {
			// A null description is replaced by an empty string, so the line never shows the word
			// null.
			addLine(content, item.item_qty + " x " + (item.item_description != null ? item.item_description : "")
					+ "  " + CountryUtils.getRegionPrice(item.item_amount));
		}
		addLine(content, "Subtotal  " + CountryUtils.getRegionPrice(summary.subtotal));
		addLine(content, "Shipping  " + CountryUtils.getRegionPrice(summary.shipping));
		addLine(content, "Tax  " + CountryUtils.getRegionPrice(summary.tax));
		addLine(content, "Total  " + CountryUtils.getRegionPrice(summary.total));
		addLine(content, summary.caption_shipping);
		addLine(content, summary.caption_est_business_days);
	}

	private void addLine(LinearLayout content, String text) {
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
		// Returning true displays the menu even when the subclass adds no items.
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

	protected abstract void initHolidayOrderIndex();

	protected abstract void createOptionsMenu(Menu menu);

	protected abstract void navigateToNext();
}

/*
 * Sets up the holiday card cart in a fixed order. It inflates the cart layout, has the subclass
 * build the fragment, and sets up the up arrow and the title. It then has the subclass fill in an
 * address, and only after that places the fragment into the frag container. The up arrow uses the
 * same back handling as the system back key.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.common.CommonMenuUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;

/**
 * Holiday card cart screen: hosts the cart fragment the subclass makes, after the subclass has
 * made sure the cart has a shipping address.
 */
public abstract class MDHolidayCardShoppingCartActivity extends MDActivity {

	protected MDHolidayCardCartFragment shoppingCartFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout2.md_activity_shoppingcart);
		CommonMenuUtils.CommonSetActionbarIcon(this);

		shoppingCartFragment = createShoppingCartFragment();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(AppResources.DialogTextId.TITLE_UPSELL_SHOPPING_CART);

		// Runs before the fragment transaction is committed, so the subclass can fill the address
		// before the cart fragment is attached.
		putAddressIfEmpty();

		getSupportFragmentManager().beginTransaction().replace(AppResources.Id.frag, shoppingCartFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract MDHolidayCardCartFragment createShoppingCartFragment();

	protected abstract void putAddressIfEmpty();
}

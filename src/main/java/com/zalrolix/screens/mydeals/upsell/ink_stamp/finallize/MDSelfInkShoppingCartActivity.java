/*
 * Abstract screen that hosts a shopping cart fragment supplied by a subclass. In onCreate it sets
 * the layout, action bar icon, up arrow and title, asks the subclass for the fragment, and runs
 * the putAddressIfEmpty and removeFake1stLaunchPromoCode hooks. Only after those hooks does it
 * commit the fragment into the frag container. On every resume it passes the launching intent's
 * isNewUser flag to the fragment.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.CommonMenuUtils;
import com.zalrolix.screens.MDActivity;

public abstract class MDSelfInkShoppingCartActivity extends MDActivity {

	private ActionBar actionBar;

	/**
	 * Set in onCreate and dereferenced in onResume, so createFragment must not return null.
	 */
	ShoppingCartFragment2 shoppingCartFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout2.md_activity_shoppingcart);
		CommonMenuUtils.CommonSetActionbarIcon(this);
	
		shoppingCartFragment = createFragment();
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(AppResources.DialogTextId.TITLE_UPSELL_SHOPPING_CART);

		putAddressIfEmpty();
		
		removeFake1stLaunchPromoCode();
		
		// Both hooks above run before this commit, so they act before the fragment is attached;
		// replace swaps out any fragment already in the container.
		getSupportFragmentManager().beginTransaction().replace(AppResources.Id.frag, shoppingCartFragment).commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume, not only at creation, from the intent that getIntent returns at
		// that moment.
		shoppingCartFragment.setNewUserFlag(readNewUserExtra());
	}
	
	@Override
	protected void onPause() {
		// Called before super.onPause so the receiver is dropped while the activity is still in
		// its resumed state.
		unRegisterPromoOverlayReceiver();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The up arrow behaves like the back key; every other item returns false and is left to
		// other handlers.
		case android.R.id.home:
			onBackPressed();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Yields false when there is no intent, when the extra is absent, or when reading it throws;
	 * the value is logged in every case.
	 */
	private boolean readNewUserExtra(){
		boolean val = false;
		try {
			Intent i = getIntent();
			if(i != null){
				val = i.getBooleanExtra("isNewUser", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.d(MDSelfInkShoppingCartActivity.class.getSimpleName(), "isNewUser = " + val);
		return val;
	}
	
	// does nothing by default; subclasses may override
	protected void removeFake1stLaunchPromoCode() {
	}
	
	protected abstract ShoppingCartFragment2 createFragment();
	
	protected abstract void putAddressIfEmpty();
}

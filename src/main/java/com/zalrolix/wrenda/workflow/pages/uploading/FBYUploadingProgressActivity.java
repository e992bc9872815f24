package com.zalrolix.wrenda.workflow.pages.uploading;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.utilities.networking.PhotoBookUploadScheduler;
import com.zalrolix.wrenda.utilities.networking.UploadScheduler;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the upload state of every cart photo while the upload scheduler sends them. Once all are
 * uploaded it goes on to the cart: the photo book basket when "jumpTpShoppingBasket" asks for it
 * (not in the prints product), else the shopping cart.
 */
public class FBYUploadingProgressActivity extends FBYActivity {

	private static final long REFRESH_INTERVAL = 1000;

	private final Handler handler = new Handler();
	private ArrayAdapter<String> adapter;
	private TextView summaryView;
	private boolean jumpToShoppingBasket = false;

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.md_upload_progress_activity);
		setTitle(CountryLocale.getString(R.string.activity_uploading));
		jumpToShoppingBasket = getIntent().getBooleanExtra("jumpTpShoppingBasket", false);

		summaryView = (TextView) findViewById(R.id.text_sd_unmounted);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.listView_upload)).setAdapter(adapter);

		UploadScheduler.sharedInstance().start();
		if (SelfServiceCart.INSTANCE.isSelfService()) {
			PhotoBookUploadScheduler.sharedInstance().start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refreshTask);
	}

	private void refresh() {
		if (OrderManager.getInstance().isUploadAllDone()) {
			gotoCart();
			return;
		}
		List<PhotoItem> photos = OrderManager.getInstance().getAllPhotoItems();
		int uploaded = 0;
		adapter.clear();
		for (PhotoItem item : photos) {
			String state;
			if (item.isUploadCompleted()) {
				uploaded++;
				state = CountryLocale.getString(R.string.str_upload_completed);
			} else if (item.uploading) {
				state = CountryLocale.getString(R.string.str_waiting_uploading);
			} else {
				state = CountryLocale.getString(R.string.str_waiting_to_upload);
			}
			adapter.add(item.getItemID() + "  " + state);
		}
		summaryView.setText(uploaded + " / " + photos.size());
		handler.postDelayed(refreshTask, REFRESH_INTERVAL);
	}

	private void gotoCart() {
		Intent intent = new Intent();
		if (jumpToShoppingBasket && !PAProductManager.getInstance().isFP()) {
			intent.setClass(this, WDShoppingBasketActivity.class);
		} else {
			intent.setClass(this, ShoppingCartActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		finish();
	}

	@Override
	protected void release() {
		handler.removeCallbacks(refreshTask);
	}
}

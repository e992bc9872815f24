/*
 * Polls OrderManager once a second while resumed and lists every cart photo with its upload state.
 * onCreate builds the adapter and starts the upload schedulers. onResume starts the refresh loop
 * and onPause removes the pending tick, so nothing polls in the background. Each tick either
 * leaves for the cart once everything is uploaded, or rebuilds the list and counter and posts the
 * next tick. The intent flag picks the basket or the shopping cart, and the prints product always
 * goes to the shopping cart.
 */
package com.zalrolix.wrenda.workflow.pages.uploading;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoro.freeprints.OrderManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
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

	/**
	 * Milliseconds between two refreshes.
	 */
	private static final long REFRESH_INTERVAL = 1000;

	/**
	 * Created while the activity is constructed on the main thread, so posted refreshes run there
	 * and may touch views.
	 */
	private final Handler handler = new Handler();
	private ArrayAdapter<PhotoItem> adapter;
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
		// The extra key is spelled as it stands and must match what the sender puts in.
		jumpToShoppingBasket = getIntent().getBooleanExtra("jumpTpShoppingBasket", false);

		summaryView = (TextView) findViewById(R.id.text_sd_unmounted);
		adapter = new ArrayAdapter<PhotoItem>(this, R.layout.upload_progress_list_item_uploading, new ArrayList<PhotoItem>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when there is one; fillRow sets every view, so nothing
				// from the row's old photo remains.
				return fillRow(getItem(position), convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.upload_progress_list_item_uploading, parent, false));
			}
		};
		((ListView) findViewById(R.id.listView_upload)).setAdapter(adapter);

		// Both schedulers are started on every creation of this screen; the photo book uploads run
		// only in self-service mode.
		UploadScheduler.sharedInstance().start();
		if (SelfServiceCart.INSTANCE.isSelfService()) {
			PhotoBookUploadScheduler.sharedInstance().start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the polling loop; there is exactly one pending tick at a time, because onPause
		// removes it and each refresh posts the next one.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refreshTask);
	}

	private void refresh() {
		// Leaves without posting a new tick, so the loop ends here.
		if (OrderManager.getInstance().isUploadAllDone()) {
			gotoCart();
			return;
		}
		List<PhotoItem> photos = OrderManager.getInstance().getAllPhotoItems();
		int uploaded = 0;
		// The whole list is rebuilt each tick from OrderManager's current photos.
		adapter.clear();
		adapter.addAll(photos);
		for (PhotoItem item : photos) {
			if (item.isUploadCompleted()) {
				uploaded++;
			}
		}
		// For example, 3 of 10 photos uploaded shows "3 / 10".
		summaryView.setText(uploaded + " / " + photos.size());
		handler.postDelayed(refreshTask, REFRESH_INTERVAL);
	}

	/**
	 * Fills a row as MDUploadingProgressActivity's rows are filled: the photo's thumbnail, and
	 * "completed", "waiting" (below 1%), the progress bar while it uploads, or "failed" once the
	 * scheduler has stopped retrying it.
	 */
	private View fillRow(PhotoItem item, View row) {
		TextView status = (TextView) row.findViewById(R.id.upload_list_item_completed);
		ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.upload_list_item_progressbar);
		// A photo counts as failed only when it is not complete, has had more than one attempt and
		// is not uploading now. For example, attempts 2 with uploading false is failed, while
		// attempts 1 still reads as waiting.
		boolean failed = !item.isUploadCompleted() && item.uploadAttempts > 1 && !item.uploading;
		// Below 1% the bar stays hidden and "waiting" shows, so 0.005 shows the text and 0.02
		// shows the bar.
		boolean showsBar = !item.isUploadCompleted() && !failed && item.uploadProgress >= 0.01f;
		progressBar.setVisibility(showsBar ? View.VISIBLE : View.GONE);
		// Progress is a fraction, so 0.42 becomes 42 on the bar.
		progressBar.setProgress((int) (item.uploadProgress * 100));
		status.setVisibility(showsBar ? View.GONE : View.VISIBLE);
		status.setText(CountryLocale.getString(item.isUploadCompleted() ? R.string.str_upload_completed
				: failed ? R.string.TXT_UPLOADING_STATUS_FAILED : R.string.str_waiting_to_upload));
		ImageView thumb = (ImageView) row.findViewById(R.id.upload_list_item_thumbnail);
		thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// An empty preview falls back to the photo's own uri.
		ImageLoader.getInstance().displayImage(TextUtils.isEmpty(item.getPreview()) ? item.getUri() : item.getPreview(),
				thumb, PurpleRainApp.getThumbnailDisplayOptions(true));
		return row;
	}

	private void gotoCart() {
		Intent intent = new Intent();
		// The prints product always goes to the shopping cart, even when the basket was asked for.
		if (jumpToShoppingBasket && !PAProductManager.getInstance().isFP()) {
			intent.setClass(this, WDShoppingBasketActivity.class);
		} else {
			intent.setClass(this, ShoppingCartActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		// Finishing keeps this screen out of the back stack, so back from the cart does not return
		// to the upload list.
		finish();
	}

	@Override
	protected void release() {
		// Removes any pending tick so the handler no longer calls refresh on this activity.
		handler.removeCallbacks(refreshTask);
	}
}

/*
 * Polls the shared cart every half second while the screen is resumed. Each pass either finishes
 * with RESULT_OK and opens checkout through MyDealsNavigator, or rebuilds the list of distinct
 * photos to watch and posts itself again. The scheduler is started on each resume, and onPause
 * removes the pending poll so nothing runs in the background. Rows and shownPhotos are filled in
 * the same order, which lets a tap map its row position back to a photo.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.MyDealsNavigator;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.upload.PhotoUploadScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits for the holiday card photo uploads: of the "templateID" card when the extra is given,
 * else of every card in the cart. Shows each photo's progress and goes on to checkout once done.
 * A photo that failed twice waits for a tap on its row before it is tried again.
 */
public class MDHolidayCardUploadActivity extends MDActivity {

	private static final long POLL_MS = 500;

	private String templateID;
	private TextView statusView;
	private ArrayAdapter<String> adapter;
	/**
	 * Rebuilt on every poll; its order matches the adapter rows.
	 */
	private final List<MDHolidayCardCart.PhotoItem> shownPhotos = new ArrayList<MDHolidayCardCart.PhotoItem>();
	private final Handler handler = new Handler();
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			checkUploads();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout2.md_upload_progress_activity);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(AppResources.DialogTextId.activity_uploading);

		templateID = getIntent().getStringExtra("templateID");
		statusView = (TextView) findViewById(AppResources.Id.text_sd_unmounted);
		ListView listView = (ListView) findViewById(AppResources.Id.listView_upload);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MDHolidayCardCart.PhotoItem photo = shownPhotos.get(position);
				// Only rows whose uploadStatus is at least 2 respond to a tap; setting
				// manuelRetried makes the next poll show progress instead of the retry text.
				if (photo.uploadStatus >= 2) {
					photo.manuelRetried = true;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		PhotoUploadScheduler.sharedInstance().start();
		// Checked at once rather than after the first delay, so an upload that finished while the
		// screen was paused closes it immediately.
		checkUploads();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(poll);
		super.onPause();
	}

	private boolean isDone() {
		if (templateID != null) {
			return MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(templateID);
		}
		return MDHolidayCardCart.getInstance().isUploadAllDone();
	}

	private void checkUploads() {
		// Returning here also ends polling, since no new poll is posted.
		if (isDone()) {
			setResult(RESULT_OK);
			finish();
			MyDealsNavigator.myDealsCheckOut(false);
			return;
		}

		shownPhotos.clear();
		for (MDHolidayCardCart.CardItem item : MDHolidayCardCart.getInstance().getItems()) {
			MDHolidayCardCart.PhotoItem photo = item.getPhotoItem();
			// contains skips a photo shared by several cart items, so each photo gets one row.
			if (photo != null && !shownPhotos.contains(photo)
					&& (templateID == null || templateID.equals(item.getTemplateId()))) {
				shownPhotos.add(photo);
			}
		}

		boolean failed = false;
		adapter.clear();
		for (MDHolidayCardCart.PhotoItem photo : shownPhotos) {
			boolean waitsForRetry = photo.uploadStatus >= 2 && !photo.manuelRetried;
			failed |= waitsForRetry;
			String state = waitsForRetry ? getString(AppResources.DialogTextId.strRetry)
					: Math.round(photo.uploadProgress * 100) + "%";
			adapter.add(photo.itemName + "  " + state);
		}
		adapter.notifyDataSetChanged();
		// A single photo waiting for a tap switches the whole status line to the failed text.
		statusView.setText(failed ? AppResources.DialogTextId.TXT_UPLOADING_STATUS_FAILED : AppResources.DialogTextId.str_waiting_uploading);

		handler.postDelayed(poll, POLL_MS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

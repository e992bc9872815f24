package com.zalrolix.screens.mydeals.upsell.holidaycard.upload;

import android.os.Environment;

import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart.CardItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart.PhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoUploadScheduler {
	/**
	 * Created eagerly; the private constructor makes sharedInstance the only way to reach it.
	 */
	private static final PhotoUploadScheduler instance = new PhotoUploadScheduler();

	/**
	 * Both this and timerTask are null while stopped, and start treats both being set as already
	 * running.
	 */
	private Timer timer = null;

	private TimerTask timerTask = null;

	public static PhotoUploadScheduler sharedInstance() {
		return instance;
	}

	private PhotoUploadScheduler() {
	}

	/**
	 * Queues server photos with uploadStatus 0 whose timestampForUpload is more than deltaFrom ms
	 * in the past; the timer passes deltaFrom 0.
	 */
	private void checkUploads(long deltaFrom, long deltaTo) {
		try {
			fetchPhotoForUpload(true, true);

			List<CardItem> list = MDHolidayCardCart.getInstance().getItems();

			HashMap<String, ArrayList<PhotoItem>> albumsInUploading = new HashMap<String, ArrayList<PhotoItem>>();

			for (int i = 0; i < list.size(); i++) {
				PhotoItem card = null;
				try {
					card = list.get(i).getPhotoItem();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Checked before each item, so once remote slots are full the rest of the cart
				// waits for a later tick.
				if (!UploadController.sharedController().canAddRomoteTask()) {
					break;
				}
				if (card != null) {
					try {
						String name = card.uri;
						if (name != null && !name.startsWith("/")) {
							if (!name.startsWith("file://") && card != null && !card.uploadCompleted) {
								if (card.uploadStatus == 0) {
									long now = System.currentTimeMillis();
									long timeCreated = card.timestampForUpload;

									// With deltaFrom 0, an item stamped 5 ms ago gives 5 > 0 and
									// is queued.
									if (now - timeCreated > deltaFrom) {
										String cardID = card.itemID;
										UploadController.sharedController().addTask(cardID);
									}
								}
							}
						} else {
							if (albumsInUploading.containsKey(card.albumname)) {
								ArrayList<PhotoItem> albumCards = albumsInUploading.get(card.albumname);
								albumCards.add(card);
							} else {
								ArrayList<PhotoItem> albumCards = new ArrayList<PhotoItem>();
								albumCards.add(card);
								albumsInUploading.put(card.albumname, albumCards);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Retry passes run after the auto passes, so retries only get the slots left over.
			fetchPhotoForUpload(true, false);

			fetchPhotoForUpload(false, false);

		} catch (Exception e) {

		}

		// Kept in its own try so pruning still runs when the scan above throws.
		try {
			UploadController.sharedController().checkAllTasks();
		} catch (Exception e) {

		}
	}

	/**
	 * 
	 * @param isLocal
	 *            If true, check and upload local photos; otherwise, check online photos.
	 * @param isAutoMode
	 *            If true, start uploading when uploading not started. Otherwise, only upload the ones that paused by the error.
	 */
	public void fetchPhotoForUpload(boolean isLocal, boolean isAutoMode) {
		List<CardItem> cards = MDHolidayCardCart.getInstance().getItems();

		for (int i = 0; i < cards.size(); i++) {
			try {
				// If the capacity check throws, the exception is printed and the item is still
				// examined.
				if (isLocal && !UploadController.sharedController().canAddLocalTask()) {
					break;
				} else if (!isLocal && !UploadController.sharedController().canAddRomoteTask()) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			PhotoItem photoItem = cards.get(i).getPhotoItem();
			if (photoItem != null) {
				try {
					String name = photoItem.uri;
					if (name != null && !name.startsWith("/")) {
						boolean isLocalPhoto = photoItem.uri.startsWith("file://");

						if (isLocal && isLocalPhoto && !Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
							// skip local card, if there is no sdcard.
						} else if ((isLocal && !isLocalPhoto) || (!isLocal && isLocalPhoto)) {
							// skip this item, if not right type of photo: local or server one.
						} else {
							if (photoItem != null && !photoItem.uploadCompleted) {
								// Auto mode only picks up items that were never attempted, once
								// their timestamp is more than 2 ms old.
								if (isAutoMode && photoItem.uploadStatus == 0) {
									long now = System.currentTimeMillis();
									long timeCreated = photoItem.timestampForUpload;

									// Non-auto mode instead takes status 1, or status 2 when
									// manuelRetried is set; higher statuses are left alone.
									if (now - timeCreated > 2) {
										String cardID = photoItem.itemID;
										UploadController.sharedController().addTask(cardID);
									}
								} else if (!isAutoMode
										&& (photoItem.uploadStatus == 1 || (photoItem.uploadStatus == 2 && photoItem.manuelRetried))) {
									String cardID = photoItem.itemID;
									UploadController.sharedController().addTask(cardID);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void start() {
		if (timer != null && timerTask != null) {
			return;
		}

		// Passing false makes it a non-daemon timer thread.
		timer = new Timer(false);
		timerTask = new TimerTask() {
			@Override
			public void run() {
				checkUploads(0, 1);
			}
		};
		// First run after 2000 ms, then every 2000 ms.
		timer.schedule(timerTask, 2000, 2000);
	}

	public void stop() {
		if (timer != null) {
			// The cancelled Timer cannot be reused, so both fields are cleared and the next start
			// builds new ones.
			timer.cancel();
			timer = null;
			timerTask = null;
		}
	}
}

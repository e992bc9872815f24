/*
 * Keeps the in-memory upload queue for holiday-card photos: a list of running UploadTask entries,
 * capped separately for local and remote photos by UploadLimits, and a list of CompletedUpload
 * records. addTask looks the photo item up by ID in the MDHolidayCardCart singleton, skips IDs
 * that are already running or completed, builds a PhotoUploadRequest and starts it asynchronously.
 * The listener callbacks update the cart item and call cancelTask to free the slot. checkAllTasks
 * removes entries whose request is missing, no longer live, or older than five minutes.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.upload;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.UploadLimits;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart.PhotoItem;
import com.zalrolix.screens.upload.PhotoUploadRequest;

import java.util.ArrayList;
import java.util.List;

public class UploadController {
	private static final UploadController instance = new UploadController();

	/**
	 * Each entry holds one slot of the local or remote quota until cancelTask or checkAllTasks
	 * removes it.
	 */
	private List<UploadTask> tasks = new ArrayList<UploadTask>();

	/**
	 * Entries are only dropped by the reset method, so a completed ID is never queued again until
	 * then.
	 */
	private List<CompletedUpload> completedUploads = new ArrayList<CompletedUpload>();

	public static UploadController sharedController() {
		return instance;
	}

	// Clear Upload Queue
	public void RestFBYUploadController() {
		// Replaces both lists rather than clearing them; running requests are not cancelled here.
		tasks = new ArrayList<UploadTask>();
		completedUploads = new ArrayList<CompletedUpload>();
	}

	private UploadController() {
	}

	/**
	 * If reading an index throws, task stays null and that entry is not counted.
	 */
	private int countTasks(boolean isLocal) {
		int count = 0;
		for (int i = 0; i < tasks.size(); i++) {
			UploadTask task = null;
			try {
				task = tasks.get(i);
			} catch (Exception e) {
			}
			if (task != null && task.local == isLocal)
				count++;
		}
		return count;
	}

	public boolean canAddLocalTask() {
		// For example, with a local limit of 3 and 3 local tasks, this returns false.
		return countLocalTasks() < UploadLimits.getLocalUploadNumber();
	}

	public boolean canAddRomoteTask() {
		return countRemoteTasks() < UploadLimits.getServerUploadNumber();
	}

	private int countLocalTasks() {
		return countTasks(true);
	}

	private int countRemoteTasks() {
		return countTasks(false);
	}

	/**
	 * If the lookup returns null, this and the two methods below throw; addTask catches that and
	 * queues nothing.
	 */
	private boolean isLocalPhoto(String itemID) {
		PhotoItem photoCard = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		return photoCard.uri.startsWith("file://");
	}

	private Source getPhotoSource(String itemID) {
		PhotoItem photoCard = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		return photoCard.getSource();
	}

	private String getLocalUri(String itemID) {
		PhotoItem photoCard = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		return photoCard.uri.replaceFirst("file://", "");
	}

	/**
	 * A null or empty fallback gives null, which is what local requests are built with anyway.
	 */
	private String getFallbackUri(String itemID) {
		PhotoItem photoCard = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		if (photoCard.uriFallBack != null && !photoCard.uriFallBack.isEmpty()) {
			return photoCard.uriFallBack.replaceFirst("file://", "");
		}
		return null;
	}

	/**
	 * Ignores itemID: every item gets the current cart's guid.
	 */
	private String getCartGuid(String itemID) {
		String cartGuid = MDHolidayCardCart.getInstance().getGuid();
		return cartGuid;
	}

	private long getTimestampCreated(String itemID) {
		PhotoItem photoCard = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		return photoCard.timestampCreated;
	}

	private String getImageSize(String itemID) {
		String imageSize = null;
		PhotoItem photoItem = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		if (photoItem != null) {
			imageSize = photoItem.imageSize;
		}
		return imageSize;

	}

	private String getImageCheckSum(String itemID) {
		String imageCheckSum = null;
		PhotoItem photoItem = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		if (photoItem != null) {
			imageCheckSum = photoItem.imageCheckSum;
		}
		return imageCheckSum;

	}

	private String getPhotoId(String itemID) {
		String photoId = null;
		PhotoItem photoItem = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
		if (photoItem != null) {
			photoId = photoItem.photoid;
		}
		return photoId;

	}

	/**
	 * If the task with given item ID exists in task list (uploading or completed).
	 */
	private boolean isTaskQueued(String itemID) {
		for (int i = 0; i < tasks.size(); i++) {
			UploadTask task = null;
			try {
				task = tasks.get(i);
			} catch (Exception e) {
			}
			if (task != null && itemID.equals(task.itemId)) {
				return true;
			}
		}

		for (int i = 0; i < completedUploads.size(); i++) {
			CompletedUpload upload = null;
			try {
				upload = completedUploads.get(i);
			} catch (Exception e) {

			}

			if (upload != null && itemID.equals(upload.itemId)) {
				return true;
			}
		}

		return false;
	}

	public void addTask(String itemID) {
		// When offline, status 1 with manuelRetried cleared marks the item so the scheduler's
		// retry pass tries it again later.
		if (!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
			try {
				PhotoItem card = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
				card.uploadStatus = 1;
				card.manuelRetried = false;
			} catch (Exception e) {
			}
			return;
		}

		boolean isLocalPhoto;
		String localUri, fallBackUri, cartGuid;
		Source source;
		long timestamp;
		String imageSize, checkSum, photoId;

		// All lookups run before the duplicate check, and any exception among them abandons the
		// add silently.
		try {
			isLocalPhoto = isLocalPhoto(itemID); // Caution this line will raise exception if instance of card is deleted.
			source = getPhotoSource(itemID);
			localUri = getLocalUri(itemID);
			fallBackUri = getFallbackUri(itemID);
			cartGuid = getCartGuid(itemID);
			timestamp = getTimestampCreated(itemID);
			imageSize = getImageSize(itemID);
			checkSum = getImageCheckSum(itemID);
			photoId = getPhotoId(itemID);

			if (isTaskQueued(itemID)) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		// A server photo whose uri is an absolute path is not queued, and neither is a missing
		// uri.
		if (localUri == null || (localUri.startsWith("/") && !isLocalPhoto)) {
			return;
		}

		List<UploadTask> uploads = tasks;

		PhotoUploadRequest request;

		// The quota is checked again here, so a caller that skipped canAddLocalTask or
		// canAddRomoteTask still cannot exceed the limit.
		if (isLocalPhoto && countLocalTasks() < UploadLimits.getLocalUploadNumber()) {
			UploadTask task = new UploadTask(itemID, System.currentTimeMillis(), true);

			request = new PhotoUploadRequest(localUri, null, itemID, cartGuid, isLocalPhoto, PhotoUploadRequest.RequestType.TYPE_HOLIDAYCARD, source, timestamp, imageSize, checkSum, photoId);

			task.request = request;
			// The task is added before the request starts, so cancelTask in any callback can find
			// it.
			uploads.add(task);
		} else if (!isLocalPhoto && countRemoteTasks() < UploadLimits.getServerUploadNumber()) {
			UploadTask task = new UploadTask(itemID, System.currentTimeMillis(), false);

			// Only server photos carry the fallback uri.
			request = new PhotoUploadRequest(localUri, fallBackUri, itemID, cartGuid, isLocalPhoto, PhotoUploadRequest.RequestType.TYPE_HOLIDAYCARD, source, timestamp, imageSize, checkSum,
					photoId);

			task.request = request;
			uploads.add(task);
		} else {
			return;
		}

		request.startAsynchronous(new PhotoUploadRequest.UploadListener() {
			@Override
			public void uploadRequestFinished(PhotoUploadRequest request, String completedTime, String cartIdForUpload, String errorCode) {

			}

			@Override
			public void uploadRequestFinished(PhotoUploadRequest request, String completedTime, String cartIdForUpload, String uploadedUrl, String fileNameFromServer, int imgWidth, int imgHeight,
					String md5) {
				String itemID = request.getItemID(); // the name of photo. Use it as ID.
				String cardID = MDHolidayCardCart.getInstance().getGuid(); // current cardID.

				Logger.d("test-407", "uploadRequestFinished--->cartID_upload=" + cartIdForUpload + ", cartID=" + cardID + ", name=" + itemID);

				// The photo was uploaded for a different cart, so nothing is recorded; only the
				// slot is freed.
				if (!cardID.equalsIgnoreCase(cartIdForUpload)) {
					Logger.e("test-407", "cartID has been changed!");

					// print server error for debug.
					try {
						PhotoItem card = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
						if (card.uploadStatus > 2) {
							request.trackRequestInfo("CartID failed:" + cardID);
						}
					} catch (Exception e) {
					} finally {
						// remove task of THIS upload.
						try {
							cancelTask(itemID);
						} catch (Exception e) {
						}
					}
					return;
				}

				try {
					// The completion record comes first, so isTaskQueued blocks this ID even if
					// updating the item below throws.
					recordCompletion(itemID, completedTime);

					PhotoItem card = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
					card.uploadCompleted = true;
					card.uploadedCompleteTime = completedTime;
					card.fileNameFromServer = fileNameFromServer;
					// Saves the updated item via PhotoItem2File after the in-memory flags are set.
					MDHolidayCardCart.getInstance().PhotoItem2File(MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID));
				} catch (Exception e) {
				} finally {
					// remove task of THIS upload.
					try {
						// Runs on every path, so a failed bookkeeping step still releases the
						// upload slot.
						cancelTask(itemID);
					} catch (Exception e) {
					}
				}

			}

			@Override
			public void uploadRequestFailed(PhotoUploadRequest request) {
				String itemID = request.getItemID(); // the name of photo. Use it as ID.

				try {
					PhotoItem card = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);

					// Each failure raises the status: 0 becomes 1, which the retry pass picks up;
					// 1 becomes 2, which also needs manuelRetried; above 2, the request is tracked
					// as "Failed".
					card.uploadStatus++;
					card.uploadProgress = 0.0f;

					if (card.uploadStatus > 2) {
						request.trackRequestInfo("Failed");
					}

				} catch (Exception e) {
				} finally {
					// remove task of THIS upload.
					try {
						cancelTask(itemID);
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void uploadRequestProgress(PhotoUploadRequest request, float process) {
				try {
					// Reads the guid only for the log line; progress is stored whatever cart is
					// current.
					String cartID = MDHolidayCardCart.getInstance().getGuid();

					String itemID = request.getItemID(); // the name of photo. Use it as ID.
					Logger.v("cartID=" + cartID + " name=" + itemID + " prgress=", String.valueOf(process));

					PhotoItem photoItem = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemID);
					if (photoItem != null) {
						if (process > 0.01)
							photoItem.uploadProgress = process;
						photoItem.uploadProgress = process;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Finds the first task for the ID, cancels its request and removes it; with no match the list
	 * is unchanged.
	 */
	public void cancelTask(String itemID) {
		List<UploadTask> uploads = tasks;
		UploadTask task = null;
		try {
			for (int i = 0; i < uploads.size(); i++) {
				task = uploads.get(i);
				if (task.itemId == itemID)
					break;
				task = null;
			}
		} catch (Exception e) {

		}
		if (task != null) {
			try {
				if (task.request != null)
					task.request.cancel();
			} catch (Exception e) {
			}
			uploads.remove(task);
		}
	}

	/**
	 * Called by the scheduler after every pass; each removal is wrapped in a try so that one bad
	 * entry does not stop the sweep.
	 */
	public void checkAllTasks() {
		try {
			for (UploadTask task : tasks) {
				try {
					if (task.request == null) {
						tasks.remove(task);
					} else if (!task.request.isLive()) {
						task.request.cancel();
						tasks.remove(task);
					} else if (System.currentTimeMillis() - task.createdTime > 5 * 60 * 1000) {
						tasks.remove(task);
					}
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds at most one record per ID; a repeat call with the same ID returns early.
	 */
	void recordCompletion(String itemID, String uploadedTime) {
		for (int i = 0; i < completedUploads.size(); i++) {
			CompletedUpload upload = completedUploads.get(i);
			if (upload.itemId == itemID)
				return;
		}

		CompletedUpload upload = new CompletedUpload();
		upload.itemId = itemID;
		upload.completedTime = uploadedTime;
		completedUploads.add(upload);
	}

	/**
	 * addTask sets request after construction, so a task found with a null request is pruned by
	 * checkAllTasks.
	 */
	public class UploadTask {
		public String itemId;
		public long createdTime;
		public boolean local;
		public PhotoUploadRequest request;

		public UploadTask(String itemId, long createdTime, boolean isLocal) {
			this.itemId = itemId;
			this.createdTime = createdTime;
			this.local = isLocal;
			this.request = null;
		}
	}

	/**
	 * The ID is read by isTaskQueued to block re-queueing.
	 */
	public class CompletedUpload {
		public String itemId;
		public String completedTime;
	}

}

/*
 * Home screen for prints and photo books: it inflates the home layout and sends taps on the
 * welcome image to one of two photo-selection flows. The prints flow shows the picker with a
 * PhotoPickerCallback. The photo book flow clears saved album history, creates a new photo book
 * and shows the picker with an inline listener. That listener limits selection by page count and
 * file size, mirrors selections into the current PhotoBook, cancels uploads on unselect, and on
 * dismissal builds the default book and opens the designer. onResume triggers the startup data
 * requests when PurpleRainApp.shouldInvokeApisOnResume is set.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.freeprints.workflow.pages.photoselect.PhotoPickerCallback;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.SelfServiceUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeActions;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * FreePrint's subclass of HomeActions, the Home Screen.
 */
public class PAHomeFragment extends HomeActions {
	/* Member variables. */
	private SizeF screenSize = new SizeF(0, 0);
	private ViewGroup buttonContainer;
	private PAHomeWelcomeImageView welcomeImageView;
	private ViewGroup pbContainer;

	@Override
	protected void release() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// save the screen size for later use
		SizeF sizeF = AppUtils.getScreenSize();
		// Stored as (short side, long side) so it does not depend on orientation, e.g. a 1920x1080
		// landscape screen gives (1080, 1920).
		screenSize = new SizeF(Math.min(sizeF.width, sizeF.height), Math.max(sizeF.width, sizeF.height));

		final View res = inflater.inflate(R.layout.fragment_fp_home, container, false);
		buttonContainer = (ViewGroup) res.findViewById(R.id.container_button);

		welcomeImageView = (PAHomeWelcomeImageView) res.findViewById(R.id.iv_pb);

		pbContainer = (ViewGroup) res.findViewById(R.id.container_pb);

		welcomeImageView.setSingleTappedListener(new PAHomeWelcomeImageView.TapListener() {
			@Override
			public void onFPTapped() {
				Logger.d("PAHomeFragment", "onClick: fp");
				// The product type is set before the picker opens, in both tap handlers.
				PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
				startSelectPhoto_FP(getActivity());
			}

			@Override
			public void onPBTapped() {
				// The photo book flow is used only when the view's tag is a Boolean true; a null
				// tag, a tag of another type or false falls back to the prints flow.
				if (welcomeImageView.getTag() != null && welcomeImageView.getTag() instanceof Boolean
						&& ((Boolean) welcomeImageView.getTag())) {
					Logger.d("PAHomeFragment", "onClick: pb");
					PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
					// Enter the photobook workflow.
					startSelectPhoto(getActivity());
				} else {
					Logger.d("PAHomeFragment", "onClick: fp");
					PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
					startSelectPhoto_FP(getActivity());
				}
			}
		});

		welcomeImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
			}
		});


		return res;
	}

	// --------------------------------
	// MARK: Methods for Lifecycle
	// --------------------------------

	@Override
	public void onResume() {
		super.onResume();
		if (Account.isReturningUser()) {
			welcomeImageView.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		} else {
			welcomeImageView.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		if (PurpleRainApp.shouldInvokeApisOnResume) {
			// Nothing to request while the account setting is shown.
			if (getActivity() instanceof BaseStartActivity && ((BaseStartActivity) getActivity()).isAtAccountSetting()) {

			} else {
				// Inside BaseStartActivity the multi-request entry point is used; any other host
				// activity registers the device and fetches promos directly.
				if (getActivity() instanceof BaseStartActivity) {
					BaseStartActivity.requestMultiData(true);
				} else {
					// Rigister device and get Promo request.
					PurpleRainApp.deviceRegisterAndGetPromo();
				}
			}
		}
	}

	@Override
	public void hideContinueInProgressBook() {
	}

	@Override
	public void startSlideImages() {

	}

	@Override
	public void stopSlideImages() {

	}

	@Override
	public void refreshBadgeOfMybooks() {
	}

	@Override
	public void cartVisibleOrGone(Activity activity) {
	}

	@Override
	public void onPageLayoutDeleted(ArrayList<WDPage> list) {
	}

	// --------------------------------------------------------------
	// MARK: Methods for Delegate of Photo Picker
	// --------------------------------------------------------------

	public static void startSelectPhoto(final FragmentActivity context) {
		// Need to clear history
		BaseGalleryProvider.removeLastAlbumFromPersitData();
		// Root and selected albums are cleared as well as the last album, so the picker opens with
		// no earlier selection.
		BaseGalleryProvider._removeAllRootAlbums();
		BaseGalleryProvider._removeAllSelectedAlbums();
		launchPhotoPicker(context, null);
	}

	/**
	 * FreePrints start select photo directly
	 */
	public static void startSelectPhoto_FP(final FragmentActivity context) {
		// show picker
		boolean preFaceDetect = false;
		// Face pre-detection is off and the callback receives the picker's events for the prints
		// flow.
		final PhotoPickerCallback callback = new PhotoPickerCallback(context);
		SelectPhotoPicker.show(context, preFaceDetect, null, null, callback);
	}

	public static void startSelectPhoto_FP_FromHistory(final FragmentActivity context) {
		// show picker
		boolean preFaceDetect = false;
		final PhotoPickerCallback callback = new PhotoPickerCallback(context);
		// Same as startSelectPhoto_FP except that the picker is shown from history.
		SelectPhotoPicker.showFromHistory(context, preFaceDetect, null, callback);
	}

	private static void launchPhotoPicker(final FragmentActivity activity, Source source) {
		// The book must exist before the picker opens, because every listener method below works
		// on getCurrentPhotoBook.
		PhotoBookManager.getInstance().createPhotoBook(true,false);

		SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

		SelectPhotoPicker.show(activity, false, false, source, null, true,
			new SelectPhotoPicker.SelectPhotoPickerListener() {
				boolean selectionStarted = false;
				@Override
				public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
					PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
					if (book != null) {
						List<PhotoItem> itemList = book.getAllPhotoItems();
						// A book whose item count equals the maximum for its shape refuses more
						// photos, e.g. with a maximum of 100 and 100 items the next photo gets the
						// dialog with 100 in its message.
						if (itemList != null && itemList.size() == DeveloperPreferences.pageMaxNum(book.isSquare())) {
							// The book already has the maximum number of pages
							SelectPhotoPicker.PhotoWillSelectReturnType ret = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
							ret.setDialog(null, String.format(CountryLocale.getString(R.string.MAXIMUN_PAGE_MSG),DeveloperPreferences.pageMaxNum(book.isSquare())));
							return ret;
						}
					}
					// The size string is read as bytes and compared with 50 * 1024 * 1024 =
					// 52,428,800, so a 60,000,000-byte photo is refused; an empty size skips the
					// check. The page limit is tested first, so a full book shows the page dialog
					// even for a large file.
					if(!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 50 * 1024 * 1024) {
						//File over 50MB
						SelectPhotoPicker.PhotoWillSelectReturnType ret = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
						String msg = CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
						ret.setDialog(CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_TITLE),msg);
						return ret;
					}
					return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
				}

				/**
				 * Adds the selected photo to the current photo book.
				 *
				 * @param localPath Local path of the photo.
				 * @param photo     The selected photo.
				 * @param album     Album where this photo is from.
				 * @param result    Face detection result.
				 */
				@Override
				public void photoSelected(String localPath, Photo photo, Album album, WDFaceResult result) {
					// The photo is added with its local path, so the book can use the file that
					// was already fetched.
					PhotoBookManager.getInstance().getCurrentPhotoBook().addNewPhoto(localPath, photo);
				}

				/**
				 * When a photo is unselected, remove the corresponding PhotoItem and cancel its upload.
				 *
				 * @param photo The unselected photo.
				 */
				@Override
				public void photoUnselected(Photo photo) {
					// Looked up by photo id; if no item matches, nothing is removed and no upload
					// is cancelled.
					PhotoItem item = PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByPhotoId(photo.id);
					if (item != null) {
						PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(item);
						// Self-service books use their own upload controller, so the cancel goes
						// to whichever controller started the task.
						if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
							SelfServiceUploadController.sharedController().cancelTask(item);
						} else {
							UploadController.sharedController().cancelTask(item);
						}
					}
				}

				@Override
				public ArrayList<String> getPreviewList() {
					ArrayList<String> cloudIds = new ArrayList<String>();
					List<PhotoItem> allItems = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
					// Keeps the first occurrence of each non-empty photo id in item order, e.g.
					// ids [a, "", a, b] give [a, b].
					for (int i = 0; i < allItems.size(); i++) {
						PhotoItem item = allItems.get(i);
						item.getSource();
						String cloudId = item.getPhotoId();
						if (!TextUtils.isEmpty(cloudId) && !cloudIds.contains(cloudId)) {
							cloudIds.add(cloudId);
						}
					}
					return cloudIds;
				}

				@Override
				public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
					// Dismissal is never blocked, whatever has been selected.
					return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
				}

				@Override
				public void pickerCancelled() {
					// Discard the photo book that was being built
					PhotoBookManager.getInstance().deleteCurrentPhotoBook();
				}

				/**
				 * When the picker is dismissed, build the default book and open the designer.
				 */
				@Override
				public void pickerDismissed(Context context) {
					// Gather all selected photos info
					PhotoBookManager.getInstance().getCurrentPhotoBook().generateDefaultBook();
					// Run after generateDefaultBook, so the book is marked non-temporary only once
					// its default layout exists.
					PhotoBookManager.getInstance().setPhotoBookTemporary(PhotoBookManager.getInstance().getCurrentPhotoBook(), false);
					// Start Designer
					Intent designerIntent = new Intent(activity, WDDesignPhotoBookActivity.class);
					designerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					activity.startActivity(designerIntent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					// The thumbnail cacher is shut down only after the designer has been started.
					DropboxThumbnailCacher.sharedController().ShutDown();
				}

				@Override
				public boolean enterMultiTilesWorkflow() {
					// The multi-tile workflow is never entered from this picker.
					return false;
				}

				@Override
				public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode,
													int selectedPhotoCount) {
					return null;
				}

				@Override
				public void ProcessingNextOperation(final SelectPhotoMainFragment fragment) {
				}

				@Override
				public void showSaveOrderDialog(final SelectPhotoActivity activity) {
				}

				@Override
				public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {
				}
			}
		);
	}
}

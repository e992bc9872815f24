/*
 * Shows one photo inside a frame of a fixed aspect ratio so the user can move, zoom, rotate, flip
 * or replace it, and returns the resulting edit data to the caller. onCreateView reads the photo,
 * target size, bleed and slot name from the launching intent, then waits for the first global
 * layout before running updateLayout. That step sizes the view and frame, creates the
 * ImageTouchView and loads the bitmap. An ImageMaskHelper is then built to drive the touch view
 * and the border overlay. Every edit sets the dirty flag. Done returns the helper's relative meta
 * as the activity result, and back asks whether to save when dirty.
 */
package com.zalrolix.fplib.workflow.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDPhoto;
import com.zalrolix.fplib.workflow.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.fplib.workflow.edit.loader.GoogleDrivePhotoLoader;
import com.zalrolix.fplib.workflow.selectphoto.AddPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.Map;

public class EasierEditFragment extends AddPhotoFragment implements WDEditPhotoMenuView.EditPhotoActionListener, ImageTouchView.OnImageChangeListener {

	private static final String LOG_TAG = WDEditEasierActivity.class.getSimpleName();

	/**
	 * Gap in pixels between the frame and the screen edge on its fitted side. It is computed once
	 * when the class loads, so LibManager must already hold a context by then.
	 */
	private static final float EDGE_MARGIN = CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 25.0F);
	/**
	 * Border stroke in pixels. It insets the grid overlay in applyFrameEdges and lowers
	 * frameOffsetY.
	 */
	private static final float BORDER_WIDTH = CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 4.0F);

	private View rootView;

	/**
	 * Screen width, in pixels
	 */
	private float screenWidth;

	/**
	 * Screen height, in pixels
	 */
	private float screenHeight;

	/**
	 * The frame size on the screen, according to image frame and real screen size, in pixels
	 */
	private float frameWidth;

	/**
	 * The frame size on the screen, according to image frame and real screen size, in pixels
	 */
	private float frameHeight;

	/**
	 * The frame size on the screen, according to image frame and real screen size, in pixels
	 */
	private float frameOffsetY;

	/**
	 * The view size on the screen, according to real screen size and other UI elements, in pixels
	 */
	private float viewWidth;

	/**
	 * The view size on the screen, according to real screen size and other UI elements, in pixels
	 */
	private float viewHeight;

	protected DisplayMetrics dm;

	protected ActionBar actionBar;

	/**
	 * Refreshed by loadLatestAlbum and null when the gallery provider has no album with an id. It
	 * is sent back only when the photo was replaced.
	 */
	protected Album latestAlbum;

	protected Source latestSource;

	// The content region (excluding tool bar part)
	private FrameLayout contentContainer;

	// The page view content area that holds the image touch view
	private FrameLayout pageViewContainer;

	private EasierEditBorderView borderView;

	private ImageTouchView imageTouchView;

	/**
	 * Image views laid over the frame rectangle in applyFrameEdges. A null or empty map skips that
	 * step.
	 */
	private Map<String, ImageView> overlayViews;

	/**
	 * Target aspect of the slot, read from the intent. It sets the frame ratio and the bleed
	 * scale, and loadPhoto may swap it with imageViewHeight.
	 */
	private int imageViewWidth;

	private int imageViewHeight;

	/**
	 * The photo being edited. loadPhoto replaces it with a fresh object when the user picks
	 * another picture.
	 */
	private WDPhoto wdPhoto;

	private String slotName;

	/**
	 * Square decode size handed to NonViewAware, so every load decodes toward the same bound
	 * whatever the view size.
	 */
	private final int photoBaseSize = com.zalrolix.fplib.tools.CommonUtils.getPhotoBaseSize();

	// Records if some changes have been applied to the photo
	private boolean dirty = false;

	private int selectedIndex = -1;

	/**
	 * Read from the host FBYActivity in computeLayout. It is taken off the view height and used as
	 * the content top margin.
	 */
	private int toolbarHeight = 0;

	/**
	 * Fetched once and cached, since computeLayout only queries it while the value is zero or
	 * less.
	 */
	private int statusBarHeight = 0;

	private OverlayGridView gridOverlay = null;

	/**
	 * Bleed in the slot's own units from the intent. It stays a zero rect when the extra is
	 * absent.
	 */
	private RectF bleeding = new RectF(0, 0, 0, 0);

	/**
	 * Bleed converted to on-screen pixels by scaleBleeding, then passed to both the border view
	 * and the mask helper.
	 */
	private RectF scaledBleeding = new RectF(0, 0, 0, 0);// To apply on the screen UI

	private WDEditPhotoMenuView editMenuView = null;

	// The indicator for the photo is replaced or not
	private boolean photoReplaced = false;

	// The indicator for if template is changed or not
	private boolean templateChanged = false;

	/**
	 * Echoed back unchanged in the result so the caller can tell which of its views this edit
	 * belongs to.
	 */
	private int hostViewId = -1;

	/**
	 * When true, loadPhoto swaps the slot's width and height if the new photo's orientation does
	 * not match them.
	 */
	private boolean considerOrientation = false;

	// Image display options for cached image
	private final DisplayImageOptions cachedDisplayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true)
			.cacheInMemory(true)
			.considerExifParams(!LibManager.getInstance().getLibConfig().isSAApp())
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(com.zalrolix.fplib.tools.CommonUtils.getBitmapConfig())
			.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
	/**
	 * For local file URIs: not copied to the disk cache, and EXIF orientation is always honoured.
	 */
	private final DisplayImageOptions uncachedDisplayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(false)
			.cacheInMemory(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(com.zalrolix.fplib.tools.CommonUtils.getBitmapConfig())
			.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(ResourceIds.Layout.fplib_fragment_photo_edit, container, false);

		actionBar = ((FBYActivity) getActivity()).getSupportActionBar();

		this.dm = new DisplayMetrics();
		((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		((FBYActivity) getActivity()).setHomeAsUp(ResourceIds.Drawable.ic_action_tick, true);
		((FBYActivity) getActivity()).setTitle(ResourceIds.StringIds.TITLE_ADJUSTPHOTO);

		// Intent obtained from caller activity, get data from caller
		Intent intent = getActivity().getIntent();
		// Any failure reading the extras is only logged, and the fields keep their defaults.
		try {
			hostViewId = intent.getIntExtra("hostview_id", -1);

			imageViewWidth = intent.getIntExtra("imageview_width", 0);
			imageViewHeight = intent.getIntExtra("imageview_height", 0);
			wdPhoto = intent.getParcelableExtra("photo");
			if (intent.hasExtra("bleeding")) {
				bleeding = intent.getParcelableExtra("bleeding");
			}
			slotName = intent.getStringExtra("slot_name");
			considerOrientation = intent.getBooleanExtra("isConsideOrientation", false);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "There is a exception happened on getting page parameters.");
			e.printStackTrace();
		}

		contentContainer = (FrameLayout) rootView.findViewById(ResourceIds.IdRes.content_container);
		borderView = (EasierEditBorderView) rootView.findViewById(ResourceIds.IdRes.border);
		pageViewContainer = (FrameLayout) rootView.findViewById(ResourceIds.IdRes.pageview_container);
		gridOverlay = (OverlayGridView) rootView.findViewById(ResourceIds.IdRes.overlay);

		// Adjust layout
		/*
		We trigger the layout update on the root view, which will make sure all the elements are in the right position/size,
		so that we can set proper scale and position for the photo.
		*/
		final FrameLayout fl = (FrameLayout) rootView.findViewById(ResourceIds.IdRes.root_layout);

		// Global layout fires on every layout pass, so the listener removes itself first. That way
		// updateLayout runs once, after real view sizes exist.
		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				fl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				updateLayout();
			}
		};

		// Done before layout, so latestAlbum and latestSource are ready if a replacement photo is
		// saved.
		loadLatestAlbum();
		fl.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

		showEditMenu(true);
		return rootView;
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override public void onPause() {
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
	}

	public void onBackPressed() {
		confirmExit();
	}

	// Below API 21 the done action is added as a menu item
	public boolean onCreateOptionsMenu(Menu menu) {
		// From Lollipop on, no item is added here. The string id TXT_DONE doubles as the item id
		// that onOptionsItemSelected checks.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			MenuItem item = menu.add(1, ResourceIds.StringIds.TXT_DONE, Menu.NONE, ResourceIds.StringIds.TXT_DONE);
			item.setIcon(ResourceIds.Drawable.ic_action_tick);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// When dirty, done saves straight away with no dialog. When clean, it goes through
		// onBackPressed to confirmExit, which finishes at once.
		if (item.getItemId() == ResourceIds.StringIds.TXT_DONE || item.getItemId() == android.R.id.home) {
			if (dirty) {
				saveAndFinish();
			} else {
				onBackPressed();
			}

		} else {
			confirmExit();
		}
		return true;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * With unsaved changes, a dialog offers save (saveAndFinish) or discard (finish with no result
	 * set). Otherwise the activity just finishes.
	 */
	private void confirmExit() {
		if (dirty) {
			AlertDialog dialog = new AlertDialog.Builder(getContext(), ResourceIds.Style.AlertDialogTheme).create();
			dialog.setTitle(LocaleUtils.getString(ResourceIds.StringIds.DLG_TITLE_UNSAVED_CHANGES));
			dialog.setMessage(LocaleUtils.getString(ResourceIds.StringIds.DLG_TXT_ALERTTOSAVE));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleUtils.getString(ResourceIds.StringIds.BTN_SAVE), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface di, int which) {
					saveAndFinish();
					di.cancel();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleUtils.getString(ResourceIds.StringIds.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface di, int which) {
					getActivity().finish();
					di.cancel();
				}
			});
			dialog.show();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * A result is set only once a mask helper exists, meaning an image was loaded. Before that the
	 * activity finishes with no result.
	 */
	private void saveAndFinish() {
		ImageTouchView view = imageTouchView;
		if (view != null && view.getMaskHelper() != null) {
			Intent intent = new Intent();
			intent.putExtra("hostview_id", hostViewId);
			intent.putExtra("photoeditinfo", imageTouchView.getMaskHelper().getRelativeMeta());
			intent.putExtra("slot_name", slotName);
			intent.putExtra("has_replacephoto", photoReplaced);
			intent.putExtra("has_changed_template", templateChanged);
			// The new photo and the latest album and source are added only after a replacement, so
			// the caller can refresh its own photo and picker state.
			if (photoReplaced) {
				intent.putExtra("new_photo", wdPhoto.getPhoto());
				intent.putExtra("latestAlbum", latestAlbum);
				intent.putExtra("latestSource", latestSource);
			}
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			return;
		}
		getActivity().finish();
	}

	@Override public SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String photoId, Photo photoSelected) {
		// Rejects files over 10 * 1024 * 1024 = 10,485,760 bytes. For example, size "12000000"
		// returns the too-large dialog, while an empty size string skips the check and allows the
		// pick.
		if (!TextUtils.isEmpty(photoSelected.size) && Long.valueOf(photoSelected.size) > 10 * 1024 * 1024) {
			SelectPhotoPicker.PhotoWillSelectReturnType returnType = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
			String txtFileTooLarge = LocaleUtils.getString(ResourceIds.StringIds.TXT_FILE_TOO_LARGE_INFO);
			returnType.setDialog(LocaleUtils.getString(ResourceIds.StringIds.TXT_FILE_TOO_LARGE_TITLE), txtFileTooLarge);
			return returnType;
		}

		return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
	}

	/**
	 * The host activity must be a SelectPhotoHalfScreenActivity for this cast to succeed.
	 */
	@Override public void internalPhotoSelected(View view, String photoId, Photo photoSelected, Album album, WDFaceResult result) {
		loadPhoto(photoSelected, result);

		((SelectPhotoHalfScreenActivity) getActivity()).saveLatestAlbum();
	}

	@Override public void internalPhotoUnselected(View view, String photoId, Photo photo) {

	}

	@Override public SelectPhotoPicker.PhotoWillSelectReturnType willDismissed() {
		return null;
	}

	@Override public void dismissed(Activity activity) {

	}

	@Override public void cancelled() {

	}

	/**
	 * A camera shot with no path is ignored. Otherwise the picker is closed and face detection
	 * runs before anything is loaded.
	 */
	@Override public void cameraPhoto(Photo photo) {
		if (photo == null || TextUtils.isEmpty(photo.path)) {
			return;
		}

		if (getActivity() != null) {
			((PhotoEditActivity) getActivity()).dimissSelectPhoto();
		}

		// Detect face
		FaceDetectionManager.getInstance().detectFace(photo, new FaceDetectionManager.FaceDetectionCallback() {
			@Override public void onFinished(final WDFaceResult result) {
				// Load image for viewport
				ImageLoader.getInstance().displayImage(photo.path, imageTouchView, uncachedDisplayOptions, new ImageLoadingListener() {
					@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						loadPhoto(photo, result);

					}

					@Override public void onLoadingCancelled(String imageUri, View view) {

					}

					@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override public void onLoadingStarted(String imageUri, View view) {

					}
				});
			}

			@Override public void onFailed() {

			}
		});

	}

	/**
	 * A null fragment is ignored; otherwise the picker's default next step runs.
	 */
	@Override public void ProcessingNextOperation(SelectPhotoMainFragment fragment) {
		if (fragment != null) {
			fragment.onNextPressedDefault();
		}
	}

	@Override public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {

	}

	@Override public ArrayList<String> getPreviewList() {
		return null;
	}

	@Override public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int count) {
		return "";
	}

	@Override protected void release() {

	}

	@Override public void savePhoto(PhotoEditHelperBase.ImageMeta meta) {

	}

	@Override public boolean enterMultiTilesWorkflow() {
		return false;
	}

	@Override public void showSaveOrderDialog(SelectPhotoActivity activity) {

	}

	/**
	 * Marks the edit dirty, then drops the old helper and bitmap. This makes setupImageView take
	 * its fresh-load path instead of reusing the old geometry.
	 */
	private void loadPhoto(Photo newPhoto, WDFaceResult result) {
		setDirty(true);
		final ImageTouchView t = imageTouchView;
		t.removeMaskHelper();
		t.setImageBitmap(null);
		// A new WDPhoto carries no edit info from the previous one. Its item id is a hash of the
		// file path, and it gets face count and eye centre when detection returned a result.
		WDPhoto photo = new WDPhoto();
		photo.setPhoto(newPhoto);
		photo.setItemID(HashUtils.getStringHash(newPhoto.path));
		if (result != null) {
			photo.setTotalFace(result.getTotalFace());
			photo.setmEyeCenter(result.getEyeCenter());
		}
		wdPhoto = photo;

		photoReplaced = true;

		// Example: a 3000x2000 landscape photo with a 400x600 slot swaps the slot to 600x400. A
		// full updateLayout then recomputes the frame; without a swap only the image view is
		// rebuilt.
		if (considerOrientation) {
			if ((wdPhoto.getPhoto().height > wdPhoto.getPhoto().width && imageViewHeight < imageViewWidth) || (wdPhoto.getPhoto().height < wdPhoto.getPhoto().width
					&& imageViewHeight > imageViewWidth)) {
				int temp = imageViewHeight;
				imageViewHeight = imageViewWidth;
				imageViewWidth = temp;
				updateLayout();
				return;
			}
		}
		setupImageView();

	}

	/**
	 * Order matters here. Geometry must be computed before the container and helper use viewWidth,
	 * frameWidth and scaledBleeding.
	 */
	private void updateLayout() {
		computeLayout();
		applyFrameLayout();
		setupImageView();
	}

	/**
	 * Fits the slot ratio inside the area left after the bars. Example portrait: a 1080x1920
	 * screen with status bar 72, toolbar 168 and menu 150 gives viewHeight 1530. A 400x300 slot
	 * has ratio 1.33, above 1080/1530 = 0.71, so it is width-limited. With a 75 px margin that
	 * gives frameWidth 930 and frameHeight 697.5.
	 */
	private void computeLayout() {
		if (getActivity() instanceof FBYActivity) {
			toolbarHeight = ((FBYActivity) getActivity()).getmToolbarHeight();
		} else {
			toolbarHeight = 0;
		}

		Logger.d(LOG_TAG, "updateLayout--->heightActionBar = " + toolbarHeight);

		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		this.screenWidth = wm.getDefaultDisplay().getWidth();
		this.screenHeight = wm.getDefaultDisplay().getHeight();
		this.viewWidth = screenWidth;
		this.viewHeight = 0;
		this.frameWidth = 0;
		this.frameHeight = 0;

		this.frameOffsetY = 0;

		// Get status bar height
		if (statusBarHeight <= 0) {
			statusBarHeight = CommonUtils.getStatusHeight(getActivity());
		}

		// Get  the real bottom margin considers the bottom menu size
		int bottomMenuHeight = CommonUtils.dipToPixels(LibManager.getInstance().getContext(), WDEditPhotoMenuView.menuLineHeight);

		float imageRatio = (float) imageViewWidth / (float) imageViewHeight;
		// In landscape the status bar is not subtracted from the available height.
		if (this.screenWidth > this.screenHeight) {
			this.viewHeight = this.screenHeight - this.toolbarHeight - bottomMenuHeight;
		} else {
			this.viewHeight = this.screenHeight - this.statusBarHeight - this.toolbarHeight - bottomMenuHeight;
		}
		if (imageRatio > (this.viewWidth / this.viewHeight)) {
			// Calculate height according to width;
			this.frameWidth = this.screenWidth - 2 * EDGE_MARGIN;
			this.frameHeight = this.frameWidth / imageRatio;
		} else {
			// Calculate width according to height
			this.frameHeight = this.viewHeight - 2 * EDGE_MARGIN;
			this.frameWidth = this.frameHeight * imageRatio;
		}
		// Centres the frame vertically in the view area, moves it down past the toolbar, and moves
		// it up by two border widths.
		this.frameOffsetY = (this.viewHeight - this.frameHeight) / 2 + this.toolbarHeight - BORDER_WIDTH * 2;

		// Scale the bleeding to the frame size on the screen
		this.scaledBleeding = scaleBleeding(bleeding);
	}

	/**
	 * Sizes the content container to the computed view area just below the toolbar. The left
	 * margin is zero because viewWidth equals screenWidth.
	 */
	private void applyFrameLayout() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) this.viewWidth, (int) this.viewHeight);
		params.leftMargin = (int) ((this.screenWidth - this.viewWidth) / 2);
		params.topMargin = this.toolbarHeight;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		contentContainer.setLayoutParams(params);

		contentContainer.invalidate();
	}

	/**
	 * Creates the touch view on first use, clearing any children already in the container; later
	 * calls only resize it. Without a mask helper the bitmap is loaded fresh; otherwise the
	 * existing helper is rebuilt for the new geometry.
	 */
	private void setupImageView() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) this.viewWidth, (int) this.viewHeight);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.gravity = Gravity.TOP | Gravity.LEFT;

		if (imageTouchView == null) {

			imageTouchView = new ImageTouchView(getContext());
			if (pageViewContainer.getChildCount() > 0) {
				pageViewContainer.removeAllViews();
			}
			pageViewContainer.addView(imageTouchView, params);
		} else {
			pageViewContainer.updateViewLayout(imageTouchView, params);
		}
		if (imageTouchView.getMaskHelper() == null) {
			imageTouchView.enableGesture(true);
			imageTouchView.setScaleType(ImageView.ScaleType.CENTER);
			imageTouchView.addTouchSupport();
			this.imageTouchView.setImageChangeListener(this);

			NonViewAware imageAware = new NonViewAware(new ImageSize(photoBaseSize, photoBaseSize), ViewScaleType.fromImageView(imageTouchView));

			// Check if it is cacheable
			boolean isFileUrl = ImageDownloader.Scheme.ofUri(wdPhoto.getPreview()) == ImageDownloader.Scheme.FILE;

			// Google Drive photos are fetched by a loader task before being displayed
			if (wdPhoto != null && wdPhoto.getPhoto() != null && wdPhoto.getPhoto().from == Source.GoogleDrive) {
				setLoading(true);
				final GoogleDrivePhotoLoader photoLoader = new GoogleDrivePhotoLoader(wdPhoto.getPhoto());
				photoLoader.setPhoto(wdPhoto.getPhoto());
				final boolean fileUrl = isFileUrl;
				photoLoader.setCallback((localPath, bitmap, succeed) -> {
					setLoading(false);
					if (succeed) {
						displayImage2(localPath, params, imageAware, fileUrl);
					}
				});
				AsyncTaskExecutor.execute(photoLoader, new String[]{wdPhoto.getPhoto().path});
			} else {
				displayImage2(wdPhoto.getPreview(), params, imageAware, isFileUrl);
			}
		} else {
			reuseMaskHelper(imageTouchView);
		}

	}

	/**
	 * Loads into a NonViewAware, so the loader never sets the view itself. The bitmap reaches the
	 * touch view only through initMaskHelper on completion.
	 */
	private void displayImage2(String localPath, FrameLayout.LayoutParams params, NonViewAware imageAware, boolean isFileUrl) {
		ImageLoader.getInstance().displayImage(localPath, imageAware, isFileUrl ? uncachedDisplayOptions : cachedDisplayOptions,
				new SimpleImageLoadingListener() {
					@Override public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						// MATRIX is set only by initMaskHelper, so the spinner appears only while
						// no edited image is on screen yet.
						if (imageTouchView.getScaleType() != ImageView.ScaleType.MATRIX) {
							setLoading(true);
						}
					}

					@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						setLoading(false);
					}

					@Override public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						initMaskHelper(imageTouchView, bitmap);
						setLoading(false);
					}
				});
	}

	/**
	 * The border view gets the helper's edge rect and the scaled bleed, then derives the frame
	 * rect. The grid is inset half a border on each side; for example, a frame 930 wide at left 75
	 * with a 12 px border gives a 918 px grid at left 81.
	 */
	private void applyFrameEdges(ImageMaskHelper helper) {

		RectF edgeRect = helper.getEdgeRect();
		this.borderView.setContentRect(edgeRect);

		this.borderView.setBleed(scaledBleeding);
		this.borderView.preProcessAfterInit();
		this.borderView.invalidate();

		// Bring-to-front order makes the border sit above the photo, the grid above the border,
		// and any overlay views on top.
		borderView.bringToFront();

		RectF imageFrameRect = borderView.getFrameRect();
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				(int) (imageFrameRect.width() - BORDER_WIDTH),
				(int) (imageFrameRect.height() - BORDER_WIDTH));
		frameParams.leftMargin = (int) (imageFrameRect.left + BORDER_WIDTH / 2);
		frameParams.topMargin = (int) (imageFrameRect.top + BORDER_WIDTH / 2);
		frameParams.gravity = Gravity.TOP | Gravity.LEFT;

		gridOverlay.setLayoutParams(frameParams);
		gridOverlay.bringToFront();
		gridOverlay.invalidate();
		if (overlayViews != null && overlayViews.size() > 0) {
			for (Map.Entry<String, ImageView> entry : overlayViews.entrySet()) {
				if (entry.getValue() != null) {
					ImageView imageView = entry.getValue();
					imageView.setLayoutParams(frameParams);
					imageView.setVisibility(View.VISIBLE);
					imageView.bringToFront();
				}
			}
		}

	}

	/**
	 * MATRIX scale type lets the helper's matrix position the bitmap. The helper takes the view
	 * size, frame size and bleed from computeLayout, and any saved relative edit info is restored
	 * before the no-blank limit is applied.
	 */
	private void initMaskHelper(ImageTouchView imageTouchView, Bitmap bitmap) {
		imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
		ImageMaskHelper helper = new ImageMaskHelper();
		prepareEditHelper(helper);
		helper.setViewSize(new SizeF(this.viewWidth, this.viewHeight));
		helper.setBleeding(scaledBleeding);
		helper.setFrameSize(new SizeF(this.frameWidth, this.frameHeight));

		helper.setPhotoFrame(false);
		WDPhoto photo = wdPhoto;

		imageTouchView.setImageBitmap(bitmap);
		helper.setBitmap(new PhotoEditHelperBase.ItemImage(photo.getItemID(), bitmap.getWidth(), bitmap.getHeight()));

		helper.setUrl(photo.getPreview());

		if (photo != null) {

			helper.setRelativeMeta(photo.getEditInfo());
			helper.applyNoBlankLimit();
			imageTouchView.setInitialMaskHelper(helper);
		}
		this.applyFrameEdges(helper);
	}

	// Hook for extra helper setup; nothing to prepare here
	private void prepareEditHelper(ImageMaskHelper helper) {

	}

	/**
	 * Used after a geometry change on an image already loaded. The new helper keeps the old bitmap
	 * and relative meta, so the user's placement carries into the new frame size. It does nothing
	 * without an old helper.
	 */
	private void reuseMaskHelper(ImageTouchView imageTouchView) {
		ImageMaskHelper oldHelper = imageTouchView.getMaskHelper();
		if (oldHelper == null)
			return;

		ImageMaskHelper helper = new ImageMaskHelper();
		this.prepareEditHelper(helper);
		helper.setViewSize(new SizeF(this.viewWidth, this.viewHeight));
		helper.setBleeding(scaledBleeding);
		helper.setFrameSize(new SizeF(this.frameWidth, this.frameHeight));

		helper.setPhotoFrame(false);
		WDPhoto photo = wdPhoto;

		helper.setBitmap(oldHelper.getBitmap());
		helper.setUrl(photo.getPreview());
		helper.setRelativeMeta(oldHelper.getRelativeMeta());

		helper.applyNoBlankLimit();
		imageTouchView.setInitialMaskHelper(helper);

		this.applyFrameEdges(helper);
	}

	/**
	 * Fired by touch gestures on the image, so any pan or zoom counts as an unsaved change.
	 */
	@Override public void imageChanged(View view) {
		setDirty(true);
	}

	/**
	 * The menu is created once on first call and reused for every later show or hide.
	 */
	public void showEditMenu(boolean show) {
		if (editMenuView == null)
			editMenuView = WDEditPhotoMenuView.createInstance(getActivity(), this);

		if (show)
			editMenuView.show(getActivity(), false);
		else
			editMenuView.dissMiss(false);
	}

	/**
	 * Ignored until a helper exists, so taps before the image loads change nothing and leave the
	 * dirty flag alone.
	 */
	@Override public void onRotatePhoto() {

		if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			imageTouchView.rotateRCCW90();
			setDirty(true);
		}
	}

	/**
	 * Hides the edit menu while the picker is open. The chosen photo comes back through
	 * internalPhotoSelected or cameraPhoto.
	 */
	@Override public void onReplacePhoto() {

		showEditMenu(false);
		((PhotoEditActivity) getActivity()).showSelectPhoto();

	}

	@Override public void onFlipHorizontal() {

		if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			imageTouchView.flipBitmapH();
			setDirty(true);
		}
	}

	@Override public void onFlipVerical() {

		if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			imageTouchView.flipBitmapV();
			setDirty(true);
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick reloads the latest album so a later save reports what the picker now
		// holds.
		if (resultCode == Activity.RESULT_CANCELED) {
			// User did not select a photo
			loadLatestAlbum();
		}
	}

	/**
	 * The source is kept even when the album has a null id; only the album itself is cleared.
	 */
	private void loadLatestAlbum() {
		latestAlbum = BaseGalleryProvider.getLatestAlbum();
		if (latestAlbum != null) {
			latestSource = latestAlbum.from;
			if (latestAlbum.id == null) {
				latestAlbum = null;
			}

		}
	}

	/**
	 * Scales every edge by frameWidth / imageViewWidth. For example, a 10-unit bleed with
	 * frameWidth 930 and imageViewWidth 400 becomes 23.25 px. A null input is logged and returned
	 * as null.
	 */
	private RectF scaleBleeding(RectF old_bleeding) {

		if (old_bleeding == null) {
			Logger.e(LOG_TAG, "generateCurrentBleeding--->old_bleeding==null!");
			return old_bleeding;
		}

		float ratio = frameWidth / (float) imageViewWidth;

		float left = ratio * old_bleeding.left;
		float top = ratio * old_bleeding.top;
		float right = ratio * old_bleeding.right;
		float bottom = ratio * old_bleeding.bottom;

		return new RectF(left, top, right, bottom);
	}

	/**
	 * While the picker is open, the edit menu is hidden so the two do not overlap.
	 */
	public void onPickerOpened() {

		showEditMenu(false);
	}

	public void onPickerClosed() {

		showEditMenu(true);
	}

	/**
	 * Looks up the loading layer on each call and sets it to GONE when off, so it takes no layout
	 * space.
	 */
	private void setLoading(boolean loading) {
		FrameLayout fl = (FrameLayout) rootView.findViewById(ResourceIds.IdRes.layout_loading);
		ImageView imageView = (ImageView) rootView.findViewById(ResourceIds.IdRes.image_loading);

		fl.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}

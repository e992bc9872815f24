/*
 * Builds and runs a photo-picker grid for one Source, such as the device gallery, Dropbox,
 * Instagram, Google or FreePrints, inside a parent SelectPhotoMainFragment. The parent owns the
 * grid's data: onCreateView looks up the adapter and provider for the current source in the
 * parent's mixRecycleAdapters and providers maps, and passes selection changes back to it. Taps,
 * swipe ranges and date-title taps select or clear photos through the parent. A WebView handles
 * the login redirects for web sources, and a media-store observer reloads the local grid. The
 * fields source, state and parentActivity must be set, or be restorable, before the view is built.
 */
package com.zalrolix.fplib.workflow.selectphoto;
import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.tools.CameraUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.DateTitleViewHolder;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.common.SpacesItemDecoration;

import java.io.File;
import java.io.Serializable;

/**
 * Acts as the receiver for gallery and Google token callbacks and as the delegate for MyImageView.
 * Almost every handler here reads parentActivity and source, so both must be valid for as long as
 * the view exists.
 */
public class SelectPhotoFragment extends FBYBaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {
	protected static final String TAG =SelectPhotoFragment.class.getSimpleName();
	protected static int cPreferredThumbCount =3; //not a constant: set from the screen orientation in onCreateView
	/**
	 * The key into both parent maps, mixRecycleAdapters and providers. When it is null at view
	 * creation, it is restored from saved state by its enum ordinal.
	 */
	protected Source source;

	/**
	 * Chooses what a tap does: in AlbumList a tap opens an album, and in PhotoList it toggles a
	 * photo. Any other value ignores taps.
	 */
	public ViewState state;

	/**
	 * Holds the path returned by the last CameraUtils.openCamera call. It starts empty and can
	 * become null if that call returns null.
	 */
	protected String mCameraResultPath="";
	/**
	 * Once this is true, both WebViewClient callbacks return right away and do nothing else.
	 */
	protected boolean released=false;
	/**
	 * The album open in PhotoList. Its latestPosition is rewritten on each photo tap and is read
	 * by the swipe listener's getLatestPosition.
	 */
	protected Album currentAlbum;
	// see whether singleSelect is on,to avoid select one more than one time
	protected boolean mIsSingleSelecting;
	protected Bundle m_savedInstanceState =null;
	/**
	 * Checked by the settings button, which reloads the grid if these are granted and otherwise
	 * requests them with request code 1.
	 */
	public static final String[] PHOTO_PERMISSION = new String[]{
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE"
	};

	protected ViewGroup vgPermissionPrompt;

	/**
	 * The parent SelectPhotoMainFragment. If it is null, it is taken from getParentFragment during
	 * onCreateView.
	 */
	public SelectPhotoMainFragment parentActivity;
	/**
	 * Told through subViewDidLoaded once the view is built, but only for the Dropbox and
	 * DropboxListAll sources.
	 */
	public DropBoxSelectPhotoFragment mDropboxParentFragment;
	
	protected ProgressBar progressIndicator;
	protected GridLayoutCustomRecyclerView mRecyclerView;
	/**
	 * A value of -1 means no swipe range is in progress. It takes the swipe's begin position the
	 * first time that begin is seen, and goes back to -1 500 ms after cancelSelectRange. While it
	 * is not -1, a long press does not open the preview.
	 */
	protected int _swipeBeginPosition=-1;
	/**
	 * Set to true when the photo at the swipe start is already PAGE_SELECTED. Cells inside the
	 * swiped range get the opposite value, and cells the range has left get this value back. It
	 * only returns to false in cancelSelectRange.
	 */
	protected boolean _swipeBeginStatus=false;
	/**
	 * The longer and shorter display sides in pixels, whatever the orientation. For example, a
	 * 1080x2340 display gives 2340 and 1080.
	 */
	protected int longScreenSlide=0,shortScreenSlide=0;
	
	protected CusGridLayoutManager mLayoutManager;
	
	protected WebView web;

	protected TextView mEmptyInfoBottom;
	protected FrameLayout m_layout_banner;
	protected FrameLayout m_btn_close;
	/**
	 * Recomputed as width > height on every size change of the root view.
	 */
	protected boolean isLandscape=false;
	protected boolean isCreateNewBook=false;
	protected FrameLayout m_layout_banner_social;
	protected FrameLayout m_layout_banner_premade;

	protected RelativeLayout emptyFolderView;
	protected TextView mEmptyPhotoViewTxtTitle;

	protected ImageView mFullScreenView;
	protected TextView mSelectAllPhotos;
	protected View mSelectPhotoBottomBar;

	/**
	 * The size of the parent's photo data source when the view was built. Single-select mode
	 * compares against it to allow only one new pick.
	 */
	protected int mPreviousPhotoCount;
	/**
	 * Added to the recycler's view tree observer only if it is already non-null when onCreateView
	 * runs.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener;

	/**
	 * Read from the fragment arguments with defaults of false (noPNG) and true
	 * (isSupportSquarePhoto). With no arguments, both keep their field default of false.
	 */
	private boolean noPNG;
	private boolean isSupportSquarePhoto;
	private ScrollView googlePhotoLoginContainer;
	private Button googlePhotoLoginBtn;

	//Get notification for localsource update
	public class LocalContentObserver extends ContentObserver {
		public LocalContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			if(source== Source.Local){
				reloadLocalSource();
			}
		}


	}

	protected LocalContentObserver contentObserver;
	/**
	 * Inflates the themed layout, restores saved state, then wires the banner, grid, swipe
	 * selection, taps, WebView login, observers and bottom bar. Everything from the argument read
	 * onward sits in one try block, so a failure is printed and the view is returned only partly
	 * wired.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		Logger.d(TAG, "onCreateView: parentActivity = " + parentActivity+"  source = "+source +"this = " + this);
		try {
			// When there is no parent, the host activity is asked to finish, but setup still
			// continues. The try block also absorbs a null getActivity().
			if (parentActivity == null) {
				getActivity().finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_savedInstanceState = savedInstanceState;
		//Force use SelectPhotoTheme
		Context ctw = new ContextThemeWrapper(this.getActivity(), ResourceIds.StyleRes.Theme_VPI_SelectPhotos);
		// Views inflated from this clone use the themed context, so the select-photo theme applies
		// whatever theme the host activity has.
		inflater = inflater.cloneInContext(ctw);

		final View rootView = inflater.inflate(ResourceIds.Layout2.fplib_fragment_selectphoto, container, false);

		if(AppConfig.getLocaleManager()!=null) {
			AppConfig.getLocaleManager().RetainCurrentAppLanguage();
		}

		SelectPhotoRootView root = rootView.findViewById(ResourceIds.IdRes.selectphoto_root_view);
		root.setSizeChangedObserver(new SelectPhotoRootView.RootSizeChangedObserver() {
			@Override
			public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
				isLandscape = w > h;
				// Posting pushes updateLayout to a later message on this thread's looper, so it
				// runs after the size-change callback has returned and not in the middle of that
				// callback.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						updateLayout(w, h);
					}
				});
			}
		});

		vgPermissionPrompt = rootView.findViewById(ResourceIds.IdRes.vg_permission_prompt);
		Button mBtnSettings = rootView.findViewById(ResourceIds.IdRes.btn_settings);
		setPermissionLocation();
		vgPermissionPrompt.setVisibility(View.INVISIBLE);
		mBtnSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// When the permissions are already granted, for example after the user enabled
				// them in settings, the grid is rebuilt straight away instead of prompting again.
				if (PermissionHelper.getInstance().checkSelfPermission(getContext(), PHOTO_PERMISSION)){
					setupGridSource(false);
					return;
				}
				PermissionHelper.getInstance().requestPermissions(SelectPhotoFragment.this, PHOTO_PERMISSION, 1, true, false);
			}
		});
		if (getArguments() != null) {
			noPNG = getArguments().getBoolean("noPNG",false);
			isSupportSquarePhoto = getArguments().getBoolean("isSupportSquarePhoto",true);
		}

		try{
			if(parentActivity==null)
				parentActivity = (SelectPhotoMainFragment)getParentFragment();
			// Restored values only fill fields that are still null, so values set by whoever
			// created the fragment take priority. Bundle.getInt returns 0 for a missing key, which
			// maps to the first enum constant.
			if (savedInstanceState != null) {
				if(source==null) {
					int i = savedInstanceState.getInt("source");
					source = Source.values()[i];
				}
				if(state==null) {
					int i = savedInstanceState.getInt("state");
					state = ViewState.values()[i];
				}
				if (currentAlbum == null) {
					Serializable serializable = savedInstanceState.getSerializable("album");
					if (serializable != null) {
						currentAlbum = (Album) serializable;
					}
				}
			}

			m_layout_banner = rootView.findViewById(ResourceIds.IdRes.layout_banner);
			m_layout_banner.setVisibility(View.GONE);
			m_layout_banner_social = rootView.findViewById(ResourceIds.IdRes.layout_banner_social);
			m_layout_banner_premade = rootView.findViewById(ResourceIds.IdRes.layout_banner_premade);

			// The premade-book banner is only considered for this product type and only for
			// FreePrints or Instagram. In every other case it stays GONE, as set just above.
			if (AppConfig.getAppName() ==ProductType.PhotoBooks) {
				//PhotoBook app
				if (source == Source.FreePrints) {
					//show top premade book guide banner for freeprints
					boolean hasClicked = AppPreferences.instance().getBoolean("premade_books_selectphoto_hasclickclose",
							false);
					// The banner shows only when creating a new book outside add-pages mode. New
					// premade books show it even after the user closed it. Otherwise it shows only
					// if it was never closed and premade books exist.
					if(isCreateNewBook && !parentActivity.isSelectPhotoAddPagesMode()) {
						if(LibManager.getInstance().getSelectPhotoCommonInterface()!=null && LibManager.getInstance().getSelectPhotoCommonInterface().hasNewPremadeBooks()) {
							m_layout_banner.setVisibility(View.VISIBLE);
						}else if (!hasClicked && LibManager.getInstance().getSelectPhotoCommonInterface()!=null && LibManager.getInstance().getSelectPhotoCommonInterface().hasPremadeBooks()) {
							m_layout_banner.setVisibility(View.VISIBLE);
						} else {
							m_layout_banner.setVisibility(View.GONE);
						}
						updateBanner();
					}else{
						m_layout_banner.setVisibility(View.GONE);
					}

					m_btn_close = rootView.findViewById(ResourceIds.IdRes.btn_close_premade);
					m_btn_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stores the close in preferences, so later views of this source keep
							// the banner hidden unless new premade books appear.
							AppPreferences.instance().putBoolean("premade_books_selectphoto_hasclickclose", true);
							m_layout_banner.setVisibility(View.GONE);
						}
					});

					TextView mTxtTip = (TextView) rootView.findViewById(ResourceIds.IdRes.txt_premade_tip1);
					if(LibManager.getInstance().getSelectPhotoCommonInterface()!=null) {
						mTxtTip.setTypeface(LibManager.getInstance().getSelectPhotoCommonInterface().getTypeFace(getActivity(), 3));
					}

					TextView mTxtTipSub = (TextView) rootView.findViewById(ResourceIds.IdRes.txt_premade_tip2);
					mTxtTipSub.setText(getString(ResourceIds.StringIds.TXT_PREMADEBOOK_BANNER_TIP2));

					RelativeLayout m_layout_premade_seemybooks = rootView
							.findViewById(ResourceIds.IdRes.layout_premade_seemybooks);
					m_layout_premade_seemybooks.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							jumpToMyBooksFreeprintsBooks();
						}
					});

				}else if(source==Source.Instagram){
					//show top premade book guide banner for instagram
					boolean hasClicked = AppPreferences.instance().getBoolean("premade_books_selectphoto_hasclickclose_instagram", false);
					// Uses the same rules as the FreePrints branch but with its own preference
					// key, so closing one banner does not hide the other.
					if(isCreateNewBook && !parentActivity.isSelectPhotoAddPagesMode()) {
						if(LibManager.getInstance().getSelectPhotoCommonInterface()!=null && LibManager.getInstance().getSelectPhotoCommonInterface().hasNewPremadeBooks()) {
							m_layout_banner.setVisibility(View.VISIBLE);
						}else if (!hasClicked && LibManager.getInstance().getSelectPhotoCommonInterface()!=null && LibManager.getInstance().getSelectPhotoCommonInterface().hasPremadeBooks()) {
							m_layout_banner.setVisibility(View.VISIBLE);
						} else {
							m_layout_banner.setVisibility(View.GONE);
						}
						updateBanner();
					}else{
						m_layout_banner.setVisibility(View.GONE);
					}
					m_btn_close = rootView.findViewById(ResourceIds.IdRes.btn_close_premade);
					m_btn_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppPreferences.instance().putBoolean("premade_books_selectphoto_hasclickclose_instagram", true);
							m_layout_banner.setVisibility(View.GONE);
						}
					});

					TextView mTxtTip = (TextView) rootView.findViewById(ResourceIds.IdRes.txt_premade_tip1);
					if(LibManager.getInstance().getSelectPhotoCommonInterface()!=null)
						mTxtTip.setTypeface(LibManager.getInstance().getSelectPhotoCommonInterface().getTypeFace(getActivity(),3));

					TextView mTxtTipSub = (TextView) rootView.findViewById(ResourceIds.IdRes.txt_premade_tip2);
					mTxtTipSub.setText(getString(ResourceIds.StringIds.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM));

					RelativeLayout m_layout_premade_seemybooks = rootView.findViewById(ResourceIds.IdRes.layout_premade_seemybooks);
					m_layout_premade_seemybooks.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							jumpToMyBooksFreeprintsBooks();
						}
					});
				}else{
					m_layout_banner.setVisibility(View.GONE);
				}
			}

			mRecyclerView = rootView.findViewById(ResourceIds.IdRes.recycleview);
			web = rootView.findViewById(ResourceIds.IdRes.web);
			// These settings serve the login pages that the WebViewClient below follows. Password
			// saving is turned off.
			web.getSettings().setUseWideViewPort(true);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setSavePassword(false);
			progressIndicator = rootView.findViewById(ResourceIds.IdRes.progressIndicator);

			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Picks the column count from the display shape. Landscape gets 8 columns, and
			// portrait gets 3 in V2 mode or 4 otherwise. For example, a 2340x1080 display gets 8
			// columns.
			if (dm.widthPixels > dm.heightPixels){
				longScreenSlide=dm.widthPixels;
				shortScreenSlide=dm.heightPixels;
				cPreferredThumbCount =8;
			}
			else {
				longScreenSlide=dm.heightPixels;
				shortScreenSlide=dm.widthPixels;
				if(parentActivity.isSelectPhotoV2Mode())
					cPreferredThumbCount =3;
				else
					cPreferredThumbCount =4;
			}

			if (mRecyclerView != null) {
				mLayoutManager = new CusGridLayoutManager(mRecyclerView.getContext(),cPreferredThumbCount,GridLayoutManager.VERTICAL, false);
				// Album rows, meaning positions below the adapter's album count, and date tiles of
				// the Local, Picasa and Dropbox sources take the full width. With 4 columns, an
				// album at position 0 spans 4. Any exception falls back to a single-span cell.
				mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						try {
							if (position < parentActivity.mixRecycleAdapters.get(source).getAlbumCount())
								return mLayoutManager.getSpanCount();
							else {
								if (source == Source.Local || source == Source.Picasa || source == Source.Dropbox||source == Source.DropboxListAll) {
									if(parentActivity.mixRecycleAdapters.get(source).getItem(position).isDateTile)
										return mLayoutManager.getSpanCount();
								}
							}
						}catch (Exception ex){

						}
						return 1;
					}
				});

				// Raises the recycled-view pool limits for view types 0 to 4, so a fast-scrolled
				// grid can reuse more cells of each type before inflating new ones.
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(4, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(3, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20);

				mRecyclerView.setLayoutManager(mLayoutManager);
				mRecyclerView.addItemDecoration(new SpacesItemDecoration(0));
				mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
			}
			if (recycleViewLayoutChangeListener != null) {
				mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(recycleViewLayoutChangeListener);
			}

			mRecyclerView.setSwipeMoveListener(new GridLayoutCustomRecyclerView.OnSwipeMoveListener() {
				@Override
				public void onSelectRange(int begin, int end,int begin_offset,int end_offset) {
					Logger.d(TAG + "swipe", "from is: " + begin + " to is:" + end);
					// When the range has shrunk back to one cell, every cell between the two
					// offsets except begin gets the start status back.
					if(begin == end){

						for (int i=begin_offset;i<=end_offset;i++ ){
							if (i != begin) {
								setSelected(i,_swipeBeginStatus);
							}
						}
						return;
					}
					// A backward swipe, for example begin=9 and end=5. Cells 5 to 9 get the
					// opposite of the start status. Cells from begin_offset up to 4, and from 10
					// up to end_offset, get the start status back.
					if(end<begin) {

						if (_swipeBeginPosition != begin) {
							Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(begin);
							int capacity = begin;
							// When the adapter returns null at the swipe start, this scans forward
							// to the first non-null item, which then sets the initial select
							// state. The scan stops at the last adapter item; if every item is
							// null the start state stays unselected.
							while (photo == null && capacity + 1 < parentActivity.mixRecycleAdapters.get(source).getItemCount()) {
								Logger.e(TAG, "photo = null");
								capacity++;
								photo=parentActivity.mixRecycleAdapters.get(source).getItem(capacity);
							}
							if (photo != null && parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
								_swipeBeginStatus = true;
							}
							Logger.d(TAG + "swipe", "begin is: " + begin + " select status is:" + _swipeBeginStatus);
							_swipeBeginPosition = begin;
						}


						// This range includes begin itself, so the starting cell flips along with
						// the rest.
						for (int i = end; i <= begin ; i++) {
							setSelected(i,!_swipeBeginStatus);
						}
						if (begin_offset>-1 && begin_offset<end){
							for (int j = begin_offset; j < end; j++) {
								if (j != begin) {
									setSelected(j,_swipeBeginStatus);
								}
							}
						}
						if (end_offset>-1){
							for (int j = begin + 1; j <= end_offset; j++) {
								setSelected(j,_swipeBeginStatus);
							}
						}
					}else {

						// Uses the same forward scan for a non-null start photo as the backward
						// branch.
						if (_swipeBeginPosition != begin) {
							Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(begin);
							int capacity = begin;
							while (photo == null && capacity + 1 < parentActivity.mixRecycleAdapters.get(source).getItemCount()) {
								Logger.e(TAG, "photo = null");
								capacity++;
								photo=parentActivity.mixRecycleAdapters.get(source).getItem(capacity);
							}
							if (photo != null && parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
								_swipeBeginStatus = true;
							}
							Logger.d(TAG + "swipe", "begin is: " + begin + " select status is:" + _swipeBeginStatus);
							_swipeBeginPosition = begin;
						}

						// A forward swipe, for example begin=5, end=9, end_offset=12 and
						// begin_offset=2. Cells 5 to 9 flip. Cells 10 to 12 and cells 2 to 4 get
						// the start status back.
						for (int i = begin; i <= end; i++) {
							setSelected(i,!_swipeBeginStatus);
						}
						if(end_offset>-1 && end_offset>end){
							Logger.d(TAG + "swipe", "Unselect items: " );
							for (int j = end + 1; j <= end_offset; j++){
								if(j != begin){
										setSelected(j,_swipeBeginStatus);
								}
							}
						}
						if(begin_offset>-1){
							Logger.d(TAG + "swipe", "min > -1: " );
							for (int k = begin_offset; k < begin; k++){
								setSelected(k,_swipeBeginStatus);
							}
						}
					}

				}

				@Override
				public void cancelSelectRange() {
					// The 500 ms delay keeps _swipeBeginPosition set briefly after a swipe ends,
					// so a long press that arrives within that window does not open the preview.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							_swipeBeginPosition = -1;
							_swipeBeginStatus = false;
							Logger.d(TAG + "swipe", "_swipeBeginPosition set to -1");
						}
					}, 500);
				}

				@Override
				public int getLatestPosition() {
					if(currentAlbum!=null)
						return currentAlbum.latestPosition;
					return -1;
				}

				@Override
				public int getRowCount() {
					// Reports the column count chosen above, so the recycler can work out row
					// boundaries.
					return cPreferredThumbCount;
				}
			});

			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
				}
			});

			ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
				@Override
				public void onItemClicked(RecyclerView recyclerView, final int f_position, final View f_view) {
					Logger.d(TAG, "click on " + f_position);
					switch (state) {
						// Records the tapped album, resets the provider's operated position for it
						// to 0, and rebuilds the grid with that album's photos.
						case AlbumList: {
							changeViewStateTo(ViewState.PhotoList);
							if (parentActivity.mixRecycleAdapters.get(source).getItem(f_position) instanceof Album){
								currentAlbum = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(f_position);
								parentActivity.providers.get(source).setOperatedPosition(currentAlbum, source, 0);
								if (parentActivity != null) {
									parentActivity.setLatestPosition(currentAlbum);
								}
								setupGridSource(false);
							}
							break;
						}
						case PhotoList: {
							// Runs the toggle on the UI thread. Each early return below leaves the
							// selection unchanged.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (f_view == null || currentAlbum == null) {
										return;
									}
									Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(f_position);

									if (photo == null) {
										Logger.e(TAG, "photo = null");
										return;
									}
									// A tap on a date tile clears every photo under that title if
									// all are selected, and otherwise selects them all. It also
									// swaps the tile's checkbox icon. Single-select mode skips
									// this.
									if ((photo != null)&& photo.isDateTile) {
										ImageView selectview = f_view.findViewById(ResourceIds.IdRes.date_select_status);
										if(!TextUtils.isEmpty(photo.dateTitle) &&!parentActivity.isSingleSelectMode()) {
											if(isSameTitleAllSelected(photo.dateTitle)) {
												selectview.setImageResource(ResourceIds.Drawable2.ic_checkbox_circle_white);
												Drawable drawable = DateTitleViewHolder.tintDrawable(selectview.getDrawable(),getResources().getColorStateList(ResourceIds.ColorRes.clrGray));
												selectview.setImageDrawable(drawable);
												parentActivity.clearAllSameDateTitlePhotos(photo.dateTitle,f_position);
											}else{
												selectview.setImageResource(ResourceIds.Drawable2.ic_checkbox_marked_blue);

												parentActivity.onSelectAllSameDateTitle(photo.dateTitle,f_position);
											}
										}
										return;
									}

									// if it is single select mode
									// and current selected photo is yet in doing,it will not be processed
									if (parentActivity.isSingleSelectMode() && mIsSingleSelecting) {
										return;
									}

									// if only allow selecting one photo
									// you cannot continue selecting after you have already selected
									if (parentActivity.isSingleSelectMode() && (parentActivity.getPhotoDataSource().size() - mPreviousPhotoCount >= 1)) {
										return;
									}

									// add to flag
									if (parentActivity.isSingleSelectMode()) {
										mIsSingleSelecting = true;
									}

									BorderImageView thumb = f_view.findViewById(ResourceIds.IdRes.photoThumb);
									if (thumb != null) {
										// An unselectable thumbnail must clear the single-select
										// flag here, because the reset at the end of this block is
										// never reached.
										if (!thumb.canSelected()) {
											mIsSingleSelecting = false;
											return;
										}
									}


									// The photo is only toggled when checkAlbum returns false.
									boolean rst = checkAlbum(photo, f_position);

									{
										if(!rst) {
											// Preloads the photo's low-resolution image into the
											// image loader with no listener. The display options
											// depend on whether the path uses the file scheme.
											boolean bIsFile = ImageDownloader.Scheme.ofUri(photo.lowResPath) == ImageDownloader.Scheme.FILE;
											ImageLoader.getInstance().loadImage(
													photo.lowResPath,
													LibManager.getInstance().getThumbnailDisplayOptions(bIsFile), null);

											// The parent decides the new status, and the thumbnail
											// border and status icon are then updated to match it.
											BorderImageView.BORDER_IMAGE_STATUS status = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, thumb);
											if (thumb != null) {
												thumb.setSelection(status,true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
												ImageView img_status = ((ViewGroup) thumb.getParent()).findViewById(ResourceIds.IdRes.select_status);
												setImageSelectStatus(img_status, status);
											}

											if ((parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE) ||
													parentActivity.enterMultiTilesWorkflow()){
												_processSingleSelection(photo);
											}
										}
									}
									currentAlbum.latestPosition = f_position;
									Album album_update = currentAlbum;
									// album_update is the same object as currentAlbum, so tagging
									// it as DropboxListAll also changes currentAlbum.
									if(source==Source.DropboxListAll){
										album_update.from=Source.DropboxListAll;
									}

									if(source==Source.DropboxListAll){
										parentActivity.setLatestPosition(album_update);
									}else{
										parentActivity.setLatestPosition(currentAlbum);
									}

									parentActivity.setenableSelectAll(true);
									setBottomBar();
									parentActivity.updateTitleText();
									parentActivity.updateFilterText();


									if (photo != null) {
										parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);
									}

									// Builds before Honeycomb use the support-library menu
									// invalidation, and newer builds use the framework one.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
										parentActivity.getActivity().supportInvalidateOptionsMenu();
									} else {
										parentActivity.getActivity().invalidateOptionsMenu();
									}
									// DropboxListAll has no provider of its own, so it records its
									// position on the Dropbox provider.
									parentActivity.providers.get(source==Source.DropboxListAll ? Source.Dropbox: source).setOperatedPosition(source == Source.DropboxListAll ? album_update : currentAlbum, source, f_position);

									// if it is single select mode, to process some flag
									if (parentActivity.isSingleSelectMode()) {
										// Clears the flag set before the toggle, so the next tap
										// in single-select mode can be processed.
										mIsSingleSelecting = false;
									}

								}
							});
							break;
						}
						default:
							break;
					}
				}
			});

			ItemClickSupport.addTo(mRecyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
					// Returns false either way, so the long press is not consumed.
					if((!mRecyclerView.ismDragSelectActive()) && (_swipeBeginPosition == -1)){
						GotoFullScreenPreview(position);
					}
					return false;
				}
			});

			// swipe to select only when multi-selecting without changing layout
			if(parentActivity.isSingleSelectMode() || parentActivity.isChangeLayout()) {
				mRecyclerView.setEnableSwipeMove(false);
			} else if(parentActivity.enterMultiTilesWorkflow()) {
				mRecyclerView.setEnableSwipeMove(false);
			}
			else {
				mRecyclerView.setEnableSwipeMove(true);
			}

			web.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (released)
						return false;

					// Reaching the Instagram home page counts as finished, and loading stops
					// there.
					if (url.equalsIgnoreCase("https://www.instagram.com/")) {
						onPageScrolled();
						return true;
					} else if (url.startsWith(GoogleAPIProvider.kGoogleRedirectURL)) {
						// On a Google redirect, the code query parameter is handed to
						// GoogleAPIProvider together with the current provider's receiver. This
						// requires that provider to be a GoogleGalleryProvider. The redirect is
						// consumed even when no code is present.
						Bundle values = decodeUrl(url);
						String code = values.getString("code");
						if (code != null && !code.isEmpty()) {
							GoogleAPIProvider.getInstance().getAccessTokenByCode(code, ((GoogleGalleryProvider) parentActivity.providers.get(source)).receiver.get());
						}
						return true;
					} else if (url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com")) {
						hideProgress();
					}
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (released)
						return;

					super.onPageFinished(view, url);
					hideProgress();
					parentActivity.providers.get(source).pageFinished(url);
					// Before API 21, reaching the one-tap page also calls onPageScrolled.
					if (Build.VERSION.SDK_INT < 21 && url.startsWith("https://www.instagram.com/accounts/onetap/")) {
						onPageScrolled();
					}
				}
			});

			emptyFolderView = rootView.findViewById(ResourceIds.IdRes.emptyPhotoView);
			// onPageScrolled runs at once for the Local source, and for any other source only when
			// it matches the parent's last source.
			if(source==Source.Local){
				onPageScrolled();
			}
			if(source!=Source.Local && source==parentActivity.getLastSource()){
				onPageScrolled();
			}

			// A new observer is created and registered on external images, including their
			// descendants, each time the view is built.
			contentObserver = new LocalContentObserver(new Handler());
			if (parentActivity != null && contentObserver != null) {
				parentActivity.getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
			}
			Logger.d(TAG, "onCreateView: contentObserver =  " + contentObserver);

			mSelectAllPhotos = rootView.findViewById(ResourceIds.IdRes.photos_select_all);
			mSelectAllPhotos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectAllPhotos.setEnabled(false);
					// The label doubles as the toggle state. When it reads "delete all", tapping
					// clears all photos and switches the label to "select all", and the reverse
					// applies otherwise.
					if (getString(ResourceIds.StringIds.TXT_DELETE_ALL).equals(mSelectAllPhotos.getText().toString())){
						mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
						parentActivity.setClearAllPhotos();
					}
					else{
						mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
						parentActivity.setSelectAllPhotos();
					}
					mSelectAllPhotos.setEnabled(true);
				}
			});

			mSelectPhotoBottomBar = rootView.findViewById(ResourceIds.IdRes.select_photo_bottom_bar);
			// Setting even a null listener makes the bar clickable, so taps on it are consumed
			// there instead of reaching the grid behind it.
			mSelectPhotoBottomBar.setOnClickListener(null);


			mFullScreenView = rootView.findViewById(ResourceIds.IdRes.full_screen_view);
			mFullScreenView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GotoFullScreenPreview();

				}
			});

			if (mDropboxParentFragment != null && (source == Source.Dropbox || source == Source.DropboxListAll)) {
				mDropboxParentFragment.subViewDidLoaded(source);
			}

			mEmptyInfoBottom = rootView.findViewById(ResourceIds.IdRes.emptyPhotoViewTxtInfo);
			mEmptyPhotoViewTxtTitle = rootView.findViewById(ResourceIds.IdRes.emptyPhotoViewTxtTitle);

			mPreviousPhotoCount = parentActivity.getPhotoDataSource().size();

			googlePhotoLoginContainer = rootView.findViewById(ResourceIds.IdRes.google_photo_container);

			googlePhotoLoginBtn = rootView.findViewById(ResourceIds.IdRes.btn_login_google_photo);
			if (googlePhotoLoginBtn != null) {
				googlePhotoLoginBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProgress(getString(ResourceIds.StringIds.TXT_FETCHING), getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
						// Shows progress first. This fragment then receives the token result as an
						// IGalleryReceiver.
						GoogleAPIProvider.getInstance().getAccessTokenByCode(SelectPhotoFragment.this);
					}
				});
			}

			if (parentActivity.isSelectPhotoV2Mode()) {
				showBottomBarWithCamera();

				View camera = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.take_photo);
				if (camera != null) {
					camera.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getContext() == null) {
								return;
							}
							// Without camera permission, the request goes out with code 156.
							// Otherwise the camera opens with request code 868, and a non-null
							// result path is passed to CameraUtils.scanMedia.
							if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.CAMERA}, 156);
							} else {
								mCameraResultPath = CameraUtils.openCamera(SelectPhotoFragment.this, LocaleUtils.getString(ResourceIds.StringIds.app_product_name), LocaleUtils.getString(ResourceIds.StringIds.app_package_name), 868);
								if (mCameraResultPath != null) {
									CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
								}
							}
						}
					});
				}
			}

			// Registers updateNotification on the parent's activity for the cart_date_updated
			// local broadcast.
			LocalBroadcastManager.getInstance(parentActivity.getActivity()).registerReceiver((updateNotification), new IntentFilter("cart_date_updated"));

		}catch (Exception e){
			e.printStackTrace();
		}

		// The root view is returned even when setup threw, because the exception was only printed.
		return rootView;
	}
}

/*
 * Shows one photo source in a grid and lets the user select photos by tap, swipe range, date
 * header or select-all, passing each change to the owning SelectPhotoMainFragment. That parent
 * holds the adapters (mixRecycleAdapters) and providers shared between fragments, both keyed by
 * Source. onCreateView wires the grid, the login web view and the listeners. onPageScrolled then
 * either starts a provider login (state Login) or calls setupGridSource, which clears the adapter
 * and asks the provider to enumerate albums or photos. Providers answer through gotAlbum,
 * gotPhoto, finishGotAlbum, loginSuccess and loginFailed, which fill the adapter, restore the last
 * album and scroll position, and refresh the bottom bar. The fields state, source and currentAlbum
 * steer many branches, so changeViewStateTo must run before setupGridSource; Dropbox and
 * DropboxListAll share the Dropbox provider and hand bar updates to mDropboxParentFragment when it
 * is set.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.tools.PermissionUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.dropbox.core.android.Auth;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.event.LoginSuccessEvent;
import com.zalrolix.fplib.event.RefreshSelectPhotoNumberEvent;
import com.zalrolix.fplib.event.SelectPhotoHintEvent;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.tools.CameraUtils;
import com.zalrolix.fplib.tools.DefaultHolder;
import com.zalrolix.fplib.tools.ToastUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.DateTitleViewHolder;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.SpacesItemDecoration;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// Photo selection screen for a single photo source.
public class SelectPhotoFragment extends FBYBaseFragment
        implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {

    // Relative position and size of a button inside a banner image.
    public static class BannerButtonInfo {
        public float xslot;
        public float yslot;
        public float wslot;
        public float hslot;

        /**
         * Stores the four values unchanged with no range check; the presets further down use
         * values between 0 and 1.
         */
        public BannerButtonInfo(float xslot, float yslot, float wslot, float hslot) {
            this.xslot = xslot;
            this.yslot = yslot;
            this.wslot = wslot;
            this.hslot = hslot;
        }
    }

    /**
     * Registered in onCreateView on the media store image URI with descendants included, so
     * changes anywhere under the external images table reach onChange.
     */
    public class LocalContentObserver extends ContentObserver {
        public LocalContentObserver(Handler handler) {
            // The handler passed in decides which thread onChange runs on; onCreateView passes new
            // Handler(), which is bound to the thread that builds the view.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Fragments for other sources register an observer too, but only the Local one
            // reloads; every other source ignores media store changes.
            if (source == Source.Local) {
                reloadLocalSource();
            }
        }
    }

    protected static final String UTF8 = "UTF-8";

    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();

    public static final boolean IS_NEW_SELECTPHOTO = false;

    /**
     * Action of the local broadcast handled by updateNotification; onCreateView registers the
     * receiver with the same literal string, so both must change together.
     */
    public static final String UPDATE_DATE_FROMCART = "cart_date_updated";

    /**
     * Request code handed to CameraUtils.openCamera. onActivityResult compares against the literal
     * 868, so this value and that literal must stay equal.
     */
    protected static final int REQUEST_CODE_CAMERA = 868;
    /**
     * Request code for the runtime CAMERA permission. The camera button and
     * onRequestPermissionsResult both use the literal 156, which must match this value.
     */
    protected static final int CAMERA_REQUEST_CODE = 156;
    /**
     * Request code for the storage permission request. onRequestPermissionsResult tests the
     * literal 1 and reloads the grid when the request is granted.
     */
    protected static final int PHOTO_PERMISSION_REQUEST_CODE = 1;
    /**
     * Preference key set to true by onRequestPermissionsResult after any result, granted or not.
     * setupGridSource shows the in-page permission prompt only once it is true, so the prompt
     * never appears before the system dialog has been shown at least once.
     */
    protected static final String HAVE_SHOWED_PERMISSION_REQUEST = "have_showed_permission_request";

    /**
     * Both storage permissions travel as one array to every permission check and request in this
     * class, so they are always asked for together.
     */
    public static final String[] PHOTO_PERMISSION = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Grid column count. It is static, so all instances share it: onCreateView and updateLayout
     * set 8 in landscape and 3 (V2 mode) or 4 in portrait, and the swipe listener reports it as
     * its row count.
     */
    protected static int cPreferredThumbCount = 3;


    /**
     * Button that opens the full screen preview at the latest selected photo through the
     * no-argument GotoFullScreenPreview.
     */
    protected ImageView mFullScreenView;

    /**
     * Key into the parent's adapter and provider maps. Set by newInstance or restored from the
     * saved bundle; DropboxListAll looks up the Dropbox provider but keeps its own adapter.
     */
    protected Source source;
    /**
     * Login shows the web view; AlbumList and PhotoList choose which enumeration setupGridSource
     * starts; Unknown makes setupGridSource and refreshGridSource do nothing. Change it through
     * changeViewStateTo so the bottom bar follows.
     */
    public ViewState state;
    /**
     * Album listed in PhotoList state, or null when none is open. Its latestPosition is the scroll
     * position restored on return, and the whole object is saved in onSaveInstanceState as
     * Serializable.
     */
    protected Album currentAlbum;

    protected GridLayoutCustomRecyclerView mRecyclerView;


    /**
     * Set when a Dropbox container hosts this fragment; bottom bar and delete-all updates for
     * Dropbox sources then go to that container instead of this fragment's bar.
     */
    public DropBoxSelectPhotoFragment mDropboxParentFragment;
    /**
     * When true, setupGridSource binds the DropboxListAll adapter whatever source is, and in
     * PhotoList state does not clear the adapter before enumerating.
     */
    public boolean mDropboxListAll = false;

    /**
     * Web view for provider login pages. release sets it to null, so the login branches in
     * onPageScrolled and onResume test it before use.
     */
    protected WebView web;
    protected TextView mEmptyInfoBottom;
    protected ProgressBar progressIndicator;
    protected TextView mEmptyPhotoViewTxtTitle;
    /**
     * Size of the parent's selection list when the view was built. In single select mode a photo
     * tap is ignored once the list has grown by at least one since then.
     */
    protected int mPreviousPhotoCount;
    protected View mSelectPhotoBottomBar;
    protected CusGridLayoutManager mLayoutManager;
    protected ViewGroup vgPermissionPrompt;
    protected TextView mSelectAllPhotos;
    public SelectPhotoMainFragment parentActivity;
    /**
     * Set at the start of a single-select tap and cleared when the tap finishes or the tile
     * refuses selection, so a second tap in between is dropped.
     */
    protected boolean mIsSingleSelecting;//To indicate if we are in single select mode.
    /**
     * Path of the file the camera writes; set when the camera is opened and read back by
     * onActivityResult when the camera returns RESULT_OK.
     */
    protected String mCameraResultPath = "";
    protected RelativeLayout emptyFolderView;
    /**
     * Set by release. Provider callbacks and web view hooks test it and then do nothing, or in
     * gotAlbum and finishGotAlbum only run the hand-over to another source.
     */
    protected boolean released = false;
    protected Timer m_timer_clouddrive_check;

    /**
     * Top banner. Its visibility is worked out in onCreateView and again in onPageScrolled, only
     * for Source.FreePrints and Source.Instagram in the PhotoBooks app.
     */
    protected FrameLayout m_layout_banner;
    protected FrameLayout m_btn_close;
    protected FrameLayout m_layout_banner_social;
    protected BannerButtonInfo m_banner_social_buttoninfo;
    protected FrameLayout m_layout_banner_premade;

    /**
     * Banner bitmaps; onDestroy recycles them and sets them to null.
     */
    protected Bitmap m_bmp_banner_portrait;
    protected Bitmap m_bmp_banner_landscape;

    protected Bundle m_savedInstanceState = null;

    /**
     * refreshBackFromFullScreen adds the preview's offset to this value to scroll back to where
     * the preview ended.
     */
    protected int _longClickPos = 0;//when long a photo, store the click position.
    /**
     * Position where the current swipe selection started, or -1 when no swipe is active.
     * cancelSelectRange resets it 500 ms after the swipe ends, and the long-click handler opens
     * the preview only while it is -1.
     */
    protected int _swipeBeginPosition = -1;
    /**
     * Whether the photo at the swipe start was selected on this page. Items inside the swiped
     * range get the opposite state, items that leave the range get this state back.
     */
    protected boolean _swipeBeginStatus = false;
    /**
     * Set through stopSelectAll. The bulk select, clear and scan loops test it on every pass and
     * stop once it is true; each bulk operation resets it to false before starting.
     */
    protected boolean _stopSelectAll;

    /**
     * Album and source last visited, given by setPreviousSourceLocation. setupGridSource (Local)
     * and finishGotAlbum use them to reopen that album after the album list loads;
     * transmitToOtherSource clears them after the hand-over.
     */
    protected Album mLatestAlbum;
    protected Source mLatestSource;

    /**
     * Per-instance guard so onResume asks for storage permission at most once in the life of this
     * fragment object.
     */
    protected boolean haveShowedPermissionRequest = false;
    /**
     * Longer and shorter screen side in pixels, set in onCreateView and updateLayout;
     * shortScreenSlide also feeds the empty view check in updateEmptyPhotoView.
     */
    protected int longScreenSlide = 0;
    protected int shortScreenSlide = 0;
    /**
     * relogin sets it for GoogleDrive and Picasa. While true, an empty result in gotPhoto does not
     * show the empty-folder view; gotPhoto clears it once any data arrives.
     */
    protected boolean googleDriveReLogin = false; // use this to check if re login the google drive account

    /**
     * Login panel and button used for Source.Picasa instead of the web view;
     * googlePhotoChangeViewStateTo shows the panel only in Login state without a pending relogin.
     */
    private Button googlePhotoLoginBtn;
    private ScrollView googlePhotoLoginContainer;
    /**
     * Read from the arguments with a default of true and passed to the provider before every
     * enumeration.
     */
    private boolean isSupportSquarePhoto;

    /**
     * Saved soft input mode while a login page has switched the window to ADJUST_RESIZE.
     * lastSoftInputMode of -1 means nothing is saved, and hasSetSoftInputMode makes the restore
     * run once.
     */
    protected boolean hasSetSoftInputMode = false;
    protected int lastSoftInputMode = -1;
    protected List<Bitmap> faceImages = new ArrayList<>();

    // Refreshes the adapter of the current source when an update is broadcast.
    BroadcastReceiver updateNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception thrown while reaching the parent's adapter is logged and
                // swallowed, so this receiver never throws back into the broadcast manager.
                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
        }
    };

    /**
     * URLs handed to the full screen browser through getImageUrls. _getPhotoUrls rebuilds it every
     * time a preview opens, in the same order that _reCorrectPositionFromPhoto and
     * _getItemPositionFromUrl count in.
     */
    protected ArrayList<String> fullScreenUrls = new ArrayList<>();
    /**
     * Updated by the root view size callback and the grid layout listener; width greater than
     * height counts as landscape, so a square screen counts as portrait.
     */
    protected boolean isLandscape = false;
    /**
     * Set through setIsCreateNewBook; the premade banner is considered only when a new book is
     * being created and the parent is not in add-pages mode.
     */
    protected boolean isCreateNewBook = false;
    protected BannerButtonInfo m_banner_social_buttoninfo_portrait = new BannerButtonInfo(0.4533F, 0.4379F, 0.5066F,
            0.4509F);
    protected BannerButtonInfo m_banner_social_buttoninfo_landscape = new BannerButtonInfo(0.3883F, 0.5072F, 0.5562F,
            0.3284F);
    protected final float ratio_landscape;
    protected final float ratio_portrait;
    /**
     * Added in onCreateView and removed either by itself on its first layout pass or in
     * onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener;

    /**
     * Only sets the final fields and builds the layout listener. The framework can recreate a
     * fragment through this no-argument constructor, so all other setup lives in newInstance and
     * onCreateView.
     */
    public SelectPhotoFragment() {
        ratio_landscape = 4.8686132F;
        ratio_portrait = 2.7272727F;
        // Runs once after the grid is laid out, then sizes the layout to the screen.
        recycleViewLayoutChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first keeps later layout passes, including the ones updateLayout
                // causes, from running this again.
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectPhotoFragment fragment = SelectPhotoFragment.this;
                // Uses the whole display's metrics rather than the grid's own size, so the column
                // width is a share of the screen.
                fragment.isLandscape = fragment.isLandscape();
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                updateLayout(metrics.widthPixels, metrics.heightPixels);
            }
        };
    }

    /**
     * source and state are stored by ordinal and the album as Serializable. onCreateView reads
     * them back only into fields that are still null, so values set by newInstance win; reordering
     * the Source or ViewState enums would change what saved ordinals map to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(source != null) {
            outState.putInt("source", source.ordinal());
        }
        if(state != null) {
            outState.putInt("state", state.ordinal());
        }
        if(currentAlbum != null){
            outState.putSerializable("album", currentAlbum);
        }
        super.onSaveInstanceState(outState);
    }

    private boolean noPNG = false;
    /**
     * parentActivity is assigned on the object and not put into the arguments, so after the
     * framework recreates the fragment onCreateView has to take it from getParentFragment. Only
     * noPNG and isSupportSquarePhoto survive in the arguments bundle.
     */
    public static SelectPhotoFragment newInstance(SelectPhotoMainFragment parentActivity, Source source, DisplayMetrics metrics, boolean noPNG, boolean isSupportSquarePhoto) {
        SelectPhotoFragment f = new SelectPhotoFragment();
        f.parentActivity = parentActivity;
        f.source = source;
        // Unknown makes setupGridSource and refreshGridSource enumerate nothing until
        // onPageScrolled or a login callback picks a real state.
        f.state = ViewState.Unknown;
        f.currentAlbum = null;
        Bundle args = new Bundle();
        args.putBoolean("noPNG", noPNG);
        args.putBoolean("isSupportSquarePhoto", isSupportSquarePhoto);
        f.setArguments(args);
        return f;
    }



    /**
     * Registered in onCreateView and unregistered in onDestroyView, both on the content resolver
     * of the parent's activity.
     */
    protected LocalContentObserver contentObserver;

    public void ScrollToCorrectPosition(){
        // Restores the scroll position last stored for this source and album, or goes to the top.
        Source sourceTag = source ;
        // DropboxListAll has no provider of its own; its positions are stored in the Dropbox
        // provider with source passed alongside.
        if (source == Source.DropboxListAll){
            sourceTag = Source.Dropbox;
        }
        int selectedPosition = parentActivity.providers.get(sourceTag).getLastPosition(this.currentAlbum, this.source);
        // -1 from the provider means nothing stored. Then the album's latestPosition is used; if
        // that is also -1, or there is no album, the grid goes to the top and the album's position
        // is set to 0. Example: provider -1 and latestPosition 42 scrolls to 42.
        if (selectedPosition == -1) {
            if (this.currentAlbum == null || this.currentAlbum.latestPosition == -1) {
                if( mRecyclerView!=null) {
                    mRecyclerView.scrollToPosition(0);
                }
                if(currentAlbum!=null) {
                    currentAlbum.latestPosition = 0;
                }
                return;
            }
        }
        // Reaching here with selectedPosition -1 means the branch above saw a non-null album with
        // latestPosition other than -1, so the fallback read is valid.
        mRecyclerView.scrollToPosition(selectedPosition == -1 ? this.currentAlbum.latestPosition : selectedPosition);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		Logger.d(TAG, "onCreateView: parentActivity = " + parentActivity+"  source = "+source +"this = " + this);
		// Without a parent the host activity is asked to finish; building the view still goes on,
		// and later failures are caught by the large try block below.
		try {
			if (parentActivity == null) {
				getActivity().finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_savedInstanceState = savedInstanceState;
		//Force use SelectPhotoTheme
		Context ctw = new ContextThemeWrapper(this.getActivity(), ResourceIds.Style.Theme_VPI_SelectPhotos);
		// Cloning the inflater with the themed context makes every view of this layout use the
		// select-photo theme, whatever theme the host activity has.
		inflater = inflater.cloneInContext(ctw);

		final View rootView = inflater.inflate(ResourceIds.Layout.fplib_fragment_selectphoto, container, false);

		if(AppConfig.getLocaleManager()!=null) {
			AppConfig.getLocaleManager().RetainCurrentAppLanguage();
		}

		SelectPhotoRootView root = rootView.findViewById(ResourceIds.IdRes.selectphoto_root_view);
		// The root view reports its own size changes. updateLayout is posted to a new Handler so
		// it runs after the current layout pass instead of inside it.
		root.setSizeChangedObserver(new SelectPhotoRootView.RootSizeChangedObserver() {
			@Override
			public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
				// Width greater than height counts as landscape; equal sides count as portrait.
				isLandscape = w > h;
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
		// setPermissionLocation only adds a layout listener; the text is placed once the prompt is
		// as wide as the screen.
		setPermissionLocation();
		// The prompt stays hidden until setupGridSource finds the storage permission missing after
		// the first request.
		vgPermissionPrompt.setVisibility(View.INVISIBLE);
		mBtnSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// If the permission was granted meanwhile, for example from the system settings,
				// the grid loads directly instead of asking again.
				if (PermissionHelper.getInstance().checkSelfPermission(getContext(), PHOTO_PERMISSION)){
					setupGridSource(false);
					return;
				}
				// Uses request code 1, the one onRequestPermissionsResult handles for storage.
				PermissionHelper.getInstance().requestPermissions(SelectPhotoFragment.this, PHOTO_PERMISSION, 1, true, false);
			}
		});
		// Present when built through newInstance; otherwise noPNG stays false and
		// isSupportSquarePhoto keeps its field default.
		if (getArguments() != null) {
			noPNG = getArguments().getBoolean("noPNG",false);
			isSupportSquarePhoto = getArguments().getBoolean("isSupportSquarePhoto",true);
		}

		try{
			// After recreation newInstance did not run, so the parent comes from
			// getParentFragment; a parent of another type throws a ClassCastException caught at
			// the end of this block.
			if(parentActivity==null)
				parentActivity = (SelectPhotoMainFragment)getParentFragment();
			// Only fields still null are restored, so a fresh instance from newInstance ignores
			// the bundle.
			if (savedInstanceState != null) {
				if(source==null) {
					int i = savedInstanceState.getInt("source");
					// getInt returns 0 for a missing key, which maps to the first Source constant.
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
			// Hidden by default; shown below only for Source.FreePrints or Source.Instagram in the
			// PhotoBooks app.
			m_layout_banner.setVisibility(View.GONE);
			m_layout_banner_social = rootView.findViewById(ResourceIds.IdRes.layout_banner_social);
			m_layout_banner_premade = rootView.findViewById(ResourceIds.IdRes.layout_banner_premade);

			// Banner rule: only when creating a new book outside add-pages mode; then shown if new
			// premade books exist, or if premade books exist and this source's banner was never
			// closed. Otherwise it is hidden.
			if (AppConfig.getAppName() ==ProductType.PhotoBooks) {
				//PhotoBook app
				if (source == Source.FreePrints) {
					//show top premade book guide banner for freeprints
					boolean hasClicked = AppPreferences.instance().getBoolean("premade_books_selectphoto_hasclickclose",
							false);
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
							// Closing is remembered, so later visits keep the banner hidden unless
							// new premade books make it show again.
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
					// Same rule as the Source.FreePrints branch, with its own preference key, so
					// closing one source's banner leaves the other's untouched.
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
			// Login pages load here with a wide viewport and JavaScript enabled; form passwords
			// are not saved by the web view.
			web.getSettings().setUseWideViewPort(true);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setSavePassword(false);
			progressIndicator = rootView.findViewById(ResourceIds.IdRes.progressIndicator);

			// Column count from the display before any layout callback: 8 in landscape, otherwise
			// 3 in V2 mode or 4. updateLayout recomputes the same values after layout.
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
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
				// Album tiles fill the first getAlbumCount positions and span a whole row; for
				// Local, Picasa, Dropbox and DropboxListAll a date header also spans the row;
				// every other item takes one column. Example with 4 columns and 2 albums:
				// positions 0 and 1 take 4 spans each, a photo at position 2 takes 1.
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
						// Any failed lookup, such as a missing adapter or item, falls back to a
						// single column.
						return 1;
					}
				});

				// The first argument is the adapter's view type; raising the pool size per type
				// lets fast scrolling reuse more tiles instead of inflating new ones.
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(4, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(3, 30);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
				mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20);

				mRecyclerView.setLayoutManager(mLayoutManager);
				mRecyclerView.addItemDecoration(new SpacesItemDecoration(0));
				// The adapter belongs to the parent and is shared per source, so it outlives this
				// view; release detaches it from the grid.
				mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
			}
			// Runs recycleViewLayoutChangeListener once after the first layout, so the column size
			// is based on the final screen size.
			mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(recycleViewLayoutChangeListener);

			mRecyclerView.setSwipeMoveListener(new GridLayoutCustomRecyclerView.OnSwipeMoveListener() {
				// begin is where the swipe started, end where the finger is now. Items between
				// begin_offset and end_offset that fall outside begin..end go back to
				// _swipeBeginStatus. Example: a swipe from 10 down to 14 then back to 12 sets
				// 10..12 to the opposite state and, with end_offset 14, returns 13..14 to the
				// start state.
				@Override
				public void onSelectRange(int begin, int end,int begin_offset,int end_offset) {
					Logger.d(TAG + "swipe", "from is: " + begin + " to is:" + end);
					// Only the start item is under the finger, so every other item in the offset
					// range returns to the start state.
					if(begin == end){

						for (int i=begin_offset;i<=end_offset;i++ ){
							if (i != begin) {
								setSelected(i,_swipeBeginStatus);
							}
						}
						return;
					}
					// Upward swipe: the active range runs from end to begin.
					if(end<begin) {

						// The start state is read once per swipe, on the first call for a new
						// begin; it stays false unless that photo is selected on this page.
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


						// Every item from end to begin is set to the opposite of the start state.
						for (int i = end; i <= begin ; i++) {
							setSelected(i,!_swipeBeginStatus);
						}
						// Items from begin_offset up to end - 1 lie beyond the current range and
						// get the start state back.
						if (begin_offset>-1 && begin_offset<end){
							for (int j = begin_offset; j < end; j++) {
								if (j != begin) {
									setSelected(j,_swipeBeginStatus);
								}
							}
						}
						// Items after begin up to end_offset are restored to the start state as
						// well.
						if (end_offset>-1){
							for (int j = begin + 1; j <= end_offset; j++) {
								setSelected(j,_swipeBeginStatus);
							}
						}
					}else {

						// Downward swipe: same start-state lookup as the upward case.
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

						// Every item from begin to end is set to the opposite of the start state.
						for (int i = begin; i <= end; i++) {
							setSelected(i,!_swipeBeginStatus);
						}
						// Items after end up to end_offset are restored, skipping the start item.
						if(end_offset>-1 && end_offset>end){
							Logger.d(TAG + "swipe", "Unselect items: " );
							for (int j = end + 1; j <= end_offset; j++){
								if(j != begin){
										setSelected(j,_swipeBeginStatus);
								}
							}
						}
						// Items from begin_offset up to begin - 1 are restored to the start state.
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
					// The reset waits 500 ms, so the long-click handler, which needs
					// _swipeBeginPosition to be -1, does not open the preview right after a swipe
					// ends.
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
					// -1 when no album is open.
					if(currentAlbum!=null)
						return currentAlbum.latestPosition;
					return -1;
				}

				@Override
				public int getRowCount() {
					// Reports the column count of the grid.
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
					// Taps act by state: AlbumList opens the tapped album, PhotoList toggles the
					// photo, Login and Unknown ignore the tap.
					switch (state) {
						case AlbumList: {
							// The state changes before the item is read, so setupGridSource below
							// enumerates photos of the new album.
							changeViewStateTo(ViewState.PhotoList);
							if (parentActivity.mixRecycleAdapters.get(source).getItem(f_position) instanceof Album){
								currentAlbum = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(f_position);
								// A freshly opened album starts with a stored position of 0.
								parentActivity.providers.get(source).setOperatedPosition(currentAlbum, source, 0);
								if (parentActivity != null) {
									parentActivity.setLatestPosition(currentAlbum);
								}
								setupGridSource(false);
							}
							break;
						}
						case PhotoList: {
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
									// A date header selects or clears every photo under its date:
									// if all are selected they are cleared and the white circle
									// shown, otherwise all are selected and the blue check shown.
									// Headers with an empty title or in single select mode do
									// nothing.
									if ((photo != null)&& photo.isDateTile) {
										ImageView selectview = f_view.findViewById(ResourceIds.IdRes.date_select_status);
										if(!TextUtils.isEmpty(photo.dateTitle) &&!parentActivity.isSingleSelectMode()) {
											if(isSameTitleAllSelected(photo.dateTitle)) {
												selectview.setImageResource(ResourceIds.Drawable.ic_checkbox_circle_white);
												Drawable drawable = DateTitleViewHolder.tintDrawable(selectview.getDrawable(),getResources().getColorStateList(ResourceIds.ColorRes.clrGray));
												selectview.setImageDrawable(drawable);
												parentActivity.clearAllSameDateTitlePhotos(photo.dateTitle,f_position);
											}else{
												selectview.setImageResource(ResourceIds.Drawable.ic_checkbox_marked_blue);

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

									// A tile that refuses selection ends the tap and clears the
									// single-select flag, so later taps still work.
									BorderImageView thumb = f_view.findViewById(ResourceIds.IdRes.photoThumb);
									if (thumb != null) {
										if (!thumb.canSelected()) {
											mIsSingleSelecting = false;
											return;
										}
									}


									// checkAlbum returns true when the tapped item is a cloud
									// folder; it then opens that folder and the selection steps
									// are skipped.
									boolean rst = checkAlbum(photo, f_position);

									{
										if(!rst) {
											// The low resolution image is requested from the image
											// loader before the selection is recorded, with
											// local-file display options when the URI has the file
											// scheme.
											boolean bIsFile = ImageDownloader.Scheme.ofUri(photo.lowResPath) == ImageDownloader.Scheme.FILE;
											ImageLoader.getInstance().loadImage(
													photo.lowResPath,
													LibManager.getInstance().getThumbnailDisplayOptions(bIsFile), null);

											// onPhotoIsClicked toggles the photo in the parent's
											// selection and returns the new border status, which
											// the tile and its check icon then show.
											BorderImageView.BORDER_IMAGE_STATUS status = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, thumb);
											if (thumb != null) {
												thumb.setSelection(status,true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
												ImageView img_status = ((ViewGroup) thumb.getParent()).findViewById(ResourceIds.IdRes.select_status);
												setImageSelectStatus(img_status, status);
											}

											// In single choice without duplicates, or in the
											// multi-tiles workflow, _processSingleSelection clears
											// one other photo selected on this page, so only the
											// newest stays selected.
											if ((parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE) ||
													parentActivity.enterMultiTilesWorkflow()){
												_processSingleSelection(photo);
											}
										}
									}
									// The tapped position is stored on the album, in the parent
									// and in the provider, so the grid can scroll back to it
									// later.
									currentAlbum.latestPosition = f_position;
									Album album_update = currentAlbum;
									// album_update is the same object as currentAlbum, not a copy,
									// so marking it DropboxListAll marks currentAlbum too.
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

									// The options menu is invalidated so it is rebuilt for the new
									// selection; older platforms use the support variant.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
										parentActivity.getActivity().supportInvalidateOptionsMenu();
									} else {
										parentActivity.getActivity().invalidateOptionsMenu();
									}
									// Positions for DropboxListAll are stored in the Dropbox
									// provider, with the real source passed alongside.
									parentActivity.providers.get(source==Source.DropboxListAll ? Source.Dropbox: source).setOperatedPosition(source == Source.DropboxListAll ? album_update : currentAlbum, source, f_position);

									// if it is single select mode, to process some flag
									if (parentActivity.isSingleSelectMode()) {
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
					// The preview opens only when no drag selection is active and no swipe ended
					// within the last 500 ms. Returning false leaves the event unconsumed.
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
					// After release, URLs load normally and no provider code runs.
					if (released)
						return false;

					// The Instagram home page is not loaded; onPageScrolled runs the source setup
					// again instead, which enumerates albums once the provider reports a login.
					if (url.equalsIgnoreCase("https://www.instagram.com/")) {
						onPageScrolled();
						return true;
					} else if (url.startsWith(GoogleAPIProvider.kGoogleRedirectURL)) {
						Bundle values = decodeUrl(url.substring(url.indexOf('?') + 1));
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
					// Each finished URL is handed to the provider of this source.
					parentActivity.providers.get(source).pageFinished(url);
					// Below Lollipop, finishing the Instagram one-tap page also reruns the source
					// setup.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url.startsWith("https://www.instagram.com/accounts/onetap/")) {
						onPageScrolled();
					}
				}
			});

			emptyFolderView = rootView.findViewById(ResourceIds.IdRes.emptyPhotoView);
			// Local loads at once, and another source loads now only if it was the parent's last
			// source; other sources wait for a later onPageScrolled call.
			if(source==Source.Local){
				onPageScrolled();
			}
			if(source!=Source.Local && source==parentActivity.getLastSource()){
				onPageScrolled();
			}

			// new Handler() binds onChange to the thread building the view.
			contentObserver = new LocalContentObserver(new Handler());
			if (parentActivity != null && contentObserver != null) {
				parentActivity.getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
			}
			Logger.d(TAG, "onCreateView: contentObserver =  " + contentObserver);

			mSelectAllPhotos = rootView.findViewById(ResourceIds.IdRes.photos_select_all);
			// The button toggles by its own label: showing delete-all means clear all and switch
			// to select-all, otherwise select all and switch to delete-all. Comparing with
			// getString keeps this working in any language.
			mSelectAllPhotos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectAllPhotos.setEnabled(false);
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
			// Setting even a null listener makes a view clickable, so taps on the bar are consumed
			// instead of reaching the grid beneath it.
			mSelectPhotoBottomBar.setOnClickListener(null);


			mFullScreenView = rootView.findViewById(ResourceIds.IdRes.full_screen_view);
			mFullScreenView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GotoFullScreenPreview();

				}
			});

			// Notifies the Dropbox container with this fragment's source once the view is built.
			if (mDropboxParentFragment != null && (source == Source.Dropbox || source == Source.DropboxListAll)) {
				mDropboxParentFragment.subViewDidLoaded(source);
			}

			mEmptyInfoBottom = rootView.findViewById(ResourceIds.IdRes.emptyPhotoViewTxtInfo);
			mEmptyPhotoViewTxtTitle = rootView.findViewById(ResourceIds.IdRes.emptyPhotoViewTxtTitle);

			// Baseline for the single-select rule in the PhotoList tap handler.
			mPreviousPhotoCount = parentActivity.getPhotoDataSource().size();

			googlePhotoLoginContainer = rootView.findViewById(ResourceIds.IdRes.google_photo_container);

			googlePhotoLoginBtn = rootView.findViewById(ResourceIds.IdRes.btn_login_google_photo);
			// Starts the Google token request with this fragment as receiver; the indicator stays
			// until a login callback hides it.
			if (googlePhotoLoginBtn != null) {
				googlePhotoLoginBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProgress(getString(ResourceIds.StringIds.TXT_FETCHING), getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
						GoogleAPIProvider.getInstance().getAccessTokenByCode(SelectPhotoFragment.this);
					}
				});
			}

			// In V2 mode the bottom bar becomes a camera bar. The camera asks for the CAMERA
			// permission first if it is missing, otherwise it opens the camera and asks the media
			// scanner about the target file.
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
							if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								requestPermissions(new String[]{Manifest.permission.CAMERA}, 156);
							} else {
								// The returned path is kept so onActivityResult can hand the
								// captured file to the parent.
								mCameraResultPath = CameraUtils.openCamera(SelectPhotoFragment.this, LocaleUtils.getString(ResourceIds.StringIds.app_product_name), LocaleUtils.getString(ResourceIds.StringIds.app_package_name), 868);
								if (mCameraResultPath != null) {
									CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
								}
							}
						}
					});
				}
			}

			// Registered with the literal action that UPDATE_DATE_FROMCART holds; onDestroyView
			// unregisters it.
			LocalBroadcastManager.getInstance(parentActivity.getActivity()).registerReceiver((updateNotification), new IntentFilter("cart_date_updated"));

		}catch (Exception e){
			e.printStackTrace();
		}

		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A rotation changes the prompt's width, so a new listener repositions its text once the
		// prompt spans the new screen width.
		setPermissionLocation();
	}

	/**
	 * Maps a border status to the check icon: blue for this page, grey for another page, white
	 * circle for none, left alone for NO_CHANGES and hidden for any other status. A null view is
	 * ignored.
	 */
	protected void setImageSelectStatus(ImageView mSelectImg, BORDER_IMAGE_STATUS status){
		if(mSelectImg == null){
			return;
		}
		if (BORDER_IMAGE_STATUS.PAGE_SELECTED == status) {
			mSelectImg.setImageResource(ResourceIds.Drawable.ic_checkbox_marked_blue);
			mSelectImg.setVisibility(View.VISIBLE);
		} else if (BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED == status) {
			mSelectImg.setImageResource(ResourceIds.Drawable.ic_checkbox_marked_grey);
			mSelectImg.setVisibility(View.VISIBLE);
		} else if (BORDER_IMAGE_STATUS.NONE_SELECTED == status) {
			mSelectImg.setImageResource(ResourceIds.Drawable.ic_checkbox_circle_white);
			mSelectImg.setVisibility(View.VISIBLE);
		}  else if(BORDER_IMAGE_STATUS.NO_CHANGES == status) {

		} else {
			mSelectImg.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Changes only the tile and its check icon to unselected; no parent selection method is called
	 * here. It is used by _processSingleSelection to clear the older photo.
	 */
	protected void setUnselected(final int position) {
		Photo photo = null;
		if (currentAlbum== null)
			return;

		PhotoAlbumRecycleViewAdapter mRecycleAdapter = parentActivity.mixRecycleAdapters.get(source);
		photo = mRecycleAdapter.getItem(position);
		if (photo == null) {
			Logger.e(TAG, "photo = null");
			return;
		}
		// findViewByPosition returns null for items not laid out, so an off-screen item is left
		// unchanged.
		View childView = mLayoutManager.findViewByPosition(position);
		if (childView == null)
			return;

		BorderImageView bIV = childView != null ? (BorderImageView) childView.findViewById(ResourceIds.IdRes.photoThumb): null;
		if(bIV != null) {
			// A tile marked as not selectable is made selectable again before its state is
			// changed.
			if(!bIV.canSelected()) {
				bIV.setCanSelected(true);
			}
			if (bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.NONE_SELECTED) {
				return;
			}
			// A folder item is opened by checkAlbum instead of being unselected.
			if (checkAlbum(photo, position)) {
				return;
			}
			if (bIV != null) {
				bIV.setSelection(BORDER_IMAGE_STATUS.NONE_SELECTED, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
				ImageView mSelectImg = (ImageView) ((ViewGroup) bIV.getParent()).findViewById(ResourceIds.IdRes.select_status);
				setImageSelectStatus(mSelectImg,BORDER_IMAGE_STATUS.NONE_SELECTED);
			}
		}
	}

	/**
	 * Brings one position to the wanted state through the same toggle taps use. Date headers and
	 * photos already in that state are skipped. An item without a view is changed through
	 * OnSelectPhotoItem or OnClearSelectionPhotoItem and rebound; a visible one is toggled in
	 * place.
	 */
	protected void setSelected(int position, boolean selected){
		Logger.d(TAG, "position:" + position + "is selected:" + selected);
		Photo photo = null;
		if (currentAlbum== null)
			return;
		PhotoAlbumRecycleViewAdapter mRecycleAdapter = parentActivity.mixRecycleAdapters.get(source);
		photo = mRecycleAdapter.getItem(position);
		if (photo == null) {
			Logger.e(TAG, "photo = null");
			return;
		}
		if(photo.isDateTile)
			return;
		// don't change select status for already selected photo if try to change to select.
		if (((parentActivity.isSelectedPhoto(photo) == BORDER_IMAGE_STATUS.PAGE_SELECTED) == selected))
			return;
		// Example: selected true and the photo PAGE_SELECTED returned above; OTHER_PAGE_SELECTED
		// counts as not selected there, so it reaches this point.
		final View childView = mLayoutManager.findViewByPosition(position);
		if (childView == null) {

			Logger.d(TAG, "setSelected position:" + position + "is null\ufffd\ufffd");
			// Selecting may show the already-selected confirmation through OnSelectPhotoItem;
			// afterwards the adapter rebinds the position so its tile is right when it scrolls
			// into view.
			if (selected) {
				OnSelectPhotoItem(position, parentActivity.getActivity(), currentAlbum);
			} else {
				OnClearSelectionPhotoItem(position);
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(position);
				}
			});


			return;
		}

		BorderImageView bIV = childView != null ? (BorderImageView) childView.findViewById(ResourceIds.IdRes.photoThumb): null;
		if(bIV != null) {
			if(!bIV.canSelected()) {
				bIV.setCanSelected(true);
			}
			// A tile showing a selection on this or another page is not toggled when selecting, so
			// the toggle cannot turn a selection off here.
			if ((bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.PAGE_SELECTED || bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) && selected) {
				return;
			}
			// Likewise an unselected tile is left alone when clearing.
			if (bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.NONE_SELECTED && !selected) {
				return;
			}

			// Folders are opened by checkAlbum instead of toggled.
			if (!checkAlbum(photo, position)) {
				BORDER_IMAGE_STATUS s = BORDER_IMAGE_STATUS.NONE_SELECTED;
				// load if not loaded
				boolean isLocal = (Scheme.ofUri(photo.lowResPath) == Scheme.FILE);
				ImageLoader.getInstance().loadImage(photo.lowResPath, LibManager.getInstance().getThumbnailDisplayOptions(isLocal), null);
				// The early returns above leave only cases where toggling moves the photo toward
				// the wanted state.
				s = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, bIV);


				if (bIV != null) {
					bIV.setSelection(s, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
					ImageView mSelectImg = (ImageView) ((ViewGroup) bIV.getParent()).findViewById(ResourceIds.IdRes.select_status);
					setImageSelectStatus(mSelectImg,s);
				}
				parentActivity.providers.get((source == Source.DropboxListAll ? Source.Dropbox : source)).setOperatedPosition(currentAlbum,source,position);
				currentAlbum.latestPosition = position;
				parentActivity.setLatestPosition(currentAlbum);
			}
			// Bottom bar, title and menu are refreshed once per visible item, so a swipe over many
			// items repeats this for each.
			parentActivity.setenableSelectAll(true);
			setBottomBar();
			parentActivity.updateTitleText();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				parentActivity.getActivity().supportInvalidateOptionsMenu();
			} else {
				parentActivity.getActivity().invalidateOptionsMenu();
			}
		}

		// The position and folder check run here only when the thumbnail view is missing, so the
		// latest position stays current; the date header is always refreshed.
		if (bIV == null) {
			currentAlbum.latestPosition = position;
			parentActivity.providers.get((source == Source.DropboxListAll ? Source.Dropbox : source)).setOperatedPosition(currentAlbum,source,position);
			checkAlbum(photo, position);
		}
		parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);
	}

	/**
	 * Adds a listener that waits until the prompt is as wide as the screen, then removes itself
	 * and sets the top margin of the first text. Every call adds one more listener, which stays
	 * until a layout pass meets the width test.
	 */
	protected void setPermissionLocation(){
		if(vgPermissionPrompt == null) {
			Logger.e(TAG, "onGlobalLayout: vgPermissionPrompt = null");
			return;
		}
		vgPermissionPrompt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if(vgPermissionPrompt == null) {
					Logger.e(TAG, "onGlobalLayout: vgPermissionPrompt = null");
					return;
				}
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				if (vgPermissionPrompt.getWidth() == metrics.widthPixels) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						vgPermissionPrompt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					TextView tv_photo_access_disable = (TextView) vgPermissionPrompt.findViewById(ResourceIds.IdRes.tv_photo_access_disable);
					Button tv_btn_settings = (Button) vgPermissionPrompt.findViewById(ResourceIds.IdRes.btn_settings);
					TextView tv_photo_access_des = (TextView) vgPermissionPrompt.findViewById(ResourceIds.IdRes.tv_photo_access_des);

					// place the prompt text a little above the vertical center of the free space
					LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)tv_photo_access_disable.getLayoutParams();
					// The margin is 60% of half the free height, which is the prompt height less
					// the three child heights and 35 dp. Example: prompt 1000 px, children 100, 60
					// and 120 px, 35 dp = 70 px at density 2: 0.5 × 650 × 0.6 = 195 px.
					layoutparams.topMargin = (int)(0.5f * (vgPermissionPrompt.getHeight() - tv_photo_access_des.getHeight() - tv_photo_access_disable.getHeight() - tv_btn_settings.getHeight() - CommonUtils.dipToPixels(getContext(), 35.0f)) * 0.6f);
					tv_photo_access_disable.setLayoutParams(layoutparams);

				}
			}
		});
	}

	/**
	 * Get the current album
	 */
	@Override
	public Album getCurrentAlbum() {
		return currentAlbum;
	}

	/**
	 * Splits a query string on '&' and each part on '=', URL-decodes both halves and stores them
	 * in a Bundle. A part with no '=' or a trailing '=' maps to "", a part with two or more '=' is
	 * not stored, and a later duplicate key overwrites an earlier one. Null input gives an empty
	 * Bundle. Example: code=a%2Fb&x gives code "a/b" and x "".
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				try {
					if (v.length == 2)
						params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
					else if (v.length == 1)
						params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return params;
	}

	/**
	 * For the sources listed here the remembered album becomes current at once. Other sources keep
	 * it only in mLatestAlbum, which setupGridSource (Local) or finishGotAlbum use later.
	 */
	@Override
	public void setPreviousSourceLocation(Source lSrc, Album lAlbum){
		 mLatestSource = lSrc;
		 mLatestAlbum = lAlbum;
		if(source == Source.Dropbox
				|| source == Source.FreePrints
				|| source == Source.Picasa
				|| source == Source.RecentPhotos
				|| source == Source.GoogleDrive
				|| source == Source.OneDrive)
			currentAlbum = mLatestAlbum;
	}

	/**
	 * Returns true when the item at position is a Dropbox, GoogleDrive or OneDrive folder: the
	 * folder becomes currentAlbum and its content is enumerated. It tests photo.from, not this
	 * fragment's source, so a DropboxListAll grid holding Dropbox folders opens them too.
	 * Otherwise returns false and changes nothing.
	 */
	protected boolean checkAlbum(Photo photo, int position ){
		if (photo.from==Source.Dropbox && parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()){
			currentAlbum = (  (Album)parentActivity.mixRecycleAdapters.get(source).getItem(position));
			setupGridSource(false);
			return true;
		}else if (photo.from==Source.GoogleDrive && parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()){
			currentAlbum = ((Album)parentActivity.mixRecycleAdapters.get(source).getItem(position));
			setupGridSource(false);
			return true;
		}else if (photo.from==Source.OneDrive && parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()){
			currentAlbum = ((Album)parentActivity.mixRecycleAdapters.get(source).getItem(position));
			setupGridSource(false);
			return true;
		}
		return false;
	}

	/**
	 * Undoes the three registrations from onCreateView: content observer, grid layout listener and
	 * local broadcast receiver, each against the parent's activity as at registration.
	 */
	@Override
	public void onDestroyView() {
		Logger.d(TAG, "onDestroyView() called with: " + "" +
				" parentActivity = " + parentActivity + " contentObserver" + contentObserver + "" +
				"  source = " + source  + " this = " + this);
		if (parentActivity != null && contentObserver != null && parentActivity.getActivity() != null) {
			parentActivity.getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		}
		if(mRecyclerView != null) {
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(recycleViewLayoutChangeListener);
        }
		if (parentActivity != null && parentActivity.getActivity() != null) {
			LocalBroadcastManager.getInstance(parentActivity.getActivity()).unregisterReceiver(updateNotification);
		}
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.d(TAG, "onAttach: source = " + source + " this = " + this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "onCreate: source = " + source + " this = " + this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause: source = " + source + " this = " + this);
		updateParentActivitySoftInputMode(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "onDestroy: source = " + source + " this = " + this);
		// Bitmaps are recycled and set to null so nothing draws them after destruction.
		if (m_bmp_banner_portrait != null) {
			m_bmp_banner_portrait.recycle();
			m_bmp_banner_portrait = null;
		}
		if (m_bmp_banner_landscape != null) {
			m_bmp_banner_landscape.recycle();
			m_bmp_banner_landscape = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.d(TAG, "onDetach() called with: " + "" +
				"  source = " + source + " this = " + this);

	}

	/**
	 * A result with request code 291 goes to the Google provider together with its data; a camera
	 * result is used only with RESULT_OK, reading the path saved when the camera opened.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		if(requestCode == 291){
			GoogleAPIProvider providerInstance = GoogleAPIProvider.getInstance();
			providerInstance.handleGoogleSignInResult(requestCode, data, this);
		} else if(requestCode == 868 && resultCode == Activity.RESULT_OK) {

			procCameraPhoto(mCameraResultPath);
		}
	}

	/**
	 * Hands a photo taken with the camera to the parent fragment.
	 * @param resultPath path of the captured photo
	 */
	private void procCameraPhoto(String resultPath) {
		if(parentActivity != null){
			parentActivity.procCameraPhoto(resultPath);
		}
	}

	/**
	 * Drops the web view reference, sets released so provider callbacks stop, removes click
	 * handling and unbinds the shared adapter, which the parent keeps, from this grid.
	 */
	@Override
	public void release() {
		Logger.d(TAG, "release() called with: " + "" +
				"  source = " + source + " this = " + this);
		web = null;
		released = true;
		if(mRecyclerView != null) {
			ItemClickSupport.removeFrom(mRecyclerView);
			mRecyclerView.setAdapter(null);
		}
	}

	@Override
	public LocalContentObserver getContentObserver() {
		return contentObserver;
	}

    /**
     * Sets up the source each time it is called: checks the fragment is attached and providers
     * exist, then per source either loads content (progress, state, setupGridSource) or starts
     * that provider's login and switches to Login.
     */
    @Override
    public void onPageScrolled()
    {
    	// getString and the views need an attached context, so a detached fragment returns without
    	// doing anything.
    	if (getActivity() == null)
    		return;
    	
		if (getContext() == null)
			return;
		
		if (parentActivity.providers == null) {
			Logger.e(TAG, "onPageScrolled--->providers==null!");
			return;
		}

		if (!isAdded()) {
			return;
		}
		
		// In PhotoList the adapter is cleared and the open album remembered before reloading. Any
		// state other than PhotoList, including Unknown, becomes AlbumList.
		if (this.source == Source.Local) {
			if (getActivity() instanceof SelectPhotoHalfScreenActivity) {
				SelectPhotoHalfScreenActivity.SELECTPHOTO_STATUS status = ((SelectPhotoHalfScreenActivity) getActivity()).getSelectPhotoStatus();
				if (status == SelectPhotoHalfScreenActivity.SELECTPHOTO_STATUS.FULLSCREEN) {
					DefaultHolder.getDefault().post(new RefreshSelectPhotoNumberEvent());
				}
			}

			showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
			if (state == ViewState.PhotoList) {
				parentActivity.mixRecycleAdapters.get(this.source).clear();
				mLatestAlbum = currentAlbum;
			}
            if (ViewState.PhotoList == this.state) {
                changeViewStateTo(ViewState.PhotoList);
            } else {
            	changeViewStateTo(ViewState.AlbumList);
        	}
			setupGridSource(false);
		} else if (this.source == Source.RecentPhotos) {
			showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
			changeViewStateTo(ViewState.PhotoList);
			currentAlbum = parentActivity.providers.get(Source.RecentPhotos).getRootAlbum();
			setupGridSource(false);
		} else if (this.source == Source.Instagram) {
			if (m_layout_banner != null && com.alnoro.wrenda.commonlibrary.data.AppConfig.getAppName() == ProductType.PhotoBooks) {
				boolean isClosed = AppPreferences.instance().getBoolean("premade_books_selectphoto_hasclickclose_instagram", false); //close for instagram
				if (isCreateNewBook && !parentActivity.isSelectPhotoAddPagesMode()) {
					if (LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
							LibManager.getInstance().getSelectPhotoCommonInterface().hasNewPremadeBooks()) {
						m_layout_banner.setVisibility(View.VISIBLE);
					}
					else if (!isClosed && LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
							LibManager.getInstance().getSelectPhotoCommonInterface().hasPremadeBooks()) {
						m_layout_banner.setVisibility(View.VISIBLE);
					} else {
						m_layout_banner.setVisibility(View.GONE);
					}
					updateBanner();
				} else {
					m_layout_banner.setVisibility(View.GONE);
				}
			}
			// Albums are enumerated while the state becomes PhotoList; gotAlbum for Instagram
			// replaces currentAlbum with each album it receives.
			if (parentActivity.providers.get(Source.Instagram).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				parentActivity.providers.get(Source.Instagram).enumAlbums();
				changeViewStateTo(ViewState.PhotoList);
				setupGridSource(false);
				updateBanner();
			} else {
				// Login needs the web view; after release it is null and nothing happens.
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					showProgress(getString(R.string.TXT_LOGIN) + "...", getString(R.string.TXT_GETTING_HISTORY_MSG));
					this.web.requestFocus(View.FOCUS_DOWN);
					String strLink = parentActivity.providers.get(Source.Instagram).getLoginURL();
					if (strLink != null && strLink.length() > 0) {
						this.loadUrlInMainThread(strLink);
					}
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (Source.SnapFish == this.source) {
			if (parentActivity.providers.get(Source.SnapFish).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				parentActivity.providers.get(Source.SnapFish).enumAlbums();
				// With no album open the root is taken and the state set to AlbumList; the next
				// check then keeps AlbumList unless the state is already PhotoList.
				if (currentAlbum == null) {
					currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
					changeViewStateTo(ViewState.AlbumList);
				}
                if (ViewState.PhotoList == this.state) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                	changeViewStateTo(ViewState.AlbumList);
            	}
				setupGridSource(false);
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					showProgress(getString(R.string.TXT_LOGIN) + "...", getString(R.string.TXT_GETTING_HISTORY_MSG));
					this.web.requestFocus(View.FOCUS_DOWN);
					String strLink = parentActivity.providers.get(Source.SnapFish).getLoginURL();
					if (strLink != null && strLink.length() > 0) {
						this.loadUrlInMainThread(strLink);
					}
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (Source.Facebook == this.source) {
			FacebookGalleryProvider facebookProvider = (FacebookGalleryProvider)parentActivity.providers.get(Source.Facebook);
			if (parentActivity.providers.get(Source.Facebook).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                	changeViewStateTo(ViewState.AlbumList);
                }
				setupGridSource(false);
				updateBanner();
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					this.web.requestFocus(View.FOCUS_DOWN);
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));

					// The return value of getLoginURL is not used here, so no URL is loaded into
					// the web view by this fragment.
					facebookProvider.getLoginURL();
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (this.source == Source.Picasa) {
			if(parentActivity.providers.get(Source.Picasa).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				if (this.state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                }
                else {
                	changeViewStateTo(ViewState.AlbumList);
                }
				setupGridSource(false);
			} else {
				DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
				if (googleDriveReLogin) {
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
					changeViewStateTo(ViewState.Login);
					GoogleAPIProvider.getInstance().getAccessTokenByCode(this);
				} else {
					changeViewStateTo(ViewState.Login);
				}
			}
		} else if (this.source == Source.Dropbox || this.source == Source.DropboxListAll) {
			// both Dropbox sources share the Dropbox provider
			DropboxGalleryProvider dropboxProvider = (DropboxGalleryProvider)parentActivity.providers.get(Source.Dropbox);
			// Both Dropbox fragments share this provider, so its context is reset to this parent's
			// activity before each use.
			dropboxProvider.mContext = parentActivity.getActivity();
			if (parentActivity.providers.get(Source.Dropbox).didLogin()) {
				showProgress(LocaleUtils.getString(R.string.TXT_FETCHING), LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.PhotoList);
				// An open folder is kept; only a missing album falls back to the root.
				if (currentAlbum == null) {
					currentAlbum = dropboxProvider.getRootAlbum();
				}
				setupGridSource(false);
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					this.web.requestFocus(View.FOCUS_DOWN);
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
					dropboxProvider.getLoginURL();
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (this.source == Source.OneDrive) {
			OneDriveGalleryProvider oneDriveProvider = (OneDriveGalleryProvider)parentActivity.providers.get(Source.OneDrive);
			oneDriveProvider.setParentActivity(parentActivity);
			if (parentActivity.providers.get(Source.OneDrive).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.PhotoList);
				if (currentAlbum == null) {
					currentAlbum = oneDriveProvider.getRootAlbum();
				}
				setupGridSource(false);
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					this.web.requestFocus(View.FOCUS_DOWN);
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
					oneDriveProvider.getLoginURL();
					changeViewStateTo(ViewState.Login);
					// Unlike the other login branches, which clear currentAlbum, OneDrive sets it
					// to the root album even while login starts.
					currentAlbum = oneDriveProvider.getRootAlbum();
				}
			}
		} else if (this.source == Source.GoogleDrive) {
			GoogleDriveGalleryProvider googleProvider = (GoogleDriveGalleryProvider) parentActivity.providers.get(Source.GoogleDrive);
			if (googleProvider.didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.PhotoList);
				if (currentAlbum == null) {
					currentAlbum = googleProvider.getRootAlbum();
				}
				setupGridSource(false);
			} else {
				DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.Login);
				GoogleAPIProvider.getInstance().getAccessTokenByCode(this);
			}
		}else if (source == Source.FreePrints) {
            if(com.alnoro.wrenda.commonlibrary.data.AppConfig.getAppName() == ProductType.PhotoBooks &&
                    m_layout_banner != null) {
            	boolean isClosed = AppPreferences.instance().getBoolean("premade_books_selectphoto_hasclickclose", false);
	            if (isCreateNewBook && !parentActivity.isSelectPhotoAddPagesMode()) { //do not need the banner on AddPage
		            if (LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
						            LibManager.getInstance().getSelectPhotoCommonInterface().hasNewPremadeBooks()) {
			            m_layout_banner.setVisibility(View.VISIBLE);
		            }
		            else if (!isClosed && LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
							LibManager.getInstance().getSelectPhotoCommonInterface().hasPremadeBooks()) {
			            m_layout_banner.setVisibility(View.VISIBLE);
		            } else {
			            m_layout_banner.setVisibility(View.GONE);
		            }
		            updateBanner();
	            } else {
		            m_layout_banner.setVisibility(View.GONE);
	            }
            }

			FreePrintsGalleryProvider freePrintsGalleryProvider = (FreePrintsGalleryProvider)parentActivity.providers.get(Source.FreePrints);
			if (freePrintsGalleryProvider.didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                	changeViewStateTo(ViewState.AlbumList);
                }
				setupGridSource(false);
			} else {
				DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
				// Source.FreePrints login goes through the provider and the common interface
				// rather than the web view; only the spinner is shown meanwhile.
				showProgress();
				freePrintsGalleryProvider.login(parentActivity.getActivity(), Source.FreePrints);
				if (LibManager.getInstance().getSelectPhotoCommonInterface() != null) {
					LibManager.getInstance().getSelectPhotoCommonInterface().loginFreePrints(parentActivity.getActivity());
				}
			}
		}
    }

	/**
	 * Resume does three things: asks once for storage permission for Local, finishes a pending
	 * Dropbox sign-in, and restores or reloads the grid depending on whether the full screen
	 * preview just closed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Logger.d(TAG, "onResume:  this = " + this);

		boolean bShowRationale = false;
		// Starts from the saved flag that a permission result has arrived at some time before.
		boolean bFirstRequest = AppPreferences.instance().getBoolean("have_showed_permission_request", false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

			// On Android Q and later, having WRITE_EXTERNAL_STORAGE without the whole pair also
			// counts as asked before.
			boolean isCheckStorage = PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(isCheckStorage && !PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION)){
				bFirstRequest = true;
			}
		}

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
			// Asked before and still missing on Q or later: ask again with a rationale and clear
			// bFirstRequest so the request below is not blocked. Example: flag true and the pair
			// missing gives bFirstRequest false and bShowRationale true.
			if(!PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION) && bFirstRequest){
				bFirstRequest = false;
				bShowRationale = true;
			}
		}

		// The request is made only for Local, at most once per instance, and only if the helper
		// calls it a first request or bFirstRequest is false. Example before Q with the flag true
		// and no first request: nothing is asked, and setupGridSource shows the in-page prompt
		// instead.
		if (parentActivity != null && source == Source.Local && !PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION)
				&& !haveShowedPermissionRequest && (PermissionHelper.getInstance().isFirstRequest(parentActivity.getActivity(), PHOTO_PERMISSION)||!bFirstRequest)) {
			String[] perms = PHOTO_PERMISSION;
            PermissionHelper.getInstance().requestPermissions(this, perms, 1, false, bShowRationale);
            haveShowedPermissionRequest = true;
        }


		// Local rebinds or reloads its grid on every resume through refreshGridSource.
		if (source == Source.Local) {
            if(parentActivity != null)
                refreshGridSource();
        }
		try {
			// Only a Dropbox fragment whose source the parent currently shows handles the sign-in
			// result.
			if ((Source.Dropbox == source || Source.DropboxListAll == source) && (parentActivity.getCurrentSource() == Source.Dropbox||parentActivity.getCurrentSource() == Source.DropboxListAll)) {

				DropboxGalleryProvider dropboxProvider = (DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox);
				dropboxProvider.mContext = parentActivity.getActivity();
				// No token and no sign-in in progress means the OAuth round trip did not finish,
				// or the user has not started it. Inside DropBoxSelectPhotoFragment, whose onResume
				// reports an unfinished sign-in, none is started again.
				if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {
					// Login restarts only outside a Dropbox container and while the web view
					// exists.
					if (!parentActivity.providers.get(Source.Dropbox).didLogin() && web != null && mDropboxParentFragment == null) {
						DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
						this.web.requestFocus(View.FOCUS_DOWN);
						showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
						dropboxProvider.getLoginURL();
						changeViewStateTo(ViewState.Login);
						currentAlbum = null;
					}
					// With no sign-in in progress, loginFailed sends the parent to the local
					// gallery and this grid switches to the album list.
					if (!DropboxGalleryProvider.isLogining) {
						if (parentActivity.getCurrentSource() == Source.Dropbox||parentActivity.getCurrentSource() == Source.DropboxListAll) {
							loginFailed();
							changeViewStateTo(ViewState.AlbumList);
						}
						DropboxGalleryProvider.isLogining = false;
					}
				}
				else{
					// A token exists: keys are stored, the photo list opens at the root when no
					// album with a path is open, and enumeration starts only the first time;
					// setLoggedIn(true) keeps this block from enumerating again on later resumes.
					try{
						dropboxProvider.storeKeys();
						changeViewStateTo(ViewState.PhotoList);
						if (currentAlbum == null || currentAlbum.path == null) {
							Source req = source == Source.DropboxListAll ? Source.Dropbox : source;
							currentAlbum = parentActivity.providers.get(req).getRootAlbum();
						}

						if (!DropboxGalleryProvider.GetLoggedIn()) {
							setupGridSource(false);
						}
						DropboxGalleryProvider.setLoggedIn(true);
						DefaultHolder.getDefault().post(new RefreshSelectPhotoNumberEvent());
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
			}
			// Returning from the full screen preview outside V2 mode refreshes and scrolls to
			// where the preview ended; otherwise the grid scrolls to the album's stored position
			// when it is above 0.
			if (parentActivity.isSelectPhotoV2Mode()|| !FullScreenPhotoBrowserActivity.isFullScreenBack) {
				if (currentAlbum != null && currentAlbum.latestPosition != -1
						&& currentAlbum.latestPosition != 0)
					mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
			} else {
				refreshBackFromFullScreen();
				setBottomBar();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        // For the three app types listed, a hidden GoogleDrive fragment skips what follows.
        // Otherwise a remote source in PhotoList reloads with force true on each resume, and Local
        // reloads only when the media store manager flagged a change, clearing the flag.
        if (((LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.FCUK) ||
                (LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.INK) ||
				(LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.POSTGRAM)) && !isVisible()
				&& source == Source.GoogleDrive) {
        } else {
			boolean bRemoteProvider = source == Source.Dropbox || source == Source.DropboxListAll || source == Source.OneDrive || source == Source.GoogleDrive ||
					source == Source.Picasa || source == Source.Instagram || source == Source.Facebook;
            if (state == ViewState.PhotoList && bRemoteProvider) {
                setupGridSource(true);
            }
			if (state == ViewState.PhotoList && source == Source.Local && MediaStoreImageUpdateManager.getInstance().bLocalImageUpdated) {
				MediaStoreImageUpdateManager.getInstance().bLocalImageUpdated = false;
				setupGridSource(true);
			}
        }
			
	}

    /**
     * Local gets a new LocalGalleryProvider bound to this fragment on each call, replacing the one
     * in the parent's map.
     */
    protected void refreshBackFromFullScreen() {
        if (parentActivity.mixRecycleAdapters == null) {
            return;
        } else if (source == Source.Local) {
            parentActivity.providers.put(Source.Local, new LocalGalleryProvider(this));
        }

        // The condition reduces to: the preview returned and either the parent shows this source,
        // or it shows Dropbox while this is the DropboxListAll fragment of a container whose
        // current view is 0.
        if (FullScreenPhotoBrowserActivity.isFullScreenBack && !(parentActivity.getCurrentSource() != source && (parentActivity.getCurrentSource() != Source.Dropbox || source != Source.DropboxListAll || mDropboxParentFragment == null || mDropboxParentFragment.getCurrentView() != 0))) {
            if (source != Source.Dropbox && source != Source.DropboxListAll) {
                refreshGrid();
            } else {
                refreshGridSource();
            }

            FullScreenPhotoBrowserActivity.isFullScreenBack = false;
            // Scroll target is the long-pressed position plus the preview's offset; example: long
            // press at 20 and offset 5 gives 25, stored on the album and in the provider.
            currentAlbum.latestPosition = _longClickPos + FullScreenPhotoBrowserActivity._offsetpos;
            IGalleryProvider p = parentActivity.providers.get(source ==
                    Source.DropboxListAll ? Source.Dropbox : source);
            p.setOperatedPosition(currentAlbum, source, currentAlbum.latestPosition);
            mRecyclerView.scrollToPosition(_longClickPos + FullScreenPhotoBrowserActivity._offsetpos);
        } else {
            Logger.debug(getClass().getSimpleName(), "onResume refreshGridSource()");
            this.refreshGridSource();
        }
    }

    /**
     * Returns true when it handled back by moving toward the root, false when there is nothing to
     * go back to. Login, AlbumList and Unknown give false, as do Instagram and RecentPhotos. Cloud
     * drives jump to their root album unless already there; other sources go from photos to the
     * album list.
     */
    @Override
    public boolean goBackToRoot() {
        boolean ret = true;

        if (state == ViewState.Login) {
            ret = false;
            if (Source.Facebook == source) {
                ((FacebookGalleryProvider) parentActivity.providers.get(source)).mPermissionTry = 0;
            }
        } else if (state == ViewState.AlbumList) {
            ret = false;
        } else if (state == ViewState.PhotoList) {
            if (Source.Instagram == source || Source.RecentPhotos == source) {
                ret = false;
            } else if (Source.Dropbox == source || Source.DropboxListAll == source) {
                // Dropbox's root is the album named "/" (compared ignoring case); any other open
                // album jumps to the root. The thumbnail cacher is shut down on every Dropbox back
                // step.
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("/") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source == Source.DropboxListAll ?
                            Source.Dropbox : source).getRootAlbum();
                    setupGridSource(false);
                } else {
                    ret = false;
                }

                DropboxThumbnailCacher.sharedController().ShutDown();
                return ret;
            } else if (Source.OneDrive == source) {
                // OneDrive and GoogleDrive roots are named "root", compared ignoring case.
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    setupGridSource(false);
                } else {
                    if (currentAlbum == null && currentAlbum != parentActivity.providers.get(source).getRootAlbum()) {
                        return ret;
                    }
                    ret = false;
                }
            } else if (Source.GoogleDrive == source) {
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else if (Source.SnapFish == source) {
                // SnapFish compares the album id, not the name, with "root", and also switches to
                // the album list when leaving a folder.
                refreshGrid();
                if ((currentAlbum == null || currentAlbum.id == null || currentAlbum.id
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    changeViewStateTo(ViewState.AlbumList);
                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else {
                // Clearing both the open and the remembered album stops setupGridSource from
                // reopening one.
                changeViewStateTo(ViewState.AlbumList);
                currentAlbum = null;
                mLatestAlbum = null;
                refreshGrid();
                setupGridSource(false);
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Like goBackToRoot, but cloud drives move up one folder through getParentAlbum instead of to
     * the root, and the bottom bar is refreshed at the end.
     */
    @Override
    public boolean goBackIfNeeded() {
        boolean ret = true;

        if (state == ViewState.Login) {
            ret = false;
            if (Source.Facebook == source) {
                ((FacebookGalleryProvider) parentActivity.providers.get(source)).mPermissionTry = 0;
            }
        } else if (state == ViewState.AlbumList) {
            ret = false;
        } else if (state == ViewState.PhotoList) {
            if (Source.Instagram == source || Source.RecentPhotos == source) {
                ret = false;
            } else if (Source.Dropbox == source || Source.DropboxListAll == source) {
                // Same "/" root test as goBackToRoot; the parent comes from the Dropbox provider
                // even for DropboxListAll.
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("/") != 0) && currentAlbum != null) {
                    currentAlbum = ((DropboxGalleryProvider) parentActivity.providers.get(source ==
                            Source.DropboxListAll ? Source.Dropbox : source)).getParentAlbum
                            (currentAlbum);
                    setupGridSource(false);
                } else {
                    ret = false;
                }

                DropboxThumbnailCacher.sharedController().ShutDown();
            } else if (Source.OneDrive == source) {
                if (currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) {
                    if (currentAlbum != null) {
                        currentAlbum = ((OneDriveGalleryProvider) parentActivity.providers.get(source))
                                .getParentAlbum(currentAlbum);
                        setupGridSource(false);
                    } else if (currentAlbum == parentActivity.providers.get(source).getRootAlbum()) {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            } else if (Source.GoogleDrive == source) {
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    // A folder without a known parent falls back to the root album.
                    currentAlbum = ((GoogleDriveGalleryProvider) parentActivity.providers.get
                            (source)).getParentAlbum(currentAlbum);
                    if (currentAlbum == null) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }

                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else if (Source.SnapFish == source) {
                refreshGrid();
                if ((currentAlbum == null || currentAlbum.id == null || currentAlbum.id
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = ((SnapFishGalleryProvider) parentActivity.providers.get(source))
                            .getParentAlbum(currentAlbum);
                    // Reaching the root switches SnapFish to the album list.
                    if (currentAlbum.id.equalsIgnoreCase("root")) {
                        changeViewStateTo(ViewState.AlbumList);
                    }

                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else {
                changeViewStateTo(ViewState.AlbumList);
                currentAlbum = null;
                mLatestAlbum = null;
                refreshGrid();
                setupGridSource(false);
            }
        } else {
            ret = false;
        }
        setBottomBar();
        return ret;
    }

    /**
     * Only the indicator's visibility changes.
     */
    public void showProgress() {
        if (progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * title and messge are accepted but not shown; this behaves like showProgress().
     */
    public void showProgress(String title, String messge) {
        if (progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressIndicator != null && progressIndicator.getVisibility() == View.VISIBLE) {
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets state and everything tied to it: web view visibility (visible only in Login),
     * select-all availability, bottom bar, and in V2 mode the soft input mode and top bar text.
     * Picasa uses its own panel instead of the web view. An exception is printed and ends the
     * update at that point.
     */
    public void changeViewStateTo(ViewState s) {
        try {
            if (Source.Picasa == source) {
                googlePhotoChangeViewStateTo(s);
            } else if (web != null) {
                web.setVisibility((ViewState.Login == s ? android.view.View.VISIBLE : android.view
                        .View.INVISIBLE));
                // Login disables select-all and focuses the web view so the page receives key
                // input.
                if (ViewState.Login == s) {
                    parentActivity.setenableSelectAll(false);
                    web.requestFocus(View.FOCUS_DOWN);
                } else if (ViewState.AlbumList == s) {
                    parentActivity.setenableSelectAll(false);
                }
            }

            state = s;
            setBottomBar();
            if (parentActivity.isSelectPhotoV2Mode()) {
                // ADJUST_RESIZE makes the window shrink when the keyboard appears on a login form;
                // leaving Login restores the saved mode.
                if (s == ViewState.Login) {
                    updateParentActivitySoftInputMode(true);
                } else {
                    updateParentActivitySoftInputMode(false);
                }

                // PhotoList shows the albums label as the top bar's left text; other states clear
                // it.
                if (ViewState.PhotoList == s) {
                    parentActivity.updateTopBarLeftText(LocaleUtils.getString(ResourceIds
                            .StringIds.TXT_ALBUMS));
                } else {
                    parentActivity.updateTopBarLeftText(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The web view stays hidden in every state; the login panel shows only in Login without a
     * pending relogin, because a relogin requests the token directly.
     */
    public void googlePhotoChangeViewStateTo(ViewState s) {
        try {
            if (web != null) {
                web.setVisibility(android.view.View.INVISIBLE);
                if (ViewState.Login == s) {
                    parentActivity.setenableSelectAll(false);
                    web.requestFocus(View.FOCUS_DOWN);
                } else if (ViewState.AlbumList == s) {
                    parentActivity.setenableSelectAll(false);
                }
            }

            if (googlePhotoLoginContainer != null) {
                googlePhotoLoginContainer.setVisibility(ViewState.Login == s && !googleDriveReLogin
                        ? android.view.View.VISIBLE : android.view.View.GONE);
            }

            state = s;
            setBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the bottom bar decision on the UI thread. In PhotoList, except in
     * MODE_SELECTPHOTO_POP_NODUPLICATE, the bar is shown; otherwise setBottomBarHide picks it.
     * Dropbox sources in a container delegate to it, including its navigation bar, and the
     * multi-tiles workflow then applies its own rule.
     */
    protected void setBottomBar() {
        parentActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // True for a multi-select photo list with no layout change.
                boolean isSubLayer = (state == ViewState.PhotoList && !parentActivity
                        .isSingleSelectMode() && !parentActivity.isChangeLayout());

                if (state == ViewState.PhotoList && parentActivity.getPickerMode() !=
                        com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.PickerMode
                                .MODE_SELECTPHOTO_POP_NODUPLICATE) {
                    if ((source != Source.Dropbox && source != Source.DropboxListAll) ||
                            mDropboxParentFragment == null) {
                        setBottomBarVisible();
                    } else {
                        mDropboxParentFragment.setBottomBarVisible();
                    }
                } else if ((source != Source.Dropbox && source != Source.DropboxListAll) ||
                        mDropboxParentFragment == null) {
                    // setBottomBarHide removes the bar for false and shows it for true. An album
                    // whose every photo is selected on other pages removes it; for example Local
                    // in AlbumList skips the scan, counts as all selected, and the bar goes away.
                    if (isCurAlbumAllPreviousSelected()) {
                        setBottomBarHide(false);
                    } else {
                        setBottomBarHide(isSubLayer);
                    }
                } else {
                    mDropboxParentFragment.setBottomBarHide(isSubLayer);
                }

                // The Dropbox container's navigation bar is shown in the photo list and hidden in
                // other states.
                if (state == ViewState.PhotoList) {
                    if ((source == Source.Dropbox || source == Source.DropboxListAll) &&
                            mDropboxParentFragment != null) {
                        mDropboxParentFragment.setBottomNavigationVisible();
                    }
                } else if ((source == Source.Dropbox || source == Source.DropboxListAll) &&
                        mDropboxParentFragment != null) {
                    mDropboxParentFragment.setBottomNavigationBarHide();
                }

                // Applies the same all-selected-elsewhere rule again to this bar and to the
                // container's bar.
                if (parentActivity.enterMultiTilesWorkflow()) {
                    if (isCurAlbumAllPreviousSelected()) {
                        setBottomBarHide(false); //false will show
                        if (mDropboxParentFragment != null) {
                            mDropboxParentFragment.setBottomBarHide(false);
                        }
                    } else {
                        setBottomBarHide(isSubLayer);
                        if (mDropboxParentFragment != null) {
                            mDropboxParentFragment.setBottomBarHide(isSubLayer);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the delete-all label, enabled and white, when this album has a photo selected on this
     * page; otherwise the button is hidden, disabled and grey. Dropbox sources in a container let
     * it update its own button.
     */
    public void updateDeleteAll() {
        if (source == Source.Dropbox || source == Source.DropboxListAll) {
            if (mDropboxParentFragment != null) {
                mDropboxParentFragment.updateDeleteAll();
                return;
            }
        }

        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
        if (IsCurAlbumExistSelectedPhoto()) {
            mSelectAllPhotos.setVisibility(View.VISIBLE);
            mSelectAllPhotos.setEnabled(true);
            mSelectAllPhotos.setTextColor(getResources().getColor(ResourceIds.ColorRes.clrWhite));
        } else {
            mSelectAllPhotos.setVisibility(View.INVISIBLE);
            mSelectAllPhotos.setEnabled(false);
            mSelectAllPhotos.setTextColor(getResources().getColor(ResourceIds.ColorRes.bg_gray));
        }
    }

    /**
     * In the SA app configuration this ends in showBottomBarWithCamera through setBottomBarHide.
     */
    @Override
    public void setBottomBarVisible() {
        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            setBottomBarHide(true);
            return;
        }

        if (mSelectPhotoBottomBar != null) {
            // With photos, multi-select, no layout change and no add-pages mode, select-all shows
            // delete-all when IsCurAlbumAllSelected holds and select-all otherwise.
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0 &&
                    !parentActivity.isSingleSelectMode() && !parentActivity.isChangeLayout() &&
                    !parentActivity.isSelectPhotoAddPagesMode()) {
                mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all)
                        .setVisibility(View.VISIBLE);
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                if (IsCurAlbumAllSelected()) {
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                } else {
                    if (!parentActivity.isSingleSelectMode()) {
                        mSelectAllPhotos.setEnabled(true);
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds
                                .TXT_SELECT_ALL));
                    } else {
                        updateDeleteAll();
                    }
                }
            } else {
                // Otherwise the bar stays visible with its select-all button removed.
                if (mSelectPhotoBottomBar != null) {
                    mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all)
                            .setVisibility(View.GONE);
                    mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                    if (mRecyclerView != null) {
                        mRecyclerView.getLayoutParams();
                    }
                }
            }
        }
    }

    //set bottom bar visible by updated allSelected update
    @Override
    public void setBottomBarVisibleOnFlag(boolean flagSelectAll) {
        // In the SA app configuration this ends in showBottomBarWithCamera through
        // setBottomBarHide.
        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            setBottomBarHide(true);
            return;
        }

        // Dropbox sources in a container hand the flag to it and return.
        if (mSelectPhotoBottomBar != null) {
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0) {
                if (source == Source.Dropbox || source == Source.DropboxListAll) {
                    if (mDropboxParentFragment != null) {
                        mDropboxParentFragment.setBottomBarVisibleOnFlag(flagSelectAll);
                        return;
                    }
                }

                mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all)
                        .setVisibility(View.VISIBLE);
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);

                // Below 500 photos the label comes from scanning the album; at 500 or more
                // flagSelectAll decides it. Example: 600 photos with flagSelectAll false shows
                // select-all without scanning.
                if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() < 500) {
                    if (IsCurAlbumAllSelected()) {
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                    } else {
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                    }

                    // setBottomBarHide(false) removes the bar here, when every photo is selected
                    // on other pages.
                    if (isCurAlbumAllPreviousSelected()) {
                        setBottomBarHide(false); //false will show
                    }
                } else {
                    if (flagSelectAll) {
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                    } else
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }
            } else {
                // With no photos, setBottomBarHide(true) makes the bar visible.
                setBottomBarHide(true);
            }
        }
    }

    /**
     * Hidden when the parent hides bottom bars or is not in V2 mode. Otherwise the bar gets a
     * white background, select-all and the full screen button are removed, and the camera button
     * and separator shown; Dropbox sources and Instagram end with the bar hidden.
     */
    public void showBottomBarWithCamera(){
        if (mSelectPhotoBottomBar != null) {
            if(parentActivity != null && (parentActivity.isHideBottomBar() || !parentActivity.isSelectPhotoV2Mode())) {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            }else{
                if (source == Source.Dropbox || source == Source.DropboxListAll) {
                    mSelectPhotoBottomBar.setVisibility(View.GONE);
                }else {
                    mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                }
                // set bottom bar views
                mSelectPhotoBottomBar.setBackgroundResource(ResourceIds.ColorRes.clrWhite);
                TextView select_all = (TextView) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all);
                if (select_all != null)
                    select_all.setVisibility(View.GONE);

                ImageView editor = (ImageView) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.full_screen_view);
                if (editor != null)
                    editor.setVisibility(View.GONE);

                View camera = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.take_photo);
                if (camera != null) {
                    if(source == Source.Instagram){
                        mSelectPhotoBottomBar.setVisibility(View.GONE);
                    }else {
                        camera.setVisibility(View.VISIBLE);
                    }
                }

                View line = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.LinearLayout_seperator_line);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * needShow true shows the bar and sets its label (delete-all when this album has a photo
     * selected on this page, select-all otherwise); false removes the bar. Single select mode
     * always removes the select-all button, and the SA app configuration shows the camera bar
     * instead.
     */
    @Override
    public void setBottomBarHide(boolean needShow){
        if(LibManager.getInstance().getLibConfig().isSAApp()){
            showBottomBarWithCamera();
            return;
        }
        if (mSelectPhotoBottomBar != null) {
            if(parentActivity.isSingleSelectMode()) {
                TextView select_all = (TextView) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all);
                if (select_all != null)
                    select_all.setVisibility(View.GONE);
            }
            if (needShow) {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                // 有选中的照片，显示删除全部。否则显示全选
                if (IsCurAlbumExistSelectedPhoto()) {
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                } else {
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }
            } else {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebinds the shared adapter and redraws when it already has content (any item in AlbumList,
     * any photo in PhotoList); otherwise setupGridSource enumerates again. Other states do
     * nothing.
     */
    public void refreshGridSource() {
        if (parentActivity == null) {
            Logger.e(TAG, "refreshGridSource: parentActivity = null");
            return;
        }

        switch (state) {
            case AlbumList:
                PhotoAlbumRecycleViewAdapter adapter = parentActivity.mixRecycleAdapters.get(source);
                if (adapter != null && adapter.getItemCount() > 0) {
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                } else {
                    setupGridSource(false);
                }
                break;
            case PhotoList:
                PhotoAlbumRecycleViewAdapter photoadapter = parentActivity.mixRecycleAdapters.get(source);
                if (photoadapter != null && photoadapter.getPhotoCount() > 0) {
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                } else {
                    setupGridSource(false);
                }
                break;

        }
    }

    /**
     * True from 9 photos up.
     */
    protected boolean shallScroolShouldShow() {
        return parentActivity.mixRecycleAdapters.get(source).getPhotoCount() >= 9;
    }

    /**
     * Starts loading for the current state: clears and binds the shared adapter, passes the noPNG
     * and square-photo options to the provider and calls enumAlbums or enumPhotos; results arrive
     * later through the receiver callbacks. force is passed only to enumPhotos.
     */
    @Override
    public void setupGridSource(boolean force) {
        Logger.d("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + ((currentAlbum != null) ? currentAlbum.id : null));
        // Local without storage permission stops here; the prompt is shown only after the first
        // request has returned.
        if (source == Source.Local){
            boolean permission = PermissionUtils.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION);
            // Runtime permissions only exist from Android M, so a missing permission below M does
            // not stop loading.
            if (!permission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (vgPermissionPrompt != null && AppPreferences.instance().getBoolean("have_showed_permission_request", false))
                    vgPermissionPrompt.setVisibility(View.VISIBLE);
                hideProgress();
                return;
            }else if (vgPermissionPrompt != null) {
                vgPermissionPrompt.setVisibility(View.INVISIBLE);
            }
        }

        switch (state) {
            case AlbumList:
                showProgress();
                try {
                    parentActivity.mixRecycleAdapters.get(source).clear();
                    mRecyclerView.removeAllViews();

                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVerticalScrollBarEnabled(true);
                    if (mDropboxListAll) {
                        mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(Source.DropboxListAll));
                    } else {
                        mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    }

                    // Local restore: albums are enumerated through enumAlbumsWithoutNotification,
                    // the remembered album becomes current, and the recursive call takes the
                    // PhotoList branch.
                    if (source == Source.Local && mLatestSource == source && mLatestAlbum != null && currentAlbum == null) {
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setNoPNG(noPNG);
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setSupportSquarePhoto(isSupportSquarePhoto);
                        parentActivity.providers.get(source).enumAlbumsWithoutNotification();
                        changeViewStateTo(ViewState.PhotoList);
                        currentAlbum = mLatestAlbum;
                        mLatestAlbum = null;
                        setupGridSource(false);
                    } else if (Source.Picasa == source && emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {

                        hideProgress();
                    } else {
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setNoPNG(noPNG);
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setSupportSquarePhoto(isSupportSquarePhoto);
                        parentActivity.providers.get(source).enumAlbums();
                    }
                } catch (Exception ignored) {
                    hideProgress();
                    Logger.e(TAG, "SelectPhotoFragment->setupGridSource->AlbumList:");
                }
                break;
            case PhotoList:
                showProgress();
                try {
                    // DropboxListAll is served by the Dropbox provider
                    Source datasourceType = (source == Source.DropboxListAll) ? Source.Dropbox : source;
                    if (mRecyclerView != null) {
                        // No new enumeration starts while the provider is still enumerating
                        // photos, so repeated calls do not overlap.
                        if (parentActivity.mixRecycleAdapters.get(source) != null && !parentActivity.providers.get(datasourceType).isEnumeratingPhotos()) {
                            mRecyclerView.setVerticalScrollBarEnabled(true);
                            mRecyclerView.setAdapter(mDropboxListAll ? parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) : parentActivity.mixRecycleAdapters.get(source));
                            if (!mDropboxListAll) {
                                parentActivity.mixRecycleAdapters.get(source).clear();
                                mRecyclerView.removeAllViews();
                            }
                            mRecyclerView.setVisibility(View.VISIBLE); // 恢复我们的recycleview.

                            ((BaseGalleryProvider) parentActivity.providers.get(datasourceType)).setNoPNG(noPNG);
                            ((BaseGalleryProvider) parentActivity.providers.get(datasourceType)).setSupportSquarePhoto(isSupportSquarePhoto);
                            if (source == Source.DropboxListAll)
                                parentActivity.providers.get(Source.Dropbox).enumPhotos(currentAlbum, force);
                            else
                                parentActivity.providers.get(source).enumPhotos(currentAlbum, force);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, "SelectPhotoFragment->setupGridSource->PhotoList:");
                }
                break;
        }
    }

    /**
     * Any result, granted or not, sets the preference that setupGridSource and onResume read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppPreferences.instance().putBoolean("have_showed_permission_request", true);
        // Storage request: granted reloads the grid, denied hides the indicator.
        if (requestCode == 1) {
            if (PermissionUtils.getInstance().verifyPermission(grantResults)) {
                if (LibManager.getInstance().getCommonInterface() != null )
                    LibManager.getInstance().getCommonInterface().requestResultHavePermission();

                refreshGridSource();
            } else {
                hideProgress();
                Logger.e(this.getClass().getSimpleName(), "permission denied");
            }
        }

        // Camera request: granted opens the camera as the button would, denied shows a toast.
        if (requestCode == 156) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                mCameraResultPath = CameraUtils.openCamera(this, LocaleUtils.getString(ResourceIds.StringIds.app_product_name),
                        LocaleUtils.getString(ResourceIds.StringIds.app_package_name), 868);
                if (mCameraResultPath != null) {
                    CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
                }
            } else {
                ToastUtils.showLong(getContext(), LocaleUtils.getString(ResourceIds.StringIds.camera_permission_denied_toast));
            }
        }
    }


    /**
     * Called by a provider after a successful login. Each source picks its state and album, then
     * setupGridSource loads; OneDrive also rebinds and enumerates photos directly.
     */
    @Override
    public void loginSuccess() {
        if (released) return;
        // The work touches views, so it runs through runOnUiThread.
        parentActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DefaultHolder.getDefault().post(new LoginSuccessEvent());

                hideProgress();
                showProgress(getString(ResourceIds.StringIds.TXT_FETCHING), getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
                // Instagram enumerates albums yet opens the photo list; gotAlbum then makes the
                // received album current.
                if (Source.Instagram == source) {
                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.PhotoList);
                } else if (Source.GoogleDrive == source) {
                    changeViewStateTo(ViewState.PhotoList);
                    if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty())
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                } else if (Source.OneDrive == source) {
                    OneDriveGalleryProvider oneDriveGalleryProvider = (OneDriveGalleryProvider) parentActivity.providers.get(Source.OneDrive);
                    oneDriveGalleryProvider.setParentActivity(parentActivity);
                    if (oneDriveGalleryProvider!= null && oneDriveGalleryProvider.didLogin()) {
                        changeViewStateTo(ViewState.PhotoList);
                        parentActivity.mixRecycleAdapters.get(source).clear();
                        if (mRecyclerView != null){
                            mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                        }
                        if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty())
                            currentAlbum = parentActivity.providers.get(source).getRootAlbum();

                        parentActivity.providers.get(source).enumPhotos(currentAlbum, false);
                    }
                } else if (Source.SnapFish == source) {
                    CommonUtils.hideSoftKeyboard(parentActivity.getActivity(), web);
                    if (currentAlbum == null)
                        currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();

                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.AlbumList);
                }else if (Source.Picasa == source && currentAlbum != null && googleDriveReLogin){
                    changeViewStateTo(ViewState.PhotoList);
                }else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            }
        });

    }

    /**
     * After 200 ms on the main queue: warns when the network is down, sends the parent to the
     * local gallery, and for Picasa hides the indicator.
     */
    @Override
    public void loginFailed() {
        if (released) return;
        LibManager.getInstance().postInMainQueryDelay(new Runnable() {
            @Override
            public void run() {

                if (!CommonUtils.isNetworkAvailable(getContext()) && getActivity() != null) {
                    SafeToast.makeText(getActivity(), ResourceIds.StringIds.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                }
                try {
                    parentActivity.gotoLocalGallery();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (source == Source.Picasa) {
                    hideProgress();
                }
            }
        }, 200);
    }


    /**
     * Marks a relogin for GoogleDrive and Picasa, so onPageScrolled requests a token directly and
     * gotPhoto does not show an empty view while it runs.
     */
    @Override
    public void relogin() {
        googleDriveReLogin = (source == Source.GoogleDrive || source == Source.Picasa);
        onPageScrolled();
    }

    /**
     * Receives one album. Instagram takes a non-null album as current. For other sources the album
     * is added only if it is a root album (no parentID) while none is open, or a child of the open
     * album, and its id is not already present. Then the indicator hides and any pending hand-over
     * runs.
     */
    @Override
    public void gotAlbum(Album album) {
        if (released) {
            transmitToOtherSource();
            return;
        }

        if (Source.Instagram == source) {
            if (album != null)
                currentAlbum = album;
        } else {
            if (((currentAlbum == null && album != null && album.parentID == null)
                    || (currentAlbum != null && album != null && album.parentID != null && currentAlbum.id != null && album.parentID.equals(currentAlbum.id)))
                    && parentActivity.mixRecycleAdapters != null) {
                if (album != null) {
                    boolean contains = false;
                    // The duplicate check scans only the album positions, which come first in the
                    // adapter.
                    for (int i = 0; i < parentActivity.mixRecycleAdapters.get(source).getAlbumCount(); i++) {
                        Album item = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(i);
                        if (album.id.equals(item.id)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        parentActivity.mixRecycleAdapters.get(source).AddAlbum(album);
                    }
                } else {
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                }
            }
        }

        hideProgress();
        transmitToOtherSource();
    }

    /**
     * Finishes a switch between sources. RecentPhotos not yet marked marks itself and moves the
     * parent to the local gallery; any other fragment whose remembered source differs clears the
     * memory and asks the parent to restore the previous location.
     */
    protected void transmitToOtherSource() {
        if (source == Source.RecentPhotos && source != mLatestSource && parentActivity != null) {
            mLatestSource = Source.RecentPhotos;
            parentActivity.gotoLocalGallery();
        } else if (mLatestSource != null && mLatestSource != source) {
            if (parentActivity != null) {
                mLatestSource = null;
                mLatestAlbum = null;
                parentActivity._setPreviousSourceLocation();
            }
        }
    }

    /**
     * A cover bitmap triggers a redraw; a null bitmap only hides the indicator.
     */
    @Override
    public void gotCover(Album album, Bitmap bitmap) {
        if (released) return;
        if (bitmap != null) {
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        }

        hideProgress();
    }

    /**
     * Receives one item for album thumb. With both null and no relogin running, the empty-folder
     * view replaces the grid. Otherwise items of the open album (ids compared ignoring case) are
     * added, folders as albums and photos as photos; the first photo marks the album as having
     * photos.
     */
    @Override
    public void gotPhoto(Album thumb, Photo photo) {
        try {
            final String tag = "gotPhoto";
            Logger.debug(TAG, tag + " start ");
            if (photo != null) {
                Logger.debug(TAG, tag + " timestamp: "+photo.timestamp);
            }
            if (this.released) {
                Logger.debug(TAG, tag + " end for released!");
                return;
            }

            // RecentPhotos accepts items from any source; other fragments drop items whose from
            // differs.
            if ( (photo != null) && (source != Source.RecentPhotos) && (photo.from != source) ) {
                return;
            }

            try {
                if (thumb == null && photo == null && !googleDriveReLogin) {
                    TextView emptyHint = (TextView)emptyFolderView.findViewById(ResourceIds.IdRes.emptyPhotoViewTxtInfo);
                    if (emptyHint != null) {
                        if (source == Source.FreePrints) {
                            emptyHint.setText(getString(ResourceIds.StringIds.TXT_EMPTY_FOLDER_FREEPRINTS));
                        } else {
                            emptyHint.setText(getString(ResourceIds.StringIds.TXT_EMPTY_FOLDER));
                        }
                    }
                    emptyFolderView.setVisibility(View.VISIBLE);
                    updateEmptyPhotoView();
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    hideProgress();
                    parentActivity.setenableSelectAll(false);
                } else {

                    if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                        emptyFolderView.setVisibility(View.INVISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                    // resume state
                    googleDriveReLogin = false;

                    if (thumb != null) {
                        // thumb is not null
                        if ((thumb != null) && (thumb.id != null) && (currentAlbum != null) && thumb.id.equalsIgnoreCase(currentAlbum.id)) {
                            if (photo != null) {
                                if (photo instanceof Album) {
                                    parentActivity.mixRecycleAdapters.get(source).AddAlbum((Album) photo);
                                } else {
                                    // _hasPhotos is what enables select-all for this album here
                                    // and in finishGotAlbum.
                                    if (!currentAlbum._hasPhotos) {
                                        currentAlbum._hasPhotos = true;
                                    }
                                    parentActivity.mixRecycleAdapters.get(source).AddPhoto(photo);
                                }
                            } else {
                                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                            }
                        }
                    }
                }

                if ((thumb != null) && (currentAlbum != null) && (thumb.id != null) && (thumb.id.equalsIgnoreCase(currentAlbum.id))
                && currentAlbum._hasPhotos) {
                    // Select-all is enabled only outside the multi-tiles workflow.
                    if ((parentActivity != null) && (SelectPhotoMainFragment.internalSelectPhotoUpdater != null)
                            && !SelectPhotoMainFragment.internalSelectPhotoUpdater.enterMultiTilesWorkflow()) {
                        parentActivity.setenableSelectAll(true);
                        setBottomBar();
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException skips the rest of the update but not the indicator
                // handling below.
                e.printStackTrace();
            }

            // The indicator hides only for items of the open album.
            if ((thumb != null) && (currentAlbum != null) && (thumb.id != null) && thumb.id.equalsIgnoreCase(currentAlbum.id)) {
                hideProgress();
            }

            Logger.debug(TAG, tag + " end");
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A received thumbnail adds its album to the adapter; a null thumbnail changes nothing.
     */
    @Override
    public void gotThumb(Album album, Photo photo, Bitmap thumb) {
        if (this.released) {
            return;
        }

        if (thumb != null) {
            parentActivity.mixRecycleAdapters.get(source).AddAlbum(album);
        }
    }

    /**
     * Redraws without reloading, hiding the empty view if it is showing.
     */
    @Override
    public void refreshGrid() {
        try {
            if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                emptyFolderView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Dropbox sources react: select-all off, indicator hidden, and a warning dialog when
     * attached to an activity.
     */
    @Override
    public void processError() {
        // if dropbox got error
        if ((source == Source.Dropbox) || (source == Source.DropboxListAll)) {
            if (parentActivity != null) {
                parentActivity.setenableSelectAll(false);
            }
            // hide progress dialog which previously open
            hideProgress();

            // show error dialog information that the operation has been failed
            if (this.getActivity() == null) {
                Logger.error(TAG, "processError: getActivity = null");
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
            dialogBuilder.setTitle(ResourceIds.StringIds.DLG_TITLE_WARNING_SMALL_PHOTO).setMessage(ResourceIds.StringIds.TXT_DROP_BOX_ERROR).
                    setPositiveButton(ResourceIds.StringIds.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    /**
     * Called by the media store observer: clears the Local adapter and enumerates directly, photos
     * of the open album in PhotoList or the album list in AlbumList; Login and Unknown are
     * ignored.
     */
    public void reloadLocalSource() {
        if (this.released) {
            return;
        }

        switch (state) {
        case PhotoList:
            showProgress();
            parentActivity.mixRecycleAdapters.get(Source.Local).clear();
            ((LocalGalleryProvider)parentActivity.providers.get(Source.Local)).enumPhotosDirectly(currentAlbum);
            break;
        case AlbumList:
            showProgress();
            parentActivity.mixRecycleAdapters.get(Source.Local).clear();
            ((LocalGalleryProvider)parentActivity.providers.get(Source.Local)).enumAlbumsDirectly();
            break;

        default:
            // do nothing for other status
            break;
        }
    }

    @Override
    public void stopSelectAll(boolean isStop) {
        _stopSelectAll = isStop;
    }

    /**
     * Visible tiles (first visible ≤ index < last visible) get an animator toward status and a
     * check icon from the parent's real status; all other positions, including the last visible
     * one, are rebound with notifyItemChanged. finshUpdateList positions are rebound when the set
     * starts and again when it ends or is cancelled.
     */
    protected void AnimatorsTogether(final ArrayList<Integer> updateList, BorderImageView.BORDER_IMAGE_STATUS status, final ArrayList<Integer> finshUpdateList) {
        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();

        AnimatorSet animSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();

        if ((parentActivity == null) || (parentActivity.mixRecycleAdapters == null)) {
            Logger.error(TAG, "AnimatorsTogether: parent activity is null");
            return;
        }

        int widthOfImage = parentActivity.mixRecycleAdapters.get(source).mImageWidth;
        for (int i = 0; i < updateList.size(); i++) {
            int index = updateList.get(i).intValue();
            if (index < lastVisiblePosition && index >= firstVisiblePosition) {
                // Child views count from the first visible position. Example: first visible 12 and
                // index 15 gives child 3.
                if (mLayoutManager.getChildAt(updateList.get(i).intValue() - firstVisiblePosition) == null) {
                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i).intValue());
                } else {
                    BorderImageView borderImageView = (BorderImageView)mLayoutManager.getChildAt(updateList.get(i).intValue() - firstVisiblePosition).findViewById(ResourceIds.IdRes.photoThumb);


                    Photo curPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(updateList.get(i).intValue());
                    // The icon uses the parent's status when the photo is known, since a photo may
                    // be selected on another page; the animator still uses the requested status.
                    BorderImageView.BORDER_IMAGE_STATUS newStatus = status;
                    if (curPhoto != null) {
                        newStatus = parentActivity.isSelectedPhoto(curPhoto);
                    }

                    if (borderImageView != null) {
                        Animator animator = borderImageView.getBorderImageViewAnimator(status, widthOfImage);
                        if (animator != null) {
                            animators.add(animator);
                        }

                        ImageView selectStatus = (ImageView) mLayoutManager.getChildAt(updateList.get(i).intValue() - firstVisiblePosition).findViewById(ResourceIds.IdRes.select_status);
                        BorderImageView.BORDER_IMAGE_STATUS oldStatus = borderImageView.getSelectedStatus();
                        setImageSelectStatus(selectStatus, newStatus);
                    } else {
                        parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i).intValue());
                    }
                }
            } else {
                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i).intValue());
            }
        }
        // All animators collected above run together for 300 ms with ease in and out.
        animSet.playTogether(animators);
        animSet.setDuration(300);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if ((parentActivity != null) && (parentActivity.getActivity() != null)) {
                    parentActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parentActivity != null) {
                                for (int j = 0 ; (finshUpdateList != null) && (j < finshUpdateList.size()); j++) {
                                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j).intValue());
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if ((parentActivity != null) && (parentActivity.getActivity() != null)) {
                    parentActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parentActivity != null) {
                                for (int j = 0 ; (finshUpdateList != null) && (j < finshUpdateList.size()); j++) {
                                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j).intValue());
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if ((parentActivity != null) && (parentActivity.getActivity() != null)) {
                    parentActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parentActivity != null) {
                                for (int j = 0 ; (finshUpdateList != null) && (j < finshUpdateList.size()); j++) {
                                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j).intValue());
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animSet.start();
    }

    /**
     * Clears every photo with the given date title, starting at dateTileIndex, then animates the
     * tiles and refreshes the bar and menu on the UI thread.
     */
    @Override
    public void OnClearAllSameDateTileFromCurrentAlbum(String dateTitle, int dateTileIndex) {
        _stopSelectAll = false;

        final ArrayList listOfTilesNeedUpdate = new ArrayList();
        if ((state == ViewState.PhotoList) || ( (source == Source.Dropbox) || (source == Source.DropboxListAll))|| (source == Source.OneDrive)
                ||(source == Source.GoogleDrive)) {
            // Starts at the parent's whole selection size and drops by one per successful clear;
            // at 0 nothing is left selected and the loop stops. Example: 3 selected photos, all
            // with this date, stops after the third clear.
            int countLeftSelectedItems = parentActivity.getPhotoDataSource().size();
            int numOfItems = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int numOfAlbums = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            for (int i = dateTileIndex; (i < numOfItems) && !_stopSelectAll; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null) {
                    // Headers, photos with no date and photos of another date are skipped.
                    if (photo.isDateTile || TextUtils.isEmpty(photo.dateTitle) || !photo.dateTitle.equalsIgnoreCase(dateTitle)) {
                        continue;
                    }

                    int updateIndex = i + numOfAlbums;
                    if (OnClearSelectionPhotoItem(updateIndex)) {
                        countLeftSelectedItems--;
                    }
                    listOfTilesNeedUpdate.add(updateIndex);

                    if (countLeftSelectedItems == 0) {
                        break;
                    }
                }
            }
        }

        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(listOfTilesNeedUpdate, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, null);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Finds items matching photo and clears them. An item is skipped when both ids are non-empty
     * and differ, or both paths are non-empty and differ, so an empty id or path leaves the other
     * field to decide. Matching date tiles are only redrawn.
     */
    @Override
    public void unselectPhotoFromRootAlbum(Photo photo) {
        if (photo == null) {
            return;
        }

        _stopSelectAll = false;

        final ArrayList listOfTilesNeedUpdate = new ArrayList();
        final ArrayList listOfDateTileNeedUpdate = new ArrayList();
        if ((state == ViewState.PhotoList) || ( (source == Source.Dropbox) || (source == Source.DropboxListAll))|| (source == Source.OneDrive)
                ||(source == Source.GoogleDrive)) {

            int countLeftSelectedItems = parentActivity.getPhotoDataSource().size();
            int numOfItems = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int numOfAlbums = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            ArrayList<Photo> photoList = parentActivity.mixRecycleAdapters.get(source).getmPhotoList();
            for (int i = 0; (i < numOfItems) && !_stopSelectAll; i++) {
                Photo p = photoList.get(i);
                if (p != null) {
                    // The adapter's photo list is read directly, so i counts photos only and i +
                    // numOfAlbums gives the adapter position.
                    if (!TextUtils.isEmpty(p.id) && !TextUtils.isEmpty(photo.id) && !p.id.equalsIgnoreCase(photo.id)) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(p.path) && !TextUtils.isEmpty(photo.path) && !p.path.equalsIgnoreCase(photo.path)) {
                        continue;
                    }

                    if (p.isDateTile) {
                        listOfDateTileNeedUpdate.add(i + numOfAlbums);
                        continue;
                    }

                    int updateIndex = i  + numOfAlbums;
                    if (OnClearSelectionPhotoItem(updateIndex)) {
                        countLeftSelectedItems--;
                    }
                    listOfTilesNeedUpdate.add(updateIndex);

                    if (countLeftSelectedItems == 0) {
                        break;
                    }
                }
            }
        }

        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(listOfTilesNeedUpdate, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, listOfDateTileNeedUpdate);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Same matching as unselectPhotoFromRootAlbum, reading items through the adapter's getItem(i).
     */
    @Override
    public void unselectPhotoFromCurrentAlbum(Photo photo) {
        if (photo == null) {
            return;
        }

        _stopSelectAll = false;

        final ArrayList listOfTilesNeedUpdate = new ArrayList();
        final ArrayList listOfDateTileNeedUpdate = new ArrayList();
        if ((state == ViewState.PhotoList) || ( (source == Source.Dropbox) || (source == Source.DropboxListAll))|| (source == Source.OneDrive)
                ||(source == Source.GoogleDrive)) {
            int countLeftSelectedItems = parentActivity.getPhotoDataSource().size();
            int numOfItems = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int numOfAlbums = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            for (int i = 0; (i < numOfItems) && !_stopSelectAll; i++) {
                Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (p != null) {
                    if (!TextUtils.isEmpty(p.id) && !TextUtils.isEmpty(photo.id) && !p.id.equalsIgnoreCase(photo.id)) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(p.path) && !TextUtils.isEmpty(photo.path) && !p.path.equalsIgnoreCase(photo.path)) {
                        continue;
                    }

                    if (p.isDateTile) {
                        // date tiles are only refreshed, not unselected
                        listOfDateTileNeedUpdate.add(i + numOfAlbums);
                        continue;
                    }

                    int updateIndex = i + numOfAlbums;
                    if (OnClearSelectionPhotoItem(updateIndex)) {
                        countLeftSelectedItems--;
                    }
                    listOfTilesNeedUpdate.add(updateIndex);
                    if (countLeftSelectedItems == 0) {
                        break;
                    }
                }
            }
        }

        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(listOfTilesNeedUpdate, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, listOfDateTileNeedUpdate);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Clears every photo of the open album at positions after the albums; date headers are only
     * queued for redraw.
     */
    @Override
     public void OnClearAllFromCurrentAlbum() {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        final ArrayList<Integer> finshUpdateList = new ArrayList<>();
        // clear the selection of every photo in the current album
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll ||
                source == Source.OneDrive || source == Source.GoogleDrive) {
            // The loop ends early once clears equal the parent's selection size.
            int limitNumber = parentActivity.getPhotoDataSource().size();
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int albumSize = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            for (int i = 0; i < size && !_stopSelectAll; i++) {

                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i + albumSize);
                if (photo != null) {
                    if (photo.isDateTile) {
                        finshUpdateList.add(i + albumSize);

                    } else {
                        if (OnClearSelectionPhotoItem(i + albumSize)) {
                            --limitNumber;
                        }
                        updateList.add(i + albumSize);

                        if (limitNumber == 0) {
                            break;
                        }
                    }
                }
            }
        }
        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stuff that updates the UI
                    AnimatorsTogether(updateList, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, finshUpdateList);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }
    /**
     * For radio mode: unselects the photo and album the parent recorded as last selected, when
     * both exist.
     */
    @Override
     public void OnClearLastSelectPhoto() {
        if(parentActivity == null){
            return;
        }
        Photo pt = parentActivity.getLastSelectedPhotoInRadioMode();
        Album at = parentActivity.getLastSelectedAlbumInRadioMode();
        if(pt != null && at != null) {
            parentActivity.onPhotoIsUnselected(at.name, pt, at);
            parentActivity.updateTitleText();
        }

    }

    /**
     * Returns true for a date tile and when onPhotoIsUnselected reports a removal; false for a
     * missing parent, adapter or item, or on any exception.
     */
    protected boolean OnClearSelectionPhotoItem(int position) {
        try {
            if (parentActivity == null) return false;
            if (parentActivity.mixRecycleAdapters == null)return false;

            Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
            if (photo != null) {
                if (photo.isDateTile) {
                    return true;
                }
                return parentActivity.onPhotoIsUnselected(this.currentAlbum.name, photo, this.currentAlbum);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts consecutive photos with this title from position, skipping headers and null items,
     * and stops at the first photo with another or empty title. Example: A, A, header, A, B from 0
     * counts 3.
     */
    @Override
     public int getItemCountSameDateTitle(String selectedTitle, int position) {
        if (ViewState.PhotoList == state || Source.Dropbox == source || source == Source.DropboxListAll ||
                Source.OneDrive == source || Source.GoogleDrive == source) {
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int same_date_title_item_count = 0;
            for (int i = position; (i < size) && !_stopSelectAll; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null && !photo.isDateTile) {
                    if (TextUtils.isEmpty(photo.dateTitle) || !photo.dateTitle.equalsIgnoreCase(selectedTitle)) {
                        break;
                    }
                    same_date_title_item_count++;
                }
            }
            return same_date_title_item_count;

        }
        return 0;
    }


    /**
     * Selects the photos with this date title and animates them. A confirmation result stops the
     * loop and shows a dialog; a cannot-select-dialog result stops it silently.
     */
    @Override
     public void OnSelectAllSameDateTitleFromCurrentAlbum(String selectedTitle) {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();

        // do select all
        if (ViewState.PhotoList == state || Source.Dropbox == source || source == Source.DropboxListAll ||
                Source.OneDrive == source || Source.GoogleDrive == source) {
            int albumAdapterSize = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; (i < size) && !_stopSelectAll; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null && !photo.isDateTile) {
                    if (TextUtils.isEmpty(photo.dateTitle) || !photo.dateTitle.equalsIgnoreCase(selectedTitle)) {
                        continue;
                    }
                    final SelectPhotoPicker.PhotoWillSelectReturnType type = OnSelectPhotoItem(i + albumAdapterSize, parentActivity.getActivity(), currentAlbum);

                    if (type == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        // Confirming runs the parent's full select-all; declining dismisses the
                        // dialog and moves on through onNextPressed.
                        SelectPhotoMainFragment.showConfirmDialog(type, parentActivity.getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                parentActivity.onSelectAllClicked();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                parentActivity.onNextPressed();
                            }
                        });
                        break;
                    } else if (type == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                        break;
                    } else if (type != null && type.isSelectable()) {
                        updateList.add(i + albumAdapterSize);
                    }
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList, BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, null );
                }
            });
        }
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    /**
     * Selects every photo of the open album; date headers are queued for redraw and null results
     * skipped.
     */
    @Override
     public void OnSelectAllFromCurrentAlbum() {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        final ArrayList<Integer> finshUpdateList = new ArrayList<>();
        // do select all
        if (ViewState.PhotoList == state || Source.Dropbox == source || source == Source.DropboxListAll ||
                Source.OneDrive == source || Source.GoogleDrive == source) {
            int albumAdapterSize = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

            for (int i = 0; (i < size) && !_stopSelectAll; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i + albumAdapterSize);
                if (photo != null) {
                    if (photo.isDateTile) {
                        finshUpdateList.add(i + albumAdapterSize);
                    } else {
                        final SelectPhotoPicker.PhotoWillSelectReturnType type = OnSelectPhotoItem(i + albumAdapterSize, parentActivity.getActivity(), currentAlbum);

                        if( type == null ){
                            continue;
                        }
                        // Each selectable result records its position on the album, provider and
                        // parent, so the grid returns to the last photo selected.
                        if (type.isSelectable()) {
                            if (currentAlbum != null) {
                                updateList.add(i + albumAdapterSize);
                                currentAlbum.latestPosition = i + albumAdapterSize;
                                if(source == Source.DropboxListAll){
                                    currentAlbum.from = Source.DropboxListAll;
                                }
                                parentActivity.providers.get(source==Source.DropboxListAll?Source.Dropbox:source).setOperatedPosition(source==Source.DropboxListAll?currentAlbum:currentAlbum, source, currentAlbum.latestPosition);
                                if(source == Source.DropboxListAll) {
                                    parentActivity.setLatestPosition(currentAlbum);
                                }else {
                                    parentActivity.setLatestPosition(currentAlbum);
                                }
                            }
                        }

                    }
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList, BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, finshUpdateList);
                }
            });

        }

    }

    public void updateBottomBar() {
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    /**
     * Asks the parent whether the photo may be added and adds it when selectable. Date tiles give
     * CAN_SELECT; a missing parent, adapter or album and any exception give CANNOT_SELECT.
     */
    protected SelectPhotoPicker.PhotoWillSelectReturnType OnSelectPhotoItem(int position, final Activity context, final Album album) {

        try {
            if (parentActivity == null) return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
            if (parentActivity.mixRecycleAdapters == null)return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
            if (album == null) return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;

            final Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
            if (photo != null && !photo.isDateTile) {
                SelectPhotoPicker.PhotoWillSelectReturnType ret = parentActivity.checkPhotoAddValid(this.currentAlbum.name, photo, context);
                // A photo already used on another page, unless the result is COVER_CAN_SELECT, is
                // not added now: the alert's confirm adds it later, and CANNOT_SELECT is returned.
                if (ret.isSelectable()) {
                    // check if the same photo is already selected on another page
                    if (ret != SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT
                            && parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                        parentActivity.alertAlreadySelectMessageByContext(context, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        parentActivity.onPhotoSelected(album.name, photo, album, null);
                                        context.invalidateOptionsMenu();
                                        if (parentActivity.isSingleSelectMode()&&!parentActivity.isSelectPhotoV2Mode()) {
                                            context.finish();
                                            onFinished();
                                        }
                                        if(context instanceof FullScreenPhotoBrowserActivity){
                                            try {
                                                // When confirmed from the full screen browser, its
                                                // count of selected items is raised too.
                                                FullScreenPhotoBrowserActivity fbrowserActivity = (FullScreenPhotoBrowserActivity) context;

                                                fbrowserActivity.increaseCurrentSelects();
                                            } catch (Exception err) {
                                               Logger.e(TAG, err.toString());
                                            }
                                        }
                                    }
                        });
                        // Returning CANNOT_SELECT keeps callers from counting the photo before the
                        // user answers.
                        return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;

                    }
                    parentActivity.onPhotoSelected(album.name, photo, album, null);
                    // In single select outside V2 mode, adding one photo finishes the activity and
                    // runs onFinished.
                    if (parentActivity.isSingleSelectMode()&&!parentActivity.isSelectPhotoV2Mode()) {
                        context.finish();
                        onFinished();
                    }
                }
                return ret;

            }else{
                if(photo != null && photo.isDateTile){
                    return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
    }

    @Override
     public Source getSource() {
        return source;
    }

    @Override
     public ViewState getState() {
        return state;
    }

    @Override
     public void setenableSelectAll(boolean flag) {
        parentActivity.setenableSelectAll(flag);
    }

    /**
     * Called when a provider finishes an album. It sets select-all for the open album, may restore
     * the remembered album and return early, copies latestPosition from the parent's selected
     * albums, scrolls, hands over to another source, redraws and marks the Dropbox container's sub
     * views initialized. It returns false on every path.
     */
    @Override
     public boolean finishGotAlbum(Album album) {
        if(this.released || this.parentActivity.providers == null ){
            transmitToOtherSource();
            return false;
        }
        // Select-all follows whether the finished album, when it is the open one, holds photos.
        if(album != null && this.currentAlbum != null && album.id != null && album.id.equalsIgnoreCase(this.currentAlbum.id) && this.currentAlbum._hasPhotos){
            if(parentActivity != null) {
                parentActivity.setenableSelectAll(true);
                setBottomBar();
            }
        }else if(album != null && this.currentAlbum != null && album.id != null && album.id.equalsIgnoreCase(this.currentAlbum.id) && !this.currentAlbum._hasPhotos){
            if(parentActivity != null) {
                parentActivity.setenableSelectAll(false);
            }
        }

        Album root = this.parentActivity.providers.get(source==Source.DropboxListAll?Source.Dropbox:source).getRootAlbum();

        // restore current album
        {


            boolean needRestore = false;
            // Restoring applies in recent mode, outside the PhotoBooks app, or in add-pages mode,
            // and never for DropboxListAll.
            boolean restoreMode = (parentActivity.isRecentMode() || AppConfig.getAppName() != ProductType.PhotoBooks || parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES);
            if(restoreMode && source != Source.DropboxListAll) {
                boolean shouldRestoreForFacebook_FreePrints_Picasa_RecentPhotos = source == Source.Facebook || source == Source.FreePrints || source == Source.RecentPhotos || source == Source.Picasa || source==Source.Dropbox || (source==Source.DropboxListAll)||source==Source.SnapFish||Source.OneDrive == source||Source.GoogleDrive==source;
                if (source != Source.Local && shouldRestoreForFacebook_FreePrints_Picasa_RecentPhotos) {
                    // Restore needs the finished album to be null, or the root for SnapFish. The
                    // remembered album must then be a direct child of the root for Dropbox,
                    // OneDrive and GoogleDrive, not the root for SnapFish, or have an id for the
                    // other listed sources.
                    if (mLatestSource == source && mLatestAlbum != null && (album == null || (source == Source.SnapFish && album != null && album.id.equalsIgnoreCase("root")))) {
                        if (Source.Dropbox == mLatestSource || Source.DropboxListAll == mLatestSource) {
                            if (mLatestAlbum.id != null && mLatestAlbum.parentID != null && mLatestAlbum.parentID.compareToIgnoreCase(root.id) == 0) {
                                needRestore = true;
                            }
                        } else if (((mLatestSource == Source.Facebook || mLatestSource == Source.FreePrints || mLatestSource == Source.Picasa || mLatestSource == Source.RecentPhotos) && mLatestAlbum.id != null && album == null) || (mLatestSource == Source.SnapFish && mLatestAlbum.id != null && source == Source.SnapFish && album != null && album.id.equalsIgnoreCase("root") && !mLatestAlbum.id.equalsIgnoreCase("root")) || ((Source.OneDrive == mLatestSource||Source.GoogleDrive==mLatestSource)&&mLatestAlbum.parentID != null && mLatestAlbum.parentID.equalsIgnoreCase(root.id))) {
                            needRestore = true;
                        }
                    }
                    if (needRestore) {
                        // we restore the album
                        changeViewStateTo(ViewState.PhotoList);
                        currentAlbum = mLatestAlbum;
                        mLatestAlbum = null;

                        setupGridSource(false);
                        return false;
                    }
                }
                // latestPosition is copied from the parent's selected album with the same from and
                // id, so a revisited album scrolls to its last selection.
                for (Album ta : parentActivity.getSelectedAlbums()) {
                    if (currentAlbum != null && ta != null )
                        if (ta.from == currentAlbum.from && ta.id != null && currentAlbum.id != null && ta.id.equalsIgnoreCase(currentAlbum.id)) {
                            currentAlbum.latestPosition = ta.latestPosition;
                            break;
                        }
                }
            }
        }
        // The provider's position wins; -1 falls back to the album's latestPosition, and -1 or 0
        // there scrolls to the top and stores 0. Example: provider -1 and album 30 scrolls to 30.
        int lastPosition = parentActivity.providers.get(source==Source.DropboxListAll?Source.Dropbox:source).getLastPosition(this.currentAlbum, source);
        if (lastPosition == -1
                && (this.currentAlbum == null || this.currentAlbum.latestPosition == -1 || this.currentAlbum.latestPosition == 0)) {
            if(mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
            if (this.currentAlbum != null) {
                this.currentAlbum.latestPosition = 0;
            }
        } else {
            if(mRecyclerView != null) {
                mRecyclerView.scrollToPosition((lastPosition != -1) ? lastPosition : this.currentAlbum.latestPosition);
            }
        }
        if(parentActivity != null){
            parentActivity.setLatestPosition(this.currentAlbum);
        }
        // Without an album the hand-over, redraw and container flags below are skipped.
        if (this.currentAlbum == null) {
            return false;
        }

        transmitToOtherSource();

        if(getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    }
            );
        }

        // Dropbox sets subView2Initialized and DropboxListAll subViewInitialized on the container,
        // only when an album arrived.
        if(this.source ==Source.Dropbox) {
            if (mDropboxParentFragment != null && album != null) {
                mDropboxParentFragment.subView2Initialized = true;
            }
        }else if(this.source ==Source.DropboxListAll) {
            if (mDropboxParentFragment != null && album != null) {
                mDropboxParentFragment.subViewInitialized = true;
            }
        }

        return false;
    }

    /**
     * Sum of the parent's photo selection and book photo selection; sent to the preview as
     * SelectedItems.
     */
    protected int getAllSelectedCount() {
        return parentActivity.getPhotoDataSource().size() + parentActivity.getBookPhotoDataSource().size();
    }

    /**
     * Counts photos of the open album selected on this page; photos selected only on other pages
     * are not counted.
     */
    protected int getCurAlbumSelectedCount() {
        int count = 0;
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            // Photos sit after the album entries, so item i of the album is at adapter position j + i.
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                            count++;
                        }
                    }
                } else break;
            }
        }
        return count;
    }

    /**
     * Checks whether all photos of the current album with the given date title are selected.
     * @return false if one of them is not selected, true otherwise.
     */
    @Override
    public boolean isSameTitleAllSelected(String title) {
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        // Only a NONE_SELECTED match gives false; photos selected on another page
                        // count as selected, and with no matching photo the result is true.
                        if (!TextUtils.isEmpty(photo.dateTitle) && photo.dateTitle.equalsIgnoreCase(title)) {
                            if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
                                return false;
                            }
                        }
                    }
                } else break;
            }
        }
        return true;
    }

    /**
     * Returns the adapter position of the page-selected photo with the largest selection
     * timestamp. Example: 2 albums and selected photos at index 3 and 5 with timestamps 10 and 20
     * gives 7. With nothing selected the result is the album count, the first photo.
     */
    public int getLatestSelectedPhotoPosition() {
        int latest = 0;
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            long timestamp = 0;
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                            if (LibManager.getInstance().getSelectPhotoCommonInterface() != null) {
                                long tmp = LibManager.getInstance().getSelectPhotoCommonInterface().getTimeStampSelected(photo.id);
                                // Strictly greater, so with equal timestamps the earlier photo
                                // wins.
                                if(timestamp < tmp) {
                                    latest = i;
                                    timestamp = tmp;
                                }
                            }
                        }
                    }
                } else break;
            }
        }
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            // skip the album items listed before the photos
            latest += parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        }
        return latest;
    }

    /**
     * Keeps one selection in the album: finds the first other photo selected on this page and, if
     * the new photo is PAGE_SELECTED too, clears the older tile through setUnselected.
     */
    private void _processSingleSelection(Photo photo) {
        int selIdx = -1;
        Photo selPhoto = null;
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo iPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (iPhoto != null && !iPhoto.isDateTile) {
                        if (iPhoto.id != photo.id && parentActivity.isSelectedPhoto(iPhoto) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED
                                && parentActivity.isSelectedPhoto(iPhoto) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            selIdx = parentActivity.mixRecycleAdapters.get(source).getPositionFromPhoto(iPhoto);
                            selPhoto = iPhoto;
                            break;
                        }
                    }
                } else break;
            }
        }

        if (selIdx != -1 && parentActivity.isSelectedPhoto(selPhoto) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                setUnselected(selIdx);
            }
        }
    }

    /**
     * Check whether all photos in the current album have been selected or not. An unselected photo
     * still counts as all selected when the photo book page is already full.
     * @return true for all selected, false Otherwise.
     */
    @Override
    public boolean IsCurAlbumAllSelected() {
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        // The first unselected photo decides: false without a photo book interface
                        // or while the book holds fewer items than the page maximum, true
                        // otherwise.
                        if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
                            if (LibManager.getInstance().getSelectPhotoPhotoBookInterface() ==  null)
                                return false;
                            else {
                                if (LibManager.getInstance().getSelectPhotoPhotoBookInterface().getAllPhotoItemSize() < LibManager.getInstance().getSelectPhotoPhotoBookInterface().getPageMaxPhotoNum())
                                   return false;
                                else
                                    return true;
                            }
                        }
                    }
                } else break;
            }
        }
        // No unselected photo was found, so the result is true.
        if(LibManager.getInstance().getSelectPhotoPhotoBookInterface() ==  null)
            return true;
        else {
            if (LibManager.getInstance().getSelectPhotoPhotoBookInterface().getAllPhotoItemSize() < LibManager.getInstance().getSelectPhotoPhotoBookInterface().getPageMaxPhotoNum())
                return true;
            else
                return true;
        }
    }

    /**
     * Check whether every photo in the current album is selected on another page.
     * @return true for all selected on other pages, false Otherwise.
     */
    public boolean isCurAlbumAllPreviousSelected() {
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            // True when there are no photos or the scan is skipped, for example Local in
            // AlbumList.
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (parentActivity.isSelectedPhoto(photo) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            return false;
                        }
                    }
                } else break;
            }
        }
        return true;
    }

    /**
     * True in PhotoList once an item is a local photo or not a folder; other states give false.
     */
    @Override
    public boolean IsCurAlbumExistPhotos() {
        if (state == ViewState.PhotoList) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (photo.from == Source.Local || !parentActivity.mixRecycleAdapters.get(source).getItem(j + i).isAlbum())
                            return true;

                    }
                } else break;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Chooses between the delete-all and select-all labels in the bottom bar.
     */
    public boolean IsCurAlbumExistSelectedPhoto() {
        boolean isSelectedPhoto = false;
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    // This scan starts after the album entries and skips date tiles, so any photo
                    // whose status is not NONE_SELECTED or OTHER_PAGE_SELECTED ends it.
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        isSelectedPhoto = (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED
                                || parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) ? false : true;
                        if (isSelectedPhoto) break;
                    }
                } else break;
            }
        }
        return isSelectedPhoto;
    }

    /**
     * Opens the full screen browser over this album's photo URLs, except in V2 mode or AlbumList.
     * The browser calls back through this fragment as select status manager. Returns false on
     * every path.
     */
    public boolean GotoFullScreenPreview() {
        try {
            if(parentActivity.isSelectPhotoV2Mode()){
                return false;
            }
            if (state == ViewState.AlbumList) {
                return false;
            }

            fullScreenUrls = _getPhotoUrls();

            if (fullScreenUrls == null || fullScreenUrls.size() <= 0) return false;

            Intent intent = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle extras = new Bundle();

            extras.putBoolean("isFromHalfScreenSelectPhoto", parentActivity.isHalfScreenSelectMode());
            extras.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleSelectMode());
            // Without a position, the preview opens at the latest selected photo, or at the first
            // photo when none is selected.
            Photo latest = parentActivity.mixRecycleAdapters.get(source).getItem(getLatestSelectedPhotoPosition());
            // CurrentPosition is an index into the URL list, not an adapter position, so it goes
            // through _reCorrectPositionFromPhoto; with no page selection it is 0.
            extras.putInt("CurrentPosition", parentActivity.isSelectedPhoto(latest) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED ? _reCorrectPositionFromPhoto(latest) : 0);
            extras.putInt("SelectedItems", getAllSelectedCount());
            extras.putBoolean("singlemode", parentActivity.isSingleSelectMode());
            // The picker mode travels as its ordinal, so both sides depend on the same enum order.
            extras.putInt("mode", parentActivity.getPickerMode().ordinal());
            extras.putBoolean("forceEnableSelectMode", parentActivity.isForceEnableSelectMode());
            extras.putBoolean("IsLocalPhotoPreview", getSource() == Source.Local);

            intent.putExtras(extras);
            intent.addCategory("android.intent.category.DEFAULT");
            // Registered statically before the activity starts, so the browser reaches this
            // fragment when it is created.
            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            parentActivity.getActivity().startActivity(intent);
            parentActivity.getActivity().overridePendingTransition(ResourceIds.Anim.fade_in_short, ResourceIds.Anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Like the no-argument form, but opens at the given adapter position and stores it in
     * _longClickPos for the scroll back in refreshBackFromFullScreen. Returns false on every path.
     */
    public boolean GotoFullScreenPreview(int position) {
        try {
            if(parentActivity.isSelectPhotoV2Mode()){
                return false;
            }
            // -1: start from the first fully visible item, skipping cloud album entries
            if (position == -1) {
                // -1 starts at the first fully visible item, then skips cloud folder items.
                position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(position);

                while ((p.from == Source.Dropbox || p.from == Source.GoogleDrive || p.from == Source.OneDrive)
                        && (parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()))
                    position++;
            }

            if (state == ViewState.AlbumList) {
                return false;
            }

            _longClickPos = position;

            fullScreenUrls = _getPhotoUrls();

            if (fullScreenUrls == null || fullScreenUrls.size() <= 0) return false;

            // Converts the adapter position into an index among URL-bearing items.
            int _pos = _reCorrectPositionFromPhoto(parentActivity.mixRecycleAdapters.get(source).getItem(position));

            Intent intent = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle extras = new Bundle();

            extras.putBoolean("isFromHalfScreenSelectPhoto", parentActivity.isHalfScreenSelectMode());
            extras.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleSelectMode());
            extras.putInt("CurrentPosition", _pos);
            extras.putInt("SelectedItems", getAllSelectedCount());
            extras.putBoolean("singlemode", parentActivity.isSingleSelectMode());
            extras.putInt("mode", parentActivity.getPickerMode().ordinal());
            extras.putBoolean("forceEnableSelectMode", parentActivity.isForceEnableSelectMode());
            extras.putBoolean("IsLocalPhotoPreview", getSource() == Source.Local);

            intent.putExtras(extras);
            intent.addCategory("android.intent.category.DEFAULT");
            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            parentActivity.getActivity().startActivity(intent);
            parentActivity.getActivity().overridePendingTransition(ResourceIds.Anim.fade_in_short, ResourceIds.Anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the preview URLs in adapter order: local path, pathFallBack for Instagram, lowResPath
     * for the rest; date tiles and cloud folders are left out. Returns null if the parent or
     * adapter map is gone mid-loop.
     */
    protected ArrayList<String> _getPhotoUrls() {

        ArrayList<String> allUrls = new ArrayList<>();

        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                try {
                    if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                        Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                        if (photo != null && !photo.isDateTile) {
                            if (photo.from == Source.Local) {
                                allUrls.add(photo.path);
                            } else if ((photo.from == Source.Dropbox || photo.from == Source.GoogleDrive || photo.from == Source.OneDrive)
                                    && parentActivity.mixRecycleAdapters.get(source).getItem(j + i).isAlbum()) {
                                // cloud album entries have no photo url
                            } else if (photo.from == Source.Instagram) {
                                allUrls.add(photo.pathFallBack);
                            } else {
                                allUrls.add(photo.lowResPath);
                            }
                        }
                    } else return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return allUrls;
    }

    /**
     * True for a selection on this or another page; an unknown URL gives false.
     */
    @Override
    public boolean isItemSelected(String url) {
        if(parentActivity == null || parentActivity.mixRecycleAdapters == null) return false;
        int pos = _getItemPositionFromUrl(url);
        if(pos == -1) return false;
        Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(pos);
        if(p != null) {
            return parentActivity.isSelectedPhoto(p) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        return false;
    }

    @Override
    public boolean isCurrentPageSelected(String url){
        if(parentActivity == null || parentActivity.mixRecycleAdapters == null) return false;
        int pos = _getItemPositionFromUrl(url);
        // A URL not in the grid counts as selected on this page.
        if(pos == -1) return true;
        Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(pos);
        if(p != null) {
            return parentActivity.isSelectedPhoto(p) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
        }
        return false;

    }

    /**
     * Selects the item for a URL coming from the preview and records its position as a tap would;
     * an unknown URL gives CANNOT_SELECT.
     */
    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String imagePath, Activity activity) {
        int pos = _getItemPositionFromUrl(imagePath);
        if(pos != -1){
            SelectPhotoPicker.PhotoWillSelectReturnType reType = OnSelectPhotoItem(pos, activity, currentAlbum);
            reType.isSelectable();
            if (currentAlbum != null && parentActivity != null) {
                currentAlbum.latestPosition = pos;
                Album tmpAlbum = currentAlbum;
                if(source == Source.DropboxListAll) {
                    tmpAlbum.from = Source.DropboxListAll;
                }
                try {
                    parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(source == Source.DropboxListAll ? tmpAlbum : currentAlbum, source, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(source == Source.DropboxListAll) {
                    parentActivity.setLatestPosition(tmpAlbum);
                } else {
                    parentActivity.setLatestPosition(currentAlbum);
                }
            }
            return reType;
        } else {
            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
        }

    }

    /**
     * Clears the item for a URL from the preview and records its position; returns false on every
     * path.
     */
    @Override
    public boolean deSelectItem(String imagePath) {

        int pos = _getItemPositionFromUrl(imagePath);
        if (pos != -1) {
            OnClearSelectionPhotoItem(pos);
            if (currentAlbum != null && parentActivity != null) {
                currentAlbum.latestPosition = pos;
                Album tmpAlbum = currentAlbum;
                if(source == Source.DropboxListAll) {
                    tmpAlbum.from = Source.DropboxListAll;
                }
                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source)
                        .setOperatedPosition(source == Source.DropboxListAll ? tmpAlbum : currentAlbum, source, pos);
                if(source == Source.DropboxListAll) {
                    parentActivity.setLatestPosition(tmpAlbum);
                } else {
                    parentActivity.setLatestPosition(currentAlbum);
                }
            }
        }

        return false;
    }

    protected void computeScrollBarPosition(int positionX, int positionY) {
    }

    protected int positionYComputeItemPosition(int positionY) {
        return -1;
    }

    /**
     * Ends the picker by mode: single select dismisses the parent except in add-pages mode, where
     * nothing happens; half screen finishes the activity; otherwise the parent's default next step
     * runs. Returns true on every path.
     */
    @Override
    public boolean onFinished() {
        if (parentActivity.isSingleSelectMode()) {
            if (parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES) {
            } else {
                parentActivity.dismiss();
            }
        } else if (parentActivity.isHalfScreenSelectMode()) {
            parentActivity.getActivity().finish();
        } else {
            parentActivity.onNextPressedDefault();
        }
        return  true;
    }

    @Override
    public ArrayList<String> getImageUrls() {
        return fullScreenUrls;
    }

    /**
     * Reverse of _getPhotoUrls: returns the adapter position whose URL matches ignoring case,
     * comparing path for Local, path or pathFallBack for Instagram and lowResPath otherwise;
     * folders are skipped. A null URL, no match or an exception gives -1.
     */
    protected int _getItemPositionFromUrl(String itemUrl) {
        if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
            // A missing parent or adapter map gives 0, not -1.
            return 0;
        }

        try {
            if(itemUrl == null) {
                return -1;
            }
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i + albumCount);
                if(photo != null && !photo.isDateTile) {
                    if(photo.from == Source.Local) {
                        if(photo.path.compareToIgnoreCase(itemUrl) == 0) {
                            return i + albumCount;
                        }
                    } else if((photo.from == Source.Dropbox || photo.from == Source.GoogleDrive || photo.from == Source.OneDrive) &&
                              photo.getClass() != null && photo.getClass().getName() != null &&
                              photo.isAlbum()) {
                        continue;
                    } else if(photo.from == Source.Instagram) {
                        if(photo.path.compareToIgnoreCase(itemUrl) == 0 || photo.pathFallBack.compareToIgnoreCase(itemUrl) == 0) {
                            return i + albumCount;
                        }
                    } else if(!TextUtils.isEmpty(photo.lowResPath) && photo.lowResPath.compareToIgnoreCase(itemUrl) == 0) {
                        return i + albumCount;
                    }
                }

            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Shifts the position by the number of date tiles within the offset range.
     */
    protected int _reCorrectPositionFullScreen(int position, int offset) {
        // Example: position 4, offset 3, no albums and a date tile at 5: scans 4 to 6, finds one
        // tile and returns 8.
        int newPosition = position + offset;
        int startQtyPhotos = (position + parentActivity.mixRecycleAdapters.get(source).getAlbumCount());
        int limit = startQtyPhotos + offset;
        for(int i = startQtyPhotos; i < limit; i ++) {
            Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if(item != null && item.isDateTile) {
                newPosition ++;
            }
        }

        return newPosition;
    }

    /**
     * Returns the index of the photo among the adapter items, not counting date tiles and cloud albums.
     */
    protected int _reCorrectPositionFromPhoto(Photo photo){
        int newPosition = 0;
        int countAlbum = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int countPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

        // Counts every item, then takes one back for each header, cloud folder and the match
        // itself. Example: header, A, header, B while looking for B gives 1, B's index in the URL
        // list. A photo not found gives the number of URL-bearing items.
        for(int i = countAlbum; i < countPhotos + countAlbum; i ++) {
            newPosition ++;
            Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if(item != null) {
                if(!item.isDateTile) {
                    if(item.from == Source.Local) {
                        if(item.path.compareToIgnoreCase(photo.path) == 0) {
                            newPosition --;
                            break;
                        }
                    } else if ((item.from == Source.Dropbox || item.from == Source.GoogleDrive || item.from == Source.OneDrive) &&
                            parentActivity.mixRecycleAdapters.get(source).getItem(i).isAlbum()) {
                        newPosition --;
                    } else if (item.from == Source.Instagram) {
                        if(item.path.equalsIgnoreCase(photo.path)) {
                            newPosition --;
                            break;
                        }
                    } else {
                        if(!TextUtils.isEmpty(item.lowResPath) && item.lowResPath.equalsIgnoreCase(photo.lowResPath)) {
                            newPosition --;
                            break;
                        }
                    }
                } else {
                    newPosition --;
                }
            }
        }

        return newPosition;
    }

    /**
     * Compares the display's width and height; a square display counts as portrait.
     */
    public boolean isLandscape() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        Logger.d("SelectPhotoFragment", "isLandscape--->metrics = (" + screenWidth + ", " + screenHeight + ")");
        if(screenWidth > screenHeight) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setIsCreateNewBook(boolean isNewBook) {
        isCreateNewBook = isNewBook;
    }

    /**
     * In the PhotoBooks app, the premade panel shows for Source.FreePrints or Source.Instagram
     * when the common interface reports premade books for it; the social panel is hidden in both
     * cases.
     */
    protected void updateBanner() {
        if (AppConfig.getAppName() == ProductType.PhotoBooks) {
            if ((source == Source.FreePrints && LibManager.getInstance().getSelectPhotoCommonInterface() != null && LibManager.getInstance().getSelectPhotoCommonInterface().getFreePrintsPremadeCount() > 0) ||
                    (source == Source.Instagram && LibManager.getInstance().getSelectPhotoCommonInterface() != null && LibManager.getInstance().getSelectPhotoCommonInterface().getInstrgamPremadeCount() > 0)) {
                if (m_layout_banner_social != null) {
                    m_layout_banner_social.setVisibility(View.GONE);
                }
                if (m_layout_banner_premade != null) {
                    m_layout_banner_premade.setVisibility(View.VISIBLE);
                }
            } else {
                if (m_layout_banner_social != null) {
                    m_layout_banner_social.setVisibility(View.GONE);
                }
                if (m_layout_banner_premade != null) {
                    m_layout_banner_premade.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void jumpToSelectSocialSite() {
    }

    /**
     * Empty here; the premade banner's see-my-books tap calls it.
     */
    protected void jumpToMyBooksFreeprintsBooks() {
    }

    /**********************************************************************************************************
     ***************************************CALLBACK FUNCTION**************************************************
     **********************************************************************************************************/

    @Override
    public boolean EnableImageView() {

        return false;
    }

    @Override
    public void IMyImageViewScrollPosition(int position) {
    }

    /**
     * Decodes a drawable resource with fresh options and retries on failure.
     */
    public Bitmap loadBitmap(int id) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        return decodeSafeImage(getContext(), id, opt, true);
    }

    protected Bitmap decodeSafeImage(Context context, int id, BitmapFactory.Options opt, boolean safeDecode) {
        Bitmap bmp = null;
        try {
            // A fresh Options has inSampleSize 0, and 0 × 2 stays 0, which the decoder treats as
            // full size; only retries shrink the image, to 2, then 4.
            int count = safeDecode ? 2 : 1;
            opt.inSampleSize *= count;
            bmp = BitmapFactory.decodeResource(getResources(), id, opt);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (safeDecode) {
                // The retry result is returned. Each retry doubles inSampleSize again on the same
                // options object.
                opt.inSampleSize = Math.max(opt.inSampleSize, 1);
                bmp = decodeSafeImage(context, id, opt, true);
            }
        } catch (OutOfMemoryError oex) {
            oex.printStackTrace();
            // System.gc is only a request to free memory before the retry.
            System.gc();
            if (safeDecode) {
                opt.inSampleSize = Math.max(opt.inSampleSize, 1);
                bmp = decodeSafeImage(context, id, opt, true);
            }
        }

        return bmp;
    }

    /**
     * Sets the column count and tile size: landscape uses 8 columns across the long side, portrait
     * 3 or 4 across the short side less one pixel per column. Example: portrait 1080 px wide with
     * 4 columns gives (1080 - 4) / 4 = 269 px.
     */
    private void updateLayout(final int landScapeScreenWidth, final int landScapeScreenHeight) {
        if (mRecyclerView != null && getActivity() != null) {
            int gridItemCount;
            int screenSlide;
            // Orientation comes from the display metrics, not from the width and height passed in.
            if (isLandscape()) {
                longScreenSlide = landScapeScreenWidth;
                shortScreenSlide = landScapeScreenHeight;
                cPreferredThumbCount = 8;
                gridItemCount = cPreferredThumbCount;
                screenSlide = longScreenSlide;
            } else {
                longScreenSlide = landScapeScreenHeight;
                shortScreenSlide = landScapeScreenWidth;
                if(parentActivity.isSelectPhotoV2Mode()) {
                    cPreferredThumbCount = 3;
                } else {
                    cPreferredThumbCount = 4;
                }
                gridItemCount = cPreferredThumbCount;
                screenSlide = shortScreenSlide - gridItemCount + 0;
            }
            mLayoutManager.setSpanCount(gridItemCount);
            // Integer division drops the remainder; the same size is passed as width and height.
            int size = screenSlide / gridItemCount;
            if(parentActivity != null) {
                parentActivity.setPhotoSourceSize(size, size);
            }
            updateEmptyPhotoView();
        }
    }

    /**
     * In landscape with a laid-out grid under 120 dp, or a short side under 120 dp, the info line
     * hides and the title centers; otherwise the title sits above the info line, which shows. A
     * grid of height 0 takes the last branch.
     */
    private void updateEmptyPhotoView() {
        if (mRecyclerView.getHeight() > 0 && (mRecyclerView.getHeight() < CommonUtils.dipToPixels(getContext(), 120.0F) ||
            shortScreenSlide < CommonUtils.dipToPixels(getContext(), 120.0F)) && isLandscape()) {
            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.INVISIBLE);
            }
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rel_titleParams = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rel_titleParams.addRule(RelativeLayout.ABOVE, 0);
                rel_titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rel_titleParams);
            }
        } else if (mRecyclerView.getHeight() >= CommonUtils.dipToPixels(getContext(), 120.0F) && !isLandscape()) {
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rel_titleParams = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rel_titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                rel_titleParams.addRule(RelativeLayout.ABOVE, ResourceIds.IdRes.emptyPhotoViewTxtInfo);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rel_titleParams);
            }
            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        } else {
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rel_titleParams = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rel_titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                rel_titleParams.addRule(RelativeLayout.ABOVE, ResourceIds.IdRes.emptyPhotoViewTxtInfo);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rel_titleParams);
            }

            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs only while the activity is alive, and on the UI thread, where WebView calls must be
     * made.
     */
    private void loadUrlInMainThread(final String url) {
        Activity mainActivity = getActivity();
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl(url);
                }
            });
        }
    }

    /**
     * A true call saves the window's mode once and switches to ADJUST_RESIZE; a false call
     * restores the saved mode only if this fragment changed it. onPause always passes false.
     */
    private void updateParentActivitySoftInputMode(boolean isSetSoftInputMode) {
        if (isSetSoftInputMode) {
            if (getActivity() != null) {

                // -1 means nothing saved, so repeated true calls keep the first saved mode.
                if (lastSoftInputMode < 0) {
                    lastSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
                }
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                hasSetSoftInputMode = true;
            }

        } else {
            // Restore the soft input mode saved before it was changed
            if (getActivity() != null && hasSetSoftInputMode && lastSoftInputMode >= 0) {
                getActivity().getWindow().setSoftInputMode(lastSoftInputMode);
                hasSetSoftInputMode = false;
                lastSoftInputMode = -1;
            }
        }
    }
}

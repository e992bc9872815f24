package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibInterfaces;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.a.FilterSettings;
import com.zalrolix.fplib.event.LocalTabSelectedEvent;
import com.zalrolix.fplib.event.LoggedInContinueFlowEvent;
import com.zalrolix.fplib.a.PhotoEntry;
import com.zalrolix.fplib.event.SelectPhotoBackEvent;
import com.zalrolix.fplib.event.SelectPhotoDoneEvent;
import com.zalrolix.fplib.a.SourceHolder;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.tools.BackgroundTask;
import com.zalrolix.fplib.tools.DefaultHolder;
import com.zalrolix.fplib.tools.NetConnectionChangedReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.picasa.PicasaGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.recentvirtual.RecentVirtualGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator.FPTabPageIndicator;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.IconTitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Observer is implemented so the network receiver's observable can call update() while the
 * fragment is resumed; onResume adds this observer and onPause removes it again.
 */
public class SelectPhotoMainFragment extends FBYBaseFragment implements Observer {
    private static final String TAG = SelectPhotoMainFragment.class.getSimpleName();

    /**
     * Richer callback set, checked with instanceof on the static updater: the top-bar buttons call
     * onBack and onDone, dismiss calls onDone when auto-close is on in V2 mode, and
     * procCameraPhoto calls onCameraPhoto before it posts its bus event.
     */
    public static interface ISelectPhotoListenerV2 extends InternalSelectPhotoUpdater {
        int getMaxPhotoCount();
        void onBack();
        void onDone();

        /**
         * 在使用相机界面拍照成功的回调
         *
         * @param hostId    调用相机的宿主view的ID
         * @param photo     相机拍出来的photo对象
         */
        void onCameraPhoto(int hostId, Photo photo);
    }

    /**
     * When the static updater implements this, tapping an enabled filter title (set up by
     * updateFilterText or the FilterSettings bus event) calls onFilterPickerShow; with any other
     * updater the tap does nothing.
     */
    public static interface IFilterListenerV2 extends ISelectPhotoListenerV2 {
        void onFilterPickerShow();
    }

    /**
     * Host-side hooks the picker calls back into: validation before a photo is added
     * (internalPhotoWillSelect) or before the screen closes (willDismissed), notifications after
     * adds and removals, title text, the preview list that seeds photoDataSource, and the close,
     * cancel, login and next-step hooks.
     */
    public static interface InternalSelectPhotoUpdater {
        void showSaveOrderDialog(SelectPhotoActivity activity);

        String getSelectPhotoTitle(SelectPhotoPicker.PickerMode pickerMode, int count);

        void internalPhotoSelected(View hostView, String albumName, Photo photo, Album la, WDFaceResult result);

        void internalPhotoUnselected(View hostView, String albumName, Photo photo);

        void ProcessingNextOperation(SelectPhotoMainFragment parent);

        SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String albumName, Photo photo);

        SelectPhotoPicker.PhotoWillSelectReturnType willDismissed();

        void dismissed(Activity context);

        void cancelled();

        ArrayList<String> getPreviewList();

        void LaunchLoginViewWithinFlowEvent(Activity activity, Source source);

        boolean enterMultiTilesWorkflow();
    }

    /**
     * Static, so one updater is shared by every instance and outlives any single fragment. When it
     * is null, checkPhotoAddValid answers CAN_SELECT, titles fall back to built-in strings, and
     * several click branches add the id directly with no validation and no callback.
     */
    public static InternalSelectPhotoUpdater internalSelectPhotoUpdater;

    public static void setInternalSelectPhotoUpdater(InternalSelectPhotoUpdater updater) {
        internalSelectPhotoUpdater = updater;
    }

    private DisplayMetrics dmDefault;

    /**
     * Static thumbnail size last passed to setPhotoSourceSize; shared by all instances.
     */
    public static int imageWidth = 0;
    public static int imageHeight = 0;

    /**
     * Set to true on every onResume; nothing in this class sets it back to false.
     */
    public boolean needForceRefresh = false;

    /**
     * Index of the tab whose text reads "google photos", found once in the global-layout pass. It
     * is -1 until then, so the text recolouring in onPageScrolled and _onPageSelected matches no
     * tab before the first layout.
     */
    private int mIndexOfGooglePhoto = -1;

    /**
     * When true, initSource puts Source.RecentPhotos first, which moves every other tab one place
     * to the right; gotoLocalGallery relies on this by jumping to index 1. The flag only shapes
     * the tab list if it is set before onCreateView runs initSource.
     */
    private boolean bRecentMode = false;

    public void setRecentMode(boolean bMode) {
        bRecentMode = bMode;
    }

    public boolean isRecentMode() {
        return bRecentMode;
    }

    /**
     * A date-group select or clear shows the progress dialog only when the group holds at least
     * this many items: a group of 40 shows it, a group of 39 does not.
     */
    public static final int THRESHOLD_SHOW_SELECTALL_DIALOG = 40;

    /**
     * View that launched the picker. It is passed to the updater with each select and unselect,
     * and its id (or -1 when it is null) tags camera photos in procCameraPhoto.
     */
    private View hostView;
    public View getHostView() {
        return hostView;
    }

    public void setHostView(View v) {
        hostView = v;
    }

    /**
     * Current tab position, used as an index into sourceList, fragmentList, ICONS and ICONS_SEL at
     * once. PhotoServicesAdapter.getIconResId reads it to pick the highlighted icon, so each
     * change is followed by mIndicator.notifyDataSetChanged() to redraw the tabs.
     */
    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Pager adapter created in onViewCreated; it hands out the cached pages from fragmentList
     * instead of building new ones each time.
     */
    PhotoServicesAdapter mPhotoServicesAdapter;
    /**
     * Tab order, built once by initSource; once it is non-empty, later initSource calls return at
     * once.
     */
    private Source[] sourceList;
    /**
     * Gallery provider per source, filled by initPhotoSource; a source without a case in its
     * switch maps to null. release() clears the map and sets the field to null.
     */
    public HashMap<Source, IGalleryProvider> providers;
    /**
     * Grid adapters keyed by source, created for a fixed set of sources whatever the tab list
     * holds. The click dialogs look them up by photo.from and by the current tab's source to
     * refresh the right grids.
     */
    public HashMap<Source, PhotoAlbumRecycleViewAdapter> mixRecycleAdapters;

    /**
     * Page per tab, index-aligned with sourceList. initSource reallocates it with the same ten
     * slots, so sourceList must not have more than ten entries.
     */
    private ISelectPhotoInterface[] fragmentList = {null, null, null, null, null, null, null, null, null, null};

    private View rootView;

    private ProgressDialog dlgProgress;

    /**
     * Source of the album to restore. It is set from mLatestAlbum in onViewCreated or by
     * setPreviousSourceLocation, and _setPreviousSourceLocation reads it to pick the tab.
     */
    private Source mLatestSource; // last selected source
    /**
     * Album of the last accepted selection. Each path that closes or leaves the screen saves it
     * under the "LatestAlbum" key together with the current tab's source.
     */
    private Album mLastAlbumPosition;
    private View topBar;
    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvTitle;

    /**
     * Albums reported by the local provider; filled by loadSelectedAlbums.
     */
    private ArrayList<Album> mSelectedAlbums = new ArrayList<>();
    private Album mLatestAlbum = null;

    /**
     * An empty list counts as not loaded, so every call reloads from the local provider until that
     * provider reports at least one album.
     */
    public ArrayList<Album> getSelectedAlbums() {
        if (mSelectedAlbums.size() == 0) {
            loadSelectedAlbums();
        }
        return mSelectedAlbums;
    }

    /**
     * Bound to the thread that constructs the fragment; priceReadyNow posts its delayed close
     * through it.
     */
    private Handler handler = new Handler();
    /**
     * Builds sourceList and the two icon arrays once. The photo-source list from LibManager is
     * used when it has more than one entry and at least one of them matches a known name; names
     * are compared ignoring case and unknown ones are dropped. Otherwise a fixed list is chosen by
     * isSAApp, the app type and bRecentMode. Example: a config of ["local", "Dropbox", "Other"]
     * with bRecentMode on gives RecentPhotos, Local, Dropbox.
     */
    private void initSource() {
        if (sourceList != null && sourceList.length > 0) return;

        ArrayList<Source> loadedSources = null;
        //load source list from config
        JSONArray psJsonArray = LibManager.getInstance().getPhotoSources();
        // Only arrays with more than one entry are read; a one-element array is ignored and the
        // built-in defaults below apply.
        if (psJsonArray != null && psJsonArray.length() > 1) {
            loadedSources = new ArrayList<>();
            for(int i=0; i < psJsonArray.length(); i++) {
                // getString can throw a JSONException; only that entry is skipped and the loop
                // goes on.
                try {
                    String psItem = psJsonArray.getString(i);
                    if (psItem.compareToIgnoreCase("Local") == 0) {
                        loadedSources.add(Source.Local);
                    } else if (psItem.compareToIgnoreCase("Facebook") == 0) {
                        loadedSources.add(Source.Facebook);
                    } else if (psItem.compareToIgnoreCase("Instagram") == 0) {
                        loadedSources.add(Source.Instagram);
                    } else if (psItem.compareToIgnoreCase("Dropbox") == 0) {
                        loadedSources.add(Source.Dropbox);
                    } else if (psItem.compareToIgnoreCase("Picasa") == 0) {
                        loadedSources.add(Source.Picasa);
                    } else if (psItem.compareToIgnoreCase("OneDrive") == 0) {
                        loadedSources.add(Source.OneDrive);
                    } else if (psItem.compareToIgnoreCase("GoogleDrive") == 0) {
                        loadedSources.add(Source.GoogleDrive);
                    } else if (psItem.compareToIgnoreCase("FreePrints") == 0) {
                        loadedSources.add(Source.FreePrints);
                    } else if (psItem.compareToIgnoreCase("SnapFish") == 0) {
                        loadedSources.add(Source.SnapFish);
                    }
                } catch (Exception e) {
                    //ignore single item
                }
            }
        }

        // There was no usable config, or nothing in it matched a known source, so a built-in list
        // is used. Standalone (isSAApp) builds get one of two short lists chosen by app type and
        // never include RecentPhotos; other builds put RecentPhotos first only in recent mode.
        if( (loadedSources == null) || loadedSources.size() < 1) {
            if(LibManager.getInstance().getLibConfig().isSAApp()) {
                if(LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.INK ||
                    LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.POSTGRAM )
                    sourceList = new Source[]{ Source.Local, Source.Facebook, Source.Instagram, Source.Dropbox, Source.GoogleDrive };
                else
                    sourceList = new Source[]{ Source.Local, Source.Facebook, Source.Instagram, Source.FreePrints, Source.Dropbox, Source.GoogleDrive };
            } else {
                if(bRecentMode)
                    sourceList = new Source[]{ Source.RecentPhotos, Source.Local, Source.Facebook, Source.Instagram, Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive };
                else
                    sourceList = new Source[]{ Source.Local, Source.Facebook, Source.Instagram, Source.Dropbox, Source.FreePrints, Source.GoogleDrive, Source.OneDrive };
            }
        } else {
            // The recent tab is put at index 0 in front of a config list, so gotoLocalGallery's
            // jump to index 1 reaches Local only if the config list starts with it.
            if (bRecentMode) {
                loadedSources.add(0, Source.RecentPhotos);
            }

            sourceList = loadedSources.toArray(new Source[0]);
        }

        // init source list fragment
        fragmentList = new ISelectPhotoInterface[fragmentList.length];
        // Each rebuild allocates fresh page slots, dropping any earlier pages, and sizes both icon
        // arrays to the tab count; initPhotoSource fills the slots, and a source with no case
        // below keeps a zero icon id.
        ICONS = new int[sourceList.length];
        ICONS_SEL = new int[sourceList.length];
        for(int i=0; i < sourceList.length; i++) {
            // Each source gets a normal and a selected icon at the same index as its tab.
            switch (sourceList[i]){
                case Facebook:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_facebook;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_facebook_selected;
                    break;
                }
                case Instagram:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_instagram;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_instagram_selected;
                    break;
                }
                case Picasa:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_picasa;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_picasa_selected;
                    break;
                }
                case Local:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_photos;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_photos_selected;
                    break;
                }
                case RecentPhotos:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_recentphotos;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_recentphotos_selected;
                    break;
                }
                case Dropbox:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_dropbox;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_dropbox_selected;
                    break;
                }
                case OneDrive:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_onedrive;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_onedrive_selected;
                    break;
                }
                case FreePrints:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_freeprints;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_freeprints_selected;
                    break;
                }
                case GoogleDrive:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_google_drive;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_google_drive_selected;
                    break;
                }
                case SnapFish:
                {
                    ICONS[i] = ResourceIds.Drawable.ic_snapfish;
                    ICONS_SEL[i] = ResourceIds.Drawable.ic_snapfish_selected;
                    break;
                }
            }
        }

    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    /**
     * Registers the bus handler object here; onDestroy unregisters it. The options menu is
     * requested only when half-screen mode is off, so setHalfScreenSelectMode must be called
     * before this runs to suppress the menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DefaultHolder.getDefault().register(FPLibBusEventHandler);
        if (!isHalfScreenSelectMode()) {
            setHasOptionsMenu(true);
        }
        Logger.d(TAG, "onCreate: "+ this);
    }

    /**
     * Inflates the layout with the photo-selection theme, then builds the sources and the
     * providers. The order matters: initPhotoSource reads ICONS filled by initSource, and
     * loadSelectedAlbums reads the Local provider that initPhotoSource creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView: ");
        // Inflate the layout for this fragment
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), ResourceIds.Style.Theme_VPI_SelectPhotos));
        rootView = themedInflater.inflate(ResourceIds.Layout.fplib_activity_selectphoto, container, false);
        // Reapplies the app language before any strings are loaded into the views.
        if (AppConfig.getLocaleManager() != null) {
            AppConfig.getLocaleManager().RetainCurrentAppLanguage();
        }
        // A failed inflate returns before any source or provider is built.
        if(rootView == null) return null;

        // initialize source list and icons
        initSource();

        topBar = rootView.findViewById(ResourceIds.IdRes.layout_topbar);
        tvLeft = (TextView) rootView.findViewById(ResourceIds.IdRes.TextView_left);
        tvRight = (TextView) rootView.findViewById(ResourceIds.IdRes.TextView_right);
        tvTitle = (TextView) rootView.findViewById(ResourceIds.IdRes.TextView_title);

        // The in-layout top bar and its buttons are used only in V2 mode; in other modes the
        // titles go to the activity instead.
        if (isSelectPhotoV2Mode()) {
            topBar.setVisibility(View.VISIBLE);
            initTopBarButtonListener();
        } else {
            topBar.setVisibility(View.GONE);
        }

        // One progress dialog, shared by showProgress, hideProgress and the select-all and
        // clear-all tasks.
        dlgProgress = new ProgressDialog(getActivity());
        initPhotoSource(savedInstanceState);

        loadSelectedAlbums();
        return rootView;
    }

    AlertDialog cannotselectDialog;
    AlertDialog mLowResolutiondialog;
    /**
     * Wires the pager and the tab indicator, reads the intent extras, loads the preview lists for
     * the picker mode and restores the last album's tab. It runs after onCreateView, so the pages
     * already exist, and the intent flags reach them only through the setters and the arguments
     * added in _onPageSelected.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NonScrollViewPager mPager;

        // The adapter uses the child fragment manager, so its pages are owned by this fragment.
        mPhotoServicesAdapter = new PhotoServicesAdapter(getChildFragmentManager());
        mPager = (NonScrollViewPager) rootView.findViewById(ResourceIds.IdRes.pager);

        mPager.setAdapter(mPhotoServicesAdapter);
        // A page is opaque only when it rests exactly at position 0 or 1. Any page part-way
        // through a swipe, for example at 0.5 or -0.3, is fully transparent, so switching tabs
        // shows no sliding content.
        mPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position < -1) { // [-Infinity,-1)

                    // This page is way off-screen to the left.

                    page.setAlpha(0);

                } else if (position < 0) { // [-1,0)

                    page.setAlpha(0);

                } else if (position == 0) { // [0]

                    page.setAlpha(1);

                } else if (position < 1) { // (0,1)

                    page.setAlpha(0);

                } else if (position == 1) { // [1]

                    page.setAlpha(1);

                } else { // (1,+Infinity]

                    // This page is way off-screen to the right.

                    page.setAlpha(0);

                }
            }
        });

        textViewTip = (TextView) rootView.findViewById(ResourceIds.IdRes.text_tip);

        Intent intent = null;
        if (getActivity() != null) {
            intent = getActivity().getIntent();
        }
        // Intent extras fill only flags that are still at their defaults: singlemode is read only
        // while single-select is off, so an earlier setSingleSelectMode(true) is kept.
        if (intent != null) {
            setNoPNG(intent.getBooleanExtra("noPNG", false));
            setSupportSquarePhoto(intent.getBooleanExtra("isSupportSquarePhoto", true));
            if (!isSingleSelectMode())
                setSingleSelectMode(intent.getBooleanExtra("singlemode", false));
            // A missing tips extra gives null, which hides the tip view.
            setTips(intent.getStringExtra("tips"));
            setIsCreateNewBook(intent.getBooleanExtra("is_createnewbook", false));
        }

        sourceTabLayout = (LinearLayout) rootView.findViewById(ResourceIds.IdRes.sourceTabLayout);
        // The tab bar height comes from a dimension resource and is applied again in
        // onConfigurationChanged.
        setSourceTabLayoutHeight();

        mIndicator = (FPTabPageIndicator)rootView.findViewById(ResourceIds.IdRes.indicator);
        // After the tab strip stops scrolling, this snaps it to a tile edge, using the left
        // position of tile 1 as the tile width. If at most half of the last tile is in view, the
        // tile whose left edge lies within half a tile of the scroll offset is aligned to the
        // left, but only when the distance from it to the middle of the last tile exceeds the
        // window width by at least 10 px. Otherwise the strip scrolls so that the last tile's
        // right edge meets the tab layout's right edge.
        mIndicator.setOnEndScrollListener(new FPTabPageIndicator.OnTabPageEndScrollListener() {
            @Override
            public void onEndScroll(FPTabPageIndicator indicator, int xOffset) {
                int singleTileWidth = indicator.getCurrentLeftPos(1);
                int lastTileLeftPos = indicator.getCurrentLeftPos(ICONS.length - 1);
                int halfTileWidth = singleTileWidth / 2;
                // Example: 100 px tiles, 8 tiles with the last at 700, a strip and window both 360
                // px wide, and offset 250. 360+250-700 = -90, which is at most 50, so this branch
                // runs; tile 2 at 200 is within 50 of 250, the distance (8-2-1)*100+50 = 550
                // exceeds 360 by 190, and the strip snaps to 200.
                if ((indicator.getWidth() + xOffset - lastTileLeftPos) <= halfTileWidth) {
                    for (int i=0; i<ICONS.length; i++) {
                        if (Math.abs(indicator.getCurrentLeftPos(i) - xOffset) <= halfTileWidth) {
                            int scrollXto = (ICONS.length - i - 1) * singleTileWidth + halfTileWidth;

                            DisplayMetrics dm = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // When isLandscape() is true the width is larger than the height, so
                            // the smaller dimension, heightPixels, is taken as the window width
                            // here.
                            int windowwidth = isLandscape() ? dm.heightPixels : dm.widthPixels;

                            if ((scrollXto - windowwidth) >= 10 && getActivity() != null) {
                                final int tileIndex = i;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIndicator.smoothScrollTo(mIndicator.getCurrentLeftPos(tileIndex), 0);
                                    }
                                });
                            }
                            return;
                        }
                    }
                } else {
                    // More than half of the last tile is visible, so the strip scrolls until the
                    // tile's right edge lines up with the tab layout's right edge. Example: last
                    // tile at 700, width 100 and a 360 px layout give 440.
                    final int position = lastTileLeftPos + singleTileWidth - sourceTabLayout.getLayoutParams().width;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIndicator.smoothScrollTo(position, 0);
                            }
                        });
                    }
                }
            }
        });
        // Tapping the tab that is already selected sends that page back to its root view.
        mIndicator.setOnTabReselectedListener(new IconTitlePageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                if (position == selectedIndex) {
                    if (fragmentList[selectedIndex] != null) {
                        fragmentList[selectedIndex].goBackToRoot();
                    }
                }
            }
        });
        // Attaching the pager resets the selection to tab 0. In recent mode with no album to
        // restore, the local tab is selected instead.
        mIndicator.setViewPager(mPager);
        selectedIndex = 0;
        if (bRecentMode) {
            if (mLatestSource == null) {
                gotoLocalGallery();
            }
        }
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i2) {
                // While the strip scrolls onto the tab found in the layout pass, its text turns
                // black, and _onPageSelected gives it its own colour once it is selected. This is
                // skipped for the EASYTILES and PHOTOTILES app types.
                if( (LibManager.getInstance().getLibConfig().getAppType() != com.zalrolix.fplib.AppConfig.AppType.EASYTILES &&
                    LibManager.getInstance().getLibConfig().getAppType() != com.zalrolix.fplib.AppConfig.AppType.PHOTOTILES) &&
                    position == mIndexOfGooglePhoto) {
                    TextView tv = mIndicator.getTextViewByIndex(position);
                    if (tv != null) {
                        tv.setTextColor(getResources().getColor(ResourceIds.ColorRes.clrBlack));
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                _onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // One-shot layout pass: it removes itself first so later layouts do not repeat it, then
        // sizes the tabs now that real widths are known.
        mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                // Unregister the listener.
                if (mIndicator == null) return;

                mIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                boolean isLandscape = isLandscape();

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int windowwidth = dm.widthPixels;
                if (isLandscape) {
                    windowwidth = dm.heightPixels;
                }

                for (int i = 0; i < ICONS.length; i++) {
                    TextView tv = mIndicator.getTextViewByIndex(i);
                    // The first tab whose text is "google photos" gets slightly smaller text, and
                    // its index is kept in mIndexOfGooglePhoto.
                    if (tv != null && tv.getText().toString().equalsIgnoreCase("google photos")) {
                        tv.setTextSize(tv.getTextSize() - 1);
                        mIndexOfGooglePhoto = i;
                        break;
                    }
                }

                // Tile 1's left position stands for one tile's width. A value of zero or less
                // means the tabs are not measured yet, so sizing is skipped.
                int imageView_Width = mIndicator.getCurrentLeftPos(1);
                if (imageView_Width <= 0) {
                    return;
                }
                // The number of whole tiles that fit and the leftover pixels decide the width
                // passed to SetSubTabWidth.
                final int tabCount = windowwidth / imageView_Width;
                int tabCountLast = windowwidth % imageView_Width;

                // If not every tab fits and less than half a tile is left over, the width is
                // chosen so that tabCount and a half tiles fill the window, then scaled by 1.2.
                // Example: window 1080, tile 200, 8 tabs: 5 fit with 80 px left, 1080/5.5 = 196,
                // and 196 times 1.2 gives 235. In every other case the measured width times 1.2 is
                // used, 240 here.
                if (tabCount < ICONS.length && tabCountLast < (imageView_Width/2) ) {
                    double partialScal = 0.5;
                    int newWindow_Width = (int) (windowwidth / ((double) tabCount + partialScal)) ;
                    double defaultScaleWidth = newWindow_Width * 1.2;
                    int defaultScaleWidthInt = (int) defaultScaleWidth;
                    mIndicator.SetSubTabWidth(defaultScaleWidthInt);
                    mIndicator.notifyDataSetChanged();
                } else {
                    double partialScal = 1.2;
                    int defaultScaleWidthInt = (int) (imageView_Width * partialScal);
                    mIndicator.SetSubTabWidth(defaultScaleWidthInt);
                    mIndicator.notifyDataSetChanged();
                }
            }
        });

        // Tab index the activity kept across a configuration change, read as an Integer;
        // getLastSource maps it back to a source.
        if (getActivity() != null && getActivity().getLastCustomNonConfigurationInstance() != null) {
            lastSelectedIndex = (Integer) getActivity().getLastCustomNonConfigurationInstance();
        }

        // 处理PICKER_MODE
        if (pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO
                || pickerMode == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {

            // The plain select modes start from the updater's preview list. photoDataSource then
            // refers to the list that call returned, so later adds and removes act on that list.
            if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater.getPreviewList() != null ) {
                photoDataSource = internalSelectPhotoUpdater.getPreviewList();
            }
        }

        if (pickerMode == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE
                || pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_POP_NODUPLICATE
                || pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES) {
            // The no-duplicate and add-pages modes load the preview list into bookPhotoDataSource
            // instead, where isSelectedPhoto reports its ids as used on another page.
            if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater.getPreviewList() != null ) {
                bookPhotoDataSource = internalSelectPhotoUpdater.getPreviewList();
            }
        }

        // Photo-book apps outside the deals flow replace both lists with data from the book
        // interface; getBookPhotoDataSource also drops ids already in photoDataSource.
        if (LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.PHOTOBOOKS && LibManager.getInstance().getSelectPhotoCommonInterface() != null && !LibManager.getInstance().getSelectPhotoCommonInterface().isMyDealsWorkflow()) {
            bookPhotoDataSource = getBookPhotoDataSource();
            onlinePhotoDataSource = getOnlineBookPhotoDataSource();
        }

        // Restores the album stored by the provider. If setPreviousSourceLocation ran earlier,
        // that album's tab is primed, with DropboxListAll folded into the Dropbox tab because only
        // Dropbox has a tab.
        this.mLastAlbumPosition =  BaseGalleryProvider.getLatestAlbum();
        if (mLatestAlbum != null) {
            mLatestSource = mLatestAlbum.from == Source.DropboxListAll ? Source.Dropbox: mLatestAlbum.from;
            setPreviousSourceLocation(mLatestSource, mLatestAlbum);
        }


    }

    /**
     * Ids picked on this screen, keyed by getDataSourceKeyBySourceType. The title, the menu and
     * the grid borders are all derived from its size and contents.
     */
    private ArrayList<String> photoDataSource = new ArrayList<>();
    /**
     * Ids already used elsewhere in the product; a match shows as OTHER_PAGE_SELECTED and triggers
     * the already-selected prompt.
     */
    private ArrayList<String> bookPhotoDataSource = new ArrayList<>();
    /**
     * Item ids from online data, compared with the ids that isSelectedPhoto derives from each
     * photo.
     */
    private ArrayList<String> onlinePhotoDataSource = new ArrayList<>();

    /**
     * Enables the select-all menu group on older platforms. It is set true after a pick confirmed
     * through the already-selected dialog and by the clear tasks.
     */
    private boolean bEnableSelectAll = false;
    /**
     * Network-change receiver whose observable drives update().
     */
    private NetConnectionChangedReceiver m_connectReceiver = new NetConnectionChangedReceiver();

    /**
     * Handles of running tasks, kept so that a new select-all or clear-all can cancel the previous
     * one and onDestroy can cancel them.
     */
    private AsyncTask<String, Void, Boolean> _asySelectAllTask = null;
    private AsyncTask<String, Void, Boolean> _asySelectAllSameDateTitleTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllSameDateTitleTask = null;

    private int _displaycount = 5;
    private boolean _displayoverflow = false;

    public boolean isbEnableSelectAll() {
        return bEnableSelectAll;
    }

    /**
     * Handles a tab switch. Offline, it shows a network error, records the tab and, 100 ms later,
     * jumps back to the local tab, so remote sources cannot be browsed without a connection.
     * Online, it hides the keyboard on a real change, gives the page the noPNG and square-photo
     * flags if it has no arguments yet, and lets the page refresh. selectedIndex moves here only
     * when the page exists.
     */
    private void _onPageSelected(int i) {
        if (getActivity() == null || getContext() == null) return;

        if (!CommonUtils.isNetworkAvailable(getContext())) {
            SafeToast.makeText(getActivity(), ResourceIds.StringIds.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT
            ).show();
            if (selectedIndex != i) {
                selectedIndex = i;
                mIndicator.notifyDataSetChanged();
            }

            // The jump back runs after a 100 ms delay; any error it throws is logged and dropped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        gotoLocalGallery();
                    } catch (Exception err) {
                        Logger.e(TAG, err.toString());
                    }
                }
            }, 100);

            return;
        }

        if (selectedIndex != i) {
            // The keyboard is hidden only when the selection actually changes.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                CommonUtils.hideSoftKeyboard(getActivity(), view);
            }
        }

        if (fragmentList[i] != null) {
            // Dropbox pages are built as DropBoxSelectPhotoFragment in initPhotoSource and
            // getItem, and all others as SelectPhotoFragment, so the casts here must follow the
            // same rule.
            if (fragmentList[i].getSource() == Source.Dropbox || fragmentList[i].getSource() == Source.DropboxListAll) {
                DropBoxSelectPhotoFragment fragment = (DropBoxSelectPhotoFragment) fragmentList[i];
                // Arguments are set only on a page that has none, so existing arguments are kept.
                if (fragment.getArguments() == null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("noPNG", noPNG);
                    bundle.putBoolean("isSupportSquarePhoto", isSupportSquarePhoto);
                    fragment.setArguments(bundle);
                }
            } else {
                SelectPhotoFragment fragment = (SelectPhotoFragment) fragmentList[i];
                if (fragment.getArguments() == null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("noPNG", noPNG);
                    bundle.putBoolean("isSupportSquarePhoto", isSupportSquarePhoto);
                    fragment.setArguments(bundle);
                }
            }

            // Remote pages refresh through onPageScrolled. The local page rebuilds its grid and
            // sets the top-bar back label: "Albums" while a photo list is open, hidden while the
            // album list shows.
            if (sourceList[i] != Source.Local) {
                fragmentList[i].onPageScrolled();
            } else {
                // In the half-screen activity at full height, a LocalTabSelectedEvent is posted on
                // the bus.
                if (getActivity() instanceof SelectPhotoHalfScreenActivity &&
                        ((SelectPhotoHalfScreenActivity) getActivity()).getSelectPhotoStatus() == SelectPhotoHalfScreenActivity.SELECTPHOTO_STATUS.FULLSCREEN) {
                    DefaultHolder.getDefault().post(new LocalTabSelectedEvent());
                }
                fragmentList[i].setupGridSource(false);

                ViewState state = fragmentList[i].getState();
                if (state == ViewState.PhotoList) {
                    updateTopBarLeftText(LocaleUtils.getString(ResourceIds.StringIds.TXT_ALBUMS));
                } else {
                    updateTopBarLeftText(null);
                }
            }
            selectedIndex = i;
            mIndicator.notifyDataSetChanged();
        }

        // The tab found in the layout pass gets its own text colour once selected, outside the
        // EASYTILES and PHOTOTILES app types.
        if ((LibManager.getInstance().getLibConfig().getAppType() != com.zalrolix.fplib.AppConfig.AppType.EASYTILES &&
                LibManager.getInstance().getLibConfig().getAppType() != com.zalrolix.fplib.AppConfig.AppType.PHOTOTILES) && i == mIndexOfGooglePhoto) {
            TextView tv = mIndicator.getTextViewByIndex(i);
            if (tv != null) {
                tv.setTextColor(getResources().getColor(ResourceIds.ColorRes.google_photo_source_color));
            }
        }

        if (getActivity() != null) {
            // Platforms older than HONEYCOMB use the support call, and newer ones rebuild the menu
            // directly. The same split repeats wherever this class refreshes the menu.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                getActivity().supportInvalidateOptionsMenu();
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private double getDeviceDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Adjusts the overflow button's margins at most once, guarded by _layoutVerifyed. The screen
     * width left over after whole tiles picks the change: no leftover, or one wider than the
     * button, adds 7 (6 below 540 px width) to each margin; a smaller leftover subtracts 7; the
     * sum is then multiplied by density. Example: margin 4, density 2, a 1080 px screen with no
     * leftover: (4+7)*2 = 22.
     */
    private void refreshSourceTabOverflowMenu() {
        FPTabPageIndicator mIndicator = (FPTabPageIndicator) rootView.findViewById(ResourceIds.IdRes.indicator);

        if (mIndicator == null)
            return;
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int offset = 0;
        _displayoverflow = false;
        int imageView_Width = mIndicator.getImageViewWidth(0);
        // A zero tile width means the indicator is not measured yet; returning here also avoids a
        // modulo by zero.
        if (imageView_Width == 0) {
            return;
        }
        offset = dm.widthPixels % imageView_Width;
        ImageButton imgBtnOverFlow = (ImageButton) rootView.findViewById(ResourceIds.IdRes.indicator_overflow);
        double lastdensity = getDeviceDensity();
        if (offset == 0 && imgBtnOverFlow != null && !_layoutVerifyed) {
            _layoutVerifyed = true;
            ViewGroup.LayoutParams param = imgBtnOverFlow.getLayoutParams();
            LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) param;
            if (dm.widthPixels >= 540) {
                llParam.leftMargin = (int) ((llParam.leftMargin + 7) * lastdensity);
                llParam.rightMargin = (int) ((llParam.rightMargin + 7) * lastdensity);
            } else {
                llParam.leftMargin = (int) ((llParam.leftMargin + 6) * lastdensity);
                llParam.rightMargin = (int) ((llParam.rightMargin + 6) * lastdensity);
            }
            imgBtnOverFlow.setLayoutParams(llParam);
        } else if (imgBtnOverFlow != null && offset > imgBtnOverFlow.getWidth() && !_layoutVerifyed) {
            _layoutVerifyed = true;
            Logger.d("offset bigger", String.valueOf(offset));
            ViewGroup.LayoutParams param = imgBtnOverFlow.getLayoutParams();
            LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) param;
            if (dm.widthPixels >= 540) {
                llParam.leftMargin = (int) ((llParam.leftMargin + 7) * lastdensity);
                llParam.rightMargin = (int) ((llParam.rightMargin + 7) * lastdensity);
            } else {
                llParam.leftMargin = (int) ((llParam.leftMargin + 6) * lastdensity);
                llParam.rightMargin = (int) ((llParam.rightMargin + 6) * lastdensity);
            }
        } else if (imgBtnOverFlow != null && !_layoutVerifyed) {
            _layoutVerifyed = true;
            ViewGroup.LayoutParams param = imgBtnOverFlow.getLayoutParams();
            LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) param;
            llParam.leftMargin = (int) ((llParam.leftMargin - 7) * lastdensity);
            llParam.rightMargin = (int) ((llParam.rightMargin - 7) * lastdensity);
            imgBtnOverFlow.setLayoutParams(llParam);
            Logger.d("offset smaller", String.valueOf(offset));
        }
        return;

    }

    /**
     * Any failure here, such as a missing tab layout or layout params of another type, is ignored.
     */
    private void setSourceTabLayoutHeight(){
        try{
            LinearLayout.LayoutParams sourceTabLayoutParams = (LinearLayout.LayoutParams) sourceTabLayout.getLayoutParams();
            sourceTabLayoutParams.height = getResources().getDimensionPixelSize(ResourceIds.Dimen.photo_source_tab_bar_height);
            sourceTabLayout.setLayoutParams(sourceTabLayoutParams);
        }catch (Exception e){}
    }
    /**
     * Request 101 reports a login result to the current page; request 3 is handed to the Google
     * Drive provider when one exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                fragmentList[selectedIndex].loginSuccess();
            } else {
                fragmentList[selectedIndex].loginFailed();
            }
        }
        if (requestCode == 3) {
            GoogleDriveGalleryProvider gdp = (GoogleDriveGalleryProvider) providers.get(Source.GoogleDrive);
            if (gdp != null) {
                gdp.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Selects the local tab by a fixed position, 1 in recent mode and 0 otherwise, so it reaches
     * Local only when sourceList puts Local first or right after RecentPhotos.
     */
    public void gotoLocalGallery() {
        final NonScrollViewPager mPager = (NonScrollViewPager) rootView.findViewById(ResourceIds.IdRes.pager);
        if (bRecentMode) {
            selectedIndex = 1;
            mIndicator.setCurrentItem(1);
            mIndicator.notifyDataSetChanged();
        } else {
            selectedIndex = 0;
            mIndicator.setCurrentItem(0);
            mIndicator.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                getActivity().supportInvalidateOptionsMenu();
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Stores the album to restore and tells the local page, the recent page in recent mode, and
     * then the first page whose source matches. A Local source therefore reaches the local page
     * twice. The pages must already exist, so this has to run after initPhotoSource.
     */
    public void setPreviousSourceLocation(Source source, Album la) {
        mLatestAlbum = la;
        mLatestSource = source;
        for(int i=0; i < sourceList.length; i++) {
            if(sourceList[i] == Source.Local) {
                fragmentList[i].setPreviousSourceLocation(source, la);
            } else if(sourceList[i] == Source.RecentPhotos && bRecentMode) {
                fragmentList[i].setPreviousSourceLocation(source, la);
            }
        }
        //identify and setAllPreviousSource
        for(int i=0; i < sourceList.length; i++) {
            if(sourceList[i] == source) {
                fragmentList[i].setPreviousSourceLocation(source, la);
                break;
            }
        }
    }

    /**
     * Moves the indicator to the tab of mLatestSource, mapping DropboxListAll to Dropbox. When no
     * tab matches, the selection is left as it is.
     */
    public void _setPreviousSourceLocation() {
        Source sourceType = mLatestSource;
        if(sourceType == Source.DropboxListAll)
            sourceType = Source.Dropbox;

        int index;
        for(index=0; index < sourceList.length; index++) {
            if(sourceList[index] == sourceType)
                break;
        }
        if (index >= sourceList.length)
            return;
        selectedIndex = index;
        mIndicator.setCurrentItem(index);
        mIndicator.notifyDataSetChanged();
    }

    public Album getLastAlbumPosition() {
        return mLastAlbumPosition;
    }

    public void setLatestPosition(Album mLastAlbumPosition) {
        this.mLastAlbumPosition = mLastAlbumPosition;
    }

    /**
     * Errors from showing the dialog, such as a window that is already gone or a dialog not yet
     * created, are logged instead of thrown.
     */
    public void showProgress(String title, String msg) {
        try {
            // show a progress
            dlgProgress.setTitle(title);
            dlgProgress.setMessage(msg);
            dlgProgress.show();
        } catch (Exception err) {
            Logger.e(TAG, err.toString());
        }
    }

    public void hideProgress() {
        try {
            if (dlgProgress != null) {
                dlgProgress.dismiss();
            }
        } catch (Exception err) {
            Logger.e(TAG, err.toString());
        }
    }

    /**
     * Sets the screen title from the number of picked ids. Photo-book apps outside half-screen
     * mode show a select-photo text for zero, a one-photo text for one and a counted text
     * otherwise. Other apps ask the updater first; if it returns empty text, zero picks, single
     * mode or V2 mode get the plain title, and other cases get the one-photo or counted text.
     * Example: three picks with no updater text give TXT_SELECT_COUNT_TITLE formatted with 3.
     */
    public void updateTitleText() {
        try {
            if(LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.PHOTOBOOKS) {
                if (halfScreenMode) return;
                int count = getPhotoDataSource().size();
                if (count == 0) {
                    if (getActivity() != null) {
                        if (singleMode) {
                            if(enterMultiTilesWorkflow()) {
                                getActivity().setTitle(LocaleUtils.getString(ResourceIds.StringIds.TXT_SELECT_PHOTO));
                            } else {
                                getActivity().setTitle(LocaleUtils.getString(ResourceIds.StringIds.TXT_SELECT_PHOTO));
                            }
                        } else {
                            if (isSelectPhotoAddPagesMode()) {
                                getActivity().setTitle(LocaleUtils.getString(ResourceIds.StringIds.TXT_SELECT_PHOTO));
                            } else {
                                getActivity().setTitle(ResourceIds.StringIds.TXT_SELECT_PHOTOS_TITLE);
                            }
                        }
                    }
                } else {
                    String title;
                    if (count == 1) {
                        title = String.format(getString(ResourceIds.StringIds.TXT_SELECT_ONEPHOTO_TITLE), count);
                    } else {
                        title = String.format(getString(ResourceIds.StringIds.TXT_SELECT_COUNT_TITLE), count);
                    }
                    if (getActivity() != null) {
                        getActivity().setTitle(title);
                    }
                }
            }
            else
            {
                int count = getPhotoDataSource().size();
                String tmpTitle = "";
                if (internalSelectPhotoUpdater != null) {
                    // 调用外部的title定义方法
                    tmpTitle = internalSelectPhotoUpdater.getSelectPhotoTitle(pickerMode, count);
                }
                if (TextUtils.isEmpty(tmpTitle)) {
                    if (count == 0 || singleMode || isSelectPhotoV2Mode()) {
                        tmpTitle = LocaleUtils.getString(ResourceIds.StringIds.TXT_SELECT_PHOTOS_TITLE);
                    } else {
                        if (count == 1) {
                            tmpTitle = String.format(getString(ResourceIds.StringIds.TXT_SELECT_ONEPHOTO_TITLE), count);
                        } else {
                            tmpTitle = String.format(getString(ResourceIds.StringIds.TXT_SELECT_COUNT_TITLE), count);
                        }
                    }
                }
                // V2 mode writes into the in-layout title; other modes set the activity title.
                if (isSelectPhotoV2Mode()) {
                    updateTopBarTitle(tmpTitle);
                } else {
                    if (getActivity() != null) {
                        getActivity().setTitle(tmpTitle);
                    }
                }
            }
        } catch (Exception err) {
            Logger.e(TAG, err.toString());
        }
    }

    /**
     * Turns a captured image file into a local Photo on the main thread. Its id is the hash of the
     * file name, and its path is the name wrapped in the image loader's file scheme. The V2
     * listener gets the photo first, then a PhotoEntry is posted on the bus with the host view id,
     * or -1 when there is no host view. An empty name does nothing.
     */
    public void procCameraPhoto(final String photoFileName) {
        if (TextUtils.isEmpty(photoFileName))
            return;
        LibManager.getInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                Photo devicePhoto = new Photo();
                devicePhoto.from = Source.Local;
                devicePhoto.id = HashUtils.getStringHash(photoFileName);
                devicePhoto.path = ImageDownloader.Scheme.FILE.wrap(photoFileName);
                int hostId = getHostView() == null ? -1 : getHostView().getId();
                if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater instanceof ISelectPhotoListenerV2) {
                    ((ISelectPhotoListenerV2) internalSelectPhotoUpdater).onCameraPhoto(hostId, devicePhoto);
                }
                DefaultHolder.getDefault().post(new PhotoEntry(devicePhoto, hostId));
            }
        });
    }

    /**
     * Icon resource ids per tab at the same index as sourceList; ICONS_SEL holds the highlighted
     * versions shown for selectedIndex.
     */
    private int[] ICONS;
    private int[] ICONS_SEL;
    private FPTabPageIndicator mIndicator;

    private LinearLayout sourceTabLayout;
    private TextView textViewTip;

    /**
     * Back runs goBackIfNeeded first, and onBack and SelectPhotoBackEvent are sent only when the
     * page did not handle the step itself. Done calls onDone on a V2 listener when there is one
     * and always posts SelectPhotoDoneEvent.
     */
    public void initTopBarButtonListener() {
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goBackIfNeeded()) {
                    if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater instanceof ISelectPhotoListenerV2) {
                        ((ISelectPhotoListenerV2) internalSelectPhotoUpdater).onBack();
                    }
                    DefaultHolder.getDefault().post(new SelectPhotoBackEvent());
                }
            }
        });

        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater instanceof ISelectPhotoListenerV2) {
                    ((ISelectPhotoListenerV2) internalSelectPhotoUpdater).onDone();
                }
                DefaultHolder.getDefault().post(new SelectPhotoDoneEvent());
            }
        });
    }

    /**
     * The view is looked up again on each call. Standalone builds keep the filter label once it is
     * shown and overwrite only other text. Other builds show non-empty text, and make the title
     * invisible while keeping its space when the text is empty.
     */
    public void updateTopBarTitle(String titleString) {
        tvTitle = (TextView) rootView.findViewById(ResourceIds.IdRes.TextView_title);
        if (tvTitle == null) return;

        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            if (!TextUtils.equals(tvTitle.getText().toString(), LocaleUtils.getString(ResourceIds.StringIds.TXT_SELECT_PHOTOS_FILTER))) {
                tvTitle.setText(titleString);
            }
        } else {
            if (!TextUtils.isEmpty(titleString)) {
                tvTitle.setText(titleString);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Turns the title into a filter button for standalone builds other than GIFTS. It is enabled,
     * tinted with the primary colour and opens the filter picker only when at least one photo is
     * picked; otherwise it is grey with no click handler. The existing start drawable is reused if
     * there is one, otherwise the filter icon is loaded, so repeated calls tint the same drawable.
     */
    public void updateFilterText() {
        tvTitle = (TextView) rootView.findViewById(ResourceIds.IdRes.TextView_title);
        if (tvTitle == null) return;

        if (!LibManager.getInstance().getLibConfig().isSAApp()) return;
        if (LibManager.getInstance().getLibConfig().getAppType() == com.zalrolix.fplib.AppConfig.AppType.GIFTS) return;

        Drawable[] drawables = tvTitle.getCompoundDrawablesRelative();
        Drawable filterICN = drawables[0] == null ? ResourcesCompat.getDrawable(getResources(), ResourceIds.Drawable.filters_icn_3x, null) : drawables[0];

        boolean hasPhotos = getPhotoDataSource().size() >= 1;

        tvTitle.setTypeface(Typeface.DEFAULT);
        tvTitle.setEnabled(hasPhotos);
        tvTitle.setText(LocaleUtils.getString(ResourceIds.StringIds.TXT_SELECT_PHOTOS_FILTER));

        if (hasPhotos) {
            tvTitle.setOnClickListener(v -> {
                if (internalSelectPhotoUpdater instanceof IFilterListenerV2) {
                    ((IFilterListenerV2) internalSelectPhotoUpdater).onFilterPickerShow();
                }
            });

            tvTitle.setCompoundDrawablesWithIntrinsicBounds(filterICN, null, null, null);
            tvTitle.setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
            filterICN.setColorFilter(getResources().getColor(ResourceIds.ColorRes.colorPrimary), PorterDuff.Mode.SRC_IN);
        } else {
            tvTitle.setOnClickListener(null);
            tvTitle.setTextColor(getResources().getColor(ResourceIds.ColorRes.selectphoto_title_gray));
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(filterICN, null, null, null);
            filterICN.setColorFilter(getResources().getColor(ResourceIds.ColorRes.selectphoto_title_gray), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty text hides the left button as INVISIBLE, so the title keeps its place.
     */
    public void updateTopBarLeftText(String titleString) {
        tvLeft = (TextView) rootView.findViewById(ResourceIds.IdRes.TextView_left);
        if (tvLeft == null) return;

        if (!TextUtils.isEmpty(titleString)) {
            tvLeft.setText(titleString);
            tvLeft.setVisibility(View.VISIBLE);
        } else {
            tvLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rule as the left button: empty text hides it but keeps its space.
     */
    public void updateTopBarRightText(String titleString) {
        tvRight = (TextView) rootView.findViewById(ResourceIds.IdRes.TextView_right);
        if (tvRight == null) return;

        if (!TextUtils.isEmpty(titleString)) {
            tvRight.setText(titleString);
            tvRight.setVisibility(View.VISIBLE);
        } else {
            tvRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Serves the tab pages from fragmentList, creating and caching a page only when its slot is
     * empty, and gives the indicator each tab's title and icon.
     */
    class PhotoServicesAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        public PhotoServicesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // Positions wrap around the tab count, so position 9 with 7 tabs reads tab 2.
                position = position  % sourceList.length;
                Source source = sourceList[position];

                ISelectPhotoInterface spi = fragmentList[position];
                if (spi == null) {
                    // Dropbox gets its own page type and every other source uses
                    // SelectPhotoFragment, matching initPhotoSource.
                    if (source == Source.Dropbox) {
                        spi = DropBoxSelectPhotoFragment.newDropboxInstance(SelectPhotoMainFragment.this, source, dmDefault, noPNG, isSupportSquarePhoto);
                        ((DropBoxSelectPhotoFragment) spi).parentActivity = SelectPhotoMainFragment.this;
                    } else {
                        spi = SelectPhotoFragment.newInstance(SelectPhotoMainFragment.this, source, dmDefault, noPNG, isSupportSquarePhoto);
                        ((SelectPhotoFragment) spi).parentActivity = SelectPhotoMainFragment.this;
                    }
                    fragmentList[position] = spi;
                }
                if (source == Source.Dropbox) {
                    return (DropBoxSelectPhotoFragment) spi;
                } else {
                    return (SelectPhotoFragment) spi;
                }
            } catch (Exception e) {
                // Any failure yields an empty placeholder Fragment instead of breaking the pager.
                e.printStackTrace();
            }
            return new Fragment();
        }

        @Override
        public int getCount() {
            // Reports zero tabs until initSource has built the list.
            if (sourceList != null) {
                return sourceList.length;
            } else {
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The two built-in titles are shown localized; any other source shows its title
            // unchanged.
            if (sourceList[position].getTitle().equalsIgnoreCase("Photos")) {
                return getString(ResourceIds.StringIds.TXT_PHOTOS);
            } else if (sourceList[position].getTitle().equalsIgnoreCase("Recent")) {
                return getString(ResourceIds.StringIds.TXT_RECENT_PHOTOS);
            } else {
                return sourceList[position].getTitle();
            }
        }

        @Override
        public int getIconResId(int index) {
            // The icon depends on selectedIndex, so a change only shows on screen after the
            // indicator is told to redraw.
            if (selectedIndex == index) {
                return ICONS_SEL[index %ICONS.length];
            } else {
                return ICONS[index % ICONS.length];
            }
        }


    }

    /**
     * Set once the overflow margins have been adjusted, so refreshSourceTabOverflowMenu changes
     * them at most once.
     */
    private boolean _layoutVerifyed = false;

    /**
     * Maps an icon resource id to its display title; filled in initPhotoSource.
     */
    public SparseArray<String> _sourceIconTitleMap = new SparseArray<>();

    /**
     * Leaves the picker. Selected albums are saved first, and the menu is refreshed when nothing
     * is picked. The updater may then stop the exit: ASK_CONFIRM_SELECT shows a dialog whose Yes
     * closes the screen, and any other non-selectable answer keeps the screen open. Otherwise the
     * updater hears dismissed and the activity finishes. The latest album is saved last; finish()
     * does not end this method, so that save still runs.
     */
    private void goNextActivity() {
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();

        if (getPhotoDataSource().size() <= 0) {
            if (getActivity() != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }

        if (internalSelectPhotoUpdater != null) {

            SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType = internalSelectPhotoUpdater.willDismissed();
            if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                SelectPhotoMainFragment.showConfirmDialog(selectPhotoErrorType, getActivity(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // dismiss activity
                                if (internalSelectPhotoUpdater != null) {
                                    internalSelectPhotoUpdater.dismissed(getActivity());
                                }
                                getActivity().finish();
                            }
                        }, null);
                return;
            } else if (selectPhotoErrorType != null && !selectPhotoErrorType.isSelectable()) {
                return;
            }
        }

        // dismiss
        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.dismissed(getActivity());
        }

        if (getActivity() != null) {
            getActivity().finish();
        }

        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum", sourceList[selectedIndex]);
    }

    /**
     * Saves all selected albums and the last album with the current tab's source; the home-button
     * back path calls it before backing out.
     */
    public void saveLatestAlbum() {
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum", sourceList[selectedIndex]);
    }

    /**
     * Refreshes state each time the screen returns: it hides a leftover progress dialog, rereads
     * the preview list in the plain select modes, rebuilds the title and menu, and starts
     * listening for network changes, which onPause stops.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume: this = " + this);
        needForceRefresh = true;
        hideProgress();
        if (pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO
                || pickerMode == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {

            if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater.getPreviewList() != null ) {
                photoDataSource = internalSelectPhotoUpdater.getPreviewList();
            }
        }
        updateTitleText();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (m_connectReceiver != null) {
            m_connectReceiver.getObservable().addObserver(this);
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_connectReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }
    }

    public boolean isSingleSelectMode() {
        return singleMode;
    }

    public void setSingleSelectMode(boolean enabled) {
        singleMode = enabled;
    }

    /**
     * Single-pick flag; together with halfScreenMode and pickerMode it decides which branch
     * onPhotoIsClicked takes.
     */
    private boolean singleMode = false;
    private boolean forceEnableSelectMode = true;
    /**
     * Half-screen flag, read in onCreate to decide whether an options menu is requested.
     */
    private boolean halfScreenMode = false;
    /**
     * Lets photo-book apps show Next in single or half-screen mode.
     */
    private boolean isChangeLayout = false;

    public void setForceEnableSelectMode(boolean forceEnable) {
        forceEnableSelectMode = forceEnable;
    }

    public boolean isForceEnableSelectMode() {
        return forceEnableSelectMode;
    }

    public boolean isHalfScreenSelectMode() {
        return halfScreenMode;
    }

    public void setHalfScreenSelectMode(boolean enabled) {
        halfScreenMode = enabled;
    }

    /**
     * Radio mode clears the current album and the last pick before each tap is handled, so every
     * tap starts from an empty album selection.
     */
    private boolean isRadioMode = false;
    /**
     * Gates the two unselect helpers and updatePhotoCountAndSelect.
     */
    private boolean isMultiRadioMode = false;
    private boolean isHideBottomBar = false;
    /**
     * Auto-close dismisses the screen right after a pick in the half-screen multi-pick branch, and
     * makes dismiss post a done event in V2 mode.
     */
    private boolean isAutoClose = false;

    public boolean isRadioMode() {
        return isRadioMode;
    }

    public void setRadioMode(boolean isRadioMode) {
        this.isRadioMode = isRadioMode;
    }

    public boolean isMultiRadioMode() {
        return isMultiRadioMode;
    }

    public void setMultiRadioMode(boolean isMultiRadioMode) {
        this.isMultiRadioMode = isMultiRadioMode;
    }

    public boolean isHideBottomBar() {
        return isHideBottomBar;
    }

    public void setHideBottomBar(boolean isHideBottomBar) {
        this.isHideBottomBar = isHideBottomBar;
    }

    public boolean isAutoClose() {
        return isAutoClose;
    }

    public void setAutoClose(boolean isAutoClose) {
        this.isAutoClose = isAutoClose;
    }

    public boolean isChangeLayout() {
        return isChangeLayout;
    }

    public void setChangeLayout(boolean isChangeLayout) {
        this.isChangeLayout = isChangeLayout;
    }

    /**
     * Unregisters the bus handler and cancels the whole-album select and clear tasks; the
     * date-group tasks are not cancelled here. The image loader is a process-wide singleton, so
     * clearing its memory cache also drops bitmaps cached for other screens.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DefaultHolder.getDefault().unregister(FPLibBusEventHandler);
        Logger.d(TAG, "onDestroy: this = " + this);
        try {
            if (_asyClearAllTask != null) {
                _asyClearAllTask.cancel(true);
            }

            if (_asySelectAllTask != null) {
                _asySelectAllTask.cancel(true);
            }

            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.d(TAG, "onAttach: this = " + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach: this = " + this);
    }

    /**
     * Tears down in a set order. Each provider is released and the map is cleared and set to null;
     * the pages' content observers are unregistered while an activity is still attached; then the
     * page slots and grid adapters are dropped. Because providers is null afterwards,
     * initPhotoSource would build everything again.
     */
    @Override
    protected void release() {
        Logger.d(TAG, "release: this = " + this);
        if (providers != null && !providers.isEmpty()) {
            Iterator i = providers.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry pair = (Map.Entry) i.next();
                IGalleryProvider provider = providers.get(pair.getKey());
                if (provider != null) provider.release();
            }

            providers.clear();
            providers = null;
        }

        Logger.d(TAG, "release() called with: getActivity() " + getActivity());
        if (getActivity() != null) {
            for (int i = 0; i < fragmentList.length; i++) {
                if (fragmentList[i] != null && fragmentList[i].getContentObserver() != null) {
                    getActivity().getContentResolver().unregisterContentObserver(fragmentList[i].getContentObserver());
                }
            }
        }

        if (fragmentList != null) {
            for (int i = 0; i < fragmentList.length; i++) {
                if (fragmentList[i] != null) {
                    fragmentList[i] = null;
                }
            }
        }

        if (mixRecycleAdapters != null) {
            mixRecycleAdapters.clear();
            mixRecycleAdapters = null;
        }
    }

    /**
     * Stops the network listening started in onResume and saves the selected albums.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause: this = " + this);
        if (m_connectReceiver != null) {
            m_connectReceiver.getObservable().deleteObserver(this);
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_connectReceiver);
            }
        }
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
    }

    /**
     * Next with no picks depends on the picker mode. In the no-duplicate and add-pages modes the
     * multi-tiles flow only shows a toast, add-pages cancels and continues, and the rest go back
     * and cancel; other modes show a toast asking for photos. With picks, photo-book apps outside
     * add-pages ask how to sort, passing 2 for by-selection and 1 for by-date, then stop the
     * thumbnail cacher and continue; everything else continues directly.
     */
    public void onNextPressedDefault() {
        if (getPhotoDataSource().size() <= 0) {
            if (pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_POP_NODUPLICATE ||
                    pickerMode == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE ||
                    pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES) {
                if (enterMultiTilesWorkflow()) {
                    SafeToast.makeText(getActivity(), LocaleUtils.getString(ResourceIds.StringIds.select_photos_to_continue), Toast.LENGTH_SHORT).show();
                }
                else if (pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES) {
                    if (internalSelectPhotoUpdater != null) {
                        internalSelectPhotoUpdater.cancelled();
                    }
                    goNextActivity();
                }
                else {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                    if (internalSelectPhotoUpdater != null) {
                        internalSelectPhotoUpdater.cancelled();
                    }
                }
            } else {
                if (AppConfig.getAppName() == ProductType.EasyTitle) {
                    SafeToast.makeText(getActivity(), LocaleUtils.getString(ResourceIds.StringIds.select_photos_to_continue_ET), Toast.LENGTH_SHORT).show();
                } else {
                    SafeToast.makeText(getActivity(), LocaleUtils.getString(ResourceIds.StringIds.select_photos_to_continue), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // ask sort photo
            if (AppConfig.getAppName() == ProductType.PhotoBooks && !isSelectPhotoAddPagesMode()) {
                try {
                    new AlertDialog.Builder(getContext()).setTitle(ResourceIds.StringIds.TXT_SORT)
                            .setMessage(ResourceIds.StringIds.TXT_SORT_DLG_MSG)
                            .setPositiveButton(ResourceIds.StringIds.TXT_BY_BY_SELECTION, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LibInterfaces.PhotoBookInterface pb = LibManager.getInstance().getSelectPhotoPhotoBookInterface();
                                    if (pb != null) {
                                        pb.sortPhotoByWhat(2);
                                    }
                                    DropboxThumbnailCacher.sharedController().ShutDown();
                                    goNextActivity();
                                }
                            })
                            .setNegativeButton(ResourceIds.StringIds.TXT_BY_DATE, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LibInterfaces.PhotoBookInterface pb = LibManager.getInstance().getSelectPhotoPhotoBookInterface();
                                    if (pb != null) {
                                        pb.sortPhotoByWhat(1);
                                    }
                                    DropboxThumbnailCacher.sharedController().ShutDown();
                                    goNextActivity();
                                }
                            })
                            .create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                goNextActivity();
            }
        }
    }

    /**
     * Logs the two analytics events first. Photo-book apps then use the default handling. Other
     * apps hand off to the updater's ProcessingNextOperation even when nothing is picked, after
     * showing a toast; without an updater the default handling runs.
     */
    public void onNextPressed() {
        if (LibManager.getInstance().getAmplitudeInterface() != null) {
            LibManager.getInstance().getAmplitudeInterface().photoSelectionScreenNextButtonTapped();
            LibManager.getInstance().getAmplitudeInterface().photoSelectionPhotosConfirmed();
        }

        if (AppConfig.getAppName() == ProductType.PhotoBooks) {
            onNextPressedDefault();
        } else {
            if (internalSelectPhotoUpdater != null) {
				int selectPhotocount = getPhotoDataSource().size();
                if (selectPhotocount <= 0) {
                    SafeToast.makeText(getActivity(), LocaleUtils.getString(ResourceIds.StringIds.select_photos_to_continue), Toast.LENGTH_SHORT).show();
                }
                // do like done click
                internalSelectPhotoUpdater.ProcessingNextOperation(this);
            } else {

                onNextPressedDefault();
            }
        }

    }

    /**
     * Forwards the tap only when the updater also implements SkipListener.
     */
    public void skipClick(){
        if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater instanceof LibInterfaces.SkipListener) {
            ((LibInterfaces.SkipListener)internalSelectPhotoUpdater).skipClick();
        }
    }

    /**
     * After 300 ms on the handler's thread, hides the progress dialog, stops the thumbnail cacher
     * and leaves the picker.
     */
    public void priceReadyNow() {

        try {
            final Runnable r = new Runnable() {
                public void run() {
                    hideProgress();
                    DropboxThumbnailCacher.sharedController().ShutDown();
                    goNextActivity();
                }
            };
            handler.postDelayed(r, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when selectedIndex is outside the page array.
     */
    public Album getCurrentAlbum() {
        if (selectedIndex > -1 && selectedIndex < fragmentList.length)
            return fragmentList[selectedIndex].getCurrentAlbum();
        else
            return null;
    }

    /**
     * Returns true when the caller should go on with its own back handling: when there is no page
     * (the activity also backs out and the updater is cancelled), when the page did not take the
     * back step (the updater is cancelled), or on any error. Returns false when the page moved
     * back within itself.
     */
    public boolean goBackIfNeeded() {
        boolean ret = false;
        try {
            ISelectPhotoInterface spi = fragmentList[selectedIndex];
            if (spi == null) {
                getActivity().onBackPressed();
                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.cancelled();
                }
            } else {
                ret = spi.goBackIfNeeded();
                if (!ret && internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.cancelled();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return !ret;
    }

    /**
     * Menu item id for live chat, matched in onOptionsItemSelected.
     */
    private final static int ACTIONID_LIVECHAT = 10001;

    /**
     * Builds the menu by product type. Item ids are the string resource ids of their titles, and
     * onOptionsItemSelected compares against the same ids. Live chat appears in non-standalone
     * builds except the one app type excluded in the check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        boolean supportLiveChat = (!LibManager.getInstance().getLibConfig().isSAApp() && (LibManager.getInstance().getLibConfig().getAppType() != com.zalrolix.fplib.AppConfig.AppType.FREEPRINTS));
        if (supportLiveChat) {
            menu.add(Menu.NONE, ACTIONID_LIVECHAT, Menu.NONE, null)
                    .setIcon(ResourceIds.Drawable.ic_help_livechat)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (AppConfig.getAppName() == ProductType.PhotoBooks) {
            // Add-pages mode offers Skip when nothing is picked and Done otherwise.
            if (isSelectPhotoAddPagesMode()) {
                if (getPhotoDataSource().size() == 0) {
                    menu.add(0, ResourceIds.StringIds.TXT_SKIP, 0, ResourceIds.StringIds.TXT_SKIP).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(0, ResourceIds.StringIds.TXT_DONE, 0, ResourceIds.StringIds.TXT_DONE).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

            } else {
                // Next shows in full-screen multi-pick, or in single or half-screen mode when
                // isChangeLayout is set; && binds before || in this condition.
                if (!isSingleSelectMode() && !isHalfScreenSelectMode()
                        || (isSingleSelectMode() || isHalfScreenSelectMode()) && isChangeLayout) {
                    MenuItem nextItem = menu.add(0, ResourceIds.StringIds.navigate_next, 0, ResourceIds.StringIds.navigate_next);
                    nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }

            boolean containsFullScreenPreviewItem = false;

            for (int i = 0; i < menu.size(); i++) {
                int id = menu.getItem(i).getItemId();
                if (id == ResourceIds.StringIds.TXT_FULLSCREEN_PREVIEW) {
                    containsFullScreenPreviewItem = true;
                }
            }
            // Without a current page the select-all state cannot be read, so the menu is finished
            // here.
            if (fragmentList[selectedIndex] == null) {
                return;
            }
            if (!bEnableSelectAll || !fragmentList[selectedIndex].IsCurAlbumExistPhotos() || isHalfScreenSelectMode() || isSingleSelectMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                } else {
                    if (containsFullScreenPreviewItem)
                        menu.setGroupEnabled(3, false);
                }
            }


            // Single-pick, half-screen and single no-duplicate modes have no select-all;
            // half-screen mode also hides Next.
            if (isSingleSelectMode() || isHalfScreenSelectMode() || isSingleNoDuplicateSelectMode()) {

                if (isHalfScreenSelectMode()) {
                    final MenuItem item = menu.findItem(ResourceIds.StringIds.navigate_next);
                    if (item != null) {
                        item.setVisible(false);
                    }
                }
                super.onCreateOptionsMenu(menu, inflater);
                return;
            }

            boolean isCurAlbumAllSelected = false;
            if (fragmentList[selectedIndex] != null) {
                isCurAlbumAllSelected = fragmentList[selectedIndex]
                        .IsCurAlbumAllSelected();
            }
            // This reduces to: the current album is fully picked, or select-all is off. The
            // select-all group (1) is enabled only when neither holds, for example select-all on
            // and the album partly picked. The group logic runs only below HONEYCOMB.
            boolean bStringOneEqualSelectAll = (isCurAlbumAllSelected && bEnableSelectAll) || (isCurAlbumAllSelected) || !bEnableSelectAll;
            boolean bStringTwoEqualSelectAll = bStringOneEqualSelectAll ? false : true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                int itemId_select_all;
                for (int i = 0; i < menu.size(); i++) {
                    itemId_select_all = menu.getItem(i).getItemId();
                    if (itemId_select_all == ResourceIds.StringIds.TXT_SELECT_ALL) {
                        break;
                    }
                }


                boolean containCurItem_DeleteAll = false;
                int itemId_Delete_all;
                for (int i = 0; i < menu.size(); i++) {
                    itemId_Delete_all = menu.getItem(i).getItemId();
                    if (itemId_Delete_all == ResourceIds.StringIds.TXT_DELETE_ALL) {
                        containCurItem_DeleteAll = true;
                    }
                }

                if (!containCurItem_DeleteAll)
                    containCurItem_DeleteAll = true;

                int groupId_select_all = 1;
                if (bStringTwoEqualSelectAll) {
                    if (menu != null)
                        menu.setGroupEnabled(groupId_select_all, true);
                } else {
                    if (menu != null)
                        menu.setGroupEnabled(groupId_select_all, false);
                }

                int groupId_clear_all = 2;
                if (containCurItem_DeleteAll && menu != null) {
                    menu.setGroupEnabled(groupId_clear_all, false);
                }
            }

        } else if (AppConfig.getAppName() == ProductType.PhotoTitles || AppConfig.getAppName() == ProductType.EasyTitle || AppConfig.getAppName() == ProductType.FreePrints) {
            // The other listed product types add Done in the multi no-duplicate pop mode and Next
            // otherwise, unless single-select is on.
            if (!isSingleSelectMode()) {
                if (getPickerMode() == SelectPhotoPicker
                        .PickerMode.MODE_SELECTPHOTO_POP_NODUPLICATE) {
                    menu.add(0, ResourceIds.StringIds.TXT_DONE, 0, ResourceIds.StringIds.TXT_DONE).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(0, ResourceIds.StringIds.navigate_next, 0, ResourceIds.StringIds.navigate_next).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void _onNextPressed() {
        onNextPressed();
    }

    public void setSelectAllPhotos() {
        onSelectAllClicked();
    }

    /**
     * Clears one date group of the current album in the background, using a fresh single-thread
     * pool for each call. The progress dialog appears only for groups of at least
     * THRESHOLD_SHOW_SELECTALL_DIALOG items, and the position is passed on to the page.
     */
    public void clearAllSameDateTitlePhotos(String dateTitle, int position) {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        boolean showDialog = fragmentList[selectedIndex].getItemCountSameDateTitle(dateTitle, position) >= THRESHOLD_SHOW_SELECTALL_DIALOG;
        _asyClearAllSameDateTitleTask = new ClearAllDateTitleTask(showDialog, position);
        _asyClearAllSameDateTitleTask.executeOnExecutor(executor, dateTitle);
    }

    /**
     * Cancels any running select-all or clear-all before starting a new clear, so only one
     * whole-album task is tracked at a time.
     */
    public void setClearAllPhotos() {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        if (_asySelectAllTask != null) {
            _asySelectAllTask.cancel(true);
            _asySelectAllTask = null;
        }
        if (_asyClearAllTask != null) {
            _asyClearAllTask.cancel(true);
            _asyClearAllTask = null;
        }
        _asyClearAllTask = new ClearAllTask();
        _asyClearAllTask.executeOnExecutor(executor);
    }

    /**
     * Saves the latest album and the selected albums before any item is handled. Next, Skip and
     * Done all go down the next-step path, with Skip first calling skipClick. Home backs out only
     * when goBackIfNeeded reports that the page did not handle it, and returns that answer; every
     * other item, handled or not, is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum", sourceList[selectedIndex]);
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        int itemId = item.getItemId();
        if (itemId != ResourceIds.StringIds.navigate_next && itemId != ResourceIds.StringIds.TXT_SKIP
                && itemId != ResourceIds.StringIds.TXT_DONE) {
            if (itemId == android.R.id.home) {
                boolean handled = goBackIfNeeded();
                if (handled) {
                    saveLatestAlbum();
                    getActivity().onBackPressed();
                }
                return handled;
            }
            if (itemId == ACTIONID_LIVECHAT && LibManager.getInstance().getCommonInterface() != null) {
                LibManager.getInstance().getCommonInterface()
                        .onLiveChatClicked(getChildFragmentManager(), isSingleSelectMode(), isHalfScreenSelectMode());
            }
        } else {
            if (itemId == ResourceIds.StringIds.TXT_SKIP) {
                skipClick();
            }
            _onNextPressed();
        }
        return true;
    }

    /**
     * Selects one date group; the same threshold rule as clearing decides whether the dialog
     * shows.
     */
    public void onSelectAllSameDateTitle(String dateTitle, int position) {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        boolean showDialog = fragmentList[selectedIndex].getItemCountSameDateTitle(dateTitle, position) >= THRESHOLD_SHOW_SELECTALL_DIALOG;
        _asySelectAllSameDateTitleTask = new SelectAllSameDateTitleTask(showDialog);
        _asySelectAllSameDateTitleTask.executeOnExecutor(executor, dateTitle);
    }

    /**
     * Cancels both whole-album tasks, then runs a new select-all in its own single-thread pool.
     */
    public void onSelectAllClicked() {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        if (_asySelectAllTask != null) {
            _asySelectAllTask.cancel(true);
            _asySelectAllTask = null;
        }
        if (_asyClearAllTask != null) {
            _asyClearAllTask.cancel(true);
            _asyClearAllTask = null;
        }
        _asySelectAllTask = new SelectAllTask();
        _asySelectAllTask.executeOnExecutor(executor);
    }

    /**
     * Only the tab bar height is refreshed here; errors are printed and ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setSourceTabLayoutHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a page and a provider for each tab once; a non-empty providers map makes it return
     * at once. initSource must have run first, because ICONS keys the title map. Each provider is
     * bound to its page, the Facebook provider is also initialised with the activity and the saved
     * state, and the grid adapters are created for a fixed set of sources whatever the tab list
     * holds.
     */
    public void initPhotoSource(Bundle savedInstanceState) {
        if (providers != null && providers.size() > 0) {
            return;
        }
        providers = new HashMap<>();
        if (_sourceIconTitleMap == null) {
            _sourceIconTitleMap = new SparseArray<>();
        }
        for (int i = 0; i < sourceList.length; i++) {
            Source source = sourceList[i];
            // Dropbox tabs get DropBoxSelectPhotoFragment, and their provider takes that type;
            // every other provider casts its page to SelectPhotoFragment.
            if (source == Source.Dropbox) {
                fragmentList[i] = DropBoxSelectPhotoFragment.newDropboxInstance(this, source, dmDefault, noPNG, isSupportSquarePhoto);
            } else {
                fragmentList[i] = SelectPhotoFragment.newInstance(this, source, dmDefault, noPNG, isSupportSquarePhoto);
            }
            BaseGalleryProvider provider = null;
            switch (source) {
                case Local:
                    provider = new LocalGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    // The local title is read through the activity's resources, so an attached
                    // activity is required here.
                    _sourceIconTitleMap.put(ICONS[i], getActivity().getResources().getString(ResourceIds.StringIds.TXT_PHOTOS));
                    break;
                case Instagram:
                    provider = new InstagramGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Instagram");
                    break;
                case Facebook:
                    provider = new FacebookGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    ((FacebookGalleryProvider) provider).init(getActivity(), savedInstanceState);
                    _sourceIconTitleMap.put(ICONS[i], "Facebook");
                    break;
                case Picasa:
                    provider = new PicasaGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Picasa");
                    break;
                case Dropbox:
                    provider = new DropboxGalleryProvider((DropBoxSelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Dropbox");
                    break;
                case OneDrive:
                    provider = new OneDriveGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "OneDrive");
                    break;
                case GoogleDrive:
                    provider = new GoogleDriveGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Google Drive");
                    break;
                case FreePrints:
                    provider = new FreePrintsGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "FreePrints");
                    break;
                case RecentPhotos:
                    provider = new RecentVirtualGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Recent");
                    break;
                case SnapFish:
                    provider = new SnapFishGalleryProvider((SelectPhotoFragment) fragmentList[i]);
                    _sourceIconTitleMap.put(ICONS[i], "Snapfish");
                    break;
                default:
                    break;
            }
            // A source with no case in the switch stores a null provider.
            providers.put(source, provider);
        }

        mixRecycleAdapters = new HashMap<>();
        mixRecycleAdapters.put(Source.Local, new PhotoAlbumRecycleViewAdapter(this, Source.Local));
        mixRecycleAdapters.put(Source.Instagram, new PhotoAlbumRecycleViewAdapter(this, Source.Instagram));
        mixRecycleAdapters.put(Source.Facebook, new PhotoAlbumRecycleViewAdapter(this, Source.Facebook));
        mixRecycleAdapters.put(Source.Picasa, new PhotoAlbumRecycleViewAdapter(this, Source.Picasa));
        mixRecycleAdapters.put(Source.Dropbox, new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox));
        // the list-all view shares the Dropbox adapter type
        mixRecycleAdapters.put(Source.DropboxListAll, new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox));
        mixRecycleAdapters.put(Source.OneDrive, new PhotoAlbumRecycleViewAdapter(this, Source.OneDrive));
        mixRecycleAdapters.put(Source.GoogleDrive, new PhotoAlbumRecycleViewAdapter(this, Source.GoogleDrive));
        mixRecycleAdapters.put(Source.FreePrints, new PhotoAlbumRecycleViewAdapter(this, Source.FreePrints));
        mixRecycleAdapters.put(Source.RecentPhotos, new PhotoAlbumRecycleViewAdapter(this, Source.RecentPhotos));
        mixRecycleAdapters.put(Source.SnapFish, new PhotoAlbumRecycleViewAdapter(this, Source.SnapFish));
    }

    /**
     * Stores the size in the static fields, then passes it to each grid adapter in turn. If one
     * lookup throws a NullPointerException, for example after release, the adapters after it are
     * skipped.
     */
    public void setPhotoSourceSize(int imageWidth, int imageHeight) {
        try {
            SelectPhotoMainFragment.imageWidth = imageWidth;
            SelectPhotoMainFragment.imageHeight = imageHeight;
            mixRecycleAdapters.get(Source.Local).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.Facebook).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.Picasa).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.Instagram).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.Dropbox).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.OneDrive).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.GoogleDrive).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.FreePrints).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.RecentPhotos).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.DropboxListAll).setupImageSize(imageWidth, imageHeight);
            mixRecycleAdapters.get(Source.SnapFish).setupImageSize(imageWidth, imageHeight);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the network receiver's observable. When the network is down, the current page's
     * progress is hidden and, unless that page is the local tab, a long error toast shows. A
     * missing page ends the call early.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (!CommonUtils.isNetworkAvailable(getActivity())) {
                ISelectPhotoInterface spi = fragmentList[selectedIndex];
                if (spi == null) {
                    return;
                }
                spi.hideProgress();
                if (spi.getSource() == Source.Local) {
                    return;
                }
                SafeToast.makeText(getActivity(), ResourceIds.StringIds.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            }
        } catch (Exception err) {
            Logger.e(TAG, err.toString());
        }
    }

    public void setenableSelectAll(boolean bEnable) {
        bEnableSelectAll = bEnable;
    }

    /**
     * Requires a provider for Source.Local in providers and reads the albums it reports.
     */
    private void loadSelectedAlbums() {
        this.mSelectedAlbums = providers.get(Source.Local).getLatestAlums();
    }

    /**
     * Returns null, with a log entry, when selectedIndex is out of range.
     */
    public Source getCurrentSource() {
        try {
            return sourceList[selectedIndex];
        } catch (Exception ex) {
            Logger.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * lastSelectedIndex defaults to 0, so without a saved index this returns the first tab's
     * source.
     */
    public Source getLastSource() {
        try {
            return sourceList[lastSelectedIndex];
        } catch (Exception ex) {
            Logger.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Asks the updater whether the photo may be added, and itself shows the matching dialog for
     * CANNOT_SELECT_DIALOG and FILE_TOO_LARGE; the caller still gets the answer. With no updater
     * the answer is CAN_SELECT.
     */
    public SelectPhotoPicker.PhotoWillSelectReturnType checkPhotoAddValid(String albumName, Photo photo, Activity activity) {
        if (internalSelectPhotoUpdater != null) {
            SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType = internalSelectPhotoUpdater.internalPhotoWillSelect(albumName, photo);
            if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                showCannotSelectDialog(selectPhotoErrorType, activity);
            } else if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.FILE_TOO_LARGE) {
                showFileTooLargeDialog(selectPhotoErrorType, activity);
            }
            return selectPhotoErrorType;
        }

        return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
    }

    /**
     * Never returns null; a missing list is replaced by an empty one.
     */
    public ArrayList<String> getPhotoDataSource() {
        if (photoDataSource == null) {
            photoDataSource = new ArrayList<>();
        }
        return photoDataSource;
    }

    /**
     * Clears the list in place, so a list shared with the updater through getPreviewList empties
     * too, then redraws the current grid, the title and the menu.
     */
    public void clearPhotoDataSource() {
        if (photoDataSource != null)
            photoDataSource.clear();

        if (fragmentList != null) {
            if (selectedIndex > -1) {
                fragmentList[selectedIndex].refreshGrid();
            }
        }

        updateTitleText();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Takes the book interface's list when one is available and removes ids already picked here,
     * changing that list in place. Example: book ids [a, b, c] with [b] picked give [a, c].
     */
    public ArrayList<String> getBookPhotoDataSource() {
        if (LibManager.getInstance().getSelectPhotoPhotoBookInterface() != null) {
            bookPhotoDataSource = LibManager.getInstance().getSelectPhotoPhotoBookInterface().getBookPhotoDataSource();
        }
        for (String base: photoDataSource) {
            if (bookPhotoDataSource.contains(base)) {
                bookPhotoDataSource.remove(base);
            }
        }

        return bookPhotoDataSource;
    }

    public  ArrayList<String> getOnlineBookPhotoDataSource() {
        if (LibManager.getInstance().getSelectPhotoPhotoBookInterface() != null) {
            onlinePhotoDataSource = LibManager.getInstance().getSelectPhotoPhotoBookInterface().getOnlineBookPhotoDataSource();
        }
        return onlinePhotoDataSource;
    }

    /**
     * Returns the text after the last colon, or null when there is no colon, the colon ends the
     * string, or the id is null. Example: "x:y:123.jpg" gives "123.jpg", while "abc:" gives null.
     */
    private String extactItemIdFromOnline(String id){
        if(id != null && id.contains(":") && id.length() > id.lastIndexOf(":")+1)
            return id.substring(id.lastIndexOf(":")+1);
        return null;
    }

    /**
     * The order of checks decides the state: picked here wins over used elsewhere; then the online
     * list is checked by item id; an unmatched photo reports NO_CHANGES in the single-choice modes
     * and NONE_SELECTED otherwise. The online id is the text after the last colon for one source
     * type, and getItemIDByPhoto plus ".jpg" for all others.
     */
    public BorderImageView.BORDER_IMAGE_STATUS isSelectedPhoto(Photo photo) {
        String fKey = getDataSourceKeyBySourceType(photo);
        if (getPhotoDataSource().contains(fKey)) {
            return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
        } else if (bookPhotoDataSource.contains(fKey)){
            return BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
        } else {
            String itemId = (photo.from == Source.FreePrints)? extactItemIdFromOnline(photo.id) :getItemIDByPhoto(photo) + ".jpg";
            if (onlinePhotoDataSource.contains(itemId)) {
                return BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
            } else if (getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE
                    || getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {
                return BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
            }

            return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
    }

    /**
     * Adds the id only if it is absent, but notifies the updater on every call, even for a repeat.
     */
    public void onPhotoSelected(String albumName, Photo photo, Album la, WDFaceResult val) {
        String fKey = getDataSourceKeyBySourceType(photo);

        if (!getPhotoDataSource().contains(fKey))
            getPhotoDataSource().add(fKey);

        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, val);
        }
    }

    /**
     * Returns true, and notifies the updater, only when the id was present and has been removed.
     */
    public boolean onPhotoIsUnselected(String albumName, Photo photo, Album la) {
        String fKey = getDataSourceKeyBySourceType(photo);

        if (getPhotoDataSource().contains(fKey)) {
            getPhotoDataSource().remove(fKey);

            if (internalSelectPhotoUpdater != null) {
                internalSelectPhotoUpdater.internalPhotoUnselected(hostView, albumName, photo);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles a grid tap and returns the border state to draw; dialogs opened here may change the
     * lists later, after this returns. Mode flags pick the branch: full-screen multi-pick; multi
     * no-duplicate with exactly one of single and half-screen; single plus half-screen or single
     * no-duplicate, which closes after face detection; half-screen multi-pick; and plain
     * single-pick. In radio mode the current album and the last pick are cleared first.
     */
    public BorderImageView.BORDER_IMAGE_STATUS onPhotoIsClicked(final String albumName, final Photo photo, final Album la, BorderImageView borderImageView) {
        if (isRadioMode()) {
            fragmentList[selectedIndex].OnClearAllFromCurrentAlbum();
            fragmentList[selectedIndex].OnClearLastSelectPhoto();
        }
        // Full-screen multi-pick, which also covers the no-duplicate pop mode when neither single
        // nor half-screen is on. A tap on a picked photo removes it, except in V2 mode, where taps
        // only add.
        if (!isSingleSelectMode() && !isHalfScreenSelectMode() && !isSingleNoDuplicateSelectMode()) {
            BorderImageView.BORDER_IMAGE_STATUS selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
            if (photo == null) {
                return selectStatus;
            }
            final String fKey = getDataSourceKeyBySourceType(photo);
            if (getPhotoDataSource().contains(fKey) && !isSelectPhotoV2Mode()) {
                getPhotoDataSource().remove(fKey);
                // callback
                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.internalPhotoUnselected(hostView, albumName, photo);
                }

                // After removal the state can still be OTHER_PAGE_SELECTED if the id is also used
                // elsewhere.
                selectStatus = isSelectedPhoto(photo);
            } else {
                // check valid
                if (internalSelectPhotoUpdater != null) {
                    SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType = checkPhotoAddValid(albumName, photo, getActivity());
                    if (selectPhotoErrorType.isSelectable()) {
                        // A photo already used on another page needs confirmation unless the
                        // updater answered COVER_CAN_SELECT; its border stays as it is until Yes
                        // is tapped.
                        if ((selectPhotoErrorType != SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT) && isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            alertAlreadySelectMessage(albumName, photo, la, borderImageView, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPhotoDataSource().add(fKey);
                                    internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);
                                    mLastAlbumPosition = la;
                                    // Refreshes just one cell if the adapter for the photo's
                                    // source knows its position, otherwise the whole grid; the
                                    // current tab's grid is refreshed too when it shows a
                                    // different source.
                                    int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                    if (index != -1) {
                                        mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                                    } else {
                                        mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                    }

                                    if (photo.from != sourceList[selectedIndex]) {
                                        mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                    }

                                    updateTitleAndOptionsMenu();
                                }
                            });
                            selectStatus = isSelectedPhoto(photo);
                        } else {
                            // In the multi-tiles flow each accepted pick moves straight to the
                            // next step, before the updater is told about the selection.
                            getPhotoDataSource().add(fKey);
                            // 如果是有组图的，加完后进入下一步
                            if (enterMultiTilesWorkflow()) {
                                onNextPressed();
                            }
                            selectStatus = (BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED);
                            internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);
                            mLastAlbumPosition = la;
                        }
                    } else if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        // The updater asked for confirmation: Yes adds the photo and refreshes, No
                        // skips the add and goes on to the next step. Meanwhile the tile reports
                        // NO_CHANGES.
                        showConfirmDialog(selectPhotoErrorType, getActivity(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getPhotoDataSource().add(fKey);
                                        mLastAlbumPosition = la;
                                        internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);


                                        int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                        if (index != -1) {
                                            mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                                        } else {
                                            mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                        }

                                        if (photo.from != sourceList[selectedIndex]) {
                                            mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                        }


                                        updateTitleText();
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        onNextPressed();
                                    }
                                });
                        selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                    } else {
                        selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                    }
                } else {
                    // Without an updater the id is added with no validation and no callback.
                    getPhotoDataSource().add(fKey);
                    selectStatus = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                }
            }

            return selectStatus;

            // 处理多选重复
        } else if (isMultipleNoDuplicateMode() && !(isSingleSelectMode() && isHalfScreenSelectMode())) {
            // Reached only when exactly one of single-select and half-screen is on in the multi
            // no-duplicate mode, because the first branch takes every case where neither is on.
            // After validation a tap toggles the pick.
            BorderImageView.BORDER_IMAGE_STATUS selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
            if (photo == null) {
                return selectStatus;
            }
            final String fKey = getDataSourceKeyBySourceType(photo);

            if (internalSelectPhotoUpdater != null) {
                SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType = checkPhotoAddValid(albumName, photo, getActivity());
                if (selectPhotoErrorType.isSelectable()) {
                    // A photo used on another page is confirmed before it is added; NO_CHANGES is
                    // reported until then.
                    if (isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                        alertAlreadySelectMessage(albumName, photo, la, borderImageView, (dialog, which) -> {
                            getPhotoDataSource().add(fKey);
                            internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);
                            mLastAlbumPosition = la;
                            int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                            if (index != -1) {
                                mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                            } else {
                                mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                            }

                            if (photo.from != sourceList[selectedIndex]) {
                                mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                            }

                            updateTitleText();
                        });
                        selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                    } else {
                        if (getPhotoDataSource().contains(fKey)) {
                            getPhotoDataSource().remove(fKey);
                            // callback
                            if (internalSelectPhotoUpdater != null) {
                                internalSelectPhotoUpdater.internalPhotoUnselected(hostView, albumName, photo);
                            }
                            selectStatus = isSelectedPhoto(photo);
                        } else {
                            if (!getPhotoDataSource().contains(fKey)) {
                                getPhotoDataSource().add(fKey);
                            }
                            selectStatus = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                            mLastAlbumPosition = la;
                            internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);
                        }
                    }
                } else if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                    // Yes here only records the id and the album; it does not notify the updater
                    // or refresh the grids.
                    showConfirmDialog(selectPhotoErrorType, getActivity(),
                            (dialog, which) -> {
                                if (!getPhotoDataSource().contains(fKey)) {
                                    getPhotoDataSource().add(fKey);
                                }
                                mLastAlbumPosition = la;
                            }, (dialog, which) -> {
                                dialog.dismiss();
                                onNextPressed();
                            });
                } else if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                    // A blocked pick returns the current state; any other refusal falls through to
                    // NONE_SELECTED.
                    selectStatus = isSelectedPhoto(photo);
                }
            }
            return selectStatus;

        } else {
            // Single-pick flows that close on selection: single plus half-screen, or single
            // no-duplicate. An accepted pick runs face detection, then reports the result to the
            // updater and dismisses the screen.
            if ((isSingleSelectMode() && isHalfScreenSelectMode()) || isSingleNoDuplicateSelectMode()) {
                BorderImageView.BORDER_IMAGE_STATUS selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                final String fKey = getDataSourceKeyBySourceType(photo);
                if (getPhotoDataSource().contains(fKey) && !isSelectPhotoV2Mode()) {
                    getPhotoDataSource().remove(fKey);
                    // callback
                    if (internalSelectPhotoUpdater != null) {
                        internalSelectPhotoUpdater.internalPhotoUnselected(hostView, albumName, photo);
                    }

                    selectStatus = isSelectedPhoto(photo);
                } else if (internalSelectPhotoUpdater != null) {
                    // check valid
                    SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType = checkPhotoAddValid(albumName, photo, getActivity());
                    if (selectPhotoErrorType.isSelectable()) {
                        // The photo is added directly when the updater answered COVER_CAN_SELECT
                        // or the photo is not used elsewhere. PAGE_SELECTED is returned at once,
                        // before face detection finishes, and the grid refresh below is skipped.
                        if ((selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT) || isSelectedPhoto(photo) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            getPhotoDataSource().add(fKey);

                            selectStatus = (BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED);
                            doFaceDetect(photo, la, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                @Override
                                public void onPostFaceDetect(WDFaceResult val) {
                                    if (internalSelectPhotoUpdater != null) {
                                        internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, val);
                                    }
                                    mLastAlbumPosition = la;
                                    dismiss();
                                }
                            });
                            return selectStatus;
                        } else {
                            // An already-used photo is confirmed with the updater's own title and
                            // message when both are given, otherwise with the default prompt.
                            if (!TextUtils.isEmpty(selectPhotoErrorType.dialogMessage) && !TextUtils.isEmpty(selectPhotoErrorType.dialogTitle)) {
                                alertAlreadySelectMessage(selectPhotoErrorType.dialogTitle, selectPhotoErrorType.dialogMessage, albumName, photo, la, borderImageView, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getPhotoDataSource().add(fKey);
                                        doFaceDetect(photo, la, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                            @Override
                                            public void onPostFaceDetect(WDFaceResult val) {
                                                if (internalSelectPhotoUpdater != null) {
                                                    internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, val);
                                                }
                                                mLastAlbumPosition = la;
                                                int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                                if (index != -1) {
                                                    mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                                                } else {
                                                    mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                                }

                                                if (photo.from != sourceList[selectedIndex]) {
                                                    mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                                }

                                                dismiss();
                                            }
                                        });
                                    }
                                });
                            } else {
                                alertAlreadySelectMessage(albumName, photo, la, borderImageView, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getPhotoDataSource().add(fKey);
                                        doFaceDetect(photo, la, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                            @Override
                                            public void onPostFaceDetect(WDFaceResult val) {
                                                if (internalSelectPhotoUpdater != null) {
                                                    internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, val);
                                                }
                                                mLastAlbumPosition = la;
                                                int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                                if (index != -1) {
                                                    mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                                                } else {
                                                    mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                                }

                                                if (photo.from != sourceList[selectedIndex]) {
                                                    mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                                }

                                                dismiss();
                                            }
                                        });

                                    }
                                });
                            }

                            selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                        }
                    } else if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        // Yes adds the photo, runs face detection and notifies the updater,
                        // passing no face result on this path; No moves on to the next step.
                        showConfirmDialog(selectPhotoErrorType, getActivity(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        getPhotoDataSource().add(fKey);
                                        mLastAlbumPosition = la;
                                        doFaceDetect(photo, la, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                                            @Override
                                            public void onPostFaceDetect(WDFaceResult val) {
                                                if (internalSelectPhotoUpdater != null) {
                                                    internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);
                                                }

                                                int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                                if (index != -1) {
                                                    mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                                                } else {
                                                    mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                                }

                                                if (photo.from != sourceList[selectedIndex]) {
                                                    mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                                }

                                                updateTitleText();
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        onNextPressed();
                                    }
                                });
                        selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES;
                    }

                    // Runs after every updater-checked path except the direct add, which returned
                    // above; the removal path and the no-updater path skip it as well.
                    fragmentList[selectedIndex].refreshGrid();

                } else {
                    // No updater: the id is added without validation.
                    getPhotoDataSource().add(fKey);
                    selectStatus = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                }

                return selectStatus;


            } else if (!isSingleSelectMode() && isHalfScreenSelectMode()) {
                // Half-screen multi-pick toggles like full-screen mode but has no multi-tiles
                // step. In radio mode the tab, photo and album of the pick are remembered, and
                // auto-close dismisses the screen right after the pick.
                BorderImageView.BORDER_IMAGE_STATUS selectStatus = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                final String fKey = getDataSourceKeyBySourceType(photo);
                if (getPhotoDataSource().contains(fKey) && !isSelectPhotoV2Mode()) {
                    getPhotoDataSource().remove(fKey);
                    // callback
                    if (internalSelectPhotoUpdater != null) {
                        internalSelectPhotoUpdater.internalPhotoUnselected(hostView, albumName, photo);
                    }

                    selectStatus = isSelectedPhoto(photo);
                } else if (internalSelectPhotoUpdater != null) {
                    // check valid
                    SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType = checkPhotoAddValid(albumName, photo, getActivity());
                    if (selectPhotoErrorType.isSelectable()) {
                        if ((selectPhotoErrorType != SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT) && isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            alertAlreadySelectMessage(albumName, photo, la, borderImageView, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPhotoDataSource().add(fKey);
                                    mLastAlbumPosition = la;
                                    internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);
                                    int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                    if (index != -1) {
                                        mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                                    } else {
                                        mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                    }

                                    if (photo.from != sourceList[selectedIndex]) {
                                        mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                    }

                                    updateTitleAndOptionsMenu();
                                }
                            });
                            selectStatus = isSelectedPhoto(photo);
                        } else {
                            getPhotoDataSource().add(fKey);
                            selectStatus = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                            mLastAlbumPosition = la;
                            internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);
                            if (isRadioMode()) {
                                lastSelectedIndexInRadioMode = selectedIndex;
                                lastSelectedPhotoInRadioMode = photo;
                                lastSelectedAlbumInRadioMode = la;
                            }
                            if (isAutoClose()) {
                                dismiss();
                            }
                        }
                    } else if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        showConfirmDialog(selectPhotoErrorType, getActivity(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getPhotoDataSource().add(fKey);
                                        mLastAlbumPosition = la;
                                        internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, null);

                                        int index = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
                                        if (index != -1) {
                                            mixRecycleAdapters.get(photo.from).notifyItemChanged(index);
                                        } else {
                                            mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                                        }

                                        if (photo.from != sourceList[selectedIndex]) {
                                            mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
                                        }

                                        updateTitleText();
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        onNextPressed();
                                    }
                                });
                        // Confirmation is pending, so the current state is reported.
                        selectStatus = isSelectedPhoto(photo);
                    } else if (selectPhotoErrorType == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                        return isSelectedPhoto(photo);
                    }
                } else {
                    getPhotoDataSource().add(fKey);
                    selectStatus = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                }

                return selectStatus;

            } else {
                // Plain single-pick: an accepted photo is added, face-detected, reported and the
                // screen closed; a refused photo falls through to NONE_SELECTED.
                if (internalSelectPhotoUpdater != null) {
                    final String fKey = getDataSourceKeyBySourceType(photo);

                    SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType = checkPhotoAddValid(albumName, photo, getActivity());
                    if (selectPhotoErrorType.isSelectable()) {
                        getPhotoDataSource().add(fKey);
                        BorderImageView.BORDER_IMAGE_STATUS selectStatus = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;

                        doFaceDetect(photo, la, albumName, internalSelectPhotoUpdater, new FaceDetectListener() {
                            @Override
                            public void onPostFaceDetect(WDFaceResult val) {
                                if (internalSelectPhotoUpdater != null) {
                                    internalSelectPhotoUpdater.internalPhotoSelected(hostView, albumName, photo, la, val);
                                }
                                mLastAlbumPosition = la;
                                dismiss();
                            }
                        });

                        return selectStatus;
                    }
                }else {
                    // Without an updater the screen closes and PAGE_SELECTED is returned without
                    // the id being recorded.
                    dismiss();
                    return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED; // add photo to layout without face detection
                }
            }

        }

        // Reached only when the updater refuses the photo in the plain single-pick path.
        return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
    }


    /**
     * Receives the face result, which may be null.
     */
    private interface FaceDetectListener {
        void onPostFaceDetect(WDFaceResult val);
    }

    /**
     * Looks up a stored face result first. Only on a miss does it show a non-cancellable loading
     * dialog and run the synchronous eye-centre detection in doInBackground. onPostExecute
     * dismisses the dialog if one was shown and the activity is still running, then hands the
     * result, possibly null, to the listener.
     */
    private void doFaceDetect(Photo photo, Album la, String albumName, InternalSelectPhotoUpdater internalSelectPhotoUpdater, FaceDetectListener l) {

        new BackgroundTask() {
            ProgressDialog pb;
            WDFaceResult val;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                val = FaceDetectionManager.getInstance().getFaceFromDB(photo);
                if(val == null) {
                    //show a progress dialog
                    pb = new ProgressDialog(getActivity());
                    pb.setMessage(getString(ResourceIds.StringIds.TXT_LOADING));
                    pb.setCancelable(false);
                    pb.show();
                }
            }

            @Override
            protected void doInBackground() {
                if (val == null)
                    val = FaceDetectionManager.getInstance().getEyeCenterSync(photo);
            }

            @Override
            protected void onPostExecute() {
                if (getActivity() != null && !getActivity().isFinishing() && pb != null)
                    pb.dismiss();
                if (l != null)
                    l.onPostFaceDetect(val);
            }
        }.execute();

    }

    /**
     * Non-cancellable Yes/Cancel prompt with caller-supplied text: Yes runs the listener, and
     * Cancel only closes the prompt. The button colours are set after show() because the buttons
     * do not exist before it.
     */
    private void alertAlreadySelectMessage(String title, String msg, final String albumName, final Photo photo, final Album la, BorderImageView borderImageView, final DialogInterface.OnClickListener onClickListener) {
        if (getActivity() == null)
            return;
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());
        dialog_builder.setCancelable(false);
        dialog_builder.setMessage(msg);
        dialog_builder.setTitle(title);
        dialog_builder
                .setPositiveButton(ResourceIds.StringIds.TXT_YES, onClickListener)
                .setNegativeButton(ResourceIds.StringIds.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog build = dialog_builder.create();
        build.show();
        build.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
        build.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
    }

    /**
     * Same prompt with the built-in already-selected title; the message uses separate wording in
     * the multi-tiles flow. Without an activity nothing is shown.
     */
    private void alertAlreadySelectMessage(final String albumName, final Photo photo, final Album la, BorderImageView borderImageView, final DialogInterface.OnClickListener onClickListener) {
        if (getActivity() == null)
            return;
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());
        dialog_builder.setCancelable(false);
        // already selected
        dialog_builder.setMessage(enterMultiTilesWorkflow() ? ResourceIds.StringIds.TXT_DLG_MESSAGE_ALREADY_SELECTED_MULTI : ResourceIds.StringIds.TXT_DLG_MESSAGE_ALREADY_SELECTED);
        dialog_builder.setTitle(ResourceIds.StringIds.TXT_DLG_TITLE_ALREADY_SELECTED);
        dialog_builder
                .setPositiveButton(ResourceIds.StringIds.TXT_YES, onClickListener)
                .setNegativeButton(ResourceIds.StringIds.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog build = dialog_builder.create();
        build.show();
        build.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
        build.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
    }

    /**
     * Public variant for callers that supply their own context; it uses the single-flow message in
     * every case.
     */
    public void alertAlreadySelectMessageByContext(Context ctx, final DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
        dialog_builder.setCancelable(false);
        // already selected
        dialog_builder.setMessage(ResourceIds.StringIds.TXT_DLG_MESSAGE_ALREADY_SELECTED);
        dialog_builder.setTitle(ResourceIds.StringIds.TXT_DLG_TITLE_ALREADY_SELECTED);
        dialog_builder
                .setPositiveButton(ResourceIds.StringIds.TXT_YES, onClickListener)
                .setNegativeButton(ResourceIds.StringIds.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog build = dialog_builder.create();
        build.show();
        build.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
        build.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
    }
    /**
     * Turns the select-all flag on before rebuilding the menu, so the menu code sees the new
     * value.
     */
    private void updateTitleAndOptionsMenu() {
        setenableSelectAll(true);
        updateTitleText();

        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                getActivity().supportInvalidateOptionsMenu();
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Closes the picker with RESULT_OK, returning the launching intent only in single plus
     * half-screen mode. Outside V2 mode the updater hears dismissed and the activity finishes. In
     * V2 mode nothing finishes here: a done event goes out only with auto-close, and dismissed is
     * sent after the activity block, even when there is no activity.
     */
    public void dismiss() {
        BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum", sourceList[selectedIndex]);
        if (getActivity() != null) {
            if (isSingleSelectMode() && isHalfScreenSelectMode()) {
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
            } else {
                getActivity().setResult(Activity.RESULT_OK);
            }

            if (!isSelectPhotoV2Mode()) {
                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.dismissed(getActivity());
                }

                getActivity().finish();
            } else {
                if (isAutoClose()) {
                    if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater instanceof ISelectPhotoListenerV2) {
                        ((ISelectPhotoListenerV2) internalSelectPhotoUpdater).onDone();
                    }
                    DefaultHolder.getDefault().post(new SelectPhotoDoneEvent());
                }
            }
        }

        if (isSelectPhotoV2Mode() && internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.dismissed(getActivity());
        }
    }

    /**
     * Static so that goNextActivity and the click handlers can share it; postInMainQuery runs the
     * dialog building on the main thread. Yes runs listener1 and No runs listener2, and a null
     * listener just closes the dialog. The title is set only when the answer carries one.
     */
    public static void showConfirmDialog(final SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType, final Activity context,
                                         final DialogInterface.OnClickListener listener1, final DialogInterface.OnClickListener listener2) {

        LibManager.getInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
                if (selectPhotoErrorType.dialogTitle != null) {
                    dialog_builder.setTitle(selectPhotoErrorType.dialogTitle);
                }

                dialog_builder.setMessage(selectPhotoErrorType.dialogMessage);

                dialog_builder.setPositiveButton(context.getString(ResourceIds.StringIds.TXT_YES), listener1);
                dialog_builder.setNegativeButton(context.getString(ResourceIds.StringIds.TXT_NO), listener2);

                AlertDialog build = dialog_builder.create();
                build.show();
                build.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(ResourceIds.ColorRes.colorPrimary));
                build.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(ResourceIds.ColorRes.colorPrimary));
            }
        });
    }

    /**
     * Kept so that a second FILE_TOO_LARGE answer does not stack another dialog while one is
     * showing.
     */
    AlertDialog fileTooLargeDialog;

    /**
     * Shows the too-large message with an OK button, unless the same dialog is already on screen.
     */
    public void showFileTooLargeDialog(final SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType, final Activity context) {
        LibManager.getInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                if (fileTooLargeDialog != null && fileTooLargeDialog.isShowing()) {
                    return;
                }

                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
                if (selectPhotoErrorType.dialogTitle != null) {
                    dialog_builder.setTitle(selectPhotoErrorType.dialogTitle);
                }

                dialog_builder.setMessage(selectPhotoErrorType.dialogMessage);
                dialog_builder.setNegativeButton(getString(ResourceIds.StringIds.TXT_OK), null);

                fileTooLargeDialog = dialog_builder.create();
                fileTooLargeDialog.show();
            }
        });
    }

    /**
     * Same single-dialog rule for CANNOT_SELECT_DIALOG answers, tracked through
     * cannotselectDialog.
     */
    public void showCannotSelectDialog(final SelectPhotoPicker.PhotoWillSelectReturnType selectPhotoErrorType, final Activity context) {
        LibManager.getInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                if (cannotselectDialog != null && cannotselectDialog.isShowing()) {
                    return;
                }

                AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
                if (selectPhotoErrorType.dialogTitle != null) {
                    dialog_builder.setTitle(selectPhotoErrorType.dialogTitle);
                }

                dialog_builder.setMessage(selectPhotoErrorType.dialogMessage);
                dialog_builder.setNegativeButton("OK", null);

                cannotselectDialog = dialog_builder.create();
                cannotselectDialog.show();
            }
        });

    }

    /**
     * Every source keys selections by photo.id, so equal ids from two sources count as the same
     * pick.
     */
    private String getDataSourceKeyBySourceType(Photo photo) {
        return photo.id;
    }

    /**
     * Null hides the tip; any other text, empty text included, is shown.
     */
    public void setTips(String tips) {
        if (textViewTip != null) {
            if (tips != null) {
                textViewTip.setText(tips);
                textViewTip.setVisibility(View.VISIBLE);
            } else {
                textViewTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pushes the flag into the page of each tab, so the pages must already exist.
     */
    public void setIsCreateNewBook(boolean isCreateNewBook) {
        this.isCreateNewBook = isCreateNewBook;
        if (sourceList != null) {
            for (int i = 0; i < sourceList.length; i++) {
                fragmentList[i].setIsCreateNewBook(isCreateNewBook);
            }
        }
    }

    private boolean isCreateNewBook = false;

    public HashMap<Source, IGalleryProvider> getProviders() {
        return this.providers;
    }

    /**
     * Date-group selection is reported only for the Local, Picasa and Dropbox tabs; every other
     * tab returns false.
     */
    public boolean isAllSameDateTileSelected(final String dateTitle) {
        if (fragmentList[selectedIndex].getSource() != Source.Local
                && fragmentList[selectedIndex].getSource() != Source.Picasa
                && fragmentList[selectedIndex].getSource() != Source.Dropbox) {
            return false;
        }

        return fragmentList[selectedIndex].isSameTitleAllSelected(dateTitle);
    }

    /**
     * Landscape here means the display is wider than it is tall.
     */
    public boolean isLandscape() {
        // Here you can get the size!
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        Logger.d("SelectPhotoActivity", "isLandscape--->metrics = (" + width + ", " + height + ")");
        return (width > height);
    }

    /**
     * The three mode checks below each compare pickerMode with a single constant.
     */
    public boolean isSingleNoDuplicateSelectMode() {
        return pickerMode == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE;
    }

    public boolean isMultipleNoDuplicateMode() {
        return pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_POP_NODUPLICATE;
    }

    public boolean isSelectPhotoAddPagesMode() {
        return pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES;
    }

    public SelectPhotoPicker.PickerMode getPickerMode() {
        return pickerMode;
    }

    public void setPickerMode(SelectPhotoPicker.PickerMode pickerMode) {
        this.pickerMode = pickerMode;
    }

    /**
     * Default mode. Set it before onViewCreated, which uses it to choose which preview list to
     * load.
     */
    private SelectPhotoPicker.PickerMode pickerMode = SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO;

    /**
     * Tab, photo and album of the last pick in half-screen radio mode, set by onPhotoIsClicked.
     */
    private int lastSelectedIndexInRadioMode;
    private Photo lastSelectedPhotoInRadioMode;
    private Album lastSelectedAlbumInRadioMode;

    /**
     * Tab index the activity kept across configuration changes; 0 when none was kept.
     */
    private int lastSelectedIndex;

    public int getLastSelectedIndexInRadioMode() {
        return lastSelectedIndexInRadioMode;
    }

    public Photo getLastSelectedPhotoInRadioMode() {
        return lastSelectedPhotoInRadioMode;
    }

    public Album getLastSelectedAlbumInRadioMode() {
        return lastSelectedAlbumInRadioMode;
    }

    public void setLastSelectedAlbumInRadioMode(
            Album lastSelectedAlbumInRadioMode) {
        this.lastSelectedAlbumInRadioMode = lastSelectedAlbumInRadioMode;
    }

    /**
     * Both unselect helpers act only in multi-radio mode and only when the current page exists.
     */
    public void unselectPhotoFromRootAlbum(Photo photo) {
        if (isMultiRadioMode() && fragmentList[selectedIndex] != null) {
            fragmentList[selectedIndex].unselectPhotoFromRootAlbum(photo);
        }
    }

    public void unselectPhotoFromCurrentAlbum(Photo photo) {
        if (isMultiRadioMode() && fragmentList[selectedIndex] != null) {
            fragmentList[selectedIndex].unselectPhotoFromCurrentAlbum(photo);
        }
    }

    /**
     * In multi-radio mode, points photoDataSource at the updater's preview list again.
     */
    public void updatePhotoCountAndSelect() {
        if (isMultiRadioMode) {
            if (internalSelectPhotoUpdater != null && internalSelectPhotoUpdater.getPreviewList() != null ) {
                photoDataSource = internalSelectPhotoUpdater.getPreviewList();
            }
        }
    }

    /**
     * V2 mode is a library-wide setting, not a per-fragment flag.
     */
    public boolean isSelectPhotoV2Mode() {
        return LibManager.getInstance().isSelectPhotoV2Mode();
    }

    /**
     * False when there is no updater.
     */
    public boolean enterMultiTilesWorkflow() {
        if (internalSelectPhotoUpdater != null) {
            return internalSelectPhotoUpdater.enterMultiTilesWorkflow();
        }
        return false;
    }

    /**
     * Passed to each page when it is created and, for pages without arguments, again by
     * _onPageSelected. The intent value arrives in onViewCreated, after initPhotoSource has
     * already created the pages.
     */
    private boolean noPNG = false;

    public boolean isNoPNG() {
        return noPNG;
    }

    public void setNoPNG(boolean noPNG) {
        this.noPNG = noPNG;
    }
    /**
     * Follows the same route as noPNG: it defaults to true and is overridden by the intent extra.
     */
    private boolean isSupportSquarePhoto = true;

    public boolean isSupportSquarePhoto() {
        return isSupportSquarePhoto;
    }

    public void setSupportSquarePhoto(boolean isSupportSquarePhoto) {
        this.isSupportSquarePhoto = isSupportSquarePhoto;
    }

    /**
     * Builds the hashed item id compared against the online list. A null photo gives null, and ids
     * starting with the checked prefix are returned unchanged. Otherwise the hash input is
     * lowResPath for Dropbox sources and path for all others, replaced by the id whenever an id is
     * set for one of the listed cloud sources. Example: a local photo hashes its path.
     */
    public static String getItemIDByPhoto(Photo photo)
    {
        if(photo == null)
            return null;
        if(photo.id != null && photo.id.startsWith("FREEPRINTS"))
            return photo.id;

        String str2Hash = (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) ? photo.lowResPath : photo.path;
        if (!TextUtils.isEmpty(photo.id) && ( photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive || photo.from == Source.FreePrints)) {
            str2Hash = photo.id;
        }
        return HashUtils.getStringHash(str2Hash);
    }

    private void alertLowResolutionMessage(String albumName, Photo photo, Album la, BorderImageView borderImageView) {
    }

    /**
     * Select-all for the current album. The page's selection runs in doInBackground, which
     * AsyncTask runs off the main thread, behind a cancellable dialog whose cancel stops the
     * page's select-all. Afterwards the page's select-all flag, the title and the menu are
     * refreshed; any error at that stage is swallowed.
     */
    private class SelectAllTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            fragmentList[selectedIndex].OnSelectAllFromCurrentAlbum();
            return true;
        }

        @Override
        protected void onPreExecute() {
            showProgress(getString(ResourceIds.StringIds.TXT_TITLE_SELECT_ALL_WAITING),
                    getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(true);
            dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (selectedIndex < fragmentList.length && fragmentList[selectedIndex] != null) {
                        fragmentList[selectedIndex].stopSelectAll(true);
                    }
                    hideProgress();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                fragmentList[selectedIndex].setenableSelectAll(true);
                updateTitleText();
                if (getActivity() != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        getActivity().supportInvalidateOptionsMenu();
                    } else {
                        getActivity().invalidateOptionsMenu();
                    }
                }
                hideProgress();
                super.onPostExecute(result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Select-all for one date group; the dialog and its cancel hook appear only when the group
     * reached the threshold.
     */
    private class SelectAllSameDateTitleTask extends AsyncTask<String, Void, Boolean> {
        private boolean mIsShowProcessingDialog;

        public SelectAllSameDateTitleTask(boolean mIsShowProcessingDialog) {
            this.mIsShowProcessingDialog = mIsShowProcessingDialog;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String dateTitle = params[0];
            fragmentList[selectedIndex].OnSelectAllSameDateTitleFromCurrentAlbum(dateTitle);
            return true;
        }

        @Override
        protected void onPreExecute() {
            if (mIsShowProcessingDialog) {
                showProgress(getString(ResourceIds.StringIds.TXT_TITLE_SELECT_ALL_WAITING),
                        getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
                dlgProgress.setCancelable(true);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (selectedIndex < fragmentList.length && fragmentList[selectedIndex] != null) {
                            fragmentList[selectedIndex].stopSelectAll(true);
                        }
                        hideProgress();
                    }
                });
                super.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                fragmentList[selectedIndex].setenableSelectAll(true);
                // Pages in photo-list state get setBottomBarVisibleOnFlag(false), and pages in
                // other states hide the bottom bar.
                if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
                    fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
                } else {
                    fragmentList[selectedIndex].setBottomBarHide(true);
                }
                updateTitleText();
                if (getActivity() != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        getActivity().supportInvalidateOptionsMenu();
                    } else {
                        getActivity().invalidateOptionsMenu();
                    }
                }
                if (mIsShowProcessingDialog) {
                    hideProgress();
                }
                super.onPostExecute(result);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
        }
    }

    /**
     * Clears the current album's picks behind a non-cancellable dialog and re-enables select-all,
     * then redraws the title, the menu and the bottom bar.
     */
    private class ClearAllTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            System.currentTimeMillis();
            fragmentList[selectedIndex].OnClearAllFromCurrentAlbum();
            setenableSelectAll(true);
            return true;
        }

        @Override
        protected void onPreExecute() {
            showProgress(getString(ResourceIds.StringIds.TXT_TITLE_CLEAR_ALL_WAITING),
                    getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateTitleText();
            if (getActivity() != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    getActivity().invalidateOptionsMenu();
                }
            }
            if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
                fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
            } else {
                fragmentList[selectedIndex].setBottomBarHide(true);
            }
            hideProgress();
            super.onPostExecute(result);
        }
    }

    /**
     * Clears one date group at the given position. The dialog appears only for large groups, and a
     * page not in photo-list state gets false for setBottomBarHide, unlike the whole-album clear.
     */
    private class ClearAllDateTitleTask extends AsyncTask<String, Void, Boolean> {
        private boolean mIsShowProcessingDialog;
        private int mPosition;

        public ClearAllDateTitleTask(boolean mIsShowProcessingDialog, int mPosition) {
            this.mIsShowProcessingDialog = mIsShowProcessingDialog;
            this.mPosition = mPosition;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            System.currentTimeMillis();
            String dateTitle = params[0];
            fragmentList[selectedIndex].OnClearAllSameDateTileFromCurrentAlbum(dateTitle, mPosition);
            setenableSelectAll(true);
            return true;
        }

        @Override
        protected void onPreExecute() {
            if (mIsShowProcessingDialog) {
                showProgress(getString(ResourceIds.StringIds.TXT_TITLE_CLEAR_ALL_WAITING),
                        getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
                dlgProgress.setCancelable(false);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mIsShowProcessingDialog) {
                hideProgress();
            }
            if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
                fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
            } else {
                fragmentList[selectedIndex].setBottomBarHide(false);
            }
            updateTitleText();
            if (getActivity() != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    getActivity().invalidateOptionsMenu();
                }
            }
            super.onPostExecute(result);
        }
    }

    /*
        Event
     */
    private final Object FPLibBusEventHandler = new Object(){
        // The enclosing object is the bus subscriber registered in onCreate and unregistered in
        // onDestroy; the bus finds its @Subscribe methods on this object, not on the fragment. A
        // login completed elsewhere is reported to the current page.
        @Subscribe
        public void onLoggedInContinueFlowEvent(final LoggedInContinueFlowEvent evt) {
            if (fragmentList[selectedIndex] != null) {
                fragmentList[selectedIndex].loginSuccess();
            }
        }
        // Forwards a login request to the updater with the activity from the event's weak
        // reference, which may already have been cleared.
        @Subscribe
        public void onLaunchLoginViewWithinFlowEvent(SourceHolder evt) {
            if(internalSelectPhotoUpdater !=null && evt.getActivityWeakReference() != null )
                internalSelectPhotoUpdater.LaunchLoginViewWithinFlowEvent(evt.getActivityWeakReference().get(), evt.getSource());
        }
        // Sets the filter title from the event's flag instead of the picked count that
        // updateFilterText uses. It needs tvTitle, found in onCreateView, and it applies in any
        // build, without the standalone check.
        @Subscribe
        public void onEnableFilterEvent(FilterSettings evt) {
            Drawable[] drawables = tvTitle.getCompoundDrawablesRelative();
            Drawable filterIcon = drawables[0] == null? ResourcesCompat.getDrawable(getResources(), ResourceIds.Drawable.filters_icn_3x, null) : drawables[0];

            tvTitle.setText(LocaleUtils.getString(ResourceIds.StringIds.TXT_SELECT_PHOTOS_FILTER));

            if (!evt.isFilterEnable()) {
                tvTitle.setEnabled(false);
                tvTitle.setOnClickListener(null);
                tvTitle.setTextColor(getResources().getColor(ResourceIds.ColorRes.selectphoto_title_gray ));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(filterIcon, null, null, null);
                filterIcon.setColorFilter(getResources().getColor(ResourceIds.ColorRes.selectphoto_title_gray ), PorterDuff.Mode.SRC_IN);
            } else {
                tvTitle.setEnabled(true);
                tvTitle.setOnClickListener( v -> {
                    if (internalSelectPhotoUpdater instanceof IFilterListenerV2) {
                        ((IFilterListenerV2) internalSelectPhotoUpdater).onFilterPickerShow();
                    }
                });
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(filterIcon, null, null, null);
                tvTitle.setTextColor(getResources().getColor(ResourceIds.ColorRes.colorPrimary));
                filterIcon.setColorFilter(getResources().getColor(ResourceIds.ColorRes.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
        }
    };

}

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
         * All four values are fractions of the banner size, not pixels.
         */
        public BannerButtonInfo(float xslot, float yslot, float wslot, float hslot) {
            this.xslot = xslot;
            this.yslot = yslot;
            this.wslot = wslot;
            this.hslot = hslot;
        }
    }

    public class LocalContentObserver extends ContentObserver {
        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only the Local source reacts to media store changes; other sources ignore the
            // notification.
            if (source == Source.Local) {
                reloadLocalSource();
            }
        }
    }

    protected static final String UTF8 = "UTF-8";

    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();

    public static final boolean IS_NEW_SELECTPHOTO = false;

    public static final String UPDATE_DATE_FROMCART = "cart_date_updated";

    protected static final int REQUEST_CODE_CAMERA = 868;
    protected static final int CAMERA_REQUEST_CODE = 156;
    protected static final int PHOTO_PERMISSION_REQUEST_CODE = 1;
    protected static final String HAVE_SHOWED_PERMISSION_REQUEST = "have_showed_permission_request";

    public static final String[] PHOTO_PERMISSION = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    protected static int cPreferredThumbCount = 3;


    protected ImageView mFullScreenView;

    protected Source source;
    public ViewState state;
    protected Album currentAlbum;

    protected GridLayoutCustomRecyclerView mRecyclerView;


    public DropBoxSelectPhotoFragment mDropboxParentFragment;
    public boolean mDropboxListAll = false;

    protected WebView web;
    protected TextView mEmptyInfoBottom;
    protected ProgressBar progressIndicator;
    protected TextView mEmptyPhotoViewTxtTitle;
    protected int mPreviousPhotoCount;
    protected View mSelectPhotoBottomBar;
    protected CusGridLayoutManager mLayoutManager;
    protected ViewGroup vgPermissionPrompt;
    protected TextView mSelectAllPhotos;
    public SelectPhotoMainFragment parentActivity;
    protected boolean mIsSingleSelecting;//To indicate if we are in single select mode.
    protected String mCameraResultPath = "";
    protected RelativeLayout emptyFolderView;
    protected boolean released = false;
    protected Timer m_timer_clouddrive_check;

    protected FrameLayout m_layout_banner;
    protected FrameLayout m_btn_close;
    protected FrameLayout m_layout_banner_social;
    protected BannerButtonInfo m_banner_social_buttoninfo;
    protected FrameLayout m_layout_banner_premade;

    protected Bitmap m_bmp_banner_portrait;
    protected Bitmap m_bmp_banner_landscape;

    protected Bundle m_savedInstanceState = null;

    protected int _longClickPos = 0;//when long a photo, store the click position.
    /**
     * -1 marks that no swipe selection is in progress.
     */
    protected int _swipeBeginPosition = -1;
    protected boolean _swipeBeginStatus = false;
    protected boolean _stopSelectAll;

    protected Album mLatestAlbum;
    protected Source mLatestSource;

    protected boolean haveShowedPermissionRequest = false;
    protected int longScreenSlide = 0;
    protected int shortScreenSlide = 0;
    protected boolean googleDriveReLogin = false; // use this to check if re login the google drive account

    private Button googlePhotoLoginBtn;
    private ScrollView googlePhotoLoginContainer;
    private boolean isSupportSquarePhoto;

    protected boolean hasSetSoftInputMode = false;
    /**
     * -1 marks that no soft input mode has been saved yet.
     */
    protected int lastSoftInputMode = -1;
    protected List<Bitmap> faceImages = new ArrayList<>();

    // Refreshes the adapter of the current source when an update is broadcast.
    BroadcastReceiver updateNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any failure here, such as no adapter registered for this source or parentActivity
            // not yet set, is logged and the broadcast is otherwise dropped.
            try {
                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
        }
    };

    protected ArrayList<String> fullScreenUrls = new ArrayList<>();
    protected boolean isLandscape = false;
    protected boolean isCreateNewBook = false;
    /**
     * Fractions of the banner image (x, y, width, height) locating the social button on the
     * portrait banner.
     */
    protected BannerButtonInfo m_banner_social_buttoninfo_portrait = new BannerButtonInfo(0.4533F, 0.4379F, 0.5066F,
            0.4509F);
    /**
     * Same layout of fractions for the landscape banner.
     */
    protected BannerButtonInfo m_banner_social_buttoninfo_landscape = new BannerButtonInfo(0.3883F, 0.5072F, 0.5562F,
            0.3284F);
    protected final float ratio_landscape;
    protected final float ratio_portrait;
    private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener;

    public SelectPhotoFragment() {
        // Width-to-height ratios of the two banner images; fixed at construction and never
        // changed.
        ratio_landscape = 4.8686132F;
        ratio_portrait = 2.7272727F;
        // Runs once after the grid is laid out, then sizes the layout to the screen.
        recycleViewLayoutChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the sizing below runs only on the first
                // layout pass and later layouts never re-trigger it.
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectPhotoFragment fragment = SelectPhotoFragment.this;
                fragment.isLandscape = fragment.isLandscape();
                DisplayMetrics metrics = new DisplayMetrics();
                // Sizes come from the whole display rather than the grid, so the layout is
                // computed against full screen width and height.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                updateLayout(metrics.widthPixels, metrics.heightPixels);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each value is written only when set, so a restored bundle may lack any of these keys and
        // readers must handle their absence.
        if(source != null) {
            // Stored as an ordinal, so reordering the Source or ViewState enums would make saved
            // state restore to a different value.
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
     * parentActivity, source and state are set as plain fields and are not in the arguments
     * bundle, so they are lost if the system recreates the fragment; only the two flags survive.
     */
    public static SelectPhotoFragment newInstance(SelectPhotoMainFragment parentActivity, Source source, DisplayMetrics metrics, boolean noPNG, boolean isSupportSquarePhoto) {
        SelectPhotoFragment f = new SelectPhotoFragment();
        f.parentActivity = parentActivity;
        f.source = source;
        // Each new fragment starts in the Unknown state with no album chosen.
        f.state = ViewState.Unknown;
        f.currentAlbum = null;
        Bundle args = new Bundle();
        args.putBoolean("noPNG", noPNG);
        args.putBoolean("isSupportSquarePhoto", isSupportSquarePhoto);
        f.setArguments(args);
        return f;
    }



    protected LocalContentObserver contentObserver;

    public void ScrollToCorrectPosition(){
        // Restores the scroll position last stored for this source and album, or goes to the top.
        Source sourceTag = source ;
        // DropboxListAll has no provider of its own and shares the Dropbox provider, while the
        // real source is still passed on to getLastPosition.
        if (source == Source.DropboxListAll){
            sourceTag = Source.Dropbox;
        }
        int selectedPosition = parentActivity.providers.get(sourceTag).getLastPosition(this.currentAlbum, this.source);
        // -1 from the provider means no stored position; the album's own latestPosition is then
        // used unless it is also -1 or there is no album.
        if (selectedPosition == -1) {
            if (this.currentAlbum == null || this.currentAlbum.latestPosition == -1) {
                if( mRecyclerView!=null) {
                    mRecyclerView.scrollToPosition(0);
                }
                if(currentAlbum!=null) {
                    // Records that this album has been shown from the top, so later calls skip
                    // this branch.
                    currentAlbum.latestPosition = 0;
                }
                return;
            }
        }
        // Reached when a stored provider position exists, or when the album holds its own
        // latestPosition; the provider value wins over the album value.
        mRecyclerView.scrollToPosition(selectedPosition == -1 ? this.currentAlbum.latestPosition : selectedPosition);
    }

}

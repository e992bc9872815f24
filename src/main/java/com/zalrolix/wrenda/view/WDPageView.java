package com.zalrolix.wrenda.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.pageview.WDPageViewAddPage;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFront;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverFrontBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRear;
import com.zalrolix.wrenda.view.pageview.WDPageViewCoverRearBack;
import com.zalrolix.wrenda.view.pageview.WDPageViewInner;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.SlotHandleDrawer;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.view.Gravity;
import android.view.View;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.google.common.collect.Sets;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.BookSpine;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.ElementTransform;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.PhotoSlotData;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import android.graphics.Color;
import android.view.ViewGroup;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zalrolix.wrenda.mode.DedicationSlot;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.mode.LogoSlot;
import com.zalrolix.wrenda.mode.WDPhoto;
import de.hdodenhof.circleimageview.CircleImageView;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrendait.R;
import java.util.Map.Entry;
import android.text.TextPaint;
import com.zalrolix.wrenda.mode.FontManager;
import java.util.Locale;
import org.json.JSONException;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimator;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.PageCoverModeListener;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.alnoro.freeprints.config.AppConfig;
import org.json.JSONObject;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDDeleteImageView;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import android.view.HapticFeedbackConstants;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.SlotHandleDrawer.HandleFlags;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.PixelFormat;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import androidx.core.graphics.drawable.DrawableCompat;
import android.graphics.drawable.GradientDrawable;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.zalrolix.wrenda.mode.LineSlot;
import com.zalrolix.wrenda.mode.PhotoSlotData;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTapListener, ImageTouchView.PhotoEditListener {

    /**
     * Callback for a load failure.
     */
    interface LoadFailedListener {
        void onLoadFailed();
    }
    /**
     * Progress callbacks for loading each slot image and for the page as a whole.
     */
    public interface ImageLoadingListener {
        public void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot);
        public void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot);
        public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot photoSlot);
        public void onPageLoadingComplete(WDPageView pageView);
    }

    /**
     * The same callbacks under the name the design screen's page loader implements.
     */
    public interface PageLoadingListener extends ImageLoadingListener {
        void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

        void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

        void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

        void onPageLoadingComplete(WDPageView pageView);
    }

    protected ImageLoadingListener listener;
    protected SlotHandleDrawer.HandleFlags handleFlags;
    protected int pageWidth;
    protected int pageHeight;
    protected WDPage page;
    protected PhotoBook photoBook;
    protected HashMap<String, ImageView> photoViews = new HashMap<>();
    protected HashMap<String, ImageView> photoThumbs = new HashMap<>();
    protected HashMap<String, ImageView> coverViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    protected TextView titleView = null;
    protected HashMap<String, ImageView> lineViews = new HashMap<>();
    protected HashMap<String, ImageView> textWrapViews = new HashMap<>();
    protected HashMap<String, ImageView> frameViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews2 = new HashMap<>();
    protected HashMap<String, RelativeLayout> relativeLayoutViews = new HashMap<>();
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<>();
    protected HashMap<String, Boolean> slotFlags = new HashMap<>();
    protected ImageView foilView;
    protected ImageView badgeView;
    protected ImageView foregroundView;
    protected ImageView backgroundView;
    protected int captionSlotCount;
    protected boolean touchEnabled = true;
    protected boolean swipeEnabled = false;
    protected boolean enableTouch = true;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    protected boolean photoEditEnabled = true;
    protected boolean allTouchForbidden = false;
    protected boolean captionEditable = true;

    public static class DisplayOptions {
        private boolean needShowFoil = true;
        private boolean multiPreviewMode = false;
        private boolean needShowWarnBtn = false;
        private boolean needShowAdd = false; // The add button for empty slot
        private boolean needGrayPhotoSlotBg = false;  // If need grayed background for photo slot

        private boolean spineView = false;
        private boolean needShowForeground = true;
        private boolean needShowBorder = false;

        public boolean isNeedShowFoil() {return needShowFoil;    }
        public boolean isMultiPreviewMode() {   return multiPreviewMode;    }
        public void setMultiPreviewMode(boolean multiPreviewMode) {   this.multiPreviewMode = multiPreviewMode;    }
        public boolean isNeedShowWarnBtn() {   return needShowWarnBtn;    }
        public boolean isNeedShowAdd() {   return needShowAdd;    }
        public void setNeedShowAdd(boolean needShowAdd) {   this.needShowAdd = needShowAdd;     }
        public boolean isNeedGrayPhotoSlotBg() {   return needGrayPhotoSlotBg;    }
        public boolean isSpineView() {   return spineView;    }
        public void setSpineView(boolean spineView) {   this.spineView = spineView;    }
        public void setNeedShowForeground(boolean needShowForeground) {   this.needShowForeground = needShowForeground;   }

    }
    protected DisplayOptions displayOptions;

    protected static final String TAG = WDPageView.class.getSimpleName();

    protected static int dragMarginX = 0;
    protected static int dragMarginY = 0;

    protected RectF bleedRect;
    /**
     * -1 means no slot is selected or hovered.
     */
    protected int selectedSlotIndex = -1;
    protected int hoverSlotIndex = -1;
    protected int downX;
    protected int dragStartX;
    protected int dragStartY;
    protected boolean clickSupport = false;
    protected boolean needsRefresh = true;
    protected boolean showWarnButton = false;
    protected boolean showAddPhotoIcon = true;
    protected boolean useGrayAddIcon = false;
    protected boolean grayPhotoSlotBg = false;
    protected boolean showFoil = true;
    protected boolean showCaptionBorder = false; // If show caption border line
    protected boolean captionLayoutsEnabled = false;
    protected boolean useThumbnail = false; // If should use thumbnail for the photos
    protected boolean hideSlotBorder = false;
    protected boolean changeLayoutEditMode = false;
    protected boolean cacheEnabled = false;
    protected PageEventListener photoBookListener;  // For notifying the page is changed
    /**
     * Computed once from the app instance when the class loads, so that instance must already
     * exist by then.
     */
    protected final static int captionPaddingPx = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0f);
    protected TextFitter captionRenderer = new TextFitter();
    protected String currentTag;
    protected WDSlotBorderView slotBorderView;
    protected TextView captionView;
    protected TextView placeholderTextView;
    protected boolean referContentDisabled = false;

    protected ImageTouchView dragImageView;
    protected FrameLayout dragContainer;
    protected WindowManager.LayoutParams dragWindowParams;
    protected FrameLayout.LayoutParams dragLayoutParams;
    protected int dragOffsetX;
    protected int dragOffsetY;
    protected Bitmap dragBitmap;

    protected final DisplayImageOptions photoDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();
    protected final DisplayImageOptions highResOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    protected final DisplayImageOptions photoOtherDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    protected DisplayImageOptions emptyImageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(com.zalrolix.wrendait.R.drawable.ic_empty)
            .showImageOnFail(com.zalrolix.wrendait.R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public float captionPadding = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
    public float borderWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f);
    public float captionPaddingLarge = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5f);

    protected int touchMode = 0;
    protected float lastTouchDistance = 0.0f;
    protected boolean dragEnabled = true;
    protected ImageTouchView currentTouchView = null;
    protected ArrayList<PhotoSlot> selectedSlots = new ArrayList<>();
    protected boolean isDragging = false;
    protected boolean isSwapping = false;
    protected boolean dragStarted = false;
    ImageTouchView dragSourceView = null;
    PhotoSlot dragSourceSlot = null;
    PhotoSlot dragTargetSlot = null;
    PhotoSlot highlightedSlot = null;
    PhotoSlot previousSlot = null;
    PhotoSlot pendingSlot = null;
    private Paint borderPaint = null;
    protected String selectedSlotName = null;
    protected boolean captionEditing = false;
    protected boolean dragViewShown = false;
    // Page view that mirrors the photo edits made on this one
    private WDPageView linkedPageView = null;

    /**
     * Picks the page view subclass that matches the page type.
     */
    public static WDPageView allocPageViewByPageType(Context context, WDPage.PageType pageType) {
        // Any page type not listed here, including plain inner pages, gets an inner page view.
        if (pageType == WDPage.PageType.CoverFront)
            return new WDPageViewCoverFront(context);
        else if(pageType == WDPage.PageType.CoverFrontBack)
            return new WDPageViewCoverFrontBack(context);
        else if(pageType == WDPage.PageType.CoverRear)
            return new WDPageViewCoverRear(context);
        else if(pageType == WDPage.PageType.CoverRearBack)
            return new WDPageViewCoverRearBack(context);
        else if(pageType == WDPage.PageType.AddPage)
            return new WDPageViewAddPage(context);
        else
            return new WDPageViewInner(context);
    }


    public static WDPageView allocTextOnlyPageView(Context context) {
        return new WDPageViewInnerTextOnly(context);
    }

    private static class SlotKey {
        String name = null;
        SizeF size = new SizeF(0.0f, 0.0f);
        private String tag;
        private int index;
        public SlotKey(String name, SizeF size, String tag, int index) {
            this.name = name;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        /**
         * equals is overridden but hashCode is not, so two equal keys still get different identity
         * hashes and will not match each other as HashMap or HashSet keys.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof SlotKey))
                return false;
            SlotKey other = (SlotKey) obj;
            if (other.size == null)
                return false;
            if (this.size == null)
                return false;
            // Both sizes must be non-null before the fields are compared; a key whose size is null
            // is never equal to anything, not even to itself. A null name in the other key throws
            // a NullPointerException here. The tag is compared with TextUtils.equals, so two null
            // tags match.
            return other.name.equals(this.name) && other.size.width == this.size.width
                    && other.size.height == this.size.height && TextUtils.equals(other.tag, this.tag) && other.index == this.index;
        }
    }

    @Override
    public void imageChanged() {
        if (photoBookListener != null){
            PhotoBookManager.getInstance().broadcastBookEdited();
            photoBookListener.setDirty(true);
        }
    }

    @Override
    public void onPhotoEdited(String slotName, Matrix matrix, PhotoEditHelperBase.ImageMeta meta) {
        // The field is copied into a local once, so the null check and the later uses see the same
        // page view even if the field is reassigned meanwhile.
        WDPageView linkedPageView = this.linkedPageView;
        if (linkedPageView != null) {
            ImageTouchView view = (ImageTouchView) linkedPageView.photoViews.get(slotName);
            if (view != null) {
                PageEditHelper maskHelper = view.getMaskHelper();
                if (maskHelper != null) {
                    // The edit arrives as relative meta. The linked view rebuilds its own matrix
                    // from that meta, so the sender's matrix argument is not applied to the linked
                    // view.
                    maskHelper.setRelativeMeta(meta);
                    // The extra flags passed here keep the mirrored change from being treated as a
                    // fresh user edit on the linked view.
                    view.setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()), false, true);
                }
            }
        }
    }

    @Override
    public void onPhotoAnim(String slotName, Matrix matrix, PhotoEditHelperBase.ImageMeta meta) {
        WDPageView linkedPageView = this.linkedPageView;
        if (linkedPageView != null) {
            ImageTouchView view = (ImageTouchView) linkedPageView.photoViews.get(slotName);
            if (view != null) {
                PageEditHelper maskHelper = view.getMaskHelper();
                if (maskHelper != null) {
                    maskHelper.setRelativeMeta(meta);
                    view.animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), false, null, -1, true);
                }
            }
        }
    }

    @Override
    public void onPhotoRotate(String slotName, float degree) {
        WDPageView linkedPageView = this.linkedPageView;
        if (linkedPageView != null) {
            ImageTouchView view = (ImageTouchView) linkedPageView.photoViews.get(slotName);
            if (view != null) {
                PageEditHelper maskHelper = view.getMaskHelper();
                // getMatrix needs a current meta, so without one there is nothing to rotate and
                // the call is skipped.
                if (maskHelper != null && maskHelper.getCurrentMeta() != null) {
                    Matrix rotated = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    float centerX = view.getWidth() / 2.0f;
                    float centerY = view.getHeight() / 2.0f;
                    Logger.d("test touch ", "rotate center x = " + centerX + " y = " + centerY + " degree = " + degree);
                    rotated.postRotate(degree, centerX, centerY);
                    view.setImageMatrix(rotated, false, true);
                }
            }
        }
    }

    protected WindowManager windowManager;
    protected int statusBarHeight;

    protected WDPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = CommonUtils.getStatusHeight(context);
    }

    protected WDPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected WDPageView(Context context) {
        this(context, null);
    }

    public void init(WDPage page, int pageWidth, int pageHeight, ImageLoadingListener listener, DisplayOptions options) {
        // A page with no parent book falls back to the current book from PhotoBookManager.
        PhotoBook photoBook = page.getParent() == null ? PhotoBookManager.getInstance().getCurrentPhotoBook() : page.getParent();
        init(photoBook, page, pageWidth, pageHeight, listener, options);
    }

    public void init(PhotoBook photoBook, WDPage page, int pageWidth, int pageHeight, ImageLoadingListener listener, DisplayOptions options) {
        this.photoBook = photoBook;
        this.page = page;
        calculateSize(pageWidth, pageHeight);
        this.listener = listener;
        // A null options argument means all defaults, so displayOptions is never null after this
        // and the check below always passes.
        if (options == null) {
            displayOptions = new DisplayOptions();
        }
        else
            displayOptions = options;

        if (displayOptions != null) {
            showWarnButton = displayOptions.isNeedShowWarnBtn();
            showAddPhotoIcon = displayOptions.isNeedShowAdd();
            grayPhotoSlotBg = displayOptions.isNeedGrayPhotoSlotBg();
            showFoil = displayOptions.isNeedShowFoil();
            // The caption-border setting comes from stored preferences, not from DisplayOptions.
            showCaptionBorder = SecurePreferenceManager.instance().getBoolean("ShowTextBorder", false);
            captionLayoutsEnabled = showCaptionBorder;
            // Cover pages always get caption layouts, whatever the border preference says.
            if (isCoverPage())
                captionLayoutsEnabled = true;
        }
        // The book, page, size and listener must all be set before this refresh, because it builds
        // the view from them.
        internalRefresh(false);
    }


    public void init_SelectCover(WDPage page, int pageWidth, int pageHeight, ImageLoadingListener listener,
                     boolean deepCopyContent, boolean showWarnButton) {
        // This flag is set before the init call so that it is already in effect during that call's
        // refresh. It is never cleared in this class.
        referContentDisabled = true;
        init(page,  pageWidth,  pageHeight,  listener, deepCopyContent, showWarnButton, true, true);
    }

    @Deprecated
    public void init(WDPage page, int pageWidth, int pageHeight, ImageLoadingListener listener, boolean deepCopyContent, boolean showWarnButton) {
        PhotoBook photoBook = page.getParent() == null ? PhotoBookManager.getInstance().getCurrentPhotoBook() : page.getParent();
        init(photoBook, page, pageWidth, pageHeight, listener, deepCopyContent, showWarnButton);
    }

    @Deprecated
    public void init(PhotoBook photoBook, WDPage page, int pageWidth, int pageHeight, ImageLoadingListener listener, boolean deepCopyContent, boolean showWarnButton) {
        this.init(photoBook, page, pageWidth, pageHeight, listener, deepCopyContent, showWarnButton, true, false);
    }

    @Deprecated
    public void init(WDPage page, int pageWidth, int pageHeight, ImageLoadingListener listener, boolean deepCopyContent, boolean showWarnButton, boolean showAddPhotoIcon, boolean grayPhotoSlotBg) {
        PhotoBook photoBook = page.getParent() == null ? PhotoBookManager.getInstance().getCurrentPhotoBook() : page.getParent();
        this.init(photoBook, page, pageWidth, pageHeight, listener, deepCopyContent, showWarnButton, showAddPhotoIcon, grayPhotoSlotBg);
    }

    @Deprecated
    public void init(PhotoBook photoBook, WDPage page, int pageWidth, int pageHeight, ImageLoadingListener listener, boolean deepCopyContent, boolean showWarnButton, boolean showAddPhotoIcon, boolean grayPhotoSlotBg) {
        this.photoBook = photoBook;
        this.page = page;
        calculateSize(pageWidth, pageHeight);
        this.listener = listener;
        this.showWarnButton = showWarnButton;
        this.showAddPhotoIcon = showAddPhotoIcon;
        this.grayPhotoSlotBg = grayPhotoSlotBg;
        showCaptionBorder = SecurePreferenceManager.instance().getBoolean("ShowTextBorder", false);
        captionLayoutsEnabled = showCaptionBorder;
        if (isCoverPage())
            captionLayoutsEnabled = true;
        internalRefresh(false);
    }

    public void refreshSizeChanged(int pageWidth, int pageHeight, ImageLoadingListener listener) {
        //set the width, height, scaleX, scaleY to match new size
        calculateSize(pageWidth, pageHeight);
        this.listener = listener;
        internalRefresh(false);

    }

    public void refreshSizeScaled(int pageWidth, int pageHeight, ImageLoadingListener listener) {
        // When the size is unchanged the scale is left as it is, even if it was set earlier to a
        // different size.
        if (pageWidth != this.pageWidth || pageHeight != this.pageHeight) {
            // Only the view's scale changes; pageWidth and pageHeight keep their first values. For
            // example, a page laid out at 1024 and shown at 512 gets a scale of 0.5. Later calls
            // always compute the scale against that same original width, so the scale does not
            // build up over repeated calls.
            setScaleX((float) pageWidth / (float) this.pageWidth);
            setScaleY((float) pageHeight / (float) this.pageHeight);
            //Remember not to change width/height! We want to keep page at original size, i.e. 1024, effectively same size as zoomed out
        }
        this.listener = listener;
    }



    /**
     * Only swaps the page reference; call refresh() afterwards to rebuild the views.
     */
    public WDPage setWDPage(WDPage page) {
        this.page = page;
        return page;
    }


    public void refresh() {
        internalRefresh(false);
    }

    public WDPage.PageType getPageType() {
        return page.getPageType();
    }

    public WDPage getWDPage() {
        return page;
    }
    /**
     * Returns the needsRefresh flag.
     */
    public boolean isSlotAdd() { return needsRefresh; }
    public boolean isShowThumbnail() { return useThumbnail; }
    public void setShowThumbnail(boolean show) { useThumbnail = show; }
    /**
     * Throws a NullPointerException if init has not set the photo book yet.
     */
    public int getPageIndex() { return this.photoBook.getPageIndex(page); }

    public TextView getDefaultOneCaptionEditView() {
        // HashMap iteration order is unspecified, so when there are several captions, which
        // caption view comes back is arbitrary. Returns null when there are no captions.
        for(String key:this.captionViews.keySet()){
            return this.captionViews.get(key);
        }
        return null;
    }

    /**
     * Returns the name of the caption slot nearest the top of the current layout, or null when
     * there is no template or no caption slots.
     */
    public String getToppestCaptionView() {
        String result = null;
        LayoutTemplate template = this.page.getLayoutTemplate();
        List<?> slots = null;
        if(template != null){
            slots = template.getLayoutTemplateCaptionSlots(this.page.getLayout());
        }
        float topY = 0f;
        if (slots != null){
            for (Object item : slots) {
                PhotoSlotBase slot = (PhotoSlotBase) item;
                // This keeps the slot with the smallest y. A topY of 0 means "nothing picked yet",
                // so a slot at exactly y = 0 is replaced by the next slot in the list. For
                // example, with y values 0, 40, 20 the loop picks 40 and then 20, so the result is
                // the slot at 20 rather than the slot at 0.
                if((slot.y < topY && topY > 0f) || topY == 0f){
                    topY = slot.y;
                    result = slot.name;
                }
            }
        }
        return result;
    }

    public void setCaptionEditable(boolean editable) {
        this.captionEditable = editable;

    }
    public void removePage() {
        // The page is removed and then the parent book is saved; both steps assume the page still
        // has a parent.
        this.page.getParent().removePage(this.page);
        this.page.getParent().save();
        PhotoBookManager.getInstance().broadcastBookEdited();
    }
    public void resetPhotoEditInfo(String slotName) {
        if(photoViews.containsKey(slotName)){
            ImageView imageView = photoViews.get(slotName);
            if(imageView instanceof ImageTouchView){
                ImageTouchView touchView = (ImageTouchView)imageView;
                touchView.removeMaskHelper();
            }
        }
    }

    protected void internalRefresh(boolean forceAllRefresh) {
        internalRefresh(forceAllRefresh, false, null, null);
    }


    // ---- members of WDPageView.2.java ----

    /**
     * Rebuilds the child views to match the page's current template and layout mode. It may also
     * change and save the page model: it drops captions, switches templates on covers, and removes
     * photos whose local file is gone. Add pages return early. Back-cover pages (CoverFrontBack
     * and CoverRearBack) only get the background and spine refresh, nothing else.
     */
    protected void internalRefresh(boolean loadImages, boolean useCache, TemplateMatcher.TemplateMatchResult matchResult, LayoutTemplate targetTemplate) {
        refreshFgAndBg();
        // Spine view: remove the spine text views before redrawing the spine
        if (displayOptions != null && displayOptions.isSpineView()) {
            PhotoSlotScaled spineSlot = DimensionHelper.getInstance().getSpineSlot();
            if (captionViews2 != null && captionViews2.size() > 0) {
                for (Map.Entry<String, TextView> entry : captionViews2.entrySet()) {
                    this.removeView(entry.getValue());
                }
                captionViews2.clear();
            }
            refreshSpine(spineSlot);
        }

        // The back sides of covers carry no layout, so nothing below runs for them.
        if (this.page.getPageType() == WDPage.PageType.CoverFrontBack || this.page.getPageType() == WDPage.PageType.CoverRearBack) {
            Logger.d("pagination", "internalRefresh--->return 1");
        } else if (this.page.getPageType() == WDPage.PageType.AddPage) {
            Logger.d("pagination", "internalRefresh--->return 2");
            return;
        } else {
            LayoutTemplate template = this.page.getLayoutTemplate();

            // We allow captions in a cover view.
            boolean coverTextOnly = (template != null) && template.isTextOnlyTemplate()
                    && (this.page.getPageType() == WDPage.PageType.CoverFront || this.page.getPageType() == WDPage.PageType.CoverRear);

            // A page with neither photos nor captions drops its captions, and caption layout modes
            // fall back to their non-caption versions. The result is saved so the model matches
            // the view.
            if (!this.page.hasPhotoOrCaptionAdded() && !coverTextOnly) { // Check condition for caption turn off
                if (this.page.getLayout() == WDPage.LayoutMode.ModeDefaultCP || this.page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP) {
                    this.page.changeToNoCaptionLayoutMode();
                }

                // Remove all captions
                if (captionViews != null && captionViews.size() > 0) {
                    for (Map.Entry<String, TextView> entry : captionViews.entrySet()) {
                        this.removeView(entry.getValue());
                    }
                    captionViews.clear();
                    if (captionLayoutsEnabled) {
                        for (Map.Entry<String, LinearLayout> entry : captionLayouts.entrySet()) {
                            this.removeView(entry.getValue());
                        }
                        captionLayouts.clear();
                    }
                    this.page.removeCaptions();
                }
                this.page.resetAdjustSlots(); // No more adjust slots without photos or captions.
                this.page.doSave();
            }

            ArrayList<PhotoSlot> temp_photoSlots = null;
            ArrayList<PhotoSlotBase> temp_captionSlots = null;
            ArrayList<PhotoElement> temp_coverSlots = null;
            ArrayList<String> temp_labels = null;
            ArrayList<LineSlot> temp_lineSlots = null;
            ArrayList<PhotoSlotData> temp_textWrapSlots = null;

            if (template != null) {

                temp_photoSlots = this.page.getPhotoSlotList();

                // A non-text template with no photo slots is treated as corrupt on covers only.
                // The front cover is forced to ModeEnlarge, the rear to ModeDefault, and the first
                // matching typed template (or the default one) is applied. The event is reported,
                // and the template and slots are read again.
                if (!template.isTextOnlyTemplate() && (temp_photoSlots == null || temp_photoSlots.size() <= 0)) {
                    // Cover without photo slots: fall back to a default cover template
                    if (this.page.getPageType() == WDPage.PageType.CoverFront || this.page.getPageType() == WDPage.PageType.CoverRear) {
                        this.page.removeCaptions();
                        WDPage.LayoutMode fixedCoverMode = (this.page.getPageType() == WDPage.PageType.CoverFront ? WDPage.LayoutMode.ModeEnlarge
                                : WDPage.LayoutMode.ModeDefault);
                        this.page.setLayout(fixedCoverMode);
                        boolean isSquareType = (photoBook != null) && photoBook.isSquare();
                        List<LayoutTemplate> correctTemplateList = LayoutTemplateManager.getInstance().getTypedTemplatesBy(isSquareType ? 1 : 0,
                                (this.page.getPageType() == WDPage.PageType.CoverFront ? 1 : 2), 1, WDPage.LayoutMode.ModeEnlarge);
                        LayoutTemplate correctTemplate = ((correctTemplateList != null) && (correctTemplateList.size() > 0) ? correctTemplateList.get(0)
                                : LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(photoBook.isSquare()));
                        // Tracking failures are swallowed so they cannot stop the refresh.
                        try {
                            // temp_photoSlots is always null or empty at this point because of the
                            // outer check, so the else branch is the one that reports.
                            if (temp_photoSlots != null && temp_photoSlots.size() > 0) {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Cover Losing",
                                        "WDPageView-template error!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            } else {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Cover Losing",
                                        "WDPageView-template error-photoSlots null!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.page.setLayoutTemplate(correctTemplate);
                        // Force a correct layout template and save it.
                        this.page.doSave();
                        template = this.page.getLayoutTemplate();
                        temp_photoSlots = this.page.getPhotoSlotList();
                    }
                }

                // A rear cover outside social books must not keep a 99999 template. The first
                // typed rear template whose UID is non-null and does not start with 99999 replaces
                // it; if there is none, the rear template from the manager is used.
                if (photoBook != null && !photoBook.isSocialBook()) {
                    // Rear cover using a 99999 template: replace it with a regular rear template
                    if ((this.page.getPageType() == WDPage.PageType.CoverRear) && (template.getTemplateUID().startsWith("99999"))) {
                        boolean isSquareType = photoBook.isSquare();
                        List<LayoutTemplate> correctTemplateList = LayoutTemplateManager.getInstance().getTypedTemplatesBy(isSquareType ? 1 : 0, 2,
                                1, WDPage.LayoutMode.ModeDefault);
                        LayoutTemplate correctTemplate = null;
                        if (correctTemplateList != null && correctTemplateList.size() > 0) {
                            for (LayoutTemplate tmpl : correctTemplateList) {
                                if (!(tmpl.getTemplateUID() == null || tmpl.getTemplateUID().startsWith("99999"))) {
                                    correctTemplate = tmpl;
                                    break;
                                }
                            }
                            if (correctTemplate == null) {
                                correctTemplate = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
                            }
                        } else {
                            correctTemplate = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
                        }
                        try {
                            if (temp_photoSlots != null && temp_photoSlots.size() > 0) {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Rear Cover Losing",
                                        "WDPageView-template error!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            } else {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Rear Cover Losing",
                                        "WDPageView-template error-photoSlots null!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // correctTemplate can be null only if the manager returns null; in that
                        // case the page keeps its 99999 template.
                        if (correctTemplate != null) {
                            this.page.setLayout(WDPage.LayoutMode.ModeDefault);
                            this.page.setLayoutTemplate(correctTemplate);
                            this.page.resetAdjustSlots();
                            this.page.doSave();
                            template = this.page.getLayoutTemplate();
                            temp_photoSlots = this.page.getPhotoSlotList();
                        }
                    }
                }

                temp_labels = template.getZOrderWithLayoutMode(this.page.getLayout());

                // Text-only front cover without any slots: switch to the caption layout mode
                if (template.isTextOnlyTemplate() && this.page.getPageType() == WDPage.PageType.CoverFront) {
                    if ((temp_photoSlots == null || temp_photoSlots.size() <= 0) &&
                            (temp_labels == null || temp_labels.size() <= 0)) {
                        if (this.page.getLayout() == WDPage.LayoutMode.ModeDefault) {
                            this.page.setLayout(WDPage.LayoutMode.ModeDefaultCP);
                            this.page.doSave();
                        } else if (this.page.getLayout() == WDPage.LayoutMode.ModeEnlarge) {
                            this.page.setLayout(WDPage.LayoutMode.ModeEnlargeCP);
                            this.page.doSave();
                        }
                        temp_labels = template.getZOrderWithLayoutMode(this.page.getLayout());
                        try {
                            TrackerHelper.sendEvent(
                                    PurpleRainApp.getLastInstance(),
                                    "Cover Losing",
                                    "WDPageView-template error 2!",
                                    "book=" + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Fix of broken images
                if (temp_labels != null && temp_photoSlots != null) {
                    for (PhotoSlot ps : temp_photoSlots) {
                        if (this.page.getPhoto(ps.name) != null && this.page.getPhoto(ps.name).getSelectedPhoto() != null) {
                            boolean isFileUri = (ImageDownloader.Scheme.ofUri((useThumbnail ? this.page.getPhoto(ps.name).getSelectedPhoto().getThumbnail()
                                    : this.page.getPhoto(ps.name).getSelectedPhoto().getPreview())) == ImageDownloader.Scheme.FILE);
                            boolean isBookPageView = (this.getContext() instanceof WDDesignPhotoBookActivity);
                            // Only local file photos, and only inside the design activity
                            if (isFileUri && isBookPageView && (this.page.getPhoto(ps.name).getSelectedPhoto().getSource() == Source.Local)) {
                                // The file may have been deleted
                                try {
                                    String path = this.page.getPhoto(ps.name).getSelectedPhoto().getUri().replaceFirst("file://", "");
                                    File f = new File(path);
                                    if (f != null && f.exists()) {
                                        continue;
                                    } else {
                                        // The missing photo is removed from the slot with no view
                                        // to update. The page's slot list and template are read
                                        // again after the loop because this removal can change
                                        // them.
                                        _removeImage(ps, null, false); // No photo view here, simply report the error.
                                        try {
                                            TrackerHelper.sendEvent(
                                                    PurpleRainApp.getLastInstance(),
                                                    "Cover Losing",
                                                    "WDPageView-file exist error!",
                                                    "filepath=" + path + ", book=" + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.d(TAG, e.toString());
                                }
                            }
                        }
                    }
                    temp_photoSlots = this.page.getPhotoSlotList();
                    template = this.page.getLayoutTemplate();
                }
                temp_captionSlots = template.getLayoutTemplateCaptionSlots(this.page.getLayout());
                temp_coverSlots = template.getLayoutTemplateCoverSlots(this.page.getLayout());
                temp_lineSlots = template.getLayoutTemplateLineSlots(this.page.getLayout());
                temp_textWrapSlots = template.getLayoutTemplateTextWrapSlots(this.page.getLayout());
                bleedRect = template.getDefaultLayoutMargins();
            }

            // If not in layout template, remove it now.
            Iterator<String> labelIterator = photoViews.keySet().iterator();
            while (labelIterator.hasNext()) {
                String label = labelIterator.next();
                boolean labelFound = false;
                if (temp_photoSlots != null) {
                    for (int i = 0; i < temp_photoSlots.size(); i++) {
                        if (temp_photoSlots.get(i).name.equals(label)) {
                            labelFound = true;
                            break;
                        }
                    }
                }
                if (!labelFound) {
                    removeView(photoViews.get(label));
                    photoViews.remove(label);
                    ImageView pt = photoThumbs.remove(label);
                    if (pt != null)
                        pt.setVisibility(View.GONE);
                    relativeLayoutViews.remove(label);
                    // Restart with the changed key set
                    labelIterator = photoViews.keySet().iterator();
                }
            }

            if ((captionViews != null) && (captionViews.size() > 0)) {
                boolean needRefreshCaption = false;
                // Captions are rebuilt from scratch when the template has none, or when the count
                // differs. Same-count changes are handled by refreshCaption.
                if (temp_captionSlots == null || temp_captionSlots.size() == 0) {
                    needRefreshCaption = true;
                } else if (temp_captionSlots != null) {
                    if (temp_captionSlots.size() > 0) {
                        if (captionViews.size() != temp_captionSlots.size()) {
                            needRefreshCaption = true;
                        }
                    }
                }
                if (needRefreshCaption) {
                    for (String label : captionViews.keySet()) {
                        removeView(captionViews.get(label));

                        if (captionLayoutsEnabled) {
                            removeView(captionLayouts.get(label));
                        }
                    }
                    captionViews.clear();
                    if (captionLayoutsEnabled) {
                        captionLayouts.clear();
                    }
                }
            }

            // hide title
            if (titleView != null && titleView.getParent().equals(this)) {
                titleView.setVisibility(View.GONE);
            }

            // remove textwrap
            if ((textWrapViews != null) && (textWrapViews.size() > 0)) {
                if (temp_textWrapSlots == null || temp_textWrapSlots.size() == 0) {
                    for (String label : textWrapViews.keySet()) {
                        removeView(textWrapViews.get(label));
                    }
                    textWrapViews.clear();
                }
            }

            if ((lineViews != null) && (lineViews.size() > 0)) {
                if (temp_lineSlots == null || temp_lineSlots.size() == 0) {
                    for (String label : lineViews.keySet()) {
                        removeView(lineViews.get(label));
                    }
                    lineViews.clear();
                }
            }

            if ((coverViews != null) && (coverViews.size() > 0)) {
                if (temp_coverSlots == null || temp_coverSlots.size() == 0) {
                    for (String label : coverViews.keySet()) {
                        removeView(coverViews.get(label));
                    }
                    coverViews.clear();
                } else if (temp_coverSlots != null) {
                    Set<String> slotLabels = Sets.newHashSet();
                    for (PhotoElement pe : temp_coverSlots) {
                        slotLabels.add(pe.label);
                    }
                    // Rebuild the cover views only when the existing labels and the template's
                    // cover labels differ in either direction; identical sets skip this work.
                    if (!slotLabels.containsAll(coverViews.keySet()) || !coverViews.keySet().containsAll(slotLabels)) {
                        // The union of slotLabels with (slotLabels minus existing keys) is just slotLabels, so a
                        // cover view survives only when its label is still among the template's
                        // cover slot labels; all other cover views are removed.
                        Set<String> unionSet = Sets.union(slotLabels, Sets.difference(slotLabels, coverViews.keySet()));
                        // Copy the keys first because coverViews is modified inside the loop.
                        Set<String> presentSet = new HashSet<String>(coverViews.keySet());
                        for (String key : presentSet) {
                            if (!unionSet.contains(key)) {
                                removeView(coverViews.get(key));
                                coverViews.remove(key);
                            }
                        }
                    }
                }
            }

            // slotFlags marks every photo, cover and patterned caption slot as not yet loaded
            // (false), keyed by slot name or label; the loaders set entries as they finish. It is
            // rebuilt from scratch on every refresh so that slots from a previous template are not
            // left behind.
            slotFlags.clear();
            if (temp_photoSlots != null) {
                for (PhotoSlot slot : temp_photoSlots) {
                    slotFlags.put(slot.name, false);
                }
            }
            if (temp_coverSlots != null) {
                for (PhotoElement slot : temp_coverSlots) {
                    slotFlags.put(slot.label, false);
                }
            }
            if (temp_captionSlots != null) {
                for (PhotoSlotBase slot : temp_captionSlots) {
                    // Captions without a pattern are left out of slotFlags, so they never hold
                    // back the loaded state.
                    if (!TextUtils.isEmpty(slot.pattern)) { // Only captions with a pattern
                        slotFlags.put(slot.name, false);
                    }
                }
            }
            Logger.d(TAG, "internal refresh: photo load states " + slotFlags);
            if ((temp_labels != null)) {
                boolean isCoverRear = this.page.getPageType() == WDPage.PageType.CoverRear;
                boolean isCoverFront = this.page.getPageType() == WDPage.PageType.CoverFront;
                for (String label : temp_labels) {
                    // For a text-only rear cover with no photo slots, the logo is refreshed once
                    // for each z-order label.
                    if (template.isTextOnlyTemplate() && isCoverRear && (temp_photoSlots == null || temp_photoSlots.size() <= 0)) {
                        refreshCoverLogo();
                    }
                    if (temp_photoSlots != null) {
                        if ((temp_textWrapSlots != null) && (temp_textWrapSlots.size() > 0)) {
                            for (PhotoSlotData data : temp_textWrapSlots) {
                                if (data.label.equals(label)) {
                                    refreshTextWrap(data);
                                }
                            }
                        }
                        for (PhotoSlot ps : temp_photoSlots) {
                            if (ps.name.equals(label)) {
                                if (isCoverRear) {
                                    refreshCoverLogo(); // Force refresh
                                    refreshProfileImage();
                                    // On a rear cover with a 99999 template, the logo and profile
                                    // image are still refreshed, but the photo itself is skipped.
                                    if (template.getTemplateUID().startsWith("99999")) {
                                        // Don't display photo in case of using 99999 applied
                                        break;
                                    }
                                }
                                // Read before refreshPhotoSlot runs, this is true only when the
                                // slot had no view yet, meaning refreshPhotoSlot is about to
                                // create one.
                                boolean hasPhotoAdd = photoViews.get(ps.name) == null;
                                refreshPhotoSlot(ps, loadImages, matchResult, useCache, targetTemplate, false);

                                if (hasPhotoAdd) {
                                    // On a masked regular page, every ImageTouchView is hidden
                                    // right after a new photo view is added, not just the new one.
                                    if (this.page.getPageType() == WDPage.PageType.Page && this.page.isMaskMode()) {
                                        for (Map.Entry<String, ImageView> entry : this.photoViews.entrySet()) {
                                            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                                                continue;
                                            }
                                            String slotName = entry.getKey();
                                            ImageView val = entry.getValue();
                                            if (val != null && val instanceof ImageTouchView) {
                                                ImageTouchView imageTouchView = (ImageTouchView) val;
                                                imageTouchView.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                                // Only the first photo slot whose name matches the label is
                                // refreshed.
                                break;
                            }
                        }
                    }

                    if (temp_captionSlots != null && temp_captionSlots.size() > 0) {
                        if (template != null) {
                            // If the template gives no caption slots for the current layout even
                            // though temp_captionSlots is non-empty, the whole refresh stops here,
                            // before lines, covers, foil, badge and invalidate run.
                            ArrayList<PhotoSlotBase> tmpArr = template.getLayoutTemplateCaptionSlots(this.page.getLayout());
                            if (tmpArr == null || tmpArr.size() <= 0) {
                                Logger.e(TAG, "temp_captionSlots==null!");
                                return;
                            }
                        }
                        for (PhotoSlotBase td : temp_captionSlots) {
                            if (td.name.equals(label)) {
                                refreshCaption(td);
                                break;
                            }
                        }
                    }


                    if (temp_lineSlots != null && temp_lineSlots.size() > 0) {
                        for (LineSlot et : temp_lineSlots) {
                            if (et.slotName.equals(label)) {
                                refreshLine(et);
                            }
                        }
                    }

                    if (temp_coverSlots != null && temp_coverSlots.size() > 0) {
                        for (PhotoElement ce : temp_coverSlots) {
                            if (ce.label.equals(label)) {
                                // In spine view, only cover elements flagged to show in the spine
                                // are drawn; outside spine view every cover element is drawn.
                                if (displayOptions == null || !displayOptions.isSpineView() || ce.is_show_in_spine()) {
                                    ImageView ive = coverViews.get(ce.label);
                                    FrameLayout.LayoutParams params = null;
                                    // A cover element that names a photo slot in thumbnailPath
                                    // uses that slot's bounds; any other element uses its own
                                    // graphic bounds.
                                    if (TextUtils.isEmpty(ce.thumbnailPath)) {
                                        params = getLayoutParamsGraphicBySlot(ce);
                                    } else {
                                        PhotoSlot ps = this.page.getPhotoSlot(ce.thumbnailPath);
                                        params = getLayoutParamsBySlot(ps);
                                    }

                                    if (captionLayoutsEnabled) {
                                        LinearLayout captionWrapperView = captionLayouts.get(ce.label);
                                        if (captionWrapperView == null) {
                                            captionWrapperView = new LinearLayout(getContext());
                                            captionWrapperView
                                                    .setContentDescription("m_SentimentWraperView");
                                            captionWrapperView.setVisibility(View.VISIBLE);
                                            addView(captionWrapperView, params);
                                        } else {
                                            captionWrapperView.setVisibility(View.VISIBLE);
                                            updateViewLayout(captionWrapperView, params);
                                        }
                                        captionWrapperView.setGravity(Gravity.TOP | Gravity.LEFT);
                                        if (showCaptionBorder) {
                                            captionWrapperView.setBackgroundResource(com.zalrolix.wrendait.R.drawable.border_text_slot);
                                        }
                                        captionLayouts.put(ce.label, captionWrapperView);
                                    }

                                    // An existing cover view keeps its place in coverViews; it is
                                    // moved to the new bounds and brought to the front before it
                                    // is reloaded.
                                    if (ive != null) {
                                        updateViewLayout(ive, params);
                                        ive.bringToFront();
                                        Object mySlotKey = ive.getTag();
                                        // curSlotKey and mySlotKey are built here but never
                                        // compared; the PNG is always reloaded.
                                        SlotKey curSlotKey = new SlotKey(ce.sourcePath, new SizeF(pageWidth, pageHeight), page.getTemplateId(),
                                                this.page.getParent() == null ? -1 : this.page.getParent().getPageIndex(page));
                                        reloadPNG(ive, ce);
                                    } else {
                                        ive = new ImageView(this.getContext());
                                        ive.setScaleType(ImageView.ScaleType.FIT_XY);
                                        this.addView(ive, params);
                                        this.coverViews.put(ce.label, ive);
                                        reloadPNG(ive, ce);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Once caption views exist, cover captions and the social controls are
                // repositioned after every label has been processed.
                if (temp_captionSlots != null && temp_captionSlots.size() > 0) {
                    checkCoverCaptionPosition();
                    refreshSocialCtrlsPosition();
                }
                if (temp_lineSlots != null && temp_lineSlots.size() > 0) {
                    // Hide line views as needed
                    refreshLineSlotVisibility();
                }
                // The slot border overlay covers the whole page. It is created once and later only
                // resized.
                if (temp_photoSlots != null && temp_photoSlots.size() > 0) {
                    // Display slots border visually as needed
                    if (this.slotBorderView == null) {
                        this.slotBorderView = new WDSlotBorderView(getContext());
                        this.slotBorderView.init(pageWidth, pageHeight);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        this.addView(this.slotBorderView, params);
                    } else {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        updateViewLayout(this.slotBorderView, params);
                    }
                }
            }

            if (template != null) {
                // The foil overlay is full-page and reused; for a template without foil it is
                // hidden, not removed.
                if (template.isFoil()) {
                    if (foilView == null) {
                        foilView = new ImageView(getContext());
                        foilView.setScaleType(ImageView.ScaleType.FIT_XY);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        this.addView(foilView, params);
                    } else {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        updateViewLayout(foilView, params);
                    }
                    if (!template.isFoilAlone()) {
                        // A foil that is not standalone counts as one more slot that must load
                        // under the fixed key "foil_slot"; a standalone foil adds no entry.
                        slotFlags.put("foil_slot", false);
                    }
                    refreshFoilView();
                } else {
                    if (foilView != null) {
                        if (foilView.getVisibility() == View.VISIBLE) {
                            foilView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Add Back Cover Badge
            BackCoverConfig bCoverCfg = DeveloperPreferences.getBackCoverPreference();
            // The badge shows only on a rear cover when a snipe URL is configured and the badge
            // has not been clicked before. It also needs landscape with the book fragment showing;
            // in every other case it is hidden.
            if (this.page.isCoverRear() && bCoverCfg != null && !TextUtils.isEmpty(bCoverCfg.getSnipe())
                    && !SecurePreferenceManager.instance().getBoolean(BookSpine.getKeyRearCoverBadgeClicked(), false)) {
                if (AppUtils.isScreenLandscape(getContext())) {
                    boolean isBookPageFragmentShown = ((getContext() instanceof WDDesignPhotoBookActivity) && ((WDDesignPhotoBookActivity) getContext())
                            .isEditFragmentShown() == false);
                    if (isBookPageFragmentShown) {
                        // A 65dp square pinned to the top-right corner.
                        int width = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 65f);
                        int height = width;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                        params.gravity = Gravity.RIGHT | Gravity.TOP;
                        if (badgeView == null) {
                            badgeView = new ImageView(getContext());
                            this.addView(badgeView, params);
                        } else {
                            updateViewLayout(badgeView, params);
                        }

                        // Load badge image from url
                        ImageLoader.getInstance().displayImage(bCoverCfg.getSnipe(), badgeView);
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        if (badgeView != null) {
                            badgeView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (badgeView != null) {
                        badgeView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (badgeView != null) {
                    badgeView.setVisibility(View.GONE);
                }
            }

            // This runs after every view is added or updated, so the overlay views end up above
            // the photos.
            bringViewsToFront();
            if (clickSupport) {
                addOnClickSupport();
            }
            // Text-only covers with no photo slots have nothing to load asynchronously, so page
            // loading is reported complete right away.
            if ((this.page.isCoverFront() || this.page.isCoverRear()) && template != null && template.isTextOnlyTemplate()) {
                if (temp_photoSlots == null || temp_photoSlots.size() <= 0) {
                    if (listener != null) {
                        listener.onPageLoadingComplete(this);
                    }
                }
            }
            showTemplateId(template);
            invalidate();
        }
    }

    // ---- members of WDPageView.3.java ----
    protected TextView                      templateIdView;

    protected void refreshFoilView() {
        // Only foil templates use the foil view. For foil-alone templates the view is hidden and
        // no load is started, but only when the view exists.
        LayoutTemplate template = page.getLayoutTemplate();
        if (template != null && template.isFoil()) {
            if (template.isFoilAlone()) {
                if (foilView != null) {
                    foilView.setVisibility(View.GONE);
                    return;
                }
            }
            foilView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = foilView.getLayoutParams();
            // The foil is requested at 1.5 times its layout size, so a 200×100 view loads at
            // 300×150.
            int width = CommonUtils.mathRound2Int(params.width * 1.5f);
            int height = CommonUtils.mathRound2Int(params.height * 1.5f);
            NonViewAware imageAware = new NonViewAware(new ImageSize(width, height), ViewScaleType.fromImageView(foilView));
            ImageLoader.getInstance().displayImage("templatethumbnail:\\" + template.getFoilPNG(), imageAware,
                emptyImageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Failure still marks "foil_slot" as done, so a missing foil image cannot
                    // stall the page's completion.
                    onPhotoLoadComplete("foil_slot");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    foilView.setImageBitmap(loadedBitmap);
                    onPhotoLoadComplete("foil_slot");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
            });
        }

    }

    private void loadImage(final String generateUri, final ImageView imageView, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener) {
        loadImage(generateUri, imageView, loadingListener, false);
    }

    private void loadImage(final String generateUri, final ImageView imageView, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener,
                           boolean useHighResImage) {
        // An empty URI is reported as a failure to the listener before tracking, so the slot is
        // still marked done and the page can finish loading.
        if (TextUtils.isEmpty(generateUri)) {
            if (loadingListener != null) {
                loadingListener.onLoadingFailed(generateUri, imageView, null);
            }

            // The tracking details read several page and parent fields that may be null. Any
            // exception here is swallowed so that the report cannot break the load.
            try {
                com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill fillObj = page.getBgObj();
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "BG issues", "generateKey null!", "templateid="
                    + page.getLayoutTemplate().getTemplateUID() + ", pageIndex=" + getPageIndex() + ", bgType=" + fillObj.getType()
                    + ", bgName=" + page.getBgPatternName() + ", flag="
                    + String.format("[%b,%b,%b,%b,%b,%b]", page.isShouldShowDefaultBackground(), page.haveDefaultBackground(), page.isInSelectCoverMode(),
                    page.getParent().isBgColorCoverManuallySet(), page.getParent().isBgColorCoverSet(),
                    page.isShouldFilterBgBlacklist()) + ", " + Preference.getInstallID() , 1L);

                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "BG issues", "generateKey null! - JSON", "pageIndex=" + getPageIndex()
                    + ", json=" + page.getPattern() + ", " + Preference.getInstallID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }


        ViewScaleType scaleType;
        if (imageView == null) {
            scaleType = ViewScaleType.FIT_INSIDE;
        } else {
            scaleType = ViewScaleType.fromImageView(imageView);
        }

        // The high-resolution target is 1.5 times the screen's shorter side, so a 1080 px side
        // asks for 1620×1620. Otherwise a fixed 512×512 is used.
        int displayInShortSide = CommonUtils.mathRound2Int(AppUtils.getScreenShorterSideSize() * 1.5f);
        NonViewAware imageAware = null;
        if (useHighResImage) {
            imageAware = new NonViewAware(new ImageSize(displayInShortSide, displayInShortSide), scaleType);
        } else {
            imageAware = new NonViewAware(new ImageSize(512, 512), scaleType);
        }

        // The target size must match the one given to imageAware. Otherwise the memory-cache key
        // differs from the key the loader stored under, and the lookup misses.
        ImageSize targetSize = useHighResImage ? new ImageSize(displayInShortSide, displayInShortSide) : new ImageSize(512, 512);
        List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(MemoryCacheUtils.generateKey(generateUri,
            ImageSizeUtils.defineTargetSizeForView(imageAware, targetSize)), ImageLoader.getInstance().getMemoryCache());
        // On a cache hit the listener is called synchronously with the cached bitmap, and the
        // loader is skipped entirely.
        if (list.size() > 0) { // bitmap in memory
            Bitmap bitmap = list.get(0);
            if (bitmap != null) {
                if (loadingListener != null) {
                    loadingListener.onLoadingComplete(generateUri, imageView, bitmap);
                }
                return;
            }
        }

        // high res images use the high res display configs
        ImageLoader.getInstance().displayImage(generateUri, imageAware, useHighResImage ? highResOptions : photoDisplayOptions, loadingListener);

    }

    protected void reloadPNG(final ImageView imageView, final PhotoElement elt) {
        final LayoutTemplate layoutTemplate = page.getLayoutTemplate();

        String pngPath = elt.sourcePath;

        // For sentiment elements, the PNG of the candidate chosen on the page replaces sourcePath
        // when such a candidate exists.
        if (elt.isSentiment() && elt != null) {
            PhotoElement.Candidate selected = elt.getCandidate(page.getCandidateSelection());
            if (null != selected) {
                pngPath = selected.getPng();
            }
        }


        if (!TextUtils.isEmpty(pngPath)) {
            final String finalPngPath = pngPath;
            com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    onPhotoLoadComplete(elt.label);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    imageView.setImageBitmap(loadedBitmap);
                    // Only cover pages and masked interior pages act on the loaded template PNG.
                    // For any other page type the bitmap is set, but onPhotoLoadComplete is never
                    // called for this element.
                    if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                        if (layoutTemplate != null && layoutTemplate.isFoil()) {
                            // show the photo slot views once the template png is loaded
                            for (Map.Entry<String, ImageView> entry : photoViews.entrySet()) {
                                if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                                    continue;
                                }

                                String slotName = entry.getKey();
                                ImageView slotView = entry.getValue();

                                if (slotView instanceof ImageTouchView) {
                                    slotView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // The cover tint is reset to white before applyBackground. applyBackground
                        // may then set the real background colour.
                        setCoverPngColor(Color.WHITE);
                        applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedBitmap, elt, imageView);

                        // The tag records which PNG was drawn at which page size, for which
                        // template and at which page index. The index is -1 when the page has no
                        // parent.
                        imageView.setTag(new SlotKey(finalPngPath, new SizeF(pageWidth, pageHeight), page.getTemplateId(), (page.getParent() != null ? page.getParent().getPageIndex(page) : -1)));

                        // With a background pattern, completion for this element is reported later
                        // by the background path instead of here.
                        if (!page.isBgPattern()) {
                            onPhotoLoadComplete(elt.label);
                        }
                    } else if (page.getPageType() == WDPage.PageType.Page && page.isMaskMode()) {
                        applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedBitmap, elt, imageView);

                        for (Map.Entry<String, ImageView> entry : photoViews.entrySet()) {
                            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                                continue;
                            }

                            String slotName = entry.getKey();
                            ImageView slotView = entry.getValue();

                            if (slotView instanceof ImageTouchView) {
                                slotView.setVisibility(View.VISIBLE);
                            }
                        }

                        imageView.setTag(new SlotKey(finalPngPath, new SizeF(pageWidth, pageHeight), page.getTemplateId(), (page.getParent() != null ? page.getParent().getPageIndex(
                            page) : -1)));
                        if (!page.isBgPattern()) {
                            onPhotoLoadComplete(elt.label);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Logger.debug(TAG, "reloadPNG onLoadingCancelled: ");
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
            };

            final String generateUri = "templatethumbnail:\\" + pngPath;
            loadImage(generateUri, imageView, loadingListener, elt.useHighResImage());

        } else {
            // With no PNG path the element is marked done at once, and the plain background colour
            // is used when a template exists.
            onPhotoLoadComplete(elt.label);
            if (layoutTemplate != null) {
                setCoverPngColor(page.getBgColor());
            }
        }
    }

    private void applyBackground(WDPage page, boolean backgroundMode, String patternFile, int bgColor, Bitmap loadedBitmap, PhotoElement elt,
                                 ImageView imageView) {
        if (null == elt) {
            return;
        }

        // A pattern background is drawn only for non-raster elements that are not shown as
        // originals. Every other case falls back to the plain colour and reports completion right
        // away.
        if (!elt.isRasterElement() && !elt.isShowOriginal() && backgroundMode) {
            loadPngBackground(page, patternFile, loadedBitmap, elt, imageView);
        } else {
            setCoverPngColor(bgColor);
            onPhotoLoadComplete(elt.label);
        }
    }

    protected void showTemplateId(LayoutTemplate layoutTemplate) {
        // The template id label appears only when the "showTemplateId" preference is on. It is
        // created once, then re-texted and brought to the front on each call.
        if (SecurePreferenceManager.instance().getBoolean("showTemplateId", false) && layoutTemplate != null) {

            if (templateIdView == null) {
                templateIdView = new TextView(getContext());

                FrameLayout.LayoutParams templateIdLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                templateIdLayoutParams.leftMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
                templateIdLayoutParams.topMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
                addView(templateIdView, templateIdLayoutParams);
            }

            if (layoutTemplate != null) {
                templateIdView.setText(layoutTemplate.getTemplateUID());
            }

            templateIdView.bringToFront();
        }
    }

    protected void refreshProfileImage() {
        // The profile view is kept in photoViews under "profile_id", so it is found and
        // re-laid-out on later refreshes instead of being added twice.
        CircleImageView profileImageView = (CircleImageView) photoViews.get("profile_id");
        FrameLayout.LayoutParams params = calculateProfileLayoutParams();
        if (profileImageView != null) {
            // 已经有该view
            updateViewLayout(profileImageView, params);
        } else {
            // 还没有该view则需要创建一个
            profileImageView = new CircleImageView(getContext());
            addView(profileImageView, params);
            photoViews.put("profile_id", profileImageView);
        }

        if (page.isProfilePhotoShown()) {
            // 绘制profile图片
            WDPhoto photo = page.getPhoto("profile_id");
            if (photo != null && photo.getSelectedPhoto() != null) {
                NonViewAware imageAware = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(profileImageView));
                final CircleImageView profileView = profileImageView;
                ImageLoader.getInstance().displayImage(photo.getSelectedPhoto().getPreview(), imageAware, photoDisplayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedBitmap) {
                        // The bitmap is applied through postInMainQuery, and a null bitmap leaves
                        // the current image in place.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                if (loadedBitmap != null) {
                                    profileView.setImageBitmap(loadedBitmap);
                                }
                            }
                        });
                    }
                });
            } else {
                // With the profile shown but no selected photo, the blank placeholder picture is
                // displayed instead.
                profileImageView.setImageResource(com.facebook.common.R.drawable.com_facebook_profile_picture_blank_square);
            }
        } else {
            // 不显示图片
            profileImageView.setImageDrawable(null);
        }
    }

    // 后封面的Logo
    private void refreshCoverLogo() {
        if (page.isCoverRear()) {
            // 如果是后封面的话, 则需要显示Logo
            ImageView logoView = frameViews.get("fp_photobook_logo");
            FrameLayout.LayoutParams params = calculateLogoLayoutParams();
            if (logoView != null) {
                updateViewLayout(logoView, params);
            } else {
                logoView = new ImageView(getContext());
                addView(logoView, params);
                frameViews.put("fp_photobook_logo", logoView);
            }

            if (page.isLogoShown()) {
                // 需要显示底下的Logo
                if (page.isBgLight()) {
                    // 黑色Logo
                    logoView.setImageResource(com.zalrolix.wrendait.R.drawable.logo_pashadow);
                } else {
                    // 白色Logo
                    logoView.setImageResource(com.zalrolix.wrendait.R.drawable.logo_pashadow_w);
                }

            } else {
                // 不显示的话, 需要去除图片
                logoView.setImageDrawable(null);

            }

            // 需要刷新掉Dediction
            if (page.getDedicationSlot() != null && page.getDedicationCaption() != null) {
                refreshCaption(page.getDedicationSlot());
            }
        }
    }

    /**
     * Marks one slot as finished, then fires onPageLoadingComplete only when every flag in
     * slotFlags is true. A slot never put into slotFlags does not hold the page back, and a slot
     * put in as false blocks completion until it reports.
     */
    protected void onPhotoLoadComplete(String slotName) {
        slotFlags.put(slotName, true);
        boolean allLoaded = true;
        for (Map.Entry<String, Boolean> entry : slotFlags.entrySet()) {
            if (!entry.getValue()) {
                allLoaded = false;
                break;
            }
        }

        if (allLoaded && listener != null) {
            // Without a layout template there are no template photo slots to read.
            ArrayList<PhotoSlot> layoutTemplatePhotoSlots = page.getLayoutTemplate() != null
                ? page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout()) : null;
            // A text-only template with no photo slots counts as loaded only once a caption view
            // exists for every caption slot. If the counts differ, no completion is sent from this
            // call.
            if (page.getLayoutTemplate() != null && page.getLayoutTemplate().isTextOnlyTemplate()
                && (layoutTemplatePhotoSlots == null || (layoutTemplatePhotoSlots != null && layoutTemplatePhotoSlots.size() <= 0))) {

                ArrayList<PhotoSlotBase> layoutTemplateCaptionSlots = page.getLayoutTemplate().getLayoutTemplateCaptionSlots(page.getLayout());

                if ((captionViews != null && layoutTemplateCaptionSlots != null && captionViews.size() == layoutTemplateCaptionSlots.size())) {
                    Logger.debug(TAG, "onPhotoLoadComplete: photo load states " + slotFlags);
                    listener.onPageLoadingComplete(this);
                }
            } else {
                Logger.debug(TAG, "onPhotoLoadComplete: photo load states " + slotFlags);
                listener.onPageLoadingComplete(this);
            }
        }
    }

    protected FrameLayout.LayoutParams calculateLogoLayoutParams() {
        LayoutParams params;

        LogoSlot logoSlot = page.getLogoSlot();
        if (logoSlot != null) {
            // 如果有设计的话, 则在页面上Logo的左上角落下, 尺寸跟设计上尺寸一样
            PhotoSlotBase dedicationSlot = page.getDedicationSlot();

            params =
                new LayoutParams(CommonUtils.mathRound2Int(logoSlot.width * pageWidth), CommonUtils.mathRound2Int(logoSlot.height
                    * pageHeight));
            params.leftMargin = CommonUtils.mathRound2Int(logoSlot.x * pageWidth);
            params.topMargin = CommonUtils.mathRound2Int(logoSlot.y * pageHeight);

            // 中间距离减半, 而LeftMargin保持原位置不变, 因为没显示dediction
            if (!page.isShowDediction() && dedicationSlot != null) {
                // With the dedication hidden, the logo moves up to halfway between the
                // dedication's top and its own top. The left position stays as designed.
                params.topMargin = CommonUtils.mathRound2Int((dedicationSlot.y + logoSlot.y) / 2f * pageHeight);
            }

        } else {
            // Param值是写死的...
            float logoWidth = pageWidth * 0.15f;
            // The fallback logo keeps a 633:195 aspect ratio. For a 1000 px page it is 150 px wide
            // and about 46 px tall, centred at 90% of the page height.
            float logoHeight = 195 * logoWidth / 633;
            params =
                new LayoutParams(CommonUtils.mathRound2Int(logoWidth), CommonUtils.mathRound2Int(logoHeight));
            float Logo_CenterX= pageWidth / 2f;
            float Logo_CenterY = pageHeight * 0.9f;
            params.leftMargin = CommonUtils.mathRound2Int(Logo_CenterX - logoWidth / 2f);
            params.topMargin = CommonUtils.mathRound2Int(Logo_CenterY - logoHeight / 2f);
        }

        return params;
    }

    protected FrameLayout.LayoutParams calculateProfileLayoutParams() {
        // 使用Profile_Size定义Profile图片尺寸
        float Profile_Size = 0.15f;
        // The profile picture is a square 15% of the page width, centred on the page. On a
        // 1000×800 page it is 150 px with margins 425 and 325.
        float size = Profile_Size * pageWidth;
        LayoutParams params = new LayoutParams(CommonUtils.mathRound2Int(size), CommonUtils.mathRound2Int(size));
        float centerX = pageWidth / 2f;
        float centerY = pageHeight / 2f;
        params.leftMargin = CommonUtils.mathRound2Int(centerX - size / 2f);
        params.topMargin = CommonUtils.mathRound2Int(centerY - size / 2f);
        return params;
    }

    public PhotoSlot getPhotoOrCaptionSlot(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            return null;
        }

        // Photo slots are looked up before caption slots, so a name present in both resolves to
        // the photo slot.
        PhotoSlot slot = getPhotoSlotBySlotName(slotName);
        if (slot != null) {
            return slot;
        } else {
            slot = getCaptionSlotBySlotName(slotName);
            if (slot != null) {
                return slot;
            }
        }
        return null;
    }

    public void refreshSlotPartially(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.error(TAG, "refreshSlotPartially: slotName is Empty");
            return;
        }

        PhotoSlot slot = getPhotoOrCaptionSlot(slotName);
        if (slot == null) {
            return;
        }

        // A caption change refreshes every caption slot of the layout, plus the dedication
        // caption, rather than only the named slot.
        if (slot instanceof PhotoSlotBase) {
            PhotoSlotBase captionSlot = (PhotoSlotBase) slot;

            List<PhotoSlotBase> captionSlots = page.getLayoutTemplate().getLayoutTemplateCaptionSlots(page.getLayout());
            if (captionSlots != null && !captionSlots.isEmpty()) {
                for (int i = 0; i < captionSlots.size(); i++) {
                    PhotoSlotBase temp = captionSlots.get(i);
                    refreshCaption(temp, true);
                }
            }
            // 如果是Dediction上的caption，需要再次刷新
            if (page.getDedicationCaption() != null && page.getDedicationSlot() != null) {
                refreshCaption(page.getDedicationSlot(), true);
            }
        } else {
            refreshPhotoSlot(slot, false, null, false, null, true);
        }
    }

    public void refreshGraphicsPartially() {
        if (null == this.getWDPage() || null == this.getWDPage().getLayoutTemplate()) {
            return;
        }
        // The cover-slot list is raw-typed and cast to PhotoElement. Null entries are skipped, and
        // each remaining element's PNG is reloaded into its cover view.
        List rasterSlots = this.getWDPage().getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
        if (rasterSlots != null) {
            for (PhotoElement element : (List<PhotoElement>) rasterSlots) {
                if (null == element) {
                    continue;
                }

                ImageView imageView = coverViews.get(element.label);
                reloadPNG(imageView, element);
            }
        }
    }

    // ---- members of WDPageView.4.java ----
	protected boolean optionFlag = false;

    protected void setCaptionTracking(final TextView textView, PhotoSlotBase slot, WDCaption caption) {
        // Caption tracking applies only to books whose version compares at or above "1.6"; older
        // books keep the view's default letter spacing.
        if (AppUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.6") >= 0) {
            if (textView == null || slot == null || caption == null) {
                return;
            }

            // Tracking is in thousandths of an em, so it is divided by 1000 before being applied.
            // For example, 50 gives a letter spacing of 0.05 em.
            float tracking = TextFitter.initCaptionTracking(page, slot.name) * caption.getTextTrackingScaleForDisplay(caption.getFont());

            if (textView instanceof MyTextView) {
                ((MyTextView) textView).setTracking(tracking / 1000f);
            } else {
                textView.setLetterSpacing(tracking / 1000f);
            }
        }
    }

    protected void refreshSpine(PhotoSlotScaled slot) {
        float borderWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);

        FrameLayout.LayoutParams params = getLayoutParamsBySpineSlot(slot);
        // The params are widened by the border on every side, so the text sits inside the 2dp
        // border drawn around the slot. For example, a 100x20 slot becomes 104x24 at density 1.
        params.leftMargin -= borderWidth;
        params.topMargin -= borderWidth;
        params.width += borderWidth * 2;
        params.height += borderWidth * 2;
        TextView textView = captionViews2.get(slot.name);
        LinearLayout lineLayout = captionLayouts.get(slot.name);

        // Text-only pages and the Comments, Date, Like and Location tags need a plain TextView.
        // Any other slot tag needs a MyTextView. When the cached view is the wrong kind, it is
        // dropped so a new one of the right kind is created below.
        if (page.isPageInnerTemplateTextOnly() || (slot.slotTag == PhotoSlotBase.SlotTag.Comments || slot.slotTag == PhotoSlotBase.SlotTag.Date
                || slot.slotTag == PhotoSlotBase.SlotTag.Like || slot.slotTag == PhotoSlotBase.SlotTag.Location)) {
            if (textView != null && textView instanceof MyTextView) {
                // The entry is removed from captionViews, while the stale view stays registered in
                // captionViews2 until the put below replaces it.
                captionViews.remove(slot.name);
                removeView(textView);
                textView = null;
                if (!captionLayoutsEnabled) {
                    lineLayout = null;
                } else {
                    captionLayouts.remove(slot.name);
                    removeView(lineLayout);
                    lineLayout = null;
                }
            }
        } else {
            if (!(textView instanceof MyTextView)) {
                captionViews.remove(slot.name);
                removeView(textView);
                textView = null;
                if (!captionLayoutsEnabled) {
                    lineLayout = null;
                } else {
                    captionLayouts.remove(slot.name);
                    removeView(lineLayout);
                    lineLayout = null;
                }
            }
        }

        if (textView != null) {
            updateViewLayout(textView, params);
        } else {
            textView = new TextView(getContext());
            // captionView always tracks the most recently created spine caption view, not the one
            // being refreshed.
            captionView = textView;
            addView(textView, params);
            captionViews2.put(slot.name, textView);
        }

        if (captionLayoutsEnabled) {
            if (lineLayout == null) {
                lineLayout = new LinearLayout(getContext());
                lineLayout.setContentDescription("m_captionWraperView");
                lineLayout.setVisibility(View.VISIBLE);
                // The wrapper layout uses the unwidened slot params, so it is borderWidth smaller
                // on each side than the text view.
                addView(lineLayout, getLayoutParamsBySpineSlot(slot));
            } else {
                lineLayout.setVisibility(View.VISIBLE);
                updateViewLayout(lineLayout, getLayoutParamsBySpineSlot(slot));
            }

            lineLayout.setGravity(Gravity.TOP | Gravity.LEFT);
            if (showCaptionBorder) {
                lineLayout.setBackgroundResource(R.drawable.border_text_slot);
            }
            captionLayouts.put(slot.name, lineLayout);
        }

        textView.setEnabled(captionEditable);
        textView.setBackground(null);
        textView.bringToFront();

        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // Without a current book the spine text, font and colour are left unchanged, and the
        // spine-rotation step below is skipped too.
        if (book == null) {
            Logger.error(TAG, "book is null");
            return;
        }

        WDCoverSpine coverSpine = book.getCoverSpine();
        if (coverSpine != null) {
            textView.setText(coverSpine.getText());

            Typeface tf = coverSpine.getFont().getTypeface();
            textView.setTypeface(tf);

            textView.setTextColor(CommonUtils.colorWithHexString(coverSpine.getColor()));
            textView.setShadowLayer(1.0f, 1f, 1f, Color.parseColor("#000000"));
        }

        if (slot.slotTag == PhotoSlotBase.SlotTag.Normal) {
            TextFitter.FitResult fitResult = refreshCaptionContentAndFontSize(slot, textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitResult.fontSize);

            // The fitted caption text wins when either string is empty or both differ only in
            // case. Otherwise the cover spine's refer text is shown instead of the fitted text.
            String title = coverSpine!=null ? coverSpine.getReferText():null;

            // try to sync caption with title
            if (TextUtils.isEmpty(fitResult.text) || TextUtils.isEmpty(title) || fitResult.text.equalsIgnoreCase(title)) {
                title = fitResult.text;
            }
            textView.setText(title);
        }

        // The caption is rotated 90 degrees about its top-left corner, so the layout's height
        // becomes its on-screen width. Translations then place it inside a spine strip that is
        // pageHeight * ratio wide.
        if (displayOptions != null && displayOptions.isSpineView()) {
            textView.setPivotX(0.0f);
            textView.setPivotY(0.0f);
            textView.setRotation(90);

            int height = this.pageHeight;
            float scaleFactor = slot.extraScale;
            float ratio =  BookSpine.getBookSpineRatioDefault(page!=null && page.isSquare());
            float width = pageHeight * ratio;

            // slot.x is a fraction of the page height and is rounded to whole pixels. The border
            // offset is subtracted and 2dp added back. At density 1, slot.x = 0.25 and height 400
            // give 100 - 2 + 2 = 100.
            float diff = CommonUtils.mathRound2Int(slot.x*height ) -borderWidth+ CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);

            textView.setTranslationY(diff);
            // This centres the rotated view's on-screen width, params.height, inside the spine
            // width, then adds the rotation offset. For example, with params.height 24, width 40
            // and density 1, the result is 24 + 8 + 2 = 34.
            float x = params.height + (width - params.height)/2.0f+ CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            textView.setTranslationX(x);

            if (captionLayoutsEnabled) {
                // lineLayout cannot be null here, because the captionLayoutsEnabled branch above
                // always assigns it.
                lineLayout.setPivotX(0.0f);
                lineLayout.setPivotY(0.0f);
                lineLayout.setRotation(90);
                FrameLayout.LayoutParams layoutParams = getLayoutParamsBySpineSlot(slot);
                // The wrapper uses the same placement as the text view but without the extra 2dp,
                // because its params are not border-widened.
                diff = CommonUtils.mathRound2Int(height*slot.x) - borderWidth;
                lineLayout.setTranslationY(diff);
                float xx = layoutParams.height + (width - layoutParams.height)/2.0f;
                lineLayout.setTranslationX(xx);
            }
        }
    }

    /**
     * Only the layout whose key matches slotName, ignoring case, gets the dashed focus border.
     * Every other layout gets the plain border or none. An empty slotName clears the focus from
     * all of them.
     */
    public void refreshTextFocusBorderPartially(String slotName) {
        if (captionLayouts != null && captionLayouts.size() > 0) {
            for (String key : captionLayouts.keySet()) {
                LinearLayout captionLayout = captionLayouts.get(key);
					if (!TextUtils.isEmpty(slotName) && key.equalsIgnoreCase(slotName)) {
						captionLayout.setBackgroundResource(R.drawable.border_dash_text_slot);
					} else if (captionLayoutsEnabled && showCaptionBorder) {
						captionLayout.setBackgroundResource(R.drawable.border_text_slot);
					} else {
						captionLayout.setBackgroundResource(android.R.color.transparent);
					}
            }
        } else {
            Logger.error(TAG, "refreshTextFocusBorderPartially--->captionWraperViews == null!");
        }
    }

    /**
	 * Refreshes the caption of the given slot, not treating it as the current page.
	 */
	protected void refreshCaption(PhotoSlotBase slot) {
		refreshCaption(slot, false);
	}



	public void refreshBackGroundColorPartially() {
		refreshBackGroundColorPartially(page, false);
	}
	/**
	 * isCurrentPage only changes which page the photo lookup in the slot loop reads. Background
	 * decisions always use the page argument. The mask check is the exception and reads this.page.
	 */
	public void refreshBackGroundColorPartially(final WDPage page, boolean isCurrentPage) {
		if (page.isCover()) {
			if (page.isCoverRear()) {
				refreshCoverLogo();
			}

			// Set cover background
			if (page.getParent() != null) {
				if (page.isBgPattern()) {
					final String patternFile = page.getPatternFile();
					// Pattern images load asynchronously, so the callback compares the pattern
					// file captured at request time. A late result for an older pattern is then
					// ignored instead of overwriting the newer background.
					loadImage(patternFile, null, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (!TextUtils.equals(patternFile, page.getPatternFile())) {
								Logger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							// The colour is set first and then replaced by the pattern drawable.
							// Only the drawable remains visible.
							setBackgroundColor(page.getBgColor());

							BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
							setBackground(drawable);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
						final ImageView imageView = entry.getValue();
						final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						final com.nostra13.universalimageloader.core.listener.ImageLoadingListener bgListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										// The page state is re-read when the load completes rather
										// than captured, so the graphic reflects the background
										// chosen by then.
										applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedImage, photoElement, imageView);
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										Logger.debug(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
									}
								};

						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());
					}
				} else {
					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
						final ImageView imageView = entry.getValue();
						final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						com.nostra13.universalimageloader.core.listener.ImageLoadingListener bgListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								imageView.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						};

						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());
					}
					// For a plain colour, both the view background and the cover graphic tint
					// follow the page colour.
					setBackgroundColor(page.getBgColor());

                    setCoverPngColor(page.getBgColor());
				}
			}
		} else if (page.getPageType() == WDPage.PageType.Page && this.page.getLayoutTemplate().isMask()) {
			if (page.getParent() != null) {
				if (page.isBgPattern()) {
					final String patternFile = page.getPatternFile();
					com.nostra13.universalimageloader.core.listener.ImageLoadingListener bgListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (!TextUtils.equals(patternFile, page.getPatternFile())) {
								Logger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
							setBackground(drawable);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					};

                    // This load passes no target view, so the only visible result is the
                    // callback's setBackground.
                    loadImage(page.getPatternFile(), null, bgListener);

                    // Reset the cover png color to white
                    setCoverPngColor(Color.WHITE);

					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
                        final ImageView imageView = entry.getValue();
                        final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						bgListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Logger.debug(TAG, "onLoadingComplete: png image = " + imageUri);
                                applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedImage, photoElement, imageView);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								Logger.debug(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}
						};
						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());

                    }
				} else {
					for (Entry<String, ImageView> entry : coverViews.entrySet()) {
						final ImageView imageView = entry.getValue();
						final PhotoElement photoElement = getGraphicSlotBySlotName(entry.getKey());
						com.nostra13.universalimageloader.core.listener.ImageLoadingListener bgListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								imageView.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								Logger.debug(TAG, "refreshBackGroundColorPartially onLoadingCancelled: ");
							}
						};


						loadImage("templatethumbnail:\\" + photoElement.sourcePath, entry.getValue(), bgListener, photoElement.useHighResImage());
					}
					setBackgroundColor(page.getBgColor());

                    setCoverPngColor(page.getBgColor());
				}
			}
		} else if (page.isCoverBack()) {
			// Inside cover uses a fixed color
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
		} else if (page.getParent() != null) {
			if (page.isBgPattern()) {
				// image
				final String patternFile = page.getPatternFile();
				com.nostra13.universalimageloader.core.listener.ImageLoadingListener bgListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                }

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (!TextUtils.equals(patternFile, page.getPatternFile())) {
							Logger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}

						BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
						setBackground(drawable);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				};
				// A throwaway ImageView is passed as the target. The background itself is set only
				// by the callback.
				loadImage(page.getPatternFile(), new ImageView(getContext()), bgListener);
			} else {
				setBackgroundColor(page.getBgColor());
			}
		}
		
		// After the background, every empty photo slot is refreshed with the add-photo icon or a
		// cleared image, plus padding and a slot background. Filled slots only get their slot
		// background updated.
		if (photoViews == null) {
			return;
		}
		
		for (Entry<String, ImageView> entry : photoViews.entrySet()) {
			// Entries with an empty slot name are skipped, because the slot lookup is keyed by
			// name.
			if (entry == null || TextUtils.isEmpty(entry.getKey())) {
				continue;
			}

			final String slotName = entry.getKey();
			PhotoSlot slot = getPhotoSlotBySlotName(slotName);
			ImageView v = entry.getValue();
			if (v instanceof ImageTouchView) {
				ImageTouchView iv = (ImageTouchView) v;
				WDPhoto myPhoto = isCurrentPage ? this.page.getPhoto(slotName) : page.getPhoto(slotName);
				if (myPhoto == null || myPhoto.getSelectedPhoto() == null) {
					if (showAddPhotoIcon) {
						// Spine views never show the add-photo icon, even when showAddPhotoIcon is
						// set.
						if (displayOptions==null || !displayOptions.spineView) {
						FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(slot);

						BitmapDrawable bmpDraw = null;
						if (useGrayAddIcon) {
							bmpDraw = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
						} else {
							// The dark icon is used on light pages unless the gray multi-slot
							// background applies. In that case the white icon is chosen so it
							// contrasts with the gray.
							if ((this.page.isBgLight()) && (!(grayPhotoSlotBg && isMultiPhotoSlot()))) {
								bmpDraw = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
							} else {
								bmpDraw = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
							}
						}

						Rect r = new Rect();
						// The icon width is half the slot height, capped at the drawable's
						// intrinsic width, and the height keeps the aspect ratio. For example, a
						// 300px-tall slot with a 96x64 icon gives a width of min(150, 96) = 96 and
						// a height of 96 * 64 / 96 = 64.
						r.right = layoutParams.height/2;
						// Cap the icon width at its intrinsic width and keep its aspect ratio
						r.right = r.right > bmpDraw.getIntrinsicWidth()?bmpDraw.getIntrinsicWidth():r.right;
						r.bottom = r.right*bmpDraw.getIntrinsicHeight()/bmpDraw.getIntrinsicWidth();
						bmpDraw.setBounds(r);

						iv.setImageDrawable(bmpDraw);
						} else {
							iv.setImageDrawable(null);
						}
					} else {
						iv.setImageDrawable(null);
					}
					
					// The padding matches the 2dp border, so the icon or background stays inside
					// the slot outline.
					int borderWidthPixels = AppUtils.dipToPixels(2);
					iv.setPadding(borderWidthPixels, borderWidthPixels, borderWidthPixels, borderWidthPixels);
							
					if (grayPhotoSlotBg && isMultiPhotoSlot()) {
						iv.setBackgroundColor(getGrayBg());
					} else {
						updatePhotoSlotBackgroundColor(iv);
					}
				} else {
					updatePhotoSlotBackgroundColor(iv);
				}
			}
		}
	}

    // ---- members of WDPageView.5.java ----
    protected boolean compactCaptions = false;

    protected int lastTouchAction = 0;
    protected float captionFontSize = 0;

    /**
     * Lays out, creates or reuses, styles, sizes and fills the text view for one caption slot,
     * plus its optional wrapper layout and foil image. The dedication slot uses titleView instead
     * of the captionViews map.
     */
    protected void refreshCaption(PhotoSlotBase slot, boolean isMultiPreviewMode) {
        boolean isMyDedication = TextUtils.equals(slot.name, "dedication");

        // If caption is set to center and no compact necessary, work on a copy moved to the shared center
        float centerY = page.isCaptionNeedToCenter() && !compactCaptions ? page.getSortedCaptionSlotsCenterY() : 0.0f;
        // When captions are centered and not compacted, a copy is moved so the page's shared slot
        // keeps its own y. A center of 0 means no centering, and the original slot is used.
        PhotoSlotBase captionSlot = centerY > 0.0f ? CommonUtils.copySerializable(slot) : null;
        if (captionSlot != null) {
            captionSlot.y = centerY;
        } else {
            captionSlot = slot;
        }

        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.DeviceType.PAD_3x4) {
            // On PAD_3x4 devices the padding scales with page width against a base of 839, so a
            // pageWidth of 839 gives exactly 7dp and a pageWidth of 1678 gives 14dp.
            captionPadding = (CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 7.0f) / 839) * pageWidth;
        }

        FrameLayout.LayoutParams params = getLayoutParamsBySlot(captionSlot);
        // Expand the boundaries of the text view to make text slightly bigger than slot
        params.leftMargin -= captionPadding;
        params.topMargin -= captionPadding;
        params.width += captionPadding * 2;
        params.height += captionPadding * 2;

        TextView captionView = captionViews.get(captionSlot.name);
        if (isMyDedication) {
            captionView = titleView;
        }

        LinearLayout linearLayout = captionLayouts.get(captionSlot.name);

        // Drop a cached view whose class no longer matches the caption kind:
        // single-line normal captions use MyTextView, all others a plain TextView.
        if (page.isCaptionMultiLine(captionSlot.name) || captionSlot.slotTag == PhotoSlotBase.SlotTag.Comments || captionSlot.slotTag == PhotoSlotBase.SlotTag.Date ||
                captionSlot.slotTag == PhotoSlotBase.SlotTag.Like || captionSlot.slotTag == PhotoSlotBase.SlotTag.Location) {
            // The cached view is removed from the map, from this layout and, with wrappers
            // enabled, together with its wrapper, so the code below builds a matching replacement.
            if (captionView instanceof MyTextView) {
                captionViews.remove(captionSlot.name);
                removeView(captionView);
                if (captionLayoutsEnabled) {
                    captionLayouts.remove(captionSlot.name);
                    removeView(linearLayout);
                    captionView = null;
                    linearLayout = null;
                } else {
                    captionView = null;
                }
            }
        } else {
            if (!(captionView instanceof MyTextView)) {
                captionViews.remove(captionSlot.name);
                removeView(captionView);
                if (captionLayoutsEnabled) {
                    captionLayouts.remove(captionSlot.name);
                    removeView(linearLayout);
                    captionView = null;
                    linearLayout = null;
                } else {
                    captionView = null;
                }
            }
        }

        // A surviving view of the right class is only re-laid out; otherwise a new view of the
        // right class is created and added.
        boolean update = (captionView != null);
        if (update) {
            if (captionView instanceof MyTextView) {
                ((MyTextView) captionView).setCaptionOffset(captionPadding);
            }
            updateViewLayout(captionView, params);
        } else {
            if (page.isCaptionMultiLine(captionSlot.name)) {
                captionView = new TextView(getContext());
                // Multi-line captions subtract the border width so the text keeps the same inset
                // once the border is drawn.
                captionView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth));
            } else if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Comments) {
                captionView = new TextView(getContext());
                captionView.setPadding((int) captionPadding, (int) captionPadding, 0, 0);
            } else if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Date) {
                captionView = new TextView(getContext());
                captionView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
            } else if (captionSlot.slotTag != PhotoSlotBase.SlotTag.Like && captionSlot.slotTag != PhotoSlotBase.SlotTag.Location) {
                captionView = new MyTextView(getContext());
                ((MyTextView) captionView).setCaptionOffset(captionPadding);
            } else {
                captionView = new TextView(getContext());
                captionView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
            }
            addView(captionView, params);
            // The dedication view is tracked only through titleView, never in captionViews.
            if (isMyDedication) {
                titleView = captionView;
            } else {
                captionViews.put(captionSlot.name, captionView);
            }
        }
        // On the rear cover, the dedication is shown only when the page enables it; GONE also
        // removes its space.
        if (page.isCoverRear() && TextUtils.equals(captionSlot.name, "dedication")) {
            captionView.setVisibility(page.isShowDediction() ? View.VISIBLE : View.GONE);
        }
        if (captionLayoutsEnabled) {
            FrameLayout.LayoutParams captionParams = getLayoutParamsBySlot(captionSlot);
            // A wrap margin widens the wrapper by captionPaddingLarge on each side, in the same
            // way the text view was widened.
            if (captionSlot.hasBackground)
            {
                captionParams.leftMargin -= captionPaddingLarge;
                captionParams.topMargin -= captionPaddingLarge;
                captionParams.width += captionPaddingLarge * 2;
                captionParams.height += captionPaddingLarge * 2;
            }
            if (linearLayout == null) {
                linearLayout = new LinearLayout(getContext());
                linearLayout.setContentDescription("m_captionWraperView");
                linearLayout.setVisibility(View.VISIBLE);
                addView(linearLayout, captionParams);
            } else {
                linearLayout.setVisibility(View.VISIBLE);
                updateViewLayout(linearLayout, captionParams);
            }
            linearLayout.setGravity(Gravity.LEFT | Gravity.TOP);

            if (showCaptionBorder) {
                // With borders shown, the wrapper is reset to the exact slot bounds, which drops
                // any wrap margin so the border matches the slot.
                updateViewLayout(linearLayout, getLayoutParamsBySlot(captionSlot));
                linearLayout.setBackgroundResource(com.zalrolix.wrendait.R.drawable.border_text_slot);
            }
            captionLayouts.put(captionSlot.name, linearLayout);
        }
        if (captionView != null) {
            // The text view was shifted out by the padding, so pivoting at (padding, padding)
            // rotates it about the slot's own top-left corner, as the wrapper does at (0, 0).
            applyRotationAndPivot(captionView, captionSlot.rotation, captionPadding, captionPadding);
            if (linearLayout != null) {
                applyRotationAndPivot(linearLayout, captionSlot.rotation, 0, 0);
            }

            captionView.setEnabled(captionEditable);
            captionView.setBackground(null);
            captionView.bringToFront();
        }
        WDCaption caption = page.getCaption(captionSlot.name);
        if (caption != null) {
            if (photoBook != null && !photoBook.isSocialBook()) {
                // Social books never get default text. Otherwise a null caption is always filled,
                // and an empty one only on inner pages whose template is not text-only.
                if (caption.getContent() == null || (page.getPageType() == WDPage.PageType.Page && !page.isPageInnerTemplateTextOnly() && caption.getContent().isEmpty())) {
                    // Fill in the template's default text for a missing or empty caption.
                    try {
                        caption.setContent(page.getDefaultCaptionText(captionSlot));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Only single-line normal captions are MyTextView, so this test separates them from
            // the other kinds.
            boolean isNewCaption = captionView instanceof MyTextView;
            if (isNewCaption) {
                ((MyTextView) captionView).setText(caption.getContent());
                ((MyTextView) captionView).setCaptionSlot(captionSlot);
                captionView.setTypeface(caption.getFont().getTypeface());
                captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
            } else if (captionView != null) {
                if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Normal) {
                    captionView.setTypeface(caption.getFont().getTypeface());
                    captionView.setText(caption.getContent());
                } else {
                    // Social caption kinds always use this fixed font, whatever font the caption
                    // stores.
                    captionView.setTypeface(FontManager.getInstance().getFont("Hind Medium").getTypeface());
                    if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Like) {
                        // Like and location text gets a leading space.
                        captionView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Location) {
                        captionView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else {
                        captionView.setText(caption.getContent());
                    }
                }
                captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
            }
            // The dedication color follows the page background, dark text on a light background
            // and light text otherwise, and it overrides the caption color set above.
            if (isMyDedication && captionSlot instanceof DedicationSlot) {
                boolean isBgLight = page.isBgLight();
                captionView.setTextColor(CommonUtils.colorWithHexString(isBgLight ? ((DedicationSlot) captionSlot).getDarkColor() : ((DedicationSlot) captionSlot).getLightColor()));
            }
            setCaptionTracking(captionView, captionSlot, caption);
            // MyTextView alignment flags: 1, 16 or 4096 for left, right or otherwise; 256 or 65536 for centered or top
            int horizontalAlign = caption.getAlgin() == WDCaption.Alignment.LEFT ? 1 : (caption.getAlgin() == WDCaption.Alignment.RIGHT ? 16 : 4096);
            // On the front cover, any vertical alignment other than CENTER, including null, uses
            // the top flag.
            if (page.getPageType() == WDPage.PageType.CoverFront && isNewCaption) {
                ((MyTextView) captionView).setTextAlign((caption.getVerticalAlign() != WDCaption.VerticalAlign.CENTER ? 65536 : 256) | horizontalAlign);
            } else if (page.isCoverRear() && isNewCaption) {
                captionView.setSingleLine(true);
                WDCaption.VerticalAlign verticalAlign = caption.getVerticalAlign();
                ((MyTextView) captionView).setTextAlign((verticalAlign != null && verticalAlign == WDCaption.VerticalAlign.TOP ? 65536 : 256) | horizontalAlign);
            } else {
                int gravity =
                        caption.getVerticalAlign() == WDCaption.VerticalAlign.CENTER ? Gravity.CENTER_VERTICAL : Gravity.TOP;
                if (page.isCaptionMultiLine(captionSlot.name)) {
                    if (caption.getAlgin() == WDCaption.Alignment.RIGHT) {
                        captionView.setPadding(0, (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth));
                    } else {
                        captionView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth));
                    }
                    captionView.setSingleLine(false);
                    int horizontalGravity = (caption.getAlgin() == WDCaption.Alignment.LEFT ? Gravity.LEFT : (caption.getAlgin() == WDCaption.Alignment.RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL));
                    // A null vertical alignment leaves only horizontal gravity, so TextView's
                    // default vertical placement applies.
                    captionView.setGravity(caption.getVerticalAlign() != null ? horizontalGravity | gravity : horizontalGravity);
                } else if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Comments) {
                    captionView.setSingleLine(false);
                    captionView.setGravity(Gravity.LEFT | Gravity.TOP);
                } else if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Like || captionSlot.slotTag == PhotoSlotBase.SlotTag.Location || captionSlot.slotTag == PhotoSlotBase.SlotTag.Date) {
                    captionView.setSingleLine(true);
                    captionView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    // This branch is only reached for single-line normal captions, which were
                    // created as MyTextView above, so the cast holds.
                    captionView.setSingleLine(true);
                    ((MyTextView) captionView).setTextAlign(horizontalAlign | 256);
                }
            }
        }

        if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Normal) {
            if (page.isCaptionMultiLine(captionSlot.name)) {
                TextFitter.MultiLineFontParam result = CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(
                        photoBook, page, caption, pageWidth, pageHeight, true, compactCaptions);
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
                captionView.setLineSpacing(result.lineSpace, 1.f);

                if (page.isInnerPage()) {
                    // On inner pages a longest line wider than the content area widens the view
                    // evenly on both sides; text 220 wide in a 200 area moves the left edge by 10
                    // and adds 20 to the width. The widened params are not applied again in this
                    // method.
                    int measureTextWidth = (int) (captionView.getPaint().measureText(result.maxLengthLine));
                    int textSlotWidth = params.width - captionView.getPaddingLeft() - captionView.getPaddingRight();
                    if (measureTextWidth > textSlotWidth) {
                        params.leftMargin -= (measureTextWidth - textSlotWidth) / 2;
                        params.width = params.width + measureTextWidth - textSlotWidth;
                    }
                }

                captionView.setText(result.stringWithWhiteBlank);

                captionFontSize = result.fontSize;
                // For captions, lastTouchAction holds the rendered line count, which the comments
                // branch also relies on.
                lastTouchAction = result.maxLineCount;
            } else {
                // Find a good font size.
                TextFitter.FitResult captionAndTextSize =
                        refreshCaptionContentAndFontSize(captionSlot, captionView);

                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionAndTextSize.fontSize);

                String referContent = null;
                if (caption != null) {
                    referContent = caption.getReferContent();
                }

                String newContent = captionAndTextSize.text;
                // The stored referContent is shown only when both texts are non-empty, differ
                // ignoring case, and the feature is not disabled; otherwise the fitted content is
                // shown.
                if (TextUtils.isEmpty(newContent)
                        || TextUtils.isEmpty(referContent)
                        || newContent.equalsIgnoreCase(referContent)
                        || referContentDisabled) {
                    ((MyTextView) captionView).setText(newContent);
                } else {
                    ((MyTextView) captionView).setText(referContent);
                }
                if (page.getPageType() == WDPage.PageType.CoverFront) {
                    boolean isOnTop = false;
                    // The top-caption check applies only when the cover has at least two captions.
                    // isOnTop is set only for the topmost caption using the Niconne font.
                    if (page.getAllCaptions().size() >= 2) {
                        String topViewSlotName = getToppestCaptionView();
                        String currentSlotName = captionSlot.name;
                        WDCaption CurrentCaption = page.getCaption(currentSlotName);
                        if (CurrentCaption != null) {
                            FontInfo font = CurrentCaption.getFont();
                            if (currentSlotName.equalsIgnoreCase(topViewSlotName) && font.getFont_export_name().equalsIgnoreCase("Niconne")) {
                                isOnTop = true;
                            }
                        }
                    }

                    if (caption != null) {
                        float widthRatio = captionAndTextSize.fontScale;
                        ((MyTextView) captionView).contentSizeToFit(widthRatio, caption.getFont(), isOnTop);
                    }
                }

                if (caption != null) {
                    Logger.d("WDTextFontSizeCalculator", "refreshCaption--->textSize = " +
                            new RectF(0f, 0f, captionRenderer.getFontWidth(captionAndTextSize.fontSize, caption), captionRenderer.getFontHeight(captionAndTextSize.fontSize, caption)));
                    Logger.d("WDTextFontSizeCalculator", "refreshCaption--->slot = " + new RectF(0f, 0f, pageWidth * captionSlot.width, pageHeight * captionSlot.height));
                }

            }
        } else {

            // For social caption, calculateFont first
            TextFitter.MultiLineFontParam result = refreshSocialCaptionContentAndFontSize(captionSlot, captionView);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
            captionView.setLineSpacing(result.lineSpace, 1.f);

            if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Comments) {
                captionFontSize = result.fontSize;
                // Line counts above 18 are reduced by one, so 19 becomes 18 and 20 becomes 19.
                lastTouchAction = result.maxLineCount > 18 ? (result.maxLineCount - 1) : result.maxLineCount;//社交类型的评论桥梁文本 暂时不能显示19行
                boolean isOver18Lines = (lastTouchAction == 17);
                boolean dynamicLineSpaceRequired = false;
                if (isOver18Lines && !isLandScape()
                        && pageWidth < windowManager.getDefaultDisplay().getWidth() / 2) {
                    dynamicLineSpaceRequired = true;
                }
                if (dynamicLineSpaceRequired) {
                    captionView.setLineSpacing(Math.round(result.lineSpace * 1.1f), 1.f);
                }

                if (caption != null) {
                    //换行
                    String lineBreaks = null;
                    String temp = caption.getContent();
                    Rect rect = new Rect();
                    ArrayList<Integer> useClipLineBreak = caption.getLineBreaks();
                    // Stored line breaks are reused. Without them, the sizes are stored at five
                    // times scale and the breaks are recomputed.
                    if (useClipLineBreak != null && useClipLineBreak.size() > 0) {
                        result = caption.refreshSocialCommentsLinebreaks(
                                false, rect, false);
                    } else {
                        // Line-break parameters are stored at five times the on-screen size
                        try {
                            caption.setLineBreaks_CaptionMaxLineCount(lastTouchAction);
                            caption.setLineBreaks_CaptionLineSpace((result.lineSpace) * 5);
                            caption.setLineBreaks_CaptionWidth((captionSlot.width) * getPageWidth() * 5);
                            caption.setLineBreaks_CaptionHeight((captionSlot.height) * getPageHeight() * 5);
                            caption.setLineBreaks_CaptionFontSize((captionFontSize) * 5);
                            // Recording the slot width ratio lets later refreshes tell whether the
                            // breaks belong to this slot size.
                            caption.setLineBreaks_CaptionSlotPageRatio(captionSlot.width);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        result = caption.refreshSocialCommentsLinebreaks(
                                true, rect, false);
                    }
                    // If no break result comes back, the full content is used, so the cut check
                    // below finds nothing to shorten.
                    lineBreaks = (result != null) ? result.validString : caption.getContent();

                    // Text that is longer than its broken form did not fit. The full text is kept
                    // as the original, the content is replaced by an ellipsized version, and the
                    // caption is marked as cut.
                    if (!TextUtils.isEmpty(caption.getContent()) &&
                            !TextUtils.isEmpty(lineBreaks) &&
                            caption.getContent().length() > lineBreaks.length()) {

                        //换掉显示文本
                        Logger.d(TAG, "refreshCaption--->social comments: showEllipsize");
                        String tmpStr = addEllipsize(caption.getContent(), lineBreaks.length());
                        try {
                            caption.setOriginalContent(caption.getContent());
                            caption.setContent(tmpStr);
                            caption.setIsTextCut(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // The U+00A4 markers produced by the line-break step are turned into real
                    // newlines for display.
                    captionView.setText(caption.addWhiteSpaceWithLineBreaks().replaceAll("\\u00A4", "\n"));
                }
            } else if (captionSlot.slotTag == PhotoSlotBase.SlotTag.Location) {
                if (caption == null) {
                    Logger.e(TAG, "refreshCaption: caption == null");
                    return;
                }
                float slotRatio = caption.getLineBreaks_CaptionSlotPageRatio();
                // The stored ratio counts as the same slot when it lies within 0.01 of the slot
                // width. Text is re-shortened when the slot differs or the text does not already
                // end in "...".
                boolean sameSlot = (slotRatio > 0 && Math.abs(slotRatio - captionSlot.width) < 0.01f);
                if (!sameSlot || (caption != null && caption.getContent() != null && !caption.getContent().endsWith("..."))) {
                    // Shorten a location text that does not fit on one line
                    String locationText = caption.getContent().trim();
                    // Measuring at five times scale, with the font size rounded up by 0.5, matches
                    // the scale of the stored line-break values.
                    TextPaint titlePaint = TextFitter.initCommentsTextPaint((result.fontSize + 0.5f) * 5, TextFitter.initCaptionTracking(page, captionSlot.name));
                    TextFitter.SingleLineResult twoLineResult = TextFitter.validateSingleLine(
                            locationText,
                            titlePaint,
                            (int) (captionSlot.width * pageWidth * 5.0f), result.lineSpace * 5);
                    try {
                        caption.setLineBreaks_CaptionSlotPageRatio(captionSlot.width);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (twoLineResult != null && !TextUtils.isEmpty(twoLineResult.text) && !twoLineResult.text.equalsIgnoreCase(locationText)) {
                        // The last four characters of the fitted line are replaced by "...", so a
                        // 20-character fit is shown as 16 characters plus "...".
                        String showText = twoLineResult.text.substring(0, (twoLineResult.text.length() - 4)) + "...";
                        if (captionView instanceof MyTextView) {
                            ((MyTextView) captionView).setText(" " + showText);
                        } else {
                            captionView.setText(String.format(Locale.getDefault(), " %s", showText));
                        }
                        try {
                            if (showText != null && !showText.trim().isEmpty()) {
                                // Saving the shortened text, which ends in "...", together with
                                // the matching ratio lets the next refresh skip shortening again.
                                caption.setContent(showText);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(captionSlot.customFoilPattern)) {
            // Every load outcome except start calls onPhotoLoadComplete, so pending-load tracking
            // finishes even when the foil fails or is cancelled.
            NonViewAware imageViewAware = new NonViewAware(new ImageSize(1024, 768), ViewScaleType.FIT_INSIDE);
            final PhotoSlotBase foilSlot = captionSlot;
            final TextView foilView = captionView;
            ImageLoader.getInstance().displayImage("templatethumbnail:\\" + captionSlot.customFoilPattern, imageViewAware, emptyImageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The foil is applied through post so that the paint and the view are changed
                    // on the UI thread.
                    foilView.post(new Runnable() {

                        @Override
                        public void run() {
                            TextPaint paint = null;
                            // MyTextView draws with its own paint, so the foil must go on that
                            // paint rather than on getPaint().
                            if (foilView instanceof MyTextView) {
                                paint = ((MyTextView) foilView).getMyPaint();
                            } else {
                                paint = foilView.getPaint();
                            }
                            AppUtils.addFoilToPaint(foilView, paint, loadedImage);
                            onPhotoLoadComplete(foilSlot.name);
                        }
                    });

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    onPhotoLoadComplete(foilSlot.name);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    onPhotoLoadComplete(foilSlot.name);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
            });
        }
        // Visibility is applied last, after the content, which the visibility decision may depend
        // on.
        refreshSocialCaptionVisibility(captionSlot);
    }

    /**
     * Sets the pivot before the rotation so the angle is applied around the given point. A null
     * view is ignored.
     */
    private void applyRotationAndPivot(View view, float degree, float pivotX, float pivotY) {
        if (view != null) {
            view.setPivotX(pivotX);
            view.setPivotY(pivotY);
            view.setRotation(degree);
        }
    }

    // ---- members of WDPageView.6.java ----
    protected int maxLines = 0;

    /**
     * Cuts s to fit limit characters with "..." added. The cut is one character longer when the
     * last two characters before limit form an emoji, so the pair is not split. If limit is 3 or
     * less, or s is shorter than limit, only "..." is returned. Empty or null s gives "".
     */
    protected String addEllipsize(String s, int limit) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        String lastText = null;
        String newText = new String();
        try {
            // charAt throws when limit is below 2 or past the end of s. lastText then stays null
            // and the result is just "...".
            lastText = String.valueOf(new char[]{s.charAt(limit - 2), s.charAt(limit - 1)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (limit > 3 && lastText != null) {
            if (!TextUtils.isEmpty(lastText) && CommonUtils.isEmojiString(lastText)) {
                newText = s.substring(0, limit - 2);
            } else {
                newText = s.substring(0, limit - 3);
            }
        }
        newText += "...";
        return newText;
    }

    /**
     * Shows or hides the caption view for one social meta slot according to the book's matching
     * flag. Slots with any other tag are left untouched.
     */
    public void refreshSocialCaptionVisibility(PhotoSlotBase slot) {
        if (photoBook.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
            // The view is looked up by slot name, and every social slot is expected to have one in
            // captionViews.
            TextView view = captionViews.get(slot.name);
            if (slot.slotTag == PhotoSlotBase.SlotTag.Date) {
                view.setVisibility(photoBook.isSocialMetaDate() ? View.VISIBLE : View.GONE);
            } else if (slot.slotTag == PhotoSlotBase.SlotTag.Like) {
                view.setVisibility(photoBook.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
            } else if (slot.slotTag == PhotoSlotBase.SlotTag.Location) {
                view.setVisibility(photoBook.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
            } else if (slot.slotTag == PhotoSlotBase.SlotTag.Comments) {
                view.setVisibility(photoBook.isSocialMetaCaption() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Grows the caption box by captionPadding on every side, keeping it centred. For 5 dp padding,
     * the box starts 5 dp up and left and is 10 dp wider and taller.
     */
    protected FrameLayout.LayoutParams formatCaptionsLayoutParams(FrameLayout.LayoutParams p) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(p.width, p.height);
        layoutParams.leftMargin = (int) (p.leftMargin - captionPadding);
        layoutParams.topMargin = (int) (p.topMargin - captionPadding);
        layoutParams.width = (int) (p.width + captionPadding * 2);
        layoutParams.height = (int) (p.height + captionPadding * 2);
        return layoutParams;
    }

    protected void refreshSocialCtrlsPosition() {
        if (photoBook.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
            // All four typed captions, their views and the first line slot are used here without
            // null checks. A social template has to provide every one of them.
            WDCaption likeCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Like);
            WDCaption dateCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Date);
            WDCaption locationCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Location);
            WDCaption commentsCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            TextView likeView = captionViews.get(likeCaption.getSlotName());
            TextView dateView = captionViews.get(dateCaption.getSlotName());
            TextView locationView = captionViews.get(locationCaption.getSlotName());
            TextView commentsView = captionViews.get(commentsCaption.getSlotName());
            // A caption counts as hidden when its meta flag is off or its content is empty.
            // Visibility below follows only the flags, so an empty caption with its flag on keeps
            // its view but gives up its space.
            boolean hiddenDate = (photoBook.isSocialMetaDate() == false || (photoBook.isSocialMetaDate() && TextUtils.isEmpty(dateCaption.getContent()))) ? true : false;
            boolean hiddenLike = photoBook.isSocialMetaLikes() == false || (photoBook.isSocialMetaLikes() && TextUtils.isEmpty(likeCaption.getContent())) ? true : false;
            boolean hiddenLocation = photoBook.isSocialMetaLocation() == false || (photoBook.isSocialMetaLocation() && TextUtils.isEmpty(locationCaption.getContent())) ? true : false;
            boolean hiddenContent = photoBook.isSocialMetaCaption() == false || (photoBook.isSocialMetaCaption() && TextUtils.isEmpty(commentsCaption.getContent())) ? true : false;
            PhotoSlotBase dateSlot = page.getCaptionSlot(dateCaption.getSlotName());
            PhotoSlotBase likeSlot = page.getCaptionSlot(likeCaption.getSlotName());
            PhotoSlotBase locationSlot = page.getCaptionSlot(locationCaption.getSlotName());
            PhotoSlotBase commentsSlot = page.getCaptionSlot(commentsCaption.getSlotName());
            FrameLayout.LayoutParams dateViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(dateSlot));
            FrameLayout.LayoutParams likeViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(likeSlot));
            FrameLayout.LayoutParams locationViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(locationSlot));
            FrameLayout.LayoutParams commentsViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(commentsSlot));
            LineSlot lineSlot = page.getLayoutTemplate().getLayoutTemplateLineSlots(page.getLayout()).get(0);
            ImageView lineView = lineViews.get(lineSlot.slotName);
            // The line's width is the distance between endX and startX as a page fraction, and
            // its height is fixed at 1 dp.
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (this.pageWidth * Math.abs(lineSlot.endX - lineSlot.startX)), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0F));
            lineParams.leftMargin = (int) (this.pageWidth * lineSlot.startX);
            lineParams.topMargin = (int) (this.pageHeight * lineSlot.startY);
            int photoSharp = page.getLayoutTemplate().getPhotoSharp();
            // captions are stacked vertically unless the photo shape is 2, where they sit side by side
            if (photoSharp != 2) {
                if (hiddenDate) {
                    float deltaTop = (likeSlot.y - dateSlot.y) * this.pageHeight;
                    likeViewParams.topMargin = (int) (likeViewParams.topMargin - deltaTop);
                    locationViewParams.topMargin = (int) (locationViewParams.topMargin - deltaTop);
                    commentsViewParams.topMargin = (int) (commentsViewParams.topMargin - deltaTop);
                    lineParams.topMargin = (int) (lineParams.topMargin - deltaTop);
                }
                if (hiddenLike) {
                    float deltaTop = (locationSlot.y - likeSlot.y) * this.pageHeight;
                    locationViewParams.topMargin = (int) (locationViewParams.topMargin - deltaTop);
                    commentsViewParams.topMargin = (int) (commentsViewParams.topMargin - deltaTop);
                    lineParams.topMargin = (int) (lineParams.topMargin - deltaTop);
                }
                if (hiddenLocation) {
                    float deltaTop = (lineSlot.startY - locationSlot.y) * this.pageHeight;
                    commentsViewParams.topMargin = (int) (commentsViewParams.topMargin - deltaTop);
                    lineParams.topMargin = (int) (lineParams.topMargin - deltaTop);
                }
            }else {
                if (hiddenDate) {
                    float deltaLeft = (likeSlot.x - dateSlot.x) * this.pageWidth;
                    likeViewParams.leftMargin = (int) (likeViewParams.leftMargin - deltaLeft);
                    locationViewParams.leftMargin = (int) (locationViewParams.leftMargin - deltaLeft);
                }
                if (hiddenLike) {
                    float deltaLeft = (locationSlot.x - likeSlot.x) * this.pageWidth;
                    locationViewParams.leftMargin = (int) (locationViewParams.leftMargin - deltaLeft);
                }
            }
            // When comments are the only visible caption, they take the date slot's top so they
            // sit first. This replaces the shifted value worked out above.
            if (hiddenContent == false && hiddenLike && hiddenLocation && hiddenDate) {
                commentsViewParams.topMargin = dateViewParams.topMargin;
                likeView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
            }else{
                likeView.setVisibility(photoBook.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
                dateView.setVisibility(photoBook.isSocialMetaDate() ? View.VISIBLE : View.GONE);
                locationView.setVisibility(photoBook.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
            }
            updateViewLayout(likeView, likeViewParams);
            updateViewLayout(dateView, dateViewParams);
            updateViewLayout(locationView, locationViewParams);
            updateViewLayout(commentsView, commentsViewParams);
            updateViewLayout(lineView, lineParams);
        }
    }

    /**
     * Applies the same visibility to every line view, not just the first one.
     */
    protected void refreshLineSlotVisibility() {
        if (photoBook.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
            WDCaption likeCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Like);
            WDCaption dateCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Date);
            WDCaption locationCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Location);
            WDCaption commentsCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            boolean hasLike = (photoBook.isSocialMetaLikes()) && (likeCaption != null) && !TextUtils.isEmpty(likeCaption.getContent());
            boolean hasDate = (photoBook.isSocialMetaDate()) && (dateCaption != null) && !TextUtils.isEmpty(dateCaption.getContent());
            boolean hasLocation = (photoBook.isSocialMetaLocation()) && (locationCaption != null) && !TextUtils.isEmpty(locationCaption.getContent());
            boolean hasComments = (photoBook.isSocialMetaCaption()) && (commentsCaption != null) && !TextUtils.isEmpty(commentsCaption.getContent());
            // the separator line is shown only between meta captions and comments
            boolean visible = (hasLike || hasDate || hasLocation);
            // The line shows only when at least one meta caption and the comments both have
            // content.
            if (visible) {
                visible = hasComments;
            }
            if ((lineViews != null) && (lineViews.size() > 0)) {
                Set<String> slotNames = lineViews.keySet();
                for (String key: slotNames) {
                    ImageView imageView = lineViews.get(key);
                    imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    public int getSocialCaptionCommentsMaxLineCount() {
        return maxLines;
    }

    public float getSocialCaptionCommentsFontSize() {
        return captionFontSize;
    }

    /**
     * Returns params for whichever photo view the HashMap iterates to first; that order is not
     * fixed. The result is null when the page has no photo slots.
     */
    public FrameLayout.LayoutParams getDefaultImageLayoutParam() {
        if (page != null && page.getPhotoSlotList() != null && page.getPhotoSlotList().size() > 0) {
            Iterator<Map.Entry<String, ImageView>> it = photoViews.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ImageView> entry = it.next();
                PhotoSlot photoSlot = page.getPhotoSlot(entry.getKey());
                return getLayoutParamsBySlot(photoSlot);
            }
        }
        return null;
    }

    /**
     * In spine view the page height is the long side. Slot width is scaled by the height, and slot
     * height by the container width of pageHeight × extraScale, so the slot comes out rotated. The
     * slot is placed at the origin.
     */
    protected FrameLayout.LayoutParams getLayoutParamsBySpineSlot(PhotoSlotScaled photoSlotScaled) {
        int containerWidth = (int) (this.pageHeight * photoSlotScaled.extraScale);
        int containerHeight = this.pageHeight;
        int width = CommonUtils.mathRound2Int(containerHeight * photoSlotScaled.width);
        int height = CommonUtils.mathRound2Int(containerWidth * photoSlotScaled.height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        return layoutParams;
    }

    /**
     * Sizes a slot in pixels from its page fractions. Width and height take one extra pixel when
     * the rounding loss of size plus offset reaches 0.5, so a slot ends where its true right or
     * bottom edge rounds to. Example: left 0.1, width 0.3 on a 1005 px page gives margin 101 (from
     * 100.5) and width 302 (from 301.5 plus 0.5 carried over).
     */
    protected FrameLayout.LayoutParams getLayoutParamsBySlot(RasterArea rasterArea) {
        // carry the rounding remainders of size and offset into the size
        int width = CommonUtils.mathRound2Int(rasterArea.width * this.pageWidth);
        float widthFloat = (rasterArea.width * this.pageWidth - width) + (rasterArea.x * this.pageWidth - CommonUtils.mathRound2Int(rasterArea.x * this.pageWidth));
        if (widthFloat >= 0.5f) {
            width = width + 1;
        }
        int height = CommonUtils.mathRound2Int(rasterArea.height * this.pageHeight);
        float heightFloat = (rasterArea.height * this.pageHeight - height) + (rasterArea.y * this.pageHeight - CommonUtils.mathRound2Int(rasterArea.y * this.pageHeight));
        if (heightFloat >= 0.5f) {
            height = height + 1;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = CommonUtils.mathRound2Int(rasterArea.x * this.pageWidth);
        layoutParams.topMargin = CommonUtils.mathRound2Int(rasterArea.y * this.pageHeight);
        // On a rear cover with the logo hidden, the dedication slot is moved vertically to the
        // midpoint of the logo and dedication tops, taking the space the logo would use. Only the
        // top margin changes; the size stays that of the dedication slot.
        if (page.isLogoShown() == false && page.isCoverRear() && rasterArea instanceof PhotoSlotBase && TextUtils.equals(((PhotoSlotBase) rasterArea).name, "dedication")) {
            LogoSlot logoSlot = page.getLogoSlot();
            PhotoSlotBase dedicationSlot = page.getDedicationSlot();
            if (logoSlot != null && dedicationSlot != null) {

                layoutParams.topMargin = CommonUtils.mathRound2Int((logoSlot.y + dedicationSlot.y) / 2 * this.pageHeight);
            }
        } else if (page.isCoverFront() && displayOptions != null && displayOptions.spineView) {
            if (rasterArea instanceof PhotoSlotBase) {
                layoutParams.leftMargin = (int) (layoutParams.leftMargin + this.pageWidth * (page.isSquare() ? ArrangePageAdapter.refRatioSquare : ArrangePageAdapter.refRatioStandard));
            }
        }
        return layoutParams;
    }

    /**
     * Sizes are rounded one by one, with no remainder carried over as getLayoutParamsBySlot does,
     * so neighbouring graphics may be off by a pixel.
     */
    protected FrameLayout.LayoutParams getLayoutParamsGraphicBySlot(PhotoElement photoElement) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(CommonUtils.mathRound2Int(photoElement.width * this.pageWidth), CommonUtils.mathRound2Int(photoElement.height * this.pageHeight));
        layoutParams.leftMargin = CommonUtils.mathRound2Int(photoElement.x * this.pageWidth);
        if (displayOptions != null && displayOptions.spineView) {
            layoutParams.leftMargin = (int) (layoutParams.leftMargin + this.pageWidth * (page.isSquare() ? ArrangePageAdapter.refRatioSquare : ArrangePageAdapter.refRatioStandard));
        }
        layoutParams.topMargin = CommonUtils.mathRound2Int(photoElement.y * this.pageHeight);
        return layoutParams;
    }

    /**
     * The name match ignores case. The result is null when the layout has no photo slots or no
     * name matches. A null name throws.
     */
    protected PhotoSlot getPhotoSlotBySlotName(String name, LayoutTemplate template) {
        List<PhotoSlot> slotList = template.getLayoutTemplatePhotoSlots(page.getLayout());
        if (slotList == null || slotList.size() <= 0) {
            return null;
        }
        for (PhotoSlot s : slotList) {
            if (name.equalsIgnoreCase(s.name)) {
                return s;
            }
        }
        return null;
    }

    // ---- members of WDPageView.7.java ----

    protected ImageView borderView, bottomImageView;
    protected HashMap<String, TextView> textViews = new HashMap<String, TextView>();
    protected TextView currentTextView = null;
    protected HashMap<String, ImageView> extraImageViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> extraTextViews = new HashMap<String, TextView>();
    protected void refreshFgAndBg() {
        // The view is always sized to the page, creating layout params if it has none yet.
        ViewGroup.LayoutParams vlp = this.getLayoutParams();
        if (vlp == null) {
            vlp = new ViewGroup.LayoutParams(pageWidth, pageHeight);
        } else {
            vlp.width = pageWidth;
            vlp.height = pageHeight;
        }
        setLayoutParams(vlp);

        // Inside covers get a fixed color, pattern pages load their pattern asynchronously, and
        // all other pages use the page's own background color.
        if(page.isCoverBack()){
            setBackgroundColor(this.getResources().getColor(R.color.clr_insidecover));
            Logger.debug("pagination", "internalRefresh--->insidecover");
        }else if(page.isBgPattern()){
            String t = page.getPatternFile();
            com.nostra13.universalimageloader.core.listener.ImageLoadingListener l = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener(){

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                                                                            FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The pattern file may change while the load is in flight; a bitmap for an
                    // older pattern is dropped so it cannot overwrite the background of the
                    // current one.
                    if(!TextUtils.equals(t, page.getPatternFile())){
                        Logger.error(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
                        return;
                    }

                    final BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
                    setBackground(drawable);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            };
            loadImage(page.getPatternFile(), null, l);
        }else{
            setBackgroundColor(page.getBgColor());
        }

        // Even indexes are right-hand pages and odd ones left-hand pages; the first and last pages
        // are covers and get no page border.
        int pageIdx = photoBook.getPageIndex(page);
        // border
        if (borderView == null) {
            borderView = new ImageView(getContext());
            // New border views get square variants for square pages; an existing border is reset
            // only with the non-square resources.
            if(pageIdx == PageViewFactory.instance().getPageCount()-1 ||
                    pageIdx == 0 ){

            }else{
                if (pageIdx % 2 == 0) {
                    int rightBorderRe = R.drawable.page_border_right;
                    if(isSquarePage()){
                        rightBorderRe = R.drawable.page_border_right_square;
                    }
                    borderView.setBackgroundResource(rightBorderRe);
                } else {
                    int leftBorderRe = R.drawable.page_border_left;
                    if(isSquarePage()){
                        leftBorderRe = R.drawable.page_border_left_square;
                    }
                    borderView.setBackgroundResource(leftBorderRe);
                }
            }
            FrameLayout.LayoutParams borderLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            borderLp.leftMargin = 0;
            borderLp.topMargin = 0;
            addView(borderView, borderLp);
        } else {
            if(   pageIdx == 0 ||
                    pageIdx == PageViewFactory.instance().getPageCount()-1 ){

            }else{
                if (pageIdx % 2 == 0) {
                    borderView.setBackgroundResource(R.drawable.page_border_right);
                } else {
                    borderView.setBackgroundResource(R.drawable.page_border_left);
                }
            }
            FrameLayout.LayoutParams borderLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            borderLp.leftMargin = 0;
            borderLp.topMargin = 0;
            updateViewLayout(borderView, borderLp);
        }
        // spine view has no bottom image
        if(displayOptions != null && displayOptions.isSpineView()){
            return;
        }

        // bottomImageView
        if (bottomImageView == null) {
            bottomImageView = new ImageView(getContext());
            // Only a newly made bottom view gets the cover artwork for the first and last page; an
            // existing one is only updated for inner pages.
            if(pageIdx == PageViewFactory.instance().getPageCount()-1 ){
                CommonUtils.setBackgroundResource(getContext(), bottomImageView, DimensionHelper.getInstance().getDrawableID(getContext(), "page_cover_rear", pageWidth, page.isSquare()));
            }else if(pageIdx == 0 ){
                CommonUtils.setBackgroundResource(getContext(), bottomImageView, DimensionHelper.getInstance().getDrawableID(getContext(), "page_cover_front", pageWidth, page.isSquare()));
            }else{
                if (pageIdx % 2 == 0) {
                    CommonUtils.setBackgroundResource(getContext(), bottomImageView, DimensionHelper.getInstance().getDrawableID(getContext(), "page_front_right", pageWidth, page.isSquare()));
                } else {
                    CommonUtils.setBackgroundResource(getContext(), bottomImageView, DimensionHelper.getInstance().getDrawableID(getContext(), "page_front_left", pageWidth, page.isSquare()));
                }
            }
            FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            bottomLp.leftMargin = 0;
            bottomLp.topMargin = 0;
            addView(bottomImageView, bottomLp);
        } else {
            if(pageIdx == 0 ||
                    pageIdx == PageViewFactory.instance().getPageCount()-1 ){

            }else{
                if (pageIdx % 2 == 0) {
                    CommonUtils.setBackgroundResource(getContext(), bottomImageView, DimensionHelper.getInstance().getDrawableID(getContext(), "page_front_right", pageWidth, page.isSquare()));
                } else {
                    CommonUtils.setBackgroundResource(getContext(), bottomImageView, DimensionHelper.getInstance().getDrawableID(getContext(), "page_front_left", pageWidth, page.isSquare()));
                }
            }
            FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            bottomLp.leftMargin = 0;
            bottomLp.topMargin = 0;
            updateViewLayout(bottomImageView, bottomLp);
        }
    }


    protected void refreshPhotoSlot(PhotoSlot slot, boolean animateLayout,TemplateMatcher.TemplateMatchResult matchResult, boolean forceShow, LayoutTemplate layoutTemplate, boolean skip) {
        FrameLayout.LayoutParams slotLp = getLayoutParamsBySlot(slot);
        // When a layout change is matched to the old template, the slot starts at the position of
        // the slot it maps from, so the later animation can move it from there to its new place.
        // If several relations name this slot, the last one wins.
        if(forceShow && matchResult != null && matchResult.getSlotRelation() != null){
            for (TemplateMatcher.SlotRelation relation : matchResult.getSlotRelation()) {
                if(slot.name.equalsIgnoreCase(relation.toSlot.name)) {
                    PhotoSlot mapFromSlot = getPhotoSlotBySlotName(relation.fromSlot.name, layoutTemplate);
                    slotLp = getLayoutParamsBySlot(mapFromSlot);
                }
            }
        }
        ImageView view = photoViews.get(slot.name);
        // With skip set, no view is created or moved; an existing view is still refreshed below,
        // and a slot with no view ends here.
        if(!skip) {
            if (view == null) {
                view = new ImageTouchView(getContext());
                final ImageTouchView imageView = (ImageTouchView) view;
                imageView.setSlotName(slot.name);
                imageView.setPhotoEditListener(this);
                // Touch interception is set only when the view is created, so changing
                // allTouchForbidden later does not reach existing slot views.
                if(allTouchForbidden){
                    imageView.setParentForceInterceptTouchEvent(true);
                }
                addView(view, slotLp);
                photoViews.put(slot.name, view);
                view.setTag(slot.name);
                imageView.setWDPage(page);
                if(page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear){
                    imageView.setChangeCoverModeListener(new PageCoverModeListener(page, getFirstImageTouchView()));
                }
            } else {
                updateViewLayout(view, slotLp);
            }
        }
        if (view == null) {
            return;
        }
        if(forceShow){
            view.setVisibility(VISIBLE);
        }
        view.bringToFront();

        refreshDeleteImage(slot, forceShow, matchResult, layoutTemplate);

        addWarningBtn(view, slot);

        if (!(view instanceof ImageTouchView)) {
            Logger.error(TAG, "refreshPhotoSlot--->imageView is not ImageTouchView");
            return;
        }
        final ImageTouchView imageTouchView = (ImageTouchView) view;
        // The first ImageTouchView seen on this page becomes the single receiver of image change
        // callbacks for the page.
        if(firstImageTouch == null){
            firstImageTouch = imageTouchView;
        }
        firstImageTouch.setImageChangeListener(this);

        WDPhoto wdPhoto = page.getPhoto(slot.name);
        // An empty slot shows an add icon or nothing and keeps gestures on so a tap can start
        // picking a photo. needsRefresh is true only for page and cover types.
        if (wdPhoto == null || wdPhoto.getSelectedPhoto() == null) {
            needsRefresh = false;
            final ImageTouchView touchView = imageTouchView;
            if (page.getPageType() == WDPage.PageType.Page || page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                needsRefresh = true;
                if(showAddPhotoIcon && !(displayOptions != null && displayOptions.isSpineView())){
                    BitmapDrawable drawable;
                    if(useGrayAddIcon){
                        drawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
                    } else if(page.isBgLight() && !(grayPhotoSlotBg && isMultiPhotoSlot())) {
                        drawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);

                    } else {
                        drawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
                    }
                    Rect bound = new Rect();
                    // The icon is at most half the slot height and never larger than its intrinsic
                    // width, and its height keeps the drawable's aspect ratio. For a 300 px slot
                    // and a 96x96 icon, right = min(150, 96) = 96 and bottom = 96*96/96 = 96.
                    bound.right = slotLp.height/2;
                    bound.right = bound.right>drawable.getIntrinsicWidth()?
                            drawable.getIntrinsicWidth():bound.right;
                    bound.bottom = bound.right*drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth();
                    drawable.setBounds(bound);
                    touchView.setImageDrawable(drawable);
                }else{
                    touchView.setImageDrawable(null);
                }
                if(grayPhotoSlotBg && isMultiPhotoSlot()){
                    touchView.setBackgroundColor(getGrayBg());
                } else {
                    updatePhotoSlotBackgroundColor(touchView);
                }
            }
            touchView.setLayoutParams(slotLp);
            touchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            touchView.enableGesture(true);
            touchView.setOnImageTappedListener(this);
            int imagePadding = AppUtils.dipToPixels(2);
            touchView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            // An empty slot has nothing to load, so it is reported complete at once; otherwise the
            // page would wait for it forever.
            if(listener != null ){
                onPhotoLoadComplete(slot.name);
            }
            return;
        }
        updatePhotoSlotBackgroundColor(imageTouchView);
        needsRefresh = false;
        imageTouchView.setPhotoSlot(slot);
        // A slot with no mask helper has never had a bitmap, so the image is loaded; a slot with
        // one reuses its bitmap and is animated or refreshed in place.
        if (imageTouchView.getMaskHelper() == null) {
            imageTouchView.setTag(slot.name);
            imageTouchView.setPhoto(wdPhoto);
            imageTouchView.enableGesture(true);
            imageTouchView.setOnImageTappedListener(this);
            imageTouchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 配置图片
            NonViewAware targetSize = new NonViewAware(getProperImageSize(),
                ViewScaleType.fromImageView(imageTouchView));
            // File URIs use photoOtherDisplayOptions and everything else photoDisplayOptions,
            // chosen from the scheme of the URI actually loaded.
            String imageUri = useThumbnail?wdPhoto.getSelectedPhoto().getThumbnail():wdPhoto.getSelectedPhoto().getPreview();
            loadSlotImage(slot, slotLp,imageTouchView, wdPhoto, targetSize, imageUri, ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.FILE, false);
        }else if(animateLayout){//蚕食效果
            FrameLayout.LayoutParams originLp = (LayoutParams) view.getLayoutParams();
            // The animation is given the move and the scale from the current layout to the new
            // slot layout. Moving a 200x100 view at (10,10) to a 400x100 slot at (50,10) gives
            // deltaX 40, deltaY 0, scaleX 2, scaleY 1.
            final float deltaX =  slotLp.leftMargin - originLp.leftMargin;
            final float deltaY =  slotLp.topMargin - originLp.topMargin;
            final float scaleX = (float) slotLp.width / originLp.width;
            final float scaleY = (float) slotLp.height / originLp.height;
            ViewAnimator.getInstance().threadAnimation(view, deltaX, deltaY, scaleX, scaleY, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Each repeat rebuilds the existing helper for the current view size and
                    // bleeding, so edit state stays in step with the size mid-animation.
                    PageEditHelper maskHelper = imageTouchView.getMaskHelper();
                    if (maskHelper == null){
                        return;
                    }
                    FrameLayout.LayoutParams slotLp = (FrameLayout.LayoutParams) imageTouchView.getLayoutParams();
                    WDPhoto wdPhoto = imageTouchView.getPhoto();
                    maskHelper.setViewSize(new SizeF(slotLp.width, slotLp.height));
                    maskHelper.setBleeding(page.generateBleeding(slot.name, new SizeF(pageWidth, pageHeight), displayOptions!= null && displayOptions.isSpineView()));
                    maskHelper.setFrameSize(new SizeF(slotLp.width, slotLp.height));
                    // Fit-init runs both before and after the relative meta is set, because
                    // setting the meta depends on the fit and may change it.
                    updatePhotoEditHelperFitInit(slot, wdPhoto, maskHelper);
                    if(wdPhoto.isUseFaceInfo()){
                        maskHelper.setRelativeMeta(wdPhoto.getEditInfo());
                    } else {
                        maskHelper.doSetRelativeMeta(wdPhoto.getEditInfo(), false, false);
                    }
                    updatePhotoEditHelperFitInit(slot, wdPhoto, maskHelper);
                    imageTouchView.setInitialMaskHelper(maskHelper);
                    if(showWarnButton){
                        refreshWarningBtn(slot);
                    }
                    refreshDeleteImage(slot, forceShow, matchResult, layoutTemplate);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    PageEditHelper maskHelper = imageTouchView.getMaskHelper();
                    if (maskHelper == null){
                        return;
                    }
                    // At the end a fresh helper is built on the same bitmap with no relative meta,
                    // then the saved flips, rotation and filter are replayed and limited so no
                    // blank area shows. The result is written back as the photo's edit info.
                    PageEditHelper newMaskHelper = new PageEditHelper();
                    FrameLayout.LayoutParams slotLp = (FrameLayout.LayoutParams) imageTouchView.getLayoutParams();
                    WDPhoto wdPhoto = imageTouchView.getPhoto();
                    newMaskHelper.setWDPage(page);
                    newMaskHelper.setViewSize(new SizeF(slotLp.width, slotLp.height));
                    newMaskHelper.setBleeding(page.generateBleeding(slot.name, new SizeF(pageWidth, pageHeight), displayOptions!= null && displayOptions.isSpineView()));
                    newMaskHelper.setFrameSize(new SizeF(slotLp.width, slotLp.height));
                    newMaskHelper.setBitmap(maskHelper.getBitmap());
                    newMaskHelper.setUrl(wdPhoto.getSelectedPhoto().getPreview());
                    newMaskHelper.setBitmapOrgSize(new SizeF(wdPhoto.getSelectedPhoto().getImageWidth(), wdPhoto.getSelectedPhoto().getImageHeight()));
                    updatePhotoEditHelperFitInit(slot, wdPhoto, newMaskHelper);
                    if(wdPhoto.isUseFaceInfo()){
                        newMaskHelper.setRelativeMeta(null);
                    } else {
                        newMaskHelper.doSetRelativeMeta(null, false, false);
                    }
                    updatePhotoEditHelperFitInit(slot, wdPhoto, newMaskHelper);
                    PhotoEditHelperBase.ImageMeta relativeMeta = wdPhoto.getEditInfo();
                    if(relativeMeta != null) {
                        // Only one flip is replayed; when both are set, the horizontal flip wins.
                        if(relativeMeta.flippedHorizontal) {
                            newMaskHelper.flipBitmapH();
                        }else if(relativeMeta.flippedVertical) {
                            newMaskHelper.flipBitmapV();
                        }
                        newMaskHelper.rotate(relativeMeta.rotate);
                        newMaskHelper.filterEffect(relativeMeta.filterEffect);
                        newMaskHelper.applyNoBlankLimit();
                        wdPhoto.setEditInfo(newMaskHelper.getRelativeMeta());
                    }
                    imageTouchView.animationToMaskHelper(newMaskHelper, null);
                }
            });
        }else{
            refreshImageTouchView(imageTouchView, false);
            if(showWarnButton){
                refreshWarningBtn(slot);
            }
            refreshDeleteImage(slot, forceShow, matchResult, layoutTemplate);
        }
    }
    private void loadSlotImage(final PhotoSlot slot,
                               FrameLayout.LayoutParams lp,
                               final ImageTouchView imageView, final WDPhoto wdPhoto,
                               final NonViewAware targetSize,
                               String imageUri,
                               final boolean loadFromFile,
                               final boolean noRetry) {
        final ImageTouchView touchView = imageView;
        final FrameLayout.LayoutParams params = lp;
        // The image is loaded at getProperImageSize into a NonViewAware target, so the loader does
        // not bind the bitmap to the view; resetImageTouchView applies it.
        ImageLoader.getInstance().displayImage(imageUri, targetSize, loadFromFile?photoOtherDisplayOptions:photoDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if(WDPageView.this.listener != null){
                    WDPageView.this.listener.onImageLoadingStarted(WDPageView.this, slot);
                }
                super.onLoadingStarted(imageUri, view);
                // The placeholder is only set while the view is not yet in MATRIX mode; once a
                // photo is shown with a matrix, the spinner must not replace it.
                if (touchView.getScaleType() != ImageView.ScaleType.MATRIX) {
                    Drawable drawable = WDPageView.this.getResources().getDrawable(R.drawable.ic_action_load_photo_green);
                    Rect bound = new Rect();
                    // Same sizing as the add-photo icon: at most half the slot height, capped at
                    // the intrinsic width, with the height scaled by the intrinsic aspect ratio.
                    bound.right = params.height/2;
                    bound.right = bound.right>drawable.getIntrinsicWidth()?
                            drawable.getIntrinsicWidth():bound.right;
                    bound.bottom = bound.right*drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth();
                    drawable.setBounds(bound);
                    touchView.setImageDrawable(drawable);
                }
            }

            @Override
            public void onLoadingFailed(String failedUri, View view, FailReason failReason) {
                // Google sources get another attempt through their own loaders
                if(wdPhoto.getSelectedPhoto() != null && (wdPhoto.getSelectedPhoto().source == Source.Picasa || wdPhoto.getSelectedPhoto().source == Source.GoogleDrive)
                        && failReason != null && failReason.getType() != FailReason.FailType.NETWORK_DENIED &&
                        failReason.getType() != FailReason.FailType.DECODING_ERROR &&
                        failReason.getType() != FailReason.FailType.OUT_OF_MEMORY && !noRetry){
                    if(wdPhoto.getSelectedPhoto().source == Source.Picasa){
                        loadGooglePhotoUrl(slot,lp, imageView, wdPhoto, targetSize, imageUri, loadFromFile, new LoadFailedListener(){
                            @Override
                            public void onLoadFailed() {
                                if(WDPageView.this.listener != null) {
                                    WDPageView.this.listener.onImageLoadingFailed(WDPageView.this, slot);
                                }
                                onPhotoLoadComplete(slot.name);
                            }
                        });
                    }else if(wdPhoto.getSelectedPhoto().source == Source.GoogleDrive){
                        loadGoogleDriveThumbnail(slot,lp, imageView, wdPhoto, targetSize, imageUri, loadFromFile, new LoadFailedListener(){
                            @Override
                            public void onLoadFailed() {
                                if(WDPageView.this.listener != null) {
                                    WDPageView.this.listener.onImageLoadingFailed(WDPageView.this, slot);
                                }
                                onPhotoLoadComplete(slot.name);
                            }
                        });
                    }
                    // The retry owns the failure reporting from here, through the
                    // LoadFailedListener, so the generic failure path below must not run as well.
                    return;
                }

                // The failure listener runs before onPhotoLoadComplete, so the slot is counted as
                // done even when its image could not be loaded.
                if(WDPageView.this.listener != null) {
                    WDPageView.this.listener.onImageLoadingFailed(WDPageView.this, slot);
                }
                onPhotoLoadComplete(slot.name);
                super.onLoadingFailed(failedUri, view, failReason);
            }

            @Override
            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                // The loader callback may arrive off the main thread, so all view and listener
                // work is posted to the main thread before touching the ImageTouchView.
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // A completion with an empty URI or a null bitmap is reported as a
                        // failure, and onPhotoLoadComplete is not called on this path.
                        if (TextUtils.isEmpty(imageUri) || loadedImage == null) {
                            if (WDPageView.this.listener != null) {
                                WDPageView.this.listener.onImageLoadingFailed(WDPageView.this, slot);
                            }
                            return;
                        } else {
                            resetImageTouchView(touchView, loadedImage);
                            if(showWarnButton){
                                refreshWarningBtn(slot);
                            }
                            if (WDPageView.this.listener != null) {
                                WDPageView.this.listener.onImageLoadingComplete(loadedImage, WDPageView.this, slot);
                            }
                            onPhotoLoadComplete(slot.name);
                            return;
                        }
                    }

                });

            }

        });
    }

    protected boolean readOnly = false;
    protected ImageTouchView firstImageTouch = null;

    // ---- members of WDPageView.8.java ----

    /**
     * Looks up a Google Photos item by its photo id, writes fresh uri, preview and thumbnail URLs
     * into the PhotoItem and saves it, then reloads the slot with the new URL. The listener fires
     * on the main queue whenever no reload gets posted.
     */
    private void loadGooglePhotoUrl(final PhotoSlot photoSlot, final LayoutParams slotLayoutParams, final ImageTouchView imageTouchView,
                                  final WDPhoto _photo, final NonViewAware imageSize,
                                  final String _url, final boolean needSetScaleType, final LoadFailedListener listener) {

        try {
            // The metadata lookup is a blocking network call, so it runs on the background queue;
            // only the image reload goes back to the main queue.
            PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
                String url = _url;
                WDPhoto photo = _photo;
                @Override
                public void run() {
                    boolean isFailed = true;
                    try {
                        // A token refresh is tried once; if the token is still invalid afterwards,
                        // the lookup is skipped and the finally block reports failure.
                        if (!GoogleAPIProvider.getInstance().isTokenValid())
                            GoogleAPIProvider.getInstance().generateNewAccessToken();

                        PhotoItem pi = photo.getSelectedPhoto();
                        if (pi == null || !GoogleAPIProvider.getInstance().isTokenValid()) {
                            return;
                        }
                        JSONObject jsonObject = HttpHelper.get_clouddrive(TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems/", pi.getPhotoId()).toString(), GoogleAPIProvider.getInstance().getUserToken(), null);
                        if(jsonObject == null) {
                            return;
                        }

                        String baseUrl = jsonObject.getString("baseUrl");
                        final JSONObject mediaMetadata = jsonObject.getJSONObject("mediaMetadata");
                        // The download URL asks for the item's full stored size by appending
                        // "=w<width>-h<height>" to baseUrl, e.g. width 4032 and height 3024 give
                        // baseUrl + "=w4032-h3024".
                        String downloadUrl = TextUtils.concat(baseUrl, "=w", mediaMetadata.getString("width"), "-", "h", mediaMetadata.getString("height")).toString();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            return;
                        }

                        if(pi != null) {
                            pi.uri = downloadUrl;
                            // Preview and thumbnail use fixed bounding boxes of 800 and 256 pixels
                            // on the same baseUrl, so they stay consistent with the uri just
                            // stored.
                            pi.preview = TextUtils.concat(baseUrl, "=w800-h800").toString();
                            pi.thumbnail = TextUtils.concat(baseUrl, "=w256-h256").toString();
                            pi.saveToFile();
                        }

                        final String newUrl = isShowThumbnail() ? pi.thumbnail : pi.preview;
                        // When the URL to show is unchanged, no reload is posted and isFailed
                        // stays true, so the listener is told the load failed.
                        if (TextUtils.equals(url, newUrl)) {
                            return;
                        }

                        // cleared before posting: an error while posting is not reported as a load failure
                        isFailed = false;
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                loadSlotImage(photoSlot, slotLayoutParams, imageTouchView, _photo, imageSize, newUrl, needSetScaleType, true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Every early return and every exception reaches this point with isFailed
                        // still true, so the listener runs once on the main queue for each of
                        // those paths.
                        if(isFailed) {
                            PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener != null)
                                        listener.onLoadFailed();
                                }
                            });
                        }
                    }
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow for Google Drive: reads the file's thumbnail link, derives the preview from it,
     * and reloads the slot when the URL to show has changed. The listener fires on the main queue
     * when no reload is posted.
     */
    private void loadGoogleDriveThumbnail(final PhotoSlot photoSlot, final LayoutParams slotLayoutParams, final ImageTouchView imageTouchView,
                                  final WDPhoto _photo, final NonViewAware imageSize,
                                  final String _url, final boolean needSetScaleType, final LoadFailedListener listener) {

        PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
            String url = _url;
            WDPhoto photo = _photo;
            @Override
            public void run() {
                boolean isFailed = true;

                try {
                    // A failed refresh is only logged; the token check below decides whether the
                    // lookup goes ahead.
                    if(!GoogleAPIProvider.getInstance().isTokenValid())
                        GoogleAPIProvider.getInstance().refreshToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PhotoItem pi = photo.getSelectedPhoto();
                if(pi != null && GoogleAPIProvider.getInstance().isTokenValid()) {
                    GoogleAPIProvider.GoogleDriveService gd = GoogleAPIProvider.getInstance().getGoogleDriveService();
                    if(gd != null) {
                        try {
                            com.google.api.services.drive.model.File file = gd.mService.files().get(pi.getPhotoId())
                                    .setFields("kind,id,name,mimeType,parents,webContentLink,thumbnailLink,createdTime,md5Checksum,size,imageMediaMetadata(width,height)")
                                    .execute();
                            if(file != null) {
                                pi.thumbnail = pi.preview = file.getThumbnailLink();
                                // Only a link ending in "=s220" gets a larger preview, made by
                                // swapping that size for s640, e.g. "...=s220" becomes "...=s640".
                                // Any other link is used for both preview and thumbnail.
                                if(pi.thumbnail != null && pi.thumbnail.endsWith("=s220")) {
                                    int pos = pi.thumbnail.lastIndexOf("s220");
                                    pi.preview = pi.thumbnail.substring(0, pos) + "s640";
                                }

                                // The uri carries the current access token in its query, so it is
                                // only usable while that token is valid.
                                pi.uri = String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s", file.getId(), GoogleAPIProvider.getInstance().getUserToken());

                                final String newUrl = isShowThumbnail() ? pi.thumbnail : pi.preview;
                                // As with Google Photos, an unchanged URL posts nothing and is
                                // reported as a failure.
                                if (!TextUtils.equals(url, newUrl)) {
                                    isFailed = false;
                                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadSlotImage(photoSlot, slotLayoutParams, imageTouchView, _photo, imageSize, newUrl, needSetScaleType, true);
                                        }
                                    });
                                }

                                // Saved whether or not a reload was posted, so the refreshed links
                                // persist either way.
                                pi.saveToFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(isFailed) {
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null)
                                listener.onLoadFailed();
                        }
                    });
                }
            }
        });
    }

    protected int getGrayBg() {

        if(page.isInnerPage())
            return this.getResources().getColor(R.color.page_gray_bg);
        else
            return this.getResources().getColor(R.color.cover_gray_bg);
    }

    /**
     * Builds a PageEditHelper for the slot from the bitmap's size and the photo's stored edit
     * info. The photo's edit info is written back only when clamping changed it. Returns null when
     * the slot has no photo, or when the view, bitmap or layout params are missing.
     */
    protected PageEditHelper getSlotEditHelper(PhotoSlot photoSlot, ImageTouchView imageTouchView,
                                               Bitmap bmp) {
        if (photoSlot == null) {
            Logger.e(TAG, "getSlotEditHelper: photoSlot == null");
            return null;
        }
        FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(photoSlot);
        WDPhoto iview = page.getPhoto(photoSlot.name);
        if(iview != null) {
            // The PhotoItem's face data is copied onto the WDPhoto before the fit step, which
            // reads it.
            PhotoItem pi = photoBook.getItemByItemID(iview.getItemID());
            if(imageTouchView != null)
                imageTouchView.setImageBitmap(bmp);
            if(pi != null) {
                iview.setmEyeCenter(new PointF((float) pi.eyeCenterX, (float) pi.eyeCenterY));
                iview.setFaces(pi.faces);
                iview.setTotalFace(pi.totalFace);
            }
            if(imageTouchView != null && photoSlot != null && bmp != null && layoutParams != null && iview != null) {
                PageEditHelper editHelper = new PageEditHelper();
                editHelper.setWDPage(page);
                editHelper.setViewSize(new SizeF(layoutParams.width, layoutParams.height));
                editHelper.setBleeding(page.generateBleeding(photoSlot.name, new SizeF(pageWidth, pageHeight), displayOptions != null && displayOptions.spineView));
                editHelper.setFrameSize(new SizeF(layoutParams.width, layoutParams.height));
                editHelper.setBitmap(new BitmapObject(iview.getSelectedPhoto() == null ? "" : iview.getSelectedPhoto().getItemID(), bmp.getWidth(), bmp.getHeight()));
                editHelper.setUrl(iview.getSelectedPhoto().getPreview());
                editHelper.setBitmapOrgSize(new SizeF(iview.getSelectedPhoto().getImageWidth(), iview.getSelectedPhoto().getImageHeight()));
                // The fit initialisation runs both before and after the relative meta is set, so
                // the second pass works with the stored edit info in place.
                updatePhotoEditHelperFitInit(photoSlot, iview, editHelper);
                editHelper.setRelativeMeta(iview.getEditInfo());
                updatePhotoEditHelperFitInit(photoSlot, iview, editHelper);
                // Applied last so the clamped meta is the one compared with, and possibly saved
                // to, the photo.
                editHelper.applyNoBlankLimit();
                if(!editHelper.isMetaFullEqual(editHelper.getRelativeMeta(), iview.getEditInfo()))
                {
                    iview.setEditInfo(editHelper.getRelativeMeta());
                }
                return editHelper;
            }
        }
        return null;
    }

    protected void updatePhotoSlotBackgroundColor(ImageTouchView imageTouchView) {
        imageTouchView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Shows the loaded bitmap in a slot. When face detection is enabled and the item's results are
     * still pending, the view waits for the detection-finished broadcast before it updates.
     */
    protected void resetImageTouchView(final ImageTouchView imageTouchView, final Bitmap loadedImage)
    {
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        final PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        final FrameLayout.LayoutParams slotLayoutParams = getLayoutParamsBySlot(photoSlot);
        final WDPhoto photo = page.getPhoto(photoSlot.name);
        if(photo != null) {
            final PhotoItem photoItem = photoBook.getItemByItemID(photo.getItemID());
            // When face detection is off, or the item is not in the book, the bitmap is shown at
            // once without face handling.
            if(!AppConfig.isFaceDetectionEnabled() || photoItem == null)
            {
                Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.name + ", OK! itemId = " + (photoItem == null ? "" : photoItem.getItemID()) + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
            }
            else
            {
				String photoID = null;
				int photoWidth = 0;
				int photoHeight = 0;
				if(photo!=null&&photo.getSelectedPhoto()!=null){
					PhotoItem selectPhotoItem=photo.getSelectedPhoto();
					photoID = selectPhotoItem.getItemID();
					photoWidth = selectPhotoItem.getImageWidth();
					photoHeight = selectPhotoItem.getImageHeight();
				}
                // Waiting only happens when no face count exists yet and the saver still has the
                // item queued. Otherwise the view is refreshed right away.
                if(photoItem.getTotalFace() == null && FacePhotoSaver.getInstance().isWaitForDetect(photoItem.getItemID()))
                {
                    Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.name + ", not ready! itemId = " + photoItem.getItemID() + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                    final String finalPhotoID = photoID;
                    final int finalPhotoWidth = photoWidth;
                    final int finalPhotoHeight = photoHeight;
                    // The receiver unregisters itself only after a broadcast for this item
                    // arrives, so it stays registered until then.
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String itemID = intent.getStringExtra("item_id");
                            Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.name + ", is ready! item_id = " + itemID + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                            if(!TextUtils.isEmpty(itemID) && itemID.equals(photoItem.getItemID())) {
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(this);
                                WDPageView.this.page.forceEditInfoDoFaceDetection(photoSlot.name, photo, new BitmapObject(finalPhotoID, finalPhotoWidth, finalPhotoHeight), true);
                                loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
                            }
                        }
                    }, new IntentFilter("com.zalrolix.fplib.face_detection_finished"));
                }
                else if(photoItem.getTotalFace() != null)
                {
                    // Known faces are applied again only when the page reports that the current
                    // edit info needs them.
                    if(page.checkNeedDoFaceDetectAgain(photoSlot.name, photo, new BitmapObject(photoID, photoWidth, photoHeight)))
                    {
                        page.forceEditInfoDoFaceDetection(photoSlot.name, photo, new BitmapObject(photoID, photoWidth, photoHeight), true);
                    }
                    loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
                }
                else
                {
                    loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
                }
            }
        }
    }

    protected void loadFaceOnImageTouchView(WDPhoto photo, ImageTouchView imageTouchView, Bitmap loadedImage, PhotoSlot photoSlot, LayoutParams slotLayoutParams)
    {
        imageTouchView.setImageBitmap(loadedImage);
        doUpdateImageViewCheckingFaceDetection(imageTouchView, photoSlot, new BitmapObject(photo.getItemID(), loadedImage.getWidth(), loadedImage.getHeight()), slotLayoutParams, photo);
    }

    /**
     * Re-applies a slot's edit state after layout changes. The view's photo is replaced by the
     * page's photo when their edit meta or item id differ, and then the image is reloaded instead
     * of being reused.
     */
    protected void doRefreshImageTouchView(final ImageTouchView imageTouchView, final PhotoSlot photoSlot, boolean skipLoad) {
        PageEditHelper editHelper = imageTouchView.getMaskHelper();
        if (editHelper == null || photoSlot == null) {
            return;
        }
        editHelper.setWDPage(page);
        final FrameLayout.LayoutParams slotLayoutParams = getLayoutParamsBySlot(photoSlot);
        WDPhoto photo = imageTouchView.getPhoto();
        if(photo == null) {
            Logger.e(TAG, "doRefreshImageTouchView--->photo==null! photoSlot = " + photoSlot);
            return;
        }
        boolean forceLoad = false;
        WDPhoto pagePhoto = page.getPhoto(photoSlot.name);
        if(pagePhoto != null && pagePhoto != photo) {
            PhotoEditHelperBase.ImageMeta viewMeta = photo.getEditInfo();
            PhotoEditHelperBase.ImageMeta pageMeta = pagePhoto.getEditInfo();
            // The meta comparison only runs when both photos have edit info; otherwise only the
            // item id check below can trigger a reload.
            if(viewMeta != null && pageMeta != null) {
                if (!editHelper.isMetaFullEqual(viewMeta, pageMeta)) {
                    imageTouchView.setPhoto(pagePhoto);
                    forceLoad = true;
                    photo = pagePhoto;
                }
            }

            if(!TextUtils.isEmpty(pagePhoto.getItemID()) && !TextUtils.isEmpty(photo.getItemID()) && !pagePhoto.getItemID().equalsIgnoreCase(photo.getItemID())) {
                imageTouchView.setPhoto(pagePhoto);
                forceLoad = true;
                photo = pagePhoto;
            }
        }
        if(!skipLoad) {
            updateViewLayout(imageTouchView, slotLayoutParams);
            if(!isSwapPhoto() && !forceLoad) {
                BitmapObject bmpObj = editHelper.getBitmap();
                // If the stored bitmap's aspect ratio differs from the selected item's by more
                // than 0.01 and the item id changed, an event is tracked and the stored size is
                // replaced with the item's size.
                float bmpRatio = (float)bmpObj.getWidth() / bmpObj.getHeight();
                BitmapObject itemBmpObj = new BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight());
                float itemBmpRatio = (float)itemBmpObj.getWidth() / itemBmpObj.getHeight();
                if(!bmpObj.isEmpty() && !itemBmpObj.isEmpty() && Math.abs(bmpRatio - itemBmpRatio) > 0.01f
                        && (bmpObj.getWidth() != itemBmpObj.getWidth() || bmpObj.getHeight() != itemBmpObj.getHeight())
                        && !TextUtils.isEmpty(bmpObj.getItemID()) && !TextUtils.isEmpty(itemBmpObj.getItemID()) && !bmpObj.getItemID().equalsIgnoreCase(itemBmpObj.getItemID())) {
                    try{
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Picture smaller", "Picture smaller", "olditemid=" + bmpObj.getItemID() + ", itemid=" + itemBmpObj.getItemID() + ", book=" + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    bmpObj.setWidth(itemBmpObj.getWidth());
                    bmpObj.setHeight(itemBmpObj.getHeight());
                }
                doUpdateImageViewCheckingFaceDetection(imageTouchView, photoSlot, bmpObj, slotLayoutParams, photo);
            } else {
                // On a swap or forced load the preview, or the thumbnail when useThumbnail is set,
                // is decoded again and then shown via resetImageTouchView on the main queue.
                NonViewAware imageSize = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(imageTouchView));
                ImageLoader.getInstance().displayImage(useThumbnail ? photo.getSelectedPhoto().getThumbnail() : photo.getSelectedPhoto().getPreview(), imageSize, photo.getSelectedPhoto().getSource() == Source.Local ? photoOtherDisplayOptions : photoDisplayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(final String imageUri, final View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
                        // The loader's callback thread is not relied on; view changes are posted
                        // to the main queue.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                resetImageTouchView(imageTouchView, loadedImage);
                                if(showWarnButton) {
                                    refreshWarningBtn(photoSlot);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    // ---- members of WDPageView.9.java ----
    protected boolean deleteEnabled = false;
    protected boolean addPhotoEnabled = false;

	/*
     * This flag is used when changed layout caused by removing image.
     */
	protected boolean canRemoveImage = true;

    ImageTouchView gestureImageView = null;
    
    protected ArrayList<PhotoSlot> cachedPhotoSlots = new ArrayList<PhotoSlot>();

	protected void refreshImageTouchView(ImageTouchView imageTouchView, boolean skipLoad) {
        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        if (photoSlot == null) {
			Logger.error(TAG, "refreshImageTouchView--->photoSlot==null!");
			return;
		}

		doRefreshImageTouchView(imageTouchView, photoSlot, skipLoad);
	}

	protected void refreshImageTouchViewByCache(ImageTouchView imageTouchView, boolean animation) {
		PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
		if (photoSlot == null) {
			Logger.error(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
			return;
		}

		// Slot names are matched without case; only the first match is used, and no refresh
		// happens when no cached slot matches.
		for (PhotoSlot cachedPhotoSlot : cachedPhotoSlots) {
			if (cachedPhotoSlot.name.equalsIgnoreCase(photoSlot.name)) {
				doRefreshImageTouchView(imageTouchView, cachedPhotoSlot, animation);
				break;
			}
		}
	}

	public RectF generateBleeding(String slotName){
    	// Spine pages use different bleeding, so the spine flag from the display options is passed
    	// along; null options count as not a spine.
    	return page.generateBleeding(slotName, new SizeF(pageWidth, pageHeight), displayOptions != null && displayOptions.spineView);
    }

	protected void doUpdateImageViewCheckingFaceDetection(final ImageTouchView imageTouchView, final PhotoSlot photoSlot,
														  final PhotoEditHelperBase.BitmapObject bitmaps, final FrameLayout.LayoutParams lp, final WDPhoto photo) {
		String imageName = photo.getItemID();
		PhotoItem photoItem = photoBook.getItemByItemID(imageName);
		// Face data is copied from the book's item before the checks, so it is set on the photo
		// even when drawing is skipped.
		if (photoItem != null) {
			photo.setmEyeCenter(new PointF((float) photoItem.eyeCenterX, (float) photoItem.eyeCenterY));
			photo.setFaces(photoItem.faces);
			photo.setTotalFace(photoItem.totalFace);
		}
		// On any missing view, layout, photo or zero-sized bitmap, nothing is drawn and only a
		// tracking event is sent; the tracker call is wrapped so a failure there cannot break
		// layout.
		if (bitmaps == null || lp == null || photo == null || lp.width <= 0 || lp.height <= 0 || bitmaps.getWidth() <= 0 || bitmaps.getHeight() <= 0
				|| imageTouchView == null || photoSlot == null) {
			try {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0", "WDPageView", "account=" + Preference.getInstallID() + ", " + "cartID=" + PBCart.getInstance().getGuid() + " itemId= " + (photoItem == null ? null : photoItem.getItemID()), 1L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PageEditHelper helper = new PageEditHelper();
			helper.setWDPage(page);
			helper.setViewSize(new SizeF(lp.width, lp.height));
			helper.setBleeding(page.generateBleeding(photoSlot.name, new SizeF(pageWidth, pageHeight), displayOptions != null && displayOptions.spineView));
			helper.setFrameSize(new SizeF(lp.width, lp.height));
			helper.setBitmap(bitmaps);
			helper.setUrl(photo.getSelectedPhoto().getPreview());
			helper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
			updatePhotoEditHelperFitInit(photoSlot, photo, helper);
			helper.setRelativeMeta(photo.getEditInfo());
            // The second fit-init update runs after setRelativeMeta so the restored edit info sees
            // the slot's fit settings; the first call only prepares the helper before meta is
            // applied.
            updatePhotoEditHelperFitInit(photoSlot, photo, helper);

	        // Remove fit_init in case the photo hits the page border
	        helper.applyNoBlankLimit();
	        if (page.getPageType() == WDPage.PageType.CoverFront && !isMultiPhotoSlot()) {
	        	boolean hitCoverBorder = 
	    	        		photo.getEditInfo() != null && photo.getEditInfo().fit_init &&
	    	                (page.getLayoutTemplate() == null || page.getLayoutTemplate().isSupportEnlargeMode());

	    	        // Only a front cover with one slot, fit_init set and a template that allows
	    	        // enlarge mode is checked; if the fitted photo touches the border, fit_init is
	    	        // dropped and the no-blank limit is applied again without it.
	    	        if (hitCoverBorder && helper.checkCoverHitPageBorderWhenFitinit()) {
	    	        	photo.getEditInfo().fit_init = false;
	                	helper.setFitInit(false);
	                    helper.applyNoBlankLimit();
	                }
			} 
	        // Edit info is written back only when the helper changed it, so an unchanged photo
	        // keeps its own edit info object.
	        if (!helper.isMetaFullEqual(helper.getRelativeMeta(), photo.getEditInfo())) {
	            photo.setEditInfo(helper.getRelativeMeta());
	        }
	        imageTouchView.setInitialMaskHelper(helper);
		} 
	}


	protected void refreshDeleteImage(PhotoSlot photoSlot) {
		this.refreshDeleteImage(photoSlot, false, null, null);
	}

	protected void refreshDeleteImage(PhotoSlot photoSlot, boolean useMatchResult, TemplateMatcher.TemplateMatchResult matchResult,
									  LayoutTemplate layoutTemplate) {
		// Returns early only when the photo list exists and is empty; a null list goes on to the
		// per-slot checks.
		if (page.getAllPhotos() != null && page.getAllPhotos().size() <= 0) {
			return;
		}
		if (page.getPhoto(photoSlot.name) == null) {
			return;
		}
		if (photoViews.get(photoSlot.name) == null) {
			return;
		}
		FrameLayout.LayoutParams slotParams = getLayoutParamsBySlot(photoSlot);
		// take the position of the slot this one is moved from
		if (useMatchResult && matchResult != null && matchResult.getSlotRelation() != null) {
			for (TemplateMatcher.SlotRelation relation : matchResult.getSlotRelation()) {
				if (photoSlot.name.equalsIgnoreCase(relation.toSlot.name)) {
					slotParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(relation.fromSlot.name, layoutTemplate));
				}
			}
		}
		if (deleteEnabled) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(slotParams.width, slotParams.height);
			boolean singleSlotCover = (getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear)
					&& !isMultiPhotoSlot();
			params.leftMargin = slotParams.leftMargin;
			params.topMargin = slotParams.topMargin;
			RelativeLayout deleteView = relativeLayoutViews.get(photoSlot.name);
			if (deleteView != null) {
				updateViewLayout(deleteView, params);
			} else {
				deleteView = new WDDeleteImageView(getContext());
				addView(deleteView, params);
				relativeLayoutViews.put(photoSlot.name, deleteView);
			}
			// The "delete info" label is hidden once more than one photo view exists or on a
			// single-slot cover.
			if (photoViews.keySet().size() > 1 || singleSlotCover) {
				((TextView) deleteView.findViewById(com.zalrolix.wrendait.R.id.delete_info)).setVisibility(View.GONE);
			}
			deleteView.setVisibility(View.VISIBLE);
			// On a single-slot cover the overlay has no click action and its delete icon is made
			// invisible, so the cover photo cannot be removed from here.
			if (!singleSlotCover) {
				deleteView.setTag(photoSlot);
				deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoSlot tag = (PhotoSlot) view.getTag();
						if (!WDPageView.this.canRemoveImage) {
							Logger.debug(WDPageView.TAG, "refreshDeleteImage--->return: " + tag.name);
							return;
						}
						Logger.debug(WDPageView.TAG, "refreshDeleteImage--->" + tag.name);
						// Cleared here and set back at every exit of changeLayoutByRemoveImage, so
						// a second tap during the layout change is ignored.
						WDPageView.this.canRemoveImage = false;
						WDPageView.this.removeImage(tag, view);
						WDPageView.this.changeLayoutByRemoveImage(tag);
					}
				});
			} else {
				deleteView.findViewById(com.zalrolix.wrendait.R.id.delete_image).setVisibility(View.INVISIBLE);
			}
		} else {
			RelativeLayout deleteView = relativeLayoutViews.get(photoSlot.name);
			if (deleteView != null) {
				deleteView.setVisibility(View.GONE);
			}
		}
	}

	protected void changeLayoutByRemoveImage(PhotoSlot photoSlot) {
		LayoutTemplate oldTemplate = page.getLayoutTemplate();
		// Only templates with two or more slots are swapped for a smaller one; otherwise the
		// method just logs and re-enables removal.
		if (oldTemplate != null && oldTemplate.getSlotCount() >= 2) {
			TemplateMatcher matcher = new TemplateMatcher();
			TemplateMatcher.TemplateMatchResult matchResult = matcher.getTemplateResult_removeSlotWithSlotName(photoSlot.name, page,
					photoBook.isSquare());
			LayoutTemplate newTemplate = matchResult.getLayoutTemplate();
			if (newTemplate == null) {
				Logger.error(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
				canRemoveImage = true;
				return;
			}
			Logger.debug(TAG, "changeLayoutByRemoveImage--->old template = " + oldTemplate.getTemplateUID()
					+ ", new template = " + newTemplate.getTemplateUID());
			// Overlays of every old slot are removed before the template changes, since slot names
			// may not carry over; the new slots get fresh overlays at the end.
			for (PhotoSlot slot : oldTemplate.getLayoutTemplatePhotoSlots(page.getLayout())) {
				RelativeLayout deleteView = relativeLayoutViews.get(slot.name);
				if (deleteView != null) {
					deleteView.setVisibility(View.GONE);
					removeView(deleteView);
					relativeLayoutViews.remove(slot.name);
				}
			}
			matcher.applyMatchResultForRemove();
			changeLayout(newTemplate);
			page.resetAdjustSlots();
			ArrayList<PhotoItem> allPhotoItems = (ArrayList<PhotoItem>) page.getAllPhotoItems();
			// A social book left with a single social photo may switch between the normal and
			// social template; on a switch all caption views are dropped and the new template is
			// read back from the page.
			if (photoBook.isSocialBook() && allPhotoItems != null && allPhotoItems.size() == 1) {
				PhotoItem photoItem = allPhotoItems.get(0);
				boolean switched;
				if (photoItem != null && photoItem.isSocialPhoto()) {
					switched = page.switchTemplateBetweenNormalAndSocial(photoItem, false, page.getLayout());
				} else {
					switched = false;
				}
				if (switched) {
					if (captionViews != null && captionViews.size() > 0) {
						for (String slotName : captionViews.keySet()) {
							removeView(captionViews.get(slotName));
							if (captionLayoutsEnabled) {
								removeView(captionLayouts.get(slotName));
							}
						}
						captionViews.clear();
						if (captionLayoutsEnabled) {
							captionLayouts.clear();
						}
					}
					newTemplate = page.getLayoutTemplate();
				}
			}
			page.updateAllPhotoFaceDetectEditInfo_IgnoreOffset();
			page.doSave();
			PhotoBook parent = page.getParent();
			int pageIndex = getPageIndex();
			// Cleared first so the lookup after it finds the view for the new layout instead of
			// returning the old one.
			gestureImageView = null;
			gestureImageView = getM_gesture_imageView();
			// Refreshing with the match result and old template lets overlays start from the old
			// slot positions.
			internalRefresh(false, false, matchResult, oldTemplate);
			if (parent != null) {
				parent.replaceWithNewPage(page, pageIndex);
			} else {
				Logger.error(TAG, "changeLayoutByRemoveImage--->photoBook==null!");
			}
			notifyPageUpdated(false);
			notifyPhotoBookUpdated();
			for (PhotoSlot slot : newTemplate.getLayoutTemplatePhotoSlots(page.getLayout())) {
				refreshDeleteImage(slot);
			}
			canRemoveImage = true;
			return;
		}
		Logger.error(TAG, "changeLayoutByRemoveImage--->return!");
		canRemoveImage = true;
	}

	protected void _removeImage(PhotoSlot photoSlot, View view, boolean notify) {
		if (photoSlot != null) {
			ImageTouchView imageTouchView = (ImageTouchView) photoViews.get(photoSlot.name);
			if (imageTouchView != null) {
				// Cover slots keep their view, reset in place, so the cover still shows an empty
				// slot; other pages remove the view entirely.
				if (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear) {
					imageTouchView.setVisibility(View.GONE);
				}
				if (grayPhotoSlotBg && isMultiPhotoSlot()) {
					imageTouchView.setBackgroundColor(getGrayBg());
				} else {
					updatePhotoSlotBackgroundColor(imageTouchView);
				}
				imageTouchView.setImageBitmap(null);
			}
			if (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear) {
				removeView(photoViews.get(photoSlot.name));
				photoViews.remove(photoSlot.name);
			} else if (imageTouchView != null) {
				imageTouchView.removeMaskHelper();
				imageTouchView.resetPhotoInfo();
				imageTouchView.invalidate();
			}
			needsRefresh = true;
			if (view == null) {
				view = relativeLayoutViews.get(photoSlot.name);
			}
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			removeView(relativeLayoutViews.get(photoSlot.name));
			relativeLayoutViews.remove(photoSlot.name);
			WDPhoto photo = page.getPhoto(photoSlot.name);
			page.removePhoto(photo);
			// The current photo is cleared only when its item ID matches the removed photo,
			// compared without case.
			if (photo != null && page.getCurrentPhoto() != null
					&& page.getCurrentPhoto().getItemID().equalsIgnoreCase(photo.getItemID())) {
				page.setCurrentPhoto(null);
			}
			resetPhotoEditInfo(photoSlot.name);
			if (photo != null) {
				photo.clearEditInfo();
			}
			refreshWarningBtn();
			if (photoBookListener != null) {
				photoBookListener.onPhotoSlotImageDeleted(this, imageTouchView);
			}
			if (page.getPageType() != WDPage.PageType.CoverFront && page.getPageType() != WDPage.PageType.CoverRear) {
				if (page.getPageType() == WDPage.PageType.Page) {
					// A regular page left with no photo or caption falls back to the first typed
					// template for its shape, or the default template if none exists, and leaves
					// caption or enlarge modes for ModeDefault.
					if (!page.hasPhotoOrCaptionAdded()) {
						// an empty page falls back to a default template
						int square = photoBook != null && photoBook.isSquare() ? 1 : 0;
						List<LayoutTemplate> typedTemplates = LayoutTemplateManager.getInstance()
								.getTypedTemplatesBy(square, 0, 1, page.getLayout());
						LayoutTemplate template;
						if (typedTemplates != null && typedTemplates.size() > 0) {
							template = typedTemplates.get(0);
						} else {
							template = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(photoBook.isSquare());
						}
						changeLayout(template);
						List<PhotoSlot> templateSlots = template.getLayoutTemplatePhotoSlots(page.getLayout());
						if (templateSlots != null && templateSlots.size() > 0) {
							refreshDeleteImage(templateSlots.get(0));
						}
						if (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP
								|| page.getLayout() == WDPage.LayoutMode.ModeEnlarge) {
							changeLayoutMode(WDPage.LayoutMode.ModeDefault);
						}
						page.resetAdjustSlots();
						page.doSave();
						refreshWarningBtn();
						notifyPageUpdated(false);
						// notify false lets a caller remove several images and send one book
						// update itself.
						if (notify) {
							notifyPhotoBookUpdated();
						}
					}
				} else if (notify) {
					refresh();
					notifyPhotoBookUpdated();
				}
			} else if (!page.hasPhotoOrCaptionAdded()) {
				// an empty cover is reset to the default template
				WDPage.LayoutMode layoutMode = WDPage.LayoutMode.ModeEnlarge;
				if (page.getPageType() == WDPage.PageType.CoverRear) {
					layoutMode = WDPage.LayoutMode.ModeDefault;
				}
				LayoutTemplate layoutTemplate = page.getLayoutTemplate();
				if (layoutTemplate != null && layoutTemplate.isFoil()) {
					if (foilView != null) {
						foilView.setVisibility(View.GONE);
					}
				}
				page.removeCaptions();
				LayoutTemplate defaultLayoutTemplate = LayoutTemplateManager.getInstance()
						.getDefaultLayoutTemplate(photoBook.isSquare());
				page.setLayoutTemplate(defaultLayoutTemplate);
				page.setLayout(layoutMode);
				if (PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet()) {
					PhotoBookManager.getInstance().getCurrentPhotoBook().setIsCoverSpineSet(false);
				}
				// A front template that set the rear cover also resets the rear cover to its
				// default layout.
				if (layoutTemplate != null && layoutTemplate.hasRearCoverId()) {
					PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverRear().resetToDefaultLayout();
				}
				page.doSave();
				if (notify) {
					refresh();
					notifyPhotoBookUpdated();
				}
			}
		}
	}

	public void removeImage(PhotoSlot photoSlot, View view) {
		_removeImage(photoSlot, view, true);
		PhotoBookManager.getInstance().broadcastBookEdited();
	}

	protected void refreshWarningBtn() {
		LayoutTemplate layoutTemplate = page.getLayoutTemplate();
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		ArrayList<String> zOrders = layoutTemplate.getZOrderWithLayoutMode(page.getLayout());
		
		// Slots are visited in the template's z-order so warning buttons stack the same way as the
		// photos.
		for(int i = 0; i < zOrders.size(); i ++) {
			if (photoSlots == null) continue;
			for(PhotoSlot slot : photoSlots){
				 if (slot.name.equals(zOrders.get(i))) {
					 refreshWarningBtn(slot);
					 break;
				 }
			}
		}
	}

    // ---- members of WDPageView.10.java ----
    protected boolean editingCaption = false;

    /**
     * Later bringToFront calls end up above earlier ones, so the order of this method is the
     * stacking order, from bottom to top. The slot views follow the template's z-order, and the
     * badge is raised last.
     */
    protected void bringViewsToFront() {
        LayoutTemplate layout = page.getLayoutTemplate();
        if (layout == null)
            return;

        ArrayList<String> slotNames = layout.getZOrderWithLayoutMode(page.getLayout());

        // A null z-order list counts as empty. The loop below then never runs, and the slot
        // border, thumbs and lines are not raised here.
        int nameLength = slotNames == null ? 0 : slotNames.size();
        int textWrapViewsLength = 0;
        if (textWrapViews != null) {
            textWrapViewsLength = textWrapViews.size();
        }
        int photoViewsLength = 0;
        if (photoViews != null) {
            photoViewsLength = photoViews.size();
        }
        int coverViewsLength = 0;
        if (coverViews != null) {
            coverViewsLength = coverViews.size();
        }
        int captionViewsLength = 0;
        if (captionViews != null) {
            captionViewsLength = captionViews.size();
        }
        boolean bringedRect = false;
        boolean bringedMask = false;
        boolean bringedThumbs = false;
        boolean bringedLine = false;

        // The counters drop once for each slot view raised. Shared overlays are raised only after
        // every text-wrap and photo view (and, for thumbs and lines, every cover view) has been
        // raised. If a map starts empty, its condition holds from the first pass.
        for (int i = 0; i < nameLength; i++) {
            if (textWrapViews != null) {
                if (textWrapViews.get(slotNames.get(i)) != null) {
                    textWrapViews.get(slotNames.get(i)).bringToFront();
                    textWrapViewsLength--;
                }
            }
            if (photoViews != null) {
                if (photoViews.get(slotNames.get(i)) != null) {
                    photoViews.get(slotNames.get(i)).bringToFront();
                    photoViewsLength--;
                }
            }
            if (textWrapViewsLength <= 0 && photoViewsLength <= 0) {
                // This flag makes the slot border rise only once, directly above the last
                // text-wrap or photo view.
                if (!bringedRect) {
                    if (slotBorderView != null) {
                        slotBorderView.bringToFront();
                        bringedRect = true;
                    }
                }
            }
            if (textWrapViewsLength <= 0 && photoViewsLength <= 0) {
                if (!bringedMask) {
                    // In mask mode the gray add icons sit with the slot border, below covers and
                    // captions. Outside mask mode they are raised near the end instead.
                    if (page.isMaskMode()) {
                        if (useGrayAddIcon) {
                            try {
                                Iterator<String> it = relativeLayoutViews.keySet().iterator();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    relativeLayoutViews.get(key).bringToFront();
                                }
                            } catch (Exception e) {
                            }
                            bringedMask = true;
                        }

                    }
                }
            }

            if (coverViews != null) {
                if (coverViews.get(slotNames.get(i)) != null) {
                    coverViews.get(slotNames.get(i)).bringToFront();
                    coverViewsLength--;
                }
            }
            // Warning buttons and lines are raised once, after the last cover view, so they sit
            // above all photos and covers.
            if (textWrapViewsLength <= 0 && photoViewsLength <= 0 && coverViewsLength <= 0) {
                if (!bringedThumbs) {
                    try {
                        Iterator<String> it = photoThumbs.keySet().iterator();
                        while (it.hasNext()) {
                            photoThumbs.get(it.next()).bringToFront();
                        }
                    } catch (Exception e) {
                    }
                    bringedThumbs = true;
                }
            }
            if (textWrapViewsLength <= 0 && photoViewsLength <= 0 && coverViewsLength <= 0) {
                if (!bringedLine) {
                    try {
                        Iterator<String> it = lineViews.keySet().iterator();
                        while (it.hasNext()) {
                            lineViews.get(it.next()).bringToFront();
                        }
                    } catch (Exception e) {
                    }
                    bringedLine = true;
                }
            }
            if (captionViews != null) {
                if (captionViews.get(slotNames.get(i)) != null) {
                    captionViews.get(slotNames.get(i)).bringToFront();
                    if(captionLayoutsEnabled){
                        // When caption layouts are enabled, every slot with a caption view must
                        // also have a layout entry. A missing entry throws here, and nothing in
                        // this loop catches it.
                        captionLayouts.get(slotNames.get(i)).bringToFront();
                    }
                }
            }
        }

        try{
            Iterator<String> _it = frameViews.keySet().iterator();
            while (_it.hasNext()) {
                frameViews.get(_it.next()).bringToFront();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // if the captionLayout is below the photo view, the caption will not show
        try {
            for (int i = 0; (slotNames != null && i < slotNames.size()); i++) {
                if (captionLayoutsEnabled){
                    if(captionLayouts.get(slotNames.get(i)) != null){
                        captionLayouts.get(slotNames.get(i)).bringToFront();
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // title
        try {
            if (titleView != null) {
                titleView.bringToFront();
            }
            // Dedication
            if(captionLayouts.get("dedication") != null){
                captionLayouts.get("dedication").bringToFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (page.getLayoutTemplate().isFoil() && (foilView != null)) {
                foilView.bringToFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if ((captionViews2 != null && displayOptions != null && displayOptions.spineView)) {
                PhotoSlotScaled captionSlot = DimensionHelper.getInstance().getSpineSlot();
                // The spine slot needs an entry in captionViews2 (and in captionLayouts when
                // enabled). Otherwise the exception is caught and logged, and the rest is skipped.
                captionViews2.get(captionSlot.name).bringToFront();
                if(captionLayoutsEnabled){
                    captionLayouts.get(captionSlot.name).bringToFront();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bottom image
        try {
            if (bottomImageView != null) {
                bottomImageView.bringToFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Border
        try {
            if (borderView != null) {
                borderView.bringToFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside mask mode the add icons rise above the bottom image and the border, so they stay
        // reachable.
        if (!page.isMaskMode()) {
            if (useGrayAddIcon) {
                try {
                    Iterator<String> it = relativeLayoutViews.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        relativeLayoutViews.get(key).bringToFront();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // sign
        if(badgeView != null && badgeView.getVisibility() == View.VISIBLE){
            badgeView.bringToFront();
        }

    }

    // add low resolution warning button
    protected void addWarningBtn(ImageView imageView,PhotoSlot slot) {
        // There is one warning button per slot name. An existing button is moved rather than added
        // again. It starts hidden, and refreshWarningBtn decides whether to show it.
        FrameLayout.LayoutParams params = getWarningBtnLayoutParams(imageView);
        ImageView warnButton = photoThumbs.get(slot.name);
        if (warnButton != null) {
            updateViewLayout(warnButton, params);
        } else {
            warnButton = new ImageView(getContext());
            addView(warnButton, params);
            photoThumbs.put(slot.name,warnButton);
        }
        warnButton.setPadding(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
                CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));

        warnButton.setVisibility(View.GONE);
        warnButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        warnButton.setImageResource(R.drawable.btn_low_resolution_warn);
        warnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String title = getContext().getResources().getString(R.string.low_resolution_title);
                String message = getContext().getResources().getString(R.string.low_resolution_message);
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                builder.show();
            }
        });
    }

    // low resolution
    protected FrameLayout.LayoutParams getWarningBtnLayoutParams(ImageView imageView){
        // The image view's params must be FrameLayout params with explicit pixel width and height.
        // Wrap-content or match-parent values would put the button in the wrong place.
        FrameLayout.LayoutParams imageViewParams = (LayoutParams) imageView.getLayoutParams();
        FrameLayout.LayoutParams warnButtonParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),30), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),30));
        // The button sits in the slot's bottom-right corner with a 4dp inset. For example, at a
        // density of 2: left 100, width 500, button 60, inset 8 gives 100+500-60-8 = 532.
        warnButtonParams.leftMargin = imageViewParams.leftMargin + imageViewParams.width - warnButtonParams.width - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),4);
        warnButtonParams.topMargin = imageViewParams.topMargin + imageViewParams.height - warnButtonParams.height - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),4);
        return warnButtonParams;
    }

    /**
     * The button is only shown when both the photo view and the button already exist. Hiding needs
     * only the button.
     */
    protected void refreshWarningBtn(PhotoSlot slot){
        if (isLowResolutionPhotoSlot(slot)) {
            ImageView imageView = photoViews.get(slot.name);
            if (imageView == null) {
                return;
            }
            ImageView warnButton = photoThumbs.get(slot.name);
            if (warnButton != null) {
                FrameLayout.LayoutParams params = getWarningBtnLayoutParams(imageView);
                updateViewLayout(warnButton, params);
                warnButton.setVisibility(View.VISIBLE);
                // The button is raised because a later stacking pass could otherwise hide it under
                // the photo.
                warnButton.bringToFront();
            }
        }else{
            ImageView warnButton = photoThumbs.get(slot.name);
            if( warnButton != null){
                warnButton.setVisibility(View.GONE);
            }
        }
    }

    protected void calculateSize(int width, int height){
        // The background values are updated with the incoming width before any page ratio is read
        // below.
        DimensionHelper.getInstance().updateBGValue(photoBook.isSquare(), width, photoBook.getDimensionVersion());
        // The page keeps the book's height/width ratio and fits inside the given box. Within a
        // 0.01 tolerance the box is used as is. For example, with a ratio of 1.25, a 1000x1500 box
        // gives 1000x1250, and a 1000x1000 box gives 800x1000.
        if (Math.abs(height / (float)width - DimensionHelper.getInstance().getPageRatio(photoBook)) > 0.01f) {
            if (height / (float)width > DimensionHelper.getInstance().getPageRatio(photoBook)) {
                pageWidth = width;
                pageHeight = CommonUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(photoBook));
            } else {
                pageWidth = CommonUtils.mathRound2Int(height / DimensionHelper.getInstance().getPageRatio(photoBook));
                pageHeight = height;
            }
        } else {
            pageWidth = width;
            pageHeight = height;
        }

        // These dp sizes scale linearly with the page width and equal their dp value at an
        // 839-pixel page width. For example, 5dp at a density of 3 is 15px; on a 1678px page it
        // becomes 30px.
        captionPadding =  CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5)/839.0f * pageWidth;
        borderWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f)/839.0f * pageWidth;
        captionPaddingLarge =  CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5f)/839.0f * pageWidth;
    }

    //==============================================================================================================================================//
    //================================================= Touch functions=============================================================================//
    //==============================================================================================================================================//
    public void enableTouch(boolean enabled) {
        this.touchEnabled = enabled;
    }
    public void enablePhotoEdit(boolean enabled) {
        this.photoEditEnabled = enabled;
    }
    public void enableSwipe(boolean enabled) {
        this.swipeEnabled = enabled;
    }
    public void enableDoubleTap(boolean enabled) {
        this.doubleTapEnabled = enabled;
    }

    public void enableLongTap(boolean enabled) {
        this.longTapEnabled = enabled;
    }

    public boolean isForbidAllTouch(){
        return allTouchForbidden;
    }
    /**
     * This only sets the flag. forbidAllTouch also changes listeners and the child views.
     */
    public void setForbidAllTouch(boolean forbidTouch){
        allTouchForbidden = forbidTouch;
    }
    /**
     * Forbidding touch also turns off photo editing and strips touch support from every
     * ImageTouchView. Allowing it again turns editing back on and re-adds the gesture listener,
     * but does not restore each child's own touch support.
     */
    public void forbidAllTouch(boolean forbidTouch) {
        this.allTouchForbidden = forbidTouch;
        if (forbidTouch) {
            photoEditEnabled = false;
            setOnTouchListener(null);
            if (photoViews != null) {
                for (ImageView child : photoViews.values()) {
                    if (child instanceof ImageTouchView) {
                        ImageTouchView v = (ImageTouchView) child;
                        v.setParentForceInterceptTouchEvent(true);
                        v.removeTouchSupport();
                    }
                }
            }
        } else {
            photoEditEnabled = true;
            addGestureListener(true);
            if (photoViews != null) {
                for (ImageView child : photoViews.values()) {
                    if (child instanceof ImageTouchView) {
                        ImageTouchView v = (ImageTouchView) child;
                        v.setParentForceInterceptTouchEvent(false);
                    }
                }
            }

        }
    }

    public void addOnClickSupport() {
        clickSupport = true;
    }

    /**
     * Besides clearing the flag, this drops the touch listener from every photo view and from this
     * page.
     */
    public void removeOnClickSupport() {
        clickSupport = false;
        for (ImageView view : photoViews.values()) {
            view.setOnTouchListener(null);
        }
        setOnTouchListener(null);
    }

    public void setIsEditingCaption(boolean isEditing) {
        this.editingCaption = isEditing;
    }
    //==============================================================================================================================================//
    //======================================= ImageTouchView Callback για το OnTouchListener========================================================//
    //==============================================================================================================================================//


    public boolean onImageSingleTapped(View view, boolean isTapOnText, boolean isTapOnPhotos) {
        // Touch support is removed, and the mask's relative meta is copied into the photo, before
        // the listener is told. The listener therefore sees the latest edit.
        ImageTouchView imageView = (ImageTouchView) view;
        imageView.removeTouchSupport();

        if (imageView.getPhoto() != null && imageView.getMaskHelper()!=null && imageView.getMaskHelper().getRelativeMeta()!=null) {
            imageView.getPhoto().setEditInfo(imageView.getMaskHelper().getRelativeMeta());
        }
        if (photoBookListener != null) {
            photoBookListener.onPageClicked(this, view, isTapOnText, isTapOnPhotos);
        }
        return true;
    }

    public boolean onImageDoubleTapped(View view) {
        ((ImageTouchView) view).removeTouchSupport();
        if (photoBookListener != null) {
            photoBookListener.onPageDoubleClicked(this, view);
        }
        return true;
    }

    public void setPhotoBookListener(com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener listener) {
        this.photoBookListener = listener;
    }

    public PageEventListener getPhotoBookListener() {
        return photoBookListener;
    }

    public void setPageLoadingListener(ImageLoadingListener listener) {
        this.listener = listener;
    }

    // Page Internal Callbacks and functions
    public void notifyPhotoBookUpdated() {
        if (photoBookListener != null) {
            // When this page is not found in its parent, the index of the parent's current page is
            // reported instead. If there is no current page, or this page is the current one, the
            // negative index is passed on.
            int pageIndex = page.getParent().getPageIndex(page);
            if (pageIndex < 0) {
                if (page != page.getParent().getCurrentPage() && page.getParent().getCurrentPage() != null) {
                    pageIndex = page.getParent().getPageIndex(page.getParent().getCurrentPage());
                }
            }
            photoBookListener.onPhotoBookChanged(pageIndex);
        }
    }


    protected void switchBetweenEnlargeShrink() {
        // In mask mode this is a no-op, so neither the cache nor the listeners are touched.
        if (page.isMaskMode()) {
            Logger.e(TAG, "switchBetweenEnlargeShrink: page is mask mode, need not switch");
            return;
        }
        this.page.switchBetweenEnlargeShrink();
        // The cached slot geometry is only redrawn when the cache is on. The page update and the
        // book broadcast happen either way.
        if (this.cacheEnabled) {
            savePhotoSlotReal2Cache();
            invalidate();
        }
        notifyPageUpdated(false);
        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    public void changeLayout(LayoutTemplate template) {
        page.setLayoutTemplate(template);
        // The new template changes slot geometry, so the cache is rebuilt right away.
        savePhotoSlotReal2Cache();
    }

    protected void changeLayoutMode(WDPage.LayoutMode layout) {
        page.setLayout(layout);
        // Social templates drop the comment caption's stored line breaks, since they were worked
        // out for the previous layout.
        if(page.getLayoutTemplate().isSocialTemplate()){
            WDCaption comments = page.getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            if (comments != null) {
                comments.clearAllLineBreaksInfos();
            }
        }
    }

    protected void notifyPageUpdated(final boolean needFakePage) {
        internalRefresh(needFakePage);
        // The Handler binds to the calling thread's looper, so this must be called on a looper
        // thread such as the UI thread. Edit info is saved, and the listener is told, only after
        // the current message has finished. A fake-page refresh does not notify the listener.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                saveEditInfoToPhoto();
                if (!needFakePage && photoBookListener != null) {
                    photoBookListener.onPageChanged(WDPageView.this);
                }
            }
        });
    }

    public Bitmap getCachedBmpOfView() {
        int measuredHeight = this.getMeasuredHeight();
        Bitmap bmObj;
        Canvas canvas;
        // A measured view is drawn at its layout-param size. Without explicit params it falls back
        // to 400dp wide and the book ratio: at a density of 2 and a ratio of 1.25 that is
        // 800x1000.
        if (measuredHeight > 0) {
            ViewGroup.LayoutParams lParams = this.getLayoutParams();
            int width = lParams.width;
            int height = lParams.height;
            if (width <= 0 || height <= 0) {
                width = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),400);
                height = CommonUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(photoBook));
            }
            bmObj = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmObj);
            canvas.drawColor(page.getBgColor());
            this.draw(canvas);
        } else {
            int pageWidth = this.pageWidth;
            int pageHeight = this.pageHeight;
            if (pageWidth <= 0 || pageHeight <= 0) {
                pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
                pageHeight = CommonUtils.mathRound2Int(pageWidth * DimensionHelper.getInstance().getPageRatio(photoBook));
            }
            // An unmeasured view is measured and laid out at the page size first. Otherwise draw
            // would render nothing.
            this.measure(pageWidth, pageHeight);
            bmObj = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmObj);
            this.layout(0, 0, pageWidth, pageHeight);
            canvas.drawColor(page.getBgColor());
            this.draw(canvas);
        }
        return bmObj;
    }
    public void onPageTouched(MotionEvent event,boolean isLongPress) {
        boolean hitCaption = false;
        boolean hitPhotos = false;
        boolean touched = false;

        // Every child under the point is checked, so more than one ImageTouchView can receive a
        // single tap. Long presses never go through this branch.
        for( int i=0,size=getChildCount() ; i<size  ; ++i )
        {
            View child=getChildAt(i);
            float x=child.getX();
            float y=child.getY();
            float w=child.getWidth();
            float h=child.getHeight();
            if(event.getX()>x&&event.getX()<x+w&&event.getY()>y&&event.getY()<y+h)
            {
                if(child instanceof ImageTouchView)
                {
                    if(isLongPress==false)
                    {
                        touched=true;
                        hitCaption = isClickOnCaption((int)event.getX(),(int)event.getY());
                        hitPhotos = isClickOnPhotos((int)event.getX(),(int)event.getY());
                        onImageSingleTapped(child,hitCaption,hitPhotos);
                    }
                }
            }
        }
        if( touched==false )
        {
            // Only when no ImageTouchView took the tap is the slot under the point looked up. It
            // can be null, and it is passed on as is to the long-press or click handling.
            gestureImageView = getImageViewByXY((int) event.getX(), (int) event.getY());
            if (isLongPress) {
                if (photoBookListener != null) {
                    photoBookListener.onPageLongPressed(this, gestureImageView);
                }
            } else {
                hitCaption = isClickOnCaption((int)event.getX(),(int)event.getY());
                hitPhotos = isClickOnPhotos((int) event.getX(), (int) event.getY());
                onPageClicked(gestureImageView, hitCaption, hitPhotos);
            }
        }

    }

    /**
     * Bounds are inclusive. Any TextView child counts as a caption, and the search stops at the
     * first hit.
     */
    public boolean isClickOnCaption(int x,int y)
    {
        boolean isOnCaption = false;
        for(int i=0,size=getChildCount() ; i<size  ; ++i)
        {
            View child = getChildAt(i);
            float childX = child.getX();
            float childY = child.getY();
            float childW = child.getWidth();
            float childH = child.getHeight();
            if(x>=childX && x<=childX+childW && y>=childY && y<=childY+childH )
            {
                if(child instanceof TextView)
                {
                    isOnCaption=true;
                    break;
                }
            }
        }
        return isOnCaption;
    }

    // ---- members of WDPageView.11.java ----
          // 灰色的图片槽背景
    protected boolean needRefresh = false;
       // 缓存的图片槽
    protected boolean animating = false;
                // 是否处于换图状态

    /**
     * The edges count as a hit here, unlike getImageViewByXY, which needs the point strictly
     * inside a view.
     */
    public boolean isClickOnPhotos(int x, int y) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            float left = child.getX();
            float top = child.getY();
            float right = left + child.getWidth();
            float bottom = top + child.getHeight();
            if (x >= left && x <= right && y >= top && y <= bottom) {
                if (child instanceof ImageTouchView) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first ImageTouchView child that contains the point, in child order, or null when
     * none does.
     */
    public ImageTouchView getImageViewByXY(int x, int y) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            float left = child.getX();
            float top = child.getY();
            float right = left + child.getWidth();
            float bottom = top + child.getHeight();

            if (x > left && x < right && y > top && y < bottom) {
                if (child instanceof ImageTouchView) {
                    return (ImageTouchView) child;
                }
            }
        }
        return null;
    }

    /**
     * 是否有低分辨率的图片槽
     */
    public boolean hasLowResolutionPhotoSlot() {
        // Returns true as soon as one slot is low resolution; a page with no slot list is logged
        // and treated as not low.
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        if (photoSlots == null) {
            Logger.e(TAG, "hasLowResolutionPhotoSlot--->photoSlots==null!");
            return false;
        }
        boolean isLow = false;
        for (int i = 0; i < photoSlots.size(); ++i) {
            PhotoSlot slot = photoSlots.get(i);
            isLow = isLowResolutionPhotoSlot(slot);
            if (isLow) {
                break;
            }
        }
        return isLow;
    }

    // 仅当页面有照片或文字，且不属于社交相册的页面时，才需要显示低分辨率提示
    protected boolean needShowLowResInSocialBook() {
        if (!page.hasPhotoOrCaptionAdded()) return false;
        return !((page.getPageType() == WDPage.PageType.Page && page.isSocialMode())
                || (page.getPageType() == WDPage.PageType.CoverFront && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.CoverRear && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.CoverFrontBack && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.CoverRearBack && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.AddPage && photoBook.isSocialBook()));
    }

    /**
     * 判断图片槽是否有低分辨率
     *
     * @param slot 图片槽
     */
    protected boolean isLowResolutionPhotoSlot(PhotoSlot slot) {
        // In a social book the answer does not depend on the slot: every slot gets the page-level
        // result from needShowLowResInSocialBook.
        if (photoBook != null && photoBook.isSocialBook()) {
            return needShowLowResInSocialBook();
        }
        // slotName对应Page.photo
        WDPhoto photo = page.getPhoto(slot.name);
        if (photo == null) return false;
        ImageView imageView = photoViews.get(slot.name);
        if (imageView == null) return false;

        PhotoEditHelperBase.ImageMeta relativeMeta = null;
        PageEditHelper maskHelper = ((ImageTouchView) imageView).getMaskHelper();
        if (maskHelper == null) {
            relativeMeta = photo.getEditInfo();
        }
        if (maskHelper != null) {
            relativeMeta = maskHelper.getRelativeMeta();
            if (maskHelper == null || maskHelper.getBitmap() == null) return false;
            if (maskHelper.getBitmap() == null) return false;
        }
        if (relativeMeta == null) return false;
        PhotoItem item = photo.getSelectedPhoto();
        // Dropbox items and local HEIC/HEIF files are never reported as low resolution.
        if (item != null && item.getSource() == Source.Dropbox) return false;
        if (item != null && item.getSource() == Source.Local && !TextUtils.isEmpty(item.uri)) {
            String lowUri = item.uri.toLowerCase();
            if (lowUri.endsWith("heic") || lowUri.endsWith("heif")) return false;
        }
        if (item != null && item.getImageWidth() > 0 && item.getImageHeight() > 0) {
            int imageWidth = item.getImageWidth();
            int imageHeight = item.getImageHeight();

            boolean rotated90 = false;
            // 旋转约90/270度时宽高互换
            if (relativeMeta != null && ((relativeMeta.rotate > 89 && relativeMeta.rotate <= 91) || (relativeMeta.rotate > 269 && relativeMeta.rotate < 271))) {
                rotated90 = true;
            }
            if (imageWidth < 1 || imageHeight < 1) return false;
            if (maskHelper == null) return false;
            // 按 11.5 x 8.5 的打印尺寸计算图片槽大小
            float fitRectWidth = slot.width * DimensionHelper.getInstance().getPrintPageWidth(photoBook) *
                    (11.5F / DimensionHelper.getInstance().getPrintPageWidth(photoBook));
            // Likewise the height reduces to height times 8.5, so 0.5 gives a 4.25 inch
            // slot.
            float fitRectHeight = slot.height * DimensionHelper.getInstance().getPrintPageHeight(photoBook) *
                    (8.5F / DimensionHelper.getInstance().getPrintPageHeight(photoBook));
            PhotoEditHelperBase.ProperRectOption mode = maskHelper.getCurrentOption();
            return isLowResolution(item.getSource(), imageWidth, imageHeight, relativeMeta.zoom, rotated90, mode,
                    new RectF(0, 0, fitRectWidth, fitRectHeight));
        }

        return false;
    }

    public static boolean isLowResolution(Source curSource, int imageWidth, int imageHeight, float zoom,
                                          boolean rotated90, PhotoEditHelperBase.ProperRectOption mode, RectF fitRect) {
        // Dropbox sources are never reported as low resolution, whatever their pixel size.
        if (curSource == Source.Dropbox || curSource == Source.DropboxListAll) return false;
        // 判断图片真实分辨率
        float dpi = DeveloperPreferences.narmailPhotoPPI();
        // Local photos use the normal PPI preference; every other non-Dropbox source uses the
        // online PPI.
        if (curSource != Source.Local) {
            dpi = DeveloperPreferences.onlinePhotoPPI();
        }
        // Required pixels along each axis are slot size in inches times the PPI times zoom, so a 4
        // x 3 inch slot at 300 PPI and zoom 1.5 needs 1800 x 1350 image pixels.
        float requiredDPI = fitRect.width() * dpi * zoom;

        float requiredDPIH = fitRect.height() * dpi * zoom;

        // Fit checks only the height direction; with the rotation flag set the image width stands
        // in for the height. Fill needs both directions covered. Any other mode is never reported
        // as low resolution.
        if (mode == PhotoEditHelperBase.ProperRectOption.Fit) {
            //fit 模式下，只检查高度方向
            if (rotated90) {
                if (imageWidth < requiredDPIH) return true;
            } else {
                if (imageHeight < requiredDPIH) return true;
            }
        } else if (mode == PhotoEditHelperBase.ProperRectOption.Fill) {

            //fill 模式下，宽高 都应该满足长度，才可
            if (rotated90) {
                if (imageHeight < requiredDPI || imageWidth < requiredDPIH) return true;
            } else {
                if (imageWidth < requiredDPI || imageHeight < requiredDPIH) return true;
            }
        }
        return false;
    }

    /**
     * 离开编辑状态
     */
    public void leaveEditStatus() {
        // 换图状态下不保存编辑信息
        if (!isSwapPhoto()) {
            saveEditInfoToPhoto();
        }
        if (showWarnButton) {
            refreshWarningBtn();
        }
    }

    private ImageTouchView getFirstImageTouchView() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        if (photoSlots == null || photoSlots.size() <= 0) {
            Logger.e(TAG, "getFirstImageTouchView--->photoSlots = null!");
            return null;
        }
        ImageView imageView = getImageViewByPhotoSlot(photoSlots.get(0));
        if (imageView == null) {
            Logger.e(TAG, "getFirstImageTouchView--->imageView = null!");
            return null;
        }

        return (ImageTouchView) imageView;
    }

    /**
     * 把编辑信息保存在WDPhoto中
     */
    public void saveEditInfoToPhoto() {

        // Touch support is removed from every image view, even those whose edit info is skipped
        // because they have no photo or mask helper.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child instanceof ImageTouchView) {
                ImageTouchView touchView = ((ImageTouchView) child);
                touchView.removeTouchSupport();
                if (touchView.getPhoto() == null) continue;
                if (touchView.getMaskHelper()==null||touchView.getMaskHelper().getRelativeMeta()==null)continue;
                String slotName = (String) touchView.getTag();
                WDPhoto photo = page.getPhoto(slotName);
                // On front and rear covers the photo is marked as a cover and the stored fit_init
                // is copied back to the mask helper before the edit info is written.
                if ((getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear)
                        && getPhotoSlotBySlotName(slotName) != null) {
                    if (photo != null) {
                        photo.setIsCover(true);
                    }
                    touchView.getPhoto().setIsCover(true);

                    if (photo != null) {
                        photo.setIsCover(true);
                        if (photo.getEditInfo() != null) {
                            touchView.getMaskHelper().setFitInit(photo.getEditInfo().fit_init);
                        }
                    }
                }

                // The edit info goes both to the page's photo for this slot and to the view's own
                // photo, since these may be separate objects.
                if (photo != null) {
                    photo.setEditInfo(touchView.getMaskHelper().getRelativeMeta());
                }
                touchView.getPhoto().setEditInfo(touchView.getMaskHelper().getRelativeMeta());
            }
        }
    }

    public void onPageClicked(ImageTouchView view, boolean isPhotoExisting, boolean isSelected) {
        page.getParent().setCurrentPage(page);

        // 回调监听
        if (photoBookListener != null) {
            photoBookListener.onPageClicked(this, view, isPhotoExisting, isSelected);
        }
    }

    public void setDeletePageMode(boolean deletePageMode) {
        useGrayAddIcon = deletePageMode;
        internalRefresh(false);
    }

    public void enableShowAdd(boolean enable) {
        showAddPhotoIcon = enable;
    }

    public void enableGrayPhotoSlotBg(boolean enable) {
        grayPhotoSlotBg = enable;
    }

    public boolean isDeletePageMode() {
        return useGrayAddIcon;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public ImageTouchView getSelected_image_touche_view() {
        return firstImageTouch;
    }

    /**
     * 显示照片选择框
     */
    public void doPopupSelectPhotoPicker(View view) {
        // The view is kept as the selected image so the picker callback knows which slot to fill.
        ImageTouchView imageTouchView = (ImageTouchView) view;
        firstImageTouch = imageTouchView;
        SelectPhotoPicker.show(this.getContext(), true, null, null, new SelectPhotoPicker.SelectPhotoPickerListener() {
            private ImageTouchView touchView = imageTouchView;

            @Override
            public void pickerDismissed(Context context) {
                notifyPhotoBookUpdated();
            }

            @Override
            public void pickerCancelled() {

            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int count) {
                return null;
            }

            @Override
            public ArrayList<String> getPreviewList() {
                // Photo ids are de-duplicated and empty ids are skipped, so the preview lists each
                // photo once.
                List<PhotoItem> seletedPhotos = page.getAllPhotoItems();
                ArrayList<String> selectPhotos = new ArrayList<>();
                for (int i = 0;i< seletedPhotos.size();i++) {
                    PhotoItem photoItem = seletedPhotos.get(i);
                    photoItem.getSource();
                    String photoId = photoItem.getPhotoId();
                    if (TextUtils.isEmpty(photoId) ||  selectPhotos.contains(photoId)) {
                        continue;
                    }
                    selectPhotos.add(photoId);
                }
                return selectPhotos;
            }

            @Override
            public void photoUnselected(Photo photo) {

            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                return false;
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                // Covers accept any photo, so the size limit below is applied only to other page
                // types.
                if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                    return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
                }
                // Photos larger than 50 MiB, that is 52,428,800 bytes, are refused with a
                // file-too-large dialog.
                if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 50 * 1024 * 1024) {
                    SelectPhotoPicker.PhotoWillSelectReturnType rtype = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    String tmpStr = com.zalrolix.wrenda.CountryLocale.getString(com.zalrolix.wrendait.R.string.TXT_FILE_TOO_LARGE_INFO);
                    rtype.setDialog(com.zalrolix.wrenda.CountryLocale.getString(com.zalrolix.wrendait.R.string.TXT_FILE_TOO_LARGE_TITLE), tmpStr);
                    return rtype;
                }
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoSelected(String localPath, Photo photo, Album album, WDFaceResult wdFaceResult) {

                WDPhoto wdPhoto = new WDPhoto();
                String slotName = null;
                if (touchView != null) {
                    slotName = (String) touchView.getTag();
                    touchView.removeMaskHelper();
                    touchView.resetPhotoInfo();

                    // On a multi-slot front cover every slot view is removed and both selected and
                    // gesture views are cleared, so the page rebuilds its slot views for the new
                    // photo.
                    if (page != null && page.isCoverFront() && page.isMultiSlot()) {
                        List<PhotoSlot> slots = page.getPhotoSlotList();
                        if (slots != null && !slots.isEmpty()) {
                            if (photoViews != null) {
                                for (PhotoSlot slot : slots) {
                                    ImageView view = photoViews.remove(slot.name);
                                    if (view != null) {
                                        WDPageView.this.removeView(view);
                                    }
                                }
                            }
                        }
                        firstImageTouch = null;
                        gestureImageView = null;
                    }
                }

                // Without a slot name the photo goes to the next free slot by photo count, but
                // only while the template still has a free slot; otherwise it is added with no
                // slot index.
                if (slotName == null || slotName.length() == 0) {
                    if (page.getLayoutTemplate().getSlotCount() > page.getAllPhotos().size()) {
                        if (!TextUtils.isEmpty(slotName)) {
                            wdPhoto.setSlotIndex(slotName);
                        } else {
                            wdPhoto.setSlotIndex(page.getPhotoSlotList().get(page.getAllPhotos().size()).name);
                        }
                    }
                } else {
                    wdPhoto.setSlotIndex(slotName);
                }
                page.addPhoto(wdPhoto);
                page.setCurrentPhoto(wdPhoto);
                wdPhoto.setUseFaceInfo(true);
                // The photo must be on the page and have its slot before a photo item is attached,
                // so edit info can be set up for that slot and then saved.
                PhotoItem photoItem = page.getParent().addPhotoForPhotoSlot(wdPhoto, localPath, photo);
                FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(wdFaceResult, photo);
                PhotoEditHelperBase.BitmapObject bitmapObject = new PhotoEditHelperBase.BitmapObject(photoItem.getItemID(), photo.width, photo.height);
                page.initEditInfo(wdPhoto.getSlotName(),wdPhoto, bitmapObject);
                page.doSave();
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {

            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment mainFragment) {

            }

            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {

            }
        });
    }

    /**
     * Slot names are matched without regard to case; returns null when the current photo's slot is
     * not in the list.
     */
    public PhotoSlot getCurrentPhotoSlot() {
        WDPage page = getWDPage();
        ArrayList<PhotoSlot> photoSlots = this.page.getPhotoSlotList();
        String currentSlotName = page.getCurrentPhoto().getSlotName();
        if (photoSlots != null && (!photoSlots.isEmpty())) {
            for (PhotoSlot s : photoSlots) {
                if (s.name.compareToIgnoreCase(currentSlotName) == 0) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * 缩小，放大
     */
    public void doEnlargeShrink() {
        // mask 模式下不执行放大/缩小
        if (page.isMaskMode()) {
            Logger.e(TAG, "doEnlargeShrink: page is mask mode, need not shrink or enlarge");
            return;
        }
        if (page.isCover()) {
            return;
        }
        switchBetweenEnlargeShrink();
    }

    public void doShowLogo(boolean shown) {
        page.getParent().getPageCoverRear().setLogoShown(shown);
        notifyPageUpdated(false);
    }

    public void doShowDedication(boolean shown) {
        page.getParent().getPageCoverRear().setShowDediction(shown);
        notifyPageUpdated(false);
    }

    public void doShowProfile(boolean shown) {
        page.getParent().getPageCoverRear().setProfilePhotoShown(shown);
        notifyPageUpdated(false);
    }

    public WDCaption getCaption() {
        List<WDCaption> captions = page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            // single caption
            return captions.get(0).copy();
        }
        return null;
    }

    public void setCaption(WDCaption caption) {
        // Replaces all captions with the single given one before saving.
        page.removeCaptions();
        page.addCaption(caption);
        page.doSave();
        caption.setParent(page);
    }

    /**
     * 允许触摸时，禁止父View拦截触摸事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While touch is allowed the parent is asked not to intercept, so gestures on the page
        // stay with this view.
        if(getParent()!=null&& !allTouchForbidden) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.d("test touch" + hashCode(), "onInterceptTouchEvent event = " + ev);

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.d("test touch" + hashCode(), "onTouchEvent event = " + ev);

        return super.onTouchEvent(ev);
    }

    public boolean isSwapPhoto() {
        return animating;
    }

    public void setM_gesture_imageView(ImageTouchView M_gesture_imageView) {
        this.gestureImageView = M_gesture_imageView;
        // The redraw happens only for a multi-slot page with caching enabled.
        if (M_gesture_imageView != null && isMultiPhotoSlot() && cacheEnabled)
            invalidate();
    }

    /**
     * Without a gesture view the first cached slot's view is used, else the first page slot's
     * view. An existing one is replaced when its slot now shows a different photo; any failure
     * keeps the current value.
     */
    public ImageTouchView getM_gesture_imageView() {
        if (gestureImageView == null) {
            if (cachedPhotoSlots.size() > 0) {
                gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(cachedPhotoSlots.get(0));
            } else {
                ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
                if (photoSlots != null && photoSlots.size() > 0) {
                    gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(photoSlots.get(0));
                }
            }
        } else {
            try {
                WDPhoto wdPhoto = this.gestureImageView.getPhoto();
                ImageTouchView currentView = (ImageTouchView) getImageViewByPhotoSlotName(wdPhoto.getSlotName());
                if (!wdPhoto.equals(currentView.getPhoto())) {
                    this.gestureImageView = currentView;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return gestureImageView;
    }

    // ---- members of WDPageView.12.java ----
    /**
     * Offset of the touch point from the top-left corner of the dragged image view.
     */
    protected int touchOffsetX;
//点击点相对于图片的偏移量
    protected int touchOffsetY;
    protected boolean dragHandleActive = false;
    protected boolean dynamicLayoutEnabled = false;

    /**
     * Installs the touch listener unless all touch is forbidden. The photoEditEnable value is
     * stored and also decides whether raw events are forwarded to the touched image view.
     */
    public void addGestureListener(boolean photoEditEnable) {
        if (allTouchForbidden) {
            Logger.error(TAG, "addGestureListener failed, because forbidAllTouch is true ");
            return;
        }
        photoEditEnabled = photoEditEnable;
        this.setOnTouchListener(new EasyTouchListener(this,
                photoEditEnable,
                new EasyTouchListener.EasyTouchCallback() {
                    @Override
                    public boolean onEasyTouch(View v, MotionEvent event) {
                        Logger.debug("test touch", " onEasyTouch " + event);
                        // While touch is disabled, every event is still reported as consumed, so
                        // nothing underneath this page receives it.
                        if (!touchEnabled) {
                            return true;
                        }

                        if (event == null) {
                            Logger.error(TAG, "onEasyTouch: event == null");
                            return true;
                        }
                        final int count = event.getPointerCount();
                        System.out.println("PageView - onEasyTouch--->>> count = " + count);

                        // Transit typical touch events.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                // Every later gesture step reads the down position from downX (X)
                                // and captionSlotCount (Y).
                                downX = (int) event.getX();
                                captionSlotCount = (int) event.getY();

                                dragStartX = (int) (event.getRawY() - captionSlotCount);
                                dragStartY = (int) (event.getRawX() - downX);

                                // The touched image view is picked once here. It then stays the
                                // target for the MOVE, UP and CANCEL events of the same gesture.
                                gestureImageView = getImageViewByXY((int) event.getX(), (int) event.getY());
                                if (gestureImageView == null) {
                                    System.out.println("onTouchEvent--->>>1 gestureImageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    // With no image view under the finger, the gesture is left
                                    // untouched and only the default branch can pick a view later.
                                    break;
                                }
                                if (dynamicLayoutEnabled && page.getPageType() == WDPage.PageType.Page) {
                                    // Worked example: with a left margin of 20 and a pageHeight of
                                    // 1000, dragMarginX is 20 + 190 = 210. The values are
                                    // recomputed only while one of them is still 0 or less.
                                    if (dragMarginX <= 0 || dragMarginY <= 0) {
                                        RectF margins = page.getLayoutTemplate().getDefaultLayoutMargins();
                                        dragMarginX = (int) (margins.left + (float) pageHeight * 0.19f);
                                        dragMarginY = (int) (margins.top + (float) pageHeight * 0.19f);
                                    }
                                    // A drag handle can only be grabbed with a single finger. A
                                    // multi-touch down always clears the flag.
                                    dragHandleActive = (event.getPointerCount() == 1) ?
                                            isClickDownOnHandle(downX, captionSlotCount) : false;
                                    gestureImageView = getImageViewByXY((int) event.getX(), (int) event.getY());

                                    if (dragHandleActive) {
                                        Logger.debug(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");
                                        if (showWarnButton) {
                                            showWarningBtn(false);
                                        }
                                        // Returning here means the image view never sees this down
                                        // event, so the photo does not start panning while the
                                        // layout is being dragged.
                                        return true;
                                    }
                                }
                                if (!isClickSelectedSlot()) {
                                    if (isChangeLayoutEditMode()) {
                                        invalidate();
                                    }
                                }

                                if (photoEditEnabled) {
                                    PageCoverModeListener listener = new PageCoverModeListener(page, getFirstImageTouchView());
                                    gestureImageView.setChangeCoverModeListener(listener);
                                    gestureImageView.enableGesture(photoEditEnabled);
                                    gestureImageView.addTouchSupport();
                                    gestureImageView.dispatchTouchEvent(event);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (gestureImageView == null) {
                                    System.out.println("onTouchEvent--->>>2 gestureImageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    removeDragImage();
                                    break;
                                }

                                // A swap is finished only when a long press started the drag
                                // animation on a page with more than one photo slot.
                                if (animating && isMultiPhotoSlot()) {
                                    ImageTouchView hoverItemView = getImageViewByXY(
                                            (int) event.getX(), (int) event.getY());

                                    try {
                                        // Any failure during the swap is logged, and the flags are
                                        // still reset so the next gesture starts clean.
                                        swapPhoto(gestureImageView, hoverItemView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Reset both values to -1 so the next swap drag records a
                                    // fresh start point.
                                    selectedSlotIndex = -1;
                                    hoverSlotIndex = -1;

                                    // Refresh the warning button to make sure it's state.
                                    if (showWarnButton) {
                                        refreshWarningBtn();
                                    }

                                    if (photoEditEnabled) {
                                        gestureImageView.dispatchTouchEvent(event);
                                        gestureImageView.removeTouchSupport();
                                        leaveEditStatus();
                                    } else {
                                        System.out.println("onTouchEvent--->>>2 gestureImageView = "
                                                + "null, photoEditEnable = " + photoEditEnabled);
                                    }
                                    Logger.debug(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
                                    animating = false;

                                    if (photoBookListener != null) {
                                        photoBookListener.setDirty(true);
                                    }
                                    // After a swap, the view under the finger becomes the current
                                    // view. Later taps and menu actions then act on the photo's
                                    // new position.
                                    gestureImageView = hoverItemView;
                                    invalidate();
                                } else {
                                    removeDragImage();

                                    // Releasing a layout drag handle validates the slot data and
                                    // copies the cached slot positions back into the real slots.
                                    if (dragHandleActive && dynamicLayoutEnabled) {
                                        Logger.debug(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");
                                        dragHandleActive = false;
                                        validSlotData();
                                        savePhotoSlotCache2Real();

                                        if (showWarnButton) {
                                            refreshWarningBtn();
                                        }
                                    } else {
                                        if (photoEditEnabled) {
                                            gestureImageView.setImageChangeListener(WDPageView.this);
                                            gestureImageView.dispatchTouchEvent(event);
                                            gestureImageView.removeTouchSupport();
                                            leaveEditStatus();
                                        }
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                final int x = (int) event.getX();
                                final int y = (int) event.getY();
                                if (gestureImageView == null) {
                                    System.out.println("onTouchEvent--->>>3 gestureImageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    break;
                                }

                                // During a swap drag, single-finger moves move the drag image
                                // instead of panning the photo.
                                if (isSwapPhoto() && isMultiPhotoSlot()
                                        && event.getPointerCount() == 1) {
                                    if (selectedSlotIndex == -1) {
                                        selectedSlotIndex = x;
                                    }
                                    if (hoverSlotIndex == -1) {
                                        hoverSlotIndex = y;
                                    }
                                    // The original view is hidden only after the finger has moved
                                    // 5 pixels or more in either direction from the first move. A
                                    // small jitter leaves it visible.
                                    if (Math.abs(x - selectedSlotIndex) >= 5
                                            || Math.abs(y - hoverSlotIndex) >= 5) {
                                        gestureImageView.setVisibility(View.INVISIBLE);
                                    }
                                    onDragItem(x, y);
                                } else {
                                    // Layout resizing runs only on regular pages, with one finger,
                                    // and while the image view is not animating. Every other move
                                    // goes to the image view.
                                    if (dragHandleActive && dynamicLayoutEnabled
                                            && event.getPointerCount() == 1
                                            && !gestureImageView.isInMovingAnimation()
                                            && page.getPageType() == WDPage.PageType.Page) {
                                        doDynamicChangelayout(x, y);
                                    } else {
                                        if (photoEditEnabled) {
                                            gestureImageView.dispatchTouchEvent(event);
                                        }
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + count);

                                // A cancelled gesture always drops the drag handle, so a later
                                // move cannot resize the layout.
                                dragHandleActive = false;
                                if (gestureImageView == null) {
                                    System.out.println("onTouchEvent--->>>gestureImageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    removeDragImage();
                                    break;
                                }

                                // A cancelled swap restores the state without swapping any photos.
                                // The stored start X and Y are cleared for the next drag.
                                if (animating && isMultiPhotoSlot()) {
                                    selectedSlotIndex = -1;
                                    hoverSlotIndex = -1;
                                    animating = false;
                                    removeDragImage();
                                    gestureImageView.setVisibility(View.VISIBLE);
                                    invalidate();
                                } else {
                                    removeDragImage();
                                }
                                if (photoEditEnabled) {
                                    gestureImageView.dispatchTouchEvent(event);
                                }
                                break;
                            // This branch also handles extra pointers going down or up. If no view
                            // was picked on the first down, one is picked here at the event
                            // position.
                            default:
                                // Other actions, e.g. extra pointers, go straight to the touched image.
                                if (gestureImageView == null) {
                                    gestureImageView = getImageViewByXY((int) event.getX(), (int) event.getY());
                                }
                                if (gestureImageView == null || !photoEditEnabled) {
                                    System.out.println("onTouchEvent--->>>gestureImageView = "
                                            + "null, photoEditEnable = " + photoEditEnabled);
                                    return true;
                                }
                                gestureImageView.enableGesture(photoEditEnabled);
                                gestureImageView.setImageChangeListener(WDPageView.this);
                                gestureImageView.dispatchTouchEvent(event);
                                break;
                        }
                        return true;
                    }


                    @Override
                    public void onSingleTap(int x, int y) {
                        // Single taps are ignored when either enableTouch or touchEnabled is
                        // false.
                        if (!enableTouch) {
                            Logger.error(TAG, "onSingleTap--->return, singleTapEnable = " + enableTouch);
                            return;
                        }
                        if (!touchEnabled) {
                            Logger.error(TAG, "onSingleTap--->return, touchEnable = " + touchEnabled);
                            return;
                        }
                        // Hit testing runs only when the page has a layout template. Otherwise the
                        // tap falls straight through to image handling.
                        if (page != null && page.getLayoutTemplate() != null) {
                            String captions = isClickCaption(x, y);
                            String sentiments = isClickGraphic(x, y);
                            List<String> zlist = getWDPage().getLayoutTemplate().getZOrderWithLayoutMode(page.getLayout());
                            String photos = isClickPhoto(x, y);
                            // Set to 1 when the topmost hit layer is a photo.
                            int getEnableFlag = 0;
                            // Whether a caption or sentiment already consumed the tap.
                            boolean handled = false;
                            // On the rear cover, a tap on the dedication caption is tried first.
                            // It ends the tap only if the listener reports that it handled it.
                            if (page.isCoverRear()) {
                                if (TextUtils.equals(captions, "dedication") && photoBookListener != null) {
                                    handled = photoBookListener.onCaptionClicked(WDPageView.this,
                                            null, page.getDedicationSlot());
                                }
                                if (handled) {
                                    return;
                                }
                            }

                            if (zlist != null) {
                                // Walk the layers from top to bottom.
                                for (int i = zlist.size() - 1; i >= 0; i--) {
                                    String layer = zlist.get(i);
                                    // A photo on top stops the walk with the flag set. Handling
                                    // then continues below as an image tap.
                                    if (TextUtils.equals(photos, layer)) {
                                        handled = true;
                                        getEnableFlag = 1;
                                        break;
                                    }
                                    if (TextUtils.equals(sentiments, layer)) {
                                        PhotoElement sentiment = getWDPage().getSentimentSlot(sentiments);
                                        if (sentiment != null) {
                                            if (photoBookListener != null) {
                                                handled = photoBookListener.onSentimentClicked(WDPageView.this, null, sentiment);
                                            }
                                            if (handled) {
                                                break;
                                            }
                                        }
                                    } else if (TextUtils.equals(captions, layer)) {
                                        PhotoSlotBase caption = page.getCaptionSlot(captions);
                                        // A caption whose tag is neither Normal nor Comments
                                        // counts as handled. When a listener is present, its own
                                        // result replaces this value.
                                        if (caption != null
                                                && caption.slotTag != PhotoSlotBase.SlotTag.Normal
                                                && caption.slotTag != PhotoSlotBase.SlotTag.Comments) {
                                            handled = true;
                                        }
                                        if (photoBookListener != null) {
                                            handled = photoBookListener.onCaptionClicked(WDPageView.this, null, caption);
                                        }
                                        if (handled) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Returns only when a caption or sentiment, not a photo, consumed the
                            // tap.
                            if (getEnableFlag == 0 && handled) {
                                return;
                            }
                        }
                        gestureImageView = getImageViewByXY(x, y);

                        if (gestureImageView == null) {
                            if (page.getPageType() == WDPage.PageType.CoverFront
                                    || page.getPageType() == WDPage.PageType.CoverRear
                                    || page.getPageType() == WDPage.PageType.CoverRearBack
                                    || page.getPageType() == WDPage.PageType.CoverFrontBack) {
                                // If it is a cover layout, there may be no picture frame.
                            } else {
                                Logger.error(TAG, "onSingleTap--->return, gestureImageView == null");
                            }
                        }

                        if (gestureImageView != null) {
                            gestureImageView.setImageChangeListener(WDPageView.this);
                        }
                        //If it is a front cover page or a backcover page, the user can change the layout.
                        if ((page.getPageType() == WDPage.PageType.CoverFront && !page.isMultiSlot())
                                || (page.getPageType() == WDPage.PageType.CoverRear && !page.isMultiSlot())
                                || page.getPageType() == WDPage.PageType.CoverFrontBack
                                || page.getPageType() == WDPage.PageType.CoverRearBack) {
                            // If the user clicks on the text.
                            boolean caption = isClickOnCaption(x, y);
                            // If the user clicks on the picture.
                            boolean photo = isClickOnPhotos(x, y);
                            onPageClicked(gestureImageView, caption, photo);
                        } else {
                            if (gestureImageView != null) {
                                page.getParent().setCurrentPage(page);
                                page.setCurrentPhoto(gestureImageView.getPhoto());
                                String key = null;
                                if (gestureImageView != null) {
                                    key = (String) gestureImageView.getTag();
                                }
                                // In cache mode, tapping a slot that has already been added copies
                                // the real slot data into the cache, and the tap goes to the page's
                                // owner as a page click rather than to onImageSingleTapped.
                                if (cacheEnabled && isSelectedPhotoSlotAdded(key)) {
                                    savePhotoSlotReal2Cache();
                                    invalidate();
                                    // The page editor shows the photo's menu for it.
                                    onPageClicked(gestureImageView, isClickOnCaption(x, y), isClickOnPhotos(x, y));
                                } else {
                                    boolean caption = isClickOnCaption(x, y);
                                    boolean photo = isClickOnPhotos(x, y);
                                    onImageSingleTapped(gestureImageView, caption, photo);
                                }
                            } else {
                                // No image view under the tap: the listener still receives a page
                                // click, with a null view.
                                System.out.println("Error!!! WDPageView.onSingleTap--->>>gestureImageView==null");
                                if (photoBookListener != null) {
                                    boolean caption = isClickOnCaption(x, y);
                                    boolean photo = isClickOnPhotos(x, y);
                                    photoBookListener.onPageClicked(WDPageView.this, gestureImageView, caption, photo);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDoubleTap(int x, int y) {
                        if (!doubleTapEnabled) {
                            Logger.error(TAG, "onDoubleTap--->return, doubleTapEnable = " + doubleTapEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onDoubleTap--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        gestureImageView = getImageViewByXY(x, y);
                        // Social mode runs the double tap even without a photo at the tap point.
                        // It uses the current gesture view instead, and stops if that view is
                        // null.
                        if ((gestureImageView != null && gestureImageView.getPhoto() != null) || page.isSocialMode()) {
                            if (page != null && page.isSocialMode()) {
                                gestureImageView = getM_gesture_imageView();
                                if (gestureImageView == null) {
                                    Logger.error(TAG, "onDoubleTap: gesture image view is NULL");
                                    return;
                                }
                            }

                            page.getParent().setCurrentPage(page);
                            page.setCurrentPhoto(gestureImageView.getPhoto());
                            // When the view has a tap listener, that listener handles the double
                            // tap. Otherwise the view handles it itself.
                            if (gestureImageView.getOnImageTappedListener() != null) {
                                onImageDoubleTapped(gestureImageView);
                            } else {
                                gestureImageView.on2Tpas();
                            }

                            if (cacheEnabled) {
                                savePhotoSlotReal2Cache();
                                invalidate();
                            }

                            // Provide haptic feedback to the user when they click the on a picture.
                            gestureImageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                        } else {
                            System.out.println("Error!!! WDPageView.onDoubleTap--->>>gestureImageView==null");
                        }
                    }

                    @Override
                    public void onLongPress_S(int x, int y) {
                        if (!longTapEnabled) {
                            Logger.error(TAG, "onLongPress_S--->return, longTapEnable = " + longTapEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onLongPress_S--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        gestureImageView = getImageViewByXY(x, y);
                        if (gestureImageView != null) {
                            page.getParent().setCurrentPage(page);
                            page.setCurrentPhoto(gestureImageView.getPhoto());
                            // In layout edit mode, a long press snapshots the slots to the cache.
                            // On pages with more than one slot it also starts the photo swap drag.
                            if (changeLayoutEditMode) {
                                savePhotoSlotReal2Cache();
                                invalidate();

                                // The swap drag does not start while a layout handle is held or
                                // while the view is still animating.
                                if (isMultiPhotoSlot() && !dragHandleActive
                                        && !gestureImageView.isInMovingAnimation()) {

                                    if (gestureImageView != null && gestureImageView.getPhoto() != null) {
                                        animating = true;
                                        gestureImageView.setDrawingCacheEnabled(true);
                                        // The drag image is copied from the drawing cache before
                                        // the cache is destroyed, so it remains valid afterwards.
                                        dragBitmap = Bitmap.createBitmap(gestureImageView.getDrawingCache());
                                        gestureImageView.destroyDrawingCache();
                                        // The offsets use the position from the last down event,
                                        // not the long-press coordinates passed in.
                                        touchOffsetY = captionSlotCount - gestureImageView.getTop();
                                        touchOffsetX = downX - gestureImageView.getLeft();
                                        createDragImage(dragBitmap, downX, captionSlotCount);

                                        // Dragging transparency percent, 75 when not set. Whatever
                                        // the value, the view ends up GONE because of the next
                                        // statement.
                                        int transparencyPercent = SecurePreferenceManager.instance().getInt("page_dragging_transparency", 75);
                                        if (transparencyPercent < 100) {
                                            gestureImageView.setVisibility(View.INVISIBLE);
                                        }
                                        gestureImageView.setVisibility(View.GONE);
                                    } else {
                                        Logger.error(TAG, "WDPageView.onLongPress_S--->gestureImageView==null");
                                    }
                                }
                            } else if (photoBookListener != null) {
                                photoBookListener.onPageLongPressed(WDPageView.this, gestureImageView);
                            }
                        } else {
                            System.out.println("Error!!! WDPageView.onLongPress_S--->>>gestureImageView==null");
                            // With no image view, only the rear cover forwards the long press,
                            // with a null view.
                            if (page.getPageType() == WDPage.PageType.CoverRear && photoBookListener != null) {
                                photoBookListener.onPageLongPressed(WDPageView.this, gestureImageView);
                            }
                        }
                    }

                    @Override
                    public void onLongPress_L(int x, int y) {
                        Logger.debug(TAG, "onLongPress_L--->longTapEnable = " + longTapEnabled);
                        onLongPress_S(x, y);
                    }

                    @Override
                    public void onPageLeftSwipe() {
                        // Swipes are forwarded only when swiping and touch are both enabled.
                        // Swiping starts out disabled.
                        if (!swipeEnabled) {
                            Logger.error(TAG, "onPageLeftSwipe--->return, swipeEnable = " + swipeEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onPageLeftSwipe--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        if (photoBookListener != null) {
                            photoBookListener.onPageLeftSwipe(WDPageView.this);
                        }
                    }

                    @Override
                    public void onPageRightSwipe() {
                        if (!swipeEnabled) {
                            Logger.error(TAG, "onPageRightSwipe--->return, swipeEnable = " + swipeEnabled);
                            return;
                        }

                        if (!touchEnabled) {
                            Logger.error(TAG, "onPageRightSwipe--->return, touchEnable = " + touchEnabled);
                            return;
                        }

                        if (photoBookListener != null) {
                            photoBookListener.onPageRightSwipe(WDPageView.this);
                        }
                    }
                }));
    }

    // ---- members of WDPageView.13.java ----

	protected String hoverTag = null;

	/**
	 * @param x
	 *	x coordinate, relative to the WDPageView, of the click
	 * @param y
	 *	y coordinate, relative to the WDPageView, of the click
	 * @return
	 *	Return a string represent which caption the user clicked in the page
	 *	return A: if the user clicks caption A
	 *	return null: if the user clicks no caption
	 */
	protected String isClickCaption(int x, int y) {
		// Works on a copy so adding the dedication entry never changes captionViews.
		HashMap<String, TextView> captions = new HashMap<String, TextView>(captionViews);
		if (titleView != null && titleView.getParent().equals(this)) {
			captions.put("dedication", titleView);
		}
		if (captions.size() > 0) {
			for (Map.Entry<String ,TextView> entry : captions.entrySet()) {
				TextView caption = entry.getValue();
				int left = caption.getLeft();
				int right = caption.getRight();
				int top = caption.getTop();
				int bottom = caption.getBottom();
				// Strict comparisons, so a touch exactly on a view's edge matches nothing. When
				// views overlap, HashMap order decides which key wins.
				if (x > left && x < right && y > top && y < bottom) {
					Logger.debug(TAG, "onClick caption");
					return entry.getKey().toString();
				}
			}
		}
		return null;
	}

	/**
	 * @param x
	 *	x coordinate, relative to the WDPageView, of the click
	 * @param y
	 *	y coordinate, relative to the WDPageView, of the click
	 * @return
	 *	Return a string represent which graphic the user clicked in the page
	 *	return A: if the user clicks graphic A
	 *	return null: if the user clicks no graphic
	 */
	protected String isClickGraphic(int x, int y) {
		if (coverViews != null && coverViews.size() > 0) {
			for (Map.Entry<String, ImageView> entry : coverViews.entrySet()) {
				ImageView caption = entry.getValue();
				int left = caption.getLeft();
				int right = caption.getRight();
				int top = caption.getTop();
				int bottom = caption.getBottom();
				if (x > left && x < right && y > top && y < bottom) {
					Logger.debug(TAG, "onClick isClickGraphic");
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * @param x
	 *	x coordinate, relative to the WDPageView, of the click
	 * @param y
	 *	y coordinate, relative to the WDPageView, of the click
	 * @return
	 *	Return a string represent which photo the user clicked in the page
	 *	return A: if the user clicks photo A
	 *	return null: if the user clicks no photo
	 */
	protected String isClickPhoto(int x, int y) {
		if (photoViews != null && photoViews.size() > 0) {
			for (Map.Entry<String, ImageView> entry : photoViews.entrySet()) {
				ImageView photo = entry.getValue();
				int left = photo.getLeft();
				int right = photo.getRight();
				int top = photo.getTop();
				int bottom = photo.getBottom();
				if (x > left && x < right && y > top && y < bottom) {
					Logger.debug(TAG, "onClick isClickPhoto");
					return entry.getKey();
				}
			}
		}
		return null;
	}

	protected void showBorderView(boolean val) {
		if (borderView != null) {
			borderView.setVisibility(val ? VISIBLE :GONE);
		}
	}

	public void showCoverBorder() {
		if (borderView != null) {
			borderView.setBackgroundResource(page != null && page.isSquare() ? R.drawable.page_border_cover_square : R.drawable.page_border_cover);
			borderView.setVisibility(VISIBLE);
		}
	}

	protected void showPageBgView(boolean val) {
		if (bottomImageView != null) {
			bottomImageView.setVisibility(val ? VISIBLE :GONE);
		}
	}

	public void updateViewInEditPageMode() {
		showBorderView(false);
	}

	public boolean isAllPhotoSlotAdded() {
        Boolean allSlotsAreAdd = false;
        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        List<WDPhoto> photList = page.getAllPhotos();
        // Only compares counts, so it is true when the number of photos equals the number of
        // slots, including zero of each.
        if (photList != null && slotList != null && photList.size() == slotList.size()) {
            allSlotsAreAdd = true;
        }
        return allSlotsAreAdd;
    }

    public boolean isSelectedPhotoSlotAdded(String slotName ) {
    	if(slotName == null) {
    		return  false;
    	}
    	Boolean result = false;
    	for (WDPhoto photo : page.getAllPhotos()) {
    		if (photo.getSlotName() != null && photo.getSlotName().compareToIgnoreCase(slotName) == 0) {
    			result = true;
    			break;
    		}
    	}
        return result;
    }

	public boolean isAddIconShown() {
		return !page.hasPhotoOrCaptionAdded();
	}

	public boolean isMultiPhotoSlot() {
		return page != null && page.isMultiSlot();
	}

    public boolean isChangeLayoutEditMode() {
		return changeLayoutEditMode;
	}

	protected void setIsChangeLayoutEditMode(boolean enable) {
		changeLayoutEditMode = enable;
	}

	public boolean isDrawFocusBorder() {
		return cacheEnabled;
	}

	public void setIsDrawFocusBorder(boolean flag) {
		cacheEnabled = flag;
	}

    @SuppressWarnings("WeakerAccess")
    public PhotoSlot getPhotoSlotBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.error(TAG, "getPhotoSlotBySlotName--->slotName==null!");
            return null;
        }

        PhotoSlot photoSlot = null;

        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        if (slotList != null) {
            for (PhotoSlot slot : slotList) {
                if (slot.name.equalsIgnoreCase(slotName)) {
                    photoSlot = slot;
                    break;
                }
            }
        }
        return photoSlot;
    }

    @SuppressWarnings("WeakerAccess")
	public PhotoElement getGraphicSlotBySlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			Logger.error(TAG, "getGraphicSlotBySlotName--->slotName==null!");
			return null;
		}

		PhotoElement photoElement = null;

		if(page != null && page.getLayoutTemplate() != null){
			ArrayList<PhotoElement> coverSlotsList = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			if(coverSlotsList != null){
				for (PhotoElement slot : coverSlotsList) {
					if (slot.label.equalsIgnoreCase(slotName)) {
						photoElement = slot;
						break;
					}
				}
			}
		}

		return photoElement;
	}

	public PhotoSlot getSelectedPhotoSlot() {
		if(gestureImageView == null){
			gestureImageView = getM_gesture_imageView();
			Logger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
			if(gestureImageView == null){
				return null;
			}
		}

        String slotName = (String)gestureImageView.getTag();

		PhotoSlot photoSlot = null;

        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        if (slotList != null && !slotList.isEmpty()) {
            for (PhotoSlot slot : slotList) {
                if (slot.name.equalsIgnoreCase(slotName)) {
                    photoSlot = slot;
                    break;
                }
            }
        }
        return photoSlot;
    }


    /**
     * Looks up the selected slot in cachedPhotoSlots instead of the page, so it reflects the last
     * cached state.
     */
    public PhotoSlot getSelectedPhotoSlotCache() {
        if(gestureImageView == null){
            gestureImageView = getM_gesture_imageView();
            Logger.error(TAG, "getSelectedPhotoSlot--->slot==null!");
        }

        String slotName = (String)gestureImageView.getTag();

        PhotoSlot photoSlot = null;

        ArrayList<PhotoSlot> slotList = cachedPhotoSlots;
        for (PhotoSlot slot : slotList) {
            if (slot.name.equalsIgnoreCase(slotName)) {
                photoSlot = slot;
                break;
            }
        }
        return photoSlot;
    }

	public ImageView getImageViewByPhotoSlot(PhotoSlot photoSlot) {
		if(photoSlot == null) {
			Logger.error(TAG, "getImageViewByPhotoSlot--->slot==null!");
			return null;
		}

		ImageView imageView = null;

		if(photoViews == null){
			Logger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		imageView = photoViews.get(photoSlot.name);

		return imageView;
	}

	public ImageView getImageViewByPhotoSlotName(String photoSlotName) {
		if(TextUtils.isEmpty(photoSlotName)) {
			Logger.error(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
			return null;
		}

		ImageView imageView = null;

		if(photoViews == null){
			Logger.error(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}

		imageView = photoViews.get(photoSlotName);

		return imageView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateSlotBorder();
	}

	private Paint rasterBorderPaint = null;

	private void drawRasterAreaBorder(Canvas canvas) {
		if (SecurePreferenceManager.instance().getBoolean("ShowRasterAreaBorder", false)) {
			ArrayList<RasterArea> rasterAreaList = page.getLayoutTemplate().getRasterAreasWithLayoutMode(page.getLayout());
			if (rasterAreaList == null) {
				return;
			}
			if (rasterBorderPaint == null) {
				rasterBorderPaint = new Paint();
				rasterBorderPaint.setAntiAlias(true);
		    	rasterBorderPaint.setColor(Color.argb(0xFF, 0x43, 0x6E, 0xEE));
		    	rasterBorderPaint.setStyle(Paint.Style.STROKE);
		    	rasterBorderPaint.setStrokeWidth(2);
			}
			for (int i = 0; i < rasterAreaList.size(); i++) {
				RasterArea rasterArea = rasterAreaList.get(i);
                // Raster areas are stored as fractions of the page, so they are scaled by the page
                // size to draw.
                canvas.drawRect(new RectF(pageWidth * rasterArea.x, pageHeight * rasterArea.y, pageWidth * (rasterArea.x + rasterArea.width), pageHeight * (rasterArea.y + rasterArea.height)), rasterBorderPaint);
			}
		}
	}

    /**
     * Shows the border view only when a gesture view exists, the page has several slots and focus
     * border drawing is on; otherwise hides it and stops.
     */
    private void updateSlotBorder() {
    	// some templates hide the photo slot border
    	if(page != null && page.getLayoutTemplate() != null && page.getLayoutTemplate().isHidePhotoSlotBorder()){
    		if(slotBorderView != null){
    			slotBorderView.setVisibility(View.GONE);
    		}
    		return;
    	}

		dynamicLayoutEnabled = gestureImageView != null && isMultiPhotoSlot() && cacheEnabled;
		if(slotBorderView != null) {
			slotBorderView.setVisibility(dynamicLayoutEnabled ? View.VISIBLE :View.GONE);
		}
        if(!dynamicLayoutEnabled) return;

        PhotoSlot slot = getSelectedPhotoSlotCache();

		// While swapping, the border follows the slot under the pointer instead of the selected
		// one.
		if(isSwapPhoto() && hoverTag != null && getPhotoSlotBySlotName(hoverTag) != null) {
			slot = getPhotoSlotBySlotName(hoverTag);
		}

        if (slot == null) {
            Logger.error(TAG, "draw--->slot==null!");
            return;
        }

        ArrayList<PhotoElement> layoutTemplateCoverSlots = null;

		// If the selected slot has no photo, falls back to the first slot that has one; with none,
		// the border is cleared and the selection dropped.
		if(!isSelectedPhotoSlotAdded(slot.name) && !isSwapPhoto()) {
			Logger.error(TAG, "draw-->photo is not added! slot = " + slot.name);
			ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
			PhotoSlot tempSlot = null;
			if (slotList != null && !slotList.isEmpty()) {
				for (PhotoSlot s : slotList) {
					if (isSelectedPhotoSlotAdded(s.name)) {
						tempSlot = s;
						break;
					}
				}
				slot = tempSlot;
			} else {
				slot = null;
			}
			if (slot == null) {
				gestureImageView = null;
				if(slotBorderView != null) slotBorderView.invalidate(page, null, pageWidth, pageHeight, null, null);
				return;
			} else {
				gestureImageView = (ImageTouchView) getImageViewByPhotoSlot(slot);
			}
		}
		if (handleFlags == null) {
			handleFlags = new HandleFlags();
		}
		// Handle flags accumulate in checkHandle, so they are reset only when the selected slot
		// changes.
		if (TextUtils.isEmpty(currentTag) || !currentTag.equalsIgnoreCase(slot.name)) {
			handleFlags.reset();
			currentTag = slot.name;
		}
		// Regular pages without mask mode get edge handles; covers and masked pages instead pass
		// the cover slots to the border view.
		if ((page.getPageType() == WDPage.PageType.Page) && (!page.isMaskMode()))
			checkHandle(slot, handleFlags);
		else if ((page.getPageType() == WDPage.PageType.CoverFront) || (page.getPageType() == WDPage.PageType.CoverRear) || 
				 ((page.getPageType() == WDPage.PageType.Page) && page.isMaskMode())) {
			try {
				layoutTemplateCoverSlots = page.getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        if(slotBorderView != null) slotBorderView.invalidate(page, slot, pageWidth, pageHeight, handleFlags, layoutTemplateCoverSlots);
    }

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawRasterAreaBorder(canvas);
	}

    // marks the edges of the slot that line up with an edge of another slot
    protected void checkHandle(PhotoSlot slot, HandleFlags param) {
        if (slot == null) {
            Logger.error(TAG, "checkHandle--->slot==null!");
            return;
        }
        if (param == null) {
            Logger.error(TAG, "checkHandle--->param==null!");
            return;
        }
        // Fractional positions are scaled by at least 100 so the fixed 30-pixel tolerance stays
        // meaningful before layout; a 0-width page gives 0 and every comparison then passes.
        int w = pageWidth < 100 ? pageWidth * 100 : pageWidth;
        int h = pageHeight < 100 ? pageHeight * 100 : pageHeight;

        for (PhotoSlot s : page.getPhotoSlotList()) {
            if (slot.name.equalsIgnoreCase(s.name))
                continue;
            // A flag already set by an earlier slot is never cleared here, so each edge is true if
            // any other slot lines up with it; flags carry over between calls until
            // handleFlags.reset() on a slot change.
            if (!param.left) {
                // Left edge of this slot against the right edge of the other. With w=1000, x=0.5
                // against s.x=0.1, s.width=0.38: |500 - 480| = 20, within 30, so it is marked.
                param.left = Math.abs(slot.x * w - (s.x * w + s.width * w)) <= 30;
            }
            if (!param.top) {
                param.top = Math.abs(slot.y * h - (s.y * h + s.height * h)) <= 30;
            }
            if (!param.right) {
                param.right = Math.abs(slot.x * w + slot.width * w - s.x * w) <= 30;
            }
            if (!param.bottom) {
                param.bottom = Math.abs(slot.y * h + slot.height * h - s.y * h) <= 30;
            }
        }
    }

    protected boolean isClickSelectedSlot() {
        ImageView view = getImageViewByPhotoSlotName(currentTag);
        // Compares the tags of the gesture view and the view of currentTag; the result is used
        // only for logging by isClickDownOnHandle.
        if(gestureImageView != null && view != null && !((String)gestureImageView.getTag()).equalsIgnoreCase((String)view.getTag())) {
            Logger.error(TAG, "isClickDownOnHandle--->different slot!");
            return false;
        }else {
        	return true;
        }
    }

	PhotoSlot currentSlot = null;
	PhotoSlot leftNeighborSlot = null;
	PhotoSlot maxTopSlot = null;
	PhotoSlot draggedItem = null;
	PhotoSlot bottomNeighborSlot = null;

	protected final int movePhotoDelta = 40;

    /**
     * Decides whether a touch at (x, y), in page pixels, lands on a movable edge of the selected
     * slot, setting handle flags on it and on every slot that shares that edge. Only works in
     * change-layout edit mode with a filled slot cache.
     */
    protected synchronized boolean isClickDownOnHandle(int x, int y) {
        if (!changeLayoutEditMode)
            return false;

		if(cachedPhotoSlots == null || cachedPhotoSlots.size() <= 0){
			Logger.error(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
			return false;
		}

		isClickSelectedSlot();

		//get current slot.
		currentSlot = getSelectedPhotoSlot();

		//handle left/right edges
		Rect rect; //define move line area

		RectF cm = page.getLayoutTemplate().getDefaultLayoutMargins();
		// A vertical band 2 * movePhotoDelta wide around the touch; a slot edge inside it counts
		// as grabbed.
		rect = new Rect(x - movePhotoDelta, 0, x + movePhotoDelta, pageHeight);

		// In enlarge modes a touch within movePhotoDelta of the page edge never grabs a handle, so
		// edges on the page border cannot be dragged.
		if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
				&& ((Math.abs(x) <= movePhotoDelta) ||
				(Math.abs(x - pageWidth) <= movePhotoDelta))) {
			currentSlot.leftHandle = false;
			currentSlot.rightHandle = false;
		}
		else if (((page.getLayout() == WDPage.LayoutMode.ModeDefault) || (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP))
				&& ((Math.abs(x - cm.left * pageWidth) <= movePhotoDelta) || (Math.abs(x - (pageWidth - cm.right * pageWidth)) <= movePhotoDelta))){
			currentSlot.leftHandle = false;
			currentSlot.rightHandle = false;
		} else {
			// The y value 1 only needs to fall inside the band, which spans the full page height.
			currentSlot.leftHandle = rect.contains((int) (currentSlot.x * pageWidth), 1);
			currentSlot.rightHandle = rect.contains((int) (currentSlot.x * pageWidth + currentSlot.width * pageWidth), 1);
		}

		//handle top/bottom edges
		rect = new Rect(0, y - movePhotoDelta, pageWidth, y + movePhotoDelta);
		if ((page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
				&& ((Math.abs(y) <= movePhotoDelta) || (Math.abs(y - pageHeight) <= movePhotoDelta))) {
			currentSlot.topHandle = false;
			currentSlot.bottomHandle = false;
		}
		else if (((page.getLayout() == WDPage.LayoutMode.ModeDefault)|| (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP))
				&& ((Math.abs(y - cm.top * pageHeight) <= movePhotoDelta) || (Math.abs(y - (pageHeight - cm.bottom * pageHeight)) <= movePhotoDelta))){
			currentSlot.topHandle = false;
			currentSlot.bottomHandle = false;
		} else {
			currentSlot.topHandle = rect.contains(1, (int) (currentSlot.y * pageHeight));
			currentSlot.bottomHandle = rect.contains(1, (int) (currentSlot.y * pageHeight + currentSlot.height * pageHeight));
		}

		//handle other slots.
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		PhotoSlot cachedSlot;
		PhotoSlot slot = null;
		for (int i = 0; (slots != null) && (i < slots.size()); i++) {
			slot = slots.get(i);
			// Relies on cachedPhotoSlots holding the same slots in the same order as
			// page.getPhotoSlotList(); a shorter cache throws IndexOutOfBoundsException here.
			cachedSlot = cachedPhotoSlots.get(i);
			// The selected slot keeps the flags computed above, copied into both the page list and
			// the cache.
			if (currentSlot.name.equalsIgnoreCase(slot.name)) {  // selected slot: copy its handle flags
				slot.copy(currentSlot);
				cachedSlot.copy(currentSlot);
				continue;
			}

			// Clears the other slot's handle flags before they are recomputed against the selected
			// slot.
			slot.reset();

			// detect right and left handles.
			if (currentSlot.leftHandle == true || currentSlot.rightHandle == true) {
				if (currentSlot.leftHandle == true) {
					// The selected left edge moves together with any slot whose right edge touches
					// it, within 30 pixels.
					slot.rightHandle = (Math.abs(currentSlot.x * pageWidth - (slot.x * pageWidth + slot.width * pageWidth)) <= 30);
				}

				// Only tried when the previous test did not already mark this slot, so a match
				// from the left edge is kept.
				if (currentSlot.rightHandle == true && slot.rightHandle == false) {
					slot.rightHandle = (Math.abs(currentSlot.x * pageWidth + currentSlot.width * pageWidth - (slot.x * pageWidth + slot.width * pageWidth)) <= 30);
				}

				// Mirrors the result into the cached copy that prepareMiniumSlots reads.
				cachedSlot.rightHandle = slot.rightHandle;

				if (currentSlot.rightHandle == true) {
					slot.leftHandle = (Math.abs(currentSlot.x * pageWidth + currentSlot.width * pageWidth - (slot.x * pageWidth)) <= 30);
				}
				if (currentSlot.leftHandle == true && slot.leftHandle == false) {
					slot.leftHandle = (Math.abs(currentSlot.x * pageWidth - (slot.x * pageWidth)) <= 30);
				}

				cachedSlot.leftHandle = slot.leftHandle;
			}

			// detect bottom and top handles.
			if (currentSlot.topHandle == true || currentSlot.bottomHandle == true) {
				if (currentSlot.topHandle == true) {
					slot.bottomHandle = (Math.abs(currentSlot.y * pageHeight - (slot.y * pageHeight + slot.height * pageHeight)) <= 30);
				}

				if (currentSlot.bottomHandle == true && slot.bottomHandle == false) {
					slot.bottomHandle = (Math.abs(currentSlot.y * pageHeight + currentSlot.height * pageHeight - (slot.y * pageHeight + slot.height * pageHeight)) <= 30);
				}

				cachedSlot.bottomHandle = slot.bottomHandle;

				if (currentSlot.bottomHandle == true) {
					slot.topHandle = (Math.abs(currentSlot.y * pageHeight + currentSlot.height * pageHeight - (slot.y * pageHeight)) <= 30);
				}
				if (currentSlot.topHandle == true && slot.topHandle == false) {
					slot.topHandle = (Math.abs(currentSlot.y * pageHeight - (slot.y * pageHeight)) <= 30);
				}

				cachedSlot.topHandle = slot.topHandle;
			}
		}

		// find the neighbour slots used for resizing.
		prepareMiniumSlots();

		if (currentSlot.topHandle == true || currentSlot.bottomHandle == true || currentSlot.leftHandle == true || currentSlot.rightHandle == true)
			return true;

		return false;
	}

	protected synchronized void prepareMiniumSlots() {
		// Reset first so slots found on an earlier touch do not survive into this one.
		leftNeighborSlot = maxTopSlot = draggedItem = bottomNeighborSlot = null;
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		// Walks the cache by index and reads the page list at the same index, so both lists must
		// stay aligned and the page list must be at least as long.
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot slot = slots.get(i);
			PhotoSlot cachedSlot = cachedPhotoSlots.get(i);
			// Among slots whose right edge moves, keeps the one with the largest x.
			if (cachedSlot.rightHandle == true) {
				if (leftNeighborSlot != null) {
					if (leftNeighborSlot.x < slot.x) {
						leftNeighborSlot = slot;
					}
				} else
					leftNeighborSlot = slot;
			}
			// Among slots whose bottom edge moves, keeps the one with the largest y.
			if (cachedSlot.bottomHandle == true) {
				if (maxTopSlot != null) {
					if (maxTopSlot.y < slot.y) {
						maxTopSlot = slot;
					}
				} else
					maxTopSlot = slot;
			}
			// Among slots whose left edge moves, keeps the narrowest.
			if (cachedSlot.leftHandle == true) {
				if (draggedItem != null) {
					if (draggedItem.width > slot.width) {
						draggedItem = slot;
					}
				} else
					draggedItem = slot;
			}
			// Among slots whose top edge moves, keeps the shortest.
			if (cachedSlot.topHandle == true) {
				if (bottomNeighborSlot != null) {
					if (bottomNeighborSlot.height > slot.height) {
						bottomNeighborSlot = slot;
					}
				} else
					bottomNeighborSlot = slot;
			}
		}
	}

    // ---- members of WDPageView.14.java ----

	protected ImageTouchView activeTouchView;
	protected FrameLayout.LayoutParams dragFrameParams;
	protected int downY;
	protected HashMap<String, ImageView> slotImageViews = new HashMap<>();
	protected HashMap<String, TextView> slotTextViews = new HashMap<>();
	protected TextView pageTextView = null;
	protected HashMap<String, ImageView> slotOverlayViews = new HashMap<>();
	protected HashMap<String, ImageView> slotBackgroundViews = new HashMap<>();
	protected HashMap<String, TextView> slotLabelViews = new HashMap<>();
	protected HashMap<String, RelativeLayout> slotContainers = new HashMap<>();
	protected HashMap<String, LinearLayout> slotButtonBars = new HashMap<>();
	protected HashMap<String, Boolean> slotLoadedFlags = new HashMap<>();
	protected boolean editingMode = false;

	/**
	 * Resizes the slot views live while a divider handle is dragged. Only the cached slots are
	 * updated, so the page keeps its old layout until savePhotoSlotCache2Real copies the cache
	 * back.
	 */
	protected synchronized void doDynamicChangelayout(int p_x, int p_y) {
		if (currentSlot==null) {
			Logger.e(TAG,"doDynamicChangelayout--->m_currentSlot==null!");
			return;
		}

		if (cachedPhotoSlots == null || cachedPhotoSlots.size() <= 0) {
			Logger.e(TAG,"doDynamicChangelayout--->m_photoSlotsCache==null!");
			return;
		}

		// The offset is measured from the touch-down point. For a press at x=300 and a move to
		// x=340, delta_x is 40.
		int delta_x = p_x - downX;
		int delta_y = p_y - downY;
		Logger.d(TAG,"doDynamicChangelayout--->new_x = " + delta_x + ", new_y = " + delta_y);

		ArrayList<PhotoSlot> m_photoSlots = page.getPhotoSlotList();
		int hasHandleOnRight = 0;
		int hasHandleOnBottom = 0;

		// This pass only records whether any slot has a horizontal or a vertical handle, so that
		// the clamping below runs only on the axes being dragged.
		for (int i = 0; m_photoSlots != null && i < m_photoSlots.size(); i++) {
			PhotoSlot a_slot = m_photoSlots.get(i);
			if (a_slot.leftHandle || a_slot.rightHandle) {
				hasHandleOnRight = 1;
			}
			if (a_slot.topHandle || a_slot.bottomHandle) {
				hasHandleOnBottom = 1;
			}
		}

		Logger.d(TAG,"doDynamicChangelayout--->p_x = " + p_x + ", p_y = " + p_y);
		// In the enlarge layouts the touch point is clamped inside the bleed area plus the drag
		// margin. For example, with bleedRect.left = 0.05, pageWidth = 1000 and dragMarginX = 20,
		// p_x is kept between 70 and 930. The delta is then worked out again from the clamped
		// point.
		if (page.getLayout() == WDPage.LayoutMode.ModeEnlarge || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP)
		{
			if (hasHandleOnRight != 0) {
				if (p_x < (int) (dragMarginX + bleedRect.left * pageWidth)) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range < . p_x = " + p_x);
					p_x = (int) (dragMarginX + bleedRect.left * pageWidth);
				}
				if (p_x > (pageWidth - (int) (dragMarginX + bleedRect.left * pageWidth))) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range > . p_x = " + p_x);
					p_x = pageWidth - (int) (dragMarginX + bleedRect.left * pageWidth);
				}
				delta_x = p_x - downX;
			}
			if (hasHandleOnBottom != 0) {
				if (p_y < (int) (dragMarginY + bleedRect.top * pageHeight)) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range < . p_y = " + p_y);
					p_y = (int) (dragMarginY + bleedRect.top * pageHeight);
				}
				if (p_y > (pageHeight - (int) (dragMarginY + bleedRect.top * pageHeight))) {
					Logger.e(TAG,"doDynamicChangelayout--->full bleed, move out of range > . p_y = " + p_y);
					p_y = pageHeight - (int) (dragMarginY + bleedRect.top * pageHeight);
				}
				delta_y = p_y - downY;
			}
		}

		// Cached slots are read by the same index as the page's slots, so both lists must stay in
		// the same order and be the same length.
		for (int i = 0; i < m_photoSlots.size(); i++) {
			PhotoSlot a_slot = m_photoSlots.get(i);
			PhotoSlot c_slot = cachedPhotoSlots.get(i);

			ImageView imageView = getImageViewByPhotoSlot(a_slot);
			if (imageView == null) {
				Logger.e(TAG,"doDynamicChangelayout--->imageView = null! slot = " + a_slot.name);
				continue;
			}

			if (!a_slot.leftHandle && !a_slot.topHandle && !a_slot.rightHandle && !a_slot.bottomHandle) {
				Logger.d(TAG,"doDynamicChangelayout--->no need to move! slot = " + a_slot.name);
				continue;
			}

			// Each view is rebuilt from the page's slot and not from the cache, so every move
			// applies the total delta from the touch-down point and does not pile up steps.
			FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(CommonUtils.mathRound2Int(a_slot.width * pageWidth),CommonUtils.mathRound2Int(a_slot.height * pageHeight));
			pp.gravity = Gravity.LEFT | Gravity.TOP;
			pp.leftMargin = CommonUtils.mathRound2Int(a_slot.x * pageWidth);
			pp.topMargin = CommonUtils.mathRound2Int(a_slot.y * pageHeight);

			int miniW = dragMarginX;
			int miniH = dragMarginY;

			// Move the dragged handles, keeping each affected slot at least the drag margin in size
			if (a_slot.leftHandle) {	// Drag the left end of the image slot
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnLeft: name = " + a_slot.name);
				// Moving the left edge right shrinks this slot. The delta is capped so the slot
				// keeps at least miniW pixels. For width 0.3 on a 1000 px page with miniW 20,
				// delta_x is capped at 280. Moving left shrinks the left neighbour instead, so
				// that slot's width caps the delta.
				if (delta_x >= 0) {
					if (a_slot.width * pageWidth - Math.abs(delta_x) < miniW) {
						delta_x = (int) (a_slot.width * pageWidth - miniW);
					}

					// When this slot is wider than the dragged slot, the dragged slot's width
					// gives the tighter limit.
					if ((draggedItem!=null) && (a_slot.width > draggedItem.width) && (draggedItem.width * pageWidth - Math.abs(delta_x) < miniW)) {
						delta_x = (int) (draggedItem.width * pageWidth - miniW);
					}
				} else {
					if (leftNeighborSlot != null) {
						if (leftNeighborSlot.width * pageWidth - Math.abs(delta_x) < miniW) {
							delta_x = (int) (leftNeighborSlot.width * pageWidth - miniW) * -1;
						}
					}
				}
				pp.leftMargin += delta_x;		// Modify the image's left position
				pp.width -= delta_x;			// Modify the image's width
			}

			// Drag the right end of the image slot
			if (a_slot.rightHandle) {
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnRight: name = " + a_slot.name);
				// The right edge mirrors the left edge. Moving right shrinks the dragged slot, and
				// moving left shrinks this slot and, when this slot is wider, the left neighbour.
				// In each case the shrinking slot keeps at least miniW.
				if (delta_x >= 0) {
					if (draggedItem!=null) {
						if (draggedItem.width * pageWidth - Math.abs(delta_x) < miniW) {
							delta_x = (int) (draggedItem.width * pageWidth - miniW);
						}
					}
				} else {
					if (a_slot.width * pageWidth - Math.abs(delta_x) < miniW) {
						delta_x = (int) (a_slot.width * pageWidth - miniW) * -1;
					}
					if (leftNeighborSlot != null) {
						if ((a_slot.width > leftNeighborSlot.width) && (leftNeighborSlot.width * pageWidth - Math.abs(delta_x) < miniW)) {
							delta_x = (int) (leftNeighborSlot.width * pageWidth - miniW) * -1;
						}
					}
				}

				pp.width += delta_x;
			}
			// Drag the topside of the image slot
			if (a_slot.topHandle) {
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnTop: name = " + a_slot.name);
				// The vertical handles follow the same rules as the horizontal ones. The top edge
				// is limited by this slot and the bottom neighbour when moving down, and by
				// maxTopSlot when moving up.
				if (delta_y >= 0) {
					if (a_slot.height * pageHeight - Math.abs(delta_y) < miniH) {
						delta_y = (int) (a_slot.height * pageHeight - miniH);
					}
					if (bottomNeighborSlot != null) {
						if ((a_slot.height > bottomNeighborSlot.height) && (bottomNeighborSlot.height * pageHeight - Math.abs(delta_y) < miniH)) {
							delta_y = (int) (bottomNeighborSlot.height * pageHeight - miniH);
						}
					}
				} else {
					if (maxTopSlot != null) {
						if (maxTopSlot.height * pageHeight - Math.abs(delta_y) < miniH) {
							delta_y = (int) (maxTopSlot.height * pageHeight - miniH) * -1;
						}
					}
				}
				pp.topMargin += delta_y;	// Modify the top position
				pp.height -= delta_y;		// Modify the height
			}
			// Drag the bottom of the image slot
			if (a_slot.bottomHandle) {
				Logger.d(TAG,"doDynamicChangelayout--->isHandleOnBottom: name = " + a_slot.name);
				// Moving the bottom edge down shrinks the bottom neighbour. Moving it up shrinks
				// this slot and, when this slot is taller, maxTopSlot.
				if (delta_y >= 0) {
					if (bottomNeighborSlot != null) {
						if (bottomNeighborSlot.height * pageHeight - Math.abs(delta_y) < miniH) {
							delta_y = (int) (bottomNeighborSlot.height * pageHeight - miniH);
						}
					}
				} else {
					if (a_slot.height * pageHeight - Math.abs(delta_y) < miniH) {
						delta_y = (int) (a_slot.height * pageHeight - miniH) * -1;
					}

					if (maxTopSlot != null) {
						if ((a_slot.height > maxTopSlot.height) && (maxTopSlot.height * pageHeight - Math.abs(delta_y) < miniH)) {
							delta_y = (int) (maxTopSlot.height * pageHeight - miniH) * -1;
						}
					}
				}

				pp.height += delta_y;	// Modify the height
			}

			// The pixel layout is stored back into the cache as fractions of the page. A
			// leftMargin of 250 on a 1000 px page becomes x = 0.25.
			c_slot.x = (float) pp.leftMargin / (float) pageWidth;
			c_slot.y = (float) pp.topMargin / (float) pageHeight;
			c_slot.width = (float) pp.width / (float) pageWidth;
			c_slot.height = (float) pp.height / (float) pageHeight;

			invalidate();

			imageView.setLayoutParams(pp);
			// This marks the layout as changed, so savePhotoSlotCache2Real reports the page as
			// dirty.
			editingMode = true;

			this.refreshImageTouchViewByCache((ImageTouchView) imageView, false);
		}
	}

	/**
	 * Removes overlaps between cached slots. Where one slot's bottom or right edge runs into a
	 * later slot, the first slot is shrunk past that edge by a gap of 1% of the page width. Only
	 * the earlier slot of each pair is changed.
	 */
	protected synchronized void validSlotData() {
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot first = cachedPhotoSlots.get(i);
			RectF r1 = new RectF(first.x * pageWidth, first.y * pageHeight, first.x * pageWidth + first.width * pageWidth, first.y * pageHeight + first.height * pageHeight);
			for (int j = i + 1; j < cachedPhotoSlots.size(); j++) {
				PhotoSlot second = cachedPhotoSlots.get(j);
				RectF r2 = new RectF(second.x * pageWidth, second.y * pageHeight, second.x * pageWidth + second.width * pageWidth, second.y * pageHeight + second.height * pageHeight);

				if (RectF.intersects(r1, r2)) {
					if (r1.bottom > r2.top && r1.bottom < r2.bottom) {
						Logger.e(TAG,"validSlotData - vertical");
						// The gap is 0.01 × pageWidth but is divided by pageHeight, so on a page
						// that is not square the vertical gap is not 1% of the height.
						first.height -= (r1.bottom - r2.top + 0.01f * pageWidth) / pageHeight;
					}
					if (r1.right > r2.left && r1.right < r2.right) {
						Logger.e(TAG,"validSlotData - horizontal");
						first.width -= (r1.right - r2.left + 0.01f * pageWidth) / pageWidth;
					}
				}
			}

			// width
			if (first.width < 0) {
				for (int j = 0; j < cachedPhotoSlots.size(); j++) {
					PhotoSlot second = cachedPhotoSlots.get(j);
					if (!first.name.equalsIgnoreCase(second.name) && Math.abs(first.y - second.y) <= 0.01f) {
						if (first.x < second.x) {
							float tempZ = second.x - 0.01f - first.x;
							if ((tempZ < first.width && first.width > 0) || first.width < 0) {
								first.width = tempZ;
							}
						}
					}
				}
			}

			// height
			if (first.height < 0) {
				for (int j = 0; j < cachedPhotoSlots.size(); j++) {
					PhotoSlot second = cachedPhotoSlots.get(j);
					if (!first.name.equalsIgnoreCase(second.name) && Math.abs(first.x - second.x) <= 0.01f) {
						if (first.y < second.y) {
							float tempA = second.y - 0.01f - first.y;
							if ((tempA < first.height && first.height > 0) || first.height < 0) {
								first.height = tempA;
							}
						}
					}
				}
			}
		}
	}

	// Copies the cached slot data back into the page
	public synchronized void savePhotoSlotCache2Real()
	{
		// Each cached slot is copied into a new PhotoSlot before it is stored, so later drags that
		// change the cache do not change the page's slot. The opposite layout mode is kept in step
		// as well.
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot cachedSlot = cachedPhotoSlots.get(i);

			PhotoSlot realSlot = new PhotoSlot();
			realSlot.copy(cachedSlot);

			page.setPhotoSlot(cachedSlot.name,realSlot);

			page.updateOppositeLayoutModeSlotData(cachedSlot);
		}

		// The editing flag is reset only when a listener exists. Without a listener it stays set
		// until the next save.
		if (photoBookListener!=null) {
			photoBookListener.setDirty(editingMode);
			editingMode = false;
		}
	}

	/**
	 * Fills the cache with copies of the page's slots, replacing what was there. A null slot list
	 * leaves the cache empty, and doDynamicChangelayout then does nothing.
	 */
	protected void savePhotoSlotReal2Cache() {
		if (cachedPhotoSlots.size() > 0) {
			cachedPhotoSlots.clear();
		}

		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		if (photoSlots == null) {
			Logger.e(TAG,"savePhotoSlotReal2Cache--->photoSlots == null");
		} else {
			for (PhotoSlot temp : photoSlots) {
				PhotoSlot slot = new PhotoSlot(temp);
				cachedPhotoSlots.add(slot);
			}
		}
	}

	// Shows or hides the low-resolution warning of each slot
	protected void showWarningBtn(boolean isShow) {
		for (int i = 0; i < cachedPhotoSlots.size(); i++) {
			PhotoSlot slot = cachedPhotoSlots.get(i);
			ImageView mImageThumbView = photoThumbs.get(slot.name);
			if (mImageThumbView != null) {
				// Social books ignore isShow and use needShowLowResInSocialBook to decide.
				if (photoBook != null && photoBook.isSocialBook()) {
					mImageThumbView.setVisibility(needShowLowResInSocialBook() ? View.VISIBLE : View.GONE);
				} else {
					mImageThumbView.setVisibility(isShow ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * Swaps the photos of two slots and animates the dragged image into its new slot. Every early
	 * exit still calls onSwapPhotoFinished, so the drag image is removed.
	 */
	protected void swapPhoto(final ImageTouchView from, final ImageTouchView to) {
		if (isSwapping) {
			Logger.e(TAG,"swapPhoto: isSwapping = true");
			return;
		}

		if (from == null) {
			onSwapPhotoFinished();
			Logger.e(TAG,"swapPhoto--->from==null!");
			return;
		}

		if (to == null) {
			onSwapPhotoFinished();
			Logger.e(TAG,"swapPhoto--->to==null!");
			return;
		}
		// The view tags hold slot names. "from" is the dragged view and "to" is the drop target.
		final String slotNameB = (String) from.getTag();
		final String slotNameA = (String) to.getTag();

		Logger.d(TAG, "swapPhoto--->" + slotNameB + " to " + slotNameA);

		if (slotNameB.equalsIgnoreCase(slotNameA)) {
			Logger.d(TAG, "swapPhoto--->same slot!");
			onSwapPhotoFinished();
			return;
		}

		final PageEditHelper aMaskHelper = from.getMaskHelper();
		final PageEditHelper bMaskHelper = to.getMaskHelper();

		final WDPhoto photoB = page.getPhoto(slotNameB);
		final WDPhoto photoA = page.getPhoto(slotNameA);

		// A slot that gets no photo loses its edit helper, so the old crop is not kept.
		if (photoB == null) // If the photo does not exist, remove the edit helper
		{
			to.removeMaskHelper();
		}
		if (photoA == null) {
			from.removeMaskHelper();
		}

		if (photoB == null) {
			Logger.e(TAG,"swapPhoto--->photo_from==null!");
		} else {
			// Each photo's slot index is moved to the other slot before the views are given the
			// swapped photos.
			photoB.setSlotIndex(slotNameA);
		}

		if (photoA == null) {
			Logger.e(TAG,"swapPhoto--->photo_to==null!");
		} else {
			photoA.setSlotIndex(slotNameB);
		}

		Bitmap aFullRes = null;
		if (from.getDrawable() != null) {
			aFullRes = ((BitmapDrawable) from.getDrawable()).getBitmap();
		}
		PhotoSlot from_slot = getPhotoSlotBySlotName(slotNameA);
		final PageEditHelper aEditHelper = getSlotEditHelper(from_slot, activeTouchView, aFullRes);

		// A separate view is built for the photo going into the dragged slot. It is animated by
		// createSecondDragViewAnimation while the target view is hidden.
		final ImageTouchView mImageTouchViewC = new ImageTouchView(getContext());
		mImageTouchViewC.setSlotName(slotNameA);
		mImageTouchViewC.setPhotoEditListener(this);

		Bitmap toBitmap = null;
		if (to.getDrawable() != null) {
			toBitmap = ((BitmapDrawable) to.getDrawable()).getBitmap();
		}
		final PhotoSlot to_slot = getPhotoSlotBySlotName(slotNameB);
		final PageEditHelper bEditHelper = getSlotEditHelper(to_slot,mImageTouchViewC,toBitmap);

		final List<Animator> animatorList = new ArrayList<Animator>();
		FrameLayout.LayoutParams aParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(slotNameB));
		FrameLayout.LayoutParams bParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(slotNameA));

		if (dragContainer != null) {
			animatorList.add(createSecondDragViewAnimation(to, mImageTouchViewC, aParams, bParams, bMaskHelper, bEditHelper));
			dragContainer.bringChildToFront(activeTouchView);
		}

		WindowManager.LayoutParams dragImageParams = new WindowManager.LayoutParams();
		dragImageParams.format = PixelFormat.TRANSLUCENT;
		dragImageParams.gravity = Gravity.LEFT| Gravity.TOP;
		// The drag image's end position is the target slot's margins offset by the drag start. The
		// status bar height is subtracted only while the status bar is shown.
		dragImageParams.x = dragStartY + bParams.leftMargin;
		dragImageParams.y = dragStartX - (CommonUtils.isStatusBarShown(getContext())?statusBarHeight:0) + bParams.topMargin;
		dragImageParams.width = bParams.width;
		dragImageParams.height = bParams.height;

		AnimatorSet dragImageSet = createDragimageAnimations(dragImageParams);
		animatorList.add(dragImageSet);

		// With a mask helper, the dragged image uses MATRIX scaling so its crop can animate to the
		// target slot's helper. Without one it is simply centred.
		if (aMaskHelper != null) {
			activeTouchView.setScaleType(ImageView.ScaleType.MATRIX);
			activeTouchView.setInitialMaskHelper(aMaskHelper);
			Animator animatorA2B = activeTouchView.getAnimatorToMaskHelper(aEditHelper, true);
			if (animatorA2B != null) {
				animatorList.add(animatorA2B);
			}
		} else {
			activeTouchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		from.setPhoto(photoA);
		to.setPhoto(photoB);

		to.setVisibility(View.GONE);
		refresh();

		// The facing page is refreshed in a later message on the main thread. Spine views skip
		// this.
		if (displayOptions==null || !displayOptions.spineView) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (linkedPageView!=null) {
						linkedPageView.refresh();
					}
				}
			});
		}

		AnimatorSet theAnimatorSet = new AnimatorSet();
		theAnimatorSet.playTogether(animatorList);
		theAnimatorSet.setDuration(200);
		theAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		theAnimatorSet.addListener(new Animator.AnimatorListener() {
			// isSwapping is set only when the animation starts, so two calls made before that can
			// both pass the guard at the top.
			@Override
			public void onAnimationStart(Animator animation) {
				isSwapping = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				isSwapping = false;
				from.setVisibility(View.VISIBLE);
				to.setVisibility(View.VISIBLE);
				onSwapPhotoFinished();
			}

			// On cancel, isSwapping stays true and the hidden target view is not shown again.
			// onSwapPhotoFinished then returns early and later swaps are refused.
			@Override
			public void onAnimationCancel(Animator animation) {
				onSwapPhotoFinished();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		theAnimatorSet.start();
	}

	/**
	 * Returns while an animation is running, so cleanup happens only after onAnimationEnd has
	 * cleared isSwapping.
	 */
	protected void onSwapPhotoFinished() {
		if (isSwapping) {
			Logger.e(TAG,"onSwapPhotoFinished: isSwapping = true");
			return;
		}

		if (this.gestureImageView!=null) {
			this.gestureImageView.setVisibility(View.VISIBLE);
		}

		removeDragImage();
	}

	protected AnimatorSet createDragimageAnimations(WindowManager.LayoutParams params) {
		int width = dragFrameParams.width;
		int height = dragFrameParams.height;

		int leftMargin = dragFrameParams.leftMargin;
		int topMargin = dragFrameParams.topMargin;

		// The four animators change dragFrameParams together. Only the X animator pushes the
		// change to the layout, so the Y, width and height values show up on its next update.
		ValueAnimator animatorX = ValueAnimator.ofInt(leftMargin, params.x);
		animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.leftMargin = (Integer) animation.getAnimatedValue();
				dragContainer.updateViewLayout(activeTouchView, dragFrameParams);
			}
		});
		ValueAnimator animatorY = ValueAnimator.ofInt(topMargin, params.y);
		animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.topMargin = (Integer) animation.getAnimatedValue();
			}
		});

		ValueAnimator animatorWidth = ValueAnimator.ofInt(width, params.width);
		animatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.width = (Integer) animation.getAnimatedValue();
			}
		});

		ValueAnimator animatorHeight = ValueAnimator.ofInt(height, params.height);
		animatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				dragFrameParams.height = (Integer) animation.getAnimatedValue();
			}
		});

		AnimatorSet resultSet = new AnimatorSet();
		resultSet.playTogether(animatorX, animatorY, animatorWidth, animatorHeight);
		return resultSet;
	}

    // ---- members of WDPageView.15.java ----

    protected AnimatorSet createSecondDragViewAnimation(final ImageTouchView srcView,
                                                        final ImageTouchView dstView,
                                                        final FrameLayout.LayoutParams hoverLayoutParams,
                                                        final FrameLayout.LayoutParams dragLayoutParams,
                                                        PageEditHelper startMaskHelper,
                                                        PageEditHelper targetMaskHelper) {

        // Assumes srcView currently holds a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        dstView.setImageBitmap(((BitmapDrawable) srcView.getDrawable()).getBitmap());
        if (startMaskHelper != null) {
            dstView.setInitialMaskHelper(startMaskHelper);
        } else {
            dstView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        final FrameLayout.LayoutParams endParam = new FrameLayout.LayoutParams(dragLayoutParams.width, dragLayoutParams.height);
        // The drag window is laid out with dragStartY added to the horizontal margin and
        // dragStartX to the vertical one; createDragImage and onDragItem pair them the same way,
        // so all three must change together.
        endParam.leftMargin = dragStartY + dragLayoutParams.leftMargin;
        // Subtracting the status bar height only while it is shown keeps this overlay position in
        // step with dragWindowParams.y, which starts the window below the status bar.
        endParam.topMargin = dragStartX + dragLayoutParams.topMargin - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);

        final FrameLayout.LayoutParams startParam = new FrameLayout.LayoutParams(hoverLayoutParams.width, hoverLayoutParams.height);
        startParam.leftMargin = dragStartY + hoverLayoutParams.leftMargin ;
        startParam.topMargin = dragStartX - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) +
                hoverLayoutParams.topMargin;
        startParam.gravity = Gravity.TOP | Gravity.LEFT;
        dragContainer.addView(dstView);

        // Each animator runs from the drag rectangle (endParam) back to the hover rectangle
        // (startParam), so the copy shrinks from where the finger released to the target slot.
        ValueAnimator leftMarginAnim = ValueAnimator.ofInt(endParam.leftMargin, startParam.leftMargin);
        ValueAnimator topMarginAnim = ValueAnimator.ofInt(endParam.topMargin, startParam.topMargin);
        ValueAnimator widthAnim = ValueAnimator.ofInt(endParam.width, startParam.width);
        ValueAnimator heightAnim = ValueAnimator.ofInt(endParam.height, startParam.height);

        // only the left margin listener relayouts; the other listeners share the same params object
        leftMarginAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only this listener calls updateViewLayout; the margin, width and height
                // listeners write into the same startParam, so their values take effect on the
                // next left-margin update. All four share one AnimatorSet and start together,
                // which keeps them in step.
                startParam.leftMargin = (Integer) animation.getAnimatedValue();
                dragContainer.updateViewLayout(dstView, startParam);
            }
        });
        topMarginAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startParam.topMargin = (Integer) animation.getAnimatedValue();
            }
        });
        widthAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startParam.width = (Integer) animation.getAnimatedValue();
            }
        });
        heightAnim.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startParam.height = (Integer) animation.getAnimatedValue();
            }
        });

        // The mask animation toward targetMaskHelper is optional; when it is null the set only moves and resizes
        // the view.
        Animator maskAnimator = dstView.getAnimatorToMaskHelper(targetMaskHelper, true);

        List<Animator> animators = new ArrayList<Animator>();
        animators.add(leftMarginAnim);
        animators.add(topMarginAnim);
        animators.add(widthAnim);
        animators.add(heightAnim);
        if (maskAnimator != null) {
            animators.add(maskAnimator);
        }

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(animators);
        animatorSet.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

                // The view is removed only on repeat, and the set is never told to repeat here, so
                // after onAnimationEnd dstView stays in dragContainer until the container itself
                // is removed.
                dragContainer.removeView(dstView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        return animatorSet;
    }


    protected void createDragImage(Bitmap bitmap, int x, int y) {
        dragWindowParams = new WindowManager.LayoutParams();
        dragWindowParams.format = PixelFormat.TRANSLUCENT;
        dragWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // 读取配置Transparency
        int alpha = SecurePreferenceManager.instance().getInt("page_dragging_transparency", 75);
        if (alpha <= 60) {
            alpha += 20;
        } else if (alpha <= 75) {
            alpha += 10;
        }
        if (alpha > 100) {
            alpha = 100;
        }
        dragWindowParams.alpha = ((float) alpha) / 100.0f;
        // The overlay window neither takes focus nor receives touches, so drag events keep
        // reaching this view while the copy follows the finger.
        dragWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragWindowParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        dragWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        int inset = 0;
        try {
            // Horizontal offset of the root content view; if it cannot be read the drag image is
            // placed as if the offset were zero.
            inset = AppUtils.getViewLocation(((ViewGroup)getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        dragWindowParams.x = 0;
        dragWindowParams.y = statusBarHeight;

        dragFrameParams = new FrameLayout.LayoutParams(dragWindowParams.width, dragWindowParams.height);
        // Places the top-left of the drag copy so the finger keeps its offset from the grab point;
        // half of captionPaddingPx is taken off because the copy is captionPaddingPx wider and
        // taller than the slot.
        dragFrameParams.leftMargin = x - touchOffsetX + dragStartY - captionPaddingPx/2 + inset;
        dragFrameParams.topMargin = y - touchOffsetY + dragStartX - captionPaddingPx/2 - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);
        dragFrameParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (gestureImageView != null) {
            PhotoSlot slot = getSelectedPhotoSlot();
            // The drag copy matches the selected slot's on-page size plus captionPaddingPx. For
            // example widthRatio 0.5 on a 600px page with 15dp padding at density 2 gives 300 + 30
            // = 330px. This assumes getSelectedPhotoSlot returns non-null whenever
            // gestureImageView is set.
            dragFrameParams.width  = CommonUtils.mathRound2Int(slot.width*pageWidth+captionPaddingPx);
            dragFrameParams.height = CommonUtils.mathRound2Int(slot.height*pageHeight+captionPaddingPx);
        } else {
            dragFrameParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            dragFrameParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }

        activeTouchView = new ImageTouchView(getContext());
        activeTouchView.setImageBitmap(bitmap);
        activeTouchView.setAlpha(dragWindowParams.alpha);

        dragContainer = new FrameLayout(getContext());
        // Alpha is set on both the container and the image view, so the visible opacity is the
        // product of the two: 0.85 becomes about 0.72.
        dragContainer.setAlpha(dragWindowParams.alpha);
        dragContainer.addView(activeTouchView, dragFrameParams);
        windowManager.addView(dragContainer, dragWindowParams);
    }

    protected void removeDragImage() {
        // While a swap animation is running the overlay must stay, since the animation adds its
        // view to dragContainer.
        if (isSwapping) {
            Logger.error(TAG, "removeDragImage: isSwapping = true");
            return;
        }
        if (activeTouchView != null ) {
            // Removal is posted so it runs after the current touch dispatch; the fields are
            // cleared inside the runnable, so until then onDragItem can still move the overlay.
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (windowManager != null && dragContainer != null) {
                        windowManager.removeView(dragContainer);
                    }
                    activeTouchView = null;
                    dragContainer = null;
                }
            });
        }
    }

    protected void onDragItem(int x, int y) {
        Logger.error(TAG, "onDragItem--->" + x + ", " + y);
        if (activeTouchView == null || dragContainer == null) {
            Logger.error(TAG, "onDragItem--->mDragImageView==null || mFrameLayout == null");
            return;
        }
        int inset = 0;
        ImageTouchView targetImageView = getImageViewByXY(x, y);
        // Hovering over the slot being dragged, or over empty space, leaves hoverTag unchanged, so
        // the last hovered slot stays highlighted.
        if (targetImageView != null && targetImageView.getTag() != null && !targetImageView.getTag().equals(currentTag)) {
            hoverTag = (String)targetImageView.getTag();
            invalidate();
        }

        try {
            inset = AppUtils.getViewLocation(((ViewGroup)getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the same formula as createDragImage; both must stay identical or the copy jumps on
        // the first move.
        dragFrameParams.leftMargin = x - touchOffsetX + dragStartY  - captionPaddingPx/2 + inset;
        dragFrameParams.topMargin = y - touchOffsetY + dragStartX   - captionPaddingPx/2 - (CommonUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);
        dragContainer.updateViewLayout(activeTouchView, dragFrameParams);
    }

    public void enterCropOrientationMode() {
        setIsChangeLayoutEditMode(true);
        setIsDrawFocusBorder(true);
        if (gestureImageView == null) {
            gestureImageView = getM_gesture_imageView();
        }

        if (gestureImageView != null) {
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }

    public void exitCropOrientationMode() {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(false);
        invalidate();
    }

    public void enterReplacePhotoMode(String slotName){
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(true);
        gestureImageView = (ImageTouchView)getImageViewByPhotoSlotName(slotName);
        if(gestureImageView != null){
            savePhotoSlotReal2Cache();
            invalidate();
        }
    }

    public void setCoverPngColor(final int color) {

        if (coverViews == null || coverViews.size() <= 0) {
            Logger.error(TAG, "setCoverPngColor--->graphicSlotViews==null!");
            return;
        }
        WDPage p = getWDPage();
        if (p == null) {
            Logger.error(TAG, "setCoverPngColor: page is null");
            return;
        }
        for (Map.Entry<String, ImageView> entry: coverViews.entrySet()) {
            PhotoElement slot = getGraphicSlotBySlotName(entry.getKey());
            if (slot == null) {
                continue;
            }
            if (entry.getValue() == null) {
                continue;
            }
            ImageView imageView = entry.getValue();
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (slot.isRasterElement()) {
                String colorKey = slot.label;
                int useColor = color;
                // With colour detection, or when the element overlaps a photo, the colour must
                // come from the overlapped raster; if none is found the element keeps its current
                // tint. Otherwise the per-key colour overrides the passed colour only when one is
                // present.
                if (getWDPage().shouldDetectColorForRaster() || slot.isOverlapOnPhoto()) {
                    String c = getWDPage().getOverlappedRasterColor(colorKey);
                    if (TextUtils.isEmpty(c)) {
                        continue;
                    }
                    useColor = CommonUtils.colorWithHexString(c);
                } else {
                    String c = getWDPage().getRasterElementColorByRasterKeyConsiderCaptionColor(colorKey);
                    if (!TextUtils.isEmpty(c)) {
                        useColor = CommonUtils.colorWithHexString(c);
                    }
                }
                Drawable d = imageView.getDrawable();
                if (d != null) {
                    // Raster elements are tinted through a wrapped drawable; the non-raster branch
                    // unwraps first so an earlier tint does not stay under the multiply colour
                    // filter.
                    Drawable dd = DrawableCompat.wrap(d);
                    DrawableCompat.setTint(dd, useColor);
                    dd.invalidateSelf();
                    imageView.setImageDrawable(dd);
                }
            } else if (slot.isShowOriginal()) {
                imageView.clearColorFilter();
            } else {
                Drawable d = imageView.getDrawable();
                if (d != null) {
                    Drawable dd = DrawableCompat.unwrap(d);
                    dd.invalidateSelf();
                    imageView.setImageDrawable(dd);
                }
                imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

        }
    }

    private void loadPngBackground(final WDPage page, final String patternFile, final Bitmap scaledPng,
                                   final PhotoElement rasterSlot, final ImageView imageView) {
        loadImage(patternFile, imageView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason b) {
                onPhotoLoadComplete(rasterSlot.label);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                if (bitmap == null) {
                    onPhotoLoadComplete(rasterSlot.label);
                    return;
                }
                // The pattern may have changed while loading; a result for an outdated pattern
                // file is dropped without calling onPhotoLoadComplete.
                if (!TextUtils.equals(patternFile, page.getPatternFile())) {
                    Logger.error(TAG, "onLoadingComplete: pageview png loaded too late");
                    return;
                }


                // The slot rectangle is clamped to the unit square before being mapped to bitmap
                // pixels. For example leftRatio -0.1 with widthRatio 0.5 gives left 0 and width
                // 0.5; leftRatio 0.8 with widthRatio 0.5 gives width 0.2.
                float left = rasterSlot.x < 0.0f ? 0.0f : rasterSlot.x;
                float top = rasterSlot.y < 0.0f ? 0.0f : rasterSlot.y;
                float width = left + rasterSlot.width > 1.0f ? 1.0f - left : rasterSlot.width;
                float height = top + rasterSlot.height > 1.0f ? 1.0f - top : rasterSlot.height;
                int cropLeft = CommonUtils.mathRound2Int(bitmap.getWidth() * left);
                int cropTop = CommonUtils.mathRound2Int(bitmap.getHeight() * top);
                int cropWidth = CommonUtils.mathRound2Int(bitmap.getWidth() * width);
                int cropHeight = CommonUtils.mathRound2Int(bitmap.getHeight() * height);
                // Rounding can still push the crop one pixel past the bitmap edge, which
                // createBitmap rejects, so the width and height are trimmed here.
                if (cropLeft + cropWidth > bitmap.getWidth()) {
                    cropWidth = bitmap.getWidth() - cropLeft;
                }
                if (cropTop + cropHeight > bitmap.getHeight()) {
                    cropHeight = bitmap.getHeight() - cropTop;
                }
                // An empty or out-of-range crop returns without calling onPhotoLoadComplete, as
                // does a zero-sized target below.
                if (cropLeft < 0 || cropTop < 0 || cropWidth <= 0 || cropHeight <= 0) {
                    return;
                }
                Bitmap newBmp = Bitmap.createBitmap(bitmap, cropLeft,  cropTop, cropWidth,  cropHeight);
                int w = CommonUtils.mathRound2Int(pageWidth * width);
                int h = CommonUtils.mathRound2Int(pageHeight * height);
                if (w <= 0 || h <= 0) {
                    return;
                }
                Bitmap bBack = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                // multiply the cropped pattern with the scaled png
                Canvas canvas = new Canvas(bBack);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
                canvas.drawColor(Color.TRANSPARENT);
                // Drawing in a separate layer limits the MULTIPLY blend to the pattern just drawn,
                // so the png darkens the pattern and not whatever lies beneath.
                int sc = canvas.saveLayer(new RectF(0, 0, w, h), paint, Canvas.ALL_SAVE_FLAG);
                canvas.drawBitmap(newBmp, null, new RectF(0, 0, w, h), paint);
                paint.setXfermode(xfermode);
                canvas.drawBitmap(scaledPng, null , new RectF(0, 0, w, h), paint);
                paint.setXfermode(null);
                canvas.restoreToCount(sc);
                imageView.setImageBitmap(bBack);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.clearColorFilter();
                onPhotoLoadComplete(rasterSlot.label);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Logger.debug(TAG, "  setPngBgDrawable   onLoadingCancelled: ");
            }
        }, rasterSlot.useHighResImage());
    }

    public PhotoSlotBase getCaptionSlotBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.error(TAG, "getCaptionSlotBySlotName--->slotName = null!");
            return null;
        }
        LayoutTemplate layoutTemplate = page.getLayoutTemplate();
        if (layoutTemplate != null) {
            ArrayList<PhotoSlotBase> captionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(page.getLayout());
            if (captionSlots != null) {
                for (PhotoSlotBase slot: captionSlots) {
                    // Template caption slots are searched first; the dedication slot is returned
                    // only when no template slot has this key.
                    if (slot.slotName.equals(slotName)) {
                        return slot;
                    }
                }
            }
        }
        if (TextUtils.equals(slotName, "dedication")) {
            return page.getDedicationSlot();
        }
        return null;
    }

    protected TextFitter.FitResult refreshCaptionContentAndFontSize(PhotoSlotBase slot, TextView editText) {
        if (slot == null || editText == null) {
            Logger.error(TAG, "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }

        if (captionRenderer == null) {
            captionRenderer = new TextFitter();
        }
        // The window dimensions used here are the default display size, not this view's size, and
        // they become the fitter's page bounds.
        int w = windowManager.getDefaultDisplay().getWidth();
        int h = windowManager.getDefaultDisplay().getHeight();

        // captionRenderer is shared and reused, so every field the fitter reads must be set again
        // on each call; a field left unset keeps the value from the previous caption.
        captionRenderer.slotKey =  slot.slotName;
        captionRenderer.pageSize = new SizeF(pageWidth, pageHeight);
        captionRenderer.page = getWDPage();
        captionRenderer.textContent = editText.getText() == null ? "" : editText.getText().toString();
        captionRenderer.fontChanged = page.getPageType() == WDPage.PageType.CoverFront;
        captionRenderer.textBounds = new RectF(0, 0, pageWidth * slot.width, pageHeight * slot.height);
        captionRenderer.pageBounds = new RectF(0, 0, w, h);
        captionRenderer.useScreenSize = false;
        // Spine captions are fitted in a box whose width is the page height and whose height is
        // the page height times extraScale. The text rectangle is placed by the spine slot's
        // ratios instead of this slot's.
        if (displayOptions != null && displayOptions.spineView && slot instanceof PhotoSlotScaled) {
            PhotoSlotScaled spine = DimensionHelper.getInstance().getSpineSlot();
            captionRenderer.enabled = true;
            captionRenderer.spineWidth = pageHeight;
            captionRenderer.spineHeight = pageHeight * spine.extraScale;
            captionRenderer.textBounds = new RectF( captionRenderer.spineWidth  * spine.x,
                    captionRenderer.spineHeight * spine.y,
                    captionRenderer.spineWidth  * spine.x + captionRenderer.spineWidth  * spine.width,
                    captionRenderer.spineHeight * spine.y + captionRenderer.spineHeight * spine.height);
            return captionRenderer.runForSpine();
        } else {
            return captionRenderer.run();
        }
    }

    protected TextFitter.MultiLineFontParam refreshSocialCaptionContentAndFontSize(PhotoSlotBase slot, TextView editText) {
        if (slot == null || editText == null) {
            Logger.error(TAG, "refreshSocialCaptionContentAndFontSize--->slot==null || editText==null!");
            return null;
        }

        if (captionRenderer == null) {
            captionRenderer = new TextFitter();
        }
        // Social captions are measured against the screen baseline size, not the window size.
        SizeF sizeF = TextFitter.getScreenBaseLineSize(getContext());

        captionRenderer.slotKey =  slot.slotName;
        captionRenderer.pageView = this;
        captionRenderer.page = getWDPage();
        captionRenderer.textContent = editText.getText() == null ? "" : editText.getText().toString();
        captionRenderer.fontChanged = page.getPageType() == WDPage.PageType.CoverFront;
        captionRenderer.textBounds = new RectF(0, 0, pageWidth * slot.width, pageHeight * slot.height);
        captionRenderer.pageBounds = new RectF(0, 0, sizeF.getWidth(), sizeF.getHeight());
        captionRenderer.useScreenSize = false;
        return captionRenderer.getMultiLineParam(slot.slotTag == PhotoSlotBase.SlotTag.Comments);
    }

    // ---- members of WDPageView.16.java ----
	protected boolean editing = false;

	/**
	 * Colors each caption of the page to stay readable over the photo behind it, then refreshes
	 * the view. An overlapping layout uses one color sampled from the first photo under the first
	 * caption for every caption. Otherwise only captions that overlap a photo are recolored.
	 */
	public static void getProperCaptionColorForCover(
			final WDPageView pageView, WDPage wrendaPage) {
		if (wrendaPage == null) {
			return;
		}

		final LayoutTemplate templel = wrendaPage.getLayoutTemplate();
		try {

			// 找到所有caption在的位置
			ArrayList<PhotoSlotBase> captionList = templel
					.getLayoutTemplateCaptionSlots(wrendaPage.getLayout());
			if (captionList == null || captionList.size() <= 0) {
				return;
			}

			// 查看是否是单个photo封面，文字可以通过照片的颜色，推算出来文字颜色
			String singleCoverOverlapColor = null;

			if (templel.isLayoutOverlap()) {
				List<PhotoSlot> wdPhotoParamsList = wrendaPage
						.getPhotoSlotList();
				if (wdPhotoParamsList != null && wdPhotoParamsList.size() > 0) {
					ImageView coverPhotoImageView = pageView
							.getImageViewByPhotoSlot(wdPhotoParamsList.get(0));
					if (coverPhotoImageView != null) {
						Bitmap coverImageViewBitmap = AppUtils
								.getImageViewBitmap(coverPhotoImageView);
						if (coverImageViewBitmap != null) {
							singleCoverOverlapColor = findTextColorOnPhoto(
									wrendaPage, wdPhotoParamsList.get(0),
									captionList.get(0), coverImageViewBitmap);
						}
					}
				}
			}

			// 如果没有找到最佳颜色，那就用背景色取相应位置设计好的颜色
			String defaultCaptionColorStr = CommonUtils
					.hexStringForColor(Color.WHITE);
			int[] catptionColors = DeveloperPreferences
					.getCatptionColors(CommonUtils
							.hexStringForColor(wrendaPage.getBgColor()));
			if (catptionColors != null && catptionColors.length > 0) {
				defaultCaptionColorStr = CommonUtils
						.hexStringForColor(catptionColors[0]);
			}

			// Caches the sampled color per photo slot id, so several captions over the same photo
			// share one bitmap sample.
			HashMap<String, String> pcPairsMap = new HashMap<String, String>();

			// 每个文字都找色
			for (PhotoSlotBase captionSlot : captionList) {
				WDCaption wrendaCaption = wrendaPage
						.getCaption(captionSlot.slotName);
				if (wrendaCaption != null) {

					try {
						if (templel.isLayoutOverlap()) {
							if (!TextUtils
									.isEmpty(singleCoverOverlapColor)) {
								wrendaCaption
										.setColor(singleCoverOverlapColor);
							} else {
								wrendaCaption
										.setColor(defaultCaptionColorStr);
							}
						} else {
							// 只找有重叠于照片的文字
							if (captionSlot.isOverlapOnPhoto()) {

								// 先看有没有给前面给photo找过色
								String photoSlotColor = pcPairsMap
										.get(captionSlot.overlapSlotName);
								if (!TextUtils.isEmpty(photoSlotColor)) {
									wrendaCaption
											.setColor(pcPairsMap
													.get(captionSlot.overlapSlotName));
								} else {
									// 没找过才开始新找
									ImageView coverPhotoImageView = pageView
											.getImageViewByPhotoSlot(
													wrendaPage.getPhotoSlot(captionSlot.overlapSlotName));
									Bitmap coverImageViewBitmap = null;
									if (coverPhotoImageView != null) {
										coverImageViewBitmap = AppUtils
												.getImageViewBitmap(coverPhotoImageView);
									}

									String newPhotoSlotColorStr = findTextColorOnPhoto(
											wrendaPage,
											wrendaPage.getPhotoSlot(captionSlot.overlapSlotName),
											captionSlot, coverImageViewBitmap);
									// An empty result is not cached, so a later caption on the
									// same photo samples again.
									if (!TextUtils.isEmpty(newPhotoSlotColorStr)) {
										pcPairsMap.put(captionSlot.overlapSlotName,
												newPhotoSlotColorStr);
										wrendaCaption
												.setColor(newPhotoSlotColorStr);
									} else {
										wrendaCaption
												.setColor(defaultCaptionColorStr);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			pageView.refresh();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a hex color readable over the part of the photo under the text slot. Returns null
	 * when the slot, the text area or the bitmap is missing, or when the area runs past the
	 * bitmap.
	 */
	private static String findTextColorOnPhoto(WDPage wrendaPage,
			PhotoSlot wDPhotoSlot, RasterArea textSlot, Bitmap coverImageViewBitmap) {

		if (wDPhotoSlot == null) {
			return null;
		}
		if (textSlot == null) {
			return null;
		}
		// the photo may not have been loaded yet
		if (coverImageViewBitmap == null) {
			return null;
		}

		// get text area on photo
		RectF textRectF = wrendaPage.findTextAreaOnPhoto(
				coverImageViewBitmap.getWidth(),
				coverImageViewBitmap.getHeight(), textSlot, wDPhotoSlot);
		if (textRectF != null) {
			Rect textRect = new Rect(CommonUtils.mathRound2Int(coverImageViewBitmap
					.getWidth() * textRectF.left), CommonUtils.mathRound2Int(coverImageViewBitmap
					.getHeight() * textRectF.top), CommonUtils.mathRound2Int(coverImageViewBitmap
					.getWidth() * textRectF.right), CommonUtils.mathRound2Int(coverImageViewBitmap
					.getHeight() * textRectF.bottom));

			// textSlot可能超出photoSlot的范围，用如下语句来保证不出bitmap的X，Y错误
			if (textRect.bottom <= coverImageViewBitmap.getHeight()
					&& textRect.right <= coverImageViewBitmap.getWidth()) {
				return CommonUtils.hexStringForColor(ColorUtils
						.getTextColorOnImage(coverImageViewBitmap, textRect));
			}
		}
		return null;
	}

	/**
	 * Sets raster element colors to match the photo under them. In an overlapping layout nothing
	 * changes unless a color could be sampled from the first photo. A non-overlap layout samples
	 * each element that overlaps a photo on its own.
	 */
	public static void getProperRasterColorForCoverPage(final WDPageView pageView,
			WDPage wrendaPage) {
		if (wrendaPage == null) {
			return;
		}

		LayoutTemplate templel = wrendaPage.getLayoutTemplate();
		List<PhotoElement> elementList = templel
				.getRasterElementWithLayoutMode(wrendaPage.getLayout());
		if (elementList == null || elementList.size() <= 0) {
			return;
		}

		String coverPhotoOverlapColor = null;
		List<PhotoSlot> wdPhotoParamsList = wrendaPage.getPhotoSlotList();
		if (templel.isLayoutOverlap() && wdPhotoParamsList != null
				&& wdPhotoParamsList.size() > 0) {
			// 重叠，只找第一照片
			ImageView coverPhotoImageView = pageView
					.getImageViewByPhotoSlot(wdPhotoParamsList.get(0));
			if (coverPhotoImageView != null) {
				Bitmap coverImageViewBitmap = AppUtils
						.getImageViewBitmap(coverPhotoImageView);
				if (coverImageViewBitmap != null) {
					coverPhotoOverlapColor = findTextColorOnPhoto(wrendaPage,
							wdPhotoParamsList.get(0),
							(RasterArea) (elementList.get(0)), coverImageViewBitmap);
				}
			}
		}

		if (templel.isLayoutOverlap() && TextUtils.isEmpty(coverPhotoOverlapColor)) {
			return;
		}

		// 每个element都找色
		for (int i = 0; i < elementList.size(); i++) {
			final PhotoElement element = elementList.get(i);

			if (templel.isLayoutOverlap()) {
				wrendaPage.setOverlappedRasterColor(
						element.label,
						CommonUtils.colorWithHexString(coverPhotoOverlapColor));
			} else {
				if (element.isOverlapOnPhoto()) {
					// 查它的显示颜色
					PhotoSlot elementPhotoSlot = wrendaPage.getPhotoSlot(element.overlapSlotName);
					ImageView coverPhotoImageView = pageView
							.getImageViewByPhotoSlot(elementPhotoSlot);
					if (coverPhotoImageView != null) {
						Bitmap coverImageViewBitmap = AppUtils
								.getImageViewBitmap(coverPhotoImageView);

						String photoElementColor = findTextColorOnPhoto(wrendaPage,
								elementPhotoSlot, element,
								coverImageViewBitmap);
						if (!TextUtils.isEmpty(photoElementColor)) {
							wrendaPage.setOverlappedRasterColor(
									element.label,
									CommonUtils.colorWithHexString(photoElementColor));
						}
					}
				}
			}
		}

		// 处理限制textSlot设置
		try {
			if (templel.isLayoutOverlap() && !TextUtils.isEmpty(coverPhotoOverlapColor)) {
				List<WDCaption> layoutCaptions = wrendaPage.getAllCaptions();
				if (layoutCaptions != null) {
					for (int i = 0; i < layoutCaptions.size(); i++) {
						layoutCaptions.get(i).setColor(coverPhotoOverlapColor);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Refreshes only when at least one raster color was stored.
		if (wrendaPage.hasOverlappedRasterColor()) {
			pageView.refresh();
		}
	}

	/**
	 * Positions the text wrap view from fractional slot geometry times the page size, reusing the
	 * existing view by id. Background color is set only when the view is created, and a null
	 * bgColor gives -1, which is white as an ARGB int.
	 */
	protected void refreshTextWrap(PhotoSlotData textWrap) {
		if (textWrap == null) {
			Logger.e(TAG, "refreshTextWrap: textWrapSlot == null");
			return;
		}

		ImageView textWrapView = textWrapViews.get(textWrap.label);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				CommonUtils.mathRound2Int(pageWidth * textWrap.width),
				CommonUtils.mathRound2Int(pageHeight * textWrap.height));
		params.leftMargin = CommonUtils.mathRound2Int(pageWidth * textWrap.x);
		params.topMargin = CommonUtils.mathRound2Int(pageHeight * textWrap.y);
		if (textWrapView != null) {
			updateViewLayout(textWrapView, params);
		} else {
			textWrapView = new ImageView(getContext());
			textWrapView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			textWrapView
					.setBackgroundResource(com.zalrolix.wrendait.R.drawable.social_border_rectangle);
			// set bg color
			GradientDrawable bg = (GradientDrawable) textWrapView
					.getBackground();
			if (bg != null) {
				bg.setColor(textWrap.data == null ? -1 : Color
						.parseColor(textWrap.data));
			}
			addView(textWrapView, params);
			textWrapViews.put(textWrap.label, textWrapView);
		}
	}

	protected void refreshLine(LineSlot lineSlot) {
		if (lineSlot == null) {
			Logger.e(TAG, "refreshLine--->lineSlot==null!");
			return;
		}

		ImageView lineView = lineViews.get(lineSlot.slotName);
		// The line is always 1 dp thick and is laid out horizontally from startX. Its width is the
		// absolute x span, so endY is not used.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) (pageWidth * Math.abs(lineSlot.endX - lineSlot.startX)),
				CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),
						1));
		params.leftMargin = (int) (pageWidth * lineSlot.startX);
		params.topMargin = (int) (pageHeight * lineSlot.startY);
		if (lineView != null) {
			updateViewLayout(lineView, params);
			// Keeps an existing line above views added after it.
			lineView.bringToFront();
		} else {
			lineView = new ImageView(getContext());
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			lineView.setBackgroundColor(Color.parseColor(lineSlot.color));
			addView(lineView, params);
			lineViews.put(lineSlot.slotName, lineView);
		}
		// Lines are hidden while the page has no photos.
		if (page.getAllPhotos() == null || page.getAllPhotos().isEmpty()) {
			lineView.setVisibility(View.GONE);
		} else {
			lineView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Caption layouts are cleared only when they are enabled. captionViews2, and the views already
	 * added to this layout, are left in place.
	 */
	public void clearAllCaptionViews() {
		if (captionViews != null) {

			captionViews.clear();

			if (captionLayoutsEnabled) {
				captionLayouts.clear();
			}
		}
	}

	/**
	 * Compares the current display size. With no window manager the view counts as portrait.
	 */
	protected boolean isLandScape() {
		if (windowManager != null) {
			return windowManager.getDefaultDisplay().getWidth() > windowManager
					.getDefaultDisplay().getHeight();
		} else {
			return false;
		}
	}

	/**
	 * 解决表情 撑开textview 上移的问题
	 * */
	protected void checkCoverCaptionPosition() {
		LayoutTemplate layout = page.getLayoutTemplate();
		ArrayList<PhotoSlotBase> captionSlotList = layout
				.getLayoutTemplateCaptionSlots(page.getLayout());
		if (captionSlotList == null || captionSlotList.size() <= 0) {
			return;
		}

		// 找到所有caption在的位置
		boolean needFixCaption = false;
		PhotoSlotBase topCaptionParams = layout.getTopCaption(page
				.getLayout());
		PhotoSlotBase bottomCaptionParams = layout
				.getBottomCaption(page.getLayout());

		// A missing top or bottom slot or caption throws inside this block, is caught, and leaves
		// needFixCaption false.
		try {
			WDCaption topCaption = page.getCaption(topCaptionParams.slotName);
			WDCaption bottomCaption = page
					.getCaption(bottomCaptionParams.slotName);

			String topContent = topCaption.getContent();
			String bottomContent = bottomCaption.getContent();
			// The fix applies only when the top caption is emoji text and the bottom caption also
			// has content. Either caption being empty leaves the layout untouched.
			if (!TextUtils.isEmpty(topContent) && CommonUtils.isEmojiString(topContent)
					&& !TextUtils.isEmpty(bottomContent)) {
				needFixCaption = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (needFixCaption) {
			// 把caption稍微向上提一下
			TextView bottomCaptionView = captionViews
					.get(bottomCaptionParams.slotName);
			FrameLayout.LayoutParams params = getLayoutParamsBySlot(bottomCaptionParams);
			params.leftMargin = (int) (params.leftMargin - captionPadding);
			// Shifts the bottom caption box outward by captionPadding on every side, then 1.25% of
			// the page height back down. For example, on a 2000 px page the net top offset is 25
			// px minus captionPadding.
			params.topMargin = (int) (params.topMargin - captionPadding + pageHeight * 0.0125f);
			params.width = (int) (params.width + captionPadding * 2);
			params.height = (int) (params.height + captionPadding * 2);
			if (bottomCaptionView != null) {
				this.updateViewLayout(bottomCaptionView, params);
			}
		}

	}

	private boolean isCoverPage() {
		if (page != null) {
			if (page.isCoverFront()) {
				return true;
			}

			if (page.isCoverRear()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Requested decode size: 400x400 by default, or 250x250 in multi-preview mode when the page
	 * has three or more photo slots.
	 */
	private ImageSize getProperImageSize() {
		ImageSize imageSize = new ImageSize(400, 400);

		if (displayOptions != null) {
			if (displayOptions.isMultiPreviewMode() && page.getPhotoSlotList() != null
					&& page.getPhotoSlotList().size() >= 3) {
				imageSize = new ImageSize(250, 250);
			}
		}

		return imageSize;
	}

	@SuppressWarnings("unused")
	@Deprecated
	protected void setPhotoScaleOption(PageEditHelper photoEditHelper) {
	}

	private boolean isSquarePage() {
		if (page != null) {
			return page.isSquare();
		}
		return false;
	}

	/**
	 * Copies fit_init from the photo's edit info into the helper. A null photo or null edit info
	 * leaves the helper unchanged.
	 */
	public void updatePhotoEditHelperFitInit(PhotoSlot wDPhotoSlot,
			WDPhoto wDPhoto, PageEditHelper photoEdit) {
		if (wDPhotoSlot == null) {
			Logger.e(TAG,
					"setWDPhotoFitInit--->photoSlot==null!");
			return;
		}

		if (photoEdit == null) {
			Logger.e(TAG,
					"setWDPhotoFitInit--->photoEditHelper==null!");
			return;
		}

		if (wDPhoto != null && wDPhoto.getEditInfo() != null) {
			photoEdit.setFitInit(wDPhoto.getEditInfo().fit_init);
		}
	}

	/**
	 * Stores the page view that is kept in step with this one.
	 */
	public void setSyncPageView(WDPageView next) {
		this.linkedPageView = next;
	}

	public boolean hasEdit() {
		if (page == null) {
			return false;
		}
		return page.hasCaptionAdded()
				|| page.hasPhotoOrCaptionAdded();
	}
}

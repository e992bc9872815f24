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
            .displayer(new com.e.a.b.c.c())
            .build();
    protected final DisplayImageOptions highResOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.e.a.b.c.c())
            .build();

    protected final DisplayImageOptions photoOtherDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(false)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.e.a.b.c.c())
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
}

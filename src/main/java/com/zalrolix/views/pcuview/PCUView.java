/*
 * A FrameLayout that builds a product preview from named slots. It draws an overlay image on top,
 * a content frame of photo slots, PNG layers and captions beneath it, and a loading indicator.
 * Callers hand over a map of ViewParams keyed by slot name plus lists of slot names. They then
 * call either init, which stacks separate background, photo, foreground, caption and sample
 * layers, or initByZOder, which places every slot in one container in z-order. Both paths load the
 * overlay first and build the rest in its callback, reporting progress to a PCUViewListener.
 * setItem must run first for captions to appear.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Background;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.TextTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Child views are created lazily and cached in the name-keyed maps below, so a later refresh
 * re-adds the same view objects instead of building new ones. Captions are the exception: they are
 * rebuilt on every pass. Until enableTouch(true) is called, dispatchTouchEvent drops every event,
 * so neither this view nor its slots react to touch.
 */
public class PCUView extends FrameLayout {
    private final static String TAG = PCUView.class.getSimpleName();

    /**
     * Describes one slot, whether photo, PNG, caption area or a reserved key such as "overlay".
     * PCUView keeps one instance per key in viewParamsMap and passes it by reference to the photo
     * views. Edits written to meta or imageUrl here are therefore what those views read on their
     * next refresh. Several numeric fields use a sentinel meaning unset: 0 for the geometry
     * fields, -1 for layerIndex and alignment, and Integer.MIN_VALUE for the bounds and colours.
     */
    public static class ViewParams {
        public String label;
        public int order;
        public String imageUrl;
        public String cacheKey;
        public String photoPath;
        public MDPhotoEditHelper.MDImageMeta meta;
        /**
         * Used as the decode target size when the overlay and PNG slots are loaded; mapData only
         * replaces it when both source coordinates are positive.
         */
        public Point size = new Point();
        public int dpi = 120;
        public int width, height, left, top;
        /**
         * Eight floats. The "overlay_layout" entry's array is handed to enableDistortFeature on
         * each distort layer, paired with a rectangle the size of the sample or mask layer.
         */
        public float[] distortPoints = new float[8];
        /**
         * mapData copies this only when the source rectangle is non-empty, so an empty source
         * rectangle never clears the destination's.
         */
        @Deprecated
        public RectF distortRect = new RectF();
        /**
         * mapData always copies visible and locked from the source, so merging a freshly built
         * ViewParams resets them to true and false.
         */
        public boolean visible = true;
        public boolean locked = false;

        /**
         * Appended to imageUrl to form the tag that setViewParams(View, ViewParams) puts on the
         * slot's view.
         */
        public String tagSuffix;

        /**
         * -1 means unset; mapData ignores a source value of -1.
         */
        public int layerIndex = -1;

        /**
         * Defaults to the empty string, and mapData skips an empty source text, so a merge can
         * change the text but never clear it.
         */
        public String text = "";
        /**
         * lowerBound, upperBound and minSize use Integer.MIN_VALUE as unset. mapData does not
         * merge these three, nor padding or offset, so the destination keeps its own values for
         * them.
         */
        public int lowerBound = Integer.MIN_VALUE;
        public int upperBound = Integer.MIN_VALUE;
        public int alignment = -1;
        public int minSize = Integer.MIN_VALUE;
        public int padding = 0;
        public int offset = 0;
        /**
         * Applied with View.setRotation in degrees after the pivot is set to (0, 0), so a slot
         * turns about its top-left corner. mapData treats 0 as unset, so a merge cannot bring a
         * rotated slot back to 0.
         */
        public float rotation;// rotation applied to the view, 0 by default
        /**
         * A non-empty linkedKey names the photo slot this one follows. A follower that is not
         * freeEdit gets no touch gestures or click listeners. It also receives the leader's image,
         * path and edit meta whenever refreshPhoto or a photo edit runs on the leader.
         */
        public String linkedKey;//联动的key
        public boolean freeEdit;//允许联动允许的情况下，允许自由编辑

        // photo slot look: mask, add-image prompt, warning and loading size; MIN_VALUE is unset
        public String maskUri;
        public String placeholder;
        public boolean placeholderReplaceable = false;
        public boolean showAddImage = true;
        public int addImageSize = 0;
        public int addImageResId = Integer.MIN_VALUE;
        public String addImageText;
        public int addImageTextColor = Integer.MIN_VALUE;
        public int backgroundColor = Integer.MIN_VALUE;
        public boolean transparentBackground = false;
        public int warningImageSize = 0;
        public int loadWidth = 0;
        public int loadHeight = 0;

        // photo bundle slots: overlay drawable, view tag, touch editing and first selection
        public int resourceId;
        public Object tag;
        public boolean editable = false;
        public boolean selected = false;
        public boolean resetCrop = true;
        public boolean keepEditInfo = false;

        public ViewParams()
        {
        }

        /**
         * Leaves size as the default Point(0, 0), which mapData would never copy onto another
         * slot.
         */
        public ViewParams(String url, String path) {
            this.imageUrl = url;
            this.photoPath = path;
        }

        /**
         * Stores the caller's Point object itself, so later changes to that Point show up in this
         * slot.
         */
        public ViewParams(String url, String path, Point size) {
            this.imageUrl = url;
            this.photoPath = path;
            this.size = size;
        }

        /**
         * Merges srcParam into destParam field by field and returns destParam, the same object,
         * mutated. A field is copied only when the source holds a "set" value and it differs from
         * the destination. Strings count as set when non-empty, ints when non-zero or not -1,
         * references when non-null. The booleans visible, locked and freeEdit are copied
         * unconditionally.
         */
        public static ViewParams mapData(ViewParams destParam, ViewParams srcParam) {
            if (!TextUtils.isEmpty(srcParam.imageUrl) && !TextUtils.equals(destParam.imageUrl,
                    srcParam.imageUrl)) {
                destParam.imageUrl = srcParam.imageUrl;
            }

            // With order, width, height, left and top, 0 counts as unset. For example, src.left =
            // 0 and dest.left = 40 leaves 40, and a slot cannot be moved back to x = 0 through
            // this merge.
            if (srcParam.order != 0 && destParam.order != srcParam.order) {
                destParam.order = srcParam.order;
            }

            if (!TextUtils.isEmpty(srcParam.cacheKey) && !TextUtils.equals(destParam.cacheKey,
                    srcParam.cacheKey)) {
                destParam.cacheKey = srcParam.cacheKey;
            }

            // A new photo path also brings the source's meta with it, even a null one, so edit
            // data recorded for the destination's old photo is replaced. The next check then
            // adopts any non-null source meta on its own.
            if (!TextUtils.isEmpty(srcParam.photoPath) && !TextUtils.equals(destParam.photoPath,
                    srcParam.photoPath)) {
                destParam.photoPath = srcParam.photoPath;
                destParam.meta = srcParam.meta;
            }

            if (null != srcParam.meta && destParam.meta != srcParam.meta) {
                destParam.meta = srcParam.meta;
            }

            // Both source coordinates must be positive and differ from the destination's. For
            // example, a source of (0, 500) is ignored, and (800, 600) against a destination
            // already at (800, 600) changes nothing. destParam.size must be non-null here, as it
            // is dereferenced.
            if (null != srcParam.size && !srcParam.size.equals(destParam.size.x,
                    destParam.size.y) && srcParam.size.x > 0 && srcParam.size.y > 0) {
                destParam.size = srcParam.size;
            }

            if (srcParam.width != 0 && destParam.width != srcParam.width) {
                destParam.width = srcParam.width;
            }

            if (srcParam.height != 0 && destParam.height != srcParam.height) {
                destParam.height = srcParam.height;
            }

            if (srcParam.left != 0 && destParam.left != srcParam.left) {
                destParam.left = srcParam.left;
            }

            if (srcParam.top != 0 && destParam.top != srcParam.top) {
                destParam.top = srcParam.top;
            }

            // Assigns the source array by reference, so after the merge both ViewParams share one
            // array and writing to either changes both.
            if (null != srcParam.distortPoints && destParam.distortPoints != srcParam
                    .distortPoints) {
                destParam.distortPoints = srcParam.distortPoints;
            }

            if (!srcParam.distortRect.isEmpty() && destParam.distortRect != srcParam.distortRect) {
                destParam.distortRect = srcParam.distortRect;
            }

            // visible, locked and freeEdit are copied unconditionally; the inequality tests only
            // skip writing a value that is already equal.
            if (destParam.visible != srcParam.visible) {
                destParam.visible = srcParam.visible;
            }

            if (destParam.locked != srcParam.locked) {
                destParam.locked = srcParam.locked;
            }

            if (!TextUtils.isEmpty(srcParam.tagSuffix) && !TextUtils.equals(destParam.tagSuffix, srcParam.tagSuffix)) {
                destParam.tagSuffix = srcParam.tagSuffix;
            }

            if ((srcParam.layerIndex != -1) && (destParam.layerIndex != srcParam.layerIndex)) {
                destParam.layerIndex = srcParam.layerIndex;
            }

            if (!TextUtils.isEmpty(srcParam.text) && !TextUtils.equals(destParam.text, srcParam.text)) {
                destParam.text = srcParam.text;
            }

            if ((srcParam.layerIndex != -1) && (destParam.layerIndex != srcParam.layerIndex)) {
                destParam.layerIndex = srcParam.layerIndex;
            }

            if ((srcParam.alignment != -1) && (destParam.alignment != srcParam.alignment)) {
                destParam.alignment = srcParam.alignment;
            }

            // Compared with exact float equality; any non-zero source rotation replaces the
            // destination's.
            if((srcParam.rotation != 0.0f) && (destParam.rotation != srcParam.rotation))
            {
                destParam.rotation = srcParam.rotation;
            }

            if(!TextUtils.isEmpty(srcParam.label) && !TextUtils.equals(destParam.label,srcParam.label))
            {
                destParam.label = srcParam.label;
            }

            if(!TextUtils.isEmpty(srcParam.linkedKey) && !TextUtils.equals(destParam.linkedKey,srcParam.linkedKey))
            {
                destParam.linkedKey = srcParam.linkedKey;
            }

            if(destParam.freeEdit != srcParam.freeEdit)
            {
                destParam.freeEdit = srcParam.freeEdit;
            }
            // The returned object is destParam itself, which lets mapViewParamsMapData put it
            // straight back under its key.
            return destParam;
        }
    }

    /**
     * Shared by this view and every PCUPhotoView it builds, because the same instance is passed to
     * each PCUPhotoView.init. The hide and caption fields are package-private and set through the
     * four-argument constructor; the default constructor sets them all to false.
     */
    public static class TemplateFlags {
        public TemplateFlags()
        {
            this(false, false, false, false);
        }

        public TemplateFlags(boolean hideBg, boolean hideSmp, boolean hideFg, boolean cap) {
            hideBackground = hideBg;
            hideSample = hideSmp;
            hideForeground = hideFg;
            captionEditable = cap;
        }

        boolean hideBackground;
        public boolean forceLayout = false;
        /** Set when the view is laid out by the template's z-order (initByZOder). */
        public boolean useZOrder = false;
        boolean hideForeground;
        /**
         * Read in both refresh paths: when true, the sample image is never loaded even while no
         * photo has been added.
         */
        boolean hideSample;
        /**
         * Combined with CaptionSlot.visible in addCaptionView; a caption view is editable only
         * when both are true.
         */
        boolean captionEditable;
        public boolean addImageEnabled = true;
        public boolean warningEnabled = true;
    }

    /**
     * onLoadingStarted fires at the start of each refresh, and onLoadingFailed fires when the
     * sample or mask image fails to load. onLoadingComplete fires at different times in the two
     * paths: at the end of the z-order build, or from the last photo slot's callback in the
     * layered build. onClickPhoto is sent both for a click on the slot and for a click on its
     * image.
     */
    public interface PCUViewListener {
        void onLoadingStarted(PCUView view);

        void onLoadingFailed(PCUView view);

        void onLoadingComplete(PCUView view);

        void onClickPhoto(PCUView view, String name);

        void onImageChanged(PCUView view, String name, MDPhotoEditHelper helper);

        void onClickCaption(PCUView view, String name);

    }

    /**
     * Called once for each caption view on every recolour, so with several captions the last call
     * carries the colour of the last caption in captionViews order.
     */
    public interface CaptionColorCallback {
        void onCaptionColorRefresh(int color);
    }

    /**
     * layout, template and dynamicItem are all set by setItem. While layout is null,
     * addCaptionView and refreshCaptionColor return without doing anything.
     */
    private Layout2 layout;
    private Template template;
    private DynamicItem dynamicItem;

    /**
     * Built only by init. initByZOder instead builds photoContainer and leaves these null, which
     * is how getCaptionColorOnImage tells the two modes apart.
     */
    @Deprecated
    protected DistortFrameLayout photoLayer, sampleLayer, backgroundLayer, captionLayer, foregroundLayer;
    protected ImageView sampleImageView;
    @Deprecated
    protected ImageView backgroundImage, foregroundImage;
    protected DistortFrameLayout photoContainer;// To add ImageTouchView contain all images
    /**
     * Added last to this FrameLayout, so the overlay bitmap draws above the content frame and the
     * loading view.
     */
    protected ImageView backgroundView;// displays the overlay image
    /**
     * loadingLayout is toggled by showProgress. contentLayout holds the slot layers and is kept
     * INVISIBLE while the sample image loads.
     */
    protected FrameLayout loadingLayout, contentLayout;
    protected PCUViewListener listener;
    protected Context context;

    /**
     * Returned as is by onInterceptTouchEvent; true makes this view take the touch stream away
     * from its slot views.
     */
    private boolean interceptTouch = false;

    private PCUViewBinder bindingHelper = new PCUViewBinder();
    /**
     * Fetched from the system on the first caption edge touch and reused afterwards.
     */
    private Vibrator vibrator;
    private CaptionColorCallback captionColorCallback;

    /**
     * EXACTLY scales the decoded image to the requested target size. These options are used for
     * the sample and mask loads in both refresh paths.
     */
    protected final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * Same caching as displayOptions, but ImageScaleType.NONE decodes the image without scaling it
     * to the target.
     */
    protected final DisplayImageOptions noScaleDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    /**
     * Scaled like displayOptions but cached only in memory, never on disk.
     */
    protected final DisplayImageOptions memoryOnlyDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
            .considerExifParams(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();


    /**
     * Photo slots get touch support only if this is true at the moment their photo finishes
     * loading, so enableTouch(true) must be called before init or initByZOder for gestures to be
     * installed.
     */
    protected boolean touchEnabled = false;
    protected boolean editable = false;
    /**
     * Pre-filled with a null value for every PNG name. A null value means the view has not been
     * created yet, and the z-order loop creates it on first use.
     */
    protected HashMap<String, ImageTouchView> pngViews = new HashMap<String, ImageTouchView>();
    protected HashMap<String, PCUPhotoView> photoViews = new HashMap<String, PCUPhotoView>();
    /**
     * A LinkedHashMap keeps captions in textNames order. refreshCaptionColor walks them in that
     * order, and any entry still null had no caption or slot in the layout.
     */
    protected LinkedHashMap<String, PCUTextView> captionViews = new LinkedHashMap<String, PCUTextView>();
    /**
     * The order in which initByZOder adds slots to photoContainer. In a FrameLayout later children
     * draw above earlier ones, so the last name here is drawn topmost.
     */
    protected ArrayList<String> zOrders = new ArrayList<String>();
    protected ArrayList<String> pngNames = new ArrayList<String>();
    protected ArrayList<String> photoNames = new ArrayList<String>();
    protected ArrayList<String> textNames = new ArrayList<String>();
    /**
     * Besides slot names, the code reads the reserved keys "overlay", "overlay_layout", "sample",
     * "mask_layer", "background" and "foreground". The init methods replace this empty default map
     * with the caller's own map, which is then used by reference.
     */
    protected Map<String, ViewParams> viewParamsMap = new HashMap<String, ViewParams>();
    protected TemplateFlags templateFlags = new TemplateFlags();

    /**
     * None of the constructors builds child views; they exist only after init or initByZOder has
     * run.
     */
    public PCUView(Context context) {
        super(context);
    }

    public PCUView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PCUView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the single-container variant. The loading view, the content frame and the overlay
     * view are stacked, one photoContainer holds every slot, and the build then starts. The map
     * must contain "overlay", "sample" and "overlay_layout" entries, because each is dereferenced
     * without a null check. The passed lists and map are kept by reference.
     */
    public void initByZOder(Context context, HashMap<String, ViewParams> viewParams, ArrayList<String> zOderList, ArrayList<String> pngName, ArrayList<String> photoslist, ArrayList<String> textLists, TemplateFlags flags, PCUViewListener listener) {
        this.context = context;
        this.viewParamsMap = viewParams;
        this.zOrders = zOderList;
        this.pngNames = pngName;
        this.photoNames = photoslist;
        this.textNames = textLists;
        this.listener = listener;
        this.templateFlags = flags;
        // Replaces any layout params the caller set, so the view always fills its parent.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        backgroundView = new ImageView(context);
        FrameLayout.LayoutParams backgroundViewParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Inflated with a null root, so the view carries no layout params until addView supplies
        // loadingLayoutParams.
        loadingLayout = (FrameLayout) LayoutInflater.from(context).inflate(
                com.zalrolix.resources.AppResources.Layout.view_holidaycard_loading, null);
        FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadingLayoutParams.gravity = Gravity.CENTER;

        contentLayout = new FrameLayout(context);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The content frame is positioned and sized from "overlay_layout", so every slot's left
        // and top are measured from this rectangle rather than from the PCUView edges.
        ViewParams overlayLayoutParams = getViewParams("overlay_layout");
        if (overlayLayoutParams != null) {
            contentLayoutParams.topMargin = overlayLayoutParams.top;
            contentLayoutParams.leftMargin = overlayLayoutParams.left;
            contentLayoutParams.width = overlayLayoutParams.width;
            contentLayoutParams.height = overlayLayoutParams.height;
        }

        photoContainer = new DistortFrameLayout(context);
        ViewParams sampleParam = getViewParams("sample");
        // photoContainer takes the sample slot's size and offset. A missing "sample" entry throws
        // a NullPointerException here.
        FrameLayout.LayoutParams photoContainerParams = new FrameLayout.LayoutParams(sampleParam.width, sampleParam.height);
        photoContainerParams.leftMargin = sampleParam.left;
        photoContainerParams.topMargin = sampleParam.top;
        photoContainer.setBackgroundResource(com.zalrolix.resources.AppResources.ColorRes.transparent);
        // Maps the overlay_layout distortion points onto a rectangle the size of the sample, which
        // is the area the slots are drawn in.
        photoContainer.enableDistortFeature(getViewParams("overlay_layout").distortPoints,
                new RectF(0, 0, sampleParam.width, sampleParam.height));
        sampleImageView = new ImageView(context);
        contentLayout.addView(photoContainer, photoContainerParams);
        // Child order sets drawing order: the loading view at the bottom, then the content, then
        // the overlay view on top.
        addView(loadingLayout, loadingLayoutParams);
        addView(contentLayout, contentLayoutParams);
        addView(backgroundView, backgroundViewParams);

        // Resets all three view caches and fills them with null placeholders, so views from an
        // earlier init are dropped and rebuilt.
        pngViews.clear();
        for (String name : this.pngNames) {
            pngViews.put(name, null);
        }

        photoViews.clear();
        for (String name : this.photoNames) {
            photoViews.put(name, null);
        }

        captionViews.clear();
        for (String name : this.textNames) {
            captionViews.put(name, null);
        }

        // Runs asynchronously; everything after the overlay load happens in onZOrderOverlayLoaded.
        internalRefreshByZOrder();

    }

    /**
     * Builds the layered variant, with one full-size distort layer each for the background,
     * photos, foreground, captions and sample. The map must contain "overlay", "overlay_layout"
     * and "mask_layer". "sample" is also needed once the overlay arrives. pngViews is not used on
     * this path.
     */
    public void init(Context context, HashMap<String, ViewParams> viewParams, ArrayList<String> photoslist, ArrayList<String> textLists, TemplateFlags flags, PCUViewListener listener) {
        this.context = context;
        this.viewParamsMap = viewParams;
        this.photoNames = photoslist;
        this.textNames = textLists;
        this.listener = listener;
        this.templateFlags = flags;
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        backgroundView = new ImageView(context);
        FrameLayout.LayoutParams backgroundViewParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadingLayout = (FrameLayout) LayoutInflater.from(context).inflate(
                com.zalrolix.resources.AppResources.Layout.view_holidaycard_loading, null);
        FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadingLayoutParams.gravity = Gravity.CENTER;

        contentLayout = new FrameLayout(context);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ViewParams overlayLayoutParams = getViewParams("overlay_layout");
        if (overlayLayoutParams != null) {
            contentLayoutParams.topMargin = overlayLayoutParams.top;
            contentLayoutParams.leftMargin = overlayLayoutParams.left;
            contentLayoutParams.width = overlayLayoutParams.width;
            contentLayoutParams.height = overlayLayoutParams.height;
        }

        // Each distort layer uses the overlay_layout points over a rectangle the size of
        // "mask_layer", so all five layers bend the same way.
        sampleLayer = new DistortFrameLayout(context);
        FrameLayout.LayoutParams sampleLayerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sampleLayer.setBackgroundResource(com.zalrolix.resources.AppResources.ColorRes.transparent);
        sampleLayer.enableDistortFeature(getViewParams("overlay_layout").distortPoints,
                new RectF(0, 0, getViewParams("mask_layer").width,
                        getViewParams("mask_layer").height));
        sampleImageView = new ImageView(context);
        FrameLayout.LayoutParams sampleImageViewParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sampleLayer.addView(sampleImageView, sampleImageViewParams);

        backgroundLayer = new DistortFrameLayout(context);
        FrameLayout.LayoutParams backgroundLayerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayer.setBackgroundResource(com.zalrolix.resources.AppResources.ColorRes.transparent);
        backgroundLayer.enableDistortFeature(getViewParams("overlay_layout").distortPoints,
                new RectF(0, 0, getViewParams("mask_layer").width,
                        getViewParams("mask_layer").height));
        backgroundImage = new ImageView(context);
        FrameLayout.LayoutParams backgroundImageParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayer.addView(backgroundImage, backgroundImageParams);

        foregroundLayer = new DistortFrameLayout(context);
        FrameLayout.LayoutParams foregroundLayerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        foregroundLayer.setBackgroundResource(com.zalrolix.resources.AppResources.ColorRes.transparent);
        foregroundLayer.enableDistortFeature(getViewParams("overlay_layout").distortPoints,
                new RectF(0, 0, getViewParams("mask_layer").width,
                        getViewParams("mask_layer").height));
        foregroundImage = new ImageView(context);
        FrameLayout.LayoutParams foregroundImageParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        foregroundLayer.addView(foregroundImage, foregroundImageParams);


        photoLayer = new DistortFrameLayout(context);
        FrameLayout.LayoutParams photoLayerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        photoLayer.setBackgroundResource(com.zalrolix.resources.AppResources.ColorRes.transparent);
        photoLayer.enableDistortFeature(getViewParams("overlay_layout").distortPoints,
                new RectF(0, 0, getViewParams("mask_layer").width,
                        getViewParams("mask_layer").height));

        captionLayer = new DistortFrameLayout(context);
        FrameLayout.LayoutParams captionLayerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        captionLayer.setBackgroundResource(com.zalrolix.resources.AppResources.ColorRes.transparent);
        captionLayer.enableDistortFeature(getViewParams("overlay_layout").distortPoints,
                new RectF(0, 0, getViewParams("mask_layer").width,
                        getViewParams("mask_layer").height));

        // Adding in this order draws the background lowest and the sample layer highest, so the
        // sample image covers the photos and captions until it is hidden or replaced.
        contentLayout.addView(backgroundLayer, backgroundLayerParams);
        contentLayout.addView(photoLayer, photoLayerParams);
        contentLayout.addView(foregroundLayer, foregroundLayerParams);
        contentLayout.addView(captionLayer, captionLayerParams);
        contentLayout.addView(sampleLayer, sampleLayerParams);

        addView(loadingLayout, loadingLayoutParams);
        addView(contentLayout, contentLayoutParams);
        addView(backgroundView, backgroundViewParams);

        // Placeholders as in initByZOder; the actual views are created in internalRefresh and
        // addCaptionView.
        photoViews.clear();
        for (String name : this.photoNames) {
            photoViews.put(name, null);
        }

        captionViews.clear();
        for (String name : this.textNames) {
            captionViews.put(name, null);
        }

        internalRefresh();
    }

    /**
     * Get the ViewParams instance stored in viewParamsMap with the specified key
     *
     * @param key String, the key as defined when setting viewParams
     * @return ViewParams Instance
     */
    protected ViewParams getViewParams(String key) {
        // Returns null for a key that is not in the map; many callers dereference the result
        // directly.
        return viewParamsMap.get(key);
    }

    protected void setViewParams(ImageView imgView, ViewParams viewParams, Bitmap bp) {
        // This tag is overwritten by setViewParams(View, ViewParams) at the end, so the final tag
        // on imgView is imageUrl followed by tagSuffix.
        imgView.setTag(viewParams.imageUrl);
        imgView.setImageBitmap(bp);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setViewParams(imgView, viewParams);
    }

    /**
     * The bitmap goes to imgView, which fills its parent, while the slot's position and size are
     * applied to parent. imgView keeps the plain imageUrl tag, and parent gets imageUrl plus
     * tagSuffix.
     */
    protected void setViewParams(View parent, ImageView imgView, ViewParams viewParams, Bitmap bp) {
        imgView.setTag(viewParams.imageUrl);
        imgView.setImageBitmap(bp);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setViewParams(parent, viewParams);
    }

    protected void setViewParams(View view, ViewParams viewParams) {
        // Built by string concatenation, so a null part becomes the text "null"; imageUrl "a.png"
        // with a null tagSuffix gives the tag "a.pngnull".
        view.setTag(viewParams.imageUrl + viewParams.tagSuffix);
        // The cast assumes the view is either unattached, so its params are null, or sits in a
        // FrameLayout; the class-level LayoutParams name here resolves to
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(viewParams.width, viewParams.height);
        }

        // Applied on every call, so a cached view picks up changed geometry on each refresh.
        lp.width = viewParams.width;
        lp.height = viewParams.height;
        lp.leftMargin = viewParams.left;
        lp.topMargin = viewParams.top;
        view.setLayoutParams(lp);
    }

    /**
     * Hides the content and shows progress, then loads the overlay through ImageCacheManager at
     * the overlay slot's size. The container is rebuilt when the overlay arrives. The "overlay"
     * entry must be present.
     */
    protected void internalRefreshByZOrder() {
        if (listener != null) {
            listener.onLoadingStarted(this);
        }

        showProgress(true);
        final ViewParams overlay = getViewParams("overlay");
        contentLayout.setVisibility(View.INVISIBLE);
        ImageCacheManager.getInstance().loadImage(overlay.imageUrl,
                new com.nostra13.universalimageloader.core.assist.ImageSize(overlay.size.x, overlay.size.y),
                (imageUri, view, loadedBitmap) -> onZOrderOverlayLoaded(overlay, imageUri, view, loadedBitmap));
    }

    /**
     * Runs once the overlay bitmap has arrived. It shows the overlay, then decides whether the
     * sample image should cover the slots. It then rebuilds photoContainer in z-order, adds the
     * sample view on top, and reports completion.
     */
    private void onZOrderOverlayLoaded(ViewParams overlay, String imageUri, View view, Bitmap loadedBitmap) {
        setViewParams(backgroundView, overlay, loadedBitmap);
        ViewParams sample = getViewParams("sample");

        // The sample is shown only while no photo slot has an image URL and hideSample is false.
        // For a pure caption template isPhotoAdded is true, so the sample is skipped.
        if (!isPhotoAdded() && !templateFlags.hideSample) {
            contentLayout.setVisibility(View.INVISIBLE);
            if (sample != null && !TextUtils.isEmpty(sample.imageUrl)) {
                doLoadImage(sample.imageUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(sample.width, sample.height),
                        displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {
                                super.onLoadingStarted(arg0, arg1);
                                contentLayout.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
                                super.onLoadingFailed(arg0, arg1, arg2);
                                if (listener != null) {
                                    listener.onLoadingFailed(PCUView.this);
                                }
                                showProgress(false);
                                sampleImageView.setVisibility(View.GONE);
                                contentLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedBitmap) {
                                super.onLoadingComplete(imageUri, view, loadedBitmap);
                                showProgress(false);
                                sampleImageView.setVisibility(View.VISIBLE);
                                sampleImageView.setImageBitmap(loadedBitmap);
                                contentLayout.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                // With no sample URL there is nothing to wait for, so the progress view is hidden
                // and the content shown at once.
                showProgress(false);
                sampleImageView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        } else {
            contentLayout.setVisibility(View.VISIBLE);
        }

        // The container is emptied and refilled on every pass. Cached PNG and photo views are
        // re-added in the current zOrders order, which sets their drawing order.
        photoContainer.removeAllViews();
        for (int i = 0; i < zOrders.size(); i++) {
            String name = zOrders.get(i);
            // A name is matched against the PNG list first, then photos, then text; if it appears
            // in more than one list the first match wins, and a name in none of the lists is
            // skipped.
            if (pngNames.contains(name)) {//如果是pngView则添加pngView
                final ViewParams pngViewParams = getViewParams(name);
                ImageTouchView pngView = pngViews.get(name);
                // The PNG view is created and its image requested only the first time a name is
                // seen; later passes re-add the cached view without loading again.
                if (null == pngView) {
                    pngView = new ImageTouchView(context);
                    pngViews.put(name, pngView);
                    if (null != pngViewParams) {
                        final ImageTouchView loadingPngView = pngView;
                        ImageCacheManager.getInstance().loadImage(pngViewParams.imageUrl,
                                new com.nostra13.universalimageloader.core.assist.ImageSize(pngViewParams.size.x, pngViewParams.size.y),
                                (imageUri1, view1, bitmap) -> onImageLoaded(loadingPngView, pngViewParams, imageUri1, view1, bitmap));
                    }
                }
                photoContainer.addView(pngView);
            } else if (photoNames.contains(name)) {//如果是photoView则添加photoView
                final ViewParams photoViewParam = getViewParams(name);
                PCUPhotoView photoView = photoViews.get(name);
                if (photoView == null) {
                    photoView = new PCUPhotoView(context);
                    if (null != photoViewParam) {
                        // The photo view receives the slot's params and the sample params by
                        // reference. The listener below runs when its own photo finishes loading.
                        photoView.init(context, photoViewParam, sample, templateFlags,
                                new PCUPhotoView.PhotoLoadingListener() {
                                    @Override
                                    public void onPhotoLoadingStarted(PCUPhotoView v) {
                                    }

                                    @Override
                                    public void onPhotoLoadingComplete(PCUPhotoView v) {
                                        try {
                                            // post defers the caption recolour to a later message
                                            // on this view's queue, after the current callback has
                                            // returned and the new photo is in place.
                                            post(this::refreshCaption);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        final ImageTouchView imageTouchView = v.getImageTouchView();
                                        // The params are read again from the map at completion
                                        // time, so a linkedKey or freeEdit change made since init
                                        // is taken into account.
                                        final ViewParams v_photoViewParam = getViewParams(name);
                                        // Gestures are installed only when touch was enabled
                                        // before the load completed and the slot is not a locked
                                        // follower, meaning it has no linkedKey or has freeEdit
                                        // set.
                                        if (touchEnabled && (TextUtils.isEmpty(v_photoViewParam.linkedKey) || v_photoViewParam.freeEdit ) ) {
                                            imageTouchView.addTouchSupport();
                                            imageTouchView.enableGesture(true);
                                        }
                                        // A follower without freeEdit gets no click or change
                                        // listeners, so it can neither report clicks nor trigger
                                        // propagation to other slots.
                                        if (TextUtils.isEmpty(v_photoViewParam.linkedKey) || v_photoViewParam.freeEdit) {
                                            imageTouchView.setOnClickListener(view1 -> onPhotoClick(name, view1));
                                            imageTouchView.setImageOnClickListener(view1 -> onPhotoImageClick(name, view1));
                                            v.setPhotoChangedListener((view1, helper) -> onPhotoEdited(name, view1, helper));
                                        }
                                    }

                                    @Override
                                    public void onPhotoLoadingFailed(PCUPhotoView v) {
                                    }

                                    private void refreshCaption() {
                                        PCUView.this.refreshCaptionColor();
                                    }

                                    private void onPhotoClick(String imageName, View view) {
                                        if (listener != null) {
                                            listener.onClickPhoto(PCUView.this, imageName);
                                        }
                                    }

                                    private void onPhotoImageClick(String imageName, View view) {
                                        if (listener != null) {
                                            listener.onClickPhoto(PCUView.this, imageName);
                                        }
                                    }

                                    // name is the edited leader. Each photo slot whose linkedKey
                                    // equals name, and which is not freeEdit, takes the leader's
                                    // relative meta and is redrawn without a forced reload. Only
                                    // then is the listener told of the change. Every name in
                                    // photoNames needs an entry in viewParamsMap, since
                                    // tempViewParam is dereferenced.
                                    private void onPhotoEdited(String name, PCUPhotoView photoView, MDPhotoEditHelper instance) {
                                        for (String photoName : photoNames) {
                                            ViewParams tempViewParam = viewParamsMap.get(photoName);
                                            if( !TextUtils.isEmpty(tempViewParam.linkedKey) && TextUtils.equals(name, tempViewParam.linkedKey) && !tempViewParam.freeEdit)
                                            {
                                                tempViewParam.meta = instance.getRelativeMeta();
                                                PCUPhotoView tempPhotoView = photoViews.get(photoName);
                                                if(tempPhotoView != null)
                                                {
                                                    tempPhotoView.refreshPhoto(tempViewParam,false,null);
                                                }
                                            }
                                        }
                                        if (null != listener) {
                                            listener.onImageChanged(PCUView.this, name, instance);
                                        }
                                    }
                                });
                    }

                    photoViews.put(name, photoView);
                }

                // Geometry and rotation are applied on every pass, including to reused views, so
                // edited ViewParams take effect on the next refresh.
                setViewParams(photoView, photoViewParam);
                photoView.setPivotX(0);
                photoView.setPivotY(0);
                float rotation = getViewParams(name).rotation;
                photoView.setRotation(rotation);
                photoContainer.addView(photoView);
                if (isBindEnabled()) {
                    bindingHelper.addView(photoView, name);
                }

            } else if (textNames.contains(name)) {

                addCaptionView(photoContainer, name, sample);

            }
        }

        // Added after the slot loop, so the sample image draws above every slot in the container.
        photoContainer.addView(sampleImageView);
        setViewParams(sampleImageView, sample);

        if (isBindEnabled()) {
            ViewParams maskParam = getViewParams("mask_layer");
            bindingHelper.bind(this, photoContainer, template.getTemplateId(),
                    new Size(maskParam.width, maskParam.height));
            photoContainer.setNeedInterceptTouchEvent(true);
        }

        // Fires synchronously at the end of the build, before the PNG and photo loads started
        // above have finished.
        if (null != listener) {
            listener.onLoadingComplete(this);
        }
    }

    private void onImageLoaded(final ImageTouchView pngView, ViewParams pngViewParams, String imageUri, View view1, Bitmap bitmap) {
        // The PNG view receives the bitmap and the slot's geometry, and its tag becomes imageUrl
        // plus tagSuffix.
        setViewParams(pngView, pngViewParams, bitmap);
    }

    /**
     * Layered counterpart of internalRefreshByZOrder. It shows progress, hides the content and
     * loads the overlay; onOverlayLoaded does the rest.
     */
    protected void internalRefresh() {
        if (listener != null) {
            listener.onLoadingStarted(this);
        }
        showProgress(true);
        final ViewParams overlay = getViewParams("overlay");
        contentLayout.setVisibility(View.INVISIBLE);

        ImageCacheManager.getInstance().loadImage(overlay.imageUrl,
                new com.nostra13.universalimageloader.core.assist.ImageSize(overlay.size.x, overlay.size.y),
                (imageUri, view, loadedBitmap) -> onOverlayLoaded(overlay, imageUri, view, loadedBitmap));
    }

    /**
     * Runs once the overlay bitmap has arrived. It then loads either the sample or the mask image,
     * then the background and foreground, then rebuilds the photo and caption layers.
     */
    private void onOverlayLoaded(ViewParams overlay, String imageUri, View view, Bitmap loadedBitmap) {
        setViewParams(backgroundView, overlay, loadedBitmap);

        // Sample overlay until a photo is added, mask overlay afterwards
        String sampleParamName;

        // For example, with two photo slots that both have empty imageUrls and hideSample false,
        // the "sample" entry is loaded and content stays hidden until it arrives. Once either slot
        // has a URL, "mask_layer" is loaded instead and content is shown at once.
        if (!isPhotoAdded() && !templateFlags.hideSample) {
            contentLayout.setVisibility(View.INVISIBLE);
            sampleParamName = "sample";
        } else {
            sampleParamName = "mask_layer";
            contentLayout.setVisibility(View.VISIBLE);
        }

        // Sample (or mask) overlay
        final ViewParams sampleParam = getViewParams(sampleParamName);
        if (sampleParam != null && !TextUtils.isEmpty(sampleParam.imageUrl)) {
            doLoadImage(sampleParam.imageUrl,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(sampleParam.width, sampleParam.height), displayOptions,
                    new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            super.onLoadingStarted(arg0, arg1);
                            contentLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
                            super.onLoadingFailed(arg0, arg1, arg2);
                            if (listener != null) {
                                listener.onLoadingFailed(PCUView.this);
                            }
                            showProgress(false);
                            contentLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedBitmap) {
                            super.onLoadingComplete(imageUri, view, loadedBitmap);
                            showProgress(false);

                            // The bitmap goes into sampleImageView while the chosen entry's
                            // geometry positions sampleLayer, so the mask image also ends up in
                            // sampleImageView.
                            setViewParams(sampleLayer, sampleImageView, sampleParam, loadedBitmap);
                            contentLayout.setVisibility(View.VISIBLE);

                        }
                    });
        } else {
            // No URL for the chosen entry means nothing to wait for, so progress is hidden and the
            // content shown immediately.
            showProgress(false);
            contentLayout.setVisibility(View.VISIBLE);
        }

        // Background overlay
        final ViewParams backgroundParam = getViewParams("background");
        if (backgroundParam != null && !TextUtils.isEmpty(backgroundParam.imageUrl)) {

            ImageCacheManager.getInstance().loadImage(backgroundParam.imageUrl,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(overlay.size.x, overlay.size.y),
                    (imageUri1, view1, bitmap) -> onBackgroundLoaded(backgroundParam, imageUri1, view1, bitmap));
        } else {
            backgroundImage.setVisibility(View.GONE);
        }

        // Foreground overlay
        final ViewParams foregroundParam = getViewParams("foreground");
        if (foregroundParam != null && !TextUtils.isEmpty(foregroundParam.imageUrl)) {
            ImageCacheManager.getInstance().loadImage(foregroundParam.imageUrl,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(overlay.size.x, overlay.size.y),
                    (imageUri1, view1, bitmap) -> onForegroundLoaded(foregroundParam, imageUri1, view1, bitmap));
        } else {
            foregroundImage.setVisibility(View.GONE);
        }

        // The photo and caption layers take the sample's rectangle, so each slot's left and top
        // are offsets inside the sample area.
        final ViewParams sample = getViewParams("sample");
        setViewParams(photoLayer, sample);
        setViewParams(captionLayer, sample);

        // Photo layer
        if (!isPureCaptionTemplate()) {
            photoLayer.setVisibility(View.VISIBLE);
            photoLayer.removeAllViews();

            for (int i = 0; i < photoNames.size(); i++) {
                String photoName = photoNames.get(i);

                final ViewParams photoViewParam = getViewParams(photoNames.get(i));
                // Captured for the completion check below: with three photo slots, only the
                // callback for index 2 reports onLoadingComplete.
                final int index = i;
                PCUPhotoView photoView = photoViews.get(photoName);

                if (photoView == null) {
                    photoView = new PCUPhotoView(context);

                    // Without params the view is created but never initialised; it is still cached
                    // under the name.
                    if (null != getViewParams(photoName)) {

                        photoView.init(context, photoViewParam, sample, templateFlags,
                                new PCUPhotoView.PhotoLoadingListener() {
                                    @Override
                                    public void onPhotoLoadingStarted(PCUPhotoView v) {

                                    }

                                    @Override
                                    public void onPhotoLoadingComplete(PCUPhotoView v) {
                                        try {
                                            post(this::refreshCaption);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        final ImageTouchView imageTouchView = v.getImageTouchView();
                                        final ViewParams v_photoViewParam = getViewParams(photoName);
                                        if (touchEnabled && (TextUtils.isEmpty(v_photoViewParam.linkedKey) || v_photoViewParam.freeEdit ) ) {
                                            imageTouchView.addTouchSupport();
                                            imageTouchView.enableGesture(true);
                                        }
                                        if (TextUtils.isEmpty(v_photoViewParam.linkedKey) || v_photoViewParam.freeEdit) {
                                            imageTouchView.setOnClickListener(view -> onPhotoClick(photoName, view));
                                            imageTouchView.setImageOnClickListener(view -> onPhotoImageClick(photoName, view));
                                            v.setPhotoChangedListener((view, helper) -> onPhotoEdited(photoName, view, helper));
                                        }
                                        // Completion is reported from the callback of the last
                                        // slot in the list, whether that slot's load succeeds or
                                        // fails.
                                        if (index == photoNames.size() - 1) {
                                            if (null != listener) {
                                                listener.onLoadingComplete(PCUView.this);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onPhotoLoadingFailed(PCUPhotoView v) {
                                        // A failed load of the last slot still counts as
                                        // completion, so listeners are not left waiting.
                                        if (index == photoNames.size() - 1) {
                                            if (null != listener) {
                                                listener.onLoadingComplete(PCUView.this);
                                            }
                                        }
                                    }

                                    private void refreshCaption() {
                                        PCUView.this.refreshCaptionColor();
                                    }

                                    private void onPhotoClick(String name, View view) {
                                        if (listener != null) {
                                            listener.onClickPhoto(PCUView.this, name);
                                        }
                                    }

                                    private void onPhotoImageClick(String name, View view) {
                                        if (listener != null) {
                                            listener.onClickPhoto(PCUView.this, name);
                                        }
                                    }

                                    // Propagation works as in the z-order path. Follower params
                                    // are changed in place, so the new meta survives later
                                    // refreshes too.
                                    private void onPhotoEdited(String name, PCUPhotoView photoView, MDPhotoEditHelper instance) {
                                        for (String photoName : photoNames) {
                                            ViewParams tempViewParam = viewParamsMap.get(photoName);
                                            if( !TextUtils.isEmpty(tempViewParam.linkedKey) && TextUtils.equals(name, tempViewParam.linkedKey) && !tempViewParam.freeEdit)
                                            {
                                                tempViewParam.meta = instance.getRelativeMeta();
                                                PCUPhotoView tempPhotoView = photoViews.get(photoName);
                                                if(tempPhotoView != null)
                                                {
                                                    tempPhotoView.refreshPhoto(tempViewParam,false,null);
                                                }
                                            }
                                        }
                                        if (null != listener) {
                                            listener.onImageChanged(PCUView.this, name, instance);
                                        }
                                    }
                                });

                    }
                    photoViews.put(photoName, photoView);
                }

                setViewParams(photoView, photoViewParam);
                photoView.setPivotX(0);
                photoView.setPivotY(0);
                float rotation = getViewParams(photoName).rotation;
                photoView.setRotation(rotation);
                photoLayer.addView(photoView);
                if (isBindEnabled()) {
                    bindingHelper.addView(photoView, photoName);
                }
            }

            if (isBindEnabled() && template != null) {
                ViewParams maskParam = getViewParams("mask_layer");
                bindingHelper.bind(this, photoLayer, template.getTemplateId(),
                        new Size(maskParam.width, maskParam.height));
                photoLayer.setNeedInterceptTouchEvent(true);
            }
        } else {
            photoLayer.setVisibility(View.INVISIBLE);
            if (null != listener) {
                listener.onLoadingComplete(this);
            }
        }

        // Caption views are built again on every refresh: removeAllViews drops the old ones and
        // addCaptionView replaces the map entries.
        if (textNames != null && textNames.size() > 0) {
            captionLayer.setVisibility(View.VISIBLE);
            captionLayer.removeAllViews();

            for (int i = 0; i < textNames.size(); i++) {
                String textName = textNames.get(i);
                addCaptionView(captionLayer, textName, sample);
            }
        } else {
            captionLayer.setVisibility(View.INVISIBLE);
        }
    }

    private void onBackgroundLoaded(ViewParams backgroundParam, String imageUri, View view, Bitmap bitmap) {
        // Set VISIBLE again, because an earlier refresh with no background URL may have hidden it.
        backgroundImage.setVisibility(View.VISIBLE);
        setViewParams(backgroundLayer, backgroundImage, backgroundParam, bitmap);
    }

    private void onForegroundLoaded(ViewParams foregroundParam, String imageUri, View view, Bitmap bitmap) {
        foregroundImage.setVisibility(View.VISIBLE);
        setViewParams(foregroundLayer, foregroundImage, foregroundParam, bitmap);
    }

    /**
     * Returns null and stores nothing while the map is empty, which is the case before init
     * supplies one. An unknown key stores the caller's object itself. For a known key the stored
     * object is merged in place via ViewParams.mapData and returned.
     */
    public ViewParams mapViewParamsMapData(String key, ViewParams viewParams) {
        if (viewParamsMap.isEmpty()) {
            return null;
        }
        ViewParams target = viewParamsMap.get(key);
        if (null == target) {
            viewParamsMap.put(key, viewParams);
            return viewParams;
        } else {
            ViewParams tempViewParams = ViewParams.mapData(target, viewParams);
            viewParamsMap.put(key, tempViewParams);
            return tempViewParams;
        }
    }

    /**
     * Swaps the foreground image on the layered build. The same URL is a no-op. An empty URL is
     * stored and the foreground hidden. Otherwise the image is loaded at the overlay's size, and
     * the "overlay" entry must exist. It uses foregroundImage and foregroundLayer, which only init
     * creates.
     */
    public void refreshForeground(String foregroundUrl) {
        if (viewParamsMap.isEmpty()) {
            return;
        }

        final ViewParams foregroundParam = getViewParams("foreground");
        if (foregroundParam != null) {
            if (TextUtils.equals(foregroundParam.imageUrl, foregroundUrl)) {
                return;
            }

            // The URL is stored before the load starts, so a second call with the same URL returns
            // early even if the first load has not finished.
            foregroundParam.imageUrl = foregroundUrl;
            if (!TextUtils.isEmpty(foregroundParam.imageUrl)) {
                ImageCacheManager.getInstance().loadImage(foregroundParam.imageUrl,
                        new com.nostra13.universalimageloader.core.assist.ImageSize(getViewParams("overlay").size.x, getViewParams("overlay").size.y),
                        (imageUri1, view1, bitmap) -> onForegroundRefreshed(foregroundParam, imageUri1, view1, bitmap));
            } else {
                foregroundImage.setVisibility(View.GONE);
            }
        }

    }

    private void onForegroundRefreshed(ViewParams foregroundParam, String imageUri, View view, Bitmap bitmap) {
        // Made visible again in case an earlier empty URL hid it.
        foregroundImage.setVisibility(View.VISIBLE);
        setViewParams(foregroundLayer, foregroundImage, foregroundParam, bitmap);
    }

    /**
     * Reloads the named photo slot with new params and copies imageUrl, photoPath and meta to
     * every follower linked to it that is not freeEdit. Nothing happens, followers included, when
     * no view exists yet under that name.
     */
    public void refreshPhoto(String name, final ViewParams view, boolean forceRefresh, PCUPhotoView.PhotoLoadingListener listener) {
        final PCUPhotoView photoView = photoViews.get(name);
        if (photoView == null) {
            return;
        }

        // The caller's listener is attached only to the named slot; followers are refreshed with a
        // null listener, so the caller hears about the leader's load alone.
        photoView.refreshPhoto(view, forceRefresh, listener);

        for (String photoName : photoNames) {
            ViewParams tempViewParam = viewParamsMap.get(photoName);
            // For example, if slot "b" has linkedKey "a" and freeEdit false, then
            // refreshPhoto("a", …) also gives "b" the new image, path and meta, using the same
            // forceRefresh value.
            if( !TextUtils.isEmpty(tempViewParam.linkedKey) && TextUtils.equals(name, tempViewParam.linkedKey) && !tempViewParam.freeEdit)
            {
                tempViewParam.imageUrl = view.imageUrl;
                tempViewParam.photoPath = view.photoPath;
                tempViewParam.meta = view.meta;
                PCUPhotoView tempPhotoView = photoViews.get(photoName);
                if(tempPhotoView != null)
                {
                    tempPhotoView.refreshPhoto(tempViewParam,forceRefresh,null);
                }
            }
        }
    }

    @Deprecated
    public void setItem(DynamicItem dynamicItem) {
        // Resolves the template and layout from the shared DynamicProductConfig by the item's ids.
        // It must be called before init or initByZOder, because captions are built during that
        // refresh and skipped while layout is null.
        this.dynamicItem = dynamicItem;
        template = DynamicProductConfig.getInstance().getTemplate(dynamicItem.getTemplateId());
        layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(),
                dynamicItem.getLayoutId());
    }

    /**
     * Passed to every caption view in addCaptionView, so it must be set before the refresh that
     * builds the captions.
     */
    String editSlotName = null;

    public void setEditSlotName(String editSlotName) {
        this.editSlotName = editSlotName;
    }

    /**
     * Adds one caption view only when the item has a caption and the layout has a slot for that
     * name; otherwise the name keeps its null map entry. The view is sized to the sample area and
     * added at offset (0, 0) of rootView.
     */
    private void addCaptionView(ViewGroup rootView, String captionSlotName, ViewParams sample) {
        if (layout == null) {
            return;
        }

        final DynamicCaption caption = dynamicItem.getCaption(captionSlotName);
        CaptionSlot captionSlot = layout.getCaptionSlot(captionSlotName);
        if (caption != null && captionSlot != null) {
            PCUTextView captionView = new PCUTextView(getContext());
            captionView.width = sample.width;
            captionView.height = sample.height;
            captionView.editable = captionSlot.visible && templateFlags.captionEditable;
            captionView.init(caption, captionSlot, editSlotName);
            captionView.initTextActionListener(new TextTouchView.ClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onClickCaption(PCUView.this, caption.getSlotName());
                    }
                }

                @Override
                public void onClickCompoundDrawable(View v) {
                }
            }, new TextTouchView.TouchBoundsListener() {
                @Override
                public void onTouchedRectBounds() {
                    // The vibrator is looked up once and cached, then gives a 50 ms pulse each
                    // time the caption's touch reaches its rectangle bounds.
                    if (vibrator == null) {
                        vibrator = (Vibrator) getContext().getSystemService(
                                Context.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(50);
                }
            });
            rootView.addView(captionView,
                    new FrameLayout.LayoutParams(sample.width, sample.height));
            captionViews.put(captionSlotName, captionView);
        }
    }

    public void setRefreshCaptionColorCallBack(CaptionColorCallback captionColorCallback) {
        this.captionColorCallback = captionColorCallback;
    }

    /**
     * Recomputes each caption's colour from what lies under it and pushes it to the caption and to
     * the callback. Any exception is caught and printed, so a failed snapshot leaves the colours
     * unchanged instead of crashing a photo-load callback.
     */
    public void refreshCaptionColor() {
        try {
            if (layout == null) {
                return;
            }

            if (captionViews.size() > 0) {
                for (PCUTextView textView : captionViews.values()) {
                    // Null entries are names whose caption view was never created in
                    // addCaptionView.
                    if (textView != null) {
                        int selectedColor = getCaptionFontColor(textView.getDynamicCaption());
                        textView.setCaptionColor(selectedColor);
                        if (captionColorCallback != null) {
                            captionColorCallback.onCaptionColorRefresh(selectedColor);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * return color for caption
     */
    public int getCaptionFontColor(DynamicCaption caption) {
        // An explicit hex colour on the caption always wins; the image sampling below runs only
        // when the caption has none.
        String captionFontColor = caption.getColor();
        Background background = layout.getBackground(dynamicItem.getBackgroundId());
        if (!TextUtils.isEmpty(captionFontColor)) {
            return CommonUtils.colorWithHexString(captionFontColor);
        }

        int selectedColor = getCaptionColorOnImage(caption);
        // The colour measured on the image is kept if it is in the configured palette. Otherwise a
        // black or white reading falls back to the background's default text colour or the first
        // palette colour. Any other reading takes the first palette entry that is neither black
        // nor white, and white if there is none.
        int[] colors = DynamicProductConfig.getInstance().getColors();

        for (int i = 0; i < colors.length; i++) {
            if (selectedColor == colors[i]) {
                return selectedColor;
            }
        }

        // Reached only when the reading is not in the palette. For example, palette {BLACK, WHITE,
        // RED} with a WHITE reading returns WHITE in the loop above. With palette {RED, BLUE}, a
        // WHITE reading returns the background default or RED here.
        if (selectedColor == Color.BLACK || selectedColor == Color.WHITE) {
            if (background != null && !TextUtils.isEmpty(background.defaultTextColor)) {
                return CommonUtils.colorWithHexString(background.defaultTextColor);
            }

            return colors[0];
        }

        // For example, palette {BLACK, RED, BLUE} with a measured GREEN returns RED, the first
        // entry that is neither black nor white.
        for (int i = 0; i < colors.length; i++) {
            // return non-black and non-white color
            if (colors[i] != Color.BLACK && colors[i] != Color.WHITE) {
                return colors[i];
            }
        }

        return Color.WHITE;
    }

    /**
     * return color on the bitmap of background and photos for this caption
     */
    private int getCaptionColorOnImage(DynamicCaption caption) {
        // Snapshots the layered photo layer when it exists, otherwise the z-order container, so
        // the sampled pixels include whatever those views currently show.
        Bitmap bitmap = null;
        if (photoLayer != null) {
            bitmap = com.zalrolix.fplib.tools.ViewSnapshot.getSnapshotOfView(photoLayer);
        } else {
            bitmap = com.zalrolix.fplib.tools.ViewSnapshot.getSnapshotOfView(photoContainer);
        }
        Rect rect = new Rect();
        View snapshotSource = photoLayer != null ? photoLayer : photoContainer;
        int width = snapshotSource.getMeasuredWidth();
        int height = snapshotSource.getMeasuredHeight();
        // Caption coordinates are fractions of the measured size. For example, width 600, height
        // 400, x 0.1, y 0.25, w 0.5, h 0.2 gives the rectangle (60, 100, 360, 180).
        rect.set((int) (width * caption.getX()), (int) (height * caption.getY()),
                (int) (width * (caption.getX() + caption.getW())),
                (int) (height * (caption.getY() + caption.getH())));

        return CommonUtils.getTextColorOnImage(bitmap, rect);
    }

    /**
     * Returning false drops the whole gesture for this view and its slots when touch is disabled,
     * leaving the event to the parent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * When interceptTouch is true, child slot views receive a cancel and this view's own
     * onTouchEvent receives the stream.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouch;
    }

    /**
     * Only changes dispatch at once. Gestures on photo slots are installed when their photos
     * finish loading, so enabling touch after that does not add gestures to slots that are already
     * loaded.
     */
    public void enableTouch(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * A pure caption template counts as having photos, so it never shows the sample. Otherwise one
     * photo slot with a non-empty imageUrl is enough, and slots without params are skipped.
     */
    public boolean isPhotoAdded() {
        if (isPureCaptionTemplate()) {
            return true;
        }

        for (String photoName : photoNames) {
            ViewParams params = viewParamsMap.get(photoName);
            if (params != null && !TextUtils.isEmpty(params.imageUrl)) {
                return true;
            }
        }

        return false;
    }

    public boolean isPureCaptionTemplate() {
        // True when there are no photo slot names at all, regardless of how many captions exist.
        return photoNames.isEmpty();
    }

    protected void doLoadImage(final String uri, final com.nostra13.universalimageloader.core.assist.ImageSize size,
                               final DisplayImageOptions options, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        // An empty URI is logged and dropped without calling the listener, which is why callers
        // check the URL first and handle the empty case themselves.
        if (TextUtils.isEmpty(uri)) {
            Logger.e(TAG, "doLoadImage--->uri==null!");
            return;
        }
        // A NonViewAware target decodes to the given size with crop scaling but attaches the
        // bitmap to no view; the result is delivered only through the listener.
        com.nostra13.universalimageloader.core.imageaware.NonViewAware displayTarget = new com.nostra13.universalimageloader.core.imageaware.NonViewAware(size, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(uri, displayTarget, options, listener);
    }

    public void showProgress(boolean show) {
        // Uses loadingLayout, which exists only after init or initByZOder.
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setInterceptTouchEvent(boolean intercept) {
        this.interceptTouch = intercept;
    }

    private boolean isBindEnabled() {
        return false;
    }

    /**
     * These getters return the internal collections themselves, so changes made by a caller
     * directly affect the cached views and z-order used by later refreshes.
     */
    public List<String> getZorders() {
        return zOrders;
    }

    public HashMap<String, ImageTouchView> getPngViewMap() {
        return pngViews;
    }

    public HashMap<String, PCUPhotoView> getPhotoViewMap() {
        return photoViews;
    }

    public HashMap<String, PCUTextView> getCaptionMap() {
        return captionViews;
    }

}

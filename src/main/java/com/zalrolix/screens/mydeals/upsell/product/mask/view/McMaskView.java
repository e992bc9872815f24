/*
 * Renders a mask product preview as stacked layers (a back frame image, a front background image,
 * one touchable photo view per template photo slot with a low-resolution warning icon, and a
 * movable caption) and reports photo-slot and caption taps through MaskViewCallback. updateData
 * stores the mode, item and template, then by mask type clears the views and starts loads whose
 * images are decoded on a worker thread and applied on the main thread through mainHandler. A
 * generation counter, photoLoadId, is bumped by clearViews so photo results from an older load are
 * dropped. Caption placement lives in the shared MaskCaption: setCaptionModel seeds its max area
 * and rect, getTouchTextParams refits it once, and updateCaption re-lays it out as text changes.
 * Every size and margin is scaled from the public maskWidth and maskHeight, which are read at load
 * and layout time.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.R;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.TextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskColorBg;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.TextTouchView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Besides the layers inflated from layout_mask_pattern, the warning layouts, the caption max-rect
 * border and the caption container are added directly to this FrameLayout, so they sit above the
 * inflated layers.
 */
public class McMaskView extends FrameLayout {
    /**
     * Mode stored by updateData: 1 and 5 show only the front image, 2, 3 and 6 add photo slots
     * over a mask, 4 loads a foreground and background pair; any other value leaves the views
     * untouched.
     */
    private int maskType;
    private MaskItem maskItem;
    private MaskTemplate maskTemplate;
    private MaskViewCallback callBack;

    /**
     * Mask size in pixels; slot rects, caption areas and warning containers are fractions of
     * these, and the worker threads read them for the decode target size, so they must be set
     * before updateData.
     */
    public int maskWidth, maskHeight;
    /**
     * Either the item's default caption itself or a copy of it when copyCaptionOnEdit is set; see
     * setCaptionModel.
     */
    public MaskCaption maskCaption;
    /**
     * Assigned in setupCaption from the template; supplies the caption offset, spacing, line
     * spacing and fallback colour used by the layout methods.
     */
    public CaptionSlot defaultCaptionSlot;
    /**
     * Full-size container created once in setupCaption; it holds only captionView and is emptied
     * and refilled on each setup.
     */
    protected FrameLayout captionContainer;
    protected TextTouchView captionView;
    /**
     * Border showing the caption's max area; exists only in edit mode and is faded in and out
     * around caption gestures.
     */
    protected LinearLayout captionMaxRectLayout;

    private ImageView backFrameView;
    private FrameLayout frontBgLayout;
    private ImageView frontBgView;
    private FrameLayout maskLayout;
    private FrameLayout photoLayout;

    private ProgressBar progressBar;
    /**
     * Main-looper handler through which every worker-thread result is applied;
     * onDetachedFromWindow clears whatever is queued on it at that moment.
     */
    private Handler mainHandler;
    private Vibrator vibrator;
    /**
     * Created once and reused, so a pending hide can be removed with removeCallbacks before a new
     * one is scheduled.
     */
    private Runnable hideCaptionRunnable;
    /**
     * Load generation: clearViews increments it, and a photo result is applied only if the value
     * captured at load start still matches.
     */
    private int photoLoadId;

    /**
     * Memory and disk cached, scaled exactly to the requested size; used for front images and for
     * photos that are not from a Local source.
     */
    protected final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()//
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)//
            .bitmapConfig(Bitmap.Config.ARGB_8888)//
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
            .build();

    /**
     * Same decoding as displayOptions but never written to disk cache; chosen for photos whose
     * cart item source is Local.
     */
    protected final DisplayImageOptions displayOptionsNoDisk = new DisplayImageOptions.Builder()//
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)//
            .bitmapConfig(Bitmap.Config.ARGB_8888)//
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
            .build();

    /**
     * NONE_SAFE scaling without disk caching; used only for the back frame image in
     * loadMaskAndPhotos.
     */
    protected final DisplayImageOptions displayOptionsNoScale = new DisplayImageOptions.Builder()//
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)//
            .bitmapConfig(Bitmap.Config.ARGB_8888)//
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
            .build();

    // photo views and low-resolution warning layouts, keyed by photo slot name
    protected HashMap<String, ImageTouchView> photoViews;
    protected HashMap<String, FrameLayout> warningLayouts;
    // true when the view is neither read-only nor editing a copy of the caption
    protected boolean isEditMode = false;
    // when set, the caption is edited on a copy and shown with a border
    public boolean copyCaptionOnEdit = false;

    /**
     * When false, dispatchTouchEvent returns false for every event and addPhotoViews skips adding
     * gesture support.
     */
    public boolean touchEnabled = true;
    /**
     * When false, setWarningVisible hides every warning layout whatever the resolution check says.
     */
    public boolean showWarnings = true;
    /**
     * Read-only shows the real foreground or template sample instead of add-photo placeholders and
     * ignores caption clicks; it also decides isEditMode in updateData.
     */
    public boolean isReadOnly = false;

    public McMaskView(Context context) {
        this(context, null);
    }

    /**
     * The handler and both maps are created before inflation, so they exist for every later call;
     * the layered child views are then looked up in initViews.
     */
    public McMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainHandler = new Handler(Looper.getMainLooper());
        photoViews = new HashMap<>();
        warningLayouts = new HashMap<>();
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the layout's children become direct children of this view and
        // findViewById below finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_mask_pattern, this, true);

        backFrameView = (ImageView) findViewById(R.id.ivBackFrame);
        frontBgLayout = (FrameLayout) findViewById(R.id.flFrontBg);
        frontBgView = (ImageView) findViewById(R.id.ivFrontBg);
        maskLayout = (FrameLayout) findViewById(R.id.flMask);
        photoLayout = (FrameLayout) findViewById(R.id.flPhoto);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * isEditMode is recomputed on each call from the current flags, so isReadOnly and
     * copyCaptionOnEdit must be set beforehand. The fields are stored even when the context or
     * template is null, so the getters reflect the latest call although nothing is drawn.
     */
    public void updateData(int mode, MaskItem maskItem, MaskTemplate maskTemplate) {
        this.maskType = mode;
        this.maskItem = maskItem;
        this.maskTemplate = maskTemplate;
        this.isEditMode = !isReadOnly && !copyCaptionOnEdit;

        if (getContext() == null) {
            return;
        }
        if (maskTemplate == null) {
            return;
        }
        // Each handled branch first calls clearViews so leftovers from a previous mode and pending
        // photo results are discarded; a caption is only set up when an item is present.
        switch (maskType) {
            case 1:
            case 5:
                clearViews();
                loadFrontBackground();
                if (maskItem != null) {
                    setupCaption();
                }
                break;
            case 2:
            case 3:
            case 6:
                clearViews();
                addPhotoViews();
                loadMaskAndPhotos();
                if (maskItem != null) {
                    setupCaption();
                }
                break;
            case 4:
                clearViews();
                loadBackgroundImages();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the foreground and background images (mask type 4)
     */
    private void loadBackgroundImages() {
        // The spinner stays visible until the worker posts both images back.
        progressBar.setVisibility(View.VISIBLE);

        final String frontSource, backSource;
        // A colour background on the item supplies both images; without one the template's sample
        // URL becomes the front and its mask layer the back.
        if (maskItem != null && maskItem.getMaskColorBg() != null) {
            frontSource = maskItem.getMaskColorBg().foreground;
            backSource = maskItem.getMaskColorBg().background;
        } else {
            frontSource = maskTemplate.getSampleUrl();
            backSource = maskTemplate.getMaskLayer();
        }

        // With no item the front layer is shown; with an item it is shown only in read-only mode
        // while the caption is untouched, empty and the slot has no default text, and otherwise
        // the caption is built instead.
        if (maskItem == null) {
            frontBgLayout.setVisibility(View.VISIBLE);
        } else {
            MaskCaption caption = maskItem.getDefaultCaption();
            CaptionSlot captionSlot = maskTemplate.getDefaultCaptionSlot();
            if (isReadOnly && caption.isInitial() && TextUtils.isEmpty(caption.getContent())
                    && TextUtils.isEmpty(captionSlot.defaultText)) {
                frontBgLayout.setVisibility(View.VISIBLE);
            } else {
                frontBgLayout.setVisibility(View.GONE);
                setupCaption();
            }
        }

        // A fresh cached pool runs each load; both images decode synchronously to a square of the
        // smaller mask side (a 600 by 800 mask decodes to 600 by 600 bounds) and are posted back
        // together.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int maxSize = Math.min(maskHeight, maskWidth);
                final Bitmap frontBgBitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(frontSource, new ImageSize(maxSize, maxSize), displayOptions);
                final Bitmap backBgBitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(backSource, new ImageSize(maxSize, maxSize), displayOptions);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(GONE);
                        frontBgView.setImageBitmap(frontBgBitmap);
                        backFrameView.setImageBitmap(backBgBitmap);
                        // The front layer becomes clickable only after the images arrive, and this
                        // listener forwards the tap without checking isReadOnly.
                        frontBgLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (callBack != null) {
                                    callBack.userClickCaption();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Incrementing photoLoadId first makes photo posts queued by earlier loads no-ops. Warning
     * layouts are only hidden, not removed, so they stay attached and keyed by slot name for reuse
     * by addWarningIcon.
     */
    private void clearViews() {
        photoLoadId++;
        frontBgView.setImageBitmap(null);
        backFrameView.setImageBitmap(null);
        if (photoLayout != null) {
            photoLayout.removeAllViews();
            photoLayout.setVisibility(GONE);
        }
        photoViews.clear();
        hideWarnings();
    }

    /**
     * Front sizes are reset to the full mask first because setPhotoBitmap may have shrunk them to
     * a slot size and an 80dp icon.
     */
    private void loadFrontBackground() {
        resetFrontSize();
        final String frontSourceUrl;
        if (this.maskItem != null && this.maskItem.getMaskColorBg() != null) {
            frontSourceUrl = this.maskItem.getMaskColorBg().foreground;
        } else {
            frontSourceUrl = maskTemplate.getSampleUrl();
        }

        progressBar.setVisibility(VISIBLE);
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int maxSize = Math.min(maskHeight, maskWidth);
                final Bitmap bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(frontSourceUrl, new ImageSize(
                        maxSize, maxSize), displayOptions);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(GONE);
                        frontBgLayout.setVisibility(View.VISIBLE);
                        frontBgView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Photo slot views must already exist from addPhotoViews, because each loaded result is looked
     * up in photoViews by slot name.
     */
    private void loadMaskAndPhotos() {
        progressBar.setVisibility(View.VISIBLE);
        if (photoLayout != null) {
            photoLayout.setVisibility(View.VISIBLE);
        }

        final String frontSource, backSource;

        // In edit mode the front image becomes a placeholder drawable (add-photo for types 2 and
        // 6, add-logo otherwise) and the front layer is hidden; in read-only mode the real
        // foreground or sample URL is used.
        if (maskItem != null && maskItem.getMaskColorBg() != null) {
            if (isReadOnly) {
                frontSource = maskItem.getMaskColorBg().foreground;
            } else {
                switch (maskType) {
                    case 2:
                    case 6:
                        frontSource = "drawable://" + R.drawable.mask_add_photo;
                        break;
                    default:
                        frontSource = "drawable://" + R.drawable.mask_add_logo;
                        break;
                }
                frontBgLayout.setVisibility(View.GONE);
            }
            backSource = maskItem.getMaskColorBg().background;
        } else {
            if (isReadOnly) {
                frontSource = maskTemplate.getSampleUrl();
            } else {
                switch (maskType) {
                    case 2:
                    case 6:
                        frontSource = "drawable://" + R.drawable.mask_add_photo;
                        break;
                    default:
                        frontSource = "drawable://" + R.drawable.mask_add_logo;
                        break;
                }
                frontBgLayout.setVisibility(View.GONE);
            }

            backSource = maskTemplate.getMaskLayer();
        }
        // A read-only type 3 mask without an added photo hides the photo layer entirely.
        if (isReadOnly && maskType == 3) {
            if (maskItem == null || !maskItem.hasPhotoAdded()) {
                photoLayout.setVisibility(GONE);
            }
        }

        // Values captured here belong to this call; the first main-thread block below reads the
        // live maskTemplate and maskItem fields instead.
        final int size = Math.min(maskHeight, maskWidth);
        final int loadId = photoLoadId;
        final MaskTemplate loadTemplate = maskTemplate;
        final MaskItem loadItem = maskItem;
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The back image is bounded by the view's width and height as read on the worker
                // thread, decoded without downscaling.
                final Bitmap backBgBitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(backSource, new ImageSize(
                        McMaskView.this.getWidth(), McMaskView.this.getHeight()), displayOptionsNoScale);
                final Bitmap frontBgBitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(frontSource, new ImageSize(
                        size, size), displayOptions);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without photo slots the spinner ends here; otherwise it stays until
                        // setPhotoBitmap runs. Type 3 puts photos above the front layer, other
                        // types the reverse, and the front layer is hidden once a photo exists.
                        if (!maskTemplate.hasPhotoSlot()) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            if (maskType == 3) {
                                photoLayout.bringToFront();
                            } else {
                                frontBgLayout.bringToFront();
                            }
                            if (maskItem != null && maskItem.hasPhotoAdded()) {
                                frontBgLayout.setVisibility(View.GONE);
                                photoLayout.setVisibility(View.VISIBLE);
                            } else {
                                frontBgLayout.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
                            }
                        }
                        backFrameView.setImageBitmap(backBgBitmap);
                        frontBgView.setImageBitmap(frontBgBitmap);
                    }
                });

                // mask loaded, now load photos
                for (final PhotoSlot slot : loadTemplate.getPhotoSlots()) {
                    final String photoSlotName = slot.name;
                    final MDCartItem clipArtPack = (loadItem != null) ? loadItem.getCartItem(photoSlotName) : null;
                    DisplayImageOptions options = displayOptions;
                    if (clipArtPack != null && clipArtPack.getSource() == Source.Local) {
                        options = displayOptionsNoDisk;
                    }
                    String uri = null;
                    if (clipArtPack != null) {
                        if (clipArtPack.getSource() == Source.Local) {
                            uri = clipArtPack.getUri();
                        } else {
                            uri = clipArtPack.getPreview();
                        }
                    }
                    Bitmap bitmap = null;
                    if (uri != null) {
                        bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(uri, new ImageSize(size, size), options);
                    }
                    final Bitmap loadedBitmap = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips results from a load superseded by clearViews.
                            if (loadId == photoLoadId) {
                                setPhotoBitmap(photoSlotName, loadedBitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Called once per slot on the main thread; hides the spinner on the first photo result.
     */
    private void setPhotoBitmap(String photoSlotName, Bitmap bitmap) {
        progressBar.setVisibility(GONE);
        ImageTouchView photoView = photoViews.get(photoSlotName);

        // With a bitmap, the existing helper is first refreshed from the saved edit info, then
        // resetImageTouchView installs a new helper sized to the slot; the white background is set
        // on this view, not on the photo view.
        if (bitmap != null) {
            photoView.setScaleType(ImageView.ScaleType.MATRIX);
            resetImageTouchViewEditHelper(photoSlotName, photoView);
            setBackgroundResource(android.R.color.white);
            photoView.setCustomPhotoViewMode(CustomPhotoView.Mode.FRAME_MODE);
            resetImageTouchView(photoSlotName, photoView, bitmap);
        } else {
            if (photoView != null) {
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Placeholder choice: types 2 and 6 get add_image_48dp for multi-slot templates
                // and mask_add_photo otherwise; all other types get mask_add_logo.
                switch (maskType) {
                    case 2:
                    case 6:
                        if (maskTemplate.isMultiPhotoSlot()) {
                            photoView.setImageResource(R.drawable.add_image_48dp);
                        } else {
                            photoView.setImageResource(R.drawable.mask_add_photo);
                        }
                        break;
                    default:
                        photoView.setImageResource(R.drawable.mask_add_logo);
                        break;
                }
            }

            FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams) frontBgView.getLayoutParams();
            FrameLayout.LayoutParams frontParams = (FrameLayout.LayoutParams) frontBgLayout.getLayoutParams();

            // Read-only keeps the front layer at mask size; in edit mode it shrinks to the slot (a
            // 0.5 wide slot on a 600 px mask gives 300 px) and the front image to an 80dp square,
            // and types 2 and 6 lift the back frame above it.
            if (isReadOnly) {
                frontParams.width = maskWidth;
                frontParams.height = maskHeight;
                backParams.width = maskWidth;
                backParams.height = maskHeight;
            } else {
                if (maskType == 2 || maskType == 6) {
                    backFrameView.bringToFront();
                }
                final PhotoSlot ps = maskTemplate.getPhotoSlot(photoSlotName);
                frontParams.width = (int) (maskWidth * ps.width);
                frontParams.height = (int) (maskHeight * ps.height);
                backParams.width = CommonUtils.dipToPixels(AppConfig.getApplication(), 80f);
                backParams.height = CommonUtils.dipToPixels(AppConfig.getApplication(), 80f);
            }
        }

        // The click listener is reinstalled for every result; for single-slot templates the
        // warning container is raised above the photo so it stays visible.
        initPhotoViewClickListener(photoSlotName, photoView);
        if (maskTemplate.isSinglePhotoSlot()) {
            FrameLayout warningLayout = warningLayouts.get(photoSlotName);
            if (warningLayout != null) {
                warningLayout.bringToFront();
            }
        }
    }

    /**
     * Restores front layer and front image to the full mask size by editing their existing layout
     * params in place.
     */
    private void resetFrontSize() {
        FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams) frontBgView.getLayoutParams();
        FrameLayout.LayoutParams frontParams = (FrameLayout.LayoutParams) frontBgLayout.getLayoutParams();
        frontParams.width = maskWidth;
        frontParams.height = maskHeight;
        backParams.width = maskWidth;
        backParams.height = maskHeight;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null removes every callback and message queued on mainHandler, so pending image
        // results are not applied to a detached view.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** ------------ Photos -------------- **/
    private void addPhotoViews() {
        if (!maskTemplate.hasPhotoSlot()) {
            return;
        }
        for (PhotoSlot s : maskTemplate.getPhotoSlots()) {
            String photoSlotName = s.name;
            ImageTouchView photoView = photoViews.get(photoSlotName);
            if (photoView == null) {
                photoView = new ImageTouchView(getContext());
                photoViews.put(photoSlotName, photoView);
                photoLayout.addView(photoView, getPhotoLayoutParams(photoSlotName));
                if (maskTemplate.getLayer() == 1) {
                    photoLayout.bringToFront();
                }
                initPhotoViewListener(photoSlotName, photoView);
                // Adds the slot's warning icon at most once; a layout kept from a previous load is
                // reused.
                addWarningIcon(photoSlotName);
            } else {
                FrameLayout.LayoutParams params = getPhotoLayoutParams(photoSlotName);
                photoView.setLayoutParams(params);
            }
            // Touch support is added on every call while touchEnabled holds, including for views
            // that already had it.
            if (touchEnabled) {
                photoView.addTouchSupport();
                photoView.enableGesture(true);
            }
        }
    }

    /**
     * After each gesture the helper's relative meta is saved into the slot's MaskPhoto, but only
     * when the item has photos and both a cart item and a photo exist for that slot; the warning
     * is then recomputed from the same helper.
     */
    public void initPhotoViewListener(final String photoSlotName, final ImageTouchView photoView) {

        photoView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
                    @Override
                    public void imageChanged(View v) {
                        MDPhotoEditHelper photoEditHelper = photoView.getMaskHelper();
                        if (photoEditHelper != null) {
                            MDPhotoEditHelper.MDImageMeta relativeMeta = photoEditHelper.getRelativeMeta();
                            ArrayList<MaskPhoto> maskPhotos = maskItem.getPhotos();
                            if (maskPhotos != null && maskPhotos.size() > 0) {
                                MDCartItem item = maskItem.getCartItem(photoSlotName);
                                photoEditHelper.initFaceInfo(item);
                                MaskPhoto photo = maskItem.getPhoto(photoSlotName);
                                if (item != null && photo != null) {
                                    photo.setEditInfo(relativeMeta);
                                }
                            }
                            refreshWarningStatus(photoSlotName, photoEditHelper);
                        }
                    }

                }
        );

        initPhotoViewClickListener(photoSlotName, photoView);
    }

    /**
     * Both the view click and the image click report the same slot to the callback, so a tap
     * anywhere on the slot selects it.
     */
    protected void initPhotoViewClickListener(final String photoSlotName, final ImageTouchView photoView) {
        photoView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.userSelectPhoto(photoSlotName);
                }
            }
        });
        photoView.setImageOnClickListener(new ImageTouchView.OnImageClickListener() {

            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.userSelectPhoto(photoSlotName);
                }
            }
        });
    }

    /**
     * Hides the warning when the template has no photo slots or a NumberFormatException is thrown;
     * otherwise visibility follows getWarningMessagePhoto for the slot's needed size.
     */
    protected void refreshWarningStatus(String photoSlotName, MDPhotoEditHelper photoEditHelper) {
        try {
            if (maskTemplate.getPhotoSlots() == null || maskTemplate.getPhotoSlots().size() == 0) {
                setWarningVisible(photoSlotName, false);
                return;
            }
            boolean isNeedWarn = getWarningMessagePhoto(maskTemplate.getPhotoSlot(photoSlotName).needWidth, maskTemplate.getPhotoSlot(photoSlotName).needHeight, getMaskItem().getCartItem(photoSlotName), photoEditHelper.getRelativeMeta());
            setWarningVisible(photoSlotName, isNeedWarn);
        } catch (NumberFormatException e) {
            setWarningVisible(photoSlotName, false);
            e.printStackTrace();
        }
    }

    /**
     * Hides every warning layout without removing it; does nothing until a template has been set.
     */
    private void hideWarnings() {
        if (maskTemplate != null && warningLayouts != null && !warningLayouts.isEmpty()) {
            for (View warning : warningLayouts.values()) {
                if (warning != null) {
                    warning.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * showWarnings overrides the requested visibility, so a warning can only appear while it is
     * true.
     */
    private void setWarningVisible(String photoSlotName, boolean visible) {
        if (maskTemplate == null || warningLayouts == null || TextUtils.isEmpty(photoSlotName)) {
            return;
        }
        FrameLayout warningLayout = warningLayouts.get(photoSlotName);
        if (warningLayout != null) {
            if (showWarnings) {
                warningLayout.setVisibility(visible ? View.VISIBLE : GONE);
            } else {
                warningLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The warning layout is added to this view, not photoLayout: for a single-slot template it
     * covers the whole mask with the icon bottom-left, otherwise it matches the slot rect with the
     * icon centred. It starts hidden.
     */
    private void addWarningIcon(String photoSlotName) {
        FrameLayout warningLayout = warningLayouts.get(photoSlotName);
        if (warningLayout == null) {
            warningLayout = new FrameLayout(getContext());
            ImageView warningIcon = new ImageView(getContext());
            warningIcon.setImageResource(R.drawable.btn_low_resolution_warn_d);
            warningIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            warningIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLowResolutionDialog(v);

                }
            });

            warningLayouts.put(photoSlotName, warningLayout);
            warningLayout.addView(warningIcon, getWarningLayoutParams(photoSlotName));
            LayoutParams photoLayoutParams;
            if (maskTemplate.isSinglePhotoSlot()) {
                photoLayoutParams = getWarningContainerLayoutParams(photoSlotName);
            } else {
                photoLayoutParams = getPhotoLayoutParams(photoSlotName);
            }
            addView(warningLayout, photoLayoutParams);
            warningLayout.setVisibility(View.GONE);
        }
    }

    private void showLowResolutionDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
        builder.setMessage(R.string.low_resolution_message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Button colours are applied in the show listener because AlertDialog creates its buttons
        // only when it is shown.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                colorDialogButtons(dialog, dialogInterface);
            }
        });
        dialog.show();
    }

    /**
     * The second parameter is not used; both buttons are looked up on the dialog.
     */
    private void colorDialogButtons(AlertDialog dialog, DialogInterface dialog1) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Decide whether the warning status should better been true at the moment
     */
    protected boolean getWarningMessagePhoto(float needWidth, float needHeight, MDCartItem item, MDPhotoEditHelper.MDImageMeta meta) {
        try {
            if (item.getSelectedPhoto().source == Source.Dropbox) {
                return false;
            }
            if (item.getSelectedPhoto().source == Source.Local) {
                if (!TextUtils.isEmpty(item.getUri()) && (item.getUri().toLowerCase().endsWith("heic") || item.getUri().toLowerCase().endsWith("heif"))) {
                    return false;
                }
            }

            int textureWidth = item.getImageWidth();
            int textureHeight = item.getImageHeight();

            if (textureWidth == 0 || textureHeight == 0 || textureWidth < 1 || textureHeight < 1) {
                return false;
            }

            // Short side is compared with short side and long with long, so the photo's own
            // orientation does not matter.
            int photoOrgW = Math.min(textureWidth, textureHeight);
            int photoOrgH = Math.max(textureWidth, textureHeight);
            boolean isPhotoRotate = false;
            float zoom = 1f;
            if (null != meta) {
                // A rotate value more than 0.01 away from zero counts as rotated.
                isPhotoRotate = !(Math.abs(meta.rotate - 0f) < 0.01f);
                zoom = meta.zoom;
            }

            //考虑到旋转、放大因素
            int needW = (int) Math.min((needWidth * zoom), needHeight * zoom);
            int needH = (int) Math.max(needWidth * zoom, needHeight * zoom);

            // A square photo at a zoom within 0.01 of 1 only needs its short side compared.
            if (item.getImageWidth() == item.getImageHeight() && Math.abs(zoom - 1) < 0.01) {
                return photoOrgW < needW;
            }
            // When rotated, the photo's short side must cover the needed long side.
            if (isPhotoRotate) {
                return photoOrgW < needH;
            }
            return photoOrgW < needW || photoOrgH < needH;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Layout params of the given photo slot
     */
    protected FrameLayout.LayoutParams getPhotoLayoutParams(String photoSlotName) {
        final PhotoSlot ps = maskTemplate.getPhotoSlot(photoSlotName);
        LayoutParams params = new LayoutParams((int) (maskWidth * ps.width), (int) (maskHeight * ps.height));
        params.leftMargin = Math.abs(ps.x) < 0.01 ? 0 : (int) (ps.x * maskWidth);
        params.topMargin = Math.abs(ps.y) < 0.01 ? 0 : (int) (ps.y * maskHeight);
        return params;
    }

    /**
     * The slot name is not used; the container always spans the full mask.
     */
    protected FrameLayout.LayoutParams getWarningContainerLayoutParams(String photoSlotName) {
        LayoutParams params = new LayoutParams(maskWidth, maskHeight);
        return params;
    }

    protected FrameLayout.LayoutParams getWarningLayoutParams(String photoSlotName) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (maskTemplate.isSinglePhotoSlot()) {
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else {
            params.gravity = Gravity.CENTER;
        }
        return params;
    }

    /** Caption Begin **/
    /**
     * Layout params of the border around the caption's max area
     */
    protected FrameLayout.LayoutParams getCaptionMaxRectLayoutParams() {
        LayoutParams params = new LayoutParams((int) maskCaption.getMaxArea().width(), (int) maskCaption
                .getMaxArea().height());
        params.leftMargin = (int) maskCaption.getMaxArea().left;
        params.topMargin = (int) maskCaption.getMaxArea().top;
        return params;
    }

    /**
     * The fit runs only while the caption is not marked recalculated; setting the flag afterwards
     * makes later calls just reuse the stored view size and location.
     */
    protected FrameLayout.LayoutParams getTouchTextParams() {
        if (!maskCaption.isReCalculated()) {
            TextFitter.FitResult ft = captionView.refreshContentAndFontSize();
            if (ft != null) {
                float tw = ft.textWidth;
                float th = maskCaption.getCaptionSize().y;
                float tx = maskCaption.getCaptionLocation().x;
                float ty = maskCaption.getCaptionLocation().y;
                if (maskCaption.getCaptionRect() != null && !maskCaption.getCaptionRect().isEmpty()) {
                    // Alignment positions the fitted text width inside the existing caption rect:
                    // left edge, centred, or flush right.
                    switch (maskCaption.getAlign()) {
                        case LEFT:
                            tx = Math.round(maskCaption.getCaptionRect().left);
                            break;
                        case CENTER:
                            tx = Math.round(maskCaption.getCaptionRect().centerX() - tw / 2.0f);
                            break;
                        case RIGHT:
                            tx = Math.round(maskCaption.getCaptionRect().right - tw);

                            break;
                        default:
                            break;
                    }
                    // The height shrinks to text height plus the top spacing twice only when that
                    // is over 4 px smaller: textHeight 40, topSpacing2 0.1 and slot height 100
                    // give 60, which replaces a stored 80 because 60 < 76.
                    float rh = ft.textHeight + defaultCaptionSlot.topSpacing2 * maskCaption.getRealDefaultSlotHeight() * 2;
                    if (rh < th - 4) {
                        th = rh;
                    }
                }
                maskCaption.setCaptionRect(new RectF(tx, ty, tx + tw, ty + th), true);
                try {
                    maskCaption.setIsReCalculated(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        LayoutParams params = new LayoutParams(maskCaption.getViewSize().x, maskCaption.getViewSize().y);
        params.leftMargin = maskCaption.getViewLocation().x;
        params.topMargin = maskCaption.getViewLocation().y;
        return params;
    }

    /**
     * Layout params of the caption in edit text mode
     */
    protected FrameLayout.LayoutParams getEditTextParams() {
        LayoutParams params = new LayoutParams(maskCaption.getViewSize().x, maskCaption.getViewSize().y);
        params.leftMargin = maskCaption.getViewLocation().x;
        params.topMargin = maskCaption.getViewLocation().y;
        return params;
    }

    /**
     * Override this method to close the touch support of parent layout
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super means neither this view nor any child sees the
        // gesture.
        if (!touchEnabled) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void resetImageTouchView(String photoSlotName, ImageTouchView photoView, Bitmap bitmap) {
        photoView.setImageBitmap(bitmap);
        LayoutParams params = getPhotoLayoutParams(photoSlotName);
        // combine_type "fit" makes the helper fit and centre vertically; any other value fills the
        // slot and anchors to the top.
        MDPhotoEditHelper photoEditHelper = new UpsellPhotoHelper() {

            @Override
            protected MDPhotoEditHelper.VerticalAnchor getProperRectAnchor() {
                if (maskTemplate.getCombine_type().equals("fit")) {
                    return MDPhotoEditHelper.VerticalAnchor.VCenter;
                } else {
                    return VerticalAnchor.VTop;
                }
            }

            @Override
            protected ScaleMode getCurrentOption() {
                if (maskTemplate.getCombine_type().equals("fit")) {
                    return ScaleMode.Fit;
                } else {
                    return ScaleMode.Fill;
                }
            }
        };
        // View and frame sizes both equal the slot's pixel size with no bleeding, and the size
        // type string is the same size, such as "300x320".
        photoEditHelper.setViewSize(new SizeF(params.width, params.height));
        photoEditHelper.setBleeding(new RectF(0, 0, 0, 0));
        photoEditHelper.setFrameSize(new SizeF(params.width, params.height));
        photoEditHelper.setSizeType(String.format(Locale.getDefault(), "%dx%d", params.width, params.height));
        MDCartItem item = maskItem.getCartItem(photoSlotName);
        photoEditHelper.setBitmap(new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        if (item != null) {
            photoEditHelper.setBitmapOrgSize(new SizeF(item.getImageWidth(), item.getImageHeight()));
        }
        photoEditHelper.initFaceInfo(item);
        MaskPhoto maskPhoto = maskItem.getPhoto(photoSlotName);
        PhotoSlot photoSlot = maskTemplate.getPhotoSlot(photoSlotName);
        // With no saved edit info the helper starts fresh, detects a face or mouth to choose the
        // crop, limits the result so no blank area shows, and stores that meta back on the
        // MaskPhoto when one exists.
        if (item == null || maskPhoto == null || maskPhoto.getEditInfo() == null) {
            photoEditHelper.ResetMeta();
            // Mouth detection is used only for type 6 with face info and a slot flagged for it;
            // every other case falls back to face detection.
            if (maskType == 6 && photoEditHelper.hasFaceInfo() && photoSlot != null && photoSlot.isMouthDetecting()) {
                photoEditHelper.doMouthDetect(photoSlot.faceMouthWidthRatio, photoSlot.faceVAnchor);
            } else {
                photoEditHelper.doFaceDetect();
            }
            photoEditHelper.applyNoBlankLimit();
            if (maskPhoto != null) {
                maskPhoto.setEditInfo(photoEditHelper.getRelativeMeta());
            }
        } else {
            // Saved edit info is restored as is; for type 6 only the mouth-detecting flag is set,
            // without running detection again.
            photoEditHelper.setRelativeMeta(maskPhoto.getEditInfo());
            if (maskType == 6 && photoEditHelper.hasFaceInfo()) {
                if (photoSlot != null && photoSlot.isMouthDetecting()) {
                    photoEditHelper.setMouthDetecting(true);
                }
            }
        }
        photoView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);
        refreshWarningStatus(photoSlotName, photoEditHelper);
    }

    /**
     * Reapplies saved edit info and face info to the view's current helper before the image
     * changes; a missing helper is logged and any exception is printed and swallowed.
     */
    protected void resetImageTouchViewEditHelper(String photoSlotName, ImageTouchView photoView) {
        if (photoView == null) {
            return;
        }
        try {
            MDPhotoEditHelper photoEditHelper = photoView.getMaskHelper();
            if (photoEditHelper == null) {
                Logger.e("Mc_Mask", "resetImageTouchViewEditHelper--->photoEditHelper==null!");
                return;
            }
            MDCartItem item = maskItem.getCartItem(photoSlotName);
            MaskPhoto maskPhoto = maskItem.getPhoto(photoSlotName);
            if (item != null && maskPhoto != null && maskPhoto.getEditInfo() != null) {
                photoEditHelper.setRelativeMeta(maskPhoto.getEditInfo());
            }
            photoEditHelper.initFaceInfo(item);
            photoEditHelper.applyNoBlankLimit();
            photoView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the whole view into a snapshot whose longer side is at most 400 px: a 1200 by 900 mask
     * gives scale one third and a 400 by 300 bitmap; smaller masks keep scale 1. RGB_565 drops the
     * alpha channel.
     */
    public Bitmap getCachedBmpOfView() {
        final int w = maskWidth;
        final int h = maskHeight;
        float scale;
        if (w <= 400 && h <= 400) {
            scale = 1f;
        } else {
            scale = 400f / (w > h ? w : h);
        }
        Bitmap bitmap = Bitmap.createBitmap((int) (w * scale), (int) (h * scale), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        this.draw(canvas);
        return bitmap;
    }

    public TextTouchView getCaptionView() {
        return captionView;
    }

    /**
     * Requires the template to have at least one caption slot and both a default caption and
     * default slot; otherwise no caption is built.
     */
    private void setupCaption() {
        if (maskTemplate.getCaptionSlots().size() <= 0) {
            return;
        }
        MaskCaption defaultCaption = maskItem.getDefaultCaption();
        defaultCaptionSlot = maskTemplate.getDefaultCaptionSlot();

        if (defaultCaption == null) {
            return;
        }
        if (defaultCaptionSlot == null) {
            return;
        }
        // The model is set before the emptiness check, so maskCaption is updated even when no
        // caption view is shown.
        setCaptionModel(defaultCaption);

        // An empty caption with no slot default text is not shown unless copyCaptionOnEdit asks
        // for an editable copy.
        if (TextUtils.isEmpty(defaultCaption.getContent()) && TextUtils.isEmpty(defaultCaptionSlot.defaultText) && !copyCaptionOnEdit) {
            return;
        }

        // The border is created once and afterwards only re-laid out to the new max area.
        if (isEditMode && maskCaption != null && maskCaption.getMaxArea() != null) {
            // Add border
            if (captionMaxRectLayout == null) {
                captionMaxRectLayout = new LinearLayout(getContext());
                captionMaxRectLayout.setClickable(false);
                captionMaxRectLayout.setBackgroundResource(R.drawable.border_text_slot_max_rect);
                addView(captionMaxRectLayout, getCaptionMaxRectLayoutParams());
            } else {
                updateViewLayoutParams(captionMaxRectLayout, getCaptionMaxRectLayoutParams());
            }
        }

        // Add text view
        if (captionView == null) {
            captionView = new TextTouchView(getContext());
            if (isEditMode) {
                if (captionMaxRectLayout != null) {
                    captionMaxRectLayout.setVisibility(View.GONE);  // Hide by default
                }
                captionView.addTouchSupport();
                captionView.setLimitOutOfBounds(true);
                captionView.setOnClickListener(new TextTouchView.ClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isReadOnly) {
                            return;
                        }
                        if (callBack != null) {
                            callBack.userClickCaption();
                        }
                    }

                    @Override
                    public void onClickCompoundDrawable(View v) {

                    }
                });
                setupCaptionTouchListener();
                setupTouchBoundsVibration();
            }
            // copyCaptionOnEdit means we need a border for editText.
            if (copyCaptionOnEdit) {
                captionView.setBackgroundResource(R.drawable.border_text_slot);
            }
        }
        applyCaptionStyle();
        // On later setups the container is emptied and captionView added again, since a view can
        // have only one parent.
        if (captionContainer == null) {
            captionContainer = new FrameLayout(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(captionContainer, params);
        } else {
            captionContainer.removeAllViews();
        }
        // Copy mode reuses the stored layout; otherwise getTouchTextParams may refit the text
        // first.
        captionContainer.addView(captionView, copyCaptionOnEdit ? getEditTextParams() : getTouchTextParams());
        addCaptionClickListener();

        // Colour, alignment and content are synced only when the item actually has captions.
        if (maskItem != null && maskItem.getMaskCaptions() != null && maskItem.getMaskCaptions().size() > 0) {
            refreshCaption(defaultCaption);
        }
    }

    /**
     * Copy mode edits a copy, leaving the item's caption untouched until the caller decides what
     * to keep.
     */
    private void setCaptionModel(MaskCaption editCaption) {
        if (copyCaptionOnEdit) {
            this.maskCaption = editCaption.copy();
        } else {
            this.maskCaption = editCaption;
        }
        maskCaption.setPCUViewRect(new RectF(0, 0, maskWidth, maskHeight));
        // The slot offset gives the max area as fractions of the mask; without one the default is
        // 12% to 88% across and 22% to 78% down, which for 600 by 800 is (72, 176, 528, 624).
        if (defaultCaptionSlot.offset != null) {
            float lft = maskWidth * defaultCaptionSlot.offset.left;
            float top = maskHeight * defaultCaptionSlot.offset.top;
            maskCaption.setMaxArea(new RectF(lft, top, maskWidth * defaultCaptionSlot.offset.width + lft, maskHeight
                    * defaultCaptionSlot.offset.height + top));
        } else {
            maskCaption.setMaxArea(new RectF(maskWidth * 0.12f, maskHeight * 0.22f, maskWidth * 0.88f, maskHeight
                    * 0.78f));
        }
        // In edit mode padding scales with the mask's share of the usable screen width: a 540 px
        // mask on a 1080 px screen with 30 px margins gives 540 / 1020, about 0.53. Nothing is
        // reset while maskWidth is zero.
        if (isEditMode) {
            if (maskWidth > 0) {
                float w = LegacyUtils.getScreenWidth()
                        - getResources().getDimension(R.dimen.mask_edit_view_margin) * 2;
                float anchor = maskWidth / w;
                maskCaption.resetCaptionPadding(anchor);
            }
        } else {
            maskCaption.resetCaptionPadding(1.0f);
        }
        // The caption rect is rebuilt from the stored location and size, passing false unlike the
        // layout methods.
        maskCaption
                .setCaptionRect(
                        new RectF(maskCaption.getCaptionLocation().x, maskCaption.getCaptionLocation().y, maskCaption
                                .getCaptionLocation().x
                                + maskCaption.getCaptionSize().x, maskCaption.getCaptionLocation().y
                                + maskCaption.getCaptionSize().y), false);
    }

    /**
     * Copies the model's size limits, padding, line metrics and line breaks into captionView; an
     * unknown font name clears the font and zeroes line and letter spacing.
     */
    private void applyCaptionStyle() {
        if (maskCaption != null && maskCaption.getMaxArea() != null) {
            captionView.setMaxWidth((int) maskCaption.getMaxArea().width());
            captionView.setMaxHeight((int) maskCaption.getMaxArea().height());
        }
        captionView.setEditCaption(maskCaption);
        captionView.setSlot(defaultCaptionSlot);
        captionView.setTextSlotPadding(maskCaption.getHorizonPadding());
        captionView.setLineHeight(maskCaption.getCaptionRealLineHeight());
        captionView.setSlotHeight(maskCaption.getRealDefaultSlotHeight());
        captionView.setLineBreaks(maskCaption.getLineBreaks());

        FontStyle font = MaskConfig.getFont(maskCaption.getFontName());
        if (font != null) {
            captionView.setWdFont(font);
            captionView.setFontLineSpace(font.getMultiline_leading_and());
            captionView.setMyLetterSpacing(font.getLetterSpacing());
        } else {
            captionView.setWdFont(null);
            captionView.setFontLineSpace(0.0f);
            captionView.setMyLetterSpacing(0.0f);
        }
    }

    public void addCaptionClickListener() {
        if (captionView != null) {
            captionView.setOnClickListener(captionClickListener);
        }
    }

    /**
     * Ignores taps in read-only mode, otherwise reports a caption click.
     */
    View.OnClickListener captionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isReadOnly) {
                return;
            }
            if (callBack != null) {
                callBack.userClickCaption();
            }
        }
    };

    /**
     * Colour priority: the caption's own colour, then the item's default text colour, then the
     * slot colour. A parse failure is swallowed, so alignment and content still update.
     */
    public void refreshCaption(MaskCaption caption) {

        // Caption Color
        try {
            String color = caption.getColor();
            if (!TextUtils.isEmpty(color)) {
                captionView.setTextColor(CommonUtils.colorWithHexString(color));
            } else {
                MaskColorBg colorBg = maskItem.getMaskColorBg();
                if (colorBg != null && !TextUtils.isEmpty(colorBg.defaultTextColor)) {
                    captionView.setTextColor(CommonUtils.colorWithHexString(colorBg.defaultTextColor));
                } else {
                    captionView.setTextColor(defaultCaptionSlot.color);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Caption Align
        setCaptionAlign(caption.getAlign());

        captionView.refreshContentAndFontSize();
        captionView.setRotation(maskCaption.getSlot_rotate());

        // Caption Content
        if (caption.isLocalEdited() && !TextUtils.isEmpty(captionView.getText())
                && !captionView.getText().equalsIgnoreCase(caption.getContent())) {
            try {
                caption.setContent(captionView.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCaptionAlign(MDBaseCaption.Alignment align) {
        int gravity;
        // LEFT maps to 257 and RIGHT to 272; every other value, CENTER included, maps to 4352.
        switch (align) {
            case LEFT:
                gravity = 257;
                break;
            case RIGHT:
                gravity = 272;
                break;
            default:
                gravity = 4352;
                break;
        }

        captionView.setTextAlign(gravity);
    }

    /**
     * Only a positive fitted font size is applied; line breaks from the fit go to both view and
     * model. Vertical layout runs only for multi-line captions with a fit, and the model is then
     * marked recalculated so getTouchTextParams will not refit it.
     */
    public void updateCaption(String text, TextFitter.FitResult fit) {
        if (captionView != null) {
            if (fit != null && 0 < fit.fontSize) {
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fit.fontSize);
            }

            if (fit != null) {
                captionView.setLineBreaks(fit.lineEnds);
                maskCaption.setLineBreaks(fit.lineEnds);
            }

            captionView.setText(text);
            if (maskCaption != null && maskCaption.getMaxArea() != null) {
                float padding = maskCaption.getHorizonPadding();
                float textWidth = (fit != null) ? fit.textWidth : 0;
                boolean wrapped = (fit != null && fit.wrapped) ? true : false;
                layoutCaptionHorizontal(padding, textWidth, wrapped);
                if (captionView.isMultiLine() && fit != null) {
                    int lineCount = fit.lineCount;
                    boolean overflow = fit.overflow;
                    layoutCaptionVertical(lineCount, overflow);
                }
                try {
                    maskCaption.setIsReCalculated(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates the layout of a child in place; if that fails, the view is removed from its parent and added again
     * with the given params.
     */
    protected void updateViewLayoutParams(View view, ViewGroup.LayoutParams params) {
        try {
            updateViewLayout(view, params);
        } catch (Exception e) {
            // When updating in place fails the view is detached and re-added; a second failure is
            // swallowed.
            try {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
                addView(view, params);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * The rect from getCaptionRect is edited and passed back to setCaptionRect, and the view's
     * width and left margin follow the model. For multi-line slots the wrapped flag is recomputed
     * from whether the text fills the usable width.
     */
    private void layoutCaptionHorizontal(float padding, float textWidth, boolean wrapped) {
        float max_left = maskCaption.getMaxArea().left + padding;
        float max_right = maskCaption.getMaxArea().right - padding;
        RectF bindingRect = maskCaption.getCaptionRect();
        if (defaultCaptionSlot.isMultiLine()) {
            if (textWidth >= maskCaption.getMaxArea().width() - 2 * padding) {
                wrapped = true;
            } else {
                wrapped = false;
            }
        }
        if (wrapped) {
            // Wrapped text is centred: max area 0 to 500, padding 10 and width 300 give gap 90, so
            // left 100 and right min(400, 400) = 400.
            float gap = (maskCaption.getMaxArea().width() - textWidth) / 2.0f - padding;
            if (gap < 0)
                gap = 0;
            float tmpMaxRight = max_right - gap;
            bindingRect.left = max_left + gap;
            bindingRect.right = Math.min(bindingRect.left + textWidth, tmpMaxRight);
            maskCaption.setCaptionRect(bindingRect, true);
            LayoutParams params = (LayoutParams) captionView.getLayoutParams();
            params.width = maskCaption.getViewSize().x;
            params.leftMargin = maskCaption.getViewLocation().x;
            captionView.setLayoutParams(params);
        } else {
            float newRight = maskCaption.getCaptionLocation().x + textWidth;
            float extend = newRight - max_right;
            float orgX = bindingRect.centerX();
            // When the text would pass the right limit and there is not enough room on the left to
            // shift into, the rect spans the whole usable width; otherwise the centre is kept and
            // the rect shifts left from the clamped right edge.
            if (extend > 0) {
                if (maskCaption.getCaptionLocation().x - max_left < extend) {
                    bindingRect.left = max_left;
                    bindingRect.right = max_right;
                } else {
                    bindingRect.right = Math.min(orgX + textWidth / 2.0f, max_right);
                    bindingRect.left = bindingRect.right - textWidth;
                }
            } else {
                // Otherwise the text fits: the centre is kept and the left clamped to the limit,
                // so centre 250 and width 100 give 200 to 300; zero width becomes 40 px.
                if (bindingRect.left == newRight) {
                    return;
                }
                if (textWidth == 0) {
                    textWidth = 40;
                }
                bindingRect.left = Math.max(orgX - textWidth / 2.0f, max_left);
                bindingRect.right = bindingRect.left + textWidth;
            }
            maskCaption.setCaptionRect(bindingRect, true);
            LayoutParams params = (LayoutParams) captionView.getLayoutParams();
            params.width = maskCaption.getViewSize().x;
            params.leftMargin = maskCaption.getViewLocation().x;
            captionView.setLayoutParams(params);
        }
    }

    /**
     * Height is the top spacing twice plus every line plus the gaps between lines: slot height
     * 100, topSpacing2 0.1, line height 30, 3 lines and spacing sum 0.2 give 20 + 90 + 12 = 122.
     */
    private void layoutCaptionVertical(int lineCount, boolean overflow) {
        float lineReal = maskCaption.getCaptionRealLineHeight();
        float lineSpaceInterval = (captionView.getFontLineSpace() + defaultCaptionSlot.lineSpacing) * lineReal
                * (lineCount - 1);
        float newSize = maskCaption.getRealDefaultSlotHeight() * defaultCaptionSlot.topSpacing2 * 2 + lineCount * lineReal + lineSpaceInterval;
        float maxBottom = maskCaption.getMaxArea().bottom;
        float newBottom = maskCaption.getCaptionLocation().y + newSize;
        float extend = newBottom - maxBottom;
        RectF bindingRect = maskCaption.getCaptionRect();
        // An overflowing fit in a rect already tall enough keeps its current height.
        if (bindingRect.height() >= newSize && overflow) {
            return;
        }
        float orgY = bindingRect.centerY();
        // Same rule as the horizontal case: span the full max area if the space above cannot
        // absorb the overflow, otherwise keep the centre and clamp to the bottom.
        if (extend > 0) {
            if (maskCaption.getCaptionLocation().y - maskCaption.getMaxArea().top < extend) {
                bindingRect.top = maskCaption.getMaxArea().top;
                bindingRect.bottom = maskCaption.getMaxArea().bottom;
            } else {
                bindingRect.bottom = Math.min(orgY + newSize / 2.0f, maskCaption.getMaxArea().bottom);
                bindingRect.top = bindingRect.bottom - newSize;
            }
        } else {
            bindingRect.top = Math.max(orgY - newSize / 2.0f, maskCaption.getMaxArea().top);
            bindingRect.bottom = bindingRect.top + newSize;
        }
        maskCaption.setCaptionRect(bindingRect, true);
        LayoutParams params = (LayoutParams) captionView.getLayoutParams();
        params.height = maskCaption.getViewSize().y;
        params.topMargin = maskCaption.getViewLocation().y;
        captionView.setLayoutParams(params);
    }

    /**
     * ============= Get & Set ========================
     */
    public MaskViewCallback getCallBack() {
        return callBack;
    }

    public void setCallBack(MaskViewCallback callBack) {
        this.callBack = callBack;
    }

    public MaskTemplate getMaskTemplate() {
        return maskTemplate;
    }

    public int getMaskType() {
        return maskType;
    }

    public MaskItem getMaskItem() {
        return maskItem;
    }

    /**
     * Requires captionView to exist; the colour is a hex string parsed by colorWithHexString.
     */
    public void setCaptionColor(String color) {
        captionView.setTextColor(CommonUtils.colorWithHexString(color));
    }

    /**
     * The font must be non-null, since its line spacing and letter spacing are read directly.
     */
    public void setCaptionFont(FontStyle font) {
        captionView.setWdFont(font);
        captionView.setFontLineSpace(font.getMultiline_leading_and());
        captionView.setMyLetterSpacing(font.getLetterSpacing());
    }

    /**
     * userSelectPhoto comes from photo slot taps; userClickCaption from caption taps outside
     * read-only mode and from taps on the type 4 front layer.
     */
    public interface MaskViewCallback {
        void userSelectPhoto(String photoSlotName);

        void userClickCaption();
    }

    public interface MaskViewMarker {

    }

    public MaskCaption getMaskCaption() {
        return maskCaption;
    }

    /**
     * The vibrator is fetched once; each time the caption touches its bounds it vibrates for 50
     * ms.
     */
    private void setupTouchBoundsVibration() {
        if (vibrator == null) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        captionView.setTouchBoundsListener(new TextTouchView.TouchBoundsListener() {
            @Override
            public void onTouchedRectBounds() {
                vibrator.vibrate(50);
            }
        });
    }

    /**
     * Every move, zoom or rotate of the caption shows the max-area border again.
     */
    private void setupCaptionTouchListener() {
        captionView.setTouchActionListener(new TextTouchView.TouchActionListener() {
            @Override
            public void onMoved() {
                showCaptionTemporarily();
            }

            @Override
            public void onZoomed() {
                showCaptionTemporarily();
            }

            @Override
            public void onRotated() {
                showCaptionTemporarily();
            }
        });
    }

    /**
     * Any pending hide is cancelled first, so a stream of gestures keeps the border up until 500
     * ms after the last one. If hidden it fades in over 100 ms before the hide is scheduled. These
     * runnables go through the view's own queue, not mainHandler.
     */
    private void showCaptionTemporarily() {
        if (captionMaxRectLayout == null) {
            return;
        }
        if (hideCaptionRunnable != null) {
            removeCallbacks(hideCaptionRunnable);
        }

        if (captionMaxRectLayout.getVisibility() == View.VISIBLE) {
            scheduleHideCaption();
        } else {
            captionMaxRectLayout.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(captionMaxRectLayout, "alpha", 0.f, 1.f);
            animator.setDuration(100);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scheduleHideCaption();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    /**
     * The same runnable is reused, matching the removeCallbacks in showCaptionTemporarily.
     */
    private void scheduleHideCaption() {
        if (hideCaptionRunnable == null) {
            hideCaptionRunnable = new Runnable() {
                @Override
                public void run() {
                    hideCaptionAnimated();
                }
            };
        }
        postDelayed(hideCaptionRunnable, 500);
    }

    /**
     * A border that is already gone is left alone; otherwise it fades out over 100 ms and becomes
     * GONE only when the fade ends.
     */
    private void hideCaptionAnimated() {
        if (captionMaxRectLayout.getVisibility() == View.GONE) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(captionMaxRectLayout, "alpha", 1.f, 0.f);
        animator.setDuration(100);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                captionMaxRectLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }
}

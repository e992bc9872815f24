/*
 * Renders a customisable mug preview as a stack of child views inside a FrameLayout, fed by
 * Universal Image Loader callbacks. The caller hands over the item, template, pixel size and
 * options through init, which calls internalRefresh. That method picks either the real mask, when
 * a photo exists, a text-only caption was edited or a refresh is forced, or else the sample
 * thumbnail, and loads it off-screen. Its completion callback sizes the view and builds or reuses
 * the photo view, the add-image placeholder, mask, caption views, warning badge and frame. Caption
 * text is then sized by MugTextFitter. The URL stored in the mask and photo view tags lets late
 * callbacks for replaced images be ignored.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.FontCache;
import com.zalrolix.common.MDCart;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.MugTextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.MyTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Child views are created lazily on the first refresh that needs them and then reused. Later
 * refreshes only change their layout parameters, visibility and content, so these fields hold the
 * views between calls.
 */
public class MugView extends FrameLayout
{
    private static final String logTag = MugView.class.getSimpleName();
    /**
     * Shared by every instance and converted from 20dp to pixels once, when the class loads.
     * Caption text views grow by this amount on every side of their slot. At a density of 2 it is
     * 40px, which makes a slot 400px wide produce a text view 480px wide.
     */
    public static float captionPadding = CommonUtils.dipToPixels(AppConfig.getApplication(), 20);
    protected final String sizeKey = "size_mug";
    /**
     * Added to template sizes and fitter bounds; at zero it leaves every size it touches
     * unchanged.
     */
    protected final int baseOffset = 0;
    protected Context context;
    protected MugItem mugItem;
    protected LayoutTemplate template;

    /**
     * Pixel size given to init; every fractional slot coordinate in the template is multiplied by
     * these.
     */
    protected int viewWidth;
    protected int viewHeight;

    protected ImageTouchView photoView;
    protected LinearLayout addImageView;
    protected ImageView maskView;
    protected ImageView frameView;

    /**
     * Replaced by the option value in init. When true, a LinearLayout covering exactly the slot
     * rectangle sits above the caption text and can take caption clicks.
     */
    protected boolean wrapCaptions = true;
    protected TextView captionView;
    /**
     * Keyed by the template's slot name. Filled only by createTextOnlyCaptions and cleared again
     * each time that method runs.
     */
    protected HashMap<String, MyTextView> captionViews = new HashMap<>(); //text only template
    /**
     * Same keys as captionViews. Filled only when captions are wrapped on a text-only template.
     */
    protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<>(); //text only template
    protected LinearLayout captionWrapper;

    protected LinearLayout warningView;
    protected FrameLayout progressView;

    protected ImageLoadingListener loadListener;
    protected PhotoChangeListener photoChangeListener;
    /**
     * Gates dispatchTouchEvent, so while false no child receives any touch. It also decides
     * whether gesture support is switched on for the photo view during a refresh.
     */
    protected boolean touchEnabled = false;
    protected boolean editable = false;
    /**
     * All four flags are false until init replaces this object with the caller's options.
     */
    protected LayoutOptions viewOptions = new LayoutOptions();
    protected MugTextFitter fontSizer = new MugTextFitter();

    /**
     * The mask and remote photo options match: both cache in memory and on disk and decode to
     * exactly the requested size in ARGB_8888. The local photo options below differ only in
     * skipping the disk cache.
     */
    protected final DisplayImageOptions maskDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    protected final DisplayImageOptions photoDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();
    protected final DisplayImageOptions localPhotoDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * None of the constructors builds child views or loads anything; init must run before refresh,
     * refreshPhoto or refreshCaption, because those read the template and item.
     */
    public MugView(Context context)
    {
        super(context);
    }

    public MugView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MugView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setPhotoChangedListener(PhotoChangeListener listener)
    {
        this.photoChangeListener = listener;
    }

    /**
     * options must be non-null, because its wrap flag is read straight away. The listener passed
     * here receives the start, failure and completion callbacks of every later internalRefresh.
     */
    public void init(Context context, MugItem mugItem, LayoutTemplate template,
                     int w, int h, LayoutOptions options,
                     ImageLoadingListener listener)
    {
        this.context = context;
        this.mugItem = mugItem;
        this.template = template;
        this.viewWidth = w;
        this.viewHeight = h;
        this.loadListener = listener;
        this.viewOptions = options;
        this.wrapCaptions = options.wrapCaptionsOption;
        internalRefresh();
    }

    public MugItem getMugItem()
    {
        return this.mugItem;
    }

    public ImageTouchView getImageTouchView()
    {
        return this.photoView;
    }

    public TextView getCaptionView()
    {
        return this.captionView;
    }

    /**
     * Rebuilds the whole preview. The work runs asynchronously: this method only chooses an image
     * name, clears stale content and starts the load. Everything else happens in the load
     * callbacks on the image loader's delivery thread, and the final bringViewsToFront call runs
     * before those callbacks do.
     */
    protected void internalRefresh()
    {
        // The grey background shows until a photo bitmap arrives, when the photo callback switches
        // it to white.
        setBackgroundResource(android.R.color.darker_gray);
        // Created once and kept. Its tag records which mask or sample name is expected, so every
        // refresh compares against it.
        if(this.maskView == null)
        {
            this.maskView = new ImageView(getContext());
        }
        MugItem currentItem = this.mugItem;
        // Takes the real-mask branch when the item exists and either has a photo (not on a
        // text-only template) or has an edited text-only caption, or when forceRefresh is set. Any
        // other case, including a null item, shows the sample thumbnail.
        if(currentItem != null && (currentItem == null || isPhotoAdded() || isCaptionEdited()) || this.viewOptions.forceRefresh)
        {
            // The template's mask layer is the default. When the item has a colour and the
            // template offers colour options, the layer for that colour replaces it.
            String maskLayerName = this.template.getMaskLayer();
            if(!TextUtils.isEmpty(this.mugItem.getColor()))
            {
                if(this.template.hasColorOptions())
                {
                    maskLayerName = this.mugItem.getColorOption_MaskLayer(this.mugItem.getColor());
                }
            }
            //remove out-dated image
            if(!TextUtils.isEmpty(maskLayerName) && !maskLayerName.equals(this.maskView.getTag()))
            {
                // A different mask is coming, so the old bitmap is dropped and the photo,
                // placeholder, captions and warning are made invisible. This keeps old content
                // from showing over the new mask while it loads.
                this.maskView.setImageBitmap(null);
                hideView();
            }
            //update Tag if needed
            this.maskView.setTag(maskLayerName);
            // The tag is set before the load starts so the completion callback can compare against
            // it. The mask is decoded at the template's own width and height, not at the view
            // size.
            doLoadImage(maskLayerName, new ImageSize(
                (int)(this.template.getWidth() + this.baseOffset),
                (int)(this.template.getHeight() + this.baseOffset)),
                this.maskDisplayOptions, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String s, View view)
                    {
                        super.onLoadingStarted(s, view);
                        // The progress overlay and the listener's start callback mark the
                        // beginning of a refresh. They are ended by the photo callback, or by the
                        // no-photo and pure-caption branches further down.
                        showProgress(true);
                        if(loadListener != null)
                        {
                            loadListener.onImageLoadingStarted(MugView.this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap)
                    {
                        super.onLoadingComplete(s, view, bitmap);
                        Logger.d(logTag, "internalRefresh--->real mask, " + bitmap.getWidth() + ", " + bitmap.getHeight());
                        //check image id
                        if(!s.equals(MugView.this.maskView.getTag()))
                        {
                            // Another refresh has stored a different mask name in the tag since
                            // this load began, so this bitmap is stale and nothing is built from
                            // it.
                            return;
                        }
                        //auto resize self view
                        refreshMugViewSize(bitmap);
                        // Photo handling runs only for templates that have at least one photo
                        // slot; pure caption templates go to the else branch instead.
                        if(!isPureCaptionTemplate())
                        {
                            if(photoView == null)
                            {
                                // Matrix scale type lets ImageTouchView apply its own pan and zoom
                                // transform. The change listener must be attached here, once,
                                // because initPhotoViewListener dereferences photoView.
                                photoView = new ImageTouchView(context);
                                photoView.setScaleType(ImageView.ScaleType.MATRIX);
                                //add image change listener
                                initPhotoViewListener();
                                addView(photoView, getPhotoLayoutParams());
                            }
                            else
                            {
                                updateViewLayoutParams(photoView, getPhotoLayoutParams());
                            }
                            // Gesture support is switched on again on every refresh while touch is
                            // enabled; it is never switched off here when touch is disabled.
                            if(MugView.this.touchEnabled)
                            {
                                photoView.addTouchSupport();
                                photoView.enableGesture(true);
                            }
                            //check photos
                            if(currentItem != null && currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0)
                            {
                                //remove addImageView
                                if(MugView.this.viewOptions.showAddImage)
                                {
                                    // A photo now exists, so the placeholder is taken out of the
                                    // hierarchy. The no-photo branches later rebuild it if its
                                    // parent is null.
                                    if(MugView.this.addImageView != null && MugView.this.addImageView.getParent() != null)
                                    {
                                        removeView(MugView.this.addImageView);
                                    }
                                }

                                // Only the first cart item is ever displayed, even when the item
                                // holds several photos.
                                final MDCart.MDCartItem cartItem = mugItem.getCartItem(0);
                                if(cartItem != null)
                                {
                                    String previewName = cartItem.getPreview();
                                    DisplayImageOptions options = MugView.this.photoDisplayOptions;
                                    // Local photos are loaded from their URI and without the disk
                                    // cache. Remote ones use the preview name with disk caching
                                    // on.
                                    if(cartItem.getSource() == Source.Local)
                                    {
                                        previewName = cartItem.getUri();
                                        options = MugView.this.localPhotoDisplayOptions;
                                    }
                                    //remove out-dated image
                                    if(previewName == null || !previewName.equals(MugView.this.photoView.getTag()))
                                    {
                                        // Clears the old bitmap only when a different photo is
                                        // expected, so re-showing the same photo does not flash
                                        // empty.
                                        MugView.this.photoView.setImageBitmap(null);
                                    }
                                    //update Tag if needed
                                    MugView.this.photoView.setTag(previewName);
                                    // The photo is decoded to the whole view's pixel size, not to
                                    // the photo slot size; the edit helper later maps it into the
                                    // slot.
                                    doLoadImage(previewName, new ImageSize(viewWidth, viewHeight),
                                        options, new SimpleImageLoadingListener()
                                        {
                                            @Override
                                            public void onLoadingStarted(String s, View view)
                                            {
                                                super.onLoadingStarted(s, view);
                                            }

                                            @Override
                                            public void onLoadingComplete(String s, View view, Bitmap bitmap)
                                            {
                                                super.onLoadingComplete(s, view, bitmap);

                                                // Discards a bitmap whose name no longer matches the
                                                // photo view's tag, so a superseded load cannot
                                                // overwrite a newer photo.
                                                if(!s.equals(MugView.this.photoView.getTag()))
                                                {
                                                    return;
                                                }
                                                // Undoes the INVISIBLE state that hideView set while
                                                // the new mask was loading.
                                                MugView.this.photoView.setVisibility(View.VISIBLE);
                                                //set background
                                                setBackgroundResource(android.R.color.white);
                                                // The mode is chosen from the loaded name: PNG
                                                // sources get NORMAL_MODE, every other format gets
                                                // FRAME_MODE.
                                                MugView.this.photoView.setCustomPhotoViewMode(
                                                    CommonUtils.isPNG(s) ?
                                                    CustomPhotoView.Mode.NORMAL_MODE :
                                                    CustomPhotoView.Mode.FRAME_MODE);
                                                //reset helper
                                                resetImageTouchView(MugView.this.photoView, bitmap);
                                                // Progress is hidden and completion reported only
                                                // after the edit helper has been applied, so
                                                // listeners see the final crop.
                                                showProgress(false);
                                                if(loadListener != null)
                                                {
                                                    loadListener.onImageLoadingComplete(MugView.this);
                                                }
                                                if(currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0)
                                                {
                                                    try
                                                    {
                                                        MDPhotoEditHelper.MDImageMeta meta = currentItem.getPhotos().get(0).getEditInfo();
                                                        // The print size is taken from the first SKU,
                                                        // halved, and scaled by the first photo slot's
                                                        // fractions. For example, a SKU of "8" by "6" with a
                                                        // slot of 0.5 by 0.5 gives 4 × 0.5 and 3 × 0.5, so
                                                        // the string "2.0x1.5".
                                                        float rate = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                                                        float rate1 = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                                                        String maxsize = rate * template.getPhotoSlots().get(0).width + "x" + rate1 * template.getPhotoSlots().get(0).height;
                                                        boolean showWarning= getWarningMessagePhoto (maxsize, getMugItem().getCartItem(0),meta);
                                                        showWarnning(showWarning);
                                                    }
                                                    catch(NumberFormatException e)
                                                    {
                                                        // A SKU size that is not a number hides the warning
                                                        // instead of failing the whole callback.
                                                        MugView.this.showWarnning(false);
                                                        e.printStackTrace();
                                                    }
                                                }
                                                else
                                                {
                                                    MugView.this.showWarnning(false);
                                                }
                                                // Runs again here because the photo load finishes
                                                // after the mask callback and its bringViewsToFront
                                                // call.
                                                bringViewsToFront();
                                            }

                                            @Override
                                            public void onLoadingFailed(String s, View view, FailReason failReason)
                                            {
                                                super.onLoadingFailed(s, view, failReason);
                                            }
                                        });
                                }
                            }
                            else//no photo added
                            {
                                // The item has no photos, so any bitmap and face data left from an
                                // earlier photo are cleared and the low-resolution badge is
                                // hidden.
                                if(photoView != null)
                                {
                                    photoView.setImageBitmap(null);
                                    photoView.resetFaceInfo();
                                    showWarnning(false);
                                }
                            }
                        }
                        else//pure caption
                        {
                            // Pure caption templates keep any old photo view but cut its change,
                            // touch and click listeners, so edits to it no longer reach the item.
                            clearPhotoListeners();
                        }

                        //check need refresh add image
                        if(!isPureCaptionTemplate())
                        {
                            // The placeholder appears only when the item has no photos and the
                            // options ask for it.
                            if(currentItem == null || currentItem.getPhotos() == null || currentItem.getPhotos().size() <= 0)
                            {
                                if(viewOptions.showAddImage)
                                {
                                    // Rebuilt when it was never made or was removed from this
                                    // layout after a photo was added; otherwise it is shown again
                                    // and repositioned.
                                    if(addImageView == null || addImageView.getParent() == null)
                                    {
                                        addImageView = new LinearLayout(context);
                                        addImageView.setVisibility(View.VISIBLE);
                                        View imageLayout = LayoutInflater.from(context).inflate(
                                            AppResources.Layout2.view_holidaycard_addimage, null);
                                        LinearLayout.LayoutParams lParams =
                                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);
                                        lParams.gravity = Gravity.CENTER;

                                        addImageView.addView(imageLayout, lParams);
                                        addView(addImageView, getPhotoLayoutParams());
                                    }
                                    else
                                    {
                                        addImageView.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(addImageView, getPhotoLayoutParams());
                                    }
                                    // The placeholder takes the slot's scale factor on both axes
                                    // around its centre, without changing its layout size.
                                    final PhotoSlot slot = template.getDefaultPhotoSlot();
                                    addImageView.setScaleX(slot.scale);
                                    addImageView.setScaleY(slot.scale);
                                }
                                if(photoView != null)
                                {
                                    photoView.setImageBitmap(null);
                                    photoView.resetFaceInfo();
                                    showWarnning(false);
                                }
                            }//no photo added
                        }
                        //real mask
                        ViewGroup.LayoutParams lParams = MugView.this.maskView.getLayoutParams();
                        // The first time, the mask is added at the full view size; later refreshes
                        // only resize it.
                        if(lParams == null)
                        {
                            lParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
                            addView(MugView.this.maskView, lParams);
                        }
                        else
                        {
                            lParams.width = viewWidth;
                            lParams.height = viewHeight;
                            updateViewLayoutParams(MugView.this.maskView, lParams);
                        }

                        // The transparent background makes the mask show only its own bitmap
                        // pixels over the views beneath it.
                        MugView.this.maskView.setBackgroundResource(android.R.color.transparent);
                        MugView.this.maskView.setImageBitmap(bitmap);
                        // Caption views are built only when the template has caption slots.
                        if(template.getCaptionSlots().size() > 0)
                        {
                            if(MugView.this.template.isTextOnly())
                            {
                                // Text-only templates get one text view per slot, rebuilt on each
                                // refresh, instead of the single captionView.
                                createTextOnlyCaptions();
                            }
                            else
                            {
                                // In wrapped mode the padded text view shows the text, and a
                                // wrapper sized exactly to the slot sits above it to take clicks.
                                if(MugView.this.wrapCaptions)
                                {
                                    if(captionView == null)
                                    {
                                        captionView = new MyTextView(context);
                                        captionView.setVisibility(View.VISIBLE);
                                        // The "editText" tag marks this view as the caption
                                        // editor; nothing in this class reads it back.
                                        captionView.setTag("editText");
                                        addView(captionView, getCaptionLayoutParams());
                                    }
                                    else
                                    {
                                        captionView.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(captionView, getCaptionLayoutParams());
                                    }
                                    if(captionWrapper == null)
                                    {
                                        captionWrapper = new LinearLayout(context);
                                        captionWrapper.setContentDescription("m_captionWraperView");
                                        captionWrapper.setVisibility(View.VISIBLE);

                                        addView(captionWrapper, getCaptionWrapperLayoutParams());
                                    }
                                    else
                                    {
                                        captionWrapper.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(captionWrapper, getCaptionWrapperLayoutParams());
                                    }
                                    // Gravity is set again on every refresh, including for an
                                    // existing wrapper.
                                    captionWrapper.setGravity(Gravity.TOP|Gravity.LEFT);
                                    // The border setting follows the wrap mode: true when a
                                    // wrapper exists here, false in the unwrapped branch.
                                    if(captionView instanceof  MyTextView)
                                    {
                                        ((MyTextView)captionView).setBorderValidate(true);
                                    }
                                }
                                else
                                {
                                    if(captionView == null)
                                    {
                                        captionView = new MyTextView(context);
                                        captionView.setVisibility(View.VISIBLE);
                                        captionView.setTag("editText");
                                        addView(captionView, getCaptionLayoutParams());
                                    }
                                    else
                                    {
                                        captionView.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(captionView, getCaptionLayoutParams());
                                    }
                                    if(captionView instanceof  MyTextView)
                                    {
                                        ((MyTextView)captionView).setBorderValidate(false);
                                    }
                                }
                            }
                            //caption
                            if(currentItem != null && currentItem.getTexts() != null && currentItem.getTexts().size() > 0)
                            {
                                // Text and font size are filled in only when the item has text
                                // entries; otherwise the views keep their earlier content.
                                refreshCaption();
                            }
                            // A pure caption template loads no photo, so its refresh ends here
                            // with progress hidden and completion reported.
                            if(isPureCaptionTemplate())
                            {
                                showProgress(false);
                                if(loadListener != null)
                                {
                                    loadListener.onImageLoadingComplete(MugView.this);
                                }
                            }
                        }//has caption

                        // Inflated once and centred in the view. It starts GONE and becomes
                        // visible only through showWarnning.
                        if(warningView == null)
                        {
                            warningView = (LinearLayout) LayoutInflater.from(MugView.this.context).
                                inflate(AppResources.Layout2.view_upsell_warning, null);
                            FrameLayout.LayoutParams warningParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                            warningParams.gravity = Gravity.CENTER;
                            addView(warningView, warningParams);
                            warningView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    AlertDialog.Builder dialogBuilder =
                                        new AlertDialog.Builder(context);
                                    dialogBuilder.setTitle(AppResources.DialogTextId.DLG_TITLE_WARNING_SMALL_PHOTO);
                                    dialogBuilder.setMessage(AppResources.DialogTextId.low_resolution_message)
                                        .setPositiveButton(AppResources.DialogTextId.TXT_OK, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                try
                                                {
                                                    dialog.dismiss();
                                                }
                                                catch(Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    AlertDialog dialog = dialogBuilder.create();
                                    dialog.show();
                                    // The positive button exists only after show(), so the colour
                                    // can be applied only at this point.
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
                                }
                            });
                            warningView.setVisibility(View.GONE);
                        }
                        // The frame view takes MugView's own layout parameters, which
                        // refreshMugViewSize has just set. It stays GONE on every refresh here.
                        if(frameView == null)
                        {
                            frameView = new ImageView(context);
                            frameView.setScaleType(ImageView.ScaleType.FIT_XY);
                            addView(frameView, MugView.this.getLayoutParams());
                        }
                        else
                        {
                            updateViewLayoutParams(frameView, getLayoutParams());
                        }
                        //not show
                        frameView.setVisibility(View.GONE);
                        // With no photo there is no photo callback to end the refresh, so progress
                        // is hidden and completion reported here. When a photo exists, its load
                        // callback does this instead.
                        if(currentItem == null || currentItem.getPhotos() == null || currentItem.getPhotos().size() <= 0)
                        {
                            showProgress(false);
                            if(loadListener != null)
                            {
                                loadListener.onImageLoadingComplete(MugView.this);
                            }
                        }
                    }//onLoadingComplete

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason)
                    {
                        super.onLoadingFailed(s, view, failReason);
                        // A failed mask load ends the refresh with a failure callback, and no
                        // child views are created or updated.
                        showProgress(false);
                        if(loadListener != null)
                        {
                            loadListener.onImageLoadingFailed(MugView.this);
                        }
                    }
                }
            );
        }
        else
        {
            // Sample mode shows only the template's thumbnail (or the thumbnail for the chosen
            // colour) as the mask. No photo or caption views are created in this branch.
            String sampleName = this.template.getSampleUrl();
            if(this.mugItem != null && !TextUtils.isEmpty(this.mugItem.getColor()))
            {
                if(this.template.hasColorOptions())
                {
                    sampleName = this.mugItem.getColorOption_Thumbnail(this.mugItem.getColor());
                }
            }
            //remove out-dated image
            if(!sampleName.equals(this.maskView.getTag()))
            {
                // Clears the old image and hides the other children, for the same reason as in the
                // real-mask branch.
                this.maskView.setImageBitmap(null);
                //not visible
                hideView();
            }
            //update Tag if needed
            this.maskView.setTag(sampleName);
            // Uses the template's size as the decode target and the mask's tag for the stale
            // check, the same as the real-mask load.
            doLoadImage(sampleName, new ImageSize(
                (int)(this.template.getWidth() + this.baseOffset),
                (int)(this.template.getHeight() + this.baseOffset)),
                this.maskDisplayOptions, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String s, View view)
                    {
                        super.onLoadingStarted(s, view);
                        showProgress(true);
                        if(loadListener != null)
                        {
                            loadListener.onImageLoadingStarted(MugView.this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap)
                    {
                        super.onLoadingComplete(s, view, bitmap);
                        Logger.d(logTag, "internalRefresh--->sample mask, " + bitmap.getWidth() + ", " + bitmap.getHeight());
                        //check image id
                        if(!s.equals(MugView.this.maskView.getTag()))
                        {
                            return;
                        }
                        refreshMugViewSize(bitmap);
                        //real mask
                        ViewGroup.LayoutParams lParams = MugView.this.maskView.getLayoutParams();
                        // Also checks the parent, because the mask can hold layout parameters
                        // while detached after a failed re-add. In that case it is added again.
                        if(lParams == null || MugView.this.maskView.getParent() == null)
                        {
                            lParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
                            addView(MugView.this.maskView, lParams);
                        }
                        else
                        {
                            lParams.width = viewWidth;
                            lParams.height = viewHeight;
                            updateViewLayoutParams(MugView.this.maskView, lParams);
                        }
                        //set mask
                        MugView.this.maskView.setBackgroundResource(android.R.color.transparent);
                        MugView.this.maskView.setImageBitmap(bitmap);
                        //frame
                        if(frameView == null)
                        {
                            frameView = new ImageView(context);
                            frameView.setScaleType(ImageView.ScaleType.FIT_XY);
                            addView(frameView, MugView.this.getLayoutParams());
                        }
                        else
                        {
                            updateViewLayoutParams(frameView, getLayoutParams());
                        }
                        //not show
                        frameView.setVisibility(View.GONE);
                        // Nothing else loads in sample mode, so the refresh completes as soon as
                        // the thumbnail is shown.
                        showProgress(false);
                        if(loadListener != null)
                        {
                            loadListener.onImageLoadingComplete(MugView.this);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason)
                    {
                        super.onLoadingFailed(s, view, failReason);
                        showProgress(false);
                        if(loadListener != null)
                        {
                            loadListener.onImageLoadingFailed(MugView.this);
                        }
                    }
                }
            );
        }
        //re-add all to bring to front
        bringViewsToFront();
    }

    /**
     * Fixes the drawing order from bottom to top: photo, placeholder, warning, mask, captions,
     * wrappers, frame. Each bringToFront moves a view to the top, so a later call ends up above an
     * earlier one. The mask therefore covers the photo and warning, and the captions sit above the
     * mask.
     */
    protected void bringViewsToFront()
    {
        if(this.photoView != null)
        {
            this.photoView.bringToFront();
        }
        if(this.addImageView != null)
        {
            this.addImageView.bringToFront();
        };
        if(this.warningView != null)
        {
            this.warningView.bringToFront();
        }
        if(this.maskView != null)
        {
            this.maskView.bringToFront();
        }
        if(this.captionView != null)
        {
            this.captionView.bringToFront();
        }
        if(this.captionViews != null && !this.captionViews.isEmpty())
        {
            for(Map.Entry<String, MyTextView> entry : this.captionViews.entrySet())
            {
                entry.getValue().bringToFront();
            }
        }
        if(this.captionWrapper != null && this.wrapCaptions)
        {
            this.captionWrapper.bringToFront();
        }
        if(this.captionWrapperViews != null && !this.captionWrapperViews.isEmpty())
        {
            for(Map.Entry<String, LinearLayout> entry : this.captionWrapperViews.entrySet())
            {
                entry.getValue().bringToFront();
            }
        }
        if(this.frameView != null)
        {
            this.frameView.bringToFront();
        }
    }

    /**
     * ViewGroup.updateViewLayout throws when the view is not a child of this layout or the
     * parameters are of an unsuitable type. The fallback detaches the view from any other parent
     * and adds it here, which lets addView convert the parameters. A failure of that second step
     * is ignored.
     */
    protected void updateViewLayoutParams(View view, ViewGroup.LayoutParams layoutParams)
    {
        try
        {
            updateViewLayout(view, layoutParams);
        }
        catch(Exception e)
        {
            try
            {
                ViewParent p = view.getParent();
                if(p != null)
                {
                    ((ViewGroup)p).removeView(view);
                }
                // Re-adding puts the view on top of the drawing order, which is one reason callers
                // run bringViewsToFront afterwards.
                this.addView(view, layoutParams);
            }
            catch(Exception e2)
            {}
        }
    }

    /**
     * Converts the default photo slot's fractions into pixels. For example, an 800×600 view with a
     * slot at x 0.1, y 0.005 and size 0.5×0.5 gives 400×300 at left 80. The top is 0, because any
     * offset under 0.01 is treated as zero.
     */
    protected FrameLayout.LayoutParams getPhotoLayoutParams()
    {
        final PhotoSlot slot = this.template.getDefaultPhotoSlot();
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
            (int)(this.viewWidth * slot.width),
            (int)(this.viewHeight * slot.height)
        );
        lParams.leftMargin = Math.abs(slot.x) < 0.01 ? 0 : (int)(slot.x * this.viewWidth);
        lParams.topMargin = Math.abs(slot.y) < 0.01 ? 0 : (int)(slot.y * this.viewHeight);
        return lParams;
    }

    /**
     * The text view extends captionPadding past the default caption slot on every side. With an
     * 800px view, a slot left of 0.25 and width 0.5, and 40px padding, it is 480px wide with a
     * left margin of 160.
     */
    protected FrameLayout.LayoutParams getCaptionLayoutParams()
    {
        final MugCaptionSlot slot = this.template.getDefaultCaptionSlot();
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
            (int)(this.viewWidth * slot.width + this.captionPadding * 2f),
            (int)(this.viewHeight * slot.height + this.captionPadding * 2f)
        );
        lParams.leftMargin = (int)(slot.left * this.viewWidth  - this.captionPadding );
        lParams.topMargin = (int)(slot.top * this.viewHeight - this.captionPadding );
        return lParams;
    }

    /**
     * Same padded geometry as the default-slot version, but for a given slot; used by the
     * text-only per-slot views.
     */
    protected FrameLayout.LayoutParams getCaptionLayoutParams(MugCaptionSlot slot)
    {
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
            (int)(this.viewWidth * slot.width + this.captionPadding * 2f),
            (int)(this.viewHeight * slot.height + this.captionPadding * 2f)
        );
        lParams.leftMargin = (int)(slot.left * this.viewWidth - this.captionPadding );
        lParams.topMargin = (int)(slot.top * this.viewHeight - this.captionPadding );
        return lParams;
    }

    /**
     * Wrapper geometry is the bare slot rectangle, with no padding, so the click area matches the
     * printed region.
     */
    protected FrameLayout.LayoutParams getCaptionWrapperLayoutParams()
    {
        final MugCaptionSlot slot = this.template.getDefaultCaptionSlot();
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
            (int)(this.viewWidth * slot.width + 0),
            (int)(this.viewHeight * slot.height + 0)
        );
        lParams.leftMargin = (int)(slot.left * this.viewWidth  - 0);
        lParams.topMargin = (int)(slot.top * this.viewHeight - 0);
        return lParams;
    }

    protected FrameLayout.LayoutParams getCaptionWrapperLayoutParams(MugCaptionSlot slot)
    {
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
            (int)(this.viewWidth * slot.width + 0),
            (int)(this.viewHeight * slot.height + 0)
        );
        lParams.leftMargin = (int)(slot.left * this.viewWidth - 0);
        lParams.topMargin = (int)(slot.top * this.viewHeight - 0);
        return lParams;
    }

    /**
     * Shows the bitmap and attaches a new UpsellPhotoHelper sized to the photo slot in pixels,
     * with zero bleed. Its size type is the same numbers as text, for example "400x300" for a
     * 400×300 slot.
     */
    protected void resetImageTouchView(ImageTouchView view, Bitmap bitmap)
    {
        final boolean alwaysApplyFilter = true;
        view.setImageBitmap(bitmap);
        //create a new MDPhotoEditHelper instance
        FrameLayout.LayoutParams lParams = getPhotoLayoutParams();
        MDPhotoEditHelper helper = new UpsellPhotoHelper();
        helper.setViewSize(new SizeF(lParams.width, lParams.height));
        helper.setBleeding(new RectF(0, 0, 0, 0));
        helper.setFrameSize(new SizeF(lParams.width, lParams.height));
        helper.setSizeType(String.format(Locale.getDefault(), "%dx%d", lParams.width, lParams.height));
        helper.setBitmap(new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        MDCart.MDCartItem cartItem = this.mugItem.getCartItem(0);
        helper.initFaceInfo(cartItem);
        // With a cart item and saved edit info, the stored crop and zoom are restored, so a reload
        // keeps the user's framing.
        if(cartItem != null && this.mugItem.getDefaultPhoto().getEditInfo() != null)
        {
            helper.setRelativeMeta(this.mugItem.getDefaultPhoto().getEditInfo());
        }
        else
        {
            // Otherwise a fresh layout is computed from face detection and limited so no blank
            // area shows. It is then stored on the default photo, and the next refresh restores it
            // through the branch above.
            helper.ResetMeta();
            helper.doFaceDetect();
            if(alwaysApplyFilter)
            {
                helper.applyNoBlankLimit();
            }
            //update back
            this.mugItem.getDefaultPhoto().setEditInfo(helper.getRelativeMeta());
        }
        view.setInitialMaskHelper_AlwaysApplyFilter(helper);
    }

    /**
     * Re-applies the stored edit info and face data to the helper the view already has, without
     * reloading the bitmap. Any exception is caught and printed.
     */
    protected void resetImageTouchViewEditHelper(ImageTouchView view)
    {
        if(view == null)
        {
            return;
        }
        try
        {
            MDPhotoEditHelper helper = view.getMaskHelper();
            if(helper == null)
            {
                Logger.e(logTag, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
            }
            final MDCart.MDCartItem cartItem = this.mugItem.getCartItem(0);
            if(cartItem != null && this.mugItem.getDefaultPhoto().getEditInfo() != null)
            {
                helper.setRelativeMeta(this.mugItem.getDefaultPhoto().getEditInfo());
            }
            if(helper != null)
            {
                helper.initFaceInfo(cartItem);
            }
            view.setInitialMaskHelper_AlwaysApplyFilter(helper);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returning false while touch is disabled keeps every child from seeing the event and tells
     * the parent it was not consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if(!this.touchEnabled)
        {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The badge appears only when the options allow warnings and the argument is true. Before the
     * warning view is inflated this does nothing.
     */
    public void showWarnning(boolean b)
    {
        if(warningView == null)
        {
            return;
        }

        if(viewOptions.showWarning)
        {
            warningView.setVisibility(b ? View.VISIBLE : View.GONE);
        }
        else
        {
            warningView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect at the next dispatch; gesture support for the photo view is added only on the
     * next refresh.
     */
    public void enableTouch(boolean b)
    {
        this.touchEnabled = b;
    }

    public void setEditable(boolean b)
    {
        this.editable = b;
    }

    /**
     * Re-runs the full asynchronous rebuild with the current item, template and options.
     */
    public void refresh()
    {
        internalRefresh();
    }

    /**
     * Replaces the item and template with the cached ones for the size key, then rebuilds. The key
     * passed here is what is looked up, not the sizeKey field.
     */
    public void refreshTemplate(String sizeKey)
    {
        //update mugItem first, then template
        final MugItem item = MugItemCache.getInstance().getMugItem(sizeKey);
        final LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(sizeKey);
        //bind
        this.mugItem = item;
        this.template = template;
        refresh();
    }

    /**
     * Updates only the photo area and reports through the given listener instead of loadListener.
     * The caller chooses between a full reload (true) and re-applying edit info to the bitmap
     * already shown (false).
     */
    public void refreshPhoto(final boolean reloadImage, final PhotoLoadingListener listener)
    {
        final MDCart.MDCartItem cartItem = this.mugItem.getCartItem(0);
        if(cartItem == null)
        {
            // Without a first cart item nothing is changed, and no listener callback fires.
            Logger.e(logTag, "refreshPhoto--->cartItem==null!");
            return;
        }
        if(this.isPureCaptionTemplate())
        {
            return;
        }
        if(cartItem != null && this.mugItem.getPhotos() != null && this.mugItem.getPhotos().size() > 0)
        {
            //hide add image if necessary
            if(this.viewOptions.showAddImage)
            {
                if(this.addImageView != null && this.addImageView.getParent() != null)
                {
                    removeView(this.addImageView);
                }
            }
            //full or partial replacement
            if(reloadImage)
            {
                // Picks the source and cache options the same way as the photo load inside
                // internalRefresh.
                String previewName = cartItem.getPreview();
                DisplayImageOptions options = MugView.this.photoDisplayOptions;
                if(cartItem.getSource() == Source.Local)
                {
                    previewName = cartItem.getUri();
                    options = MugView.this.localPhotoDisplayOptions;
                }
                // This load writes no tag and makes no stale check, so its bitmap always replaces
                // what the photo view shows.
                doLoadImage(previewName, new ImageSize(viewWidth, viewHeight),
                    options, new SimpleImageLoadingListener()
                    {
                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap)
                        {
                            super.onLoadingComplete(s, view, bitmap);
                            //set background
                            setBackgroundResource(android.R.color.white);
                            MugView.this.photoView.setCustomPhotoViewMode(
                                CommonUtils.isPNG(s) ?
                                    CustomPhotoView.Mode.NORMAL_MODE :
                                    CustomPhotoView.Mode.FRAME_MODE);

                            resetImageTouchView(MugView.this.photoView, bitmap);
                            showProgress(false);
                            if(listener != null)
                            {
                                listener.onPhotoLoadingComplete(MugView.this);
                            }
                            if(mugItem.getPhotos() != null && mugItem.getPhotos().size() > 0)
                            {
                                try
                                {
                                    MDPhotoEditHelper.MDImageMeta meta = mugItem.getPhotos().get(0).getEditInfo();
                                    float rate = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                                    float rate1 = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                                    String maxsize = rate * template.getPhotoSlots().get(0).width + "x" + rate1 * template.getPhotoSlots().get(0).height;
                                    // Recomputes the low-resolution flag from the SKU and slot
                                    // size, as in the refresh callback.
                                    showWarnning(getWarningMessagePhoto(maxsize, getMugItem().getCartItem(0), meta));
                                }
                                catch(NumberFormatException e)
                                {
                                    MugView.this.showWarnning(false);
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                MugView.this.showWarnning(false);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason)
                        {
                            super.onLoadingFailed(s, view, failReason);
                            showProgress(false);
                            if(listener != null)
                            {
                                listener.onPhotoLoadingFailed(MugView.this);
                            }
                        }

                        @Override
                        public void onLoadingStarted(String s, View view)
                        {
                            super.onLoadingStarted(s, view);
                            showProgress(true);
                            if(listener != null)
                            {
                                listener.onPhotoLoadingStarted(MugView.this);
                            }
                        }
                    });
            }
            else
            {
                // No reload: the existing bitmap stays and only the helper's meta and face data
                // are refreshed.
                resetImageTouchViewEditHelper(this.photoView);
            }
        }
        else//no photo added
        {
            // With no photo, the placeholder is repositioned if it is still attached or built
            // again if not. The photo view's drawable is then cleared.
            if(this.viewOptions.showAddImage)
            {
                //re-add
                if(this.addImageView != null && this.addImageView.getParent() != null)
                {
                    updateViewLayoutParams(this.addImageView, this.getPhotoLayoutParams());
                }
                else
                {
                    this.addImageView = new LinearLayout(this.context);
                    View imageLayout = LayoutInflater.from(this.context).inflate(
                        AppResources.Layout2.view_holidaycard_addimage, null);
                    LinearLayout.LayoutParams lParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    lParams.gravity = Gravity.CENTER;
                    this.addImageView.addView(imageLayout, lParams);
                    addView(this.addImageView, this.getPhotoLayoutParams());
                }
                final PhotoSlot slot = this.template.getDefaultPhotoSlot();
                this.addImageView.setScaleX(slot.scale);
                this.addImageView.setScaleY(slot.scale);
                if(photoView != null)
                {
                    photoView.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Removes every previous per-slot view and wrapper from this layout, then builds one new text
     * view per caption slot, and a wrapper per slot in wrapped mode. This runs on each real-mask
     * refresh, so the maps always match the current template's slots.
     */
    private void createTextOnlyCaptions()
    {
        for(MyTextView oldView : this.captionViews.values())
        {
            removeView(oldView);
        }
        for(LinearLayout oldWrapper : this.captionWrapperViews.values())
        {
            removeView(oldWrapper);
        }
        this.captionWrapperViews.clear();
        if(this.wrapCaptions)
        {
            //text only, wrap captions
            this.captionViews.clear();
            for(MugCaptionSlot slot : this.template.getCaptionSlots())
            {
                MyTextView view = new MyTextView(context);
                view.setVisibility(View.VISIBLE);
                // Each slot's recalculated flag decides whether its text view draws a border; in
                // unwrapped mode no border is drawn.
                view.setBorderValidate(slot.reCalculated);
                this.captionViews.put(slot.slotName, view);
                addView(view, this.getCaptionLayoutParams(slot));
            }
            //wrapper
            this.captionWrapperViews.clear();
            for(MugCaptionSlot slot : this.template.getCaptionSlots())
            {
                LinearLayout wrapper = new LinearLayout(context);
                wrapper.setContentDescription(slot.slotName + "_m_captionWraperView");
                wrapper.setVisibility(View.VISIBLE);
                wrapper.setGravity(Gravity.TOP|Gravity.LEFT);
                this.captionWrapperViews.put(slot.slotName, wrapper);
                addView(wrapper, this.getCaptionWrapperLayoutParams(slot));
            }
        }
        else
        {
            //text only, do not wrap captions
            this.captionViews.clear();
            for(MugCaptionSlot slot : this.template.getCaptionSlots())
            {
                MyTextView view = new MyTextView(context);
                view.setVisibility(View.VISIBLE);
                view.setBorderValidate(false);
                this.captionViews.put(slot.slotName, view);
                addView(view, this.getCaptionLayoutParams(slot));
            }
        }
    }

    /**
     * For each text-only slot: set the text, colour and typeface, fit the font size, and write
     * back any fitted text. In unwrapped mode each view is first repositioned to its slot.
     */
    private void refreshTextOnlyCaptions()
    {
        if(!this.wrapCaptions)
        {
            for(Map.Entry<String, MyTextView> entry : this.captionViews.entrySet())
            {
                updateViewLayoutParams(entry.getValue(), this.getCaptionLayoutParams(this.template.getCaptionSlot(entry.getKey())));
            }
        }

        for(Map.Entry<String, MyTextView> entry : this.captionViews.entrySet())
        {
            String slotKey = entry.getKey();
            MugCaptionSlot slot = this.template.getCaptionSlot(slotKey);
            MyTextView editText = entry.getValue();
            //caption
            MugCaption caption = this.mugItem.getCaption(slotKey);
            // An edited or non-empty caption shows its own text; otherwise the slot's default text
            // is shown.
            if(caption.isLocalEdited() || !TextUtils.isEmpty(caption.getContent()))
            {
                editText.setText(caption.getContent());
            }
            else
            {
                editText.setText(slot.content);
            }
            // A slot with this colour value mirrors the "second_text" caption once that one has
            // been edited: it shows its first character in upper case, or nothing when it is
            // empty. For example, an edited "anna" shows "A".
            if(TextUtils.equals("second_text:first_char", slot.colorValue) )
            {
                MugCaption caption1 = this.mugItem.getCaption("second_text");
                if(caption1.isLocalEdited())
                {
                    if(TextUtils.isEmpty(caption1.getContent()))
                    {
                        editText.setText("");
                    }
                    else
                    {
                        editText.setText((caption1.getContent().charAt(0) + "").toUpperCase());
                    }
                    try
                    {
                        // Marks the mirroring caption as edited too, so the derived initial is
                        // kept as the caption's own content.
                        caption.setIsLocalEdited(true);
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            //Date parameter
            if(TextUtils.equals(slot.alignValue, "date"))
            {
                // An unedited date slot treats its default text as a SimpleDateFormat pattern and
                // shows the current time formatted with it. For example, the pattern "MMM d" shows
                // the month abbreviation and the day.
                if(!caption.isLocalEdited())
                {
                    try
                    {
                        Date date = new Date();
                        SimpleDateFormat format = new SimpleDateFormat(slot.content);
                        editText.setText(format.format(date));
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }//date parameter

            editText.setBackground(null);
            editText.setSlot(slot);
            editText.setFont(caption.getFont());
            editText.setTypeface(FontCache.getInstance().loadTypeface(slot.fontUrl));
            // With a mug colour and colour options, the text colour comes from that colour's
            // per-slot font colour. Otherwise it comes from the caption's own hex colour.
            if(!TextUtils.isEmpty(this.mugItem.getColor()))
            {
                if(this.template.hasColorOptions())
                {
                    editText.setTextColor(this.mugItem.getColorOptionFontColor(this.mugItem.getColor(), slot.slotName));
                }
                else
                {
                    editText.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
                }
            }
            else
            {
                editText.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
            }
            editText.setTextAlign(69632);
            editText.setSingleLine(true);
            editText.setBorderColor(slot.slotLabel);
            // Fitting reads the text just set on the view, so it must run after the content steps
            // above.
            final MugTextFitter.FitResult fitResult = refreshCaptionContentAndFontSize(slot, caption, editText);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitResult.fontSize);
            //caption result text
            if(caption.isLocalEdited())
            {
                // For an edited caption, the fitted text is stored back unless it differs only in
                // letter case, so the saved content matches what is shown.
                if(!fitResult.text.equalsIgnoreCase(caption.getContent()))
                {
                    try
                    {
                        caption.setContent(fitResult.text);
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            // Only recalculated slots show the fitted text; other slots keep the text set above.
            if(slot.reCalculated)
            {
                editText.setText(fitResult.text);
            }
            //scale
            editText.contentSizeToFit(fitResult.scale, caption.getFont(), false);
        }//for all caption views
    }//refreshTextOnlyCaptions

    /**
     * Fills the single caption view on photo templates from the item's first text entry, or hands
     * text-only templates to refreshTextOnlyCaptions. Nothing happens when the template has no
     * caption slots.
     */
    public void refreshCaption()
    {
        if(this.template.getCaptionSlots().size() <= 0)
        {
            return;
        }
        //text only
        if(this.template.isTextOnly())
        {
            refreshTextOnlyCaptions();
            return;
        }
        // In wrapped mode the text view and wrapper were placed by internalRefresh; only unwrapped
        // mode repositions the text view here.
        if(!this.wrapCaptions)
        {
            //update captionView position
            FrameLayout.LayoutParams lParams = this.getCaptionLayoutParams();
            updateViewLayoutParams(this.captionView, lParams);
        }
        this.captionView.setBackgroundDrawable(null);
        ArrayList<MugCaption> captions = this.mugItem.getTexts();
        if(captions == null || captions.isEmpty())
        {
            Logger.e(logTag, "refreshCaption--->captions==null!");
        }
        MugCaption caption = captions.get(0);
        if(this.captionView instanceof MyTextView)
        {
            //caption
            if(!caption.isLocalEdited() && TextUtils.isEmpty(caption.getContent()))
            {
                // An unedited, empty caption shows the default slot's text.
                String capContent = this.template.getDefaultCaptionSlot().content;
                ((MyTextView)this.captionView).setText(capContent);
            }
            else
            {
                ((MyTextView)this.captionView).setText(caption.getContent());
            }
            ((MyTextView)this.captionView).setSlot(this.template.getDefaultCaptionSlot());
            ((MyTextView)this.captionView).setFont(caption.getFont());
            this.captionView.setTypeface(
                FontCache.getInstance().loadTypeface(
                    this.template.getDefaultCaptionSlot().fontUrl));
            // Colour precedence is the same as for text-only slots, but it uses a single font
            // colour for the colour option instead of a per-slot one.
            if(!TextUtils.isEmpty(this.mugItem.getColor()))
            {
                if(this.template.hasColorOptions())
                {
                    this.captionView.setTextColor(this.mugItem.getColorOption_FontColor(this.mugItem.getColor()));
                }
                else
                {
                    this.captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
                }
            }
            else
            {
                this.captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
            }
            ((MyTextView)this.captionView).setTextAlign(69632);
            this.captionView.setSingleLine(true);
            // Fitting reads the text just set, so the order of content, then typeface, then fit
            // must be kept.
            final MugTextFitter.FitResult fitResult = refreshCaptionContentAndFontSize(this.template.getDefaultCaptionSlot(), caption, this.captionView);
            this.captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitResult.fontSize);
            //caption result text
            if(caption.isLocalEdited())
            {
                // For an edited caption, fitted text that differs in more than letter case
                // replaces the stored content. Unlike text-only slots, the fitted text is always
                // displayed here.
                if(!fitResult.text.equalsIgnoreCase(caption.getContent()))
                {
                    try
                    {
                        caption.setContent(fitResult.text);
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            ((MyTextView)this.captionView).setText(fitResult.text);
            //scale
            ((MyTextView)this.captionView).contentSizeToFit(fitResult.scale, caption.getFont(), false);
        }
    }

    /**
     * Fits the text into the slot at a stored base size, then scales the font to this view. It
     * returns null when any argument is null, and callers read the result without checking.
     */
    protected MugTextFitter.FitResult refreshCaptionContentAndFontSize(final MugCaptionSlot slot,
                                                                       final MugCaption caption,
                                                                       final TextView editText)
    {
        if(slot == null || caption == null || editText == null)
        {
            Logger.e(logTag, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }

        if(this.fontSizer == null)
        {
            this.fontSizer = new MugTextFitter();
        }
        // Without a stored base width, the fit runs at this view's width and the ratio stays 1.
        final int prevWidth = SecurePrefs.instance().getInt("mug_base_width", 0);
        final int prevHeight = SecurePrefs.instance().getInt("mug_base_height", 0);
        float ratio = 1f;
        final int width;
        // With a stored base width of 1000 and a view 500px wide, the ratio is 0.5. The text is
        // fitted at 1000px and the font is then halved.
        if(prevWidth == 0)
        {
            width = this.viewWidth;
        }
        else
        {
            //calculate ratio
            ratio = (float)this.viewWidth / prevWidth;
            width = prevWidth;
        }
        // Height uses the stored base height when there is one, but it plays no part in the ratio.
        final int height = prevHeight == 0 ? this.viewHeight : prevHeight;
        fontSizer.slotKey = slot.slotName;
        fontSizer.text = editText.getText() == null ? "" : editText.getText().toString();
        // Bounds are the slot's fractional size at the base dimensions. A slot 0.6 wide on a base
        // of 1000 gives 600px.
        fontSizer.bounds = new RectF(0, 0,
            width * slot.width + this.baseOffset,
            height * slot.height + this.baseOffset);
        fontSizer.style = slot;
        fontSizer.caption = caption;
        // The fitter object is shared and reused. Every input is overwritten before run, so no
        // value leaks from the previous slot.
        fontSizer.fitEnabled = false;
        MugTextFitter.FitResult result = fontSizer.run();
        if(Float.compare(ratio, 1) != 0)
        {
            result.fontSize = result.fontSize * ratio;
        }
        return result;
    }

    /**
     * Text-only templates never count as having a photo, even when the item holds photos.
     */
    public boolean isPhotoAdded()
    {
        if(this.mugItem == null)
        {
            return false;
        }
        if(this.template != null)
        {
            if(this.template.isTextOnly())
            {
                return false;
            }
        }
        return this.mugItem.getPhotos() != null && this.mugItem.getPhotos().size() > 0;
    }

    /**
     * A null or empty photo slot list makes the template pure caption.
     */
    public boolean isPureCaptionTemplate()
    {
        ArrayList<PhotoSlot> photoSlots = this.template.getPhotoSlots();
        return photoSlots == null || photoSlots.size() <= 0;
    }

    /**
     * NonViewAware lets the loader decode the bitmap without binding it to a view. The bitmap
     * reaches only the listener, which places it. An empty name logs an error and returns without
     * calling the listener, so no start or completion callback fires.
     */
    protected void doLoadImage(String photoUrl, ImageSize targetSize,
                               DisplayImageOptions options,
                               com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener)
    {
        if(TextUtils.isEmpty(photoUrl))
        {
            Logger.e(logTag, "doLoadImage--->uri==null!");
            return;
        }
        NonViewAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(photoUrl, imageAware, options, loadingListener);
    }

    /**
     * Callbacks for refreshPhoto's own reload, separate from the full-refresh listener.
     */
    public static interface PhotoLoadingListener
    {
        void onPhotoLoadingStarted(MugView view);
        void onPhotoLoadingFailed(MugView view);
        void onPhotoLoadingComplete(MugView view);
    }//PhotoLoadingListener

    /**
     * Callbacks for the whole refresh started by init or refresh. Completion fires after the photo
     * is shown, or straight after the mask when there is no photo.
     */
    public static interface ImageLoadingListener
    {
        void onImageLoadingStarted(MugView view);
        void onImageLoadingFailed(MugView view);
        void onImageLoadingComplete(MugView view);
    }//ImageLoadingListener

    /**
     * Notified from the photo view's change listener after the item's edit info and the warning
     * have been updated.
     */
    public interface PhotoChangeListener
    {
        void imageChanged(View view);
    }//PhotoChangeListener

    /**
     * Options read only at init: the placeholder, forcing the real mask, allowing the warning
     * badge, and wrapping captions in click layers.
     */
    public static class LayoutOptions
    {
        boolean showAddImage;
        boolean forceRefresh;
        boolean showWarning;
        boolean wrapCaptionsOption;

        public LayoutOptions()
        {
            this(false, false, false, false);
        }

        public LayoutOptions(boolean showAddImage, boolean forceRefresh, boolean showWarning, boolean wrapCaptionsOption)
        {
            this.showAddImage = showAddImage;
            this.forceRefresh = forceRefresh;
            this.showWarning = showWarning;
            this.wrapCaptionsOption = wrapCaptionsOption;
        }
    }//LayoutOptions

    /**
     * In wrapped mode the listener goes on the wrappers: on a text-only template only those whose
     * slot is recalculated, each tagged with its slot name. The text views also get the listener,
     * under the same slot rule on text-only templates. On a photo template both the wrapper and
     * the text view get it.
     */
    public void addCaptionClickListener(View.OnClickListener clickListener)
    {
        if(this.wrapCaptions)
        {
            if(this.template.isTextOnly())
            {
                if(this.captionWrapperViews != null && !this.captionWrapperViews.isEmpty())
                {
                    for(Map.Entry<String, LinearLayout> entry : this.captionWrapperViews.entrySet())
                    {
                        // The slot-name tag lets one shared listener tell which caption was
                        // tapped.
                        entry.getValue().setTag(entry.getKey());
                        if(this.mugItem.getLayoutTemplate().getCaptionSlot(entry.getKey()).reCalculated)
                        {
                            entry.getValue().setOnClickListener(clickListener);
                        }
                    }
                }
            }
            else
            {
                if(this.captionWrapper != null)
                {
                    this.captionWrapper.setOnClickListener(clickListener);
                }
            }
        }//wrap
        if(this.template.isTextOnly())
        {
            if(this.captionViews != null && !this.captionViews.isEmpty())
            {
                for(Map.Entry<String, MyTextView> entry : this.captionViews.entrySet())
                {
                    entry.getValue().setTag(entry.getKey());
                    if(this.mugItem.getLayoutTemplate().getCaptionSlot(entry.getKey()).reCalculated)
                    {
                        entry.getValue().setOnClickListener(clickListener);
                    }
                }
            }
        }
        else
        {
            if(this.captionView != null)
            {
                this.captionView.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Does nothing until the first real-mask refresh has created the photo view.
     */
    public void addPhotoClickListener(View.OnClickListener clickListener)
    {
        if(this.photoView != null)
        {
            this.photoView.setOnClickListener(clickListener);
        }
    }

    public void addPhotoClickListener(ImageTouchView.OnImageClickListener listener)
    {
        if(this.photoView != null)
        {
            this.photoView.setImageOnClickListener(listener);
        }
    }

    /**
     * The loading overlay is inflated once at the view size and centred. On later calls it is only
     * resized. Showing it also raises it above every other child.
     */
    public void showProgress(boolean b)
    {
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        lParams.gravity = Gravity.CENTER;
        if(this.progressView == null)
        {
            View view = LayoutInflater.from(this.context).inflate(AppResources.Layout2.view_holidaycard_loading, null);
            this.progressView = (FrameLayout) view;
            addView(view, lParams);
        }
        else
        {
            updateViewLayoutParams(this.progressView, lParams);
        }
        if(this.progressView != null)
        {
            this.progressView.setVisibility(b ? View.VISIBLE : View.GONE);
            if(b) this.progressView.bringToFront();
        }
    }

    /**
     * Draws the preview into a bitmap whose longer side is at most 400px. An unmeasured view is
     * measured and laid out at its pixel size first; a measured one uses its layout parameter
     * size.
     */
    public Bitmap getCachedBmpOfView()
    {
        int width = this.viewWidth;
        int height = this.viewHeight;
        if(this.getMeasuredHeight() <= 0)
        {
            measure(this.viewWidth, this.viewHeight);
            layout(0, 0, this.viewWidth, this.viewHeight);
        }
        else
        {
            width = this.getLayoutParams().width;
            height = this.getLayoutParams().height;
        }
        //scale
        float ratio = 1f;
        // For 800×600 the ratio is 400/800 = 0.5, which gives a 400×300 bitmap. A view of 400×400
        // or smaller keeps ratio 1.
        if(width > 400 || height > 400)
        {
            ratio = 400f / (width > height ? width : height);
        }
        // RGB_565 stores no alpha, so transparent areas come out opaque.
        Bitmap bitmap = Bitmap.createBitmap((int)(width * ratio), (int)(height * ratio), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(ratio, ratio);
        this.draw(canvas);
        return bitmap;
    }

    /**
     * Returns true when the photo has too few pixels for the print size at 120 pixels per unit,
     * allowing for zoom and rotation. Every early exit and every exception returns false.
     */
    protected boolean getWarningMessagePhoto(String maxSize, MDCart.MDCartItem itemData, MDPhotoEditHelper.MDImageMeta editInfo)
    {
        int minDpiThreshold = 120;
        try
        {
            //no warning for dropbox photos
            if(itemData.getSelectedPhoto().source == Source.Dropbox)
            {
                return false;
            }
            // Local HEIC and HEIF files, matched by URI suffix in lower case, never raise the
            // warning.
            if(itemData.getSelectedPhoto().source == Source.Local)
            {
                //check extension
                String uriStr = itemData.getUri();
                if(!TextUtils.isEmpty(uriStr))
                {
                    uriStr = uriStr.toLowerCase();
                    if(uriStr.endsWith("heic") || uriStr.endsWith("heif"))
                    {
                        return false;
                    }
                }
            }
            if(maxSize.isEmpty())
            {
                return false;
            }
            //use input edit info or the preferred edit info of the item
            MDPhotoEditHelper.MDImageMeta useInfo = editInfo != null ? editInfo : itemData.getPreferedEditInfo(maxSize);
            // A prefix up to the first underscore is dropped, so "mug_2.0x1.5" becomes "2.0x1.5".
            maxSize = maxSize.contains("_") ? maxSize.substring(maxSize.indexOf("_") + 1) : maxSize;

            // The text before the first "x" is the width and the text after it is the height. A
            // string without "x" throws and ends in false.
            double maxWidth = Double.valueOf(maxSize.substring(0, maxSize.indexOf("x")));
            double maxHeight = Double.valueOf(maxSize.substring(maxSize.indexOf("x") + 1, maxSize.length()));
            boolean rotateAngle = false;
            float scale = 1.0f;
            if(useInfo != null)
            {
                // Any rotation of 0.01 degrees or more counts as rotated and selects the portrait
                // comparison below.
                final boolean rotate = Math.abs(useInfo.rotate - 0) < 0.01f;
                rotateAngle = !rotate;
                scale = useInfo.zoom;
            }
            // Zoom raises the pixels needed. With 2.0×1.5 and zoom 1 the thresholds are 240×180;
            // with zoom 2 they are 480×360.
            int unScaledVisibleWidth = (int)(maxWidth * minDpiThreshold * scale);
            int unScaledVisibleHeight = (int)(maxHeight * minDpiThreshold * scale);//120dpi minimum dpi
            // A zero image dimension means the size is unknown, so no warning is given.
            if(itemData.getImageWidth() == 0 || itemData.getImageHeight() == 0)
            {
                return false;
            }
            int originWidth = itemData.getImageWidth();
            int originHeight = itemData.getImageHeight();
            if(originWidth >= 1 && originHeight >= 1)
            {
                {
                    int orgMin = Math.min(originWidth, originHeight);
                    int orgMax = Math.max(originWidth, originHeight);
                    boolean isPortrait = rotateAngle;
                    // A square, unzoomed image is compared only on its side, against the width
                    // threshold.
                    if (itemData.getImageWidth() == itemData.getImageHeight() && Math.abs(scale - 1.0) < 0.01)
                    {
                        return orgMin < unScaledVisibleWidth;
                    }
                    else
                    {
                        // Rotated images test the shorter side against the height threshold.
                        // Otherwise a warning is given when the shorter side misses the width
                        // threshold or the longer side misses the height threshold. For a 200×300
                        // image against 240×180, 200 < 240 gives true.
                        return isPortrait ?
                            (orgMin < unScaledVisibleHeight) :
                            (orgMin < unScaledVisibleWidth ||
                                orgMax < unScaledVisibleHeight);
                    }
                }
            }//if(photo width>0 && height>0)
        }//try block
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Forces this view's own layout size to the pixel size given to init. The frame view then
     * copies these parameters.
     */
    protected void refreshMugViewSize(Bitmap bitmap)
    {
        //reset view size
        ViewGroup.LayoutParams lParams = getLayoutParams();
        if(lParams == null)
        {
            lParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
        }
        else
        {
            lParams.width = viewWidth;
            lParams.height = viewHeight;
        }
        this.setLayoutParams(lParams);
    }

    /**
     * Only captions on text-only templates count here; an edited caption on a photo template never
     * selects the real-mask branch on its own.
     */
    protected boolean isCaptionEdited()
    {
        if(this.template.isTextOnly())
        {
            for(MugCaption caption : this.mugItem.getTexts())
            {
                if(caption.isLocalEdited())
                {
                    return true;
                }
            }
        }//text only
        return false;
    }

    public LayoutTemplate getTemplate()
    {
        return this.template;
    }

    /**
     * Uses INVISIBLE rather than GONE so the views keep their layout space while the new mask
     * loads. The photo bitmap is dropped too.
     */
    protected void hideView()
    {
        if(this.photoView != null)
        {
            this.photoView.setImageBitmap(null);
            this.photoView.setVisibility(View.INVISIBLE);
        }
        if(this.addImageView != null)
        {
            this.addImageView.setVisibility(View.INVISIBLE);
        };
        if(this.captionWrapper != null){
            this.captionWrapper.setVisibility(View.INVISIBLE);
        };
        if(this.captionView != null){
            this.captionView.setVisibility(View.INVISIBLE);
        };
        if(this.warningView != null){
            this.warningView.setVisibility(View.INVISIBLE);
        };
        for(Map.Entry<String, LinearLayout> entry : this.captionWrapperViews.entrySet())
        {
            entry.getValue().setVisibility(View.INVISIBLE);
        }
        for(Map.Entry<String, MyTextView> entry : this.captionViews.entrySet())
        {
            entry.getValue().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must be called only after photoView exists. After each gesture it stores the helper's meta
     * as the item's photo edit info when a cart item exists. It then re-evaluates the
     * low-resolution warning with that meta and finally notifies photoChangeListener.
     */
    public void initPhotoViewListener(){
        this.photoView.setImageChangeListener(new ImageTouchView.OnImageChangeListener()
        {
            @Override
            public void imageChanged(View view)
            {
                MDPhotoEditHelper helper = photoView.getMaskHelper();
                if(helper != null)
                {
                    MDPhotoEditHelper.MDImageMeta meta = helper.getRelativeMeta();
                    //update edit info
                    ArrayList<MugPhoto> photos = mugItem.getPhotos();
                    if(photos != null && photos.size() > 0)
                    {
                        final MDCart.MDCartItem cartItem = mugItem.getCartItem(0);
                        helper.initFaceInfo(cartItem);
                        if(cartItem != null)
                        {
                            mugItem.getDefaultPhoto().setEditInfo(meta);
                        }
                    }
                    try
                    {
                        float rate = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                        float rate1 = Float.parseFloat(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                        String maxsize = rate * template.getPhotoSlots().get(0).width + "x" + rate1 * template.getPhotoSlots().get(0).height;
                        // The live meta from the helper is passed, so the warning follows the zoom
                        // the user has just applied.
                        boolean showWarning= getWarningMessagePhoto (maxsize, getMugItem().getCartItem(0), helper.getRelativeMeta());
                        showWarnning(showWarning);
                    }
                    catch (NumberFormatException e)
                    {
                        showWarnning(false);
                        e.printStackTrace();
                    }
                    if(photoChangeListener != null)
                    {
                        photoChangeListener.imageChanged(view);
                    }
                }
            }
        });
    }

    //clear listeners
    private void clearPhotoListeners()
    {
        // Detaches the change, touch and image-click listeners; the view itself and its bitmap
        // stay in place.
        if(this.photoView != null)
        {
            this.photoView.setImageChangeListener(null);
            this.photoView.setOnTouchListener(null);
            this.photoView.setImageOnClickListener(null);
        }
    }

    /**
     * Returns the live map, which is cleared and refilled on each text-only refresh, so callers
     * should not keep entries across refreshes.
     */
    public HashMap<String, LinearLayout> getCaptionWraperViewMap()
    {
        return this.captionWrapperViews;
    }
}

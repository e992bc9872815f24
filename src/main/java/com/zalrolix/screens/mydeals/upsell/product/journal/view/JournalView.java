/*
 * Builds an on-screen preview of a journal product from a layout template, a journal item and its
 * first cart photo, stacking child views inside a FrameLayout. init stores the item, template,
 * pixel size, display options and listener, then runs internalRefresh; refresh, refreshTemplate
 * and refreshAfterScreenRotate all re-enter the same path. internalRefresh loads either a sample
 * image or a mask layer through Universal Image Loader, and the callbacks then size the view and
 * build the photo view, add-photo placeholder, caption, warning icon and overlay. Each async
 * callback compares the loaded URI with the tag of the target view, so a result that arrives after
 * a newer request is dropped. Photo edit data is written back to the item's default photo, and a
 * low-resolution warning is recomputed from the product SKU size whenever the photo loads or
 * changes.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.FontCache;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.CaptionFitter;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalPhoto;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalStore;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.MyTextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class JournalView extends FrameLayout {

    private final static String TAG = JournalView.class.getSimpleName();
    /**
     * Computed once when the class loads, from the application context rather than this view's
     * context. getCaptionLayoutParams adds it on every side of the caption slot, so the caption
     * view reaches this many pixels past the slot in each direction.
     */
    public static float captionPadding = CommonUtils.dipToPixels(AppConfig.getApplication(), 20);

    /**
     * Shows the template image, either the sample or the mask layer. Its tag holds the URL last
     * requested, and the load callbacks compare against it to drop stale results.
     */
    protected ImageView baseImageView;
    protected LinearLayout warningView;
    protected LinearLayout addPhotoPlaceholder;
    /**
     * Created lazily, and only in the mask path for templates that have photo slots. Its tag holds
     * the URI of the photo last requested.
     */
    protected ImageTouchView photoView;
    protected TextView captionView;
    protected LinearLayout captionWrapperView;
    protected ImageView overlayImageView;
    protected FrameLayout loadingView;

    /**
     * Told when the template load starts, fails or completes. When the item has photos, completion
     * is reported only after the photo itself loads.
     */
    protected ImageLoadingListener imageListener;
    /**
     * Fired from the photo view's change listener, after the edit meta has been synced and the
     * warning updated.
     */
    protected PhotoChangedListener photoChangedListener;

    /**
     * Set by init and used to create child views and the warning dialog. Methods that inflate
     * views dereference it, so init must run first.
     */
    protected Context context;
    protected JournalItem journalItem;
    protected JournalLayoutTemplate template;
    /**
     * Pixel size applied to this view's own layout params. Every slot fraction in the template is
     * multiplied by it to get child positions and sizes.
     */
    protected int viewWidth;
    protected int viewHeight;
    protected final int mode = 0;
    /**
     * Overwritten from DisplayOptions in init. When true, the caption gets a bordered wrapper view
     * sized exactly to the slot.
     */
    protected boolean captionWrapped = true; // if captionWrapped, it has a background

    /**
     * Read by dispatchTouchEvent on every event. internalRefresh also reads it when it sets up the
     * photo view, so gestures are only added if enableTouch(true) ran before that refresh.
     */
    protected boolean touchEnabled = false;
    protected boolean editable = false;

    /**
     * The defaults are all false with mask type 0, and init replaces them. internalRefresh reads
     * forceRefresh, maskType, showAddPhotoHint and showWarning from here.
     */
    protected DisplayOptions displayOptions = new DisplayOptions();
    /**
     * Reused across caption refreshes. refreshCaptionContentAndFontSize overwrites all of its
     * inputs before each run.
     */
    protected CaptionFitter captionHelper = new CaptionFitter();
    
    /**
     * The mask and photo option sets are identical: memory and disk cache, EXACTLY scaling to the
     * target size, ARGB_8888 and plain display.
     */
    protected final DisplayImageOptions maskOptions;
    protected final DisplayImageOptions photoOptions;
    /**
     * Differs from photoOptions only in skipping the disk cache. It is chosen for cart items whose
     * source is Local.
     */
    protected final DisplayImageOptions localPhotoOptions;
    
    /**
     * Each of the three constructors builds the same three option sets, because the fields are
     * final and must be assigned in every constructor.
     */
    public JournalView(Context context) {
        super(context);

        // mask
        maskOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();
        
        photoOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();
        
        localPhotoOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(false)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();
    }

    public JournalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // mask
        maskOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();
        
        photoOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();

        localPhotoOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(false)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();
    }

    public JournalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // mask
        maskOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();
        
        photoOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();

        localPhotoOptions = new DisplayImageOptions.Builder()//
                .resetViewBeforeLoading(true)//
                .cacheInMemory(true)//
                .cacheOnDisk(false)//
                .considerExifParams(true)//
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)//
                .bitmapConfig(Bitmap.Config.ARGB_8888)//
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())//
                .build();
    }

    /**
     * Can be set at any time. The photo change listener reads the field when a change fires, not
     * when the listener is installed.
     */
    public void setPhotoChangedListener(PhotoChangedListener photoChangedListener) {
        this.photoChangedListener = photoChangedListener;
    }

    /**
     * Must be called before refresh, refreshPhoto or refreshCaption, because they dereference the
     * template and display options. A null displayOptions fails at the captionWrapped copy. The
     * context passed here, not getContext(), is the one used for child views and the warning
     * dialog.
     */
    public void init(Context context, JournalItem item, JournalLayoutTemplate template, int width, int height, DisplayOptions displayOptions, ImageLoadingListener imageListener) {
        this.context = context;
        this.journalItem = item;
        this.template = template;
        this.viewWidth = width;
        this.viewHeight = height;
        this.imageListener = imageListener;
        this.displayOptions = displayOptions;
        this.captionWrapped = displayOptions.captionWrapped;
        internalRefresh();
    }

    public JournalItem getJournalItem() {
        return this.journalItem;
    }

    public ImageTouchView getImageTouchView() {
        return this.photoView;
    }

    public TextView getCaptionView() {
        return this.captionView;
    }

    /**
     * Chooses between two rendering paths and starts one async template load. In the template-only
     * path the sample image (or color thumbnail) is shown alone. In the mask path the mask layer
     * is loaded and, unless maskType is 1, the photo, placeholder, caption, warning icon and
     * overlay are built in its completion callback. Child views are created once and then only
     * re-laid-out, so repeated refreshes reuse them.
     */
    @SuppressWarnings("deprecation")
    protected void internalRefresh() {
        // Gray stays as the background until a photo load switches it to white.
        setBackgroundResource(android.R.color.darker_gray);

        // step 1: mask
        if (baseImageView == null) {
            // Created once and kept across refreshes. Its tag carries the URL comparison used to
            // skip redundant clearing.
            baseImageView = new ImageView(getContext());
        }
        // Captured so the callbacks see the item that was current when this refresh started, even
        // if journalItem is replaced later.
        final JournalItem currentItem = this.journalItem;
        // Template-only is chosen when there is no item, or the item has no photo and
        // isCaptionEdited is false, unless forceRefresh is set. For example, an item with zero
        // photos and forceRefresh false shows the sample, but with forceRefresh true it takes the
        // mask path. Pure-caption templates count as having a photo, so an existing item always
        // takes the mask path for them.
        boolean isTemplateOnly = false;
        if ((currentItem == null || (currentItem != null && !isPhotoAdded() && !isCaptionEdited()))
                && !this.displayOptions.forceRefresh) {
            isTemplateOnly = true;
        }
        
        // The template-only path adds only the base image and overlay. Photo and caption views
        // stay as hideView left them.
        if (isTemplateOnly) {
            // template only

            String sampleUrl = template.getSampleUrl();

            // When the item has a color and the template offers color options, the color's
            // thumbnail replaces the sample URL.
            String colorId = this.journalItem.getColor();
            if (!TextUtils.isEmpty(colorId) && this.template.hasColorOptions()) {
                sampleUrl = this.journalItem.getColorOption_Thumbnail(this.journalItem.getColor());
            }
            // A different URL clears the old bitmap and hides the other children, so the previous
            // template's content does not show while the new one loads. The same URL keeps the
            // current picture on screen during the reload.
            boolean lastUrlLoaded = sampleUrl.equals(baseImageView.getTag());
            if (!lastUrlLoaded) {
                baseImageView.setImageBitmap(null);
                hideView();
            }
            // The tag must be set before the load starts, because the callback compares the loaded
            // URI against it.
            baseImageView.setTag(sampleUrl);
            
            // The target size is the template's own width and height, truncated to int, not the
            // view size. The view is resized separately.
            this.doLoadImage(sampleUrl, new com.nostra13.universalimageloader.core.assist.ImageSize((int) template.getWidth(), (int) template.getHeight()), maskOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger.d(TAG, "internalRefresh--->sample mask, " + loadedImage.getWidth() + ", " + loadedImage.getHeight());
                    // A newer refresh may have retagged the view with another URL, and this result
                    // is then ignored.
                    if (!imageUri.equals(baseImageView.getTag())) {
                        return;
                    }
                    // Applies viewWidth and viewHeight to this view's own layout params before the
                    // children are sized from them.
                    refreshJournalViewSize(loadedImage);

                    ViewGroup.LayoutParams imageLayoutParams = baseImageView.getLayoutParams();
                    // The base image is added the first time, or again if it was detached.
                    // Otherwise only its size is updated.
                    if (imageLayoutParams == null || baseImageView.getParent() == null) {
                        imageLayoutParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
                        addView(baseImageView, imageLayoutParams);
                    } else {
                        imageLayoutParams.width = viewWidth;
                        imageLayoutParams.height = viewHeight;
                        updateViewLayoutParams(baseImageView, imageLayoutParams);
                    }
                    baseImageView.setBackgroundResource(android.R.color.transparent);
                    baseImageView.setImageBitmap(loadedImage);

                    // The overlay is created once with FIT_XY and always left GONE here. It uses
                    // this view's own layout params, so it covers the whole view.
                    if (overlayImageView == null) {
                        overlayImageView = new ImageView(JournalView.this.context);
                        overlayImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(overlayImageView, JournalView.this.getLayoutParams());
                    } else {
                        updateViewLayoutParams(overlayImageView, JournalView.this.getLayoutParams());
                    }
                    // After the template-only load the spinner is hidden and completion is
                    // reported straight away, since there is no photo to wait for.
                    overlayImageView.setVisibility(View.GONE);
                    showProgress(false);
                    if (imageListener != null) {
                        imageListener.onImageLoadingComplete(JournalView.this);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    showProgress(false);
                    if (imageListener != null) {
                        imageListener.onImageLoadingFailed(JournalView.this);
                    }
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    showProgress(true);
                    if (imageListener != null) {
                        imageListener.onImageLoadingStarted(JournalView.this);
                    }
                }
            });
        } else {
            // The mask layer is selected by displayOptions.maskType and passed straight to the
            // template.
            String imageUrl = template.getMaskLayer(displayOptions.maskType);
            // Same stale-URL handling as the sample path: only a changed URL clears the base image
            // and hides the children.
            boolean lastUrlLoaded = imageUrl.equals(baseImageView.getTag());
            if (!lastUrlLoaded) {
                baseImageView.setImageBitmap(null);
                hideView();
            }
            baseImageView.setTag(imageUrl);

            // Same target size and mask options as the sample load. Everything else in this path
            // happens in the completion callback.
            this.doLoadImage(imageUrl, new com.nostra13.universalimageloader.core.assist.ImageSize((int) template.getWidth(), (int) template.getHeight()), maskOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger.d(TAG, "internalRefresh--->real mask, " + loadedImage.getWidth() + ", " + loadedImage.getHeight());
                    if (!imageUri.equals(baseImageView.getTag())) {
                        return;
                    }
                    refreshJournalViewSize(loadedImage);
                    // maskType 1 renders only the mask image and the overlay, like the
                    // template-only path, and reports completion immediately.
                    if (displayOptions.maskType == 1) {
                        ViewGroup.LayoutParams imageLayoutParams = baseImageView.getLayoutParams();
                        if (imageLayoutParams == null || baseImageView.getParent() == null) {
                            imageLayoutParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
                            addView(baseImageView, imageLayoutParams);
                        } else {
                            imageLayoutParams.width = viewWidth;
                            imageLayoutParams.height = viewHeight;
                            updateViewLayoutParams(baseImageView, imageLayoutParams);
                        }
                        baseImageView.setBackgroundResource(android.R.color.transparent);
                        baseImageView.setImageBitmap(loadedImage);

                        if (overlayImageView == null) {
                            overlayImageView = new ImageView(JournalView.this.context);
                            overlayImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            addView(overlayImageView, JournalView.this.getLayoutParams());
                        } else {
                            updateViewLayoutParams(overlayImageView, JournalView.this.getLayoutParams());
                        }
                        overlayImageView.setVisibility(View.GONE);
                        
                        showProgress(false);
                        if (imageListener != null) {
                            imageListener.onImageLoadingComplete(JournalView.this);
                        }
                    } else {
                        
                        // photo
                        if (!isPureCaptionTemplate()) {
                            // Created once with MATRIX scaling so ImageTouchView can apply its own
                            // transform. The change listener is attached before the view is added,
                            // and the view is placed in the default photo slot rectangle.
                            if (photoView == null) {
                                photoView = new ImageTouchView(context);
                                photoView.setScaleType(ImageView.ScaleType.MATRIX);
                                initPhotoViewListener();
                                addView(photoView, getPhotoLayoutParams());
                            } else {
                                updateViewLayoutParams(photoView, getPhotoLayoutParams());
                            }
                            // Gestures are only ever added here, and only when touch was enabled
                            // before this refresh. Nothing in this class removes them.
                            if (touchEnabled) {
                                photoView.addTouchSupport();
                                photoView.enableGesture(true);
                            }
                            // With at least one photo, the add-photo placeholder is removed from
                            // the hierarchy instead of just being hidden.
                            if (currentItem != null && currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0) {
                                if (displayOptions.showAddPhotoHint && addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null) {
                                    removeView(addPhotoPlaceholder);
                                }
                                
                                // The first cart item supplies the image: its preview URL for
                                // remote sources, or its local URI with the no-disk-cache options
                                // for Local.
                                MDCart.MDCartItem cartItem = journalItem.getCartItem(0);
                                if (cartItem != null) {
                                    String uri = cartItem.getPreview();
                                    DisplayImageOptions photoOption = photoOptions;
                                    if (cartItem.getSource() == Source.Local) {
                                        uri = cartItem.getUri();
                                        photoOption = localPhotoOptions;
                                    }
                                    // The bitmap is cleared only when the URI changed or is null,
                                    // so the same photo reloads without flashing empty.
                                    if (uri == null || !uri.equals(photoView.getTag())) {
                                        photoView.setImageBitmap(null);
                                    }
                                    photoView.setTag(uri);
                                    doLoadImage(uri, new com.nostra13.universalimageloader.core.assist.ImageSize(viewWidth, viewHeight), photoOption, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);
                                            // Ignores photo loads that a newer refresh has
                                            // superseded.
                                            if (!imageUri.equals(photoView.getTag())) {
                                                return;
                                            }
                                            // Restores visibility, because hideView sets the photo
                                            // INVISIBLE when the template URL changes.
                                            photoView.setVisibility(View.VISIBLE);
                                            setBackgroundResource(android.R.color.white);
                                            // PNG images use normal mode; every other format uses
                                            // frame mode.
                                            photoView.setCustomPhotoViewMode((CommonUtils.isPNG(imageUri) ? CustomPhotoView.Mode.NORMAL_MODE : CustomPhotoView.Mode.FRAME_MODE));
                                            
                                            // Puts the bitmap in and applies the stored edit meta,
                                            // or computes a first meta and saves it to the item.
                                            resetImageTouchView(photoView, loadedImage);
                                            showProgress(false);
                                            if (imageListener != null) {
                                                imageListener.onImageLoadingComplete(JournalView.this);
                                            }

                                            // The warning size is half of each SKU dimension times
                                            // the first photo slot's fraction. For example, SKU 8
                                            // by 10 with a slot of 0.5 by 0.4 gives "2.0x2.0".
                                            // Only NumberFormatException is caught here, and it
                                            // hides the warning.
                                            if (currentItem.getPhotos() != null && currentItem.getPhotos().size() > 0) {
                                                try {
                                                    JournalPhoto photo = currentItem.getPhotos().get(0);
                                                    MDPhotoEditHelper.MDImageMeta editInfo = photo.getEditInfo();
                                                    float sku_width = Float.parseFloat((MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0)).getSizeWidth()) / 2f;
                                                    float sku_height = Float.parseFloat((MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0)).getSizeHeight()) / 2f;
                                                    String sku = (sku_width * template.getPhotoSlots().get(0).width) + "x" + (sku_height * template.getPhotoSlots().get(0).height);
                                                    
                                                    boolean showWarningPhoto = getWarningMessagePhoto(sku, getJournalItem().getCartItem(0), editInfo);
                                                    showWarnning(showWarningPhoto);
                                                } catch (NumberFormatException e) {
                                                    showWarnning(false);
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                showWarnning(false);
                                            }
                                            // Re-stacks the children now that the photo view is
                                            // visible again.
                                            bringViewsToFront();
                                        }

                                        // Failure and start are not forwarded. With photos
                                        // present, the mask callback leaves the spinner on, so a
                                        // failed photo load leaves it showing and imageListener is
                                        // not notified.
                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                            super.onLoadingFailed(imageUri, view, failReason);
                                        }

                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            super.onLoadingStarted(imageUri, view);
                                        }
                                    });
                                }
                            } else {
                                // no photo
                                if (photoView != null) {
                                    // Without photos the old bitmap and face data are cleared and
                                    // the warning is hidden.
                                    photoView.setImageBitmap(null);
                                    photoView.resetFaceInfo();
                                    showWarnning(false);
                                }
                            }
                        }
                        
                        // add photo hint
                        if (!isPureCaptionTemplate() && (currentItem == null || (currentItem.getPhotos() == null || currentItem.getPhotos().size() <= 0))) {
                            // The placeholder appears only for photo templates whose item has no
                            // photos, and only when showAddPhotoHint is set.
                            if (displayOptions.showAddPhotoHint) {
                                // A fresh placeholder is built if none exists or it was removed
                                // earlier. An attached one is made visible again, because hideView
                                // may have set it INVISIBLE.
                                if (addPhotoPlaceholder == null || addPhotoPlaceholder.getParent() == null) {
                                    addPhotoPlaceholder = new LinearLayout(context);
                                    addPhotoPlaceholder.setVisibility(View.VISIBLE);
                                    View addImageView = LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_addimage, null);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                    params.gravity = android.view.Gravity.CENTER;
                                    addPhotoPlaceholder.addView(addImageView, params);
                                    addView(addPhotoPlaceholder, getPhotoLayoutParams());
                                } else {
                                    addPhotoPlaceholder.setVisibility(View.VISIBLE);
                                    updateViewLayoutParams(addPhotoPlaceholder, getPhotoLayoutParams());
                                }
                                // Scaled by the default slot's scale factor around the view's
                                // pivot, which is its center unless set otherwise.
                                PhotoSlot slot = template.getDefaultPhotoSlot();
                                addPhotoPlaceholder.setScaleX(slot.scale);
                                addPhotoPlaceholder.setScaleY(slot.scale);
                            }
                            // no photo
                            if (photoView != null) {
                                photoView.setImageBitmap(null);
                                photoView.resetFaceInfo();
                                showWarnning(false);
                            }
                        }

                        // reset bounds & mask
                        ViewGroup.LayoutParams imageLayoutParams = baseImageView.getLayoutParams();
                        // The mask is reapplied after the photo setup. Here only missing params
                        // trigger an add; the other paths also check for a missing parent.
                        if (imageLayoutParams == null) {
                            imageLayoutParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
                            addView(baseImageView, imageLayoutParams);
                        } else {
                            imageLayoutParams.width = viewWidth;
                            imageLayoutParams.height = viewHeight;
                            updateViewLayoutParams(baseImageView, imageLayoutParams);
                        }
                        // The transparent background lets the photo behind it show through
                        // wherever the mask bitmap is transparent.
                        baseImageView.setBackgroundResource(android.R.color.transparent);
                        baseImageView.setImageBitmap(loadedImage);

                        // caption
                        if (template.getCaptionSlots().size() > 0) {
                            // Wrapped captions get two views: the text view in the padded slot
                            // rectangle, and a wrapper exactly on the slot with the border
                            // background. Unwrapped captions get only the text view.
                            if (captionWrapped) {

                                // use a caption wraper to add background
                                if (captionView == null) {
                                    captionView = new MyTextView(context);
                                    captionView.setVisibility(View.VISIBLE);
                                    captionView.setTag("editText");
                                    addView(captionView, getCaptionLayoutParams());
                                } else {
                                    captionView.setVisibility(View.VISIBLE);
                                    updateViewLayoutParams(captionView, getCaptionLayoutParams());
                                }
                                // The content description is how the wrapper can be found in the
                                // view tree. It is not read in this class.
                                if (captionWrapperView == null) {
                                    captionWrapperView = new LinearLayout(context);
                                    captionWrapperView.setContentDescription("m_captionWraperView");
                                    captionWrapperView.setVisibility(View.VISIBLE);
                                    addView(captionWrapperView, getCaptionWrapperLayoutParams());
                                } else {
                                    captionWrapperView.setVisibility(View.VISIBLE);
                                    updateViewLayoutParams(captionWrapperView, getCaptionWrapperLayoutParams());
                                }
                                // Re-applied on every refresh, so the gravity and border survive
                                // reuse of the wrapper view.
                                captionWrapperView.setGravity(Gravity.LEFT | Gravity.TOP);
                                captionWrapperView.setBackgroundResource(AppResources.DiecutResources.border_text_slot);
                            } else {
                                if (captionView == null) {
                                    captionView = new MyTextView(context);
                                    captionView.setVisibility(View.VISIBLE);
                                    captionView.setTag("editText");
                                    addView(captionView, getCaptionLayoutParams());
                                } else {
                                    captionView.setVisibility(View.VISIBLE);
                                    updateViewLayoutParams(captionView, getCaptionLayoutParams());
                                }
                            }
                            // Text is applied only when the item has captions. refreshCaption
                            // reads the first one.
                            if (currentItem != null && currentItem.getTexts() != null && currentItem.getTexts().size() > 0) {
                                refreshCaption();
                            }
                        }
                        // warning icon
                        if (warningView == null) {
                            // Inflated once, centered over the view and left GONE. showWarnning
                            // toggles it from then on.
                            warningView = (LinearLayout) LayoutInflater.from(context).inflate(AppResources.Layout2.view_upsell_warning, null);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER;
                            addView(warningView, params);
                            warningView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the icon opens a low-resolution dialog whose single
                                    // OK button dismisses it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(AppResources.DialogTextId.DLG_TITLE_WARNING_SMALL_PHOTO);
                                    builder.setMessage(AppResources.DialogTextId.low_resolution_message).setPositiveButton(AppResources.DialogTextId.TXT_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    AlertDialog dia = builder.create();
                                    dia.show();
                                    // The button exists only after show(), so the tint must come
                                    // after it.
                                    dia.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(JournalView.this.getResources().getColor(AppResources.ColorRes.colorPrimary));
                                }
                            });
                            // Starts hidden. Only the photo-load and photo-change paths turn it
                            // on.
                            warningView.setVisibility(View.GONE);
                        }                         
                        // The overlay is rebuilt the same way as in the other paths, and left
                        // GONE.
                        if (overlayImageView == null) {
                            overlayImageView = new ImageView(JournalView.this.context);
                            overlayImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            addView(overlayImageView, JournalView.this.getLayoutParams());
                        } else {
                            updateViewLayoutParams(overlayImageView, JournalView.this.getLayoutParams());
                        }
                        overlayImageView.setVisibility(View.GONE);        
                        // With no photos the mask load is the end of the refresh. With photos,
                        // completion is reported from the photo load callback instead.
                        if (currentItem == null || (currentItem.getPhotos() == null || currentItem.getPhotos().size() <= 0)) {
                            showProgress(false);
                            if (imageListener != null) {
                                imageListener.onImageLoadingComplete(JournalView.this);
                            }
                        }
                    }                    
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    showProgress(false);
                    if (imageListener != null) {
                        imageListener.onImageLoadingFailed(JournalView.this);
                    }
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    showProgress(true);
                    if (imageListener != null) {
                        imageListener.onImageLoadingStarted(JournalView.this);
                    }
                }
            });
        }
        // Runs right after the load request, before the async callbacks have added their views.
        // Those callbacks re-stack children themselves only where they call this method.
        bringViewsToFront();
    }

    /**
     * Each bringToFront moves a child to the top, so the last call ends uppermost. Bottom to top
     * this gives photo, placeholder, warning, base image, caption, wrapper (only when
     * captionWrapped), overlay. The base image therefore draws over the photo.
     */
    protected void bringViewsToFront() {
        if (photoView != null) {
            photoView.bringToFront();
        }
        if (addPhotoPlaceholder != null) {
            addPhotoPlaceholder.bringToFront();
        }
        if (warningView != null) {
            warningView.bringToFront();
        }
        if (baseImageView != null) {
            baseImageView.bringToFront();
        }
        if (captionView != null) {
            captionView.bringToFront();
        }
        if (captionWrapperView != null && captionWrapped) {
            captionWrapperView.bringToFront();
        }
        if (overlayImageView != null) {
            overlayImageView.bringToFront();
        }
    }

    /**
     * Used for every resize of an existing child so a reused view follows the current viewWidth
     * and viewHeight.
     */
    protected void updateViewLayoutParams(View v, ViewGroup.LayoutParams p) {
        // falls back to re-attaching the view when its layout can't be updated in place
        try {
            // updateViewLayout throws when the view is not a child of this layout, which sends
            // control to the fallback below. A failure in the fallback is swallowed, and the view
            // keeps its old params.
            updateViewLayout(v, p);
        } catch (Exception e) {
            try {
                ViewParent parent = v.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(v);
                }
                addView(v, p);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Converts the default photo slot's fractions to pixels. For example, a 1000 by 800 view with
     * slot x 0.1, y 0.2, width 0.5, height 0.6 gives a 500 by 480 rectangle at margins 100 and
     * 160. Values are truncated to int.
     */
    protected LayoutParams getPhotoLayoutParams() {
        PhotoSlot photoSlot = this.template.getDefaultPhotoSlot();
        int photoW = (int) (viewWidth * photoSlot.width);
        int photoH = (int) (viewHeight * photoSlot.height);
        LayoutParams photoParams = new LayoutParams(photoW, photoH);
        photoParams.leftMargin = (int) (photoSlot.x * viewWidth);
        photoParams.topMargin = (int) (photoSlot.y * viewHeight);
        return photoParams;
    }

    /**
     * The slot rectangle is grown by captionPadding on each side. For example, viewWidth 1000,
     * slot left 0.1, width 0.8 and padding 40 px give width 880 and left margin 60. Caption slots
     * use left and top, where photo slots use x and y.
     */
    protected LayoutParams getCaptionLayoutParams() {
        CaptionSlot captionSlot = this.template.getDefaultCaptionSlot();
        int width = (int) (viewWidth * captionSlot.width + captionPadding * 2f);
        int height = (int) (viewHeight * captionSlot.height + captionPadding * 2f);
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = (int) (captionSlot.left * viewWidth - captionPadding);
        params.topMargin = (int) (captionSlot.top * viewHeight - captionPadding);
        return params;
    }
    /**
     * Same slot rectangle as the caption but with no padding, because the zero terms add nothing.
     * The border therefore sits exactly on the slot.
     */
    protected LayoutParams getCaptionWrapperLayoutParams() {
        CaptionSlot captionSlot = this.template.getDefaultCaptionSlot();
        int width = (int) (viewWidth * captionSlot.width + 0f * 2f);
        int height = (int) (viewHeight * captionSlot.height + 0f * 2f);
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = (int) (captionSlot.left * viewWidth - 0f);
        params.topMargin = (int) (captionSlot.top * viewHeight - 0f);
        return params;
    }

    /**
     * Builds a fresh edit helper whose view and frame size are the photo slot's pixel size, with
     * zero bleed, a "WxH" size type and the bitmap's dimensions. Stored edit info is reused when
     * the item has a cart item and meta. Otherwise the meta is reset, faces are detected,
     * applyNoBlankLimit runs, and the result is saved to the default photo so later refreshes
     * restore it.
     */
    protected void resetImageTouchView(ImageTouchView photoView, Bitmap bitmap) {
        photoView.setImageBitmap(bitmap);
        LayoutParams p = getPhotoLayoutParams();
        
        // Uses the same slot rectangle as the photo view's layout, so the meta is computed in that
        // view's coordinates.
        MDPhotoEditHelper photoEditHelper = new UpsellPhotoHelper();
        photoEditHelper.setViewSize(new SizeF(p.width, p.height));
        photoEditHelper.setBleeding(new RectF(0, 0, 0, 0));
        photoEditHelper.setFrameSize(new SizeF(p.width, p.height));
        photoEditHelper.setSizeType(String.format(Locale.getDefault(), "%dx%d", p.width, p.height));
        photoEditHelper.setBitmap(new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        // Face info comes from the first cart item, matching the photo that was just loaded.
        MDCart.MDCartItem cartItem = journalItem.getCartItem(0);
        photoEditHelper.initFaceInfo(cartItem);
        // The else branch also runs when the cart item is null, and it still writes to the default
        // photo.
        if (cartItem != null && journalItem.getDefaultPhoto().getEditInfo() != null) {
            photoEditHelper.setRelativeMeta(journalItem.getDefaultPhoto().getEditInfo());
        } else {
            photoEditHelper.ResetMeta();
            photoEditHelper.doFaceDetect();
            photoEditHelper.applyNoBlankLimit();
            journalItem.getDefaultPhoto().setEditInfo(photoEditHelper.getRelativeMeta());
        }
        // Installing the helper is what makes the touch view apply the meta to the new bitmap.
        photoView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);
    }

    /**
     * Re-applies the stored meta to the helper already in the photo view, without reloading the
     * bitmap. refreshPhoto uses it when loadPhoto is false. Any exception is printed and the view
     * is left as it was.
     */
    protected void resetImageTouchViewEditHelper(ImageTouchView photoView) {
        if (photoView == null) {
            return;
        }
        
        try {
            // Comes from an earlier resetImageTouchView. A null result is only logged here.
            MDPhotoEditHelper photoEditHelper = photoView.getMaskHelper();
            if (photoEditHelper == null) {
                Logger.e(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
            }
            // judge cart item exist or not
            MDCart.MDCartItem cartItem = journalItem.getCartItem(0);
            // The stored meta is copied in only when both the cart item and saved edit info exist.
            // Otherwise the helper keeps its current state.
            if (cartItem != null && journalItem.getDefaultPhoto().getEditInfo() != null) {
                photoEditHelper.setRelativeMeta(journalItem.getDefaultPhoto().getEditInfo());
            }

            // Face info is refreshed from the current cart item, which may be null.
            if (photoEditHelper != null) {
                photoEditHelper.initFaceInfo(cartItem);
            }
            photoView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returning false without calling super means no child, including the photo, caption or
     * warning icon, receives any touch until enableTouch(true).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Does nothing until the warning view exists, which happens in the mask-path callback. When
     * the showWarning option is off, the icon is forced GONE whatever the argument.
     */
    public void showWarnning(boolean showwarnning) {

        if (warningView == null) {
            return;
        }

        // Both conditions must hold for the icon to show: the option is on and the caller asked
        // for it.
        if (displayOptions.showWarning) {
            warningView.setVisibility(showwarnning ? View.VISIBLE : View.GONE);
        } else {
            warningView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect for event dispatch at once. Gesture support on the photo view is added only on
     * the next internalRefresh.
     */
    public void enableTouch(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Re-runs the full refresh with the current item, template and size.
     */
    public void refresh() {
        internalRefresh();
    }

    /**
     * Looks up both the item and the template by the same id from the shared store and manager,
     * replaces the current pair, and refreshes. The template is cast to JournalLayoutTemplate.
     */
    public void refreshTemplate(String templateId) {
        JournalItem item = JournalStore.getInstance().getJournalItem(templateId);
        // Replacing the template before refresh matters, because every slot size and mask URL is
        // read from it.
        JournalLayoutTemplate template = (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        this.journalItem = item;
        this.template = template;
        this.refresh();
    }

    /**
     * Separate from ImageLoadingListener and used only by refreshPhoto. The caller passes it in
     * each time instead of storing it.
     */
    public interface PhotoLoadingListener {
        public void onPhotoLoadingComplete(JournalView view);
        public void onPhotoLoadingFailed(JournalView view);
        public void onPhotoLoadingStarted(JournalView view);
    }
    
    /**
     * Updates only the photo area. With loadPhoto true it reloads the first cart item's image and
     * recomputes the warning; with false it only re-applies the stored meta. It expects photoView
     * to exist already from a mask-path refresh, and unlike internalRefresh it does no tag check
     * for stale results.
     */
    public void refreshPhoto(final boolean loadPhoto, final PhotoLoadingListener listener) {
        // Without a first cart item nothing happens. This means the no-photo branch below runs
        // only when a cart item exists but the item has no photos.
        MDCart.MDCartItem cartItem = journalItem.getCartItem(0);
        if (cartItem == null) {
            Logger.e(TAG, "refreshPhoto--->cartItem==null!");
            return;
        }

        // Pure caption template dont need photo
        if (isPureCaptionTemplate()) {
            // Templates with no photo slots have no photo view to update.
            return;
        }
        
        if (cartItem != null && journalItem.getPhotos() != null && journalItem.getPhotos().size() > 0) {
            if (displayOptions.showAddPhotoHint && addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null) {
                removeView(addPhotoPlaceholder);
            }

            // The source choice matches internalRefresh: the preview URL, or the local URI with
            // the no-disk-cache options.
            if (loadPhoto) {
                String uri = cartItem.getPreview();
                DisplayImageOptions option = photoOptions;
                if (cartItem.getSource() == Source.Local) {
                    uri = cartItem.getUri();
                    option = localPhotoOptions;
                }
                // Loaded at the full view size, not the slot size.
                doLoadImage(uri, new com.nostra13.universalimageloader.core.assist.ImageSize(viewWidth, viewHeight), option, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // Switches the background to white, as a photo load does in
                        // internalRefresh.
                        setBackgroundResource(android.R.color.white);
                        photoView.setCustomPhotoViewMode((CommonUtils.isPNG(imageUri) ? CustomPhotoView.Mode.NORMAL_MODE : CustomPhotoView.Mode.FRAME_MODE));
                        
                        resetImageTouchView(photoView, loadedImage);
                        showProgress(false);
                        if (listener != null) {
                            listener.onPhotoLoadingComplete(JournalView.this);
                        }
                        // update warnning
                        if (journalItem.getPhotos() != null && journalItem.getPhotos().size() > 0) {
                            try {
                                JournalPhoto photo = journalItem.getPhotos().get(0);
                                MDPhotoEditHelper.MDImageMeta editInfo = photo.getEditInfo();
                                float sku_width = Float.parseFloat((MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0)).getSizeWidth()) / 2f;
                                float sku_height = Float.parseFloat((MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0)).getSizeHeight()) / 2f;
                                String sku = (sku_width * template.getPhotoSlots().get(0).width) + "x" + (sku_height * template.getPhotoSlots().get(0).height);
                                
                                boolean showWarningPhoto = getWarningMessagePhoto(sku, getJournalItem().getCartItem(0), editInfo);
                                showWarnning(showWarningPhoto);
                            } catch (NumberFormatException e) {
                                showWarnning(false);
                                e.printStackTrace();
                            }
                        } else {
                            showWarnning(false);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        showProgress(false);
                        if (listener != null) {
                            listener.onPhotoLoadingFailed(JournalView.this);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        showProgress(true);
                        if (listener != null) {
                            listener.onPhotoLoadingStarted(JournalView.this);
                        }
                    }
                });
            } else {
                // Keeps the current bitmap and only re-applies the meta, for example after the
                // edit info was changed elsewhere.
                this.resetImageTouchViewEditHelper(photoView);
            }
        } else { // no photo
            // Builds or re-lays-out the placeholder the same way internalRefresh does, then scales
            // it by the default slot's scale.
            if (displayOptions.showAddPhotoHint) {
                if (addPhotoPlaceholder == null || addPhotoPlaceholder.getParent() == null) {
                    addPhotoPlaceholder = new LinearLayout(context);
                    View addImageView = LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_addimage, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = android.view.Gravity.CENTER;
                    addPhotoPlaceholder.addView(addImageView, params);
                    this.addView(addPhotoPlaceholder, getPhotoLayoutParams());
                } else {
                    updateViewLayoutParams(addPhotoPlaceholder, getPhotoLayoutParams());
                }
                PhotoSlot slot = template.getDefaultPhotoSlot();
                addPhotoPlaceholder.setScaleX(slot.scale);
                addPhotoPlaceholder.setScaleY(slot.scale);
                // The existing photo is cleared only in the branch where the hint is shown.
                if (photoView != null) {
                    photoView.setImageDrawable(null);
                }
            }
        }
    }
    
    // refresh text info
    public void refreshCaption() {

        // Requires the caption view created by the mask path and at least one caption in the item.
        // The text is set before fitting because refreshCaptionContentAndFontSize reads it from
        // the view. The fitted text and font size then replace it, and the fitted text is written
        // back to a locally edited caption.
        if (template.getCaptionSlots().size() <= 0) {
            return;
        }

        // Wrapped captions were already positioned in internalRefresh, so only unwrapped ones are
        // re-laid-out here.
        if (!captionWrapped) {
            LayoutParams params = getCaptionLayoutParams();
            updateViewLayoutParams(captionView, params);
        }

        // Clears any background on the text view. In the wrapped layout the border comes from the
        // wrapper view.
        captionView.setBackgroundDrawable(null);

        // update text
        ArrayList<JournalCaption> captions = journalItem.getTexts();
        // An empty or null list is only logged. The first caption is read right after.
        if (captions == null || captions.isEmpty()) {
            Logger.e(TAG, "refreshCaption--->captions==null!");
        }
        // Only the first caption is shown, in the template's default caption slot.
        JournalCaption caption = captions.get(0);
        if (captionView instanceof MyTextView) {
            
            // check caption info
            if (!caption.isLocalEdited() && TextUtils.isEmpty(caption.getContent())) {
                // A caption that is unedited and empty shows the slot's imageUrl value as its
                // text.
                String text = template.getDefaultCaptionSlot().imageUrl;
                ((MyTextView) captionView).setText(text);
            } else {
                ((MyTextView) captionView).setText(caption.getContent());
            }
            ((MyTextView) captionView).setSlot(template.getDefaultCaptionSlot());
            ((MyTextView) captionView).setFont(caption.getFont());

            // update font
            Typeface face = FontCache.getInstance().loadTypeface(template.getDefaultCaptionSlot().fontName);
            
            // The typeface comes from the slot's font name, loaded through FontCache.
            captionView.setTypeface(face);

            // The item's color option font color wins when the item has a color and the template
            // offers color options. Otherwise the caption's own hex color is used.
            String colorId = journalItem.getColor();
            if (!TextUtils.isEmpty(colorId) && template.hasColorOptions()) {
                captionView.setTextColor(journalItem.getColorOption_FontColor(journalItem.getColor()));
            } else {
                captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
            }

            ((MyTextView) captionView).setTextAlign(69632);
            
            // update conetent and fontsize
            captionView.setSingleLine(true);
            
            // auto adjust caption font size
            CaptionFitter.CaptionFitResult captionResult = this.refreshCaptionContentAndFontSize(template.getDefaultCaptionSlot(), caption, captionView);
            
            // update fontsize
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionResult.fontSize);
            
            // update caption content
            if (caption.isLocalEdited() == true && !captionResult.text.equalsIgnoreCase(caption.getContent())) {
                // Write-back happens only for locally edited captions whose fitted text differs,
                // compared ignoring case. A JSONException is printed and the model keeps its old
                // text.
                try {
                    caption.setContent(captionResult.text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((MyTextView) captionView).setText(captionResult.text);
            
            // caption bounds Fit
            ((MyTextView) captionView).contentSizeToFit(captionResult.scale, caption.getFont(), false);            
        }
    }

    /**
     * Runs the caption fitter in base coordinates and scales the font size to the current view.
     * Null arguments log and return null.
     */
    protected CaptionFitter.CaptionFitResult refreshCaptionContentAndFontSize(CaptionSlot slot, JournalCaption caption, TextView editText) {
        
        // check params
        if (slot == null || caption == null || editText == null) {
            Logger.e(TAG, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }
        
        // init caption fitter if necessary
        if (this.captionHelper == null) {
            captionHelper = new CaptionFitter();
        }
        
        // caculate caption width & height
        int baseWidth = SecurePrefs.instance().getInt("journal_base_width", 0);
        // Each base size is read from preferences, and 0 means unset. An unset width uses the
        // current width with scale 1.
        int baseHeight = SecurePrefs.instance().getInt("journal_base_height", 0);
        // The scale follows width alone: the base height changes only the fitter bounds, never the
        // scale.
        float scale = 1f;
        // For example, base width 500 with viewWidth 1000 gives scale 2, so a fitted font of 24 px
        // becomes 48 px.
        if (baseWidth == 0) {
            baseWidth = viewWidth;
        } else {
            scale = (float) viewWidth / baseWidth;
        }
        if (baseHeight == 0) {
            baseHeight = viewHeight;
        }
        
        // set caption fitter param
        this.captionHelper.slotKey = slot.content;
        // The fitter takes the text already in the view, so refreshCaption must set it first. A
        // null text becomes an empty string.
        this.captionHelper.text = editText.getText() == null ? "" : editText.getText().toString();
        // The bounds are the slot in base pixels. For example, base width 500 and slot width 0.8
        // give 400.
        this.captionHelper.bounds = new RectF(0, 0, baseWidth * slot.width, baseHeight * slot.height);
        this.captionHelper.captionInfo = slot;
        this.captionHelper.caption = caption;
        // Fitting is turned off, so the fitter computes its result without running the fitting
        // step.
        this.captionHelper.fitEnabled = false;
        
        // caculate displayed caption size
        CaptionFitter.CaptionFitResult captionResult = captionHelper.run();
        
        // use scale
        if (Float.compare(scale, 1f) != 0) {
            // Only the font size is scaled. The text and scale fields of the result are returned
            // as the fitter produced them.
            captionResult.fontSize = captionResult.fontSize * scale;
        }
        return captionResult;
    }
    
    /**
     * Always false in this class. The template-only choice in internalRefresh therefore depends
     * only on photos and forceRefresh, unless a subclass overrides this.
     */
    protected boolean isCaptionEdited() {
        return false;
    }

    /**
     * False with no item. For templates without photo slots it is always true, so such items skip
     * the sample-only path. Otherwise it is true when the item has at least one photo.
     */
    public boolean isPhotoAdded() {
        if (journalItem == null) {
            return false;
        }
        // Reads the template, which must be set even though only the item was checked above.
        if (isPureCaptionTemplate()) {
            return true;
        }
        return !(journalItem == null || journalItem.getPhotos() == null || journalItem.getPhotos().size() <= 0);
    }

    /**
     * A template with a null or empty photo slot list counts as caption-only.
     */
    public boolean isPureCaptionTemplate() {
        ArrayList<PhotoSlot> photoSlots = template.getPhotoSlots();
        return (photoSlots == null || (photoSlots != null && photoSlots.size() <= 0));
    }

    /**
     * Stores the new size before refreshTemplate so every slot rectangle is recomputed from it.
     */
    public void refreshAfterScreenRotate(int newWidth, int newHeight, String templateId) {
        viewWidth = newWidth;
        viewHeight = newHeight;
        ViewGroup.LayoutParams l = this.getLayoutParams();
        if (l == null) {
            l = new ViewGroup.LayoutParams(viewWidth, viewHeight);
        } else {
            l.width = viewWidth;
            l.height = viewHeight;
        }
        // Resizes this view right away, while the children are resized when the refreshed
        // template's load completes.
        this.setLayoutParams(l);
        this.refreshTemplate(templateId);
    }

    /**
     * A null or empty URI is logged and the request dropped without calling the listener. The
     * spinner and imageListener then get no start, complete or failure event.
     */
    protected void doLoadImage(String uri, com.nostra13.universalimageloader.core.assist.ImageSize targetSize, DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        if (TextUtils.isEmpty(uri)) {
            Logger.e(TAG, "doLoadImage--->uri==null!");
            return;
        }

        // NonViewAware decodes for the given size with CROP scaling without binding to a view.
        // Results reach this class only through the listener, which is why each callback sets the
        // bitmap itself.
        com.nostra13.universalimageloader.core.imageaware.NonViewAware imageLoadingInfo = new com.nostra13.universalimageloader.core.imageaware.NonViewAware(targetSize, com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(uri, imageLoadingInfo, options, listener);
    }

    /**
     * Attaches only to views that exist at call time. Since they are built in the mask callback,
     * call it after onImageLoadingComplete. The wrapper gets the listener only when
     * captionWrapped.
     */
    public void addCaptionClickListener(OnClickListener listener) {
        if (captionWrapped && captionWrapperView != null) {
            captionWrapperView.setOnClickListener(listener);
        }
        if (captionView != null) {
            captionView.setOnClickListener(listener);
        }
    }

    /**
     * Plain click on the photo view. It does nothing if the photo view has not been created yet.
     */
    public void addPhotoClickListener(OnClickListener listener) {
        if (photoView != null) {
            photoView.setOnClickListener(listener);
        }
    }

    /**
     * Sets ImageTouchView's own image click callback instead of the plain View click listener.
     */
    public void addPhotoClickListener(ImageTouchView.OnImageClickListener listener) {
        if (photoView != null) {
            photoView.setImageOnClickListener(listener);
        }
    }

    /**
     * The loading overlay covers the full view size and is centered. It is inflated once and
     * re-laid-out on every call so it follows size changes, and it is raised to the top only when
     * shown.
     */
    public void showProgress(boolean show) {
        LayoutParams params = new LayoutParams(viewWidth, viewHeight);
        params.gravity = android.view.Gravity.CENTER;
        // Inflated with the context from init, so calling this before init fails.
        if (loadingView == null) {
            loadingView = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_loading, null);
            addView(loadingView, params);
        } else {
            updateViewLayoutParams(loadingView, params);
        }

        if (loadingView != null) {
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Raising only when shown keeps it above views that later callbacks add or re-stack.
            if (show) {
                loadingView.bringToFront();
            }
        }
    }

    /**
     * Draws the whole view into a bitmap no larger than 400 px on its longer side. If the view has
     * never been measured, it is measured and laid out at viewWidth and viewHeight first;
     * otherwise the size comes from its layout params.
     */
    public Bitmap getCachedBmpOfView() {
        int width = viewWidth;
        int height = viewHeight;
        
        // An unmeasured view would draw nothing, so the view is laid out here before drawing.
        if (this.getMeasuredHeight() <= 0) {
            this.measure(viewWidth, viewHeight);
            this.layout(0, 0, viewWidth, viewHeight);            
        } else {
            width = this.getLayoutParams().width;
            height = this.getLayoutParams().height;
        }
        // For example, 1000 by 800 gives scale 0.4 and a 400 by 320 bitmap, while 300 by 200 stays
        // at scale 1.
        float scale = 1.0f;
        if (width <= 400 && height <= 400) {
            scale = 1.0f;
        } else {
            if (width > height) {
                scale = 400.0f / ((float) width);
            } else {
                scale = 400.0f / ((float) height);
            }
        }

        width = (int) (width * scale);
        height = (int) (height * scale);
        // RGB_565 has no alpha channel, so transparent areas come out opaque.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        // Scaling the canvas lets draw() paint at full-size coordinates while filling the smaller
        // bitmap.
        canvas.scale(scale, scale);
        this.draw(canvas);
        return bmp;
    }

    /**
     * Returns true when the first cart photo lacks enough pixels for the crop. Dropbox photos,
     * local HEIC or HEIF files, an empty size string, zero image sizes, and any exception all
     * return false.
     */
    protected boolean getWarningMessagePhoto(String skuSize, MDCart.MDCartItem cartItem, MDPhotoEditHelper.MDImageMeta custommeta) {
        try{
            // Both early checks read the selected photo's source. Only Local sources get the
            // extension check.
            if (cartItem.getSelectedPhoto().source == Source.Dropbox) {
                return false;
            }
            // The extension test lowercases the whole URI, so upper-case extensions also match.
            if (cartItem.getSelectedPhoto().source == Source.Local){
                if (!TextUtils.isEmpty(cartItem.getUri())){
                    String uri = cartItem.getUri().toLowerCase();
                    if (uri.endsWith("heic") || uri.endsWith("heif")){
                        return false;
                    }
                }
            }
            boolean sizeWarnningNeeded = false;
            float imageScale = 1;
            boolean isRotate = false;
            // The size string must look like "WxH", optionally after a prefix ending in an
            // underscore.
            if (skuSize.isEmpty())
                return false;

            // The caller's meta wins. Without it the cart item's preferred edit info for this size
            // is used, and without either the zoom stays 1 and there is no rotation.
            MDPhotoEditHelper.MDImageMeta meta;
            if (custommeta != null) {
                meta = custommeta;
            } else {
                meta = cartItem.getPreferedEditInfo(skuSize);
            }
            // If there is rotate degree , width and height will reverse
            if (meta != null) {
                // Any rotation of 0.01 degrees or more counts as rotated.
                isRotate = !(Math.abs(meta.rotate - 0f) < 0.01f);
                imageScale = meta.zoom;
            }

            // Sizes of zero return false, and the next check also rejects negatives.
            int picWidth = cartItem.getImageWidth();
            int picHeight = cartItem.getImageHeight();
            if (picWidth == 0 || picHeight == 0) {
                return false;
            }

            // get the min width :
            if (picWidth < 1 || picHeight < 1) {
                return false;
            }
            // The short and long sides of the picture, whatever its orientation. For example, 3000
            // by 2000 gives 2000 and 3000.
            int currentWidth = Math.min(picWidth, picHeight);
            int currentHeight = Math.max(picWidth, picHeight);
            // Drops everything up to the first underscore, so "a_2.0x3.0" becomes "2.0x3.0".
            if (skuSize.contains("_")) {
                skuSize = skuSize.substring(skuSize.indexOf("_") + 1);
            }
            // The parts before and after the first "x" are parsed. A malformed string throws and
            // ends in the catch, which returns false.
            double skuWidthbs = Double.valueOf(skuSize.substring(0, skuSize.indexOf("x")));
            double skuHeightbs = Double.valueOf(skuSize.substring(skuSize.indexOf("x") + 1, skuSize.length()));
            // The required pixels are 120 per size unit times the zoom. For example, "2.0x2.0" at
            // zoom 1.5 needs 360 by 360.
            int photoWidthbs = (int) ((skuWidthbs * 120.0) * imageScale);
            int photoHeightbs = (int) ((skuHeightbs * 120.0) * imageScale);
            // if the the source can't fit the crop box, then show the low
            // resolution warning
            if (cartItem.getImageWidth() == cartItem.getImageHeight() && Math.abs(imageScale - 1.0) < 0.01)
                sizeWarnningNeeded = currentWidth < photoWidthbs ? true : false;
            else {
                // A square picture at zoom near 1 compares only its side with the required width.
                // A rotated one compares its short side with the required height. Any other
                // compares short with width and long with height. For example, 300 by 200 against
                // 240 by 240 warns, because 200 < 240.
                if (isRotate) {
                    sizeWarnningNeeded = (currentWidth < photoHeightbs) ? true : false;
                } else {
                    sizeWarnningNeeded = (currentWidth < photoWidthbs || currentHeight < photoHeightbs) ? true : false;
                }
            }
            return sizeWarnningNeeded;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets this view's own layout params to viewWidth by viewHeight, creating them if absent. The
     * bitmap does not affect the size.
     */
    protected void refreshJournalViewSize(Bitmap bmp) {
        
        ViewGroup.LayoutParams l = this.getLayoutParams();
        if (l == null) {
            l = new ViewGroup.LayoutParams(viewWidth, viewHeight);
        } else {
            l.width = viewWidth;
            l.height = viewHeight;
        }
        this.setLayoutParams(l);
    }

    public JournalLayoutTemplate getTemplate() {
        return template;
    }

    /**
     * INVISIBLE keeps each child's layout space, so nothing shifts while the new template loads.
     * The base image, overlay and spinner are left alone.
     */
    protected void hideView() {
        if (photoView != null) {
            photoView.setImageBitmap(null);
            photoView.setVisibility(View.INVISIBLE);
        }

        if (addPhotoPlaceholder != null) {
            addPhotoPlaceholder.setVisibility(View.INVISIBLE);
        }
        
        if (captionWrapperView != null) {
            captionWrapperView.setVisibility(View.INVISIBLE);
        }
        if (captionView != null) {
            captionView.setVisibility(View.INVISIBLE);
        }
        
        if (warningView != null) {
            warningView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * The fields are package-private. They are read by the view on each refresh, except
     * captionWrapped, which init copies once.
     */
    public static class DisplayOptions {
        /**
         * Shows the add-photo placeholder when a photo template's item has no photos.
         */
        boolean showAddPhotoHint;
        /**
         * Forces the mask path even when the item has no photo.
         */
        boolean forceRefresh;
        /**
         * When false, the warning icon never shows, whatever the size check says.
         */
        boolean showWarning;
        /**
         * Copied into the view at init and decides whether a bordered wrapper sits around the
         * caption slot.
         */
        boolean captionWrapped;
        /**
         * Passed to the template to pick the mask layer. The value 1 renders only the mask,
         * without photo or caption.
         */
        int maskType;
        public DisplayOptions() {
            this(false, false, false, false, 0);
        }
        public DisplayOptions(boolean showAddPhotoHint, boolean forceRefresh, boolean showWarning, boolean captionWrapped, int maskType) {
            this.showAddPhotoHint = showAddPhotoHint;
            this.forceRefresh = forceRefresh;
            this.showWarning = showWarning;
            this.captionWrapped = captionWrapped;
            this.maskType = maskType;
        }
    }
    
    /**
     * Syncs every photo edit back to the model. It takes the helper's relative meta, refreshes
     * face info, and stores the meta on the default photo when the item has photos and a first
     * cart item. It then recomputes the warning and notifies photoChangedListener.
     */
    public void initPhotoViewListener() {
        // sync to journalItem
        photoView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
            @Override
            public void imageChanged(View view) {
                // Changes made before a helper is installed are ignored, and the listener is not
                // notified.
                MDPhotoEditHelper helper = photoView.getMaskHelper();
                if (helper != null) {
                    MDPhotoEditHelper.MDImageMeta meta = helper.getRelativeMeta();
                    ArrayList<JournalPhoto> photos = journalItem.getPhotos();
                    // The meta is saved only when photos exist and the first cart item is present.
                    if (photos != null && photos.size() > 0) {
                        // judge cart item exist or not
                        MDCart.MDCartItem cartItem = journalItem.getCartItem(0);
                        helper.initFaceInfo(cartItem);

                        if (cartItem != null) {
                            journalItem.getDefaultPhoto().setEditInfo(meta);
                        }
                    }
                    // update warnning
                    try {
                        // Same half-size SKU times slot fraction as the load paths, here using the
                        // helper's live meta so zoom and rotation count.
                        float sku_width = Float.parseFloat((MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0)).getSizeWidth()) / 2f;
                        float sku_height = Float.parseFloat((MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0)).getSizeHeight()) / 2f;
                        String sku = (sku_width * template.getPhotoSlots().get(0).width) + "x" + (sku_height * template.getPhotoSlots().get(0).height);
                        boolean showWarningPhoto = getWarningMessagePhoto(sku, getJournalItem().getCartItem(0), helper.getRelativeMeta());
                        showWarnning(showWarningPhoto);
                    } catch (NumberFormatException e) {
                        showWarnning(false);
                        e.printStackTrace();
                    }

                    // Notified after the model and warning are up to date, so listeners see the
                    // new edit info.
                    if (photoChangedListener != null) {
                        photoChangedListener.imageChanged(view);
                    }
                }
            }
        });
    }
    /**
     * Reports the template load's start and failure. Completion comes after the template load, or
     * after the photo load when the item has photos.
     */
    public interface ImageLoadingListener {
        public void onImageLoadingComplete(JournalView view);

        public void onImageLoadingFailed(JournalView view);

        public void onImageLoadingStarted(JournalView view);
    }

    /**
     * Receives the view passed to the image change callback, which is the photo view whose edit
     * changed.
     */
    public interface PhotoChangedListener {
        public void imageChanged(View view);
    }
}

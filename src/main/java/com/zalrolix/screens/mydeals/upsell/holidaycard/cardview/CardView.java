/*
 * Shows one holiday card built from a template: a background image, an editable user photo in the
 * photo slot, a caption bitmap in the caption slot, a die-cut overlay, and warning, add-image and
 * loading overlays, all stacked in this FrameLayout. Callers construct the view and then call
 * init, which runs loadCard. Each later refresh reads this template's item from the
 * MDHolidayCardCart instance, so that cart is the state shared with the editing screens. Images
 * load asynchronously, and most child views are created inside load callbacks, so their fields
 * stay null until the first background load finishes.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.cardview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.edit.OverlayGridView;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardDieCut;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.views.ImageTouchView;

import java.util.Locale;

/**
 * Children stack in the order they are first added: photo touch view and grid overlay, background
 * photoView, caption, caption wrapper, add-image prompt, warning, die-cut, and loading view. Later
 * children draw on top. A child that updateOrAddView has to re-add moves to the end, and therefore
 * to the top.
 */
public class CardView extends FrameLayout {

    /**
     * Started and failed come from the template background load. Complete is sent by loadDiecut
     * once the die-cut bitmap is set, or at once when the die-cut ID is unknown. A full card
     * therefore reports completion only after its die-cut. A failed die-cut load also calls
     * onImageLoadingFailed.
     */
    public interface ImageLoadListener {
        void onImageLoadingStarted(CardView view);

        void onImageLoadingFailed(CardView view);

        void onImageLoadingComplete(CardView view);
    }

    /**
     * Used only by refreshPhoto when a new user photo is loaded. Started also shows the progress
     * overlay, and failed and complete hide it again.
     */
    public interface PhotoLoadListener {
        void onPhotoLoadingStarted(CardView view);

        void onPhotoLoadingFailed(CardView view);

        void onPhotoLoadingComplete(CardView view);
    }

    private static final String TAG = CardView.class.getSimpleName();
    /**
     * Set only by init, so init must run before any loading. The constructors leave it null. It is
     * used to create child views and the warning dialog.
     */
    private Context context;
    private MDHolidayCardTemplate template;
    /**
     * Begins as the box passed to init or refreshAfterScreenRotate. resizeToBitmap then shrinks
     * one side to match the template aspect ratio. Every slot layout multiplies slot fractions by
     * this width and cardHeight.
     */
    private int cardWidth;
    private int cardHeight;
    /**
     * Pixels added to every side of the caption slot to size the caption wrapper view, which
     * receives the caption click listener.
     */
    private final int wrapperPadding = 50;
    private final boolean enableCaching = true;

    private LinearLayout captionWrapperView;
    private ImageView photoView;
    private ImageView diecutView;
    private ImageTouchView photoTouchView;
    private OverlayGridView overlayGridView;
    private ImageView captionView;
    private LinearLayout warningView;
    private LinearLayout addImageView;
    private FrameLayout loadingView;
    /**
     * Read only inside the background load callback, so enableTouch(true) has to be called before
     * that callback runs. Otherwise the photo gets no gesture support.
     */
    private boolean touchEnabled = false;
    private boolean editable = false;
    /**
     * When true, a card with a photo slot but no user photo shows an add-image prompt over the
     * slot. Once a photo exists, the prompt is removed.
     */
    private boolean showAddImage = false;
    /**
     * Makes loadCard use the front-photo flow, with photo, caption and warning children, even when
     * the cart has no photo for this template.
     */
    private boolean forcePhoto = false;

    private ImageLoadListener imageListener;

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the template, the target box, the flags and the listener, then starts loading at
     * once. Call it once, after construction and after enableTouch if touch is needed.
     */
    public void init(Context context, MDHolidayCardTemplate template, int cardWidth, int cardHeight, boolean forcePhoto, boolean showAddImage, ImageLoadListener imageListener) {
        this.context = context;
        this.template = template;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.forcePhoto = forcePhoto;
        this.showAddImage = showAddImage;
        this.imageListener = imageListener;
        loadCard();
    }

    public ImageTouchView getImageTouchView() {
        return photoTouchView;
    }

    public ImageView getCaptionView() {
        return captionView;
    }

    /**
     * Resets the edit meta on the helper that the photo touch view currently holds. This does
     * nothing before the photo touch view exists or before a helper is installed.
     */
    public void resetEditInfo() {
        if (photoTouchView != null) {
            MDPhotoEditHelper helper = photoTouchView.getMaskHelper();
            if (helper != null) {
                helper.ResetMeta();
            }
        }
    }

//===================Refresh after screen rotated============================================================

    public void refreshAfterScreenRotate(int screenWidth, int screenHeight) {
        // The new screen size is a bounding box, and resizeToBitmap shrinks one side of it again.
        // loadCard reuses existing children and re-lays them out through updateOrAddView instead
        // of creating new ones.
        this.cardWidth = screenWidth;
        this.cardHeight = screenHeight;
        loadCard();
    }

    /**
     * Picks one of two flows. The front-photo flow builds photo, caption, add-image, warning,
     * die-cut and loading children. The plain flow shows only the template image, the die-cut and
     * the loading view. The gray background shows until the background bitmap arrives.
     */
    private void loadCard() {
        setBackgroundResource(android.R.color.darker_gray);

        // Kept across reloads. The callbacks test whether its layout params are null to decide
        // between adding it and updating it.
        if (photoView == null) {
            photoView = new ImageView(getContext());
        }

        final MDHolidayCardCart.CardItem cartItem = MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        // && binds tighter than ||, so forcePhoto alone is enough. For a pure-caption template
        // that has a cart item, isPhotoAdded returns true, so that case also takes the front-photo
        // flow.
        boolean needPhoto = cartItem != null && isPhotoAdded() || forcePhoto;
        // Each background decode asks for twice the card box. For example, a 600x840 card requests
        // 1200x1680, which keeps the bitmap sharp when it is scaled.
        if (needPhoto) {
            // load front photo
            doLoadImage(
                    template.getHolidaCardTemplateFrontPhotoURL(),
                    new ImageSize(cardWidth * 2, cardHeight * 2),
                    photoDisplayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            if (imageListener != null) {
                                imageListener.onImageLoadingStarted(CardView.this);
                            }
                        }

                        // On failure the listener is told and no children are built. The card
                        // stays gray with only photoView, if it was added earlier.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (imageListener != null) {
                                imageListener.onImageLoadingFailed(CardView.this);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // resizeToBitmap has to run before anything below, because every
                            // layout-params helper reads the cardWidth and cardHeight it adjusts.
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // Resize the CardView according to web_w/web_h to the loadedImage
                            resizeToBitmap(loadedImage);

                            // Photo and grid children exist only when the template has a photo
                            // slot.
                            if (!isPureCaptionTemplate()) {
                                // photo view
                                if (photoTouchView == null) {
                                    // Created once. MATRIX scale type lets the touch view position
                                    // the bitmap itself. On later reloads only its layout is
                                    // updated.
                                    photoTouchView = new ImageTouchView(context);
                                    photoTouchView.setScaleType(ImageView.ScaleType.MATRIX);
                                    addView(photoTouchView, getPhotoLayoutParams());

                                    // The grid covers exactly the photo slot and starts fully
                                    // transparent. It becomes visible only while a gesture is in
                                    // progress.
                                    overlayGridView = new OverlayGridView(context);
                                    addView(overlayGridView, getPhotoLayoutParams());
                                    overlayGridView.setAlpha(0);
                                    // At this point the only earlier child is the touch view, so
                                    // this just puts the grid above the photo. Children added
                                    // later still draw over it.
                                    overlayGridView.bringToFront();
                                    overlayGridView.invalidate();
                                } else {
                                    updateOrAddView(photoTouchView, getPhotoLayoutParams());
                                }

                                // The gesture listener is set again on every reload, which
                                // replaces the earlier one.
                                if (touchEnabled) {
                                    photoTouchView.addTouchSupport();
                                    // Add gesture support, show grid overlay view while user is gesturing
                                    photoTouchView.setGestureListener(new ImageTouchView.OnGestureListener() {
                                        @Override
                                        public void onImageGestureChanged(boolean started) {
                                            // The grid appears instantly when a gesture starts and
                                            // fades out over 500 ms when it ends.
                                            if (started) {
                                                // show grid
                                                overlayGridView.animate().alpha(1).setDuration(0).start();
                                            } else {
                                                // hide grid
                                                overlayGridView.animate().alpha(0).setDuration(500).start();
                                            }
                                        }
                                    });
                                }

                                // A stored user photo means the add-image prompt can go. The photo
                                // is then loaded in a nested request, so it appears only after the
                                // template background has loaded.
                                if (cartItem != null && cartItem.getPhotoItem() != null) {
                                    // remove add image view.
                                    if (showAddImage && addImageView != null && addImageView.getParent() != null) {
                                        removeView(addImageView);
                                    }


                                    if (cartItem.getPhotoItem() != null) {

                                        // Remote photos load from their preview URL with
                                        // disk-cached options. Local photos load from their own
                                        // uri with all caching off.
                                        String uri = cartItem.getPhotoItem().preview;
                                        DisplayImageOptions displayImageOptions = photoDisplayOptions;
                                        if (cartItem.getPhotoItem().getSource() == Source.Local) {
                                            uri = cartItem.getPhotoItem().uri;
                                            displayImageOptions = localPhotoDisplayOptions;
                                        }

                                        doLoadImage(
                                                uri,
                                                new ImageSize(cardWidth*2, cardHeight*2),
                                                displayImageOptions,
                                                new SimpleImageLoadingListener() {
                                                    @Override
                                                    public void onLoadingStarted(String imageUri, View view) {
                                                        super.onLoadingStarted(imageUri, view);
                                                    }

                                                    @Override
                                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                        super.onLoadingFailed(imageUri, view, failReason);
                                                    }

                                                    @Override
                                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                                        // Puts the decoded photo into the touch view and
                                                        // builds its edit helper from the saved edit info or
                                                        // from defaults.
                                                        setupPhotoEditor(photoTouchView, loadedImage);
                                                    }
                                                }
                                        );
                                    }
                                }
                            }

                            // On the first load photoView has no params, so it is added at card
                            // size. On later loads its existing params are resized in place.
                            ViewGroup.LayoutParams cardLp = photoView.getLayoutParams();
                            if (cardLp == null) {
                                cardLp = new ViewGroup.LayoutParams(cardWidth, cardHeight);
                                addView(photoView, cardLp);
                            } else {
                                cardLp.width = cardWidth;
                                cardLp.height = cardHeight;
                                updateOrAddView(photoView, cardLp);
                            }
                            photoView.setBackgroundResource(android.R.color.transparent);
                            photoView.setImageBitmap(loadedImage);


                            // FIT_XY stretches the text bitmap to whatever size refreshCaption
                            // sets. The slot size used here is only a placeholder until a text
                            // image exists.
                            if (captionView == null) {
                                captionView = new ImageView(context);
                                captionView.setScaleType(ImageView.ScaleType.FIT_XY);
                                addView(captionView, getCaptionLayoutParams());
                            } else {
                                updateOrAddView(captionView, getCaptionLayoutParams());
                            }

                            // Create and add the wrapper view for caption view.
                            if (captionWrapperView == null) {
                                captionWrapperView = new LinearLayout(context);
                                // The wrapper sits behind nothing clickable of its own. Its padded
                                // bounds only make the caption tappable, through
                                // addCaptionClickListener.
                                captionWrapperView.setContentDescription("m_captionWraperView");
                                addView(captionWrapperView, getCaptionWrapperLayoutParams());
                            } else {
                                updateOrAddView(captionWrapperView, getCaptionWrapperLayoutParams());
                            }

                            captionWrapperView.setGravity(Gravity.LEFT | Gravity.TOP);
                            captionWrapperView.setBackgroundResource(android.R.color.transparent);

                            // If the item has caption text but no rendered image, a cache lookup
                            // by text and style is tried. An empty key leaves the caption blank.
                            if (cartItem != null && cartItem.getText() != null) {
                                if (cartItem.getTextImage() != null) {
                                    refreshCaption();
                                } else {
                                    // try to load from cache.
                                    String key = MDCardCacheManager.getCachedTextImage(
                                            cartItem.getText(),
                                            template.getHolidayCardTemplateCaptionSlot().fontName,
                                            cartItem.getFontSize(),
                                            cartItem.getFontColor(),
                                            template.getHolidayCardTemplateCaptionSlot().kerning,
                                            template.getHolidayCardTemplateCaptionSlot().leading,
                                            template.getHolidayCardTemplateCaptionSlot().align
                                    );
                                    if (!TextUtils.isEmpty(key)) {
                                        // After the reload for this template, refreshCaption reads
                                        // the text image from the cart item again and places it.
                                        MDHolidayCardCart.getInstance()
                                                .reloadTextImage(template.getTemplateID(), key);
                                        refreshCaption();
                                    }
                                }
                            }


                            // Shows the prompt only for photo templates that have no user photo
                            // yet.
                            if (!isPureCaptionTemplate() && (cartItem == null || cartItem.getPhotoItem() == null)) {
                                if (showAddImage) {
                                    // A prompt that is still attached is only re-laid out.
                                    // Otherwise a new prompt replaces the field and is added on
                                    // top.
                                    if (addImageView != null && addImageView.getParent() != null) {
                                        updateOrAddView(addImageView, getPhotoLayoutParams());
                                    } else {
                                        addImageView = new LinearLayout(context);
                                        // Inflated with a null parent, so its size comes from
                                        // addLp, which fills the wrapper centered.
                                        View addImageItem = LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_addimage, null);
                                        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        addLp.gravity = Gravity.CENTER;
                                        addImageView.addView(addImageItem, addLp);

                                        addView(addImageView, getPhotoLayoutParams());
                                    }

                                }
                            }


                            // Built once and hidden. showWarnning toggles it later.
                            if (warningView == null) {
                                warningView = (LinearLayout) LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_warning, null);
                                try {
                                    // Hides the second child. getChildAt returns null when that
                                    // index does not exist, and the catch absorbs the resulting
                                    // exception.
                                    warningView.getChildAt(1).setVisibility(GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.gravity = Gravity.CENTER;
                                addView(warningView, lp);
                                // Tapping the warning opens a dialog with the low-resolution
                                // message and a single OK button.
                                warningView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setTitle(AppResources.DialogTextId.DLG_TITLE_WARNING_SMALL_PHOTO);
                                        builder.setMessage(AppResources.DialogTextId.low_resolution_message);
                                        builder.setPositiveButton(AppResources.DialogTextId.TXT_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Dismissal errors are only printed, so a failed
                                                // dismiss cannot crash the click handler.
                                                try{
                                                    dialog.dismiss();
                                                }catch (Exception ex){
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                        AlertDialog dialog =  builder.create();
                                        dialog.show();
                                    }
                                });
                                warningView.setVisibility(View.GONE);
                            }

                            // Diecut view
                            if (diecutView == null) {
                                // Given this CardView's own layout params object, which
                                // resizeToBitmap just set to the card size, so the die-cut covers
                                // the whole card.
                                diecutView = new ImageView(context);
                                diecutView.setScaleType(ImageView.ScaleType.FIT_XY);
                                addView(diecutView, getLayoutParams());
                            } else {
                                updateOrAddView(diecutView, getLayoutParams());
                            }

                            // Uses the cart's die-cut choice, or the template default when there
                            // is no item. Passing imageListener means this die-cut load sends the
                            // completion signal for the whole card.
                            if (cartItem == null) {
                                loadDiecut(template.getDefaultDiecutID(), false, imageListener);
                            } else {
                                loadDiecut(cartItem.getDieCutId(), false, imageListener);
                            }

                            // The loading overlay fills the card. It is hidden when setup ends and
                            // shown again only by showProgress(true).
                            FrameLayout.LayoutParams loadLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            if (loadingView == null) {
                                loadingView = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_loading, null);
                                addView(loadingView, loadLp);
                            } else {
                                updateOrAddView(loadingView, loadLp);
                            }

                            showProgress(false);
                        }
                    }
            );

        } else {
            // Plain flow for templates with no stored photo: the template photo URL instead of the
            // front-photo URL, and no photo, caption or warning children.
            doLoadImage(
                    template.getHolidayCardTemplatePhotoURL(),
                    new ImageSize(cardWidth * 2, cardHeight * 2),
                    photoDisplayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            if (imageListener != null) {
                                imageListener.onImageLoadingStarted(CardView.this);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (imageListener != null) {
                                imageListener.onImageLoadingFailed(CardView.this);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // Resize the CardView according to web_w/web_h to the loadedImage
                            resizeToBitmap(loadedImage);

                            ViewGroup.LayoutParams cardLp = photoView.getLayoutParams();
                            // Also re-adds photoView when it has params but no parent, for example
                            // params kept from an earlier attachment.
                            if (cardLp == null || photoView.getParent() == null) {
                                cardLp = new ViewGroup.LayoutParams(cardWidth, cardHeight);
                                addView(photoView, cardLp);
                            } else {
                                cardLp.width = cardWidth;
                                cardLp.height = cardHeight;
                                updateOrAddView(photoView, cardLp);
                            }
                            photoView.setBackgroundResource(android.R.color.transparent);
                            photoView.setImageBitmap(loadedImage);

                            // Diecut view
                            if (diecutView == null) {
                                diecutView = new ImageView(context);
                                diecutView.setScaleType(ImageView.ScaleType.FIT_XY);
                                addView(diecutView, getLayoutParams());
                            } else {
                                updateOrAddView(diecutView, getLayoutParams());
                            }

                            // Same die-cut choice as the front-photo flow: the cart selection
                            // first, otherwise the template default.
                            if (cartItem == null) {
                                loadDiecut(template.getDefaultDiecutID(), false, imageListener);
                            } else {
                                loadDiecut(cartItem.getDieCutId(), false, imageListener);
                            }

                            FrameLayout.LayoutParams loadLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            if (loadingView == null) {
                                loadingView = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_loading, null);
                                addView(loadingView, loadLp);
                            } else {
                                updateOrAddView(loadingView, loadLp);
                            }

                            showProgress(false);
                        }
                    }
            );
        }
    }

    /**
     * updateViewLayout throws when the child is not attached to this view. The fallback detaches
     * the child from any other parent and adds it here, which places it on top. A failure in the
     * fallback is ignored, and the child is left as it was.
     */
    private void updateOrAddView(View child, ViewGroup.LayoutParams layoutParams) {
        try {
            updateViewLayout(child, layoutParams);
        } catch (Exception ex) {
            try {
                ViewParent parent = child.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(child);
                }
                addView(child, layoutParams);
            } catch (Exception ex1) {

            }
        }
    }

    /**
     * Slot fractions scale the card box. For example, on a 600x800 card a slot of w 0.8, h 0.5, x
     * 0.1, y 0.2 gives 480x400 at left 60, top 160. Offsets smaller than 0.01 in magnitude snap to
     * 0: xslot 0.005 gives 0, not 3.
     */
    private LayoutParams getPhotoLayoutParams() {
        MDHolidayCardPhotoSlot slot = template.getHolidayCardTemplatePhotoSlot();
        LayoutParams lp = new LayoutParams(
                (int) (cardWidth * slot.wslot),
                (int) (cardHeight * slot.hslot));
        lp.leftMargin = Math.abs(slot.xslot) < 0.01 ? 0 : (int) (slot.xslot * cardWidth);
        lp.topMargin = Math.abs(slot.yslot) < 0.01 ? 0 : (int) (slot.yslot * cardHeight);

        return lp;
    }

    /**
     * Same arithmetic as the photo slot but without snapping small offsets. refreshCaption later
     * replaces this size and position once a text image exists.
     */
    private LayoutParams getCaptionLayoutParams() {
        MDHolidayCardCaptionSlot slot = template.getHolidayCardTemplateCaptionSlot();
        LayoutParams lp = new LayoutParams(
                (int) (cardWidth * slot.wslot),
                (int) (cardHeight * slot.hslot));
        lp.leftMargin = (int) (slot.xslot * cardWidth);
        lp.topMargin = (int) (slot.yslot * cardHeight);

        return lp;
    }

    /**
     * The caption slot grown by the padding on each side. For example, a 400x100 slot at 100,500
     * gives a 500x200 wrapper at 50,450. Near an edge the margins can become negative.
     */
    private LayoutParams getCaptionWrapperLayoutParams() {
        MDHolidayCardCaptionSlot slot = template.getHolidayCardTemplateCaptionSlot();
        LayoutParams lp = new LayoutParams(
                (int) (cardWidth * slot.wslot + wrapperPadding * 2),
                (int) (cardHeight * slot.hslot + wrapperPadding * 2));
        lp.leftMargin = (int) (slot.xslot * cardWidth - wrapperPadding);
        lp.topMargin = (int) (slot.yslot * cardHeight - wrapperPadding);

        return lp;
    }


//===================Refresh after user edit============================================================

    private void setupPhotoEditor(ImageTouchView photoTouchView, Bitmap bitmap) {
        photoTouchView.setImageBitmap(bitmap);
        LayoutParams lp = getPhotoLayoutParams();

        MDPhotoEditHelper photoEditHelper = new UpsellPhotoHelper();
        photoEditHelper.setViewSize(new SizeF(lp.width, lp.height));
        photoEditHelper.setBleeding(new RectF(0, 0, 0, 0));
        photoEditHelper.setFrameSize(new SizeF(lp.width, lp.height));
        photoEditHelper.setSizeType(String.format(Locale.getDefault(), "%dx%d", lp.width, lp.height));
        photoEditHelper.setBitmap(new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));

        // The cart item is looked up again here because this runs in a later callback and the cart
        // may have changed since loadCard.
        final MDHolidayCardCart.CardItem cartItem = MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        photoEditHelper.initFaceInfo(cartItem);

        // load edit info
        if (cartItem != null && cartItem.getEditInfo() != null) {
            photoEditHelper.setRelativeMeta(cartItem.getEditInfo());
        } else {
            photoEditHelper.ResetMeta();
            photoEditHelper.doFaceDetect();

            photoEditHelper.applyNoBlankLimit();

            // save default edit info
            if (cartItem != null) {
                cartItem.setEditInfo(photoEditHelper.getRelativeMeta());
            }
        }
        // Called last, so the touch view receives a helper whose sizes, bitmap and meta are
        // already set.
        photoTouchView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);
    }

    /**
     * Reuses the helper already on the touch view instead of building a new one. Saved edit info
     * and face info are reapplied, then the helper is installed again. If there is no helper, the
     * log line is the only extra step.
     */
    private void resetPhotoEditor(ImageTouchView photoTouchView) {
        MDPhotoEditHelper photoEditHelper = photoTouchView.getMaskHelper();
        if (photoEditHelper == null) {
            Logger.e(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
        }

        final MDHolidayCardCart.CardItem cartItem = MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());

        if (cartItem != null && cartItem.getEditInfo() != null && photoEditHelper != null) {
            photoEditHelper.setRelativeMeta(cartItem.getEditInfo());
        }
        if (photoEditHelper != null) {
            photoEditHelper.initFaceInfo(cartItem);
        }

        photoTouchView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper);
    }

    /**
     * Does nothing until the front-photo flow has finished its first load and created the warning
     * view.
     */
    public void showWarnning(boolean isShow) {
        if (warningView != null) {
            warningView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    //==========Refresh after DiecutID changed========================

    public void enableTouch(boolean enable) {
        // Only takes effect for photo setup that happens after this call, inside the load callback
        // of loadCard.
        touchEnabled = enable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * An unknown die-cut ID is logged and still reported as complete, so the listener gets its
     * final signal. Every caller in this class passes loadDirectly false. The direct branch would
     * decode synchronously on the calling thread. The die-cut decodes at the card box size, not
     * twice that size.
     */
    private void loadDiecut(String diecutID, boolean loadDirectly, ImageLoadListener listener) {
        MDHolidayCardDieCut holidayCardDieCut = template.getDiecut(diecutID);
        if (holidayCardDieCut == null) {
            Logger.e(TAG, "refreshDiecut--->holidayCardDieCut==null! diecutID = " + diecutID);

            if (listener != null) {
                listener.onImageLoadingComplete(this);
            }
            return;
        }

        if (loadDirectly) {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                    holidayCardDieCut.diecutURL,
                    new ImageSize(cardWidth, cardHeight),
                    frontDisplayOptions);
            // diecutView is created in the loadCard callbacks, so both branches need a completed
            // card load first.
            diecutView.setImageBitmap(bitmap);
        } else {
            doLoadImage(holidayCardDieCut.diecutURL, new ImageSize(cardWidth, cardHeight),
                    frontDisplayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (listener != null) {
                                listener.onImageLoadingFailed(CardView.this);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            diecutView.setImageBitmap(loadedImage);

                            if (listener != null) {
                                listener.onImageLoadingComplete(CardView.this);
                            }
                        }
                    });
        }
    }


    /**
     * Swaps the die-cut overlay without notifying anyone. Needs the die-cut view from an earlier
     * completed load.
     */
    public void refreshDiecut(String diecutID) {
        loadDiecut(diecutID, false, null);
    }

    //===Refresh after User changed/removed image=============================================

    public void refreshPhoto(boolean newImage, PhotoLoadListener listener) {

        // Returns without doing anything when the template has no cart item or no photo slot. With
        // a photo, newImage true reloads the bitmap under the progress overlay and builds a new
        // editor. newImage false only reapplies the saved edit meta. Without a photo, the prompt
        // is shown and the touch view is cleared.
        final MDHolidayCardCart.CardItem cartItem = MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        if (cartItem == null) {
            Logger.e(TAG, "refreshPhoto--->cartItem==null!");
            return;
        }

        if (isPureCaptionTemplate()) {
            return;
        }

        if (cartItem != null && cartItem.getPhotoItem() != null) {
            // remove add image view.
            if (showAddImage && addImageView != null && addImageView.getParent() != null) {
                removeView(addImageView);
            }


            if (newImage) {
                String uri = cartItem.getPhotoItem().preview;
                DisplayImageOptions displayImageOptions = photoDisplayOptions;
                if (cartItem.getPhotoItem().getSource() == Source.Local) {
                    uri = cartItem.getPhotoItem().uri;
                    displayImageOptions = localPhotoDisplayOptions;
                }

                doLoadImage(
                        uri,
                        new ImageSize(cardWidth * 2, cardHeight * 2),
                        displayImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                showProgress(true);
                                if (listener != null) {
                                    listener.onPhotoLoadingStarted(CardView.this);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                showProgress(false);
                                if (listener != null) {
                                    listener.onPhotoLoadingFailed(CardView.this);
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // Assumes photoTouchView was created by a front-photo load.
                                // refreshPhoto itself never creates it.
                                setupPhotoEditor(photoTouchView, loadedImage);
                                showProgress(false);
                                if (listener != null) {
                                    listener.onPhotoLoadingComplete(CardView.this);
                                }
                            }
                        }
                );
            } else {
                resetPhotoEditor(photoTouchView);
            }
        } else {
            // The photo was removed, so the prompt is restored or built, and the old bitmap is
            // cleared from the touch view.
            if (showAddImage) {
                if (addImageView != null && addImageView.getParent() != null) {
                    updateOrAddView(addImageView, getPhotoLayoutParams());
                } else {
                    addImageView = new LinearLayout(context);
                    View addImageItem = LayoutInflater.from(context).inflate(AppResources.Layout2.view_holidaycard_addimage, null);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    addImageView.addView(addImageItem, lp);

                    addView(addImageView, getPhotoLayoutParams());
                }

                if (photoTouchView != null) {
                    photoTouchView.setImageDrawable(null);
                }
            }
        }
    }

    //===========Refresh after Caption text/style changed==============================
    public void refreshCaption() {

        // The text image is rendered at the template web width and scaled by cardWidth / webW. For
        // example, with webW 1500 on a 600-wide card, the scale is 0.4 and a 1000x200 image
        // becomes 400x80. With slot x 60 and w 480, CENTER gives 60+240-200=100, RIGHT gives
        // 60+480-400=140, and LEFT or any other value keeps 60. Needs captionView to exist.
        int webH = template.getWebH();
        int webW = template.getWebW();

        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating.
        int captionSlotX = (int) (template.getHolidayCardTemplateCaptionSlot().xslot * cardWidth + 0.5f);
        int captionSlotY = (int) (template.getHolidayCardTemplateCaptionSlot().yslot * cardHeight + 0.5f);
        int captionSlotW = (int) (template.getHolidayCardTemplateCaptionSlot().wslot * cardWidth + 0.5f);

        String textAlign = template.getHolidayCardTemplateCaptionSlot().align;

        final MDHolidayCardCart.CardItem cartItem = MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        if (cartItem != null && cartItem.getTextImage() != null) {
            LayoutParams lp = (LayoutParams) captionView.getLayoutParams();

            Bitmap tl = cartItem.getTextImage();
            int newW = tl.getWidth();
            int newH = tl.getHeight();

            // text image is sized for the web width, scale it to the card width
            float scale = (float) cardWidth / webW;
            int scaledW = (int) (newW * scale + 0.5f);
            lp.width = scaledW;
            lp.height = (int) (newH * scale + 0.5f);

            if (textAlign != null && !textAlign.equalsIgnoreCase("LEFT")) {
                if (textAlign.equalsIgnoreCase("CENTER")) {
                    captionSlotX = captionSlotX + captionSlotW / 2 - scaledW / 2;
                } else if (textAlign.equalsIgnoreCase("RIGHT")) {
                    captionSlotX = captionSlotX + captionSlotW - scaledW;
                }
            }

            lp.topMargin = captionSlotY;
            lp.leftMargin = captionSlotX;

            captionView.setLayoutParams(lp);

            // Converts the chosen margins back to web coordinates using integer math. For example,
            // left 100 on a 600 card with webW 1500 gives 250. The unscaled image width is stored
            // along with the offsets.
            cartItem.setTextOffset(
                    lp.leftMargin * webW / cardWidth,
                    lp.topMargin * webH / cardHeight,
                    newW
            );

            captionView.setImageBitmap(cartItem.getTextImage());
        } else {
            // Clears any earlier caption when the item has no rendered text.
            captionView.setImageDrawable(null);
        }
    }

    //===========Check status of template==============================

    public boolean isPhotoAdded() {
        // No cart item gives false. A pure-caption template with an item gives true, since it has
        // no slot to fill. Otherwise the result is whether the item holds a photo.
        MDHolidayCardCart.CardItem cartItem = MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());

        boolean photoAdded = false;

        if (cartItem == null) {
            return false;
        }

        if (isPureCaptionTemplate()) {
            return true;
        }

        if (cartItem != null && cartItem.getPhotoItem() != null) {
            photoAdded = true;
        }

        return photoAdded;
    }

    public boolean isPureCaptionTemplate() {
        // return true if its a PureCaption template
        if (template.getHolidayCardTemplatePhotoSlot() == null) {
            return true;
        } else {
            return false;
        }
    }


    //===========Utils Functions======================================

    private void resizeToBitmap(Bitmap loadedImage) {
        // get new web_w
        float web_w = template.getWebW();
        // A web size below 0.001 counts as unset and falls back to the bitmap size. With no bitmap
        // it stays 0.
        if (web_w < 0.001f) {
            if (loadedImage != null) {
                web_w = loadedImage.getWidth();

                Logger.d(TAG, "internalRefresh--->web_w = null, width = " + web_w);
            }
        }

        // get new web_h
        float web_h = template.getWebH();
        if (web_h < 0.001f) {
            if (loadedImage != null) {
                web_h = loadedImage.getHeight();

                Logger.d(TAG, "internalRefresh--->web_h = null, height = " + web_h);
            }
        }

        // Aspect-fit inside the current box. For example, a 1500x2100 template in a 600x1000 box
        // has ratio 0.714 against 0.6, so the height becomes 840. In a 1000x600 box the width
        // becomes 600*0.714 = 428.
        float ratio = web_w / web_h;
        float newRatio = (float) cardWidth / (float) cardHeight;

        if (ratio > newRatio) {
            // limited by width.
            cardHeight = (int) (web_h / web_w * cardWidth);
        } else {
            cardWidth = (int) ((float) cardHeight * ratio);
        }

        // Before this view is attached it may have no params, so new ones are created. Otherwise
        // its current params are resized and reapplied.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(cardWidth, cardHeight);
        } else {
            lp.width = cardWidth;
            lp.height = cardHeight;
        }
        setLayoutParams(lp);
    }

    private void doLoadImage(String url, ImageSize imageSize, DisplayImageOptions displayImageOptions, ImageLoadingListener imageLoadingListener) {
        // A null or empty URL is logged and dropped without calling any listener method. A card
        // with an empty background URL stays gray, and a photo reload does not report started or
        // done.
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "doLoadImage--->uri==null!");
            return;
        }

        // NonViewAware gives the loader a decode size and a CROP scale type without a target view.
        // The bitmap reaches the card only through the listener callbacks.
        final NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(
                url,
                imageAware,
                displayImageOptions,
                imageLoadingListener);
    }

    /**
     * Only works after the front-photo flow has created the wrapper. Earlier calls are silently
     * dropped.
     */
    public void addCaptionClickListener(View.OnClickListener listener) {
        if (captionWrapperView != null) {
            captionWrapperView.setOnClickListener(listener);
        }
    }


    /**
     * The listener goes on the background photoView, and it is attached only when the photo touch
     * view exists.
     */
    public void addPhotoClickListenner(View.OnClickListener listener) {
        if (photoTouchView != null && photoView != null) {
            photoView.setOnClickListener(listener);
        }
    }

    /**
     * bringToFront moves the overlay back on top, because children added or re-added later would
     * otherwise cover it.
     */
    public void showProgress(boolean show) {
        if (loadingView != null) {
            loadingView.setVisibility(show ? VISIBLE : GONE);
            if (show) {
                loadingView.bringToFront();
            }
        }
    }


    /**
     * Renders the card into a bitmap whose longer side is at most 400 px. For example, 600x840
     * scales by 400/840 to 285x400, while 300x300 stays 1:1. A view that was never measured is
     * measured and laid out at the card size first. RGB_565 has no alpha channel, so transparent
     * areas lose their transparency.
     */
    public Bitmap getCachedBmpOfView() {
        Bitmap bitmap = null;

        int w = cardWidth;
        int h = cardHeight;
        if (getMeasuredHeight() <= 0) {
            measure(w, h);
            layout(0, 0, w, h);
        } else {
            w = getLayoutParams().width;
            h = getLayoutParams().height;
        }

        float scale = 1.0f;
        int targetSize = 400;
        int max = w > h ? w : h;
        if (w > targetSize || h > targetSize) {
            scale = (float) targetSize / max;
        }

        bitmap = Bitmap.createBitmap((int) (w * scale), (int) (h * scale), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        draw(canvas);
        return bitmap;
    }

    //------------------------------------------------------------

    private final DisplayImageOptions frontDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();
    /**
     * Used for template backgrounds and remote user photos. These are disk-cached, decoded as
     * ARGB_8888 with the NONE_SAFE scale type instead of the die-cut options' integer subsampling,
     * and EXIF orientation is applied.
     */
    private final DisplayImageOptions photoDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();
    /**
     * For photos from the device. With memory and disk caching both off, each load decodes the
     * file again.
     */
    private final DisplayImageOptions localPhotoDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    /**
     * Returns true when the photo's pixel size looks too small for the card. It returns false for
     * a missing photo, a Dropbox source, local HEIC or HEIF files, sizes under 1, an unknown size
     * type, or any exception. Square photos use type "5x5", others "5x7". The targets are side ×
     * maxPerOrder × zoom.
     */
    public boolean getWarningMessagePhoto(MDHolidayCardCart.CardItem cartItem) {

        try {
            // check size first
            MDHolidayCardCart.PhotoItem photoItem = cartItem.getPhotoItem();
            if (photoItem == null) {
                return false;
            }

            // Square photos are checked against the "5x5" size type, all other photos against
            // "5x7".
            String type = "5x7";
            if (cartItem.getPhotoItem() != null && cartItem.getPhotoItem().isSquare()) {
                type = "5x5";
            }

            if (photoItem.getSource() == Source.Dropbox) {
                return false;
            }

            if (photoItem.getSource() == Source.Local && !TextUtils.isEmpty(photoItem.uri)) {
                String tmpUri = photoItem.uri.toLowerCase();
                if (tmpUri.endsWith("heic") || tmpUri.endsWith("heif")) {
                    return false;
                }
            }

            if (type.isEmpty()) {
                return false;
            }

            MDPhotoEditHelper.MDImageMeta imageMeta = cartItem.getEditInfo();
            float zoom = 1;
            boolean dir = false;
            if (imageMeta != null) {
                // A rotation of 0.01 or more from zero counts as turned. In that case only the
                // short side is compared with the long target.
                dir = !(Math.abs(imageMeta.rotate - 0) < 0.01f);
                zoom = imageMeta.zoom;
            }

            int pw = photoItem.imageWidth, ph = photoItem.imageHeight;


            if (pw == 0 || ph == 0 || pw < 1 || ph < 1) {
                return false;
            }

            // versus zoom & direction
            int target_pw = Math.min(pw, ph);
            int target_ph = Math.max(pw, ph);

            SizeTypeController.SizeDescription item = SizeTypeController.sharedController().findSizeTypeDescription(type);

            // case for multi-page size
            if (type.contains("_")) {
                type = type.substring(type.indexOf("_") + 1);
            }

            if (item != null) {
                int origin_pw = Integer.valueOf(type.substring(0, type.indexOf("x")));
                int origin_ph = Integer.valueOf(type.substring(type.indexOf("x") + 1, type.length()));
                // For example, with maxPerOrder 300 and zoom 1, "5x7" gives a target of 1500x2100.
                // A 1200x1800 photo fails because 1200 < 1500, and if it is turned, 1200 < 2100
                // also fails.
                target_pw = (int) (origin_pw * item.maxPerOrder * zoom);
                target_ph = (int) (origin_ph * item.maxPerOrder * zoom);
                if ((ph != pw) || !(Math.abs(zoom - 1.0) < 0.01)) {
                    int orgw = Math.min(pw, ph);
                    int orgh = Math.max(pw, ph);
                    if (dir) {
                        // Vertical display
                        if (orgw < target_ph) {
                            return true;
                        }
                    } else {
                        if (orgw < target_pw || orgh < target_ph) {
                            return true;
                        }
                    }
                } else {
                    // Square photos at zoom 1 compare one side only. For example, a 1500x1500
                    // photo against a 1500 target passes.
                    if (pw < target_pw) {
                        return true;
                    }
                }
            }

        } catch (Exception ex) {

        }
        return false;
    }

    public MDHolidayCardTemplate getTemplate() {
        return template;
    }
}

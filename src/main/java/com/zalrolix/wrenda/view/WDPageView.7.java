/*
 * Renders one page of a photo book as a FrameLayout and fills its photo slots. refreshFgAndBg
 * sizes the view to pageWidth by pageHeight and paints the page background: the inside-cover
 * color, an asynchronously loaded pattern, or a plain color. It then stacks a border layer and a
 * bottom layer, each chosen by the page's index in the book. refreshPhotoSlot keeps one
 * ImageTouchView per template slot, keyed by slot name in photoViews, and either shows an
 * add-photo placeholder, starts a Universal Image Loader request through loadSlotImage, animates
 * an edited photo to new slot geometry, or refreshes it in place. Load progress and results go to
 * the optional ImageLoadingListener, and Picasa or Google Drive photos that fail for a retryable
 * reason are handed to dedicated loaders. page, photoBook and the size fields must be set before
 * either refresh method runs, because both read them without null checks.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimator;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.PageCoverModeListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendait.R;
import java.util.HashMap;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
ImageTouchView.ImageTapListener, ImageTouchView.PhotoEditListener
{

    /**
     * Tag passed to Logger for the error messages written by this view.
     */
    protected static final String TAG = WDPageView.class.getSimpleName();
    /**
     * Page model drawn here; it supplies the background kind, the photos by slot name, the page
     * type and the bleeding for each slot.
     */
    protected WDPage page;
    /**
     * Target pixel size of the page, applied to this view's own layout params and to the full-page
     * border and bottom layers, and used as the page size when bleeding is computed.
     */
    protected int pageWidth, pageHeight;
    /**
     * Read only when a slot view is created, so changing it later does not affect slot views that
     * already exist.
     */
    protected boolean allTouchForbidden = false;

    /**
     * Full-page layers, each created on the first refreshFgAndBg; later calls only change their
     * background and resize them.
     */
    protected ImageView borderView, bottomImageView;
    /**
     * Slot views keyed by exact slot name, so refreshPhotoSlot reuses an entry rather than adding
     * a second child for the same slot.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    /**
     * Text views and extra overlay views, keyed by string name in the same way as photoViews.
     */
    protected HashMap<String, TextView> textViews = new HashMap<String, TextView>();
    protected TextView currentTextView = null;
    protected HashMap<String, ImageView> extraImageViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> extraTextViews = new HashMap<String, TextView>();


    /**
     * May be null; each read of it here is null-checked. Spine view mode skips the bottom layer
     * and the add icon, and changes how bleeding is generated.
     */
    protected DisplayOptions displayOptions;

    /**
     * Book that holds page; refreshFgAndBg uses page's index in it to pick the border and bottom
     * drawables.
     */
    protected PhotoBook photoBook;
    /**
     * Optional callback; each call is null-checked. When it is set, an empty slot is also reported
     * through onPhotoLoadComplete.
     */
    protected ImageLoadingListener listener;
    /**
     * Lets the Picasa and Google Drive retry paths report a failed second attempt as both a slot
     * failure and a finished slot.
     */
    interface LoadFailedListener{
        public void onLoadFailed();
    }
    /**
     * Sizes this view first, so the layers created below with the same size cover it exactly. It
     * then sets the background and the two layers in that order. Example with a page count of 10:
     * indexes 0 and 9 get no border drawable, index 4 (even) gets the right border, and index 3
     * gets the left one.
     */
    protected void refreshFgAndBg() {
        // Existing params are kept and resized, so a parent-specific params type survives; plain
        // ViewGroup params are created only when none are attached.
        ViewGroup.LayoutParams vlp = this.getLayoutParams();
        if (vlp == null) {
            vlp = new ViewGroup.LayoutParams(pageWidth, pageHeight);
        } else {
            vlp.width = pageWidth;
            vlp.height = pageHeight;
        }
        setLayoutParams(vlp);

        // Inside cover takes precedence over a pattern, and a pattern over the plain background
        // color.
        if(page.isCoverBack()){
            setBackgroundColor(this.getResources().getColor(R.color.clr_insidecover));
            Logger.debug("pagination", "internalRefresh--->insidecover");
        }else if(page.isBgPattern()){
            // Pattern name captured at request time so the callback below can tell whether its
            // bitmap is still wanted.
            String t = page.getPatternFile();
            com.zalrolix.wrenda.view.ImageLoadingListener l = new com.zalrolix.wrenda.view.ImageLoadingListener(){

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                                                                            FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // If the page's pattern changed while this load was running, applying the
                    // older bitmap would overwrite the newer background, so it is dropped. Failed
                    // or cancelled loads leave the current background as it is.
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

        // Index 0 and the last index (page count minus one) are treated as the covers by both
        // layers below.
        int pageIdx = photoBook.getPageIndex(page);
        // border
        if (borderView == null) {
            borderView = new ImageView(getContext());
            // Cover pages get a border view with no background resource; it is still added so
            // later refreshes can reuse it.
            if(pageIdx == PageViewFactory.instance().getPageCount()-1 ||
                    pageIdx == 0 ){

            }else{
                // Even inner indexes take the right-hand border and odd ones the left-hand border,
                // with square variants when isSquarePage is true.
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
            // The layer spans the whole page from its top-left corner.
            FrameLayout.LayoutParams borderLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            borderLp.leftMargin = 0;
            borderLp.topMargin = 0;
            addView(borderView, borderLp);
        } else {
            // On later refreshes a cover page keeps whatever background its border already has;
            // inner pages get their drawable re-chosen by parity, and the layer is resized to the
            // current page size.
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
            // The drawable is looked up by name through DimensionHelper, using the page width and
            // squareness. Example with 20 pages: index 19 asks for "page_cover_rear", index 0 for
            // "page_cover_front", index 6 for "page_front_right" and index 7 for
            // "page_front_left".
            bottomImageView = new ImageView(getContext());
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
            // Added after the border, so on first creation it is drawn above the border in the
            // FrameLayout's child order.
            addView(bottomImageView, bottomLp);
        } else {
            // As with the border, an existing bottom layer on a cover page keeps its drawable and
            // is only resized.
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


    /**
     * Places or updates the view for one slot, then fills it. With forceShow and a match result,
     * the view starts at the geometry of the slot it maps from, which lets a later animation move
     * it into place. With skip, no view is created or relaid, and if none exists the method
     * returns. After that the method takes one of four paths: empty slot placeholder, first image
     * load, animated move of an edited photo, or in-place refresh.
     */
    protected void refreshPhotoSlot(PhotoSlot slot, boolean animateLayout,TemplateMatcher.MatchResult matchResult, boolean forceShow, LayoutTemplate layoutTemplate, boolean skip) {
        FrameLayout.LayoutParams slotLp = getLayoutParamsBySlot(slot);
        if(forceShow && matchResult != null && matchResult.getSlotRelation() != null){
            // The loop does not stop at a match, so if several relations point to this slot, the
            // last one decides the starting geometry.
            for (TemplateMatcher.SlotRelation relation : matchResult.getSlotRelation()) {
                if(slot.name.equalsIgnoreCase(relation.toSlot.name)) {
                    PhotoSlot mapFromSlot = getPhotoSlotBySlotName(relation.fromSlot.name, layoutTemplate);
                    slotLp = getLayoutParamsBySlot(mapFromSlot);
                }
            }
        }
        ImageView view = photoViews.get(slot.name);
        if(!skip) {
            if (view == null) {
                // Each new view is added as a child, registered under its slot name and tagged
                // with that name, so later refreshes find it instead of creating a duplicate.
                view = new ImageTouchView(getContext());
                final ImageTouchView imageView = (ImageTouchView) view;
                imageView.setSlotName(slot.name);
                imageView.setPhotoEditListener(this);
                if(allTouchForbidden){
                    imageView.setParentForceInterceptTouchEvent(true);
                }
                addView(view, slotLp);
                photoViews.put(slot.name, view);
                view.setTag(slot.name);
                imageView.setWDPage(page);
                // Front and rear cover pages get a cover-mode listener built around the first
                // image touch view.
                if(page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear){
                    imageView.setChangeCoverModeListener(new PageCoverModeListener(page, getFirstImageTouchView()));
                }
            } else {
                updateViewLayout(view, slotLp);
            }
        }
        // Reached only when skip is true and no view had been created for this slot yet.
        if (view == null) {
            return;
        }
        if(forceShow){
            view.setVisibility(VISIBLE);
        }
        // Raises the slot above the border and bottom layers and above slots placed earlier.
        view.bringToFront();

        refreshDeleteImage(slot, forceShow, matchResult, layoutTemplate);

        addWarningBtn(view, slot);

        // Each view created here is an ImageTouchView; this check guards map entries of any other
        // ImageView type.
        if (!(view instanceof ImageTouchView)) {
            Logger.error(TAG, "refreshPhotoSlot--->imageView is not ImageTouchView");
            return;
        }
        final ImageTouchView imageTouchView = (ImageTouchView) view;
        // The first slot view refreshed stays firstImageTouch for the life of this page view, and
        // the image change listener is attached to it rather than to the current slot's view.
        if(firstImageTouch == null){
            firstImageTouch = imageTouchView;
        }
        firstImageTouch.setImageChangeListener(this);

        WDPhoto wdPhoto = page.getPhoto(slot.name);
        // Empty slot path: no photo, or a photo with nothing selected.
        if (wdPhoto == null || wdPhoto.getSelectedPhoto() == null) {
            // Reset per slot, so the value reflects the last slot refreshed; it becomes true only
            // for the page types checked next.
            needsRefresh = false;
            final ImageTouchView touchView = imageTouchView;
            if (page.getPageType() == WDPage.PageType.Page || page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                needsRefresh = true;
                // The add icon is hidden when disabled or in spine view. Otherwise the gray icon
                // takes precedence, then the dark icon on light backgrounds (unless gray
                // multi-slot backgrounds apply), else the white icon.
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
                    // Icon width is half the slot height, capped at the drawable's own width, and
                    // its height keeps the aspect ratio using integer math. Example with a 96x96
                    // icon: a 300 px slot gives 150, capped to 96, so 96x96; a 100 px slot gives
                    // 50x50.
                    bound.right = slotLp.height/2;
                    bound.right = bound.right>drawable.getIntrinsicWidth()?
                            drawable.getIntrinsicWidth():bound.right;
                    bound.bottom = bound.right*drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth();
                    drawable.setBounds(bound);
                    touchView.setImageDrawable(drawable);
                }else{
                    touchView.setImageDrawable(null);
                }
                // A gray background for multi-slot pages replaces the normal slot background
                // color.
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
            // 2 dp of padding on each side, converted to pixels.
            int imagePadding = AppUtils.dipToPixels(2);
            touchView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            // The empty slot is reported as finished through onPhotoLoadComplete, as a loaded
            // photo would be, but only when a listener is set.
            if(listener != null ){
                onPhotoLoadComplete(slot.name);
            }
            return;
        }
        updatePhotoSlotBackgroundColor(imageTouchView);
        needsRefresh = false;
        imageTouchView.setPhotoSlot(slot);
        // A view without a mask helper gets a fresh load of the selected photo. A view that has
        // one either animates or is refreshed in place.
        if (imageTouchView.getMaskHelper() == null) {
            imageTouchView.setTag(slot.name);
            imageTouchView.setPhoto(wdPhoto);
            imageTouchView.enableGesture(true);
            imageTouchView.setOnImageTappedListener(this);
            imageTouchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 配置图片
            NonViewAware targetSize = new NonViewAware(getProperImageSize(),
                ViewScaleType.fromImageView(imageTouchView));
            // useThumbnail picks the thumbnail URI over the preview URI. A FILE-scheme URI makes
            // loadSlotImage use the other display options.
            String imageUri = useThumbnail?wdPhoto.getSelectedPhoto().getThumbnail():wdPhoto.getSelectedPhoto().getPreview();
            loadSlotImage(slot, slotLp,imageTouchView, wdPhoto, targetSize, imageUri, ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.FILE, false);
        }else if(animateLayout){//蚕食效果
            // Animation offsets and scales are measured from the view's current params to the slot
            // params. Example: from (10,20) at 200x100 to (50,20) at 300x100 gives deltaX 40,
            // deltaY 0, scaleX 1.5 and scaleY 1.0.
            FrameLayout.LayoutParams originLp = (LayoutParams) view.getLayoutParams();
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
                    // On each repeat, the existing helper is re-synced to the view's current
                    // params: view size, bleeding, frame size and the photo's stored edit info.
                    // The warning and delete controls are then refreshed.
                    PageEditHelper maskHelper = imageTouchView.getMaskHelper();
                    if (maskHelper == null){
                        return;
                    }
                    FrameLayout.LayoutParams slotLp = (FrameLayout.LayoutParams) imageTouchView.getLayoutParams();
                    WDPhoto wdPhoto = imageTouchView.getPhoto();
                    maskHelper.setViewSize(new SizeF(slotLp.width, slotLp.height));
                    maskHelper.setBleeding(page.generateBleeding(slot.name, new SizeF(pageWidth, pageHeight), displayOptions!= null && displayOptions.isSpineView()));
                    maskHelper.setFrameSize(new SizeF(slotLp.width, slotLp.height));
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
                    // At the end, a new helper is built from the current params and reuses the old
                    // helper's bitmap and the photo's preview URL and original size. Its meta is
                    // reset, and the stored edits are replayed as operations: flip, rotate,
                    // filter, then the no-blank limit. The result is written back as the photo's
                    // edit info before the view animates to the new helper.
                    PageEditHelper maskHelper = imageTouchView.getMaskHelper();
                    if (maskHelper == null){
                        return;
                    }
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
                        // Only one flip is replayed; when both flags are set, the horizontal flip
                        // wins.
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
            // No animation requested: the helper is refreshed in place, followed by the warning
            // and delete controls.
            refreshImageTouchView(imageTouchView, false);
            if(showWarnButton){
                refreshWarningBtn(slot);
            }
            refreshDeleteImage(slot, forceShow, matchResult, layoutTemplate);
        }
    }

    /**
     * Set by refreshPhotoSlot: false once a slot has a photo, and true for an empty slot on a
     * Page, CoverFront or CoverRear page.
     */
    protected boolean needsRefresh = true;
    /**
     * Uses NonViewAware, so the loader does not bind the bitmap to a view itself; success is
     * applied to the view in the completion handler. noRetry blocks the Google-source retry, so a
     * retry can pass it to avoid looping.
     */
    private void loadSlotImage(final PhotoSlot slot,
                               FrameLayout.LayoutParams lp,
                               final ImageTouchView imageView, final WDPhoto wdPhoto,
                               final NonViewAware targetSize,
                               String imageUri,
                               final boolean loadFromFile,
                               final boolean noRetry) {
        final ImageTouchView touchView = imageView;
        final FrameLayout.LayoutParams params = lp;
        // File URIs use photoOtherDisplayOptions and other URIs use photoDisplayOptions.
        ImageLoader.getInstance().displayImage(imageUri, targetSize, loadFromFile?photoOtherDisplayOptions:photoDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if(WDPageView.this.listener != null){
                    WDPageView.this.listener.onImageLoadingStarted(WDPageView.this, slot);
                }
                super.onLoadingStarted(imageUri, view);
                // A view already in MATRIX scale keeps its current image while loading; other
                // views show a loading icon sized like the add icon.
                if (touchView.getScaleType() != ImageView.ScaleType.MATRIX) {
                    Drawable drawable = WDPageView.this.getResources().getDrawable(R.drawable.ic_action_load_photo_green);
                    Rect bound = new Rect();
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
                    // Example: a Google Drive photo failing with IO_ERROR and noRetry false goes
                    // to loadGoogleDriveThumbnail, while the same photo failing with
                    // DECODING_ERROR skips this block and reports failure below.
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
                    return;
                }

                // A failure that is not retried reports both the slot failure and a finished slot,
                // in that order.
                if(WDPageView.this.listener != null) {
                    WDPageView.this.listener.onImageLoadingFailed(WDPageView.this, slot);
                }
                onPhotoLoadComplete(slot.name);
                super.onLoadingFailed(failedUri, view, failReason);
            }

            @Override
            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                // Result handling is deferred into a Runnable posted through postInMainQuery
                // instead of running inside the loader callback.
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // An empty URI or a null bitmap counts as a failure; this path reports
                        // only onImageLoadingFailed and does not call onPhotoLoadComplete.
                        if (TextUtils.isEmpty(imageUri) || loadedImage == null) {
                            if (WDPageView.this.listener != null) {
                                WDPageView.this.listener.onImageLoadingFailed(WDPageView.this, slot);
                            }
                            return;
                        } else {
                            // On success the image is applied first, then the warning button, then
                            // the listener, then the finished-slot report.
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
    /**
     * First slot view handled by refreshPhotoSlot; it receives the image change listener and is
     * used by the cover-mode listener.
     */
    protected ImageTouchView firstImageTouch = null;

    /**
     * Per-page rendering flags. Foil and foreground default to true, and the rest default to
     * false. needShowFoil, needShowWarnBtn, needGrayPhotoSlotBg and needShowBorder have no setter
     * in this class, and needShowForeground has a setter but no getter.
     */
    public static class DisplayOptions {
        private boolean needShowFoil = true;
        private boolean multiPreviewMode = false;
        private boolean needShowWarnBtn = false;
        private boolean needShowAdd = false;
        private boolean needGrayPhotoSlotBg = false;
        /**
         * Read by refreshFgAndBg, by refreshPhotoSlot for the add icon, and as the spine flag when
         * bleeding is generated.
         */
        private boolean spineView = false;
        private boolean needShowForeground = true;
        private boolean needShowBorder = false;

        public boolean isNeedShowFoil(){
            return needShowFoil;
        }
        public boolean isMultiPreviewMode(){
            return multiPreviewMode;
        }
        public void setMultiPreviewMode(boolean multiPreviewMode){
            this.multiPreviewMode = multiPreviewMode;
        }

        public boolean isNeedShowWarnBtn(){
            return needShowWarnBtn;
        }

        public boolean isNeedShowAdd(){
            return needShowAdd;
        }
        public void setNeedShowAdd(boolean needShowAdd){
            this.needShowAdd = needShowAdd;
        }

        public boolean isNeedGrayPhotoSlotBg(){
            return needGrayPhotoSlotBg;
        }
        public boolean isSpineView(){
            return spineView;
        }
        public void setSpineView(boolean spineView){
            this.spineView = spineView;
        }

        public void setNeedShowForeground(boolean needShowForeground)
        {
            this.needShowForeground = needShowForeground;
        }
    };

    /**
     * Per-view flags read while filling slots: refresh the warning button, show the add icon, use
     * the gray add icon, use gray backgrounds on multi-slot pages, and load thumbnails instead of
     * previews.
     */
    protected boolean showWarnButton = false;
    protected boolean showAddPhotoIcon = true;
    protected boolean useGrayAddIcon = false;
    protected boolean  grayPhotoSlotBg = false;
    protected boolean useThumbnail = false;

    /**
     * Per-slot callbacks come from loadSlotImage. For one slot, start may be followed by failure
     * or completion, and a retried Google source reports failure only after its second attempt.
     */
    public interface ImageLoadingListener{
        public void onPageLoadingComplete(WDPageView pageView);
        public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);
        public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);
        public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot slot);
    }
    /**
     * Value key for a slot, made from its name, size, tag and index.
     */
    private static class SlotKey{
        String name = null;
        SizeF size = new SizeF(0,0);
        private String tag;
        private int index;

        public SlotKey(String name, SizeF size, String tag, int index) {
            this.name = name;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            // A key with a null size on either side never equals anything, not even a key with the
            // same fields.
            if(o == null){
                return false;
            }
            if(!(o instanceof SlotKey)){
                return false;
            }
            SlotKey sk = (SlotKey)o;
            if(sk.size == null){
                return false;
            }
            if(this.size == null){
                return false;
            }
            // Sizes are compared with exact float equality, and TextUtils.equals treats two null
            // tags as equal. Example: keys named "a" with size 100x50, null tag and index 2 are
            // equal; changing the index to 3 or the tag to "x" makes them differ.
            return (sk.name.equals(this.name)) && (sk.size.width == this.size.width) && (
                                                sk.size.height == this.size.height) &&
                                                (TextUtils.equals(sk.tag,this.tag))
                                                && (sk.index == index);
        }

    }
}

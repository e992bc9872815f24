/*
 * A FrameLayout that shows one photo-book page as a stack of child views, kept in maps keyed by
 * slot name: photos, low-resolution warning buttons, covers, captions, lines, text wraps, frames
 * and caption layouts. bringViewsToFront restacks those children in the layout template's z-order
 * and then adds fixed overlays on top. calculateSize fits the page to the book's aspect ratio and
 * rescales paddings from pageWidth; getCachedBmpOfView later reuses that size when it renders the
 * page to a bitmap. Touch flags decide which gestures are allowed. onPageTouched hit-tests
 * children and sends taps either to onImageSingleTapped or to the page-level click and long-press
 * paths, which report to the PageEventListener.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendait.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WDPageView extends FrameLayout
        implements ImageTouchView.OnTouchListener,ImageTouchView.OnSwipeListener,ImageTouchView.OnZoomListener {
    /**
     * Log tag used by Logger calls such as the mask-mode guard in switchBetweenEnlargeShrink.
     */
    protected static final String TAG = WDPageView.class.getSimpleName();

    public WDPageView(Context context) {
        super(context);
    }

    /**
     * Key that identifies a slot by name, size, tag and index; two keys are equal only when all
     * five values match.
     */
    private static class SlotKey{
        String name = null;
        SizeF size = new SizeF(0,0);
        private String tag;
        private int index;
        public SlotKey(String name,SizeF size, String tag, int index){
            this.name = name;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null){
                return false;
            }
            if(!(obj instanceof SlotKey)){
                return false;
            }
            SlotKey characterWrapper = (SlotKey)obj;
            // A key with a null size is never equal to anything, including another key with a null
            // size.
            if(characterWrapper.size == null)return false;
            if(this.size == null)return false;
            // Sizes are compared by width and height values rather than by reference, and tags
            // with TextUtils.equals, so two null tags count as equal.
            return (characterWrapper.name.equals(this.name) && characterWrapper.size.width == this.size.width && characterWrapper.size.height == this.size.height && TextUtils.equals(characterWrapper.tag, this.tag) && characterWrapper.index == this.index);
        }

    }
    interface LoadFailedListener{
        public void onLoadFailed();
    }

    /**
     * Display settings; bringViewsToFront reads spineView from it to decide whether the spine
     * caption is raised.
     */
    protected DisplayOptions displayOptions;
    protected PhotoBook photoBook;
    protected WDPage page;
    protected ImageView borderView;
    protected ImageView bottomImageView;
    protected WDSlotBorderView slotBorderView;
    protected ImageView badgeView;
    protected ImageView foilView;
    /**
     * Receives page and image loading events; set through setPageLoadingListener.
     */
    protected ImageLoadingListener listener;
    /**
     * Receives clicks, double clicks, long presses and page or book changes; every call site
     * checks it for null first.
     */
    protected com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener photoBookListener;
    protected boolean touchEnabled = true;
    protected boolean swipeEnabled = false;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    protected boolean photoEditEnabled = true;
    /**
     * When true, forbidAllTouch has also removed the touch listeners; setForbidAllTouch changes
     * only this flag.
     */
    protected boolean allTouchForbidden = false;
    /**
     * Photo views keyed by slot name; bringViewsToFront uses the keys to match the template's
     * z-order.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    /**
     * Low-resolution warning buttons keyed by slot name, created by addWarningBtn and shown or
     * hidden by refreshWarningBtn.
     */
    protected HashMap<String, ImageView> photoThumbs = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> coverViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    protected TextView titleView = null;
    protected HashMap<String, ImageView> lineViews = new HashMap<>();
    protected HashMap<String, ImageView> textWrapViews = new HashMap<>();
    protected HashMap<String, ImageView> frameViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews2 = new HashMap<>();
    /**
     * Overlay layouts that are raised only when useGrayAddIcon is set: inside the z-order loop in
     * mask mode, otherwise near the end of bringViewsToFront.
     */
    protected HashMap<String, RelativeLayout> relativeLayoutViews = new HashMap<>();
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<>();
    protected boolean clickSupport = false;
    protected boolean useGrayAddIcon = false;
    protected boolean captionLayoutsEnabled = false;
    protected boolean editingCaption = false;
    /**
     * When set, switchBetweenEnlargeShrink writes slot data to the cache and invalidates the view.
     */
    protected boolean cacheEnabled = false;
    /**
     * Fitted page size in pixels, set by calculateSize; getCachedBmpOfView falls back to these
     * when the view has not been measured.
     */
    protected int pageWidth;
    protected int pageHeight;


    /**
     * Starting values in device pixels; calculateSize replaces all three with values scaled to the
     * fitted page width.
     */
    public float captionPadding = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
    public float borderWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f);
    public float captionPaddingLarge = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5f);


    //==============================================================================================================================================//
    //==================================================== Interfaces ==============================================================================//
    //==============================================================================================================================================//
    public interface ImageLoadingListener {
        /**
         * Called with this view and, where relevant, the slot concerned.
         */
        public void onPageLoadingComplete(WDPageView view);

        public void onImageLoadingStarted(WDPageView view, PhotoSlot photoSlot);

        public void onImageLoadingComplete(Bitmap loadedImage, WDPageView view, PhotoSlot photoSlot);

        public void onImageLoadingFailed(WDPageView view, PhotoSlot photoSlot);
    }

    /**
     * FrameLayout draws children in child order, and bringToFront moves a child to the end, so
     * whatever is raised later in this method ends up drawn on top.
     */
    protected void bringViewsToFront() {
        LayoutTemplate layout = page.getLayoutTemplate();
        if (layout == null)
            return;

        // Slot names from back to front for the page's current layout mode; when the list is null
        // the loop below never runs.
        ArrayList<String> slotNames = layout.getZOrderWithLayoutMode(page.getLayout());

        // The counters start at each map's size and drop once for every slot name that has an
        // entry; reaching zero means every entry has been raised.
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

        // For each slot in z-order, its text wrap and photo are raised, then its cover, then its
        // caption. Shared overlays go in as soon as their group is finished. Example: with z-order
        // [a, b] and photos for both slots, the photo counter reaches 0 at b, so the slot border
        // is stacked above both photos but below b's cover and caption.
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
            // If a map holds a key that is not in slotNames, its counter never reaches zero, and
            // the border, mask overlays, thumbs and lines are skipped in this loop. If the maps
            // are empty, these steps run on the first pass.
            if (textWrapViewsLength <= 0 && photoViewsLength <= 0) {
                if (!bringedRect) {
                    if (slotBorderView != null) {
                        slotBorderView.bringToFront();
                        bringedRect = true;
                    }
                }
            }
            if (textWrapViewsLength <= 0 && photoViewsLength <= 0) {
                if (!bringedMask) {
                    // In mask mode the gray-icon overlays are placed just above the photos.
                    // Outside mask mode they are raised after the border, near the end of the
                    // method.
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
            // Warning buttons and lines wait until covers are placed as well, so they stay above
            // every cover.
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
                    // With caption layouts enabled, each slot that has a caption view is expected
                    // to also have a caption layout under the same name.
                    if(captionLayoutsEnabled){
                        captionLayouts.get(slotNames.get(i)).bringToFront();
                    }
                }
            }
        }

        // Frames, title, dedication, foil, spine caption, bottom image and border follow in that
        // order, each in its own try block, so a failure in one step does not stop the later ones.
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
                // The spine caption is looked up by the spine slot's name from DimensionHelper,
                // not by a name from this page's z-order.
                PhotoSlotScaled captionSlot = DimensionHelper.getInstance().getSpineSlot();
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
        // One button per slot: an existing one is only moved to the new position, so repeated
        // calls do not add duplicate children.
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

        // The button starts hidden; refreshWarningBtn makes it visible when the slot qualifies.
        warnButton.setVisibility(View.GONE);
        warnButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        warnButton.setImageResource(R.drawable.btn_low_resolution_warn);
        // Tapping the warning shows an explanatory dialog whose OK button only dismisses it.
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
        // The image view must already use FrameLayout.LayoutParams with concrete width and height,
        // because the button is placed from those margins.
        FrameLayout.LayoutParams imageViewParams = (LayoutParams) imageView.getLayoutParams();
        FrameLayout.LayoutParams warnButtonParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),30), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),30));
        // Places a 30dp square button 4dp in from the photo's bottom-right corner. Example at 3 px
        // per dp: left margin 100, width 300 → 100 + 300 − 90 − 12 = 298.
        warnButtonParams.leftMargin = imageViewParams.leftMargin + imageViewParams.width - warnButtonParams.width - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),4);
        warnButtonParams.topMargin = imageViewParams.topMargin + imageViewParams.height - warnButtonParams.height - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),4);
        return warnButtonParams;
    }

    /**
     * The button is shown only if addWarningBtn already created one and the slot has a photo view.
     * It is repositioned to follow the photo and raised above it.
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
        // DimensionHelper is updated with the new width first, so the getPageRatio calls below use
        // the updated values.
        DimensionHelper.getInstance().updateBGValue(photoBook.isSquare(), width, photoBook.getDimensionVersion());
        // The ratio is height over width. Within 0.01 of the book ratio the given size is used as
        // is; otherwise the page is fitted inside it. Example: ratio 0.75 at 800×800 gives
        // 800×600, and at 800×500 gives round(500/0.75)=667×500.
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

        // Paddings are scaled so they equal their dp value at a page width of 839 px. Example: 5dp
        // at pageWidth 1678 gives twice that many pixels.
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
    public void setForbidAllTouch(boolean forbidTouch){
        allTouchForbidden = forbidTouch;
    }
    /**
     * Forbidding also turns off photo editing, drops the page's touch listener, and makes each
     * ImageTouchView leave its touch handling to the parent. Allowing again restores editing, the
     * gesture listener and the children's own touch handling.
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
     * Also clears the touch listeners of every photo view and of the page.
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


    @Override
    public boolean onImageSingleTapped(View view, boolean isTapOnText, boolean isTapOnPhotos) {
        // Touch support is removed from the tapped view. Its mask helper's relative metadata is
        // then copied into the photo's edit info before the listener hears about the click, so the
        // listener sees the latest placement.
        ImageTouchView imageView = (ImageTouchView) view;
        imageView.removeTouchSupport();

        if (imageView.getPhoto() != null && imageView.getMaskHelper()!=null && imageView.getMaskHelper().getRelativeMeta()!=null) {
            imageView.getPhoto().setEditInfo(imageView.getMaskHelper().getRelativeMeta());
        }
        if (photoBookListener != null) {
            photoBookListener.onPageClicked(this, view, isTapOnText, isTapOnPhotos);
        }
        // Always reports the tap as handled.
        return true;
    }

    @Override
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
            // If this page is not found in its parent book, the index of the book's current page
            // is used instead, when there is one and it is not this page. Otherwise the negative
            // index is passed on.
            int pageIndex = page.getParent().getPageIndex(page);
            if (pageIndex < 0) {
                if (page != page.getParent().getCurrentPage() && page.getParent().getCurrentPage() != null) {
                    pageIndex = page.getParent().getPageIndex(page.getParent().getCurrentPage());
                }
            }
            photoBookListener.onPhotoBookChanged(pageIndex);
        }
    }


    /**
     * Has no effect in mask mode. Otherwise the page's own state is toggled, the cache is updated
     * when enabled, the view refreshes without a fake page, and the book edit is broadcast.
     */
    protected void switchBetweenEnlargeShrink() {
        if (page.isMaskMode()) {
            Logger.e(TAG, "switchBetweenEnlargeShrink: page is mask mode, need not switch");
            return;
        }
        this.page.switchBetweenEnlargeShrink();
        if (this.cacheEnabled) {
            savePhotoSlotReal2Cache();
            invalidate();
        }
        notifyPageUpdated(false);
        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    public void changeLayout(LayoutTemplate template) {
        page.setLayoutTemplate(template);
        // Slot data is saved to the cache right after the template changes, whatever cacheEnabled
        // says.
        savePhotoSlotReal2Cache();
    }

    protected void changeLayoutMode(WDPage.PageMode layout) {
        page.setLayout(layout);
        // For social templates, the stored line-break info of the Comments caption is cleared
        // whenever the layout mode changes.
        if(page.getLayoutTemplate().isSocialTemplate()){
            WDCaption comments = page.getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            if (comments != null) {
                comments.clearAllLineBreaksInfos();
            }
        }
    }

    protected void notifyPageUpdated(final boolean needFakePage) {
        // The refresh runs at once, but saving edit info and the change callback are posted. They
        // therefore run after the current message, when the refreshed children are in place.
        internalRefresh(needFakePage);
        // A Handler created with no arguments binds to the calling thread's Looper, so this method
        // must be called from a thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                saveEditInfoToPhoto();
                // A refresh with a fake page still saves edit info, but it does not report a page
                // change.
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
        // A measured view is drawn at its layout-params size. If that size is missing or not
        // positive, it is drawn 400dp wide with the height taken from the book's page ratio.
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
            // The page background color is painted first, so areas with no children do not come
            // out transparent in the bitmap.
            canvas.drawColor(page.getBgColor());
            this.draw(canvas);
        } else {
            // An unmeasured view is first measured and laid out at the fitted page size, or at the
            // 400dp fallback, so that draw has bounds to work with.
            int pageWidth = this.pageWidth;
            int pageHeight = this.pageHeight;
            if (pageWidth <= 0 || pageHeight <= 0) {
                pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
                pageHeight = CommonUtils.mathRound2Int(pageWidth * DimensionHelper.getInstance().getPageRatio(photoBook));
            }
            this.measure(pageWidth, pageHeight);
            bmObj = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmObj);
            this.layout(0, 0, pageWidth, pageHeight);
            canvas.drawColor(page.getBgColor());
            this.draw(canvas);
        }
        return bmObj;
    }
    //==============================================================================================================================================//
    //========================================================= OnTouchListener Impl ===============================================================//
    //==============================================================================================================================================//
    // gesture processing
    ImageTouchView gestureImageView = null;
    /**
     * Bounds are checked strictly inside each child. Every ImageTouchView under a short tap is
     * tapped, so views that overlap can each get the tap. A long press never sets touched, so it
     * always goes to the fallback below.
     */
    public void onPageTouched(MotionEvent event,boolean isLongPress) {
        boolean hitCaption = false;
        boolean hitPhotos = false;
        boolean touched = false;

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
        // Reached when no ImageTouchView was hit, or on every long press. The view is resolved by
        // position, and the caption and photo hit flags are worked out again for the click.
        if( touched==false )
        {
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
     * Returns true when the point lies on any TextView child. Edges count here, unlike the strict
     * bounds check in onPageTouched.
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


}

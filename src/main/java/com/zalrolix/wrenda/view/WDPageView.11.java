/*
 * Shows one photo-book page as a FrameLayout and turns its child ImageTouchViews into an editing
 * surface. It hit-tests children and flags slots whose photo has too few pixels for print, using
 * isLowResolutionPhotoSlot and the static isLowResolution. When editing ends, it writes each
 * child's edit metadata back into the page's photos. doPopupSelectPhotoPicker opens a picker, and
 * its photoSelected callback builds a WDPhoto, adds it to the page, initialises its edit info and
 * saves. State shared across methods includes page, photoBook, the slot-name-keyed photoViews map,
 * the selected view firstImageTouch, the gesture target gestureImageView and the animating swap
 * flag.
 */
package com.zalrolix.wrenda.view;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WDPageView extends FrameLayout
        implements ImageTouchView.OnTouchListener,
        ImageTouchView.OnSwipeListener,
        ImageTouchView.OnZoomListener {

    /**
     * Log tag passed to Logger.e by the error paths below.
     */
    protected final static String TAG = WDPageView.class.getSimpleName();

    /**
     * Model whose slots, photos and captions this view reads and writes. Many methods dereference
     * it without a null check, so it must be set before they run.
     */
    protected WDPage page;

    /**
     * Receives page clicks. When it is null, onPageClicked only marks the page as current.
     */
    protected com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener photoBookListener;

    /**
     * Book owning the page. isLowResolutionPhotoSlot checks it for null before asking whether it
     * is a social book, but later passes it straight to DimensionHelper.
     */
    protected PhotoBook photoBook;

    protected int pageWidth;
    protected int pageHeight;

    /**
     * When true, dispatchTouchEvent stops asking the parent not to intercept, so the parent may
     * take the gesture.
     */
    protected boolean allTouchForbidden = false;        // 在对页view中，暂时不允许被触摸的标记

    /**
     * Image views keyed by slot name. isLowResolutionPhotoSlot casts entries to ImageTouchView.
     * photoSelected removes entries when a multi-slot front cover gets a new photo.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<>();
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    protected TextView titleView = null;
    protected HashMap<String, RelativeLayout> relativeLayoutViews = new HashMap<>();
    /**
     * leaveEditStatus calls refreshWarningBtn only when this is true.
     */
    protected boolean showWarnButton = false;
    protected boolean showAddPhotoIcon = true;          // 显示添加图片的图标
    /**
     * Also serves as the delete-page flag that isDeletePageMode returns.
     */
    protected boolean useGrayAddIcon = false;           // 删除页面模式
    protected boolean grayPhotoSlotBg = false;          // 灰色的图片槽背景
    protected boolean needRefresh = false;
    protected boolean cacheEnabled = false;


    /**
     * Set by doPopupSelectPhotoPicker, returned by getSelected_image_touche_view, and cleared when
     * a multi-slot front cover's views are removed.
     */
    protected ImageTouchView firstImageTouch = null;        // 当前选中的图片

    /**
     * getM_gesture_imageView uses the first entry here, ahead of the page's own slot list, as its
     * default gesture target.
     */
    protected ArrayList<PhotoSlot> cachedPhotoSlots = new ArrayList<PhotoSlot>();       // 缓存的图片槽
    /**
     * Returned by isSwapPhoto. While true, leaveEditStatus does not save edit info.
     */
    protected boolean animating = false;                // 是否处于换图状态

    /**
     * x and y are in this view's coordinates and are compared with each child's getX/getY, which
     * include translation. Edges count as inside: a child at x=100 with width 50 spans 100..150
     * inclusive, so x=150 hits here.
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
     * Unlike isClickOnPhotos the bounds are strict, so x=150 on a child spanning 100..150 misses.
     * With overlapping children, the one with the lowest child index wins.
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
                    ImageTouchView touchView = ((ImageTouchView) child);
                    return touchView;
                }
            }
        }
        return null;
    }

    /**
     * 是否有低分辨率的图片槽
     */
    public boolean hasLowResolutionPhotoSlot() {
        // A null slot list is logged and treated as not low. An empty list also yields false.
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        if (photoSlots == null) {
            Logger.e(TAG, "hasLowResolutionPhotoSlot--->photoSlots==null!");
            return false;
        }
        boolean isLow = false;
        // Stops at the first low slot. For a social book every slot returns the same
        // needShowLowResInSocialBook result, so only the first matters.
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
        // Returns false when the page has no photo or caption. Otherwise it returns false for a
        // Page in social mode and for any cover or AddPage page when the book is social; other
        // combinations yield true.
        if (!page.hasPhotoOrCaptionAdded()) return false;
        boolean b = !((page.getPageType() == WDPage.PageType.Page && page.isSocialMode())
                || (page.getPageType() == WDPage.PageType.CoverFront && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.CoverRear && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.CoverFrontBack && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.CoverRearBack && photoBook.isSocialBook())
                || (page.getPageType() == WDPage.PageType.AddPage && photoBook.isSocialBook()));
        return b;
    }

    /**
     * 判断图片槽是否有低分辨率
     *
     * @param slot 图片槽
     */
    protected boolean isLowResolutionPhotoSlot(PhotoSlot slot) {
        // Social books skip all pixel checks and use only the page-type rule.
        if (photoBook != null && photoBook.isSocialBook()) {
            return needShowLowResInSocialBook();
        }
        // slotName对应Page.photo
        WDPhoto photo = page.getPhoto(slot.name);
        // A slot with no photo or no view cannot be judged and is reported as not low.
        if (photo == null) return false;
        ImageView imageView = photoViews.get(slot.name);
        if (imageView == null) return false;

        PhotoEditHelperBase.ImageMeta relativeMeta = null;
        // Every view in photoViews must be an ImageTouchView, or this cast throws
        // ClassCastException.
        PageEditHelper maskHelper = ((ImageTouchView) imageView).getMaskHelper();
        // Without a mask helper the meta comes from the photo's stored edit info. With one it
        // comes from the helper, and a helper with no bitmap ends the check as not low.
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
        // Dropbox photos are never flagged. Local photos are also skipped when their URI ends in
        // heic or heif, compared case-insensitively.
        if (item != null && item.getSource() == Source.Dropbox) return false;
        if (item != null && item.getSource() == Source.Local && !TextUtils.isEmpty(item.uri)) {
            String lowUri = item.uri.toLowerCase();
            if (lowUri.endsWith("heic") || lowUri.endsWith("heif")) return false;
        }
        // Pixel sizes must be known and positive; otherwise the method falls through to false.
        if (item != null && item.getImageWidth() > 0 && item.getImageHeight() > 0) {
            int water = item.getImageWidth();
            int hi = item.getImageHeight();

            boolean assign90 = false;
            // 旋转约90/270度时宽高互换
            if (relativeMeta != null && ((relativeMeta.rotate > 89 && relativeMeta.rotate <= 91) || (relativeMeta.rotate > 269 && relativeMeta.rotate < 271))) {
                assign90 = true;
            }
            if (water < 1 || hi < 1) return false;
            // A slot with no mask helper has no fit/fill option to test, so it is reported as not
            // low.
            if (maskHelper == null) return false;
            // 按 11.5 x 8.5 的打印尺寸计算图片槽大小
            float fitRectWidth = slot.relativeWidth * DimensionHelper.getInstance().getPrintPageWidth(photoBook) *
                    (11.5F / DimensionHelper.getInstance().getPrintPageWidth(photoBook));
            float fitRectHeight = slot.relativeHeight * DimensionHelper.getInstance().getPrintPageHeight(photoBook) *
                    (8.5F / DimensionHelper.getInstance().getPrintPageHeight(photoBook));
            PhotoEditHelperBase.ProperRectOption mode = maskHelper.getCurrentOption();
            return isLowResolution(item.getSource(), water, hi, relativeMeta.zoom, assign90, mode,
                    new RectF(0, 0, fitRectWidth, fitRectHeight));
        }

        return false;
    }

    /**
     * The required pixels are inches × PPI × zoom. If the preference PPI were 150 with zoom 1 and
     * a 5.75 × 4.25 rect, that means 862.5 × 637.5. Fit checks only the height need against
     * imageHeight (imageWidth when rotated), so a 1000-pixel-tall image passes. Fill checks both
     * axes, so an 800 × 1000 unrotated image is low because 800 < 862.5. Any other mode returns
     * false.
     */
    public static boolean isLowResolution(Source curSource, int imageWidth, int imageHeight, float zoom,
                                          boolean assig90, PhotoEditHelperBase.ProperRectOption mode, RectF fitRect) {
        // Both Dropbox sources are never reported as low.
        if (curSource == Source.Dropbox || curSource == Source.DropboxListAll) return false;
        // 判断图片真实分辨率
        float dpi = DeveloperPreferences.narmailPhotoPPI();
        // Local photos use the normal PPI preference, and every other source uses the online PPI.
        if (curSource != Source.Local) {
            dpi = DeveloperPreferences.onlinePhotoPPI();
        }
        float requiredDPI = fitRect.width() * dpi * zoom;

        float requiredDPIH = fitRect.height() * dpi * zoom;

        if (mode == PhotoEditHelperBase.ProperRectOption.Fit) {
            //fit 模式下，只检查高度方向
            if (assig90) {
                if (imageWidth < requiredDPIH) return true;
            } else {
                if (imageHeight < requiredDPIH) return true;
            }
        } else if (mode == PhotoEditHelperBase.ProperRectOption.Fill) {

            //fill 模式下，宽高 都应该满足长度，才可
            if (assig90) {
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
            // Runs before the warning refresh, so the page's photos already hold the current edit
            // info at that point.
            saveEditInfoToPhoto();
        }
        if (showWarnButton) {
            refreshWarningBtn();
        }
    }

    /**
     * Returns the view of the first slot, or null with a log when there are no slots or the first
     * slot has no view.
     */
    private ImageTouchView getFirstImageTouchView() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        if (photoSlots == null || photoSlots.size() <= 0) {
            Logger.e(TAG, "getFirstImageTouchView--->photoSlots = null!");
            return null;
        }
        ImageView imagev = getImageViewByPhotoSlot(photoSlots.get(0));
        if (imagev == null) {
            Logger.e(TAG, "getFirstImageTouchView--->imageView = null!");
            return null;
        }

        ImageTouchView imageView = (ImageTouchView) imagev;
        return imageView;
    }

    /**
     * 把编辑信息保存在WDPhoto中
     */
    public void saveEditInfoToPhoto() {

        // Every ImageTouchView loses touch support, including those skipped below for lacking a
        // photo or meta.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child instanceof ImageTouchView) {
                ImageTouchView touchView = ((ImageTouchView) child);
                touchView.removeTouchSupport();
                if (touchView.getPhoto() == null) continue;
                if (touchView.getMaskHelper()==null||touchView.getMaskHelper().getRelativeMeta()==null)continue;
                // Each view's tag holds its slot name, which is used to look up the page's photo.
                String slotName = (String) touchView.getTag();
                WDPhoto photo = page.getPhoto(slotName);
                // On front and rear covers whose slot exists, both photo objects are marked as
                // cover. The stored fit_init is pushed into the mask helper before getRelativeMeta
                // is read below.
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

                // The meta is written both to the page's photo for this slot and to the view's own
                // photo, since these may be different objects.
                if (photo != null) {
                    photo.setEditInfo(touchView.getMaskHelper().getRelativeMeta());
                }
                touchView.getPhoto().setEditInfo(touchView.getMaskHelper().getRelativeMeta());
            }
        }
    }

    public void onPageClicked(ImageTouchView view, boolean isPhotoExisting, boolean isSelected) {
        // Makes this page the book's current page before notifying the listener.
        page.getParent().setCurrentPage(page);

        // 回调监听
        if (photoBookListener != null) {
            photoBookListener.onPageClicked(this, view, isPhotoExisting, isSelected);
        }
    }

    /**
     * Unlike the two flag setters below, this triggers internalRefresh(false) itself.
     */
    public void setDeletePageMode(boolean deletePageMode) {
        useGrayAddIcon = deletePageMode;
        internalRefresh(false);
    }

    /**
     * Only stores the flag and does not refresh.
     */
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
        // view must be an ImageTouchView, or this cast throws. It becomes the selection and is
        // captured by the listener as touchView.
        ImageTouchView imageTouchView = (ImageTouchView) view;
        firstImageTouch = imageTouchView;
        SelectPhotoPicker.show(this.getContext(), true, null, null, new SelectPhotoPicker.SelectPhotoPickerListener() {
            private ImageTouchView touchView = imageTouchView;

            @Override
            public void pickerDismissed(Context context) {
                // Runs on every dismissal, whether or not a photo was picked.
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
                // Collects the distinct non-empty photo ids of the page's items in their original
                // order, so already-used photos can be previewed.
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
                // Front and rear covers bypass the size limit.
                if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                    return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
                }
                // photo.size is parsed as a byte count, and Long.valueOf throws on non-numeric
                // text. The limit is 52,428,800 bytes, so "60000000" gets the too-large dialog.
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

                // The target slot comes from the captured view's tag. That view's mask helper and
                // photo info are cleared before the new photo is attached.
                WDPhoto wdPhoto = new WDPhoto();
                String slotName = null;
                if (touchView != null) {
                    slotName = (String) touchView.getTag();
                    touchView.removeMaskHelper();
                    touchView.resetPhotoInfo();

                    // On a multi-slot front cover, every slot's view is removed from both the map
                    // and the layout. The selection and gesture target are cleared so they do not
                    // point at detached views.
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

                // With no slot name, the next free slot is the one at index equal to the current
                // photo count. For example, 3 slots and 1 photo picks slot 1. When all slots are
                // full, the photo is added without a slot index.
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
                // The photo is added and made current before addPhotoForPhotoSlot links the picked
                // image, which returns the PhotoItem used below.
                page.addPhoto(wdPhoto);
                page.setCurrentPhoto(wdPhoto);
                wdPhoto.setUseFaceInfo(true);
                PhotoItem photoItem = page.getParent().addPhotoForPhotoSlot(wdPhoto, localPath, photo);
                FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(wdFaceResult, photo);
                // The bitmap descriptor pairs the new item's id with the picker's pixel size so
                // that initEditInfo can lay out the slot. doSave then persists the page.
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
     * Matches slot names case-insensitively against the current photo's slot. The page must have a
     * current photo with a slot name, or this throws. Returns null when nothing matches.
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

    /**
     * These three toggles act on the book's rear cover whatever page this view shows, then call
     * notifyPageUpdated(false).
     */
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

    /**
     * Returns a copy of the first caption, so edits reach the page only through setCaption.
     */
    public WDCaption getCaption() {
        List<WDCaption> captions = page.getAllCaptions();
        if (captions != null && captions.size() > 0) {
            // single caption
            return captions.get(0).copy();
        }
        return null;
    }

    /**
     * Replaces all captions with this one and saves the page; the parent is set after the save.
     */
    public void setCaption(WDCaption caption) {
        page.removeCaptions();
        page.addCaption(caption);
        page.doSave();
        caption.setParent(page);
    }

    /**
     * One-method callback for a failed load, visible only within this package.
     */
    interface LoadFailedListener {
        void onLoadFailed();
    }

    /**
     * 监听图片加载或者失败的事件
     */
    public interface ImageLoadingListener {
        /**
         * 当图片加载完成的时候调用
         *
         * @param bitmap   加载的图片
         * @param pageView 对页View
         * @param slot     图片槽信息
         */
        void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

        /**
         * 当图片加载失败的时候调用
         *
         * @param pageView 对页View
         * @param slot     图片槽信息
         */
        void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

        /**
         * 当页面加载完成的时候调用
         *
         * @param pageView 对页View
         */
        void onPageLoadingComplete(WDPageView pageView);

        /**
         * 当图片的加载开始执行的时候调用
         * @param pageView    对页View
         * @param slot        图片槽信息
         */
        void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);
    }

    /**
     * Composite key of slot name, size, tag and index. equals compares sizes with exact float
     * equality, and a key with a null size equals nothing, including itself.
     */
    private static class SlotKey {

        String name = null;
        SizeF size = new SizeF(0, 0);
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
            if (o == null) {
                return false;
            }
            if (!(o instanceof SlotKey)) {
                return false;
            }
            SlotKey other = (SlotKey) o;
            if (other.size == null) {
                return false;
            }
            if (size == null) {
                return false;
            }
            return other.name.equals(name) && other.size.width == size.width && other.size.height == size.height
                    && TextUtils.equals(other.tag,tag)&&other.index==index ;
        }
    }

    /**
     * 允许触摸时，禁止父View拦截触摸事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every event, including ACTION_DOWN, so while touch is allowed, ancestors such as
        // a pager cannot steal the gesture.
        if(getParent()!=null&& !allTouchForbidden) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Debug log whose tag includes hashCode so events from different page views can be told
        // apart.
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


    /**
     * The view that pinch and drag gestures act on. It is resolved lazily by
     * getM_gesture_imageView and nulled by photoSelected.
     */
    ImageTouchView gestureImageView = null;

    public void setM_gesture_imageView(ImageTouchView M_gesture_imageView) {
        this.gestureImageView = M_gesture_imageView;
        // Invalidates only when a view is set, the page has several slots and cacheEnabled is
        // true.
        if (M_gesture_imageView != null && isMultiPhotoSlot() && cacheEnabled)
            invalidate();
    }

    public ImageTouchView getM_gesture_imageView() {
        // The lazy default is the view of the first cached slot, falling back to the page's first
        // slot. It stays null when neither exists.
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
            // Re-resolves the view by its photo's slot name and switches when that slot now shows
            // a different photo. Any exception, such as a null photo or missing view, is printed
            // and the old view is kept.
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
}

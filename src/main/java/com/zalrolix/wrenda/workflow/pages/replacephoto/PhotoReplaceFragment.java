/*
 * Shows one photobook page sized to fit the screen and lets the user edit the photos in its slots
 * or replace them. The host sets the page, mode, slot and flags before the view is laid out. On
 * the first size change, and on each later change of orientation, refreshPageLayout computes the
 * page geometry into shared fields, and loadPageView builds a new WDPageView from them and sets up
 * touch handling for the mode. Photo picker callbacks put the chosen photo into a slot and refresh
 * the view. In mode 0 a double tap opens WDEditEasierActivity with request 1009, and
 * onActivityResult writes its result back into the page or into the photo's edit info.
 */
package com.zalrolix.wrenda.workflow.pages.replacephoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.utilities.networking.SelfServiceUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.changelayout.LayoutPageProvider;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditEasierActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives photo picker events through SelectPhotoMainFragment.InternalSelectPhotoUpdater. Many of
 * that interface's callbacks have empty bodies here, or return null or false.
 */
public class PhotoReplaceFragment extends BaseDesignPhotoBookFragment implements SelectPhotoMainFragment.InternalSelectPhotoUpdater {
    /**
     * Notified from loadPageView's onPageLoadingComplete once the built WDPageView has finished
     * loading its page.
     */
    public static interface PageViewLoadedListener {
        public void pageViewLoadedSucceeded();
    }

    private static final String TAG = PhotoReplaceFragment.class.getSimpleName();
    /**
     * Called from PageActionListener.setDirty each time the page view reports itself dirty. When
     * null, nobody is told.
     */
    protected ImageTouchView.ImageChangeListener pageUpdateListener = null;
    private DeskRootView rootView;
    protected Context context;
    protected PageViewLoadedListener pageViewListener;
    protected FrameLayout container;
    protected WDPageView pageView;
    protected ProgressBar progressBar;
    protected WDPage page;
    private LinearLayout tipContainer;
    private TextView tipText1;
    private TextView tipText2;
    private ImageView bgImageView;
    /**
     * Orientation used for the last layout. onCreateView starts it at the opposite value, so the
     * first onSizeChanged always builds the page view.
     */
    private boolean lastLandscape;
    /**
     * Filled from the "latestAlbum" and "latestSource" extras in applyPageResult. Set to null when
     * a result lacks the key.
     */
    protected Album latestAlbum;
    protected Source latestSource;
    /**
     * Geometry in pixels, written by computeLayoutWithStatusBar or computeLayoutWithActionBar and
     * read by loadPageView, addBackgroundImage and updateTipVisibility. statusBarHeight is fetched
     * only while it is still zero or less, so after the first positive value it is reused.
     */
    private float statusBarHeight;
    private float toolbarHeight;
    private float screenWidth;
    private float screenHeight;
    private float pageWidth;
    private float pageHeight;
    private float pageTop;
    private float frameTopMargin;
    /**
     * Chooses computeLayoutWithActionBar (page in half the screen height) over
     * computeLayoutWithStatusBar.
     */
    private boolean halfScreenMode = false;

    private class SizeChangedListener implements DeskRootView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Only a change of orientation rebuilds the page. A resize that keeps
            // width-versus-height the same leaves the current view in place.
            if (lastLandscape != isLandscape()) {
                lastLandscape = isLandscape();
                refreshPageLayout();
            }
        }
    }

    public void setpageUpdateListener(ImageTouchView.ImageChangeListener listener) {
        pageUpdateListener = listener;
    }


    public WDPageView getPageView() {
        return pageView;
    }

    // 0: edit photos, 1 and 2: replace photo, 3: replace photo without touch
    private int mode = 0;
    /**
     * Scales the page frame and background slightly beyond the page. For example, a page 534 px
     * wide gives (int)(534 * frameScale) = 549.
     */
    private final float frameScale = 1.0299625F;
    float offsetX = 0f;
    float offsetY = 0f;
    float scaleFactor = 1.0f;
    float rotation = 0;
    /**
     * Slot name handed to enterReplacePhotoMode in modes 1, 2 and 3.
     */
    private String photoSlot;
    /**
     * When true, loadPageView also positions and shows the tip texts.
     */
    private boolean fromEditorActivity = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a DeskRootView, because the size observer hangs on it. It is
        // inflated unattached so the fragment framework can attach it.
        rootView = (DeskRootView) inflater.inflate(R.layout.fragment_template_preview, container, false);
        if (rootView == null) {
            return null;
        }
        // The observer must be set before the first layout pass, since its onSizeChanged call is
        // what builds the page view.
        rootView.setSizeChangedObserver(new SizeChangedListener());
        // isLandscape and computeLayoutWithActionBar read this context, so they need onCreateView
        // to have run first.
        context = getActivity();
        this.container = (FrameLayout) rootView.findViewById(R.id.layout_container);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        this.tipContainer = (LinearLayout) rootView.findViewById(R.id.container_tip_text);
        this.tipText1 = (TextView) rootView.findViewById(R.id.tip_txt1);
        this.tipText2 = (TextView) rootView.findViewById(R.id.tip_txt2);
        lastLandscape = !isLandscape();
        return rootView;
    }

    private boolean singleSelectMode;

    public void setSingleSelectMode(boolean b) {
        singleSelectMode = b;
    }

    /**
     * loadPageView reads mode to choose the touch setup, so call this before the first layout or
     * before a refresh.
     */
    public void setMode(int mode, PageViewLoadedListener listener) {
        this.mode = mode;
        pageViewListener = listener;
    }

    public void setbHalfScreenMode(boolean b) {
        halfScreenMode = b;
    }

    /**
     * A null page is ignored and the previous page is kept.
     */
    public void setCurrentPage(WDPage p) {
        if (p != null) page = p;
    }

    /**
     * The returned page may be a different object from the one passed to setCurrentPage:
     * loadPageView, applyPageResult and internalPhotoSelected all replace it.
     */
    public WDPage getResultPage() {
        return page;
    }

    public void setPhotoSlot(String slot) {
        photoSlot = slot;
    }

    /**
     * Each edit action works on the image view currently selected in the page, then stores the new
     * edit state into its photo. It does nothing when no image is selected.
     */
    public void FlipVertical() {
        if (getImageTouchView() == null) return;
        getImageTouchView().flipBitmapV();
        saveEditInfo();
    }

    public void FlipBitmapHorizontal() {
        if (getImageTouchView() == null) return;
        getImageTouchView().flipBitmapH();
        saveEditInfo();
    }

    public void rotateRCCW90() {
        if (getImageTouchView() == null) return;
        getImageTouchView().rotateRCCW90();
        saveEditInfo();
    }

    public void filterEffectBitmap() {
        if (getImageTouchView() == null) return;
        getImageTouchView().filterEffectBitmap();
        saveEditInfo();
    }

    /**
     * pageView is non-null here, because getImageTouchView returns non-null only when pageView
     * exists.
     */
    private void saveEditInfo() {
        pageView.saveEditInfoToPhoto();
    }

    @Override
    public boolean isLandscape() {
        // Compares the pixel width and height of the default display. A square screen counts as
        // portrait.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        boolean bLand = (dm.widthPixels > dm.heightPixels);  // if landscape, return true
        return bLand;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 1009, the request used to start
        // WDEditEasierActivity on double tap, is applied. Other results and cancellations are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1009) {
            applyPhotoEditResult(data);
        }
    }

    /**
     * Replaces the shown page with the "page" extra, re-links it to the current photobook, saves
     * the book and rebuilds the view. When the intent, its extras or the page is missing, it only
     * marks the current view dirty and refreshes it.
     */
    private void applyPageResult(Intent data, int requestCode) {
        if (data == null) {
            if (pageView != null) {
                pageView.notifyPhotoBookUpdated();//mark dirt
                pageView.refresh();
            }
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            if (pageView != null) {
                pageView.notifyPhotoBookUpdated();//mark dirt
                pageView.refresh();
            }
            return;
        }

        WDPage editedPage = extras.getParcelable("page");
        boolean bCaption;
        // The album and source are read before the null check on the page, so they are updated
        // even when no page comes back.
        if (data.getExtras().containsKey("latestAlbum")) {
            latestAlbum = (Album) (data.getExtras().get("latestAlbum"));
        } else {
            latestAlbum = null;
        }
        if (data.getExtras().containsKey("latestSource")) {
            latestSource = (Source) (data.getExtras().get("latestSource"));
        } else {
            latestSource = null;
        }
        if (editedPage == null || pageView == null) {
            if (pageView != null) {
                pageView.notifyPhotoBookUpdated();//mark dirt
                pageView.refresh();
            }
            return;
        }
        // The page arrives as a parcel, so it is linked back to the current book before use, and
        // then its photos are reset to it.
        editedPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
        editedPage.resetPhotoParent();

        bCaption = data.getBooleanExtra("noCaption", false);
        // A "noCaption" extra set to true switches the page to its no-caption layout before it is
        // shown.
        if (bCaption) {
            editedPage.changeToNoCaptionLayoutMode();
        }
        pageView.setWDPage(editedPage);
        //update photobook story with new page object
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
        // The book is saved with the new page, and then its current page is pointed at the view's
        // page object.
        PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageView.getWDPage());

        // The focus-border flag is read from the old view before that view is dropped, and applied
        // again to the rebuilt one.
        boolean needShowFaceRect = pageView.isDrawFocusBorder();
        page = editedPage;

        // Dropping the old view means that, with request code 1007, pageView stays null. The final
        // refresh is then skipped, and getImageTouchView returns null until a later layout builds
        // a view.
        pageView = null;

        {
            // request code 1007 leaves the page view unbuilt
            if (requestCode != 1007) {
                // Recomputes the geometry and builds a new pageView through loadPageView.
                refreshPageLayout();
                pageView.setIsDrawFocusBorder(needShowFaceRect);
            }
        }

        // For codes other than 1007 this marks and refreshes the newly built view.
        if (pageView != null) {
            pageView.notifyPhotoBookUpdated();//mark dirt
            pageView.refresh();
        }
    }

    // applies the result returned by WDEditEasierActivity
    private void applyPhotoEditResult(Intent data) {
        // A result with no intent or no extras changes nothing.
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        // With "has_replacephoto", the whole page is replaced first, using code 1003 so that the
        // view is rebuilt. The edit info below is then applied to the rebuilt view's page.
        if (extras.getBoolean("has_replacephoto")) {
            applyPageResult(data, 1003);
        }
        PhotoEditHelperBase.ImageMeta editInfo = extras.getParcelable("photoeditinfo");
        String slotName = extras.getString("slot_name");
        // Both the edit info and a non-empty slot name are needed. Without them the page is left
        // as applyPageResult made it.
        if (editInfo == null || TextUtils.isEmpty(slotName)) {
            return;
        }
        // If that slot holds no photo in the view's page, nothing is marked or refreshed.
        WDPhoto p = pageView.getWDPage().getPhoto(slotName);
        if (p != null) {
            p.setImageEdited(true);
            p.setEditInfo(editInfo);
            pageView.refresh();
        }
    }

    @Override
    public PhotoWillSelectReturnType internalPhotoWillSelect(String selectPhotoFlowTag, Photo photo) {
        // Front and rear covers answer COVER_CAN_SELECT so the picker can handle cover picks
        // apart. Other pages, or a null page, answer CAN_SELECT.
        if (page != null) {
            if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
                return PhotoWillSelectReturnType.COVER_CAN_SELECT;
        }
        return PhotoWillSelectReturnType.CAN_SELECT;
    }

    /**
     * Returns the image view the page view has selected for gestures, or null when no page view is
     * built.
     */
    public ImageTouchView getImageTouchView() {
        if (pageView != null && pageView != null) {
            return pageView.getM_gesture_imageView();
        } else {
            return null;
        }
    }

    /**
     * Null when there is no page view or no image view is selected.
     */
    public PhotoSlot getSelectedPhotoSlot() {
        if (pageView == null || pageView.getM_gesture_imageView() == null) {
            return null;
        }

        return pageView.getM_gesture_imageView().getPhotoSlot();
    }

    /**
     * Makes the image view for the named slot the selected one. An empty name or a missing page
     * view is ignored.
     */
    public void setSelectedPhotoSlot(String slotName) {
        if (pageView == null || TextUtils.isEmpty(slotName)) {
            return;
        }

        ImageTouchView imageTouchView = (ImageTouchView) pageView.getImageViewByPhotoSlotName(slotName);
        pageView.setM_gesture_imageView(imageTouchView);
    }

    /**
     * Puts a picked photo into a slot. The target slot comes from the selected image view's tag.
     * The photo is registered with the book, which gives it an item id, and its face data is
     * saved. Whatever photo the selected slot held is swapped out, edit info is set up from the
     * picker photo's pixel size, and the geometry is recomputed before the view is refreshed.
     */
    @Override
    public void internalPhotoSelected(View v, String identifier, final Photo photo, Album latestAlbum, WDFaceResult faceData) {
        WDPhoto p = new WDPhoto();

        ImageTouchView imageView = getImageTouchView();
        String slotName = null;
        //the item should be removed firstly
        if (imageView != null) {
            // The image view's tag holds its slot name. Its mask helper is removed before the
            // photo is replaced.
            slotName = (String) imageView.getTag();
            imageView.removeMaskHelper();
        }
        if (pageView == null) {
            Logger.e(TAG, "internalPhotoSelected: currentpageView = null");
            return;
        }
        page = pageView.getWDPage();
        // With no target slot, the photo goes into the first slot that holds no photo; if every
        // slot is filled it gets no slot index.
        if (slotName==null || (slotName != null && slotName.length()==0)) {
            // Example: a template with 3 slots and 2 photos passes the test, and the loop takes
            // the first slot for which getPhoto returns null. With 3 photos the test fails and p
            // keeps no slot index.
            if (page.getLayoutTemplate().getSlotCount() > page.getAllPhotos().size()) {
                List<PhotoSlot> slots = page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout());
                for (PhotoSlot slot : slots) {
                    if (page.getPhoto(slot.name) == null) {
                        p.setSlotIndex(slot.name);
                        break;
                    }
                }
            }
        } else {
            p.setSlotIndex(slotName);
        }

        p.setUseFaceInfo(true);
        // The returned item's id links p to the book entry created for the picked photo.
        PhotoItem newPhotoItem = page.getParent().addPhotoForPhotoSlot(p, identifier, photo);
        FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(faceData, photo);
        p.setItemID(newPhotoItem.getItemID());

        // Removes the photo held by the selected view's slot, so the slot never holds both the old
        // and the new photo.
        if (imageView != null && imageView.getPhotoSlot() != null) {
            WDPhoto oldPhoto = page.getPhoto(imageView.getPhotoSlot().name);
            page.removePhotoLocal(oldPhoto);
        }
        page.addPhotoLocal(p);
        page.setCurrentPhoto(p);
        page.initEditInfo(p.getSlotName(), p, new PhotoEditHelperBase.BitmapObject(newPhotoItem.getItemID(), photo.width, photo.height));

        // Only the geometry fields are recomputed here. The existing pageView is not rebuilt.
        if (halfScreenMode) {
            computeLayoutWithActionBar();
        } else {
            computeLayoutWithStatusBar();
        }
        pageView.resetPhotoEditInfo(p.getSlotName());
        final LayoutTemplate layout = page.getLayoutTemplate();
        // On covers whose layout or slot overlaps, the caption and raster colors depend on the
        // image. The refresh therefore waits for the thumbnail to load. A failed load only calls
        // super, so the view is left as it was.
        if ((page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear)
                && (layout != null) && (layout.isLayoutOverlap() || page.isPhotoSlotOverlaped(p.getSlotName()))) {
            String uri = newPhotoItem.getThumbnail();
            // File URIs get different thumbnail display options from remote ones.
            boolean bIsFile = (ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE);
            ImageLoader.getInstance().loadImage(newPhotoItem.getThumbnail(), PurpleRainApp.getThumbnailDisplayOptions(bIsFile), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // pageView and page are read when the load finishes, so they are the field
                    // values at that moment, not those at the time of selection.
                    WDPageView.getProperCaptionColorForCover(pageView, page);
                    WDPageView.getProperRasterColorForCoverPage(pageView, page);
                    pageView.refresh();
                }
            });
        } else {
            pageView.refresh();
        }
    }

    @Override
    public void internalPhotoUnselected(View v, String identifier, final Photo photo) {
        cancelPhotoUpload(photo);
    }

    /**
     * The geometry must be computed before loadPageView, which sizes the new view from those
     * fields.
     */
    private void refreshPageLayout() {
        if (halfScreenMode) {
            computeLayoutWithActionBar();
        } else {
            computeLayoutWithStatusBar();
        }
        loadPageView();
    }

    private void cancelPhotoUpload(Photo photo) {
        // Looks up the book item by the picker photo's id. An unknown id changes nothing.
        // Self-service books cancel through SelfServiceUploadController, and other books through
        // UploadController.
        PhotoItem oldPhoto = PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByPhotoId(photo.id);
        if (oldPhoto != null) {
            PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(oldPhoto);
            if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook())
                SelfServiceUploadController.sharedController().cancelTask(oldPhoto);
            else
                UploadController.sharedController().cancelTask(oldPhoto);
        }
    }

    /**
     * Full-screen geometry. The toolbar height comes from BaseActivity; if the host is not one,
     * the cast exception is caught and the height stays 0. The menu bar height is converted from
     * dp to pixels.
     */
    private void computeLayoutWithStatusBar() {

        toolbarHeight = 0;
        try {
            toolbarHeight = ((BaseActivity) getActivity()).getmToolbarHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int mMenuToolBarHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeight4);

        // With no activity, only toolbarHeight has been updated, and the other geometry fields
        // keep their previous values.
        if (getActivity() == null) return;
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        pageWidth = 0;
        pageHeight = 0;
        pageTop = 0;

        if (statusBarHeight <= 0) statusBarHeight = PurpleRainApp.getHeightStatusBar();

        // Landscape: the page height is the available height minus a top and a bottom margin of
        // pageTop each, and the width is the height divided by the page ratio. Example: 600 px
        // available gives pageTop ≈ 34.25 and height 531.5.
        if (screenWidth > screenHeight)    // landscape view
        {
            float availableSpace = screenHeight - toolbarHeight - mMenuToolBarHeight;
            pageTop = availableSpace * 0.057077624f;

            pageHeight = availableSpace - (pageTop * 2.0f);
            pageWidth = pageHeight / DimensionHelper.getInstance().getCurrentBookPageRatio();

            if (mode == 2) {
                pageTop = (availableSpace - pageHeight) / 2;
            }

            // The frame container is placed 6.179775 px above pageTop.
            frameTopMargin = pageTop - 6.179775f;

        } else {
            // Portrait: the width is the screen width minus two side margins of availableSpace *
            // 20 / 438 each. Example: width 1080 with 1700 px available loses 2 × 77.63 and gives
            // ≈ 924.75. With ratio 1.4 the height is ≈ 1294.6, and pageTop is ≈ 92.5 (fixed at 20
            // in mode 2).
            float availableSpace = screenHeight - statusBarHeight - toolbarHeight - mMenuToolBarHeight;
            pageWidth = screenWidth - (availableSpace * 20 / 438.0f * 2);
            pageHeight = pageWidth * DimensionHelper.getInstance().getCurrentBookPageRatio();
            if (mode != 2) {
                pageTop = availableSpace * 0.054421768f;
            } else {
                pageTop = 20.0f;
            }
            frameTopMargin = pageTop - 6.179775f;

        }
    }

    /**
     * Geometry for half-screen mode, where the page fills about half of the height left after the
     * bars. Example (landscape): height 1080, action bar 112 and menu bar 100 give pageTop = 868 ×
     * 0.027210884 ≈ 23.6 and pageHeight = 968 / 2 − 47.2 ≈ 436.8.
     */
    private void computeLayoutWithActionBar() {
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});

        toolbarHeight = 0;

        try {
            toolbarHeight = ((BaseActivity) getActivity()).getmToolbarHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int mMenuToolBarHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeight4);

        if (getActivity() == null) return;
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        pageWidth = 0;
        pageHeight = 0;
        pageTop = 0;

        if (statusBarHeight <= 0) statusBarHeight = PurpleRainApp.getHeightStatusBar();

        if (screenWidth > screenHeight)    // landscape view
        {
            // In landscape the toolbar height is replaced by the theme's actionBarSize dimension.
            toolbarHeight = (int) (styledAttributes.getDimension(0, 0));
            pageTop = (screenHeight - toolbarHeight - mMenuToolBarHeight) * 0.027210884f;

            pageHeight = (screenHeight - toolbarHeight) / 2.0f - (pageTop * 2.0f);
            pageWidth = pageHeight / DimensionHelper.getInstance().getCurrentBookPageRatio();

            // Unlike the full-screen variant, the frame lines up exactly with pageTop, with no
            // extra offset.
            frameTopMargin = pageTop;

        } else {
            pageTop = (screenHeight - statusBarHeight - toolbarHeight - mMenuToolBarHeight) * 0.054421768f;

            pageHeight = (screenHeight - toolbarHeight - statusBarHeight) / 2.0f - (pageTop * 2.0f);
            // Both orientations take the width as height divided by ratio, so portrait here is
            // bounded by height rather than by screen width.
            pageWidth = pageHeight / DimensionHelper.getInstance().getCurrentBookPageRatio();

            frameTopMargin = pageTop;

        }

        // The typed array is returned to the system once its dimension has been read.
        styledAttributes.recycle();
    }

    /**
     * Builds a fresh, uncached WDPageView at the computed integer size and replaces the
     * container's content with it. With no page set it returns and keeps the old view.
     */
    private void loadPageView() {
        if (page == null) {
            return;
        }

        pageView = (WDPageView) LayoutPageProvider.instance().getViewByTemplateNoCache(getActivity(), page, (int) pageWidth, (int) pageHeight
                , new WDPageView.ImageLoadingListener() {

                    @Override
                    public void onPageLoadingComplete(WDPageView pageView) {
                        if (pageViewListener != null)
                            pageViewListener.pageViewLoadedSucceeded();
                    }

                    @Override
                    public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot) {

                    }

                    @Override
                    public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot) {

                    }

                    @Override
                    public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot slot) {

                    }
                });
        // The view may hold its own page object, so the fragment's page follows it.
        page = pageView.getWDPage();

        // Removes the previous page view and background before new ones are added.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        // The background is added first so that it draws beneath the page view in the FrameLayout.
        addBackgroundImage();

        if (fromEditorActivity) {
            updateTipVisibility();
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The top margin scales with page width. Example: width 924.75 gives zoom ≈ 1.732 and a
        // margin of (int)10.39 = 10. Mode 2 uses a fixed 10.
        float pageZoom = pageWidth / 534f;
        if (mode != 2)
            layoutParams.topMargin = (int) ((float) 6 * pageZoom);
        else
            layoutParams.topMargin = 10;

        pageView.updateViewInEditPageMode();

        // Mode 0 enables full editing gestures. Modes 1 and 2 allow touch only for replacement.
        // Mode 3 disables touch. Any other mode value gets none of these settings.
        if (mode == 0) {
            pageView.enterCropOrientationMode();
            pageView.enableTouch(true);
            pageView.enablePhotoEdit(true);
            pageView.enableDoubleTap(true);
            pageView.enableLongTap(true);
            pageView.addGestureListener(true);
        } else if (mode == 2 || mode == 1) {
            pageView.enterReplacePhotoMode(photoSlot);
            pageView.enableTouch(true);
            pageView.enablePhotoEdit(false);
            pageView.enableDoubleTap(false);
            pageView.enableLongTap(false);
            pageView.addGestureListener(false);
        } else if (mode == 3) {
            pageView.enterReplacePhotoMode(photoSlot);
            pageView.enableTouch(false);
            pageView.enablePhotoEdit(false);
            pageView.enableDoubleTap(false);
            pageView.enableLongTap(false);
            pageView.addGestureListener(false);
        }
        pageView.setPhotoBookListener(new PageActionListener());//listener

        container.addView(pageView, layoutParams);

        //add the page frame.
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams((int) (pageWidth * frameScale), (int) (pageHeight * frameScale));
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutParams1.topMargin = CommonUtils.mathRound2Int(frameTopMargin);

        container.setLayoutParams(layoutParams1);
    }

    /**
     * Adds a fresh background view sized to the frame plus 6 px of height, behind the page.
     */
    private void addBackgroundImage() {
        bgImageView = new ImageView(getActivity());

        bgImageView.setBackgroundResource(R.drawable.page_edit_bg);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) (pageWidth * frameScale), (int) (pageHeight * frameScale + 6.0f));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        if (bgImageView.getParent() != null) {
            container.updateViewLayout(bgImageView, layoutParams);
        } else {
            container.addView(bgImageView, layoutParams);
        }
    }

    private void updateTipVisibility() {
        // Landscape hides the tips. Portrait places them halfway into the space left below the
        // page. Example: screen 1920, status bar 72, toolbar 112, menu 100, page 1294.6 and top
        // 92.5 leave ≈ 248.9, giving topMargin (int)(1294.6 + 124.45) = 1419.
        if (screenWidth > screenHeight) {
            tipContainer.setVisibility(View.GONE);
        } else {
            tipContainer.setVisibility(View.VISIBLE);

            int mMenuToolBarHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeight4);
            float emptySpace = screenHeight - statusBarHeight - toolbarHeight - mMenuToolBarHeight - pageHeight - pageTop;
            // The cast requires the tip container's parent to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipContainer.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.topMargin = (int) (pageHeight + (emptySpace / 2.0f));
            tipContainer.setLayoutParams(params);
        }

        // Pages with several slots show both tips and single-slot pages only the second. With no
        // page view, visibility is left unchanged.
        if (pageView != null && pageView.isMultiPhotoSlot()) {
            tipText1.setVisibility(View.VISIBLE);
            tipText2.setVisibility(View.VISIBLE);
        } else if (pageView != null && !pageView.isMultiPhotoSlot()) {
            tipText1.setVisibility(View.GONE);
            tipText2.setVisibility(View.VISIBLE);
        }

    }

    public void setIsFromEditorActivity(boolean b) {
        fromEditorActivity = b;
    }

    /**
     * The picker callbacks from here down do nothing in this fragment. willDismissed,
     * getPreviewList and getSelectPhotoTitle return null, and enterMultiTilesWorkflow returns
     * false.
     */
    @Override
    public void cancelled() {

    }

    @Override
    public void dismissed(Activity activity) {

    }

    @Override
    public PhotoWillSelectReturnType willDismissed() {
        return null;
    }

    @Override
    public void ProcessingNextOperation(SelectPhotoMainFragment selectPhotoMainFragment) {

    }

    @Override
    public void LaunchLoginViewWithinFlowEvent(Activity currentActivity, Source source) {

    }

    @Override
    public ArrayList<String> getPreviewList() {
        return null;
    }

    @Override
    public boolean enterMultiTilesWorkflow() {
        return false;
    }


    @Override
    public void showSaveOrderDialog(SelectPhotoActivity instance) {

    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> pages) {

    }

    @Override
    public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int count) {
        return null;
    }

    @Override
    protected void release() {

    }

    /**
     * Receives events from the page view built in loadPageView and reads the fragment's mode and
     * listeners.
     */
    private class PageActionListener implements PageEventListener {

        @Override
        public void onPageClicked(WDPageView pageView, View imageView, boolean caption, boolean personalData) {
            // Regular pages and outer covers open the photo picker only when the tapped slot can
            // take a photo. Inside covers show an alert whose OK button only closes it.
            if (pageView.getPageType() == PageType.Page
                    || pageView.getPageType() == PageType.CoverFront
                    || pageView.getPageType() == PageType.CoverRear) {
                if (pageView.isSlotAdd()) {
                    pageView.doPopupSelectPhotoPicker(imageView);
                }
            } else if (pageView.getPageType() == PageType.CoverFrontBack || pageView.getPageType() == PageType.CoverRearBack) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                builder2.setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER)
                        .setMessage(R.string.DLG_TXT_ALERTINSIDECOVER)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                AlertDialog dialog = builder2.create();
                dialog.show();
            }
        }

        @Override
        public void onPageLeftSwipe(WDPageView pageView) {

        }

        @Override
        public void onPageRightSwipe(WDPageView pageView) {

        }

        /**
         * In mode 0 a double tap opens WDEditEasierActivity on a copy of the page, started through
         * the host activity with request code 1009, which onActivityResult handles. In other modes
         * it toggles enlarge or shrink, except on pages in mask mode.
         */
        @Override
        public void onPageDoubleClicked(WDPageView pageView, View imageView) {
            if (mode == 0) {
                if (imageView == null) {
                    Logger.e(TAG, "onPageDoubleClicked--->imageView==null!");
                    return;
                }
                String slotName = null;
                ImageTouchView mImageView = (ImageTouchView) imageView;
                if (mImageView != null) {
                    slotName = (String) mImageView.getTag();
                }
                // The editor is opened only for a slot that already holds a photo.
                boolean isAdded = PhotoReplaceFragment.this.pageView.isSelectedPhotoSlotAdded(slotName);
                if (!isAdded) {
                    Logger.e(TAG, "onPageDoubleClicked--->isSelectedPhotoSlotAdded==false!");
                    return;
                }
                Intent intent = new Intent(getActivity(), WDEditEasierActivity.class);

                intent.putExtra("page", PhotoReplaceFragment.this.pageView.getWDPage().copy());
                intent.putExtra("page_index", PhotoReplaceFragment.this.pageView.getPageIndex());
                intent.putExtra("slot_name", slotName);
                intent.putExtra("imageview_width", mImageView.getWidth());
                intent.putExtra("imageview_height", mImageView.getHeight());
                intent.putExtra("photo", pageView.getWDPage().getPhoto(slotName));
                intent.putExtra("bleeding", PhotoReplaceFragment.this.pageView.generateBleeding(slotName));
                getActivity().startActivityForResult(intent, 1009);
                getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
            } else {
                if (pageView.getWDPage() != null && pageView.getWDPage().isMaskMode()) {
                    Logger.e(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
                    return;
                }
                pageView.doEnlargeShrink();
            }
        }

        @Override
        public void onPageLongPressed(WDPageView pageView, View view) {

        }

        @Override
        public void onPhotoBookChanged(int action) {

        }

        @Override
        public void setDirty(boolean isDirty) {
            // Only a true dirty flag is forwarded. A call with false notifies nobody.
            if (isDirty) {
                if (pageUpdateListener != null) {
                    pageUpdateListener.imageChanged();
                }
            }
        }

        @Override
        public boolean onCaptionClicked(WDPageView pageView, View view, PhotoSlotBase caption) {
            return false;
        }

        @Override
        public boolean onSentimentClicked(WDPageView pageView, View view, PhotoElement sentiment) {
            return false;
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageView, View imageView) {

        }

        @Override
        public void onPageChanged(WDPageView pageView) {

        }
    }

}

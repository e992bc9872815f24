/*
 * Feeds the arrange-pages grid of a photo book, where adapter position 0 is a tip and spine item,
 * position 1 the front cover, the second-to-last position the rear cover, the last position a
 * trash bin, and the positions between them inner pages, with even positions drawn as left items
 * and odd ones as right items. setCellWidth feeds initSizeValues, which turns the static
 * reference-art measurements and the current book's page ratio into pixel sizes and margins.
 * getView then applies those sizes to a recycled PageViewHolder and fills it with a WDPageView
 * taken from a soft-reference LRU cache or built by PageViewFactory. The ArrangeItemListener
 * callbacks hide, reorder or merge items and toggle the trash bin, and results go out through a
 * Handler and a PageActionListener. A mode value chooses between plain arranging, add-page icons
 * and delete-page icons.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.BookSpine;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookUndoManager;
import com.zalrolix.wrendait.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

/**
 * Grid adapter that also receives the drag callbacks of ArrangeItemListener. Adapter positions are
 * not page indices: the item at position p shows page p - 1, except position 0, which maps to page
 * 0, and the last position, which maps to page count - 2. The same mapping is written out in
 * getView, updateTitle and getPageViewWithSpine, so any change to the item order has to be made in
 * all three places.
 */
public class ArrangePageAdapter extends BaseAdapter implements ArrangeItemListener{

    private static final String logTag = ArrangePageAdapter.class.getSimpleName();
    /**
     * Used to inflate layouts, load resources and build dialogs. updateSpine also casts it to
     * FragmentActivity, so the adapter has to be created with an activity context.
     */
    private Context context;

    // 0: normal, 1: add page, 2: delete page
    private int mode = 0;

    private LayoutInflater inflater;
    /**
     * Soft references to the pages, indexed by adapter position and including the tip item and the
     * trash item. getPageViewWithSpine overwrites the entry at a position each time it builds a
     * new view, and getCount reports the size of this list.
     */
    private ArrayList<SoftReference<WDPage>> pages = null;
    private DisplayMetrics displayMetrics;
    /**
     * Receives the messages this adapter posts. Code 2001 carries the position, the page index and
     * the page view. Code 1003 carries the position tapped in add mode. Code 1002 is posted after
     * a reorder.
     */
    private Handler handler;


    /**
     * Evaluated once, when the class is first initialized, with whatever
     * PurpleRainApp.getLastInstance returns at that moment. The page width is the cell width minus
     * this padding on both sides.
     */
    public static final float horizontalPadding = CommonUtils
            .dipToPixels(PurpleRainApp.getLastInstance(), 15);

    /**
     * Vertical distance from the top of a cell to the top of the page content. The cover
     * backgrounds subtract their scaled top borders from it, so their art reaches above the page.
     */
    public static final int topOffset = CommonUtils.dipToPixels(
            PurpleRainApp.getLastInstance(), 20);

    /**
     * Measurements of the reference background art, in the art's own pixels rather than device
     * pixels. Only their ratios to refCoverWidthStandard or refCoverWidthSquare reach the screen,
     * so changing one of them moves or resizes the drawn cover frame relative to the page.
     */
    public static int coverSpineWidthA = 35;
    public static int coverSpineWidthB = 35;
    public static int coverMarginA = 28;
    public static int coverMarginB = 28;
    public static int insideMarginA = 12;
    public static int insideMarginB = 13;

    public static int frontOffsetXStandard = 75;
    public static int frontOffsetXSquare = 76;
    public static int frontOffsetYStandard = 30;
    public static int frontOffsetYSquare = 28;
    public static int spineOffsetStandard = 47;
    public static int spineOffsetSquare = 46;
    public static int backOffsetStandard = 28;
    public static int backOffsetSquare = 26;

    /**
     * Full size of the front-cover-with-spine art for rectangular and square books. computeSizes
     * scales these sizes to get the cover background size.
     */
    public static int pageWidthStandard = 507;
    public static int pageWidthSquare = 507;
    public static int pageHeightStandard = 348;
    public static int pageHeightSquare = 442;

    /**
     * Both results come to 385, the width of the page area inside the cover art. computeSizes
     * divides the on-screen page width by this value to get the scale that is applied to every
     * other art measurement.
     */
    public static int refCoverWidthStandard = pageWidthStandard - frontOffsetXStandard - spineOffsetStandard;   //507-75-47
    public static int refCoverWidthSquare = pageWidthSquare - frontOffsetXSquare - spineOffsetSquare;       //507-76-46
    /**
     * Inner page height of the art: 290 for rectangular books and 388 for square books.
     */
    public static int refInnerHeightStandard = pageHeightStandard - frontOffsetYStandard - backOffsetStandard; //348-30-28
    public static int refInnerHeightSquare = pageHeightSquare - frontOffsetYSquare - backOffsetSquare;      //442-28-26
    /**
     * Both ratios work out to 28 / 385, about 0.0727.
     */
    public static float refRatioStandard = (float)backOffsetStandard / refCoverWidthStandard;     //28 / (507-75-47)
    public static float refRatioSquare = (float)frontOffsetYSquare / refCoverWidthSquare;          //28 / (507-76-46)

    public static int spineCoverGap = 38;
    public static int pageMarginTopA = 30;
    public static int spineMarginLeftA = 39;
    public static int spineMarginRightA = 28;


    public static int cellWidthBase = 465;
    public static int cellHeightBase = 348;
    /**
     * Gives 465 - 38 - 39 = 388 and 348 - 30 - 28 = 290, which are the content size of a single
     * page inside its background art.
     */
    public static int spreadWidthA = cellWidthBase - spineCoverGap - spineMarginLeftA;
    public static int spreadHeightA = cellHeightBase - pageMarginTopA - spineMarginRightA;

    public static int spineMarginLeftB = 37;
    public static int spineMarginRightB = 38;

    public static int gapSmall = 5;

    public static int gapMedium = 6;


    public static int marginTopSpine = 18;
    public static int marginTopCover = 16;

    public static int spreadMarginA = 40;
    public static int spreadMarginB = 30;
    public static int spreadMarginC = 37;
    public static int spreadMarginD = 28;
    public static int cellWidthAlt = 465;
    public static int cellHeightAlt = 348;
    /**
     * Facing-page art gives the same content size: 465 - 40 - 37 = 388 and 348 - 30 - 28 = 290.
     * computeSizes adds 40 + 37 and 30 + 28 around the page to size the rear-cover background.
     */
    public static int spreadWidthB = cellWidthAlt - spreadMarginA - spreadMarginC;
    public static int spreadHeightB = cellHeightAlt - spreadMarginB - spreadMarginD;
    public static int gapTiny = 7;
    public static int gapNarrow = 4;

    public static int gapSmallAlt = 7;
    public static int gapWide = 10;

    /**
     * Trash-bin art size. previewWidth and previewHeight repeat it as defaults.
     */
    public static int trashWidth = 550;
    public static int trashHeight = 417;

    /**
     * Added as raw pixels, not dp, to the page box height in computeSizes.
     */
    public static int tabletOffset = 52;

    // Background geometry that DimensionHelper.updateBGValue sets per book shape and cell width
    // (rectangle defaults here).
    public static int coverMarginH = 35, coverMarginV = 28, coverSpacing = 12;
    public static int coverLeft = 75, coverTop = 30, coverRight = 47, coverBottom = 28, coverWidth = 507, coverHeight = 348;
    /**
     * Content size equals outer size minus borders: 507 - 75 - 47 = 385 and 348 - 30 - 28 = 290.
     */
    public static int coverContentWidth = 385, coverContentHeight = 290;
    public static int pageLeft = 38, pageTop = 30, pageRight = 39, pageBottom = 28, pageWidth = 465, pageHeight = 348;
    /**
     * 465 - 38 - 39 = 388 wide and 348 - 30 - 28 = 290 high.
     */
    public static int pageContentWidth = 388, pageContentHeight = 290;
    public static int facingPageLeft = 40, facingPageTop = 30, facingPageRight = 37, facingPageBottom = 28, facingPageWidth = 465, facingPageHeight = 348;
    /**
     * 465 - 40 - 37 = 388 and 348 - 30 - 28 = 290, the same content size as pageContentWidth and
     * pageContentHeight.
     */
    public static int facingPageContentWidth = 388, facingPageContentHeight = 290;
    public static int previewOffset = 52, previewLeft = 7, previewTop = 4, previewRight = 7, previewBottom = 10, previewWidth = 550, previewHeight = 417;

    // The same reference art measured by the design, edit and preview screens under their own
    // names: the cover art with spine (reference page width, offsets of the page in the art, spine
    // and gap), the cover frame without spine and the inner page frame.
    public static int spineBaseWidth = refCoverWidthStandard, spineCoverBaseWidth = refCoverWidthStandard, coverFrontPageWidth = refCoverWidthStandard, spineCoverPageWidth = refCoverWidthStandard;
    /**
     * Square books reuse the 507-wide art, so the square cover content width is also 385.
     */
    public static int squareBaseWidth = refCoverWidthSquare, squareSpineCoverPageWidth = refCoverWidthSquare;
    public static int coverFrontBgTop = frontOffsetYStandard, spineCoverTopInset = frontOffsetYStandard, squareSpineCoverTopInset = frontOffsetYSquare;
    public static int spineCoverBgLeft = frontOffsetXStandard, squareSpineCoverBgLeft = frontOffsetXSquare;
    public static int spineCoverBgWidth = pageWidthStandard, squareSpineCoverBgWidth = pageWidthSquare;
    public static int spineCoverHeight = pageHeightStandard, spineCoverBgHeight = pageHeightStandard, coverFrontBgHeight = pageHeightStandard, squareSpineCoverBgHeight = pageHeightSquare;
    public static int spineWidth = coverMarginA, spineGap = insideMarginA, squareSpineWidth = coverMarginB, squareSpineGap = insideMarginB;
    /**
     * Right part of the cover art after the left spine width and the cover margin: 507 - 35 - 28 =
     * 444.
     */
    public static int spineCoverLeftWidth = coverSpineWidthA, spineCoverRightWidth = pageWidthStandard - coverSpineWidthA - coverMarginA;
    /**
     * Horizontal offset of the page inside the spine art: 75 + 28 = 103.
     */
    public static int spineCoverPageLeft = frontOffsetXStandard + coverMarginA;
    public static int squarePaddingLeft = frontOffsetXSquare, squarePaddingTop = frontOffsetYSquare, squarePaddingRight = spineOffsetSquare, squarePaddingBottom = backOffsetSquare;
    public static int squareSpineOffset = marginTopCover, spineLeftOffset = marginTopSpine, spineBottomOffset = backOffsetStandard;
    public static int coverPaddingLeft = spineMarginLeftA, coverPaddingTop = pageMarginTopA, coverPaddingRight = spineCoverGap, coverPaddingBottom = spineMarginRightA;
    public static int coverLeftPadding = coverPaddingLeft, coverTopPadding = coverPaddingTop, coverRightPadding = coverPaddingRight, coverBottomPadding = coverPaddingBottom;
    public static int pageMarginRightA = spineCoverGap, rearCoverPaddingBottom = spineMarginRightA, pageBottomOffset = spineMarginRightA;
    public static int coverFrontBgLeft = spineCoverGap, coverFrontBgRight = spineMarginLeftA, coverFrontBgBottom = spineMarginRightA;
    public static int coverRearBgLeft = spreadMarginA, coverRearBgTop = spreadMarginB, coverRearBgRight = spreadMarginC, coverRearBgBottom = spreadMarginD;
    public static int pageBgLeft = spineCoverGap, pageBgTop = pageMarginTopA, pageBgRight = spineMarginLeftA, pageBgBottom = spineMarginRightA;
    public static int pageBgExtraHeight = tabletOffset;

    /**
     * Width of one grid cell, already reduced by the tablet padding. It stays zero until
     * setCellWidth runs, and getView returns items without any layout while it is zero or
     * negative.
     */
    private float cellWidth;
    /**
     * Height of the last view returned by getView. It is read from the view before layout, so it
     * can still be zero.
     */
    private float measuredHeight;
    /**
     * Page content rectangle at the origin: the cell width minus both paddings, times the book's
     * page ratio for the height. setPageRect stores a copy.
     */
    private RectF pageRect;

    /**
     * Cache of page views, keyed by the page's toString().
     * */
    private LruCache<String, SoftReference<WDPageView>> pageViewCache = new LruCache<String, SoftReference<WDPageView>>(30);

    /**
     * Reloaded from resources on each updateAddButton call in the matching mode. The fields keep
     * only the last one loaded.
     */
    private BitmapDrawable addPageDrawable = null;
    private BitmapDrawable deletePageDrawable = null;
    /**
     * Adapter position drawn INVISIBLE so that it keeps its space in the grid. -1 matches no
     * position.
     */
    private int hiddenItemIndex = -1;

    private boolean showTrashBin = false;
    /**
     * While true, getView inflates a new item for every call instead of reusing convertView, so
     * views that the drag has moved around are never rebound in place.
     */
    private boolean dragging = false;

    /**
     * Sentinel position, compared only for equality, that updateSpineView passes to request the
     * spine copy of the front cover. getPageViewWithSpine maps it to page 0 because 1001 % 1001 is
     * 0.
     */
    private final int addPagePosition = 1001;
    /**
     * Adapter position of the last item that showed an AddPage view. -2 means none, and
     * getIndexOfAddNewPage resets it to -2 whenever the internal page count is even.
     */
    private int addNewPageIndex = -2;

    private PageActionListener listener = null;

    // flag for add new page icon
    boolean needShowAdd = true;
    /**
     * Both flags are set by initPageViewFlags from mode. They are passed into every page view that
     * is built, so cached views keep the flags they were built with until the cache is cleared.
     */
    boolean multiPreview = true;
    // adjust position when orientation changes
    private boolean landScape = false;

    //add - styles for displaying each page for the photobook -------
    // css fields
    private int pageBoxWidth = 0;
    /**
     * Background height for inner pages: the page height plus tabletOffset minus 2 dp.
     */
    private int pageBoxHeight = 0;
    private int pageTopMargin = 0;

    /**
     * Layout of the rear-cover background, pinned to the top right and pushed past the page by the
     * art's right and top borders.
     */
    private int coverWidthRight = 0;
    private int coverHeightRight = 0;
    private int coverTopMarginRight = 0;
    private int coverRightMargin = 0;
    private int coverGravityRight = Gravity.TOP | Gravity.LEFT;

    /**
     * Layout of the front-cover background, scaled from the spine art when spineEnabled is true.
     */
    private int coverWidthLeft = 0;
    private int coverHeightLeft = 0;
    private int coverTopMarginLeft = 0;
    private int coverLeftMargin = 0;
    private int coverGravityLeft = Gravity.TOP | Gravity.LEFT;
    private boolean spineEnabled = false;
    /**
     * Left margin of the spine content view on the front-cover item. It is negative, so the spine
     * sits to the left of the page, inside the scaled art.
     */
    private int spineLeftMargin = 0;

    // dimension & ratios
    private String dimensionVersion = null;

    //for title & add button
    private int titleWidth = 0;
    /**
     * The title sits 2 dp below the page. titleRightMargin equals the two horizontal paddings,
     * which keeps the title width equal to the page width.
     */
    private int titleTopMargin = 0;
    private int titleRightMargin = 0;

    //for pageview layout
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int pageViewWidth = 0;
    private int pageViewHeight = 0;
    /**
     * 24 dp in portrait and 18 dp in landscape. The halves are used to centre the add and delete
     * icons on a page corner.
     */
    private int iconWidth = 0;
    private int iconHeight = 0;

    private float iconHalfWidth;

    private float iconHalfHeight;

    /**
     * 37 dp on PAD_3x4 screens and 0 elsewhere. setCellWidth subtracts it from the cell width, and
     * updateAddButton adds it back to the icon margins.
     */
    private int tabletPadding  =0;
    //add - styles for displaying each page for the photobook-end-------

    /** ------------- Constructor ---------------**/
    public ArrangePageAdapter(Context context, ArrayList<SoftReference<WDPage>> pages, Handler handler, PageActionListener delegate) {
        // cellWidth is still zero at this point, so the sizes computed below come out zero or
        // negative. They only become meaningful after setCellWidth calls initSizeValues again.
        this.context = context;
        this.pages = pages;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
        this.listener = delegate;

        // The tablet padding is decided once here, while setCellWidth repeats the same device
        // check on each call before subtracting it.
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
            // extra padding on tablets
            tabletPadding = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 37);
        }
        // The display metrics are read once and are not refreshed when the orientation changes.
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        PhotoBookManager.getInstance().getCurrentPhotoBook();
        spineEnabled = true;

        // init page sizes
        initSizeValues();
        // init page views flag
        initPageViewFlags();
    }

    /**
     * Drops every cached page view, so the next getView builds each page view again through
     * PageViewFactory.
     */
    public void clearPageViewCache() {
        if (pageViewCache != null) {
            pageViewCache.evictAll();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in a fixed order, and it matters. With 10 items, position 0 gives 4, 9
        // gives 5, 8 gives 1, positions 2, 4 and 6 give 2, position 1 gives 0, and positions 3, 5
        // and 7 give 3. Because the last and second-to-last checks come first, an even last
        // position is typed as trash rather than as a left page.
        int viewType;
        if (position == 0) {
            // tip / spine item
            viewType = 4;
        } else if (position == getCount() - 1) {
            viewType = 5; // trash view type
        } else if (position == getCount() - 2) {
            // the rear cover
            viewType = 1;
        } else if (position % 2 == 0) {
            // even positions
            viewType = 2;
        } else if (position == 1) {
            // the front cover
            viewType = 0;
        } else {
            viewType = 3;
        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Six types, 0 to 5, matching the values getItemViewType returns.
        return 6;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int arg0) {
        return pages.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try{
            // Maps the adapter position to a page index. With 10 items, position 0 gives 0,
            // position 5 gives 4 and position 9 (the trash) gives 7.
            int pageIndex = position == getCount() - 1 ? position - 2 : position != 0 ? position - 1 : position;
            PageViewHolder holder;

            // When true, the item gets a full rebuild with background, title and layout. That
            // happens for new views and for recycled views whose last full layout was in the other
            // orientation.
            boolean hasCoverReset = false;
            if (dragging) {
                convertView = inflater.inflate(R.layout.wd_arrangepage_grid_item, parent, false);
                holder = createHolder(convertView);
                hasCoverReset = true;
            } else if (convertView == null) {
                convertView = inflater.inflate(R.layout.wd_arrangepage_grid_item, parent, false);
                holder = createHolder(convertView);
                hasCoverReset = true;
            } else {
                holder = (PageViewHolder)convertView.getTag();
                hasCoverReset = (holder.lastLandScape != landScape);
                // A recycled view in the same orientation only has its contents rebound by
                // bindItemView. Positions 0 and 1 also fall into the full rebuild below.
                if(!hasCoverReset){
                    bindItemView(convertView, holder, position, pageIndex);
                }
            }
        // Before setCellWidth every size is zero or negative, so the item is returned without any
        // layout.
        if (cellWidth <= 0){
                return convertView;
            }


            // rebuild the item when it is new or the orientation changed
            if (hasCoverReset || position == 0 || position == 1) {
              updateBackground(holder, position);
              updateTitle(holder, position);
              updateContentLayout(holder, position);
                holder.designBookWarning.setVisibility(View.GONE);

                Logger.d(logTag, "getView--->count = " + getCount() + ", position = " + position
                            + ", pageIndex = " + pageIndex + ", ChildCount = " + parent.getChildCount());
                //spine
                if (position == 0) {
                    updateSpine(holder);
                //trash bin
                } else if (position == getCount() - 1) {
                    updateTrashBin(holder, position);
                } else {
                    //draggable item
                    DragGridItemView draggableItemView = (DragGridItemView) convertView;
                    // DragGridItemView keeps the page index and the photo flags that the drag
                    // logic reads.
                    draggableItemView.setIndex(pageIndex);
                    PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                    if (book != null) {
                        WDPage page = book.getPage(pageIndex);
                        if (page != null) {
                            boolean isPageResultImagesAdded = page.hasPhotoOrCaptionAdded();
                            // a text-only cover template has no photo slot, so it doesn't count as having photos
                            if (page.isCoverFront() || page.isCoverRear()) {
                                LayoutTemplate t = page.getLayoutTemplate();
                                if (t != null && t.isTextOnlyTemplate()) {
                                    isPageResultImagesAdded = false;
                                }
                            }
                            draggableItemView.setHasPhotoAdded(isPageResultImagesAdded);
                            if (draggableItemView.hasPhotoAdded()) {
                                // The slot count is set only when the page counts as having
                                // photos, so a text-only cover keeps whatever slot count the view
                                // held before.
                                draggableItemView.setPhotoSlotCount(page.getLayoutTemplate().getSlotCount());
                            }
                            draggableItemView.setIsTextOnly(page.isTemplateTextOnly());
                        }
                    }
                    //page view
                    updatePageView(holder, position, pageIndex);
                    //add or delete button, may be hidden.
                    updateAddButton(holder, position, pageIndex);
                }
                // Records the orientation this layout was built for, which the next reuse compares
                // against landScape.
                holder.lastLandScape = landScape;
            }

            // Runs for every item, including the tip and the trash. A page edited elsewhere is
            // saved once here and then its flag is cleared.
            PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (book != null) {
                WDPage page = book.getPage(pageIndex);
                if (page.isPhotoEditedOutside()) {
                    page.setPhotoEditedOutside(false);
                    //save photo edit changes.
                    page.doSave();
                }
            }

            //hidden the moved item.
            if (position == hiddenItemIndex) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            // getHeight reads the view as it stands before layout, so it can still be zero.
            measuredHeight = convertView.getHeight();
        }catch(Exception e){
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Looks up every child view once and stores the holder as the view's tag, which is where
     * getView reads it back for recycled views.
     */
    private PageViewHolder createHolder(View v){
        PageViewHolder holder = new PageViewHolder();
        holder.buttonAddOrDeletePage = (ImageView)v.findViewById(R.id.button_addordeletepage);
        holder.designBookWarning = (ImageView)v.findViewById(R.id.design_book_warning);
        holder.imageTrashBin = (ImageView)v.findViewById(R.id.image_trashbin);
        holder.layoutBg = (ImageView)v.findViewById(R.id.layout_bg);
        holder.layoutContent = (FrameLayout)v.findViewById(R.id.layout_content);
        holder.layoutTip = (FrameLayout)v.findViewById(R.id.layout_tip);
        holder.llLayoutTip = (LinearLayout)v.findViewById(R.id.llLayoutTip);
        holder.spineClickArea = (LinearLayout)v.findViewById(R.id.spine_clickarea);
        holder.layoutTrashBin = (FrameLayout) v.findViewById(R.id.layout_trashbin);
        holder.itemPageView = (LinearLayout)v.findViewById(R.id.item_pageview);
        holder.itemPageViewSpine = (LinearLayout)v.findViewById(R.id.item_pageview_spine);
        holder.itemText = (TextView)v.findViewById(R.id.item_text);
        holder.txtTip = (AutofitTextView)v.findViewById(R.id.txt_tip);
        holder.txtTipChangeOrder = (AutofitTextView)v.findViewById(R.id.txt_tip_changeorder);
        holder.itemTrashBinText = (TextView)v.findViewById(R.id.item_trashbin_text);
        holder.ivAddAuthor = (ImageView)v.findViewById(R.id.ivAddAuthor);
        v.setTag(holder);

        return holder;
    }
    /**
     * Light rebind for a recycled view in an unchanged orientation. It refreshes the page content,
     * the drag flags, the title and the add button, but leaves the background and content layout
     * from the last full rebuild. Types 0 to 3 all call updatePageView, type 4 redraws the tip,
     * and type 5 redraws the trash bin.
     */
    private void bindItemView(View convertView, PageViewHolder holder, int position, int pageIndex) {
        holder.designBookWarning.setVisibility(View.GONE);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                updatePageView(holder, position, pageIndex);
                break;
            case 3:
                updatePageView(holder, position, pageIndex);
                break;
            case 4:
                updateSpine(holder);
                break;

            case 1:
                // the rear cover
            case 2:
                updatePageView(holder, position, pageIndex);
                break;

            case 5:
                updateTrashBin(holder, position);
                break;

            default:
                break;
        }
        //draggable item
        if (viewType != 4 && viewType != 5) {
            DragGridItemView draggableItemView = (DragGridItemView) convertView;
            draggableItemView.setIndex(pageIndex);
            PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (book != null) {
                WDPage page = book.getPage(pageIndex);
                if (page != null) {
                    boolean isPageResultImagesAdded = page.hasPhotoOrCaptionAdded();
                    // a text-only cover template has no photo slot, so it doesn't count as having photos
                    if (page.isCoverFront() || page.isCoverRear()) {
                        LayoutTemplate t = page.getLayoutTemplate();
                        if (t != null && t.isTextOnlyTemplate()) {
                            isPageResultImagesAdded = false;
                        }
                    }
                    draggableItemView.setHasPhotoAdded(isPageResultImagesAdded);
                    if (draggableItemView.hasPhotoAdded()) {
                        draggableItemView.setPhotoSlotCount(page.getLayoutTemplate().getSlotCount());
                    }
                    draggableItemView.setIsTextOnly(page.isTemplateTextOnly());
                }
            }
        }
        updateTitle(holder, position);
        if (viewType != 4 && viewType != 5) {
            updateAddButton(holder, position, pageIndex);
        }
    }


    /**
     * Recomputes every size from cellWidth, the book's page ratio and the reference art, then
     * refreshes DimensionHelper's background values for the book shape. The order matters:
     * pageRect must be set before the compute methods, which all read it. When no book is open,
     * the default dimension version is taken instead and the background values are left unchanged.
     */
    public void initSizeValues() {
        // With a 400 px cell and a 15 dp padding of 15 px, the page is 370 px wide.
        float width = cellWidth - horizontalPadding * 2;
        final float currentBookPageRatio = DimensionHelper.getInstance().getCurrentBookPageRatio();
        setPageRect(new RectF(0, 0, width, currentBookPageRatio * width));
        PhotoBook book =  PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            dimensionVersion = book.getDimensionVersion();
        } else {
            dimensionVersion = DimensionHelper.getInstance().getDefaultDimension(false).version;
        }
        if (pageRect != null && book != null) {
            //update dimension resource.
            DimensionHelper.getInstance().updateBGValue(book.isSquare(), (int) pageRect.width(), dimensionVersion);
        }
        //compute sizes
        computeSizes();
        computeTitleSizes();
        computePageSize();
        computePageViewSize();
        computeIconSizes();
    }


    /**css fields for pageview flags.
     * */
    public void initPageViewFlags() {
        //set add button status and flag.
        if (mode == 1 || mode == 2) {
            needShowAdd = false;
            multiPreview = false;
        } else if (mode == 3) {
            needShowAdd = true;
            multiPreview = true;
        } else {
            needShowAdd = true;
            multiPreview = true;
        }
    }
    /** compute sizes for controls **/
    private void computeSizes() {
        // page width or height
        pageBoxWidth = (int) pageRect.width();
        final float currentBookPageRatio = DimensionHelper.getInstance().getCurrentBookPageRatio();
        // Inner page background height: the page width times the page ratio, plus 52 px, minus 2
        // dp.
        pageBoxHeight = (int) (pageBoxWidth * currentBookPageRatio + tabletOffset) - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        // page top margin
        pageTopMargin = topOffset;
        // back cover background
        coverWidthRight = (int)(pageRect.width() + spreadMarginA + spreadMarginC);
        coverHeightRight = (int)(pageRect.width() * currentBookPageRatio + spreadMarginB + spreadMarginD);
        coverRightMargin = -1 * spreadMarginC;
        coverTopMarginRight = topOffset - spreadMarginB;
        coverGravityRight = Gravity.TOP | Gravity.RIGHT;

        //front cover page, the cover of the book
        if (spineEnabled) {
            float ratio;
            if (isSquareBook()) {
              // Scale from art pixels to screen pixels. Every front-cover offset below is an art
              // measurement multiplied by it, and the left margin is negated so the art overhangs
              // the page.
              ratio = (float)pageBoxWidth / refCoverWidthSquare;
              this.coverWidthLeft = (int)(pageWidthSquare * ratio);
              this.coverHeightLeft = (int)(pageHeightSquare * ratio - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
              this.coverTopMarginLeft = (int)(topOffset - ratio * frontOffsetYSquare);
              this.coverLeftMargin = (int)(frontOffsetXSquare * ratio) * -1;
              coverGravityLeft = Gravity.TOP | Gravity.LEFT;
              // The spine content starts the scaled spine width to the right of the art's left
              // edge.
              spineLeftMargin = (int)(coverLeftMargin + ratio * coverSpineWidthB);
            } else {
              ratio = (float)pageBoxWidth / refCoverWidthStandard;
              this.coverWidthLeft = (int)(pageWidthStandard * ratio - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
              this.coverHeightLeft = (int)(pageHeightStandard * ratio - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
              this.coverTopMarginLeft = (int)(topOffset - ratio * frontOffsetYStandard);
              this.coverLeftMargin = (int)(frontOffsetXStandard * ratio)  * -1;
              coverGravityLeft = Gravity.TOP | Gravity.LEFT;
              spineLeftMargin = (int)(coverLeftMargin + ratio * coverSpineWidthA);
            }
        } else {
            // Without the spine, the front cover uses the plain page art borders of 38 px on the
            // left and 39 px on the right.
            this.coverWidthLeft = (int)(pageRect.width() + spineCoverGap + spineMarginLeftA);
            this.coverHeightLeft = (int)(pageRect.width() * currentBookPageRatio + pageMarginTopA + spineMarginRightA);
            this.coverLeftMargin = spineCoverGap * -1;
            this.coverTopMarginLeft = topOffset - pageMarginTopA;
            coverGravityLeft = Gravity.TOP | Gravity.LEFT;
        }
    }

    /** compute title sizes **/
    private void computeTitleSizes() {
        titleWidth = (int) (cellWidth - horizontalPadding * 2);
        //set add page button margin
        final float currentBookPageRatio = DimensionHelper.getInstance().getCurrentBookPageRatio();
        // Places the title 2 dp below the bottom of the page, which starts at topOffset and is
        // page width times ratio high.
        titleTopMargin = (int) (topOffset + (cellWidth - horizontalPadding * 2) * currentBookPageRatio) + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        // Equals the two horizontal paddings, apart from the int truncation of titleWidth.
        titleRightMargin = (int) (cellWidth - titleWidth);
    }

    /** compute page sizes **/
    private void computePageSize() {
        contentWidth = (int) pageRect.width();
        contentHeight = (int) pageRect.height();
    }

    /** compute page view sizes **/
    private void computePageViewSize() {
        pageViewWidth = (int) pageRect.width();
        pageViewHeight = (int) pageRect.height();
    }

    /** compute icon sizes **/
    private void computeIconSizes() {
        //change portrait and landscape accordingly.
        iconWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), landScape ? 18.0f : 24.0f);
        iconHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), landScape ? 18.0f : 24.0f);

        iconHalfWidth = iconWidth / 2.0f;
        iconHalfHeight = iconHeight / 2.0f;
    }

    /** Methods for update controls **/
    // update background of all kinds of pages
    @SuppressWarnings("deprecation")
    private void updateBackground(PageViewHolder holder, int position) {
        ImageView bgImageView = holder.layoutBg;
        if (position != 0 && position != getCount() - 1) {
            FrameLayout.LayoutParams bgLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bgLayoutParams.width = pageBoxWidth;
            // get book dimension
            String dimensionVersion = null;
            String bookName = null;
            try {
              WDPage page = pages.get(position).get();
              dimensionVersion = page.getParent().getDimensionVersion();
              bookName = page.getParent().getName();
            } catch (Exception e) {
              e.printStackTrace();
            }
            Logger.d(logTag,
                "book name = " + bookName + ", dimensionVersion = " + dimensionVersion);


             //back cover
            PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            // The rear cover is checked first because the second-to-last position can be even or
            // odd.
            if (position == getCount() - 2) {
                bgLayoutParams.width = coverWidthRight;
                bgLayoutParams.height = coverHeightRight;
                bgLayoutParams.rightMargin = coverRightMargin;
                bgLayoutParams.topMargin = coverTopMarginRight;
                bgLayoutParams.gravity = coverGravityRight;

                CommonUtils.setImageResource(context, bgImageView, DimensionHelper.getInstance().getDrawableID(context, "page_cover_rear_bg", (int)pageRect.width(), book.isSquare()));
            }
            //left page, column index is even
            else if (position % 2 == 0) {
                bgLayoutParams.height = pageBoxHeight;
                bgLayoutParams.topMargin = pageTopMargin;
                CommonUtils.setImageResource(context, bgImageView, DimensionHelper.getInstance().getDrawableID(context, "page_bg_left", (int)pageRect.width(), book.isSquare()));
                // Left pages hug the right edge of their cell, toward the right page next to them.
                bgLayoutParams.gravity = Gravity.RIGHT;

            }
            //front cover
            else if (position == 1) {
                bgLayoutParams.width = coverWidthLeft;
                bgLayoutParams.height = coverHeightLeft;
                bgLayoutParams.leftMargin = coverLeftMargin;
                bgLayoutParams.topMargin = coverTopMarginLeft;
                bgLayoutParams.gravity = coverGravityLeft;
                // With the spine, fixed drawables are used and scaled to the size from
                // computeSizes rather than looked up by width.
                if (spineEnabled) {
                    if (isSquareBook()) {
                        bgImageView.setImageResource(R.drawable.page_cover_front_bg_withspine_square);
                    }  else {
                        bgImageView.setImageResource(R.drawable.page_cover_front_bg_withspine);
                    }
                } else {
                    CommonUtils.setImageResource(context, bgImageView, DimensionHelper.getInstance().getDrawableID(context, "page_cover_front_bg", (int)pageRect.width(), book.isSquare()));
                }
            }
            //right page, column index is odd
            else {
                bgLayoutParams.height = pageBoxHeight;
                bgLayoutParams.topMargin = pageTopMargin;
                CommonUtils.setImageResource(context, bgImageView, DimensionHelper.getInstance().getDrawableID(context, "page_bg_right", (int)pageRect.width(), book.isSquare()));
                bgLayoutParams.gravity = Gravity.LEFT;
            }
            bgImageView.setLayoutParams(bgLayoutParams);
        } else {
            bgImageView.setImageBitmap(null);
        }
    }
    /**warning icon*/
    private void updateWarningIcon(PageViewHolder holder, int position) {
        if (position != 0 && position != getCount() - 1) {
            WDPageView pageView = getPageView(position, needShowAdd, multiPreview);
            ImageView warningButton = holder.designBookWarning;
            if (pageView.hasLowResolutionPhotoSlot()) {
                bindWarningIcon(pageView, warningButton);
            } else {
                warningButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isSocialBook() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(book != null && book.isSocialBook()) {
            return true;
        }
        return false;
    }

    private boolean isSquareBook() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book!= null && book.isSquare()) {
            return true;
        }

        return false;
    }

    /**
     * Positions and labels the title under the page. The tip and the trash get empty text. The
     * front and rear covers get the front and back labels. Positions 2 and count - 3 get the
     * inside label. Every other page gets "Page n" with n = position - 2, unless it is an AddPage.
     * With 10 items, positions 3 to 6 read Page 1 to Page 4 and position 7 reads inside.
     */
    private void updateTitle(PageViewHolder holder, int position) {
        TextView pageText = holder.itemText;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pageText.getLayoutParams();
        layoutParams.width = titleWidth;
        layoutParams.topMargin = titleTopMargin;
        // no title for the tip item and the trash bin
        if (position == 0 || position == getCount() - 1) {
            pageText.setText("");
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The trash item's title margins follow its column. With an odd item count the last
            // position is even, which takes the else branch.
            if (position != 0 && getCount() % 2 != 0) {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = titleRightMargin;
            } else {
                layoutParams.leftMargin = titleRightMargin;
                layoutParams.rightMargin = 0;
            }
            pageText.setLayoutParams(layoutParams);
            return;
        } else {
            if (position % 2 == 0) {
                //even positions 2, 4, 6, 8, ...
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = titleRightMargin;
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else if (position % 2 == 1) {
                //odd positions 1, 3, 5, 7
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = titleRightMargin;
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            }
        }

        //For title text
        if (position == 1 || position == getCount() - 2) {
            //For front cover and back cover
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            pageText.setGravity(Gravity.LEFT);
            if (position == getCount() - 2) {
                pageText.setText(CountryLocale.getString(R.string.TXT_PAGE_BACK));
            } else {
                pageText.setText(CountryLocale.getString(R.string.TXT_PAGE_FRONT));
            }
        } else if (position == 2 || position == getCount() - 3) {
            //For page Inside for Inside cover
            pageText.setText(CountryLocale.getString(R.string.TXT_PAGE_INSIDE));
        } else {
            if (position == 0) {
                pageText.setText("");
            } else {
                int pageIndex = position == getCount() - 1 ? position - 2 : position != 0 ? position - 1 : position;
                WDPage curPage = PageViewFactory.instance().validatePage(pageIndex);
                if (curPage != null && curPage.getPageType() == PageType.AddPage) {
                    pageText.setText("");
                } else {
                    pageText.setText(String.format(Locale.getDefault(), "%s %d", CountryLocale.getString(R.string.TXT_PAGE), position - 2));
                }
            }

        }

        pageText.setGravity(Gravity.CENTER);
        pageText.setLayoutParams(layoutParams);
        pageText.setVisibility(View.VISIBLE);

        // The click handler is attached only while the warning icon is visible. Its dialog has no
        // action beyond closing.
        if (holder.designBookWarning.getVisibility() == View.VISIBLE) {
            //only for title click, as the holder.itemText view is large than the warning icon,
            // and it also has the same tag with the warning icon
            pageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    String title = context.getResources().getString(R.string.low_resolution_title);
                    String msg = context.getResources().getString(R.string.low_resolution_message);
                    alert.setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //dismiss for now.
                            }
                        });
                    alert.show();
                }
            });
        }
    }

    /**
     * Pins the page content box at topOffset with the computed size. Even positions align right
     * and odd positions align left, so the two halves of a spread sit next to each other. On the
     * front cover (position 1) it also places the spine content box at spineLeftMargin.
     */
    private void updateContentLayout(PageViewHolder holder, int position) {
        LinearLayout pageView = holder.itemPageView;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pageView.getLayoutParams();
        layoutParams.topMargin = topOffset;

        //set layout params
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        if (position % 2 == 0) {
            layoutParams.gravity = Gravity.RIGHT;
        } else if (position % 2 == 1) {
            layoutParams.gravity = Gravity.LEFT;
        }
        FrameLayout parentView = holder.layoutContent;
        parentView.updateViewLayout(pageView, layoutParams);

        if (position == 1) {
            if (spineEnabled) {
                //for spine content
                LinearLayout pageSpineView = holder.itemPageViewSpine;
                pageSpineView.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pageSpineView.getLayoutParams();
                params.topMargin = topOffset;
                params.leftMargin = spineLeftMargin;

                // set layout params
                params.width = contentWidth;
                params.height = contentHeight;
                params.gravity = Gravity.LEFT;
                parentView.updateViewLayout(pageSpineView, params);
            } else {
                holder.itemPageViewSpine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the tip item. In modes 0 and 3 it shows the tip texts and wires the spine click area
     * to onSpineClicked. In other modes the tip, trash and content layers are all hidden.
     * Landscape hides the first tip and keeps the change-order tip.
     */
    private void updateSpine(PageViewHolder holder) {
        setChildVisibility(holder, false, true, false, false);
        holder.itemPageView.removeAllViews();
        FrameLayout layoutTip = holder.layoutTip;
        FrameLayout layoutTrashBin = holder.layoutTrashBin;
        FrameLayout layoutContent = holder.layoutContent;
        if (getMode() == 0 || getMode() == 3) {
            FrameLayout.LayoutParams paresLayoutTip = (FrameLayout.LayoutParams) layoutTip
                .getLayoutParams();

            paresLayoutTip.leftMargin = (int) (2.0f * horizontalPadding);
            layoutTip.setLayoutParams(paresLayoutTip);

            layoutTip.setVisibility(View.VISIBLE);
            TextView txtTip = holder.txtTip;
            TextView txtTipChangeOrder = holder.txtTipChangeOrder;

            FrameLayout.LayoutParams layoutLayoutTips = (FrameLayout.LayoutParams)holder.llLayoutTip.getLayoutParams();
            LinearLayout.LayoutParams layoutTextTip = (LinearLayout.LayoutParams) txtTip.getLayoutParams();
            LinearLayout.LayoutParams layoutTextChangeTip = (LinearLayout.LayoutParams) txtTipChangeOrder.getLayoutParams();
            if (landScape) {
                layoutTextTip.rightMargin = CommonUtils.getAdaptiveSize((FragmentActivity)context, 15.0f);
                layoutTextChangeTip.rightMargin = CommonUtils.getAdaptiveSize((FragmentActivity)context, 15.0f);
                layoutLayoutTips.rightMargin = CommonUtils.getAdaptiveSize((FragmentActivity)context, 12.0f);
            } else {
                layoutTextTip.rightMargin = CommonUtils.getAdaptiveSize((FragmentActivity)context, 15.0f);
                layoutTextChangeTip.rightMargin = CommonUtils.getAdaptiveSize((FragmentActivity)context, 15.0f);
                layoutLayoutTips.rightMargin = CommonUtils.getAdaptiveSize((FragmentActivity)context, 12.0f);
            }

            boolean isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
            if (!isTablet) {
                // On devices that do not report as tablets, both tips are shrunk to 10 sp, since
                // setTextSize(float) uses sp units.
                txtTip.setTextSize(10.0f);
                txtTipChangeOrder.setTextSize(10.0f);
            }

            if (landScape) {
                txtTip.setVisibility(View.GONE);
                txtTipChangeOrder.setVisibility(View.VISIBLE);
            } else {
                txtTip.setVisibility(View.VISIBLE);
                txtTipChangeOrder.setVisibility(View.VISIBLE);
            }

            layoutTrashBin.setVisibility(View.INVISIBLE);
            layoutContent.setVisibility(View.INVISIBLE);

            // click handler for the spine
            if (spineEnabled) {
                holder.spineClickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.d(logTag, "spine---click");
                        if (listener != null) {
                            listener.onSpineClicked();
                        }
                    }
                });
            } else {
                holder.spineClickArea.setOnClickListener(null);
            }
        } else {
            //Spine
            layoutTip.setVisibility(View.INVISIBLE);
            layoutTrashBin.setVisibility(View.INVISIBLE);
            layoutContent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the last item. In add and delete modes (1 and 2) every layer is hidden. In any other
     * mode the bin takes the page width, follows the column of its position, and is VISIBLE only
     * while showTrashBin has been turned on, otherwise GONE.
     */
    private void updateTrashBin(PageViewHolder holder, int position) {
        holder.itemPageView.removeAllViews();
        setChildVisibility(holder, false, false, true, false);
        FrameLayout layoutTip = holder.layoutTip;
        FrameLayout layoutTrashBin = holder.layoutTrashBin;
        FrameLayout layoutContent = holder.layoutContent;
        if (getMode() == 1 || getMode() == 2) {
            layoutTip.setVisibility(View.INVISIBLE);
            layoutContent.setVisibility(View.INVISIBLE);
            layoutTrashBin.setVisibility(View.INVISIBLE);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutTrashBin.getLayoutParams();
            layoutParams.width = (int) (cellWidth - horizontalPadding * 2.0f);
            if (position % 2 == 0) {
                layoutParams.gravity  = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else if (position % 2 == 1) {
                layoutParams.gravity  = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }
            layoutTrashBin.setLayoutParams(layoutParams);
            layoutTrashBin.setVisibility(showTrashBin ? View.VISIBLE : View.GONE);

            layoutTip.setVisibility(View.INVISIBLE);
            layoutContent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the page view for this position into the item. The spine copy goes first, then the page
     * view is taken from the cache or built, its click and gesture support is enabled, and its
     * background colour and rear-cover badge are set. After that a load message is posted and the
     * warning icon is refreshed.
     */
    private void updatePageView(PageViewHolder holder, int position, int pageIndex) {
        updateSpineView(holder, position, pageIndex);
        LinearLayout pageView = holder.itemPageView;
        pageView.removeAllViews();
        setChildVisibility(holder, true, false, false, false);

        //set the page view.
        //this is responsible for reorder.
        WDPageView childView = getPageView(position, needShowAdd, multiPreview);

        childView.addOnClickSupport();

        //For long clicked.
        childView.addGestureListener(false);

        if (childView.getPageType() == PageType.CoverFrontBack || childView.getPageType() == PageType.CoverRearBack) {
            // Inside-cover pages get a fixed inside-cover colour. Every other page uses its own
            // background colour.
            pageView.setBackgroundColor(context.getResources().getColor(R.color.clr_insidecover));
        } else {
            pageView.setBackgroundColor(childView.getWDPage().getBgColor());
        }

        // show the author avatar badge on the rear cover page
        if (childView.getPageType() == PageType.CoverRear) {
            // The badge loads from the back-cover preference's snipe URL and stays hidden once the
            // badge-clicked preference has been set to true.
            BackCoverConfig conf = DeveloperPreferences.getBackCoverPreference();
            if (conf != null && !TextUtils.isEmpty(conf.getSnipe())
                && !SecurePreferenceManager.instance().getBoolean(BookSpine.getKeyRearCoverBadgeClicked(), false)) {
                ImageLoader.getInstance().displayImage(conf.getSnipe(), holder.ivAddAuthor);
                holder.ivAddAuthor.setVisibility(View.VISIBLE);
            } else {
                holder.ivAddAuthor.setVisibility(View.GONE);
            }
        } else {
            holder.ivAddAuthor.setVisibility(View.GONE);
        }

        TextView pageText = holder.itemText;
        if (childView.getPageType() == PageType.AddPage) {
            //add new page using one icon
            addNewPageIndex = position;
            pageText.setText("");
        } else
        if (childView.getPageType() == PageType.CoverRearBack) {
            pageText.setText(CountryLocale.getString(R.string.TXT_PAGE_INSIDE));
        }
        // A cached view can still be attached to another recycled item, and adding a view that
        // already has a parent throws IllegalStateException, so it is detached first.
        if (childView.getParent() != null) {
            ((ViewGroup)childView.getParent()).removeView(childView);
        }

        pageView.addView(childView);
        pageView.setVisibility(View.VISIBLE);

        // Set the index for loading images.
        try {
            // Posts message 2001 with the position, the page index and the page view so the
            // handler can start loading the page's images. A failed send is only printed.
            this.handler.sendMessage(Message.obtain(this.handler, 2001, position, pageIndex, childView));
        } catch (Exception e){
            e.printStackTrace();
        }
        // Notify pageview the background or shape enclosure source data changed
        childView.refreshBackGroundColorPartially();

        updateWarningIcon(holder, position);
    }

    /**
     * Only the front cover (position 1) with the spine enabled gets this second view. It is built
     * through the addPagePosition sentinel, which yields a copy of page 0 rendered in spine mode.
     */
    private void updateSpineView(PageViewHolder holder, int position, int pageIndex) {
        if (position != 1 || !spineEnabled) {
            return;
        }
        LinearLayout pageView = holder.itemPageViewSpine;
        pageView.removeAllViews();
        setChildVisibility(holder, true, false, false, false);

        //set the page view.
        WDPageView childView = getPageViewWithSpine(addPagePosition, needShowAdd, multiPreview, true);

        childView.addOnClickSupport();
        childView.addGestureListener(false);
        pageView.setBackgroundColor(childView.getWDPage().getBgColor());
        if (childView.getParent() != null) {
            ((ViewGroup)childView.getParent()).removeView(childView);
        }

        pageView.addView(childView);
        pageView.setVisibility(View.VISIBLE);
        // Notify pageview the background or shape enclosure source data changed
        childView.refreshBackGroundColorPartially();

        // Do not display page add/delete icon on spine view
        holder.layoutBg.bringToFront();
        holder.itemText.bringToFront();
    }

    /**
     * Shows the corner icon in modes 1 and 2. Mode 1 shows an add icon that posts message 1003
     * with the position, and mode 2 shows a delete icon that passes the position to onPageDeleted.
     * Inside covers and the add page never get an icon. The position passed on is the adapter
     * position, not the page index.
     */
    private void updateAddButton(PageViewHolder holder, int position, int pageIndex) {
        ImageView addButton = holder.buttonAddOrDeletePage;
        if (getMode() == 0) {
            addButton.setVisibility(View.GONE);
            return;
        }
        WDPageView childView = getPageView(position, needShowAdd, multiPreview);
        // don't display add/delete icon on inside covers and the add page
        if (childView.getPageType() == PageType.CoverFrontBack || childView.getPageType() == PageType.CoverRearBack
            || childView.getPageType() == PageType.AddPage) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            BitmapDrawable drawable = null;
            if (getMode() == 1) {
                addPageDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.wd_icon_addpage);
                drawable = addPageDrawable;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Logger.d(logTag, "add page--->position = " + position);
                        try{
                            handler.sendMessage(Message.obtain(handler, 1003, position, 0));
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            } else if (getMode() == 2) {
                WDPage frontPage = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront();
                LayoutTemplate template = frontPage.getLayoutTemplate();
                if (childView.getPageType() == PageType.CoverRear && template.hasRearCoverId()) {
                    addButton.setVisibility(View.GONE);
                }

                if ((childView.getPageType() == PageType.CoverRear || childView.getPageType() == PageType.CoverFront) && !childView.hasEdit()) {
                    addButton.setVisibility(View.GONE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                }
                deletePageDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.wd_icon_deletepage);
                drawable = deletePageDrawable;
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Logger.d(logTag, "delete page--->position = " + position);

                        if (listener != null) {
                            listener.onPageDeleted(position);
                        }
                    }
                });
            }
            addButton.setImageDrawable(drawable);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) addButton.getLayoutParams();
            layoutParams.width = iconWidth;
            layoutParams.height = iconHeight;
            //get content params
            FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) holder.itemPageView.getLayoutParams();
            // The icon is centred on the page's outer top corner. For a left (even) item with a
            // 400 px cell, a 370 px page and 24 px icons, the left margin is 400 - 370 - 12 = 18
            // plus the tablet padding, and the top margin is topOffset - 12.
            if (position % 2 == 0) {
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.leftMargin = (int)(cellWidth - contentParams.width - iconHalfWidth + tabletPadding);
                layoutParams.topMargin = (int)(contentParams.topMargin - iconHalfHeight);
            } else {
                layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                layoutParams.rightMargin = (int) (cellWidth - contentParams.width - iconHalfWidth) + tabletPadding;
                layoutParams.topMargin = (int)(contentParams.topMargin - iconHalfHeight);
            }
            addButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * The third flag controls the trash-bin layer. The add or delete button is raised to the front
     * on every call, whatever its visibility.
     */
    private void setChildVisibility(PageViewHolder holder, boolean layoutContentShow, boolean layoutTip, boolean template, boolean addButton) {
        holder.layoutContent.setVisibility(layoutContentShow ? View.VISIBLE : View.GONE);
        holder.layoutTip.setVisibility(layoutTip ? View.VISIBLE : View.GONE);
        holder.layoutTrashBin.setVisibility(template ? View.VISIBLE : View.GONE);
        holder.buttonAddOrDeletePage.setVisibility(addButton ? View.VISIBLE : View.GONE);
        holder.buttonAddOrDeletePage.bringToFront();
    }

    @Override
    public void reorderItems(int from, int to) {
        int start = Math.min(from, to);
        int end = Math.max(from, to);
        for (int i = start; i <= end; i++) {
            WDPageView pageView = getPageView(i, needShowAdd, multiPreview);
            if (pageView != null && pageView.getWDPage() != null) {
                pageViewCache.remove(pageView.getWDPage().toString());
            }
        }
        // Sub 1 as the first item is not a page
        from = from - 1;
        to = to - 1;
        Logger.e(logTag, "reorderItems--->from = " + from + ", to = " + to);
        PageViewFactory.instance().movePage(from, to);
        PhotoBookManager.getInstance().broadcastBookEdited();

        try{
            handler.sendMessage(Message.obtain(handler, 1002, 0, 0));
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setHideItem(int hidePosition) {
        // Redraws the grid so the dragged item's slot turns invisible, or visible again when the
        // value no longer matches any position.
        this.hiddenItemIndex = hidePosition;
        notifyDataSetChanged();
    }

    @Override
    public void showTrashBin(boolean show) {
        this.showTrashBin = show;
        notifyDataSetChanged();
    }

    @Override
    public void beginDrag() {
        // Must be paired with endDrag. Until then every getView inflates a new item.
        this.dragging = true;

        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            Logger.e(logTag, "mergeItems--->photoBook==null!");
        }
    }

    @Override
    public void endDrag() {
        this.dragging = false;
    }

    //Called when the parent view update the width.
    public void setCellWidth(float cellWidth) {
        Logger.e(logTag, "setCellWidth--->width = " + cellWidth);
        this.cellWidth = cellWidth;
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
            // remove the extra tablet padding
            this.cellWidth = this.cellWidth - tabletPadding;
        }
        initSizeValues();
    }


    @Override
    public int getPageViewWidth() {
        return pageViewWidth;
    }

    //Add new page methods
    public int getIndexOfAddNewPage() {
        if (!isPageCountOddNumber()) {
            addNewPageIndex = -2;
        }

        return addNewPageIndex;
    }

    /**
     * Any exception, including the one thrown when no book is open, gives false.
     */
    protected boolean isPageCountOddNumber() {
        boolean result = false;
        try {
            result = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() % 2 == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes effect on the next full rebuild of each item, which getView triggers when the holder's
     * stored orientation differs, and on the icon size at the next initSizeValues.
     */
    public void setLandScape(boolean landScape) {
        this.landScape = landScape;
    }

    private WDPageView getPageView(int position, boolean needShowAdd, boolean multiPreview) {
        return getPageViewWithSpine(position, needShowAdd, multiPreview, false);
    }

    /**
     * Finds or builds the page view for an adapter position. The page is resolved through
     * PageViewFactory and used as the cache key. On a miss, a view is built with a listener that
     * re-runs the raster-colour and warning checks once the page finishes loading. The new view is
     * cached under its page's toString(), and for real positions the pages list is updated too.
     * The sentinel addPagePosition builds from a copy of page 0 in spine mode and is cached under
     * that copy's key.
     */
    private WDPageView getPageViewWithSpine(int position, boolean needShowAdd, boolean multiPreview, boolean isSpine) {
        int pageIndex = position == getCount() - 1 ? position - 2 : position != 0 ? position - 1 : position;
        WDPage page;
        if (position == addPagePosition) {
            pageIndex = position % addPagePosition;
            page = PageViewFactory.instance().validatePage(pageIndex).copy();
        } else {
            page = PageViewFactory.instance().validatePage(pageIndex);
        }
        WDPageView pageView = null;
        if (pageViewCache != null && pageViewCache.size() > 0) {
            try {
                SoftReference<WDPageView> reference = pageViewCache.get(page.toString());
                pageView = reference != null ? reference.get() : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pageView == null) {
            Logger.d("WREN-3644", "getView--->getPageViewByIndex New, " + position);
            WDPageView.ImageLoadingListener listener = new WDPageView.ImageLoadingListener() {
                @Override
                public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot) {
                }

                @Override
                public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot) {
                }

                @Override
                public void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot) {
                }

                // The view is found again by climbing two parents to the item, so the warning is
                // only updated while the view is still attached to an item.
                @Override
                public void onPageLoadingComplete(WDPageView pageView) {
                    //complete loading, then update the warning icon again
                    if (pageView.getWDPage() != null
                        && (pageView.getWDPage().shouldDetectColorForRaster() || pageView.getWDPage().isSomeSlotOverlap())
                        && !pageView.getWDPage().hasOverlappedRasterColor()) {
                        WDPageView.getProperRasterColorForCoverPage(pageView, pageView.getWDPage());
                    }
                    if (pageView.hasLowResolutionPhotoSlot()) {
                        ViewGroup pageViewContainer = (ViewGroup)pageView.getParent();
                        if (pageViewContainer != null) {
                            ViewGroup layoutContent = (ViewGroup)pageViewContainer.getParent();
                            if (layoutContent != null && layoutContent.findViewById(R.id.design_book_warning) != null) {
                                ImageView warningButton = (ImageView)layoutContent.findViewById(R.id.design_book_warning);
                                bindWarningIcon(pageView, warningButton);
                            }
                        }
                    }
                }
            };
            WDPageView.DisplayOptions options = new WDPageView.DisplayOptions();
            // The add overlay option takes the multiPreview flag, and multi-preview mode is always
            // on for this grid.
            options.setNeedShowAdd(multiPreview);
            options.setMultiPreviewMode(true);
            if (isSpine) {
                options.setSpineView(true);
                pageView = (WDPageView) PageViewFactory.instance().getViewByIndex(context, page, pageViewWidth, pageViewHeight, listener, options);
            } else {
                pageView = (WDPageView)PageViewFactory.instance().getViewByIndex(context, pageIndex, pageViewWidth, pageViewHeight, listener, options);
            }
            //active the page view for click event
            pageView.addOnClickSupport();
            pageView.addGestureListener(false);
            // The last call sets touch from needShowAdd, so the final state follows that flag.
            if (mode != 0) {
                pageView.enableTouch(false);
            } else {
                pageView.enableTouch(true);
            }
            pageView.enableTouch(needShowAdd);

            // add page view to the cache.
            WDPage p = pageView.getWDPage();
            if (position == addPagePosition) {
                pageViewCache.put(page.toString(), new SoftReference<WDPageView>(pageView));
            } else {
                this.pages.set(position, new SoftReference<WDPage>(p));
                pageViewCache.put(p.toString(), new SoftReference<WDPageView>(pageView));
            }
        }
        return pageView;
    }

    /**
     * Shows the low-resolution icon, except for social books whose page fails isSocialVisible. It
     * places the icon under the page at the right edge: for an even page index it is inset by the
     * two horizontal paddings, for an odd one it sits at the item's edge. Tapping it opens a
     * dialog that only closes.
     */
    private void bindWarningIcon(WDPageView pageView, ImageView warningButton) {
        pageView.getWDPage();
        //Do extra check.
        if (isSocialBook() && !isSocialVisible(pageView)) {
            warningButton.setVisibility(View.GONE);
        } else {
            warningButton.setVisibility(View.VISIBLE);
        }
        if ((pageView.getPageIndex() + 1) % 2 == 1) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)warningButton.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.topMargin = (int) (topOffset + pageViewWidth * DimensionHelper.getInstance().getCurrentBookPageRatio()) + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            layoutParams.rightMargin = (int)(horizontalPadding * 2);
            warningButton.setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)warningButton.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.topMargin = (int)(topOffset + pageViewWidth * DimensionHelper.getInstance().getCurrentBookPageRatio()) + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            layoutParams.rightMargin = 0;
            warningButton.setLayoutParams(layoutParams);
        }

        warningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View warning) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                String title = context.getResources().getString(R.string.low_resolution_title);
                String msg = context.getResources().getString(R.string.low_resolution_message);
                alert.setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //dismiss for now.
                        }
                    });
                alert.show();
            }
        });
    }

    /**
     * False for a missing page, a page with no photo or caption, a social-mode inner page, and, in
     * a social book, every cover, inside-cover and add-page type. So in a social book the warning
     * can only appear on inner pages with content that are not in social mode.
     */
    private boolean isSocialVisible(WDPageView pageView) {
        WDPage page = pageView.getWDPage();

        if (page == null) {
            return false;
        }

        //to check the page is valid.
        if (!page.hasPhotoOrCaptionAdded()) {
            return false;
        }

        if (page.getPageType() == PageType.Page && page.isSocialMode()) {
            return false;
        }
        if (page.getPageType() == PageType.CoverFront && isSocialBook()) {
            return false;
        }

        if (page.getPageType() == PageType.CoverRear && isSocialBook()) {
            return false;
        }

        if (page.getPageType() == PageType.CoverFrontBack && isSocialBook()) {
            return false;
        }

        if (page.getPageType() == PageType.CoverRearBack && isSocialBook()) {
            return false;
        }

        if (page.getPageType() == PageType.AddPage && isSocialBook()) {
            return false;
        }

        return true;
    }
    //add getter and setter for mode.
    public int getMode() {
        return mode;
    }

    /**
     * Cached views keep the touch and add flags they were built with, so the cache is cleared and
     * the flags are recomputed whenever the mode changes.
     */
    public void setMode(int mode) {
        this.mode = mode;

        //clear the cache.
        clearCache();
        // init pageview flags
        initPageViewFlags();
    }

    public boolean isNormalMode() {
        return mode == 0;
    }

    public void clearCache() {
        //clear cache
        if (pageViewCache != null) {
            pageViewCache.evictAll();
        }
    }

    private void setPageRect(RectF rect) {
        this.pageRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void mergeItems(int from, int to) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            Logger.e(logTag, "mergeItems--->photoBook==null!");
            return;
        }

        if (book.isSelfServiceBook()) {
            Logger.e(logTag, "mergeItems--->photoBook isSelfServiceBook!");
            return ;
        }
        //The first item is not a page, so need to remove the offset here
        final int fromIndex = from - 1;
        final int toIndex = to - 1;
        Logger.d(logTag, "mergeItems--->from = " + fromIndex + ", to = " + toIndex);
        WDPage targetPage = book.getPage(toIndex);
        WDPage fromPage = book.getPage(fromIndex);
        LayoutTemplate targetTemplate = targetPage.getLayoutTemplate();
        LayoutTemplate fromTemplate = fromPage.getLayoutTemplate();
        boolean isSocialMerge = targetTemplate.isSocialTemplate() || fromTemplate.isSocialTemplate();

        if (isSocialMerge) {
            //show confirm dialog
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(CountryLocale.getString(R.string.TXT_MERGE_PAGES))
                .setMessage(CountryLocale.getString(R.string.TXT_MSG_MERGE_PAGES))
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mergePages(fromIndex, toIndex);
                    }
                })
                .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            alert.show();
        } else {
            mergePages(fromIndex, toIndex);
        }
    }

    /**
     * merge photo from fromPage to targetPage
     * @param from
     * @param to
     */
    private void mergePages(int from, int to) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            Logger.e(logTag, "mergeItems--->photoBook==null!");
            return ;
        }
        Logger.d(logTag, "mergeItems--->from = " + from + ", to = " + to);
        WDPage targetPage = book.getPage(to);
        WDPage fromPage = book.getPage(from);
        LayoutTemplate targetTemplate = targetPage.getLayoutTemplate();
        LayoutTemplate fromTemplate = fromPage.getLayoutTemplate();

        if (targetPage.getPageType() != PageType.CoverFront
            && targetPage.getPageType() != PageType.CoverRear) {
            boolean isSocialMerge = targetTemplate.isSocialTemplate() || fromTemplate.isSocialTemplate();

            //get the merge template result.
            TemplateMatcher matcher = new TemplateMatcher();
            TemplateMatcher.TemplateMatchResult mergeResult = matcher.getTemplateResult_mergePage(fromPage, targetPage);
            if (mergeResult != null) {
                LayoutTemplate newTemplate = mergeResult.getLayoutTemplate();
                // A match result without a template stops the merge before any page is removed.
                if (newTemplate == null) {
                    Logger.e(logTag, "changeLayoutByRemoveImage--->newTemplate==null");
                    return ;
                }
                Logger.d(logTag, "changeLayoutByRemoveImage--->old template = " + targetTemplate.getTemplateUID() + ", new template = " + newTemplate.getTemplateUID());
                matcher.applyMatchResultForMerge();
            }

            // Caption variants of the layout are switched to their plain forms and the captions
            // are removed, so the merged social page keeps photos only.
            if (isSocialMerge && targetPage.getPhotoSlotList() != null && targetPage.getPhotoSlotList().size() > 1) {
                //drop the caption layouts.
                if (targetPage.getLayout() == LayoutMode.ModeDefaultCP) {
                    targetPage.setLayout(LayoutMode.ModeDefault);
                } else if (targetPage.getLayout() == LayoutMode.ModeEnlargeCP) {
                    targetPage.setLayout(LayoutMode.ModeEnlarge);
                }

                targetPage.removeCaptions();
            }

            //remove the page.
            book.removePage(fromPage);
            if (listener != null) {
                listener.onPageMerged(from, to, PageType.Page);
            }

            targetPage.doSave();
            PhotoBookUndoManager.INSTANCE.bookHasChanged(to);
            return;
        }

        // cover pages
        ArrayList<PhotoSlot> targetSlots = targetTemplate.getLayoutTemplatePhotoSlots(targetPage.getLayout());
        String coverSlotString = null;
        // a text-only cover takes the slot of the default cover layout
        if (targetTemplate.isTextOnlyTemplate()) {
            // A text-only cover has no photo slot, so the first slot name of the default front or
            // back cover layout in enlarge mode is used for the book's shape.
            if (targetPage.getPageType() == PageType.CoverFront) {
                coverSlotString = LayoutTemplateManager.getInstance().getDefaultFrontCoverLayout(book.isSquare())
                    .getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeEnlarge).get(0).name;
            } else if (targetPage.getPageType() == PageType.CoverRear) {
                coverSlotString = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout(book.isSquare())
                    .getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeEnlarge).get(0).name;
            }
        } else if (targetSlots != null && targetSlots.size() > 0){
            //don't change anything.
        } else {
            try{
                String info = String.format(Locale.getDefault(), "index:old=%d,new=%d, template:old=%s,drag=%s, layoutmode:page=%s,drag=%s", from, to,
                    targetTemplate.getTemplateUID(), fromTemplate.getTemplateUID(), targetPage.getLayout(), fromPage.getLayout());

                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Merge pages", "doMergePages--->photoSlots null!", info + ", book=" + book.getUUID() + ", " + Preference.getInstallID(), 1L);
            } catch (Exception e){
                e.printStackTrace();
            }

            return;
        }

        // Only the first photo of the dragged page is carried over. Its edit info is cleared and
        // then rebuilt for the target slot from the selected photo's item ID and image size.
        if (fromPage.getAllPhotos().size() > 0) {
            WDPhoto photo = fromPage.getAllPhotos().get(0);

            if (targetSlots != null && targetSlots.size() > 0 || TextUtils.isEmpty(coverSlotString)) {
                photo.setSlotIndex(targetSlots.get(0).name);
            } else {
                //should use text only.
                photo.setSlotIndex(coverSlotString);
            }
            photo.clearEditInfo();
            targetPage.addPhoto(photo);
            if (photo != null && photo.getSelectedPhoto() != null) {
                PhotoEditHelperBase.BitmapObject bitmapObject = new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(),
                    photo.getSelectedPhoto().getImageWidth(),photo.getSelectedPhoto().getImageHeight());
                targetPage.initEditInfo(photo.getSlotName(), photo, bitmapObject);
            }
        }
        // The dragged page is removed even when it had no photos, so merging an empty page onto a
        // cover just deletes it.
        book.removePage(fromPage);
        targetPage.doSave();

        if (listener != null) {
            listener.onPageMerged(from, to, targetPage.getPageType());
        }
    }

    /**
     * onPageDeleted gets the adapter position of the tapped item. onPageMerged gets page indices,
     * already reduced by 1, plus the resulting page type: Page for inner merges, the target's type
     * for covers.
     */
    public interface PageActionListener {
        void onPageDeleted(int currentIndex);

        void onPageMerged(int fromIndex, int toIndex, PageType pageType);

        void onSpineClicked();
    }

    //adapter cache holder
    private static class PageViewHolder {
        FrameLayout layoutTip;
        LinearLayout llLayoutTip;
        LinearLayout spineClickArea;
        FrameLayout layoutTrashBin;
        FrameLayout layoutContent;
        LinearLayout itemPageView;
        LinearLayout itemPageViewSpine;
        TextView itemText;
        AutofitTextView txtTip;
        AutofitTextView txtTipChangeOrder;
        ImageView imageTrashBin;
        TextView itemTrashBinText;
        ImageView layoutBg;

        ImageView designBookWarning;
        ImageView buttonAddOrDeletePage;
        ImageView ivAddAuthor;


        /**
         * Orientation of the item's last full rebuild. getView compares it with landScape to
         * decide whether a recycled item needs to be laid out again.
         */
        boolean lastLandScape = false;

    }
}

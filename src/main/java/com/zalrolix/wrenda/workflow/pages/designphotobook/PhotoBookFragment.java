/*
 * Shows a photo book as two-page spreads. At rest the pages are live page views in a real-view
 * layer; while a page turns, a curl animation draws bitmaps of up to six neighbouring page views.
 * Spread m_PB_curIndex runs from 0, the front cover on the right side only, to m_PB_count, the
 * rear cover on the left side only, and spread s shows page views 2s-1 and 2s. layoutPages sizes
 * the pages from the root size, orientation and menu height, then recaptures the curl bitmaps.
 * PageTouchHandler turns touches into taps, double taps, long presses or drags, and forwards drags
 * to the curl view, whose listener moves the index and rebuilds the real views.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimator;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.BookSpine;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PageAdder;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesSheet;
import com.zalrolix.wrenda.workflow.pages.changelayout.LayoutPageProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.QuantityDialogFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPageListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.preview.WDPhotoBookPreviewActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.social.SelectMetadataActivity;
import com.zalrolix.wrendait.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the layout, background-colour and quantity callbacks, so those menus and dialogs can
 * act on the selected page or on the whole book. The spread indices and the six curl slots below
 * are shared by the real-view layer, the curl view's callbacks and the layout code.
 */
public class PhotoBookFragment extends BaseDesignPhotoBookFragment implements WDLayoutMenuTabView.LayoutChangedListener,
        WDBackgroundColorAndPatternMenuView.BackgroundColorSelectedListener, QuantityDialogFragment.QuantityListener {
    public static final String LOG_TAG = PhotoBookFragment.class.getSimpleName();
    /**
     * Fraction of the root width kept free on each side of the book: 0.15 on PHONE_1x2 devices and
     * 0.1 otherwise, fixed when the class loads. In portrait, a 1000 px root on such a phone gets
     * 150 px margins and a 700 px page. In landscape the value is only a lower bound on the side
     * margin.
     */
    private static final float EDGE_MARGIN_RATIO = CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.DeviceType.PHONE_1x2 ? 0.15f : 0.1f;
    /**
     * Both timeouts are read once. PageTouchHandler posts its long-press message after
     * LONG_PRESS_TIMEOUT and its single-tap message after DOUBLE_TAP_TIMEOUT. DOUBLE_TAP_TIMEOUT
     * is also the upper bound for the gap in a double tap.
     */
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Page size from the last landscape layout. While these two and last_PB_width/last_PB_height
     * are all zero, layoutPages takes the orientation from the root's aspect ratio instead of the
     * landscape field.
     */
    float landscapePageWidth;
    float landscapePageHeight;
    /**
     * Root view size, read again at the start of every layoutPages pass.
     */
    float rootWidth;
    float rootHeight;
    /**
     * Portrait height of the magnifier layer, which is the gap between the top of the menu and the
     * bottom of the page.
     */
    int magnifierLayerHeight;
    private View rootView;
    private WDDesignPhotoBookActivity bookActivity;
    boolean landscape;
    /**
     * Album and source last chosen. They are passed to the layout picker and updated from its
     * result.
     */
    private Album latestAlbum;
    private Source latestSource;
    /**
     * Last background fill chosen in the colour menu. It is also stored on the book and passed to
     * every fragment.
     */
    private BackgroundFill backgroundFill;
    /**
     * resetActionBarHeight sets both to zero. actionBarOffset still appears in the vertical
     * centring formulas of layoutPages.
     */
    private int actionBarHeight;
    private int actionBarOffset;
    private CurlView curlView;
    /**
     * Page view that menu actions, layout changes and activity results apply to. Clicks set it,
     * and so does initRealView, to the cover page, when it builds a cover spread.
     */
    private WDPageView selectedPageView;
    /**
     * A second view of the front cover, built with spine display options and shown in spineLayout
     * on spread 0.
     */
    private WDPageView spinePageView;
    /**
     * One soft reference per page view index, sized to PageViewFactory's page count each time the
     * cache is reset. Views can therefore be reclaimed, and loadPageView rebuilds them on demand.
     */
    private SoftReference<View>[] pageViewCache;
    private LinearLayout realViewLayer;
    /**
     * The page layouts hold the real page views. leftPageView and rightPageView point at those
     * views after initRealView and are null on the side a cover spread leaves empty.
     */
    private LinearLayout leftPageLayout;
    private LinearLayout rightPageLayout;
    private WDPageView leftPageView;
    private WDPageView rightPageView;
    private PageViewFactory pageViewFactory;
    private LinearLayout spineLayout;
    private ImageView coverBgView;
    private ImageView leftPageBg;
    private ImageView rightPageBg;
    private TextView leftPageText;
    private TextView rightPageText;
    private ImageView leftWarningIcon;
    private ImageView rightWarningIcon;
    private RelativeLayout buttonLayer;
    private LinearLayout magnifierLayer;
    private Button magnifierButton;
    private LinearLayout blankLayer;
    /**
     * Page geometry in pixels from the last layoutPages pass: the side margins, the distance from
     * the root's bottom to the page's bottom, and the width and height of one page.
     */
    float m_PB_left_margin;
    float m_PB_right_margin;
    float m_PB_bottom_offset;
    float m_PB_width;
    float m_PB_height;
    /**
     * Portrait page size. It is used as the render size when viewMode is 1 in portrait.
     */
    float last_PB_width;
    float last_PB_height;
    /**
     * 1 reduces the options menu to a single Done item and makes home leave that mode. 0 is the
     * normal editing menu.
     */
    private int optionsMenuMode = 0;
    /**
     * Which page of the spread is in view: 1 the left page, 2 the right page, 0 both. The
     * landscape layout always sets 0, and the portrait layout turns 0 into 1 or 2 from isLeftPage.
     */
    private int pageAlignment = 2;
    /**
     * Only the value 1 is tested. In portrait it keeps the real layer visible and renders pages at
     * the last portrait size.
     */
    private int viewMode = 0;
    /**
     * With 1, touches go to dispatchPageTouch and drags are forwarded to the curl view. With 0,
     * the landscape layout shifts the book half a page so the selected page moves toward the
     * centre.
     */
    private int touchMode = 1;
    /**
     * Set from the last touched page or the last slide direction. The portrait alignment follows
     * it.
     */
    private boolean isLeftPage = false;
    private RectF pageBounds = new RectF();
    /**
     * Tells the curl view how many curl pages exist, 2 on a cover spread and 4 otherwise, and
     * fills them from curlPageBitmaps.
     */
    private CurlPageSource pageProvider = new CurlPageSource();
    /**
     * Six slots around spread s, with right view r = 2s. Slots 0 and 1 hold the previous spread
     * (r-3 and r-2), slots 2 and 3 the current one (r-1 and r), and slots 4 and 5 the next one
     * (r+1 and r+2). Each bitmap is captured from the view in the same slot.
     */
    private View[] curlPageViews = new View[6];
    private Bitmap[] curlPageBitmaps = new Bitmap[6];
    /**
     * Size handed to page views and to bitmap captures. It is copied from m_PB_width and
     * m_PB_height at the end of each layoutPages pass and is 0 before the first pass.
     */
    private int renderWidth = 0;
    private int renderHeight = 0;
    /**
     * m_PB_count is the page count divided by 2, which is the rear cover's spread index; 24 views
     * give 12. m_PB_curIndex is the spread shown. m_PB_lastIndex is the spread before the last
     * turn, and onCurlPageChanged compares it with the current one to detect arriving at or
     * leaving a cover.
     */
    private int m_PB_count = 0;
    private int m_PB_curIndex = 0;
    private int m_PB_lastIndex = 0;
    /**
     * Menu views before and after the last switch. isMenuChanged compares the current one with
     * commonMenuView.
     */
    WDMenuViewBase previousMenuView = null;
    WDMenuViewBase currentMenuView = null;
    /**
     * Set when the orientation flips. The next layoutPages pass rebuilds the real views once and
     * then clears it.
     */
    boolean mIsNeedRefreshPageRealView = true;
    /**
     * When false, PageTouchHandler ignores every touch. It is cleared while a slide animation
     * runs.
     */
    boolean mEnablePageTouch = true;
    /**
     * When false, a down event uncovers the curl view and taps are not turned into page clicks.
     */
    boolean mEnableSinglePageClick = true;
    /**
     * True until the first layoutPages pass, which posts the first jump to spread 0 or spread 1.
     */
    private boolean isFirstLaunch = true;
    /**
     * While true, setArrowsVisible keeps the page background images invisible.
     */
    private boolean mIsDisableClick = true;
    private boolean mIsJumpFromShoppingCartFlag = false;
    private boolean mIsJumpFromSelectSameCoverFlag = false;
    /**
     * Items handed to ContextMenuBuilder for the context menu. Clicks and long presses on the rear
     * cover clear the list.
     */
    private List<BookSpine.MenuAction> menuItems = new ArrayList<>();
    /**
     * When true, onCurlPageChanged finishes the turn without the half-page cover slide.
     */
    boolean skipTurnPageAnim = false;
    /**
     * Set by flipToFront before it slides off the rear cover. The next landscape layout skips the
     * cover-centring shift once and clears the flag.
     */
    boolean ifBackFromFront = false;
    /**
     * Spread last loaded into the curl slots, so loadCurlViews can tell when the book has moved to
     * another spread.
     */
    private int loadedIndex = 0;
    /**
     * True only while a rebuild runs, so loadPageView calls refresh() on cached views instead of
     * rescaling them.
     */
    private boolean isRefreshing = false;
    /**
     * True from a flip request until its delayed apply runs. It stops the first-launch jump from
     * overriding the request.
     */
    private boolean isNavigating = false;
    /**
     * Built once in scheduleTutorial and posted again every 50 ms until the tutorial can be
     * placed.
     */
    private Runnable showTutorialRunnable = null;
    /**
     * Listener of the slide that is running. onLayoutMessage fires it and then clears it.
     */
    private AnimationListener turnPageListener = null;
    /**
     * Holds the fragment weakly. It runs the tutorial polling and supplies the message built at
     * the end of a slide.
     */
    private final FragmentHandler uiHandler = new FragmentHandler(this);
    /**
     * True while a slide runs. animatePageScroll ignores new slides until it is cleared.
     */
    boolean bIsAnimation = false;
    /**
     * Direction of the last half-page slide: 0 after a slide right (fraction > 0), 1 after a slide left,
     * -1 after a landscape layout reset. A repeated slide in the same direction is skipped.
     */
    int bIsLeftScroll = 1;
    /**
     * Reused by updateLayout. layoutPages reads only isTopAligned and currentMenuHeight from it.
     */
    private LayoutState layoutState = new LayoutState();
    boolean bUpdateLayoutAfterMenuSwitch = false;
    /**
     * Total height of the common menu, cached by layoutPages while it is still 0 or less.
     */
    int menuHeight = 0;
    /**
     * Menu heights before and after the last switch. getMenuHeightDelta returns previous minus
     * current.
     */
    int previousMenuHeight = 0;
    int currentMenuHeight = 0;
    private MenuState menuState = new MenuState();
    /**
     * Whether the next arrival at a cover slides the layer half a page. initPageToIndex,
     * notifyFlipToPageByIndex and onCurlPageChanged all set it.
     */
    private boolean shouldAnimate = true;

    /**
     * Returns the layout that holds the right page.
     */
    public LinearLayout getPageRight() {
        return this.rightPageLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean isLandscape;
        // The real views are rebuilt only when the orientation actually flips.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug(LOG_TAG, "onConfigurationChanged--->Landscape!");
            isLandscape = true;
        } else {
            Logger.debug(LOG_TAG, "onConfigurationChanged--->portrait!");
            isLandscape = false;
        }
        if (isLandscape != this.landscape) {
            this.mIsNeedRefreshPageRealView = true;
        }
        this.landscape = isLandscape;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * bookActivity is set only when the host is a WDDesignPhotoBookActivity; otherwise it stays
     * null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WDDesignPhotoBookActivity) {
            this.bookActivity = (WDDesignPhotoBookActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares an options menu, zeroes the action bar offsets and keeps the PageViewFactory
        // singleton, all before the superclass's onCreate runs.
        setHasOptionsMenu(true);
        resetActionBarHeight();
        this.pageViewFactory = PageViewFactory.instance();
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the desk and wires the warning icons, the page touch handlers, the magnifier and
     * the curl view, then chooses the starting spread. Any exception is reported and swallowed, so
     * the method returns whatever rootView holds at that point, which is null if inflation itself
     * failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            this.rootView = inflater.inflate(R.layout.wd_photobook_fragment, container, false);
            ((DeskRootView) this.rootView).setSizeChangedObserver(new RootSizeObserver());
            // Marks long presses on the root as handled, so the framework does not go on to open
            // the registered context menu for them.
            this.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            this.blankLayer = (LinearLayout) this.rootView.findViewById(R.id.layer_blank);
            this.realViewLayer = (LinearLayout) this.rootView.findViewById(R.id.layer_real_view);
            this.spineLayout = (LinearLayout) this.rootView.findViewById(R.id.layout_spine);
            this.coverBgView = (ImageView) this.rootView.findViewById(R.id.cover_bg);
            this.leftPageBg = (ImageView) this.rootView.findViewById(R.id.bg_page_left);
            this.rightPageBg = (ImageView) this.rootView.findViewById(R.id.bg_page_right);
            this.leftPageText = (TextView) this.rootView.findViewById(R.id.txt_page_left);
            this.rightPageText = (TextView) this.rootView.findViewById(R.id.txt_page_right);
            // One listener serves both warning icons. It explains low resolution in a dialog whose
            // OK button only dismisses it.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotoBookFragment.this.getContext());
                    String titleText = PhotoBookFragment.this.getContext().getResources().getString(R.string.low_resolution_title);
                    String messageText = PhotoBookFragment.this.getContext().getResources().getString(R.string.low_resolution_message);
                    builder.setTitle(titleText).setMessage(messageText).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                }
            };
            this.leftWarningIcon = (ImageView) this.rootView.findViewById(R.id.left_warning);
            this.rightWarningIcon = (ImageView) this.rootView.findViewById(R.id.right_warning);
            this.leftWarningIcon.setOnClickListener(onClickListener);
            this.rightWarningIcon.setOnClickListener(onClickListener);
            // Start at rest: the blank layer covers the curl view and the real layer is visible.
            setCurlViewHidden(true);
            setRealViewHidden(false);
            this.leftPageLayout = (LinearLayout) this.rootView.findViewById(R.id.page_left);
            // Each side gets its own PageTouchHandler, so tap and long-press timing is tracked
            // separately for each page.
            this.leftPageLayout.setOnTouchListener(new PageTouchHandler());
            this.rightPageLayout = (LinearLayout) this.rootView.findViewById(R.id.page_right);
            this.rightPageLayout.setOnTouchListener(new PageTouchHandler());
            this.curlView = (CurlView) this.rootView.findViewById(R.id.curl);
            // curlView is assigned just above, so resetPages and setIndexOfBook also reach it.
            // Here the cache is sized and the index is set to 0.
            resetPages();
            // When opened to choose the same cover, the fragment stays on spread 0. Otherwise it
            // opens on spread 1, the inside cover and page 1, and records that as the last spread.
            this.mIsJumpFromSelectSameCoverFlag = getActivity().getIntent().getIntExtra("jumpfromselectsamecover", 0) > 0;
            if (!this.mIsJumpFromSelectSameCoverFlag) {
                setIndexOfBook(1);
                this.m_PB_lastIndex = 1;
            }
            setupCurlView(this.rootView);
            // For this one title update, mIsDisableClick is true unless this is the first launch,
            // which keeps the page backgrounds invisible. It is cleared right after.
            this.mIsDisableClick = !this.isFirstLaunch;
            updatePageTitles(this.m_PB_curIndex);
            this.mIsDisableClick = false;
            this.buttonLayer = (RelativeLayout) this.rootView.findViewById(R.id.layer_buttons);
            this.buttonLayer.setVisibility(View.GONE);
            this.magnifierLayer = (LinearLayout) this.rootView.findViewById(R.id.layer_magnifer);
            this.magnifierButton = (Button) this.rootView.findViewById(R.id.button_magnifer);
            // The magnifier shows the whole book in the preview.
            this.magnifierButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), WDPhotoBookPreviewActivity.class);
                    intent.putExtra("uuid", PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID());
                    startActivity(intent);
                }
            });
            // Makes rootView an anchor for the context menu. onDestroy unregisters it.
            registerForContextMenu(this.rootView);
            if (((WDDesignPhotoBookActivity) getActivity()).isNeedShowBack()) {
                ((WDDesignPhotoBookActivity) getActivity()).showHomeAsUp();
            }
            enablePageTouchable(true);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
            e.printStackTrace();
        }
        return this.rootView;
    }

    /**
     * The quantity dialog always appends pages at the end. customArgument is not used.
     */
    @Override
    public void setItemQuantity(int quantity, int customArgument) {
        addPages(PageAdder.PagePosition.END, -1, quantity, null, null);
    }

    /**
     * Adds quantity pages at pagePosition, optionally filled with addedPhotoIds, and removes
     * removedPhotoIds from the new pages. It then rebuilds every view and jumps to the spread that
     * holds the first new page. A negative quantity is logged and ignored; zero still causes the
     * rebuild.
     */
    private void addPages(PageAdder.PagePosition pagePosition, int index, int quantity, ArrayList<String> addedPhotoIds, ArrayList<String> removedPhotoIds) {
        boolean fromRearCover;
        boolean fromFrontCover;
        if (quantity < 0) {
            Logger.error(LOG_TAG, "setItemQuantity--->quantity < 0!");
            return;
        }
        // Listeners hear about the edit before the book changes.
        PhotoBookManager.getInstance().broadcastBookEdited();
        // In landscape the spread may be on a cover and slid half a page. These flags record which
        // slide to reverse after relayout: fromRearCover slides left from the rear cover, fromFrontCover slides right from
        // the front cover.
        if (!this.landscape) {
            fromRearCover = false;
            fromFrontCover = false;
        } else if (this.m_PB_lastIndex == 0) {
            fromFrontCover = true;
            fromRearCover = false;
        } else if (this.m_PB_lastIndex == this.m_PB_count) {
            this.m_PB_lastIndex = 0;
            fromFrontCover = false;
            fromRearCover = true;
        } else {
            fromRearCover = false;
            fromFrontCover = false;
        }
        // With no photo ids the three-argument overload is used; otherwise the ids are passed on
        // to the book.
        if (addedPhotoIds == null || addedPhotoIds.isEmpty()) {
            PhotoBookManager.getInstance().getCurrentPhotoBook().addPages(pagePosition, index, quantity);
        } else {
            PhotoBookManager.getInstance().getCurrentPhotoBook().addPages(pagePosition, index, quantity, addedPhotoIds);
        }
        // Index of the first inserted page view, used to find the spread to jump to. The +2 skips
        // the two leading cover-side views. For example, with 20 internal pages before the
        // insertion and END, it is 22. BEGIN starts at 2, and AFTER index starts at index+2.
        int firstAddedPageIndex = PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount() - quantity + 2;
        if (pagePosition == PageAdder.PagePosition.BEGIN) {
            firstAddedPageIndex = 2;
        } else if (pagePosition == PageAdder.PagePosition.AFTER) {
            firstAddedPageIndex = index + 2;
        }
        // Photos named in removedPhotoIds are removed from every newly added page, quantity pages starting at
        // firstAddedPageIndex.
        if (removedPhotoIds != null && removedPhotoIds.size() > 0) {
            for (String photoId : removedPhotoIds) {
                for (int pageOffset = 0; pageOffset < quantity; pageOffset++) {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(firstAddedPageIndex + pageOffset).removePhoto(photoId);
                }
            }
        }
        if (firstAddedPageIndex >= 0) {
            // resetPages drops every cached view and resets the count, because the page indices
            // after the insertion point have shifted.
            resetPages();
            setCountOfBook(PageViewFactory.instance().getPageCount() / 2);
            // Spread of the first new view: 22 gives spread 11 (views 21 and 22), while an odd 23
            // moves on to spread 12, where 23 is the left page.
            int spreadIndex = firstAddedPageIndex / 2;
            setIndexOfBook(spreadIndex);
            if ((firstAddedPageIndex % 2) == 1) {
                setIndexOfBook(spreadIndex + 1);
            }
            // Titles, real views and curl slots are rebuilt for the new spread.
            updatePageTitles(this.m_PB_curIndex);
            initPageToIndex(this.m_PB_curIndex);
            // The slide runs on a later pass of the main loop, after the relayout. A quarter of
            // the two-page-wide layer is half a page, for example 400 px for 800 px pages.
            if (this.landscape) {
                final boolean scrollLeft = fromRearCover;
                final boolean scrollRight = fromFrontCover;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollLeft) {
                            PhotoBookFragment.this.scrollPage(-0.25f);
                        } else if (scrollRight) {
                            PhotoBookFragment.this.scrollPage(0.25f);
                        }
                    }
                });
            }
        }
    }

    /**
     * oldIndex is not used. With no page view, the first side of the spread that exists is
     * refreshed.
     */
    @Override
    public void doUpdateAfterEnlargeShrink(WDPageView pageView, int oldIndex) {
        PhotoBookManager.getInstance().broadcastBookEdited();
        if (pageView == null) {
            notifyDataUpdated();
        } else {
            pageView.notifyPhotoBookUpdated();
        }
    }

    /**
     * Sets isLeftPage for the touched view and hands it the event. The rear cover shows only the
     * left page and the front cover only the right page. On other spreads odd view indices are
     * left pages, for example view 5 on spread 3.
     */
    private void dispatchPageTouch(MotionEvent motionEvent, WDPageView pageView, boolean isLongPress) {
        if (this.touchMode == 1) {
            Logger.info("menu !!!", "onTouch--->pageView = " + pageView.getPageIndex());
            if (this.m_PB_curIndex == this.m_PB_count) {
                Logger.debug(LOG_TAG, "onPageTouched--->click, rear cover!");
                this.isLeftPage = true;
            } else if (this.m_PB_curIndex == 0) {
                Logger.debug(LOG_TAG, "onPageTouched--->click, front cover!");
                this.isLeftPage = false;
            } else {
                this.isLeftPage = (pageView.getPageIndex() % 2) == 1;
                Logger.debug(LOG_TAG, "onPageTouched--->m_bIsLeftPage = " + this.isLeftPage);
            }
            // Leaves edit mode on the page before the touch is delivered. isLongPress is true for a long
            // press and false for a single tap (see PageTouchHandler).
            pageView.leaveEditStatus();
            pageView.onPageTouched(motionEvent, isLongPress);
        }
    }

    /**
     * Euclidean distance between two points; (0,0) to (3,4) is 5. Callers compare it with a 10 dp
     * slop to tell taps from drags.
     */
    private static float distanceBetween(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Recycles the captured curl bitmaps one slot at a time, so a failure on one slot does not
     * stop the others. It then requests a garbage collection and unregisters the context menu
     * before the superclass's onDestroy runs.
     */
    @Override
    public void onDestroy() {
        for (int i = 0; i < 6; i++) {
            try {
                if (this.curlPageBitmaps[i] != null && !this.curlPageBitmaps[i].isRecycled()) {
                    this.curlPageBitmaps[i].recycle();
                    this.curlPageBitmaps[i] = null;
                }
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
                e.printStackTrace();
            }
        }
        System.gc();
        View view = this.rootView;
        if (view != null) {
            unregisterForContextMenu(view);
        }
        super.onDestroy();
    }

    /**
     * Drops the activity references held by this fragment and its base class.
     */
    @Override
    protected void release() {
        this.bookActivity = null;
        this.activity = null;
    }

    /**
     * The curl view's rendering is paused and resumed with the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.curlView.onPause();
    }

    /**
     * Resuming also clears HomeFragment.mIsActivated and rebuilds the options menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        HomeFragment.mIsActivated = false;
        this.curlView.onResume();
        invalidateOptionMenu();
    }

    /**
     * Stores the activity that is used as the context for page views and colours. onDetach clears
     * it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Only group 1 is handled. Item ids are MenuAction ordinals, and the show and hide logo items
     * act on selectedPageView. Anything else returns false so other handlers can take it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == 1) {
            if (BookSpine.MenuAction.MENU_REAR_LOGO_SHOW.ordinal() == menuItem.getItemId()) {
                Logger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
                this.selectedPageView.doShowLogo(true);
                return true;
            } else if (BookSpine.MenuAction.MENU_REAR_LOGO_HIDE.ordinal() == menuItem.getItemId()) {
                Logger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
                this.selectedPageView.doShowLogo(false);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // ContextMenuBuilder fills the menu from menuItems before the superclass callback runs.
        ContextMenuBuilder.instance().onCreateContextMenu(contextMenu, view, contextMenuInfo, this.menuItems, false);
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    }

    /**
     * Cover tests on the current spread: 0 is the front cover and m_PB_count the rear cover.
     */
    public boolean isFrontCover() {
        return this.m_PB_curIndex == 0;
    }

    public boolean isRearCover() {
        return this.m_PB_curIndex == this.m_PB_count;
    }

    /**
     * Discards every cached page view by replacing the cache with an empty array sized to the
     * current page count. It then recomputes the spread count (24 views give 12) and moves to
     * spread 0. Callers that want another spread set it afterwards.
     */
    private void resetPages() {
        this.pageViewCache = new SoftReference[PageViewFactory.instance().getPageCount()];
        setCountOfBook(PageViewFactory.instance().getPageCount() / 2);
        setIndexOfBook(0);
    }

    /**
     * Rebuilds both page layouts for the current spread through loadPageView. The front cover puts
     * view 0 on the right and the rear cover puts view 2*count-1 on the left. It returns early
     * when the index is outside 0..m_PB_count or the fragment is detached. It also points
     * leftPageView, rightPageView and, on covers, selectedPageView at the new views.
     */
    private void initRealView(View view) {
        View rightView;
        View leftView;
        if (this.m_PB_curIndex < 0 || this.m_PB_curIndex > this.m_PB_count) {
            Logger.debug(LOG_TAG, "initRealView--->m_PB_curIndex>m_PB_count! m_PB_curIndex = " + this.m_PB_curIndex);
            return;
        } else if (!isAdded()) {
            Logger.error(LOG_TAG, "initRealView: is not attached to activity");
            return;
        } else if (getResources() == null) {
            Logger.error(LOG_TAG, "initRealView--->getResources==null");
            return;
        } else {
            Logger.debug("pagination", "initRealView--->m_PB_curIndex = " + this.m_PB_curIndex);
            // Old page views and warning icons are cleared before the new ones are added.
            this.leftPageLayout.removeAllViews();
            this.rightPageLayout.removeAllViews();
            this.leftWarningIcon.setVisibility(View.GONE);
            this.rightWarningIcon.setVisibility(View.GONE);
            if (this.m_PB_curIndex == 0) {
                this.leftPageLayout.setBackgroundColor(Color.TRANSPARENT);
                View pageView = getPageView(this.m_PB_curIndex);
                this.rightPageLayout.addView(pageView);
                // Always true on this branch. The spine gets its own WDPageView of the same page,
                // built with spine display options and sized like a full page.
                if (isFrontPage(this.m_PB_curIndex)) {
                    WDPageView.DisplayOptions displayOptions = new WDPageView.DisplayOptions();
                    displayOptions.setNeedShowAdd(true);
                    displayOptions.setMultiPreviewMode(true);
                    displayOptions.setSpineView(true);
                    this.spinePageView = (WDPageView) PageViewFactory.instance().getViewByIndex(this.activity, ((WDPageView) pageView).getWDPage(), (int) this.m_PB_width, (int) this.m_PB_height, null, displayOptions);
                    try {
                        if (this.spineLayout.getChildCount() > 0) {
                            this.spineLayout.removeAllViews();
                        }
                        // A view that still has a parent cannot be added to another one, so it is
                        // detached first.
                        if (this.spinePageView.getParent() != null) {
                            ((ViewGroup) this.spinePageView.getParent()).removeView(this.spinePageView);
                        }
                        this.spineLayout.addView(this.spinePageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (pageView != null) {
                    this.selectedPageView = (WDPageView) pageView;
                }
                // The low-resolution check runs on a later pass of the main loop, after the view
                // is in the layout. An icon reappears only for a page that reports such a slot.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ((pageView instanceof WDPageView) && ((WDPageView) pageView).hasLowResolutionPhotoSlot()) {
                            PhotoBookFragment.this.rightWarningIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });
                rightView = pageView;
                leftView = null;
            } else if (this.m_PB_curIndex == this.m_PB_count) {
                // On the rear cover only the left layout is filled, with the last view 2*count-1,
                // for example view 23 when the count is 12.
                leftView = getPageView((this.m_PB_curIndex * 2) - 1);
                this.leftPageLayout.addView(leftView);
                this.rightPageLayout.setBackgroundColor(Color.TRANSPARENT);
                if (leftView != null) {
                    this.selectedPageView = (WDPageView) leftView;
                }
                rightView = null;
            } else {
                // A middle spread s fills the left with view 2s-1 and the right with view 2s, for
                // example views 5 and 6 for spread 3.
                View spreadLeftView = getPageView((this.m_PB_curIndex * 2) - 1);
                this.leftPageLayout.addView(spreadLeftView);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ((spreadLeftView instanceof WDPageView) && ((WDPageView) spreadLeftView).hasLowResolutionPhotoSlot()) {
                            PhotoBookFragment.this.leftWarningIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Each layout takes its page's background colour while a current book exists.
                if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
                    this.leftPageLayout.setBackgroundColor(((WDPageView) spreadLeftView).getWDPage().getBgColor());
                }
                View spreadRightView = getPageView(this.m_PB_curIndex * 2);
                this.rightPageLayout.addView(spreadRightView);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ((spreadRightView instanceof WDPageView) && ((WDPageView) spreadRightView).hasLowResolutionPhotoSlot()) {
                            PhotoBookFragment.this.rightWarningIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });
                if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
                    this.rightPageLayout.setBackgroundColor(((WDPageView) spreadRightView).getWDPage().getBgColor());
                }
                rightView = spreadRightView;
                leftView = spreadLeftView;
            }
            Logger.debug("pagination", "initRealView--->vleft = " + leftView + ", vright = " + rightView);
            String indexText = "";
            if (leftView != null) {
                indexText = "l = " + ((WDPageView) leftView).getPageIndex() + ", ";
            }
            if (rightView != null) {
                indexText = indexText + "r = " + ((WDPageView) rightView).getPageIndex() + ", ";
            }
            Logger.debug(LOG_TAG, "RealViews : " + indexText);
            // A new PhotoBookEventHandler is attached to both sides, so clicks and page changes
            // from these views come back to this fragment.
            try {
                PhotoBookEventHandler photoBookEventHandler = new PhotoBookEventHandler();
                this.leftPageView = (WDPageView) leftView;
                if (this.leftPageView != null) {
                    this.leftPageView.setPhotoBookListener(photoBookEventHandler);
                }
                this.rightPageView = (WDPageView) rightView;
                if (this.rightPageView != null) {
                    this.rightPageView.setPhotoBookListener(photoBookEventHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds every view and returns to spread 0, through the same path as a book change at view
     * 0.
     */
    private void refreshPhotoBook() {
        new PhotoBookEventHandler().onPhotoBookChanged(0);
    }

    /**
     * Refreshes the current spread only in landscape. In portrait it only logs.
     */
    public void doUIRefresh(boolean rebuildPages) {
        if (isLandscape()) {
            doUIRefresh(this.m_PB_curIndex, rebuildPages);
        } else {
            Logger.error(LOG_TAG, "doUIRefresh--->Portrait mode!");
        }
    }

    @Override
    public void doUIRefresh() {
        doUIRefresh(true);
    }

    /**
     * With rebuildPages true the view cache is discarded and the count re-read, forcing a rebuild.
     * isRefreshing makes cached views refresh() instead of resizing.
     */
    public void doUIRefresh(final int spreadIndex, boolean rebuildPages) {
        this.isRefreshing = true;
        if (rebuildPages) {
            this.pageViewCache = new SoftReference[PageViewFactory.instance().getPageCount()];
            setCountOfBook(PageViewFactory.instance().getPageCount() / 2);
        }
        // Real views, titles and curl slots are rebuilt in that order. The curl index is set on a
        // later pass of the main loop, after the curl pages have been reloaded.
        initRealView(this.rootView);
        updatePageTitles(spreadIndex);
        initCurlViews(spreadIndex);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                PhotoBookFragment.this.curlView.setCurrentIndex(spreadIndex == 0 ? 0 : 2);
            }
        });
        // isRefreshing affects only the loadPageView calls made synchronously above.
        this.isRefreshing = false;
    }

    /**
     * When the background colour menu is open, closes it and brings back the common menu. Page
     * clicks, caption clicks, double taps and long presses call this first.
     */
    private void hideBackgroundColorMenu() {
        if (getActivity() != null && (getActivity() instanceof WDDesignPhotoBookActivity) && ((WDDesignPhotoBookActivity) getActivity()).isBackgroundColorMenuPresent()) {
            ((WDDesignPhotoBookActivity) getActivity()).showBackgroundcolorMenu(false);
            ((WDDesignPhotoBookActivity) getActivity()).showCommonMenu(true, null);
        }
    }

    /**
     * Ends a completed turn. It reloads the curl slots for the new spread, resets the curl index,
     * records the spread as the last one, updates the titles, and swaps the curl view back for the
     * real layer with curl touch enabled again.
     */
    private void finishCurlPageChange() {
        Logger.debug(LOG_TAG, "onCurlPageChanged--->" + this.pageBounds);
        initCurlViews(this.m_PB_curIndex);
        this.curlView.setCurrentIndex(this.m_PB_curIndex == 0 ? 0 : 2);
        this.m_PB_lastIndex = this.m_PB_curIndex;
        // Upright, the turn ends on one page of the spread: the left one or the right one.
        if (!this.landscape) {
            // Spread 3 with alignment 1 passes view 5, which maps back to spread 3. The call also
            // sets isNavigating.
            setCurrentPageIndexFromPortrait(this.pageAlignment == 1 ? this.m_PB_curIndex * 2 - 1 : this.m_PB_curIndex * 2);
        }
        Logger.debug(LOG_TAG, "onCurlPageChanged--->2 m_PB_lastIndex = " + this.m_PB_lastIndex + ", m_PB_curIndex = " + this.m_PB_curIndex);
        updatePageTitles(this.m_PB_curIndex);
        setCurlViewHidden(true);
        setRealViewHidden(false);
        this.curlView.setEnableTouch(true);
    }

    /**
     * Wires the curl view to this fragment: turn callbacks, the page provider and size changes,
     * plus the clear colour and the display metrics.
     */
    private void setupCurlView(View view) {
        if (this.curlView == null) {
            this.curlView = (CurlView) view.findViewById(R.id.curl);
        }
        this.curlView.setCurlPageListener(new PhotoBookCurlListener());
        this.curlView.setPageProvider(this.pageProvider);
        this.curlView.setSizeChangedObserver(new CurlSizeObserver());
        // Curl page 0 is the sheet with the front cover. Curl page 2 is the sheet whose front is
        // the current right page (slot 3), which leaves the left page (slot 2) showing on the back
        // of sheet 1.
        this.curlView.setCurrentIndex(this.m_PB_curIndex == 0 ? 0 : 2);
        this.curlView.setClearColor(ContextCompat.getColor(this.activity, R.color.clr_white_smoke));
        this.curlView.setDisplayMetrix(this.displayMetrics);
    }

    /**
     * Captures a view as a bitmap at the render size, or at the last portrait size when viewMode
     * is 1 in portrait. The background passed on is the page's colour, or -2 when the view is not
     * a WDPageView with a page. A null view gives null, which the page provider paints in a plain
     * colour.
     */
    private Bitmap getCachedBitmap(View view) {
        if (view == null) {
            Logger.error(LOG_TAG, "getCachedBmpOfView--->v==null!");
            return null;
        }
        int width;
        int height;
        if (!this.landscape && this.viewMode == 1) {
            width = (int) this.last_PB_width;
            height = (int) this.last_PB_height;
        } else {
            width = this.renderWidth;
            height = this.renderHeight;
        }
        int bgColor = -2;
        if (view instanceof WDPageView && PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
            WDPageView pageView = (WDPageView) view;
            if (pageView.getWDPage() != null) {
                bgColor = pageView.getWDPage().getBgColor();
            }
        }
        return CommonUtils.getCachedBmpOfView(view, width, height, bgColor);
    }

    private Bitmap flipBitmap(Bitmap bitmap) {
        return CommonUtils.getBitmapFlipper(bitmap);
    }

    /**
     * Fills the six curl slots for spreadIndex and captures each into curlPageBitmaps. Empty slots
     * are logged and get a null bitmap. Every slot is overwritten, so afterwards all six reflect
     * this spread.
     */
    private void initCurlViews(int spreadIndex) {
        Logger.debug(LOG_TAG, "initCurlViews--->index = " + spreadIndex);
        loadCurlViews(spreadIndex);
        for (int slot = 0; slot < 6; slot++) {
            try {
                if (this.curlPageViews[slot] == null) {
                    Logger.error(LOG_TAG, "initCurlViews--->index = " + spreadIndex + ", i = " + slot);
                }
                this.curlPageBitmaps[slot] = getCachedBitmap(this.curlPageViews[slot]);
            } catch (Exception unused) {
                Logger.error(LOG_TAG, "initCurlViews--->Exception");
            }
        }
    }

    /**
     * Jumps straight to spreadIndex without a turn animation. shouldAnimate becomes true for any
     * spread past the front cover, so a later turn onto a cover slides.
     */
    private void initPageToIndex(int spreadIndex) {
        Logger.error(LOG_TAG, "initPageToIndex--->index = " + spreadIndex);
        this.shouldAnimate = spreadIndex > 0;
        setIndexOfBook(spreadIndex);
        initRealView(this.rootView);
        initCurlViews(this.m_PB_curIndex);
        this.curlView.setCurrentIndex(this.m_PB_curIndex != 0 ? 2 : 0);
    }

    /**
     * Returns to the front cover. In landscape it does nothing on the front cover itself. On the
     * rear cover it first slides the layer a quarter of its width to the left, undoing the rear
     * cover's centring, and flips when that slide ends. In every other case it flips at once.
     */
    public void flipToFront() {
        if (this.landscape) {
            if (this.m_PB_curIndex == 0) {
                return;
            }
            if (this.m_PB_curIndex == this.m_PB_count) {
                setCurlViewHidden(false);
                setRealViewHidden(true);
                this.ifBackFromFront = true;
                animatePageScroll(-0.25f, new AnimationListener() {
                    @Override
                    public void OnAnimationStart() {
                    }

                    @Override
                    public void OnAnimationEnd() {
                        PhotoBookFragment.this.flipToFrontPage();
                    }
                });
                return;
            }
        }
        flipToFrontPage();
    }

    /**
     * Animates a single backward curl to the front cover. Slot 1 gets the front cover view, and
     * the index is reset to 0 with a fresh cache. 500 ms later the curl view turns back one page
     * and drops to two curl pages at index 0 without rendering again.
     */
    private void flipToFrontPage() {
        if (this.m_PB_curIndex <= 0) {
            Logger.error(LOG_TAG, "flipToFront--->index<=0");
            return;
        }
        Logger.error(LOG_TAG, "flipToFront");
        this.isLeftPage = false;
        this.skipTurnPageAnim = false;
        setCurlViewHidden(false);
        setRealViewHidden(true);
        // Two curl pages on the rear cover and four elsewhere, to match the curl layout that is
        // current before the turn.
        this.pageProvider.setPageCount(this.m_PB_curIndex == this.m_PB_count ? 2 : 4);
        this.curlPageViews[0] = null;
        this.curlPageViews[1] = getCurlPageView(0);
        this.curlPageBitmaps[0] = getCachedBitmap(this.curlPageViews[0]);
        this.curlPageBitmaps[1] = getCachedBitmap(this.curlPageViews[1]);
        this.curlView.updatePages();
        resetPages();
        setIndexOfBook(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PhotoBookFragment.this.curlView.prevPage();
                PhotoBookFragment.this.pageProvider.setPageCount(2);
                PhotoBookFragment.this.curlView.setCurrentIndexNotRender(0);
            }
        }, 500L);
    }

    /**
     * Maps spread spreadIndex to the six curl slots using page-view indices around 2 * spreadIndex. For example, spread 3
     * (rightPageIndex = 6) loads views 3..8. The front cover loads views 0..2. Spread 1 leaves slot 0 empty.
     * Spread count-1 leaves slot 5 empty. The rear cover fills only slots 0..2.
     */
    private View[] loadCurlViews(int spreadIndex) {
        // When moving to a different spread, the old slot views lose their loading listeners and
        // the slots are emptied, except when the last load was spread 0, which is also the value
        // before the first load.
        if (this.loadedIndex != spreadIndex && this.loadedIndex != 0) {
            clearPageListeners();
        }
        this.loadedIndex = spreadIndex;
        int rightPageIndex = spreadIndex * 2;
        if (spreadIndex == 0) {
            this.pageProvider.setPageCount(2);
            this.curlPageViews[0] = getCurlPageView(0);
            this.curlPageViews[1] = getCurlPageView(1);
            this.curlPageViews[2] = getCurlPageView(2);
            this.curlPageViews[3] = null;
            this.curlPageViews[4] = null;
            this.curlPageViews[5] = null;
        } else if (spreadIndex == 1) {
            this.pageProvider.setPageCount(4);
            this.curlPageViews[0] = null;
            this.curlPageViews[1] = getCurlPageView(0);
            this.curlPageViews[2] = getCurlPageView(1);
            this.curlPageViews[3] = getCurlPageView(rightPageIndex);
            this.curlPageViews[4] = getCurlPageView(rightPageIndex + 1);
            this.curlPageViews[5] = getCurlPageView(rightPageIndex + 2);
        } else if (spreadIndex == this.m_PB_count - 1) {
            this.pageProvider.setPageCount(4);
            this.curlPageViews[0] = getCurlPageView(rightPageIndex - 3);
            this.curlPageViews[1] = getCurlPageView(rightPageIndex - 2);
            this.curlPageViews[2] = getCurlPageView(rightPageIndex - 1);
            this.curlPageViews[3] = getCurlPageView(rightPageIndex);
            this.curlPageViews[4] = getCurlPageView(rightPageIndex + 1);
            this.curlPageViews[5] = null;
        } else if (spreadIndex == this.m_PB_count) {
            this.pageProvider.setPageCount(2);
            this.curlPageViews[0] = getCurlPageView(rightPageIndex - 3);
            this.curlPageViews[1] = getCurlPageView(rightPageIndex - 2);
            this.curlPageViews[2] = getCurlPageView(rightPageIndex - 1);
            this.curlPageViews[3] = null;
            this.curlPageViews[4] = null;
            this.curlPageViews[5] = null;
        } else {
            this.pageProvider.setPageCount(4);
            this.curlPageViews[0] = getCurlPageView(rightPageIndex - 3);
            this.curlPageViews[1] = getCurlPageView(rightPageIndex - 2);
            this.curlPageViews[2] = getCurlPageView(rightPageIndex - 1);
            this.curlPageViews[3] = getCurlPageView(rightPageIndex);
            this.curlPageViews[4] = getCurlPageView(rightPageIndex + 1);
            this.curlPageViews[5] = getCurlPageView(rightPageIndex + 2);
        }
        return this.curlPageViews;
    }

    /**
     * Detaches the loading listeners from the slot views and empties the slots, so loads that
     * finish for an old spread no longer write into curlPageBitmaps.
     */
    private void clearPageListeners() {
        for (int i = 0; i < 6; i++) {
            if (this.curlPageViews[i] != null) {
                ((WDPageView) this.curlPageViews[i]).setPageLoadingListener(null);
                this.curlPageViews[i] = null;
            }
        }
    }

    /**
     * Curl slot views get a loading listener that recaptures their bitmap when the page finishes
     * loading. Views for the real layer get no listener.
     */
    private View getCurlPageView(int pageIndex) {
        return loadPageView(pageIndex, new DefaultPageLoadingListener());
    }

    private View getPageView(int pageIndex) {
        return loadPageView(pageIndex, (DefaultPageLoadingListener) null);
    }

    /**
     * Returns the cached view for pageIndex or builds a new one. Edits made outside are saved
     * first. A new view is sized the same way as in getCachedBitmap and stored behind a soft
     * reference. A cached view is refreshed during a rebuild; otherwise it is rescaled to the
     * render size with the given listener.
     */
    private View loadPageView(int pageIndex, DefaultPageLoadingListener loadingListener) {
        int width;
        int height;
        savePhotoEdits(pageIndex);
        if (!this.landscape && this.viewMode == 1) {
            width = (int) this.last_PB_width;
            height = (int) this.last_PB_height;
        } else {
            width = this.renderWidth;
            height = this.renderHeight;
        }
        if (this.pageViewCache.length > 0 && this.pageViewCache[pageIndex] == null || this.pageViewCache[pageIndex].get() == null) {
            // The activity is read again when release or onDetach has cleared it.
            if (this.activity == null) {
                this.activity = getActivity();
            }
            View pageView = PageViewFactory.instance().getViewByIndex(this.activity, pageIndex, width, height, loadingListener, false);
            this.pageViewCache[pageIndex] = new SoftReference<>(pageView);
            return pageView;
        }
        if (this.isRefreshing) {
            ((WDPageView) this.pageViewCache[pageIndex].get()).refresh();
        } else {
            ((WDPageView) this.pageViewCache[pageIndex].get()).refreshSizeScaled(this.renderWidth, this.renderHeight, loadingListener);
        }
        return this.pageViewCache[pageIndex].get();
    }

    /**
     * A page whose photo was edited in another screen is unflagged and saved before its view is
     * built.
     */
    private void savePhotoEdits(int pageIndex) {
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (currentPhotoBook != null) {
            WDPage page = currentPhotoBook.getPage(pageIndex);
            if (page != null && page.isPhotoEditedOutside()) {
                page.setPhotoEditedOutside(false);
                page.doSave();
            }
        }
    }

    /**
     * Recaptures the bitmap of a curl slot view that changed and renders the curl view again.
     * Views that are in no slot are ignored.
     */
    private void onPageLoaded(WDPageView pageView) {
        int slot = 0;
        while (true) {
            if (slot >= this.curlPageViews.length) {
                return;
            }
            if (pageView == this.curlPageViews[slot]) {
                break;
            }
            slot++;
        }
        this.curlPageBitmaps[slot] = pageView.getCachedBmpOfView();
        Logger.debug(LOG_TAG, "LoadingComplete--->pageindex = " + ((WDPageView) this.curlPageViews[slot]).getPageIndex() + ", i = " + slot);
        this.curlView.updatePages();
        this.curlView.Render();
    }

    /**
     * Recomputes the whole layout from the current menu heights, centred vertically rather than
     * top aligned. It does nothing before onCreateView has inflated the root.
     */
    public void updateLayout() {
        if (this.rootView == null) {
            Logger.debug(LOG_TAG, "return updateLayout--->m_rootView==null");
            return;
        }
        this.layoutState.reset();
        this.layoutState.isTopAligned = false;
        this.layoutState.menuChanged = isMenuChanged();
        this.layoutState.menuDelta = getMenuHeightDelta();
        this.layoutState.offsetY = 0.0f;
        this.layoutState.currentMenuHeight = this.currentMenuHeight;
        this.layoutState.previousMenuHeight = this.previousMenuHeight;
        layoutPages(this.layoutState);
    }

    /**
     * Derives page size and margins from the root size, orientation and menu height. It then
     * places the curl view, real layer, covers, spine and page backgrounds, and recaptures the
     * curl bitmaps at the new size. Portrait shows one page at a time, offset according to
     * pageAlignment. Landscape shows the whole spread, shifted half a page on the covers.
     */
    private void layoutPages(LayoutState layoutState) {
        this.m_PB_width = 0.0f;
        this.m_PB_height = 0.0f;
        this.rootWidth = this.rootView.getWidth();
        this.rootHeight = this.rootView.getHeight();
        // Before the root is measured both sizes are 0, and the pass stops with the page width and
        // height left at 0.
        if (Float.compare(this.rootWidth, 0.0f) == 0 && Float.compare(this.rootHeight, 0.0f) == 0) {
            Logger.error(LOG_TAG, "-------------------------updateLayout---return-----------------------------");
            return;
        }
        // The orientation is taken from the root's aspect ratio only before any page size is
        // known.
        if (Float.compare(this.landscapePageWidth, 0.0f) == 0 && Float.compare(this.landscapePageHeight, 0.0f) == 0 && Float.compare(this.last_PB_width, 0.0f) == 0 && Float.compare(this.last_PB_height, 0.0f) == 0) {
            this.landscape = this.rootWidth > this.rootHeight;
        }
        // The common menu height is cached the first time it is available.
        if (this.menuHeight <= 0 && this.commonMenuView != null) {
            this.menuHeight = this.commonMenuView.getMenuTotalHeightInPixels();
        }
        // The real layer is hidden only in portrait when viewMode is not 1. The next test picks
        // the portrait layout under the same condition.
        if (!this.landscape && (this.landscape || this.viewMode != 1)) {
            setRealViewHidden(true);
        } else {
            setRealViewHidden(false);
        }
        if (!this.landscape && (this.landscape || this.viewMode != 1)) {
            Logger.info(LOG_TAG, "-------------------------updateLayout---Portrait-----------------------------");
            // Example: a 1000 px root with ratio 0.15 gives 150 px margins and a 700 px page. With
            // a page ratio of 1.4 the page is 980 px tall.
            this.m_PB_left_margin = EDGE_MARGIN_RATIO * this.rootWidth;
            this.m_PB_right_margin = this.m_PB_left_margin;
            this.m_PB_width = (this.rootWidth - this.m_PB_left_margin) - this.m_PB_right_margin;
            this.m_PB_height = this.m_PB_width * DimensionHelper.getInstance().getCurrentBookPageRatio();
            this.last_PB_width = this.m_PB_width;
            this.last_PB_height = this.m_PB_height;
            // Alignment 0 comes from a landscape layout. Here it becomes 1 or 2 according to the
            // side last touched.
            if (this.pageAlignment == 0) {
                if (this.isLeftPage) {
                    this.pageAlignment = 1;
                } else {
                    this.pageAlignment = 2;
                }
            }
            // The page is centred in the space above the menu, less actionBarOffset when the bar
            // shows. With a 1600 px root, a 200 px menu and a 980 px page, the bottom offset is
            // 200 + (1600 - 200 - 980) / 2 = 410.
            if (this.bookActivity.getSupportActionBar().isShowing()) {
                if (layoutState.isTopAligned) {
                    this.m_PB_bottom_offset = layoutState.currentMenuHeight + 90;
                } else {
                    this.m_PB_bottom_offset = layoutState.currentMenuHeight + ((((this.rootHeight - layoutState.currentMenuHeight) - this.m_PB_height) - this.actionBarOffset) / 2.0f);
                }
            } else if (layoutState.isTopAligned) {
                this.m_PB_bottom_offset = layoutState.currentMenuHeight + 90;
            } else {
                this.m_PB_bottom_offset = layoutState.currentMenuHeight + (((this.rootHeight - layoutState.currentMenuHeight) - this.m_PB_height) / 2.0f);
            }
            if (this.bookActivity.getSupportActionBar().isShowing()) {
                int topMargin = CommonUtils.mathRound2Int((this.m_PB_bottom_offset - layoutState.currentMenuHeight) + this.actionBarOffset);
                float areaHeight = (this.rootHeight - layoutState.currentMenuHeight) - this.actionBarOffset;
                new FrameLayout.LayoutParams((int) ((this.m_PB_width * 2.0f) + this.m_PB_left_margin + this.m_PB_right_margin), (int) areaHeight).gravity = Gravity.BOTTOM;
                int rightMargin;
                int leftMargin;
                // Alignment 2 puts the curl view's left margin one page width left of the side
                // margin, for example 150 - 700 = -550, as the real layer below does. Alignment 1
                // starts it at the margin.
                if (this.pageAlignment == 2) {
                    rightMargin = (int) this.m_PB_right_margin;
                    leftMargin = (int) (this.m_PB_left_margin - this.m_PB_width);
                } else if (this.pageAlignment == 1) {
                    leftMargin = (int) this.m_PB_left_margin;
                    rightMargin = (int) (this.m_PB_left_margin - this.m_PB_width);
                } else {
                    rightMargin = 0;
                    leftMargin = 0;
                }
                this.curlView.setMargins(leftMargin, topMargin, rightMargin, CommonUtils.mathRound2Int(this.m_PB_bottom_offset));
            } else {
                int topMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset - layoutState.currentMenuHeight);
                float areaHeight = this.rootHeight - layoutState.currentMenuHeight;
                new FrameLayout.LayoutParams((int) ((this.m_PB_width * 2.0f) + this.m_PB_left_margin + this.m_PB_right_margin), (int) areaHeight).gravity = Gravity.BOTTOM;
                int rightMargin;
                int leftMargin;
                if (this.pageAlignment == 2) {
                    rightMargin = (int) this.m_PB_right_margin;
                    leftMargin = (int) (this.m_PB_left_margin - this.m_PB_width);
                } else if (this.pageAlignment == 1) {
                    leftMargin = (int) this.m_PB_left_margin;
                    rightMargin = (int) (this.m_PB_left_margin - this.m_PB_width);
                } else {
                    rightMargin = 0;
                    leftMargin = 0;
                }
                this.curlView.setMargins(leftMargin, topMargin, rightMargin, CommonUtils.mathRound2Int(this.m_PB_bottom_offset));
            }
            // The real layer spans two pages and sits at the same horizontal offset and the same
            // bottom offset as the curl view.
            FrameLayout.LayoutParams realLayerParams = new FrameLayout.LayoutParams((int) (this.m_PB_width * 2.0f), (int) this.m_PB_height);
            realLayerParams.gravity = Gravity.BOTTOM;
            if (this.pageAlignment == 2) {
                realLayerParams.rightMargin = (int) this.m_PB_right_margin;
                realLayerParams.leftMargin = (int) (this.m_PB_left_margin - this.m_PB_width);
            } else if (this.pageAlignment == 1) {
                realLayerParams.leftMargin = (int) this.m_PB_left_margin;
                realLayerParams.rightMargin = (int) (this.m_PB_left_margin + this.m_PB_width);
            }
            realLayerParams.bottomMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset);
            ((ViewGroup) this.rootView).updateViewLayout(this.realViewLayer, realLayerParams);
        } else {
            Logger.info("bugtest", "-------------------------updateLayout---Landscape-----------------------------");
            // Landscape resets the slide direction, so the next slide in either direction runs,
            // and shows both pages.
            this.bIsLeftScroll = -1;
            this.pageAlignment = 0;
            // Room for a page title plus 10 dp is kept both above and below the pages.
            int titleSpace = this.leftPageText.getMeasuredHeight() + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f);
            // Widest page that still fits vertically: the free height divided by the page's
            // height-to-width ratio.
            float pageWidthByHeight = ((this.rootHeight - (titleSpace * 2)) - layoutState.currentMenuHeight) / DimensionHelper.getInstance().getCurrentBookPageRatio();
            float totalWidth = this.rootWidth;
            // The side margin is the larger of the edge ratio and the margin that would centre two
            // height-limited pages. Example: a 2000x1200 root, 60 px title space, a 200 px menu
            // and ratio 0.75 allow 1173 px pages by height. The 10% margin of 200 px wins, so the
            // pages are 800x600.
            float sideMargin = Math.max(totalWidth * EDGE_MARGIN_RATIO, (totalWidth - (pageWidthByHeight * 2.0f)) / 2.0f);
            this.m_PB_left_margin = sideMargin;
            this.m_PB_right_margin = sideMargin;
            this.m_PB_width = ((this.rootWidth - sideMargin) - sideMargin) / 2.0f;
            this.m_PB_height = this.m_PB_width * DimensionHelper.getInstance().getCurrentBookPageRatio();
            float pageWidth = this.m_PB_width;
            this.landscapePageWidth = pageWidth;
            this.landscapePageHeight = this.m_PB_height;
            // With touchMode 0 the book moves half a page so the selected page comes toward the
            // centre. The margins are truncated to whole pixels before the shift.
            if (this.isLeftPage) {
                if (this.touchMode == 0) {
                    this.m_PB_left_margin = (int) this.m_PB_left_margin + pageWidth / 2.0f;
                    this.m_PB_right_margin = (int) this.m_PB_right_margin - pageWidth / 2.0f;
                }
            } else if (this.touchMode == 0) {
                this.m_PB_left_margin = (int) this.m_PB_left_margin - pageWidth / 2.0f;
                this.m_PB_right_margin = (int) this.m_PB_right_margin + pageWidth / 2.0f;
            }
            // Same vertical centring as in portrait.
            if (this.bookActivity.getSupportActionBar().isShowing()) {
                if (layoutState.isTopAligned) {
                    this.m_PB_bottom_offset = layoutState.currentMenuHeight + 90;
                } else {
                    this.m_PB_bottom_offset = layoutState.currentMenuHeight + ((((this.rootHeight - layoutState.currentMenuHeight) - this.m_PB_height) - this.actionBarOffset) / 2.0f);
                }
            } else if (layoutState.isTopAligned) {
                this.m_PB_bottom_offset = layoutState.currentMenuHeight + 90;
            } else {
                this.m_PB_bottom_offset = layoutState.currentMenuHeight + (((this.rootHeight - layoutState.currentMenuHeight) - this.m_PB_height) / 2.0f);
            }
            // a single cover is centered by shifting the spread half a page
            if (!this.ifBackFromFront) {
                if (this.m_PB_curIndex == 0) {
                    this.m_PB_left_margin = this.m_PB_left_margin - (this.m_PB_width / 2.0f);
                    this.m_PB_right_margin += this.m_PB_width / 2.0f;
                } else if (this.m_PB_curIndex == this.m_PB_count) {
                    this.m_PB_left_margin = this.m_PB_left_margin + (this.m_PB_width / 2.0f);
                    this.m_PB_right_margin -= this.m_PB_width / 2.0f;
                }
            }
            if (this.ifBackFromFront) {
                this.ifBackFromFront = false;
            }
            // The curl view gets the margins, which may have been shifted, as floats. Its top
            // margin is the bottom offset less the menu height.
            if (this.bookActivity.getSupportActionBar().isShowing()) {
                float areaHeight = (this.rootHeight - layoutState.currentMenuHeight) - this.actionBarOffset;
                new FrameLayout.LayoutParams((int) this.rootWidth, (int) areaHeight).gravity = Gravity.BOTTOM | Gravity.LEFT;
                int topMargin = CommonUtils.mathRound2Int((this.m_PB_bottom_offset - layoutState.currentMenuHeight) + this.actionBarOffset);
                this.curlView.setMargins(this.m_PB_left_margin, topMargin, this.m_PB_right_margin, CommonUtils.mathRound2Int(this.m_PB_bottom_offset));
            } else {
                float areaHeight = (this.rootHeight - layoutState.currentMenuHeight) - this.actionBarOffset;
                new FrameLayout.LayoutParams((int) this.rootWidth, (int) areaHeight).gravity = Gravity.BOTTOM | Gravity.LEFT;
                int topMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset - layoutState.currentMenuHeight);
                this.curlView.setMargins(this.m_PB_left_margin, topMargin, this.m_PB_right_margin, CommonUtils.mathRound2Int(this.m_PB_bottom_offset));
            }
            int titleHeight = this.leftPageText.getMeasuredHeight();
            // Layer height is the larger of 88% of the page width and page height plus title. extraHeight
            // is the extra height beneath the page.
            int widthBasedHeight = (int) (this.m_PB_width * 0.88f);
            int pageAndTitleHeight = (int) (this.m_PB_height + titleHeight);
            int layerHeight = widthBasedHeight > pageAndTitleHeight ? widthBasedHeight : pageAndTitleHeight;
            int extraHeight = widthBasedHeight > pageAndTitleHeight ? (int) (widthBasedHeight - this.m_PB_height) : titleHeight;
            FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams((int) (this.m_PB_width * 2.0f), layerHeight);
            // An odd size loses one pixel, for example 1601 becomes 1600, so each half of the
            // layer is a whole number of pixels.
            if (layerParams.width % 2 == 1) {
                layerParams.width--;
            }
            if (layerParams.height % 2 == 1) {
                layerParams.height--;
            }
            layerParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            layerParams.leftMargin = (int) this.m_PB_left_margin;
            // Lowering the layer by extraHeight keeps the page's own bottom edge at
            // m_PB_bottom_offset.
            layerParams.bottomMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset) - extraHeight;
            ((ViewGroup) this.rootView).updateViewLayout(this.realViewLayer, layerParams);
            // When the activity wants the tutorial, its background is shown now, and the tutorial
            // itself is placed once the layout settles.
            if (this.bookActivity != null && this.bookActivity.isShowTutorial()) {
                this.bookActivity.showTutorialBg();
                scheduleTutorial(layerParams);
            }
            // On the front cover the spine view is added again, with a size and offset scaled from
            // ArrangePageAdapter's base widths. Square books and other books use different base
            // widths.
            if (isFrontPage(this.m_PB_curIndex) && this.spinePageView != null) {
                if (this.spineLayout.getChildCount() > 0) {
                    this.spineLayout.removeAllViews();
                }
                if (this.spinePageView.getParent() != null) {
                    ((ViewGroup) this.spinePageView.getParent()).removeView(this.spinePageView);
                }
                if (isSquareBook()) {
                    float spineScale = this.m_PB_width / ArrangePageAdapter.squareBaseWidth;
                    FrameLayout.LayoutParams spineParams = (FrameLayout.LayoutParams) this.spineLayout.getLayoutParams();
                    spineParams.width = (int) this.m_PB_width;
                    spineParams.height = (int) this.m_PB_height;
                    spineParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    spineParams.leftMargin = (int) (-(ArrangePageAdapter.squareSpineOffset + 25) * spineScale);
                    spineParams.bottomMargin = CommonUtils.mathRound2Int((this.m_PB_bottom_offset - ArrangePageAdapter.squarePaddingBottom) + ArrangePageAdapter.squarePaddingBottom);
                    this.spineLayout.setLayoutParams(spineParams);
                } else {
                    DimensionHelper.getInstance().updateBGValue(false, (int) this.m_PB_width, "1.2", false);
                    float spineScale = this.m_PB_width / ArrangePageAdapter.spineBaseWidth;
                    FrameLayout.LayoutParams spineParams = (FrameLayout.LayoutParams) this.spineLayout.getLayoutParams();
                    spineParams.width = (int) this.m_PB_width;
                    spineParams.height = (int) this.m_PB_height;
                    spineParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    spineParams.leftMargin = (int) (4.0f - ((ArrangePageAdapter.spineLeftOffset + 24) * spineScale));
                    spineParams.bottomMargin = CommonUtils.mathRound2Int((this.m_PB_bottom_offset - ArrangePageAdapter.coverPaddingBottom) + ArrangePageAdapter.spineBottomOffset);
                    this.spineLayout.setLayoutParams(spineParams);
                }
                this.spineLayout.addView(this.spinePageView);
                // Tapping the spine edits the front cover when it is missing or already has a
                // photo or caption. An empty front cover opens photo picking instead.
                this.spineLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.debug(PhotoBookFragment.LOG_TAG, "onSpineClicked!");
                        WDPage pageCoverFront = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront();
                        if (pageCoverFront == null || pageCoverFront.hasPhotoOrCaptionAdded()) {
                            WDEditPageFragment.EditPageState editPageState = new WDEditPageFragment.EditPageState();
                            editPageState.index = PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverFrontPageIndex();
                            editPageState.changed = true;
                            editPageState.tag = "spine_slot";
                            editPageState.bounds = null;
                            PhotoBookFragment.this.bookActivity.showEditPageFragment(editPageState);
                            return;
                        }
                        PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageCoverFront);
                        PhotoBookFragment.this.pickPhotosForCover(PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage());
                    }
                });
            }
            PhotoBook currentPhotoBook = null;
            String bookName = null;
            String dimensionVersion = null;
            // A missing book is logged and leaves dimensionVersion and bookName null. currentPhotoBook is then
            // dereferenced below on the cover branches.
            try {
                currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                dimensionVersion = currentPhotoBook.getDimensionVersion();
                bookName = currentPhotoBook.getName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.debug(LOG_TAG, "book name = " + bookName + ", dimensionVersion = " + dimensionVersion);
            // Background assets are sized for the current page width and dimension version;
            // dimensionVersion may be null here.
            DimensionHelper.getInstance().updateBGValue(isSquareBook(), (int) this.m_PB_width, dimensionVersion);
            float pageRatio = getPageRatio();
            // Front cover: the cover background frames the single page with paddings scaled from
            // ArrangePageAdapter's base width, and both page backgrounds shrink to 0x0.
            if (this.m_PB_curIndex == 0) {
                this.coverBgView.setVisibility(View.VISIBLE);
                if (isFrontPage(this.m_PB_curIndex)) {
                    this.spineLayout.setVisibility(View.VISIBLE);
                }
                if (isFrontPage(this.m_PB_curIndex)) {
                    if (isSquareBook()) {
                        this.coverBgView.setImageResource(R.drawable.page_cover_front_bg_withspine_square);
                        float coverScale = this.m_PB_width / ArrangePageAdapter.squareBaseWidth;
                        float coverWidth = (int) (this.m_PB_width + ((ArrangePageAdapter.squarePaddingLeft + ArrangePageAdapter.squarePaddingRight) * coverScale));
                        float coverHeight = (int) ((this.m_PB_width * pageRatio) + ((ArrangePageAdapter.squarePaddingTop + ArrangePageAdapter.squarePaddingBottom) * coverScale));
                        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                        coverParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        coverParams.leftMargin = (int) (-ArrangePageAdapter.squareSpineOffset * coverScale);
                        coverParams.bottomMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset - (ArrangePageAdapter.squarePaddingBottom * coverScale));
                        this.coverBgView.setLayoutParams(coverParams);
                    } else {
                        DimensionHelper.getInstance().updateBGValue(false, (int) this.m_PB_width, dimensionVersion, false);
                        this.coverBgView.setImageResource(R.drawable.page_cover_front_bg_withspine);
                        float coverScale = this.m_PB_width / ArrangePageAdapter.spineCoverBaseWidth;
                        float coverWidth = (int) (((ArrangePageAdapter.spineCoverLeftWidth + ArrangePageAdapter.spineWidth) + ArrangePageAdapter.spineCoverRightWidth) * coverScale);
                        float coverHeight = (int) (ArrangePageAdapter.spineCoverHeight * coverScale);
                        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                        coverParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        coverParams.leftMargin = (int) (4.0f - (ArrangePageAdapter.spineLeftOffset * coverScale));
                        coverParams.bottomMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset - (ArrangePageAdapter.coverPaddingBottom * coverScale));
                        this.coverBgView.setLayoutParams(coverParams);
                    }
                } else {
                    this.coverBgView.setImageResource(DimensionHelper.getInstance().getDrawableID(this.activity, "page_cover_front_bg", (int) this.m_PB_width, currentPhotoBook.isSquare()));
                    float coverWidth = (int) (this.m_PB_width + ArrangePageAdapter.coverPaddingLeft + ArrangePageAdapter.coverPaddingRight);
                    float coverHeight = (int) ((this.m_PB_width * pageRatio) + ArrangePageAdapter.coverPaddingTop + ArrangePageAdapter.coverPaddingBottom);
                    FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                    coverParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    coverParams.leftMargin = 4;
                    coverParams.bottomMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset - ArrangePageAdapter.coverPaddingBottom);
                    this.coverBgView.setLayoutParams(coverParams);
                }
                FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(0, 0);
                this.leftPageBg.setLayoutParams(emptyParams);
                this.rightPageBg.setLayoutParams(emptyParams);
            } else if ((this.m_PB_curIndex == this.m_PB_count - 1 && PageViewFactory.instance().getPageCount() % 2 == 1) || (this.m_PB_curIndex == this.m_PB_count && PageViewFactory.instance().getPageCount() % 2 == 0)) {
                this.coverBgView.setVisibility(View.VISIBLE);
                this.spineLayout.setVisibility(View.GONE);
                this.coverBgView.setImageResource(DimensionHelper.getInstance().getDrawableID(this.activity, "page_cover_rear_bg", (int) this.m_PB_width, currentPhotoBook.isSquare()));
                float coverWidth = (int) (this.m_PB_width + ArrangePageAdapter.coverPaddingLeft + ArrangePageAdapter.coverPaddingRight);
                float coverHeight = (int) ((this.m_PB_width * pageRatio) + ArrangePageAdapter.coverPaddingTop + ArrangePageAdapter.coverPaddingBottom);
                FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                coverParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                coverParams.bottomMargin = CommonUtils.mathRound2Int(this.m_PB_bottom_offset - ArrangePageAdapter.rearCoverPaddingBottom);
                this.coverBgView.setLayoutParams(coverParams);
            } else {
                // Inner spread: there is no cover or spine, and each page gets a background image
                // a little taller than the page.
                this.coverBgView.setVisibility(View.GONE);
                this.spineLayout.setVisibility(View.GONE);
                // A 1 dp correction is added to the background bottom margins, plus 2 dp more on
                // screens with density 1.5 or less or on tablets larger than 7 inches.
                int densityFudge = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f);
                if (this.displayMetrics.density <= 1.5f || PurpleRainApp.getLastInstance().isPossibleTabletDevice() && PurpleRainApp.getLastInstance().getTabletScreenSize() > 7.0d) {
                    densityFudge += CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f);
                }
                FrameLayout.LayoutParams leftBgParams = new FrameLayout.LayoutParams((int) this.m_PB_width, (int) ((this.m_PB_width * pageRatio) + ArrangePageAdapter.pageBgExtraHeight));
                leftBgParams.gravity = Gravity.BOTTOM;
                leftBgParams.bottomMargin = (((CommonUtils.mathRound2Int((this.m_PB_width * pageRatio) + ArrangePageAdapter.pageBgExtraHeight) - CommonUtils.mathRound2Int(this.m_PB_height)) - extraHeight) * -1) + densityFudge;
                this.leftPageBg.setLayoutParams(leftBgParams);
                this.leftPageBg.setImageResource(DimensionHelper.getInstance().getDrawableID(this.activity, "page_bg_left", (int) this.m_PB_width, currentPhotoBook.isSquare()));
                FrameLayout.LayoutParams rightBgParams = new FrameLayout.LayoutParams((int) this.m_PB_width, (int) ((this.m_PB_width * pageRatio) + ArrangePageAdapter.pageBgExtraHeight));
                rightBgParams.gravity = Gravity.BOTTOM;
                rightBgParams.bottomMargin = (((CommonUtils.mathRound2Int((this.m_PB_width * pageRatio) + ArrangePageAdapter.pageBgExtraHeight) - CommonUtils.mathRound2Int(this.m_PB_height)) - extraHeight) * -1) + densityFudge;
                this.rightPageBg.setLayoutParams(rightBgParams);
                this.rightPageBg.setImageResource(DimensionHelper.getInstance().getDrawableID(this.activity, "page_bg_right", (int) this.m_PB_width, currentPhotoBook.isSquare()));
            }
        }
        // The render size follows the new layout, and the curl bitmaps are recaptured at that
        // size.
        this.renderWidth = (int) this.m_PB_width;
        this.renderHeight = (int) this.m_PB_height;
        initCurlViews(this.m_PB_curIndex);
        // The real views are rebuilt only on the first layout or after an orientation flip.
        if (this.mIsNeedRefreshPageRealView) {
            initRealView(this.rootView);
            this.mIsNeedRefreshPageRealView = false;
        }
        // In portrait the magnifier layer fills the band between the top of the menu and the
        // bottom of the page.
        if (!this.landscape && this.viewMode != 1) {
            this.magnifierLayerHeight = (int) (this.m_PB_bottom_offset - layoutState.currentMenuHeight);
            FrameLayout.LayoutParams magnifierParams = (FrameLayout.LayoutParams) this.magnifierLayer.getLayoutParams();
            magnifierParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            magnifierParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            magnifierParams.height = this.magnifierLayerHeight;
            magnifierParams.bottomMargin = layoutState.currentMenuHeight;
            this.magnifierLayer.setLayoutParams(magnifierParams);
        }
        // On the first layout the initial jump is posted 200 ms later. It goes to spread 0 when
        // coming from choosing the same cover, and otherwise to spread 1, unless a navigation
        // request is pending.
        if (this.isFirstLaunch) {
            if (this.mIsJumpFromSelectSameCoverFlag) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PhotoBookFragment.this.initPageToIndex(0);
                        PhotoBookFragment.this.hideSoftKeyboard(PhotoBookFragment.this.getActivity().getCurrentFocus());
                    }
                }, 200L);
            } else if (!this.isNavigating) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PhotoBookFragment.this.initPageToIndex(1);
                    }
                }, 200L);
            }
            if (this.isFirstLaunch) {
                this.isFirstLaunch = false;
            }
        }
        // After a return from the shopping cart, the book is rebuilt and flipped to view 0, 200 ms
        // later. The flag is cleared at once, so this happens once.
        if (this.mIsJumpFromShoppingCartFlag) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhotoBookFragment.this.refreshPhotoBook();
                    PhotoBookFragment.this.notifyFlipToPageByIndex(0);
                }
            }, 200L);
            this.mIsJumpFromShoppingCartFlag = false;
        }
    }

    /**
     * The host sets this before the next layout to request that jump.
     */
    public void setmIsJumpFromShoppingCart(boolean fromShoppingCart) {
        this.mIsJumpFromShoppingCartFlag = fromShoppingCart;
    }

    /**
     * Shows the spread that holds page view pageIndex. View 7 maps to spread 3 and then to 4
     * because it is odd, so views 7 and 8 show. An index past the count falls back to spread 0.
     * The titles change at once. The index, layout and refresh are applied 200 ms later, and only
     * if isNavigating is still set; that also cancels the first-launch jump.
     */
    public void notifyFlipToPageByIndex(final int pageIndex) {
        Logger.debug(LOG_TAG, "notifyFlipToPageByIndex--->index = " + pageIndex);
        this.shouldAnimate = pageIndex > 0;
        this.isNavigating = true;
        setCountOfBook(PageViewFactory.instance().getPageCount() / 2);
        int spreadIndex = pageIndex / 2;
        setIndexOfBook(spreadIndex);
        if (pageIndex % 2 == 1) {
            setIndexOfBook(spreadIndex + 1);
        }
        if (this.m_PB_curIndex > this.m_PB_count) {
            Logger.error(LOG_TAG, "notifyFlipToPageByIndex--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + this.m_PB_curIndex + ", m_PB_count = " + this.m_PB_count);
            setIndexOfBook(0);
        }
        final int targetIndex = this.m_PB_curIndex;
        updatePageTitles(targetIndex);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PhotoBookFragment.this.isNavigating) {
                    Logger.debug(PhotoBookFragment.LOG_TAG, "notifyFlipToPageByIndex--->m_PB_curIndex = " + PhotoBookFragment.this.m_PB_curIndex + ", m_PB_lastIndex = " + PhotoBookFragment.this.m_PB_lastIndex);
                    PhotoBookFragment.this.setIndexOfBook(targetIndex);
                    PhotoBookFragment.this.m_PB_lastIndex = targetIndex;
                    try {
                        if (PhotoBookFragment.this.getActivity() != null) {
                            PhotoBookFragment.this.updateLayout();
                            PhotoBookFragment.this.doUIRefresh(PhotoBookFragment.this.m_PB_curIndex, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PhotoBookFragment.this.isFirstLaunch = false;
                    PhotoBookFragment.this.isNavigating = false;
                }
            }
        }, 200L);
    }

    /**
     * Maps a portrait page view index to its spread in the same way (5 becomes 3) and marks a
     * navigation as pending.
     */
    public void setCurrentPageIndexFromPortrait(int pageIndex) {
        Logger.debug(LOG_TAG, "setCurrentPageIndexFromPortrait--->index = " + pageIndex);
        this.isNavigating = true;
        int spreadIndex = pageIndex / 2;
        setIndexOfBook(spreadIndex);
        if (pageIndex % 2 == 1) {
            setIndexOfBook(spreadIndex + 1);
        }
    }

    /**
     * Posts a check that shows the tutorial once three things are ready. The real layer must have
     * the given size and be visible, the common menu must be laid out full width at the bottom of
     * the content, and the right page's default image must have a margin. Until then the check
     * repeats every 50 ms while the activity still wants the tutorial.
     */
    private void scheduleTutorial(final FrameLayout.LayoutParams layoutParams) {
        if (this.showTutorialRunnable == null) {
            this.showTutorialRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean layerReady;
                    boolean menuReady;
                    boolean pageImageReady;
                    if (PhotoBookFragment.this.bookActivity == null) {
                        Logger.error(PhotoBookFragment.LOG_TAG, "m_activity == null");
                        return;
                    }
                    // A visibility other than 0, which is View.VISIBLE, counts as not ready.
                    if (PhotoBookFragment.this.realViewLayer == null || PhotoBookFragment.this.realViewLayer.getWidth() != layoutParams.width || PhotoBookFragment.this.realViewLayer.getHeight() != layoutParams.height || PhotoBookFragment.this.realViewLayer.getVisibility() != 0) {
                        layerReady = false;
                    } else {
                        layerReady = true;
                    }
                    if (PhotoBookFragment.this.commonMenuView.getHeight() != PhotoBookFragment.this.commonMenuView.getMenuTotalHeightInPixels() || PhotoBookFragment.this.commonMenuView.getWidth() != PhotoBookFragment.this.rootWidth) {
                        menuReady = false;
                    } else {
                        View decorView = PhotoBookFragment.this.bookActivity.getWindow().getDecorView();
                        if (decorView == null) {
                            menuReady = false;
                        } else {
                            Point locationInAncestor = AppUtils.getLocationInAncestor((ViewGroup) decorView.findViewById(android.R.id.content), PhotoBookFragment.this.commonMenuView);
                            // The menu must sit at x 0 with its top at the root height plus the
                            // toolbar height less its own height, which is flush with the bottom
                            // of the content.
                            menuReady = locationInAncestor.x == 0 && locationInAncestor.y == PhotoBookFragment.this.rootHeight + PhotoBookFragment.this.bookActivity.getmToolbarHeight() - PhotoBookFragment.this.commonMenuView.getMenuTotalHeightInPixels();
                        }
                    }
                    if (PhotoBookFragment.this.rightPageView == null || PhotoBookFragment.this.rightPageView.getDefaultImageLayoutParam() == null) {
                        pageImageReady = false;
                    } else {
                        FrameLayout.LayoutParams defaultImageLayoutParam = PhotoBookFragment.this.rightPageView.getDefaultImageLayoutParam();
                        pageImageReady = (defaultImageLayoutParam.leftMargin == 0 && defaultImageLayoutParam.topMargin == 0) ? false : true;
                    }
                    Logger.debug(PhotoBookFragment.LOG_TAG, "tutorial ui status : " + layerReady + " " + menuReady + " " + pageImageReady);
                    if (layerReady && menuReady && pageImageReady && PhotoBookFragment.this.bookActivity != null) {
                        // The tutorial is centred on the layer. x is the layer's left margin plus
                        // half its width, and y is its top, the root height less the bottom margin
                        // and the height. Half the layer width and the page height give the size.
                        PhotoBookFragment.this.bookActivity.showTutorial(null, null, (int) (layoutParams.leftMargin + (layoutParams.width / 2.0f)), (int) ((PhotoBookFragment.this.rootHeight - layoutParams.bottomMargin) - layoutParams.height), layoutParams.width / 2.0f, PhotoBookFragment.this.m_PB_height);
                    } else if (PhotoBookFragment.this.bookActivity != null && PhotoBookFragment.this.bookActivity.isShowTutorial()) {
                        PhotoBookFragment.this.uiHandler.postDelayed(this, 50L);
                    }
                }
            };
        }
        this.uiHandler.postDelayed(this.showTutorialRunnable, 50L);
    }

    /**
     * Ends a slide. A right slide (0) leaves the left page in view (alignment 1) and a left slide
     * (1) leaves the right page (alignment 2). The layout is then redone, the animation cleared
     * and touch restored, and the slide's listener is fired once. The message contents are not
     * read.
     */
    private void onLayoutMessage(Message message) {
        if (this.bIsLeftScroll == 1) {
            this.pageAlignment = 2;
        } else if (this.bIsLeftScroll == 0) {
            this.pageAlignment = 1;
        }
        updateLayout();
        this.realViewLayer.clearAnimation();
        enablePageTouchable(true);
        this.curlView.setEnableTouch(true);
        if (this.turnPageListener != null) {
            this.turnPageListener.OnAnimationEnd();
            this.turnPageListener = null;
        }
    }

    /**
     * A quarter of the two-page layer moves it half a page, for example 400 px for 800 px pages. A
     * slide is dropped while another runs or when it repeats the last direction. In landscape, the
     * relayout at the end sets bIsLeftScroll back to -1.
     */
    private void animatePageScroll(float fraction, final AnimationListener animationListener) {
        if (this.bIsAnimation) {
            Logger.error(LOG_TAG, "pageScrollAnimator return--->bIsAnimation = " + this.bIsAnimation + ", isLandscape = " + this.landscape);
            return;
        }
        // Positive fraction slides right and leaves the left page selected.
        this.isLeftPage = fraction > 0.0f;
        int scrollDirection = fraction > 0.0f ? 0 : 1;
        if (scrollDirection == this.bIsLeftScroll) {
            Logger.error(LOG_TAG, "pageScrollAnimator--->need not animation!");
            return;
        }
        this.bIsLeftScroll = scrollDirection;
        this.turnPageListener = animationListener;
        // Slides the real layer horizontally by fraction times its own width, over 200 ms.
        ViewAnimator.doTranslateAnimation(this.realViewLayer, 200, true, 1, 0.0f, 1, fraction, 1, 0.0f, 1, 0.0f, new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // During the slide the curl view stays covered and every touch path is disabled.
                PhotoBookFragment.this.bIsAnimation = true;
                PhotoBookFragment.this.setCurlViewHidden(true);
                PhotoBookFragment.this.enablePageTouchable(false);
                PhotoBookFragment.this.curlView.setEnableTouch(false);
                if (PhotoBookFragment.this.rightPageView != null) {
                    PhotoBookFragment.this.rightPageView.enableTouch(false);
                }
                if (PhotoBookFragment.this.leftPageView != null) {
                    PhotoBookFragment.this.leftPageView.enableTouch(false);
                }
                if (PhotoBookFragment.this.turnPageListener != null) {
                    PhotoBookFragment.this.turnPageListener.OnAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug(PhotoBookFragment.LOG_TAG, "pageScrollAnimator--->onAnimationEnd");
                // The end message is obtained from uiHandler but handled directly rather than
                // sent. Touch on the pages is restored after the relayout.
                PhotoBookFragment.this.onLayoutMessage(Message.obtain(PhotoBookFragment.this.uiHandler, 1001, PhotoBookFragment.this.bIsLeftScroll, 0));
                PhotoBookFragment.this.bIsAnimation = false;
                if (PhotoBookFragment.this.rightPageView != null) {
                    PhotoBookFragment.this.rightPageView.enableTouch(true);
                }
                if (PhotoBookFragment.this.leftPageView != null) {
                    PhotoBookFragment.this.leftPageView.enableTouch(true);
                }
            }
        });
    }

    private void scrollPage(float fraction) {
        animatePageScroll(fraction, null);
    }

    /**
     * Positive when the menu shrank: 300 px before and 200 px now give 100.
     */
    private int getMenuHeightDelta() {
        return this.previousMenuHeight - this.currentMenuHeight;
    }

    /**
     * A background colour menu as the current menu never counts as a change. For any other current
     * menu, the menu has changed when it is not commonMenuView.
     */
    private boolean isMenuChanged() {
        boolean changed = this.commonMenuView != this.currentMenuView;
        WDMenuViewBase menuView = this.currentMenuView;
        return menuView == null || menuView == null || !(menuView instanceof WDBackgroundColorMenuView) ? changed : false;
    }

    /**
     * Applies the results of screens started by this fragment or its activity. Codes 1001, 1003,
     * 1008 and 1010 come from the arrange, change layout, add/remove and metadata screens started
     * in this class. 1004 with RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle extras = intent == null ? null : intent.getExtras();
        // A pending isCancelSelectLayout flag is consumed when the result is a cancel or asks to
        // jump to the edit page. The jump request is then removed from extras, and later checks in
        // this method read that bundle.
        if (((extras != null && extras.containsKey("jumptoeditpage")) || resultCode == Activity.RESULT_CANCELED) && SecurePreferenceManager.instance().getBoolean("isCancelSelectLayout", false)) {
            if (extras != null) {
                extras.remove("jumptoeditpage");
            }
            SecurePreferenceManager.instance().remove("isCancelSelectLayout");
        }
        // For 1002, the selected page is refreshed, or the landscape spread when no page is
        // selected.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if (this.selectedPageView != null) {
                this.selectedPageView.notifyPhotoBookUpdated();
            } else {
                doUIRefresh(false);
            }
        } else if (requestCode != 1004 || resultCode != Activity.RESULT_OK) {
            // Change layout result: the page at page_index replaces the selected view's page, and
            // the album and source chosen there are kept for the next layout change.
            if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
                if (extras != null) {
                    int pageIndex = intent.getIntExtra("page_index", 0);
                    WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);
                    if (intent.getExtras().containsKey("latestAlbum")) {
                        this.latestAlbum = (Album) intent.getExtras().get("latestAlbum");
                    }
                    if (intent.getExtras().containsKey("latestSource")) {
                        this.latestSource = (Source) intent.getExtras().get("latestSource");
                    }
                    if (page != null) {
                        // Without a selected view the result is dropped.
                        if (this.selectedPageView == null) {
                            return;
                        }
                        this.selectedPageView.setWDPage(page);
                        if (this.selectedPageView != null) {
                            this.selectedPageView.notifyPhotoBookUpdated();
                            if (extras.containsKey("jumptoeditpage")) {
                                jumpToEditPage(this.selectedPageView);
                            }
                        }
                        // The selection is cleared and the layout recomputed.
                        this.selectedPageView = null;
                        updateLayout();
                    }
                }
            } else if (requestCode == 1001) {
                // Arrange result: all views are rebuilt, but only when the order changed.
                if (intent != null && intent.getBooleanExtra("isOrderChanged", false)) {
                    doUIRefresh(true);
                }
            } else if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (extras != null && !extras.getBoolean("undo_from_merge_page", false)) {
                        int pageIndex = intent.getIntExtra("page_index", 0);
                        WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);
                        if (page == null) {
                            return;
                        }
                        if (extras.containsKey("isJumpFromFoilAlert") && intent.getBooleanExtra("isJumpFromFoilAlert", false)) {
                            // The foil flows target the front cover view, index 0.
                            this.selectedPageView = (WDPageView) getPageView(0);
                        }
                        if (extras.containsKey("isOnlyShowFoilCover") && intent.getBooleanExtra("isOnlyShowFoilCover", false)) {
                            this.selectedPageView = (WDPageView) getPageView(0);
                        }
                        if (this.selectedPageView == null) {
                            return;
                        }
                        this.selectedPageView.setWDPage(page);
                        LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getLayoutTemplate(page.getLayoutTemplate().getTemplateUID());
                        // A rear cover that would receive a plain page layout gets the default
                        // back-cover layout instead, and the case is sent as a tracking event.
                        if (this.selectedPageView.getPageType() == WDPage.PageType.CoverRear && page.getPageType() == WDPage.PageType.Page) {
                            try {
                                layoutTemplate = LayoutTemplateManager.getInstance().getDefaultBackCoverLayout(PhotoBookManager.getInstance().getCurrentPhotoBook().isSquare());
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Rear Cover Losing", "newPage type is not CoverRear!", "template=" + page.getLayoutTemplate().getTemplateUID() + "." + page.getLayoutTemplate().getCurrentVersion() + ", book=" + PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID() + ", " + Preference.getInstallID(), Long.valueOf(1L));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        onLayoutChanged(layoutTemplate);
                        if (extras.containsKey("jumptoeditpage") && this.selectedPageView != null) {
                            jumpToEditPage(this.selectedPageView, extras.getBoolean("auto_show_edit_caption"));
                        }
                        if (extras.containsKey("isOnlyShowFoilCover") && intent.getBooleanExtra("isOnlyShowFoilCover", false)) {
                            doUIRefresh(true);
                        }
                    } else if (extras != null && extras.getBoolean("undo_from_merge_page", false)) {
                        doUIRefresh(true);
                    }
                }
            } else if (requestCode == 1008) {
                WDDesignPhotoBookActivity.isAddRemovePageShown = false;
                if (resultCode == Activity.RESULT_OK) {
                    setCountOfBook(PageViewFactory.instance().getPageCount() / 2);
                    if (this.m_PB_curIndex > this.m_PB_count) {
                        int rearCoverIndex = this.m_PB_count;
                        setIndexOfBook(rearCoverIndex);
                        this.m_PB_lastIndex = this.m_PB_count;
                    }
                    doUIRefresh(true);
                    PhotoBookUndoManager.INSTANCE.updateLatelySavedFile();
                    if (isFrontPage(this.m_PB_curIndex)) {
                        updateLayout();
                    }
                }
            } else if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
                // Metadata result: when doREQUEST_CODE_METADATA reports a change, the captions are
                // cleared from the selected view and everything is rebuilt.
                if (doREQUEST_CODE_METADATA(intent, requestCode)) {
                    if (this.selectedPageView != null) {
                        this.selectedPageView.clearAllCaptionViews();
                    }
                    doUIRefresh(true);
                }
            } else if (requestCode == 1012 && resultCode == Activity.RESULT_OK) {
                doUIRefresh(true);
            }
        }
    }

    public void setPreviousMenuHeight(int height) {
        this.previousMenuHeight = height;
    }

    /**
     * A height of 0 falls back to the common menu's total height.
     */
    public void setCurrentMenuHeight(int height) {
        this.currentMenuHeight = height;
        if (height == 0 && this.commonMenuView != null) {
            this.currentMenuHeight = this.commonMenuView.getMenuTotalHeightInPixels();
        }
    }

    /**
     * Records the old and new menu heights, makes newMenu the current menu and runs the layout
     * again. If reading a height fails, the menu is still switched, but without a relayout. When
     * the common menu comes back, the selected page's captions stop being editable.
     */
    public void updateLayoutByMenuSwitch(WDMenuViewBase newMenu) {
        if (newMenu == null) {
            Logger.error(LOG_TAG, "updateLayoutByMenuSwitch--->newMenu==null!");
            return;
        }
        if (this.currentMenuView == null) {
            Logger.error(LOG_TAG, "updateLayoutByMenuSwitch--->currentMenuView==null!");
            this.currentMenuView = this.commonMenuView;
        }
        int newMenuHeight = 0;
        try {
            newMenuHeight = newMenu.getMenuTotalHeightInPixels();
            int oldMenuHeight = this.currentMenuView.getMenuTotalHeightInPixels();
            setCurrentMenuHeight(newMenuHeight);
            setPreviousMenuHeight(oldMenuHeight);
            this.previousMenuView = this.currentMenuView;
            this.currentMenuView = newMenu;
            updateLayout();
        } catch (Exception e) {
            e.printStackTrace();
            setCurrentMenuHeight(newMenuHeight);
            this.currentMenuView = newMenu;
        }
        if (newMenu == this.commonMenuView && this.selectedPageView != null) {
            this.selectedPageView.setCaptionEditable(false);
        }
    }

    /**
     * The arrange screen is started from the activity, so its result, with code 1001, is delivered
     * to the activity's onActivityResult.
     */
    @Override
    public void onClickArrangePage() {
        super.onClickArrangePage();
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), WDArrangePageActivity.class);
            intent.putExtra("mode", 3);
            getActivity().startActivityForResult(intent, 1001);
        }
    }

    /**
     * Opens the background colour menu together with the common menu.
     */
    @Override
    public void onClickBackground() {
        super.onClickBackground();
        if (this.bookActivity != null) {
            this.bookActivity.showBackgroundcolorMenu(true);
            this.bookActivity.showCommonMenu(true, null);
        }
    }

    /**
     * Refuses to open when the book already holds the maximum page count for its shape. Otherwise
     * it offers up to the remaining number, for example 60 when 40 of 100 pages are used, added at
     * the end by default. An undo snapshot is saved after the pages are added.
     */
    @Override
    public void onClickAddPage() {
        super.onClickAddPage();
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        int pageMaxNum = DeveloperPreferences.pageMaxNum(currentPhotoBook != null && currentPhotoBook.isSquare());
        if (currentPhotoBook != null && currentPhotoBook.getInternalPageCount() >= pageMaxNum) {
            PhotoBook.showMaximumWarningDialog(getActivity(), currentPhotoBook.isSquare());
            return;
        }
        AddPagesSheet addPagesSheet = AddPagesSheet.newInstance(CountryLocale.getString(R.string.TXT_MENU_ADDPAGES), PageAdder.PagePosition.END, pageMaxNum - PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount(), 1, PhotoBookManager.getInstance().getCurrentPhotoBook().getInternalPageCount(), 1);
        addPagesSheet.setDialogListener(new AddPagesSheet.PickListener() {
            @Override
            public void onPick(PageAdder.PagePosition pagePosition, int index, int quantity, ArrayList<String> addedPhotoIds, ArrayList<String> removedPhotoIds) {
                PhotoBookFragment.this.addPages(pagePosition, index, quantity, addedPhotoIds, removedPhotoIds);
                PhotoBookUndoManager.INSTANCE.updateLatelySavedFile();
            }
        });
        addPagesSheet.show(getActivity().getSupportFragmentManager(), "AddPagesDialog");
    }

    @Override
    public void onClickDeletePage() {
        super.onClickDeletePage();
        if (getActivity() == null) {
            Logger.error(LOG_TAG, "onClickDeletePage: getActivity() == null");
            return;
        }
        // The add/remove screen opens in mode 2 at the current right page view, for example 6 on
        // spread 3. Its result comes back with code 1008.
        Intent intent = new Intent(getActivity(), WDAddRemovePageActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("startindex", this.m_PB_curIndex * 2);
        startActivityForResult(intent, 1008);
    }

    @Override
    public void onClickMetadata() {
        // Passes the book's four social metadata switches to the picker. The result, with code
        // 1010, is delivered to the activity.
        if (getActivity() == null || PhotoBookManager.getInstance().getCurrentPhotoBook() == null) {
            Logger.error(LOG_TAG, "onClickMetadata--->getActivity()==null || CurrentPhotoBook==null!");
            return;
        }
        super.onClickMetadata();
        Intent intent = new Intent(getActivity(), SelectMetadataActivity.class);
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        intent.putExtra("metadata_likes", currentPhotoBook.isSocialMetaLikes());
        intent.putExtra("metadata_caption", currentPhotoBook.isSocialMetaCaption());
        intent.putExtra("metadata_location", currentPhotoBook.isSocialMetaLocation());
        intent.putExtra("metadata_date", currentPhotoBook.isSocialMetaDate());
        getActivity().startActivityForResult(intent, 1010);
    }

    /**
     * Rebuilds the options menu from scratch. Mode 1 gets only Done. Otherwise live chat is added
     * unless the menu type is 2, and then, unless the activity shows its own OK, a checkout item
     * whose id is its string resource id. Self-service books get the submit text instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        if (this.optionsMenuMode == 1) {
            NavigationHelper.CommonMenuCreation(menu, R.string.TXT_DONE, 2131231253);
            super.onCreateOptionsMenu(menu, menuInflater);
        } else {
            if (((WDDesignPhotoBookActivity) getActivity()).getMenuManager().getCurMenuType() != 2) {
                super.addLiveChatToOptionMenu(menu);
            }
            if (this.bookActivity != null && this.bookActivity.isNeedShowOK()) {
                return;
            }
            int checkoutTextId = R.string.TXT_CHECKOUT;
            if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null && PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
                checkoutTextId = R.string.SS_SELF_SERVICE_SUBMIT;
            }
            menu.add(0, checkoutTextId, 0, CountryLocale.getString(checkoutTextId)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            super.onCreateOptionsMenu(menu, menuInflater);
        }
    }

    /**
     * Home goes back, or in mode 1 returns to the normal mode and reopens the common menu. When an
     * edit fragment is open, home returns false. Checkout and submit ask about the cover photo and
     * caption, except in mode 1, and 10001 opens live chat. Other items show the up arrow again
     * and return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (((WDDesignPhotoBookActivity) getActivity()).isNeedShowBack()) {
                if (getActivity() != null && (getActivity() instanceof WDDesignPhotoBookActivity)) {
                    if (((WDDesignPhotoBookActivity) getActivity()).isEditFragmentShown()) {
                        return false;
                    }
                    ((WDDesignPhotoBookActivity) getActivity()).performBackPressed();
                } else {
                    ((WDDesignPhotoBookActivity) getActivity()).performBackPressed();
                }
            } else if (this.optionsMenuMode == 1) {
                this.optionsMenuMode = 0;
                WDMenuViewBase menuView = this.commonMenuView;
                if (menuView != null && !menuView.isMenuViewPresented()) {
                    menuView.show(this.activity, true);
                }
            } else if (((WDDesignPhotoBookActivity) getActivity()).isEditFragmentShown()) {
                return false;
            } else {
                ((WDDesignPhotoBookActivity) getActivity()).performBackPressed();
            }
        } else if (menuItem.getItemId() == R.string.TXT_CHECKOUT) {
            if (this.optionsMenuMode != 1) {
                this.bookActivity.coverPhotoAndCaptionAlert();
            }
        } else if (menuItem.getItemId() == R.string.SS_SELF_SERVICE_SUBMIT) {
            if (this.optionsMenuMode != 1) {
                this.bookActivity.coverPhotoAndCaptionAlert();
            }
        } else if (menuItem.getItemId() != 10001) {
            showHomeButton(null);
            return false;
        } else if (this.optionsMenuMode != 1) {
            if (((WDDesignPhotoBookActivity) getActivity()).isEditFragmentShown()) {
                SecurePreferenceManager.instance().putString("livechat_track_param", WDEditPageFragment.class.getSimpleName());
            }
            super.startLiveChatActivity("WDPhotoBookFragment");
        }
        return true;
    }

    private void showHomeButton(View view) {
        if (this.bookActivity != null) {
            this.bookActivity.showHomeAsUp();
        }
    }

    /**
     * Applies the template to the selected page view and saves its page. Nothing happens when no
     * page is selected.
     */
    @Override
    public void onLayoutChanged(LayoutTemplate layoutTemplate) {
        if (this.selectedPageView != null) {
            this.selectedPageView.changeLayout(layoutTemplate);
            if (this.selectedPageView.getWDPage() != null) {
                this.selectedPageView.getWDPage().doSave();
            }
        }
    }

    /**
     * Marks the book dirty and broadcasts the edit. The fill is stored on the book and passed to
     * every fragment, and the page views are repainted. The spread is refreshed in landscape only,
     * and the spine too on the front cover.
     */
    @Override
    public void onBackgroundColorSelected(BackgroundFill backgroundFill) {
        if (this.bookActivity != null) {
            this.bookActivity.setDirty(true);
        }
        PhotoBookManager.getInstance().broadcastBookEdited();
        this.backgroundFill = backgroundFill;
        if (getActivity() instanceof WDDesignPhotoBookActivity) {
            ((WDDesignPhotoBookActivity) getActivity()).updateBackgroundColorInAllFragment(this.backgroundFill);
        }
        PhotoBookManager.getInstance().getCurrentPhotoBook().setBookBg(backgroundFill);
        PhotoBookManager.getInstance().getCurrentPhotoBook().changeBackgroundForPageViews(new PhotoBook.BackgroundChangeListener() {
        });
        doUIRefresh(false);
        if (isFrontPage(this.m_PB_curIndex) && this.spinePageView != null) {
            this.spinePageView.refresh();
        }
    }

    /**
     * Starts from the gallery's latest album. An album without an id is dropped, but its source is
     * kept.
     */
    private void loadLatestAlbum() {
        this.latestAlbum = BaseGalleryProvider.getLatestAlbum();
        if (this.latestAlbum != null) {
            this.latestSource = this.latestAlbum.from;
            if (this.latestAlbum.id == null) {
                this.latestAlbum = null;
            }
        }
    }

    /**
     * Opens the layout picker for pageView in half-screen mode, passing the tapped slot, the page
     * index and the latest album. The result, with code 1003, is delivered to the activity.
     */
    public void gotoChangeLayout(WDPageView pageView) {
        loadLatestAlbum();
        this.selectedPageView = pageView;
        LayoutPageProvider.instance().InitPageViewProvider(pageView.getWDPage(), pageView.getPageIndex());
        Intent intent = new Intent(getActivity(), WDChangeLayoutActivity.class);
        intent.putExtra("slot", pageView.getM_gesture_imageView().getPhotoSlot());
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("singlemode", false);
        intent.putExtra("page_index", pageView.getPageIndex());
        intent.putExtra("latestAlbum", this.latestAlbum);
        intent.putExtra("latestSource", this.latestSource);
        getActivity().startActivityForResult(intent, 1003);
        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    public void enablePageTouchable(boolean enabled) {
        this.mEnablePageTouch = enabled;
    }

    /**
     * After this call the action-bar terms in layoutPages add nothing.
     */
    private void resetActionBarHeight() {
        this.actionBarHeight = 0;
        this.actionBarOffset = 0;
        Logger.debug(LOG_TAG, "getActionBarHeight--->Actionbar h = " + this.actionBarHeight);
    }

    /**
     * This does not change the curl view's own visibility. Hiding shows the blank layer over the
     * curl view, and showing removes that layer.
     */
    private void setCurlViewHidden(boolean hidden) {
        Logger.debug("bugtest", "hide CurlView--->" + hidden);
        if (hidden) {
            this.blankLayer.setVisibility(View.VISIBLE);
        } else {
            this.blankLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding also hides the cover, spine and page backgrounds. Showing restores only the real
     * layer and leaves those to layoutPages and onCurlPageChanged.
     */
    private void setRealViewHidden(boolean hidden) {
        Logger.debug("bugtest", "hide RealView--->" + hidden);
        if (hidden) {
            this.realViewLayer.setVisibility(View.GONE);
            this.coverBgView.setVisibility(View.GONE);
            this.spineLayout.setVisibility(View.GONE);
            this.leftPageBg.setVisibility(View.GONE);
            this.rightPageBg.setVisibility(View.GONE);
            return;
        }
        this.realViewLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets both title views and the curl view's titles for spreadIndex, finding the text views
     * lazily. It returns if either text view cannot be found.
     */
    private void updatePageTitles(int spreadIndex) {
        if (this.rootView != null && this.leftPageText == null) {
            this.leftPageText = (TextView) this.rootView.findViewById(R.id.txt_page_left);
        }
        if (this.leftPageText == null) {
            return;
        }
        if (this.rootView != null && this.rightPageText == null) {
            this.rightPageText = (TextView) this.rootView.findViewById(R.id.txt_page_right);
        }
        if (this.rightPageText == null) {
            return;
        }
        // Titles: 0 is the front cover, 1 is inside cover plus page 1, and spread spreadIndex is pages 2 * spreadIndex - 2
        // and 2 * spreadIndex - 1. For example, spread 3 shows pages 4 and 5.
        if (spreadIndex == 0) {
            setArrowsVisible(false);
            this.leftPageText.setText("");
            this.leftPageText.setVisibility(View.INVISIBLE);
            this.rightPageText.setText(CountryLocale.getString(R.string.TXT_PAGE_FRONT));
            this.rightPageText.setVisibility(View.VISIBLE);
            this.curlView.setPageTitles("", CountryLocale.getString(R.string.TXT_PAGE_FRONT));
        } else if (spreadIndex == 1) {
            setArrowsVisible(true);
            this.leftPageText.setText(CountryLocale.getString(R.string.TXT_PAGE_INSIDE));
            this.leftPageText.setVisibility(View.VISIBLE);
            this.rightPageText.setText(String.format(Locale.getDefault(), "%s %d", CountryLocale.getString(R.string.TXT_PAGE), Integer.valueOf((spreadIndex * 2) - 1)));
            this.rightPageText.setVisibility(View.VISIBLE);
            this.curlView.setPageTitles(CountryLocale.getString(R.string.TXT_PAGE_INSIDE), CountryLocale.getString(R.string.TXT_PAGE) + " " + ((spreadIndex * 2) - 1));
        } else if (spreadIndex != this.m_PB_count - 1) {
            // Rear cover: only the back title, on the left, with the page backgrounds hidden.
            if (spreadIndex == this.m_PB_count) {
                setArrowsVisible(false);
                this.leftPageText.setText(CountryLocale.getString(R.string.TXT_PAGE_BACK));
                this.leftPageText.setVisibility(View.VISIBLE);
                this.rightPageText.setText("");
                this.rightPageText.setVisibility(View.VISIBLE);
                this.curlView.setPageTitles(CountryLocale.getString(R.string.TXT_PAGE_BACK), "");
            } else {
                try {
                    setArrowsVisible(true);
                    this.leftPageText.setText(String.format(Locale.getDefault(), "%s %d", CountryLocale.getString(R.string.TXT_PAGE), Integer.valueOf((spreadIndex * 2) - 2)));
                    this.leftPageText.setVisibility(View.VISIBLE);
                    this.rightPageText.setText(String.format(Locale.getDefault(), "%s %d", CountryLocale.getString(R.string.TXT_PAGE), Integer.valueOf((spreadIndex * 2) - 1)));
                    this.rightPageText.setVisibility(View.VISIBLE);
                    this.curlView.setPageTitles(CountryLocale.getString(R.string.TXT_PAGE) + " " + ((spreadIndex * 2) - 2), CountryLocale.getString(R.string.TXT_PAGE) + " " + ((spreadIndex * 2) - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    PhotoBookLogger.sendExceptionToGA(e);
                }
            }
        } else if (PhotoBookManager.getInstance().getCurrentPhotoBook().getPageAddPageIndex() % 2 == 1) {
            setArrowsVisible(true);
            this.leftPageText.setText("");
            this.leftPageText.setVisibility(View.VISIBLE);
            this.rightPageText.setText(CountryLocale.getString(R.string.TXT_PAGE_INSIDE));
            this.rightPageText.setVisibility(View.VISIBLE);
            this.curlView.setPageTitles("", CountryLocale.getString(R.string.TXT_PAGE_INSIDE));
        } else {
            setArrowsVisible(true);
            this.leftPageText.setText(String.format(Locale.getDefault(), "%s %d", CountryLocale.getString(R.string.TXT_PAGE), Integer.valueOf((spreadIndex * 2) - 2)));
            this.leftPageText.setVisibility(View.VISIBLE);
            this.rightPageText.setText(CountryLocale.getString(R.string.TXT_PAGE_INSIDE));
            this.rightPageText.setVisibility(View.VISIBLE);
            this.curlView.setPageTitles(CountryLocale.getString(R.string.TXT_PAGE) + " " + ((spreadIndex * 2) - 2), CountryLocale.getString(R.string.TXT_PAGE_INSIDE));
        }
    }

    /**
     * Shows or hides the page background images; hidden ones become INVISIBLE, so they keep their
     * place in the layout. While mIsDisableClick is set they stay hidden.
     */
    private void setArrowsVisible(boolean visible) {
        if (!visible || this.mIsDisableClick) {
            if (this.leftPageBg != null) {
                this.leftPageBg.setVisibility(View.INVISIBLE);
            }
            if (this.rightPageBg != null) {
                this.rightPageBg.setVisibility(View.INVISIBLE);
                return;
            }
            return;
        }
        if (this.leftPageBg != null) {
            this.leftPageBg.setVisibility(View.VISIBLE);
        }
        if (this.rightPageBg != null) {
            this.rightPageBg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After pages are deleted, refreshes the spread (landscape only) and flips to the index the
     * book reports for the first deleted page. A null or empty list does nothing.
     */
    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> deletedPages) {
        if (deletedPages == null || deletedPages.size() <= 0) {
            return;
        }
        doUIRefresh();
        notifyFlipToPageByIndex(PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(deletedPages.get(0)));
    }

    /**
     * Refreshes only one side: the left page when it exists, otherwise the right page.
     */
    public void notifyDataUpdated() {
        if (this.leftPageView != null) {
            this.leftPageView.notifyPhotoBookUpdated();
        } else if (this.rightPageView != null) {
            this.rightPageView.notifyPhotoBookUpdated();
        }
    }

    /**
     * Right page view index of the current spread, for example 6 on spread 3.
     */
    public int getPageViewIndex() {
        return this.m_PB_curIndex * 2;
    }

    public void setFirstLaunchFlag(boolean firstLaunch) {
        this.isFirstLaunch = firstLaunch;
    }

    private boolean shouldAnimateFlip() {
        return this.shouldAnimate;
    }

    @Override
    protected void doShowBackCoverLogo(boolean showLogo) {
        if (this.selectedPageView == null) {
            Logger.error(LOG_TAG, "doShowBackCoverLogo--->menu_PageView==null!");
        } else if (showLogo) {
            Logger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
            this.selectedPageView.doShowLogo(true);
        } else {
            Logger.debug(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
            this.selectedPageView.doShowLogo(false);
        }
    }

    /**
     * Stores the spread without any bounds check and passes it to the curl view when one exists.
     * Callers clamp the value where needed.
     */
    public void setIndexOfBook(int index) {
        this.m_PB_curIndex = index;
        if (this.curlView == null) {
            Logger.error(LOG_TAG, "setIndexOfBook--->mCurlView==null!");
        } else {
            this.curlView.setIndexOfBook(index);
        }
    }

    /**
     * Stores the rear cover's spread index and passes it to the curl view.
     */
    public void setCountOfBook(int count) {
        this.m_PB_count = count;
        if (this.curlView == null) {
            Logger.error(LOG_TAG, "setCountOfBook--->mCurlView==null!");
        } else {
            this.curlView.setCountOfBook(count);
        }
    }

    private float getPageRatio() {
        return DimensionHelper.getInstance().getCurrentBookPageRatio();
    }

    /**
     * False when no book is open.
     */
    private boolean isSquareBook() {
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        return currentPhotoBook != null && currentPhotoBook.isSquare();
    }

    private boolean isFrontPage(int spreadIndex) {
        return spreadIndex == 0;
    }

    /**
     * A menu choice: a menu view and a show flag, both reset when the object is built.
     */
    class MenuState {
        public WDMenuViewBase menuView = null;
        public boolean showMenu = true;

        public MenuState() {
            reset();
        }

        public void reset() {
            this.menuView = null;
            this.showMenu = true;
        }
    }

    /**
     * Inputs of one layout pass. updateLayout resets and refills it each time.
     */
    public static class LayoutState {
        public float offsetY = 0.0f;
        public int menuDelta = 0;
        public boolean menuChanged = false;
        public boolean isTopAligned = false;
        public int currentMenuHeight = 0;
        public int previousMenuHeight = 0;

        public void reset() {
            this.offsetY = 0.0f;
            this.menuDelta = 0;
            this.menuChanged = false;
            this.isTopAligned = false;
            this.currentMenuHeight = 0;
            this.previousMenuHeight = 0;
        }
    }

    /**
     * Handles the 1001 layout message for a fragment it holds weakly. Once the fragment has been
     * collected, messages are dropped without reaching the base handler.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<PhotoBookFragment> fragmentRef;

        public FragmentHandler(PhotoBookFragment photoBookFragment) {
            this.fragmentRef = new WeakReference<>(photoBookFragment);
        }

        @Override
        public void handleMessage(Message message) {
            PhotoBookFragment photoBookFragment = this.fragmentRef.get();
            if (photoBookFragment != null) {
                switch (message.what) {
                    case 1001:
                        photoBookFragment.onLayoutMessage(message);
                        break;
                }
                super.handleMessage(message);
            }
        }
    }

    /**
     * Runs the layout again when the root changes size, unless the fragment is paused. The pass
     * runs only while the curl view is not VISIBLE and the new size agrees with the orientation.
     * Portrait alignment then follows whichever side is selected, and an index past the count
     * resets to spread 0.
     */
    private class RootSizeObserver implements DeskRootView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (PhotoBookFragment.this.paused) {
                return;
            }
            if (PhotoBookFragment.this.curlView.getVisibility() != 0) {
                PhotoBookFragment.this.landscape = PhotoBookFragment.this.isLandscape();
                if (PhotoBookFragment.this.landscape && w < h || !PhotoBookFragment.this.landscape && w > h) {
                    Logger.error(PhotoBookFragment.LOG_TAG, "RootSizeChangedObserver--->Filter onSizeChanged, cause it is not real landscape");
                    return;
                }
                PhotoBookFragment.this.resetActionBarHeight();
                if (PhotoBookFragment.this.landscape) {
                    PhotoBookFragment.this.landscape = true;
                    PhotoBookFragment.this.pageAlignment = 0;
                } else {
                    PhotoBookFragment.this.landscape = false;
                    if (PhotoBookFragment.this.selectedPageView == PhotoBookFragment.this.leftPageView) {
                        PhotoBookFragment.this.pageAlignment = 1;
                    } else if (PhotoBookFragment.this.selectedPageView == PhotoBookFragment.this.rightPageView) {
                        PhotoBookFragment.this.pageAlignment = 2;
                    }
                }
                if (PhotoBookFragment.this.m_PB_curIndex > PhotoBookFragment.this.m_PB_count) {
                    Logger.error(PhotoBookFragment.LOG_TAG, "RootSizeChangedObserver--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + PhotoBookFragment.this.m_PB_curIndex + ", m_PB_count = " + PhotoBookFragment.this.m_PB_count);
                    PhotoBookFragment.this.setIndexOfBook(0);
                }
                PhotoBookFragment.this.updateLayout();
                PhotoBookFragment.this.doUIRefresh();
            }
        }
    }

    /**
     * Runs when the page in a curl slot finishes loading. It picks a raster colour for pages that
     * need one, then recaptures that slot's bitmap without rendering the curl view again.
     */
    public class DefaultPageLoadingListener implements WDPageView.PageLoadingListener {
        @Override
        public void onPageLoadingComplete(WDPageView pageView) {
            if (pageView.getWDPage() != null && (pageView.getWDPage().shouldDetectColorForRaster() || pageView.getWDPage().isSomeSlotOverlap()) && !pageView.getWDPage().hasOverlappedRasterColor()) {
                WDPageView.getProperRasterColorForCoverPage(pageView, pageView.getWDPage());
            }
            for (int i = 0; i < PhotoBookFragment.this.curlPageViews.length; i++) {
                if (pageView == PhotoBookFragment.this.curlPageViews[i]) {
                    PhotoBookFragment.this.curlPageBitmaps[i] = pageView.getCachedBmpOfView();
                    return;
                }
            }
        }

        @Override
        public void onImageLoadingComplete(Bitmap bitmap, WDPageView wDPageView, PhotoSlot photoSlot) {
        }

        @Override
        public void onImageLoadingFailed(WDPageView wDPageView, PhotoSlot photoSlot) {
        }

        @Override
        public void onImageLoadingStarted(WDPageView wDPageView, PhotoSlot photoSlot) {
        }
    }

    /**
     * Receives turn events from the curl view and keeps m_PB_curIndex, the real layer and the
     * cover slide in step with them.
     */
    private class PhotoBookCurlListener implements CurlPageListener {
        @Override
        public void onCurlPageChanged(final int newIndex) {
            // The work is posted to the UI thread. newIndex only clamps the index when it is out
            // of range; in range, onCurlPageIndexPlus or onCurlPageIndexMinus has already moved
            // it.
            PhotoBookFragment.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("bugtest", "onCurlPageChanged--->m_PB_curIndex  = " + PhotoBookFragment.this.m_PB_curIndex + ", m_PB_lastIndex = " + PhotoBookFragment.this.m_PB_lastIndex);
                    Logger.debug("pagination", "onCurlPageChanged--->m_PB_curIndex  = " + PhotoBookFragment.this.m_PB_curIndex + ", m_PB_lastIndex = " + PhotoBookFragment.this.m_PB_lastIndex);
                    if (newIndex < 0) {
                        PhotoBookFragment.this.setIndexOfBook(0);
                    } else if (newIndex > PhotoBookFragment.this.m_PB_count) {
                        PhotoBookFragment.this.setIndexOfBook(PhotoBookFragment.this.m_PB_count);
                    }
                    // A curl that ends on the same spread only restores the real layer, its titles
                    // and the visibility of the cover layers.
                    if (PhotoBookFragment.this.m_PB_curIndex == PhotoBookFragment.this.m_PB_lastIndex) {
                        Logger.error(PhotoBookFragment.LOG_TAG, "onCurlPageChanged--->m_PB_curIndex==m_PB_lastIndex");
                        PhotoBookFragment.this.updatePageTitles(PhotoBookFragment.this.m_PB_curIndex);
                        PhotoBookFragment.this.setCurlViewHidden(true);
                        PhotoBookFragment.this.setRealViewHidden(false);
                        // The cover layers show on spread 0 and on the rear cover, by the same
                        // parity rule as layoutPages. On other spreads they are hidden.
                        if (PhotoBookFragment.this.m_PB_curIndex != 0 && (PhotoBookFragment.this.m_PB_curIndex != PhotoBookFragment.this.m_PB_count - 1 || PageViewFactory.instance().getPageCount() % 2 != 1) && (PhotoBookFragment.this.m_PB_curIndex != PhotoBookFragment.this.m_PB_count || PageViewFactory.instance().getPageCount() % 2 != 0)) {
                            PhotoBookFragment.this.coverBgView.setVisibility(View.INVISIBLE);
                            PhotoBookFragment.this.spineLayout.setVisibility(View.GONE);
                        } else {
                            PhotoBookFragment.this.coverBgView.setVisibility(View.VISIBLE);
                            if (PhotoBookFragment.this.isFrontPage(PhotoBookFragment.this.m_PB_curIndex)) {
                                PhotoBookFragment.this.spineLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        PhotoBookFragment.this.curlView.setEnableTouch(true);
                        return;
                    }
                    PhotoBookFragment.this.initRealView(PhotoBookFragment.this.rootView);
                    // In landscape, or in portrait with viewMode 1, arriving at or leaving a cover
                    // slides the layer half a page before the turn finishes. The slide goes left
                    // onto the front cover and right onto the rear cover, and the opposite way
                    // when leaving them.
                    if (!PhotoBookFragment.this.skipTurnPageAnim && (PhotoBookFragment.this.landscape || (!PhotoBookFragment.this.landscape && PhotoBookFragment.this.viewMode == 1))) {
                        if ((PhotoBookFragment.this.m_PB_curIndex == 0 && PhotoBookFragment.this.m_PB_lastIndex != PhotoBookFragment.this.m_PB_curIndex) || ((PhotoBookFragment.this.m_PB_curIndex == PhotoBookFragment.this.m_PB_count && PhotoBookFragment.this.m_PB_lastIndex != PhotoBookFragment.this.m_PB_curIndex) || PhotoBookFragment.this.m_PB_lastIndex == PhotoBookFragment.this.m_PB_count || PhotoBookFragment.this.m_PB_lastIndex == 0)) {
                            // shouldAnimate is set so the posted slide runs: true when arriving at
                            // a cover and false when leaving one, because the slides for leaving
                            // test for false.
                            if (PhotoBookFragment.this.m_PB_curIndex != 0 && PhotoBookFragment.this.m_PB_curIndex != PhotoBookFragment.this.m_PB_count) {
                                if (PhotoBookFragment.this.shouldAnimate) {
                                    PhotoBookFragment.this.shouldAnimate = false;
                                }
                            } else if (!PhotoBookFragment.this.shouldAnimate) {
                                PhotoBookFragment.this.shouldAnimate = true;
                            }
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (PhotoBookFragment.this.m_PB_curIndex == 0 && PhotoBookFragment.this.m_PB_lastIndex != PhotoBookFragment.this.m_PB_curIndex) {
                                        if (PhotoBookFragment.this.shouldAnimateFlip()) {
                                            PhotoBookFragment.this.scrollPage(-0.25f);
                                            PhotoBookFragment.this.shouldAnimate = false;
                                        }
                                    } else if (PhotoBookFragment.this.m_PB_curIndex == PhotoBookFragment.this.m_PB_count && PhotoBookFragment.this.m_PB_lastIndex != PhotoBookFragment.this.m_PB_curIndex) {
                                        if (PhotoBookFragment.this.shouldAnimateFlip()) {
                                            PhotoBookFragment.this.scrollPage(0.25f);
                                            PhotoBookFragment.this.shouldAnimate = false;
                                        }
                                    } else if (PhotoBookFragment.this.m_PB_lastIndex == PhotoBookFragment.this.m_PB_count) {
                                        if (!PhotoBookFragment.this.shouldAnimateFlip()) {
                                            PhotoBookFragment.this.scrollPage(-0.25f);
                                            PhotoBookFragment.this.shouldAnimate = true;
                                        }
                                    } else if (PhotoBookFragment.this.m_PB_lastIndex == 0 && !PhotoBookFragment.this.shouldAnimateFlip()) {
                                        PhotoBookFragment.this.scrollPage(0.25f);
                                        PhotoBookFragment.this.shouldAnimate = true;
                                    }
                                    PhotoBookFragment.this.finishCurlPageChange();
                                }
                            });
                        } else {
                            PhotoBookFragment.this.finishCurlPageChange();
                        }
                    } else {
                        PhotoBookFragment.this.finishCurlPageChange();
                    }
                }
            });
        }

        @Override
        public void onCurlPageStartCurl(int direction, int curlIndex) {
            Logger.debug(PhotoBookFragment.LOG_TAG, "onCurlPageStartCurl--->page = " + direction + ", m_PB_curIndex = " + PhotoBookFragment.this.m_PB_curIndex);
            // Neighbour pages are not drawn for direction 1 from spread 0 or 1, or for direction 2
            // from spread count-1.
            if ((direction == 1 && PhotoBookFragment.this.m_PB_curIndex == 1) || ((direction == 2 && PhotoBookFragment.this.m_PB_curIndex == PhotoBookFragment.this.m_PB_count - 1) || (direction == 1 && PhotoBookFragment.this.m_PB_curIndex == 0))) {
                Logger.error(PhotoBookFragment.LOG_TAG, "onCurlPageStartCurl--->disable DrawFrontRearNeighbourFlag");
                PhotoBookFragment.this.curlView.setDrawNeighbourPageFlag(false);
            }
            // A curl in progress uncovers the curl view and hides the real layer.
            PhotoBookFragment.this.setCurlViewHidden(false);
            PhotoBookFragment.this.setRealViewHidden(true);
        }

        @Override
        public void onCurlPageStartCurlAnimation(int curlPageLayoutIndex) {
            Logger.debug("bugtest", "onCurlPageStartCurlAnimation--->index = " + curlPageLayoutIndex);
            // Curl touch stays off until the turn finishes.
            PhotoBookFragment.this.curlView.setEnableTouch(false);
        }

        @Override
        public void onCurlPageIndexPlus() {
            // Index moves stay within 0..m_PB_count.
            if (PhotoBookFragment.this.m_PB_curIndex < PhotoBookFragment.this.m_PB_count) {
                PhotoBookFragment.this.setIndexOfBook(PhotoBookFragment.this.m_PB_curIndex + 1);
            }
        }

        @Override
        public void onCurlPageIndexMinus() {
            if (PhotoBookFragment.this.m_PB_curIndex > 0) {
                PhotoBookFragment.this.setIndexOfBook(PhotoBookFragment.this.m_PB_curIndex - 1);
            }
        }
    }

    /**
     * Handles curl view size changes like RootSizeObserver, but without the visibility check.
     * Portrait alignment is 2 on the front cover and 1 on spread count-1, and otherwise follows
     * isLeftPage. After the layout and refresh it posts a second pass that runs in landscape only.
     */
    private class CurlSizeObserver implements CurlView.CurlSizeListener {
        @Override
        public void onSizeChanged(int width, int height) {
            if (PhotoBookFragment.this.paused) {
                return;
            }
            PhotoBookFragment.this.landscape = PhotoBookFragment.this.isLandscape();
            if ((!PhotoBookFragment.this.landscape || width >= height) && (PhotoBookFragment.this.landscape || width <= height)) {
                PhotoBookFragment.this.resetActionBarHeight();
                if (PhotoBookFragment.this.landscape) {
                    PhotoBookFragment.this.landscape = true;
                    PhotoBookFragment.this.pageAlignment = 0;
                } else {
                    PhotoBookFragment.this.landscape = false;
                    if (PhotoBookFragment.this.m_PB_curIndex == 0) {
                        PhotoBookFragment.this.pageAlignment = 2;
                    } else if (PhotoBookFragment.this.m_PB_curIndex == PhotoBookFragment.this.m_PB_count - 1) {
                        PhotoBookFragment.this.pageAlignment = 1;
                    } else if (PhotoBookFragment.this.isLeftPage) {
                        PhotoBookFragment.this.pageAlignment = 1;
                    } else {
                        PhotoBookFragment.this.pageAlignment = 2;
                    }
                }
                if (PhotoBookFragment.this.m_PB_curIndex > PhotoBookFragment.this.m_PB_count) {
                    Logger.error(PhotoBookFragment.LOG_TAG, "SizeChangedObserver--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + PhotoBookFragment.this.m_PB_curIndex + ", m_PB_count = " + PhotoBookFragment.this.m_PB_count);
                    PhotoBookFragment.this.setIndexOfBook(0);
                }
                PhotoBookFragment.this.updateLayout();
                PhotoBookFragment.this.doUIRefresh();
                if (width > height) {
                    PhotoBookFragment.this.curlView.setViewMode(2);
                } else {
                    PhotoBookFragment.this.curlView.setViewMode(2);
                }
                PhotoBookFragment.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PhotoBookFragment.this.isLandscape()) {
                            PhotoBookFragment.this.updateLayout();
                            PhotoBookFragment.this.doUIRefresh();
                        }
                    }
                });
                return;
            }
            Logger.error(PhotoBookFragment.LOG_TAG, "CurlSizeChangedObserver--->Filtered, cause it is not real landscape");
        }
    }

    /**
     * Feeds the curl view from curlPageBitmaps. loadCurlViews and flipToFrontPage set its page
     * count.
     */
    private class CurlPageSource implements CurlView.CurlPageProvider {
        private int pageCount = 0;

        public void setPageCount(int count) {
            this.pageCount = count;
        }

        @Override
        public int getPageCount() {
            return this.pageCount;
        }

        /**
         * Textures the curl page at index. Side 1 gets the bitmap as it is, side 2 a flipped one,
         * written below as side 1 over side 2. With four pages: 0 is blank over slot 0, 1 is slot
         * 1 over slot 2, 2 is slot 3 over slot 4, and 3 is slot 5 over blank. With two, the front
         * cover has slot 0 over slot 1 and slot 2 over blank, and the rear cover has blank over
         * slot 0 and slot 1 over slot 2. Missing bitmaps become white smoke.
         */
        @Override
        public void updatePage(CurlPage curlPage, int width, int height, int index) {
            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, count = " + this.pageCount + ", index = " + index + ", [" + width + ", " + height + "]");
            if (this.pageCount == 2) {
                if (PhotoBookFragment.this.m_PB_curIndex == 0) {
                    if (index != 0) {
                        if (index == 1) {
                            if (PhotoBookFragment.this.curlPageBitmaps[2] != null) {
                                curlPage.setTexture(PhotoBookFragment.this.curlPageBitmaps[2], 1);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(PhotoBookFragment.this.curlPageBitmaps[2]));
                            } else {
                                curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 2---");
                            }
                            curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                        }
                    } else {
                        if (PhotoBookFragment.this.curlPageBitmaps[0] != null) {
                            curlPage.setTexture(PhotoBookFragment.this.curlPageBitmaps[0], 1);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(PhotoBookFragment.this.curlPageBitmaps[0]));
                        } else {
                            curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 0---");
                        }
                        if (PhotoBookFragment.this.curlPageBitmaps[1] != null) {
                            curlPage.setTexture(PhotoBookFragment.this.flipBitmap(PhotoBookFragment.this.curlPageBitmaps[1]), 2);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 1, " + String.valueOf(PhotoBookFragment.this.curlPageBitmaps[1]));
                        } else {
                            curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 1---");
                        }
                    }
                } else if (PhotoBookFragment.this.m_PB_curIndex == PhotoBookFragment.this.m_PB_count) {
                    if (index != 0) {
                        if (index == 1) {
                            if (PhotoBookFragment.this.curlPageBitmaps[1] != null) {
                                curlPage.setTexture(PhotoBookFragment.this.curlPageBitmaps[1], 1);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->3-updatePage, 1, " + String.valueOf(PhotoBookFragment.this.curlPageBitmaps[1]));
                            } else {
                                curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->3-updatePage, 1---");
                            }
                            if (PhotoBookFragment.this.curlPageBitmaps[2] != null) {
                                curlPage.setTexture(PhotoBookFragment.this.flipBitmap(PhotoBookFragment.this.curlPageBitmaps[2]), 2);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(PhotoBookFragment.this.curlPageBitmaps[2]));
                            } else {
                                curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 2---");
                            }
                        }
                    } else {
                        curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                        if (PhotoBookFragment.this.curlPageBitmaps[0] != null) {
                            curlPage.setTexture(PhotoBookFragment.this.flipBitmap(PhotoBookFragment.this.curlPageBitmaps[0]), 2);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(PhotoBookFragment.this.curlPageBitmaps[0]));
                        } else {
                            curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->2-updatePage, 0---");
                        }
                    }
                }
            } else if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        if (index == 3) {
                            if (PhotoBookFragment.this.curlPageBitmaps[5] != null) {
                                curlPage.setTexture(PhotoBookFragment.this.curlPageBitmaps[5], 1);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 5");
                            } else {
                                curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                                Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 5---");
                            }
                            curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                        }
                    } else {
                        if (PhotoBookFragment.this.curlPageBitmaps[3] != null) {
                            curlPage.setTexture(PhotoBookFragment.this.curlPageBitmaps[3], 1);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 3");
                        } else {
                            curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 3---");
                        }
                        if (PhotoBookFragment.this.curlPageBitmaps[4] != null) {
                            curlPage.setTexture(PhotoBookFragment.this.flipBitmap(PhotoBookFragment.this.curlPageBitmaps[4]), 2);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 4");
                        } else {
                            curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                            Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 4---");
                        }
                    }
                } else {
                    if (PhotoBookFragment.this.curlPageBitmaps[1] != null) {
                        curlPage.setTexture(PhotoBookFragment.this.curlPageBitmaps[1], 1);
                        Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 1");
                    } else {
                        curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                        Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 1---");
                    }
                    if (PhotoBookFragment.this.curlPageBitmaps[2] != null) {
                        curlPage.setTexture(PhotoBookFragment.this.flipBitmap(PhotoBookFragment.this.curlPageBitmaps[2]), 2);
                        Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 2");
                    } else {
                        curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                        Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 2---");
                    }
                }
            } else {
                curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 1);
                if (PhotoBookFragment.this.curlPageBitmaps[0] != null) {
                    curlPage.setTexture(PhotoBookFragment.this.flipBitmap(PhotoBookFragment.this.curlPageBitmaps[0]), 2);
                    Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 0");
                } else {
                    curlPage.setColor(ContextCompat.getColor(PhotoBookFragment.this.activity, R.color.clr_white_smoke), 2);
                    Logger.info(PhotoBookFragment.LOG_TAG, "CurlPageProvider--->updatePage, 0---");
                }
            }
        }
    }

    /**
     * Receives events from the real page views.
     */
    private class PhotoBookEventHandler implements PageEventListener {
        @Override
        public void onPhotoBookChanged(int pageIndex) {
            PhotoBookFragment.this.isRefreshing = true;
            PhotoBookFragment.this.resetPages();
            // pageIndex is a page-view index: an odd pageIndex rounds up to the next spread.
            PhotoBookFragment.this.setIndexOfBook(pageIndex / 2);
            if (pageIndex % 2 == 1) {
                PhotoBookFragment.this.setIndexOfBook((pageIndex / 2) + 1);
            }
            PhotoBookFragment.this.initRealView(PhotoBookFragment.this.rootView);
            PhotoBookFragment.this.initCurlViews(PhotoBookFragment.this.m_PB_curIndex);
            PhotoBookFragment.this.curlView.setCurrentIndex(PhotoBookFragment.this.m_PB_curIndex == 0 ? 0 : 2);
            PhotoBookFragment.this.isRefreshing = false;
        }

        @Override
        public void onPageChanged(WDPageView pageView) {
            if (pageView == null) {
                Logger.error(PhotoBookFragment.LOG_TAG, "onPageChanged--->pageView==null!");
                return;
            }
            PhotoBookFragment.this.onPageLoaded(pageView);
            boolean onLeftSide = (pageView.getPageIndex() % 2) == 1;
            if (pageView.hasLowResolutionPhotoSlot()) {
                if (onLeftSide) {
                    PhotoBookFragment.this.leftWarningIcon.setVisibility(View.VISIBLE);
                } else {
                    PhotoBookFragment.this.rightWarningIcon.setVisibility(View.VISIBLE);
                }
            } else if (onLeftSide) {
                PhotoBookFragment.this.leftWarningIcon.setVisibility(View.GONE);
            } else {
                PhotoBookFragment.this.rightWarningIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageClicked(WDPageView pageView, View view, boolean isSnapMode, boolean isSnappingPhotoSlot) {
            PhotoBookFragment.this.hideBackgroundColorMenu();
            PhotoBookFragment.this.selectedPageView = pageView;
            ImageTouchView imageTouchView = (ImageTouchView) view;
            String slotTag = imageTouchView != null ? (String) imageTouchView.getTag() : null;
            if (PhotoBookFragment.this.getActivity() != null && (PhotoBookFragment.this.getActivity() instanceof WDDesignPhotoBookActivity)) {
                ((WDDesignPhotoBookActivity) PhotoBookFragment.this.getActivity()).rememberLastClickedPageIndex(pageView.getPageIndex());
            }
            if (pageView.getPageType() == WDPage.PageType.Page) {
                // An empty tapped slot on a plain page opens the layout picker when isSnappingPhotoSlot is set.
                if (!pageView.isSelectedPhotoSlotAdded(slotTag) && isSnappingPhotoSlot) {
                    PhotoBookFragment.this.gotoChangeLayout(pageView);
                } else if (pageView.isSlotAdd() && !pageView.isMultiPhotoSlot() && isSnappingPhotoSlot) {
                    PhotoBookFragment.this.gotoChangeLayout(pageView);
                } else if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
                    PhotoBookFragment.this.jumpToEditPage(pageView);
                } else {
                    PhotoBookFragment.this.gotoChangeLayout(pageView);
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverFront) {
                if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
                    PhotoBookFragment.this.jumpToEditPage(pageView);
                } else {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageView.getWDPage());
                    PhotoBookFragment.this.pickPhotosForCover(PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage());
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverRear) {
                // The rear-cover badge preference is set on the first click.
                if (!SecurePreferenceManager.instance().getBoolean(BookSpine.getKeyRearCoverBadgeClicked(), false)) {
                    SecurePreferenceManager.instance().putBoolean(BookSpine.getKeyRearCoverBadgeClicked(), true);
                }
                PhotoBookFragment.this.menuItems.clear();
                // Social books always open the rear cover in the editor.
                if (PhotoBookFragment.this.isSocialBook()) {
                    PhotoBookFragment.this.jumpToEditPage(pageView);
                } else if (pageView.getWDPage().hasPhotoOrCaptionAdded()) {
                    PhotoBookFragment.this.jumpToEditPage(pageView);
                } else {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(pageView.getWDPage());
                    PhotoBookFragment.this.pickPhotosForCover(PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage());
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverFrontBack || pageView.getPageType() == WDPage.PageType.CoverRearBack) {
                new AlertDialog.Builder(PhotoBookFragment.this.getActivity()).setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER).setMessage(R.string.DLG_TXT_ALERTINSIDECOVER).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
            }
        }

        @Override
        public boolean onCaptionClicked(WDPageView pageView, View view, PhotoSlotBase photoSlotBase) {
            PhotoBookFragment.this.hideBackgroundColorMenu();
            return false;
        }

        @Override
        public void onPageDoubleClicked(WDPageView pageView, View view) {
            PhotoBookFragment.this.hideBackgroundColorMenu();
            if ((pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear) && pageView.isMultiPhotoSlot()) {
                Logger.error(PhotoBookFragment.LOG_TAG, "onPageDoubleClicked--->return by multislot cover!");
            } else {
                PhotoBookFragment.this.doEnlargeShrink(pageView, PhotoBookFragment.this.pageUpdateListener);
            }
        }

        @Override
        public void onPageLongPressed(WDPageView pageView, View view) {
            PhotoBookFragment.this.hideBackgroundColorMenu();
            PhotoBookFragment.this.menuItems.clear();
            if (pageView.getPageType() == WDPage.PageType.CoverRear) {
                PhotoBookFragment.this.AlertBackCoverLogo(!pageView.getWDPage().isLogoShown());
            }
        }

        @Override
        public void onPageLeftSwipe(WDPageView wDPageView) {
        }

        @Override
        public void onPageRightSwipe(WDPageView wDPageView) {
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView wDPageView, View view) {
        }

        @Override
        public boolean onSentimentClicked(WDPageView wDPageView, View view, PhotoElement photoElement) {
            return false;
        }

        @Override
        public void setDirty(boolean z) {
        }
    }

    /**
     * Turns raw touches on one page layout into taps, double taps, long presses and drags. A down
     * posts message 1, the long press, after LONG_PRESS_TIMEOUT. A quick up replaces it with
     * message 0, the single tap, after DOUBLE_TAP_TIMEOUT. A second down before that cancels the
     * tap and may form a double tap. Moving past 10 dp cancels both and forwards the drag to the
     * curl view.
     */
    private class PageTouchHandler extends Handler implements View.OnTouchListener {
        private WDPageView currentPageView;
        private MotionEvent lastDownEvent;
        private MotionEvent lastUpEvent;
        private long lastDownEventTime = 0L;
        private float lastDownX = 0.0f;
        private float lastDownY = 0.0f;
        private boolean isDownPressed = false;
        private boolean isDoubleTapped = false;
        private boolean isLongMoving = false;
        private long lastHandledTime = 0L;
        private GestureDetector mGestureDetector = new GestureDetector(PhotoBookFragment.this.getActivity(), new GestureListener());
        /**
         * Square of the double-tap distance limit. 10000 allows distances under 100 px, so a 60 by
         * 80 px offset, exactly 100, is rejected.
         */
        private int touchSlop = 10000;

        public PageTouchHandler() {
        }

        /**
         * Delivers a delayed tap (0) or long press (1) with the stored down event. A dispatch
         * within 600 ms of the previous one is dropped.
         */
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    if (this.currentPageView != null && this.lastDownEvent != null) {
                        if (System.currentTimeMillis() - this.lastHandledTime < 600) {
                            return;
                        }
                        PhotoBookFragment.this.dispatchPageTouch(this.lastDownEvent, this.currentPageView, false);
                        this.lastHandledTime = System.currentTimeMillis();
                    }
                    return;
                case 1:
                    if (this.currentPageView != null && this.lastDownEvent != null) {
                        if (System.currentTimeMillis() - this.lastHandledTime < 600) {
                            return;
                        }
                        PhotoBookFragment.this.dispatchPageTouch(this.lastDownEvent, this.currentPageView, true);
                        this.lastHandledTime = System.currentTimeMillis();
                    }
                    return;
                default:
                    return;
            }
        }

        /**
         * A double tap needs the second down to come 40 ms to DOUBLE_TAP_TIMEOUT after the first
         * up, and within touchSlop of the first down.
         */
        private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
            long eventTime = secondDown.getEventTime() - firstUp.getEventTime();
            if (eventTime > PhotoBookFragment.DOUBLE_TAP_TIMEOUT || eventTime < 40) {
                return false;
            }
            int x = ((int) firstDown.getX()) - ((int) secondDown.getX());
            int y = ((int) firstDown.getY()) - ((int) secondDown.getY());
            return (x * x) + (y * y) < this.touchSlop;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (!PhotoBookFragment.this.mEnablePageTouch) {
                Logger.error(PhotoBookFragment.LOG_TAG, "page onTouch--->mEnablePageTouch is false.");
                return false;
            }
            if (!PhotoBookFragment.this.mEnableSinglePageClick && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                PhotoBookFragment.this.setCurlViewHidden(false);
            }
            Logger.error(PhotoBookFragment.LOG_TAG, "page onTouch");
            ViewGroup viewGroup = (ViewGroup) view;
            // A second finger cancels the pending tap state.
            if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                this.lastDownEventTime = 0L;
                this.isDownPressed = false;
                return true;
            }
            if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // A single tap still pending at a new down means the previous tap was recent. It
                // is cancelled and may count as the first half of a double tap.
                boolean hasPendingClick = hasMessages(0);
                if (hasPendingClick) {
                    removeMessages(0);
                }
                this.isDoubleTapped = this.lastDownEvent != null && this.lastUpEvent != null && hasPendingClick && isDoubleTap(this.lastDownEvent, this.lastUpEvent, motionEvent);
                if (this.lastDownEvent != null) {
                    this.lastDownEvent.recycle();
                }
                // The framework reuses MotionEvent objects after dispatch, so the down event is
                // copied and the previous copy is recycled.
                this.lastDownEvent = MotionEvent.obtain(motionEvent);
                this.lastDownEventTime = System.currentTimeMillis();
                this.lastDownX = motionEvent.getX();
                this.lastDownY = motionEvent.getY();
                this.isDownPressed = true;
                WDPageView touchedPageView = (WDPageView) viewGroup.getChildAt(0);
                Message.obtain().what = 1;
                this.currentPageView = touchedPageView;
                if (hasMessages(0)) {
                    removeMessages(0);
                }
                if (hasMessages(1)) {
                    removeMessages(1);
                }
                sendEmptyMessageDelayed(1, PhotoBookFragment.LONG_PRESS_TIMEOUT);
                Logger.debug(PhotoBookFragment.LOG_TAG, String.format("Action:%s, downPressed:%s", "down", Boolean.valueOf(this.isDownPressed)));
            } else if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && PhotoBookFragment.distanceBetween(this.lastDownX, this.lastDownY, motionEvent.getX(), motionEvent.getY()) < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f)) {
                MotionEvent upEvent = MotionEvent.obtain(motionEvent);
                Logger.debug(PhotoBookFragment.LOG_TAG, "touchtest : ACTION_UP");
                if (!this.isLongMoving) {
                    Logger.debug(PhotoBookFragment.LOG_TAG, "touchtest : ACTION_UP--->not isLongMoving");
                    WDPageView pageView = (WDPageView) viewGroup.getChildAt(0);
                    if (pageView != null && PhotoBookFragment.this.mEnableSinglePageClick) {
                        if (this.isDoubleTapped) {
                            pageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                            removeMessages(1);
                            PhotoBookFragment.this.hideBackgroundColorMenu();
                            PhotoBookFragment.this.doEnlargeShrink(pageView, PhotoBookFragment.this.pageUpdateListener);
                            Logger.debug(PhotoBookFragment.LOG_TAG, String.format("Action1:%s, downPressed:%s, ", "up", Boolean.valueOf(this.isDownPressed)));
                        } else if (System.currentTimeMillis() - this.lastDownEventTime <= 150) {
                            Message.obtain().what = 0;
                            this.currentPageView = pageView;
                            upEvent = MotionEvent.obtain(motionEvent);
                            if (hasMessages(0)) {
                                removeMessages(0);
                            }
                            if (hasMessages(1)) {
                                removeMessages(1);
                            }
                            sendEmptyMessageDelayed(0, PhotoBookFragment.DOUBLE_TAP_TIMEOUT);
                            this.lastDownEventTime = 0L;
                            this.isDownPressed = false;
                            Logger.debug(PhotoBookFragment.LOG_TAG, String.format("Action2:%s, downPressed:%s", "up", Boolean.valueOf(this.isDownPressed)));
                        } else {
                            Logger.debug(PhotoBookFragment.LOG_TAG, String.format("Action4:%s, downPressed:%s", "up", Boolean.valueOf(this.isDownPressed)));
                        }
                    }
                }
                // The up is kept for the next double-tap check. An up inside the slop is consumed
                // here unless a drag was under way.
                if (this.lastUpEvent != null) {
                    this.lastUpEvent.recycle();
                }
                this.lastUpEvent = upEvent;
                this.isDoubleTapped = false;
                this.lastDownEventTime = 0L;
                this.isDownPressed = false;
                if (!this.isLongMoving) {
                    return true;
                }
                Logger.debug(PhotoBookFragment.LOG_TAG, "touchtest : ACTION_UP--->isLongMoving");
                this.isLongMoving = false;
            } else if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && PhotoBookFragment.distanceBetween(this.lastDownX, this.lastDownY, motionEvent.getX(), motionEvent.getY()) > CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f)) {
                this.isLongMoving = true;
                if (hasMessages(0)) {
                    removeMessages(0);
                }
                if (hasMessages(1)) {
                    removeMessages(1);
                }
            }
            // While the finger is down and still within 10 dp, events are held back from the curl
            // view.
            if (this.isDownPressed && PhotoBookFragment.distanceBetween(this.lastDownX, this.lastDownY, motionEvent.getX(), motionEvent.getY()) < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f)) {
                Logger.debug(PhotoBookFragment.LOG_TAG, "touchtest : onTouch--->return");
                return true;
            }
            // forward the touch to the curl view in its own coordinates
            if (PhotoBookFragment.this.touchMode == 1) {
                MotionEvent curlEvent = MotionEvent.obtain(motionEvent);
                int[] viewLocation = new int[2];
                int[] curlLocation = new int[2];
                view.getLocationOnScreen(viewLocation);
                PhotoBookFragment.this.curlView.getLocationOnScreen(curlLocation);
                // Converts to curl view coordinates by adding the on-screen offset between the two
                // views. For a page 300 px right of the curl view's left edge, x 50 becomes 350.
                float x = (viewLocation[0] - curlLocation[0]) + curlEvent.getX();
                float y = (viewLocation[1] - curlLocation[1]) + curlEvent.getY();
                curlEvent.setLocation(x, y);
                // The real down was held back, so the first forwarded event is preceded by a
                // synthetic down at the same point.
                if (this.isDownPressed) {
                    PhotoBookFragment.this.setCurlViewHidden(false);
                    MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_DOWN, x, y, 0);
                    PhotoBookFragment.this.curlView.dispatchTouchEvent(downEvent);
                    downEvent.recycle();
                    this.isDownPressed = false;
                    Logger.debug(PhotoBookFragment.LOG_TAG, "onTouch--->action down! m_bIsLeftPage = " + PhotoBookFragment.this.isLeftPage);
                }
                Logger.debug(PhotoBookFragment.LOG_TAG, String.format("touchtest :%s, downPressed:%s", Integer.valueOf(motionEvent.getAction() & MotionEvent.ACTION_MASK), Boolean.valueOf(this.isDownPressed)));
                PhotoBookFragment.this.curlView.dispatchTouchEvent(curlEvent);
                if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    this.isLongMoving = false;
                }
            }
            return true;
        }
    }

    /**
     * Each callback does nothing and returns false.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }
    }
}

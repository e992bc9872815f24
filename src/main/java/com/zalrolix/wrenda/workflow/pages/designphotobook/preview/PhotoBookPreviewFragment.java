/*
 * Shows a photo book as a page-curl preview, built either from a locally stored book or from a
 * list of page image URLs passed in the fragment arguments. Page views are created per page index
 * and cached under soft references. They are placed as two-page spreads on a real view layer and
 * also drawn into bitmaps, which a provider hands to the curl view as textures for its turning
 * sheets. updateLayout sizes the pages from the root view size and the page ratio. Landscape shows
 * both pages of a spread; portrait shows one page of a two-page-wide layer, shifted left or right.
 * Curl callbacks move the spread index, and the real pages, bitmaps, titles and cover backgrounds
 * are then rebuilt; touches on the real pages are relayed to the curl view.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimator;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.AnimationListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPageListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrendait.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Spread indexes run from 0 to pageCount. Spread 0 shows only page 0, on the right. A middle
 * spread k shows page 2k-1 on the left and page 2k on the right. The last spread shows only page
 * 2k-1, on the left. With six page slots, pageCount is 3 and the spreads are (-,0), (1,2), (3,4)
 * and (5,-).
 */
public class PhotoBookPreviewFragment extends BaseFragment implements PhotoBook.PageLayoutDeletedListener {

    private static final String TAG = PhotoBookPreviewFragment.class.getSimpleName();
    /**
     * Filled from the default display in onCreate; updateCoverBackground reads its density to
     * decide whether inner-page backgrounds get an extra 2dp bottom offset.
     */
    protected DisplayMetrics displayMetrics;
    /**
     * Geometry in pixels from the latest updateLayout. pageWidth and pageHeight are reset to zero
     * at the start of every layout pass; leftMargin and rightMargin are the horizontal insets of
     * the page layer and the curl view.
     */
    float leftMargin, rightMargin, pageTop, pageWidth, pageHeight, portraitPageWidth, portraitPageHeight;
    /**
     * The landscape and portrait copies keep their values across passes, so updateLayout can tell
     * a first-ever layout: all four still zero.
     */
    float landscapePageWidth, landscapePageHeight, viewWidth, viewHeight;
    /**
     * The system double-tap timeout. It is both the largest gap accepted between taps of a double
     * tap and the delay of the pending single-tap message in PageTouchListener.
     */
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    private int screenMode = 2;  // 0: landscape (two pages), 1: portrait showing left page, 2: portrait showing right page
    private boolean isLandscape = false;
    private BaseActivity activity = null;
    /**
     * One soft reference per page index, with length countPages(). A slot is refilled by
     * createPageView whenever it is empty or its referent has been collected, so any index used
     * must stay below countPages().
     */
    private SoftReference<View> soulCache[];
    private CurlView curlView = null;
    private ImageView leftWarning;
    private ImageView rightWarning;
    private View rootView = null;
    private LinearLayout pageLayer;
    private LinearLayout layoutSpine;
    private ImageView coverBackground;
    private ImageView leftPageBackground;
    private ImageView rightPageBackground;
    private TextView leftPageTitle;
    private TextView rightPageTitle;
    private PhotoBook photoBook = null;
    /**
     * Feeds textures to the curl view. Its sheet count is set to 2 or 4 by loadCurlPages,
     * depending on whether the spread is at either end of the book.
     */
    private PreviewPageProvider pageProvider = new PreviewPageProvider();
    /**
     * Slot i holds a bitmap drawn from pageViews[i]. A null slot is painted in the plain
     * background colour by the provider.
     */
    private Bitmap[] pageBitmaps = new Bitmap[6];
    /**
     * Six slots covering the previous, current and next spread, filled by loadCurlPages; the same
     * view objects may also sit in the real page containers.
     */
    private View[] pageViews = new View[6];
    private ProgressBar pbLeft = null;
    private ProgressBar pbRight = null;
    private WDPageView leftPageView;
    private WDPageView rightPageView;
    private View spineView;
    private LinearLayout blankLayer;
    /**
     * Highest spread index, equal to countPages() / 2. For example, 6 page slots give 3, so
     * spreads 0 to 3 exist.
     */
    private int pageCount = 0;          // m_PB_count
    /**
     * Spread currently shown, from 0 to pageCount; refreshPageViews does nothing if it falls
     * outside that range.
     */
    private int currentIndex = 0;          // m_PB_curIndex
    /**
     * Spread shown before the latest curl; onCurlPageChanged compares it with currentIndex to tell
     * a real page turn from a curl that fell back.
     */
    private int lastIndex = 0;             // m_PB_lastIndex
    private PageSource source = PageSource.LOCAL;
    /**
     * Page image URLs padded with null placeholders in onCreate, so web books follow the same page
     * index to spread mapping as local books.
     */
    private List<String> webPageUrls = new ArrayList<>();
    /**
     * Taken from the "page_count" argument, defaulting to the JSON array length; only
     * updatePageTitles reads it.
     */
    private int webPageTotal = 0;
    private boolean isSoftCover = false;
    private boolean isSquarePurchased = false;
    private LinearLayout leftPageContainer;
    private LinearLayout rightPageContainer;
    /**
     * Page height divided by page width; onCreate replaces the default according to the book
     * source.
     */
    private float pageRatio = DimensionHelper.getInstance().getCurrentBookPageRatio();
    /**
     * True while doUIRefresh or onPhotoBookChanged rebuilds pages; it chooses between a plain
     * refresh and a size-scaled refresh when a cached view is reused.
     */
    private boolean isRefreshing = false;
    private int curlIndex = 0;
    /**
     * Integer page size from the last updateLayout, used for new page views and bitmap captures;
     * zero until the root view has been measured.
     */
    private int pageWidthPx = 0;
    private int pageHeightPx = 0;
    /**
     * updateLayout reads isCentered and topOffset from it; onCreateView sets topOffset to 35dp for
     * square books.
     */
    private PageLayoutState pageLayoutState = new PageLayoutState();
    /**
     * In portrait, true when the layer shows the left page. pageScrollAnimator sets it from the
     * sign of its offset.
     */
    private boolean isLeftPage = false;
    /**
     * When 1 in portrait, updateLayout takes the two-page landscape branch, while page views and
     * bitmaps are sized with portraitPageWidth and portraitPageHeight.
     */
    private int screenLayoutMode = 0;
    /**
     * With 1, touches are forwarded to the curl view and message 1002 makes the curl right margin
     * equal the left. With 0, updateLayout shifts the landscape margins by half a page toward the
     * side in isLeftPage.
     */
    private int orientationFlag = 1;
    /**
     * One-shot flag: when set, the next landscape updateLayout skips centering the single cover
     * page, then clears the flag.
     */
    boolean skipCenterShift = false;
    /**
     * Extra vertical offset applied to pageTop and the curl top margin only while the action bar
     * is showing.
     */
    private int spineOffset = 0;
    /**
     * Set when the orientation really changes; the next updateLayout after the first one rebuilds
     * the real pages once and clears it.
     */
    boolean needsRefresh = true;
    /**
     * The first updateLayout that finds a sized root view calls showPage(0) and clears this.
     */
    private boolean isFirstLayout = true;
    private boolean m_bInitialized = false;
    String dimensionVersion = "1.2";
    /**
     * Set while a scroll animation of the page layer is running; pageScrollAnimator ignores new
     * requests until it ends.
     */
    boolean bIsAnimation = false;
    /**
     * 0 after scrolling to the left page, 1 for the right page, and -1 in landscape layout. The
     * starting 1 matches the starting screenMode of 2.
     */
    int m_iScrollDirection = 1;
    /**
     * Held only for one scroll animation; PageCenterAnimationEnd calls it once and clears it.
     */
    private AnimationListener m_AnimationListener = null;
    int spineCoverWidth = 0;
    /**
     * Runs on the thread that created the fragment. It also posts the runnable in
     * CurlSizeObserver. Message 1001 ends a scroll animation; message 1002 moves the curl margins,
     * and in some modes the layer margins, by half a page.
     */
    private Handler pageCenterAnimator = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            FrameLayout.LayoutParams rootLayoutParams;
            switch (msg.what) {
                case 1001: //动画结束
                    PageCenterAnimationEnd(msg);
                    break;

                case 1002:
                    pageLayer.clearAnimation();
                    float curMarginLeft;
                    float curMarginRight;
                    FrameLayout.LayoutParams layerParams = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                    if (isLandscape || screenLayoutMode == 1) {
                        if (msg.arg1 == 1) {
                            // Example with pageWidthPx 400 and a layer left margin of 100: arg1 1
                            // with arg2 0 gives a curl left margin of 300 and a right margin 200
                            // smaller, and a non-zero arg2 moves the other way. arg1 0 mirrors
                            // both cases, and any other arg1 gives zero margins.
                            curMarginLeft = (msg.arg2 == 0 ? layerParams.leftMargin + pageWidthPx / 2 : layerParams.leftMargin - pageWidthPx / 2);
                            curMarginRight = (msg.arg2 == 0 ? layerParams.rightMargin - pageWidthPx / 2 : layerParams.rightMargin + pageWidthPx / 2);
                        } else if (msg.arg1 == 0) {
                            curMarginLeft = (msg.arg2 == 0 ? layerParams.leftMargin - pageWidthPx / 2 : layerParams.leftMargin + pageWidthPx / 2);
                            curMarginRight = (msg.arg2 == 0 ? layerParams.rightMargin + pageWidthPx / 2 : layerParams.rightMargin - pageWidthPx / 2);
                        } else {
                            curMarginLeft = 0;
                            curMarginRight = 0;
                        }
                        // With orientationFlag 1 the curl view gets symmetric margins, taking the
                        // left value on both sides.
                        if (orientationFlag == 1) {
                            curMarginRight = curMarginLeft;
                        }
                    } else {
                        curMarginLeft = layerParams.leftMargin;
                        curMarginRight = layerParams.rightMargin;
                    }


                    // Only portrait two-page mode moves the layer itself here; the landscape case
                    // moves it further down, after the curl margins are set.
                    if (!isLandscape && screenLayoutMode == 1) {
                        layerParams.leftMargin = (int) curMarginLeft;
                        layerParams.rightMargin = (int) curMarginRight;
                        pageLayer.setLayoutParams(layerParams);
                    }
                    // The curl top margin is derived from the layer's bottom margin, less
                    // spineCoverWidth and plus spineOffset.
                    float marginTop = (layerParams.bottomMargin - spineCoverWidth + spineOffset);
                    float marginBottom = layerParams.bottomMargin;
                    curlView.setMargins(curMarginLeft, marginTop, curMarginRight, marginBottom);
                    if (curlView.getVisibility() != View.VISIBLE) {
                        int i = orientationFlag;
                    }
                    // setPageLayerVisible(false) makes the layer visible, because its argument
                    // means gone. Both branches then raise the layer above the curl view.
                    if (!isLandscape) {
                        Logger.e(TAG, "pageCenterAnimator handleMessage return--->isLandscape = " + isLandscape);
                        setPageLayerVisible(false);
                        pageLayer.bringToFront();
                    } else {
                        if (msg.arg1 == 1) {
                            rootLayoutParams = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                            rootLayoutParams.leftMargin = (msg.arg2 == 0 ? rootLayoutParams.leftMargin + pageWidthPx / 2 : rootLayoutParams.leftMargin - pageWidthPx / 2);
                            rootLayoutParams.rightMargin = (msg.arg2 == 0 ? rootLayoutParams.rightMargin - pageWidthPx / 2 : rootLayoutParams.rightMargin + pageWidthPx / 2);
                            pageLayer.setLayoutParams(rootLayoutParams);
                        } else if (msg.arg1 == 0) {
                            rootLayoutParams = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                            rootLayoutParams.leftMargin = (msg.arg2 == 0 ? rootLayoutParams.leftMargin - pageWidthPx / 2 : rootLayoutParams.leftMargin + pageWidthPx / 2);
                            rootLayoutParams.rightMargin = (msg.arg2 == 0 ? rootLayoutParams.rightMargin + pageWidthPx / 2 : rootLayoutParams.rightMargin - pageWidthPx / 2);
                            pageLayer.setLayoutParams(rootLayoutParams);
                        }
                        setPageLayerVisible(false);
                        pageLayer.bringToFront();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private boolean isCurling = false;
    boolean isNeighbourDisabled = false;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        isLandscape = CommonUtils.isScreenLandScape(activity);

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        Bundle arguments = getArguments();
        // Only the exact "preview_source" value "web" gives a web preview. A missing or unknown
        // value makes fromString return null, so the local branch runs.
        if (arguments != null && PageSource.fromString(arguments.getString("preview_source")) == PageSource.WEB) {
            source = PageSource.WEB;
            try {
                JSONArray webPagesJSON = new JSONArray(arguments.getString("preview_book"));
                webPageTotal = arguments.getInt("page_count", webPagesJSON.length());
                isSquarePurchased = arguments.getBoolean("is_purchased_book_square", false);
                // A null placeholder goes before the entry at position 1 and before the last
                // entry. Four URLs u0 to u3 become u0, null, u1, u2, null, u3: six slots, so
                // pageCount is 3. A single URL becomes null, u0.
                for (int i = 0; i < webPagesJSON.length(); i++) {
                    if (i == 1 || i == webPagesJSON.length() - 1) {
                        webPageUrls.add(null);
                    }
                    webPageUrls.add(webPagesJSON.getString(i));
                }
                // An odd URL count gets one more null before the last two slots. Five URLs first
                // give u0, null, u1, u2, u3, null, u4, and then u0, null, u1, u2, u3, null, null,
                // u4, an even eight slots.
                if (webPagesJSON.length() % 2 == 1 && webPageUrls.size() > 2) {
                    webPageUrls.add(webPageUrls.size() - 2, null);
                }
                // Web books take their ratio from the square flag and the fixed dimension version
                // "1.2", not from a stored book.
                pageRatio = DimensionHelper.getInstance().getPageRatioByVersion(isSquareBook(), "1.2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            source = PageSource.LOCAL;
            isSoftCover = arguments.getBoolean("is_soft_cover", false);
            // Without a non-empty uuid, photoBook stays null and pageRatio keeps its default.
            if (arguments != null && arguments.getString("uuid") != null && !arguments.getString("uuid").isEmpty()) {
                photoBook = PhotoBookManager.getInstance().getPhotoBook(getArguments().getString("uuid"));
                pageRatio = DimensionHelper.getInstance().getPageRatio(photoBook);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_photo_book_preview, container, false);
        ((DeskRootView) rootView).setSizeChangedObserver(new DeskSizeObserver());

        pageLayer = (LinearLayout) rootView.findViewById(R.id.layer_real_view);

        // Square books get a 35dp top offset, which updateLayout adds to pageTop.
        if (isSquareBook()) {
            pageLayoutState.topOffset = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 35.0F);
        }
        layoutSpine = (LinearLayout) rootView.findViewById(R.id.layout_spine);
        coverBackground = (ImageView) rootView.findViewById(R.id.cover_bg);
        leftPageBackground = (ImageView) rootView.findViewById(R.id.bg_page_left);
        rightPageBackground = (ImageView) rootView.findViewById(R.id.bg_page_right);
        leftPageTitle = (TextView) rootView.findViewById(R.id.txt_page_left);
        rightPageTitle = (TextView) rootView.findViewById(R.id.txt_page_right);
        leftPageContainer = (LinearLayout) rootView.findViewById(R.id.page_left);
        rightPageContainer = (LinearLayout) rootView.findViewById(R.id.page_right);
        // Each side gets its own PageTouchListener, so tap timing and double-tap state are tracked
        // per page container.
        leftPageContainer.setOnTouchListener(new PageTouchListener());
        rightPageContainer.setOnTouchListener(new PageTouchListener());
        pbLeft = (ProgressBar) rootView.findViewById(R.id.pb_left);
        pbRight = (ProgressBar) rootView.findViewById(R.id.pb_right);
        leftWarning = (ImageView) rootView.findViewById(R.id.left_warning);
        rightWarning = (ImageView) rootView.findViewById(R.id.right_warning);

        curlView = (CurlView) rootView.findViewById(R.id.curl);

        // Runs after curlView is bound, so the page count and index set here reach the curl view
        // as well.
        resetPageCache();

        setIndexOfBook(0);
        lastIndex = 0;
        // Titles are set before any layout, with pageCount already known from resetPageCache.
        updatePageTitles(currentIndex);
        setCurlViewCallbacks(rootView);

        blankLayer = (LinearLayout) rootView.findViewById(R.id.layer_blank);

        return rootView;
    }

    /**
     * Euclidean distance between two points; the touch code compares it with a 10dp tap threshold.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            Logger.d(TAG, "on next clicked");
            activity.finish();
        } else if (item.getItemId() == android.R.id.home) {
            Logger.d(TAG, "on home clicked");
            activity.finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        curlView.onResume();
        updateLayoutIfReady();
    }

    @Override
    public void onPause() {
        super.onPause();
        curlView.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (isLandscape != CommonUtils.isScreenLandScape(activity)) {
            Logger.d(TAG, " orientation changed ");
            isLandscape = CommonUtils.isScreenLandScape(activity);
            needsRefresh = true;
        }
        doUIRefresh(true);
        updateLayoutIfReady();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Total page slots. For web books this counts the null placeholders, so it can exceed the
     * number of URLs received.
     */
    private int countPages() {
        switch (source) {
            case LOCAL:
                return photoBook.getAllUIPageCount();
            case WEB:
                return webPageUrls.size();
            default:
                return 0;
        }
    }

    /**
     * Builds one page view for a page index. Local pages come from the book's WDPage with the add
     * control hidden and an immediate refresh. Web pages get the URL at that index, which may be a
     * null placeholder, plus a loading listener.
     */
    private View createPageView(int index, int width, int height, PageLoadingListener listener, boolean highRes) {

        View view = null;

        switch (source) {
            case LOCAL:
                WDPage wdPage = photoBook.getPage(index);
                view = wdPage.getPageView(activity, width, height, listener, false);
                ((WDPageView) view).enableShowAdd(false);
                ((WDPageView) view).refresh();
                break;
            case WEB:
                view = new WDWebPageView(getContext());
                ((WDWebPageView) view).init(webPageUrls.get(index), index, countPages(), width, height, new WebPageLoadingListener());
                break;
        }

        return view;

    }

    /**
     * Refreshes at the current spread.
     */
    public void doUIRefresh(boolean forceCreate) {
        doUIRefresh(currentIndex, forceCreate);
    }

    /**
     * Steps: optionally rebuild the cache and counts, rebuild the real pages, capture the six
     * bitmaps, then post the curl index so it is set after the current UI message finishes. The
     * curl index is 0 for the front cover and 2 for any other spread.
     */
    public void doUIRefresh(final int index, boolean forceCreate) {

        isRefreshing = true;
        if (forceCreate) {
            // The soft cache is sized from countPages(). Every index later passed to getPageViewAt
            // or getCurlPageView must be below that size, or the array access throws.
            soulCache = new SoftReference[countPages()];
            // The count must be updated before refreshPageViews runs, because that method checks
            // currentIndex against pageCount.
            setCountOfBook(countPages() / 2);
        }
        refreshPageViews(rootView);
        initCurlPages(index);
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (index == 0)
                    curlView.setCurrentIndex(0);
                else
                    curlView.setCurrentIndex(2);
            }
        });
        isRefreshing = false;
    }

    /**
     * true hides the layer together with the cover, spine and page backgrounds. false shows only
     * the layer and leaves the backgrounds as they are.
     */
    private void setPageLayerVisible(boolean gone) {
        if (gone) {
            pageLayer.setVisibility(View.GONE);
            coverBackground.setVisibility(View.GONE);
            layoutSpine.setVisibility(View.GONE);
            leftPageBackground.setVisibility(View.GONE);
            rightPageBackground.setVisibility(View.GONE);
        } else
            pageLayer.setVisibility(View.VISIBLE);
    }

    // 清除页面缓存
    private void resetPageCache() {
        // Discards every cached page view, recomputes the spread count and returns to spread 0.
        soulCache = new SoftReference[countPages()];
        setCountOfBook(countPages() / 2);
        setIndexOfBook(0);
    }

    /**
     * Installs the curl listener, page provider and size observer. The starting curl index follows
     * the same rule as elsewhere: 0 for the front cover, 2 otherwise.
     */
    private void setCurlViewCallbacks(View view) {
        if (curlView == null) {
            curlView = (CurlView) view.findViewById(R.id.curl);
        }
        curlView.setCurlPageListener(new PageCurlListener());
        curlView.setPageProvider(pageProvider);
        curlView.setSizeChangedObserver(new CurlSizeObserver());
        curlView.setCurrentIndex(currentIndex == 0 ? 0 : 2);
        curlView.setClearColor(getResources().getColor(R.color.clr_white_smoke));
    }

    // 根据index(0--mPB_count)获取当前页及左右两个页面的view
    private void initCurlPages(final int index) {
        Logger.d(TAG, "initCurlViews--->index = " + index);

        // Slots must be filled before capture, since each bitmap is drawn from the view in the
        // same slot.
        loadCurlPages(index);

        for (int i = 0; i < 6; i++) {
            try {
                if (pageViews[i] == null) {
                    Logger.e(TAG, "initCurlViews--->index = " + index + ", i = " + i);
                }
                pageBitmaps[i] = captureBitmap(pageViews[i]);
            } catch (Exception e) {
                Logger.e(TAG, "initCurlViews--->Exception " + e.getMessage());
            }
        }
    }

    /**
     * Puts the current spread's views into the left and right containers, shows low-resolution
     * warnings and progress bars, and attaches change listeners to local pages.
     */
    private void refreshPageViews(View v) {

        if (currentIndex < 0 || currentIndex > pageCount) {
            Logger.d(TAG, "initRealView--->m_PB_curIndex>m_PB_count! m_PB_curIndex = " + currentIndex);
            return;
        }
        boolean webPageLoading;

        // Containers are emptied first, because a cached view can only have one parent when it is
        // added again.
        leftPageContainer.removeAllViews();
        rightPageContainer.removeAllViews();

        leftWarning.setVisibility(View.GONE);
        rightWarning.setVisibility(View.GONE);
        View leftPageView = null;
        View rightPageView = null;

        // Front cover: only page 0, on the right. A local hardcover also gets a separate spine
        // view built from the same page.
        if (currentIndex == 0) {
            leftPageContainer.setBackgroundColor(Color.TRANSPARENT);
            rightPageView = getPageViewAt(currentIndex);
            rightPageView.setTag("right");
            rightPageContainer.addView(rightPageView);
            if (isCoverPage(currentIndex)) {
                // 添加封底
                if (source == PageSource.LOCAL) {
                    WDPageView.DisplayOptions options = new WDPageView.DisplayOptions();
                    options.setNeedShowAdd(true);
                    options.setMultiPreviewMode(true);
                    options.setSpineView(true);
                    // The spine view uses the float page size from the last layout, with the add
                    // button, multi-preview mode and spine drawing turned on.
                    spineView = (WDPageView) PageViewFactory.instance().getViewByIndex(activity, ((WDPageView) rightPageView).getWDPage(), (int) pageWidth, (int) pageHeight, null, options);
                } else {
                    spineView = createPageView(currentIndex, (int) pageWidth, (int) pageHeight, null, false);
                }
            }

            // The low-resolution check is posted, so it runs after the view has been added to its
            // container.
            final View tmppageView = rightPageView;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tmppageView instanceof WDPageView) {
                        if (((WDPageView) tmppageView).hasLowResolutionPhotoSlot()) {
                            rightWarning.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else if (currentIndex == pageCount) {
            leftPageView = getPageViewAt(2 * currentIndex - 1);
            leftPageView.setTag("left");
            leftPageContainer.addView(leftPageView);
            rightPageContainer.setBackgroundColor(Color.TRANSPARENT);
            final View tmppageView = leftPageView;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tmppageView instanceof WDPageView) {
                        if (((WDPageView) tmppageView).hasLowResolutionPhotoSlot()) {
                            leftWarning.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            // Middle spread: page 2k-1 on the left and page 2k on the right. For k = 2 that is
            // pages 3 and 4.
            leftPageView = getPageViewAt(2 * currentIndex - 1);
            leftPageView.setTag("left");
            leftPageContainer.addView(leftPageView);
            // Local pages tint their container with the page's own background colour, and only
            // while the manager has a current book.
            if (source == PageSource.LOCAL) {
                if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
                    if (leftPageView instanceof WDPageView) {
                        leftPageContainer.setBackgroundColor(((WDPageView) leftPageView).getWDPage().getBgColor());
                    }
                }
            }
            final View tmppageView = leftPageView;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tmppageView instanceof WDPageView) {
                        if (((WDPageView) tmppageView).hasLowResolutionPhotoSlot()) {
                            leftWarning.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            rightPageView = getPageViewAt(2 * currentIndex);
            rightPageView.setTag("right");
            rightPageContainer.addView(rightPageView);
            if (source == PageSource.LOCAL) {
                if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
                    if (rightPageView instanceof WDPageView) {
                        rightPageContainer.setBackgroundColor(((WDPageView) rightPageView).getWDPage().getBgColor());
                    }
                }
            }
            final View tmppageView2 = rightPageView;
            Handler handler2 = new Handler();
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (tmppageView2 instanceof WDPageView) {
                        if (((WDPageView) tmppageView2).hasLowResolutionPhotoSlot()) {
                            rightWarning.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        // The progress bars show only for web page views that are still loading; null or local
        // views always hide them.
        webPageLoading = isWebPageLoading(leftPageView);
        pbLeft.setVisibility(webPageLoading ? View.VISIBLE : View.GONE);
        webPageLoading = isWebPageLoading(rightPageView);
        pbRight.setVisibility(webPageLoading ? View.VISIBLE : View.GONE);

        // Keeps typed references to the shown local pages for scroll animations and release(). A
        // null side casts to null and is skipped, and any cast failure is caught.
        if (source == PageSource.LOCAL) {
            try {
                final PhotoBookChangeListener changeListener = new PhotoBookChangeListener();
                this.leftPageView = (WDPageView) leftPageView;
                if (this.leftPageView != null) {
                    this.leftPageView.setPhotoBookListener(changeListener);
                }

                this.rightPageView = (WDPageView) rightPageView;
                if (this.rightPageView != null) {
                    this.rightPageView.setPhotoBookListener(changeListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 得到真实页面
    private View getPageViewAt(int index) {
        View newView = null;
        int width = pageWidthPx;
        int height = pageHeightPx;
        // Portrait two-page mode sizes new views from the portrait page size instead of the last
        // pixel size.
        if (!isLandscape && screenLayoutMode == 1) {
            width = (int) portraitPageWidth;
            height = (int) portraitPageHeight;
        }

        if (soulCache[index] == null || soulCache[index].get() == null) {
            newView = createPageView(index, width, height, null, false);
            soulCache[index] = new SoftReference<>(newView);
        } else {
            newView = soulCache[index].get();
            if (source == PageSource.LOCAL) {
                if (isRefreshing) {
                    ((WDPageView) newView).refresh();
                } else {
                    ((WDPageView) newView).refreshSizeScaled(pageWidthPx, pageHeightPx, new PageLoadingListener());
                }
            } else {
                ((WDWebPageView) newView).refresh(pageWidthPx, pageHeightPx);
            }

        }
        return newView;
    }

    // 根据current index(0--m_PB_count)获取当前页及左右两个页面
    private View[] loadCurlPages(int index) {
        clearPageViews();
        curlIndex = index;
        // i is the right-hand page of spread index, so i-1 is its left page and i+1 and i+2 form
        // the next spread.
        int i = 2 * index;
        // Front cover: slots 0 to 2 hold pages 0, 1 and 2, and two sheets are enough.
        if (index == 0) {
            pageProvider.setPageCount(2);
            pageViews[0] = getCurlPageView(0);
            pageViews[1] = getCurlPageView(1);
            pageViews[2] = getCurlPageView(2);
            pageViews[3] = null;
            pageViews[4] = null;
            pageViews[5] = null;
        } else if (index == 1) {
            pageProvider.setPageCount(4);
            pageViews[0] = null;
            pageViews[1] = getCurlPageView(0);
            pageViews[2] = getCurlPageView(1);
            pageViews[3] = getCurlPageView(i);
            pageViews[4] = getCurlPageView(i + 1);
            pageViews[5] = getCurlPageView(i + 2);
        } else if (index == pageCount - 1) {
            pageProvider.setPageCount(4);
            pageViews[0] = getCurlPageView(i - 3);
            pageViews[1] = getCurlPageView(i - 2);
            pageViews[2] = getCurlPageView(i - 1);
            pageViews[3] = getCurlPageView(i);
            pageViews[4] = getCurlPageView(i + 1);
            pageViews[5] = null;
        } else if (index == pageCount) {
            pageProvider.setPageCount(2);
            pageViews[0] = getCurlPageView(i - 3);
            pageViews[1] = getCurlPageView(i - 2);
            pageViews[2] = getCurlPageView(i - 1);
            pageViews[3] = null;
            pageViews[4] = null;
            pageViews[5] = null;
        } else {
            pageProvider.setPageCount(4);
            pageViews[0] = getCurlPageView(i - 3);
            pageViews[1] = getCurlPageView(i - 2);
            pageViews[2] = getCurlPageView(i - 1);
            pageViews[3] = getCurlPageView(i);
            pageViews[4] = getCurlPageView(i + 1);
            pageViews[5] = getCurlPageView(i + 2);
        }
        return pageViews;
    }

    //得到当前页或当前页的左右两个页面，即Curl分页的基础页面
    private View getCurlPageView(int index) {
        View newView;
        int width = pageWidthPx;
        int height = pageHeightPx;
        if (!isLandscape && screenLayoutMode == 1) {
            width = (int) portraitPageWidth;
            height = (int) portraitPageHeight;
        }
        if (soulCache[index] == null || soulCache[index].get() == null) {
            newView = createPageView(index, width, height, new PageLoadingListener(), false);
            soulCache[index] = new SoftReference<>(newView);
        } else {
            newView = soulCache[index].get();
            if (source == PageSource.LOCAL) {
                ((WDPageView) newView).refresh();
            } else {
                if (isRefreshing) {
                    ((WDWebPageView) newView).refresh(pageWidthPx, pageHeightPx);
                } else {
                    ((WDWebPageView) newView).refreshSizeScaled(pageWidthPx, pageHeightPx);
                }
            }
        }
        return newView;
    }

    /**
     * Sets the left and right captions and background visibility for a spread, and passes the same
     * captions to the curl view.
     */
    private void updatePageTitles(int index) {
        String left = "";
        String right = "";
        // Front cover: only the right caption is shown.
        if (index == 0) {
            // front cover
            leftPageBackground.setVisibility(View.INVISIBLE);
            rightPageBackground.setVisibility(View.INVISIBLE);
            leftPageTitle.setVisibility(View.INVISIBLE);
            rightPageTitle.setVisibility(View.VISIBLE);
            right = CountryLocale.getString(R.string.TXT_PAGE_FRONT);
        } else if (index == 1) {
            leftPageBackground.setVisibility(View.VISIBLE);
            rightPageBackground.setVisibility(View.VISIBLE);
            leftPageTitle.setVisibility(View.VISIBLE);
            rightPageTitle.setVisibility(View.VISIBLE);
            left = CountryLocale.getString(R.string.TXT_PAGE_INSIDE);
            // Spread 1 shows the inside cover on the left and page 1 on the right.
            right = CountryLocale.getString(R.string.TXT_PAGE) + " " + (2 * index - 1);
        } else if (index == pageCount - 1) {
            if (source == PageSource.LOCAL) {
                // For a local book whose add-page index is odd, the second-to-last spread has no
                // numbered left caption. Otherwise the left page is numbered 2*index-2.
                if (photoBook != null && photoBook.getPageAddPageIndex() % 2 == 1) {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageTitle.setVisibility(View.VISIBLE);
                    rightPageTitle.setVisibility(View.VISIBLE);
                    right = CountryLocale.getString(R.string.TXT_PAGE_INSIDE);
                } else {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageTitle.setVisibility(View.VISIBLE);
                    rightPageTitle.setVisibility(View.VISIBLE);
                    left = CountryLocale.getString(R.string.TXT_PAGE) + " " + (2 * index - 2);
                    right = CountryLocale.getString(R.string.TXT_PAGE_INSIDE);
                }
            } else {
                // For a web book, the left caption is left blank only when the right slot is a
                // null placeholder and the page total is odd and above 20.
                if (webPageUrls != null && webPageUrls.get(2 * index) == null && webPageTotal > 20 && webPageTotal % 2 == 1) {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageTitle.setVisibility(View.VISIBLE);
                    rightPageTitle.setVisibility(View.VISIBLE);
                    right = CountryLocale.getString(R.string.TXT_PAGE_INSIDE);
                } else {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageTitle.setVisibility(View.VISIBLE);
                    rightPageTitle.setVisibility(View.VISIBLE);
                    left = CountryLocale.getString(R.string.TXT_PAGE) + " " + (2 * index - 2);
                    right = CountryLocale.getString(R.string.TXT_PAGE_INSIDE);
                }
            }
        } else if (index == pageCount) {
            // back cover
            leftPageBackground.setVisibility(View.INVISIBLE);
            rightPageBackground.setVisibility(View.INVISIBLE);
            leftPageTitle.setVisibility(View.VISIBLE);
            rightPageTitle.setVisibility(View.VISIBLE);
            left = CountryLocale.getString(R.string.TXT_PAGE_BACK);
            right = "";
        } else {
            leftPageBackground.setVisibility(View.VISIBLE);
            rightPageBackground.setVisibility(View.VISIBLE);
            leftPageTitle.setVisibility(View.VISIBLE);
            rightPageTitle.setVisibility(View.VISIBLE);
            // A middle spread is numbered by its left page. Index 3 gives "page 4" and "page 5".
            left = CountryLocale.getString(R.string.TXT_PAGE) + " " + (2 * index - 2);
            right = CountryLocale.getString(R.string.TXT_PAGE) + " " + (2 * index - 1);
        }
        leftPageTitle.setText(left);
        rightPageTitle.setText(right);

        if (curlView != null) {
            curlView.setPageTitles(left, right);
        }
    }

    /**
     * Clears all six slots and detaches the loading listener from local views, so pages still
     * loading for an earlier spread no longer report back.
     */
    private void clearPageViews() {
        for (int i = 0; i < 6; i++) {
            pageBitmaps[i] = null;
            if (pageViews[i] != null) {
                if (source == PageSource.LOCAL) {
                    ((WDPageView) pageViews[i]).setPageLoadingListener(null);
                }
                pageViews[i] = null;
            }
        }
    }

    // 将指定view转化为bitmap
    private Bitmap captureBitmap(View v) {
        if (v == null) {
            Logger.e(TAG, "getCachedBmpOfView--->v==null!");
            return null;
        }
        Bitmap bmp;
        int width = pageWidthPx;
        int height = pageHeightPx;

        if (!isLandscape && screenLayoutMode == 1) {
            width = (int) portraitPageWidth;
            height = (int) portraitPageHeight;
        }
        if (v.getMeasuredHeight() <= 0) {
            v.measure(width, height);
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            v.layout(0, 0, width, height);
            v.draw(c);
            return bmp;
        }
        bmp = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return bmp;
    }

    /**
     * Layout needs the inflated root view; before onCreateView nothing happens.
     */
    private void updateLayoutIfReady() {
        if (rootView == null) {
            Logger.e(TAG, "return updateLayout--->m_rootView==null");
            return;
        }
        updateLayout(pageLayoutState);
    }

    @Override
    protected void release() {
        if (leftPageView != null) {
            leftPageView.setPhotoBookListener(null);
        }

        if (rightPageView != null) {
            rightPageView.setPhotoBookListener(null);
        }

        // 清除所有WDPageView.ImageLoadingListener
        if (pageViews != null && pageViews.length > 0) {
            for (View view : pageViews) {
                if (view != null) {
                    if (view instanceof WDPageView) {
                        ((WDPageView) view).setPageLoadingListener(null);
                    }
                }
            }
        }

    }

    /**
     * Computes page size, margins and vertical position from the root view size, then positions
     * the curl view, page layer, spine and backgrounds. It recaptures the curl bitmaps and handles
     * first-layout and pending-refresh work.
     */
    private void updateLayout(PageLayoutState state) {
        pageWidth = 0;
        pageHeight = 0;
        viewWidth = rootView.getWidth();
        viewHeight = rootView.getHeight();
        // A root view with no size yet gives no usable geometry, so nothing changes.
        if (Float.compare(viewWidth, 0f) == 0 && Float.compare(viewHeight, 0f) == 0) {
            Logger.e(TAG, "-------------------------updateLayout---return-----------------------------");
            return;
        }
        // On the very first layout, orientation is decided from the root view's aspect rather than
        // the earlier screen query.
        if (Float.compare(landscapePageWidth, 0) == 0 && Float.compare(landscapePageHeight, 0) == 0 && Float.compare(portraitPageWidth, 0) == 0 && Float.compare(portraitPageHeight, 0) == 0) {
            isLandscape = viewWidth > viewHeight;
        }

        if (isLandscape || screenLayoutMode == 1) {
            Logger.i(TAG, "-------------------------updateLayout---Landscape-----------------------------");
            m_iScrollDirection = -1;
            screenMode = 0; //横屏
            // Landscape keeps 10% margins on each side and splits the rest between two pages. A
            // width of 1000 gives margins of 100, a page width of 400 and a page height of 400 *
            // pageRatio.
            leftMargin = viewWidth * 0.1f;
            rightMargin = leftMargin;
            pageWidth = (viewWidth - leftMargin - rightMargin) / 2;
            pageHeight = pageWidth * pageRatio;
            landscapePageWidth = pageWidth;
            landscapePageHeight = pageHeight;
            // With orientationFlag 0, the margins move half a page right when the left page is
            // active and half a page left otherwise.
            if (isLeftPage) {
                if (orientationFlag == 0) {
                    leftMargin = (int) leftMargin + pageWidth / 2;
                    rightMargin = (int) rightMargin - pageWidth / 2;
                }
            } else {
                if (orientationFlag == 0) {
                    leftMargin = (int) leftMargin - pageWidth / 2;
                    rightMargin = (int) rightMargin + pageWidth / 2;
                }
            }

            // A centered state places the page top at a fixed offset below topOffset. Otherwise
            // the page is centered in the space under topOffset, minus spineOffset while the
            // action bar shows.
            if (activity.getSupportActionBar().isShowing()) {
                if (state.isCentered)
                    pageTop = state.topOffset + 90;
                else
                    pageTop = state.topOffset + (viewHeight - state.topOffset - pageHeight - spineOffset) / 2;
            } else {
                if (state.isCentered)
                    pageTop = state.topOffset + 90;
                else
                    pageTop = state.topOffset + (viewHeight - state.topOffset - pageHeight) / 2;
            }


            // A spread that shows one page is centered. With width 1000, the front cover moves the
            // layer left margin from 100 to -100, putting the right page at 300 to 700. The back
            // cover moves it to 300, which puts the left page there instead.
            if (!skipCenterShift) {
                if (currentIndex == 0) {
                    leftMargin = leftMargin - pageWidth / 2;
                    rightMargin = rightMargin + pageWidth / 2;
                } else if (currentIndex == pageCount) {
                    leftMargin = leftMargin + pageWidth / 2;
                    rightMargin = rightMargin - pageWidth / 2;
                }
            }

            if (skipCenterShift) {
                skipCenterShift = false;
            }
            // The curl view spans the whole area with the page-based margins; the action-bar case
            // adds spineOffset to the top margin.
            if (activity.getSupportActionBar().isShowing()) {
                FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootLayoutParams.gravity = Gravity.BOTTOM |
                        Gravity.LEFT;
                int top = CommonUtils.mathRound2Int(pageTop - state.topOffset + spineOffset);
                int bottom = CommonUtils.mathRound2Int(pageTop);
                curlView.setMargins(leftMargin, top, rightMargin, bottom);
            } else {
                FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootLayoutParams.gravity = Gravity.BOTTOM |
                        Gravity.LEFT;
                int top = CommonUtils.mathRound2Int(pageTop - state.topOffset);
                int bottom = CommonUtils.mathRound2Int(pageTop);
                curlView.setMargins(leftMargin, top, rightMargin, bottom);
            }

            // The layer is two pages wide and one page tall plus the caption height. Its bottom
            // margin subtracts the caption height so the captions sit above the pages.
            FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams((int) (pageWidth * 2), (int) (pageHeight + leftPageTitle.getMeasuredHeight()));
            rootLayoutParams.gravity = Gravity.BOTTOM |
                    Gravity.LEFT;
            rootLayoutParams.leftMargin = (int) leftMargin;
            rootLayoutParams.bottomMargin = CommonUtils.mathRound2Int(pageTop) - leftPageTitle.getMeasuredHeight();
            ((ViewGroup) rootView).updateViewLayout(pageLayer, rootLayoutParams);

            // Only a local hardcover front cover with a built spine view gets the spine layout;
            // any earlier spine child is removed first.
            if (isCoverPage(currentIndex) && spineView != null) {
                if (layoutSpine.getChildCount() > 0) {
                    layoutSpine.removeAllViews();
                }

                if (isSquareBook()) {
                    // The spine is scaled by the ratio of the page width to a reference cover
                    // width, and its margins are multiplied by that same scale.
                    float SpineCoverWidth = pageWidth / ArrangePageAdapter.refCoverWidthSquare;
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutSpine.getLayoutParams();
                    lp.width = (int) pageWidth;
                    lp.height = (int) pageHeight;
                    lp.gravity = Gravity.CENTER | Gravity.BOTTOM;
                    int marignLeft = (int) (-(ArrangePageAdapter.marginTopCover + 25) * SpineCoverWidth);
                    lp.leftMargin = marignLeft;
                    int bottom = CommonUtils.mathRound2Int(pageTop - ArrangePageAdapter.backOffsetSquare + ArrangePageAdapter.backOffsetSquare);
                    lp.bottomMargin = bottom;
                    layoutSpine.setLayoutParams(lp);
                } else {
                    DimensionHelper.getInstance().updateBGValue(false, (int) pageWidth, "1.2", false);
                    float SpineCoverWidth = pageWidth / ArrangePageAdapter.refCoverWidthStandard;
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutSpine.getLayoutParams();
                    lp.width = (int) pageWidth;
                    lp.height = (int) pageHeight;
                    lp.gravity = Gravity.CENTER | Gravity.BOTTOM;
                    int marignLeft = (int) (4 - (ArrangePageAdapter.marginTopSpine + 24) * SpineCoverWidth);
                    lp.leftMargin = marignLeft;
                    int bottom = CommonUtils.mathRound2Int(pageTop - ArrangePageAdapter.spineMarginRightA + ArrangePageAdapter.backOffsetStandard);
                    lp.bottomMargin = bottom;
                    layoutSpine.setLayoutParams(lp);
                }
                layoutSpine.addView(spineView);
            }
            updateCoverBackground();

        } else {
            // Portrait: one page fills the width minus 10% margins. Width 1000 gives a page 800
            // wide inside a layer 1600 wide, shifted so that only one page is on screen.
            Logger.i(TAG, "-------------------------updateLayout---Portrait-----------------------------");
            leftMargin = viewWidth * 0.1f;
            rightMargin = leftMargin;
            pageWidth = viewWidth - leftMargin - rightMargin;
            pageHeight = pageWidth * pageRatio;
            portraitPageWidth = pageWidth;
            portraitPageHeight = pageHeight;
            // Coming from landscape mode 0, keep whichever page was active.
            if (screenMode == 0) {
                if (isLeftPage)
                    screenMode = 1;
                else
                    screenMode = 2;
            }
            if (activity.getSupportActionBar().isShowing()) {
                if (state.isCentered)
                    pageTop = state.topOffset + 90;
                else
                    pageTop = state.topOffset + (viewHeight - state.topOffset - pageHeight - spineOffset) / 2;

            } else {
                if (state.isCentered)
                    pageTop = state.topOffset + 90;
                else
                    pageTop = state.topOffset + (viewHeight - state.topOffset - pageHeight) / 2;
            }

            if (activity.getSupportActionBar().isShowing()) {
                int top = CommonUtils.mathRound2Int(pageTop - state.topOffset + spineOffset);
                int bottom = CommonUtils.mathRound2Int(pageTop);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (pageWidth * 2 + leftMargin + rightMargin),
                        (int) (viewHeight - state.topOffset - spineOffset));
                lp.gravity = Gravity.BOTTOM;

                // screenMode 2 puts the curl left margin at leftMargin - pageWidth, so the left
                // page lies off screen. Mode 1 keeps the left margin and pushes the right side off
                // screen.
                int left = 0;
                int right = 0;
                if (screenMode == 2) {
                    left = (int) (leftMargin - pageWidth);
                    right = (int) rightMargin;
                } else if (screenMode == 1) {
                    left = (int) leftMargin;
                    right = (int) (leftMargin - pageWidth);
                }

                curlView.setMargins(left, top, right, bottom);
            } else {
                int top = CommonUtils.mathRound2Int(pageTop - state.topOffset);
                int bottom = CommonUtils.mathRound2Int(pageTop);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (pageWidth * 2 + leftMargin + rightMargin),
                        (int) (viewHeight - state.topOffset));
                lp.gravity = Gravity.BOTTOM;

                int left = 0;
                int right = 0;
                if (screenMode == 2) {
                    left = (int) (leftMargin - pageWidth);
                    right = (int) rightMargin;
                } else if (screenMode == 1) {
                    left = (int) leftMargin;
                    right = (int) (leftMargin - pageWidth);
                }
                curlView.setMargins(left, top, right, bottom);
            }

            FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams((int) (pageWidth * 2), (int) pageHeight);
            rootLayoutParams.gravity = Gravity.BOTTOM;
            // Width 1000 in mode 2 gives a layer left margin of 100 - 800 = -700, so the right
            // page spans 100 to 900.
            if (screenMode == 2) { //显示右页
                rootLayoutParams.rightMargin = (int) rightMargin;
                rootLayoutParams.leftMargin = (int) (leftMargin - pageWidth);
            } else if (screenMode == 1) { //显示左页
                rootLayoutParams.leftMargin = (int) leftMargin;
                rootLayoutParams.rightMargin = (int) (leftMargin + pageWidth);
            }
            rootLayoutParams.bottomMargin = CommonUtils.mathRound2Int(pageTop);
            ((ViewGroup) rootView).updateViewLayout(pageLayer, rootLayoutParams);
        }

        // The truncated integer size is used for every view created or captured after this point.
        pageWidthPx = (int) pageWidth;
        pageHeightPx = (int) pageHeight;

        // Bitmaps are recaptured on every layout, so the curl sheets follow the new page size.
        initCurlPages(currentIndex);

        boolean refreshed = needsRefresh;
        if (!isFirstLayout && refreshed) {
            refreshPageViews(rootView);
            needsRefresh = false;
            // In portrait the last spread has only its left page, so the layer is scrolled by half
            // its width, one page, to show it.
            if (!isLandscape && screenLayoutMode != 1 && currentIndex == pageCount && !isLeftPage) {
                pageScrollAnimator(0.5f);
                screenMode = 1;
                isLeftPage = true;
            }
        }

        // The first sized layout starts the book at the front cover.
        if (isFirstLayout && (!m_bInitialized)) {
            showPage(0);
            if (isFirstLayout)
                isFirstLayout = false;
        }

        updatePageTitles(currentIndex);

    }

    /**
     * Jumps to a spread: sets the index, rebuilds the real pages and bitmaps, and resets the curl
     * index with the same 0-or-2 rule.
     */
    private void showPage(int index) {
        Logger.e(TAG, "initPageToIndex--->index = " + index);

        setIndexOfBook(index);
        refreshPageViews(rootView);
        initCurlPages(currentIndex);
        curlView.setCurrentIndex(currentIndex == 0 ? 0 : 2);
    }

    /**
     * Picks one of three backgrounds: a front cover image for spread 0, a rear cover image for the
     * last spread, or separate left and right paper images for inner spreads. Each is sized from
     * pageWidth and the ArrangePageAdapter offsets.
     */
    private void updateCoverBackground() {
        if (activity == null)
            return;
        if (currentIndex == 0) {
            coverBackground.setVisibility(View.VISIBLE);
            if (isCoverPage(currentIndex))
                layoutSpine.setVisibility(View.VISIBLE);
            // A local hardcover uses the spine-bearing cover image, scaled like the spine by
            // pageWidth over the reference cover width.
            if (isCoverPage(currentIndex)) {
                if (isSquareBook()) {
                    coverBackground.setImageResource(R.drawable.page_cover_front_bg_withspine_square);
                    float SpineCoverWidth = pageWidth / ArrangePageAdapter.refCoverWidthSquare;
                    float width = (int) (ArrangePageAdapter.pageWidthSquare * SpineCoverWidth - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0F));
                    float height = (int) (ArrangePageAdapter.pageHeightSquare * SpineCoverWidth - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3.0F));
                    FrameLayout.LayoutParams lpBg = new FrameLayout.LayoutParams((int) width, (int) height);
                    lpBg.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    int marignLeft = (int) (4 - ArrangePageAdapter.marginTopCover * SpineCoverWidth);
                    lpBg.leftMargin = marignLeft;
                    lpBg.bottomMargin = CommonUtils.mathRound2Int(pageTop - ArrangePageAdapter.backOffsetSquare * SpineCoverWidth);
                    coverBackground.setLayoutParams(lpBg);
                } else {
                    DimensionHelper.getInstance().updateBGValue(false, (int) pageWidth, "1.2", false);
                    coverBackground.setImageResource(R.drawable.page_cover_front_bg_withspine);
                    float SpineCoverWidth = pageWidth / ArrangePageAdapter.refCoverWidthStandard;
                    float width = (int) (ArrangePageAdapter.pageWidthStandard * SpineCoverWidth - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0F));
                    float height = (int) (ArrangePageAdapter.pageHeightStandard * SpineCoverWidth);
                    FrameLayout.LayoutParams lpBg = new FrameLayout.LayoutParams((int) width, (int) height);
                    lpBg.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    int marignLeft = (int) (4 - ArrangePageAdapter.marginTopSpine * SpineCoverWidth);
                    lpBg.leftMargin = marignLeft;
                    lpBg.bottomMargin = CommonUtils.mathRound2Int(pageTop - ArrangePageAdapter.spineMarginRightA * SpineCoverWidth);
                    coverBackground.setLayoutParams(lpBg);
                }
            } else {
                // A soft cover or web book picks a size-dependent cover drawable and pads the page
                // size with fixed margins.
                int resId = DimensionHelper.getInstance().getDrawableID(activity, "page_cover_front_bg", (int) pageWidth, isSquareBook());
                coverBackground.setImageResource(resId);
                float width = (int) (pageWidth + ArrangePageAdapter.spineMarginLeftA + ArrangePageAdapter.pageMarginRightA - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F));
                float height = (int) (pageWidth * pageRatio + ArrangePageAdapter.pageMarginTopA + ArrangePageAdapter.spineMarginRightA);
                FrameLayout.LayoutParams lpBg = new FrameLayout.LayoutParams((int) width, (int) height);
                lpBg.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lpBg.leftMargin = 4;
                lpBg.bottomMargin = CommonUtils.mathRound2Int(pageTop - ArrangePageAdapter.spineMarginRightA);
                coverBackground.setLayoutParams(lpBg);
            }
        } else if ((currentIndex == (countPages() - 1) / 2 && countPages() % 2 == 1) || (currentIndex == pageCount && countPages() % 2 == 0)) {
            coverBackground.setVisibility(View.VISIBLE);
            layoutSpine.setVisibility(View.GONE);
            int resId = DimensionHelper.getInstance().getDrawableID(activity, "page_cover_rear_bg", (int) pageWidth, isSquareBook());
            coverBackground.setImageResource(resId);
            float width = (int) (pageWidth + ArrangePageAdapter.spineMarginLeftA + ArrangePageAdapter.pageMarginRightA);
            float height = (int) (pageWidth * pageRatio + ArrangePageAdapter.pageMarginTopA + ArrangePageAdapter.spineMarginRightA);
            FrameLayout.LayoutParams lpBg = new FrameLayout.LayoutParams((int) width, (int) height);
            lpBg.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            lpBg.bottomMargin = CommonUtils.mathRound2Int(pageTop - ArrangePageAdapter.pageBottomOffset);
            coverBackground.setLayoutParams(lpBg);
        } else {
            coverBackground.setVisibility(View.GONE);
            layoutSpine.setVisibility(View.GONE);

            int pageBottomOffset = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0F);
            // Low-density screens and tablets larger than 7 inches get 2dp more bottom offset.
            if (displayMetrics.density <= 1.5f
                    || (PurpleRainApp.getLastInstance().isPossibleTabletDevice()
                    && PurpleRainApp.getLastInstance().getTabletScreenSize() > 7.0)) {
                pageBottomOffset += CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0F);
            }
            FrameLayout.LayoutParams lpBg = new FrameLayout.LayoutParams((int) pageWidth, (int) (pageWidth * pageRatio + ArrangePageAdapter.tabletOffset));
            lpBg.gravity = Gravity.BOTTOM;
            // The negative margin lowers the background by its extra height over the page, less
            // the caption height. That aligns the background with the page rather than with the
            // caption row.
            lpBg.bottomMargin = (CommonUtils.mathRound2Int(pageWidth * pageRatio + ArrangePageAdapter.tabletOffset) - CommonUtils.mathRound2Int(pageHeight) - leftPageTitle.getMeasuredHeight()) * -1 + pageBottomOffset;
            leftPageBackground.setLayoutParams(lpBg);
            leftPageBackground.setImageResource(DimensionHelper.getInstance().getDrawableID(activity, "page_bg_left", (int) pageWidth, isSquareBook()));
            FrameLayout.LayoutParams lpBg2 = new FrameLayout.LayoutParams((int) pageWidth, (int) (pageWidth * pageRatio + ArrangePageAdapter.tabletOffset));
            lpBg2.gravity = Gravity.BOTTOM;
            lpBg2.bottomMargin = (CommonUtils.mathRound2Int(pageWidth * pageRatio + ArrangePageAdapter.tabletOffset) - CommonUtils.mathRound2Int(pageHeight) - leftPageTitle.getMeasuredHeight()) * -1 + pageBottomOffset;
            rightPageBackground.setLayoutParams(lpBg2);
            rightPageBackground.setImageResource(DimensionHelper.getInstance().getDrawableID(activity, "page_bg_right", (int) pageWidth, isSquareBook()));
        }
    }

    /**
     * Scrolls the page layer with no end listener.
     */
    private void pageScrollAnimator(float scrollOffset) {
        pageScrollAnimator(scrollOffset, null);
    }

    /**
     * Shows or hides the blank layer.
     */
    private void setSpineVisible(boolean bVisible) {
        if (bVisible)
            blankLayer.setVisibility(View.VISIBLE);
        else
            blankLayer.setVisibility(View.GONE);
    }

    /**
     * Commits the side chosen by the finished scroll: direction 1 shows the right page, 0 the
     * left. It then lays out again, clears the animation and notifies the one-shot listener.
     * Direction -1 leaves screenMode alone.
     */
    private void PageCenterAnimationEnd(Message msg) {
        if (m_iScrollDirection == 1)
            screenMode = 2;
        else if (m_iScrollDirection == 0)
            screenMode = 1;

        updateLayoutIfReady();
        pageLayer.clearAnimation();

        if (m_AnimationListener != null) {
            m_AnimationListener.OnAnimationEnd();
            m_AnimationListener = null;
        }
    }

    /**
     * Slides the page layer horizontally by scrollOffset times its own width. A positive offset
     * selects the left page and a negative one the right. The call is ignored while another scroll
     * runs or when the direction already matches.
     */
    private void pageScrollAnimator(float scrollOffset, AnimationListener listener) {
        if (bIsAnimation) {
            Logger.e(TAG, "pageScrollAnimator return--->bIsAnimation = " + bIsAnimation + ", isLandscape = " + isLandscape);
            return;
        }

        int scrollDirection;
        isLeftPage = scrollOffset > 0;
        scrollDirection = scrollOffset > 0 ? 0 : 1;
        // Landscape layout sets the direction to -1, so any scroll request there passes this
        // check.
        if (scrollDirection == m_iScrollDirection) { //当前方向就是滚动的方向
            Logger.e(TAG, "pageScrollAnimator--->need not animation!");
            return;
        }

        m_iScrollDirection = scrollDirection;
        m_AnimationListener = listener;

        // 0.5 moves the layer by one page width, because the layer is two pages wide; 0.25 moves
        // it half a page.
        ViewAnimator.doTranslateAnimation(pageLayer,
                200,  //pageScrollAnimator animation time
                true,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                scrollOffset,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Touch on both shown pages is off for the animation and comes back in
                        // onAnimationEnd.
                        bIsAnimation = true;
                        setSpineVisible(true);
                        if (rightPageView != null) {
                            rightPageView.enableTouch(false);
                        }

                        if (leftPageView != null) {
                            leftPageView.enableTouch(false);
                        }

                        if (m_AnimationListener != null) {
                            m_AnimationListener.OnAnimationStart();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Logger.d(TAG, "pageScrollAnimator--->onAnimationEnd");
                        // PageCenterAnimationEnd runs directly here, not through the handler, so
                        // the layout is updated before touch is turned back on.
                        Message msg = Message.obtain(pageCenterAnimator, 1001, m_iScrollDirection, 0);
                        PageCenterAnimationEnd(msg);

                        bIsAnimation = false;
                        if (rightPageView != null) {
                            rightPageView.enableTouch(true);
                        }

                        if (leftPageView != null) {
                            leftPageView.enableTouch(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
    }

    // 正反翻转bitmap
    private Bitmap flipBitmap(Bitmap b) {
        if (b == null) {
            return null;
        }
        Bitmap bmp = null;
        try {
            int nWidth = b.getWidth();
            int nHeight = b.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(1f, -1f);
            matrix.postRotate(-180);
            bmp = Bitmap.createBitmap(b, 0, 0, nWidth, nHeight, matrix, true);
            Canvas mCanvas = new Canvas(bmp);
            Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            Rect dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            mCanvas.drawBitmap(bmp, src, dst, null);
        } catch (Exception e) {
            e.printStackTrace();
            bmp = null;
        }

        return bmp;
    }

    /**
     * 判断webpageview是否已经加载完成
     */
    private boolean isWebPageLoading(View view) {
        if (view == null || source != PageSource.WEB || !(view instanceof WDWebPageView)) {
            return false;
        }
        WDWebPageView webPageView = (WDWebPageView) view;
        boolean onlyText = false;
        if (webPageView.getPageImageView() != null && webPageView.getPageImageView().getDrawable() != null) {
            if (webPageView.getPageImageView().getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)
                    webPageView.getPageImageView().getDrawable()).getBitmap() != null) {
                onlyText = true;
            }
        }
        return webPageView.isLoading() && !onlyText;
    }

    /**
     * Updates only the slot that holds this exact view; pages not in the curl slots are ignored.
     */
    private void onLocalPageLoaded(WDPageView wdPageView) {

        for (int i = 0; i < pageViews.length; i++) {
            if (wdPageView == pageViews[i]) {
                pageBitmaps[i] = wdPageView.getCachedBmpOfView();
                break;
            }
        }
    }

    /**
     * Hides the matching progress bar by tag, recaptures the slot bitmap, and resets the curl
     * index if the page belongs to the current spread or the cover. Failed loads come here too.
     */
    private void onWebPageLoaded(WDWebPageView wpv) {

        if ("left".equals(wpv.getTag()) && wpv.getParent() != null) {
            pbLeft.setVisibility(View.GONE);
        } else if ("right".equals(wpv.getTag()) && wpv.getParent() != null) {
            pbRight.setVisibility(View.GONE);
        }

        for (int i = 0; i < pageViews.length; i++) {
            if (wpv == pageViews[i]) {
                pageBitmaps[i] = captureBitmap(pageViews[i]);
                Logger.d(TAG, "onImageLoadingComplete: mCurlDatas[" + i + "] == " + pageBitmaps[i] + "  view = " + wpv);
                break;
            }
        }

        // Maps a page index to its spread: even p goes to p/2 and odd p to p/2+1. Page 5 maps to
        // 3, page 4 to 2.
        int index_loading = wpv.getIndex() / 2;
        if (wpv.getIndex() % 2 == 1) {
            index_loading = index_loading + 1;
        }
        // An absolute difference below 1 means the same spread as the current one.
        if (Math.abs(index_loading - currentIndex) < 1 || index_loading == 0) {
            int index = 0;
            if (currentIndex != 0) {
                index = 2;
            }
            curlView.setCurrentIndex(index);
        } else {
            Logger.e(TAG, "onImageLoadingComplete--->index_loading != m_PB_curIndex, load = " + index_loading + ", current = " + currentIndex);
        }
    }

    /**
     * currentIndex changes even before curlView exists, so early calls from onCreateView still set
     * it.
     */
    public void setIndexOfBook(int index) {
        currentIndex = index;
        if (curlView == null) {
            Logger.e(TAG, "setIndexOfBook--->mCurlView==null!");
            return;
        }
        curlView.setIndexOfBook(index);
    }

    public void setCountOfBook(int count) {
        pageCount = count;
        if (curlView == null) {
            Logger.e(TAG, "setCountOfBook--->mCurlView==null!");
            return;
        }
        curlView.setCountOfBook(count);
    }

    // 本地书且非软皮时封面带书脊
    private boolean isCoverPage(int index) {
        return index == 0 && source == PageSource.LOCAL && !isSoftCover;
    }

    /**
     * Local books ask the loaded book; web books use the purchase flag from the arguments; a local
     * preview without a book is not square.
     */
    private boolean isSquareBook() {
        if (source == PageSource.LOCAL) {
            if (photoBook != null) {
                return photoBook.isSquare();
            }
        }
        if (source == PageSource.WEB) {
            return isSquarePurchased;
        }
        return false;
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> list) {
    }

    /**
     * Reacts to edits of the shown local pages.
     */
    private class PhotoBookChangeListener implements PageEventListener {
        @Override
        public void onPhotoBookChanged(int pageIndex) {
            isRefreshing = true;
            resetPageCache();
            int bookIndex = pageIndex / 2;
            setIndexOfBook(bookIndex);
            if (pageIndex % 2 == 1) {
                setIndexOfBook(bookIndex + 1);
            }
            refreshPageViews(rootView);
            initCurlPages(currentIndex);
            curlView.setCurrentIndex(currentIndex == 0 ? 0 : 2);
            isRefreshing = false;
        }

        @Override
        public void onPageChanged(WDPageView pageView) {
            if (pageView == null) {
                Logger.e(TAG, "onPageChanged--->pageView==null!");
                return;
            }
            // Odd page indexes are left pages, matching the 2k-1 rule for spreads.
            boolean isLeft = pageView.getPageIndex() % 2 == 1;
            if (pageView.hasLowResolutionPhotoSlot()) {
                if (isLeft) {
                    leftWarning.setVisibility(View.VISIBLE);
                } else {
                    rightWarning.setVisibility(View.VISIBLE);
                }
            } else if (isLeft) {
                leftWarning.setVisibility(View.GONE);
            } else {
                rightWarning.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageDoubleClicked(WDPageView pageView, View view) {
            // Mask-mode pages keep their size. Any other double-click toggles enlarge or shrink.
            if (pageView != null && pageView.getWDPage() != null && pageView.getWDPage().isMaskMode()) {
                Logger.e(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
                return;
            }
            pageView.doEnlargeShrink();
        }

        @Override
        public boolean onCaptionClicked(WDPageView pageView, View view, PhotoSlotBase caption) {
            return false;
        }

        @Override
        public void onPageClicked(WDPageView pageView, View view, boolean first, boolean second) {
        }

        @Override
        public void onPageLeftSwipe(WDPageView pageView) {
        }

        @Override
        public void onPageLongPressed(WDPageView pageView, View view) {
        }

        @Override
        public void onPageRightSwipe(WDPageView pageView) {
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageView, View view) {
        }

        @Override
        public boolean onSentimentClicked(WDPageView pageView, View view, PhotoElement sentiment) {
            return false;
        }

        @Override
        public void setDirty(boolean dirty) {
        }
    }

    // 单页加载
    public class PageLoadingListener implements WDPageView.ImageLoadingListener {

        @Override
        public void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot) {
        }

        @Override
        public void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot) {
        }

        @Override
        public void onPageLoadingComplete(WDPageView pageView) {
            Logger.d(TAG, "onImageLoadingComplete--->index = " + pageView.getPageIndex());
            onLocalPageLoaded(pageView);
        }

        @Override
        public void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot photoSlot) {

        }
    }

    // 单页加载
    public class WebPageLoadingListener implements WDWebPageView.PageLoadListener {
        @Override
        public void onImageLoadingStarted(WDWebPageView wpv) {

        }

        @Override
        public void onImageLoadingFailed(WDWebPageView wpv) {
            onWebPageLoaded(wpv);
        }

        @Override
        public void onImageLoadingComplete(WDWebPageView wpv, boolean refresh) {
            onWebPageLoaded(wpv);
        }
    }

    /**
     * Tracks curl turns. The index plus and minus callbacks move currentIndex during a curl, and
     * onCurlPageChanged then rebuilds for the new spread.
     */
    private class PageCurlListener implements CurlPageListener {

        @Override
        public void onCurlPageChanged(final int pageIndex) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "onCurlPageChanged--->m_PB_curIndex  = " + currentIndex);
                    // The curl's own index is used only to clamp out-of-range values; otherwise
                    // currentIndex was already moved by the plus and minus callbacks.
                    if (pageIndex < 0)
                        setIndexOfBook(0);
                    else if (pageIndex > pageCount)
                        setIndexOfBook(pageCount);

                    // A curl that ended on the same spread only restores titles and visibility,
                    // with no rebuild.
                    if (currentIndex == lastIndex) {
                        Logger.e(TAG, " onCurlPageChanged ---> m_PB_curIndex == m_PB_lastIndex");
                        updatePageTitles(currentIndex);
                        setSpineVisible(true);
                        setPageLayerVisible(false);
                        return;
                    } else {
                        pbLeft.setVisibility(View.GONE);
                        pbRight.setVisibility(View.GONE);
                        refreshPageViews(rootView);
                        initCurlPages(currentIndex);
                        curlView.setCurrentIndex(currentIndex == 0 ? 0 : 2);

                        Logger.d(TAG, "onCurlPageChanged--->mScreenMode = " + screenMode);

                        // Reaching the front cover scrolls toward the right page and reaching the
                        // back cover toward the left; leaving either end scrolls back the other
                        // way.
                        if (currentIndex == 0)
                            pageScrollAnimator(-0.25f);
                        else if (currentIndex == pageCount)
                            pageScrollAnimator(0.25f);
                        else if (lastIndex == pageCount)
                            pageScrollAnimator(-0.25f);
                        else if (lastIndex == 0)
                            pageScrollAnimator(0.25f);

                        if (isNeighbourDisabled) {
                            isNeighbourDisabled = false;
                        }
                        lastIndex = currentIndex;// 记录换页后current index 的值
                        Logger.d(TAG, "onCurlPageChanged--->2 m_PB_lastIndex = " + lastIndex + ", m_PB_curIndex = " + currentIndex);
                        updatePageTitles(currentIndex);
                        setSpineVisible(true);
                        setPageLayerVisible(false);
                    }
                }
            });
        }

        @Override
        public void onCurlPageStartCurlAnimation(int isTurnTo) {
        }

        @Override
        public void onCurlPageStartCurl(int isTurnTo, int pageCountTotal) {
            Logger.e(TAG, "onCurlPageStartCurl--->page = " + isTurnTo + ", m_PB_curIndex = " + currentIndex);

            isCurling = true;

            // Neighbour pages are not drawn when turning from spread 1, from the front cover, or
            // forward from the second-to-last spread.
            if (isTurnTo == 1 && currentIndex == 1 ||
                    (isTurnTo == 2 && currentIndex == pageCount - 1)
                    || (isTurnTo == 1 && currentIndex == 0)) {
                Logger.e(TAG, "onCurlPageStartCurl--->disable DrawFrontRearNeighbourFlag");
                curlView.setDrawNeighbourPageFlag(false);
            }

            // During a curl the blank layer hides and the page layer is shown.
            setSpineVisible(false);
            setPageLayerVisible(true);

            for (int i = 0; i < pageBitmaps.length; i++) {
                Logger.d(TAG, "onCurlPageStartCurl: mCurlDatas[" + i + "] = " + pageBitmaps[i]);
            }
        }

        /**
         * Keeps currentIndex between 0 and pageCount.
         */
        @Override
        public void onCurlPageIndexPlus() {
            if (currentIndex < pageCount)
                setIndexOfBook(currentIndex + 1);
        }

        @Override
        public void onCurlPageIndexMinus() {
            if (currentIndex > 0)
                setIndexOfBook(currentIndex - 1);
        }
    }

    /**
     * Maps curl sheets to slot bitmaps. A sheet's front face is one page and its back face is the
     * mirrored next page.
     */
    private class PreviewPageProvider implements CurlView.CurlPageProvider {

        private int pageCount = 0;

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public int getPageCount() {
            return pageCount;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            Logger.i(TAG, "CurlPageProvider--->updatePage, count = " + pageCount + ", index = " + index + ", [" + width + ", " + height + "]");

            // Two sheets at the front cover: sheet 0 is the cover with page 1 behind it, and sheet
            // 1 shows page 2 with a blank back.
            if (pageCount == 2) {
                if (currentIndex == 0) { // 第一页
                    switch (index) {
                        case 0:
                            if (pageBitmaps[0] != null) {
                                page.setTexture(pageBitmaps[0], 1);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0, " + pageBitmaps[0]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0---");
                            }

                            if (pageBitmaps[1] != null) {
                                page.setTexture(flipBitmap(pageBitmaps[1]), 2);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 1, " + pageBitmaps[1]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 1---");
                            }
                            break;

                        case 1:
                            if (pageBitmaps[2] != null) {
                                page.setTexture(pageBitmaps[2], 1);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2, " + pageBitmaps[2]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2---");
                            }
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            break;
                        default:
                            break;
                    }
                } else if (currentIndex == PhotoBookPreviewFragment.this.pageCount) { // 最后一页
                    switch (index) {
                        case 0:
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            if (pageBitmaps[0] != null) {
                                page.setTexture(flipBitmap(pageBitmaps[0]), 2);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0, " + pageBitmaps[0]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0---");
                            }
                            break;

                        case 1:
                            if (pageBitmaps[1] != null) {
                                page.setTexture(pageBitmaps[1], 1);
                                Logger.i(TAG, "CurlPageProvider--->3-updatePage, 1, " + pageBitmaps[1]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                                Logger.i(TAG, "CurlPageProvider--->3-updatePage, 1---");
                            }
                            if (pageBitmaps[2] != null) {
                                page.setTexture(flipBitmap(pageBitmaps[2]), 2);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2, " + pageBitmaps[2]);
                            } else {
                                page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                                Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2---");
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Four sheets: sheet 0 back is slot 0, sheet 1 is slots 1 and 2, sheet 2 is slots
                // 3 and 4, and sheet 3 front is slot 5. For spread k, the current pages 2k-1 and
                // 2k sit in slots 2 and 3.
                switch (index) {
                    case 0:
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                        if (pageBitmaps[0] != null) {
                            page.setTexture(flipBitmap(pageBitmaps[0]), 2);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 0");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 0---");
                        }
                        break;

                    case 1:
                        if (pageBitmaps[1] != null) {
                            page.setTexture(pageBitmaps[1], 1);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 1");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 1---");
                        }

                        if (pageBitmaps[2] != null) {
                            page.setTexture(flipBitmap(pageBitmaps[2]), 2);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 2");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 2---");
                        }
                        break;

                    case 2:
                        if (pageBitmaps[3] != null) {
                            page.setTexture(pageBitmaps[3], 1);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 3");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 3---");
                        }

                        if (pageBitmaps[4] != null) {
                            page.setTexture(flipBitmap(pageBitmaps[4]), 2);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 4");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 4---");
                        }
                        break;

                    case 3:
                        if (pageBitmaps[5] != null) {
                            page.setTexture(pageBitmaps[5], 1);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 5");
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            Logger.i(TAG, "CurlPageProvider--->updatePage, 5---");
                        }
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Layout settings passed to updateLayout. A centered state puts pages at a fixed distance
     * below topOffset instead of centering them vertically.
     */
    class PageLayoutState {
        public float scale = 0;
        public int index = 0;
        public boolean flipped = false;
        public boolean isCentered = false;
        public int topOffset = 0;
        public int bottomOffset = 0;
    }


    /**
     * Separates taps from drags on a real page. Small movements are consumed. Larger ones are
     * moved into the curl view's coordinates and forwarded, with a synthetic down event first.
     */
    private class PageTouchListener extends Handler implements View.OnTouchListener {

        private long downTime = 0;
        private float downX = 0;
        private float downY = 0;
        private boolean isDown = false;
        private boolean isDoubleTap = false;
        private long lastClickTime = 0;
        private MotionEvent lastDownEvent, lastUpEvent;
        private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        /**
         * Compared with a squared pixel distance, so 10000 means a radius of 100 pixels between
         * the two downs of a double tap.
         */
        private int tapSlop = 10000;

// -----------------Methods----------------

        @Override
        public void handleMessage(Message msg) {

            // The delayed single-tap message only records the tap time, and skips that when the
            // last tap was under 600 ms ago.
            switch (msg.what) {
                case 0: //判断单击
                    if (lastDownEvent != null) {
                        if (System.currentTimeMillis() - lastClickTime < 600) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * A double tap needs the gap between the first up and the second down to be from 40 ms up
         * to doubleTapTimeout. The two downs must also be less than 100 pixels apart: offsets of
         * 60 and 70 give 8500, which passes.
         */
        private boolean isDoubleTapGesture(MotionEvent downEvent,
                                           MotionEvent upEvent, MotionEvent secondDownEvent) {

            boolean bRet = false;

            long dt = secondDownEvent.getEventTime() - upEvent.getEventTime();
            int dx, dy;

            if (dt > doubleTapTimeout || dt < 40) {
                return false;
            }

            dx = (int) downEvent.getX() - (int) secondDownEvent.getX();
            dy = (int) downEvent.getY() - (int) secondDownEvent.getY();

            if ((dx * dx + dy * dy) < tapSlop) {
                bRet = true;
            }

            return bRet;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            Logger.e(TAG, "page onTouch");

            ViewGroup rlayer = (ViewGroup) v;
            // A second finger cancels the pending press, and the event is consumed.
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                downTime = 0;
                isDown = false;
                return true;
            }
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // A pending single-tap message means the earlier tap is still inside the
                // double-tap window, so it is cancelled and this down may be a double tap.
                boolean bIsFirst = !hasMessages(0);
                if (!bIsFirst) {
                    removeMessages(0);
                }
                isDoubleTap = (null != lastDownEvent && null != lastUpEvent &&
                        !bIsFirst && isDoubleTapGesture(lastDownEvent, lastUpEvent, ev));

                // 复制临时事件
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }
                lastDownEvent = MotionEvent.obtain(ev);
                downTime = System.currentTimeMillis();
                downX = ev.getX();
                downY = ev.getY();
                isDown = true;

                Logger.d(TAG, String.format("Action:%s, downPressed:%s", "down", isDown));
            } else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

                // An up within 10dp of its down counts as a tap and is consumed; farther ups fall
                // through to forwarding.
                float distance = distance(downX, downY, ev.getX(), ev.getY());

                if (distance < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F)) {
                    MotionEvent lastEvent = MotionEvent.obtain(ev);

                    if (rlayer.getChildAt(0) != null) {
                        if (isDoubleTap) {
                            // 双击
                            Logger.d(TAG, String.format("Action1:%s, downPressed:%s, ", "up", isDown));
                        } else {
                            // 单击
                            if (System.currentTimeMillis() - downTime <= 150) {
                                // A short press, 150 ms or less, schedules the single-tap message
                                // for after the double-tap timeout.
                                Message msg = Message.obtain();
                                msg.what = 0;
                                lastEvent = MotionEvent.obtain(ev);
                                removeMessages(0);
                                sendEmptyMessageDelayed(0, doubleTapTimeout);
                                downTime = 0;
                                isDown = false;
                                Logger.d(TAG, String.format("Action2:%s, downPressed:%s", "up", isDown));
                            } else {
                                Logger.d(TAG, String.format("Action4:%s, downPressed:%s", "up", isDown));
                            }
                        }
                    }

                    // 复制临时事件
                    if (lastUpEvent != null) {
                        lastUpEvent.recycle();
                    }
                    lastUpEvent = lastEvent;
                    isDoubleTap = false;
                    downTime = 0;
                    isDown = false;
                    return true;
                }

            }
            // Moves still within 10dp of the down are consumed, so a slight shake never starts a
            // curl.
            if (isDown && (distance(downX, downY, ev.getX(), ev.getY())
                            < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F))) {
                return true;
            }

            // Forwarding happens only when orientationFlag is 1; otherwise all remaining events
            // are consumed here.
            if (orientationFlag == 1) {
                MotionEvent curlEvent = MotionEvent.obtain(ev);
                int[] pageLocation = new int[2];
                int[] curlLocation = new int[2];
                v.getLocationOnScreen(pageLocation);
                curlView.getLocationOnScreen(curlLocation);
                // Screen positions convert page coordinates to curl coordinates. A page at x 300
                // over a curl view at x 0 turns a touch at 50 into 350.
                float x = (pageLocation[0] - curlLocation[0]) + curlEvent.getX();
                float y = (pageLocation[1] - curlLocation[1]) + curlEvent.getY();
                curlEvent.setLocation(x, y);
                // The original down was consumed, so the curl view first gets a fresh down at the
                // current point before the real event is forwarded.
                if (isDown) {
                    setSpineVisible(false);
                    MotionEvent downEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 1,
                            MotionEvent.ACTION_DOWN, x, y, 0);
                    curlView.dispatchTouchEvent(downEvent);
                    downEvent.recycle();
                    isDown = false;
                    Logger.d(TAG, "onTouch--->action down! m_bIsLeftPage = " + isLeftPage);
                }

                curlView.dispatchTouchEvent(curlEvent);
            }

            return true;
        }

    }

    // 单击事件处理
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e0, MotionEvent e1, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Runs when the curl view changes size. Sizes that disagree with the screen orientation are
     * ignored. Otherwise it picks the screen mode, updates dimensions, lays out, rebuilds
     * everything and then reveals the curl view.
     */
    private class CurlSizeObserver implements CurlView.CurlSizeListener {

        @Override
        public void onSizeChanged(int width, int height) {
            isLandscape = CommonUtils.isScreenLandScape(activity);
            if ((isLandscape && width < height) ||
                    (!isLandscape && width > height)) {
                Logger.e(TAG, "CurlSizeChangedObserver--->Filtered, cause it is not real landscape");
                return;
            }
            if (isLandscape) {
                screenMode = 0;
            } else {
                // In portrait, the front cover shows the right page and the second-to-last spread
                // the left. Other spreads keep the side in isLeftPage.
                if (currentIndex == 0) {
                    screenMode = 2;
                } else if (currentIndex == pageCount - 1) {
                    screenMode = 1;
                } else if (isLeftPage) {
                    screenMode = 1;
                } else {
                    screenMode = 2;
                }
            }

            String bookName = null;
            String newDimensionVersion = null;
            try {
                // Without a current book the exception is caught and the dimension version becomes
                // null.
                PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                newDimensionVersion = book.getDimensionVersion();
                bookName = book.getName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d(TAG, "book name = " + bookName + ", dimensionVersion = " + newDimensionVersion);
            DimensionHelper.getInstance().updateBGValue(isSquareBook(), (int) pageWidth, newDimensionVersion);
            dimensionVersion = newDimensionVersion;

            updateLayoutIfReady();
            doUIRefresh(true);
            updatePageTitles(currentIndex);

            // A zero delay still posts the work, so it runs after the rebuild above, when the curl
            // view is shown and the page layer is visible.
            pageCenterAnimator.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSpineVisible(true);
                    setPageLayerVisible(false);
                    curlView.setBackgroundResource(android.R.color.transparent);
                    curlView.setVisibility(View.VISIBLE);
                    updateCoverBackground();
                }
            }, 0);

            if (width > height) {
                curlView.setViewMode(2);
            } else {
                curlView.setViewMode(2);
            }
        }
    }

    /**
     * Acts only while the curl view is not yet visible: it picks a mode for the orientation and
     * rebuilds. The page layer is hidden on every size change.
     */
    private class DeskSizeObserver implements DeskRootView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            Logger.d(TAG, "DeskRootSizeChangedObserver onSizeChanged  width:" + w + " height:" + h + " oldw:" + oldw + " oldh:" + oldh);

            if (curlView.getVisibility() != View.VISIBLE) {
                isLandscape = CommonUtils.isScreenLandScape(activity);
                if ((isLandscape && w < h) ||
                        (!isLandscape && w > h)) {
                    Logger.e(TAG, "RootSizeChangedObserver--->Filter onSizeChanged, cause it is not real landscape");
                    return;
                }

                if (isLandscape) {
                    screenMode = 0;
                } else {
                    screenMode = 2;
                }
                updateLayoutIfReady();
                doUIRefresh(true);
            }

            pageLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Where the previewed pages come from, with the string used in the "preview_source" argument.
     */
    public enum PageSource {
        LOCAL("local"),
        WEB("web");

        private String value;

        PageSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the exact string; null or an unknown value gives null rather than a default.
         */
        public static PageSource fromString(String text) {
            if (text == null) {
                return null;
            }
            for (PageSource pageSource : values()) {
                if (text.equals(pageSource.value)) {
                    return pageSource;
                }
            }
            return null;
        }
    }
}

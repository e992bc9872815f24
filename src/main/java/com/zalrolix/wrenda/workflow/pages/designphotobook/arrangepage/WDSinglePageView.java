/*
 * Shows a single book page on its own, as a scaled copy built by PageViewFactory inside an
 * inflated DeskRootView. setPageView builds the copy and first centers it on the display. After
 * that, each root-view size change that is not filtered out recomputes the page's place from the
 * current menu height and whether the page would overlap it. A MSG_UPDATE_LAYOUT message does the
 * same after a custom animation and then notifies the owning fragment. The owner must supply the
 * fragment, cast to ArrangePageFragment for page sizes, plus the status bar and menu heights,
 * before layouts run.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrendait.R;

public class WDSinglePageView extends LinearLayout {
    private static final String logTag = WDSinglePageView.class.getSimpleName();
    
    private Context context;
    private DeskRootView rootView;
    private PageViewFactory pageViewFactory;
    
    private Fragment fragment;
    /**
     * Last params handed in through setPageViewLayoutParams.
     */
    private FrameLayout.LayoutParams pageLayoutParams;
    /**
     * Subtracted from the display height in setPageView; it must be set before setPageView to
     * count.
     */
    private int statusBarHeight;
    /**
     * Theme action bar height in pixels, read in initViews; 0 if the theme does not define it.
     */
    private int actionBarHeight;
    /**
     * Previous and current menu heights come from the owner; previous minus current gives
     * getMenuDelta, and current is the height the layout keeps free below the page.
     */
    private int previousMenuHeight;
    private int currentMenuHeight;
    
    private WDPageView pageView;
    /**
     * Updated on configuration changes and, while the last page edges are all zero, inferred in
     * updateLayout from the root view's shape.
     */
    private boolean isLandscape = false;
    boolean needsRelayout = false;
    private int lastPageWidth = 0;
    private int lastPageHeight = 0;
    private RectF pageRect = new RectF();
    private float leftRightGap = 0f;

    float touchStartX;
    float touchStartY;
    
    float pageWidth;
    float pageHeight;
    float lastPageLeft;
    float lastPageTop;
    float lastPageRight;
    float lastPageBottom;
    float leftOffset;
    float topOffset;
    float bottomOffset;
    float screenWidth;
    float screenHeight;
    
    boolean dirty;
    float dragOffset = 0.0f;
    int pendingCount = 0;
    private boolean pendingFlag = false;
    /**
     * When true, the next root size change is skipped once; setPageViewLayoutParams sets it so the
     * params it applies are not replaced by a recomputed layout right away.
     */
    private boolean ignoreSizeChange = false;
    
    private final int MSG_UPDATE_LAYOUT = 1001;
    
    /**
     * Menu heights and the overlap flag handed to updateLayout; one shared instance is refilled on
     * each size change.
     */
    class LayoutState {
        public float scrollOffset = 0.0f;
        public int menuDelta = 0;
        public boolean relayoutNeeded = false;
        public boolean beyondScreen = false;
        public int menuHeightCurrent = 0;
        public int menuHeightPrevious = 0;
        public void reset()
        {
            scrollOffset = 0.0f;
            menuDelta = 0;
            relayoutNeeded = false;
            beyondScreen = false;
            menuHeightCurrent = 0;
            menuHeightPrevious = 0;
        }
    }
    private LayoutState layoutState = new LayoutState();
  
    /**
     * A Handler built without a looper binds to the constructing thread's looper, normally the UI
     * thread, so updateLayout runs there; msg.obj must be a LayoutState.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_LAYOUT)
            {
                // Any animation left on the page is cleared before the page moves to its final
                // place; the fragment is notified afterwards.
                pageView.clearAnimation();
                LayoutState state = (LayoutState)msg.obj;
                updateLayout(state);
                ((ArrangePageFragment)fragment).notifyCustomAnimationEnd();
            }
            
            super.handleMessage(msg);
        }
    };

    private void initViews()
    {
        // The root is inflated only once; later calls only re-read the action bar height and the
        // factory.
        if (rootView == null)
        {
            LayoutInflater inflator = LayoutInflater.from(context);
            // Inflated without a parent, so addView gives default params, which are then replaced
            // with MATCH_PARENT in both directions.
            rootView = (DeskRootView)inflator.inflate(R.layout.wd_arrangepage_singlepage, null);
            rootView.setSizeChangedObserver(new SizeChangeObserver());
            addView(rootView);
            ViewGroup.LayoutParams lp = rootView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rootView.setLayoutParams(lp);
        }
        
        // Resolves the theme's actionBarSize to pixels; a missing attribute yields the default 0,
        // and the array is recycled right after.
        int[] attrs = new int[] {android.R.attr.actionBarSize};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        actionBarHeight = (int)ta.getDimension(0, 0);
        ta.recycle();
        pageViewFactory = PageViewFactory.instance();
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        boolean newIsLandscape = false;
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(logTag, "onConfigurationChanged--->Landscape!");
            newIsLandscape = true;
        } else {
            Logger.d(logTag, "onConfigurationChanged--->portrait!");
        }

        // Only a real orientation flip marks a relayout and re-enables size-change handling, so
        // the resize from the rotation is not swallowed by a pending ignoreSizeChange.
        if (newIsLandscape != isLandscape) {
            needsRelayout = true;
            ignoreSizeChange = false;
        }
        
        isLandscape = newIsLandscape;
        super.onConfigurationChanged(newConfig);
    }
    
    public WDSinglePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
    
    public void setFragment(Fragment f)
    {
        fragment = f;
    }
    
    public void setLeftRightGap(float gap)
    {
        leftRightGap = gap;
    }

    public void setPageViewLayoutParams(FrameLayout.LayoutParams lp)
    {
        // Does nothing before setPageView has created a page view; otherwise it also filters the
        // next root size change.
        if (pageView != null)
        {
            ignoreSizeChange = true;
            pageLayoutParams = lp;
            pageView.setLayoutParams(lp);
        }
    }
    
    public void setPageView(WDPageView inPageView)
    {
        if (inPageView != null)
        {
            // The passed view supplies only its index and size; the view shown is a new one from
            // the factory.
            int index = inPageView.getPageIndex();
            Logger.d(logTag, "setPageView--->index = " + index);
            
            // Any previous page is detached first, so the root holds at most one page view.
            if (pageView != null)
            {
                pageView.clearAnimation();
                rootView.removeView(pageView);
                pageView = null;
            }
            
            // Set page width and height.
            pageWidth = inPageView.getWidth() * ArrangePageFragment.scaleFactor;
            // Size is the source view's laid-out size times ArrangePageFragment.scaleFactor: a
            // 1000 x 700 page at 0.5 becomes 500 x 350, and a source not yet laid out gives 0 x 0.
            pageHeight = inPageView.getHeight() * ArrangePageFragment.scaleFactor;
            pageView = (WDPageView)pageViewFactory.getViewByIndex(context, index, (int)pageWidth, (int)pageHeight, true);
            rootView.addView(pageView);
            // The copy gets a listener that ignores every page event, and its click handling is
            // removed.
            pageView.setPhotoBookListener(new EmptyPageListener());
            pageView.removeOnClickSupport();
            
            WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Display size in pixels; only the stored screenHeight is reduced by the status bar.
            int width = display.getWidth();
            int height = display.getHeight();
            screenWidth = width;
            screenHeight = height - statusBarHeight;
            
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)pageView.getLayoutParams();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Centers horizontally: a 1080-wide display and a 500-wide page give a left margin of
            // 290.
            lp.leftMargin = (int)((screenWidth - pageWidth)/2);
            // Vertical centering uses the full display height and then shifts down by the action
            // bar: height 1920, page 350 and bar 112 give 785 + 112 = 897.
            lp.topMargin = (int)((height - pageHeight)/2 + actionBarHeight);
            lp.width = (int)pageWidth;
            lp.height = (int)pageHeight;
            pageView.setLayoutParams(lp);
        }
    }
    
    public WDPageView getPageView()
    {
        return pageView;
    }
    
    public void setStatusBarHeight(int height)
    {
        statusBarHeight = height;
    }

    public void setPreviousMenuHeight(int count)
    {
        previousMenuHeight = count;
    }
    
    public void setCurrentMenuHeight(int count)
    {
        currentMenuHeight = count;
    }
    
    /**
     * True when the page plus the menu, plus the action bar if it is showing, fill or exceed the
     * root height: root 1000, page 700, menu 200, bar 112 give -12, so true. A zero height before
     * layout returns false. The fragment must be attached to an AppCompatActivity that has a
     * support action bar.
     */
    private boolean isBeyondScreen(int currentMenuHeight)
    {
        int rootviewHeight = rootView.getHeight();
        int pageViewHeight = pageView.getHeight();
        if (rootviewHeight <= 0 || pageViewHeight <= 0)
        {
            Logger.e(logTag, "isBeyondScreen--->screenH<=0 || pageH<=0");
            return false;
        }
        
        if (((AppCompatActivity) fragment.getActivity()).getSupportActionBar().isShowing())
        {
            return (rootviewHeight - pageViewHeight - currentMenuHeight - actionBarHeight) <= 0;
        }
        
        return (rootviewHeight - pageViewHeight - currentMenuHeight) <= 0;
    }
    
    /**
     * Positive when the menu got shorter, negative when it grew.
     */
    private int getMenuDelta()
    {
        return previousMenuHeight - currentMenuHeight;
    }
    
    /**
     * Places the page with bottom-left gravity and margins; the page size comes from the fragment,
     * not from the view's current size.
     */
    private void updateLayout(LayoutState state)
    {
        pageWidth = 0;
        pageHeight = 0;
        // Get the available width and height of the root view.
        screenWidth = rootView.getWidth();
        screenHeight = rootView.getHeight();
        // Skips only when both dimensions are zero; a single zero dimension still lays out.
        if (Float.compare(screenWidth, 0) == 0 && Float.compare(screenHeight, 0) == 0)
        {
            Logger.e(logTag, "-------------------------updateLayout---return-----------------------------");
            return;
        }
        
        // While all last page edges are zero, orientation comes from the root's shape: wider than
        // tall counts as landscape.
        if (Float.compare(lastPageRight, 0) == 0 && 
            Float.compare(lastPageBottom, 0) == 0 &&
            Float.compare(lastPageLeft, 0) == 0 &&
            Float.compare(lastPageTop, 0) == 0)
        {
            isLandscape = screenWidth > screenHeight;
        }

        if (isLandscape)
        {
            Logger.i(logTag, "-------------------------updateLayout---Landscape-----------------------------");
            pageWidth = ((ArrangePageFragment)fragment).getSinglePageWidth();
            pageHeight = ((ArrangePageFragment)fragment).getSinglePageHeight();

            // Center the page horizontally.
            leftOffset = (screenWidth - pageWidth)/2;
            topOffset = leftOffset;
            
            if (((AppCompatActivity) fragment.getActivity()).getSupportActionBar().isShowing())
            {
                // When the page would overlap the menu, it sits a fixed 90 pixels above the menu.
                if (state.beyondScreen)
                {
                    bottomOffset = state.menuHeightCurrent + 90;
                }
                else
                {
                    // Otherwise the page is centered in the space above the menu, less the action
                    // bar: screen 1800, menu 300, page 900, bar 112 give 300 + 244 = 544.
                    bottomOffset = state.menuHeightCurrent + (screenHeight - state.menuHeightCurrent - pageHeight - actionBarHeight)/2;
                }
            }
            else
            {
                if (state.beyondScreen)
                {
                    bottomOffset = state.menuHeightCurrent + 90;
                }
                else
                {
                    // Without the action bar the centering uses the whole remaining height: 1800,
                    // 300 and 900 give 300 + 300 = 600.
                    bottomOffset = state.menuHeightCurrent + (screenHeight - state.menuHeightCurrent - pageHeight)/2;
                }
            }
            
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)pageWidth, (int)pageHeight);
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.leftMargin = (int)leftOffset;
            // The bottom margin is rounded, while the left margin is truncated by the int cast.
            lp.bottomMargin = CommonUtils.mathRound2Int(bottomOffset);
            
            // updateViewLayout needs pageView to already be a child of rootView, which setPageView
            // arranges.
            rootView.updateViewLayout(pageView, lp);
        }
        else
        {
            // Portrait uses the same placement rules as landscape.
            Logger.i(logTag, "-------------------------updateLayout---Portrait-----------------------------");
            pageWidth = ((ArrangePageFragment)fragment).getSinglePageWidth();
            pageHeight = ((ArrangePageFragment)fragment).getSinglePageHeight();
            leftOffset = (screenWidth - pageWidth)/2;
            topOffset = leftOffset;

            if (((AppCompatActivity) fragment.getActivity()).getSupportActionBar().isShowing())
            {
                if (state.beyondScreen)
                {
                    bottomOffset = state.menuHeightCurrent + 90;
                }
                else
                {
                    bottomOffset = state.menuHeightCurrent + (screenHeight - state.menuHeightCurrent - pageHeight - actionBarHeight)/2;
                }
            }
            else
            {
                if (state.beyondScreen)
                {
                    bottomOffset = state.menuHeightCurrent + 90;
                }
                else
                {
                    bottomOffset = state.menuHeightCurrent + (screenHeight - state.menuHeightCurrent - pageHeight)/2;
                }
            }
            
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)pageWidth, (int)pageHeight);
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.leftMargin = (int)leftOffset;
            lp.bottomMargin = CommonUtils.mathRound2Int(bottomOffset);
            
            rootView.updateViewLayout(pageView, lp);
        }
        
        lastPageWidth = (int)pageWidth;
        lastPageHeight = (int)pageHeight;
    }
    
    private boolean shouldRelayout()
    {
        // Returns true unconditionally, so every snapshot is marked as needing a relayout.
        return true;
    }
    
    private class SizeChangeObserver implements DeskRootView.SizeChangedObserver
    {

        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // A filtered event is dropped once and the flag cleared, so only the first size change
            // after setPageViewLayoutParams is ignored.
            if (ignoreSizeChange)
            {
                Logger.e(logTag, "RootSizeChangedObserver--->onSizeChanged, m_bFilterSizeChangeEvent = true");
                ignoreSizeChange = false;
                return;
            }
            
            // The shared state is rebuilt from the current fields and applied at once, not through
            // the handler.
            layoutState.reset();
            // isBeyondScreen reads pageView's height, so setPageView must have run before the root
            // changes size.
            layoutState.beyondScreen = isBeyondScreen(currentMenuHeight);
            layoutState.relayoutNeeded = shouldRelayout();
            layoutState.menuDelta = getMenuDelta();
            layoutState.scrollOffset = 0.0f;
            layoutState.menuHeightCurrent = currentMenuHeight;
            layoutState.menuHeightPrevious = previousMenuHeight;
            updateLayout(layoutState);
        }
        
    }
    
    /**
     * Ignores every page event; the two click queries return false, so those clicks are not
     * reported as handled.
     */
    private class EmptyPageListener implements PageEventListener
    {

        @Override
        public void setDirty(boolean dirty) {
            // Do nothing
        }

        @Override
        public boolean onSentimentClicked(WDPageView pageview, View view, PhotoElement element) {
            return false;
        }

        @Override
        public boolean onCaptionClicked(WDPageView pageview, View view, PhotoSlotBase photoslot) {
            return false;
        }

        @Override
        public void onPhotoSlotImageDeleted(WDPageView pageview, View view) {
            // Do nothing
        }

        @Override
        public void onPageLongPressed(WDPageView pageview, View view) {
            // Do nothing
        }

        @Override
        public void onPageDoubleClicked(WDPageView pageview, View view) {
            // Do nothing
        }

        @Override
        public void onPageClicked(WDPageView pageview, View view, boolean arg2, boolean arg3) {
            // Do nothing
        }

        @Override
        public void onPageChanged(WDPageView pageview) {
            // Do nothing
        }

        @Override
        public void onPageLeftSwipe(WDPageView pageview) {

        }

        @Override
        public void onPageRightSwipe(WDPageView pageview) {
            // Do nothing
        }

        @Override
        public void onPhotoBookChanged(int page) {
            // Do nothing
        }
    }
}

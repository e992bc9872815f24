/*
 * Bottom menu bar with a row of tab headers above a content area, filled from a MenuTabAdapter.
 * Setting the adapter reads its heights and items. buildTabs then creates one clickable header
 * frame per non-null item, stacks each item's top view in the content area and selects tab 0.
 * setSelectedIndex, reached from code or header clicks, highlights the chosen header, shows only
 * that item's top view and notifies the TabChangeListener. relayoutTabs sizes the bar to the
 * bottom of the screen and splits the header row into equal widths; it runs when layout bounds
 * change or when refreshItems is called.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDMenuTabView extends WDMenuViewBase {

    /**
     * A listener that listens to the tab selection
     */
    public interface TabChangeListener {
        /**
         * A tab is selected. The index is the position starts with 0
         */
        public void onTabSelected(int index);
    }

    /**
     * An interface supplying the properties and data source of tab view
     */
    public interface MenuTabAdapter {
        /**
         * the height of tab header, in dp
         */
        public int getMenuTabHeaderHeight();

        /**
         * The height of content view, in dp
         */
        public int getMenuTabContentHeight();

        /**
         * The number of tabs to show
         */
        public int getNumberOfMenuItems();

        /**
         * Get the view object of both header and content. index starts from 0
         */
        public MenuItemViews getMenuTabViewItemWithTabIndex(int index);
    }

    /**
     * Source of heights and items; null until setMenuTabViewAdapter is called, and while it is
     * null setSelectedIndex never rebuilds the tabs.
     */
    protected MenuTabAdapter adapter = null;
    protected TabChangeListener tabChangeListener;
    /**
     * Stored exactly as passed to setSelectedIndex, even when out of range; building the tabs
     * resets it to 0.
     */
    public int selectedIndex = 0;

    /**
     * Header and content heights in pixels, converted from the adapter's dp values by
     * fillProperties; both stay 0 until an adapter is set.
     */
    protected int headerHeight = 0;
    protected int contentHeight = 0;
    /**
     * The adapter's item count, including indexes for which it returned null; relayoutTabs divides
     * the bar width by this value.
     */
    protected int itemCount = 0;
    /**
     * Only the non-null items, in adapter order, so a position in this list can differ from the
     * adapter index.
     */
    protected List<MenuItemViews> menuItems = new ArrayList<MenuItemViews>();
    protected FrameLayout headerLayout = null;
    protected FrameLayout contentLayout = null;
    /**
     * After buildTabs this holds one header frame per entry of menuItems, at the same positions,
     * so both lists are indexed with the same i.
     */
    protected List<View> tabHeaderViews = new ArrayList<View>();

    public WDMenuTabView(Context context) {
        super(context);
        // context and layoutInflater are inherited fields; the inflated layout is attached to this
        // view and supplies the two FrameLayouts found by id below.
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.wd_menu_tab_view, this, true);
        headerLayout = (FrameLayout) findViewById(R.id.header_layout);
        contentLayout = (FrameLayout) findViewById(R.id.content_layout);
    }

    public void setMenuTabViewAdapter(MenuTabAdapter adapter) {
        // Replacing the adapter rebuilds everything and ends with tab 0 selected, which also
        // notifies a listener that is already set.
        this.adapter = adapter;
        fillProperties(adapter);
        buildTabs();
    }

    public void setOnTabChangeListener(TabChangeListener listener) {
        // Set this before the adapter to receive the onTabSelected(0) that building the tabs
        // sends.
        this.tabChangeListener = listener;
    }

    private MenuTabAdapter getAdapter() {
        return this.adapter;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Every call notifies the listener, also for an out-of-range index or a tab that is
        // already selected; an out-of-range index changes no colours or visibilities.
        this.selectedIndex = index;
        int viewSize = tabHeaderViews.size();
        // With an adapter, the tabs are rebuilt when items have no headers yet or the header count
        // differs from the item count. buildTabs calls back into this method with 0.
        if (getAdapter() != null && (viewSize < 1 && !menuItems.isEmpty() || viewSize != menuItems.size())) {
            // refresh the view if necessary
            onDataSourceChanged();
        }

        if (index >= 0 && index < viewSize) {
            // select an existing tab with a valid index, otherwise, do nothing
            View selectedTopView = menuItems.get(index).topView;
            // Headers are coloured by position: the selected one gets the selected colour, every
            // other one the plain header colour.
            for (int i = 0; i < tabHeaderViews.size(); i++) {
                View headerView = tabHeaderViews.get(i);
                View topView = menuItems.get(i).topView;
                if (i == index) {
                    headerView.setBackgroundColor(getResources().getColor(R.color.clrBottomTabMenuSelectedColor));

                } else {
                    headerView.setBackgroundColor(getResources().getColor(R.color.clr_bottom_tab_menu_header_color));
                }

                if (selectedTopView != null) {
                    // only do this when the selected view is valid (as it is possible
                    // that the top view is null)
                    if (i == index) {
                        if (topView != null) {
                            topView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (topView != null) {
                            topView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        }
        // Layout and redraw are requested even when nothing changed.
        requestLayout();
        invalidate();
        if (this.tabChangeListener != null) {
            tabChangeListener.onTabSelected(index);
        }
    }

    protected void onDataSourceChanged() {
        // Does nothing without an adapter; otherwise it re-reads the adapter and rebuilds, which
        // resets the selection to 0.
        if (getAdapter() != null) {
            fillProperties(getAdapter());
            buildTabs();
        }
    }

    protected void fillProperties(MenuTabAdapter adap) {
        // A null adapter leaves heights, count and items as they were.
        if (adap == null) {
            return;
        }

        // Heights are requested in dp and converted to pixels through CommonUtils.dipToPixels,
        // with PurpleRainApp.getLastInstance() as the context.
        headerHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                adap.getMenuTabHeaderHeight());
        contentHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                adap.getMenuTabContentHeight());
        itemCount = adap.getNumberOfMenuItems();

        // A new list replaces the old one, and null items are skipped: with 3 items where index 1
        // is null, menuItems holds adapter items 0 and 2 at positions 0 and 1, so tab 1 means
        // adapter item 2.
        menuItems = new ArrayList<MenuItemViews>();
        for (int i = 0; i < itemCount; i++) {
            MenuItemViews v = adap.getMenuTabViewItemWithTabIndex(i);
            if (v != null) {
                menuItems.add(v);
            }
        }
    }

    private void buildTabs() {

        // Old header and content views are removed and a new header list is started, so the
        // rebuilt lists stay in step with menuItems.
        headerLayout.removeAllViews();
        contentLayout.removeAllViews();
        tabHeaderViews = new ArrayList<View>();

        // add header items
        for (int i = 0; i < menuItems.size(); i++) {
            FrameLayout frameLayout = new FrameLayout(context);
            // The position is kept as the tag and read back both on click and in relayoutTabs.
            frameLayout.setTag(Integer.valueOf(i));
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTabClicked(view);
                }
            });

            // The frame must be added before its layout params are read: addView gives it
            // FrameLayout.LayoutParams, and before that getLayoutParams returns null.
            headerLayout.addView(frameLayout);
            tabHeaderViews.add(frameLayout);
            // One header per non-null item from the adapter.
            MenuItemViews item = menuItems.get(i);

            // Header content is chosen in this order: a bottom view, else a non-empty label in
            // white text, else a bitmap in an ImageButton; an item with none of these gets an
            // empty header that can still be clicked.
            if (item.bottomView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameLayout
                        .getLayoutParams();
                params.gravity = Gravity.CENTER;
                frameLayout.setLayoutParams(params);
                // A bottom view that has params keeps its own width and height, centred in the
                // header; one without params wraps its content.
                ViewGroup.LayoutParams childParams = item.bottomView.getLayoutParams();
                FrameLayout.LayoutParams flp = null;
                if (childParams != null) {
                    flp = new FrameLayout.LayoutParams(childParams.width, childParams.height);
                } else {
                    flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                flp.gravity = Gravity.CENTER;
                frameLayout.addView(item.bottomView, flp);
            } else if (item.label != null && item.label.length() > 0) {
                TextView label = new TextView(context);
                label.setText(item.label);
                label.setTextColor(0xffffffff);
                frameLayout.addView(label);
                label.setGravity(Gravity.CENTER);
            } else if (item.bitmap != null) {
                ImageButton button = new ImageButton(context);
                button.setImageBitmap(item.bitmap);
                frameLayout.addView(button);
                // Read after addView for the same reason as the frame's params.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button
                        .getLayoutParams();
                params.gravity = Gravity.CENTER;
                button.setLayoutParams(params);
            }
        }

        // add content view items
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItemViews item = menuItems.get(i);
            // All top views are stacked in the content area; setSelectedIndex decides which one is
            // visible.
            if (item.topView != null) {
                contentLayout.addView(item.topView);
            }
        }

        // Header and item counts now match, so this call does not rebuild again; it highlights the
        // first header and notifies the listener.
        setSelectedIndex(0);
    }

    private void onTabClicked(View view) {
        // The tag set in buildTabs is the position in menuItems.
        int index = ((Integer) (view.getTag())).intValue();
        if (index >= 0) {
            setSelectedIndex(index);
        }
    }

    /**
     * Public way to re-size the bar without waiting for a layout change.
     */
    public void refreshItems() {
        relayoutTabs();
    }

    private void relayoutTabs() {

        // The bar takes the full screen width and the header plus content height. The casts
        // require this view to sit in a FrameLayout, and the header and content layouts to sit in
        // a LinearLayout.
        Rect rect = getMenuBarRect();
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) getLayoutParams();
        param.width = rect.width();
        param.height = rect.height();
        setLayoutParams(param);

        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerLayout
                .getLayoutParams();
        headerParams.width = rect.width();
        headerParams.height = headerHeight;
        headerLayout.setLayoutParams(headerParams);

        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentLayout
                .getLayoutParams();
        contentParams.width = rect.width();
        contentParams.height = contentHeight;
        contentLayout.setLayoutParams(contentParams);

        int contentWidth = rect.width();
        // Width is split evenly by integer division: 1080 px and 4 items give 270 px tabs at
        // margins 0, 270, 540 and 810, while 7 items give 154 px tabs and leave 2 px unused. An
        // itemCount of 0 makes the division throw ArithmeticException.
        int tabWidth = contentWidth / itemCount;
        int tabHeight = headerHeight;
        // update position of headers
        for (int i = 0; i < tabHeaderViews.size(); i++) {
            FrameLayout view = (FrameLayout) tabHeaderViews.get(i);
            // The left margin comes from the tag, which equals the loop counter after buildTabs.
            int index = ((Integer) view.getTag()).intValue();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.width = tabWidth;
            params.height = tabHeight;
            params.leftMargin = index * tabWidth;
            view.setLayoutParams(params);
        }

        // update position of top views
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItemViews item = menuItems.get(i);
            // Each top view fills the whole content area; its FrameLayout params come from being
            // added in buildTabs.
            if (item.topView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) item.topView
                        .getLayoutParams();
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.width = contentWidth;
                params.height = contentHeight;
                item.topView.setLayoutParams(params);
            }
        }

    }

    /**
     * context must be an Activity for the cast. The rect is anchored to the bottom of the display:
     * a 1920 px tall display with a 96 px header and 400 px content gives top 1424 and bottom
     * 1920.
     */
    Rect getMenuBarRect() {
        Rect rect = new Rect();
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int totalHeight = headerHeight + contentHeight;
        rect.left = 0;
        rect.right = width;
        rect.bottom = height;
        rect.top = rect.bottom - totalHeight;
        return rect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only changed bounds trigger relayoutTabs, which divides by itemCount, so an adapter with
        // at least one item has to be set before the first layout pass with new bounds.
        if (changed) {
            // re-layout the tabs if necessary
            relayoutTabs();
        }
    }
}

/*
 * Bottom tab menu whose header row holds one clickable tab per adapter item and whose content area
 * stacks each item's first view. Setting the adapter reads the pixel heights and non-null items,
 * rebuilds both rows and selects tab 0. Selecting a tab colors its header, shows its content view,
 * hides the others and then notifies the listener. Whenever layout changes, the view is pinned to
 * the bottom of the screen and the header is split into equal-width tabs.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources;

import java.util.ArrayList;
import java.util.List;

public class WDMenuTabView extends WDMenuViewBase {

    public interface OnTabChangeListener{
        public void onTabSelected(int index);
    }
    public interface MenuTabAdapter {
        public int getNumberOfMenuItems();

        public MenuItemHolder getMenuTabViewItemWithTabIndex(int index);

        public int getMenuTabHeaderHeight();

        public int getMenuTabContentHeight();
    }

    protected OnTabChangeListener tabChangeListener;
    protected MenuTabAdapter adapter = null;
    public int selectedIndex = 0;
    protected int headerHeight = 0;
    protected int contentHeight = 0;
    protected int itemCount = 0;
    protected List<MenuItemHolder> items = new ArrayList<MenuItemHolder>();
    protected FrameLayout headerLayout = null;
    protected FrameLayout contentLayout = null;
    /**
     * Header tabs in item order; tabViews.get(i) and items.get(i) describe the same tab, and each
     * tab's tag holds that index.
     */
    protected List<View> tabViews = new ArrayList<View>();

    public WDMenuTabView(Context context) {
        super(context);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot set, so the header and content frames become children of this
        // view and are found through findViewById.
        layoutInflater.inflate(AppResources.Layout.md_menu_tab_view, this, true);

        headerLayout = (FrameLayout) this.findViewById(AppResources.Id.header_layout);
        contentLayout = (FrameLayout) this.findViewById(AppResources.Id.content_layout);
    }

    /**
     * fillProperties must run first, since buildTabs reads itemCount and items.
     */
    public void setMenuTabViewAdapter(MenuTabAdapter adp) {
        this.adapter = adp;
        fillProperties(adp);
        buildTabs();
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    private MenuTabAdapter getAdapter() {
        return this.adapter;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The field is set first, but a rebuild below re-enters this method with index 0, which
     * notifies the listener for tab 0 before this call continues.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;

        int countOfTabViews = this.tabViews.size();

        // Rebuilds when an adapter has items but no tabs exist yet, or when tab and item counts
        // differ; countOfTabViews was read before any rebuild, so the range check below uses the
        // old count.
        if (this.getAdapter() != null && countOfTabViews < 1 && this.itemCount > 0) {
            // just to reload
            this.onDataSourceChanged();
        } else if (countOfTabViews != items.size()) {
            // just to reload
            this.onDataSourceChanged();
        }

        // An index outside the tabs, such as -1, changes no colors or visibility, yet the view is
        // still relaid out and the listener still receives that index.
        if (index >= 0 && index < countOfTabViews) {
            MenuItemHolder item = items.get(index);
            View selectedView = item.firstView;

            for (int i = 0; i < this.tabViews.size(); i++) {
                View headerView = this.tabViews.get(i);
                MenuItemHolder itemHolder = items.get(i);
                View contentView = itemHolder.firstView;
                if(i == index){
                    headerView.setBackgroundColor(this.getResources().getColor(AppResources.ColorRes.clrBottomTabMenuSelectedColor));
                }else{
                    headerView.setBackgroundColor(this.getResources().getColor(AppResources.ColorRes.clr_bottom_tab_menu_header_color));
                }

                // Content visibility is only touched when the selected item has a first view;
                // otherwise every content view keeps its previous visibility.
                if (selectedView != null) {
                    if (i == index) {
                        if (contentView != null) {
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(contentView != null){
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        this.requestLayout();
        this.invalidate();

        if(this.tabChangeListener != null){
            this.tabChangeListener.onTabSelected(index);
        }
    }

    protected void onDataSourceChanged() {
        // read props
        if (this.getAdapter() != null) {
            this.fillProperties(this.getAdapter());
            this.buildTabs();
        }
    }

    /**
     * Null items from the adapter are skipped, and itemCount is then set to the number of items
     * kept.
     */
    protected void fillProperties(MenuTabAdapter adp) {
        if (adp == null) {
            return;
        }

        // Adapter heights are given in dp and stored here in pixels.
        this.headerHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), adp.getMenuTabHeaderHeight());
        this.contentHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), adp.getMenuTabContentHeight());
        this.itemCount = adp.getNumberOfMenuItems();

        // Positions close up around skipped items: if the adapter reports 4 items and index 1 is
        // null, tab 1 shows adapter item 2.
        items = new ArrayList<MenuItemHolder>();

        for (int i = 0; i < this.itemCount; i++) {
            MenuItemHolder item = adp.getMenuTabViewItemWithTabIndex(i);
            if (item != null) {
                items.add(item);
            }
        }
        this.itemCount = items.size();
    }

    private void buildTabs() {
        headerLayout.removeAllViews();
        contentLayout.removeAllViews();

        this.tabViews = new ArrayList<View>();

        for (int i = 0; i < this.itemCount; i++) {
            FrameLayout tabLayout = new FrameLayout(context);
            tabLayout.setTag(i);
            tabLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTabClicked(view);
                }
            });

            this.headerLayout.addView(tabLayout);

            this.tabViews.add(tabLayout);

            MenuItemHolder item = items.get(i);

            // A second view takes priority over text, and text over a bitmap; an item with none of
            // them gets an empty but still clickable tab.
            if (item.secondView != null) {
                // for two view
                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) tabLayout.getLayoutParams();
                fl.gravity = Gravity.CENTER;
                tabLayout.setLayoutParams(fl);

                // The second view keeps any width and height it already had, falling back to wrap
                // content, and is centered in its tab.
                ViewGroup.LayoutParams lp = item.secondView.getLayoutParams();
                FrameLayout.LayoutParams params = null;
                if (lp != null) {
                    params = new FrameLayout.LayoutParams(lp.width, lp.height);
                } else {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                params.gravity = Gravity.CENTER;
                tabLayout.addView(item.secondView, params);
            } else if (item.text != null && item.text.length() > 0) {
                TextView tv = new TextView(context);
                tv.setText(item.text);
                tv.setTextColor(Color.WHITE);
                tabLayout.addView(tv);

                tv.setGravity(Gravity.CENTER);
            } else if (item.bitmap != null) {
                ImageButton imgBtn = new ImageButton(context);
                imgBtn.setImageBitmap(item.bitmap);
                tabLayout.addView(imgBtn);
                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) imgBtn.getLayoutParams();
                fl.gravity = Gravity.CENTER;
                imgBtn.setLayoutParams(fl);
            }
        }

        // add first views
        for (int i = 0; i < items.size(); i++) {
            MenuItemHolder item = items.get(i);
            if (item.firstView != null) {
                this.contentLayout.addView(item.firstView);
            }
        }

        this.setSelectedIndex(0);
    }

    private void onTabClicked(View view) {
        // The tag set in buildTabs gives the tab's position in items.
        int tabIndex = (Integer)(view.getTag());
        if(tabIndex >= 0){
            this.setSelectedIndex(tabIndex);
        }
    }

    /**
     * Resizes existing tabs and content without rebuilding them from the adapter.
     */
    public void refreshItems() {
        this.layoutTabs();
    }

    /**
     * The view is sized to the screen width and anchored at the bottom of the screen. Each tab
     * gets an equal share of the width and is offset by its index. With zero items, the tab width
     * is 0.
     */
    private void layoutTabs() {
        Rect rect = getMenuBarRect();

        // These casts require this view to sit in a FrameLayout and its header and content frames
        // to sit in a LinearLayout.
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) this.getLayoutParams();
        fl.width = rect.width();
        fl.height = rect.height();
        this.setLayoutParams(fl);

        LinearLayout.LayoutParams hl = (LinearLayout.LayoutParams) this.headerLayout.getLayoutParams();
        hl.width = rect.width();
        hl.height = this.headerHeight;
        this.headerLayout.setLayoutParams(hl);

        LinearLayout.LayoutParams cl = (LinearLayout.LayoutParams) this.contentLayout.getLayoutParams();
        cl.width = rect.width();
        cl.height = this.contentHeight;
        this.contentLayout.setLayoutParams(cl);

        // A 1080 px wide screen with 4 items gives 270 px tabs, and tab 2 gets a left margin of
        // 540.
        int tabWidthDEF = this.itemCount > 0 ? rect.width() / this.itemCount : 0;
        int tabHeightDEF = this.headerHeight;

        for (int i = 0; i < this.tabViews.size(); i++) {
            FrameLayout tabItem = (FrameLayout) this.tabViews.get(i);
            int index = (Integer) tabItem.getTag();
            FrameLayout.LayoutParams itemParam = (FrameLayout.LayoutParams) tabItem.getLayoutParams();
            itemParam.gravity = Gravity.LEFT | Gravity.TOP;
            itemParam.width = tabWidthDEF;
            itemParam.height = tabHeightDEF;
            itemParam.leftMargin = tabWidthDEF * index;
            tabItem.setLayoutParams(itemParam);
        }

        // layout views
        for (int i = 0; i < items.size(); i++) {
            MenuItemHolder item = items.get(i);
            View view = item.firstView;
            if(view != null){
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.width = rect.width();
                params.height = this.contentHeight;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Uses the full display size, so a 1920 px high display with a 150 px header and 450 px
     * content gives a rect from 1320 to 1920. The context must be an Activity for the cast to
     * succeed.
     */
    Rect getMenuBarRect() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        int totalHeight = this.headerHeight + this.contentHeight;

        return new Rect(0, (height - totalHeight), width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t,int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Tabs are sized only when the bounds changed, so the first layout pass sizes them; the
        // new layout params then request another pass.
        if(changed){
            this.layoutTabs();
        }
    }
}

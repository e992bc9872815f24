/*
 * Builds the background picker menu: one round button per BackgroundFill from the menu list, where
 * a tap marks that button selected and passes its fill to the listener. In portrait the buttons
 * are split into three scrolling rows (color, pattern, theme), each with a title above it; in
 * landscape every button goes into the single color row. createMenuViewItems fills menuItems4 and
 * the per-type counts, and the adapter set in createInstance exposes that list to the base menu.
 * addItemsToUI attaches the views and measures the title height, and updateItemsPosition later
 * sizes the rows and places each button and title. getRowIndex and getIndexInRow map an item index
 * to its row and position using the per-type counts.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.SyncHorizontalScrollView;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewAnimator;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDBackgroundColorAndPatternMenuView extends WDMenuView {

    /**
     * Returned as the menu line height by the adapter built in createInstance; being static, one
     * value is shared by every instance.
     */
    public static int menuLineHeight2 = 70;
    private BackgroundColorSelectedListener colorSelectedListener ;
    /**
     * Number of fills read in createMenuViewItems; it stays 0 when the list is null or empty, so
     * the adapter then reports no items.
     */
    protected int itemCount4 = 0;
    /**
     * The per-type counts are set once, after the loop in createMenuViewItems, and are the
     * boundaries getRowIndex and getIndexInRow use to split indices into rows.
     */
    private int colorCount = 0;
    private int patternCount = 0;
    private int themeCount = 0;
    protected List<MenuButtonItem> menuItems4 = null;

    protected SyncHorizontalScrollView scrollColor;
    protected SyncHorizontalScrollView scrollPattern;
    protected SyncHorizontalScrollView scrollTheme;

    protected DeskRootView rowColor;
    protected DeskRootView rowPattern;
    protected DeskRootView rowTheme;

    protected FrameLayout layoutTitles;
    protected LinearLayout layoutScrolls;
    List<TextView> titleViews = new ArrayList<>();
    /**
     * Titles for rows 0, 1 and 2 in this order, matching the color, pattern and theme rows
     * returned by getRowIndex.
     */
    private int[] titleIds = new int[] {R.string.TXT_MENU_BACKGROUND_COLOR, R.string.TXT_MENU_BACKGROUND_PATTERN, R.string.TXT_MENU_BACKGROUND_THEME};
    /**
     * Height in pixels of one title; set only by a portrait addItemsToUI, and used to raise the
     * bar top, grow the color row and offset buttons and titles.
     */
    private int titleHeight = 0;
    public static interface BackgroundColorSelectedListener {
        public void onBackgroundColorSelected(BackgroundFill bg);
    }

    public WDBackgroundColorAndPatternMenuView(Context context) {
        super(context);
    }

    /**
     * The buttons are built before the adapter is attached, so its count and item lookups already
     * see a filled menuItems4.
     */
    public static WDBackgroundColorAndPatternMenuView createInstance(Context context, boolean isPhotoBook) {
        WDBackgroundColorAndPatternMenuView view = new WDBackgroundColorAndPatternMenuView(context);
        // Init data
        view.createMenuViewItems(context, isPhotoBook);

        view.setMenuViewAdapter(new MenuViewAdapter() {

            @Override
            public int getNumberOfMenuItems() {
                return view.itemCount4;
            }

            @Override
            public MenuButtonItem getMenuViewItemWithItemIndex(int index) {
                return view.getMenuViewItem(index);
            }

            @Override
            public int getMenuLineHeight() {
                return menuLineHeight2;
            }
        });
        return view;
    }

    @Override
    protected void initLayout() {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this view, so the findViewById lookups below must run after it.
        layoutInflater.inflate(R.layout.wd_menu_view_page_bg, this, true);

        layoutScrolls = (LinearLayout) findViewById(R.id.layout_scrolls);
        scrollColor = (SyncHorizontalScrollView) findViewById(R.id.scroll_color);
        scrollPattern = (SyncHorizontalScrollView) findViewById(R.id.scroll_pattern);
        scrollTheme = (SyncHorizontalScrollView) findViewById(R.id.scroll_theme);
        rowColor = (DeskRootView) findViewById(R.id.row_color);
        rowPattern = (DeskRootView) findViewById(R.id.row_pattern);
        rowTheme = (DeskRootView) findViewById(R.id.row_theme);
        layoutTitles = (FrameLayout) findViewById(R.id.layout_title);
    }

    @Override
    public void reloadData() {
            // Item views stay attached to a row until removed here, and Android refuses to add a
            // view that already has a parent, so the rows are emptied and scrolled to the start
            // before the base reload runs.
            rowColor.removeAllViews();
            rowPattern.removeAllViews();
            rowTheme.removeAllViews();
            layoutTitles.removeAllViews();
            itemButtons.clear();
            scrollColor.scrollTo(0, 0);
            scrollPattern.scrollTo(0, 0);
            scrollTheme.scrollTo(0, 0);
        super.reloadData();
    }

    public void setOnColorSelectedListener(BackgroundColorSelectedListener l) {
        this.colorSelectedListener = l;
    }

    /**
     * Creates one button per fill in list order. getRowIndex splits rows by index ranges, so the
     * list must hold every color first, then patterns, then themes, or a button lands in the row
     * of its position rather than its type.
     */
    protected void createMenuViewItems(Context context, boolean isPhotoBook) {
        menuItems4 = new ArrayList<MenuButtonItem>();
        BackgroundFill[] menuData = getMenuList(isPhotoBook);
        if (menuData != null && menuData.length > 0) {
            // len and itemCount4 both take the array length.
            int len = itemCount4 = menuData.length;

            int tColorCount = 0;
            int tPatternCount = 0;
            int tThemeCount = 0;

            for (int i = 0; i < len; i++) {

                WDCircleButton button = null;
                if (menuData[i].getType() == BackgroundFill.FillType.COLOR) {
                    button = new WDCircleBgColorButton(context, (ColorFill) menuData[i]);
                    tColorCount++;
                } else if (menuData[i].getType() == BackgroundFill.FillType.PATTERN) {
                    button = new WDCirclePatternButton(context, (PatternMenuItem) menuData[i]);
                    tPatternCount++;
                } else if (menuData[i].getType() == BackgroundFill.FillType.THEME) {
                    button = new WDCircleThemeButton(context, (ThemeMenuItem) menuData[i]);
                    tThemeCount++;
                }

                // Selection is updated before the listener is told, so the listener sees the new
                // button already marked; it receives the tapped button's own fill.
                button.clickListener = new WDCircleButton.ButtonClickListener() {

                    @Override
                    public void onClick(WDCircleButton button) {

                        // Clear selection status for other color buttons
                        setSelected(button);
                        if (colorSelectedListener != null) {
                            colorSelectedListener.onBackgroundColorSelected(button.getWDBackground());
                        }
                    }
                };

                // Set default LayoutParams for item
                int width = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60);
                int height = width;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.gravity = Gravity.LEFT | Gravity.CENTER;
                params.leftMargin = 0;
                button.setLayoutParams(params);

                MenuButtonItem item = new MenuButtonItem();
                item.view = button;
                item.normalBitmap = null;
                item.label = "";
                // This item listener has an empty body; taps reach selection through the button's
                // clickListener set above.
                item.clickListener = new MenuButtonItem.MenuButtonClickListener() {

                    @Override
                    public void onClick(MenuButtonItem item) {

                    }
                };

                menuItems4.add(item);
            }
            // Stored only after the loop, so the counts always describe the whole list at once.
            colorCount = tColorCount;
            patternCount = tPatternCount;
            themeCount = tThemeCount;
        } else {
            Logger.e("WDBackgroundColorAndPattern",
                    "createMenuViewItems: menu data init error, no colors data");
        }
    }

    /**
     * Overridable source of the fills; the result may be null or empty, which createMenuViewItems
     * logs.
     */
    protected BackgroundFill[] getMenuList(boolean isPhotoBook) {
        return DeveloperPreferences.getMenuList(isPhotoBook);
    }

    /**
     * Returns null for any index outside menuItems4.
     */
    public MenuButtonItem getMenuViewItem(int index) {
        MenuButtonItem item = null;

        if (index >= 0 && index < menuItems4.size()) {
            item = menuItems4.get(index);
        }

        return item;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Total height comes from WDCommonMenuView.menuLineHeight4 in dp, not from
        // menuLineHeight2.
        return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeight4);
    }


    @Override
    public void show(Activity activity, boolean scaleDown,
                     MenuViewAnimator.MenuAnimationListener listener) {
        super.show(activity, scaleDown, listener);

        //Restore the selection of bg
        PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        BackgroundFill bg = null;
        if (currentBook != null) {
            bg = currentBook.getBookBg();
        }

        for (MenuButtonItem m : menuItems4) {
            if (m.view instanceof WDCircleButton) {
                WDCircleButton button = (WDCircleButton) m.view;
                if (button.getWDBackground() != null && button.getWDBackground().equals(bg)) {
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
            }
        }

    }

    /**
     * Marks the tapped button, then clears every other item. Each item view is cast to
     * WDCircleButton, which holds for all views created in createMenuViewItems.
     */
    private void setSelected ( WDCircleButton selectedBtn) {
        selectedBtn.setSelected(true);
        for (MenuButtonItem m : menuItems4) {
            WDCircleButton button = (WDCircleButton) m.view;
            if (button == selectedBtn) {
                continue;
            }
            button.setSelected(false);
        }
    }

    /**
     * Fractional count of items across one screen width; the spacing loop divides by one less,
     * e.g. 4.5 gives 3.5 gaps.
     */
    private float getVisibleCountOneLine() {
        if (AppUtils.isScreenLandscape(getContext())) {
            return 9.5f;
        } else {
            return 4.5f;
        }
    }

    @Override
    protected void addItemsToUI() {
        // Reads the base class's itemCount and menuItems rather than itemCount4 and menuItems4.
        if (menuItems != null && itemCount <= menuItems.size()) {
            for (int index = 0; index < itemCount; index++) {
                // In portrait each view goes to the row matching its type range; itemButtons keeps
                // the same index order as menuItems, which updateItemsPosition relies on when it
                // calls getRowIndex per button.
                if (!AppUtils.isScreenLandscape(getContext())) {
                    int row = getRowIndex(index);
                    MenuButtonItem item = menuItems.get(index);
                    if (item.view != null) {
                        if (row == 0) {
                            rowColor.addView(item.view);
                        } else if (row == 1) {
                            rowPattern.addView(item.view);
                        } else if (row == 2) {
                            rowTheme.addView(item.view);
                        }
                    }
                    // Keep a list of item views for later positioning
                    itemButtons.add(item.view);

                } else {
                    MenuButtonItem item = menuItems.get(index);
                    if (item.view != null) {
                        rowColor.addView(item.view);
                        // Keep a list of item views for later positioning
                        itemButtons.add(item.view);
                    }
                }
            }

            if (!AppUtils.isScreenLandscape(getContext())) {
                titleViews.clear();
                // One title per row, placed at the top-left with zero margins; updateItemsPosition
                // moves each one above the first button of its row.
                for (int i = 0; i < 3; i++) {
                    TextView title = new TextView(getContext());
                    title.setText(titleIds[i]);
                    title.setTextSize(11);
                    title.setTextColor(getResources().getColor(R.color.clrWhite));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    params.leftMargin = 0;
                    params.topMargin = 0;

                    layoutTitles.addView(title, params);
                    titleViews.add(title);
                }
                // Measuring with UNSPECIFIED gives the title's natural height before any layout
                // pass, so titleHeight is known when positions are computed.
                titleViews.get(0).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                titleHeight = titleViews.get(0).getMeasuredHeight();
            }
        } else {
            Logger.e("WDBackgroundColorAndPattern", "addItemsToUI: view items is null");
        }
    }

    @Override
    public int getLines() {
        // Matches the row containers in use: three in portrait, one in landscape.
        if (AppUtils.isScreenLandscape(getContext())) {
            return 1;
        } else {
            return 3;
        }
    }

    @Override
    protected Rect getMenuBarRect() {
        if (AppUtils.isScreenLandscape(getContext())) {
            return super.getMenuBarRect();
        } else {
            // In portrait the bar is extended upward by titleHeight to make room for the titles;
            // titleHeight is 0 until addItemsToUI has measured it.
            Rect rect = super.getMenuBarRect();
            rect.top -= titleHeight;
            return rect;
        }

    }

    @Override
    protected void updateItemsPosition() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int pixelsScreenWidth = displayMetrics.widthPixels;
        double width = getIconOrViewWidth();
        int lines = getLines();
        int itemCountPerLine = itemCount / lines;
        double initSpacing = width / 2.0;
        double spacing = 0;


        // Grow the side margin until the item spacing is no wider than an item or less than twice the margin
        while (true) {
            // Example in portrait with a 1080 px screen and 120 px buttons: margin 60 gives
            // spacing 960/3.5 = 274.3. The margin grows one pixel at a time until margin 121 gives
            // 838/3.5 = 239.4, a ratio of 1.98, under 2, which ends the loop.
            spacing = (pixelsScreenWidth - initSpacing * 2) / (getVisibleCountOneLine() - 1);
            if (spacing <= width || spacing / initSpacing < 2.0) {
                break;
            }
            initSpacing += 1.0;
        }

        final Rect barRect = getMenuBarRect();
        final double startX = initSpacing;
        final double itemSpacing = spacing;
        updateViewLayoutParam();

        if (itemButtons.size() > 0) {
            // The right padding of each row is startX minus half the last button's width; because
            // every row's first button sits with its left edge at that same distance, the trailing
            // space mirrors the leading one.
            rowColor.setPadding(0, 0, (int)(startX - getMenuButtonWidth(itemButtons.size()-1)*0.5f), 0);
            rowPattern.setPadding(0, 0, (int)(startX - getMenuButtonWidth(itemButtons.size()-1)*0.5f), 0);
            rowTheme.setPadding(0, 0, (int)(startX - getMenuButtonWidth(itemButtons.size()-1)*0.5f), 0);
        }

        // Deferred with post, so positioning runs on a later turn of the UI thread's message
        // queue, after this method and its layout parameter changes return.
        rowColor.post(new Runnable() {

            @Override
            public void run() {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                if (params == null) {
                    Logger.e("WDBackgroundColorAndPattern", "menu param is null");
                    return;
                }
                // The menu's own height is set to the bar height, which in portrait already
                // includes titleHeight.
                params.height = barRect.height();
                setLayoutParams(params);

                int height = getMenuButtonHeight();
                for (int index = 0; index < itemButtons.size(); index ++) {
                    int w = getMenuButtonWidth(index);
                    // xPos centres the button on startX + position * itemSpacing; e.g. position 2
                    // with startX 121, spacing 239.4 and width 120 gives 121 + 478.9 − 60 = 539.9,
                    // stored as 539.
                    int indexInLineNum = getIndexInRow(index) ;
                    int row = getRowIndex(index);
                    // x pos
                    double xPos = startX + indexInLineNum * itemSpacing - w * 0.5;
                    // y pos
                    Rect frame = getLineFrameWithItemIndex(index);

                    // Vertically centres the button in its line frame; the line frame is the same
                    // first line for every item, so this value is shared by all rows.
                    float constantSpacing = (float)(frame.top-barRect.top)+frame.height()*0.5f-(float) (height)*0.5f;

                    double yPos = constantSpacing;

                    // Portrait offsets use integer division. With titleHeight 30: row 0 adds 30,
                    // row 1 adds 30 − 10 − 15 = 5, and row 2 adds 30 − 20 − 15 = −5, relative to
                    // each row's own container.
                    if (!AppUtils.isScreenLandscape(getContext())) {
                        yPos += titleHeight - titleHeight * row/3;
                        if (row > 0) {
                            yPos -=titleHeight/2;
                        }
                    }

                    // Unlike the button frame, the text frame moves down by row * menuLineHeight,
                    // so each title gets its own vertical slot in the shared title layer.
                    Rect frameText = getLineTextFrameWithItemIndex(index);
                    double yTextPos = frameText.top-barRect.top
                            +frameText.height()*0.5f-(float) (height)*0.5f;
                    if (!AppUtils.isScreenLandscape(getContext())) {
                        yTextPos += titleHeight;
                    }

                    View view = itemButtons.get(index);
                    if (!(view.getVisibility() == View.VISIBLE)) {
                        view.setVisibility(View.VISIBLE);
                    }
                    // Pattern and theme buttons refresh their status each time positions are
                    // recomputed; color buttons have no such step.
                    if(view instanceof  WDCirclePatternButton)
                        ((WDCirclePatternButton) view).setBtnStatus();
                    else if(view instanceof  WDCircleThemeButton)
                        ((WDCircleThemeButton) view).setBtnStatus();

                    // The button's params are changed in place and then applied through whichever
                    // row currently holds it; in landscape that is always rowColor.
                    FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)view.getLayoutParams();
                    buttonParams.gravity = Gravity.LEFT | Gravity.TOP;
                    buttonParams.leftMargin = (int) xPos;
                    buttonParams.topMargin = (int) yPos;
                    buttonParams.width = w;
                    buttonParams.height = height;

                    if (rowColor.equals(view.getParent())) {
                        rowColor.updateViewLayout(view, buttonParams);
                    } else if (rowPattern.equals(view.getParent())) {
                        rowPattern.updateViewLayout(view, buttonParams);
                    } else if (rowTheme.equals(view.getParent())) {
                        rowTheme.updateViewLayout(view, buttonParams);
                    }

                    if (!AppUtils.isScreenLandscape(getContext())) {
                        // Only the first button of each row places its title: it gets the same
                        // left edge plus half of about 7 dp, the button's width, and a top one
                        // titleHeight above the text position.
                        if (indexInLineNum == 0 && titleViews.size() > row) {
                            TextView titleTextView = titleViews.get(row);
                            FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams)titleTextView.getLayoutParams();
                            // Rounded up to even before halving; e.g. 21 px becomes 22, then 11.
                            int margin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 7);
                            if (margin % 2 != 0) {
                                margin += 1;
                            }
                            margin /= 2;
                            titleParams.leftMargin = buttonParams.leftMargin + margin;
                            titleParams.width = buttonParams.width;
                            titleParams.height = titleHeight;
                            titleParams.topMargin = (int) yTextPos - titleHeight;
                            titleTextView.setVisibility(View.VISIBLE);

                            titleTextView.setLayoutParams(titleParams);
                            titleTextView.bringToFront();
                        }
                    } else {
                        // In landscape row is always 0, so this hides the first title when titles
                        // from an earlier portrait pass exist.
                        if (titleViews != null && titleViews.size() > row && titleViews.get(row) != null) {
                            titleViews.get(row).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });



    }

    /**
     * Portrait splits the bar height into thirds, with the color row growing by half a title
     * height; e.g. a 300 px bar with titleHeight 30 gives 115, 100 and 100. The title layer always
     * covers the whole bar.
     */
    protected void updateViewLayoutParam() {
        Rect rect = getMenuBarRect();

        if (!AppUtils.isScreenLandscape(getContext())) {
            int height = rect.height();
            FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) rowColor.getLayoutParams();
            scrollParams.height = height/3;
            scrollParams.height += titleHeight/2;
            scrollParams.width = rect.width();
            rowColor.setLayoutParams(scrollParams);

            scrollParams = (FrameLayout.LayoutParams) rowPattern.getLayoutParams();
            scrollParams.height = height/3;
            scrollParams.width = rect.width();
            rowPattern.setLayoutParams(scrollParams);

            scrollParams = (FrameLayout.LayoutParams) rowTheme.getLayoutParams();
            scrollParams.height = height/3;
            scrollParams.width = rect.width();
            rowTheme.setLayoutParams(scrollParams);

        } else {
            FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) rowColor.getLayoutParams();
            scrollParams.height = rect.height();
            scrollParams.width = rect.width();
            rowColor.setLayoutParams(scrollParams);
        }

        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) layoutTitles.getLayoutParams();
        titleParams.height = rect.height();
        titleParams.width = rect.width();
        layoutTitles.setLayoutParams(titleParams);
    }


    /**
     * When itemCount exceeds getLineCount (in portrait, any count of 2 or more), it returns a
     * strip menuLineHeight tall starting row * menuLineHeight below the bar top; otherwise it
     * returns the whole bar.
     */
    protected Rect getLineTextFrameWithItemIndex(int index) {
        int lineNum = getLineCount();
        double h = menuLineHeight;
        Rect rect = getMenuBarRect();
        if (itemCount > lineNum) {
            int i = getRowIndex(index);
            double y = rect.top+i*h;
            return new Rect((int)0.0, (int)y, (int)(rect.width()+0.0), (int)(y+h));
        }

        return rect;
    }

    @Override
    protected Rect getLineFrameWithItemIndex(int index) {
        int lineNum = getLineCount();
        double h = menuLineHeight;
        Rect rect = getMenuBarRect();
        if (itemCount > lineNum) {
            // Each row has its own container, so every item uses the first line
            double y = rect.top+0*h;
            return new Rect((int)0.0, (int)y, (int)(rect.width()+0.0), (int)(y+h));
        }

        return rect;
    }

    /**
     * Position within the item's row; e.g. with 5 colors and 3 patterns, index 6 is position 1 of
     * row 1 and index 9 is position 1 of row 2.
     */
    private int getIndexInRow(int index) {
        if (AppUtils.isScreenLandscape(getContext())) {
            return index;
        } else {
            if (index < colorCount) {
                return index;
            } else if (index < colorCount + patternCount) {
                return index - colorCount;
            } else {
                return index - colorCount - patternCount;
            }
        }

    }

    /**
     * In portrait, indices below colorCount map to row 0, those below colorCount + patternCount
     * map to row 1, and all later ones map to row 2; landscape always uses row 0.
     */
    private int getRowIndex(int index) {
        if (AppUtils.isScreenLandscape(getContext())) {
            return 0;
        } else {
            if (index < colorCount) {
                return 0;
            } else if (index < colorCount + patternCount) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Portrait rounds itemCount / 3 up; e.g. 10 items give (10 + 2) / 3 = 4 and 9 give 3.
     * Landscape returns itemCount itself.
     */
    private int getLineCount() {
        if (AppUtils.isScreenLandscape(getContext())) {
            return itemCount;
        } else {
            if (itemCount % 3 == 0) {
                return itemCount / 3;
            } else {
                return (itemCount + (3 - itemCount % 3)) / 3;
            }
        }
    }
}

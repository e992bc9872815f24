/*
 * Builds a bottom menu bar whose items come from a MenuViewAdapter and lays them out in rows
 * across the display width. fillProperties copies the adapter's line height and items into fields.
 * addItemsToUI then creates or reuses a WDMenuViewButton for each plain item (custom item views
 * are added as they are) and places it. updateItemsPosition re-places everything in itemButtons,
 * sizes this view to the bar and also runs on each size change. The width helpers read menuItems
 * and itemButtons with the same index, and the context must be an Activity, and a FragmentActivity
 * for the orientation check.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WDMenuView extends WDMenuViewBase {

    private static final String TAG = WDMenuView.class.getSimpleName();
    /**
     * Set by setMenuViewAdapter and reread by reloadData.
     */
    protected MenuViewAdapter adapter = null;
    protected int menuLineHeight = 0;
    /**
     * The adapter's raw count, which can exceed menuItems.size() because fillProperties drops null
     * items; the row maths divides this count, not the list size.
     */
    protected int itemCount = 0;
    protected List<MenuButtonItem> menuItems = null;
    /**
     * One entry per placed item in placement order: a WDMenuViewButton for a plain item or the
     * item's own view for a custom one; buttons at an index are reused on later passes.
     */
    protected List<View> itemButtons = new ArrayList<View>();

    public WDMenuView(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    protected void initLayout() {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.wd_menu_view, this, true);
    }

    /**
     * Re-reads the adapter and then repositions everything, which also resizes this view to the
     * bar height; setMenuViewAdapter stops after placing the items.
     */
    public void reloadData() {
        fillProperties(adapter);
        addItemsToUI();
        updateItemsPosition();
    }

    public void setMenuViewAdapter(MenuViewAdapter readyAdapter) {
        adapter = readyAdapter;
        fillProperties(readyAdapter);
        addItemsToUI();
    }

    protected void fillProperties(MenuViewAdapter readyAdapter) {
        if (readyAdapter == null) {
            return;
        }

        // The adapter gives the line height in dip; it is converted to pixels once here and used
        // for every row and bar height below.
        menuLineHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), readyAdapter.getMenuLineHeight());
        itemCount = readyAdapter.getNumberOfMenuItems();
        menuItems = new ArrayList<MenuButtonItem>();
        // Asks for every index up to the adapter count but keeps only non-null items, so later
        // items shift down past a gap.
        for (int i = 0; i < itemCount; i++) {
            MenuButtonItem menuButtonItem = readyAdapter.getMenuViewItemWithItemIndex(i);

            if (menuButtonItem != null) {
                menuItems.add(menuButtonItem);
            }
        }

    }

    protected void addItemsToUI() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The buttons are spread across the full display width, not this view's own width.
        int width = displaymetrics.widthPixels;

        // calculate the width to layout icon items;
        double nElementWidth = getIconOrViewWidth();

        // layout lot of icons of menu/lines
        int nLines = getLines();
        // getLines gives 0 for an itemCount of 0, so an empty menu adds nothing.
        if (nLines == 0) {
            return;
        }
        // Integer division gives the number of columns; for example, 10 items on 2 lines give 5
        // per line.
        int nCountEachLine = this.itemCount / nLines;

        /* Left starting position */
        double nLeftOffset = nElementWidth * 0.5;

        /* Free space between buttons */
        double nHorzontalOffset = 0;

        // first step: widen the side margins until the spacing between buttons is small enough
        while (true) {
            // Example: width 1080, element width 100 and 5 columns start with a margin of 50 and
            // spacing of (1080 - 100) / 4 = 245. That spacing is far above twice the margin, so
            // the margin grows by one pixel per pass. At a margin of 108 the spacing is 216,
            // exactly 2.0 times the margin, so the loop continues. At 109 the spacing of 215.5
            // drops under twice the margin and the loop stops. The loop also stops once the
            // spacing no longer exceeds the element width.
            nHorzontalOffset = (width - nLeftOffset * 2) / (nCountEachLine - 1);

            if ((nHorzontalOffset <= nElementWidth) || (nHorzontalOffset * 1.0 / nLeftOffset < 2.0)) {
                break;
            }
            nLeftOffset += 1.0f;
        }
        // Determine the size of Footer
        Rect footerRect = this.getMenuBarRect();

        int nHeight = this.getMenuButtonHeight();

        FrameLayout mainLayout = (FrameLayout) this.findViewById(R.id.main_layout);

        // second step, add buttons into the UI of the MenuView with the left and top offset
        for (int i = 0; i < menuItems.size(); i++) {
            // Indexes only the items kept in fillProperties, since null items are dropped there.
            final MenuButtonItem menuItem = menuItems.get(i);

            if (menuItem.view == null) {
                WDMenuViewButton button;
                // Reuses the button already at this index from an earlier pass, so a reload does
                // not create a second one.
                if (itemButtons.size() > i) {
                    button = (WDMenuViewButton) itemButtons.get(i);
                } else {
                    button = new WDMenuViewButton(this.context);
                }

                // The listener closes over this pass's item, so a reused button reports the item
                // it now shows.
                WDMenuViewButton.ButtonClickListener buttonClickListener = new WDMenuViewButton.ButtonClickListener() {

                    @Override
                    public void onClick(WDMenuViewButton viewButton) {
                        if (menuItem.clickListener != null) {
                            menuItem.clickListener.onClick(menuItem);
                        }
                    }
                };
                button.setButtonProperty(menuItem.normalBitmap, menuItem.selectedBitmap, menuItem.label,
                        buttonClickListener);
                button.setEnable(menuItem.visible);
                // Lays out image and caption from the bitmap size just set, before the button has
                // been measured here.
                button.resetElementPosition();

                // Checks every element by equals, so a reused button is not listed in itemButtons
                // twice.
                boolean bContains = false;
                Iterator<View> itr = itemButtons.iterator();
                while (itr.hasNext()) {
                    View vi = itr.next();

                    if (vi.equals(button)) {
                        bContains = true;
                        break;
                    }
                }

                if (!bContains) {
                    itemButtons.add(button);
                }

                // Must follow the add above, since getMenuButtonWidth reads the button at index i
                // from itemButtons.
                int nWidth = getMenuButtonWidth(i);

                // Centres the button on its column: column index times spacing plus the side
                // margin is the column centre, then half the button width is subtracted. With the
                // figures above, a 200-pixel button in column 2 starts at 2 * 215.5 + 109 - 100 =
                // 440.
                double nLeft = (i % nCountEachLine) * nHorzontalOffset + nLeftOffset - nWidth * 0.5;

                // For menu type 1 of WDCommonMenuView, every button is shifted 5 dip further left.
                if (this instanceof WDCommonMenuView && ((WDCommonMenuView) this).getMenuType() == 1) {
                    nLeft = (nLeft - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f));
                }

                // calculate the left/top based on the line no
                Rect lineRect = getLineFrameWithItemIndex(i);

                // The row top is taken relative to the bar's top, because margins are measured
                // inside this view, which sits at the bar.
                double nTop = lineRect.top - footerRect.top;
                int nLineHeight = lineRect.height();

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.leftMargin = (int) nLeft;
                // Centres the button vertically in its row: row offset plus half the row height
                // minus half the button height.
                layoutParams.topMargin = (int) (nTop + nLineHeight * 0.5 - nHeight * 0.5);
                layoutParams.width = nWidth;
                layoutParams.height = nHeight;

                // A button from an earlier pass is already a child, so only its layout is updated.
                if (button.getParent() == null) {
                    mainLayout.addView(button, layoutParams);
                } else {
                    mainLayout.updateViewLayout(button, layoutParams);
                }

                mainLayout.bringChildToFront(button);
            } else {
                // Custom item views are added and listed only once across passes.
                if (menuItem.view.getParent() == null) {
                    // Custom views are added without layout params or positioning here;
                    // updateItemsPosition places them afterwards.
                    mainLayout.addView(menuItem.view);
                }
                if (!itemButtons.contains(menuItem.view)) {
                    itemButtons.add(menuItem.view);
                }
            }
        }
    }

    /**
     * Repositions every view in itemButtons, and outside the two-item case also makes hidden views
     * visible and sets this view's height to the bar height.
     */
    protected void updateItemsPosition() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // With exactly two items, only buttons captioned as the social logo or profile photo are
        // placed. Any other button with a caption is hidden, and buttons with empty captions keep
        // their earlier position.
        if (this.itemCount == 2) {
            Rect footerRect = this.getMenuBarRect();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            layoutParams.height = footerRect.height();
            setLayoutParams(layoutParams);

            int nHeight = getMenuButtonHeight();

            for (int i = 0; i < itemButtons.size(); i++) {
                int nWidth = getMenuButtonWidth(i);
                // calculate the left/top based on the line no
                View v = itemButtons.get(i);
                String desc = ((WDMenuViewButton) v).getDescText().getText().toString();
                if (!TextUtils.isEmpty(desc)) {
                    Rect lineRect = getLineFrameWithItemIndex(i);
                    double nTop = lineRect.top - footerRect.top;
                    int nLineHeight = lineRect.height();
                    double nMarginTop = nTop + nLineHeight * 0.5 - nHeight * 0.5;
                    FrameLayout.LayoutParams paramsItem = (FrameLayout.LayoutParams) v.getLayoutParams();
                    paramsItem.topMargin = (int) nMarginTop;
                    paramsItem.width = nWidth;
                    paramsItem.height = nHeight;
                    if (desc.equals(context.getString(R.string.MENU_TXT_SOCIAL_LOGO))) {
                        // Centres the logo at 37.5% of the width; for width 1080 and a 200-pixel
                        // button, the left margin is 405 - 100 = 305.
                        double nLeft = width * 0.375 - nWidth * 0.5;
                        paramsItem.leftMargin = (int) nLeft;
                        ((ViewGroup) findViewById(R.id.main_layout)).updateViewLayout(v, paramsItem);
                    } else if (desc.equals(context.getString(R.string.MENU_TXT_SOCIAL_PROFILE_PHOTO))) {
                        // Places the photo button in the right half; for width 1080 and a
                        // 200-pixel button, the left margin is 540 + |270 - 200| * 0.5 = 575.
                        double nLeft = width * 0.5 + Math.abs(width * 0.25 - nWidth) * 0.5;
                        paramsItem.leftMargin = (int) nLeft;
                        ((ViewGroup) findViewById(R.id.main_layout)).updateViewLayout(v, paramsItem);
                    } else {
                        // A later pass with a different count brings it back through the
                        // visibility check in the general branch below.
                        v.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }

        // calculate the width to layout icon items;
        double nElementWidth = getIconOrViewWidth();

        // layout lot of icons of menu/lines
        int nLines = getLines();
        if (nLines == 0) {
            return;
        }
        int nCountEachLine = this.itemCount / nLines;

        /* Left starting position */
        double nLeftOffset = nElementWidth * 0.5;

        /* Free space between buttons */
        double nHorzontalOffset = 0;

        // first step: widen the side margins until the spacing between buttons is small enough
        while (true) {
            // Same margin search as in addItemsToUI, so both passes compute the same columns.
            nHorzontalOffset = (width - nLeftOffset * 2) / (nCountEachLine - 1);

            if ((nHorzontalOffset <= nElementWidth) || (nHorzontalOffset * 1.0 / nLeftOffset < 2.0)) {
                break;
            }
            nLeftOffset += 1.0f;
        }

        // Determine the size of Footer
        Rect footerRect = this.getMenuBarRect();
        // Sizes this view to the bar so that margins measured from the bar top match the rows.
        FrameLayout.LayoutParams paramsFooter = (FrameLayout.LayoutParams) getLayoutParams();
        paramsFooter.height = footerRect.height();
        setLayoutParams(paramsFooter);

        /* Determin the height of menu buttons */
        int nHeight = this.getMenuButtonHeight();

        // second step, reposition the buttons with the left and top offset
        for (int i = 0; i < itemButtons.size(); i++) {
            int nWidth = getMenuButtonWidth(i);

            double nLeft = (i % nCountEachLine) * nHorzontalOffset + nLeftOffset - nWidth * 0.5;

            if (this instanceof WDCommonMenuView && ((WDCommonMenuView) this).getMenuType() == 1) {
                nLeft = (nLeft - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f));
            }

            // calculate the left/top based on the line no
            Rect lineRect = getLineFrameWithItemIndex(i);
            double nTop = lineRect.top - footerRect.top;
            int nLineHeight = lineRect.height();
            double nMarginTop = nTop + nLineHeight * 0.5 - nHeight * 0.5;

            View v = itemButtons.get(i);
            // Undoes any hiding done by the two-item branch.
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
            FrameLayout.LayoutParams paramsItem = (FrameLayout.LayoutParams) v.getLayoutParams();
            paramsItem.gravity = Gravity.TOP | Gravity.LEFT;
            paramsItem.leftMargin = (int) nLeft;
            paramsItem.topMargin = (int) nMarginTop;
            paramsItem.width = nWidth;
            paramsItem.height = nHeight;
            ((ViewGroup) findViewById(R.id.main_layout)).updateViewLayout(v, paramsItem);
        }
    }

    /**
     * An index at or past itemCount gets width 1. A custom item view takes the first item's width,
     * and a button takes the wider of its bitmap and its caption.
     */
    protected int getMenuButtonWidth(int index) {
        if (index >= itemCount) {
            return 1;
        }
        if (menuItems.get(index).view != null) {
            return getIconOrViewWidth();
        }

        WDMenuViewButton button = (WDMenuViewButton) this.itemButtons.get(index);
        int buttonWidth = button.getButtonHorzontalSpace();
        return (int) (buttonWidth * 1.0);
    }

    /**
     * Height is decided by the first item alone: the first item's width if it has a custom view,
     * otherwise the line height in pixels.
     */
    protected int getMenuButtonHeight() {
        if (itemCount <= 0) {
            return 1;
        }
        if (menuItems.get(0).view != null) {
            return getIconOrViewWidth();
        }

        return this.menuLineHeight;
    }

    public List<View> getViewItemButtons() {
        return itemButtons;
    }

    public void setViewItemButtons(List<View> items) {
        this.itemButtons = items;
    }

    /**
     * Returns 0 for any index outside itemCount or menuItems, or when menuItems is null. A custom
     * view reports the width in its FrameLayout layout params, and a plain item reports its normal
     * bitmap's width.
     */
    int getItemWidth(int index) {
        if (index < 0 || index >= itemCount || menuItems == null || index >= menuItems.size()) {
            return 0;
        }
        MenuButtonItem menuItem = menuItems.get(index);
        return (menuItem.view != null) ? ((FrameLayout.LayoutParams) menuItem.view.getLayoutParams()).width : menuItem
                .normalBitmap.getWidth();
    }

    protected int getIconOrViewWidth() {
        return getItemWidth(0);
    }

    /**
     * Allows 10 items per row in landscape and 5 in portrait.
     */
    protected int getLimitCountEachLine() {
        if (CommonUtils.isScreenLandScape((FragmentActivity) context) == true) {
            return 10;
        } else {
            return 5;
        }
    }

    public int getLines() {
        int limitCountEachLine = getLimitCountEachLine();
        // When the count is not a multiple of the limit, the fraction is at least 1/10, so adding
        // 0.99 and truncating gives the ceiling: 7 items in portrait give 2.39, or 2 lines, and 5
        // items give 1.99, or 1 line.
        int lines = (int) (this.itemCount * 1.0 / limitCountEachLine + 0.99);
        return lines;
    }

    protected Rect getMenuBarRect() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // Anchors the bar to the bottom of the display, one line height tall per row.
        int menuBarHeight = menuLineHeight * this.getLines();

        return new Rect(0, height - menuBarHeight, width, height);
    }

    protected Rect getLineFrameWithItemIndex(int index) {
        int limitCountEachLine = getLimitCountEachLine();
        double lineHeight = this.menuLineHeight;
        double left = 0, right = 0, top = 0, bottom = 0;

        Rect menuBarRect = getMenuBarRect();

        // Only a multi-row menu gets a per-row rectangle; when itemCount is within the row limit,
        // every item shares the whole bar rectangle.
        if (this.itemCount > limitCountEachLine) {
            int lines = getLines();
            int itemsPerLine = this.itemCount / lines;
            int line = Math.min(index / itemsPerLine, lines - 1);

            top = menuBarRect.top + lineHeight * line;
            bottom = top + lineHeight;
            left = 0;
            right = menuBarRect.width();

            menuBarRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

            return menuBarRect;
        }

        return menuBarRect;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oWidth, int oHeight) {
        super.onSizeChanged(width, height, oWidth, oHeight);

        // Re-places the items each time Android reports a new size for this view.
        updateItemsPosition();
    }

    /**
     * Supplies the item count, the line height in dip and the items by index; a null item drops
     * that index.
     */
    public static interface MenuViewAdapter {
        public int getNumberOfMenuItems();

        public int getMenuLineHeight();

        public MenuButtonItem getMenuViewItemWithItemIndex(int index);
    }
}

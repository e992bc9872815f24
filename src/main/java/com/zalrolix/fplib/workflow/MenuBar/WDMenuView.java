/*
 * Lays out a bar of menu items that spans the full screen width and sits at the bottom, on one or
 * more lines, taking its items from a MenuViewAdapter. setMenuViewAdapter first copies the
 * adapter's line height and non-null items into fields. addItemsToUI then creates or reuses a
 * WDMenuViewButton for each item that has no view of its own, attaches custom views as they are,
 * and places generated buttons inside main_layout using top-left margins. menuButtons is kept in
 * the same index order as menuItems, and the width, height and line lookups rely on that. After a
 * size change, updateItemsPosition recomputes the same grid and updates the children already
 * placed.
 */
package com.zalrolix.fplib.workflow.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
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
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class WDMenuView extends WDMenuViewBase {
    private static final String TAG = WDMenuView.class.getSimpleName();

    /**
     * Read only during setMenuViewAdapter, so later changes in what the adapter returns show up
     * only when it is set again.
     */
    protected MenuViewAdapter adapter = null;
    /**
     * Pixel height of one line, converted from the adapter's dp value; the bar height is lines
     * times this, and generated buttons use it as their height.
     */
    protected int lineHeight = 0;           //  menu line height
    protected int itemCount = 0;
    protected List<MenuBarItem> menuItems = null;  // button or view
    /**
     * Placed views in item order; a later addItemsToUI reuses entry i for item i, so this list
     * must line up with menuItems.
     */
    protected List<View> menuButtons = new ArrayList<View>();



    //--------------------- interface to adapt
    public interface MenuViewAdapter {
        int getMenuLineHeight(); //unit: dp
        int getNumberOfMenuItems();
        MenuBarItem getMenuViewItemWithItemIndex(int itemIndex);
    }

    public WDMenuView(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    /**
     * fillProperties must fill lineHeight, itemCount and menuItems before addItemsToUI reads them;
     * a null adapter leaves those fields as they were.
     */
    public void setMenuViewAdapter(MenuViewAdapter theAdapter) {
        this.adapter = theAdapter;
        fillProperties(this.adapter);
        addItemsToUI();
    }

    private MenuViewAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Inflates straight into this view, which supplies the main_layout container that items are
     * added to.
     */
    protected void initLayout() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResourceIds.Layout.fplib_wd_menu_view, this, true);
    }

    protected void fillProperties(MenuViewAdapter theAdapter) {
        if(theAdapter == null) {
            return;
        }

        this.lineHeight = CommonUtils.dipToPixels(LibManager.getInstance().getContext(), theAdapter.getMenuLineHeight());
        this.itemCount = theAdapter.getNumberOfMenuItems();
        this.menuItems = new ArrayList<MenuBarItem>();
        for(int i = 0; i < this.itemCount; i++) {
            MenuBarItem theItem = theAdapter.getMenuViewItemWithItemIndex(i);
            // Null items are skipped, and itemCount is then set to the number of items kept so the
            // layout loops stay within menuItems.
            if(theItem != null) {
                this.menuItems.add(theItem);
            }
        }
        this.itemCount = this.menuItems.size();
    }

    /**
     * Column count is itemCount spread evenly over getLines() lines, rounded up: 7 items in
     * portrait give 2 lines of 4. Item 0's width sets the starting edge offset of half an item.
     */
    protected void addItemsToUI() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        double initOffset = 0;
        double buttonWidth = getIconOrViewWidth();
        initOffset = buttonWidth * 0.5;
        int lineCount = getLines();
        int everyLineItemCount = (this.itemCount + lineCount - 1) / lineCount;
        // With a 1080 px screen, 100 px items and 4 per line, the offset starts at 50 and the
        // spacing at 980 / 3 = 326.7; the loop below stops at offset 136 with spacing 269.3,
        // putting centres at 136, 405, 675 and 944.
        double deltaSpace = (screenWidth - initOffset * 2) / (everyLineItemCount - 1);
        // grow the edge offset until the spacing is no wider than an item or than twice the offset
        while (!(deltaSpace <= buttonWidth || deltaSpace * 1.0 / initOffset < 2)) {
            initOffset += 1;
            deltaSpace = (screenWidth - initOffset * 2) / (everyLineItemCount - 1);
        }

        // The bar rect is in screen coordinates, so line tops are turned into offsets from the
        // bar's own top when yOffset is computed.
        Rect menuViewFrame = getMenuBarRect();


        FrameLayout.LayoutParams menuViewProperties = (FrameLayout.LayoutParams) this.getLayoutParams();
        int theMenuButtonHeight = getMenuButtonHeight();

        FrameLayout mainLayout = (FrameLayout) findViewById(ResourceIds.IdRes.main_layout);
        for (int i = 0; i < this.itemCount; i += 1) {
            MenuBarItem item = this.menuItems.get(i);
            // Items without their own view get a generated button, reusing the one at the same
            // index from an earlier call so that repeated calls do not stack new buttons.
            if(item.itemView == null) {
                WDMenuViewButton button = null;
                if(this.menuButtons.size() > i) {
                    button = (WDMenuViewButton)this.menuButtons.get(i);
                } else {
                    button = new WDMenuViewButton(context);
                }
                // Captures this item, so a click hands the MenuBarItem to the item's own listener;
                // if that listener is null, the click does nothing.
                WDMenuViewButton.ButtonClickListener buttonListener = new WDMenuViewButton.ButtonClickListener() {
                    @Override
                    public void onClick(WDMenuViewButton button) {
                        if (item.clickListener != null) {
                            item.clickListener.onClick(item);
                        }
                    }
                };
                button.setButtonProperty(item.normalIcon, item.highlightIcon, item.title, buttonListener);
                // setButtonProperty enables the button, so this call must come after it for
                // item.enabled to take effect.
                button.setEnable(item.enabled);
                // Uses the height measured so far; a new button repeats this from its own
                // onSizeChanged once it has a size.
                button.resetElementPosition();

                // A reused button is already listed, so only a new one is appended;
                // getMenuButtonWidth(i) just below looks it up at index i.
                boolean found = false;
                for(View currentView : this.menuButtons) {
                    if(currentView.equals(button)) {
                        found = true;
                        break;
                    }
                }
                if(found == false) {
                    this.menuButtons.add(button);
                }

                int buttonWidth2 = getMenuButtonWidth(i);
                // xOffset is the item's centre: column times spacing plus the edge offset. The
                // left margin then subtracts half of this item's own width.
                double xOffset = i % everyLineItemCount * deltaSpace + initOffset;
                Rect lineFrame = getLineFrameWithItemIndex(i);
                double yOffset = lineFrame.top - menuViewFrame.top + lineFrame.height() * 0.5 - theMenuButtonHeight * 0.5;

                // menu item fixed positon
                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParam.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParam.leftMargin = (int) (xOffset - (buttonWidth2 * 0.5));
                layoutParam.topMargin = (int) yOffset;
                layoutParam.width = buttonWidth2;
                layoutParam.height = theMenuButtonHeight;
                // New buttons are added with these params; buttons already attached from an
                // earlier call only get the params replaced.
                if(button.getParent() == null) {
                    mainLayout.addView(button, layoutParam);
                } else {
                    mainLayout.updateViewLayout(button, layoutParam);
                }
                mainLayout.bringChildToFront(button);
            } else {
                // Custom views are added only when not yet attached, so calling this twice does not
                // add the same view again.
                if(item.itemView.getParent() == null) {
                    mainLayout.addView(item.itemView);
                }
                // Custom views also take their slot in menuButtons, so the indices still match
                // menuItems; only updateItemsPosition moves them.
                if(!this.menuButtons.contains(item.itemView)) {
                    this.menuButtons.add(item.itemView);
                }
            }
        }
    }

    /**
     * Re-places the children after a size change such as a rotation, which can also change the
     * per-line limit and so the line count. With exactly two items, it only adjusts the vertical
     * position and size of buttons that have label text, and their left margins stay as they were.
     */
    protected void updateItemsPosition() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        //2 buttons case
        if(this.itemCount == 2) {
            Rect menuViewFrame = getMenuBarRect();

            FrameLayout.LayoutParams menuViewProperties = (FrameLayout.LayoutParams) this.getLayoutParams();
            menuViewProperties.height = menuViewFrame.height();
            this.setLayoutParams(menuViewProperties);

            int theMenuButtonHeight = getMenuButtonHeight();
            for(int i = 0; i < this.menuButtons.size(); i++) {

                double yOffset = 0;

                yOffset = 0;
                int buttonWidth2 = getMenuButtonWidth(i);
                View child = this.menuButtons.get(i);

                // In the two-item case, custom views and unlabelled buttons are skipped, so their
                // params stay as they were.
                String descriptionText = (child instanceof WDMenuViewButton) ? ((WDMenuViewButton) child).descriptionView.getText().toString() : "";
                if (!TextUtils.isEmpty(descriptionText)) {
                    Rect lineFrame = getLineFrameWithItemIndex(i);
                    yOffset = lineFrame.top - menuViewFrame.top + lineFrame.height() * 0.5 - theMenuButtonHeight * 0.5;

                    FrameLayout.LayoutParams layoutParam = (LayoutParams) child.getLayoutParams();
                    layoutParam.topMargin = (int) yOffset;
                    layoutParam.width = buttonWidth2;
                    layoutParam.height = theMenuButtonHeight;
                    child.setLayoutParams(layoutParam);
                }
            }

            return;
        }

        double initOffset = 0;
        double buttonWidth = getIconOrViewWidth();
        initOffset = buttonWidth * 0.5;
        // Same column and spacing rules as addItemsToUI, recomputed because width and orientation
        // may have changed.
        int everyLineItemCount = (this.itemCount + getLines() - 1) / getLines();
        double deltaSpace = (screenWidth - initOffset * 2) / (everyLineItemCount - 1);
        // grow the edge offset until the spacing is no wider than an item or than twice the offset
        while (!(deltaSpace <= buttonWidth || deltaSpace * 1.0 / initOffset < 2)) {
            initOffset += 1;
            deltaSpace = (screenWidth - initOffset * 2) / (everyLineItemCount - 1);
        }


        Rect menuViewFrame = getMenuBarRect();

        FrameLayout.LayoutParams menuViewProperties = (FrameLayout.LayoutParams) this.getLayoutParams();
        menuViewProperties.height = menuViewFrame.height();
        this.setLayoutParams(menuViewProperties);

        int theMenuButtonHeight = getMenuButtonHeight();
        // Iterates menuButtons rather than items; getMenuButtonWidth returns 1 for any index at or
        // past itemCount.
        for(int i = 0; i < this.menuButtons.size(); i++) {
            int buttonWidth2 = getMenuButtonWidth(i);
            // Unlike in addItemsToUI, this value is already the left edge, not the centre.
            double xOffset = i % everyLineItemCount * deltaSpace + initOffset - buttonWidth2 * 0.5;

            double yOffset = 0;
            Rect lineFrame = getLineFrameWithItemIndex(i);
            yOffset = lineFrame.top - menuViewFrame.top + lineFrame.height() * 0.5 - theMenuButtonHeight * 0.5;

            View child = this.menuButtons.get(i);
            // Shows any child that was hidden before.
            if(child.getVisibility() != VISIBLE) {
                child.setVisibility(VISIBLE);
            }

            FrameLayout.LayoutParams layoutParam = (LayoutParams) child.getLayoutParams();
            layoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParam.leftMargin = (int) xOffset;
            layoutParam.topMargin = (int) yOffset;
            layoutParam.width = buttonWidth2;
            layoutParam.height = theMenuButtonHeight;

            ViewGroup mainLayout = (ViewGroup) findViewById(ResourceIds.IdRes.main_layout);
            mainLayout.updateViewLayout(child, layoutParam);
        }
    }

    /**
     * A custom view uses item 0's width; a generated button uses the wider of its icon and label
     * text, which needs menuButtons entry atIndex to be that button.
     */
    protected int getMenuButtonWidth(int atIndex) {
        if(atIndex >= this.itemCount) {
            return 1;
        }
        MenuBarItem item = this.menuItems.get(atIndex);
        return item.itemView != null ? getIconOrViewWidth() : (int) (((WDMenuViewButton) this.menuButtons.get(atIndex)).getButtonHorzontalSpace() * 1.0);
    }

    /**
     * Taken from item 0 only: a square of item 0's width when it is a custom view, otherwise one
     * line height; every generated button uses this height.
     */
    protected int getMenuButtonHeight() {
        if(this.itemCount <= 0) {
            return 1;
        }

        MenuBarItem item = this.menuItems.get(0);
        return item.itemView != null ? getIconOrViewWidth() : this.lineHeight;
    }

    public List<View> getViewItemButtons() {
        return this.menuButtons;
    }

    public void setViewItemButtons(List<View> buttons) {
        this.menuButtons = buttons;
    }

    /**
     * Returns 0 for indexes outside itemCount or menuItems. A custom view reports the width in its
     * FrameLayout params, not its measured width.
     */
    int getItemWidth(int index) {
        if(index < 0 || index >= this.itemCount || this.menuItems == null || index >= this.menuItems.size()) {
            return 0;
        }

        MenuBarItem item = this.menuItems.get(index);
        return (item.itemView != null) ? ((LayoutParams) item.itemView.getLayoutParams()).width : item.normalIcon.getWidth();
    }

    protected int getIconOrViewWidth() {
        return getItemWidth(0);
    }

    /**
     * 10 per line in landscape, 5 in portrait; a FragmentActivity host is checked through
     * CommonUtils, and any other context through its configuration.
     */
    protected int getLimitCountEachLine() {
        return ((context instanceof FragmentActivity ? CommonUtils.isScreenLandScape((FragmentActivity)context) : context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 10 : 5) ;
    }

    /**
     * Near-ceiling: 7 portrait items give 1.4 + 0.99 → 2 lines, 10 give 2.99 → 2, and 11 give 3.19
     * → 3.
     */
    public int getLines() {
        int limitCountEachLine = getLimitCountEachLine();
        return (int) (this.itemCount * 1.0 / limitCountEachLine + 0.99);
    }

    /**
     * Full width and anchored to the bottom: a 1920 px tall display with 2 lines of 150 px gives y
     * from 1620 to 1920.
     */
    protected Rect getMenuBarRect() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;


        int menuViewHeight = getLines() *  this.lineHeight;
        int menuViewWidth = screenWidth;
        double menuViewX = 0;
        double menuViewY = screenHeight - menuViewHeight;
        return new Rect((int) menuViewX, (int) (menuViewY), (int) (menuViewX + menuViewWidth), (int) (menuViewY + menuViewHeight) );
    }

    protected Rect getLineFrameWithItemIndex(int itemIndex) {
        int everyLineItemCount = getLimitCountEachLine();
        double lineHeight = this.lineHeight;
        Rect menuViewFrame = getMenuBarRect();

        if (this.itemCount > everyLineItemCount) {
            int numberOfLines = getLines();
            int everyLineItemCount2 = (this.itemCount + numberOfLines - 1) / numberOfLines;
            int lineIndex = itemIndex / everyLineItemCount2;
            return new Rect(0 + 0, (int)(menuViewFrame.top + lineIndex * lineHeight), menuViewFrame.width() + 0, (int)(menuViewFrame.top+lineIndex * lineHeight + lineHeight));
        }

        return menuViewFrame;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateItemsPosition();
    }


}

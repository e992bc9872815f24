/*
 * Builds one caption tab menu on top of WDMenuTabView: a row of tab icons (Done, Font, optional
 * Size, optional Color, Align) whose items may carry an edit panel. createInstance constructs the
 * view, builds the item list and installs an adapter that reports header height, content height,
 * item count and items to the base class. The view is its own tab listener and forwards each
 * selected index to a MenuItemSelectListener. Panels report edits through the
 * CaptionChangeListener given at creation, and the set methods push caption state back into the
 * icons and panels by fixed item positions. A content height of zero builds tabs without panels.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleColorButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItemViews;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDCaptionMenuTabView extends WDMenuTabView implements WDMenuTabView.TabChangeListener {

    /**
     * Heights in dp for the tab header and panel area, chosen by orientation in the constructor
     * and again in onSizeChanged.
     */
    public static int portraitHeaderHeight = 38;
    public static int portraitContentHeight = 220;
    public static int landscapeHeaderHeight = 28;
    public static int landscapeContentHeight = 145;

    /**
     * Item count when every optional tab is present.
     */
    private static int maxMenuItems = 5;
    /**
     * These belong to each instance and are set by its constructor.
     */
    private int headerHeightDp;
    private int contentHeightDp;
    protected List<MenuItemViews> items = null;

    private CaptionChangeListener captionChangeListener;

    private Configuration configuration;

    private WDCircleColorButton colorButton;
    private WDTextColorMenuSubView colorSubView;
    private ImageView alignIcon;

    private MenuItemSelectListener menuItemListener;

    /**
     * A non-zero contentHeight is replaced by the orientation's content constant; zero is kept and
     * means no panels are built. initItems runs last because it reads contentHeightDp.
     */
    private WDCaptionMenuTabView(final Context context,final int[] ids, final int contentHeight, final CaptionChangeListener captionChangeListener, boolean limitSize, final boolean limitItems, final boolean hideStyleOptions) {
        super(context);

        this.captionChangeListener = captionChangeListener;

        contentHeightDp = contentHeight;
        configuration = context.getResources().getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerHeightDp = portraitHeaderHeight;
            if (contentHeight != 0) {
                contentHeightDp = portraitContentHeight;
            }
        } else {
            headerHeightDp = landscapeHeaderHeight;
            if (contentHeight != 0) {
                contentHeightDp = landscapeContentHeight;
            }
        }
        initItems(context, ids, limitSize, limitItems, hideStyleOptions);
    }

    void setOnMenuListener(MenuItemSelectListener menuItemListener){
        this.menuItemListener = menuItemListener;
    }

    /**
     * Unlike the private constructor, this also installs the adapter and registers the view as its
     * own tab listener, which routes tab selections to onTabSelected.
     */
    public static WDCaptionMenuTabView createInstance(final Context context, final int[] ids, final int contentHeight,
                                                      final CaptionChangeListener captionChangeListener, final boolean limitSize, final boolean limitItems, final boolean hideStyleOptions) {
        final WDCaptionMenuTabView tabView = new WDCaptionMenuTabView(context,ids, contentHeight, captionChangeListener,limitSize,limitItems,hideStyleOptions);
        tabView.setMenuTabViewAdapter( new MenuTabAdapter() {

            @Override
            public int getMenuTabHeaderHeight() {
                return tabView.headerHeightDp;
            }

            // Reports the contentHeight argument exactly as given to createInstance.
            @Override
            public int getMenuTabContentHeight() {
                return contentHeight;
            }

            // Must match the list initItems builds. Worked: limitItems false, limitSize true,
            // hideStyleOptions false gives 5 - 1 = 4, matching Done, Font, Color, Align;
            // limitItems true gives 2 (Done, Font) whatever the other flags are.
            @Override
            public int getNumberOfMenuItems() {
                int num = limitItems?2:maxMenuItems;
                if(limitSize)num--;
                if(hideStyleOptions)num--;
                num = limitItems?2:num;
                return num;
            }

            @Override
            public MenuItemViews getMenuTabViewItemWithTabIndex(int index) {
                return tabView.getMenuTabViewItem(index);
            }
        });
        tabView.setOnTabChangeListener(tabView);

        return tabView;
    }

    /**
     * Out-of-range indexes give null rather than throwing.
     */
    public MenuItemViews getMenuTabViewItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }


    @Override
    public int getMenuTotalHeightInPixels(){
        return getMenuHeaderHeightInPixels() + getMenuContentHeightInPixels();
    }
    public int getMenuHeaderHeightInPixels(){
        return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),portraitHeaderHeight);
    }
    public int getMenuContentHeightInPixels(){
        return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),contentHeightDp);
    }

    /**
     * Builds items in tab order, and the set methods rely on these positions: Done is index 0 and
     * Font index 1; Size, then Color, follow only when their flags allow, and Align is last,
     * landing at index 2, 3 or 4. When contentHeightDp is zero every topView is null.
     */
    private void initItems(Context context, final int[] ids, final boolean limitSize, final boolean limitItems, final boolean hideStyleOptions) {

        items = new ArrayList<MenuItemViews>();

        // Done
        MenuItemViews doneItem = new MenuItemViews();
        ImageView doneImg = new ImageView(context);
        doneImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        doneImg.setImageResource(R.drawable.wd_caption_done);
        doneItem.bottomView = doneImg;
        doneItem.topView = null;
        items.add(doneItem);

        // FONT
        MenuItemViews fontItem = new MenuItemViews();
        if (contentHeightDp == 0) {
            fontItem.topView = null;
        } else {
            WDTextFontMenuSubView fontView = new WDTextFontMenuSubView(context);
            fontView.setOnCaptionChangeListener(captionChangeListener);
            fontItem.topView = fontView;
        }

        ImageView itemImg = new ImageView(context);
        itemImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        itemImg.setImageResource(R.drawable.wd_caption_font);
        fontItem.bottomView = itemImg;
        items.add(fontItem);
        
        // With limitItems only Done and Font exist; the color button and align icon stay null.
        if(limitItems)return;

        // SIZE
        if(!limitSize){
            MenuItemViews sizeItem = new MenuItemViews();
            if (contentHeightDp == 0) {
                sizeItem.topView = null;
            } else {
                WDTextSizeMenuSubView fontView = new WDTextSizeMenuSubView(context);
                fontView.setOnCaptionChangeListener(captionChangeListener);
                sizeItem.topView = fontView;
            }

            itemImg = new ImageView(context);
            itemImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            itemImg.setImageResource(R.drawable.wd_caption_text_size);
            sizeItem.bottomView = itemImg;
            items.add(sizeItem);

        }

        // colorSubView is kept only when a color panel is built, for use by setColorMenuColor.
        if(!hideStyleOptions){
            // COLOR
            MenuItemViews colorItem = new MenuItemViews();
            if (contentHeightDp == 0) {
                colorItem.topView = null;
            } else {
                WDTextColorMenuSubView colorView = new WDTextColorMenuSubView(context, ids);
                colorView.setOnCaptionChangeListener(captionChangeListener);
                colorSubView = colorView;
                colorItem.topView = colorView;

            }
            itemImg = new ImageView(context);
            itemImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            itemImg.setImageResource(R.drawable.wd_caption_text_color);
            colorItem.bottomView = itemImg;
            items.add(colorItem);
        }

        // A non-clickable color swatch; whether it exists decides if setColorMenuColor does
        // anything.
        colorButton = new WDCircleColorButton(context, Color.BLACK);
        colorButton.setFocusable(false);
        colorButton.setClickable(false);

        // ALIGN
        MenuItemViews alignItem = new MenuItemViews();
        if (contentHeightDp == 0) {
            alignItem.topView = null;
        } else {
            WDTextAlignMenuSubView fontView = new WDTextAlignMenuSubView(context);
            fontView.setOnCaptionChangeListener(captionChangeListener);
            alignItem.topView = fontView;
        }

        // The align tab's icon gets no image here; setAlignMenuText sets its background to the
        // matching drawable.
        alignIcon = new ImageView(context);
        itemImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        alignItem.bottomView = alignIcon;
        items.add(alignItem);
    }

    /**
     * Does nothing when colorButton is null (limitItems); otherwise updates the swatch and, if a
     * color panel exists, marks the color selected in it.
     */
    public void setColorMenuColor(int color) {
        if (colorButton != null) {
            colorButton.updateColor(color);

            if (colorSubView != null) {
                colorSubView.setSelected(color);
            }
        }
    }

    /**
     * Needs the align icon, which limitItems leaves null. Null or an unlisted value shows the
     * center icon. The align panel sits at index 4 with all five tabs and at index 3 when Size or
     * Color is omitted, so both indexes are tried; whichever holds another panel type, a null
     * panel or no item throws, and that exception is printed and ignored.
     */
    public void setAlignMenuText(WDCaption.Alignment align) {
        if (align != null && align == WDCaption.Alignment.LEFT) {
            alignIcon.setBackgroundResource(R.drawable.wd_caption_alignment_left);
        } else if (align != null && align == WDCaption.Alignment.CERTER) {
            alignIcon.setBackgroundResource(R.drawable.wd_caption_alignment_center);
        } else if (align != null && align == WDCaption.Alignment.RIGHT) {
            alignIcon.setBackgroundResource(R.drawable.wd_caption_alignment_right);
        } else {
            alignIcon.setBackgroundResource(R.drawable.wd_caption_alignment_center);
        }
        try {
            WDTextAlignMenuSubView alignView = (WDTextAlignMenuSubView)(items.get(4).topView);
            alignView.setCurrentAlign(align);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            WDTextAlignMenuSubView alignView = (WDTextAlignMenuSubView)(items.get(3).topView);
            alignView.setCurrentAlign(align);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The font panel is always item 1; with zero content height its topView is null, so the call
     * throws inside the try and is only logged.
     */
    public void setFontMenuFont(FontInfo name) {
        try {
            WDTextFontMenuSubView fontView = (WDTextFontMenuSubView)(items.get(1).topView);
            fontView.setCurrentFont(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Item 2 holds the size panel only when Size is built; otherwise the cast or the call throws
     * and the exception is printed and ignored.
     */
    public void setSizeMenuSize(WDCaption.FontSize size){
        try {
            WDTextSizeMenuSubView sizeView = (WDTextSizeMenuSubView)(items.get(2).topView);
            sizeView.setCurrentSize(size);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called through the listener set in createInstance; the index is the tab's position in items.
     */
    @Override
    public void onTabSelected(final int selected) {
        if (menuItemListener != null) {
            menuItemListener.onItemMenuSelected(this,selected);
        }
    }

    /**
     * Recomputes the inherited headerHeight and contentHeight in pixels for the stored
     * configuration's orientation, leaving a zero content height at zero, then has the base class
     * refresh its items.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),portraitHeaderHeight);
            if (contentHeight != 0) {
                contentHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),portraitContentHeight);
            }
        } else {
            headerHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),landscapeHeaderHeight);
            if (contentHeight != 0) {
                contentHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),landscapeContentHeight);
            }
        }

        refreshItems();
    }

    /**
     * Stores the new configuration so the next onSizeChanged uses the new orientation's heights.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configuration = newConfig;
    }

    /**
     * Implemented by WDCaptionMenuManager; receives the tapped tab index.
     */
    public interface MenuItemSelectListener {
        void onItemMenuSelected(WDMenuViewBase view,final int selected);
    }

    /**
     * Implemented by WDCaptionMenuManager and handed to every panel, which calls these when the
     * user picks a value.
     */
    public interface CaptionChangeListener {
        public void onTextColorChanged(final String colorHexString);

        public void onTextSizeChanged(final WDCaption.FontSize fontSize);

        public void onTextFontChanged(final FontInfo typefaceHolder, final FontInfo recentTypefaceHolder);

        public void onTextAlignChanged(final WDCaption.Alignment align);
    }
}

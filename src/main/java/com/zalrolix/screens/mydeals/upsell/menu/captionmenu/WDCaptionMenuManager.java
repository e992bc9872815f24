/*
 * Coordinates two WDCaptionMenuTabView instances for editing a caption. The secondary one has zero
 * content height and is shown first, on tab 0. The primary one takes its height from the screen
 * orientation and serves tabs 1 to 4. As the item listener for both, the manager handles tab 0 by
 * switching to the secondary view and asking the owner for text input, and tabs 1 to 4 by hiding
 * the keyboard and swapping to the primary view after a delay. As the change listener, it forwards
 * each edit to the CaptionMenuListener and copies it into both tab views so they stay in sync. The
 * manager itself stays GONE.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuListener;
import com.zalrolix.screens.mydeals.upsell.menu.MenuViewAnimator;
import com.zalrolix.screens.mydeals.upsell.menu.WDMenuViewBase;

import java.util.List;

public class WDCaptionMenuManager extends WDMenuViewBase implements WDCaptionMenuTabView.CaptionChangeListener, WDCaptionMenuTabView.ItemMenuListener {

    public interface LayoutChangeListener {
        void onLayoutChanged(int pageIndex);
    }
    /**
     * Told the tapped index after every item selection.
     */
    private LayoutChangeListener layoutChangeListener = null;
    public void setLayoutChangedListener(LayoutChangeListener listener) {
        this.layoutChangeListener = listener;
    }

    /**
     * Delay in milliseconds before swapping from the secondary view to the primary view; the
     * default is 240.
     */
    private int tabAnimDelayMillis = 240;
    public void setTabAnimDelayMillis(int tabAnimDelayMillis) {
        this.tabAnimDelayMillis = tabAnimDelayMillis;
    }

    /**
     * Used by the posted runnables to show the tab views later.
     */
    Activity activity = null;

    WDCaptionMenuTabView primaryTabView = null;
    WDCaptionMenuTabView secondaryTabView = null;
    CaptionMenuListener captionMenuListener = null;

    /**
     * When true, show does not push the owner's color and size into the tab views.
     */
    boolean fixedColorAndSize = false;
    boolean alignable = false;

    public WDCaptionMenuManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDCaptionMenuManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both tab views get this manager as their change and item listener and share the same feature
     * flags; they differ only in content height.
     */
    public WDCaptionMenuManager(final Activity activity, int[] captionMenuIds, CaptionMenuListener listener, boolean enableFontSelect, boolean fixedColorAndSize, boolean simpleClear, boolean enableAlign) {
        super(activity);
        this.activity = activity;
        this.captionMenuListener = listener;

        this.fixedColorAndSize = fixedColorAndSize;
        this.alignable = enableAlign;

        //根据屏幕方向选择菜单高度
        int menuHeight = 0;
        // Picks the content height constant that matches the current orientation.
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	menuHeight = WDCaptionMenuTabView.landscapeContentDip;
        }
        else{
        	menuHeight = WDCaptionMenuTabView.portraitContentDip;
        }
        primaryTabView = WDCaptionMenuTabView.createInstance(activity, captionMenuIds, menuHeight, this, enableFontSelect, fixedColorAndSize, simpleClear, enableAlign);
        primaryTabView.setOnMenuListener(WDCaptionMenuManager.this);

        // Zero content height: this view shows only the tab bar.
        secondaryTabView = WDCaptionMenuTabView.createInstance(activity, captionMenuIds, 0, this, enableFontSelect, fixedColorAndSize, simpleClear, enableAlign);
        secondaryTabView.setOnMenuListener(WDCaptionMenuManager.this);

        // Only the tab views are displayed; the manager view itself stays hidden.
        this.setVisibility(View.GONE);
    }

    @Override
    public void onItemMenuSelected(WDMenuViewBase menuView, int menuIndex) {
        if (menuIndex == 0) {
            // Already on the secondary view: just request text input again and make sure tab 0 is
            // selected.
            if (secondaryTabView.isMenuViewPresented()) {
                captionMenuListener.onClickText();
                if (secondaryTabView.getSelectedIndex() != 0) {
                    secondaryTabView.setSelectedIndex(0);
                }
            } else {
                // If the primary view is showing, its dismissal starts first and the secondary
                // show is posted to a later message-loop turn. If neither view is presented,
                // nothing is shown.
                if (primaryTabView.isMenuViewPresented()) {
                    primaryTabView.dissMiss(true);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            secondaryTabView.show(activity, true);
                        }
                    });
                    if (secondaryTabView.getSelectedIndex() != 0) {
                        secondaryTabView.setSelectedIndex(0);
                    }
                    captionMenuListener.onClickText();
                }
            }
            primaryTabView.setVisibility(View.GONE);

        } else if(menuIndex == 1 || menuIndex == 2 || menuIndex == 3 || menuIndex == 4){
            captionMenuListener.hideViewSoftKeyboard();

            if (secondaryTabView.isMenuViewPresented()) {
                // Swaps the views after tabAnimDelayMillis, 240ms by default. The index is set
                // right away, so the primary view opens on the tapped tab.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        secondaryTabView.dissMiss(true);
                        primaryTabView.show(activity, true);
                    }
                }, tabAnimDelayMillis);
                if (primaryTabView.getSelectedIndex() != menuIndex) {
                    primaryTabView.setSelectedIndex(menuIndex);
                }

            } else {
                // If the primary view is already open, only its tab changes; if neither view is
                // presented, nothing moves.
                if (primaryTabView.isMenuViewPresented()) {
                    //更新当前展开的tab标签页
                    if (primaryTabView.getSelectedIndex() != menuIndex) {
                        primaryTabView.setSelectedIndex(menuIndex);
                    }
                }
            }
        }

        // Fires for every index, including values outside 0 to 4.
        if (this.layoutChangeListener != null) {
            this.layoutChangeListener.onLayoutChanged(menuIndex);
        }
    }

    /**
     * Overrides the base show, which means this manager's own animator is not used: it closes the
     * primary view, resets the secondary view to tab 0, loads the owner's current caption settings
     * into both views, and slides in the secondary view.
     */
    @Override
    public void show(final Activity activity, final boolean animated, final MenuViewAnimator.MenuAnimationListener listener) {
        if (primaryTabView.isMenuViewPresented()) {
            primaryTabView.dissMiss(true);
        }

        secondaryTabView.setSelectedIndex(0);

        if (!fixedColorAndSize) {
            // The owner's hex color string is parsed into a color value for the color menu.
            primaryTabView.setColorMenuColor(CommonUtils.colorWithHexString(captionMenuListener.getCaptionColor()));
            secondaryTabView.setColorMenuColor(CommonUtils.colorWithHexString(captionMenuListener.getCaptionColor()));
        }

        primaryTabView.setFontMenuFont(captionMenuListener.getCaptionFont());
        secondaryTabView.setFontMenuFont(captionMenuListener.getCaptionFont());

        if (!fixedColorAndSize) {
            primaryTabView.setSizeMenuSize(captionMenuListener.getCaptionSize());
            secondaryTabView.setSizeMenuSize(captionMenuListener.getCaptionSize());
        }

        if (alignable) {
            primaryTabView.setAlignMenuText(captionMenuListener.getCaptionAlign());
            secondaryTabView.setAlignMenuText(captionMenuListener.getCaptionAlign());
        }

        secondaryTabView.show(activity, animated, listener);
    }

    /**
     * Passes the same listener to both tab views.
     */
    @Override
    public void dissMiss(boolean animated, MenuViewAnimator.MenuAnimationListener listener) {
        primaryTabView.dissMiss(animated, listener);
        secondaryTabView.dissMiss(animated, listener);
    }

    /**
     * The owner is told first, then both tab views are updated so whichever one is shown later
     * displays the same color.
     */
    @Override
    public void onTextColorChanged(String hexColor) {
        captionMenuListener.onClickTextColor(hexColor);

        primaryTabView.setColorMenuColor(CommonUtils.colorWithHexString(hexColor));
        secondaryTabView.setColorMenuColor(CommonUtils.colorWithHexString(hexColor));
    }

    @Override
    public void onTextSizeChanged(MDBaseCaption.FontSize fontSize) {
        captionMenuListener.onClickTextSize(fontSize);

        primaryTabView.setSizeMenuSize(fontSize);
        secondaryTabView.setSizeMenuSize(fontSize);
    }

    @Override
    public void onTextFontChanged(FontStyle font, FontStyle regularFont) {
        captionMenuListener.onClickTextName(font, regularFont);

        primaryTabView.setFontMenuFont(font);
        secondaryTabView.setFontMenuFont(font);
    }

    @Override
    public void onTextAlignChanged(MDBaseCaption.Alignment alignment) {
        captionMenuListener.onClickTextAlign(alignment);

        primaryTabView.setAlignMenuText(alignment);
        secondaryTabView.setAlignMenuText(alignment);
    }

    /**
     * Only the primary view gets the new font list.
     */
    public void updateMenuFontList(List<FontStyle> fontStyles) {
        primaryTabView.setFontMenuFontList(fontStyles);
    }
}

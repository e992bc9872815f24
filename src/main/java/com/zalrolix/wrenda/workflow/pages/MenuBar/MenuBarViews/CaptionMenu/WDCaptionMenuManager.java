/*
 * Coordinates two caption tab views: a primary one built with zero content height that shows only
 * the tab row, and a side one whose tabs open edit panels. Tab taps arrive in onItemMenuSelected,
 * which swaps between the two views and passes the index to an optional layout listener. Panel
 * edits arrive through the CaptionChangeListener methods, which forward them to the
 * CaptionEditCallback and mirror the new value into both views. show loads the caption's current
 * state from the callback into both views before presenting the primary one.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewAnimator;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionEditCallback;

public class WDCaptionMenuManager extends WDMenuViewBase implements WDCaptionMenuTabView.CaptionChangeListener, WDCaptionMenuTabView.MenuItemSelectListener {

    private LayoutChangeListener layoutChangeListener = null;
    Activity activity = null;
    WDCaptionMenuTabView sideTabView = null;
    WDCaptionMenuTabView primaryTabView = null;
    CaptionEditCallback editListener = null;
    /**
     * Read by show: when true, color, alignment and size are not loaded into the tab views.
     */
    boolean hideStyleOptions = false;
    public WDCaptionMenuManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDCaptionMenuManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The three flags pass in order to the tab view's limitSize, limitItems and hideStyleOptions
     * parameters, for both views. The manager itself starts GONE.
     */
    public WDCaptionMenuManager(final Activity activity, final int[] ids, final CaptionEditCallback editListener, boolean hideSize, boolean hideStyleOptions, boolean hideColor) {
        super(activity);
        this.activity = activity;


        this.editListener = editListener;
        this.hideStyleOptions = hideStyleOptions;
        final int contentHeight;
        // Both branches build the side view the same way; the tab view's own dp content height is
        // replaced by its orientation constant whenever this value is non-zero.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentHeight = WDCaptionMenuTabView.landscapeContentHeight;
            sideTabView = WDCaptionMenuTabView.createInstance(activity,ids, contentHeight, this,hideSize, hideStyleOptions, hideColor);
        } else {
            contentHeight = WDCaptionMenuTabView.portraitContentHeight;
            sideTabView = WDCaptionMenuTabView.createInstance(activity,ids, contentHeight, this,hideSize, hideStyleOptions, hideColor);
        }
        sideTabView.setOnMenuListener(this);


        // Zero content height leaves every item's top panel null, so this view shows only the tab
        // icons.
        primaryTabView = WDCaptionMenuTabView.createInstance(activity, ids, 0, this, hideSize, hideStyleOptions, hideColor);
        primaryTabView.setOnMenuListener(this);


        setVisibility(GONE);
    }

    public void setLayoutChangedListener(final LayoutChangeListener listener) {
        layoutChangeListener = listener;
    }

    @Override
    public void onItemMenuSelected(WDMenuViewBase view, int index) {
        // Index 0 is Done. From the primary view it commits through onClickText and returns to tab
        // 0; from the side view it dismisses that view, shows the primary one on a later
        // message-loop pass, resets its tab and commits.
        if (index == 0) { // "DONE"
            if (primaryTabView.isMenuViewPresented()) {
                editListener.onClickText();
                if (primaryTabView.getSelectedIndex() != 0) {
                    primaryTabView.setSelectedIndex(0);
                }
            } else if (sideTabView.isMenuViewPresented()){

                sideTabView.dissMiss(true);

                // when "DONE" is hit, the side tab view disappears and the primary tab view is shown
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        primaryTabView.show(activity, true);
                    }
                });

                if (primaryTabView.getSelectedIndex() != 0) {
                    primaryTabView.setSelectedIndex(0);
                }


                editListener.onClickText();
            }

            sideTabView.setVisibility(View.GONE);

        } else if (index == 1 || index == 2||index ==3||index ==4) {
            editListener.hideViewSoftKeyboard();
            if (primaryTabView.isMenuViewPresented()){

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        primaryTabView.dissMiss(true);

                        sideTabView.show(activity, true);

                    }
                }, 240);
                if (sideTabView.getSelectedIndex() != index) {
                    sideTabView.setSelectedIndex(index);
                }


            } else if (sideTabView.isMenuViewPresented()){
                if (sideTabView.getSelectedIndex() != index) {
                    sideTabView.setSelectedIndex(index);
                }
            }


        }

        // Notified for every index, including Done.
        if (layoutChangeListener != null) {
            layoutChangeListener.onLayoutChanged(index);
        }

        // FONT
        if (index == 1) {

            sideTabView.setFontMenuFont(editListener.getCaptionFont());
            primaryTabView.setFontMenuFont(editListener.getCaptionFont());

        }
    }

    /**
     * Dismisses the side view if open, selects tab 0 on the primary view, loads color (hex string
     * turned into a color int), alignment, font and size from the callback, then presents the
     * primary view with the caller's animation listener.
     */
    @Override
    public void show(final Activity activity, final boolean animated, final MenuViewAnimator.MenuAnimationListener listener) {
        // hide the side tab view
        if (sideTabView.isMenuViewPresented()) {
            sideTabView.dissMiss(true);
        }
        primaryTabView.setSelectedIndex(0);

        if(!hideStyleOptions)
        {
            sideTabView.setColorMenuColor(CommonUtils.colorWithHexString(editListener.getCaptionColor()));
            primaryTabView.setColorMenuColor(CommonUtils.colorWithHexString(editListener.getCaptionColor()));

            sideTabView.setAlignMenuText(editListener.getCaptionAlgin());
            primaryTabView.setAlignMenuText(editListener.getCaptionAlgin());
        }

        sideTabView.setFontMenuFont(editListener.getCaptionFont());
        primaryTabView.setFontMenuFont(editListener.getCaptionFont());
        if(!hideStyleOptions)
        {
            sideTabView.setSizeMenuSize(editListener.getCaptionSize());
            primaryTabView.setSizeMenuSize(editListener.getCaptionSize());
        }

        // show the primary tab view
        primaryTabView.show(activity, animated, listener);

    }

    @Override
    public void dissMiss(boolean animated, final MenuViewAnimator.MenuAnimationListener listener) {
        sideTabView.dissMiss(animated, listener);
        primaryTabView.dissMiss(animated, listener);
    }

    /**
     * Each change handler first forwards the value to the edit callback, then pushes it into both
     * tab views so the side and primary menus show the same state.
     */
    @Override
    public void onTextColorChanged(String colorHexString) {
        editListener.onClickTextColor(colorHexString);

        sideTabView.setColorMenuColor(CommonUtils.colorWithHexString(colorHexString));
        primaryTabView.setColorMenuColor(CommonUtils.colorWithHexString(colorHexString));
    }

    @Override
    public void onTextSizeChanged(WDCaption.FontSize fontSize) {
        editListener.onClickTextSize(fontSize);

        sideTabView.setSizeMenuSize(fontSize);
        primaryTabView.setSizeMenuSize(fontSize);
    }

    @Override
    public void onTextFontChanged(final FontInfo typefaceHolder, final FontInfo recentTypefaceHolder) {
        editListener.onClickTextName(typefaceHolder, recentTypefaceHolder);

        sideTabView.setFontMenuFont(typefaceHolder);
        primaryTabView.setFontMenuFont(typefaceHolder);
    }

    @Override
    public void onTextAlignChanged(WDCaption.Alignment align) {
        editListener.onClickTextAlign(align);

        sideTabView.setAlignMenuText(align);
        primaryTabView.setAlignMenuText(align);
    }

    /**
     * Receives the tab index after onItemMenuSelected has handled the view swap.
     */
    public interface LayoutChangeListener {
        void onLayoutChanged(int selectedIndex);
    }
}

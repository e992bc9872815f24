/*
 * Adds horizontal size-picker bars to a parent layout and drives them, picking the bar classes
 * from a mode number given to init: 1 builds a type bar plus one SizesViewBarNew, while 0, 2 and 3
 * build a pair of bars, one for square cart items and one for the rest. Each mode wires a listener
 * that forwards size taps to SelectSizeActivity and, when a scroll ends, snaps the bar onto the
 * nearest item separator. The mode is kept in a static field that getCurrentSizesBar and
 * setSizesBarsVisibility read, so init must run before either. updateFocusedSize restores focus to
 * the cart item's last chosen size, and release frees the bars the instance holds.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.PrintCart.CartItem;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.util.List;

/**
 * Holds one layout's bars; which fields are filled depends on the mode given to init, and the
 * others stay null.
 */
public class SizesViewBarManager {
    
    /**
     * Public and static, so every new manager overwrites them for every reader, not just for its
     * own bars.
     */
    public static Typeface robotoMediumTypeface, robotoRegularTypeface;
    /**
     * Static, so it is shared by all instances: a later init call with another mode changes what
     * getCurrentSizesBar and setSizesBarsVisibility do for an earlier manager too.
     */
    private static int sizeType = 0;
    /**
     * Filled in modes 0 and 2; in mode 2 they hold SizesViewBarC objects, which the assignment
     * shows are SizesViewBar subtypes. The first bar is the one shown for square items.
     */
    private SizesViewBar firstSizesBar, secondSizesBar;
    /**
     * Filled only in mode 3, with the same square/non-square split as the pair above.
     */
    private SizesViewBarD firstSizesBarD, secondSizesBarD;
    /**
     * Filled only in mode 1, alongside typeBar.
     */
    private SizesViewBarNew newSizesBar;
    private SizesTypeBar typeBar;
    
    /**
     * Loads both Roboto faces through the application's last instance, so that instance must exist
     * before a manager is built.
     */
    public SizesViewBarManager() {
        robotoMediumTypeface = FontHelper.getInstance().getTypeface(PurpleRainApp.getLastInstance(), FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
        robotoRegularTypeface = FontHelper.getInstance().getTypeface(PurpleRainApp.getLastInstance(), FontHelper.FONT_TYPE.ROBOTO_REGULAR);
    }

    /**
     * Builds the views for mode _sizeType and adds them to parent in a fixed order; a mode other
     * than 0 to 3 stores the value but adds nothing, leaving every bar field null.
     */
    public void init(SelectSizeActivity activity, LinearLayout parent, int _sizeType){
        sizeType = _sizeType;
        // Mode 1: a type selector above a single size bar, where choosing a type animates the size
        // bar and then refreshes it.
        if (sizeType == 1){
            SizesViewBar.SizeViewListener listener = new SizesViewBar.SizeViewListener() {
                
                @Override
                public void onSizeViewClick(String sizeName) {
                    activity.onClickSizeTabItem(sizeName);
                }
                
                @Override
                public void onArrowAnimatorEnd(int displayFirstIndex, int sizeType) {
                    // newSizesBar is a field read when this runs, so a callback fired before it is
                    // assigned further down would see null. The type is applied before refocusing
                    // so focus is found in the new type's size list.
                    newSizesBar.setType(sizeType);
                    updateFocusedSize(activity, sizeType);
                    newSizesBar.updateTabTitle(activity.getCartItem(activity.getCurrentItem()));
                    // Returns the scroll to the left edge after the type switch.
                    newSizesBar.scrollView.smoothScrollTo(0, 0);
                }
    
                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar target, final int x) {
                    // In fixed-step mode the bar snaps to item boundaries, with wider windows for
                    // easel items; otherwise it just snaps to the closest separator.
                    if (SizesViewBar.fixedStepMode) {
                        // the scroll ended after an arrow click: only reset the flag
                        if (target.scrollingFlag == true) {
                            Logger.debug("test", "isArrowClick");
                            target.scrollingFlag = false;
                            return;
                        }

                        Logger.debug("test", "x: " + x);
                        // Takes the first separator that qualifies, then breaks, so at most one
                        // snap is posted per scroll end.
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            // for Easel Items:: the width should be increased.
                            int adjustitemwidth = target.itemWidth;
                            // Easel items occupy two widths, so their snap window doubles: with
                            // itemWidth 100 the half-window grows from 50 to 100 pixels.
                            if (target.IsEaselItem(i)) {
                                adjustitemwidth = target.itemWidth * 2;
                            }

                            // Because && binds tighter than ||, x == 0 matches on its own, so a
                            // scroll ending at the start always snaps to separator 0. Otherwise
                            // the separator must be within half the adjusted width but not exactly
                            // at x: with itemWidth 100, an easel left edge at 280 and x 350, the
                            // distance 70 is within 100 and it matches.
                            if (Math.abs(target.separatorViews[i].getLeft() - x) <= adjustitemwidth / 2 && target.separatorViews[i].getLeft() != x || x == 0) {
                                Logger.debug("test", "2---position = " + i + ", firstEaselIndex = " + target.getFirstEaselIndex());
                                final int position = i;
                                    
                                // The snap is posted with runOnUiThread so the scroll and arrow
                                // updates run on the UI thread whatever thread reported the scroll
                                // end.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A non-negative return replaces the found position with
                                        // another index; a negative one keeps the found position.
                                        int newposition = target.IsBigItemInEndofScreen(position);
                                        Logger.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            // left + right - left reduces to the separator's right
                                            // edge, so this branch scrolls to where that separator
                                            // ends rather than where it starts.
                                            int xposition = target.separatorViews[newposition].getLeft() + target.separatorViews[newposition].getRight() - target.separatorViews[newposition].getLeft();
                                            target.setcurItemIndex(newposition);
                                            target.scrollView.smoothScrollTo(xposition, 0);
                                            target.adjustArrowButtonStates(newposition);
                                        } else {
                                            // The current index is updated before scrolling so the
                                            // arrow states set next match the item being scrolled
                                            // to.
                                            target.setcurItemIndex(position);
                                            target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                            target.adjustArrowButtonStates(position);
                                        }
                                        
                                    }
                                    
                                });

                                // Stops the search once a snap is posted; without it later
                                // separators in range could post competing scrolls.
                                break;
                            }
                        }
                    } else {
                        // Free mode only scrolls and updates the arrows; it leaves the bar's
                        // current item index unchanged.
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            // Half of itemWidth on either side: with itemWidth 120, a separator at
                            // 300 catches any x from 240 to 360.
                            if (Math.abs(target.separatorViews[i].getLeft() - x) <= target.itemWidth / 2) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                        target.adjustArrowButtonStates(position);
                                    }
                                    
                                });
                                break;
                            }
                        }
                    }
                }
            };
            
            // The type bar reports both a position and a type; the position is passed to the size
            // bar's arrow animation.
            SizesTypeBar.OnTypeViewClickListener typeBarListener = new SizesTypeBar.OnTypeViewClickListener() {
                
                @Override
                public void onTypeViewClick(int position, int type) {
                    newSizesBar.arrowAnimator(position, type);
                    // Type 2 additionally opens the easel help overlay, after the animation has
                    // been started.
                    if (type == 2) {
                        activity.showEaselHelpOverlayDialog();
                    }
                }
            };
            
            // The type bar must exist before the size bar, whose constructor is given its current
            // group type.
            typeBar = new SizesTypeBar(activity,  typeBarListener);
            parent.addView(typeBar);
            
            // With no cart item at the current index the bar is built as non-square.
            CartItem item = activity.getCartItem(activity.getCurrentItem());
            boolean isSquareSize = false;
            if (item != null) {
                isSquareSize = item.isSquare();
            }

            
            newSizesBar = new SizesViewBarNew(activity, listener, isSquareSize, typeBar.getGroupType());
            parent.addView(newSizesBar);
            
            // In mode 1 this call changes no visibility, because setSizesBarsVisibility only acts
            // for modes 0, 2 and 3.
            setSizesBarsVisibility(activity, 0);
        } else if (sizeType == 0){
            // Set listener
            SizesViewBar.SizeViewListener listener = new SizesViewBar.SizeViewListener() {

                @Override
                public void onSizeViewClick(String sizeName) {
                    activity.onClickSizeTabItem(sizeName);
                }

                // Modes 0, 2 and 3 have no type bar, so the arrow-animation end needs no work
                // here.
                @Override
                public void onArrowAnimatorEnd(int displayFirstIndex, int sizeType) {

                }

                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar target, final int x) {
                    if (SizesViewBar.fixedStepMode) {
                        // the scroll ended after an arrow click: only reset the flag
                        if (target.scrollingFlag == true) {
                            Logger.debug("test", "isArrowClick");
                            target.scrollingFlag = false;
                            return;
                        }

                        Logger.debug("test", "x: " + x);
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            // for Easel Items:: the width should be increased.
                            int adjustitemwidth = target.itemWidth;
                            if (target.IsEaselItem(i)) {
                                adjustitemwidth = target.itemWidth * 2;
                            }

                            // Unlike mode 1, a separator must be more than 5 pixels from x, so a
                            // bar already within 5 pixels of an edge is not nudged again. x == 0
                            // still matches regardless, by operator precedence.
                            if ((Math.abs(target.separatorViews[i].getLeft() - x) <= adjustitemwidth / 2) && (Math.abs(target.separatorViews[i].getLeft() - x) > 5) || x == 0) {
                                Logger.debug("test", "2---position = " + i + ", firstEaselIndex = " + target.getFirstEaselIndex());
                                final int position = i;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int newposition = target.IsBigItemInEndofScreen(position);
                                        Logger.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            int xposition = target.separatorViews[newposition].getLeft() + target.separatorViews[newposition].getRight() - target.separatorViews[newposition].getLeft();
                                            target.setcurItemIndex(newposition);
                                            target.scrollView.smoothScrollTo(xposition, 0);
                                            target.adjustArrowButtonStates(newposition);
                                        } else {
                                            target.setcurItemIndex(position);
                                            target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                            target.adjustArrowButtonStates(position);
                                        }

                                    }

                                });

                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            // Free mode here also skips separators 5 pixels or fewer from x, so
                            // nothing is posted when the bar already sits almost on an edge.
                            if ((Math.abs(target.separatorViews[i].getLeft() - x) <= target.itemWidth / 2) && (Math.abs(target.separatorViews[i].getLeft() - x) > 5)) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                        target.adjustArrowButtonStates(position);
                                    }

                                });
                                break;
                            }
                        }
                    }
                }
            };
            
            // The boolean marks the square variant; both bars share one listener, which acts on
            // whichever bar reports through its target argument.
            firstSizesBar = new SizesViewBar(activity, listener, true);
            parent.addView(firstSizesBar);
            
            // Both bars are added to parent; only visibility decides which one the user sees.
            secondSizesBar = new SizesViewBar(activity, listener, false);
            parent.addView(secondSizesBar);
            
            // Index 0 picks the initial bar from the first cart item rather than from the
            // activity's current item.
            setSizesBarsVisibility(activity, 0);
        } else if (sizeType == 3) {
            // Set listener
            SizesViewBar.SizeViewListener listener = new SizesViewBar.SizeViewListener() {
                
                @Override
                public void onSizeViewClick(String sizeName) {
                    activity.onClickSizeTabItem(sizeName);
                }
                
                @Override
                public void onArrowAnimatorEnd(int displayFirstIndex, int sizeType) {
                    
                }
                
                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar target, final int x) {
                    if (SizesViewBar.fixedStepMode) {
                        // the scroll ended after an arrow click: only reset the flag
                        if (target.scrollingFlag == true) {
                            Logger.debug("test", "isArrowClick");
                            target.scrollingFlag = false;
                            return;
                        }

                        Logger.debug("test", "x: " + x);
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            // for Easel Items:: the width should be increased.
                            int adjustitemwidth = target.itemWidth;
                            if (target.IsEaselItem(i)) {
                                adjustitemwidth = target.itemWidth * 2;
                            }

                            if ((Math.abs(target.separatorViews[i].getLeft() - x) <= adjustitemwidth / 2) && (Math.abs(target.separatorViews[i].getLeft() - x) > 5) || x == 0) {
                                Logger.debug("test", "2---position = " + i + ", firstEaselIndex = " + target.getFirstEaselIndex());
                                final int position = i;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int newposition = target.IsBigItemInEndofScreen(position);
                                        Logger.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            int xposition = target.separatorViews[newposition].getLeft() + target.separatorViews[newposition].getRight() - target.separatorViews[newposition].getLeft();
                                            target.setcurItemIndex(newposition);
                                            target.scrollView.smoothScrollTo(xposition, 0);
                                            target.adjustArrowButtonStates(newposition);
                                        } else {
                                            target.setcurItemIndex(position);
                                            target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                            target.adjustArrowButtonStates(position);
                                        }

                                    }

                                });

                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            if ((Math.abs(target.separatorViews[i].getLeft() - x) <= target.itemWidth / 2) && (Math.abs(target.separatorViews[i].getLeft() - x) > 5)) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                        target.adjustArrowButtonStates(position);
                                    }

                                });
                                break;
                            }
                        }
                    }
                }
            };

            // Mode 3 repeats mode 0's snapping rules but with SizesViewBarD bars held in their own
            // fields.
            firstSizesBarD = new SizesViewBarD(activity, listener, true);
            parent.addView(firstSizesBarD);

            secondSizesBarD = new SizesViewBarD(activity, listener, false);
            parent.addView(secondSizesBarD);

            setSizesBarsVisibility(activity, 0);
        } else if (sizeType == 2){
            // Set listener
            SizesViewBar.SizeViewListener listener = new SizesViewBar.SizeViewListener() {
                
                @Override
                public void onSizeViewClick(String sizeName) {
                    activity.onClickSizeTabItem(sizeName);
                }
                
                @Override
                public void onArrowAnimatorEnd(int displayFirstIndex, int sizeType) {
                    
                }
                
                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar target, final int x) {
                    if (SizesViewBar.fixedStepMode) {
                        // the scroll ended after an arrow click: only reset the flag
                        if (target.scrollingFlag == true) {
                            Logger.debug("test", "isArrowClick");
                            target.scrollingFlag = false;
                            return;
                        }
                        
                        Logger.debug("test", "x: " + x);
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            // for Easel Items:: the width should be increased.
                            int adjustitemwidth = target.itemWidth;
                            if (target.IsEaselItem(i)) {
                                adjustitemwidth = target.itemWidth * 2;
                            }
                            
                            // Index of the first separator among the items that fit on the last
                            // screen. With 10 separators and 3.5 sizes per screen, ceil gives 4
                            // and the index is 10 - 1 - 4 = 5.
                            int firstVisibleIndex = (int) (target.separatorViews.length - 1 - Math.ceil(target.getsizeCountInOneScreen()));
                            Logger.debug("SizesViewBarManager", "onEndSizesViewEndScroll: firstVisibleIndex = " + firstVisibleIndex);
                            int r = 0;
                            // Separators at or left of x are measured by their right edge, the
                            // rest by their left edge, so the offset always runs from the nearer
                            // edge.
                            if(target.separatorViews[i].getLeft() - x <= 0){
                                r = target.separatorViews[i].getRight();
                            }else{
                                r = target.separatorViews[i].getLeft();
                            }
                            // Positive means the measured edge lies right of x, negative means x
                            // has passed it.
                            int alastoffset = r - x;
                            // Before firstVisibleIndex the usual half-window rule applies (with x
                            // == 0 matching only there); at firstVisibleIndex the edge must lie
                            // right of x by at most half the adjusted width; separators past it
                            // never match this test.
                            if ((((Math.abs(alastoffset) <= adjustitemwidth / 2) && target.separatorViews[i].getLeft() != x) || x == 0) && i < firstVisibleIndex
                                    || (i == firstVisibleIndex && (alastoffset > 0 && alastoffset <= adjustitemwidth/2))) {
                                Logger.debug("test", "onEndSizesViewEndScroll 2---position = " + i + ", firstEaselIndex = " + target.getFirstEaselIndex());
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int newposition = target.IsBigItemInEndofScreen(position);
                                        Logger.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            int xposition = target.separatorViews[newposition].getLeft() + target.separatorViews[newposition].getRight() - target.separatorViews[newposition].getLeft();
                                            target.setcurItemIndex(newposition);
                                            target.scrollView.smoothScrollTo(xposition, 0);
                                            target.adjustArrowButtonStates(newposition);
                                        } else {
                                            target.setcurItemIndex(position);
                                            target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                            target.adjustArrowButtonStates(position);
                                        }
                
                                    }
                
                                });
                                
                                break;
                            }
                            // Fallback when x has run past the edge: only the separator at
                            // firstVisibleIndex is handled here, and only when the overshoot
                            // exceeds that separator's own width.
                            if (alastoffset < 0){
                                int absoffset = Math.abs(alastoffset);
                                // This path scrolls directly rather than through runOnUiThread, so
                                // it runs on whatever thread delivered the callback.
                                if (absoffset > target.separatorViews[i].getWidth() && i == firstVisibleIndex){
                                    target.setcurItemIndex(i);
                                    // A small overshoot snaps back to the left edge, a larger one
                                    // to the item's middle: with adjusted width 120 the threshold
                                    // is 40, so an overshoot of 50 scrolls to left + 60.
                                    if (absoffset < adjustitemwidth / 3.0F)
                                        target.scrollView.smoothScrollTo(target.separatorViews[i].getLeft(), 0);
                                    else
                                        target.scrollView.smoothScrollTo((int) (target.separatorViews[i].getLeft() + adjustitemwidth / 2.0F), 0);
                                    target.adjustArrowButtonStates(i);
                                    // Returns instead of breaking, ending the search once this
                                    // fallback has scrolled.
                                    return;
                                }
                            }
                            
                        }
                    } else {
                        // Free mode in this layout has no 5-pixel guard, unlike modes 0 and 3.
                        for (int i = 0; i < target.separatorViews.length; i++) {
                            if (Math.abs(target.separatorViews[i].getLeft() - x) <= target.itemWidth / 2) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        target.scrollView.smoothScrollTo(target.separatorViews[position].getLeft(), 0);
                                        target.adjustArrowButtonStates(position);
                                    }
                                    
                                });
                                break;
                            }
                        }
                    }
                }
            };
            // The square bar goes into firstSizesBar as in mode 0, so the mode-0 branches of the
            // other methods read the same fields.
            firstSizesBar = new SizesViewBarC(activity, listener, true);
            parent.addView(firstSizesBar);
            
            secondSizesBar = new SizesViewBarC(activity, listener, false);
            parent.addView(secondSizesBar);
            
            setSizesBarsVisibility(activity, 0);
        }
    }
    
    /**
     * Picks by visibility, so it returns the second bar whenever the first is not VISIBLE; modes
     * other than 0, 2 and 3 get newSizesBar, which is null unless mode 1 ran.
     */
    public SizesViewBar getCurrentSizesBar() {
        if(sizeType == 0){
            if (firstSizesBar.getVisibility() == View.VISIBLE) {
                return firstSizesBar;
            } else {
                return secondSizesBar;
            }
        } else if (sizeType == 2) {
            if (firstSizesBar.getVisibility() == View.VISIBLE) {
                return firstSizesBar;
            } else {
                return secondSizesBar;
            }
        } else if (sizeType == 3) {
            // The D bars are returned through the SizesViewBar type, which compiles only because
            // SizesViewBarD is a subtype.
            if (firstSizesBarD.getVisibility() == View.VISIBLE) {
                return firstSizesBarD;
            } else {
                return secondSizesBarD;
            }
        }
        else{
            return newSizesBar;
        }
    }
    
    /**
     * Shows exactly one bar of the pair for the item at curIndex: the first for a square item, the
     * second for a non-square or missing one. Mode 1 falls through every branch unchanged.
     */
    public void setSizesBarsVisibility(SelectSizeActivity activity, int curIndex) {
        if (sizeType == 0) {
            CartItem item = activity.getCartItem(curIndex);
            if (item != null && item.isSquare()) {
                // The stored upgrade flag decides whether the square bar starts at item 1 or item
                // 0; an absent flag counts as false.
                if (SecurePreferenceManager.instance().getBoolean(PrintCart.KEY_SQUARE_NEED_UPGRADE, false)) {
                    firstSizesBar.initialState = 1;
                } else {
                    firstSizesBar.initialState = 0;
                }

                // initialState is set before the bar is shown so later focus calls that read it
                // see the value for this item.
                firstSizesBar.setVisibility(View.VISIBLE);
                secondSizesBar.setVisibility(View.GONE);
            } else {
                
                firstSizesBar.setVisibility(View.GONE);
                secondSizesBar.setVisibility(View.VISIBLE);
            }
        }
        // Written as a separate if, but mode 0 never matches it or the mode 2 branch below, so one
        // branch at most runs.
        if (sizeType == 3) {
            CartItem item = activity.getCartItem(curIndex);
            if (item != null && item.isSquare()) {
                if (SecurePreferenceManager.instance().getBoolean(PrintCart.KEY_SQUARE_NEED_UPGRADE, false)) {
                    firstSizesBarD.initialState = 1;
                } else {
                    firstSizesBarD.initialState = 0;
                }

                firstSizesBarD.setVisibility(View.VISIBLE);
                secondSizesBarD.setVisibility(View.GONE);
            } else {

                firstSizesBarD.setVisibility(View.GONE);
                secondSizesBarD.setVisibility(View.VISIBLE);
            }
        } else if (sizeType == 2) {
            // Mode 2 mirrors mode 0 on the same two fields.
            CartItem item = activity.getCartItem(curIndex);
            if (item != null && item.isSquare()) {
                if (SecurePreferenceManager.instance().getBoolean(PrintCart.KEY_SQUARE_NEED_UPGRADE, false)) {
                    firstSizesBar.initialState = 1;
                } else {
                    firstSizesBar.initialState = 0;
                }
                
                firstSizesBar.setVisibility(View.VISIBLE);
                secondSizesBar.setVisibility(View.GONE);
            } else {
                
                firstSizesBar.setVisibility(View.GONE);
                secondSizesBar.setVisibility(View.VISIBLE);
            }
        }
    }

    
    /**
     * Focuses the bar on the cart item's last selected size, or on the bar's initial item when
     * there is no valid item or no saved size.
     */
    private void updateFocusedSize(SelectSizeActivity activity, int sizeType) {
        int currentActiveCartItem = activity.getCurrentItem();
        
        List<CartItem>items = PrintCart.getInstance().getItems();
        // Checks the index against the cart count before reading, so a -1 or out-of-range current
        // item takes the fallback branch instead of throwing.
        if (currentActiveCartItem > -1 && currentActiveCartItem < PrintCart.getInstance().getCount() && items.get(currentActiveCartItem).getLastSelectSize() != null) {
            String selectedSize = items.get(currentActiveCartItem).getLastSelectSize();
            
            // ends at the list size when the size is not found
            int focusIndex;
            // Compares with equals, so the first entry matching the saved size wins; if none
            // matches, focusIndex ends equal to the list size.
            for (focusIndex = 0; focusIndex < getCurrentSizesBar().sizeTypes.size(); focusIndex++) {
                if (getCurrentSizesBar().sizeTypes.get(focusIndex).equals(selectedSize)) {
                    break;
                }
            }
            
            SizesViewBar bar = getCurrentSizesBar();
            // Both matched cases pass initialState, which there equals focusIndex, so index 0 with
            // state 0 and index 1 with state 1 focus the same item either way.
            if ((focusIndex == 0 && bar.initialState == 0) || (focusIndex == 1 && bar.initialState == 1)) {
                bar.setSizeViewFocus(bar.initialState);
            } else {
                bar.setSizeViewFocus(focusIndex);
            }
        } else {
            // getCurrentSizesBar follows visibility, so in paired modes setSizesBarsVisibility
            // should run first for focus to land on the shown bar.
            SizesViewBar bar = getCurrentSizesBar();
            bar.setSizeViewFocus(bar.initialState);
        }
    }
    
    /**
     * Null checks let this run in any mode: fields a mode never filled are skipped, so calling it
     * before init or twice does not reach a null bar.
     */
    public void release(){
        if (firstSizesBar != null) {
            firstSizesBar.release();
        }
        if (secondSizesBar != null) {
            secondSizesBar.release();
        }
        if (newSizesBar != null) {
            newSizesBar.release();
        }
    }
}

/*
 * Measures the soft keyboard height using an invisible popup window. The popup has zero width and
 * full height, and it is set to resize with the input method. A global layout listener on its
 * content compares the popup's height with the activity content height and passes the difference
 * to the registered observer. start shows the popup, or defers it until the anchor is attached,
 * and close hides it and drops the observer.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrendait.R;

public class KeyboardHeightPopup extends PopupWindow {

    private View contentView;
    private Activity activity;

    private KeyboardHeightObserver heightObserver;
    private boolean shouldShow = false;
    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;
    private View anchorView;

    public KeyboardHeightPopup(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwindow, null, false);
        setContentView(contentView);
        // ADJUST_RESIZE makes the popup window shrink when the keyboard opens. The height lost by
        // the popup is what refreshKeyboardHeight measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        anchorView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering or blocking anything, while full height lets it
        // track the keyboard's top edge.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // Runs after every layout of the popup content, which includes the resize caused by the
        // keyboard opening or closing.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView != null) {
                    refreshKeyboardHeight();
                }
            }
        });

        if (anchorView != null) {
            anchorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // If start ran before the anchor had a window token, shouldShow is still true,
                    // and the popup is shown here once the anchor attaches. After close has run,
                    // shouldShow is false and the popup stays hidden.
                    if (shouldShow && !isShowing() && anchorView.getWindowToken() != null) {
                        // A background drawable is set before each show. The color 0 is fully
                        // transparent.
                        setBackgroundDrawable(new ColorDrawable(0));
                        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
                    }
                }
                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
        }

    }

    /**
     * Shows the popup now if the anchor already has a window token. Otherwise it leaves shouldShow
     * set so the attach listener shows it later.
     */
    public void start() {
        shouldShow = true;
        if (!isShowing() && anchorView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Clears shouldShow first so that a later attach of the anchor does not show the popup again.
     */
    public void close() {
        shouldShow = false;
        this.heightObserver = null;
        this.dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.heightObserver = observer;
    }

    private void refreshKeyboardHeight() {
        // This lookup is the activity's content view, not the popup's own field of the same name,
        // which is read below as this.contentView.
        View contentView = activity.findViewById(android.R.id.content);
        int screenHeight = contentView.getMeasuredHeight();
        if (!AppUtils.isScreenLandscape(activity)) {
            // In portrait the status bar height is subtracted before comparing. For example,
            // content 2000 minus status 80 gives 1920; if the popup measures 1100, the keyboard
            // height is 820.
            screenHeight -= CommonUtils.getStatusHeight(activity);
        }
        int popupHeight = this.contentView.getMeasuredHeight();
        int height = screenHeight - popupHeight;
        // When the popup is as tall as the real screen, no keyboard is taking space, so the height
        // is forced to 0.
        if (popupHeight == AppUtils.getRealScreenSize().height) {
            height = 0;
        }

        int orientation = currentOrientation();
        // A zero height is reported without overwriting the stored per-orientation height, so each
        // field keeps the last non-zero height seen in that orientation.
        if (height == 0) {
            notifyKeyboardHeightChanged(0, orientation);
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitKeyboardHeight = height;
            notifyKeyboardHeightChanged(portraitKeyboardHeight, orientation);
        } else {
            landscapeKeyboardHeight = height;
            notifyKeyboardHeightChanged(landscapeKeyboardHeight, orientation);
        }
    }

    private int currentOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void notifyKeyboardHeightChanged(int height, int orientation) {
        if (heightObserver != null) {
            heightObserver.onKeyboardHeightChanged(height, orientation);
        }
    }

}

/*
 * Lays out its children vertically and applies its stored top margin to its own layout params each
 * time it is attached to a window, then asks for a new layout. The style defaults to EASEL and the
 * margin to 0.
 */
package com.zalrolix.fplib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LiveBannerView extends LinearLayout {

    public enum BannerStyle {
        PUZZLE, EASEL, ANIMATION
    }
    private double topMargin = 0;
    private BannerStyle style = BannerStyle.EASEL;

    public LiveBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams)this.getLayoutParams();
            // The cast truncates toward zero, so 12.7 becomes 12. The cast to MarginLayoutParams
            // throws, caught below, if the parent supplied plain LayoutParams or none.
            params.topMargin = (int)topMargin;

            // Changing the params object in place does not relayout the view on its own, so a new
            // layout is requested here.
            this.requestLayout();
            this.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}

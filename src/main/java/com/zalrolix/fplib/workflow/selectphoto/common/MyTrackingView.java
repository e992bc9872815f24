/*
 * Mirrors the thumb's slide animations in a companion view driven by MyImageView. show arms the
 * 0.65 offset, fadeIn and fadeOut slide the view by ration times its own width over 150ms, and
 * hide snaps it aside only when armed. hidden decides whether fadeIn or fadeOut acts, and
 * expandHandle and collapseHandle keep rectF in step with the slide.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.LibManager;

public class MyTrackingView extends View {

    boolean expanded = false;
    boolean bShow = false;
    boolean hidden = true; // this keeps track of current state

    RectF rectF;
    float ration = 1;
    Context context;

    public MyTrackingView(Context context) {
        super(context);
        this.context = context;
    }

    public MyTrackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Acts only while shown. expandHandle follows after a fifth of the 150ms, which is 30ms.
     */
    public void fadeOut( ) {
        if (!hidden) {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, getHideRatio(), Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

            // so the view doesn't jump back to its original state
            anim.setDuration(150);
            anim.setFillAfter(true);
            hidden = true;
            startAnimation(anim);
            postDelayed(new Runnable() {
                @Override
                public void run() { expandHandle(); };
            }, (anim.getDuration() / 5));
        }
    }

    /**
     * Runs unconditionally and jumps in 1ms from 65% of the parent width to a full own-width
     * shift. The delay 1/5 is 0 in long division.
     */
    public void hideOut( ) {
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.65f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

        // so the view doesn't jump back to its original state
        anim.setDuration(1);
        anim.setFillAfter(true);
        hidden = true;
        startAnimation(anim);
        postDelayed(new Runnable() {
            @Override
            public void run() { expandHandle(); };
        }, (anim.getDuration() / 5));
    }

    private float getHideRatio() {
        return ration;
    }

    public void fadeIn( ) {
        if (hidden) {
            hidden = false;
            TranslateAnimation anim = new TranslateAnimation( Animation.RELATIVE_TO_SELF, getHideRatio(), Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            anim.setDuration(150);
            anim.setFillAfter(true);
            startAnimation(anim);
            collapseHandle();
        }
    }

    /**
     * Acts only after show has set ration to 0.65; it sets ration back to 1 for later fadeIn and
     * fadeOut calls.
     */
    public void hide( ) {
        if (ration == 0.65f) {
            ration = 1;
            hidden=false;
            hideOut();
        }
    }

    public void show( ) {
        ration =0.65f;
    }

    public void collapseHandle() {
        expanded = true;
        rectF = new RectF(new Rect(getRight(), getTop(), getRight(), getBottom()));
        invalidate();
    }

    public void expandHandle() {
        // Once bShow is set, makeRect measures from the view's left edge instead of returning the
        // zero-width rect.
        bShow = true;
        expanded = false;
        rectF = makeRect();
        invalidate();
    }
    /**
     * In parent coordinates the rect runs from 4dp left to 6dp right of the left edge, 10dp wide.
     * Before the first expandHandle it has zero width at x 0.
     */
    private RectF makeRect() {
        if (bShow) {
            return new RectF(new Rect(getLeft() - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 4),
                    getTop(),
                    getLeft() + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 6), getBottom()));
        }
        return new RectF(new Rect(0, getTop(),0,getBottom()));
    }

}

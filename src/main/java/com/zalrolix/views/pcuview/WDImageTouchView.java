/*
 * An ImageTouchView that carries its DynamicPhoto, PhotoSlot and slot name. It also builds an
 * animator that moves the displayed image by the transform separating one MDPhotoEditHelper's
 * matrix from a target matrix. The target is either the mask helper's current matrix or the view's
 * own image matrix. The inherited animating flag is true while that animator runs and is reported
 * by isInMovingAnimation.
 */
package com.zalrolix.views.pcuview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.views.ImageTouchView;

public class WDImageTouchView extends ImageTouchView {
    private DynamicPhoto photo;
    private PhotoSlot photoSlot;
    private String slotName = null;

    public WDImageTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WDImageTouchView(Context context) {
        super(context);
    }

    public WDImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhoto(DynamicPhoto photo) {
        this.photo = photo;
    }

    public void setPhotoSlot(PhotoSlot photoSlot) {
        this.photoSlot = photoSlot;
    }

    public DynamicPhoto getPhoto() {
        return photo;
    }

    public PhotoSlot getPhotoSlot() {
        return photoSlot;
    }

    public boolean isInMovingAnimation() {
        return animating;
    }

    public Animator getAnimatorToMaskHelper(MDPhotoEditHelper sourceHelper, boolean isUpdateMask) {
        final Matrix fromMatrix;
        final Matrix toMatrix;
        final WDImageTouchView self = this;
        final PointF center;
        final float scale;
        final float dx, dy;

        // Returns null when either helper is missing. The caller must start the returned animator.
        if (sourceHelper == null || maskHelper == null) {
            return null;
        }

        fromMatrix = sourceHelper.getMatrix(sourceHelper.getCurrentMeta());
        if (isUpdateMask) {
            MDPhotoEditHelper.MDImageMeta meta = maskHelper.getCurrentMeta();
            toMatrix = maskHelper.getMatrix(meta);
        } else {
            toMatrix = getImageMatrix();
        }

        final Matrix toFrameMatrix = new Matrix(toMatrix);
        int w = getWidth();
        int h = getHeight();
        // When updating the mask, the frame size comes from the mask helper rather than the view.
        // Its centre is the pivot for scaling.
        if (isUpdateMask) {
            w = (int) maskHelper.getFrameSize().getWidth();
            h = (int) maskHelper.getFrameSize().getHeight();
        }
        center = new PointF(w / 2f, h / 2f);

        // _res is fromMatrix followed by the inverse of the target, which is the transform from
        // the target placement to the source placement.
        final Matrix _inv = new Matrix();
        final Matrix _res = new Matrix(fromMatrix);
        toFrameMatrix.invert(_inv);
        _res.preConcat(_inv);

        // The scale is the length of the mapped unit x-vector; rotation does not change that
        // length. If (0,0) and (1,0) map to (5,5) and (7,5), the scale is 2. The (0,1) point is
        // mapped but not used.
        float[] v = new float[]{0, 0, 1, 0, 0, 1};
        float[] v2 = new float[6];
        _res.mapPoints(v2, v);
        scale = (float) (Math.sqrt((v2[2] - v2[0]) * (v2[2] - v2[0]) + (v2[3] - v2[1]) * (v2[3] - v2[1])) /
                Math.sqrt((v[2] - v[0]) * (v[2] - v[0]) + (v[3] - v[1]) * (v[3] - v[1])));

        // The offset is how far _res moves the frame centre; mapping (200, 150) to (230, 140)
        // gives dx 30 and dy −10.
        float[] mappedCenter = new float[]{center.x, center.y};
        _res.mapPoints(mappedCenter);
        dx = mappedCenter[0] - center.x;
        dy = mappedCenter[1] - center.y;

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float dxp = dx * fraction;
                float dyp = dy * fraction;

                Matrix mx = new Matrix();
                // At a given fraction the matrix translates by that fraction of the offset, then scales by
                // 1+fraction*(scale-1) around the moved centre, applied on top of toFrameMatrix; at fraction=0
                // it equals the target.
                mx.postTranslate(dxp, dyp); // move
                mx.postScale((scale - 1) * fraction + 1, fraction * (scale - 1) + 1, center.x + dxp, center.y + dyp);
                mx.preConcat(toFrameMatrix);
                // ImageView applies the image matrix only with ScaleType.MATRIX, so it is set on
                // every frame.
                setScaleType(ImageView.ScaleType.MATRIX);
                self.setImageMatrix(mx);

                float[] p = new float[]{0, 0};
                mx.mapPoints(p);
                Log.d("adjust-top", p[0] + "," + p[1]);

                setScaleType(ImageView.ScaleType.MATRIX);
            }
        });
        // Sets animating on start so that isInMovingAnimation reports true while frames are being
        // applied.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            // animating is cleared when the animation ends.
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
        return anim;
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    /**
     * Clears only the touch listener; other state is kept.
     */
    public void removeTouchSupport() {
        setOnTouchListener(null);
    }
}

/*
 * Renders a view into a new ARGB_8888 bitmap of its measured size by drawing the view onto a
 * canvas backed by that bitmap.
 */
package com.zalrolix.fplib.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws what a laid-out view shows into a bitmap.
 */
public class ViewSnapshot {

    /**
     * A bitmap of the view's measured size holding its drawing, or null while the view has no
     * size yet.
     */
    public static Bitmap getSnapshotOfView(View view) {
        // createBitmap rejects a zero width or height, so a view that has not been measured gets
        // null instead of an exception.
        if (view == null || view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            return null;
        }
        // A new bitmap is made on every call at four bytes per pixel, so a 1080 by 1920 view takes
        // about 8.3 million bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}

/*
 * Image view that scales its drawable to cover the whole frame and pins it to the top. The image
 * matrix is recomputed each time the frame is set.
 */
package com.zalrolix.wrenda.workflow.pages.welcome;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import pl.droidsonroids.gif.GifImageView;

public class TopCropImageView extends GifImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Matrix mode is required so the matrix built in setFrame takes effect.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        // Without a drawable there is nothing to scale, so the default framing applies.
        if (this.getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }

        float frameWidth = r - l;
        float frameHeight = b - t;
        float originalImageWidth = this.getDrawable().getIntrinsicWidth();
        float originalImageHeight = this.getDrawable().getIntrinsicHeight();

        Logger.i("TopCropImageView","frameHeight " +frameHeight +"  originalImageHeight " + originalImageHeight);

        // Get matrix
        Matrix matrix = getImageMatrix();

        // Scale so the image covers the whole frame
        float frameWidth2ImageWidth = frameWidth / originalImageWidth;
        float frameHeight2ImageHeight = frameHeight / originalImageHeight;
        // The larger ratio makes the image cover both dimensions; for example, a 100x200 frame on
        // a 50x50 image gives ratios 2 and 4, so the scale is 4 and the image becomes 200x200.
        float normFactor = Math.max(frameWidth2ImageWidth, frameHeight2ImageHeight);
        float scaleX = normFactor;
        float scaleY = normFactor;
        matrix.setScale(scaleX, scaleY, 0, 0);

        // Top crop, centered horizontally
        float deltaX = (frameWidth - originalImageWidth * scaleX) / 2.0f;
        float deltaY = 0.0f;
        matrix.postTranslate(deltaX, deltaY);

        // Update matrix
        setImageMatrix(matrix);
        return super.setFrame(l, t, r, b);
    }
}

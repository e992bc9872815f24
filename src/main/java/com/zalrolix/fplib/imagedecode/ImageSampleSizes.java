/*
 * Picks BitmapFactory sample sizes so a decoded image suits a target view size and stays within a
 * maximum bitmap edge. That maximum is read once from the GL texture limit, floored at 4096, and
 * the target-based result is then raised further until it fits.
 */
package com.zalrolix.fplib.imagedecode;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public class ImageSampleSizes {
    private static ImageSize maxBitmapSize;
    static {
        // If the query leaves the array at 0, the 4096 floor below still sets the limit.
        int[] maxTextureSize = new int[1];
         GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // never below 4096
        int maxSize = Math.max(maxTextureSize[0], 4096);

        maxBitmapSize = new ImageSize(maxSize, maxSize);
    }

    public static int computeImageSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        int scale = 1;
        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // Doubling stops once both half-sizes fit, leaving both decoded sides at least
                    // the target: 4000x3000 toward 500x500 stops at 4, giving 1000x750.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
                        scale *= 2;
                    }
                } else {
                    // Integer ratios: 4000x3000 toward 500x500 gives max(8, 6) = 8 here, and min =
                    // 6 for CROP.
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // With &&, doubling stops once either half-size fits, so the shorter side
                    // stays at least its target for cropping.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
                }
                break;
        }

        // Ratios are 0 when the source is smaller than the target, and other view types keep 1.
        if (scale < 1) {
            scale = 1;
        }
        scale = computeSampleSizeWithin(srcWidth, srcHeight, scale, powerOf2Scale);

        return scale;
    }

    private static int computeSampleSizeWithin(int inWidth, int inHeight, int defaultSize, boolean powerOf2Scale) {
        int scale = defaultSize;

        int maxWidth = maxBitmapSize.getWidth();
        int maxHeight = maxBitmapSize.getHeight();

        // Raises the sample size until both decoded sides fit the maximum, doubling or stepping by
        // one depending on the mode.
        while (inWidth  / scale > maxWidth || inHeight / scale >maxHeight) {
            if (powerOf2Scale) {
                scale *= 2; // *=
            } else {
                scale++;
            }
        }

        return scale;
    }

    public static int computeMinImageSampleSize(ImageSize srcSize) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        int maxWidth = maxBitmapSize.getWidth();
        int maxHeight = maxBitmapSize.getHeight();

        final int targetWidth = maxWidth;
        final int targetHeight = maxHeight;

        // Ceiling per axis: 10000x3000 with a 4096 limit gives max(3, 1) = 3; a zero-size source
        // gives 0.
        int sampleSizeH = (int)Math.ceil((float)srcWidth / targetWidth);
        int sampleSizeV = (int)Math.ceil((float)srcHeight / targetHeight);


        return Math.max(sampleSizeH, sampleSizeV);
    }
}

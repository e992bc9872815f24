/*
 * Classifies a photo as square, vertical or horizontal. One overload uses a print size description
 * together with the bitmap's pixel dimensions; the other uses the size description alone. A size
 * whose width and height match within 0.00001 inch is always square. Otherwise the pixel-based
 * overload uses MDPhotoEditHelper's near-square test and then the bitmap's height against its
 * width. The pixel-free overload compares the inches. The class also holds public instance fields
 * and fixed static tables of rectangles, insets and sizes, three entries each, that these methods
 * do not read.
 */
package com.zalrolix.screens.mydeals.upsell.template;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;

/**
 * 用来做photo size的检测，和坐标的调整
 */
public class PhotoSizeChecker {

    /**
     * Result of both checks; equal pixel or inch dimensions that miss the square tests fall
     * through to PHOTO_HORIZONTAL.
     */
    public enum PhotoOrientation {
        PHOTO_SQUARE,
        PHOTO_VERTICAL,
        PHOTO_HORIZONTAL
    }

    public Bitmap bitmap;
    public RectF cropRect;
    public int widthValue;
    public int heightValue;
    public int extras[];

    /**
     * Each RectF is left, top, right, bottom; for example the first spans 915-146 = 769 by 773-41
     * = 732.
     */
    public final static RectF[] cropRects = new RectF[]{
            new RectF(146, 41, 915, 773),
            new RectF(130, 37, 915, 1107),
            new RectF(148, 133, 1221, 900),
    };
    private final static int[][] insetTable = new int[][]{
            new int[]{0, 10, -33, 0, 0, -34, 19, 0},
            new int[]{0, 6, -50, 0, 0, -39, 36, 0},
            new int[]{14, 7, -27, 7, 0, -27, 24, 5},
    };

    private final static RectF[] photoRects = new RectF[]{
            new RectF(115, 40, 972, 1107),
            new RectF(115, 40, 972, 1107),
            new RectF(154, 91, 1215, 936),
    };
    private final static int[][] insetTables = new int[][]{
            new int[]{0, 4, -45, 0, 0, -48, 35, 0},
            new int[]{0, 4, -45, 0, 0, -48, 35, 0},
            new int[]{15, 6, -32, 0, 0, -31, 15, 0},
    };


    private final static int squareWidths[] = new int[]{
            1034, 1034, 1256
    };
    private final static int squareHeights[] = new int[]{
            811, 1142, 1034
    };

    private final static int[] verticalWidths = new int[]{
            981, 981, 1256
    };

    private final static int[] verticalHeights = new int[]{
            1142, 1142, 1034
    };


    /**
     * With no size description the bitmap alone decides, near-square first. With a non-square
     * description, the bitmap's shape still decides the orientation, not the description's inches.
     */
    public static PhotoOrientation checkPhotoSize(SizeTypeController.SizeDescription sizeDescription, Bitmap bitmap) {

        if (sizeDescription == null) {
            if (MDPhotoEditHelper.isAlmostSquareBitmap(bitmap)) {//如果它是square的，就返回square
                return PhotoOrientation.PHOTO_SQUARE;
            } else if (bitmap.getHeight() > bitmap.getWidth()) {
                return PhotoOrientation.PHOTO_VERTICAL;
            } else {
                return PhotoOrientation.PHOTO_HORIZONTAL;
            }
        }

        //如果本身就是正方形的，就是正方形
        if (Math.abs(sizeDescription.widthInches - sizeDescription.heightInches) < .00001) {
            // square
            return PhotoOrientation.PHOTO_SQUARE;
        }

        //如果算出来是正方形的，也是正方形
        if (MDPhotoEditHelper.isAlmostSquareBitmap(bitmap)) {
            return PhotoOrientation.PHOTO_SQUARE;
        }

        // Strictly taller pixels give vertical; equal width and height that failed the near-square
        // test give horizontal.
        if (bitmap.getHeight() > bitmap.getWidth()) {
            return PhotoOrientation.PHOTO_VERTICAL;
        } else {
            return PhotoOrientation.PHOTO_HORIZONTAL;
        }
    }

    /**
     * 只根据尺寸描述的宽高判断方向
     */
    public static PhotoOrientation checkPhotoSize(SizeTypeController.SizeDescription sizeDescription) {
        //如果本身就是正方形的，就是正方形
        if (Math.abs(sizeDescription.widthInches - sizeDescription.heightInches) < .00001) {
            // square
            return PhotoOrientation.PHOTO_SQUARE;
        } else {
            // Example: 4 by 6 inches (height greater) gives PHOTO_VERTICAL, while 6 by 4 gives
            // PHOTO_HORIZONTAL.
            if (sizeDescription.heightInches > sizeDescription.widthInches) {
                return PhotoOrientation.PHOTO_VERTICAL;
            } else {
                return PhotoOrientation.PHOTO_HORIZONTAL;
            }
        }
    }
}

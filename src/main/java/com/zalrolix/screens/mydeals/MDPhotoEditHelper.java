package com.zalrolix.screens.mydeals;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import java.util.List;

public class MDPhotoEditHelper {
    public static int defaultIndex = -1;

    // Constants.
    protected static float EPSILON = (float) 0.01; // float comparison error range.
    // Ratio tolerance within which an image is still treated as square (ratio = 1).
    private static float SQUARE_TOLERANCE = (float) 0.1;

    protected BitmapSize bitmap;
    protected SizeF bitmapOrgSize;
    private SizeF viewSize;
    private RectF bleeding;
    private SizeF frameSize;
    private String sizeType;

    private float photoFrameSize; // in px

    protected MDImageMeta currentMeta = new MDImageMeta();
    
    private WDFace totalFace;
    private List<WDFace> faces;

    private PointF eyeCenter = new PointF(-1, -1);
    private boolean mouthDetecting = false;

    public boolean isMouthDetecting() {
        return mouthDetecting;
    }

    public void setMouthDetecting(boolean mouthDetecting) {
        this.mouthDetecting = mouthDetecting;
    }

    public boolean hasFaceInfo() {
        return faces != null && faces.size() > 0 && totalFace != null ;
    }

    // -------------------------------------------------------------------------
    // Class for image's meta data.

    /**
     * Represent the position of Image.
     */
    public static class MDImageMeta implements Parcelable {
        public static int FILTER_NONE = 0;
        public static int FILTER_GRAYSCALE = 1;
        public static int FILTER_SEPIA = 2;

        // Cropped view's position.
        public RectF cropRect;

        // offset for the new coordinarte
        public float offsetX = 0;
        public float offsetY = 0;

        // zoom ratio
        public float zoom = 1;

        // rotate in radian. 0 = normal, Pi/2 = 90, Pi(180), 3Pi/2(270)
        public float rotate = 0;

        // Flip in direction of Horizontal.
        public boolean flipped = false;
        
        // frame width
        public float frameWidth = 0;

        public int filterEffect = FILTER_NONE;

        public SizeF imageSize;

        public MDImageMeta() {
        }

        public MDImageMeta(MDImageMeta meta) {
            this.offsetX = meta.offsetX;
            this.offsetY = meta.offsetY;
            this.zoom = meta.zoom;
            this.rotate = meta.rotate;
            this.flipped = meta.flipped;
            this.frameWidth = meta.frameWidth;
            this.filterEffect = meta.filterEffect;
            this.cropRect = new RectF(meta.cropRect);
        }

        @Override
        public String toString() {
            return "offsetX:" + offsetX + " offsetY:" + offsetY + " zoom:" + zoom + " rotate:" + rotate + " flipped:" + flipped + " filterEffect:" + filterEffect
                    + "frameW:" + frameWidth;
        }

        public static final Creator<MDImageMeta> CREATOR = new Creator<MDImageMeta>() {
            @Override
            public MDImageMeta createFromParcel(Parcel in) {
                return new MDImageMeta(in);
            }

            @Override
            public MDImageMeta[] newArray(int size) {
                return new MDImageMeta[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(cropRect, 0);
            dest.writeFloat(offsetX);
            dest.writeFloat(offsetY);
            dest.writeFloat(zoom);
            dest.writeFloat(rotate);
            dest.writeByte((byte) (flipped ? 1 : 0));
            dest.writeFloat(frameWidth);
            dest.writeInt(filterEffect);
        }

        protected MDImageMeta(Parcel in) {
            cropRect = in.readParcelable(RectF.class.getClassLoader());
            offsetX = in.readFloat();
            offsetY = in.readFloat();
            zoom = in.readFloat();
            rotate = in.readFloat();
            flipped = in.readByte() != 0;
            frameWidth = in.readFloat();
            filterEffect = in.readInt();
        }
    }

    // End of Class for image's meta data.
    // -------------------------------------------------------------------------

    // Helper.

    /**
     * Width and height of the bitmap being edited.
     */

    public static class BitmapSize {
        private float width = 0.0f;
        private float height = 0.0f;

        public BitmapSize(float width, float height) {
            setWidth(width);
            setHeight(height);
        }

        public BitmapSize(int width, int height) {
            setWidth(width);
            setHeight(height);
        }

        public float getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

    }

    /**
     * Vertical anchor used by calcProperRect.
     */
    public enum VerticalAnchor {
        VTop, VCenter
    };

    // How one rect is scaled into another.
    public enum ScaleMode {
        Fit, Fill
    };

    public void setViewSize(SizeF viewSize) {
        this.viewSize = viewSize;
    }

    public void setBleeding(RectF bleeding) {
        this.bleeding = bleeding;
    }

    public SizeF getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(SizeF frameSize) {
        this.frameSize = frameSize;
    }

    public void setSizeType(String sizeType) {
        this.sizeType = sizeType;
    }

    public BitmapSize getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(BitmapSize bitmap) {
        this.bitmap = bitmap;
        this.bitmapOrgSize = null;
    }


    /**
     * Stores the original bitmap size. If the ratio of the current bitmap size differs from the original size ratio,
     * the bitmap width is adjusted so that the original ratio is used.
     * @param bitmapOrgSize original size of the bitmap
     */
    public void setBitmapOrgSize(SizeF bitmapOrgSize) {
        if (bitmapOrgSize == null || Float.compare(bitmapOrgSize.width, 0) <= 0 || Float.compare(bitmapOrgSize.height, 0) <= 0) {
            return;
        }
        this.bitmapOrgSize = bitmapOrgSize;
        // fix scale ratio for bitmap size display
        float bitmapContentRatio = 0;
        float bitmapOrgRatio = 0;
        if (bitmap != null &&
                !(Float.compare(bitmap.width, 0) <= 0 || Float.compare(bitmap.height, 0) <= 0))  {
            bitmapContentRatio = bitmap.width / bitmap.height;
            bitmapOrgRatio = this.bitmapOrgSize.width / this.bitmapOrgSize.height;

            if (Float.compare(bitmapContentRatio, bitmapOrgRatio) != 0) {
                // fix the bitmap size for ratio
                bitmap.width = bitmap.height * bitmapOrgRatio;
            }
        }
    }


    public boolean hasPhotoFrame() {
        return currentMeta.frameWidth > EPSILON;
    }

    public MDImageMeta getCurrentMeta() {
        return currentMeta;
    }

    /**
     * Calculate the initial MDImageMeta for the current bitmap and edge rect.
     * 
     * @return MDImageMeta
     */
    public MDImageMeta getOriginMeta() {
        RectF edgeRect = internalGetEdgeRect();
        // Builds the starting placement: the bitmap is fitted or filled into the edge rect, and
        // offset and zoom are taken from the resulting crop rect, so every relative value is
        // measured against this.
        RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        MDImageMeta meta = new MDImageMeta();

        ScaleMode option = getCurrentOption();
        VerticalAnchor anchor = VerticalAnchor.VTop;
        // A square-ish bitmap in a portrait edge rect is centered vertically; in every other case
        // it is pinned to the top.
        if (isSelectSuqareSize(bitmapRect) && edgeRect.width() < edgeRect.height()) {
            anchor = VerticalAnchor.VCenter;
        }
        meta.cropRect = calcProperRect(edgeRect, bitmapRect, option, anchor);
        meta.offsetX = meta.cropRect.left;
        meta.offsetY = meta.cropRect.top;
        // Zoom is the displayed width over the bitmap width. Example: a 1000 px wide bitmap shown
        // 250 px wide gives zoom 0.25.
        meta.zoom = meta.cropRect.width() / bitmap.getWidth();
        meta.rotate = 0;
        meta.flipped = false;
        meta.filterEffect = MDImageMeta.FILTER_NONE;
        meta.frameWidth = 0;
        return meta;
    }

    /**
     * Reset the current meta to the origin meta.
     */
    public void ResetMeta() {
        this.currentMeta = this.getOriginMeta();
    }

    /**
     * Get transform information for the bitmap. This follows the order below => Flip -> Scale -> Rotate -> Translate. Changing the order of
     * function call will change the behavior of the result. Flip is only supported to Horizontal.
     */
    public Matrix getMatrix(MDImageMeta meta) {
        // Each post* call applies after the previous ones, so the steps run flip, scale, rotate,
        // translate. Reordering them moves the image, because rotation and scaling are taken about
        // (0,0).
        Matrix m = new Matrix();
        if (meta.flipped) {
            // Mirroring about x = 0 puts the image at negative x. The translate by the bitmap
            // width that follows brings it back into [0, width] before zooming.
            m.postScale(-1, 1);
            m.postTranslate(bitmap.getWidth(), 0);
        }
        m.postScale(meta.zoom, meta.zoom);
        // Meta rotation is stored in radians, while Matrix expects degrees.
        m.postRotate((float) Math.toDegrees(meta.rotate), 0, 0);
        m.postTranslate(meta.offsetX, meta.offsetY);
        return m;
    }

    /**
     * Get the relative MDImageMeta data to the Origin one. Offsets are divided by the origin cropRect's width and height. Zoom is divided by
     * originMeta.zoom. cropRect has the same value. Other properties have corresponding value.
     * 
     * @return MDImageMeta
     */
    public MDImageMeta getRelativeMeta() {
        MDImageMeta meta = new MDImageMeta();
        MDImageMeta originMeta = getOriginMeta();

        meta.cropRect = currentMeta.cropRect;
        // Offsets are stored as fractions of the origin crop size so they can be reapplied at
        // another view size. Example: a 50 px shift on a 200 px wide crop is stored as 0.25.
        meta.offsetX = (currentMeta.offsetX - originMeta.offsetX) / originMeta.cropRect.width();
        meta.offsetY = (currentMeta.offsetY - originMeta.offsetY) / originMeta.cropRect.height();
        // Zoom is stored as a factor of the origin zoom. Example: current 0.5 over origin 0.25 is
        // stored as 2.
        meta.zoom = currentMeta.zoom / originMeta.zoom;
        meta.rotate = currentMeta.rotate;
        meta.flipped = currentMeta.flipped;
        meta.filterEffect = currentMeta.filterEffect;
        meta.frameWidth = currentMeta.frameWidth;

        return meta;
    }

    /**
     * Convert a relative meta to an absolute one based on the origin meta and set it as the current meta.
     * 
     * @param meta relative meta
     */
    public void setRelativeMeta(MDImageMeta meta) {
        // The frame width is set on the current meta first because getOriginMeta reads it through
        // the edge rect. With a frame, the origin is computed inside the smaller framed area.
        currentMeta.frameWidth = meta.frameWidth;

        MDImageMeta originDpMeta = getOriginMeta();

        MDImageMeta transMeta = new MDImageMeta();

        // Convert relative to the actual.
        transMeta.cropRect = originDpMeta.cropRect;
        // This reverses getRelativeMeta. Example: origin offset 10 with a crop 200 wide and a
        // relative 0.25 gives 60.
        transMeta.offsetX = originDpMeta.offsetX + meta.offsetX * originDpMeta.cropRect.width();
        transMeta.offsetY = originDpMeta.offsetY + meta.offsetY * originDpMeta.cropRect.height();
        transMeta.zoom = originDpMeta.zoom * meta.zoom;
        // Rotation is normalised into [0, 2π) so the angle checks in applyNoBlankLimit can match
        // it.
        transMeta.rotate = internalLimitRotate(meta.rotate);
        transMeta.flipped = meta.flipped;
        transMeta.filterEffect = meta.filterEffect;
        transMeta.frameWidth = meta.frameWidth;

        // The whole meta is replaced, so any earlier reference to currentMeta no longer follows
        // edits.
        this.currentMeta = transMeta;
    }


    /**
     * Rotate Image counterclockwize.
     */
    public void rotateCCW90() {
        RectF edgeRect = internalGetEdgeRect();
        // Compute center of the view.
        PointF center = new PointF(edgeRect.centerX(), edgeRect.centerY());

        // Compute the matrix to calculate new edge.
        Matrix m = new Matrix();
        // The offset point turns around the edge rect's center, not around (0,0), so the image
        // stays in place on screen while it rotates.
        m.postTranslate(-center.x, -center.y); // change based of the center.
        m.postRotate(-90);
        m.postTranslate(center.x, center.y);

        float[] pts = new float[] { currentMeta.offsetX, currentMeta.offsetY };
        m.mapPoints(pts);
        currentMeta.offsetX = pts[0];
        currentMeta.offsetY = pts[1];

        // Example: rotate 0 minus π/2 becomes 3π/2 after normalising.
        currentMeta.rotate = internalLimitRotate((float) (currentMeta.rotate - Math.PI / 2));
    }

    /**
     * Apply offset to both x and y by delta-x / delta-y.
     * 
     * @param x
     * @param y
     */
    public void offset(float x, float y) {
        currentMeta.offsetX = currentMeta.offsetX + x;
        currentMeta.offsetY = currentMeta.offsetY + y;
    }

    /**
     * Apply zoom.
     * 
     * @param center
     * @param ratio
     */
    public void zoom(PointF center, float ratio) {
        // The top-left offset is scaled about the gesture center, so the point under the center
        // stays fixed. Example: center (100,100), offset (0,0), ratio 2 gives offset (-100,-100).
        Matrix m = new Matrix();
        // zoom should be effected when center is considered to be in
        // the origin.
        m.postTranslate(-center.x, -center.y);
        m.postScale(ratio, ratio);
        m.postTranslate(center.x, center.y);

        float[] pts = new float[] { currentMeta.offsetX, currentMeta.offsetY };
        m.mapPoints(pts);
        currentMeta.offsetX = pts[0];
        currentMeta.offsetY = pts[1];
        // Zoom multiplies, so successive gestures compound.
        currentMeta.zoom = currentMeta.zoom * ratio;
    }

    /**
     * Apply NoBlankLimit to currentMeta.
     */
    public void applyNoBlankLimit() {
        // Near-square bitmaps are limited by the origin zoom. Others are limited by whether their
        // on-screen bounds cover the edit rect.
        boolean isSquare = isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight());

        // Corresponding edit area.
        RectF editRect = internalGetEdgeRect();

        // Compute current rect.
        RectF currentRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // This maps the full bitmap through the current transform to get its on-screen bounding
        // rect.
        Matrix currentMatrix = getMatrix(currentMeta);
        currentMatrix.mapRect(currentRect);

        // Compute ratio to enlarge so that the image can cover edit rect.
        float ratio = 1;

        if (isSquare) {
            //
            // Square image
            //
            MDImageMeta originMeta = getOriginMeta();
            // Zooming in beyond the origin is left alone. At or below the origin, the zoom snaps
            // back to the origin zoom.
            if (!(currentMeta.zoom - originMeta.zoom > EPSILON)) {
                // When zooming out, ratio = adjusted zoom / current zoom so that the zoom ratio
                // of current will match with that of origin.
                ratio = originMeta.zoom / currentMeta.zoom;
            }
        } else {
            //
            // Wide image or tall image
            //
            float r = internalGetZoomForRectCoverRect(currentRect, editRect);
            ratio = 1;
            // A ratio of 1 or less means the image already covers the edit rect on the limiting
            // side, so it is never shrunk here.
            if (r > 1) {
                // If r > 1, it means current rect < edit rect, and we must
                // enlarge it to

                // make edit rect contain
                // current
                // rect.
                ratio = r;
            }
        }
        // Apply Ratio.
        internalZoomRect(currentRect, ratio);
        // After scaling, the rect is shifted so no edge of the edit rect is left uncovered where
        // the sizes allow it.
        internalMoveRectToCoverRect(currentRect, editRect);

        // Move the image so that it can locate at the matched place.
        if (internalIsFloatEqual(currentMeta.rotate, 0)) {
            // Rotation is 0 degree.
            currentMeta.offsetX = currentRect.left;
            currentMeta.offsetY = currentRect.top;
            currentMeta.zoom = currentMeta.zoom * ratio;
        } else if (internalIsFloatEqual(currentMeta.rotate, (float) (Math.PI / 2))) {
            // 90 degree.
            currentMeta.offsetX = currentRect.left + currentRect.width();
            currentMeta.offsetY = currentRect.top;
            currentMeta.zoom = currentMeta.zoom * ratio;
        } else if (internalIsFloatEqual(currentMeta.rotate, (float) Math.PI)) {
            // 180 degree.
            currentMeta.offsetX = currentRect.left + currentRect.width();
            currentMeta.offsetY = currentRect.top + currentRect.height();
            currentMeta.zoom = currentMeta.zoom * ratio;
        } else if (internalIsFloatEqual(currentMeta.rotate, (float) (Math.PI / 2 * 3))) {
            // 270 degree.
            currentMeta.offsetX = currentRect.left;
            currentMeta.offsetY = currentRect.top + currentRect.height();
            currentMeta.zoom = currentMeta.zoom * ratio;
        }
    }

    /**
     * Flip Bitmap Horizontal.
     */
    public void flipBitmapH() {
        currentMeta.flipped = !currentMeta.flipped;
    }

    public void filterEffect(int effect_id) {
        currentMeta.filterEffect = effect_id;
    }

    /**
     * Check if the image is almost square or not.
     * 
     * @param image
     */
    public static boolean isAlmostSquareBitmap(Bitmap image) {
        // Integer division is avoided by the cast. A zero height gives Infinity or NaN, and either
        // one makes this return false.
        float imageRatio = (float) image.getWidth() / image.getHeight();
        if (imageRatio >= 1 - SQUARE_TOLERANCE && imageRatio <= 1 + SQUARE_TOLERANCE) {
            return true;
        }
        return false;
    }

    /**
     * Check if the given width and height are almost square, i.e. their ratio is within the tolerance.
     * @param bitmapWidth
     * @param bitmapHeight
     */
    public static boolean isAlmostSquareBitmap(float bitmapWidth, float bitmapHeight) {
        // A ratio within ±0.1 of 1 counts as square. Example: 1000x950 has ratio about 1.05 and
        // counts; 1000x880 has ratio about 1.14 and does not.
        float imageRatio = bitmapWidth / bitmapHeight;
        if (imageRatio >= 1 - SQUARE_TOLERANCE && imageRatio <= 1 + SQUARE_TOLERANCE) {
            return true;
        }
        return false;
    }


    /**
     * Check if the construct rect is almost Square or not.
     * 
     * @param rect
     */
    public static boolean isSelectSuqareSize(RectF rect) {
        // This uses the same ±0.1 tolerance as isAlmostSquareBitmap, applied to a rect's own width
        // and height.
        float ratio = (rect.right - rect.left) / (rect.bottom - rect.top);
        if (ratio >= 1 - SQUARE_TOLERANCE && ratio <= 1 + SQUARE_TOLERANCE) {
            return true;
        }
        return false;
    }

    /**
     * Compute the zoom ratio that makes A cover B.
     * 
     * @param A
     * @param B
     * @return
     */
    protected float internalGetZoomForRectCoverRect(RectF A, RectF B) {
        // Returns the factor that makes A at least as large as B on both axes. A wider shape
        // matches heights; otherwise widths are matched. Example: A 200x100 and B 300x300 give
        // 300/100 = 3.
        float ratioA = A.width() / A.height();
        float ratioB = B.width() / B.height();

        // Compute ratio to zoom, depending on which is longer.
        float ratio;
        if (ratioA > ratioB) {
            ratio = B.height() / A.height();
        } else {
            ratio = B.width() / A.width();
        }
        return ratio;
    }

    /**
     * Zoom Rect with the specified ratio.
     * 
     * @param rect
     * @param ratio
     */
    protected void internalZoomRect(RectF rect, float ratio) {
        // The pivot is (width/2, height/2) measured from the origin. It is the rect's own center
        // only when the rect starts at (0,0).
        Matrix m = new Matrix();
        // zoom should be effected when center is considered to be in
        // the origin.
        m.postTranslate(-rect.width() / 2, -rect.height() / 2);
        m.postScale(ratio, ratio);
        m.postTranslate(rect.width() / 2, rect.height() / 2);

        m.mapRect(rect);

    }

    /**
     * Move @targetRect so that targetRect can cover maxRect as much as possible.
     * 
     * @param targetRect
     * @param maxRect
     */
    protected void internalMoveRectToCoverRect(RectF targetRect, RectF maxRect) {
        // When the target is smaller than the max rect, it is pulled inside. When it is larger, it
        // is pushed out until it spans the max rect's edges. Only one side moves per axis.
        if (targetRect.width() < maxRect.width()) {
            // Target rect width is smaller than max rect.
            if (targetRect.right > maxRect.right) {
                targetRect.offset(maxRect.right - targetRect.right, 0);
            } else if (targetRect.left < maxRect.left) {
                targetRect.offset(maxRect.left - targetRect.left, 0);
            }
        } else {
            // Target rect width is larger than max rect.
            if (targetRect.right < maxRect.right) {
                targetRect.offset(maxRect.right - targetRect.right, 0);
            } else if (targetRect.left > maxRect.left) {
                targetRect.offset(maxRect.left - targetRect.left, 0);
            }
        }

        if (targetRect.height() < maxRect.height()) {
            // Same with width case.
            if (targetRect.bottom > maxRect.bottom) {
                targetRect.offset(0, maxRect.bottom - targetRect.bottom);
            } else if (targetRect.top < maxRect.top) {
                targetRect.offset(0, maxRect.top - targetRect.top);
            }
        } else {
            if (targetRect.bottom < maxRect.bottom) {
                targetRect.offset(0, maxRect.bottom - targetRect.bottom);
            } else if (targetRect.top > maxRect.top) {
                targetRect.offset(0, maxRect.top - targetRect.top);
            }
        }
    }

    /**
     * Get the view rect inset by the bleeding.
     * 
     * @return
     */
    protected RectF internalGetBleedRect() {
        // The bleed insets are taken from every side of the view. Example: a 400 px view with left
        // 10 and right 10 gives 10..390.
        return new RectF(this.bleeding.left, this.bleeding.top, this.viewSize.width - this.bleeding.right, this.viewSize.height - this.bleeding.bottom);
    }

    protected RectF internalGetEdgeRect() {
        RectF frame = internalGetBleedRect();
        // The frame size sets the aspect ratio the edit area must keep inside the bleed rect.
        RectF srcFrame = new RectF(0, 0, frameSize.width, frameSize.height);

        RectF result = calcProperRect(frame, srcFrame, ScaleMode.Fit, VerticalAnchor.VCenter);

        if (hasPhotoFrame()) {
            // scale the frame thickness from the frame size to the displayed size
            float max = Math.max(result.width(), result.height());
            float min = Math.min(frameSize.width, frameSize.height);
            float frameMaxLegnth = Math.max(frameSize.width, frameSize.height);
            // The frame width is in frame-size units and is rescaled to screen pixels. Example: a
            // 300 px long side, a 1500 long frame side and a frame width 50 give 10 px.
            photoFrameSize = max * currentMeta.frameWidth / frameMaxLegnth;

            RectF edgeRect;
            // Landscape or square-ish bitmaps are inset by the full thickness on three sides and
            // by a ratio-derived amount at the bottom. Portrait bitmaps get the full thickness top
            // and bottom and a ratio-derived amount on the sides.
            if (getBitmap().getWidth() > getBitmap().getHeight() || isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight())) {
                double heightDiff = ((min * photoFrameSize) / frameMaxLegnth) * 2.0 - photoFrameSize;
                edgeRect = new RectF(frame.left + photoFrameSize, frame.top + photoFrameSize, frame.right - photoFrameSize, (float) (frame.bottom - heightDiff));
            } else {
                float widthDiff = (min * photoFrameSize) / frameMaxLegnth;
                edgeRect = new RectF(frame.left + widthDiff, frame.top + photoFrameSize, frame.right - widthDiff, frame.bottom - photoFrameSize);
            }

            // The framed area is fitted to the frame aspect again, so the edit rect keeps the
            // frame ratio after the uneven insets.
            result = calcProperRect(edgeRect, srcFrame, ScaleMode.Fit, VerticalAnchor.VCenter);
        }

        return result;
    }

    /**
     * Check if two values are equal within EPSILON.
     * 
     * @param value1
     * @param value2
     * @return
     */
    protected boolean internalIsFloatEqual(float value1, float value2) {
        // Values within 0.01 of each other are treated as equal; this mainly covers radian angles.
        if (Math.abs(value1 - value2) < EPSILON) {
            return true;
        }
        return false;
    }

    /**
     * Check and change rotate range to [0, 2Pi). Rotation of value 2pi + theta is equivallent to that of theta.
     * 
     * @param rotate
     */
    public float internalLimitRotate(float rotate) {
        // These loops bring any angle into [0, 2π]. An angle within EPSILON of 2π then becomes 0.
        // Example: -π/2 becomes 3π/2.
        while (rotate < 0) {
            rotate += 2 * Math.PI;
        }
        while (rotate > 2 * Math.PI) {
            rotate -= 2 * Math.PI;
        }
        if (internalIsFloatEqual(rotate, (float) (2 * Math.PI))) {
            return 0;
        }
        return rotate;
    }


    /**
     * Calculate ProperRect.
     * 
     * @param srcRect
     * @param destRect
     * @param anchor
     * @return
     */
    protected static RectF calcProperRect(RectF srcRect, RectF destRect, ScaleMode option, VerticalAnchor anchor) {
        // Returns a rect with destRect's aspect ratio, centered in srcRect. Fit stays inside
        // srcRect; Fill covers it. Example: src 400x200 and dest 100x100 give Fit 200x200 at x
        // 100..300.
        RectF retRect = new RectF(srcRect);

        float ratio = srcRect.width() / srcRect.height();
        float imageRatio = destRect.width() / destRect.height();

        // Compute ratio to zoom, depending on which is larger.
        switch (option) {
        case Fit:
            if (ratio > imageRatio) {
                // Fit with width.
                retRect.inset((srcRect.width() - srcRect.height() * imageRatio) / 2, 0);
            } else {
                retRect.inset(0, (srcRect.height() - srcRect.width() / imageRatio) / 2);
            }
            break;

        case Fill:
            if (ratio < imageRatio) {
                // Fit with width so that the height can be tall.
                retRect.inset((srcRect.width() - srcRect.height() * imageRatio) / 2, 0);
            } else {
                retRect.inset(0, (srcRect.height() - srcRect.width() / imageRatio) / 2);
            }
            break;
        default:
            Logger.e("calcProperRect", "Invalid option");
        }

        //Recalculate rect for specified anchor.
        switch (anchor) {
        case VTop:
            // VTop aligns the top edges; VCenter keeps the centering the insets produced.
            retRect.offset(0, srcRect.top - retRect.top);
            break;
        case VCenter:
            break;
        default:
            Logger.e("calcProperRect", "Invalid anchor");
        }

        return retRect;
    }

    public static BitmapDrawable grayBitmap(Resources resources, BitmapDrawable originalBitmap) {
        Bitmap mBitmap = originalBitmap.getBitmap();
        // The scaled copy has the same size, so the source bitmap is not altered. The gray look
        // comes from a zero-saturation color filter on the drawable, not from the pixels.
        Bitmap grayscaledBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), true);
        BitmapDrawable bgrayscaledBitmap = new BitmapDrawable(resources, grayscaledBitmap);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        bgrayscaledBitmap.setColorFilter(filter);
        return bgrayscaledBitmap;
    }

    public static BitmapDrawable sepiaBitmap(Resources resources, BitmapDrawable originalBitmap) {
        // Sepia is baked into new pixels, then copied again at the same size.
        Bitmap bitmap = toSephia(originalBitmap);
        Bitmap sepiaScaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        BitmapDrawable bsepiaScaledBitmap = new BitmapDrawable(resources, sepiaScaledBitmap);
        return bsepiaScaledBitmap;
    }

    public static Bitmap toSephia(BitmapDrawable originalBitmap) {
        // The three weight rows give each output channel from the input RGB.
        final double GS_RED = 0.291;
        final double GS_GREEN = 0.569;
        final double GS_BLUE = 0.140;

        final double GS_SR_RED = 0.258;
        final double GS_SR_GREEN = 0.508;
        final double GS_SR_BLUE = 0.124;

        final double GS_SB_RED = 0.201;
        final double GS_SB_GREEN = 0.395;
        final double GS_SB_BLUE = 0.097;

        // At intensity 1, lerp returns the sepia value outright; lower values blend toward the
        // original.
        final float SEPIA_INTENSITY = 1;

        Bitmap mBitmap = originalBitmap.getBitmap();

        int height = mBitmap.getHeight();
        int width = mBitmap.getWidth();
        Bitmap sepiaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // One int per pixel, so memory grows with width × height. The alpha of the source is
        // dropped, because Color.rgb writes it fully opaque.
        int[] oldPx = new int[width * height];
        int[] newPx = new int[height * width];
        int r, g, b, rr, gg, bb, tr, tg, tb;

        // get pixels
        mBitmap.getPixels(oldPx, 0, width, 0, 0, width, height);

        // Sepia
        for (int i = 0; i < width * height; i++) {
            r = Color.red(oldPx[i]);
            g = Color.green(oldPx[i]);
            b = Color.blue(oldPx[i]);

            tr = (int) (GS_RED * r + GS_GREEN * g + GS_BLUE * b);
            tg = (int) (GS_SR_RED * r + GS_SR_GREEN * g + GS_SR_BLUE * b);
            tb = (int) (GS_SB_RED * r + GS_SB_GREEN * g + GS_SB_BLUE * b);

            // Store new pixel values.
            rr = (int) lerp(r, tr, SEPIA_INTENSITY);
            gg = (int) lerp(g, tg, SEPIA_INTENSITY);
            bb = (int) lerp(b, tb, SEPIA_INTENSITY);

            // Check boundaries.
            if (rr > 255) {
                rr = 255;
            }

            if (bb > 255) {
                bb = 255;
            }
            if (gg > 255) {
                gg = 255;
            }

            newPx[i] = Color.rgb(rr, gg, bb);
        }
        sepiaBitmap.setPixels(newPx, 0, width, 0, 0, width, height);

        return sepiaBitmap;
    }

    public static BitmapDrawable colorBitmap(Resources resources, BitmapDrawable originalBitmap) {
        Bitmap mBitmap = originalBitmap.getBitmap();
        Bitmap result = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), true);
        BitmapDrawable resultOary = new BitmapDrawable(resources, result);
        // Clearing the filter makes this copy show the original colors.
        resultOary.setColorFilter(null);
        return resultOary;
    }

    /**
     * Example: lerp(100, 200, 0.25) = 125.
     */
    private static float lerp(float a, float b, float t) {
        return a * (1 - t) + b * t;
    }
    
    
    public static float getPhotoFrameThickness(String sizeType) {
        return -1;
    }

    public PointF getEyeCenter() {
        return eyeCenter;
    }

    public WDFace getTotalFace() {
        return totalFace;
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public void initFaceInfo(MDCart.MDCartItem cartItem) {
        // A null cart item leaves the earlier face data in place.
        if (cartItem != null) {
            eyeCenter =
                    new PointF((float) cartItem.getEyeCenterX(), (float) cartItem.getEyeCenterY());
            totalFace = cartItem.getTotalFace();
            faces = cartItem.getFaces();
        }
    }
    
    public void initFaceInfo(MDHolidayCardCart.CardItem cardItem) {
        eyeCenter =
                new PointF((float) cardItem.getEyeCenterX(), (float) cardItem
                        .getEyeCenterY());
        totalFace = cardItem.getTotalFace();
        faces = cardItem.getFaces();
    }

    public boolean hasEyePosition() {
        return totalFace != null;
    }

    public void doMouthDetect(float widthRatio, float offsetY) {
        MDImageMeta originMeta = getOriginMeta();
        // The origin meta is reset first. Detection then adjusts that same object, because
        // getMetaWithFaceDetection changes and returns the meta it is given.
        currentMeta = originMeta;
        currentMeta = getMetaWithFaceDetection(originMeta, widthRatio, offsetY);
    }
    
    public void doFaceDetect(){
        MDImageMeta originMeta = getOriginMeta();
        currentMeta = originMeta;
        // Zero ratios skip the mouth branch, so only the whole-face position is used.
        currentMeta = getMetaWithFaceDetection(originMeta, 0, 0);
    }

    public MDImageMeta getMetaWithFaceDetection(MDImageMeta meta, float widthRatio, float offsetY) {
    	
    	Logger.d("face_detect", "getMetaWithFaceDetection");

        ScaleMode option = getCurrentOption();
        // Fit shows the whole image, so the face position never changes the meta.
        if (option == ScaleMode.Fit) {
            return meta;
        }
        VerticalAnchor anchor = defaultAnchor();
        RectF frame = internalGetBleedRect();
        RectF srcFrame = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF properRect = calcProperRect(frame, srcFrame, option, anchor);
        WDFace face = totalFace;
        // The mouth branch needs positive ratios and face data. It narrows a copy of the first
        // face, so the stored face stays as detected.
        if (widthRatio > 0 && offsetY > 0 && faces != null && faces.size() > 0 && totalFace != null) {
            mouthDetecting = true;

            face = WDFace.loadFromJSONObject(faces.get(0).toJSONObject());
            float fw = (float) face.relativeWidth;
            float fh = (float) face.relativeHeight;
            // The box is narrowed to widthRatio of the face width, kept centered, and cut to 40%
            // of its height, moved down by offsetY of the face height.
            face.relativeX += face.relativeWidth * (1 - widthRatio) / 2;
            face.relativeY += face.relativeHeight * offsetY - face.relativeHeight * 0.40f / 2;
            face.relativeWidth *= widthRatio;
            face.relativeHeight *= 0.4f;
            // This is the zoom that lets the mouth box span the frame on its limiting axis. It is
            // never below 1. Example: frame 300 wide, proper rect 600, face width 0.2, widthRatio
            // 0.5 give 300/60 = 5.
            float ratio = Math.max(1, Math.max(frame.width() / (properRect.width() * fw * widthRatio), frame.height() / (properRect.height() * fh * 1)));
            if (ratio > 1) {
                float width = properRect.width();
                float height = properRect.height();
                properRect.right = properRect.left + width * ratio;
                properRect.bottom = properRect.top + height * ratio;
            }
            meta.zoom = meta.zoom * ratio;
        }  else {
            mouthDetecting = false;
        }
        
        float width = properRect.width();
        float height = properRect.height();
        
        PointF cropCenter = new PointF(0,0);
        cropCenter.x = properRect.width() / 2;
        cropCenter.y = properRect.height() / 2;
        
        RectF selCropRect = new RectF(0, 0, viewSize.width , viewSize.height);
        
        PointF selCropCenter = new PointF(0,0);
        selCropCenter.x = selCropRect.width() / 2;
        selCropCenter.y = selCropRect.height() / 2;

        // The face box is mapped from relative bitmap units into the proper rect's screen
        // coordinates.
        if (hasEyePosition() && face != null) {
            RectF eyeCropRect =
                    new RectF((float) (face.relativeX * properRect.width() + properRect.left),
                            (float) (face.relativeY * properRect.height() + properRect.top),
                            (float) (face.relativeX * properRect.width() + properRect.left + face.relativeWidth
                                    * properRect.width()),
                            (float) (face.relativeY * properRect.height() + properRect.top + face.relativeHeight
                                    * properRect.height()));
            Logger.d("face_detect", eyeCropRect.toString());
            PointF eyeCenterPoint = new PointF(0,0);
            eyeCenterPoint.x =
                    (float) (face.relativeX * properRect.width() + properRect.left + face.relativeWidth
                            * properRect.width() / 2);
            eyeCenterPoint.y =
                    (float) (face.relativeY * properRect.height() + properRect.top + face.relativeHeight
                            * properRect.height() / 2);
            
            if (option == ScaleMode.Fit) {
                // Fit shows the whole image, so the eye center is not considered.
                return meta;
            } else if (option == ScaleMode.Fill) {

                // If it is centered, cropTop will be beyond selCropRect.top
                // If it is beyond the cropRect of Image, the image will be empty partially.
                // For avoidance of this, we appropriate this situation.
                if (eyeCropRect.height() > selCropRect.height()) {
                    // eye-rect is bigger than SelCrop-rect.
                    float offset = selCropCenter.y - eyeCenterPoint.y; 
                    properRect.top += offset;
                    properRect.bottom = properRect.top + height;
                    
                } else if (rectTop(eyeCropRect) < selCropRect.top) {
                    float offset = Math.abs(rectTop(eyeCropRect));
                    properRect.top += offset;
                    properRect.bottom = properRect.top + height; 
                } else {
                    float offset = selCropCenter.y - eyeCenterPoint.y; 
                    properRect.top += offset;
                    properRect.bottom = properRect.top + height; 
                }

                // cropRect is having open space from beyond bottom line.
                // We should extend the image to the cropRect.bottom.
                if (rectBottom(properRect) < rectBottom(frame)) {
                    properRect.top =
                            rectBottom(frame) - rectHeight(properRect);
                    properRect.bottom = properRect.top + height;
                }
                
                if (rectTop(properRect) > rectTop(frame)) {
                    properRect.top = rectTop(frame);
                    properRect.bottom = properRect.top + height;
                }

                // Let's make the x direction.
                if (eyeCropRect.width() > selCropRect.width()) {
                    // eye-rect is wider than the selected crop rect; still center it horizontally.
                    float offset = selCropCenter.x - eyeCenterPoint.x;
                    properRect.left += offset;
                    properRect.right = properRect.left + width;
                }
                else {
                    // finally we will move the center of eyeCropRect to center of selected crop rect.
                    float offset = selCropCenter.x - eyeCenterPoint.x;
                    properRect.left += offset;
                    properRect.right = properRect.left+width;
                }

                // The same clamping is applied horizontally, with the left edge winning.
                if (rectRight(properRect) < rectRight(frame)) {
                    properRect.left =
                            rectRight(frame) - rectWidth(properRect);
                    properRect.right = properRect.left + width;
                } 
                
                if (rectLeft(properRect) > rectLeft(frame)) {
                    properRect.left = rectLeft(frame);
                    properRect.right = properRect.left + width;
                }
                
            } else {
                // should not reach here.
                Logger.e("MDPhotoEditHelper",
                        "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
            }

            // After modifying properRect, the offset is also modified.
            meta.offsetX= rectLeft(properRect);
            meta.offsetY = rectTop(properRect);
        } else if (option == ScaleMode.Fill) { // no eye detection

            // image is relatively taller than the view
            if (properRect.width() / properRect.height() < selCropRect.width()/ selCropRect.height()) {
                float offset = selCropCenter.y - cropCenter.y; 
                properRect.top += offset;
                properRect.bottom = properRect.top + height;

                meta.offsetY = rectTop(properRect);

            }
        }

        return meta;
    }
    
    /**
     * These readers return 0 for a null rect instead of throwing.
     */
    private float rectLeft(RectF rc) {
        if (rc == null) {
            return 0;
        } 
        return rc.left;
    }
    
    private float rectTop(RectF rc) {
        if (rc == null) {
            return 0;
        } 
        return rc.top;
    }
    
    private float rectRight(RectF rc) {
        if (rc == null) {
            return 0;
        } 
        return rc.right;
    }
    
    private float rectBottom(RectF rc) {
        if (rc == null) {
            return 0;
        } 
        return rc.bottom;
    }
    
    private float rectWidth(RectF rc) {
        if (rc == null) {
            return 0;
        } 
        return rc.width();
    }
    
    private float rectHeight(RectF rc) {
        if (rc == null) {
            return 0;
        } 
        return rc.height();
    }

    protected ScaleMode getCurrentOption() {
        // The edit rect is computed before the null-bitmap check.
        RectF editRect = internalGetEdgeRect();
        ScaleMode option = ScaleMode.Fit;
        if(bitmap == null) {
            return option;
        }
        // Near-square bitmaps Fill when face detection is on or the edit area is also square;
        // otherwise they Fit. Non-square bitmaps always Fill.
        if (isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight())) {
            if (MDCart.getInstance().isFaceDetectionEnabled()){
                option = ScaleMode.Fill;
            } else {
                if (isSelectSuqareSize(editRect)) {
                    option = ScaleMode.Fill;
                } else {
                    option = ScaleMode.Fit;
                }
            }
        } else {
            option = ScaleMode.Fill;
        }
        return option;
    }

    private VerticalAnchor defaultAnchor() {
        return VerticalAnchor.VTop; // currently basic anchor
    }

    

}

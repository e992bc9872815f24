/*
 * Keeps the editing state of one photo placed in a print slot: an ImageMeta holding offset, zoom,
 * rotation in radians, flips, colour filter and frame width, together with view, frame and bleed
 * geometry and detected face data. Edit calls such as rotate, zoom, offset, flip and frame
 * toggling change the shared _meta in place, and static geometry helpers size and clamp rectangles
 * against a cover rect. Edge rect, origin meta and image matrix come from overridable hooks that
 * return null in this class. Face data is turned from relative bitmap coordinates into view rects
 * through getMatrix, and static helpers build gray, sepia or plain colour drawables.
 */
package com.zalrolix.wrenda.helper;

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

import com.alnoro.freeprints.PrintCart;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PhotoEditHelperBase {

    /**
     * Tolerance on width/height ratio for counting as square: ratios from 0.9 to 1.1 pass.
     */
    private static float cAcceptableWidthHeightRatioDiff = 0.1f;
    /**
     * Shared float tolerance, used both for frame presence (frameW above 0.01) and for the angle
     * equality checks in internalIsFloatEqual.
     */
    protected static float FLOAT_MIN_DELTA = 0.01f;

    //ProperRectAnchor is used to decide the position when resize a rect.
    public enum ProperRectAnchor {
        /**
         * Aligns the resized rect's top with the source top.
         */
        VTop,
        /**
         * Leaves the resized rect centred where the inset put it, since inset shrinks or grows
         * both sides equally.
         */
        VCenter,
    }

    //ProperRectOption is used to decide how to resize a rect.
    public enum ProperRectOption {
        /**
         * The result lies inside the source and matches the cover's aspect ratio.
         */
        Fit,
        /**
         * The result contains the source and matches the cover's aspect ratio.
         */
        Fill,
    }

    protected RectF _bleeding;
    protected SizeF _viewSize;
    protected SizeF _frameSize;
    protected String _sizeType;
    protected float _frame_point;
    /**
     * Returned by getBitmapOrgSize and only read here.
     */
    protected SizeF _bitmapOrgSize;
    protected ProperRectOption _photoOption;
    /**
     * Pixel size and id of the loaded image; initFaceRect and getImageRect take the bitmap width
     * and height from here.
     */
    protected BitmapObject _bitmap;
    protected String _url;
    protected ProperRectOption _option;
    protected WDFace _totalFace;
    protected List<WDFace> faces;
    /**
     * Face rectangles in view coordinates, rebuilt by initFaceRect and null until it finds faces.
     */
    private List<RectF> mFaceRects = null;
    /**
     * Padded bounding rect of all faces in view coordinates, set by initFaceRect only when the
     * photo has a total face.
     */
    private RectF mTotalFaceRect = null;
    
    /**
     * Per-photo transform and look settings, carried between screens as a Parcelable and copied
     * through the copy constructor.
     */
    public static class ImageMeta implements Parcelable {
        public RectF rcImage;
        public float offsetX;
        public float offsetY;
        public float zoom;
        public float rotate;
        public boolean flippedVertical;
        public boolean flippedHorizontal;
        /**
         * Filter codes stored in filterEffect: 0 is colour (the default), 1 gray and 2 sepia.
         */
        public static int filterEffect_Gray = 1;
        public static int filterEffect_Sepia = 2;
        public static int filterEffect_Color = 0;
        public int filterEffect;
        /**
         * Frame thickness; hasPhotoFrame treats values above 0.01 as a frame being on.
         */
        public float frameW;
        /**
         * Flag set through setFitInit; any true value makes isDefaultValue report false.
         */
        public boolean fit_init;

        public ImageMeta() {
            offsetX = 0;
            offsetY = 0;
            zoom = 1.0f;
            rotate = 0;
            flippedVertical = false;
            flippedHorizontal = false;
            frameW = 0;
            filterEffect = filterEffect_Color;
            fit_init = false;
        }

        /**
         * Zoom is rounded to two decimals first, so 1.004 counts as 1.0 while 1.006 rounds to 1.01
         * and does not. A rotation below 0.001 in magnitude counts as zero. For a centre photo the
         * offsets are ignored; otherwise both must also be under 0.001.
         */
        public boolean isDefaultValue(boolean isCenterPhoto) {
            float roundedZoom = new BigDecimal(zoom).setScale(2,   BigDecimal.ROUND_HALF_UP).floatValue();
            float rot = 0.0f;
            if (Float.compare(Math.abs(rotate), 1e-3f) >= 0) {
                rot = rotate;
            } else {
                rot = 0.0f;
            }
            if (isCenterPhoto) {
                return (Float.compare(roundedZoom, 1.0f) == 0) && (Float.compare(rot, 0.0f) == 0) && !flippedHorizontal && !flippedVertical && filterEffect == filterEffect_Color && !fit_init;
            } else {
                return (Math.abs(offsetX) < 1e-3f) && (Math.abs(offsetY) < 1e-3f) && Float.compare(roundedZoom, 1.0f) == 0 && Float.compare(rot, 0.0f) == 0 && !flippedHorizontal && !flippedVertical && filterEffect == filterEffect_Color && !fit_init;
            }
        }

        public boolean hasFullInfo() {
            // Needs a non-null rect larger than one unit on each side.
            return (rcImage != null) && (rcImage.width() > 1) && (rcImage.height() > 1);
        }

        public boolean hasPhotoFrame() {
            return frameW > FLOAT_MIN_DELTA;
        }

        @Override
        public String toString() {
            return "offsetX:" + offsetX + " offsetY:" + offsetY
                    + " zoom:" + zoom
                    + " rotate:" + rotate
                    + " flippedH:" + flippedHorizontal
                    + " flippedV:" + flippedVertical
                    + " filterEffect:" + filterEffect
                    + " frameW:" + frameW
                    + " fit_init:"+ fit_init;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int arg1) {
            // Writes fields in a fixed order that the Parcel constructor below reads back in the
            // same sequence. Booleans travel as single bytes, so adding or reordering a field
            // means changing both places together.
            out.writeParcelable(rcImage, 0);
            out.writeFloat(offsetX);
            out.writeFloat(offsetY);
            out.writeFloat(zoom);
            out.writeFloat(rotate);
            out.writeByte((byte) (flippedHorizontal ? 1 : 0));
            out.writeByte((byte) (flippedVertical ? 1 : 0));
            out.writeFloat(frameW);
            out.writeInt(filterEffect);
            out.writeByte((byte) (fit_init ? 1 : 0));
        }

        private ImageMeta(Parcel parcel) {
            rcImage = parcel.readParcelable(RectF.class.getClassLoader());
            offsetX = parcel.readFloat();
            offsetY = parcel.readFloat();
            zoom = parcel.readFloat();
            rotate = parcel.readFloat();
            flippedHorizontal = parcel.readByte() != 0;
            flippedVertical = parcel.readByte() != 0;
            frameW = parcel.readFloat();
            filterEffect = parcel.readInt();
            fit_init = parcel.readByte() != 0;
        }

        /**
         * Copies every field and gives the copy its own RectF, so later edits to either meta's
         * rect don't touch the other.
         */
        public ImageMeta(ImageMeta rhs) {
            offsetX = rhs.offsetX;
            offsetY = rhs.offsetY;
            zoom = rhs.zoom;
            rotate = rhs.rotate;
            flippedHorizontal = rhs.flippedHorizontal;
            flippedVertical = rhs.flippedVertical;
            frameW = rhs.frameW;
            filterEffect = rhs.filterEffect;
            rcImage = new RectF(rhs.rcImage);
            fit_init = rhs.fit_init;
        }

        /**
         * Lets Android rebuild ImageMeta instances from a Parcel through the private constructor.
         */
        public static final Parcelable.Creator<ImageMeta> CREATOR = new Parcelable.Creator<ImageMeta>() {
            public ImageMeta createFromParcel(Parcel in) {
                return new ImageMeta(in);
            }

            public ImageMeta[] newArray(int size) {
                return new ImageMeta[size];
            }
        };
    }

    
    public SizeF getViewSize() {
        return _viewSize;
    }

    public void setViewSize(SizeF inViewSize) {
        _viewSize = inViewSize;
    }

    
    public RectF getBleeding() {
        return _bleeding;
    }

    public void setBleeding(RectF inBleeding) {
        _bleeding = inBleeding;
    }

    
    public SizeF getFrameSize() {
        return _frameSize;
    }

    public void setFrameSize(SizeF inFrameSize) {
        _frameSize = inFrameSize;
    }

    
    public String getSizeType() {
        return _sizeType;
    }

    public void setSizeType(String inSizeType) {
        _sizeType = inSizeType;
    }

    
    public ProperRectOption getOption() {
        return _option;
    }

    public void setOption(ProperRectOption inOption) {
        _option = inOption;
    }

    
    public SizeF getBitmapOrgSize() {
        return _bitmapOrgSize;
    }

    public void setBitmapOrgSize(SizeF inSize) {

    }

    
    
    public BitmapObject getBitmap() {
        return _bitmap;
    }

    public void setBitmap(BitmapObject inBitmap) {

    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String inUrl) {
        _url = inUrl;
    }
    
    protected WDPage m_WDPage = null;
    public WDPage getWDPage() {
        return m_WDPage;
    }
    public void setWDPage(WDPage inWdPage) {
        m_WDPage = inWdPage;
    }
    
    //Resizes 'src' to the aspect ratio of 'cover', shrinking it (Fit) or growing it (Fill), then places it by 'anchor'.
    public static RectF calcProperRect(RectF src, RectF cover, ProperRectOption inOption, ProperRectAnchor anchor) {
        RectF inputRect = new RectF(src);
        
        // The ratios come from src, not from the copy, so they are read before any inset changes
        // the rect.
        float rectRatio = src.width() / src.height();
        float coverRatio = cover.width() / cover.height();
        
        switch (inOption) {
        case Fill:
            if (rectRatio < coverRatio) {
                float w = inputRect.width() - inputRect.height() * coverRatio;
                inputRect.inset(w / 2, 0);
            } else {
                float h = inputRect.height() - inputRect.width() / coverRatio;
                inputRect.inset(0, h / 2);
            }
            break;
        case Fit:
            if (rectRatio > coverRatio) {
                float w = inputRect.width() - inputRect.height() * coverRatio;
                inputRect.inset(w / 2, 0);
            } else {
                float h = inputRect.height() - inputRect.width() / coverRatio;
                inputRect.inset(0, h / 2);
            }
            break;
        default:
            Logger.error("calcProperRect", "Invalid option");
            break;
        }
        
        switch (anchor) {
        case VTop:
            {
                // After the inset the top may have moved; shifting by the difference puts the top
                // edge back on src.top while keeping the new height.
                float dy = src.top - inputRect.top;
                inputRect.offset(0, dy);
            }
        break;
        case VCenter:
            break;
        default:
            Logger.error("calcProperRect","Invalid anchor");
            break;
        }
        
        return inputRect;
    }
    
    /**
     * Gives _frame_point only while the current meta has a frame, and 0 otherwise.
     */
    public float getFrameInPoint() {
        if (hasPhotoFrame())
            return _frame_point;
        return 0;
    }
    
    /**
     * Frame thickness depends only on the size type and is looked up from the shared
     * SizeTypeController.
     */
    public static float getPhotoFrameThickness(String sizeType) {
        return SizeTypeController.sharedController().getPhotoFrameThickness(sizeType);
    }

    protected ProperRectOption getCurrentOption() {
        return null;
    }

    protected ProperRectAnchor getCurrentAnchor() {
        return null;
    }

    /**
     * The edge rect is the bleed rect here, and rotation centres and isPhotoExceedEdge depend on
     * it.
     */
    protected RectF internalGetEdgeRect() {
        return internalGetBleedRect();
    }

    protected RectF internalGetBleedRect() {
        return null;
    }
    
    protected ImageMeta _meta = new ImageMeta();

    protected void ResetMeta(boolean resetOffset, boolean resetRotate) {
        // Replaces the whole meta with getOriginMeta's result, so every field is reset together.
        _meta = getOriginMeta();
    }

    public void ResetMeta() {
        _meta = getOriginMeta();
    }

    protected boolean internalIsFloatEqual(float src, float dst) {
        // Two floats count as equal when they differ by less than 0.01.
        return Math.abs(src - dst) < FLOAT_MIN_DELTA; //ignore min value
    }

    /**
     * Wraps a radian angle into the range 0 to 2π. Values within 0.01 of 2π snap to 0 so that a
     * full turn compares equal to no turn. Example: -π/2 becomes 3π/2, about 4.712, and 6.28
     * becomes 0.
     */
    public float internalLimitRotate(float angle) {
        while (angle < 0) {
            angle += Math.PI * 2.0f;
        }
        while (angle > Math.PI * 2.0f) {
            angle -= Math.PI * 2.0f;
        }

        if (internalIsFloatEqual(angle, (float) (2 * Math.PI))) {
            angle = 0.0f;
        }

        return angle;
    }

    public static boolean isAlmostSquareBitmap(Bitmap bmp) {
        // Integer sizes are cast to float first so the ratio isn't cut by integer division. A zero
        // height gives an infinite or NaN ratio, which fails both bounds and yields false.
        // Example: 1000x1080 gives 0.926, which passes, while 4:3 gives 1.333, which fails.
        float ratio = (float) bmp.getWidth() / bmp.getHeight();
        return (ratio >= 1.0f - cAcceptableWidthHeightRatioDiff) && (ratio <= 1.0f + cAcceptableWidthHeightRatioDiff);
    }

    public static boolean isAlmostSquareBitmap(int width, int height) {
        float ratio = (float) width / height;
        return (ratio >= 1.0f - cAcceptableWidthHeightRatioDiff) && (ratio <= 1.0f + cAcceptableWidthHeightRatioDiff);
    }

    public static boolean isAlmostSquareBitmap(float width, float height) {
        float ratio = width / height;
        return (ratio >= 1.0f - cAcceptableWidthHeightRatioDiff) && (ratio <= 1.0f + cAcceptableWidthHeightRatioDiff);
    }

    public static boolean isAlmostSquareBitmap(PhotoEditHelperBase.BitmapObject _bitmap) {
        float ratio = (float) _bitmap.getWidth() / _bitmap.getHeight();
        return (ratio >= 1.0f - cAcceptableWidthHeightRatioDiff) && (ratio <= 1.0f + cAcceptableWidthHeightRatioDiff);
    }

    public static boolean isSelectSuqareSize(RectF rect) {
        // Applies the same 0.9 to 1.1 ratio rule to a rect, with width over height taken from its
        // edges.
        float ratio = (rect.right - rect.left) / (rect.bottom - rect.top);
        return (ratio >= 1.0f - cAcceptableWidthHeightRatioDiff) && (ratio <= 1.0f + cAcceptableWidthHeightRatioDiff);
    }
    
    public ImageMeta getOriginMeta() {
        return null;
    }
    
    public ImageMeta getMetaWithoutFaceDetection() {
        return null;
    }

    //Generate a meta by face detection.
    public ImageMeta getMetaWithFaceDetection(ImageMeta oriMeta, boolean isSquare, String theURL) {
        return null;
    }
    
    public ImageMeta getRelativeMeta() {
        return null;
    }
    
    public void setRelativeMeta(ImageMeta aMeta) {
        
    }


    public RectF getEdgeRect() {
        return internalGetEdgeRect();
    }

    public ImageMeta getCurrentMeta() {
        return _meta;
    }


    /**
     * Takes the thickness for the current size type when turning the frame on and 0 when turning
     * it off. Returns the resulting frameW, so a caller can tell whether the size type has any
     * thickness.
     */
    public float setPhotoFrame(boolean a) {
        if (a)
            _meta.frameW = getPhotoFrameThickness(_sizeType);
        else
            _meta.frameW = 0;

        getEdgeRect();

        return _meta.frameW;
    }

    public boolean hasPhotoFrame() {
        return _meta.frameW > FLOAT_MIN_DELTA;
    }

    /**
     * Flips the frame state based on hasPhotoFrame and returns the new width, which is 0 once the
     * frame is off.
     */
    public float toggleFrame() {
        if (hasPhotoFrame())
            setPhotoFrame(false);
        else
            setPhotoFrame(true);

        return _meta.frameW;

    }

    /**
     * Returns the scale that makes origRect fit or cover coverRect, chosen by the _option field.
     * Example: orig 200x100 (ratio 2) and cover 100x100 (ratio 1). Fill picks the height scale
     * 100/100 = 1.0, so the 200 width overflows the cover. Fit picks the width scale 100/200 =
     * 0.5, so the result is 100x50 inside the cover.
     */
    protected float internalGetZoomForRectCoverRect(RectF origRect, RectF coverRect) {
        float zoom;
        float poorRatio = origRect.width() / origRect.height();
        float richRatio = coverRect.width() / coverRect.height();

        boolean _fill = _option == ProperRectOption.Fill;
        if (_fill) {
            if (poorRatio < richRatio) {
                zoom = coverRect.width() / origRect.width();
            } else {
                zoom = coverRect.height() / origRect.height();
            }
        } else {
            if (poorRatio > richRatio) {
                zoom = coverRect.width() / origRect.width();
            } else {
                zoom = coverRect.height() / origRect.height();
            }
        }

        return zoom;

    }

    /**
     * Scales the rect about the point (width/2, height/2), which is the rect's centre only when
     * its top-left sits at the origin. Example: (0,0,100,50) zoomed by 2 becomes (-50,-25,150,75).
     */
    protected void internalZoomRect(RectF rect, float zoom) {
        Matrix m = new Matrix();
        m.postTranslate(-rect.width() / 2, -rect.height() / 2);
        m.postScale(zoom, zoom);
        m.postTranslate(rect.width() / 2, rect.height() / 2);

        m.mapRect(rect);
    }

    /**
     * Each axis is handled on its own. When the rect is smaller than the cover it is shifted to
     * lie inside the cover; when it is as large or larger it is shifted so it leaves no gap at
     * either cover edge. Example: a 200-wide rect at left 10 over a cover from 0 to 100 has left >
     * cover.left, so it moves by -10 to start at 0.
     */
    protected void internalMoveRectToCoverRect(RectF rect, RectF cover) {

        if (rect.width() < cover.width()) {
            if (rect.right > cover.right) {
                rect.offset(cover.right - rect.right, 0);
            } else if (rect.left < cover.left) {
                rect.offset(cover.left - rect.left, 0);
            }
        } else {
            if (rect.right < cover.right) {
                rect.offset(cover.right - rect.right, 0);
            } else if (rect.left > cover.left) {
                rect.offset(cover.left - rect.left, 0);
            }
        }

        if (rect.height() < cover.height()) {
            if (rect.bottom > cover.bottom) {
                rect.offset(0, cover.bottom - rect.bottom);
            } else if (rect.top < cover.top) {
                rect.offset(0, cover.top - rect.top);
            }
        } else {
            if (rect.bottom < cover.bottom) {
                rect.offset(0, cover.bottom - rect.bottom);
            } else if (rect.top > cover.top) {
                rect.offset(0, cover.top - rect.top);
            }
        }

    }

    /**
     * Turns the offset point -90 degrees about the edge-rect centre with an Android matrix
     * (degrees, y pointing down), then lowers the radian rotate by π/2 and wraps it. Example:
     * rotate 0 becomes 3π/2. The offset must follow the rotation or the photo would jump in the
     * slot.
     */
    public void rotateCCW90() {
        RectF _edge = internalGetEdgeRect();
        PointF centerPoint = new PointF(_edge.centerX(), _edge.centerY());
        Matrix matrix = new Matrix();
        matrix.postTranslate(-centerPoint.x, -centerPoint.y);
        matrix.postRotate(-90);
        matrix.postTranslate(centerPoint.x, centerPoint.y);

        float[] pts = { _meta.offsetX, _meta.offsetY };
        matrix.mapPoints(pts);

        _meta.offsetX = pts[0];
        _meta.offsetY = pts[1];

        _meta.rotate = internalLimitRotate((float) (_meta.rotate - Math.PI / 2));
    }

    /**
     * Mirror of rotateCCW90: the offset turns +90 degrees about the edge centre and rotate rises
     * by π/2. Example: 3π/2 plus π/2 wraps to 0.
     */
    public void rotateRCCW90() {
        RectF _edge = internalGetEdgeRect();
        PointF centerPoint = new PointF(_edge.centerX(), _edge.centerY());

        Matrix matrix = new Matrix();
        matrix.postTranslate(-centerPoint.x, -centerPoint.y);
        matrix.postRotate(90);
        matrix.postTranslate(centerPoint.x, centerPoint.y);

        float[] pts = { _meta.offsetX, _meta.offsetY };
        matrix.mapPoints(pts);

        _meta.offsetX = pts[0];
        _meta.offsetY = pts[1];

        _meta.rotate = internalLimitRotate((float) (_meta.rotate + Math.PI / 2));
    }

    /**
     * Sets rotate to the absolute angle r rather than adding to it. The offsets are turned by a
     * matching angle in degrees: π/2 maps to -270, π to -180 and 3π/2 to -90. An r of 0 returns at
     * once and leaves rotate and the offsets unchanged.
     */
    public void rotate(float r) {
        RectF _edge = internalGetEdgeRect();
        PointF centerPoint = new PointF(_edge.centerX(), _edge.centerY());

        float v = 0.0f;

        if (internalIsFloatEqual(r, 0))
            return;
        else if (internalIsFloatEqual(r, (float) (Math.PI / 2)))
            v = -270.0f;
        else if (internalIsFloatEqual(r, (float) (Math.PI)))
            v = -180.0f;
        else if (internalIsFloatEqual(r, (float) (Math.PI * 1.5f)))
            v = -90.0f;

        Matrix matrix = new Matrix();
        matrix.postTranslate(-centerPoint.x, -centerPoint.y);
        matrix.postRotate(v);
        matrix.postTranslate(centerPoint.x, centerPoint.y);

        float[] pts = { _meta.offsetX, _meta.offsetY };
        matrix.mapPoints(pts);

        _meta.offsetX = pts[0];
        _meta.offsetY = pts[1];

        _meta.rotate = internalLimitRotate(r);
    }

    public void flipBitmapV() {
        _meta.flippedVertical = !_meta.flippedVertical;

    }

    public void flipBitmapH() {
        _meta.flippedHorizontal = !_meta.flippedHorizontal;
    }

    public void filterEffect(int filterEffect) {
        _meta.filterEffect = filterEffect;
    }

    /**
     * Offsets add up, so successive drags move the photo cumulatively.
     */
    public void offset(float dx, float dy) {
        _meta.offsetX += dx;
        _meta.offsetY += dy;
    }

    public float thresholdZoomWhenHitPageEdgeBorder() {
        return 1.0f;
    }

    /**
     * Scales the offset point about the given centre and multiplies zoom, so the point under the
     * centre stays put. Example: offset (10,0), centre (0,0) and scale 2 give offset (20,0), and
     * zoom goes from 1 to 2.
     */
    public void zoom(PointF center, float scale) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-center.x, -center.y);
        matrix.postScale(scale, scale);
        matrix.postTranslate(center.x, center.y);

        float[] pts = { _meta.offsetX, _meta.offsetY };
        matrix.mapPoints(pts);

        _meta.offsetX = pts[0];
        _meta.offsetY = pts[1];
        _meta.zoom *= scale;
    }

    /**
     * @param path
     *            image's path
     */
    public void doFaceDetect(String path) {

    }

    /**
     * Returns a new drawable whose pixels are not changed; the gray look comes from a colour
     * filter with saturation 0, so it only shows when the drawable is drawn.
     */
    public static BitmapDrawable grayBitmap(Resources res, BitmapDrawable bm) {

        Bitmap bmSrc = bm.getBitmap();

        // create the grayscaled version
        Bitmap bmpGrayscale = Bitmap.createScaledBitmap(bmSrc, bmSrc.getWidth(), bmSrc.getHeight(), true);

        BitmapDrawable result = new BitmapDrawable(res, bmpGrayscale);

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        result.setColorFilter(f);

        return result;

    }


    /**
     * Unlike grayBitmap, the sepia tone is written into the pixels by toSephia before the drawable
     * is made.
     */
    public static BitmapDrawable sepiaBitmap(Resources res, BitmapDrawable bm) {

        Bitmap sourceBm = toSephia(bm);
        Bitmap bmpSephia = Bitmap.createScaledBitmap(sourceBm, sourceBm.getWidth(), sourceBm.getHeight(), true);
        BitmapDrawable result = new BitmapDrawable(res, bmpSephia);

        return result;
    }

    /**
     * Linear mix: factor 0 gives dst and factor 1 gives src.
     */
    private static float blend(float dst, float src, float factor) {
        return (dst) * (1 - factor) + src * factor;
    }

    /**
     * Builds a new ARGB_8888 bitmap with each pixel replaced by weighted sums of its RGB channels.
     * The source alpha is dropped because Color.rgb makes every pixel opaque. The arrays hold
     * width*height ints, so memory grows with image area.
     */
    public static Bitmap toSephia(BitmapDrawable bm) {
        Bitmap bmSrc = bm.getBitmap();
        int height = bmSrc.getHeight();
        int width = bmSrc.getWidth();

        Bitmap bmpSepia = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] sepiaArray = new int[width * height];
        int[] pixelsArray = new int[width * height];

        bmSrc.getPixels(pixelsArray, 0, width, 0, 0, width, height);
        int pa[] = pixelsArray;
        int i = 0;
        for (int len = pa.length; i < len; ++i) {

            int origPixel = pa[i];
            int rOrig = Color.red(origPixel);
            int gOrig = Color.green(origPixel);
            int bOrig = Color.blue(origPixel);

            // A blend factor of 1.0 gives the weighted sum alone. Example: a white pixel
            // (255,255,255) becomes R 255*1.000 = 255, G 255*0.890 = 226 and B 255*0.693 = 176
            // after truncation.
            int in_sepiaR = (int) blend(rOrig, (int) (rOrig * 0.291 + gOrig * 0.569 + bOrig * 0.14), 1.0f);
            int in_sepiaG = (int) blend(gOrig, (int) (rOrig * 0.258 + gOrig * 0.508 + bOrig * 0.124), 1.0f);
            int in_sepiaB = (int) blend(bOrig, (int) (rOrig * 0.201 + gOrig * 0.395 + bOrig * 0.097), 1.0f);

            // Only the upper bound needs clamping: red's weights add up to exactly 1.0, and
            // negative results can't occur with non-negative inputs and weights.
            if (in_sepiaR > 255)
                in_sepiaR = 255;
            if (in_sepiaB > 255)
                in_sepiaB = 255;
            if (in_sepiaG > 255)
                in_sepiaG = 255;

            sepiaArray[i] = Color.rgb(in_sepiaR, in_sepiaG, in_sepiaB);
        }
        bmpSepia.setPixels(sepiaArray, 0, width, 0, 0, width, height);
        return bmpSepia;
    }

    /**
     * Gives a drawable with no colour filter, used to go back to the unfiltered look.
     */
    public static BitmapDrawable colorBitmap(Resources res, BitmapDrawable bm) {

        Bitmap bmSrc = bm.getBitmap();

        // create an unfiltered copy
        Bitmap bmpColor = Bitmap.createScaledBitmap(bmSrc, bmSrc.getWidth(), bmSrc.getHeight(), true);

        BitmapDrawable result = new BitmapDrawable(res, bmpColor);
        result.setColorFilter(null);

        return result;

    }

    /**
     * Keeps an image's pixel size and item id without holding the pixels themselves.
     */
    public static class BitmapObject{
        private int width = 0;
        private int height = 0;
        private String itemID = new String();

        public BitmapObject(String itemID, int width, int height) {
            this.setItemID(itemID);
            this.setWidth(width);
            this.setHeight(height);
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getItemID() {
            return itemID;
        }

        public void setItemID(String itemID) {
            this.itemID = itemID;
        }

        /**
         * Empty only when both sizes are 0; a zero width with a nonzero height is not empty.
         */
        public boolean isEmpty(){
            if (width == 0 && height == 0)
                return true;
            else
                return false;
        }
    }
    
    public void applyNoBlankLimit() {
        
    }
    
    
    public PointF getEyeCenter() {
        return _eyeCenter;
    }

    public void setEyeCenter(PointF mEyeCenter) {
        this._eyeCenter = mEyeCenter;
    }

    public WDFace getTotalFace() {
        return _totalFace;
    }

    public void setTotalFace(WDFace totalFace) {
        this._totalFace = totalFace;
    }
    /**
     * (-1,-1) is the marker for having no eye centre; resetFaceInfo restores it.
     */
    protected PointF _eyeCenter = new PointF(-1, -1);
    public static int defaultFrameColor = Color.WHITE;

    public boolean checkCoverHitPageBorderWhenFitinit() {
        return false;
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public void setFaces(List<WDFace> faces) {
        this.faces = faces;
    }

    public void setFitInit(boolean fit_init) {
        _meta.fit_init = fit_init;
        Logger.debug("PhotoEditHelper", "doEnlargeShrink--->fitinit = " + fit_init);
    }

    public boolean isFitInit(){
        return _meta.fit_init;
    }

    /**
     * Copies the eye centre, total face and face list from a cart item; hasEyePosition then
     * depends only on whether a total face came with it.
     */
    public void initFaceInfo(PrintCart.CartItem tempItem) {
        _eyeCenter = new PointF((float) tempItem.getEyeCenterX(), (float) tempItem.getEyeCenterY());
        _totalFace = tempItem.getTotalFace();
        faces = tempItem.getFaces();
    }

    public void resetFaceInfo() {
        _eyeCenter = new PointF(-1, -1);
        _totalFace = null;
        faces = null;
    }

    public boolean hasEyePosition() {
        return _totalFace != null;
    }

    public void doSetRelativeMeta(ImageMeta relMeta, boolean resetOffset, boolean resetRotate){

    }

    /**
     * These rect accessors return 0 for a null rect instead of dereferencing it.
     */
    protected float rectGetMinX(RectF r) {
        return null == r ? 0 : r.left;
    }

    protected float rectGetMinY(RectF r) {
        return null == r ? 0 : r.top;
    }

    protected float rectGetMaxX(RectF r) {
        return null == r ? 0 : r.right;
    }

    protected float rectGetMaxY(RectF r) {
        return null == r ? 0 : r.bottom;
    }

    public Matrix getMatrix(ImageMeta srcMeta) {

        return null;

    }

    protected float rectGetWidth(RectF r) {
        return null == r ? 0 : r.width();
    }

    protected float rectGetHeight(RectF r) {
        return null == r ? 0 : r.height();
    }

    /**
     * Rebuilds the face rects in view coordinates from the current meta's matrix. Both results are
     * cleared first so stale rects from an earlier photo or meta never survive. Returns early,
     * keeping the old results, when the photo or bitmap is missing.
     */
    public void initFaceRect(WDPhoto wdPhoto) {
        if (null == wdPhoto || null == getBitmap())
            return;
        Matrix _imgMatrix = getMatrix(getCurrentMeta());
        mFaceRects = null;
        mTotalFaceRect = null;
        // The fallback branch is taken when there is no eye center or no eye position. A null
        // eye center is treated like the -1 marker.
        if (null == wdPhoto.getmEyeCenter() || !wdPhoto.hasEyePosition()) {
            mFaceRects = new ArrayList<RectF>();
            PointF eyeCenter = wdPhoto.getmEyeCenter();
            int width = getBitmap().getWidth();
            int height = getBitmap().getHeight();
            // face rect
            RectF rect;
            // Both the -1 marker and the -2 marker lead to a rect covering the top-left tenth of
            // the bitmap in each direction, mapped into view space.
            if (null == eyeCenter || eyeCenter.x == -1 || eyeCenter.y == -1) {
                rect = new RectF(0, 0, width * 0.1f, height * 0.1f);
                _imgMatrix.mapRect(rect);
            } else if (eyeCenter.x == -2 || eyeCenter.y == -2) {
                rect = new RectF(0, 0, width * 0.1f, height * 0.1f);
                _imgMatrix.mapRect(rect);
            }
        } else {
            if (null != wdPhoto.getFaces() && wdPhoto.getFaces().size() > 0) {
                mFaceRects = new ArrayList<RectF>();
                RectF fr;
                // Relative face coordinates are scaled by the bitmap size. Example: relativeX
                // 0.25, relativeWidth 0.5 and width 800 give left 200 and right 600, which the
                // matrix then maps into view space.
                for (WDFace f : wdPhoto.getFaces()) {
                    int width = getBitmap().getWidth();
                    int height = getBitmap().getHeight();
                    float left = (float) f.relativeX * width;
                    float top = (float) f.relativeY * height;
                    float right = (float) (f.relativeX * width + f.relativeWidth * width);
                    float bottom = (float) (f.relativeY * height + f.relativeHeight * height);
                    fr = new RectF(left, top, right, bottom);
                    _imgMatrix.mapRect(fr);
                    mFaceRects.add(fr);
                }
            }

            if (null != wdPhoto.getTotalFace()) {

                // Also stores the photo's total face on this helper, so getTotalFace and
                // hasEyePosition reflect it afterwards.
                _totalFace = wdPhoto.getTotalFace();
                int width = getBitmap().getWidth();
                int height = getBitmap().getHeight();
                // The total face box is padded on every side by 1dp plus one pixel and clamped to
                // the bitmap bounds 0 to width and 0 to height before mapping. The padding keeps
                // the box from sitting right on the face edges.
                mTotalFaceRect = new RectF(Math.max((float) _totalFace.relativeX * width - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1) - 1, 0), Math.max((float) _totalFace.relativeY * height - CommonUtils
                        .dipToPixels(PurpleRainApp.getLastInstance(), 1) - 1, 0), Math.min((float) (_totalFace.relativeX * width + _totalFace.relativeWidth * width
                        + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1) + 1.0), width), Math.min((float) (_totalFace.relativeY * height + _totalFace.relativeHeight * height
                        + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1) + 1.0), height));

                _imgMatrix.mapRect(mTotalFaceRect);

            }

        }
    }

    public List<RectF> getFaceRects() {
        return mFaceRects;
    }

    public RectF getTotalFaceRect() {
        return mTotalFaceRect;
    }

    /**
     * Maps the full bitmap bounds through the current meta's matrix to show where the image lands
     * in view space.
     */
    public RectF getImageRect() {
        RectF iRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        getMatrix(getCurrentMeta()).mapRect(iRect);

        return iRect;
    }

    /**
     * Returns false only when the given rect fully contains the edge rect, which is when the
     * intersection equals the edge rect. Example: edge (0,0,100,100) with photo (-10,-10,110,110)
     * gives false, while photo (5,0,110,100) gives true because a strip on the left is uncovered.
     */
    public boolean isPhotoExceedEdge(RectF rect) {
        RectF successRect = internalGetEdgeRect();

        RectF res = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        // no intersection
        if (!res.intersect(successRect))
            return true;
        // has intersection but exceed edge.
        if (!res.equals(successRect))
            return true;
        return false;
    }


    
    /**
     * Checks against a slot rect at the origin sized by the frame size. Returns false only when
     * the given rect lies fully inside it, which is when the intersection leaves the rect
     * unchanged. Example: a slot of 100x100 with face (90,10,120,40) gives true.
     */
    public boolean isTotalfaceExceedSlotEdge(RectF rect) {
        RectF successRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);

        RectF res = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        // no intersection
        if (!res.intersect(successRect))
            return true;
        // has intersection but exceed edge.
        if (!res.equals(rect))
            return true;
        return false;
    }

}

/*
 * Keeps the edit state of one photo in a frame as an ImageMeta (offset, zoom, rotation in radians,
 * flips, frame width, filter) and changes it through offset, zoom, quarter-turn, flip, frame and
 * filter calls. Each change writes straight into the shared currentMeta. Rotation and zoom move
 * the offset point around a pivot with an android Matrix, and the rotation pivot is the centre of
 * the rect from internalGetEdgeRect. Hooks such as getMatrix, getOriginMeta, getRelativeMeta and
 * internalGetBleedRect return null or do nothing at this level. Static helpers fit or fill one
 * rect's aspect ratio to another, and build gray, sepia or unfiltered drawables.
 */
package com.zalrolix.fplib.workflow.edit;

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
import com.zalrolix.fplib.mode.WDFace;

import java.util.List;

public class PhotoEditHelperBase {
    
    /**
     * Vertical placement used by calcProperRect: VTop aligns the result's top with the source's
     * top, and VCenter keeps the centring from the inset.
     */
    public enum VerticalAnchor {
        VTop,
        VCenter,
    }
    
    /**
     * Fit gives the largest rect of the target aspect ratio inside the source. Fill gives the
     * smallest one that contains it.
     */
    public enum ScaleMode {
        Fit,
        Fill,
    }
    
    protected ItemImage bitmap;
    protected SizeF imageSize;
    protected SizeF frameSize;
    protected String frameId;

    public static int unsetValue = -1;
    
    protected WDFace totalFace;

    protected List<WDFace> faces;
    
    protected String url;
    
    protected static float epsilon = 0.01f;
    
    /**
     * Single mutable edit state that every editing call reads and changes; getCurrentMeta hands
     * out this same object, not a copy.
     */
    protected ImageMeta currentMeta = new ImageMeta ();
    
    /**
     * (-1,-1) marks an eye centre that has not been set; hasEyePosition tests totalFace, not this
     * point.
     */
    protected PointF eyeCenter = new PointF(-1,-1);
    
    protected ScaleMode scaleMode;
    protected SizeF viewSize;

    protected RectF bleeding;

    private List<RectF> rects = null;

    private RectF cachedRect = null ;
    
    public void setViewSize (SizeF input) { viewSize = input; }
    public void setBleeding (RectF input) { bleeding = input; }
    public void setFrameSize (SizeF input) { frameSize = input; }
    
    public ItemImage getBitmap () { return bitmap; }
    public void setUrl (String input) { url = input; }    

    /**
     * Pivot source for rotateCCW90 and rotateRCCW90; it defers to internalGetBleedRect, which
     * returns null at this level.
     */
    protected RectF internalGetEdgeRect () { return internalGetBleedRect(); }
    protected RectF internalGetBleedRect () {return null;}

    /**
     * Float comparison with an absolute tolerance of 0.01, shared by the rotation wrap and the
     * frame check.
     */
    protected boolean internalIsFloatEqual (float a, float b) { return Math.abs(a-b)<epsilon;}
    
    /**
     * Wraps an angle in radians into [0, 2π). For example, -π/2 becomes 3π/2 ≈ 4.712.
     */
    public float internalLimitRotate (float rotate) {

        while (rotate<0) rotate+=2*Math.PI;
        while (rotate>2*Math.PI) rotate-=2*Math.PI;
        
        // Any value within 0.01 of 2π, including exactly 2π, which the loop above lets through, is
        // snapped to 0.
        if (internalIsFloatEqual(rotate, (float) (2*Math.PI))) rotate = 0;
        
        return rotate;
    }

    public static boolean isAlmostSquareBitmap (int w, int h) {
        // With squareTolerance 0.1, ratios from 0.9 to 1.1 count as square. For example, 100x105
        // gives 0.952, which is true. A zero h gives an infinite or NaN ratio, which is false.
        float bmpRatio = w/(float)h;
        return bmpRatio>=1-squareTolerance && bmpRatio<=1+squareTolerance;
    }
    
    public static boolean isSelectSuqareSize (RectF rect) {
        // Same tolerance test as isAlmostSquareBitmap, applied to a rect's width over height.
        float bmpRatio = (rect.right - rect.left)/(rect.bottom - rect.top);
        return bmpRatio>=1-squareTolerance && bmpRatio<=1+squareTolerance;
    }
    
    public static RectF calcProperRect(RectF src, RectF viewHole,
            ScaleMode scaleMode, VerticalAnchor verticalAnchor) {
        
        RectF rv = new RectF (src);
        // Both ratios are width over height. A zero-height rect gives Infinity or NaN and skews
        // the branch choice.
        float srcRatio = src.width()/src.height(), viewRatio = viewHole.width()/viewHole.height();
        
        switch (scaleMode) {
        case Fit:
            // keep all image inside
            if (srcRatio > viewRatio) {
                // Source is wider than the hole's shape, so trim the width. For src 200x100 and a
                // 100x100 hole: newHolderW = 100, inset 50 on each side, giving a 100x100 rect
                // centred in src.
                float newHolderW = src.height()*viewRatio;
                rv.inset((src.width()-newHolderW)/2, 0);
            } else {
                float newHolderH = src.width()/viewRatio;
                rv.inset(0, (src.height()-newHolderH)/2);
            }
            break;
            
        case Fill:
            // Negative insets grow the rect. For src 200x100 and a 100x100 hole: newHolderH = 200,
            // inset -50 vertically, giving 200x200 around src.
            if (srcRatio<viewRatio) {
                float newHolderW = src.height()*viewRatio;
                rv.inset((src.width()-newHolderW)/2, 0);
            } else {
                float newHolderH = src.width()/viewRatio;
                rv.inset(0, (src.height()-newHolderH)/2);
            }
            break;

        default:
            Logger.error("calcProperRect", "Invalid option");
            break;
        }
        
        switch (verticalAnchor) {
        case VTop:
            // Moves the result so its top equals src.top. Under Fill this lets it extend only
            // downward.
            rv.offset(0, src.top-rv.top);
            break;

        case VCenter:
            break;

        default:
            Logger.error("calcProperRect", "Invalid anchor");
            break;
        }
        
        return rv;
    }
    
    /**
     * Parcelable snapshot of the edit state. Offsets are in the same coordinate space as the edge
     * rect used as the rotation pivot.
     */
    public static class ImageMeta implements Parcelable {
        public RectF photoRect;
        public float offsetX = 0;
        public float offsetY = 0;
        public float zoom = 1;
        public float rotation = 0;
        public boolean flippedV = false;
        public boolean flippedH = false;
        public float frameWidth = 0;
        /**
         * Holds one of the FILTER_ values below. They are plain static ints, not final, so they
         * are not compile-time constants.
         */
        public int filterEffect = ImageMeta.FILTER_NONE;
        public static int FILTER_NONE = 0;
        public static int FILTER_GRAY = 1;
        public static int FILTER_SEPIA = 2;
        /**
         * Read and written only through toString and the parcel here. Its meaning is decided by
         * callers.
         */
        public boolean fitInit = false;

        @Override
        public String toString() {
            String rv = "offsetX:" + offsetX + " offsetY:" + offsetY
                    + " zoom:" + zoom + " rotate:" + rotation
                    + " flippedH:" + flippedH + " flippedV:" + flippedV
                    + " filterEffect:" + filterEffect + " frameW:" + frameWidth + " fit_init:" + fitInit;
            return rv;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order must match the read order in ImageMeta(Parcel) exactly. Note that
            // flippedH goes before flippedV, unlike the field order. Booleans travel as single
            // bytes.
            out.writeParcelable(photoRect, 0);
            out.writeFloat(offsetX);
            out.writeFloat(offsetY);
            out.writeFloat(zoom);
            out.writeFloat(rotation);
            out.writeByte((byte) (flippedH ? 1:0));
            out.writeByte((byte) (flippedV ? 1:0));
            out.writeFloat(frameWidth);
            out.writeInt(filterEffect);
            out.writeByte((byte) (fitInit ? 1:0));
        }

        public static final Parcelable.Creator<ImageMeta> CREATOR
        = new Parcelable.Creator<ImageMeta>() {
            public ImageMeta createFromParcel(Parcel in) {
                return new ImageMeta(in);
            }

            public ImageMeta[] newArray(int size) {
                return new ImageMeta[size];
            }
        };

        public ImageMeta() {
            // default value
        }

        private ImageMeta(Parcel in) {
            // Reads fields in the same sequence as writeToParcel. Any non-zero byte means true.
            photoRect = in.readParcelable(RectF.class.getClassLoader());
            offsetX = in.readFloat();
            offsetY = in.readFloat();
            zoom = in.readFloat();
            rotation = in.readFloat();
            flippedH = in.readByte() == 0 ? false:true;
            flippedV = in.readByte() == 0 ? false:true;
            frameWidth = in.readFloat();
            filterEffect = in.readInt();
            fitInit = in.readByte() == 0 ? false:true;;
        }
    }


    protected ScaleMode getCurrentOption () { return null; }

    public Matrix getMatrix(ImageMeta metaData) {
        return null;
    }

    public void applyNoBlankLimit () {}

    public void setBitmap(ItemImage input) {}
    
    
    
    public ImageMeta getOriginMeta () { return null; }

    public ImageMeta getRelativeMeta() { return null; }

    public void setRelativeMeta(ImageMeta meta) {}

    /**
     * Returns 0.3 whatever the frameId, so all frames share one thickness.
     */
    public static float getPhotoFrameThickness(String frameId) {
        return 0.3f;
    }

    public boolean hasPhotoFrame () {
        // A frame counts as present only when its width is above 0.01, so 0 and tiny float
        // leftovers read as no frame.
        return currentMeta.frameWidth > epsilon;
    }
    
    public void rotateCCW90 ()
    {
        // Pivot is the edge rect's centre, so this needs a non-null edge rect.
        RectF edgeRect = internalGetEdgeRect();
        PointF toRotate = new PointF (edgeRect.centerX(), edgeRect.centerY());
        
        Matrix matrix = new Matrix ();
        matrix.postTranslate(-toRotate.x, -toRotate.y);
        // Android rotates in degrees, and with y pointing down -90 is a counter-clockwise turn.
        // For centre (50,50), an offset of (100,50) maps to (50,0).
        matrix.postRotate(-90);
        matrix.postTranslate(toRotate.x, toRotate.y);
        
        
        float [] point = new float[] { currentMeta.offsetX, currentMeta.offsetY};
        matrix.mapPoints(point);
        
        currentMeta.offsetX = point[0];
        currentMeta.offsetY = point[1];
        // The stored rotation is in radians, so the quarter turn is π/2. It is then wrapped into
        // [0, 2π).
        currentMeta.rotation = internalLimitRotate((float) (currentMeta.rotation-Math.PI/2));

    }
    public void rotateRCCW90 ()
    {
        RectF edgeRect = internalGetEdgeRect();
        PointF toRotate = new PointF (edgeRect.centerX(), edgeRect.centerY());
        
        Matrix matrix = new Matrix ();
        matrix.postTranslate(-toRotate.x, -toRotate.y);
        // The opposite quarter turn: with centre (50,50), an offset of (100,50) maps to (50,100),
        // and rotation grows by π/2.
        matrix.postRotate(90);
        matrix.postTranslate(toRotate.x, toRotate.y);
        
        
        float [] point = new float[] { currentMeta.offsetX, currentMeta.offsetY};
        matrix.mapPoints(point);
        
        currentMeta.offsetX = point[0];
        currentMeta.offsetY = point[1];
        currentMeta.rotation = internalLimitRotate((float) (currentMeta.rotation+Math.PI/2));

    }

    public void offset(float offsetX, float offsetY) {

        currentMeta.offsetX+=offsetX;
        currentMeta.offsetY+=offsetY;
        
    }

    /**
     * Scales about center, so the point under center stays put. For center (10,10), offset (20,10)
     * and zoomChange 2: the offset becomes (30,10) and zoom goes from 1 to 2.
     */
    public void zoom(PointF center, float zoomChange) {

        Matrix matrix = new Matrix ();
        matrix.postTranslate(-center.x, -center.y);
        matrix.postScale(zoomChange,zoomChange);
        matrix.postTranslate(center.x, center.y);
        
        float [] point = new float[] { currentMeta.offsetX, currentMeta.offsetY};
        matrix.mapPoints(point);
        
        currentMeta.offsetX = point[0];
        currentMeta.offsetY = point[1];
        currentMeta.zoom*=zoomChange;
    }

    public float setPhotoFrame(boolean isPhotoFrame) {

        // Turning the frame on takes the thickness from getPhotoFrameThickness, and turning it off
        // sets the width to exactly 0.
        if (isPhotoFrame)
            currentMeta.frameWidth = getPhotoFrameThickness(frameId);
        else
            currentMeta.frameWidth = 0;
        
        // The returned rect is not used here; the call only runs internalGetEdgeRect.
        getEdgeRect();
        
        return currentMeta.frameWidth;
    }


    public float toggleFrame() {

        // Decides by hasPhotoFrame, so a width at or below 0.01 counts as off and turns the frame
        // on.
        if (hasPhotoFrame()) {
            setPhotoFrame( false);
        } else {
            setPhotoFrame(true);
        }
        
        return currentMeta.frameWidth;
    }


    public ImageMeta getCurrentMeta() {
        return currentMeta;
    }

    public RectF getEdgeRect() {
        return internalGetEdgeRect();
    }

    public void flipBitmapV() {
        currentMeta.flippedV = !currentMeta.flippedV;
        
    }

    public void flipBitmapH() {
        currentMeta.flippedH = !currentMeta.flippedH;
    }

    public void filterEffect(int i) {
        currentMeta.filterEffect = i;
    }

    /**
     * Returns the scale that makes rect fit inside hole or cover it, depending on the instance
     * scaleMode; any mode but Fill, including null, fits. For rect 200x100 and hole 100x100: Fill
     * gives 100/100 = 1, Fit gives 100/200 = 0.5.
     */
    protected float internalGetZoomForRectCoverRect (RectF rect, RectF hole) {
        float ratioSrc = rect.width()/rect.height();
        float ratioHole = hole.width()/hole.height();
        
        float dstFit, src;
        if (scaleMode == ScaleMode.Fill) {
            if (ratioSrc<ratioHole) {
                dstFit = hole.width();
                src = rect.width();
            } else {
                dstFit = hole.height();
                src = rect.height();
            }
        } else {
            if (ratioSrc>ratioHole) {
                dstFit = hole.width();
                src = rect.width();
            } else {
                dstFit = hole.height();
                src = rect.height();
            }
        }
        
        return dstFit / src;
    }

    protected void internalZoomRect (RectF input, float zoom) {
        Matrix tempM = new Matrix();
        // Scales about the point (width/2, height/2), which is the rect's centre only when its
        // left and top are 0. For example, (0,0,100,50) at zoom 2 becomes (-50,-25,150,75).
        tempM.postTranslate(-input.width()/2, -input.height()/2);
        tempM.postScale(zoom, zoom);
        tempM.postTranslate(input.width()/2, input.height()/2);
        tempM.mapRect(input);
    }
    
    /**
     * Per axis, a target smaller than the hole is pushed back inside it. A target at least as
     * large is shifted so no gap shows, and nothing is resized. For example, target 60..260 over
     * hole 50..150 moves by -10 to 50..250.
     */
    protected void internalMoveRectToCoverRect (RectF target, RectF hole) {
        if (target.width()<hole.width()) {
            if (target.right>hole.right) {
                target.offset(hole.right-target.right, 0);
            } else if (target.left<hole.left) {
                target.offset(hole.left-target.left, 0);
            }
        } else {
            if (target.right<hole.right) {
                target.offset(hole.right-target.right, 0);
            } else if (target.left>hole.left) {
                target.offset(hole.left-target.left, 0);
            }
        }
        
        if (target.height()<hole.height()) {
            if (target.bottom>hole.bottom) {
                target.offset(0, hole.bottom-target.bottom);
            } else if (target.top<hole.top) {
                target.offset(0, hole.top-target.top);
            }
            
        } else {
            if (target.bottom<hole.bottom) {
                target.offset(0, hole.bottom-target.bottom);
            } else if (target.top>hole.top) {
                target.offset(0, hole.top-target.top);
            }
        }
    }
    
    /*
     * Color Adjustment
     */
    
    public static BitmapDrawable grayBitmap(Resources res,BitmapDrawable bmpDraw) {
        
        // Define a color matrix
        Bitmap bmpOriginal = bmpDraw.getBitmap();
        // Keeps the same size. The gray look comes only from the drawable's saturation-0 colour
        // filter below, so the pixels stay in colour.
        Bitmap bmpGrayScale = Bitmap.createScaledBitmap(bmpOriginal, bmpOriginal.getWidth(), bmpOriginal.getHeight(), true);

        BitmapDrawable rv = new BitmapDrawable (res, bmpGrayScale);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        rv.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        return rv;
    }
    
    public static BitmapDrawable sepiaBitmap(Resources res,BitmapDrawable bmpDraw) {
        
        // The sepia tone is baked into new pixels, so unlike grayBitmap no colour filter is set.
        Bitmap bmpSepia = toSephia (bmpDraw);

        Bitmap bmpGrayScale = Bitmap.createScaledBitmap(bmpSepia, bmpSepia.getWidth(), bmpSepia.getHeight(), true);
        BitmapDrawable rv = new BitmapDrawable (res, bmpGrayScale);
        return rv;
    }
    
    public static Bitmap toSephia(BitmapDrawable orignalImage) {
        Bitmap bmpOriginal = orignalImage.getBitmap();
        int height = bmpOriginal.getHeight();
        int width = bmpOriginal.getWidth();
        // A new ARGB_8888 bitmap of the same size is filled from the computed pixel array.
        Bitmap sepiaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sepiaBitmap.setPixels(pixelsSepia(bmpOriginal), 0, width, 0, 0,
                width, height);
        return sepiaBitmap;
    }
    
    private static int[] pixelsSepia(Bitmap original) {
        double red;
        double blue;
        double green;
        int height = original.getHeight();
        int width = original.getWidth();

        // Two full-size int buffers, one read and one written, so memory grows with width*height.
        int[] pixels = new int[width * height];
        int[] result = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < height * width; index++) {
            int r = Color.red(pixels[index]);
            int g = Color.green(pixels[index]);
            int b = Color.blue(pixels[index]);

            // Weighted mix of the original channels. For the pixel (200,100,50) this gives 122,
            // 108 and 84 after truncation.
            int sepiaRed = (int) (r * 0.291 + g * 0.569 + b * 0.140);
            int sepiaGreen = (int) (r * 0.258 + g * 0.508 + b * 0.124);
            int sepiaBlue = (int) (r * 0.201 + g * 0.395 + b * 0.097);

            // With proportion 1 the interpolation returns the sepia value unchanged.
            red = interpolate(r, sepiaRed, 1);
            green = interpolate(g, sepiaGreen, 1);
            blue = interpolate(b, sepiaBlue, 1);

            // Clamps keep each channel within the 0..255 range that Color.rgb expects.
            if (red > 255) {
                red = 255;
            }

            if (blue > 255) {
                blue = 255;
            }

            if (green > 255) {
                green = 255;
            }
            // Color.rgb builds an opaque colour, so the source alpha is dropped.
            result[index] = Color.rgb((int) red, (int) green, (int) blue);
        }

        return result;
    }
    
    public static BitmapDrawable colorBitmap(Resources res,BitmapDrawable bmpDraw) {
        Bitmap bmpOriginal = bmpDraw.getBitmap();
        Bitmap bmpGrayScale = Bitmap.createScaledBitmap(bmpOriginal, bmpOriginal.getWidth(), bmpOriginal.getHeight(), true);
        BitmapDrawable rv = new BitmapDrawable (res, bmpGrayScale);
        // A null filter gives the unfiltered look, which lets this undo grayBitmap's effect on a
        // fresh drawable.
        rv.setColorFilter(null);
        return rv;
    }

    private static float interpolate(float a, float b, float proportion) {
        return a * (1 - proportion) + b * proportion;
    }
    
    /**
     * Holds only an id and pixel dimensions, not any image data.
     */
    public static class ItemImage {
        
    	private int width=0;
    	private int height=0;
    	private String itemId=new String();
    	
        public ItemImage(String itemId, int width, int height) {
        	setItemID(itemId);
        	setWidth(width);
        	setHeight(height);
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

		public void setItemID(String itemId) {
	        this.itemId = itemId;
        }
    }

    /*
     * Common Face method
     */
    public PointF getEyeCenter() {
        return eyeCenter;
    }
    
    public WDFace getTotalFace() {
        return totalFace;
    }
    
    public List<WDFace> getFaces() {
    	return faces;
    }
    
    /**
     * True once a combined face has been set, whatever the value of eyeCenter.
     */
    public boolean hasEyePosition() {
    	return totalFace != null;
    }
    
    /**
     * Half-width of the square-ratio band in isAlmostSquareBitmap and isSelectSuqareSize. Ratios
     * from 0.9 to 1.1 pass.
     */
    private static float squareTolerance = 0.1f;

}

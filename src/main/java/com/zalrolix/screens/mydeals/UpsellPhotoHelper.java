/*
 * Fits a bitmap into an upsell product's frame. Each constructor scales the frame's aspect ratio
 * to fit inside the given view size, stores the view size, bleed, frame, size type and bitmap in
 * the MDPhotoEditHelper base, and then calls ResetMeta. The upsellType set through setUpsellType
 * chooses the scale mode (Fit or Fill) and the vertical anchor that getOriginMeta and
 * applyNoBlankLimit pass to calcProperRect. T-shirts get their own no-blank placement, and every
 * other type defers to the base class.
 */
package com.zalrolix.screens.mydeals;

import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;

public class UpsellPhotoHelper extends MDPhotoEditHelper {

    /**
     * Stays null until setUpsellType is called, since neither constructor sets it; while null,
     * getCurrentOption returns Fill and the anchor is top unless the dynamic gift-blanket case
     * applies.
     */
    private ProductType upsellType;

    /***************** Constructors ************/

    public UpsellPhotoHelper() {}

    public UpsellPhotoHelper(String sku, float scaleX, float scaleY, SizeF viewSize, RectF bleeding, BitmapSize bitmapSize) {
        // Swaps the frame's sides when its orientation disagrees with the bitmap's, e.g. a
        // 4000x3000 bitmap with scale 4x6 turns the frame into 6x4; a bitmap with exactly equal
        // sides matches neither test.
        boolean differentOrientationForPreviewSizeAndBitmapSize = ((bitmapSize.getWidth() > bitmapSize.getHeight() && scaleX < scaleY) || (bitmapSize.getWidth() < bitmapSize.getHeight() && scaleX > scaleY));
        if (differentOrientationForPreviewSizeAndBitmapSize) {
            float temp = scaleX;
            scaleX = scaleY;
            scaleY = temp;
        }

        // For bitmaps that isAlmostSquareBitmap accepts, this forces the frame to portrait, so 6x4
        // becomes 4x6 even after the orientation swap above.
        if(isAlmostSquareBitmap(bitmapSize.getWidth(), bitmapSize.getHeight()) && scaleX > scaleY){
            float temp = scaleX;
            scaleX = scaleY;
            scaleY = temp;
        }

        float viewWidth;
        float viewHeight;
        float screenCmpRatio = viewSize.width / viewSize.height;
        float frameCmpRatio = scaleX / scaleY;
        // Pins the side where the view is relatively tighter and derives the other from the frame
        // ratio: view 1000x1500 (ratio 0.67) with frame 6x4 (1.5) gives width 1000 and height
        // 1000*4/6 = 667; view 1500x1000 with frame 4x6 gives height 1000 and width 667.
        if (screenCmpRatio < frameCmpRatio) {
            viewWidth = viewSize.width;
            viewHeight = (viewWidth * scaleY) / scaleX;
        } else {
            viewHeight = viewSize.height;
            viewWidth = (viewHeight * scaleX) / scaleY;
        }

        setViewSize(new SizeF(viewWidth, viewHeight));
        setBleeding(bleeding);
        // The stored frame size is the scale pair after any swaps, not the fitted view size.
        setFrameSize(new SizeF(scaleX, scaleY));
        setSizeType(sku);
        setBitmap(bitmapSize);

        ResetMeta();
    }



    /**
     * Fits the frame to the view like the other constructor, but takes size as given with no
     * orientation or square swaps and stores it unchanged as the frame size.
     */
    public UpsellPhotoHelper(String sizeType, SizeF size, SizeF viewSize, RectF bleed, BitmapSize p3Bitmap) {

        float scaleX = size.width;
        float scaleY = size.height;

        float viewWidth;


        float viewHeight;

        float screenCmpRatio = viewSize.width / viewSize.height;
        float frameCmpRatio = scaleX / scaleY;
        if (screenCmpRatio < frameCmpRatio) {
            viewWidth = viewSize.width;
            viewHeight = (viewWidth * scaleY) / scaleX;
        } else {
            viewHeight = viewSize.height;
            viewWidth = (viewHeight * scaleX) / scaleY;
        }

        setViewSize(new SizeF(viewWidth, viewHeight));
        setBleeding(bleed);
        setFrameSize(size);
        setSizeType(sizeType);
        setBitmap(p3Bitmap);

        ResetMeta();
    }



    /**
     * Places the whole bitmap against the edge rect using the current scale mode and anchor; the
     * offsets are the crop's top-left corner and zoom is crop width over bitmap width, e.g. a
     * 2000-wide bitmap placed in a 500-wide rect gives 0.25. Rotation, flip, filter and frame
     * width all start cleared.
     */
    @Override
    public MDImageMeta getOriginMeta() {
        RectF edgeRect = internalGetEdgeRect();
        RectF bRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        MDImageMeta meta = new MDImageMeta();
        meta.cropRect = MDPhotoEditHelper.calcProperRect(edgeRect, bRect, getCurrentOption(), getProperRectAnchor());
        meta.offsetX = meta.cropRect.left;
        meta.offsetY = meta.cropRect.top;
        meta.zoom = meta.cropRect.width() / bitmap.getWidth();
        meta.rotate = 0;
        meta.flipped = false;
        meta.filterEffect = MDImageMeta.FILTER_NONE;
        meta.frameWidth = 0f;
        return meta;
    }

    protected VerticalAnchor getProperRectAnchor() {
        // This check runs before upsellType is looked at, so a dynamic product whose config key is
        // "giftblanket" is always centered vertically, whatever upsellType holds.
        if (MyDealsUpsellManager.getInstance().getProduct() == ProductType.DYNAMIC && "giftblanket".equals(DynamicProductConfig.getInstance().getConfigPCUKey())) {
            return VerticalAnchor.VCenter;
        }

        // Only US T-shirts and photo bundles with an almost-square bitmap are centered; every
        // other case, including a null upsellType, anchors to the top.
        boolean shouldUseCenterVertical = (upsellType == ProductType.TSHIRT && CountryUtils.isUS());
        boolean shouldUseCenterVerticalForBundle = upsellType == ProductType.PHOTOBUNDLE && isAlmostSquareBitmap(bitmap.getWidth(),bitmap.getHeight());
        return (shouldUseCenterVertical || shouldUseCenterVerticalForBundle) ? VerticalAnchor.VCenter : VerticalAnchor.VTop;
    }

    @Override
    protected ScaleMode getCurrentOption() {
        if(upsellType == ProductType.TSHIRT){
            return ScaleMode.Fit;
        } else if(upsellType == ProductType.PHOTOBUNDLE && isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight())){
            // if bitmap is square, choose fit
            return ScaleMode.Fit;
        }
        else {
            return ScaleMode.Fill;
        }
    }



    /**
     * For T-shirts, recomputes the offset and zoom of currentMeta so the mapped image either fits
     * inside or covers the edge rect; every other type uses the base rule.
     */
    @Override
    public void applyNoBlankLimit() {
        if (upsellType == ProductType.TSHIRT) {
            RectF edgeRect = internalGetEdgeRect();
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // rect becomes the bitmap bounds mapped into view space by the current meta's matrix.
            getMatrix(currentMeta).mapRect(rect);


            float neededZoom = 1;
            // In Fit mode the image is re-placed only when it is more than one pixel smaller than
            // the edge rect in both directions; it is then moved to calcProperRect's rect,
            // centered in the US region and top-anchored elsewhere.
            if (getCurrentOption() == ScaleMode.Fit && edgeRect.width() > rect.width()+1 && edgeRect.height() > rect.height()+1) {
                RectF properRect = MDPhotoEditHelper.calcProperRect(edgeRect, rect, getCurrentOption(), RegionUtils.isUS() ? VerticalAnchor.VCenter : VerticalAnchor.VTop);
                neededZoom = internalGetZoomForRectCoverRect(rect, properRect);
                rect = properRect;
            } else {
                neededZoom = internalGetZoomForRectCoverRect(rect, edgeRect);
                // On this path zoom can only grow: a ratio of 0.8 is clamped to 1, so the rect
                // keeps its size and is only moved to cover, or center on, the edge rect.
                neededZoom = (neededZoom > 1) ? neededZoom : 1;
                internalZoomRect(rect, neededZoom);
                internalMoveRectToCoverRectForTshrit(rect, edgeRect);
            }

            // The offset is taken from the rect corner chosen by the rotation: top-left at 0,
            // top-right at a quarter turn, bottom-right at a half turn, bottom-left at three
            // quarters. Any other angle leaves currentMeta untouched, including its zoom.
            if (internalIsFloatEqual(currentMeta.rotate, 0)) {
                currentMeta.offsetX = rect.left;
                currentMeta.offsetY = rect.top;
                currentMeta.zoom = currentMeta.zoom * neededZoom;
            } else if (internalIsFloatEqual(currentMeta.rotate, (float) Math.PI / 2)) {
                currentMeta.offsetX = rect.left + rect.width();
                currentMeta.offsetY = rect.top;
                currentMeta.zoom = currentMeta.zoom * neededZoom;
            } else if (internalIsFloatEqual(currentMeta.rotate, (float) Math.PI)) {
                currentMeta.offsetX = rect.left + rect.width();
                currentMeta.offsetY = rect.top + rect.height();
                currentMeta.zoom = currentMeta.zoom * neededZoom;
            } else if (internalIsFloatEqual(currentMeta.rotate, (float) Math.PI * 3 / 2)) {
                currentMeta.offsetX = rect.left;
                currentMeta.offsetY = rect.top + rect.height();
                currentMeta.zoom = currentMeta.zoom * neededZoom;
            }
        } else {
            super.applyNoBlankLimit();
        }
    }

    /**
     * Returns the factor that scales src to target. Fill uses the axis where src is relatively
     * narrower, so src covers target; Fit uses the other axis, so src fits inside. With src
     * 100x200 and target 300x300, Fill gives 300/100 = 3 and Fit gives 300/200 = 1.5.
     */
    @Override
    protected float internalGetZoomForRectCoverRect(RectF src, RectF target) {
        float a, b;
        float w1 = src.width(), h1 = src.height();
        float w2 = target.width(), h2 = target.height();
        if (getCurrentOption() == ScaleMode.Fill) {
            if ((w1 / h1) < (w2 / h2)) {
                a = w2;
                b = w1;
            } else {
                a = h2;
                b = h1;
            }
        } else {
            if ((w1 / h1) > (w2 / h2)) {
                a = w2;
                b = w1;
            } else {
                a = h2;
                b = h1;
            }
        }
        return a / b;
    }

    /**
     * Moves src in place, one axis at a time. If src is smaller than target on an axis it is
     * centered there; otherwise it is shifted just enough to close a gap at one edge, with the
     * right and bottom edges checked before the left and top.
     */
    protected void internalMoveRectToCoverRectForTshrit(RectF src, RectF target) {
        if (src.width() < target.width()) {
            float x = (target.width() - src.width()) / 2;
            src.offset(target.left - src.left + x, 0);
        } else if (src.right < target.right) {
            src.offset(target.right - src.right, 0);
        } else if (src.left > target.left) {
            src.offset(target.left - src.left, 0);
        }

        if (src.height() < target.height()) {
            float y = (target.height() - src.height()) / 2;
            src.offset(0, target.top - src.top + y);
        } else if (src.bottom < target.bottom) {
            src.offset(0, target.bottom - src.bottom);
        } else if (src.top > target.top) {
            src.offset(0, target.top - src.top);
        }
    }

    // Call it to initialize
    public void setUpsellType(ProductType type){
        // Has to be called before the scale mode or anchor are used, because the stored type is
        // read on every call and is never set anywhere else in this class.
        upsellType = type;
    }
}

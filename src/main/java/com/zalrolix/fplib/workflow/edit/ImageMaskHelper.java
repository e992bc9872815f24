/*
 * Places and clamps a photo inside its slot. internalGetBleedRect defines the slot, getMatrix
 * turns a meta into a bitmap-to-view transform, and coverZoom gives the smallest zoom at which the
 * photo fills the slot for a given rotation. applyNoBlankLimit clamps currentMeta using that zoom
 * and the edge rect, and getRelativeMeta and setRelativeMeta convert currentMeta to and from
 * slot-relative values. All of these read the shared viewSize, frameSize, imageSize and
 * currentMeta, so the sizes and the bitmap must be set before the conversions give anything but
 * defaults.
 */
package com.zalrolix.fplib.workflow.edit;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

/**
 * Places a photo in a slot (the mask). The slot is the frame size centred in the view, less the
 * photo frame's thickness. In the current meta, offsetX/offsetY are where the photo's centre lies
 * in view pixels, zoom is view pixels per bitmap pixel and rotation is in radians; the relative
 * meta stores the same placement against the slot (offset as a fraction of the slot size from its
 * centre, zoom as a multiple of the zoom that just covers it), so it survives a change of view
 * size.
 */
public class ImageMaskHelper extends PhotoEditHelperBase {

    public ImageMaskHelper() {
        // Fill is the starting mode, and getCurrentOption reports whatever scaleMode holds.
        scaleMode = ScaleMode.Fill;
    }

    @Override
    protected ScaleMode getCurrentOption() {
        return scaleMode;
    }

    @Override
    protected RectF internalGetBleedRect() {
        if (viewSize == null || frameSize == null) {
            // Until both sizes are known the slot is an empty rect, which the other methods treat
            // as "no slot".
            return new RectF();
        }
        // Example: view 1000x800 and frame 600x400 give left 200 and top 200, so the rect is
        // (200,200,800,600); a frameWidth of 10 then insets it to (210,210,790,590).
        float left = (viewSize.getWidth() - frameSize.getWidth()) / 2;
        float top = (viewSize.getHeight() - frameSize.getHeight()) / 2;
        RectF rect = new RectF(left, top, left + frameSize.getWidth(), top + frameSize.getHeight());
        rect.inset(currentMeta.frameWidth, currentMeta.frameWidth);
        return rect;
    }

    @Override
    public void setBitmap(ItemImage input) {
        bitmap = input;
        // A null input clears imageSize as well, so getMatrix returns identity and
        // applyNoBlankLimit does nothing until a bitmap is set again.
        imageSize = input == null ? null : new SizeF(input.getWidth(), input.getHeight());
    }

    /**
     * Bitmap pixels to view pixels: centre the bitmap on the origin, flip, rotate, zoom, then move
     * its centre to the offset.
     */
    @Override
    public Matrix getMatrix(ImageMeta metaData) {
        Matrix matrix = new Matrix();
        if (imageSize == null || metaData == null) {
            return matrix;
        }
        // The post-operations run in order, so flip and rotation turn the bitmap about its own
        // centre and the final translate puts that centre at the offset. Example: a 400x300 bitmap
        // with zoom 2 and offset (500,400) maps corner (0,0) to (-200,-150), then (-400,-300),
        // then (100,100).
        matrix.postTranslate(-imageSize.getWidth() / 2, -imageSize.getHeight() / 2);
        matrix.postScale(metaData.flippedH ? -1 : 1, metaData.flippedV ? -1 : 1);
        matrix.postRotate((float) Math.toDegrees(metaData.rotation));
        matrix.postScale(metaData.zoom, metaData.zoom);
        matrix.postTranslate(metaData.offsetX, metaData.offsetY);
        return matrix;
    }

    /**
     * The zoom at which the photo, turned by rotation, just covers the slot.
     */
    private float coverZoom(float rotation) {
        RectF edge = internalGetEdgeRect();
        if (imageSize == null || edge.isEmpty()) {
            // A zoom of 1 is the fallback when there is no image or no slot.
            return 1;
        }
        // Rotation is rounded to the nearest quarter turn, and odd quarter turns swap the photo's
        // width and height. Example: 1.5708 rad is 90°, which gives 1 (odd), so the photo is
        // sideways. A 100° turn also rounds to 1, so angles between quarter turns use the nearest
        // one.
        boolean sideways = Math.round(Math.abs(Math.toDegrees(rotation)) / 90) % 2 == 1;
        RectF photo = sideways ? new RectF(0, 0, imageSize.getHeight(), imageSize.getWidth())
                : new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());
        return internalGetZoomForRectCoverRect(photo, edge);
    }

    /**
     * The photo unturned, covering the slot, centred on it.
     */
    @Override
    public ImageMeta getOriginMeta() {
        RectF edge = internalGetEdgeRect();
        ImageMeta meta = new ImageMeta();
        meta.frameWidth = currentMeta.frameWidth;
        meta.zoom = coverZoom(0);
        meta.offsetX = edge.centerX();
        meta.offsetY = edge.centerY();
        return meta;
    }

    /**
     * Zooms in until the photo covers the slot, then moves it so no part of the slot is left
     * blank.
     */
    @Override
    public void applyNoBlankLimit() {
        if (imageSize == null) {
            return;
        }
        // The zoom is only raised to the cover zoom, never lowered, so a user zoom-in is kept.
        float minZoom = coverZoom(currentMeta.rotation);
        if (currentMeta.zoom < minZoom) {
            currentMeta.zoom = minZoom;
        }
        // The bitmap bounds are mapped to view space and the corner is remembered. After the rect
        // is shifted to cover the slot, the same shift is added to the offset, because the offset
        // is the photo's centre and it moves with the rect.
        RectF photo = new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());
        getMatrix(currentMeta).mapRect(photo);
        float left = photo.left;
        float top = photo.top;
        internalMoveRectToCoverRect(photo, internalGetEdgeRect());
        currentMeta.offsetX += photo.left - left;
        currentMeta.offsetY += photo.top - top;
    }

    @Override
    public ImageMeta getRelativeMeta() {
        RectF edge = internalGetEdgeRect();
        ImageMeta meta = copyOf(currentMeta);
        if (edge.isEmpty()) {
            return meta;
        }
        // Example: slot centre x 500 and width 580 with offsetX 645 give (645-500)/580 = 0.25.
        meta.offsetX = (currentMeta.offsetX - edge.centerX()) / edge.width();
        meta.offsetY = (currentMeta.offsetY - edge.centerY()) / edge.height();
        // The zoom is divided by the cover zoom at rotation 0 whatever the current rotation is,
        // and setRelativeMeta multiplies by the same value, so the pair round-trips.
        meta.zoom = currentMeta.zoom / coverZoom(0);
        // The part of the photo inside the slot, as fractions of the bitmap.
        Matrix inverse = new Matrix();
        // The inverse fails only for a singular matrix (for example zoom 0). In that case
        // photoRect keeps the value copied from currentMeta.
        if (imageSize != null && getMatrix(currentMeta).invert(inverse)) {
            RectF crop = new RectF(edge);
            inverse.mapRect(crop);
            // Each edge is divided by the bitmap size; while the photo covers the slot these
            // fractions lie within 0..1.
            meta.photoRect = new RectF(crop.left / imageSize.getWidth(), crop.top / imageSize.getHeight(),
                    crop.right / imageSize.getWidth(), crop.bottom / imageSize.getHeight());
        }
        return meta;
    }

    /**
     * Null starts from the origin meta.
     */
    @Override
    public void setRelativeMeta(ImageMeta meta) {
        if (meta == null) {
            currentMeta = getOriginMeta();
            return;
        }
        // The incoming meta is copied so later edits to currentMeta do not change the caller's
        // object.
        currentMeta = copyOf(meta);
        RectF edge = internalGetEdgeRect();
        // This is the inverse of getRelativeMeta. Example: relative offsetX 0.25 with slot centre
        // 500 and width 580 gives 645.
        currentMeta.offsetX = edge.centerX() + meta.offsetX * edge.width();
        currentMeta.offsetY = edge.centerY() + meta.offsetY * edge.height();
        currentMeta.zoom = meta.zoom * coverZoom(0);
    }

    /**
     * photoRect gets its own RectF, so mapping or editing one meta's rect leaves the other's
     * alone; the remaining fields are assigned directly.
     */
    private static ImageMeta copyOf(ImageMeta src) {
        ImageMeta meta = new ImageMeta();
        meta.photoRect = src.photoRect == null ? null : new RectF(src.photoRect);
        meta.offsetX = src.offsetX;
        meta.offsetY = src.offsetY;
        meta.zoom = src.zoom;
        meta.rotation = src.rotation;
        meta.flippedV = src.flippedV;
        meta.flippedH = src.flippedH;
        meta.frameWidth = src.frameWidth;
        meta.filterEffect = src.filterEffect;
        meta.fitInit = src.fitInit;
        return meta;
    }
}

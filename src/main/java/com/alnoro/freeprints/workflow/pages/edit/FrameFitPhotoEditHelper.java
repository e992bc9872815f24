package com.alnoro.freeprints.workflow.pages.edit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;

/**
 * FrameFitPhotoEditHelper
 *	Photo edit helper that places the image inside the frame's edge rect
 *
 */
public class FrameFitPhotoEditHelper extends PhotoEditHelperBase {
    public FrameFitPhotoEditHelper() {

    }

    @Override
    public void setBitmap(BitmapObject image) {
        _bitmap = image;
        _bitmapOrgSize = null;
    }

    /**
     * Set the bitmap original size
     * If the bitmap aspect ratio differs, adjust the bitmap width to the original ratio
     *
     * @param size image size
     */
    @Override
    public void setBitmapOrgSize(SizeF size) {
        if (size != null && Float.compare(size.width, 0) > 0 && Float.compare(size.height, 0) > 0) {
            _bitmapOrgSize = size;

            // Match bitmap aspect ratio to the original size
            if (_bitmap != null && Float.compare(_bitmap.getWidth(), 0) > 0 && Float.compare(_bitmap.getHeight(), 0) > 0) {
                // Both dimensions are ints, so this is integer division, truncated before widening
                // to float. A 300x200 bitmap gives 1.0, not 1.5. The ratio therefore often differs
                // from imageRatio even when the shapes match, and the width is rewritten.
                float sizeRatio = _bitmap.getWidth() / _bitmap.getHeight();
                float imageRatio = _bitmapOrgSize.width / _bitmapOrgSize.height;
                if (Float.compare(sizeRatio, imageRatio) != 0) {
                    // Following the given size to change the image size
                    _bitmap.setWidth((int) (_bitmap.getHeight() * imageRatio));
                }
            }
        }
    }

    /**
     * Get original edge rect
     *
     * @return original edge rect
     */
    public RectF getOriginalEdgeRect() {
        return internalGetOriginalEdgeRect();
    }

    /**
     * Get image meta info for original image
     *
     * @return image meta
     */
    @Override
    public ImageMeta getOriginMeta() {
        RectF rcEdge = internalGetEdgeRect();
        RectF rcInitImage = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());

        ImageMeta oriMeta = new ImageMeta();
        oriMeta.rcImage = calcProperRect(rcEdge, rcInitImage,
                getCurrentOption(),
                isSelectSuqareSize(rcInitImage) && rcEdge.width() < rcEdge.height() ? ProperRectAnchor.VCenter : ProperRectAnchor.VTop);

        oriMeta.offsetX = oriMeta.rcImage.left;
        oriMeta.offsetY = oriMeta.rcImage.top;
        // The zoom maps the bitmap's pixel width onto the fitted rect's width.
        oriMeta.zoom = oriMeta.rcImage.width() / _bitmap.getWidth();
        oriMeta.rotate = 0;
        oriMeta.flippedHorizontal = false;
        oriMeta.filterEffect = ImageMeta.filterEffect_Color;
        oriMeta.frameW = 0; // Frame width of image meta must be 0

        return oriMeta;
    }

    /**
     * Get matrix for image meta
     *
     * @param meta image meta
     * @return transform matrix
     */
    @Override
    public Matrix getMatrix(ImageMeta meta) {
        Matrix m = new Matrix();

        // Flip
        if (meta.flippedHorizontal) {
            // Mirroring around x=0 and then shifting by the width keeps the flipped bitmap in the
            // same place.
            m.postScale(-1.0f, 1.0f);
            m.postTranslate(_bitmap.getWidth(), 0.0f);
        }

        // Move rect
        m.postScale(meta.zoom, meta.zoom);
        float deg = (float) Math.toDegrees(meta.rotate);
        // The rotation is about the origin and comes after the zoom, so the offset is the position
        // of the rotated origin.
        m.postRotate(deg, 0, 0);
        m.postTranslate(meta.offsetX, meta.offsetY);

        return m;
    }

    /**
     * Get the relative version for current meta
     * The return meta always based on the original meta
     *
     * @return image meta
     */
    @Override
    public ImageMeta getRelativeMeta() {
        ImageMeta rltMeta = new ImageMeta();
        ImageMeta oriMeta = getOriginMeta();

        rltMeta.rcImage = _meta.rcImage;
        // Offsets are stored as fractions of the original rect's size, and zoom as a multiple of
        // the original zoom. This keeps edits valid after the view or frame size changes.
        rltMeta.offsetX = (_meta.offsetX - oriMeta.offsetX) / oriMeta.rcImage.width();
        rltMeta.offsetY = (_meta.offsetY - oriMeta.offsetY) / oriMeta.rcImage.height();
        rltMeta.zoom = _meta.zoom / oriMeta.zoom;
        rltMeta.rotate = _meta.rotate;
        rltMeta.flippedHorizontal = _meta.flippedHorizontal;
        rltMeta.filterEffect = _meta.filterEffect;
        rltMeta.frameW = _meta.frameW;

        return rltMeta;
    }

    /**
     * Set relative meta to current meta
     *
     * @param meta image meta
     */
    @Override
    public void setRelativeMeta(ImageMeta meta) {
        // frameW must be set before getOriginMeta, because the edge rect, and so the original
        // meta, depends on _meta.frameW.
        _meta.frameW =  meta.frameW;

        ImageMeta oriMeta = getOriginMeta();
        ImageMeta tempMeta = new ImageMeta();

        // Compute image position respect relative parameter
        tempMeta.rcImage = oriMeta.rcImage;
        tempMeta.offsetX = oriMeta.offsetX + meta.offsetX * oriMeta.rcImage.width();
        tempMeta.offsetY = oriMeta.offsetY + meta.offsetY * oriMeta.rcImage.height();
        tempMeta.zoom = oriMeta.zoom * meta.zoom;
        // The rotation is normalised by the base class before it is stored.
        tempMeta.rotate = internalLimitRotate(meta.rotate);
        tempMeta.flippedHorizontal = meta.flippedHorizontal;
        tempMeta.filterEffect = meta.filterEffect;
        tempMeta.frameW = meta.frameW; // Set frame width to temp out_meta

        _meta = tempMeta;
    }

    /**
     * This function make sure there is no blank space in edge rect
     * If there is, it will move image to fill edge rect.
     */
    @Override
    public void applyNoBlankLimit() {
        boolean isSquareImage = isAlmostSquareBitmap(_bitmap.getWidth(), _bitmap.getHeight());

        RectF rcEdge = internalGetEdgeRect();
        RectF rcFinalImage = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        Matrix m = getMatrix(_meta);
        m.mapRect(rcFinalImage);

        float scale = 1;

        // Near-square bitmaps only clamp the zoom back up to the original zoom. Other bitmaps
        // scale up just enough to cover the edge rect, and never scale down.
        if (isSquareImage) {
            ImageMeta oriMeta = getOriginMeta();
            // Never zoom out below the original zoom
            if (_meta.zoom - oriMeta.zoom > FLOAT_MIN_DELTA) {
                scale = 1;
            } else {
                // A ratio of 1 or more, which restores the original zoom when the current zoom is
                // at or below it.
                scale = oriMeta.zoom / _meta.zoom;
            }
        } else {
            float scale1 = internalGetZoomForRectCoverRect(rcFinalImage, rcEdge);
            if (scale1 > 1) {
                scale = scale1;
            }
        }

        // The zoom has to come before the move, because covering depends on the final size of the
        // rect.
        internalZoomRect(rcFinalImage, scale);
        internalMoveRectToCoverRect(rcFinalImage, rcEdge);

        // Change meta's parameter
        if (internalIsFloatEqual(_meta.rotate, 0.0f)) {
            _meta.offsetX = rcFinalImage.left;
            _meta.offsetY = rcFinalImage.top;
            _meta.zoom *= scale;
        } else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI / 2.0f)) {
            _meta.offsetX = rcFinalImage.left + rcFinalImage.width();
            _meta.offsetY = rcFinalImage.top;
            _meta.zoom *= scale;
        } else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI)) {
            _meta.offsetX = rcFinalImage.left + rcFinalImage.width();
            _meta.offsetY = rcFinalImage.top + rcFinalImage.height();
            _meta.zoom *= scale;
        } else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI * 1.5f)) {
            _meta.offsetX = rcFinalImage.left;
            _meta.offsetY = rcFinalImage.top + rcFinalImage.height();
            _meta.zoom *= scale;
        }
    }

    /**
     * Get the zoom that makes rect1 cover rect2
     *
     * @param rect1 rect to be zoomed
     * @param rect2 rect to be covered
     * @return zoom rate
     */
    @Override
    protected float internalGetZoomForRectCoverRect(RectF rect1, RectF rect2) {
        float scaleXY;
        // When rect1 is wider than rect2 in aspect, matching the heights is enough to cover.
        // Otherwise the widths are matched. The returned ratio can be below 1, which means
        // shrinking.
        if (rect1.width() / rect1.height() > rect2.width() / rect2.height()) {
            scaleXY = rect2.height() / rect1.height();
        } else {
            scaleXY = rect2.width() / rect1.width();
        }
        return scaleXY;
    }

    /**
     * Zoom rect with given scale
     *
     * @param rect  to be zoomed rect
     * @param scale scale
     */
    @Override
    protected void internalZoomRect(RectF rect, float scale) {
        Matrix m = new Matrix();
        // Because of the translate, the scale is centred on (width/2, height/2) in absolute
        // coordinates, not on the rect's own centre. This is why a move step always follows.
        m.postTranslate(-rect.width() / 2.0f, -rect.height() / 2.0f);
        m.postScale(scale, scale);
        m.postTranslate(rect.width() / 2.0f, rect.height() / 2.0f);
        m.mapRect(rect);
    }

    /**
     * Move rect to make rect cover rect2
     * If move exceed the edge rect, move to the rect2's edge
     *
     * @param rect  to be moved rect
     * @param rect2 rect to be covered
     */
    @Override
    protected void internalMoveRectToCoverRect(RectF rect, RectF rect2) {
        // If rect is smaller than rect2 on an axis, it is pulled inside rect2's bounds. If it is
        // larger, it is shifted until it fully covers rect2 on that axis.
        if (rect.width() < rect2.width()) {
            if (rect.right > rect2.right) {
                rect.offset(rect2.right - rect.right, 0);
            } else if (rect.left < rect2.left) {
                rect.offset(rect2.left - rect.left, 0);
            }
        } else {
            if (rect.right < rect2.right) {
                rect.offset(rect2.right - rect.right, 0);
            } else if (rect.left > rect2.left) {
                rect.offset(rect2.left - rect.left, 0);
            }
        }
        if (rect.height() < rect2.height()) {
            if(rect.bottom > rect2.bottom){
                rect.offset(0, rect2.bottom - rect.bottom);
            }
            else if (rect.top < rect2.top) {
                rect.offset(0, rect2.top - rect.top);
            }
        } else {
            if (rect.bottom < rect2.bottom) {
                rect.offset(0, rect2.bottom - rect.bottom);
            } else if (rect.top > rect2.top) {
                rect.offset(0, rect2.top - rect.top);
            }
        }
    }

    /**
     * Get bleeding rect
     * Bleeding rect = View rect - Size of bleeding
     *
     * @return bleeding rect
     */
    @Override
    protected RectF internalGetBleedRect() {
        RectF rcBleed = new RectF();
        rcBleed.left = _bleeding.left;
        rcBleed.top = _bleeding.top;
        rcBleed.right = _viewSize.width - _bleeding.right;
        rcBleed.bottom = _viewSize.height - _bleeding.bottom;
        return rcBleed;
    }

    /**
     * Get only original edge rect
     *
     * @return original edge rect
     */
    protected RectF internalGetOriginalEdgeRect() {
        RectF rcBleed = internalGetBleedRect();
        RectF finalrect = new RectF(0, 0, _frameSize.width, _frameSize.height);
        RectF rcEdge = calcProperRect(rcBleed, finalrect, ProperRectOption.Fit, ProperRectAnchor.VCenter);
        return rcEdge;
    }

    /**
     * Get edge rect
     * Edge rect = Bleeding rect - Frame width (inset)
     *
     * @return edge rect
     */
    @Override
    protected RectF internalGetEdgeRect() {
        RectF rcBleed = internalGetBleedRect();
        RectF finalrect = new RectF(0, 0, _frameSize.width, _frameSize.height);
        RectF rcEdge = calcProperRect(rcBleed, finalrect, ProperRectOption.Fit, ProperRectAnchor.VCenter);
        // If frame exists
        if (hasPhotoFrame()) {
            // The edge rect is computed without the frame first, because the frame thickness in
            // view units depends on that rect's size.
            float rawWidth = Math.max(rcEdge.width(), rcEdge.height());
            float width = Math.min(_frameSize.width, _frameSize.height);
            float rawMeta = Math.max(_frameSize.width, _frameSize.height);
            // frameW is given in frame-size units. This rescales it to view units by the long side
            // of the edge rect over the long side of the frame. Example: long edge side 1000, long
            // frame side 2000, frameW 40 gives a _frame_point of 20.
            _frame_point = rawWidth * _meta.frameW / rawMeta;
            float frame_point = _frame_point;

            RectF rcInset;
            // Portrait and landscape get different insets. For landscape or near-square bitmaps
            // the sides and top are inset by frame_point and the bottom by (2x - frame_point). For
            // portrait bitmaps the top and bottom are inset by frame_point and the sides by x.
            // Here x is frame_point scaled by the short/long ratio of the frame size.
            if (getBitmap().getWidth() > getBitmap().getHeight() || isAlmostSquareBitmap(_bitmap.getWidth(), _bitmap.getHeight())) {
                float x = width * frame_point / rawMeta;
                rcInset = new RectF(rcBleed.left + frame_point, rcBleed.top + frame_point, rcBleed.right - frame_point, rcBleed.bottom - (x * 2 - frame_point));
            } else {
                float x = width * frame_point / rawMeta;
                rcInset = new RectF(rcBleed.left + x, rcBleed.top + frame_point, rcBleed.right - x, rcBleed.bottom - frame_point);
            }
            rcEdge = calcProperRect(rcInset, finalrect, ProperRectOption.Fit, ProperRectAnchor.VCenter);
        }
        return rcEdge;
    }

    /**
     * Reset current meta to the original meta and, if face detection is enabled,
     * adjust it with face detection
     */
    @Override
    public void doFaceDetect(String fromString) {
        // This starts from the original meta, so earlier user edits are discarded.
        _meta = getOriginMeta();
        if (AppConfig.isFaceDetectionEnabled()) {
            _meta = getMetaWithFaceDetection(_meta, false, fromString);
        }
    }

    @Override
    public ImageMeta getMetaWithFaceDetection(ImageMeta originMeta, boolean isDoubleTapWithEyePosition,String fromString) {
        Logger.debug("face_detect", "getMetaWithFaceDetection");

        // With Fit the whole image is already visible, so no face adjustment is applied.
        ProperRectOption option = getCurrentOption();
        if (option == ProperRectOption.Fit) {
            return originMeta;
        }
        ProperRectAnchor anchor = getCurrentAnchor();

        RectF bleedRect = internalGetBleedRect();
        RectF suppliedSizeRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        RectF resultRect = calcProperRect(bleedRect, suppliedSizeRect, option, anchor);
        float rectWidth = resultRect.width();
        float rectHeight = resultRect.height();

        PointF rectCenter = new PointF(0, 0);
        rectCenter.x = resultRect.width() / 2.0f;
        rectCenter.y = resultRect.height() / 2.0f;

        RectF boudRect = new RectF(0, 0, _viewSize.width, _viewSize.height);
        PointF boundCenter = new PointF(0, 0);
        boundCenter.x = boudRect.width() / 2;
        boundCenter.y = boudRect.height() / 2;

        // If need center eyes, then process
        if (hasEyePosition() && _totalFace != null) {
            // _totalFace coordinates are fractions of the photo, so they are mapped onto
            // resultRect in view units.
            RectF faceRect = new RectF((float) (_totalFace.relativeX * resultRect.width() + resultRect.left),
                    (float) (_totalFace.relativeY * resultRect.height() + resultRect.top),
                    (float) (_totalFace.relativeX * resultRect.width() + resultRect.left + _totalFace.relativeWidth * resultRect.width()),
                    (float) (_totalFace.relativeY * resultRect.height() + resultRect.top + _totalFace.relativeHeight * resultRect.height()));

            Logger.debug("face_detect", faceRect.toString());

            PointF faceCenter = new PointF(0, 0);
            faceCenter.x = (float) (_totalFace.relativeX * resultRect.width() + resultRect.left + _totalFace.relativeWidth * resultRect.width() / 2.0); // face position and size are proportions of the whole photo
            faceCenter.y = (float) (_totalFace.relativeY * resultRect.height() + resultRect.top + _totalFace.relativeHeight * resultRect.height() / 2.0);

            if (option == ProperRectOption.Fit) {
                return originMeta;
            } else if (option == ProperRectOption.Fill) {
                // Y adjust
                if (faceRect.height() > boudRect.height()) { // Face is too big, use center
                    float yOffset = boundCenter.y - faceCenter.y;
                    resultRect.top += yOffset;
                    resultRect.bottom = resultRect.top + rectHeight;
                } else if (rectGetMinY(faceRect) < boudRect.top) { // Face is off bound, adjust to cover bound
                    // This uses the absolute value of the face's top, on the assumption that it is
                    // negative here, which pushes the image down so the face starts at 0.
                    float offsetTop = Math.abs(rectGetMinY(faceRect));
                    resultRect.top += offsetTop;
                    resultRect.bottom = resultRect.top + rectHeight;
                } else { // Face is OK, use center
                    float yOffset = boundCenter.y - faceCenter.y;
                    resultRect.top += yOffset;
                    resultRect.bottom = resultRect.top + rectHeight;
                }
                // Avoid blank cropping on bottom
                if (rectGetMaxY(resultRect) < rectGetMaxY(bleedRect)) {
                    resultRect.top = rectGetMaxY(bleedRect) - rectGetHeight(resultRect);
                    resultRect.bottom = resultRect.top + rectHeight;
                }
                // Avoid blank cropping on top
                if (rectGetMinY(resultRect) > rectGetMinY(bleedRect)) {
                    resultRect.top = rectGetMinY(bleedRect);
                    resultRect.bottom = resultRect.top + rectHeight;
                }
                // X adjust
                if (faceRect.width() > boudRect.width()) {
                    float xOffset = boundCenter.x - faceCenter.x;
                    resultRect.left += xOffset;
                    resultRect.right = resultRect.left + rectWidth;
                } else {
                    float xOffset = boundCenter.x - faceCenter.x;
                    resultRect.left += xOffset;
                    resultRect.right = resultRect.left + rectWidth;
                }
                // Avoid blank cropping on right
                if (rectGetMaxX(resultRect) < rectGetMaxX(bleedRect)) {
                    resultRect.left = rectGetMaxX(bleedRect) - rectGetWidth(resultRect);
                    resultRect.right = resultRect.left + rectWidth;
                }
                // Avoid blank cropping on left
                if (rectGetMinX(resultRect) > rectGetMinX(bleedRect)) {
                    resultRect.left = rectGetMinX(bleedRect);
                    resultRect.right = resultRect.left + rectWidth;
                }
            } else {
                Logger.error("PhotoEditHelper", "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
            }

            originMeta.offsetX = rectGetMinX(resultRect);
            originMeta.offsetY = rectGetMinY(resultRect);

            return originMeta;
        }


        // Without face data, a Fill image that is relatively taller than the view is centred
        // vertically. Only offsetY is updated.
        if (option == ProperRectOption.Fill  && (resultRect.width() / resultRect.height()) < (boudRect.width() / boudRect.height())) {
            float yOffset = boundCenter.y - rectCenter.y;
            resultRect.top += yOffset;
            resultRect.bottom = resultRect.top + rectHeight;
            originMeta.offsetY = rectGetMinY(resultRect);
        }

        return originMeta;
    }

    /**
     * Get current option for proper rect
     *
     * @return proper rect option
     */
    @Override
    protected ProperRectOption getCurrentOption() {
        RectF rcEdge = internalGetEdgeRect();

        // When there is no bitmap, Fit is returned, although the edge rect is still computed
        // first.
        ProperRectOption option = ProperRectOption.Fit;

        if (_bitmap == null) {
            return option;
        }

        // Near-square bitmaps fill only when the edge rect is also square-like. All other bitmaps
        // always fill.
        if (isAlmostSquareBitmap(_bitmap.getWidth(), _bitmap.getHeight())) {
            option = isSelectSuqareSize(rcEdge) ? ProperRectOption.Fill : ProperRectOption.Fit;
        } else {
            option = ProperRectOption.Fill;
        }

        return option;
    }

    /**
     * Get current anchor for proper rect
     *
     * @return proper rect anchor
     */
    @Override
    protected ProperRectAnchor getCurrentAnchor() {
        return ProperRectAnchor.VTop; // Always use TOP
    }

}

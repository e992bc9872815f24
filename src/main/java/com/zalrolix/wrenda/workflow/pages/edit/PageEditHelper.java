/*
 * Works out where a photo sits inside a book page's frame while it is being edited.
 * getProperScaleOption and getAnchor pick a fit or fill option and a vertical anchor from the page
 * type, layout flags, book version and the image's aspect ratio. getOriginMeta turns that choice
 * into the default absolute placement (offset and zoom in view pixels). calcRelativeMeta and
 * doSetRelativeMeta convert between that absolute _meta and a relative form stored against the
 * origin placement. applyNoBlankLimit and the face-detection methods then move the image within
 * the edge rect. All of them read the shared page, _bitmap, _frameSize, _viewSize, _bleeding and
 * fit-init state, so the page and bitmap must be set before any placement is computed.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.AppUtils;

import java.math.BigDecimal;

/**
 * Helper for page editor view
 */
public class PageEditHelper extends PhotoEditHelperBase {

    /**
     * May be null; every check below treats a null page as a plain, non-cover, non-full-bleed,
     * single-slot page.
     */
    private WDPage page = null;

    /**
     * Keeps the bitmap even when a dimension is zero, but reports that case as a tracking event.
     * Any exception thrown while building or sending the report is printed and swallowed, so
     * setting a bitmap never fails because of tracking.
     */
    @Override
    public void setBitmap(BitmapObject mbitmap) {
        _bitmap = mbitmap;
        if (_bitmap != null && (_bitmap.getWidth() == 0 || _bitmap.getHeight() == 0)) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0",
                        "PhotoEditHelper",
                        "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + " itemId= " + _bitmap.getItemID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by getProperScaleOption as the original image size when the preview URI is not a file
     * URI.
     */
    @Override
    public void setBitmapOrgSize(SizeF bitmapOrgSize) {
        _bitmapOrgSize = bitmapOrgSize;
    }

    /**
     * Derives the full-bleed, cover and multi-slot flags from the page, each false when page is
     * null. _frameSize and _bitmap are dereferenced, so both must already be set.
     */
    @Override
    public ProperRectOption getCurrentOption() {
        return getProperScaleOption(page, _frameSize.width, _frameSize.height, _bitmap.getWidth(), _bitmap.getHeight(), page != null && page.isFullBleedLayout(),
                page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear), page != null && page.isMultiSlot(), isFitInit(), _url,
                _bitmapOrgSize);
    }

    @Override
    public ProperRectAnchor getCurrentAnchor() {
        // Reads the fit-init flag at call time, so a cover's anchor changes as soon as fit-init is
        // toggled.
        return getAnchor(page, isFitInit());
    }

    /**
     * Starts from VTop and switches to VCenter only for the cases below. For example, a regular
     * Page that is not full bleed but is multi-slot gets VTop on book version "1.3" and VCenter on
     * "1.2". Page types other than the two covers and Page always keep VTop.
     */
    public static ProperRectAnchor getAnchor(WDPage aPage, boolean isFitInit) {
        ProperRectAnchor anchor = ProperRectAnchor.VTop;

        if (aPage == null) {
            Logger.e("PhotoEditHelper", "getCurrentAnchor--->m_WDPage==null!");
            return anchor;
        }

        // The version string is dereferenced directly, so getBookVersion must return non-null for
        // a non-null page.
        String version = PhotoBookManager.getBookVersion(aPage);

        // These two versions are matched case-insensitively and always centre vertically, whatever
        // the page type.
        if (version.equalsIgnoreCase("book_cart_v1.0") || version.equalsIgnoreCase("1.1")) {
            anchor = ProperRectAnchor.VCenter;
        } else {

            boolean isFullBleedPage = aPage.isFullBleedLayout();
            boolean isCoverPage = aPage.getPageType() == WDPage.PageType.CoverFront || aPage.getPageType() == WDPage.PageType.CoverRear;

            // A fit-init cover is not treated as full bleed
            if (isCoverPage && isFitInit)
                isFullBleedPage = false;

            // From book version 1.3 on, multi slot pages keep the top anchor
            if (AppUtils.compareBookVersion(version, "1.3") >= 0) {
                // From 1.3 on, the cover and Page cases also require a single slot, so multi-slot
                // pages keep VTop.
                if ((isCoverPage && !isFullBleedPage && !aPage.isMultiSlot()) || (aPage.getPageType() == WDPage.PageType.Page && !isFullBleedPage && !aPage.isMultiSlot())) {
                    anchor = ProperRectAnchor.VCenter;
                }
            } else {
                if ((isCoverPage && !isFullBleedPage) || (aPage.getPageType() == WDPage.PageType.Page && !isFullBleedPage)) {
                    anchor = ProperRectAnchor.VCenter;
                }
            }
        }

        return anchor;
    }

    /**
     * The special cases are checked first and return early, in this order: forced fill, social
     * template, mask mode, multi-slot on 1.3+, and full-bleed cover. Only after them does the
     * aspect-ratio logic run. Frame and bitmap sizes are in pixels; previewUri and bitmapOrgSize
     * are used only near the ratio bounds.
     */
    public static ProperRectOption getProperScaleOption(WDPage page, float frameSize_width, float frameSize_height, int bitmapWidth, int bitmapHeight, boolean isfullbleedPage, boolean isCoverPage,
                                                        boolean isMultiSlot, boolean isFitInit, String previewUri, SizeF bitmapOrgSize) {
        // Fit is the result whenever no rule below picks Fill.
        ProperRectOption aspectOption = ProperRectOption.Fit;

        // -- For special scale option --

        if (page != null && page.isForceOptionFill()) return ProperRectOption.Fill;

        // getLayoutTemplate() is dereferenced without a check, so a non-null page must have a
        // template.
        if (page != null && page.getLayoutTemplate().isSocialTemplate()) return ProperRectOption.Fill;

        if (page != null && page.isMaskMode()) return ProperRectOption.Fill;

        // --> For multi slot, default is fill option
        if (isMultiSlot && AppUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.3") >= 0) return ProperRectOption.Fill;

        // A full-bleed cover normally fills, but stays Fit while fit-init is on.
        if (isCoverPage && isfullbleedPage) {
            aspectOption = isFitInit ? ProperRectOption.Fit : ProperRectOption.Fill;
            return aspectOption;
        }

        RectF frameRect = new RectF(0, 0, frameSize_width, frameSize_height);
        RectF imageRect = new RectF(0, 0, bitmapWidth, bitmapHeight);

        // Float division gives Infinity or NaN instead of throwing when the bitmap height is zero;
        // an Infinity ratio makes isl true.
        float imageScaleRatio = imageRect.width() / imageRect.height();
        float frameScaleRatio = frameRect.width() / frameRect.height();
        // -- Scale option --

        boolean isl = (imageRect.width() / imageRect.height() > 1.8f) || (imageRect.width() / imageRect.height() < 0.5555556f);
        // The two bounds are 1.8 and its reciprocal (1/1.8 = 0.5555556). isl marks images more
        // elongated than that in either direction. Near a bound (within 0.05) the loaded bitmap's
        // ratio is not used on its own, and isl is recomputed from the original size. For example,
        // a 1000x560 bitmap (1.786) with a 3600x1990 original (1.809) ends up with isl true.
        boolean isHitCandidate = Math.abs(imageScaleRatio - 1.8f) <= 0.05f || Math.abs(imageScaleRatio - 0.5555556f) <= 0.05f;
        if (!isfullbleedPage && isHitCandidate && !TextUtils.isEmpty(previewUri)) {
            // Compare the original image size
            SizeF tmpSize = null;
            // Universal Image Loader classifies the URI. File URIs have their size read from the
            // file; every other scheme falls back to the size given by setBitmapOrgSize.
            ImageDownloader.Scheme e = ImageDownloader.Scheme.ofUri(previewUri);
            if (e == ImageDownloader.Scheme.FILE) {
                tmpSize = CommonUtils.decodeBitmapSize(previewUri);
            } else {
                tmpSize = bitmapOrgSize;
            }

            // Only a positive size overrides; a null or zero size leaves the bitmap-based isl in
            // place.
            if (tmpSize != null && tmpSize.width > 0 && tmpSize.height > 0) {
                isl = (tmpSize.width / tmpSize.height > 1.8f) || (tmpSize.width / tmpSize.height < 0.5555556f);
            }
        }

        // Images outside the ratio range keep the fit option
        if (isfullbleedPage) aspectOption = ProperRectOption.Fill;
        else if (!isl) {
            // Full bleed always fills. For a non-extreme image, book version 1.4+ fills only
            // multi-slot pages. Earlier versions also fill when the image is wider than the frame:
            // for example, image ratio 1.5 in a 1.0 frame gives Fill on 1.3 but Fit on 1.4 for a
            // single slot.
            aspectOption = AppUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.4") >= 0 ? (isMultiSlot ? ProperRectOption.Fill : ProperRectOption.Fit) : (imageScaleRatio > frameScaleRatio || isMultiSlot ? ProperRectOption.Fill : ProperRectOption.Fit);
        }

        return aspectOption;
    }

    // internal functions

    @Override
    public ImageMeta getOriginMeta() {
        // The default placement is calcProperRect of the whole bitmap into the edge rect, using
        // the current option and anchor. Its top-left corner becomes the offset and its height
        // over the bitmap height becomes the zoom; for example, a 1000x500 bitmap placed 250 high
        // gets zoom 0.5. Rotation, flips, frame width and filter are reset to neutral values.
        RectF mFrameRect = internalGetEdgeRect();
        RectF mImageRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());

        ImageMeta ret = new ImageMeta();
        ret.rcImage = calcProperRect(mFrameRect, mImageRect, getCurrentOption(), getCurrentAnchor());
        ret.offsetX = ret.rcImage.left;
        ret.offsetY = ret.rcImage.top;

        // A zero-height bitmap gets zoom 1.0 instead of the Infinity or NaN the division would
        // give, and the case is reported.
        if (_bitmap.getHeight() != 0)
            ret.zoom = ret.rcImage.height() / _bitmap.getHeight();
        else {
            ret.zoom = 1.0f;
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0",
                        "PhotoEditHelper",
                        "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + "itemId = " + _bitmap.getItemID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ret.rotate = 0.0f;
        ret.flippedVertical = false;
        ret.flippedHorizontal = false;
        ret.filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Color;
        ret.frameW = 0.0f;
        // fit_init only matters for covers; every other page type stores false.
        ret.fit_init = (page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear)) ? isFitInit() : false;

        return ret;
    }

    @Override
    public float thresholdZoomWhenHitPageEdgeBorder() {
        // Maps the bitmap through the current meta to see which axis limits it. The result is the
        // zoom at which the bitmap spans 90% of the frame along that axis. For example, frame
        // 1000x800 and mapped ratio 2 (wider than 1.25) use the height: 800*0.9/1000 for a
        // 2000x1000 bitmap gives 0.72.
        RectF frameRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);
        RectF imageRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        Matrix matrix = getMatrix(_meta);
        matrix.mapRect(imageRect);

        // suppose that the former image has hit the left border when the scale ratio of left border and right border is less than 10%.
        Boolean isVScrollLeft = imageRect.width() / imageRect.height() < frameRect.width() / frameRect.height();

        return isVScrollLeft ? frameRect.width() * 0.9f / getBitmap().getWidth() : frameRect.height() * 0.9f / getBitmap().getHeight();
    }

    /**
     * Add flags for cover editor when fit, hit border
     **/
    @Override
    public boolean checkCoverHitPageBorderWhenFitinit() {
        // after fit init, at least one of four direction's border hit page border
        RectF frameRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);
        // The image rect is mapped through the current meta into view coordinates.
        RectF imageRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        Matrix matrix = getMatrix(_meta);
        matrix.mapRect(imageRect);

        // When the frame is smaller than the view on both axes, the frame rect is centred in the
        // view so it shares the mapped image's coordinates. Otherwise it stays at the origin.
        RectF screenRect = new RectF(0, 0, getViewSize().width, getViewSize().height);
        if (getFrameSize().width < getViewSize().width && getFrameSize().height < getViewSize().height) {
            frameRect = new RectF((screenRect.width() - frameRect.width()) / 2, (screenRect.height() - frameRect.height()) / 2, (screenRect.width() - frameRect.width()) / 2 + frameRect.width(),
                    (screenRect.height() - frameRect.height()) / 2 + frameRect.height());
            Logger.d("PhotoEditHelper", "checkCoverHitPageBorderWhenFitinit--->full screen editor");
        }

        // A mapped image narrower than the frame is checked on its left and right edges; a wider
        // one on its top and bottom. An edge counts as hitting when it lies within 5% of the frame
        // size: in a 1000 px wide frame, a left edge 30 px away gives 0.03 and returns true.
        Boolean isVScrollLeft = imageRect.width() / imageRect.height() < frameRect.width() / frameRect.height();
        float threshold = 0.05f;

        if (isVScrollLeft) {
            if (Math.abs(frameRect.left - imageRect.left) / frameRect.width() < threshold)
                return true;
            else if (Math.abs(frameRect.right - imageRect.right) / frameRect.width() < threshold)
                return true;
            else
                return false;
        } else {
            if (Math.abs(frameRect.top - imageRect.top) / frameRect.height() < threshold)
                return true;
            else if (Math.abs(frameRect.bottom - imageRect.bottom) / frameRect.height() < threshold)
                return true;
            else
                return false;
        }
    }


    /** Cover status  **/

    private ImageMeta resolveCoverMeta(ImageMeta m) {
        // For covers, the stored fit_init must be applied before the origin is computed, because
        // both the option and the anchor of a cover depend on fit-init. Other pages and a null
        // meta leave the flag unchanged.
        if ((page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear)) && m != null) {
            setFitInit(m.fit_init);
        }
        return getOriginMeta();
    }

    @Override
    protected void ResetMeta(boolean animation, boolean notifyChange) {
        // Replaces the current absolute meta with the default placement from getOriginMeta.
        _meta = getOriginMeta();
    }


    /*****************************************************************************
     * function: edit meta relative Functions
     *****************************************************************************/

    @Override
    public Matrix getMatrix(ImageMeta im) {
        // Flips happen first in bitmap space: scaling by -1 and then translating by the width
        // keeps the image inside 0..width. Zoom follows, then rotation about the origin, then
        // translation by the offset. So offsetX/offsetY give where the bitmap's own origin corner
        // lands after rotation, which is not always the top-left of the mapped rect.
        Matrix matrix = new Matrix();

        if (im.flippedHorizontal) {
            matrix.postScale(-1, 1);
            matrix.postTranslate(_bitmap.getWidth(), 0);
        }

        if (im.flippedVertical) {
            matrix.postScale(1, -1);
            matrix.postTranslate(0, _bitmap.getHeight());
        }

        matrix.postScale(im.zoom, im.zoom);
        // Rotation is stored in radians and converted here because Matrix expects degrees.
        matrix.postRotate((float) Math.toDegrees(im.rotate), 0, 0);
        matrix.postTranslate(im.offsetX, im.offsetY);

        return matrix;
    }

    /**
     * Expresses an absolute meta against the current origin placement. Offsets become fractions of
     * the origin rect size and zoom becomes a ratio. For example, origin offsetX 100 with rect
     * width 800 and absolute offsetX 300 gives 0.25; zoom 1.2 over origin 0.6 gives 2.0. A null
     * input returns null, and a zero-size origin rect gives Infinity or NaN.
     */
    protected ImageMeta calcRelativeMeta(ImageMeta absMeta) {
        if (absMeta == null) return null;

        ImageMeta ret = new ImageMeta();
        ImageMeta originMeta = getOriginMeta();

        ret.rcImage = absMeta.rcImage;
        ret.offsetX = (absMeta.offsetX - originMeta.offsetX) / originMeta.rcImage.width();
        ret.offsetY = (absMeta.offsetY - originMeta.offsetY) / originMeta.rcImage.height();
        ret.zoom = absMeta.zoom / originMeta.zoom;
        ret.rotate = absMeta.rotate;
        ret.flippedHorizontal = absMeta.flippedHorizontal;
        ret.flippedVertical = absMeta.flippedVertical;
        ret.filterEffect = absMeta.filterEffect;
        ret.frameW = absMeta.frameW;
        ret.fit_init = absMeta.fit_init;

        return ret;
    }

    @Override
    public ImageMeta getRelativeMeta() {
        // Converts the live absolute _meta each time, so the result follows the current frame,
        // bitmap and option.
        return calcRelativeMeta(_meta);
    }

    /**
     * Inverse of calcRelativeMeta: with origin offsetX 100 and width 800, a relative 0.25 gives
     * absolute 300. A null relative meta resets to the origin placement instead. The animation and
     * notify flags are passed on only in that reset path.
     */
    @Override
    public void doSetRelativeMeta(ImageMeta relativeMeta, boolean animation, boolean notifyChange) {
        if (relativeMeta == null) {
            ResetMeta(animation, notifyChange);
            return;
        }

        ImageMeta originMeta;

        // Covers go through resolveCoverMeta so the origin is built with the stored fit_init, not
        // the current one.
        if (page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear)) {
            originMeta = resolveCoverMeta(relativeMeta);
        } else {
            originMeta = getOriginMeta();
        }

        ImageMeta ret = new ImageMeta();

        ret.rcImage = originMeta.rcImage;
        ret.offsetX = originMeta.offsetX + relativeMeta.offsetX * originMeta.rcImage.width();
        ret.offsetY = originMeta.offsetY + relativeMeta.offsetY * originMeta.rcImage.height();
        ret.zoom = originMeta.zoom * relativeMeta.zoom;
        // Rotation passes through internalLimitRotate before it is stored, unlike the other
        // fields, which are copied as they are.
        ret.rotate = internalLimitRotate(relativeMeta.rotate);
        ret.flippedHorizontal = relativeMeta.flippedHorizontal;
        ret.flippedVertical = relativeMeta.flippedVertical;
        ret.filterEffect = relativeMeta.filterEffect;
        ret.frameW = relativeMeta.frameW;
        ret.fit_init = relativeMeta.fit_init;

        _meta = ret;
    }

    @Override
    public void setRelativeMeta(ImageMeta relativeMeta) {
        // Always asks for animation and change notification.
        doSetRelativeMeta(relativeMeta, true, true);
    }

    /**
     * If the edged frame is larger than the transformed image, then suppose that the user is stopping
     * dragging it. So move it into the edging  frame.
     */
    @Override
    public void applyNoBlankLimit() {
        // The image rect is mapped through the current meta into view coordinates so it can be
        // compared with the edge rect.
        RectF mFrameRect = internalGetEdgeRect();
        RectF mImageRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        getMatrix(_meta).mapRect(mImageRect);

        RectF coverRect = null;
        float zoomScale = 1.0f;
        // _option is refreshed first because internalGetZoomForRectCoverRect reads it.
        setOption(getCurrentOption());

        // A Fit image smaller than the frame by more than 1 px on both axes snaps back to the
        // proper fit rect. Every other case zooms up until it covers and then slides into the
        // frame; zoomScale is clamped to at least 1, so that branch never shrinks the image.
        if (_option == ProperRectOption.Fit && mFrameRect.width() > mImageRect.width() + 1 && mFrameRect.height() > mImageRect.height() + 1) {
            ProperRectAnchor anchor = getCurrentAnchor();
            coverRect = calcProperRect(mFrameRect, mImageRect, _option, anchor);

            zoomScale = internalGetZoomForRectCoverRect(mImageRect, coverRect);
            mImageRect = coverRect;
        } else {
            coverRect = mFrameRect;

            // Zoom image rect
            zoomScale = internalGetZoomForRectCoverRect(mImageRect, coverRect);
            zoomScale = zoomScale > 1 ? zoomScale : 1.0f;
            internalZoomRect(mImageRect, zoomScale);

            // Move image rect
            internalMoveRectToCoverRect(mImageRect, coverRect);
        }

        // For fit-init covers, a shrunken image is centred before the offsets are written.
        RectF keptRect = keepCenterInShrinkMode(mImageRect);
        // Because getMatrix translates the bitmap's origin corner, the offset is set to the corner
        // where that origin lands: top-left at 0, top-right at 90°, bottom-right at 180°,
        // bottom-left at 270°. Other angles leave the meta unchanged. Zoom is multiplied because
        // zoomScale is relative to the current mapped size.
        if (internalIsFloatEqual(_meta.rotate, 0)) //0
        {
            _meta.offsetX = keptRect.left;
            _meta.offsetY = keptRect.top;
            _meta.zoom *= zoomScale;
        } else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI / 2))//90
        {
            _meta.offsetX = keptRect.left + keptRect.width();
            _meta.offsetY = keptRect.top;
            _meta.zoom *= zoomScale;
        } else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI))//180
        {
            _meta.offsetX = keptRect.left + keptRect.width();
            _meta.offsetY = keptRect.top + keptRect.height();
            _meta.zoom *= zoomScale;
        } else if (internalIsFloatEqual(_meta.rotate, (float) Math.PI * 3 / 2))//270
        {
            _meta.offsetX = keptRect.left;
            _meta.offsetY = keptRect.top + keptRect.height();
            _meta.zoom *= zoomScale;
        }
    }


    // -- subfunctions --

    @Override
    protected float internalGetZoomForRectCoverRect(RectF rect, RectF coverRect) {
        // Fill scales rect until it covers coverRect; any other option scales it to fit inside.
        // For example, rect 400x200 (ratio 2) against 300x300: Fill uses the height, 300/200 =
        // 1.5, giving 600x300; Fit uses the width, 300/400 = 0.75, giving 300x150.
        float zoom = 0;

        float rectScaleRatio = rect.width() / rect.height();
        float coverScaleRatio = coverRect.width() / coverRect.height();

        if (_option == ProperRectOption.Fill) {
            if (rectScaleRatio < coverScaleRatio) {
                zoom = coverRect.width() / rect.width();
            } else {
                zoom = coverRect.height() / rect.height();
            }
        } else {
            if (rectScaleRatio > coverScaleRatio) {
                zoom = coverRect.width() / rect.width();
            } else {
                zoom = coverRect.height() / rect.height();
            }
        }

        return zoom;
    }

    @Override
    protected void internalZoomRect(RectF rect, float zoom) {
        // Scales rect in place around the point (width/2, height/2). For example, a 100x50 rect at
        // the origin zoomed by 2 becomes (-50,-25)-(150,75).
        Matrix m = new Matrix();
        m.postTranslate(-rect.width() / 2, -rect.height() / 2);
        m.postScale(zoom, zoom);
        m.postTranslate(rect.width() / 2, rect.height() / 2);

        m.mapRect(rect);
    }

    @Override
    protected void internalMoveRectToCoverRect(RectF rect, RectF coverRect) {
        // Each axis is handled separately and only one side moves per axis. A rect smaller than
        // coverRect is pulled back inside its bounds; a larger one is pushed so no gap remains.
        // For example, rect 100..1300 against 0..1000 has right 1300 (not below 1000) and left 100
        // (above 0), so it shifts by -100 to 0..1200.
        if (rect.width() < coverRect.width()) {
            if (rect.right > coverRect.right) {
                rect.offset(coverRect.right - rect.right, 0);
            } else if (rect.left < coverRect.left) {
                rect.offset(coverRect.left - rect.left, 0);
            }
        } else {
            if (rect.right < coverRect.right) {
                rect.offset(coverRect.right - rect.right, 0);
            } else if (rect.left > coverRect.left) {
                rect.offset(coverRect.left - rect.left, 0);
            }
        }

        if (rect.height() < coverRect.height()) {
            if (rect.bottom > coverRect.bottom) {
                rect.offset(0, coverRect.bottom - rect.bottom);
            } else if (rect.top < coverRect.top) {
                rect.offset(0, coverRect.top - rect.top);
            }
        } else {
            if (rect.bottom < coverRect.bottom) {
                rect.offset(0, coverRect.bottom - rect.bottom);
            } else if (rect.top > coverRect.top) {
                rect.offset(0, coverRect.top - rect.top);
            }
        }
    }

    @Override
    protected RectF internalGetBleedRect() {
        // The frame is centred in the view and then inset by the bleeding margins. For example,
        // view width 1080, frame 1000 and left/right bleeding 20 give left 40+20 = 60 and right
        // 40+1000-20 = 1020.
        RectF frameRect = new RectF((_viewSize.width - _frameSize.width) / 2 + _bleeding.left, (_viewSize.height - _frameSize.height) / 2 + _bleeding.top,
                (_viewSize.width - _frameSize.width) / 2 + _frameSize.width - _bleeding.right, (_viewSize.height - _frameSize.height) / 2 + _frameSize.height - _bleeding.bottom);

        return frameRect;
    }

    @Override
    protected RectF internalGetEdgeRect() {
        // The edge rect that origin placement, clamping and face positioning all work against is
        // the bleed rect.
        return internalGetBleedRect();
    }

    @Override
    public void doFaceDetect(String itemID) {
        // Starts from the default placement, not the current _meta, so any user edits are
        // discarded.
        _meta = getMetaWithFaceDetection(getOriginMeta(), false, itemID);
    }


    @Override
    public ImageMeta getMetaWithoutFaceDetection() {
        // Fit pages and fit-init covers get the origin meta unchanged. Otherwise a filled image
        // narrower than the frame (relative to the frame's ratio) is centred vertically when the
        // preference, default true, allows it. The centre here is measured from the rect's own
        // origin: frame height 800 and rect height 1200 give deltaY 400-600 = -200.
        Logger.d("face_detect", "getMetaWithoutFaceDetection");
        ImageMeta ret = getOriginMeta();

        boolean isTypeCover = page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear);

        ProperRectOption aspectOption = getCurrentOption();

        if (aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit())) {
            Logger.e("face_detect", "getMetaWithoutFaceDetection return--->aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit())");
            return ret;
        }

        ProperRectAnchor anchor = getCurrentAnchor();
        RectF bleedFrameRect = internalGetEdgeRect();
        RectF imageRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        RectF properRect = calcProperRect(bleedFrameRect, imageRect, aspectOption, anchor);
        float properImageRectWidth = properRect.width();
        float properRectHeight = properRect.height();

        PointF imageCenterPoint = new PointF(0, 0);
        imageCenterPoint.x = properRect.width() / 2;
        imageCenterPoint.y = properRect.height() / 2;
        RectF frameRect = new RectF(0, 0, _frameSize.width, _frameSize.height);
        PointF frameCenterPoint = new PointF(0, 0);
        frameCenterPoint.x = frameRect.width() / 2;
        frameCenterPoint.y = frameRect.height() / 2;

        if (SecurePreferenceManager.instance().getBoolean("EnableCenterPhotoWithNoFace", true) && aspectOption == PhotoEditHelperBase.ProperRectOption.Fill &&
            properRect.width() / properRect.height() < frameRect.width() / frameRect.height()) {
            float deltaY = frameCenterPoint.y - imageCenterPoint.y;
            float tempTop = properRect.top;
            tempTop += deltaY;
            properRect.top = tempTop;
            properRect.bottom = properRect.top + properRectHeight;
            ret.offsetY = rectGetMinY(properRect);
        }

        // The result is returned in relative form, measured against the same origin placement.
        return calcRelativeMeta(ret);
    }

    @Override
    public ImageMeta getMetaWithFaceDetection(ImageMeta meta, boolean isAutoFit, String itemID) {

        // ret is the same object as meta, so the offsets written below change the caller's meta in
        // place.
        ImageMeta ret = meta;
        boolean isTypeCover = page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear);

        ProperRectOption aspectOption = getCurrentOption();

        if (aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit())) {
            Logger.e("face_detect", "return--->aspectOption == ProperRectOption.Fit || (isTypeCover && isFitInit())");
            return meta;
        }

        ProperRectAnchor anchor = getCurrentAnchor();
        RectF bleedFrameRect = internalGetEdgeRect();
        RectF imageRect = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        // The rect is rebuilt from the unmoved default placement, so the meta's existing offsets
        // play no part. Only offsetX and offsetY are written back; zoom and the other fields are
        // kept.
        RectF properRect = calcProperRect(bleedFrameRect, imageRect, aspectOption, anchor);
        float properRectWidth = properRect.width();
        float properRectHeight = properRect.height();

        // Center point of transformed image
        PointF imageCenterPoint = new PointF(0, 0);
        // The image centre is in edge-rect coordinates, while the frame centre below is taken from
        // a frame rect placed at the origin.
        imageCenterPoint.x = properRect.width() / 2 + properRect.left;
        imageCenterPoint.y = properRect.height() / 2 + properRect.top;
        // Center point of frame
        RectF frameRect = new RectF(0, 0, _frameSize.width, _frameSize.height);
        PointF frameCenterPoint = new PointF(0, 0);
        frameCenterPoint.x = frameRect.width() / 2;
        frameCenterPoint.y = frameRect.height() / 2;

        // The face rect maps the detected face's fractional position and size onto properRect. For
        // example, relativeX 0.25 and relativeWidth 0.5 on a rect at left 0, 800 wide span
        // 200..600 with centre 400.
        boolean hasFacePoint = hasEyePosition();
        if (hasFacePoint && _totalFace != null) {
            // Center point of face in local
            PointF faceCenterPoint = null;
            RectF faceRect = new RectF((float) (_totalFace.relativeX * properRect.width() + properRect.left), (float) (_totalFace.relativeY * properRect.height() + properRect.top),
                    (float) (_totalFace.relativeX * properRect.width() + properRect.left + _totalFace.relativeWidth * properRect.width()),
                    (float) (_totalFace.relativeY * properRect.height() + properRect.top + _totalFace.relativeHeight * properRect.height()));
            Logger.d("face_detect", faceRect.toString() + ", itemID = " + itemID + ", tempID = " + page.getLayoutTemplate().getTemplateUID());

            faceCenterPoint = new PointF(0, 0);
            faceCenterPoint.x = (float) (_totalFace.relativeX * properRect.width() + properRect.left + _totalFace.relativeWidth * properRect.width() / 2);
            faceCenterPoint.y = (float) (_totalFace.relativeY * properRect.height() + properRect.top + _totalFace.relativeHeight * properRect.height() / 2);

            if (aspectOption == ProperRectOption.Fit) {
                return meta;
            } else if (aspectOption == ProperRectOption.Fill) {
                // If the face is taller than the frame, place the center of the face at the center of the frame.
                if (faceRect.height() > frameRect.height()) {
                    float deltaY = frameCenterPoint.y - faceCenterPoint.y;
                    float tempTop = properRect.top;
                    tempTop += deltaY;
                    properRect.top = tempTop;
                    properRect.bottom = properRect.top + properRectHeight;
                }
                // If the face top is above the frame top, move the photo down by that distance.
                else if (rectGetMinY(faceRect) < frameRect.top) {
                    // The distance is measured from y = 0, so a face top at -120 moves the photo
                    // down by 120.
                    float deltaY = Math.abs(rectGetMinY(faceRect));
                    float tempTop = properRect.top;
                    tempTop += deltaY;
                    properRect.top = tempTop;
                    properRect.bottom = properRect.top + properRectHeight;
                }
                // Other cases, place the center of the face at the center of the frame.
                else {
                    float deltaY = frameCenterPoint.y - faceCenterPoint.y;
                    float tempTop = properRect.top;
                    tempTop += deltaY;
                    properRect.top = tempTop;
                    properRect.bottom = properRect.top + properRectHeight;
                }

                // If the bottom of the resized original photo does not cover the bottom of the frame,
                // then align the transformed bottom with the frame bottom.
                if (rectGetMaxY(properRect) < rectGetMaxY(bleedFrameRect)) {
                    float tempTop = properRect.top;
                    tempTop = rectGetMaxY(bleedFrameRect) - rectGetHeight(properRect);
                    properRect.top = tempTop;
                    properRect.bottom = properRect.top + properRectHeight;
                }
                // If the top of the resized original photo does not cover the top of the frame,
                // then align the transformed top with the frame top.
                if (rectGetMinY(properRect) > rectGetMinY(bleedFrameRect)) {
                    // This check runs after the bottom check, so a photo shorter than the edge
                    // rect ends up top-aligned.
                    float tempTop = properRect.top;
                    tempTop = rectGetMinY(bleedFrameRect);
                    properRect.top = tempTop;
                    properRect.bottom = properRect.top + properRectHeight;
                }

                // If the face is wider than the frame, place the center of the face at the center of the frame.
                if (faceRect.width() > frameRect.width()) {
                    float deltaX = frameCenterPoint.x - faceCenterPoint.x;
                    float tempLeft = properRect.left;
                    tempLeft += deltaX;
                    properRect.left = tempLeft;
                    properRect.right = properRect.left + properRectWidth;
                }
                // Other cases, place the center of the face at the center of the frame.
                else {
                    float deltaX = frameCenterPoint.x - faceCenterPoint.x;
                    float tempLeft = properRect.left;
                    tempLeft += deltaX;
                    properRect.left = tempLeft;
                    properRect.right = properRect.left + properRectWidth;
                }
                // If the right of the resized original photo does not cover the right of the frame,
                // then align the transformed right with the frame right.

                if (rectGetMaxX(properRect) < rectGetMaxX(bleedFrameRect)) {
                    float tempLeft = properRect.left;
                    tempLeft = rectGetMaxX(bleedFrameRect) - rectGetWidth(properRect);
                    properRect.left = tempLeft;
                    properRect.right = properRect.left + properRectWidth;
                }
                // If the left of the resized original photo does not cover the left of the frame,
                // then align the transformed left with the frame left.
                if (rectGetMinX(properRect) > rectGetMinX(bleedFrameRect)) {
                    // This check runs after the right check, so a photo narrower than the edge
                    // rect ends up left-aligned.
                    float tempLeft = properRect.left;
                    tempLeft = rectGetMinX(bleedFrameRect);
                    properRect.left = tempLeft;
                    properRect.right = properRect.left + properRectWidth;
                }
            } else {
                // For any other option, properRect keeps its default position, and that position
                // is still written into the offsets below.
                Logger.e("face_detect", "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
            }
        } else {
            // Without face data, only the optional vertical centring is applied. It writes offsetY
            // into meta and leaves offsetX as it was.
            Logger.e("face_detect", "return--->no face data! itemID = " + itemID + ", tempID = " + page.getLayoutTemplate().getTemplateUID());

            if (SecurePreferenceManager.instance().getBoolean("EnableCenterPhotoWithNoFace", true) && aspectOption == PhotoEditHelperBase.ProperRectOption.Fill &&
                properRectWidth / properRectHeight < frameRect.width() / frameRect.height()) {
                float deltaY = frameCenterPoint.y - imageCenterPoint.y;
                float tempTop = properRect.top;
                tempTop += deltaY;
                properRect.top = tempTop;
                properRect.bottom = properRect.top + properRectHeight;
                ret.offsetY = rectGetMinY(properRect);
            }
            return meta;
        }

        // The final rect's top-left becomes the absolute offset of the returned meta.
        ret.offsetX = rectGetMinX(properRect);
        ret.offsetY = rectGetMinY(properRect);

        return ret;
    }

    /**
     * Compares offsets within 0.001 and zoom after rounding half-up to two decimals, so 1.004 and
     * 0.996 both become 1.00 and match. Rotations below 0.001 count as zero. Flips and filter must
     * match exactly; rcImage, frameW and fit_init are not compared. Either meta being null gives
     * false.
     */
    public boolean isMetaFullEqual(ImageMeta meta1, ImageMeta meta2) {
        final float epsilon = 0.001f;
        boolean ret = false;

        if (meta1 == null || meta2 == null) {
            return false;
        }

        BigDecimal b1 = new BigDecimal(meta1.zoom);
        BigDecimal b2 = new BigDecimal(meta2.zoom);
        float zoom1 = b1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float zoom2 = b2.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        float rotate1 = Float.compare(Math.abs(meta1.rotate), epsilon) >= 0 ? meta1.rotate : 0.0f;
        float rotate2 = Float.compare(Math.abs(meta2.rotate), epsilon) >= 0 ? meta2.rotate : 0.0f;

        if (Math.abs(meta1.offsetX - meta2.offsetX) < epsilon && Math.abs(meta1.offsetY - meta2.offsetY) < epsilon &&
            Float.compare(zoom1, zoom2) == 0 &&
            Float.compare(rotate1, rotate2) == 0 && meta1.flippedHorizontal == meta2.flippedHorizontal &&
            meta1.flippedVertical == meta2.flippedVertical &&
            meta1.filterEffect == meta2.filterEffect) {
            ret = true;
        }

        return ret;
    }

    @Override
    public WDPage getWDPage() {
        return page;
    }

    @Override
    public void setWDPage(WDPage wdPage) {
        // _meta is not recomputed here, so the new page affects the placement only after a later
        // reset or relative-meta set.
        this.page = wdPage;
    }

    /**
     * For a fit-init cover, center the editing image rect when it is smaller than the frame.
     */
    private RectF keepCenterInShrinkMode(RectF editingImageRect) {
        // The frame is placed in view coordinates in the same way as in
        // checkCoverHitPageBorderWhenFitinit.
        RectF frameRect = new RectF(0, 0, getFrameSize().width, getFrameSize().height);

        RectF screenRect = new RectF(0, 0, getViewSize().width, getViewSize().height);
        if (getFrameSize().width < getViewSize().width && getFrameSize().height < getViewSize().height) {   // full screen
            frameRect = new RectF((screenRect.width() - frameRect.width()) / 2, (screenRect.height() - frameRect.height()) / 2, (screenRect.width() - frameRect.width()) / 2 + frameRect.width(),
                    (screenRect.height() - frameRect.height()) / 2 + frameRect.height());
            Logger.d("PhotoEditHelper", "keepCenterInShrinkMode--->full screen editor");
        }

        boolean isTypeCover = page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear);

        // Only fit-init covers are changed; every other page gets the rect back untouched.
        if (isTypeCover && isFitInit())  //fit init
        {
            // The rect is centred along the axis that has a gap. For example, frame 1000x800 at
            // left 40 and rect 600x800 (ratio 0.75 < 1.25) get left = (1000-600)/2 + 40 = 240. The
            // same object is changed in place and returned.
            if (editingImageRect.width() < frameRect.width() || editingImageRect.height() < frameRect.height()) {
                if (editingImageRect.width() / editingImageRect.height() < frameRect.width() / frameRect.height()) //left/right has pan border
                    editingImageRect.offsetTo((frameRect.width() - editingImageRect.width()) / 2 + frameRect.left, editingImageRect.top);
                else //top/bottom has pan border
                    editingImageRect.offsetTo(editingImageRect.left, (frameRect.height() - editingImageRect.height()) / 2 + frameRect.top);
            }
        }

        return editingImageRect;
    }
}

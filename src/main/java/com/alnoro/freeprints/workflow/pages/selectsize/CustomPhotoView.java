/*
 * An image view that draws a photo in one of three ways. In normal mode it draws the photo with an
 * optional print-frame stroke. In frame and easel modes it stretches a source rectangle onto a
 * four-corner quad, and easel mode also clips the result through a shape mask. Callers set the
 * mode, source rectangle, margins and size description, and onSizeChanged records the view size
 * and mask scale that onDraw later reads. When a debug preference is on, face rectangles worked
 * out from the attached edit helper's matrix are drawn on top.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.workflow.pages.edit.FrameFitPhotoEditHelper;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoView extends AppCompatImageView {
    /**
     * Static, so every instance shares one paint; onDraw sets its color, style, stroke width or
     * xfermode before each use and clears the xfermode again after drawing the mask.
     */
    private static Paint sharedPaint; //for draw

    /**
     * In easel mode this keeps the layer's existing pixels only where the mask bitmap is opaque.
     */
    private Xfermode dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * Set in onSizeChanged in easel mode to stretch the mask bitmap over the whole view; they stay
     * 1 until then.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;
    /**
     * View size divided by the template rectangle for the current shape, also set in
     * onSizeChanged; onDraw does not read them.
     */
    public float maskWidthRatio = 1.0f;
    public float maskHeightRatio = 1.0f;

    private PhotoViewMode mode;
    public boolean showFrame  = false;
    public SizeChangeListener sizeListener = null;

    public BitmapDrawable bitmapDrawable = null;

    /**
     * Rectangles already mapped into view coordinates; getFaceRect rebuilds them each time the
     * image matrix is set, and they are drawn only when the debug preference is on.
     */
    private List<RectF> faceRects = null;
    private Paint strokePaint;
    private WDFace totalFace = null;
    private RectF totalFaceRect = null;

    private FrameFitPhotoEditHelper photoEditor;

    /**
     * Eight offsets, x then y for the top-left, top-right, bottom-right and bottom-left corners,
     * added to the view's own corners to give the destination quad in frame and easel modes.
     */
    private float[] dstMargins;

    private SizeTypeController.SizeTypeDescription sizeDescription;
    private RectF srcRect;
    /**
     * -1 until the first onSizeChanged; while either is not positive, caclulatePointsPerSizeInch
     * returns -1 and no frame stroke is drawn.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Refreshed only here, so a later setImageDrawable, such as the gray or sepia path in
        // setInitialMaskHelper, leaves this field holding the earlier drawable.
        bitmapDrawable = (BitmapDrawable)this.getDrawable();
    }

    public interface SizeChangeListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * The mode defaults to NORMAL_MODE here, so a view that is never given a mode draws like a
     * plain image view plus the optional frame stroke.
     */
    private void initPaints(Context context) {
        if(sharedPaint == null)
        {
            sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sharedPaint.setFilterBitmap(true);
        }

        if(strokePaint==null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.YELLOW);
        strokePaint.setStrokeWidth(CommonUtils.dipToPixels(context, 1));

        mode = PhotoViewMode.NORMAL_MODE;
    }

    public enum PhotoViewMode {
        FRAME_MODE,
        EASEL_MODE,
        NORMAL_MODE;
    }

    public CustomPhotoView(Context context) {
        super(context);
        initPaints(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Normal mode fills the background with the configured space color; frame and easel modes
     * clear it because they paint only inside the quad, and easel mode fills its own layer
     * instead.
     */
    public void setCustomPhotoViewMode(PhotoViewMode vMode) {
        mode = vMode;

        switch (mode) {
            case NORMAL_MODE:
                setBackgroundColor(Color.parseColor(AppConfig.getSpaceColor()));
                break;
            case FRAME_MODE:
            case EASEL_MODE:
                setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // The face rectangles come from the edit helper's own matrix for its current meta, not
        // from the matrix passed in, so they follow the helper's state.
        getFaceRect();
        super.setImageMatrix(matrix);
    }

    /**
     * Without a helper or a helper bitmap, the previous rectangles are kept. With eye data, each
     * face's relative box is scaled to bitmap pixels and mapped through the helper's matrix.
     * Without eye data, the list is replaced by at most one filled marker.
     */
    private void getFaceRect() {
        if(photoEditor != null && photoEditor.getBitmap() != null) {
            Matrix m = photoEditor.getMatrix(photoEditor.getCurrentMeta());
            // Clearing both first means a helper that has no faces, or no combined face, leaves
            // nothing from an earlier image on screen.
            faceRects = null;
            totalFaceRect = null;
            if(photoEditor.getEyeCenter()!=null && photoEditor.hasEyePosition()) {
                strokePaint.setStyle(Paint.Style.STROKE);
                if(photoEditor.getFaces()!=null && photoEditor.getFaces().size() > 0) {
                    faceRects = new ArrayList<RectF>();
                    for (WDFace face : photoEditor.getFaces()) {
                        int width = photoEditor.getBitmap().getWidth();
                        int height = photoEditor.getBitmap().getHeight();
                        // Relative values are fractions of the bitmap: with a 1000x800 bitmap and
                        // a face at 0.2, 0.1 sized 0.3 by 0.25, the box is (200, 80, 500, 280)
                        // before mapping.
                        RectF rectF = new RectF((float) face.relativeX * width, (float) face.relativeY * height, (float)(face.relativeX * width + face.relativeWidth * width), (float)(face.relativeY * height + face.relativeHeight * height));
                        m.mapRect(rectF);
                        faceRects.add(rectF);
                    }
                    strokePaint.setColor(Color.YELLOW);
                }

                if(photoEditor.getTotalFace()!=null) {
                    totalFace = photoEditor.getTotalFace();
                    int width = photoEditor.getBitmap().getWidth();
                    int height = photoEditor.getBitmap().getHeight();

                    // The combined face box is padded by 1 dp plus 1 px on every side and clamped
                    // to the bitmap bounds, so the outline stays visible around the faces without
                    // leaving the image.
                    RectF rectF = new RectF(Math.max(((float) totalFace.relativeX * width)-AppUtils.dipToPixels(1)-1, 0), Math.max((float) totalFace.relativeY * height - AppUtils.dipToPixels(1) - 1, 0), Math.min((float) (totalFace.relativeX * width + totalFace.relativeWidth * width + AppUtils.dipToPixels(1) + 1.0), width), Math.min((float) (totalFace.relativeY * height + totalFace.relativeHeight * height + AppUtils.dipToPixels(1) + 1.0), height));
                    m.mapRect(rectF);
                    totalFaceRect = rectF;
                }
            } else {
                // Set to an empty list before the null check, so missing eye data still clears any
                // earlier markers.
                faceRects = new ArrayList<RectF>();
                PointF eyeP = photoEditor.getEyeCenter();
                int width = photoEditor.getBitmap().getWidth();
                int height = photoEditor.getBitmap().getHeight();
                if (eyeP == null) {
                    // no eye data, nothing to mark
                    return;
                }
                // A -1 in either coordinate adds a yellow filled square over the top-left tenth of
                // the bitmap, and a -2 adds a red one; any other value adds nothing.
                if(eyeP.x==-1 || eyeP.y==-1) {
                    strokePaint.setColor(Color.YELLOW);
                    strokePaint.setStyle(Paint.Style.FILL);
                    RectF rectF = new RectF(0, 0, width*0.1f, height*0.1f);
                    m.mapRect(rectF);
                    faceRects.add(rectF);
                } else if(eyeP.x==-2 || eyeP.y==-2) {
                    strokePaint.setColor(Color.RED);
                    strokePaint.setStyle(Paint.Style.FILL);
                    RectF rectF = new RectF(0, 0, width*0.1f, height*0.1f);
                    m.mapRect(rectF);
                    faceRects.add(rectF);
                }
            }
        }
    }

    public void setSizeDescription(SizeTypeController.SizeTypeDescription sizeDes) {
        this.sizeDescription = sizeDes;
    }

    public SizeTypeController.SizeTypeDescription getSizeDescription() {
        return sizeDescription;
    }

    public void setSrcRect(RectF rect) {
        srcRect = rect;
    }

    public void setDstMargins(float[] margins) {
        dstMargins = margins;
    }

    /**
     * Any exception inside the mode drawing is caught and printed, for example a null srcRect or a
     * short dstMargins array, which ends that mode's drawing early; the face overlay below still
     * runs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            switch (mode) {
                case NORMAL_MODE: {
                    super.onDraw(canvas);

                    float ptsPerInch = caclulatePointsPerSizeInch(sizeDescription);
                    if (ptsPerInch > 0 && showFrame) {
                        // With a 6x4 size on a 600x400 view, ptsPerInch is 100, so a frame
                        // thickness of 0.25 inch gives a 25.3 px stroke.
                        float strokeWidth = (float) (FrameFitPhotoEditHelper.getPhotoFrameThickness(sizeDescription.sizeType) * ptsPerInch + 0.3);

                        sharedPaint.setColor(FrameFitPhotoEditHelper.defaultFrameColor);
                        sharedPaint.setStyle(Paint.Style.STROKE);

                        if (strokeWidth > 0) {
                            sharedPaint.setStrokeWidth(strokeWidth);

                            // Paint strokes straddle the rectangle's edge, so insetting by half
                            // the width keeps the whole stroke inside the view.
                            float half = strokeWidth / 2;
                            RectF reF = new RectF(half, half, viewWidth - half, viewHeight - half);
                            canvas.drawRect(reF, sharedPaint);
                        }
                    }

                    break;
                }

                case FRAME_MODE:
                case EASEL_MODE: {
                    if (viewWidth != 1 && viewHeight != -1 && getDrawable() != null) {
                        // The source corners are listed in the same order as dstMargins, so each
                        // srcRect corner pairs with its matching view corner.
                        float[] originPts = new float[]{
                                srcRect.left, srcRect.top,
                                srcRect.right, srcRect.top,
                                srcRect.right, srcRect.bottom,
                                srcRect.left, srcRect.bottom
                        };

                        float[] basePts = new float[]{0, 0, viewWidth, 0, viewWidth, viewHeight, 0, viewHeight};
                        float[] descPts = new float[8];

                        for (int i = 0; i < 8; i++) {
                            descPts[i] = basePts[i] + dstMargins[i];
                        }

                        // only the easel mode draws into layers, to mask the photo afterwards
                        int saveCount1 = 0;
                        int saveCount = 0;
                        if (mode == PhotoViewMode.EASEL_MODE) {
                            saveCount1 = canvas.saveLayer(0.0f, 0.0f, (float) viewWidth, (float) viewHeight, (Paint) null, 31);
                            saveCount = canvas.saveLayer(0.0f, 0.0f, (float) viewWidth, (float) viewHeight, (Paint) null, 31);
                        }

                        Matrix currentMatrix = new Matrix();
                        // Four point pairs give a perspective transform that sends srcRect's
                        // corners exactly onto the shifted view corners; with a 300x200 view and
                        // only dstMargins[0] = 10, the top-left corner lands at (10, 0).
                        currentMatrix.setPolyToPoly(originPts, 0, descPts, 0, 4);

                        if (canvas.getMatrix() == null) {
                            canvas.setMatrix(currentMatrix);
                        } else {
                            canvas.concat(currentMatrix);
                        }

                        if (mode == PhotoViewMode.EASEL_MODE) {
                            // drawColor fills the whole inner layer, so any part the photo leaves
                            // uncovered shows the space color inside the mask.
                            canvas.drawColor(Color.parseColor(AppConfig.getSpaceColor()));
                        }

                        // ImageView draws the drawable through its image matrix, on top of the
                        // quad transform already on the canvas.
                        super.onDraw(canvas);

                        if (mode == PhotoViewMode.EASEL_MODE) {
                            BitmapDrawable bmpDrawable = (BitmapDrawable) this.getDrawable();
                            EaselTemplate.PhotoShape shape = EaselTemplate.checkPhotoSize(sizeDescription, bmpDrawable.getBitmap());
                            // Resetting the matrix lines the mask up with the view rather than the
                            // photo, and restoring to saveCount merges the inner layer into the
                            // outer one.
                            canvas.setMatrix(new Matrix());
                            canvas.restoreToCount(saveCount);

                            sharedPaint.setXfermode(dstInXfermode);

                            // scaleX and scaleY from onSizeChanged stretch the mask bitmap so it
                            // covers the view exactly.
                            canvas.scale(scaleX, scaleY);

                            sharedPaint.setAntiAlias(true);

                            Bitmap bmpMask = EaselImageCache.getEaselMaskImage(shape);

                            canvas.drawBitmap(bmpMask, 0.0f, 0.0f, sharedPaint);
                            sharedPaint.setXfermode(null);

                            // Restoring the outer layer composites the masked photo onto the view.
                            canvas.restoreToCount(saveCount1);
                        }
                    }
                    break;
                }
            }
        }catch (Exception e) { e.printStackTrace();
        }

        // In frame mode the quad transform is still on the canvas here, so the rectangles pass
        // through it too; in easel mode the layers have already been restored.
        if(SecurePreferenceManager.instance().getBoolean("ShowFaceRectOption", false)) {
            if(faceRects!=null && faceRects.size()>0) {
                // Filled markers keep the color that getFaceRect chose; outline boxes are set back
                // to yellow because drawing the red combined box below leaves the paint red.
                if(strokePaint.getStyle() != Paint.Style.FILL) {
                    strokePaint.setColor(Color.YELLOW);
                }
                for (RectF rect : faceRects) {
                    canvas.drawRect(rect, strokePaint);
                }
            }

            if(totalFaceRect!=null && totalFaceRect.width()>0.0f && totalFaceRect.height()>0.0f) {
                strokePaint.setColor(Color.RED);
                canvas.drawRect(totalFaceRect, strokePaint);
            }
        }
    }

    /**
     * Matches the print's longer side to the view's longer side whatever the orientation, e.g. a
     * 6x4 size on a 400x600 view gives 600 / 6 = 100.
     */
    public float caclulatePointsPerSizeInch(SizeTypeController.SizeTypeDescription sizeDescription) {
        float ptsPerInch = -1;
        if (sizeDescription != null && viewWidth > 0 && viewHeight > 0) {
            float sizeInches = Math.max(sizeDescription.width, sizeDescription.height);
            int viewSize = Math.max(viewWidth, viewHeight);

            if (viewSize > 0) {
                ptsPerInch = viewSize / sizeInches;
            }
        }

        return ptsPerInch;
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // Stored before anything else, so onDraw and caclulatePointsPerSizeInch see the new size
        // even if the mask lookup below throws.
        viewWidth = newWidth;
        viewHeight = newHeight;

        try {
            if (mode == PhotoViewMode.EASEL_MODE) {
                if (getDrawable() != null) {
                    BitmapDrawable bmpDrawable = (BitmapDrawable) this.getDrawable();
                    EaselTemplate.PhotoShape shape = EaselTemplate.checkPhotoSize(sizeDescription, bmpDrawable.getBitmap());
                    Bitmap bmpMask = EaselImageCache.getEaselMaskImage(shape);

                    // For example, a 600x800 view over a 300x400 mask gives scales of 2 and 2.
                    scaleX = (float) viewWidth / (float) bmpMask.getWidth();
                    scaleY = (float) viewHeight / (float) bmpMask.getHeight();

                    maskWidthRatio = (float) viewWidth / EaselTemplate.TEMPLATE_RECTS[shape.ordinal()].width();
                    maskHeightRatio = (float) viewHeight / EaselTemplate.TEMPLATE_RECTS[shape.ordinal()].height();
                }
            }

            // The listener only ever receives non-empty sizes.
            if( viewWidth > 0 && viewHeight > 0 ) {
                if (sizeListener != null) {
                    sizeListener.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the helper is stored first so that getFaceRect, run by setImageMatrix, can
     * see it, and the bitmap is set before the matrix and before the filter reads getDrawable.
     */
    public void setInitialMaskHelper(FrameFitPhotoEditHelper photoEditor, Bitmap bm) {
        this.photoEditor = photoEditor;
        PhotoEditHelperBase.ImageMeta initialMeta = photoEditor.getCurrentMeta();

        setImageBitmap(bm);
        setImageMatrix(photoEditor.getMatrix(initialMeta));

        // Gray and sepia swap in a filtered copy of the drawable; any other filter value keeps the
        // bitmap as given.
        if (initialMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
            BitmapDrawable danbankaDrawable = (BitmapDrawable) this.getDrawable();
            BitmapDrawable grayDrawable = FrameFitPhotoEditHelper.grayBitmap(this.getResources(), danbankaDrawable);
            this.setImageDrawable(grayDrawable);
        }
        else if (initialMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Sepia) {
            BitmapDrawable danbankaDrawable = (BitmapDrawable) this.getDrawable();
            BitmapDrawable grayDrawable = FrameFitPhotoEditHelper.sepiaBitmap(this.getResources(), danbankaDrawable);
            this.setImageDrawable(grayDrawable);
        }
    }
}

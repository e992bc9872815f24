/*
 * Draws the view's image warped so that a source rectangle lands on the view bounds, with each
 * target corner moved by its own margin. onDraw applies this perspective mapping only once
 * setSrcRect and setDstMargins have supplied their data, a drawable is set and onSizeChanged has
 * recorded a size. Until then it draws like a plain ImageView. On EMUI devices, drawing goes
 * through an offscreen buffer sized in onSizeChanged and is then copied onto the view canvas. Size
 * changes are also passed on to an optional SizeChangeListener.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrolix.wrenda.SizeTypeController.SizeTypeDescription;
import com.zalrolix.wrenda.tools.EmuiChecker;
import com.zalrolix.wrenda.tools.OffscreenCanvas;

public class CustomPhotoView extends AppCompatImageView {
    /**
     *	The interface for receiving view size changing events therefore the width height is known
     *
     */
    public interface SizeChangeListener {
        /// When the view's size changed, this function will be called.
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

	private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private SizeTypeDescription sizeDescription;
    public float scaleX = 1, scaleY = 1;
    public float zoomX = 1, zoomY = 1;
    public boolean adjusted = false;
    public SizeChangeListener sizeListener = null;
	
	/**
	 * Static, so every instance shares it; the first call to initialize creates it with
	 * anti-aliasing and bitmap filtering.
	 */
	private static Paint sharedPaint;
	
	private RectF srcRect;		// the rectangle in the source "node" coordinate system.
	/**
	 * Eight offsets added to the target corners as x,y pairs in the order top-left, top-right,
	 * bottom-right, bottom-left; onDraw reads all eight entries.
	 */
	private float[] dstMargins;
    private OffscreenCanvas offscreen = new OffscreenCanvas();

    private boolean isEmui = false;

	public BitmapDrawable bitmapDrawable = null;
	private boolean easelMode = false;
	private boolean photoFrameMode = false;

	/**
	 * Stays -1 until onSizeChanged first records the real size.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;
	
	public CustomPhotoView(Context context) {
		super(context);
		initialize(context);
	}

	public CustomPhotoView(Context context, AttributeSet attr) {
		super(context, attr);
		initialize(context);
        // Only this constructor checks for EMUI, so views built with the other two constructors
        // always take the direct-canvas branch of onDraw.
        isEmui = EmuiChecker.isEMUI();
	}
	public CustomPhotoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initialize(context);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The cast assumes the drawable set by the superclass is a BitmapDrawable.
		bitmapDrawable =  (BitmapDrawable)getDrawable();
	}
	
	private void initialize(Context context) {
		if (sharedPaint == null) {
			sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sharedPaint.setFilterBitmap(true);
		}
		easelMode = false;
		photoFrameMode = false;
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setPhotoFrameMode(boolean photoFrameMode){
		this.photoFrameMode = photoFrameMode;
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setEaselMode(boolean easelMode) {
		this.easelMode = easelMode;
		if (easelMode) {			
			setBackgroundColor(Color.TRANSPARENT);
		}
		else {			
			setBackgroundColor(Color.BLACK);
		}		
	}

	public void setSizeDescription(SizeTypeDescription sizeDescription){
		this.sizeDescription = sizeDescription;
	}

	public SizeTypeDescription getSizeDescription(){
		return sizeDescription;
	}

	public void setSrcRect(RectF rect) {
		srcRect = rect;
	}
	
	public void setDstMargins(float[] dstMargins) {
		this.dstMargins = dstMargins;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
				
		if (viewWidth != 1 && viewHeight != -1 && getDrawable() != null && srcRect != null && dstMargins != null) {

			// Corners of the source rectangle in clockwise order, starting at top-left, to match
			// cornerTarget pair by pair.
			float[] cornerSrc = new float[8];
			cornerSrc[0] = srcRect.left;
			cornerSrc[1] = srcRect.top;
			cornerSrc[2] = srcRect.right;
			cornerSrc[3] = srcRect.top;
			cornerSrc[4] = srcRect.right;
			cornerSrc[5] = srcRect.bottom;
			cornerSrc[6] = srcRect.left;
			cornerSrc[7] = srcRect.bottom;
			
			float[] cornerTarget = new float[8];
			cornerTarget[0] = 0;
			cornerTarget[1] = 0;
			cornerTarget[2] = viewWidth;
			cornerTarget[3] = 0;
			cornerTarget[4] = viewWidth;
			cornerTarget[5] = viewHeight;
			cornerTarget[6] = 0;
			cornerTarget[7] = viewHeight;
			
			// here, we need to include the dst margin
			float[] cornerBeforeApplyMatrix = new float[8];
            // For example, with a 200x100 view and only dstMargins[2] = 10, the top-right target
            // becomes (210, 0) and the other corners stay on the view bounds.
            for (int i = 0; i < 8; i++) {
                cornerBeforeApplyMatrix[i] = cornerTarget[i] + dstMargins[i];
            }


            if (isEmui && offscreen.isValid()) {

                // On EMUI devices draw through an offscreen canvas, then copy it onto the view canvas.
                Matrix matrix = new Matrix();
                // With four point pairs, setPolyToPoly builds a full perspective transform instead
                // of a plain affine one.
                matrix.setPolyToPoly(cornerSrc, 0, cornerBeforeApplyMatrix, 0, 4);

                // Save and restore bracket the matrix change, so the transform does not build up
                // on the offscreen canvas from one frame to the next.
                offscreen.save();

                if (offscreen.getMatrix() == null) {
                    offscreen.setMatrix(matrix);
                } else {
                    offscreen.concat(matrix);
                }

                offscreen.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                super.onDraw(offscreen.getCanvas());
                offscreen.restore();

                // The offscreen result is copied onto the real canvas only after restore.
                offscreen.draw(canvas);
            } else {

                Matrix matrix = new Matrix();
                matrix.setPolyToPoly(cornerSrc, 0, cornerBeforeApplyMatrix, 0, 4);

                if (canvas.getMatrix() == null) {
                    canvas.setMatrix(matrix);
                } else {
                    canvas.concat(matrix);
                }

                // Add aliasing support
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                // run through ImageView's onDraw method.
                super.onDraw(canvas);
            }
		}
		else {
			super.onDraw(canvas);
		}		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
				
		viewWidth = w;
		viewHeight = h;
		
		// Zero or negative sizes are recorded but do not resize the buffer or reach the listener;
		// exceptions from either step are caught and printed.
		if (w > 0 && h > 0) {
			try {
                if (isEmui) {
                    offscreen.setSize(w, h);
                }

                if (sizeListener != null) {
                    sizeListener.onSizeChanged(w, h, oldw, oldh);
                }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}

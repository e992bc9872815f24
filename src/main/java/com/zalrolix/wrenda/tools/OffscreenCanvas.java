/*
 * Keeps an ARGB_8888 bitmap of the size given to setSize and a Canvas that draws into it: callers
 * draw through getCanvas, then copy the result onto another canvas with draw, scaled to the
 * 0,0,width,height bounds. setSize ignores non-positive sizes, keeps the bitmap while its size
 * matches and otherwise allocates a new one. Allocation exceptions and out-of-memory errors are
 * caught; isValid then reports false and draw does nothing. save clears the bitmap to transparent
 * before saving canvas state, and each bitmap is cleared when attached.
 */
package com.zalrolix.wrenda.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class OffscreenCanvas {

	private int width;
	private int height;
	private final Canvas canvas = new Canvas();
	private final Rect bounds = new Rect();
	private final Paint paint = new Paint();
	private Bitmap bitmap;


	public OffscreenCanvas(){
		this.paint.setAntiAlias(true);
	}


	public void setSize(int w, int h){
		if(w > 0 && h > 0){
			this.width = w;
			this.height = h;
			this.bounds.set(0, 0, w, h);
			this.ensureBitmap();
		}
	}


	public void save(){
		clearBitmap();
		this.canvas.save();
	}

	public void restore(){
		this.canvas.restore();
	}


	public void setMatrix(Matrix m){
		this.canvas.setMatrix(m);		
	}

	public Matrix getMatrix(){
		return this.canvas.getMatrix();
	}

	public void concat(Matrix m){
		this.canvas.concat(m);
	}

	public Canvas getCanvas(){
		return this.canvas;
	}

	public void draw(Canvas c){
		if(bitmap != null){
			c.drawBitmap(bitmap, null, bounds, null);
		}
	}


	public boolean isValid(){
		return bitmap != null;
	}


	private void ensureBitmap(){
		final int w = this.width;
		final int h = this.height;
		if(this.bitmap != null){
			if(this.bitmap.getWidth() != w || this.bitmap.getHeight() != h){
				this.bitmap = null;
			}
		}
		if(this.bitmap == null){
			try{
				this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			catch(Exception ex){ ex.printStackTrace(); }
			catch(OutOfMemoryError ex){ ex.printStackTrace(); }
		}
		if(this.bitmap != null){
			clearBitmap();
			this.canvas.setBitmap(bitmap);
		}
	}

	private void clearBitmap(){
		if(this.bitmap != null){
			this.bitmap.eraseColor(0x0);
		}
	}


	public void setDrawFilter(DrawFilter filter){
		this.canvas.setDrawFilter(filter);
	}

}

/*
 * Draws the edit frame of one photo slot: a stroked outline plus, for each side flagged in
 * HandleFlags, a filled and bordered rounded bar on that edge. Slot coordinates are fractions of
 * the view, scaled by viewWidth and viewHeight into pixels. Any element rectangles passed in are
 * clipped out of the canvas first. Nothing saves or restores the canvas, so that clip stays in
 * effect for the caller's later drawing until the caller restores it. Paints are created on first
 * use and reused.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout.background;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;

public class SlotHandleDrawer {
	private final static String tag = SlotHandleDrawer.class.getSimpleName();
	
	/**
	 * Chooses the sides that get a handle; every flag is false after construction or reset.
	 */
	public static class HandleFlags {
		public boolean left = false;
		public boolean top = false;
		public boolean right = false;
		public boolean bottom = false;
		public HandleFlags() {
			reset();
		}
		public void reset() {
			left = false;
			top = false;
			right = false;
			bottom = false;
		}
	}
	
	/**
	 * Built lazily inside draw and kept for this drawer's lifetime, so colors are read from
	 * resources only on first use.
	 */
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint borderPaint;

	/**
	 * Same as the full draw with no elements excluded, so no clipping happens.
	 */
	public void draw(Canvas canvas, WDPage page, PhotoSlot slot, int viewWidth, int viewHeight, HandleFlags param) {
		draw(canvas,page,slot,viewWidth,viewHeight,param,null);
	}
	
	public void draw(Canvas canvas, WDPage page, PhotoSlot slot, int viewWidth, int viewHeight, HandleFlags param, ArrayList<PhotoElement> elementArr) {
		if (slot == null) {
			Logger.error(tag, "draw--->slot==null!");
			
			return;
		}
		
		if (viewWidth<=0 || viewHeight<=0) {
			Logger.error(tag, "draw--->width<=0 || height<=0!");
			
			return;
		}
		
		// Unlike the checks above this does not return: the outline is still drawn, and each
		// handle test skips a null param.
		if (param == null) {
			Logger.error(tag, "draw--->param==null!");
		}
		
		// Exclude the given elements from the drawing area
		if (elementArr != null) {
			// DIFFERENCE removes each element's pixel rectangle from the clip, so the frame is not
			// painted over it; e.g. x 0.1 and width 0.2 on a 1000 px view remove 100 to 300. An
			// exception stops the loop, but drawing continues.
			try {
				for (PhotoElement pe : elementArr) {
					canvas.clipRect(pe.x * viewWidth,
							pe.y * viewHeight, (pe.x + pe.width) * viewWidth, (pe.y + pe.height) * viewHeight,
							Region.Op.DIFFERENCE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// On cover pages only, a slot reaching past 0.99 of the width or height loses 1 dp of
		// outline on that side; e.g. x 0.5 plus width 0.5 gives 1.0, so the width shrinks. Handle
		// bars are not shifted.
		int preventSpineWidth = 0;
		int preventSpineHeight = 0;
		
		if(page != null && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear)
				&& slot != null ){
			if (Float.compare(slot.x + slot.width , 0.99f) > 0) {
				preventSpineWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
			}
			if (Float.compare(slot.y + slot.height , 0.99f) > 0) {
				preventSpineHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
			}
		}
		
		
		
		float thickness = 3f;
		float handleLength = 4f;
		float handleBandWidth = 9f;
		float handleRoundRadius = 6f;
		float borderWidth = 0.5f;
		
		// The stroke, 2 × thickness wide, is centered on this rectangle, which lies 1 px inside
		// each slot edge (3 − 4); e.g. x 0.25 on a 400 px view gives left 101, and the stroke
		// spans 98 to 104.
		float left = slot.x*viewWidth - thickness + handleLength;
		float top = slot.y*viewHeight - thickness + handleLength;
		float width = slot.width*viewWidth + 2*thickness - 2*handleLength - preventSpineWidth;
		float height = slot.height*viewHeight + 2*thickness - 2*handleLength - preventSpineHeight;

		if (strokePaint == null) {

			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color));
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2*thickness);
		}
		
		// Slot outline
		canvas.drawRect(left, top, left + width, top + height, strokePaint);
		
		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color));
		}

		if (borderPaint == null) {
			borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color_border));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(borderWidth);
		}
		
		float l, r, t, b;
		
		// Bar 2 × handleBandWidth (18 px) thick, centered on the edge and covering the middle half
		// of the slot height; e.g. y 0.2 and height 0.4 on a 1000 px view give t 300 and b 500.
		// Fill is drawn first, then the border on top.
		if (param!=null && param.left) {

			l = slot.x*viewWidth-handleBandWidth-0;
			t = slot.y*viewHeight+slot.height*viewHeight/4;
			r = slot.x*viewWidth+handleBandWidth-0;
			b = slot.y*viewHeight+slot.height*viewHeight*3/4;
			RectF rect = new RectF(l,t,r,b);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, fillPaint);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, borderPaint);
		}
		
		if (param!=null && param.top) {
			l = slot.x*viewWidth+slot.width*viewWidth/4;
			t = slot.y*viewHeight-handleBandWidth-0;
			r = slot.x*viewWidth+slot.width*viewWidth*3/4;
			b = slot.y*viewHeight+handleBandWidth-0;
			RectF rect = new RectF(l,t,r,b);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, fillPaint);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, borderPaint);
		}

		if (param!=null && param.right) {
			l = slot.x*viewWidth+slot.width*viewWidth-handleBandWidth+0;
			t = slot.y*viewHeight+slot.height*viewHeight/4;
			r = slot.x*viewWidth+slot.width*viewWidth+handleBandWidth+0;
			b = slot.y*viewHeight+slot.height*viewHeight*3/4;
			RectF rect = new RectF(l,t,r,b);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, fillPaint);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, borderPaint);
		}
		
		if (param!=null && param.bottom) {

			l = slot.x*viewWidth+slot.width*viewWidth/4;
			t = slot.y*viewHeight+slot.height*viewHeight-handleBandWidth+0;
			r = slot.x*viewWidth+slot.width*viewWidth*3/4;
			b = slot.y*viewHeight+slot.height*viewHeight+handleBandWidth+0;
			RectF rect = new RectF(l,t,r,b);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, fillPaint);
			canvas.drawRoundRect(rect, handleRoundRadius, handleRoundRadius, borderPaint);
		}
	}
}

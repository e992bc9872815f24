/*
 * Draws the selection frame for one photo slot onto a canvas, with optional handles on its edges.
 * The slot fractions x2, y2, width2 and height2 are scaled by the canvas size nW and nH. EdgeFlags
 * picks which of the four bar-shaped handles appear, and the three Paint objects are created on
 * the first draw and reused afterwards.
 */
package com.zalrolix.views.pcuview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;

public class SlotBorderDrawer
{
    private final static String TAG = SlotBorderDrawer.class.getSimpleName();

    /**
     * All flags start false; reset clears them so one instance can be reused for each draw.
     */
    public static class EdgeFlags
    {
        public boolean showLeft = false;
        public boolean showTop = false;
        public boolean showRight = false;
        public boolean showBottom = false;

        public EdgeFlags()
        {
            reset();
        }

        public void reset()
        {
            showLeft = false;
            showTop = false;
            showRight = false;
            showBottom = false;
        }
    }


    private final static int PRIMARY_COLOR = Color.parseColor("#ff48c2c5"); // teal
    private final static int SECONDARY_COLOR = Color.parseColor("#ff457397"); // blue

    private Paint strokePaint;
    private Paint fillPaint;
    private Paint edgePaint;

    public void draw(Canvas canvas, PhotoSlot slot, int nW, int nH, EdgeFlags param)
    {
        if (slot == null)
        {
            Log.e(TAG, "draw--->slot==null!");
            return;
        }

        // A size of zero or less returns before drawing; a null param is only logged, and the
        // frame is still drawn without handles.
        if (nW<=0 || nH<=0)
        {
            Log.e(TAG, "draw--->width<=0 || height<=0!");
            return;
        }

        if (param == null)
            Log.e(TAG, "draw--->param==null!");

        float padding = 3f;
        float edgeWidth = 4f;
        float edgeLen = padding*3f;
        float smallRadiusX = 6f;
        float smallRadiusY = 6f;
        float outIn = 0f;

        // 绘制选中边框
        // 1. 计算rect坐标
        float canvasPadding = 0f;
        // With padding 3 and edgeWidth 4, the frame sits 1 px inside the slot on each side; e.g.
        // nW 1000, x2 0.2 and width2 0.5 give a left of 201 and a width of 498, ending at 699.
        // canvasPadding and outIn are 0, so they add nothing.
        float rcLeft = nW*slot.x2 - padding + edgeWidth;
        float rcTop = nH*slot.y2 - padding + edgeWidth;
        float rcWidth = nW*slot.width2 + padding*2 - edgeWidth*2 + canvasPadding*2 - outIn;
        float rcHeight = nH*slot.height2 + padding*2 - edgeWidth*2 + canvasPadding*2 - outIn;

        // 2. draw
        {
            if (strokePaint == null)
            {
                strokePaint = new Paint();
                strokePaint.setAntiAlias(true);
                strokePaint.setColor(PRIMARY_COLOR);
                strokePaint.setStyle(Paint.Style.STROKE);
                // The 6 px stroke is centred on the rectangle's outline.
                strokePaint.setStrokeWidth(6f);
            }

            canvas.drawRect(rcLeft, rcTop, rcLeft + rcWidth, rcTop + rcHeight, strokePaint);
        }

        // 绘制四个边手柄
        if (fillPaint == null)
        {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(PRIMARY_COLOR);
        }

        if (edgePaint == null)
        {
            edgePaint = new Paint();
            edgePaint.setAntiAlias(true);
            edgePaint.setColor(SECONDARY_COLOR);
            edgePaint.setStyle(Paint.Style.STROKE);
            edgePaint.setStrokeWidth(0.5f);
        }

        // 左
        if (param != null && param.showLeft)
        {
            float left = slot.x2*nW-edgeLen-canvasPadding;
            float top = nH*slot.y2+1*(nH*slot.height2)/4+0;
            float right = slot.x2*nW+edgeLen-canvasPadding;
            float bottom =  nH*slot.y2+3*(nH*slot.height2)/4+0;
            RectF rcLeftEdge = new RectF(left, top, right, bottom);
            // The fill is drawn first and the thin outline over it, so the outline stays visible
            // on top.
            canvas.drawRoundRect(rcLeftEdge, smallRadiusX, smallRadiusY, fillPaint);
            canvas.drawRoundRect(rcLeftEdge, smallRadiusX, smallRadiusY, edgePaint);
        }

        // 上
        if (param != null && param.showTop)
        {
            float left = slot.x2*nW+1*(nW*slot.width2)/4+0;
            float top = slot.y2*nH-edgeLen-canvasPadding;
            float right = slot.x2*nW+3*(nW*slot.width2)/4+0;
            float bottom = slot.y2*nH+edgeLen-canvasPadding;
            RectF rcTopEdge = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rcTopEdge, smallRadiusX, smallRadiusY, fillPaint);
            canvas.drawRoundRect(rcTopEdge, smallRadiusX, smallRadiusY, edgePaint);
        }

        // 右中
        if (param != null && param.showRight)
        {
            float left = slot.x2*nW+(nW*slot.width2)-edgeLen+canvasPadding;
            float top = slot.y2*nH+1*(nH*slot.height2)/4+0;
            float right = slot.x2*nW+(nW*slot.width2)+edgeLen+canvasPadding;
            float bottom = slot.y2*nH+3*(nH*slot.height2)/4+0;
            RectF rcRight = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rcRight, smallRadiusX, smallRadiusY, fillPaint);
            canvas.drawRoundRect(rcRight, smallRadiusX, smallRadiusY, edgePaint);
        }

        // 下
        if (param != null && param.showBottom)
        {
            float left = slot.x2*nW+1*(nW*slot.width2)/4+0;
            float top = slot.y2*nH+(nH*slot.height2)-edgeLen+canvasPadding;
            float right = slot.x2*nW+3*(nW*slot.width2)/4+0;
            float bottom = slot.y2*nH+(nH*slot.height2)+edgeLen+canvasPadding;
            RectF rcBottom = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rcBottom, smallRadiusX, smallRadiusY, fillPaint);
            canvas.drawRoundRect(rcBottom, smallRadiusX, smallRadiusY, edgePaint);
        }
    }

}

package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under the template strip, one per template; the dot of the current item is filled.
 */
public class FakeCircleIndicator extends View {

    private int pageCount = 0;
    private int currentItem = 0;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FakeCircleIndicator(Context context) {
        this(context, null);
    }

    public FakeCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.DKGRAY);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setmPageCount(int pageCount) {
        this.pageCount = pageCount;
        if (currentItem >= pageCount) {
            currentItem = Math.max(0, pageCount - 1);
        }
        invalidate();
    }

    public int getmPageCount() {
        return pageCount;
    }

    public void setCurrentItem(int item) {
        currentItem = Math.max(0, Math.min(item, pageCount - 1));
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float radius = 3 * getResources().getDisplayMetrics().density;
        float gap = radius * 3;
        float totalWidth = pageCount * radius * 2 + (pageCount - 1) * gap;
        float x = (getWidth() - totalWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(x, y, radius, i == currentItem ? fillPaint : strokePaint);
            x += radius * 2 + gap;
        }
    }
}

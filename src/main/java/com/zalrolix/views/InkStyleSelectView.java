/*
 * Horizontal style picker. setStyles sizes the view to one square cell per InkStyle and records
 * each cell's center. onDraw paints a rounded track, a small swatch dot per cell and an indicator
 * ring at scrollOffset. Dragging moves scrollOffset between the first and last centers and reports
 * each change of the closest cell to the listener. Releasing, or sliding off the indicator, starts
 * SnapAnimation, which eases scrollOffset onto a cell center. setStyles must run before the
 * indicator is drawn, before touches are handled and before any position call, since findPosition
 * and scrollToPosition read the itemCenters it creates.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.views.dialog.ink.InkStyle;

import java.util.List;

public class InkStyleSelectView extends View
{
    private static int animationDuration = 300;
    /**
     * Cell width and height in dp, converted to pixels in setStyles; it is public and non-final,
     * so a change only affects views whose setStyles runs afterwards.
     */
    public static int defaultSize = 50;
    /**
     * Ring width in raw pixels, not dp; drawIndicator also subtracts it from halfItemSize to get
     * the ring radius.
     */
    private static int strokeWidth = 4;

    private List<InkStyle> styles;
    private int circleColor;
    private Paint paint;
    private float lastTouchX;
    private float itemSize, halfItemSize;
    /**
     * Pixel x of the indicator center; touch drags keep it between halfItemSize and itemSize *
     * styleCount - halfItemSize, the first and last cell centers.
     */
    private float scrollOffset;
    private boolean dragging = false;
    /**
     * Guards against starting a second snap while the finger keeps moving outside the indicator;
     * ACTION_UP clears it.
     */
    private boolean snapping = false;
    /**
     * Closest cell last reported during a drag; each move compares against it, so the listener
     * fires only when the cell changes.
     */
    private int selectedPosition = 0;
    private int styleCount;
    private float[] itemCenters;
    private OnStyleSelectedListener styleSelectedListener;

    public InkStyleSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public InkStyleSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Jumps without animation and without notifying the listener; the position must be a valid
     * index.
     */
    public void setDefaultPosition(int defaultPosition)
    {
        scrollToPosition(defaultPosition);
    }

    /**
     * Derived from scrollOffset, so during a snap this reports whichever cell the moving indicator
     * is currently over.
     */
    public int getCurrentPosition()
    {
        PositionInfo info = findPosition(scrollOffset);

        return info.getClosestPosition();
    }

    public InkStyle getCurrentStyle()
    {
        return styles.get(getCurrentPosition());
    }

    public InkStyle getStyleAtPosition(int position)
    {
        return styles.get(position);
    }

    public void setOnStyleSelectedListener(OnStyleSelectedListener styleSelectedListener) {
        this.styleSelectedListener = styleSelectedListener;
    }

    public int getStyleCount()
    {
        return styleCount;
    }

    public void setStyles(List<InkStyle> styles)
    {
        // With a single style there is nothing to choose, so the picker is hidden, though it is
        // still fully set up below.
        if (styles.size() == 1) {
            this.setVisibility(View.GONE);
        }

        this.styles = styles;
        styleCount = styles.size();

        itemSize = CommonUtils.dipToPixels(getContext(), defaultSize);


        // Replaces the layout params with width styleCount cells and height one cell, centered
        // horizontally; e.g. 3 styles at 50 dp on a density-2 screen give itemSize 100 px and a
        // 300 x 100 px view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(styleCount * (int) itemSize, (int) itemSize);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        setLayoutParams(params);
        this.requestLayout();

        halfItemSize = itemSize / 2;

        // build an array of the midpoints of each style
        computePositions();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // draw the background track
        drawTrack(canvas);

        drawSwatches(canvas);

        // draw the indicator at the touch point
        paint.setColor(getResources().getColor(android.R.color.white));
        // drawIndicator leaves the shared paint in the blended colour, so its colour and fill
        // style are reset here on every frame before the white disc.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);

        float indicatorPos = scrollOffset;

        // Keeps the drawn indicator center inside the strip even if scrollOffset lies outside the
        // drag limits.
        if (scrollOffset < halfItemSize) {
            indicatorPos = halfItemSize;
        }
        else if (scrollOffset > itemSize * styleCount) {
            indicatorPos = itemSize * styleCount;
        }
        // The track and dots draw even before setStyles, with zero cells, but the indicator needs
        // styles and itemCenters.
        if (styles != null) {
            drawIndicator(canvas, indicatorPos);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        float eventX = motionEvent.getX();
        float eventY = motionEvent.getY();

        int action = motionEvent.getActionMasked();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // check for touch in the horizontal area
                if (isInTouchArea(eventX, eventY)) {
                    dragging = true;
                    lastTouchX = eventX;
                }
                // Every event returns true so the view keeps receiving the rest of the gesture.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {

                // check for drag outside
                int extraPixels = CommonUtils.dipToPixels(getContext(), 15);
                // The drag follows only while the finger stays within half a cell of the indicator
                // horizontally and within 15 dp above or below the strip; the dragging flag is not
                // checked here.
                if ((eventX > (scrollOffset - halfItemSize))
                        && eventX < (scrollOffset + halfItemSize)
                        && eventY < (itemSize + extraPixels)
                        && eventY > (0 - extraPixels))
                {

                    // Example with three 100 px cells: offset 90, finger moves from 90 to 130, so
                    // offset becomes 130, the closest cell becomes 1, and the listener fires with
                    // cell 1.
                    scrollOffset += (eventX - lastTouchX);
                    if (scrollOffset < halfItemSize) {
                        scrollOffset = halfItemSize;
                    }
                    if (scrollOffset > (itemSize * styleCount) - halfItemSize) {
                        scrollOffset = (itemSize * styleCount) - halfItemSize;
                    }

                    invalidate();

                    // is a different style selected?
                    int newPos = getCurrentPosition();

                    if (newPos != selectedPosition) {
                        selectedPosition = newPos;
                        if (styleSelectedListener != null) {
                            styleSelectedListener.onStyleSelected(getStyleAtPosition(selectedPosition), selectedPosition);
                        }
                    }

                    lastTouchX = eventX;
                }
                else if (!snapping && dragging)
                {
                    // snap to the current position
                    dragging = false;
                    snapping = true;
                    // The finger left the indicator mid-drag, so the drag ends and a single snap
                    // targets the cell under the finger.
                    snapToX(eventX);
                }

                break;
            }
            case MotionEvent.ACTION_UP:
                // reset snap flag
                snapping = false;
                // A release inside the strip snaps to the cell under the finger, so tapping a dot
                // selects it; a release outside leaves the offset where the drag stopped.
                if (isInTouchArea(eventX, eventY)) {
                    snapToX(eventX);
                }
                break;
        }
        return true;
    }

    private boolean isInTouchArea(float xPos, float yPos) {
        int extraPixels = CommonUtils.dipToPixels(getContext(), 15);

        return (xPos > 0
                && xPos < (itemSize * styleCount)
                && yPos < (itemSize + extraPixels) && yPos > (0 - extraPixels));
    }

    /**
     * Blends the closest cell's swatch with its neighbour on the side the indicator has moved
     * toward; at the last cell with delta >= 0 the neighbour is out of range and the same colour
     * is used twice.
     */
    private int getCircleColor()
    {
        PositionInfo p = findPosition(scrollOffset);
        int positionIdx1 = p.getClosestPosition();

        int delta = p.getDelta();


        // blend the colour between the two positions
        int positionIdx2 = delta >= 0 ? positionIdx1 + 1 : positionIdx1 - 1;
        if (positionIdx2 >= styles.size() || positionIdx2 < 0) {
            positionIdx2 = positionIdx1;
        }
        int color1 = resolveColor(styles.get(positionIdx1).getSwatchColor());
        int color2 = resolveColor(styles.get(positionIdx2).getSwatchColor());

        // Example with 100 px cells: offset 120 gives cell 1 and delta -30, so the neighbour is 0;
        // delta becomes 70 and the colours swap, so the blend always runs left cell then right
        // cell with ratio 0.7, the distance from cell 0's center over itemSize.
        if (delta < 0) {
            delta = (int) (delta + itemSize);
            int tempColor = color1;
            color1 = color2;
            color2 = tempColor;
        }

        float ratio = delta / itemSize;

        int blendedColor = CommonUtils.blendColors(color1, color2, ratio);

        return blendedColor;
    }

    /**
     * Picks the first cell whose center is within halfItemSize, with delta the rounded signed
     * distance; a point exactly between two cells goes to the left one. Past the last center it
     * falls back to the last cell, e.g. touchX 320 with three 100 px cells gives cell 2 and delta
     * 70; anything else, such as a negative x, gives cell 0 and delta 0.
     */
    private PositionInfo findPosition(float touchX)
    {
        final PositionInfo positionInfo = new PositionInfo();

        for (int i = 0; i < itemCenters.length; i++) {
            if (Math.abs(touchX - itemCenters[i]) <= halfItemSize) {
                positionInfo.setClosestPosition(i);
                positionInfo.setDelta(Math.round((touchX - itemCenters[i])));
                return positionInfo;
            }
        }
        if (touchX >= itemSize * (styleCount - 1)) {
            final int position = styleCount - 1;

            positionInfo.setClosestPosition(position);
            positionInfo.setDelta(Math.round((touchX - itemCenters[styleCount - 1])));
        }

        return positionInfo;
    }

    /**
     * Notifies the listener with the cell under touchX even when it is already selected;
     * selectedPosition is not updated here.
     */
    private void snapToX(float touchX)
    {
        PositionInfo p = findPosition(touchX);
        int position = p.getClosestPosition();

        if (styleSelectedListener != null) {
            styleSelectedListener.onStyleSelected(styles.get(position), position);
        }

        startAnimation(new SnapAnimation(touchX));
    }

    /**
     * Centers are halfItemSize + i * itemSize, e.g. 50, 150 and 250 for three 100 px cells; an
     * empty style list makes itemCenters[0] throw ArrayIndexOutOfBoundsException.
     */
    private void computePositions()
    {
        float xPos = halfItemSize;

        itemCenters = new float[styleCount];
        for (int i = 0; i < itemCenters.length; i++) {
            itemCenters[i] = xPos;
            xPos += itemSize;
        }

        // scroll to the first position
        scrollOffset = itemCenters[0];
    }

    private class SnapAnimation extends Animation
    {
        private float targetValue;
        private float deltaValue;
        private float startValue;
        private int startIndex;

        public SnapAnimation(float touchX)
        {
            setDuration(animationDuration);
            // The overshoot interpolator pushes the fraction slightly past 1, so the indicator
            // briefly passes the target center before settling on it.
            setInterpolator(new OvershootInterpolator(0.2f));

            startValue = scrollOffset;
            startIndex = findPosition(touchX).getClosestPosition();

            targetValue = itemCenters[startIndex];
            deltaValue = targetValue - startValue;
        }

        @Override
        protected void applyTransformation(float percent, Transformation t)
        {
            // Runs on each animation frame; invalidate redraws the indicator at the new offset.
            scrollOffset = startValue + (percent * deltaValue);

            invalidate();
        }
    }

    private void drawSwatches(Canvas canvas)
    {
        for (int i = 0; i < styleCount; i++) {
            InkStyle style = styles.get(i);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(resolveColor(style.getSwatchColor()));

            float edge = (i * itemSize);
            // Each dot sits at its cell center with radius itemSize / 10, e.g. 10 px for 100 px
            // cells.
            canvas.drawCircle((itemSize / 2) + edge, (itemSize / 2), itemSize / 10, fillPaint);
        }
    }

    private int resolveColor(int color)
    {
        // -1 selects the lightest_gray resource; as an int colour -1 is also opaque white, so an
        // opaque white swatch is drawn gray.
        return (color == -1) ? getResources().getColor(AppResources.ColorRes.lightest_gray) : color;
    }

    private void drawTrack(Canvas canvas)
    {
        Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(getResources().getColor(AppResources.ColorRes.lightest_gray3));
        trackPaint.setStyle(Paint.Style.FILL);

        // create a scope for the variables
        {
            RectF bounds = new RectF();
            Path path = new Path();

            // rounded start
            bounds.set(0, 0, itemSize, itemSize);
            // Starting at 90 degrees, the bottom, a 180 degree sweep traces the left half of the
            // first cell's circle up to its top, and the path begins at that arc's start.
            path.arcTo(bounds, 90, 180);
            // The top edge runs from the first center to the last center, e.g. 200 px for three
            // 100 px cells.
            path.rLineTo((styleCount - 1) * itemSize, 0);

            // rounded end
            bounds.set((styleCount - 1) * itemSize, 0, styleCount * itemSize, itemSize);
            // 270 degrees is the top of the last cell's circle; the sweep draws its right half
            // down to the bottom before the bottom edge returns left.
            path.arcTo(bounds, 270, 180);
            path.rLineTo((styleCount - 1) * itemSize * -1f, 0);

            canvas.drawPath(path, trackPaint);
        }
    }

    /**
     * Draws a white disc, then a ring in the blended colour over its edge, then a small center dot
     * in the same colour; it relies on onDraw having set the paint to white fill.
     */
    private void drawIndicator(Canvas canvas, float xPos)
    {
        // draw a white circle
        circleColor = getCircleColor();

        canvas.drawCircle(xPos, halfItemSize, halfItemSize - strokeWidth, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(circleColor);

        canvas.drawCircle(xPos, halfItemSize, halfItemSize - strokeWidth, paint);

        paint.setColor(circleColor);


        // inner circle
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(xPos, halfItemSize, Math.round(halfItemSize/5), paint);
    }

    /**
     * There is no animation, no listener call and no selectedPosition update, and an out-of-range
     * position throws.
     */
    private void scrollToPosition(int position)
    {
        scrollOffset = itemCenters[position];

        invalidate();
    }


    public interface OnStyleSelectedListener
    {
        public void onStyleSelected(InkStyle style, int index);

    }

    /**
     * Result of findPosition: the cell index, and the signed pixel offset from its center, which
     * is negative left of center.
     */
    private class PositionInfo
    {
        private int closestPosition = 0;
        private int delta = 0;

        public PositionInfo()
        {
        }

        public int getDelta()
        {
            return delta;
        }

        public void setDelta(int delta)
        {
            this.delta = delta;
        }

        public int getClosestPosition()
        {
            return closestPosition;
        }

        public void setClosestPosition(int closestPosition)
        {
            this.closestPosition = closestPosition;
        }
    }
}

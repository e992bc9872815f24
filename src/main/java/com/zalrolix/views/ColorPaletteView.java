/*
 * Draws a palette of coloured dots and lets TouchCircleView children pick colours from it. Dots
 * are stored in dotsByCoordinate, keyed by DotCoordinates, and colorAt snaps a point to a slot of
 * a staggered grid and looks that slot's dot up. A tap on the palette or a drag of a circle
 * updates the circle's currentColor and the shared selectedColor, and calls OnColorChangedListener
 * with the circle's viewIndex. After a tap or a released drag, the circle animates to the centre
 * of its currentDot.
 */
package com.zalrolix.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;

import java.util.LinkedHashMap;
import java.util.List;

public class ColorPaletteView extends RelativeLayout {
    public static int horizontalPadding = LegacyUtils.dipToPixels(32.0f);
    private static int circleSize = LegacyUtils.dipToPixels(10.0f);

    private Paint paint;

    /**
     * In colorAt a row is 2 * dotRadius tall, and dotSpacing is the horizontal step between dot
     * centres; onDraw uses the same dotRadius for every dot.
     */
    private int dotRadius;
    private int dotSpacing;

    /**
     * Insertion order decides the drawing order, the dot getFirstColorDotCoordinate returns, and
     * which of several same-coloured dots a colour search finds first.
     */
    private LinkedHashMap<DotCoordinates, ColorDot> dotsByCoordinate;

    private OnColorChangedListener colorChangedListener;
    /**
     * Written by this view's touch handler, by each circle's drag and by setInnerCircleColor.
     */
    protected int selectedColor;
    private List<TouchCircleView> touchCircleViews;

    /**
     * Returns eight times the gap between dot diameter and column width for twelve columns. With a
     * 1080 px screen, padding 96 px and diameter 30 px: (1080 - 96) / 12 = 82, minus 30 is 52, and
     * times 8 gives 416.
     */
    public
    static int getMinHeight() {
        int hPadding;
        int diameter;
        if (isPadDevice()) {
            hPadding = LegacyUtils.dipToPixels(84.0f);
            diameter = LegacyUtils.dipToPixels(28.0f);
        } else {
            hPadding = LegacyUtils.dipToPixels(32.0f);
            diameter = LegacyUtils.dipToPixels(10.0f);
        }
        return (((LegacyUtils.getScreenWidth() - hPadding) / 12) - diameter) * 8;
    }

    public static
    boolean isPadDevice() {
        return CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4;
    }

    public void setOnColorPaletteClickListener(OnColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ColorDot cdm : dotsByCoordinate.values()) {
            paint.setColor(cdm.getColor());
            canvas.drawCircle(cdm.getXcoord(), cdm.getYcoord(), dotRadius, paint);
        }
    }

    /**
     * Only ACTION_DOWN is handled; on it every touch circle is shown, recoloured from the touch
     * point and sent to its dot.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (TouchCircleView touchCircle : getTouchCircleViews()) {
                touchCircle.setVisibility(VISIBLE);
                RelativeLayout.LayoutParams mParams = (LayoutParams) touchCircle.getLayoutParams();

                // Since xDis is rawX minus the old margin, x - xDis comes back to that old margin,
                // so each margin only shifts by the circle's current offset.
                float xDis = event.getRawX() - mParams.leftMargin;
                float yDis = event.getRawY() - mParams.topMargin;

                float x = event.getRawX();
                float y = event.getRawY();

                mParams.leftMargin = (int) (x - xDis) - touchCircle.offsetX;
                mParams.topMargin = (int) (y - yDis) - touchCircle.offsetY;
                touchCircle.setLayoutParams(mParams);

                // Every circle is matched against the same point in this view's coordinates, and
                // colorAt also updates each circle's currentDot.
                int color = touchCircle.colorAt((int) event.getX(), (int) event.getY());
                this.selectedColor = color;
                paint.setColor(selectedColor);
                if (color != touchCircle.currentColor) {
                    invalidate();
                    touchCircle.currentColor = color;
                    if (colorChangedListener != null) {
                        colorChangedListener.onColorChanged(touchCircle.viewIndex, touchCircle.currentColor);
                    }
                }
                if (touchCircle.currentDot != null) {
                    touchCircle.moveToColorCenter(touchCircle.currentDot.getXcoord(), touchCircle.currentDot.getYcoord());
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Scans the dots in order, so with duplicate colours the first dot in insertion order wins;
     * null means no dot has exactly that colour.
     */
    public ColorPaletteView.DotCoordinates getColorDotCoordinates(int color) {
        for(ColorDot colorDot : dotsByCoordinate.values()) {
            if (colorDot.getColor() == color){
                return new DotCoordinates(colorDot.getXcoord(), colorDot.getYcoord());
            }
        }
        return null;
    }

    public ColorPaletteView.DotCoordinates getFirstColorDotCoordinate(){
        ColorDot cdm;
        if (dotsByCoordinate.size() > 0){
            cdm = dotsByCoordinate.entrySet().iterator().next().getValue();
            DotCoordinates cr = new DotCoordinates(cdm.getXcoord(), cdm.getYcoord());
            return cr;
        }
        return null;
    }

    public
    List<TouchCircleView> getTouchCircleViews() {
        return touchCircleViews;
    }

    /**
     * Find a color dot with specific color and return the dot
     *
     * @param color the dot's color
     * @return return the found color dot, otherwise return null
     */
    public
    ColorDot findCdmWithColor(int color) {
        if (dotsByCoordinate != null) {
            for (ColorDot colorDot : dotsByCoordinate.values()) {
                if (colorDot.getColor() == color) {
                    return colorDot;
                }
            }
        }
        return null;
    }

    public interface OnColorChangedListener {
        public void onColorChanged(int touchIndex, int color);
    }

    /**
     * Used as the map key. equals and hashCode depend only on x and y, so an instance built
     * freshly in colorAt finds the stored dot; for (208, 120) the hash is 208 * 31 + 120 = 6568.
     */
    public
    final class DotCoordinates {
        private int xPos;
        private int yPos;

        public DotCoordinates(int x, int y) {
            xPos = x;
            yPos = y;
        }

        public int getxCoord() {
            return xPos;
        }

        public int getyCoord() {
            return yPos;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof DotCoordinates)) return false;
            DotCoordinates comp = (DotCoordinates) obj;
            return (this.xPos == comp.getxCoord()) && (this.yPos == comp.getyCoord());
        }

        @Override
        public int hashCode() {
            return xPos * 31 + yPos;
        }
    }

    private
    final class ColorDot {
        private int color;
        private int xCoord;
        private int yCoord;

        public int getColor() {
            return color;
        }

        public int getXcoord() {
            return xCoord;
        }

        public int getYcoord() {
            return yCoord;
        }
    }

    public
    final class TouchCircleView extends AppCompatImageView {
        private int circleSize;
        private RelativeLayout.LayoutParams layoutParams;

        public int strokeWidth;
        private Paint ringPaint;
        private Paint fillPaint;

        private float touchX;
        private float touchY;

        /**
         * downOffset is the finger's raw distance from the margins at touch-down. offsetX and
         * offsetY are the shift OffsetAnimation produces; they are subtracted from the margins and
         * reset on up.
         */
        private float downOffsetX;
        private float downOffsetY;
        private int offsetX;
        private int offsetY;
        private int currentColor;

        private ColorDot currentDot;
        private int viewIndex;
        ColorPaletteView palette;

        /**
         * With circleSize 60 and strokeWidth 4, the ring radius is (60 - 4) / 2 = 28 and the fill
         * radius is (60 - 10) / 2 = 25, which leaves a gap between them.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Each circle fills with its own colour
            fillPaint.setColor(currentColor);
            canvas.drawCircle(circleSize / 2, circleSize / 2, (circleSize - strokeWidth) / 2, ringPaint);
            canvas.drawCircle(circleSize / 2, circleSize / 2, (circleSize - strokeWidth * 2.5f) / 2, fillPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    int initX = circleSize / 2;
                    int initY = circleSize / 2;
                    downOffsetX = event.getRawX() - layoutParams.leftMargin;
                    downOffsetY = event.getRawY() - layoutParams.topMargin;
                    // Starts shifting the circle so its centre comes under the finger: a touch at
                    // (10, 50) in a 60 px circle gives deltas 20 and -20. The animation only
                    // updates the offsets, which take effect on the next move.
                    startAnimation(new OffsetAnimation(initX - event.getX(), initY - event.getY()));
                    break;

                case MotionEvent.ACTION_MOVE:
                    touchX = event.getRawX();
                    touchY = event.getRawY();

                    int left = (int) (touchX - downOffsetX);
                    int top = (int) (touchY - downOffsetY);

                    layoutParams.leftMargin = left - offsetX;
                    layoutParams.topMargin = top - offsetY;
                    setLayoutParams(layoutParams);

                    int centerX = left + circleSize/2 - offsetX;
                    int centerY = top - palette.dotRadius + circleSize/2 - offsetY;

                    int color = colorAt(centerX, centerY);

                    palette.selectedColor = color;
                    fillPaint.setColor(palette.selectedColor);
                    if (color != currentColor) {
                        invalidate();
                        currentColor = color;
                        if (palette.colorChangedListener != null) {
                            palette.colorChangedListener.onColorChanged(viewIndex, currentColor);
                        }
                    }
                    break;
                    
                // Clearing the offsets lets the next drag start unshifted; the circle then snaps
                // to the last matched dot, if there is one.
                case MotionEvent.ACTION_UP:
                    offsetX = 0;
                    offsetY = 0;
                    touchX = 0;
                    touchY = 0;
                    downOffsetX = 0;
                    downOffsetY = 0;
                    if (currentDot != null) {
                        moveToColorCenter(currentDot.getXcoord(), currentDot.getYcoord());
                    }
                    break;

                default:
                    break;
            }
            return true;
        }

        /**
         * Snaps (x, y) to a grid slot. Take dotRadius 20, dotSpacing 80 and horizontalPadding 96.
         * Then y 130 gives row (130 - 20) / 40 = 2, so indexY is 120. Even rows start 40 in, so x
         * 200 gives column (200 - 48 - 40) / 80 = 1, and indexX is 208. Rows stop at 6; columns
         * stop at 11 in unshifted rows and at 10 in shifted rows.
         */
        private
        int colorAt(int x, int y) {
            int row = (y - palette.dotRadius) / (palette.dotRadius * 2);
            if (row >= 7) {
                row = 6;
            }
            int indexY = row * (palette.dotRadius * 2) + palette.dotRadius + palette.dotRadius;
            int startX = row % 2 == 0 ? palette.dotSpacing / 2 : 0;
            int column = (x - horizontalPadding/2 - startX) / palette.dotSpacing;
            if (startX == 0 && column >= 12){
                column = 11;
            }else if (startX > 0 && column >= 11){
                column = 10;
            }
            int indexX = column * palette.dotSpacing + palette.dotSpacing / 2 + horizontalPadding/2 + startX;
            DotCoordinates cr = palette.new DotCoordinates(indexX, indexY);
            ColorDot cdm = palette.dotsByCoordinate.get(cr);
            // On a miss the colour stays as it was. Only when no dot has been matched yet is the
            // fallback colour 0xFF221E1E applied, and the dot of that colour, if any, becomes
            // currentDot.
            if (cdm == null) {
                if (currentDot == null) {
                    setInnerCircleColor(0xFF221E1E);
                    currentDot = palette.findCdmWithColor(0xFF221E1E);
                }
                return currentColor;
            }
            currentDot = cdm;
            return currentDot.getColor();
        }

        public
        void setInnerCircleColor(int color) {
            currentColor = color;
            palette.selectedColor = color;
            fillPaint.setColor(currentColor);
            invalidate();
        }

        /**
         * Margins (100, 200) with circleSize 60 put the centre at (130, 230), so a target of (208,
         * 120) moves the circle by (78, -110).
         */
        public
        void moveToColorCenter(int toCenterX, int toCenterY) {
            int currentCenterX = layoutParams.leftMargin + circleSize / 2;
            int currentCenterY = layoutParams.topMargin + circleSize / 2;
            Animation anim = new MoveAnimation(layoutParams, toCenterX - currentCenterX, toCenterY - currentCenterY);
            startAnimation(anim);
        }

        protected
        TouchCircleView() {
            super(null);
        }

        /**
         * Captures the start margins when it is built. On each frame it sets them to start plus
         * delta times progress, reaching the full delta after 150 ms. setLayoutParams here belongs
         * to the enclosing circle.
         */
        private
        final class MoveAnimation extends Animation {
            private RelativeLayout.LayoutParams layoutParams;
            private float deltaY,deltaX;
            private int startTopMargin,startLeftMargin;

            public
            MoveAnimation(RelativeLayout.LayoutParams layoutParams, float deltaX, float deltaY) {
                startLeftMargin = layoutParams.leftMargin;
                startTopMargin = layoutParams.topMargin;

                this.deltaX = deltaX;
                this.deltaY = deltaY;
                this.layoutParams = layoutParams;
                setDuration(150);
            }

            @Override
            protected
            void applyTransformation(float interpolatedTime, Transformation t) {
                layoutParams.leftMargin = startLeftMargin + Math.round(deltaX * interpolatedTime);
                layoutParams.topMargin = startTopMargin + Math.round(deltaY * interpolatedTime);
                setLayoutParams(layoutParams);
            }
        }

        /**
         * Writes the enclosing circle's offsets over 500 ms but moves nothing itself; the margins
         * change only when onTouchEvent next applies the offsets.
         */
        private
        final class OffsetAnimation extends Animation {
            private float deltaY, deltaX;

            public
            OffsetAnimation(float deltaX, float deltaY) {
                this.deltaX = deltaX;
                this.deltaY = deltaY;
                setDuration(500);
            }

            @Override
            protected
            void applyTransformation(float interpolatedTime, Transformation t) {
                offsetX = Math.round(deltaX * interpolatedTime);
                offsetY = Math.round(deltaY * interpolatedTime);
            }
        }
    }

    protected
    ColorPaletteView() {
        super(null);
    }
}

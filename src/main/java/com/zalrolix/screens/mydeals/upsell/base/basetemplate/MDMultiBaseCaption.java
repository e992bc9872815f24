/*
 * Adds on-screen geometry to the JSON-backed caption. captionRect is the text box in view pixels,
 * and viewRect is that box widened by the horizontal padding. pcuViewRect is the reference area
 * against which x, y, w and h are stored as fractions. setPCUViewRect has to come before
 * setCaptionRect, move or zoom, since those normalize against it; move and zoom transform both
 * rects in place and rewrite the fractions, and zoom also accumulates slot_scale. Line breaks are
 * stored as comma-separated character indices, which addPopcornWithLineBreaks turns into ¤ markers
 * that the base JSON constructor strips again.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMultiBaseCaption extends MDBaseCaption implements Parcelable {

    /**
     * Static, so a change through resetDefaultPadding affects the padding that every instance
     * computes afterwards.
     */
    public static int defaultPadding = DeviceUtils.dp2px(10.0f);

    private RectF pcuViewRect = new RectF();
    private RectF maxArea = null;

    /**
     * Text box in view pixels. setCaptionRect stores the caller's RectF itself, and move and zoom
     * mutate it in place.
     */
    protected RectF captionRect = new RectF();

    private RectF viewRect = new RectF();

    public MDMultiBaseCaption() {

    }

    public MDMultiBaseCaption(JSONObject json) {
        super(json);
    }

    protected MDMultiBaseCaption(Parcel src) {
        super(src);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json == null ? null : json.toString());
    }

    public static final Creator<MDMultiBaseCaption> CREATOR = new Creator<MDMultiBaseCaption>() {
        public MDMultiBaseCaption createFromParcel(Parcel source) {
            return new MDMultiBaseCaption(source);
        }

        public MDMultiBaseCaption[] newArray(int size) {
            return new MDMultiBaseCaption[size];
        }
    };

    public void setPCUViewRect(RectF rect) {
        this.pcuViewRect = rect;
    }

    public RectF getViewRect() {
        return this.viewRect;
    }

    public void setMaxArea(RectF r) {
        this.maxArea = r;
    }

    public RectF getMaxArea() {
        return this.maxArea;
    }

    public void resetDefaultPadding(int DP) {
        // Keeps the padding in the same proportion to the new default. With padding 30 and default
        // 20 the ratio is 1.5, so a new DP of 40 gives padding 60. A negative ratio falls back to
        // 1.
        float zoomRatio = getHorizonPadding() / defaultPadding;
        defaultPadding = DP;
        if (zoomRatio < 0) {
            zoomRatio = 1.0f;
        }
        try {
            setHorizonPadding(defaultPadding * zoomRatio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resetCaptionPadding(float captionSlotScale) {
        try {
            float slotRatio = getSlotScale();
            // Both branches compute default × captionSlotScale × slot_scale, since the first
            // branch is the case captionSlotScale = 1. For example, default 20, slot_scale 1.5 and
            // captionSlotScale 2 give 60.
            if (captionSlotScale == 1.0f) {
                setHorizonPadding(defaultPadding * slotRatio);
            } else {
                setHorizonPadding(defaultPadding * captionSlotScale * slotRatio);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RectF getCaptionRect() {
        return this.captionRect;
    }

    public void setCaptionRect(RectF rect, boolean isSavePCUData) {
        this.captionRect = rect;
        // When false, the stored x/y/w/h fractions stay as they were even though captionRect
        // changed.
        if (isSavePCUData) {
            updateNormalizedRect();
        }
        float horizonP = getHorizonPadding();
        // Pads only left and right, so viewRect's top and bottom equal captionRect's.
        setPadding(horizonP, 0f, horizonP, 0f);
    }

    public void move(float dx, float dy) {
        Matrix moveMatrix = new Matrix();
        moveMatrix.postTranslate(dx, dy);
        moveMatrix.mapRect(this.captionRect);
        // Translating viewRect by the same offset keeps the padding without recomputing it.
        moveMatrix.mapRect(this.viewRect);
        updateNormalizedRect();
    }

    public void zoom(float scale) {
        Matrix zoomMatrix = new Matrix();
        // Both rects scale about the caption centre, so the padding scales too. horizon_padding in
        // the JSON is not updated.
        zoomMatrix.postScale(scale, scale, this.captionRect.centerX(), this.captionRect.centerY());
        zoomMatrix.mapRect(this.captionRect);
        zoomMatrix.mapRect(this.viewRect);
        updateNormalizedRect();

        //修改slot的scale数据
        float slotScaleValue = getSlotScale();
        // Scale accumulates: starting from 1, zoom(1.2) then zoom(0.5) leaves 0.6.
        slotScaleValue *= scale;
        try {
            this.json.put("slot_scale", slotScaleValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void rotation(float degree) {
        // Only records the angle; neither rect is rotated.
        try {
            this.json.put("slot_rotate", degree);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of getCaptionLocation and getCaptionSize. With pcuViewRect from (100,200) to
     * (500,600) and a caption at left 200, top 300, 100 wide and 40 tall, the result is x=0.25,
     * y=0.25, w=0.25, h=0.1. A zero-size reference gives non-finite values that JSONObject
     * rejects. The catch logs that, and any keys written before the failing one keep their new
     * values.
     */
    private void updateNormalizedRect() {
        if (this.pcuViewRect != null) {
            try {
                setX((this.captionRect.left - this.pcuViewRect.left) / this.pcuViewRect.width());
                setY((this.captionRect.top - this.pcuViewRect.top) / this.pcuViewRect.height());
                setW(this.captionRect.width() / this.pcuViewRect.width());
                setH(this.captionRect.height() / this.pcuViewRect.height());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public float getX() {
        return (float) this.json.optDouble("x");
    }

    public void setX(float v) throws JSONException {
        this.json.put("x", v);
    }

    public float getY() {
        return (float) this.json.optDouble("y");
    }

    public void setY(float v) throws JSONException {
        this.json.put("y", v);
    }

    public float getW() {
        return (float) this.json.optDouble("w");
    }

    public void setW(float v) throws JSONException {
        this.json.put("w", v);
    }

    public void setH(float v) throws JSONException {
        this.json.put("h", v);
    }

    public float getH() {
        return (float) this.json.optDouble("h");
    }

    public void setDefaultH(float v) throws JSONException {
        this.json.put("default_h", v);
    }

    public float getDefaultH() {
        return (float) this.json.optDouble("default_h");
    }

    public void setTopSpace(float v) throws JSONException {
        this.json.put("top_spacing", v);
    }

    public float getTopSpace() {
        return (float) this.json.optDouble("top_spacing");
    }

    public float getSlot_rotate() {
        return (float) this.json.optDouble("slot_rotate", 0);
    }

    public float getSlotScale() {
        return (float) this.json.optDouble("slot_scale", 1);
    }

    public float getSlotLineHeight() {
        return (float) this.json.optDouble("line_height");
    }

    public void setSlotLineHeight(float v) throws JSONException {
        this.json.put("line_height", v);
    }

    /**
     * Rebuilds viewRect as captionRect grown outward by each amount, so left and right of 10 turn
     * a 100-wide caption into a 120-wide view.
     */
    protected void setPadding(float left, float top, float right, float bottom) {
        if (this.captionRect == null) {
            return;
        }
        this.viewRect.left = this.captionRect.left - left;
        this.viewRect.top = this.captionRect.top - top;
        this.viewRect.right = this.captionRect.right + right;
        this.viewRect.bottom = this.captionRect.bottom + bottom;
    }

    public Point getViewSize() {
        if (this.viewRect == null) {
            return new Point(0, 0);
        }
        // Rounds to whole pixels, so a 120.5-wide view reports 121.
        return new Point(Math.round(this.viewRect.width()), Math.round(this.viewRect.height()));
    }

    public Point getViewLocation() {
        if (this.viewRect == null) {
            return new Point(0, 0);
        }
        return new Point(Math.round(this.viewRect.left), Math.round(this.viewRect.top));
    }

    public PointF getCaptionSize() {
        if (this.pcuViewRect == null) {
            return new PointF(0, 0);
        }
        PointF size = new PointF();
        size.x = this.pcuViewRect.width() * getW();
        size.y = this.pcuViewRect.height() * getH();
        return size;
    }

    public PointF getCaptionLocation() {
        if (this.pcuViewRect == null) {
            return new PointF(0, 0);
        }
        PointF location = new PointF();
        // Maps the stored fractions back into view pixels. With the numbers from
        // updateNormalizedRect, x=0.25 gives 400 × 0.25 + 100 = 200.
        location.x = this.pcuViewRect.width() * getX() + this.pcuViewRect.left;
        location.y = this.pcuViewRect.height() * getY() + this.pcuViewRect.top;
        return location;
    }

    public ArrayList<Integer> getLineBreaks() {
        // Parses a string such as "3,7" into [3, 7]. Entries that are not integers are logged and
        // skipped, and an empty or absent value gives null.
        String breakStr = this.json.optString("line_breaks");
        if (!TextUtils.isEmpty(breakStr)) {
            String[] breaks = breakStr.split(",");
            // split drops trailing empty strings, so a value of ",," yields an empty array and
            // therefore null.
            if (breaks.length <= 0) {
                return null;
            }
            ArrayList<Integer> dataList = new ArrayList<>();
            for (String aBreak : breaks) {
                try {
                    dataList.add(Integer.parseInt(aBreak));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return dataList;
        }
        return null;
    }

    public void setLineBreaks(ArrayList<Integer> breaks) {
        try {
            // A null list stores an empty string, which getLineBreaks reads back as null.
            String breakStr = "";
            if (breaks != null) {
                for (int i = 0; i < breaks.size(); i++) {
                    breakStr = breakStr + String.valueOf(breaks.get(i).intValue());
                    if (i != breaks.size() - 1) {
                        breakStr = breakStr + ",";
                    }
                }
            }
            this.json.put("line_breaks", breakStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getCaptionRealLineHeight() {
        // Multiplies by the line_height factor, so a default slot height of 60 with line_height
        // 1.2 gives 72.
        return getRealDefaultSlotHeight() * getSlotLineHeight();
    }

    public float getRealDefaultSlotHeight() {
        // Needs pcuViewRect set, since it is dereferenced directly. A 400-high reference with
        // default_h 0.1 and slot_scale 1.5 gives 60.
        return this.pcuViewRect.height() * getDefaultH() * getSlotScale();
    }

    public String addPopcornWithLineBreaks() {
        String myString = getContent();
        if (TextUtils.isEmpty(myString)) {
            return myString;
        }
        ArrayList<Integer> breaks = getLineBreaks();
        if (breaks == null || breaks.size() <= 0) {
            return myString;
        }
        StringBuilder myStringBuilder = new StringBuilder();
        try {
            int start;
            int end;
            // Runs breaks.size()+1 times. Each pass copies the text between consecutive break
            // indices, and the last pass copies the tail after the final break, skipping it when
            // it is empty.
            for (int i = 0; i <= breaks.size(); i++) {
                start = 0;
                if (i > 0) {
                    start = breaks.get(i - 1);
                    if (i == breaks.size()) {
                        end = myString.length();
                        if (end <= breaks.get(i - 1)) {
                            continue;
                        }
                    } else {
                        end = breaks.get(i);
                    }
                } else {
                    end = breaks.get(i);
                }
                StringBuilder betweenText = new StringBuilder(myString.substring(start, end));
                // Every segment except the tail gets a ¤ unless its last character is already a
                // newline. "HelloWorld" with breaks [5] becomes "Hello¤World", while
                // "Hello\nWorld" with breaks [6] stays unchanged.
                if (i != breaks.size()) {
                    end = end - 1;
                    if (myString.charAt(end) != '\n') {
                        betweenText.append('¤');
                    }
                }
                myStringBuilder.append(betweenText);
            }
        } catch (Exception e) {
            // A break index out of range, zero, or smaller than the previous one makes substring
            // or charAt throw, and the plain content is returned instead.
            e.printStackTrace();
            myStringBuilder = new StringBuilder(getContent());
        }
        myString = myStringBuilder.toString();
        return myString;
    }

    public int describeContents() {
        return 0;
    }
}

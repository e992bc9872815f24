/*
 * Builds a vertical stack of banner rows from a JSON layout object. updateBannerTitle picks the
 * array for the current device class, clears the view, and adds one child per entry: either a
 * coloured "line" divider or a centred text row, which can be split into separately styled parts
 * laid side by side. The first row's top margin goes to this view's own margin rather than to the
 * row; it is applied at build time for text rows and again in onAttachedToWindow. getStringAttr
 * and getDoubleAttr read each style value, turning missing values into null or 0.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveBannerView extends LinearLayout {

    private JSONArray bannerParts;
    private JSONArray deviceLayouts;
    /**
     * Scaled top margin of the first row, which is applied to this view rather than to the row.
     */
    private double topMargin = 0;

    public enum LayoutType {
        PUZZLE, EASEL, ANIMATION
    }

    private LayoutType layoutType = LayoutType.EASEL;

    public LiveBannerView(Context context) {
        super(context);
        init(context, null);
    }

    public LiveBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LiveBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.setOrientation(VERTICAL);
    }

    public void updateBannerTitle(JSONObject bannerLayout) {
        try {
            if (bannerLayout != null) {
                // The device class chooses the key: "ipad" for PAD_3x4, "s8" for PHONE_1x2,
                // "normal" otherwise; a missing key gives null and so an empty banner.
                switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
                    case PAD_3x4:
                        deviceLayouts = bannerLayout.optJSONArray("ipad");
                        break;
                    case PHONE_1x2:
                        deviceLayouts = bannerLayout.optJSONArray("s8");
                        break;
                    default:
                        deviceLayouts = bannerLayout.optJSONArray("normal");
                        break;
                }
            }

            // With a null bannerLayout the array from the previous call is kept and rebuilt. After
            // this both fields refer to the same array, so each row's primary and fallback objects
            // are the same entry.
            bannerParts = deviceLayouts;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.removeAllViews();

        int count = bannerParts != null ? bannerParts.length() : 0;
        for (int index = 0; index < count; index++) {
            JSONObject bannerInfo = null;
            if (bannerParts != null && bannerParts.length() > index) {
                bannerInfo = bannerParts.optJSONObject(index);
            }
            JSONObject bannerInfo1 = null;
            if (deviceLayouts != null && deviceLayouts.length() > index) {
                bannerInfo1 = deviceLayouts.optJSONObject(index);
            }

            // Entries that are not JSON objects read as null and are skipped.
            if (bannerInfo == null) {
                continue;
            }

            // The type is compared ignoring case; any other or missing type builds a text row.
            if ("line".equalsIgnoreCase(bannerInfo.optString("type"))) {
                TextView lineView = new TextView(getContext());
                lineView.setText(null);
                String lineColor = getStringAttr(bannerInfo, bannerInfo1, "color");
                try {
                    // An unparsable colour is caught and the line keeps no background.
                    lineView.setBackgroundColor(CommonUtils.colorWithHexString(lineColor));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);

                // Width goes through ScreenScaler while height is treated as dp; a missing value
                // gives 0 and so an invisible line.
                double width = ScreenScaler.getSizeAfterScale(getDoubleAttr(bannerInfo, bannerInfo1, "width"));
                lp.width = (int) width;
                double height = getDoubleAttr(bannerInfo, bannerInfo1, "height");
                lp.height = CommonUtils.dipToPixels(AppConfig.getApplication(), (float)height);

                double topMargin = ScreenScaler.getSizeAfterScale(getDoubleAttr(bannerInfo, bannerInfo1, "top_margin"));
                // For the first row the margin is only stored here; onAttachedToWindow applies it
                // to this view.
                if (index == 0) {
                    this.topMargin = topMargin;
                }
                else {
                    lp.topMargin = (int) topMargin;
                }
                lp.gravity = Gravity.CENTER;

                addView(lineView, lp);

            } else {

                String text = getStringAttr(bannerInfo, bannerInfo1, "content");
                FrameLayout textContainer = new FrameLayout(getContext());

                JSONArray parts = bannerInfo.optJSONArray("parts");
                if (parts != null && parts.length() > 0) {
                    LinearLayout container = new LinearLayout(getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    container.setLayoutParams(layoutParams);
                    container.setOrientation(HORIZONTAL);

                    textContainer.addView(container);
                    ((FrameLayout.LayoutParams)container.getLayoutParams()).gravity = Gravity.CENTER;

                    for (int i = 0; i < parts.length(); i++) {
                        try {
                            // A part without text_range, or a row without content, throws
                            // NullPointerException, which is caught below and skips that part.
                            int start = parts.getJSONObject(i).optJSONObject("text_range").optInt("start");
                            int length = parts.getJSONObject(i).optJSONObject("text_range").optInt("length");
                            // Each part takes a slice of content by start and length. A range past
                            // the content end throws StringIndexOutOfBoundsException, which is
                            // caught below and skips the part.
                            String subContent = text.substring(start, start + length);

                            // A space separates consecutive parts, e.g. content "Big Sale" with
                            // ranges (0,3) and (4,4) gives "Big " and "Sale".
                            if (i < parts.length() - 1) {
                                subContent += " ";
                            }
                            // Styles are read from the part object, falling back to the row's
                            // device entry.
                            addTextView(container, parts.getJSONObject(i), bannerInfo1, subContent);
                        } catch (JSONException | RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    addTextView(textContainer, bannerInfo, bannerInfo1, text);
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                double topMargin = getDoubleAttr(bannerInfo, bannerInfo1, "top_margin");
                if (index == 0) {
                    try {
                        // First text row: the scaled margin is stored and applied right away if
                        // this view has params; a ClassCastException from non-margin params is
                        // caught.
                        this.topMargin = ScreenScaler.getSizeAfterScale(topMargin);
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                        if (marginLayoutParams != null) {
                            marginLayoutParams.topMargin = (int) this.topMargin;
                            requestLayout();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Later text rows use the raw top_margin as pixels, without the ScreenScaler
                    // step that line rows use.
                    lp.topMargin = (int) topMargin;
                }
                lp.gravity = Gravity.CENTER;

                addView(textContainer, lp);
            }
        }

        this.invalidate();
    }

    /**
     * Creates one centred TextView for the text and applies font, spacing, size and colour where
     * present, then calls onTextViewAdd before adding the view to group.
     */
    private void addTextView(ViewGroup group, JSONObject bannerInfo, JSONObject bannerInfo1, String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        String fontName = getStringAttr(bannerInfo, bannerInfo1, "font");
        if (!TextUtils.isEmpty(fontName)) {
            Typeface typeface = null;
            try {
                // The font file is loaded from assets under fonts/; if loading fails the default
                // typeface stays.
                typeface = Typeface.createFromAsset(getResources().getAssets(), String.format("fonts/%s", fontName));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (typeface != null) {
                textView.setTypeface(typeface);
            }
        }
        // setLetterSpacing takes ems and setLineSpacing adds extra pixels with multiplier 1;
        // missing values give 0.
        textView.setLetterSpacing((float) getDoubleAttr(bannerInfo, bannerInfo1, "spacing"));
        textView.setLineSpacing((float) getDoubleAttr(bannerInfo, bannerInfo1, "line_height"), 1.0f);
        double textSize = getDoubleAttr(bannerInfo, bannerInfo1, "size");
        // Only positive sizes are applied, scaled and set in pixels; otherwise the default text
        // size stays.
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ScreenScaler.getSizeAfterScale(textSize));
        }
        String textColor = getStringAttr(bannerInfo, bannerInfo1, "color");
        if (!TextUtils.isEmpty(textColor)) {
            try {
                textView.setTextColor(CommonUtils.colorWithHexString(textColor));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        textView.setGravity(Gravity.CENTER);
        onTextViewAdd(textView, text, textColor);

        group.addView(textView);
    }

    /**
     * Hook for subclasses, called after styling and before the view joins its group; color is the
     * raw attribute string and may be null.
     */
    protected void onTextViewAdd(TextView textView, String text, String color) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Reapplies the stored first-row margin once the parent has given this view layout
            // params; null or non-margin params throw and are caught.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            marginLayoutParams.topMargin = (int) topMargin;
            requestLayout();
            invalidate();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Returns primary's value for key, or fallback's when primary's is missing or empty; returns
     * null when primary itself is null.
     */
    private String getStringAttr(JSONObject primary, JSONObject fallback, String key) {
        if (primary == null) {
            return null;
        }
        String ret = primary.optString(key, null);
        if (TextUtils.isEmpty(ret) && fallback != null) {
            ret = fallback.optString(key, null);
        }

        return ret;
    }

    /**
     * optDouble gives NaN for missing or non-numeric values, which become 0, so callers treat 0 as
     * not set.
     */
    private double getDoubleAttr(JSONObject primary, JSONObject fallback, String key) {
        double ret = 0;
        if (primary != null) {
            ret = primary.optDouble(key);
            if (Double.isNaN(ret) && fallback != null) {
                ret = fallback.optDouble(key);
            }
        }
        ret = !Double.isNaN(ret) ? ret : 0;

        return ret;
    }
}

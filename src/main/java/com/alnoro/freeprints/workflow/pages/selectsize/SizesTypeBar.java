/*
 * Builds a three-entry selector bar for photo, poster and easel, and tracks which entry is
 * selected as the int groupType, valued 0, 1 or 2. The constructor inflates the layout, applies
 * the typeface and shrinks the labels according to the system font scale, which is read by
 * reflection. It then paints the initial focus and attaches a click handler to each entry's
 * container. A click on an entry other than the current one stores the new group, repaints the bar
 * through setSizeViewFocus and then reports the old and new group to the OnTypeViewClickListener.
 * setGroupType changes the selection from code without telling the listener.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrendait.R;

import java.lang.reflect.InvocationTargetException;

public class SizesTypeBar extends RelativeLayout {

    /**
     * Starts on group 0, so the photo entry is focused when the bar is built; setGroupType also
     * refreshes the focus styling.
     */
    private int groupType = 0;
    private LayoutInflater layoutInflater;
    private TextView photoText, posterText, easelText;
    private ImageView photoImage, posterImage, easelImage;
    Typeface mediumTypeface = null, regularTypeface = null;
    /**
     * Label size before the font-scale reduction; TextView.setTextSize(float) treats this value as
     * sp.
     */
    private int baseTextSize = 11; // Default title text size
    /**
     * Receives the previous and the new group after a click changes the selection; it is not
     * called when the selected entry is clicked again, nor by setGroupType.
     */
    public interface OnTypeViewClickListener {
        void onTypeViewClick(int oldGroupType, int newGroupType);
    }
    /**
     * While this is null, every entry click is ignored, so the selection cannot change by touch.
     */
    protected OnTypeViewClickListener listener = null;
    /** Configuration used to update the font scale **/
    protected Configuration fontConfiguration = new Configuration();
    /** The system's font scale. **/
    protected float systemFontScale;
    public SizesTypeBar(Context context, OnTypeViewClickListener listener) {
        super(context);
        this.listener = listener;
        // A typeface is cached in SizesViewBarManager, with FontHelper as the fallback; if both yield
        // null the layout's own typeface is kept.
        if (SizesViewBarManager.robotoMediumTypeface != null)
            mediumTypeface = SizesViewBarManager.robotoMediumTypeface;
        else
            mediumTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
        if (SizesViewBarManager.robotoMediumTypeface != null)
            regularTypeface = SizesViewBarManager.robotoRegularTypeface;
        else
            regularTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);
        // Inflating with attachToRoot true makes the layout's children part of this view, which
        // the findViewById calls below depend on.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.selectsize_typebar, this, true);
        photoImage = (ImageView) findViewById(R.id.img_photo);
        photoText = (TextView) findViewById(R.id.txt_photo);
        posterImage = (ImageView) findViewById(R.id.img_poster);
        posterText = (TextView) findViewById(R.id.txt_poster);
        easelImage = (ImageView) findViewById(R.id.img_easel);
        easelText = (TextView) findViewById(R.id.txt_easel);
        // Only the medium typeface is applied to the labels; if it is null, the labels keep the
        // layout's typeface.
        if (mediumTypeface != null) {
            photoText.setTypeface(mediumTypeface);
            posterText.setTypeface(mediumTypeface);
            easelText.setTypeface(mediumTypeface);
        }
        // Because sp sizes already grow with the font scale, these steps offset part of that
        // growth; at scale 1.15 the label becomes 11 - 2 = 9 sp, which draws about as large as
        // 10.35 sp at scale 1.0.
        systemFontScale = getSystemFontScale();
        int textSize = baseTextSize;
        if (systemFontScale >= 1.3f) {
            textSize -= 4;
        } else if (systemFontScale >= 1.2f) {
            textSize -= 3;
        } else if (systemFontScale >= 1.1f) {
            textSize -= 2;
        }
        photoText.setTextSize(textSize);
        posterText.setTextSize(textSize);
        easelText.setTextSize(textSize);
        // Paints group 0 as focused before any click handler exists, so the bar opens on the photo
        // entry.
        setSizeViewFocus(groupType);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_types_photo);
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The groupType check stops a second click on the selected entry from repainting
                // and notifying again.
                if (SizesTypeBar.this.listener != null && groupType != 0) {
                    Logger.debug("test-535", "photo type click");
                    // The old value is saved before it is overwritten, so the listener gets both
                    // values, for example (2, 0) when moving from easel to photo.
                    int prevType = groupType;
                    groupType = 0;
                    setSizeViewFocus(groupType);
                    // The bar is repainted before the callback runs, so the listener already sees
                    // the new styling.
                    SizesTypeBar.this.listener.onTypeViewClick(prevType, groupType);
                }
            }
        });
        linearLayout = (LinearLayout) findViewById(R.id.layout_types_poster);
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SizesTypeBar.this.listener != null && groupType != 1) {
                    Logger.debug("test-535", "poster type click");
                    int prevType = groupType;
                    groupType = 1;
                    setSizeViewFocus(groupType);
                    SizesTypeBar.this.listener.onTypeViewClick(prevType, groupType);
                }
            }
        });
        linearLayout = (LinearLayout) findViewById(R.id.layout_types_easel);
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SizesTypeBar.this.listener != null && groupType != 2) {
                    Logger.debug("test-535", "easel type click");
                    int prevType = groupType;
                    groupType = 2;
                    setSizeViewFocus(groupType);
                    SizesTypeBar.this.listener.onTypeViewClick(prevType, groupType);
                }
            }
        });

    }

    /**
     * The focused entry gets one text color and its _selected drawable, and the other two get the
     * grey color and plain drawables; an index other than 0, 1 or 2 changes nothing.
     */
    protected void setSizeViewFocus(int newFocusIndex) {
        if (newFocusIndex == 0) {
            photoText.setTextColor(0xFF00B4D5);
            posterText.setTextColor(0xFF919193);
            easelText.setTextColor(0xFF919193);

            photoImage.setImageResource(R.drawable.ic_sizetype_photo_selected);
            posterImage.setImageResource(R.drawable.ic_sizetype_poster);
            easelImage.setImageResource(R.drawable.ic_sizetype_easel);
        } else if (newFocusIndex == 1) {
            photoText.setTextColor(0xFF919193);
            posterText.setTextColor(0xFF00B4D5);
            easelText.setTextColor(0xFF919193);

            photoImage.setImageResource(R.drawable.ic_sizetype_photo);
            posterImage.setImageResource(R.drawable.ic_sizetype_poster_selected);
            easelImage.setImageResource(R.drawable.ic_sizetype_easel);
        } else if (newFocusIndex == 2) {
            photoText.setTextColor(0xFF919193);
            posterText.setTextColor(0xFF919193);
            easelText.setTextColor(0xFF00B4D5);

            photoImage.setImageResource(R.drawable.ic_sizetype_photo);
            posterImage.setImageResource(R.drawable.ic_sizetype_poster);
            easelImage.setImageResource(R.drawable.ic_sizetype_easel_selected);
        }
    }

    /**
     * Obtains the system's font scale.
     */
    protected float getSystemFontScale() {
        // 1.0 is returned if any reflective step fails, so the caller then applies no size
        // reduction.
        float scale = 1.0f;

        try {
            // Reads the system-wide Configuration through the hidden ActivityManagerNative class;
            // getDefault is static, so the receiver passed to invoke is not used.
            Class activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            try {
                Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
                Configuration config = (Configuration) am.getClass().getMethod("getConfiguration").invoke(am);

                // Copies the system configuration into the reused fontConfiguration field, and the
                // scale is read from that copy.
                fontConfiguration.updateFrom(config);
                scale = fontConfiguration.fontScale;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return scale;
    }

    public int getGroupType() {
        return groupType;
    }

    /**
     * No range check is done: an out-of-range value is stored but leaves the styling unchanged,
     * and the listener is not notified.
     */
    public void setGroupType(int groupType) {
        this.groupType = groupType;
        setSizeViewFocus(groupType);
    }
}

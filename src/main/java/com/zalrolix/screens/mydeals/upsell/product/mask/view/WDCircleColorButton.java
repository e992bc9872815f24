/*
 * A round color swatch button whose background is rebuilt from scratch on every color or selection
 * change. The background stacks four circles, from bottom to top: a transparent padding layer, a
 * selection ring drawn in the primary color only while selected, the filled swatch color, and a
 * thin border that is gray only for white. Because LayerDrawable nests layer padding, each padded
 * layer pushes the layers above it inward.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;

import androidx.appcompat.widget.AppCompatImageButton;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources;

public class WDCircleColorButton extends AppCompatImageButton {
    /**
     * This flag is set by setSelected, which does not call super, so the View's built-in selected
     * state is left unchanged.
     */
    protected boolean selected = false;
    protected int color = Color.WHITE;

    public WDCircleColorButton(Context context, int color) {
        super(context);
        // Calling updateColor here builds the layered background as soon as the button is
        // constructed.
        updateColor(color);
    }

    public void updateColor(int color) {
        this.color = color;
        setBtnStatus();
    }

     @Override
    public void setSelected(boolean select) {
        selected = select;
        setBtnStatus();
    }

    public void setBtnStatus() {
        setBackgroundResource(0);
        // The padding is half of 6dp in pixels; for example, if 6dp converts to 12px, each side
        // gets 6px.
        int padding = CommonUtils.dipToPixels(AppConfig.getApplication(), 6.0f) / 2;

        ShapeDrawable paddingDrawable = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        // With nested padding, the padding layer and the ring layer each inset the layers above
        // them. The ring therefore sits one padding in from the edge, and the color circle sits
        // two paddings in.
        paddingDrawable.setPadding(padding, padding, padding, padding);
        paddingDrawable.getPaint().setColor(Color.TRANSPARENT);
        paddingDrawable.getPaint().setStyle(Paint.Style.FILL);

        ShapeDrawable selDrawable = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        selDrawable.setPadding(padding, padding, padding, padding);
        selDrawable.getPaint().setAntiAlias(true);
        if (selected) {
            selDrawable.getPaint().setColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        } else {
            selDrawable.getPaint().setColor(Color.TRANSPARENT);
        }
        // Only a ring is drawn, so the color circle inside stays visible when the ring is shown.
        selDrawable.getPaint().setStyle(Paint.Style.STROKE);
        selDrawable.getPaint().setStrokeWidth(CommonUtils.dipToPixels((AppConfig.getApplication()), 2.0f));

        ShapeDrawable colorDrawable = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        colorDrawable.getPaint().setColor(color);
        colorDrawable.getPaint().setStyle(Paint.Style.FILL);

        ShapeDrawable borderDrawable = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        borderDrawable.getPaint().setAntiAlias(true);

        borderDrawable.getPaint().setStrokeWidth(CommonUtils.dipToPixels((AppConfig.getApplication()), 1.0f));

        // only white gets a visible border
        if (color == Color.WHITE) {
            borderDrawable.getPaint().setColor(getResources().getColor(AppResources.ColorRes.gray_colors_dark_border));
        } else {
            borderDrawable.getPaint().setColor(Color.TRANSPARENT);
        }
        // Array order is drawing order, so the border is painted last, on top of the color fill.
        Drawable[] drawablesArray = {paddingDrawable, selDrawable, colorDrawable, borderDrawable};
        LayerDrawable ld = new LayerDrawable(drawablesArray);
        setBackground(ld);

    }

    public int getColor() {
        return color;
    }
}

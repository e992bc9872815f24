/*
 * Round color swatch button that redraws its whole background as a stack of circles whenever its
 * color or selected state changes, and forwards clicks to the listener from the base class.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Build;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

public class WDCircleColorButton extends WDCircleButton {

    /**
     * The background is built before the click handler is attached, so the button is drawn from
     * construction; clicks reach clickListener only once it has been set.
     */
    public WDCircleColorButton(Context context, int color) {
        super(context);

        this.updateColor(color);

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(WDCircleColorButton.this);
                }
            }
        });

    }

    public void updateColor(int color) {
        this.color = color;
        setBtnStatus();
    }

    /**
     * This subclass supplies no background model, so callers receive null.
     */
    @Override
    public JsonBackedModel getWDBackground() {
        return null;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        setBtnStatus();
    }

    /**
     * Builds five stacked circles, later ones drawn on top: a transparent base, the selection
     * ring, the color fill, a white outer stroke and a thin grey outline. With LayerDrawable's
     * default nested padding, each layer's padding insets the layers after it.
     */
    public void setBtnStatus() {
        this.setBackgroundResource(0);
        float lineWidth = 4;
        int lineInt = CommonUtils.dipToPixels(AppConfig.getApplication(), lineWidth);

        // Rounds the pixel width up to even before halving, so 11 px becomes 12 and then 6, and
        // the stroke of twice that value stays whole.
        int divide_2 = lineInt % 2 != 0 ? lineInt + 1 : lineInt;
        lineInt = divide_2 / 2;

        float space = 11;
        int spaceInt = CommonUtils.dipToPixels(AppConfig.getApplication(), space);

        divide_2 = spaceInt % 2 != 0 ? spaceInt + 1 : spaceInt;
        spaceInt = divide_2 / 2;

        // layer 0: transparent background
        ShapeDrawable background = new ShapeDrawable(
                new ArcShape(0, 360));
        background.setPadding(spaceInt, spaceInt, spaceInt, spaceInt);
        background.getPaint().setColor(0);
        background.getPaint().setStyle(Paint.Style.FILL);

        // layer 1: selection ring
        ShapeDrawable select_circle = new ShapeDrawable(new ArcShape(0, 360));
        select_circle.setPadding(spaceInt, spaceInt, spaceInt, spaceInt);
        // An unselected ring is painted transparent instead of being removed, so the layer insets,
        // and with them the circle size, stay the same in both states.
        if (this.selected) {
            select_circle.getPaint().setColor(Color.WHITE);
        } else {
            select_circle.getPaint().setColor(0);
        }

        select_circle.getPaint().setStyle(Paint.Style.STROKE);
        int szSelect = CommonUtils.dipToPixels(AppConfig.getApplication(), 2);
        select_circle.getPaint().setStrokeWidth(szSelect);

        // layer 2: fill color
        ShapeDrawable circle = new ShapeDrawable(new ArcShape(0, 360));
        circle.getPaint().setColor(this.color);
        circle.getPaint().setStyle(Paint.Style.FILL);

        // layer 3: outer white circle
        ShapeDrawable hushed_oval = new ShapeDrawable(
                new ArcShape(0, 360));
        hushed_oval.setPadding(lineInt, lineInt, lineInt, lineInt);
        hushed_oval.getPaint().setColor(Color.WHITE);
        hushed_oval.getPaint().setStyle(Paint.Style.STROKE);
        hushed_oval.getPaint().setStrokeWidth(lineInt * 2);

        // layer 4: thin grey outline
        ShapeDrawable hushed_circle = new ShapeDrawable(new ArcShape(0, 360));
        hushed_circle.setPadding(lineInt, lineInt, lineInt, lineInt);
        hushed_circle.getPaint().setColor(Color.parseColor("#ffa7a7a7"));
        hushed_circle.getPaint().setStyle(Paint.Style.STROKE);
        hushed_circle.getPaint().setStrokeWidth(1);

        Drawable[] l = new Drawable[5];
        l[0] = background;
        l[1] = select_circle;
        l[2] = circle;
        l[3] = hushed_oval;
        l[4] = hushed_circle;

        LayerDrawable selLayer = new LayerDrawable(l);

        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackgroundDrawable(selLayer);
        } else {
            this.setBackground(selLayer);
        }
    }

    public int getColor() {
        return color;
    }
}

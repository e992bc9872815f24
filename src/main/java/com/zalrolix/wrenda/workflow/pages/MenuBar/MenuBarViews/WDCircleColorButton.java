/*
 * Draws a round color swatch button whose whole look comes from a five-layer background. That
 * background is rebuilt every time the color or the selection changes. The constructor stores the
 * color through updateColor. Like setSelected, updateColor calls setBtnStatus to replace the
 * background. Clicks are forwarded to the inherited clickListener with this button as the
 * argument.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;

public class WDCircleColorButton extends WDCircleButton {
  public WDCircleColorButton(Context context, int colorIndex) {
    super(context);

    // colorIndex is used directly as the ARGB paint value of the center fill, not as a position in
    // a list, and getColor returns the same int.
    updateColor(colorIndex);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (clickListener != null) {
          clickListener.onClick(WDCircleColorButton.this);
        }
      }
    });
  }

  public void updateColor(int colorIndex) {
    this.index = colorIndex;
    setBtnStatus();
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
    setBtnStatus();
  }

  @Override
  public BackgroundFill getWDBackground() {
    return null;
  }


  public void setBtnStatus() {
    // Clears any earlier background resource before the new layer stack is set.
    setBackgroundResource(0);

    int outerMargin  = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
    // Rounds the pixel value up to an even number so that halving it below loses nothing; for
    // example, 7 becomes 8 and its half is 4.
    if (outerMargin % 2 != 0) {
      outerMargin += 1;
    }
    int outerMarginHalf = outerMargin / 2;

    int outMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 11);
    if (outMargin % 2 != 0) {
      outMargin += 1;
    }
    // Halved after the rounding, so an odd result of 11 becomes 12 and gives a 6-pixel inset.
    outMargin /= 2;

    Drawable[] layers = new Drawable[5];
    ShapeDrawable baseColor = new ShapeDrawable(new ArcShape(0, 360));
    baseColor.setPadding(outMargin, outMargin, outMargin, outMargin);
    baseColor.getPaint().setColor(0x00000000);
    baseColor.getPaint().setStyle(Paint.Style.FILL);

    ShapeDrawable wrapRing = new ShapeDrawable(new ArcShape(0, 360));
    wrapRing.setPadding(outMargin, outMargin, outMargin, outMargin);
    // A selected button gets an opaque white ring. An unselected one keeps the same ring with a
    // fully transparent color, so only the color changes with selection.
    if(selected){
      wrapRing.getPaint().setColor(0xffffffff);
    }
    else{
      wrapRing.getPaint().setColor(0x00000000);
    }
    wrapRing.getPaint().setStyle(Paint.Style.STROKE);
    wrapRing.getPaint().setStrokeWidth(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));

    ShapeDrawable pureColor = new ShapeDrawable(new ArcShape(0, 360));
    pureColor.getPaint().setColor(index);
    pureColor.getPaint().setStyle(Paint.Style.FILL);

    ShapeDrawable whiteEdge = new ShapeDrawable(new ArcShape(0, 360));
    whiteEdge.setPadding(outerMarginHalf, outerMarginHalf, outerMarginHalf, outerMarginHalf);
    whiteEdge.getPaint().setColor(0xffffffff);
    whiteEdge.getPaint().setStyle(Paint.Style.STROKE);
    whiteEdge.getPaint().setStrokeWidth(outerMargin);

    ShapeDrawable grayEdge = new ShapeDrawable(new ArcShape(0, 360));
    grayEdge.setPadding(outerMarginHalf, outerMarginHalf, outerMarginHalf, outerMarginHalf);
    grayEdge.getPaint().setColor(Color.parseColor("#ffa7a7a7"));
    grayEdge.getPaint().setStyle(Paint.Style.STROKE);
    grayEdge.getPaint().setStrokeWidth(1);

    layers[0] = baseColor;
    layers[1] = wrapRing;
    layers[2] = pureColor;
    layers[3] = whiteEdge;
    layers[4] = grayEdge;

    // LayerDrawable draws layers[0] first and each later layer on top. With its default nested
    // padding, each layer sits inside the padding of the layers beneath it, so the padding on the
    // first two layers shrinks the center fill.
    LayerDrawable layerDrawable = new LayerDrawable(layers);
    setBackground(layerDrawable);
  }

  public int getColor() {
    return index;
  }
}

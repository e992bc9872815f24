/*
 * Moves the first touch circle of a color palette onto the dot for a given color, using the first
 * dot when no dot matches; setSelectedColor just forwards to setDefColor.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

import android.widget.FrameLayout;

import com.zalrolix.views.ColorPaletteView;

public class MDShapeColorMenuSubView extends FrameLayout {
    private ColorPaletteView palette;
    private MDShapeMenuTabView.ShapeChangeListener listener;

    public void setOnShapeChangeListener(MDShapeMenuTabView.ShapeChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        setDefColor(color);
    }

    public void setDefColor(int colorStart) {
        // The default shape color is shown as a fixed palette color
        if (colorStart == -570425344) {
            colorStart = -14740681;
        }
        // Does nothing while the palette is null or has no touch circles.
        if(palette != null && palette.getTouchCircleViews().size() > 0) {
            // The circle takes the requested color before it is placed, so when no dot matches it
            // shows that color while sitting on the first dot.
            palette.getTouchCircleViews().get(0).setInnerCircleColor(colorStart);
            ColorPaletteView.DotCoordinates dotCoordinates = palette.getColorDotCoordinates(colorStart);
            if (dotCoordinates != null) {
                palette.getTouchCircleViews().get(0).moveToColorCenter(dotCoordinates.getxCoord(), dotCoordinates.getyCoord());
            } else {
                dotCoordinates = palette.getFirstColorDotCoordinate();
                if (dotCoordinates != null)
                    palette.getTouchCircleViews().get(0).moveToColorCenter(dotCoordinates.getxCoord(), dotCoordinates.getyCoord());
            }
        }
    }

    protected MDShapeColorMenuSubView() {
        super(null);
    }
}

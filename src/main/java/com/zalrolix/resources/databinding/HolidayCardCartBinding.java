/*
 * Inflates holiday_card_cart and keeps its root and header image, so callers reach those views
 * without doing their own lookups.
 */
package com.zalrolix.resources.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrolix.resources.R;

/**
 * View binding of the layout holiday_card_cart: its root and the views of it that callers use.
 */
public final class HolidayCardCartBinding {
    private final View rootView;

    public final ImageView headerImage;

    private HolidayCardCartBinding(View rootView, ImageView headerImage) {
        this.rootView = rootView;
        this.headerImage = headerImage;
    }

    public View getRoot() {
        return rootView;
    }

    public static HolidayCardCartBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false and then adding by hand keeps the returned root the layout's own
        // view; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.holiday_card_cart, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new HolidayCardCartBinding(root, (ImageView) root.findViewById(R.id.header_image));
    }
}

// Stand-in for ViewPagerIndicator's IcsLinearLayout, the row that holds the tabs (the served
// ViewPagerIndicator is built on the old support library, not androidx).
package com.viewpagerindicator;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Draws no tab dividers, unlike ViewPagerIndicator's.
 */
public class IcsLinearLayout extends LinearLayout {
    public IcsLinearLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}

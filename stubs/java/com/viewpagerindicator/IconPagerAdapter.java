// Stand-in for ViewPagerIndicator's IconPagerAdapter (the served ViewPagerIndicator is built on the
// old support library, not androidx); only the members the app calls.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    /** Drawable resource id of the icon shown on the tab at index. */
    int getIconResId(int index);

    int getCount();
}

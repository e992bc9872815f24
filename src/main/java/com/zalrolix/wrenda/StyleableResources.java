/*
 * Holds only constant aliases of the app's generated resource ids and styleable arrays; each field
 * equals the R entry it names, so changes to those resources carry over here.
 */
package com.zalrolix.wrenda;

import com.zalrolix.wrendait.R;

/**
 * The app's styleable arrays and view ids used by the drawer views, gathered under the names
 * those views read them by.
 */
public class StyleableResources {

    /**
     * The arrays are the same objects as in R, not copies, so the index comments below must match
     * the attribute order the build generates.
     */
    public static final class DrawMenuStyleable {
        // index 0: root layout id, 1: title flag
        public static final int[] DrawMenuScrollView = R.styleable.DrawMenuScrollView;
        // index 0: "new" badge text, 1: icon, 2: subtitle, 3: title
        public static final int[] SpringBoardItemView = R.styleable.SpringBoardItemView;
    }

    public static final class ViewIds {
        public static final int recyclerView = R.id.recyclerView;
        public static final int gifImageView = R.id.gifImageView;
        public static final int flGif = R.id.flGif;
        public static final int tvAppName = R.id.tvAppName;
        public static final int ivIcon = R.id.ivIcon;
        public static final int tvSubTitle = R.id.tvSubTitle;
        public static final int ivDownload = R.id.ivDownload;
    }
}

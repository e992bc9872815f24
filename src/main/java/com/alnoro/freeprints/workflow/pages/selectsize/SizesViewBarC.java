/*
 * Sets up a sizes bar: a horizontally scrolling row of size entries with left and right arrow
 * buttons, inflated from selectsize_sizesbar_c. The constructor picks how many items fit on screen
 * (visibleSizeCount) and a title text size from the device class, the screen width and the system
 * font scale. It then derives the item width from that count and fills sizesBarLayout with one
 * view per visible size type from SizeTypeController, with transparent separators around them.
 * Scroll-end events go to the SizeViewListener, and a click on the scroll view clears
 * scrollingFlag. newSizeView, getSystemFontScale, the arrow handlers and
 * getlastScreenFirstItemIndex are inherited from SizesViewBar.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrendait.R;

public class SizesViewBarC extends SizesViewBar {
    public SizesViewBarC(Context context, SizeViewListener listener, boolean hasLeftArrow) {
        super(context, listener, hasLeftArrow);

        // Phone default; the .5 makes the last visible slot half an item wide, according to the
        // itemWidth formula below.
        visibleSizeCount = 4.5f;
        // With a left arrow, the starting state and focus are index 1 instead of 0.
        initialState = hasLeftArrow ? 1 : 0;
        focusIndex = initialState;

        // Inflate the layout from XML file
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selectsize_sizesbar_c, this, true);
        if (SizesViewBarManager.robotoMediumTypeface != null)
            titleTypeface = SizesViewBarManager.robotoMediumTypeface;
        else
            titleTypeface = FontHelper.getInstance()
                    .getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
        if (SizesViewBarManager.robotoMediumTypeface != null)
            qtyTypeface = SizesViewBarManager.robotoRegularTypeface;
        else
            qtyTypeface = FontHelper.getInstance()
                    .getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);


        this.listener = listener;

        // hasLeftArrow also selects which size types and titles the controller returns, and the
        // length of sizeTypes sizes the view and separator arrays.
        sizeTypes = SizeTypeController.sharedController().getVisibleSizeTypes(hasLeftArrow);
        standardTitles = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(hasLeftArrow);

        // Init the arrows
        leftArrow = (ImageButton) findViewById(R.id.leftArrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLeftArrow();
            }
        });
        rightArrow = (ImageButton) findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRightArrow();
            }
        });

        // The layout must declare this view as FixedHorizontalScrollViewC, or this cast fails.
        scrollView = (FixedHorizontalScrollViewC) findViewById(R.id.s_layout);
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll(FixedHorizontalScrollView scrollView, int scrollX) {
                // Scroll ends are dropped when no listener is set.
                if (SizesViewBarC.this.listener != null) {
                    Logger.debug("test", "onEndScroll");
                    SizesViewBarC.this.listener.onEndSizesViewEndScroll(SizesViewBarC.this, scrollX);
                }

            }

            @Override
            public void onClick() {
                scrollingFlag = false;
            }
        });

        displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
        tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();

        // This class's override hides the button whatever the flag is, so the left arrow always
        // ends up GONE.
        enableArrowButton(leftArrow, hasLeftArrow ? true : false);// ！！！左箭头不要用

        // A tabletScreenSize below 4 is treated as a phone: the title is 18, or 16 when the screen
        // is 320 px wide or narrower.
        if (tabletScreenSize < 4) { // Phone
            titleTextSize = 18;
            if (displayMetrics.widthPixels <= 320) {
                titleTextSize -= 2;
            }
        } else {
            titleTextSize = 19;
        }

        // Example: a phone at scale 1.2 gets 18 - 3 = 15.
        systemFontScale = getSystemFontScale();
        if (systemFontScale >= 1.3f) {
            titleTextSize -= 4;
        } else if (systemFontScale >= 1.2f) {
            titleTextSize -= 3;
        } else if (systemFontScale >= 1.1f) {
            titleTextSize -= 2;
        }
        // Tablets show more items and a smaller title; for example, tabletScreenSize 8 gives 7.5
        // slots and a title 2 smaller. The 6-inch class changes only when the screen is wider than
        // 720 px, and tablets below 6 keep 4.5 slots.
        if (isTablet) {
            // We need to adjust the text size for tablet
            if (tabletScreenSize >= 9) {
                visibleSizeCount = 8.5f;
                titleTextSize -= 2;
            } else if (tabletScreenSize >= 8) {
                visibleSizeCount = 7.5f; // 8 inches + 0.5
                titleTextSize -= 2;
            } else if (tabletScreenSize >= 7) {
                visibleSizeCount = 6.5f;
                titleTextSize -= 2;
            } else if (tabletScreenSize >= 6) {
                if (displayMetrics.widthPixels > 720) {
                    visibleSizeCount = 5.5f;
                    titleTextSize -= 2;
                }
            }
        }

        // If there are too few items visible on current screen, and we need to
        // hide the right arrow
        if (sizeTypes.size() <= visibleSizeCount) {
            // The right arrow is hidden only here, so it stays visible whenever more sizes exist
            // than fit; with 4.5 slots, 4 sizes hide it and 5 keep it.
            enableArrowButton(rightArrow, false);
        }

        // Item width: screen width minus the separators, divided among the visible slots
        itemWidth = (int) ((displayMetrics.widthPixels - ((int) (1f * displayMetrics.density + 0.5)) * (1f + visibleSizeCount)) / visibleSizeCount);
        // 50 dp tall, which is 150 px at density 3.
        itemHeight = (int) (50 * displayMetrics.density);
        // Reserve the positions for the views
        sizeViews = new View[sizeTypes.size()];
        sizesBarLayout = (LinearLayout) findViewById(R.id.sizesBar_layout);

        // There is one more separator than items, so one sits before the first item and one after
        // each item; each is transparent, 1 dp wide (rounded) and 30 dp tall.
        separatorViews = new ImageView[sizeTypes.size() + 1];
        separatorViews[0] = new ImageView(context);
        separatorViews[0].setBackgroundColor(Color.argb(0, 0xFF, 0xFF, 0xFF));// 颜色透明度 和分割线
        separatorViews[0]
                .setLayoutParams(new LinearLayout.LayoutParams((int) (1f * displayMetrics.density + 0.5), (int) (30 * displayMetrics.density)));
        sizesBarLayout.addView(separatorViews[0]);

        // Read the bounds of the standard image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource allocates no bitmap and only fills outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;// 解析图片边界im
        BitmapFactory.decodeResource(context.getResources(), 2131231062, options);
        int standard_width = options.outWidth;// 比较图片宽度

        // The loop adds each item followed by its trailing separator, so children alternate
        // separator, item, separator, and so on.
        for (int i = 0; i < sizeTypes.size(); i++) {
            sizeViews[i] = newSizeView(i);
            sizesBarLayout.addView(sizeViews[i]);
            separatorViews[i + 1] = new ImageView(context);
            separatorViews[i + 1].setBackgroundColor(Color.argb(0, 0xFF, 0xFF, 0xFF));
            separatorViews[i + 1].setLayoutParams(new LinearLayout.LayoutParams((int) (1f * displayMetrics.density + 0.5),
                    (int) (30 * displayMetrics.density)));
            sizesBarLayout.addView(separatorViews[i + 1]);
        }
        // Called last, after visibleSizeCount and every item view have been set.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();
    }

    /**
     * Ignores show and hides the given button in every case.
     */
    @Override
    protected void enableArrowButton(ImageButton view, Boolean show) {
        view.setVisibility(View.GONE);
    }
}

/*
 * Builds and drives a horizontal bar of size tabs for the select-size screen. The constructor
 * inflates the layout, picks typefaces and works out a title text size from screen size, density
 * and system font scale, then calls init. init loads the visible size types for a group type,
 * decides how many tabs fit on screen, sizes each tab and fills the bar with tabs placed between
 * thin transparent separators. The arrow buttons scroll by one item, either by snapping to the
 * nearest separator or, in fixed-step mode, by stepping currentItemIndex past easel items, which
 * count as double width; adjustArrowButtonStates then shows, dims or hides the arrows. Touch,
 * click and scroll-end events go to the SizeViewListener, and arrowAnimator slides sizeContainer
 * to one of three rectangles recorded at first layout; since init fills sizeTypes, sizeViews,
 * visibleSizeCount and itemWidth for most other methods, it must run before them.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrendait.R;

import java.lang.reflect.InvocationTargetException;

/**
 * Subclass of SizesViewBar that replaces its layout, scrolling and arrow logic; the constructor
 * sets fixedStepMode to false, so the separator-snapping branches of the arrow handlers run unless
 * something later turns it on.
 */
public class SizesViewBarNew extends SizesViewBar {

    /**
     * Title size worked out once by the constructor; init copies it back into titleTextSize before
     * applying tablet or locale reductions, so repeated init calls through setType do not shrink
     * the text again each time.
     */
    protected int baseTextSize = 18;
    /**
     * Scratch Configuration that getSystemFontScale copies the system configuration into before it
     * reads fontScale.
     */
    protected Configuration configuration2 = new Configuration();

    /**
     * Set in onAnimationStart and cleared in onAnimationEnd; arrowAnimator returns at once while
     * it is true, so animations never overlap.
     */
    boolean isAnimating = false;

    /**
     * isRight chooses initialState 1, otherwise 0, and that value also becomes the first
     * focusIndex; type is passed to init to pick the size group.
     */
    public SizesViewBarNew(Context context, SizeViewListener listener, boolean isRight, int type) {
        super(context);
        fixedStepMode = false;
        this.context = context;

        if (isRight) {
            initialState = 1;
        } else {
            initialState = 0;
        }
        focusIndex = initialState;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selectsize_sizesbar, this, true);

        // Both typefaces come from the ones cached on SizesViewBarManager when present, otherwise
        // they are loaded through FontHelper.
        if (SizesViewBarManager.robotoMediumTypeface != null)
            titleTypeface = SizesViewBarManager.robotoMediumTypeface;
        else
            titleTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
        if (SizesViewBarManager.robotoMediumTypeface != null)
            qtyTypeface = SizesViewBarManager.robotoRegularTypeface;
        else
            qtyTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);

        this.listener = listener;

        // The three arrow containers are kept in fields because onLayout records their bounds and
        // animHandler lays sizeContainer out at those bounds.
        sizeContainer = (LinearLayout) findViewById(R.id.layout_arrow_left);
        sizeContainer.setVisibility(View.VISIBLE);
        rightContainer = (LinearLayout) findViewById(R.id.layout_arrow_middle);
        scrollContainer = (LinearLayout) findViewById(R.id.layout_arrow_right);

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

        scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);

        // Scroll-end positions are forwarded to the listener; a click reported by the scroll view
        // clears scrollingFlag, which the fixed-step arrow handlers set before starting a smooth
        // scroll.
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {

            @Override
            public void onEndScroll(FixedHorizontalScrollView scrollView, int endX) {
                if (listener != null) {
                    Logger.d("test", "onEndScroll");
                    listener.onEndSizesViewEndScroll(SizesViewBarNew.this, endX);
                }
            }

            @Override
            public void onClick() {
                scrollingFlag = false;
            }
        });

        // Get some attributes
        displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
        tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();
        // Screens with tabletScreenSize below 4 get a title of 18, or 16 when the display is at
        // most 320 pixels wide; larger screens get 18 at xxhdpi and above, where qtyTextSize is
        // also set to 12, and 19 below that.
        if (tabletScreenSize < 4) {
            titleTextSize = 18;
            if (displayMetrics.widthPixels <= 320) {
                titleTextSize -= 2;
            }
        } else {
             if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                titleTextSize = 18;
                qtyTextSize = 12;
             } else {
             	titleTextSize = 18+1;
             }

        }


        systemFontScale = getSystemFontScale();
        // Larger system font scales shrink the title by fixed steps; for example a fontScale of
        // 1.15 matches the 1.1 branch, so a title of 18 becomes 16, and a scale below 1.1 leaves
        // it unchanged.
        if (systemFontScale >= 1.3f) {
            titleTextSize -= 4;
        } else if (systemFontScale >= 1.2f) {
            titleTextSize -= 3;
        } else if (systemFontScale >= 1.1f) {
            titleTextSize -= 2;
        }
        // Saved only after the font-scale step, so every init starts from the scaled size.
        baseTextSize = titleTextSize;
        init(type);
    }

    /**
     * Rebuilds the whole bar for a size group; it runs from the constructor and again from
     * setType, so every field it sets is reset on each call.
     */
    @Override
    protected void init(int type) {
        titleTextSize = baseTextSize;
        Boolean bEnabled = false;

        // Group type 2 sets lastIndex to 1, which halves visibleSizeCount further down; any other
        // type sets it to 0.
        if(type == 2){
        	lastIndex = 1;
        }else{
        	lastIndex = 0;
        }
        //lastIndex 0 SetRightArrow 1 setLeftArrow
        // Get size types for current product
        SelectSizeActivity activity = (SelectSizeActivity) context;
        // A null cart item counts as not square; bSquare goes to both lookups, and the two lists
        // that come back are used in parallel by index in newSizeView.
        PrintCart.CartItem cartItem = activity.getCartItem(activity.getCurrentItem());
        boolean bSquare = cartItem == null ? false : cartItem.isSquare();
        sizeTypes = SizeTypeController.sharedController().getVisibleSizeTypes_ByGroupType(type,bSquare);
        standardTitles = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles_ByGroupType(type,bSquare );


        // Adjust parameters for tablet
        if(lastIndex == 0 || lastIndex == 1){
        	// Both cases reset to 4 here; for lastIndex 1 this value is then halved.
        	visibleSizeCount = 4.0f;
        }
        // On tablets the visible count grows by tabletScreenSize thresholds and the title loses 2;
        // a tablet below 6, or at 6 with a width of 720 pixels or less, keeps 4 and the full title
        // size. Non-tablets outside the US keep 4 and lose 3 from the title.
        if (isTablet) {
            if (tabletScreenSize >= 9.0) {
                visibleSizeCount = 8.0f;
                titleTextSize = titleTextSize - 2;
            } else if (tabletScreenSize >= 8.0) {
                visibleSizeCount = 7.0f;
                titleTextSize = titleTextSize - 2;
            } else if (tabletScreenSize >= 7.0) {
                visibleSizeCount = 6.0f;
                titleTextSize = titleTextSize - 2;
            } else if (tabletScreenSize >= 6.0 && displayMetrics.widthPixels > 720) {
                visibleSizeCount = 5.0f;
                titleTextSize = titleTextSize - 2;
            }
        } else if (!CountryLocale.isUS()) {
            visibleSizeCount = 4;
            titleTextSize = titleTextSize - 3;
        }
        //lastIndex 0 SetRightArrow 1 setLeftArrow
        if (lastIndex == 0 && visibleSizeCount > sizeTypes.size())
            visibleSizeCount = sizeTypes.size();
        // Example: type 2 on a tablet with tabletScreenSize 9 or more gives 8, halved to 4, and if
        // that group has only 3 sizes the count is then clamped to 3.
        if(lastIndex == 1)
        	visibleSizeCount = visibleSizeCount/2;
        if(lastIndex == 1 && visibleSizeCount > sizeTypes.size()){
        	visibleSizeCount = sizeTypes.size();
        }
        // When every size fits, both arrows are disabled, and enableArrowButton hides them as GONE
        // because visibleSizeCount is at least the size count; otherwise only the right arrow
        // starts enabled, since the bar starts at its leftmost item.
        if (sizeTypes.size() <= visibleSizeCount) {
            enableArrowButton(leftArrow, bEnabled);
            enableArrowButton(rightArrow, bEnabled);
        } else {
            enableArrowButton(leftArrow, bEnabled);
            enableArrowButton(rightArrow, true);
        }

        // Calculate item with and height
        if (sizeTypes.size() <= visibleSizeCount) {
            // Width is screen width minus one 1dp separator per gap (count + 1), divided by the
            // count; for example 1080 px at density 3 with 4 items gives separators of 3 px, so
            // (1080 - 15) / 4 = 266.
            itemWidth = (int) ((displayMetrics.widthPixels - (int) (1 * displayMetrics.density + 0.5)
                    * (visibleSizeCount + 1)) / visibleSizeCount);
        } else {
            // With arrows shown, 26dp per arrow is also taken off; at 1080 px, density 3 and 4
            // items that is (1080 - 156 - 15) / 4 = 227 after truncation.
            itemWidth = (int) ((displayMetrics.widthPixels - (int) (26 * displayMetrics.density) * 2 - (int) (1
                    * displayMetrics.density + 0.5)
                    * (visibleSizeCount + 1)) / visibleSizeCount);
        }
        itemHeight = (int) (50 * displayMetrics.density);

        // Create sizeViews
        sizeViews = new View[sizeTypes.size()];

        // The first call only finds the layout; later calls empty it with removeAllViews when
        // memory is not low or the API level is Honeycomb or later, and otherwise use
        // clearViewTree, which also detaches background drawables.
        if (sizesBarLayout == null) {
            sizesBarLayout = (LinearLayout) findViewById(R.id.sizesBar_layout);
        } else if ((!CommonUtils.isLowMemory(context)
                && !PurpleRainApp.isLowMemory) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sizesBarLayout.removeAllViews();
        } else {
            clearViewTree(sizesBarLayout);
        }

        // There is one separator before the first tab and one after each tab, so separator i sits
        // at the left edge of tab i; the non-fixed arrow handlers snap to these, and the separator
        // index they find is passed on as the item position.
        separatorViews = new ImageView[sizeTypes.size() + 1];

        // Create the first empty separator
        separatorViews[0] = new ImageView(context);
        // Alpha 0 makes the separator invisible; it only adds a 1dp gap, 30dp tall, matching the
        // gap counted in itemWidth.
        separatorViews[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
        separatorViews[0].setLayoutParams(new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5),
                (int) (30 * displayMetrics.density)));
        sizesBarLayout.addView(separatorViews[0]);

        for (int i = 0; i < sizeTypes.size(); i++) {
            sizeViews[i] = newSizeView(i);
            sizesBarLayout.addView(sizeViews[i]);

            // transparent separator after each size view
            separatorViews[i + 1] = new ImageView(context);
            separatorViews[i + 1].setBackgroundColor(Color.argb(0, 255, 255, 255));
            separatorViews[i + 1].setLayoutParams(new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5),
                    (int) (30 * displayMetrics.density)));
            sizesBarLayout.addView(separatorViews[i + 1]);
        }

        // Has to run after sizeViews is filled, because getlastScreenFirstItemIndex loops over
        // sizeViews.length.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();
    }

    // Scroll one step to the left
    @Override
    protected void onClickLeftArrow() {
        // Fixed-step mode moves currentItemIndex back by one; when IsBigItemInScreen reports an
        // easel at a positive index in the new window it steps back one more, and it restores the
        // index and returns if that would pass 0 or if the window runs past the list end (-2).
        if (fixedStepMode) {
            if (currentItemIndex <= 0)
                return;

            currentItemIndex--;
            int EaselType = IsBigItemInScreen(currentItemIndex);

            if (EaselType > 0) {
                if (currentItemIndex <= 0) {
                    currentItemIndex++;
                    return;
                }
                currentItemIndex--;
            } else if (EaselType == -2) {
                Logger.e("test", "onClickLeftArrow--->error!");
                currentItemIndex++;
                return;
            }

            scrollingFlag = true;
            scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
            adjustArrowButtonStates(currentItemIndex);

        } else {
            // The target is one item width left of the current scroll; the first separator whose
            // left edge lies within half an item width is used. Example with itemWidth 266 and 3
            // px gaps: scrollX 538 gives 272, which is 3 px from separator 1 at 269, so the bar
            // scrolls there with position 1; from scrollX 0 nothing is within range and nothing
            // happens.
            int curX = scrollView.getScrollX() - itemWidth;
            for (int i = 0; i < separatorViews.length; i++) {
                if (Math.abs(curX - separatorViews[i].getLeft()) <= itemWidth / 2) {
                    scrollView.smoothScrollTo(separatorViews[i].getLeft(), 0);
                    adjustArrowButtonStates(i);
                    break;
                }
            }
        }
    }

    // Scroll one step to the right
    @Override
    protected void onClickRightArrow() {
        if (fixedStepMode) {
            if (currentItemIndex >= sizeViews.length - 1)
                return;

            currentItemIndex++;
            int EaselType = IsBigItemInScreen(currentItemIndex);

            if (EaselType > 0) {
                if (currentItemIndex >= sizeViews.length - 1) {
                    currentItemIndex--;
                    return;
                }
                currentItemIndex++;
            } else if (EaselType == -2) {
                Logger.e("test", "onClickRightArrow--->error!");
                currentItemIndex--;
                return;
            }

            scrollingFlag = true;
            scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
            adjustArrowButtonStates(currentItemIndex);

        } else {
            // Mirror of the left case; from scrollX 0 the target 266 is 3 px from separator 1 at
            // 269, so the bar advances one tab and position 1 goes to adjustArrowButtonStates.
            int curX = scrollView.getScrollX() + itemWidth;
            for (int i = 0; i < separatorViews.length; i++) {
                if (Math.abs(curX - separatorViews[i].getLeft()) <= itemWidth / 2) {
                    scrollView.smoothScrollTo(separatorViews[i].getLeft(), 0);
                    adjustArrowButtonStates(i);
                    break;
                }
            }
        }
    }


    /**
     * Records the bounds of the three containers on the first layout only; because of the null
     * checks, later layout changes do not update them, and animHandler keeps using these first
     * values.
     */
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        Logger.e("test-535", "onLayout");
        //获取三个arrow初始的位置
        if(boundsRect == null){
            boundsRect = new Rect(sizeContainer.getLeft(), sizeContainer.getTop(), sizeContainer.getRight(), sizeContainer.getBottom());
            Logger.e("test-535", "onLayout--->arrowInitPos_Left: " + boundsRect.left + " " + boundsRect.top +
                    " " + boundsRect.right + " " + boundsRect.bottom);
        }
        if(clipRect == null){
            clipRect = new Rect(rightContainer.getLeft(), rightContainer.getTop(), rightContainer.getRight(), rightContainer.getBottom());
            Logger.e("test-535", "onLayout--->arrowInitPos_Middle: " + clipRect.left + " " + clipRect.top +
                    " " + clipRect.right + " " + clipRect.bottom);
        }

        if (visibleRect == null){
            visibleRect = new Rect(scrollContainer.getLeft(), scrollContainer.getTop(), scrollContainer.getRight(), scrollContainer.getBottom());
            Logger.e("test-535", "onLayout--->arrowInitPos_Right: " + visibleRect.left + " " + visibleRect.top +
                    " " + visibleRect.right + " " + visibleRect.bottom);
        }

    }

    /**
     * The scroll is posted rather than done at once so it runs on a later loop pass, after the
     * tabs have been laid out; before layout their getLeft values are still 0.
     */
    @Override
    protected void initializePosition(final int position) {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                scrollView.scrollTo(sizeViews[position].getLeft(), 0);
                adjustArrowButtonStates(position);
            }

        };
        Handler handler = new Handler();
        handler.post(run);
    }

    /**
     * API 11 and later use the float alpha from 0 to 1, older versions the int form from 0 to 255.
     * A disabled arrow is drawn at half alpha and becomes GONE when sizeTypes is null or every
     * size fits, freeing its space, and INVISIBLE otherwise, so the layout keeps its slot.
     */
    @Override
    protected void enableArrowButton(ImageButton button, Boolean bEnable) {
        if (bEnable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                button.setAlpha(1.0f);

            }else{
                button.setAlpha(255);

            }

            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                button.setAlpha(0.5f);

            } else {
                button.setAlpha(125);

            }
            button.setEnabled(false);
            if (sizeTypes == null || visibleSizeCount >= sizeTypes.size()) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }

        }
    }

    // Get a size view for new size type
    @Override
    protected View newSizeView(int index) {
        // Builds one tab; the SizeTabHolder stored as its tag carries the index the touch and
        // click listeners use to find the size type.
        View sizeTextView = inflater.inflate(R.layout.size_tab_item, null, true);

        // Create holder class to enhande the performance
        SizeTabHolder holder = new SizeTabHolder();
        holder.position = index;

        holder.rootView = (LinearLayout) sizeTextView.findViewById(R.id.root_size_tab_item);
        holder.textLayout = (LinearLayout) sizeTextView.findViewById(R.id.layout_text);
        holder.sizeText = (TextView) sizeTextView.findViewById(R.id.text_size);
        holder.qtyText = (TextView) sizeTextView.findViewById(R.id.text_qty);
        holder.sizeText.setSingleLine();

        // Set text size of title
        holder.sizeText.setTextSize(titleTextSize);

        // Set text size of quantity
        int finalQtySize = qtyTextSize;
        // The quantity text shrinks by the same font-scale steps as the title does in the
        // constructor.
        if (systemFontScale >= 1.3f) {
            finalQtySize = qtyTextSize - 4;
        } else if (systemFontScale >= 1.2f) {
            finalQtySize = qtyTextSize - 3;
        } else if (systemFontScale >= 1.1f) {
            finalQtySize = qtyTextSize - 2;
        }
        holder.qtyText.setTextSize(finalQtySize);

        // 设置字体
        if (titleTypeface != null)
            holder.sizeText.setTypeface(titleTypeface);
        if (qtyTypeface != null)
            holder.qtyText.setTypeface(qtyTypeface);

        // Adjust views for holder class
        String sizetypemainkey = sizeTypes.get(index);
        // Easel sizes are drawn at double width only in fixed-step mode, matching the double count
        // that IsBigItemInEndofScreen and getlastScreenFirstItemIndex give them.
        if (sizetypemainkey != null
                && SizeTypeController.isEaselType(sizetypemainkey)
                && fixedStepMode) { // 放大两倍
            holder.isEasel = true;
            holder.sizeText.setWidth(itemWidth * 2);
            holder.sizeText.setHeight(itemHeight);
            holder.qtyText.setWidth(itemWidth * 2);
            holder.qtyText.setHeight(itemHeight);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(itemWidth * 2, itemHeight);
            linearLayoutParams.width = itemWidth * 2;
            holder.rootView.setLayoutParams(linearLayoutParams);
            // On screens with tabletScreenSize below 4, the text block of an easel tab gets zero
            // side margins.
            if (tabletScreenSize < 4) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.FILL_PARENT);
                llp.leftMargin = 0;
                llp.rightMargin = 0;

                holder.textLayout.setLayoutParams(llp);
            }
        } else {
            holder.isEasel = false;
            holder.sizeText.setWidth(itemWidth);
            holder.sizeText.setHeight(itemHeight);
            holder.qtyText.setWidth(itemWidth);
            holder.qtyText.setHeight(itemHeight);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            linearLayoutParams.width = itemWidth;
            holder.rootView.setLayoutParams(linearLayoutParams);
            // adjust margin
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT);
            llp.leftMargin = 0;
            // Right margin in raw pixels by density: 16 at xxhdpi and above, 13 at 360 dpi and
            // above, 10 at hdpi and above, 7 at ldpi and above; below ldpi it keeps the default of
            // 0.
            if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                llp.rightMargin = 16;
            } else if (displayMetrics.densityDpi >= 360) {
                llp.rightMargin = 13;
            } else if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
                llp.rightMargin = 10;
            } else if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_LOW) {
                llp.rightMargin = 7;
            }

            holder.textLayout.setLayoutParams(llp);
        }

        // Attach holder to view
        sizeTextView.setTag(holder);

        // Update holder value
        String sizetypekey = sizeTypes.get(index);
        String standardtitle = standardTitles.get(index);

        String sizeText = "";
        
        // Easel titles come from the controller; other titles come from standardTitles with each
        // plain space replaced by the character UnicodeToString returns, and setSingleLine above
        // keeps the title on one line.
        if (SizeTypeController.isEaselType(sizetypekey)) {
            sizeText = SizeTypeController.sharedController().getSizeTypeStandardTitle(sizetypekey);
        } else {
            // "2009" is the hex code of a thin space
            String str = "2009";
            String CStr = UnicodeToString(str);
            sizeText = standardtitle.replace(" ", CStr);
        }
        holder.sizeText.setText(sizeText);

        holder.sizeText.setGravity(Gravity.CENTER);

        // Add onTouch listener
        sizeTextView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent boundingRectangle) {
                // Adjust the size text of the view when touched
                SizeTabHolder holder = (SizeTabHolder) view.getTag();
                setSizeViewTouchState(holder.position, boundingRectangle);
                return false;
            }
        });

        // Add click listener
        sizeTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reports the size type key at the tab's stored position; with no listener the
                // click does nothing.
                if (listener != null) {
                    SizeTabHolder holder = (SizeTabHolder) view.getTag();
                    listener.onSizeViewClick(sizeTypes.get(holder.position));
                }
            }
        });
        

        return sizeTextView;
    }

    // 设置选中时的Text
    @Override
    protected void setSizeViewTouchState(int position, MotionEvent boundingRectangle) {
        try {
            if (boundingRectangle.getAction() == MotionEvent.ACTION_DOWN
                    || boundingRectangle.getAction() == MotionEvent.ACTION_MOVE) {
                // Set the size text color to the highlight color when touched
                ((SizeTabHolder) sizeViews[position].getTag()).sizeText.setTextColor(0xff5bd6d6);
                ((SizeTabHolder) sizeViews[position].getTag()).qtyText.setTextColor(0xff5bd6d6);
            } else {
                if (focusIndex == position) {
                    ((SizeTabHolder) sizeViews[position].getTag()).sizeText.setTextColor(Color.WHITE);
                    ((SizeTabHolder) sizeViews[position].getTag()).qtyText.setTextColor(Color.WHITE);
                } else {
                    ((SizeTabHolder) sizeViews[position].getTag()).sizeText.setTextColor(0xffbfffff);
                    ((SizeTabHolder) sizeViews[position].getTag()).qtyText.setTextColor(0xffbfffff);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Set the focus of the view t
    @Override
    public void setSizeViewFocus(int position) {
        // Adjust configurations
        for (int i = 0; i < sizeViews.length; i++) {
            if (i == position) {
                ((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(Color.WHITE);
                ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(Color.WHITE);
                focusIndex = i;
            } else {
                ((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(0xffbfffff);
                ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(0xffbfffff);
            }
        }
    }

    /**
     * Fixed-step mode decides from currentItemIndex and uses position only to compare with
     * lastScreenFirstIndex; the other mode uses position alone. Example with 6 sizes and 4
     * visible: position 0 enables only the right arrow, positions 2 and above (6 - 4) only the
     * left, and position 1 both.
     */
    @Override
    public void adjustArrowButtonStates(int position) {
        if (fixedStepMode) {
            if (currentItemIndex == 0) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            } else if (currentItemIndex == sizeViews.length - 1 || lastScreenFirstIndex == position) {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            } else if (currentItemIndex > 0 && currentItemIndex < sizeViews.length - 1) {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }
        } else {
            // Make the buttons enable accordingly
            if (visibleSizeCount == sizeTypes.size()) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, false);
            } else if (position == 0) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            } else if (position >= sizeTypes.size() - visibleSizeCount) {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            } else {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }
        }
    }

    /**
     * Fills the second line of every tab with the cart quantity for its size key; a null cart item
     * sets null text on each tab.
     */
    @Override
    public void updateTabTitle(PrintCart.CartItem cartItem) {
        // 初始化第二行文字
        for (int i = 0; i < sizeTypes.size(); i++) {
            String sizetypekey = sizeTypes.get(i);
            String qtyTitle = getQtyTitle(cartItem, sizetypekey);
            ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setText(qtyTitle);
        }
    }

    /**
     * Returns the localized quantity label with its first letter upper-cased, a space, then the
     * quantity for that size key; a null cart item returns null.
     */
    @Override
    protected String getQtyTitle(PrintCart.CartItem cartItem, String key) {

        if (cartItem == null) {
            return null;
        }
        int qty = cartItem.getQuantity(key);
        String qtytitle = "";
        String strqty = CountryLocale.getString(R.string.TXT_QTY_CAPITAL);
        strqty = strqty.substring(0, 1).toUpperCase() + strqty.substring(1);
        qty = qty + 0;
        qtytitle = strqty + " " + qty;
        return qtytitle;
    }

    // 测试当前屏幕是否有放大型：
    // -1 无放大型 -2 出错
    @Override
    public int IsBigItemInScreen(int InitialIndex) {

        // Scans the visibleSizeCount items starting at InitialIndex and returns the index of the
        // first easel type, skipping null keys. If the window runs past the list end it returns
        // -2; for example, with 6 sizes, 4 visible and InitialIndex 3, index 6 is reached at i =
        // 3. If no easel is found it returns -1.
        for (int i = 0; i < visibleSizeCount; i++) {
            int index = InitialIndex;
            index += i;
            if (index >= sizeTypes.size()) {
                Logger.e("test", "IsBigItemInScreen--->error!");
                return -2;
            }

            String sizetypemainkey = sizeTypes.get(index);
            if (sizetypemainkey == null)
                continue;
            if (SizeTypeController.isEaselType(sizetypemainkey))
                return index;
        }

        return -1;
    }

    // -1 无放大型 index 表示放大型左侧的正常item的index
    @Override
    public int IsBigItemInEndofScreen(int InitialIndex) {
        // Adds up widths from InitialIndex, 2 for an easel and 1 otherwise, and returns once the
        // total passes visibleSizeCount. With 4 visible, N N N E gives 1, 2, 3, 5, so it returns
        // InitialIndex + 1; N N E E gives 1, 2, 4, 6, which is exactly 4 + 2, so it returns
        // InitialIndex + 2. If the window fits or the list ends first, it returns -1.
        int tmp = 0;
        for (int i = InitialIndex; i < sizeViews.length; i++) {
            if (i - InitialIndex > visibleSizeCount - 1) // 超出边界，返回不是easel的
                return -1;

            String sizetypemainkey = sizeTypes.get(i);
            if (sizetypemainkey != null) {
                if (SizeTypeController.isEaselType(sizetypemainkey))
                    tmp += 2;
                else
                    tmp++;
            } else
                tmp++;

            if (tmp > visibleSizeCount) {
                if (tmp == visibleSizeCount + 2)
                    return InitialIndex + 2;
                else
                    return InitialIndex + 1;
            }
        }

        return -1;
    }

    // 判断当Item是否是easel型
    @Override
    public boolean IsEaselItem(int index) {
        // Out-of-range indexes and null keys are logged and treated as not easel instead of
        // throwing.
        if (index < 0 || index >= sizeTypes.size()) {
            Logger.e("test", "IsEaselItem--->error! index is wrong");
            return false;
        }

        String sizetypemainkey = sizeTypes.get(index);
        if (sizetypemainkey == null) {
            Logger.e("test", "IsEaselItem--->error! sizetypeMainKey==null");
            return false;
        }

        return SizeTypeController.isEaselType(sizetypemainkey);
    }

    // 返回默认状态下 屏幕一次可以显示多少个item
    @Override
    public float getsizeCountInOneScreen() {
        return visibleSizeCount;
    }

    @Override
    public void setcurItemIndex(int index) {
        currentItemIndex = index;
    }

    @Override
    public int getcurItemIndex() {
        return currentItemIndex;
    }

    @Override
    public int getfocusItemIndex() {
        return focusIndex;
    }

    // 返回最后一个屏幕的第一个Item的索引
    @Override
    public int getlastScreenFirstItemIndex() {
        // Walks back from the last item adding widths, 2 for an easel and 1 otherwise. An exact
        // fill returns that item; an overshoot returns the next item, leaving out the one that
        // overflowed. With 4 visible and 6 plain sizes it returns 2; if item 2 is an easel the
        // total goes 3 to 5 there, so it returns 3. If the total never reaches the count, it
        // returns 0.
        int Count = 0;
        int Index = 0;
        for (int i = sizeViews.length - 1; i >= 0; i--) {
            String sizetypemainkey = sizeTypes.get(i);
            if (sizetypemainkey != null) {
                if (SizeTypeController.isEaselType(sizetypemainkey))
                    Count += 2;
                else
                    Count++;
            } else
                Count++;

            if (Count == visibleSizeCount) {
                Index = i;
                break;
            }

            if (Count > visibleSizeCount) {
                Index = i + 1;
                break;
            }
        }

        return Index;
    }

    // 获得第一个easel item 的索引
    @Override
    public int getFirstEaselIndex() {
        // Returns -1 when no easel size exists; null keys are skipped.
        for (int i = 0; i < sizeViews.length; i++) {
            String sizetypemainkey = sizeTypes.get(i);
            if (sizetypemainkey != null && SizeTypeController.isEaselType(sizetypemainkey)) {
                return i;
            }
        }
        return -1;
    }
    
    // Converts a string of 4-digit hex codes into the characters they encode
    public static String UnicodeToString(String str) {
        String result = null;
        String s = null;
        for (int i = 0; i < str.length(); i++) {
            if (s == null) {
                s = String.valueOf(str.charAt(i));
            } else {
                s += str.charAt(i);
            }
            if (i % 4 == 3) {
                //输出转换后的字符
                if (s != null) {
                    if (result == null) {
                        result = String.valueOf((char) Integer.valueOf(s, 16).intValue());
                    } else {
                        result += String.valueOf((char) Integer.valueOf(s, 16).intValue());
                    }
                }
                //重新开始截取
                s = null;
            }
        }
        return result;
    }

    /**
     * Reads the font scale through reflection on
     * ActivityManagerNative.getDefault().getConfiguration(), copying into configuration2 first.
     * Any of the caught reflection failures leaves the default of 1.0, which makes the constructor
     * and newSizeView skip their font-scale reductions.
     */
    @Override
    protected float getSystemFontScale() {
        float systemFontScale = 1.0f;
        try {
            Class mActivityManager = Class.forName("android.app.ActivityManagerNative");
            try {
                Object getDefault = mActivityManager.getMethod("getDefault").invoke(mActivityManager);

                Configuration mConfiguration = (Configuration) getDefault.getClass().getMethod("getConfiguration")
                        .invoke(getDefault);
                configuration2.updateFrom(mConfiguration);
                systemFontScale = configuration2.fontScale;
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
        return systemFontScale;
    }

    /**
     * Stores the type in lastFocusIndex and rebuilds the bar for it; init resets titleTextSize
     * from baseTextSize, so calling this again does not make the text any smaller.
     */
    @Override
    protected void setType(int type) {
        lastFocusIndex = type;
        init(lastFocusIndex);

    }
    /**
     * Recursively sets each background drawable's callback to null, depth first, then removes each
     * group's children; init uses it in place of a plain removeAllViews on older API levels when
     * memory is low.
     */
    private void clearViewTree(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearViewTree(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Handles message 1000, sent when an arrowAnimator animation ends. arg1 holds toX and picks
     * one of the three rectangles recorded in onLayout; any other value leaves the container where
     * it is. The animation is cleared before the layout call because TranslateAnimation only moves
     * the drawing, so the real layout is what keeps the container at its new place.
     */
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                //需要调用
                sizeContainer.clearAnimation();
                if (msg.arg1 == 0) {
                    sizeContainer.layout(boundsRect.left, boundsRect.top, boundsRect.right, boundsRect.bottom);
                } else if(msg.arg1 == 1) {
                    sizeContainer.layout(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
                }else if(msg.arg1 == 2){
                    sizeContainer.layout(visibleRect.left, visibleRect.top, visibleRect.right, visibleRect.bottom);
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * fromX and toX are slot numbers matched by animHandler, and RELATIVE_TO_SELF makes the shift
     * (toX - fromX) container widths, so going from 1 to 2 slides it one width right over 100 ms.
     * At the end the container is laid out at the target slot and the listener is told about both
     * slots.
     */
    public void arrowAnimator(final int fromX, final int toX){
        if(isAnimating){
            Logger.e("test-535", "bIsAnimation");
            return;
        }

        TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                (toX - fromX), TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        ta.setDuration(100);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        sizeContainer.startAnimation(ta);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.d("test-535", "start: " + sizeContainer.getLeft() + " " +
                        sizeContainer.getTop() + " " + sizeContainer.getRight()+ " " + sizeContainer.getBottom());
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.d("test-535", "onAnimationEnd");
                Message msg = Message.obtain(animHandler, 1000, toX, 0);
                animHandler.sendMessage(msg);
                Logger.d("test-535", "end: " + sizeContainer.getLeft() + " " +
                        sizeContainer.getTop() + " " + sizeContainer.getRight()+ " " + sizeContainer.getBottom());
                if (listener != null) {
                    listener.onArrowAnimatorEnd(fromX, toX);
                }
                isAnimating = false;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    // Class to hold size tab views
    public static class SizeTabHolder {
        LinearLayout rootView;
        LinearLayout textLayout;
        TextView sizeText;
        TextView qtyText;
        /**
         * Index into sizeTypes and sizeViews, read by the touch and click listeners to find this
         * tab's size.
         */
        int position;
        /**
         * True when the tab was built at double width as an easel size in fixed-step mode.
         */
        boolean isEasel;
    }
}

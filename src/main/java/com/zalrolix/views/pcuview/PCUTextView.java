/*
 * Hosts one caption inside a FrameLayout. init adopts or copies a DynamicCaption, derives its
 * padding and max area from width, height and the CaptionSlot, and then adds a TextTouchView
 * placed from the caption's geometry. updateCaption applies refitted text and reflows the caption
 * rectangle, horizontally and, for multi-line text, vertically, inside the max area, writing each
 * new rect back into dynamicCaption before resizing the view. In editable mode a max-area outline
 * sits under the text; it fades in on move, zoom or rotate and fades out 500 ms after the last
 * gesture. width and height must be assigned before init, because prepareCaption reads them.
 */
package com.zalrolix.views.pcuview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.TextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.views.TextTouchView;

import org.json.JSONException;

public class PCUTextView extends FrameLayout {
    private static final String TAG = PCUTextView.class.getSimpleName();
    /**
     * Stays null until init passes its early return. initTextActionListener, setCaptionColor,
     * setCaptionFont and updateCaption all check it first.
     */
    protected TextTouchView captionView;

    /**
     * Either the caption passed to init or a copy of it (see prepareCaption). The layout methods
     * mutate its caption rect in place.
     */
    public DynamicCaption dynamicCaption;
    public CaptionSlot slot;

    /**
     * Pixel size of the area that slot offsets and the default max area are scaled against. It is
     * read by prepareCaption and by the letter-spacing step in init. If left at 0, the max area
     * collapses to an empty rect.
     */
    public int width;
    public int height;
    /**
     * Read by init and initTextActionListener, so it must be set before either is called. It
     * decides whether the caption gets touch support, an out-of-bounds limit and the max-area
     * outline.
     */
    protected boolean editable = false;

    /**
     * Created only when editable and a max area exists. showControls and scheduleHide do nothing
     * while it is null.
     */
    protected LinearLayout maxRectView;

    public PCUTextView(Context context) {
        super(context);
    }

    public PCUTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PCUTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DynamicCaption getDynamicCaption(){
        return dynamicCaption;
    }

    public TextTouchView getCaptionView() {
        return captionView;
    }

    // support custom action on click and rect action listener
    public void initTextActionListener(final TextTouchView.ClickListener clickListener, final TextTouchView.TouchBoundsListener boundsListener) {
        // In editable mode both listeners go straight to the TextTouchView. Otherwise only clicks
        // are forwarded, through a wrapper that tolerates a null listener, and boundsListener is
        // dropped. Call this after init, because before that captionView is null and nothing is
        // attached.
        if (captionView != null) {
            if (editable) {
                captionView.setOnClickListener(clickListener);
                captionView.setTouchBoundsListener(boundsListener);
            } else {
                captionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null)
                            clickListener.onClick(captionView);
                    }
                });
            }
        }
    }

    public void init(DynamicCaption originCaption, final CaptionSlot slot, String slotName) {
        this.slot = slot;
        prepareCaption(originCaption, slotName);
        // firstInit stays true only when both the caption's content and the slot's content are
        // empty.
        boolean firstInit = true;
        if (!TextUtils.isEmpty(originCaption.getContent()) || !TextUtils.isEmpty(slot.content)) {
            firstInit = false;
        }

        // When an unnamed slot has no content, no text view is created and captionView stays null.
        if (TextUtils.isEmpty(slotName) && firstInit) {
            return;
        }

        // The outline is added before captionView, so it is drawn underneath the text.
        if (editable && dynamicCaption != null
                && dynamicCaption.getMaxArea() != null) {
            maxRectView = new LinearLayout(getContext());
            maxRectView.setClickable(false);
            maxRectView.setBackgroundResource(AppResources.DiecutResources.border_text_slot_max_rect);
            addView(maxRectView, getCaptionMaxRectLayoutParams());
        }

        captionView = new TextTouchView(getContext());
        if (editable) {
            if (maxRectView != null) {
                // The outline starts hidden; showControls fades it in on the first gesture.
                maxRectView.setVisibility(View.GONE);
            }

            captionView.addTouchSupport();
            captionView.setLimitOutOfBounds(true);
            listenTouchActions();
        }

        // Only named slots get the slot border drawable.
        if (!TextUtils.isEmpty(slotName)) {
            captionView.setBackgroundResource(AppResources.DiecutResources.border_text_slot);
        }


        // Must run before the layout params are chosen, because getTouchTextParams measures
        // through captionView, which is configured here.
        configureTextView();
        LayoutParams textLayoutParams;
        // Unnamed captions get a fitted width (getTouchTextParams). Named slots use the caption or
        // view geometry (getEditTextParams).
        if (TextUtils.isEmpty(slotName)) {
            textLayoutParams = getTouchTextParams();
        } else {
            textLayoutParams = getEditTextParams(firstInit);
        }
        addView(captionView, textLayoutParams);

        captionView.setTextColor(ColorUtils
                .colorWithHexString(originCaption.getColor()));
        setCaptionAlign(originCaption.getAlign());
        captionView.refreshContentAndFontSize();

        captionView.setRotation(dynamicCaption.getSlot_rotate());

        // Rescales letter spacing by the view height over the text size, replacing the font
        // spacing set in configureTextView. For example, letterSpacing 0.01, height 1000 and text
        // size 40 give 0.01 × 1000 / 40 = 0.25. A zero text size skips this step, which avoids
        // dividing by zero.
        if (slot.letterSpacing != 0 && captionView.getTextSize() != 0) {
            float spacingScale = slot.letterSpacing * this.height / captionView.getTextSize();
            captionView.setMyLetterSpacing(spacingScale);
        }

        // For a locally edited caption, text the view ends up with that differs (ignoring case) is
        // written back to originCaption, not to the copy. A JSONException is printed and the step
        // is skipped.
        if (originCaption.isLocalEdited()
                && !TextUtils.isEmpty(captionView.getText())
                && !captionView.getText().equalsIgnoreCase(originCaption.getContent())) {
            try {
                originCaption.setContent(captionView.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void prepareCaption(DynamicCaption originCaption, String slotName) {
        // A matching slot name makes dynamicCaption a copy, so later layout changes do not touch
        // the caller's object. Otherwise the caller's caption itself is mutated.
        if (!TextUtils.isEmpty(slotName) && originCaption.getSlotName().equals(slotName)) {
            dynamicCaption = originCaption.copy();
        } else  {
            dynamicCaption = originCaption;
        }

        dynamicCaption.setPCUViewRect(new RectF(0, 0, width, height));
        // With a known font, padding is the line height times the font's scale (line height 50 and
        // scale 0.2 give 10 px). Otherwise it is 10 dp. If the font is not found, the padding is
        // left as it was.
        FontStyle f = DynamicProductConfig.getInstance().getFont(dynamicCaption.getFontName());
        if (f != null) {
            if (f.getText_padding_scale() > 0) {
                float captionLineHeight = dynamicCaption.getCaptionRealLineHeight();
                dynamicCaption.resetDefaultPadding((int) (captionLineHeight * f.getText_padding_scale()));
            } else {
                dynamicCaption.resetDefaultPadding(LegacyUtils.dipToPixels(10));
            }
        }

        // Offsets are fractions of the area. With width 1000, height 800 and offset (0.1, 0.2,
        // 0.5, 0.25), the max area is (100, 160, 600, 360). Without an offset it is the central
        // 76% × 56%; at 1000 × 800 that is (120, 176, 880, 624).
        if (slot.offset != null) {
            float left = width * slot.offset.left;
            float top = height * slot.offset.top;
            dynamicCaption.setMaxArea(new RectF(left, top, left + width * slot.offset.width, top + height * slot.offset.height));
        } else {
            dynamicCaption.setMaxArea(new RectF(width * 0.12f, height * 0.22f, width * 0.88f, height * 0.78f));
        }
        // When the max area is narrower than four default paddings, horizontal padding drops to a
        // quarter of the default padding, leaving more room for text.
        if (dynamicCaption.getMaxArea().width() < MDMultiBaseCaption.defaultPadding * 4) {
            try {
                dynamicCaption.setHorizonPadding(MDMultiBaseCaption.defaultPadding * 0.25f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rebuilds the caption rect from its location and size after the padding and max area have
        // changed.
        dynamicCaption.setCaptionRect(new RectF(dynamicCaption.getCaptionLocation().x, dynamicCaption.getCaptionLocation().y,
                dynamicCaption.getCaptionLocation().x + dynamicCaption.getCaptionSize().x,
                dynamicCaption.getCaptionLocation().y + dynamicCaption.getCaptionSize().y), false);
    }

    /**
     * Places the outline exactly over the max area in this view's coordinates, truncated to whole
     * pixels.
     */
    protected LayoutParams getCaptionMaxRectLayoutParams() {
        LayoutParams params = new LayoutParams((int) dynamicCaption.getMaxArea().width(), (int) dynamicCaption.getMaxArea().height());
        params.leftMargin = (int) dynamicCaption.getMaxArea().left;
        params.topMargin = (int) dynamicCaption.getMaxArea().top;
        return params;
    }

    /**
     * Limits the text view to the max area and copies the caption, slot, padding, line height,
     * slot height and line breaks into it. When the font is unknown, font line space and letter
     * spacing reset to 0.
     */
    private void configureTextView() {
        if (dynamicCaption != null
                && dynamicCaption.getMaxArea() != null) {
            captionView.setMaxWidth((int) dynamicCaption.getMaxArea().width());
            captionView.setMaxHeight((int) dynamicCaption.getMaxArea().height());
        }

        captionView.setEditCaption(dynamicCaption);
        captionView.setSlot(slot);
        captionView.setTextSlotPadding(dynamicCaption.getHorizonPadding());
        captionView.setLineHeight(dynamicCaption.getCaptionRealLineHeight());
        captionView.setSlotHeight(dynamicCaption.getRealDefaultSlotHeight());
        captionView.setLineBreaks(dynamicCaption.getLineBreaks());
        FontStyle f = DynamicProductConfig.getInstance().getFont(dynamicCaption.getFontName());
        if (f != null) {
            captionView.setWdFont(f);
            captionView.setFontLineSpace(f.getMultiline_leading_and());
            captionView.setMyLetterSpacing(f.getLetterSpacing());
        } else {
            captionView.setWdFont(null);
            captionView.setFontLineSpace(0);
            captionView.setMyLetterSpacing(0);
        }
    }

    protected LayoutParams getTouchTextParams() {
        // Runs only once per caption, guarded by the isReCalculated flag that it sets afterwards.
        // Later calls only build the layout params from the stored geometry.
        if (!dynamicCaption.isReCalculated()) {
            TextFitter.FitResult fitResult = captionView.getDefaultCaptionWidth();
            if (fitResult != null) {
                float captionWidth = fitResult.textWidth;
                float captionHeight = dynamicCaption.getCaptionSize().y;
                float x = dynamicCaption.getCaptionLocation().x;
                float y = dynamicCaption.getCaptionLocation().y;
                if (dynamicCaption.getCaptionRect() != null && !dynamicCaption.getCaptionRect().isEmpty()) {
                    // Re-anchors x against the previous rect so the fitted width keeps the
                    // alignment. For a rect spanning 100 to 500 and a fitted width of 200: LEFT
                    // gives x = 100, CENTER gives 300 − 100 = 200, RIGHT gives 500 − 200 = 300.
                    switch (dynamicCaption.getAlign()) {
                        case LEFT:
                            x = Math.round(dynamicCaption.getCaptionRect().left);
                            break;
                        case CENTER:
                            x = Math.round(dynamicCaption.getCaptionRect().centerX() - captionWidth / 2);
                            break;
                        case RIGHT:
                            x = Math.round(dynamicCaption.getCaptionRect().right - captionWidth);
                            break;
                        default:
                            break;
                    }

                    // Height needed is the top and bottom spacing plus the fitted text height;
                    // slot height 100, topSpacing2 0.1 and text 60 give 80. It replaces the
                    // caption height only when it is more than 4 px smaller.
                    float tempHeight = dynamicCaption.getRealDefaultSlotHeight() * slot.topSpacing2 * 2 + fitResult.textHeight;
                    if (tempHeight < captionHeight - 4) {
                        captionHeight = tempHeight;
                    }
                }

                // y is kept, so only the width, x and possibly the height change.
                dynamicCaption.setCaptionRect(new RectF(x, y, captionWidth + x, captionHeight + y), true);

                try {
                    dynamicCaption.setIsReCalculated(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The view is sized and placed by the caption's view size and location, not by the caption
        // rect values directly.
        LayoutParams params = new LayoutParams(dynamicCaption.getViewSize().x, dynamicCaption.getViewSize().y);
        params.leftMargin = dynamicCaption.getViewLocation().x;
        params.topMargin = dynamicCaption.getViewLocation().y;

        return params;
    }

    protected LayoutParams getEditTextParams(boolean first) {
        LayoutParams params;
        // A new caption that has not been locally edited is placed by its caption size and
        // location. Otherwise it is placed by the view size and location.
        if (first && !dynamicCaption.isLocalEdited()) {
            params = new LayoutParams((int) dynamicCaption.getCaptionSize().x, (int) dynamicCaption.getCaptionSize().y);
            params.leftMargin = (int) dynamicCaption.getCaptionLocation().x;
            params.topMargin = (int) dynamicCaption.getCaptionLocation().y;
        } else {
            params = new LayoutParams(dynamicCaption.getViewSize().x, dynamicCaption.getViewSize().y);
            params.leftMargin = dynamicCaption.getViewLocation().x;
            params.topMargin = dynamicCaption.getViewLocation().y;
        }

        return params;
    }

    /**
     * Requires captionView, so call it only after init has created it. An alignment value not
     * listed keeps 4352, the same value used for CENTER.
     */
    public void setCaptionAlign(MDBaseCaption.Alignment align) {
        // alignment flags passed to TextTouchView.setTextAlign
        int gravity = 4352;
        switch (align) {
            case LEFT:
                gravity = 257;
                break;

            case CENTER:
                gravity = 4352;
                break;

            case RIGHT:
                gravity = 272;
                break;
        }
        captionView.setTextAlign(gravity);
    }

    public void setCaptionColor(int color) {
        if (captionView != null) {
            captionView.setTextColor(color);
        }
    }

    /**
     * f must be non-null, because it is dereferenced. Padding follows the same rule as
     * prepareCaption. Nothing is relaid out here.
     */
    public void setCaptionFont(FontStyle f) {
        if (captionView == null) {
            return;
        }
        captionView.setWdFont(f);
        captionView.setFontLineSpace(f.getMultiline_leading_and());
        captionView.setMyLetterSpacing(f.getLetterSpacing());

        if (f.getText_padding_scale() > 0) {
            float captionLineHeight = dynamicCaption.getCaptionRealLineHeight();
            dynamicCaption.resetDefaultPadding((int) (captionLineHeight * f.getText_padding_scale()));
        } else {
            dynamicCaption.resetDefaultPadding(LegacyUtils.dipToPixels(10));
        }
    }

    public void updateCaption(String text, TextFitter.FitResult fitResult) {
        // Steps run in order: text size, line breaks on both view and model, text, then horizontal
        // and, for multi-line text, vertical reflow. Without a max area only the text changes and
        // isReCalculated is not set. A fontSize of 0 or less keeps the current size.
        if (captionView != null) {
            boolean breakAfterBoundary = false;
            float textWidth = 0;
            if (fitResult != null && fitResult.fontSize > 0) {
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitResult.fontSize);
            }
            if (fitResult != null) {
                captionView.setLineBreaks(fitResult.lineEnds);
                dynamicCaption.setLineBreaks(fitResult.lineEnds);
            }
            captionView.setText(text);
            if (dynamicCaption != null
                    && dynamicCaption.getMaxArea() != null) {
                if (fitResult != null) {
                    textWidth = fitResult.textWidth;
                    breakAfterBoundary = fitResult.wrapped;
                }
                layoutHorizontally(dynamicCaption.getHorizonPadding(), textWidth, breakAfterBoundary);

                if (captionView.isMultiLine() && fitResult != null) {
                    layoutVertically(fitResult.lineCount, fitResult.overflow);
                }

                try {
                    dynamicCaption.setIsReCalculated(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void layoutHorizontally(float paddingx, float textWidth, boolean breakAtBoundaryWhenOverflow) {
        float leftMargin = dynamicCaption.getMaxArea().left + paddingx;
        float rightMargin = dynamicCaption.getMaxArea().right - paddingx;
        RectF originRect = dynamicCaption.getCaptionRect();
        // For multi-line slots the wrap flag is recomputed as "text fills the inner width",
        // ignoring fitResult.wrapped.
        if (slot.isMultiLine()) {
            breakAtBoundaryWhenOverflow = textWidth >= dynamicCaption.getMaxArea().width() - paddingx * 2;
        }
        if (breakAtBoundaryWhenOverflow) {
            // Centres the text within the inner width, or pins it to the left margin when it is
            // wider. With a max area from 100 to 700, padding 20 and text 580: leftDelta = (600 −
            // 580) / 2 − 20 = −10, which becomes 0. Left is 120 and right is min(700, 680) = 680.
            float leftDelta = (dynamicCaption.getMaxArea().width() - textWidth) / 2 - paddingx;
            if (leftDelta < 0) leftDelta = 0;
            rightMargin -= leftDelta;
            originRect.left = leftMargin + leftDelta;
            originRect.right = Math.min(originRect.left + textWidth, rightMargin);
            dynamicCaption.setCaptionRect(originRect, true);
            LayoutParams params = (LayoutParams) captionView.getLayoutParams();
            params.width = dynamicCaption.getViewSize().x;
            params.leftMargin = dynamicCaption.getViewLocation().x;
            captionView.setLayoutParams(params);
            return;
        }

        // overWidth is how far text starting at the caption x would pass the right margin.
        // Example: margins 120 and 680, x 500, text 300 gives an overflow of 120. The left slack
        // of 380 covers it, so with centre 600 the right edge becomes min(750, 680) = 680 and the
        // left edge 380.
        float overWidth = dynamicCaption.getCaptionLocation().x + textWidth - rightMargin;
        float rawWidth = textWidth;
        float centerX = originRect.centerX();

        if (overWidth > 0) {
            float leftOverWidth = dynamicCaption.getCaptionLocation().x - leftMargin;
            // When there is too little room on the left, the rect fills the whole inner width.
            if (leftOverWidth < overWidth) {
                originRect.left = leftMargin;
                originRect.right = rightMargin;
            } else {
                originRect.right = Math.min(centerX + rawWidth / 2, rightMargin);
                originRect.left = originRect.right - rawWidth;
                // Clamps only at x = 0, keeping the full text width.
                if (originRect.left < 0) {
                    originRect.left = 0;
                    originRect.right = originRect.left + rawWidth;
                }
            }
        } else {
            if (originRect.left == dynamicCaption.getCaptionLocation().x + textWidth) {
                return;
            }
            // Zero-width text still gets a 40 px wide box.
            if (rawWidth == 0) {
                rawWidth = 40;
            }

            // Recentres on the old centre, limited only by the left margin.
            originRect.left = Math.max(centerX - rawWidth / 2, leftMargin);
            originRect.right = originRect.left + rawWidth;
        }
        dynamicCaption.setCaptionRect(originRect, true);

        // Only the width and left margin are updated here; the height is owned by
        // layoutVertically.
        LayoutParams params = (LayoutParams) captionView.getLayoutParams();
        params.width = dynamicCaption.getViewSize().x;
        params.leftMargin = dynamicCaption.getViewLocation().x;
        captionView.setLayoutParams(params);
    }

    private void layoutVertically(int lineCount, boolean breakAtBoundaryWhenOverflow) {
        float lineHeight = dynamicCaption.getCaptionRealLineHeight();
        // Needed height is the top and bottom spacing, plus each line, plus the gaps between
        // lines. With slot height 100, topSpacing2 0.1, 3 lines of 40 and spacing 0.2 + 0.05: 20 +
        // 120 + 0.25 × 40 × 2 = 160.
        float totalLineSpacing = (captionView.getFontLineSpace() + slot.lineSpacing) * lineHeight * (lineCount - 1);
        float textHeight = (dynamicCaption.getRealDefaultSlotHeight() * slot.topSpacing2) * 2 +
                lineCount * lineHeight + totalLineSpacing;

        float bottomOverHeight = dynamicCaption.getCaptionLocation().y + textHeight  - dynamicCaption.getMaxArea().bottom;
        RectF originRect = dynamicCaption.getCaptionRect();

        // For an overflowing fit, a box that is already tall enough is left unchanged.
        if (originRect.height() >= textHeight && breakAtBoundaryWhenOverflow) {
            return;
        }

        float centerY = originRect.centerY();
        // Mirrors the horizontal case. When the slack above is smaller than the overflow below,
        // the rect fills the whole max-area height. Otherwise its bottom is clamped to the area
        // and its top sits textHeight above.
        if (bottomOverHeight > 0) {
            float topOverHeight = dynamicCaption.getCaptionLocation().y - dynamicCaption.getMaxArea().top;
            if (topOverHeight < bottomOverHeight) {
                originRect.top = dynamicCaption.getMaxArea().top;
                originRect.bottom = dynamicCaption.getMaxArea().bottom;
            } else {
                originRect.bottom = Math.min(centerY + textHeight / 2, dynamicCaption.getMaxArea().bottom);
                originRect.top = originRect.bottom - textHeight;
            }
        } else  {
            originRect.top = Math.max(centerY - textHeight / 2, dynamicCaption.getMaxArea().top);
            originRect.bottom = originRect.top + textHeight;
        }
        dynamicCaption.setCaptionRect(originRect, true);

        LayoutParams params = (LayoutParams) captionView.getLayoutParams();
        params.height = dynamicCaption.getViewSize().y;
        params.topMargin = dynamicCaption.getViewLocation().y;
        captionView.setLayoutParams(params);
    }

    private void listenTouchActions() {
        // Every gesture type shows the max-area outline.
        captionView.setTouchActionListener(new TextTouchView.TouchActionListener() {
            @Override
            public void onMoved() {
                showControls();
            }

            @Override
            public void onZoomed() {
                showControls();
            }

            @Override
            public void onRotated() {
                showControls();
            }
        });
    }

    /**
     * Created once and reused, so removeCallbacks can cancel a hide that is already pending.
     */
    private Runnable hideRunnable;

    /**
     * A gesture cancels any pending hide. A visible outline just restarts the 500 ms timer; a
     * hidden one fades in over 100 ms first. Repeated gestures therefore keep it visible until 500
     * ms after the last one.
     */
    private void showControls() {
        if (maxRectView == null) {
            return;
        }
        if (hideRunnable != null) {
            removeCallbacks(hideRunnable);
        }

        if (maxRectView.getVisibility() == View.VISIBLE) {
            scheduleHide();
            return;
        }

        maxRectView.setVisibility(View.VISIBLE);
        // Animates alpha from 0 to 1; the hide timer starts only once the fade has finished.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(maxRectView, "alpha", 0f, 1f);
        fadeOut.setDuration(100);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                scheduleHide();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fadeOut.start();
    }

    private void scheduleHide() {
        if (hideRunnable == null) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    hideControls();
                }
            };
        }
        // Posted on this view, so it runs on the UI thread 500 ms later.
        postDelayed(hideRunnable, 500);
    }

    private void hideControls() {
        // Already hidden means nothing to do. Otherwise alpha goes to 0 and the view becomes GONE
        // so it no longer takes up layout. showControls restarts alpha from 0.
        if (maxRectView.getVisibility() == View.GONE) {
            return;
        }

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(maxRectView, "alpha", 1f, 0f);
        fadeOut.setDuration(100);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                maxRectView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fadeOut.start();
    }
}

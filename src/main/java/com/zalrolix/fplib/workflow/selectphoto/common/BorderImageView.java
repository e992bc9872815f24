/*
 * An image view that shows whether it is chosen, either by shrinking itself inside its
 * RelativeLayout parent or, in V2 mode, by drawing a tinted, outlined rectangle over the image.
 * setSelection applies a status change at once or through an animation it starts itself.
 * getBorderImageViewAnimator applies the same change but returns an unstarted animator for the
 * caller to run. Both methods lock the view, share one animator field, and record the new status
 * in mStatus, which onDraw reads together with color and borderwidth. Nothing changes until
 * setCanSelected(true) is called, and reset clears the status and the border state.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;

public class BorderImageView extends AppCompatImageView {

    /**
     * Selection states compared against mStatus. Only the moves between NONE_SELECTED and either
     * selected state change layout, color or borderwidth. onDraw draws the border for
     * PAGE_SELECTED alone.
     */
    public enum BORDER_IMAGE_STATUS {
        NONE_SELECTED,
        OTHER_PAGE_SELECTED,
        PAGE_SELECTED,
        NO_CHANGES
    }

    private static final String TAG = BorderImageView.class.getSimpleName();
    /**
     * Highlight colour, read once when the class loads. It is assigned to color on selection and
     * cleared to 0 on deselection.
     */
    private static final int SELECT_COLOR = com.zalrolix.fplib.tools.CommonUtils.getColor(ResourceIds.ColorRes.select_photo_highlight);
    /**
     * Border stroke in pixels, computed once in the static block below from the display density of
     * LibManager's context, so that context must exist before this class is first used. For
     * density 2.0 it is (int)(6 + 0.5) = 6, and for 2.75 it is (int)(8.25 + 0.5) = 8.
     */
    private static int SELECT_BORDER_WIDTH = -1;

    /**
     * Colour and stroke width used by onDraw. Both are 0 while nothing is selected.
     */
    private int color = 0;
    private int borderwidth = 0;
    /**
     * Gate for both selection methods: while it is false they return at once and leave status and
     * layout untouched.
     */
    private boolean canSelected = false;
    /**
     * Margin in the units passed to CommonUtils.dipToPixels. It is 10 once a non-V2 selection
     * starts, and goes back to 0 when a deselection animation ends or the non-animated deselect
     * runs. Deselection reads it to undo the shrink.
     */
    private int mMargin = 0;
    /**
     * Current state. A call that asks for the same status is ignored.
     */
    private BORDER_IMAGE_STATUS mStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;

    /**
     * Reused by onDraw for the clip bounds, so each draw does not allocate a Rect.
     */
    private Rect rec = new Rect();
    private Paint paint = new Paint();
    /**
     * Single animator shared by setSelection and getBorderImageViewAnimator. Each new transition
     * replaces it, after ending any run still in progress.
     */
    ValueAnimator animator;

    static{
        //Convert 3dp to px
        SELECT_BORDER_WIDTH = (int)(3 * (LibManager.getInstance().getContext().getResources().getDisplayMetrics().density) + 0.5);
    }

    public BorderImageView(Context context) {
        super(context);
    }
    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public BorderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be set to true before any selection call has an effect. reset sets it back to false.
     */
    public void setCanSelected(boolean canSelected) {
        this.canSelected = canSelected;
    }

    public boolean canSelected() {
        return canSelected;
    }

    /**
     * Clears the border drawing state and the status without touching layout params, mMargin or
     * the animator, so any shrink already applied to the layout stays as it is.
     */
    public void reset() {
        color = 0;
        borderwidth = 0;
        canSelected = false;
        mStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;
    }

    /*
    * params: status: 目标状态
    * params: isAnimation: 是不是开启动画
    * param: nStartWidthSelect：选中倩影的长宽，免得再布局中再去算
    * return: 无
    *
    * */
    public void setSelection(BORDER_IMAGE_STATUS status, boolean isAnimation, final int nStartWidthSelect) {
        // Only two transitions do anything: NONE_SELECTED to PAGE_SELECTED or OTHER_PAGE_SELECTED,
        // and either of those back to NONE_SELECTED. Any other change of status only updates mStatus
        // and redraws. nStartWidthSelect is the full unshrunk side length in pixels, and both
        // width and height are derived from it.
        synchronized (this) {
            Logger.d(TAG, "initStatus:" + status + " is animation:" + String.valueOf(isAnimation));
            // Both early returns leave color, borderwidth, mMargin and layout unchanged, and skip
            // invalidate.
            if (canSelected == false) {
                return;
            }
            if (mStatus == status) {
                return;
            }
            // Make sure that the animator has ended before starting another.
            while (animator != null && animator.isRunning()){
                // end() runs the old animator's onAnimationEnd listener at once. This snaps its
                // layout to the final margins and size and, for a deselect, resets mMargin to 0,
                // before this call reads mMargin.
                animator.end();
                Logger.d(TAG, "animator not finished");
            }
            // Select branch, entered only from NONE_SELECTED.
            if (
                    (status == BORDER_IMAGE_STATUS.PAGE_SELECTED && mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)
                            || (status == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED && mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();

                // With a zero side length there is no size to shrink from. The status is recorded,
                // but color and borderwidth stay as they were and no redraw is requested.
                if (nStartWidthSelect == 0 || nStartWidthSelect == 0) {
                    mStatus = status;
                    return;
                }
                // V2 mode leaves the layout as it is and relies on onDraw to show the selection,
                // so only the border state and status change.
                if (LibManager.getInstance().isSelectPhotoV2Mode()){
                    // make quick change when is V2 theme
                    this.color = SELECT_COLOR;
                    this.borderwidth = SELECT_BORDER_WIDTH;
                    mStatus = status;
                    invalidate();
                    return;
                }
                else {
                    // Set before the animator starts, so the end and cancel listeners, which read
                    // mMargin, land on the full 10.
                    mMargin = 10;
                    if (isAnimation) {
                        color = SELECT_COLOR;
                        borderwidth = SELECT_BORDER_WIDTH;
                        // Animates the margin value from 0 to 10 over 300 ms. Each step sets all
                        // four margins to dipToPixels(v) and shrinks width and height by twice
                        // that, which keeps the outer box at nStartWidthSelect. Example: if
                        // dipToPixels(10) is 30 and nStartWidthSelect is 300, the view ends at 240
                        // by 240 with 30 on each side.
                        animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int animatedValue = (int) animation.getAnimatedValue();
                                RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                                cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue));
                                cur.width = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                                cur.height = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                                // Re-applying the params requests a new layout pass for this step.
                                setLayoutParams(cur);
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // End and cancel both snap to the final state computed from
                                // mMargin, so a run cut short by end() or cancel() still leaves
                                // the view fully shrunk.
                                RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                                cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin));
                                cur.width = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                                cur.height = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                                setLayoutParams(cur);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                                cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                        CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin));
                                cur.width = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                                cur.height = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                                setLayoutParams(cur);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animator.start();
                    } else {
                        // Without animation, the final shrunk size and margins are applied in one
                        // step. Only the layout changes on this path.
                        RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                        cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin));
                        cur.width = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                        cur.height = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                        setLayoutParams(cur);
                    }
                }
            }
            else if (status == BORDER_IMAGE_STATUS.NONE_SELECTED && (mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED || mStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)) {
                // Deselect branch, entered only from one of the two selected states. The border
                // state is cleared in both modes.
                color = 0;
                borderwidth = 0;
                // In V2 mode no layout was changed on selection, so a redraw is enough.
                if (LibManager.getInstance().isSelectPhotoV2Mode()){
                    // make quick change when is V2 theme
                    mStatus = status;
                    invalidate();
                    return;
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                // The shrunk size implied by the current mMargin, which is the starting point for
                // growing back. With mMargin 10, dipToPixels(10) = 30 and nStartWidthSelect 300,
                // this is 240 for both sides.
                final int nStartWidthDeSelect = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                final int nStartHeightDeSelect = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                if (isAnimation) {
                    // Runs the select animation in reverse. Each step adds 2 * dipToPixels(v) to
                    // the size and sets the margins to dipToPixels(10) - dipToPixels(v). With the
                    // numbers above, the view goes from 240 with 30 margins to 300 with 0.
                    animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animatedValue = (int) animation.getAnimatedValue();
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)BorderImageView.this.getLayoutParams();
                            cur.width = nStartWidthDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                            cur.height = nStartHeightDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                            cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue));
                            setLayoutParams(cur);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                            // The final size is the shrunk size plus twice the current margin,
                            // which is nStartWidthSelect while mMargin is still 10. mMargin is
                            // cleared only after it has been used here.
                            cur.width = nStartWidthDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.height = nStartHeightDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.setMargins(0, 0, 0, 0);
                            setLayoutParams(cur);
                            mMargin = 0;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                            cur.width = nStartWidthDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.height = nStartHeightDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.setMargins(0, 0, 0, 0);
                            setLayoutParams(cur);
                            mMargin = 0;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animator.start();
                } else {
                    // Immediate deselect: the same final size and zero margins as at the end of
                    // the animation.
                    RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                    cur.width = nStartWidthDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                    cur.height = nStartHeightDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                    cur.setMargins(0, 0, 0, 0);
                    setLayoutParams(cur);
                    mMargin = 0;
                }
            }

            // Reached by the animated paths, by the immediate layout paths and by any change not
            // matched above, such as PAGE_SELECTED to OTHER_PAGE_SELECTED. The status updates here
            // even while an animation started above is still running.
            mStatus = status;
            invalidate();
        }
    }


    /*
    * params: status: 目标状态
    * params: nStartWidthSelect：选中倩影的长宽，免得再布局中再去算
    * return: 边框动画（未启动），无需变化时返回null
    *
    * 功能：创建选中／取消选中时改变margin与大小的动画
    *
    * */
    public Animator getBorderImageViewAnimator(BORDER_IMAGE_STATUS status, final int nStartWidthSelect) {
        // Uses the same checks and layout math as setSelection, but builds the animator without
        // starting it. Status, color and borderwidth change at once, while margins and size change
        // only when the caller starts the returned animator. Returns null when there is nothing to
        // animate.
        synchronized (this) {

            if (canSelected == false) {
                return null;
            }
            if (mStatus == status) {
                return null;
            }

            // As in setSelection, end() applies any old run's final layout before the current
            // mMargin is read.
            while (animator != null && animator.isRunning()){
                animator.end();
                Logger.d(TAG, "animator not finished");
            }
            // Kept to tell whether this call built a new animator. The branches below either
            // replace animator or leave it as it is, and the return compares the two.
            ValueAnimator previous = animator;

            // Outside V2 mode the layout is animated. In V2 mode only the border state changes and
            // no animator is made.
            if (!LibManager.getInstance().isSelectPhotoV2Mode()){
                if (
                        (status == BORDER_IMAGE_STATUS.PAGE_SELECTED && mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)
                                || (status == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED && mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)) {

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();

                    // Normal first selected page.
                    if (nStartWidthSelect == 0 || nStartWidthSelect == 0) {
                        // Zero side length: the status is recorded, no animator is built, and the
                        // method returns before invalidate.
                        mStatus = status;
                        return null;
                    }
                    // Set ahead of the run because the end and cancel listeners size the view from
                    // mMargin. The run uses the same 0 to 10 steps as setSelection.
                    mMargin = 10;
                    color = SELECT_COLOR;
                    borderwidth = SELECT_BORDER_WIDTH;
                    animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animatedValue = (int) animation.getAnimatedValue();
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                            cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue));
                            cur.width = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                            cur.height = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                            setLayoutParams(cur);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                            cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin));
                            cur.width = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.height = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            setLayoutParams(cur);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                            cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin));
                            cur.width = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.height = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            setLayoutParams(cur);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else if (status == BORDER_IMAGE_STATUS.NONE_SELECTED && (mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED || mStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)) {
                    // Unselect the photo.
                    color = 0;
                    borderwidth = 0;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    // Starting size for growing back, taken from the current mMargin as in
                    // setSelection.
                    final int nStartWidthDeSelect = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                    final int nStartHeightDeSelect = nStartWidthSelect - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                    // Reverse run as in setSelection: the size grows by 2 * dipToPixels(v) while
                    // the margins fall from dipToPixels(10) to 0.
                    animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animatedValue = (int) animation.getAnimatedValue();
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)BorderImageView.this.getLayoutParams();
                            cur.width = nStartWidthDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                            cur.height = nStartHeightDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue) * 2;
                            cur.setMargins(CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue),
                                    CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 10) - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), animatedValue));
                            setLayoutParams(cur);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                            // mMargin is read for the final size before it is reset to 0.
                            cur.width = nStartWidthDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.height = nStartHeightDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.setMargins(0, 0, 0, 0);
                            setLayoutParams(cur);
                            mMargin = 0;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            RelativeLayout.LayoutParams cur = (RelativeLayout.LayoutParams)getLayoutParams();
                            cur.width = nStartWidthDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.height = nStartHeightDeSelect + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), mMargin) * 2;
                            cur.setMargins(0, 0, 0, 0);
                            setLayoutParams(cur);
                            mMargin = 0;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            } else if (status == BORDER_IMAGE_STATUS.PAGE_SELECTED || status == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                // V2 mode: both selected states get the highlight, though onDraw draws it only for
                // PAGE_SELECTED.
                color = SELECT_COLOR;
                borderwidth = SELECT_BORDER_WIDTH;
            } else if (status == BORDER_IMAGE_STATUS.NONE_SELECTED) {
                color = 0;
                borderwidth = 0;
            }

            // Any pair not matched above, such as PAGE_SELECTED to OTHER_PAGE_SELECTED outside V2
            // mode, only updates the status here.
            mStatus = status;
            invalidate();
            // Returns the animator only when this call created it. For example, a PAGE_SELECTED to
            // OTHER_PAGE_SELECTED change leaves animator equal to previous and gives null.
            return animator != previous ? animator : null;
        }
    }

    public BORDER_IMAGE_STATUS getSelectedStatus(){
        return mStatus;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the tint and border sit over it. Outside V2 mode, and for
        // any status other than PAGE_SELECTED, nothing more is drawn.
        super.onDraw(canvas);
        // draw the border only in V2
        if(LibManager.getInstance().isSelectPhotoV2Mode() && mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED){
            // The rectangle is inset by half the stroke width on each side because a stroke is
            // centred on its path. With clip bounds 0..300 and borderwidth 6, the rect is 3..297
            // and the stroke covers 0..300 exactly.
            canvas.getClipBounds(rec);
            RectF rect = new RectF();
            rect.bottom = rec.bottom - borderwidth / 2f;
            rect.right = rec.right - borderwidth / 2f;
            rect.top = rec.top + borderwidth / 2f;
            rect.left = rec.left + borderwidth / 2f;
            // translucent fill
            paint.setColor(color);
            // setAlpha must follow setColor, since setColor also replaces the alpha. An alpha of
            // 30 out of 255 gives a faint tint of the highlight.
            paint.setAlpha(30);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);

            paint.setAlpha(0xFF);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is stroked over the same rect at borderwidth, after the fill, so it is
            // drawn on top of the tint.
            paint.setStrokeWidth(borderwidth);
            canvas.drawRect(rect, paint);
            // The shared Paint is reset after each use, with anti-aliasing restored. The next draw
            // sets colour, alpha and style again before drawing.
            paint.reset();
            paint.setAntiAlias(true);
        }

    }


}

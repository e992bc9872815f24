/*
 * Drives a draggable slider thumb for a photo list. A vertical drag moves the view by rewriting
 * its RelativeLayout top margin within the frame height set by setmRecyclerViewFrameHeight, and
 * each accepted top is reported to the delegate. Touch down recolours the thumb, slides it fully
 * in and shows the title views and the MyTrackingView passed to setPhotoTitle; touch up reverses
 * this, leaving the thumb shifted by ration times its width. The touch path and the show/hide
 * methods share the flags hidden, expanded, bShow and ration, and these decide which animation
 * runs. setPhotoTitle must be called before any touch or showSliderBarAnimation, because both
 * reach the tracking view without a null check.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;

public class MyImageView extends View {
	private TextView mPhotoTitle;
	private RelativeLayout mPhotoTitleContainer;
	private MyTrackingView mHandlerContainer;
	private int lastY;

	/**
	 * Optional: it can block touches through EnableImageView, and it receives every new top
	 * margin.
	 */
	public IMyImageViewDelegate delegate;
	public boolean mScrollState = false;
	/**
	 * Bounds the drag: the top margin must stay between 0 and this value minus the view's own
	 * height.
	 */
	int mRecyclerViewFrameHeight = 0;
	int mRecyclerViewFrameWidth = 0;

  Paint p = new Paint();
  /**
   * While true, onDraw skips the half-oval.
   */
  boolean expanded = false;
  /**
   * Set once showSliderBarAnimation has run, so it does not run again until hide or
   * hideSliderBarAnimation clears it.
   */
  Boolean bShow = false;
  Rect boundRect = new Rect();

  boolean hidden = true; // this keeps track of current state

  RectF rectF;
  boolean held;

  /**
   * Fraction of the view's own width it is shifted when slid out: 1 shifts it by its full width,
   * 0.65 by 65%.
   */
  float ration = 1;
  Context context;
  Integer mode = 0;

  public MyImageView(Context context) {
    this(context, null);
  }

  public MyImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
	  this.context = context;
    p.setFlags(Paint.ANTI_ALIAS_FLAG);
    mode = 0;
  }
 
  @Override
  public void setBackgroundColor(int color) {
    super.setBackgroundColor(color);
    // Keeps the paint in step with the background, so the drawn half-oval matches the thumb
    // colour.
    p.setColor(color);
  }

  /**
   * Sets expanded, so onDraw stops drawing the half-oval, and swaps rectF for a zero-width rect on
   * the right edge.
   */
  public void collapseHandle() {
    invalidate();
    expanded = true;
    rectF = new RectF(new Rect(getRight(), getTop(), getRight(), getBottom()));
	  invalidate();
  }

  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    invalidate();
  }

  public void expandHandle() {
    expanded = false;
	  rectF = makeRect();
    invalidate();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

      // mode is only ever set to 0 in this class. Each layout, including those caused by
      // setLayoutParamsWithTop, therefore rebuilds rectF for the new position.
      if (mode == 0) {
          rectF = makeRect();
      }
      invalidate();
  }

	/**
	 * Oval in local coordinates, from 4dp left of the view's edge to 6dp right of it. Vertically
	 * it runs from getTop() minus the top margin to getBottom() minus the margin, which is 0 to
	 * the view height when the top equals the margin. Requires RelativeLayout.LayoutParams.
	 */
	private RectF makeRect(){
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)this.getLayoutParams();
		return new RectF(new Rect(0 -CommonUtils.dipToPixels(LibManager.getInstance().getContext(),4),
				getTop() - para.topMargin,
				CommonUtils.dipToPixels(LibManager.getInstance().getContext(),6), getBottom() - para.topMargin));
	}
 
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (!expanded) {
      //make sure the parent can't draw this area
      canvas.getClipBounds(boundRect);
      // Widens the clip by 80dp on each side and replaces the clip region, so the arc can paint
      // past the left edge. The arc starts at 90 degrees and sweeps 180, which draws the left half
      // of the oval.
      boundRect.inset(-CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 80), 0);
      canvas.clipRect(boundRect, Region.Op.REPLACE);
      canvas.drawArc(rectF, 90, 180, false, p);
    }
  }

	public void setmRecyclerViewFrameHeight(int height, int width) {
		this.mRecyclerViewFrameHeight = height;
		this.mRecyclerViewFrameWidth = width;
	}

	public void setPhotoTitle(TextView photoTitle,
	                          RelativeLayout photoTitleContainer,
	                          MyTrackingView handlerContainer) {
		this.mPhotoTitle = photoTitle;
		this.mPhotoTitleContainer = photoTitleContainer;
		this.mHandlerContainer   = handlerContainer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (delegate != null) {
			if (!delegate.EnableImageView()) {
				return true;
			}
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen Y is used because the view itself moves during the drag.
				lastY = (int) event.getRawY();
				if (mPhotoTitle != null) {
					if (TextUtils.isEmpty(mPhotoTitle.getText())) {
						if (delegate != null) {
							// lastY was just set from this same event, so dy is 0 and the delegate
							// gets the current top.
							int dy = (int) event.getRawY() - lastY;
							int top = getTop() + dy;
							delegate.IMyImageViewScrollPosition(top);
						}
					}
					ShowOrHideComponents(true); // Show the slide bar components
				}
				onDown();
				break;
			case MotionEvent.ACTION_UP:
				mScrollState = false;
				onUp();
				break;

			case MotionEvent.ACTION_MOVE:
				// Example: with top 100, lastY 500 and raw Y 520, top becomes 120. With frame
				// height 800 and view height 60, any top from 0 to 740 is accepted.
				int dy = (int) event.getRawY() - lastY;
				int top = getTop() + dy;
				// lastY is updated before the bounds check, so movement rejected at an edge is
				// dropped rather than carried into the next move.
				lastY = (int) event.getRawY();
				if (top < 0 || top > mRecyclerViewFrameHeight - getHeight()) {
					return true;
				}
				if (!mScrollState) {
					mScrollState = true;
				}
				// Moving through the top margin causes a new layout, and onLayout then rebuilds
				// rectF.
				setLayoutParamsWithTop(top);
				invalidate();
				if (delegate != null) {
					delegate.IMyImageViewScrollPosition(top);
				}
				break;

		}
		// Always returns true so this view keeps receiving the rest of the gesture.
		return true;
	}


	/**
	 * Acts only when not already hidden. It slides the view to ration times its own width over
	 * 150ms, and expandHandle restores the half-oval after a third of that, 50ms.
	 */
	void fadeOut( ) {
		if (!hidden) {
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, getHideRatio(), Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

			// so the view doesn't jump back to its original state
			anim.setDuration(150);
			anim.setFillAfter(true);
			hidden = true;
			startAnimation(anim);
			postDelayed(new Runnable() {
				@Override
				public void run() { expandHandle(); };
			}, (anim.getDuration() / 3));
		}
	}

	/**
	 * Runs unconditionally and jumps in 1ms from 65% of the parent width to a full own-width
	 * shift. The delay 1/3 is 0 in long division, so expandHandle is posted with no delay.
	 */
	void hideOut( ) {
    clearAnimation();
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.65f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

		// so the view doesn't jump back to its original state
    anim.setDuration(1);
		anim.setFillAfter(true);
		hidden = true;
		startAnimation(anim);
		this.invalidate();
		postDelayed(new Runnable() {
			@Override
			public void run() { expandHandle(); };
		}, (anim.getDuration() / 3));
	}

	private float getHideRatio() {
		return ration;
	}

	/**
	 * Slides back from the ration offset over 150ms and calls collapseHandle at once, so no
	 * half-oval is drawn while the thumb is shown.
	 */
	void fadeIn( ) {
		if (hidden) {
			hidden = false;
			TranslateAnimation anim = new TranslateAnimation( Animation.RELATIVE_TO_SELF, getHideRatio(), Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			anim.setDuration(150);
			anim.setFillAfter(true);
			startAnimation(anim);
			collapseHandle();

		}
	}

	void hide( ) {
		// Acts only after showSliderBarAnimation has set ration to 0.65.
		if (ration == 0.65f) {
			bShow = false;
			ration = 1;
			hideOut();
		}
	}

  protected void onDown() {
    held = true;
    setBackgroundColor(getResources().getColor(ResourceIds.ColorRes.clr_text_discount));
    fadeIn();
	  mHandlerContainer.show();
	  mHandlerContainer.fadeIn();
  }

  protected void onUp() {
    held = false;
    setBackgroundColor(getResources().getColor(ResourceIds.ColorRes.clrTurquoise));
    fadeOut();
	  mHandlerContainer.fadeOut();
	  ShowOrHideComponents(false);
    invalidate();
  }

	/**
	 * Plays show and return in one call using 30ms animations. Because hidden is cleared by the
	 * slide-in, the slide-out replaces it at once. The thumb ends turquoise and shifted by 65% of
	 * its width, and the half-oval returns after 30ms. The tracking view is armed by show and goes
	 * through the same in and out steps.
	 */
	public void showSliderBarAnimation(){

	  	if(bShow == false){
			ration =0.65f;

			held = true;
			setBackgroundColor(getResources().getColor(ResourceIds.ColorRes.clr_text_discount));
			if (hidden) {
				clearAnimation();
				hidden = false;
				TranslateAnimation anim = new TranslateAnimation( Animation.RELATIVE_TO_SELF, getHideRatio(), Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
				anim.setDuration(30);
				anim.setFillAfter(true);
				startAnimation(anim);
				collapseHandle();
			}
			mHandlerContainer.show();
			mHandlerContainer.fadeIn();

			held = false;
			setBackgroundColor(getResources().getColor(ResourceIds.ColorRes.clrTurquoise));
			if (!hidden) {
				TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, getHideRatio(),
						Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

				anim.setDuration(30);
				anim.setFillAfter(true);
				hidden = true;
				startAnimation(anim);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						expandHandle();
					}
				}, (anim.getDuration()));
			}
			mHandlerContainer.fadeOut();
			ShowOrHideComponents(false);
			invalidate();
			bShow = true;
		}
	}

	/**
	 * Runs unconditionally: it resets bShow and ration, hides the linked views and snaps the thumb
	 * aside in 1ms. A runnable posted with 0 delay then rebuilds rectF and makes the view
	 * invisible; expanded stays true, so no half-oval is drawn.
	 */
	public void hideSliderBarAnimation(){
		ShowOrHideComponents(false);
		bShow = false;
		ration =1;
		clearAnimation();
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.65f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_PARENT, 0
				, Animation.RELATIVE_TO_PARENT, 0);

		// so the view doesn't jump back to its original state
		anim.setDuration(1);
		anim.setFillAfter(true);
		hidden = true;
		expanded = true;
		invalidate();
		startAnimation(anim);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				expanded = true;
				rectF = makeRect();
				setVisibility(View.INVISIBLE);
			};
		}, (anim.getDuration() / 3));
		mHandlerContainer.hide();
	}

  public void setLayoutParamsWithTop(int top) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
      params.topMargin = top;
      setLayoutParams(params);

  }

	/**
	 * INVISIBLE keeps the views' layout space; a view that was never supplied is skipped.
	 */
	private void ShowOrHideComponents(boolean bShow){
		if (bShow) {
			if (mPhotoTitleContainer != null) {
				mPhotoTitleContainer.setVisibility(View.VISIBLE);
			}
			if (mPhotoTitle != null) {
				mPhotoTitle.setVisibility(View.VISIBLE);
			}
			if (mHandlerContainer != null) {
				mHandlerContainer.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (mPhotoTitleContainer != null) {
				mPhotoTitleContainer.setVisibility(View.INVISIBLE);
			}
			if (mPhotoTitle != null) {
				mPhotoTitle.setVisibility(View.INVISIBLE);
			}
			if (mHandlerContainer != null) {
				mHandlerContainer.setVisibility(View.INVISIBLE);
			}
		}
	}



  /**
   * Lets the host allow or block dragging and follow the thumb's top margin.
   */
  public interface IMyImageViewDelegate {
	boolean  EnableImageView();
	void  IMyImageViewScrollPosition(int top) ;
  }
 }

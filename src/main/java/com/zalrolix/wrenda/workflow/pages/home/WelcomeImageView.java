/*
 * A RelativeLayout that adds an index and two time fields with no behavior of its own. Both
 * constructors, including the two-argument one used for XML inflation, start them at 1, 0 and 0.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WelcomeImageView extends RelativeLayout {

  private static final String TAG = WelcomeImageView.class.getSimpleName();
  private int currentIndex;
  private long startTime;
  private long lastTime;

  public WelcomeImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.currentIndex = 1;
    this.startTime = 0L;
    this.lastTime = 0L;

  }

  public WelcomeImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.currentIndex = 1;
    this.startTime = 0L;
    this.lastTime = 0L;
  }

}

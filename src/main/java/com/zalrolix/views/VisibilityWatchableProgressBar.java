/*
 * A ProgressBar that forwards each visibility change it receives to one optional listener, after
 * the framework's own handling has run.
 */
package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class VisibilityWatchableProgressBar extends ProgressBar {

	public VisibilityWatchableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityWatchableProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    public interface VisibilityChangeListener {
    	void onVisibilityChanged(View changedView, int visibility); 
    }
    
    private VisibilityChangeListener visibilityListener;
    
	/**
	 * Calling super first keeps the normal ProgressBar behaviour; the listener is only called when
	 * one has been set.
	 */
	@Override
    protected void onVisibilityChanged(View changedView, int visibility) {
	    super.onVisibilityChanged(changedView, visibility);
	    if (null != visibilityListener) {
	    	visibilityListener.onVisibilityChanged(changedView, visibility);
	    }
    }
	
    public void setVisibilityChangeListener(VisibilityChangeListener listener) {
    	visibilityListener = listener;
    }
    
}

/*
 * FrameLayout that reports each size change to one optional observer, so another object can react
 * to the new and previous width and height.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DeskRootView extends FrameLayout {

	public interface SizeChangedObserver {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	private SizeChangedObserver sizeChangedObserver;

	public DeskRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The observer runs before the default handling; passing null to the setter stops the
		// reports.
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h, oldw, oldh);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
		this.sizeChangedObserver = sizeChangedObserver;
	}
}

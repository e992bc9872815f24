/*
 * Horizontal scroll view that reports each scroll change to one registered listener, so another
 * view can follow its position.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SyncHorizontalScrollView extends HorizontalScrollView {
	private OnScrollViewListener listener = null;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener gets the new (l, t) and previous (oldl, oldt) offsets before the superclass
		// handles the change. Only one listener is kept, and a later set replaces it.
		if (listener != null) {
			listener.onScrollChanged(this, l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public interface OnScrollViewListener {
		void onScrollChanged(SyncHorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
	}
}

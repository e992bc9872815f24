/*
 * Relative layout that reports each size change to one optional observer, which can be set or
 * replaced at any time.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SelectPhotoRootView extends RelativeLayout {
    private RootSizeChangedObserver mSizeChangedObserver;

    public interface RootSizeChangedObserver {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public SelectPhotoRootView(Context context) {
        super(context);
    }

    public SelectPhotoRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The observer runs before the superclass handles the change, so it sees the new and old
        // sizes first.
        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSizeChangedObserver(RootSizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

}

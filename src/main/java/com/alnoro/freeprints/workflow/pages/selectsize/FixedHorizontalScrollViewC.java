/*
 * A subclass that only adds the two attribute-set constructors, so it behaves exactly like
 * FixedHorizontalScrollView and can be declared in layouts.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;

public class FixedHorizontalScrollViewC extends FixedHorizontalScrollView {
    public FixedHorizontalScrollViewC(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FixedHorizontalScrollViewC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

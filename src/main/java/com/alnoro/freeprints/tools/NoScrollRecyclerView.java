/*
 * A RecyclerView whose own onTouchEvent declines every touch event, so dragging on it does not
 * scroll the list; both constructors only forward to RecyclerView.
 */
package com.alnoro.freeprints.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class NoScrollRecyclerView extends RecyclerView{
    public NoScrollRecyclerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public NoScrollRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    // Ignores all touch events so the list itself never scrolls
    @Override
    public boolean onTouchEvent(MotionEvent evt){
        return false;
    }
}

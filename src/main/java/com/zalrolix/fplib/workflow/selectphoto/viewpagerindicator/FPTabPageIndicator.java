/*
 * Reports when a tab strip has stopped scrolling after the finger is lifted. Each scroll change
 * restarts a 100 ms Timer. When the timer fires, it checks the last event that onTouchEvent
 * stored. If that event was ACTION_UP, it clears it and calls the listener with the new offset;
 * otherwise it schedules another check. The listener therefore runs on the Timer's background
 * thread, not the UI thread. The class also maps between item indexes and pixel offsets by adding
 * up image widths, and labels tab children with content descriptions after data changes.
 */
package com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.viewpagerindicator.IconTitlePageIndicator;
import com.viewpagerindicator.IcsLinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class FPTabPageIndicator extends IconTitlePageIndicator {


    /**
     * Notified once scrolling has come to an end after the user lifted the finger.
     */
    public interface OnTabPageEndScrollListener {
        public void onEndScroll(FPTabPageIndicator indicator, int scrollX);
    }

    private OnTabPageEndScrollListener mOnEndScrollListener;
    /**
     * Last touch event seen by onTouchEvent. The timer task reads it and sets it back to null once
     * it has reported an ACTION_UP, so one lift gives one callback.
     */
    private MotionEvent event;
    private Timer ntimer=new Timer();
    public FPTabPageIndicator(Context context) {
        super(context);
    }

    public FPTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEndScrollListener(OnTabPageEndScrollListener listener) {
        mOnEndScrollListener = listener;
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Runs on every scroll step. Each call cancels the pending check, so the callback waits
        // until the finger is up and a 100 ms check finds that state.
        checkAgain(l,oldl);
        super.onScrollChanged(l, t, oldl, oldt);      
    }

    /**
     * Left pixel edge of an item, found by adding the widths of all earlier items. With widths 50
     * and 60, position 2 gives 110 and position 0 gives 0.
     */
    public int getCurrentLeftPos(int position){
    	int result=0;
    	for( int i=0;i<position;i++){
    		result+=getImageViewWidth(i);
    	}
    	return result;
    }
    
    /**
     * Returns the first index whose running right edge passes l. With widths 50 and 60, l=70 gives
     * 1, because 50 is not greater than 70 but 110 is. An offset past the last edge returns 0.
     */
    public int getIndexByPosition(int l){
    	int result=0;
    	for( int i=0;i<getChildCount();i++){
    		result+=getImageViewWidth(i);
    		if(result>l){
    			return i;
    		}
    	}
    	return 0;
    }
	public void checkAgain(final int l,final int oldl) {
		try {

			if (ntimer != null) {   
				// A cancelled Timer cannot schedule again, so it is dropped and a fresh one is
				// made below.
				ntimer.cancel();
				ntimer.purge();
				ntimer = null;
			}

			if (ntimer == null) {
				ntimer = new Timer();
			}
			ntimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (event != null&&event.getAction()==MotionEvent.ACTION_UP) { 
						event = null;
						if (mOnEndScrollListener != null) {
							mOnEndScrollListener.onEndScroll(FPTabPageIndicator.this, l);
						}
					} else {
						// While the finger is still down, the check repeats every 100 ms with the
						// same offsets. An offset of 0 stops this polling without notifying the
						// listener.
						if(l!=0){
						checkAgain(l,oldl);}
					}
				}
			}, 100);
		} catch (Exception e) {
		}

	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Stored before the superclass handles the event, so the next timer check sees the newest
    	// action.
    	event=ev;
 		Logger.debug("test", "event = "+ev.getAction());
        if((ev.getAction()==MotionEvent.ACTION_UP)){
        	Logger.debug("test", "up");
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Within each IcsLinearLayout child, items are labelled PhotoSource_0, PhotoSource_1 and
        // so on by their index in that layout. This has to run after super.notifyDataSetChanged()
        // has rebuilt the children.
        for (int i = 0; i< getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof IcsLinearLayout) {
                for (int j=0; j<(((IcsLinearLayout) view).getChildCount()); j++) {
                    ((IcsLinearLayout) view).getChildAt(j).setContentDescription("PhotoSource_" + j);
                }
            }
        }
    }
}

/*
 * Reports when horizontal scrolling has come to rest. Each scroll change restarts a short timer,
 * and onEndScroll fires only once the last recorded touch event is an up or a cancel. Each touch
 * event is recorded as it arrives, each finger lift also calls onClick, and the timer is cancelled
 * when the view leaves the window.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class FixedHorizontalScrollView extends HorizontalScrollView {
    protected OnEndScrollListener scrollListener;
    protected Timer scrollTimer = new Timer();
    /**
     * Read from the timer thread; it stays null until the first touch, so a scroll before any
     * touch is reported at the first timer tick.
     */
    protected MotionEvent lastEvent;

    public FixedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int x, int y, int old_x, int old_y) {
        // Scroll changes at x = 100, 140 and 150 less than 100 ms apart, with the finger already
        // lifted, produce a single onEndScroll with 150 about 100 ms after the last change.
        checkAgain(x, old_x);
        super.onScrollChanged(x, y, old_x, old_y);
    }

    public interface OnEndScrollListener {
        void onEndScroll(FixedHorizontalScrollView view, int x);
        void onClick();
    }

    public void setOnEndScrollListener(OnEndScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Each scroll change cancels the pending check and starts a new 100 ms timer. While a touch
     * is still in progress, the check reschedules itself. The callback runs on the timer thread
     * and passes a null view.
     */
    public void checkAgain(final int x, final int old_x) {
        closeTimer();

        try {
            scrollTimer = new Timer();
            scrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(lastEvent==null || lastEvent.getAction() == MotionEvent.ACTION_UP
                            || lastEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        if(scrollListener!=null) {
                            scrollListener.onEndScroll(null, x);
                            // Cancelling from inside the task ends this one-shot timer's thread,
                            // and closeTimer also clears the field.
                            closeTimer();
                        }
                    } else {
                        try {
                            checkAgain(x, old_x);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
            }, 100);
        } catch (Exception e) { e.printStackTrace();
        } catch (OutOfMemoryError e) { e.printStackTrace(); }
    }

    /**
     * Clearing the field in finally means the next checkAgain always starts a fresh Timer, since a
     * cancelled Timer cannot schedule again.
     */
    public void closeTimer() {
        try {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            scrollTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeTimer();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored before the superclass handles the event, so a pending timer task sees the newest
        // action.
        lastEvent = event;

        Logger.d("test", "event = "+event.getAction());

        // onClick fires on every lift, including one that ends a drag, alongside the end-of-scroll
        // callback.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            Logger.d("test", "up");
            if(scrollListener!=null) {
                scrollListener.onClick();
            }
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Turns raw touch events on one view into higher-level gestures and forwards them to every
 * registered GestureListener. onTouch first offers each event to PcuTouchRouter. If the router
 * does not take it, onTouch runs onProcSingleDoubleEvent, which detects taps, double taps and
 * drags and passes raw events on through onEasyTouch. onTouch then handles press timing and fast
 * horizontal swipes itself. Timed gestures go through TouchHandler: message 0 fires a delayed
 * single tap, and a single-pointer down posts message 1 at 600 ms and message 2 at 1000 ms. Later
 * down, move, up or cancel events remove pending messages, and the handler shares downEvent,
 * longPressed and lastSingleTapTime with both methods.
 */
package com.zalrolix.views.pcuview;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * EasyTouchListener监听者，单击、双击、左滑动、右拖动、长按、长按弹起等
 */
public class GestureTouchListener implements View.OnTouchListener
{
	private static final String TAG = GestureTouchListener.class.getSimpleName();

    private boolean moved = false;
    /**
     * Platform double-tap window, used both as the delay before a pending single tap fires and as
     * the upper bound between a first up and the next down.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    private View view;
    private int downRawX;
    private int downRawY;
    private int currentRawX;
    private int currentRawY;

    private boolean dragEnabled = false;
    /**
     * Listeners are notified in insertion order, and the same one can be added twice; clear()
     * empties the list.
     */
    private List<GestureListener> listeners = new ArrayList<>();
    /**
     * Gets the first look at every event in onTouch; when it returns true, no gesture processing
     * happens for that event.
     */
    private PcuTouchRouter pcuTouchHelper = new PcuTouchRouter();

    private long downTime;
    /**
     * View-local x of the latest down, used for the swipe distance at up; downRawX holds screen
     * coordinates instead.
     */
    private int lastDownX;

    public static interface GestureListener
    {
        void onSingleTap(MotionEvent e);
        void onDoubleTap(int x, int y);

        void onLongPress_S(MotionEvent e);
        void onLongPress_L(MotionEvent e);
        void onLongPressUp(MotionEvent e);

        void onPageLeftSwipe();
        void onPageRightSwipe();

        boolean onEasyTouch(View view, MotionEvent ev);
    }

    /**
     * Holds its owner weakly so delayed messages do not keep the listener alive; once the owner is
     * collected, messages are ignored.
     */
    private static class TouchHandler extends Handler
    {
        WeakReference<GestureTouchListener> owner;

        TouchHandler(GestureTouchListener listener)
        {
            owner = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (owner.get()==null)
                return;

            try
            {
                GestureTouchListener listener = owner.get();

                switch (msg.what)
                {
                    // The single tap is dropped when no down was recorded or when one was reported
                    // less than 600 ms ago, e.g. one dispatched at 1000 ms blocks another at 1500
                    // ms.
                    case 0:
                        if (listener.downEvent == null)
                            break;

                        long lastTime = System.currentTimeMillis() - listener.lastSingleTapTime;
                        if (lastTime < 600)
                            break;

                        System.out.println("SingleClicked--->>>");
                        for (GestureListener event : listener.listeners)
                            event.onSingleTap(listener.downEvent);

                        listener.lastSingleTapTime = System.currentTimeMillis();
                        break;
                        
                    case 1:
                        // 短按
                        for (GestureListener event : listener.listeners)
                            event.onLongPress_S(listener.downEvent);
                        // Marks the press so the up path in onProcSingleDoubleEvent reports
                        // onLongPressUp.
                        listener.longPressed = true;

                        // Firing the short press removes the pending 1000 ms message for the same
                        // touch.
                        if (hasMessages(2))
                            removeMessages(2);
                        break;

                    case 2:
                        // 长按
                        for (GestureListener event : listener.listeners)
                            event.onLongPress_L(listener.downEvent);
                        listener.longPressed = true;
                        break;

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private MotionEvent downEvent;
    private MotionEvent previousUpEvent;
    private boolean longPressed;

    /**
     * Tests each axis separately against 30 raw pixels rather than the true distance, so moving 25
     * px right and 25 px down still counts as within slop.
     */
    private boolean isMovedBeyondSlop()
    {
        return (Math.abs(downRawX - currentRawX) > 30 || Math.abs(downRawY - currentRawY) > 30);
    }

    /**
     * The gap from the first up to the second down must be between 40 ms and DOUBLE_TAP_TIMEOUT
     * inclusive, and the two downs must be close in view coordinates; e.g. downs 60 px apart in x
     * and 80 px in y give 3600 + 6400 = 10000, which is not below doubleTapSlop, so the check
     * fails.
     */
    private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown)
    {
        boolean isDoubleTap = false;
        long timeDelta = secondDown.getEventTime() - firstUp.getEventTime();
        if (timeDelta <= DOUBLE_TAP_TIMEOUT && timeDelta >= 40)
        {
            int deltaX = ((int) firstDown.getX()) - (int) secondDown.getX();
            int deltaY = ((int) firstDown.getY()) - (int) secondDown.getY();
            isDoubleTap = (deltaX * deltaX + deltaY * deltaY < doubleTapSlop);
        }
        return isDoubleTap;
    }

    public GestureTouchListener(View view)
    {
        this.view = view;
    }

    public void addListener(GestureListener listener)
    {
        listeners.add(listener);
    }

    public void setPcuView(PCUView pcuView)
    {
        if (pcuTouchHelper != null)
            pcuTouchHelper.setPcuView(pcuView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Casts v to ViewGroup, so the listener has to be attached to a ViewGroup.
        if (pcuTouchHelper.onTouch((ViewGroup) v, event))
            return true;

        // Updated before the switch so isMovedBeyondSlop compares the down position with this
        // event.
        currentRawX = (int) event.getRawX();
        currentRawY = (int) event.getRawY();
        System.out.println("EasyTouchListener - onTouch--->>> count = " + event.getPointerCount());
        
        // 监听双击、单击、拖动、缩放事件
        onProcSingleDoubleEvent(v, event);
        
        // Masking strips the pointer index so that pointer down and up events match their case
        // labels.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
	    switch (action)
	    {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
                // Each extra pointer down also resets the down position and time, so slop and
                // swipe are measured from the latest down.
                view.getParent().requestDisallowInterceptTouchEvent(true);

                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                lastDownX = (int) event.getX();

                downTime = Calendar.getInstance().getTimeInMillis();
                // Timers left from an earlier touch are cleared first; only a first down with a
                // single pointer arms new ones.
                if (touchHandler.hasMessages(1))
                    touchHandler.removeMessages(1);
                if (touchHandler.hasMessages(2))
                    touchHandler.removeMessages(2);

                if (action == MotionEvent.ACTION_DOWN)
                {
                    if (event.getPointerCount() == 1)
                    {
                        touchHandler.sendEmptyMessageDelayed(1, 600);
                        touchHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                }
                break;
	        case MotionEvent.ACTION_SCROLL:
	        	break;

	        case MotionEvent.ACTION_MOVE:
                view.getParent().requestDisallowInterceptTouchEvent(true);
                
	        	// 如果移动超出阈值，则清除longpress检测
		    	if (isMovedBeyondSlop())
		    	{
			    	if (touchHandler.hasMessages(1))
			    		touchHandler.removeMessages(1);
		    		
			    	if (touchHandler.hasMessages(2))
			    	{
				    	touchHandler.removeMessages(2);
				    	return true;
			    	}
		    	}
	            break;

	        case MotionEvent.ACTION_HOVER_MOVE:
	        	break;
	        	
	        case MotionEvent.ACTION_CANCEL:

            	if(event!=null)
            		System.out.println("EasyTouchListener - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());

                // On cancel the parent may intercept again.
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            	break;

	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_UP:

            // 判断是左滑动还是右滑动，
            view.getParent().requestDisallowInterceptTouchEvent(true);

            long useTime = Calendar.getInstance().getTimeInMillis() - downTime;
            // A still touch released within 600 ms removes both press timers so a quick tap is not
            // reported as a press; a touch past slop removes them whatever its length.
            if (!isMovedBeyondSlop())
            {
                if (useTime <= 600)
                {
                    if (touchHandler.hasMessages(1))
                        touchHandler.removeMessages(1);

                    if (touchHandler.hasMessages(2))
                        touchHandler.removeMessages(2);
                }
            }
            else
            {
                if (touchHandler.hasMessages(1))
                    touchHandler.removeMessages(1);

                if (touchHandler.hasMessages(2))
                    touchHandler.removeMessages(2);
            }

            float currenX = event.getX();
            float deltaX = lastDownX - currenX;
            // A swipe needs more than 800 px/s and more than 100 px of horizontal travel; e.g. 150
            // px leftward in 120 ms gives 1250 px/s and calls onPageLeftSwipe, while rightward
            // travel calls onPageRightSwipe.
            if (Math.abs(deltaX / useTime * 1000) > 800.0f)
            {
                if ((currenX - lastDownX) > 100)
                {
                    for (GestureListener listener : listeners)
                        listener.onPageRightSwipe();
                }
                else if ((lastDownX - currenX) > 100)
                {
                    for (GestureListener listener : listeners)
                        listener.onPageLeftSwipe();
                }
            }
            break;

	        case MotionEvent.ACTION_OUTSIDE:
	        	break;
    	}
    	
        // Every path consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    private long downTimeMillis = 0;
    private float downX = 0;
    private float downY = 0;
    private boolean doubleTapPending = false;
    /**
     * Squared pixels, compared in isDoubleTap with dx*dx + dy*dy, so two downs count as close only
     * when they are under 100 px apart.
     */
    private int doubleTapSlop = 10000;
    /**
     * Set by TouchHandler when a single tap is dispatched.
     */
    private long lastSingleTapTime = 0;
    /**
     * True from a down until movement, a second pointer or drag mode; while true, the stored down
     * has not yet been forwarded through onEasyTouch.
     */
    private boolean singleTapPending = false;

    /**
     * Created during field initialisation, so it uses the Looper of the thread that constructs the
     * listener.
     */
    private Handler touchHandler = new TouchHandler(this);
    /**
     * Returns true for every event; callers currently ignore the result.
     */
    public boolean onProcSingleDoubleEvent(View v, MotionEvent event)
    {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

    	if (view != null && view.getParent() != null)
    	{
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
    	}

    	if (action == MotionEvent.ACTION_DOWN)
        {
            // A pending message 0 means the previous tap ended within DOUBLE_TAP_TIMEOUT; removing
            // it cancels that single tap whether or not this down qualifies as a double tap.
            boolean wasDoubleTapEnabled = touchHandler.hasMessages(0); // 是否是二击事件
            if (wasDoubleTapEnabled)
                touchHandler.removeMessages(0);

            doubleTapPending = (downEvent != null &&
                    previousUpEvent != null &&
                    wasDoubleTapEnabled &&
                    isDoubleTap(downEvent, previousUpEvent, event));

            // The previous pooled copy is recycled before it is replaced, since this class owns
            // the copies it obtains.
            if (downEvent != null)
                downEvent.recycle();
            downEvent = MotionEvent.obtain(event);

            singleTapPending = true;
            moved = false;
            longPressed = false;

            downTimeMillis = System.currentTimeMillis();
            downX = event.getX();
            downY = event.getY();

            // In drag mode the down is forwarded at once and tap tracking is turned off.
            if (dragEnabled)
            {
            	dispatchEasyTouch(v, event);
            	singleTapPending = false; // 不监听其他事件
            }
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            boolean click = false;
        	// The copy becomes previousUpEvent for the next double-tap check.
        	MotionEvent getUpEvent = MotionEvent.obtain(event);

            // 10 dp converted to pixels and compared with the view-local distance since the down.
            float slopValue = CommonUtils.dipToPixels(AppConfig.getApplication(), 10.0f);
            if (distance(downX, downY, event.getX(), event.getY()) < slopValue)
            {
                if (doubleTapPending) // 二击事件
                {
                    System.out.println("DoubleClicked--->>>");
                    for (GestureListener listener : listeners)
                    	listener.onDoubleTap((int)downX, (int)downY);
                } 
                else if (System.currentTimeMillis() - downTimeMillis <= 250) // 单击事件
                {
                    Message msg = Message.obtain();
                    msg.what = 0;

                    getUpEvent = MotionEvent.obtain(event);
                    touchHandler.removeMessages(0);
                    // The single tap is posted after DOUBLE_TAP_TIMEOUT so that a second down in
                    // that window can cancel it; taps held longer than 250 ms report neither kind
                    // of tap.
                    touchHandler.sendEmptyMessageDelayed(0, DOUBLE_TAP_TIMEOUT);

                    downTimeMillis = 0; // 屏蔽单击事件，等待二击指令
                }

                // longPressed is set by handler message 1 or 2 during this touch.
                if (longPressed && !moved)
                {
                    // 长按弹起事件
                    for (GestureListener listener : listeners)
                    	listener.onLongPressUp(event);
                }

                if (moved) // 无论有没有超过bounds，只要发生过拖动都要反馈up事件以便允许後续操作
                {
                	// click records that the up was forwarded, so the drag-mode branch below does
                	// not forward it again.
                	click = true;
		            dispatchEasyTouch(v, event);
                    moved = false;
                }

                // 如果没有发生拖动，不影响下次操作
                if (dragEnabled && !click)
                    dispatchEasyTouch(v, event);

            }
            else
            {
            	// An up beyond slop is always forwarded as a raw event.
            	dispatchEasyTouch(v, event);
            }

            if (previousUpEvent != null)
                previousUpEvent.recycle();

            // Tap state is reset so nothing carries into the next touch apart from the stored up.
            previousUpEvent = getUpEvent;
            doubleTapPending = false;
            downTimeMillis = 0;
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            float slopValue = CommonUtils.dipToPixels(AppConfig.getApplication(), 10.0f);
            // The first move past slop forwards the stored down once, so listeners see a down
            // before any moves.
            if (distance(downX, downY, event.getX(), event.getY()) > slopValue)
            {
                if (singleTapPending)
                {
                	dispatchEasyTouch(v, downEvent); // singleTapPending = false 前先抛出down事件
                	singleTapPending = false; // 不触发单击事件
                }

                moved = true;
	            dispatchEasyTouch(v, event);
            }
        }
        else if (action == MotionEvent.ACTION_POINTER_DOWN)
        {
        	// A second pointer ends tap detection, so the stored down and then this pointer down
        	// are forwarded.
        	downTimeMillis = 0;
        	singleTapPending = false; // 屏蔽单击事件
        	
        	// 因为这里屏蔽了单击事件，需要抛出down事件
        	dispatchEasyTouch(v, downEvent);	// 视情况需要判断downEvent是否为null
        	
	        dispatchEasyTouch(v, event);
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
        	// All three pending messages are removed so no tap or press fires after a cancel.
        	if (touchHandler.hasMessages(1))
        		touchHandler.removeMessages(1);

        	if (touchHandler.hasMessages(2))
        		touchHandler.removeMessages(2);

            if (touchHandler.hasMessages(0))
                touchHandler.removeMessages(0);

        	dispatchEasyTouch(v, event);
        }
        else
        {
            // Pointer up and any other action go straight to the listeners.
            dispatchEasyTouch(v, event);
		}
        
        return true;
    }

    private float distance(float x1, float y1, float x2, float y2)
    {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Each listener is called, and the boolean each returns is ignored.
     */
    private void dispatchEasyTouch(View v, MotionEvent event)
    {
        for (GestureListener tl : listeners)
        	tl.onEasyTouch(v, event);
    }

    /**
     * Removes listeners only; messages already posted to touchHandler stay queued.
     */
    public void clear()
    {
    	listeners.clear();
    }

}

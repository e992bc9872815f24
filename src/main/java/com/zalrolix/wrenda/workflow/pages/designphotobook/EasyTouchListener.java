/*
 * Turns raw touch events on one view into single taps, double taps, two long-press stages and
 * horizontal page swipes, reported through EasyTouchCallback. onTouch first runs
 * onProcSingleDoubleEvent, which detects taps and forwards raw events to onEasyTouch, then its own
 * switch, which arms and cancels the long-press timers and tests for a swipe on lift. Deferred
 * reports travel as gestureHandler messages. Both passes share downEvent, the timers and the down
 * positions, so their order matters. Every event is consumed, and the parent is asked not to
 * intercept until a cancel.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;

import java.util.Calendar;

public class EasyTouchListener implements View.OnTouchListener {

    private final static String tag = EasyTouchListener.class.getSimpleName();

    /**
     * System value, used both as the single-tap delay and as the largest allowed gap between a
     * tap's lift and the next down.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    private int tapCount = 0;

    /**
     * Copy of the latest down; it must outlive dispatch, so it is an obtained copy, recycled
     * before replacement.
     */
    private MotionEvent downEvent;

    /**
     * Copy of the last lift that ended within 10 dp of its down; isDoubleTap reads it as the first
     * tap's up.
     */
    private MotionEvent upEvent;

    /**
     * View-local position of the latest down; downX is the start point of the swipe measurement.
     */
    private int downX;
    private int downY;

    /**
     * Screen position of the latest down, which isMoved compares with rawX and rawY of the current
     * event.
     */
    private int downRawX;
    private int downRawY;

    private int rawX;
    private int rawY;

    private boolean secondaryPointerUp = false;

    private Handler handler = new Handler();

    private EasyTouchCallback callback;

    private View targetView;

    private boolean moved = false;

    private boolean clickEnabled = true;
    private boolean swipeEnabled = false;

    /**
     * Time of the latest down in onTouch; deltaTime on lift, measured from it, decides both timer
     * cancelling and swipe speed.
     */
    private long touchStartTime;

    // what: 0 = single tap, 1 = short long-press, 2 = long long-press
    private Handler gestureHandler = new Handler() {
        // Handler() binds to the creating thread's Looper, so the listener must be built on a
        // Looper thread, normally the UI thread, where these messages then run.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    if (downEvent != null) {

                        // Drops a single tap reported less than 600 ms after the previous one;
                        // e.g. one reported at 10000 ms makes a tap firing at 10400 ms silent.
                        if(System.currentTimeMillis() - lastClickTime < 600){
                            return;
                        }

                        System.out.println("SingleClicked--->>>");
                        if (callback != null) {
                            callback.onSingleTap((int) downEvent.getX(),
                                    (int) downEvent.getY());

                        }
                        lastClickTime = System.currentTimeMillis();
                    }
                    break;

                case 1:
                    if (callback != null) {

                        // The 600 ms stage forwards the held down to onEasyTouch, reports the
                        // press, then removes message 2 so the 1000 ms stage does not follow.
                        callback.onEasyTouch(targetView, downEvent);
                        callback.onLongPress_S((int) downEvent.getX(),
                                (int) downEvent.getY());

                        if (hasMessages(2)) {
                            removeMessages(2);
                        }
                    }
                    break;

                case 2:

                    if (callback != null) {

                        callback.onEasyTouch(targetView, downEvent);
                        callback.onLongPress_L((int) downEvent.getX(),
                                (int) downEvent.getY());
                    }
                    break;

                default:
                    break;
            }

        }
    };

    public EasyTouchListener(View view, boolean enableSwipe,
                             EasyTouchCallback _callback) {
        super();

        targetView = view;
        swipeEnabled = enableSwipe;
        callback = _callback;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        // Stored before anything else so isMoved compares against this event.
        rawX = (int) arg1.getRawX();
        rawY = (int) arg1.getRawY();

        System.out.println("EasyTouchListener - onTouch--->>> count = "
                + arg1.getPointerCount());

        // Runs first, so downEvent already holds this down when the long-press messages fire.
        onProcSingleDoubleEvent(arg0, arg1);

        switch (arg1.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {

                // Stops a parent container from taking over the gesture; repeated for up and move
                // below.
                targetView.getParent().requestDisallowInterceptTouchEvent(
                        true);

                secondaryPointerUp = false;

                moved = false;

                downRawX = (int) arg1.getRawX();
                downRawY = (int) arg1.getRawY();

                downX = (int) arg1.getX();
                downY = (int) arg1.getY();

                // Ready for swipe event...
                touchStartTime = Calendar.getInstance().getTimeInMillis();
                tapCount++;

                // remove short long-press...
                if (gestureHandler.hasMessages(1))
                    gestureHandler.removeMessages(1);

                // remove long long-press...
                if (gestureHandler.hasMessages(2))
                    gestureHandler.removeMessages(2);

                // schedule long-press messages
                if ((arg1.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
                        && arg1.getPointerCount() == 1) {
                    // Timers are armed only for a first finger; a second finger's POINTER_DOWN
                    // just cancels them, so two-finger gestures never give a long press.
                    gestureHandler.sendEmptyMessageDelayed(1, 600);

                    gestureHandler.sendEmptyMessageDelayed(2, 1000);
                }

            }

            break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {

                targetView.getParent().requestDisallowInterceptTouchEvent(
                        true);

                secondaryPointerUp = true;
                long curTime = Calendar.getInstance().getTimeInMillis();
                long deltaTime = curTime - touchStartTime;

                // An unmoved lift within 600 ms cancels both timers; a later unmoved lift leaves
                // them, since message 1 has fired by then.
                if (!isMoved()) {

                    // touch up
                    if (deltaTime <= 600) {

                        // remove short long-press timer first
                        if (gestureHandler.hasMessages(1)) {
                            gestureHandler.removeMessages(1);
                        }

                        // remove long long-press timer
                        if (gestureHandler.hasMessages(2)) {
                            gestureHandler.removeMessages(2);
                        }
                    }

                    // fly swipe
                } else {

                    // remove short long-press timer first
                    if (gestureHandler.hasMessages(1)) {
                        gestureHandler.removeMessages(1);
                    }

                    // remove long long-press timer
                    if (gestureHandler.hasMessages(2)) {
                        gestureHandler.removeMessages(2);
                    }
                }

                float x = arg1.getX();
                // Speed in px per second from the last down's x to this event's x (its first
                // pointer). E.g. downX 500, x 300, 200 ms gives 1000 > 800, and 200 > 100 px, so a
                // left swipe. A fast flick shorter than 100 px reports nothing.
                float xSpeed = (downX - x) / deltaTime * 1000.0f;

                if (Math.abs(xSpeed) > 800) {

                    // left swipe
                    if (downX - x > 100) {
                        if (callback != null)
                            callback.onPageLeftSwipe();
                    }

                    // right swipe
                    if (x - downX > 100) {
                        if (callback != null)
                            callback.onPageRightSwipe();
                    }
                }

            }
            break;
            case MotionEvent.ACTION_MOVE:

                targetView.getParent().requestDisallowInterceptTouchEvent(
                        true);

                // Movement past 30 screen pixels cancels both timers; moved stays true until the
                // next down.
                if (isMoved()) {

                    moved = true;

                    if (gestureHandler.hasMessages(1))
                        gestureHandler.removeMessages(1);

                    // remove long long-press...
                    if (gestureHandler.hasMessages(2)) {
                        gestureHandler.removeMessages(2);
                    }

                    // reset flag
                    tapCount = 0;
                }

                break;
            // Only a cancel lets the parent intercept again.
            case MotionEvent.ACTION_CANCEL: {

                if (arg1 != null) {
                    System.out
                            .println("EasyTouchListener - onTouch--->>>ACTION_CANCEL count = "
                                    + arg1.getPointerCount());
                }

                if (targetView.getParent() != null) {
                    targetView.getParent()
                            .requestDisallowInterceptTouchEvent(false);
                }

            }
            break;
        }

        // Consuming every event keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * True when either axis differs by more than 30 px; screen coordinates are unaffected by the
     * view moving under the finger.
     */
    private boolean isMoved() {
        if (Math.abs((downRawX - rawX)) > 30
                || Math.abs(downRawY - rawY) > 30) {
            return true;
        }

        return false;
    }

    /**
     * Builds a new two-pointer event from the first two pointers, stamped with the current uptime,
     * for pointer down, pointer up or move; other actions return null. The action is masked, so
     * pointer index bits are dropped and a pointer down or up refers to index 0. The result comes
     * from MotionEvent.obtain, so the caller owns and recycles it.
     */
    public static MotionEvent generateMutliTouchEvent(MotionEvent evt) {

        int action = evt.getAction() & MotionEvent.ACTION_MASK;

        if (action != MotionEvent.ACTION_POINTER_DOWN
                && action != MotionEvent.ACTION_POINTER_UP
                && action != MotionEvent.ACTION_MOVE) {
            return null;
        }

        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[2];

        try {
            MotionEvent.PointerProperties props0 = new MotionEvent.PointerProperties();
            MotionEvent.PointerProperties props1 = new MotionEvent.PointerProperties();

            pointerProperties[0] = props0;
            pointerProperties[1] = props1;

            evt.getPointerProperties(0, pointerProperties[0]);
            evt.getPointerProperties(1, pointerProperties[1]);

            MotionEvent.PointerCoords p0 = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords p1 = new MotionEvent.PointerCoords();

            pointerCoords[0] = p0;
            pointerCoords[1] = p1;

            evt.getPointerCoords(0, pointerCoords[0]);
            evt.getPointerCoords(1, pointerCoords[1]);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), action, 2, pointerProperties,
                pointerCoords, 0, 0, 1.0f, 1.0f, 0, 0, 0, 0);
    }


    /**
     * onEasyTouch receives raw events for the caller's own handling; its return value is ignored
     * here. The other methods report recognized gestures with view-local integer coordinates.
     */
    public interface EasyTouchCallback {
        boolean onEasyTouch(View view, MotionEvent event);

        void onSingleTap(int x, int y);

        void onDoubleTap(int x, int y);

        void onLongPress_S(int x, int y);

        void onLongPress_L(int x, int y);

        void onPageLeftSwipe();

        void onPageRightSwipe();
    }

    /**
     * Double only if the gap from the first up to the second down lies between 40 ms and
     * DOUBLE_TAP_TIMEOUT and the two downs are under 100 px apart; e.g. up at 1000 and down at
     * 1030 gives 30 < 40, so false.
     */
    private boolean isDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown ){
        final long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > DOUBLE_TAP_TIMEOUT || deltaTime < 40 ) {
            return false;
        }
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return (deltaX * deltaX + deltaY * deltaY < maxTapDistanceSq);
    }

    private float firstDownX = 0;
    private float firstDownY = 0;

    private boolean downPressed = false;
    private boolean doubleTapPending = false;
    private long tapStartTime = 0;

    /**
     * Squared limit in view pixels: 10000 means 100 px.
     */
    private int maxTapDistanceSq = 10000;

    /**
     * True while the latest down has not been forwarded to onEasyTouch; it is sent only once a
     * drag or a second finger starts, so plain taps never reach onEasyTouch as a down.
     */
    private boolean downPending = false;

    /**
     * Always returns true; the intercept requests run only when targetView has a parent.
     */
    public boolean onProcSingleDoubleEvent(View view, MotionEvent event) {

        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (targetView != null && targetView.getParent() != null) {
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    targetView.getParent().requestDisallowInterceptTouchEvent(
                            true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    targetView.getParent().requestDisallowInterceptTouchEvent(
                            false);
                    break;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A pending message 0 means the previous short tap lifted less than
                // DOUBLE_TAP_TIMEOUT ago; removing it cancels that single tap. If isDoubleTap then
                // rejects this down, the earlier tap is not reported at all.
                final boolean hasDown = gestureHandler.hasMessages(0);
                if (hasDown) {
                    gestureHandler.removeMessages(0);
                }

                // 判断是双击
                final boolean isDoubleTap = (downEvent != null && upEvent != null && hasDown && isDoubleTap(downEvent,upEvent, event));

                doubleTapPending = isDoubleTap;

                // The event passed in is reused after dispatch, so a copy is kept and the old copy
                // is recycled first.
                if (downEvent != null) {
                    downEvent.recycle(); //清理上一次的DOWN事件
                }

                // 生成新的DownEvent
                downEvent = MotionEvent.obtain(event);

                downPending = true;


                tapStartTime = System.currentTimeMillis();
                firstDownX = event.getX();
                firstDownY = event.getY();
                downPressed = true;

                Logger.debug(tag, String.format("Action:%s, downPressed:%s" , "down", downPressed));

                break;

            case MotionEvent.ACTION_UP:
                // 判断间距，当手指在屏幕上点击时，可能会出现1到2个像素左右的偏移，这里需要过滤掉
                float distance = distance(firstDownX,firstDownY,event.getX(),event.getY());
                // A lift counts as a tap only within 10 dp of its down, e.g. 20 px at density 2.
                // Otherwise the up is forwarded as the end of a drag.
                if(distance < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10)){
                    MotionEvent mes = MotionEvent.obtain(event);

                    // The double tap is reported at the second tap's down position, then the up is
                    // forwarded.
                    if (doubleTapPending) {// 双击
                        System.out.println("DoubleClicked--->>>");

                        if (callback != null) {
                            callback.onDoubleTap((int) firstDownX,
                                    (int) firstDownY);
                            callback.onEasyTouch(view, event);
                        }
                        Logger.debug(tag, String.format("Action1:%s, downPressed:%s, ", "up", downPressed));

                    } else { // 单击
                        // A press of up to 250 ms defers its report by DOUBLE_TAP_TIMEOUT through
                        // message 0, so a following down can turn it into a double tap; the up is
                        // not forwarded.
                        if ((System.currentTimeMillis() - tapStartTime) <= 250) { // 短按
                            Message m = Message.obtain();
                            m.what = 0;
                            mes = MotionEvent.obtain(event);
                            gestureHandler.removeMessages(0);
                            gestureHandler.sendEmptyMessageDelayed(0, DOUBLE_TAP_TIMEOUT);
                            tapStartTime = 0;
                            downPressed = false;

                            Logger.debug(tag, String.format("Action2:%s, downPressed:%s", "up", downPressed));
                        }
                        else{ // 单击-长按
                            // Held longer without moving: only the up is forwarded, never the
                            // down.
                            Logger.debug(tag, String.format("Action4:%s, downPressed:%s", "up", downPressed));
                            if (callback != null) {
                                callback.onEasyTouch(view, event);
                            }
                        }
                    }
                    if (upEvent != null) {
                        upEvent.recycle(); // 清理上一次的UP事件
                    }

                    // Lifts beyond 10 dp skip this, so isDoubleTap's first up is always a tap
                    // lift.
                    upEvent = mes;

                    doubleTapPending = false;
                    tapStartTime = 0;
                    downPressed = false;
                } else {
                    if (callback != null)
                        callback.onEasyTouch(view, event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float distW = distance(firstDownX,firstDownY,event.getX(),event.getY());
                // Past 10 dp the held down is sent once before the moves, so the callback sees a
                // complete drag; nearer moves are forwarded without it.
                if(distW > CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10)){
                    if (callback != null) {
                        if (downPending ) {
                            callback.onEasyTouch(view, downEvent);
                            downPending = false;
                        }
                        callback.onEasyTouch(view, event);
                    }
                } else {
                    if (callback != null)
                        callback.onEasyTouch(view, event);
                }
                break;

            default:
                // A second finger clears tap state, then forwards the stored first down (again if
                // a drag already sent it) followed by this event.
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    tapStartTime = 0;
                    downPressed = false;
                    downPending = false;

                    if ( callback != null) {
                        callback.onEasyTouch(view, downEvent);
                        callback.onEasyTouch(view, event);
                    }

                } else {

                    // Pointer up and cancel are forwarded unchanged.
                    if (callback != null)
                        callback.onEasyTouch(view, event);
                }
                break;

        }

        return true;
    }

    private float distance(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        return (float) Math.sqrt(dx*dx + dy*dy);
    }
    /**
     * Time of the last reported single tap, read by message 0 for its 600 ms guard.
     */
    private long lastClickTime = 0;
}

/*
 * A compound control that steps an index through a list of strings, shows the current string in a
 * label and reports each step to a SliderUpdateListener. The increase and decrease buttons set the
 * direction and step once. Tapping the label steps again in the last chosen direction. Pressing
 * and holding the label arms a Timer task that steps once more after one second, unless the finger
 * lifts first. All steps go through stepIndex, which clamps the index, updates the label and
 * notifies the listener.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WDSliderControl extends LinearLayout  {
    private Context context;
    private LayoutInflater inflater;
    private TextView slotLabel;
    private SliderUpdateListener listener;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The last direction chosen by a button, reused by label taps and by the hold timer.
     */
    private boolean increasing = true;
    private ArrayList<String> items;
    /**
     * Position in items, kept within 0..items.size()-1 by stepIndex.
     */
    private int index = 0;

    public WDSliderControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateViews();
    }
    public WDSliderControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflateViews();

    }


    public interface SliderUpdateListener {
        boolean WDSliderControlUpdated(int index, String item);
    }

    /**
     * Inflating with this as root and attachToRoot true returns this control itself, so rootView
     * is the LinearLayout being built and the lookups below search its new children.
     */
    private View inflateViews() {
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.custom_slider_control, this, true);

        if(rootView != null) {
            /**
             * the increase button massage
             * */
            ImageButton increaseButton = (ImageButton) rootView.findViewById(R.id.increase);
            if(increaseButton != null) {
                increaseButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        // The step runs synchronously inside the click, so the button is
                        // re-enabled as soon as stepIndex returns.
                        v.setEnabled(false);
                        increasing = true;
                        stepIndex(increasing);
                        v.setEnabled(true);
                    }
                });

            }

            /**
             * the decrease button massage
             * */
            ImageButton decreaseButton = (ImageButton) rootView.findViewById(R.id.decrease);
            if(decreaseButton != null) {
                decreaseButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        v.setEnabled(false);
                        increasing = false;
                        stepIndex(increasing);
                        v.setEnabled(true);
                    }
                });
            }

            /**
             * the Text massage
             * */
            slotLabel = (TextView) rootView.findViewById(R.id.layout_slot_number);
            if(slotLabel != null) {
                // Shows the initial item only if items is already set; otherwise the label keeps
                // its layout text.
                refreshLabel();

                //Tap
                slotLabel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        v.setEnabled(false);
                        stepIndex(increasing);
                        v.setEnabled(true);
                    }
                });

                //Hold
                slotLabel.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent motionEvent) {

                        // A press arms a single delayed step, and a release cancels it. Returning
                        // false at the end lets the view's own touch handling, including the tap
                        // listener, still run.
                        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                // One Timer is created lazily and reused, and any pending task is
                                // cancelled first, so at most one delayed step is pending.
                                if(timer == null) {
                                    timer = new Timer();
                                }
                                if(timerTask != null) {
                                    timerTask.cancel();
                                    timerTask = null;
                                }

                                timerTask = new TimerTask() {
                                    public void run() {
                                        // Runs on the Timer's background thread, so the step and
                                        // its listener call are posted to the UI thread.
                                        post(new Runnable() {
                                            public void run() {
                                                stepIndex(increasing);
                                            }
                                        });
                                    }
                                };
                                // schedule(task, delay) runs the task once, so a hold longer than
                                // 1000 ms gives exactly one extra step, not a repeating one.
                                timer.schedule(timerTask, 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                // Lifting the finger before one second cancels the pending step;
                                // after it has run, cancel has no effect.
                                if(timerTask != null)
                                    timerTask.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                });
            }
        }

        return rootView;
    }

    /**
     * Clamps at both ends, then always refreshes the label and notifies the listener, even when
     * the index did not move. With 3 items and index 2, an increase leaves index 2 and the
     * listener still gets (2, items.get(2)); a decrease at index 0 stays at 0.
     */
    private void stepIndex(boolean increasing) {

        if (increasing) {
            if (items != null && index < items.size() - 1) {
                index++;
            }
        } else {

            if (index > 0) {
                index--;
            }
        }

        if (index > -1 && items != null) {
            slotLabel.setText(items.get(index));
            if (listener != null)
                listener.WDSliderControlUpdated(index,items.get(index));
        }
    }

    /**
     * Hides the whole control when the list holds exactly one item, since there is nothing to step
     * to. With a null list or an out-of-range index, neither the text nor the visibility changes.
     */
    private void refreshLabel() {

        if (items != null && index >= 0 && index < items.size()) {
            slotLabel.setText(items.get(index));
            if (items.size() == 1)
                this.setVisibility(View.GONE);
            else
                this.setVisibility(View.VISIBLE);
        }
    }


}

/*
 * Two-stage delete control: tapping the close image reveals a remove image with a scale-in layout
 * transition, and tapping the remove image collapses it and reports removal to an
 * OnRemoveListener. mode tracks which image is showing. animating, set by the transition
 * listeners, blocks a new transition while one runs. Before each visibility change the inflated
 * container gets either showTransition or hideTransition, so the matching animation plays. obj
 * carries any caller value alongside the button.
 */
package com.zalrolix.wrenda.tools;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrolix.wrendait.R;

public class NCClearButton extends FrameLayout {


    // 0 while the close button shows, 1 while the remove button shows.
    private int mode = 0;
    private FrameLayout container;
    private ImageView closeButton;
    private ImageView removeButton;

    /**
     * True between a transition's start and end callbacks; animator and reset return early while
     * it is set.
     */
    private boolean animating = false;
    private LayoutTransition showTransition;
    private LayoutTransition hideTransition;


    private static final String TAG = NCClearButton.class.getSimpleName();

    private OnRemoveListener listener;

    /**
     * Opaque value for the caller; this class only stores and returns it.
     */
    private Object obj;

    /**
     * Only the XML-style constructors exist, and both finish in init.
     */
    public NCClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NCClearButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setNCClearButtonListener(OnRemoveListener listener) {
        this.listener = listener;
    }

    public void init()
    {
        // The null checks stop a repeated init from inflating a second container or building new
        // transitions. The views are still looked up, and their listeners and visibility reset, on
        // every call.
        if (container == null) {
            container = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_ncclearbutton,null);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(container,layoutParams);
        }

        closeButton = (ImageView)container.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animator();
            }
        });

        removeButton = (ImageView)container.findViewById(R.id.btn_remove);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapse first, then notify. The listener sees mode 0 unless reset returned
                // early because a transition was still running.
                reset();
                if( listener != null)
                {
                    listener.onRemove(NCClearButton.this);
                }
            }
        });

        // The starting state matches mode 0: close visible, remove hidden but still taking its
        // layout space.
        removeButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        if (showTransition == null) {
            showTransition = new LayoutTransition();
            showTransition.setDuration(200);
            // Scales on x from 0 to 1 over 200 ms for children that appear while this transition
            // is installed.
            showTransition.setAnimator(LayoutTransition.APPEARING,
                    ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f));

            showTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container,
                                            View view, int transitionType) {
                    Log.d(TAG, "startTransition");
                    animating = true;
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container,
                                          View view, int transitionType) {
                    Log.d(TAG, "endTransition");
                    animating = false;
                }
            });
        }

        if (hideTransition == null) {
            hideTransition = new LayoutTransition();
            hideTransition.setDuration(200);
            hideTransition.setAnimator(LayoutTransition.DISAPPEARING, ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f));
            hideTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container,
                                            View view, int transitionType) {
                    Log.d(TAG, "startTransition");
                    animating = true;
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container,
                                          View view, int transitionType) {
                    Log.d(TAG, "endTransition");
                    animating = false;
                }
            });
        }
    }

    private  void updatePivots() {
        // Pivots are taken from the images' current sizes, so they are only meaningful once the
        // images have been measured. The remove image pivots at its width minus half the close
        // width: a 120 px remove image and a 40 px close image give pivotX 100.
        closeButton.setPivotX(closeButton.getWidth() / 2);
        closeButton.setPivotY(closeButton.getHeight() / 2);

        removeButton.setPivotX(removeButton.getWidth() - closeButton.getWidth() / 2);
        removeButton.setPivotY(removeButton.getHeight() / 2);
    }

    public void animator()
    {
        // Ignored when already expanded or in the middle of a transition.
        if(mode == 1 || animating)
        {
            return;
        }

        // The show transition must be installed before remove becomes visible, because the
        // container animates only changes made while a transition is set.
        container.setLayoutTransition(showTransition);

        // Update pivots for scaling.
        updatePivots();

        removeButton.setVisibility(View.VISIBLE);
        // The close image hides 400 ms later, after the 200 ms scale-in, and only then does mode
        // become 1, so during that interval getMode still returns 0. new Handler() binds to the
        // calling thread's Looper, so this must run on a Looper thread such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.INVISIBLE);
                mode = 1;
            }
        }, 400);


    }

     public boolean isM_doingAnimation()
     {
         return animating;
     }

    public void reset()
    {
        if(mode == 0 || animating)
        {
            return;
        }

        // The hide transition goes on before the visibility changes. mode becomes 0 at once, not
        // after the animation.
        container.setLayoutTransition(hideTransition);

        // Update pivots for scaling.
        updatePivots();

        closeButton.setVisibility(View.VISIBLE);
        removeButton.setVisibility(View.INVISIBLE);
        mode = 0;
    }

    public int getMode()
    {
        return mode;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Applies only to the two images; the frame's own clickable state is unchanged because
        // super isn't called.
        closeButton.setClickable(clickable);
        removeButton.setClickable(clickable);
    }

    public interface OnRemoveListener {
        void onRemove(NCClearButton btn);
    }
}

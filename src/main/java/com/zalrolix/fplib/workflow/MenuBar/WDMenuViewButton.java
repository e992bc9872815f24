/*
 * A menu button made of an icon above an optional text label, inflated from its own layout.
 * setButtonProperty stores the icon and its pixel size, sets the text and enables the button.
 * resetElementPosition stacks icon and label vertically from those sizes and the button's measured
 * height, and runs again from onSizeChanged. setEnable swaps between listeners that forward clicks
 * to the ButtonClickListener with pressed-state feedback, and no-op listeners with a dimmed icon.
 */
package com.zalrolix.fplib.workflow.MenuBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;

public class WDMenuViewButton extends FrameLayout {
    protected Context context = null;
    protected LayoutInflater inflater;

    protected ImageButton iconButton = null;
    protected TextView descriptionView = null;
    protected Bitmap normalIcon = null;
    protected Bitmap pressedIcon = null;
    /**
     * Read only when a click arrives, so replacing it takes effect without reinstalling the view
     * listeners.
     */
    protected ButtonClickListener clickListener;
    protected boolean enabled = true;
    /**
     * Icon bitmap size in pixels, copied in setButtonProperty; 0 until then.
     */
    protected int buttonWidth = 0;
    protected int buttonHeight = 0;

    //interface
    public interface ButtonClickListener {
        void onClick(WDMenuViewButton button);
    }

    public WDMenuViewButton(Context context) {
        super(context);
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResourceIds.Layout.fplib_wd_menu_view_button, this, true);

        iconButton = (ImageButton) findViewById(ResourceIds.IdRes.mainButton);
        descriptionView = (TextView) findViewById(ResourceIds.IdRes.descText);
    }

    /**
     * The wider of the icon and the label text measured with the label's paint: a 64 px icon with
     * 120 px of text gives 120. WDMenuView uses this as the button's width.
     */
    public int getButtonHorzontalSpace() {

        int textWidth = (int) descriptionView.getPaint().measureText(descriptionView.getText().toString());

        return Math.max(this.buttonWidth, textWidth);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetElementPosition();
    }

    public void resetElementPosition() {
        // This is 0 before the first measure; onSizeChanged calls the method again once the button
        // is sized.
        int height = getMeasuredHeight();
        if(iconButton == null || descriptionView == null) {
            return;
        }

        int buttonWidth = this.buttonWidth;
        int buttonHeight = this.buttonHeight;
        int delta = 0;
        if (descriptionView.getText().length() > 0) {
            int textViewHeight = descriptionView.getLineHeight();
            int descriptionTextHeight = textViewHeight + (delta = CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 2.0f));        //delta --> space

            // With height 150, a 40 px label line, a gap of 4 px and a 64 px icon, the text block
            // is 44 and the icon top is (150 - 44 - 4 - 64) * 0.52 = 19, so the label starts at
            // 83; 0.52 leaves slightly more free space above than below.
            int buttonTopMargin = (int) ((height - descriptionTextHeight - delta - buttonHeight) * 0.52);
            FrameLayout.LayoutParams mainButtonParams = (FrameLayout.LayoutParams) iconButton.getLayoutParams();
            mainButtonParams.topMargin = buttonTopMargin;
            mainButtonParams.width = buttonWidth;
            mainButtonParams.height = buttonHeight;
            mainButtonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            iconButton.setLayoutParams(mainButtonParams);


            LayoutParams descParams = (LayoutParams) descriptionView.getLayoutParams();
            descParams.topMargin = (buttonTopMargin + buttonHeight);

            descParams.height = descriptionTextHeight;
            descParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            descriptionView.setLayoutParams(descParams);
            descriptionView.setVisibility(VISIBLE);
        } else {
            // Without text, the label is removed and the icon is centred in the space left after
            // the gap: (150 - 4 - 64) / 2 = 41.
            int buttonTopMargin = (int) ((height - CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 2.0f) - buttonHeight) * 0.5);
            FrameLayout.LayoutParams mainButtonParams = (FrameLayout.LayoutParams) iconButton.getLayoutParams();
            mainButtonParams.topMargin = buttonTopMargin;
            mainButtonParams.width = buttonWidth;
            mainButtonParams.height = buttonHeight;
            mainButtonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            iconButton.setLayoutParams(mainButtonParams);

            descriptionView.setVisibility(GONE);
        }
    }

    public void setButtonProperty(Bitmap normalIcon, Bitmap selectedIcon, String description, ButtonClickListener clickHandler) {
        // normalIcon is dereferenced here, so it must be non-null; its size becomes the icon's
        // layout size.
        this.buttonWidth = normalIcon.getWidth();
        this.buttonHeight = normalIcon.getHeight();
        iconButton.setImageBitmap(normalIcon);
        descriptionView.setText(description);

        this.normalIcon = normalIcon;
        this.pressedIcon = selectedIcon;
        this.clickListener = clickHandler;
        // This calls setEnable, which installs the click and touch listeners.
        setEnable(true);
    }

    /**
     * Both branches replace the click and touch listeners on the icon, the label and the button
     * itself, so the latest call alone decides how touches behave.
     */
    public void setEnable(boolean e) {
        enabled = e;
        iconButton.setEnabled(e);
        descriptionView.setEnabled(e);
        descriptionView.setTextColor(getResources().getColor(ResourceIds.ColorRes.clrWhite));
        if(e) {
            View.OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(WDMenuViewButton.this);
                    }
                }
            };

            // Shows the pressed icon (when one was given) and the pressed text colour on down, and
            // restores the normal icon and title colour on up.
            View.OnTouchListener onTouch = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageButton btn = WDMenuViewButton.this.iconButton;
                    TextView tv = WDMenuViewButton.this.descriptionView;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(WDMenuViewButton.this.pressedIcon != null) {
                            btn.setImageBitmap(WDMenuViewButton.this.pressedIcon);
                        }
                        tv.setTextColor(getResources().getColor(ResourceIds.ColorRes.clrBottomBarPressedText));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        btn.setImageBitmap(WDMenuViewButton.this.normalIcon);
                        tv.setTextColor(getResources().getColor(ResourceIds.ColorRes.title_text));
                    }
                    // Leaves the event unconsumed so the click listener still runs after the
                    // feedback.
                    return false;
                }
            };

            iconButton.setAlpha(1f);
            descriptionView.setAlpha(1f);
            // The same listeners are set on all three views, so tapping the label or the padding
            // counts as tapping the icon.
            iconButton.setOnClickListener(onClick);
            descriptionView.setOnClickListener(onClick);
            setOnClickListener(onClick);
            iconButton.setOnTouchListener(onTouch);
            descriptionView.setOnTouchListener(onTouch);
            setOnTouchListener(onTouch);
        } else {
            // Disabled: no-op listeners replace the active ones, so taps reach the views but go
            // nowhere, and the icon drops to 30% opacity.
            View.OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };

            View.OnTouchListener onTouch = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                        return false;

                }
            };
            descriptionView.setTextColor(getResources().getColor(ResourceIds.ColorRes.caption_menu_text));
            iconButton.setAlpha(0.3f);
            descriptionView.setTextColor(getResources().getColor(ResourceIds.ColorRes.clrBottomBarPressedText));
            iconButton.setOnClickListener(onClick);
            descriptionView.setOnClickListener(onClick);
            setOnClickListener(onClick);
            iconButton.setOnTouchListener(onTouch);
            descriptionView.setOnTouchListener(onTouch);
            setOnTouchListener(onTouch);
        }
    }
}

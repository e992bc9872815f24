/*
 * Shows one menu button made of an image and a caption inflated from a layout. setButtonProperty
 * supplies the bitmaps, caption and callback and takes the image size from the normal bitmap.
 * resetElementPosition stacks image and caption inside the measured height, and setEnable wires
 * touch feedback and clicks or replaces them with empty listeners. setButtonProperty has to run
 * first, because the layout and width methods read the bitmap size it stores.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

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
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrendait.R;

public class WDMenuViewButton extends FrameLayout {

    /**
     * Receives the button itself; WDMenuView supplies one listener per item.
     */
    public static interface ButtonClickListener {
        public void onClick(WDMenuViewButton btn);
    }

    protected Context context = null;
    protected ImageButton imageButton = null;
    protected TextView descText = null;
    protected Bitmap normalBitmap = null, pressedBitmap = null;
    protected boolean enabled = true;
    protected ButtonClickListener clickListener;
    /**
     * Taken from the normal bitmap in setButtonProperty; both stay 0 until then.
     */
    protected int buttonWidth = 0;
    protected int buttonHeight = 0;
    protected LayoutInflater layoutInflater;

    public WDMenuViewButton(Context context) {
        super(context);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.wd_menu_view_button, this, true);

        imageButton = (ImageButton) findViewById(R.id.mainButton);
        descText = (TextView) findViewById(R.id.descText);

    }

    /**
     * The horizontal room needed is the wider of image and caption: an 80-pixel bitmap under a
     * caption measuring 120 pixels gives 120.
     */
    public int getButtonHorzontalSpace() {
        int txtWidth = (int) descText.getPaint().measureText(descText.getText().toString());
        int maxWidth = Math.max(buttonWidth, txtWidth);
        return maxWidth;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oWidth, int oHeight) {
        super.onSizeChanged(width, height, oWidth, oHeight);

        // Re-stacks the children once the real size is known, since resetElementPosition reads the
        // measured height.
        resetElementPosition();
    }

    public void resetElementPosition() {
        // Until the button has been measured this is 0, and onSizeChanged calls this method again
        // afterwards.
        int height = this.getMeasuredHeight();

        if (imageButton != null && descText != null) {
            int imageWidth = buttonWidth;
            int imageHeight = buttonHeight;
            if (descText.getText().length() > 0) {
                // The leftover height is split 52 to 48, leaving slightly more space above the
                // image and caption than below them.
                final double fFactor = 0.52;
                int textHeight = descText.getLineHeight();
                int separatorHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f);
                int totalHeight = imageHeight + textHeight + separatorHeight;
                int offsetTop = (int) ((height - totalHeight - separatorHeight) * fFactor);

                FrameLayout.LayoutParams paramsImage = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                paramsImage.topMargin = offsetTop;
                paramsImage.width = imageWidth;
                paramsImage.height = imageHeight;
                paramsImage.gravity = Gravity.TOP | Gravity.CENTER;
                imageButton.setLayoutParams(paramsImage);

                FrameLayout.LayoutParams paramsDescText = (FrameLayout.LayoutParams) descText.getLayoutParams();
                paramsDescText.topMargin = offsetTop + imageHeight;
                paramsDescText.height = textHeight + separatorHeight;
                paramsDescText.gravity = Gravity.TOP | Gravity.CENTER;
                descText.setLayoutParams(paramsDescText);
                descText.setVisibility(View.VISIBLE);
            } else {
                int separatorHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f);
                // Without a caption, the image alone is centred in the height left after one gap,
                // and the caption is removed from layout.
                int offsetTop = (int) ((height - separatorHeight - imageHeight) * 0.5);

                FrameLayout.LayoutParams paramsImage = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                paramsImage.topMargin = offsetTop;
                paramsImage.width = imageWidth;
                paramsImage.height = imageHeight;
                paramsImage.gravity = Gravity.TOP | Gravity.CENTER;
                imageButton.setLayoutParams(paramsImage);

                descText.setVisibility(View.GONE);
            }
        }
    }

    public void setButtonProperty(Bitmap normal, Bitmap pressed, String desc, ButtonClickListener clickListener) {
        // The normal bitmap must not be null; its size becomes the image size used for layout and
        // width.
        this.buttonWidth = normal.getWidth();
        this.buttonHeight = normal.getHeight();

        imageButton.setImageBitmap(normal);
        descText.setText(desc);
        this.normalBitmap = normal;
        this.pressedBitmap = pressed;

        this.clickListener = clickListener;
        // This is View's setEnabled, not setEnable below, so the listeners are unchanged;
        // WDMenuView calls setEnable right after this.
        this.setEnabled(true);
    }

    public void setEnable(boolean enable) {
        enabled = enable;
        imageButton.setEnabled(enable);
        descText.setEnabled(enable);
        // Resets the caption to white first; the disabled branch then changes it.
        descText.setTextColor(getResources().getColor(R.color.clrWhite));

        if (enable) {
            // The same click listener goes on the image, the caption and the whole button, so a
            // tap on any of them reaches the item callback.
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (WDMenuViewButton.this.clickListener != null) {
                        WDMenuViewButton.this.clickListener.onClick(WDMenuViewButton.this);
                    }
                }
            };

            OnTouchListener touchListener = new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the view's own handling
                    // continues and the click listener still fires on release.
                    boolean bHandled = false;

                    ImageButton imageButton = WDMenuViewButton.this.imageButton;
                    TextView label = WDMenuViewButton.this.descText;

                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {

                        // With no pressed bitmap, only the caption colour changes on press.
                        if (WDMenuViewButton.this.pressedBitmap != null) {
                            imageButton.setImageBitmap(pressedBitmap);
                        }

                        label.setTextColor(getResources().getColor(R.color.clrBottomBarPressedText));
                    } else if (action == MotionEvent.ACTION_UP) {
                        // Release restores the normal bitmap and sets the caption to the
                        // title_text colour.
                        imageButton.setImageBitmap(WDMenuViewButton.this.normalBitmap);
                        label.setTextColor(getResources().getColor(R.color.title_text));
                    }

                    return bHandled;
                }
            };

            imageButton.setAlpha(1f);
            descText.setAlpha(1f);

            imageButton.setOnClickListener(clickListener);
            descText.setOnClickListener(clickListener);
            this.setOnClickListener(clickListener);

            imageButton.setOnTouchListener(touchListener);
            descText.setOnTouchListener(touchListener);
            this.setOnTouchListener(touchListener);
        } else {
            // disabled buttons swallow clicks and touches without reacting
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            };

            OnTouchListener touchListener = new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean bHandled = false;
                    return bHandled;
                }
            };

            descText.setTextColor(getResources().getColor(R.color.caption_menu_text));

            // A disabled button stays visible but its image is faded to 30% opacity.
            imageButton.setAlpha(0.3f);
            descText.setTextColor(getResources().getColor(R.color.clrBottomBarPressedText));

            // All three views get the empty listeners because the enabled branch attached its
            // listeners to all three, and any left in place would still report clicks.
            imageButton.setOnClickListener(clickListener);
            descText.setOnClickListener(clickListener);
            this.setOnClickListener(clickListener);

            imageButton.setOnTouchListener(touchListener);
            descText.setOnTouchListener(touchListener);
            this.setOnTouchListener(touchListener);
        }
    }

    public TextView getDescText() {
        return descText;
    }
}

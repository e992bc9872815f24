/*
 * Every addView overload this class overrides passes the new child to styleEditText right after
 * adding it. Any EditText attached through them, such as the picker's text field, is therefore
 * made unfocusable and given 16 sp text.
 */
package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * Custom NumberPicker to make the keyboard invisible.
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An unfocusable field never takes input focus from a tap, so typing into it is not offered;
     * setTextSize with one argument is measured in sp.
     */
    private void styleEditText(View child) {
        if (child instanceof EditText) {
            EditText editText = (EditText) child;


            if(editText != null) {

                editText.setFocusable(false);

                //for setting the font size
                editText.setTextSize(16);
            }
        }
    }
    @Override
    public void addView(View child) {
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }
}

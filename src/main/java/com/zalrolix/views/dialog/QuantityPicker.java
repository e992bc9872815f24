/*
 * A NumberPicker subclass that gives itself a fixed look. Each constructor calls initPicker after
 * the superclass constructor. initPicker swaps the selection divider for a solid color drawable
 * through reflection, sets a white background, blocks focus on child views and turns off wheel
 * wrapping. Each addView override passes the attached child to styleEditText, so an inner EditText
 * gets 18-size grey text and cannot take focus.
 */
package com.zalrolix.views.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class QuantityPicker extends NumberPicker {

    public QuantityPicker(Context context) {
        super(context);
        initPicker();
    }

    public QuantityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPicker();
    }

    public QuantityPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPicker();
    }

    /**
     * Wrapping is turned off so scrolling stops at the minimum and maximum values instead of
     * cycling round. Blocking descendant focus keeps the inner text field from taking focus.
     */
    private void initPicker() {
        setDividerColor();
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
    }

    /**
     * Each addView variant hands the child to styleEditText after attaching it, so an EditText
     * gets the same styling whichever overload adds it.
     */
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

    private void styleEditText(View child) {
        if (child instanceof EditText) {
            EditText editText = (EditText) child;
            editText.setTextSize(18);
            editText.setTextColor(Color.parseColor("#aaaaaa"));
            child.setFocusable(false);//进入不自动唤起键盘
        }
    }

    // Recolors the selection divider through the private NumberPicker field
    public void setDividerColor() {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // The field is looked up by name among NumberPicker's own declared fields. If none
            // matches, the loop ends without changing anything, and a failed set is only printed.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#67c9ca"));
                    pf.set(this, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}

/*
 * Adapts a list of referral options for a spinner whose collapsed view is an EditText, and treats
 * a last item with id 999 as placeholder hint text rather than as a selectable value. getView
 * binds each item's label into the EditText, passes finger-up touches to the inherited edit-text
 * click listener and draws the spinner arrow on the right. getDropDownView shrinks the hint row to
 * one pixel and gives every other row a fixed height, but only while the spinner can still be
 * reached and is on screen.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppUtils;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Spinner adapter whose last item (id 999) is shown as a hint.
 * 
 */
public class HintedSpinnerAdapter extends EditableSpinnerAdapter<ReferralOption> {

    /**
     * Dropdown row height in dp, converted to pixels through AppUtils.dipToPixels for each row
     * that is not the hint.
     */
    int dropDownHeightDp = 50;
    private Drawable arrowDrawable;
    private SoftReference<Spinner> spinnerRef;

    /**
     * Constructor
     * @param context       context
     * @param textViewResourceId    textViewResourceId
     * @param objects       objects
     * @param spinner       spinner
     */
    public HintedSpinnerAdapter(Context context, int textViewResourceId, List<ReferralOption> objects, Spinner spinner) {
        super(context, textViewResourceId, objects);
        // The arrow is the app's spinner arrow drawable (ic_spinner_arrow).
        arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(com.zalrolix.wrendait.R.drawable.ic_spinner_arrow);
        // The bounds must be set here because setCompoundDrawables, unlike its intrinsic-bounds
        // variant, draws nothing for a drawable whose bounds are empty.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner is held softly so the adapter does not keep it alive; once the reference is
        // cleared, getDropDownView leaves row heights as they are.
        spinnerRef = new SoftReference<>(spinner);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The row layout passed to the constructor must inflate an EditText, or this cast throws.
        final EditText editText = (EditText) view;

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.d("test", "onTouch: ");
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (editTextClickListener != null) {
                        editTextClickListener.onEditTextClick(editText);
                    }
                }
                // Returning false lets the EditText go on handling the touch as usual after the
                // listener has been told.
                return false;
            }
        });

        // knownFroms appends the id 999 entry last, so only the final position shows an empty
        // field with that label as its hint.
        if (position == getCount() - 1 && getItem(getCount() - 1).referralId == 999) { //this is the hint.
            editText.setText("");
            editText.setHint(getItem(getCount() - 1).label); // "Hint to be displayed"
        } else {
            if (editText != null) {
                editText.setText(getItem(position).label);
            }
        }
        editText.setCompoundDrawables(null, null, arrowDrawable, null);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position >= getCount()) {
            return convertView;
        }

        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        if (tv != null) {
            tv.setText(getItem(position).label);
        }
        //I do not want to take up space by showing the default hint in the dropdown. 
        if (getItem(position).referralId == 999) {
            if (spinnerRef.get() != null && spinnerRef.get().isShown()) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Collapses the hint row to one pixel so it takes no visible space but keeps its
                // position in the list.
                layoutParams.height = 1;
                view.setLayoutParams(layoutParams);
            }
        } else {
            if (spinnerRef.get() != null && spinnerRef.get().isShown()) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = AppUtils.dipToPixels(dropDownHeightDp);
                view.setLayoutParams(layoutParams);
            }
        }
        return view;
    }

}

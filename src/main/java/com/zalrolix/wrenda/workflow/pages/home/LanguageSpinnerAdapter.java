/*
 * Adapts LanguageOption items to a Spinner whose closed view is an EditText with a dropdown arrow
 * icon. A last item with languageId 999 acts as a placeholder: in the closed view it becomes the
 * hint text, and in the dropdown it becomes a zero-height hidden row. Touches on the closed view
 * are reported to an optional listener typed by ShippingAddressSpinnerAdapter's interface, without
 * consuming the event.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;

import java.util.List;

public class LanguageSpinnerAdapter extends ArrayAdapter<LanguageOption> {

    private Drawable dropDownIcon;
    /**
     * Null until setListener is called; the touch handler checks for null before calling it.
     */
    protected ShippingAddressSpinnerAdapter.OnTextClickListener listener;

    /**
     * @param listener the listener to set
     */
    public void setListener(ShippingAddressSpinnerAdapter.OnTextClickListener listener) {
        this.listener = listener;
    }

    /**
     * textViewResourceId must inflate to an EditText, because getView casts the inflated view to
     * one.
     */
    public LanguageSpinnerAdapter(Context context, int textViewResourceId, List<LanguageOption> objects, Spinner spinner) {
        super(context, textViewResourceId, objects);
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Bounds are set once here because setCompoundDrawables draws nothing for a drawable
        // without bounds.
        dropDownIcon = PurpleRainApp.getLastInstance().getResources().getDrawable(com.zalrolix.wrendait.R.drawable.ic_spinner_arrow);
        dropDownIcon.setBounds(0, 0, dropDownIcon.getIntrinsicWidth(), dropDownIcon.getIntrinsicHeight());
    }

    
    
    /**
     * @param items Available items for load to spinner
     */
    public void updateLanguages(List<LanguageOption> items) {
        // Replaces every item; to act as a hint, a 999 placeholder must be the last element of
        // items.
        this.clear();
        this.addAll(items);
        this.notifyDataSetChanged();
    }



    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount() {
        return super.getCount();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EditText editText = (EditText) super.getView(position, convertView, parent);

        // A fresh listener replaces any earlier one on a reused view. It returns false so the
        // Spinner still receives the touch and can open.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("test", "onTouch: " + event.getAction());
                int action = event.getAction();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    if (null != listener) {
                        listener.onTextClick(editText);
                    }
                }
                return false;
            }
        });

        // The placeholder item (id 999) is shown as a hint
        if (position == getCount() - 1 && getItem(getCount() - 1).languageId == 999) {
            // Only the last position is checked, so a 999 item anywhere else would show its name
            // as ordinary text.
            editText.setText("");
            editText.setHint(getItem(getCount() - 1).displayName);
        } else {
            editText.setText(getItem(position).displayName);
        }
        
        editText.setCompoundDrawables(null, null, dropDownIcon, null);
        
        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        // The 999 placeholder is rendered as an empty, hidden row, so it never appears as a
        // choice. Hidden rows are not reused for real items.
        if (getItem(position).languageId == 999) {
            TextView hidden = new TextView(getContext());
            hidden.setHeight(0);
            hidden.setVisibility(View.GONE);
            return hidden;
        }
        if (convertView != null && convertView.getVisibility() != View.VISIBLE) {
            convertView = null;
        }
        if(position >= getCount() ) {
            return convertView;
        }
        view = super.getDropDownView(position, convertView, parent);
        // text1 is the label view in simple_spinner_dropdown_item, and it is set from displayName
        // so the text does not depend on LanguageOption's toString.
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        
        if(tv != null) {
            tv.setText(getItem(position).displayName);
        }
                
        return view;
    }
    
    
}

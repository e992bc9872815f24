package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.List;

/**
 * Spinner adapter whose rows are EditText views; a tap on the text is handed to the listener, so
 * the owner can open the spinner.
 */
public class EditableSpinnerAdapter<T> extends ArrayAdapter<T> {

    protected EditTextClickListener editTextClickListener;

    public EditableSpinnerAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
    }

    public void setListener(EditTextClickListener listener) {
        this.editTextClickListener = listener;
    }

    public interface EditTextClickListener {
        void onEditTextClick(EditText editText);
    }
}

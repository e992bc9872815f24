/*
 * Shows a dialog with a number picker for choosing a quantity from 1 up to the "max" argument. The
 * picker starts from the "quantity" argument, and each change is written back to it.
 * onCreateDialog reads the arguments and builds the view through bindViews. The OK button then
 * hands the stored quantity, with the "custom_argument" value, to the registered QuantityListener.
 * The fragment's arguments Bundle is the shared state, so arguments must be set before the dialog
 * is created.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrendait.R;

import java.lang.reflect.Method;

public class QuantityDialogFragment extends DialogFragment {

    /**
     * Receives the confirmed quantity and the int stored under "custom_argument", which is 0 when
     * absent. Nothing is delivered when no listener is set or when the dialog is cancelled.
     */
    public interface QuantityListener {
        void setItemQuantity(int quantity, int customArgument);
    }

    private int maxQuantity;
    private int selectedIndex = -1;
    private String size;
    private String[] sizeOptions;
    private QuantityListener listener = null;
    private static QuantityDialogFragment instance;

    public QuantityDialogFragment() {}

    /**
     * The listener is kept only in this field, not in the arguments, so a fragment recreated
     * through the empty constructor starts with no listener.
     */
    public void setQuantityListener(QuantityListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if(instance != null && instance.isAdded()) {
            instance.dismiss();
        }
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if(instance != null && instance.isAdded()) {
            instance.dismiss();
        }
        return super.show(transaction, tag);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && instance != null && instance.isAdded()) {
            instance.dismiss();
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && instance != null && instance.isAdded()) {
            instance.dismiss();
        }
    }


    /**
     * Writes into the arguments Bundle itself, so the current choice lives with the fragment's
     * arguments and is what the OK button reads. Throws if no arguments were set.
     */
    private void setQuantityArgument(int value) {
        getArguments().putInt("quantity", value);
    }

    private int getQuantityArgument() {
        return getArguments().getInt("quantity");
    }

    /**
     * Defaults to 0 when the caller supplied no custom argument.
     */
    private int getCustomArgument() {
        return getArguments().getInt("custom_argument",0);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing "max" reads as 0; fillSizeOptions and the picker range both depend on this
        // value.
        maxQuantity = args.getInt("max");
        size = args.getString("size");
        final Activity activity = getActivity();
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View view = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity, null);
        bindViews(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, CountryLocale.getString(R.string.TXT_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Reads the last value stored by bindViews or the picker listener rather than
                    // querying the view.
                    int quantity = getQuantityArgument();
                    if(listener != null) {
                        listener.setItemQuantity(quantity, getCustomArgument());

                    }
                } catch(Exception e) {
                    // Any exception from the listener is printed and swallowed, and the dialog is
                    // still dismissed below.
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, CountryLocale.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves the stored quantity as picked but never calls the listener.
                dialog.cancel();
            }
        });

        dialog.setTitle(CountryLocale.getString(R.string.TXT_MENU_ADDPAGES));
        //custom title
        View titleView = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);
        TextView productNameTV = (TextView) titleView.findViewById(R.id.view_text_title);

        if(productNameTV != null) {
            String title = CountryLocale.getString(R.string.TXT_MENU_ADDPAGES);
            productNameTV.setText(title);
        }
        // The info button in the shared title layout is hidden for this dialog.
        ImageButton infoBtn = (ImageButton)titleView.findViewById(R.id.button_info);
        if(infoBtn != null) {
            infoBtn.setVisibility(View.GONE);
        }
        dialog.setCustomTitle(titleView);
        dialog.setView(view);
        return dialog;
    }


    private void fillSizeOptions() {
        // Builds the labels shown for picker values 1..maxQuantity. With max 3 the array is
        // {"1","2","3"}, and the picker shows sizeOptions[value - 1] for each value.
        sizeOptions = new String[maxQuantity];
        for (int i = 1; i <= maxQuantity; i++) {
            String quantity = i + "";
            sizeOptions[i - 1] = quantity;
        }
    }

    private void bindViews(View view) {
        fillSizeOptions();
        ImageButton incrementBtn = (ImageButton) view.findViewById(R.id.increment);
        ImageButton decrementBtn = (ImageButton) view.findViewById(R.id.decrement);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.picker_price);
        // The range must match sizeOptions, whose length is maxQuantity, so that each value from 1
        // to max has exactly one label.
        picker.setMinValue(1);
        picker.setMaxValue(maxQuantity);
        picker.setLongClickable(false);
        picker.setDisplayedValues(sizeOptions);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                picker.requestFocus();
                // Every change the picker reports is written to the arguments at once, so OK sees
                // the latest reported value.
                setQuantityArgument(newValue);
            }
        });
        picker.setLongClickable(false);
        // Set after the change listener is registered; setValue does not call that listener, so
        // the argument is stored from the picker's in-range value.
        picker.setValue(getQuantityArgument());
        // For example, a missing quantity reads 0, and with max 5 the picker settles inside 1..5
        // before that value is stored.
        setQuantityArgument(picker.getValue());
        incrementBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Steps the picker through its own step method instead of setValue, so the wheel
                // moves as it does when scrolled.
                invokeChangeValueByOne(picker, true);
            }
        });
        decrementBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invokeChangeValueByOne(picker,false);
            }
        });
        setDividerColor(picker);
    }

    /**
     * Looks up NumberPicker's non-public changeValueByOne by reflection and calls it. If the
     * method is missing or the call fails, the error is printed and the value stays as it was.
     */
    private void invokeChangeValueByOne(Object numberPicker, boolean increment) {
        try {
            Method method = numberPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(numberPicker, increment);//true = increment, false = decrement
        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    private void setDividerColor(NumberPicker picker) {
        // Scans NumberPicker's own fields for the one named mSelectionDivider and replaces it with
        // a solid drawable in clr_dlg_title. The loop stops at the first match; if no field has
        // that name, the picker keeps its default divider.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(getResources().getColor(R.color.clr_dlg_title)));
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

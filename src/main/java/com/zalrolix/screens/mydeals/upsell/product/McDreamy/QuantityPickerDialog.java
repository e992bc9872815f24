/*
 * Dialog that lets the user pick a quantity between 1 and a maximum given in its arguments. It
 * reports the pick to a listener only when it differs from the cart quantity of the current Dreamy
 * item's SKU.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.views.dialog.QuantityDialog;
import com.zalrolix.views.dialog.QuantityPicker;

/**
 * Dialog for choose quantity.
 */
public class QuantityPickerDialog extends QuantityDialog {
    private QuantityPicker quantityPicker;
    private int maxQuantity;
    private int initialQuantity;
    private String title;
    private String productKey;
    private OnQuantityPickListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their Java defaults, so maxQuantity and
        // initialQuantity stay 0.
        if (getArguments() == null) {
            return;
        }

        maxQuantity = getArguments().getInt("key_quantity");
        // Defaults to 1 when the argument is missing.
        initialQuantity = getArguments().getInt("key_init_quantity", 1);
        title = getArguments().getString("key_title", "");
        productKey = getArguments().getString("key_product", "");
    }

    @Override
    public View getContentView() {
        quantityPicker = new QuantityPicker(getContext());
        quantityPicker.setMaxValue(maxQuantity);
        quantityPicker.setMinValue(1);
        // A value of 0 or less leaves the picker at its own starting value.
        if (initialQuantity > 0) {
            quantityPicker.setValue(initialQuantity);
        }

        quantityPicker.setFormatter(value -> String.valueOf(value));

        quantityPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onPickerValueChanged(picker, oldVal, newVal));

        // Converts 50 dp to pixels for the current screen density.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());

        quantityPicker.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        return quantityPicker;
    }

    /**
     * Overwrites initialQuantity, so after any change the field holds the user's latest pick
     * rather than the starting value.
     */
    private void onPickerValueChanged(NumberPicker picker, int oldVal, int newVal) {
        initialQuantity = newVal;
    }

    /**
     * For example, with 2 in the cart, picking 3 sends "3" to the listener, while picking 2 sends
     * nothing. The dialog closes in both cases.
     */
    @Override
    protected void onActionDone() {
        final int quantity = getQuantities();
        if (listener != null && initialQuantity != quantity) {
            listener.onQuantityPick(String.valueOf(initialQuantity));
        }
        dismiss();
    }

    /**
     * Reads the quantity stored on DreamyItemCache's current item for that item's own SKU key.
     */
    @Override
    protected int getQuantities() {
        return DreamyItemCache.getInstance().getCurrentItem().getQuantity(DreamyItemCache.getInstance().getCurrentItem().getSkuKey());

    }

    @Override
    protected String getTitle() {
        return title;
    }

    public void setOnQuantityPickListener(OnQuantityPickListener listener) {
        this.listener = listener;
    }

    /**
     * The picked quantity arrives as a decimal string.
     */
    public interface OnQuantityPickListener {
        void onQuantityPick(String quality);
    }
}

/*
 * Lets the user pick a quantity from 1 up to a maximum taken from the arguments, using a number
 * picker 50dp wide. initQuantity starts from the arguments and is overwritten each time the picker
 * value changes. When the user finishes, the picked value is compared with the quantity stored on
 * the current mask item. The listener receives the new value as a string only if it differs, and
 * the dialog is dismissed in every case.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.views.dialog.QuantityPicker;

public class QuantityDialog extends com.zalrolix.views.dialog.QuantityDialog {

    private int maxQuantity;
    private int initQuantity;
    private String title;
    private QuantityPicker picker;
    private OnQuantityPickListener listener;
    private String skuKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            return;
        }

        // Defaults to 0 when the key is missing.
        maxQuantity = getArguments().getInt("key_quantity");
        initQuantity = getArguments().getInt("key_init_quantity", 1);
        title = getArguments().getString("key_title", "");
        skuKey = getArguments().getString("key_product", "");
    }

    @Override
    public View getContentView() {
        picker = new QuantityPicker(getContext());
        picker.setMaxValue(maxQuantity);
        picker.setMinValue(1);
        // Only a positive starting value is applied to the picker.
        if (initQuantity > 0) {
            picker.setValue(initQuantity);
        }
        picker.setFormatter(value -> String.valueOf(value));
        picker.setOnValueChangedListener((picker, oldVal, newVal) -> onValuePicked(picker, oldVal, newVal));
        // Converts 50dp to pixels for the screen density; for example, at density 2.0 the width is
        // 100 pixels.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        picker.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void onValuePicked(NumberPicker picker, int oldVal, int newVal) {
        initQuantity = newVal;
    }

    @Override
    protected void onActionDone() {
        int oldQuantity = getQuantities();
        if (this.listener != null) {
            // No callback is made when the value is unchanged, for example when 3 is picked and 3
            // is already stored.
            if (initQuantity != oldQuantity) {
                listener.onQuantityPick(String.valueOf(initQuantity));
            }
        }
        dismiss();
    }

    @Override
    protected int getQuantities() {
        // Reads the current mask item from MaskItemManager and returns its quantity for that
        // item's own SKU key.
        return MaskItemManager.getInstance().getCurrentMaskItem().getQuantity(MaskItemManager.getInstance().getCurrentMaskItem().getSkuKey());
    }

    @Override
    protected String getTitle() {
        return title;
    }

    public void setOnQuantityPickListener(OnQuantityPickListener listener) {
        this.listener = listener;
    }

    public interface OnQuantityPickListener {
       void onQuantityPick(String quantity);
    }
}

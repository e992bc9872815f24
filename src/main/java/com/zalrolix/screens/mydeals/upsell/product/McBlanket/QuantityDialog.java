/*
 * Shows a number picker for choosing how many of the current blanket item to order, and reports a
 * changed choice to a listener. onCreate reads the upper bound, the starting value, the title and
 * the product from the fragment arguments, and getContentView builds the picker from them. Each
 * picker change overwrites initialQuantity, so it holds the selected value when done is pressed.
 * onActionDone compares that value with the item quantity held by BlanketManager, notifies the
 * listener only when the two differ, and then dismisses the dialog.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.views.dialog.QuantityPicker;

public class QuantityDialog extends com.zalrolix.views.dialog.QuantityDialog {
    /**
     * Upper bound of the picker; stays 0 when the arguments are missing or lack the key, because
     * getInt defaults to 0.
     */
    private int maxQuantity;
    /**
     * Starts as the passed value, then is replaced on every picker change, so by onActionDone it
     * is the user's selection.
     */
    private int initialQuantity;
    private String title;
    private OnQuantityPickListener listener;
    private String product;
    private QuantityPicker picker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field keeps its default: bounds and value are 0 and the title is
        // null.
        if (args == null) {
            return;
        }

        maxQuantity = getArguments().getInt("key_quantity");
        initialQuantity = getArguments().getInt("key_init_quantity",1);
        title = getArguments().getString("key_title", "");
        product = getArguments().getString("key_product", "");

    }

    @Override
    public View getContentView() {

        picker = new QuantityPicker(getContext());
        // Setting the range before the value keeps setValue within bounds.
        picker.setMaxValue(maxQuantity);
        picker.setMinValue(1);
        // A value of 0 or less leaves the picker on its own default position.
        if(initialQuantity > 0) picker.setValue(initialQuantity);
        picker.setFormatter(String::valueOf);

        picker.setOnValueChangedListener((picker, oldVal, newVal) -> onPickerValueChanged(picker,oldVal,newVal));
        // 50 dp converted to pixels for the current density, e.g. 100 px at density 2.0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT);
        picker.setLayoutParams(layoutParams);

        return picker;
    }

    private void onPickerValueChanged(NumberPicker picker, int oldVal, int newVal) {
        initialQuantity = newVal;
    }

    @Override
    protected void onActionDone() {
        // Compares against the stored item quantity so that confirming an unchanged value sends
        // nothing, e.g. stored 2 and picked 2 gives no call, while picked 4 sends "4".
        int currentQuantity = getQuantities();
        if(listener != null && initialQuantity != currentQuantity){
            listener.onQuantityPick(String.valueOf(initialQuantity));
        }

        dismiss();
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected int getQuantities() {
        // Reads the shared manager's current item on every call, so it reflects changes made
        // elsewhere.
        return BlanketManager.getInstance().getCurrentItem().getQuantity();
    }

    public void setOnQuantityPickListener(OnQuantityPickListener listener) {
        this.listener = listener;
    }

    public interface OnQuantityPickListener {
        void onQuantityPick(String number);
    }
}

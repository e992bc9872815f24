/*
 * Builds its content in onCreateDialog from the fragment arguments, so setResultListener,
 * setDialogTitle and setLimit must be called before the dialog is shown. The mode is decided by
 * isSizeType each time it is read; anything other than type "size", including no arguments at all,
 * gives count mode. The picker made there is kept in a field so the OK handler can read its value
 * and pass it to onPicked, which turns it into the listener's value and label. Cancel reports
 * nothing.
 */
package com.zalrolix.views;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Wheel dialog for a quantity (arguments "type" = "count", "count") or for one entry of a list
 * ("type" = "size", "size_list", "size"); "info_btn" adds a button that opens that page. OK
 * reports the quantity, or the index and text of the chosen entry.
 */
public class ValuePickerDialog extends DialogFragment {

    public interface ResultListener {
        void onResult(int value, String label);
    }

    private static final int DEFAULT_LIMIT = 10;

    private ResultListener resultListener;
    private String dialogTitle;
    /**
     * Highest quantity offered in count mode; a limit below 1 is treated as 1.
     */
    private int limit = DEFAULT_LIMIT;
    private CustomNumberPicker picker;

    public ResultListener getResultListener() {
        return resultListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private boolean isSizeType() {
        return getArguments() != null && "size".equals(getArguments().getString("type"));
    }

    private ArrayList<String> getSizeList() {
        ArrayList<String> sizeList = getArguments() == null ? null : getArguments().getStringArrayList("size_list");
        // A missing list becomes a new empty list, so callers can size and search it without null
        // checks.
        return sizeList == null ? new ArrayList<String>() : sizeList;
    }

    /**
     * The quantity the wheel opens on: the "count" argument kept within 1..limit.
     */
    int getInitialCount() {
        int count = getArguments() == null ? 1 : getArguments().getInt("count", 1);
        // Clamps twice: count 15 with limit 10 gives 10, count 0 gives 1, and a limit of 0 or less
        // makes the result 1.
        return Math.max(1, Math.min(count, Math.max(1, limit)));
    }

    /**
     * The entry the wheel opens on: the index of the "size" argument, or 0 when it is not listed.
     */
    int getInitialSizeIndex() {
        int index = getSizeList().indexOf(getArguments().getString("size"));
        // indexOf gives -1 for an unlisted size, which becomes 0.
        return Math.max(index, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        picker = new CustomNumberPicker(requireContext(), null);
        // Without wrapping, the wheel stops at its first and last value.
        picker.setWrapSelectorWheel(false);
        if (isSizeType()) {
            ArrayList<String> sizeList = getSizeList();
            picker.setMinValue(0);
            // The range stays at least 0..0 even for an empty list, so the maximum never falls
            // below the minimum.
            picker.setMaxValue(Math.max(0, sizeList.size() - 1));
            // Labels are only set when there is an entry to show; the wheel then shows the text
            // while its value stays the index.
            if (!sizeList.isEmpty()) {
                picker.setDisplayedValues(sizeList.toArray(new String[0]));
            }
            picker.setValue(getInitialSizeIndex());
        } else {
            picker.setMinValue(1);
            // Count mode runs 1..limit, with a limit below 1 raised to 1 so the range stays valid.
            picker.setMaxValue(Math.max(1, limit));
            picker.setValue(getInitialCount());
        }
        layout.addView(picker);

        // Kept final so the anonymous dialog's getUrl can return it.
        final String infoUrl = getArguments() == null ? null : getArguments().getString("info_btn");
        if (!TextUtils.isEmpty(infoUrl)) {
            ImageButton infoButton = new ImageButton(requireContext());
            infoButton.setImageResource(android.R.drawable.ic_dialog_info);
            infoButton.setOnClickListener(v -> new PromoWebDialog(requireActivity(), false) {
                @Override
                protected String getUrl() {
                    return infoUrl;
                }
            }.show());
            layout.addView(infoButton);
        }

        // The OK handler reads the wheel when it is pressed, not when the dialog is built.
        return new AlertDialog.Builder(requireContext())
                .setTitle(dialogTitle)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPicked(picker.getValue()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Reports a wheel position to the listener: the entry's index and text for a list, the
     * quantity and its text for a count.
     */
    void onPicked(int value) {
        if (resultListener == null) {
            return;
        }
        if (isSizeType()) {
            ArrayList<String> sizeList = getSizeList();
            // An index outside the list reports nothing; with an empty list the wheel's only value
            // 0 is such a case.
            if (value >= 0 && value < sizeList.size()) {
                resultListener.onResult(value, sizeList.get(value));
            }
        } else {
            // Example: value 3 is reported as 3 with the label "3".
            resultListener.onResult(value, String.valueOf(value));
        }
    }
}

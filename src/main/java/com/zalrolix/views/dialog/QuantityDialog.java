/*
 * Subclasses provide the title, the content view, the quantity and the OK action; onCreateDialog
 * only assembles them into an alert, so getContentView is called each time the dialog is created.
 * There is no cancel button, and getQuantities is not used here.
 */
package com.zalrolix.views.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog around a quantity view; the OK button hands over to onActionDone.
 */
public abstract class QuantityDialog extends DialogFragment {

    public abstract View getContentView();

    protected abstract String getTitle();

    protected abstract int getQuantities();

    protected abstract void onActionDone();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(getTitle())
                .setView(getContentView())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onActionDone())
                .create();
    }
}

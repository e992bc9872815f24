/*
 * Subclasses supply the title, the adapter and optionally the column count; onCreateDialog stacks
 * the adapter's grid above a description text and wraps both in an alert whose OK button calls
 * onActionDone, which dismisses by default. Description visibility may be set before or after the
 * dialog exists: it is stored and applied when the view is made, and applied at once when the view
 * already exists.
 */
package com.zalrolix.views.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Dialog that lists options in a grid; the row a user taps is kept in "selected".
 */
public abstract class GenericSelectDialog<T> extends DialogFragment {
    /**
     * Left for subclasses to set; this class never writes it.
     */
    protected T selected;

    private TextView descriptionView;
    private int descriptionVisibility = View.VISIBLE;

    protected abstract RecyclerView.Adapter getAdapter();

    protected abstract String getTitle();

    protected int getColumns() {
        return 1;
    }

    public View getContentView() {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        // Column counts below 1 are raised to 1, because the grid needs at least one span.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), Math.max(1, getColumns())));
        recyclerView.setAdapter(getAdapter());
        return recyclerView;
    }

    public void setDescriptionVisibility(int visibility) {
        descriptionVisibility = visibility;
        if (descriptionView != null) {
            descriptionView.setVisibility(visibility);
        }
    }

    protected void onActionDone() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        descriptionView = new TextView(requireContext());
        layout.addView(getContentView());
        layout.addView(descriptionView);
        descriptionView.setVisibility(descriptionVisibility);
        return new AlertDialog.Builder(requireContext())
                .setTitle(getTitle())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onActionDone())
                .create();
    }
}

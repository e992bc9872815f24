/*
 * Provides a bottom-sheet shell that subclasses fill in. It inflates a shared layout with title,
 * cancel and next controls, inserts the view returned by getContentView into the content area, and
 * expands the sheet when it starts. Cancel only dismisses and next calls onActionDone. The title
 * comes from getTitle while the view is created, so subclasses must have that text ready by
 * onCreateView.
 */
package com.zalrolix.wrenda.workflow.pages.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.wrendait.R;

public abstract class BasePickerSheet extends BottomSheetDialogFragment {

    private View rootView;
    private TextView titleView, descriptionView, cancelButton, nextButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate so that it is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.layout_bottom_sheet_add_pages, container, false);
        bindTitleViews(rootView);

        ViewGroup contentLayout = rootView.findViewById(R.id.LinearLayout_content);
        contentLayout.addView(getContentView());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The root view's parent is the sheet container that carries the BottomSheetBehavior.
        // Forcing STATE_EXPANDED shows the whole content rather than a peek height.
        BottomSheetBehavior.from((View) rootView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void bindTitleViews(View parentView) {

        cancelButton = parentView.findViewById(R.id.TextView_cancel);
        nextButton = parentView.findViewById(R.id.TextView_next);
        titleView = parentView.findViewById(R.id.TextView_title);
        descriptionView = parentView.findViewById(R.id.TextView_description);

        cancelButton.setOnClickListener(this::onCancelClick);
        nextButton.setOnClickListener(this::onNextClick);
        titleView.setText(getTitle());
    }

    private void onCancelClick(View view) {

        dismiss();
    }

    private void onNextClick(View view) {

        onActionDone();
    }

    protected abstract View getContentView();

    protected abstract void onActionDone();

    protected abstract String getTitle();
}

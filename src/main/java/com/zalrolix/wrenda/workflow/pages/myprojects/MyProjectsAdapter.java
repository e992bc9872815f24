package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;

import java.util.List;

/**
 * Base of the book list adapters (in progress, premade): the edit mode the list shows and the
 * position drawn grayed.
 */
public abstract class MyProjectsAdapter extends ArrayAdapter<PhotoBookSummary> {

    public enum EditMode {
        NO_EDIT_MODE,
        EDIT_MODE,
        INITIALIZED_EDIT_MODE
    }

    /**
     * Position drawn with the gray overlay, -1 for none.
     */
    protected int selectedPosition = -1;

    public MyProjectsAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void setGrayPosition(int position) {
        selectedPosition = position;
    }

    public abstract void refresh();

    public abstract void refresh(List<PhotoBookSummary> summaries);

    public abstract void setEditMode(EditMode mode);

    public abstract void clearAlldeleteChecked();
}

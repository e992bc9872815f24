/*
 * Callbacks for dragging arranged items: hide one, toggle a trash bin, reorder or merge two
 * positions, mark a drag's start and end, and read the page view's width.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

public interface ArrangeItemListener {

    public void setHideItem(int position);

    public void showTrashBin(boolean show);

    public void reorderItems(int originalPosition, int newPosition);

    public void mergeItems(int originalPosition, int newPosition);

    public void beginDrag();

    public void endDrag();

    public int getPageViewWidth();
}

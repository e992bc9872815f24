/*
 * Declares one callback reporting a size's new quantity and finish for the cart item at itemIndex.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

/**
 * Callback told when the editor changes the quantity or finish of one size of a cart item.
 */
public interface ItemQuantityListener {
    public abstract void setItemQuantity(String sizeType, int quantity, String finish, int itemIndex,
                                         int useQuantityRecord);
}

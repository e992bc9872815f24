/*
 * Callback for re-adding a cart project in a changed size and quantity.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

public interface CartItemAdder {
    public abstract void addItemNewSize(String projectId, int projectIndex, String changedSize, int newQuantity,
                                        int operationType);
}

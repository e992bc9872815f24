/*
 * Fixes the option type to DepthOption and adds fields for subclasses; neither is read here.
 */
package com.zalrolix.views.dialog;

/**
 * Select dialog over depth options, opening on the option at initialSelection.
 */
public abstract class ItemSelectDialog extends GenericSelectDialog<DepthOption> {
    protected int initialSelection = 0;
    protected DepthOption selectedItem;
}

/*
 * A single callback for moving a flow to its next step.
 */
package com.zalrolix.wrenda.workflow.pages.account;

public interface Navigator {
    void NavigateNext();
}

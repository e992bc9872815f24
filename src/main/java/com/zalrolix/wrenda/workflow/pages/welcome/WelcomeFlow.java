/*
 * Groups the welcome flow's mode values in one nested enum.
 */
package com.zalrolix.wrenda.workflow.pages.welcome;

public interface WelcomeFlow {
    enum Mode {
        NONE, PRODUCTINFO, BEGIN, BEGIN_PRODUCTINFO
    }
}

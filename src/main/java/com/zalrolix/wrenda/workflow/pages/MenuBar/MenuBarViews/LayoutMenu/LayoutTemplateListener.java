/*
 * Callback contract for receiving an updated LayoutTemplate, answering with a boolean.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import com.zalrolix.wrenda.mode.LayoutTemplate;

public interface LayoutTemplateListener {
    boolean LayoutTempalteUpdated (LayoutTemplate layoutTemplate);
}

/*
 * Callback for opening the privacy page, given a page index to select.
 */
package com.zalrolix.wrenda.workflow.pages.home;

public interface PrivacyNavigator {

    public void NavigateToPrivacy(int selectPage);
    
}

package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import com.zalrolix.wrenda.info.Account
import com.zalrolix.wrenda.tools.SecurePreferenceManager

/**
 * Common contract for springboard items; each handler is meant to be called separately so each one
 * repeats the visibility check.
 */
interface SpringboardItem {
    /**
     * Handle spring board visibility.
     */
    fun handleSpringBoardVisibility()

    /**
     * Set the sub title.
     */
    fun handleSubTitle()

    /**
     * Handle "new" icon visibility.
     */
    fun handleNewIconVisibility()

    /**
     * Adjust spring board view height.
     */
    fun handleSpringBoardHeight()

    /**
     * User defaults key name.
     *
     * @return String
     */
    val appClickKeyName: String

    /**
     * Application name.
     *
     * @return String
     */
    val appName: String

    /**
     * Common functions for the spring board view.
     */
     object SpringboardItemHelper {
        /**
         * User clicked the springboard.
         *
         * @param item SpringboardItem
         */
        @JvmStatic
        fun isItemClicked(item: SpringboardItem): Boolean {
            // An item with no stored key counts as not clicked.
            return SecurePreferenceManager.instance().getBoolean(item.appClickKeyName, false)
        }

        /**
         * Return the free count of the item's app.
         *
         * @return int
         */
        @JvmStatic
        fun getFreeCount(item: SpringboardItem): Int {
            // The count is looked up by appName, so two items sharing a name share a count.
            return Account.getAppFreeCount(item.appName)
        }
    }
}

/*
 * Runs a springboard handler's update steps in a fixed order, with visibility first and height
 * last.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

class SpringboardStatusController {

    companion object Factory {
        lateinit var handler: SpringboardItem

        @JvmStatic
        fun create(handler: SpringboardItem): SpringboardStatusController {
            // Holds the last handler passed to create; each created instance keeps its own.
            Factory.handler = handler
            return SpringboardStatusController().also { it.itemHandler = handler }
        }
    }

    private var itemHandler: SpringboardItem? = null

    fun freshViewStatus() {
        // A controller built with the plain constructor uses the shared handler, and reading it
        // throws UninitializedPropertyAccessException if create was never called.
        val handler = itemHandler ?: Factory.handler
        handler.handleSpringBoardVisibility()
        handler.handleNewIconVisibility()
        handler.handleSubTitle()
        handler.handleSpringBoardHeight()
    }


}

package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

class SpringboardStatusController {

    companion object Factory {
        lateinit var handler: SpringboardItem

        @JvmStatic
        fun create(handler: SpringboardItem): SpringboardStatusController {
            // Shared by all instances, so each create replaces it.
            Factory.handler = handler
            return SpringboardStatusController()
        }
    }

    /**
     * Calling this before create throws, since handler is still uninitialized.
     */
    fun freshViewStatus() {
        handler.handleSpringBoardVisibility()
        handler.handleNewIconVisibility()
        handler.handleSubTitle()
        handler.handleSpringBoardHeight()
    }


}

/*
 * Groups R ids into nested holder classes by resource kind, so library code names them as
 * CommonResources.IdRes.item_name and the like instead of through R directly. The private
 * constructor keeps the outer class from being instantiated.
 */
package com.alnoro.wrenda.commonlibrary;

/**
 * Resource ids that the common library reads by role; each one points at the resource of the
 * same name in this library's R.
 */
public final class CommonResources {

    private CommonResources() {
    }

    /**
     * Holds raw resources, not fonts: both ids below are R.raw entries.
     */
    public static final class Font {
        /** Raw resource read by AppConfig.getSignKey. */
        public static final int slt = R.raw.slt;
        /** Raw text list of emoji code points, one per line. */
        public static final int emoji = R.raw.emoji;
    }

    public static final class Color2 {
        public static final int clr_text_discount = R.color.clr_text_discount;
    }

    public static final class LayoutRes {
        public static final int popupwindow_secret_lab = R.layout.popupwindow_secret_lab;
        public static final int item_server_mode = R.layout.item_server_mode;
        public static final int item_server_mode_content = R.layout.item_server_mode_content;
    }

    /**
     * View ids as int constants, usable wherever findViewById takes an id.
     */
    public static final class IdRes {
        public static final int develop_item = R.id.develop_item;
        public static final int iv_back = R.id.iv_back;
        public static final int tv_apply = R.id.tv_apply;
        public static final int rel_title = R.id.rel_title;
        public static final int item_header = R.id.item_header;
        public static final int content_items = R.id.content_items;
        public static final int item_name = R.id.item_name;
        public static final int cbox_action = R.id.cbox_action;
        public static final int item_debugUrl = R.id.item_debugUrl;
        public static final int item_domain = R.id.item_domain;
    }
}

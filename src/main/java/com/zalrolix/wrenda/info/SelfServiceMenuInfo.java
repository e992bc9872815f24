/*
 * Describes one self-service menu option as parsed from the order's option list, plus a
 * constructor for building one in code. A top-level option either opens its target screen or,
 * through sub_page, a list of ListItemBean options with the same fields but no sub_page of their
 * own, so the menu is at most two levels deep. Gson sets fields by name, so field names must match
 * the JSON keys. There are no setters; the data is only read after it is built.
 */
package com.zalrolix.wrenda.info;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of an order's self-service menu ("pss_list", read with Gson): what the option is
 * called, which screen it opens ("sub_page" lists further options), its type (for example
 * "checkout") and which parameters the next request carries.
 */
public class SelfServiceMenuInfo implements Serializable {

    private String id;
    private String option_title;
    private String target_screen;
    private SubPageBean sub_page;
    private String option_type;
    private List<String> client_param;

    /**
     * Keeps the given list reference itself, so later changes the caller makes to client_param
     * show through getClient_param.
     */
    public SelfServiceMenuInfo(String id, String option_title, String target_screen, SubPageBean sub_page,
                               String option_type, List<String> client_param) {
        this.id = id;
        this.option_title = option_title;
        this.target_screen = target_screen;
        this.sub_page = sub_page;
        this.option_type = option_type;
        this.client_param = client_param;
    }

    public String getId() {
        return id;
    }

    public String getOption_title() {
        return option_title;
    }

    public String getTarget_screen() {
        return target_screen;
    }

    public SubPageBean getSub_page() {
        return sub_page;
    }

    public String getOption_type() {
        return option_type;
    }

    /**
     * Null when the JSON has no "client_param", so callers must handle null.
     */
    public List<String> getClient_param() {
        return client_param;
    }

    public static class SubPageBean implements Serializable {
        private List<ListItemBean> list;

        /**
         * Null when the option has no sub-page.
         */
        public List<ListItemBean> getList() {
            return list;
        }

        public static class ListItemBean implements Serializable {
            private String id;
            private String option_title;
            private String target_screen;
            private String option_type;
            private List<String> client_param;

            public String getId() {
                return id;
            }

            public String getOption_title() {
                return option_title;
            }

            public String getTarget_screen() {
                return target_screen;
            }

            public String getOption_type() {
                return option_type;
            }

            public List<String> getClient_param() {
                return client_param;
            }
        }
    }
}

/*
 * A plain Gson target with public fields: each orientation list holds PageBean slides, each
 * slide's banners hold styled parts, and each part points into its banner's content through a
 * TextRange. Lists absent from the JSON stay null.
 */
package com.zalrolix.wrenda.info;

import java.util.ArrayList;

/**
 * The welcome slides (read with Gson from the server's welcome resource or the bundled default):
 * one list per orientation, paired by slide_pos; each slide has an image and its banner texts.
 */
public class WelcomeInfo {
    public ArrayList<PageBean> portrait;
    public ArrayList<PageBean> landscape;

    public static class PageBean {
        public String image;
        /**
         * Local file of the image once cached; set by the app.
         */
        public String path;
        /**
         * A portrait slide pairs with the landscape slide that has the same value here.
         */
        public int slide_pos;
        public ArrayList<BannerBean> banner;
    }

    public static class BannerBean {
        public String content;
        public int size;
        public String color;
        public String font;
        public int line_height;
        public int spacing;
        public int top_margin;
        public ArrayList<PartBean> parts;
    }

    /**
     * A styled part of a banner's content: the range it covers and its own font, colour and size.
     */
    public static class PartBean {
        public TextRange text_range;
        public String font;
        public String color;
        public int size;
    }

    /**
     * start is the first character index in the banner content and length the number of
     * characters; start 4 and length 3 cover characters 4 to 6.
     */
    public static class TextRange {
        public int start;
        public int length;
    }
}

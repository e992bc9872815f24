/*
 * Holds the rear cover settings parsed from the server as a tree of small beans, all Serializable
 * so the nested beans serialise with the parent. Values are only read here: there are no setters,
 * and Gson fills the private fields by name, so JSON keys such as "max_h" and "place_holder" must
 * match the field names exactly. A key missing from the JSON leaves its object null or its float
 * at 0.
 */
package com.zalrolix.wrenda.info;

import java.io.Serializable;

/**
 * The server's "backcover_preference" (read with Gson): the rear cover's badge image ("snipe"),
 * the logo area and the dedication text slot. Areas are in fractions of the page size.
 */
public class BackCoverConfig implements Serializable {

    /**
     * A fixed version id, so stored instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String snipe;
    private LogoBean logo;
    private DedicationBean dedication;

    public String getSnipe() {
        return snipe;
    }

    public LogoBean getLogo() {
        return logo;
    }

    public DedicationBean getDedication() {
        return dedication;
    }

    /**
     * All four values are fractions of the page; for example w 0.5 on a page 1000 px wide spans
     * 500 px.
     */
    public static class AreaBean implements Serializable {
        private float x;
        private float y;
        private float w;
        private float h;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getW() {
            return w;
        }

        public float getH() {
            return h;
        }
    }

    public static class LogoBean implements Serializable {
        private AreaBean area;

        public AreaBean getArea() {
            return area;
        }
    }

    /**
     * Two colour strings, one for light and one for dark; nothing here picks between them.
     */
    public static class ColorBean implements Serializable {
        private String light;
        private String dark;

        public String getLight() {
            return light;
        }

        public String getDark() {
            return dark;
        }
    }

    public static class DedicationBean implements Serializable {
        private AreaBean area;
        /**
         * Read from the JSON key "max_h"; a missing key leaves 0.
         */
        private float max_h;
        private String align;
        private String verticalAlignment;
        private String face;
        private String place_holder;
        private ColorBean color;

        public AreaBean getArea() {
            return area;
        }

        public float getMax_h() {
            return max_h;
        }

        public String getAlign() {
            return align;
        }

        public String getVerticalAlignment() {
            return verticalAlignment;
        }

        public String getFace() {
            return face;
        }

        public String getPlace_holder() {
            return place_holder;
        }

        public ColorBean getColor() {
            return color;
        }
    }
}

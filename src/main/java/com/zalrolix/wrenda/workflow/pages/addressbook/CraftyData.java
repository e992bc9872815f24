/*
 * Public fields mirror the lookup's JSON keys, so Gson needs these names kept as they are.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import java.util.ArrayList;

/**
 * A postcode lookup result (parsed with Gson): the postcode, its town and counties, and the
 * delivery points at it.
 */
public class CraftyData {
    public String postcode;
    public String town;
    public String postal_county;
    public String traditional_county;
    public int delivery_point_count;
    /**
     * Starts as an empty list, so a result without this key leaves it empty rather than null.
     */
    public ArrayList<deliver_point> delivery_points = new ArrayList<>();

    public static class deliver_point {
        public String organisation_name;
        public String department_name;
        public String line_1;
        public String line_2;
        public String line_3;
    }
}

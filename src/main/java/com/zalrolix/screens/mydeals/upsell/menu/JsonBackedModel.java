/*
 * Abstract base whose toString yields its JSON text, or null without one.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import org.json.JSONObject;

public abstract class JsonBackedModel {

    private JSONObject json;

    @Override
    public String toString() {
        return json != null ? json.toString() : null;
    }
}

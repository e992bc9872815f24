/*
 * Shared store of parsed pop socket layout templates and overlay images, each keyed by its JSON
 * key. parseTemplateJSON and parseTemplateOverlayJSON each replace their whole map, so a template
 * or overlay missing from a new payload disappears. The getters then look entries up by id.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;

public class TemplateManager {
    private static final String TAG = TemplateManager.class.getSimpleName();

    private HashMap<String, LayoutTemplate> templates = new HashMap<String, LayoutTemplate>();
    private HashMap<String, ImageInfo> overlays = new HashMap<String, ImageInfo>();
    private static TemplateManager instance = null;
    private static List<FontStyle> overlayCache = new ArrayList<FontStyle>();

    private TemplateManager()
    {
    }

    public static TemplateManager getInstance()
    {
        if (instance == null)
        {
            instance = new TemplateManager();
        }

        return instance;
    }

    public void parseTemplateJSON(JSONObject json)
    {
        // Clearing first makes each call a full replacement rather than a merge.
        templates.clear();

        Iterator<String> keys = json.keys();

        while (keys.hasNext())
        {
            String key = keys.next();
            // Keys with null values are skipped, so they never produce a template.
            if (!json.isNull(key))
            {
                Logger.debug("PopSocketTemplate", String.format("template id--->%s", key));
                LayoutTemplate template = new LayoutTemplate(json.optJSONObject(key));
                template.setTemplateId(key);
                templates.put(key, template);
            }
        }
    }

    public void parseTemplateOverlayJSON(JSONObject json)
    {
        overlays.clear();
        // names() returns null for an empty object, and the loop condition handles that by doing
        // nothing.
        JSONArray arr = json.names();
        for (int i = 0; arr != null && i < arr.length(); i++)
        {
            String name = arr.opt(i).toString();
            JSONObject item = json.optJSONObject(name);
            ImageInfo overlay = new ImageInfo();
            overlay.url = item.optString("url");
            // Missing numeric fields become NaN through optDouble, and a missing url becomes an
            // empty string.
            overlay.width = (float) item.optDouble("width");
            overlay.height = (float) item.optDouble("height");
            overlay.left = (float) item.optDouble("left");
            overlay.top = (float) item.optDouble("top");
            overlay.right = (float) item.optDouble("right");
            overlay.bottom = (float) item.optDouble("bottom");

            overlays.put(name, overlay);
        }
    }

    public LayoutTemplate getTemplate(String templateId)
    {
        // Returns null for an empty id or before any templates have been parsed.
        if (TextUtils.isEmpty(templateId) || templates == null || templates.isEmpty())
        {
            return null;
        }

        return templates.get(templateId);
    }

    public String getDefaultTemplateId()
    {
        if (templates != null && !templates.isEmpty())
        {
            // Returns the first key in HashMap iteration order, which follows neither the JSON
            // order nor the sort index, so any template can come back as the default.
            for (String id : templates.keySet())
            {
                return id;
            }
        }

        return null;
    }

    public ImageInfo getOverlay(String id)
    {
        if (overlays == null)
        {
            return null;
        }

        // Returns null for an unknown id.
        return overlays.get(id);
    }
}

/*
 * Singleton registry of blanket layout templates and overlay strings, filled from JSON.
 * parseTemplateJSON rebuilds three indexes (by template id, by group identifier and by ratio
 * type), with each ratio list sorted by sort index, and parseTemplateOverlayJSON rebuilds the
 * overlay map keyed by orientation. The static getRatioType ignores orientation, while
 * getOverlayType keeps it, so one size can pick the same templates but different overlays. Lookups
 * return null or nothing useful until the matching parse method has run.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateManager {
    private static final String tag  = TemplateManager.class.getSimpleName();

    public enum RatioType {
        ratio_30x40("30x40"),
        ratio_50x60("50x60"),
        ratio_60x80("60x80");

        private String label;

        RatioType(String label) {
            this.label = label;
        }
    }

    public enum OverlayType {
        overlay_3x4,
        overlay_4x3,
        overlay_5x6,
        overlay_6x5
    }

    private HashMap<RatioType, ArrayList<LayoutTemplate>> templatesByRatio = new HashMap<>();
    private HashMap<OverlayType, String> overlaysByType = new HashMap<>();
    private HashMap<String, LayoutTemplate> templatesById = new HashMap<>();
    private HashMap<String, ArrayList<LayoutTemplate>> templatesByGroup = new HashMap<>();

    private static TemplateManager instance;

    private TemplateManager() {
    }

    /**
     * Created on the first call and shared by every later caller.
     */
    public static TemplateManager getInstance() {
        if (instance ==  null) {
            instance = new TemplateManager();
        }

        return instance;
    }

    /**
     * Orientation does not matter, so 30x40 and 40x30 both give ratio_30x40; any other size, such
     * as 50x50, gives null.
     */
    public static RatioType getRatioType(int width, int height) {
        if ((width == 30 && height == 40) || (width == 40 && height == 30)) {
            return RatioType.ratio_30x40;
        } else if ((width == 50 && height == 60) || (width == 60 && height == 50)) {
            return RatioType.ratio_50x60;
        } else if ((width == 60 && height == 80) || (width == 80 && height == 60)) {
            return RatioType.ratio_60x80;
        }

        return null;
    }

    /**
     * Orientation matters here: 30x40 and 60x80 share the portrait 3:4 overlay, 80x60 gives
     * overlay_4x3, and 50x60 and 60x50 get separate types.
     */
    public static OverlayType getOverlayType(int width, int height) {
        if ((width == 30 && height == 40) || (width == 60 && height == 80)) {
            return OverlayType.overlay_3x4;
        } else if ((width == 40 && height == 30) || (width == 80 && height == 60)) {
            return OverlayType.overlay_4x3;
        } else if (width == 50 && height == 60) {
            return OverlayType.overlay_5x6;
        } else if (width == 60 && height == 50) {
            return OverlayType.overlay_6x5;
        }

        return null;
    }

    /**
     * All indexes are cleared first so that a second call replaces earlier templates. The three
     * ratio lists are put in the map before they are filled, and later adds show through because
     * the map holds the same list objects.
     */
    public void parseTemplateJSON(JSONObject json) {
        templatesById.clear();
        templatesByGroup.clear();
        templatesByRatio.clear();
        ArrayList<LayoutTemplate> templates30x40 = new ArrayList<>();
        ArrayList<LayoutTemplate> templates50x60 = new ArrayList<>();
        ArrayList<LayoutTemplate> templates60x80 = new ArrayList<>();
        templatesByRatio.put(RatioType.ratio_30x40, templates30x40);
        templatesByRatio.put(RatioType.ratio_50x60, templates50x60);
        templatesByRatio.put(RatioType.ratio_60x80, templates60x80);
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String templateId = iterator.next();
            // Null values are skipped; a non-object value gives a template whose parse fails,
            // leaving 0x0 dimensions and a null group, so it is indexed by id and under a null
            // group but joins no ratio list.
            if (json.isNull(templateId)) {
                continue;
            }

            Logger.debug("BlanketTemplate",String.format("template id--->%s", templateId));
            LayoutTemplate template = new LayoutTemplate(json.optJSONObject(templateId));
            template.setTemplateId(templateId);

            templatesById.put(templateId, template);

            // Templates of unsupported sizes still go into the id and group indexes, just into no
            // ratio list.
            TemplateManager.RatioType type = getRatioType(template.width, template.height);
            if (type == RatioType.ratio_30x40) {
                templates30x40.add(template);
            } else if (type == RatioType.ratio_50x60) {
                templates50x60.add(template);
            } else if (type == RatioType.ratio_60x80) {
                templates60x80.add(template);
            }

            // optString gives "" when the group is missing, so all ungrouped templates share the
            // "" key; group lists keep JSON key order and are not sorted.
            String groupIdentifier = template.getGroupIdentifer();
            ArrayList<LayoutTemplate> templatesArray = null;
            if (templatesByGroup.containsKey(groupIdentifier)) {
                templatesArray = templatesByGroup.get(groupIdentifier);
            } else {
                templatesArray  = new ArrayList<>();
                templatesByGroup.put(groupIdentifier, templatesArray);
            }

            templatesArray.add(template);
        }

        // Only the ratio lists are ordered by sort index.
        sortBySortIndex(templates30x40);
        sortBySortIndex(templates50x60);
        sortBySortIndex(templates60x80);

    }

    public void parseTemplateOverlayJSON(JSONObject json) {
        overlaysByType.clear();
        JSONArray keys = json.names();
        for (int i = 0; (keys != null) && i < keys.length(); i++) {
            try {
                String key = keys.get(i).toString();
                String overlay = json.optString(key);
                OverlayType type = null;

                // Keys match ignoring case; any other key leaves the type null and is stored under
                // a null key, which getOverlay never reaches because a null overlay type makes it
                // return early.
                if (key.equalsIgnoreCase("portrait_34")) {
                    type = OverlayType.overlay_3x4;
                } else if (key.equalsIgnoreCase("landscape_34")) {
                    type = OverlayType.overlay_4x3;
                } else if (key.equalsIgnoreCase("portrait_56")) {
                    type = OverlayType.overlay_5x6;
                } else if (key.equalsIgnoreCase("landscape_56")) {
                    type = OverlayType.overlay_6x5;
                }

                overlaysByType.put(type, overlay);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the first template in the group, in JSON key order, whose ratio matches the size.
     * For example, group "A" with 40x30 finds the first template of "A" whose ratio is
     * ratio_30x40.
     */
    public LayoutTemplate get(String groupIdenifer, int width, int height) {
        if (TextUtils.isEmpty(groupIdenifer)) {
            return null;
        }

        TemplateManager.RatioType ratioType = getRatioType(width, height);
        ArrayList<LayoutTemplate> templates = templatesByGroup.get(groupIdenifer);
        if (groupIdenifer == null || ratioType == null || templates == null) {
            return null;
        }

        for (LayoutTemplate template : templates) {
            if (template.getRatioType() == ratioType) {
                return template;
            }
        }

        return null;
    }

    public LayoutTemplate get(String templateId) {
        // Exact, case-sensitive id lookup; null for an empty id or before any parse.
        if (TextUtils.isEmpty(templateId) || templatesById == null || templatesById.isEmpty()) {
            return null;
        }

        return templatesById.get(templateId);
    }

    public ArrayList<LayoutTemplate> getTemplates(String groupIdentifier) {
        if (templatesByGroup == null) {
            return null;
        }

        return templatesByGroup.get(groupIdentifier);
    }

    /**
     * Resolves the id to its group and returns the whole group list, which includes the template
     * itself.
     */
    public ArrayList<LayoutTemplate> getTemplatesByTemplateId(String templateId) {
        LayoutTemplate template = get(templateId);
        if (template == null) {
            return null;
        }

        return getTemplates(template.getGroupIdentifer());
    }

    /**
     * Returns the list held in the map itself, sorted by sort index; orientation is ignored, so
     * 30x40 and 40x30 give the same list.
     */
    public ArrayList<LayoutTemplate> getTemplates(int width, int height) {
        if (templatesByRatio == null) {
            return null;
        }

        RatioType ratioType = getRatioType(width, height);
        if (ratioType == null) {
            return null;
        }

        return templatesByRatio.get(ratioType);
    }

    private void sortBySortIndex(ArrayList<LayoutTemplate> templates) {
        if (templates == null || templates.isEmpty()) {
            return;
        }

        Collections.sort(templates, new Comparator<LayoutTemplate>() {
            @Override
            public int compare(LayoutTemplate o1, LayoutTemplate o2) {
                // Ascending order, e.g. indices 999, 0 and 2 end up as 0, 2, 999; Collections.sort
                // keeps equal indices in their insertion order.
                return o1.getSortIndex() - o2.getSortIndex();
            }
        });
    }

    /**
     * Orientation-aware, e.g. 60x80 maps to overlay_3x4, the value stored under the "portrait_34"
     * key.
     */
    public String getOverlay(int width, int height) {
        if (overlaysByType == null) {
            return null;
        }

        OverlayType overlayType = getOverlayType(width, height);
        if (overlayType == null) {
            return null;
        }

        return overlaysByType.get(overlayType);
    }
}

/*
 * Process-wide singleton that holds the layout templates and overlay images for the product being
 * edited. The static updateTemplates parses a config JSON into static journal maps and starts a
 * font download for each caption slot. configParam then copies those maps into the instance's
 * templates and overlays for the current product type and loads the last edited template id from
 * SecurePrefs. Calling configParam before updateTemplates leaves the instance maps empty or stale.
 * cacheAllImageAssets gathers sample, mask and overlay URLs for mug, pillow and journal products
 * and passes them to ImageCacheManager in one array.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.FontCache;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateManager {

    private static final String logTag = TemplateManager.class.getSimpleName();

    private static TemplateManager instance = new TemplateManager();

    //Template content
    private HashMap<String, Object> templates = new HashMap<>();
    private HashMap<String, String> overlays = new HashMap<>();
    /**
     * Loaded only by configParam. saveLastEditTemplateId writes SecurePrefs without updating this
     * field, so the getter returns the value read at the last configParam.
     */
    private String lastEditTemplateId = "";

    //all journal template
    private static String templatesKey = "templates";
    private static String journalKey = "journal";
    /**
     * Static, so data parsed by updateTemplates is shared across the process until the next update
     * replaces it. The instance maps hold copies that configParam makes.
     */
    private static HashMap<String, JournalLayoutTemplate> journalTemplates = new HashMap<>();
    private static JSONObject journalConfig;
    private static String overlaysKey = "journal_overlays";
    private static HashMap<String, String> overlayMap = new HashMap<>();

    private TemplateManager() {
    }

    public static TemplateManager getInstance() {
        return instance;
    }

    public void configParam() {
        if (MyDealsUpsellManager.getInstance().getProductInfo() != null) {
            // Only JOURNAL is handled; for any other type the maps keep whatever they held before.
            switch (MyDealsUpsellManager.getInstance().getProductInfo().getType()) {
                case JOURNAL:
                    this.templates.clear();
                    this.templates.putAll(journalTemplates);
                    this.overlays.clear();
                    this.overlays.putAll(overlayMap);
                    this.activeConfig = journalConfig;
                    break;
                default:
                    break;
            }
            // Keyed by the product type's value plus "_last_edit_template_id", giving one entry
            // per product type. An absent entry yields an empty string.
            this.lastEditTemplateId = SecurePrefs.instance()
                    .getString(MyDealsUpsellManager.getInstance().getProductInfo().getType().getValue() + "_last_edit_template_id", "");
        }
    }

    public String getLastEditTemplateId() {
        return this.lastEditTemplateId;
    }

    /**
     * Needs product info set, since it is dereferenced here without the check configParam makes.
     */
    public void saveLastEditTemplateId(String id) {
        SecurePrefs.instance().putString(
                MyDealsUpsellManager.getInstance().getProductInfo().getType().getValue() + "_last_edit_template_id", id);
    }

    public void removeLastEditTemplateId(String id) {
        // Builds the key from the argument itself, so clearing what saveLastEditTemplateId stored
        // takes the product type value as the argument.
        SecurePrefs.instance().remove(id + "_last_edit_template_id");
    }

    /**
     * Unchecked cast: the map holds whatever template type configParam loaded, so a wrong T
     * surfaces as a ClassCastException where the values are used.
     */
    @SuppressWarnings("unchecked")
    public <T> HashMap<String, T> getTemplates() {
        return (HashMap<String, T>) this.templates;
    }

    @SuppressWarnings("unchecked")
    public <T> T getTemplate(String id) {
        // Returns null for an empty id, an empty map or an unknown id.
        if (!TextUtils.isEmpty(id) && (this.templates != null) && (this.templates.size() > 0)) {
            return (T) this.templates.get(id);
        }
        return null;
    }

    public HashMap<String, String> getOverlays() {
        return this.overlays;
    }

    private JSONObject activeConfig;

    public static void updateTemplates(JSONObject json) {
        JSONObject templateList = json.optJSONObject(templatesKey);
        // Without a "templates" object nothing changes, and a missing journal or overlay section
        // leaves the matching static map as it was.
        if (templateList == null) {
            return;
        }
        JSONObject em = templateList.optJSONObject(journalKey);
        if (em != null) {
            journalTemplates.clear();
            for (Iterator iterator = em.keys(); iterator.hasNext(); ) {
                String eTid = iterator.next().toString();
                // Entries whose value is JSON null are skipped, and each key becomes its
                // template's id.
                if (!em.isNull(eTid)) {
                    Logger.debug("JournalTemplate", String.format("template id--->%s", eTid));
                    JournalLayoutTemplate t = new JournalLayoutTemplate(em.optJSONObject(eTid));
                    t.setTemplateId(eTid);
                    journalTemplates.put(eTid, t);
                    Object[] slots = t.getCaptionSlots().toArray();
                    for (Object s : slots) {
                        CaptionSlot o = (CaptionSlot) s;
                        // Starts a font download for every caption slot's fontUrl.
                        FontCache.getInstance().downloadAndCacheFont(o.fontUrl);
                    }
                }
            }
        }
        //overlay
        em = templateList.optJSONObject(overlaysKey);
        if (em != null) {
            overlayMap.clear();
            JSONArray overlayNames = em.names();
            if (overlayNames != null) {
                for (int i = 0; i < overlayNames.length(); i++) {
                    try {
                        String key = overlayNames.get(i).toString();
                        // optString stores non-string values in their text form.
                        String overlay = em.optString(key);
                        overlayMap.put(key, overlay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void cacheAllImageAssets() {
        // Each source map that is null or empty is skipped. For each template, both the sample URL
        // and the mask layer go into the array.
        JSONArray array = new JSONArray();
        Map<String, com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate> mugTemplates =
                PreferenceManager.getInstance().getMugTemplates();
        if (mugTemplates != null && mugTemplates.size() > 0) {
            for (com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate lt : mugTemplates.values()) {
                array.put(lt.getSampleUrl());
                array.put(lt.getMaskLayer());
            }
        }
        Map<String, String> mugOverlays = PreferenceManager.getInstance().getMugOverlays();
        if (mugOverlays != null && mugOverlays.size() > 0) {
            for (String s : mugOverlays.values()) {
                array.put(s);
            }
        }

        Map<String, PillowLayoutTemplate> pillowTemplates =
                PreferenceManager.getInstance().getPillowTemplates();
        if (pillowTemplates != null && pillowTemplates.size() > 0) {
            for (PillowLayoutTemplate plt : pillowTemplates.values()) {
                array.put(plt.getSampleUrl());
                array.put(plt.getMaskLayer());
            }
        }
        Map<String, String> pillowOverlays = PreferenceManager.getInstance().getPillowOverlays();
        if (pillowOverlays != null && pillowOverlays.size() > 0) {
            for (String s : pillowOverlays.values()) {
                array.put(s);
            }
        }

        if (journalTemplates != null && journalTemplates.size() > 0) {
            for (JournalLayoutTemplate jlt : journalTemplates.values()) {
                array.put(jlt.getSampleUrl());
                array.put(jlt.getMaskLayer());
            }
        }
        if (overlayMap != null && overlayMap.size() > 0) {
            for (String s : overlayMap.values()) {
                array.put(s);
            }
        }
        ImageCacheManager.getInstance().initPicMap(array);
    }
}

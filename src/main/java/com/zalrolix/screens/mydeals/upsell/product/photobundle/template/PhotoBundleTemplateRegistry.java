/*
 * Keeps one shared registry, created lazily by getInstance, that maps template ids to
 * PhotoBundleTemplate objects. Its constructor registers a single template under
 * "default_template_id", the same id the view factory uses to fetch the matching item from
 * PhotoBundleItemStore.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoBundleTemplateRegistry {
    private final static String className = PhotoBundleTemplateRegistry.class.getSimpleName();
    private static PhotoBundleTemplateRegistry instance = null;

    private static List<FontStyle> templateList = new ArrayList<>();

    private HashMap<String, PhotoBundleTemplate> templates;

    private PhotoBundleTemplateRegistry(){
        templates = new HashMap<>();
        templates.put("default_template_id", new PhotoBundleTemplate());
    }

    public static PhotoBundleTemplateRegistry getInstance() {
        if(instance == null) {
            instance = new PhotoBundleTemplateRegistry();
        }
        return instance;
    }

    /**
     * Returns null for a null or empty id and for any unregistered id, so callers must check the
     * result.
     */
    public PhotoBundleTemplate getTemplate(String tid) {
        if (TextUtils.isEmpty(tid) || templates == null || templates.isEmpty()) {
            return null;
        }
        return templates.get(tid);
    }
}

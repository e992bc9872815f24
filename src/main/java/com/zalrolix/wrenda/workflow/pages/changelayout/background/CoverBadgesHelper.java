package com.zalrolix.wrenda.workflow.pages.changelayout.background;

import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.info.BadgesInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the most recently loaded badge configuration as static state shared by every caller.
 */
public class CoverBadgesHelper {

    /**
     * badges config info
     */
    private static BadgesInfo badgesInfo;

    /***
     * update badges info from its JSON configuration
     * @param badgesJsonObj JSON object with "badge_urls" and "templates"; ignored when null
     */
    public static void updateBadgesInfo(JSONObject badgesJsonObj){
        if(badgesJsonObj == null){
            return;
        }
        // Each call replaces the whole config; a null argument keeps the previous one.
        badgesInfo = GsonHolder.getGsonInstance().fromJson(badgesJsonObj.toString(), BadgesInfo.class);
    }

    /***
     * look up the badge image url configured for a template
     * @param templateId template id
     * @return the badge url, or null when none is configured
     */
    public static String getTemplateBadgesUrl(String templateId){
        // The lookup runs from template id to badge type, then to a url map keyed by badge type
        // id, then by badge_template_type. Any missing link returns null.
        if(badgesInfo != null && badgesInfo.templates != null && badgesInfo.badge_urls != null ){
            if(badgesInfo.templates.containsKey(templateId)){

                BadgesInfo.BadgesType badgesType = badgesInfo.templates.get(templateId);
                if(badgesType != null && badgesInfo.badge_urls.containsKey(badgesType.badge_type_id)){

                    Map<String,String> urlMap = badgesInfo.badge_urls.get(badgesType.badge_type_id);
                    if(urlMap != null){
                        Logger.info("CoverBadgesHelper","templateId "+templateId);
                        return urlMap.get(badgesType.badge_template_type);
                    }
                }
            }
        }
        return null;
    }
}

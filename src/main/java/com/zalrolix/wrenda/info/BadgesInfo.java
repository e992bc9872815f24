/*
 * Holds badge data: a two-level string map of URLs and templates carrying a type and a type id.
 */
package com.zalrolix.wrenda.info;

import java.util.Map;

public class BadgesInfo {

  public Map<String, Map<String, String>> badge_urls;
  public Map<String, BadgesType> templates;

  public static class BadgesType {
    public String badge_template_type;
    public String badge_type_id;
  }
}

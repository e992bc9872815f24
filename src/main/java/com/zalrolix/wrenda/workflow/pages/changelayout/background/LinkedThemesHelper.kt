/*
 * Holds a map from template id to a list of background ids parsed from JSON, and turns it on
 * request into an ordered list of BackgroundFill objects. updateJson replaces the map and empties
 * the cache of resolved lists, since those were built from the old ids. getLinkedThemeList
 * resolves each id by its prefix, orders the results by the menu list for the given layout and
 * caches them per template and layout flag. It also holds linkedWDBackgroundBase, the last
 * background picked, which ChangeLayoutAdapter writes on each tap.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout.background

import com.google.gson.reflect.TypeToken
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.info.DeveloperPreferences
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill
import org.json.JSONObject
import java.lang.reflect.Type

object LinkedThemesHelper {
    /**
     * Template id to raw background ids, in the order the JSON gives them.
     */
    private val linkedIdsByTemplate: MutableMap<String, List<String>> = LinkedHashMap()
    /**
     * Keyed as "templateId:isCropLayout", for example "t1:true".
     */
    private val cachedThemeLists: MutableMap<String, List<BackgroundFill>> = LinkedHashMap()
    var linkedWDBackgroundBase: BackgroundFill? = null

    fun updateJson(jsonObject: JSONObject?) {
        // A null object leaves both the map and the cache as they were.
        if (jsonObject == null) return
        val type: Type = LinkedThemeMapType().type
        val parsedMap: Map<String, List<String>>? = GsonHolder.getGsonInstance().fromJson(jsonObject.toString(), type)
        // A null parse result also leaves the old state; a non-null map replaces it entirely.
        if (parsedMap != null) {
            linkedIdsByTemplate.clear()
            linkedIdsByTemplate.putAll(parsedMap)
            cachedThemeLists.clear()
        }
    }

    fun getLinkedThemeList(templateId: String, isCropLayout: Boolean): List<BackgroundFill> {
        // The cache is keyed by template id and layout, so each layout keeps its own filtered
        // order.
        val cacheKey = "$templateId:$isCropLayout"
        cachedThemeLists[cacheKey]?.let {
            Logger.i("LinkedThemesHelper", "getLinkedThemeListFromCache")
            return getCachedThemeList(cacheKey)
        }
        val linkedIds = linkedIdsByTemplate[templateId]
        val linkedBackgrounds: MutableList<BackgroundFill> = ArrayList()
        // A missing or empty id list is cached as empty, so later calls return from the cache.
        if (linkedIds == null || linkedIds.isEmpty()) {
            cachedThemeLists[cacheKey] = emptyList()
            return emptyList()
        }
        for (id in linkedIds) {
            var bg: BackgroundFill?
            bg = if (id.startsWith("theme_")) {
                DeveloperPreferences.getThemeByName(id) as BackgroundFill?
            } else if (id.startsWith("#")) {
                DeveloperPreferences.getColorByName(id) as BackgroundFill?
            } else {
                DeveloperPreferences.getPatternByName(id) as BackgroundFill?
            }
            bg?.let{ linkedBackgrounds.add(it) }
        }
        val sorted: List<BackgroundFill> = sortThemes(linkedBackgrounds, isCropLayout)
        cachedThemeLists[cacheKey] = sorted
        return sorted
    }

    private fun getCachedThemeList(templateId: String): List<BackgroundFill> {
        return cachedThemeLists[templateId] ?: emptyList()
    }

    /**
     * Output follows the menu list order, grouped as colorName "theme_" entries first, then
     * others, then "#" entries; menu items absent from themes are dropped. For example, with menu
     * order dots, #x, theme_a and all three linked, the result is theme_a, dots, #x.
     */
    private fun sortThemes(themes: List<BackgroundFill>, isCropLayout: Boolean): List<BackgroundFill> {
        val menuList = DeveloperPreferences.getMenuList(isCropLayout)
        val allThemes = ArrayList<BackgroundFill>()
        val otherThemes = ArrayList<BackgroundFill>()
        val hexThemes = ArrayList<BackgroundFill>()
        val sortedThemes = ArrayList<BackgroundFill>()
        for (item in menuList) {
            if (themes.contains(item)) {
                when {
                    item.colorName.startsWith("theme_") -> allThemes.add(item)
                    item.colorName.startsWith("#") -> hexThemes.add(item)
                    else -> otherThemes.add(item)
                }
            }
        }
        sortedThemes.addAll(allThemes)
        sortedThemes.addAll(otherThemes)
        sortedThemes.addAll(hexThemes)
        return sortedThemes
    }

    /**
     * A TypeToken subclass keeps the generic Map type at runtime so Gson can build the nested
     * lists.
     */
    class LinkedThemeMapType
        : TypeToken<Map<String, List<String>>>()
}

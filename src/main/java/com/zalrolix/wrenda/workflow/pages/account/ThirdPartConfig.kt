/*
 * Holds the process-wide third-party sign-in settings and lets a server JSON overwrite them in
 * place. By default both buttons are shown and Facebook is listed first.
 */
package com.zalrolix.wrenda.workflow.pages.account

import org.json.JSONArray
import org.json.JSONObject

object ThirdPartConfig {
    data class ThirdPartInfo(
        val isHideAll: Boolean,
        var googleShow: Boolean,
        var faceBookShow: Boolean,
        val listSort: ArrayList<String>
    )

    val thirdPartInfo = ThirdPartInfo(
        false,
        true,
        true,
        arrayListOf("facebook", "google")
    )

    /**
     * Only keys present in json are applied. A switch is on only when it equals 1, so 0 or 2 both
     * hide the button. getJSONArray throws before clear() when the sort value is not an array, so
     * the old order is kept.
     */
    fun updateJson(json: JSONObject?) {
        json ?: return
        try {
            if (json.has("google_sign_in_switch")) {
                thirdPartInfo.googleShow = json.optInt("google_sign_in_switch") == 1
            }
            if (json.has("facebook_sign_in_switch")) {
                thirdPartInfo.faceBookShow = json.optInt("facebook_sign_in_switch") == 1
            }
            if (json.has("third_part_login_btn_sort")) {
                val jsonArray: JSONArray = json.getJSONArray("third_part_login_btn_sort")
                thirdPartInfo.listSort.clear()
                for (i in 0 until jsonArray.length()) {
                    thirdPartInfo.listSort.add(jsonArray.optString(i))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

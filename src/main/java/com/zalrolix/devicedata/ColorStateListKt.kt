/*
 * Builds a two-entry color list: enabled views get enabledColor, and all others get defaultColor,
 * because the empty second state matches anything the first one misses.
 */
@file:JvmName("ColorStateListKt")

package com.zalrolix.devicedata

import android.content.res.ColorStateList

fun createColorStateList(enabledColor: Int, defaultColor: Int): ColorStateList {
    val colors = intArrayOf(enabledColor, defaultColor)
    val states = arrayOfNulls<IntArray>(2)
    states[0] = intArrayOf(android.R.attr.state_enabled)
    states[1] = intArrayOf()
    return ColorStateList(states, colors)
}

/*
 * Pairs portrait and landscape page data. local defaults to false, and both drawable resource ids
 * default to 0.
 */
package com.zalrolix.wrenda.info

class WelcomePage(
    var portrait: WelcomeInfo.PageBean,
    var landscape:WelcomeInfo.PageBean,
    var local: Boolean = false,
    var drawableResId: Int = 0,
    var drawableLandResId: Int = 0
)

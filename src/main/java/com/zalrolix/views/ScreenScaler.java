/*
 * A static helper: the design width is chosen on every call from the device type, then the size is
 * scaled by screen width over that design width.
 */
package com.zalrolix.views;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;

/**
 * Turns a size given on the design canvas of the device class (750 wide for phones, 1536 for 3:4
 * pads, 1440 for 1:2 phones) into pixels of this screen's width.
 */
public class ScreenScaler {

    public static double getSizeAfterScale(double size) {
        float designWidth = 750f;
        CommonUtils.ScreenType screenType = CommonUtils.checkDeviceType(AppConfig.getApplication());
        if (screenType == CommonUtils.ScreenType.PAD_3x4) {
            designWidth = 1536f;
        } else if (screenType == CommonUtils.ScreenType.PHONE_1x2) {
            designWidth = 1440f;
        }
        // Example: 100 design units on a 1080-pixel-wide phone give 100 * 1080 / 750 = 144 pixels.
        return size * AppConfig.getApplication().getResources().getDisplayMetrics().widthPixels / designWidth;
    }
}

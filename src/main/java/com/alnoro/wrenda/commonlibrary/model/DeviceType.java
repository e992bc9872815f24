/*
 * Classifies the device as PHONE or TABLET each time getDeviceType is called, by asking
 * DeviceUtils about AppConfig's application.
 */
package com.alnoro.wrenda.commonlibrary.model;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;

public enum DeviceType {

    PHONE,
    TABLET;

    public static DeviceType getDeviceType()
    {
        return DeviceUtils.isPossibleTabletDevice(AppConfig.getApplication()) ? TABLET : PHONE;
    }
}

/*
 * Decides whether the device runs EMUI, first from Build.BRAND and, failing that, from keys read
 * out of build.prop.
 */
package com.zalrolix.wrenda.tools;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Checks to see if the phone is running EMUI.
 */
public class EmuiChecker {
    /**
     * Checks to see if we on an Emui enabled device. If an error occures when reading the properties will return false.
     * 
     * @return true if we are on an EMUI device.
     */
    public static boolean isEMUI() {
        try {
            // The brand check comes first because it needs no file read.
            if(!TextUtils.isEmpty(Build.BRAND) && Build.BRAND.equalsIgnoreCase("Huawei")) {
            	return true;
            }
            BuildProperties buildProperties = BuildProperties.newInstance();
            // Either the EMUI version key is present at all, whatever its value, or the product
            // brand key equals the same brand string ignoring case. A missing brand key compares
            // as empty and fails.
            return buildProperties.getProperty("ro.build.version.emui", null) != null ||
                buildProperties.getProperty("ro.product.brand", "").equalsIgnoreCase("Huawei");
        } catch (IOException e) {
            return false; // Just assume it isn't...
        }
    }
}

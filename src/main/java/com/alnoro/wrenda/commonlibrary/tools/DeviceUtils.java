package com.alnoro.wrenda.commonlibrary.tools;

/**
 * Another name of {@link CommonUtils}; its static methods and DeviceType are reached through this one.
 */
public class DeviceUtils extends CommonUtils {
}

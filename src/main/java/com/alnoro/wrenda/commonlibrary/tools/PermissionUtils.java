/*
 * Has one method, which returns whatever PermissionHelper.getInstance returns.
 */
package com.alnoro.wrenda.commonlibrary.tools;

/**
 * Another name for the {@link PermissionHelper} singleton.
 */
public class PermissionUtils {

    public static PermissionHelper getInstance() {
        return PermissionHelper.getInstance();
    }
}

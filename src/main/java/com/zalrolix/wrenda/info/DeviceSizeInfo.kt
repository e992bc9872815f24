/*
 * Holds a device type string paired with a mutable Size value.
 */
package com.zalrolix.wrenda.info

import android.util.Size

data class DeviceSizeInfo(
    var deviceType: String,
    var size: Size
)

/*
 * Reads upload-count limits from secure preferences, defaulting to 2 local and 10 server uploads.
 */
package com.zalrolix.common;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;

public class UploadLimits {
    public static int getLocalUploadNumber() {
        return SecurePrefs.instance().getInt("LocalUploadNum", 2);
    }

    public static int getServerUploadNumber() {
        return SecurePrefs.instance().getInt("ServerUploadNum", 10);
    }
}

/*
 * Passes LibManager's isSecurePreferenceUseRc4() flag as the last argument of the
 * SecurePreferences constructor, so the flag is read again each time an instance is built.
 */
package com.zalrolix.fplib.secure;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;
import com.zalrolix.fplib.LibManager;

public class Rc4SecurePreferences extends SecurePreferences {
    public Rc4SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        super(context, preferenceName, secureKey, encryptKeys, LibManager.isSecurePreferenceUseRc4());
    }
}

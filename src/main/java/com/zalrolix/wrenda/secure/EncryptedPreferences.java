/*
 * Subclass of SecurePreferences that passes its four arguments straight through and always sets
 * the superclass constructor's fifth boolean argument to true.
 */
package com.zalrolix.wrenda.secure;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.database.SecurePreferences;

/**
 * Encrypted preferences.
 */
public class EncryptedPreferences extends SecurePreferences {

    public EncryptedPreferences(Context context, String contentProvider, String encryptPassword, boolean secure) {
        super(context, contentProvider, encryptPassword, secure, true);
    }
}

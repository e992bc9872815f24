/*
 * Reads and writes preferences through a newer encrypted store while still serving, and moving
 * over, entries in an older file whose names and values were encrypted with ciphers derived from
 * the caller's secret. An AppConfig flag picks the newer store: an androidx
 * EncryptedSharedPreferences file named "enc_" plus the name, or a MoreSecurePreferences file
 * named "more_secure_" plus the name. Each is created once per file name and shared through static
 * maps. Puts go to the chosen store and reach the older file only when that store could not be
 * created. Reads try the chosen store first and then the older file; a value found in the older
 * file is copied into the chosen store and deleted there, so each entry moves over on its first
 * successful read.
 */
package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("serial")
public class SecurePreferences {
    /**
     * Unchecked wrapper for cipher and charset failures; the getters catch it and return their
     * default.
     */
    public static class SecurePreferencesException extends RuntimeException {
        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }

    /**
     * The older file, opened under the caller's name; reads fall back to it, and remove and clear
     * act on it as well.
     */
    private final SharedPreferences prefs;
    /**
     * Set by useRc4 in the constructor; transformation also labels the SecretKeySpec.
     */
    private String transformation;
    private String keyTransformation;
    private final boolean encryptKeys;

    /**
     * Shared across the process and keyed by file name, so every instance for the same name reuses
     * one MoreSecurePreferences and its name cache.
     */
    private static final HashMap<String, MoreSecurePreferences> moreSecureInstances = new HashMap<>();
    /**
     * Stays null when the flag selects the other store or creation failed; every method then uses
     * the older file instead.
     */
    private MoreSecurePreferences moreSecurePrefs = null;
    /**
     * Shared across the process and keyed by file name, so EncryptedSharedPreferences.create runs
     * once per file name.
     */
    private static final HashMap<String, SharedPreferences> googlePrefsInstances = new HashMap<>();
    private SharedPreferences encryptedPrefs = null;

    // 只用来统计老版本保存的数据
    private ArrayList<String> existingKeys = new ArrayList<>();

    /**
     * The value ciphers share the key and the IV; the name ciphers take no IV, so a given name
     * always encrypts to the same text, which lookups in the older file rely on.
     */
    private Cipher valueEncryptCipher;
    private Cipher valueDecryptCipher;
    private Cipher keyEncryptCipher;
    private Cipher keyDecryptCipher;
    /**
     * True only after all four ciphers were initialised; while false, the older file is read and
     * written as plain text.
     */
    private boolean initialized;
    /**
     * Read once from AppConfig; it decides which newer store every method consults.
     */
    private boolean useEncryptedPrefs;

    /**
     * Maps caller names to stored names in the older file; getPrefKey fills it lazily and it is
     * not shared between instances.
     */
    private HashMap<String, String> keyCache = new HashMap<>();

    /**
     * @param secureKey this key will be used for encrypting the key-value pairs and should be the same on each run
     *                  to be able to read the preferences storage. If this value is changed after preferences files have already been written,
     *                  they cannot be read.
     */
    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys, boolean useRc4) {
        // The flag swaps in AES/CFB8 without padding for values and the RC4 stream cipher for
        // names; data can be read back only with the same choice and the same secureKey.
        if (useRc4) {
            transformation = "AES/CFB8/NoPadding";
            keyTransformation = "RC4";
        } else {
            transformation = "AES/CBC/PKCS5Padding";
            keyTransformation = "AES/ECB/PKCS5Padding";
        }
        this.prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;

        // A cipher setup failure only clears initialized; the older file then holds plain text.
        try {
            valueEncryptCipher = Cipher.getInstance(transformation);
            valueDecryptCipher = Cipher.getInstance(transformation);
            keyEncryptCipher = Cipher.getInstance(keyTransformation);
            keyDecryptCipher = Cipher.getInstance(keyTransformation);
            initCiphers(secureKey);
            initialized = true;

        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            initialized = false;

        }

        // Only the store that matches the current flag is consulted, so entries moved into the
        // other store on an earlier run are not read.
        useEncryptedPrefs = AppConfig.isApplyGoogleEncryptedSharedPref();
        if (useEncryptedPrefs) {
            try {
                String v1PreferencesName = "enc_" + preferenceName;
                // Reuses the instance already created in this process for the same file name.
                if (googlePrefsInstances.containsKey(v1PreferencesName)) {
                    encryptedPrefs = googlePrefsInstances.get(v1PreferencesName);
                } else {
                    // The master key uses AES-256-GCM; names are encrypted deterministically with
                    // AES-256-SIV and values with AES-256-GCM. On failure encryptedPrefs stays
                    // null and only the trace is printed.
                    SharedPreferences v1Prefs = EncryptedSharedPreferences.create(
                            context,
                            v1PreferencesName,
                            new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    encryptedPrefs = v1Prefs;
                    googlePrefsInstances.put(v1PreferencesName, v1Prefs);
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even if creation failed; the list is consulted only while encryptedPrefs is
            // non-null.
            collectAllExistingKeys();
        } else {
            try {
                String v2PrefName = "more_secure_" + preferenceName;
                if (moreSecureInstances.containsKey(v2PrefName)) {
                    moreSecurePrefs = moreSecureInstances.get(v2PrefName);
                } else {
                    // Passing true also encrypts names in the newer file; MoreSecurePreferences
                    // fetches its own key and IV and does not use secureKey.
                    MoreSecurePreferences newPref = new MoreSecurePreferences(context, v2PrefName, true);
                    moreSecurePrefs = newPref;
                    moreSecureInstances.put(v2PrefName, newPref);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Records the caller-facing form of every name in the older file, so the getters can skip the
     * older file for names never stored there. Names that fail to decrypt, such as raw set names
     * from putStringSet, are kept as stored, which is the form getStringSet compares. Only names
     * are read, so the unchecked cast never touches the values. The list is a snapshot that is not
     * pruned after migration, and a second call appends duplicates, which contains tolerates.
     */
    public void collectAllExistingKeys() {
        Map<String, String> allKeys = (Map<String, String>) prefs.getAll();
        if (allKeys != null && allKeys.size() > 0) {
            for (Map.Entry<String, String> item : allKeys.entrySet()) {
                existingKeys.add(decryptKey(item.getKey()));
            }
        }
    }

    /**
     * Value and name ciphers share one key derived from secureKey; only the value ciphers take the
     * IV.
     */
    protected void initCiphers(String secureKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec ivSpec = getIv();
        SecretKeySpec secretKey = getSecretKey(secureKey);
        valueEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        valueDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        keyEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
        keyDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
    }

    protected IvParameterSpec getIv() {
        String iv = "fldsjfodasjifudslfjdsaofshaufihadsf";

        /*
         * The IV needs to be the same each time getIv is invoked, so it is taken from a fixed string,
         * cut to the cipher's block size.
         */
        byte[] ivBytes = new byte[valueEncryptCipher.getBlockSize()];// 16 bytes
        // The string's default-charset bytes must number at least the block size; for AES only the
        // first 16 are used.
        System.arraycopy(iv.getBytes(), 0, ivBytes, 0, valueEncryptCipher.getBlockSize());
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        return ivSpec;
    }

    /**
     * The 32-byte SHA-256 digest gives a 256-bit AES key; the same key also drives the RC4 name
     * cipher when useRc4 is set.
     */
    protected SecretKeySpec getSecretKey(String secureKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(secureKey);

        return new SecretKeySpec(keyBytes, transformation);
    }

    protected byte[] createKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");

        digester.reset();
        byte[] result = digester.digest(key.getBytes("UTF-8"));
        return result;
    }

    /**
     * Writes to the chosen newer store when it exists and leaves any older entry alone; reads
     * check the newer store first, so the new value shadows the old one. Only when that store is
     * null does the value go to the older file, where null removes the entry.
     */
    public SecurePreferences putString(final String key, final String value) {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().putString(key, value).commit();
                return this;
            }

        } else if (moreSecurePrefs != null) {
            moreSecurePrefs.putString(key, value);
            return this;
        }

        String finalKey = getPrefKey(key);
        if (value == null) {
            prefs.edit().remove(finalKey).commit();
        } else {
            putEncryptedValue(finalKey, value);
        }
        return this;
    }

    /**
     * Newer stores keep the native int type; the older-file fallback stores decimal text, e.g. 7
     * as "7", which getInt parses back.
     */
    public SecurePreferences putInt(final String key, final int value) {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().putInt(key, value).commit();
                return this;
            }

        } else if (moreSecurePrefs != null) {
            moreSecurePrefs.putInt(key, value);
            return this;
        }

        return putString(key, Integer.toString(value));
    }

    public SecurePreferences putLong(final String key, final long value) {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().putLong(key, value).commit();
                return this;
            }

        } else if (moreSecurePrefs != null) {
            moreSecurePrefs.putLong(key, value);
            return this;
        }

        return putString(key, Long.toString(value));
    }

    public SecurePreferences putFloat(final String key, final float value) {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().putFloat(key, value).commit();
                return this;
            }

        } else if (moreSecurePrefs != null) {
            moreSecurePrefs.putFloat(key, value);
            return this;
        }

        return putString(key, Float.toString(value));
    }

    public SecurePreferences putBoolean(final String key, final boolean value) {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().putBoolean(key, value).commit();
                return this;
            }

        } else if (moreSecurePrefs != null) {
            moreSecurePrefs.putBoolean(key, value);
            return this;
        }

        return putString(key, Boolean.toString(value));
    }

    /**
     * True if either the chosen newer store or the older file has the name; unlike the getters, it
     * checks the older file without consulting existingKeys.
     */
    public boolean contains(final String key) {
        // 首先判断是否为新版本。
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null && encryptedPrefs.contains(key)) {
                return true;
            }
        } else {
            if (moreSecurePrefs != null && moreSecurePrefs.contains(key)) {
                return true;
            }
        }

        // 判断是否有老版本的key
        if (prefs.contains(getPrefKey(key))) return true;

        return false;
    }

    /**
     * Deletes from both places so that a later read cannot fall back to an older copy.
     */
    public SecurePreferences remove(final String key) {
        // 先删除新版本的key
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().remove(key).commit();
            }

        } else if (moreSecurePrefs != null) {
            moreSecurePrefs.remove(key);
        }

        // 再删除老版本的key
        prefs.edit().remove(getPrefKey(key)).commit();
        return this;
    }

    /**
     * @return the decrypted value, or defaultValue if no value or on error decrypting
     */
    public String getString(final String key, final String defaultValue) {

        // 新版本
        if (useEncryptedPrefs) {
            // Found in the newer store: returned directly, and the older file is not touched.
            if (encryptedPrefs != null && encryptedPrefs.contains(key)) {
                return encryptedPrefs.getString(key, defaultValue);

            } else if (encryptedPrefs != null && !existingKeys.contains(key)) {
                // Not in the newer store and absent from the snapshot of the older file: returns
                // the default without reading or decrypting anything.
                return defaultValue;
            }

        } else {
            // This path has no snapshot, so every miss here goes on to read the older file.
            if (moreSecurePrefs != null && moreSecurePrefs.contains(key)) {
                return moreSecurePrefs.getString(key, defaultValue);
            }
        }

        // The older file stores the encrypted form of the name, which getPrefKey computes once per
        // name.
        String prefKey = getPrefKey(key);
        final String encValue = prefs.getString(prefKey, null);
        if (encValue == null) {
            return defaultValue;
        }

        try {
            // When initialized is false this returns the stored text unchanged, and that text is
            // what gets migrated.
            String result = decrypt(encValue);

            if (useEncryptedPrefs) {
                if (encryptedPrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    encryptedPrefs.edit().putString(key, result).commit();
                    // Runs only after the copy above has committed; if the copy throws, the catch
                    // returns the default and the older entry remains for the next read.
                    prefs.edit().remove(prefKey).commit();
                }
            } else {
                if (moreSecurePrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    moreSecurePrefs.putString(key, result);
                    prefs.edit().remove(prefKey).commit();
                }
            }

            return result;
        } catch (Throwable t) {
            // A decryption failure leaves the older entry in place, so each later read retries it
            // and again returns the default.
            return defaultValue;
        }
    }

    /**
     * Same lookup and migration order as getString, but an empty stored string counts as missing;
     * a decrypted value that is not an int, such as "abc", gives the default and is not migrated.
     */
    public int getInt(final String key, final int defaultValue) {
        // 新版本
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null && encryptedPrefs.contains(key)) {
                return encryptedPrefs.getInt(key, defaultValue);

            } else if (encryptedPrefs != null && !existingKeys.contains(key)) {
                return defaultValue;
            }

        } else {
            if (moreSecurePrefs != null && moreSecurePrefs.contains(key)) {
                return moreSecurePrefs.getInt(key, defaultValue);
            }
        }

        String prefKey = getPrefKey(key);
        final String value = prefs.getString(prefKey, null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            String decryptedValue = decrypt(value);
            int result = Integer.parseInt(decryptedValue);

            if (useEncryptedPrefs) {
                if (encryptedPrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    encryptedPrefs.edit().putInt(key, result).commit();
                    prefs.edit().remove(prefKey).commit();
                }
            } else {
                if (moreSecurePrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    moreSecurePrefs.putInt(key, result);
                    prefs.edit().remove(prefKey).commit();
                }
            }

            return result;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Mirrors getInt with Long.parseLong; e.g. a stored "9000000000" parses here although it is
     * too large for an int.
     */
    public long getLong(final String key, final long defaultValue) {
        // 新版本
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null && encryptedPrefs.contains(key)) {
                return encryptedPrefs.getLong(key, defaultValue);

            } else if (encryptedPrefs != null && !existingKeys.contains(key)) {
                return defaultValue;
            }

        } else {
            if (moreSecurePrefs != null && moreSecurePrefs.contains(key)) {
                return moreSecurePrefs.getLong(key, defaultValue);
            }
        }

        String prefKey = getPrefKey(key);
        final String value = prefs.getString(prefKey, null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            long result = Long.parseLong(decrypt(value));

            if (useEncryptedPrefs) {
                if (encryptedPrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    encryptedPrefs.edit().putLong(key, result).commit();
                    prefs.edit().remove(prefKey).commit();
                }
            } else {
                if (moreSecurePrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    moreSecurePrefs.putLong(key, result);
                    prefs.edit().remove(prefKey).commit();
                }
            }

            return result;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Mirrors getInt with Float.parseFloat, which also accepts forms such as "1e3" and "NaN".
     */
    public float getFloat(final String key, final float defaultValue) {
        // 新版本
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null && encryptedPrefs.contains(key)) {
                return encryptedPrefs.getFloat(key, defaultValue);

            } else if (encryptedPrefs != null && !existingKeys.contains(key)) {
                return defaultValue;
            }

        } else {
            if (moreSecurePrefs != null && moreSecurePrefs.contains(key)) {
                return moreSecurePrefs.getFloat(key, defaultValue);
            }
        }

        String prefKey = getPrefKey(key);
        final String value = prefs.getString(prefKey, null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            float result = Float.parseFloat(decrypt(value));

            if (useEncryptedPrefs) {
                if (encryptedPrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    encryptedPrefs.edit().putFloat(key, result).commit();
                    prefs.edit().remove(prefKey).commit();
                }
            } else {
                if (moreSecurePrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    moreSecurePrefs.putFloat(key, result);
                    prefs.edit().remove(prefKey).commit();
                }
            }

            return result;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * parseBoolean cannot throw, so any decrypted text other than "true" in any case becomes false
     * and is migrated as false; the default comes back only when the entry is missing or
     * decryption fails.
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        // 新版本
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null && encryptedPrefs.contains(key)) {
                return encryptedPrefs.getBoolean(key, defaultValue);

            } else if (encryptedPrefs != null && !existingKeys.contains(key)) {
                return defaultValue;
            }

        } else {
            if (moreSecurePrefs != null && moreSecurePrefs.contains(key)) {
                return moreSecurePrefs.getBoolean(key, defaultValue);
            }
        }

        String prefKey = getPrefKey(key);
        final String value = prefs.getString(prefKey, null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            boolean result = Boolean.parseBoolean(decrypt(value));

            if (useEncryptedPrefs) {
                if (encryptedPrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    encryptedPrefs.edit().putBoolean(key, result).commit();
                    prefs.edit().remove(prefKey).commit();
                }
            } else {
                if (moreSecurePrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    moreSecurePrefs.putBoolean(key, result);
                    prefs.edit().remove(prefKey).commit();
                }
            }

            return result;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * In the older file, sets are kept unencrypted under the raw name, matching putStringSet's
     * fallback; a non-empty result is copied to the newer store and removed from the older file.
     */
    public Set<String> getStringSet(String key, final Set<String> defaultValue) {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null && encryptedPrefs.contains(key)) {
                return encryptedPrefs.getStringSet(key, defaultValue);

            } else if (encryptedPrefs != null && !existingKeys.contains(key)) {
                return defaultValue;
            }

        } else {
            if (moreSecurePrefs != null && moreSecurePrefs.contains(key)) {
                return moreSecurePrefs.getStringSet(key, defaultValue);
            }
        }

        Set<String> result = prefs.getStringSet(key, defaultValue);

        if (result != null && result.size() > 0) {
            if (useEncryptedPrefs) {
                if (encryptedPrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    encryptedPrefs.edit().putStringSet(key, result).commit();
                    prefs.edit().remove(key).commit();
                }
            } else {
                if (moreSecurePrefs != null) {
                    // 存在新版本，确保老版本转移到新版本后，老版本删除该key
                    moreSecurePrefs.putStringSet(key, result);
                    prefs.edit().remove(key).commit();
                }
            }
        }

        return result;
    }

    /**
     * The fallback writes the set unencrypted under the raw name and removes any existing entry
     * first with a separate commit.
     */
    public void putStringSet(String key, Set<String> set) {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().putStringSet(key, set).commit();
                return;
            }

        } else {
            if (moreSecurePrefs != null) {
                moreSecurePrefs.putStringSet(key, set);
                return;
            }
        }

        final SharedPreferences.Editor editor = prefs.edit();
        if (prefs.contains(key)) {
            editor.remove(key);
            editor.commit();
        }
        editor.putStringSet(key, set);
        editor.commit();
    }


    /**
     * Empties the chosen newer store and the whole older file; because newer stores are shared per
     * file name, other instances for the same name see them cleared too.
     */
    public SecurePreferences clear() {
        if (useEncryptedPrefs) {
            if (encryptedPrefs != null) {
                encryptedPrefs.edit().clear().commit();
            }
        } else {
            if (moreSecurePrefs != null) {
                moreSecurePrefs.clear();
            }
        }

        prefs.edit().clear().commit();
        return this;
    }

    /**
     * cache is used to cache encrypted keys. This way the crypto key creation only needs to be done once
     */
    private String getPrefKey(final String key) {
        // Cached names stay valid because name encryption is deterministic; a name whose
        // encryption failed is cached in its plain form.
        if (keyCache != null && keyCache.containsKey(key)) {
            return keyCache.get(key);

        } else {
            final String encryptKey = encryptKey(key);
            keyCache.put(key, encryptKey);
            return encryptKey;
        }
    }

    /**
     * @return key which is encrypted or original depending on settings
     */
    private String encryptKey(final String key) {
        // On a failure the plain name is returned, so that name is looked up and stored
        // unencrypted in the older file.
        if (encryptKeys && initialized) {
            try {

                return encrypt(key, keyEncryptCipher);
            } catch (Throwable t) {
                // ignore
                return key;
            }
        } else {

            return key;
        }

    }

    /**
     * Inverse of encryptKey, used only by collectAllExistingKeys; any failure returns the stored
     * name unchanged.
     */
    private String decryptKey(final String key) {
        if (encryptKeys && initialized) {
            try {

                return decryptWithCipher(key, keyDecryptCipher);
            } catch (Throwable t) {
                // ignore
                return key;
            }
        } else {
            return key;
        }

    }

    /**
     * Failures are swallowed, so a fallback put that cannot encrypt writes nothing and reports
     * nothing.
     */
    private void putEncryptedValue(String key, String value) {
        try {
            final String encryptedValue = encrypt(value, valueEncryptCipher);
            prefs.edit().putString(key, encryptedValue).commit();
        } catch (Throwable t) {
            // ignore
        }

    }


    /**
     * Synchronised because the ciphers are shared and Cipher objects are not thread-safe. NO_WRAP
     * keeps the Base64 on one line; under CBC a 3-byte value pads to one 16-byte block, 24
     * characters, while CFB8 keeps the length, so 3 bytes give 4 characters.
     */
    protected synchronized String encrypt(final String value, Cipher cipher) throws SecurePreferencesException {
        if (!initialized) {
            return value;
        }

        byte[] encrypted;
        try {
            encrypted = doCipher(cipher, value.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }

        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Decrypts values; names go through decryptWithCipher directly with the name cipher.
     */
    protected synchronized String decrypt(String securedEncodedValue) {
        return decryptWithCipher(securedEncodedValue, valueDecryptCipher);
    }

    /**
     * Both this and decrypt lock this object, and Java locks are reentrant, so the nested call
     * does not block. When not initialized it returns the input unchanged, matching encrypt's
     * plain-text mode.
     */
    private synchronized String decryptWithCipher(String securedEncodedValue, Cipher cipher) {
        if (!initialized) {
            return securedEncodedValue;
        }

        byte[] securedValue;
        try {
            securedValue = Base64.decode(securedEncodedValue.getBytes("US-ASCII"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // should never happen, US-ASCII is always available
            throw new AssertionError(e);
        }
        byte[] value = doCipher(cipher, securedValue);
        try {
            return new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Failures such as BadPaddingException from a wrong secret under CBC are rethrown unchecked;
     * CFB8 and RC4 have no padding, so a wrong secret there yields garbled text instead of an
     * exception.
     */
    private static byte[] doCipher(Cipher cipher, final byte[] input) throws SecurePreferencesException {
        try {
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

}

/*
 * Stores strings and numbers in a private SharedPreferences file, with both names and values
 * encrypted under one AES key. The constructor fetches a key string and an IV string through
 * KeyStoreSecrets, hashes the key with SHA-256 and sets up three shared ciphers: CBC encrypt and
 * decrypt for values, and ECB for names. Scalar puts turn the name into its stored form through
 * getPrefKey, which caches it, then encrypt the value and Base64-encode it. Scalar gets reverse
 * this and return the caller's default on any failure. If setup fails, initialized stays false and
 * names and values are stored as plain text.
 */
package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("serial")
public class MoreSecurePreferences {
    /**
     * Unchecked wrapper, so cipher and charset failures can pass through methods that have no
     * throws clause; the getters catch it and return their default.
     */
    public static class SecurePreferencesException extends RuntimeException {

        public SecurePreferencesException(Throwable e) {
            super(e);
        }

    }

    private final SharedPreferences prefs;
    /**
     * When false, names are stored as given even though the ciphers are ready.
     */
    private final boolean encryptKeys;

    /**
     * Each Cipher is created once and reused; doFinal returns it to its freshly initialised state,
     * so every value starts from the same IV and every name encrypts to the same text.
     */
    private Cipher valueEncryptCipher;
    private Cipher valueDecryptCipher;
    private Cipher keyCipher;
    /**
     * Set true only after both secrets were fetched and all ciphers initialised; while false,
     * encrypt and decrypt return their input unchanged.
     */
    private boolean initialized;

    /**
     * Maps caller names to stored names for the life of this object; getPrefKey fills it and
     * nothing removes entries.
     */
    private HashMap<String, String> keyCache = new HashMap<>();

    /**
     * Opens the named private preferences file and sets up the ciphers; no exception from the
     * cipher setup escapes, so a failure shows only as initialized staying false.
     */
    public MoreSecurePreferences(Context context, String preferenceName, boolean encryptKeys) {
        this.prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;

        try {
            valueEncryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            valueDecryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // The same alias and entry names must give the same secret on every run, or stored
            // names no longer match and stored values no longer decrypt, so reads fall back to
            // their defaults.
            String key = KeyStoreSecrets.getPersistentSecretElement(context, "__freeprints_security_keyset__", "__freeprints_security_crypto_encrypted_prefs_keyset__", 8);
            // The last argument is twice the cipher block size, 32 for AES; createIv uses only the
            // first 16 bytes of the returned string.
            String iv = KeyStoreSecrets.getPersistentSecretElement(context, "__freeprints_security_keyset__", "__freeprints_security_crypto_encrypted_prefs_iv__", valueEncryptCipher.getBlockSize() * 2);
            initCiphers(key, iv);
            initialized = true;

        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Every failure path, including the two below that only print the trace, leaves
            // initialized false, because it is set true only as the last step of the try.
            initialized = false;

        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both value ciphers share the key and the IV, so the decrypt cipher undoes the encrypt
     * cipher; the name cipher takes no IV because ECB uses none.
     */
    private void initCiphers(String secureKey, String iv) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec ivSpec = createIv(iv);
        SecretKeySpec secretKey = createSecretKey(secureKey);
        valueEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        valueDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    /*
     * The IV is taken from the first block-size bytes of the given string, so it is the same on every run.
     */
    private IvParameterSpec createIv(String iv) {
        byte[] ivBytes = new byte[valueEncryptCipher.getBlockSize()];// 16 bytes
        // The string's bytes in the default charset must number at least the block size; otherwise
        // arraycopy throws and the constructor's general catch leaves initialized false.
        System.arraycopy(iv.getBytes(),0,ivBytes,0,valueEncryptCipher.getBlockSize());
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        return ivSpec;
    }

    /**
     * The SHA-256 digest is 32 bytes, so values and names use AES with a 256-bit key whatever the
     * length of the source string.
     */
    private SecretKeySpec createSecretKey(String secureKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = hashKey(secureKey);

        return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
    }

    private byte[] hashKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");

        digester.reset();
        byte[] result = digester.digest(key.getBytes("UTF-8"));
        return result;
    }

    /**
     * A null value deletes the entry instead of storing anything, and commit blocks until the
     * write is done.
     */
    public MoreSecurePreferences putString(final String key, final String value) {
        if (value == null) {
            prefs.edit().remove(getPrefKey(key)).commit();
        } else {
            putEncryptedValue(getPrefKey(key), value);
        }
        return this;
    }

    /**
     * Numbers and booleans are stored as text before encryption, e.g. 42 becomes "42", so the
     * typed getters must parse them back.
     */
    public MoreSecurePreferences putInt(final String key, final int value) {
        return putString(key, Integer.toString(value));
    }

    public MoreSecurePreferences putLong(final String key, final long value) {
        return putString(key, Long.toString(value));
    }

    public MoreSecurePreferences putFloat(final String key, final float value) {
        return putString(key, Float.toString(value));
    }

    public MoreSecurePreferences putBoolean(final String key, final boolean value) {
        return putString(key, Boolean.toString(value));
    }

    /**
     * Checks the stored form of the name, so it finds scalar entries but not sets written by
     * putStringSet while names are encrypted.
     */
    public boolean contains(final String key) {
        return prefs.contains(getPrefKey(key));
    }

    public MoreSecurePreferences remove(final String key) {
        prefs.edit().remove(getPrefKey(key)).commit();
        return this;
    }

    /**
     * @return the decrypted value, or defaultValue if no value or on error decrypting
     */
    public String getString(final String key, final String defaultValue) {

        String prefKey = getPrefKey(key);
        // Only a missing entry short-circuits here; an empty stored string still goes to decrypt.
        final String encValue = prefs.getString(prefKey, null);
        if (encValue == null) {
            return defaultValue;
        }

        try {

            // Bad Base64, a wrong key or broken padding all throw here and become the default.
            return decrypt(encValue);
        } catch (Throwable t) {
            return defaultValue;
        }

    }

    /**
     * Unlike getString, an empty stored string also counts as missing; a value that decrypts but
     * is not an int, such as "4.5", also gives the default.
     */
    public int getInt(final String key, final int defaultValue) {

        final String value = prefs.getString(getPrefKey(key), null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            String decryptedValue = decrypt(value);
            int intValue = Integer.parseInt(decryptedValue);
            return intValue;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public long getLong(final String key, final long defaultValue) {

        final String value = prefs.getString(getPrefKey(key), null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(decrypt(value));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public float getFloat(final String key, final float defaultValue) {

        final String value = prefs.getString(getPrefKey(key), null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(decrypt(value));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * parseBoolean never throws: any decrypted text other than "true" in any case gives false, so
     * the default appears only when the entry is missing or decryption fails.
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {

        final String value = prefs.getString(getPrefKey(key), null);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Boolean.parseBoolean(decrypt(value));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Sets are read under the caller's name with no encryption, bypassing getPrefKey and the
     * ciphers.
     */
    public Set<String> getStringSet(String key, final Set<String> defaultValue) {
            return prefs.getStringSet(key, defaultValue);
    }

    /**
     * Writes the set unencrypted under the raw name, which is the same name getStringSet reads.
     */
    public void putStringSet(String key, Set<String> set) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (prefs.contains(key)) {
            editor.remove(key);
            editor.commit();
        }
        editor.putStringSet(key, set);
        editor.commit();
    }


    /**
     * Empties the whole file, sets included, but keeps keyCache, which stays valid because stored
     * names depend only on the key.
     */
    public MoreSecurePreferences clear() {
        prefs.edit().clear().commit();
        return this;
    }

    /**
     * cache is used to cache encrypted keys. This way the crypto key creation only needs to be done once
     */
    private String getPrefKey(final String key) {
        // Caching is sound because name encryption is deterministic: the ECB cipher gives the same
        // stored text for a given name every time.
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
        // If encryption throws, the plain name is returned and then cached, so that name is stored
        // unencrypted for the rest of this object's life.
        if (encryptKeys && initialized) {
            try {
                return encrypt(key, keyCipher);
            } catch (Throwable t) {
                return key;
            }
        } else {

            return key;
        }
    }

    /**
     * Failures are swallowed, so a put that cannot encrypt writes nothing, leaves any previous
     * value in place and does not tell the caller.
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
     * keeps the Base64 on one line; e.g. a 3-byte value pads to one 16-byte block and becomes 24
     * characters.
     */
    protected synchronized String encrypt(final String value, Cipher cipher) throws SecurePreferencesException {
        if (!initialized) {
            return value;
        }

        byte[] encrypted;
        try {
            encrypted = doCipher(cipher,value.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }

        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Expects the NO_WRAP Base64 text that encrypt writes; when not initialized it returns the
     * stored text as is, matching encrypt's plain-text mode.
     */
    protected synchronized String decrypt(String securedEncodedValue) {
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
        byte[] value = doCipher(valueDecryptCipher, securedValue);
        try {
            return new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Rethrows any cipher failure, such as BadPaddingException from a wrong key, as the unchecked
     * SecurePreferencesException.
     */
    private static byte[] doCipher(Cipher cipher,final byte[] input) throws SecurePreferencesException {
        try {
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

}

package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * Generate a long lifetime RSA key in the Android key store and a persistent
 * randomly generated secret element for use in deriving a persistent key for
 * the app.
 * The secret is stored in the app's shared prefs, encrypted with the public
 * key of the key store entry, and decrypted with its private key on reload.
 */
public class KeyStoreSecrets {

    /**
     * Public API to make or retrieve a persistent key as a String.
     *
     * @param context
     * @param appSharedPrefsFileName - The shared prefs to be used
     * @param prefKey         - The shared pref key to store the (encrypted/binary secret)
     * @param nBytes          - The length of the secret
     * @return The secret
     */
    public static String getPersistentSecretElement(Context context, String appSharedPrefsFileName, final String prefKey, final int nBytes) throws Exception{
        // Create the Key - note that this is bound to being in the Key Store
        ensureKeyPair(context);

        // Make the secret if needed
        generateAndStoreSecret(context, appSharedPrefsFileName, prefKey, nBytes);

        // return the secret
        return loadSecret(context, appSharedPrefsFileName, prefKey);
    }

    // The key is stored in the key store under this alias
    final static String alias = "FP_SEC_KEY";


    /**
     * Creates the RSA key pair under the alias if the key store does not hold it yet.
     * @param context
     */
    private static void ensureKeyPair(Context context) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException {
        // The Android key store is backed by the system, so it is loaded with no stream and must
        // be loaded before any alias lookup.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // The pair is made only once; later calls reuse it, so a secret encrypted earlier can
        // still be decrypted. If the alias is removed, the stored secret can no longer be read.
        if (!keyStore.containsAlias(alias)) {
            // Generate a key pair for encryption, valid for 100 years
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // Validity runs from now until 100 years later.
            end.add(Calendar.YEAR, 100);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            // With the "AndroidKeyStore" provider the new pair is stored under the alias. The
            // returned pair is not kept because later steps fetch the entry by alias.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();
        }
    }

    /**
     * Only generate and store the secret if it doesn't already exist.
     * @param context
     * @param appSharedPrefsFileName
     * @param prefKey
     * @param nBytes
     * @throws Exception
     */
    private static void generateAndStoreSecret(Context context, String appSharedPrefsFileName, String prefKey, int nBytes) throws Exception {
        // Only generate if the key is absent
        SharedPreferences sharedPrefs = context.getSharedPreferences(appSharedPrefsFileName, Context.MODE_PRIVATE);

        // An existing value is never replaced, so nBytes only takes effect on the first call for a
        // given prefKey.
        if (sharedPrefs.getString(prefKey, null) == null) {

            // Secret size as up to spec
            byte[] secret = new byte[nBytes];

            // Random secret
            SecureRandom rng = new SecureRandom();
            rng.nextBytes(secret);

            // Secret encrypted against alias
            byte[] encrypted = encryptWithPublicKey(secret);
            // SharedPreferences holds strings, so the ciphertext is kept as Base64. The DEFAULT
            // flag must match the decode in loadSecret.
            String encryptedAsBase64 = Base64.encodeToString(encrypted, Base64.DEFAULT);

            // Store the encrypted secret in shared preferences
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(prefKey, encryptedAsBase64);
            // commit writes to disk before returning, so the secret is stored before loadSecret
            // reads it.
            editor.commit();
        }
    }

    /**
     * Reload the secret for use.
     * @param context
     * @param appSharedPrefsFileName
     * @param prefKey
     * @return
     * @throws Exception
     */
    private static String loadSecret(Context context, String appSharedPrefsFileName, String prefKey) throws Exception {
        SharedPreferences sharedPrefs = context.getSharedPreferences(appSharedPrefsFileName, Context.MODE_PRIVATE);
        String encryptedBase64 = sharedPrefs.getString(prefKey, null);
        if (encryptedBase64 == null) {
            throw null;
        }
        byte[] decrypted = decryptWithPrivateKey(Base64.decode(encryptedBase64, Base64.DEFAULT));
        return new String(decrypted);
    }

    private static byte[] encryptWithPublicKey(byte[] message) throws Exception {

        // Get public key
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The cast assumes the alias holds a private key entry. The public key is taken from that
        // entry's certificate.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);


        // PKCS1 padding limits one block of plaintext to the modulus length minus 11 bytes. A
        // 2048-bit key, for example, allows up to 245 bytes, so nBytes must fit within that.
        Cipher in = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        in.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        // Encrypt
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CipherOutputStream out = null;
        out = new CipherOutputStream(bos, in);
        out.write(message);
        // close runs the final cipher step; until then bos holds no ciphertext.
        out.close();
        return bos.toByteArray();
    }

    private static byte[] decryptWithPrivateKey(byte[] encryptedMessage) throws Exception{
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

        Cipher out = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        out.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        // Decrypt
        CipherInputStream inStream = new CipherInputStream(new ByteArrayInputStream(encryptedMessage), out);
        // The plaintext length is not known in advance, so bytes are gathered one at a time and
        // then copied into an array.
        ArrayList<Byte> encryptedBytes = new ArrayList<>();
        int next;
        while ((next = inStream.read()) != -1) {
            encryptedBytes.add((byte) next);
        }
        byte[] results = new byte[encryptedBytes.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = encryptedBytes.get(i).byteValue();
        }
        return results;
    }
}

/*
 * Decrypts messages that carry their own IV and HMAC-SHA256 tag using AES-CBC, and produces hex
 * digests: uppercase HMAC-SHA256 and lowercase SHA-256. AESDecrypt splits the decoded input,
 * checks the tag over the ciphertext alone, then passes the ciphertext and IV to decryptAes. The
 * same key string is both the HMAC key and the AES key. The digest helpers print their failures
 * and return an empty string.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    public static String SPECIAL_CHARS = "*()&^%$#";

    private static byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0};

    public static String AESDecrypt(String s, String key) throws IndexOutOfBoundsException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchPaddingException, NoSuchAlgorithmException {
        // Base64 decode
        byte[] clear = Base64.decode(s, Base64.NO_PADDING);
        // layout: 2-byte offset, 16-byte IV, 32-byte HMAC, then the ciphertext
        byte[] offset = new byte[2];
        byte[] iv = new byte[16];
        byte[] hmac = new byte[32];
        // The ciphertext is whatever follows the 50 header bytes. For example, 82 decoded bytes
        // leave 32 bytes, which is two AES blocks. Input shorter than 50 bytes makes this length
        // negative and throws NegativeArraySizeException.
        byte[] encrypted = new byte[clear.length - offset.length - iv.length - hmac.length];
        System.arraycopy(clear, 0, offset, 0, offset.length);
        System.arraycopy(clear, offset.length, iv, 0, iv.length);
        System.arraycopy(clear, offset.length + iv.length, hmac, 0, hmac.length);
        System.arraycopy(clear, offset.length + iv.length + hmac.length, encrypted, 0, encrypted.length);
        //hmac check
        try {
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] keyBytes = key.getBytes();
            final Mac sha256_hmac;
            sha256_hmac = Mac.getInstance("HmacSHA256");
            final SecretKeySpec key_spec = new SecretKeySpec(keyBytes, "HmacSHA256");
            sha256_hmac.init(key_spec);
            byte[] result = sha256_hmac.doFinal(encrypted);
            // A tag mismatch returns null before any decryption is attempted.
            if (MessageDigest.isEqual(result, hmac) == false) return null;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        //AES decrypt
        String decrypt_str = decryptAes(encrypted, key, iv);
        Logger.d("=========",decrypt_str);
        return decrypt_str;
    }

  private static String decryptAes(byte[] ciphertext, String key, byte[] iv) throws NoSuchPaddingException,
          InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
          IllegalBlockSizeException, NoSuchAlgorithmException {
    byte[] keyBytes = key.getBytes();
    // Only keys whose byte length is a multiple of 16 go on. A 20-character ASCII key returns null
    // here, while a 16-byte key selects AES-128 and a 32-byte key selects AES-256.
    if (keyBytes.length % 16 != 0) return null;
    SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
    // A wrong key or damaged ciphertext usually fails here with BadPaddingException, which
    // propagates to the caller.
    byte[] decryptedData = cipher.doFinal(ciphertext);
    return new String(decryptedData);
  }

    /**
     * Returns the HMAC-SHA256 of the message under the key as 64 uppercase hex characters. Any
     * failure, including a null argument, returns an empty string. SignKeyGenerator signs its
     * request string through this method.
     */
    public static String generateHashWithHmac256(String message, String key) {
        try {
            final String HMAC_SHA256 = "HmacSHA256";
            byte[] key_bytes = key.getBytes();
            byte[] message_bytes = message.getBytes();
            String res = toUpperHex(hmacBytes(HMAC_SHA256,key_bytes,message_bytes));
            Logger.i("encrypt_str","message digest: " +res);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static byte[] hmacBytes(String cryptoName, byte[] key, byte[] bytes) throws
            NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(cryptoName);
        mac.init(new SecretKeySpec(key, cryptoName));
        return mac.doFinal(bytes);
    }

    private static String toUpperHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0–255, so byte -1 becomes 255 and is
            // written as "FF".
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters, or an empty string if the
     * algorithm or charset is unavailable. A null input is not caught and throws
     * NullPointerException.
     */
    public static String getSHA256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes("UTF-8"));
            byte[] digest = md.digest();
            return toLowerHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String toLowerHex(byte[] hash)
    {
        try {
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                // Integer.toHexString drops the leading zero, so values below 16 get a '0'
                // prepended. For example, 0x0a gives "a", which becomes "0a", keeping two
                // characters per byte.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            String res = hexString.toString();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}

/*
 * Produces lowercase hex digests of strings and streams: MD5 by default, any MessageDigest
 * algorithm for streams, and SHA-256 through CryptoHelper. Failures are printed and yield null
 * here, whereas CryptoHelper's SHA-256 yields an empty string on failure.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtils {

    static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    public static String getStringHash(String input) {
        String ret = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android. The digest
            // becomes 32 lowercase hex characters.
            byte[] output = messageDigest.digest(input.getBytes());
            ret = toHex(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, as {@link CryptoHelper#getSHA256(String)} gives it.
     */
    public static String getSHA256(String input) {
        return CryptoHelper.getSHA256(input);
    }

    public static String getStreamHash(InputStream in) {
        return getStreamHash(in, "MD5");
    }

    /**
     * Reads the whole stream in 4096-byte chunks and then closes it, because closing the
     * BufferedInputStream also closes the stream it wraps. An unknown algorithm name returns null.
     */
    public static String getStreamHash(InputStream in, String algorithm) {
        int nread;
        String ret = null;
        BufferedInputStream bis = null;
        byte[] buffer = new byte[4096];
        try {
            bis = new BufferedInputStream(in);
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            while ((nread = bis.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, nread);
            }
            ret = toHex(messageDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is split into its high and low nibble. For example, 0x3C gives '3' then
            // 'c'. Masking before the shift keeps negative bytes from indexing outside the table.
            result.append(HEX_DIGITS[(bytes[i] & 0xF0) >>> 4]);
            result.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return result.toString();
    }
}

/*
 * Encrypts UTF-8 text with an RSA public key given as Base64 of X.509 SubjectPublicKeyInfo bytes,
 * using PKCS#1 v1.5 padding, and returns the ciphertext as Base64, or null when any step throws.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtility {

    public static String encrypt(String plainText, String publicKey) {
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(spec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // PKCS#1 v1.5 limits the input to the key size in bytes minus 11, so a 2048-bit key
            // takes at most 245 bytes and longer text yields null; Base64.DEFAULT inserts line
            // breaks.
            String cipherText = Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
            return cipherText;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}

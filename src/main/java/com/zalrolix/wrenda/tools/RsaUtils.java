package com.zalrolix.wrenda.tools;

import com.google.android.gms.common.util.Base64Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA helpers using the provider's default padding for "RSA".
 */
public final class RsaUtils {
    
    private static String algorithm = "RSA";
    
    /**
     * RSA algorithm encryption
     * @param txt Data to be encrypted
     * @param key Public key
     * @return Encrypted data result, or null on failure
     */
    public static byte[] encryptData(byte[] txt, PublicKey key) {
        // Any failure, such as input that is too long for the key, is printed and turned into
        // null.
        try {
            Cipher cp = Cipher.getInstance(algorithm);
            cp.init(Cipher.ENCRYPT_MODE, key);
            return cp.doFinal(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Load receiver public key loader
     * @param publicKeyBase64 public key data in base64 format
     * @return publicKey object
     * @throws Exception exception
     */
    public static PublicKey loadPublicKey(String publicKeyBase64) throws Exception {
        try {
            byte[] buffer = Base64Utils.decode(publicKeyBase64);
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("No such algorithm");
        } catch (InvalidKeySpecException e) {
            throw new Exception("Invalid public key");
        } catch (NullPointerException e) {
            throw new Exception("Empty public key");
        }
    }
    
    /**
     * Load receiver public key loader
     * @param pemStream public key file
     * @return publicKey object
     * @throws Exception exception
     */
    public static PublicKey loadPublicKey(InputStream pemStream) throws Exception {
        try {
            return loadPublicKey(readPemBody(pemStream));
        } catch (IOException e) {
            throw new Exception("Failed to read public key");
        } catch (NullPointerException e) {
            throw new Exception("Empty input stream");
        }
    }
    
    /**
     * Read PEM file body
     * @param pemStream PEM file stream
     * @return key body without the lines starting with '-', each line followed by '\r'
     * @throws IOException
     */
    private static String readPemBody(InputStream pemStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pemStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        // Skips blank lines and the dash-prefixed BEGIN and END lines; the '\r' separators are
        // then handed to the base64 decoder.
        while ((line = bufferedReader.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '-')
                continue;
            stringBuilder.append(line);
            stringBuilder.append('\r');
        }
        return stringBuilder.toString();
    }
}

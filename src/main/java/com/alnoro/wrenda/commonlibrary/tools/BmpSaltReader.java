/*
 * Reads a salt string stored after the 54-byte BMP header: a length byte, then two byte runs of
 * that length that are XORed together. One shared instance is created lazily through the holder
 * class.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.io.InputStream;

public class BmpSaltReader {

  private BmpSaltReader() {
  }

  public static BmpSaltReader getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public String getSaltFromBMP(InputStream inputStream) {
    try {

      int lenght = inputStream.available();
      byte[] buffer = new byte[lenght];
      inputStream.read(buffer);

      if (lenght < 54) {
        return null;
      }

      // Byte 54 gives the salt length. For example, 4 XORs bytes 55–58 with bytes 59–62. Reading
      // past the buffer, or a negative length, throws, and the catch turns that into null.
      int int_salt_len = buffer[54];
      byte[] salt = new byte[int_salt_len];
      for (int i = 0; i < int_salt_len; i++) {
        salt[i] = (byte) (buffer[i + 55] ^ buffer[int_salt_len + 54 + 1 + i]);
      }

      String salt_origin = new String(salt);

      return salt_origin;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        inputStream.close();
      } catch (Exception e) {

      }
    }

    return null;
  }

  private static class InstanceHolder {

    private static final BmpSaltReader INSTANCE = new BmpSaltReader();
  }
}

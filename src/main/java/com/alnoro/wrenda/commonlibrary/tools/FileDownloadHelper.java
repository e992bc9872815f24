/*
 * Streams an OkHttp response body into a file under a "freePrints" folder in the public Downloads
 * directory, and finds files there by name. Writing and lookup both get the folder from
 * getExternalAppCachePath, which creates it when absent.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class FileDownloadHelper {

  /**
   * Returns true only after every byte has been written and flushed. An I/O error, a missing
   * folder or a null body returns false.
   */
  public static boolean writeResponseBodyToDisk(String tag, ResponseBody body, String file_name) {
    try {
      File file = new File(
          getExternalAppCachePath() + File.separator + file_name);

      InputStream inputStream = null;
      OutputStream outputStream = null;

      try {
        byte[] fileReader = new byte[4096];
        body.contentLength();
        inputStream = body.byteStream();
        outputStream = new FileOutputStream(file);

        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        while (true) {
          int read = inputStream.read(fileReader);
          if (read == -1) {
            break;
          }
          outputStream.write(fileReader, 0, read);
        }
        outputStream.flush();
        return true;

      } catch (IOException e) {
        return false;
      } finally {
        // Both streams are closed even after a failure. If a close throws, the outer handler
        // catches it and the method returns false.
        if (inputStream != null) {
          inputStream.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (Exception e) {
      return false;
    }
  }

  public static String getExternalAppCachePath() {
    File baseDir = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS);
    File dir = new File(baseDir.getAbsolutePath() + File.separator + "freePrints");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir.getAbsolutePath();
  }

  /**
   * Returns null when no file with that name exists in the folder.
   */
  public static File getFileByName(String fileName) {
    File file = new File(getExternalAppCachePath(), fileName);
    if (file.exists()) {
      return file;
    }
    return null;
  }
}

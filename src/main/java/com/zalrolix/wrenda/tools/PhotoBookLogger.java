/*
 * Static logging helpers for photo book code. Only the one-argument log writes anything, at error
 * level under the "photobooks" tag. log with a tag and error have empty bodies, and
 * sendExceptionToGA only prints a non-null exception's stack trace.
 */
package com.zalrolix.wrenda.tools;

import java.text.SimpleDateFormat;
import java.util.Locale;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

public class PhotoBookLogger {
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    protected static String logTag = "photobooks";
    protected static String photoBookDirectory = "/photobooks";
    protected static String logFilePath = "/photobookslog.txt";

    public static void log(String message) {
        Logger.error(logTag, message);
    }

    public static void log(String tag, String message) {
    }

    public static void error(String message) {
    }

    public static void sendExceptionToGA(Exception e, String perfix) {
        if (e != null) {
            e.printStackTrace();
        }
    }

    public static void sendExceptionToGA(Exception e) {
        sendExceptionToGA(e, null);
    }

}

/*
 * Level-tagged log calls go to methods with empty bodies, so they produce no output. A separate
 * in-memory, timestamped screen log is kept, and a single registered observer is notified of each
 * change to it.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * A proxy class used to log app events.
 */
public class Logger {

  public static boolean debugLogEnabled;
  public static boolean verboseLogEnabled;

  public static void v(String tag, String logMsg) {
  }

  public static void i(String tag, String logMsg) {
  }

  public static void d(String tag, String logMsg) {
  }

  public static void e(String tag, String logMsg) {
  }

  public static void w(String tag, String logMsg) {
  }

  public static void e(String tag, String logMsg, Throwable throwable) {
  }

  public static void verbose(String tag, String logMsg) {
    // The long-named methods only forward to the short ones, so they also produce no output.
    v(tag, logMsg);
  }

  public static void info(String tag, String logMsg) {
    i(tag, logMsg);
  }

  public static void debug(String tag, String logMsg) {
    d(tag, logMsg);
  }

  public static void error(String tag, String logMsg) {
    e(tag, logMsg);
  }

  public static void warn(String tag, String logMsg) {
    w(tag, logMsg);
  }

  public static void appendScreenLog(String tag, String log) {
    s(tag, log);
  }

  private static String screenLog = "";
  public static void s(String tag, String log) {
    try {
      Date now = new Date();
      // Each entry has the form "HH:mm:ss tag:\tmessage" plus a newline. The text keeps growing
      // until clearScreenLog resets it.
      screenLog += DateFormat.format("HH:mm:ss", now) + " " + tag + ":\t" + log  + "\n";
      // The observer runs inside the try, so an exception it throws is swallowed and does not
      // reach the caller.
      if (observer != null) {
        observer.onLogChanged();
      }
    } catch (Exception e) {

    }
  }

  public static CharSequence getScreenLog() {
    return screenLog;
  }

  public static void clearScreenLog() {
    screenLog = "";
    try {
      if (observer != null) {
        observer.onLogChanged();
      }
    } catch (Exception e) {

    }
  }

  private static ScreenLogObserver observer;

  public interface ScreenLogObserver {
    public void onLogChanged();
  }

  /**
   * Only one observer is held. Registering another replaces the previous one, and passing null
   * stops notifications.
   */
  public static void addScreenLogObserver(ScreenLogObserver observer) {
    Logger.observer = observer;
  }

}

package com.alnoro.wrenda.commonlibrary.tools;

/**
 * Another name of {@link Logger}; its static methods are reached through this one.
 */
public class LogUtils extends Logger {
}

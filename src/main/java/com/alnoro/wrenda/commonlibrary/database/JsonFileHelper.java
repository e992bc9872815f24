package com.alnoro.wrenda.commonlibrary.database;

/**
 * Older name of {@link JsonFileReader}; the same static methods are reached through it.
 */
public class JsonFileHelper extends JsonFileReader {
}

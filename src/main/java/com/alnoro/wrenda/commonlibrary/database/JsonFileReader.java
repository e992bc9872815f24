/*
 * Every public read ends in readJSON and every write in writeJSON, and both close the stream
 * whatever happens. The public methods only pick the stream: a File for full paths, or
 * Context.openFileInput and openFileOutput for bare names in private storage. The Backup methods
 * are path-based aliases, and a backup folder is removed as a whole.
 */
package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads and writes one JSONObject per file, either at a full path or in the app's private files
 * directory. Failures are not thrown: reads give null and writes give false.
 */
public class JsonFileReader {

    public static JSONObject getJSONFormFile(String path) {
        try {
            File file = new File(path);
            // A missing file gives null without a stack trace; a file that fails to parse also
            // gives null but is logged.
            if (!file.exists()) {
                return null;
            }
            return readJSON(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parent folders are created as needed; the file is replaced.
     */
    public static boolean saveJSONToFile(String path, JSONObject json) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; if the folder still cannot be made,
                // FileOutputStream throws and the catch returns false.
                parent.mkdirs();
            }
            return writeJSON(new FileOutputStream(file), json);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * fileName is a bare name in the app's private files directory.
     */
    public static JSONObject getJSONFormInternalStorage(Context context, String fileName) {
        try {
            // Checked first so a missing file gives null quietly instead of a logged
            // FileNotFoundException.
            if (!context.getFileStreamPath(fileName).exists()) {
                return null;
            }
            return readJSON(context.openFileInput(fileName));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean saveJSONToInternalStorage(Context context, String fileName, JSONObject json) {
        try {
            return writeJSON(context.openFileOutput(fileName, Context.MODE_PRIVATE), json);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static JSONObject getBackupJSONFromInternalStorage(String path) {
        return getJSONFormFile(path);
    }

    public static boolean saveBackupJSONToInternalStorage(String dir, String fileName, JSONObject json) {
        // For example dir "/data/backup" and name "cart.json" give "/data/backup/cart.json".
        return saveJSONToFile(dir + File.separator + fileName, json);
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void removeBackupJSONFromInternalStorage(String dir) {
        // Missing folders and failures to delete are ignored, as FileUtils.deleteQuietly does not
        // throw.
        FileUtils.deleteQuietly(new File(dir));
    }

    private static JSONObject readJSON(InputStream in) throws Exception {
        try {
            // Reads the whole stream as UTF-8 text; text that is not one JSON object throws, which
            // the callers turn into null.
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static boolean writeJSON(OutputStream out, JSONObject json) throws Exception {
        // The stream is already open here, so the file has been created or emptied before false is
        // returned.
        if (json == null) {
            IOUtils.closeQuietly(out);
            return false;
        }
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}

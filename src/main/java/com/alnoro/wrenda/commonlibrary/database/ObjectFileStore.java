/*
 * Saves a Serializable object to a file, reads it back and deletes it. All three methods choose
 * the location the same way: a name with no path separator is a file in the app's private internal
 * storage, reached through the application object from AppConfig, while a name with a separator is
 * used as a filesystem path. Errors are caught inside each method and never reach the caller, so a
 * failed read shows up only as a null result.
 */
package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Utility used to save/read object from file
 */
public class ObjectFileStore {
    /**
     * Save data to file
     * @param message
     * @param file
     */
    public static void saveSerializableObjectToFile(Context context, Serializable message, String file) {
        ObjectOutputStream objectOut = null;
        try {
            FileOutputStream ops = null;

            // Decides internal storage versus an explicit path, e.g. "stats.dat" goes to internal
            // storage, while "/sdcard/app/stats.dat" is a path.
            if (!file.contains(File.separator)) {
                // This is an internal file
                ops = AppConfig.getApplication().openFileOutput(file, Context.MODE_PRIVATE);
            } else {
                // Full path specified
                File f = new File(file);

                // Creates any missing parent directories so that opening the stream does not fail
                // for a new folder.
                File parent = new File(f.getParent());
                parent.mkdirs();

                // An existing file is deleted and recreated, so the old content is replaced.
                if (!f.exists()) {
                    f.createNewFile();
                } else {
                    f.delete();
                    f.createNewFile();
                }

                ops = new FileOutputStream(f);
            }

            objectOut = new ObjectOutputStream(ops);
            objectOut.writeObject(message);

            ops.getFD().sync();
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            // Closing the object stream also closes the file stream under it.
            try {
                if (objectOut != null) {
                    objectOut.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Read data from file
     * @param file
     * @return
     */
    public static Serializable readSerializableObjectFromFile(Context context, String file) {
        ObjectInputStream objectIn = null;
        // Stays null if the file is missing, unreadable, or holds a class that cannot be loaded.
        Serializable stat = null;

        try {
            FileInputStream fis = null;
            if (!file.contains(File.separator)) {
                fis = AppConfig.getApplication().openFileInput(file);
            } else {
                // Full path specified
                File f = new File(file);
                fis = new FileInputStream(f);
            }

            objectIn = new ObjectInputStream(fis);
            stat = (Serializable) objectIn.readObject();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (objectIn != null) {
                    objectIn.close();
                }
            } catch (IOException e) {

            }
        }

        return stat;
    }

    /**
     * Delete a file
     * @param context
     * @param file
     */
    public static void deleteFile(Context context, String file) {
        try {
            // Uses the same separator rule as save and read, so a name is deleted from the same
            // place it was written.
            if (!file.contains(File.separator)) {
                AppConfig.getApplication().deleteFile(file);
            } else {
                // Full path specified; Context.deleteFile rejects path separators
                new File(file).delete();
            }
        } catch (Exception e) {

        }
    }
}

/*
 * Keeps one install-wide client id, stored under "client_id" in SecurePrefs and mirrored as JSON
 * in a per-app file on external storage. getInstalledId tries the prefs first and then the file.
 * Only if both are empty does it create a random uppercase UUID and write it out, and it keeps the
 * result in memory. writeInstalledId updates both stores and clears that in-memory copy.
 * checkOldIdExisted reconciles the two stores, lets a differing file id replace the prefs id, and
 * reports the swap to the server.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceId {

    /**
     * In-memory copy of the id; when null or empty, the next getInstalledId call reloads it, and
     * writeInstalledId forces that reload by resetting the field.
     */
    private static String cachedId;

    /**
     * Picks a hidden file under the external storage root: the listed apps share a ".fp" folder
     * with a file suffix of their own, while any other app gets a folder named after its app code,
     * e.g. code "xy" gives ".xy/.info.txt".
     */
    private static String getInfoFilePath() {

        switch (AppConfig.getAppName()) {
            case Gifts:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fp"
                        + File.separator + ".info.fg";
            case FPCards:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fp"
                        + File.separator + ".info.fc";
            case InkCards:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fp"
                        + File.separator + ".info.ink";

            case Postagram:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fp"
                        + File.separator + ".info.pg";

            case FreePrints:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fp"
                        + File.separator + ".info.txt";
            case PhotoBooks:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fp"
                        + File.separator + ".info.pb";
            case EasyTitle:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fp"
                        + File.separator + ".info.et";
            default:
                return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "."
                        + AppConfig.getAppName().code + File.separator
                        + ".info.txt";
        }

    }

    /**
     * The static synchronized methods all lock on the class, so a lookup and a write cannot
     * interleave.
     */
    public static synchronized String getInstalledId() {

        String id;
        if (TextUtils.isEmpty(cachedId)) {
            // Try load from secure Prefrences first
            id = SecurePrefs.instance().getString("client_id", null);
            // A missing or empty prefs id falls back to the backup file; a file read error is only
            // printed, which leaves id unset and leads to a new UUID.
            if (id == null || id.isEmpty()) {

                try {
                    JSONObject info = JsonFileReader.getJSONFormFile(getInfoFilePath());
                    if (info != null && info.has("client_id")) {
                        id = info.optString("client_id");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString().toUpperCase(Locale.US);
                // writeInstalledId clears cachedId, so the cache has to be assigned after this
                // call, as the next line does; otherwise the next call would reload the id from
                // the prefs.
                writeInstalledId(id);
            }
            cachedId = id;
        }
        return cachedId;
    }

    /**
     * Saves the id to the prefs together with the partner-app flag, then writes it to the backup
     * file; a failed file write is printed and ignored, so the prefs can hold an id that the file
     * lacks.
     */
    public static synchronized void writeInstalledId(String installedId, boolean fromThirdParty) {
        SecurePrefs.instance().putString("client_id", installedId);
        SecurePrefs.instance().putBoolean("client_id_from_partners", fromThirdParty);

        // Also store the id in a file as a backup
        try {
            JSONObject objClientId = new JSONObject();
            objClientId.put("client_id", installedId);
            JsonFileReader.saveJSONToFile(getInfoFilePath(), objClientId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cachedId = null;
    }

    /**
     * Records the id as not coming from a partner app.
     */
    public static synchronized void writeInstalledId(String installedId) {
        writeInstalledId(installedId, false);
    }

    /**
     * Returns the prefs id that was replaced when the file holds a different id, or null when
     * nothing was restored.
     */
    public static String checkOldIdExisted() {

        String securePrefIndexId = SecurePrefs.instance().getString("client_id", null);
        final boolean fromThirdPartyApp = SecurePrefs.instance().getBoolean(
                "client_id_from_partners", false);

        String id = null;
        try {
            JSONObject info = JsonFileReader.getJSONFormFile(getInfoFilePath());
            if (info != null && info.has("client_id")) {
                id = info.optString("client_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The prefs id is rewritten through the one-argument overload, which resets the partner
        // flag to false and copies the prefs id into the file.
        if (TextUtils.isEmpty(id) || fromThirdPartyApp) {

            // No old id in the file, or the id came from a partner app: keep the secure pref one
            writeInstalledId(securePrefIndexId);
        } else {

            // Ids that differ only in case count as the same, and an empty prefs id skips the
            // restore; in both cases the method returns null.
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(securePrefIndexId)
                    && (!id.equalsIgnoreCase(securePrefIndexId))) {
                // Found an old Id existed, restore it !!
                writeInstalledId(id);

                // Send restore Id to server
                ApiClient.request(ApiClient.getService(FPApiStores.class)
                        .restoreDeviceId(securePrefIndexId, id), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Logger.debug("restoreDeviceId", data == null ? "" : data.toString());
                    }

                    @Override
                    public void onFailure(String error) {
                        Logger.debug("restoreDeviceId", error);
                    }

                    @Override
                    public void onFinish() {
                    }
                });

                // The caller gets the replaced prefs id; the server's reply is only logged and
                // does not affect this return value.
                return securePrefIndexId;
            }
        }
        return null;
    }

}

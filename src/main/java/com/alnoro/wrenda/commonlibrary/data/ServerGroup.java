/*
 * Picks the HTTPS base host for API and holiday-card requests from a server kind, the device
 * region and the running product, with a developer override list kept as a serialized file in app
 * storage. getUrl and getHolidayCardUrl branch on the kind and region checks, and consult the
 * stored list for the custom cases. setServerInfo reads the same list to set the app's server
 * kind. restoreStageServerDomain changes the static path token that the stage and pre holiday-card
 * hosts are built from, so it affects later getHolidayCardUrl calls.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.database.ObjectFileStore;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One titled group of entries; whole lists of groups are written and read as one serialized
 * object, so this class and ServerEntry implement Serializable.
 */
public class ServerGroup implements Serializable
{

    public String name;
    public ServerType type = ServerType.NONE;
    public java.util.List<ServerEntry> entries = new java.util.ArrayList<ServerEntry>();
    /**
     * Token placed into the stage and pre holiday-card host patterns; being static, a value set by
     * restoreStageServerDomain holds for every later getHolidayCardUrl call.
     */
    private static String holidayCardPath = "fpholidaycard"; //restored from dev/stage_server.txt
    /**
     * Built once during class initialization, so AppConfig must already hold the application when
     * ServerGroup is first used.
     */
    private static final String serverListFile = getAppDataDirectory() + File.separator + "serverList.txt";

    /**
     * Only builds the path and does not create the folder; for a files dir ending in "/files" and
     * an app code "ab", the result ends in "/files/.ab".
     */
    private static String getAppDataDirectory() {
        // Hidden folder named after the app's code in the app's private storage.
        final File privateStorageDir = AppConfig.getApplication().getFilesDir();
        final String dataDir = privateStorageDir.getAbsolutePath() + File.separator + "." + AppConfig.getAppName().code;
        return dataDir;
    }

    public static class ServerEntry implements Serializable
    {
        /**
         * Text compared case-insensitively with "HOLIDAYCARD CUSTOM" in getHolidayCardUrl, and
         * passed to ServerKind.getServerKind in setServerInfo.
         */
        public String kind;
        /**
         * Only the first selected entry in the first SERVER group that has one is used by getUrl
         * and setServerInfo.
         */
        public boolean selected;
        public String url;
    }

    /**
     * Only SERVER groups are read by the lookups in this class; the labels are display text.
     */
    public static enum ServerType
    {
        SERVER("SERVER"),
        UNIVERSALLY_UNIQUE_IDENTIFIER("UNIVERSALLY UNIQUE IDENTIFIER"),
        SHOW_HIDE_ACTION("SHOW/HIDE ACTION"),
        OTHER_ACTION("OTHER ACTION"),
        NONE("NONE");

        public String label;

        ServerType(String label)
        {
            this.label = label;
        }
    }

    /**
     * Every branch returns at once. A kind outside these four, a LIVE product not listed, or
     * CUSTOM with no selected entry all reach the default at the end.
     */
    public static String getUrl(ServerKind kind){
        if(ServerKind.STAGE == kind){
            // IN is tested before US; every other region gets the EU stage host.
            if (RegionUtils.isIN()) {
                return "https://" + "api.stage-in.vendor.example";
            } else if (RegionUtils.isUS()) {
                return "https://" + "api.stage.vendor.example";
            } else {
                return "https://" + "api.stage-eu.vendor.example";
            }
        }
        else if(ServerKind.PRE == kind){
            if (RegionUtils.isUS()) {
                return "https://" + "pre-us.vendor.example";
            } else if (RegionUtils.isIN()) {
                return "https://" + "pre-in.vendor.example";
            } else {
                return "https://" + "pre-eu.vendor.example";
            }
        }
        else if(ServerKind.LIVE == kind){
            // Under LIVE the product decides the host family, and the region then picks the EU or
            // US variant.
            if(AppConfig.getAppName() == ProductType.PhotoBooks){
                // For example, PhotoBooks in the US skips this list and the IN check and returns
                // the album-us host, while a region matching no check gets album-eu.
                if (RegionUtils.isFR() || RegionUtils.isUK() || RegionUtils.isDE() || RegionUtils.isIT() || RegionUtils.isES() || RegionUtils.isIE() || RegionUtils.isNL() || RegionUtils.isPL() || RegionUtils.isBE() || RegionUtils.isAT()) {
                    return "https://" + "album-eu.vendor.example";
                } else if (RegionUtils.isIN()) {
                    return "https://" + "main-in.vendor.example";
                } else if (RegionUtils.isUS()) {
                    return "https://" + "album-us.vendor.example";
                } else if (RegionUtils.isIN()) {
                    return "https://" + "main-in.vendor.example";
                } else {
                    return "https://" + "album-eu.vendor.example";
                }
            }
            else if(AppConfig.getAppName() == ProductType.FreePrints) {
                // Outside the listed European regions, FreePrints always gets main-us, so the US
                // branch and the fallback give the same host.
                if (RegionUtils.isFR() || RegionUtils.isUK() || RegionUtils.isDE() || RegionUtils.isIT() || RegionUtils.isES() || RegionUtils.isIE() || RegionUtils.isNL() || RegionUtils.isBE() || RegionUtils.isPL() || RegionUtils.isAT()) {
                    return "https://" + "main-eu.vendor.example";
                } else if (RegionUtils.isUS()) {
                    return "https://" + "main-us.vendor.example";
                } else {
                    return "https://" + "main-us.vendor.example";
                }
            }
            else if(AppConfig.getAppName() == ProductType.EasyTitle) {
                // Only UK maps to the EU mosaic host; other European regions get the US one.
                if (RegionUtils.isUK()) {
                    return "https://" + "mosaic-eu.vendor.example";
                }
                else {
                    return "https://" + "mosaic-us.vendor.example";
                }
            }
            else if(AppConfig.getAppName() == ProductType.PhotoTitles){
                if (RegionUtils.isFR() || RegionUtils.isUK() || RegionUtils.isDE() || RegionUtils.isIT() || RegionUtils.isES() || RegionUtils.isIE() || RegionUtils.isBE() || RegionUtils.isFI() || RegionUtils.isNL() || RegionUtils.isPL() || RegionUtils.isAT()) {
                    return "https://" + "canvas-eu.vendor.example";
                } else if (RegionUtils.isUS()) {
                    return "https://" + "canvas-us.vendor.example";
                } else {
                    return "https://" + "canvas-us.vendor.example";
                }
            }
            else if(AppConfig.getAppName() == ProductType.FPCards) {
                // These products ignore the region.
                return "https://" + "main-eu.vendor.example";
            }
            else if(AppConfig.getAppName() == ProductType.InkCards || AppConfig.getAppName() == ProductType.Postagram) {
                return "https://" + "main-us.vendor.example";
            }
        }
        else if(ServerKind.CUSTOM == kind){
            // The file is read again on every CUSTOM call; nothing is cached.
            ArrayList<ServerGroup> serverGroups = getServerDevelopModelInfoFromFile();
            if(serverGroups != null){
                for(ServerGroup serverGroup : serverGroups){
                    if(serverGroup.type == ServerGroup.ServerType.SERVER){
                        for(ServerEntry serverEntry : serverGroup.entries){
                            if(serverEntry.selected) {
                                // The URL is returned as stored, with no scheme added and no check
                                // for empty text.
                                return serverEntry.url;
                            }
                        }
                    }
                }
            }
        }
        return "https://" + "main-us.vendor.example";
    }


    /**
     * Returns the list only if the stored object is an ArrayList whose first element is a
     * ServerGroup; the other elements are not checked. A missing file, a read error or the wrong
     * type gives null.
     */
    public static ArrayList<ServerGroup> getServerDevelopModelInfoFromFile()
    {
        Serializable obj = null;
        try
        {
            obj = ObjectFileStore.readSerializableObjectFromFile(AppConfig.getApplication(), serverListFile);
            // An empty list makes get(0) throw, and the catch turns that into a null result.
            if(obj != null && obj instanceof ArrayList && ((ArrayList)obj).get(0) instanceof ServerGroup){
                return (ArrayList)obj;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the whole stored list; failures are only printed, so the caller cannot tell whether
     * the save worked.
     */
    public static void saveServerDevelopModelInfoToFile (ArrayList<ServerGroup> serverGroups)
    {
        try
        {
            ObjectFileStore.saveSerializableObjectToFile(AppConfig.getApplication(), serverGroups, serverListFile);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same scan as getUrl's CUSTOM branch but sets the entry's kind instead of returning
     * its URL; with no file or no selected entry the kind becomes LIVE.
     */
    public static void setServerInfo(){
        ArrayList<ServerGroup> serverGroups = getServerDevelopModelInfoFromFile();
        if(serverGroups != null){
            for(ServerGroup serverGroup : serverGroups){
                if(serverGroup.type == ServerGroup.ServerType.SERVER){
                    for(ServerEntry serverEntry : serverGroup.entries){
                        if(serverEntry.selected) {
                            AppConfig.setServerKind(ServerKind.getServerKind(serverEntry.kind));
                            return;
                        }
                    }
                }
            }
        }
        AppConfig.setServerKind(ServerKind.LIVE);
    }

    public static String getHolidayCardUrl(ServerKind kind){
        ArrayList<ServerGroup> serverGroups = getServerDevelopModelInfoFromFile();
        if(serverGroups != null){
            for(ServerGroup serverGroup : serverGroups){
                if(serverGroup.type == ServerGroup.ServerType.SERVER){
                    for(ServerEntry serverEntry : serverGroup.entries){
                        // The override is found by its kind text, not the selected flag, and
                        // applies whatever kind was passed in.
                        if(!TextUtils.isEmpty(serverEntry.url) && "HOLIDAYCARD CUSTOM".equalsIgnoreCase(serverEntry.kind)) {
                            return serverEntry.url;
                        }
                    }
                }
            }
        }
        if(ServerKind.STAGE == kind){
            if(RegionUtils.isUS()) {
                return "https://"+String.format("img-%s.stage.vendor.example", holidayCardPath);
            }
            else {
                return "https://"+String.format("uk-%s.stage.vendor.example", holidayCardPath);
            }
        }
        else if(ServerKind.PRE == kind){
            if(RegionUtils.isUS()) {
                return "https://"+String.format("img-%s.pre.vendor.example", holidayCardPath);
            }
            else {
                return "https://"+String.format("uk-%s.pre-eu.vendor.example", holidayCardPath);
            }
        }
        else if(ServerKind.LIVE == kind){
            if(RegionUtils.isUS()) {
                return "https://" + "greeting-us.vendor.example";
            }
            else {
                return "https://" + "greeting-uk.vendor.example";
            }
        }
        // Reached for kinds other than STAGE, PRE and LIVE.
        return "https://" + "greeting-us.vendor.example";
    }

    /**
     * Resets the token first, so a missing file, a missing key or any exception leaves the default
     * in place. Returns the token now in effect.
     */
    public static String restoreStageServerDomain() {
        holidayCardPath = "fpholidaycard";
        try {
            final String domainFilePath =
                    Environment.getExternalStorageDirectory() + "/dev" + "/stage_server.txt";
            // The file must hold a JSON object; only its "stage_server" string is used.
            JSONObject jsonObject = JsonFileReader.getJSONFormFile(domainFilePath);
            if (jsonObject != null && jsonObject.has("stage_server")) {
                holidayCardPath = jsonObject.getString("stage_server");
            }
        } catch (Exception e) {
            // ignore
        }
        return holidayCardPath;
    }
}

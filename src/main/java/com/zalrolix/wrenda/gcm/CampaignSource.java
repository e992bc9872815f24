/*
 * Keeps one campaign source record as a JSON object and mirrors it to secure preferences under a
 * single key, so it survives restarts. The shared instance reads the stored record once, when it
 * is created. setGCMCampaignSourceByString overwrites the record and saves it. gcmCampaignSource
 * turns the record into a small source object until one month after receipt. removeGCMSourceInfo
 * empties the record in memory and in storage.
 */
package com.zalrolix.wrenda.gcm;

import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignSource {
    private static CampaignSource instance = null;
    /**
     * Stays null only when the stored text fails to parse in the constructor; the setter then
     * starts a fresh object.
     */
    private JSONObject persistData = null;

    private CampaignSource() {
        try {
            String GCMSource = SecurePreferenceManager.instance().getString("GCMSourceInPersistData", null);
            if (GCMSource != null) {
                persistData = new JSONObject(GCMSource);
            } else {
                persistData = new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static CampaignSource getInstance() {
        if (instance == null)
            instance = new CampaignSource();
        return instance;
    }

    /**
     * Returns null when there is no record or it has no campaign name, because the JSONException
     * is caught here.
     */
    public String campaignName() {
        if (persistData != null) {
            try {
                return persistData.getString("CampaignTypeName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setGCMCampaignSourceByString(String source, String campaignName) {

        if (persistData == null) {
            persistData = new JSONObject();
        }
        try {
            persistData.put("CampaignTypeName", campaignName);
            persistData.put("SourceKey", "src");
            persistData.put("SourceValue", source);
            Calendar calendar = Calendar.getInstance();
            Date nowDate = calendar.getTime();
            persistData.put("ReceiveTime", nowDate.getTime());
            // Expiry is one calendar month after receipt. Calendar clamps the day, so a record
            // received on day 31 before a 30-day month expires on day 30.
            calendar.add(Calendar.MONTH, 1);
            Date expiryDate = calendar.getTime();
            persistData.put("ExpiryTime", expiryDate.getTime());

            SecurePreferenceManager.instance().putString("GCMSourceInPersistData", persistData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null once now is past ExpiryTime; a record without an expiry skips that check.
     * Otherwise it builds {"src": source, "ReceiveTime": receipt time as Date.toString()}. A
     * missing source field leaves the object empty.
     */
    public JSONObject gcmCampaignSource() {

        Date nowDate = Calendar.getInstance().getTime();
        try {
            Date expiryDate = new Date(persistData.getLong("ExpiryTime"));
            if (nowDate.after(expiryDate)) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject sourceJSON = new JSONObject();
        try {
            sourceJSON.put(persistData.getString("SourceKey"), persistData.getString("SourceValue"));
            sourceJSON.put("ReceiveTime", new Date(persistData.getLong("ReceiveTime")).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sourceJSON;
    }

    public void removeGCMSourceInfo() {
        persistData = new JSONObject();
        SecurePreferenceManager.instance().remove("GCMSourceInPersistData");
    }
}

/*
 * Keeps one JSON record of promo overlay diagnostics, persisted as a string under
 * "promo_overlay_logging" through SecurePreferenceManager. The constructor, run once via
 * getInstance, ensures an install id exists, reloads the stored record and drops per-launch keys.
 * Each setter updates the in-memory object and then writes the whole record back. getLoggingInfo
 * seeds an empty record from PromoOverlayManager's current flags, and removeLoggingInfo, called by
 * PromoCodeSync after payment, wipes both the memory and stored copies.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.wrenda.commonlibrary.data.DeviceId;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoOverlayLogger {
    /**
     * Stored by ordinal, so reordering these constants changes the logged values.
     */
    public enum OverlayType {
        FIRST_LAUNCH,
        NEW_CUSTOMER,
        RETURN_CUSTOMER
    }
    /**
     * setLoggingInfo logs ordinal(), not value; the two match only while the constants stay in
     * this order.
     */
    public enum ShownPlace {
        HOME(0),
        SELECT_PHOTO(1),
        SELECT_SIZE(2),
        EDIT_ADDRESS(3),
        REVIEW_ADDRESS(4),
        SHOPPING_CART(5),
        SHOPPING_BASKET(6);

        private int value = 0;

        private ShownPlace(int value) {
            this.value = value;
        }
    }

    private static PromoOverlayLogger instance;

    /**
     * Zero-length array used only as a monitor guarding loggingInfo.
     */
    private final byte[] lock = new byte[0];
    private JSONObject loggingInfo = null;
    private PromoOverlayLogger() {
        try {
            // When no install id is stored, an uppercase random UUID is saved and registered with
            // Crashlytics and Account.
            if (DeviceId.getInstalledId() == null) {
                String installId = (UUID.randomUUID().toString()).toUpperCase(Locale.US);
                DeviceId.writeInstalledId(installId);
                FirebaseCrashlytics.getInstance().setUserId(installId);
                Account.setAutoLoginInstallId(installId);
            }

            // A corrupt stored string makes the JSONObject constructor throw; the catch below then
            // starts an empty record.
            synchronized (lock) {
                String storedLoggingInfo = SecurePreferenceManager.instance().getString("promo_overlay_logging", null);
                if (storedLoggingInfo != null) {
                    loggingInfo = new JSONObject(storedLoggingInfo);
                } else {
                    loggingInfo = new JSONObject();
                }
            }
        }
        catch(Exception e) {
            loggingInfo = new JSONObject();
        }

        try {
            synchronized (lock) {
                // Per-launch keys (the request counter and failure slots failedReason_0 to
                // failedReason_19) are removed in memory only. The stored copy keeps them until
                // the next write.
                loggingInfo.remove("hasRequestedTimesForCurrentLaunch");
                for (int i=0; i<20; i++) {
                    loggingInfo.remove("failedReason_" + i);
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class so concurrent first calls build a single instance.
     */
    public synchronized static PromoOverlayLogger getInstance() {
        if (null == instance) {
            instance = new PromoOverlayLogger();
        }

        return instance;
    }

    public JSONObject getLoggingInfo() {
        synchronized (lock) {
            if (loggingInfo == null) {
                loggingInfo = new JSONObject();
            }

            // Only an empty record is seeded; once any key exists, these four flags are not
            // refreshed here. The live object is returned, so caller changes alter the record.
            if (loggingInfo.length() <= 0) {
                try {
                    loggingInfo.put("isActiveForDisplay", PromoOverlayManager.getInstance().isActiveForDisplay());
                    loggingInfo.put("hasShownCurrentPromoOverlay", PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay());
                    loggingInfo.put("hasAppliedCurrentPromoOverlay", PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay());
                    loggingInfo.put("hasAppliedPromoOverlayOnCurrentLaunch", PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return loggingInfo;
    }

    public void setLoggingInfo(boolean isShown, long requestTimeStamp, long shownTimeStamp, int expireHours, String promoCode, OverlayType type, ShownPlace shownPlace, JSONObject serverResponse,
                               Boolean isActiveForDisplay, Boolean hasShownCurrentPromoOverlay, Boolean hasAppliedCurrentPromoOverlay, Boolean hasAppliedPromoOverlayOnCurrentLaunch) {
        synchronized (lock) {
            if (loggingInfo == null) {
                loggingInfo = new JSONObject();
            }

            try {
                loggingInfo.put("isShown", isShown);
                loggingInfo.put("requestTimeStamp", requestTimeStamp);
                loggingInfo.put("shownTimeStamp", shownTimeStamp);
                loggingInfo.put("promoCode", promoCode);
                loggingInfo.put("expireHours", expireHours);
                if (type != null) {
                    loggingInfo.put("type", type.ordinal());
                }

                if (shownPlace != null) {
                    loggingInfo.put("shownPlace", shownPlace.ordinal());
                } else {
                    loggingInfo.put("shownPlace", -1);
                }

                // The random default is not saved, so without a stored client_uuid each call logs
                // a different id.
                String clientUuid = SecurePreferenceManager.instance().getString("client_uuid", UUID.randomUUID().toString().toUpperCase(Locale.US));
                loggingInfo.put("installID", clientUuid);
                if (serverResponse != null) {
                    loggingInfo.put("serverResponse", serverResponse);
                }
                // Device time in whole seconds since the epoch.
                loggingInfo.put("deviceLocalTime", (new Date()).getTime() / 1000);

                if (isActiveForDisplay != null) {
                    loggingInfo.put("isActiveForDisplay", isActiveForDisplay.booleanValue());
                }
                if (hasShownCurrentPromoOverlay != null) {
                    loggingInfo.put("hasShownCurrentPromoOverlay", hasShownCurrentPromoOverlay.booleanValue());
                }
                if (hasAppliedCurrentPromoOverlay != null) {
                    loggingInfo.put("hasAppliedCurrentPromoOverlay", hasAppliedCurrentPromoOverlay.booleanValue());
                }
                if (hasAppliedPromoOverlayOnCurrentLaunch != null) {
                    loggingInfo.put("hasAppliedPromoOverlayOnCurrentLaunch", hasAppliedPromoOverlayOnCurrentLaunch.booleanValue());
                }

                SecurePreferenceManager.instance().putString("promo_overlay_logging", loggingInfo.toString());
            } catch (JSONException e) {
                // On failure the record becomes null. setRequestedFlag, setServerResponse,
                // setRequestedFailedReason and addLog then do nothing until getLoggingInfo or
                // setLoggingInfo recreates it.
                loggingInfo = null;
            }
        }
    }

    public void removeLoggingInfo() {
        // The next getLoggingInfo call sees an empty record and reseeds it from
        // PromoOverlayManager.
        loggingInfo = new JSONObject();
        SecurePreferenceManager.instance().remove("promo_overlay_logging");
    }

    public void setRequestedFlag(int isRequested) {
        if (null == loggingInfo) {
            return;
        }

        try {
            synchronized (lock) {
                loggingInfo.put("hasRequestedTimesForCurrentLaunch", isRequested);
                SecurePreferenceManager.instance().putString("promo_overlay_logging", loggingInfo.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setServerResponse(JSONObject serverResponse) {
        if (null == loggingInfo) {
            return;
        }

        try {
            synchronized (lock) {
                if (serverResponse != null) {
                    loggingInfo.put("lastServerResponse", serverResponse);
                }

                SecurePreferenceManager.instance().putString("promo_overlay_logging", loggingInfo.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures rotate through 20 slots keyed by timestamp mod 20, each storing "timestamp,reason".
     * For example, 1000000045 lands in failedReason_5, and a later timestamp ending in 65
     * overwrites it.
     */
    public void setRequestedFailedReason(int timestamp, String errorReason) {
        if (null == loggingInfo) {
            return;
        }

        try {
            synchronized (lock) {
                loggingInfo.put("failedReason_" + timestamp%20, timestamp + "," + errorReason);
                SecurePreferenceManager.instance().putString("promo_overlay_logging", loggingInfo.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites any existing key, including ones written by the other setters, and persists at
     * once.
     */
    public void addLog(String key, String value) {
        if (null == loggingInfo) {
            return;
        }

        try {
            synchronized (lock) {
                loggingInfo.put(key, value);
                SecurePreferenceManager.instance().putString("promo_overlay_logging", loggingInfo.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

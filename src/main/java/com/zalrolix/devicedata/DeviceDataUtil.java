/*
 * Collects Braintree device data behind a static on/off switch and exposes it as a correlation id.
 * getDeviceDataCustom resets the shared state and starts collection, and its listener sets the
 * returned flag and stores the data. waitDeviceData lets a caller hold off until that flag is set
 * or a timeout passes. getBrainTreeCorrelationId then reports either the data or a status string.
 */
package com.zalrolix.devicedata;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

public class DeviceDataUtil {

    private static String correlationId;
    private static boolean enabled = false;

    /**
     * Volatile so the poll running on the main looper sees a write made on another thread.
     */
    private static volatile boolean dataReturned;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void getDeviceDataCustom(BraintreeFragment braintreeFragment) {
        if (braintreeFragment == null || !enabled) return;
        // Reset before each collection, so a wait started after this call blocks until the new
        // data arrives rather than seeing the previous result.
        dataReturned = false;
        correlationId = null;
        DataCollector.collectDeviceData(braintreeFragment, "YOUR_MERCHANT_ID", new BraintreeResponseListener<String>() {
            @Override
            public void onResponse(String deviceData) {
                dataReturned = true;
                Logger.i("BrainTreeDeviceDataUtil", "dataHasReturn ");
                setBrainTreeCorrelationId(deviceData);
            }
        });
    }

    public static String getBrainTreeCorrelationId() {
        String deviceData;
        if (enabled) {
            // When enabled with no data yet, this reads "time_out". When disabled, it always reads
            // "collect_data_off", whatever is stored.
            deviceData = TextUtils.isEmpty(correlationId) ? "time_out" : correlationId;
        } else {
            deviceData = "collect_data_off";
        }
        Logger.i("BrainTreeDeviceDataUtil","deviceData " + deviceData);
        return deviceData;
    }

    public interface DeviceDataCallback{
        void onComplete();
    }

    // Polls every second until device data has returned or 10 seconds have passed.
    public static void waitDeviceData(final DeviceDataCallback callback){
        if (!enabled || dataReturned){
            // In this case the callback runs at once on the caller's thread; otherwise it runs
            // later on the main thread.
            callback.onComplete();
            return;
        }

        final long startTime = System.currentTimeMillis();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // For example, data that returns at 3.5 seconds is noticed at the check near 4
                // seconds. With no data, the check at about 10 seconds completes anyway.
                if(dataReturned || (System.currentTimeMillis() - startTime >= 10 * 1000)){
                    Logger.i("BrainTreeDeviceDataUtil", "deviceDataCallBack onComplete ");
                    // Clears only this wait's own pending runnable, leaving
                    // runnables posted by other waitDeviceData calls in place.
                    mainHandler.removeCallbacks(this);
                    callback.onComplete();
                } else {
                    Logger.i("BrainTreeDeviceDataUtil", "postDelayed ");
                    mainHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    public static void setBrainTreeCorrelationId(String collectTempData) {
        correlationId = collectTempData;
    }

    public static void setEnableCollectDeviceData(boolean enable) {
        enabled = enable;
        if(!enable){
            // Enabling again does not start collection; getDeviceDataCustom must still be called.
            correlationId = "";
        }
    }
}

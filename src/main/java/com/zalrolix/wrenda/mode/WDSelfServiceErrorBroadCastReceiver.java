/*
 * Finishes the activity supplied at construction whenever a broadcast reaches it; built with the
 * no-argument constructor it holds no activity and ignores broadcasts.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WDSelfServiceErrorBroadCastReceiver extends BroadcastReceiver {
    public static String ACTION_NAME = "com.zalrolix.wrenda.mode.WDSelfServiceBroadCastReceiver";

    private Activity activity;

    public WDSelfServiceErrorBroadCastReceiver(){}

    public WDSelfServiceErrorBroadCastReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(activity!=null) activity.finish();
    }
}

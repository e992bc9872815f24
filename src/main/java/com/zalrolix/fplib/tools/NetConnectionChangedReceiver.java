/*
 * Turns connectivity broadcasts into Observer notifications. Each broadcast calls
 * connectionChanged on a shared ConnectionObservable, which marks itself changed and notifies
 * every registered observer. Observers register on the object returned by getObservable().
 */
package com.zalrolix.fplib.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.Observable;

public class NetConnectionChangedReceiver extends BroadcastReceiver {
    /**
     * Because this is static, all receiver instances share one observable. It is created only in
     * getObservable, so broadcasts that arrive before that call are dropped.
     */
    private static ConnectionObservable observable;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (observable != null) {
                observable.connectionChanged();
            }
        } catch (Exception ex) {
            Logger.e("NetConnectionChangedReceiver", ex.toString());
        }
    }

    // pass information to others
    public ConnectionObservable getObservable() {
        if (observable == null)
            observable = new ConnectionObservable();
        return observable;
    }

    public class ConnectionObservable extends Observable {
        public void connectionChanged() {
            // set change flag
            try {
                // Observable.notifyObservers does nothing unless setChanged was called first.
                setChanged();
                // notify observers about data change
                notifyObservers();
            } catch (Exception ex) {
                Logger.e("NetConnectionChangedReceiver", ex.toString());
            }
        }


    }
}

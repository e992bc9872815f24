/*
 * Turns connectivity broadcasts into Observable notifications. The observable is static, so every
 * receiver instance shares one. getObservable creates it on first use, and onReceive does nothing
 * until then.
 */
package com.zalrolix.wrenda.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

public class NetConnectionChangedReceiver extends BroadcastReceiver {
    private static ConnectionObservable observable;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            if (observable != null)
                observable.connectionChanged();
		} catch (Exception e) {
            PhotoBookLogger.error(e.toString());
		}
	}

    public ConnectionObservable getObservable() {
        if (observable == null) {
            observable = new ConnectionObservable();
        }
        return observable;
    }

    /**
     * Being an inner class, it keeps a reference to the receiver instance that first created it.
     */
    public class ConnectionObservable extends Observable {
        public void connectionChanged() {
            try {
                // setChanged must come before notifyObservers, or no observer is called. Observers
                // receive a null argument.
                setChanged();
                notifyObservers();
            } catch (Exception e) {
                PhotoBookLogger.error(e.toString());
            }
        }
    }
}

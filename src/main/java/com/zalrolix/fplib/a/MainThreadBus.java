/*
 * Extends the Otto event bus so events posted from a background thread are handed to the main
 * looper before dispatch. Register and unregister calls reach Otto at most once per object, as
 * tracked by an equals-based list.
 */
package com.zalrolix.fplib.a;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

import java.util.ArrayList;

/**
 * Bus that always delivers events on the main thread and ignores duplicate registrations.
 */
public class MainThreadBus extends Bus {

    private ArrayList registeredObjects = new ArrayList();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-enters this override on the main thread, so the looper check now takes
                    // the direct branch.
                    post(event);
                }
            });
        }
    }

    @Override
    public void register(Object obj) {
        // Duplicates are judged with equals, so two objects that compare equal count as one.
        if(!registeredObjects.contains(obj)) {
            registeredObjects.add(obj);
            super.register(obj);
        }
    }

    @Override
    public void unregister(Object obj) {
        if(registeredObjects.contains(obj)) {
            registeredObjects.remove(obj);
            super.unregister(obj);
        }
    }
}

/*
 * A MutableLiveData whose values are delivered once: setValue raises a pending flag, and the
 * wrapper around each observer clears it on the first delivery.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.viewmodel;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Deliver a value only once, when it is still pending
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // Only the wrapper whose compareAndSet wins passes the value on. Another observer,
                // or a re-delivery when a lifecycle becomes active again, finds the flag cleared
                // and gets nothing.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T t) {
        pending.set(true);
        super.setValue(t);
    }
}

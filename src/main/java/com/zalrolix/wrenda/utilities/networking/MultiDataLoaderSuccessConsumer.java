/*
 * Rx success Consumer that captures seven values and passes them, together with the emitted item
 * cast to JSONObject, to MultiDataLoader.handleSuccess. The atomics and the CompositeDisposable
 * are held by reference, so any consumers built with the same instances see each other's updates.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class MultiDataLoaderSuccessConsumer implements io.reactivex.functions.Consumer {
    public final AtomicBoolean flag;
    public final IDeveloperPreferencesListener listener;
    public final List list;
    public final PhotoBookAPI.APICallBack callback;
    public final io.reactivex.disposables.CompositeDisposable disposable;
    public final boolean isRelaunch;
    public final AtomicInteger counter;

    public MultiDataLoaderSuccessConsumer(AtomicBoolean atomicBoolean, IDeveloperPreferencesListener developerPreferencesListener, List list, PhotoBookAPI.APICallBack apiCallBack, io.reactivex.disposables.CompositeDisposable disposable, boolean isRelaunch, AtomicInteger counter) {
        this.flag = atomicBoolean;
        this.listener = developerPreferencesListener;
        this.list = list;
        this.callback = apiCallBack;
        this.disposable = disposable;
        this.isRelaunch = isRelaunch;
        this.counter = counter;
    }

    @Override
    public final void accept(Object obj) {
        // The cast throws ClassCastException if the stream emits anything other than a JSONObject.
        MultiDataLoader.handleSuccess(flag, listener, list, callback, disposable, isRelaunch, counter, (JSONObject) obj);
    }
}

/*
 * Asks the server in one multi-data call to refresh the named data blocks, through FPApiStores and
 * the NewAPI client. buildRequestId wraps a fresh upper-case UUID as {"request_id": ...}, and
 * buildRefreshBody turns the key list into the refresh body. Results reach the caller only through
 * the given ApiObserver, on a thread that depends on the keys.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiDataLoader {

    /**
     * Ready-made key lists for getDataFromService; each string becomes a top-level key of the
     * refresh body.
     */
    public static final List<String> PREFERENCES_KEYS = new ArrayList<String>() {{add("preferences"); }};
    public static final List<String> CUSTOMER_KEYS = new ArrayList<String>() {{add("customer"); }};
    public static final List<String> ALL_KEYS = new ArrayList<String>() {{add("customer"); add("preferences"); }};

    private static final MutableLiveData<List<String>> liveResult = new MutableLiveData<>();

    public static LiveData<List<String>> getDataFromService(List<String> keys, ApiObserver<JSONObject> observer) {

        // FPApiStores is not ApiStores, so getService returns it on the NewAPI client.
        FPApiStores apiStores = ApiClient.getService(FPApiStores.class);
        Observable<JSONObject> call = apiStores.getMultiData(
                buildRequestId(),
                null,
                buildRefreshBody(keys));
        // Any list containing "preferences" delivers callbacks on an io thread and skips
        // ApiClient.request's null-country check; other lists get main-thread callbacks through
        // request.
        if (keys.contains("preferences")) {
            call.subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(observer);
        } else {
            ApiClient.request(call, observer);
        }

        return liveResult;
    }

    private static String buildRequestId() {
        JSONObject object = new JSONObject();
        try {
            object.put("request_id", UUID.randomUUID().toString().toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private static String buildRefreshBody(List<String> keys) {
        JSONObject object = new JSONObject();
        // Null or empty keys give "{}".
        if (keys == null || keys.isEmpty()) {
            return object.toString();
        }

        // ALL_KEYS gives {"customer":{"refresh":true},"preferences":{"refresh":true}}; JSONObject
        // keeps no particular key order.
        for (String key : keys) {
            JSONObject item = new JSONObject();
            try {
                item.put("refresh", true);
                object.put(key, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }
}

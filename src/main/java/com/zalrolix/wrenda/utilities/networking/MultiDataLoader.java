/*
 * Builds one merged request that asks the server for several data blocks at once, keyed by names
 * such as "ab", "register", "preferences" and "customer". It sends the request on an io thread and
 * repeats failed register requests with growing delays. Each response is observed on the main
 * thread and passed to a success consumer, which uses handleSuccess to hand each block to its
 * owner. Static flags shared by all calls decide which client params are sent and whether a call
 * may retry. The caller's key list is changed in place, both before sending and between attempts.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.params.ClientParams;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeResource;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiDataLoader {
    /**
     * While false, an "ab" request sends a fresh upper-case UUID as device id, and experiment
     * names are requested with the true argument.
     */
    private static boolean sessionInitialized = false;
    /**
     * The value before each call is kept as prevRegisterInProgress, and a register call that finds
     * it already true does not retry.
     */
    private static boolean registerInProgress = false;  //包含register的请求发出后置为true
    /**
     * Cleared only after the flag has been written into the client params.
     */
    private static boolean startTimeoutPending = true;  //刚启动第一次发请求，需要发送is_start_timeout_countdown:1，然后置为false
    /**
     * Sent as is_relaunch "1" or "0" with register requests, and cleared by handleSuccess once a
     * register block comes back.
     */
    private static boolean isRelaunch = true;           //默认为true，register请求成功之后置为false
    /**
     * Set only by calls with isLastRequestRecorded, and read by the 2000 ms interval check.
     */
    private static long lastRequestTime;
    private static MultiDataLoader instance;

    private MultiDataLoader() {
    }

    /**
     * Lazily creates the one shared loader, checking a second time under the class lock so that
     * concurrent first calls build a single instance.
     */
    public static MultiDataLoader getInstance() {
        if (instance == null) {
            synchronized (MultiDataLoader.class) {
                if (instance == null) {
                    instance = new MultiDataLoader();
                }
            }
        }
        return instance;
    }


    /**
     * Same as the full overload with forceUpdateClientParams false and no preferences listener.
     */
    public void getMultiDataAsync(boolean isLastRequestRecorded, boolean needIntervalCheck, List<String> keys, PhotoBookAPI.APICallBack callBack) {
        getMultiDataAsync(isLastRequestRecorded, needIntervalCheck, false, keys, callBack, null);
    }

    /**
     * Same as the full overload with forceUpdateClientParams false.
     */
    public void getMultiDataAsync(boolean isLastRequestRecorded, boolean needIntervalCheck, List<String> keys, PhotoBookAPI.APICallBack callBack, IDeveloperPreferencesListener developerPreferencesListener) {
        getMultiDataAsync(isLastRequestRecorded, needIntervalCheck, false, keys, callBack, developerPreferencesListener);
    }


    /**
     * The keys list must be mutable: entries are removed here and in each attempt, and
     * handleSuccess may shrink it to just "register". Returns at once, and the callback fires
     * later on the main thread, or never if the call is dropped by one of the two guards below.
     */
    public void getMultiDataAsync(boolean isLastRequestRecorded, boolean needIntervalCheck, boolean forceUpdateClientParams, List<String> keys, PhotoBookAPI.APICallBack callBack, IDeveloperPreferencesListener developerPreferencesListener) {

        // With no current country nothing is sent and neither callback method runs.
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())){
            Logger.error("merge api", "cancel this request because country is empty");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // If a recorded request went out at 10,000 ms, one at 11,500 ms with the check on is
        // dropped (1,500 < 2,000), while one at 12,000 ms is sent.
        if (needIntervalCheck && (currentTime - lastRequestTime < 2000L)) {
            Logger.error("merge api", "neglect this request because it is too close with last request.");
            return;
        }
        // Unrecorded requests leave the window where it was, so they never block the calls that
        // follow.
        if (isLastRequestRecorded) {
            lastRequestTime = currentTime;
        }

        // Snapshot taken before this call can set the flag, so only the call that first sets it
        // may enter the retry loop.
        final boolean prevRegisterInProgress = registerInProgress;
        if (keys.contains("register")) {
            registerInProgress = true;
            // Zero means no start time is set yet, so only the first register request sets it.
            if (PromoOverlayManager.requestStartTime == 0) {
                PromoOverlayManager.requestStartTime = currentTime;
            }
        }

        // 1 query map
        HashMap<String, String> queryMap = PhotoBookAPI.getMethodNameQueryMap(Preference.urlGetMultiData());
        queryMap.put("_phone_type",WelcomeResource.INSTANCE.getDeviceType());
        // 2 body map
        HashMap<String, String> bodyMap = new HashMap<>();
        PhotoBookAPI.addSessionKeyIfHave(bodyMap);

        String deviceId = null;
        currentTime = System.currentTimeMillis();
        if (keys.contains("ab")) {
            // Drops "ab" when an earlier AB fetch has been marked failed.
            if (FPABTestNormal.isGetABFailed) {
                keys.remove("ab");
            }

            if (!sessionInitialized) {
                deviceId = UUID.randomUUID().toString().toUpperCase();
            }
        }

        JSONObject clientParams = ClientParams.getClientParam(deviceId, forceUpdateClientParams);
        if (startTimeoutPending) {
            try {
                clientParams.put("is_start_timeout_countdown", "1");
                startTimeoutPending = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (keys.contains("register")) {
            try {
                clientParams.put("is_relaunch", isRelaunch ? "1" : "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bodyMap.put("client_params", clientParams.toString());
        // Asks for experiment names with true while sessionInitialized is false.
        String experimentNames = ClientParams.getExperimentNames(!sessionInitialized).toString();
        bodyMap.put("experiment_names", experimentNames);

        // A customer block cannot be fetched without a session key, so the key is removed before
        // sending.
        if (keys.contains("customer") && TextUtils.isEmpty(Account.getSessionKey())) {
            keys.remove("customer");
        }

        boolean isPrefPosted = false;
        // When other keys are present, preferences go out as their own request 2 s later and leave
        // the merged body. A preferences key on its own stays in the merged body.
        if (keys.contains("preferences") && keys.size() > 1) {
            postPreferencesRequest(developerPreferencesListener);
            keys.remove("preferences");
            isPrefPosted = true;
        }
        // Stays true until the repeat condition ends the loop or an error arrives, because both of
        // those clear it when customer was requested.
        if (keys.contains("customer")) {
            Account.isDoingUpdate = true;
        }
        final boolean finalIsPrefPosted = isPrefPosted;
        // Read after the removals above, so the clean-up runs only when customer was actually part
        // of the request.
        final boolean customerRequested = keys.contains("customer");
        // Counts attempts. It is raised in the finally block, so failed attempts count too, and
        // handleSuccess reads it to decide whether to report failure.
        final AtomicInteger retryTime = new AtomicInteger(0);
        // Set by any attempt whose response has a true result field. Nothing here resets it, so it
        // stays true after the first success.
        final AtomicBoolean result = new AtomicBoolean(false);
        Observable<JSONObject> multiDataObservable = Observable
                .fromCallable(new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() throws Exception {
                        Logger.debug("test", "call retryTime = " + retryTime.get());
                        JSONObject jsonObject = null;
                        try {
                            // The first attempt runs at once, the second after 2 s, and every
                            // later one after 30 s.
                            if (retryTime.get() == 1) {
                                Thread.sleep(2000);
                            } else if (retryTime.get() > 1) {
                                Thread.sleep(30000);
                            }
                            Logger.debug("test retry", "retrytime = " + retryTime.get() + " currentTime = " + System.currentTimeMillis());
                            try {
                                // Checked again on each attempt, since the AB failure flag may
                                // have changed while waiting.
                                if (keys.contains("ab")) {
                                    if (FPABTestNormal.isGetABFailed) {
                                        keys.remove("ab");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The session key is read fresh on each attempt. After a logout the
                            // key and the customer block are both dropped.
                            if (Account.hasLogin()
                                    && !TextUtils.isEmpty(Account.getSessionKey())) {
                                bodyMap.put(Preference.sessionKey, Account.getSessionKey());
                            } else {
                                bodyMap.remove(Preference.sessionKey);
                                if (keys != null && keys.contains("customer")) {
                                    keys.remove("customer");
                                }
                            }
                            // Rebuilt from the current keys each time, so a list narrowed to
                            // "register" by handleSuccess shrinks the body of the retries.
                            bodyMap.put("multiple_data", buildMultiDataJson(keys));

                            // A blocking network call, which is why the chain subscribes on the io
                            // scheduler.
                            jsonObject = PhotoBookAPI.getsInstance().getMultiDataSync(queryMap, bodyMap);
                            if (jsonObject != null && AppUtils.optBoolean(jsonObject, HttpHelper.kResponseResult, false)) {
                                result.set(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            retryTime.getAndIncrement();
                        }
                        // An RxJava callable may not return null, so a missing response is
                        // replaced by the error object from handleJsonException.
                        return jsonObject != null ? jsonObject : HttpHelper.handleJsonException();
                    }
                })
                .repeatUntil(new BooleanSupplier() {
                    @Override
                    public boolean getAsBoolean() throws Exception {
                        //appInBackground 是否在appinbackground时停止重试
                        if (!prevRegisterInProgress && keys.contains("register") && !result.get() && retryTime.get() <= 21 && !PurpleRainApp.wasInBackground) {
                            // The preferences request split off earlier is posted again before
                            // each repeat.
                            if (finalIsPrefPosted) {
                                postPreferencesRequest(developerPreferencesListener);
                            }
                            return false;
                        }

                        // Reached when the loop ends, so the account update flag is cleared
                        // together with the end of the request.
                        if (customerRequested) {
                            Account.isDoingUpdate = false;
                        }
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // Cleared by handleSuccess on final success or final failure, and by the error handler
        // below.
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(multiDataObservable.subscribe(
                new MultiDataLoaderSuccessConsumer(result, developerPreferencesListener, keys, callBack, compositeDisposable, prevRegisterInProgress, retryTime),
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.debug("test", "onError retryTime = " + retryTime.get() + " result = " + result.get());
                        throwable.printStackTrace();
                        // An error ends the chain without reaching handleSuccess, so the callback
                        // is not called on this path.
                        compositeDisposable.clear();
                        if (customerRequested) {
                            Account.isDoingUpdate = false;
                        }
                    }
                },
                new Action() {
                    @Override
                    public void run() throws Exception {
                        Logger.debug("test", "onComplete retryTime = " + retryTime.get() + " result = " + result.get());
                    }
                }));
    }

    /**
     * Handles one success emission of the merged request (see MultiDataLoaderSuccessConsumer).
     */
    static void handleSuccess(AtomicBoolean result, IDeveloperPreferencesListener developerPreferencesListener, List keys, PhotoBookAPI.APICallBack callBack,
                              CompositeDisposable compositeDisposable, boolean prevRegisterInProgress, AtomicInteger retryTime, JSONObject jsonObject) {
                        // Reads the shared result flag, not the response itself. Once any attempt
                        // has succeeded, later emissions also take this branch.
                        if (result.get()) {

                            JSONObject abObj = jsonObject.optJSONObject("ab");
                            if (abObj != null) {
                                FPABTestNormal.onUpdateSuccess(jsonObject.optJSONObject("ab"));
                                FPABTestNormal.setIsReady(true);
                            }

                            // The register block is marked as a success before it is forwarded,
                            // and a returned register block means later register requests report
                            // is_relaunch "0".
                            JSONObject registerObj = jsonObject.optJSONObject("register");
                            if (registerObj != null) {
                                try {
                                    registerObj.put(HttpHelper.kResponseResult, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                PromoOverlayManager.getInstance().updateData(registerObj);
                                isRelaunch = false;
                            }
                            JSONObject preferencesObj = jsonObject.optJSONObject("preferences");
                            if (preferencesObj != null) {
                                DeveloperPreferences.onUpdateSuccess(jsonObject.optJSONObject("preferences"), developerPreferencesListener, true);
                            }
                            // Customer data is accepted only when its block is non-empty and a
                            // session key still exists; otherwise the account gets a failure with
                            // the block or an error object.
                            if (keys.contains("customer")) {
                                JSONObject customerObj = jsonObject.optJSONObject("customer");
                                if (customerObj != null && customerObj.length() > 0 &&
                                        !TextUtils.isEmpty(Account.getSessionKey())) {
                                    try {
                                        customerObj.put(HttpHelper.kResponseResult, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Account.onUpdateSuccess(customerObj);

                                } else {
                                    Account.onUpdateFailed(customerObj != null ? customerObj : HttpHelper.handleJsonException());
                                }
                            }
                            Logger.debug("merge api", "Async request Success");
                            if (callBack != null)
                                callBack.onSuccess(jsonObject);
                            // Clearing disposes the subscription, which stops any further repeats.
                            compositeDisposable.clear();

                        } else {

                            // On failure the whole response goes to the failure handler of each
                            // requested block, on every failed emission.
                            if (keys.contains("register"))
                                PromoOverlayManager.getInstance().updateData(jsonObject);
                            if (keys.contains("preferences"))
                                DeveloperPreferences.onUpdateFailed(jsonObject, developerPreferencesListener);
                            if (keys.contains("customer"))
                                Account.onUpdateFailed(jsonObject);
                            if (keys.contains("ab"))
                                FPABTestNormal.onUpdateFailed();
                            Logger.error("merge api", "Async request Failed");
                            // Failed: no result flag and not in the loop
                            if (!prevRegisterInProgress && keys.contains("register") && retryTime.get() <= 21 && !PurpleRainApp.wasInBackground) {
                                // Still in the loop
                            } else {

                                // Mirrors the repeat condition, with retryTime already raised for
                                // this attempt, so onFailed reaches the caller only once, after
                                // the final failed attempt.
                                compositeDisposable.clear();
                                if (callBack != null)
                                    callBack.onFailed(jsonObject);
                            }
                        }
                        // Later attempts then ask only for register. For example, ["ab",
                        // "register", "customer"] becomes ["register"].
                        if (keys.contains("register") && keys.size() > 1) {
                            keys.clear();
                            keys.add("register");
                        }
    }

    /**
     * The update is posted on the main queue 2 s later rather than run at once.
     */
    private void postPreferencesRequest(IDeveloperPreferencesListener developerPreferencesListener) {
        Runnable delayRunnable = new Runnable() {
            @Override
            public void run() {
                DeveloperPreferences.requestUpdate(null, developerPreferencesListener);
            }
        };

        PurpleRainApp.getLastInstance().postInMainQueryDelay(delayRunnable, 2000L);
    }

    /**
     * Maps each key to {"refresh":true}. For example, ["register", "ab"] gives an object holding
     * both keys with that value, and a null or empty list gives "{}".
     */
    private String buildMultiDataJson(List<String> keys) {
        JSONObject jsonObject = new JSONObject();
        if (keys == null || keys.isEmpty()) {
            return jsonObject.toString();
        }

        for (String key : keys) {
            JSONObject itemObject = new JSONObject();
            try {
                itemObject.put("refresh", true);
                jsonObject.put(key, itemObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }
}

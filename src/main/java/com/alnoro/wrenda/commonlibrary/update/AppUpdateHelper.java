/*
 * Checks Play for a newer build and, if one exists, chooses between a forced and an optional
 * in-app update. checkoutUpdate asks the shared AppUpdateManager for update info. When an update
 * is available, it scrapes the store page on an IO thread for the published version name, then on
 * the main thread sends that name to the app's API, whose upgrade_dialog answer picks the update
 * flow. Failures at each stage are logged or ignored, so the user is not interrupted.
 */
package com.alnoro.wrenda.commonlibrary.update;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class AppUpdateHelper {

    /**
     * Created when the class is first loaded, so AppConfig must already hold the application by
     * then; one manager is shared by all calls.
     */
    private static AppUpdateManager appUpdateManager = AppUpdateManagerFactory
            .create(AppConfig.getApplication());

    public static void checkoutUpdate(Activity activity) {
        Task<AppUpdateInfo>    appUpdateInfoTask    = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(final Task<AppUpdateInfo> task) {
                if(task.isSuccessful()) {
                    final AppUpdateInfo appUpdateInfo = task.getResult();
                    // Any other availability state, including an update already in progress, does
                    // nothing.
                    if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        // The store page URL is built from this app's own package name, e.g.
                        // package x.y gives details?id=x.y.
                        Observable.just(String.format("https://play.google.com/store/apps/details?id=%s", activity.getPackageName()))
                                .map(new Function<String, String>() {
                                    @Override
                                    public String apply(String url) throws Exception {
                                        // A null result from the scrape makes RxJava 2 signal an
                                        // error, so the failure consumer logs instead of calling
                                        // checkUpgradeDialog.
                                        return fetchPlayStoreVersion(url);
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String versionName) throws Exception {
                                        checkUpgradeDialog(appUpdateInfo, activity, versionName);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Log.e("appUpdateInfoTask", "getPlayStoreAppVersion failure");
                                    }
                                });
                    }
                } else {
                    Log.e("appUpdateInfoTask", "task failure");
                }
            }
        });
    }

    private static void checkUpgradeDialog(final AppUpdateInfo appUpdateInfo, final Activity activity, String versionName) {
        ApiClient.request(ApiClient.getService(FPApiStores.class).getAppUpdateInfo(versionName), new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // An upgrade_dialog of 2 forces an immediate update. A value of 1 offers a
                // flexible update unless the SecurePrefs key built from the full app version plus
                // "Ignore" is true, e.g. version 3.2.1 checks "3.2.1Ignore". A missing key or any
                // other value shows nothing.
                if(!result.isNull("upgrade_dialog")) {
                    int updateType = result.optInt("upgrade_dialog");
                    if(updateType == 2) {
                        //强制更新，必须弹出且只能安装这个版本
                        startUpdateFlow(appUpdateInfo, activity, AppUpdateType.IMMEDIATE);
                    } else if(updateType == 1) {
                        //普通更新
                        if(SecurePrefs.instance().getBoolean(AppConfig.getAppFullVersion() + "Ignore", false)) {
                            //该版本取消
                        } else {
                            startUpdateFlow(appUpdateInfo, activity, AppUpdateType.FLEXIBLE);
                        }
                    }
                }
            }

            // API failures are ignored, so no update prompt appears.
            @Override
            public void onFailure(String errorMessage) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    private static void startUpdateFlow(AppUpdateInfo appUpdateInfo, Activity activity, int updatetype) {
        try {
            // Request code 100 identifies this update flow's result when it returns to the
            // activity.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updatetype, activity, 100);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the whole page into one string, then applies two patterns. Returns null when
     * either pattern finds nothing or on any IOException.
     */
    private static String fetchPlayStoreVersion(String url) {
        StringBuilder sb = new StringBuilder();
        String newVersion = null;
        try {
            URLConnection hConnection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            if (hConnection == null) {
                return null;
            }
            hConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
            BufferedReader br = new BufferedReader(new InputStreamReader(hConnection.getInputStream()));
            String line = "";
            while ((line = br.readLine())!= null) {
                sb.append(line);
            }
            // Group 1 of the first pattern is the markup that follows the Current Version label;
            // the second pattern takes the text after htlgb"> within it as the version name.
            String startToken = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
            String endToken = "htlgb\">([^<]*)</s";
            String mainBody = extractGroup(startToken, sb.toString());
            if (mainBody == null) {
                return null;
            }
            newVersion = extractGroup(endToken, mainBody);
        } catch(IOException e) {}
        return newVersion;
    }


    /**
     * Returns group 1 of the first match of the pattern in the text, or null when there is no
     * match or the pattern fails to compile.
     */
    private static String extractGroup(String startToken, String html) {
        try {
            Pattern pattern = Pattern.compile(startToken);
            if (pattern == null) {
                return null;
            }
            Matcher matcher = pattern.matcher(html);
            if (matcher != null && matcher.find()) {
                return matcher.group(1);
            }
        } catch(PatternSyntaxException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}

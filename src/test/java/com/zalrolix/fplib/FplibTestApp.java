/*
 * Starts both configurations the library screens read: the common AppConfig for photobooks, then
 * LibManager with a photobook app type and a Dropbox id, after giving the Facebook SDK an
 * application id.
 */
package com.zalrolix.fplib;

import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.facebook.FacebookSdk;

/**
 * Application for the library's tests: starts the library as the app does, for a photobook app.
 */
public class FplibTestApp extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        com.alnoro.wrenda.commonlibrary.data.AppConfig.init(this, ProductType.PhotoBooks);
        FacebookSdk.setApplicationId("0");
        // This AppConfig is the fplib one, a different class from the commonlibrary AppConfig set
        // up two lines above.
        LibManager.getInstance().init(this, new AppConfig.AppConfigBuilder()
                .setAppType(AppConfig.AppType.PHOTOBOOKS)
                .setDropboxID("test-dropbox-key")
                .build());
    }

    @Override
    public void activityResumed() {
    }

    @Override
    public void activityPaused() {
    }
}

// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IAuthenticator {
    void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger);

    void loginSilent(ICallback<IAccountInfo> loginCallback);

    void logout(ICallback<Void> logoutCallback);

    IAccountInfo getAccountInfo();
}

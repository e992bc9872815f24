// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public abstract class MSAAuthenticator implements IAuthenticator {
    private boolean initialized;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /**
     * Only sets the flag that loginSilent and logout check; the executors, HTTP provider, activity
     * and logger are ignored, where the SDK keeps them for sign-in.
     */
    public void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
        initialized = true;
    }

    /** No account is signed in here, so a silent login always fails. */
    public void loginSilent(ICallback<IAccountInfo> loginCallback) {
        if (!initialized) {
            throw new IllegalStateException("init must be called");
        }
        loginCallback.failure(new ClientException("No signed-in OneDrive account", null));
    }

    /** Nothing is signed in, so logging out always succeeds. */
    public void logout(ICallback<Void> logoutCallback) {
        if (!initialized) {
            throw new IllegalStateException("init must be called");
        }
        logoutCallback.success(null);
    }

    public IAccountInfo getAccountInfo() {
        return null;
    }
}

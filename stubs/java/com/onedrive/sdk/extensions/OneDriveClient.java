// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient {

    public static class Builder {
        private IClientConfig mConfig;

        public Builder fromConfig(IClientConfig config) {
            mConfig = config;
            return this;
        }

        /** The interactive sign-in cannot reach OneDrive here, so the callback gets a failure. */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            if (mConfig == null) {
                throw new IllegalStateException("fromConfig must be called");
            }
            callback.failure(new ClientException("OneDrive sign-in is not available", null));
        }
    }
}

// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

public interface IItemCollectionRequestBuilder {
    IItemCollectionRequest buildRequest();

    interface IItemCollectionRequest {
        IItemCollectionRequest expand(String value);

        void get(ICallback<IItemCollectionPage> callback);
    }
}

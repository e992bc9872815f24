// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    IAuthenticator getAuthenticator();

    IDriveRequestBuilder getDrive();

    interface IDriveRequestBuilder {
        IItemRequestBuilder getItems(String id);
    }

    interface IItemRequestBuilder {
        IItemCollectionRequestBuilder getChildren();

        IItemRequest buildRequest();
    }

    interface IItemRequest {
        Item get();
    }
}

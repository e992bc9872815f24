// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {
    List<Item> getCurrentPage();

    /** Builder of the request for the next page, or null on the last page. */
    IItemCollectionRequestBuilder getNextPage();
}

// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
package com.onedrive.sdk.extensions;

public class ThumbnailSet {
    public Thumbnail large;

    public static class Thumbnail {
        public String url;
    }
}

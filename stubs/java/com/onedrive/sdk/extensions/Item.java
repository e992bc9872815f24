// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not served. No OneDrive account can
// be reached here: sign-in and requests report a ClientException through the callback.
// The facets of an item are nested here rather than in files of their own.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;

public class Item {
    public Calendar createdDateTime;
    public String id;
    public String name;
    public ItemReference parentReference;
    public Long size;
    public File file;
    public Folder folder;
    public Image image;
    public ThumbnailSetCollectionPage thumbnails;

    private JsonObject mRawObject = new JsonObject();

    /**
     * Always an empty object in this stub, where the SDK fills it with the item's JSON as received
     * from the service.
     */
    public JsonObject getRawObject() {
        return mRawObject;
    }

    public static class ItemReference {
        public String id;
    }

    public static class Hashes {
        public String sha1Hash;
    }

    public static class File {
        public Hashes hashes;
        public String mimeType;
    }

    public static class Folder {
        public long childCount;
    }

    public static class Image {
        public Integer height;
        public Integer width;
    }

    public interface ThumbnailSetCollectionPage {
        List<ThumbnailSet> getCurrentPage();
    }
}

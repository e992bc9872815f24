/*
 * Enumerates the photo sources and maps each one to a display title through SourceTitle, which is
 * indexed by ordinal, so the array must list titles in declaration order. getSource does the
 * reverse lookup ignoring case: "google photos" gives Picasa and "Drive" gives GoogleDrive, while
 * empty or unmatched input gives Unknown.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.text.TextUtils;

public enum Source{
    Unknown,

    Local,
    Instagram,
    Facebook,
    Picasa,
    Dropbox,
    OneDrive,
    GoogleDrive,
    FreePrints,
    RecentPhotos,
    SnapFish,

    DropboxListAll,
    ;

    public static final String[] SourceTitle = {"", "Photos", "Instagram", "Facebook", "Google Photos", "Dropbox", "OneDrive","Drive", "FreePrints", "Recent", "Snapfish", "DropboxListAll"};

    public String getTitle(){
        return SourceTitle[this.ordinal()];
    }

    public boolean isSocial(){
        // Only Instagram counts as social.
        return this == Instagram;
    }

    public static Source getSource(String src){
        if (!TextUtils.isEmpty(src)){
            int nIndex = 0;
            for (String title : Source.SourceTitle){
                if (title.equalsIgnoreCase(src)){
                    return Source.values()[nIndex];
                }
                else{
                    nIndex ++;
                }
            }
        }

        return Source.Unknown;
    }
}

/*
 * Passes the application to EmojiUtils.init, the only setup step this helper performs.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Application;

import com.alnoro.wrenda.commonlibrary.tools.image.EmojiUtils;

@Deprecated
public class AppInitHelper {

    public static void init(Application app) {
        // initialize EmojiUtils instance
        EmojiUtils.init(app);
    }
    
}

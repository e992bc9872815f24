/*
 * onChange runs on the given handler's thread and only posts message 1; selfChange is ignored, so
 * each change yields one message.
 */
package com.zalrolix.wrenda;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the gallery's images and tells LocalImageScanner's handler (message 1, local images
 * updated) on every change.
 */
public class LocalImageObserver extends ContentObserver {
    private final Handler handler;

    public LocalImageObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        handler.sendEmptyMessage(1);
    }
}

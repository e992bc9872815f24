/*
 * Lazily creates one shared MainThreadBus on the first getDefault() call and returns it on every
 * later call.
 */
package com.zalrolix.fplib.tools;

import com.zalrolix.fplib.a.MainThreadBus;

public class DefaultHolder {
    private static MainThreadBus instance;
    public static MainThreadBus getDefault() {
        if (null == instance) {
            instance = new MainThreadBus();
        }
        return instance;
    }
}

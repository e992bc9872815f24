/*
 * Returns the Gson instance from GsonProvider.getGsonInstance and adds nothing of its own.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.tools.json.GsonProvider;

/**
 * @deprecated use {@link GsonProvider#getGsonInstance()} method instead
 */
@Deprecated
public class GsonHolder {

    public static Gson getGsonInstance() {
        return GsonProvider.getGsonInstance();
    }

}

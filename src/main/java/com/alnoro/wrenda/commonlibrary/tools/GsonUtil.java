package com.alnoro.wrenda.commonlibrary.tools;

import com.alnoro.wrenda.commonlibrary.tools.json.GsonProvider;

/**
 * Another name of {@link GsonProvider}; getGsonInstance() gives the same Gson.
 */
public class GsonUtil extends GsonProvider {
}

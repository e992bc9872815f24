/*
 * A Retrofit service whose two GET calls take the full URL at call time. @Streaming lets a
 * download body be read as it arrives rather than held whole in memory.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiStores {
    @GET
    Observable<JSONObject> getJSONFromUrl(@Url String url);

    @GET
    @Streaming
    Observable<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);
}

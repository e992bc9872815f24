/*
 * Retrofit interface for the legacy server API. Most calls post to the "/api/" path. A leading
 * slash makes Retrofit resolve it from the host root of the base URL, dropping any base path.
 * @QueryMap carries the query parameters, including the method name, and @FieldMap or @PartMap
 * carries the body. The JSONObject results depend on the converter configured in ApiClient.
 */
package com.zalrolix.retrofit;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IMDFreePrintsService {

    @POST("/api/")
    @FormUrlEncoded
    Call<JSONObject> postRequest(@QueryMap HashMap<String, String> pagePath, @FieldMap HashMap<String, String> param);

    @POST
    @FormUrlEncoded
    Call<JSONObject> postRequestSync(@Url String url, @QueryMap HashMap<String, String> pagePath, @FieldMap HashMap<String, String> param);

    @POST("/api/")
    @FormUrlEncoded
    Call<JSONObject> postRequestSync(@QueryMap HashMap<String, String> pagePath, @FieldMap HashMap<String, String> param);


    @POST("/api/")
    @FormUrlEncoded
    Call<JSONObject> postRequestCustomType(@QueryMap HashMap<String, String> pagePath, @FieldMap HashMap<String, Object> param);

    @GET
    Call<JSONObject> getContentFromUrl(@Url String path);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    /**
     * Sends each list element as its own optionIDs[] form field, next to the fields in the map.
     */
    @POST("/api/")
    @FormUrlEncoded
    Call<JSONObject> postRequest_withOptionIDs(@QueryMap HashMap<String, String> pagePath, @FieldMap HashMap<String, String> param, @Field("optionIDs[]")ArrayList<String> optionIDs);

    @GET
    Observable<JSONObject> getJSONFromUrl(@Url String path);

    /**
     * Text values go in as named parts through the map, and each file is a ready-made
     * MultipartBody.Part with its own name and filename.
     */
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestUpload(@QueryMap HashMap<String, String> pagePath, @PartMap HashMap<String, RequestBody> param, @Part List<MultipartBody.Part> file);
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestTypedFileUpload(@QueryMap HashMap<String, String> pagePath, @PartMap HashMap<String, RequestBody> param, @Part MultipartBody.Part file);

}

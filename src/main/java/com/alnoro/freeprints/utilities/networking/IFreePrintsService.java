/*
 * Retrofit declaration of the server's endpoints: most methods POST to the "/api/" path, with a
 * query map for the URL and either form fields or multipart parts for the body, and they return
 * the reply as a JSONObject.
 */
package com.alnoro.freeprints.utilities.networking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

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
import retrofit2.http.Url;

public interface IFreePrintsService {
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> parameterMap);

    /**
     * The list variant sends each element as its own part; the variant below sends a single part.
     */
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestUpload(@QueryMap HashMap<String, String> queryMap, @PartMap HashMap<String, RequestBody> parameterMap, @Part List<MultipartBody.Part> partsList);

    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestTypedFileUpload(@QueryMap HashMap<String, String> queryMap, @PartMap HashMap<String, RequestBody> parameterMap, @Part MultipartBody.Part partsList);

    /**
     * Declared like postRequest; FreePrintsApi runs this one synchronously with execute().
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequestSync(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> parameterMap);

    @FormUrlEncoded
    @POST
    Call<JSONObject> postRequestSync(@Url String url, @QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> parameterMap);

    /**
     * Retrofit repeats the "optionIDs[]" field once for each list element.
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest_withOptionIDs(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> parameterMap, @Field("optionIDs[]") ArrayList<String> optionIDs);

    /**
     * GET of a caller-given URL, bypassing the "/api/" path.
     */
    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);
}

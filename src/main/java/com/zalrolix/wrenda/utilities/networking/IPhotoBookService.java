/*
 * Declares the Retrofit HTTP calls for the service: form-encoded and multipart POSTs to the
 * "/api/" path, plus one POST and the GETs addressed by a URL the caller supplies. Each POST sends
 * a query-string map alongside its form fields or parts. Most POSTs come in pairs, one returning a
 * Retrofit Call and one an RxJava Observable of a JSONObject. Retrofit can only produce JSONObject
 * results if the Retrofit instance that builds this interface has a converter registered for that
 * type.
 */
package com.zalrolix.wrenda.utilities.networking;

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

public interface IPhotoBookService {

    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest(@QueryMap HashMap<String, String> map, @FieldMap HashMap<String, String> map2);


    /**
     * The field map takes Object values, and Retrofit turns each value into a form field with its
     * toString form.
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequestCustomType(@QueryMap HashMap<String, String> map, @FieldMap HashMap<String, Object> map2);

    @FormUrlEncoded
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequest_RX(@QueryMap HashMap<String, String> params,
                                                    @FieldMap HashMap<String, String> anotherparams);
    
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequestSync(@QueryMap HashMap<String, String> map, @FieldMap HashMap<String, String> map2);
    
    @FormUrlEncoded
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequestSync_RX(@QueryMap HashMap<String, String> map, @FieldMap HashMap<String, String> map2);

    @FormUrlEncoded
    @POST
    Call<JSONObject> postRequestSync(@Url String url, @QueryMap HashMap<String, String> map, @FieldMap HashMap<String, String> map2);

    /**
     * Retrofit sends one "book_ids[]" form field for each list element, so a list of three IDs
     * produces three fields with the same name.
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest_withBookIDs(@QueryMap HashMap<String, String> map, @FieldMap HashMap<String, String> map2, @Field("book_ids[]") ArrayList<String> arrayList);

    @FormUrlEncoded
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequest_withBookIDs_RX(@QueryMap HashMap<String, String> map, @FieldMap HashMap<String, String> map2, @Field("book_ids[]") ArrayList<String> arrayList);

    /**
     * The part map adds named parts, and the list adds ready-built parts such as files, which keep
     * their own names and headers.
     */
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestUpload(@QueryMap HashMap<String, String> map, @PartMap HashMap<String, RequestBody> hashMap, @Part List<MultipartBody.Part> list);

    @Multipart
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequestUpload_RX(@QueryMap HashMap<String, String> map, @PartMap HashMap<String, RequestBody> hashMap, @Part List<MultipartBody.Part> list);

    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestTypedFileUpload(@QueryMap HashMap<String, String> map, @PartMap HashMap<String, RequestBody> hashMap, @Part MultipartBody.Part part);

    @Multipart
    @POST("/api/")
    io.reactivex.Observable<JSONObject> postRequestTypedFileUpload_RX(@QueryMap HashMap<String, String> map, @PartMap HashMap<String, RequestBody> hashMap, @Part MultipartBody.Part part);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);

    @GET
    io.reactivex.Observable<JSONObject> getContentFromUrl_RX(@Url String url);
    
}

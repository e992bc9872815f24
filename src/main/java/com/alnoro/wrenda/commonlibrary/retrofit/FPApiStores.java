package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Form-encoded endpoints on the base server; paths starting with a slash resolve from the host
 * root, overriding any base URL path.
 */
public interface FPApiStores {


    /**
     * All values, including limit and from, are sent as strings.
     */
    @FormUrlEncoded
    @POST("/api/albums.album")
    Call<JSONObject> getAlbumInfo(@Field("album_id") String album_id, @Field("include_album") String include_album, @Field("from") String from, @Field("limit") String limit);

    @FormUrlEncoded
    @POST("/api/albums.list")
    Call<JSONObject> getAlbumList(@Field("from") String from, @Field("limit") String limit);

    /**
     * get branch url
     */
    @POST("/api/service.get_branch_url")
    Observable<JSONObject> getBranchUrl();

    /**
     * App Update
     *
     * @param latestVersion
     */
    @FormUrlEncoded
    @POST("/api/site.app_upgrade")
    Observable<JSONObject> getAppUpdateInfo(@Field("latest_version") String latestVersion);

    /**
     * Call api/padesign.get_price_table API and get the price chart data as JSON Object
     */
    @POST("/api/padesign.get_price_table")
    Observable<JSONObject> getHCPriceTable();

    /**
     * return holiday card templates
     */
    @FormUrlEncoded
    @POST("api/padesign.get_templates_v2")
    Call<JSONObject> urlHCTemplate(@FieldMap Map<String, String> para);


    /**
     * Empty POST path with Url lets the caller choose the upload endpoint; the overload below uses
     * the fixed default path.
     */
    @FormUrlEncoded
    @POST()
    Call<JSONObject> remoteUpload(@Url String apiPath, @FieldMap HashMap<String, String> paras);

    @FormUrlEncoded
    @POST("/api/prints.upload.remote")
    Call<JSONObject> remoteUpload(@FieldMap HashMap<String, String> paras);


    @FormUrlEncoded
    @POST("/api/customer.update_pca_choice_event")
    Observable<JSONObject> trackingFPAPCUChoice(@Field("pca_type") String pcaType, @Field("event_type") String eventType);


    /**
     * Same endpoint as the two-field overload; the map form lets callers send any field set.
     */
    @FormUrlEncoded
    @POST("/api/customer.update_pca_choice_event")
    Observable<JSONObject> trackingFPAPCUChoice(@FieldMap HashMap<String, Object> paras);


    /**
     * get google access token from server
     *
     * @param redirect_uri
     * @param grant_type
     * @param code
     */
    @FormUrlEncoded
    @POST("/api/service.get_google_access_token")
    Observable<JSONObject> getGoogleAccessToken(@Field("redirect_uri") String redirect_uri, @Field("grant_type") String grant_type, @Field("code") String code);

    /**
     * get content from Url
     *
     * @param url
     */
    @GET()
    Call<JSONObject> getContentFromUrl(@Url String url);


    /**
     * @param choiceType the choice to track
     */
    @FormUrlEncoded
    @POST("/api/sapi.update_sincerely_pca_choice")
    Observable<JSONObject> trackingPCUChoice(@Field("pca_type") String pcaType, @Field("login_hash") String loginHash, @Field("choice_type") String choiceType);

    /**
     * @param holiday_id the holiday card id
     * @param source     where the view came from
     */
    @FormUrlEncoded
    @POST("/api/customer.holidaycard_view_tracking")
    Observable<JSONObject> trackingHolidayCardView(@Field("holiday_id") String holiday_id, @Field("source") String source);


    @FormUrlEncoded
    @POST("/api/customer.update_pcu_choice")
    Observable<JSONObject> trackingHolidayCardChoice(@FieldMap HashMap<String, String> paras);

    /**
     * Single-event and map forms of track_events; the map form lets callers send several fields at
     * once.
     */
    @FormUrlEncoded
    @POST("/api/site.track_events")
    Observable<JSONObject> trackEvent(@Field("event") String event);

    @FormUrlEncoded
    @POST("/api/site.track_events")
    Observable<JSONObject> trackEvents(@FieldMap HashMap<String, Object> paras);


    /**
     * Shares the price-table endpoint with getHCPriceTable; the map's fields select what is
     * returned.
     */
    @FormUrlEncoded
    @POST("/api/padesign.get_price_table")
    Observable<JSONObject> getStampPriceTable(@FieldMap HashMap<String, String> paras);

    /**
     * get smartstreets
     *
     * @param streetAddress
     * @param city
     * @param state
     */
    @FormUrlEncoded
    @POST("/api/customer.smartystreets_address_auto_complete")
    Call<JSONObject> smartStreetAddressAutoComplete(@Field("address1") String streetAddress, @Field("city") String city, @Field("state") String state);

    /**
     * getProducts
     */
    @FormUrlEncoded
    @POST("/api/site.get_products")
    Observable<JSONObject> getProducts(@Field("client_params") String cliendParas);

    /**
     * Get MyDeals drawer info
     *
     * @param upsellTypeStr
     */
    @FormUrlEncoded
    @POST("/api/site.get_mydeals_drawer")
    Observable<JSONObject> getMyDealsList(@Field("upsellType") String upsellTypeStr);

    /**
     * update mydeals choice
     */
    @FormUrlEncoded
    @POST("/api/prints.mydeals_tracking")
    Observable<JSONObject> trackingMyDealsListChoice(@Field("upsell_type") String upsellTypeStr, @Field("photobook_pcu_type") String pcuType, @Field("source") String sourceStr, @Field("orig_order") String origOrderStr);

    /**
     * get order invoice
     *
     * @param order_id
     * @param type
     */
    @FormUrlEncoded
    @POST("/api/customer.get_invoice")
    Observable<JSONObject> getInvoice(@Field("order_id") String order_id, @Field("type") String type);

    /**
     * get three request in one API
     *
     * @param clientParamsStr
     * @param experimentNameStr
     * @param multipleDataStr
     */
    @FormUrlEncoded
    @POST("/api/app.launch")
    Observable<JSONObject> getMultiData(@Field("client_params") String clientParamsStr,
                               @Field("experiment_names") String experimentNameStr,
                               @Field("multiple_data") String multipleDataStr);

    /**
     * Posts to the deeplink tracking endpoint despite the method name; type picks what is tracked.
     */
    @FormUrlEncoded
    @POST("/api/site.deeplink_tracking")
    Observable<JSONObject> trackMugs(@Field("type") String type);


    /**
     * restore device ID on server
     * @param newDeviceId new device id
     * @param oldDeviceId old device id
     */
    @FormUrlEncoded
    @POST("/api/site.restore_device_id")
    Observable<JSONObject> restoreDeviceId(@Field("new_id") String newDeviceId, @Field("old_id") String oldDeviceId);

    /**
     * update gift pcu choice
     *
     * @param choice_type
     */
    @FormUrlEncoded
    @POST("/api/customer.update_gift_pcu_choice")
    Observable<JSONObject> updateGiftPCUChoice(@Field("choice_type") String choice_type);

}

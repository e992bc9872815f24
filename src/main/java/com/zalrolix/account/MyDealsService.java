/*
 * Fetches the My Deals list from the server and caches it locally. A lazily created singleton
 * sends a fixed JSON map of upsell variant labels with the request. On success it stores the
 * "mydeals" and "mydeals_bc_v2" sub-objects as strings in secure prefs and hands the first to the
 * upsell manager. Only then does it forward the response to an optional callback. The drawer copy
 * can later be read back from prefs without a new request.
 */
package com.zalrolix.account;

import android.util.Log;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDealsService {
    private static MyDealsService instance;

    private MyDealsService() {
    }

    /**
     * The unlocked null test skips locking once the instance exists. The second test inside the
     * lock stops two threads that both saw null from each creating one.
     */
    public static MyDealsService getInstance() {
        if (instance == null) {
            synchronized (MyDealsService.class) {
                if (instance == null) {
                    instance = new MyDealsService();
                }
            }
        }
        return instance;
    }

    public void getMyDealsListFromService() {
        // Passing null means the fetch only refreshes the caches, and callback forwarding is
        // skipped on every path.
        getMyDealsListFromService(null);
    }

    public void getMyDealsListFromService(ApiObserver<JSONObject> callback) {
        // The upsell map is sent as one JSON string argument.
        ApiClient.request(ApiClient.getService(FPApiStores.class).getMyDealsList(getUpsellTypeJsonObject().toString()), new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject jsonObject = null;
                JSONObject mydealsObject = null;
                try {
                    jsonObject = data.optJSONObject("mydeals");
                    mydealsObject = data.optJSONObject("mydeals_bc_v2");
                    // An absent sub-object is stored as null and replaces any earlier cache for
                    // that key.
                    SecurePrefs.instance().putString("MyDealsFromDrawerInfo_json", jsonObject == null ? null : jsonObject.toString());
                    SecurePrefs.instance().putString("MyDealsBCInfo_json", mydealsObject == null ? null : mydealsObject.toString());
                    // Caching runs before the callback, so an onSuccess handler that reads these
                    // prefs sees this response.
                    MyDealsUpsellManager.getInstance().cacheMyDealsPhotoUrl(jsonObject);
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        // Any exception while caching turns the success into a failure with an
                        // empty message, and the callback's onSuccess is not called.
                        callback.onFailure("");
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message) {
                Log.e("getMyDeals onFailure", message);
                if (callback != null) {
                    callback.onFailure(message);
                }
            }

            @Override
            public void onFinish() {
                // Forwarded regardless of whether success or failure ran before it.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    public JSONObject loadMyDealsFromDrawerInfo() {
        JSONObject jsonObject = null;
        try {
            String myDealsJsonStr = SecurePrefs.instance().getString("MyDealsFromDrawerInfo_json", "");
            // With nothing cached, the empty default fails to parse, so the method returns null
            // instead of an empty object.
            jsonObject = new JSONObject(myDealsJsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public JSONObject getUpsellTypeJsonObject() {
        // Builds a new object on each call. The labels are constants, so every request sends the
        // same map.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("frame_size", "FrameSize5x7");
            jsonObject.put("frame_price", "FramePriceB");
            jsonObject.put("easel_price", "EaselPriceB");
            jsonObject.put("giftbox_price", "GiftBoxPriceB");
            jsonObject.put("giftbox_shoppingcart", "GiftBoxShoppingCartShown");
            jsonObject.put("frame_colors", "FrameColorsMulti");
            jsonObject.put("frame_ui_style", "FrameUIFinalizeShown");
            jsonObject.put("easel_ui_style", "EaselUIFinalizeShown");
            jsonObject.put("holidaycard_price", "HolidayCardPriceA");
            jsonObject.put("stamp_price", "StampPriceA");
            jsonObject.put("holidaycard_ui", "HolidayCardUIFinalizeShown");
            jsonObject.put("canvas_ship", "CanvasShipFree");
            jsonObject.put("photobook_pcu", "PhotoBookPCUBaseline");
            jsonObject.put("tshirt_price", "TShirtPriceA");
            jsonObject.put("pillow_price", "PillowPriceA");
            jsonObject.put("plate_price", "PlatePriceA");
            jsonObject.put("wallframe_price", "WallframePriceA");
            jsonObject.put("poster_price", "PosterPriceA");
            jsonObject.put("tote_price", "TotePriceA");
            jsonObject.put("mug_price", "MugPriceA");
            jsonObject.put("acrylic_price", "AcrylicPriceA");
            jsonObject.put("ornament_price", "OrnamentPriceA");
            jsonObject.put("journal_price", "JournalPriceA");
            jsonObject.put("grocery_price", "GroceryPriceA");
            jsonObject.put("puzzle_price", "PuzzlePriceA");
            jsonObject.put("magnet_price", "MagnetPriceA");
            jsonObject.put("blanket_price", "BlanketPriceA");
            jsonObject.put("tile_price", "TilePriceA");
            jsonObject.put("woodenheart_price", "WoodenheartPriceA");
            jsonObject.put("phototiles_pca", "DefaultPhotoTilesPCUA");
            jsonObject.put("combo_pb_pt_pca", "DefaultComboPbPtPCUA");
            jsonObject.put("inkcards_pca", "DefaultInkCardsPCUA");
            jsonObject.put("gift_pca", "DefaultGiftPCUA");
            jsonObject.put("fc_pca", "FCPCUA");
        } catch (JSONException e) {
            // The catch only logs, and any keys added before the exception remain in the returned
            // object.
            e.printStackTrace();
        }
        return jsonObject;
    }
}

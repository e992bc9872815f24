/*
 * Keeps the self-inking stamp cart as one lazily built, process-wide instance: card items keyed by
 * template id, the photo items they point to, the server cart guid and cookie, the shipping
 * address and the last edited template id. The guid, cookie, address and template id live in
 * SecurePrefs. Each card item is also written as a JSON file in a directory named after the
 * current guid, and addCardItemFromJson and addPhotoItemFromJson read those files back. To place
 * an order, callers choose an item with setSelectedCardItem and make sure a shipping address is
 * set or restored before toPostParams builds the request map.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.app.R;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayItem;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.CacheKeys;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing.PriceTable;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.InkStampTemplateCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.StampTemplate;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Will manage all self ink stamp items in a shopping cart.
 */

public class MDSelfInkStampCart implements android.os.Parcelable {

    public static String overlayDialogPromptedKey = "kOverlayDialogPrompted";
    public static String cardItemsDirName = "/HolidayCardItems/";

    /**
     * Application context, set by getInstance or, for a parcelled cart, taken from the
     * application; used to resolve cache file paths.
     */
    private Context context;

    /**
     * Shared cart returned by getInstance; clear() sets it back to null, so the next call rebuilds
     * the cart from SecurePrefs.
     */
    private static MDSelfInkStampCart instance;

    /**
     * Server cart id, an empty string when none is stored. It also names the cache directory for
     * item files, so changing it changes where items are saved and looked up.
     */
    private String cartGuid;
    /**
     * Sent as cart_cookie next to the guid; loaded from prefs only when a stored guid exists.
     */
    private String cartCookie;

    // shopping cart items object
    private Vector<CardItem> cardItems;

    /**
     * Photos that card items point to through their itemId; the add and copy methods synchronize
     * on this vector itself.
     */
    private Vector<PhotoItem> photoItems;

    // Order specific data
    private boolean flagged = false;
    /**
     * Sent unchanged as subtotalorg in the post map.
     */
    private double subTotalOrg;

    // Order shipping address
    private HashMap<String, String> shippingAddress;

    // Shipping service level
    public static int shippingLevelStandard = 1;
    public static int shippingLevelExpress = 2;
    public static int shippingLevelOvernight = 3;
    /**
     * Sent as shipping_service_level; starts at standard (1), while express and overnight are 2
     * and 3.
     */
    private int shippingServiceLevel = shippingLevelStandard;

    // Version name
    private String versionName = "1.0";

    /**
     * Template whose text was last changed through updateText; empty string when none, and
     * mirrored in prefs under an unprefixed key.
     */
    private String lastEditTemplateId;

    /**
     * These keys are shared by the post map, the cached address JSON and getAddressObj; a lookup
     * with a key the address map does not hold returns null, and that field is then sent or set as
     * null.
     */
    private static String firstNameKey = "first_name";
    private static String lastNameKey = "last_name";
    private static String addr1Key = "addr1";
    private static String addr2Key = "addr2";
    private static String addr3Key = "addr3";
    private static String cityKey = "city";
    private static String countyKey = "county";
    private static String stateKey = "state";
    private static String zipKey = "zip";
    private static String phoneKey = "phone";
    private static String referredFromIdKey = "referredFromId";

    /**
     * Item sent by toPostParams; null until setSelectedCardItem finds a match, and set back to
     * null when a later id has no item.
     */
    private CardItem selectedCardItem;

    //判断用户是否使用了赠品券
    private boolean applyGiftCard = true;

    /**
     * @throws JSONException
     * @brief get post params
     */
    public HashMap<String, String> toPostParams(boolean isTemp) throws JSONException {
        //防止传入空数据
        if (this.selectedCardItem == null) {
            // Without a selected item there is nothing to order, so the call fails before any
            // parameter is built; shippingAddress must also be non-null, or the address lines
            // below throw.
            throw new NullPointerException();
        }
        HashMap<String, String> params = new HashMap<>();

        params.put("cart_id", this.getGuid());

        JSONObject shippingAddressJSon = new JSONObject();
        // First and last name, addr1, city and zip are always put, while addr2, county and state
        // are put only when the map holds a value; phone and referredFromId are not sent here.
        shippingAddressJSon.put(MDSelfInkStampCart.firstNameKey, shippingAddress.get(MDSelfInkStampCart.firstNameKey));
        shippingAddressJSon.put(MDSelfInkStampCart.lastNameKey, shippingAddress.get(MDSelfInkStampCart.lastNameKey));
        shippingAddressJSon.put(MDSelfInkStampCart.addr1Key, shippingAddress.get(MDSelfInkStampCart.addr1Key));
        if (shippingAddress.get(MDSelfInkStampCart.addr2Key) != null)
            shippingAddressJSon.put(MDSelfInkStampCart.addr2Key, shippingAddress.get(MDSelfInkStampCart.addr2Key));
        shippingAddressJSon.put(MDSelfInkStampCart.cityKey, shippingAddress.get(MDSelfInkStampCart.cityKey));
        if (shippingAddress.get(MDSelfInkStampCart.countyKey) != null)
            shippingAddressJSon.put(MDSelfInkStampCart.countyKey, shippingAddress.get(MDSelfInkStampCart.countyKey));
        if (shippingAddress.get(MDSelfInkStampCart.stateKey) != null)
            shippingAddressJSon.put(MDSelfInkStampCart.stateKey, shippingAddress.get(MDSelfInkStampCart.stateKey));
        shippingAddressJSon.put(MDSelfInkStampCart.zipKey, shippingAddress.get(MDSelfInkStampCart.zipKey));
        // Nested objects travel as JSON strings inside the flat string map.
        params.put("shippingAddress", shippingAddressJSon.toString());

        // The items value is an array, but only the selected item goes into it, as a one-element
        // array.
        JSONArray selectedCardItemArray = new JSONArray();
        selectedCardItemArray.put(selectedCardItem.toJSONObject(isTemp));
        params.put("items", selectedCardItemArray.toString());
        params.put("cart_cookie", this.cartCookie);
        params.put("pricingB", "0");
        params.put("shipping_service_level", String.valueOf(this.shippingServiceLevel));
        params.put("getShippingMethods", "1");
        params.put("subtotalorg", String.valueOf(this.subTotalOrg));
        // Inverted flag: with applyGiftCard true the map gets noGiftCert=0, with false it gets 1.
        params.put("noGiftCert", !this.applyGiftCard ? "1" : "0");
        params.put("product", "stamp");

        // source is added only when the upsell manager has one, and it is sent as the enum
        // constant's name.
        if (InkStampUpsellManager.getInstance().getSource() != null)
            params.put("source", InkStampUpsellManager.getInstance().getSource().name());

        return params;
    }

    /**
     * Same map with isTemp false, so the item JSON carries no is_temp key.
     */
    public HashMap<String, String> toPostParams() throws JSONException {
        return this.toPostParams(false);
    }

    /**
     * Returns null both when no item is selected and when building the item's JSON throws.
     */
    public JSONObject getStampSelectedItemJson(boolean isTemp) {
        JSONObject selectedCardItemJson = null;
        if (selectedCardItem != null) {
            try {
                selectedCardItemJson = selectedCardItem.toJSONObject(isTemp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return selectedCardItemJson;
    }

    /**
     * Reads the guid, cookie, address and last template id from prefs before creating empty item
     * lists, then replaces the default version name with the upload helper's value.
     */
    private MDSelfInkStampCart(Context context) {
        this.context = context;
        this.restoreCartGUID();
        this.cardItems = new Vector<CardItem>();
        this.photoItems = new Vector<PhotoItem>();
        versionName = UploadHttpHelper.getVersionName();
    }

    /**
     * The read order must match writeToParcel exactly: a leading int marker, the guid, card items,
     * subtotal, the flag and then the address map. Photo items, the cookie and the service level
     * are not parcelled, so a restored cart comes back with no photo items and a null cartCookie.
     */
    private MDSelfInkStampCart(Parcel parcel) {
        // Skips the marker that writeToParcel writes as 1; its value is not checked.
        parcel.readInt();
        this.cartGuid = parcel.readString();
        this.cardItems = new Vector<CardItem>(parcel.readArrayList(CardItem.class.getClassLoader()));
        this.subTotalOrg = parcel.readDouble();
        // The flag travels in a one-element boolean array to mirror writeBooleanArray on the write
        // side, and the array length must match what was written.
        boolean[] readFlag = new boolean[1];
        parcel.readBooleanArray(readFlag);
        this.flagged = readFlag[0];
        this.shippingAddress = parcel.readHashMap(HashMap.class.getClassLoader());
        this.photoItems = new Vector<PhotoItem>();
        // A context cannot be parcelled, so the application context is used.
        this.context = AppConfig.getApplication();
    }

    /**
     * Lazy creation with a second null check inside the class lock, so that concurrent first calls
     * still build only one cart.
     */
    public static MDSelfInkStampCart getInstance() {
        if (instance == null) {
            synchronized (MDSelfInkStampCart.class) {
                if (instance == null)
                    instance = new MDSelfInkStampCart(AppConfig.getApplication());
            }
        }

        return instance;
    }

    public String restoreCartGUID() {
        // Guid and cookie keys carry the CacheKeys prefix; a missing guid reads as an empty
        // string.
        String cartGuid = SecurePrefs.instance().getString(CacheKeys.getInstance().addPrefixForCacheKey("HolidayCartGUID"), "");
        // Without a stored guid the cookie field keeps whatever it held, which is null on first
        // construction.
        if (!TextUtils.isEmpty(cartGuid)) {
            cartCookie = SecurePrefs.instance().getString(CacheKeys.getInstance().addPrefixForCacheKey("cart_cookie"), "");
        }
        this.cartGuid = cartGuid;
        //获取之前缓存的shipping Address
        restoreShippingAddress();
        //获取上次编辑的模板id
        restoreLastEditTemplateId();
        return this.cartGuid;
    }

    /**
     * Stores both values in memory and in prefs, so a cart rebuilt after clear() or in a new
     * process gets the same guid and cookie back.
     */
    public void setCartGUID(String guid, String cookie) {
        this.cartGuid = guid;
        this.cartCookie = cookie;
        SecurePrefs.instance().putString(CacheKeys.getInstance().addPrefixForCacheKey("HolidayCartGUID"), this.cartGuid);
        SecurePrefs.instance().putString(CacheKeys.getInstance().addPrefixForCacheKey("cart_cookie"), cookie);
    }

    /**
     * Empties the guid in memory and removes the guid, cookie, cached address and last template id
     * from prefs; after this, card item paths no longer resolve to the old guid's directory.
     */
    public void resetCartGUID() {
        this.cartGuid = "";
        SecurePrefs.instance().remove(CacheKeys.getInstance().addPrefixForCacheKey("HolidayCartGUID"));
        SecurePrefs.instance().remove(CacheKeys.getInstance().addPrefixForCacheKey("cart_cookie"));
        clearShippingAddressCache();
        resetLastEditTemplateId();
    }

    public String getGuid() {
        return this.cartGuid;
    }

    public String getCookie() {
        return this.cartCookie;
    }

    public String getLastEditTemplateId() {
        return lastEditTemplateId;
    }

    /**
     * 恢复最新编辑过的模板id
     */
    public void restoreLastEditTemplateId() {
        // Unlike the guid and cookie keys, this key gets no CacheKeys prefix; it reads as an empty
        // string when nothing was saved.
        this.lastEditTemplateId = SecurePrefs.instance().getString("key_last_stamp_template_id", "");
    }

    /**
     * 清空最新编辑的模板文本内容
     */
    public void resetLastEditTemplateId() {
        //清理最新编辑过的文本内容
        StampTemplate template = InkStampTemplateCache.getInkStampTemplate(lastEditTemplateId);
        // The template is looked up with the old id first, and its caption fields are emptied in
        // the template cache before the id is blanked in memory and in prefs, so this order must
        // stay.
        if (template != null) {
            ArrayList<MDFieldsCaptionItem> fieldsList = template.getFieldsList();
            if (fieldsList != null && !fieldsList.isEmpty()) {
                for (MDFieldsCaptionItem item : fieldsList) {
                    item.setContent("");
                }
            }
        }
        lastEditTemplateId = "";
        SecurePrefs.instance().remove("key_last_stamp_template_id");
    }

    /**
     * 保存编辑过的模板
     */
    private void saveLastEditTemplateId(String lastTemplateId) {
        // Private and called only from updateText, so the stored id always tracks the last
        // template whose text was changed there.
        this.lastEditTemplateId = lastTemplateId;
        SecurePrefs.instance().putString("key_last_stamp_template_id", this.lastEditTemplateId);
    }

    public boolean isApplyGiftCard() {
        return applyGiftCard;
    }

    /**
     * Read only when building the post map, through noGiftCert; it is neither stored in prefs nor
     * parcelled.
     */
    public void setApplyGiftCard(boolean applyGiftCard) {
        this.applyGiftCard = applyGiftCard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Marker that the parcel constructor reads back and discards.
        dest.writeInt(1);
        dest.writeString(this.cartGuid);
        // Each card item is written through its own Parcelable form, so CardItem's field order
        // governs this part of the stream.
        dest.writeList(this.cardItems);
        dest.writeDouble(this.subTotalOrg);
        dest.writeBooleanArray(new boolean[]{this.flagged});
        dest.writeMap(this.shippingAddress);
    }

    /**
     * No range check; the value is sent as given, so callers are expected to pass one of the three
     * level constants.
     */
    public void setShippingServiceLevel(int shippingServiceLevel) {
        this.shippingServiceLevel = shippingServiceLevel;
    }

    public int getShippingServiceLevel() {
        return this.shippingServiceLevel;
    }

    /**
     * Builds a separate cart from a parcel and leaves the shared instance untouched.
     */
    public static final Creator<MDSelfInkStampCart> CREATOR = new Creator<MDSelfInkStampCart>() {
        @Override
        public MDSelfInkStampCart createFromParcel(Parcel parcel) {
            return new MDSelfInkStampCart(parcel);
        }

        @Override
        public MDSelfInkStampCart[] newArray(int i) {
            return new MDSelfInkStampCart[i];
        }
    };

    /**
     * AddressBase fills a fresh map; if that throws, the previous address stays in place and is
     * the one saved below.
     */
    public void putShippingAddress(AddressBase addressBase) {
        try {
            HashMap<String, String> map = new HashMap<>();
            addressBase.writeToPostData(map);
            this.shippingAddress = map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // save to local cache
        if (shippingAddress != null && shippingAddress.size() > 0)
            SecurePrefs.instance().putString("last_shipping_address", new JSONObject(shippingAddress).toString());
    }

    /**
     * Returns the live map, so a caller's changes affect what toPostParams sends.
     */
    public HashMap<String, String> getShippingAddress() {
        return shippingAddress;
    }

    /**
     * @param addressBaseType :the Class of the AddressBase
     * @return a new instance filled from the cached shipping address, or null if there is none
     */
    public AddressBase getAddressObj(Class<? extends AddressBase> addressBaseType) {
        try {
            if (shippingAddress != null && shippingAddress.size() > 0) {
                // Needs a public no-argument constructor; without one, NoSuchMethodException is
                // caught below and null is returned.
                Constructor<? extends AddressBase> constructor = addressBaseType.getConstructor();
                AddressBase addressObject = constructor.newInstance();
                addressObject.setFirstName(shippingAddress.get(MDSelfInkStampCart.firstNameKey));
                addressObject.setLastName(shippingAddress.get(MDSelfInkStampCart.lastNameKey));
                addressObject.setAddress1(shippingAddress.get(MDSelfInkStampCart.addr1Key));
                addressObject.setAddress2(shippingAddress.get(MDSelfInkStampCart.addr2Key));
                addressObject.setCity(shippingAddress.get(MDSelfInkStampCart.cityKey));
                addressObject.setCounty(shippingAddress.get(MDSelfInkStampCart.countyKey));
                addressObject.setState(shippingAddress.get(MDSelfInkStampCart.stateKey));
                addressObject.setZipCode(shippingAddress.get(MDSelfInkStampCart.zipKey));
                addressObject.setPhone(shippingAddress.get(MDSelfInkStampCart.phoneKey));
                //attention: parse referred from id value
                try {
                    // A missing or non-numeric referredFromId, for example null, which parseInt
                    // rejects, is caught here so the rest of the address is still returned.
                    int referredFromId = Integer.parseInt(shippingAddress.get(MDSelfInkStampCart.referredFromIdKey));
                    addressObject.setReferredFromId(referredFromId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addressObject;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached when no address is held or when the instance could not be created.
        return null;
    }

    private void restoreShippingAddress() {
        // Fills the map only when nothing is in memory yet, so an address set earlier in this
        // session is not replaced by the cached copy.
        if (this.shippingAddress == null || this.shippingAddress.size() == 0) {
            String addressJson = SecurePrefs.instance().getString("last_shipping_address", "");
            if (!addressJson.isEmpty()) {
                try {
                    this.shippingAddress = parseJsonToMap(new JSONObject(addressJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void clearShippingAddressCache() {
        SecurePrefs.instance().remove("last_shipping_address");
    }

    /**
     * JSON null values are dropped rather than stored; other values are cast to String, which
     * holds for JSON written from the string map in putShippingAddress.
     */
    private HashMap<String, String> parseJsonToMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            if (object.get(key) != JSONObject.NULL) {
                map.put(key, (String) object.get(key));
            }
        }
        return map;
    }

    /**
     * Linear scan that returns the first item whose template id equals templateId, or null. The
     * try around get() means that if a concurrent removal shrinks the vector between the size
     * check and the read, that index is skipped instead of the scan throwing.
     */
    public CardItem getItemByTemplateID(String templateId) {
        for (int i = 0; i < cardItems.size(); i++) {
            CardItem theItem = null;
            try {
                theItem = cardItems.get(i);
            } catch (Exception e) {
                theItem = null;
            }
            if (theItem != null && theItem.getTemplateId() != null && theItem.getTemplateId().equals(templateId)) {
                return theItem;
            }
        }

        return null;
    }

    /**
     * Becomes null when no item has that template id.
     */
    public void setSelectedCardItem(String templateId) {
        this.selectedCardItem = getItemByTemplateID(templateId);
    }

    public CardItem getSelectedCardItem() {
        return this.selectedCardItem;
    }

    public void setSubTotalOrg(double amount) {
        this.subTotalOrg = amount;
    }


    /**
     * Get a list of holiday items that have been added to your shopping cart.
     *
     * @return The list of holiday items. Modifications to the returned object will not be
     * reflected in the actual shopping cart
     */
    public List<CardItem> getItems() {
        // The copy is taken under the vector's lock, so callers iterate a snapshot that later adds
        // and removals do not change.
        synchronized (this.cardItems) {
            return Collections.unmodifiableList(new ArrayList<CardItem>(
                    cardItems));
        }
    }

    public List<PhotoItem> getPhotoItems() {
        synchronized (this.photoItems) {
            return Collections.unmodifiableList(new ArrayList<PhotoItem>(
                    photoItems));
        }
    }

    /* Drops the shared cart instance */
    public void clear() {
        // Only the static reference is dropped; files and prefs stay, and the next getInstance
        // builds a new cart from prefs with empty item lists.
        instance = null;
    }

    /**
     * Reuses the item for templateId or creates one, replaces its caption fields, adds it if
     * absent and rewrites its cache file while holding the vector's lock, then records templateId
     * as the last edited template.
     */
    public CardItem updateText(String templateId, List<MDFieldsCaptionItem> itemList) {
        CardItem item = getItemByTemplateID(templateId);
        if (item == null) {
            item = new CardItem();
        }
        item.setTemplateId(templateId);
        item.setFieldsCaptionItems(itemList);
        synchronized (this.cardItems) {
            // A reused item is the same object already in the list, so it is not added a second
            // time.
            if (!this.cardItems.contains(item)) {
                this.cardItems.add(item);
            }
            cardItem2File(item);
        }
        //记录最新编辑的模板id
        saveLastEditTemplateId(templateId);
        return item;
    }


    /**
     * Returns false and leaves the list unchanged when an equal item is already present; otherwise
     * returns the result of the add.
     */
    public boolean addCardItem(CardItem item) {
        if (this.cardItems.contains(item)) {
            return false;
        }
        synchronized (this.cardItems) {
            return this.cardItems.add(item);
        }
    }

    /**
     * Same duplicate rule as addCardItem, applied to photos.
     */
    public boolean addPhotoItem(PhotoItem item) {
        if (this.photoItems.contains(item)) {
            return false;
        }
        synchronized (this.photoItems) {
            return this.photoItems.add(item);
        }
    }

    /**
     * A null or empty id returns null at once; otherwise the first photo with an equal itemId
     * wins.
     */
    public PhotoItem getPhotoItemByItemId(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        for (int i = 0; i < photoItems.size(); i++) {
            PhotoItem theItem = null;
            try {
                theItem = photoItems.get(i);
            } catch (Exception e) {
                theItem = null;
            }
            if (theItem != null && theItem.itemId != null && theItem.itemId.equals(itemId)) {
                return theItem;
            }
        }

        return null;
    }

    /**
     * Same scan as getPhotoItemByItemId, matched on uri instead.
     */
    public PhotoItem getPhotoItemByUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        for (int i = 0; i < photoItems.size(); i++) {
            PhotoItem theItem = null;
            try {
                theItem = photoItems.get(i);
            } catch (Exception e) {
                theItem = null;
            }
            if (theItem != null && theItem.uri != null && theItem.uri.equals(uri)) {
                return theItem;
            }
        }

        return null;
    }

    /**
     * Builds a photo item from cached JSON, copying each key that is present and not null. Returns
     * the new item once added, or null on null input, on any exception, or when addPhotoItem
     * rejects the item as a duplicate.
     */
    public PhotoItem addPhotoItemFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        try {
            PhotoItem photoItem = new PhotoItem();
            if (!jsonObject.isNull("itemID")) {
                photoItem.itemId = jsonObject.getString("itemID");
                if (getPhotoItemByUri(photoItem.itemId) != null) {
                    // already have the same item.
                    return getPhotoItemByUri(photoItem.itemId);
                }
            }
            if (!jsonObject.isNull("itemName")) {
                photoItem.itemName = jsonObject.getString("itemName");
            }
            if (!jsonObject.isNull("CartIdx")) {
                photoItem.cartIdx = jsonObject.getString("CartIdx");
            }
            if (!jsonObject.isNull("itemUploadTime")) {
                photoItem.itemUploadTime = jsonObject.getString("itemUploadTime");
            }
            if (!jsonObject.isNull("selectPhotoTime")) {
                photoItem.selectPhotoTime = jsonObject.getString("selectPhotoTime");
            }
            if (!jsonObject.isNull("timestampForDownload")) {
                // Stored as a string and parsed as a long; a non-numeric value throws, and the
                // outer catch then discards the whole item.
                photoItem.timestampForDownload = Long.valueOf(jsonObject.getString("timestampForDownload"));
            }

            // Completion is kept only for recent uploads. The upload time is parsed as
            // yyyyMMddHHmmss and its age counted in whole days of 86,400,000 ms: an upload 15 days
            // and a few hours old gives 15, above 14, so the item is marked incomplete, while one
            // 14 days and 23 hours old gives 14 and keeps the stored flag.
            if (!jsonObject.isNull("uploadCompleted")) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date uploadTime;
                // Without an upload time there is nothing to measure, so the photo counts as not
                // uploaded.
                if (photoItem.itemUploadTime == null) {
                    photoItem.uploadCompleted = false;
                } else {
                    uploadTime = formatter.parse(photoItem.itemUploadTime);
                    Date currentTime = new Date();
                    long diff = currentTime.getTime() - uploadTime.getTime();
                    long days = diff / (1000 * 60 * 60 * 24);
                    if (days > 14) {
                        photoItem.uploadCompleted = false;
                    } else {
                        // Boolean.valueOf gives true only for the string true, ignoring case; any
                        // other text gives false.
                        photoItem.uploadCompleted = Boolean.valueOf(jsonObject.getString("uploadCompleted"));
                    }
                }
            }
            // the source is stored either as an ordinal or as an enum name
            if (!jsonObject.isNull("kCartPhotoSource")) {
                String value = jsonObject.getString("kCartPhotoSource");
                try {
                    // The value is first read as an ordinal, so "0" gives the first Source
                    // constant. A non-numeric value or an out-of-range index falls through to the
                    // name match, which ignores case, and if no name matches, the source stays
                    // Local from the constructor.
                    int sourceIndex = Integer.parseInt(value);
                    photoItem.source = Source.values()[sourceIndex];
                } catch (Exception e) {
                    try {
                        for (Source source : Source.values()) {
                            if (source.name().compareToIgnoreCase(value) == 0) {
                                photoItem.source = source;
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        photoItem.source = Source.Local;
                    }
                }
            }

            if (!jsonObject.isNull("uri")) {
                photoItem.uri = jsonObject.getString("uri");
            }
            if (!jsonObject.isNull("uriFallBack")) {
                photoItem.uriFallBack = jsonObject.getString("uriFallBack");
            }
            if (!jsonObject.isNull("preview")) {
                photoItem.preview = jsonObject.getString("preview");
            }
            // The size is set only when both width and height are present.
            if (!jsonObject.isNull("imageWidth") && !jsonObject.isNull("imageHeight")) {
                photoItem.setImageSize(jsonObject.getInt("imageWidth"), jsonObject.getInt("imageHeight"));
            }

            if (!jsonObject.isNull("photoid")) {
                photoItem.photoId = jsonObject.getString("photoid");
            }
            if (!jsonObject.isNull("fileNameFromServer")) {
                photoItem.fileNameFromServer = jsonObject.getString("fileNameFromServer");
            }
            // photoCreateTime
            if (!jsonObject.isNull("photoCreateTime")) {
                // Parsed as yyyy-MM-dd HH:mm:ss; a value that does not parse is logged, and the
                // construction-time default is kept.
                SimpleDateFormat photoCreatedTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date photoItemCreateTime = photoCreatedTimeFormat.parse(jsonObject.optString("photoCreateTime"));
                    if (photoItemCreateTime != null) photoItem.photoCreateTime = photoItemCreateTime.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!jsonObject.isNull("file_size"))
                photoItem.fileSize = jsonObject.optString("file_size");
            if (!jsonObject.isNull("md5"))
                photoItem.md5 = jsonObject.optString("md5");
            // Returns null when an equal photo is already in the list.
            if (addPhotoItem(photoItem)) {
                return photoItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Rebuilds a card item from its cached JSON, adds it to the cart and, when it names a photo,
     * loads that photo's .psl file from the same guid directory. Any exception, such as editInfo
     * without relativeZoom, makes the method return null.
     */
    public CardItem addCardItemFromJson(JSONObject jsonObject) {

        if (jsonObject == null)
            return null;

        try {
            CardItem cardItem = new CardItem();

            if (!jsonObject.isNull("editInfo")) {
                MDImageMeta editInfo = new MDImageMeta();
                JSONObject editInfoJson = jsonObject.optJSONObject("editInfo");
                // relativeZoom is read with getDouble, so editInfo without it throws and the whole
                // item is dropped.
                editInfo.zoom = (float) editInfoJson.getDouble("relativeZoom");
                if (!editInfoJson.isNull("rotate")) {
                    editInfo.rotate = (float) editInfoJson.getDouble("rotate");
                }
                // grayed is read before filterEffect, so when both keys are present the explicit
                // filterEffect wins.
                if (!editInfoJson.isNull("grayed")) {
                    Boolean isGrayScale = editInfoJson.getBoolean("grayed");
                    if (isGrayScale) {
                        editInfo.filterEffect = MDImageMeta.FILTER_GRAYSCALE;
                    } else {
                        editInfo.filterEffect = MDImageMeta.FILTER_NONE;
                    }
                }

                if (!editInfoJson.isNull("relativeOffsetX")) {
                    editInfo.offsetX = (float) editInfoJson.getDouble("relativeOffsetX");
                }
                if (!editInfoJson.isNull("relativeOffsetY")) {
                    editInfo.offsetY = (float) editInfoJson.getDouble("relativeOffsetY");
                }
                if (!editInfoJson.isNull("flipped")) {
                    editInfo.flipped = editInfoJson.getBoolean("flipped");
                }
                if (!editInfoJson.isNull("filterEffect")) {
                    editInfo.filterEffect = editInfoJson.getInt("filterEffect");
                }
                if (!editInfoJson.isNull("bdr")) {
                    editInfo.frameWidth = (float) editInfoJson.getDouble("bdr");
                }

                cardItem.editInfo = editInfo;
            }
            // The opt getters give 0, an empty string or false for missing keys instead of
            // throwing; setQuantity also writes the item's file through the shared cart.
            cardItem.setQuantity(jsonObject.optInt("count"));
            cardItem.setTemplateId(jsonObject.optString("templateId"));
            cardItem.setDieCutId(jsonObject.optString("dieCutId"));
            cardItem.text = jsonObject.optString("text");
            cardItem.posX = jsonObject.optInt("x");
            cardItem.posY = jsonObject.optInt("y");
            cardItem.width = jsonObject.optInt("w");
            cardItem.setPhotoItemId(jsonObject.optString("photoItemId"));

            //add for font color and font size
            cardItem.fontColor = jsonObject.optInt("fontColor");
            cardItem.fontSize = jsonObject.optInt("fontSize");
            cardItem.textChanged = jsonObject.optBoolean("isTextChanged", false);
            // Defaults to true when the key is absent, the same as the field's initial value.
            cardItem.defaultTextForServer = jsonObject.optBoolean("isDefaultTextForServer", true);

            //加载多字段信息
            JSONArray jsonArray = jsonObject.optJSONArray("editCaptions");
            // Captions are set only when the array has entries, so an empty or missing array
            // leaves the field null.
            if (jsonArray != null && jsonArray.length() > 0) {
                List<MDFieldsCaptionItem> fieldsCaptionItems = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObject = jsonArray.optJSONObject(i);
                    MDFieldsCaptionItem item = MDFieldsCaptionItem.fromJson(itemObject);
                    fieldsCaptionItems.add(item);
                }
                cardItem.setFieldsCaptionItems(fieldsCaptionItems);
            }

            //加载预览图片的根据base64编码返回数据加载
            String previewBitmapData = jsonObject.optString("imageData");
            // A base64 preview is decoded when present; saveCardItemToFile writes this key only
            // when it is given bitmap data.
            if (!TextUtils.isEmpty(previewBitmapData)) {
                Bitmap previewBitmap = CommonUtils.decodeBase64Bitmap(previewBitmapData);
                if (previewBitmap != null) {
                    Logger.d("TextRender", "Real width: " + previewBitmap.getWidth() + " Real height: " + previewBitmap.getHeight());
                    cardItem.previewBitmap = previewBitmap;
                }
            }

            // The photo is looked up only for a newly added item; a duplicate returns null without
            // reading the photo file.
            if (addCardItem(cardItem)) {
                // load photoItem form cache
                if (!TextUtils.isEmpty(cardItem.getPhotoItemId())) {
                    // Photo JSON is stored next to the card files as the photo item id plus .psl,
                    // in the current guid directory.
                    JSONObject cachedItem = JsonFileReader.getJSONFormFile(this.getPhotoItemCachePath(AppConfig.getApplication(), cardItem.getPhotoItemId()));
                    // add photoItem to cart
                    Source source = Source.Local;
                    if (!cachedItem.isNull("kCartPhotoSource")) {
                        try {
                            String value = cachedItem.getString("kCartPhotoSource");
                            int sourceIndex = Integer.parseInt(value);
                            source = Source.values()[sourceIndex];
                        } catch (Exception e) {
                            try {
                                String value = cachedItem.getString("kCartPhotoSource");
                                for (Source s : Source.values()) {
                                    if (s.name().compareToIgnoreCase(value) == 0) {
                                        source = s;
                                        break;
                                    }
                                }
                            } catch (Exception exception) {
                            }
                        }
                    }
                    // A cached photo without a uri cannot be shown, so the card drops its link to
                    // it; otherwise the photo JSON is added to the cart.
                    if (cachedItem.isNull("uri")) {
                        cardItem.setPhotoItemId(null);
                    } else {
                        addPhotoItemFromJson(cachedItem);
                    }
                }
                return cardItem;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Writes the item without preview image data, so the saved file never gets an imageData key
     * through this call.
     */
    public boolean cardItem2File(CardItem item) {
        return saveCardItemToFile(item, null);
    }

    /**
     * Serializes the item with the keys addCardItemFromJson reads, except that the grayscale state
     * is kept only in filterEffect, and writes it to the template id plus .csl in the guid
     * directory. Returns false when any step throws or the file write reports failure.
     */
    private boolean saveCardItemToFile(CardItem item, String bitmapData) {
        boolean success = false;
        try {
            JSONObject cardItemJson = new JSONObject();
            JSONObject editInfoJson = new JSONObject();
            MDImageMeta editInfo = item.getEditInfo();
            if (editInfo != null) {
                editInfoJson.put("relativeZoom", editInfo.zoom);
                editInfoJson.put("rotate", editInfo.rotate);
                editInfoJson.put("relativeOffsetX", editInfo.offsetX);
                editInfoJson.put("relativeOffsetY", editInfo.offsetY);
                editInfoJson.put("flipped", editInfo.flipped);
                editInfoJson.put("filterEffect", editInfo.filterEffect);
                editInfoJson.put("bdr", editInfo.frameWidth);
                cardItemJson.put("editInfo", editInfoJson);
            }

            cardItemJson.put("count", item.getQuantity());

            cardItemJson.put("dieCutId", item.getDieCutId());
            cardItemJson.put("templateId", item.getTemplateId());

            cardItemJson.put("text", item.text);
            cardItemJson.put("x", item.posX);
            cardItemJson.put("y", item.posY);
            cardItemJson.put("w", item.width);

            //存储字体相关信息
            cardItemJson.put("fontSize", item.fontSize);
            cardItemJson.put("fontColor", item.fontColor);
            cardItemJson.put("photoItemId", item.getPhotoItemId());
            cardItemJson.put("isTextChanged", item.textChanged);
            cardItemJson.put("isDefaultTextForServer", item.defaultTextForServer);

            JSONArray captionItemArray = new JSONArray();
            // An empty array is still written, so the editCaptions key is always present in the
            // file.
            if (item.fieldsCaptionItems != null && !item.fieldsCaptionItems.isEmpty()) {
                for (int i = 0; i < item.fieldsCaptionItems.size(); i++) {
                    JSONObject itemObject = item.fieldsCaptionItems.get(i).toJSONObject();
                    captionItemArray.put(itemObject);
                }
            }
            cardItemJson.put("editCaptions", captionItemArray);

            //添加预览图片的序列化字符串
            if (!TextUtils.isEmpty(bitmapData)) {
                cardItemJson.put("imageData", bitmapData);
            }
            success = JsonFileReader.saveJSONToFile(getCardItemCachePath(context, item.getTemplateId()), cardItemJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    // cache directory of the current cart, ending with the cart guid
    public String getCardCacheDirPath(Context context) {
        String dirPath = null;
        // Prefers a prefixed directory in the app's private files area; the external or internal
        // cache directory is used only when that path comes back null or empty.
        dirPath = context.getFileStreamPath(CacheKeys.getInstance().concatCharsForFilePath("HolidayCardItems", "sis_", "")).getPath();
        if (dirPath == null || dirPath.isEmpty()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !CommonUtils.isExternalStorageRemovable()) {
                dirPath = CommonUtils.getExternalCacheDir(context).getPath();
            } else {
                dirPath = context.getCacheDir().getPath();
            }
        }
        // Appending the guid keeps each cart's files apart, so items saved under one guid are not
        // found after the guid changes.
        dirPath += "/" + cartGuid + "/";
        return dirPath;
    }

    public String getCardItemCachePath(Context context, String templateId) {
        // For a template id T1 the result is the guid directory followed by T1.csl.
        return getCardCacheDirPath(context) + templateId + ".csl";
    }

    public String getPhotoItemCachePath(Context context, String photoItemId) {
        return getCardCacheDirPath(context) + photoItemId + ".psl";
    }

    public static void clearCartiItemUploadStatus() {
        // The snapshot holds the same photo objects as the cart, so resetting them through it
        // changes the cart's photos.
        List<PhotoItem> photoItemList = MDSelfInkStampCart.getInstance().getPhotoItems();
        for (PhotoItem photoItem : photoItemList) {
            photoItem.ResetStatus();
        }
    }

    /**
     * The old guid and upload status are cleared before the server call, so the cart has no guid
     * until the call succeeds. A success response with result false calls onFailed.
     */
    public static void resetAndRecreateCartGUID(final ResultCallback2 callback) {
        MDSelfInkStampCart.getInstance().resetCartGUID();
        // clear item's upload status
        clearCartiItemUploadStatus();

        // On success the response carries cart_id and cart_cookie, which setCartGUID stores
        // together.
        FreePrintsHolidayApi.getInstance().createCard(new FreePrintsHolidayApi.HolidayApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // The response must hold result set to true; a missing key reads as false and
                // leads to onFailed.
                if (result != null && result.optBoolean("result")) {
                    String cartId = result.optString("cart_id");
                    String cartCookie = result.optString("cart_cookie");
                    MDSelfInkStampCart.getInstance().setCartGUID(cartId, cartCookie);
                    // clear item's upload status
                    clearCartiItemUploadStatus();
                    if (callback != null)
                        callback.onSuccess();
                } else if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                if (callback != null)
                    callback.onFailed();
            }
        });
    }

    public interface ResultCallback2 {

        public void onSuccess();

        public void onFailed();
    }

    /**
     * Prepares text for the server: surrounding whitespace is trimmed and each inner newline
     * becomes a backslash followed by n, so newline, Hi, newline, there, newline becomes Hi\nthere
     * with a literal backslash. Null or empty input is returned as is.
     */
    public static String filterText(String string) {
        if (TextUtils.isEmpty(string))
            return string;
        // remove the trailing \n
        String result = string.trim();
        while (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        // remove the \n at the begin by default
        while (result.startsWith("\n")) {
            result = result.substring(1, result.length());
        }
        // for the rest of the \n, convert \n to \\n
        return result.replace("\n", "\\n");
    }

    /**
     * One stamp design: template id, optional photo link and edit state, text styling, caption
     * fields and a preview bitmap. It has a server JSON form (toJSONObject), a cache JSON form
     * (saveCardItemToFile) and a parcel form that leaves out the caption fields, extraValues,
     * internalItemId and the two text flags.
     */
    public static class CardItem extends MDBaseHolidayItem implements Parcelable {

        public static int defaultFontSize = 8;

        static {
            // Class loading reads the first entry of the available-size array, and that entry must
            // parse as an integer, or the class fails to load.
            defaultFontSize = Integer.parseInt(AppConfig.getApplication().getResources()
                    .getStringArray(R.array.TXT_AVAILABEL_SIZE)[0]);
        }

        private String text;
        private Bitmap previewBitmap;
        private MDImageMeta editInfo;

        private int posX;
        private int posY;
        private int width;

        //加入文本颜色和字体大小信息
        private int fontSize = defaultFontSize;
        private int fontColor = Color.BLACK;
        private boolean defaultTextForServer = true;
        private boolean textChanged = false;

        // item price
        private double unitPrice = -1;
        private double totalPrice = -1;
        private long creationTime = System.currentTimeMillis();

        private int uploadStatus = 0;
        private ArrayMap<Integer, String> extraValues = new ArrayMap<>();

        private String internalItemId;

        private WDFace faceInfo;
        private List<WDFace> faceList;

        //支持多个输入内容的字段
        private List<MDFieldsCaptionItem> fieldsCaptionItems;

        public void setInternalItemId(String id) {
            this.internalItemId = id;
        }

        public void setFieldsCaptionItems(List<MDFieldsCaptionItem> items) {
            this.fieldsCaptionItems = items;
        }

        public List<MDFieldsCaptionItem> getFieldsCaptionItems() {
            return fieldsCaptionItems;
        }

        public CardItem() {
            super();
            fontSize = defaultFontSize;
        }

        /**
         * Every quantity change rewrites the item's cache file through the shared cart, named
         * after the template id the item holds at that moment.
         */
        @Override
        public void setQuantity(int quantity) {
            this.quantity = quantity;
            MDSelfInkStampCart.getInstance().cardItem2File(this);
        }

        public PhotoItem getPhotoItem() {
            // Looked up through the shared cart on each call, so it is null until a photo with
            // this id has been added.
            return MDSelfInkStampCart.getInstance().getPhotoItemByItemId(photoItemId);
        }

        public MDImageMeta getEditInfo() {
            return editInfo;
        }

        /**
         * Builds the server item: variant, category and option ids when the template is cached, a
         * product name chosen by quantity (above 1 uses the plural name, 1 or 0 the single one),
         * photo edit data when the photo is in the cart, text data when text is non-empty, and
         * caption fields.
         */
        public JSONObject toJSONObject(boolean isTemp) throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("design_id", this.templateId);
            jsonObject.put("action", "rubberStamps");
            InkStampTemplateCache instance = InkStampTemplateCache.getInstance();
            StampTemplate template = instance.getInkStampTemplate(this.templateId);
            if (template != null) {
                jsonObject.put("variant_id", template.getVariantId());
                jsonObject.put("category_id", template.getCategoryID());
                jsonObject.put("option_id", template.getOptionID());
            }
            jsonObject.put("product_name", quantity > 1 ? PreferenceManager.getNameForInkStampPCU() : PreferenceManager.getNameForInkStampPCUSingle());
            jsonObject.put("round_item_total_down", PriceTable.isRoundTotalDown() ? 1 : 0);

            jsonObject.put("die_cut_id", "0");

            // 图片编辑信息
            PhotoItem photoItem = this.getPhotoItem();
            if (photoItem != null) {
                JSONObject photoEditInfo = new JSONObject();

                if (this.editInfo != null) {
                    photoEditInfo.put("relativeZoom", this.editInfo.zoom);
                    photoEditInfo.put("rotate", this.editInfo.rotate);
                    photoEditInfo.put("relativeOffsetX", this.editInfo.offsetX);
                    photoEditInfo.put("relativeOffsetY", this.editInfo.offsetY);
                    photoEditInfo.put("flipped", this.editInfo.flipped);

                    // Grayscale is sent as a boolean, so any filter other than grayscale is sent
                    // as false.
                    boolean isGrayScale = this.editInfo.filterEffect == MDImageMeta.FILTER_GRAYSCALE;
                    photoEditInfo.put("grayed", isGrayScale);
                }
                photoEditInfo.put("photo_w", this.getPhotoItem().photoWidth);
                photoEditInfo.put("photo_h", this.getPhotoItem().photoHeight);
                photoEditInfo.put("fileName", this.getPhotoItem().fileNameFromServer);
                photoEditInfo.put("itemUploadTime", this.getPhotoItem().itemUploadTime);
                jsonObject.put("photo_edit_info", photoEditInfo);
            }

            if (!TextUtils.isEmpty(this.text)) {
                JSONObject textEditInfo = new JSONObject();
                // filterText escapes newlines before the text is sent.
                textEditInfo.put("txt", MDSelfInkStampCart.filterText(this.text));
                textEditInfo.put("font_size", fontSize);
                textEditInfo.put("font_color", CommonUtils.hexStringForColor(this.fontColor));

                textEditInfo.put("x", this.posX);
                textEditInfo.put("y", this.posY);
                textEditInfo.put("w", this.width);
                // 1 while the default text flag is true, 0 otherwise.
                textEditInfo.put("default_texts", defaultTextForServer ? 1 : 0);
                jsonObject.put("text_edit_info", textEditInfo);
            }

            //多字段信息
            if (!CollectionUtils.isEmpty(fieldsCaptionItems)) {
                JSONObject fieldsJsonObject = new JSONObject();
                for (int i = 0, size = fieldsCaptionItems.size(); i < size; i++) {
                    MDFieldsCaptionItem item = fieldsCaptionItems.get(i);
                    if (item != null) {
                        // Each caption goes under name plus its id, so id 2 gives the key name2.
                        fieldsJsonObject.put(buildNameKey(item.getId()), item.getContent());
                    }
                }
                jsonObject.put("address_edit_info", fieldsJsonObject);
            }

            //贴纸数量信息
            jsonObject.put("count", quantity);
            // retailPrice comes from the base item; quantity is sent separately as count.
            jsonObject.put("priceOrg", retailPrice);

            // is_temp appears only for temporary requests; otherwise the key is absent.
            if (isTemp) jsonObject.put("is_temp", 1);
            return jsonObject;
        }

        private String buildNameKey(int index) {
            StringBuilder builder = new StringBuilder();
            builder.append("name").append(index);
            return builder.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor exactly; a new field has to be
            // added to both at the same position.
            dest.writeString(this.templateId);
            dest.writeString(this.photoItemId);
            dest.writeString(this.dieCutId);

            dest.writeString(this.text);
            dest.writeInt(this.fontSize);
            dest.writeInt(this.fontColor);
            dest.writeParcelable(this.previewBitmap, flags);

            dest.writeInt(this.posX);
            dest.writeInt(this.posY);
            dest.writeInt(this.width);

            dest.writeParcelable(this.editInfo, flags);

            dest.writeInt(this.quantity);
            dest.writeDouble(this.unitPrice);
            dest.writeDouble(this.totalPrice);
            dest.writeLong(this.creationTime);
            dest.writeInt(this.uploadStatus);

            dest.writeParcelable(this.faceInfo, flags);
            dest.writeTypedList(this.faceList);
        }

        protected CardItem(Parcel in) {
            this.templateId = in.readString();
            this.photoItemId = in.readString();
            this.dieCutId = in.readString();

            this.text = in.readString();
            this.fontSize = in.readInt();
            this.fontColor = in.readInt();
            this.previewBitmap = in.readParcelable(Bitmap.class.getClassLoader());

            this.posX = in.readInt();
            this.posY = in.readInt();
            this.width = in.readInt();

            this.editInfo = in.readParcelable(MDImageMeta.class.getClassLoader());

            this.quantity = in.readInt();

            this.unitPrice = in.readDouble();
            this.totalPrice = in.readDouble();
            this.creationTime = in.readLong();
            this.uploadStatus = in.readInt();

            this.faceInfo = in.readParcelable(WDFace.class.getClassLoader());
            // Fields outside the parcel keep their initial values, so textChanged is false,
            // defaultTextForServer is true and fieldsCaptionItems is null.
            this.faceList = in.createTypedArrayList(WDFace.CREATOR);
        }

        public static final Creator<CardItem> CREATOR = new Creator<CardItem>() {
            @Override
            public CardItem createFromParcel(Parcel source) {
                return new CardItem(source);
            }

            @Override
            public CardItem[] newArray(int size) {
                return new CardItem[size];
            }
        };

        /**
         * if the template has no photo slot, then it is pure caption
         */
        public boolean isPureCaption() {
            // False when the id is empty or the template is not cached; true only for a cached
            // template with no photo slot.
            if (this.templateId != null && this.templateId.length() > 0) {
                InkStampTemplateCache instance = InkStampTemplateCache.getInstance();
                StampTemplate template = instance.getInkStampTemplate(this.templateId);
                if (template != null) {
                    return template.getHolidayCardTemplatePhotoSlot() == null;
                }
            }
            return false;
        }
    }

    /**
     * Photo that card items find by itemId; it carries upload progress and server file data next
     * to the local uri.
     */
    public static class PhotoItem implements Parcelable {

        //上传进度
        public float progress = 0;
        public boolean uploadCompleted = false;
        public int uploadState = 0;
        private static float defaultScale = 0.1f;

        public boolean cropped = false;

        public Bitmap bitmap = null; //原始图
        public long addedTime;
        public long modifiedTime;
        public long timestampForDownload;
        public long photoCreateTime; //服务器文件创建时间
        public String fileSize; //服务器文件体积大小
        public String md5; //服务器文件md5
        public String selectPhotoTime; //图片选中的时间
        public String itemId; //用缓存内存的key 相当于photoId
        public String itemName; //相册名字
        public String uri; //图片的Uri
        public String uriFallBack;//用于下载备用地址
        public String preview; //图片预览图的Uri
        private Source source; //photo来源
        public String itemUploadTime;
        public String cartIdx;
        public String photoId;
        public String extraInfo;
        public int photoWidth;
        public int photoHeight;
        public String fileNameFromServer;  //服务器图片名字

        /**
         * All four timestamps start at the same current time, the strings start empty except
         * fileSize and md5, which are null, and the source is Local.
         */
        public PhotoItem() {
            long curTime = System.currentTimeMillis();
            this.addedTime = curTime;
            this.modifiedTime = curTime;
            this.timestampForDownload = curTime;
            this.photoCreateTime = curTime;
            this.fileSize = null;
            this.md5 = null;

            this.selectPhotoTime = String.valueOf(curTime);
            this.itemId = "";        //用缓存内存的key 相当于photoId
            this.itemName = "";      //相册名字
            this.uri = "";           //图片的Uri
            this.uriFallBack = "";
            this.preview = "";       //图片预览图的Uri
            this.source = Source.Local;     // photo来源

            //其他可变动参数字段
            this.cartIdx = "";
            this.photoId = "";
            this.extraInfo = "";
            this.photoWidth = 0;
            this.photoHeight = 0;
            this.fileNameFromServer = "";
        }

        /**
         * Clears upload progress and server file data (name, size, md5, dimensions) while keeping
         * identity and location fields such as itemId, uri and source.
         */
        public void ResetStatus() {
            this.progress = 0;
            this.uploadCompleted = false;
            this.uploadState = 0;
            this.cropped = false;
            this.photoWidth = 0;
            this.photoHeight = 0;
            this.fileNameFromServer = "";
            this.fileSize = null;
            this.md5 = null;
        }

        public void setImageSize(int w, int h) {
            this.photoWidth = w;
            this.photoHeight = h;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor below must read these fields in this same order, ending with
            // uriFallBack.
            dest.writeParcelable(this.bitmap, 0);
            dest.writeFloat(this.progress);
            dest.writeByte(this.uploadCompleted ? (byte) 1 : (byte) 0);
            dest.writeLong(this.addedTime);
            dest.writeLong(this.modifiedTime);
            dest.writeLong(this.timestampForDownload);
            dest.writeLong(this.photoCreateTime);
            dest.writeString(this.fileSize);
            dest.writeString(this.md5);

            dest.writeInt(this.uploadState);
            dest.writeString(this.itemUploadTime);
            dest.writeString(this.selectPhotoTime);
            // A null source is written as -1 and read back as null.
            dest.writeInt(this.source == null ? -1 : this.source.ordinal());
            dest.writeByte(this.cropped ? (byte) 1 : (byte) 0);
            dest.writeString(this.itemId);
            dest.writeString(this.itemName);
            dest.writeString(this.uri);
            dest.writeString(this.preview);
            dest.writeString(this.cartIdx);
            dest.writeString(this.photoId);
            dest.writeString(this.extraInfo);
            dest.writeInt(this.photoWidth);
            dest.writeInt(this.photoHeight);
            dest.writeString(this.fileNameFromServer);
            dest.writeString(this.uriFallBack);
        }

        protected PhotoItem(Parcel in) {
            this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
            this.progress = in.readFloat();
            this.uploadCompleted = in.readByte() != 0;
            this.addedTime = in.readLong();
            this.modifiedTime = in.readLong();
            this.timestampForDownload = in.readLong();
            this.photoCreateTime = in.readLong();
            this.fileSize = in.readString();
            this.md5 = in.readString();
            this.uploadState = in.readInt();
            this.itemUploadTime = in.readString();
            this.selectPhotoTime = in.readString();
            int tmpSource = in.readInt();
            this.source = tmpSource == -1 ? null : Source.values()[tmpSource];
            this.cropped = in.readByte() != 0;
            this.itemId = in.readString();
            this.itemName = in.readString();
            this.uri = in.readString();
            this.preview = in.readString();
            this.cartIdx = in.readString();
            this.photoId = in.readString();
            this.extraInfo = in.readString();
            this.photoWidth = in.readInt();
            this.photoHeight = in.readInt();
            this.fileNameFromServer = in.readString();
            this.uriFallBack = in.readString();
        }

        public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
            @Override
            public PhotoItem createFromParcel(Parcel source) {
                return new PhotoItem(source);
            }

            @Override
            public PhotoItem[] newArray(int size) {
                return new PhotoItem[size];
            }
        };
    }
}

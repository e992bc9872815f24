/*
 * Model of one customisable dynamic product item: template, layout, background, colour and sku
 * key, plus the photos and captions placed in the layout's slots, the cart items tied to the item
 * and per-sku quantities. Layout data is looked up in the DynamicProductConfig singleton by
 * templateId and layoutId, and sku data comes from MyDealsProductFactory. The item round-trips
 * through JSON with load() and exportJSONObject(), and through a Parcel. copy() starts from the
 * parcel copy and then re-adds photos, photo slots, captions, cart items, colour and quantities.
 * addPhoto and addCaption keep one entry per slot name, set the child's parent to this item and
 * call the save() hook.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.account.AbTestUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Background;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicItem implements Parcelable {
    /**
     * Comes from getItemIDByTime() unless it is restored from JSON or from a parcel.
     */
    private String uid;
    private String templateId;
    private String skuKey;
    private String layoutId;
    private String backgroundId;
    private String color;

    /**
     * 将购物车里面所有和该Item相关的项保存到这里 在回退的时候从这里取出 再放回去购物车则可
     */
    private ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();
    /**
     * Holds one photo per slot name when filled through addPhoto, which replaces any photo already
     * in that slot.
     */
    private ArrayList<DynamicPhoto> photos = new ArrayList<>();
    /**
     * Holds one caption per slot name when filled through addCaption; load() adds captions
     * directly without that check.
     */
    private ArrayList<DynamicCaption> captions = new ArrayList<DynamicCaption>();
    /**
     * Maps a sku key to its count; getQuantity reports 0 for any key that is missing here.
     */
    private HashMap<String, Integer> quantities = new HashMap<String, Integer>();
    private boolean initialized = false;
    /**
     * Photo slots restored from JSON, kept only when their slotName is non-empty; isAddedAllPhotos
     * and getAddedPhotosNum read the layout's slots instead of this list.
     */
    private List<PhotoSlot> photoSlots = new ArrayList<>();

    //<editor-fold desc="initialize">
    public DynamicItem() {
        // Empty strings rather than null, so the TextUtils.isEmpty(templateId) checks treat a
        // fresh item as having no template.
        uid = getItemIDByTime();
        templateId = "";
        skuKey = "";
        layoutId = "";
        backgroundId = "";
    }

    public DynamicItem(String templateId, String sku) {
        uid = getItemIDByTime();
        this.templateId = templateId;
        this.skuKey = sku;

        // For an unknown template layoutId stays null, and the layout lookup below is then made
        // with a null layout id.
        Template template = DynamicProductConfig.getInstance().getTemplate(templateId);
        if(template != null){
            layoutId = template.getDefaultLayoutId();
        }

        Layout2 layoutInfo = DynamicProductConfig.getInstance().getLayout(templateId, layoutId);
        if (layoutInfo != null) {
            //add default background
            List<Background> backgrounds = layoutInfo.getBackgrounds();
            // The first background flagged isDefault becomes backgroundId; if none is flagged,
            // backgroundId stays null.
            for(Background background : backgrounds){
                if(background.isDefault){
                    backgroundId = background.backgroundId;
                    break;
                }
            }

            //Add default caption slots
            ArrayList<CaptionSlot> captionSlots = layoutInfo.getCaptionSlots();
            if (captionSlots != null && captionSlots.size() > 0) {
                for (CaptionSlot captionSlot : captionSlots) {
                    // Each slot becomes a caption through addCaption, so slots sharing a slot name
                    // leave only the last of them.
                    addCaption(new DynamicCaption(captionSlot));
                }
            }
        }
    }

    public static String getItemIDByTime() {
        // The current time in milliseconds, as a decimal string, is hashed by HashUtils to form
        // the id.
        long dateL = System.currentTimeMillis();
        String dateS = "" + dateL;
        return HashUtils.getStringHash(dateS);
    }
    //</editor-fold>

    //<editor-fold desc="Parcelable">
    protected DynamicItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, templateId before uid,
        // then the other strings, the two typed lists and the quantity map; changing only one side
        // breaks unparceling.
        templateId = in.readString();
        uid = in.readString();
        skuKey = in.readString();
        layoutId = in.readString();
        backgroundId = in.readString();
        color = in.readString();
        photos = new ArrayList<>();
        // Photos and captions read here have no parent set; copy() replaces them through addPhoto
        // and addCaption, which set it.
        in.readTypedList(photos, DynamicPhoto.CREATOR);
        captions = new ArrayList<>();
        in.readTypedList(captions, DynamicCaption.CREATOR);
        // 数量Map
        int size = in.readInt();
        // The quantity map arrives as a count followed by that many key and int pairs.
        for (int i = 0; i < size; i++) {
            String skuKey = in.readString();
            int count = in.readInt();
            quantities.put(skuKey, count);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DynamicItem> CREATOR = new Creator<DynamicItem>() {
        @Override
        public DynamicItem createFromParcel(Parcel in) {
            return new DynamicItem(in);
        }

        @Override
        public DynamicItem[] newArray(int size) {
            return new DynamicItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);
        dest.writeString(uid);
        dest.writeString(skuKey);
        dest.writeString(layoutId);
        dest.writeString(backgroundId);
        dest.writeString(color);
        dest.writeTypedList(photos);
        dest.writeTypedList(captions);
        // 数量Map
        dest.writeInt(quantities.size());
        Iterator<Map.Entry<String, Integer>> it = quantities.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, Integer> entry = it.next();
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
    }
    //</editor-fold>

    //<editor-fold desc="Load/Save">
    public void load(JSONObject jsonObject) {
        //基本信息
        this.templateId = jsonObject.optString("template", null);
        // templateId, skuKey, layoutId and backgroundId fall back to null when their key is
        // absent, while color and uid fall back to an empty string.
        this.color = jsonObject.optString("color");
        this.uid = jsonObject.optString("uid");
        this.skuKey = jsonObject.optString("sku_key", null);
        this.layoutId = jsonObject.optString("layout_id", null);
        this.backgroundId = jsonObject.optString("background_id", null);

        //照片
        JSONArray photosArray = jsonObject.optJSONArray("photos");
        // Each collection below is cleared and rebuilt only when its key is present; an absent key
        // leaves the current contents, and array entries that are not objects are skipped.
        if (photosArray != null) {
            photos.clear();
            for (int j = 0; j < photosArray.length(); j++) {
                JSONObject object = photosArray.optJSONObject(j);
                if (object != null) {
                    DynamicPhoto dynamicPhoto = new DynamicPhoto(object);
                    // Loaded photos and captions get this item as parent directly, not through
                    // addPhoto or addCaption, so loading does no slot deduplication, no save()
                    // call and no cart flag update.
                    dynamicPhoto.setParent(this);
                    this.photos.add(dynamicPhoto);
                }
            }
        }

        JSONArray photoSlotArray = jsonObject.optJSONArray("photo_slots");
        if(photoSlotArray != null){
            photoSlots.clear();
            for (int j = 0; j < photoSlotArray.length(); j++) {
                JSONObject object = photoSlotArray.optJSONObject(j);
                if (object != null) {
                    PhotoSlot photoSlot = new PhotoSlot(object);
                    if (!TextUtils.isEmpty(photoSlot.slotName)) {
                        photoSlots.add(photoSlot);
                    }
                }
            }
        }

        //文字信息
        JSONArray textArray = jsonObject.optJSONArray("texts");
        if (textArray != null) {
            this.captions.clear();
            for (int j = 0; j < textArray.length(); j++) {
                JSONObject object = textArray.optJSONObject(j);
                if (object != null) {
                    DynamicCaption dynamicCaption = new DynamicCaption(object);
                    dynamicCaption.setParent(this);
                    this.captions.add(dynamicCaption);
                }
            }
        }

        //购物车item
        JSONArray mItemArray = jsonObject.optJSONArray("cartitems");
        if (mItemArray != null) {
            cartItems.clear();
            for (int j = 0; j < mItemArray.length(); j++) {
                JSONObject mItemObject = mItemArray.optJSONObject(j);
                if (mItemObject != null) {
                    MDCart.MDCartItem item = new MDCart.MDCartItem(mItemObject);
                    cartItems.add(item);
                }
            }
        }

        //quantities
        JSONObject quantityj = jsonObject.optJSONObject("quantities");
        if (quantityj != null) {
            quantities.clear();
            Iterator<String> it = quantityj.keys();
            while (it.hasNext()) {
                String skuKey = it.next();
                // optInt gives 0 for a value that is not a number.
                int quantity = quantityj.optInt(skuKey);
                quantities.put(skuKey, quantity);
            }
        }
    }

    public JSONObject exportJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Key names are the same ones load() reads, so the result can be loaded back into an
            // item.
            jsonObject.put("template", templateId);
            jsonObject.put("uid", uid);
            jsonObject.put("color", color);
            jsonObject.put("sku_key", skuKey);
            jsonObject.put("layout_id", layoutId);
            jsonObject.put("background_id", backgroundId);

            //photos
            JSONArray photosArray = new JSONArray();
            for (DynamicPhoto photo : photos) {
                JSONObject photoObject = photo.exportJSONObject();
                photosArray.put(photoObject);
            }
            jsonObject.put("photos", photosArray);

            JSONArray photoSlotsArray = new JSONArray();
            for(PhotoSlot photoSlot : photoSlots){
                JSONObject object = photoSlot.toJson();
                if(object != null) {
                    photoSlotsArray.put(object);
                }
            }
            jsonObject.put("photo_slots", photoSlotsArray);

            //文字信息
            JSONArray textArray = new JSONArray();
            for (DynamicCaption captionItem : captions) {
                JSONObject textObject = captionItem.exportJSONObject();
                textArray.put(textObject);
            }
            jsonObject.put("texts", textArray);

            //购物车item
            JSONArray mItemArray = new JSONArray();
            for (MDCart.MDCartItem cartitem : cartItems) {
                JSONObject cartitemObj = cartitem.exportJSONObject();
                mItemArray.put(cartitemObj);
            }
            jsonObject.put("cartitems", mItemArray);

            //quantities
            JSONObject quantity = new JSONObject();
            if (quantities != null) {
                Iterator<HashMap.Entry<String, Integer>> it = quantities.entrySet().iterator();
                while (it.hasNext()) {
                    HashMap.Entry<String, Integer> entry = it.next();
                    quantity.put(entry.getKey(), entry.getValue());
                }
                jsonObject.put("quantities", quantity);
            }
        } catch (Exception e) {
            // Any failure is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    protected void save() {
        //Empty for override;
    }
    //</editor-fold>

    //<editor-fold desc="Copy">
    public DynamicItem copy() {
        // Photos and captions are deep-copied through their own copy() and re-added, so the new
        // item becomes their parent, while photo slots and cart items are the same objects shared
        // with this item.
        DynamicItem dIitem = CommonUtils.copy(this, DynamicItem.CREATOR);
        dIitem.getPhotos().clear();
        ArrayList<DynamicPhoto> mPhotos = getPhotos();
        if (mPhotos != null) {
            for (int i = 0; i < mPhotos.size(); i++) {
                // addPhoto also flags the matching MDCart item as filtered, as it does for any
                // photo with an itemID.
                dIitem.addPhoto(mPhotos.get(i).copy());
            }
        }

        dIitem.getPhotoSlots().clear();
        List<PhotoSlot> mPhotoSlots = getPhotoSlots();
        for(PhotoSlot photoSlot : mPhotoSlots){
            dIitem.getPhotoSlots().add(photoSlot);
        }

        dIitem.getDynamicCaptions().clear();
        ArrayList<DynamicCaption> mCaptions = getDynamicCaptions();
        if (mCaptions != null) {
            for (int i = 0; i < mCaptions.size(); i++) {
                dIitem.addCaption(mCaptions.get(i).copy());
            }
        }

        dIitem.getCartItems().clear();
        ArrayList<MDCart.MDCartItem> mCartItems = getCartItems();
        if (mCartItems != null) {
            for (int i = 0; i < mCartItems.size(); i++) {
                dIitem.addCartItem(mCartItems.get(i));
            }
        }

        // setQuantities copies the entries, so after copying the two items' quantity maps change
        // independently.
        dIitem.setColor(getColor());

        dIitem.setQuantities(getQuantities());
        return dIitem;
    }
    //</editor-fold>

    //<editor-fold desc="Getters and Setters">
    private Layout2 getCurrentLayout(){
        // Looked up on each call from the current templateId and layoutId, so it follows any
        // change made through the setters.
        return DynamicProductConfig.getInstance().getLayout(templateId, layoutId);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId, String layoutId) {
        // Default captions from the new layout are added only while the item has no captions;
        // existing captions stay even if the new layout has other slots.
        this.templateId = templateId;
        this.layoutId = layoutId;
        Layout2 layout = getCurrentLayout();

        if(captions.size() <= 0 && layout != null){
            //Add default caption slots
            ArrayList<CaptionSlot> captionSlots = layout.getCaptionSlots();
            if (captionSlots != null && captionSlots.size() > 0) {
                for (CaptionSlot captionSlot : captionSlots) {
                    addCaption(new DynamicCaption(captionSlot));
                }
            }
        }

        //先取消已选择的颜色
        setColor("");
    }


    public ArrayList<DynamicCaption> getCaptions() {
        return captions;
    }

    public ArrayList<DynamicPhoto> getPhotos() {
        return photos;
    }

    /**
     * 根据photoSlot获得相关的cartItem
     */
    public MDCart.MDCartItem getCartItem(String photoSlot) {
        // Takes the first photo in the given slot and returns the cart item whose id matches that
        // photo's itemID, ignoring case; null if either is missing. photoSlot must be non-null.
        if (photos != null && !photos.isEmpty()) {
            for (DynamicPhoto photo : photos) {
                if(photoSlot.equals(photo.slotName)){
                    return findCartItem(photo.itemID);
                }
            }
        }
        return null;
    }

    private MDCart.MDCartItem findCartItem(String itemID) {
        if (cartItems != null && !cartItems.isEmpty()) {
            for (MDCart.MDCartItem citem : cartItems) {
                if (itemID.equalsIgnoreCase(citem.getItemID()))
                    return citem;
            }
        }
        return null;
    }

    public DynamicPhoto getPhoto(String slotName){
        if (photos != null && !photos.isEmpty()) {
            for (DynamicPhoto photo : photos) {
                // TextUtils.equals also matches a null slot name against a photo whose slotName is
                // null.
                if(TextUtils.equals(slotName, photo.slotName)){
                    return photo;
                }
            }
        }
        return null;
    }

    public ArrayList<DynamicCaption> getDynamicCaptions() {
        return captions;
    }

    public String getUid() {
        return uid;
    }

    public DynamicCaption getDefaultCaption(){
        if(captions != null && captions.size() > 0){
            // The first caption in list order; since addCaption appends replacements at the end,
            // this is not always the first layout slot.
            return captions.get(0);
        }
        return null;
    }

    public DynamicCaption getCaption(String slotName){
        if(captions != null && captions.size() > 0){
            for(DynamicCaption caption : captions){
                if(TextUtils.equals(slotName, caption.getSlotName())){
                    return caption;
                }
            }
        }
        return null;
    }

    public MyDealsProductFactory.Sku getSkuInfo() {
        // Null until MyDealsProductFactory reports its sku map ready, and also when skuKey has no
        // entry.
        if (!MyDealsProductFactory.getInstance().isSkuMapReady()) {
            return null;
        }
        MyDealsProductFactory.Sku mSku = MyDealsProductFactory.getInstance().getSkuByKey(skuKey);
        if (mSku == null) {
            return null;
        }
        return mSku;
    }

    public int getQuantity(String key) {
        // An empty, null or unknown key counts as 0.
        if(TextUtils.isEmpty(key) || quantities == null || !quantities.containsKey(key))
            return 0;
        return quantities.get(key);
    }

    public void setQuantity(String key, int quantity) {
        // An empty or null key is ignored, so nothing is stored under it.
        if(!TextUtils.isEmpty(key) && quantities != null) {
            quantities.put(key, quantity);
        }
    }

    public void setQuantity(int quantity) {
        // Stores the count under the current skuKey and does nothing while skuKey is empty.
        if(!TextUtils.isEmpty(skuKey) && quantities != null) {
            quantities.put(skuKey, quantity);
        }
    }

    public HashMap<String, Integer> getQuantities() {
        return quantities;
    }

    public void setQuantities(HashMap<String, Integer> quant) {
        if (quant == null) {
            return;
        }
        HashMap<String, Integer> map = new HashMap<>(quant);
        // quant is copied before this.quantities is cleared, so passing this item's own map keeps
        // its entries.
        this.quantities.clear();
        Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, Integer> entry = it.next();
            this.quantities.put(entry.getKey(), entry.getValue());
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ArrayList<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        // Appends without checking for an item already in the list.
        cartItems.add(item);
    }

    public void addPhoto(DynamicPhoto photo){
        // A photo already in the same slot is removed first, so the slot keeps one photo and the
        // new one goes to the end of the list.
        DynamicPhoto p = getPhoto(photo.slotName);
        if(p != null){ //已存在
            photos.remove(p);
        }
        photos.add(photo);
        photo.setParent(this);
        save();

        //修改状态
        String itemID = photo.getItemID();
        // The matching item in the global MDCart, if present, is flagged with setIsFilted(true);
        // replacing a photo does not clear the flag on the old one.
        if(!TextUtils.isEmpty(itemID)){
            MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(itemID);
            if(cartItem != null){
                cartItem.setIsFilted(true);
            }
        }
    }

    public void recoverCartItem2Cart() {
        // Adds back to the global MDCart each stored cart item whose id is no longer there; items
        // still in the cart and items with an empty id are left alone, so a second call adds
        // nothing new.
        if (cartItems != null && !cartItems.isEmpty()) {
            for (MDCart.MDCartItem cartItem : cartItems) {
                String itemID = cartItem.getItemID();
                if (!TextUtils.isEmpty(itemID)) {
                    MDCart.MDCartItem itemInCart = MDCart.getInstance().getItemByItemID(itemID);
                    if (itemInCart == null) {
                        //购物车已经不存在
                        MDCart.getInstance().addItem(cartItem);
                    }
                }
            }
        }
    }

    public void addCaption(DynamicCaption caption){
        if(captions != null) {
            // Only the first caption with the same slot name is removed and the loop stops right
            // after, so the list is not changed while the iteration goes on; the new caption is
            // appended, so a replaced slot moves to the end.
            if (captions.size() > 0) {
                for (DynamicCaption existingCaption : captions) {
                    if (TextUtils.equals(caption.getSlotName(), existingCaption.getSlotName())) {
                        captions.remove(existingCaption);
                        break;
                    }
                }
            }
            captions.add(caption);
        }
        caption.setParent(this);
        save();
    }

    /**
     * True when there is no current layout or slotIndex is past the layout's slots. Otherwise the
     * caption at slotIndex is not default if it was edited locally, or if its content is empty and
     * its slot is missing or has empty default text. E.g. an unedited caption with empty content
     * in a slot whose defaultText is "Hello" counts as default.
     */
    public boolean isDefaultCaption(int slotIndex) {
        boolean isDefault = false;
        Layout2 layout = getCurrentLayout();
        if(layout == null){
            return true;
        }

        if(layout.getCaptionSlots().size() <= slotIndex){
            return true;
        }

        // Assumes slotIndex is within captions; a caption whose slot is not in the layout, such as
        // one kept from the previous layout after a layout change, has no default text.
        DynamicCaption caption = getCaptions().get(slotIndex);
        CaptionSlot captionSlot = layout.getCaptionSlot(caption.getSlotName());
        //如果修改了 或者之前的默认字符串为空则不为default
        if(caption.isLocalEdited() || (TextUtils.isEmpty(caption.getContent()) && (captionSlot == null || TextUtils.isEmpty(captionSlot.defaultText)))){
            isDefault = false;
        } else {
            isDefault = true;
        }
        return isDefault;
    }

    public String getSkuKey() {
        return skuKey;
    }

    public void setSkuKey(String skuKey) {
        if (DynamicProductConfig.getInstance().isAddAnotherWorkflow()) {
            MyDealsProductFactory.Sku mSku = MyDealsProductFactory.getInstance().getSkuByKey(skuKey);
            // In the add-another workflow the key is swapped: to variant B's product when it is
            // set and the test is not on baseline, otherwise to the plain add-another product when
            // one is set.
            if (mSku == null) {
                // An unknown key, or a sku map not ready yet, is kept as given.
            } else if (TextUtils.isEmpty(mSku.getAddAnotherProductIdB())) {
                if (!TextUtils.isEmpty(mSku.getAddAnotherProductId())) {
                    skuKey = mSku.getAddAnotherProductId();
                }
            } else {
                if (AbTestUtils.isVariationBaseline("mcsocks_2008")) {
                    if (!TextUtils.isEmpty(mSku.getAddAnotherProductId())) {
                        skuKey = mSku.getAddAnotherProductId();
                    }
                } else {
                    skuKey = mSku.getAddAnotherProductIdB();
                }
            }
        }
        // Stores the key, which may have been swapped above; outside the add-another workflow the
        // argument is kept as given.
        this.skuKey = skuKey;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(String backgroundId) {
        this.backgroundId = backgroundId;
    }

    public boolean hasPhotoAdded() {
        // False with no current layout; a layout without photo slots counts as done; otherwise any
        // photo, in any slot, gives true.
        boolean has = false;
        Layout2 layout = getCurrentLayout();
        if(layout == null){
            return has;
        }

        if(!layout.hasPhotoSlot()){
            return true;
        }else if(photos != null && photos.size() > 0){
            has = true;
        }
        return has;
    }

    /**
     * true: 所需照片全部添加完毕 false: 尚有照片未添加
     */
    public boolean isAddedAllPhotos() {
        boolean isAll = false;
        // Only slots with no mirrorName, or mirror slots that are editable, are checked, and each
        // needs a photo with a non-empty itemID. E.g. slot A plus a non-editable mirror slot B: a
        // photo in A alone gives true. No layout gives false.
        if(TextUtils.isEmpty(templateId)){
            return false;
        }
        Layout2 layout = getCurrentLayout();
        if(layout == null){
            return isAll;
        }
        List<PhotoSlot> photoSlots = layout.getPhotoSlots();
        for(PhotoSlot photoSlot : photoSlots){
            DynamicPhoto photo = getPhoto(photoSlot.slotName);
            if(TextUtils.isEmpty(photoSlot.mirrorName) || photoSlot.mirrorEditable) { //只判断没有mirrorslot或者可以编辑的
                if (photo == null || TextUtils.isEmpty(photo.itemID)) {
                    return isAll;
                }
            }
        }
        isAll = true;
        return isAll;
    }

    /**
     * 获取已添加的照片数量
     */
    public int getAddedPhotosNum() {
        // -1 marks an item without a template, unlike 0 for a missing layout or for no slot
        // holding a photo with an itemID; mirror slots are counted here too.
        if(TextUtils.isEmpty(templateId)){
            return -1;
        }
        int count = 0 ;
        Layout2 layout = getCurrentLayout();
        if(layout == null){
            return count;
        }
        List<PhotoSlot> photoSlots = layout.getPhotoSlots();
        for(PhotoSlot photoSlot : photoSlots){
            DynamicPhoto photo = getPhoto(photoSlot.slotName);
            if(photo != null && !TextUtils.isEmpty(photo.itemID)){
                count ++;
            }
        }
        return count;
    }

    public List<PhotoSlot> getPhotoSlots() {
        // Returns the live list, which copy() fills by adding to it directly.
        return photoSlots;
    }

    //</editor-fold>
}

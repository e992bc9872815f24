/*
 * Holds one mask purchase being designed: photos placed into named template slots, at most one
 * caption, the cart items those photos point to, a per-size quantity map, and the template id,
 * color and sku key. The template is looked up through MaskConfig by templateId each time it is
 * needed, and the photo-count checks walk its photo slots, matching photos by slot name. Adding a
 * photo replaces any photo already in that slot, drops the old photo's cart item here and in the
 * shared MDCart, and flags the new photo's cart item there. Items are passed between screens as
 * Parcelables.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskColorBg;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//one layout template used by mask , mask item is one purchase item,we should support add mask with same temlate,set by session
public class MaskItem implements Parcelable{

    /**
     * addPhoto keeps at most one photo per slot name, and the slot lookups return the first match
     * in this list.
     */
    private ArrayList<MaskPhoto> photos = new ArrayList<MaskPhoto>();
    /**
     * addCaption clears this list first, so it never holds more than one caption; index 0 is the
     * default caption.
     */
    private ArrayList<MaskCaption> captions = new ArrayList<MaskCaption>();
    /**
     * Cart items backing the photos, matched to a photo by item id ignoring case; not written to
     * the parcel, so a restored item starts with an empty list.
     */
    private ArrayList<MDCartItem> cartItems = new ArrayList<MDCartItem>();
    private MaskColorBg maskColorBg;

    /**
     * MaskItemManager.hasEditMask reports whether any per-template item has this set.
     */
    private boolean edited = false;

    /**
     * if the uid is the same, we can overwrite the maskitem
     */
    private String uid = "";
    /**
     * key: size  value: quantity
     */
    private HashMap<String, Integer> quantities = new HashMap<String, Integer>();
    /**
     * layout template for current mask item (one sku contains one Layout Template )
     */
    private String templateId;
    /**
     * current item's color
     */
    private String color;

    /**
     * current item's sku key add to get mask item's template
     */
    private String skuKey;

    public MaskItem() {
        super();
        uid = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: templateId, uid, skuKey,
     * photos, captions, color, then a count followed by that many size/quantity pairs. Changing
     * one side without the other misaligns every later read. maskColorBg, cartItems and edited are
     * not read, so they keep their defaults.
     */
    protected MaskItem(Parcel in) {
        int size = 0;
        templateId = in.readString();
        uid = in.readString();
        skuKey = in.readString();
        // Each typed list is read into a fresh list; photos restored this way have no parent set.
        in.readTypedList(photos = new ArrayList<MaskPhoto>(), MaskPhoto.CREATOR);
        in.readTypedList(captions = new ArrayList<MaskCaption>(), MaskCaption.CREATOR);
        color = in.readString();
        // Example: two sizes written as count 2 then (S,1),(M,3) are read back into the map as S→1
        // and M→3.
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            Integer num = in.readInt();
            quantities.put(key, num);
        }
    }

    /**
     * Empty hook called after addPhoto and addCaption change the item.
     */
    protected void save() {
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(templateId);
        out.writeString(uid);
        out.writeString(skuKey);
        out.writeTypedList(photos);
        out.writeTypedList(captions);
        out.writeString(color);
        // The count goes first so the reader knows how many key/value pairs follow; HashMap
        // iteration order does not matter because the reader puts the pairs back into a map.
        out.writeInt(quantities.size());
        for (Map.Entry<String, Integer> entry : quantities.entrySet()) {
            out.writeString(entry.getKey());
            out.writeInt(entry.getValue().intValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MaskItem> CREATOR = new Parcelable.Creator<MaskItem>() {
        @Override
        public MaskItem createFromParcel(Parcel in) {
            return new MaskItem(in);
        }

        @Override
        public MaskItem[] newArray(int size) {
            return new MaskItem[size];
        }
    };


    public void setUid(String uid) {
        this.uid = uid;
    }

    public MaskColorBg getMaskColorBg() {
        return maskColorBg;
    }

    public void setMaskColorBg(MaskColorBg maskColorBg) {
        this.maskColorBg = maskColorBg;
    }

    /**
     * Resolved on each call from templateId through MaskConfig, so it may be null when the id is
     * unset or unknown.
     */
    public MaskTemplate getLayoutTemplate() {
        return MaskConfig.getMaskTemplate(templateId);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;

        // A caption is created only if the item has none yet and the new template has at least one
        // caption slot, so an existing caption survives a template change; the color is then
        // always cleared.
        MaskTemplate maskTemplate = getLayoutTemplate();
        //reset caption
        if (captions.size() <= 0 && maskTemplate != null) {
            ArrayList<CaptionSlot> captionSlots = maskTemplate.getCaptionSlots();
            if (captionSlots != null && captionSlots.size() > 0) {
                MaskCaption caption = new MaskCaption(this);
                this.addCaption(caption);
            }
        }

        //reset color
        setColor("");
    }

    public ArrayList<MaskPhoto> getPhotos() {
        return photos;
    }

    /**
     * Finds the photo in the named slot, then its cart item by that photo's item id; returns null
     * if the slot has no photo or no cart item matches. slotname must not be null, since equals is
     * called on it.
     */
    public MDCartItem getCartItem(String slotname) {
        if (photos == null || photos.isEmpty()) return null;

        for (MaskPhoto maskPhoto : photos) {
            if (slotname.equals(maskPhoto.getSlotName())) {
                return findCartItemById(maskPhoto.getItemID());
            }
        }
        return null;
    }

    private MDCartItem findCartItemById(String itemId) {
        if (itemId == null || cartItems == null || cartItems.isEmpty())
            return null;
        for (MDCartItem cartItem : cartItems) {
            // Item ids are matched ignoring case; a null itemId returns null above.
            if (itemId.equalsIgnoreCase(cartItem.getItemID())) {
                return cartItem;
            }
        }
        return null;
    }

    // get the photo added to the given slot, or null if there is none
    public MaskPhoto getPhoto(String slotName) {
        if (photos == null || photos.isEmpty()) return null;
        for (MaskPhoto maskPhoto : photos) {
            // TextUtils.equals treats two nulls as equal, so a null slotName matches a photo whose
            // slot name is null.
            if (TextUtils.equals(slotName, maskPhoto.getSlotName())) {
                return maskPhoto;
            }
        }
        return null;
    }

    public void clearPhotos() {
        if (null != photos) {
            photos.clear();
        }
    }

    public ArrayList<MaskCaption> getMaskCaptions() {
        return captions;
    }

    public String getUid() {
        return uid;
    }


    /**
     * The first photo in the list is the default; since addPhoto removes and re-appends a replaced
     * slot's photo, index 0 can change when that slot is refilled.
     */
    public MaskPhoto getDefaultPhoto() {
        if (photos != null && photos.size() > 0) {
            return photos.get(0);
        } else {
            return null;
        }
    }

    public MaskCaption getDefaultCaption() {
        if (captions != null && captions.size() > 0) {
            return captions.get(0);
        } else {
            return null;
        }
    }

    public int getQuantity(String size) {
        // Returns 0 for an empty size or one with no entry, so callers can't tell an unset size
        // from one set to 0.
        if (TextUtils.isEmpty(size) || quantities == null || !quantities.containsKey(size)) {
            return 0;
        } else {
            return quantities.get(size);
        }
    }

    /**
     * Set quantity for certain member.
     *
     * @param size
     * @param num
     */
    public void setQuantity(String size, int num) {
        // Empty sizes are ignored; any int, including 0 or a negative, is stored as given,
        // replacing the previous value.
        if (TextUtils.isEmpty(size) || quantities == null) {
            return;
        }
        quantities.put(size, num);
    }


    /**
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    public ArrayList<MDCartItem> getCartItems() {
        return cartItems;
    }

    public void clearCartItems() {
        if (null != cartItems) {
            cartItems.clear();
        }
    }

    public MDCartItem getCartItem(int index) {
        // Returns null when index is at or past the end of the list.
        if (null != cartItems && cartItems.size() > index) {
            return cartItems.get(index);
        }
        return null;
    }

    public void addCartItem(MDCartItem item) {
        cartItems.add(item);
    }


    public void addPhoto(MaskPhoto photo) {
        // The old photo in the same slot is removed before the new one is added, otherwise
        // getPhoto would keep finding the old one first. Example: slot "front" holds a photo with
        // item A; adding a new "front" photo with item B removes the old photo, deletes A from
        // this item and from MDCart, appends the new photo, and marks B as filtered in MDCart.
        MaskPhoto oldPhoto = getPhoto(photo.getSlotName());
        if (oldPhoto != null) {
            photos.remove(oldPhoto);
            removeCartItem(oldPhoto.getItemID());
        }

        photos.add(photo);

        photo.setParent(this);
        save();
        // Only the shared cart's item is flagged; the new item id is not added to cartItems by
        // this method.
        String itemID = photo.getItemID();
        if (!TextUtils.isEmpty(itemID)) {
            MDCartItem foundItem = MDCart.getInstance().getItemByItemID(itemID);
            if (foundItem != null) {
                foundItem.setIsFilted(true);
            }
        }
    }

    /**
     * Removes the first cart item whose id matches ignoring case, both from the shared MDCart when
     * found there and from this item's list.
     */
    private void removeCartItem(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return;
        }

        // item may be existed with user edit ,remove to refresh
        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }

        for (MDCartItem cartItem : cartItems) {
            String key = cartItem.getItemID();
            if (!TextUtils.isEmpty(itemId) && key.equalsIgnoreCase(itemId)) {
                MDCartItem removeItem = null;
                removeItem = MDCart.getInstance().getItemByItemID(itemId);
                if (removeItem != null)
                    MDCart.getInstance().deleteItem(removeItem);
                // Removing inside the for-each loop works only because of the immediate return;
                // continuing the loop would throw ConcurrentModificationException.
                cartItems.remove(cartItem);
                return;
            }
        }
    }
    /**
     * Replaces any existing caption rather than appending, and makes this item the caption's
     * parent.
     */
    public void addCaption(MaskCaption c) {
        captions.clear();
        captions.add(c);
        c.setParent(this);
        save();
    }

    /**
     * judge the index caption is default or not
     *
     * @param index
     * @return
     */
    public boolean isDefaultCaption(int index) {
        // Returns true when the template can't be found and false when it has no caption slots;
        // otherwise false if the default caption was edited locally or both its content and the
        // slot's default text are empty, else true. Example: an unedited caption with empty
        // content on a slot with non-empty default text counts as default.
        boolean result = true;
        MaskTemplate template = MaskConfig.getMaskTemplate(getTemplateId());
        if (template == null) {
            result = true;
        } else if (template.getCaptionSlots().size() <= 0) {
            result = false;
        } else {
            MaskCaption caption = getDefaultCaption();
            CaptionSlot slot = template.getDefaultCaptionSlot();
            if (caption.isLocalEdited()) {
                result = false;
            } else if (TextUtils.isEmpty(caption.getContent()) && TextUtils.isEmpty(slot.defaultText)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }


    public boolean isEdit() {
        return edited;
    }

    public void setEdit(boolean edited) {
        this.edited = edited;
    }

    public String getSkuKey() {
        return skuKey;
    }

    public void setSkuKey(String skuKey) {
        this.skuKey = skuKey;
    }

    public boolean hasPhotoAdded() {
        // A template without photo slots counts as complete, so only templates with slots need a
        // non-empty photo list; an unknown template returns false.
        MaskTemplate template = getLayoutTemplate();
        if (template == null) {
            return false;
        }
        if (!template.hasPhotoSlot()) {
            return true;
        }
        if (photos == null) {
            return false;
        }
        return photos.size() > 0;
    }

    public boolean isAddedAllPhotos() {
        // Every photo slot of the template needs a photo in that slot with a non-empty item id; a
        // template with no photo slots returns true.
        if (TextUtils.isEmpty(templateId)) {
            return false;
        }
        MaskTemplate template = MaskConfig.getMaskTemplate(templateId);
        ArrayList<PhotoSlot> photoSlots = template.getPhotoSlots();
        for (PhotoSlot photoSlot : photoSlots) {
            MaskPhoto photo = getPhoto(photoSlot.name);
            if (photo == null) {
                return false;
            }
            String itemID = photo.getItemID();
            if (TextUtils.isEmpty(itemID)) {
                return false;
            }
        }
        return true;
    }

    public int getAddedPhotosNum() {
        // Returns -1 when no template id is set and 0 when the template can't be found. Example:
        // three slots where two hold photos with item ids and the third holds a photo with an
        // empty id gives 2.
        if (TextUtils.isEmpty(templateId)) {
            return -1;
        }
        int num = 0;
        MaskTemplate template = MaskConfig.getMaskTemplate(templateId);
        if (template == null) {
            return num;
        }
        ArrayList<PhotoSlot> photoSlots = template.getPhotoSlots();
        for (PhotoSlot photoSlot : photoSlots) {
            MaskPhoto photo = getPhoto(photoSlot.name);
            if (photo == null) {
                continue;
            }
            String itemID = photo.getItemID();
            if (TextUtils.isEmpty(itemID)) {
                continue;
            }
            num++;
        }
        return num;
    }

    public void resetMaskItem() {
        // Unlike setTemplateId, this always swaps in a fresh caption when the template has caption
        // slots, since addCaption clears the list; with no caption slots the old caption stays.
        // Color and background are then cleared, while templateId, uid, skuKey and quantities are
        // kept.
        clearCartItems();
        clearPhotos();
        MaskTemplate maskTemplate = this.getLayoutTemplate();
        // reset caption
        if (maskTemplate != null) {
            ArrayList<CaptionSlot> captionSlots = maskTemplate.getCaptionSlots();
            if (captionSlots != null && captionSlots.size() > 0) {
                MaskCaption caption = new MaskCaption(this);
                this.addCaption(caption);
            }
        }
        setColor("");
        setMaskColorBg(null);
    }

}

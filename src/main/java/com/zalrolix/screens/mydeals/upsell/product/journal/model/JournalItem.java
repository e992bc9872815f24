/*
 * Holds one journal product choice: a template id plus photos, captions, cart items, a quantity
 * and a color. The template itself is not stored but looked up through TemplateManager by id each
 * time it is needed, which drives the default caption in the constructor, isDefualtCaption and the
 * color-option lookups. State moves in and out through load and exportJSONObject, which share the
 * keys "template", "quantity", "color", "photos", "texts" and "cartitems", and through Parcel,
 * which carries everything except cart items. addPhoto and addCaption replace their list with a
 * single entry, set its parent and then call save.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*******************************************************************************
 * JournalItem Model, can export to json
 ******************************************************************************/

public class JournalItem implements Parcelable {
    /**
     * Key passed to TemplateManager; null when loaded JSON lacks "template".
     */
    protected String templateId;
    protected ArrayList<JournalPhoto> photos = new ArrayList<>();
    protected ArrayList<JournalCaption> texts = new ArrayList<>();
    protected ArrayList<MDCartItem> cartItems = new ArrayList<>();

    protected int quantity = 0;
    protected String color;

    /**
     * templateId must be assigned before getLayoutTemplate and before the JournalCaption(this)
     * call, because that caption reads the template through this item.
     */
    public JournalItem(String template) {
        this.templateId = template;
        JournalLayoutTemplate layoutTemplate = getLayoutTemplate();

        // Field initializers run before this body, so texts is empty here for a new item and the
        // check always passes; a caption is added only when the template exists and has at least
        // one caption slot.
        if (texts.size() <= 0) {
            if (layoutTemplate != null) {
                ArrayList<CaptionSlot> slots = layoutTemplate.getCaptionSlots();
                if (slots != null && slots.size() > 0) {
                    addCaption(new JournalCaption(this));
                }
            }
        }
        // A new item starts with an empty color string rather than null.
        setColor("");
    }

    /************************* Parcelable Impl ****************************/

    protected JournalItem(Parcel in) {
        // Reads must follow writeToParcel's order: id, photos, captions, quantity, color; cart
        // items are not read, so that list stays empty.
        this.templateId = in.readString();
        photos = new ArrayList<>();
        in.readTypedList(photos, JournalPhoto.CREATOR);

        texts = new ArrayList<>();
        in.readTypedList(texts, JournalCaption.CREATOR);
        this.quantity = in.readInt();
        this.color = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be read at the same position in JournalItem(Parcel).
        dest.writeString(this.templateId);
        dest.writeTypedList(this.photos);
        dest.writeTypedList(this.texts);
        dest.writeInt(this.quantity);
        dest.writeString(this.color);
    }

    public static final Creator<JournalItem> CREATOR = new Creator<JournalItem>() {
        @Override
        public JournalItem createFromParcel(Parcel in) {
            return new JournalItem(in);
        }

        @Override
        public JournalItem[] newArray(int size) {
            return new JournalItem[size];
        }
    };

    public void load(JSONObject obj) {
        // The null fallback keeps templateId null when "template" is missing, while a missing
        // "color" becomes an empty string through optString.
        this.templateId = obj.optString("template", null);
        this.quantity = obj.optInt("quantity", 0);
        this.color = obj.optString("color");

        JSONArray photoArray = obj.optJSONArray("photos");
        // Each list is replaced only when its array is present; a missing "photos", "texts" or
        // "cartitems" array leaves the current list untouched, and entries that are not JSON
        // objects are skipped.
        if (photoArray != null) {
            photos.clear();
            for (int index = 0; index < photoArray.length(); index++) {
                JSONObject photoJson = photoArray.optJSONObject(index);
                if (photoJson != null) {
                    JournalPhoto photo = new JournalPhoto(photoJson);
                    // Each loaded photo is linked back to this item so it can reach the template.
                    photo.setParent(this);
                    photos.add(photo);
                }
            }
        }

        JSONArray textsArray = obj.optJSONArray("texts");
        if (textsArray != null) {
            texts.clear();
            for (int index = 0; index < textsArray.length(); index++) {
                JSONObject textJson = textsArray.optJSONObject(index);
                if (textJson != null) {
                    JournalCaption text = new JournalCaption(textJson);
                    // The JSON constructor cleans the caption text but sets no parent, so the link
                    // is made here.
                    text.setParent(this);
                    texts.add(text);
                }
            }
        }

        JSONArray cart_items = obj.optJSONArray("cartitems");
        if (cart_items != null) {
            cartItems.clear();
            for (int index = 0; index < cart_items.length(); index++) {
                JSONObject cartitem = cart_items.optJSONObject(index);
                if (cartitem != null) {
                    MDCartItem item = new MDCartItem(cartitem);
                    cartItems.add(item);
                }
            }
        }
    }

    public JSONObject exportJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put drops a null value, so a null template id or color leaves that key
            // out, and load then reads them back as null and an empty string.
            json.put("template", this.templateId);
            json.put("quantity", this.quantity);
            json.put("color", this.color);

            JSONArray photos = new JSONArray();
            for (JournalPhoto photo : this.photos) {
                photos.put(photo.exportJSONObject());
            }
            json.put("photos", photos);

            JSONArray texts = new JSONArray();
            for (JournalCaption text : this.texts) {
                texts.put(text.exportJSONObject());
            }
            json.put("texts", texts);

            JSONArray cartitems = new JSONArray();
            for (MDCartItem cartitem : this.cartItems) {
                // Cart items are exported with exportPCUItemJSONObject and read back in load
                // through the MDCartItem JSON constructor.
                cartitems.put(cartitem.exportPCUItemJSONObject());
            }
            json.put("cartitems",cartitems);

        } catch (Exception e) {
            // A failure stops the export midway, and the keys already put are still returned.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The parcel copy lacks cart items and parent links, so each list is rebuilt here. addPhoto
     * and addCaption keep only one entry, so every photo and caption is added to the list
     * directly. Cart items are shared, not copied.
     */
    public JournalItem copy() {
        JournalItem copy = CommonUtils.copy(this, CREATOR);
        copy.setTemplateId(this.getTemplateId());

        copy.getPhotos().clear();
        ArrayList<JournalPhoto> photos = this.getPhotos();
        if (photos != null) {
            for (int IdPhoto = 0; IdPhoto < photos.size(); IdPhoto++) {
                JournalPhoto getPhoto = photos.get(IdPhoto);
                JournalPhoto selectedPhoto = getPhoto.copy();
                copy.photos.add(selectedPhoto);
                selectedPhoto.setParent(copy);
            }
        }

        copy.getTexts().clear();
        ArrayList<JournalCaption> texts = this.getTexts();
        if (texts != null) {
            for (int IdCaption = 0; IdCaption < texts.size(); IdCaption++) {
                JournalCaption getCaption = texts.get(IdCaption);
                JournalCaption selectedText = getCaption.copy();
                copy.texts.add(selectedText);
                selectedText.setParent(copy);
            }
        }

        copy.getCartItems().clear();
        ArrayList<MDCartItem> cartitems = this.getCartItems();
        if (cartitems != null) {
            for (int CartitemId = 0; CartitemId < cartitems.size(); CartitemId++) {
                MDCartItem cartitem = cartitems.get(CartitemId);
                // addCartItem clears the list before adding, so after this loop the copy holds
                // only the last cart item; three items leave only the third.
                copy.addCartItem(cartitem);
            }
        }

        copy.setQuantity(this.getQuantity());
        copy.setColor(this.getColor());

        return copy;
    }

    /**
     * Overwrites this item in place from another, keeping this object's identity. Caption copies
     * keep the parent of their source caption, because JournalCaption.copy carries it over and no
     * setParent follows here; every cart item is shared, unlike copy, which keeps only the last.
     */
    public void copyValue(JournalItem from) {
        this.setTemplateId(from.getTemplateId());
        this.setQuantity(from.getQuantity());
        this.setColor(from.getColor());

        this.photos.clear();
        ArrayList<JournalPhoto> getPhoto = from.getPhotos();
        if (getPhoto != null) {
            for (int i = 0; i < getPhoto.size(); i++) {
                JournalPhoto journalPhoto = getPhoto.get(i).copy();
                this.photos.add(journalPhoto);
            }
        }

        this.texts.clear();
        ArrayList<JournalCaption> getCaption = from.getTexts();

        if (getCaption != null) {
            for (int i = 0; i < getCaption.size(); i++) {
                JournalCaption caption = getCaption.get(i).copy();
                this.texts.add(caption);
            }
        }

        this.cartItems.clear();
        ArrayList<MDCartItem> getCartItem = from.getCartItems();
        if (getCartItem != null) {
            for (int i = 0; i < getCartItem.size(); i++) {
                MDCartItem item = getCartItem.get(i);
                this.cartItems.add(item);
            }
        }
    }

    /**
     * Looks the template up on every call; the cast throws ClassCastException if the id names a
     * template of another type, and a null result passes through as null.
     */
    public JournalLayoutTemplate getLayoutTemplate() {
        return (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(this.templateId);
    }

    /**
     * Package-private, so only classes in this package read the id directly.
     */
    String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String value) {
        templateId = value;
    }

    public ArrayList<JournalPhoto> getPhotos() {
        return photos;
    }

    public ArrayList<JournalCaption> getTexts() {
        return texts;
    }

    public JournalPhoto getDefaultPhoto() {
        if (photos != null && photos.size() > 0) {
            return photos.get(0);
        }
        return null;
    }

    public JournalCaption getDefaultCaption() {
        if (texts != null && texts.size() > 0) {
            return texts.get(0);
        }
        return null;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ArrayList<MDCartItem> getCartItems() {
        return cartItems;
    }

    /**
     * Returns null when index is at or past the end, so index 1 with one cart item gives null.
     */
    public MDCartItem getCartItem(int index) {
        if (cartItems != null && cartItems.size() > index) {
            return cartItems.get(index);
        }
        return null;
    }

    /**
     * Replaces the whole list, so this method leaves the item with exactly one cart item.
     */
    public void addCartItem(MDCartItem item) {
        this.cartItems.clear();
        this.cartItems.add(item);
    }

    /**
     * Keeps a single photo: any earlier photo is dropped, the new one is linked to this item, then
     * save runs.
     */
    public void addPhoto(JournalPhoto photo) {
        photos.clear();
        photos.add(photo);
        photo.setParent(this);
        save();
    }

    public void addCaption(JournalCaption caption) {
        texts.clear();
        texts.add(caption);
        caption.setParent(this);
        save();
    }

    /**
     * The index argument is ignored and only the first caption is checked. When the template is
     * missing, the slot check is skipped. With no captions, false is returned.
     */
    public boolean isDefualtCaption(int index) {
        boolean isDefualt = false;
        JournalLayoutTemplate layout = (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);

        if (layout != null) {
            if (layout.getCaptionSlots().size() <= 0) {
                return false;
            }
        }

        JournalCaption text = getDefaultCaption();
        // A first caption counts as default until setIsLocalEdited(true) is stored on it.
        if (text != null && !text.isLocalEdited()) {
            isDefualt = true;
        }
        return isDefualt;
    }

    /**
     * Delegates to the template, returning null when the id resolves to no template.
     */
    public String getColorOption_Thumbnail(String color) {
        JournalLayoutTemplate job = (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (job != null) {
            return job.getColorOption_Thumbnail(color);
        }
        return null;
    }

    /**
     * Falls back to Color.BLACK when no template is found.
     */
    public int getColorOption_FontColor(String color) {
        JournalLayoutTemplate job = (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (job != null) {
            return job.getColorOption_FontColor(color);
        }
        return Color.BLACK;
    }


    /**
     * Empty here; it is the step run after every addPhoto and addCaption, including the caption
     * the constructor adds.
     */
    protected void save() {
    }
}

/*
 * Models one customizable pillow as a template id plus photos, captions, cart items, a color and
 * per-color-option quantities. It moves that state between three forms: JSON through load and
 * exportJSONObject, an Android Parcel through writeToParcel and the CREATOR, and in-memory
 * duplicates through copy and copyValue. Photos and captions keep a back-reference to their owning
 * item, which load, addPhoto, addCaption and copyValue set to the receiving item. Template data
 * such as caption slots, mask layers, thumbnails and font colors is looked up from
 * PreferenceManager by templateId on every call, so templateId must be set before those lookups
 * give anything. addPhoto and addCaption call the overridable save hook after each change.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PillowItem
    implements
        Parcelable
    {

    protected String            templateId;
    protected ArrayList<PillowPhoto> photos = new ArrayList<PillowPhoto>();
    protected ArrayList<PillowCaption> captions = new ArrayList<PillowCaption>();
    /**
     * Cart items are carried by JSON and by the copy methods; writeToParcel and the Parcel
     * constructor do not touch this list.
     */
    protected ArrayList<MDCartItem> cartItems = new ArrayList<MDCartItem>();
    protected HashMap<String, Integer> quantities = new HashMap<String, Integer>();// key =
                                                                 // colorOption
    protected String color;

    /**
     * Reads fields in exactly the order writeToParcel writes them: template id, photos, captions,
     * color, then a count followed by that many key/int pairs for quantities. Changing either side
     * alone misaligns every later read. Photos and captions rebuilt here get no parent from this
     * constructor.
     */
    protected PillowItem(Parcel in)
    {
        templateId = in.readString();
        photos = new ArrayList<PillowPhoto>();
        in.readTypedList(photos, PillowPhoto.CREATOR);
        captions = new ArrayList<PillowCaption>();
        in.readTypedList(captions, PillowCaption.CREATOR);
        color = in.readString();
        int len = in.readInt();
        for (int i = 0; i < len; i++)
            {
            String key = in.readString();
            Integer value = in.readInt();
            quantities.put(key, value);
            }
    }

    /**
     * Looks up the template for the id. When the template exists and defines at least one caption
     * slot, the item starts with one empty caption added through addCaption, which also calls
     * save. With an unknown template id the item starts with no captions. Color always starts as
     * the empty string.
     */
    public PillowItem(String templateId)
    {
        super();
        this.templateId = templateId;

        PillowLayoutTemplate templateInfo = getLayoutTemplate();

        // create empty caption
        if (captions.size() <= 0 && templateInfo != null)
            {
            ArrayList<CaptionSlot> allCaptionSlots = templateInfo.getCaptionSlots();
            if (allCaptionSlots != null && allCaptionSlots.size() > 0)
                {
                PillowCaption captionNew = new PillowCaption(this);
                addCaption(captionNew);
                }
            }
        setColor("");
    }

    /**
     * Quantities are flattened as their size followed by key/value pairs in HashMap iteration
     * order. The reader rebuilds a map, so that order does not matter.
     */
    public void writeToParcel(Parcel dest, int flags)
        {
        dest.writeString(templateId);
        dest.writeTypedList(photos);
        dest.writeTypedList(captions);
        dest.writeString(color);
        dest.writeInt(quantities.size());
        Iterator<Map.Entry<String, Integer>> iter = quantities.entrySet().iterator();
        while (iter.hasNext())
            {
                Map.Entry<String, Integer> pairs = iter.next();
                dest.writeString(pairs.getKey());
                dest.writeInt(pairs.getValue().intValue());
            }
        }

    public int describeContents()
        {
        return 0;
        }

    /**
     * Each section replaces the current contents only when its key is present, so JSON without
     * "photos" keeps the existing photos, and null array entries are skipped. Example:
     * {"template":"a","texts":[{...}]} replaces the captions with one parsed caption and leaves
     * photos, cart items and quantities as they were.
     */
    public void load(JSONObject json)
        {
        // An absent "template" key sets templateId to null, which makes later template lookups use
        // a null id.
        templateId = json.optString("template",null);

        // optString without a fallback yields an empty string when "color" is absent.
        color = json.optString("color");
            
        JSONArray photosListJson = json.optJSONArray("photos");
        if (photosListJson != null)
            {
            photos.clear();
            for (int i = 0; i < photosListJson.length(); i++)
                {
                JSONObject photoJson = photosListJson.optJSONObject(i);
                if (photoJson != null)
                    {
                    PillowPhoto photo = new PillowPhoto(photoJson);
                    photo.setParent(this);
                    photos.add(photo);
                    }
                }
            }

        JSONArray captionsJson = json.optJSONArray("texts");
        if (captionsJson != null)
            {
            captions.clear();
            for (int j = 0; j < captionsJson.length(); j++)
                {
                JSONObject captionJson = captionsJson.optJSONObject(j);
                if (captionJson != null)
                    {
                    PillowCaption text = new PillowCaption(captionJson);
                    text.setParent(this);
                    captions.add(text);
                    }
                }
            }

        // load cart items
        JSONArray cartItemsJson = json.optJSONArray("cartitems");
        if (cartItemsJson != null)
            {
            cartItems.clear();
            for (int j = 0; j < cartItemsJson.length(); j++)
                {
                JSONObject itemJson = cartItemsJson.optJSONObject(j);
                if (itemJson != null)
                    {
                    MDCartItem item = new MDCartItem(itemJson);
                    cartItems.add(item);
                    }
                }
            }

        // load quantities
        JSONObject quanJson = json.optJSONObject("quantities");
        if (quanJson != null)
            {
            quantities.clear();
            String key;
            int value;
            Iterator<String> it = quanJson.keys();
            while (it.hasNext())
                {
                key = it.next();
                // optInt yields 0 when a value is not numeric, so {"red":"x"} stores red=0.
                value = quanJson.optInt(key);
                quantities.put(key, value);
                }
            }
        }
    
    /**
     * Uses the same keys that load reads: template, color, photos, texts, cartitems and
     * quantities. Cart items go through exportPCUItemJSONObject. Any exception is printed, and the
     * partly filled object is still returned.
     */
    public JSONObject exportJSONObject()
        {
        JSONObject json = new JSONObject();
        try
            {
            json.put("template", templateId);
            json.put("color", color);

            JSONArray photoJson = new JSONArray();
            for (PillowPhoto photo : photos)
                {
                JSONObject photoObj = photo.exportJSONObject();
                photoJson.put(photoObj);
                }
            json.put("photos", photoJson);

            JSONArray captionJson = new JSONArray();
            for (PillowCaption caption : captions)
                {
                JSONObject captionObj = caption.exportJSONObject();
                captionJson.put(captionObj);
                }
            json.put("texts", captionJson);

            // export cart items
            JSONArray cartItemsJson = new JSONArray();
            for (MDCartItem item : cartItems)
                {
                JSONObject itemObj = item.exportPCUItemJSONObject();
                cartItemsJson.put(itemObj);
                }
            json.put("cartitems", cartItemsJson);

            // export quantities
            JSONObject quanJson = new JSONObject();
            if (quantities != null)
                {
                Iterator<Map.Entry<String, Integer>> iter = quantities.entrySet().iterator();
                while (iter.hasNext())
                    {
                        Map.Entry<String, Integer> pairs = iter.next();
                        quanJson.put(pairs.getKey(), pairs.getValue());
                        }
                json.put("quantities", quanJson);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        return json;
        }

    /**
     * Starts from CommonUtils.copy(this, CREATOR), then rebuilds the photo and caption lists from
     * per-element copies through addPhoto and addCaption. Those calls re-point each copy's parent
     * at the new item and call save. Cart items are added as the same MDCartItem objects, not
     * copies. Quantities are copied entry by entry into the new item's own map through
     * setQuantities.
     */
    public PillowItem copy()
        {
        PillowItem itemNew = CommonUtils.copy(this, PillowItem.CREATOR);
        itemNew.setTemplateId(this.templateId);
        
        itemNew.getPhotos().clear();
        ArrayList<PillowPhoto> tmpPhotos = this.getPhotos();
        if (tmpPhotos != null)
            {
            for (int i = 0; i < tmpPhotos.size(); i++)
                {
                itemNew.addPhoto(tmpPhotos.get(i).copy());
                }
            } // end of copy photos

        itemNew.getTexts().clear();
        ArrayList<PillowCaption> tmpTexts = this.getTexts();
        if (tmpTexts != null)
            {
            for (int i = 0; i < tmpTexts.size(); i++)
                {
                itemNew.addCaption(tmpTexts.get(i).copy());
                }
            } // end of copy texts

        itemNew.getCartItems().clear();
        ArrayList<MDCartItem> tmpCartItems = this.getCartItems();
        if (tmpCartItems != null)
            {
            for (int i = 0; i < tmpCartItems.size(); i++)
                {
                itemNew.addCartItem(tmpCartItems.get(i));
                }
            } // end of copy cart items
        
        itemNew.setColor(this.getColor());
        itemNew.setQuantities(this.getQuantities());
        return itemNew;
        };

    // copy itemNew to this item
    public void copyValue(PillowItem itemNew)
        {
        // Overwrites this item in place. Photos and captions are copied and re-parented to this
        // item, quantities are copied entry by entry, and cart items are shared references. The
        // lists are filled directly, without addPhoto, addCaption or save.
        this.setTemplateId(itemNew.getTemplateId());
        this.setColor(itemNew.getColor());
        this.setQuantities(itemNew.getQuantities());

        // copy photos
        this.photos.clear();
        ArrayList<PillowPhoto> newPhotos = itemNew.getPhotos();
        if (newPhotos != null)
            {
            for (int i = 0; i < newPhotos.size(); i++)
                {
                // The copied photo is attached to this item, not to itemNew.
                PillowPhoto newPhoto = newPhotos.get(i).copy();
                newPhoto.setParent(this);
                this.photos.add(newPhoto);
                }
            
            }

        // copy texts
        this.captions.clear();
        ArrayList<PillowCaption> newTexts = itemNew.getTexts();
        if (newTexts != null)
            {
            for (int i = 0; i < newTexts.size(); i++)
                {
                PillowCaption  newText = newTexts.get(i).copy();
                newText.setParent(this);
                this.captions.add(newText);
                }
            }

        // copy cart items
        this.cartItems.clear();
        ArrayList<MDCartItem> newCartItems = itemNew.getCartItems();
        if (newCartItems != null)
            {
            for (int i = 0; i < newCartItems.size(); i++)
                {
                MDCartItem newItem = newCartItems.get(i);
                this.cartItems.add(newItem);
                }
            }

        }

    /**
     * Fetched from PreferenceManager on each call, keyed by templateId. Callers in this class
     * treat null as "no template stored for this id".
     */
    public PillowLayoutTemplate getLayoutTemplate()
        {
        return PreferenceManager.getInstance().getPillowTemplate(templateId);
        }

    public String getTemplateId()
        {
        return templateId;
        }

    public void setTemplateId(String templateId)
        {
        this.templateId = templateId;
        }
    
    public ArrayList<PillowPhoto> getPhotos()
        {
        return photos;
        }
    
    public ArrayList<PillowCaption> getTexts()
        {
        return captions;
        }

    public PillowPhoto getDefaultPhoto()
        {
        if (photos != null && photos.size() > 0)
            {
            return photos.get(0);
            }
        return null;
        }

    public PillowCaption getDefaultCaption()
        {
        if (captions != null && captions.size() > 0)
            {
            return captions.get(0);
            }
        return null;
        }
    
    /**
     * Returns 0 for a null or empty option and for an option with no entry. For example, with
     * quantities {"red"=2}, getQuantity("red") is 2 and getQuantity("blue") is 0.
     */
    public int getQuantity(String colorOption)
        {
        if (!TextUtils.isEmpty(colorOption))
            {
            if (quantities != null && quantities.containsKey(colorOption))
                return quantities.get(colorOption);
            }
        return 0;
        }
    
    /**
     * Null or empty options are ignored, so this method never stores an entry under an empty key.
     */
    public void setQuantity(String colorOption, int quantity)
        {
        if (!TextUtils.isEmpty(colorOption) && quantities != null)
            quantities.put(colorOption, quantity);
        }

    public HashMap<String, Integer> getQuantities()
        {
        return quantities;
        }

    /**
     * Copies entries into the existing map instead of adopting the argument, so later changes to
     * quantitiesNew do not reach this item. A null argument or the same map leaves quantities
     * untouched, which also avoids clearing the map before reading from it.
     */
    public void setQuantities(HashMap<String, Integer> quantitiesNew)
        {
        if (quantitiesNew != null && quantitiesNew != quantities)
            {
            quantities.clear();
            for(Map.Entry<String,Integer> entry : quantitiesNew.entrySet()) 
                {
                quantities.put(entry.getKey(), entry.getValue());
                }
            }
        }
    
    public String getColor()
        {
        return color;
        }

    public void setColor(String color)
        {
        this.color = color;
        }

    public ArrayList<MDCartItem> getCartItems()
        {
        return cartItems;
        }
    
    /**
     * position must be non-negative. Positions at or beyond the list size return null; for
     * example, position 1 with one cart item gives null.
     */
    public MDCartItem getCartItem(int position)
        {
        if ((cartItems != null) && (cartItems.size() > position))
            return cartItems.get(position);
        return null;
        }

    /**
     * Replaces the whole cart list with this single item, so the item holds exactly one cart item
     * after the call.
     */
    public void addCartItem(MDCartItem item)
        {
        cartItems.clear();
        cartItems.add(item);
        }

    /**
     * Replaces all photos with this one photo, attaches it to this item, then calls save.
     */
    public void addPhoto(PillowPhoto photo)
        {
        photos.clear();
        photos.add(photo);
        photo.setParent(this);
        save();
        }

    /**
     * Replaces all captions with this one caption, attaches it to this item, then calls save.
     */
    public void addCaption(PillowCaption caption)
        {
        captions.clear();
        captions.add(caption);
        caption.setParent(this);
        save();
    }

    /**
     * index is not used. Returns false when the template has no caption slots, when there is no
     * caption, or when the first caption was edited locally.
     */
    public boolean isDefualtCaption(int index)
        {
        PillowLayoutTemplate templateInfo = PreferenceManager.getInstance().getPillowTemplate(templateId);
        // When no template is found, this check is skipped, and the result depends only on the
        // first caption.
        if (templateInfo != null && templateInfo.getCaptionSlots().size() <= 0)
            return false;
        if (getDefaultCaption() == null || getDefaultCaption().isLocalEdited())
            {
            return false;
            }
        return true;
        }

    /**
     * Called by addPhoto and addCaption after each change. Because it is protected, subclasses can
     * override it to persist the item.
     */
    protected void save()
        {
        // no-op by default
        }
    
    /**
     * Delegates to the template found for templateId and returns null when there is none.
     */
    public String getColorOption_MaskLayer(String colorOption)
        {
        PillowLayoutTemplate templateInfo = PreferenceManager.getInstance().getPillowTemplate(templateId);
        if (templateInfo != null)
            {
            return templateInfo.getColorOption_MaskLayer(colorOption);
            }
        return null;
        }

    public String getColorOption_Thumbnail(String colorOption)
        {
        PillowLayoutTemplate templateInfo = PreferenceManager.getInstance().getPillowTemplate(templateId);
        if (templateInfo != null)
            {
            return templateInfo.getColorOption_Thumbnail(colorOption);
            }
        return null;
        }
    
    /**
     * Delegates to the template and falls back to opaque black when no template is found for
     * templateId.
     */
    public int getColorOption_FontColor(String colorOption)
        {
        PillowLayoutTemplate templateInfo = PreferenceManager.getInstance().getPillowTemplate(templateId);
        if (templateInfo != null)
            {
            return templateInfo.getColorOption_FontColor(colorOption);
            }
        return 0xff000000;
	    }


    /**
     * Rebuilds items through the protected Parcel constructor, which reads in writeToParcel's
     * order.
     */
    public static final Parcelable.Creator<PillowItem>   CREATOR = new Parcelable.Creator<PillowItem>()
        {
          public PillowItem createFromParcel(Parcel in)
            {
                return new PillowItem(in);
            }

            public PillowItem[] newArray(int size)
            {
                return new PillowItem[size];
            }
        };

}

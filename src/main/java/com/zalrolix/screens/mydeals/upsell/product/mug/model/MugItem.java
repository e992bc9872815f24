/*
 * Holds one mug design: its template id, placed photos, captions, cart items, per-colour
 * quantities and chosen colour. The state travels two ways: writeToParcel and the Parcel
 * constructor use one fixed field order, and load and exportJSONObject read and write the same
 * JSON keys. Template-dependent answers (default captions, valid colours, mask layers, font
 * colours) come from a LayoutTemplate looked up by templateId through PreferenceManager on every
 * call, so templateId must be set before they mean anything. Photos and captions keep a back
 * reference to this item, set when they are added, loaded or copied.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugCaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugColorOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MugItem implements Parcelable {
	/**
	 * Key passed to PreferenceManager.getMugTemplate; when it matches no template, template-based
	 * methods fall back to null, false, Color.BLACK or the stored value.
	 */
	protected String templateId; 
	protected ArrayList<MugPhoto> photos = new ArrayList<MugPhoto>();
	protected ArrayList<MugCaption> captions = new ArrayList<MugCaption>();
	protected ArrayList<MDCartItem> cartItems = new ArrayList<MDCartItem>();
	/**
	 * Maps a colour string to a count; the map object itself is kept for the item's life, since
	 * setQuantities copies entries into it rather than replacing it.
	 */
	protected HashMap<String, Integer> quantities = new HashMap<String, Integer>();
	protected String color;
	
	/**
	 * Empty hook that addPhoto and addCaption call after changing the lists; it has no effect
	 * here.
	 */
	protected void save() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Cart items are not in the
	 * parcel, so they start empty, and photos and captions read here have no parent set.
	 */
	protected MugItem(Parcel in) {
		templateId = in.readString();
		photos = new ArrayList<MugPhoto>();
		in.readTypedList(photos, MugPhoto.CREATOR);
		captions = new ArrayList<MugCaption>();
		in.readTypedList(captions, MugCaption.CREATOR);
		color = in.readString();

		// Quantities arrive as a count followed by that many key/int pairs, mirroring the loop in
		// writeToParcel.
		int quantitySize = in.readInt();
		for (int i = 0; i < quantitySize; i++) {
			String colorScope = in.readString();
			int quantity = in.readInt();
			quantities.put(colorScope, quantity);
		}
	}

	/**
	 * When the template is known and has caption slots, one MugCaption per slot is added in slot
	 * order through addCaption, so each gets this item as parent.
	 */
	public MugItem(String templateId) {
		this.templateId = templateId;

		LayoutTemplate template = this.getLayoutTemplate();
		if (captions.size() <= 0 && template != null) {
			ArrayList<MugCaptionSlot> slots = template.getCaptionSlots();
			if (slots != null && slots.size() > 0) {
				captions.clear();
				for (MugCaptionSlot mugCaptionSlot : slots) {
					addCaption(new MugCaption(this, mugCaptionSlot));
				}
			}	
		}
		
		// A new item has no colour yet, so a known template always supplies its default colour
		// here.
		if (TextUtils.isEmpty(color) && template != null) {
			setColor(template.getColorDefault());
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Any change to this order must be made identically in the Parcel constructor, or every later
	 * field is read from the wrong position.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(templateId);
		dest.writeTypedList(photos);
		dest.writeTypedList(captions);
		dest.writeString(color);

		dest.writeInt(quantities.size());
		Iterator<Map.Entry<String, Integer>> iter = quantities.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Integer> pairs = iter.next();
			dest.writeString(pairs.getKey());
			dest.writeInt(pairs.getValue());
		}
	}

	public static final Parcelable.Creator<MugItem> CREATOR = new Parcelable.Creator<MugItem>() {
		public MugItem createFromParcel(Parcel in) {
			return new MugItem(in);
		}

		public MugItem[] newArray(int size) {
			return new MugItem[size];
		}
	};

	/**
	 * Each list or map is replaced only when its key is present; a missing key keeps the current
	 * contents, such as the captions the constructor seeded from the template. Entries that are
	 * not JSON objects are skipped.
	 */
	public void load(JSONObject obj) {
		// A missing "template" key yields null, while a missing "color" key yields the empty
		// string from optString.
		this.templateId = obj.optString("template", null);
		this.color = obj.optString("color");
		
		JSONArray array = obj.optJSONArray("photos");
		if (array != null) {
			this.photos.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					MugPhoto photo = new MugPhoto(item);
					photo.setParent(this);
					
					photos.add(photo);
				}
			}
		}
		
		// Captions are stored under "texts", matching exportJSONObject.
		array = obj.optJSONArray("texts");
		if (array != null) {
			this.captions.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					MugCaption caption = new MugCaption(item);
					caption.setParent(this);
					
					captions.add(caption);
				}
			}
		}
		array = obj.optJSONArray("cartitems");
		if (array != null) {
			this.cartItems.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null) {
					MDCartItem photo = new MDCartItem(item);
					cartItems.add(photo);
				}
			}
		}
		JSONObject quantitiesObj = obj.optJSONObject("quantities");
		if (quantitiesObj != null) {
			quantities.clear();
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = quantitiesObj.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// A value that is not a number is read as 0 by optInt.
				int value = quantitiesObj.optInt(key);
				quantities.put(key, value);
			}
		}
	}

	/**
	 * Writes the keys load reads back: "template", "color", "photos", "texts", "cartitems" and
	 * "quantities". Any exception is printed and the partly filled object is still returned.
	 * Putting a null value with org.json removes the key, so a null template id is simply absent
	 * and load restores it as null.
	 */
	public JSONObject exportJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("template", this.templateId);
			obj.put("color", this.color);
			
			JSONArray array = new JSONArray();
			for (MugPhoto p : photos) {
				array.put(p.exportJSONObject());
			}
			obj.put("photos", array);
			array = new JSONArray();
			for (MugCaption c : captions) {
				array.put(c.exportJSONObject());
			}
			obj.put("texts", array);
			
			array = new JSONArray();
			for (MDCartItem item : cartItems) {
				// Cart items use their own export form, which load reads back through the
				// MDCartItem(JSONObject) constructor.
				JSONObject cartItemObj = item.exportPCUItemJSONObject();
				array.put(cartItemObj);
			}
			obj.put("cartitems", array);
			
			JSONObject quantitiesObj = new JSONObject();
			if (quantities != null) {
				Iterator<Map.Entry<String, Integer>> iter = quantities.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Integer> pairs = iter.next();
					quantitiesObj.put(pairs.getKey(), pairs.getValue());
				}
				obj.put("quantities", quantitiesObj);
			}
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Starts from StorageUtils.copy with this class's CREATOR, then rebuilds each field from this
	 * item. Photos and captions get their own copies with the new item as parent, while cart items
	 * are the same MDCartItem objects as in the original.
	 */
	public MugItem copy() {
		MugItem copy = StorageUtils.copy(this, MugItem.CREATOR);
		copy.setTemplateId(templateId);

		copy.getPhotos().clear();
		ArrayList<MugPhoto> photos = this.getPhotos();
		if (photos != null) {
			// addPhoto keeps only one photo, so every photo is added to the list directly.
			for (int i = 0; i < photos.size(); i++) {
				MugPhoto newPhoto = photos.get(i).copy();
				copy.photos.add(newPhoto);
				newPhoto.setParent(copy);
			}
		}
		
		// Captions go through addCaption, which also sets their parent to the copy and calls save.
		copy.getTexts().clear();
		ArrayList<MugCaption> captions = this.getTexts();
		if (captions != null) {
			for (int i = 0; i < captions.size(); i++) {
				copy.addCaption(captions.get(i).copy());
			}
		}
		
		copy.getCartItems().clear();
		ArrayList<MDCartItem> cartItems = this.getCartItems();
		if (cartItems != null) {
			for (int i = 0; i < cartItems.size(); i++) {
				copy.cartItems.add(cartItems.get(i));
			}
		}
		
		copy.setColor(getColor());
		// setQuantities copies the entries into the copy's own map unless both already are the
		// same map.
		copy.setQuantities(getQuantities());
		
		return copy;
	}
	
	/**
	 * Overwrites this item's state with that of c: photos and captions are copied through their
	 * copy methods, while cart items are added as the same objects c holds.
	 */
	public void copyValue(MugItem c) {
		setTemplateId(c.getTemplateId());
		setColor(c.getColor());
		setQuantities(c.getQuantities());
		
		photos.clear();
		ArrayList<MugPhoto> photos = c.getPhotos();
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				MugPhoto newPhoto = photos.get(i).copy();
				this.photos.add(newPhoto);
			}
		}
		captions.clear();
		ArrayList<MugCaption> captions = c.getTexts();
		if (captions != null) {
			for (int i = 0; i < captions.size(); i++) {
				MugCaption newCaption = captions.get(i).copy();
				this.captions.add(newCaption);
			}
		}
		cartItems.clear();
		ArrayList<MDCartItem> cartItems = c.getCartItems();
		if (cartItems != null) {
			for (int i = 0; i < cartItems.size(); i++) {
				MDCartItem newCartItem = cartItems.get(i);
				this.cartItems.add(newCartItem);
			}
		}
	}

	/**
	 * Looked up fresh on each call; null when templateId matches no template.
	 */
	public LayoutTemplate getLayoutTemplate() {
		return PreferenceManager.getInstance().getMugTemplate(templateId);
	}

	 String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public ArrayList<MugPhoto> getPhotos() {
		return photos;
	}
	public ArrayList<MugCaption> getTexts() {
		return captions;
	}
	
	/**
	 * Returns the first caption whose slot name matches. TextUtils.equals treats two nulls as
	 * equal, so a null name matches a caption with a null slot name.
	 */
	public MugCaption getCaption(String slotName) {
		if (captions == null || captions.isEmpty()) {
			return null;
		}
		
		for (MugCaption mugCaption : captions) {
			if (TextUtils.equals(slotName, mugCaption.getSlotName())) {
				return mugCaption;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first photo, or null when there is none; addPhoto keeps the list at a single
	 * photo.
	 */
	public MugPhoto getDefaultPhoto() {
		if (photos != null && photos.size() > 0) { 
			return photos.get(0);
		}
		return null;
	}
	
	public MugCaption getDefaultCaption() {
		if (captions != null && captions.size() > 0) { 
			return captions.get(0);
		}
		return null;
	}
	
	/**
	 * Returns 0 for an empty key or a key with no entry; for {white=2}, getQuantity("white") gives
	 * 2 and getQuantity("black") gives 0.
	 */
	public int getQuantity(String color) {
		if (!TextUtils.isEmpty(color) && quantities != null && quantities.containsKey(color)) {
			return quantities.get(color);
		}	
		return 0;
	}
	
	/**
	 * Empty keys are ignored; an existing count for the key is overwritten, not added to.
	 */
	public void setQuantity(String color, int quantity) {
		if (!TextUtils.isEmpty(color) && quantities != null) {
			quantities.put(color, quantity);
		}
	}
	
	/**
	 * Returns the live map, so changes made by a caller change this item.
	 */
	public HashMap<String, Integer> getQuantities() {
		return quantities;
	}
	
	/**
	 * Copies entries from the given map into this item's map. The identity check matters: with the
	 * same map, clearing first would empty the source before anything was copied.
	 */
	public void setQuantities(HashMap<String, Integer> quantities) {
		if (quantities != null && quantities != this.quantities) {
			this.quantities.clear();
			Iterator<?> iter = quantities.entrySet().iterator();
		    while (iter.hasNext()) {
		        Map.Entry<?, ?> pairs = (Map.Entry<?, ?>)iter.next();
		        this.quantities.put((String) pairs.getKey(), (Integer) pairs.getValue());
		    }
		}
	}
	
	/**
	 * Has a side effect: when the template is known and the stored colour matches no option's
	 * colorId (case ignored), the colour is reset to the template default before returning. For
	 * example, a stored "Red" against options "white" and "black" becomes the default. With no
	 * template, the stored value is returned unchanged.
	 */
	public String getColor() {
		LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
		if (template != null) {
			ArrayList<MugColorOption> colors = template.getColorOptions();
			boolean rightColor = false;
			if (colors != null) {
				for (MugColorOption mugColorOption : colors) {
					if (mugColorOption.colorId.equalsIgnoreCase(color)) {
						rightColor = true;
						break;
					}
				}
			}
			if (!rightColor) setColor(template.getColorDefault());
		}
		
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}

	public ArrayList<MDCartItem> getCartItems() {
		return cartItems;
	}
	
	/**
	 * Returns null when the index is at or past the end of the list.
	 */
	public MDCartItem getCartItem(int index) {
		if (cartItems != null && cartItems.size() > index) {
			return cartItems.get(index);
		}
		return null;
	}
	
	/**
	 * Replaces the whole list, so at most one cart item is kept by this method.
	 */
	public void addCartItem(MDCartItem cartItem) {
		cartItems.clear();
		cartItems.add(cartItem);
	}
	
	/**
	 * Replaces any existing photo, keeping a single photo, and makes this item its parent.
	 */
	public void addPhoto(MugPhoto photo) {
		photos.clear();
		photos.add(photo);
		photo.setParent(this);
		save();
	}
	
	/**
	 * Appends without checking for a caption with the same slot name, so getCaption finds only the
	 * first of any duplicates.
	 */
	public void addCaption(MugCaption caption) {
		captions.add(caption);
		caption.setParent(this);
		save();
	}
	
	/**
	 * Returns false for a template with no caption slots, and also false when there are no
	 * captions.
	 */
	public boolean isDefaultCaption() {	
		// When the template is unknown the slot check is skipped; otherwise the result depends
		// only on whether the first caption has been edited.
		LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
		if (template != null && template.getCaptionSlots().size() <= 0) {
			return false;
		}
	
		MugCaption defaultCaption = this.getDefaultCaption();
		if (defaultCaption == null || defaultCaption.isLocalEdited()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true when no caption is locally edited, and false when the list is empty.
	 */
	public boolean isAllDefaultCaption() {	
		// When the template is unknown the slot check is skipped and only the captions decide.
		LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
		if (template != null && template.getCaptionSlots().size() <= 0) {
			return false;
		}
		
		ArrayList<MugCaption> captions = this.getTexts();
		for (MugCaption caption : captions) {
			if (caption.isLocalEdited()) {
				return false;
			}
		}
		return !captions.isEmpty();
	}
	
	/**
	 * Passes the name to the template; returns null when the template is unknown.
	 */
	public String getColorOption_MaskLayer(String name) {
		LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
		if (template != null) {
			return template.getColorOption_MaskLayer(name);
		}
		
		return null;
	}
	
	public String getColorOption_Thumbnail(String name) {
		LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
		if (template != null) {
			return template.getColorOption_Thumbnail(name);
		}
		
		return null;
	}
	
	/**
	 * Returns Color.BLACK when the template is unknown.
	 */
	public int getColorOption_FontColor(String name) {
		LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
		if (template != null) {
			return template.getColorOption_FontColor(name);
		}
		
		return Color.BLACK;
	}
	
	/**
	 * Same fallback as above, but the template also receives colorFor.
	 */
	public int getColorOptionFontColor(String colorFor, String name) {
		LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
		if (template != null) {
			return template.getColorOptionFontColor(colorFor, name);
		}
		
		return Color.BLACK;
	}
}

/*
 * Builds one rubber-stamp layout from a server JSON object. The constructor hands the object to
 * parseTemplate, which reads the template-level identifiers and the print and web sizes. It then
 * passes the same object to parseSlots for image URLs, the photo area, the text area, the editable
 * caption fields and the variant id. Each image URL found is handed to ImageCacheManager for
 * download and recorded in a map keyed by the template id. Exceptions are caught and printed, so a
 * malformed object yields a partly filled template rather than a failed construction.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.layout;

import android.graphics.Color;

import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDFieldsCaptionItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StampTemplate extends MDBaseHolidayTemplate {

	/**
	 * Set only when the JSON carries a non-empty photo object; otherwise it stays null.
	 */
	protected PhotoSlot photoSlot;
	protected TextSpec textSpec;
	/**
	 * Both maps are keyed by layoutTemplateID and filled from image_src and front_src;
	 * getHolidayCardTemplatePhotoURL reads photoUrls with that same key.
	 */
	protected HashMap<String, String> photoUrls = new HashMap<String, String>();
	protected HashMap<String, String> frontUrls = new HashMap<String, String>();
	protected String stampType;
	protected String variantId;
	protected int printWidth;
	protected int printHeight;
	protected int webHeight = 0;
	protected int webWidth = 0;
	/**
	 * JSON key names read by the parser; the public ones can also be referenced from other
	 * classes.
	 */
	private static String frontSrcKey			= "front_src";
	private static String photoKey 				= "photo";
	private static String textKey 				= "text";
	private static String categoryIdKey 		= "category_id";
	private static String dieCutsKey 			= "die_cuts";
	private static String fieldsCaptionKey 		= "fields_caption";
	private static String dieCutIdKey		 	= "die_cut_id";
	private static String orientationKey 		= "orientation";
	private static String overlayKey 			= "overlay";
	private static String webIconKey 			= "web_icon";
	private static String productNameKey 		= "product_name";
	private static String captionKey 			= "caption";
	private static String printHKey 			= "print_h";
	private static String printWKey 			= "print_w";
	private static String webHKey		 		= "web_h";
	private static String webWKey 				= "web_w";
	private static String optionIdKey 			= "option_id";
	private static String multilineKey 			= "multiline";
	private static String colorKey 				= "color";
	private static String sizeKey 				= "size";
	private static String mustEditKey			= "must_edit";
	public static String xKey 					= "x";
	public static String yKey 					= "y";
	public static String wKey 					= "w";
	public static String hKey 					= "h";
	public static String txtKey 				= "txt";
	public static String panXKey 				= "pan_x";
	public static String panYKey 				= "pan_y";
	public static String idKey 					= "id";
	public static String designsKey 			= "designs";
	private static String imageSrcKey 			= "image_src";
	public static String fontKey 				= "font";
	public static String alignKey 				= "align";
	public static String kerningKey				= "kerning";
	public static String leadingKey 			= "leading";
	private JSONObject templateJson = null;
	/**
	 * parseSlots appends to this list and nothing here clears it; getFieldsList hands out this
	 * same list object.
	 */
	private ArrayList<MDFieldsCaptionItem> fieldsList = new ArrayList<MDFieldsCaptionItem>();
	
	public StampTemplate(JSONObject data) {
		parseTemplate(data);
	}
	
	public PhotoSlot getHolidayCardTemplatePhotoSlot(){
		return photoSlot;
	}
	
	/**
	 * Returns null when no image_src was parsed for the current layoutTemplateID.
	 */
	public String getHolidayCardTemplatePhotoURL() {
		if (!photoUrls.containsKey(layoutTemplateID)) {
			return null;
		}

		return photoUrls.get(layoutTemplateID);
	}
	
	public String getVariantId() {
		return  variantId;
	}
	
	public ArrayList<MDFieldsCaptionItem> getFieldsList(){
		return this.fieldsList;
	}

	/**
	 * layoutTemplateID, categoryID, productName, templateCaption and optionID are not declared in
	 * this class, so they come from MDBaseHolidayTemplate. The first four are set only when their
	 * key is present; optionID becomes an empty string when absent.
	 */
	private void parseTemplate(JSONObject data){
		try {
			photoUrls.clear();
			templateJson = data;
			if (data.opt(idKey) != null) {
				layoutTemplateID = data.getString(idKey);
			}
			if (data.opt(categoryIdKey) != null) {
				categoryID = data.getString(categoryIdKey);
			}
			if (data.opt(productNameKey) != null) {
				productName = data.getString(productNameKey);
			}
			if (data.opt(captionKey) != null) {
				templateCaption = data.getString(captionKey);
			}
			
			printWidth = data.optInt(printWKey);
			printHeight = data.optInt(printHKey);
			webHeight = data.optInt(webHKey);
			webWidth = data.optInt(webWKey);
			optionID = data.optString(optionIdKey);
			parseSlots(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Any exception, such as a caption entry missing a key or an absent variant_id, jumps to the
	 * final catch and skips every later step. For example, a bad third caption leaves two items in
	 * fieldsList and variantId null.
	 */
	private void parseSlots(JSONObject slotObject) {
		try {
			if (slotObject.opt(idKey) != null) {
				layoutTemplateID = slotObject.getString(idKey);
			}

			if (slotObject.opt(imageSrcKey) != null) {
				String url = slotObject.getString(imageSrcKey);
				ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(url);
				photoUrls.put(layoutTemplateID, url);
			}
			
			if (slotObject.opt(frontSrcKey) != null) {
				String urlFront = slotObject.getString(frontSrcKey);
				ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(urlFront);
				frontUrls.put(layoutTemplateID, urlFront);
			}
			
			if (slotObject.opt(dieCutIdKey) != null) {
				String diecutString = slotObject.getString(dieCutIdKey);
				diecutID = diecutString;
			}

			JSONObject photo = slotObject.optJSONObject(photoKey);
			// An empty photo object counts as missing; coordinates absent from a non-empty one
			// keep PhotoSlot's own defaults.
			if (photo != null && photo.length() > 0) {
				PhotoSlot photoSlot = new PhotoSlot();
				if (photo.opt(xKey) != null) {
					photoSlot.x = (float) photo.getDouble(xKey);
				}
				if (photo.opt(yKey) != null) {
					photoSlot.y =  (float) photo.getDouble(yKey);
				}
				if (photo.opt(wKey) != null) {
					photoSlot.width = (float) photo.getDouble(wKey);
				}
				if (photo.opt(hKey) != null) {
					photoSlot.height = (float) photo.getDouble(hKey);
				}
				if (photo.opt(panXKey) != null) {
					photoSlot.panX =  (float) photo.getDouble(panXKey);
				}
				if (photo.opt(panYKey) != null) {
					photoSlot.panY = (float) photo.getDouble(panYKey);
				}
				
				this.photoSlot = photoSlot;
			}

			JSONObject text = slotObject.optJSONObject(textKey);
			if (text != null) {
				TextSpec textSpec = new TextSpec();
				if (text.opt(xKey) != null) {
					textSpec.x = (float) text.getDouble(xKey);
				}

				if (text.opt(yKey) != null) {
					textSpec.y = (float) text.getDouble(yKey);
				}

				if (text.opt(wKey) != null) {
					textSpec.width = (float) text.getDouble(wKey);
				}

				if (text.opt(hKey) != null) {
					textSpec.height = (float) text.getDouble(hKey);
				}

				if (text.opt(txtKey) != null) {
					textSpec.text = text.getString(txtKey);
				}
				
				// optString and optInt give an empty string or 0 for a missing key, so these lines
				// and size below replace TextSpec defaults such as align LEFT or size 12. By
				// contrast, x, y, w, h and txt keep their defaults when absent.
				textSpec.font = text.optString(fontKey);
				textSpec.align = text.optString(alignKey);
				textSpec.kerning = text.optString(kerningKey);
				textSpec.leading = text.optString(leadingKey);
				textSpec.multiline = text.optBoolean(multilineKey);
				
				// A missing must_edit counts as 1, so mustEdit is true by default; any other
				// number, such as 0, gives false.
				textSpec.mustEdit = (text.optInt(mustEditKey, 1) == 1);
				
				try {
					// The hex value arrives without a leading #, e.g. ff0000 becomes #ff0000. A
					// missing or unparsable color makes parseColor throw, which is ignored here,
					// so the default opaque white is kept.
					textSpec.color = Color.parseColor("#" + text.optString(colorKey));
				} catch (Exception ex) {
					
				}
				textSpec.size = text.optInt(sizeKey);
				textSpec.sourceJson = text;
				this.textSpec = textSpec;
			}
			
			JSONArray captionsArray = slotObject.optJSONArray(fieldsCaptionKey);
			if(captionsArray != null){
				int count = captionsArray.length();
				for(int i=0;i<count;i++){
					JSONObject captionJsonObject = captionsArray.optJSONObject(i);
					if(captionJsonObject != null){
						// Every key read below is required: getInt and getString throw when one is
						// missing, ending parseSlots through the outer catch.
						MDFieldsCaptionItem item = new MDFieldsCaptionItem();
						item.setId(captionJsonObject.getInt("id"));
						item.setCaption(String.valueOf(captionJsonObject.getString("caption")));
						item.setDesign_id(captionJsonObject.getInt("design_id"));
						item.setHint_text(String.valueOf(captionJsonObject.getString("hint_text")));
						item.setGroup_id(captionJsonObject.getInt("group_id"));
						item.setMax_char_count(captionJsonObject.getInt("max_char_count"));
						item.setSort(captionJsonObject.getInt("sort"));
						item.setSort_order(captionJsonObject.getInt("sort_order"));
						fieldsList.add(item);
					}
				}
			}
			
			this.stampType = "rubberStamps";
			// getString throws when variant_id is absent, which leaves variantId null; stampType
			// has already been set by then.
			this.variantId = slotObject.getString("variant_id");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

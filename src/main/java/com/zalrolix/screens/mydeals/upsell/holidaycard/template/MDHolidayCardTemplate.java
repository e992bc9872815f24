/*
 * Builds a holiday card template from one layout JSON object. The constructor keeps that object
 * and reads the template id, category, product name, caption, option id and the print and web
 * sizes. It then calls _parseHelper, which reads the back and front image URLs, the default
 * die-cut id, the photo slot, the caption slot and the die-cut list. Each image URL is handed to
 * the image cache for download and stored in a map keyed by the template id, and the URL getters
 * look it up by the current layoutTemplateID. Both parse methods swallow every exception, so
 * parsing stops at the first failing key and later fields keep their defaults.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import android.graphics.Color;

import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHolidayCardTemplate extends MDBaseHolidayTemplate{
	
	//layout template
	private static String SCATEGORYID = "category_id";
	private static String SPRODUCTNAME = "product_name";
	private static String SCAPTION = "caption";
	private static String SIMAGESRC = "image_src";
	private static String FIMAGESRC = "front_src";
	private static String OPTIONID = "option_id";
	private static String PRINTW = "print_w";
	private static String PRINTH = "print_h";
	private static String WEBW = "web_w";
	private static String WEBH = "web_h";
	
		//photo slot
		private static String SPHOTO = "photo";
		/**
		 * These public keys are shared: "id" names the template at top level, and x, y, w and h
		 * are read from both the photo object and the text object.
		 */
		public static String LTID = "id";
		public static String LTX = "x";
		public static String LTY = "y";
		public static String LTW = "w";
		public static String LTH = "h";
		public static String PANX = "pan_x";
		public static String PANY = "pan_y";
		
		//text slot
		private static String STEXT = "text";
		/**
		 * Key of the caption slot's default text.
		 */
		public static String DEFAULTCAPTION = "txt";
		public static String LTFONT = "font";
		public static String LTALIGN = "align";
		public static String LTKERNING = "kerning";
		public static String LTLEADING = "leading";
		private static String MULTILINE = "multiline";
		private static String COLOR = "color";
		private static String SIZE = "size";
		private static String MUSTEDIT = "must_edit";
		
		
		public static String SDESIGNS = "designs";
		private static String SDIECUTS = "die_cuts";
		private static String SDIECUTID = "die_cut_id";
		
		
		//die cut 
		private static String SOVERLAY = "overlay";
		private static String STHUMB = "web_icon";
		private static String SORIENTATION = "orientation";
		
		/**
		 * Image URLs keyed by template id; parseLayoutTemplateJson clears this map but not the
		 * front-image map.
		 */
		protected HashMap<String,String> templatephotouriMap = new HashMap<String, String>();
		protected HashMap<String,String> templatephotoFronturiMap = new HashMap<String, String>();
		//slots
	protected MDHolidayCardPhotoSlot photoSlot; //photo slots
	protected MDHolidayCardCaptionSlot captionSlot; 
	protected int printW;
	protected int printH;
	/**
	 * Both stay 0 when web_w or web_h is absent, since optInt falls back to 0.
	 */
	protected int webH=0,webW=0;
	
	/**
	 * Original JSON layout object
	 */
	private JSONObject original_layout=null;
	
	/**
	 * With a null argument, the first opt call throws and is swallowed, so the template stays
	 * empty and toJSONString returns null.
	 */
	public MDHolidayCardTemplate(JSONObject data) {
		super();
		parseLayoutTemplateJson(data);
	}


	public MDHolidayCardPhotoSlot getHolidayCardTemplatePhotoSlot(){
		return photoSlot; 
	}
	
	public MDHolidayCardCaptionSlot getHolidayCardTemplateCaptionSlot(){
		return captionSlot;
	}
	
	/**
	 * Uses whatever layoutTemplateID holds now, so changing the id after parsing makes this return
	 * null.
	 */
	public String getHolidayCardTemplatePhotoURL(){
		if(!templatephotouriMap.containsKey(layoutTemplateID))
			return null;
		return templatephotouriMap.get(layoutTemplateID);
	}
	
	public String getHolidaCardTemplateFrontPhotoURL(){
		if(!templatephotoFronturiMap.containsKey(layoutTemplateID))
			return null;
		return templatephotoFronturiMap.get(layoutTemplateID);
	}
	@Override
	public String getCategoryID()
	{
		return categoryID;
	}
	public String getDefaultDiecutID(){
		return diecutID;
	}
	public int getWebH(){
		return webH;
	}
	public int getWebW(){
		return webW;
	}
	/**
	 * Writes the stored layout object, which is null if the constructor was given null.
	 */
	public void toJSONFile(String fileName)
	{
		JsonFileReader.saveJSONToFile(fileName, original_layout);
	}
	
	public String toJSONString()
	{
		if(original_layout == null) return null;
		return original_layout.toString();
	}
	
	/**
	 * Die cuts are appended in the same order as the die_cuts array; getDiecuts hands out this
	 * list itself.
	 */
	private ArrayList<MDHolidayCardDieCut> diecuts = new ArrayList<MDHolidayCardDieCut>(); 
	
	public  ArrayList<MDHolidayCardDieCut>  getDiecuts(){
		return diecuts;
	}
	/**
	 * Linear search where the first match wins, so duplicate ids return the earliest die cut;
	 * returns null when no die cut matches.
	 */
	public MDHolidayCardDieCut getDiecut(String diecutID){
		for(MDHolidayCardDieCut dc:diecuts){
			if(dc.diecutID.equals(diecutID)){
				return dc;
			}
		}
		return null;
	}
	
	public JSONObject toJSON()
	{
		return original_layout;
	}
	
	private void parseLayoutTemplateJson(JSONObject obj)
	{
		try {
			templatephotouriMap.clear();	 
			original_layout=obj;
			if(obj.opt(LTID)!=null)
				layoutTemplateID = obj.getString(LTID);
			if(obj.opt(SCATEGORYID)!=null)
				categoryID = obj.getString(SCATEGORYID);
			
			if(obj.opt(SPRODUCTNAME)!=null)
				productName = obj.getString(SPRODUCTNAME);
			if(obj.opt(SCAPTION)!=null)
				templateCaption = obj.getString(SCAPTION);
			// optInt yields 0 for a missing or non-numeric value.
			printW = obj.optInt(PRINTW);
			printH = obj.optInt(PRINTH);
			webH = obj.optInt(WEBH);
			webW = obj.optInt(WEBW);
			optionID = obj.optString(OPTIONID);
			_parseHelper(obj);
			
			
		} catch (Exception e) {
		}
	}
	
	private void _parseHelper(JSONObject obj)
	{
		try {
			
			// The id is read again here so the image maps below are keyed by this object's id; if
			// "id" is absent, the earlier value of layoutTemplateID is used.
			if(obj.opt(LTID)!=null)
				layoutTemplateID = obj.getString(LTID);
			if(obj.opt(SIMAGESRC)!=null)
			{	
		
				String url = obj.getString(SIMAGESRC);
				// Download starts at parse time for every image_src and front_src present.
				ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(url);
				templatephotouriMap.put(layoutTemplateID, url);	
			}
			
			if(obj.opt(FIMAGESRC)!=null)
			{
		
				String url = obj.getString(FIMAGESRC);
				ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(url);
				templatephotoFronturiMap.put(layoutTemplateID, url);
			}
			
		
			if(obj.opt(SDIECUTID)!=null)
				this.diecutID = obj.getString(SDIECUTID);
		
			// optJSONObject returns null when "photo" is missing or not an object; a null or empty
			// object leaves photoSlot unchanged.
			JSONObject photoslot  = obj.optJSONObject(SPHOTO);
		
			if(photoslot!=null && photoslot.length()>0)
			{
				MDHolidayCardPhotoSlot newslot = new MDHolidayCardPhotoSlot();;
				if(photoslot.opt(LTX)!=null)
					newslot.xslot = (float)photoslot.getDouble(LTX);
				
				if(photoslot.opt(LTY)!=null)
					newslot.yslot = (float)photoslot.getDouble(LTY);
				
				if(photoslot.opt(LTW)!=null)
					newslot.wslot = (float)photoslot.getDouble(LTW);
				
				if(photoslot.opt(LTH)!=null)
					newslot.hslot = (float)photoslot.getDouble(LTH);
				
				// The pan_x and pan_y values are stored in paint_x and paint_y.
				if(photoslot.opt(PANX)!=null)
					newslot.paint_x = (float)photoslot.getDouble(PANX);
				
				if(photoslot.opt(PANY)!=null)
					newslot.paint_y = (float)photoslot.getDouble(PANY);
				this.photoSlot  =  newslot;
			}
			
			// getJSONObject throws when "text" is absent or not an object; the outer catch then
			// skips the caption slot and every die cut.
			JSONObject textslot  = obj.getJSONObject(STEXT);
			
			if(textslot!=null)
			{
				MDHolidayCardCaptionSlot newtextslot = new MDHolidayCardCaptionSlot();;
				if(textslot.opt(LTX)!=null)
					newtextslot.xslot = (float)textslot.getDouble(LTX);
				
				if(textslot.opt(LTY)!=null)
					newtextslot.yslot = (float)textslot.getDouble(LTY);
				
				if(textslot.opt(LTW)!=null)
					newtextslot.wslot = (float)textslot.getDouble(LTW);
				
				if(textslot.opt(LTH)!=null)
					newtextslot.hslot = (float)textslot.getDouble(LTH);
				
				if(textslot.opt(DEFAULTCAPTION)!=null)
					newtextslot.caption = textslot.getString(DEFAULTCAPTION);
				
				// optString gives "" when font is missing, so fontName is set to empty. In
				// contrast, align, kerning and leading below keep the slot's own defaults.
				newtextslot.fontName = textslot.optString(LTFONT);
				
				newtextslot.align = textslot.optString(LTALIGN, newtextslot.align);
				
				newtextslot.kerning = textslot.optString(LTKERNING, newtextslot.kerning);
				
				newtextslot.leading = textslot.optString(LTLEADING, newtextslot.leading);
				
				newtextslot.isMultiLine = textslot.optBoolean(MULTILINE);
				
				// A missing must_edit counts as 1, so it gives true; any other number, such as 0
				// or 2, gives false.
				newtextslot.mustEdit = textslot.optInt(MUSTEDIT ,1)==1;
				
				// The stored hex string is prefixed with "#", so "FF0000" becomes "#FF0000". If
				// the color is missing or malformed, this inner catch keeps the slot's default
				// color and parsing continues.
				try {
					newtextslot.color = Color.parseColor("#"+textslot.optString(COLOR));
				} catch (Exception e2) {}
				
				newtextslot.size = textslot.optInt(SIZE, newtextslot.size);
				
				// Keeps the raw text object so callers can read options that have no field of
				// their own.
				newtextslot.optionsObject = textslot;
				
				captionSlot  = newtextslot;
				
				
			}
			
			// getJSONArray throws when die_cuts is absent, which ends parsing with no die cuts
			// added.
			JSONArray mdiecuts  = obj.getJSONArray(SDIECUTS);
			
			if(mdiecuts!=null)
				for(int i=0;i<mdiecuts.length();i++)
				{
					
					// A non-object element throws here and stops the loop; die cuts added before
					// that element are kept.
					JSONObject ncut = mdiecuts.getJSONObject(i);
					if(ncut!=null)
					{
						MDHolidayCardDieCut newdiecut = new MDHolidayCardDieCut();;
						if(ncut.opt(SDIECUTID)!=null)
							newdiecut.diecutID = ncut.getString(SDIECUTID);
						
						if(ncut.opt(SORIENTATION)!=null)
							newdiecut.orientation = ncut.getString(SORIENTATION);
						
						if(ncut.opt(SOVERLAY)!=null)
							newdiecut.diecutURL = ncut.getString(SOVERLAY);
						
						if(ncut.opt(STHUMB)!=null)
							newdiecut.webicon = ncut.getString(STHUMB);
						
						diecuts.add(newdiecut);
					}
				}
					
		
			
		} catch (Exception e) {
		}
		
	
	}	
}

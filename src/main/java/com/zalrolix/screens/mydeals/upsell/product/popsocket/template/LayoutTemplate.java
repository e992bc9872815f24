/*
 * Parses one pop socket layout template from JSON into its size, mask, thumbnail URL, size label,
 * sort index, photo slots and z-order list, and keeps the source object. The constructor runs the
 * parse at once, and TemplateManager then assigns the template id from the JSON key. Photo slots
 * hold fractional positions and optional margins, and getPhotoSlot looks them up by name.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTemplate
{
	protected static final String TAG = LayoutTemplate.class.getSimpleName();
	protected static String KEY_WIDTH = "width";
	protected static String KEY_HEIGHT = "height";
	protected static String KEY_MASK_LAYER = "mask_layer";
	protected static String KEY_PHOTO_SLOT = "photo_slot";
	protected static String KEY_GROUP_IDENTIFIER = "group_identifier";

	public static String KEY_NAME = "name";
	public static String KEY_X = "x";
	public static String KEY_Y = "y";
	public static String KEY_W = "w";
	public static String KEY_H = "h";
	public static String KEY_THUMBNAIL = "thumbnail";
	public static String KEY_Z_ORDER = "z_order";
	public static String KEY_SIZE = "size";
	public static String KEY_SORT_INDEX = "sort_index";

	protected int width;
	protected int height;
	protected String maskLayer;
	protected String templateId;
	protected String sampleUrl;
	protected String size;
	protected ArrayList<PopSocketPhotoSlot> photoSlots = new ArrayList<PopSocketPhotoSlot>();
	protected ArrayList<Object> extras = new ArrayList<Object>();

	protected ArrayList<String> zOrder = new ArrayList<String>();
	/**
	 * This default holds only until parsing: optInt overwrites it with 0 when sort_index is
	 * absent.
	 */
	protected int sortIndex = 999;

	protected JSONObject templateJson = null;

	public LayoutTemplate(JSONObject layoutTemplate)
	{
		parseLayoutTemplateJson(layoutTemplate);
	}

	public String getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(String templateId)
	{
		this.templateId = templateId;
	}

	public String getMaskLayer()
	{
		return maskLayer;
	}

	public String getSampleUrl()
	{
		return sampleUrl;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public ArrayList<PopSocketPhotoSlot> getPhotoSlots()
	{
		return photoSlots;
	}

	public PopSocketPhotoSlot getPhotoSlot(String name)
	{
		if (photoSlots == null && photoSlots.isEmpty())
		{
			return null;
		}
		for (PopSocketPhotoSlot slot : photoSlots)
		{
			// Slot names are compared case-insensitively, and the first match wins.
			if (slot.name.equalsIgnoreCase(name))
			{
				return slot;
			}
		}
		return null;
	}

	protected void parseLayoutTemplateJson(JSONObject templateJson)
	{
		try
		{
			this.templateJson = templateJson;
			// width and height are required. A missing or non-numeric value throws, the catch
			// below swallows the exception, and every field after this point keeps its prior
			// value.
			width = templateJson.getInt(KEY_WIDTH);
			height = templateJson.getInt(KEY_HEIGHT);
			maskLayer = templateJson.optString(KEY_MASK_LAYER);
			sampleUrl = templateJson.optString(KEY_THUMBNAIL);
			size = templateJson.optString(KEY_SIZE);
			sortIndex = templateJson.optInt(KEY_SORT_INDEX);

			photoSlots.clear();
			// parse photoslot
			JSONArray slots = templateJson.optJSONArray(KEY_PHOTO_SLOT);
			if (null != slots)
			{
				for (int i = 0; i < slots.length(); i++)
				{
					JSONObject photoSlot = slots.optJSONObject(i);
					if (null == photoSlot)
					{
						continue;
					}
					PopSocketPhotoSlot slot = new PopSocketPhotoSlot();
					slot.name = photoSlot.optString(KEY_NAME);
					// optDouble yields NaN for an absent key, so a slot missing x, y, w or h
					// carries NaN ratios.
					slot.xRatio = (float) photoSlot.optDouble(KEY_X);
					slot.yRatio = (float) photoSlot.optDouble(KEY_Y);
					slot.widthRatio = (float) photoSlot.optDouble(KEY_W);
					slot.heightRatio = (float) photoSlot.optDouble(KEY_H);

					JSONArray margins_json = photoSlot.optJSONArray("margins");
					if (margins_json != null)
					{
						// At most eight margins are kept, and shorter arrays leave zeros, so [4,
						// 6] becomes [4, 6, 0, 0, 0, 0, 0, 0]. A non-integer entry throws and
						// stops the rest of the parse.
						int[] margins = new int[8];
						for (int pi = 0; pi < margins_json.length(); pi++)
						{
							if (pi >= 8)
								break;
							margins[pi] = margins_json.getInt(pi);
						}
						slot.margins = margins;
					}

					photoSlots.add(slot);
				}
			}
			zOrder.clear();
			// parse z order
			JSONArray zorderArray = templateJson.optJSONArray(KEY_Z_ORDER);
			if (null != zorderArray)
			{
				for (int j = 0; j < zorderArray.length(); j++)
				{
					// Ids are kept in the order the JSON array gives them.
					String zOrderId = zorderArray.optString(j);
					zOrder.add(zOrderId);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure leaves a partly filled template instead of propagating to the caller.
			ex.printStackTrace();
		}
	}

	public boolean isFullBleedTemplate()
	{
		return false;
	}
}

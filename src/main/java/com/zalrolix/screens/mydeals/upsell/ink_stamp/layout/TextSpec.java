/*
 * Carries a stamp text area's position, size, content and styling as parsed from a template, with
 * the raw JSON kept in sourceJson.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.layout;

import java.io.Serializable;

import org.json.JSONObject;

public class TextSpec implements Serializable {
	public float x;
	public float y;
	public float width;
	public float height;
	public String text;
	public String font;
	public String align;
	public String kerning;
	public String leading;
	public boolean multiline;
	public int color;
	public int size;
	public boolean mustEdit;
	public JSONObject sourceJson;
	
	/**
	 * These defaults, such as the opaque white color 0xffffffff, hold only where the parser does
	 * not overwrite them.
	 */
	public TextSpec() {
		x = 0.0f;
		y = 0.0f;
		width = 0;
		height = 0;
		align = "LEFT";
		kerning = "0";
		leading = "0";
		multiline = false;
		color = 0xffffffff;
		size = 12;
		mustEdit = false;
	}
}

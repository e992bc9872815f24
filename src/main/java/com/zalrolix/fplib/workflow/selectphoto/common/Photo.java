/*
 * Holds one photo's metadata and converts it to and from JSON. toJSONObject writes most public
 * fields under their own names, and loadFromJSONObject reads them back with defaults for missing
 * keys. Two keys differ from the field names: isDateTitle for isDateTile and client_ori for
 * tag_orientation. lastmodified, timestampFetched and isNew are not written, so a loaded photo
 * gets timestampFetched from the constructor and zero or false for the other two.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Serializable {

	/**
	 * Fixed so serialized photos stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = -7776827869730168244L;

	public boolean isAlbum() {
		// Photo itself always reports false.
		return false;
	}

	public String id;
	public String name;
	public String guid;
	public Source from;

	public String location;
	public String path; // original image path
	public String pathFallBack;
	public String lowResPath; // low resolution image
	public String thumbPath; // thumbnail path, used to display the photo in photo lists.
	public int height;
	public int width;
	public boolean isSquare;
	public long timestamp;
	public long lastmodified;
	public long timestampFetched;
	public long latestmodifieditemstamp;
	public int orientation;
	/**
	 * -1 means no orientation tag; loadFromJSONObject uses the same default.
	 */
	public int tag_orientation = -1;
	public String checkSum;
	public String size;
	public String comment;
	public int likesCount;
	/**
	 * -1 means no eye position; this is also the default when loading.
	 */
	public double eyeCenterX = -1;
	public double eyeCenterY = -1;
	public String handleTitle;
	
	//Indicate this photo is date tile.
	public boolean isDateTile = false;
	public String dateTitle;

	//New photo, indicate if this photo is a new add photo.
	public boolean isNew;

	public Photo() {
		// Records creation time; this value is not stored in JSON, so a loaded photo gets its load
		// time.
		timestampFetched = System.currentTimeMillis();
	}

	/**
	 * from must be non-null, because getTitle is called on it and the resulting
	 * NullPointerException is not caught. A JSONException is only logged, and the object built so
	 * far is returned.
	 */
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();

		try {
			object.put("id", id);
			object.put("name", name);
			object.put("from", from.getTitle());
			// Android's JSONObject drops a key whose value is null, so a null string loads back as
			// an empty string through optString.
			object.put("path", path);
			object.put("pathFallBack", pathFallBack);
			object.put("lowResPath", lowResPath);
			object.put("thumbPath", thumbPath);
			object.put("height", height);
			object.put("width", width);
			object.put("isSquare", isSquare);
			object.put("timestamp", timestamp);
			object.put("latestmodifieditemstamp", latestmodifieditemstamp);
			object.put("orientation", orientation);
			object.put("checkSum", checkSum);
			object.put("size", size);
			object.put("comment", comment);
			object.put("likesCount", likesCount);
			object.put("location", location);
			object.put("eyeCenterX", eyeCenterX);
			object.put("eyeCenterY", eyeCenterY);
			object.put("isDateTitle", isDateTile);
			object.put("dateTitle", dateTitle);
			object.put("handleTitle", handleTitle);
			object.put("client_ori", tag_orientation);
			// Written only when non-empty; a missing key loads as an empty string.
			if(!TextUtils.isEmpty(guid)) {
				object.put("guid", guid);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Never fails on missing keys: strings become empty, numbers 0 and booleans false, except the
	 * eye centre and client_ori, which default to -1.
	 */
	public static Photo loadFromJSONObject(JSONObject object) {
		Photo p = new Photo();
		p.id = object.optString("id");
		p.name = object.optString("name");
		// Maps the title written by toJSONObject back to a Source.
		p.from = Source.getSource(object.optString("from"));
		p.path = object.optString("path");
		p.pathFallBack = object.optString("pathFallBack");
		p.lowResPath = object.optString("lowResPath");
		p.thumbPath = object.optString("thumbPath");
		p.height = object.optInt("height");
		p.width = object.optInt("width");
		p.isSquare = object.optBoolean("isSquare");
		p.timestamp = object.optLong("timestamp");
		p.latestmodifieditemstamp = object.optLong("latestmodifieditemstamp");
		p.orientation = object.optInt("orientation");
		p.checkSum = object.optString("checkSum");
		p.size = object.optString("size");
		p.comment = object.optString("comment");
		p.likesCount = object.optInt("likesCount");
		p.location = object.optString("location");
		p.eyeCenterX = object.optDouble("eyeCenterX", -1);
		p.eyeCenterY = object.optDouble("eyeCenterY", -1);
		p.isDateTile = object.optBoolean("isDateTitle", false);
		p.dateTitle = object.optString("dateTitle");
		p.handleTitle = object.optString("handleTitle");
		p.tag_orientation = object.optInt("client_ori", -1);
		p.guid = object.optString("guid");
		return p;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}

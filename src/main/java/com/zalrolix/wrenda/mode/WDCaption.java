/*
 * A photo-book caption whose state lives entirely in one JSONObject, with each getter and setter
 * reading or writing a single key, and the owning WDPage held beside it. The constructors seed
 * style from the page type, the slot and values saved in SecurePreferenceManager. Line-break data
 * (break offsets plus the width, height, font size, spacing and line count they were computed for)
 * is produced by refreshSocialCommentsLinebreaks through TextFitter. addWhiteSpaceWithLineBreaks
 * and exportJSONObject use it to put '¤' markers into exported text, and the JSON constructor
 * strips those markers again. Parcelling carries only the JSON string, so the parent page must be
 * restored separately.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WDCaption implements Parcelable{

	/**
	 * Not part of the JSON or the parcel; copy() and the constructors set it, while the Parcel
	 * constructor leaves it null.
	 */
	private WDPage parentPage;
	private JSONObject json;

	/**
	 * Returns the live object, so changes made by the caller alter this caption directly.
	 */
	public JSONObject getJsonRaw() {
		return json;
	}

	public WDPage getParent() {
		return parentPage;
	}
	public void setParent(WDPage parent) {
		this.parentPage = parent;
	}

	public String getSlotName() {
		return json.optString("slot");
	}
	public void setSlotName(String slotName) throws JSONException {
		json.put("slot", slotName);
	}

	public String getContent() {
		return json.optString("str");
	}
	public void setContent(String content) throws JSONException {
		json.put("str", content);
	}

    /**
     * The original text is captured only while the caption is not marked as cut, so a cut caption
     * keeps the text it had before cutting.
     */
    public void setOriginalContent(String content) {
        if (!isTextCut()) {
            try {
                json.put("original_str", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getOriginalContent() {
        return json.optString("original_str");
    }

	public enum FontSize {
		SMALL("s"),
		MEDIUM("m"),
		BIG("l");

		private String value;
		private FontSize(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Matches case-insensitively on the stored code, so "M" or "m" gives MEDIUM; unknown,
		 * empty or null input gives null.
		 */
		public static FontSize fromString(String text) {
			if (text != null) {
				for (FontSize s : FontSize.values()) {
					if (text.equalsIgnoreCase(s.value)) {
						return s;
					}
				}
			}
			return null;
		}
	}
	/**
	 * A missing "size" key reads as an empty string and so yields null, which callers such as
	 * getTextFontPhysicalScale treat as the default scale.
	 */
	public FontSize getSize() {
		return FontSize.fromString(json.optString("size"));
	}
	/**
	 * A null size is ignored and keeps any earlier value, unlike setAlgin, which removes its key
	 * on null.
	 */
	public void setSize(FontSize size) throws JSONException {
		if (size != null) {
			json.put("size", size.getValue());
		}
	}

    /**
     * Parses the comma-separated offsets, e.g. "6,12" gives [6, 12]; entries that fail to parse
     * are skipped, and a missing or empty value gives null rather than an empty list.
     */
    public ArrayList<Integer> getLineBreaks(){
        String linebreaks = json.optString("linebreaks");
        if(!TextUtils.isEmpty(linebreaks)){
            String[] linebreaksStr = linebreaks.split(",");
            if(linebreaksStr != null && linebreaksStr.length > 0){
                ArrayList<Integer> result = new ArrayList<>();
                for (String ss : linebreaksStr) {
                    try {
                        result.add(Integer.parseInt(ss));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                }
                return result;
            }
        }
        return null;
    }
    /**
     * Writes the offsets back as a comma list with no trailing comma; an empty list stores "",
     * which getLineBreaks later reads as null.
     */
    public void setLineBreaks(ArrayList<Integer> lineBreaks){
        try {
            String linebreaksStr = new String();
            for (int i = 0; i < lineBreaks.size(); i++) {
                int breakAt = lineBreaks.get(i);
                linebreaksStr += String.valueOf(breakAt);
                if(i != lineBreaks.size() - 1){
                    linebreaksStr += ",";
                }
            }

            json.put("linebreaks", linebreaksStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With the key absent, optDouble yields NaN, so this and the other float getters return NaN
     * until a value is stored.
     */
    public float getLineBreaks_CaptionLineSpace() {
        return (float)json.optDouble("linebreaks_captionlinespace");
    }
    public void setLineBreaks_CaptionLineSpace(float lineSpace) throws JSONException {
        json.put("linebreaks_captionlinespace", lineSpace);
    }

    public float getLineBreaks_CaptionWidth() {
        return (float)json.optDouble("linebreaks_captionwidth");
    }
    public void setLineBreaks_CaptionWidth(float width) throws JSONException {
        json.put("linebreaks_captionwidth", width);
    }

    public float getLineBreaks_CaptionHeight() {
        return (float)json.optDouble("linebreaks_captionheight");
    }
    public void setLineBreaks_CaptionHeight(float height) throws JSONException {
        json.put("linebreaks_captionheight", height);
    }

    public float getLineBreaks_CaptionFontSize() {
        return (float)json.optDouble("linebreaks_captionfontsize");
    }
    public void setLineBreaks_CaptionFontSize(float fontSize) throws JSONException {
        json.put("linebreaks_captionfontsize", fontSize);
    }

    /**
     * Returns 0 when no count has been stored; exportJSONObject needs a count above 1 before it
     * adds markers.
     */
    public int getLineBreaks_CaptionMaxLineCount() {
        return json.optInt("linebreaks_caption_maxlinecount");
    }
    public void setLineBreaks_CaptionMaxLineCount(int maxLineCount) {
        try {
            json.put("linebreaks_caption_maxlinecount", maxLineCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public float getLineBreaks_CaptionSlotPageRatio() {
        return (float)json.optDouble("linebreaks_caption_slotpageratio");
    }
    public void setLineBreaks_CaptionSlotPageRatio(float slotPageRatio) throws JSONException {
        json.put("linebreaks_caption_slotpageratio", slotPageRatio);
    }

    /**
     * Removes exactly the six line-break keys written by the setters above; json can be null after
     * unparcelling a null string, hence the early return.
     */
    public void clearAllLineBreaksInfos() {
        if (null == json) {
            return;
        }
        if (json.has("linebreaks")) {
            json.remove("linebreaks");
        }
        if (json.has("linebreaks_captionlinespace")) {
            json.remove("linebreaks_captionlinespace");
        }
        if (json.has("linebreaks_captionwidth")) {
            json.remove("linebreaks_captionwidth");
        }
        if (json.has("linebreaks_captionfontsize")) {
            json.remove("linebreaks_captionfontsize");
        }
        if (json.has("linebreaks_caption_maxlinecount")) {
            json.remove("linebreaks_caption_maxlinecount");
        }
        if (json.has("linebreaks_caption_slotpageratio")) {
            json.remove("linebreaks_caption_slotpageratio");
        }
    }

	/**
	 * Resolves the stored export name through FontManager; setFont stores getFont_export_name(),
	 * so a round trip depends on FontManager accepting that name.
	 */
	public FontInfo getFont() {
        String fontName = json.optString("face");
        return FontManager.getInstance().getFont(fontName);
	}
    public FontInfo StringToFont(String face) {
        return FontManager.getInstance().getFont(face);
    }
	public void setFont(FontInfo font) throws JSONException {
		json.put("face", font.getFont_export_name());
	}

	public enum Alignment {
		LEFT("left"),
		CERTER("center"),
		RIGHT("right");

		private String value;
		private Alignment(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static Alignment fromString(String text) {
			if (text != null) {
				for (Alignment s : Alignment.values()) {
					if (text.equalsIgnoreCase(s.value)) {
						return s;
					}
				}
			}
			return null;
		}
	}

	public enum VerticalAlign{
		TOP("top"),
		CENTER("center"),
		BOTTOM("bottom");

		private String value;
		private VerticalAlign(String value){
			this.value = value;
		}

		public String getValue(){
			return value;
		}

		public static VerticalAlign fromString(String text){
			if(null != text){
				for(VerticalAlign s : VerticalAlign.values()){
					if(text.equalsIgnoreCase(s.value)){
						return s;
					}
				}
			}

			return null;
		}
	}

	/**
	 * An unknown or missing "align" value gives null.
	 */
	public Alignment getAlgin() {
		return Alignment.fromString(json.optString("align"));
	}
	public void setAlgin(Alignment algin) throws JSONException {
		if (algin != null) {
			json.put("align", algin.getValue());
		} else {
			json.remove("align");
		}
	}

	/**
	 * Two key spellings exist; "verticalAlign" wins when present, otherwise "verticalAlignment" is
	 * read.
	 */
	public VerticalAlign getVerticalAlign(){
	    if(json.has("verticalAlign")){
			return VerticalAlign.fromString(json.optString("verticalAlign"));
        }else{
            return VerticalAlign.fromString(json.optString("verticalAlignment"));
        }
	}

    /**
     * Writes or removes both spellings together so either reader sees the same value.
     */
    public void setVerticalAlign(VerticalAlign verticalAlign) throws JSONException{
		if(null != verticalAlign){
            json.put("verticalAlign", verticalAlign.getValue());
            json.put("verticalAlignment", verticalAlign.getValue());
		}else{
            json.remove("verticalAlign");
            json.remove("verticalAlignment");
		}
    }

	public String getColor() {
		return json.optString("color");
	}
	public void setColor(String color) throws JSONException {
		json.put("color", color);
	}
    public void setIsLocalEdited(boolean changed) throws JSONException {
        json.put("is_local_edited", changed);
    }
    public boolean isLocalEdited() {
        return json.optBoolean("is_local_edited");
    }
	public void setIsAlignEdited(boolean changed) throws JSONException {
		json.put("is_align_edited", changed);
	}
    public void setIsTextCut(boolean changed) throws JSONException {
        json.put("is_text_cut_default", changed);
    }
    public boolean isTextCut() {
        return json.optBoolean("is_text_cut_default");
    }

	/**
	 * Picks style defaults when a caption is created for a page. Social templates and front or
	 * rear covers of a social book go into the first branch, where a rear cover without a
	 * text-only template gets a fixed centered, small, black Hind style. Every other case reuses
	 * the last saved align, size, color and font.
	 */
	public WDCaption(WDPage parent) {
		this.setParent(parent);
		json = new JSONObject();
		try {

            if (parent.getLayoutTemplate() != null && parent.getLayoutTemplate().isSocialTemplate() ||
                    ((parent.getPageType() == WDPage.PageType.CoverFront || parent.getPageType() == WDPage.PageType.CoverRear) && parent.getParent() != null && parent.getParent().isSocialBook())) { // social album cover logic
                if (parent.getPageType() == WDPage.PageType.CoverRear && parent.getParent() != null && (parent.getLayoutTemplate() == null || !parent.getLayoutTemplate().isTextOnlyTemplate())) {
                    this.setAlgin(Alignment.CERTER);
                    this.setSize(FontSize.SMALL);
                    this.setColor(CommonUtils.hexStringForColor(Color.BLACK));
                    this.setFont(FontManager.getInstance().getFont("Hind"));
                } else {
                    // If the saved value matches no enum code, fromString returns null and
                    // setAlgin removes the key, while setSize with null leaves size unset.
                    this.setAlgin(Alignment.fromString(SecurePreferenceManager.instance().getString("last_align", Alignment.CERTER.getValue())));
                    this.setSize(FontSize.fromString(SecurePreferenceManager.instance().getString("last_size", FontSize.SMALL.getValue())));

                    // The saved color is kept only if it is one of the page's default caption
                    // colors. With defaults {A, B, C}, a saved B is used, while a saved D falls
                    // back to A.
                    String oldColor = SecurePreferenceManager.instance().getString("last_color", null);
                    // The JSON was just created, so getSlotName() returns an empty string here and
                    // the colors are looked up without a slot name.
                    int selectColor = parent.getDefaultCaptionColors(this.getSlotName())[0];
                    if (null != oldColor) {
                        int oldColorToInt = CommonUtils.colorWithHexString(oldColor);
                        int[] colors = parent.getDefaultCaptionColors(this.getSlotName());
                        for (int i = 0; i < colors.length; i++) {
                            if (colors[i] == oldColorToInt) {
                                selectColor = oldColorToInt;
                                break;
                            }
                        }
                    }

                    this.setColor(CommonUtils.hexStringForColor(selectColor));
                    this.setFont(FontManager.getInstance().getFont(SecurePreferenceManager.instance().getString("last_font", FontManager.getInstance().getFont("Slabo").getFont_export_name())));
                }
            } else {
                this.setAlgin(Alignment.fromString(SecurePreferenceManager.instance().getString("last_align", Alignment.CERTER.getValue())));
                this.setSize(FontSize.fromString(SecurePreferenceManager.instance().getString("last_size", FontSize.SMALL.getValue())));

                String oldColor = SecurePreferenceManager.instance().getString("last_color", null);
                int selectColor = parent.getDefaultCaptionColors(this.getSlotName())[0];
                if (null != oldColor) {
                    int oldColorToInt = CommonUtils.colorWithHexString(oldColor);
                    int[] colors = parent.getDefaultCaptionColors(this.getSlotName());
                    for (int i = 0; i < colors.length; i ++) {
                        if (colors[i] == oldColorToInt) {
                            selectColor = oldColorToInt;
                            break;
                        }
                    }
                }

                this.setColor(CommonUtils.hexStringForColor(selectColor));
                this.setFont(FontManager.getInstance().getFont(SecurePreferenceManager.instance().getString("last_font", FontManager.getInstance().getFont("Slabo").getFont_export_name())));
            }


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds a caption for a specific slot. Social templates take the slot's align and placeholder
     * color with small Hind. Text-only inner pages or rear covers with text-only templates center
     * any missing slot alignment and pick the color as in the page constructor. Other pages prefer
     * saved preferences, with the slot's values as fallbacks.
     */
    public WDCaption(WDPage parent, PhotoSlotBase slot) {
        this.setParent(parent);
        json = new JSONObject();
        try {
            // This branch sets no vertical alignment, so getVerticalAlign returns null for these
            // captions.
            if (parent.getLayoutTemplate() != null && parent.getLayoutTemplate().isSocialTemplate()) {
                this.setAlgin(slot.align);
                this.setSize(FontSize.SMALL);
                this.setColor(slot.placeHolder);
                this.setFont(FontManager.getInstance().getFont("Hind"));
            } else if ((parent != null && parent.isPageInnerTemplateTextOnly())
                    || (parent.getPageType() == WDPage.PageType.CoverRear && parent.getLayoutTemplate() != null && parent.getLayoutTemplate().isTextOnlyTemplate())){

                this.setAlgin(slot.align == null ? Alignment.CERTER : slot.align);
                this.setVerticalAlign(slot.verticalAlign == null ? VerticalAlign.CENTER : slot.verticalAlign);
                this.setSize(FontSize.fromString(SecurePreferenceManager.instance().getString("last_size", FontSize.SMALL.getValue())));

                String oldColor = SecurePreferenceManager.instance().getString("last_color", null);
                int selectColor = parent.getDefaultCaptionColors(slot.slotName)[0];
                if (null != oldColor) {
                    int oldColorToInt = CommonUtils.colorWithHexString(oldColor);
                    int[] colors = parent.getDefaultCaptionColors(slot.slotName);
                    for (int i = 0; i < colors.length; i ++) {
                        if (colors[i] == oldColorToInt) {
                            selectColor = oldColorToInt;
                            break;
                        }
                    }
                }

                this.setColor(CommonUtils.hexStringForColor(selectColor));
                this.setFont(FontManager.getInstance().getFont(SecurePreferenceManager.instance().getString("last_font", FontManager.getInstance().getFont("Slabo").getFont_export_name())));
            } else {
                this.setAlgin(Alignment.fromString(SecurePreferenceManager.instance().getString("last_align", slot.align == null ? null : slot.align.getValue())));
                this.setSize(FontSize.fromString(SecurePreferenceManager.instance().getString("last_size", FontSize.SMALL.getValue())));
                // Here the saved color is taken as-is, without the check against the page's
                // default colors used in the other branches.
                this.setColor(SecurePreferenceManager.instance().getString("last_color", slot.placeHolder));
                this.setFont(StringToFont(SecurePreferenceManager.instance().getString("last_font", slot.face)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reparsing the stripped string gives this caption its own JSONObject separate from the
	 * argument, with every '¤' marker that addWhiteSpaceWithLineBreaks inserted removed from all
	 * values.
	 */
	public WDCaption(JSONObject json) {

        String jsonString = json.toString();
        String jsonWithoutInvisible = jsonString.replaceAll("\\u00A4", "");
		try {
			this.json = new JSONObject(jsonWithoutInvisible);


			// store the content again through its setter
			String content = getContent();
			// A missing "str" key reads as "" and is then written back, so the key always exists
			// afterwards.
			this.setContent(content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// for parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the JSON text is written; the parent page is not part of the parcel.
		out.writeString(json == null ? null : this.json.toString());
	}

	/**
	 * A null string leaves json null, which most accessors here would dereference;
	 * clearAllLineBreaksInfos is the only method that checks for it.
	 */
	private WDCaption(Parcel in) {
		String jsonString = in.readString();
		if (jsonString != null) {
			try {
				this.json = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	public static final Parcelable.Creator<WDCaption> CREATOR = new Parcelable.Creator<WDCaption>() {
		public WDCaption createFromParcel(Parcel in) {
			return new WDCaption(in);
		}

		public WDCaption[] newArray(int size) {
			return new WDCaption[size];
		}
	};

	/**
	 * The parcel form has no parent page, so the copy is given the source's parent explicitly.
	 */
	public WDCaption copy() {
		WDCaption copyObj = CommonUtils.copy(this, CREATOR);
		copyObj.setParent(this.parentPage);
		return copyObj;
	}

	public static FontInfo fontNameByNameString(String fontName) {
		return FontManager.getInstance().getFont(fontName);
	}

	/**
	 * Scales by size and by whether the font is a system font; SMALL and a missing size both
	 * return 1.0.
	 */
	public float getTextFontPhysicalScale(FontInfo fontHolder) {
		FontSize size = this.getSize();

        if (size == null) {
			return 1.0f;
		} else {
            switch (size) {
                case BIG:
                    return fontHolder.isIs_system_font() ? 1.513043478f : 1.521739130f;
                case MEDIUM:
                    return fontHolder.isIs_system_font() ? 1.243478261f : 1.26086956525f;
                default:
                    return 1.0f;
            }
		}
	}

	/**
	 * System fonts get a per-size value, non-system fonts differ only for "Hind Medium", and
	 * everything else, including a missing size, returns 1.5.
	 */
	public float getLineHeightScale(FontInfo fontHolder){

		FontSize size = this.getSize();
        if (size != null) {
            if (fontHolder.isIs_system_font()) {
                if (size == FontSize.BIG) {
                    return 1.6f;
                } else if (size == FontSize.MEDIUM) {
                    return 1.55f;
                } else if (size == FontSize.SMALL) {
                    return 1.55f;
                }
            } else {
                if (fontHolder.getFont_export_name().equalsIgnoreCase("Hind Medium")) {
			        return 1.6200001f;
                }
            }
		}
		
		return 1.5f;
	}

    /**
     * Get line space factor
     */
	public float getLineSpaceFactor(FontInfo typeFaceHolder, PhotoSlotBase slot) {
        float lineSpaceFactor = 1.0f;
        if (null != typeFaceHolder) {
            if (typeFaceHolder.getMultiline_leading_and() != 0) {
                lineSpaceFactor *= typeFaceHolder.getMultiline_leading_and();
            }
        }

        if (null != slot) {
            if (0 != slot.ratio) {
                lineSpaceFactor *= slot.ratio;
            }
        }

        return lineSpaceFactor;
    }

	/**
	 * Adjusts only two named fonts, and only when a size is set; all other cases return 1.0.
	 */
	public float getTextTrackingScaleForDisplay(FontInfo fontHolder) {
		FontSize size = this.getSize();
        if (size != null) {
            if (fontHolder.getFont_export_name().equalsIgnoreCase("Lucia")) {
			    return 1.05f;
            } else if (fontHolder.getFont_export_name().equalsIgnoreCase("GOTHIC WEST")) {
                return 0.96f;
            }
		}
		
		return 1.0f;
	}

    public String getReferContent() {
        return json.optString("refercontent");
    }
    public void setReferContent(String content) throws JSONException {
        json.put("refercontent", content);
    }
    /**
     * Formats with the default locale's grouping, so 1234 becomes "1,234" followed by the
     * lower-cased plural string; exactly 1 uses the singular string.
     */
    public String formatSocialLikeContent(int likeCount) {
        String likeText;
        if (likeCount == 1) {
            likeText = String.format(Locale.getDefault(),"%,d %s", likeCount, CountryLocale.getString(R.string.TXT_LIKE).toLowerCase());
        } else {
            likeText = String.format(Locale.getDefault(),"%,d %s", likeCount, CountryLocale.getString(R.string.SELECT_META_DATA_ITEM_LIKES).toLowerCase());
        }
        return likeText;
    }

    /**
     * Recomputes line breaks from the layout parameters already stored in the line-break keys, so
     * they must be set beforehand. The paint uses the caption's own font when needShowNoTFSCaption
     * is true, and the comments paint otherwise. A non-null result is persisted only for comment
     * captions and its bounds are copied into captionRect when one is given.
     */
    public TextFitter.MultiLineFontParam refreshSocialCommentsLinebreaks(boolean isCommentsCaption, Rect captionRect, boolean needShowNoTFSCaption) {
		String commentStr = getContent();

		float captionLineSpace = getLineBreaks_CaptionLineSpace();
		int captionMaxLineCount = getLineBreaks_CaptionMaxLineCount();
		float captionWidth = getLineBreaks_CaptionWidth();
		float captionHeight = getLineBreaks_CaptionHeight();
		float captionFontSize = getLineBreaks_CaptionFontSize();

        Logger.debug("WDCaption", "refreshSocialCommentsLinebreaks--->captionMaxLineCount = " + captionMaxLineCount + ", captionWidth = " + captionWidth + ", captionFontSize = " + captionFontSize + ", captionLineSpace = " + captionLineSpace);

		TextFitter.TextLayoutParams param = new TextFitter.TextLayoutParams();
		param.lineSpacing = captionLineSpace;
		param.width = captionWidth;
		param.height = captionHeight;
		// The stored maximum line count is passed in the field named unusedCount.
		param.unusedCount = captionMaxLineCount;
		param.textSize = captionFontSize;

        if (needShowNoTFSCaption) {
            param.paint = TextFitter.initTextPaint(getFont(), captionFontSize, TextFitter.initCaptionTracking(parentPage, getSlotName()));
        } else {
            param.paint = TextFitter.initCommentsTextPaint(captionFontSize, TextFitter.initCaptionTracking(parentPage, getSlotName()));
        }

		TextFitter.MultiLineFontParam ret = TextFitter.validateComments(commentStr, param);
		if (ret != null) {
			if (isCommentsCaption) {
				try {
                    setLineBreaks(ret.lineBreaks);
					// The same parameters that were read above are stored again next to the fresh
					// breaks, so the keys describe the layout the breaks were computed for.
					setLineBreaks_CaptionLineSpace(captionLineSpace);
					setLineBreaks_CaptionWidth(captionWidth);
					setLineBreaks_CaptionHeight(captionHeight);
					setLineBreaks_CaptionFontSize(captionFontSize);
					setLineBreaks_CaptionMaxLineCount(captionMaxLineCount);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            if (captionRect != null) {
                captionRect.left = ret.bounds.left;
                captionRect.top = ret.bounds.top;
                captionRect.right = ret.bounds.right;
                captionRect.bottom = ret.bounds.bottom;
            }
			return ret;
		}
		
		return null;
	}

    /**
     * Rebuilds the text with a '¤' marker after each segment that ends at a break, except where
     * that segment ends in '\n'. "hello world foo" with breaks [6, 12] becomes "hello ¤world
     * ¤foo". The last segment gets no marker and is skipped when the final break is already at the
     * end of the text.
     */
    public String addWhiteSpaceWithLineBreaks() {

        String content = getContent();
        if (TextUtils.isEmpty(content)) {
            Logger.error("WDCaption", "addWhiteSpaceWithLineBreaks--->ret==null!");
            return content;
        }
        String ret = null;

        ArrayList<Integer> captionLineBreaks = this.getLineBreaks();
        StringBuilder sb;
        if (captionLineBreaks != null && captionLineBreaks.size() > 0) {
            sb = new StringBuilder();
            try {
                for (int i = 0; i <= captionLineBreaks.size(); i++) {
                    int start = 0;
                    int end;
                    if (i > 0) {
                        start = captionLineBreaks.get(i - 1);
                        if (i == captionLineBreaks.size()) {
                            end = content.length();
                            if (end <= captionLineBreaks.get(i - 1)) {
                                continue;
                            }
                        } else {
                            end = captionLineBreaks.get(i);
                        }
                    } else {
                        end = captionLineBreaks.get(i);
                    }
                    StringBuilder lineContent = new StringBuilder(content.substring(start, end));
                    // Add the invisible character, but skip while the last character is a line break
                    if (i != captionLineBreaks.size()) {
                        if (content.charAt(end - 1) != '\n') {
                            lineContent.append('¤');
                        }
                    }
                    sb.append(lineContent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sb = new StringBuilder(getContent());
            }
            ret = sb.toString();
        } else {
            ret = content;
        }
        return ret;
    }

    /**
     * Overwrites the character just before each break with a space, so "ab\ncd" with break [3]
     * becomes "ab cd"; without breaks the content is returned as is.
     */
    public String removeWhiteSpaceWithLineBreaks() {

        String ret = null;
        String content = getContent();

        ArrayList<Integer> captionLineBreaks = this.getLineBreaks();
        StringBuilder sb = new StringBuilder(content);

        if (captionLineBreaks != null && captionLineBreaks.size() > 0) {
            for (int i = 0; i < captionLineBreaks.size(); i++) {
                int breakAt = captionLineBreaks.get(i);
                sb.setCharAt(breakAt - 1, ' ');
            }
            ret = sb.toString();
        } else {
            ret = content;
        }
        return ret;
    }

    /**
     * Markers are added only for multi-line captions with stored breaks, and then into a copy of
     * the JSON; otherwise the caption's own JSONObject is returned, not a copy.
     */
    public JSONObject exportJSONObject() {
        ArrayList<Integer> captionlineBreaks = this.getLineBreaks();
        int linebreaks_caption_maxlinecount = this.getLineBreaks_CaptionMaxLineCount();
        if (captionlineBreaks != null && captionlineBreaks.size() > 0 && linebreaks_caption_maxlinecount > 1) {
            try {
                JSONObject ret = new JSONObject(json.toString());
                String captionWithLineBreaks = addWhiteSpaceWithLineBreaks();
                ret.remove("str");
                ret.put("str", captionWithLineBreaks);
                return ret;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}

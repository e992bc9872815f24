/*
 * Turns one layout-template JSON object into per-mode slot collections plus template-wide flags,
 * and answers layout queries from them. The constructor sets defaults and then calls
 * parseTemplate. parseTemplate reads the top-level attributes and, for each of up to four layout
 * modes found under "layouts", calls parseLayoutMode. parseLayoutMode fills maps keyed by
 * LayoutMode with photo, caption, raster, line and rect slots, z-order and raster areas. Most
 * per-mode getters read a mode's entry and, when it is absent, fall back to the mode's
 * enlarge/shrink partner. Parse failures are logged and swallowed, so a template can end up only
 * partly filled, with the remaining fields left at their constructor defaults.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTemplate {
    private static final String LOG_TAG = LayoutTemplate.class.getSimpleName();
    /**
     * Key and value names of the template JSON format; parseTemplate and parseLayoutMode look
     * these names up when reading a template.
     */
    public static String THUMBNAIL_KEY = "thumbnail";
    public static String PHOTO_SLOTS_KEY = "photoslots";
    public static String TEXT_SLOTS_KEY = "textslots";
    public static String PNG_SLOTS_KEY = "pngslots";
    public static String LINE_SLOTS_KEY = "lineslots";
    public static String RECT_SLOTS_KEY = "rectslots";
    public static String X_KEY = "x";
    public static String Y_KEY = "y";
    public static String WIDTH_KEY = "w";
    public static String HEIGHT_KEY = "h";
    public static String SLOT_SHORT_KEY = "s";
    public static String STR_KEY = "str";
    /**
     * Per caption slot: the placeholder string, which is run through formatDynamicCaption just
     * like "str".
     */
    public static String PLACE_HOLDER_KEY = "place_holder";
    public static String FACE_KEY = "face";
    public static String ALIGN_KEY = "align";
    /**
     * Per caption slot: the vertical alignment string, converted by
     * WDCaption.VerticalAlign.fromString.
     */
    public static String VERTICAL_ALIGN_KEY = "verticalAlignment";
    public static String SIZE_KEY = "size";
    /**
     * Per caption slot: a numeric maximum height, read only when present.
     */
    public static String MAX_HEIGHT_KEY = "max_h";
    public static String COLOR_KEY = "color";
    public static String ID_KEY = "id";
    public static String PNG_KEY = "png";
    /**
     * Per raster slot: the name of another slot, stored as positionRefSlot.
     */
    public static String POSITION_REF_SLOT_KEY = "position_ref_slot";
    /**
     * Per raster slot: an integer flag; any value above 0 marks the slot as foil.
     */
    public static String IS_FOIL_KEY = "is_foil";
    public static String VERSION_KEY = "ver";
    /**
     * Template-level integer count. It drives slotCount, singlePhoto and isTextOnlyTemplate.
     */
    public static String PHOTO_COUNT_KEY = "photo_count";

    /**
     * Names the object whose children are keyed by each LayoutMode's getValue() string. Each child
     * holds that mode's slot groups.
     */
    public static String LAYOUTS_KEY = "layouts";

    public static String SLOT_P_KEY = "p";
    public static String SLOT_T_KEY = "t";
    public static String SLOT_R_KEY = "r";

    /**
     * Per mode: an array of strings. It is copied in array order into zOrderByMode and is not
     * sorted.
     */
    public static String Z_ORDER_KEY = "z_order";
    /**
     * Per mode: an array of objects with x, y, w and h. Each one becomes a RasterArea.
     */
    public static String RASTER_AREAS_KEY = "raster_areas";

    /**
     * Template-level layout type string. parseTemplate turns it into the numeric layoutType.
     */
    public static String LAYOUT_TYPE_KEY = "type";

    /**
     * Values of the "type" key. They are compared ignoring case: cover gives 1, rear or coverrear
     * gives 2, inner gives 0, and anything else gives 1000.
     */
    public static String COVER_VALUE = "cover";
    public static String INNER_VALUE = "inner";
    public static String REAR_VALUE = "rear";
    public static String COVER_REAR_VALUE = "coverrear";

    public static String RECTANGLE_SUFFIX = "-rectangle";
    public static String DEFAULT_SUFFIX = "-default";

    /**
     * Template-level integer; only the value 1 sets layoutOverlap.
     */
    public static String IS_OVERLAP_KEY = "is_overlap";

    //Caption slot
    public static String CAPTION_TYPE_KEY = "type";
    /**
     * Per caption slot: a reference string. getTypedCaptionSlot matches it exactly.
     */
    public static String REF_KEY = "ref";

    /**
     * Template-level shape string: portrait gives 0, square 1, landscape 2, and missing gives -1.
     */
    public static String PHOTO_SHARP_KEY = "photo_sharp";

    /**
     * Per caption slot: a leading value, copied only when the key exists.
     */
    public static String LEADING_KEY = "leading";
    /**
     * Per caption slot: a ratio value, copied only when the key exists.
     */
    public static String TEXT_LEADING_AND_KEY = "text_leading_and";

    // for line slot
    public static String THICKNESS_KEY = "thickness";
    public static String SORT_ORDER_KEY = "sort_order";

    //thumbnail for light/dark version
    public static String TEMPLATE_THUMBNAIL_LIGHT_KEY = "template_thumbnail_light";
    /**
     * Both preview thumbnail paths are resolved through
     * LayoutTemplateManager.makeInternaleStoragePath, and only when non-empty.
     */
    public static String TEMPLATE_THUMBNAIL_DARK_KEY = "template_thumbnail_dark";

    /**
     * Template-level foil image path. It is resolved to internal storage when non-empty.
     */
    public static String FOIL_PNG_KEY = "foilpng";

    /**
     * 判断能不能选择背景色，底纹和主题
     */
    public static String FIXED_BG_COLOR_KEY = "fixed_bg_color";

    /**
     * Raster slot 设置是否总是原图
     */
    public static String SHOW_ORIGINAL_KEY = "show_original";

    /**
     * Sentiment
     */
    public static String CANDIDATES_KEY = "candidates";
    /**
     * Per raster slot boolean, read with AppUtils.optBoolean and a default of false.
     */
    public static String HAS_MULTIPLE_SENTIMENTS_KEY = "has_multiple_sentiments";

    /**
     * Per raster slot boolean flags, each read through AppUtils.optBoolean with a default of
     * false.
     */
    public static String IS_SHOW_IN_SPINE_KEY = "is_show_in_spine";
    public static String IS_RASTER_KEY = "is_raster";

    public static String IS_RASTER_NO_COLOR_CHANGE_KEY = "is_raster_no_color_change";
    /**
     * Per raster slot default colour string, set only when the key exists.
     */
    public static String RASTER_COLOR_KEY = "raster_color";

    /**
     * Template-level default background. A leading "#" gives a ColorFill, a "theme_" prefix gives
     * a theme lookup, and any other non-empty value gives a pattern lookup.
     */
    public static String DEFAULT_BG_COLOR_KEY = "default_bg_color";

    /**
     * Per caption slot tracking. When the key is missing, -10000 is stored.
     */
    public static String TEXT_TRACKING_KEY = "text_tracking";
    /**
     * Per caption slot top offset, copied as a float only when the key exists.
     */
    public static String TEXT_TOP_OFFSET_KEY = "text_top_offset";

    /**
     * Template-level boolean behind isBgMenuDisable.
     */
    public static String BG_MENU_DISABLE_KEY = "bg_menu_disable";

    /**
     * Per mode: the integer 1 marks that mode as noTextslotMerge. Any other value, or a missing
     * key, counts as false.
     */
    public static String NO_TEXTSLOT_MERGE_KEY = "noTextslotMerge";
    /**
     * Per caption slot boolean, default false.
     */
    public static String MULTI_LINES_KEY = "multi_lines";

    /**
     * Per caption slot rotation. Only a non-zero angle is stored.
     */
    public static String SLOT_ROTATE_KEY = "slot_rotate";

    /**
     * Template-level id string. It is null when missing.
     */
    public static String REAR_COVER_TEMPLATE_ID_KEY = "rear_cover_template_id";
    /**
     * Template-level boolean behind isHidden. It is separate from manualHide, which only the
     * setter changes.
     */
    public static String HIDDEN_KEY = "hidden";
    /**
     * Template-level integer; only the value 1 sets hidePhotoSlotBorder.
     */
    public static String HIDE_PHOTOSLOT_BORDER_KEY = "hide_photoslot_border";
    /**
     * Per caption slot pattern path. It is resolved to internal storage and then wrapped as a file
     * URI.
     */
    public static String CUSTOM_FOIL_PATTERN_KEY = "custom_foil_pattern";
    /**
     * Per photo, caption or raster slot: the name of a photo slot it overlaps.
     * isPhotoSlotOverlaped matches this value against photo slot names.
     */
    public static String OVERLAP_SLOT_NAME_KEY = "overlap_slot_name";

    /**
     * Taken from "id". Combined with version, it forms the UID used for thumbnail cache file
     * names.
     */
    protected String templateId;
    /**
     * Taken from "photo_count". A value of 0 or less, which includes a missing key, makes the
     * template text-only.
     */
    protected int slotCount;
    /**
     * Version string, "1" unless "ver" is present. getCurrentVersion parses it as an int.
     */
    protected String version;
    /**
     * 0 means inner, 1 cover, 2 rear or coverrear, and 1000 an unknown or missing type. Photo
     * slots of type 1 get special fit handling while parsing.
     */
    protected int layoutType;
    /**
     * Set only when is_overlap equals 1.
     */
    private boolean layoutOverlap;
    private boolean hidePhotoSlotBorder;

    private boolean bgMenuDisable;

    /**
     * 0 means no or unknown position, 1 means left and 2 means right, read from
     * LayoutTemplateManager.positionKey.
     */
    private int position;

    /**
     * Id of another template. getRelatedTemplate looks it up and falls back to this template.
     */
    private String relatedTemplateId;

    /**
     * 0 means none or unknown, 1 social_book, 2 foil or foil_alone, 3 mask and 4 premade_book,
     * read from LayoutTemplateManager.attrKey.
     */
    private int category;

    /**
     * -1 when unset; otherwise 0 portrait, 1 square or 2 landscape.
     */
    private int photoSharp;

    private String lightThumbnailPath;
    private String darkThumbnailPath;
    private String foilPNG;

    /**
     * 999 until setSortOrder changes it.
     */
    private int sortOrder;

    /**
     * Null when the key is missing. A non-empty value makes isBgFixed return true.
     */
    private String fixedBgColor;

    /**
     * Stays null when default_bg_color is missing or empty.
     */
    private BackgroundFill defaultBackground;//default背景色 底纹 或者主题

    /**
     * Rebuilt on each parse. Entries that are empty or that BackgroundFill.parseString rejects are
     * dropped.
     */
    private List<BackgroundFill> backgroundBlackList; //黑名单

    /**
     * True only for the foil_alone attribute, which also sets category to 2.
     */
    private boolean foilAlone;

    private String rearCoverId;

    /**
     * Comes from the JSON. manualHide, on the next field, changes only through setManualHide.
     */
    private boolean hidden;
    private boolean manualHide;

    /**
     * Set to true once any raster slot in any mode has a candidates entry, and never cleared
     * afterwards.
     */
    private boolean sentiment;

    /**
     * Holds the key of the mode being parsed. After construction it holds the last mode key
     * parsed.
     */
    protected String currentModeValue;

    // true when photo_count is 1
    public boolean singlePhoto = false;
    /**
     * Boxed flag that only the getter and setter below touch; it starts as false.
     */
    protected Boolean deleteFlag = false;

    /**
     * Cache of per-mode thumbnail file paths. An entry is added only after the file has been found
     * on disk.
     */
    protected HashMap<LayoutMode, String> thumbnailPaths = new HashMap<>();
    /**
     * Per-mode slot maps. A mode missing from a map means that mode had no such group in the JSON;
     * the getters treat that case by asking the partner mode.
     */
    protected HashMap<WDPage.LayoutMode, ArrayList<PhotoSlot>> photoSlotsByMode = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<PhotoSlotBase>> captionSlotsByMode = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<PhotoElement>> coverSlotsByMode = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<LineSlot>> lineSlotsByMode = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<PhotoSlotData>> textWrapSlotsByMode = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<String>> zOrderByMode = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<RasterArea>> rasterAreasByMode = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, Boolean> noTextslotMergeByMode = new HashMap<>();

    /**
     * Modes in the order parseTemplate checks them: Default, DefaultCP, Enlarge, EnlargeCP, each
     * added only when present.
     */
    protected ArrayList<LayoutMode> layoutModes = new ArrayList<>();
    /**
     * The source object, kept so toJSONString can serialise it again.
     */
    private JSONObject json;

    /**
     * 1 when template_shape is "square", otherwise 0.
     */
    private int templateShape;

    /**
     * Every default is set before parseTemplate, because parsing overwrites only the keys it finds
     * or reaches before an error. The map fields are already created by their initialisers when
     * parsing runs.
     */
    public LayoutTemplate(JSONObject jsonObj) {
        json = null;
        version = "1";
        layoutType = 0;//inner 夹页
        bgMenuDisable = false;

        layoutOverlap = false;
        hidePhotoSlotBorder = false;
        position = 0;
        category = 0;
        photoSharp = -1;
        sortOrder = 999;

        fixedBgColor = null;
        foilAlone = false;

        rearCoverId = null;
        hidden = false;
        manualHide = false;
        defaultBackground = null;

        backgroundBlackList = new ArrayList<>();
        sentiment = false;
        templateShape = 0;
        parseTemplate(jsonObj);
    }

    /**
     * Returns this mode's photo slots, or the list of its enlarge/shrink partner. For example, a
     * missing ModeDefault falls back to ModeEnlarge. The result is null when neither mode has
     * photo slots, so callers must handle null.
     */
    public ArrayList<PhotoSlot> getLayoutTemplatePhotoSlots(WDPage.LayoutMode mode) {
        if (null == photoSlotsByMode) {
            return null;
        }
        if (null == photoSlotsByMode.get(mode)) {
            // if for any reason, layout does not have photo slots for mode, try get it from with enlarge/shrink buddy
            return photoSlotsByMode.get(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode));
        } else {
            return photoSlotsByMode.get(mode);
        }
    }

    /**
     * Returns this mode's caption slots or its partner's. An empty list comes back only when the
     * map itself is null; a mode missing along with its partner yields null.
     */
    public ArrayList<PhotoSlotBase> getLayoutTemplateCaptionSlots(WDPage.LayoutMode mode) {
        if (null == captionSlotsByMode) {
            return new ArrayList<PhotoSlotBase>();
        }
        if (null == captionSlotsByMode.get(mode)) {
            // if for any reason, layout does not have caption slots for mode, try get it from with enlarge/shrink buddy
            return captionSlotsByMode.get(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode));
        } else {
            return captionSlotsByMode.get(mode);
        }
    }

    /**
     * Same partner fallback as the other getters. It returns null when neither mode has a
     * lineslots group.
     */
    public ArrayList<LineSlot> getLayoutTemplateLineSlots(WDPage.LayoutMode mode) {
        if (null == lineSlotsByMode) {
            return new ArrayList<LineSlot>();
        }
        if (null == lineSlotsByMode.get(mode)) {
            // if for any reason, layout does not have line slots for mode, try get it from with enlarge/shrink buddy
            return lineSlotsByMode.get(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode));
        } else {
            return lineSlotsByMode.get(mode);
        }
    }

    /**
     * Same partner fallback. It returns null when neither mode has a rectslots group.
     */
    public ArrayList<PhotoSlotData> getLayoutTemplateTextWrapSlots(WDPage.LayoutMode mode) {
        if (null == textWrapSlotsByMode) {
            return new ArrayList<PhotoSlotData>();
        }
        if (null == textWrapSlotsByMode.get(mode)) {
            // if for any reason, layout does not have text wrap slots for mode, try get it from with enlarge/shrink buddy
            return textWrapSlotsByMode.get(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode));
        } else {
            return textWrapSlotsByMode.get(mode);
        }
    }

    /**
     * Returns the raster (pngslots) elements for the mode or its partner, or null when neither has
     * any.
     */
    public ArrayList<PhotoElement> getLayoutTemplateCoverSlots(WDPage.LayoutMode mode) {
        if (null == coverSlotsByMode) {
            return null;
        }
        if (null == coverSlotsByMode.get(mode)) {
            // if for any reason, layout does not have cover slot for mode, try get it from with enlarge/shrink buddy
            return coverSlotsByMode.get(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode));
        } else {
            return coverSlotsByMode.get(mode);
        }
    }

    /**
     * Uses the partner-fallback getter, so a mode without raster slots can still return true from
     * its partner's list.
     */
    public boolean hasRasterElementWithLayoutMode(WDPage.LayoutMode mode) {
        ArrayList<PhotoElement> coverSlots = getLayoutTemplateCoverSlots(mode);
        if (null != coverSlots && coverSlots.size() > 0) {
            for (PhotoElement slot : coverSlots) {
                if (slot.isRasterElement()) {
                    return true;
                }
            }
        }
        return false;
    }
    public int getTemplateShape() {
        return templateShape;
    }

    public void setTemplateShape(int shape) {
        templateShape = shape;
    }

    /**
     * Always returns a new, possibly empty list of the raster-flagged elements, in the label order
     * set by parsing.
     */
    public ArrayList<PhotoElement> getRasterElementWithLayoutMode(WDPage.LayoutMode mode) {
        ArrayList<PhotoElement> result = new ArrayList<PhotoElement>();
        ArrayList<PhotoElement> coverSlots = getLayoutTemplateCoverSlots(mode);
        if (null != coverSlots && coverSlots.size() > 0) {
            for (PhotoElement slot : coverSlots) {
                if (slot.isRasterElement()) {
                    result.add(slot);
                }
            }
        }
        return result;
    }

    /**
     * Matches the label exactly; slots with an empty label are skipped. Returns the first match,
     * or null.
     */
    public PhotoElement getRasterSlotWithLayoutMode(WDPage.LayoutMode mode, String slotReferenceName) {
        ArrayList<PhotoElement> coverSlots = getRasterElementWithLayoutMode(mode);
        if (null != coverSlots && coverSlots.size() > 0) {
            for (PhotoElement slot : coverSlots) {
                if (!TextUtils.isEmpty(slot.label) && slot.label.equals(slotReferenceName)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Z-order names for the mode or its partner, kept in JSON array order. Null when neither has
     * any.
     */
    public ArrayList<String> getZOrderWithLayoutMode(WDPage.LayoutMode mode) {
        if (null == zOrderByMode) {
            return null;
        }
        if (null == zOrderByMode.get(mode)) {
            // if for any reason, layout does not have z order for mode, try get it from with enlarge/shrink buddy
            return zOrderByMode.get(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode));
        } else {
            return zOrderByMode.get(mode);
        }
    }

    /**
     * Raster areas for the mode or its partner, or null when neither has any.
     */
    public ArrayList<RasterArea> getRasterAreasWithLayoutMode(WDPage.LayoutMode mode) {
        if (null == rasterAreasByMode) {
            return null;
        }
        if (null == rasterAreasByMode.get(mode)) {
            // if for any reason, layout does not have raster areas for mode, try get it from with enlarge/shrink buddy
            return rasterAreasByMode.get(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode));
        } else {
            return rasterAreasByMode.get(mode);
        }
    }

    /**
     * Looks for "<UID>_<mode value>.png" in the template cache directory. The path is cached only
     * once the file exists, so a missing file is checked again on the next call and null is
     * returned meanwhile.
     */
    public String getLayoutTemplateThumbnail(WDPage.LayoutMode layoutMode) {
        if (!thumbnailPaths.containsKey(layoutMode)) {
            String filePath = LayoutTemplateManager.getLayoutTemplateCachePath() + getTemplateUID() + "_" + layoutMode.getValue() + ".png";
            File file = new File(filePath);
            if (file.exists()) {
                thumbnailPaths.put(layoutMode, filePath);
            }
        }
        return thumbnailPaths.get(layoutMode);
    }

    public ArrayList<LayoutMode> getLayoutModes() {
        return layoutModes;
    }

    /**
     * Returns -1 for a null or empty version. A non-numeric version makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getCurrentVersion() {
        if (null == version || version.isEmpty()) {
            return -1;
        }
        return Integer.valueOf(version);
    }

    public boolean isLayoutOverlap() {
        return layoutOverlap;
    }

    /**
     * True when any caption or raster slot in exactly this mode is flagged as overlapping a photo.
     */
    public boolean isSomeSlotOverlap(WDPage.LayoutMode mode) {
        return hasOverlapCaptionSlot(mode) || hasOverlapRasterSlot(mode);
    }

    /**
     * Reads the caption map directly, without the partner fallback used by
     * getLayoutTemplateCaptionSlots, so a mode missing from the map gives false.
     */
    public boolean hasOverlapCaptionSlot(WDPage.LayoutMode mode) {
        boolean result = false;
        List<PhotoSlotBase> captionSlots = captionSlotsByMode.get(mode);
        if (captionSlots != null && captionSlots.size() > 0) {
            for (int index = 0; index < captionSlots.size(); index++) {
                PhotoSlotBase photoSlotBase = captionSlots.get(index);
                if (photoSlotBase.isOverlapOnPhoto()) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Like hasOverlapCaptionSlot, this reads only this mode's raster list and stops at the first
     * overlapping element.
     */
    public boolean hasOverlapRasterSlot(WDPage.LayoutMode mode) {
        boolean result = false;
        List<PhotoElement> rasterSlots = coverSlotsByMode.get(mode);
        if (rasterSlots != null && rasterSlots.size() > 0) {
            for (int index = 0; index < rasterSlots.size(); index++) {
                PhotoElement rasterSlot = rasterSlots.get(index);
                if (rasterSlot.isOverlapOnPhoto()) {
                    result = true;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * True when some caption or raster slot in exactly this mode names this photo slot in
     * overlapSlotName. A null photoSlot gives false.
     */
    public boolean isPhotoSlotOverlaped(PhotoSlot photoSlot, WDPage.LayoutMode mode) {
        if (null != photoSlot) {
            List<PhotoSlotBase> captionSlots = captionSlotsByMode.get(mode);
            if (captionSlots != null && captionSlots.size() > 0) {
                for (int index = 0; index < captionSlots.size(); index++) {
                    PhotoSlotBase photoSlotBase = captionSlots.get(index);
                    if (TextUtils.equals(photoSlot.name, photoSlotBase.overlapSlotName)) {
                        return true;
                    }
                }
            }

            List<PhotoElement> rasterSlots = coverSlotsByMode.get(mode);
            if (rasterSlots != null && rasterSlots.size() > 0) {
                for (int index = 0; index < rasterSlots.size(); index++) {
                    PhotoElement rasterSlot = rasterSlots.get(index);
                    if (TextUtils.equals(photoSlot.name, rasterSlot.overlapSlotName)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }
    public boolean isHidePhotoSlotBorder() {
        return hidePhotoSlotBorder;
    }

    public boolean isNoTextslotMerge(WDPage.LayoutMode mode) {
        if (noTextslotMergeByMode == null) {
            return false;
        }
        // A mode that was never parsed reads as false.
        return Boolean.TRUE.equals(noTextslotMergeByMode.get(mode));
    }

    public String getTemplateID() {
        return templateId;
    }

    /**
     * Joins id and version with a dot. For example, id "t1" with version "2" gives "t1.2".
     */
    public String getTemplateUID() {
        return templateId + "." + version;
    }

    public Boolean getDelteFlag() {
        return deleteFlag;
    }

    public void setDelteFlag(Boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Re-serialises the object the template was built from. It is null only when construction got
     * a null object.
     */
    public String toJSONString() {
        if (null == json) {
            return null;
        }
        return json.toString();
    }

    public int getSlotCount() {
        return slotCount;
    }

    /**
     * Checks modes in layoutModes order, using the partner-fallback getter. It is true as soon as
     * one mode yields a non-empty caption list.
     */
    public boolean hasCaptionSlot() {
        ArrayList<LayoutMode> layoutmodes = getLayoutModes();
        if (null == layoutmodes) { // defensive
            return false;
        }
        for (LayoutMode mode : layoutmodes) {
            ArrayList<PhotoSlotBase> captionSlots = getLayoutTemplateCaptionSlots(mode);
            // A mode with a null caption list is skipped, and the search goes on to the next mode.
            if (null == captionSlots) { // defensive
                continue;
            }
            if (captionSlots.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text-only templates are judged by the caption map and others by the photo map. There is no
     * partner fallback, so only modes actually parsed count.
     */
    public boolean containsLayoutMode(WDPage.LayoutMode layoutMode) {
        if (isTextOnlyTemplate()) {
            if (null == captionSlotsByMode) { // defensive
                return false;
            }
            return captionSlotsByMode.containsKey(layoutMode);
        } else {
            if (null == photoSlotsByMode) { // defensive
                return false;
            }
            return photoSlotsByMode.containsKey(layoutMode);
        }
    }

    /**
     * Priority is ModeDefault, then ModeDefaultCP, then ModeEnlarge, then ModeEnlargeCP.
     * ModeDefault is also returned when no mode was parsed.
     */
    public WDPage.LayoutMode getDefaultLayoutMode() {
        if (null != layoutModes && layoutModes.size() > 0) {
            if (layoutModes.contains(WDPage.LayoutMode.ModeDefault)) {
                return WDPage.LayoutMode.ModeDefault;
            } else if (layoutModes.contains(WDPage.LayoutMode.ModeDefaultCP)) {
                return WDPage.LayoutMode.ModeDefaultCP;
            } else if (layoutModes.contains(WDPage.LayoutMode.ModeEnlarge)) {
                return WDPage.LayoutMode.ModeEnlarge;
            } else if (layoutModes.contains(WDPage.LayoutMode.ModeEnlargeCP)) {
                return WDPage.LayoutMode.ModeEnlargeCP;
            }
        }
        return WDPage.LayoutMode.ModeDefault;
    }

    public String getDefaultCaptionText(String slotName, WDPage.LayoutMode mode) {
        // Template text is used only for cover (1) or rear (2) layouts. The slot name is matched
        // ignoring case, and the first match wins.
        String text = null;
        // cover or rear layout
        if (layoutType == 1 || layoutType == 2) {
            ArrayList<PhotoSlotBase> slots = getLayoutTemplateCaptionSlots(mode);
            if (null != slots) {
                for (PhotoSlotBase psb : slots) {
                    if (psb.name.equalsIgnoreCase(slotName)) {
                        try {
                            text = psb.text;
                            break;
                        } catch (Exception e) {
                            PhotoBookLogger.error("getDefaultCaptionText--->" +
                                    e.toString());
                        }
                    }
                }
            }
        }
        /**
         * get it from string res as fallback if have no captions given
         */
        if (TextUtils.isEmpty(text)) {
            // An empty or missing slot text falls back to string resources. A name starting with
            // "t0", such as "t01", gets the main caption text; any other name, such as "t1", gets
            // the other one.
            if (slotName.startsWith("t0")) {
                text = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
            } else {
                text = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
            }
        }
        return text;
    }

    /**
     * Unlike getDefaultCaptionText, this applies to every layout type and has no resource
     * fallback. It returns null when no slot matches or the slot has no placeholder.
     */
    public String getPlaceHolderText(String slotName, WDPage.LayoutMode mode) {
        String text = null;
        ArrayList<PhotoSlotBase> slots = getLayoutTemplateCaptionSlots(mode);
        if (null != slots) {
            for (PhotoSlotBase psb : slots) {
                if (psb.name.equalsIgnoreCase(slotName)) {
                    try {
                        text = psb.placeHolder;
                        break;
                    } catch (Exception e) {
                        PhotoBookLogger.error("getDefaultCaptionText--->" +
                                e.toString());
                    }
                }
            }
        }
        return text;
    }

    /**
     * Returns the light or dark preview path. Either may be null when its JSON key was missing or
     * empty.
     */
    public String getPreviewThumbnail(boolean isLightTheme) {
        if (isLightTheme) {
            return lightThumbnailPath;
        }
        return darkThumbnailPath;
    }

    public int getLayoutType() {
        return layoutType;
    }

    private String formatDynamicCaption(String text) {
        int beginIndex = text.indexOf('{');
        if (beginIndex > -1) {
            Logger.i(LOG_TAG, getTemplateUID() + "  getFormatedCaptionText origin text: " + text);
            // endIndex is the first "}" anywhere in the text. If it comes before the "{", nothing
            // is replaced, even when a valid pair follows later.
            int endIndex = text.indexOf('}');
            if (endIndex > -1 && endIndex > beginIndex) {
                // For example, "{d:MMM:@AA}" splits into ["d", "MMM", "@AA"], which gives the
                // current abbreviated month in upper case. "{d}" alone has one field and is left
                // as is.
                String[] infos = text.substring(beginIndex + 1, endIndex).split(":");
                if (infos.length >= 2) {
                    String templateFormat = infos[1];
                    boolean isUpperCase = false, isLowerCase = false;
                    if (infos.length > 2) {
                        if ("@AA".equals(infos[2])) {
                            isUpperCase = true;
                        } else if ("@aa".equals(infos[2])) {
                            isLowerCase = true;
                        }
                    }
                    // The formatting locale is chosen by the first matching country check, in this
                    // order, and defaults to Locale.US. Belgium uses whatever locale CountryLocale
                    // reports as current.
                    Locale usLocale = Locale.US;
                    if (CountryLocale.isFR()) {
                        usLocale = Locale.FRANCE;
                    } else if (CountryLocale.isUK()) {
                        usLocale = Locale.UK;
                    } else if (CountryLocale.isDE()) {
                        usLocale = Locale.GERMANY;
                    } else if (CountryLocale.isIT()) {
                        usLocale = Locale.ITALY;
                    } else if (CountryLocale.isES()) {
                        usLocale = new Locale("es", "ES");
                    } else if (CountryLocale.isIE()) {
                        usLocale = new Locale("en", "IE");
                    } else if (CountryLocale.isNL()) {
                        usLocale = new Locale("nl", "NL");
                    } else if (CountryLocale.isPL()) {
                        usLocale = new Locale("pl", "PL");
                    } else if (CountryLocale.isIN()) {
                        usLocale = new Locale("en", "IN");
                    } else if (CountryLocale.isBE()) {
                        usLocale = CountryLocale.getCurrentLocale();
                    } else if (CountryLocale.isAT()) {
                        usLocale = new Locale("de", "AT");
                    }

                    // on API 23 and lower, use yyyy instead of YYYY
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && templateFormat.contains("YYYY")) {
                        // SimpleDateFormat on Android accepts the week-year letter Y only from API
                        // 24. Older versions would throw, so the calendar year yyyy is used there.
                        templateFormat = templateFormat.replace("YYYY", "yyyy");
                    }

                    // An invalid pattern throws IllegalArgumentException here. parseLayoutMode's
                    // catch block then stops the rest of that mode's parsing.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(templateFormat, usLocale);
                    Date currentDate = new Date();
                    String templatetext = dateFormat.format(currentDate);

                    // Case is changed after formatting, with the same locale, so month and day
                    // names are affected too.
                    if (isLowerCase) {
                        templatetext = templatetext.toLowerCase(usLocale);
                    } else if (isUpperCase) {
                        templatetext = templatetext.toUpperCase(usLocale);
                    }

                    // The exact brace text, braces included, is replaced everywhere it occurs. Any
                    // later brace pair with different contents stays untouched.
                    String text2Replace = text.substring(beginIndex, endIndex + 1);
                    text = text.replace(text2Replace, templatetext);
                    Logger.i(LOG_TAG, "getFormatedCaptionText textFinal : " + text);
                }
            }
        }
        return text;
    }

    /**
     * Fills every field from the JSON in a fixed order. Any exception, such as a non-numeric
     * photo_count or a non-object "layouts", ends parsing at that point: later fields keep their
     * constructor defaults, and modes parsed so far remain.
     */
    private void parseTemplate(JSONObject jsonObj) {
        try {
            // Resets the photo, caption, raster, text-merge and thumbnail maps and the mode list
            // before they are refilled.
            photoSlotsByMode.clear();
            captionSlotsByMode.clear();
            coverSlotsByMode.clear();
            noTextslotMergeByMode.clear();
            thumbnailPaths.clear();
            layoutModes.clear();

            // Stored before any read, so toJSONString still works when a later step fails.
            json = jsonObj;

            if (jsonObj.opt(ID_KEY) != null) {
                this.templateId = jsonObj.getString(ID_KEY);
            }

            if (jsonObj.opt("template_shape") != null) {
                String shape = jsonObj.getString("template_shape");
                if ("square".equals(shape)) {
                    this.templateShape = 1;
                } else {
                    this.templateShape = 0;
                }
            }

            if (jsonObj.opt(VERSION_KEY) != null) {
                this.version = jsonObj.getString(VERSION_KEY);
            }

            // singlePhoto is set to true only when the count is exactly 1. It is never set back to
            // false.
            if (jsonObj.opt(PHOTO_COUNT_KEY) != null) {
                this.slotCount = jsonObj.getInt(PHOTO_COUNT_KEY);
                if (this.slotCount == 1) {
                    singlePhoto = true;
                }
            }

            // 1: cover, 2: rear, 0: inner
            if (jsonObj.opt(LAYOUT_TYPE_KEY) != null) {
                // Compared ignoring case. For example, "CoverRear" gives 2, and "spine" gives
                // 1000.
                String strLayoutType = jsonObj.getString(LAYOUT_TYPE_KEY);

                if (strLayoutType.compareToIgnoreCase(COVER_VALUE) == 0) {
                    this.layoutType = 1;
                } else if ((strLayoutType.compareToIgnoreCase(REAR_VALUE) == 0) || (strLayoutType.compareToIgnoreCase(COVER_REAR_VALUE) == 0)) {
                    this.layoutType = 2;
                } else if (strLayoutType.equalsIgnoreCase(INNER_VALUE)){
                    this.layoutType = 0;
                } else {
                    this.layoutType = 1000;
                }
            } else {
                this.layoutType = 1000;
            }

            // optString returns an empty string for a missing key, so the isEmpty check leaves the
            // path null in that case.
            if (!TextUtils.isEmpty(jsonObj.optString(TEMPLATE_THUMBNAIL_LIGHT_KEY))) {
                lightThumbnailPath = LayoutTemplateManager.makeInternaleStoragePath(jsonObj.optString(TEMPLATE_THUMBNAIL_LIGHT_KEY));
            }
            if (!TextUtils.isEmpty(jsonObj.optString(TEMPLATE_THUMBNAIL_DARK_KEY))) {
                darkThumbnailPath = LayoutTemplateManager.makeInternaleStoragePath(jsonObj.optString(TEMPLATE_THUMBNAIL_DARK_KEY));
            }

            // The explicit null fallback keeps rearCoverId null rather than empty when the key is
            // absent.
            rearCoverId = jsonObj.optString(REAR_COVER_TEMPLATE_ID_KEY, null);
            hidden = AppUtils.optBoolean(jsonObj, HIDDEN_KEY, false);

            // Modes are checked in a fixed order, and each is added to layoutModes before it is
            // parsed. While a mode is parsed, isSupportEnlargeMode therefore sees only the modes
            // added so far: for a cover with Default and Enlarge, Default photo slots get fit-init
            // true and Enlarge photo slots get false.
            if (jsonObj.opt(LAYOUTS_KEY) != null) {
                // The cast throws if "layouts" is not an object. The outer catch then skips every
                // later field.
                JSONObject jsonLayouts = (JSONObject) jsonObj.get(LAYOUTS_KEY);
                if (jsonLayouts.opt(LayoutMode.ModeDefault.getValue()) != null) {
                    layoutModes.add(LayoutMode.ModeDefault);
                    parseLayoutMode(jsonLayouts, LayoutMode.ModeDefault.getValue(), LayoutMode.ModeDefault);
                }
                if (jsonLayouts.opt(LayoutMode.ModeDefaultCP.getValue()) != null) {
                    layoutModes.add(LayoutMode.ModeDefaultCP);
                    parseLayoutMode(jsonLayouts, LayoutMode.ModeDefaultCP.getValue(), LayoutMode.ModeDefaultCP);
                }
                if (jsonLayouts.opt(LayoutMode.ModeEnlarge.getValue()) != null) {
                    layoutModes.add(LayoutMode.ModeEnlarge);
                    parseLayoutMode(jsonLayouts, LayoutMode.ModeEnlarge.getValue(), LayoutMode.ModeEnlarge);
                }
                if (jsonLayouts.opt(LayoutMode.ModeEnlargeCP.getValue()) != null) {
                    layoutModes.add(LayoutMode.ModeEnlargeCP);
                    parseLayoutMode(jsonLayouts, LayoutMode.ModeEnlargeCP.getValue(), LayoutMode.ModeEnlargeCP);
                }
            }

            // Reads the same count again after the modes are parsed; the value matches the earlier
            // read.
            if (jsonObj.opt(PHOTO_COUNT_KEY) != null) {
                this.slotCount = jsonObj.getInt(PHOTO_COUNT_KEY);
            }

            // Only an integer 1 counts as true. A missing key, 0 or other numbers give false.
            layoutOverlap = (jsonObj.optInt(IS_OVERLAP_KEY, 0) == 1) ? true : false;
            hidePhotoSlotBorder = (jsonObj.optInt(HIDE_PHOTOSLOT_BORDER_KEY, 0) == 1) ? true : false;

            // Without the key, foilPNG becomes an empty string, not null, and getFoilPNG returns
            // that.
            foilPNG = jsonObj.optString(FOIL_PNG_KEY);
            if(!TextUtils.isEmpty(foilPNG)){
                foilPNG = LayoutTemplateManager.makeInternaleStoragePath(foilPNG);
            }

            // 能否设置底纹和主题
            fixedBgColor = jsonObj.optString(FIXED_BG_COLOR_KEY, null);
            // 不允许修改背景图
            bgMenuDisable = AppUtils.optBoolean(jsonObj, BG_MENU_DISABLE_KEY, false);
            // 默认背景色
            String strBgColor = jsonObj.optString(DEFAULT_BG_COLOR_KEY, null);
            // An empty or missing value leaves defaultBackground null. The lookups for themes and
            // patterns may themselves return null for unknown names.
            if (!TextUtils.isEmpty(strBgColor)) {
                if (strBgColor.startsWith("#")) {
                    defaultBackground = new ColorFill(strBgColor);
                } else if (strBgColor.startsWith("theme_")) {
                    defaultBackground = DeveloperPreferences.getThemeByName(strBgColor);
                } else {
                    defaultBackground = DeveloperPreferences.getPatternByName(strBgColor);
                }
            }
            // The blacklist is rebuilt on every parse, even when the array is missing, so old
            // entries never survive.
            JSONArray blackListArray = jsonObj.optJSONArray("bg_color_blacklist");
            if (backgroundBlackList == null) {
                backgroundBlackList = new ArrayList<>();
            } else {
                backgroundBlackList.clear();
            }
            if (blackListArray != null && blackListArray.length() > 0) {
                for (int i = 0; i < blackListArray.length(); i++) {
                    String blacklistString = blackListArray.optString(i);
                    if (!TextUtils.isEmpty(blacklistString)) {
                        BackgroundFill blacklistItem = BackgroundFill.parseString(blacklistString);
                        if (blacklistItem != null) {
                            backgroundBlackList.add(blacklistItem);
                        }
                    }
                }
            }
            // Position strings other than empty, "left" or "right" leave position unchanged from
            // its constructor value of 0.
            String strPosition = jsonObj.optString(LayoutTemplateManager.positionKey);
            relatedTemplateId = jsonObj.optString(LayoutTemplateManager.replaceTplKey);

            String strCategory = jsonObj.optString(LayoutTemplateManager.attrKey);
            String strPhotoSharp = jsonObj.optString(PHOTO_SHARP_KEY);

            if (TextUtils.isEmpty(strPosition)) {
                position = 0;
            } else if (strPosition.equalsIgnoreCase("left")){
                position = 1;
            } else if (strPosition.equalsIgnoreCase("right")){
                position = 2;
            }

            // Unknown category strings likewise keep the constructor value of 0.
            if (TextUtils.isEmpty(strCategory)) {
                category = 0;
            } else if (strCategory.equalsIgnoreCase("social_book")) {
                category = 1;
            } else if (strCategory.equalsIgnoreCase("foil") || strCategory.equalsIgnoreCase("foil_alone")) {
                // foil and foil_alone share category 2; only foil_alone also sets foilAlone.
                if (strCategory.equalsIgnoreCase("foil_alone"))
                    foilAlone = true;
                category = 2;
            } else if (strCategory.equalsIgnoreCase("mask")) {
                category = 3;
            } else if (strCategory.equalsIgnoreCase("premade_book")) {
                category = 4;
            }

            // Unknown shape strings keep the constructor value of -1.
            if (TextUtils.isEmpty(strPhotoSharp)) {
                photoSharp = -1;
            } else if (strPhotoSharp.equalsIgnoreCase("portrait")) {
                photoSharp = 0;
            } else if (strPhotoSharp.equalsIgnoreCase("square")) {
                photoSharp = 1;
            } else if (strPhotoSharp.equalsIgnoreCase("landscape")) {
                photoSharp = 2;
            }

        } catch (Exception e) {
            // The error is only logged. The object stays usable, with whatever was parsed before
            // the failure.
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Fills each per-mode map for one mode from its child object. Each slot group is optional, and
     * a missing group leaves the mode out of that map, which is the case the getters' partner
     * fallback handles. A group's list is stored only after its loop ends, so an exception drops
     * that group and every later group, while groups stored earlier remain.
     */
    private void parseLayoutMode(JSONObject jsonObj, String jsonKey, LayoutMode layoutMode) {

        try {
            // Recorded first, so currentModeValue names the mode even when parsing it fails.
            currentModeValue = jsonKey;

            JSONObject jsonPhotoslotGroup = null;
            String slotKey = null;
            JSONObject jsonPhotoSlot = null;

            JSONObject jsonTextslotGroup = null;
            JSONObject jsonTextSlot = null;

            JSONObject jsonRasterslotGroup = null;
            JSONObject jsonRasterSlot = null;

            JSONObject jsonLineslotGroup = null;
            JSONObject jsonLineSlot = null;

            JSONObject jsonRectslotGroup = null;
            JSONObject jsonRectSlot = null;

            // Null if the mode's value is not an object. The first read below then throws, and the
            // catch block skips the whole mode.
            JSONObject jsonLayoutMode = jsonObj.optJSONObject(jsonKey);

            // read mode parameters
            boolean noTextslotMerge = (jsonLayoutMode.optInt(NO_TEXTSLOT_MERGE_KEY, 0) == 1) ? true : false;
            // Stored for every parsed mode, so isNoTextslotMerge reads an explicit value for it.
            noTextslotMergeByMode.put(layoutMode, noTextslotMerge);
            // Photo slots: each key becomes a PhotoSlot named after it, with x, y, w and h copied
            // only when present.
            if (jsonLayoutMode.optJSONObject(PHOTO_SLOTS_KEY) != null) {
                jsonPhotoslotGroup = jsonLayoutMode.optJSONObject(PHOTO_SLOTS_KEY);

                ArrayList<PhotoSlot> arrBothModePhotoSlots = new ArrayList<PhotoSlot>();
                Iterator<String> keys = jsonPhotoslotGroup.keys();
                while (keys.hasNext()) {
                    slotKey = keys.next();

                    if (jsonPhotoslotGroup.opt(slotKey) != null) {
                        PhotoSlot slot = new PhotoSlot();

                        slot.name = slotKey;

                        jsonPhotoSlot = jsonPhotoslotGroup.optJSONObject(slot.name);

                        if (jsonPhotoSlot.opt(X_KEY) != null) {
                            slot.x = (float) (jsonPhotoSlot.getDouble(X_KEY));
                        }
                        if (jsonPhotoSlot.opt(Y_KEY) != null) {
                            slot.y = (float) (jsonPhotoSlot.getDouble(Y_KEY));
                        }
                        if (jsonPhotoSlot.opt(WIDTH_KEY) != null) {
                            slot.width = (float) (jsonPhotoSlot.getDouble(WIDTH_KEY));
                        }
                        if (jsonPhotoSlot.opt(HEIGHT_KEY) != null) {
                            slot.height = (float) (jsonPhotoSlot.getDouble(HEIGHT_KEY));
                        }
                        if (!TextUtils.isEmpty(jsonPhotoSlot.optString(OVERLAP_SLOT_NAME_KEY))) {
                            slot.overlapSlotName = jsonPhotoSlot.optString(OVERLAP_SLOT_NAME_KEY);
                        }
                        // cover templates: photos start in fit mode unless enlarge mode is supported
                        if (layoutType == 1) {
                            // For cover layouts this depends on the modes added to layoutModes so
                            // far, as noted in parseTemplate.
                            if (isSupportEnlargeMode()) {
                                slot.setFitInit(false);
                            } else {
                                slot.setFitInit(true);
                            }
                        }
                        arrBothModePhotoSlots.add(slot);
                    }
                }
                // Sorted by name with String.compareTo, which is lexicographic and case-sensitive.
                // For example, "p10" sorts before "p2".
                Collections.sort(arrBothModePhotoSlots, new PhotoSlotComparator());
                photoSlotsByMode.put(layoutMode, arrBothModePhotoSlots);
            }
            // Caption slots: each key becomes a PhotoSlotBase. Both name and slotName are set to
            // the key, and values that are not objects are skipped.
            if (jsonLayoutMode.optJSONObject(TEXT_SLOTS_KEY) != null) {
                // read caption slots
                ArrayList<PhotoSlotBase> arrLayoutTemplateCaptionslots = new ArrayList<>();
                jsonTextslotGroup = jsonLayoutMode.optJSONObject(TEXT_SLOTS_KEY);
                Iterator<String> keys = jsonTextslotGroup.keys();
                while (keys.hasNext()) {
                    slotKey = keys.next();

                    if (jsonTextslotGroup.opt(slotKey) != null) {
                        PhotoSlotBase slot = new PhotoSlotBase();

                        slot.name = slot.slotName = slotKey;

                        jsonTextSlot = jsonTextslotGroup.optJSONObject(slot.name);

                        if (null == jsonTextSlot) { // defensive
                            continue;
                        }
                        if (jsonTextSlot.opt(X_KEY) != null) {
                            slot.x = (float) (jsonTextSlot.getDouble(X_KEY));
                        }
                        if (jsonTextSlot.opt(Y_KEY) != null) {
                            slot.y = (float) (jsonTextSlot.getDouble(Y_KEY));
                        }
                        if (jsonTextSlot.opt(WIDTH_KEY) != null) {
                            slot.width = (float) (jsonTextSlot.getDouble(WIDTH_KEY));
                        }
                        if (jsonTextSlot.opt(HEIGHT_KEY) != null) {
                            slot.height = (float) (jsonTextSlot.getDouble(HEIGHT_KEY));
                        }
                        if (!TextUtils.isEmpty(jsonTextSlot.optString(OVERLAP_SLOT_NAME_KEY))) {
                            slot.overlapSlotName = jsonTextSlot.optString(OVERLAP_SLOT_NAME_KEY);
                        }

                        // The text and placeholder are formatted once, at parse time, so any date
                        // in them is the date on which the template was loaded.
                        if (jsonTextSlot.opt(STR_KEY) != null) {
                            slot.text = formatDynamicCaption(
                                            jsonTextSlot.getString(STR_KEY));
                        }
                        if (jsonTextSlot.opt(PLACE_HOLDER_KEY) != null) {
                            slot.placeHolder = formatDynamicCaption(
                                    jsonTextSlot.getString(PLACE_HOLDER_KEY));
                        }
                        if (jsonTextSlot.opt(FACE_KEY) != null) {
                            slot.face = jsonTextSlot.getString(FACE_KEY);
                        }
                        if (jsonTextSlot.opt(ALIGN_KEY) != null) {
                            // Alignment, vertical alignment and font size strings are converted by
                            // their enums' fromString methods.
                            slot.align = WDCaption.Alignment.fromString(jsonTextSlot.getString(ALIGN_KEY));
                        }
                        if (jsonTextSlot.opt(VERTICAL_ALIGN_KEY) != null) {
                            slot.verticalAlign = WDCaption.VerticalAlign.fromString(jsonTextSlot.getString(VERTICAL_ALIGN_KEY));
                        }
                        if (jsonTextSlot.opt(SIZE_KEY) != null) {
                            slot.captionStyle = WDCaption.FontSize.fromString(jsonTextSlot.getString(SIZE_KEY));
                        }

                        //caption rotate
                        if (jsonTextSlot.opt(SLOT_ROTATE_KEY) != null) {
                            // A rotation of exactly 0 leaves the slot's own default rotation in
                            // place.
                            double angle = jsonTextSlot.optDouble(SLOT_ROTATE_KEY, 0);
                            if (java.lang.Double.compare(angle, 0) != 0) {
                                slot.rotation = (float) angle;
                            }
                        }

                        if (jsonTextSlot.opt(MAX_HEIGHT_KEY) != null) {
                            slot.maxHeight = (float) (jsonTextSlot.getDouble(MAX_HEIGHT_KEY));
                        }
                        if (jsonTextSlot.has(LEADING_KEY)) {
                            slot.leading = jsonTextSlot.optDouble(LEADING_KEY);
                        }
                        if (jsonTextSlot.has(TEXT_LEADING_AND_KEY)) {
                            slot.ratio = jsonTextSlot.optDouble(TEXT_LEADING_AND_KEY);
                        }
                        // -10000 marks a caption slot whose tracking was not given.
                        slot.tracking = jsonTextSlot.optInt(TEXT_TRACKING_KEY, -10000);
                        if (jsonTextSlot.has(TEXT_TOP_OFFSET_KEY)) {
                            slot.topOffset = (float) jsonTextSlot.optDouble(TEXT_TOP_OFFSET_KEY);
                        }

                        // Null when there is no colour key.
                        slot.color = jsonTextSlot.optString(COLOR_KEY, null);

                        // An empty or missing type defaults to SlotTag.Normal.
                        if (!TextUtils.isEmpty(jsonTextSlot.optString(CAPTION_TYPE_KEY))) {
                            slot.slotTag = PhotoSlotBase.SlotTag.fromString(jsonTextSlot.optString(CAPTION_TYPE_KEY));
                        } else {
                            slot.slotTag = PhotoSlotBase.SlotTag.Normal;
                        }
                        // optString gives an empty string rather than null when the key is
                        // missing, so ref is never null here.
                        slot.ref = jsonTextSlot.optString(REF_KEY);
                        slot.captionTitleSid = jsonTextSlot.optString("cap_title_sid");
                        slot.multiLines = AppUtils.optBoolean(jsonTextSlot, MULTI_LINES_KEY, false);

                        // The explicit null fallback keeps the value null, not empty, when the key
                        // is absent.
                        slot.fixedColorOptionsBgKey = jsonTextSlot.optString("fixed_color_options_bgkey", null);

                        if (jsonTextSlot.has(CUSTOM_FOIL_PATTERN_KEY) && !jsonTextSlot.isNull(CUSTOM_FOIL_PATTERN_KEY)) {
                            slot.customFoilPattern = LayoutTemplateManager.makeInternaleStoragePath(jsonTextSlot.optString(CUSTOM_FOIL_PATTERN_KEY));
                            // Wrapped with Universal Image Loader's file scheme, so the path can
                            // be handed to the image loader as a URI.
                            slot.customFoilPattern = ImageDownloader.Scheme.FILE.wrap(slot.customFoilPattern);
                        }
                        arrLayoutTemplateCaptionslots.add(slot);
                    }
                }

                //重新排序
                Collections.sort(arrLayoutTemplateCaptionslots, new CaptionSlotComparator());
                captionSlotsByMode.put(layoutMode, arrLayoutTemplateCaptionslots);
            }

            // Raster (pngslots) elements: each key becomes a PhotoElement labelled by it and
            // stored in coverSlotsByMode. Values that are not objects are skipped.
            if (jsonLayoutMode.optJSONObject(PNG_SLOTS_KEY) != null) {
                // read rasterslot
                ArrayList<PhotoElement> arrCoverSlotsInBothMode = new ArrayList<>();

                jsonRasterslotGroup = jsonLayoutMode.optJSONObject(PNG_SLOTS_KEY);
                Iterator<String> keys = jsonRasterslotGroup.keys();
                while (keys.hasNext()) {
                    slotKey = keys.next();

                    if (jsonRasterslotGroup.opt(slotKey) != null) {
                        PhotoElement slot = new PhotoElement();

                        slot.label = slotKey;

                        jsonRasterSlot = jsonRasterslotGroup.optJSONObject(slot.label);

                        if (null == jsonRasterSlot) {
                            continue;
                        }

                        if (jsonRasterSlot.opt(X_KEY) != null) {
                            slot.x = (float) (jsonRasterSlot.getDouble(X_KEY));
                        }
                        if (jsonRasterSlot.opt(Y_KEY) != null) {
                            slot.y = (float) (jsonRasterSlot.getDouble(Y_KEY));
                        }
                        if (jsonRasterSlot.opt(WIDTH_KEY) != null) {
                            slot.width = (float) (jsonRasterSlot.getDouble(WIDTH_KEY));
                        }
                        if (jsonRasterSlot.opt(HEIGHT_KEY) != null) {
                            slot.height = (float) (jsonRasterSlot.getDouble(HEIGHT_KEY));
                        }
                        if (!TextUtils.isEmpty(jsonRasterSlot.optString(OVERLAP_SLOT_NAME_KEY))) {
                            slot.overlapSlotName = jsonRasterSlot.optString(OVERLAP_SLOT_NAME_KEY);
                        }
                        // Each raster flag falls back to false through AppUtils.optBoolean when
                        // its key is missing.
                        slot.setIs_show_in_spine(AppUtils.optBoolean(jsonRasterSlot, IS_SHOW_IN_SPINE_KEY, false));
                        slot.setShowOriginal(AppUtils.optBoolean(jsonRasterSlot, SHOW_ORIGINAL_KEY, false));
                        slot.setRasterElement(AppUtils.optBoolean(jsonRasterSlot,IS_RASTER_KEY,false));
                        if (jsonRasterSlot.has(RASTER_COLOR_KEY)) {
                            slot.setRasterElementDefaultColor(jsonRasterSlot.optString(RASTER_COLOR_KEY));
                        }
                        slot.setRasterElementNoColorChange(AppUtils.optBoolean(jsonRasterSlot, IS_RASTER_NO_COLOR_CHANGE_KEY, false));
                        // sentiment
                        if (jsonRasterSlot.has(CANDIDATES_KEY)) {
                            // Marks the whole template as a sentiment template, not just this
                            // mode. The candidates object is parsed by the element itself.
                            sentiment = true;
                            slot.parseCandidates(jsonRasterSlot.optJSONObject(CANDIDATES_KEY));
                        }
                        slot.setHas_multiple_sentiments(AppUtils.optBoolean(jsonRasterSlot, HAS_MULTIPLE_SENTIMENTS_KEY, false));
                        if (jsonRasterSlot.opt(PNG_KEY) != null) {
                            slot.pngPath = LayoutTemplateManager.makeInternaleStoragePath(jsonRasterSlot.getString(PNG_KEY));
                            // Resolved to internal storage and then wrapped as a file URI, the
                            // same as customFoilPattern.
                            slot.pngPath = ImageDownloader.Scheme.FILE.wrap(slot.pngPath);
                        }

                        if (jsonRasterSlot.opt(POSITION_REF_SLOT_KEY) != null) {
                            slot.positionRefSlot = jsonRasterSlot.optString(POSITION_REF_SLOT_KEY);
                        }

                        // foil stays at its default unless the key exists; any integer above 0
                        // sets it to true.
                        if (jsonRasterSlot.opt(IS_FOIL_KEY) != null) {
                            slot.foil = jsonRasterSlot.optInt(IS_FOIL_KEY) > 0 ? true : false;
                        }
                        if (jsonRasterSlot.opt(LayoutTemplateManager.attrKey) != null) {
                            slot.attr = jsonRasterSlot.optString(LayoutTemplateManager.attrKey);
                        }

                        arrCoverSlotsInBothMode.add(slot);
                    }
                }

                //重新排序
                Collections.sort(arrCoverSlotsInBothMode, new RasterSlotComparator());
                // Sorted by label, lexicographically and case-sensitively.
                coverSlotsByMode.put(layoutMode, arrCoverSlotsInBothMode);
            }
            // Line slots: each box given by x, y, w and h is turned into a line through the box's
            // middle, along its longer side.
            if (jsonLayoutMode.optJSONObject(LINE_SLOTS_KEY) != null) {
                // read lineslot
                ArrayList<LineSlot> arrLineSlotsInBothMode = new ArrayList<>();

                jsonLineslotGroup = jsonLayoutMode.optJSONObject(LINE_SLOTS_KEY);
                Iterator<String> keys = jsonLineslotGroup.keys();
                while (keys.hasNext()) {
                    slotKey = keys.next();

                    if (jsonLineslotGroup.opt(slotKey) != null) {
                        LineSlot slot = new LineSlot();

                        slot.slotName = slotKey;

                        jsonLineSlot = jsonLineslotGroup.optJSONObject(slot.slotName);

                        if (null == jsonLineSlot) { // defensive
                            continue;
                        }
                        // A missing number reads as NaN. Comparisons with NaN are false, so such a
                        // slot takes the vertical branch with NaN coordinates.
                        float linex = (float) (jsonLineSlot.optDouble(X_KEY));
                        float liney = (float) (jsonLineSlot.optDouble(Y_KEY));
                        float width = (float) (jsonLineSlot.optDouble(WIDTH_KEY));
                        float height = (float) (jsonLineSlot.optDouble(HEIGHT_KEY));
                        float thickness = (float) (jsonLineSlot.optDouble(THICKNESS_KEY));

                        // A wider box gives a horizontal line. For example, x 0.1, y 0.2, w 0.5
                        // and h 0.02 give a line from (0.1, 0.21) to (0.6, 0.21).
                        if (width > height) {
                            slot.startX = linex;
                            slot.startY = liney + height / 2.f;
                            slot.endX = slot.startX + width;
                            slot.endY = slot.startY;
                            slot.thickness = thickness;
                        } else {
                            // Boxes whose height is at least their width give a vertical line. For
                            // example, x 0.3, y 0.1, w 0.02 and h 0.4 give a line from (0.31, 0.1)
                            // to (0.31, 0.5).
                            slot.startX = linex + width / 2.f;
                            slot.startY = liney;
                            slot.endX = slot.startX;
                            slot.endY = slot.startY + height;
                            slot.thickness = thickness;
                        }

                        if (jsonLineSlot.opt(COLOR_KEY) != null) {
                            slot.color = jsonLineSlot.optString(COLOR_KEY);
                        }

                        arrLineSlotsInBothMode.add(slot);
                    }
                }

                //重新排序
                Collections.sort(arrLineSlotsInBothMode, new LineSlotComparator());
                // Sorted by slotName before storing.
                lineSlotsByMode.put(layoutMode, arrLineSlotsInBothMode);
            }
            // Rect slots: each object value becomes a PhotoSlotData. A non-empty colour is kept in
            // its data field.
            if (jsonLayoutMode.optJSONObject(RECT_SLOTS_KEY) != null) {
                // read caption wrap area
                ArrayList<PhotoSlotData> arrCaptionWrapSlotsInBothMode = new ArrayList<>();

                jsonRectslotGroup = jsonLayoutMode.optJSONObject(RECT_SLOTS_KEY);
                Iterator<String> keys = jsonRectslotGroup.keys();
                while (keys.hasNext()) {
                    slotKey = keys.next();

                    if (jsonRectslotGroup.optJSONObject(slotKey) != null) {
                        PhotoSlotData slot = new PhotoSlotData();

                        slot.label = slotKey;

                        jsonRectSlot = jsonRectslotGroup.optJSONObject(slotKey);

                        if (null == jsonRectSlot) { // defensive
                            continue;
                        }

                        if (jsonRectSlot.opt(X_KEY) != null) {
                            slot.x = (float) (jsonRectSlot.optDouble(X_KEY));
                        }
                        if (jsonRectSlot.opt(Y_KEY) != null) {
                            slot.y = (float) (jsonRectSlot.optDouble(Y_KEY));
                        }
                        if (jsonRectSlot.opt(WIDTH_KEY) != null) {
                            slot.width = (float) (jsonRectSlot.optDouble(WIDTH_KEY));
                        }
                        if (jsonRectSlot.opt(HEIGHT_KEY) != null) {
                            slot.height = (float) (jsonRectSlot.optDouble(HEIGHT_KEY));
                        }
                        if (!TextUtils.isEmpty(jsonRectSlot.optString(COLOR_KEY))) {
                            slot.data = jsonRectSlot.optString(COLOR_KEY);
                        }

                        arrCaptionWrapSlotsInBothMode.add(slot);
                    }
                }
                //重新排序
                Collections.sort(arrCaptionWrapSlotsInBothMode, new TextWrapSlotComparator());
                // Sorted by label before storing in textWrapSlotsByMode.
                textWrapSlotsByMode.put(layoutMode, arrCaptionWrapSlotsInBothMode);
            }

            // Z-order entries are copied as strings in array order. getString coerces numbers to
            // text.
            if (jsonLayoutMode.optJSONArray(Z_ORDER_KEY) != null) {
                // read z Order
                ArrayList<String> arrZOrderInBothMode = new ArrayList<>();

                JSONArray jsonZOrderArray = jsonLayoutMode.optJSONArray(Z_ORDER_KEY);

                for (int i = 0; i < jsonZOrderArray.length(); i++) {
                    arrZOrderInBothMode.add(jsonZOrderArray.getString(i));
                }
                zOrderByMode.put(layoutMode, arrZOrderInBothMode);
            }

            // Raster areas: entries that are not objects are skipped, and missing coordinates read
            // as NaN.
            if (jsonLayoutMode.optJSONArray(RASTER_AREAS_KEY) != null) {
                //read raster areas
                ArrayList<RasterArea> arrRasterAreasInBothMode = new ArrayList<>();
                JSONArray jsonRasterAreaArray = jsonLayoutMode.optJSONArray(RASTER_AREAS_KEY);
                for (int i = 0; i < jsonRasterAreaArray.length(); i++) {
                    JSONObject jsonRasterAreaObject = jsonRasterAreaArray.optJSONObject(i);
                    if (null == jsonRasterAreaObject) { // defensive
                        continue;
                    }
                    RasterArea rasterArea = new RasterArea();
                    rasterArea.x = (float) (jsonRasterAreaObject.optDouble(X_KEY));
                    rasterArea.y = (float) (jsonRasterAreaObject.optDouble(Y_KEY));
                    rasterArea.width = (float) (jsonRasterAreaObject.optDouble(WIDTH_KEY));
                    rasterArea.height = (float) (jsonRasterAreaObject.optDouble(HEIGHT_KEY));
                    arrRasterAreasInBothMode.add(rasterArea);
                }
                rasterAreasByMode.put(layoutMode, arrRasterAreasInBothMode);
            }
        } catch (Exception e) {
            // Both printed and logged. Groups stored before the failure remain in their maps.
            e.printStackTrace();
            PhotoBookLogger.error(e.toString());
        }
    }

    /**
     * Returns a RectF whose fields are margins, not a rectangle. left is the smallest x, top the
     * smallest y, right is 1 minus the largest x+w, and bottom is 1 minus the largest y+h, all in
     * the template's unit space. Returns null when neither default mode was parsed.
     */
    public RectF getDefaultLayoutMargins() {
        if (containsLayoutMode(LayoutMode.ModeDefault) ||
                containsLayoutMode(LayoutMode.ModeDefaultCP)) {
            ArrayList<PhotoSlot> slots = null;
            // Text-only templates measure their caption slots; others measure their photo slots.
            // Each tries ModeDefault first and then ModeDefaultCP.
            if (isTextOnlyTemplate()) {
                slots = (ArrayList<PhotoSlot>) (ArrayList<?>) getLayoutTemplateCaptionSlots(LayoutMode.ModeDefault);
                if (null == slots || slots.size() <= 0) {
                    slots = (ArrayList<PhotoSlot>) (ArrayList<?>) getLayoutTemplateCaptionSlots(LayoutMode.ModeDefaultCP);
                }
            } else {
                slots = getLayoutTemplatePhotoSlots(LayoutMode.ModeDefault);
                if (null == slots || slots.size() <= 0) {
                    slots = getLayoutTemplatePhotoSlots(LayoutMode.ModeDefaultCP);
                }
            }
            PhotoSlot leftMostSlot = null, rightMostSlot = null, topMostSlot = null, bottomMostSlot = null;
            // The first slot seeds all four extremes, and each later slot replaces an extreme it
            // exceeds.
            for (PhotoSlot slot : slots) {
                if (null == leftMostSlot) {
                    leftMostSlot = slot;
                }
                if (null == topMostSlot) {
                    topMostSlot = slot;
                }
                if (null == rightMostSlot) {
                    rightMostSlot = slot;
                }
                if (null == bottomMostSlot) {
                    bottomMostSlot = slot;
                }

                if (slot.x < leftMostSlot.x) {
                    leftMostSlot = slot;
                }
                if (slot.y < topMostSlot.y) {
                    topMostSlot = slot;
                }
                if ((slot.x + slot.width) > (rightMostSlot.x + rightMostSlot.width)) {
                    rightMostSlot = slot;
                }
                if ((slot.y + slot.height) > (bottomMostSlot.y + bottomMostSlot.height)) {
                    bottomMostSlot = slot;
                }
            }
            // For example, slots (x 0.1, y 0.1, w 0.3, h 0.8) and (x 0.5, y 0.05, w 0.4, h 0.9)
            // give a left of 0.1, a top of 0.05, a right of 0.1 and a bottom of 0.05.
            return new RectF(leftMostSlot.x,
                    topMostSlot.y,
                    1 - rightMostSlot.x - rightMostSlot.width,
                    1 - bottomMostSlot.y - bottomMostSlot.height);
        }
        return null;
    }

    /**
     * Shrink is never offered for text-only templates. Other templates need ModeDefault or
     * ModeDefaultCP to have been parsed.
     */
    public boolean isSupportShrinkMode() {
        if (isTextOnlyTemplate()) {
            return false;
        } else {
            if (null != layoutModes && layoutModes.size() > 0) {
                return (layoutModes.contains(LayoutMode.ModeDefault) || layoutModes.contains(LayoutMode.ModeDefaultCP));
            }
            return false;
        }
    }

    /**
     * True when either enlarge variant was parsed. parseLayoutMode also calls this while modes are
     * still being added.
     */
    public boolean isSupportEnlargeMode() {
        if (null != layoutModes && layoutModes.size() > 0) {
            return (layoutModes.contains(LayoutMode.ModeEnlarge) || layoutModes.contains(LayoutMode.ModeEnlargeCP));
        }
        return false;
    }

    /**
     * True when either CP variant was parsed.
     */
    public boolean isSupportCaptionMode() {
        if (null != layoutModes && layoutModes.size() > 0) {
            return (layoutModes.contains(LayoutMode.ModeDefaultCP) || layoutModes.contains(LayoutMode.ModeEnlargeCP));
        }
        return false;
    }

    /**
     * An exact membership test, with no partner or CP fallback.
     */
    public boolean isSupportMode(WDPage.LayoutMode mode) {
        if (null != layoutModes && layoutModes.size() > 0) {
            return layoutModes.contains(mode);
        }
        return false;
    }

    /**
     * Because slotCount stays 0 when photo_count is missing, a template without that key counts as
     * text-only.
     */
    public boolean isTextOnlyTemplate() {
        return slotCount <= 0;
    }

    /**
     * True when at least one of the two preview paths was given.
     */
    public boolean havePreviewThumbnail() {
        return !TextUtils.isEmpty(darkThumbnailPath) || !TextUtils.isEmpty(lightThumbnailPath);
    }

    public int getPosition() {
        return position;
    }

    /**
     * The package-private setters let code in the same package override the parsed position,
     * related id and category.
     */
    void setPosition(int pos) {
        this.position = pos;
    }

    public String getRelatedTemplateId() {
        return relatedTemplateId;
    }

    void setRelatedTemplateId(String related) {
        this.relatedTemplateId = related;
    }

    /**
     * Returns this template when there is no related id or when LayoutTemplateManager does not
     * know the id, so the result is never null.
     */
    public LayoutTemplate getRelatedTemplate() {
        if (TextUtils.isEmpty(relatedTemplateId)) {
            return this; // return myself
        }
        LayoutTemplate related = LayoutTemplateManager.getInstance().getLayoutTemplate(relatedTemplateId);
        if (null == related) {
            return this; // if invalid relatedTemplateId , return myself
        }
        return related;
    }

    public int getCategory() {
        return category;
    }

    void setCategory(int cat) {
        this.category = cat;
    }

    public int getPhotoSharp() {
        return photoSharp;
    }

    /**
     * Returns the first caption slot of the mode, or its partner, whose tag is the same enum
     * constant and whose ref equals the given ref exactly. Returns null otherwise.
     */
    public PhotoSlotBase getTypedCaptionSlot(WDPage.LayoutMode layoutMode, String ref, PhotoSlotBase.SlotTag slotTag) {
        ArrayList<PhotoSlotBase> slots = getLayoutTemplateCaptionSlots(layoutMode);
        if (null != slots) {
            for (PhotoSlotBase slot : slots) {
                if (null != slot.slotTag) {
                    if (slot.slotTag == slotTag) {
                        if (slot.ref.equals(ref)) {
                            return slot;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isSocialTemplate() {
        return category == 1;
    }

    /**
     * Tries the mode itself, then its enlarge/shrink partner, then its CP twin. The CP twin is
     * returned even when it is not present either. For example, ModeEnlarge with only
     * ModeDefaultCP parsed returns ModeEnlargeCP.
     */
    public WDPage.LayoutMode findRelevantLayoutMode(WDPage.LayoutMode srcMode) {
        if (layoutModes.contains(srcMode)) {
            return srcMode;
        }

        LayoutMode dstMode = LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(srcMode);
        if (layoutModes.contains(dstMode)) {
            return dstMode;
        }

        dstMode = LayoutTemplate.findRelevantLayoutModeByCP(srcMode);
        if (layoutModes.contains(dstMode)) {
            return dstMode;
        }

        return dstMode;
    }

    /**
     * Pairs Default with Enlarge and DefaultCP with EnlargeCP, in both directions. Any other mode
     * gives null.
     */
    public static WDPage.LayoutMode findRelevantLayoutModeByEnlargeShrink(WDPage.LayoutMode srcMode) {
        if (srcMode == LayoutMode.ModeDefault) {
            return LayoutMode.ModeEnlarge;
        } else if (srcMode == LayoutMode.ModeEnlarge) {
            return LayoutMode.ModeDefault;
        } else if (srcMode == LayoutMode.ModeDefaultCP) {
            return LayoutMode.ModeEnlargeCP;
        } else if (srcMode == LayoutMode.ModeEnlargeCP) {
            return LayoutMode.ModeDefaultCP;
        }
        return null;
    }

    /**
     * Pairs each mode with its CP twin in both directions: Default with DefaultCP and Enlarge with
     * EnlargeCP. Any other mode gives null.
     */
    public static WDPage.LayoutMode findRelevantLayoutModeByCP(WDPage.LayoutMode srcMode) {
        if (srcMode == LayoutMode.ModeDefault) {
            return LayoutMode.ModeDefaultCP;
        } else if (srcMode == LayoutMode.ModeEnlarge) {
            return LayoutMode.ModeEnlargeCP;
        } else if (srcMode == LayoutMode.ModeDefaultCP) {
            return LayoutMode.ModeDefault;
        } else if (srcMode == LayoutMode.ModeEnlargeCP) {
            return LayoutMode.ModeEnlarge;
        }
        return null;
    }

    /**
     * Maps both default variants to ModeDefaultCP and both enlarge variants to ModeEnlargeCP.
     */
    public static WDPage.LayoutMode convertNormalModeToSocialMode(WDPage.LayoutMode srcMode) {
        switch (srcMode) {
            case ModeDefault:
            case ModeDefaultCP:
                return LayoutMode.ModeDefaultCP;
            case ModeEnlarge:
            case ModeEnlargeCP:
                return LayoutMode.ModeEnlargeCP;
            // Any other mode also becomes ModeDefaultCP.
            default:
                return LayoutMode.ModeDefaultCP;
        }
    }

    /**
     * Picks the caption slot with the smallest y, using 0 as the marker for "nothing picked yet".
     * For example, y values 0.5, 0.2 and 0.7 pick the slot at 0.2. An empty list gives null.
     */
    public PhotoSlotBase getTopCaption(WDPage.LayoutMode mode) {
        PhotoSlotBase cap = null;
        float lastY = 0;
        for (PhotoSlotBase slot : getLayoutTemplateCaptionSlots(mode)) {
            if (lastY == 0 || lastY > slot.y) {
                lastY = slot.y;
                cap = slot;
            }
        }
        return cap;
    }

    /**
     * Picks the caption slot with the largest y. For example, y values 0.5, 0.2 and 0.7 pick the
     * slot at 0.7. An empty list gives null.
     */
    public PhotoSlotBase getBottomCaption(WDPage.LayoutMode mode) {
        PhotoSlotBase cap = null;
        float maxY = 0;
        for (PhotoSlotBase slot : getLayoutTemplateCaptionSlots(mode)) {
            if (maxY == 0 || maxY < slot.y) {
                maxY = slot.y;
                cap = slot;
            }
        }
        return cap;
    }

    /**
     * Category 2 covers both the foil and foil_alone attributes; isFoilAlone tells them apart.
     */
    public boolean isFoil() {
        return category == 2;
    }

    public boolean isFoilAlone() {
        return foilAlone;
    }

    public boolean isMask() {
        return category == 3;
    }

    /**
     * An empty string, not null, when the template has no foil image.
     */
    public String getFoilPNG() {
        return foilPNG;
    }

    /**
     * True when fixed_bg_color was present and non-empty.
     */
    public boolean isBgFixed() {
        return !TextUtils.isEmpty(fixedBgColor);
    }

    public boolean isBgMenuDisable() {
        return bgMenuDisable;
    }

    public String getFixedBgColor() {
        return fixedBgColor;
    }

    /**
     * May be a ColorFill, a theme or a pattern, depending on the prefix of default_bg_color, or
     * null.
     */
    public BackgroundFill getDefaultBackground() {
        return defaultBackground;
    }

    /**
     * Returns the live list that is rebuilt on each parse, not a copy.
     */
    public List<BackgroundFill> getBackgroundBlackList() {
        return backgroundBlackList;
    }
    public boolean hasRearCoverId() {
        return !TextUtils.isEmpty(rearCoverId);
    }

    public String getRearCoverID() {
        return rearCoverId;
    }

    /**
     * Only the JSON flag; manualHide is tracked separately.
     */
    public boolean isHidden() {
        return hidden;
    }

    public boolean isManualHide() {
        return manualHide;
    }

    public void setManualHide(boolean manualHide) {
        this.manualHide = manualHide;
    }

    /**
     * True once any raster slot in any mode declared candidates.
     */
    public boolean isSentiment() {
        return sentiment;
    }

    /**
     * Returns null for an empty id. Otherwise it returns the name of the first matching candidate
     * among the sentiment raster elements of the mode, or its partner, and falls back to the id
     * itself when no candidate matches or there are no raster elements.
     */
    public String getSentimentDisplayName(WDPage.LayoutMode layoutMode, String sentimentId) {
        if (TextUtils.isEmpty(sentimentId)) {
            return null;
        }
        ArrayList<PhotoElement> rasterSlotArrayList = getLayoutTemplateCoverSlots(layoutMode);
        if (rasterSlotArrayList == null) {
            return sentimentId;
        }
        for(PhotoElement slot : rasterSlotArrayList) {
            if (slot.isSentiment()) {
                PhotoElement.Candidate candidate = slot.getCandidate(sentimentId);
                if (candidate != null) {
                    return candidate.getName();
                }
            }
        }
        return sentimentId;
    }

    /**
     * Each comparator orders by the slot's key name with String.compareTo, so ordering is
     * lexicographic and case-sensitive. For example, "P1" sorts before "p0".
     */
    private static class RasterSlotComparator implements Comparator<PhotoElement> {

        @Override
        public int compare(PhotoElement lhs, PhotoElement rhs) {
            return lhs.label.compareTo(rhs.label);
        }
    }

    private static class PhotoSlotComparator implements Comparator<PhotoSlot> {

        @Override
        public int compare(PhotoSlot lhs, PhotoSlot rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    }

    private static class CaptionSlotComparator implements Comparator<PhotoSlotBase> {

        @Override
        public int compare(PhotoSlotBase lhs, PhotoSlotBase rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    }

    private static class LineSlotComparator implements Comparator<LineSlot> {

        @Override
        public int compare(LineSlot lhs, LineSlot rhs) {
            return lhs.slotName.compareTo(rhs.slotName);
        }
    }

    private static class TextWrapSlotComparator implements Comparator<PhotoSlotData> {

        @Override
        public int compare(PhotoSlotData lhs, PhotoSlotData rhs) {
            return lhs.label.compareTo(rhs.label);
        }
    }

}

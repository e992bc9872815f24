/*
 * Turns one mask template JSON object into photo slots, caption slots and color backgrounds plus a
 * few scalar attributes. The constructor runs the whole parse, and the template id is left for the
 * caller to set, as MaskConfig does with the map key. Each list is cleared before it is refilled,
 * and array entries that are not JSON objects are skipped. Any exception inside the parse is
 * caught and printed, leaving the template with whatever had been read up to that point.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import android.graphics.Color;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaskTemplate {
    protected static String faceVAnchorKey = "face_v_anchor";
    protected static String faceMouthWidthRatioKey = "face_mouth_w_r";
    protected static String sortIndexKey = "sort_index";
    protected static String maskTypeKey = "mask_type";
    protected static String maskLayerKey= "mask_layer";
    protected static String photoSlotKey = "photo_slot";
    protected static String textSlotKey = "text_slot";
    public static String backgroundListKey = "background_list";
    public static String nameKey = "name";
    public static String xKey = "x";
    public static String yKey = "y";
    public static String wKey = "w";
    public static String hKey = "h";
    public static String needWidthKey = "need_width";
    public static String needHeightKey = "need_height";
    public static String thumbnailKey = "thumbnail";
    protected static String faceKey = "face";
    protected static String faceUrlKey = "face_url";
    protected static String defaultTextKey = "default_text_key";
    public static String alignKey = "align";
    protected static String colorKey = "color";
    protected static String textScaleKey = "text_scale_android";
    protected static String textSpacingKey = "text_spacing_android";
    protected static String textTopOffsetKey = "text_top_offset_android";
    protected static String lineSpacingKey = "line_spacing_android";
    protected static String topSpacingKey = "top_spacing";
    protected static String maxAreaKey = "max_area";
    protected static String lineHeightKey = "line_height";
    protected static String maxLineKey = "max_line";
    protected static String addImageScaleKey = "add_image_scale";
    protected static final String TAG = MaskTemplate.class.getSimpleName();
    protected static float baseWidth = 1000;
    protected static float baseHeight = 1000;
    protected int sortIndex;
    protected int maskType;
    protected String maskLayer;
    protected String sampleUrl;
    protected String title;
    protected String templateId;
    /**
     * Filled in JSON array order; the getters return these lists themselves, so callers share and
     * can change them.
     */
    protected ArrayList<PhotoSlot> photoSlots=new ArrayList<>();
    protected ArrayList<CaptionSlot> captionSlots= new ArrayList<>();
    protected List<MaskColorBg> colorBackgrounds =new ArrayList<>();
    protected JSONObject json = null;// Primary Json
    private String combineType;
    private int layer;

    /**
     * A null json leaves every list empty and the other fields at their defaults, because the
     * first read from it throws and the parse catches that.
     */
    public MaskTemplate(JSONObject json) {
        parseLayoutTemplateJson(json);
    }

    public List<MaskColorBg> getMaskColorBgs(){
        return colorBackgrounds;
    }
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getMaskLayer() {
        return maskLayer;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public int getMask_type() {
        return maskType;
    }

    public ArrayList<PhotoSlot> getPhotoSlots(){
        return photoSlots;
    }
    public PhotoSlot getPhotoSlot(String name){
        if(photoSlots==null && photoSlots.isEmpty()){
            return null;
        }
        // Names compare ignoring case, and the first matching slot in JSON order is returned.
        for (PhotoSlot slot : photoSlots) {
            if(slot.name.equalsIgnoreCase(name)){
                return slot;
            }
        }
        return null;
    }
    public ArrayList<CaptionSlot> getCaptionSlots(){
        return captionSlots;
    }
    /**
     * The first text_slot entry counts as the default caption slot; null when there are none.
     */
    public CaptionSlot getDefaultCaptionSlot(){
        if (captionSlots != null && captionSlots.size()>0){
            return captionSlots.get(0);
        }
        return null;
    }
    /**
     * These three checks read the slot count: more than one is multi, exactly one is single.
     */
    public boolean hasPhotoSlot(){
        return  getPhotoSlots().size()>0;
    }
    public boolean isMultiPhotoSlot(){
        return  getPhotoSlots().size()>1;
    }
    public boolean isSinglePhotoSlot(){
        return  getPhotoSlots().size()==1;
    }

    public String getCombine_type() {
        return combineType;
    }

    public int getLayer() {
        return layer;
    }

    protected void parseLayoutTemplateJson(JSONObject json){
        try {
            this.json = json;

            // Title is always blank; no key is read for it.
            this.title = "";

            this.maskLayer =json.optString(maskLayerKey);
            this.maskType =json.optInt(maskTypeKey);
            this.sampleUrl =json.optString(thumbnailKey);

            // layer and sort_index fall back to 0 when absent.
            layer=json.optInt("layer");
            combineType=json.optString("combine_type");
            sortIndex=json.optInt(sortIndexKey);

            // Clearing first lets a repeated parse replace the slots instead of appending to them.
            photoSlots.clear();
            JSONArray photoSlotArr = json.optJSONArray(photoSlotKey);
            if(photoSlotArr!=null) for(int j = 0; j< photoSlotArr.length(); j++){
                JSONObject photoSlotJson = photoSlotArr.optJSONObject(j);
                if(photoSlotJson != null){
                    PhotoSlot photoSlot = new PhotoSlot();
                    photoSlot.name = photoSlotJson.optString(nameKey);
                    // optDouble with no fallback yields NaN when a key is absent, so a missing
                    // coordinate or size becomes a NaN float.
                    photoSlot.x = (float) photoSlotJson.optDouble(xKey);
                    photoSlot.y = (float) photoSlotJson.optDouble(yKey);
                    photoSlot.width = (float) photoSlotJson.optDouble(wKey);
                    photoSlot.height = (float) photoSlotJson.optDouble(hKey);

                    // A missing add_image_scale means a scale of 1.
                    photoSlot.scale= (float) photoSlotJson.optDouble(addImageScaleKey,1);

                    //for slot ai detecting
                    photoSlot.needWidth=(float) photoSlotJson.optDouble(needWidthKey);
                    photoSlot.needHeight=(float) photoSlotJson.optDouble(needHeightKey);
                    // An absent face value becomes NaN, and since NaN > 0 is false,
                    // isMouthDetecting returns false for that slot.
                    photoSlot.faceVAnchor= (float) photoSlotJson.optDouble(faceVAnchorKey);
                    photoSlot.faceMouthWidthRatio = (float) photoSlotJson.optDouble(faceMouthWidthRatioKey);

                    photoSlots.add(photoSlot);
                }
            }

            captionSlots.clear();
            JSONArray textSlotArr = json.optJSONArray(textSlotKey);
            if(textSlotArr!=null) for(int j = 0; j< textSlotArr.length(); j++){
                JSONObject captionSlotJson = textSlotArr.optJSONObject(j);
                if(captionSlotJson != null){
                    CaptionSlot sub = new CaptionSlot();
                    // The slot's name key is stored as its content.
                    sub.content = captionSlotJson.optString(nameKey);
                    sub.maxCount=captionSlotJson.optInt("max_count");
                    sub.left = (float) captionSlotJson.optDouble(xKey);
                    sub.top = (float) captionSlotJson.optDouble(yKey);
                    sub.width = (float) captionSlotJson.optDouble(wKey);
                    sub.height = (float) captionSlotJson.optDouble(hKey);
                    // lineHeight is fixed at 1; the JSON line_height value goes to lineHeight2
                    // instead.
                    sub.lineHeight=1f;
                    sub.fontName = captionSlotJson.optString(faceKey);
                    sub.fontUrl = captionSlotJson.optString(faceUrlKey);
                    // Alignment is always center here; the align key is not read for caption
                    // slots.
                    sub.align = "center";
                    sub.defaultText =captionSlotJson.optString(defaultTextKey);
                    // Missing keys fall back to 1 for slotScale and to 0 for the three values
                    // after it.
                    sub.slotScale=(float)captionSlotJson.optDouble(textScaleKey,1);
                    sub.topSpacing=(float)captionSlotJson.optDouble(textSpacingKey,0);
                    sub.slotRotate=(float)captionSlotJson.optDouble(textTopOffsetKey,0);
                    sub.lineSpacing=(float)captionSlotJson.optDouble(lineSpacingKey,0);//上下间距
                    sub.topSpacing2=(float)captionSlotJson.optDouble(topSpacingKey,0);
                    // Color.parseColor throws on text it cannot parse; the catch prints it and
                    // leaves color at its prior value, so the slot is still added.
                    try {
                        sub.color=Color.parseColor(captionSlotJson.optString(colorKey));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A missing max_line reads as 0, which isMultiLine treats as multi-line.
                    sub.maxLine=captionSlotJson.optInt(maxLineKey);
                    sub.lineHeight2=(float)captionSlotJson.optDouble(lineHeightKey,1);//行高
                    // Without max_area, offset stays null; with it, missing x and y default to 0
                    // and w and h to 1.
                    JSONObject maxAreaJson=captionSlotJson.optJSONObject(maxAreaKey);
                    if (maxAreaJson!=null) {
                        CaptionTransform offset=new CaptionTransform();
                        offset.left=(float)maxAreaJson.optDouble(xKey,0);
                        offset.top=(float)maxAreaJson.optDouble(yKey,0);
                        offset.width=(float)maxAreaJson.optDouble(wKey,1);
                        offset.height=(float)maxAreaJson.optDouble(hKey,1);
                        sub.offset=offset;
                    }

                        // Every object entry is added, whether or not its color parsed.
                        captionSlots.add(sub);
                        Logger.debug(TAG, String.format(Locale.getDefault(),"parseLayoutTemplateJson--->%s, %f, %f, %f",
                                sub.fontName,sub.slotScale,sub.topSpacing,sub.slotRotate));
                }
            }

            JSONArray arr = json.optJSONArray(backgroundListKey);
            // Backgrounds are cleared before the null check, so a template without background_list
            // ends with an empty list.
            colorBackgrounds.clear();

            if (arr != null) {
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        MaskColorBg maskColorBg=new MaskColorBg();
                        maskColorBg.color=obj.optString("color");
                        maskColorBg.foreground=obj.optString("foreground");
                        maskColorBg.background=obj.optString("background");
                        maskColorBg.sort=obj.optInt("sort");
                        // is_default is kept as the raw int, 0 when absent.
                        maskColorBg.isDefault=obj.optInt("is_default");
                        maskColorBg.defaultTextColor=obj.optString("default_text_color");
                        JSONArray textColorsArr=obj.optJSONArray("text_color");
                        // textColors stays null, not empty, when text_color is absent or not an
                        // array.
                        if(textColorsArr!=null){
                            maskColorBg.textColors=new ArrayList<String>();
                            for (int j=0;j<textColorsArr.length();j++){
                                maskColorBg.textColors.add(textColorsArr.optString(j));

                            }

                        }
                        colorBackgrounds.add(maskColorBg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Holds one holiday card address-design layout parsed from JSON and serves its text slots,
 * template image URLs and a cart payload. The constructor hands the layout to
 * parseLayoutTemplateJson, which stores the raw object and reads identifiers and sizes;
 * _parseHelper then starts image downloads and builds two slot lists, one from text.template_0 and
 * one from text.template_1. The address2OptionMode flag picks which list most slot getters and
 * toCartJSON use, so it should be set before reading slots or building cart JSON. The raw layout
 * is kept so copy() can rebuild the template and the JSON exports can emit it as received.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.ImageCacheManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description HolidayCard Template
 */
public class MDHolidayCardAddressDesignTemplate {

    public static String TAG = MDHolidayCardAddressDesignTemplate.class.getSimpleName();
    public static String DEFAULTCAPTION = "txt";

    // Layout Template Key
    public static String LTFONT = "font";
    public static String LTALIGN = "align";

    public static String LTKERNING = "kerning";
    public static String LTLEADING = "leading";
    public static String PANX = "pan_x";
    public static String PANY = "pan_y";

    /**
     * Keys looked up in the layout JSON and written back out by toCartJSON.
     */
    public static String LTID = "id";
    public static String SDESIGNS = "designs";
    private static String SDESIGNID = "design_id";          // original DesignID
    private static String SDRADESIGNID = "ra_design_id";
    private static String SCATEGORYID = "category_id";
    private static String SDESIGNPAID = "design_pa_id";

    public static String LTX = "x";
    public static String LTY = "y";
    public static String LTW = "w";
    public static String LTH = "h";

    private static String SIMAGESRC = "ra_url";
    private static String FIMAGESRC = "front_web";
    private static String BIMAGESRC = "background_web";

    private static String SPHOTO = "photo";
    private static String STEXT  = "text";
    private static String SDIECUTS= "die_cuts";
    private static String SDIECUTID= "die_cut_id";
    private static String SORIENTATION = "orientation";
    private static String SOVERLAY="overlay";
    private static String STHUMB="web_icon";
    private static String SPRODUCTNAME="product_name";
    private static String SCAPTION="caption";
    private static String PRINTH="print_h";
    private static String PRINTW="print_w";
    private static String WEBH="web_h";
    private static String WEBW="web_w";
    private static String OPTIONID="option_id";
    private static String MULTILINE ="multiline";
    private static String COLOR = "color";
    private static String SIZE = "size";

    private static String MUSTEDIT = "must_edit";

    protected String layoutTemplateID;
    protected String categoryID;
    protected String productName;
    protected String templateCaption;
    protected String designID;
    protected String designPAID;
    /**
     * Each photo map is keyed by layoutTemplateID; the URL getters look up the current ID and
     * return null when no entry exists for it.
     */
    protected HashMap<String, String> templatePhotoUriMap = new HashMap<String, String>();
    protected HashMap<String, String> templatePhotoFrontUriMap = new HashMap<String, String>();
    protected HashMap<String, String> templatePhotoBackgroundUriMap = new HashMap<String, String>();
    /**
     * Slots from text.template_0, used while address2OptionMode is off; template_1 slots go to the
     * list below and are used while it is on.
     */
    protected ArrayList<MDHolidayCardAddressDesignTextSlot> textSlotList= new ArrayList<MDHolidayCardAddressDesignTextSlot>();
    protected ArrayList<MDHolidayCardAddressDesignTextSlot> textSlotListWithAddress2Option = new ArrayList<MDHolidayCardAddressDesignTextSlot>();

    protected int printH;
    protected int printW;

    protected String optionID;

    /**
     * Chooses between the two slot lists; copy() carries it over, but parsing never sets it.
     */
    protected boolean address2OptionMode = false;

    protected int webH = 0;
    protected int webW = 0;

    // JSON Object
    private JSONObject    original_layout = null;

    public MDHolidayCardAddressDesignTemplate(JSONObject layoutJSON) {
        this.parseLayoutTemplateJson(layoutJSON);
    }

    public ArrayList<MDHolidayCardAddressDesignTextSlot> getReturningAddressTextSlotList() {
        if(address2OptionMode) {
            return textSlotListWithAddress2Option;
        }
        else {
            return textSlotList;
        }
    }

    /**
     * Searches only textSlotList, whatever the mode, updates the first slot whose caption maps to
     * inType, and stops; since types come from caption matching in getType, a second slot of the
     * same type is left unchanged.
     */
    public void updateTextSlotByType(MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE inType, MDHolidayCardAddressDesignTextSlot inSlot) {
        for(MDHolidayCardAddressDesignTextSlot slot : textSlotList) {
            if(slot.getType() == inType) {
                // Only a changed text is copied; a case-only difference counts as a change.
                if(slot.txt.compareTo(inSlot.txt) != 0) {
                    slot.txt = inSlot.txt;
                }
                break;
            }
        }
    }

    /**
     * With the mode off, textSlotList is searched first and the template_1 list is the fallback,
     * so an ADDRESS2 slot is found even when only the second layout has one; with the mode on,
     * only the template_1 list is searched. Null means no searched list has one.
     */
    public MDHolidayCardAddressDesignTextSlot getAddress2TextSlot() {
        if(!address2OptionMode) {
            for(MDHolidayCardAddressDesignTextSlot slot : textSlotList) {
                if(slot.getType() == MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2) {
                    return slot;
                }
            }

            for(MDHolidayCardAddressDesignTextSlot slot : textSlotListWithAddress2Option) {
                if(slot.getType() == MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2) {
                    return slot;
                }
            }
        }
        else {
            for(MDHolidayCardAddressDesignTextSlot slot : textSlotListWithAddress2Option) {
                if(slot.getType() == MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2) {
                    return slot;
                }
            }
        }

        return null;
    }

    /**
     * Unlike getAddress2TextSlot there is no fallback: only the list for the current mode is
     * searched, giving the first match or null.
     */
    public MDHolidayCardAddressDesignTextSlot getTextSlotByType(MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE inType) {
        if(address2OptionMode) {
            for(MDHolidayCardAddressDesignTextSlot slot : textSlotListWithAddress2Option) {
                if(slot.getType() == inType) {
                    return slot;
                }
            }
        }
        else {
            for(MDHolidayCardAddressDesignTextSlot slot : textSlotList) {
                if(slot.getType() == inType) {
                    return slot;
                }
            }
        }

        return null;
    }

    public String getHolidayCardTemplatePhotoURL() {
        if(!templatePhotoUriMap.containsKey(layoutTemplateID)) {
            return  null;
        }

        String url = templatePhotoUriMap.get(layoutTemplateID);
        return url;
    }

    public String getHolidaCardTemplateFrontPhotoURL() {
        if(!templatePhotoFrontUriMap.containsKey(layoutTemplateID)) {
            return  null;
        }

        String url = templatePhotoFrontUriMap.get(layoutTemplateID);
        return url;
    }

    public String getHolidayCardTemplateBackgroundPhotoURL() {
        if(!templatePhotoBackgroundUriMap.containsKey(layoutTemplateID)) {
            return  null;
        }

        String url = templatePhotoBackgroundUriMap.get(layoutTemplateID);
        return url;
    }


    public String getTemplateID() {
        return layoutTemplateID;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public String getProductName() {
        return productName;
    }

    public String getCaption() {
        return templateCaption;
    }

    public String getOptionID() {
        return optionID;
    }

    public int getWebH() {
        return webH;
    }

    public int getWebW() {
        return webW;
    }

    /**
     * Writes the layout as received, without the texts edited on slots.
     */
    public void toJSONFile(String filePath) {
        JsonFileReader.saveJSONToFile(filePath, original_layout);
    }

    public String toJSONString() {
        if(original_layout == null)     return null;
        return original_layout.toString();
    }

    public boolean isAddress2OptionMode() {
        return address2OptionMode;
    }

    public void setAddress2OptionMode(boolean address2OptionMode) {
        this.address2OptionMode = address2OptionMode;
    }

    /**
     * Returns the stored object itself, so changes made by the caller also change what copy() and
     * toJSONString see later.
     */
    public JSONObject toJSON() {
        return original_layout;
    }

    /**
     * Builds the cart payload from the parsed IDs plus the current text of each slot in the active
     * list. product_name comes from PreferenceManager rather than the parsed productName, and
     * designID fills both design_id and ra_design_id. text_edit_info maps each slot caption to its
     * txt and finalWidth, so slots sharing a caption overwrite one another and the later one wins.
     * Any JSONException gives null.
     */
    public JSONObject toCartJSON() {
        try {
            JSONObject layoutObj = new JSONObject();
            layoutObj.put(LTID, layoutTemplateID);
            layoutObj.put(SCATEGORYID, categoryID);
            layoutObj.put(SPRODUCTNAME, PreferenceManager.getInstance().getNameForRA());
            layoutObj.put(SDESIGNID, designID);
            layoutObj.put(SDRADESIGNID, designID);
            layoutObj.put(SDESIGNPAID, designPAID);
            layoutObj.put(OPTIONID, optionID);
            JSONObject textEditObj = new JSONObject();

            ArrayList<MDHolidayCardAddressDesignTextSlot> list;
            // save different slot based on option mode
            if(address2OptionMode) {
                list = textSlotListWithAddress2Option;
            }
            else {
                list = textSlotList;
            }

            for (MDHolidayCardAddressDesignTextSlot tObj : list) {
                JSONObject tHolder = new JSONObject();
                JSONObject tIn = new JSONObject();
                tIn.put("txt", tObj.txt);
                tIn.put("w", tObj.finalWidth);
                textEditObj.put(tObj.caption, tIn);
            }
            layoutObj.put("text_edit_info", textEditObj);
            return layoutObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The copy is built by reparsing the stored layout, so it gets fresh slot objects holding the
     * texts from the JSON, not edits made on this instance's slots, and its image downloads are
     * started again; only the mode flag is carried across.
     */
    public MDHolidayCardAddressDesignTemplate copy() {
        MDHolidayCardAddressDesignTemplate copy = new MDHolidayCardAddressDesignTemplate(this.original_layout);
        copy.address2OptionMode = this.address2OptionMode;
        return copy;
    }

    /**
     * Text fields are assigned only when their key is present, so a missing key leaves the field
     * null; a failing getString jumps to the catch and skips every later step, including
     * _parseHelper.
     */
    private void parseLayoutTemplateJson(JSONObject oLayout) {
        try {
            templatePhotoUriMap.clear();
            this.original_layout = oLayout;
            if(oLayout.opt(LTID) != null)
                this.layoutTemplateID   = oLayout.getString(LTID);
            if(oLayout.opt(SCATEGORYID) != null)
                this.categoryID         = oLayout.getString(SCATEGORYID);
            if(oLayout.opt(SPRODUCTNAME) != null)
                this.productName        = oLayout.getString(SPRODUCTNAME);
            if(oLayout.opt(SCAPTION) != null)
                this.templateCaption    = oLayout.getString(SCAPTION);
            if(oLayout.opt(SDESIGNID) != null)
                this.designID           = oLayout.getString(SDESIGNID);
            if(oLayout.opt(SDESIGNPAID) != null)
                this.designPAID         = oLayout.getString(SDESIGNPAID);

            // Missing numeric keys read as 0 and a missing option_id as the empty string.
            this.printW             = oLayout.optInt(PRINTW);
            this.printH             = oLayout.optInt(PRINTH);
            this.webH = oLayout.optInt(WEBH);
            this.webW = oLayout.optInt(WEBW);
            this.optionID = oLayout.optString(OPTIONID);
            _parseHelper(oLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse Layout Template Content
     * @param oLayout
     */
    private void _parseHelper(JSONObject oLayout) {

        // Each image key present starts a download through ImageCacheManager and records the URL
        // under the current template ID; the ID is read again here so the maps use the same key
        // the URL getters look up.
        try {
            textSlotList.clear();

            if (oLayout.opt(LTID) != null)
                this.layoutTemplateID = oLayout.getString(LTID);

            if (oLayout.opt(SIMAGESRC) != null) {
                String imageURL = oLayout.getString(SIMAGESRC);
                ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(imageURL);

                // save to slot
                templatePhotoUriMap.put(layoutTemplateID, imageURL);
            }


            if (oLayout.opt(FIMAGESRC) != null) {
                String imageURL = oLayout.getString(FIMAGESRC);
                ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(imageURL);

                // save to slot
                templatePhotoFrontUriMap.put(layoutTemplateID, imageURL);
            }

            if (oLayout.opt(BIMAGESRC) != null) {
                String imageURL = oLayout.getString(BIMAGESRC);
                ImageCacheManager.getInstance().downloadAndCacheImageWithUIL(imageURL);

                // save to slot
                templatePhotoBackgroundUriMap.put(layoutTemplateID, imageURL);
            }

            {
                // optJSONObject returns null when text is missing; the next call then throws and
                // the outer catch ends parsing, so such a layout yields no slots.
                JSONObject textJsonObject = oLayout.optJSONObject(STEXT);
                // for 2 diff type of text
                JSONArray textJsonArray = textJsonObject.optJSONArray("template_0");

                for (int i = 0; textJsonArray != null && i < textJsonArray.length(); i++) {
                    // An entry that is not an object throws here and stops parsing, leaving the
                    // slots added before it in place.
                    JSONObject toT = textJsonArray.getJSONObject(i);
                    // Gson fills the slot's matching public fields from the entry's keys, and the
                    // entry itself is kept as optionsObject so copy() can duplicate it.
                    MDHolidayCardAddressDesignTextSlot tslot = new Gson().fromJson(toT.toString(), MDHolidayCardAddressDesignTextSlot.class);
                    tslot.optionsObject = toT;
                    textSlotList.add(tslot);
                }

                textJsonArray = textJsonObject.optJSONArray("template_1");
                for (int i = 0; textJsonArray != null && i < textJsonArray.length(); i++) {
                    JSONObject toT = textJsonArray.getJSONObject(i);
                    MDHolidayCardAddressDesignTextSlot tslot = new Gson().fromJson(toT.toString(), MDHolidayCardAddressDesignTextSlot.class);
                    tslot.optionsObject = toT;
                    textSlotListWithAddress2Option.add(tslot);
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }
}

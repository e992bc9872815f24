/*
 * Caption model for one text slot of a dynamic product item, built from a layout's CaptionSlot,
 * from saved JSON, or from a Parcel. The slot constructor resolves a font from the configured font
 * list, copies geometry and style from the slot into the inherited setters, and marks the caption
 * as initial. Parceling writes only the json string. copy() duplicates the caption through
 * CREATOR, then re-attaches the same parent item and gives the copy its own parsed JSONObject.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicCaption  extends MDMultiBaseCaption implements Parcelable {
    /**
     * Back-reference to the owning item; DynamicItem sets it whenever it adds or loads a caption,
     * and copy() carries it over to the copy.
     */
    protected DynamicItem parent;

    public void setParent(DynamicItem parent) {
        this.parent = parent;
    }

    //<editor-fold desc="initializing">
    public DynamicCaption() {
        super();
    }

    public DynamicCaption(CaptionSlot captionSlot) {
        super();
        // A fresh JSONObject is created before any setter runs; with a null slot the caption keeps
        // this empty object and none of the slot values.
        json = new JSONObject();
        if (captionSlot != null) {
            try {
                setAlign(MDBaseCaption.Alignment.fromString(captionSlot.align));
                List<FontStyle> fontStyles = DynamicProductConfig.getInstance().getFonts();
                if(fontStyles != null && fontStyles.size() > 0){
                    // The first configured font is the fallback, and the first font whose name or
                    // face URL equals the slot's fontName, ignoring case, replaces it. E.g. with
                    // fonts [A, B] and slot fontName "b" where B is named "B", B's name and face
                    // URL are used; with "z", A's are used.
                    FontStyle defaultFontStyle = fontStyles.get(0);
                    for(FontStyle font : fontStyles){
                        if((font.getFont_name() != null && font.getFont_name().equalsIgnoreCase(captionSlot.fontName))
                                || (font.getFace_url_s() != null && font.getFace_url_s().equalsIgnoreCase(captionSlot.fontName))){
                            defaultFontStyle = font;
                            break;
                        }
                    }
                    setFontName(defaultFontStyle.getFont_name());
                    setFaceUrl(defaultFontStyle.getFace_url_s());
                }else{
                    // With no configured fonts, the slot's own font name and face URL are used
                    // unchanged.
                    setFontName(captionSlot.fontName);
                    setFaceUrl(captionSlot.faceUrl);
                }
                // Color is copied from the slot only when the slot is visible; hidden slots keep
                // the inherited default color.
                if(!captionSlot.hidden){
                    setColor(ColorUtils.hexStringForColor(captionSlot.color));
                }

                setSlotName(captionSlot.slotName);
                setSlotLineHeight(captionSlot.lineHeight2);
                setX(captionSlot.left);
                setY(captionSlot.top);
                setW(captionSlot.width);
                setH(captionSlot.height);
                // The slot height is stored both as the current height and as the default height.
                setDefaultH(captionSlot.height);
                setTopSpace(captionSlot.topSpacing2);
                setHorizonPadding(defaultPadding);
                setIsInitial(true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public DynamicCaption(final JSONObject json) {
      super(json);
    }
    //</editor-fold>

    //<editor-fold desc="Parcelable">
    public static final Creator<DynamicCaption> CREATOR = new Creator<DynamicCaption>() {
        @Override
        public DynamicCaption createFromParcel(Parcel in) {
            return new DynamicCaption(in);
        }

        @Override
        public DynamicCaption[] newArray(int size) {
            return new DynamicCaption[size];
        }
    };

    protected DynamicCaption(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null json is written as a null string; the Parcel constructor hands the parcel to the
        // superclass, which must read back this single string.
        dest.writeString(json == null ? null : json.toString());
    }

    public DynamicCaption copy() {
        // The copy holds only what went through the parcel; parent is not parceled, so it is set
        // afterwards and shared with this caption.
        DynamicCaption caption = CommonUtils.copy(this, DynamicCaption.CREATOR);
        caption.setParent(parent);
        try {
            // Reparsing this caption's json string gives the copy a separate JSONObject, so later
            // edits to one caption's json do not reach the other.
            caption.json = new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return caption;
    }
    //</editor-fold>

}

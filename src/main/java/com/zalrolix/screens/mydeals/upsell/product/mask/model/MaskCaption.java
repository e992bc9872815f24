/*
 * Represents a caption on a mask item, set up from the first caption slot of the parent item's
 * layout template. That slot supplies alignment, slot name, line height, position, size and top
 * spacing; horizontal padding uses the base default, and the caption is marked as initial. The
 * font comes from the configured font list when the list is not empty: the entry whose name
 * matches the slot's font name ignoring case, otherwise the first entry. When there is no
 * configured font, the slot's own font name and URL are used. Parceling writes only the JSON text,
 * so copy sets the parent again and rebuilds the JSON.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mask caption
 */
public class MaskCaption extends MDMultiBaseCaption implements Parcelable {

    /**
     * The owning mask item; it is not written to the parcel, so copy has to set it again.
     */
    protected MaskItem parent;

    public MaskCaption() {
        super();
    }

    public MaskCaption(MaskItem parent) {
        this.setParent(parent);
        // The json field is set before the template checks, so a caption whose template or slots
        // are missing still has an empty JSON object and no slot settings.
        json = new JSONObject();
        try {
            MaskTemplate template = parent.getLayoutTemplate();

            if (template == null) {
                return;
            }

            ArrayList<CaptionSlot> captionSlots = template.getCaptionSlots();
            if (captionSlots == null || captionSlots.size() <= 0) {
                return;
            }

            // Get the first slot.
            CaptionSlot slot = captionSlots.get(0);

            // Only the first slot is used; any further slots are ignored here.
            this.setAlign(MDBaseCaption.Alignment.fromString(slot.align));

            List<FontStyle> fontStyleList = MaskConfig.getFonts();

            FontStyle fontStyle = null;
            // The first font is the fallback when no name matches; for example, a slot font
            // "serif" against the list [Sans, Serif] selects Serif through the case-insensitive
            // match.
            if (fontStyleList != null && fontStyleList.size() > 0) {
                fontStyle = fontStyleList.get(0);
                for (FontStyle fs : fontStyleList) {
                    if (fs.getFont_name() != null && fs.getFont_name().equalsIgnoreCase(slot.fontName)) {
                        fontStyle = fs;
                        break;
                    }
                }
                this.setFontName(fontStyle.getFont_name());
                this.setFaceUrl(fontStyle.getFace_url_s());
            } else {
                // With a null or empty font list, the slot's own font name and URL are used.
                this.setFontName(slot.fontName);
                this.setFaceUrl(slot.fontUrl);
            }

            this.setSlotName(slot.content);
            this.setSlotLineHeight(slot.lineHeight2);

            this.setX(slot.left);
            this.setY(slot.top);
            this.setW(slot.width);
            this.setH(slot.height);
            // The slot height is recorded both as the current height and as the default height.
            this.setDefaultH(slot.height);
            this.setTopSpace(slot.topSpacing2);
            this.setHorizonPadding(MDMultiBaseCaption.defaultPadding);

            this.setIsInitial(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // Parcelable implement.
    protected MaskCaption(Parcel in) {
        super(in);
    }

    public void setParent(MaskItem parent) {
        this.parent = parent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text goes into the parcel, and a null json is written as a null string.
        dest.writeString(json == null ? null : json.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MaskCaption> CREATOR = new Creator<MaskCaption>() {
        @Override
        public MaskCaption createFromParcel(Parcel in) {
            return new MaskCaption(in);
        }

        @Override
        public MaskCaption[] newArray(int size) {
            return new MaskCaption[size];
        }
    };

    public MaskCaption copy() {
        MaskCaption newCaption =  CommonUtils.copy(this, CREATOR);
        newCaption.setParent(parent);
        try {
            // The copy gets its own JSONObject parsed from this caption's JSON text, so the two
            // captions do not share one object.
            newCaption.json = new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newCaption;
    }
}

/*
 * Builds a text slot for the back-cover dedication from a BackCoverConfig, copying area, font,
 * alignment, placeholder and two color values into a PhotoSlotBase subclass.
 */
package com.zalrolix.wrenda.mode;

import com.zalrolix.wrenda.info.BackCoverConfig;

public class DedicationSlot extends PhotoSlotBase {

    /**
     * Light and dark color strings from the config's color entry; only getDedicationSlot sets
     * them.
     */
    private String lightColor;
    private String darkColor;

    public String getLightColor() {
        return lightColor;
    }

    public String getDarkColor() {
        return darkColor;
    }

    public static DedicationSlot getDedicationSlot(BackCoverConfig config) {
        // A null config yields null; a non-null one must supply a dedication bean with non-null
        // area and color, or the getters below throw NullPointerException.
        if (config != null) {
            DedicationSlot slot = new DedicationSlot();

            // Both name and slotName get the same fixed name.
            slot.name = slot.slotName = "dedication";
            BackCoverConfig.DedicationBean dedicationBean = config.getDedication();

            slot.x = dedicationBean.getArea().getX();
            slot.y = dedicationBean.getArea().getY();

            slot.width = dedicationBean.getArea().getW();
            slot.height = dedicationBean.getArea().getH();

            slot.hasBackground = false;
            slot.maxHeight = dedicationBean.getMax_h();

            //spacing
            slot.tracking = 0;

            slot.align = WDCaption.Alignment.fromString(dedicationBean.getAlign());

            //slotTag
            slot.slotTag = SlotTag.Normal;

            //字体
            slot.face = dedicationBean.getFace();

            //veticalAlign
            slot.verticalAlign = WDCaption.VerticalAlign.fromString(dedicationBean.getVerticalAlignment());

            slot.itemId = dedicationBean.getPlace_holder();

            slot.lightColor = dedicationBean.getColor().getLight();
            slot.darkColor = dedicationBean.getColor().getDark();

            return slot;
        }
        return null;
    }

}

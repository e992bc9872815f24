/*
 * Logo placement rectangle. It is copied from a back cover config's logo area, returning null when
 * the config or its logo is missing, or else set to fixed legacy values. Both paths use the same
 * slot id.
 */
package com.zalrolix.wrenda.mode;

import com.zalrolix.wrenda.info.BackCoverConfig;

public class LogoSlot extends RasterArea {
    public String slotId = "";
    public boolean legacy = false;

    public static LogoSlot getLogoSlot(BackCoverConfig config) {
        if (config != null) {
            BackCoverConfig.LogoBean logo = config.getLogo();
            if (logo != null) {
                LogoSlot logoSlot = new LogoSlot();
                logoSlot.slotId = "fp_photobook_logo";
                logoSlot.x = logo.getArea().getX();
                logoSlot.y = logo.getArea().getY();
                logoSlot.width = logo.getArea().getW();
                logoSlot.height = logo.getArea().getH();
                logoSlot.legacy = false;
                return logoSlot;
            }
        }

        return null;
    }

    public static LogoSlot getOldLogoSlot() {
        LogoSlot logo = new LogoSlot();
        logo.slotId = "fp_photobook_logo";
        logo.width = 0.15f;
        logo.height = 0.04620853f;

        // Centres the slot horizontally and puts its vertical centre at 0.9: x = (1 - 0.15) / 2 =
        // 0.425, y = 0.9 - 0.0231 ≈ 0.8769.
        logo.x = (1.0f - logo.width) / 2.0f;
        logo.y = 0.9f - logo.height / 2.0f;
        logo.legacy = true;
        return logo;
    }
}

/*
 * A promo overlay dialog whose only customisation is the page it loads: getUrl builds a static
 * page URL through Preference. The constructor casts its context to Activity, so callers must pass
 * one.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.content.Context;

import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;

public class AlternateInfoDialog extends PromoOverlayDialog{
    private Context context;
    public AlternateInfoDialog(Context context) {
        super((Activity)context);
        this.context = context;
    }

    @Override
    protected String getUrl() {
        return Preference.urlForStaticPage("overlay_info_new.php");
    }
}

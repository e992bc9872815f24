/*
 * Builds a pillow preview view for a layout template, backed by an item shared per template id.
 * getView picks the item cache from McDreamyManager's mode: DreamyItemCache when isMcDreamy is
 * true, PillowItemCache otherwise. It reuses the cached item for the id, or creates and registers
 * one, then initialises a new PillowView with it.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.view;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemCache;

public class PillowViewFactory {


    private static final String logTag = PillowViewFactory.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static PillowViewFactory instance = null;

    protected PillowViewFactory(){
    }

    public static PillowViewFactory getInstance() {
        if(instance == null) {
            instance = new PillowViewFactory();
        }
        return instance;
    }

    /**
     * Creates a PillowView for the template, reusing the cached item for its id
     * or registering a new one. Returns null when the template has no id.
     */
    public PillowView getView(Context context, PillowLayoutTemplate template , int selUpSize, int selOffset, PillowView.ViewFlags flags, PillowView.ImageLoadingCallback callback) {
        // A null template and an empty template id both take the else branch, log the same message
        // and return null.
        if (template != null && !TextUtils.isEmpty(template.getTemplateId())) {
            PillowView instance = new PillowView(context);
            String template_id = template.getTemplateId();
            PillowItem item = null;
            if (McDreamyManager.getInstance().isMcDreamy()) {
                item = DreamyItemCache.getInstance().getDreamyItem(template_id);
            } else {
                item = PillowItemCache.getInstance().getPillowItem(template_id);
            }
            // Registering the new item under its id makes later calls for the same template reuse
            // it. The cast is needed because item is typed as PillowItem while addDreamyItem takes
            // a DreamyItem.
            if (item == null) {
                if (McDreamyManager.getInstance().isMcDreamy()) {
                    item = new DreamyItem(template_id);
                    DreamyItemCache.getInstance().addDreamyItem(template_id, (DreamyItem) item);
                } else {
                    item = new PillowItem(template_id);
                    PillowItemCache.getInstance().addPillowItem(template_id, item);
                }
            }

            // Each call returns a new PillowView; only the item behind it is shared between views
            // of the same template.
            instance.init(context, item, template, selUpSize, selOffset, flags, callback);
            return instance;
        } else {
            Logger.error(logTag, "template==null!");
            return null;
        }
    }


}

/*
 * Builds MugView instances for a layout template and shares one MugItem per template id through
 * MugItemCache, so every view made for the same template gets the same item.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.view;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate;

public class MugViewFactory {
	private static final String TAG = MugViewFactory.class.getSimpleName();
	
    protected MugViewFactory() {
    }

    private static MugViewFactory instance = null;

    /**
     * 单件式
     */
    public static MugViewFactory getInstance() {
        // Creates the single shared factory on the first call and returns it after that.
        if (instance == null) {
            instance = new MugViewFactory();
        }
        return instance;
    }

    public MugView getView(Context context, LayoutTemplate template, int width, int height,
    		MugView.LayoutOptions options, MugView.ImageLoadingListener listener) {
    	// A missing template or an empty id gives null instead of a view, so callers must handle
    	// null.
    	if (template == null || TextUtils.isEmpty(template.getTemplateId())) {
    		Logger.error(TAG, "template==null!");
    		return null;
    	}
    	
        MugView view = new MugView(context);
        // Reuses the cached item for this id, or creates and registers a new one so that later
        // calls with the same id get this instance.
        MugItem mug = MugItemCache.getInstance().getMugItem(template.getTemplateId());
		if (mug == null) {
			mug = new MugItem(template.getTemplateId());
			MugItemCache.getInstance().addMugItem(template.getTemplateId(), mug);
		}
		
		view.init(context, mug, template, width, height, options, listener);
		return view;
    }
    
}

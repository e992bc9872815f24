/*
 * Builds a JournalView for a layout template, backed by the store's JournalItem for that template
 * id, so views of the same template share one item. A null template or one without an id gives
 * null. Otherwise each call creates a new view and initializes it with the target size, display
 * options and image-loading listener.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.view;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalStore;

public class JournalViewFactory  {
    private static final String TAG = JournalViewFactory.class.getSimpleName();
    /**
     * Created lazily by getInstance, with no synchronization.
     */
    private static JournalViewFactory instance = null;

    // Design as singleton.
    protected JournalViewFactory() {
    }

    public static JournalViewFactory getInstance() {
        if (instance == null) {
            instance = new JournalViewFactory();
        }
        return instance;
    }

    public JournalView getView(Context context, JournalLayoutTemplate template,
                               int destWidth, int destHeight, JournalView.DisplayOptions options, JournalView.ImageLoadingListener imageLoadingListener) {
        if ((template==null) || TextUtils.isEmpty(template.getTemplateId())) {
            Logger.error(TAG, "template==null!");
            return null;
        }

        JournalView ret = new JournalView(context);
        JournalItem journalItem = JournalStore.getInstance().getJournalItem(template.getTemplateId());
        // getJournalItem already creates items for non-empty ids, so this branch only runs if the
        // store returns null.
        if (journalItem == null) {
            journalItem = new JournalItem(template.getTemplateId());
            JournalStore.getInstance().addJournalItem(template.getTemplateId(), journalItem);
        }
        ret.init(context, journalItem, template, destWidth, destHeight, options, imageLoadingListener);
        return ret;
    }
}

/*
 * Chooses among three exits of the upsell activity based on shared state. A selected cart item or
 * any added dynamic order item shows the cancel dialog. A first SKU marked as PCA goes back from
 * PCA. Anything else refuses the upsell.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment2

/**
 * "No thanks": asks first when photos are picked or items were added, else leaves the upsell.
 */
class CancelButtonListener(dynamicFragment: DynamicUpsellFragment2) : DynamicFragmentClickListener(dynamicFragment) {
    override fun onClick(v: View) {
        // Without an upsell activity the click does nothing.
        val activity = dynamicFragment.upsellActivity ?: return
        if (MyDealsUpsellManager.getInstance().selectedCartItem != null || DynamicItemManager.getInstance().addedOrderItems.size > 0) {
            activity.showCancelDlg()
        } else if (MyDealsUpsellManager.getInstance().productInfo?.skus?.firstOrNull()?.isIs_pca == true) {
            activity.backFromPCA()
        } else {
            activity.refuseUpsell()
        }
    }
}

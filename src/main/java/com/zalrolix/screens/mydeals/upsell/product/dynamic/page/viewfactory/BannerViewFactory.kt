/*
 * Picks one url and loads it into a new ImageView through the shared image cache. The caller gets
 * the view at once, and the image fills in when loaded.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.zalrolix.common.ImageCacheManager
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment2

/**
 * The banner image: the designer banner of the ui config, else the product's banner; no view
 * without either.
 */
class BannerViewFactory : DynamicViewCreator {
    override fun createView(fragment: DynamicUpsellFragment2, uiCell: DynamicUiConfig, product: MyDealsProductFactory.Product?): View? {
        // A non-empty designBanner in the ui config wins. Otherwise the product's bannerUrl is
        // used, and a null product gives null.
        val url = if (!TextUtils.isEmpty(uiCell.bannerStyle?.designBanner)) uiCell.bannerStyle.designBanner else product?.bannerUrl
        if (TextUtils.isEmpty(url)) {
            return null
        }
        val imageView = ImageView(fragment.requireActivity())
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        // The listener is empty, so nothing here reacts to how the load ends.
        ImageCacheManager.getInstance().loadImage(url, imageView, ImageCacheManager.ImageLoadListener { _, _, _ -> })
        return imageView
    }
}

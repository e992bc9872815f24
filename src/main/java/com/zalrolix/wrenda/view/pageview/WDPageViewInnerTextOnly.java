/*
 * Extends the inner page view with a preview mode for text-only layout templates. When the page
 * reports preview mode, the normal refresh is replaced: foreground and background are refreshed,
 * then a full-page ImageView shows the template's preview thumbnail, loaded through Universal
 * Image Loader. The thumbnail view is created and loaded once; later refreshes only resize it to
 * pageWidth by pageHeight and raise it. Outside preview mode the overridden steps defer to the
 * parent. bringViewsToFront and showFgAndBg decide how the thumbnail, border and bottom image are
 * stacked.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;

import java.util.List;

public class WDPageViewInnerTextOnly extends WDPageViewInner {
    /**
     * Created on the first preview refresh of a text-only template and kept from then on; null
     * until then.
     */
    private ImageView thumbnailView = null;
    public WDPageViewInnerTextOnly(Context context) {
        super(context);
    }

    public WDPageViewInnerTextOnly(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void bringViewsToFront() {
        // In preview mode only the thumbnail and the border are raised, border last so it stays
        // above the thumbnail.
        if (!isPreviewMode()) {
            super.bringViewsToFront();
        } else {
            if (thumbnailView != null) {
                thumbnailView.bringToFront();
            }
            if (borderView != null) {
                borderView.bringToFront();
            }
        }
    }

    public boolean isPreviewMode() {
        // False when no page is attached, so a view without a page takes the non-preview paths.
        return ((page != null) && page.isPreviewMode());
    }

    @Override
    protected void internalRefresh(boolean isUndoRedo) {
        if (!isPreviewMode()) {
            super.internalRefresh(isUndoRedo);
        } else {
            // Foreground and background come first; the thumbnail overlay is added only for a
            // text-only template, so other templates in preview mode get just this step and the
            // template id.
            refreshFgAndBg();
            LayoutTemplate template = page.getLayoutTemplate();
            if ((template != null) && template.isTextOnlyTemplate()) {
                List<String> zOrderList = template.getZOrderWithLayoutMode(page.getLayout());
                List<PhotoSlot> slotList = page.getPhotoSlotList();
                if ((zOrderList != null) && !zOrderList.isEmpty()) {
                    if ((slotList != null) && !slotList.isEmpty()) {
                        for (String slotName : zOrderList) {
                            for (PhotoSlot slot : slotList) {
                                if ((slot != null) && (slot.name != null)
                                        && slot.name.equalsIgnoreCase(slotName)) {
                                    break;
                                }
                            }
                        }
                    }
                }


                // The overlay covers the whole page from its top-left corner.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pageWidth,
                        pageHeight);
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                // An existing thumbnail view is only resized and raised and its image is not
                // loaded again, so a later change in background lightness does not switch the
                // thumbnail variant.
                if (thumbnailView != null) {
                    updateViewLayout(thumbnailView, layoutParams);
                    thumbnailView.bringToFront();
                } else {
                    thumbnailView = new ImageView(getContext());
                    thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
                    addView(thumbnailView, layoutParams);
                    // A dark background asks for the variant with a white icon: isBgLight() false
                    // gives lightWhiteIcon true.
                    boolean lightWhiteIcon = !page.isBgLight();
                    String thumbnailUrl = template.getPreviewThumbnail(lightWhiteIcon);
                    // With an empty URL the view is still added and sized, but it stays without an
                    // image.
                    if (!TextUtils.isEmpty(thumbnailUrl)) {
                        ImageLoader.getInstance().displayImage("templatethumbnail:\\" +
                                        template.getPreviewThumbnail(lightWhiteIcon), thumbnailView,
                                photoDisplayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        Logger.d(TAG, "onLoadingStarted: ");
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                        Logger.d(TAG, "onLoadingFailed: ");
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        Logger.d(TAG, "onLoadingComplete: ");
                                        // For a Page type in mask mode the cover colour is set
                                        // from the page background before the bitmap is shown.
                                        if ((page.getPageType() == WDPage.PageType.Page) && page.isMaskMode()) {
                                            setCoverPngColor(page.getBgColor());
                                        }
                                        thumbnailView.setImageBitmap(loadedImage);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        Logger.d(TAG, "onLoadingCancelled: ");
                                    }
                                });
                    }
                }

                // Called again so the thumbnail and border end up above the views that were just
                // refreshed.
                bringViewsToFront();
            }
        }
        // Runs in both modes whenever the page has a template.
        if ((page != null) && (page.getLayoutTemplate() != null)) {
            showTemplateId(page.getLayoutTemplate());
        }
    }

    public void showFgAndBg() {
        // The bottom image is raised after the thumbnail, so it ends up on top of it, and it is
        // made visible if it was hidden.
        if (thumbnailView != null) {
            thumbnailView.bringToFront();
        }
        if (bottomImageView != null) {
            bottomImageView.setVisibility(View.VISIBLE);
            bottomImageView.bringToFront();
        }
    }
}

/*
 * Turns a PhotoBundleTemplate's slot list into layout parameters for each element and then into a
 * ready PhotoBundleView. getViewParamsMap fits the upsell template's size into the view area. It
 * then builds entries for the overlay, the mask layer and each photo slot, taking slot content
 * from the "default_template_id" item in PhotoBundleItemStore and from the cart item selected in
 * MyDealsUpsellManager. getPhotoSlotIdList gives slot names in the same order as the map's slot
 * keys. initView passes the map and id lists to a new PhotoBundleView.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.resources.AppResources.DialogTextId;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplate;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemStore;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundleView;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoBundleViewFactory {
    private final static String className = PhotoBundleViewFactory.class.getSimpleName();
    private static PhotoBundleViewFactory instance = null;

    protected PhotoBundleViewFactory() {}

    public static PhotoBundleViewFactory getInstance() {
        if(instance == null) {
            instance = new PhotoBundleViewFactory();
        }

        return instance;
    }

    /**
     * Returns a PhotoBundleView that has already run init. The map and both lists have the types
     * returned by getViewParamsMap, getPhotoSlotIdList and getCaptionSlotIdList.
     */
    public PCUView initView(Context context,
                            HashMap<String, PCUView.ViewParams> viewParamsMap,
                            ArrayList<String> photoSlotIdList,
                            ArrayList<String> captionSlotIdList,
                            PCUView.TemplateFlags flags,
                            PCUView.PCUViewListener listener) {
        PCUView view = new PhotoBundleView(context);
        view.init(context, viewParamsMap, photoSlotIdList, captionSlotIdList, flags, listener);

        return view;
    }

    /**
     * Returns null when template is null, when upsellTemplate is null, or when the store has no
     * "default_template_id" item. Otherwise the map holds "overlay", "overlay_layout",
     * "mask_layer" and one entry per slot of the chosen orientation. The template argument
     * supplies only slot geometry, and photo content always comes from the default store item.
     */
    public HashMap<String, PCUView.ViewParams> getViewParamsMap(PhotoBundleTemplate template, PhotoBundleTemplate.Orientation orientation, String base_path, int scale, int view_width, int view_height, final UpsellTemplate upsellTemplate) {
        if(template == null) {
            return null;
        }

        HashMap<String, PCUView.ViewParams> viewParams = null;
        if(upsellTemplate != null) {
            PhotoBundleItemStore store = PhotoBundleItemStore.getInstance();
            PhotoBundleItem item = store.getPhotoBundleItem("default_template_id");
            if(item == null) {
                return viewParams;
            }

            viewParams = new HashMap<>();

            // scaleP fits upsellTemplate into the view, and ox and oy centre the scaled area. For
            // example, a 1080x1920 view with a 1125x1125 template and scaleP 0.96 gives a
            // 1080x1080 area with ox 0 and oy (1920 - 1080) / 2 = 420.
            float scaleP = CommonUtils.getScaleForFitCenter(view_width, view_height, upsellTemplate.widthValue, upsellTemplate.heightValue);
            int ox = (int)((view_width - upsellTemplate.widthValue * scaleP) / 2f);
            int oy = (int)((view_height - upsellTemplate.heightValue * scaleP) / 2f);

            PCUView.ViewParams overlayViewParams = new PCUView.ViewParams();
            overlayViewParams.width = (int)(upsellTemplate.widthValue * scaleP);
            overlayViewParams.height = (int)(upsellTemplate.heightValue * scaleP);
            overlayViewParams.left = ox;
            overlayViewParams.top = oy;
            overlayViewParams.imageUrl = base_path; /*path*/
            overlayViewParams.resourceId = scale; /*scale*/
            overlayViewParams.size = new Point(upsellTemplate.widthValue, upsellTemplate.heightValue);
            // Overlay and overlay_layout share the centred bounds, but only overlay carries the
            // base path, scale and unscaled template size.
            viewParams.put("overlay", overlayViewParams);

            overlayViewParams = new PCUView.ViewParams();
            overlayViewParams.width = (int)(upsellTemplate.widthValue * scaleP);
            overlayViewParams.height = (int)(upsellTemplate.heightValue * scaleP);
            overlayViewParams.left = ox;
            overlayViewParams.top = oy;
            viewParams.put("overlay_layout", overlayViewParams);

            // The mask layer sits at 0,0 with the fitted size, so every slot position below is
            // relative to the fitted template area rather than the whole view.
            PCUView.ViewParams maskLayerViewParams = new PCUView.ViewParams();
            maskLayerViewParams.width = (int)(upsellTemplate.widthValue * scaleP);
            maskLayerViewParams.height = (int)(upsellTemplate.heightValue * scaleP);
            maskLayerViewParams.left = 0;
            maskLayerViewParams.top = 0;
            viewParams.put("mask_layer", maskLayerViewParams);

            // This first pass finds the largest scaled slot size. It has to finish before the
            // second pass so that every slot gets the same load size.
            int max_mask_w = 0;
            int max_mask_h = 0;
            for (PhotoSlot slot : template.getPhotoSlots(orientation)) {
                int slot_mask_w = (int)Math.ceil(maskLayerViewParams.width * slot.maskWidth);
                int slot_mask_h = (int)Math.ceil(maskLayerViewParams.height * slot.maskHeight);
                if(max_mask_w < slot_mask_w) {
                    max_mask_w = slot_mask_w;
                }
                if(max_mask_h < slot_mask_h) {
                    max_mask_h = slot_mask_h;
                }
            }

            int index = 0;

            for (PhotoSlot slot : template.getPhotoSlots(orientation)) {
                String slotName = slot.name;
                PCUView.ViewParams photoSlotParams = new PCUView.ViewParams();

                // Only the first photo with a matching slot name is used. A slot with no matching
                // photo keeps its default content but still gets the geometry below.
                for (PhotoBundlePhoto photo : item.getPhotos()) {
                    if(slotName.equals(photo.getSlotName())) {
                        // Every matched slot gets the preview and item id of the same selected
                        // cart item. With no selection, only the edit info is set.
                        MDCart.MDCartItem selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
                        if(selectedCartItem != null) {
                            photoSlotParams.imageUrl = selectedCartItem.getPreview();
                            photoSlotParams.photoPath = selectedCartItem.getItemID();
                        }
                        photoSlotParams.meta = photo.getEditInfo();
                        break;
                    }
                }

                photoSlotParams.loadWidth = max_mask_w;
                photoSlotParams.loadHeight = max_mask_h;
                // Slot size and offset scale the template's fractional values by the mask layer
                // size. For portrait slot 0 with a 1080-wide mask layer, width is ceil(434 / 1125
                // * 1080) = ceil(416.64) = 417 and left is (int)(62 / 1125 * 1080) = 59.
                photoSlotParams.width = (int)Math.ceil(maskLayerViewParams.width * slot.maskWidth);
                photoSlotParams.height = (int)Math.ceil(maskLayerViewParams.height * slot.maskHeight);
                photoSlotParams.left = (int)(slot.x * maskLayerViewParams.width);
                photoSlotParams.top = (int)(slot.y * maskLayerViewParams.height);
                // Corner offsets and the mask rect are held in template pixels, so they are
                // multiplied by scaleP rather than by the mask layer size.
                photoSlotParams.distortPoints = new float[slot.cornerOffsets.length];
                for(int i=0; i<slot.cornerOffsets.length; i++) {
                    photoSlotParams.distortPoints[i] = slot.cornerOffsets[i] * scaleP;
                }
                photoSlotParams.distortRect = new RectF(slot.maskRect.left * scaleP, slot.maskRect.top * scaleP, slot.maskRect.right * scaleP, slot.maskRect.bottom * scaleP);
                photoSlotParams.size = new Point((int)slot.width, (int)slot.height);
                photoSlotParams.addImageSize = CommonUtils.dipToPixels(AppConfig.getApplication(), 40);
                photoSlotParams.addImageText   = AppConfig.getApplication().getString(DialogTextId.TXT_ADD_PHOTO_SINGLE_LINE);
                photoSlotParams.addImageSize = CommonUtils.dipToPixels(AppConfig.getApplication(), 40);
                // Only the first slot in list order starts out selected.
                photoSlotParams.selected = (index == 0);
                photoSlotParams.editable = true;
                photoSlotParams.label = slotName;
                viewParams.put(slotName, photoSlotParams);

                index++;
            }
        }

        return viewParams;
    }

    /**
     * Returns slot names in template order for the chosen orientation, matching getViewParamsMap's
     * slot keys. It returns null only when template is null.
     */
    public ArrayList<String> getPhotoSlotIdList(PhotoBundleTemplate template, PhotoBundleTemplate.Orientation orientation) {
        if(template == null) {
            return null;
        }

        ArrayList<String> photoIdList = new ArrayList<>();

        for (PhotoSlot slot : template.getPhotoSlots(orientation)) {
            photoIdList.add(slot.name);
        }

        return photoIdList;
    }

    /**
     * Always returns a new empty list, and neither argument is read.
     */
    public ArrayList<String> getCaptionSlotIdList(PhotoBundleTemplate greeting, PhotoBundleTemplate.Orientation pos) {
        ArrayList<String> ids = new ArrayList<>();

        return ids;
    }
}

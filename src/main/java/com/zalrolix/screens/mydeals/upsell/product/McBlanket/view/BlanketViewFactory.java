/*
 * Builds the layout data a PCUView needs to show a blanket template: a map from layer or slot name
 * to ViewParams, plus the lists of photo and caption slot ids. Templates come from
 * TemplateManager, and the stored BlanketItem is found through the template's group id, so a
 * template with no stored item gives no view and no map. getViewParamsMap scales the template into
 * the given box and centres it. It places the sample and mask layers, then places each slot inside
 * the mask box with the photo, edits, print dpi and print size taken from the item and its SKU.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

public class BlanketViewFactory {

    private static BlanketViewFactory instance = null;
    private static final String logTag = BlanketViewFactory.class.getSimpleName();

    protected BlanketViewFactory() {}

    public static BlanketViewFactory getInstance() {
        if (instance == null) {
            instance = new BlanketViewFactory();
        }
        return instance;
    }

    /**
     * Returns null when the template id is empty or no BlanketItem is stored for the template's
     * group. Otherwise it creates a PCUView and initialises it with the given params and slot
     * lists.
     */
    public PCUView initView(Context ctx, String templateId, HashMap<String, PCUView.ViewParams> vpMap, ArrayList<String> photoSlots, ArrayList<String> captionSlots,
                            PCUView.TemplateFlags flags, PCUView.PCUViewListener listener) {
        if (TextUtils.isEmpty(templateId)) {
            Logger.error(logTag, "template id == null!");
            return null;
        }
        if (BlanketManager.getInstance().getBlanketItem(resolveGroupId(templateId)) == null) {
            return null;
        }
        PCUView pcuView = new PCUView(ctx);
        pcuView.init(ctx, vpMap, photoSlots, captionSlots, flags, listener);
        return pcuView;
    }

    /**
     * The result has the keys "overlay", "sample", "mask_layer" and "overlay_layout", plus one key
     * per photo slot name. Returns null when no BlanketItem is stored for the template's group.
     */
    public HashMap<String, PCUView.ViewParams> getViewParamsMap(String templateId, String previewLayer, int basicWidth, int basicHeight, UpsellTemplate upsellTemplate) {
        // 首先，要先检查备份数据
        BlanketManager blanketManager = BlanketManager.getInstance();
        String groupId = resolveGroupId(templateId);
        BlanketItem item = blanketManager.getBlanketItem(groupId);
        if (item == null) {
            return null;
        }
        else {
            // 获取模版定义
            LayoutTemplate template = TemplateManager.getInstance().get(templateId);

            HashMap<String, PCUView.ViewParams> viewMap = new HashMap<String, PCUView.ViewParams>();
            float templateBleedW = 0.0f;
            float templateBleedH = 0.0f;
            // Full-bleed templates widen the crop rect by a fixed fraction of its size. For a crop
            // rect 700 wide, 700 * 0.08571429 adds about 60, and the layers below move left by
            // half of that, 30, so the extra width is split evenly on both sides.
            if (template.isFullBleedTemplate()) {
                templateBleedW = upsellTemplate.cropRect.width() * 0.08571429F;
            }
            if (template.isFullBleedTemplate()) {
                templateBleedH = upsellTemplate.cropRect.height() * 0.08571429F;
            }
            RectF cropRect = new RectF(upsellTemplate.cropRect);
            // make sure the view is centered
            float scale = CommonUtils.getScaleForFitCenter(basicWidth, basicHeight, upsellTemplate.widthValue, upsellTemplate.heightValue);
            int originalXOffset = (int) (((basicWidth - upsellTemplate.widthValue * scale) / 2));
            int originalYOffset = (int) (((basicHeight - upsellTemplate.heightValue * scale) / 2));

            // overlay 的作用是用来表示整个模版的范围
            PCUView.ViewParams vp = new PCUView.ViewParams();
            vp.width = -1;
            vp.height = -1;
            vp.left = 0;
            vp.top = 0;

            vp.imageUrl = previewLayer;
            // This is the unscaled template size; the sample and mask boxes below are in scaled
            // view pixels.
            vp.size = new Point(upsellTemplate.widthValue, upsellTemplate.heightValue);
            viewMap.put("overlay", vp);

            // sample layer
            vp = new PCUView.ViewParams();
            vp.width = (int) ((cropRect.width() + templateBleedW) * scale);
            vp.height = (int) ((cropRect.height() + templateBleedH) * scale);
            vp.left = (int) ((cropRect.left - templateBleedW / 2) * scale) + originalXOffset;
            vp.top = (int) ((cropRect.top - templateBleedH / 2) * scale) + originalYOffset;
            vp.imageUrl = template.getSampleUrl();
            viewMap.put("sample", vp);

            // mask layer，其大小决定所有 slot 的位置与大小
            vp = new PCUView.ViewParams();
            // Uses the same box as the sample layer. Its scaled width and height, kept just below,
            // are the base for every slot.
            vp.width = (int) ((cropRect.width() + templateBleedW) * scale);
            vp.height = (int) ((cropRect.height() + templateBleedH) * scale);
            vp.left = (int) ((cropRect.left - templateBleedW / 2) * scale) + originalXOffset;
            vp.top = (int) ((cropRect.top - templateBleedH / 2) * scale) + originalYOffset;
            vp.imageUrl = template.getMaskLayer();
            viewMap.put("mask_layer", vp);
            // The layers' box is the whole view, as the overlay's: the sample and mask places
            // above already hold the centring offset.
            viewMap.put("overlay_layout", viewMap.get("overlay"));
            int mask_layer_W = vp.width;
            int mask_layer_H = vp.height;

            // slots
            ArrayList<PhotoSlot> slots = template.getPhotoSlots();
            for (PhotoSlot slot : slots) {
                String slotName = slot.slotName;

                vp = new PCUView.ViewParams();

                // 在备份数据中找到对应slot的数据
                for (BlanketPhoto blanketPhoto : item.getPhotos()) {
                    String imgSlotName = blanketPhoto.getSlotName();
                    if (!slotName.equals(imgSlotName)) {
                        continue;
                    }

                    MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(blanketPhoto.getItemID());
                    if (cartItem != null) {
                        vp.imageUrl = cartItem.getPreview();
                        vp.photoPath = cartItem.getItemID();
                    }
                    vp.meta = blanketPhoto.getEditInfo();
                    break;
                }

                // Slot geometry is relative to the mask box, not to the whole view. Sizes round up
                // and positions truncate: with a 700-wide mask, widthRatio 0.25 and xRatio 0.1,
                // the width is ceil(175) = 175 and left is 70.
                vp.width = (int) Math.ceil(mask_layer_W * slot.widthRatio);
                vp.height = (int) Math.ceil(mask_layer_H * slot.heightRatio);
                vp.left = (int) (mask_layer_W * slot.xRatio);
                vp.top = (int) (mask_layer_H * slot.yRatio);
                // Without SKU info, dpi and size keep their ViewParams defaults.
                MyDealsProductFactory.Sku skuInfo = item.getSkuInfo();
                if (skuInfo != null) {
                    // The SKU size strings must parse as integers, or parseInt throws
                    // NumberFormatException.
                    TemplateManager.RatioType ratioType = TemplateManager.getRatioType(Integer.parseInt(skuInfo.getSizeWidth()), Integer.parseInt(skuInfo.getSizeHeight()));
                    switch (ratioType) {
                        case ratio_30x40:
                            vp.dpi = 150;
                            break;
                        case ratio_50x60:
                        case ratio_60x80:
                            vp.dpi = 100;
                            break;
                        default:
                            vp.dpi = 120;
                            break;
                    }
                    // The print size is the SKU size scaled by the slot ratios and truncated. A
                    // 60x80 SKU with ratios 0.5 and 0.25 gives Point(30, 20).
                    float fPhotoSlotWidth = Float.parseFloat(skuInfo.getSizeWidth()) * slot.widthRatio;
                    float fPhotoSlotHeight = Float.parseFloat(skuInfo.getSizeHeight()) * slot.heightRatio;
                    vp.size = new Point((int) fPhotoSlotWidth, (int) fPhotoSlotHeight);
                }
                viewMap.put(slotName, vp);
            }
            return viewMap;
        }
    }

    /**
     * Returns the template's slot names in template order, or null when the template is unknown.
     */
    public ArrayList<String> getPhotoSlotIdList(String templateId) {
        LayoutTemplate template = TemplateManager.getInstance().get(templateId);
        if (template == null) {
            return null;
        }
        ArrayList<String> slots = new ArrayList<String>();
        ArrayList<PhotoSlot> photoSlots = template.getPhotoSlots();
        for (PhotoSlot slot : photoSlots) {
            slots.add(slot.slotName);
        }
        return slots;
    }

    /**
     * Always returns a new empty list, so no caption slots are offered.
     */
    public ArrayList<String> getCaptionSlotIdList(String templateId) {
        ArrayList<String> slots = new ArrayList<String>();
        return slots;
    }

    /**
     * Maps a template id to its group id, the key BlanketManager stores items under. An empty id
     * or an unknown template gives an empty string.
     */
    private String resolveGroupId(String templateId) {
        if(TextUtils.isEmpty(templateId)) {
            return "";
        }

        LayoutTemplate template = TemplateManager.getInstance().get(templateId);
        if (template == null) {
            return "";
        }

        return template.getGroupIdentifer();
    }
}

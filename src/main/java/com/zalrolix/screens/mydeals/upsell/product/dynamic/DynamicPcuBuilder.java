/*
 * Builds the PCUView editor for a dynamic template product and computes the layout of every layer
 * and slot inside it. initView looks up the DynamicItem for a template id, creates the view and
 * picks either z-order initialisation or plain initialisation from the configured template type.
 * getViewParamsMap fits the upsell template into a target width and height and returns one
 * ViewParams per fixed layer, PNG slot and photo slot. The slot-id helpers read slot names from
 * the same Layout2 that getViewParamsMap uses. selectCaptionSlotName is shared state: it is set
 * beforehand and consumed by the next initView call.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Background;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PngSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.pcuview.PCUView;
import com.zalrolix.views.pcuview.PCUView.PCUViewListener;
import com.zalrolix.views.pcuview.PCUView.TemplateFlags;
import com.zalrolix.views.pcuview.PCUView.ViewParams;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public class DynamicPcuBuilder {
    private static final String logTag = DynamicPcuBuilder.class.getSimpleName();
    private static DynamicPcuBuilder instance = null;
    /**
     * One-shot edit slot name: the next initView hands it to its view and then clears it.
     */
    private String selectCaptionSlotName;

    protected DynamicPcuBuilder() {

    }

    /**
     * Creates the shared instance on first call and returns the same object afterwards, so
     * selectCaptionSlotName is seen by every caller.
     */
    public static DynamicPcuBuilder getInstance() {
        if (instance == null) {
            instance = new DynamicPcuBuilder();
        }
        return instance;
    }

    public void setSelectCaptionSlotName(String slotName) {
        this.selectCaptionSlotName = slotName;
    }

    /**
     * Returns null when templateId is empty or no DynamicItem exists for it; otherwise the
     * returned view is already initialised with the given params and slot ids.
     */
    public PCUView initView(Context context, String templateId, HashMap<String, ViewParams> params,
                            ArrayList<String> photoSlotIds, ArrayList<String> captionSlotIds,
                            TemplateFlags flags, PCUViewListener listener) {
        if (TextUtils.isEmpty(templateId)) {
            Logger.e(logTag, "template id == null!");
            return null;
        }
        DynamicItem item = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
        if (item == null) {
            return null;
        }
        Template template = DynamicProductConfig.getInstance().getTemplate(item.getTemplateId());

        PCUView mPcuView = new PCUView(context);
        mPcuView.setEditSlotName(selectCaptionSlotName);
        // Cleared so the chosen edit slot applies to one view only; a later initView with no new
        // setter call passes null.
        selectCaptionSlotName = null;
        mPcuView.setItem(item);
        // The three z-order template types stack layers by the template's z-order and also receive
        // the layout's PNG slot names; the other types use plain init. The caller's flags object
        // is changed in place either way.
        switch (DynamicProductConfig.getInstance().getTemplateType()) {
            case DynamicTemplateV2:
            case FGTemplate:
            case PBTemplate:
                flags.useZOrder = true;
                mPcuView.initByZOder(context, params, template.getZOrder(),
                        getPngSlotIdList(item.getTemplateId(), item.getLayoutId()),
                        photoSlotIds, captionSlotIds, flags, listener);
                break;
            default:
                flags.useZOrder = false;
                mPcuView.init(context, params, photoSlotIds, captionSlotIds, flags, listener);
                break;
        }

        return mPcuView;
    }

    /**
     * Returns null when no item or layout exists. The map holds the keys overlay, overlay_layout,
     * sample, mask_layer, background and foreground, plus one entry per PNG slot and per photo
     * slot under its slot name, so a slot named like a fixed key replaces that entry. The
     * backgroundId argument feeds only the overlay image; the background layer uses the item's own
     * background id.
     */
    public HashMap<String, ViewParams> getViewParamsMap(String templateId, String backgroundId, int width, int height,
                                                        UpsellTemplate upsellTemplate) {
        DynamicItem item = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
        if (item == null) {
            return null;
        }
        DynamicProductConfig.PcuConfig pcuConfig = DynamicProductConfig.getInstance().getDynamicPCU();
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(item.getTemplateId(), item.getLayoutId());
        if (layout == null) {
            return null;
        }
        Background background = layout.getBackground(item.getBackgroundId());
        HashMap<String, ViewParams> map = new HashMap<>();

        // Extra bleed margin around the canvas for full-bleed templates
        float offsetX = 0.0f;
        float offsetY = 0.0f;

        // Full-bleed layouts enlarge the canvas by 1.5/17.5 of the crop size; for a crop 350 wide,
        // offsetX = 30.
        if (layout.isFullBleedTemplate())
            offsetX = upsellTemplate.cropRect.width() * (1.5f / 17.5f);

        if (layout.isFullBleedTemplate())
            offsetY = upsellTemplate.cropRect.height() * (1.5f / 17.5f);

        RectF canvasBound = new RectF(upsellTemplate.cropRect);
        // Scales the template into width x height and centres it; if the scale comes out at 1.6
        // for a 500x500 template in 1000x800, viewOffsetX = (1000 - 800) / 2 = 100 and viewOffsetY
        // = 0.
        float scale = CommonUtils.getScaleForFitCenter(width, height, upsellTemplate.widthValue, upsellTemplate.heightValue);
        int viewOffsetX = (int) ((width - upsellTemplate.widthValue * scale) / 2);
        int viewOffsetY = (int) ((height - upsellTemplate.heightValue * scale) / 2);

        // The overlay fills the parent and carries the template's native pixel size, leaving the
        // scaling to the view.
        ViewParams overlayParams = new ViewParams();
        overlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        overlayParams.left = 0;
        overlayParams.top = 0;
        overlayParams.imageUrl = backgroundId;
        overlayParams.size = new Point(upsellTemplate.widthValue, upsellTemplate.heightValue);
        map.put("overlay", overlayParams);
        ViewParams photoLayoutParams = new ViewParams();
        photoLayoutParams.width = (int) (upsellTemplate.widthValue * scale);
        photoLayoutParams.height = (int) (upsellTemplate.heightValue * scale);
        photoLayoutParams.left = viewOffsetX;
        photoLayoutParams.top = viewOffsetY;
        // The template's extra points are scaled by the same factor so they match the centred
        // overlay_layout rectangle.
        photoLayoutParams.distortPoints = new float[upsellTemplate.extras.length];
        for (int i = 0; i < upsellTemplate.extras.length; ++i) {
            photoLayoutParams.distortPoints[i] = upsellTemplate.extras[i] * scale;
        }
        map.put("overlay_layout", photoLayoutParams);

        ViewParams sampleParams = new ViewParams();
        // Sample, mask, background and foreground all get this same rectangle: the crop rect grown
        // by the bleed, moved left and up by half the bleed so it is split evenly on both sides,
        // then scaled. With offsetX = 30 and left 10, left becomes (10 - 15) * scale. Unlike
        // overlay_layout, it does not add viewOffsetX or viewOffsetY.
        sampleParams.width = (int) ((canvasBound.width() + offsetX) * scale);
        sampleParams.height = (int) ((canvasBound.height() + offsetY) * scale);
        sampleParams.left = (int) ((canvasBound.left - offsetX / 2) * scale);
        sampleParams.top = (int) ((canvasBound.top - offsetY / 2) * scale);
        sampleParams.imageUrl = layout.getSampleUrl();
        map.put("sample", sampleParams);

        ViewParams maskParam = new ViewParams();
        maskParam.width = (int) ((canvasBound.width() + offsetX) * scale);
        maskParam.height = (int) ((canvasBound.height() + offsetY) * scale);
        maskParam.left = (int) ((canvasBound.left - offsetX / 2) * scale);
        maskParam.top = (int) ((canvasBound.top - offsetY / 2) * scale);
        maskParam.imageUrl = layout.getMaskLayer();
        map.put("mask_layer", maskParam);

        ViewParams backgroundParams = new ViewParams();
        backgroundParams.width = (int) ((canvasBound.width() + offsetX) * scale);
        backgroundParams.height = (int) ((canvasBound.height() + offsetY) * scale);
        backgroundParams.left = (int) ((canvasBound.left - offsetX / 2) * scale);
        backgroundParams.top = (int) ((canvasBound.top - offsetY / 2) * scale);
        // A layout with no matching background still gets its background and foreground entries,
        // only without an image URL.
        if (background != null) {
            backgroundParams.imageUrl = background.background;
        }
        map.put("background", backgroundParams);

        ViewParams foregroundParams = new ViewParams();
        foregroundParams.width = (int) ((canvasBound.width() + offsetX) * scale);
        foregroundParams.height = (int) ((canvasBound.height() + offsetY) * scale);
        foregroundParams.left = (int) ((canvasBound.left - offsetX / 2) * scale);
        foregroundParams.top = (int) ((canvasBound.top - offsetY / 2) * scale);
        if (background != null) {
            foregroundParams.imageUrl = background.foreground;
        }
        map.put("foreground", foregroundParams);

        // PNG slot geometry is stored as fractions of the sample rectangle. For a sample 600 wide
        // with x = 0.25 and width = 0.5, left = 150 and width = 300; sizes are rounded up with
        // ceil, positions truncated.
        for (PngSlot pngSlot : layout.getPngSlots()) {
            ViewParams viewParams = new ViewParams();
            viewParams.width = (int) Math.ceil(sampleParams.width * pngSlot.width);
            viewParams.height = (int) Math.ceil(sampleParams.height * pngSlot.height);
            viewParams.left = (int) (sampleParams.width * pngSlot.x);
            viewParams.top = (int) (sampleParams.height * pngSlot.y);
            // A slot without its own PNG falls back to its first candidate's URL.
            if (TextUtils.isEmpty(pngSlot.pngUrl)) {
                viewParams.imageUrl = pngSlot.candidates.get(0).pngUrl;
            } else {
                viewParams.imageUrl = pngSlot.pngUrl;
            }
            map.put(pngSlot.slotName, viewParams);
        }

        for (PhotoSlot slot : layout.getPhotoSlots()) {
            String slotName;
            // if mirror editable, can't display origin photo.
            if (TextUtils.isEmpty(slot.mirrorName) || slot.mirrorEditable) {
                slotName = slot.slotName;
            } else {
                slotName = slot.mirrorName;
            }
            ViewParams viewParams = new ViewParams();

            // The first photo matching the source slot supplies the edit info, and the cart item,
            // when present, supplies the preview URL and item id.
            for (DynamicPhoto photo : item.getPhotos()) {
                if (TextUtils.equals(slotName, photo.getSlotName())) {
                    MDCart.MDCartItem shot = item.getCartItem(slotName);
                    if (shot != null) {
                        viewParams.imageUrl = shot.getPreview();
                        viewParams.photoPath = shot.getItemID();
                    }
                    viewParams.meta = photo.getEditInfo();
                    break;
                }
            }


            // Geometry comes from the item's own photo slot with the same name when there is one,
            // so the item's slot positions override the layout defaults.
            PhotoSlot textSlot = CollectionsKt.firstOrNull(item.getPhotoSlots(), new Function1<PhotoSlot, Boolean>() {
                @Override
                public Boolean invoke(PhotoSlot s) {
                    return slot.slotName.equals(s.slotName);
                }
            });

            if (textSlot != null) {
                viewParams.width = (int) Math.ceil(sampleParams.width * textSlot.width2);
                viewParams.height = (int) Math.ceil(sampleParams.height * textSlot.height2);
                viewParams.left = (int) (sampleParams.width * textSlot.x2);
                viewParams.top = (int) (sampleParams.height * textSlot.y2);
            } else {
                viewParams.width = (int) Math.ceil(sampleParams.width * slot.width2);
                viewParams.height = (int) Math.ceil(sampleParams.height * slot.height2);
                viewParams.left = (int) (sampleParams.width * slot.x2);
                viewParams.top = (int) (sampleParams.height * slot.y2);
            }
            // Slot margins are scaled into view pixels, as the template extras are.
            viewParams.distortPoints = new float[slot.margins.length];
            viewParams.label = slot.slotName;
            viewParams.rotation = slot.rotate;
            viewParams.maskUri = slot.maskUrl;
            viewParams.linkedKey = slot.mirrorName;
            viewParams.freeEdit = slot.mirrorEditable;

            for (int i = 0; i < slot.margins.length; ++i) {
                viewParams.distortPoints[i] = slot.margins[i] * scale;
            }

            // The configured ppi is used only when positive; the branch below may replace it.
            if (pcuConfig != null && pcuConfig.ppi > 0) {
                viewParams.dpi = pcuConfig.ppi;
            }

            // A slot with an explicit required pixel size overrides the configured ppi
            if (pcuConfig != null && slot.needWidth > 0 && slot.needHeight > 0) {
                viewParams.dpi = 1;
                // Required size is needWidth x fgBlurRatio, for example 1200 x 0.5 = 600 pixels,
                // with dpi 1 so the size is taken as plain pixels.
                viewParams.size = new Point((int) (slot.needWidth * pcuConfig.fgBlurRatio), (int) (slot.needHeight * pcuConfig.fgBlurRatio));
            } else {
                // Without a required size, the slot size is the SKU dimension times the slot
                // fraction: a SKU width of "8" with width2 0.5 gives 4. The blur ratio is applied
                // only when it is not exactly 1. With no SKU, size stays unset, and a non-numeric
                // SKU size makes parseFloat throw NumberFormatException.
                MyDealsProductFactory.Sku skuInfo = item.getSkuInfo();
                if (skuInfo != null) {
                    float width2 = Float.parseFloat(skuInfo.getSizeWidth());
                    float height2 = Float.parseFloat(skuInfo.getSizeHeight());
                    width2 *= slot.width2;
                    height2 *= slot.height2;
                    if (pcuConfig != null && Float.compare(pcuConfig.fgBlurRatio, 1.0f) != 0) {
                        viewParams.size = new Point((int) (width2 * pcuConfig.fgBlurRatio), (int) (height2 * pcuConfig.fgBlurRatio));
                    } else {
                        viewParams.size = new Point((int) width2, (int) height2);
                    }
                }
            }
            // The empty-slot placeholder uses a 40dp icon, text and colours from the application
            // resources.
            viewParams.addImageSize = CommonUtils.dipToPixels(AppConfig.getApplication(), 40);
            viewParams.addImageSize = CommonUtils.dipToPixels(AppConfig.getApplication(), 40);
            viewParams.addImageText = AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_ADD_PHOTO);
            viewParams.addImageTextColor = ContextCompat.getColor(AppConfig.getApplication(), AppResources.ColorRes.pcu_add_image_txt_color);
            viewParams.backgroundColor = ContextCompat.getColor(AppConfig.getApplication(), AppResources.ColorRes.pcu_add_image_background_color);
            // FG-style configs replace the placeholder image.
            if (pcuConfig != null && pcuConfig.isFgStyle) {
                viewParams.addImageResId = AppResources.DiecutResources.pcu_fg_addphoto;
            }
            // Keyed by the slot's own name, even when its photo data came from the mirrored slot.
            map.put(slot.slotName, viewParams);
        }

        return map;
    }

    /**
     * Returns null when the layout is missing; otherwise returns PNG slot names in layout order,
     * the same list initView passes for z-order templates.
     */
    public ArrayList<String> getPngSlotIdList(String templateId, String layoutId) {
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(templateId, layoutId);
        if (layout == null) {
            return null;
        }

        ArrayList<String> pngSlotIds = new ArrayList<>();
        for (PngSlot pngSlot : layout.getPngSlots()) {
            pngSlotIds.add(pngSlot.slotName);
        }
        return pngSlotIds;
    }

    /**
     * Returns null when the layout is missing; otherwise returns photo slot names in layout order,
     * matching the photo slot keys of getViewParamsMap.
     */
    public ArrayList<String> getPhotoSlotIdList(String templateId, String layoutId) {
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(templateId, layoutId);
        if (layout == null) {
            return null;
        }

        ArrayList<String> photoSlotIds = new ArrayList<>();
        for (PhotoSlot photoSlot : layout.getPhotoSlots()) {
            photoSlotIds.add(photoSlot.slotName);
        }
        return photoSlotIds;
    }

    /**
     * Returns null when the layout is missing; otherwise returns caption slot names in layout
     * order.
     */
    public ArrayList<String> getCaptionSlotIdList(String templateId, String layoutId) {
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(templateId, layoutId);
        if (layout == null) {
            return null;
        }

        ArrayList<String> captionSlotIds = new ArrayList<>();
        for (CaptionSlot slot : layout.getCaptionSlots()) {
            captionSlotIds.add(slot.slotName);
        }
        return captionSlotIds;
    }
}

/*
 * Prepares pop socket previews for a PCUView. getViewParamsMap turns the template's layout and the
 * display size into a map of ViewParams. It has fixed keys "overlay", "overlay_layout", "sample"
 * and "mask_layer", plus one entry per photo slot name. getPhotoSlotIdList supplies the slot
 * names. initView passes the map and lists to a new PCUView, but only when the id is present in
 * PopSocketItemRegistry. Caption slots are always an empty list.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItemRegistry;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.pcuview.PCUView;
import com.zalrolix.views.pcuview.PCUView.PCUViewListener;
import com.zalrolix.views.pcuview.PCUView.TemplateFlags;
import com.zalrolix.views.pcuview.PCUView.ViewParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PopSocketViewFactory {
	
		
    private static final String logTag = PopSocketViewFactory.class.getSimpleName();
    private static PopSocketViewFactory instance = null;
    
    protected PopSocketViewFactory(){
    	
    }
    
    /**
     * Created on the first call and shared by every later caller.
     */
    public static PopSocketViewFactory getInstance() {
    	if(instance == null) {
    		instance = new PopSocketViewFactory();
    	}
    	return instance;
    }
    
    /**
     * template_id is only used to check that a PopSocketItem is registered. The params map and
     * slot lists are passed to PCUView.init unchanged.
     */
    public PCUView initView(Context context, String template_id, HashMap<String, ViewParams> paramsMap, ArrayList<String> photoSolts, ArrayList<String> captionSlots, TemplateFlags flags, PCUViewListener listener)
    {
    	PCUView pcuView = null;
    	if(TextUtils.isEmpty(template_id))
    	{
    		Logger.error(logTag, "template id == null!");
    		return null;
    	}
    	PopSocketItem item = PopSocketItemRegistry.getInstance().getPopSocketItem(template_id);
    	if(item == null)
    	{
    		return null;
    	}
    	pcuView = new PCUView(context);
    	pcuView.init(context, paramsMap, photoSolts, captionSlots, flags, listener);
    	return pcuView;
    }
    
    
    /**
     * selUpSize and selOffset are used as the display width and height in pixels. The method
     * returns null when no item is registered for popSocketId. Both templateInfo and the
     * TemplateManager template for the same id are read without a check, so they must be present.
     */
    public HashMap<String, ViewParams> getViewParamsMap(String popSocketId, String maskUri, int selUpSize, int selOffset, UpsellTemplate templateInfo)
    {
    	PopSocketItem item = PopSocketItemRegistry.getInstance().getPopSocketItem(popSocketId);
    	if(item == null)
    	{
    		return null;
    	}
    	LayoutTemplate template = TemplateManager.getInstance().getTemplate(popSocketId);
    	
    	HashMap<String, ViewParams> paramsMap = new HashMap<String, ViewParams>();
    	
    	// extra bleed margin added around the crop rect for full-bleed templates.
		float contentWidth = 0f;
		float contentHeight = 0f;

		// Full-bleed templates grow the crop rect by 0.08571429 of its size. A 350-pixel-wide crop
		// gains 30 pixels, and the left edge moves back by 15 at the sample and mask_layer steps,
		// so the bleed is split evenly on both sides.
		if(template.isFullBleedTemplate())
		{
			contentWidth = templateInfo.cropRect.width() * 0.08571429f;
			contentHeight = templateInfo.cropRect.height() * 0.08571429f;
		}
		RectF contentRect = new RectF(templateInfo.cropRect);
		
		// Scales the template to the display and centres it. If the ratio is 1.6 for a 500x500
		// template on a 1000x800 display, the scaled size is 800x800, so pixelOffsetX is
		// (1000-800)/2=100 and pixelOffsetY is 0.
		float zoomedRatio = CommonUtils.getScaleForFitCenter(selUpSize, selOffset, templateInfo.widthValue, templateInfo.heightValue);
		int realDisplayW = selUpSize;
		int realDisplayH = selOffset;
		int pixelOffsetX = (int) ((realDisplayW - (templateInfo.widthValue * zoomedRatio)) / 2);
		int pixelOffsetY = (int) ((realDisplayH - (templateInfo.heightValue * zoomedRatio)) / 2);
		
		// 1.overlay mask image size based on uncropped layout.
		ViewParams maskParams = new ViewParams();
		// The overlay entry holds no scaled layout; it carries the mask URI and the unscaled
		// template size in size.
		maskParams.width = -1;
		maskParams.height = -1;
		maskParams.left = 0;
		maskParams.top = 0;
    	maskParams.imageUrl = maskUri;
    	maskParams.size = new Point(templateInfo.widthValue, templateInfo.heightValue);
		
		paramsMap.put("overlay", maskParams);
		
		
		// 2.overlay mask image layout.
		ViewParams maskLayoutParams = new ViewParams();
		// The scaled template size, shifted by the centring offsets so the overlay sits in the
		// middle of the display.
		maskLayoutParams.width = (int) (templateInfo.widthValue * zoomedRatio);
		maskLayoutParams.height = (int) (templateInfo.heightValue * zoomedRatio);
		maskLayoutParams.left = pixelOffsetX;
		maskLayoutParams.top = pixelOffsetY;
		
		paramsMap.put("overlay_layout", maskLayoutParams);
		
		// 3.Sample image size based on cropped layout.
		ViewParams sampleParams = new ViewParams();
		// The crop rect plus bleed, scaled by zoomedRatio. The centring offsets are not added, so
		// left and top are in scaled template coordinates rather than display coordinates.
		sampleParams.width = (int) ((contentRect.width() + contentWidth) * zoomedRatio);
		sampleParams.height = (int) ((contentRect.height() + contentHeight) * zoomedRatio);
		sampleParams.left = (int) ((contentRect.left - contentWidth / 2f) * zoomedRatio);
		sampleParams.top = (int) ((contentRect.top - contentHeight / 2f) * zoomedRatio);
    	sampleParams.imageUrl = template.getSampleUrl();
		
		paramsMap.put("sample", sampleParams);
		
		// Uses the same rectangle as the sample. Photo slots below are sized and placed relative
		// to this rectangle's width and height.
		ViewParams hLayoutParams = new ViewParams();
		hLayoutParams.width = (int) ((contentRect.width() + contentWidth) * zoomedRatio);
		hLayoutParams.height = (int) ((contentRect.height() + contentHeight) * zoomedRatio);
		hLayoutParams.left = (int) ((contentRect.left - contentWidth/2f) * zoomedRatio);
		hLayoutParams.top = (int) ((contentRect.top - contentHeight/2f) * zoomedRatio);
    	hLayoutParams.imageUrl = template.getMaskLayer();
		
		paramsMap.put("mask_layer", hLayoutParams);

		
		// photo slots
		ArrayList<PopSocketPhotoSlot> photoslotinfoList = template.getPhotoSlots();
		Iterator<PopSocketPhotoSlot> itr = photoslotinfoList.iterator();
		while(itr.hasNext())
		{
			PopSocketPhotoSlot slotinfo = itr.next();
			String slotUri = slotinfo.name;
			ViewParams viewparams = new ViewParams();
			
			// The first photo whose slot name matches supplies the edit info. The image and path
			// come from the currently selected cart item instead of the photo. If no photo
			// matches, imageUrl, photoPath and meta stay unset.
			Iterator<PopSocketPhoto> photos = item.getPhotos().iterator();
			while(photos.hasNext())
			{
				PopSocketPhoto photo = photos.next();
				if(slotUri.equals(photo.getSlotName()))
				{
					MDCart.MDCartItem selItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
					if (selItem != null) {
						viewparams.imageUrl = selItem.getPreview();
						viewparams.photoPath = selItem.getItemID();
					}
					viewparams.meta = photo.getEditInfo();
					break;
				}
			}
			
			
			// Sizes round up and positions truncate. With a 301-pixel width, a widthRatio of 0.5
			// gives 150.5, which becomes 151, and an xRatio of 0.25 gives 75.25, which becomes 75.
			viewparams.width = (int) Math.ceil(hLayoutParams.width * slotinfo.widthRatio);
			viewparams.height = (int) Math.ceil(hLayoutParams.height * slotinfo.heightRatio);
			viewparams.left = (int) (slotinfo.xRatio * hLayoutParams.width);
			viewparams.top = (int) (slotinfo.yRatio * hLayoutParams.height);
    		
			
			// start - update corner radius info
			viewparams.distortPoints = new float[slotinfo.margins.length];
			
			// Each slot margin is scaled by the same zoomedRatio as the layout, so distortPoints
			// has the same length as margins.
			for(int i = 0; i < slotinfo.margins.length; ++ i)
    		{
    			viewparams.distortPoints[i] = slotinfo.margins[i] * zoomedRatio;
    		}
			// end - update corner radius info
			
			
			//get print size
			Sku sku = item.getSkuInfo();
			// The sku width and height strings are parsed with Float.parseFloat, which throws
			// NumberFormatException on non-numeric text. The print size is the sku size times the
			// slot ratios, truncated, so a width of "10" with a ratio of 0.8 gives 8.
			if (sku != null) {
				float imgWidth = Float.parseFloat(sku.getSizeWidth());
				float imgHeight = Float.parseFloat(sku.getSizeHeight());
				
				float psWidth = imgWidth * slotinfo.widthRatio;
    			float psHeight = imgHeight * slotinfo.heightRatio;
    			viewparams.size = new Point((int)psWidth, (int)psHeight);
			}

			// The add-photo placeholder size is 40dp converted to pixels. Its text and colours
			// come from app resources.
			viewparams.addImageSize = CommonUtils.dipToPixels(AppConfig.getApplication(), 40f);
			viewparams.addImageText = AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_ADD_PHOTO);
			viewparams.addImageSize = CommonUtils.dipToPixels(AppConfig.getApplication(), 40f);
			viewparams.addImageTextColor =  ContextCompat.getColor(AppConfig.getApplication(), AppResources.ColorRes.pcu_add_image_txt_color);
			viewparams.backgroundColor =  ContextCompat.getColor(AppConfig.getApplication(), AppResources.ColorRes.pcu_add_image_background_color);
			
			// The entry is keyed by slot name, so two slots with the same name leave only the
			// later one in the map.
			paramsMap.put(slotUri, viewparams);
		}

		return paramsMap;
    }
    
    
    /**
     * Returns the slot names in the template's slot order, or null when TemplateManager has no
     * template for the id.
     */
    public ArrayList<String> getPhotoSlotIdList(String template_id) 
    {
    	LayoutTemplate template = TemplateManager.getInstance().getTemplate(template_id);
    	if(template == null)
    	{
    		return null;
    	}
    	ArrayList<String> photoSlotIds = new ArrayList<String>();

    	//Photo Slots
		ArrayList<PopSocketPhotoSlot> photoslotinfoList = template.getPhotoSlots();
		Iterator<PopSocketPhotoSlot> pitr = photoslotinfoList.iterator();
		while(pitr.hasNext())
		{
			PopSocketPhotoSlot info = pitr.next();
			photoSlotIds.add(info.name);
		}
    	return photoSlotIds;
    }
    
    
    /**
     * Returns a new empty list on each call, whatever the id.
     */
    public ArrayList<String> getCaptionSlotIdList(String template_id) 
    {
    	// pop sockets have no caption slots
    	ArrayList<String> captionSlotIds = new ArrayList<String>();
    	return captionSlotIds;
    }
    

}

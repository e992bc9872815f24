/*
 * Renders one photobook page as a FrameLayout and handles removing photos from it. Per-slot views
 * are kept in hash maps keyed by slot name: image views, captions, frames and the delete overlays.
 * refreshDeleteImage places a WDDeleteImageView over a filled slot, and tapping it runs
 * removeImage and then changeLayoutByRemoveImage. Those calls clear the slot's view, photo and
 * edit info, switch to a template with fewer slots or back to a default one, save the page and
 * notify listeners. canRemoveImage blocks a second removal until the first one has finished.
 * doUpdateImageViewCheckingFaceDetection builds the PageEditHelper that each ImageTouchView uses
 * as its initial mask.
 */
package com.zalrolix.wrenda.view;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEventListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDDeleteImageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTapListener, ImageTouchView.PhotoEditListener
{

	protected static final String TAG = WDPageView.class.getSimpleName();

	/**
	 * Display flags for the page view. spineView is also read directly by generateBleeding and
	 * doUpdateImageViewCheckingFaceDetection, and a null DisplayOptions is treated there as not a
	 * spine.
	 */
	public static class DisplayOptions {
		private boolean needShowFoil = true;
		private boolean multiPreviewMode = false;
		private boolean needShowWarnBtn = false;
		private boolean needShowAdd = false;
		private boolean needGrayPhotoSlotBg = false;
		private boolean spineView = false;  //true when this page is shown as a spine image
		private boolean needShowForeground = true;
		private boolean needShowBorder = false;
		
		public boolean isNeedShowFoil() {
			return needShowFoil;
		}
		public boolean isMultiPreviewMode() {
			return multiPreviewMode;
		}
		public void setMultiPreviewMode(boolean multiPreviewMode) {
			this.multiPreviewMode = multiPreviewMode;
		}
		public boolean isNeedShowWarnBtn() {
			return needShowWarnBtn;
		}
		public boolean isNeedShowAdd() {
			return needShowAdd;
		}
		public void setNeedShowAdd(boolean needShowAdd) {
			this.needShowAdd = needShowAdd;
		}
		public boolean isNeedGrayPhotoSlotBg() {
			return needGrayPhotoSlotBg;
		}
		public boolean isSpineView() {
			return spineView;
		}
		public void setSpineView(boolean spineView) {
			this.spineView = spineView;
		}
		public void setNeedShowForeground(boolean needShowForeground) {
			this.needShowForeground = needShowForeground;
		}
		
	}
	
	interface LoadFailedListener {
		void onLoadFailed();
	}

	protected PageEventListener photoBookListener;
	
	protected ImageView foilView;
	
    protected boolean allTouchForbidden = false;

    protected WDPage page;
    protected PhotoBook photoBook;
    protected int pageWidth;
    protected int pageHeight;
    protected DisplayOptions displayOptions;

    /**
     * Values are cast to ImageTouchView when a photo is removed, so only ImageTouchView instances
     * should be stored here.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected TextView titleView = null;
    protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();
    /**
     * Delete overlays (WDDeleteImageView) keyed by slot name; entries are added in
     * refreshDeleteImage and removed whenever a photo or a layout is dropped.
     */
    protected HashMap<String, RelativeLayout> relativeLayoutViews = new HashMap<String, RelativeLayout>();
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<String, LinearLayout>();

    /**
     * Set back to true by _removeImage after a slot's image is cleared.
     */
    protected boolean needsRefresh = true;
    protected boolean deleteEnabled = false;  //shows the delete buttons over the photo slots
    protected boolean grayPhotoSlotBg = false;  //gray background color for empty photo slot View
    protected boolean captionLayoutsEnabled = false;
    protected boolean addPhotoEnabled = false;

	/*
     * This flag is used when changed layout caused by removing image.
     */
	protected boolean canRemoveImage = true;

    /**
     * Cleared and then fetched again from getM_gesture_imageView in changeLayoutByRemoveImage
     * before the page is refreshed for the new template.
     */
    ImageTouchView gestureImageView = null;
	
    /**
     * Key made of slot name, size, tag and index. equals returns false when either size is null,
     * and compares tags with TextUtils.equals, so two null tags count as equal.
     */
    private static class SlotKey {
    	String name = null;
    	SizeF size = new SizeF(0, 0);
    	private String tag;
		private int index;
		public SlotKey (String name, SizeF size, String tag, int index) {
    		this.name = name;
    		this.size = size;
			this.tag = tag;
			this.index = index;
    	}
    	@Override
    	public boolean equals(Object obj) {
    		if (obj == null) return false;
    		if (!(obj instanceof SlotKey)) return false;
    		SlotKey key = (SlotKey)obj;
    		if (key.size == null) return false;
    		if (this.size == null) return false;
    		
			if (key.name.equals(this.name) && key.size.width == this.size.width && key.size.height == this.size.height
					&& TextUtils.equals(key.tag, this.tag) && key.index == this.index) {
				return true;
			}
    		return false;
    	}
    }
    
    /**
     * Slot snapshots used by refreshImageTouchViewByCache, matched by name regardless of case; the
     * first match wins.
     */
    protected ArrayList<PhotoSlot> cachedPhotoSlots = new ArrayList<PhotoSlot>();

	/**
	 * Refreshes using the slot already attached to the view; a view without a slot is logged and
	 * skipped.
	 */
	protected void refreshImageTouchView(ImageTouchView imageTouchView, boolean b) {
        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        if (photoSlot == null) {
			Logger.error(TAG, "refreshImageTouchView--->photoSlot==null!");
			return;
		}

		doRefreshImageTouchView(imageTouchView, photoSlot, b);
	}

	/**
	 * Refreshes from the cached copy of the view's slot instead of the live one; if no cached slot
	 * has the same name, nothing happens.
	 */
	protected void refreshImageTouchViewByCache(ImageTouchView imageTouchView, boolean animation) {
		PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
		if (photoSlot == null) {
			Logger.error(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
			return;
		}

		for (PhotoSlot cachedPhotoSlot : cachedPhotoSlots) {
			if (cachedPhotoSlot.name.equalsIgnoreCase(photoSlot.name)) {
				doRefreshImageTouchView(imageTouchView, cachedPhotoSlot, animation);
				break;
			}
		}
	}

	/**
	 * Bleeding is computed against the current pixel size of the page, e.g. a 600x400 view passes
	 * SizeF(600, 400).
	 */
	public RectF generateBleeding(String slotName){
    	return page.generateBleeding(slotName, new SizeF(pageWidth, pageHeight), displayOptions != null && displayOptions.spineView);
    }

	/**
	 * Copies face data (eye center, faces, face count) from the book's PhotoItem onto the photo
	 * first. The helper is built only when all inputs are present and every size is positive;
	 * otherwise the view keeps its existing mask helper.
	 */
	protected void doUpdateImageViewCheckingFaceDetection(final ImageTouchView imageTouchView, final PhotoSlot photoSlot,
														  final PhotoEditHelperBase.BitmapObject bitmaps, final FrameLayout.LayoutParams lp, final WDPhoto photo) {
		String imageName = photo == null ? null : photo.getItemID();
		PhotoItem photoItem = photo == null ? null : photoBook.getItemByItemID(imageName);
		if (photoItem != null) {
			photo.setmEyeCenter(new PointF((float) photoItem.eyeCenterX, (float) photoItem.eyeCenterY));
			photo.setFaces(photoItem.faces);
			photo.setTotalFace(photoItem.totalFace);
		}
		if (bitmaps == null || lp == null || photo == null || lp.width <= 0 || lp.height <= 0 || bitmaps.getWidth() <= 0 || bitmaps.getHeight() <= 0
				|| imageTouchView == null || photoSlot == null) {
			// The report is wrapped so that a failure while gathering the install ID or cart GUID
			// cannot break page rendering.
			try {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0", "WDPageView", "account=" + Preference.getInstallID() + ", " + "cartID=" + PBCart.getInstance().getGuid() + " itemId= " + (photoItem == null ? null : photoItem.getItemID()), 1L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PageEditHelper helper = new PageEditHelper();
			helper.setWDPage(page);
			helper.setViewSize(new SizeF(lp.width, lp.height));
			helper.setBleeding(page.generateBleeding(photoSlot.name, new SizeF(pageWidth, pageHeight), displayOptions != null && displayOptions.spineView));
			helper.setFrameSize(new SizeF(lp.width, lp.height));
			helper.setBitmap(bitmaps);
			helper.setUrl(photo.getSelectedPhoto().getPreview());
			helper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
			updatePhotoEditHelperFitInit(photoSlot, photo, helper);
			helper.setRelativeMeta(photo.getEditInfo());
            // Runs again after the photo's edit info has been loaded into the helper, so the
            // fit-init setting is applied on top of that meta.
            updatePhotoEditHelperFitInit(photoSlot, photo, helper);

	        // Remove fit_init in case the photo hits the page border
	        helper.applyNoBlankLimit();
	        // Single-slot front cover only: if the photo is fit_init, the template is absent or
	        // allows enlarge mode, and the helper reports that the image hits the cover border,
	        // fit_init is turned off on both the photo and the helper and the no-blank limit is
	        // applied again.
	        if (page.getPageType() == WDPage.PageType.CoverFront && !isMultiPhotoSlot()) {
	        	boolean hitCoverBorder = 
	    	        		photo.getEditInfo() != null && photo.getEditInfo().fit_init &&
	    	                (page.getLayoutTemplate() == null || page.getLayoutTemplate().isSupportEnlargeMode());

	    	        if (hitCoverBorder && helper.checkCoverHitPageBorderWhenFitinit()) {
	    	        	photo.getEditInfo().fit_init = false;
	                	helper.setFitInit(false);
	                    helper.applyNoBlankLimit();
	                }
			} 
	        // The photo's edit info is replaced only when the adjusted meta really differs.
	        if (!helper.isMetaFullEqual(helper.getRelativeMeta(), photo.getEditInfo())) {
	            photo.setEditInfo(helper.getRelativeMeta());
	        }
	        imageTouchView.setInitialMaskHelper(helper);
		} 
	}


	protected void refreshDeleteImage(PhotoSlot photoSlot) {
		this.refreshDeleteImage(photoSlot, false, null, null);
	}

	protected void refreshDeleteImage(PhotoSlot photoSlot, boolean useMatchResult, TemplateMatcher.TemplateMatchResult matchResult,
									  LayoutTemplate layoutTemplate) {
		// A page whose photo list exists but is empty is skipped; a null list still goes on to the
		// per-slot checks.
		if (page.getAllPhotos() != null && page.getAllPhotos().size() <= 0) {
			return;
		}
		if (page.getPhoto(photoSlot.name) == null) {
			return;
		}
		if (photoViews.get(photoSlot.name) == null) {
			return;
		}
		FrameLayout.LayoutParams slotParams = getLayoutParamsBySlot(photoSlot);
		// take the position of the slot this one is moved from
		if (useMatchResult && matchResult != null && matchResult.getSlotRelation() != null) {
			// The loop does not break, so if several relations point to this slot, the last one
			// sets the position.
			for (TemplateMatcher.SlotRelation relation : matchResult.getSlotRelation()) {
				if (photoSlot.name.equalsIgnoreCase(relation.toSlot.name)) {
					slotParams = getLayoutParamsBySlot(getPhotoSlotBySlotName(relation.fromSlot.name, layoutTemplate));
				}
			}
		}
		// The overlay copies the slot's size and margins. An existing overlay is moved with
		// updateViewLayout; otherwise a new one is added and stored under the slot name.
		if (deleteEnabled) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(slotParams.width, slotParams.height);
			boolean singleSlotCover = (getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear)
					&& !isMultiPhotoSlot();
			params.leftMargin = slotParams.leftMargin;
			params.topMargin = slotParams.topMargin;
			RelativeLayout deleteView = relativeLayoutViews.get(photoSlot.name);
			if (deleteView != null) {
				updateViewLayout(deleteView, params);
			} else {
				deleteView = new WDDeleteImageView(getContext());
				addView(deleteView, params);
				relativeLayoutViews.put(photoSlot.name, deleteView);
			}
			// The delete hint text is hidden when more than one photo view exists (e.g. two filled
			// slots) or on a single-slot cover.
			if (photoViews.keySet().size() > 1 || singleSlotCover) {
				((TextView) deleteView.findViewById(com.zalrolix.wrendait.R.id.delete_info)).setVisibility(View.GONE);
			}
			deleteView.setVisibility(View.VISIBLE);
			// Single-slot covers get no click handler and an invisible delete icon, while the
			// overlay itself stays visible.
			if (!singleSlotCover) {
				deleteView.setTag(photoSlot);
				deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoSlot tag = (PhotoSlot) view.getTag();
						// Ignores taps while a removal is in progress; every return path of
						// changeLayoutByRemoveImage sets the flag back to true.
						if (!WDPageView.this.canRemoveImage) {
							Logger.debug(WDPageView.TAG, "refreshDeleteImage--->return: " + tag.name);
							return;
						}
						Logger.debug(WDPageView.TAG, "refreshDeleteImage--->" + tag.name);
						WDPageView.this.canRemoveImage = false;
						WDPageView.this.removeImage(tag, view);
						WDPageView.this.changeLayoutByRemoveImage(tag);
					}
				});
			} else {
				deleteView.findViewById(com.zalrolix.wrendait.R.id.delete_image).setVisibility(View.INVISIBLE);
			}
		} else {
			// With delete disabled, an existing overlay is only hidden and stays in
			// relativeLayoutViews.
			RelativeLayout deleteView = relativeLayoutViews.get(photoSlot.name);
			if (deleteView != null) {
				deleteView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only templates with at least two slots are replaced here. The matcher picks a template
	 * without the removed slot, and every return path restores canRemoveImage.
	 */
	protected void changeLayoutByRemoveImage(PhotoSlot photoSlot) {
		LayoutTemplate oldTemplate = page.getLayoutTemplate();
		if (oldTemplate != null && oldTemplate.getSlotCount() >= 2) {
			TemplateMatcher matcher = new TemplateMatcher();
			TemplateMatcher.TemplateMatchResult matchResult = matcher.getTemplateResult_removeSlotWithSlotName(photoSlot.name, page,
					photoBook.isSquare());
			LayoutTemplate newTemplate = matchResult.getLayoutTemplate();
			if (newTemplate == null) {
				Logger.error(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
				canRemoveImage = true;
				return;
			}
			Logger.debug(TAG, "changeLayoutByRemoveImage--->old template = " + oldTemplate.getTemplateUID()
					+ ", new template = " + newTemplate.getTemplateUID());
			// All overlays of the old template are removed so that refreshDeleteImage at the end
			// creates fresh ones for the new slot set.
			for (PhotoSlot slot : oldTemplate.getLayoutTemplatePhotoSlots(page.getLayout())) {
				RelativeLayout deleteView = relativeLayoutViews.get(slot.name);
				if (deleteView != null) {
					deleteView.setVisibility(View.GONE);
					removeView(deleteView);
					relativeLayoutViews.remove(slot.name);
				}
			}
			matcher.applyMatchResultForRemove();
			changeLayout(newTemplate);
			page.resetAdjustSlots();
			ArrayList<PhotoItem> allPhotoItems = (ArrayList<PhotoItem>) page.getAllPhotoItems();
			// In a social book left with one social photo, the page may switch between normal and
			// social templates. If it does, caption views are discarded and newTemplate is reread
			// so that the overlays match the switched template.
			if (photoBook.isSocialBook() && allPhotoItems != null && allPhotoItems.size() == 1) {
				PhotoItem photoItem = allPhotoItems.get(0);
				boolean switched;
				if (photoItem != null && photoItem.isSocialPhoto()) {
					switched = page.switchTemplateBetweenNormalAndSocial(photoItem, false, page.getLayout());
				} else {
					switched = false;
				}
				if (switched) {
					if (captionViews != null && captionViews.size() > 0) {
						for (String slotName : captionViews.keySet()) {
							removeView(captionViews.get(slotName));
							if (captionLayoutsEnabled) {
								removeView(captionLayouts.get(slotName));
							}
						}
						captionViews.clear();
						if (captionLayoutsEnabled) {
							captionLayouts.clear();
						}
					}
					newTemplate = page.getLayoutTemplate();
				}
			}
			page.updateAllPhotoFaceDetectEditInfo_IgnoreOffset();
			page.doSave();
			PhotoBook parent = page.getParent();
			// The index is read before the page is refreshed and handed to replaceWithNewPage.
			int pageIndex = getPageIndex();
			gestureImageView = null;
			gestureImageView = getM_gesture_imageView();
			// The match result and old template let the refresh and refreshDeleteImage place items
			// at their previous slot positions.
			internalRefresh(false, false, matchResult, oldTemplate);
			if (parent != null) {
				parent.replaceWithNewPage(page, pageIndex);
			} else {
				Logger.error(TAG, "changeLayoutByRemoveImage--->photoBook==null!");
			}
			notifyPageUpdated(false);
			notifyPhotoBookUpdated();
			for (PhotoSlot slot : newTemplate.getLayoutTemplatePhotoSlots(page.getLayout())) {
				refreshDeleteImage(slot);
			}
			canRemoveImage = true;
			return;
		}
		Logger.error(TAG, "changeLayoutByRemoveImage--->return!");
		canRemoveImage = true;
	}

	/**
	 * notify decides whether refresh and notifyPhotoBookUpdated run. Cover slots keep their
	 * ImageTouchView and only clear its mask and photo info. Slots on other page types have the
	 * view hidden and dropped from photoViews.
	 */
	protected void _removeImage(PhotoSlot photoSlot, View view, boolean notify) {
		if (photoSlot != null) {
			ImageTouchView imageTouchView = (ImageTouchView) photoViews.get(photoSlot.name);
			if (imageTouchView != null) {
				if (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear) {
					imageTouchView.setVisibility(View.GONE);
				}
				// Empty slots get the gray background only when that option is on and the page has
				// several slots.
				if (grayPhotoSlotBg && isMultiPhotoSlot()) {
					imageTouchView.setBackgroundColor(getGrayBg());
				} else {
					updatePhotoSlotBackgroundColor(imageTouchView);
				}
				imageTouchView.setImageBitmap(null);
			}
			if (getPageType() != WDPage.PageType.CoverFront && getPageType() != WDPage.PageType.CoverRear) {
				removeView(photoViews.get(photoSlot.name));
				photoViews.remove(photoSlot.name);
			} else if (imageTouchView != null) {
				imageTouchView.removeMaskHelper();
				imageTouchView.resetPhotoInfo();
				imageTouchView.invalidate();
			}
			needsRefresh = true;
			// Callers may pass a null view; the stored overlay for the slot is used instead.
			if (view == null) {
				view = relativeLayoutViews.get(photoSlot.name);
			}
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			removeView(relativeLayoutViews.get(photoSlot.name));
			relativeLayoutViews.remove(photoSlot.name);
			WDPhoto photo = page.getPhoto(photoSlot.name);
			page.removePhoto(photo);
			// Item IDs are compared without case, so the current photo is cleared whenever it is
			// the one just removed.
			if (photo != null && page.getCurrentPhoto() != null
					&& page.getCurrentPhoto().getItemID().equalsIgnoreCase(photo.getItemID())) {
				page.setCurrentPhoto(null);
			}
			resetPhotoEditInfo(photoSlot.name);
			if (photo != null) {
				photo.clearEditInfo();
			}
			refreshWarningBtn();
			if (photoBookListener != null) {
				// imageTouchView may be null here if the slot had no view.
				photoBookListener.onPhotoSlotImageDeleted(this, imageTouchView);
			}
			if (page.getPageType() != WDPage.PageType.CoverFront && page.getPageType() != WDPage.PageType.CoverRear) {
				if (page.getPageType() == WDPage.PageType.Page) {
					// Only a plain Page with no photo or caption left is reset; a non-empty page
					// keeps its template.
					if (!page.hasPhotoOrCaptionAdded()) {
						// an empty page falls back to a default template
						int square = photoBook != null && photoBook.isSquare() ? 1 : 0;
						List<LayoutTemplate> typedTemplates = LayoutTemplateManager.getInstance()
								.getTypedTemplatesBy(square, 0, 1, page.getLayout());
						LayoutTemplate template;
						if (typedTemplates != null && typedTemplates.size() > 0) {
							template = typedTemplates.get(0);
						} else {
							template = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(photoBook.isSquare());
						}
						changeLayout(template);
						List<PhotoSlot> templateSlots = template.getLayoutTemplatePhotoSlots(page.getLayout());
						if (templateSlots != null && templateSlots.size() > 0) {
							refreshDeleteImage(templateSlots.get(0));
						}
						// Enlarge and CP layout modes fall back to ModeDefault on the emptied
						// page.
						if (page.getLayout() == WDPage.LayoutMode.ModeDefaultCP || page.getLayout() == WDPage.LayoutMode.ModeEnlargeCP
								|| page.getLayout() == WDPage.LayoutMode.ModeEnlarge) {
							changeLayoutMode(WDPage.LayoutMode.ModeDefault);
						}
						page.resetAdjustSlots();
						page.doSave();
						refreshWarningBtn();
						notifyPageUpdated(false);
						if (notify) {
							notifyPhotoBookUpdated();
						}
					}
				} else if (notify) {
					refresh();
					notifyPhotoBookUpdated();
				}
			} else if (!page.hasPhotoOrCaptionAdded()) {
				// an empty cover is reset to the default template
				WDPage.LayoutMode layoutMode = WDPage.LayoutMode.ModeEnlarge;
				if (page.getPageType() == WDPage.PageType.CoverRear) {
					layoutMode = WDPage.LayoutMode.ModeDefault;
				}
				LayoutTemplate layoutTemplate = page.getLayoutTemplate();
				if (layoutTemplate != null && layoutTemplate.isFoil()) {
					if (foilView != null) {
						foilView.setVisibility(View.GONE);
					}
				}
				page.removeCaptions();
				LayoutTemplate defaultLayoutTemplate = LayoutTemplateManager.getInstance()
						.getDefaultLayoutTemplate(photoBook.isSquare());
				page.setLayoutTemplate(defaultLayoutTemplate);
				page.setLayout(layoutMode);
				// Clearing the cover also clears the current book's cover-spine flag, and resets
				// the rear cover when the old template carries a rear-cover id.
				if (PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet()) {
					PhotoBookManager.getInstance().getCurrentPhotoBook().setIsCoverSpineSet(false);
				}
				if (layoutTemplate != null && layoutTemplate.hasRearCoverId()) {
					PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverRear().resetToDefaultLayout();
				}
				page.doSave();
				if (notify) {
					refresh();
					notifyPhotoBookUpdated();
				}
			}
		}
	}

	/**
	 * Always notifies, then broadcasts that the book was edited.
	 */
	public void removeImage(PhotoSlot photoSlot, View view) {
		_removeImage(photoSlot, view, true);
		PhotoBookManager.getInstance().broadcastBookEdited();
	}

	/**
	 * Refreshes the per-slot warning buttons in the template's z-order for the current layout.
	 * Names are matched exactly, unlike the case-insensitive matching elsewhere. With z-order [A,
	 * B] and slots [B, A], A is refreshed before B. Z-order names with no slot are skipped, and a
	 * null slot list refreshes nothing.
	 */
	protected void refreshWarningBtn() {
		LayoutTemplate layoutTemplate = page.getLayoutTemplate();
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		ArrayList<String> zOrders = layoutTemplate.getZOrderWithLayoutMode(page.getLayout());
		
		for(int i = 0; i < zOrders.size(); i ++) {
			if (photoSlots == null) continue;
			for(PhotoSlot slot : photoSlots){
				 if (slot.name.equals(zOrders.get(i))) {
					 refreshWarningBtn(slot);
					 break;
				 }
			}
		}
	}
	
}

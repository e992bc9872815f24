/*
 * Builds the candidate layouts for a page-layout editor. A single shared instance holds a working
 * copy of the page being edited, the photo items picked for it and the list of layout templates
 * that fit those photos, and it caches preview views per template. InitPageViewProvider must run
 * first: it snapshots the page, collects its photos and fills the template list according to the
 * page type. addPhotoForPhotoSlot and removePhotoFromPhotoSlot then change the selection, reload
 * templates and drop cached views. Previews go through getPageByTemplate, which maps photos from
 * the old slots into a template's slots and carries captions over or rebuilds them; createPage
 * instead rebinds a page's photos and captions onto a template looked up by UID.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.LayoutTemplateManager.Sentiment;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCaption.FontSize;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPageCoverFrontTextOnly;
import com.zalrolix.wrenda.mode.WDPageCoverRearTextOnly;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.view.WDPageView.ImageLoadingListener;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Every caller reaches the fields below through instance(), so each InitPageViewProvider call
 * replaces the state the previous one set for all users.
 */
public class LayoutPageProvider {

	/**
	 * Chooses what filterTemplatesByMode keeps from a cover list. All leaves it as is,
	 * AllWithoutCaptionOnly drops text-only templates, and CaptionOnly keeps only text-only ones,
	 * and only when no photos are selected.
	 */
	public enum TemplateFilter {
		All,
		AllWithoutCaptionOnly,
		CaptionOnly,
	}

	private static LayoutPageProvider sInstance;
	/**
	 * Preview views keyed by template. Weak references let a view be collected while its key
	 * stays, so a lookup must also check get() for null. The map is cleared on every init and
	 * selection change because each view shows the photos that were selected when it was built.
	 */
	private HashMap<LayoutTemplate, WeakReference<WDPageView>> pageViewCache = new HashMap<LayoutTemplate, WeakReference<WDPageView>>();
	/**
	 * Working copy made in InitPageViewProvider. Photo add and remove calls change it, and every
	 * preview page is derived from it.
	 */
	private WDPage pageCopy = null;
	/**
	 * Page passed to InitPageViewProvider. It serves as orgPage when pages are built for templates
	 * and as the source of the preview background color.
	 */
	private WDPage originalPage = null;
	/**
	 * Photo items currently chosen. Its size picks which templates loadTemplates asks for and
	 * whether a preview is built with the slot-count mismatch flag.
	 */
	private List<PhotoItem> selectedPhotos = new ArrayList<PhotoItem>();
	/**
	 * Photo items the page had at init. Add and remove calls do not change this list.
	 */
	private List<PhotoItem> originalPhotos = new ArrayList<PhotoItem>();
	/**
	 * Current candidate templates. Each load or filter replaces the whole list instead of editing
	 * it in place.
	 */
	private ArrayList<LayoutTemplate> optionalLayoutTemplates = new ArrayList<LayoutTemplate>();
	/**
	 * The parity of this index decides which template position social templates must have.
	 */
	private int pageIndex = 0;
	private PageType pageType = PageType.Page;
	/**
	 * Set on each init. It makes loadTemplates run the queries that include mask templates.
	 */
	private boolean useMaskTemplates = false;

	// Get original page page type.
	public PageType getPageType() {
		return pageType;
	}

	/**
	 * Creates the instance lazily on the first call; later calls return that same object.
	 */
	public static LayoutPageProvider instance() {
		if (sInstance == null) {
			sInstance = new LayoutPageProvider();
		}
		return sInstance;
	}

	private LayoutPageProvider() {

	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Entry point for inner pages: no mask templates and no cover filter.
	 */
	public void InitPageViewProvider(WDPage page, int index) {
		InitPageViewProvider(page, index, false, TemplateFilter.All);
	}

	/**
	 * The filter only takes effect for front and rear covers, because the inner-page path through
	 * loadTemplates ignores it.
	 */
	public void InitPageViewProvider_SelectCover(WDPage page, int index, TemplateFilter modeFilter) {
		InitPageViewProvider(page, index, false, modeFilter);
	}

	public void InitPageViewProvider(WDPage copy, int index,
			boolean useMask, TemplateFilter modeFilter) {

		this.useMaskTemplates = useMask;

		// Builds a fresh page of the same type and copies over the parent, background, template,
		// layout and both caption caches. Photos and captions are then added to it locally, so the
		// page passed in is not the one the editor changes.
		WDPage page = allocPageByType(copy.getPageType());
		page.setParent(copy.getParent());
		page.setPageBg(copy.getBgObj());
		page.setLayoutTemplateLocal(copy.getLayoutTemplate());
		page.setLayout(copy.getLayout());
		page.setCacheCaptionsNormal(copy.getCacheCaptionsNormal());
		page.setCacheCaptionsSocial(copy.getCacheCaptionsSocial());
		page.doSave();

		pageType = page.getPageType();

		ArrayList<PhotoSlot> slots = null;

		// Covers read the slots of their template's first layout mode, while inner pages use their
		// own layout. With no template, slots stays null and no photos are carried over.
		if (copy.getLayoutTemplate() != null) {
			if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
				slots = copy.getLayoutTemplate().getLayoutTemplatePhotoSlots(copy.getLayoutTemplate().getLayoutModes().get(0));
			} else {
				slots = copy.getLayoutTemplate().getLayoutTemplatePhotoSlots(copy.getLayout());
			}
		}

		for (int i = 0; i < copy.getAllCaptions().size(); i++) {
			WDCaption caption = copy.getAllCaptions().get(i);
			page.addCaptionLocal(caption);
		}

		// Clears what an earlier session left before the new page's photos are gathered.
		selectedPhotos.clear();

		pageViewCache.clear();

		if ((slots != null)) {
			// The same WDPhoto can fill more than one slot, so this keeps each photo once, in slot
			// order. Example: slots A and B both hold P and slot C holds Q, giving [P, Q].
			List<WDPhoto> distinctPhotos = new ArrayList<WDPhoto>();

			for (int i = 0; i < slots.size(); i++) {
				WDPhoto photo = copy.getPhoto(slots.get(i).name);
				if (photo != null && !distinctPhotos.contains(photo)) {
					distinctPhotos.add(photo);
				}
			}

			for (int i = 0; i < distinctPhotos.size(); i++) {
				page.addPhotoLocal(distinctPhotos.get(i));
			}

		}

		pageIndex = index;
		originalPage = copy;
		// The working copy is taken only after the photos and captions were added, so it contains
		// them.
		pageCopy = page.copy();

		// The selection and original lists take the page's items only when a template exists;
		// otherwise the selection stays empty from the clear above.
		if ((slots != null)) {
			selectedPhotos = copy.getAllPhotoItems();
			originalPhotos = copy.getAllPhotoItems();
		}

		PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
		// Template queries take the book shape as 1 or 0. A missing current book counts as not
		// square.
		int isSquareSize = (pb != null && pb.isSquare()) ? 1 : 0;

		if (pageType == PageType.CoverFront) {
			// Premade books are offered every cover template. Other books get the list without
			// premade templates.
			if (pb != null && pb.isPremadeBook()) {
				optionalLayoutTemplates = LayoutTemplateManager.getInstance()
						.getAllCoverTemplates(isSquareSize);
			} else {
				optionalLayoutTemplates = LayoutTemplateManager.getInstance()
						.getAllCoverTemplatesWithoutPremade(isSquareSize);
			}
			filterTemplatesByMode(modeFilter);
		} else if (pageType == PageType.CoverRear) {
			optionalLayoutTemplates = LayoutTemplateManager.getInstance()
					.getAllRearTemplates(isSquareSize);
			// Removes the first rear template whose UID starts with this prefix. The break leaves
			// the loop right after the removal, so iteration never continues over the changed
			// list, and at most one template is removed.
			for (LayoutTemplate template : optionalLayoutTemplates) {
				String tpUID = template.getTemplateUID();
				if (tpUID != null && tpUID.startsWith("99999")) {
					optionalLayoutTemplates.remove(template);
					break;
				}
			}
			filterTemplatesByMode(modeFilter);
		} else {
			loadTemplates(page);
		}
	}

	/**
	 * Builds a new list instead of removing entries in place. CaptionOnly with photos selected
	 * leaves the list untouched, and AllWithoutCaptionOnly reads the current list directly.
	 */
	private void filterTemplatesByMode(TemplateFilter modeFilter) {
		if (modeFilter == TemplateFilter.CaptionOnly) {

			// caption-only filtering applies only when no photos are selected
			if (selectedPhotos.size() == 0) {
				if (optionalLayoutTemplates != null) {
					ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
					for (LayoutTemplate item : optionalLayoutTemplates) {
						if (item.isTextOnlyTemplate()) {
							list.add(item);
						}
					}
					optionalLayoutTemplates = list;
				}

				// Callers always get a non-null list after CaptionOnly filtering.
				if( optionalLayoutTemplates == null ) {
					optionalLayoutTemplates = new ArrayList<LayoutTemplate>();
				}
			}
		} else if (modeFilter == TemplateFilter.AllWithoutCaptionOnly) {

			ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
			for (LayoutTemplate item : optionalLayoutTemplates) {
				if (!item.isTextOnlyTemplate()) {
					list.add(item);
				}
			}
			optionalLayoutTemplates = list;
		}
	}

	/**
	 * Rebuilds the candidate list from the selection count and pageCopy's layout. It runs on init
	 * and after every add or remove. With no photos selected, the layout is first converted to its
	 * caption mode before the query.
	 */
	private void loadTemplates(WDPage page) {
		PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
		int isSquareSize = (pb != null && pb.isSquare()) ? 1 : 0;
		// In mask mode a second query is appended, made with the fixed value 3 where the other
		// query passes a layout.
		if( useMaskTemplates ) {
			optionalLayoutTemplates = LayoutTemplateManager.getInstance()
					.getTypedTemplatesBy(
							isSquareSize,
							0,
							selectedPhotos.size(),
							selectedPhotos.size() == 0 ? WDPage.LayoutMode.convertToCaptionMode(pageCopy.getLayout()) : pageCopy.getLayout());

			List<LayoutTemplate> tList =
					LayoutTemplateManager.getInstance().getTypedTemplatesBy(isSquareSize,
							0,
							selectedPhotos.size(),
							3);

			if (tList != null && tList.size() > 0) {
				optionalLayoutTemplates .addAll(tList);
			}
		} else {
			optionalLayoutTemplates = LayoutTemplateManager.getInstance()
				.getTypedTemplatesWithoutMaskBy(
						isSquareSize,
						0,
						selectedPhotos.size(),
						selectedPhotos.size() == 0 ? WDPage.LayoutMode.convertToCaptionMode(pageCopy.getLayout()) : pageCopy.getLayout());
		}

		// 传入全部都是 textonly 的话，上述 API 得到的结果就是 null. 因此, 在这个 if 中加个判断, 为空就 new 一个
		if (selectedPhotos.size() == 0 && !useMaskTemplates ) {
			// Only when the first query came back empty is the layout flipped. The flip is written
			// into pageCopy, so later loads and previews also use the opposite layout.
			if (optionalLayoutTemplates == null || optionalLayoutTemplates.size() == 0) {
				// setLayout to opposite could have chance to get a template
				// which matches the config
				pageCopy.setLayout(LayoutMode.findOppositeMode(pageCopy
						.getLayout()));

				optionalLayoutTemplates = LayoutTemplateManager.getInstance()
						.getTypedTemplatesWithoutMaskBy(isSquareSize,
								0,
								selectedPhotos.size(),
								LayoutMode.convertToCaptionMode(pageCopy.getLayout()));

			}

			// The list must exist before the fixed template is inserted at index 0 below.
			if ( optionalLayoutTemplates == null ) {
				optionalLayoutTemplates = new ArrayList<LayoutTemplate>();
			}

			// A fixed template chosen by book shape goes to the front of the list when the manager
			// has it, so with no photos it is always offered first.
			String templateUid = (pb != null && pb.isSquare()) ? "1025" : "3002";
			LayoutTemplate mTemp = LayoutTemplateManager.getInstance()
					.getLatestLayoutTemplate(templateUid);
			if (mTemp != null) {
				optionalLayoutTemplates.add(0, mTemp);
			}
		}

		// Set only for a social book with exactly one selected photo, which is the same condition
		// the next block checks, so it is never null inside that block.
		PhotoItem currentSocialPhotoItem = null;
		if (pb != null && pb.isSocialBook()) {
			if (selectedPhotos.size() == 1) {
				currentSocialPhotoItem = selectedPhotos.get(0);
			}
		}

		// Social books with one selected social-source photo get extra social templates matched to
		// the photo's orientation. For portrait and square photos, the page parity also picks the
		// position: an odd index such as 3 takes position 1, and an even index such as 4 takes
		// position 2.
		if (pb != null && pb.isSocialBook() && selectedPhotos.size() == 1) {

			if (!pb.isSocialMetaAllInvalid(pageCopy, currentSocialPhotoItem)) {
				LayoutMode desiredMode = LayoutTemplate.convertNormalModeToSocialMode(pageCopy.getLayout());
				PhotoItem photoItem = selectedPhotos.get(0);
				if (photoItem.getSource().isSocial()) {
					List<LayoutTemplate> socialTList = LayoutTemplateManager.getInstance().getSocialBookTemplatesByPosition(isSquareSize, -1, desiredMode);

					if (socialTList != null && socialTList.isEmpty() == false) {
						// social photo is horizontal
						if (photoItem.getImageWidth() > photoItem.getImageHeight()) {
							for (LayoutTemplate template : socialTList) {
								if (template.getPhotoSharp() == 2) {
									optionalLayoutTemplates.add(template);
								}
							}
						}

						// social photo is portrait
						if (photoItem.getImageWidth() < photoItem.getImageHeight()) {
							for (LayoutTemplate template : socialTList) {
								if (template.getPhotoSharp() == 0) {
									if (pageIndex % 2 == 1 && template.getPosition() == 1) {
										optionalLayoutTemplates.add(template);
									} else if (pageIndex % 2 == 0 && template.getPosition() == 2) {
										optionalLayoutTemplates.add(template);
									}
								}
							}
						}

						// social photo is square
						if (photoItem.isSquare() || PageEditHelper.isSelectSuqareSize(new RectF(0,0,photoItem.getImageWidth(),photoItem.getImageHeight()))) {
							for (LayoutTemplate template : socialTList) {
								if (template.getPhotoSharp() == 1) {
									if (pageIndex % 2 == 1 && template.getPosition() == 1) {
										optionalLayoutTemplates.add(template);
									} else if (pageIndex % 2 == 0 && template.getPosition() == 2) {
										optionalLayoutTemplates.add(template);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the live list, which stays the same object until the next load or filter replaces
	 * it.
	 */
	public ArrayList<LayoutTemplate> getOptionalLayoutTemplateList() {
		return optionalLayoutTemplates;
	}

	public List<PhotoItem> getSelectedWDPhotoList() {
		return selectedPhotos;
	}

	public List<PhotoItem> getOriginalWDPhotoList() {
		return originalPhotos;
	}

	/**
	 * Registers the photo with the book through pageCopy's parent, then adds the resulting item to
	 * the selection unless an item with the same ID (ignoring case) is already there. The
	 * book-level call runs before the duplicate check, so it also happens for a duplicate. Only a
	 * new item triggers the template reload and cache clear.
	 */
	public void addPhotoForPhotoSlot(String slotName, Photo photo) {

		WDPhoto wdPhoto = new WDPhoto();
		wdPhoto.setParent(pageCopy);
		wdPhoto.setUseFaceInfo(true);

		PhotoItem voPhoto = pageCopy.getParent().addPhotoForPhotoSlot(wdPhoto,
				slotName, photo);

		boolean exists = false;
		for (int i = 0; i < selectedPhotos.size(); i++) {
			PhotoItem item = selectedPhotos.get(i);
			if (item != null
					&& item.getItemID().compareToIgnoreCase(
							voPhoto.getItemID()) == 0) {
				exists = true;
				break;
			}
		}
		if (exists)
			return;

		wdPhoto.setItemID(voPhoto.getItemID());
		selectedPhotos.add(voPhoto);

		loadTemplates(pageCopy);
		clearViewCache();
	}

	/**
	 * Drops the matching item from the selection and its photo from pageCopy, then reloads
	 * templates and clears cached views. If the book has no item for the photo ID, only the reload
	 * and cache clear happen.
	 */
	public void removePhotoFromPhotoSlot(String slotName, Photo photo) {

		PhotoItem voPhoto = pageCopy.getParent().getItemByPhotoId(photo.id);

		if (voPhoto == null) {
			voPhoto = pageCopy.getParent().getItemByPhotoId(photo.id);
		}

		for (int i = 0; i < selectedPhotos.size(); i++) {
			PhotoItem item = selectedPhotos.get(i);
			if (item != null
					&& voPhoto != null
					&& item.getItemID().compareToIgnoreCase(voPhoto.getItemID()) == 0) {
				selectedPhotos.remove(i);
			}
		}

		if (voPhoto != null) {
			pageCopy.removePhoto(voPhoto.getItemID());
		}

		loadTemplates(pageCopy);
		clearViewCache();
	}

	/**
	 * Builds a view for a copy of the given page and bypasses the cache. The copy is kept as the
	 * view's tag so a caller can recover the exact page shown. The background color follows
	 * originalPage.
	 */
	public View getViewByTemplateNoCache(Context ctx, WDPage page , int width,
			int height, ImageLoadingListener listener) {

		WDPage temp = page.copy();
		WDPageView view = WDPageView.allocPageViewByPageType(ctx, temp.getPageType());
		view.setTag(temp);
		view.init(temp, width, height, listener, false, true);
		view.refreshBackGroundColorPartially(originalPage, true);

		return view;
	}

	/**
	 * Shortcut with caching and thumbnails turned on.
	 */
	public View getViewByTemplate(Context ctx, LayoutTemplate uidTemplate,
			LayoutMode layout, int width, int height,
			ImageLoadingListener listener) {
		return getViewByTemplate(ctx, uidTemplate, layout, width, height,
				listener, true, true);
	}

	/**
	 * A cached view is reused only when caching is requested, the key exists and the weak
	 * reference is still live. Otherwise a page is built from pageCopy and a new view is made. The
	 * final init argument is true when the selection count differs from the template's slot count,
	 * for example 2 photos and a 3-slot template. A view built with cache off still replaces the
	 * stored entry for that template.
	 */
	public View getViewByTemplate(Context ctx, LayoutTemplate uidTemplate,
			LayoutMode layout, int width, int height,
			ImageLoadingListener listener, boolean cache, boolean isShowThumb) {

		WDPageView view = null;
		if (!cache
				|| !pageViewCache.containsKey(uidTemplate)
				|| pageViewCache.get(uidTemplate) == null || pageViewCache.get(uidTemplate).get() == null) {
			WDPage page = makePageForTemplate(pageCopy, uidTemplate, layout);
			PageType ptype = page.getPageType();
			// Pages that getPageByTemplate put into preview mode (the text-only kinds) get the
			// text-only view class.
			if(page.isPreviewMode()) {
				view = WDPageView.allocTextOnlyPageView(ctx);
			}else {
				view = WDPageView.allocPageViewByPageType(ctx, ptype);
			}

			view.setShowThumbnail(isShowThumb);
			view.init(page, width, height, listener, false, false, true,
					selectedPhotos.size() != uidTemplate.getSlotCount());

			pageViewCache.put(uidTemplate, new WeakReference<WDPageView>(view));
		} else {
			view = pageViewCache.get(uidTemplate).get();
			view.setShowThumbnail(isShowThumb);
			// Reused text-only views get preview mode set again on their page.
			if( view instanceof WDPageViewInnerTextOnly ) {
				if( view.getWDPage() != null ) {
					view.getWDPage().setPreviewMode(true);
				}
			}

			// A reused view is only resized and given the new listener; its page is not rebuilt.
			// That is enough because every selection change clears the cache.
			view.refreshSizeChanged(width, height, listener);
		}

		// Applied on both paths, so the background always follows the current originalPage.
		view.refreshBackGroundColorPartially(originalPage, true);

		return view;
	}

	/**
	 * Builds a new page of orgPage's type on uidTemplate and fills its slots from selPhotos in
	 * three passes. First, slot names shared with the old template keep a still-selected photo
	 * from orgPage, or else from pageBeforePaging. Next, the remaining empty slots take photos
	 * still left on pageBeforePaging. Last, any slots still empty take unplaced selected items in
	 * order. Captions are then carried over, rebuilt or removed, depending on social mode and on
	 * whether the templates are text-only.
	 */
	public static WDPage getPageByTemplate(WDPage pageBeforePaging, LayoutTemplate uidTemplate,
			LayoutMode layout, WDPage orgPage , List<PhotoItem> selPhotos) {
		// Reads the current book without a null check, so a current book must exist.
		boolean isSquareSize = PhotoBookManager.getInstance().getCurrentPhotoBook().isSquare();
        WDPage page = null;
		// For a text-only template, inner pages, and covers whose template has a preview
		// thumbnail, get the inner text-only page class. Every other case gets the normal class
		// for the page type.
		if(uidTemplate.isTextOnlyTemplate()) {
            if(orgPage.getPageType() == PageType.Page || (
                    orgPage.isCover() && uidTemplate.isTextOnlyTemplate() && uidTemplate.havePreviewThumbnail()
            ) ) {
                page = WDPage.allocWDPageInnerTextOnly(orgPage.getPageType(), isSquareSize);
            } else {
                page = WDPage.allocWDPageByPageType(orgPage.getPageType(), isSquareSize);
            }
        } else {
            page = WDPage.allocWDPageByPageType(orgPage.getPageType(), isSquareSize);
        }

		page.setOriginalPage(orgPage);
		page.setParent(orgPage.getParent());
		page.setPageBg(orgPage.getBgObj());

		page.setLayoutTemplateLocal(uidTemplate);

		// Social templates need the social variant of the requested layout.
		LayoutMode mode = uidTemplate.isSocialTemplate() ? LayoutTemplate
				.convertNormalModeToSocialMode(layout) : layout;

		page.setLayout(mode);
		page.setCacheCaptionsNormal(orgPage.getCacheCaptionsNormal());
		page.setCacheCaptionsSocial(orgPage.getCacheCaptionsSocial());

		// Text-only pages always use the caption variant of their layout.
		if (page.isTemplateTextOnly()) {
			page.setLayout(LayoutMode.convertToCaptionMode(page.getLayout()));
		}

		// These text-only page kinds are put in preview mode, which getViewByTemplate reads to
		// choose the text-only view class.
		if(page.isTextOnlyInnerPage()) {
			page.setPreviewMode(true);
		} else if( page instanceof WDPageCoverFrontTextOnly ) {
			page.setPreviewMode(true);
		} else if( page instanceof WDPageCoverRearTextOnly ) {
			page.setPreviewMode(true);
		}

		page.doSave();

		ArrayList<PhotoSlot> slots = uidTemplate.getLayoutTemplatePhotoSlots(page.getLayout());

		// photoMap maps each new slot name to the photo placed in it. slotNameLeft holds new slots
		// still empty, and slotNameLeftOld holds old slot names not yet reused. newItems holds the
		// selected item IDs not yet placed, in selection order.
		HashMap<String, WDPhoto> photoMap = new HashMap<String, WDPhoto>();
		ArrayList<String> slotNameNew = new ArrayList<String>();
		ArrayList<String> slotNameLeft = new ArrayList<String>();
		ArrayList<String> slotNameLeftOld = new ArrayList<String>();

		ArrayList<String> newItems = new ArrayList<String>();
		for (int i = 0; i < selPhotos.size(); i++) {
			newItems.add(newItems.size(), selPhotos.get(i).getItemID());
		}

		if (slots != null) {
			for (PhotoSlot o : slots) {
				slotNameNew.add(o.name);
				slotNameLeft.add(o.name);
			}
		}

		ArrayList<PhotoSlot> oldSlots = orgPage.getLayoutTemplate()
				.getLayoutTemplatePhotoSlots(orgPage.getLayout());
		ArrayList<String> oldSlotNames = new ArrayList<String>();
		if (oldSlots != null) {
			for (PhotoSlot o : oldSlots) {
				oldSlotNames.add(o.name);
				slotNameLeftOld.add(o.name);
			}
		}

		// Sorting makes the passes run in slot-name order, not template order. Example: template
		// slots "p2","p1" are handled as p1 then p2, so in the last pass p1 receives the first
		// unplaced item.
		Collections.sort(slotNameNew);
		Collections.sort(slotNameLeft);
		Collections.sort(slotNameLeftOld);

		// Distinct item IDs on orgPage and on pageBeforePaging. IDs are removed as photos are
		// placed, so a later pass does not place the same photo again.
		ArrayList<String> prevPagePhotoItemIDs = new ArrayList<String>();
		for (WDPhoto photo : orgPage.getAllPhotos()) {
			if (photo != null) {
				String itemID = photo.getItemID();
				if (!prevPagePhotoItemIDs.contains(itemID)) {
					prevPagePhotoItemIDs.add(itemID);
				}
			}
		}

		ArrayList<String> currentPagePhotoItemIDs = new ArrayList<String>();
		for (WDPhoto photo : pageBeforePaging.getAllPhotos()) {
			if (photo != null) {
				String itemID = photo.getItemID();
				if (!currentPagePhotoItemIDs.contains(itemID)) {
					currentPagePhotoItemIDs.add(itemID);
				}
			}
		}

		// First pass: only slot names that both templates share are considered here.
		for (String slotName : slotNameNew) {
			if (oldSlotNames.contains(slotName)) {
				WDPhoto oldVO = orgPage.getPhoto(slotName);
				String oldVOImageItemID = "";
				if (oldVO != null) {
					oldVOImageItemID = oldVO.getItemID();
				}

				WDPhoto tmpOldVO = pageBeforePaging.getPhoto(slotName);
				String tmpItemID = "";
				if (tmpOldVO != null) {
					tmpItemID = tmpOldVO.getItemID();
				}

				// When orgPage has a photo in this slot but that photo is no longer selected,
				// nothing is placed. Because of the else-if, the pageBeforePaging photo is not
				// tried for this slot either, which leaves the slot to the later passes.
				if (oldVO != null && prevPagePhotoItemIDs.contains(oldVOImageItemID)) {
					for (PhotoItem item : selPhotos) {
						if (item.getItemID().equalsIgnoreCase(oldVOImageItemID)) {
							// remove(String) drops only the first equal ID; the contains check
							// below removes a second copy if selPhotos held the same ID twice.
							newItems.remove(oldVOImageItemID);
							WDPhoto photo = new WDPhoto();
							photo.setParent(page);
							photo.setUseFaceInfo(true);
							photo.setItemID(oldVOImageItemID);
							photo.setSlotIndex(slotName);
							// The edit info is read from orgPage's slot, which holds this photo on
							// this path.
							photo.setEditInfo(orgPage.getPhoto(slotName).getEditInfo());
							photo.setImageEdited(oldVO.isImageEdited());
							page.initEditInfo(
									slotName, photo, new BitmapObject(item.getItemID(),
											item.getImageWidth(),
											item.getImageHeight()));

							photoMap.put(slotName, photo);
							slotNameLeft.remove(slotName);
							slotNameLeftOld.remove(slotName);
							if (newItems.contains(oldVOImageItemID)) {
								newItems.remove(oldVOImageItemID);
							}
							if (prevPagePhotoItemIDs.contains(oldVOImageItemID)) {
								prevPagePhotoItemIDs.remove(oldVOImageItemID);
							}
							if (currentPagePhotoItemIDs.contains(oldVOImageItemID)) {
								currentPagePhotoItemIDs.remove(oldVOImageItemID);
							}
							break;
						}
					}
				} else if (tmpOldVO != null ) {
					if(currentPagePhotoItemIDs.contains(tmpItemID)) {
						for (PhotoItem item : selPhotos) {
							if (item.getItemID().equalsIgnoreCase(tmpItemID)) {
								newItems.remove(tmpItemID);
								WDPhoto photo = new WDPhoto();
								photo.setParent(page);
								photo.setUseFaceInfo(true);
								photo.setItemID(tmpItemID);
								photo.setSlotIndex(slotName);
								// Edit info is taken from orgPage's photo in this slot when there
								// is one, otherwise from pageBeforePaging's photo.
								photo.setEditInfo(oldVO != null ? oldVO.getEditInfo() : tmpOldVO.getEditInfo());
								photo.setImageEdited(tmpOldVO.isImageEdited());
								page.initEditInfo(slotName, photo, new BitmapObject(
								                item.getItemID(),
								                item.getImageWidth(),
								                item.getImageHeight()));

								photoMap.put(slotName, photo);
								slotNameLeft.remove(slotName);
								slotNameLeftOld.remove(slotName);
								if (newItems.contains(tmpItemID)) {
									newItems.remove(tmpItemID);
								}
								if (prevPagePhotoItemIDs.contains(oldVOImageItemID)) {
									prevPagePhotoItemIDs.remove(oldVOImageItemID);
								}
								if (currentPagePhotoItemIDs.contains(tmpItemID)) {
									currentPagePhotoItemIDs.remove(tmpItemID);
								}
								break;
							}
						}
					}
				}

			}
		}

		// Second pass: each still-empty slot takes the first remaining pageBeforePaging ID that is
		// in selPhotos. The photo goes into photoMap before the selection check, so if no ID
		// matches, the slot holds the last ID tried, stays in slotNameLeft and can be overwritten
		// by the last pass.
		if (slotNameLeft.size() != 0) {
			ArrayList<String> passedSlotNames = new ArrayList<String>();
			for (String slotName : slotNameLeft) {
				WDPhoto oldVO = orgPage.getPhoto(slotName);
				WDPhoto tmpOldVO = pageBeforePaging.getPhoto(slotName);
				boolean match = false;
				for (String itemID : currentPagePhotoItemIDs) {
					if (itemID != null && !itemID.isEmpty()) {
						WDPhoto photo = new WDPhoto();
						photo.setParent(page);
						photo.setUseFaceInfo(true);
						photo.setItemID(itemID);
						photo.setSlotIndex(slotName);
						if (oldVO != null) {
							photo.setImageEdited(oldVO.isImageEdited());
						} else if(tmpOldVO != null) {
							photo.setImageEdited(tmpOldVO.isImageEdited());
						}
						photoMap.put(slotName, photo);
						slotNameLeftOld.remove(slotName);

						for (PhotoItem item : selPhotos) {
							if (item.getItemID().equalsIgnoreCase(itemID)) {
								newItems.remove(itemID);
								// This removal happens while currentPagePhotoItemIDs is being
								// iterated, but the breaks that follow leave both loops at once,
								// so the iterator never advances again.
								currentPagePhotoItemIDs.remove(itemID);
								page.initEditInfo(slotName, photo,
										new BitmapObject(item.getItemID(),
												item.getImageWidth(),
												item.getImageHeight()));
								match = true;
								break;
							}
						}

						if (match) {
							if (!passedSlotNames.contains(slotName)) {
								passedSlotNames.add(slotName);
							}
							break;
						}
					}
				}
			}

			// Matched slots are removed only after the loop, because slotNameLeft cannot change
			// while it is being iterated.
			for (String slotName : passedSlotNames) {
				if (slotNameLeft.contains(slotName)) {
					slotNameLeft.remove(slotName);
				}
			}

			// Last pass: remaining slots, in sorted order, take the first unplaced selected item.
			// Example: new slots a, b, c, where a kept photo X and the selection is X, Y, Z with
			// nothing left from pageBeforePaging; then b gets Y and c gets Z. Once newItems is
			// empty, further slots stay empty.
			for (String slotName : slotNameLeft) {
				if (newItems.size() > 0) {
					WDPhoto oldVO = orgPage.getPhoto(slotName);
					WDPhoto tmpOldVO = pageBeforePaging.getPhoto(slotName);
					String itemID = newItems.get(0);
					PhotoItem photoItem = null;
					for (PhotoItem item : selPhotos) {
						if (item.getItemID().compareToIgnoreCase(itemID) == 0) {
							photoItem = item;
							break;
						}
					}
					WDPhoto photo = new WDPhoto();
					photo.setParent(page);
					photo.setUseFaceInfo(true);
					photo.setItemID(photoItem.getItemID());
					photo.setSlotIndex(slotName);
					if (oldVO != null) {
						photo.setImageEdited(oldVO.isImageEdited());
					} else if(tmpOldVO != null) {
						photo.setImageEdited(tmpOldVO.isImageEdited());
					}

					page.initEditInfo(slotName, photo, new BitmapObject(
							photoItem.getItemID(), photoItem.getImageWidth(),
							photoItem.getImageHeight()));
					photoMap.put(slotName, photo);
					newItems.remove(photoItem.getItemID());
				}
			}
		}

		// Photos are added in the template's slot order, and only slots that received a photo are
		// filled.
		if (slots != null) {
			for (int i = 0; i < slots.size(); i++) {
				if (photoMap.containsKey(slots.get(i).name)) {
					page.addPhotoLocal(photoMap.get(slots.get(i).name));
				}
			}
		}

		// Switching from normal to social, or staying social, takes captions from the page's cache
		// for the first placed photo, which needs at least one photo. Switching from social to
		// normal removes captions. When neither page is social, pageBeforePaging's captions are
		// copied one by one, with the count taken from orgPage.
		List<PhotoItem> photoItems = page.getAllPhotoItems();
		ArrayList<WDCaption> captionList = new ArrayList<WDCaption>();

		if (orgPage.isSocialMode() || page.isSocialMode()) {
			if (!orgPage.isSocialMode() && page.isSocialMode()) {
				ArrayList<WDCaption> tempCaptionArray = page
						.getCaptionCacheByPhotoItem(photoItems.get(0));
				if (tempCaptionArray != null) {
					captionList.addAll(tempCaptionArray);
				}
			} else if (orgPage.isSocialMode() && !page.isSocialMode()) {
				page.removeCaptions();
				page.doSave();
			} else {
				ArrayList<WDCaption> tempCaptionArray = page
						.getCaptionCacheByPhotoItem(photoItems.get(0));
				if (tempCaptionArray != null) {
					captionList.addAll(tempCaptionArray);
				}
			}
		} else {
			for (int i = 0; i < orgPage.getAllCaptions().size(); i++) {
				WDCaption caption = pageBeforePaging.getAllCaptions().get(i);
				page.addCaptionLocal(caption);
				captionList.add(caption);
			}
		}

		// The two-part condition holds exactly when the new page is text-only. Moving into a
		// text-only template either reuses old text-only captions or adds default ones; leaving
		// text-only drops captions; non-text-only to non-text-only keeps what was copied above.
		if (orgPage.hasPhotoOrCaptionAdded()) {
			if ((orgPage.isTemplateTextOnly() && page.isTemplateTextOnly())
					|| (!orgPage.isTemplateTextOnly() && page.isTemplateTextOnly())) {
				if (orgPage.isTemplateTextOnly() && orgPage.hasCaptionAdded()) {
					page.removeCaptions();

					List<WDCaption> capList = orgPage.getAllCaptions();

					List<PhotoSlotBase> textOnlyCapSlots = page
							.getLayoutTemplate().getLayoutTemplateCaptionSlots(
									page.getLayout());

					// Old captions fill the new caption slots in order and take each slot's
					// vertical alignment; extra slots get blank captions. Example: 2 old captions
					// and 3 slots means slots 0 and 1 reuse the old text and slot 2 is blank. Old
					// captions beyond the slot count are dropped.
					for (int i = 0; i < textOnlyCapSlots.size(); i++) {
						PhotoSlotBase slot = textOnlyCapSlots.get(i);
						WDCaption caption = null;
						if (i >= capList.size()) {
							caption = new WDCaption(page, slot);

							try {
								caption.setSlotName(slot.slotName);
								caption.setContent("");
								page.addCaptionLocal(caption);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							WDCaption oldCap = capList.get(i);

							caption = new WDCaption(oldCap.getJsonRaw());
							try {
								caption.setSlotName(slot.slotName);
								if (caption.getVerticalAlign() != slot.verticalAlign) {
									caption.setVerticalAlign(slot.verticalAlign);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							page.addCaptionLocal(caption);
						}
					}
				} else {
					addDefaultCaptionForTextOnly(page, page.getLayoutTemplate());
				}
			} else if (orgPage.isTemplateTextOnly()
					&& !page.isTemplateTextOnly()) {

				page.removeCaptions();
			} else if (!orgPage.isTemplateTextOnly()
					&& !page.isTemplateTextOnly()) {
			}
		} else {
			// A page with nothing added gets default captions only as a text-only inner page or as
			// a cover in preview mode; otherwise its captions are removed.
			if ((page.isInnerPage() && page.isTemplateTextOnly())
					|| (page.isCover() && page.isPreviewMode())) {
				addDefaultCaptionForTextOnly(page, page.getLayoutTemplate());
			} else {
				page.removeCaptions();
			}
		}

		if (!page.isSocialMode() && !page.isTemplateTextOnly()) {
			// change layout mode to non captions if no caption has any text
			boolean hasText = false;
			// Only captions gathered by the social or copy branch above count here. Example:
			// ModeDefaultCP with every caption empty becomes ModeDefault; modes outside the switch
			// stay unchanged.
			for (WDCaption caption : captionList) {
				if (!TextUtils.isEmpty(caption.getContent())) {
					hasText = true;
					break;
				}
			}
			if (!hasText) {
				LayoutMode newLayout = page.getLayout();
				switch (newLayout) {
					case ModeEnlargeCP:
					case ModeEnlarge:
						newLayout = LayoutMode.ModeEnlarge;
						break;
					case ModeDefaultCP:
					case ModeDefault:
						newLayout = LayoutMode.ModeDefault;
						break;
				}
				page.setLayout(newLayout);
				page.doSave();
			}
		}

		page.doSave();

		return page;
	}

	/**
	 * Clears the page's captions, then adds one caption per caption slot of the page's layout,
	 * skipping null slots and slots that already have a caption. Inner pages get empty captions.
	 * Covers get the template's default text, the slot font, small size, the slot alignment and a
	 * computed color.
	 */
	public static void addDefaultCaptionForTextOnly(WDPage innerTemplatePage, LayoutTemplate uidTemplate) {
		innerTemplatePage.removeCaptions();

		List<PhotoSlotBase> slots = uidTemplate
				.getLayoutTemplateCaptionSlots(innerTemplatePage.getLayout());

		if (slots == null)
			return;

		for (int i = 0; i < slots.size(); i++) {

            PhotoSlotBase pObj = slots.get(i);
			if(pObj == null || innerTemplatePage.isCaptionAdded(pObj)) {
				continue;
			}

			if (!innerTemplatePage.isCover()) {
				WDCaption caption = new WDCaption(innerTemplatePage, slots.get(i));
				try {
					caption.setSlotName(slots.get(i).slotName);
					caption.setContent("");
					innerTemplatePage.addCaptionLocal(caption);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				WDCaption caption = new WDCaption(innerTemplatePage);
				try {
					caption.setFont(WDCaption
							.fontNameByNameString(slots.get(i).face));
					caption.setSlotName(slots.get(i).slotName);
					caption.setSize(FontSize.SMALL);
					caption.setContent(uidTemplate.getDefaultCaptionText(
							slots.get(i).slotName, uidTemplate
									.getLayoutModes().get(0)));

					// Color starts as the slot default. When the template has a raster element for
					// this layout, the color of the first cover element's raster key replaces it;
					// if that lookup or parse throws, the default is kept.
					int color = innerTemplatePage
							.getDefaultCaptionColorForSlot(slots.get(i).slotName);

					if (uidTemplate
							.hasRasterElementWithLayoutMode(innerTemplatePage
									.getLayout())) {
						List<PhotoElement> ess = uidTemplate
								.getLayoutTemplateCoverSlots(innerTemplatePage
										.getLayout());

						if (ess != null && ess.size() > 0) {
							try {
								String key = ess.get(0).label;
								String colorString = innerTemplatePage
										.getRasterElementColorByRasterKeyConsiderCaptionColor(key);

								color = CommonUtils
										.colorWithHexString(colorString);
							} catch (Exception e) { e.printStackTrace(); }
						}
					}

					caption.setColor(CommonUtils.hexStringForColor(color));

					caption.setAlgin(slots.get(i).align);
					caption.setVerticalAlign(slots.get(i).verticalAlign);

					innerTemplatePage.addCaptionLocal(caption);

					// Saved after each cover caption. An exception in any step is logged and the
					// loop goes on with the next slot, so that slot may end up without a caption.
					innerTemplatePage.doSave();
				} catch (Exception e) {
					PhotoBookLogger.sendExceptionToGA(e);
				}
			}
		}
	}

	/**
	 * Always builds from pageCopy, originalPage and the current selection.
	 */
	private WDPage makePageForTemplate(WDPage page, LayoutTemplate uidTemplate,
			LayoutMode layout) {

		WDPage newPage = getPageByTemplate(page, uidTemplate, layout, originalPage,
				selectedPhotos);
		return newPage;
	}

	public WDPage getOriginalPage() {
		return originalPage;
	}

	private void clearViewCache() {
		pageViewCache.clear();
	}

	/**
	 * Reads the current book without a null check, so one must exist when a provider is
	 * initialised.
	 */
	private static WDPage allocPageByType(PageType pageType) {
		PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
		boolean isSquare = pb.isSquare();

		WDPage page = WDPage.allocWDPageByPageType(pageType, isSquare);
		return page;
	}

	/**
	 * Returns a copy of page moved onto the template found by uid. It sets the cover background
	 * flag and select-cover mode, fixes the candidate selection, rebinds photos to the template's
	 * first layout mode and rebuilds every caption for that mode's caption slots.
	 */
	public WDPage createPage(String uid, WDPage page, WDPhoto photo) {

		WDPage finalPage = page.copy();

		LayoutTemplate temp = LayoutTemplateManager.getInstance()
				.getLayoutTemplate(uid);
		finalPage.setLayoutTemplate(temp);
		LayoutTemplate oldTemp = page.getLayoutTemplate();

		//是封面 背景色设置
		if (page.isCover() && temp.getDefaultBackground() != null
				&& !temp.isBgFixed()) {

			// The default background is shown only when the template has one, its background isn't
			// fixed and the cover color was not set by hand.
			if( page.getParent().isBgColorCoverManuallySet() == false ) {
				finalPage.setShouldShowDefaultBackground(true);
			}
		}

		// 当前模板的内容
		if (oldTemp != null && TextUtils.equals(oldTemp.getTemplateUID() , temp.getTemplateUID())) {
			// The same template UID ends select-cover mode; a different UID turns it on and checks
			// that the selection still fits.
			finalPage.setInSelectCoverMode(false);
		} else {
			finalPage.setInSelectCoverMode(true);
			// selectCover 进入时，确保拿到一个正确的 selection
			List<Sentiment> selections = LayoutTemplateManager.getInstance().getSentiments(temp.getTemplateUID());
			if (selections != null && !selections.isEmpty()) {
				// The loop checks every sentiment and does not break. Example: keys {a, b} and a
				// page selection of c means no match, so the template's default sentiment is used.
				String originalSelection = page.getCandidateSelection();
				boolean mismatch = true;
				for (Sentiment sentiment : selections) {
					if (TextUtils.equals(sentiment.getKey(), originalSelection)) {
						mismatch = false;
					}
				}
				if (mismatch) {
					String defaultSentiment = LayoutTemplateManager.getInstance().getSentimentDefault(temp.getTemplateUID()).getKey();
					finalPage.setCandidateSelection(defaultSentiment);
				}
			}
		}

		WDPhoto candidatePhoto = null;
		if (photo != null) {
			candidatePhoto = photo.copy();
		}

		// Without a candidate photo, the first layout mode is used. Photos whose slot name matches
		// a template slot (ignoring case) stay in that slot; leftover photos then fill leftover
		// slots in order. Edit info is initialised only for photos that have a selected item and
		// were not edited by hand.
		if (candidatePhoto == null) {
			LayoutMode layout = temp.getLayoutModes().get(0);
			finalPage.setLayout(layout);
			List<PhotoSlot> photoSlots = temp.getLayoutTemplatePhotoSlots(temp.getLayoutModes().get(0));

			ArrayList<WDPhoto> selPhotos = (ArrayList<WDPhoto>)finalPage.getAllPhotos();
            if (photoSlots != null && photoSlots.size() > 0) {

				// Separate lists track unmatched photos and slots, so removing matches does not
				// disturb the loops over photoSlots and selPhotos.
				List<WDPhoto> pageList = new ArrayList<WDPhoto>(selPhotos);

				List<PhotoSlot> slotList = new ArrayList<PhotoSlot>();

                for (PhotoSlot o : photoSlots) {
                    slotList.add(o);
                }

                for (PhotoSlot mSlotBase : photoSlots) {

					for (WDPhoto photoVO : selPhotos) {

						if (mSlotBase.name.equalsIgnoreCase(photoVO.getSlotName())) {

							photoVO.setSlotIndex(mSlotBase.name);

							if (photoVO != null
									&& photoVO.getSelectedPhoto() != null
									&& !photoVO.isImageEdited()) {

								finalPage.initEditInfo(
										photoVO.getSlotName(),
										photoVO,
										new BitmapObject(photoVO
												.getSelectedPhoto()
												.getItemID(), photoVO
												.getSelectedPhoto()
												.getImageWidth(), photoVO
												.getSelectedPhoto()
												.getImageHeight()));

							}

							pageList.remove(photoVO);
							slotList.remove(mSlotBase);
						}

					}
				}

				// Example: slots s1, s2, s3 with photos bound to s1 and to an unknown name x; s1
				// keeps its photo, x's photo moves to s2 and s3 stays empty.
				for (PhotoSlot mSlotBase : slotList) {
					int screenCaptureCount = pageList.size();
					if (screenCaptureCount <= 0) {
						break;
					}

					WDPhoto photoVO = pageList.get(0);
					photoVO.setSlotIndex(mSlotBase.name);
					if (photoVO != null && photoVO.getSelectedPhoto() != null
							&& !photoVO.isImageEdited()) {

						finalPage.initEditInfo(
								photoVO.getSlotName(),
								photoVO,
								new BitmapObject(photoVO.getSelectedPhoto()
										.getItemID(), photoVO
										.getSelectedPhoto().getImageWidth(),
										photoVO.getSelectedPhoto()
												.getImageHeight()));
					}
					pageList.remove(0);
				}
			}
		} else {
			// With a candidate photo, whatever fills the template's first slot is removed and the
			// candidate is bound there.
			List<PhotoSlot> photoSlots = temp.getLayoutTemplatePhotoSlots(temp.getLayoutModes().get(0));

			if (photoSlots != null && photoSlots.size() > 0) {

				String slotName = photoSlots.get(0).name;

				if (slotName != null && !slotName.isEmpty()) {
					WDPhoto oldVO = finalPage.getPhoto(slotName);
					if (oldVO != null) {
						if (!page.getLayoutTemplate().isTextOnlyTemplate()) {
							finalPage.removePhotoLocal(oldVO);

						} else {
							finalPage.removePhotoLocal(oldVO);

						}
					}
					WDPhoto photoVO = null;

					if (candidatePhoto != null) {
						photoVO = candidatePhoto;
					} else {
						photoVO = oldVO;
					}

					if (photoVO != null) {
						// slot and photo binding
						photoVO.setSlotIndex(slotName);
						finalPage.addPhotoLocal(photoVO);
					}

				}
			}
			LayoutMode layout = temp.getLayoutModes().get(0);
			finalPage.setLayout(layout);

			// The candidate's edit info is always initialised, whatever its edited flag says.
			if (candidatePhoto != null && candidatePhoto.getSelectedPhoto() != null) {
				finalPage.initEditInfo(
						candidatePhoto.getSlotName(),
						candidatePhoto,
						new BitmapObject(
								candidatePhoto.getSelectedPhoto().getItemID(),
								candidatePhoto.getSelectedPhoto()
										.getImageWidth(),
								candidatePhoto.getSelectedPhoto()
										.getImageHeight()));
			}
		}

		// Text-only templates drop every photo, even after the binding above.
		if( temp.isTextOnlyTemplate() ) {
			finalPage.removeAllPhotos();
		}

		// Captions are always rebuilt from scratch, against the caption slots of the template's
		// first layout mode.
		finalPage.removeCaptions();

		List<PhotoSlotBase> capSlots = temp
				.getLayoutTemplateCaptionSlots(temp.getLayoutModes().get(0));

		// Any exception here is printed, and the page is still saved and returned with the
		// captions added so far.
		try {
			// 老的caption，新的caption
			if (page.getAllCaptions().size() != 0 || capSlots == null) {

				for (int i = 0; i < page.getAllCaptions().size(); i++) {

					WDCaption recycledCaption = page.getAllCaptions().get(i);

					recycledCaption = recycledCaption.copy();
					// Each old caption is rebuilt from its JSON into a new object, which the
					// styling below changes.
					WDCaption caption = new WDCaption(recycledCaption.getJsonRaw());
					caption.setParent(recycledCaption.getParent());
					// When the template changed, the i-th caption takes that slot's font, default
					// color and alignment.
					if (capSlots != null && capSlots.size() > 0 && oldTemp != null
							&& !TextUtils.equals(temp.getTemplateUID(), oldTemp.getTemplateUID())) {

						PhotoSlotBase slot = capSlots.get(i);
						int color = finalPage.getDefaultCaptionColorForSlot(slot.slotName);
						try {
							caption.setFont(WDCaption.fontNameByNameString(capSlots.get(i).face));
							caption.setColor(CommonUtils.hexStringForColor(color));
							caption.setAlgin(slot.align);
							caption.setVerticalAlign(slot.verticalAlign);
							// strip line breaks when the new slot does not allow them
							if (!slot.multiLines && caption.getLineBreaks() != null
									&& caption.getLineBreaks().size() > 0) {
								String content = caption.removeWhiteSpaceWithLineBreaks();
								caption.setContent(content);
								caption.setReferContent(content);
								caption.clearAllLineBreaksInfos();
							}
						} catch (Exception e) {
							PhotoBookLogger.sendExceptionToGA(e);
						}
					}

					// On a template change, a raster element for this layout overrides the color
					// with its raster key's color.
					if (oldTemp != null
							&& !uid.equalsIgnoreCase(oldTemp.getTemplateUID())) {
						if (temp.hasRasterElementWithLayoutMode(finalPage
								.getLayout())) {
							List<PhotoElement> ess = temp
									.getRasterElementWithLayoutMode(finalPage
											.getLayout());
							if (ess != null && ess.size() > 0) {
								try {
									String key = ess.get(0).label;
									String colorString = finalPage
											.getRasterElementColorByRasterKeyConsiderCaptionColor(key);
									caption.setColor(CommonUtils.hexStringForColor(CommonUtils
											.colorWithHexString(colorString)));
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					}

					// The i-th old caption always moves to the i-th caption slot.
					caption.setSlotName(capSlots.get(i).slotName);

					finalPage.addCaption(caption);

				}
				// Extra slots beyond the old caption count get default captions. Example: 1 old
				// caption and 3 slots means slot 0 reuses it and slots 1 and 2 get the template's
				// default text.
				if (page.getAllCaptions().size() > 0
						&& capSlots.size() > 0
						&& page.getAllCaptions().size() < capSlots.size()) {

					int j = page.getAllCaptions().size();
					for (; j < capSlots.size(); j++) {
						WDCaption caption = new WDCaption(finalPage);

						try {
							caption.setFont(WDCaption
									.fontNameByNameString(capSlots.get(j).face));
							caption.setSlotName(capSlots.get(j).slotName);

							caption.setSize(FontSize.SMALL);
							caption.setContent(temp.getDefaultCaptionText(
									capSlots.get(j).slotName,
									temp.getLayoutModes().get(0)));

							int color = finalPage
									.getDefaultCaptionColorForSlot(capSlots.get(j).slotName);

							if (oldTemp != null
									&& !uid.equalsIgnoreCase(oldTemp
											.getTemplateUID())) {
								if (temp.hasRasterElementWithLayoutMode(finalPage
										.getLayout())) {

									List<PhotoElement> ess = temp
											.getRasterElementWithLayoutMode(finalPage
													.getLayout());

									if (ess != null && ess.size() > 0) {
										try {
											String key = ess.get(0).label;
											String colorString = finalPage
													.getRasterElementColorByRasterKeyConsiderCaptionColor(key);
											color = CommonUtils
													.colorWithHexString(colorString);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
							caption.setColor(CommonUtils.hexStringForColor(color));
							caption.setAlgin(capSlots.get(j).align);
							caption.setVerticalAlign(capSlots.get(j).verticalAlign);
						} catch (Exception e) {
							PhotoBookLogger.sendExceptionToGA(e);
						}
						finalPage.addCaption(caption);
					}
				}

			} else if (capSlots != null) {

				// The page had no captions, so every slot gets a default caption with the
				// template's text, font, small size and alignment.
				for (int k = 0; k < capSlots.size(); k++) {
					WDCaption caption = new WDCaption(finalPage);

					try {
						caption.setFont(WDCaption.fontNameByNameString(capSlots.get(
								k).face));
						caption.setSlotName(capSlots.get(k).slotName);

						caption.setSize(FontSize.SMALL);
						caption.setContent(temp.getDefaultCaptionText(capSlots.get(
								k).slotName, temp.getLayoutModes().get(0)));

						int color = finalPage
								.getDefaultCaptionColorForSlot(capSlots.get(k).slotName);

						// The raster color override applies only when a previous template exists
						// and its UID differs.
						if (oldTemp == null || uid.equalsIgnoreCase(oldTemp.getTemplateUID())) {
						} else {
							if (temp.hasRasterElementWithLayoutMode(finalPage
									.getLayout())) {

								List<PhotoElement> ess = temp
										.getRasterElementWithLayoutMode(finalPage
												.getLayout());
								if (ess != null && ess.size() > 0) {
									try {
										String key = ess.get(0).label;
										String colorString = finalPage
												.getRasterElementColorByRasterKeyConsiderCaptionColor(key);
										color = CommonUtils
												.colorWithHexString(colorString);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						caption.setColor(CommonUtils.hexStringForColor(color));

						caption.setAlgin(capSlots.get(k).align);
						caption.setVerticalAlign(capSlots.get(k).verticalAlign);
					} catch (Exception e) {
						PhotoBookLogger.sendExceptionToGA(e);
					}

					finalPage.addCaption(caption);
				}
			}

		} catch (Exception e) {
            e.printStackTrace();
		}

		// Saved once at the end, after photos and captions are in place.
		finalPage.doSave();
		return finalPage;
	}
}

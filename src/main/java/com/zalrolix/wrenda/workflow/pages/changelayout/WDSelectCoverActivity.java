/*
 * Shows a grid of cover layout previews for the current photo book, ordered so that layouts least
 * likely to cover detected faces come first, and applies the one the user taps. The flow is fixed:
 * initData builds templateList for the current mode, initAllPagesWithSortLogic creates a preview
 * page per template in templatePages and scores it by face overlap, sortCoverOrders reorders
 * templateList by score, and CoverLayoutAdapter then renders each preview from templatePages in
 * that order. A tap saves the chosen page into the book, syncs the rear cover through
 * applyRearCoverTemplate and returns a result whose extras tell the caller whether to open the
 * editor. Results from other screens and the back button also end here and set the activity
 * result.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.CoverBadgesHelper;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.LinkedThemesHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookUndoManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class WDSelectCoverActivity extends WDSelectLayoutActivity {

	public static final String TAG = WDSelectCoverActivity.class.getSimpleName();

	/**
	 * Preview page for each template, keyed by template UID. It is filled by
	 * initAllPagesWithSortLogic and read by createPageView and the tap handler, so it must be
	 * filled before the adapter asks for views.
	 */
	protected HashMap<String, WDPage> templatePages = new HashMap<String, WDPage>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AmplitudeValueHelper.selectCoverLayoutScreenDisplayed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AmplitudeValueHelper.selectCoverLayoutHidden();
	}

	@Override
	protected void onResume() {
		super.onResume();

		invalidateOptionsMenu();
		TrackerHelper.sendTaplyticsView(this, "DesignBook-SelectCover");
	}

	/**
	 * The merge-page undo case takes priority. It notifies the undo manager and reports the flag
	 * to the caller. Otherwise, when the screen was opened to jump to the editor, the flag is
	 * cleared and the cancel is recorded in preferences. super.onBackPressed then finishes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (undoFromMergePage) {
			try {
				PhotoBookUndoManager.INSTANCE.bookHasChanged(0);
				Intent intent = new Intent();
				intent.putExtra("undo_from_merge_page", true);
				setResult(RESULT_OK, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (jumpToEditPage) {
			jumpToEditPage = false;
			SecurePreferenceManager.instance().putBoolean("isCancelSelectLayout", true);
		}
		super.onBackPressed();
		AmplitudeValueHelper.selectCoverLayoutBackButtonTapped();
	}

	/**
	 * For either of the two handled request codes with RESULT_OK, it copies the jump flags into
	 * the returned data. It then re-reads the front cover's template from the book, not from this
	 * screen's previews, saves its background color, syncs the rear cover and forwards the same
	 * Intent as this screen's result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 1007 || requestCode == 1006) && resultCode == RESULT_OK) {
			if (jumpToEditPage) {
				data.putExtra("jumptoeditpage", true);
			}
			if (jumpFromFoilAlert) {
				data.putExtra("isJumpFromFoilAlert", true);
			}
			PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
			WDPage coverPage = book.getPageCoverFront();
			LayoutTemplate template = coverPage.getLayoutTemplate();
			saveBgColorToBook(coverPage, template);

			applyRearCoverTemplate(template);

			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Resets the current page's adjusted slots and reattaches it to the current book so its index
	 * can be looked up before the provider is initialized. It then builds templateList, scores and
	 * sorts it, and only then creates the adapter, which reads that order.
	 */
	@Override
	protected void initData() {
		if (currentPage != null) {
			currentPage.resetAdjustSlots();
			currentPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
			int currentPageIndex = currentPage.getParent().getPageIndex(currentPage);
			LayoutPageProvider.instance().InitPageViewProvider_SelectCover(currentPage, currentPageIndex, selectedPhotos);
		}

		// There are three modes. From a foil alert, only non-foil templates are kept. With
		// foilTemplatesOnly, only foil templates are kept. Otherwise the provider's full list is
		// used. In the first mode the list is created only once a non-foil template is found.
		if (jumpFromFoilAlert) {
			ArrayList<LayoutTemplate> allOptionalLayoutTemplateList = LayoutPageProvider.instance().getOptionalLayoutTemplateList();
			for (LayoutTemplate template : allOptionalLayoutTemplateList) {
				if(template.isFoil()){
					continue;
				}
				if (templateList == null) {
					templateList = new ArrayList<LayoutTemplate>();
				}
				templateList.add(template);
			}
		} else if (foilTemplatesOnly) {
			ArrayList<LayoutTemplate> allOptionalLayoutTemplateList = LayoutPageProvider.instance().getOptionalLayoutTemplateList();
			if (templateList == null) {
				templateList = new ArrayList<LayoutTemplate>();
			}
			for (LayoutTemplate template : allOptionalLayoutTemplateList) {
				if (template.isFoil()) {
					templateList.add(template);
				}
			}
		} else {
			templateList = LayoutPageProvider.instance().getOptionalLayoutTemplateList();
		}

		Logger.i(TAG, "mTemplates size " + templateList.size());

		context = this;
		initAllPagesWithSortLogic();
		adapter = new CoverLayoutAdapter(context);
	}

	/**
	 * Page index 0 gets the front cover title; any other index gets the back cover title.
	 */
	@Override
	protected void initTitle() {
		if (Integer.valueOf(pageIndex).intValue() != 0) {
			setTitle(R.string.TXT_SELECT_BACKCOVER);
		} else {
			setTitle(R.string.TXT_SELECT_COVER);
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		// When captions are preserved, the grid scrolls to the current page's template.
		// indexOfTemplate returns -1 if that template is not in the list, and then no scroll
		// happens.
		if (this.captionsPreserved && currentPage != null) {
			int tmpPos = indexOfTemplate(currentPage.getLayoutTemplate());
			if (tmpPos >= 0) {
				gridView.setSelection(tmpPos);
			}
		}
	}

	/**
	 * Builds the preview view for one template from its prepared page in templatePages.
	 * applyCoverTemplate runs first so the flags it sets on the page are in place before the view
	 * initializes from it.
	 */
	public View createPageView(String templateUID) {
		final WDPage page = templatePages.get(templateUID);
		applyCoverTemplate(templateUID, page, currentPage);
		WDPageView pageView = WDPageView.allocPageViewByPageType(this, page.getPageType());
		final boolean hasCaptionOverlap = hasCaptionOverlap(templateUID);

		WDPageView.ImageLoadingListener imageLoadingListener = null;
		// A loading listener is attached only when caption or raster colors must be chosen from
		// the rendered content. The choice can only be made after onPageLoadingComplete, once the
		// photos are drawn.
		if (hasCaptionOverlap || page.shouldDetectColorForRaster() || page.isSomeSlotOverlap()) {
			imageLoadingListener = new WDPageView.ImageLoadingListener() {

				@Override
				public void onPageLoadingComplete(WDPageView pageView) {
					if (hasCaptionOverlap || page.isSomeSlotOverlap()) {
						WDPageView.getProperCaptionColorForCover(pageView, page);
					}
					if (page.shouldDetectColorForRaster() || page.isSomeSlotOverlap()) {
						WDPageView.getProperRasterColorForCoverPage(pageView, page);
					}
				}

				@Override
				public void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot) {

				}

				@Override
				public void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot) {

				}

				@Override
				public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot photoSlot) {

				}
			};
		}
		pageView.init_SelectCover(page, (int) getCellWidth(), (int) getCellHeight(), imageLoadingListener, false, false);

		return pageView;
	}

	// find whether there are some captions on raster or photo on page
	private boolean hasCaptionOverlap(String templateUID) {
		boolean hasOverlap = false;
		try {
			WDPage page = currentPage;
			LayoutTemplate templateZero = LayoutTemplateManager.getInstance().getLayoutTemplate(templateUID);
			WDPage.LayoutMode templateZeroMode = templateZero.getLayoutModes().get(0);
			ArrayList<PhotoSlotBase> captionSlotArray = templateZero.getLayoutTemplateCaptionSlots(templateZeroMode);
			if (page.getAllCaptions().size() == 0 && captionSlotArray != null) {
				hasOverlap = templateZero.isLayoutOverlap() || templateZero.hasOverlapCaptionSlot(templateZeroMode) ? true : false;
			} else {
				for (int i = 0; i < page.getAllCaptions().size(); i++) {
					if (true == !currentPage.hasChangedTextColor()) {
						hasOverlap = templateZero.isLayoutOverlap() || templateZero.hasOverlapCaptionSlot(templateZeroMode) ? true : false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasOverlap;
	}

	/**
	 * Acts only when the current page is the front cover. If the chosen template names a rear
	 * cover, the rear page's photos are cleared and it gets the latest version of that template,
	 * then it is saved. Without such a link, a rear cover still on a hidden template is reset to
	 * its default layout.
	 */
	private void applyRearCoverTemplate(LayoutTemplate coverTemplate) {
		if (coverTemplate != null) {
			if (currentPage.isCoverFront()) {

				WDPage rearCover = PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverRear();
				if (coverTemplate.hasRearCoverId()) {
					rearCover.clearPhotos();
					rearCover.setLayoutTemplate(LayoutTemplateManager.getInstance().getLatestLayoutTemplate(coverTemplate.getRearCoverID()));
					rearCover.doSave();
				} else if (rearCover.getLayoutTemplate() != null && rearCover.getLayoutTemplate().isHidden()) {
					rearCover.resetToDefaultLayout();
				}
			}
		}
	}

	/**
	 * Shows a thumbnail from a path or URL through the shared image loader. It returns at once on
	 * an empty path or a null view.
	 */
	private void loadImage(ImageView imageView, String imageViewImagePath) {
		if (TextUtils.isEmpty(imageViewImagePath) || null == imageView)
			return;
		ImageLoader.getInstance().displayImage(imageViewImagePath, imageView, PurpleRainApp.getThumbnailDisplayOptions(false), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
			}
		});
	}

	/**
	 * Sets preview-only flags on the template's page. The default background is shown when the
	 * current page is a cover, the template has an unfixed default background and the user has not
	 * set the cover color by hand. Select-cover mode is set when the template differs from the
	 * current page's template.
	 */
	private void applyCoverTemplate(String templateUID, WDPage page, WDPage currentPage) {
		if (page != null && currentPage != null) {
			LayoutTemplate currentTemplate = LayoutTemplateManager.getInstance().getLayoutTemplate(templateUID);
			LayoutTemplate oldTemplate = currentPage.getLayoutTemplate();
			if (currentPage.isCover() && currentTemplate.getDefaultBackground() != null && !currentTemplate.isBgFixed()
					&& currentPage.getParent().isBgColorCoverManuallySet() == false) {
				page.setShouldShowDefaultBackground(true);
			}

			if (oldTemplate == null || !TextUtils.equals(oldTemplate.getTemplateUID(), currentTemplate.getTemplateUID())) {
				page.setInSelectCoverMode(true);
			}
		}
	}

	/**
	 * Clears the preview-only flags set by applyCoverTemplate. It is called before a preview page
	 * is committed to the book, so the flags never persist.
	 */
	private void resetCoverFlags(WDPage page) {
		if (page != null) {
			page.setShouldShowDefaultBackground(false);
			page.setInSelectCoverMode(false);
		}
	}

	/**
	 * If the source photo already carries eye data, it returns early. In that case templatePages
	 * and the template order are left as they are and no sorting happens.
	 */
	protected void initAllPagesWithSortLogic() {
		if (sourcePhoto != null && sourcePhoto.getmEyeCenter() != null && sourcePhoto.hasEyePosition())
			return;
		if (!templatePages.isEmpty()) {
			templatePages.clear();
		}

		// Template UID mapped to its face-collision score. This map is the only input to
		// sortCoverOrders.
		HashMap<String, Float> map = new HashMap<String, Float>();
		for (int id = 0; id < templateList.size(); id++) {
			LayoutTemplate template = templateList.get(id);
			String templateUID = template.getTemplateUID();
			WDPage page = LayoutPageProvider.instance().createPage(templateUID, currentPage, sourcePhoto);

			if (template.getBackgroundBlackList() != null && template.getBackgroundBlackList().size() > 0) {
				page.setShouldFilterBgBlacklist(true);
			} else {
				page.setShouldFilterBgBlacklist(false);
			}

			templatePages.put(templateUID, page);

			ArrayList<RasterArea> rasterAreas = page.getLayoutTemplate().getRasterAreasWithLayoutMode(page.getLayout());
			ArrayList<RectF> faceRects = null;
			HashMap<String, ArrayList<RectF>> facesMap = new HashMap<String, ArrayList<RectF>>();
			// Collects the face rectangles of every photo on the preview page, mapped into page
			// coordinates and keyed by slot name. Photos without an edit helper, or without faces,
			// add no entry.
			for (WDPhoto photo : page.getAllPhotos()) {
				PhotoItem photoItem = photo.getSelectedPhoto();

				if (photoItem != null) {
					// Face data is copied from the selected photo item so the edit helper can
					// compute face rectangles for this slot.
					photo.setmEyeCenter(new PointF((float) photoItem.eyeCenterX, (float) photoItem.eyeCenterY));
					photo.setFaces(photoItem.faces);
					photo.setTotalFace(photoItem.totalFace);
				}

				PageEditHelper photoEditHelper = photo.getPhotoEditHelper();
				if (photoEditHelper == null) {
					photoEditHelper = page.initPhotoEditHelperForCalcFaceRects(page, photo);
					if (photoEditHelper == null) {
						Logger.d("Better sort",
								"initAllPagesWithSortLogic--->photoEditHelper = null! template id = " + templateUID);
						continue;
					}
				}
				photoEditHelper.initFaceRect(photo);

				faceRects = (ArrayList<RectF>) photoEditHelper.getFaceRects();
				ArrayList<RectF> facesTemp = new ArrayList<RectF>();
				if (faceRects != null) {
					for (RectF rectf : faceRects) {
						RectF rMapped = page.mapRectFtoPage(rectf, page, photo.getSlotName());
						facesTemp.add(rMapped);
					}
				}
				if (facesTemp.size() > 0) {
					facesMap.put(photo.getSlotName(), facesTemp);
				}
			}

			// Only templates other than the current one have their photos moved to keep faces out
			// of raster areas. The current layout is previewed as the user already has it.
			if (!currentPage.getLayoutTemplate().getTemplateUID().equalsIgnoreCase(templateUID)) {
				page.moveFaceToAvoidOverlapWithRaster(page, facesMap, rasterAreas, null);
			}

			float weight = checkHitAreaWithFace(page, facesMap, rasterAreas);
			map.put(templateUID, weight);
		}
		sortCoverOrders(map);
	}

	/**
	 * Scores a preview page; a lower score sorts earlier. Text-only templates with a caption slot
	 * score 300. Pages without faces score 0. A raster hit scores 200 plus the hit fraction, or
	 * 100 plus it in mask mode. Faces only partly inside their slots score 100 plus the outside
	 * fraction. Faces fully inside their slots with no raster hit score 0. For example, one face
	 * half under a raster on a non-mask page scores 200.5.
	 */
	protected float checkHitAreaWithFace(WDPage page, HashMap<String, ArrayList<RectF>> facesMap, ArrayList<RasterArea> rasterAreas) {

		LayoutTemplate layoutTemplate = page.getLayoutTemplate();
		if (layoutTemplate != null && layoutTemplate.isTextOnlyTemplate() && layoutTemplate.hasCaptionSlot()) {
			return 300f;
		}
		if (facesMap == null || facesMap.size() <= 0)
			return 0f;

		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		getPageRatio(book.getDimensionVersion());
		CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400F);

		// Without raster areas only slot overflow can count, and a positive overflow is lifted
		// into the band starting at 100.
		if (rasterAreas == null || rasterAreas.size() == 0) {
			// calc intersect area for the template without raster area
			float overlapWeight = calcFaceOverlapWeight(page, facesMap, rasterAreas);
			return overlapWeight > 0 ? overlapWeight + 100f : overlapWeight;
		}

		float weight = 0f;
		weight = calcRasterHitWeight(page, facesMap, rasterAreas);
		if (weight > 0) {
			if (!page.isMaskMode()) {
				weight += 200f;
			} else {
				weight += 100f;
			}
		} else {
			weight = calcFaceOverlapWeight(page, facesMap, rasterAreas);
			if (weight > 0) {
				weight += 100f;
			}
		}

		Logger.d("Better sort", "checkHitAreaBetweenRastFace--->" + "template id = " + page.getLayoutTemplate().getTemplateUID() + ", weight = " + weight);
		return weight;
	}

	/**
	 * For each face that meets its own photo slot, adds the fraction of the face lying outside the
	 * slot. For example, a 100x100 face with 60x100 inside the slot adds (10000 - 6000) / 10000 =
	 * 0.4. A face fully inside adds 0, and a face missing the slot entirely adds nothing.
	 */
	private float calcFaceOverlapWeight(WDPage page, HashMap<String, ArrayList<RectF>> facesMap, ArrayList<RasterArea> rasterAreas) {
		if (facesMap == null || facesMap.size() <= 0)
			return 0f;

		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		getPageRatio(book.getDimensionVersion());
		CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400F);

		ArrayList<RectF> intersectFaces = new ArrayList<RectF>();
		float weight = 0;
		for (WDPhoto photo : page.getAllPhotos()) {

			PhotoSlot slot = page.getPhotoSlot(photo.getSlotName());
			if (null == slot)
				continue;
			RectF rc = page.mapPhotoSlottoPage(slot);
			ArrayList<RectF> faceRects = facesMap.get(photo.getSlotName());
			if (null == faceRects)
				continue;

			for (RectF face : faceRects) {
				// RectF.intersect overwrites its receiver with the overlap, so a copy is tested
				// and the original face is kept for the area math.
				RectF rc1 = new RectF(face.left, face.top, face.right, face.bottom);
				// check intersect
				boolean bCheck = rc1.intersect(rc);
				if (bCheck) {
					RectF rcIntersect = getIntersectRect(face, rc);
					float intersectArea = rcIntersect.width() * rcIntersect.height();
					Logger.d("Better sort",
							"2 checkHitAreaBetweenRastFace--->" + "   template id = " + page.getLayoutTemplate().getTemplateUID() + ", intersectArea = " + intersectArea);
					if (face.equals(rcIntersect)) {
						weight += 0f;
					} else {
						weight += (face.width() * face.height() - intersectArea) / (face.width() * face.height());
					}
				}
			}
		}
		return weight;
	}

	/**
	 * Raster areas are stored as fractions of the page. x and width are scaled by 400dp in pixels,
	 * and y and height by that value times the page ratio. For example, with 400dp = 1200px and
	 * ratio 0.75, a raster at x 0.5, width 0.25 spans 600 to 900px across. Each face adds 1 when
	 * fully inside a raster, otherwise the covered fraction of its area.
	 */
	private float calcRasterHitWeight(WDPage page, HashMap<String, ArrayList<RectF>> facesMap, ArrayList<RasterArea> rasterAreas) {
		float weight = 0;
		if (facesMap == null || facesMap.size() <= 0)
			return weight;

		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		float ratio = getPageRatio(book.getDimensionVersion());
		float dp400 = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400F);

		ArrayList<RectF> faceRects = new ArrayList<RectF>();
		float dpHeight = ratio * dp400;

		// merge the face rects of all slots
		for (String key : facesMap.keySet()) {
			ArrayList<RectF> faceRectsTemp = facesMap.get(key);
			faceRects.addAll(faceRectsTemp);
		}

		for (RasterArea raster : rasterAreas) {
			RectF rasterRc = new RectF(raster.x * dp400, raster.y * dpHeight, (raster.x + raster.width) * dp400, (raster.y + raster.height) * dpHeight);
			for (RectF face : faceRects) {
				RectF rc1 = new RectF(face.left, face.top, face.right, face.bottom);
				// check intersect
				boolean bCheck = rc1.intersect(rasterRc);
				if (bCheck) {
					RectF rcIntersect = getIntersectRect(face, rasterRc);
					float intersectArea = rcIntersect.width() * rcIntersect.height();
					Logger.d("Better sort",
							"3 checkHitAreaBetweenRastFace--->" + "   template id = " + page.getLayoutTemplate().getTemplateUID() + ", intersectArea = " + intersectArea);
					if (face.equals(rcIntersect)) {
						weight += 1;
					} else {
						weight += intersectArea / (face.width() * face.height());
					}
				}
			}
		}
		return weight;
	}

	/**
	 * Returns the overlap of two rectangles. It is meaningful only when they intersect, which
	 * every caller checks first. Disjoint input gives negative width or height.
	 */
	protected RectF getIntersectRect(RectF rc1, RectF rc2) {
		RectF rc = new RectF();
		rc.left = Math.max(rc1.left, rc2.left);
		rc.top = Math.max(rc1.top, rc2.top);
		rc.right = Math.min(rc1.right, rc2.right);
		rc.bottom = Math.min(rc1.bottom, rc2.bottom);
		return rc;
	}

	/**
	 * Sorts templateList ascending by score, so layouts that keep faces clear come first and
	 * text-only layouts scoring 300 come last. Collections.sort is stable, so equal scores keep
	 * their earlier order. Every template in the list must have an entry in the map, or unboxing
	 * the missing value fails.
	 */
	protected void sortCoverOrders(final HashMap<String, Float> map) {

		Collections.sort(templateList, new Comparator<LayoutTemplate>() {
			@Override
			public int compare(LayoutTemplate lhs, LayoutTemplate rhs) {
				String lhsID = lhs.getTemplateUID();
				String rhsID = rhs.getTemplateUID();
				return Float.compare(map.get(lhsID), map.get(rhsID));
			}
		});
		
		for (LayoutTemplate p : templateList) {
			Logger.d("Better sort",
					"sortCoverOrders--->" + "checkHitAreaBetweenRastFace, " + "template id = " + p.getTemplateUID() + ", weight = " + String.valueOf(map.get(p.getTemplateUID())));
		}
	}

	/**
	 * Finds a template's position in templateList by UID, ignoring case. It returns -1 for a null
	 * template, an empty list or no match.
	 */
	private int indexOfTemplate(LayoutTemplate curLayout) {
		if(curLayout != null) {
			if(templateList != null && templateList.size() > 0) {
				for(int i = 0; i < templateList.size();i++) {
					LayoutTemplate layout = templateList.get(i);
					if(curLayout.getTemplateUID().equalsIgnoreCase(layout.getTemplateUID())) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Grid adapter that wraps each template preview in a cover frame, with an optional badge and
	 * an optional row of recommended themes.
	 */
	protected class CoverLayoutAdapter extends WDSelectLayoutActivity.SelectLayoutAdapter {
		/**
		 * Positions whose cell shows recommended themes. An odd position uses this to decide
		 * whether its left neighbour needs a matching spacer.
		 */
		private HashSet<Integer> pairedPositions = new HashSet<>();
		private DisplayMetrics displayMetrics = new DisplayMetrics();

		/**
		 * Screen metrics are read once here; getView uses the density to choose cell padding.
		 */
		public CoverLayoutAdapter(Context context) {
			super(context);
			WindowManager windowManager = (WindowManager) WDSelectCoverActivity.this.context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			final PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
			DimensionHelper.getInstance().updateBGValue(photoBook.isSquare(), (int) getCellWidth(), "1.2");
			final LayoutTemplate template = templateList.get(position);
			final String templateUID = template.getTemplateUID();
			View ret = convertView;
			// A recycled view is reused only when its tag matches both the recommended-themes flag
			// and this template's UID. Any other recycled view is discarded and the cell is
			// rebuilt.
			if (convertView != null && convertView.getTag().toString().equals(showRecommendedThemes + templateUID)) {
				ret = convertView;
			} else {
				int cellPadding;
				// Padding of 5dp is added only on screens denser than 3.0, for example 3.5. Denser
				// screens use 0.
				if (Float.compare(this.displayMetrics.density, 3.0F) > 0) {
					cellPadding = AppUtils.dipToPixels(5);
				} else {
					cellPadding = 0;
				}
				final WDPageView pageView = (WDPageView) createPageView(templateUID);
				if (pageView != null) {
					pageView.enableTouch(false);
					pageView.enablePhotoEdit(false);
					pageView.enableDoubleTap(false);
					pageView.enableLongTap(false);
					pageView.enableSwipe(false);
					pageView.setCaptionEditable(false);
				}
				
				RelativeLayout rlt = new RelativeLayout(WDSelectCoverActivity.this.context);
				ret = rlt;
				FrameLayout frameLayout = new FrameLayout(WDSelectCoverActivity.this.context);
				rlt.addView(frameLayout);

				// The frame's layout params can be read only after addView, which gives the frame
				// default RelativeLayout params.
				android.widget.RelativeLayout.LayoutParams fml = (android.widget.RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
				fml.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				fml.addRule(RelativeLayout.CENTER_HORIZONTAL);
                
                // The root cell uses AbsListView params because it is returned as an item view of
                // the list-based grid.
                rlt.setLayoutParams(new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT));
                
				FrameLayout contentView = new SelectLayoutViewGroup(WDSelectCoverActivity.this.context);
				// The content frame is larger than the cell by the spine gap and margins, so the
				// cover background drawable has room around the page preview.
				int contentWidth = (int) (getCellWidth() + ArrangePageAdapter.spineCoverGap + ArrangePageAdapter.spineMarginLeftA);
				int contentHeight = (int) getCellHeight() + ArrangePageAdapter.pageMarginTopA + ArrangePageAdapter.spineMarginRightA;
				FrameLayout.LayoutParams contentViewLP = new FrameLayout.LayoutParams(contentWidth, contentHeight);
				contentViewLP.gravity = Gravity.CENTER;
				contentViewLP.topMargin = cellPadding;
				contentView.setLayoutParams(contentViewLP);
				// set the cover background image
				contentView.setBackgroundResource(DimensionHelper.getInstance().getDrawableID(getContext(), "page_cover_front_bg", (int) getCellWidth(), photoBook.isSquare()));

				int pageVWidth = pageView.getPageWidth();
				int pageVHeight = pageView.getPageHeight();
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pageVWidth, pageVHeight);
				layoutParams.gravity = Gravity.CENTER;

				contentView.addView(pageView, layoutParams);
				contentView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping a front-cover layout records whether it is foil and saves the
						// book before the page itself is applied.
						if (currentPage.getPageType() == WDPage.PageType.CoverFront) {
							if (photoBook != null) {
								photoBook.setFoilCover(template.isFoil());
								AmplitudeValueHelper.selectCoverLayoutCoverSelected(template.getTemplateUID());
								photoBook.save();
							}
						}

						LayoutTemplate preTemplate = currentPage.getLayoutTemplate();
						// A Boolean tag on the tapped view marks a change made by dragging. An
						// untagged view counts as a normal tap.
						boolean isFromDragChange = v.getTag() != null ? (Boolean) v.getTag() : false;

						// Re-selecting the current template on a page that already has content,
						// outside the editor flow and not from a drag, commits the preview as page
						// 0. It then opens the design screen directly instead of returning a
						// result.
						if (currentPage.hasPhotoOrCaptionAdded() && preTemplate.getTemplateUID() != null && preTemplate.getTemplateUID().equals(templateUID) && !fromEditorPage
								&& !isFromDragChange) {
							if (photoBook != null && templatePages != null && templatePages.containsKey(preTemplate.getTemplateUID())) {
								resetCoverFlags(templatePages.get(preTemplate.getTemplateUID()));
								photoBook.replaceWithNewPage(templatePages.get(preTemplate.getTemplateUID()), 0);
							}
							Intent aIntent = new Intent(WDSelectCoverActivity.this, WDDesignPhotoBookActivity.class);
							aIntent.putExtra("jumpfromselectsamecover", 1);
							aIntent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(aIntent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
							return;
						}

						if (pageView == null) {
							return;
						}
						if (photoBook != null && currentPage.getPageType() == WDPage.PageType.CoverFront) {
							PBCart.getInstance().clearPhotoBookUpsellingFinalResult(photoBook.getUUID());
						}

						WDPage page = pageView.getWDPage();
						if (page != null) {
							page.setShouldFilterBgBlacklist(false);
							resetCoverFlags(page);
						}

						// Photos whose slot name, ignoring case, does not exist among the
						// template's photo slots for this layout mode are removed. Removal happens
						// after the scan so the photo list is not changed while being iterated.
						if (page != null && page.getAllPhotos().size() > 0) {
							LayoutTemplate pageTemplate = page.getLayoutTemplate();
							ArrayList<WDPhoto> removePhotos = new ArrayList<WDPhoto>();
							ArrayList<PhotoSlot> photoSlotsArray = pageTemplate.getLayoutTemplatePhotoSlots(page.getLayout());
							if (photoSlotsArray != null && photoSlotsArray.size() > 0) {
								for (WDPhoto photo : page.getAllPhotos()) {
									boolean isExist = false;
									for (PhotoSlot slot : photoSlotsArray) {
										if (photo.getSlotName().equalsIgnoreCase(slot.name)) {
											isExist = true;
											break;
										}
									}
									if (isExist == false) {
										removePhotos.add(photo);
									}
								}

								for (WDPhoto removePhoto : removePhotos) {
									page.removePhoto(removePhoto);
								}
							}
						}

						// When captions are preserved and the new page can hold them, it returns
						// to the caller with only the page index and the optional editor jump.
						if (currentPage.getAllCaptions() != null && currentPage.getAllCaptions().size() > 0 && captionsPreserved && !page.hasExceededCaption(WDSelectCoverActivity.this)) {
							saveEditInfoToBook(page);
							saveBgColorToBook(page, template);

							Intent intent = new Intent();
							if (jumpToEditPage) {
								intent.putExtra("jumptoeditpage", true);
							}
							intent.putExtra("page_index", pageIndex);

							setResult(RESULT_OK, intent);
							applyRearCoverTemplate(template);
							finish();
						} else {
							// Otherwise the caller is always sent to the editor with caption
							// editing opened. If the book was not renamed by hand, its name is
							// taken from the first non-empty caption of the front cover.
							saveEditInfoToBook(page);
							saveBgColorToBook(page, template);

							if (!photoBook.isManualRenamed()) {
								ArrayList<WDCaption> captionsArray = page.getAllCaptions();
								if (captionsArray != null && captionsArray.size() > 0 && !TextUtils.isEmpty(captionsArray.get(0).getContent()) && photoBook != null && page.isCoverFront()) {
									String bookName = captionsArray.get(0).getContent();
									photoBook.setName(bookName);
								}
							}

							Intent intent = new Intent();
							intent.putExtra("jumptoeditpage", true);
							intent.putExtra("auto_show_edit_caption", true);
							intent.putExtra("page_index", pageIndex);

							setResult(RESULT_OK, intent);
							applyRearCoverTemplate(template);
							finish();
						}
					}
				});

				frameLayout.addView(contentView);

				// add badge image for the cover
				String templateID = template.getTemplateID();
				String url = CoverBadgesHelper.getTemplateBadgesUrl(templateID);
				if (!TextUtils.isEmpty(url)) {
					addBadgeImage(url, cellPadding, frameLayout);
				}
				// Templates with linked themes get a recommended-themes row below the cover. If
				// the list is empty, the other branch may add a spacer instead.
				List<BackgroundFill> linkedThemeList = LinkedThemesHelper.INSTANCE.getLinkedThemeList(template.getTemplateID(), photoBook != null ? photoBook.isSquare() : false);
				if (linkedThemeList.size() > 0) {
					if (showRecommendedThemes) {
						pairedPositions.add(position);
					}
					addRecommendedThemes(rlt, pageView, frameLayout, contentView, linkedThemeList);
				} else if (showRecommendedThemes && position % 2 == 1 && pairedPositions.contains(position - 1)) {
					// keep the row height equal to the neighbour cell that shows recommended themes
					int tmpID = ViewCompat.generateViewId();
					frameLayout.setId(tmpID);
					RelativeLayout rl = new RelativeLayout(WDSelectCoverActivity.this.context);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dipToPixels(WDSelectCoverActivity.this.context, 85F));
					rlp.addRule(RelativeLayout.BELOW, frameLayout.getId());
					rlt.addView(rl, rlp);
				}
                
                // The tag combines the recommended-themes flag and the template UID, matching the
                // reuse check near the top of getView.
                ret.setTag(showRecommendedThemes + templateUID);
			}

			return ret;
		}

		/**
		 * Builds an 85dp band below the cover frame holding a centered label and a horizontal
		 * theme list as wide as the page preview. Generated IDs are needed so the RelativeLayout
		 * BELOW rules can refer to the frame and the label. The adapter receives the cover content
		 * view and page view so a theme choice can act on this cell.
		 */
		private void addRecommendedThemes(RelativeLayout rlt, WDPageView pageView, FrameLayout frameLayout, View frameLayoutChild, List<BackgroundFill> linkedThemeList) {
			int tmpID = ViewCompat.generateViewId();
			pageView.setId(tmpID);
			tmpID = ViewCompat.generateViewId();
			frameLayout.setId(tmpID);
			RelativeLayout rl = new RelativeLayout(WDSelectCoverActivity.this.context);
			tmpID = ViewCompat.generateViewId();
			rl.setId(tmpID);
			RecyclerView recyclerView = new RecyclerView(WDSelectCoverActivity.this.context);
			tmpID = ViewCompat.generateViewId();
			recyclerView.setId(tmpID);
			LinearLayoutManager mRetainCommentLayoutManager = new LinearLayoutManager(WDSelectCoverActivity.this.context);
			mRetainCommentLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			recyclerView.setLayoutManager(mRetainCommentLayoutManager);
			TextView textView = new TextView(WDSelectCoverActivity.this.context);
			tmpID = ViewCompat.generateViewId();
			textView.setId(tmpID);
			textView.setGravity(Gravity.CENTER);
			textView.setText(CountryLocale.getString(R.string.TXT_RECOMMEND_THEME));
			rl.addView(textView);
			rl.addView(recyclerView);
			android.widget.RelativeLayout.LayoutParams rlp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					CommonUtils.dipToPixels(WDSelectCoverActivity.this.context, 85F));
			rlp.addRule(RelativeLayout.BELOW, frameLayout.getId());
			rlt.addView(rl, rlp);
			// The RecyclerView's and TextView's params are read after they are added to rl,
			// because that is when they receive RelativeLayout params.
			android.widget.RelativeLayout.LayoutParams lpForRecycecleView = (android.widget.RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
			lpForRecycecleView.addRule(RelativeLayout.BELOW, textView.getId());
			lpForRecycecleView.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpForRecycecleView.topMargin = CommonUtils.dipToPixels(WDSelectCoverActivity.this.context, 10F);
			lpForRecycecleView.width = pageView.getPageWidth();
			RelativeLayout.LayoutParams lpForTextView = (android.widget.RelativeLayout.LayoutParams) textView.getLayoutParams();
			lpForTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpForTextView.width = pageView.getPageWidth();
			ChangeLayoutAdapter adapter = new ChangeLayoutAdapter(WDSelectCoverActivity.this, linkedThemeList, frameLayoutChild, pageView);
			recyclerView.setAdapter(adapter);
		}

		/**
		 * The badge side is 35% of the cell height. Gravity CENTER plus the margins shift it right
		 * by half the cell width, minus a tenth of the badge side, and up by half the cell height,
		 * plus 0.35 of the badge side and the padding. For example, with a 400px cell height,
		 * 300px width and no padding, the badge is 140px, the left margin is 136 and the top
		 * margin is -151.
		 */
		private void addBadgeImage(String url, int cellPadding, FrameLayout frameLayout) {
			ImageView imageView = new ImageView(WDSelectCoverActivity.this.context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loadImage(imageView, url);
			float height = getCellHeight();
			float width = getCellWidth();
			int desireWidthAndHeight = (int) (0.35F * height);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(desireWidthAndHeight, desireWidthAndHeight);
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.leftMargin = (int) (width / 2);
			layoutParams.topMargin = (int) (-1.0F * height / 2);
			// set image view margin to left top of the page view

			layoutParams.leftMargin = layoutParams.leftMargin - (int) (desireWidthAndHeight * 0.5F / 5.0F);
			layoutParams.topMargin = layoutParams.topMargin + (int) (desireWidthAndHeight * 1.75F / 5.0F) + cellPadding;

			frameLayout.addView(imageView, layoutParams);
			android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
			// The frame grows so the raised badge is not clipped. It adds twice the amount by
			// which the badge's upper half rises past the page half height. In the same example,
			// 400 + 2 * (151 + 70 - 200) = 442px.
			rlp.height = (int) (height + 2 * (Math.abs(layoutParams.topMargin) + desireWidthAndHeight * 0.5F - 0.5F * height));
			frameLayout.setLayoutParams(rlp);
		}

	}
}

/*
 * Shows thumbnails of the layout templates that fit one photo count, page mode and page type in a
 * horizontally scrolling two-row grid. Templates come from LayoutTemplateManager through the inner
 * TemplateAdapter. It binds each cell, loads its preview image from the memory cache or in the
 * background, and records every bound thumbnail view in thumbnailViews. A tap passes the cell's
 * template to the listener, normally the owning WDLayoutMenuTabView, which then calls
 * refreshThumbnailImageStatus on all tabs to mark the matching UID. Slider updates change the
 * photo count and reload the list; manager updates reload it with the current settings.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAdapterView;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayGridView;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDLayoutView extends FrameLayout implements LayoutTemplateManager.LayoutTemplateUpdateListener, WDSliderControl.SliderUpdateListener {

	/**
	 * Sizes are in dp. columnWidth also seeds the tab view's content height, and the thumbnail
	 * sizes become pixels in reInitGirdView.
	 */
	public static int columnWidth = 140;
	public static int thumbnailHeight = 60;
	public static int thumbnailWidth = 60;
	public static int horizontalSpacing = 10;

	// Event
	protected LayoutTemplateListener listener;

	protected Context context;
	protected DisplayMetrics displayMetrics;
	protected WDPage.LayoutMode pageMode = WDPage.LayoutMode.ModeEnlargeCP;
	/**
	 * Number of photos the listed templates must hold; the constructor sets it before InitUI
	 * because the adapter built there reads it.
	 */
	protected int layoutCount = 1;
	/**
	 * Decides whether cover or normal templates are queried; refreshLayoutTemplate rewrites it
	 * from the current page.
	 */
	protected WDPage.PageType pageType = WDPage.PageType.Page;
	protected boolean selectable = true;
	protected WDLayoutMenuTabView parentTabView = null;

	private TemplateAdapter adapter;
	private TwoWayGridView gridView;
	/**
	 * Every thumbnail view the adapter has bound, each added once. Their tags hold the template
	 * they last showed, which lets refreshThumbnailImageStatus match UIDs.
	 */
	protected List<WDLayoutBorderImageView> thumbnailViews = new ArrayList<WDLayoutBorderImageView>();

	public WDLayoutView(Context _context, WDPage.LayoutMode _mode, int _layoutCount) {
		super(_context);
		context = _context;
		layoutCount = _layoutCount;
		InitUI(_context, _mode);
		LayoutTemplateManager.getInstance().addObserver(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LayoutTemplateManager.getInstance().addObserver(this);
	}

	// The manager is a singleton, so a view off the window leaves it and one put back rejoins it.
	@Override
	protected void onDetachedFromWindow() {
		LayoutTemplateManager.getInstance().removeObserver(this);
		super.onDetachedFromWindow();
	}

	public void setParentTabView(WDLayoutMenuTabView _tabView) {
		parentTabView = _tabView;
	}
	
	public WDLayoutMenuTabView getParentTabView() {
		return parentTabView;
	}

	/**
	 * pageType must be read before RefreshUI, because the adapter created there queries templates
	 * by it. Inflating with attachToRoot true adds the layout to this view and returns this view,
	 * so findViewById searches the inflated content.
	 */
	protected void InitUI(Context _context, WDPage.LayoutMode _mode) {
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		WDPage page = book.getCurrentPage();
		pageType = page.getPageType();

		pageMode = _mode;
		LayoutInflater _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = _inflater.inflate(R.layout.wd_select_layouttemplate_submenu, this, true);
		gridView = (TwoWayGridView) contentView.findViewById(R.id.onelineGrid);
		RefreshUI(_context);
	}
	
	/**
	 * The context must be an Activity; any other context fails the cast.
	 */
	protected void RefreshUI(Context _context) {
		displayMetrics = new DisplayMetrics();
		Activity _thisActivity = (Activity)_context;
		_thisActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		reInitGirdView(_context);
	}
	
	protected void reInitGirdView(Context _context) {
		if (gridView != null) {
			// adapter
			adapter = new TemplateAdapter(_context, -1);
			// Runs after the adapter exists, since setThumbnailSize does nothing while adapter is
			// null; from here on the adapter holds pixel sizes.
			setThumbnailSize(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), thumbnailWidth), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), thumbnailHeight));
			gridView.setNumRows(2);
			gridView.setRowHeight(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), thumbnailHeight));
			gridView.setAdapter(adapter);
			gridView.setScrollDirectionLandscape(1);
			gridView.setScrollDirectionPortrait(1);
			// This column count comes from the adapter's first query; refreshLayoutTemplate sets
			// it again.
			gridView.setNumColumns(adapter.getCount());
			gridView.setHorizontalSpacing(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), horizontalSpacing));
			
			// Reloads templates with this view's photo count and mode, replacing those loaded in
			// the adapter constructor and resetting column width and count.
			adapter.refreshLayoutTemplate(layoutCount, pageMode);
			gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
				public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
					WDLayoutBorderImageView imageView = (WDLayoutBorderImageView) view.findViewById(R.id.photoThumb);
					// The template comes from the cell tag set in getView; a cell without one
					// still gets its highlight but notifies nobody.
					LayoutTemplate _layout = (LayoutTemplate) view.getTag();
					if ( _layout != null && listener != null) {
						// Notify the delegator
						listener.LayoutTempalteUpdated(_layout);
					}
					
					if (imageView != null) {
						imageView.setCanSelected(true); // always enable can select state when click on it
						imageView.setSelection(true);
					}
				}
			});
		}		
	}
	
	public void setListener(LayoutTemplateListener _listener) {
		listener = _listener;
	}

	public void setThumbnailSize(int _width, int _height) {
		if (adapter != null) {
			adapter.setThumbnailViewSize(_width, _height);
		}
	}

	/**
	 * Returns an empty string when no parent tab view is set.
	 */
	public String getSelectedTemplateUID() {
		WDLayoutMenuTabView parentTabView = getParentTabView();
		if (parentTabView == null) {
			return "";
		}
		
		return parentTabView.getCurrentTemplateUID();
	}
	
	/**
	 * UIDs are compared without regard to case, so "ab12" and "AB12" count as the same. The
	 * matching view gets both selection and focus tint, and every other view loses both. Each view
	 * in the list already carries a LayoutTemplate tag, because getView tags it before adding it.
	 */
	public void refreshThumbnailImageStatus(String _selectedTemplateUID) {
		int viewCount = thumbnailViews.size();
		for (int i = 0; i < viewCount; i++) {
			WDLayoutBorderImageView thumbnailBorderImageView = thumbnailViews.get(i);
			LayoutTemplate layoutTemplate = (LayoutTemplate)thumbnailBorderImageView.getTag();
			String _uid = layoutTemplate.getTemplateUID();
			boolean isSelected = (_uid.compareToIgnoreCase(_selectedTemplateUID) == 0 ? true : false);
			thumbnailBorderImageView.setSelection(isSelected);
			thumbnailBorderImageView.setFocusEffect(isSelected);
		}
	}

	@Override
	public boolean WDSliderControlUpdated(int _tabIndex, String _photoCount) {
		// The slider sends the photo count as text, parsed with Integer.valueOf, so a non-numeric
		// value throws NumberFormatException; the tab index is not used.
		int snum = Integer.valueOf(_photoCount);
		layoutCount = snum;
		adapter.refreshLayoutTemplate(snum, pageMode);
		return false;
	}

	@Override
	public void LayoutTemplateUpdated() {
		adapter.ReFreshAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Extends ArrayAdapter<Bitmap> but keeps its own templates list, which getCount and getView
	 * use instead of the base class's items.
	 */
	private class TemplateAdapter extends ArrayAdapter<Bitmap> {

		/**
		 * These start as dp values from the outer class and hold pixels once setThumbnailViewSize
		 * is called.
		 */
		protected int thumbnailWidth = WDLayoutView.thumbnailWidth;
		protected int thumbnailHeight = WDLayoutView.thumbnailHeight;
		/**
		 * Mode used to pick each template's preview image; only refreshLayoutTemplate sets it, so
		 * it is null until that runs.
		 */
		protected WDPage.LayoutMode layoutMode;
		protected ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();

		public TemplateAdapter(Context context, int resId) {
			super(context, R.layout.layout_photo_cell, -1);
			ReFreshAdapter();
		}

		/**
		 * Queries the manager with 1 for a square book and 0 otherwise. Front covers ask for 1 and
		 * other non-Page types for 2, so a rear cover with one photo queries with 2 and 1.
		 */
		public void ReFreshAdapter() {
			// get the book
			boolean isSquare = false;
			PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
			if (book != null) {
				isSquare = book.isSquare();
			}
			if (pageType != WDPage.PageType.Page) {
				int jointlyLayoutForCover = 1;
				if (pageType != WDPage.PageType.CoverFront) {
					jointlyLayoutForCover = 2;
				}
				templates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(isSquare ? 1 : 0, jointlyLayoutForCover, layoutCount, pageMode);
			} else {
				templates = LayoutTemplateManager.getInstance().getNormalLayoutTemplatesBy(isSquare ? 1 : 0, layoutCount, pageMode, 0);
			}
		}

		@Override
		public int getCount() {
			return templates.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.select_template_layout_item, null);
			}
			
			RelativeLayout.LayoutParams _params = null;
			ImageView imageView = (ImageView) convertView.findViewById(R.id.photoThumb);
			// The layout params are rebuilt on each bind so a recycled cell takes the current
			// pixel size.
			_params = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
			imageView.setLayoutParams(_params);

			convertView.setBackgroundColor(WDLayoutView.this.getResources().getColor(R.color.clrDrawBackground));
			// Both the cell and its image carry the template. The click handler reads the cell's
			// tag, while the loading listener and refreshThumbnailImageStatus read the image's
			// tag.
			convertView.setTag(templates.get(position));
			imageView.setTag(templates.get(position));

			WDLayoutBorderImageView _borderImageView = (WDLayoutBorderImageView) imageView;
			// Clears the highlight a recycled view kept from its previous template; reset also
			// revokes selectability, hence setCanSelected right after.
			_borderImageView.reset();
			_borderImageView.setCanSelected(true); // always can select

			List<WDLayoutBorderImageView> _updateList = WDLayoutView.this.thumbnailViews;
			// Recycled views are already in the list, so it grows only with newly inflated cells.
			if (!_updateList.contains(_borderImageView)) {
				_updateList.add(_borderImageView);
			}

			// For displayImageOption
			SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

					ImageView imageView = (ImageView) view;
					// Clears the old picture while the new one loads.
					imageView.setImageBitmap(null);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					PhotoBookLogger.log(imageUri + "loadfailed for: " + failReason.toString());
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					Object obj = view.getTag();
					LayoutTemplate _layout = (LayoutTemplate) obj;
					
					if ( _layout != null && imageUri != null && loadedImage != null) { //adapter contained layout comparison
						WDLayoutBorderImageView _baseView = (WDLayoutBorderImageView) view;
						_baseView.setBackgroundColor(WDLayoutView.this.getResources().getColor(R.color.clrWhite));
						_baseView.setCanSelected(true);
						// Selection is judged against the parent tab's UID at the moment loading
						// completes, not when the cell was bound.
						String layoutUID = getSelectedTemplateUID();
						String _thisUID = _layout.getTemplateUID();
						boolean isSelected = (_thisUID.compareToIgnoreCase(layoutUID) == 0 ? true : false);
						if (isSelected) {
							_baseView.setSelection(true);
						} else {
							_baseView.setSelection(false);
						}
						Bitmap _labelled = (loadedImage != null) ? loadedImage.copy(Bitmap.Config.ARGB_8888, true) : null;
						if (_labelled != null) {
							Canvas canvas = new Canvas(_labelled);
							Paint _paint = new Paint();
							_paint.setColor(Color.BLUE);
							_paint.setTextSize(20);
							// Draws the UID onto a copy of the loaded bitmap, so the one held in
							// the memory cache stays unmarked.
							canvas.drawText(_thisUID, 0, 30, _paint);
							_baseView.setImageBitmap(_labelled);
						}
					}
				}
			};

			// Cancels any load still running for a recycled view so the previous template's
			// preview cannot land on it; loadImageByPath repeats these three steps.
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.clearAnimation();
			imageView.setImageDrawable(null);
			
			String previewImagePath = templates.get(position).getLayoutTemplateThumbnail(layoutMode);
			if (previewImagePath != null && !previewImagePath.isEmpty()) {
				DisplayImageOptions option = createDiaplayImageOptions();
				loadImageByPath(option, "file://" + previewImagePath, imageView, listener);
			}
			// Returning false leaves the event to the grid, so taps still reach the item click
			// listener. Lifting or cancelling a touch drops the focus tint, while a selected view
			// keeps its red border.
			imageView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						WDLayoutBorderImageView _letsee = (WDLayoutBorderImageView) v;
						_letsee.setFocusEffect(false);

					}
						break;
					case MotionEvent.ACTION_DOWN: {
						WDLayoutBorderImageView _letsee = (WDLayoutBorderImageView) v;
					}
						break;
					}
					return false;
				}
			});
			return convertView;
		}
				
		public void setThumbnailViewSize(int _width, int _height) {
			thumbnailWidth = _width;
			thumbnailHeight = _height;
		}
		
		public void refreshLayoutTemplate(int _layoutCount, WDPage.LayoutMode _layoutMode) {
			// Reads the page type afresh from the current page and stores it in the outer view's
			// pageType, so later ReFreshAdapter calls use it too; a current book and page are
			// assumed.
			WDPage.PageType _pageType = PhotoBookManager.getInstance().getCurrentPhotoBook().getCurrentPage().getPageType();
			pageType = _pageType;
			// get the book
			boolean isSquare = false;
			PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
			if (book != null) {
				isSquare = book.isSquare();
			}
			ArrayList<LayoutTemplate> _layouts;
			if (pageType != WDPage.PageType.Page) {
				int jointlyLayoutForCover = 1;
				if (pageType != WDPage.PageType.CoverFront) {
					jointlyLayoutForCover = 2;
				}
				_layouts = LayoutTemplateManager.getInstance().getTypedTemplatesBy(isSquare ? 1 : 0, jointlyLayoutForCover, _layoutCount, _layoutMode);
			} else {
				_layouts = LayoutTemplateManager.getInstance().getNormalLayoutTemplatesBy(isSquare ? 1 : 0, _layoutCount, _layoutMode, 0);
			}
			
			if (_layouts.size() < 0) {
				return;
			}		
			// Replaces the list and the preview mode together, so getView picks previews for the
			// same mode the templates were chosen by.
			templates = _layouts;
			layoutMode = _layoutMode;
			notifyDataSetChanged();
			
			// Call the method actually performs the layout change
			if (gridView != null) {
				// Column width is the thumbnail pixel width, with one column per template.
				gridView.setColumnWidth(thumbnailWidth);
				gridView.setNumColumns(templates.size());
				
				gridView.invalidate();
			}
		}

		/**
		 * Tries the memory cache first, under a key built from the URI and the target size. On a
		 * hit the bitmap is shown at once and onLoadingComplete is called directly, so selection
		 * and labelling happen as they do for a background load. Otherwise ImageLoader loads the
		 * image in the background with the given options. Any exception is logged and not
		 * rethrown, leaving the view empty.
		 */
		protected void loadImageByPath(DisplayImageOptions _options, final String imageURI, final ImageView imageView, final ImageLoadingListener listener) {
			
			try {				
				ImageLoader.getInstance().cancelDisplayTask(imageView);
				imageView.clearAnimation();
				imageView.setImageDrawable(null);
				
				// First - try to get bitmap
				ImageViewAware imageAware = new ImageViewAware(imageView);
				// The thumbnail pixel size serves as the fallback when the view gives no size of
				// its own.
				final ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(thumbnailWidth, thumbnailHeight));
				String memoryCacheKey = MemoryCacheUtils.generateKey(imageURI, targetSize);
				List<Bitmap> compositeImageBitmap = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
				
				// Only the first cached bitmap found is used.
				if (compositeImageBitmap.size() > 0) {
					Bitmap bitmap = compositeImageBitmap.get(0);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						if (listener != null) {
							listener.onLoadingComplete(imageURI, imageView, bitmap);
						}
						return;
					}
				}
				
				// Second - try to load asynchronously
				ImageLoader.getInstance().displayImage(imageURI, imageAware, _options, targetSize, listener, null);
			} catch (Exception _ex) {
				PhotoBookLogger.error(_ex.toString());
			}  
		}

		protected DisplayImageOptions createDiaplayImageOptions() {
			DisplayImageOptions option = null;
			// 初始化Option设置
			option = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(100)).build();
			return option;
		}
	}
}

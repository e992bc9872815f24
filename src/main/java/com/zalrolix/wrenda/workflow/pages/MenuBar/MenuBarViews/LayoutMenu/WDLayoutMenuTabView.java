/*
 * Builds the layout menu as a set of tabs, one per photo count, each holding a WDLayoutView of
 * template thumbnails for the current page. initTabs creates the tabs while the view is
 * constructed. The adapter made in createInstance answers the menu framework from static sizes and
 * counts. When a tab reports a chosen template through LayoutTempalteUpdated, the outside listener
 * is told first. Then every tab refreshes its thumbnails against the chosen UID, which is also
 * kept in currentTemplateUID for tabs to read back.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItemViews;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuTabView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookFragment;

import java.util.ArrayList;
import java.util.List;

public class WDLayoutMenuTabView extends WDMenuTabView implements LayoutTemplateListener {

	/**
	 * Header and content heights are in dp; they become pixels only in the getters below.
	 */
	static public int headerHeight3 = 30;
	/**
	 * Copied from WDLayoutView.columnWidth once, when this class is initialized.
	 */
	static public int contentHeight3 = WDLayoutView.columnWidth;
	/**
	 * Static, so shared by every instance; initTabs overwrites it with the count of the most
	 * recently built tab view, and the adapter reads it on each call.
	 */
	static public int tabCount = 4;
	protected String currentTemplateUID = ""; // record the selected template
																				// UID
	private PhotoBookFragment photoBookFragment = null;
	protected List<MenuItemViews> menuItems3 = null;
	
	// Event
	public interface LayoutChangedListener {
		public void onLayoutChanged(LayoutTemplate _template);
	}
	
	protected LayoutChangedListener layoutChangedListener = null;

	public String getCurrentTemplateUID() {
		return currentTemplateUID;
	}
	
	public void setPhotoBookFragmentObj(PhotoBookFragment _fragment) {
		photoBookFragment = _fragment;
	}
	
	public void setLayoutChangedListener(LayoutChangedListener _listener) {
		layoutChangedListener = _listener;
	}
	
	public static WDLayoutMenuTabView createInstance(Context _context, LayoutChangedListener _listener) {
    	final WDLayoutMenuTabView tabView = new WDLayoutMenuTabView(_context, _listener);
    	
    	// The adapter methods read the static fields at call time, so later changes to tabCount or
    	// the heights show through.
    	tabView.setMenuTabViewAdapter(new MenuTabAdapter() {
    		
			@Override
			public MenuItemViews getMenuTabViewItemWithTabIndex(int _tabIndex) {
				
				return tabView.getMenuTabViewItem(_tabIndex);
			}

			@Override
			public int getNumberOfMenuItems() {
				
				// Reflects whichever instance ran initTabs last, not necessarily this tabView.
				return tabCount;
			}

			@Override
			public int getMenuTabHeaderHeight() {
				
				return headerHeight3;
			}

			@Override
			public int getMenuTabContentHeight() {
				
				return contentHeight3;
			}
		});
    	
    	return tabView;
	}
	
	/**
	 * Get the menu tab view item with given tab index
	 * 
	 * @param _tabIndex
	 * @return
	 *         <br/>
	 *         The menu tab view item requested with given tab index.
	 *         <br/>
	 *         If tab index is not bounded, a nil pointer is returned.
	 */
	public MenuItemViews getMenuTabViewItem(int _tabIndex) {
		
		// Returns null if initTabs returned early because there was no current page,
		// since menuItems3 is then still null.
		if (menuItems3 == null || _tabIndex < 0 || _tabIndex >= menuItems3.size())
			return null;
		
		return menuItems3.get(_tabIndex);
	}
	
	@Override
	public int getMenuTotalHeightInPixels() {
		
		// Sum of the 30 dp header and the content height, each converted to pixels separately with
		// the application context.
		return getMenuHeaderHeightInPixels() + getMenuContentHeightInPixels();
	}
	
	public int getMenuHeaderHeightInPixels() {
		return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), headerHeight3);
	}
	
	public int getMenuContentHeightInPixels() {
		return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), contentHeight3);
	}
	
	public void refreshAllThumbnailImageStatus(String _selectedTemplateUID) {
		currentTemplateUID = _selectedTemplateUID;
		// This local count shadows the static tabCount and follows the tabs actually built; tabs
		// whose top view is null are skipped.
		int tabCount = menuItems3.size();
		for (int i = 0; i < tabCount; i++) {
			MenuItemViews menuItem = menuItems3.get(i);
			WDLayoutView _tabView = (WDLayoutView)menuItem.topView;
			if (_tabView != null) {
				_tabView.refreshThumbnailImageStatus(_selectedTemplateUID);
			}
		}
	}
	
	private void initTabs(Context _context) {
		
		// Reads the current page from the shared photo book manager; with no current page no tabs
		// are built and menuItems3 stays null.
		PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
		WDPage page = book.getCurrentPage();
		if (page == null) return;

		WDPage.PageType pageType = page.getPageType();
		WDPage.LayoutMode pageMode = page.getLayout();
		LayoutTemplate template = page.getLayoutTemplate();

		menuItems3 = new ArrayList<MenuItemViews>();
		int tabCount = 4;
		// Front and rear covers get a single one-photo tab; every other page type gets four tabs
		// for one to four photos.
		if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
			tabCount = 1;
		}
		for (int i = 0; i < tabCount; i++) {
			MenuItemViews menuItem = new MenuItemViews();
			// The label is singular for the first tab and plural after it, so index 2 gives "3
			// Photos".
			if (i > 0) {
				menuItem.label = String.format(java.util.Locale.getDefault(), "%d Photos", i + 1);				
			}
			else {
				menuItem.label = String.format(java.util.Locale.getDefault(), "%d Photo", i + 1);
			}
			menuItem.bitmap = null;
			// Each tab view lists templates for i + 1 photos. It reports clicks back to this
			// object, and through setParentTabView it can read the current UID back from it.
			WDLayoutView tabLayoutView = new WDLayoutView(context, pageMode, i + 1);
			tabLayoutView.setListener(this);
			menuItem.topView = tabLayoutView;
			tabLayoutView.setParentTabView(this);
			
			menuItems3.add(menuItem);
		}
		WDLayoutMenuTabView.tabCount = tabCount;
		// Stores the page's present template UID and passes it to every tab once all tabs exist.
		refreshAllThumbnailImageStatus(template.getTemplateUID());
	}
	
	public WDLayoutMenuTabView(Context _context, LayoutChangedListener _listener) {
		super(_context);

		setLayoutChangedListener(_listener);
		
		// subviews
		initTabs(_context);
	}

	@Override
	public boolean LayoutTempalteUpdated(LayoutTemplate _layoutTemplate) {
		// The outside listener hears of the change before the tabs update; the new UID then
		// replaces currentTemplateUID inside refreshAllThumbnailImageStatus.
		if (layoutChangedListener != null) {
			layoutChangedListener.onLayoutChanged(_layoutTemplate);
		}
		
		refreshAllThumbnailImageStatus(_layoutTemplate.getTemplateUID());
		
		// Always returns false; the click handler in WDLayoutView does not use the result.
		return false;
	}
}

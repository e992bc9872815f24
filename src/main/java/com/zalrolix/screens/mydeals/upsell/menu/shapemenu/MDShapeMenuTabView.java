/*
 * A shape menu with tabs that reports each tab selection to an OnItemMenuSelectedListener and
 * sizes its header and content by orientation. onSizeChanged works out both heights from the
 * configuration saved by onConfigurationChanged, or the application's configuration before any
 * change arrives, then calls refreshItems. The total height adds the header height, always worked
 * out from the portrait dp, to the content height in pixels.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

import android.content.res.Configuration;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.zalrolix.screens.mydeals.upsell.menu.MenuItemHolder;
import com.zalrolix.screens.mydeals.upsell.menu.WDMenuTabView;
import com.zalrolix.screens.mydeals.upsell.menu.WDMenuViewBase;

import java.util.List;

public class MDShapeMenuTabView extends WDMenuTabView implements WDMenuTabView.OnTabChangeListener {
	/**
	 * Mutable statics, so changing one affects every instance the next time heights are worked
	 * out.
	 */
	public static int portraitHeaderDp = 36;
	public static int portraitContentDp = 170;
	public static int landscapeHeaderDp = 28;
	public static int landscapeContentDp = 145;
	private static int maxRows = 2;
	private static int contentHeightDp = 0;
	private OnItemMenuSelectedListener menuListener;
	protected List<MenuItemHolder> menuItems;
	private Configuration configuration;
	private MDShapeColorMenuSubView colorMenu;

	public interface OnItemMenuSelectedListener {
		void onItemMenuSelected(WDMenuViewBase menuView, int menuItemIndex);
	}

	void setOnMenuListener(OnItemMenuSelectedListener listener) {
		menuListener = listener;
	}

	@Override
	public int getMenuTotalHeightInPixels() {
		// Example: at density 2 the header is 36dp = 72px, plus contentHeight as it stands after
		// the last onSizeChanged.
		return getMenuHeaderHeightInPixels() + getMenuContentHeightInPixels();
	}

	public int getMenuHeaderHeightInPixels() {
		// Always uses the portrait dp; the headerHeight field set in onSizeChanged is not read
		// here.
		return CommonUtils.dipToPixels(AppConfig.getApplication(), portraitHeaderDp);
	}

	public int getMenuContentHeightInPixels() {
		// contentHeight is already in pixels: set from the adapter and resized by orientation.
		return this.contentHeight;
	}

	public void setColorMenuColor(int color) {
		if (colorMenu != null)
			colorMenu.setSelectedColor(color);
	}

	/**
	 * Expects menuItems to be filled and its first item's firstView to be an
	 * MDShapeStyleMenuSubView; any other type fails the cast.
	 */
	public void setCurrentShapeStyle(String shapeStyle) {
		((MDShapeStyleMenuSubView) menuItems.get(0).firstView).setCurrentShape(shapeStyle);
	}

	@Override
	public void onTabSelected(int index) {
		// Forwards the tab index unchanged, with this view as the menu.
		if (menuListener != null)
			menuListener.onItemMenuSelected(this, index);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// configuration is only set in onConfigurationChanged; until then the application's current
		// configuration is used.
		Configuration config = configuration != null ? configuration
				: AppConfig.getApplication().getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.headerHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), portraitHeaderDp);
			// Content height is resized only once it is nonzero, so a menu whose content height is
			// still zero keeps it. Example: portrait at density 3 gives 170dp = 510px.
			if (this.contentHeight != 0)
				this.contentHeight = LegacyUtils.dipToPixels(portraitContentDp);
		} else {
			this.headerHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), landscapeHeaderDp);
			if (this.contentHeight != 0)
				this.contentHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), landscapeContentDp);
		}
		// Items are refreshed after both heights are set, so they lay out with the new sizes.
		refreshItems();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only saved here; the heights change at the next onSizeChanged.
		configuration = newConfig;
	}

	protected MDShapeMenuTabView() {
		super(null);
	}

	/**
	 * Declares no methods; the shape sub-views hold it as their listener type.
	 */
	public interface ShapeChangeListener {}
}

/*
 * Menu of round background-color buttons that inflates the plain menu layout and takes its total
 * height from WDCommonMenuView.menuLineHeight4. When shown, it marks the button whose fill equals
 * the current book's background and clears the others. Its constructor passes a null context to
 * the base class, and ColorSelectedListener declares no methods.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewAnimator;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrendait.R;

import java.util.List;

public class WDBackgroundColorMenuView extends WDMenuView {

	protected List<MenuButtonItem> menuItems5 = null;
	public static int menuLineHeight3 = 60;
	private ColorSelectedListener colorSelectedListener;


	public static interface ColorSelectedListener {
	}

	protected WDBackgroundColorMenuView() {
		super(null);
	}

	@Override
	protected void initLayout() {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.wd_menu_view, this, true);
	}

	public void setOnColorSelectedListener(ColorSelectedListener l) {
		this.colorSelectedListener = l;
	}

	@Override
	public int getMenuTotalHeightInPixels() {
		return CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuLineHeight4);
	}

	@Override
	public void show(Activity activity, boolean scaleDown,
			MenuViewAnimator.MenuAnimationListener listener) {
		super.show(activity, scaleDown, listener);

		//Restore the selection of bg
		PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		// Each button is compared by equals against the book's background, so one whose fill
		// equals it is marked selected.
		BackgroundFill bg = currentBook.getBookBg();
		for (MenuButtonItem m : menuItems5) {
			if (m.view instanceof WDCircleButton) {
				WDCircleButton button = (WDCircleButton) m.view;
				if (button.getWDBackground() != null && button.getWDBackground().equals(bg)) {
					button.setSelected(true);
				} else
					button.setSelected(false);
			}
		}

	}
	
	/**
	 * Marks the chosen button first, then clears every other item; each item view is cast to
	 * WDCircleColorButton, so menuItems5 must hold only such views.
	 */
	private void setSelected ( WDCircleButton selectedBtn) {
		selectedBtn.setSelected(true);
		for (MenuButtonItem m : menuItems5) {
			WDCircleColorButton button = (WDCircleColorButton) m.view;
			if (button == selectedBtn) {
				continue;
			}
			button.setSelected(false);
		}
	}
}

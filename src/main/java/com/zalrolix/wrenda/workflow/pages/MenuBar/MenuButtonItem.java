package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Bitmap;
import android.view.View;

/**
 A descriptive object for holding the menu view item information*/
public class MenuButtonItem {
	
	/**
	 * Receives the item itself, so one listener can serve several buttons.
	 */
	public interface MenuButtonClickListener{
		
		public void onClick(MenuButtonItem item);
	}

	// User interaction listener that initiated the menu
	public MenuButtonClickListener clickListener = null;
	
	// Menu View this item owns
	public WDMenuView menuView = null;
	
	// Menu Button View
	public View view = null;

	// Menu Button Bitmap
	public Bitmap normalBitmap = null;
	
	// Menu Button Bitmap selected state
	public Bitmap selectedBitmap = null;

	/**
	 * Text shown with the button.
	 */
	public String label = "";
	
	/**
	 * Whether the button is shown in the menu bar.
	 */
	public boolean visible = true;
}

/*
 * Lazily created singleton that fills an Android context menu from a list of page actions. Each
 * action becomes an item in group 1 with a localized title, and its enum ordinal is used as the
 * item id. A null list adds nothing, and the remove-page item is left out unless the book has more
 * than its minimum number of pages.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.view.ContextMenu;
import android.view.View;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.mode.BookSpine.MenuAction;
import com.zalrolix.wrendait.R;

import java.util.List;

public class ContextMenuBuilder {
	
	private static ContextMenuBuilder instance;
	
	public static ContextMenuBuilder instance() {
		if (instance==null) {
			instance = new ContextMenuBuilder();
		}
		return instance;
	}
	
	private ContextMenuBuilder() {
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo, List<MenuAction> menuActions, boolean hasMoreThanMinPages)
	{
		if(menuActions==null)
		{
			return;
		}
		String itemString=null;
		for(MenuAction menuAction:menuActions)
		{
			if(MenuAction.MENU_PAGE_ADD==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_ADDPAGE);
			}
			else if(MenuAction.MENU_PAGE_REMOVE==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_REMOVEPAGE);
				if(!hasMoreThanMinPages)
				{
					// Leaves out the remove item when the book is already at its minimum page
					// count.
					continue;
				}
			}
			else if(MenuAction.MENU_PAGE_ENLARGE==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_ENLARGE);
			}
			else if(MenuAction.MENU_PAGE_SHRINK==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_SHRINK);
			}
			else if(MenuAction.MENU_PAGE_LAYOUT_CHANGE==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_CHANGELAYOUT);
			}
			else if(MenuAction.MENU_PAGE_CAPTION_ADD==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_ADDCAPTION);
			}
			else if(MenuAction.MENU_PHOTO_ADD==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_ADDPHOTO);
			}
			else if(MenuAction.MENU_PHOTO_EDIT==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_EDITPHOTO);
			}
			else if(MenuAction.MENU_REAR_LOGO_SHOW==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_SHOWLOGO);
			}
			else if(MenuAction.MENU_REAR_LOGO_HIDE==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_HIDELOGO);
			}
			else if(MenuAction.MENU_PAGE_CAPTION_EDIT==menuAction)
			{
				itemString=CountryLocale.getString(R.string.TXT_MENU_EDITCAPTION);
			}
			// The item id is the action's ordinal, so it identifies the action; every item has
			// order 0, so items appear in the order they are added.
			menu.add(1, menuAction.ordinal(), 0, itemString);
		}
	}

}

/*
 * Adds one menu item to a menu, with each overload passing down to the four-argument method. Every
 * item gets the same item id and is shown as an action when there is room.
 */
package com.zalrolix.common;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.resources.AppResources;

public class CommonMenuUtils {
	public static MenuItem CommonMenuCreation(Menu menu, boolean isShowArrow) {
		if(isShowArrow) {
			// An arrow request becomes a title resource with no icon, since -1 means no icon.
			return CommonMenuCreation(menu, AppResources.DialogTextId.navigate_next, -1);
		} else {
			return CommonMenuCreation(menu, -1, -1);
		}
	}
	
	public static MenuItem CommonMenuCreation(Menu menu, int strid, int iconid) {
		return CommonMenuCreation(menu, strid, iconid, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	public static MenuItem CommonMenuCreation(Menu menu, int strid, int iconid, int showas) {
	    MenuItem menuItem = null;
	    try {
	        // Ids above zero are used as the title resource; any other value gives an item with an
	        // empty title.
	        if(strid > 0) {
	            menuItem = menu.add(Menu.NONE, AppResources.Id.navigate_next, Menu.NONE, strid);
	            if(menuItem != null) {
	                if(iconid != -1)
	                    menuItem.setIcon(iconid);
	                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	            }
	        }
	        else {
	            menuItem = menu.add(Menu.NONE, AppResources.Id.navigate_next, Menu.NONE, "");
	            if(menuItem != null) {
	                if(iconid != -1)
	                    menuItem.setIcon(iconid);
	                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	            }
	        }
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
		// Null if adding the item threw, since the exception is only printed.
		return menuItem;
	}
	
	public static void CommonSetActionbarIcon(AppCompatActivity activity) {
		
	}
}

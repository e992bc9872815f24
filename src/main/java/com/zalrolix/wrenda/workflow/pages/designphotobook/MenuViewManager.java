/*
 * Keeps a stack of menu views paired with integer types. Pushing dismisses the current top with an
 * animation and shows the new view; popping dismisses and removes the top; clearing dismisses
 * every view and empties the list. The type of the last entry is the current menu type, and
 * pushing a type equal to the top's re-shows the top instead of stacking a duplicate.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewAnimator;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;

import java.util.ArrayList;

public class MenuViewManager {
	
	private static final String TAG=MenuViewManager.class.getSimpleName();
	private ArrayList<MenuConfig> menuConfigList;
	
	/**
	 * Pairs a menu view with a type; pushMenuView compares types to detect a repeat of the current
	 * menu.
	 */
	public static class MenuConfig {
		private WDMenuViewBase menuView;
		private int type;
		public WDMenuViewBase getMenuView() {
			return menuView;
		}
		public void setMenuView(WDMenuViewBase menuView) {
			this.menuView = menuView;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
	
	public MenuViewManager() {
		menuConfigList = new ArrayList<MenuConfig>();
	}
	
	public void pushMenuView(Activity activity,MenuConfig info) {
		pushMenuView(activity, info, null);
	}

	public void pushMenuView(Activity activity,MenuConfig info,final MenuViewAnimator.MenuAnimationListener listener) {
		if (activity==null) {
			Logger.error(TAG, "pushMenuView---->activity == null");
			return;
		}
		if (info==null) {
			Logger.error(TAG, "pushMenuView--->info==null!");
			return;
		}
		if (menuConfigList==null) {
			Logger.error(TAG, "pushMenuView--->m_list==null!");
			return;
		}
		MenuConfig temp=null;
		if (menuConfigList.size()>=1) {
			try {
				temp=menuConfigList.get(menuConfigList.size()-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (temp!=null) {
			// On a repeated type, the existing top is shown again, the passed info is discarded
			// and the list is unchanged.
			if (temp.getType()==info.getType()) {
				Logger.error(TAG, "pushMenuView--->both type are equal!");
				temp.getMenuView().show(activity, true, listener);
				return;
			}
			// The previous top is only dismissed; it stays in the list beneath the new entry.
			temp.getMenuView().dissMiss(true, listener);
		}
		info.getMenuView().show(activity, true, listener);
		menuConfigList.add(info);
	}
	
	public void popMenuView(Activity activity) {
		if (menuConfigList == null || menuConfigList.size() <= 0) {
			Logger.error(TAG, "popMenuView--->m_list==null!");
			return;
		}
		try {
			if (menuConfigList.size()>=1) {
				MenuConfig temp=null;
				try {
					temp = menuConfigList.get(menuConfigList.size()-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (temp!=null) {
					temp.getMenuView().dissMiss(true);
				}
			}
			// The top entry is removed even if reading it failed; any exception is printed, not
			// thrown.
			menuConfigList.remove(menuConfigList.size()-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void clearAllMenuView() {
		if (menuConfigList==null) {
			Logger.error(TAG, "clearAllMenuView--->m_list==null!");
			return;
		}
		for (MenuConfig temp : menuConfigList) {
			temp.getMenuView().dissMiss(true);
		}
		menuConfigList.clear();
	}
	
	/**
	 * Returns the live list, so changes made by the caller change the stack itself.
	 */
	public ArrayList<MenuConfig> getMenuViewList() {
		return menuConfigList;
	}
	
	public int getCurMenuType() {
		if (menuConfigList==null || menuConfigList.size() <= 0) {
			Logger.error(TAG, "getCurMenuType--->m_list==null!");
			// -1 means no menu is on the stack; 0 is returned if the top entry could not be read.
			return -1;
		}
		int type=0;
		MenuConfig temp=null;
		try {
			temp=menuConfigList.get(menuConfigList.size()-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (temp!=null) {
			type=temp.getType();
		}
		return type;
	}
	
	public MenuConfig getCurMenuInfo() {
		if (menuConfigList == null || menuConfigList.size() <= 0) {
			Logger.error(TAG, "getCurMenuInfo--->m_list==null!");
			return null;
		}
		MenuConfig temp = null;
		try {
			temp = menuConfigList.get(menuConfigList.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}

}

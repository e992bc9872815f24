/*
 * Mutable data holder for one menu bar entry: normal and highlight icons, title, enabled flag,
 * owning menu view, item view and a click callback that receives the item.
 */
package com.zalrolix.fplib.workflow.MenuBar;

import android.graphics.Bitmap;
import android.view.View;

public class MenuBarItem {
    public interface ItemClickListener{
        public void onClick(MenuBarItem item);
    }
    public ItemClickListener clickListener = null;
    public WDMenuView parentMenuView = null;
    public View itemView = null;
    public Bitmap normalIcon = null;
    public Bitmap highlightIcon = null;
    public String title = "";
    public boolean enabled = true;
}

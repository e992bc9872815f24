package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Bitmap;
import android.view.View;

/*
 A descriptive object for holding the menu item views.
 Each product menu item views consist of: a top view, a bottom view and a menu avatar.
 */
public class MenuItemViews {

    // top view
    public View topView = null;

    // bottom view
    public View bottomView = null;

    /**
     * Menu avatar image.
     */
    public Bitmap bitmap = null;

    public String label = "";
    }

/*
 * Plain data holder for one background option of a layout. Layout2's parser fills it field by
 * field from one background_list entry. Most fields are marked deprecated, but that parser still
 * fills them.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import java.util.ArrayList;

/**
 * 背景
 */
public class Background {
    // 为true则该背景为默认背景
    @Deprecated
    public boolean isDefault;

    /**
     * Both start as empty strings rather than null, and Layout2 overwrites them with optString
     * values.
     */
    public String name = "";
    public String color = "";


    /**
     * 背景id
     */
    @Deprecated
    public String backgroundId;

    /**
     * 标题
     */
    @Deprecated
    public String title;
    @Deprecated
    public int sort;

    @Deprecated
    public String foreground;

    @Deprecated
    public String background;

    /**
     * 默认文字颜色
     */
    @Deprecated
    public String defaultTextColor;

    /**
     * 文字颜色列表
     */
    @Deprecated
    public ArrayList<String> textColors;
}

/*
 * Declares the actions an upsell view reports back: declining, moving on to the cart, a cancel
 * dialog, a rotate size and two size jumps.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

public interface UpsellViewCallback {

	/**
	 * no,thank
	 */
	void refuseUpsell();

	/**
	 * add to cart
	 */
	void GotoNext();

	/**
	 * 展示Cancel弹框（适用于mc）
	 */
	void showCancelDlg();

	void setRotateSize(SizeF sizeF);
	/**
	 * 跳转到尺寸
	 */
	void jumpToMcRibDeluxeSize();

	/**
	 * 跳转到厚度
	 */
	void jumpToMcRibDeluxeDepth();
}

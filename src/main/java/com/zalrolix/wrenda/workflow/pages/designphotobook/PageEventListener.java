/*
 * Callbacks a page view sends to its host for swipes, page changes, clicks, double clicks, long
 * presses, deleted slot images, caption and sentiment clicks, photo-book changes and the dirty
 * flag. Most pass the WDPageView involved; the caption and sentiment clicks return a boolean.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.view.View;

import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.view.WDPageView;

public interface PageEventListener {
	void onPageLeftSwipe(WDPageView pageView);
	void onPageRightSwipe(WDPageView pageView);
	void onPageChanged(WDPageView pageView);
	void onPageClicked(WDPageView pageView, View view, boolean isSnapMode, boolean isSnappingPhotoSlot);
	void onPageDoubleClicked(WDPageView pageView, View view);
	boolean onCaptionClicked(WDPageView pageView, View view, PhotoSlotBase captionSlot);
	void onPhotoSlotImageDeleted(WDPageView pageView, View view);
	void onPageLongPressed(WDPageView pageView, View view);
	void onPhotoBookChanged(int total);
	void setDirty(boolean dirty);
	boolean onSentimentClicked(WDPageView pageView, View view, PhotoElement sentimentElement);
}

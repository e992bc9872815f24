/*
 * Lazily created singleton that builds page views and page names for the current photo book held
 * by PhotoBookManager. The getViewByIndex overloads look up the page through validatePage, or take
 * it directly, and delegate to WDPage.getPageView. They return null when there is no book, no page
 * or no context. The count, move and naming helpers read the current book on each call. Index 0 is
 * the front, the last index the back, and indexes 1 and second to last are inside pages.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.Context;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrendait.R;

public class PageViewFactory {
	
	private static PageViewFactory instance;
	private static final String TAG=PageViewFactory.class.getSimpleName();
	
	public static PageViewFactory instance() {
		if (instance==null) {
			instance = new PageViewFactory();
		}
		return instance;
	}
		
	private PageViewFactory()
	{
		
	}
	
	public View getViewByIndex(Context context, int index, int With, int height, WDPageView.ImageLoadingListener imageLoadingCallback, WDPageView.DisplayOptions displayOptions) {
		WDPage page = validatePage(index);
		
		if (page != null && context != null) {
			return page.getPageView(context, With, height, imageLoadingCallback, displayOptions);
		}
		else {
			Logger.error(TAG, "getViewByIndex--->page==null!");
		}
		
		return null;
	}

	/**
	 * This overload takes the page directly and passes index and height in the positions the other
	 * overloads use for With and height.
	 */
	public View getViewByIndex(Context context, WDPage page, int index, int height, WDPageView.ImageLoadingListener imageLoadingCallback, WDPageView.DisplayOptions displayOptions) {
		if (page != null && context != null) {
			return page.getPageView(context, index, height, imageLoadingCallback, displayOptions);
		}
		Logger.error(TAG, "getViewByIndex--->page==null!");
		return null;
	}

	@Deprecated
	public View getViewByIndex(Context context, int index, int With, int height, boolean checkCurrentIndex)
	{
		WDPage page = validatePage(index);
		if (page!=null && context!=null) {
			return page.getPageView(context, With, height, null, checkCurrentIndex);
		}
		else {
			Logger.error(TAG, "getViewByIndex--->page==null!");
		}
		return null;
	}
	
	@Deprecated
	public View getViewByIndex(Context context,int index,int With,int height,WDPageView.ImageLoadingListener imageLoadingCallback,boolean checkCurrentIndex)
	{
		WDPage page=validatePage(index);
		if (page!=null && context!=null) {
			return page.getPageView(context, With, height,imageLoadingCallback, checkCurrentIndex);
		}
		else {
			Logger.error(TAG, "getViewByIndex--->page==null!");
		}
		return null;
	}
	
	@Deprecated
	public View getViewByIndex(Context context, int index, int With, int height, boolean checkCurrentIndex, boolean isCanZoom) {
		WDPage page = validatePage(index);
		
		if (page != null && context != null) {
			return page.getPageView(context, With, height, null, checkCurrentIndex, isCanZoom);
		}
		else {
			Logger.error(TAG, "getViewByIndex--->page==null!");
		}
		
		return null;
	}

	@Deprecated
	public View getViewByIndex(Context context,int index,int With,int height,WDPageView.ImageLoadingListener imageLoadingCallback,boolean checkCurrentIndex,boolean isCanZoom, boolean loadInMainThread)
	{
		WDPage page=validatePage(index);
		if (page!=null && context!=null) {
			// Always passes true for the argument before loadInMainThread.
			return page.getPageView(context, With, height,imageLoadingCallback, checkCurrentIndex,isCanZoom, true, loadInMainThread);
		}
		else {
			Logger.error(TAG, "getViewByIndex--->page==null!");
		}
		return null;
	}
	
	
	////////////////////////////////////////////////////////////////////
	
	public int getPageCount()
	{
        // Counts UI pages without blank pages, and returns 0 when no book is loaded; the naming
        // methods below use this count.
        return (PhotoBookManager.getInstance().getCurrentPhotoBook()!=null)?PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUIPageCount():0;
	}
	
	public int getPageCountWithBlankPage() {
		return (PhotoBookManager.getInstance().getCurrentPhotoBook()!=null)?PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUIPageCountWithBlankPage():0;
	}
	
	public void movePage(int oldIndex,int newIndex)
	{
        // Requires a current photo book to be set.
        PhotoBookManager.getInstance().getCurrentPhotoBook().movePage(oldIndex,newIndex);
	}

	public String getPageNameByIndex(int index)
	{
		// Order matters: the last index is tested before 0. With 10 pages, 9 is the back, 0 the
		// front, 1 and 8 inside, and 5 is formatted with 4. In a one-page book, index 0 is named
		// back.
		return
				index == (instance.getPageCount() - 1) ? CountryLocale.getString(R.string.TXT_PAGE_BACK) :
				index == 0 ? CountryLocale.getString(R.string.TXT_PAGE_FRONT) :
				index == 1 ? CountryLocale.getString(R.string.TXT_PAGE_INSIDE) :
				index == (instance.getPageCount() - 2) ? CountryLocale.getString(R.string.TXT_PAGE_INSIDE) :
				String.format(CountryLocale.getString(R.string.TXT_TITLE_EDITPAGE), index-1);
	}
	
	public String getEditPageTitleByIndex(int index)
	{
		// Index 0 is tested first here, so in a one-page book it gets the edit-cover title rather
		// than the back-cover one.
		return
				index == 0 ? CountryLocale.getString(R.string.TXT_TITLE_EDITCOVER) :
				index == (instance.getPageCount() - 1) ? CountryLocale.getString(R.string.TXT_TITLE_EDITBACKCOVER) :
				getPageNameByIndex(index);
	}
	
	//////////////////////////////////////////////////////////////////
	
	public WDPage validatePage(int index)
	{
		PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
		// Logs and returns null when no book is loaded, which makes every index-based
		// getViewByIndex overload return null too.
		if (photoBook==null) {
			Logger.error(TAG, "validatePage--->photoBook==null!");
			return null;
		}
		return photoBook.getPage(index);
	}
}

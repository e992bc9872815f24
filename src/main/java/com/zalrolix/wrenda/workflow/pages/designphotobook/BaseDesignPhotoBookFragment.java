/*
 * Shared base for the photo-book design screens: the lifecycle callbacks capture the host
 * activity, action bar and display metrics, and the left menu bar and color menu get default
 * handlers that subclasses override. It also provides helpers that open the edit page or photo
 * picker, show the enlarge/shrink and back-cover logo dialogs, and apply social metadata results.
 * The activity and designActivity fields are set in onAttach and cleared in onDetach, and most
 * helpers that use them check for null and then do nothing or return a default. Enlarge/shrink
 * changes are reported through a PageUpdateListener that marks the page changed in the undo
 * manager and sends a local broadcast.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuButtonItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrendait.R;

import java.lang.reflect.Field;

public abstract class BaseDesignPhotoBookFragment  extends BaseFragment implements PhotoBook.PageLayoutDeletedListener, WDBackgroundColorMenuView.ColorSelectedListener	{

	protected Album album;
	protected Source source;
	protected Activity activity;
	
    protected boolean refreshPending = false;
	protected ActionBar actionBar;
	protected WDDesignPhotoBookActivity designActivity;
	
	
	protected WDCommonMenuView commonMenuView = null;
	protected DisplayMetrics displayMetrics;
	private static final String TAG=BaseDesignPhotoBookFragment.class.getSimpleName();
	/**
	 * Set true in onPause and false in onResume, so subclasses can tell whether the fragment is
	 * currently in the background.
	 */
	protected boolean paused = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be an AppCompatActivity, otherwise it throws
		// ClassCastException.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		
		//Get display metrics
		displayMetrics=new DisplayMetrics();
		// Metrics come from the application instance's WindowManager and are filled only here, so
		// nothing in this class updates them later, for example on rotation.
		WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The options menu is rebuilt on every resume before the paused flag is cleared.
		invalidateOptionMenu();
		paused=false;
	}

	@Override
	public void onPause() {
		super.onPause();
		paused=true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// designActivity stays null for any other host, such as WDArrangePageActivity, which makes
		// jumpToEditPage and closeDrawer do nothing.
		if(getActivity() instanceof WDDesignPhotoBookActivity) {
			designActivity = (WDDesignPhotoBookActivity) getActivity();
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach, invalidateOptionMenu and isLandscape log an error and return early instead
		// of using a stale activity.
		activity = null;
		designActivity=null;
	}
	
	protected void invalidateOptionMenu() {
		if (activity == null) {
			Logger.error(TAG, "invalidateOptionMenu: m_context == null");
			return;
		}
		this.activity.invalidateOptionsMenu();
	}
	

	public void hideSoftKeyboard(View  v){
		CommonUtils.hideSoftKeyboard(getContext(), v);
	}
	
	public boolean isLandscape() {
		if (this.activity==null) {
			Logger.error(TAG, "isLandscape: m_context == null");
			return false;
		}
		WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Orientation is inferred only from raw display width against height, so a square display
		// counts as portrait.
		boolean isLandscape = display.getWidth() > display.getHeight();
		return isLandscape;
	}
	
	////////////////////////////////////////////////////////////
	///////////////////////left menu bar delegate////////////////
	//////////////////////////////////////////////////////////////
	public void onClickArrangePage() {
		// The base menu-bar callbacks either only close the drawer, as here, or are empty;
		// subclasses override them and can call super to keep the drawer-closing step.
		closeDrawer();
	}
	public void onClickChangeShape() {
		
	}
	
	public void onClickLayout() {
		
	}
	
	public void onClickBackground() {
		closeDrawer();
	}
	
	public void onClickCrop() {
		
	}
	
	public void onClickEnlargeShrink() {
		
	}
	
	public void onClickFont() {
		
	}
	
	public void onClickLogo() {
	}
	
	public void onClickBackground_Cover(){
		
	}
	public void onClickDelete() {
	}
	
	public void onClickAddPage() {
		closeDrawer();
	}
	
	public void onClickDeletePage() {
		closeDrawer();
	}
	
	public void onClickMetadata(){
		closeDrawer();
	}
	
	public void onClickProfile() {
	
	}
	
	public void onClickDedication(MenuButtonItem menuButtonItem) {

	}
	
	
	public void setCommonMenuView(WDCommonMenuView commonMenuView) {
		this.commonMenuView = commonMenuView;
	}

	public void doUIRefresh() {

    }

	////////////////////////////////////////////////////////////
	///////////////////////color menu delegate////////////////
	//////////////////////////////////////////////////////////////
	
	protected BackgroundFill selectedBgColor = null;
	/**
	 * The background fill chosen in the color menu; it stays null until setSelectedBgColor is
	 * called.
	 */
	public BackgroundFill getSelectedBgColor() {
		return selectedBgColor;
	}
	
	public void setSelectedBgColor(BackgroundFill selectedBgColor) {
		this.selectedBgColor = selectedBgColor;
	}
	
	///////////////////////////////////////////////////////
	///////////////////////helpers///////////////////
	///////////////////////////////////////////////////////
	protected void jumpToEditPage(WDPageView modifiedView) {
		// Shorthand that opens the edit page without marking the page as changed.
		jumpToEditPage(modifiedView, false);
	}
	
	protected void jumpToEditPage(WDPageView modifiedView, boolean pageChanged) {
		// Only the design activity can show the edit page fragment; under any other host this call
		// does nothing.
		if(designActivity != null) {
			WDEditPageFragment.EditPageState editPageState = new WDEditPageFragment.EditPageState();
			editPageState.index = modifiedView.getPageIndex();
			// Bounds are left null, so only the page index and the changed flag are passed to the
			// edit page.
			editPageState.bounds = null;
			editPageState.changed = pageChanged;
			
			designActivity.showEditPageFragment(editPageState);
		}
	}
	
	protected void pickPhotosForCover(WDPage wdPage) {
		// If designPhotoBook Activity launches, show dialog
		if (this.designActivity != null) {
			// The picker is routed to whichever host is present, checking the design activity
			// first; under any other host nothing is shown.
			this.designActivity.doPopupSelectPhotoPicker(wdPage);
		} else if (this.getActivity() != null && this.getActivity() instanceof WDArrangePageActivity) {
			WDArrangePageActivity arrangePageActivity = (WDArrangePageActivity) this.getActivity();
			arrangePageActivity.doPopupSelectPhotoPicker(wdPage);
		}

	}

	public void setSelectedAlbum(Album album, Source s) {
		// A null argument keeps the previously stored value, so album and source can be updated
		// independently.
		if(album != null) {
			this.album = album;
		}
		
		if(s != null) {
			this.source = s;
		}
	}
	
	
	protected int getStatusBarHeight() {  
		int result = 0;  
		try {
			// Use reflection to read the status bar height resource.
			Class<?> c = Class.forName("com.android.internal.R$dimen");  
			Object obj = c.newInstance();  
			Field field = c.getField("status_bar_height");  
			// The field's value is the resource id, read through its string form and then resolved
			// to pixels below; if any step throws, the method returns 0.
			int x = Integer.parseInt(field.get(obj).toString());
			result = getContext().getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {  
			e1.printStackTrace();
		}
		
		return result;  
	} 
	
	private void closeDrawer() {
		if(designActivity != null) {
			designActivity.closeDrawer();
		}
	}
	
	public interface PageUpdateListener {
		void onUpdate(WDPageView updatedPageView);
	};
	
	protected PageUpdateListener pageUpdateListener = new PageUpdateListener(){
		// The page is marked changed in the undo manager before the "dialog_enlarge_shrink"
		// broadcast carrying "page_index" is sent.
		public void onUpdate(WDPageView updatedPageView) {
			Intent intent = new Intent();
			intent.setAction("dialog_enlarge_shrink");
			intent.putExtra("page_index", updatedPageView.getPageIndex());
			PhotoBookUndoManager.INSTANCE.bookHasChanged(updatedPageView.getPageIndex());
			LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
		}
	};
	
	/**
	 * Static, so once the user picks the this-page button in any instance, every later
	 * enlarge/shrink skips the dialog for the life of the process; the all-pages button leaves it
	 * enabled.
	 */
	private static boolean showEnlargeShrinkPrompt = true;
	
	/**
	 * Mask pages are ignored. Page types other than Page are toggled directly, with no dialog and
	 * no undo mark. A Page shows the dialog while the prompt is enabled; otherwise it is toggled
	 * and marked changed.
	 */
	protected void doEnlargeShrink(final WDPageView targetPageView, final PageUpdateListener pageUpdateListener) {
		//Do not apply enlarge/shrink for mask pages
		if(targetPageView.getWDPage() != null && targetPageView.getWDPage().isMaskMode()) {
			return;
		}
		
		//Set dialog.
		if(targetPageView.getPageType() == WDPage.PageType.Page) {
			if (showEnlargeShrinkPrompt) {
				try {
					final WDPage wdPage = targetPageView.getWDPage();
					final int index = targetPageView.getPageIndex();

					// A full-bleed page gets the shrink wording, any other page the enlarge
					// wording.
					String dialogTitle = CountryLocale.getString(wdPage.isFullBleedLayout() ? R.string.DLG_TITLE_SHRINK
							: R.string.DLG_TITLE_ENLARGE);

					String dialogMessage = CountryLocale.getString(wdPage.isFullBleedLayout() ? R.string.DLG_TXT_SHRINK
							: R.string.DLG_TXT_ENLARGE);

					new AlertDialog.Builder(getActivity())
							.setTitle(dialogTitle)
							.setMessage(dialogMessage)
							.setNegativeButton(R.string.DLG_BTN_ENLARGEORSHRINK_THISPAGE,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											showEnlargeShrinkPrompt = false; //Ignore prompt in the future
											// Switches only this page to the opposite of its
											// current full-bleed state.
											wdPage.switchBetweenEnlargeShrink(!(wdPage.isFullBleedLayout()));
											if (pageUpdateListener != null) {
												pageUpdateListener.onUpdate(targetPageView);
											}
										}
									}
							)
							.setPositiveButton(R.string.DLG_BTN_ENLARGEORSHRINK_ALLPAGES,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
											if (book != null) {
												// The whole book receives the negation of this
												// page's full-bleed state, so the tapped page
												// decides the direction for every page; nothing
												// happens if there is no current book.
												book.switchBetweenEnlargeShrink(!(wdPage.isFullBleedLayout()));
												if (pageUpdateListener != null) {
													pageUpdateListener.onUpdate(targetPageView);
												}
											}
										}
									}
									)
							.setNeutralButton(R.string.TXT_CANCEL,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//Nothing to do
										}
									}
							)
							.create()
							.show();
				} catch (Exception e) {
					// Any exception while building or showing the dialog is printed, and the page
					// is left unchanged.
					e.printStackTrace();
				}
			} else {
				// With the prompt off, the view toggles itself and the page is marked changed, but
				// no broadcast is sent.
				targetPageView.doEnlargeShrink();
				PhotoBookUndoManager.INSTANCE.bookHasChanged(targetPageView.getPageIndex());
			}
		} else {
			targetPageView.doEnlargeShrink();
		}
	}
	
	public void doUpdateAfterEnlargeShrink(WDPageView updatedPageView, int oldIndex) {
		
	}
	
	//Asks whether to show or hide the back cover logo
	protected void AlertBackCoverLogo(final boolean showLogo) {
		// Returns silently when the fragment has no context, so no dialog appears.
		if(getContext() ==null) {return;}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		String message = getContext().getResources().getString(R.string.DLG_TXT_HIDELOGO_BACKCOVER);
		int buttonCaption = R.string.TXT_HIDE;
		
		// showLogo selects both the message and the confirm button caption; the default pair is
		// for hiding.
		if(showLogo) {
			message = getContext().getResources().getString(R.string.DLG_TXT_SHOWLOGO_BACKCOVER);
			buttonCaption = R.string.TXT_SHOW;
		}
		
		builder.setMessage(message)
			.setPositiveButton(buttonCaption, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming delegates to doShowBackCoverLogo, which is empty here and meant
					// to be overridden.
					doShowBackCoverLogo(showLogo);
				}
			})
			.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.show();
	}
	
	protected void doShowBackCoverLogo(boolean showLogo) {
		
	}
	
	///////////////////////////////////////////////////////
	///////////////////////metadata///////////////////
	///////////////////////////////////////////////////////
	
	protected boolean isSocialBook() {
		// Requires a current photo book to be set.
		return PhotoBookManager.getInstance().getCurrentPhotoBook().isSocialBook();
	}
	/**
	 * Compares four boolean extras with the book's social metadata flags, treating a missing extra
	 * as true, and updates each flag that differs. For example, a book with caption off and an
	 * intent with no caption extra gets caption turned on. Returns true only when something
	 * changed; null data, null extras or no current book return false.
	 */
	protected boolean doREQUEST_CODE_METADATA(Intent data, int resultCode) {
		boolean needsRefresh = false;
		if(data != null && data.getExtras() != null) {
			PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

			if(photoBook != null) {
				boolean likes = data.getBooleanExtra("metadata_likes", true);
				if(likes != photoBook.isSocialMetaLikes()) {
					photoBook.setSocialMetaLikes(likes);
					needsRefresh = true;
				}
				boolean caption = data.getBooleanExtra("metadata_caption", true);
				if(caption != photoBook.isSocialMetaCaption()) {
					photoBook.setSocialMetaCaption(caption);
					needsRefresh = true;
				}
				boolean location = data.getBooleanExtra("metadata_location", true);
				if(location != photoBook.isSocialMetaLocation()) {
					photoBook.setSocialMetaLocation(location);
					needsRefresh = true;
				}
				boolean date = data.getBooleanExtra("metadata_date", true);
				if(date != photoBook.isSocialMetaDate()) {
					photoBook.setSocialMetaDate(date);
					needsRefresh = true;
				}
				
				// All pages are refreshed once, after all four flags are applied, rather than once
				// per changed flag.
				if(needsRefresh) {
					photoBook.refreshAllPagesOfSocialBook();
					return true;
				}
			}
		}
		
		return false;
	}
}

/*
 * Shows one photo source's grid inside a parent SelectPhotoMainFragment and keeps each grid cell's
 * selection border and checkbox icon in step with the parent's selection state. setSelected and
 * setUnselected look up this source's adapter in parentActivity.mixRecycleAdapters, find the cell
 * through mLayoutManager, and ask the parent for the new status. They then paint the result with
 * setImageSelectStatus. Tapping a folder-like item from Dropbox, GoogleDrive or OneDrive goes
 * through checkAlbum, which swaps currentAlbum and rebuilds the grid instead. parentActivity,
 * source and mLayoutManager must be set before any selection call, and the lifecycle methods undo
 * registrations and free the banner bitmaps.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SelectPhotoFragment extends FBYBaseFragment  implements  ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {
	protected final static String TAG = SelectPhotoFragment.class.getSimpleName();
	/**
	 * Key into parentActivity.mixRecycleAdapters and parentActivity.providers; DropboxListAll is
	 * looked up under the Dropbox provider.
	 */
	protected Source source;
	protected WebView web;
	/**
	 * Handed to the parent only when the camera request returns RESULT_OK.
	 */
	protected String mCameraResultPath = "";
	protected boolean released = false;
	protected CusGridLayoutManager mLayoutManager;
	protected LocalContentObserver contentObserver;
	protected GridLayoutCustomRecyclerView mRecyclerView;

	/**
	 * Typed as a SelectPhotoMainFragment; its getActivity() supplies the host activity for
	 * resolvers, broadcasts and menus.
	 */
	public SelectPhotoMainFragment parentActivity;
	protected Source mLatestSource;
	/**
	 * Album whose items the grid shows; while it is null, setSelected and setUnselected do
	 * nothing.
	 */
	protected Album currentAlbum;
	protected Album mLatestAlbum;

	// customize banner
	protected Bitmap m_bmp_banner_landscape;
	/**
	 * Both banner bitmaps are recycled and nulled in onDestroy, so they must not be used after
	 * that.
	 */
	protected Bitmap m_bmp_banner_portrait;

	protected ViewGroup vgPermissionPrompt;

	/**
	 * Removed from mRecyclerView's tree observer in onDestroyView.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener;



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Prompt sizes change with rotation, so its text margin is computed again after each
		// configuration change.
		setPermissionLocation();
	}

	/**
	 * Maps a status to the checkbox icon: PAGE_SELECTED blue, OTHER_PAGE_SELECTED grey,
	 * NONE_SELECTED white circle, NO_CHANGES leaves the icon as it is.
	 */
	protected void setImageSelectStatus(ImageView mSelectImg, BORDER_IMAGE_STATUS status){
		if(mSelectImg == null){
			return;
		}
		if (BORDER_IMAGE_STATUS.PAGE_SELECTED == status) {
			mSelectImg.setImageResource(ResourceIds.Drawable2.ic_checkbox_marked_blue);
			mSelectImg.setVisibility(View.VISIBLE);
		} else if (BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED == status) {
			mSelectImg.setImageResource(ResourceIds.Drawable2.ic_checkbox_marked_grey);
			mSelectImg.setVisibility(View.VISIBLE);
		} else if (BORDER_IMAGE_STATUS.NONE_SELECTED == status) {
			mSelectImg.setImageResource(ResourceIds.Drawable2.ic_checkbox_circle_white);
			mSelectImg.setVisibility(View.VISIBLE);
		}  else if(BORDER_IMAGE_STATUS.NO_CHANGES == status) {

		} else {
			// Any other status hides the icon but keeps its layout space, because INVISIBLE is
			// used rather than GONE.
			mSelectImg.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clears the selection look of a cell only if it is on screen; an off-screen position returns
	 * without touching any state.
	 */
	protected void setUnselected(final int position) {
		Photo photo = null;
		if (currentAlbum== null)
			return;

		MixRecycleAdapter mRecycleAdapter = parentActivity.mixRecycleAdapters.get(source);
		photo = mRecycleAdapter.getItem(position);
		if (photo == null) {
			Logger.e(TAG, "photo = null");
			return;
		}
		View childView = mLayoutManager.findViewByPosition(position);
		if (childView == null)
			return;

		BorderImageView bIV = childView != null ? (BorderImageView) childView.findViewById(ResourceIds.IdRes.photoThumb): null;
		if(bIV != null) {
			// Re-enables a cell that was blocked from selection before clearing it.
			if(!bIV.canSelected()) {
				bIV.setCanSelected(true);
			}
			if (bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.NONE_SELECTED) {
				return;
			}
			// Album items are opened instead of being deselected.
			if (checkAlbum(photo, position)) {
				return;
			}
			if (bIV != null) {
				bIV.setSelection(BORDER_IMAGE_STATUS.NONE_SELECTED, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
				ImageView mSelectImg = (ImageView) ((ViewGroup) bIV.getParent()).findViewById(ResourceIds.IdRes.select_status);
				setImageSelectStatus(mSelectImg,BORDER_IMAGE_STATUS.NONE_SELECTED);
			}
		}
	}

	/**
	 * Sets a cell to selected or unselected. An on-screen cell is updated directly, while an
	 * off-screen one goes through the item callbacks and an adapter rebind.
	 */
	protected void setSelected(int position, boolean selected){
		Logger.d(TAG, "position:" + position + "is selected:" + selected);
		Photo photo = null;
		if (currentAlbum== null)
			return;
		MixRecycleAdapter mRecycleAdapter = parentActivity.mixRecycleAdapters.get(source);
		photo = mRecycleAdapter.getItem(position);
		if (photo == null) {
			Logger.e(TAG, "photo = null");
			return;
		}
		if(photo.isDateTile)
			return;
		// don't change select status for already selected photo if try to change to select.
		if (((parentActivity.isSelectedPhoto(photo) == BORDER_IMAGE_STATUS.PAGE_SELECTED) == selected))
			return;
		// findViewByPosition gives null for positions not laid out. Those are updated through
		// OnSelectPhotoItem or OnClearSelectionPhotoItem, and the adapter rebinds the cell later.
		final View childView = mLayoutManager.findViewByPosition(position);
		if (childView == null) {

			Logger.d(TAG, "setSelected position:" + position + "is null\ufffd\ufffd");
			if (selected) {
				OnSelectPhotoItem(position, parentActivity.getActivity(), currentAlbum);
			} else {
				OnClearSelectionPhotoItem(position);
			}
			// The rebind is posted with runOnUiThread so the adapter is notified on the main
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(position);
				}
			});


			return;
		}

		BorderImageView bIV = childView != null ? (BorderImageView) childView.findViewById(ResourceIds.IdRes.photoThumb): null;
		if(bIV != null) {
			if(!bIV.canSelected()) {
				bIV.setCanSelected(true);
			}
			// Selecting a cell already marked on this or another page, or unselecting a
			// NONE_SELECTED cell, is a no-op.
			if ((bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.PAGE_SELECTED || bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) && selected) {
				return;
			}
			if (bIV.getSelectedStatus() == BORDER_IMAGE_STATUS.NONE_SELECTED && !selected) {
				return;
			}

			if (!checkAlbum(photo, position)) {
				BORDER_IMAGE_STATUS s = BORDER_IMAGE_STATUS.NONE_SELECTED;
				// load if not loaded
				boolean isLocal = (Scheme.ofUri(photo.lowResPath) == Scheme.FILE);
				ImageLoader.getInstance().loadImage(photo.lowResPath, LibManager.getInstance().getThumbnailDisplayOptions(isLocal), null);
				// The parent decides the resulting status, which can differ from the requested
				// one; the cell is painted with what it returns.
				s = parentActivity.onPhotoIsClicked(currentAlbum.name, photo, currentAlbum, bIV);


				if (bIV != null) {
					bIV.setSelection(s, true, parentActivity.mixRecycleAdapters.get(source).mImageWidth);
					ImageView mSelectImg = (ImageView) ((ViewGroup) bIV.getParent()).findViewById(ResourceIds.IdRes.select_status);
					setImageSelectStatus(mSelectImg,s);
				}
				// Records the touched position with the source's provider and the parent so the
				// grid can return there later.
				parentActivity.providers.get((source == Source.DropboxListAll ? Source.Dropbox : source)).setOperatedPosition(currentAlbum,source,position);
				currentAlbum.latestPosition = position;
				parentActivity.setLatestPosition(currentAlbum);
			}
			// This refresh of the select-all state, bottom bar, title and menu also runs when
			// checkAlbum opened an album.
			parentActivity.setenableSelectAll(true);
			setBottomBar();
			parentActivity.updateTitleText();
			// Below API 11 the support variant of menu invalidation is used.
			if (Build.VERSION.SDK_INT < 11) {
				parentActivity.getActivity().supportInvalidateOptionsMenu();
			} else {
				parentActivity.getActivity().invalidateOptionsMenu();
			}
		}

		// A laid-out cell without a photoThumb view still records the position and may open an
		// album.
		if (bIV == null) {
			currentAlbum.latestPosition = position;
			parentActivity.providers.get((source == Source.DropboxListAll ? Source.Dropbox : source)).setOperatedPosition(currentAlbum,source,position);
			checkAlbum(photo, position);
		}
		// Runs for every laid-out cell so the date header of the photo's group reflects the
		// change.
		parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);
	}

	/**
	 * Positions the permission prompt text once the prompt fills the screen width. The listener
	 * stays registered and re-checks on every layout pass until then, and removes itself after it
	 * succeeds.
	 */
	protected void setPermissionLocation(){
		if(vgPermissionPrompt == null) {
			Logger.e(TAG, "onGlobalLayout: vgPermissionPrompt = null");
			return;
		}
		vgPermissionPrompt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if(vgPermissionPrompt == null) {
					Logger.e(TAG, "onGlobalLayout: vgPermissionPrompt = null");
					return;
				}
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				if (vgPermissionPrompt.getWidth() == metrics.widthPixels) {
					// Before API 16 only the older removal method exists.
					if (Build.VERSION.SDK_INT < 16) {
						vgPermissionPrompt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					TextView tv_photo_access_disable = (TextView) vgPermissionPrompt.findViewById(ResourceIds.IdRes.tv_photo_access_disable);
					Button tv_btn_settings = (Button) vgPermissionPrompt.findViewById(ResourceIds.IdRes.btn_settings);
					TextView tv_photo_access_des = (TextView) vgPermissionPrompt.findViewById(ResourceIds.IdRes.tv_photo_access_des);

					// place the prompt text a little above the vertical center of the free space
					LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)tv_photo_access_disable.getLayoutParams();
					// Margin is 0.3 of the height left after the three views and 35 dp. For
					// example, a 1000 px prompt with views of 100, 60 and 40 px and 35 dp equal to
					// 70 px leaves 730, giving a topMargin of 219.
					layoutparams.topMargin = (int)(0.5f * (vgPermissionPrompt.getHeight() - tv_photo_access_des.getHeight() - tv_photo_access_disable.getHeight() - tv_btn_settings.getHeight() - CommonUtils.dipToPixels(getContext(), 35.0f)) * 0.6f);
					tv_photo_access_disable.setLayoutParams(layoutparams);

				}
			}
		});
	}

	/**
	 * Get the current album
	 */
	@Override
	public Album getCurrentAlbum() {
		return currentAlbum;
	}

	/**
	 * Parses a query-style string into a Bundle. For example, "a=1&b" gives a="1" and b="". A
	 * parameter with more than one "=" is skipped, a later duplicate key overwrites an earlier
	 * one, and a decoding exception only prints its stack trace.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				try {
					if (v.length == 2)
						params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
					else if (v.length == 1)
						params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return params;
	}

	/**
	 * Always remembers the given source and album. It replaces currentAlbum only for the listed
	 * sources, so other sources keep their current album.
	 */
	@Override
	public void setPreviousSourceLocation(Source lSrc, Album lAlbum){
		 mLatestSource = lSrc;
		 mLatestAlbum = lAlbum;
		if(source == Source.Dropbox
				|| source == Source.FreePrints
				|| source == Source.Picasa
				|| source == Source.RecentPhotos
				|| source == Source.GoogleDrive
				|| source == Source.OneDrive)
			currentAlbum = mLatestAlbum;
	}

	/**
	 * Returns true after entering a folder item, with currentAlbum replaced and the grid rebuilt
	 * via setupGridSource(false). This happens only for Dropbox, GoogleDrive and OneDrive items
	 * whose adapter entry at the position is an album.
	 */
	protected boolean checkAlbum(Photo photo, int position ){
		if (photo.from==Source.Dropbox && parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()){
			currentAlbum = (  (Album)parentActivity.mixRecycleAdapters.get(source).getItem(position));
			setupGridSource(false);
			return true;
		}else if (photo.from==Source.GoogleDrive && parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()){
			currentAlbum = ((Album)parentActivity.mixRecycleAdapters.get(source).getItem(position));
			setupGridSource(false);
			return true;
		}else if (photo.from==Source.OneDrive && parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()){
			currentAlbum = ((Album)parentActivity.mixRecycleAdapters.get(source).getItem(position));
			setupGridSource(false);
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		Logger.d(TAG, "onDestroyView() called with: " + "" +
				" parentActivity = " + parentActivity + " contentObserver" + contentObserver + "" +
				"  source = " + source  + " this = " + this);
		// Unregistration needs the parent's activity, so it is skipped once the parent or its
		// activity is gone.
		if (parentActivity != null && contentObserver != null && parentActivity.getActivity() != null) {
			parentActivity.getActivity().getContentResolver().unregisterContentObserver(contentObserver);
		}
		if(mRecyclerView != null) {
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(recycleViewLayoutChangeListener);
        }
		if (parentActivity != null && parentActivity.getActivity() != null) {
			LocalBroadcastManager.getInstance(parentActivity.getActivity()).unregisterReceiver(updateNotification);
		}
		// Own cleanup runs before the superclass tears the view down.
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.d(TAG, "onAttach: source = " + source + " this = " + this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "onCreate: source = " + source + " this = " + this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause: source = " + source + " this = " + this);
		// Called with false each time the fragment pauses.
		updateParentActivitySoftInputMode(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "onDestroy: source = " + source + " this = " + this);
		// Recycling releases the pixel memory; nulling prevents a second recycle or later use.
		if (m_bmp_banner_portrait != null) {
			m_bmp_banner_portrait.recycle();
			m_bmp_banner_portrait = null;
		}
		if (m_bmp_banner_landscape != null) {
			m_bmp_banner_landscape.recycle();
			m_bmp_banner_landscape = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.d(TAG, "onDetach() called with: " + "" +
				"  source = " + source + " this = " + this);

	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		// Code 291 goes to GoogleAPIProvider's sign-in handler whatever the resultCode. Code 868
		// is processed only on RESULT_OK, using the path stored in mCameraResultPath.
		if(requestCode == 291){
			GoogleAPIProvider providerInstance = GoogleAPIProvider.getInstance();
			providerInstance.handleGoogleSignInResult(requestCode, data, this);
		} else if(requestCode == 868 && resultCode == Activity.RESULT_OK) {

			procCameraPhoto(mCameraResultPath);
		}
	}

	/**
	 * Hands a photo taken with the camera to the parent fragment.
	 * @param resultPath path of the captured photo
	 */
	private void procCameraPhoto(String resultPath) {
		// Does nothing when no parent is set, so the captured path is dropped.
		if(parentActivity != null){
			parentActivity.procCameraPhoto(resultPath);
		}
	}

	@Override
	public void release() {
		Logger.d(TAG, "release() called with: " + "" +
				"  source = " + source + " this = " + this);
		// Marks the fragment released and detaches the click handling and adapter from the grid;
		// the fragment itself is not removed.
		web = null;
		released = true;
		if(mRecyclerView != null) {
			ItemClickSupport.removeFrom(mRecyclerView);
			mRecyclerView.setAdapter(null);
		}
	}

	/**
	 * Reloads the grid on content changes only while this fragment shows the Local source;
	 * selfChange is ignored.
	 */
	public class LocalContentObserver extends ContentObserver {
		public LocalContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (source == Source.Local) {
				reloadLocalSource();
			}
		}

	}

	@Override
	public LocalContentObserver getContentObserver() {
		return contentObserver;
	}

}

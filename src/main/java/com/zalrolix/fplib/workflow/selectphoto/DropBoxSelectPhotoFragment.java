/*
 * Hosts two SelectPhotoFragment pages in a NonScrollViewPager and switches between them with a
 * bottom navigation bar: page 0 lists every Dropbox photo (Source.DropboxListAll) and page 1
 * browses Dropbox folders (Source.Dropbox). Most selection, navigation and gallery-receiver calls
 * are forwarded to the page at mViewpager.getCurrentItem(), so the index into fragmentList always
 * equals the pager position. The fragment also keeps the select-all bottom bar and the navigation
 * bar in step with the photo counts in the parent's mixRecycleAdapters, checks the Dropbox login
 * on resume and on tab switches, and in V2 mode offers a camera button whose result path goes back
 * to the parent. It needs the parent SelectPhotoMainFragment set through newDropboxInstance before
 * onCreateView, and it saves the last chosen tab in AppPreferences under DROPBOXSELECTPOSITION.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.android.Auth;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.tools.CameraUtils;
import com.zalrolix.fplib.tools.ToastUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Acts as a facade over the two child pages: it implements the same selection and gallery
 * interfaces as the pages, and the child fragments call back into it through
 * mDropboxParentFragment.
 */
public class DropBoxSelectPhotoFragment extends FBYBaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate
{
    protected static final String TAG = DropBoxSelectPhotoFragment.class.getSimpleName();
    /**
     * The owning SelectPhotoMainFragment; it supplies the adapters and providers keyed by Source
     * and the selection-mode checks that drive the bottom bar.
     */
    public SelectPhotoMainFragment parentActivity;
    public ViewState state;
    /**
     * mLatestAlbum and mLatestSource hold the previously visited location until both pages exist,
     * then initFragments or subViewDidLoaded pass it on to the page that matches the source.
     */
    public Album mLatestAlbum;
    public Source mLatestSource;
    protected Album currentAlbum;
    protected Source source;
    DropBoxPhotoServicesAdapter mPhotoServicesAdapter;
    protected ImageView mFullScreenView;
    protected TextView mSelectAllPhotos;
    protected BottomNavigationView mBottomNavigationBar;
    /**
     * Copied into each page in initFragments; it also picks which branch of
     * setBottomNavigationVisible runs.
     */
    protected boolean isCreateNewBook =false;
    protected Bundle m_savedInstanceState =null;
    /**
     * Request code for the runtime CAMERA permission request; it is checked in
     * onRequestPermissionsResult.
     */
    protected static final int CAMERA_REQUEST_CODE = 156;
    /**
     * Request code for the camera activity itself; it is checked in onActivityResult, which is
     * distinct from the permission code.
     */
    protected static final int REQUEST_CODE_CAMERA = 868;
    NonScrollViewPager  mViewpager;
    /**
     * File path returned by CameraUtils.openCamera; it is kept between launching the camera and
     * onActivityResult.
     */
    protected String mCameraResultPath = "";
    private DisplayMetrics dmDefault;
    private boolean isSupportSquarePhoto;
    /**
     * Preference key for the last chosen tab: 0 for photos, 1 for files.
     */
    public static final String DROPBOXSELECTPOSITION = "DropboxSelectPhotoPosition";
    private boolean noPNG;
    /**
     * Index 0 is the list-all page and index 1 is the folder page; the array length, 2, is also
     * the pager's page count, and entries are filled lazily by initFragments or the adapter's
     * getItem.
     */
    private SelectPhotoFragment[] fragmentList = new SelectPhotoFragment[]{null, null};
    /**
     * Only the two boolean options go into the arguments bundle, so onCreateView reads them back
     * from there; parentActivity, source, state and currentAlbum are plain fields set on the new
     * instance.
     */
    public static DropBoxSelectPhotoFragment newDropboxInstance(SelectPhotoMainFragment activity, Source source,
                                                                DisplayMetrics displayMetrics, boolean noPNG, boolean showSquarePhotoGallery) {

        DropBoxSelectPhotoFragment f = new DropBoxSelectPhotoFragment();
        f.parentActivity = activity;
        f.source = source;
        f.state = ViewState.Unknown;
        f.currentAlbum = null;
        Bundle bundle = new Bundle();
        bundle.putBoolean("noPNG", noPNG);
        bundle.putBoolean("isSupportSquarePhoto", showSquarePhotoGallery);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate: source = " + source + " this = " + this);
    }
    /**
     * Creates each missing page once; page 0 always uses DropboxListAll and gets the
     * mDropboxListAll flag, while page 1 uses this.source, which onCreateView sets to Dropbox just
     * before calling here.
     */
    private void initFragments() {
        if (fragmentList[0] == null) {
            SelectPhotoFragment fragment = SelectPhotoFragment.newInstance(parentActivity, Source.DropboxListAll, dmDefault, noPNG, isSupportSquarePhoto);
            fragment.mDropboxParentFragment =DropBoxSelectPhotoFragment.this;
            // The condition is an OR, so a page can receive a remembered source together with a
            // null album.
            if(mLatestAlbum != null ||mLatestSource != null){
                fragment.setPreviousSourceLocation(mLatestSource,mLatestAlbum);
            }
            fragment.mDropboxListAll=true;
            fragmentList[0] = fragment;
            fragmentList[0].setIsCreateNewBook(isCreateNewBook);
        }
        if (fragmentList[1] == null) {
            SelectPhotoFragment fragment = SelectPhotoFragment.newInstance(parentActivity, source, dmDefault, noPNG, isSupportSquarePhoto);
            fragment.mDropboxParentFragment =DropBoxSelectPhotoFragment.this;
            if(mLatestAlbum != null ||mLatestSource != null){
                fragment.setPreviousSourceLocation(mLatestSource,mLatestAlbum);
            }
            fragmentList[1] = fragment;
            fragmentList[1].setIsCreateNewBook(isCreateNewBook);
        }
    }
    /**
     * Forces the visible page back to its photo list before forwarding the scroll, then refreshes
     * the pager adapter.
     */
    @Override
    public void onPageScrolled() {
        // Returns quietly when the pager has not been created in onViewCreated yet or the current
        // page slot is empty; the other guarded forwarders use the same test.
        if(mViewpager == null || mViewpager.getCurrentItem() == -1 || fragmentList == null || fragmentList[mViewpager.getCurrentItem()] == null){
            return;
        }
        fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
        fragmentList[mViewpager.getCurrentItem()].onPageScrolled();
        // mPhotoServicesAdapter is only set in onViewCreated, and the guard above already ensures
        // mViewpager, which is set in the same method, exists.
        mPhotoServicesAdapter.notifyDataSetChanged();
    }
    @Override
    public void setupGridSource(boolean allow) {
        if(mViewpager == null || mViewpager.getCurrentItem() == -1 || fragmentList == null || fragmentList[mViewpager.getCurrentItem()] == null){
            return;
        }
        fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
        // The allow argument is not passed on; the page is always set up with false.
        fragmentList[mViewpager.getCurrentItem()].setupGridSource(false);
    }

    @Override
    public int getItemCountSameDateTitle(String title, int itemType) {
        if(mViewpager == null || mViewpager.getCurrentItem() == -1 || fragmentList == null || fragmentList[mViewpager.getCurrentItem()] == null){
            // Returns -1 as a "no page" sentinel when the guard fails.
            return -1;
        }
        return fragmentList[mViewpager.getCurrentItem()].getItemCountSameDateTitle(title,itemType);
    }

    @Override
    public void OnClearAllSameDateTileFromCurrentAlbum(String title, int selectItemType) {
        // Unlike its neighbours this forwarder has no guard, so it needs the pager and the current
        // page to exist.
        fragmentList[mViewpager.getCurrentItem()].OnClearAllSameDateTileFromCurrentAlbum(title, selectItemType);
    }

    /**
     * Sets the select-all label. When the folder adapter holds fewer than 500 photos the label
     * comes from the page's own all-selected check; at 500 or more the caller's isCheckMarkOn flag
     * is trusted instead. For example, 499 photos means IsCurAlbumAllSelected decides, while 500
     * means the flag decides.
     */
    @Override
    public void setBottomBarVisibleOnFlag(boolean isCheckMarkOn) {
        // In the SA app configuration the bar is always hidden and no label is computed.
        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            setBottomBarHide(true);
            return;
        }
        if(mSelectPhotoBottomBar == null || parentActivity.isSingleNoDuplicateSelectMode()){
            return;
        }
        // Maps the pager position to the adapter key: position 0 uses DropboxListAll, and any
        // other position uses source.
        Source currentSource = mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source;
        //判断是否全部选中，景观需要其他界面的状态
        if(parentActivity.mixRecycleAdapters.get(currentSource).getPhotoCount() > 0) {
            // The 500 threshold is read from the adapter for source, the folder page, whichever
            // page is showing; the outer count test uses the current page.
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() < 500) {
                if (IsCurAlbumAllSelected()) {
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                } else {
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }
            } else {
                if(isCheckMarkOn){
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                }else{
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }
            }
        }else{
            // If the current page has no photos, the bar is hidden with the same call used for
            // "delete all".
            setBottomBarHide(true);
        }
    }

    /**
     * mSelectPhotoBottomBar is found in onViewCreated; the separator view is looked up only in V2
     * mode.
     */
    protected View mSelectPhotoBottomBar, LinearLayout_seperator_line_0;

    /**
     * When creating a new book, this sets the navigation bar's anchoring from the current page's
     * photo count; otherwise it delegates to updateBottomNavigationBarLayoutParams. An addRule
     * anchor of 0 removes ALIGN_PARENT_BOTTOM and 1 sets it.
     */
    public void setBottomNavigationVisible(){
        if(isCreateNewBook) {
            Source currentSource = mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source;
            if (parentActivity.mixRecycleAdapters.get(currentSource).getPhotoCount() > 0) {
                // The bar is shown only for the two Dropbox sources, and the anchoring is left
                // alone in V2 mode, whose layout puts navigation on top.
                if (mBottomNavigationBar != null && (source == Source.Dropbox || source == Source.DropboxListAll)) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomNavigationBar.getLayoutParams();
                    if (!parentActivity.isSelectPhotoV2Mode()) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    }
                    mBottomNavigationBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (mBottomNavigationBar != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomNavigationBar.getLayoutParams();
                    if (!parentActivity.isSelectPhotoV2Mode()) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    }
                    // With no photos the bar is made visible only for the folder source; for any
                    // other source its visibility is not changed.
                    if(source == Source.Dropbox) {
                        mBottomNavigationBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }else{
            updateBottomNavigationBarLayoutParams();
        }
    }
    /**
     * Anchors the navigation bar to the parent bottom only when the select-photo bar is not
     * visible, and calls setLayoutParams so the new rule takes effect. A page with no photos
     * always gets the bottom anchor.
     */
    private void updateBottomNavigationBarLayoutParams(){
        Source currentSource = mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source;
        if (parentActivity.mixRecycleAdapters.get(currentSource).getPhotoCount() > 0) {
            if (mBottomNavigationBar != null && source == Source.Dropbox) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomNavigationBar.getLayoutParams();
                if (mSelectPhotoBottomBar != null && mSelectPhotoBottomBar.getVisibility() == View.VISIBLE) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                }
                mBottomNavigationBar.setLayoutParams(layoutParams);
                mBottomNavigationBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBottomNavigationBar != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomNavigationBar.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                mBottomNavigationBar.setLayoutParams(layoutParams);
                if(source == Source.Dropbox) {
                    mBottomNavigationBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Always shows the "delete all" text; only its enabled state and colour depend on the current
     * page: enabled and white when it has a selected photo, disabled and gray when it does not.
     */
    public void updateDeleteAll(){
        boolean isSelected = fragmentList[mViewpager.getCurrentItem()].IsCurAlbumExistSelectedPhoto();
        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
        if (isSelected) {
            mSelectAllPhotos.setEnabled(true);
            mSelectAllPhotos.setTextColor(getResources().getColor(ResourceIds.ColorRes.clrWhite));
        } else {
            mSelectAllPhotos.setEnabled(false);
            mSelectAllPhotos.setTextColor(getResources().getColor(ResourceIds.ColorRes.bg_gray));
        }
    }
    @Override
    public void setBottomBarVisible() {
        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            setBottomBarHide(true);
            return;
        }
       // Select-all is allowed only in photo-list state, outside single-select mode, and when the
       // layout is not being changed.
       boolean enableSelectAll =  state == ViewState.PhotoList && !parentActivity.isSingleSelectMode()&&!parentActivity.isChangeLayout();
        // In single no-duplicate mode the bar stays visible but its select-all button is removed;
        // a missing bar makes this a no-op.
        if(mSelectPhotoBottomBar == null || parentActivity.isSingleNoDuplicateSelectMode()){
            if(mSelectPhotoBottomBar == null){
                return;
            }
            mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all).setVisibility(View.GONE);
            mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
            return;
        }
        Source currentSource = mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source;

        // The select-all button shows only when all of these hold: the page has photos, select-all
        // is allowed, the internal updater exists and is not in the multi-tile workflow, and the
        // add-pages mode is off.
        if(parentActivity.mixRecycleAdapters.get(currentSource).getPhotoCount() > 0&&enableSelectAll&&SelectPhotoMainFragment.internalSelectPhotoUpdater!=null&&
                !SelectPhotoMainFragment.internalSelectPhotoUpdater.enterMultiTilesWorkflow()&& !parentActivity.isSelectPhotoAddPagesMode()){
            mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
            mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all).setVisibility(View.VISIBLE);
            //判断是否全部选中，景观需要其他界面的状态
            if (IsCurAlbumAllSelected()) {
                mSelectAllPhotos.setEnabled(true);
                mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
            } else {
                if(!parentActivity.isSingleSelectMode()){
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }else{
                    updateDeleteAll();
                }
            }
        }else{
            // Otherwise select-all is hidden. Half-screen mode hides the whole bar, and any other
            // mode keeps the bar only while the current page has photos.
            if(mSelectPhotoBottomBar != null) {
                mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all).setVisibility(View.GONE);
                if(parentActivity.isHalfScreenSelectMode()){
                    mSelectPhotoBottomBar.setVisibility(View.GONE);
                }else{
                    if(parentActivity.mixRecycleAdapters.get(currentSource).getPhotoCount() > 0) {
                        mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                    }else{
                        mSelectPhotoBottomBar.setVisibility(View.GONE);
                    }
                }
            }
        }

    }
    @Override
    public void setBottomBarHide(boolean deleteAll) {
        if (parentActivity.isSelectPhotoV2Mode()) {
            showBottomBarWithCamera();
            return;
        }
        if(mSelectPhotoBottomBar != null){
        	// Single-select mode never shows the select-all button, whichever way the flag goes.
        	if(parentActivity.isSingleSelectMode()){
                if(mSelectPhotoBottomBar != null){
                	TextView tv = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all);
                	if(tv != null){
                		tv.setVisibility(View.GONE);
                	}
                }
        		
        	}
			// A true flag hides the bar. A false flag shows it, labelled "delete all" if any photo
			// in the folder adapter is selected and "select all" if none is.
			if(deleteAll) {
				mSelectPhotoBottomBar.setVisibility(View.GONE);
			} else {
				mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                if(IsCurAlbumExistSelectedPhoto()) {
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                }else{
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }
			}
        }
    }

    /**
     * Scans the adapter for source. The adapter lists the albums first, so photo i sits at
     * position albumCount + i; with 3 albums and 5 photos that is positions 3 to 7. Date tiles are
     * skipped, and a photo counts as selected unless its status is NONE_SELECTED or
     * OTHER_PAGE_SELECTED. The scan stops at the first match.
     */
    public boolean IsCurAlbumExistSelectedPhoto() {
        boolean result = false;
        // onCreateView sets source to Dropbox, so once the view exists this test passes through
        // its source checks whatever the state is.
        if((state == ViewState.PhotoList||source == Source.Dropbox||source == Source.DropboxListAll
            ||source == Source.OneDrive||source == Source.GoogleDrive)) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < count; i++) {
                if(parentActivity!=null&&parentActivity.mixRecycleAdapters!=null){
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        result = (parentActivity.isSelectedPhoto(photo) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED && parentActivity.isSelectedPhoto(photo) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED);
                        if (result) {
                            return result;
                        }
                    }
                }else{
                    break;
                }
            }
        }

        return result;
    }
    /**
     * Hides the bar when the parent asks for no bottom bar or when not in V2 mode. Otherwise it
     * gives the bar a white background, hides select-all and full-screen preview, and shows the
     * take-photo button and its separator.
     */
    public void showBottomBarWithCamera() {
        if (mSelectPhotoBottomBar != null) {
            if (parentActivity != null && (parentActivity.isHideBottomBar() || !parentActivity.isSelectPhotoV2Mode())) {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            } else {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                mSelectPhotoBottomBar.setBackgroundResource(ResourceIds.ColorRes.clrWhite);
                TextView tv = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
                ImageView fullScreenView = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.full_screen_view);
                if (fullScreenView != null) {
                    fullScreenView.setVisibility(View.GONE);
                }
                View takePhoto = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.take_photo);
                if (takePhoto != null) {
                    takePhoto.setVisibility(View.VISIBLE);
                }
                View seperator = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.LinearLayout_seperator_line);
                if (seperator != null) {
                    seperator.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides the navigation bar without touching its layout rules.
     */
    public void setBottomNavigationBarHide() {
        if (mBottomNavigationBar != null) {
            mBottomNavigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * This and the other unguarded forwarders below act only on the visible page and need
     * onViewCreated to have set the pager.
     */
    @Override
    public Album getCurrentAlbum() {
        return fragmentList[mViewpager.getCurrentItem()].getCurrentAlbum();
    }

    @Override
    public boolean goBackIfNeeded() {
        return fragmentList[mViewpager.getCurrentItem()].goBackIfNeeded();
    }

    /**
     * Returns false, meaning nothing was handled, when no page is available.
     */
    @Override
    public boolean goBackToRoot() {
        if(mViewpager.getCurrentItem() == -1 || fragmentList[mViewpager.getCurrentItem()] == null){
            return false;
        }
        return fragmentList[mViewpager.getCurrentItem()].goBackToRoot();
    }

    @Override
    public boolean isSameTitleAllSelected(String title) {
        return fragmentList[mViewpager.getCurrentItem()].isSameTitleAllSelected(title);
    }

    @Override
    public void loginSuccess() {
        fragmentList[mViewpager.getCurrentItem()].loginSuccess();
    }

    @Override
    public void loginFailed() {
        fragmentList[mViewpager.getCurrentItem()].loginFailed();
    }

    @Override
    public void release() {
    }

    /**
     * Defaults to true when there is no page to ask, whereas IsCurAlbumAllSelected defaults to
     * false.
     */
    @Override
    public boolean IsCurAlbumExistPhotos() {
        if(mViewpager == null || mViewpager.getCurrentItem() == -1  || fragmentList == null || fragmentList[mViewpager.getCurrentItem()] == null){
            return true;
        }
        return fragmentList[mViewpager.getCurrentItem()].IsCurAlbumExistPhotos();
    }

    @Override
    public boolean IsCurAlbumAllSelected() {
        if(mViewpager == null || mViewpager.getCurrentItem() == -1  || fragmentList == null || fragmentList[mViewpager.getCurrentItem()] == null){
            return false;
        }
        return fragmentList[mViewpager.getCurrentItem()].IsCurAlbumAllSelected();
    }

    @Override
    public void unselectPhotoFromRootAlbum(Photo photo) {
        fragmentList[mViewpager.getCurrentItem()].unselectPhotoFromRootAlbum(photo);
    }

    @Override
    public void unselectPhotoFromCurrentAlbum(Photo photo) {
        fragmentList[mViewpager.getCurrentItem()].unselectPhotoFromCurrentAlbum(photo);
    }

    @Override
    public void OnClearAllFromCurrentAlbum() {
        fragmentList[mViewpager.getCurrentItem()].OnClearAllFromCurrentAlbum();
    }

    @Override
    public void refreshGrid() {
        fragmentList[mViewpager.getCurrentItem()].refreshGrid();
    }

    @Override
    public void OnSelectAllFromCurrentAlbum() {
        fragmentList[mViewpager.getCurrentItem()].OnSelectAllFromCurrentAlbum();
    }

    /**
     * Applies to both pages rather than just the visible one, so both slots must already be
     * filled.
     */
    @Override
    public void stopSelectAll(boolean flag) {
        fragmentList[0].stopSelectAll(flag);
        fragmentList[1].stopSelectAll(flag);
    }

    @Override
    public void OnSelectAllSameDateTitleFromCurrentAlbum(String title) {
        fragmentList[mViewpager.getCurrentItem()].OnSelectAllSameDateTitleFromCurrentAlbum(title);
    }
    /**
     * Returns null before the pager exists; the page slot itself is not checked.
     */
    @Override
    public SelectPhotoFragment.LocalContentObserver getContentObserver() {
        if(mViewpager == null || mViewpager.getCurrentItem() == -1 ){
            return null;
        }
        return fragmentList[mViewpager.getCurrentItem()].getContentObserver();
    }
    @Override
    public void setIsCreateNewBook(boolean isCreateNewBook) {
        this.isCreateNewBook = isCreateNewBook;
    }
    /**
     * The source argument is not used; the location's source is taken from the album's from field.
     * When both pages exist the location goes straight to the matching page and only mLatestSource
     * is updated. Otherwise both fields are stored for initFragments and subViewDidLoaded. A null
     * album is ignored.
     */
    @Override
    public void setPreviousSourceLocation(Source source, Album mLatestAlbum) {
        if(mLatestAlbum == null){
            return;
        }
        if (fragmentList[0] != null && fragmentList[1] != null) {
            mLatestSource = mLatestAlbum.from;
            if(mLatestSource== Source.DropboxListAll){
                fragmentList[0].setPreviousSourceLocation(mLatestSource,mLatestAlbum);
            }else if(mLatestSource== Source.Dropbox){
                fragmentList[1].setPreviousSourceLocation(mLatestSource,mLatestAlbum);
            }
        } else {
            mLatestSource = mLatestAlbum.from;
            this.mLatestAlbum = mLatestAlbum;
        }
    }
    /**
     * The gallery-provider callbacks below always go to the page showing at the time of the
     * callback, not to the page that started the load.
     */
    @Override
    public void hideProgress() {
        fragmentList[mViewpager.getCurrentItem()].hideProgress();
    }
    @Override
    public void gotPhoto(Album album, Photo photo) {
        fragmentList[mViewpager.getCurrentItem()].gotPhoto(album, photo);

    }
    @Override
    public void gotCover(Album album, Bitmap photo) {
        fragmentList[mViewpager.getCurrentItem()].gotCover(album, photo);
    }
    @Override
    public void gotThumb(Album album, Photo photo, Bitmap bitmap) {
        fragmentList[mViewpager.getCurrentItem()].gotThumb(album, photo, bitmap);
    }
    @Override
    public boolean finishGotAlbum(Album album) {
        return fragmentList[mViewpager.getCurrentItem()].finishGotAlbum(album);
    }
    @Override
    public void gotAlbum(Album album) {
        fragmentList[mViewpager.getCurrentItem()].gotAlbum(album);
    }
    /**
     * Set once the list-all page reports that it has loaded; the photos tab uses it with
     * subViewInitialized to decide on first-time grid setup.
     */
    private boolean subViewDidLoaded = false;
    public boolean subViewInitialized = false;
    /**
     * The folder page's counterpart of the pair above, read by the files tab.
     */
    private boolean subView2DidLoaded = false;
    public boolean subView2Initialized = false;
    /**
     * Last chosen tab, 0 for photos and 1 for files; it is loaded from preferences in
     * onViewCreated with 1 as the default.
     */
    private int mPreviousLocation = 0;
    /**
     * Called by a page when its view has loaded. Selecting a navigation item also fires the
     * item-selected listener, which switches pages. For the list-all page only the first call does
     * anything, and it posts to the UI thread. For the folder page every call runs directly on the
     * calling thread.
     */
    public void subViewDidLoaded(final Source source) {
        if (source == Source.DropboxListAll) {
            if (!subViewDidLoaded) {
                subViewDidLoaded = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passes a remembered location to the matching page now that both pages
                        // exist.
                        if (fragmentList[0] != null && fragmentList[1] != null) {
                            if(mLatestSource== Source.DropboxListAll){
                                fragmentList[0].setPreviousSourceLocation(mLatestSource,mLatestAlbum);
                            }else if(mLatestSource== Source.Dropbox){
                                fragmentList[1].setPreviousSourceLocation(mLatestSource,mLatestAlbum);
                            }
                        }
                        // Opens the photos tab when the remembered location is list-all, or, when
                        // no Dropbox location is remembered, when the saved tab is 0.
                        if(mLatestSource == Source.DropboxListAll){
                            mBottomNavigationBar.setSelectedItemId(ResourceIds.IdRes.navigation_photos);
                        }else if(mLatestSource != Source.Dropbox && mLatestSource != Source.DropboxListAll && mPreviousLocation == 0){
                            mBottomNavigationBar.setSelectedItemId(ResourceIds.IdRes.navigation_photos);
                        }
                    }
                });
            }

        }else if(source == Source.Dropbox){
            if(!subView2DidLoaded){
                subView2DidLoaded = true;
            }
            // Mirrors the list-all rule: opens the files tab for a remembered folder location or,
            // with no Dropbox location remembered, a saved tab of 1.
            if(mLatestSource == Source.Dropbox){
                mBottomNavigationBar.setSelectedItemId(ResourceIds.IdRes.navigation_files);
            }else if(mLatestSource != Source.DropboxListAll && mLatestSource != Source.Dropbox && mPreviousLocation == 1){
                mBottomNavigationBar.setSelectedItemId(ResourceIds.IdRes.navigation_files);
            }

        }
    }
    /**
     * Returns -1 when the pager has not been created yet.
     */
    public int getCurrentView(){
        if(mViewpager != null){
            return mViewpager.getCurrentItem();
        }
        return -1;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public void setenableSelectAll(boolean enableSelectAll) {
        // Only forwards the flag to the parent; no local state changes.
        parentActivity.setenableSelectAll(enableSelectAll);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Finishes the host activity when no parent was set, then fixes source to Dropbox and state to
     * photo list, reads the two options, creates the pages and inflates the layout that matches
     * the parent's mode.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView: parentActivity = " + parentActivity + "  source = " + source+"this = "+this);
        try {
            if (parentActivity == null) {
                getActivity().finish();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // source is always Dropbox from here on; page 0 gets DropboxListAll on its own in
        // initFragments.
        source = Source.Dropbox;
        state = ViewState.PhotoList;
        m_savedInstanceState = savedInstanceState;
        if(getArguments() != null){
            noPNG = getArguments().getBoolean("noPNG",false);
            // When the key is missing, square photos default to supported and PNG filtering
            // defaults to off.
            isSupportSquarePhoto = getArguments().getBoolean("isSupportSquarePhoto",true);
        }
        // 设置默认界面fragment
        initFragments();

        // Clones the inflater with the select-photos theme so the inflated views use that style
        // rather than the activity theme.
        LayoutInflater lf = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), ResourceIds.Style.Theme_VPI_SelectPhotos));
        View fragView = lf.inflate(parentActivity.isSelectPhotoV2Mode() ? ResourceIds.Layout.fplib_fragment_dropbox_selectphoto_naviontop : ResourceIds.Layout.fplib_fragment_dropbox_selectphoto,
                container, false);
        try {
            if (parentActivity == null) {
                parentActivity = (SelectPhotoMainFragment) getParentFragment();
            }
            // Only fields that are still null are restored; source and state were assigned just
            // above, so in practice only currentAlbum can come from the saved state here.
            if (m_savedInstanceState != null) {
                if (source == null) {
                    int s = m_savedInstanceState.getInt("source");
                    // The saved value is an enum ordinal; a value out of range throws, and the
                    // catch below swallows it.
                    source = Source.values()[s];
                }
                if (state == null) {
                    int s = m_savedInstanceState.getInt("state");
                    state = ViewState.values()[s];
                }

                if (currentAlbum == null) {
                    Serializable pk = m_savedInstanceState.getSerializable("album");
                    if (pk != null) {
                        currentAlbum = (Album) pk;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragView;
    }

	/*
     * 底部显示相册与文件夹的ViewPager
	 */

    class DropBoxPhotoServicesAdapter extends FragmentPagerAdapter {

        /**
         * Serves the two pages from fragmentList, so the pager and the forwarding methods share
         * the same instances.
         */
        public DropBoxPhotoServicesAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the cached page, or creates it with the same position-to-source mapping as
         * onPageScrolled. A page made here gets no create-new-book flag and no remembered
         * location. If anything throws, a blank Fragment is returned.
         */
        @Override
        public Fragment getItem(int position) {
            try {
                SelectPhotoFragment sf = fragmentList[position];
                if (sf == null) {
                    sf = SelectPhotoFragment.newInstance(parentActivity, position == 0 ? Source.DropboxListAll : Source.Dropbox, dmDefault,noPNG, isSupportSquarePhoto);
                    sf.mDropboxParentFragment =DropBoxSelectPhotoFragment.this;
                    fragmentList[position] = sf;
                }
                return sf;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new Fragment();
        }

        @Override
        public int getCount() {
            // Always 2, the fixed size of fragmentList.
            return fragmentList.length;
        }

    }

    /**
     * Connects the pager, the select-all button, the navigation bar, the full-screen button and,
     * in V2 mode, the camera button; the pager must be set up first because the listeners read its
     * current item.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mPhotoServicesAdapter = new DropBoxPhotoServicesAdapter(getChildFragmentManager());
        mViewpager = (NonScrollViewPager) view.findViewById(ResourceIds.IdRes.dropbox_pager);
        mViewpager.setAdapter(mPhotoServicesAdapter);
        // Only a page resting exactly at position 0 or 1 stays opaque; any page in the middle of a
        // transition gets alpha 0. For example, position 0.5 gives 0 and position 0 gives 1, so
        // switching tabs shows no blend between pages.
        mViewpager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position < 0) { // [-1,0)
                    view.setAlpha(0);
                } else if (position == 0) { // [0]
                    view.setAlpha(1);
                } else if (position < 1) { // (0,1)
                    view.setAlpha(0);
                } else if (position == 1) { // [1]
                    view.setAlpha(1);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
            }
        });
        // With only two pages, a limit of 2 keeps both pages alive, so switching tabs does not
        // destroy either page's view.
        mViewpager.setOffscreenPageLimit(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mViewpager.setNestedScrollingEnabled(false);
        }
        mSelectAllPhotos = (TextView) view.findViewById(ResourceIds.IdRes.photos_select_all);
        // The action is chosen by comparing the button's current text with the "delete all"
        // string, then the label is flipped and the matching clear-all or select-all call goes to
        // the parent.
        mSelectAllPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(ResourceIds.StringIds.TXT_DELETE_ALL).equals(mSelectAllPhotos.getText().toString())) {
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                    parentActivity.setClearAllPhotos();
                } else {
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                    parentActivity.setSelectAllPhotos();
                }

            }
        });
        mPreviousLocation = AppPreferences.instance().getInt(DROPBOXSELECTPOSITION, 1);
        mSelectPhotoBottomBar = view.findViewById(ResourceIds.IdRes.select_photo_bottom_bar);
        mBottomNavigationBar = (BottomNavigationView) view.findViewById(ResourceIds.IdRes.bottom_navigation);
        // Switches pages and sets the static S_LISTALLPHOTOS flag on DropboxGalleryProvider for
        // the chosen mode. If the page has no album it gets the root album of the Dropbox
        // provider. The first time a tab is shown after its page has loaded, this checks the login
        // and sets up the grid. Finally it saves the tab choice and refreshes the tab's adapter.
        mBottomNavigationBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if(item.getItemId() == ResourceIds.IdRes.navigation_photos){
                    mViewpager.setCurrentItem(0);
                    DropboxGalleryProvider.S_LISTALLPHOTOS = true;
                    fragmentList[0].changeViewStateTo(ViewState.PhotoList);
                    // Both tabs take the root album from providers.get(source), and source is
                    // always Dropbox after onCreateView.
                    if (fragmentList[0].getCurrentAlbum() == null)
                        fragmentList[0].currentAlbum = parentActivity.providers.get(source).getRootAlbum();

                    currentAlbum = fragmentList[0].getCurrentAlbum();
                    if(subViewDidLoaded && !subViewInitialized){
                        _checkLoginStatus();
                        fragmentList[0].setupGridSource(false);
                    }
                    mPreviousLocation = 0;
                    AppPreferences.instance().putInt(DROPBOXSELECTPOSITION,mPreviousLocation);
                    parentActivity.mixRecycleAdapters.get(Source.DropboxListAll).notifyDataSetChanged();
                }else if(item.getItemId() == ResourceIds.IdRes.navigation_files){
                    // The files tab sets its album before switching the pager, while the photos
                    // tab switches first.
                    if (fragmentList[1].getCurrentAlbum() == null)
                        fragmentList[1].currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    mViewpager.setCurrentItem(1);
                    fragmentList[1].changeViewStateTo(ViewState.PhotoList);
                    DropboxGalleryProvider.S_LISTALLPHOTOS = false;
                    // The files tab's first-time setup also requires source to be Dropbox.
                    if (subView2DidLoaded && !subView2Initialized && source == Source.Dropbox) {
                        _checkLoginStatus();
                        fragmentList[1].setupGridSource(false);
                    }
                    mPreviousLocation = 1;
                    AppPreferences.instance().putInt(DROPBOXSELECTPOSITION,mPreviousLocation);
                    parentActivity.mixRecycleAdapters.get(Source.Dropbox).notifyDataSetChanged();
                }
                return true;
            }
        });

        mSelectPhotoBottomBar.setOnClickListener(null);

        mFullScreenView =  (ImageView) view.findViewById(ResourceIds.IdRes.full_screen_view);

        mFullScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen preview on whichever page is showing.
                if(mViewpager!= null && mViewpager.getCurrentItem() != -1) {
                    fragmentList[mViewpager.getCurrentItem()].GotoFullScreenPreview();
                }
            }
        });
        mPhotoServicesAdapter.notifyDataSetChanged();
        // In V2 mode the top separator and the camera-style bottom bar are shown, and the
        // take-photo button is wired up.
        if (parentActivity.isSelectPhotoV2Mode()) {
            LinearLayout_seperator_line_0 = view.findViewById(ResourceIds.IdRes.LinearLayout_seperator_line_0);
            LinearLayout_seperator_line_0.setVisibility(View.VISIBLE);
            showBottomBarWithCamera();
            View takePhoto = mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.take_photo);
            if (takePhoto != null) {
                takePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getContext() != null) {
                            int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(getContext(),
                                                                                                      Manifest.permission.CAMERA);
                            // Without camera permission the request is made and this click ends;
                            // onRequestPermissionsResult opens the camera if permission is
                            // granted.
                            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST_CODE);
                                return;
                            } else {
                                // Keeps the returned path so onActivityResult can hand it to the
                                // parent; a null path skips the media scan.
                                mCameraResultPath = CameraUtils.openCamera(DropBoxSelectPhotoFragment.this,
                                                                           LocaleUtils.getString(ResourceIds.StringIds.app_product_name),
                                                                           LocaleUtils.getString(ResourceIds.StringIds.app_package_name),
                                                                           REQUEST_CODE_CAMERA);
                                if (mCameraResultPath != null) {
                                    CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
                                }
                            }
                        }

                    }
                });
            }
        }
    }
    /**
     * Runs only while the provider is not signed in. A non-empty OAuth2 token from the Dropbox SDK
     * means authentication finished, so the provider stores its keys and is marked logged in.
     * Failures are printed and not rethrown.
     */
    private void _checkLoginStatus() {
        if (!DropboxGalleryProvider.getSignStatus()) {
            DropboxGalleryProvider dropboxGalleryProvider = (DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox);
            if (!TextUtils.isEmpty(Auth.getOAuth2Token()) || DropboxGalleryProvider.getSignStatus()) {
                try {
                    dropboxGalleryProvider.storeKeys();
                    DropboxGalleryProvider.setLoggedIn(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
    /**
     * Handles returning from the Dropbox authentication screen. With no token and no sign-in, the
     * current page is told the login failed, but only if the parent is showing a Dropbox source,
     * and the isLogining flag is cleared. Otherwise the keys are stored and, on the first resume
     * before the provider is marked logged in, the visible page is reset to its root album and its
     * grid is set up.
     */
    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume: "+" this = " + this);
        try {
            super.onResume();
            if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {
                if (parentActivity.getCurrentSource() == Source.Dropbox ||parentActivity.getCurrentSource() == Source.DropboxListAll) {
                    loginFailed();
                }
                DropboxGalleryProvider.isLogining = false;
            }else{
                try {
                    DropboxGalleryProvider dropboxGalleryProvider = (DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox);
                    dropboxGalleryProvider.storeKeys();

                    if (mViewpager != null && mViewpager.getCurrentItem() != -1) {
                        if (!DropboxGalleryProvider.GetLoggedIn()) {
                            fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
                            // A page with no album, or one whose album has no path, falls back to
                            // the provider's root album.
                            if (fragmentList[mViewpager.getCurrentItem()].currentAlbum == null || fragmentList[mViewpager.getCurrentItem()].currentAlbum.path == null) {
                                fragmentList[mViewpager.getCurrentItem()].currentAlbum = parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).getRootAlbum();
                            }
                            fragmentList[mViewpager.getCurrentItem()].setupGridSource(false);
                        }
                    }
                    // Marked after the setup above, so a later resume with the same token skips
                    // the grid setup.
                    DropboxGalleryProvider.setLoggedIn(true);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region Camera

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful camera result is processed, using the path saved when the camera was
        // launched.
        if (requestCode == REQUEST_CODE_CAMERA)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                procCameraPhoto(mCameraResultPath);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        if (requestCode == CAMERA_REQUEST_CODE)
        {
            // An empty array, as given for a cancelled request, is handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The same launch as the take-photo button, reached after the user grants
                // permission.
                mCameraResultPath = CameraUtils.openCamera(this,
                                                           LocaleUtils.getString(ResourceIds.StringIds.app_product_name),
                                                           LocaleUtils.getString(ResourceIds.StringIds.app_package_name),
                                                           REQUEST_CODE_CAMERA);

                if (mCameraResultPath != null)
                {
                    CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
                }
            }
            else
            {
                ToastUtils.showLong(getContext(), LocaleUtils.getString(ResourceIds.StringIds.camera_permission_denied_toast));
            }
        }
    }

    /**
     * Drops the photo when there is no parent to receive it.
     */
    private void procCameraPhoto(String filename)
    {
        if (null != parentActivity)
        {
            parentActivity.procCameraPhoto(filename);
        }
    }

    // endregion
    @Override
    public void OnClearLastSelectPhoto() {
        // In radio (single-pick) mode, unselects the last picked photo from its album and
        // refreshes the parent's title; nothing happens unless both the photo and the album are
        // known.
        if(parentActivity == null){
            return ;
        }
        Photo photo = parentActivity.getLastSelectedPhotoInRadioMode();
        Album album = parentActivity.getLastSelectedAlbumInRadioMode();
        if(photo != null && album != null){
            parentActivity.onPhotoIsUnselected(album.name,photo,album);
            parentActivity.updateTitleText();
        }
    }

    @Override
    public void processError() {
    }

    /**
     * This and the picker and image-view callbacks below return fixed values (false or null) and
     * change no state.
     */
    @Override
    public boolean onFinished() {
        return false;
    }

    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String data, Activity activi) {
        return null;
    }

    @Override
    public ArrayList<String > getImageUrls() {
        return null;
    }

    @Override
    public void IMyImageViewScrollPosition(int index) {

    }

    @Override
    public boolean isItemSelected(String data) {
        return false;
    }

    @Override
    public boolean deSelectItem(String data) {
        return false;
    }

    @Override
    public boolean isCurrentPageSelected(String data) {
        return false;
    }

    @Override
    public boolean EnableImageView() {
        return false;
    }

    @Override
    public void relogin() {

    }
}

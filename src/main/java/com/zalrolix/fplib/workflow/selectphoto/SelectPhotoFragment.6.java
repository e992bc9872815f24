/*
 * A photo picker screen that shows the albums and photos of one source at a time and manages the
 * bottom bar, storage and camera permission prompts, and the login flow for cloud sources. The
 * fragment reads its state from the hosting SelectPhotoMainFragment, whose mixRecycleAdapters and
 * providers maps are keyed by Source. setupGridSource hands the grid the adapter for the current
 * source and asks that source's provider to enumerate albums or photos. The provider reports back
 * through the IGalleryReceiver callbacks, which fill the shared adapter and hide the progress
 * view. The state field decides whether albums or photos are loaded, and every callback does
 * nothing or only forwards once released is set.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.tools.LogUtils;
import com.alnoro.wrenda.commonlibrary.tools.PermissionUtils;
import com.alnoro.wrenda.commonlibrary.tools.SystemUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.event.LoginSuccessEvent;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.tools.CameraUtils;
import com.zalrolix.fplib.tools.DefaultHolder;
import com.zalrolix.fplib.tools.ToastUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;

import java.io.File;

public class SelectPhotoFragment extends FBYBaseFragment implements
        ISelectStatusUpdate, IGalleryReceiver,ISelectPhotoInterface, MyImageView.IMyImageViewDelegate{

    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();
    public static final String[] PHOTO_PERMISSION = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * The source whose adapter and provider every grid operation uses; DropboxListAll is mapped to
     * the Dropbox provider when photos are enumerated.
     */
    protected Source source;
    /**
     * Together with mLatestAlbum, remembers where to return; setupGridSource and
     * transmitToOtherSource read it and clear it.
     */
    protected Source mLatestSource; // 选择回退时的数据居
    protected Album mLatestAlbum; // 选择回退时的数据居
    public SelectPhotoMainFragment parentActivity;

    protected GridLayoutCustomRecyclerView mRecyclerView;

    /**
     * Chooses which branch refreshGridSource and setupGridSource take: AlbumList loads folders and
     * PhotoList loads the photos of currentAlbum.
     */
    public ViewState state;

    /**
     * When true, the grid uses the DropboxListAll adapter whatever the current source is, and
     * photo loading does not clear that adapter first.
     */
    public boolean mDropboxListAll = false;
    protected Album currentAlbum;
    protected RelativeLayout emptyFolderView;
    protected WebView web;
    protected TextView mSelectAllPhotos;
    protected ViewGroup vgPermissionPrompt; //用户提醒授权的view
    protected View mSelectPhotoBottomBar;

    protected String mCameraResultPath = "";
    /**
     * Once true, loginSuccess, loginFailed and gotCover return at once, and gotAlbum only calls
     * transmitToOtherSource.
     */
    protected boolean released = false;
    protected boolean googleDriveReLogin = false;
    /**
     * This flag and isSupportSquarePhoto are passed to the BaseGalleryProvider before each
     * enumeration so the provider applies them to what it returns.
     */
    private boolean noPNG = false;
    private boolean isSupportSquarePhoto = false;


    /**
     * The bar is hidden when the host asks for it or is not in V2 mode; when parentActivity is
     * null the bar is configured as visible. Both Dropbox sources hide it, and for Instagram it is
     * hidden again once the camera button is found.
     */
    public void showBottomBarWithCamera(){
        if (mSelectPhotoBottomBar != null) {
            if(parentActivity != null && (parentActivity.isHideBottomBar() || !parentActivity.isSelectPhotoV2Mode())) {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            }else{
                if (source == Source.Dropbox || source == Source.DropboxListAll) {
                    mSelectPhotoBottomBar.setVisibility(View.GONE);
                }else {
                    mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                }
                // set bottom bar views
                mSelectPhotoBottomBar.setBackgroundResource(ResourceIds.ColorRes.clrWhite);
                TextView select_all = (TextView) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all);
                if (select_all != null)
                    select_all.setVisibility(View.GONE);

                ImageView editor = (ImageView) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.full_screen_view);
                if (editor != null)
                    editor.setVisibility(View.GONE);

                View camera = (View) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.take_photo);
                if (camera != null) {
                    if(source == Source.Instagram){
                        mSelectPhotoBottomBar.setVisibility(View.GONE);
                    }else {
                        camera.setVisibility(View.VISIBLE);
                    }
                }

                View line = (View) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.LinearLayout_seperator_line);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setBottomBarHide(boolean needShow){
        if(LibManager.getInstance().getLibConfig().isSAApp()){
            showBottomBarWithCamera();
            return;
        }
        if (mSelectPhotoBottomBar != null) {
            if(parentActivity.isSingleSelectMode()) {
                TextView select_all = (TextView) mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all);
                if (select_all != null)
                    select_all.setVisibility(View.GONE);
            }
            if (needShow) {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                // 有选中的照片，显示删除全部。否则显示全选
                if (IsCurAlbumExistSelectedPhoto()) {
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                } else {
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }
            } else {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses the adapter that is already filled for the current source so that returning to the
     * screen does not enumerate again. When the adapter is missing or empty, it falls back to a
     * full setupGridSource without force; states other than the two listed do nothing.
     */
    public void refreshGridSource() {
        if (parentActivity == null) {
            LogUtils.e(TAG, "refreshGridSource: parentActivity = null");
            return;
        }

        switch (state) {
            case AlbumList:
                PhotoAlbumRecycleViewAdapter adapter = parentActivity.mixRecycleAdapters.get(source);
                // Album view counts every item, while the photo view below counts only photos,
                // because one adapter holds both kinds of item.
                if (adapter != null && adapter.getItemCount() > 0) {
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                } else {
                    setupGridSource(false);
                }
                break;
            case PhotoList:
                PhotoAlbumRecycleViewAdapter photoadapter = parentActivity.mixRecycleAdapters.get(source);
                if (photoadapter != null && photoadapter.getPhotoCount() > 0) {
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                } else {
                    setupGridSource(false);
                }
                break;

        }
    }

    /**
     * True once the current adapter holds at least 9 photos; for example 8 photos gives false and
     * 9 gives true.
     */
    protected boolean shallScroolShouldShow() {
        return parentActivity.mixRecycleAdapters.get(source).getPhotoCount() >= 9;
    }

    @Override
    public void setupGridSource(boolean force) {
        LogUtils.d("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + ((currentAlbum != null) ? currentAlbum.id : null));
        if (source == Source.Local){
            boolean permission = PermissionUtils.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION);
            if (!permission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (vgPermissionPrompt != null && AppPreferences.instance().getBoolean("have_showed_permission_request", false))
                    vgPermissionPrompt.setVisibility(View.VISIBLE);
                hideProgress();
                return;
            }else if (vgPermissionPrompt != null) {
                vgPermissionPrompt.setVisibility(View.INVISIBLE);
            }
        }

        switch (state) {
            case AlbumList:
                showProgress();
                try {
                    // The old items and views are cleared before a new adapter is set, so that
                    // results from the new enumeration are not mixed with stale rows.
                    parentActivity.mixRecycleAdapters.get(source).clear();
                    mRecyclerView.removeAllViews();

                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVerticalScrollBarEnabled(true);
                    if (mDropboxListAll) {
                        mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(Source.DropboxListAll));
                    } else {
                        mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    }

                    // Restores a Local album the user left: it fills the provider's albums
                    // silently, opens mLatestAlbum as the current album and reloads. mLatestAlbum
                    // is cleared before the recursive call, so this branch cannot run twice in a
                    // row.
                    if (source == Source.Local && mLatestSource == source && mLatestAlbum != null && currentAlbum == null) {
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setNoPNG(noPNG);
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setSupportSquarePhoto(isSupportSquarePhoto);
                        parentActivity.providers.get(source).enumAlbumsWithoutNotification();
                        changeViewStateTo(ViewState.PhotoList);
                        currentAlbum = mLatestAlbum;
                        mLatestAlbum = null;
                        setupGridSource(false);
                    } else if (Source.Picasa == source && emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {

                        hideProgress();
                    } else {
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setNoPNG(noPNG);
                        ((BaseGalleryProvider) parentActivity.providers.get(source)).setSupportSquarePhoto(isSupportSquarePhoto);
                        parentActivity.providers.get(source).enumAlbums();
                    }
                } catch (Exception ignored) {
                    hideProgress();
                    LogUtils.e(TAG, "SelectPhotoFragment->setupGridSource->AlbumList:");
                }
                break;
            case PhotoList:
                showProgress();
                try {
                    // DropboxListAll is served by the Dropbox provider
                    Source datasourceType = (source == Source.DropboxListAll) ? Source.Dropbox : source;
                    if (mRecyclerView != null) {
                        // Skipped while the provider is still enumerating photos, so a running
                        // load is not cleared and started again; in that case the progress view
                        // stays until the provider's callbacks arrive.
                        if (parentActivity.mixRecycleAdapters.get(source) != null && !parentActivity.providers.get(datasourceType).isEnumeratingPhotos()) {
                            mRecyclerView.setVerticalScrollBarEnabled(true);
                            mRecyclerView.setAdapter(mDropboxListAll ? parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) : parentActivity.mixRecycleAdapters.get(source));
                            if (!mDropboxListAll) {
                                parentActivity.mixRecycleAdapters.get(source).clear();
                                mRecyclerView.removeAllViews();
                            }
                            mRecyclerView.setVisibility(View.VISIBLE); // 恢复我们的recycleview.

                            ((BaseGalleryProvider) parentActivity.providers.get(datasourceType)).setNoPNG(noPNG);
                            ((BaseGalleryProvider) parentActivity.providers.get(datasourceType)).setSupportSquarePhoto(isSupportSquarePhoto);
                            if (source == Source.DropboxListAll)
                                parentActivity.providers.get(Source.Dropbox).enumPhotos(currentAlbum, force);
                            else
                                parentActivity.providers.get(source).enumPhotos(currentAlbum, force);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, "SelectPhotoFragment->setupGridSource->PhotoList:");
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppPreferences.instance().putBoolean("have_showed_permission_request", true);
        // Storage permission: once granted, the common interface is told and the grid is reloaded
        // through refreshGridSource.
        if (requestCode == 1) {
            if (PermissionUtils.getInstance().verifyPermission(grantResults)) {
                if (LibManager.getInstance().getCommonInterface() != null )
                    LibManager.getInstance().getCommonInterface().requestResultHavePermission();

                refreshGridSource();
            } else {
                hideProgress();
                LogUtils.e(this.getClass().getSimpleName(), "permission denied");
            }
        }

        // Camera permission: the path returned by openCamera is kept in mCameraResultPath and, if
        // not null, passed to CameraUtils.scanMedia; a denial only shows a toast.
        if (requestCode == 156) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                mCameraResultPath = CameraUtils.openCamera(this, LocaleUtils.getString(ResourceIds.StringIds.app_product_name),
                        LocaleUtils.getString(ResourceIds.StringIds.app_package_name), 868);
                if (mCameraResultPath != null) {
                    CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
                }
            } else {
                ToastUtils.showLong(getContext(), LocaleUtils.getString(ResourceIds.StringIds.camera_permission_denied_toast));
            }
        }
    }


    @Override
    public void loginSuccess() {
        if (released) return;
        parentActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DefaultHolder.getDefault().post(new LoginSuccessEvent());

                hideProgress();
                showProgress(getString(ResourceIds.StringIds.TXT_FETCHING), getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
                if (Source.Instagram == source) {
                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.PhotoList);
                } else if (Source.GoogleDrive == source) {
                    changeViewStateTo(ViewState.PhotoList);
                    // GoogleDrive falls back to the provider's root album when there is no album
                    // or its path is null or empty, so photo enumeration always has a folder.
                    if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty())
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                } else if (Source.OneDrive == source) {
                    OneDriveGalleryProvider oneDriveGalleryProvider = (OneDriveGalleryProvider) parentActivity.providers.get(Source.OneDrive);
                    oneDriveGalleryProvider.setParentActivity(parentActivity);
                    // For OneDrive, photos are enumerated at once into a cleared adapter, and the
                    // final setupGridSource may be skipped if that enumeration is still running.
                    if (oneDriveGalleryProvider!= null && oneDriveGalleryProvider.didLogin()) {
                        changeViewStateTo(ViewState.PhotoList);
                        parentActivity.mixRecycleAdapters.get(source).clear();
                        if (mRecyclerView != null){
                            mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                        }
                        if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty())
                            currentAlbum = parentActivity.providers.get(source).getRootAlbum();

                        parentActivity.providers.get(source).enumPhotos(currentAlbum, false);
                    }
                } else if (Source.SnapFish == source) {
                    SystemUtils.hideSoftKeyboard(parentActivity.getActivity(), web);
                    if (currentAlbum == null)
                        currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();

                    parentActivity.providers.get(source).enumAlbums();
                    changeViewStateTo(ViewState.AlbumList);
                }else if (Source.Picasa == source && currentAlbum != null && googleDriveReLogin){
                    changeViewStateTo(ViewState.PhotoList);
                }else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            }
        });

    }

    @Override
    public void loginFailed() {
        if (released) return;
        LibManager.getInstance().postInMainQueryDelay(new Runnable() {
            @Override
            public void run() {

                if (!SystemUtils.isNetworkAvailable(getContext()) && getActivity() != null) {
                    CustomToast.makeText(getActivity(), ResourceIds.StringIds.DLG_TEXT_NETWORK_ERROR, 0).show();
                }
                try {
                    parentActivity.gotoLocalGallery();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only Picasa hides the progress view here.
                if (source == Source.Picasa) {
                    hideProgress();
                }
            }
        }, 200);
    }


    @Override
    public void relogin() {
        googleDriveReLogin = (source == Source.GoogleDrive || source == Source.Picasa);
        onPageScrolled();
    }

    @Override
    public void gotAlbum(Album album) {
        if (released) {
            transmitToOtherSource();
            return;
        }

        if (Source.Instagram == source) {
            if (album != null)
                currentAlbum = album;
        } else {
            if (((currentAlbum == null && album != null && album.parentID == null)
                    || (currentAlbum != null && album != null && album.parentID != null && currentAlbum.id != null && album.parentID.equals(currentAlbum.id)))
                    && parentActivity.mixRecycleAdapters != null) {
                if (album != null) {
                    // Linear scan over the album items by id, so a provider that reports the same
                    // album twice adds it only once.
                    boolean contains = false;
                    for (int i = 0; i < parentActivity.mixRecycleAdapters.get(source).getAlbumCount(); i++) {
                        Album item = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(i);
                        if (album.id.equals(item.id)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        parentActivity.mixRecycleAdapters.get(source).AddAlbum(album);
                    }
                } else {
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                }
            }
        }

        // Every accepted or rejected album hides the progress view and may hand control to another
        // source.
        hideProgress();
        transmitToOtherSource();
    }

    /**
     * When RecentPhotos loads for the first time, it records RecentPhotos as the latest source and
     * moves to the local gallery. On a later call from a different source, the saved source and
     * album are cleared and the host restores its previous source location.
     */
    protected void transmitToOtherSource() {
        if (source == Source.RecentPhotos && source != mLatestSource && parentActivity != null) {
            mLatestSource = Source.RecentPhotos;
            parentActivity.gotoLocalGallery();
        } else if (mLatestSource != null && mLatestSource != source) {
            if (parentActivity != null) {
                mLatestSource = null;
                mLatestAlbum = null;
                parentActivity._setPreviousSourceLocation();
            }
        }
    }

    @Override
    public void gotCover(Album album, Bitmap bitmap) {
        if (released) return;
        if (bitmap != null) {
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        }

        hideProgress();
    }

}

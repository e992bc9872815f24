/*
 * Shows one gallery source's photo grid inside a host picker and moves it between login, album
 * list and photo list states. Back navigation climbs to the parent or root album, reloads the
 * grid, and returns true when it handled the press and false when the caller should. State changes
 * go through changeViewStateTo, which sets the login views, records the state and calls
 * setBottomBar to choose what the bottom bar shows. Providers and adapters are looked up by source
 * in maps owned by parentActivity, and DropboxListAll uses the Dropbox provider key. For Dropbox
 * sources with mDropboxParentFragment set, bottom bar and delete-all work goes to that fragment.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;

public class SelectPhotoFragment extends FBYBaseFragment
        implements
        ISelectStatusUpdate,
        IGalleryReceiver,
        ISelectPhotoInterface,
        MyImageView.IMyImageViewDelegate {
    /**
     * Host picker that holds the provider and adapter maps and the mode flags; most methods here
     * dereference it, so it must be set before any of them run.
     */
    public SelectPhotoMainFragment parentActivity;
    /**
     * Current view state, written by changeViewStateTo and googlePhotoChangeViewStateTo and read
     * by both back handlers and by setBottomBar.
     */
    public ViewState state;
    /**
     * Set for Dropbox sources; when non-null, bottom bar, navigation bar and delete-all updates
     * are forwarded to it instead of this fragment's own views.
     */
    public DropBoxSelectPhotoFragment mDropboxParentFragment;

    /**
     * Grid position of the photo opened full screen; after returning, it is added to the browser's
     * offset to restore the scroll position.
     */
    protected int _longClickPos = 0;
    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected TextView mSelectAllPhotos;
    protected View mSelectPhotoBottomBar;
    protected ProgressBar progressIndicator;
    /**
     * Selects the provider map key and the branch taken in every back-navigation and bottom-bar
     * decision.
     */
    protected Source source;
    protected Album currentAlbum;
    protected Album mLatestAlbum;
    /**
     * When true, the Google Photos login container stays hidden even in the Login state.
     */
    protected boolean googleDriveReLogin = false;
    private ScrollView googlePhotoLoginContainer;
    /**
     * Login web view; for sources other than Picasa it is visible only in the Login state.
     */
    protected WebView web;

    /**
     * Runs after returning to the grid; it either restores the grid at the photo last viewed full
     * screen or reloads the whole source.
     */
    protected void refreshBackFromFullScreen() {
        // Nothing is done until the parent's adapters exist.
        if (parentActivity.mixRecycleAdapters == null) {
            return;
        } else if (source == Source.Local) {
            // The Local provider is replaced with a new one bound to this fragment before either
            // refresh path runs.
            parentActivity.providers.put(Source.Local, new LocalGalleryProvider(this));
        }

        // The restore path needs the full-screen flag plus one of two cases: this fragment's
        // source is the current source, or the current source is Dropbox while this one is
        // DropboxListAll with a parent fragment whose current view is 0. Example: current Dropbox,
        // source DropboxListAll, parent set, view 0, so the inner test is false and its negation
        // true.
        if (FullScreenPhotoBrowserActivity.isFullScreenBack && !(parentActivity.getCurrentSource() != source && (parentActivity.getCurrentSource() != Source.Dropbox || source != Source.DropboxListAll || mDropboxParentFragment == null || mDropboxParentFragment.getCurrentView() != 0))) {
            // Dropbox sources reload the source, while the others only redraw the grid.
            if (source != Source.Dropbox && source != Source.DropboxListAll) {
                refreshGrid();
            } else {
                refreshGridSource();
            }

            // Clearing the flag sends later calls to the plain reload branch until the browser
            // sets it again.
            FullScreenPhotoBrowserActivity.isFullScreenBack = false;
            // Example: _longClickPos 10 and _offsetpos 3 give position 13, which is stored on the
            // album, passed to the provider and scrolled to.
            currentAlbum.latestPosition = _longClickPos + FullScreenPhotoBrowserActivity._offsetpos;
            // DropboxListAll shares the Dropbox provider, so its key is mapped before lookup.
            IGalleryProvider p = parentActivity.providers.get(source ==
                    Source.DropboxListAll ? Source.Dropbox : source);
            p.setOperatedPosition(currentAlbum, source, currentAlbum.latestPosition);
            mRecyclerView.scrollToPosition(_longClickPos + FullScreenPhotoBrowserActivity._offsetpos);
        } else {
            Logger.debug(getClass().getSimpleName(), "onResume refreshGridSource()");
            this.refreshGridSource();
        }
    }

    @Override
    public boolean goBackToRoot() {
        // Jumps straight to the source's root album rather than one level up; true means the press
        // was consumed here.
        boolean ret = true;

        // Login backs out to the caller, and for Facebook the provider's permission retry count is
        // reset to 0.
        if (state == ViewState.Login) {
            ret = false;
            if (Source.Facebook == source) {
                ((FacebookGalleryProvider) parentActivity.providers.get(source)).mPermissionTry = 0;
            }
        } else if (state == ViewState.AlbumList) {
            ret = false;
        } else if (state == ViewState.PhotoList) {
            if (Source.Instagram == source || Source.RecentPhotos == source) {
                ret = false;
            } else if (Source.Dropbox == source || Source.DropboxListAll == source) {
                // The test reduces to a non-null album whose name is not "/"; a null name counts
                // as not root. Example: "/Trips" loads the root and returns true, while "/"
                // returns false.
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("/") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source == Source.DropboxListAll ?
                            Source.Dropbox : source).getRootAlbum();
                    setupGridSource(false);
                } else {
                    ret = false;
                }

                // The Dropbox thumbnail cacher is shut down whether or not the root was loaded.
                DropboxThumbnailCacher.sharedController().ShutDown();
                return ret;
            } else if (Source.OneDrive == source) {
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    setupGridSource(false);
                } else {
                    if (currentAlbum == null && currentAlbum != parentActivity.providers.get(source).getRootAlbum()) {
                        return ret;
                    }
                    ret = false;
                }
            } else if (Source.GoogleDrive == source) {
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else if (Source.SnapFish == source) {
                // SnapFish refreshes the grid first and identifies its root by id rather than
                // name, switching to the album list when it moves there.
                refreshGrid();
                if ((currentAlbum == null || currentAlbum.id == null || currentAlbum.id
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    changeViewStateTo(ViewState.AlbumList);
                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else {
                // Sources without folder trees leave the photo list for the album list, clearing
                // both the current and the latest album before reloading.
                changeViewStateTo(ViewState.AlbumList);
                currentAlbum = null;
                mLatestAlbum = null;
                refreshGrid();
                setupGridSource(false);
            }
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean goBackIfNeeded() {
        // Moves up one level from the current album instead of to the root; bottom bar visibility
        // is recomputed at the end on every path.
        boolean ret = true;

        if (state == ViewState.Login) {
            ret = false;
            if (Source.Facebook == source) {
                ((FacebookGalleryProvider) parentActivity.providers.get(source)).mPermissionTry = 0;
            }
        } else if (state == ViewState.AlbumList) {
            ret = false;
        } else if (state == ViewState.PhotoList) {
            if (Source.Instagram == source || Source.RecentPhotos == source) {
                ret = false;
            } else if (Source.Dropbox == source || Source.DropboxListAll == source) {
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("/") != 0) && currentAlbum != null) {
                    // Dropbox asks its provider for the parent of the current album;
                    // DropboxListAll again maps to the Dropbox key.
                    currentAlbum = ((DropboxGalleryProvider) parentActivity.providers.get(source ==
                            Source.DropboxListAll ? Source.Dropbox : source)).getParentAlbum
                            (currentAlbum);
                    setupGridSource(false);
                } else {
                    ret = false;
                }

                DropboxThumbnailCacher.sharedController().ShutDown();
            } else if (Source.OneDrive == source) {
                if (currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) {
                    if (currentAlbum != null) {
                        currentAlbum = ((OneDriveGalleryProvider) parentActivity.providers.get(source))
                                .getParentAlbum(currentAlbum);
                        setupGridSource(false);
                    } else if (currentAlbum == parentActivity.providers.get(source).getRootAlbum()) {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            } else if (Source.GoogleDrive == source) {
                if ((currentAlbum == null || currentAlbum.name == null || currentAlbum.name
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    // Google Drive falls back to the root album when the provider returns no
                    // parent.
                    currentAlbum = ((GoogleDriveGalleryProvider) parentActivity.providers.get
                            (source)).getParentAlbum(currentAlbum);
                    if (currentAlbum == null) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }

                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else if (Source.SnapFish == source) {
                refreshGrid();
                if ((currentAlbum == null || currentAlbum.id == null || currentAlbum.id
                        .compareToIgnoreCase("root") != 0) && currentAlbum != null) {
                    currentAlbum = ((SnapFishGalleryProvider) parentActivity.providers.get(source))
                            .getParentAlbum(currentAlbum);
                    // SnapFish switches to the album list only once the parent reached has the
                    // root id; intermediate levels stay in the photo list.
                    if (currentAlbum.id.equalsIgnoreCase("root")) {
                        changeViewStateTo(ViewState.AlbumList);
                    }

                    setupGridSource(false);
                } else {
                    ret = false;
                }
            } else {
                changeViewStateTo(ViewState.AlbumList);
                currentAlbum = null;
                mLatestAlbum = null;
                refreshGrid();
                setupGridSource(false);
            }
        } else {
            ret = false;
        }
        setBottomBar();
        return ret;
    }

    public void showProgress() {
        // Only changes visibility when the indicator exists and is not already shown.
        if (progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the same indicator as the no-argument form.
     */
    public void showProgress(String title, String messge) {
        if (progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressIndicator != null && progressIndicator.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the indicator's layout space, so the grid does not shift.
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void changeViewStateTo(ViewState s) {
        // Picasa goes through googlePhotoChangeViewStateTo; for others the web view is shown only
        // for Login, and select-all is disabled for Login and AlbumList. Exceptions are printed
        // and swallowed, so a failure before the assignment leaves the old state in place.
        try {
            if (Source.Picasa == source) {
                googlePhotoChangeViewStateTo(s);
            } else if (web != null) {
                web.setVisibility((ViewState.Login == s ? android.view.View.VISIBLE : android.view
                        .View.INVISIBLE));
                if (ViewState.Login == s) {
                    parentActivity.setenableSelectAll(false);
                    web.requestFocus(View.FOCUS_DOWN);
                } else if (ViewState.AlbumList == s) {
                    parentActivity.setenableSelectAll(false);
                }
            }

            state = s;
            setBottomBar();
            // In V2 mode the soft input setting is turned on only for Login, and the top bar's
            // left text reads the Albums label only in the photo list.
            if (parentActivity.isSelectPhotoV2Mode()) {
                if (s == ViewState.Login) {
                    updateParentActivitySoftInputMode(true);
                } else {
                    updateParentActivitySoftInputMode(false);
                }

                if (ViewState.PhotoList == s) {
                    parentActivity.updateTopBarLeftText(LocaleUtils.getString(ResourceIds
                            .StringIds.TXT_ALBUMS));
                } else {
                    parentActivity.updateTopBarLeftText(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the web view in every state; Google Photos login is instead shown in the native
     * container, which uses GONE so it takes no space when hidden.
     */
    public void googlePhotoChangeViewStateTo(ViewState s) {
        try {
            if (web != null) {
                web.setVisibility(android.view.View.INVISIBLE);
                if (ViewState.Login == s) {
                    parentActivity.setenableSelectAll(false);
                    web.requestFocus(View.FOCUS_DOWN);
                } else if (ViewState.AlbumList == s) {
                    parentActivity.setenableSelectAll(false);
                }
            }

            if (googlePhotoLoginContainer != null) {
                googlePhotoLoginContainer.setVisibility(ViewState.Login == s && !googleDriveReLogin
                        ? android.view.View.VISIBLE : android.view.View.GONE);
            }

            state = s;
            setBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setBottomBar() {
        // The work is posted to the UI thread and reads state when it runs, not when it is posted,
        // so a later state change before it runs is what gets shown.
        parentActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A sub layer is a multi-select photo list outside change-layout mode; it decides
                // whether the bar hides when not in the photo list branch.
                boolean isSubLayer = (state == ViewState.PhotoList && !parentActivity
                        .isSingleSelectMode() && !parentActivity.isChangeLayout());

                // In the photo list, except in the pop no-duplicate picker mode, the bar is made
                // visible, by the Dropbox parent when one handles this source.
                if (state == ViewState.PhotoList && parentActivity.getPickerMode() !=
                        com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.PickerMode
                                .MODE_SELECTPHOTO_POP_NODUPLICATE) {
                    if ((source != Source.Dropbox && source != Source.DropboxListAll) ||
                            mDropboxParentFragment == null) {
                        setBottomBarVisible();
                    } else {
                        mDropboxParentFragment.setBottomBarVisible();
                    }
                } else if ((source != Source.Dropbox && source != Source.DropboxListAll) ||
                        mDropboxParentFragment == null) {
                    // When every photo in the album was already selected earlier, the bar is shown
                    // (false means show) regardless of the layer.
                    if (isCurAlbumAllPreviousSelected()) {
                        setBottomBarHide(false);
                    } else {
                        setBottomBarHide(isSubLayer);
                    }
                } else {
                    mDropboxParentFragment.setBottomBarHide(isSubLayer);
                }

                // The Dropbox parent's bottom navigation is shown only in the photo list and
                // hidden in other states.
                if (state == ViewState.PhotoList) {
                    if ((source == Source.Dropbox || source == Source.DropboxListAll) &&
                            mDropboxParentFragment != null) {
                        mDropboxParentFragment.setBottomNavigationVisible();
                    }
                } else if ((source == Source.Dropbox || source == Source.DropboxListAll) &&
                        mDropboxParentFragment != null) {
                    mDropboxParentFragment.setBottomNavigationBarHide();
                }

                // The multi-tiles workflow reapplies the hide decision to both this fragment and
                // the Dropbox parent, overriding the earlier branches.
                if (parentActivity.enterMultiTilesWorkflow()) {
                    if (isCurAlbumAllPreviousSelected()) {
                        setBottomBarHide(false); //false will show
                        if (mDropboxParentFragment != null) {
                            mDropboxParentFragment.setBottomBarHide(false);
                        }
                    } else {
                        setBottomBarHide(isSubLayer);
                        if (mDropboxParentFragment != null) {
                            mDropboxParentFragment.setBottomBarHide(isSubLayer);
                        }
                    }
                }
            }
        });
    }

    public void updateDeleteAll() {
        // Dropbox sources with a parent fragment delegate the whole update and return.
        if (source == Source.Dropbox || source == Source.DropboxListAll) {
            if (mDropboxParentFragment != null) {
                mDropboxParentFragment.updateDeleteAll();
                return;
            }
        }

        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
        // The delete-all label is shown, enabled and white only while the current album has a
        // selected photo; otherwise it is invisible, disabled and gray.
        if (IsCurAlbumExistSelectedPhoto()) {
            mSelectAllPhotos.setVisibility(View.VISIBLE);
            mSelectAllPhotos.setEnabled(true);
            mSelectAllPhotos.setTextColor(getResources().getColor(ResourceIds.ColorRes.clrWhite));
        } else {
            mSelectAllPhotos.setVisibility(View.INVISIBLE);
            mSelectAllPhotos.setEnabled(false);
            mSelectAllPhotos.setTextColor(getResources().getColor(ResourceIds.ColorRes.bg_gray));
        }
    }

    @Override
    public void setBottomBarVisible() {
        // Apps flagged as SA hide the bar and skip all other logic.
        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            setBottomBarHide(true);
            return;
        }

        if (mSelectPhotoBottomBar != null) {
            // The select-all control appears only with at least one photo, in multi-select mode,
            // and outside change-layout and add-pages modes.
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0 &&
                    !parentActivity.isSingleSelectMode() && !parentActivity.isChangeLayout() &&
                    !parentActivity.isSelectPhotoAddPagesMode()) {
                mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all)
                        .setVisibility(View.VISIBLE);
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                // If the whole album is already selected the button offers delete-all, otherwise
                // select-all.
                if (IsCurAlbumAllSelected()) {
                    mSelectAllPhotos.setEnabled(true);
                    mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                } else {
                    if (!parentActivity.isSingleSelectMode()) {
                        mSelectAllPhotos.setEnabled(true);
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds
                                .TXT_SELECT_ALL));
                    } else {
                        updateDeleteAll();
                    }
                }
            } else {
                // Otherwise the bar stays visible but the select-all control is removed from the
                // layout.
                if (mSelectPhotoBottomBar != null) {
                    mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all)
                            .setVisibility(View.GONE);
                    mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                    if (mRecyclerView != null) {
                        mRecyclerView.getLayoutParams();
                    }
                }
            }
        }
    }

    //set bottom bar visible by updated allSelected update
    @Override
    public void setBottomBarVisibleOnFlag(boolean flagSelectAll) {
        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            setBottomBarHide(true);
            return;
        }

        if (mSelectPhotoBottomBar != null) {
            // An adapter with no photos hides the bar; otherwise Dropbox sources with a parent
            // fragment delegate to it.
            if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0) {
                if (source == Source.Dropbox || source == Source.DropboxListAll) {
                    if (mDropboxParentFragment != null) {
                        mDropboxParentFragment.setBottomBarVisibleOnFlag(flagSelectAll);
                        return;
                    }
                }

                mSelectPhotoBottomBar.findViewById(ResourceIds.IdRes.photos_select_all)
                        .setVisibility(View.VISIBLE);
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);

                // Below 500 photos the label is worked out by checking the album's selection; at
                // 500 or more the caller's flag decides. Example: 800 photos with flagSelectAll
                // true show delete-all.
                if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() < 500) {
                    if (IsCurAlbumAllSelected()) {
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                    } else {
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                    }

                    // An album whose photos were all selected earlier also forces the bar visible.
                    if (isCurAlbumAllPreviousSelected()) {
                        setBottomBarHide(false); //false will show
                    }
                } else {
                    if (flagSelectAll) {
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_DELETE_ALL));
                    } else
                        mSelectAllPhotos.setText(getString(ResourceIds.StringIds.TXT_SELECT_ALL));
                }
            } else {
                setBottomBarHide(true);
            }
        }
    }
}

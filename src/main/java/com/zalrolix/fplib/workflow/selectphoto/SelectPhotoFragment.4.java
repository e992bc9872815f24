/*
 * Fragment for one photo source page in the photo picker. onPageScrolled branches on the page's
 * Source: local and recent photos load at once, while each remote source either shows its photos
 * or starts a login (web view URL, token exchange, or an external login call). onResume requests
 * storage permission, finishes a Dropbox login on return, restores the scroll position, and
 * reloads remote or changed local lists. Both methods share currentAlbum, state and source, and
 * read the provider map and adapters owned by parentActivity. parentActivity must therefore be
 * assigned before either method runs.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dropbox.core.android.Auth;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibConfig;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.event.RefreshSelectPhotoNumberEvent;
import com.zalrolix.fplib.event.SelectPhotoHintEvent;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.tools.DefaultHolder;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;

public class SelectPhotoFragment extends FBYBaseFragment implements ISelectStatusUpdate,
                                        IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {
    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();

    /**
     * Both storage permissions are checked together and requested as one set, with request code 1,
     * in onResume.
     */
    public static final String[] PHOTO_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Set true in onResume once a request is made; while it is true, onResume does not ask again.
     */
    protected boolean haveShowedPermissionRequest = false;

    /**
     * Album whose contents the grid shows; null makes several logged-in branches fall back to the
     * provider's root album.
     */
    protected Album currentAlbum;
    protected Album mLatestAlbum;
    /**
     * Current view (PhotoList, AlbumList or Login); branches below re-apply it through
     * changeViewStateTo to refresh the page.
     */
    public ViewState state;
    /**
     * Selects which branch of onPageScrolled and onResume runs for this page.
     */
    protected Source source;

    protected GridLayoutCustomRecyclerView mRecyclerView;

    protected WebView web;

    /**
     * Only read in the Picasa not-logged-in branch: when true, a token request is started as well
     * as showing the login view.
     */
    protected boolean googleDriveReLogin = false;

    /**
     * Owner holding the providers map keyed by Source and the per-source adapters; dereferenced
     * without a null check in onPageScrolled.
     */
    public SelectPhotoMainFragment parentActivity;
    /**
     * The premade-books banner can only become visible when this is true and the host is not in
     * add-pages mode.
     */
    protected boolean isCreateNewBook = false;

    protected FrameLayout m_layout_banner;


    /**
     * Loads or logs in to this page's source. It first returns early unless the fragment is
     * attached and the provider map exists, because getString and provider lookups below need
     * both.
     */
    @Override
    public void onPageScrolled()
    {
    	if (getActivity() == null)
    		return;
    	
		if (getContext() == null)
			return;
		
		if (parentActivity.providers == null) {
			Logger.e(TAG, "onPageScrolled--->providers==null!");
			return;
		}

		if (!isAdded()) {
			return;
		}
		
		if (this.source == Source.Local) {
			// Only a half-screen host that is currently expanded to full screen gets the
			// refresh-number event.
			if (getActivity() instanceof SelectPhotoHalfScreenActivity) {
				SelectPhotoHalfScreenActivity.SELECTPHOTO_STATUS status = ((SelectPhotoHalfScreenActivity) getActivity()).getSelectPhotoStatus();
				if (status == SelectPhotoHalfScreenActivity.SELECTPHOTO_STATUS.FULLSCREEN) {
					DefaultHolder.getDefault().post(new RefreshSelectPhotoNumberEvent());
				}
			}

			showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
			// Clearing this source's adapter first keeps the reload from adding to the old items;
			// the album shown is remembered in mLatestAlbum.
			if (state == ViewState.PhotoList) {
				parentActivity.mixRecycleAdapters.get(this.source).clear();
				mLatestAlbum = currentAlbum;
			}
            // Any state other than PhotoList, including Login, ends up as AlbumList.
            if (ViewState.PhotoList == this.state) {
                changeViewStateTo(ViewState.PhotoList);
            } else {
            	changeViewStateTo(ViewState.AlbumList);
        	}
			// The page-switch path passes false; onResume passes true when it reloads an already
			// shown photo list.
			setupGridSource(false);
		} else if (this.source == Source.RecentPhotos) {
			showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
			changeViewStateTo(ViewState.PhotoList);
			// Recent photos has no album level, so the provider's root album is always shown as a
			// flat photo list.
			currentAlbum = parentActivity.providers.get(Source.RecentPhotos).getRootAlbum();
			setupGridSource(false);
		} else if (this.source == Source.Instagram) {
			// Banner rule: new premade books show it even if the user closed it; otherwise it
			// shows only if not closed and premade books exist. Example: closed flag true, new
			// books false, books true gives GONE. Instagram keeps its own closed key, separate
			// from the FreePrints key below.
			if (m_layout_banner != null && com.alnoro.wrenda.commonlibrary.data.AppConfig.getAppName() == ProductType.PhotoBooks) {
				boolean isClosed = AppPreferences.instance().getBoolean("premade_books_selectphoto_hasclickclose_instagram", false); //close for instagram
				if (isCreateNewBook && !parentActivity.isSelectPhotoAddPagesMode()) {
					if (LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
							LibManager.getInstance().getSelectPhotoCommonInterface().hasNewPremadeBooks()) {
						m_layout_banner.setVisibility(View.VISIBLE);
					}
					else if (!isClosed && LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
							LibManager.getInstance().getSelectPhotoCommonInterface().hasPremadeBooks()) {
						m_layout_banner.setVisibility(View.VISIBLE);
					} else {
						m_layout_banner.setVisibility(View.GONE);
					}
					updateBanner();
				} else {
					m_layout_banner.setVisibility(View.GONE);
				}
			}
			// When logged in, albums are enumerated before the grid is set up.
			if (parentActivity.providers.get(Source.Instagram).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				parentActivity.providers.get(Source.Instagram).enumAlbums();
				changeViewStateTo(ViewState.PhotoList);
				setupGridSource(false);
				updateBanner();
			} else {
				// The login path needs the web view; with web null nothing changes on this page.
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					showProgress(getString(R.string.TXT_LOGIN) + "...", getString(R.string.TXT_GETTING_HISTORY_MSG));
					this.web.requestFocus(View.FOCUS_DOWN);
					String strLink = parentActivity.providers.get(Source.Instagram).getLoginURL();
					// An empty or null URL is not loaded, but the view still switches to Login.
					if (strLink != null && strLink.length() > 0) {
						this.loadUrlInMainThread(strLink);
					}
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (Source.SnapFish == this.source) {
			if (parentActivity.providers.get(Source.SnapFish).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				parentActivity.providers.get(Source.SnapFish).enumAlbums();
				// The root album is assigned only on the first visit; the check below then
				// re-applies the saved state over the AlbumList set here.
				if (currentAlbum == null) {
					currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
					changeViewStateTo(ViewState.AlbumList);
				}
                if (ViewState.PhotoList == this.state) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                	changeViewStateTo(ViewState.AlbumList);
            	}
				setupGridSource(false);
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					showProgress(getString(R.string.TXT_LOGIN) + "...", getString(R.string.TXT_GETTING_HISTORY_MSG));
					this.web.requestFocus(View.FOCUS_DOWN);
					String strLink = parentActivity.providers.get(Source.SnapFish).getLoginURL();
					if (strLink != null && strLink.length() > 0) {
						this.loadUrlInMainThread(strLink);
					}
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (Source.Facebook == this.source) {
			// The cast requires the Facebook entry of the map to be a FacebookGalleryProvider.
			FacebookGalleryProvider facebookProvider = (FacebookGalleryProvider)parentActivity.providers.get(Source.Facebook);
			if (parentActivity.providers.get(Source.Facebook).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                	changeViewStateTo(ViewState.AlbumList);
                }
				setupGridSource(false);
				updateBanner();
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					this.web.requestFocus(View.FOCUS_DOWN);
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));

					facebookProvider.getLoginURL();
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (this.source == Source.Picasa) {
			if(parentActivity.providers.get(Source.Picasa).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				if (this.state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                }
                else {
                	changeViewStateTo(ViewState.AlbumList);
                }
				setupGridSource(false);
			} else {
				DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
				// Without the relogin flag, the page only switches to the Login view and leaves
				// starting the login to other code.
				if (googleDriveReLogin) {
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
					changeViewStateTo(ViewState.Login);
					GoogleAPIProvider.getInstance().getAccessTokenByCode(this);
				} else {
					changeViewStateTo(ViewState.Login);
				}
			}
		} else if (this.source == Source.Dropbox || this.source == Source.DropboxListAll) {
			// both Dropbox sources share the Dropbox provider
			DropboxGalleryProvider dropboxProvider = (DropboxGalleryProvider)parentActivity.providers.get(Source.Dropbox);
			// The provider's context is refreshed to the current host activity before the login
			// check and any login call.
			dropboxProvider.mContext = parentActivity.getActivity();
			if (parentActivity.providers.get(Source.Dropbox).didLogin()) {
				showProgress(LocaleUtils.getString(R.string.TXT_FETCHING), LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.PhotoList);
				// An existing album is kept so a return to this page stays in the same folder;
				// only null falls back to root.
				if (currentAlbum == null) {
					currentAlbum = dropboxProvider.getRootAlbum();
				}
				setupGridSource(false);
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					this.web.requestFocus(View.FOCUS_DOWN);
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
					dropboxProvider.getLoginURL();
					changeViewStateTo(ViewState.Login);
					currentAlbum = null;
				}
			}
		} else if (this.source == Source.OneDrive) {
			OneDriveGalleryProvider oneDriveProvider = (OneDriveGalleryProvider)parentActivity.providers.get(Source.OneDrive);
			// The provider gets the owner before didLogin or getLoginURL is called.
			oneDriveProvider.setParentActivity(parentActivity);
			if (parentActivity.providers.get(Source.OneDrive).didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.PhotoList);
				if (currentAlbum == null) {
					currentAlbum = oneDriveProvider.getRootAlbum();
				}
				setupGridSource(false);
			} else {
				if (this.web != null) {
					DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
					this.web.requestFocus(View.FOCUS_DOWN);
					showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
					oneDriveProvider.getLoginURL();
					changeViewStateTo(ViewState.Login);
					currentAlbum = oneDriveProvider.getRootAlbum();
				}
			}
		} else if (this.source == Source.GoogleDrive) {
			// Google Drive login needs no web view: the token request is started with this
			// fragment passed in.
			GoogleDriveGalleryProvider googleProvider = (GoogleDriveGalleryProvider) parentActivity.providers.get(Source.GoogleDrive);
			if (googleProvider.didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.PhotoList);
				if (currentAlbum == null) {
					currentAlbum = googleProvider.getRootAlbum();
				}
				setupGridSource(false);
			} else {
				DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
				changeViewStateTo(ViewState.Login);
				GoogleAPIProvider.getInstance().getAccessTokenByCode(this);
			}
		}else if (source == Source.FreePrints) {
            if(com.alnoro.wrenda.commonlibrary.data.AppConfig.getAppName() == ProductType.PhotoBooks &&
                    m_layout_banner != null) {
            	boolean isClosed = AppPreferences.instance().getBoolean("premade_books_selectphoto_hasclickclose", false);
	            // Add-pages mode always hides the banner; otherwise the same visibility rule as
	            // the Instagram branch applies, with its own closed key.
	            if (isCreateNewBook && !parentActivity.isSelectPhotoAddPagesMode()) { //do not need the banner on AddPage
		            if (LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
						            LibManager.getInstance().getSelectPhotoCommonInterface().hasNewPremadeBooks()) {
			            m_layout_banner.setVisibility(View.VISIBLE);
		            }
		            else if (!isClosed && LibManager.getInstance().getSelectPhotoCommonInterface() != null &&
							LibManager.getInstance().getSelectPhotoCommonInterface().hasPremadeBooks()) {
			            m_layout_banner.setVisibility(View.VISIBLE);
		            } else {
			            m_layout_banner.setVisibility(View.GONE);
		            }
		            updateBanner();
	            } else {
		            m_layout_banner.setVisibility(View.GONE);
	            }
            }

			FreePrintsGalleryProvider freePrintsGalleryProvider = (FreePrintsGalleryProvider)parentActivity.providers.get(Source.FreePrints);
			if (freePrintsGalleryProvider.didLogin()) {
				showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (state == ViewState.PhotoList) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                	changeViewStateTo(ViewState.AlbumList);
                }
				setupGridSource(false);
			} else {
				DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
				// When not logged in, both the provider's login and the host interface's login are
				// started, the second only if an interface is registered.
				showProgress();
				freePrintsGalleryProvider.login(parentActivity.getActivity(), Source.FreePrints);
				if (LibManager.getInstance().getSelectPhotoCommonInterface() != null) {
					LibManager.getInstance().getSelectPhotoCommonInterface().loginFreePrints(parentActivity.getActivity());
				}
			}
		}
    }

	/**
	 * Runs on each resume: permission prompt, local refresh, Dropbox login completion, scroll
	 * restore, then a reload of remote or changed local photo lists.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Logger.d(TAG, "onResume:  this = " + this);

		boolean bShowRationale = false;
		// Preference value defaulting to false; the checks below may overwrite the local copy but
		// never write it back.
		boolean bFirstRequest = AppPreferences.instance().getBoolean("have_showed_permission_request", false);
		// On API 29+, write granted but the full set not granted counts as already requested.
		if (android.os.Build.VERSION.SDK_INT >= 29) {

			boolean isCheckStorage = PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(isCheckStorage && !PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION)){
				bFirstRequest = true;
			}
		}

        // Trace: API 30, write granted, read denied → bFirstRequest true above → here it becomes
        // false and bShowRationale true, so the request below runs and shows the rationale.
        if(android.os.Build.VERSION.SDK_INT >= 29){
			if(!PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION) && bFirstRequest){
				bFirstRequest = false;
				bShowRationale = true;
			}
		}

		// Asks only for the Local page, once per instance, when the set is missing and either the
		// helper reports a first request or the local flag is false.
		if (parentActivity != null && source == Source.Local && !PermissionHelper.getInstance().checkSelfPermission(parentActivity.getActivity(), PHOTO_PERMISSION)
				&& !haveShowedPermissionRequest && (PermissionHelper.getInstance().isFirstRequest(parentActivity.getActivity(), PHOTO_PERMISSION)||!bFirstRequest)) {
			String[] perms = PHOTO_PERMISSION;
            PermissionHelper.getInstance().requestPermissions(this, perms, 1, false, bShowRationale);
            haveShowedPermissionRequest = true;
        }


		// The local grid is refreshed on every resume when an owner exists.
		if (source == Source.Local) {
            if(parentActivity != null)
                refreshGridSource();
        }
		try {
			// Both this page and the host's current source must be a Dropbox variant, so Dropbox
			// pages that are not in front do nothing.
			if ((Source.Dropbox == source || Source.DropboxListAll == source) && (parentActivity.getCurrentSource() == Source.Dropbox||parentActivity.getCurrentSource() == Source.DropboxListAll)) {

				DropboxGalleryProvider dropboxProvider = (DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox);
				dropboxProvider.mContext = parentActivity.getActivity();
				// No OAuth2 token from Auth and no sign status means the login has not completed.
				if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {
					if (!parentActivity.providers.get(Source.Dropbox).didLogin() && web != null) {
						DefaultHolder.getDefault().post(new SelectPhotoHintEvent());
						this.web.requestFocus(View.FOCUS_DOWN);
						showProgress(getString(R.string.TXT_FETCHING), getString(R.string.TXT_GETTING_HISTORY_MSG));
						dropboxProvider.getLoginURL();
						changeViewStateTo(ViewState.Login);
						currentAlbum = null;
					}
					// When no login is in progress, failure is reported and the page falls back to
					// the album list, but only if Dropbox is still the host's source.
					if (!DropboxGalleryProvider.isLogining) {
						if (parentActivity.getCurrentSource() == Source.Dropbox||parentActivity.getCurrentSource() == Source.DropboxListAll) {
							loginFailed();
							changeViewStateTo(ViewState.AlbumList);
						}
						DropboxGalleryProvider.isLogining = false;
					}
				}
				else{
					// A token exists, so the keys are stored and the photo list is shown.
					try{
						dropboxProvider.storeKeys();
						changeViewStateTo(ViewState.PhotoList);
						if (currentAlbum == null || currentAlbum.path == null) {
							// DropboxListAll is looked up under Source.Dropbox, matching the
							// provider cast above.
							Source req = source == Source.DropboxListAll ? Source.Dropbox : source;
							currentAlbum = parentActivity.providers.get(req).getRootAlbum();
						}

						// The static logged-in flag limits grid setup to the first resume after
						// login; later resumes skip it.
						if (!DropboxGalleryProvider.GetLoggedIn()) {
							setupGridSource(false);
						}
						DropboxGalleryProvider.setLoggedIn(true);
						DefaultHolder.getDefault().post(new RefreshSelectPhotoNumberEvent());
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
			}
			// Restores the scroll position unless the page is back from the full-screen browser
			// outside V2 mode; positions -1 and 0 need no scroll.
			if (parentActivity.isSelectPhotoV2Mode()|| !FullScreenPhotoBrowserActivity.isFullScreenBack) {
				if (currentAlbum != null && currentAlbum.latestPosition != -1
						&& currentAlbum.latestPosition != 0)
					mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
			} else {
				refreshBackFromFullScreen();
				setBottomBar();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        // For these three app types a hidden Google Drive page does nothing; every other case goes
        // to the reload branch.
        if (((LibManager.getInstance().getLibConfig().getAppType() == LibConfig.AppType.FCUK) ||
                (LibManager.getInstance().getLibConfig().getAppType() == LibConfig.AppType.INK) ||
				(LibManager.getInstance().getLibConfig().getAppType() == LibConfig.AppType.POSTGRAM)) && !isVisible()
				&& source == Source.GoogleDrive) {
        } else {
			// SnapFish, FreePrints, RecentPhotos and Local are not counted as remote here.
			boolean bRemoteProvider = source == Source.Dropbox || source == Source.DropboxListAll || source == Source.OneDrive || source == Source.GoogleDrive ||
					source == Source.Picasa || source == Source.Instagram || source == Source.Facebook;
            if (state == ViewState.PhotoList && bRemoteProvider) {
                setupGridSource(true);
            }
			// The update flag is cleared before the reload, so one media-store change triggers one
			// local reload.
			if (state == ViewState.PhotoList && source == Source.Local && MediaStoreImageUpdateManager.getInstance().bLocalImageUpdated) {
				MediaStoreImageUpdateManager.getInstance().bLocalImageUpdated = false;
				setupGridSource(true);
			}
        }
			
	}


}

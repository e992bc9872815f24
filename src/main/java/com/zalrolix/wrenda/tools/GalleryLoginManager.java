/*
 * Maps each gallery source to its provider's static sign-in state and sign-out call, behind a
 * single instance created on first use. getLoginStatusBySource picks the provider's getSignStatus
 * for the given source. signoutBySource asks that same method first and stops early when the
 * source is not signed in. signOutAllSource calls several providers' sign-out directly, without
 * any status check.
 */
package com.zalrolix.wrenda.tools;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;

public class GalleryLoginManager {

    /**
     * Picasa and GoogleDrive both dispatch to GoogleAPIProvider in the methods below, so they
     * always report the same status here. Unknown, Local and FreePrints have no provider case.
     */
    public enum GallerySource {
        Unknown,
        Local,
        Instagram,
        Facebook,
        Picasa,
        Dropbox,
        OneDrive,
        GoogleDrive,
        FreePrints,
        SnapFish,
    }

    private static GalleryLoginManager instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GalleryLoginManager getInstance() {
        if ( instance == null ) {
            instance = new GalleryLoginManager();
        }
        return instance;
    }

    private GalleryLoginManager() {}

    /**
     * The source must be non-null, because a switch on a null enum throws NullPointerException
     * before any case runs.
     */
    public boolean getLoginStatusBySource(final GallerySource source) {
        boolean signStatus;
        switch (source) {
            case Instagram:
                signStatus = InstagramGalleryProvider.getSignStatus();
                break;
            case Facebook:
                signStatus = FacebookGalleryProvider.getSignStatus();
                break;
            case Picasa:
                signStatus = GoogleAPIProvider.getSignStatus();
                break;
            case Dropbox:
                signStatus = DropboxGalleryProvider.getSignStatus();
                break;
            case OneDrive:
                signStatus = OneDriveGalleryProvider.getSignStatus();
                break;
            case GoogleDrive:
                signStatus = GoogleAPIProvider.getSignStatus();
                break;
            case SnapFish:
                signStatus = SnapFishGalleryProvider.getSignStatus();
                break;
            // Unknown, Local and FreePrints reach this branch and always report signed out.
            default:
                signStatus = false;
                break;
        }

        Logger.debug(GalleryLoginManager.class.getSimpleName(), "getLoginStatusBySource--->" + source.toString() + ": " + String.valueOf(signStatus));
        return signStatus;
    }

    /**
     * The status check runs first, so a source that reports false (including Unknown, Local and
     * FreePrints) only logs an error. The fragment is used only by the Google cases.
     */
    public void signoutBySource(final GallerySource source, final Fragment fragment) {
        if (getLoginStatusBySource(source) == false) {
            Logger.error(GalleryLoginManager.class.getSimpleName(), "signoutBySource--->Already signout!");
            return;
        }

        Logger.debug(GalleryLoginManager.class.getSimpleName(), "signoutBySource--->" + source.toString());
        switch (source) {
            case Instagram:
                InstagramGalleryProvider.signout();
                // Instagram sign-out is always paired with clearing its token-expired flag, here
                // and in signOutAllSource.
                InstagramGalleryProvider.setTokenExpired(false);
                break;
            case Facebook:
                FacebookGalleryProvider.signout();
                break;
            case Picasa:
                // Picasa and GoogleDrive pass the caller's fragment, which may be null, through to
                // GoogleAPIProvider.
                GoogleAPIProvider.signout(fragment);
                break;
            case Dropbox:
                DropboxGalleryProvider.signout();
                break;
            case OneDrive:
                OneDriveGalleryProvider.signout();
                break;
            case GoogleDrive:
                GoogleAPIProvider.signout(fragment);
                break;
            case SnapFish:
                SnapFishGalleryProvider.signout();
                break;
            default:
                break;
        }
    }

    /**
     * Calls each listed provider's sign-out regardless of its current status, and passes a null
     * fragment to the Google sign-out.
     */
    public void signOutAllSource() {
        InstagramGalleryProvider.signout();
        InstagramGalleryProvider.setTokenExpired(false);
        FacebookGalleryProvider.signout();
        GoogleAPIProvider.signout(null);
        DropboxGalleryProvider.signout();
        OneDriveGalleryProvider.signout();
    }
}

/*
 * Shared base for Google gallery providers. The login URL and sign-in status are delegated to the
 * GoogleAPIProvider singleton, and a failed login redirect is reported to the receiver. Subclasses
 * supply album and photo enumeration.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

import java.lang.ref.WeakReference;

/**
 * Base class for Google-backed gallery providers.
 */
public abstract class GoogleGalleryProvider extends BaseGalleryProvider {

    private static final String TAG = GoogleGalleryProvider.class.getSimpleName();
    /**
     * Held weakly so the provider does not keep the fragment alive; each use checks that the
     * reference has not been cleared.
     */
    public WeakReference<IGalleryReceiver> receiver;

    public GoogleGalleryProvider(SelectPhotoFragment activity) {
        receiver = new WeakReference<>(activity);
    }

    /*
    * return a login URL for the provider.
    */
    @Override
    public String getLoginURL() {
        return GoogleAPIProvider.getInstance().getLoginURL();
    }
    /*
     * URL load complete.
     */
    @Override
    public void pageFinished(String url) {
        // loginFailed is sent only for pages whose URL starts with the Google redirect URL and
        // contains "error" anywhere; all other pages are ignored.
        if (url.startsWith(GoogleAPIProvider.kGoogleRedirectURL)) {
            if (url.contains("error")) {
                if (receiver != null && receiver.get() != null)
                    receiver.get().loginFailed();
            }
        }
    }
    @Override
    public boolean didLogin() {
        return GoogleAPIProvider.getSignStatus();
    }
    /*
     * Initial call to enumerate all top level Albums.
     */
    @Override
    public abstract boolean enumAlbums();
    @Override
    public abstract boolean enumPhotos(Album collection, boolean refresh) ;
}

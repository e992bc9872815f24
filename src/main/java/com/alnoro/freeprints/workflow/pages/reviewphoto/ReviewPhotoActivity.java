/*
 * Hosts ReviewPhotoFragment for a single album, named by the "album_id" extra, and owns the
 * adapters that screen uses. onCreate shows the fragment before building the
 * FreePrintsGalleryProvider, because the provider is given that fragment. While resumed, the
 * activity registers NetConnectionChangedReceiver and observes it, and on losing connectivity it
 * hides the fragment's progress and shows a network-error toast. Results for request code 101 are
 * forwarded to the fragment as login success or failure, and any configuration change forces
 * portrait orientation.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.workflow.selectphoto.common.AlbumAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.BasePhotoAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.OnlinePhotoAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrendait.R;

import java.util.Observable;
import java.util.Observer;

public class ReviewPhotoActivity extends FBYActivity implements Observer {
    private ReviewPhotoFragment photoFragment;
    public FreePrintsGalleryProvider photoSource;
    public BasePhotoAdapter photoAdapter;
    public AlbumAdapter albumAdapter;
    public String albumId;
    private ProgressDialog progressDialog;
    private NetConnectionChangedReceiver connectionReceiver = new NetConnectionChangedReceiver();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviewphoto);

        // The album id is passed to the fragment and is null when the extra is missing.
        this.albumId = getIntent().getStringExtra("album_id");

        // A new activity instance starts with this field null, so each onCreate creates a new
        // fragment, which then replaces whatever is in content_layout.
        if (photoFragment == null) {
            photoFragment = ReviewPhotoFragment.newInstance(this, Source.FreePrints, albumId);
        }
        showFragment(photoFragment);

        // This must follow the fragment's creation, because the provider is constructed with
        // photoFragment.
        initPhotoSource(savedInstanceState);

        ActionBar sab = getSupportActionBar();
        if (sab != null) {
            sab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);

        // Within this class the dialog is only ever dismissed, in hideProgress.
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the login request's result is handled; every other request code goes no further
        // than super.
        if (requestCode != 101) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (photoFragment != null) {
                photoFragment.loginSuccess();
            }
        } else {
            if (photoFragment != null) {
                photoFragment.loginFailed();
            }
        }

    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    public void updateTitleText() {
        try {
            setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        hideProgress();
        updateTitleText();

        // Google analytics
        TrackerHelper.sendEvent(this, ReviewPhotoActivity.class.getName(),
                "Android-Screen-ReviewPhoto", "enter", 1L);

        if (connectionReceiver != null) {
            // Registration here pairs with unregistration in onPause, so the receiver is
            // registered only while the activity is resumed and never twice.
            connectionReceiver.getObservable().addObserver(this);

            // Registers BroadcastReceiver to track network connection changes.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectionReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The ImageLoader singleton is cleared, which empties the shared memory cache and not
            // just this screen's images.
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (photoFragment != null) {
            photoFragment.release();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (connectionReceiver != null) {
            connectionReceiver.getObservable().deleteObserver(this);
            unregisterReceiver(connectionReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            // Any other menu item goes to NavigationHelper. The method returns true in every case,
            // which marks each item as handled.
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Orientation is set back to portrait after any configuration change.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initPhotoSource(Bundle savedInstanceState) {
        photoSource = new FreePrintsGalleryProvider(photoFragment);

        albumAdapter = new AlbumAdapter(this, false);

        photoAdapter = new OnlinePhotoAdapter(this);
        // Selection is turned off, so photos on this screen can be viewed but not picked.
        photoAdapter.enableSelect(false);
    }

    public void setPhotoSourceSize(int width, int height) {
        try {
            // If this is called before initPhotoSource, the adapters are null; the
            // NullPointerException is caught and printed.
            albumAdapter.setupImageSize(width, height);
            photoAdapter.setupImageSize(width, height);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    // NetConnectionChangedReceiver related
    @Override
    public void update(Observable observable, Object data) {
        // Called through the receiver's Observable on every connectivity broadcast. Only a loss of
        // network is acted on, and regaining it does nothing here.
        try {
            if (!CommonUtils.isNetworkAvailable(this)) {
                if (photoFragment == null) {
                    return;
                }

                photoFragment.hideProgress();
                SafeToast.makeText(this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG)
                        .show();

            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment that is already added is only shown; otherwise it replaces whatever occupies
        // content_layout.
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.replace(R.id.content_layout, fragment);
        }
        try {
            // commit throws IllegalStateException once the activity's state has been saved, and
            // commitAllowingStateLoss then applies the transaction anyway, at the risk of losing
            // it if the activity is later restored.
            ft.commit();
        } catch (IllegalStateException ex) {
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void release() {

    }
}

/*
 * Hosts the photo-picking screen. onCreate builds a SelectPhotoMainFragment, configures it from
 * intent extras (picker mode, single selection, PNG and square-photo flags, recent mode, tips) and
 * records a starting album. onResume hands that album to the fragment once and then clears it. The
 * lifecycle hooks report screen display, hiding and home taps to the analytics interface obtained
 * from LibManager, and pair the promo overlay receiver's registration with onPause. Back presses
 * and activity results are delegated to the fragment, except that unrecognised request codes go to
 * the Facebook provider's callback manager. The class also offers a static yes/no dialog helper
 * and a progress dialog for restore waits.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;

import java.io.Serializable;

public class SelectPhotoActivity extends FBYActivity {

    private static final String TAG = SelectPhotoActivity.class.getSimpleName();
    private ProgressDialog dlgProgress;
    private SelectPhotoMainFragment select_photo_main_fragment;


    /**
     * Set in onCreate and consumed in onResume, which nulls it so that the starting location is
     * applied only on the first resume after creation.
     */
    private Album previous_album;
    private Source previous_source;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keeps the fragment's selected index across a configuration change, or 0 when the
        // fragment has been released.
        return select_photo_main_fragment == null ? 0 : select_photo_main_fragment.getSelectedIndex();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate:  this = " + SelectPhotoActivity.this);
        setContentView(ResourceIds.Layout.fplib_activity_selectphoto_new);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();

        FrameLayout content_view = (FrameLayout) findViewById(ResourceIds.IdRes.container);
        if (content_view != null) {
            select_photo_main_fragment = new SelectPhotoMainFragment();
            if (intent != null) {
                //setup some fragment property before got to it.
                SelectPhotoPicker.PickerMode mode = SelectPhotoPicker.PickerMode.valueOf(intent.getIntExtra("mode", SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO.ordinal()));
                boolean isSingleMode = intent.getBooleanExtra("singlemode", false);
                boolean forceEnableSelectMode = intent.getBooleanExtra("forceEnableSelectMode", true);
                boolean noPNG = intent.getBooleanExtra("noPNG", false);
                boolean isSupportSquarePhoto = intent.getBooleanExtra("isSupportSquarePhoto", true);
                select_photo_main_fragment.setNoPNG(noPNG);
                select_photo_main_fragment.setSupportSquarePhoto(isSupportSquarePhoto);

                select_photo_main_fragment.setPickerMode(mode);
                select_photo_main_fragment.setSingleSelectMode(isSingleMode);
                select_photo_main_fragment.setForceEnableSelectMode(forceEnableSelectMode);
                // Recent mode and the latest album apply only to single selection with select mode
                // forced on. When "isSupportRecent" is absent, only the PhotoBooks product enables
                // recent mode, using isSingleMode, which is always true at this point.
                if (isSingleMode && forceEnableSelectMode) {
                    boolean isSupportRecent;
                    if (intent.hasExtra("isSupportRecent")) {
                        isSupportRecent = intent.getBooleanExtra("isSupportRecent", false);
                        select_photo_main_fragment.setRecentMode(isSupportRecent);
                    } else {
                        //when this flag is not set, the singlemode flag is used instead.
                        if (AppConfig.getAppName() == ProductType.PhotoBooks) {//only for photobooks.
                            select_photo_main_fragment.setRecentMode(isSingleMode);
                        }
                    }
                    previous_album = BaseGalleryProvider.getLatestAlbum();
                } else {
                    // Outside that case, a "target_source" extra opens on that source through an
                    // Album carrying only its `from`; with no such extra, the latest album is
                    // used.
                    Serializable serializable = intent.getSerializableExtra("target_source");
                    if (serializable != null) {
                        Source source = (Source) serializable;
                        previous_album = new Album();
                        previous_album.from = source;
                    } else {
                        previous_album = BaseGalleryProvider.getLatestAlbum();
                    }
                }
                select_photo_main_fragment.setTips(intent.getStringExtra("tips"));
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if(select_photo_main_fragment.isAdded()){
                ft.show(select_photo_main_fragment);
            }
            else{
                ft.replace(ResourceIds.IdRes.container, select_photo_main_fragment);
            }

            // commit throws IllegalStateException once the activity state has been saved; the
            // exception is printed and the fragment is not attached.
            try{
                ft.commit();
            }catch(IllegalStateException e){
                e.printStackTrace();
            }
        }
        // When the common interface accepts this intent, the Dropbox thumbnail cacher is shut
        // down.
        if(LibManager.getInstance().getSelectPhotoCommonInterface() != null
                && LibManager.getInstance().getSelectPhotoCommonInterface().checkIntent(this, intent)) {
            DropboxThumbnailCacher.sharedController().ShutDown();
        }
    }

    @Override
    protected void release() {
        // Drops the fragment reference; the back handler, getLastSource, gotoLocalGallery and
        // startOver all check for null afterwards.
        select_photo_main_fragment = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause: this = " + SelectPhotoActivity.this);
        unRegisterPromoOverlayReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume: this = " + SelectPhotoActivity.this);
        if (previous_album != null) {
            // The source is always passed on, but an album with a null id is dropped first, so the
            // fragment receives only the source.
            previous_source = previous_album.from;
            if(previous_album.id == null){
                previous_album = null;
            }
            select_photo_main_fragment.setPreviousSourceLocation(previous_source, previous_album);
            previous_album = null;
        }
        boolean isMulti = false;
        if (select_photo_main_fragment != null && !select_photo_main_fragment.isSingleSelectMode()) {
            isMulti = true;
        }
        if (isMulti) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int device_width = metrics.widthPixels;
            int device_height = metrics.heightPixels;
            
        }
        // The save-order dialog is offered only in MODE_SELECTPHOTO, and only when the static
        // updater has been set.
        if(select_photo_main_fragment != null
                && select_photo_main_fragment.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO){
            if(SelectPhotoMainFragment.internalSelectPhotoUpdater != null){
                SelectPhotoMainFragment.internalSelectPhotoUpdater.showSaveOrderDialog(this);
            }
        }
        if(LibManager.getInstance().getCommonInterface() != null) {
            LibManager.getInstance().getCommonInterface().showPromoOverlay(this);
        }

        // Registered on every resume and unregistered in onPause, so at most one registration is
        // live while the screen is in the foreground.
        registerPromoOverlayReceiver();
    }

    @Override
    protected void onPromoOverlayReceive() {
        if(LibManager.getInstance().getCommonInterface() != null) {
            LibManager.getInstance().getCommonInterface().onPromoOverlayReceive(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        // If super.onStart throws IllegalStateException, the app relaunches its main launcher
        // activity and this screen finishes instead of showing.
        try {
            super.onStart();

            if(LibManager.getInstance().getAmplitudeInterface() != null) {
                LibManager.getInstance().getAmplitudeInterface().photoSelectionScreenDisplayed();
            }
        }catch(IllegalStateException e){
            CommonUtils.launchMainLauncherActivity(this);
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (LibManager.getInstance().getAmplitudeInterface() != null) {
            LibManager.getInstance().getAmplitudeInterface().photoSelectionScreenHidden();
        }

        // Clears the picker's shown flag whenever this screen stops.
        if(SelectPhotoPicker.isShown()){
            SelectPhotoPicker.resetIsShown();
        }
    }

    public Source getLastSource(){
        try{
            return select_photo_main_fragment == null ? null : select_photo_main_fragment.getLastSource();
        }catch(Exception e){
            Logger.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Builds and shows the dialog on the main thread through LibManager.postInMainQuery, so
     * callers may be on any thread. The title is set only when one is given. The buttons are
     * recoloured after show(), because AlertDialog creates them only then.
     */
    public static void showConfirmDialog(final SelectPhotoPicker.PhotoWillSelectReturnType returnType, final Activity context, final DialogInterface.OnClickListener yeslistener, final DialogInterface.OnClickListener nolistener){
        //show confirm dialog
        LibManager.getInstance().postInMainQuery(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(returnType.dialogTitle != null){
                    builder.setTitle(returnType.dialogTitle);
                }
                builder.setMessage(returnType.dialogMessage)
                        .setPositiveButton(context.getString(ResourceIds.StringIds.TXT_YES), yeslistener)
                        .setNegativeButton(context.getString(ResourceIds.StringIds.TXT_NO), nolistener);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        context.getResources().getColor(ResourceIds.ColorRes.colorPrimary));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        context.getResources().getColor(ResourceIds.ColorRes.colorPrimary));
            }
        });
    }
    public void gotoLocalGallery(){
        if(select_photo_main_fragment != null) {
            select_photo_main_fragment.gotoLocalGallery();
        }
    }
    @Override
    public void onBackPressed() {
        // Without a fragment, Back behaves normally. Otherwise the activity closes only when
        // goBackIfNeeded returns true, and the analytics tap is reported only in that case.
        if(select_photo_main_fragment == null){
            super.onBackPressed();
            if (LibManager.getInstance().getAmplitudeInterface() != null) {
                LibManager.getInstance().getAmplitudeInterface().photoSelectionScreenHomeButtonTapped();
            }
        }else{
            if(select_photo_main_fragment.goBackIfNeeded() ){
                super.onBackPressed();
                if (LibManager.getInstance().getAmplitudeInterface() != null) {
                    LibManager.getInstance().getAmplitudeInterface().photoSelectionScreenHomeButtonTapped();
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        // Request codes 101 and 3 go to the fragment; every other code goes to the Facebook
        // provider's callback manager.
        if (requestCode == 101 || requestCode == 3) {
            select_photo_main_fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            try {
                FacebookGalleryProvider facebookProvider = (FacebookGalleryProvider) select_photo_main_fragment.getProviders().get(Source.Facebook);
                facebookProvider.callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                // If the Facebook provider lookup or cast fails, the UI thread shows a network
                // error when offline and falls back to the local gallery, ignoring any failure
                // from that fallback.
                SelectPhotoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonUtils.isNetworkAvailable(LibManager.getInstance().getContext()) == false){
                            SafeToast.makeText(SelectPhotoActivity.this, ResourceIds.StringIds.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                        }
                        try{
                            SelectPhotoActivity.this.gotoLocalGallery();
                        }catch(Exception e2){

                        }
                    }
                });
                Logger.e(TAG, e.toString());
            }
        }
    }
    // -----------------------selectphoto update format related-------------------------

    public void endWaitRestore() {
        if(dlgProgress != null){
            dlgProgress.dismiss();
        }
    }
    /**
     * Reuses a single dialog and returns early while it is showing, so repeated calls do not stack
     * dialogs. Because the dialog is not cancelable, endWaitRestore has to dismiss it. Exceptions
     * are swallowed.
     */
    public void startWaitResotre() {
        try {
            if (dlgProgress == null) {
                dlgProgress = new ProgressDialog(this);
            }
            if(dlgProgress.isShowing()){
                return;
            }
            dlgProgress.setTitle(ResourceIds.StringIds.TXT_LOADING);
            dlgProgress.setMessage(LocaleUtils.getString(ResourceIds.StringIds.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
        } catch (Exception e) {
        }
    }

    /**
     * Clears the fragment's photo data; any failure is printed and ignored.
     */
    public void startOver() {
        try{
            if(select_photo_main_fragment!=null)
                select_photo_main_fragment.clearPhotoDataSource();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

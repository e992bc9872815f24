/*
 * Hosts the photo picker fragment inside a bottom sheet dialog and passes picker bus events on to
 * a listener. Creating the view inflates the layout, starts face detection, and commits a
 * SelectPhotoMainFragment set up for half-screen multi-select into the child container. Each
 * onStart registers the Otto handler, restores the previous source location, and gives the sheet a
 * half-screen peek height plus a callback that snaps it back when dragged; onStop unregisters the
 * handler. Top-bar, screen-mode and camera events update the stored status and call the listener's
 * onDone or onCameraPhoto.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.a.PhotoEntry;
import com.zalrolix.fplib.event.SelectPhotoFullScreenEvent;
import com.zalrolix.fplib.event.SelectPhotoHalfScreenEvent;
import com.zalrolix.fplib.event.SelectPhotoTopBarLeftButtonEvent;
import com.zalrolix.fplib.event.SelectPhotoTopBarRightButtonEvent;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.tools.DefaultHolder;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.squareup.otto.Subscribe;

public class SelectPhotoBottomDialog extends BottomSheetDialogFragment {

    private View rootView;
    private SelectPhotoMainFragment mSelectPhotoMainFragment;
    /**
     * Only written by setSelectPhotoStatus from bus events; nothing here reads it back or applies
     * it to the layout.
     */
    private SELECTPHOTO_STATUS mStatus = SELECTPHOTO_STATUS.COLLAPSE;

    /**
     * May stay null; every callback checks it first.
     */
    private ISelectPhotoDialogListner listner;

    /**
     * Used when the framework recreates the fragment; the listener is then resolved in onAttach.
     */
    public SelectPhotoBottomDialog() {
    }

    public SelectPhotoBottomDialog(ISelectPhotoDialogListner listner) {
        this.listner = listner;
    }

    /**
     * Resolves a listener only when the constructor gave none, preferring the parent fragment over
     * the host context; if neither implements the interface, callbacks are skipped.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (listner == null) {
            if (getParentFragment() instanceof ISelectPhotoDialogListner) {
                listner = (ISelectPhotoDialogListner) getParentFragment();
            } else if (context instanceof ISelectPhotoDialogListner) {
                listner = (ISelectPhotoDialogListner) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the dialog attaches it to the sheet; the layout must contain
        // R.id.layout_selectphoto, the container used by showFragments.
        rootView = inflater.inflate(R.layout.fplib_dialog_fragment_selectphoto, container, false);
        // Face detection is initialised before initUI creates the main fragment.
        FaceDetectionManager.getInstance().init(getContext());
        initUI();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A non-null main fragment means initUI ran, so the shared Dropbox thumbnail cacher is
        // shut down with the dialog.
        if (mSelectPhotoMainFragment != null) {
            DropboxThumbnailCacher.sharedController().ShutDown();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so bus events only arrive between start and
        // stop.
        DefaultHolder.getDefault().register(ottoBusEventHandler);

        try {
            // With no recorded source or album, falls back to Source.Local and no album; any
            // exception is logged so onStart still reaches fixHeight.
            if (mSelectPhotoMainFragment != null && (mLatestAlbum!=null || mLatestSource!=null)) {
                mSelectPhotoMainFragment.setPreviousSourceLocation(mLatestSource, mLatestAlbum);
            } else {
                mSelectPhotoMainFragment.setPreviousSourceLocation(Source.Local, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after super.onStart, once rootView has been placed inside the sheet container whose
        // BottomSheetBehavior fixHeight looks up.
        fixHeight();
    }

    @Override
    public void onStop() {
        super.onStop();
        DefaultHolder.getDefault().unregister(ottoBusEventHandler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The Facebook login callback manager needs the activity result; a missing provider,
            // failed cast or null is caught and logged.
            FacebookGalleryProvider fb = (FacebookGalleryProvider)mSelectPhotoMainFragment.getProviders().get(Source.Facebook);
            fb.callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum SELECTPHOTO_STATUS {
        COLLAPSE,
        HALFSCREEN,
        FULLSCREEN
    }

    /**
     * Sets the library-wide V2 flag, then configures the fragment as multi-select and half-screen
     * before it is committed.
     */
    private void initUI() {
        LibManager.getInstance().setSelectPhotoV2Mode(true);
        mSelectPhotoMainFragment = new SelectPhotoMainFragment();
        mSelectPhotoMainFragment.setChangeLayout(true);
        mSelectPhotoMainFragment.setSingleSelectMode(false);
        mSelectPhotoMainFragment.setHalfScreenSelectMode(true);
        showFragments();
    }

    /**
     * Shows the fragment if it is already added, otherwise places it in the container;
     * commitAllowingStateLoss avoids the saved-state check, and any IllegalStateException is still
     * logged.
     */
    private void showFragments() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mSelectPhotoMainFragment.isAdded()) {
            transaction.show(mSelectPhotoMainFragment);
        } else {
            transaction.replace(R.id.layout_selectphoto, mSelectPhotoMainFragment);
        }

        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns early when onCreateView has not run yet.
     */
    private void fixHeight() {
        if (rootView==null) {
            return;
        }
        View parent = (View) rootView.getParent();
        // BottomSheetBehavior.from requires the parent to carry that behavior, or it throws
        // IllegalArgumentException.
        mBottomSheetBehavior = BottomSheetBehavior.from(parent);
        mBottomSheetBehavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        // Peek height is half the screen, e.g. 2400 px tall gives a 1200 px peek.
        mBottomSheetBehavior.setPeekHeight(screenHeight/2);
    }

    private BottomSheetBehavior<View> mBottomSheetBehavior;
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View v, int newState) {
            // Dragging is not allowed: snap the sheet back to collapsed
            if (newState== BottomSheetBehavior.STATE_DRAGGING) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onSlide(@NonNull View v, float newState) {
        }
    };


    /**
     * Ignores null and only records the new value; no layout change happens here.
     */
    public void setSelectPhotoStatus(SELECTPHOTO_STATUS newStatus) {
        if (newStatus==null)
            return;

        if (newStatus == null || mStatus != newStatus) {
            mStatus = newStatus;
        }
    }

    private Album mLatestAlbum;
    private Source mLatestSource;

    private final Object ottoBusEventHandler = new Object() {
        @Subscribe
        public void onSelectPhotoTopBarLeftButtonEvent(SelectPhotoTopBarLeftButtonEvent event) {
            setSelectPhotoStatus(SELECTPHOTO_STATUS.COLLAPSE);
        }

        @Subscribe
        public void onSelectPhotoTopBarRightButtonEvent(SelectPhotoTopBarRightButtonEvent event) {
            // Right button collapses and then reports completion.
            setSelectPhotoStatus(SELECTPHOTO_STATUS.COLLAPSE);
            if (listner!=null) {
                listner.onDone();
            }
        }

        @Subscribe
        public void onSelectPhotoFullScreenEvent(SelectPhotoFullScreenEvent event) {
            setSelectPhotoStatus(SELECTPHOTO_STATUS.FULLSCREEN);
        }

        @Subscribe
        public void onSelectPhotoHalfScreenEvent(SelectPhotoHalfScreenEvent event) {
            setSelectPhotoStatus(SELECTPHOTO_STATUS.HALFSCREEN);
        }

        // Otto dispatches by parameter type, so any PhotoEntry posted on the bus arrives here; its
        // Photo is passed to the listener.
        @Subscribe
        public void onSelectPhotoTakePhotoEvent(PhotoEntry photoEntry) {
            if (photoEntry==null)
                return;

            Photo photo = photoEntry.getPhoto();
            if (listner !=null) {
                listner.onCameraPhoto(photo);
            }
        }
    };

    public interface ISelectPhotoDialogListner {
        void onCameraPhoto(Photo photo);
        void onDone();
    }

}

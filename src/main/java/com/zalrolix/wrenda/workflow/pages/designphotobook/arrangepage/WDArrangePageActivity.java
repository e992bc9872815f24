/*
 * Hosts the landscape arrange-pages screen. onCreate builds an ArrangePageFragment for the latest
 * gallery album, wires the undo/redo view and shake detection to the shared PhotoBookUndoManager,
 * and listens for page-index broadcasts. Undo and redo load a stored PhotoBook, save it, make it
 * the current book and refresh the fragment at that book's page. Turning to portrait or pressing
 * back ends the screen with a result saying whether the order changed. A photo picked for a page
 * is added to that page and handed to WDSelectCoverActivity, whose result goes back to the
 * fragment through onActivityResult.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.SensorManageHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.UndoRedoView;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookUndoManager;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDArrangePageActivity extends FBYActivity {
    private static final String logTag = WDArrangePageActivity.class.getSimpleName();

    /**
     * Album passed to the fragment; left null when the latest album has no id.
     */
    private Album selectedAlbum;
    /**
     * Source of the latest album, kept even when the album itself is dropped for lacking an id.
     */
    private Source selectedSource;
    private ArrangePageFragment arrangeFragment;
    /**
     * Returned under "isOrderChanged" when the screen ends, and reset to false each time that
     * result is set.
     */
    private boolean orderChanged = false;
    private SensorManageHelper sensorHelper;
    private UndoRedoView undoRedoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_arrangepage);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(CountryLocale.getString(R.string.TXT_TITLE_ARRANGEPAGES));

        // Init album
        selectedAlbum = BaseGalleryProvider.getLatestAlbum();
        // When getLatestAlbum returns null, both album and source stay null.
        if (selectedAlbum != null) {
            selectedSource = selectedAlbum.from;
            // An album without an id is cleared, yet its source is still handed to the fragment.
            if (selectedAlbum.id == null) {
                selectedAlbum = null;
            }
        }

        // Add fragment
        arrangeFragment = new ArrangePageFragment();
        arrangeFragment.setSelectedAlbum(selectedAlbum, selectedSource);
        // The screen starts in landscape; a later switch to portrait finishes it in
        // onConfigurationChanged.
        arrangeFragment.setInitIsLandscape(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, arrangeFragment);
        // commit schedules the add rather than running it at once, so the fragment is not attached
        // yet when the lines below run.
        transaction.commit();

        // Hide status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Registered on the application-wide manager, which holds this activity through the
        // receiver until it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(
                pageIndexReceiver, new IntentFilter("dialog_enlarge_shrink"));

        undoRedoView = findViewById(R.id.btnUndo);
        // The cast requires the undo/redo view's parent in the layout to be a FrameLayout; the
        // margin lifts the view 20 dp above the bottom edge.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) undoRedoView.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dipToPixels(this, 20f);
        undoRedoView.setRedoUnoCallBack(new UndoRedoView.UndoRedoCallBack() {
            @Override
            public void onClick(int flag) {
                // Flag 1 steps back in the undo history; every other value steps forward.
                if (flag == 1) {
                    PhotoBook book = PhotoBookUndoManager.INSTANCE.loadPreviousBook();
                    // A null book means there is no earlier state, so nothing changes.
                    if (book != null) {
                        // The restored book is saved and made current before the fragment is told
                        // to refresh, so stored data and the current-book pointer already agree
                        // when it redraws.
                        book.save();
                        PhotoBookManager.getInstance().setCurrentPhotoBook(book);
                        if (arrangeFragment != null) {
                            arrangeFragment.setSelection(book.getCurrentPageIndex());
                            arrangeFragment.notifyDataUpdated();
                        }
                    }
                } else {
                    // Redo mirrors undo: load the next snapshot, save it, make it current and
                    // refresh the fragment at its saved page.
                    PhotoBook book = PhotoBookUndoManager.INSTANCE.loadNextBook();
                    if (book != null) {
                        book.save();
                        PhotoBookManager.getInstance().setCurrentPhotoBook(book);
                        arrangeFragment.setSelection(book.getCurrentPageIndex());
                        if (arrangeFragment != null) {
                            arrangeFragment.notifyDataUpdated();
                        }
                    }
                }
            }
        });

        // Registers on the shared undo manager a callback that receives whether undo and redo are
        // available.
        PhotoBookUndoManager.INSTANCE.setSaveCallBack(new PhotoBookUndoManager.BookStatusCallback() {
            @Override
            public void onBookStatusChange(boolean unDoEnable, boolean reDoEnable) {
                Logger.i("UndoRedoManager", "unDoEnable= " + unDoEnable + "  reDoEnable=  " + reDoEnable);

                // With neither direction available the view is reset; otherwise its buttons are
                // updated and it is shown.
                if (!unDoEnable && !reDoEnable) {
                    undoRedoView.resetView();
                } else {
                    undoRedoView.updateViewStatus(unDoEnable,reDoEnable);
                    undoRedoView.show();
                }
            }
        });

        // A shake brings up the undo/redo controls; the helper is started in onResume and stopped
        // in onPause, so shakes count only while the activity is in the foreground.
        sensorHelper = new SensorManageHelper(this);
        sensorHelper.setOnShakeListener(new SensorManageHelper.OnShakeListener() {
            @Override
            public void onShake() {
                PhotoBookUndoManager.INSTANCE.showUndoRedo();
            }
        });
    }

    @Override
    protected void release() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape is the screen's working orientation, so it only logs.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(logTag, "onConfigurationChanged--->Landscape!");
        } else {
            Logger.d(logTag, "onConfigurationChanged--->portrait!");

            // Rotating to portrait ends the screen the same way back does: RESULT_OK with the
            // order flag, which is then cleared.
            Intent aIntent = new Intent();
            aIntent.putExtra("isOrderChanged", orderChanged);
            setResult(Activity.RESULT_OK, aIntent);
            orderChanged = false;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "DesignPhotoBook-ArrangePage");
        if(sensorHelper != null) sensorHelper.start();
        // Each resume reports the fragment's current page index to the undo manager.
        PhotoBookUndoManager.INSTANCE.bookHasChanged(arrangeFragment.getPageViewIndex());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The current book is saved before super.onPause on every pause; getCurrentPhotoBook must
        // return a book at this point.
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
        super.onPause();

        if(sensorHelper != null) sensorHelper.stop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate on the same application-wide manager.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(pageIndexReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1006 is the request code doPopupSelectPhotoPicker uses for WDSelectCoverActivity;
        // results for these three codes go to the fragment, and all others stop here.
        if (requestCode == 1003 ||
            requestCode == 1005 ||
            requestCode == 1006) {
            arrangeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the same result as the portrait path and clears the flag before the default
        // back handling finishes the activity.
        Intent aIntent = new Intent();
        aIntent.putExtra("isOrderChanged", orderChanged);
        setResult(Activity.RESULT_OK, aIntent);
        orderChanged = false;
        super.onBackPressed();
    }

    public void setOrderChanged(boolean val) {
        orderChanged = val;
    }

    /**
     * Handles "dialog_enlarge_shrink" broadcasts; a missing "page_index" extra reads as -1 and is
     * ignored, so only indices of 0 and above trigger an update.
     */
    private final BroadcastReceiver pageIndexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = intent.getIntExtra("page_index", -1);

            if (index >= 0) {
                WDArrangePageActivity.this.doUpdateAfterEnlargeShrink(index);
            }
        }
    };

    // Shows the photo picker for the given page.
    public void doPopupSelectPhotoPicker(final WDPage photoslot){
        // The listener decides for each photo whether it may be chosen; on a choice it adds the
        // photo to this page and opens WDSelectCoverActivity.
        SelectPhotoPicker.show(this, true, null, null, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                // Front and rear cover pages skip the size limit entirely.
                if (photoslot.getPageType() == WDPage.PageType.CoverFront ||
                        photoslot.getPageType() == WDPage.PageType.CoverRear) {
                    return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
                }

                // photo.size is parsed as a decimal number of bytes; a null or empty size skips
                // the check.
                if (!TextUtils.isEmpty(photo.size)) {
                    long bytes = Long.valueOf(photo.size);
                    // 50 * 1024 * 1024 = 52,428,800 bytes, which fits in an int; a size of
                    // 60,000,000 gets the too-large dialog, while exactly 52,428,800 still passes.
                    long maxSize = 50 * 1024 * 1024;
                    if (bytes > maxSize) {
                        // The returned constant carries the dialog title and text set on it.
                        SelectPhotoPicker.PhotoWillSelectReturnType
                                type = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                        String content = CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                        type.setDialog(CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), content);
                        return type;
                    }
                }

                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoUnselected(Photo arg0) {
                // Do nothing
            }

            @Override
            public void photoSelected(String source, Photo photo, Album album, WDFaceResult faceResult) {
                // The new photo is tied to this page, added through the page's parent, and then
                // takes the item ID that call returns, so it points at the created PhotoItem.
                WDPhoto wdphoto = new WDPhoto();
                wdphoto.setParent(photoslot);
                wdphoto.setUseFaceInfo(true);
                PhotoItem item = photoslot.getParent().addPhotoForPhotoSlot(wdphoto, source, photo);
                wdphoto.setItemID(item.getItemID());
                // Face detection results from the picker are stored against the chosen photo.
                FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(faceResult, photo);

                Intent intent = new Intent(WDArrangePageActivity.this, WDSelectCoverActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The page's index in the current book, its layout value and the new photo tell
                // WDSelectCoverActivity what to show; jumptoeditpage is set to true.
                intent.putExtra("page_index",
                        PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(photoslot));
                intent.putExtra("layoutmode", photoslot.getLayout().getValue());
                intent.putExtra("photo", wdphoto);
                intent.putExtra("jumptoeditpage", true);

                // Request code 1006 routes the result through onActivityResult to the fragment.
                startActivityForResult(intent, 1006);
                overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public ArrayList<String> getPreviewList() {
                // Collect the distinct photo IDs of the page.

                List<PhotoItem> items = photoslot.copy().getAllPhotoItems();
                // Reads from a copy of the page and keeps the first occurrence of each non-empty
                // photo ID: IDs a, b, a and "" yield [a, b].
                ArrayList<String> sources = new ArrayList<String>();
                for(int i = 0; i < items.size(); i++) {
                    PhotoItem item = items.get(i);
                    item.getSource();
                    String sourceId = item.getPhotoId();

                    if(!TextUtils.isEmpty(sourceId)) {
                        if(!sources.contains(sourceId)) {
                            sources.add(sourceId);
                        }
                    }
                }

                return sources;
            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int count) {
                return null;
            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                return false;
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {

            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment parent) {

            }

            @Override
            public void pickerCancelled() {
            }

            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {

            }

            @Override
            public void pickerDismissed(Context context) {

            }
        });
    }

    public void doUpdateAfterEnlargeShrink(final int pageIndex) {
        // The isAdded check drops updates that arrive while the fragment is not attached to this
        // activity.
        if (arrangeFragment != null && arrangeFragment.isAdded()) {
            // The fragment is called with null as its first argument and the broadcast page index.
            arrangeFragment.doUpdateAfterEnlargeShrink(null, pageIndex);
        }
    }
}

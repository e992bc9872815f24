package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import java.util.ArrayList;

public class SelectPhotoFragment extends FBYBaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {
    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();
    protected Album currentAlbum;
    protected Source source;
    public ViewState state;
    protected Source mLatestSource;
    protected Album mLatestAlbum;
    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected boolean _stopSelectAll;
    protected boolean released = false;

    public SelectPhotoMainFragment parentActivity;
    public DropBoxSelectPhotoFragment mDropboxParentFragment;

    @Override
     public void OnClearAllFromCurrentAlbum() {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        final ArrayList<Integer> finshUpdateList = new ArrayList<>();
        // clear the selection of every photo in the current album
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll ||
                source == Source.OneDrive || source == Source.GoogleDrive) {
            // limitNumber starts at the number of selected photos and counts down with each
            // unselect, so the scan stops early once nothing selected is left.
            int limitNumber = parentActivity.getPhotoDataSource().size();
            // Adapter positions put the albums first, so photo index i is at adapter position i +
            // albumSize; every list built here holds adapter positions.
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int albumSize = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            // _stopSelectAll is reset at the start of each bulk operation, and the loop checks it
            // on every pass, so setting it to true mid-scan stops the loop.
            for (int i = 0; i < size && !_stopSelectAll; i++) {

                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null) {
                    // Date header tiles are never unselected; they go in a separate list so their
                    // status can be refreshed after the photo animations.
                    if (photo.isDateTile) {
                        finshUpdateList.add(i + albumSize);

                    } else {
                        // Only a successful unselect counts toward limitNumber, but the position
                        // is redrawn either way.
                        if (OnClearSelectionPhotoItem(i + albumSize)) {
                            --limitNumber;
                        }
                        updateList.add(i + albumSize);

                        if (limitNumber == 0) {
                            break;
                        }
                    }
                }
            }
        }
        if (parentActivity != null) {
            // The selection has already changed in the data by this point; only the animation,
            // bottom bar and menu refresh run on the UI thread.
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stuff that updates the UI
                    AnimatorsTogether(updateList, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, finshUpdateList);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }
    @Override
     public void OnClearLastSelectPhoto() {
        if(parentActivity == null){
            return;
        }
        Photo pt = parentActivity.getLastSelectedPhotoInRadioMode();
        Album at = parentActivity.getLastSelectedAlbumInRadioMode();
        if(pt != null && at != null) {
            parentActivity.onPhotoIsUnselected(at.name, pt, at);
            parentActivity.updateTitleText();
        }

    }

    /**
     * Returns true if the item was unselected, and also for a date tile, which has nothing to
     * unselect. Any exception is logged and gives false.
     */
    protected boolean OnClearSelectionPhotoItem(int position) {
        try {
            if (parentActivity == null) return false;
            if (parentActivity.mixRecycleAdapters == null)return false;

            Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
            if (photo != null) {
                if (photo.isDateTile) {
                    return true;
                }
                return parentActivity.onPhotoIsUnselected(this.currentAlbum.name, photo, this.currentAlbum);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
     public int getItemCountSameDateTitle(String selectedTitle, int position) {
        if (ViewState.PhotoList == state || Source.Dropbox == source || source == Source.DropboxListAll ||
                Source.OneDrive == source || Source.GoogleDrive == source) {
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int same_date_title_item_count = 0;
            for (int i = position; (i < size) && !_stopSelectAll; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null && !photo.isDateTile) {
                    if (TextUtils.isEmpty(photo.dateTitle) || !photo.dateTitle.equalsIgnoreCase(selectedTitle)) {
                        break;
                    }
                    same_date_title_item_count++;
                }
            }
            return same_date_title_item_count;

        }
        return 0;
    }


    @Override
     public void OnSelectAllSameDateTitleFromCurrentAlbum(String selectedTitle) {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();

        // do select all
        if (ViewState.PhotoList == state || Source.Dropbox == source || source == Source.DropboxListAll ||
                Source.OneDrive == source || Source.GoogleDrive == source) {
            int albumAdapterSize = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; (i < size) && !_stopSelectAll; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null && !photo.isDateTile) {
                    if (TextUtils.isEmpty(photo.dateTitle) || !photo.dateTitle.equalsIgnoreCase(selectedTitle)) {
                        continue;
                    }
                    final SelectPhotoPicker.PhotoWillSelectReturnType type = OnSelectPhotoItem(i + albumAdapterSize, parentActivity.getActivity(), currentAlbum);

                    // If a confirmation is needed, the dialog takes over and the scan stops.
                    // Choosing the first button runs a full select-all through the parent, and
                    // choosing the second goes on to the next step.
                    if (type == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        SelectPhotoMainFragment.showConfirmDialog(type, parentActivity.getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                parentActivity.onSelectAllClicked();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                parentActivity.onNextPressed();
                            }
                        });
                        break;
                    } else if (type == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                        break;
                    } else if (type != null && type.isSelectable()) {
                        updateList.add(i + albumAdapterSize);
                    }
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList, BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, null );
                }
            });
        }
        // This runs even when the state or source check skipped the scan.
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    @Override
     public void OnSelectAllFromCurrentAlbum() {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        final ArrayList<Integer> finshUpdateList = new ArrayList<>();
        // do select all
        if (ViewState.PhotoList == state || Source.Dropbox == source || source == Source.DropboxListAll ||
                Source.OneDrive == source || Source.GoogleDrive == source) {
            int albumAdapterSize = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int size = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

            for (int i = 0; (i < size) && !_stopSelectAll; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (photo != null) {
                    if (photo.isDateTile) {
                        finshUpdateList.add(i + albumAdapterSize);
                    } else {
                        final SelectPhotoPicker.PhotoWillSelectReturnType type = OnSelectPhotoItem(i + albumAdapterSize, parentActivity.getActivity(), currentAlbum);

                        if( type == null ){
                            continue;
                        }
                        if (type.isSelectable()) {
                            if (currentAlbum != null) {
                                updateList.add(i + albumAdapterSize);
                                currentAlbum.latestPosition = i + albumAdapterSize;
                                if(source == Source.DropboxListAll){
                                    currentAlbum.from = Source.DropboxListAll;
                                }
                                // A DropboxListAll source shares the Dropbox provider, which is
                                // why the lookup maps it to Dropbox while still passing the real
                                // source.
                                parentActivity.providers.get(source==Source.DropboxListAll?Source.Dropbox:source).setOperatedPosition(source==Source.DropboxListAll?currentAlbum:currentAlbum, source, currentAlbum.latestPosition);
                                if(source == Source.DropboxListAll) {
                                    parentActivity.setLatestPosition(currentAlbum);
                                }else {
                                    parentActivity.setLatestPosition(currentAlbum);
                                }
                            }
                        }

                    }
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList, BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, finshUpdateList);
                }
            });

        }

    }

    public void updateBottomBar() {
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    /**
     * Tries to select the item at an adapter position and returns the picker's verdict. A date
     * tile gives CAN_SELECT without selecting anything, and a missing parent, adapter, album or
     * photo gives CANNOT_SELECT.
     */
    protected SelectPhotoPicker.PhotoWillSelectReturnType OnSelectPhotoItem(int position, final Activity context, final Album album) {

        try {
            if (parentActivity == null) return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
            if (parentActivity.mixRecycleAdapters == null)return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
            if (album == null) return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;

            final Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
            if (photo != null && !photo.isDateTile) {
                SelectPhotoPicker.PhotoWillSelectReturnType ret = parentActivity.checkPhotoAddValid(this.currentAlbum.name, photo, context);
                // Only a selectable result goes on to select; any other verdict is returned as it
                // stands, with no change.
                if (ret.isSelectable()) {
                    // check if the same photo is already selected on another page
                    if (ret != SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT
                            && parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                        // Here the selection is deferred to the dialog's button. The method
                        // returns CANNOT_SELECT so that callers do not mark the cell as selected
                        // now.
                        parentActivity.alertAlreadySelectMessageByContext(context, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        parentActivity.onPhotoSelected(album.name, photo, album, null);
                                        context.invalidateOptionsMenu();
                                        // In single-select mode outside V2, one pick completes the
                                        // flow, so the hosting activity is finished.
                                        if (parentActivity.isSingleSelectMode()&&!parentActivity.isSelectPhotoV2Mode()) {
                                            context.finish();
                                            onFinished();
                                        }
                                        // The full-screen browser keeps its own count of
                                        // selections, which has to be bumped when the selection
                                        // happens through the dialog.
                                        if(context instanceof FullScreenPhotoBrowserActivity){
                                            try {
                                                FullScreenPhotoBrowserActivity fbrowserActivity = (FullScreenPhotoBrowserActivity) context;

                                                fbrowserActivity.increaseCurrentSelects();
                                            } catch (Exception err) {
                                               Logger.e(TAG, err.toString());
                                            }
                                        }
                                    }
                        });
                        return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;

                    }
                    parentActivity.onPhotoSelected(album.name, photo, album, null);
                    // The same single-select finish as in the dialog path, for a selection made at
                    // once.
                    if (parentActivity.isSingleSelectMode()&&!parentActivity.isSelectPhotoV2Mode()) {
                        context.finish();
                        onFinished();
                    }
                }
                return ret;

            }else{
                if(photo != null && photo.isDateTile){
                    return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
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
     public void setenableSelectAll(boolean flag) {
        parentActivity.setenableSelectAll(flag);
    }

    @Override
     public boolean finishGotAlbum(Album album) {
        if(this.released || this.parentActivity.providers == null ){
            transmitToOtherSource();
            return false;
        }
        // Select-all is enabled only when the loaded album is the current one and that album has
        // photos.
        if(album != null && this.currentAlbum != null && album.id != null && album.id.equalsIgnoreCase(this.currentAlbum.id) && this.currentAlbum._hasPhotos){
            if(parentActivity != null) {
                parentActivity.setenableSelectAll(true);
                setBottomBar();
            }
        }else if(album != null && this.currentAlbum != null && album.id != null && album.id.equalsIgnoreCase(this.currentAlbum.id) && !this.currentAlbum._hasPhotos){
            if(parentActivity != null) {
                parentActivity.setenableSelectAll(false);
            }
        }

        Album root = this.parentActivity.providers.get(source==Source.DropboxListAll?Source.Dropbox:source).getRootAlbum();

        // restore current album
        {


            boolean needRestore = false;
            // Restoring the last album applies in recent mode, in any app other than PhotoBooks,
            // or when adding pages.
            boolean restoreMode = (parentActivity.isRecentMode() || AppConfig.getAppName() != ProductType.PhotoBooks || parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES);
            if(restoreMode && source != Source.DropboxListAll) {
                boolean shouldRestoreForFacebook_FreePrints_Picasa_RecentPhotos = source == Source.Facebook || source == Source.FreePrints || source == Source.RecentPhotos || source == Source.Picasa || source==Source.Dropbox || (source==Source.DropboxListAll)||source==Source.SnapFish||Source.OneDrive == source||Source.GoogleDrive==source;
                if (source != Source.Local && shouldRestoreForFacebook_FreePrints_Picasa_RecentPhotos) {
                    // A restore happens only at the top level: with no album given (SnapFish
                    // instead reports a "root" album), and only when the last album browsed came
                    // from this same source.
                    if (mLatestSource == source && mLatestAlbum != null && (album == null || (source == Source.SnapFish && album != null && album.id.equalsIgnoreCase("root")))) {
                        if (Source.Dropbox == mLatestSource || Source.DropboxListAll == mLatestSource) {
                            // Dropbox, OneDrive and Google Drive restore only an album sitting
                            // directly under the provider's root.
                            if (mLatestAlbum.id != null && mLatestAlbum.parentID != null && mLatestAlbum.parentID.compareToIgnoreCase(root.id) == 0) {
                                needRestore = true;
                            }
                        } else if (((mLatestSource == Source.Facebook || mLatestSource == Source.FreePrints || mLatestSource == Source.Picasa || mLatestSource == Source.RecentPhotos) && mLatestAlbum.id != null && album == null) || (mLatestSource == Source.SnapFish && mLatestAlbum.id != null && source == Source.SnapFish && album != null && album.id.equalsIgnoreCase("root") && !mLatestAlbum.id.equalsIgnoreCase("root")) || ((Source.OneDrive == mLatestSource||Source.GoogleDrive==mLatestSource)&&mLatestAlbum.parentID != null && mLatestAlbum.parentID.equalsIgnoreCase(root.id))) {
                            needRestore = true;
                        }
                    }
                    if (needRestore) {
                        // we restore the album
                        changeViewStateTo(ViewState.PhotoList);
                        // mLatestAlbum is cleared so that the restore happens once. After that the
                        // grid is rebuilt for the restored album, and this call ends.
                        currentAlbum = mLatestAlbum;
                        mLatestAlbum = null;

                        setupGridSource(false);
                        return false;
                    }
                }
                // Picks up the scroll position saved on the matching selected album, matched by
                // source and by id ignoring case.
                for (Album ta : parentActivity.getSelectedAlbums()) {
                    if (currentAlbum != null && ta != null )
                        if (ta.from == currentAlbum.from && ta.id != null && currentAlbum.id != null && ta.id.equalsIgnoreCase(currentAlbum.id)) {
                            currentAlbum.latestPosition = ta.latestPosition;
                            break;
                        }
                }
            }
        }
        int lastPosition = parentActivity.providers.get(source==Source.DropboxListAll?Source.Dropbox:source).getLastPosition(this.currentAlbum, source);
        // -1 from the provider means no saved position. If the album also has none (-1 or 0), the
        // view goes to the top and the album's position is set to 0.
        if (lastPosition == -1
                && (this.currentAlbum == null || this.currentAlbum.latestPosition == -1 || this.currentAlbum.latestPosition == 0)) {
            if(mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
            if (this.currentAlbum != null) {
                this.currentAlbum.latestPosition = 0;
            }
        } else {
            if(mRecyclerView != null) {
                // The provider's saved position takes precedence over the album's own
                // latestPosition.
                mRecyclerView.scrollToPosition((lastPosition != -1) ? lastPosition : this.currentAlbum.latestPosition);
            }
        }
        if(parentActivity != null){
            // This runs even when currentAlbum is null, before the null return below.
            parentActivity.setLatestPosition(this.currentAlbum);
        }
        if (this.currentAlbum == null) {
            return false;
        }

        transmitToOtherSource();

        if(getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The adapter refresh has to run on the UI thread. A failure here
                                // is only logged.
                                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    }
            );
        }

        if(this.source ==Source.Dropbox) {
            // These flags record that the Dropbox sub-view has loaded a real album;
            // subView2Initialized is for Dropbox and subViewInitialized is for DropboxListAll.
            if (mDropboxParentFragment != null && album != null) {
                mDropboxParentFragment.subView2Initialized = true;
            }
        }else if(this.source ==Source.DropboxListAll) {
            if (mDropboxParentFragment != null && album != null) {
                mDropboxParentFragment.subViewInitialized = true;
            }
        }

        return false;
    }


}

/*
 * Receives albums, photos and thumbnails from gallery providers and feeds them into the parent
 * SelectPhotoMainFragment's adapter for this fragment's source, switching between an empty-folder
 * view and the photo grid. It also clears selections, either for one date group or for one photo
 * matched by id and path. It first collects the adapter positions to redraw, then on the UI thread
 * animates the visible tiles through AnimatorsTogether and asks the adapter to refresh the rest.
 * The fields source, currentAlbum, state and released decide which callbacks take effect. The
 * _stopSelectAll flag, reset at the start of each unselect pass and set through stopSelectAll,
 * ends a running pass early.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalGalleryProvider;
import java.util.ArrayList;

/**
 * One grid page for one Source. Adapter data and providers are held by parentActivity in maps
 * keyed by Source, so most methods cast parentActivity and look up mixRecycleAdapters.get(source)
 * on each access.
 */
public class SelectPhotoFragment extends FBYBaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate  {
    protected static final String TAG = SelectPhotoFragment.class.getSimpleName();
    /**
     * Once true, gotPhoto, gotThumb and reloadLocalSource return at once without touching views or
     * adapters.
     */
    protected boolean released = false;
    /**
     * While true, a callback with both album and photo null does not show the empty-folder view;
     * gotPhoto clears it on any other callback.
     */
    protected boolean googleDriveReLogin = false;
    /**
     * Most methods cast and dereference this without a null check; only some paths guard against
     * null.
     */
    public SelectPhotoMainFragment parentActivity;
    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected Source source;
    /**
     * Chooses the branch in reloadLocalSource, and ViewState.PhotoList lets the unselect passes
     * run for any source.
     */
    public ViewState state;
    /**
     * Provider callbacks change the adapter only when their album id equals this album's id,
     * ignoring case.
     */
    protected Album currentAlbum;

    /**
     * Checked on every iteration of the unselect loops; each unselect method resets it to false
     * before looping.
     */
    protected boolean _stopSelectAll;
    protected RelativeLayout emptyFolderView;
    protected CusGridLayoutManager mLayoutManager;

    /**
     * A callback with an album and a photo adds the photo or sub-album, one with an album but no
     * photo only refreshes the adapter, and one with both null shows the empty-folder view.
     */
    @Override
    public void gotPhoto(Album thumb, Photo photo) {
        try {
            final String tag = "gotPhoto";
            Logger.debug(TAG, tag + " start ");
            // Photo may be null here, so the timestamp is logged only when present.
            if (photo != null) {
                Logger.debug(TAG, tag + " timestamp: "+photo.timestamp);
            }
            // Callbacks that arrive after release must not touch views.
            if (this.released) {
                Logger.debug(TAG, tag + " end for released!");
                return;
            }

            // Photos from another source are dropped, except on Source.RecentPhotos, which mixes
            // sources; e.g. source Local with photo.from Dropbox returns here.
            if ( (photo != null) && (source != Source.RecentPhotos) && (photo.from != source) ) {
                return;
            }

            try {
                // Both arguments null means the folder has nothing to show, unless the re-login
                // flag says the null callback should be ignored. FreePrints gets its own hint
                // text.
                if (thumb == null && photo == null && !googleDriveReLogin) {
                    TextView emptyHint = (TextView)emptyFolderView.findViewById(ResourceIds.IdRes.emptyPhotoViewTxtInfo);
                    if (emptyHint != null) {
                        if (source == Source.FreePrints) {
                            emptyHint.setText(getString(ResourceIds.StringIds.TXT_EMPTY_FOLDER_FREEPRINTS));
                        } else {
                            emptyHint.setText(getString(ResourceIds.StringIds.TXT_EMPTY_FOLDER));
                        }
                    }
                    emptyFolderView.setVisibility(View.VISIBLE);
                    // The grid is hidden and select-all disabled because there is nothing to
                    // select.
                    updateEmptyPhotoView();
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    hideProgress();
                    ((SelectPhotoMainFragment)parentActivity).setenableSelectAll(false);
                } else {

                    // Any non-empty callback swaps the empty view back to the grid, since content
                    // is arriving.
                    if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                        emptyFolderView.setVisibility(View.INVISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                    // resume state
                    googleDriveReLogin = false;

                    // Only callbacks for the album on screen reach the adapter; Album instances
                    // are added as sub-albums and other photos as photos.
                    if (thumb != null) {
                        // thumb is not null
                        if ((thumb != null) && (thumb.id != null) && (currentAlbum != null) && thumb.id.equalsIgnoreCase(currentAlbum.id)) {
                            if (photo != null) {
                                if (photo instanceof Album) {
                                    ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).AddAlbum((Album) photo);
                                } else {
                                    // Marked on the first real photo; this flag gates enabling
                                    // select-all below.
                                    if (!currentAlbum._hasPhotos) {
                                        currentAlbum._hasPhotos = true;
                                    }
                                    ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).AddPhoto(photo);
                                }
                            } else {
                                ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).notifyDataSetChanged();
                            }
                        }
                    }
                }

                // Select-all and the bottom bar are turned on only when the current album holds
                // photos and the parent is not in the multi-tiles workflow.
                if ((thumb != null) && (currentAlbum != null) && (thumb.id != null) && (thumb.id.equalsIgnoreCase(currentAlbum.id))
                && currentAlbum._hasPhotos) {
                    if ((parentActivity != null) && (SelectPhotoMainFragment.internalSelectPhotoUpdater != null)
                            && !SelectPhotoMainFragment.internalSelectPhotoUpdater.enterMultiTilesWorkflow()) {
                        ((SelectPhotoMainFragment)parentActivity).setenableSelectAll(true);
                        setBottomBar();
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException from the view or adapter calls above is printed and
                // skipped, so the progress hiding below still runs.
                e.printStackTrace();
            }

            // Progress is hidden on every callback for the current album, including the one with a
            // null photo.
            if ((thumb != null) && (currentAlbum != null) && (thumb.id != null) && thumb.id.equalsIgnoreCase(currentAlbum.id)) {
                hideProgress();
            }

            Logger.debug(TAG, tag + " end");
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The album is added only when a bitmap arrived; the photo argument is not used.
     */
    @Override
    public void gotThumb(Album album, Photo photo, Bitmap thumb) {
        // No adapter changes after release.
        if (this.released) {
            return;
        }

        if (thumb != null) {
            ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).AddAlbum(album);
        }
    }

    @Override
    public void refreshGrid() {
        try {
            // Same empty-view-to-grid swap as in gotPhoto, then a full adapter redraw.
            if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                emptyFolderView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the Dropbox sources react to errors; for any other source this method does nothing.
     */
    @Override
    public void processError() {
        // if dropbox got error
        if ((source == Source.Dropbox) || (source == Source.DropboxListAll)) {
            if (parentActivity != null) {
                ((SelectPhotoMainFragment) parentActivity).setenableSelectAll(false);
            }
            // hide progress dialog which previously open
            hideProgress();

            // show error dialog information that the operation has been failed
            if (this.getActivity() == null) {
                Logger.error(TAG, "processError: getActivity = null");
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
            // The single OK button only dismisses; no retry or navigation follows.
            dialogBuilder.setTitle(ResourceIds.StringIds.DLG_TITLE_WARNING_SMALL_PHOTO).setMessage(ResourceIds.StringIds.TXT_DROP_BOX_ERROR).
                    setPositiveButton(ResourceIds.StringIds.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    /**
     * Works on the Local adapter and provider whatever this fragment's source is. It clears the
     * adapter before re-enumerating, because the new results come back through gotPhoto and would
     * otherwise be appended to the old ones.
     */
    public void reloadLocalSource() {
        if (this.released) {
            return;
        }

        switch (state) {
        // In photo view, re-enumerate the photos of currentAlbum.
        case PhotoList:
            showProgress();
            ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(Source.Local).clear();
            ((LocalGalleryProvider)((SelectPhotoMainFragment) parentActivity).providers.get(Source.Local)).enumPhotosDirectly(currentAlbum);
            break;
        // In album view, re-enumerate the albums.
        case AlbumList:
            showProgress();
            ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(Source.Local).clear();
            ((LocalGalleryProvider)((SelectPhotoMainFragment) parentActivity).providers.get(Source.Local)).enumAlbumsDirectly();
            break;

        default:
            // do nothing for other status
            break;
        }
    }

    /**
     * Lets the owner end a running unselect loop on its next iteration.
     */
    @Override
    public void stopSelectAll(boolean isStop) {
        _stopSelectAll = isStop;
    }

    /**
     * Positions in updateList strictly inside the visible range that have a bound child get a
     * border animation and a new select-status icon; all others get notifyItemChanged. E.g. with
     * visible positions 10 to 20, index 12 animates child 2, while indexes 20 and 5 are just
     * notified. finshUpdateList is refreshed when the set starts, ends or is cancelled.
     */
    protected void AnimatorsTogether(final ArrayList<Integer> updateList, BorderImageView.BORDER_IMAGE_STATUS status, final ArrayList<Integer> finshUpdateList) {
        // Read once before the loop; children are addressed by position minus the first visible
        // position.
        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();

        AnimatorSet animSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();

        // The adapter map is needed for the image width and for all refreshes below.
        if ((parentActivity == null) || (((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters == null)) {
            Logger.error(TAG, "AnimatorsTogether: parent activity is null");
            return;
        }

        // Passed to each border animator together with the target status.
        int widthOfImage = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).mImageWidth;
        for (int i = 0; i < updateList.size(); i++) {
            int index = updateList.get(i).intValue();
            if (index < lastVisiblePosition && index >= firstVisiblePosition) {
                // A position in range with no attached child is redrawn through the adapter
                // instead.
                if (mLayoutManager.getChildAt(updateList.get(i).intValue() - firstVisiblePosition) == null) {
                    ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i).intValue());
                } else {
                    BorderImageView borderImageView = (BorderImageView)mLayoutManager.getChildAt(updateList.get(i).intValue() - firstVisiblePosition).findViewById(ResourceIds.IdRes.photoThumb);


                    // The icon follows the parent's current selection for this photo, falling back
                    // to the passed status when getItem returns null; the border animator always
                    // uses the passed status.
                    Photo curPhoto = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getItem(updateList.get(i).intValue());
                    BorderImageView.BORDER_IMAGE_STATUS newStatus = status;
                    if (curPhoto != null) {
                        newStatus = ((SelectPhotoMainFragment) parentActivity).isSelectedPhoto(curPhoto);
                    }

                    // A child without the photoThumb view is refreshed through the adapter.
                    if (borderImageView != null) {
                        Animator animator = borderImageView.getBorderImageViewAnimator(status, widthOfImage);
                        if (animator != null) {
                            animators.add(animator);
                        }

                        ImageView selectStatus = (ImageView) mLayoutManager.getChildAt(updateList.get(i).intValue() - firstVisiblePosition).findViewById(ResourceIds.IdRes.select_status);
                        BorderImageView.BORDER_IMAGE_STATUS oldStatus = borderImageView.getSelectedStatus();
                        setImageSelectStatus(selectStatus, newStatus);
                    } else {
                        ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i).intValue());
                    }
                }
            } else {
                ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i).intValue());
            }
        }
        // All border animators play at once for 300 ms with an accelerate-then-decelerate curve.
        animSet.playTogether(animators);
        animSet.setDuration(300);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The same refresh of finshUpdateList runs on start, end and cancel, each posted to the UI
        // thread and skipped for a null list or a missing parent.
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if ((parentActivity != null) && (parentActivity.getActivity() != null)) {
                    ((SelectPhotoMainFragment)parentActivity).getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parentActivity != null) {
                                for (int j = 0 ; (finshUpdateList != null) && (j < finshUpdateList.size()); j++) {
                                    ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j).intValue());
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if ((parentActivity != null) && (parentActivity.getActivity() != null)) {
                    ((SelectPhotoMainFragment)parentActivity).getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parentActivity != null) {
                                for (int j = 0 ; (finshUpdateList != null) && (j < finshUpdateList.size()); j++) {
                                    ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j).intValue());
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if ((parentActivity != null) && (parentActivity.getActivity() != null)) {
                    ((SelectPhotoMainFragment)parentActivity).getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parentActivity != null) {
                                for (int j = 0 ; (finshUpdateList != null) && (j < finshUpdateList.size()); j++) {
                                    ((SelectPhotoMainFragment) parentActivity).mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j).intValue());
                                }
                            }
                        }
                    });
                }
            }

            // Repeats need no action.
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animSet.start();
    }

    /**
     * Clears every non-date-tile photo whose dateTitle equals dateTitle, ignoring case, scanning
     * from dateTileIndex. It stops early at _stopSelectAll or when the remaining-selection count
     * hits zero. E.g. with 3 selected and two matches the count ends at 1 and the scan runs to the
     * end.
     */
    @Override
    public void OnClearAllSameDateTileFromCurrentAlbum(String dateTitle, int dateTileIndex) {
        _stopSelectAll = false;

        final ArrayList listOfTilesNeedUpdate = new ArrayList();
        // Runs in photo view, or for the cloud sources in any view.
        if ((state == ViewState.PhotoList) || ( (source == Source.Dropbox) || (source == Source.DropboxListAll))|| (source == Source.OneDrive)
                ||(source == Source.GoogleDrive)) {
            // Starts at the parent's selection size; when it starts at 0 the loop breaks right
            // after the first matching photo.
            int countLeftSelectedItems = ((SelectPhotoMainFragment)parentActivity).getPhotoDataSource().size();
            int numOfItems = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getPhotoCount();
            int numOfAlbums = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getAlbumCount();
            for (int i = dateTileIndex; (i < numOfItems) && !_stopSelectAll; i++) {
                Photo photo = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getItem(i);
                if (photo != null) {
                    // Date tiles, untitled photos and photos of another date are skipped.
                    if (photo.isDateTile || TextUtils.isEmpty(photo.dateTitle) || !photo.dateTitle.equalsIgnoreCase(dateTitle)) {
                        continue;
                    }

                    // Adapter positions are the photo index plus the album count, e.g. 2 albums
                    // and photo 5 give 7.
                    int updateIndex = i + numOfAlbums;
                    if (OnClearSelectionPhotoItem(updateIndex)) {
                        countLeftSelectedItems--;
                    }
                    // Added even when nothing was cleared, so the tile is still redrawn.
                    listOfTilesNeedUpdate.add(updateIndex);

                    if (countLeftSelectedItems == 0) {
                        break;
                    }
                }
            }
        }

        // Animation and menu work are posted to the UI thread; no date tiles need a follow-up
        // refresh here, so the finish list is null.
        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(listOfTilesNeedUpdate, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, null);
                    setBottomBarVisibleOnFlag(false);
                    // Below API 11 the support call refreshes the menu; otherwise the platform
                    // call does.
                    if (Build.VERSION.SDK_INT < 11) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Finds the adapter photos that match the given photo, clears them and refreshes their tiles.
     * Photos are read straight from the adapter's photo list rather than through getItem.
     */
    @Override
    public void unselectPhotoFromRootAlbum(Photo photo) {
        if (photo == null) {
            return;
        }

        _stopSelectAll = false;

        final ArrayList listOfTilesNeedUpdate = new ArrayList();
        final ArrayList listOfDateTileNeedUpdate = new ArrayList();
        if ((state == ViewState.PhotoList) || ( (source == Source.Dropbox) || (source == Source.DropboxListAll))|| (source == Source.OneDrive)
                ||(source == Source.GoogleDrive)) {

            int countLeftSelectedItems = ((SelectPhotoMainFragment)parentActivity).getPhotoDataSource().size();
            int numOfItems = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getPhotoCount();
            int numOfAlbums = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getAlbumCount();
            ArrayList<Photo> photoList = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getmPhotoList();
            // An item is skipped only when both sides have non-empty ids that differ, or both have
            // non-empty paths that differ. E.g. target id "a" with no path matches an item with no
            // id and path "x", but not an item with id "b".
            for (int i = 0; (i < numOfItems) && !_stopSelectAll; i++) {
                Photo p = photoList.get(i);
                if (p != null) {
                    if (!TextUtils.isEmpty(p.id) && !TextUtils.isEmpty(photo.id) && !p.id.equalsIgnoreCase(photo.id)) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(p.path) && !TextUtils.isEmpty(photo.path) && !p.path.equalsIgnoreCase(photo.path)) {
                        continue;
                    }

                    // Matching date tiles go into the second list, which AnimatorsTogether
                    // refreshes when the animation starts, ends or is cancelled.
                    if (p.isDateTile) {
                        listOfDateTileNeedUpdate.add(i + numOfAlbums);
                        continue;
                    }

                    // Positions are offset by the album count, as in the date-group pass.
                    int updateIndex = i  + numOfAlbums;
                    if (OnClearSelectionPhotoItem(updateIndex)) {
                        countLeftSelectedItems--;
                    }
                    listOfTilesNeedUpdate.add(updateIndex);

                    // Nothing is left selected, so scanning further would change nothing.
                    if (countLeftSelectedItems == 0) {
                        break;
                    }
                }
            }
        }

        // UI work is posted to the UI thread, with date tiles passed as the finish list.
        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(listOfTilesNeedUpdate, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, listOfDateTileNeedUpdate);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < 11) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Same matching and clearing as unselectPhotoFromRootAlbum, but items are read through
     * getItem(i) instead of the adapter's photo list.
     */
    @Override
    public void unselectPhotoFromCurrentAlbum(Photo photo) {
        if (photo == null) {
            return;
        }

        _stopSelectAll = false;

        final ArrayList listOfTilesNeedUpdate = new ArrayList();
        final ArrayList listOfDateTileNeedUpdate = new ArrayList();
        if ((state == ViewState.PhotoList) || ( (source == Source.Dropbox) || (source == Source.DropboxListAll))|| (source == Source.OneDrive)
                ||(source == Source.GoogleDrive)) {
            int countLeftSelectedItems = ((SelectPhotoMainFragment)parentActivity).getPhotoDataSource().size();
            int numOfItems = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getPhotoCount();
            int numOfAlbums = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getAlbumCount();
            for (int i = 0; (i < numOfItems) && !_stopSelectAll; i++) {
                Photo p = ((SelectPhotoMainFragment)parentActivity).mixRecycleAdapters.get(source).getItem(i);
                if (p != null) {
                    // Skipped only when both ids are present and differ; an id missing on either
                    // side defers to the path check.
                    if (!TextUtils.isEmpty(p.id) && !TextUtils.isEmpty(photo.id) && !p.id.equalsIgnoreCase(photo.id)) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(p.path) && !TextUtils.isEmpty(photo.path) && !p.path.equalsIgnoreCase(photo.path)) {
                        continue;
                    }

                    if (p.isDateTile) {
                        // date tiles are only refreshed, not unselected
                        listOfDateTileNeedUpdate.add(i + numOfAlbums);
                        continue;
                    }

                    // Adapter position of this photo is its index plus the album count.
                    int updateIndex = i + numOfAlbums;
                    if (OnClearSelectionPhotoItem(updateIndex)) {
                        countLeftSelectedItems--;
                    }
                    listOfTilesNeedUpdate.add(updateIndex);
                    if (countLeftSelectedItems == 0) {
                        break;
                    }
                }
            }
        }

        // Animation, bottom bar and menu refresh run on the UI thread after the scan ends.
        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(listOfTilesNeedUpdate, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, listOfDateTileNeedUpdate);
                    setBottomBarVisibleOnFlag(false);
                    if (Build.VERSION.SDK_INT < 11) {
                        parentActivity.getActivity().supportInvalidateOptionsMenu();
                    } else {
                        parentActivity.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }
}

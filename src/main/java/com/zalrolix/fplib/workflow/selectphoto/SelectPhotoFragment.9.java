/*
 * Lets the user pick photos from one photo source by asking the hosting SelectPhotoMainFragment
 * whether each photo is selected, and opens the full-screen browser on that source's photos. Most
 * queries share one scan: when the view is a photo list or the source is a cloud source, they walk
 * adapter positions from the album count up to album count plus photo count and skip null items
 * and date tiles. The _stopSelectAll flag ends several of these scans early. Both preview methods
 * rebuild fullScreenUrls, register this fragment as the browser's selection-status manager and
 * start the activity.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import java.util.ArrayList;

/**
 * Selection state is not stored here; every answer is read through parentActivity, so
 * parentActivity and the adapter for source must be set before any query or preview runs.
 */
public class SelectPhotoFragment extends FBYBaseFragment
        implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {

    protected int _longClickPos = 0; // Pos belongs to the RecycleView Item

    /** When true, the loops over the current album's photos stop early. */
    protected boolean _stopSelectAll = false;
    /**
     * Replaced by a new list on each full-screen preview; its indexes skip date tiles and cloud
     * album entries, so they differ from adapter positions.
     */
    protected ArrayList<String> fullScreenUrls = new ArrayList<>();

    /**
     * Only the preview with position -1 reads it, to find the first fully visible item.
     */
    protected CusGridLayoutManager mLayoutManager;
    /**
     * Holds the page's selected photo lists, the per-source adapters, the picker modes and the
     * activity used to start the preview.
     */
    public SelectPhotoMainFragment parentActivity;
    /**
     * Specific source this fragment refers to
     */
    protected Source source;
    /**
     * current view state
     */
    public ViewState state;

    /**
     * Adds the sizes of the two data sources of parentActivity, so the total covers every album
     * and source, not only this one.
     */
    protected int getAllSelectedCount() {
        return parentActivity.getPhotoDataSource().size() + parentActivity.getBookPhotoDataSource().size();
    }

    /**
     * Counts only PAGE_SELECTED photos; photos selected on another page and date tiles are not
     * counted, and the result is 0 outside a photo list or cloud source.
     */
    protected int getCurAlbumSelectedCount() {
        int count = 0;
        // The same condition guards each scan below: a photo list in any source, or any state for
        // the listed cloud sources.
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            // Photos sit after the album entries, so item i of the album is at adapter position j + i.
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                            count++;
                        }
                    }
                } else break;
            }
        }
        return count;
    }

    /**
     * Checks whether all photos of the current album with the given date title are selected.
     * @return false if one of them is not selected, true otherwise.
     */
    @Override
    public boolean isSameTitleAllSelected(String title) {
        // Titles are compared ignoring case, and photos with an empty dateTitle never match. Only
        // NONE_SELECTED counts as unselected, so a photo selected on another page passes. If no
        // photo has the title, the result is true.
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (!TextUtils.isEmpty(photo.dateTitle) && photo.dateTitle.equalsIgnoreCase(title)) {
                            if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
                                return false;
                            }
                        }
                    }
                } else break;
            }
        }
        return true;
    }

    /**
     * Returns the adapter position of the PAGE_SELECTED photo whose selection timestamp is
     * greatest. Example: album count 2, selected photos at i = 1 (time 100) and i = 3 (time 250)
     * give 3 + 2 = 5. With none selected it returns the album count, which is the first photo's
     * position.
     */
    public int getLatestSelectedPhotoPosition() {
        int latest = 0;
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            long timestamp = 0;
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                            if (LibManager.getInstance().getSelectPhotoCommonInterface() != null) {
                                long tmp = LibManager.getInstance().getSelectPhotoCommonInterface().getTimeStampSelected(photo.id);
                                // The strict comparison keeps the earlier photo when two
                                // timestamps tie; a timestamp of 0 or less never replaces the
                                // start value.
                                if(timestamp < tmp) {
                                    latest = i;
                                    timestamp = tmp;
                                }
                            }
                        }
                    }
                } else break;
            }
        }
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            // skip the album items listed before the photos
            latest += parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        }
        // Outside a photo list or cloud source both blocks are skipped and position 0 is returned.
        return latest;
    }

    /**
     * In single-select mode, leaves at most one photo selected on this page: it finds another
     * photo in the album that is on this page and unselects it when the given photo is now
     * PAGE_SELECTED too.
     */
    private void _processSingleSelection(Photo photo) {
        int selIdx = -1;
        Photo selPhoto = null;
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo iPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (iPhoto != null && !iPhoto.isDateTile) {
                        // Matching is by id, so the given photo itself is never picked; the first
                        // match ends the scan.
                        if (iPhoto.id != photo.id && parentActivity.isSelectedPhoto(iPhoto) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED
                                && parentActivity.isSelectedPhoto(iPhoto) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            selIdx = parentActivity.mixRecycleAdapters.get(source).getPositionFromPhoto(iPhoto);
                            selPhoto = iPhoto;
                            break;
                        }
                    }
                } else break;
            }
        }

        // selPhoto is non-null whenever selIdx is not -1, since both are set together.
        if (selIdx != -1 && parentActivity.isSelectedPhoto(selPhoto) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                setUnselected(selIdx);
            }
        }
    }

    /**
     * Check whether all photos in the current album have been selected or not. An unselected photo
     * still counts as all selected when the photo book page is already full.
     * @return true for all selected, false Otherwise.
     */
    @Override
    public boolean IsCurAlbumAllSelected() {
        // The scan returns at the first unselected photo, whether or not the photo book interface
        // exists.
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
                            if (LibManager.getInstance().getSelectPhotoPhotoBookInterface() ==  null)
                                return false;
                            else {
                                // Example: page max 4 and 4 photo items already placed gives true;
                                // 3 placed gives false.
                                if (LibManager.getInstance().getSelectPhotoPhotoBookInterface().getAllPhotoItemSize() < LibManager.getInstance().getSelectPhotoPhotoBookInterface().getPageMaxPhotoNum())
                                   return false;
                                else
                                    return true;
                            }
                        }
                    }
                } else break;
            }
        }
        // Reached when no photo is unselected, the album is empty, or the scan was stopped or
        // skipped; both branches return true.
        if(LibManager.getInstance().getSelectPhotoPhotoBookInterface() ==  null)
            return true;
        else {
            if (LibManager.getInstance().getSelectPhotoPhotoBookInterface().getAllPhotoItemSize() < LibManager.getInstance().getSelectPhotoPhotoBookInterface().getPageMaxPhotoNum())
                return true;
            else
                return true;
        }
    }

    /**
     * Check whether every photo in the current album is selected on another page.
     * @return true for all selected on other pages, false Otherwise.
     */
    public boolean isCurAlbumAllPreviousSelected() {
        // Unlike the page checks, this one needs OTHER_PAGE_SELECTED on every photo; a photo
        // selected on this page makes it false.
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        if (parentActivity.isSelectedPhoto(photo) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                            return false;
                        }
                    }
                } else break;
            }
        }
        // An empty album, a stopped scan or a view outside the condition gives true.
        return true;
    }

    @Override
    public boolean IsCurAlbumExistPhotos() {
        // Only the photo-list state is checked here, unlike the other scans that also accept cloud
        // sources in any state.
        if (state == ViewState.PhotoList) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        // A local photo counts at once; a photo from another source counts only
                        // when its adapter item is not an album.
                        if (photo.from == Source.Local || !parentActivity.mixRecycleAdapters.get(source).getItem(j + i).isAlbum())
                            return true;

                    }
                } else break;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * True once any photo has a status other than NONE_SELECTED or OTHER_PAGE_SELECTED. The flag
     * is overwritten for each photo and the loop breaks at the first true, so an unselected photo
     * seen later cannot reset it.
     */
    public boolean IsCurAlbumExistSelectedPhoto() {
        boolean isSelectedPhoto = false;
        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount && !_stopSelectAll; i++) {

                if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                    // This scan starts after the album entries and skips date tiles, so any photo
                    // whose status is not NONE_SELECTED or OTHER_PAGE_SELECTED ends it.
                    Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                    if (photo != null && !photo.isDateTile) {
                        isSelectedPhoto = (parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED
                                || parentActivity.isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) ? false : true;
                        if (isSelectedPhoto) break;
                    }
                } else break;
            }
        }
        return isSelectedPhoto;
    }

    /**
     * Every path returns false, including a started preview and a caught exception, so the return
     * value does not signal whether the browser opened.
     */
    public boolean GotoFullScreenPreview() {
        try {
            if(parentActivity.isSelectPhotoV2Mode()){
                return false;
            }
            if (state == ViewState.AlbumList) {
                return false;
            }

            // The URL list is built before the position is chosen, and an empty list stops the
            // preview.
            fullScreenUrls = _getPhotoUrls();

            if (fullScreenUrls == null || fullScreenUrls.size() <= 0) return false;

            Intent intent = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle extras = new Bundle();

            extras.putBoolean("isFromHalfScreenSelectPhoto", parentActivity.isHalfScreenSelectMode());
            extras.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleSelectMode());
            // Without a position, the preview opens at the latest selected photo, or at the first
            // photo when none is selected.
            Photo latest = parentActivity.mixRecycleAdapters.get(source).getItem(getLatestSelectedPhotoPosition());
            // getLatestSelectedPhotoPosition returns an adapter position, which
            // _reCorrectPositionFromPhoto turns into the position passed to the browser; when that
            // photo is not on this page the browser starts at 0.
            extras.putInt("CurrentPosition", parentActivity.isSelectedPhoto(latest) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED ? _reCorrectPositionFromPhoto(latest) : 0);
            extras.putInt("SelectedItems", getAllSelectedCount());
            extras.putBoolean("singlemode", parentActivity.isSingleSelectMode());
            // The picker mode is passed as its enum ordinal, so the receiver must decode it
            // against the same enum order.
            extras.putInt("mode", parentActivity.getPickerMode().ordinal());
            extras.putBoolean("forceEnableSelectMode", parentActivity.isForceEnableSelectMode());
            extras.putBoolean("IsLocalPhotoPreview", getSource() == Source.Local);

            intent.putExtras(extras);
            intent.addCategory("android.intent.category.DEFAULT");
            // Set through a static setter before startActivity, so the browser can call back into
            // this fragment's selection methods.
            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            parentActivity.getActivity().startActivity(intent);
            parentActivity.getActivity().overridePendingTransition(ResourceIds.anim.fade_in_short, ResourceIds.anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same as the variant without a position, but opens at the given adapter position; -1 means
     * the first fully visible item. This variant also returns false on every path.
     */
    public boolean GotoFullScreenPreview(int position) {
        try {
            if(parentActivity.isSelectPhotoV2Mode()){
                return false;
            }
            // -1: start from the first fully visible item, skipping cloud album entries
            if (position == -1) {
                position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(position);

                // The loop condition reads the source of the first item but the album flag of the
                // current position, so it advances past consecutive album entries only when that
                // first item came from Dropbox, Google Drive or OneDrive.
                while ((p.from == Source.Dropbox || p.from == Source.GoogleDrive || p.from == Source.OneDrive)
                        && (parentActivity.mixRecycleAdapters.get(source).getItem(position).isAlbum()))
                    position++;
            }

            // This check comes after the -1 lookup, so in the album-list state the visible-item
            // lookup still runs before returning.
            if (state == ViewState.AlbumList) {
                return false;
            }

            // Stored before the URL check, so it keeps the requested position even when no preview
            // opens.
            _longClickPos = position;

            fullScreenUrls = _getPhotoUrls();

            if (fullScreenUrls == null || fullScreenUrls.size() <= 0) return false;

            // Maps the adapter position to the position passed to the browser.
            int _pos = _reCorrectPositionFromPhoto(parentActivity.mixRecycleAdapters.get(source).getItem(position));

            Intent intent = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle extras = new Bundle();

            extras.putBoolean("isFromHalfScreenSelectPhoto", parentActivity.isHalfScreenSelectMode());
            extras.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleSelectMode());
            extras.putInt("CurrentPosition", _pos);
            extras.putInt("SelectedItems", getAllSelectedCount());
            extras.putBoolean("singlemode", parentActivity.isSingleSelectMode());
            extras.putInt("mode", parentActivity.getPickerMode().ordinal());
            extras.putBoolean("forceEnableSelectMode", parentActivity.isForceEnableSelectMode());
            extras.putBoolean("IsLocalPhotoPreview", getSource() == Source.Local);

            intent.putExtras(extras);
            intent.addCategory("android.intent.category.DEFAULT");
            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            parentActivity.getActivity().startActivity(intent);
            parentActivity.getActivity().overridePendingTransition(ResourceIds.anim.fade_in_short, ResourceIds.anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the browser's URL list in adapter order: local photos give path, Instagram photos
     * give pathFallBack, cloud album entries are skipped, and other sources give lowResPath. It
     * returns an empty list outside a photo list or cloud source.
     */
    protected ArrayList<String> _getPhotoUrls() {

        ArrayList<String> allUrls = new ArrayList<>();

        if (state == ViewState.PhotoList || source == Source.Dropbox || source == Source.DropboxListAll
                || source == Source.OneDrive || source == Source.GoogleDrive) {
            int j = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            // The scan ignores _stopSelectAll, so a stopped selection still yields the full list.
            for (int i = 0; i < photoCount; i++) {
                try {
                    // When parentActivity or its adapters are missing at this point, the whole
                    // list is dropped and null is returned, which the callers treat as no preview.
                    if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                        Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(j + i);
                        if (photo != null && !photo.isDateTile) {
                            if (photo.from == Source.Local) {
                                allUrls.add(photo.path);
                            } else if ((photo.from == Source.Dropbox || photo.from == Source.GoogleDrive || photo.from == Source.OneDrive)
                                    && parentActivity.mixRecycleAdapters.get(source).getItem(j + i).isAlbum()) {
                                // cloud album entries have no photo url
                            } else if (photo.from == Source.Instagram) {
                                allUrls.add(photo.pathFallBack);
                            } else {
                                allUrls.add(photo.lowResPath);
                            }
                        }
                    } else return null;
                } catch (Exception e) {
                    // A failing item is only logged and left out, so later URLs shift down by one
                    // in the list.
                    e.printStackTrace();
                }
            }
        }

        return allUrls;
    }

    /**
     * Any status other than NONE_SELECTED counts, including OTHER_PAGE_SELECTED; a missing parent,
     * an unknown URL or a null item gives false.
     */
    @Override
    public boolean isItemSelected(String url) {
        if(parentActivity == null || parentActivity.mixRecycleAdapters == null) return false;
        int pos = _getItemPositionFromUrl(url);
        // _getItemPositionFromUrl returns -1 when no adapter item matches the URL.
        if(pos == -1) return false;
        Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(pos);
        if(p != null) {
            return parentActivity.isSelectedPhoto(p) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        return false;
    }

    /**
     * Narrower than isItemSelected: only PAGE_SELECTED counts. A missing parent or a null item
     * gives false.
     */
    @Override
    public boolean isCurrentPageSelected(String url){
        if(parentActivity == null || parentActivity.mixRecycleAdapters == null) return false;
        int pos = _getItemPositionFromUrl(url);
        // Unlike isItemSelected, an unknown URL answers true here.
        if(pos == -1) return true;
        Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(pos);
        if(p != null) {
            return parentActivity.isSelectedPhoto(p) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
        }
        return false;

    }

}

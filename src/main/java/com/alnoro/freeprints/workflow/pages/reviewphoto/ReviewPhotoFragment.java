/*
 * Shows photos from the gallery provider of the host ReviewPhotoActivity in a grid and opens
 * FullScreenPhotoBrowserActivity when a photo is tapped. onCreateView restores source, view state
 * and album from the saved bundle when they are unset and sizes the grid cells. It then either
 * lists photos of the fragment's album at once, if the provider is logged in, or starts a login
 * whose success lists albums. Provider callbacks from IGalleryReceiver fill the activity's
 * albumAdapter and photoAdapter and toggle the progress bar and the empty-photo view. The fragment
 * shares the activity's adapters, the static column count and the static return flag and offset of
 * the full-screen browser.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.workflow.selectphoto.FullScreenPhotoBrowserActivity;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAdapterView;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayGridView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrendait.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ReviewPhotoFragment  extends BaseFragment implements IGalleryReceiver {

    /**
     * 读取数据源
     */
    private Source source;

    /**
     * view state
     */
    private ViewState viewState;

    /**
     * Set by newInstance or, when null, taken from getActivity() in onCreateView; release() sets
     * it back to null.
     */
    public ReviewPhotoActivity activity;

    /**
     * The only album whose photos gotPhoto accepts; newInstance creates it with the tag as its id.
     */
    private Album album;
    /**
     * Set by release(); loginSuccess, loginFailed, gotAlbum, gotCover, gotPhoto and gotThumb
     * return at once when it is true, since activity is null by then.
     */
    private boolean released = false;

    private Bundle savedState = null;

    /**
     * draw current grid view
     *   1. 在横屏的时候一行8个，竖屏一行4个
     */
    private TwoWayGridView gridView;

    private ProgressBar progressIndicator;

    private RelativeLayout emptyPhotoView;

    /**
     * Last tapped grid position, used by onResume to scroll back after the full-screen browser
     * closes.
     */
    private int selectedPosition = 0;

    /**
     * Static, so every instance shares both values; columnCount is rewritten by onCreateView and
     * by each layout pass, while landscapeColumns is only read.
     */
    private static int landscapeColumns = 8;
    private static int columnCount = 4;

    /**
     * create instance
     */
    public static ReviewPhotoFragment newInstance(ReviewPhotoActivity activity, Source source, String tag) {

        // Fields are set directly on the new object, so a fragment rebuilt through the no-argument
        // constructor starts with them null, and onCreateView fills them from the saved bundle.
        ReviewPhotoFragment fragment = new ReviewPhotoFragment();
        fragment.activity = activity;
        fragment.source = source;

        // With Unknown, setupGridSource falls to its default branch and loads nothing until
        // changeViewStateTo picks AlbumList or PhotoList.
        fragment.viewState = ViewState.Unknown;

        Album album = new Album();
        album.id = tag;
        fragment.album = album;

        return fragment;
    }

    /**
     * on save instance for source / view state / album
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Enums are saved by ordinal and restored with values()[ord], so reordering Source or
        // ViewState would restore a different constant; source and viewState must be non-null
        // here.
        outState.putInt("source", this.source.ordinal());
        outState.putInt("state", this.viewState.ordinal());
        // The album is only written when set; on restore a missing key leaves album null.
        if (album != null) {
            outState.putSerializable("album", album);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Save Instance State
        savedState = savedInstanceState;

        View rootView = inflater.inflate(R.layout.fragment_review_photo, container, false);

        // Any exception during setup is printed and swallowed, so the root view is still returned,
        // possibly only partly configured.
        try {

            // The cast requires the host activity to be a ReviewPhotoActivity.
            if (activity == null) {
                 activity = (ReviewPhotoActivity) getActivity();
            }

            // Only fields still unset are taken from the bundle, so values given to newInstance
            // take precedence; a missing int key reads as 0, the first constant.
            if(savedState != null) {
                if (source == null) {
                    int ord = savedState.getInt("source");
                    source = Source.values()[ord];
                }
                if (viewState == null) {
                    int ord = savedState.getInt("state");
                    viewState = ViewState.values()[ord];
                }

                if (album == null) {
                    Serializable serAlbum = savedState.getSerializable("album");
                    if (serAlbum != null) {
                        album = (Album) serAlbum;
                    }
                }
            }

            /**
             * init grid view
             */
            columnCount = 4;


            gridView = rootView.findViewById(R.id.grid);
            // Starts with the portrait count; the global layout listener below switches to
            // landscapeColumns when the display is wider than tall.
            gridView.setNumColumns(columnCount);

            gridView.setNumRows(-1);
            gridView.setScrollDirectionPortrait(0);
            gridView.setScrollDirectionLandscape(1);
            // Gaps between cells in dip, converted to pixels for the spacing and the width
            // formula.
            int h = 2;
            int w = 2;
            gridView.setHorizontalSpacing(AppUtils.dipToPixels(w));
            gridView.setVerticalSpacing(AppUtils.dipToPixels(h));

            rootView.findViewById(R.id.web).setVisibility(View.GONE);
            this.progressIndicator = (ProgressBar)rootView.findViewById(R.id.progressIndicator);


            DisplayMetrics dm = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Splits the screen width left after the gaps among the columns, using integer
            // division; with 1080 px width, 4 columns and dipToPixels(2) returning 6, (1080 -
            // 3*6)/4 = 265.
            int columnWidth = (dm.widthPixels - (columnCount - 1) * AppUtils.dipToPixels(w)) / columnCount;
            gridView.setColumnWidth(columnWidth);
            // Row height equals column width, so cells are square.
            gridView.setRowHeight(columnWidth);

            // Runs on every global layout and is never removed, so each layout pass, such as after
            // rotation, recomputes the cell size from the current display metrics.
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                   // release() sets gridView to null; the listener then stops changing the grid.
                   if (gridView == null) {
                       return;
                   }

                    DisplayMetrics dm = new DisplayMetrics();
                    ReviewPhotoFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width;
                    // Wider than tall counts as landscape; at 2400x1080 with a 6 px gap, (2400 -
                    // 7*6)/8 = 294 px per column.
                    if (dm.widthPixels > dm.heightPixels) {
                        width = (dm.widthPixels);
                        columnCount = landscapeColumns;
                    } else {
                        width = (dm.widthPixels);
                        columnCount = 4;
                    }
                    int columnWidth = (width - (columnCount - 1) * AppUtils.dipToPixels(2)) / columnCount;

                    gridView.setColumnWidth(columnWidth);
                    gridView.setRowHeight(columnWidth);

                    ((ReviewPhotoActivity) getActivity()).setPhotoSourceSize(columnWidth, columnWidth);
                }
            });

            gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long l) {
                     GotoFullScreenPreview(position);
                }
            });

            emptyPhotoView = (RelativeLayout) rootView.findViewById(R.id.emptyPhotoView);

            /**
             * initialize photo data source
             */
                FreePrintsGalleryProvider photoSource = activity.photoSource;
                // Logged in: goes straight to PhotoList for the fragment's album; otherwise only
                // the spinner shows and the login call runs, and loginSuccess continues with the
                // album list.
                if (photoSource.didLogin()) {
                    // This overload ignores the title and message and only shows the spinner.
                    showProgress(CountryLocale.getString(R.string.TXT_FETCHING), CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.PhotoList);
                    setupGridSource();
                } else {
                    showProgress();
                    photoSource.login(activity, Source.FreePrints);
                }

        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void release() {
        this.activity = null;
        this.gridView = null;
        this.released = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // isFullScreenBack is static and cleared here, so the scroll happens once per return;
            // tapping position 10 with _offsetpos 3 scrolls to 13. Any exception, such as a null
            // activity after release, is reported instead of thrown.
            if ((activity.photoAdapter != null) && FullScreenPhotoBrowserActivity.isFullScreenBack) {
                FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                gridView.smoothScrollToPosition(selectedPosition + FullScreenPhotoBrowserActivity._offsetpos);
            }
        } catch (Exception ex){
            PhotoBookLogger.sendExceptionToGA(ex);
        }
    }


    /**
     * show progress bar
     */
    public void showProgress() {
            // The visibility check skips setVisibility when the spinner already shows.
            if (progressIndicator != null) {
                if (progressIndicator.getVisibility() != View.VISIBLE) {
                    progressIndicator.setVisibility(View.VISIBLE);
                }
            }
    }

    /**
     * show progress bar; title and message are not shown
     * @param title
     * @param message
     */
    public void showProgress(String title, String message) {
        if (progressIndicator != null) {
            if (progressIndicator.getVisibility() != View.VISIBLE) {
                progressIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * hide its progress bar
     */
    public void hideProgress(){
        if (progressIndicator != null) {
            // INVISIBLE keeps the layout space of the bar.
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 切换视图状态
     * @param state
     */
    public void changeViewStateTo(ViewState state) {
        try {

            // Only records the state; the caller must call setupGridSource afterwards to load the
            // matching adapter, as onCreateView and loginSuccess do.
            viewState = state;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setupGridSource() {
        Logger.debug("CloudDriveGalleryProvider", "setupGridSource--->" + viewState.toString() + ", " + (album != null ? album.id: null));

        // Any state other than AlbumList or PhotoList leaves the grid adapter unchanged.
        switch (viewState) {
            case AlbumList: {

                showProgress();
                try {
                        // The adapter is cleared before it is attached, so the grid starts empty;
                        // gotAlbum then fills it.
                        activity.albumAdapter.clear();
                        gridView.setAdapter(activity.albumAdapter);
                        activity.photoSource.enumAlbums();
                } catch (Exception ex) {
                    PhotoBookLogger.sendExceptionToGA(ex, "ReviewPhotoFragment->setupGridSource->AlbumList:");
                }
            } break;
            case PhotoList: {
                showProgress();
                try {
                    activity.photoAdapter.clear();
                    gridView.setAdapter(activity.photoAdapter);
                    // Photos delivered to gotPhoto are kept only if their album id matches this
                    // album's id.
                    activity.photoSource.enumPhotos(album, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PhotoBookLogger.sendExceptionToGA(ex, "ReviewPhotoFragment->setupGridSource->PhotoList:");
                }
            } break;
            default:
                break;
        }
    }


    /**
     * override gallery provider login success function.
     */
    @Override
    public void loginSuccess() {

        if (released) {
            return;
        }

        // Hiding and then showing leaves the spinner visible.
        this.hideProgress();
        showProgress(CountryLocale.getString(R.string.TXT_FETCHING), CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        // Unlike the already-logged-in path in onCreateView, a successful login lists albums, not
        // photos.
        changeViewStateTo(ViewState.AlbumList);
        setupGridSource();
    }


    @Override
    public void loginFailed() {

        if (released) {
            return;
        }

        // A toast appears only when no network is available; other login failures pass silently.
        if(!CommonUtils.isNetworkAvailable(this.getActivity())) {
            SafeToast.makeText(this.getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean finishGotAlbum(Album album) {
        // Returns false in every case.
        return false;
    }

    @Override
    public void gotAlbum(Album album) {

        if (released) {
            return;
        }

        // For Instagram a non-null album replaces the fragment's own album and the album adapter
        // is not touched.
        if (Source.Instagram == this.source) {
            if (album != null) {
                this.album = album;
            }
        } else {

            if (album != null) {

                // Check duplicate album
                boolean isDuplicate = false;
                // Linear scan by id; with ids A and B already listed, an incoming B is ignored and
                // an incoming C is appended.
                for (int i = 0; i < activity.albumAdapter.getCount(); i++) {
                    Album mitem = activity.albumAdapter.getItem(i);

                    if (album.id.equals(mitem.id)) {
                        isDuplicate = true;
                        break;
                    }
                }

                if (!isDuplicate) {
                    activity.albumAdapter.add(album);
                }
            } else {
                // A null album only redraws the album grid.
                activity.albumAdapter.notifyDataSetChanged();
            }
        }

        // The spinner is hidden after every unreleased call, including duplicate and null albums.
        hideProgress();
    }

    @Override
    public void gotCover(Album album, Bitmap cover) {
        if (released) {
            return;
        }
        // The cover bitmap itself is not stored here; a non-null one only triggers a redraw.
        if (cover != null) {
            activity.albumAdapter.notifyDataSetChanged();
        }
        hideProgress();
    }



    @Override
    public void gotPhoto(Album album, Photo photo) {

        if (released) {
            return;
        }

        try {
            // if without photo in current album, show empty photo view
            if (album == null && photo == null) {
                if (this.source == Source.FreePrints) {
                    TextView txtinfo = (TextView) emptyPhotoView.findViewById(R.id.emptyPhotoViewTxtInfo);
                    if (txtinfo != null) {
                        txtinfo.setText(CountryLocale.getString(R.string.TXT_EMPTY_FOLDER_FREEPRINTS));
                    }
                }
                emptyPhotoView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
                hideProgress();
            } else {
                if (emptyPhotoView != null && emptyPhotoView.getVisibility() == View.VISIBLE) {
                    emptyPhotoView.setVisibility(View.INVISIBLE);
                    gridView.setVisibility(View.VISIBLE);
                }

                // The ids are compared by value, so an equal id held in a different String object
                // still adds the photo.
                if (TextUtils.equals(album.id, this.album.id)) {
                    // A null photo for the current album only redraws the grid.
                    if (photo != null) {
                        activity.photoAdapter.add(photo);
                    } else {
                        activity.photoAdapter.notifyDataSetChanged();
                    }
                }
            }

        } catch (NullPointerException ex) {
              // Null pointer exceptions, such as from views already cleared, are printed and
              // swallowed, and the progress check below still runs.
              ex.printStackTrace();
        }

        // The progress bar is hidden only for photos of the current album. The same value
        // comparison on the id as above applies.
        if (album != null && this.album != null && TextUtils.equals(album.id, this.album.id)) {
            hideProgress();
        }

    }

    @Override
    public void gotThumb(Album album, Photo photo, Bitmap thumb) {

        if (released) {
            return;
        }

        // The thumbnail is not stored here; a non-null one only triggers a redraw.
        if (thumb != null) {
            activity.photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshGrid() {
        try {
            // hide the empty photo view and show the grid again
            if (emptyPhotoView != null && emptyPhotoView.getVisibility() == View.VISIBLE) {
                emptyPhotoView.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);
            }
            // The photo grid is redrawn whatever the current view state.
            activity.photoAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void relogin() {

    }

    @Override
    public void processError() {

        // Only the Dropbox sources react; for any other source the error is ignored and the
        // spinner stays as it is.
        if (source != Source.Dropbox && source != Source.DropboxListAll) {
            return;
        }

        hideProgress();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO).setMessage(R.string.TXT_DROP_BOX_ERROR)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        builder.create().show();
    }


    /**
     * 点击当前项时，全屏播放
     * @param position
     * @return always false
     */
    public boolean GotoFullScreenPreview(int position) {

        try {

            // Taps in the album list do nothing; every path of this method returns false.
            if (viewState == ViewState.AlbumList) {
                return false;
            }

            selectedPosition = position;

            // Empty when the view is not PhotoList, so no browser opens then.
            ArrayList<String> pathes = getLowResPaths();
            if (pathes != null && pathes.size() > 0) {

                // The start index is found by matching low-res paths case-insensitively, so the
                // first photo with an equal path wins.
                int startPosition = indexOfPhoto(activity.photoAdapter.getItem(position));
                Intent intent = new Intent(this.getActivity(), FullScreenPhotoBrowserActivity.class);
                Bundle extras = new Bundle();
                // Extras carry the path list, the start index, a selected count of 1 and a flag
                // marking the launch from this screen.
                extras.putStringArrayList("ImageUrlList", pathes);
                extras.putInt("CurrentPosition", startPosition);
                extras.putInt("SelectedItems", 1);
                extras.putBoolean("isFromReviewPhotos", true);
                intent.putExtras(extras);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                this.getActivity().startActivity(intent);
                // New screen slides in from the right with no animation for this one.
                this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * 获得低清缩略图表
     * @return
     */
    private ArrayList<String> getLowResPaths() {

        ArrayList<String> pathes = new ArrayList<String>();
        // check album status, if not in photolist not loop the data
        if (this.viewState == ViewState.PhotoList) {
            int count = activity.photoAdapter.getCount();
            for (int i = 0; i < count; i++) {
                try {
                    // A null activity or adapter ends the loop with null, which
                    // GotoFullScreenPreview treats like an empty list.
                    if (activity == null || activity.photoAdapter == null) {
                        return null;
                    }

                    Photo photo = activity.photoAdapter.getItem(i);
                    if (photo != null) {
                        // Null adapter items are skipped, so the list can be shorter than the
                        // adapter count.
                        pathes.add(photo.lowResPath);
                    }
                } catch (Exception ex) {
                    PhotoBookLogger.sendExceptionToGA(ex);
                }
            }
        }

        return pathes;
    }

    // index of the photo by low-res path, or the item count if it is not found
    private int indexOfPhoto(Photo photo) {

        int count = activity.photoAdapter.getCount();
            int idx;
            for (idx = 0; idx < count; idx++) {
                Photo p = activity.photoAdapter.getItem(idx);
                // Case is ignored and null items are skipped, but idx still counts them, so the
                // result is an adapter position; photo must be non-null.
                if (p != null && p.lowResPath.compareToIgnoreCase(photo.lowResPath) == 0) {
                    break;
                }
            }

        // Equals count when no path matched; for three items with no match, 3 is returned.
        return idx;
    }
}

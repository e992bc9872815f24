/*
 * Base fragment for one photo source in a photo picker grid, using the owning
 * SelectPhotoMainFragment held in parentActivity and the current source to reach that source's
 * adapter and provider. Image paths are turned into adapter positions, whose layout is album items
 * first and then photo items. Select and deselect requests are forwarded to the selection logic,
 * and the operated position is recorded on the current album, the provider and the parent.
 * Orientation sets the grid span and the square thumbnail size, which in turn drive the banner and
 * empty-state layout. Other helpers decode resource bitmaps with a growing sample size, load URLs
 * into the WebView on the UI thread, and swap and restore the window's soft input mode.
 * parentActivity, source and currentAlbum must be set before the position helpers and selection
 * callbacks run.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import java.util.ArrayList;

public class SelectPhotoFragment extends FBYBaseFragment implements
        ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate {

    /**
     * Long and short screen sides in pixels, written by updateLayout; shortScreenSlide is also
     * read by updateEmptyPhotoView.
     */
    protected int                                                   longScreenSlide                 = 0;
    protected int                                                   shortScreenSlide                = 0;
    /**
     * Static, so the span chosen by any instance's updateLayout (8, 4 or 3) is shared by every
     * instance.
     */
    protected static int                                            cPreferredThumbCount            = 3;

    protected WebView                                               web;
    protected boolean                                               hasSetSoftInputMode             = false;
    /**
     * -1 means no mode is saved; updateParentActivitySoftInputMode stores the window's original
     * mode here only while it has replaced it.
     */
    protected int                                                   lastSoftInputMode               = -1;
    // For Banner
    protected FrameLayout                                           m_layout_banner_premade;
    protected FrameLayout                                           m_layout_banner_social;

    /**
     * getImageUrls hands back this same list object, so changes by the caller affect this
     * fragment.
     */
    protected ArrayList<String>                                     fullScreenUrls                  = new ArrayList<>();
    protected boolean                                               isLandscape                     = false;

    protected boolean                                               isCreateNewBook                 = false;

    protected GridLayoutCustomRecyclerView                          mRecyclerView;
    protected CusGridLayoutManager                                  mLayoutManager;
    protected TextView                                              mEmptyPhotoViewTxtTitle;
    protected TextView                                              mEmptyInfoBottom;

    public SelectPhotoMainFragment                                  parentActivity;

    protected Source                                                source;
    protected Album                                                 currentAlbum;

    /**
     * Plain holder for four float values, x, y, width and height, given as one unit to the
     * constructor.
     */
    public static class BannerButtonInfo {
        public float    xslot    = 0;
        public float    yslot    = 0;
        public float    wslot    = 0;
        public float    hslot    = 0;

        public BannerButtonInfo(float x, float y, float w, float h) {
            xslot = x;
            yslot = y;
            wslot = w;
            hslot = h;

        }
    }

    /**
     * Returns CANNOT_SELECT when the path matches no item. Otherwise the selection result is
     * returned, and the matched position is first stored as the album's latestPosition and
     * reported to the provider and the parent.
     */
    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String imagePath, Activity activity) {
        int pos = _getItemPositionFromUrl(imagePath);
        if(pos != -1){
            SelectPhotoPicker.PhotoWillSelectReturnType reType = OnSelectPhotoItem(pos, activity, currentAlbum);
            reType.isSelectable();
            if (currentAlbum != null && parentActivity != null) {
                currentAlbum.latestPosition = pos;
                // tmpAlbum is the same object as currentAlbum, so tagging it with DropboxListAll
                // also changes currentAlbum.from; the later ternaries pass that one object either
                // way.
                Album tmpAlbum = currentAlbum;
                if(source == Source.DropboxListAll) {
                    tmpAlbum.from = Source.DropboxListAll;
                }
                try {
                    // Providers are keyed by Dropbox even in DropboxListAll mode, while the real
                    // source is still passed as the second argument. Any exception here is printed
                    // and ignored, so the latest position is still set on the parent.
                    parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(source == Source.DropboxListAll ? tmpAlbum : currentAlbum, source, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(source == Source.DropboxListAll) {
                    parentActivity.setLatestPosition(tmpAlbum);
                } else {
                    parentActivity.setLatestPosition(currentAlbum);
                }
            }
            return reType;
        } else {
            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
        }

    }

    @Override
    public boolean deSelectItem(String imagePath) {

        int pos = _getItemPositionFromUrl(imagePath);
        if (pos != -1) {
            OnClearSelectionPhotoItem(pos);
            if (currentAlbum != null && parentActivity != null) {
                currentAlbum.latestPosition = pos;
                Album tmpAlbum = currentAlbum;
                if(source == Source.DropboxListAll) {
                    tmpAlbum.from = Source.DropboxListAll;
                }
                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source)
                        .setOperatedPosition(source == Source.DropboxListAll ? tmpAlbum : currentAlbum, source, pos);
                if(source == Source.DropboxListAll) {
                    parentActivity.setLatestPosition(tmpAlbum);
                } else {
                    parentActivity.setLatestPosition(currentAlbum);
                }
            }
        }

        return false;
    }

    protected void computeScrollBarPosition(int positionX, int positionY) {
    }

    /**
     * Returns -1 in this class, the same value _getItemPositionFromUrl uses for no match.
     */
    protected int positionYComputeItemPosition(int positionY) {
        return -1;
    }

    /**
     * Single-select mode dismisses the picker, except in the add-pages picker mode, where nothing
     * happens. Half-screen mode finishes the hosting activity, and every other mode takes the
     * parent's default next step. Always returns true.
     */
    @Override
    public boolean onFinished() {
        if (parentActivity.isSingleSelectMode()) {
            if (parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO_ADDPAGES) {
            } else {
                parentActivity.dismiss();
            }
        } else if (parentActivity.isHalfScreenSelectMode()) {
            parentActivity.getActivity().finish();
        } else {
            parentActivity.onNextPressedDefault();
        }
        return  true;
    }

    @Override
    public ArrayList<String> getImageUrls() {
        return fullScreenUrls;
    }

    /**
     * Scans only the photo part of the source's adapter and returns the adapter index, which is
     * the photo index plus the album count. For example, with 2 albums and a match at photo 3, it
     * returns 5. Date tiles are skipped. Local items match on path, Instagram items match on path
     * or pathFallBack, and other items match on lowResPath, all ignoring case.
     */
    protected int _getItemPositionFromUrl(String itemUrl) {
        if(parentActivity == null || parentActivity.mixRecycleAdapters == null) {
            // Returns 0 here, not -1, so callers treat position 0 as found when the parent or its
            // adapters are not ready.
            return 0;
        }

        try {
            if(itemUrl == null) {
                return -1;
            }
            int albumCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int photoCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(i + albumCount);
                if(photo != null && !photo.isDateTile) {
                    if(photo.from == Source.Local) {
                        if(photo.path.compareToIgnoreCase(itemUrl) == 0) {
                            return i + albumCount;
                        }
                    } else if((photo.from == Source.Dropbox || photo.from == Source.GoogleDrive || photo.from == Source.OneDrive) &&
                              photo.getClass() != null && photo.getClass().getName() != null &&
                              photo.isAlbum()) {
                        continue;
                    } else if(photo.from == Source.Instagram) {
                        if(photo.path.compareToIgnoreCase(itemUrl) == 0 || photo.pathFallBack.compareToIgnoreCase(itemUrl) == 0) {
                            return i + albumCount;
                        }
                    } else if(!TextUtils.isEmpty(photo.lowResPath) && photo.lowResPath.compareToIgnoreCase(itemUrl) == 0) {
                        return i + albumCount;
                    }
                }

            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Shifts the position by the number of date tiles within the offset range.
     */
    protected int _reCorrectPositionFullScreen(int position, int offset) {
        // Scans adapter items from position plus the album count for offset items, adding one for
        // each date tile. For example, with position 4, offset 3 and 1 album, items 5, 6 and 7 are
        // checked, and one tile among them gives 8. A zero or negative offset skips the loop and
        // returns position plus offset.
        int newPosition = position + offset;
        int startQtyPhotos = (position + parentActivity.mixRecycleAdapters.get(source).getAlbumCount());
        int limit = startQtyPhotos + offset;
        for(int i = startQtyPhotos; i < limit; i ++) {
            Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if(item != null && item.isDateTile) {
                newPosition ++;
            }
        }

        return newPosition;
    }

    /**
     * Returns the index of the photo among the adapter items, not counting date tiles and cloud albums.
     */
    protected int _reCorrectPositionFromPhoto(Photo photo){
        int newPosition = 0;
        int countAlbum = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int countPhotos = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

        for(int i = countAlbum; i < countPhotos + countAlbum; i ++) {
            // Each item first adds one. Date tiles and cloud albums take it back, and so does the
            // matching item before the loop breaks. For items [tile, A, B], searching for B gives
            // 0, then 1, then 1. A null item keeps its count, and when there is no match the
            // result is the count of all counted items.
            newPosition ++;
            Photo item = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if(item != null) {
                if(!item.isDateTile) {
                    if(item.from == Source.Local) {
                        if(item.path.compareToIgnoreCase(photo.path) == 0) {
                            newPosition --;
                            break;
                        }
                    } else if ((item.from == Source.Dropbox || item.from == Source.GoogleDrive || item.from == Source.OneDrive) &&
                            parentActivity.mixRecycleAdapters.get(source).getItem(i).isAlbum()) {
                        newPosition --;
                    } else if (item.from == Source.Instagram) {
                        if(item.path.equalsIgnoreCase(photo.path)) {
                            newPosition --;
                            break;
                        }
                    } else {
                        if(!TextUtils.isEmpty(item.lowResPath) && item.lowResPath.equalsIgnoreCase(photo.lowResPath)) {
                            newPosition --;
                            break;
                        }
                    }
                } else {
                    newPosition --;
                }
            }
        }

        return newPosition;
    }

    /**
     * Compares the default display's pixel width and height, so a square display counts as
     * portrait.
     */
    public boolean isLandscape() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        Logger.d("SelectPhotoFragment", "isLandscape--->metrics = (" + screenWidth + ", " + screenHeight + ")");
        if(screenWidth > screenHeight) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setIsCreateNewBook(boolean isNewBook) {
        isCreateNewBook = isNewBook;
    }

    /**
     * Acts only in the PhotoBooks app. The social banner is hidden in every case, and the premade
     * banner is shown only for the FreePrints or Instagram source when the shared interface
     * reports a positive premade count for it.
     */
    protected void updateBanner() {
        if (AppConfig.getAppName() == ProductType.PhotoBooks) {
            if ((source == Source.FreePrints && LibManager.getInstance().getSelectPhotoCommonInterface() != null && LibManager.getInstance().getSelectPhotoCommonInterface().getFreePrintsPremadeCount() > 0) ||
                    (source == Source.Instagram && LibManager.getInstance().getSelectPhotoCommonInterface() != null && LibManager.getInstance().getSelectPhotoCommonInterface().getInstrgamPremadeCount() > 0)) {
                if (m_layout_banner_social != null) {
                    m_layout_banner_social.setVisibility(View.GONE);
                }
                if (m_layout_banner_premade != null) {
                    m_layout_banner_premade.setVisibility(View.VISIBLE);
                }
            } else {
                if (m_layout_banner_social != null) {
                    m_layout_banner_social.setVisibility(View.GONE);
                }
                if (m_layout_banner_premade != null) {
                    m_layout_banner_premade.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void jumpToSelectSocialSite() {
    }

    protected void jumpToMyBooksFreeprintsBooks() {
    }

    /**********************************************************************************************************
     ***************************************CALLBACK FUNCTION**************************************************
     **********************************************************************************************************/

    @Override
    public boolean EnableImageView() {

        return false;
    }

    @Override
    public void IMyImageViewScrollPosition(int position) {
    }

    /**
     * Uses fresh options with safe decoding, so the first attempt already applies the doubling in
     * decodeSafeImage.
     */
    public Bitmap loadBitmap(int id) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        return decodeSafeImage(getContext(), id, opt, true);
    }

    protected Bitmap decodeSafeImage(Context context, int id, BitmapFactory.Options opt, boolean safeDecode) {
        Bitmap bmp = null;
        try {
            // With safeDecode the incoming sample size is doubled before the first decode; an
            // incoming 0 stays 0.
            int count = safeDecode ? 2 : 1;
            opt.inSampleSize *= count;
            bmp = BitmapFactory.decodeResource(getResources(), id, opt);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (safeDecode) {
                // The retry result is returned. Each retry doubles inSampleSize again on the same
                // options object.
                opt.inSampleSize = Math.max(opt.inSampleSize, 1);
                bmp = decodeSafeImage(context, id, opt, true);
            }
        } catch (OutOfMemoryError oex) {
            oex.printStackTrace();
            // Requests a garbage collection before retrying, so the smaller decode has a chance to
            // fit.
            System.gc();
            if (safeDecode) {
                // Raising the size to at least 1 means a starting value of 0 becomes 2 on the
                // first retry and 4 on the next.
                opt.inSampleSize = Math.max(opt.inSampleSize, 1);
                bmp = decodeSafeImage(context, id, opt, true);
            }
        }

        return bmp;
    }

    private void updateLayout(final int landScapeScreenWidth, final int landScapeScreenHeight) {
        if (mRecyclerView != null && getActivity() != null) {
            int gridItemCount;
            int screenSlide;
            // Sets the span and the square thumbnail size given to the parent. For example, in
            // portrait with a short side of 1080, four columns give (1080 - 4) / 4 = 269 and three
            // columns give (1080 - 3) / 3 = 359. In landscape with a long side of 1920, eight
            // columns give 240, with no subtraction.
            if (isLandscape()) {
                longScreenSlide = landScapeScreenWidth;
                shortScreenSlide = landScapeScreenHeight;
                cPreferredThumbCount = 8;
                gridItemCount = cPreferredThumbCount;
                screenSlide = longScreenSlide;
            } else {
                // In portrait the long side is taken from the height argument and the short side
                // from the width argument, the reverse of the landscape branch.
                longScreenSlide = landScapeScreenHeight;
                shortScreenSlide = landScapeScreenWidth;
                if(parentActivity.isSelectPhotoV2Mode()) {
                    cPreferredThumbCount = 3;
                } else {
                    cPreferredThumbCount = 4;
                }
                gridItemCount = cPreferredThumbCount;
                screenSlide = shortScreenSlide - gridItemCount + 0;
            }
            mLayoutManager.setSpanCount(gridItemCount);
            int size = screenSlide / gridItemCount;
            if(parentActivity != null) {
                parentActivity.setPhotoSourceSize(size, size);
            }
            // Runs after shortScreenSlide is updated, because the empty-view check reads it.
            updateEmptyPhotoView();
        }
    }

    private void updateEmptyPhotoView() {
        // Only a laid-out grid counts here. In landscape, when the grid or the short screen side
        // is under 120dp, the bottom info is hidden and the title is centered. Every other case,
        // including a grid height of 0, puts the title above the info text and shows it.
        if (mRecyclerView.getHeight() > 0 && (mRecyclerView.getHeight() < CommonUtils.dipToPixels(getContext(), 120.0F) ||
            shortScreenSlide < CommonUtils.dipToPixels(getContext(), 120.0F)) && isLandscape()) {
            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.INVISIBLE);
            }
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rel_titleParams = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                // Passing 0 clears the ABOVE anchor, so the centering rule alone places the title.
                rel_titleParams.addRule(RelativeLayout.ABOVE, 0);
                rel_titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rel_titleParams);
            }
        } else if (mRecyclerView.getHeight() >= CommonUtils.dipToPixels(getContext(), 120.0F) && !isLandscape()) {
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rel_titleParams = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rel_titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                rel_titleParams.addRule(RelativeLayout.ABOVE, ResourceIds.IdRes.emptyPhotoViewTxtInfo);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rel_titleParams);
            }
            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        } else {
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rel_titleParams = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rel_titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                rel_titleParams.addRule(RelativeLayout.ABOVE, ResourceIds.IdRes.emptyPhotoViewTxtInfo);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rel_titleParams);
            }

            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * WebView calls must run on the UI thread, so the load is posted there. It is dropped if the
     * activity is gone or finishing.
     */
    private void loadUrlInMainThread(final String url) {
        Activity mainActivity = getActivity();
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl(url);
                }
            });
        }
    }

    /**
     * Passing true switches the window to adjust-resize mode, and passing false restores the
     * window's earlier mode.
     */
    private void updateParentActivitySoftInputMode(boolean isSetSoftInputMode) {
        if (isSetSoftInputMode) {
            if (getActivity() != null) {

                // The original mode is captured only once, so repeated set calls do not overwrite
                // it with ADJUST_RESIZE.
                if (lastSoftInputMode < 0) {
                    lastSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
                }
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                hasSetSoftInputMode = true;
            }

        } else {
            // Restore the soft input mode saved before it was changed
            if (getActivity() != null && hasSetSoftInputMode && lastSoftInputMode >= 0) {
                getActivity().getWindow().setSoftInputMode(lastSoftInputMode);
                hasSetSoftInputMode = false;
                lastSoftInputMode = -1;
            }
        }
    }

    /**
     * Content changes are acted on only while this fragment shows the Local source; onChange runs
     * on the handler passed in.
     */
    public class LocalContentObserver extends ContentObserver {

        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (source == Source.Local) {
                reloadLocalSource();
            }
        }
    }

}

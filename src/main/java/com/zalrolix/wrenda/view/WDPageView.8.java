/*
 * Renders one photo-book page as a FrameLayout whose photo slots are ImageTouchView children, and
 * keeps each slot's image, edit geometry and face data in step with the page model. For cloud
 * photos, a background task first resolves fresh download, preview and thumbnail URLs, saves them
 * on the PhotoItem, and then posts a reload to the main thread, or reports failure through
 * LoadFailedListener. Once a slot has a bitmap, its PageEditHelper is built from the slot's layout
 * params, page bleeding and the photo's stored edit meta. Refreshing a slot either reuses the
 * current bitmap's geometry or reloads through ImageLoader, then waits for face detection before
 * placing the image.
 */
package com.zalrolix.wrenda.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.BitmapObject;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Receives touch, swipe and zoom callbacks from its ImageTouchView slots; the page model, book and
 * the three view maps below are shared by every slot on the page.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.OnTouchListener, ImageTouchView.OnSwipeListener, ImageTouchView.OnZoomListener {

    protected static final String TAG = WDPageView.class.getSimpleName();

    /**
     * Called on the main thread when a cloud URL lookup gives no new URL to load.
     */
    interface LoadFailedListener {
        void onLoadFailed();
    }

    /**
     * Looks up a Google Photos media item in the background to rebuild its size-specific URLs,
     * then reloads the slot on the main thread if the URL to show has changed.
     */
    private void loadGooglePhotoUrl(final PhotoSlot photoSlot, final LayoutParams slotLayoutParams, final ImageTouchView imageTouchView,
                                  final WDPhoto _photo, final NonViewAware imageSize,
                                  final String _url, final boolean needSetScaleType, final LoadFailedListener listener) {

        // This outer catch only covers a failure to queue the task; errors inside the task are
        // handled by the inner try.
        try {
            PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
                // Parameters copied into fields of the anonymous Runnable so run() can read them
                // on the background thread.
                String url = _url;
                WDPhoto photo = _photo;
                @Override
                public void run() {
                    boolean isFailed = true;
                    try {
                        // The token is validated and regenerated if needed, then checked again
                        // below so an unsuccessful regeneration ends the task as a failure.
                        if (!GoogleAPIProvider.getInstance().isTokenValid())
                            GoogleAPIProvider.getInstance().generateNewAccessToken();

                        PhotoItem pi = photo.getSelectedPhoto();
                        if (pi == null || !GoogleAPIProvider.getInstance().isTokenValid()) {
                            return;
                        }
                        // Requests the media item metadata with the user's token; a null response
                        // means the lookup failed.
                        JSONObject jsonObject = HttpHelper.get_clouddrive(TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems/", pi.getPhotoId()).toString(), GoogleAPIProvider.getInstance().getUserToken(), null);
                        if(jsonObject == null) {
                            return;
                        }

                        // Missing keys make getString/getJSONObject throw, which the catch logs
                        // and the finally reports as a load failure.
                        String baseUrl = jsonObject.getString("baseUrl");
                        final JSONObject mediaMetadata = jsonObject.getJSONObject("mediaMetadata");
                        // The full-size URL asks for the original dimensions, e.g. width "4032"
                        // and height "3024" give baseUrl + "=w4032-h3024".
                        String downloadUrl = TextUtils.concat(baseUrl, "=w", mediaMetadata.getString("width"), "-", "h", mediaMetadata.getString("height")).toString();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            return;
                        }

                        if(pi != null) {
                            // Full size goes to uri and fixed 800 and 256 pixel bounds to preview
                            // and thumbnail; saving persists the refreshed URLs on the item.
                            pi.uri = downloadUrl;
                            pi.preview = TextUtils.concat(baseUrl, "=w800-h800").toString();
                            pi.thumbnail = TextUtils.concat(baseUrl, "=w256-h256").toString();
                            pi.saveToFile();
                        }

                        // The view shows either the thumbnail or the preview, so only that one is
                        // compared with the URL that was being loaded.
                        final String newUrl = isShowThumbnail() ? pi.thumbnail : pi.preview;
                        // When the URL is unchanged nothing is reloaded, and because isFailed is
                        // still true here the finally block calls the failure listener.
                        if (TextUtils.equals(url, newUrl)) {
                            return;
                        }

                        // cleared before posting: an error while posting is not reported as a load failure
                        isFailed = false;
                        // loadSlotImage runs on the main thread with the final flag set to true.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                loadSlotImage(photoSlot, slotLayoutParams, imageTouchView, _photo, imageSize, newUrl, needSetScaleType, true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Reached on every exit path: an early return, an exception, or a missing
                        // token or photo all leave isFailed true, so the listener is told on the
                        // main thread.
                        if(isFailed) {
                            PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener != null)
                                        listener.onLoadFailed();
                                }
                            });
                        }
                    }
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Google Drive counterpart of the Photos lookup: fetches the file's thumbnail link in the
     * background, derives preview and download URLs, and reloads the slot when the shown URL
     * changes.
     */
    private void loadGoogleDriveThumbnail(final PhotoSlot photoSlot, final LayoutParams slotLayoutParams, final ImageTouchView imageTouchView,
                                  final WDPhoto _photo, final NonViewAware imageSize,
                                  final String _url, final boolean needSetScaleType, final LoadFailedListener listener) {

        PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
            String url = _url;
            WDPhoto photo = _photo;
            @Override
            public void run() {
                // Stays true unless a reload is posted, so a missing token, photo or Drive
                // service, a null file, an exception, or an unchanged URL all end in a failure
                // callback.
                boolean isFailed = true;

                // A refresh error is only logged; the validity check below decides whether to
                // continue.
                try {
                    if(!GoogleAPIProvider.getInstance().isTokenValid())
                        GoogleAPIProvider.getInstance().refreshToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PhotoItem pi = photo.getSelectedPhoto();
                if(pi != null && GoogleAPIProvider.getInstance().isTokenValid()) {
                    GoogleAPIProvider.GoogleDriveService gd = GoogleAPIProvider.getInstance().getGoogleDriveService();
                    if(gd != null) {
                        try {
                            // Only the listed fields are requested; the thumbnail link and id are
                            // the ones used below.
                            com.google.api.services.drive.model.File file = gd.mService.files().get(pi.getPhotoId())
                                    .setFields("kind,id,name,mimeType,parents,webContentLink,thumbnailLink,createdTime,md5Checksum,size,imageMediaMetadata(width,height)")
                                    .execute();
                            if(file != null) {
                                // Preview starts equal to the thumbnail and is enlarged only when
                                // the link ends with the 220-pixel size suffix.
                                pi.thumbnail = pi.preview = file.getThumbnailLink();
                                // For example a link ending "...=s220" has its last "s220"
                                // replaced, giving "...=s640" as the preview; other suffixes leave
                                // preview equal to thumbnail.
                                if(pi.thumbnail != null && pi.thumbnail.endsWith("=s220")) {
                                    int pos = pi.thumbnail.lastIndexOf("s220");
                                    pi.preview = pi.thumbnail.substring(0, pos) + "s640";
                                }

                                // The download URI embeds the file id and the current access token
                                // as query parameters.
                                pi.uri = String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s", file.getId(), GoogleAPIProvider.getInstance().getUserToken());

                                // Same choice as for Photos: the thumbnail or preview that the
                                // view displays decides whether a reload is needed.
                                final String newUrl = isShowThumbnail() ? pi.thumbnail : pi.preview;
                                if (!TextUtils.equals(url, newUrl)) {
                                    isFailed = false;
                                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadSlotImage(photoSlot, slotLayoutParams, imageTouchView, _photo, imageSize, newUrl, needSetScaleType, true);
                                        }
                                    });
                                }

                                // Saved after the reload is queued; since the post runs later on
                                // the main thread, the item's fields are already updated when it
                                // runs.
                                pi.saveToFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Unlike the Photos path there is no finally block; this check runs after the
                // inner try has caught any Drive error.
                if(isFailed) {
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null)
                                listener.onLoadFailed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Key identifying a slot by name, size, tag and index; equality needs a non-null size on both
     * keys and exact float equality of width and height.
     */
    private static class SlotKey
    {
        String name = null;
        private String tag;
        private int index;
        public SlotKey(String _name, SizeF _size, String tag, int index) {
            name = _name;
            size = _size;
            this.tag = tag;
            this.index = index;
        }
        @Override
        public boolean equals(Object o) {
            if(o == null)
                return false;
            if(!(o instanceof SlotKey))
                return false;
            SlotKey sk = (SlotKey)o;
            // Two keys whose sizes are both null are never equal, even to themselves.
            if(sk.size == null)
                return false;
            if(size == null)
                return false;
            // Tag uses TextUtils.equals so null tags compare equal, while name is compared with
            // equals on the other key's name.
            return sk.name.equals(name) && sk.size.width == size.width && sk.size.height == size.height && TextUtils.equals(sk.tag, tag) && sk.index == index;
        }
        /**
         * Starts at 0x0 and is replaced by the constructor argument, which may be null.
         */
        SizeF size = new SizeF(0f, 0f);
    }

    protected WDPage page;
    protected int pageWidth;
    protected int pageHeight;
    protected PhotoBook photoBook;
    /**
     * Maps keyed by string, apparently slot or element name, to the caption, text-wrap and frame
     * views on this page.
     */
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected TextView titleView = null;
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();

    protected boolean showWarnButton = false;
    /**
     * When true, refreshes load the photo's thumbnail URL instead of its preview.
     */
    protected boolean useThumbnail = false;
    protected boolean changeLayoutEditMode = false;

    /**
     * Rendering switches for the page; foil and foreground default to shown, every other option
     * defaults to off.
     */
    public static class DisplayOptions
    {
        private boolean needShowFoil = true;
        private boolean multiPreviewMode = false;
        private boolean needShowWarnBtn = false;
        private boolean needShowAdd = false;
        private boolean needGrayPhotoSlotBg = false;
        private boolean spineView = false;
        private boolean needShowForeground = true;
        private boolean needShowBorder = false;

        public boolean isNeedShowFoil() {
            return needShowFoil;
        }
        public boolean isMultiPreviewMode() {
            return multiPreviewMode;
        }
        public void setMultiPreviewMode(boolean multiPreviewMode) {
            this.multiPreviewMode = multiPreviewMode;
        }
        public boolean isNeedShowWarnBtn() {
            return needShowWarnBtn;
        }
        public boolean isNeedShowAdd() {
            return needShowAdd;
        }
        public void setNeedShowAdd(boolean needShowAdd) {
            this.needShowAdd = needShowAdd;
        }
        public boolean isNeedGrayPhotoSlotBg() {
            return needGrayPhotoSlotBg;
        }

        public boolean isSpineView() {
            return spineView;
        }

        public void setSpineView(boolean spineView) {
            this.spineView = spineView;
        }
        public void setNeedShowForeground(boolean needShowForeground) { this.needShowForeground = needShowForeground; }
    }
    protected DisplayOptions displayOptions;

    /**
     * Inner pages and covers use different gray resources for empty slot backgrounds.
     */
    protected int getGrayBg() {

        if(page.isInnerPage())
            return this.getResources().getColor(R.color.page_gray_bg);
        else
            return this.getResources().getColor(R.color.cover_gray_bg);
    }




    /**
     * Callbacks reporting page-level completion and per-slot image load start, success and
     * failure.
     */
    public interface ImageLoadingListener {

        void onPageLoadingComplete(final WDPageView pageView);

        void onImageLoadingStarted(final WDPageView pageView, PhotoSlot photoSlot);

        void onImageLoadingComplete(final Bitmap loadedImage, final WDPageView pageView, PhotoSlot photoSlot);

        void onImageLoadingFailed(final WDPageView pageView, PhotoSlot photoSlot);

    }

    /**
     * Builds the edit helper for a slot from its current bitmap and returns it, or null when the
     * slot, its photo, the bitmap, the view or the slot layout params are missing.
     */
    protected PageEditHelper getSlotEditHelper(PhotoSlot photoSlot, ImageTouchView imageTouchView,
                                               Bitmap bmp) {
        if (photoSlot == null) {
            Logger.e(TAG, "getSlotEditHelper: photoSlot == null");
            return null;
        }
        // The slot's layout width and height become both the helper's view size and its frame
        // size.
        FrameLayout.LayoutParams layoutParams = getLayoutParamsBySlot(photoSlot);
        WDPhoto iview = page.getPhoto(photoSlot.name);
        if(iview != null) {
            // Face data from the book's item is copied onto the page photo before the helper
            // computes its fit.
            PhotoItem pi = photoBook.getItemByItemID(iview.getItemID());
            if(imageTouchView != null)
                imageTouchView.setImageBitmap(bmp);
            if(pi != null) {
                iview.setmEyeCenter(new PointF((float) pi.eyeCenterX, (float) pi.eyeCenterY));
                iview.setFaces(pi.faces);
                iview.setTotalFace(pi.totalFace);
            }
            if(imageTouchView != null && photoSlot != null && bmp != null && layoutParams != null && iview != null) {
                // Setup order: page, sizes, bleeding, bitmap identity and original size must be
                // set before the fit is initialised.
                PageEditHelper editHelper = new PageEditHelper();
                editHelper.setWDPage(page);
                editHelper.setViewSize(new SizeF(layoutParams.width, layoutParams.height));
                // Bleeding depends on the page size and on whether the page is drawn as a spine; a
                // null displayOptions counts as not a spine.
                editHelper.setBleeding(page.generateBleeding(photoSlot.name, new SizeF(pageWidth, pageHeight), displayOptions != null && displayOptions.spineView));
                editHelper.setFrameSize(new SizeF(layoutParams.width, layoutParams.height));
                editHelper.setBitmap(new BitmapObject(iview.getSelectedPhoto() == null ? "" : iview.getSelectedPhoto().getItemID(), bmp.getWidth(), bmp.getHeight()));
                editHelper.setUrl(iview.getSelectedPhoto().getPreview());
                editHelper.setBitmapOrgSize(new SizeF(iview.getSelectedPhoto().getImageWidth(), iview.getSelectedPhoto().getImageHeight()));
                // The fit is initialised once before the stored relative meta is applied and once
                // after, so the meta is read against an initialised helper and the fit reflects
                // it.
                updatePhotoEditHelperFitInit(photoSlot, iview, editHelper);
                editHelper.setRelativeMeta(iview.getEditInfo());
                updatePhotoEditHelperFitInit(photoSlot, iview, editHelper);
                // Limits the placement so the image leaves no blank area in the frame, which can
                // change the relative meta.
                editHelper.applyNoBlankLimit();
                // Only a meta changed by the steps above is written back to the photo, leaving an
                // unchanged photo untouched.
                if(!editHelper.isMetaFullEqual(editHelper.getRelativeMeta(), iview.getEditInfo()))
                {
                    iview.setEditInfo(editHelper.getRelativeMeta());
                }
                return editHelper;
            }
        }
        return null;
    }

    /**
     * Slots are transparent by default so the page shows through behind them.
     */
    protected void updatePhotoSlotBackgroundColor(ImageTouchView imageTouchView) {
        imageTouchView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Places a freshly loaded bitmap into a slot, first making sure face detection results are
     * ready when face detection is on.
     */
    protected void resetImageTouchView(final ImageTouchView imageTouchView, final Bitmap loadedImage)
    {
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        final PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        final FrameLayout.LayoutParams slotLayoutParams = getLayoutParamsBySlot(photoSlot);
        final WDPhoto photo = page.getPhoto(photoSlot.name);
        if(photo != null) {
            final PhotoItem photoItem = photoBook.getItemByItemID(photo.getItemID());
            // With face detection off or no matching book item, the image is placed immediately
            // without waiting.
            if(!WDChangeLayoutActivity.faceDetectionEnabled || photoItem == null)
            {
                Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.name + ", OK! itemId = " + (photoItem == null ? "" : photoItem.getItemID()) + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
            }
            else
            {
				// Identity and original size of the selected photo; they stay null and 0x0 when
				// the photo has no selection.
				String photoID = null;
				int photoWidth = 0;
				int photoHeight = 0;
				if(photo!=null&&photo.getSelectedPhoto()!=null){
					PhotoItem selectPhotoItem=photo.getSelectedPhoto();
					photoID = selectPhotoItem.getItemID();
					photoWidth = selectPhotoItem.getImageWidth();
					photoHeight = selectPhotoItem.getImageHeight();
				}
                // Faces not yet counted and the item still queued for detection: placing the image
                // is deferred until detection finishes, so the view keeps its previous bitmap
                // until then.
                if(photoItem.getTotalFace() == null && FacePhotoSaver.getInstance().isWaitForDetect(photoItem.getItemID()))
                {
                    Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.name + ", not ready! itemId = " + photoItem.getItemID() + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                    final String finalPhotoID = photoID;
                    final int finalPhotoWidth = photoWidth;
                    final int finalPhotoHeight = photoHeight;
                    // The receiver is registered on the app-wide local broadcast manager and stays
                    // registered until a broadcast for this item arrives; broadcasts for other
                    // items are ignored.
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String itemID = intent.getStringExtra("item_id");
                            Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.name + ", is ready! item_id = " + itemID + ", tempID = " + page.getLayoutTemplate().getTemplateUID());
                            // On a match the receiver removes itself first so it runs once, then
                            // recomputes the edit info with face data before placing the image.
                            if(!TextUtils.isEmpty(itemID) && itemID.equals(photoItem.getItemID())) {
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(this);
                                WDPageView.this.page.forceEditInfoDoFaceDetection(photoSlot.name, photo, new BitmapObject(finalPhotoID, finalPhotoWidth, finalPhotoHeight), true);
                                loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
                            }
                        }
                    }, new IntentFilter("com.zalrolix.fplib.face_detection_finished"));
                }
                else if(photoItem.getTotalFace() != null)
                {
                    // Faces already known: the edit info is recomputed only when the page decides
                    // the current placement needs another face pass.
                    if(page.checkNeedDoFaceDetectAgain(photoSlot.name, photo, new BitmapObject(photoID, photoWidth, photoHeight)))
                    {
                        page.forceEditInfoDoFaceDetection(photoSlot.name, photo, new BitmapObject(photoID, photoWidth, photoHeight), true);
                    }
                    loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
                }
                else
                {
                    // No face count and not waiting for detection, so the image is placed with
                    // whatever edit info the photo already has.
                    loadFaceOnImageTouchView(photo, imageTouchView, loadedImage, photoSlot, slotLayoutParams);
                }
            }
        }
    }

    /**
     * Sets the bitmap and updates the slot using the loaded bitmap's own pixel size, keyed by the
     * photo's item id.
     */
    protected void loadFaceOnImageTouchView(WDPhoto photo, ImageTouchView imageTouchView, Bitmap loadedImage, PhotoSlot photoSlot, LayoutParams slotLayoutParams)
    {
        imageTouchView.setImageBitmap(loadedImage);
        doUpdateImageViewCheckingFaceDetection(imageTouchView, photoSlot, new BitmapObject(photo.getItemID(), loadedImage.getWidth(), loadedImage.getHeight()), slotLayoutParams, photo);
    }

    /**
     * Brings a slot in line with the page model and reloads or re-fits its image; skipLoad true
     * performs only the photo sync and returns.
     */
    protected void doRefreshImageTouchView(final ImageTouchView imageTouchView, final PhotoSlot photoSlot, boolean skipLoad) {
        PageEditHelper editHelper = imageTouchView.getMaskHelper();
        // A slot without an edit helper has never been laid out with an image, so there is nothing
        // to refresh.
        if (editHelper == null || photoSlot == null) {
            return;
        }
        editHelper.setWDPage(page);
        final FrameLayout.LayoutParams slotLayoutParams = getLayoutParamsBySlot(photoSlot);
        WDPhoto photo = imageTouchView.getPhoto();
        if(photo == null) {
            Logger.e(TAG, "doRefreshImageTouchView--->photo==null! photoSlot = " + photoSlot);
            return;
        }
        // Set when the page now holds a different photo for this slot, forcing a fresh image load
        // instead of reusing the current bitmap.
        boolean forceLoad = false;
        WDPhoto photo2 = page.getPhoto(photoSlot.name);
        // The view's photo is replaced when the page holds another object whose edit meta differs,
        // or whose item id differs ignoring case; a null meta on either side skips the meta test.
        if(photo2 != null && photo2 != photo) {
            PhotoEditHelperBase.ImageMeta meta1 = photo.getEditInfo();
            PhotoEditHelperBase.ImageMeta meta2 = photo2.getEditInfo();
            if(meta1 != null && meta2 != null) {
                if (!editHelper.isMetaFullEqual(meta1, meta2)) {
                    imageTouchView.setPhoto(photo2);
                    forceLoad = true;
                    photo = photo2;
                }
            }

            if(!TextUtils.isEmpty(photo2.getItemID()) && !TextUtils.isEmpty(photo.getItemID()) && !photo2.getItemID().equalsIgnoreCase(photo.getItemID())) {
                imageTouchView.setPhoto(photo2);
                forceLoad = true;
                photo = photo2;
            }
        }
        // Layout params are reapplied before either branch so the slot matches the current
        // template size.
        if(!skipLoad) {
            updateViewLayout(imageTouchView, slotLayoutParams);
            // Reuse branch: keeps the current bitmap and only corrects its recorded size when the
            // selected photo has changed shape.
            if(!isSwapPhoto() && !forceLoad) {
                BitmapObject bmpObj = editHelper.getBitmap();
                // Worked case: a stored 800x600 bitmap (ratio 1.333) against a selected 600x800
                // item (ratio 0.75) differs by more than 0.01, so with non-empty objects and
                // different item ids the stored size becomes 600x800.
                float bmpRatio = (float)bmpObj.getWidth() / bmpObj.getHeight();
                BitmapObject bmpObj2 = new BitmapObject(photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight());
                float bmpRatio2 = (float)bmpObj2.getWidth() / bmpObj2.getHeight();
                // All of these must hold: both sizes known, aspect ratios more than 0.01 apart,
                // dimensions different, and both item ids present and different ignoring case.
                if(!bmpObj.isEmpty() && !bmpObj2.isEmpty() && Math.abs(bmpRatio - bmpRatio2) > 0.01f
                        && (bmpObj.getWidth() != bmpObj2.getWidth() || bmpObj.getHeight() != bmpObj2.getHeight())
                        && !TextUtils.isEmpty(bmpObj.getItemID()) && !TextUtils.isEmpty(bmpObj2.getItemID()) && !bmpObj.getItemID().equalsIgnoreCase(bmpObj2.getItemID())) {
                    try{
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Picture smaller", "Picture smaller", "olditemid=" + bmpObj.getItemID() + ", itemid=" + bmpObj2.getItemID() + ", book=" + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // The helper's bitmap object is updated in place, so later fits use the
                    // selected photo's dimensions.
                    bmpObj.setWidth(bmpObj2.getWidth());
                    bmpObj.setHeight(bmpObj2.getHeight());
                }
                doUpdateImageViewCheckingFaceDetection(imageTouchView, photoSlot, bmpObj, slotLayoutParams, photo);
            } else {
                // Loads into a NonViewAware target sized by getProperImageSize, so the loader does
                // not bind the result to the view.
                NonViewAware imageSize = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(imageTouchView));
                // Local photos use a different display option set from cloud photos; start and
                // failure only fall through to the default listener.
                ImageLoader.getInstance().displayImage(useThumbnail ? photo.getSelectedPhoto().getThumbnail() : photo.getSelectedPhoto().getPreview(), imageSize, photo.getSelectedPhoto().getSource() == Source.Local ? photoOtherDisplayOptions : photoDisplayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(final String imageUri, final View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
                        // The result is handled on the main thread: the bitmap is placed through
                        // resetImageTouchView and the warning button refreshed when enabled.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                resetImageTouchView(imageTouchView, loadedImage);
                                if(showWarnButton) {
                                    refreshWarningBtn(photoSlot);
                                }
                            }
                        });
                    }
                });
            }
        }
    }
}

/*
 * Lists the device's own images from MediaStore and passes them to a receiver as albums and
 * photos. Albums come from grouping image rows by bucket ID. One album's photos come from a
 * CursorLoader whose rows are converted on a background AsyncTask and handed to the main thread in
 * batches. The receiver is reached through a weak reference. Results are stored in cachedAlbums
 * and cachedPhotos, so a later enumAlbums or enumPhotos call can replay them without querying
 * again. A null album or photo in a receiver callback marks the end of a list, and finishGotAlbum
 * follows it.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

public class LocalGalleryProvider extends BaseGalleryProvider {

    private static final String TAG = LocalGalleryProvider.class.getSimpleName();

    /**
     * Static, so every provider instance sends its photo-conversion tasks through this one
     * executor rather than the default AsyncTask executor.
     */
    private static Executor sMyExecutor = AsyncTaskExecutor2.getNewThreadPoolExecutor(32);

    /**
     * Map keys for the result of getFormattedDateOnLocal; popupPhotoBaseOnDate reads the same
     * strings as literals.
     */
    public static final String DATETITLE = "dateTitle";
    public static final String HANDLETITLE = "handleTitle";
    /**
     * Tolerance for isAlmostSquareBitmap: a width/height ratio within 1 ± 0.1 counts as square.
     */
    private static float cAcceptableWidthHeightRatioDiff = 0.1f;

    /**
     * Held weakly so this provider does not keep the receiver alive; callbacks fetch it with get()
     * and skip the call when it has been collected.
     */
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Re-entry guard for enumAlbumsDirectly; it is set when a query starts and cleared when the
     * load completes or throws.
     */
    private boolean bloadingAlbum = false;

    /**
     * Bucket ID to Album, in the cursor's order (display name ascending); it is replaced wholesale
     * after each album query.
     */
    private LinkedHashMap<String, Album> cachedAlbums = null;
    /**
     * Album ID to a map from photo path to Photo; onPostExecute replaces the outer map, so only
     * the last album loaded stays cached.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = null;

    public LocalGalleryProvider(IGalleryReceiver receiver_) {

        receiver = new WeakReference<IGalleryReceiver>(receiver_);
    }

    /**
     * Local storage needs no web login, so there is no login URL; didLogin always reports true.
     */
    @Override
    public String getLoginURL() {

        return null;
    }

    @Override
    public void pageFinished(String url) {

    }

    @Override
    public boolean didLogin() {

        return true;
    }

    @Override
    public Album getRootAlbum() {

        return null;
    }

    /**
     * Returns true only when albums are replayed from cachedAlbums. Otherwise it starts an
     * asynchronous query and returns false, both when permission is missing and when the query has
     * begun. The replay sends each cached album, then the null end marker and
     * finishGotAlbum(null), in the same order a fresh load uses.
     */
    @Override
    public boolean enumAlbums() {

        boolean flag = false;
        if (!PermissionHelper.getInstance().checkSelfPermission(LibManager.getInstance().getContext(),
                SelectPhotoFragment.PHOTO_PERMISSION))return flag;

        if(cachedAlbums!=null) {
            Iterator<String> iterator = cachedAlbums.keySet().iterator();

            while(iterator.hasNext()) {
                if(receiver.get()!=null)
                    receiver.get().gotAlbum(cachedAlbums.get(iterator.next()));
            }
            if(receiver.get()!=null){
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }
            return true;
        }
        enumAlbumsDirectly();
        return flag;
    }

    /**
     * Fills cachedAlbums from MediaStore without sending gotAlbum for each album, so a later
     * enumAlbums can replay from the cache. The one callback, finishGotAlbum(null), goes out
     * before the query even starts. Unlike enumAlbumsDirectly it does not touch bloadingAlbum and
     * does not skip "/storage/private/" paths. It returns false on every path.
     */
    @Override
    public boolean enumAlbumsWithoutNotification() {
        try {
            final WeakReference<IGalleryReceiver> receiver = this.receiver;
            // check permission
            boolean flag = false;
            if (!PermissionHelper.getInstance().checkSelfPermission(LibManager.getInstance().getContext(),
                    SelectPhotoFragment.PHOTO_PERMISSION)) return flag;

            final CursorLoader loader = new CursorLoader(LibManager.getInstance().getContext());
            loader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            loader.setProjection(new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA
            });
            // Sorting by bucket name groups rows by album, and within a bucket by _ID descending.
            // The first row seen for a bucket, which sets album.path, is therefore the one with
            // the largest _ID.
            loader.setSortOrder("bucket_display_name ASC," + MediaStore.Images.Media._ID + " DESC");
            filterImages(loader, noPNG);
            if (receiver.get() != null) {
                receiver.get().finishGotAlbum(null);
            }
            // CursorLoader delivers the result on the main thread, so the map is built and
            // cachedAlbums is assigned there.
            loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
                @Override
                public void onLoadComplete(Loader<Cursor> loader_, Cursor cursor) {

                    try {
                        // Stops and unregisters at once so later content changes do not deliver
                        // the cursor again to this one-shot listener.
                        loader_.stopLoading();
                        loader_.unregisterListener(this);
                        if (cursor == null) {
                            return;
                        }
                        int bucketDisplayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // A missing column means the query cannot be used; the cursor is closed
                        // and the loader reset, and the cache is left unchanged.
                        if (bucketDisplayNameIndex < 0 || bucketIdIndex < 0 || pathIndex < 0) {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                            loader_.reset();
                            return;
                        }
                        LinkedHashMap albumMapLocal = new LinkedHashMap();
                        if (cursor.moveToFirst()) do {
                            Album album;
                            String bucketId = String.valueOf(cursor.getInt(bucketIdIndex));
                            // The first row of a bucket creates its Album with count 1; each later
                            // row only increments the count. For example, three rows with bucket
                            // ID 7 give one Album with count 3.
                            if ((album = (Album) albumMapLocal.get(bucketId)) == null) {
                                album = new Album();
                                album.from = Source.Local;
                                album.id = bucketId;
                                album.name = cursor.getString(bucketDisplayNameIndex);
                                album.count = 1;
                                album.path = "file://" + cursor.getString(pathIndex);
                                albumMapLocal.put(bucketId, album);
                            } else {
                                album.count++;
                            }
                        } while (cursor.moveToNext());
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        loader_.reset();
                        cachedAlbums = albumMapLocal;
                        return;
                    } catch (Exception e) {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        return;
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            });
            loader.startLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Queries every bucket of JPEG/HEIC (and PNG unless noPNG) images and reports each new album
     * to the receiver as it is found. It then sends gotAlbum(null) and finishGotAlbum(null), and
     * stores the map as cachedAlbums.
     */
    public void enumAlbumsDirectly() {

        try {
            // check whether current load is done
            if (this.bloadingAlbum) return;
            this.bloadingAlbum = true;

            // Copied into a final local so the anonymous listener below can use it.
            final WeakReference receiver = this.receiver;
            // check permission
            if (!PermissionHelper.getInstance().checkSelfPermission(LibManager.getInstance().getContext(),
                    SelectPhotoFragment.PHOTO_PERMISSION)) return;

            final CursorLoader loader = new CursorLoader(LibManager.getInstance().getContext());
            loader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            loader.setProjection(new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA
            });
            loader.setSortOrder("bucket_display_name ASC," + MediaStore.Images.Media._ID + " DESC");
            filterImages(loader, noPNG);
            // finishGotAlbum(null) is sent once here, before loading, and again after the albums
            // are delivered.
            if (receiver.get() != null) {
                ((IGalleryReceiver) receiver.get()).finishGotAlbum(null);
            }
            loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
                @Override
                public void onLoadComplete(Loader<Cursor> loader_, Cursor cursor) {

                    try {
                        loader_.stopLoading();
                        loader_.unregisterListener(this);
                        if (cursor == null) {
                            return;
                        }
                        int bucketDisplayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (bucketDisplayNameIndex < 0 || bucketIdIndex < 0 || pathIndex < 0) {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                            loader_.reset();
                            return;
                        }
                        LinkedHashMap albumMapLocal = new LinkedHashMap();
                        if (cursor.moveToFirst()) do {
                            Album album;
                            String bucketId = String.valueOf(cursor.getInt(bucketIdIndex));
                            if ((album = (Album) albumMapLocal.get(bucketId)) == null) {
                                album = new Album();
                                album.from = Source.Local;
                                album.id = bucketId;
                                album.name = cursor.getString(bucketDisplayNameIndex);
                                album.count = 1;
                                String path = cursor.getString(pathIndex);
                                album.path = "file://" + path;
                                // Albums whose first path lies under "/storage/private/" are
                                // neither stored nor reported. Because such a bucket never enters
                                // the map, each of its rows builds a fresh Album that is then
                                // dropped.
                                if(!path.toLowerCase().startsWith("/storage/private/")) {
                                    albumMapLocal.put(bucketId, album);
                                    if (receiver.get() != null) {
                                        ((IGalleryReceiver) receiver.get()).gotAlbum(album);
                                    }
                                }
                            } else {
                                album.count++;
                            }
                        } while (cursor.moveToNext());
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        loader_.reset();

                        // An empty result is signalled with gotPhoto(null, null) before the usual
                        // end markers.
                        if(albumMapLocal.size()==0&&receiver.get()!=null)
                            ((IGalleryReceiver) receiver.get()).gotPhoto(null, null);

                        if(receiver.get()!=null){
                            ((IGalleryReceiver) receiver.get()).gotAlbum(null);
                            ((IGalleryReceiver) receiver.get()).finishGotAlbum(null);
                        }
                        cachedAlbums = albumMapLocal;
                        // Cleared only after the cache is stored, so a call arriving during
                        // delivery returns early instead of starting a second query.
                        bloadingAlbum = false;
                        return;
                    } catch (Exception e) {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        bloadingAlbum = false;
                        return;
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            });
            loader.startLoading();
        } catch (Exception e) {
            bloadingAlbum = false;
            e.printStackTrace();
        }
    }

    /**
     * Restricts a loader to an image MIME whitelist. Each "?" in the selection must match one
     * selection argument: four without PNG, five with it. Adding a type means adding both a clause
     * and an argument.
     */
    private void filterImages(CursorLoader loader, boolean noPNG){
        if(noPNG) loader.setSelection(MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ?");
        else loader.setSelection(MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? ");
        if(noPNG) loader.setSelectionArgs(new String[]{"image/jpeg", "image/jpg", "image/heic", "image/heif"});
        else loader.setSelectionArgs(new String[]{"image/jpeg", "image/jpg", "image/png","image/heic", "image/heif"});
    }

    /**
     * Sorts photos newest first by timestamp and groups them under the dateTitle from
     * getFormattedDateOnLocal. Within a date, entries whose id matches, ignoring case, are
     * dropped. The photos are then forwarded to the receiver date by date, in the order each date
     * first appeared.
     */
    private void popupPhotoBaseOnDate(ArrayList<Photo> photos, Album album){
        HashMap<String, ArrayList<Photo>>  photoHashMap = new HashMap();
        ArrayList<String> dates = new ArrayList();

        if(photos.size()>0) {
            // Orders by descending timestamp; equal timestamps compare as 0, so the stable sort
            // keeps their input order.
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo photo1, Photo photo2) {
                    if (photo1.timestamp > photo2.timestamp)
                        return -1;
                    else if (photo1.timestamp == photo2.timestamp)
                        return 0;
                    return 1;
                }
            });
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);
                HashMap<String, String> results = getFormattedDateOnLocal(new Date(photo.timestamp));
                //set the dateTitle and handle title acord
                photo.dateTitle = results.get("dateTitle");
                photo.handleTitle = results.get("handleTitle");

                if (photoHashMap.containsKey(photo.dateTitle)) {
                    boolean hasPhotoInList = false;
                    //check if the photo is already on the list
                    ArrayList<Photo> photosOnDate = photoHashMap.get(photo.dateTitle);
                    for (int j = 0; j < photosOnDate.size(); j++) {
                        if (photosOnDate.get(j).id.equalsIgnoreCase(photo.id)) {
                            hasPhotoInList = true;
                            break;
                        }
                    }
                    if (!hasPhotoInList) photoHashMap.get(photo.dateTitle).add(photo);
                } else {
                    ArrayList<Photo> photosOnDate = new ArrayList();
                    photosOnDate.add(photo);
                    photoHashMap.put(photo.dateTitle, photosOnDate);
                    dates.add(photo.dateTitle);
                }
            }
            // For each date a header Photo flagged isDateTile is filled from the group's first,
            // newest photo; only the grouped photos are passed to gotPhoto.
            for (int i = 0; i < dates.size(); i++) {
                Photo photo = new Photo();
                photo.from = Source.Local;
                photo.id = dates.get(i);
                photo.isDateTile = true;
                photo.dateTitle = dates.get(i);
                photo.handleTitle = photoHashMap.get(dates.get(i)).get(0).handleTitle;
                photo.timestamp = photoHashMap.get(dates.get(i)).get(0).timestamp;
                for (Photo photo_ : photoHashMap.get(dates.get(i))) {
                    if (receiver.get() != null){
                        receiver.get().gotPhoto(album, photo_);
                    }
                }
            }
        }
    }

    /**
     * Replays cachedPhotos for album.id when refresh is false and the album is cached, then
     * returns true. Otherwise it sends gotPhoto(album, null) first, starts enumPhotosDirectly, and
     * returns false. Photos from that load arrive later through MyTask.
     */
    @Override
    public boolean enumPhotos(Album album,boolean refresh) {

        boolean flag = false;
        if (!PermissionHelper.getInstance().checkSelfPermission(LibManager.getInstance().getContext(),
                SelectPhotoFragment.PHOTO_PERMISSION))return flag;

        if(!refresh && cachedPhotos!=null && cachedPhotos.containsKey(album.id)){
            Iterator<String> iterator = cachedPhotos.get(album.id).keySet().iterator();

            while(iterator.hasNext()) {
                Photo photo = cachedPhotos.get(album.id).get(iterator.next());
                if(receiver!=null&&receiver.get()!=null)
                    receiver.get().gotPhoto(album,photo);
            }
            if(receiver!=null&&receiver.get()!=null)
                receiver.get().gotPhoto(album,null);
            album._hasPhotos = false;
            if(receiver!=null&&receiver.get()!=null)
                receiver.get().finishGotAlbum(album);
            return true;
        }
        if(receiver.get()!=null) receiver.get().gotPhoto(album, null);
        enumPhotosDirectly(album);
        return flag;
    }

    /**
     * Runs the task on sMyExecutor. An exception from executeOnExecutor, such as a task that was
     * already started, is logged and the task does not run.
     */
    @SafeVarargs
    private static <T> void executeAsyncTask(
            AsyncTask<T, ?, ?> asyncTask, T... params) {
        try {
            asyncTask.executeOnExecutor(sMyExecutor, params);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Per-album load listener. It does no cursor work on the main thread; it hands the loader and
     * cursor to a MyTask for conversion in the background.
     */
    private class MyLoadCompleteListener implements Loader.OnLoadCompleteListener{

        Album mAlbum;
        MyLoadCompleteListener(Album album){

            this.mAlbum = album;
        }

        @Override
        public void onLoadComplete(Loader loader, Object data) {
            LoadCompleteParameter lcp = new LoadCompleteParameter();
            lcp.mData = (Cursor)data;
            lcp.mLoader = loader;

            // The listener is passed weakly, so the task can still unregister it if it is alive,
            // without holding it otherwise.
            executeAsyncTask(new MyTask(mAlbum,new WeakReference<MyLoadCompleteListener>(this)), lcp);
        }

    }

    /**
     * Converts the album cursor into Photo objects off the main thread. It publishes them in
     * batches through onProgressUpdate and returns the full list to onPostExecute, which sends the
     * end markers and updates cachedPhotos.
     */
    private class MyTask  extends AsyncTask<LoadCompleteParameter, Photo, ArrayList<Photo>>{
        private Album mAlbum;
        private WeakReference<MyLoadCompleteListener> myLoadCompleteListenterWeakReference;

        public MyTask(Album album, WeakReference<MyLoadCompleteListener> myLoadCompleteListenerWeakReference){

            this.mAlbum = album;
            this.myLoadCompleteListenterWeakReference = myLoadCompleteListenerWeakReference;
        }

        @Override
        protected ArrayList<Photo> doInBackground(LoadCompleteParameter... loadParam) {
            LoadCompleteParameter lcp = loadParam[0];
            final Loader loader = lcp.mLoader;
            Cursor cursor = lcp.mData;

            // Loader methods must run on the main thread, so stopLoading, unregisterListener and
            // reset are all posted to the main looper rather than called from this background
            // thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    loader.stopLoading();
                }
            });

            MyLoadCompleteListener myLoadCompleteListener = myLoadCompleteListenterWeakReference.get();
            if(myLoadCompleteListener!=null) {
                try {
                    final MyLoadCompleteListener listener = myLoadCompleteListener;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                loader.unregisterListener(listener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.e(TAG,e.toString());
                }
            }
            // A closed cursor is treated like no result; onPostExecute then receives null and
            // reports the album as empty.
            if (cursor == null || cursor.isClosed()) return null;
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int date_addedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int date_modifiedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int datetakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int widthIndex = -1;
            int heightIndex = -1;
            // WIDTH and HEIGHT are read only on Jelly Bean and above; below that both indexes stay
            // -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                widthIndex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                heightIndex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
            }
            // Only ID, name and path are required; the date, size, orientation and dimension
            // columns are checked separately when each row is read.
            if (idIndex < 0 || nameIndex < 0 || pathIndex < 0) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loader.reset();
                    }
                });
                return null;
            }

            ArrayList<Photo> photoArrayList = new ArrayList<>();
            try {

                ArrayList<Photo> photoTempList = new ArrayList<>();

                if (cursor != null && cursor.moveToFirst()) do {
                    Photo photo = null;
                    try {
                        photo = new Photo();
                        photo.from = Source.Local;
                        photo.id = String.valueOf(cursor.getInt(idIndex));
                        photo.name = cursor.getString(nameIndex);
                        photo.path = "file://" + cursor.getString(pathIndex);
                        photo.id = photo.path;
                        if (sizeIndex != -1) {
                            photo.size = String.valueOf(cursor.getInt(sizeIndex));
                        }
                        photo.latestmodifieditemstamp = cursor.getLong(date_modifiedIndex);
                        photo.orientation = cursor.getInt(orientationIndex);
                        // DATE_TAKEN is already in milliseconds; DATE_ADDED is in seconds, hence
                        // the factor of 1000 in the fallback.
                        if (datetakenIndex != -1) {
                            photo.timestamp = cursor.getLong(datetakenIndex);
                        } else {
                            if (date_addedIndex != -1) {
                                photo.timestamp = 1000 * cursor.getLong(date_addedIndex);
                            }
                        }
                        if (date_modifiedIndex != -1) {
                            photo.latestmodifieditemstamp = cursor.getLong(date_modifiedIndex);
                        }
                        // EXIF dimensions are preferred, and getRectExif writes them into the
                        // photo directly. MediaStore width and height are used only when EXIF gave
                        // no rect or an empty one.
                        Rect mExifRect = getRectExif(photo, cursor.getString(pathIndex));
                        if ((mExifRect == null || mExifRect.isEmpty()) && (!cursor.isNull(widthIndex)) && (!cursor.isNull(heightIndex))) {
                            // At 90° or 270° the stored dimensions are swapped, so width and
                            // height describe the image as displayed. For example, 4000×3000 with
                            // orientation 90 becomes width 3000, height 4000.
                            if (photo.orientation == 90 || photo.orientation == 270) {
                                photo.width = cursor.getInt(heightIndex);
                                photo.height = cursor.getInt(widthIndex);
                            } else {
                                photo.width = cursor.getInt(widthIndex);
                                photo.height = cursor.getInt(heightIndex);
                            }
                        }
                        // With isSupportSquarePhoto off, photos whose ratio is within 10% of
                        // square are left out of both the result and the batches.
                        if (!isSupportSquarePhoto && isAlmostSquareBitmap(photo.width, photo.height)) {
                            //it may be a square photo!!!! ignore it.
                        } else {
                            photoArrayList.add(photo);
                            photoTempList.add(photo);
                            // A batch is published once it exceeds 50 items, so batches hold 51
                            // photos. For example, 120 photos go out as 51, 51 and then the
                            // remaining 18 after the loop.
                            if (photoTempList.size() > 50) {
                                publishProgress(photoTempList.toArray(new Photo[photoTempList.size()]));
                                photoTempList.clear();
                            }
                        }
                    } catch (Exception e) {
                        // A failing row is logged and skipped, and the loop continues with the
                        // next row.
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                if(photoTempList.size()>0) {
                    publishProgress(photoTempList.toArray(new Photo[photoTempList.size()]));
                    photoTempList.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loader.reset();
                    }
                });
            } finally {
                // The finally block closes the cursor and posts reset on every path out of the
                // try, including after the catch above.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loader.reset();
                    }
                });
            }
            return photoArrayList;
        }

        /**
         * Runs on the main thread for each published batch and forwards its photos one by one to
         * the receiver.
         */
        @Override
        protected void onProgressUpdate(Photo... progress) {
            super.onProgressUpdate(progress);
            if (receiver != null && receiver.get() != null){
                for(int i =0; i < progress.length; i++)
                    receiver.get().gotPhoto(mAlbum, progress[i]);
            }
        }

        /**
         * The end marker gotPhoto(mAlbum, null) is always sent first. An empty or null result adds
         * gotPhoto(null, null), and finishGotAlbum(mAlbum) follows. Replacing cachedPhotos drops
         * every other album's cached photos; a null result leaves the new map empty.
         */
        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            super.onPostExecute(photos);
            if (receiver != null && receiver.get() != null){
                receiver.get().gotPhoto(mAlbum, null);
            }
            if (photos != null && photos.size() > 0){
                mAlbum._hasPhotos = true;}
            else if (receiver != null && receiver.get() != null){
                receiver.get().gotPhoto(null, null);}
            if (receiver != null && receiver.get() != null){
                receiver.get().finishGotAlbum(mAlbum);}
            cachedPhotos = new HashMap<>();
            LinkedHashMap<String, Photo> cachedPhoto = new LinkedHashMap<>();
            if(photos!=null){
                for (int i = 0; i < photos.size(); i++){
                    // Keyed by path, so two photos with the same path collapse to the later one,
                    // still in its original insertion position.
                    cachedPhoto.put(photos.get(i).id, photos.get(i));
                }
                cachedPhotos.put(mAlbum.id, cachedPhoto);
            }
        }
    }

    /**
     * Starts the photo query for one album: rows in the album's bucket with a whitelisted MIME
     * type, newest DATE_MODIFIED first. Rows are handled by MyLoadCompleteListener and MyTask.
     * finishGotAlbum(null) is sent before loading begins.
     */
    public void enumPhotosDirectly(final Album mAlbum) {

        try {
            // check permission
            if(!PermissionHelper.getInstance().checkSelfPermission(LibManager.getInstance().getContext(),
                    SelectPhotoFragment.PHOTO_PERMISSION))return;

            final CursorLoader loader = new CursorLoader(LibManager.getInstance().getContext());
            loader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            loader.setProjection(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q?new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE
            }:new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE,
                    "0=0"
            });
            // The first "?" is the bucket ID, so the arguments start with mAlbum.id, followed by
            // one MIME type per OR clause: five arguments without PNG, six with it.
            if(noPNG) loader.setSelection(MediaStore.Images.Media.BUCKET_ID + " = ? AND (" + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? )");
            else loader.setSelection(MediaStore.Images.Media.BUCKET_ID + " = ? AND (" + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? OR " + MediaStore.Images.Media.MIME_TYPE + " = ? )");
            if(noPNG) loader.setSelectionArgs(new String[]{mAlbum.id, "image/jpeg", "image/jpg","image/heic", "image/heif"});
            else loader.setSelectionArgs(new String[]{mAlbum.id, "image/jpeg", "image/jpg","image/png","image/heic", "image/heif"});
            loader.setSortOrder(MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            if(receiver.get()!=null)receiver.get().finishGotAlbum(null);
            loader.registerListener(1, new MyLoadCompleteListener(mAlbum));

            loader.startLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads width, height and orientation from the file's EXIF tags, swapping width and height for
     * 90° and 270° rotations. It stores the orientation and size in info as a side effect, even
     * when both sizes are 0, which gives an empty rect. Any exception, such as an unreadable file,
     * returns null and leaves info unchanged.
     */
    private static Rect getRectExif(Photo info, String pPath) {
        try {
            File file = new File(pPath);
            ExifInterface ei = new ExifInterface(file.getPath());
            int outWidth = ei.getAttributeInt("ImageWidth", 0);
            int outHeight = ei.getAttributeInt("ImageLength", 0);
            int ori = ei.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            Rect mExifRect = null;
            if (ori == ExifInterface.ORIENTATION_ROTATE_90 || ori == ExifInterface.ORIENTATION_ROTATE_270) {
                mExifRect = new Rect(0, 0, outHeight, outWidth);
            } else {
                mExifRect = new Rect(0, 0, outWidth, outHeight);
            }
            info.tag_orientation = ori;
            info.width = mExifRect.width();
            info.height = mExifRect.height();
            return mExifRect;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * format date for calendar tile base on device region
     */
    public static HashMap<String,String> getFormattedDateOnLocal(Date date){
        // Builds two labels from one date. dateTitle joins the weekday from the default-locale
        // pattern with the US medium-style date. handleTitle takes the pattern's second comma
        // piece (" Month d"), removes the first match of the day number from it, and appends the
        // third piece (" yyyy"). For example, " Mar 5" and " yyyy" give " Mar  yyyy".
        HashMap<String,String> ret = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        String time = dateFormat.format(date);
        String formattedDate = sdf.format(date);
        String dateTitle = formattedDate.split(",")[0] + ", " + time;
        // replaceFirst treats the day number as a regex and removes its first match. For day 1 in
        // " Nov 1", the first "1" found is the day itself.
        String handleTitle = formattedDate.split(",")[1].replaceFirst(date.getDate() + "", "") + formattedDate.split(",")[2];
        ret.put(DATETITLE,dateTitle);
        ret.put(HANDLETITLE,handleTitle);
        return ret;
    }

    /**
     * Returns true when width/height lies in [0.9, 1.1]. For example, 1000×1080 gives about 0.93,
     * true; 4000×3000 gives about 1.33, false. A height of 0 gives Infinity, or NaN when the width
     * is also 0, so the result is false.
     */
    public static boolean isAlmostSquareBitmap(int width, int height) {
        float aspectRatio = ((float) width) / ((float) height);
        return aspectRatio >= 1.0f - cAcceptableWidthHeightRatioDiff && aspectRatio <= 1.0f + cAcceptableWidthHeightRatioDiff;
    }

    /**
     * Bundles the loader and cursor into one object so both can pass as the single AsyncTask
     * parameter.
     */
    private class LoadCompleteParameter{
        public Loader<Cursor> mLoader;
        public Cursor mData;
    }


    public static void setPhoto (Cursor cursor, int idIndex, int nameIndex, int pathIndex, int date_addedIndex ,
                                    int date_modifiedIndex, int datetakenIndex, int sizeIndex,
                                    int widthIndex, int heightIndex, int orientationIndex,Photo photo) {
        photo.from = Source.Local;
        photo.id = String.valueOf(cursor.getInt(idIndex));
        photo.name = cursor.getString(nameIndex);
        photo.path = "file://" + cursor.getString(pathIndex);
        photo.id = photo.path;
        if (sizeIndex != -1) {
            photo.size = String.valueOf(cursor.getInt(sizeIndex));
        }
        if (datetakenIndex != -1) {
            photo.timestamp = cursor.getLong(datetakenIndex);
        } else {
            if (date_addedIndex != -1) {
                photo.timestamp = 1000 * cursor.getLong(date_addedIndex);
            }
        }
        if (date_modifiedIndex != -1) {
            photo.lastmodified = cursor.getLong(date_modifiedIndex);
        }
        Rect mExifRect = getRectExif(photo, cursor.getString(pathIndex));
        if ((mExifRect == null || mExifRect.isEmpty()) && (!cursor.isNull(widthIndex)) && (!cursor.isNull(heightIndex))) {

            // The orientation column is read only here, when EXIF gave no usable size; with EXIF
            // data the photo keeps EXIF's already-rotated dimensions.
            int orientation = cursor.getInt(orientationIndex);
            if (orientation == 90 || orientation == 270) {
                photo.width = cursor.getInt(heightIndex);
                photo.height = cursor.getInt(widthIndex);
            } else {
                photo.width = cursor.getInt(widthIndex);
                photo.height = cursor.getInt(heightIndex);
            }
        }
    }
}

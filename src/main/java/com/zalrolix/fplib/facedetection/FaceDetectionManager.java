/*
 * Detects faces and eye-center points in photos and caches the results in a face database, keyed
 * by a hash of the photo path. Queued work enters through addPhoto, which reuses a cached row when
 * its modify stamp still matches. Otherwise the photo goes into a pending map, and scheduleTasks
 * runs one FaceDetectTask at a time; each task saves its result, broadcasts a local finish intent,
 * then removes itself and schedules the next. detectFace offers a separate callback path that
 * loads the image and runs the detector on an RxJava io thread, delivering on the main thread.
 * Both maps are shared between threads and are changed only while holding the pendingPhotos lock.
 */
package com.zalrolix.fplib.facedetection;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppConfig;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.mode.FaceDatabase;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectionManager {

    private final static String logTag = FaceDetectionManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so the constructor reads LibManager's context at that
     * moment; getInstance only returns this field.
     */
    private static FaceDetectionManager instance = new FaceDetectionManager();
    /**
     * Static, so one detector is shared by every instance; once init has set it, later init calls
     * with another context never replace it.
     */
    protected static FaceDetector2 detector = null;
    protected Context context = null;
    /**
     * Photos waiting for detection, keyed by getPhotoKey; insertion order makes scheduleTasks pick
     * the oldest entry first. A photo stays here while its task runs and is removed only by
     * removePhoto.
     */
    private final Map<String,Photo> pendingPhotos = new LinkedHashMap<>();
    /**
     * Tasks created for pending photos, under the same key. Each put happens only while this map
     * is empty and under the pendingPhotos lock, so it holds at most one task and detection runs
     * one photo at a time.
     */
    private final Map<String,FaceDetectTask> runningTasks = new HashMap<>();

    /**
     * Runs during static initialisation of the instance field; if the context passed to init is
     * null, the context field stays null and addPhoto, getFaceFromDB and saveFacesDataToPhotoItem
     * return early.
     */
    protected FaceDetectionManager() {
        // Protect only the manager or sub-classes to be instantiated
        init(LibManager.getInstance().getContext());
    }

    public static FaceDetectionManager getInstance() {
        return instance;
    }

    /**
     * Always replaces the stored context, but picks a detector only when none is set. It uses the
     * Play services detector when services report SUCCESS and FaceCenterDetector says its detector
     * is available, and FallbackFaceDetector otherwise. After init returns, the detector is
     * therefore set.
     */
    public void init(Context context) {

        this.context = context;
        if (detector==null) {
            // Try the Google Play services detector first.
            if (isGooglePlayAvailable(context)) {
                FaceCenterDetector googleDetector = new FaceCenterDetector(context);
                if (googleDetector.isGoogleServiceDetectorAvailable()) {
                    detector = googleDetector;
                }
            }
            if (detector==null){
                // Otherwise use the fallback detector
                detector = new FallbackFaceDetector();
            }

        }

    }

    /**
     * True only for ConnectionResult.SUCCESS; any other code, such as services missing or needing
     * an update, leads to the fallback detector.
     */
    private static boolean isGooglePlayAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Queues a photo for background detection unless the database holds a row for its key whose
     * last_modify_time equals photo.latestmodifieditemstamp; in that case the stored result is
     * rebuilt and written back, and nothing is queued. Any exception while reading the row is
     * printed, and the photo is then queued as if no row existed.
     */
    public void addPhoto(final Photo photo) {

        if (context==null){
            return;
        }

        FaceDatabase database = FaceDatabase.getInstance(context);
        Cursor cursor =  database.queryUniquePhotoItem("item_id = ?",
                new String[]{getPhotoKey(photo)},null);
        if (cursor!=null){
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()){
                    double eyeCenterX = cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                    double eyeCenterY = cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                    String faceString = cursor.getString(cursor.getColumnIndex("faces"));
                    long lastModifyTime = cursor.getLong(cursor.getColumnIndex("last_modify_time"));
                    String totalFaceStr = cursor.getString(cursor.getColumnIndex("totalFace"));
                    // A mismatch means the photo changed after detection, so the row is ignored;
                    // for example, a row stamped 100 against a photo stamped 120 falls through to
                    // the queue.
                    if (lastModifyTime==photo.latestmodifieditemstamp) {

                        List<WDFace> faces = null;
                        if (faceString!=null) {
                            try {
                                // A null faces column leaves the list null. A column that is not
                                // valid JSON leaves it empty, because the list is created before
                                // parsing and the JSONException is only printed.
                                faces = new ArrayList();
                                JSONArray array = new JSONArray(faceString);
                                if (array.length()>0) {
                                    for (int i = 0; i < array.length(); ++i) {
                                        JSONObject objet = array.optJSONObject(i);
                                        if (objet!=null) {
                                            WDFace face = WDFace.loadFromJSONObject(objet);
                                            if (face!=null) {
                                                faces.add(face);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        WDFace totalFace = null;
                        if (totalFaceStr!=null){
                            // A malformed totalFace string throws JSONException here; the outer
                            // catch prints it, and the photo is queued for detection instead.
                            totalFace = WDFace.loadFromJSONObject(new JSONObject(totalFaceStr));
                        }

                        // Face is exist
                        WDFaceResult result = new WDFaceResult(totalFace,faces, new PointF((float)eyeCenterX, (float)eyeCenterY));
                        // Hands the rebuilt result to saveFacesDataToPhotoItem, which inserts it
                        // again under the same key.
                        saveFacesDataToPhotoItem(result,photo);
                        return;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }

        // The queue check runs later on a background thread, so addPhoto returns before the photo
        // is queued and isWaitForDetect may still report false right after the call.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingPhotos) {
                    // A photo whose key is already pending is ignored, so adding it twice queues
                    // it once; photos with the same path share one key.
                    if (!pendingPhotos.keySet().contains(getPhotoKey(photo))) {

                        // Not pending.
                        pendingPhotos.put(getPhotoKey(photo), photo);

                        // Schedule the task.
                        if (runningTasks.size() < 1) {
                            // A task is created here only when the slot is empty; scheduleTasks
                            // then starts it, or fills the slot from the oldest pending photo.
                            runningTasks.put(getPhotoKey(photo), new FaceDetectTask(context, photo));
                        }
                    } else {
                        // Already pending.
                        return;
                    }
                }
                // Called outside the lock, because scheduleTasks takes the same lock itself.
                scheduleTasks();
            }
        });
    }

    /**
     * Returns null when there is no context, no row, a stale stamp or an error while reading. A
     * current row is also written back through saveFacesDataToPhotoItem before it is returned.
     */
    public WDFaceResult getFaceFromDB(final Photo photo){
        if (context==null){
            return null;
        }

        FaceDatabase database = FaceDatabase.getInstance(context);
        WDFaceResult fromResult = null;
        Cursor cursor =  database.queryUniquePhotoItem("item_id = ?",
                new String[]{getPhotoKey(photo)},null);

        if (cursor!=null){
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()){
                    double eyeCenterX = cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                    double eyeCenterY = cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                    String faceString = cursor.getString(cursor.getColumnIndex("faces"));
                    long lastModifyTime = cursor.getLong(cursor.getColumnIndex("last_modify_time"));
                    String totalFaceStr = cursor.getString(cursor.getColumnIndex("totalFace"));
                    // Returning here still closes the cursor, because the finally block runs.
                    if (lastModifyTime!=photo.latestmodifieditemstamp)
                        return null;

                    List<WDFace> faces = null;
                    if (faceString!=null) {
                        try {
                            faces = new ArrayList();
                            JSONArray array = new JSONArray(faceString);
                            if (array.length()>0) {
                                for (int i = 0; i < array.length(); ++i) {
                                    JSONObject objet = array.optJSONObject(i);
                                    if (objet!=null) {
                                        WDFace face = WDFace.loadFromJSONObject(objet);
                                        if (face!=null) {
                                            faces.add(face);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Face is exist
                    WDFace totalFace = null;
                    if (totalFaceStr!=null){
                        totalFace = WDFace.loadFromJSONObject(new JSONObject(totalFaceStr));
                    }
                    fromResult = new WDFaceResult(totalFace,faces, new PointF((float)eyeCenterX, (float)eyeCenterY));
                    saveFacesDataToPhotoItem(fromResult,photo);

                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }
        return fromResult;
    }

    /**
     * Looks the row up by a raw key, which must already be the hash that getPhotoKey produces.
     * Unlike the Photo overload, it skips the modify-stamp check and does not write the row back,
     * so it can return a result for a photo that has since changed.
     */
    public WDFaceResult getFaceFromDB(final String itemID){
        if (context==null){
            return null;
        }

        FaceDatabase database = FaceDatabase.getInstance(context);
        WDFaceResult fromResult = null;
        Cursor cursor =  database.queryUniquePhotoItem("item_id = ?",
                new String[]{itemID},null);

        if (cursor!=null){
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()){
                    double eyeCenterX = cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                    double eyeCenterY = cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                    String faceString = cursor.getString(cursor.getColumnIndex("faces"));
                    String totalFaceStr = cursor.getString(cursor.getColumnIndex("totalFace"));

                    List<WDFace> faces = null;
                    if (faceString!=null) {
                        try {
                            faces = new ArrayList();
                            JSONArray array = new JSONArray(faceString);
                            if (array.length()>0) {
                                for (int i = 0; i < array.length(); ++i) {
                                    JSONObject objet = array.optJSONObject(i);
                                    if (objet!=null) {
                                        WDFace face = WDFace.loadFromJSONObject(objet);
                                        if (face!=null) {
                                            faces.add(face);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Face is exist
                    WDFace totalFace = null;
                    if (totalFaceStr!=null){
                        totalFace = WDFace.loadFromJSONObject(new JSONObject(totalFaceStr));
                    }
                    fromResult = new WDFaceResult(totalFace,faces, new PointF((float)eyeCenterX, (float)eyeCenterY));
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }
        return fromResult;
    }

    /**
     * Checks only the pending map, but a running photo stays pending until its task ends, so this
     * is true from queueing until removePhoto. The argument must be the hashed key, not the path.
     */
    public boolean isWaitForDetect(String itemString){
        if (pendingPhotos.keySet().contains(itemString)){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Fills the single task slot from pending photos in insertion order, skipping keys that
     * already have a task. It then submits each task still in STATE_NEW to AsyncTaskExecutor2
     * after marking it STATE_RUNNING, so no task is submitted twice.
     */
    private void scheduleTasks() {
        synchronized (pendingPhotos) {
            Logger.d(logTag,"scheduleRequest: working request " + runningTasks);
            for (Map.Entry<String, Photo> entry : pendingPhotos.entrySet()) {
                if (runningTasks.size() >=1 || pendingPhotos.size()<=0){
                    break;
                }
                if (!runningTasks.keySet().contains(entry.getKey())) {
                    runningTasks.put(entry.getKey(), new FaceDetectTask(context, entry.getValue()));
                }
            }
            if(!runningTasks.isEmpty()) {
                for (Map.Entry<String, FaceDetectTask> entry : runningTasks.entrySet()) {
                    FaceDetectTask task = entry.getValue();
                    if (task.state == FaceDetectTask.STATE_NEW) {
                        task.state = FaceDetectTask.STATE_RUNNING;
                        AsyncTaskExecutor2.execute(task);
                    }
                }
            }

        }
    }

    /**
     * Used only by detectFace. onFailed reports that the image could not be loaded, while
     * onFinished carries a result, which may be the (-2,-2) sentinel or null when detection raised
     * an error.
     */
    public interface FaceDetectionCallback {
        void onFinished(WDFaceResult result);
        void onFailed();
    }

    /**
     * Drops the photo's key from both maps under the lock. It does not stop a task that has
     * already been submitted; that task runs to the end and calls removePhoto again.
     */
    public void removePhoto(final Photo photo){
        synchronized (pendingPhotos) {
            if (pendingPhotos.keySet().contains(getPhotoKey(photo))) {
                pendingPhotos.remove(getPhotoKey(photo));
            }
            if (runningTasks.keySet().contains(getPhotoKey(photo))) {
                runningTasks.remove(getPhotoKey(photo));
            }
        }

    }

    // Async task
    private class FaceDetectTask implements Runnable {

        private Context context;
        private Photo photo;
        /**
         * Only STATE_NEW leads scheduleTasks to submit the task; run sets the later states itself.
         */
        private int state = STATE_NEW;
        public static final int STATE_NEW = 0;
        public static final int STATE_RUNNING = 1;
        public static final int STATE_DONE = 2;
        public static final int STATE_STOPPED = 3;

        public FaceDetectTask(Context context, Photo photo) {
            this.context = context;
            this.photo = photo;
        }

        /**
         * Detects, saves and broadcasts com.zalrolix.fplib.face_detection_finished with the hashed
         * key as item_id, the same key getFaceFromDB(String) expects. The finally block always
         * removes the photo and schedules the next one, so a photo that throws does not block the
         * queue.
         */
        @Override
        public void run() {

            try {
                Logger.d(logTag, "run: FaceDetectTask photo id = "+photo.id + "  thread = " +Thread.currentThread());
                state = STATE_DONE;
                WDFaceResult result = getEyeCenterSync(photo);
                // A failed load yields the (-2,-2) sentinel rather than null, so it is saved too,
                // and addPhoto will not retry that photo until its modify stamp changes.
                saveFacesDataToPhotoItem(result,photo);

                Intent nIntent = new Intent("com.zalrolix.fplib.face_detection_finished");
                nIntent.putExtra("item_id",getPhotoKey(photo));
                LocalBroadcastManager.getInstance(context).sendBroadcast(nIntent);

            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                state = STATE_STOPPED;
                removePhoto(photo);
                scheduleTasks();
            }
        }
    }


    /**
     * Runs a face detection synchronously on the current thread.
     *
     * @param photo the photo we're evaluating
     * @return the detection result, or a result with an off-screen point when no bitmap or detector is available
     */
    public WDFaceResult getEyeCenterSync(Photo photo) {
        WDFaceResult failedResult = new WDFaceResult(null, null, new PointF(-2.0F,-2.0F));

        // Local photos load from path and all other sources from lowResPath, decoded toward a 512
        // by 512 target with the thumbnail options for that source.
        boolean isLocal = (photo.from == Source.Local);
        Bitmap bitmap = ImageLoader
                .getInstance()
                .loadImageSync(
                        isLocal ? photo.path : photo.lowResPath,
                        new ImageSize(512,
                                512),
                        LibManager.getThumbnailDisplayOptions(isLocal));
        if (bitmap == null || detector == null) {
            return failedResult;
        }

        WDFaceResult result = detector.getCenterPoint(bitmap,photo);

        return result;
    }

    /**
     * Does nothing when there is no context or the result is null; otherwise stores the result
     * under the photo's hashed key through insertUniquePhotoItem.
     */
    public void saveFacesDataToPhotoItem(WDFaceResult result,Photo photo){
        if (context == null){
            return;
        }

        if (result ==null){
            Logger.e(logTag,"saveFacesDataToPhotoItem: result == null");
            return;
        }

        String itemID = getPhotoKey(photo);
        FaceDatabase.getInstance(context).insertUniquePhotoItem(photo,itemID,result);

    }

    /**
     * Keys everything by a hash of photo.path alone, so the source, lowResPath and modify stamp do
     * not affect the key; the stamp is compared separately against the stored row.
     */
    private String getPhotoKey(Photo photo){
        String itemID = photo.path;
        return HashUtils.getStringHash(itemID);
    }

    /**
     * Callback-based detection that bypasses the queue. An empty path finishes at once with the
     * (-2,-2) sentinel. The database read also rewrites a current row, but only the GIFTS app type
     * returns that cached result; other apps always load the image and detect again, and the new
     * result goes to the callback without being saved.
     */
    public void detectFace(Photo photo,final FaceDetectionCallback callback){
        WDFaceResult faceResult = new WDFaceResult(null, null, new PointF(-2.0F,-2.0F));


        if (TextUtils.isEmpty(photo.path)){
            callback.onFinished(faceResult);
            return;
        }
        WDFaceResult result = getFaceFromDB(photo);

        if (LibManager.getInstance().getLibConfig().getAppType() == AppConfig.AppType.GIFTS){
            // For GIFTS, a stored result is returned without detecting again.
            if (result!=null){
                callback.onFinished(result);
                return;
            }
        }

        String path = photo.path;
        // Only Drive and FreePrints photos load from lowResPath here, while getEyeCenterSync uses
        // lowResPath for every non-local source.
        if (photo!=null && (photo.from == Source.GoogleDrive || photo.from == Source.FreePrints)){
            path= photo.lowResPath;
        }

        ImageLoadingListener loadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Load failure and cancellation both map to onFailed, the only places that call
                // it.
                callback.onFailed();

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                detectFaceAsync(bitmap,photo,callback);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                callback.onFailed();
            }
        };
        // Loading is asynchronous, and the listener runs when it ends. The options for local
        // photos are used whatever the source.
        ImageLoader
                .getInstance()
                .loadImage(
                        path,
                        new ImageSize(512,
                                512),
                        LibManager.getThumbnailDisplayOptions(true),
                        loadingListener);
    }
    /**
     * Runs the detector on an RxJava io thread and delivers the result on the main thread; with no
     * detector, the sentinel is emitted. RxJava 2 treats a null from fromCallable as an error, so
     * a detector returning null reaches notifyError, just like one that throws.
     */
    private void detectFaceAsync(final Bitmap bitmap, final Photo photo, final FaceDetectionCallback callback){

        Callable<WDFaceResult> faceSources = new Callable<WDFaceResult>() {
            @Override
            public WDFaceResult call() throws Exception {
                WDFaceResult faceResult = new WDFaceResult(null, null, new PointF(-2.0F,-2.0F));
                WDFaceResult result = null;

                if (detector!=null){
                    result = detector.getCenterPoint(bitmap,photo);
                    return result;
                }else{
                    return faceResult;
                }
            }
        };

        Observable<WDFaceResult> observableFaces =
                Observable.fromCallable(faceSources)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

        // Local to this call and cleared after the single delivery; nothing else keeps it, so the
        // detection cannot be cancelled from outside.
        final CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(
                observableFaces.subscribe(result -> notifyResult(callback, disposables, result),
                        error -> notifyError(callback, disposables, error))
        );
    }
    private static void notifyResult(FaceDetectionCallback callback, CompositeDisposable disposables, WDFaceResult result) throws Exception {
        callback.onFinished(result);
        disposables.clear();
    }
    /**
     * Errors are reported as onFinished(null), not onFailed, so a caller sees a detection failure
     * only as a null result.
     */
    private static void notifyError(FaceDetectionCallback callback, CompositeDisposable disposables, Throwable error) throws Exception {
        callback.onFinished(null);
        disposables.clear();
    }

    /**
     * Detects on a bitmap the caller already holds, passing an empty Photo to the detector;
     * nothing is cached or saved.
     */
    public WDFaceResult getEyeCenterSync(Bitmap bitmap) {
        WDFaceResult failedResult = new WDFaceResult(null, null, new PointF(-2.0F, -2.0F));
        if (bitmap == null || detector == null) {
            return failedResult;
        }
        WDFaceResult result = detector.getCenterPoint(bitmap,new Photo());

        return result;
    }


    /**
     * Loads the URL at full size (no target size, ImageScaleType.NONE) in RGB_565, caching in
     * memory but not on disk, then detects like the bitmap overload; nothing is saved to the
     * database.
     */
    public WDFaceResult getEyeCenterSync(String url) {
        WDFaceResult failedResult = new WDFaceResult(null, null, new PointF(-2.0F,-2.0F));

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ResourceIds.Drawable.ic_empty)
                .showImageOnFail(ResourceIds.Drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url, null, displayOptions);
        if (bitmap == null || detector == null) {
            return failedResult;
        }

        WDFaceResult result = detector.getCenterPoint(bitmap,new Photo());

        return result;
    }


}

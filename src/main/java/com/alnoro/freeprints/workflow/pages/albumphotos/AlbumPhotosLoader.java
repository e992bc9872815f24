/*
 * Loads every photo of one remote album on an AsyncTask, requesting pages of 1000 from
 * FreePrintsApi.getAlbumInfo and turning each JSON entry into a Photo. A single shared instance
 * holds the current task, the id-keyed result map and the listener. Each getPhotos call cancels
 * the previous task and clears the map. Photos are gathered in the task's own map and copied into
 * the shared map only in onPostExecute, on the UI thread, just before the listener (read at that
 * moment) receives it.
 */
package com.alnoro.freeprints.workflow.pages.albumphotos;

import android.os.AsyncTask;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get photos in an album.
 */
public class AlbumPhotosLoader {

    private static final String TAG = AlbumPhotosLoader.class.getSimpleName();

    /**
     * The one load in flight; each getPhotos call replaces it.
     */
    private AsyncTask<String, Photo, ArrayList<Photo>> task = null;
    /**
     * Same map object is handed to the listener on every load; it is cleared when a new load
     * starts, so a kept reference changes.
     */
    private HashMap<String, Photo> photosById = new HashMap<>();
    private AlbumPhotosListener listener = null;

    private static AlbumPhotosLoader instance = null;

    private AlbumPhotosLoader() {

    }

    /**
     * Created lazily on first call, without locking.
     */
    public static AlbumPhotosLoader getInstance() {
        if (instance == null) {
            instance = new AlbumPhotosLoader();
        }

        return instance;
    }

    public void getPhotos(final String albumId) {
        if (albumId == null || albumId.length() <= 0) {
            Logger.e(TAG, "getPhotos--->error! album_id==null!");
            return;
        }

        try {
            // A task cancelled this way has onCancelled run instead of onPostExecute, so its
            // photos never reach photosById or the listener.
            if (task != null)
                task.cancel(true);
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }

        photosById.clear();

        task = new AsyncTask<String, Photo, ArrayList<Photo>>() {
            // Per-task map, so a cancelled task's photos stay out of the shared map.
            private final HashMap<String, Photo> loadedById = new HashMap<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Photo... values) {
            }

            @Override
            protected ArrayList<Photo> doInBackground(String... params) {
                if (albumId == null || albumId.length() == 0) {
                    publishProgress((Photo[]) null);
                    return null;
                }

                ArrayList<Photo> albumItems = new ArrayList<Photo>();

                int pageSize = 1000;

                fetchPage(albumItems, albumId, 0, pageSize);

                int from = 0;

                // Keeps fetching while the last page came back full. With 2500 photos: 1000 >=
                // 1000 fetches from 1000, then 2000 >= 2000 fetches from 2000, then 2500 >= 3000
                // stops. With exactly 1000, a second request is made and the loop stops. A failed
                // or short page ends the loop.
                while (albumItems.size() >= (from + pageSize)) {
                    from += pageSize;

                    fetchPage(albumItems, albumId, from, pageSize);
                }

                // An empty album yields a null result, but onPostExecute still notifies the
                // listener with the empty map.
                if (albumItems.size() <= 0) {
                    publishProgress((Photo[]) null);
                    albumItems = null;
                }

                return albumItems;
            }

            private void fetchPage(ArrayList<Photo> albumItems, String albumId, int from, int pageSize) {
                HashMap<String, String> dict = new HashMap<String, String>();
                dict.put("album_id", albumId);
                dict.put("include_album", "0");
                dict.put("from", String.valueOf(from));
                dict.put("limit", String.valueOf(pageSize));

                JSONObject jsonObject = FreePrintsApi.getsInstance()
                        .getAlbumInfo(albumId, String.valueOf(from), String.valueOf(pageSize));
                // A null response adds nothing, which also ends the paging loop.
                if (jsonObject == null) {
                    return;
                }

                JSONArray jsonArray = null;
                // Without a "photos" array, a null progress update is sent, which onProgressUpdate
                // ignores, and the page is skipped.
                try {
                    jsonArray = jsonObject.getJSONArray("photos");
                } catch (Exception e) {
                    try {
                        publishProgress((Photo[]) null);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    return;
                }

                try {
                    // The catch sits outside the loop, so one bad entry drops it and the rest of
                    // the page. Entries already added stay.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject photoJsonObj = jsonArray.getJSONObject(i);
                        String photoId = photoJsonObj.getString("id");

                        Photo photo = new Photo();
                        photo.from = Source.FreePrints;
                        photo.id = photoId;
                        photo.path = photoJsonObj.getString("url");
                        // Size "s" supplies the thumbnail URL and "ms" the low-resolution one.
                        photo.thumbPath = photoJsonObj.getJSONObject("sizes").getJSONObject("s")
                                .getString("url");
                        photo.lowResPath = photoJsonObj.getJSONObject("sizes").getJSONObject("ms")
                                .getString("url");
                        photo.height = photoJsonObj.getInt("height");
                        photo.width = photoJsonObj.getInt("width");

                        albumItems.add(photo);
                        publishProgress(photo);

                        // A repeated id overwrites the map entry, while the list keeps both
                        // copies.
                        loadedById.put(photoId, photo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(ArrayList<Photo> items) {
                super.onPostExecute(items);
                photosById.putAll(loadedById);
                if (listener != null) {
                    listener.OnSuccessGetPhotos(photosById);
                }
            }
        };
        task.execute();
    }


    public void setPhotosListener(AlbumPhotosListener listener) {
        this.listener = listener;
    }

    public interface AlbumPhotosListener {
        public void OnSuccessGetPhotos(HashMap<String, Photo> photos);
    }

}

/*
 * Supplies FreePrints albums and their photos to a gallery receiver, loading them page by page
 * through synchronous Retrofit calls inside AsyncTasks and caching what was found. enumAlbums and
 * enumPhotos first replay a cache synchronously and return true; otherwise they start
 * EnumAlbumsTask or EnumPhotosTask and return false, and results arrive later through the receiver
 * callbacks. Each task requests pages of PAGE_SIZE while pages come back full, publishes each item
 * as soon as it is parsed, uses a null item as an end-of-list marker, and writes the cache fields
 * from its background thread. The receiver is held weakly and checked before every callback.
 */
package com.zalrolix.fplib.workflow.selectphoto.freeprints;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.zalrolix.fplib.LoginState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class FreePrintsGalleryProvider extends BaseGalleryProvider {
    public static final int REQUEST_CODE_FP_LOGIN = 101;
    public static final int PAGE_SIZE = 1000;
    /**
     * Upper bound on items per listing: 100 full pages, that is 100000 items.
     */
    public static final int MAX_COUNT = PAGE_SIZE * 100;

    /**
     * Weak, so the provider does not keep the receiver alive; each callback first checks that it
     * is still reachable.
     */
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Albums by album_id in server order; set only by EnumAlbumsTask when it found at least one
     * album, and null until then.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Album id to that album's photos by photo id, in fetch order; each EnumPhotosTask that finds
     * photos replaces the whole map, so it holds at most one album.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;

    public FreePrintsGalleryProvider(IGalleryReceiver receiver) {
        super();
        this.receiver = new WeakReference<>(receiver);
    }

    public void login(Activity activity, Source source) {

    }

    @Override
    public boolean didLogin() {
        return LoginState.hasLogin();
    }

    @Override
    public boolean enumAlbums() {
        // Cached albums are replayed in order, followed by the null end marker and
        // finishGotAlbum(null), matching how a successful fresh load ends.
        if (cachedAlbums != null) {
            Set<String> set = cachedAlbums.keySet();
            for (String key : set) {
                if (null != this.receiver && null != this.receiver.get()) {
                    this.receiver.get().gotAlbum(cachedAlbums.get(key));
                }
            }
            if (null != this.receiver && null != this.receiver.get()) {
                this.receiver.get().gotAlbum(null);
                this.receiver.get().finishGotAlbum(null);
            }
            return true;
        }
        new EnumAlbumsTask().execute();
        return false;
    }

    @Override
    public boolean enumPhotos(Album album, boolean cachedOnly) {
        // A cached album's photos are replayed in stored order, then a null photo and
        // finishGotAlbum(album).
        if (!cachedOnly && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
            // already cached
            Set<String> set = cachedPhotos.get(album.id).keySet();
            for (String key : set) {
                if (null != this.receiver && null != this.receiver.get()) {
                    this.receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(key));
                }
            }
            if (null != this.receiver && null != this.receiver.get()) {
                this.receiver.get().gotPhoto(album, null);
                this.receiver.get().finishGotAlbum(album);
            }
            return true;
        }
        // Before a fetch the receiver is told to refresh its grid and is given
        // finishGotAlbum(null); the photos then arrive from EnumPhotosTask.
        if (null != this.receiver && null != this.receiver.get()) {
            this.receiver.get().refreshGrid();
            this.receiver.get().finishGotAlbum(null);
        }
        new EnumPhotosTask(album).execute();
        return false;
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    @Override
    public void pageFinished(String url) {

    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * Returns null, so EnumAlbumsTask's final finishGotAlbum call passes null.
     */
    @Override
    public Album getRootAlbum() {
        return null;
    }


    private class EnumAlbumsTask extends AsyncTask<String, Album, ArrayList<Album>> {
        /**
         * Raw entries across all pages read so far, counting duplicates and entries that failed to
         * parse; it alone decides whether another page is requested.
         */
        private int fetchedCount;
        @Override
        protected ArrayList<Album> doInBackground(String... params) {

            LinkedHashMap<String, Album> currentdata = new LinkedHashMap<>();
            // get albums info
            int pageNum = 0;
            // The first page is read from offset 0, since pageNum is still 0.
            getAlbums(currentdata, pageNum, PAGE_SIZE);
            // Another page follows only while every page so far was full: 1000 entries from page 0
            // give 1000 >= 1000 and fetch offset 1000; if that page returns 400, 1400 < 2000 ends
            // the loop. The MAX_COUNT check counts unique albums.
            while (fetchedCount >= (pageNum * PAGE_SIZE + PAGE_SIZE)) {
                if (currentdata.size() >= MAX_COUNT) {
                    break;
                }
                pageNum++;
                getAlbums(currentdata, pageNum * PAGE_SIZE, PAGE_SIZE);
            }
            // With no albums the end marker is still sent, and the null result makes onPostExecute
            // report gotPhoto(null, null); the cache stays unset, so the next enumAlbums fetches
            // again.
            if (currentdata.size() <= 0) {
                publishProgress((Album[]) null);
                return null;
            }
            // End marker after the albums already published one by one.
            publishProgress((Album[]) null);
			cachedAlbums = currentdata;
            ArrayList<Album> tmp = new ArrayList<>();
            for (String key : currentdata.keySet()) {
                if (currentdata.get(key) != null) {
                    tmp.add(currentdata.get(key));
                }
            }
            return tmp;
        }

        private void getAlbums(LinkedHashMap<String, Album> currentdata, int offset, int pagesize) {
            HashMap<String, String> params = new HashMap<>();
            params.put("from", String.valueOf(offset));
            params.put("limit", String.valueOf(pagesize));

            JSONObject result = requestAlbumList(String.valueOf(offset), String.valueOf(pagesize));
            // A page counts only when a body came back and its result flag is true; otherwise
            // nothing is added, fetchedCount stays put and paging stops.
            if (null != result && result.optBoolean("result")) {
                try {
                    JSONArray arrays = result.getJSONArray("albums");
                    // Counted before any entry is parsed, so a full page of bad entries still
                    // leads to the next page.
                    fetchedCount += arrays.length();
                    for (int i = 0; i < arrays.length(); i++) {
                        try {
                        JSONObject album = arrays.getJSONObject(i);
                        String id = album.getString("album_id");
                        // A repeated album_id adds one to the count of the album already stored
                        // instead of creating another entry, and is not published again.
                        Album item = currentdata.get(id);
                        if (item == null) {
                            item = new Album();
                            item.from = Source.FreePrints;
                            item.id = id;
                            item.name = album.getString("name");
                            item.count = album.getInt("count");
                            // The cover URL from cover.sizes.s serves as both path and thumbnail.
                            // All fields are read before publishing and caching, so an entry
                            // missing any of them is dropped by the catch below without reaching
                            // the receiver.
                            item.thumbPath = item.path = album.getJSONObject("cover").getJSONObject("sizes").getJSONObject("s").getString("url");
                            publishProgress(item);
                            // update cache
                            currentdata.put(id, item);
                        } else {
                            item.count += 1;
                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Album... values) {
            // publishProgress((Album[]) null) arrives here as a null array and becomes the
            // gotAlbum(null) end marker.
            if (null == values) {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().gotAlbum(null);
                }
            } else {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().gotAlbum(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Album> result) {
            // A failed or empty load is reported through gotPhoto(null, null), a successful one
            // through finishGotAlbum.
            if (null == result) {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().gotPhoto(null, null);
                }
            } else {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().finishGotAlbum(getRootAlbum());
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private class EnumPhotosTask extends AsyncTask<String, Photo, ArrayList<Photo>> {
        private Album album;

        public EnumPhotosTask(Album album) {
            this.album = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(String... params) {
            // A missing album or id ends at once with the end marker; the null result keeps
            // onPostExecute from calling finishGotAlbum.
            if (album == null) {
                publishProgress((Photo[])null);
                return null;
            }
            String albumid = album.id;
            if (null == albumid || albumid.length() == 0) {
                publishProgress((Photo[])null);
                return null;
            }

            ArrayList<Photo> photos = new ArrayList<>();
            // First load.
            this.getPhotos(photos, albumid, 0, PAGE_SIZE);
            int pageNum = 0;
            // Pages continue while every page was full and the total is below both album.count and
            // MAX_COUNT: for a count of 2500, totals of 1000 and 2000 each fetch another page, and
            // 2500 < 3000 stops.
            while (photos.size() >= (pageNum * PAGE_SIZE + PAGE_SIZE)) {
                if (photos.size() >= album.count || photos.size() >= MAX_COUNT) {
                    break;
                }
                pageNum++;
                this.getPhotos(photos, albumid, pageNum * PAGE_SIZE, PAGE_SIZE);
            }
            // An empty album sends the end marker and leaves the cache untouched.
            if (photos.size() <= 0) {
                // no photos.
                publishProgress((Photo[]) null);
                return null;
            }
			cachedPhotos = new HashMap<>();
            // A repeated photo id keeps its first position in the map but holds the later Photo
            // object, while the returned list keeps both.
            LinkedHashMap<String, Photo> map = new LinkedHashMap<>();
            for (int i = 0; i < photos.size(); i++) {
                map.put(photos.get(i).id, photos.get(i));
            }
            if (photos.size() > 0) {
                album._hasPhotos = true;
            }
            cachedPhotos.put(album.id, map);
            return photos;
        }

        private void getPhotos(ArrayList<Photo> photos, String albumid, int offset, int pageSize) {
            HashMap<String, String> params = new HashMap<>();
            params.put("album_id", albumid);
            params.put("include_album", "0");
            params.put("from", String.valueOf(offset));
            params.put("limit", String.valueOf(pageSize));

            JSONObject result = requestAlbumInfo(albumid, "0", String.valueOf(offset), String.valueOf(pageSize));
            // As with albums, a null body or a false result flag adds nothing, so the caller's
            // loop stops.
            if (null != result && result.optBoolean("result")) {
                try {
                    JSONArray arrays;
                    try {
                        // A response without a photos array sends the end marker at once; the
                        // caller then sees no growth and stops paging.
                        arrays = result.getJSONArray("photos");
                    } catch (Exception e) {
                        publishProgress((Photo[]) null);
                        return;
                    }
                    // There is no per-entry catch here: a malformed entry ends the rest of the
                    // page through the outer catch, while photos before it stay added and
                    // published.
                    for (int i = 0; i < arrays.length(); i++) {
                        JSONObject jsonPhoto = arrays.getJSONObject(i);
                        String id = jsonPhoto.getString("id");
                        Photo item = new Photo();
                        item.from = Source.FreePrints;
                        item.id = id;
                        try {
                            TextUtils.isEmpty(item.id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        item.path = jsonPhoto.getString("url");
                        // The s size gives the thumbnail and the ms size the low-resolution URL;
                        // path holds the full image URL.
                        item.thumbPath = jsonPhoto.getJSONObject("sizes").getJSONObject("s").getString("url");
                        item.lowResPath = jsonPhoto.getJSONObject("sizes").getJSONObject("ms").getString("url");

                        item.height = jsonPhoto.getInt("height");
                        item.width = jsonPhoto.getInt("width");
                        // date is optional; it is parsed in the device's default locale, and a
                        // parse failure leaves timestamp unset.
                        if (!TextUtils.isEmpty(jsonPhoto.optString("date"))) {
                            try {
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
                                Date date = formatter.parse(jsonPhoto.getString("date"));
                                if (date != null) {
                                    item.timestamp = date.getTime();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        photos.add(item);
                        publishProgress(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            // A null array becomes gotPhoto(album, null).
            if (null == values) {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().gotPhoto(album, null);
                }
            } else {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().gotPhoto(album, values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            super.onPostExecute(result);
            // finishGotAlbum is sent only after a non-empty load.
            if (null != result) {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().finishGotAlbum(album);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Runs the request synchronously, so it must be called off the main thread, as the tasks do.
     * Returns null on an I/O error, when no call is built, or when the response has no body, which
     * Retrofit gives for unsuccessful status codes.
     */
    public JSONObject requestAlbumList(String from, String limit) {
        JSONObject body = null;
        try {
            Call<JSONObject> call = ApiClient.getService(FPApiStores.class).getAlbumList(from, limit);
            if (null != call) {
                Response<JSONObject> response = call.execute();
                body = response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Same synchronous pattern as requestAlbumList, for one page of an album's photos.
     */
    public JSONObject requestAlbumInfo(String albumID, String include_album, String from, String limit) {
        JSONObject body = null;
        try {
            Call<JSONObject> call = ApiClient.getService(FPApiStores.class).getAlbumInfo(albumID, include_album, from, limit);
            if (null != call) {
                Response<JSONObject> response = call.execute();
                body = response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body;
    }
}

/*
 * Fetches remote thumbnails for queued photos on a background AsyncTask and hands each decoded
 * bitmap to an IGalleryReceiver on the UI thread. push puts the given photos at the front of the
 * shared tasks queue and starts a task that drains the queue from the front, so the latest request
 * is served first. Thumbnails are cached in the app's external cache directory under a hash of the
 * photo path and are downloaded only when that file is missing.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.b.HttpUtils;

import java.io.File;
import java.util.ArrayList;

public class RemoteThumbGen {
    private IGalleryReceiver receiver;

    private ArrayList<Photo> tasks;
    /**
     * Guards starting the processor; the queue itself uses the monitor on tasks.
     */
    private Object lock;
    private AsyncTask<Void, Object, Void> processor;

    public RemoteThumbGen(IGalleryReceiver recv) {
        receiver = recv;

        tasks = new ArrayList<Photo>();
        lock = new Object();
        processor = null;
    }

    public void push(ArrayList<Photo> photos) {
        synchronized (tasks) {
            // Removing before inserting keeps each photo queued once and moves re-requested photos
            // to the front, matching them by Photo.equals.
            tasks.removeAll(photos);
            tasks.addAll(0, photos);
        }

        synchronized (lock) {
            if (processor == null) {
                AsyncTask<Void, Object, Void> task = new AsyncTask<Void, Object, Void>() {
                    private Bitmap getThumb(Photo photo) {
                        String m_fullPath = photo.path;
                        // The cache file is named from a hash of photo.path, while the download
                        // itself uses thumbPath.
                        String m_hash = HashUtils.getStringHash(m_fullPath);

                        String url = photo.thumbPath;
                        // The cache file keeps the thumbnail's extension, taken only from the last
                        // path segment; without one the cache file has no extension.
                        int l = url.lastIndexOf('.');
                        // For example, "a/b.jpg" gives ".jpg", while "a.b/c" gives no extension.
                        String ext = (l > url.lastIndexOf('/')) ? url.substring(l) : "";
                        String filename = String.format("%s/%s%s", LibManager.getInstance().getContext().getExternalCacheDir(), m_hash, ext);
                        File file = new File(filename);
                        if (!file.exists()) {
                            HttpUtils.pull(url, filename);
                        }

                        // decodeFile returns null when the file is missing or cannot be decoded,
                        // so a null bitmap can reach the receiver.
                        Bitmap bitmap = BitmapFactory.decodeFile(filename);
                        return bitmap;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Photo dequeued = null;

                        synchronized (tasks) {
                            // Each item is taken under the tasks monitor, so push can add work
                            // while the loop runs. The loop ends once the queue is empty.
                            dequeued = (tasks.size() > 0) ? tasks.remove(0) : null;
                        }

                        while (dequeued != null) {
                            Bitmap bitmap = getThumb(dequeued);
                            // The photo and its bitmap travel as the Object varargs to
                            // onProgressUpdate, which runs on the UI thread.
                            publishProgress(dequeued, bitmap);

                            synchronized (tasks) {
                                dequeued = (tasks.size() > 0) ? tasks.remove(0) : null;
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Object... args) {
                        // The exact class is compared, so an Album goes to gotCover and any other
                        // object goes to gotThumb.
                        if (args[0].getClass() == Album.class) {
                            receiver.gotCover((Album)args[0], (Bitmap)args[1]);
                        }
                        else {
                            receiver.gotThumb(null, (Photo)args[0], (Bitmap)args[1]);
                        }
                    }
                };

                task.execute();
            }
        }
    }
}

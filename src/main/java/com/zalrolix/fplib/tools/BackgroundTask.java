/*
 * Runs a subclass's work through LibManager's queues. execute() calls onPreExecute on the caller's
 * thread, posts doInBackground to the urgent queue, and once that returns posts onPostExecute to
 * the main queue. Background code hands values to onProgressUpdate through publishProgress, which
 * uses the same main queue.
 */
package com.zalrolix.fplib.tools;

import com.zalrolix.fplib.LibManager;

/**
 * A task that will run in background when executed.
 */
public abstract class BackgroundTask {

    /**
     * Called on the UI thread before doInBackground() in the background threadepool.
     */
    protected void onPreExecute() {

    }

    /**
     * Do not call this method directly to invoke the task execution. Use execute() instead.
     *
     */
    protected abstract void doInBackground();

    /**
     * Called on the UI thread after doInBackground() has finished.
     */
    protected abstract void onPostExecute();

    /**
     * Called on UI thread when publishProgress() is called from background task.
     *
     * @param progress object passed from background task thread
     */
    protected void onProgressUpdate(final Object progress) {

    }

    public final BackgroundTask execute() {
        // Runs synchronously on the calling thread, before any work is queued.
        onPreExecute();
        LibManager.getInstance().postInUrgentQuery(new Runnable() {
            public void run() {
                doInBackground();
                // Reached only when doInBackground returns normally; if it throws, onPostExecute
                // is never posted.
                callFinish();
            }
        });
        // Returning the task lets a caller keep a reference while it is still running.
        return this;
    }

    private void callFinish() {
        LibManager.getInstance().postInMainQuery(new Runnable() {
            public void run() {
                onPostExecute();
            }
        });
    }

    protected final void publishProgress(final Object progress) {
        LibManager.getInstance().postInMainQuery(new Runnable() {
            public void run() {
                onProgressUpdate(progress);
            }
        });
    }
}

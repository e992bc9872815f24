/*
 * Starts an AsyncTask with its varargs params: on the shared AsyncTask thread pool from Honeycomb
 * on, and with plain execute() on older versions.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public class AsyncTaskExecutor{
    @SuppressLint("NewApi")
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            execute(AsyncTask.THREAD_POOL_EXECUTOR, task, params);
        } else {
            // The null executor is never used, because the second overload makes the same version
            // check and calls task.execute there.
            execute(null, task, params);
        }
    }

    @SuppressLint("NewApi")
    public static <P> void execute(Executor executor, AsyncTask<P, ?, ?> task, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The caller's executor is passed on as given.
            task.executeOnExecutor(executor, params);
        } else {
            task.execute(params);
        }
    }
}

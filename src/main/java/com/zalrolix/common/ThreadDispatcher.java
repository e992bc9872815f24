/*
 * Posts Runnables to the main looper or to one of two HandlerThreads, "FP-background" and
 * "FP-background_Urgent". Each background thread starts on its first post and is kept after that,
 * running its posts one at a time in order. Failures while posting are printed rather than thrown.
 */
package com.zalrolix.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadDispatcher
{

    private static ThreadDispatcher instance = null;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler urgentHandler;
    private HandlerThread urgentThread;

    private ThreadDispatcher()
    {
    }

    public static ThreadDispatcher getInstance()
    {
        if (instance == null)
        {
            synchronized (ThreadDispatcher.class)
            {
                if (instance == null)
                {
                    instance = new ThreadDispatcher();
                }
            }
        }
        return instance;
    }

    public void postInBackground(Runnable r)
    {
        // If starting the thread fails, backgroundHandler stays null. The post below then throws
        // NullPointerException, which is caught and printed, and the Runnable is dropped; the next
        // call tries again.
        if (backgroundHandler == null)
        {
            try
            {
                backgroundThread = new HandlerThread("FP-background", 1);
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        try
        {
            backgroundHandler.post(r);
            return;
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    public void postInMainQuery(Runnable r)
    {
        try
        {
            // mainHandler is bound to the main looper at construction, so Runnables posted from
            // any thread run on the UI thread.
            if (mainHandler != null)
            {
                mainHandler.post(r);
            }
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void postInUrgentQuery(Runnable r)
    {
        // This starts lazily like postInBackground, but on a separate thread, so urgent work does
        // not queue behind background work.
        if (urgentHandler == null)
        {
            try
            {
                urgentThread = new HandlerThread("FP-background_Urgent", 9);
                urgentThread.start();
                urgentHandler = new Handler(urgentThread.getLooper());
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        try
        {
            urgentHandler.post(r);
            return;
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }
}

/*
 * Abstract application base that observes process start and stop through ProcessLifecycleOwner. On
 * each process start it launches a stored pending intent once, if both the intent and its source
 * activity are set. A 3-second timer sets the static wasInBackground flag unless
 * stopActivityTransitionTimer runs first. Runnables can be posted to the main looper or to two
 * lazily created HandlerThreads. Subclasses supply activityResumed and activityPaused.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base Application.
 */
public abstract class BaseApplication extends MultiDexApplication implements LifecycleObserver
{

	private Timer backgroundTimer;
	private TimerTask backgroundTimerTask;

	private Handler backgroundHandler;
	private Handler urgentHandler;
	/**
	 * Created with the instance and bound to the main looper, so posted runnables run on the UI
	 * thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread backgroundThread;
	private HandlerThread urgentThread;

	/**
	 * The intent and its source activity are used only as a pair, and both are cleared after a
	 * launch so it fires once.
	 */
	private static Intent pendingIntent = null;
	private static Activity pendingIntentSourceActivity = null;

	public boolean transitionPending = false;
	/**
	 * Starts true until stopActivityTransitionTimer first clears it.
	 */
	public static boolean wasInBackground = true;
	public static boolean appVisible = true;

	private static boolean started;

	@Override
	public void onCreate()
	{
		super.onCreate();

		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	/**
	 * Each call builds a new Timer whose task runs on the Timer's own thread. If
	 * stopActivityTransitionTimer is called within 3000 ms, the flag is never set.
	 */
	public void startActivityTransitionTimer()
	{
		try
		{
			this.backgroundTimer = new Timer();
			this.backgroundTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					wasInBackground = true;
					Logger.e("wasInBackground", "" + wasInBackground);
				}
			};


			// 1000 * 3 = 3000 ms delay.
			this.backgroundTimer.schedule(backgroundTimerTask, 1000 * 3);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void stopActivityTransitionTimer()
	{
		try
		{
			if (this.backgroundTimerTask != null)
			{
				this.backgroundTimerTask.cancel();
			}

			if (this.backgroundTimer != null)
			{
				this.backgroundTimer.cancel();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Cleared whether or not a timer was pending.
		wasInBackground = false;
		Logger.e("wasInBackground", "" + wasInBackground);
	}

	public void postInMainQueryDelay(Runnable runnable, long delay)
	{
		try
		{
			// A null runnable is silently ignored here.
			if (mainHandler != null && runnable != null)
			{
				mainHandler.postDelayed(runnable, delay);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void postInMainQuery(Runnable runnable)
	{
		try
		{
			if (mainHandler != null)
			{
				mainHandler.post(runnable);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void postInBackground(Runnable runnable)
	{
		// The thread is created on first use and reused afterwards; a single looper runs posted
		// tasks one at a time, in post order.
		if (backgroundHandler == null)
		{
			try
			{
				backgroundThread = new HandlerThread("FP-background", 1);
				backgroundThread.start();
				backgroundHandler = new Handler(backgroundThread.getLooper());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			// If thread creation failed, the handler is still null. The resulting exception is
			// caught and printed, and the runnable is dropped.
			backgroundHandler.post(runnable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void postInUrgentQuery(Runnable runnable)
	{
		// Separate thread from postInBackground, so tasks here do not wait behind that queue.
		if (urgentHandler == null)
		{
			try
			{
				urgentThread = new HandlerThread("FP-background_Urgent", 9);
				urgentThread.start();
				urgentHandler = new Handler(urgentThread.getLooper());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			urgentHandler.post(runnable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public abstract void activityResumed();

	public abstract void activityPaused();

	/**
	 * ProcessLifecycleOwner sends ON_START when the first activity of the process starts.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onAppStarted()
	{
		started = true;

		// Launch a pending intent once the app comes to the foreground
		if (pendingIntent != null && pendingIntentSourceActivity != null)
		{
			pendingIntentSourceActivity.startActivity(pendingIntent);
			pendingIntent = null;
			pendingIntentSourceActivity = null;
		}

		// Logged after the launch, so a fired intent shows here as null.
		Logger.d("wasInBackground", "   onStart " + wasInBackground + " pending intent = " + pendingIntent + " pendingIntentSourceActivity = " + pendingIntentSourceActivity);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onAppStopped()
	{
		// ProcessLifecycleOwner sends ON_STOP after the last activity stops, with a short delay.
		started = false;
		Logger.d("wasInBackground", "   onStop " + wasInBackground);
	}
}

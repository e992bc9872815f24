/*
 * Static, process-wide settings shared by the app's modules, filled by init with the running
 * BaseApplication and its ProductType. init also registers activity lifecycle callbacks once;
 * these keep a started-activity count for the foreground/background flag and record the current
 * and previous activity names. Server URLs are recomputed from ServerGroup on every call, based on
 * the server kind. Version strings and the footprint are looked up lazily and cached once the
 * lookup succeeds. Methods that touch application (package info, sign key, footprint) need init to
 * have run first.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.CommonResources;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.DeviceType;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AppInitHelper;
import com.alnoro.wrenda.commonlibrary.tools.BmpSaltReader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;

import java.io.InputStream;

/**
 * This class holds static values.
 */

public class AppConfig
{
	/**
	 * Null until setServerKind runs; getServerKind asks ServerGroup.setServerInfo to fill it and
	 * then returns whatever the field holds.
	 */
	private static ServerKind serverKind;
	private static Country country;
	/**
	 * Cleared by init, setServerKind and setCountry, but getServerUrl recomputes it on every call,
	 * so it only holds the last value handed out.
	 */
	private static String serverUrl;
	private static String holidayCardServerUrl;
	private static String sessionKey;
	private static String appFullVersion;
	private static String versionName;
	private static BaseApplication application;
	private static ProductType appName;
	private static int themeColor;

	private static String thisActivityName;
	private static CountryLocaleManager localeManager;

	private static SessionKeyProvider sessionKeyProvider;

	/**
	 * Computed once from the content resolver by getFootPrint, then reused.
	 */
	private static String footPrint;

	/**
	 * Default used until setIsSecurePreferenceUseRc4 changes it.
	 */
	private static boolean securePreferenceUseRc4 = true;
	private static String securePreferenceName = "secure_purlerain_perferences";
	private static boolean applyGoogleEncryptedSharedPref = true;

	/**
	 * Becomes true when the started-activity count drops to zero and false when it rises back to
	 * one; starts false.
	 */
	private static boolean inBackground;

	private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
	/**
	 * Name of the activity that was paused just before a different activity started; null after
	 * the first launch.
	 */
	private static String previousActivityName;

	/**
	 * Must run before any method that reads application. The callbacks field survives repeated
	 * calls, so registration happens only on the first init.
	 */
	public static void init(BaseApplication app, ProductType name)
	{
		application = app;
		appName = name;

		if (activityLifecycleCallbacks == null)
		{
			activityLifecycleCallbacks = createActivityCallbacks();
			app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		}

		// Drops any URL derived for a previous setup.
		serverUrl = null;
		holidayCardServerUrl = null;

		ServerGroup.restoreStageServerDomain();

		// Other/secondary initializers
		AppInitHelper.init(application);
	}

	public static void setLocaleManager(CountryLocaleManager manager)
	{
		localeManager = manager;
	}

	public static CountryLocaleManager getLocaleManager()
	{
		return localeManager;
	}

	public static BaseApplication getApplication()
	{
		return application;
	}

	public static ProductType getAppName()
	{
		return appName;
	}

	public static int getThemeColor()
	{
		return themeColor;
	}

	public static void setServerKind(ServerKind kind)
	{
		serverKind = kind;
		serverUrl = null;
	}

	public static ServerKind getServerKind()
	{
		// Lazy default: ServerGroup picks the kind the first time one is needed.
		if (serverKind == null)
		{
			// Default setup
			ServerGroup.setServerInfo();
		}
		return serverKind;
	}

	public static String getServerUrl()
	{
		// No caching: the URL follows the current server kind on each call.
		serverUrl = ServerGroup.getUrl(getServerKind());
		return serverUrl;
	}

	public static String getHolidayCardServerUrl()
	{
		holidayCardServerUrl = ServerGroup.getHolidayCardUrl(getServerKind());
		return holidayCardServerUrl;
	}

	public static String getDebugMenuBranchUrl()
	{
		// Always the LIVE URL, whatever kind is selected.
		return ServerGroup.getUrl(ServerKind.LIVE);
	}

	public static void setCountry(Country c)
	{
		country = c;
		serverUrl = null;
	}

	public static Country getCountry()
	{
		return country;
	}

	public static String getAppFullVersion()
	{
		// Cached only after a successful lookup; if package info is null, "" is returned and the
		// lookup is retried next time. Example: versionName "3.2" and versionCode 41 give
		// "3.2.41".
		if (appFullVersion == null)
		{
			PackageInfo info = getPackageInfo();
			if (info == null)
				return "";
			appFullVersion = info.versionName + "." + info.versionCode;
		}
		return appFullVersion;
	}

	public static String getVersionName()
	{
		if (versionName == null)
		{
			PackageInfo info = getPackageInfo();
			if (info == null)
				return "";
			versionName = info.versionName;
		}
		return versionName;
	}

	public static PackageInfo getPackageInfo()
	{
		PackageInfo info = null;
		// Throws if init has not set application.
		PackageManager manager = application.getPackageManager();
		try
		{
			// On NameNotFoundException the trace is printed and null is returned.
			info = manager.getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Built as "Android-" plus a product code, the country and "-" plus the version name. Only the
	 * first branch keeps the country's case. Example: the PT branch with country "us" and version
	 * "3.2" gives "Android-PTUS-3.2". An appName with no branch, or null, gives "".
	 */
	public static String getClientId()
	{
		if (appName == ProductType.FreePrints)
		{
			return "Android-FP" + CountryUtils.getCountry() + "-" + getVersionName();
		}
		else if (appName == ProductType.PhotoBooks)
		{
			// When CountryUtils.isIN() holds, this product type reuses the FP prefix instead of
			// PB.
			if (CountryUtils.isIN())
			{
				return "Android-FP" + CountryUtils.getCountry().toUpperCase() + "-" + getVersionName();
			}
			else
			{
				return "Android-PB" + CountryUtils.getCountry().toUpperCase() + "-" + getVersionName();
			}
		}
		else if (appName == ProductType.EasyTitle)
		{
			return "Android-ET" + CountryUtils.getCountry().toUpperCase() + "-" + getVersionName();
		}
		else if (appName == ProductType.PhotoTitles)
		{
			return "Android-PT" + CountryUtils.getCountry().toUpperCase() + "-" + getVersionName();
		}
		else if (appName == ProductType.FPCards)
		{
			return "Android-FCUK-" + getVersionName();
		}
		else if (appName == ProductType.InkCards)
		{
			return "Android-INK-" + getVersionName();
		}
		else if (appName == ProductType.Postagram)
		{
			return "Android-PG-" + getVersionName();
		}
		else if (appName == ProductType.Gifts)
		{
			return "Android-FPG-" + getVersionName();
		}

		return "";
	}

	public static String getUserAgent()
	{
		return "FREEPRINT Android/" + getVersionName();
	}

	public interface SessionKeyProvider
	{
		String needSessionKey();
	}

	public static String getSessionKey()
	{
		// Pulls from the provider only while the key is null or empty. A provider that returns
		// empty leaves it empty, so the next call asks again. Setting null or "" through
		// setSessionKey forces a fresh pull.
		if (TextUtils.isEmpty(sessionKey))
		{
			if (sessionKeyProvider != null)
			{
				sessionKey = sessionKeyProvider.needSessionKey();
			}
		}
		return sessionKey;
	}

	public static void setSessionKey(String sessionKey)
	{
		AppConfig.sessionKey = sessionKey;
	}

	public static String getSignKey()
	{
		// Opens the raw resource again on each call and lets BmpSaltReader derive the key string
		// from the stream.
		InputStream is = application.getResources().openRawResource(CommonResources.Font.slt);
		return BmpSaltReader.getInstance().getSaltFromBMP(is);
	}

	public static String urlLocalUpload()
	{
		return "prints.upload.local";
	}

	public static String getInstallId()
	{
		return DeviceId.getInstalledId();
	}

	public static String getFootPrint()
	{
		if (footPrint == null)
		{
			footPrint = CommonUtils.getUniquePsuedoID(application.getContentResolver());
		}
		return footPrint;
	}

	public static DeviceType getDeviceType()
	{
		return DeviceType.getDeviceType();
	}

	public static String getThisActivityName()
	{
		return thisActivityName;
	}

	private static Application.ActivityLifecycleCallbacks createActivityCallbacks()
	{
		return new Application.ActivityLifecycleCallbacks()
		{
			// Counts activities between onStart and onStop. When A opens B, B starts before A
			// stops, so the count goes 1 → 2 → 1 and never reaches zero during an in-app
			// transition.
			private int startedCount = 0;

			private String pausedActivityName;

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
				startedCount++;
				if (startedCount == 1)
				{
					// first started activity: the app is in the foreground
					inBackground = false;
				}

				String name = activity.getClass().getSimpleName();
				// Pausing and restarting the same activity class leaves both names unchanged.
				// Example: A pauses and B starts, so previous becomes A and this becomes B.
				if (!name.equals(pausedActivityName))
				{
					// only when the activity change, set the"previousActivityName"
					previousActivityName = pausedActivityName;
					thisActivityName = name;
				}
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
				startedCount--;
				if (startedCount == 0)
				{
					inBackground = true;
				}
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
				// Read by the next onActivityStarted to decide whether the visible activity
				// changed.
				pausedActivityName = activity.getClass().getSimpleName();
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{

			}
		};
	}

	public static boolean isSecurePreferenceUseRc4()
	{
		return securePreferenceUseRc4;
	}

	public static void setIsSecurePreferenceUseRc4(boolean securePreferenceUseRc4)
	{
		AppConfig.securePreferenceUseRc4 = securePreferenceUseRc4;
	}

	public static String getSecurePreferenceName()
	{
		return securePreferenceName;
	}

	public static void setSecurePreferenceName(String securePreferenceName)
	{
		AppConfig.securePreferenceName = securePreferenceName;
	}

	public static boolean isApplyGoogleEncryptedSharedPref()
	{
		return applyGoogleEncryptedSharedPref;
	}
}

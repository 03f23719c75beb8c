/*
 * Collects device, storage, display and package facts from an Activity into static fields, then
 * serves them through static getters and as one JSON string. init must run first; until then the
 * string fields are null and the numbers zero. The advertising ID is looked up on a background
 * thread that init starts, and getAdID blocks by polling an atomic flag until that thread
 * finishes. presentToast uses the application context saved by init and posts to the main looper,
 * so it can be called from any thread.
 */
package com.android.hotheadgames.ballisticsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PosixPlatformNative
{
	private static String sInternalDir;
	private static String sExternalDir;
	private static String sExternalCacheDir;
	private static String sDeviceOS;
	private static String sDeviceModel;
	private static String sDeviceManufacturer;
	private static String sDeviceName;
	private static String sDeviceID;
	private static String sDeviceLanguage;
	private static int sDeviceDisplayWidth;
	private static int sDeviceDisplayHeight;
	private static float sDeviceDpiWidth;
	private static float sDeviceDpiHeight;
	private static String sInstallerPackageName;
	private static String sAppVersion;
	
	/**
	 * Written only by the lookup thread started in init; getAdID reads it only after sIsAdIDReady
	 * reads true, and the atomic set and get order the write before that read.
	 */
	private static String sAdID = null;
    private static AtomicBoolean sIsAdIDReady = new AtomicBoolean(false);
    
    /**
     * Set by init from the Activity's application; presentToast depends on it.
     */
    private static Context sAppContext = null;
	
	public static void init(Activity activity)
	{
		sAppContext = activity.getApplication();
		
		sInternalDir = (activity.getFilesDir() != null ? activity.getFilesDir().getAbsolutePath() : "");
		// When external storage is not mounted, the work directory falls back to the internal
		// files directory and the cache to the internal cache directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File d = activity.getExternalFilesDir(null);
			sExternalDir = d != null ? d.getAbsolutePath() : "";
			sExternalCacheDir = (activity.getExternalCacheDir() != null ? activity.getExternalCacheDir().getAbsolutePath() : "");
		}
		else
		{
			sExternalDir = sInternalDir;
			sExternalCacheDir = (activity.getCacheDir() != null ? activity.getCacheDir().getAbsolutePath() : "");
		}

		sDeviceOS = Build.VERSION.RELEASE;
		sDeviceModel = Build.MODEL;
		sDeviceManufacturer = Build.MANUFACTURER;
		sDeviceName = Build.DEVICE;
		sDeviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		sDeviceID = (sDeviceID != null ? sDeviceID : "");
		// Locale.toString gives forms such as "en_US"; "en" is used only when no default locale
		// exists.
		sDeviceLanguage = (Locale.getDefault() != null ? Locale.getDefault().toString() : "en");
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		sDeviceDisplayWidth = dm.widthPixels;
		sDeviceDisplayHeight = dm.heightPixels;
		sDeviceDpiWidth = dm.xdpi;
		sDeviceDpiHeight = dm.ydpi;
		
        // A failure here leaves the installer or version null, and the lines after the catch turn
        // null into an empty string, as they also do when no installer is recorded.
        try
        {
        	String package_name = activity.getPackageName();
        	PackageManager pm = activity.getPackageManager();
        	sInstallerPackageName = pm.getInstallerPackageName(package_name);
        	PackageInfo package_info = pm.getPackageInfo(package_name, 0);
        	sAppVersion = package_info.versionName;
        }
        catch (Throwable e)
        {
        }
        
        sInstallerPackageName = (sInstallerPackageName != null ? sInstallerPackageName : "");
        sAppVersion = (sAppVersion != null ? sAppVersion : "");
        
        // Cleared before the lookup starts, so a repeated init makes getAdID wait for the new
        // result instead of returning the old one.
        sIsAdIDReady.set(false);
		new Thread(new Runnable() 
		{
		    public void run()
		    {
	    		AdvertisingIdClient.Info info = null;
	            try
	            {
	                // The Play services call blocks, so it runs on this worker thread; any
	                // exception leaves info null and the ID empty.
	                info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
	            }
	            catch (Throwable e)
	            {
	            }
	            
	            if (info != null)
	            {
		            if (!info.isLimitAdTrackingEnabled())
		            {
		            	sAdID = info.getId();
		            }
		            else
		            {
		            	sAdID = "";
		            }
	            }
	            else
	            {
	            	sAdID = "";
	            }
	    		// Set only after sAdID is stored, so a reader that sees true also sees the ID.
	    		sIsAdIDReady.set(true);
		    }
		}).start();
	}
	
	/**
	 * The internal files directory is stored under PrefsDir, the external files directory under
	 * WorkDir and the external cache under CacheDir; sizes and dpi are stored as numbers.
	 */
	public static String getEnvironmentJsonString()
	{
		JsonObject o = new JsonObject();
		o.addProperty("PrefsDir", sInternalDir);
		o.addProperty("WorkDir", sExternalDir);
		o.addProperty("CacheDir", sExternalCacheDir);
		o.addProperty("DeviceOS", sDeviceOS);
		o.addProperty("DeviceModel", sDeviceModel);
		o.addProperty("DeviceManufacturer", sDeviceManufacturer);
		o.addProperty("DeviceName", sDeviceName);
		o.addProperty("DeviceID", sDeviceID);
		o.addProperty("DeviceLanguage", sDeviceLanguage);
		o.addProperty("DeviceDisplayWidth", sDeviceDisplayWidth);
		o.addProperty("DeviceDisplayHeight", sDeviceDisplayHeight);
		o.addProperty("DeviceDpiWidth", sDeviceDpiWidth);
		o.addProperty("DeviceDpiHeight", sDeviceDpiHeight);
		o.addProperty("InstallerPackageName", sInstallerPackageName);
		o.addProperty("AppVersion", sAppVersion);
		return o.toString();
	};
	
	public static long getUpTimeMicroseconds()
	{
		// elapsedRealtimeNanos keeps counting through deep sleep; dividing by 1000 turns, for
		// example, 2,500,000 ns into 2500 µs.
		return SystemClock.elapsedRealtimeNanos() / 1000;
	};
	
	public static String getInternalDir()
	{
		return sInternalDir;
	};
	
	public static String getExternalDir()
	{
		return sExternalDir;
	};
	
	public static String getExternalCacheDir()
	{
		return sExternalCacheDir;
	};
	
	public static String getDeviceOS()
	{
		return sDeviceOS;
	};
	
	public static String getDeviceModel()
	{
		return sDeviceModel;
	};
	
	public static String getDeviceManufacturer()
	{
		return sDeviceManufacturer;
	};
	
	public static String getDeviceName()
	{
		return sDeviceName;
	};
	
	public static String getDeviceID()
	{
		return sDeviceID;
	};
	
	public static String getDeviceLanguage()
	{
		return sDeviceLanguage;
	};
	
	public static int getDeviceDisplayWidth()
	{
		return sDeviceDisplayWidth;
	};
	
	public static int getDeviceDisplayHeight()
	{
		return sDeviceDisplayHeight;
	};
	
	public static float getDeviceDpiWidth()
	{
		return sDeviceDpiWidth;
	};
	
	public static float getDeviceDpiHeight()
	{
		return sDeviceDpiHeight;
	};
	
	public static String getInstallerPackageName()
	{
		return sInstallerPackageName;
	};
	
	public static String getAppVersion()
	{
		return sAppVersion;
	};
	
	private static void waitForAdID()
	{
		// Polls every 20 ms with no timeout, holding the caller's thread until the lookup thread
		// from an init call has finished.
		while (!sIsAdIDReady.get())
		{
			try
			{
				Thread.sleep(20);
			}
			catch (Throwable e)
			{
			}
		}
	};
	
	public static String getAdID()
	{
		waitForAdID();
		return sAdID;
	};
	
	public static String getUUID()
	{
		// Each call returns a new random UUID, unrelated to the device ID.
		return UUID.randomUUID().toString();
	};
	
	public static void presentToast(String text)
	{
		class RunnableToast implements Runnable 
		{
			String mText;
			public RunnableToast(String text)
			{
				mText = text;
			}
			@Override
			public void run()
			{
				// Uses the context saved by init; before init that context is null.
				Toast.makeText(sAppContext, mText, Toast.LENGTH_LONG).show();
			}
		}
		
		//call a new runnable in UI thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Posting to the main looper lets a caller on any thread show the toast, because a Toast
		// needs a looper thread.
		mainHandler.post(new RunnableToast(text));
	};
}

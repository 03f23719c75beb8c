/*
 * Gathers device, display, locale and app facts once in onCreate, holds them in static fields, and
 * hands them out through getters to the native "helios" library that the class binds to. The
 * advertising ID is fetched on a separate thread, and getAdId blocks until that thread has stored
 * a result, so onCreate must run before any getter. issueRequest does HTTP for the native side: it
 * streams each chunk of the body back through onData and reports the outcome through onComplete.
 * The remaining native methods record analytics events.
 */
package com.android.hotheadgames.hhganalytics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public class HeliosNative
{
	/**
	 * Path of the app's files directory, or an empty string when getFilesDir returns null; it
	 * stays null until onCreate runs.
	 */
	private static String sCacheDir = null;
	private static String sDeviceOSVer = null;
	private static String sDeviceModel = null;
	private static String sDeviceManufacturer = null;
	private static String sDeviceName = null;
	private static String sDeviceId = null;
	private static String sDeviceLanguage = null;
	private static int sDeviceDisplayWidth = 0;
	private static int sDeviceDisplayHeight = 0;
	private static float sDeviceDPIWidth = 0.0f;
	private static float sDeviceDPIHeight = 0.0f;

	private static String sInstallerPackageName = null;
	private static String sAppVersion = null;

	/**
	 * Tells when the background thread has finished writing sAdId; onCreate sets it false before
	 * that thread starts.
	 */
	private static AtomicBoolean sIsAdIdReady = new AtomicBoolean(false);
	private static String sAdId = null;
	/**
	 * onCreate always sets this to an empty string, and nothing else in this class writes it.
	 */
	private static String sIDFV = null;

	/**
	 * Loading the library here, when the class is initialised, binds every native method below
	 * before any of them can be called.
	 */
	static
	{
		System.loadLibrary("helios");
	}

	/**
	 * Must run before any getter, because until then the string fields are null and the numbers
	 * are 0. Each value from the system that can be missing is turned into an empty string, or
	 * "en" for the language, so the getters return non-null strings.
	 */
	public static void onCreate(final Activity activity)
	{
	    sCacheDir = activity.getFilesDir() != null ? activity.getFilesDir().getAbsolutePath() : "";
		sDeviceOSVer = Build.VERSION.RELEASE;
        sDeviceModel = Build.MODEL;
        sDeviceManufacturer = Build.MANUFACTURER;
        sDeviceName = Build.DEVICE;
        sDeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        sDeviceId = sDeviceId != null ? sDeviceId : "";
        sDeviceLanguage = Locale.getDefault() != null ? Locale.getDefault().toString() : "en";

        sIDFV = "";

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sDeviceDisplayWidth = metrics.widthPixels;
        sDeviceDisplayHeight = metrics.heightPixels;
        sDeviceDPIWidth = metrics.xdpi;
        sDeviceDPIHeight = metrics.ydpi;

        // A failure in the package lookup is swallowed, and the two fields then fall back to empty
        // strings just below.
        try
        {
		    final String packageName = activity.getPackageName();

		    // Obtain the installer package and application version
		    final PackageManager pm = activity.getPackageManager();
		    sInstallerPackageName = pm.getInstallerPackageName(packageName);
		    final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
		    sAppVersion = packageInfo.versionName;
        }
        catch (Throwable t)
        {
            // Ignore
        }

        sInstallerPackageName = sInstallerPackageName != null ? sInstallerPackageName : "";
        sAppVersion = sAppVersion != null ? sAppVersion : "";

		// Start a background job to obtain the AdID
		sIsAdIdReady.set(false);

		(new Thread(new Runnable() {
		    // Runs off the calling thread because the Play services lookup can block. Whether the
		    // lookup throws or returns null, the ID becomes an empty string. When limit ad
		    // tracking is on, the ID is also replaced with an empty string.
		    public void run()
		    {
		    	AdvertisingIdClient.Info adInfo = null;
		        try
		        {
		            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
		        }
		        catch (Throwable t)
		        {
		            // Ignore
		        }

		        if (adInfo != null)
		        {
					sAdId = !adInfo.isLimitAdTrackingEnabled() ? adInfo.getId() : "";
		        }
		        else
		        {
		        	sAdId = "";
		        }

		        // This comes after the write to sAdId, so any reader that sees true through the
		        // atomic flag also sees the stored ID.
		        sIsAdIdReady.set(true);
		    }
		})).start();
	}

	public static String getCacheDir()
	{
		return sCacheDir;
	}

	public static String getDeviceOSVer()
	{
		return sDeviceOSVer;
	}

	public static String getDeviceModel()
	{
		return sDeviceModel;
	}

	public static String getDeviceManufacturer()
	{
		return sDeviceManufacturer;
	}

	public static String getDeviceName()
	{
		return sDeviceName;
	}

	public static String getDeviceId()
	{
		return sDeviceId;
	}

	public static String getDeviceLanguage()
	{
		return sDeviceLanguage;
	}

	public static int getDeviceDisplayWidth()
	{
		return sDeviceDisplayWidth;
	}

	public static int getDeviceDisplayHeight()
	{
		return sDeviceDisplayHeight;
	}

	public static float getDeviceDPIWidth()
	{
		return sDeviceDPIWidth;
	}

	public static float getDeviceDPIHeight()
	{
		return sDeviceDPIHeight;
	}

	public static String getInstallerPackageName()
	{
		return sInstallerPackageName;
	}

	public static String getAppVersion()
	{
		return sAppVersion;
	}

	/**
	 * Polls every 20 ms with no time limit, so it returns only after the thread started by
	 * onCreate has finished. If onCreate was never called, it never returns.
	 */
	private static void waitForAdId()
	{
		while (!sIsAdIdReady.get())
		{
			try
			{
				Thread.sleep(20);
			}
			catch (Throwable t)
			{
				// Ignore
			}
		}
	}

	public static String getAdId()
	{
		// Wait for the ad id to be available
		waitForAdId();

		// Return the ad id
		return sAdId;
	}

	public static String getIDFV()
	{
		return sIDFV;
	}

	/**
	 * Makes a new random UUID on every call and never stores it.
	 */
	public static String getUUId()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Runs one blocking request on the calling thread. The response body goes to onData in chunks
	 * of up to 8192 bytes, and onComplete then gets the error flag and the HTTP status. If onData
	 * returns false, the method returns early without calling onComplete. The finally block still
	 * runs on that path.
	 */
	public static void issueRequest(int callbackId, String url, String method, String[] headers, byte[] data)
	{
	    HttpURLConnection connection = null;
	    OutputStream os = null;
	    InputStream is = null;
	    boolean error = false;
	    int HttpResult = 0;

	    try
	    {
	        connection = (HttpURLConnection)(new URL(url)).openConnection();
	        connection.setDoInput(true);
	        // Both timeouts are 300000 ms, which is five minutes. When a read or connect times
	        // out, the status is replaced by 703.
	        connection.setReadTimeout(300000);
	        connection.setConnectTimeout(300000);
	        connection.setUseCaches(false);

	        // Setup the headers
	        for (String header : headers)
	        {
	        	// Each header is expected as "Name: value". For "Accept: text/plain", idx is 6, so
	        	// the name is "Accept" and the value starts at index 8, which skips the colon and
	        	// one space. Entries with no colon, or a colon at index 0, are skipped.
	        	int idx = header.indexOf(":");
	        	if (idx > 0)
	        	{
	        		connection.setRequestProperty(header.substring(0, idx), header.substring(idx + 2));
	        	}
	        }

	        // Setup the request data
	        if (method.equals("POST"))
	        {
	            // Without setRequestMethod, enabling output makes HttpURLConnection send a POST.
	            // PUT sets its method explicitly. Any other method string is sent as the default
	            // GET with no body.
	            connection.setDoOutput(true);
	            os = connection.getOutputStream();
	            os.write(data);
	        }
	        else if (method.equals("PUT"))
	        {
	            connection.setRequestMethod("PUT");
	            connection.setDoOutput(true);
	            os = connection.getOutputStream();
	            os.write(data);
	        }

	        // Make the request
	        connection.connect();
	        // Calling getResponseCode sends the request and reads the status line, so it must come
	        // after the body is written.
	        HttpResult = connection.getResponseCode();

            // Handle redirects for GETs
            if (method.equals("GET") && (HttpResult == HttpURLConnection.HTTP_MOVED_PERM || HttpResult == HttpURLConnection.HTTP_MOVED_TEMP))
            {
                // Make a new GET
                String location = connection.getHeaderField("Location");
                // Only one redirect hop is followed, and only for GET with status 301 or 302. The
                // new connection gets none of the headers or timeouts set above.
                connection.disconnect();
                connection = (HttpURLConnection) (new URL(location)).openConnection();
                HttpResult = connection.getResponseCode();
            }

	        // Handle HTTP errors
	        is = HttpResult >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();

	        // Handle a gzip'd input stream
            final String contentEncoding = connection.getContentEncoding();
            // The body is decompressed only when Content-Encoding is exactly "gzip", so onData
            // always receives plain bytes.
            if (contentEncoding != null && contentEncoding.equals("gzip"))
            {
            	is = new GZIPInputStream(new BufferedInputStream(is));
            }

            // Constantly read the input and provide it back to the native side
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop. The same buffer is
            // refilled on each pass, so onData can rely on its contents only during its own call.
            while ((length = is.read(buffer)) > 0)
            {
            	if (!onData(callbackId, buffer, length))
            	{
            		// The native side stopped the transfer, so no completion is reported
            		connection.disconnect();
            		if (is != null)
            		{
            			is.close();
            		}
            		if (os != null)
            		{
            			os.close();
            		}
            		return;
            	}
            }
	    }
	     catch (MalformedURLException e)
	     {
	         // For a bad URL, error stays false and HttpResult stays 0.
	         Log.e("HELIOS", "ERROR: Malformed URL:" + url + "\n" + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
	         e.printStackTrace();
	     }
	     catch (SocketTimeoutException e)
	     {
	         error = true;
	         HttpResult = 703;
	         Log.e("HELIOS", "ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
	         e.printStackTrace();
	     }
	     catch (Exception e)
	     {
	         error = true;
	         Log.e("HELIOS", "ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
	         e.printStackTrace();
	     }
	    finally
	    {
	        try
		    {
		        if (connection != null)
		        {
		            connection.disconnect();
		        }
		        if (is != null)
		        {
		            is.close();
		        }
		        if (os != null)
		        {
		            os.close();
		        }
		    }
	        catch (Exception e)
		    {
		    	// A failure while closing the connection or streams marks the request as failed,
		    	// even if the transfer itself succeeded.
		    	error = true;
		        Log.e("HELIOS", "ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
		        e.printStackTrace();
		    }
	    }

	    // The status passed here is the last one obtained. It is 0 if the request failed before a
	    // response code was read.
	    onComplete(callbackId, error, HttpResult);
	}

	// Link to library functions
	public static native boolean init(String appId, String apiKey, String hostName, int gameVersion, int schemaVersion, double postPeriod, double heartBeatPeriod, int postBatchSize, boolean verbose, boolean compress, boolean devStream);
	public static native void term();
	public static native boolean errorOccurred();
	public static native boolean warningOccurred();
	public static native void flushCache();
	public static native void onPause();
	public static native void onResume();
	public static native void setUserId(String id);
	public static native void addUserId(String key, String value);

    /**
     * The long returned here and by the other long-returning event calls has the same type as the
     * eventId parameter that recordEvent and the addEvent methods take.
     */
    public static native long newEvent(String eventName, String customId, int gameSessionNumber);

    public static native void recordEvent(long eventId);

    public static native void addEventStringParameter(long eventId, String key, String value);
	public static native void addEventIntParameter(long eventId, String key, int value);

	public static native void addEventProgression(long eventId, String type, int world, int level, int stage);
    public static native void addEventTransaction(long eventId, String id, String category, long amount, long balance);

    public static native long ftueStep(String eventName);
	public static native long tutorialComplete(String eventName);
    public static native long userLevelUp(long rank, long xp, int percentToNextRank);
	public static native long uiView(String location, int breadcrumbId);
	public static native long uiClick(String location, String field, int breadcrumbId);
	public static native long gameLaunch();
	public static native long gameClose();
	public static native long missionStart(String campaign, int mission);
    public static native long missionEnd(String campaign, int mission);
    public static native long advertisementOpportunity(String source, String position, boolean requireConfirmation, String cooldownOrUnavailableReason);
    public static native long advertisementFailed(String source, String position, boolean requireConfirmation);
	public static native long advertisementReward(String source, String position);
    public static native long advertisementStart(String source, String position);
    public static native long advertisementComplete(String source, String position);
    public static native long progression(String category, String name, int course, int index, int foundation, int variant);
	public static native long purchase(String currency, int amount);
	public static native long purchaseIap(String sku, int iapCmd);
	public static native long campaignProgression(String steps, int engagementBucket, int engagementId);
    public static native long collectEarnings(String currency, int amount);

	// Link to the network functions
    public static native boolean onData(int callbackId, byte[] data, int length);
    /**
     * issueRequest calls this exactly once when it runs to the end. That covers the success path
     * and every caught exception, but not a transfer that onData stopped.
     */
    public static native void onComplete(int callbackId, boolean error, int httpResult);
}

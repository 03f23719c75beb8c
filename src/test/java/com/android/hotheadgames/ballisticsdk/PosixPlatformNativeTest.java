/*
 * Tests PosixPlatformNative's values after the manifest's launcher activity has been launched
 * through launch(). Most tests compare the environment JSON or a single getter to what
 * Robolectric's Android gives, such as display metrics, Build fields and app directories. Others
 * check the ad ID with and without limited tracking, uptime units, fresh UUIDs and that a toast
 * requested off the main thread shows on the main looper.
 */
package com.android.hotheadgames.ballisticsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.android.hotheadgames.bsdkplugin.BSDKPluginActivity;
import com.android.hotheadgames.bsdkplugin.BSDKPluginApplication;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PosixPlatformNativeTest
{
    /** Launches the manifest's launcher activity, as Android does when the game starts. */
    static BSDKPluginActivity launch()
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails here if the manifest's launcher is no longer BSDKPluginActivity, before any value
        // check runs.
        assertEquals(BSDKPluginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BSDKPluginActivity.class, intent).setup().get();
    }

    @After
    public void tearDown()
    {
        // The limit-tracking flag is static, so it is reset after each test; otherwise the test
        // that sets it would give later tests an empty ad ID.
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
    }

    @Test
    public void launchFillsEnvironmentWithActivityValues()
    {
        BSDKPluginActivity a = launch();
        assertTrue(a.getApplication() instanceof BSDKPluginApplication);

        JsonObject o = JsonParser.parseString(PosixPlatformNative.getEnvironmentJsonString()).getAsJsonObject();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        assertEquals(a.getFilesDir().getAbsolutePath(), o.get("PrefsDir").getAsString());
        // Robolectric's external storage is unmounted: WorkDir and CacheDir fall back to internal.
        assertEquals(a.getFilesDir().getAbsolutePath(), o.get("WorkDir").getAsString());
        assertEquals(a.getCacheDir().getAbsolutePath(), o.get("CacheDir").getAsString());
        assertEquals(Build.VERSION.RELEASE, o.get("DeviceOS").getAsString());
        assertEquals(Build.MODEL, o.get("DeviceModel").getAsString());
        assertEquals(Build.MANUFACTURER, o.get("DeviceManufacturer").getAsString());
        assertEquals(Build.DEVICE, o.get("DeviceName").getAsString());
        assertEquals(dm.widthPixels, o.get("DeviceDisplayWidth").getAsInt());
        assertEquals(dm.heightPixels, o.get("DeviceDisplayHeight").getAsInt());
        // A delta of 0 requires the DPI to pass through the JSON exactly as a float.
        assertEquals(dm.xdpi, o.get("DeviceDpiWidth").getAsFloat(), 0f);
        assertEquals(dm.ydpi, o.get("DeviceDpiHeight").getAsFloat(), 0f);
        assertEquals("1.0", o.get("AppVersion").getAsString());
        assertEquals("1.0", PosixPlatformNative.getAppVersion());
        // The single getters must agree with the environment JSON, not just with Android.
        assertEquals(o.get("DeviceID").getAsString(), PosixPlatformNative.getDeviceID());
        assertEquals(o.get("DeviceLanguage").getAsString(), PosixPlatformNative.getDeviceLanguage());
    }

    @Test
    public void mountedExternalStorageGivesExternalDirs()
    {
        // External storage is mounted before launch so the external directories exist when the
        // activity is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BSDKPluginActivity a = launch();
        assertEquals(a.getExternalFilesDir(null).getAbsolutePath(), PosixPlatformNative.getExternalDir());
        assertEquals(a.getExternalCacheDir().getAbsolutePath(), PosixPlatformNative.getExternalCacheDir());
    }

    @Test
    public void adIdIsTheLookupsIdOrEmptyWhenTrackingIsLimited()
    {
        launch();
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(null).getId(), PosixPlatformNative.getAdID());

        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        // The activity is launched again so the changed flag is in effect before the ad ID is
        // read.
        launch();
        assertEquals("", PosixPlatformNative.getAdID());
    }

    @Test
    public void upTimeIsInMicrosecondsAndEachUuidIsNew()
    {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        // elapsedRealtime is in milliseconds, so times 1000 gives microseconds; the delta of 1000
        // us allows the sub-millisecond part, e.g. 7100 ms must give 7,099,000 to 7,101,000.
        assertEquals(SystemClock.elapsedRealtime() * 1000, PosixPlatformNative.getUpTimeMicroseconds(), 1000);

        String first = PosixPlatformNative.getUUID();
        assertNotEquals(first, PosixPlatformNative.getUUID());
        // Throws, and so fails the test, if the first value is not a well-formed UUID.
        UUID.fromString(first);
    }

    @Test
    public void toastFromAnotherThreadShowsOnMainLooper() throws Exception
    {
        launch();
        Thread t = new Thread(() -> PosixPlatformNative.presentToast("hello from the core"));
        t.start();
        t.join();
        // Runs the task posted to the main looper; the toast is read only after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello from the core", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}

package com.android.hotheadgames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.hotheadgames.ballisticsdk.PosixPlatformNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays Android and launches the game from the manifest, then this plays the
 * game's native SDK core. Run it with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
    @Test
    public void run() throws Exception
    {
        // Android: the manifest's launcher activity.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activityClass = Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass.asSubclass(Activity.class), launch).setup().get();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + activity.getClass().getName());

        // The native SDK core.
        System.out.println("environment: " + PosixPlatformNative.getEnvironmentJsonString());
        System.out.println("ad id: " + PosixPlatformNative.getAdID());
        System.out.println("uptime (us): " + PosixPlatformNative.getUpTimeMicroseconds());
        System.out.println("uuid: " + PosixPlatformNative.getUUID());
        Thread core = new Thread(() -> PosixPlatformNative.presentToast("Hello from the SDK core"));
        core.start();
        core.join();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}

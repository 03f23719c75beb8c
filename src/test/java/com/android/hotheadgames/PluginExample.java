/*
 * Runs the whole app once and prints what each layer gives back, with no assertions. Robolectric
 * resolves the manifest's launch intent and builds that activity. The test then calls
 * PosixPlatformNative's getters and presentToast as the native core would, and sends one request
 * through HTTPNative to a LocalServer, whose callbacks ShadowHTTPNative collects under handle 1.
 * Last, it records analytics events through Helios and flushes them to a second LocalServer.
 */
package com.android.hotheadgames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.hotheadgames.ballisticsdk.HTTPNative;
import com.android.hotheadgames.ballisticsdk.PosixPlatformNative;
import com.android.hotheadgames.hhganalytics.Helios;
import com.android.hotheadgames.stubs.LocalServer;
import com.android.hotheadgames.stubs.ShadowHTTPNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * The start: Robolectric plays Android and launches the game from the manifest, then this plays the
 * game's native SDK core and a game script, with the servers' stand-in on this machine.
 * Run it with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
    @Test
    public void run() throws Exception
    {
        // Android: the manifest's launcher activity.
        Context app = RuntimeEnvironment.getApplication();
        // Gives the manifest's launcher intent; if no launcher activity is declared this is null
        // and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded by name from the intent, so the run uses whatever activity
        // the manifest names.
        Class<?> activityClass = Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume before it is used.
        Activity activity = Robolectric.buildActivity(activityClass.asSubclass(Activity.class), launch).setup().get();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + activity.getClass().getName());

        // The native SDK core.
        System.out.println("environment: " + PosixPlatformNative.getEnvironmentJsonString());
        System.out.println("ad id: " + PosixPlatformNative.getAdID());
        System.out.println("uptime (us): " + PosixPlatformNative.getUpTimeMicroseconds());
        System.out.println("uuid: " + PosixPlatformNative.getUUID());
        // presentToast is called off the main thread, as the core would call it, and joined so its
        // post to the main looper has happened.
        Thread core = new Thread(() -> PosixPlatformNative.presentToast("Hello from the SDK core"));
        core.start();
        core.join();
        // Runs the queued main-looper tasks; without this the toast posted by presentToast would
        // not yet be shown when read below.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        try (LocalServer sdkServer = new LocalServer())
        {
            // The reply must be set before the request, because the server answers with whatever
            // reply is current when a request arrives.
            sdkServer.reply(200, "{\"motd\":\"Welcome back\"}".getBytes(StandardCharsets.UTF_8), "Content-Type", "application/json");
            // Empty boundary and name arrays mean no multipart files; headers are passed as "Name:
            // value" lines.
            HTTPNative.issueRequest(1, sdkServer.url(), "motd", "GET", new byte[0], new Integer[0], new String[0], new String[] { "X-Session: s-1" });
            ShadowHTTPNative.Request request = ShadowHTTPNative.request(1);
            // Waits up to 10 s for the completion; the result is ignored, so on a timeout the
            // lines below print whatever had arrived.
            request.await();
            System.out.println("server got: GET " + sdkServer.requests.get(0).path + " X-Session=" + sdkServer.requests.get(0).headers.getFirst("X-Session"));
            System.out.println("core got headers: " + request.headers);
            System.out.println("core got data: " + request.body.toString(StandardCharsets.UTF_8));
            System.out.println("core got completion: (" + request.error + ", " + request.code + ")");
        }

        // A game script, with the analytics server on this machine.
        try (LocalServer analytics = new LocalServer())
        {
            Helios.InitParams params = new Helios.InitParams();
            params.appId = "example-app";
            params.apiKey = "example-key";
            params.hostName = analytics.url();
            Helios.onCreate(params, activity);
            Helios.setUserId("player-1");
            Helios.gameLaunch().record();
            Helios.newEvent("levelComplete", "level-3", 1).addParameter("score", 1200).addParameter("difficulty", "hard").record();
            Helios.purchase("gems", 50).addTransaction("order-17", "store", 50, 450).record();
            // The loop below reads the server's requests right away, so it relies on the batch
            // having reached the server when flushCache returns.
            Helios.flushCache();
            for (LocalServer.Request r : analytics.requests)
            {
                System.out.println("analytics server got: " + r.method + " " + r.path + " X-Api-Key=" + r.headers.getFirst("X-Api-Key"));
                System.out.println(new String(r.body, StandardCharsets.UTF_8));
            }
        }
    }
}

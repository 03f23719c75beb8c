/*
 * Tests Helios with ShadowHeliosNative behind it and a LocalServer as the analytics host. setUp
 * builds the activity and starts Helios pointed at the server; each test records events, flushes
 * and reads the posted JSON batch back through batch(). The cases check the batch content, that an
 * event is sent once and not changed after recording, that failed posts keep their events for the
 * next flush, HeliosNative.issueRequest replies and codes, and makeVersion's packing.
 */
package com.android.hotheadgames.hhganalytics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.android.hotheadgames.bsdkplugin.BSDKPluginActivity;
import com.android.hotheadgames.stubs.LocalServer;
import com.android.hotheadgames.stubs.ShadowHeliosNative;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeliosTest
{
    private LocalServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        server = new LocalServer();
        activity = Robolectric.buildActivity(BSDKPluginActivity.class).setup().get();
        start(server.url());
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /**
     * Called again within a test to point Helios at another host; ShadowHeliosNative.init
     * overwrites the stored host each time.
     */
    private void start(String hostName)
    {
        Helios.InitParams params = new Helios.InitParams();
        params.appId = "app-42";
        params.apiKey = "key-7";
        params.hostName = hostName;
        Helios.onCreate(params, activity);
    }

    private JsonObject batch(int index)
    {
        // The index-th request's body parsed as JSON; the index counts only requests that reached
        // this server.
        return JsonParser.parseString(new String(server.requests.get(index).body, UTF_8)).getAsJsonObject();
    }

    @Test
    public void recordedEventsReachTheServerInOneBatch()
    {
        Helios.setUserId("player-1");
        Helios.addUserId("gamecenter", "gc-7");
        Helios.gameLaunch().record();
        Helios.newEvent("levelDone", "custom-9", 3).addParameter("score", 120).addParameter("mode", "hard").record();
        Helios.purchase("gems", 50).addTransaction("tx-1", "shop", 50, 450).record();
        Helios.missionEnd("c1", 4).addProgression("complete", 1, 2, 3).record();
        // All events recorded so far go out in one POST; the assertions read the server at once,
        // relying on the post being done when flushCache returns.
        Helios.flushCache();

        assertEquals(1, server.requests.size());
        assertEquals("POST", server.requests.get(0).method);
        assertEquals("key-7", server.requests.get(0).headers.getFirst("X-Api-Key"));
        JsonObject batch = batch(0);
        assertEquals("app-42", batch.get("appId").getAsString());
        assertEquals("player-1", batch.get("userId").getAsString());
        assertEquals("gc-7", batch.getAsJsonObject("userIds").get("gamecenter").getAsString());
        JsonObject device = batch.getAsJsonObject("device");
        assertEquals(activity.getFilesDir().getAbsolutePath(), device.get("cacheDir").getAsString());
        assertEquals(Build.MODEL, device.get("deviceModel").getAsString());
        assertEquals("1.0", device.get("appVersion").getAsString());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), device.get("adId").getAsString());
        // The expected events are written as lenient JSON without quotes, in record order.
        assertEquals(JsonParser.parseString("[{event:gameLaunch},"
                + "{event:levelDone,customId:custom-9,gameSessionNumber:3,score:120,mode:hard},"
                + "{event:purchase,currency:gems,amount:50,transaction:{id:tx-1,category:shop,amount:50,balance:450}},"
                + "{event:missionEnd,campaign:c1,mission:4,progression:{type:complete,world:1,level:2,stage:3}}]"),
                batch.get("events"));
        // A 2xx reply leaves the error flag clear.
        assertFalse(HeliosNative.errorOccurred());
    }

    @Test
    public void anEventIsSentOnceAndUnchanged()
    {
        Event recorded = Helios.gameClose();
        recorded.record();
        recorded.record();
        recorded.addParameter("late", 1);
        // Recording twice, adding a parameter after recording and finalizing a recorded event must
        // add nothing: the batch holds one gameClose with no "late".
        recorded.finalize();
        // As the garbage collector does with an event that was never recorded.
        Helios.ftueStep("intro").finalize();
        Helios.flushCache();
        // The second flush finds the queue empty and sends nothing, so exactly one request reaches
        // the server.
        Helios.flushCache();

        assertEquals(1, server.requests.size());
        assertEquals(JsonParser.parseString("[{event:gameClose},{event:ftueStep,eventName:intro}]"), batch(0).get("events"));
    }

    @Test
    public void failedPostsKeepEventsForTheNextFlush() throws Exception
    {
        server.reply(500, "server error".getBytes(UTF_8));
        Helios.uiView("shop", 2).record();
        Helios.flushCache();
        // A 500 counts as a warning, not an error, and the events are kept for the next flush.
        assertTrue(HeliosNative.warningOccurred());
        assertFalse(HeliosNative.errorOccurred());

        // The closed port never reaches this server; the refused connection sets the error flag
        // and keeps the events.
        start(LocalServer.closedPortUrl());
        Helios.flushCache();
        assertTrue(HeliosNative.errorOccurred());

        server.reply(200, new byte[0]);
        start(server.url());
        // onPause flushes; the server has now seen the 500 post and this one, with the same events
        // in both.
        Helios.onPause();
        assertEquals(2, server.requests.size());
        assertEquals(batch(0).get("events"), batch(1).get("events"));
        // Both flags are cleared by the successful post.
        assertFalse(HeliosNative.warningOccurred() || HeliosNative.errorOccurred());
        Helios.onResume();
        Helios.onDestroy();
        // onResume and onDestroy send nothing more, since the queue was emptied by the successful
        // post.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void issueRequestReportsRepliesAndCodes() throws Exception
    {
        server.replyGzipped(200, "packed reply".getBytes(UTF_8));
        // Callback ID 9001 keys the reply the shadow collects; the server's gzip reply is expected
        // unpacked in that reply.
        HeliosNative.issueRequest(9001, server.url() + "/upload", "PUT", new String[] { "X-Tag: put" }, "put body".getBytes(UTF_8));
        LocalServer.Request put = server.requests.get(0);
        assertEquals("PUT /upload put put body", put.method + " " + put.path + " " + put.headers.getFirst("X-Tag") + " " + new String(put.body, UTF_8));
        assertEquals("packed reply", new String(ShadowHeliosNative.reply(9001), UTF_8));
        assertFalse(ShadowHeliosNative.lastError());
        assertEquals(200, ShadowHeliosNative.lastHttpResult());

        server.reply(404, "not here".getBytes(UTF_8));
        // A null body is passed for the GET.
        HeliosNative.issueRequest(9002, server.url(), "GET", new String[0], null);
        assertEquals("not here", new String(ShadowHeliosNative.reply(9002), UTF_8));
        assertFalse(ShadowHeliosNative.lastError());
        assertEquals(404, ShadowHeliosNative.lastHttpResult());

        // A URL with no scheme gives error false and code 0.
        HeliosNative.issueRequest(9003, "no scheme", "GET", new String[0], null);
        assertFalse(ShadowHeliosNative.lastError());
        assertEquals(0, ShadowHeliosNative.lastHttpResult());
    }

    @Test
    public void makeVersionPacksMajorMinorPatch()
    {
        // 1, 2, 3 packs as 1*65536 + 2*256 + 3 = 66051.
        assertEquals(66051, Helios.makeVersion(1, 2, 3));
        // A patch of 256 gives the same value as 0, so the patch is expected to wrap within one
        // byte rather than carry into the minor number.
        assertEquals(Helios.makeVersion(1, 2, 0), Helios.makeVersion(1, 2, 256));
    }
}

// Stand-in for the game's native analytics library behind HeliosNative: a Robolectric shadow of its
// natives. It keeps events in a queue and posts them as one JSON batch, with the device facts read
// through HeliosNative's getters, through HeliosNative.issueRequest. It is not a rebuild of the
// library: no timers, batching limits, compression or disk cache.
package com.android.hotheadgames.stubs;

import com.android.hotheadgames.hhganalytics.HeliosNative;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(HeliosNative.class)
public class ShadowHeliosNative
{
    private static final Gson sGson = new Gson();
    private static String sAppId;
    private static String sApiKey;
    private static String sHostName;
    private static String sUserId;
    private static final JsonObject sUserIds = new JsonObject();
    private static final Map<Long, JsonObject> sOpenEvents = new HashMap<>();
    private static final List<JsonObject> sQueue = new ArrayList<>();
    private static final List<JsonObject> sPosted = new ArrayList<>();
    private static long sNextEvent = 1;
    private static int sNextCallback = 1;
    private static int sPostCallback;
    private static final Map<Integer, ByteArrayOutputStream> sReplies = new HashMap<>();
    private static boolean sLastError;
    private static int sLastHttpResult;
    private static boolean sErrorOccurred;
    private static boolean sWarningOccurred;

    @Implementation
    protected static synchronized boolean init(String appId, String apiKey, String hostName, int gameVersion, int schemaVersion, double postPeriod, double heartBeatPeriod, int postBatchSize, boolean verbose, boolean compress, boolean devStream)
    {
        sAppId = appId;
        sApiKey = apiKey;
        sHostName = hostName;
        return true;
    }

    @Implementation
    protected static void term()
    {
        flushCache();
    }

    @Implementation
    protected static synchronized boolean errorOccurred()
    {
        return sErrorOccurred;
    }

    @Implementation
    protected static synchronized boolean warningOccurred()
    {
        return sWarningOccurred;
    }

    @Implementation
    protected static synchronized void flushCache()
    {
        if (sQueue.isEmpty())
        {
            return;
        }
        JsonObject device = new JsonObject();
        device.addProperty("cacheDir", HeliosNative.getCacheDir());
        device.addProperty("deviceOSVer", HeliosNative.getDeviceOSVer());
        device.addProperty("deviceModel", HeliosNative.getDeviceModel());
        device.addProperty("deviceManufacturer", HeliosNative.getDeviceManufacturer());
        device.addProperty("deviceName", HeliosNative.getDeviceName());
        device.addProperty("deviceId", HeliosNative.getDeviceId());
        device.addProperty("deviceLanguage", HeliosNative.getDeviceLanguage());
        device.addProperty("deviceDisplayWidth", HeliosNative.getDeviceDisplayWidth());
        device.addProperty("deviceDisplayHeight", HeliosNative.getDeviceDisplayHeight());
        device.addProperty("deviceDPIWidth", HeliosNative.getDeviceDPIWidth());
        device.addProperty("deviceDPIHeight", HeliosNative.getDeviceDPIHeight());
        device.addProperty("installerPackageName", HeliosNative.getInstallerPackageName());
        device.addProperty("appVersion", HeliosNative.getAppVersion());
        device.addProperty("adId", HeliosNative.getAdId());
        device.addProperty("idfv", HeliosNative.getIDFV());
        device.addProperty("uuid", HeliosNative.getUUId());

        sPosted.addAll(sQueue);
        sQueue.clear();
        JsonObject batch = new JsonObject();
        batch.addProperty("appId", sAppId);
        batch.addProperty("userId", sUserId);
        batch.add("userIds", sUserIds.deepCopy());
        batch.add("device", device);
        batch.add("events", sGson.toJsonTree(sPosted));

        sPostCallback = sNextCallback++;
        String[] headers = { "Content-Type: application/json", "X-Api-Key: " + sApiKey };
        HeliosNative.issueRequest(sPostCallback, sHostName, "POST", headers, batch.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static void onPause()
    {
        flushCache();
    }

    @Implementation
    protected static void onResume()
    {
    }

    @Implementation
    protected static synchronized void setUserId(String value)
    {
        sUserId = value;
    }

    @Implementation
    protected static synchronized void addUserId(String key, String value)
    {
        sUserIds.addProperty(key, value);
    }

    /** Opens an event named name with fields given as key, value, key, value... */
    private static synchronized long open(String name, Object... fields)
    {
        JsonObject event = new JsonObject();
        event.addProperty("event", name);
        for (int i = 0; i < fields.length; i += 2)
        {
            event.add((String) fields[i], sGson.toJsonTree(fields[i + 1]));
        }
        sOpenEvents.put(sNextEvent, event);
        return sNextEvent++;
    }

    /** Puts a field on an open event; events that are recorded or unknown are left alone. */
    private static synchronized void put(long eventId, String key, Object value)
    {
        JsonObject event = sOpenEvents.get(eventId);
        if (event != null)
        {
            event.add(key, sGson.toJsonTree(value));
        }
    }

    @Implementation
    protected static long newEvent(String eventName, String customId, int gameSessionNumber)
    {
        return open(eventName, "customId", customId, "gameSessionNumber", gameSessionNumber);
    }

    @Implementation
    protected static synchronized void recordEvent(long eventId)
    {
        JsonObject event = sOpenEvents.remove(eventId);
        if (event != null)
        {
            sQueue.add(event);
        }
    }

    @Implementation
    protected static void addEventStringParameter(long eventId, String key, String value)
    {
        put(eventId, key, value);
    }

    @Implementation
    protected static void addEventIntParameter(long eventId, String key, int value)
    {
        put(eventId, key, value);
    }

    @Implementation
    protected static void addEventProgression(long eventId, String type, int world, int level, int stage)
    {
        JsonObject progression = new JsonObject();
        progression.addProperty("type", type);
        progression.addProperty("world", world);
        progression.addProperty("level", level);
        progression.addProperty("stage", stage);
        put(eventId, "progression", progression);
    }

    @Implementation
    protected static void addEventTransaction(long eventId, String id, String category, long amount, long balance)
    {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", id);
        transaction.addProperty("category", category);
        transaction.addProperty("amount", amount);
        transaction.addProperty("balance", balance);
        put(eventId, "transaction", transaction);
    }

    @Implementation
    protected static long ftueStep(String eventName)
    {
        return open("ftueStep", "eventName", eventName);
    }

    @Implementation
    protected static long tutorialComplete(String eventName)
    {
        return open("tutorialComplete", "eventName", eventName);
    }

    @Implementation
    protected static long userLevelUp(long rank, long xp, int percentToNextRank)
    {
        return open("userLevelUp", "rank", rank, "xp", xp, "percentToNextRank", percentToNextRank);
    }

    @Implementation
    protected static long uiView(String location, int breadcrumbId)
    {
        return open("uiView", "location", location, "breadcrumbId", breadcrumbId);
    }

    @Implementation
    protected static long uiClick(String location, String field, int breadcrumbId)
    {
        return open("uiClick", "location", location, "field", field, "breadcrumbId", breadcrumbId);
    }

    @Implementation
    protected static long gameLaunch()
    {
        return open("gameLaunch");
    }

    @Implementation
    protected static long gameClose()
    {
        return open("gameClose");
    }

    @Implementation
    protected static long missionStart(String campaign, int mission)
    {
        return open("missionStart", "campaign", campaign, "mission", mission);
    }

    @Implementation
    protected static long missionEnd(String campaign, int mission)
    {
        return open("missionEnd", "campaign", campaign, "mission", mission);
    }

    @Implementation
    protected static long advertisementOpportunity(String source, String position, boolean requireConfirmation, String cooldownOrUnavailableReason)
    {
        return open("advertisementOpportunity", "source", source, "position", position, "requireConfirmation", requireConfirmation, "cooldownOrUnavailableReason", cooldownOrUnavailableReason);
    }

    @Implementation
    protected static long advertisementFailed(String source, String position, boolean requireConfirmation)
    {
        return open("advertisementFailed", "source", source, "position", position, "requireConfirmation", requireConfirmation);
    }

    @Implementation
    protected static long advertisementReward(String source, String position)
    {
        return open("advertisementReward", "source", source, "position", position);
    }

    @Implementation
    protected static long advertisementStart(String source, String position)
    {
        return open("advertisementStart", "source", source, "position", position);
    }

    @Implementation
    protected static long advertisementComplete(String source, String position)
    {
        return open("advertisementComplete", "source", source, "position", position);
    }

    @Implementation
    protected static long progression(String category, String name, int course, int index, int foundation, int variant)
    {
        return open("progression", "category", category, "name", name, "course", course, "index", index, "foundation", foundation, "variant", variant);
    }

    @Implementation
    protected static long purchase(String currency, int amount)
    {
        return open("purchase", "currency", currency, "amount", amount);
    }

    @Implementation
    protected static long purchaseIap(String sku, int iapCmd)
    {
        return open("purchaseIap", "sku", sku, "iapCmd", iapCmd);
    }

    @Implementation
    protected static long campaignProgression(String steps, int engagementBucket, int engagementId)
    {
        return open("campaignProgression", "steps", steps, "engagementBucket", engagementBucket, "engagementId", engagementId);
    }

    @Implementation
    protected static long collectEarnings(String currency, int amount)
    {
        return open("collectEarnings", "currency", currency, "amount", amount);
    }

    @Implementation
    protected static synchronized boolean onData(int callbackId, byte[] data, int length)
    {
        sReplies.computeIfAbsent(callbackId, k -> new ByteArrayOutputStream()).write(data, 0, length);
        return true;
    }

    /** The posted events are dropped on a 2xx and go back to the queue's head otherwise. */
    @Implementation
    protected static synchronized void onComplete(int callbackId, boolean error, int httpResult)
    {
        sLastError = error;
        sLastHttpResult = httpResult;
        if (callbackId != sPostCallback)
        {
            return;
        }
        sErrorOccurred = error || httpResult == 0;
        sWarningOccurred = !sErrorOccurred && (httpResult < 200 || httpResult >= 300);
        if (sErrorOccurred || sWarningOccurred)
        {
            sQueue.addAll(0, sPosted);
        }
        sPosted.clear();
    }

    /** For tests: the reply that onData collected for a request, and the last completion. */
    public static synchronized byte[] reply(int callbackId)
    {
        ByteArrayOutputStream reply = sReplies.get(callbackId);
        return reply != null ? reply.toByteArray() : new byte[0];
    }

    public static synchronized boolean lastError()
    {
        return sLastError;
    }

    public static synchronized int lastHttpResult()
    {
        return sLastHttpResult;
    }
}

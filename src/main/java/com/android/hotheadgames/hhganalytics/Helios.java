/*
 * Static front end for the native analytics library. onCreate hands over the activity and then the
 * settings from InitParams, and the lifecycle methods forward pause, resume and shutdown. Each
 * event factory wraps the handle that HeliosNative returns in an Event; callers chain parameters
 * onto it and call record, or leave it for the finalizer. makeVersion packs a three-part version
 * into the single int that the settings carry.
 */
package com.android.hotheadgames.hhganalytics;

import android.app.Activity;

public class Helios
{
    /**
     * Settings with defaults; appId and apiKey stay null unless the caller sets them, and every
     * field is passed on to the native init in onCreate.
     */
    public static class InitParams
    {
        public String   appId = null;
        public String   apiKey = null;
        public String   hostName = "https://analytics-api.example";
        /**
         * The default 0.1.0 packs to 256 through makeVersion, and the schema default 1.0.0 packs
         * to 65536.
         */
        public int      gameVersion = makeVersion(0, 1, 0);
        public int      schemaVersion = makeVersion(1, 0, 0);
        public double   postPeriod = 10.0;
        public double   heartBeatPeriod = 30.0;
        public int      postBatchSize = 10;
        public boolean  verbose = true;
        public boolean  compress = true;
        public boolean  devStream = false;
    };
    
    public static void onCreate(InitParams params, Activity gameActivity)
    {
        // Hands the activity to the native side first and only then the settings; no other method
        // here calls init.
        HeliosNative.onCreate(gameActivity);
        HeliosNative.init(	params.appId,
                            params.apiKey,
                            params.hostName,
                            params.gameVersion,
                            params.schemaVersion,
                            params.postPeriod,
                            params.heartBeatPeriod,
                            params.postBatchSize,
                            params.verbose,
                            params.compress,
                            params.devStream);
    }
    
    public static void onPause()
    {
        HeliosNative.onPause();
    }
    
    public static void onResume()
    {
        HeliosNative.onResume();
    }
    
    public static void onDestroy()
    {
        // Maps the activity's destroy to the native term call.
        HeliosNative.term();
    }

    /**
     * Forwards straight to the native flush; Helios holds no state of its own to flush.
     */
    public static void flushCache()
    {
        HeliosNative.flushCache();
    }

    public static void setUserId(String value)
    {
        HeliosNative.setUserId(value);
    }

    public static void addUserId(String key, String value)
    {
        HeliosNative.addUserId(key, value);
    }

    //Creates a custom developer defined event.
    public static Event newEvent(String eventName, String customId, int gameSessionNumber)
    {
        // If the native side returns a zero handle, this gives an Event whose add and record calls
        // do nothing, and the same holds for every factory below.
        return (new Event(HeliosNative.newEvent(eventName, customId, gameSessionNumber)));
    }

    //Creates a game launch event.
    public static Event gameLaunch()
    {
        return (new Event(HeliosNative.gameLaunch()));
    }

    public static Event gameClose()
    {
        return (new Event(HeliosNative.gameClose()));
    }

    public static Event missionStart(String campaign, int mission)
    {
        return (new Event(HeliosNative.missionStart(campaign, mission)));
    }

    public static Event missionEnd(String campaign, int mission)
    {
        return (new Event(HeliosNative.missionEnd(campaign, mission)));
    }

    public static Event ftueStep(String eventName)
    {
        return (new Event(HeliosNative.ftueStep(eventName)));
    }

    public static Event tutorialComplete(String eventName)
    {
        return (new Event(HeliosNative.tutorialComplete(eventName)));
    }

    public static Event collectEarnings(String currency, int amount)
    {
        return (new Event(HeliosNative.collectEarnings(currency, amount)));
    }

    public static Event purchase(String currency, int amount)
    {
        return (new Event(HeliosNative.purchase(currency, amount)));
    }

    public static Event purchaseIap(String sku, int iapCmd)
    {
        return (new Event(HeliosNative.purchaseIap(sku, iapCmd)));
    }

    public static Event advertisementReward(String source, String position)
    {
        return (new Event(HeliosNative.advertisementReward(source, position)));
    }
    
    public static Event advertisementOpportunity(String source, String position, boolean requireConfirmation, String cooldownOrUnavailableReason)
    {
        return (new Event(HeliosNative.advertisementOpportunity(source, position, requireConfirmation, cooldownOrUnavailableReason)));
    }

    public static Event advertisementStart(String source, String position)
    {
        return (new Event(HeliosNative.advertisementStart(source, position)));
    }

    public static Event advertisementComplete(String source, String position)
    {
        return (new Event(HeliosNative.advertisementComplete(source, position)));
    }

    public static Event advertisementFailed(String source, String position, boolean requireConfirmation)
    {
        return (new Event(HeliosNative.advertisementFailed(source, position, requireConfirmation)));
    }

    public static Event userLevelUp(long rank, long xp, int percentToNextRank)
    {
        return (new Event(HeliosNative.userLevelUp(rank, xp, percentToNextRank)));
    }

    public static Event campaignProgression(String steps, int engagementBucket, int engagementId)
    {
        return (new Event(HeliosNative.campaignProgression(steps, engagementBucket, engagementId)));
    }

    public static Event uiView(String location, int breadcrumbId)
    {
        return (new Event(HeliosNative.uiView(location, breadcrumbId)));
    }

    public static Event uiClick(String location, String field, int breadcrumbId)
    {
        return (new Event(HeliosNative.uiClick(location, field, breadcrumbId)));
    }
    
    public static Event progression(String category, String name, int course, int index, int foundation, int variant)
    {
    	return (new Event(HeliosNative.progression(category, name, course, index, foundation, variant)));
    }

    /**
     * Puts major in bits 16 and up, minor in bits 8 to 15 and patch in bits 0 to 7; for example,
     * 1.2.3 gives 65536 + 512 + 3 = 66051. Minor and patch are masked to 0 to 255, so 2.256.0
     * packs the same as 2.0.0, and a major of 32768 or more sets the sign bit, which makes the
     * result negative.
     */
    public static int makeVersion(int major, int minor, int patch)
    {
        return ((major & 0xFFFF) << 16) | ((minor & 0xFF) << 8) | ((patch & 0xFF) << 0);
    }
}

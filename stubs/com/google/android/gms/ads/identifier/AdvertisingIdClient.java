// Stand-in for Play services' advertising ID client, which no registry here serves. It answers one
// random id made once per process; ad tracking is not limited unless a test's own call limits it.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String sId = UUID.randomUUID().toString();
    private static volatile boolean sLimitAdTracking = false;

    public static final class Info
    {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking)
        {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return mLimitAdTracking;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
    {
        return new Info(sId, sLimitAdTracking);
    }

    /** For tests: limits ad tracking, as a user can in the device's settings. */
    public static void setLimitAdTrackingEnabled(boolean limit)
    {
        sLimitAdTracking = limit;
    }
}

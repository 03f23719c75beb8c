/*
 * Application subclass that only runs the default Application startup.
 */
package com.android.hotheadgames.bsdkplugin;

import android.app.Application;

public class BSDKPluginApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}

/*
 * Unity player activity that fills PosixPlatformNative's device facts from itself right after
 * Unity's own onCreate.
 */
package com.android.hotheadgames.bsdkplugin;

import android.os.Bundle;

import com.android.hotheadgames.ballisticsdk.PosixPlatformNative;
import com.unity3d.player.UnityPlayerActivity;

public class BSDKPluginActivity extends UnityPlayerActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PosixPlatformNative.init(this);
    }
}

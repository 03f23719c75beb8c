// Stand-in for the Unity engine's activity: an Activity and no more. Unity is not rebuilt here; the
// game supplies the real class.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}

// Stand-in for Unity, the host program that loads this plug-in: only the member the SDK reads.
// A game sets currentActivity to the activity it runs in; the real class ships with Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}

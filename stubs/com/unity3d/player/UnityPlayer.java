/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the engine that hosts this plug-in in the
 * game. Unity is not served by any registry and can't run here: this keeps the activity that the
 * game sets and logs each message that the real player would deliver to the C# side. The game ships
 * the real class; this one is left out of the library jar.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs; Unity calls the method on that game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}

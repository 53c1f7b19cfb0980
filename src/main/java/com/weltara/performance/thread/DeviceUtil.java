/*
 * Reads the total PSS of the current process in kilobytes through ActivityManager, using the Unity
 * activity as context.
 */
package com.weltara.performance.thread;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

public class DeviceUtil {

    final static String TAG = "PerformanceUtils";


    public static int GetPssKb(){
        ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Reuses the shared one-element array from GlobalVars, overwriting slot 0 with this pid on
        // each call.
        int[] pids = GlobalVars.arrInt1;
        pids[0] = Process.myPid();
        Debug.MemoryInfo[] memInfoArray = manager.getProcessMemoryInfo(pids);
        return memInfoArray[0].getTotalPss();
    }
}

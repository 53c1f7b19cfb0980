package com.weltara.performance.thread;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

public class DeviceUtil {

    final static String TAG = "PerformanceUtils";


    /**
     * Returns the total PSS of this process in kilobytes. It reuses the shared one-element pid
     * array instead of allocating one per call.
     */
    public static int GetPssKb(){
        ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getSystemService("activity");
        int[] pids = GlobalVars.arrInt1;
        pids[0] = Process.myPid();
        Debug.MemoryInfo[] memInfoArray = manager.getProcessMemoryInfo(pids);
        int totalPss = memInfoArray[0].getTotalPss();
        return totalPss;
    }
}

/*
 * Estimates this process's CPU usage as a fraction of total capacity between successive calls. The
 * previous wall-clock and process CPU timestamps are kept in static fields.
 */
package com.weltara.performance.thread;

import android.os.Process;
import android.os.SystemClock;

public class CpuUsage {
    final static String TAG = "CpuUsage";

    private static int cpuCores = 0;
    private static long lastProcessTime = 0;
    private static long lastSystemTime = 0;

    public static float GetCpuUsageRate() {
        long sysTime = SystemClock.elapsedRealtime();
        long pTime = Process.getElapsedCpuTime();
        float rate = 0.0f;
        // The first call only records the core count and timestamps and returns 0. Later calls
        // divide CPU milliseconds by elapsed milliseconds and by cores, e.g. 400 ms of CPU over
        // 1000 ms on 4 cores gives 0.1.
        if (cpuCores > 0) {
            long elapsedSystemTime = sysTime - lastSystemTime;
            if (elapsedSystemTime > 0) {
                long elapsedProcessTime = pTime - lastProcessTime;
                rate = 1.0f * elapsedProcessTime / elapsedSystemTime / cpuCores;
            }
        } else {
            cpuCores = Runtime.getRuntime().availableProcessors();
        }
        lastSystemTime = sysTime;
        lastProcessTime = pTime;
        return rate;
    }


}

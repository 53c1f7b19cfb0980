/*
 * Catches app stalls through an ANRWatchDog and keeps evidence of them. getInstance gives the one
 * handler, setDebug and setCallback configure it, and install starts the watchdog once. When the
 * watchdog reports, its listener appends the stack traces and up to 64 KB of logcat to cache files
 * through MufCrashlyticsUtil. It then calls the callback, which can read those files. setDebug
 * must come before install, because the flag is copied to the watchdog there.
 */
package com.weltara.sdk.crashlytics.muf;

import android.content.Context;
import android.util.Log;

import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.dealWithLargeData;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.getLogcat;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.saveToCacheFile;

/**
 * Process-wide singleton. install() starts an ANRWatchDog; each stall it reports leaves the stack
 * traces in "MUF-ANR.temp" and the logcat in "MUF-ANR-LOGCAT.temp", then notifies the callback.
 */
public final class ANRHandler {
    public interface HandleCallback {
        void onNotify();
    }

    private static final String TAG = "ANRHandler";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ANRHandler mInstance = null;

    private boolean mDebug = false;
    private HandleCallback mHandleCallback = null;
    private ANRWatchDog mWatchDog = null;
    private Context mContext = null;

    private ANRHandler() {}

    public static ANRHandler getInstance() {
        if (mInstance == null) {
            synchronized (ANRHandler.class) {
                if (mInstance == null) {
                    mInstance = new ANRHandler();
                }
            }
        }

        return mInstance;
    }

    public void setDebug(final boolean enabled) {
        mDebug = enabled;
    }

    public void setCallback(final HandleCallback callback) {
        mHandleCallback = callback;
    }

    /**
     * A second install is ignored, and the watchdog of the first call keeps running.
     */
    public synchronized void install(final Context context) {
        if (mWatchDog != null) {
            if (mDebug) Log.w(TAG, "install, is installed");
            return;
        }

        mContext = context;
        // mDebug is copied into the watchdog here, so a later setDebug changes only this handler's
        // own logging.
        mWatchDog = new ANRWatchDog().setDebug(mDebug).setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(final String stackTraces) {
                if (mDebug) Log.w(TAG, "onAppNotResponding:\n" + stackTraces);

                // The files are written before the callback runs, so the callback can read them.
                saveToCacheFile(mContext, stackTraces, "MUF-ANR.temp");
                // getLogcat(false, null) dumps the whole device log, not just this process, and
                // keeps the last 65536 characters.
                saveToCacheFile(mContext, dealWithLargeData(getLogcat(false, null), 64 * 1024), "MUF-ANR-LOGCAT.temp");
                // The callback is read when the report arrives, so one set after install still
                // gets notified.
                if (mHandleCallback != null) {
                    mHandleCallback.onNotify();
                }
            }
        });
        mWatchDog.start();
    }
}

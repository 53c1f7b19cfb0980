/*
 * Loads the native library once per process and hands the debug flag and the crash log directory
 * to its native setDebug and install calls.
 */
package com.weltara.sdk.crashlytics.muf;

import android.util.Log;

public class ExceptionHandlerNative {
    private static final String TAG = "ExceptionHandlerNative";
    private static boolean installFinish = false;
    private static boolean debug = false;

    public static void installNative(final String dir) {
        if (installFinish) {
            return;
        }
        try {
            System.loadLibrary("MufExceptionHandler");
        } catch (Exception e) {
            if(debug) Log.d(TAG,"installNative, Exception, " + e.toString());
        }
        setDebug(debug);
        install(dir);
        // Set only after both native calls return, so a throw leaves later calls free to retry.
        installFinish = true;
    }

    public static native void setDebug(boolean debug);

    public static native void install(final String dir);
}

/*
 * Writes error messages to the Android log under the tag "MufLog".
 */
package com.weltara.sdk;

import android.util.Log;

public class MufLog {
    private static final String TAG = "MufLog";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}

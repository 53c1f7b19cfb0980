/*
 * Collects device parameters on a background worker and serves them either as single values or as
 * one key=value query string. Init starts a one-thread executor running RunnableThread, which
 * fills its own map through the add helpers and hands it over with SetParams. Until then the
 * shared map is null, and readers get an empty string. A ReentrantLock guards each insertion, the
 * map handover and the reads. Init must run before GetParams or LazyGetAll return data.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ss.android.ugc.bytex.pthread.base.PThreadExecutorsUtils;
import com.ss.android.ugc.bytex.thread_rename.base.DefaultThreadFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceInformation {

    private static boolean mIsInited = false;
    private static ReentrantLock mThreadLock = new ReentrantLock();
    private static RunnableThread mRunnableThread = null;
    private static Map<String, String> mDeviceParameters;

    /**
     * Replaced on every Init call, even after the worker has already started once.
     */
    public static Activity mStaticContext = null;

    public static void SetParams(Map<String, String> params) {
        mThreadLock.lock();
        mDeviceParameters = params;
        mThreadLock.unlock();
    }

    /**
     * Stores null or empty values as empty strings, so the key is always present. Any exception
     * from the map's put is swallowed, and the lock is still released.
     */
    public static void addString(Map<String, String> parameters, String key, String value) {

        mThreadLock.lock();
        try {
            if (value == null || value.isEmpty()) {
                parameters.put(key, "");
            } else {
                parameters.put(key, value);
            }
        } catch (Exception ex) {
        }
        mThreadLock.unlock();
    }

    /**
     * A null value is stored as "", true as "1" and false as "0".
     */
    public static void addBoolean(Map<String, String> parameters, String key, Boolean value) {
        if (value == null) {
            DeviceInformation.addString(parameters, key, "");
        } else {
            DeviceInformation.addLong(parameters, key, value ? 1L : 0L);
        }
    }

    /**
     * Negative values are treated as unknown and stored empty, e.g. -1 gives "" and 42 gives "42".
     */
    public static void addLong(Map<String, String> parameters, String key, long value) {
        if (value < 0) {
            DeviceInformation.addString(parameters, key, "");
        } else {
            DeviceInformation.addString(parameters, key, Long.toString(value));
        }
    }

    /**
     * Later calls only replace mStaticContext; the worker is started once.
     */
    public static void Init(Context context, Activity activity) {
        mStaticContext = activity;
        if (true == mIsInited) {
            return;
        }
        ExecutorService executor = PThreadExecutorsUtils.newFixedThreadPool(1, new DefaultThreadFactory("DeviceInformation"));
        mRunnableThread = new RunnableThread(context);
        executor.execute(mRunnableThread);
        // The worker ends once its one task has run.
        executor.shutdown();
        mIsInited = true;
    }

    public static String GetParams(String key) {
        if (!mIsInited) {
            MufLog.error("Must init first");
            return "";
        }
        // A null map means the worker has not yet called SetParams.
        if (mDeviceParameters == null) {
            MufLog.error("Please wait util thread finish");
            return "";
        }
        if (key == null || key.isEmpty()) {
            MufLog.error("param must not be nil or empty");
            return "";
        }
        String value = "";
        // An unknown key is logged, and the empty default is returned.
        mThreadLock.lock();
        if (mDeviceParameters.containsKey(key)) {
            value = mDeviceParameters.get(key);
        } else {
            MufLog.error("Don't have key " + key);
        }
        mThreadLock.unlock();
        return value;
    }

    public static boolean IsFinished() {
        boolean isFinished;
        mThreadLock.lock();
        isFinished = mDeviceParameters != null;
        mThreadLock.unlock();
        return isFinished;
    }

    /**
     * Joins every entry as key=value pairs separated by '&', in the map's iteration order, e.g.
     * a=1 and b=2 give "a=1&b=2". Keys and values are not URL-encoded.
     */
    public static String LazyGetAll() {
        if (!mIsInited) {
            Log.e("Native", "Must init first");
            return "";
        }
        if (mDeviceParameters == null) {
            Log.e("Native", "Please wait util thread finish");
            return "";
        }
        String urlData = "";
        mThreadLock.lock();
        Iterator<Map.Entry<String, String>> it_param = mDeviceParameters.entrySet().iterator();
        while (it_param.hasNext()) {
            Map.Entry<String, String> item = it_param.next();
            String param_url = String.format("%s=%s", item.getKey(), item.getValue());
            if (!urlData.isEmpty()) {
                urlData += '&';
            }
            urlData += param_url;
        }
        mThreadLock.unlock();
        return urlData;
    }
}

/*
 * Reports crashes and ANRs by handing event maps to a report manager that is found by reflection.
 * init stores the Context and starts four background uploads of records left in cache files.
 * Unless the Enabled parameter is "0", it then installs the exception, native and ANR handlers,
 * whose onNotify callbacks rerun the matching uploads. Each upload reads one cache file off the
 * main thread and posts the send to the main looper, where MUFSend calls DataReportManager.send;
 * SendUncaughtException instead sends a live crash directly on the caller's thread. Failures are
 * caught and, in debug mode only, logged.
 */
package com.weltara.sdk.crashlytics.muf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Process-wide singleton that declares no state of its own besides TAG; the context, debug flag
 * and mNotifyListener it uses come from CrashlyticsBase.
 */
public class ShareCrashlyticsMuf extends CrashlyticsBase {

    private final String TAG = "ShareCrashlyticsMuf";

    /**
     * volatile is what makes the double-checked lock in getInstance publish a fully constructed
     * object to threads that skip the synchronized block.
     */
    private static volatile ShareCrashlyticsMuf mInstance = null;

    private ShareCrashlyticsMuf() {}

    public static ShareCrashlyticsMuf getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (mInstance == null) {
            synchronized (ShareCrashlyticsMuf.class) {
                if (mInstance == null) {
                    mInstance = new ShareCrashlyticsMuf();
                }
            }
        }
        return mInstance;
    }

    /**
     * The handlers only get the debug value copied into them when init runs, so a setDebug call
     * made after init changes this class's logging but not theirs.
     */
    @Override
    public void setDebug(boolean debug) {
        super.setDebug(debug);
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {
        // A null map returns before setContext, so no context is stored and none of the cached
        // files are uploaded.
        if (parameters == null) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        // Must come before the uploads below, because their threads read getContext() when they
        // run.
        setContext(context);

        // These four uploads run before the Enabled check, so records saved in an earlier run are
        // still sent when reporting is disabled. Each starts its own thread, so they finish in no
        // fixed order.
        sendLocalSavedExceptions("init");
        sendLocalSavedExceptionsLogcat("init");
        sendLocalSavedANRs("init");
        sendLocalSavedANRLogcat("init");

        try {
            // Only a value whose toString is exactly "0" disables the handlers: an Integer 0 or
            // the String "0" does, while "false" or "00" do not.
            if (parameters.containsKey("Enabled")) {
                if (parameters.get("Enabled").toString().equals("0")) {
                    return;
                }
            }

            ExceptionHandler.getInstance().setDebug(isDebug());
            // When the exception handler notifies, both exception cache files are read and sent
            // again, tagged with sourceType "onNotify" instead of "init".
            ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() {
                @Override
                public void onNotify() {
                    if (isDebug()) {
                        Log.w(TAG, "init, ExceptionHandler, onNotify, try to upload...");
                    }
                    sendLocalSavedExceptions("onNotify");
                    sendLocalSavedExceptionsLogcat("onNotify");
                }
            });
            // Both installs use the same context. An exception from any install call lands in the
            // catch below and skips every later step, including the ANR handler setup.
            ExceptionHandler.getInstance().install(context);
            ExceptionHandler.getInstance().installNative(context);

            ANRHandler.getInstance().setDebug(isDebug());
            // Mirrors the exception callback for the two ANR cache files, again with sourceType
            // "onNotify".
            ANRHandler.getInstance().setCallback(new ANRHandler.HandleCallback() {
                @Override
                public void onNotify() {
                    if (isDebug()) {
                        Log.w(TAG, "init, ANRHandler, onNotify, try to upload...");
                    }
                    sendLocalSavedANRs("onNotify");
                    sendLocalSavedANRLogcat("onNotify");
                }
            });
            ANRHandler.getInstance().install(context);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable" + e.toString());
            }
        }
    }

    @Override
    public void SendUncaughtException(Thread thread, Throwable throwable) {
        if (isDebug()) {
            Log.w(TAG, "SendUncaughtException, Throwable: " + throwable.toString());
        }
        try {
            HashMap<String, String> eventDescMap = new HashMap<>();
            eventDescMap.put("thread", (thread == null) ? "" : thread.toString());
            eventDescMap.put("tid", (thread == null) ? "" : String.valueOf(thread.getId()));
            eventDescMap.put("stackTrace", MufCrashlyticsUtil.getStackTrace(throwable));
            // rank lists the other keys in a fixed order as one comma-separated string, since a
            // HashMap keeps no order of its own.
            eventDescMap.put("rank", "thread,tid,stackTrace");
            MUFSend("CrashInfo", eventDescMap);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "SendUncaughtException, Throwable" + e.toString());
            }
        }
    }

    /**
     * Runs on a fresh thread: it lowers that thread's priority, waits 100 ms, reads the
     * uncaught-exception cache file and, if the file has content, posts a CrashInfo send plus a
     * listener callback to the main looper. An empty or missing file ends the thread with nothing
     * sent.
     */
    private void sendLocalSavedExceptions(final String sourceType) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptions, setThreadPriority Throwable: " + e.toString());
                        }
                    }

                    try {
                        // An interrupted sleep is only logged; the read still goes ahead, just
                        // earlier.
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptions, sleep Throwable: " + e.toString());
                        }
                    }

                    try {
                        String stringLocal = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-UncaughtException.temp", true);
                        if (stringLocal == null || stringLocal.isEmpty()) {
                            return;
                        }

                        if (isDebug()) {
                            Log.d(TAG, "sendLocalSavedExceptions, sourceType: " + sourceType);
                        }

                        // The map is final so the posted Runnable can capture it; the background
                        // thread does not touch it again after posting.
                        final HashMap<String, String> eventDescMap = new HashMap<>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", stringLocal);
                        eventDescMap.put("rank", "sourceType,fileInfo");

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, whatever kind of Context init was given.
                                MUFSend("CrashInfo", eventDescMap);
                                // The listener is read when the Runnable runs on the main thread,
                                // after MUFSend has already gone out, so a listener that throws
                                // cannot stop the report.
                                if (mNotifyListener != null) {
                                    try {
                                        mNotifyListener.onHandleException(CrashlyticsType.muf, eventDescMap);
                                    } catch (Throwable e) {
                                        if (isDebug()) {
                                            Log.e(TAG, "sendLocalSavedExceptions, run, NotifyListener Throwable" + e.toString());
                                        }
                                    }
                                }
                            }
                        });

                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "sendLocalSavedExceptions, run Throwable" + e.toString());
                        }
                    }
                }
            });
            // The outer catch only covers creating and starting the thread; anything thrown inside
            // run is handled by run's own try blocks.
            thread.start();
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "sendLocalSavedExceptions, Throwable" + e.toString());
            }
        }
    }

    /**
     * Same steps as sendLocalSavedExceptions, using the logcat cache file and the CrashInfoLogcat
     * event, but it never calls the notify listener.
     */
    private void sendLocalSavedExceptionsLogcat(final String sourceType) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptionsLogcat, setThreadPriority Throwable: " + e.toString());
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptionsLogcat, sleep Throwable: " + e.toString());
                        }
                    }

                    try {
                        String stringLocal = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-UncaughtExceptionLogcat.temp", true);
                        if (stringLocal == null || stringLocal.isEmpty()) {
                            return;
                        }

                        if (isDebug()) {
                            Log.d(TAG, "sendLocalSavedExceptionsLogcat, sourceType: " + sourceType);
                        }

                        final HashMap<String, String> eventDescMap = new HashMap<>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", stringLocal);
                        eventDescMap.put("rank", "sourceType,fileInfo");

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MUFSend("CrashInfoLogcat", eventDescMap);
                            }
                        });

                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "sendLocalSavedExceptionsLogcat, run Throwable" + e.toString());
                        }
                    }
                }
            });
            thread.start();
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "sendLocalSavedExceptions, Throwable" + e.toString());
            }
        }
    }

    /**
     * Same steps for the ANR cache file. It sends ANRInfo and calls onHandleANR, not
     * onHandleException, on the listener.
     */
    private void sendLocalSavedANRs(final String sourceType) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRs, setThreadPriority Throwable: " + e.toString());
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRs, sleep Throwable: " + e.toString());
                        }
                    }

                    try {
                        String stringLocal = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-ANR.temp", true);
                        if (stringLocal == null || stringLocal.isEmpty()) {
                            return;
                        }

                        if (isDebug()) {
                            Log.d(TAG, "sendLocalSavedANRs, sourceType: " + sourceType);
                        }

                        final HashMap<String, String> eventDescMap = new HashMap<>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", stringLocal);
                        eventDescMap.put("rank", "sourceType,fileInfo");

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MUFSend("ANRInfo", eventDescMap);
                                if (mNotifyListener != null) {
                                    try {
                                        mNotifyListener.onHandleANR(CrashlyticsType.muf, eventDescMap);
                                    } catch (Throwable e) {
                                        if (isDebug()) {
                                            Log.e(TAG, "sendLocalSavedANRs, run, NotifyListener Throwable" + e.toString());
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "sendLocalSavedANRs, run Throwable" + e.toString());
                        }
                    }
                }
            });
            thread.start();
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "sendLocalSavedANRs, Throwable" + e.toString());
            }
        }
    }

    /**
     * Same steps for the ANR logcat cache file. It sends ANRInfoLogcat and, like the other logcat
     * upload, never calls the listener.
     */
    private void sendLocalSavedANRLogcat(final String sourceType) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRLogcat, setThreadPriority Throwable: " + e.toString());
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRLogcat, sleep Throwable: " + e.toString());
                        }
                    }

                    try {
                        String stringLocal = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-ANR-LOGCAT.temp", true);
                        if (stringLocal == null || stringLocal.isEmpty()) {
                            return;
                        }

                        if (isDebug()) {
                            Log.d(TAG, "sendLocalSavedANRLogcat, sourceType: " + sourceType);
                        }

                        final HashMap<String, String> eventDescMap = new HashMap<>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", stringLocal);
                        eventDescMap.put("rank", "sourceType,fileInfo");

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MUFSend("ANRInfoLogcat", eventDescMap);
                            }
                        });
                    } catch (Throwable e) {
                        if (isDebug()) {
                            Log.e(TAG, "sendLocalSavedANRLogcat, run Throwable" + e.toString());
                        }
                    }
                }
            });
            thread.start();
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "sendLocalSavedANRLogcat, Throwable" + e.toString());
            }
        }
    }

    /**
     * Every send path ends here. A null or empty event name drops the event silently, even in
     * debug mode.
     */
    private void MUFSend(String eventName, HashMap<String, String> eventDescMap) {
        if (eventName == null || eventName.isEmpty()) {
            return;
        }

        if (isDebug()) {
            try {
                // The JSON dump runs only in debug mode, and a failure while building it is
                // ignored so it cannot block the send.
                Log.d(TAG, "MUFSend, eventName: " + eventName + ", eventDesc: " + JsonUtil.MapToJson(eventDescMap));
            } catch (Throwable e) {
            }
        }

        // DataReportManager is looked up by reflection so this module works without it
        Class reportManagerClass = null;
        Object reportManager = null;
        try {
            // If the class is absent, the catch below returns and the event is dropped; nothing is
            // queued for a later retry.
            reportManagerClass = Class.forName("com.weltara.sdk.datareport.DataReportManager");
            Method getInstance = reportManagerClass.getDeclaredMethod("getInstance");
            if (getInstance != null) {
                // The Class object is passed as the receiver, which works only when getInstance is
                // static, since a static call ignores its receiver; otherwise invoke throws and
                // the event is dropped.
                reportManager = getInstance.invoke(reportManagerClass);
            }
            if (reportManager == null) {
                // When getInstance returns null, a new object is built through the no-argument
                // constructor and used just for this one send.
                reportManager = reportManagerClass.newInstance();
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "MUFSend, Throwable" + e.toString());
            }
            return;
        }

        try {
            // The lookup needs a declared send(String, HashMap) method with exactly these
            // parameter types. Any failure here, including one thrown inside send, is swallowed
            // without a log even in debug mode.
            Method sendMethod = reportManagerClass.getDeclaredMethod("send", String.class, HashMap.class);
            sendMethod.invoke(reportManager, eventName, eventDescMap);
        } catch (Throwable e) {
        }
    }

    /**
     * Always returns an empty string.
     */
    @Override
    public String getSDKVersion() {
        return "";
    }
}

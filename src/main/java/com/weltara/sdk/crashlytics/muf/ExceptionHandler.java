/*
 * Catches uncaught exceptions, saves a crash report and logcat snapshot to cache files, and passes
 * each exception to the default handler that was set before. The first getInstance replaces the
 * process default handler; install also runs Looper.loop inside a try on the main thread, so
 * main-thread exceptions are caught and dispatching continues until uninstall. Both paths meet in
 * handleUncaughtException, which, when installed or reporting, starts a save thread that writes
 * the files, calls the previous handler, adds notes if the process is still alive 10 s and 40 s
 * later, then notifies the callback. getUncaughtException reads the report back.
 */
package com.weltara.sdk.crashlytics.muf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.DumpDeviceMemoryInfo;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.DumpRuntimeMemoryInfo;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.GetCacheDir;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.LogDebug;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.dealWithLargeData;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.getABI;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.getApplicationName;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.getGoogleApiAvailability;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.getLogcat;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.getSignature;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.getStackTrace;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.isAppInForeground;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.isGooglePlayServicesAvailable;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.readFromCacheFile;
import static com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil.saveToCacheFile;

/**
 * Singleton; the only instance comes from getInstance, and its fields are read by the installing
 * thread, the main thread and the save threads.
 */
@SuppressWarnings("SameParameterValue")
public final class ExceptionHandler {
    /**
     * Notified on the save thread after a handled crash, and only while still installed at that
     * point.
     */
    public interface HandleCallback {
        void onNotify();
    }

    /**
     * Public; saveExceptionLogcat writes the logcat snapshot under this name.
     */
    public static final String EXCEPTION_LOGCAT_FILE_NAME = "MUF-UncaughtExceptionLogcat.temp";
    private static final String TAG = "ExceptionHandler";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ExceptionHandler mInstance = null;

    private boolean mDebug = false;
    /**
     * The default handler in place when the singleton was built; every passed-on exception goes to
     * it, and it may be null.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler = null;
    private HandleCallback mHandleCallback = null;
    /**
     * Turned on by the first getUncaughtException and not turned off in this class; keeps crash
     * saving active after uninstall.
     */
    private boolean mIsReportEnabled = false;
    private boolean mIsInstalled = false;
    /**
     * mPid, mThread and mContext keep their defaults until install; log lines that call
     * mThread.toString() sit in try blocks because mThread is null before that.
     */
    private int mPid = 0;
    private Thread mThread = null;
    private Context mContext = null;

    /**
     * Swapping the default handler here means it happens on first getInstance, before install;
     * until install or getUncaughtException, crashes are only logged and passed to the previous
     * handler.
     */
    private ExceptionHandler() {
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread t, final Throwable e) {
                try {
                    Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", catch thread: " + t.toString());
                } catch (final Throwable throwable) {
                    // NOOP
                }

                // Exceptions on any thread without its own handler arrive here, including the main
                // thread when the guarded loop from install is not running.
                handleUncaughtException(t, e);
            }
        });
        // Read back only so both handlers can be logged.
        final Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Log.d(TAG, "ExceptionHandler, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId() + ", default uncaught exception handler: " + mDefaultUncaughtExceptionHandler + ", current uncaught exception handler: " + currentUncaughtExceptionHandler);
        } catch (final Throwable throwable) {
            // NOOP
        }
    }

    public static ExceptionHandler getInstance() {
        if (mInstance == null)	{
            // Second null check inside the lock, so two threads racing past the first check still
            // build one instance and the default handler is replaced once.
            synchronized (ExceptionHandler.class) {
                if (mInstance == null) {
                    mInstance = new ExceptionHandler();
                }
            }
        }

        return mInstance;
    }

    public void setDebug(final boolean enabled) {
        if (enabled) {
            Log.d(TAG, "setDebug: " + enabled + ", pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId());
        }

        mDebug = enabled;
    }

    public void setCallback(final HandleCallback callback) {
        mHandleCallback = callback;
    }

    /**
     * Records the caller's pid, thread and context, then starts the guarded main loop; calling it
     * again while installed only logs a warning.
     */
    public void install(final Context context) {
        if (mIsInstalled) {
            try {
                Log.w(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", is installed");
            } catch (final Throwable throwable) {
                // NOOP
            }

            return;
        }

        // Recorded from the calling thread, which need not be the main thread.
        mPid = android.os.Process.myPid();
        mThread = Thread.currentThread();
        mContext = context;

        // Run the main looper inside a try block so exceptions thrown on the main thread are caught here
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted rather than run here, so the guarded loop begins when the main looper dispatches
        // this message; mIsInstalled is already true by then.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each caught exception is handled and the loop re-entered, so the main thread
                // keeps dispatching messages instead of ending; only UninstallException leaves.
                while (true) {
                    try {
                        Looper.loop();
                    } catch (final Throwable e) {
                        try {
                            if (e instanceof UninstallException) {
                                if (mDebug) {
                                    Log.w(TAG, "Warning, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", get UninstallException");
                                }

                                // Leaving ends this runnable, and dispatching goes back to the
                                // loop that delivered it.
                                break;
                            }
                        } catch (final Throwable throwable) {
                            try {
                                Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", throwable instanceof UninstallException Throwable: " + throwable.toString());
                            } catch (final Throwable throwable1) {
                                // NOOP
                            }
                        }

                        try {
                            Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", catch main looper thread: " + Looper.getMainLooper().getThread().toString() + ", tid: " + Looper.getMainLooper().getThread().getId());
                        } catch (final Throwable throwable) {
                            // NOOP
                        }

                        // The catch has no thread argument, so the main looper's thread is passed
                        // in its place.
                        handleUncaughtException(Looper.getMainLooper().getThread(), e);
                    }
                }
            }
        });

        mIsInstalled = true;
        try {
            final Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Log.d(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext + ", default uncaught exception handler: " + mDefaultUncaughtExceptionHandler + ", current uncaught exception handler: " + currentUncaughtExceptionHandler);
        } catch (final Throwable throwable) {
            // NOOP
        }
    }

    /**
     * Loads ExceptionHandlerNative by name and calls its static installNative(String) with the
     * native crash log directory; Method.invoke wraps anything thrown inside, so every failure
     * ends in the catch and is logged only in debug mode.
     */
    public void installNative(final Context context) {
        try {
            final Class<?> clazz = Class.forName("com.weltara.sdk.crashlytics.muf.ExceptionHandlerNative");
            final Method method = clazz.getDeclaredMethod("installNative", String.class);

            final String cacheDir = GetCacheDir(context, "MUF-Native-Crash-Log");
            final File cacheDirFile = new File(cacheDir);
            if (!cacheDirFile.exists()) {
                // mkdir creates only the last path element and its result is not checked; the
                // native side receives the path either way.
                cacheDirFile.mkdir();
            }

            if (mDebug) Log.d(TAG, "installNative");

            method.invoke(null, cacheDir);

        } catch (final Throwable throwable) {
            if (mDebug) Log.e(TAG, "installNative, Throwable, " + throwable.toString());
        }
    }

    /**
     * Clears mIsInstalled at once, so later crashes skip the save thread unless reporting is
     * enabled, and the callback no longer fires.
     */
    public void uninstall() {
        if (!mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "uninstall, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId() + ", not installed");
            }

            return;
        }

        mIsInstalled = false;

        try {
            Log.d(TAG, "uninstall, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId() + ", context: " + mContext);
        } catch (final Throwable throwable) {
            // NOOP
        }

        // Breaks the main looper out of the loop started in install()
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Thrown on the main thread inside the loop from install, where the catch
                // recognises it and breaks out; it runs after messages already queued.
                throw new UninstallException("UninstallException");
            }
        });
    }

    /**
     * Enables reporting as a side effect, then returns the saved report, or an empty string when
     * readFromCacheFile gives null; zipped is passed straight through.
     */
    public String getUncaughtException(boolean zipped) {
        mIsReportEnabled = true;

        final String uncaughtException = readFromCacheFile(mContext, "MUF-UncaughtException.temp", zipped);
        final String exceptionString = uncaughtException != null ? uncaughtException : "";

        if (MufCrashlyticsUtil.isDebug()) {
            LogDebug(TAG, "getUncaughtException, is report enabled: " + mIsReportEnabled + ", is installed: " + mIsInstalled + "\n" + exceptionString);
        }

        return exceptionString;
    }

    private void handleUncaughtException(final Thread thread, final Throwable throwable) {
        // Installed or reporting: save on a new thread and return at once; otherwise pass the
        // exception straight on in the calling thread.
        if (mIsInstalled || mIsReportEnabled) {
            try {
                final Thread saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (final Throwable t) {
                            if (mDebug) Log.w(TAG, "handleUncaughtException, setThreadPriority Throwable: " + t.toString());
                        }

                        // Logcat and report are written before the exception is passed to the
                        // previous handler, so both files exist whatever that handler does.
                        saveExceptionLogcat();
                        saveException(thread, throwable);
                        defaultHandleUncaughtException(thread, throwable);

                        // If the process is still alive, prepend a note to the saved exception
                        try {
                            // Reached only if the process outlives the previous handler. After 10
                            // s the report is read back, a header with the foreground flag is put
                            // in front, and the file is replaced; after a further 30 s, 40 s in
                            // all, another header goes on top, so the file then starts with the 30
                            // s header, then the 10 s one, then the report.
                            Thread.sleep(10000);
                            Log.d(TAG, "handleUncaughtException, Thread is still running after Thread.sleep: " + 10000 / 1000.0 + "/30.0 seconds");

                            final String appLogs = readFromCacheFile(mContext, "MUF-UncaughtException.temp", false);
                            // An empty or missing report skips both notes and the second sleep, so
                            // the callback fires about 10 s after the crash instead of about 40 s.
                            if (appLogs != null && !appLogs.isEmpty()) {
                                StringBuilder stringBuilder = new StringBuilder();

                                try {
                                    stringBuilder.append("handleUncaughtException, Thread is still running after Thread.sleep: " + 10000 / 1000.0 + "/30.0 seconds");
                                    stringBuilder.append("\n");
                                    stringBuilder.append("Current App in foreground: ");
                                    stringBuilder.append((isAppInForeground(mContext, mContext.getPackageName())) ? "1" : "0");
                                } catch (Throwable throwable) {
                                    // NOOP
                                }

                                stringBuilder.append("\n").append(appLogs);
                                // The old file is deleted first, and the combined text, which
                                // already holds the old report, is saved in its place.
                                File appLogsCacheFile = new File(GetCacheDir(mContext, "MUF-Logcats"), "MUF-UncaughtException.temp");
                                MufCrashlyticsUtil.DeleteFile(appLogsCacheFile);
                                saveToCacheFile(mContext, stringBuilder.toString(), "MUF-UncaughtException.temp");

                                try {
                                    Thread.sleep(30000);
                                    Log.d(TAG, "handleUncaughtException, Thread is still running after Thread.sleep: " + 30000 / 1000.0 + "/30.0 seconds");

                                    final String appLogs30 = readFromCacheFile(mContext, "MUF-UncaughtException.temp", false);
                                    if (appLogs30 != null && !appLogs30.isEmpty()) {
                                        stringBuilder = new StringBuilder();

                                        try {
                                            stringBuilder.append("handleUncaughtException, Thread is still running after Thread.sleep: " + 30000 / 1000.0 + "/30.0 seconds");
                                            stringBuilder.append("\n");
                                            stringBuilder.append("Current App in foreground: ");
                                            stringBuilder.append((isAppInForeground(mContext, mContext.getPackageName())) ? "1" : "0");
                                        } catch (Throwable throwable) {
                                            // NOOP
                                        }

                                        stringBuilder.append("\n").append(appLogs30);
                                        appLogsCacheFile = new File(GetCacheDir(mContext, "MUF-Logcats"), "MUF-UncaughtException.temp");
                                        MufCrashlyticsUtil.DeleteFile(appLogsCacheFile);
                                        saveToCacheFile(mContext, stringBuilder.toString(), "MUF-UncaughtException.temp");
                                    }
                                } catch (final Throwable t2) {
                                    if (mDebug) Log.e(TAG, "handleUncaughtException, Thread.sleep Throwable 2: " + t2.toString());
                                }
                            }
                        } catch (final Throwable t1) {
                            try {
                                if (mDebug) Log.e(TAG, "handleUncaughtException, Thread.sleep Throwable 1: " + t1.toString());
                            } catch (final Throwable t3) {
                                if (mDebug) Log.e(TAG, "handleUncaughtException, saveException Throwable: " + t3.toString());
                            }
                        }

                        // Checked after the sleeps, so an uninstall during them suppresses
                        // onNotify; the callback runs on this save thread.
                        if (mIsInstalled) {
                            if (mHandleCallback != null) {
                                mHandleCallback.onNotify();
                            }
                        }
                    }
                }, "ExceptionHandler-saveException");

                // Not joined: the main loop re-enters, or a thread that reached the constructor's
                // handler returns from it, while this thread works.
                saveThread.start();
            } catch (final Throwable t) {
                if (mDebug) Log.e(TAG, "handleUncaughtException, saveThread Throwable: " + t.toString());
            }
        } else {
            defaultHandleUncaughtException(thread, throwable);
        }
    }

    /**
     * Logs the stack trace and calls the saved previous handler if there is one; errors it throws
     * are only logged in debug mode.
     */
    private void defaultHandleUncaughtException(final Thread thread, final Throwable throwable) {
        try {
            Log.d(TAG, "defaultHandleUncaughtException, is report enabled: " + mIsReportEnabled + ", is installed: " + mIsInstalled + ", pid: " + android.os.Process.myPid() + ", thread: " + thread.toString() + ", tid: " + thread.getId() + ", stackTrace: " + getStackTrace(throwable));
        } catch (final Throwable throwable1) {
            // NOOP
        }

        try {
            if (mDefaultUncaughtExceptionHandler != null) {
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        } catch (final Throwable t) {
            if (mDebug) Log.e(TAG, "handleUncaughtException, Throwable: " + t.toString());
        }
    }

    /**
     * Captures the current logcat through getLogcat and passes it through dealWithLargeData with a
     * 64 * 1024 = 65536 limit before saving.
     */
    private void saveExceptionLogcat() {
        final String currentLoggerInfo = getLogcat(false, null);
        final String dealCurrentLogcatInfo = dealWithLargeData(currentLoggerInfo, 64 * 1024);
        saveToCacheFile(mContext, dealCurrentLogcatInfo, EXCEPTION_LOGCAT_FILE_NAME);
    }

    /**
     * Builds a plain-text report of "Label: value" lines: device, OS, app and signature details,
     * date, foreground state, Play Services status, memory, which thread caught and which threw,
     * timings, and last the stack trace. Risky parts sit in their own try so one failure drops
     * only that line; a failure elsewhere skips saving entirely.
     */
    private void saveException(final Thread thread, final Throwable throwable) {
        try {
            final long startElapsedTime = System.currentTimeMillis();

            final long infoStartElapsedTime = System.currentTimeMillis();
            final StringBuilder stringBuilder = new StringBuilder();

            try {
                stringBuilder.append("Device model: ").append(Build.BRAND).append(", ").append(Build.MANUFACTURER).append(", ").append(Build.MODEL).append(", ").append(Build.ID);
            } catch (final Throwable t) {
                // NOOP
            }

            try {
                stringBuilder.append("\n").append("Device fingerprint: ").append(Build.FINGERPRINT);
            } catch (final Throwable t) {
                // NOOP
            }

            try {
                stringBuilder.append("\n").append("ABI: ").append(getABI());
            } catch (final Throwable t) {
                // NOOP
            }

            stringBuilder.append("\n").append("Android OS: ").append(Build.VERSION.RELEASE).append(", API: ").append(Build.VERSION.SDK_INT);

            final String applicationName = getApplicationName(mContext);
            if (applicationName != null && !applicationName.isEmpty()) {
                stringBuilder.append("\n").append("Application: ").append(applicationName);
            }

            try {
                final String packageName = mContext.getPackageName();
                stringBuilder.append("\n").append("Package name: ").append(packageName);

                final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
                // Formatted as versionName(versionCode), e.g. 1.2(12).
                final String version = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                stringBuilder.append("\n").append("Apk version: ").append(version);
            } catch (final Throwable t) {
                // NOOP
            }

            final String signature = getSignature(mContext, "SHA-1");
            if (signature != null && !signature.isEmpty()) {
                stringBuilder.append("\n").append("Signature: ").append(signature);
            }

            try {
                // S is milliseconds without padding and z the zone name; the default locale and
                // time zone apply.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
                final Date date = new Date();
                stringBuilder.append("\n").append("Date: ").append(format.format(date));
            } catch (final Throwable t) {
                // NOOP
            }

            try {
                stringBuilder.append("\n").append("App in foreground: ").append((isAppInForeground(mContext, mContext.getPackageName())) ? "1" : "0");
            } catch (final Throwable t) {
                // NOOP
            }

            final int googlePlayServicesAvailable = isGooglePlayServicesAvailable(mContext);
            // The raw status code, followed by its name from getGoogleApiAvailability in
            // parentheses.
            stringBuilder.append("\n").append("Google Play Services availability: ").append(googlePlayServicesAvailable).append("(").append(getGoogleApiAvailability(googlePlayServicesAvailable)).append(")");

            final long infoElapsedTime = System.currentTimeMillis() - infoStartElapsedTime;
            stringBuilder.append("\n").append("basic info elapsedTime: ").append(infoElapsedTime).append(" ms");

            try {
                final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                DumpDeviceMemoryInfo(activityManager, stringBuilder);
                DumpRuntimeMemoryInfo(activityManager, stringBuilder);
            } catch (final Throwable t) {
                // NOOP
            }

            // This timing also covers the caught-by and handler lines, not just getStackTrace.
            final long stackTraceStartElapsedTime = System.currentTimeMillis();
            stringBuilder.append("\n").append("caught by pid: ").append(mPid);
            if (mThread != null) {
                stringBuilder.append(", thread: ").append(mThread.toString()).append(", tid: ").append(mThread.getId());
            }

            if (mContext != null) {
                stringBuilder.append(", context: ").append(mContext.toString());
            }

            if (mDefaultUncaughtExceptionHandler != null) {
                stringBuilder.append("\n").append("thread default uncaught exception handler: ").append(mDefaultUncaughtExceptionHandler.toString());
            }

            // Compared with the saved previous handler, this shows whether the constructor's
            // handler is still the process default.
            final Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (currentUncaughtExceptionHandler != null) {
                stringBuilder.append("\n").append("thread current uncaught exception handler: ").append(currentUncaughtExceptionHandler.toString());
            }

            stringBuilder.append("\n").append("exception at thread: ").append(thread.toString()).append(", tid: ").append(thread.getId());

            final String stackTrace = getStackTrace(throwable);
            final long stackTraceElapsedTime = System.currentTimeMillis() - stackTraceStartElapsedTime;
            stringBuilder.append("\n").append("stack trace info elapsedTime: ").append(stackTraceElapsedTime).append(" ms");

            final long elapsedTime = System.currentTimeMillis() - startElapsedTime;
            stringBuilder.append("\n").append("total elapsedTime: ").append(elapsedTime).append(" ms");
            // The stack trace goes last, after the timing lines, so every header stays at the top.
            stringBuilder.append("\n").append("stackTrace: ").append(stackTrace);

            final String currentUncaughtException = stringBuilder.toString();

            if (mDebug) {
                Log.w(TAG, "saveException: \n" + currentUncaughtException);
            }

            // Same file name that getUncaughtException and the delayed notes read.
            saveToCacheFile(mContext, currentUncaughtException, "MUF-UncaughtException.temp");
        } catch (final Throwable t) {
            // NOOP
        }
    }
}

/*
 * Watches the main thread for stalls from a separate thread. Each cycle adds the timeout to an
 * atomic counter and, if the counter was zero, posts a ticker to the main looper that zeroes it
 * and clears the reported flag. After sleeping one interval, a non-zero counter means the main
 * thread has not run the ticker yet, so the watchdog collects stack traces of the main thread or
 * of all threads and hands them to the listener, once per stall. Interrupting the thread ends the
 * loop.
 */
package com.weltara.sdk.crashlytics.muf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ANRWatchDog extends Thread {
    /**
     * Milliseconds; used both as the sleep length and as the amount added to mTick each cycle.
     */
    private static final int DEFAULT_ANR_TIMEOUT = 5000;
    public interface ANRListener {
        void onAppNotResponding(String stackTraces);
    }

    private static final String TAG = "ANRWatchDog";

    private ANRListener mAnrListener = null;
    private boolean mTraceMainThreadOnly = true;
    private boolean mDebug = false;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero means the last posted ticker has run; any other value is how long, in steps of the
     * timeout, it has been pending. Both threads write it, so it is atomic.
     */
    private final AtomicLong mTick = new AtomicLong(0);
    /**
     * Blocks repeat reports for one stall; volatile because the main thread clears it while the
     * watchdog thread reads it.
     */
    private volatile boolean mReported = false;
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            mTick.set(0);
            mReported = false;
        }
    };
    private final int mTimeoutInterval;

    public ANRWatchDog(final int timeoutInterval) {
        mTimeoutInterval = timeoutInterval;
    }

    public ANRWatchDog() {
        this(DEFAULT_ANR_TIMEOUT);
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        mAnrListener = listener;
        return this;
    }

    public ANRWatchDog setDebug(final boolean debug) {
        if (debug) {
            Log.d(TAG, "SetDebug: " + debug);
        }
        mDebug = debug;
        return this;
    }

    public ANRWatchDog setTraceMainThreadOnly(final boolean mainThreadOnly) {
        mTraceMainThreadOnly = mainThreadOnly;
        return this;
    }

    @Override
    public void run() {
        boolean first;
        setName("|Muf-ANR-WatchDog|");

        while (!isInterrupted()) {
            // A new ticker is posted only after the last one has run. During a stall mTick keeps
            // growing, e.g. 5000, then 10000 after two missed intervals. Reading and adding in one
            // step keeps a ticker that runs in between from being overwritten.
            first = (mTick.getAndAdd(mTimeoutInterval) == 0);

            if (first) {
                mUiHandler.post(mTicker);
            }

            try {
                // An interrupt during the sleep clears the interrupted flag, so the catch returns
                // instead of relying on the loop condition.
                Thread.sleep(mTimeoutInterval);
            } catch (final InterruptedException e) {
                if (mDebug) Log.d(TAG, "InterruptedException :" + e.toString());
                return;
            }

            // The main thread did not run the ticker within the interval
            if (mTick.get() != 0 && !mReported) {
                String stackTraces;
                if (mAnrListener != null) {
                    if (mTraceMainThreadOnly) {
                        stackTraces = getCurrentMainStackTraces();
                    } else {
                        stackTraces = getCurrentAllStackTraces();
                    }

                    // Called on the watchdog thread, not the main thread.
                    mAnrListener.onAppNotResponding(stackTraces);
                }

                // Set even with no listener. With a 5000 ms timeout and a 12 s stall, the check
                // after 5 s reports, the one after 10 s is skipped, and only the ticker running on
                // the main thread resets it.
                mReported = true;
            }
        }
    }

    /**
     * Each frame goes on its own tab-indented line; if reading the trace fails, whatever was built
     * so far, possibly empty, is returned.
     */
    private String getCurrentMainStackTraces() {
        final StringBuilder builder = new StringBuilder();

        try {
            final StackTraceElement[] stackTraceElementArray = Looper.getMainLooper().getThread().getStackTrace();
            for (final StackTraceElement stackTraceElement : stackTraceElementArray) {
                builder.append('\t').append(stackTraceElement).append('\n');
            }
        } catch (final Throwable e) {
            if (mDebug) Log.d(TAG, " getCurrentMainStackTraces, Exception:" + e.toString());
        }

        return builder.toString();
    }

    /**
     * Writes a name:id header per thread, followed by its frames, in the map's iteration order.
     */
    private String getCurrentAllStackTraces() {
        final StringBuilder builder = new StringBuilder();

        try {
            final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            for (final Thread thread : allStackTraces.keySet()) {
                final StackTraceElement[] stackTraceElementArray = allStackTraces.get(thread);
                builder.append(thread.getName()).append(":").append(thread.getId()).append('\n');
                for (final StackTraceElement stackTraceElement : stackTraceElementArray) {
                    builder.append('\t').append(stackTraceElement).append('\n');
                }
            }
        } catch (final Throwable e) {
            if (mDebug) Log.d(TAG, " getCurrentAllStackTraces, Exception:" + e.toString());
        }

        return builder.toString();
    }
}

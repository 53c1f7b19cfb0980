/*
 * Holds what all crash reporters share: a context, the NotifyListener and the debug switch.
 * Subclasses supply init, SendUncaughtException and getSDKVersion.
 */
package com.weltara.sdk.crashlytics.base;

import android.content.Context;

import java.util.HashMap;

/**
 * Base of the crash reporters. The game hands in a NotifyListener to receive the reports that are
 * uploaded.
 */
public abstract class CrashlyticsBase {
    public interface NotifyListener {
        void onHandleException(CrashlyticsType type, HashMap<String, String> params);

        void onHandleANR(CrashlyticsType type, HashMap<String, String> params);
    }

    /**
     * Protected so subclasses call it directly; it stays null until setNotifyListener, so callers
     * check it first.
     */
    protected NotifyListener mNotifyListener = null;
    private Context mContext = null;

    /**
     * Sets the debug switch that MufCrashlyticsUtil.isDebug() and LogDebug read.
     */
    public void setDebug(boolean debug) {
        // The switch is a static field, so setting it on one reporter changes it for every
        // reporter and for MufCrashlyticsUtil's logging.
        MufCrashlyticsUtil.mDebug = debug;
    }

    public boolean isDebug() {
        return MufCrashlyticsUtil.isDebug();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setNotifyListener(NotifyListener listener) {
        mNotifyListener = listener;
    }

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract void SendUncaughtException(Thread thread, Throwable throwable);

    public abstract String getSDKVersion();
}

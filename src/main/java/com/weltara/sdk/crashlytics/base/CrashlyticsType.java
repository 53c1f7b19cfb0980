/*
 * Kinds of crash reporter passed to NotifyListener; muf is the only one.
 */
package com.weltara.sdk.crashlytics.base;

public enum CrashlyticsType {
    muf
}

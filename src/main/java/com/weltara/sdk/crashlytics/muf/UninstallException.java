/*
 * An unchecked exception that only carries a message, so it can be thrown from code that declares
 * no exceptions.
 */
package com.weltara.sdk.crashlytics.muf;

/**
 * Thrown on the main looper by ExceptionHandler.uninstall() to end the loop that install() runs.
 */
public class UninstallException extends RuntimeException {
    public UninstallException(final String message) {
        super(message);
    }
}

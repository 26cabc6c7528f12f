/*
 * Static wrappers over android.util.Log. Only the debug methods depend on the global logDebug
 * switch; warnings and errors are always written.
 */
package com.dralatec.traceback;

import android.util.Log;

/**
 * The library's logging over {@link Log}; debug output only when {@link #logDebug} is set.
 */
public final class LogUtils {
    /**
     * A plain static field, not volatile, shared by every caller.
     */
    public static boolean logDebug = false;

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    /**
     * Joins message and detail with no separator, so LogDebug(t, "id=", "7") logs id=7.
     */
    public static void LogDebug(String tag, String message, String detail) {
        LogDebug(tag, message + detail);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    /** An error that the host app's developer must see, whether or not debug logging is on. */
    public static void ExtLogError(String tag, String message) {
        Log.e(tag, message);
    }
}

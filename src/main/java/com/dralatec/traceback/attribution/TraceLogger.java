/*
 * Static helpers that write error and message logs through LogUtils and forward them to an
 * EventReporter held by a weak reference. logError picks the sendNow flag and calls logErrorAt,
 * which logs locally and then hands off to logInternal. logWithData and logWithStack go straight
 * to logInternal, while logMessage reports through reportMessage instead of reportError. Line
 * numbers come from the current thread's stack at fixed depths. Logging and reporting steps sit
 * inside catch (Throwable) blocks, so a failure there ends the call quietly instead of reaching
 * the caller.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class TraceLogger {
    /**
     * Weak, so the logger does not keep the reporter alive; once it is collected, get() returns
     * null and reports are skipped. Until setListener runs, this is null, the dereference throws,
     * and the surrounding catch drops the report.
     */
    private static WeakReference<EventReporter> listener;
    private static int counter = 0;
    private static int nextCounter = 1;
    /**
     * Mixed into every decoded char; the result is narrowed to char, so only this key's low 16
     * bits affect the output.
     */
    private static long xorKey = 695558498244837291L;

    public static void setListener(EventReporter reporter) {
        listener = new WeakReference<>(reporter);
        int downCounter = counter + 89;
        nextCounter = downCounter % 128;
    }

    /**
     * brief selects the short local log form; the rolling counter's parity decides whether
     * logErrorAt sends immediately.
     */
    public static void logError(String tag, String message, Throwable error, boolean brief) {
        int downCounter = counter + 25;
        nextCounter = downCounter % 128;
        try {
            if (downCounter % 2 != 0) {
                logErrorAt(tag, message, error, brief, false);
            } else {
                logErrorAt(tag, message, error, brief, true);
            }
        } catch (Throwable ignored) {
            return;
        }
        int downCounter2 = counter + 71;
        nextCounter = downCounter2 % 128;
    }

    public static void logErrorAt(String tag, String message, Throwable error, boolean brief, boolean sendNow) {
        int lineNumber;
        try {
            // Line number of the frame at index 4, a fixed number of calls above this one; a
            // shallower stack throws, and the method returns without logging.
            lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();
            // Brief mode logs only the message here; otherwise it logs a line marker and then the
            // message with its throwable.
            if (brief) {
                LogUtils.LogError(tag, message);
            } else {
                LogUtils.LogError(tag, new StringBuilder().append(decode('\u33f3', "", "", 1789651491, "").intern()).append(lineNumber).toString());
                LogUtils.LogError(tag, message, error);
            }
        } catch (Throwable ignored) {
            return;
        }
        // In brief mode the throwable was not logged above, so it is logged once here under a
        // separate label.
        if (brief && error != null) {
            int downCounter = nextCounter + 73;
            counter = downCounter % 128;
            try {
                LogUtils.LogError(tag, decode('\0', "", "", 0, "").intern(), error);
            } catch (Throwable ignored) {
                return;
            }
        }
        try {
            // logLocally is false because the local lines are already written; the location is a
            // label followed by the line number.
            logInternal(tag, message, new StringBuilder().append(decode('\0', "", "", 0, "").intern()).append(lineNumber).toString(), lineNumber, error, null, false, sendNow);
        } catch (Throwable ignored) {
            return;
        }
        int downCounter2 = counter + 115;
        nextCounter = downCounter2 % 128;
        if (downCounter2 % 2 == 0) {
            ((TraceLogger) null).baseHashCode();
        }
    }

    /**
     * Always logs locally and attaches data; the counter's parity picks both the frame depth and
     * sendNow, so an odd value reads frame 3 and sends immediately.
     */
    public static void logWithData(String tag, String message, String location, Throwable error, JSONObject data) {
        int downCounter = nextCounter + 103;
        counter = downCounter % 128;
        try {
            if (downCounter % 2 != 0) {
                logInternal(tag, message, location, Thread.currentThread().getStackTrace()[3].getLineNumber(), error, data, true, true);
            } else {
                logInternal(tag, message, location, Thread.currentThread().getStackTrace()[5].getLineNumber(), error, data, true, false);
            }
        } catch (Throwable ignored) {
            return;
        }
        int downCounter2 = nextCounter + 67;
        counter = downCounter2 % 128;
    }

    /**
     * Passes logLocally false, so nothing is written locally and only the reporter receives the
     * error.
     */
    public static void logWithStack(String tag, String message, String location, Throwable error) {
        int downCounter = counter + 45;
        nextCounter = downCounter % 128;
        try {
            if (downCounter % 2 != 0) {
                logInternal(tag, message, location, Thread.currentThread().getStackTrace()[4].getLineNumber(), error, null, false, false);
            } else {
                logInternal(tag, message, location, Thread.currentThread().getStackTrace()[5].getLineNumber(), error, null, false, true);
            }
        } catch (Throwable ignored) {
            return;
        }
        int downCounter2 = counter + 71;
        nextCounter = downCounter2 % 128;
        if (downCounter2 % 2 == 0) {
            int zero = 26 / 0;
        }
    }

    private static void logInternal(String tag, String message, String location, int lineNumber, Throwable error, JSONObject data, boolean logLocally, boolean sendNow) {
        int downCounter = counter + 105;
        nextCounter = downCounter % 128;
        String fullLocation;
        // Without local logging, the caller's location is forwarded unchanged; with it, a
        // separator and the line number are appended first.
        if (!logLocally) {
            fullLocation = location;
        } else {
            try {
                fullLocation = new StringBuilder().append(location).append(decode('\ua8ba', "", "", 1443678788, "").intern()).append(lineNumber).toString();
                LogUtils.LogError(tag, new StringBuilder().append(decode('\0', "", "", 2091225125, "").intern()).append(fullLocation).append(decode('\u754b', "", "", -872565146, "").intern()).toString());
                LogUtils.LogError(tag, message, error);
            } catch (Throwable ignored) {
                return;
            }
            int downCounter2 = counter + 23;
            nextCounter = downCounter2 % 128;
        }
        try {
            EventReporter reporter = listener.get();
            if (reporter != null) {
                reporter.reportError(tag, message, fullLocation, Log.getStackTraceString(error), data, sendNow);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void logMessage(String tag, String message, String location, String details) {
        int downCounter = counter + 41;
        nextCounter = downCounter % 128;
        int lineNumber;
        try {
            lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();
        } catch (Throwable ignored) {
            return;
        }
        String fullLocation;
        StringBuilder builder;
        String suffix;
        try {
            // An empty or null location ends the call before anything is logged or reported.
            if (TextUtils.isEmpty(location)) {
                return;
            }
            fullLocation = new StringBuilder().append(location).append(decode('\ua8ba', "", "", 1443678788, "").intern()).append(lineNumber).toString();
            LogUtils.LogError(tag, new StringBuilder().append(decode('\0', "", "", 2091225125, "").intern()).append(fullLocation).append(decode('\u754b', "", "", -872565146, "").intern()).toString());
            builder = new StringBuilder().append(message);
            // Null details leave the local line as just the message; otherwise a separator and the
            // details are appended.
            if (details == null) {
                suffix = "";
            } else {
                suffix = new StringBuilder().append(decode('\u94e6', "", "", -1200853323, "").intern()).append(details).toString();
                int downCounter2 = counter + 77;
                nextCounter = downCounter2 % 128;
            }
        } catch (Throwable ignored) {
            return;
        }
        try {
            LogUtils.LogError(tag, builder.append(suffix).toString());
            EventReporter reporter = listener.get();
            if (reporter != null) {
                // The reporter receives message and details separately, not the combined local
                // line.
                reporter.reportMessage(tag, message, fullLocation, details);
            }
        } catch (Throwable ignored) {
        }
    }

    // XORs each input char with a key stream derived from the key and seed states.
    private static String decode(char keyMask, String seed, String input, int seedOffset, String key) {
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] inputChars;
        if (input != null) {
            int downCounter = nextCounter + 49;
            counter = downCounter % 128;
            inputChars = input.toCharArray();
            if (downCounter % 2 != 0) {
                int zero = 55 / 0;
            }
        } else {
            inputChars = null;
        }
        char[] seedChars;
        if (seed != null) {
            int downCounter2 = counter + 47;
            nextCounter = downCounter2 % 128;
            seedChars = seed.toCharArray();
            if (downCounter2 % 2 == 0) {
                int nullLength = ((Object[]) null).length;
            }
        } else {
            seedChars = null;
        }
        // Works on copies, so keyChars and seedChars stay unchanged. keyMask is XORed into the
        // first key char and seedOffset is added to the third seed char before any output is made.
        char[] state = keyChars.clone();
        char[] seedState = seedChars.clone();
        state[0] ^= keyMask;
        seedState[2] += (char) seedOffset;
        int length = inputChars.length;
        char[] output = new char[length];
        for (int index = 0; index < length; index++) {
            int downCounter3 = nextCounter + 123;
            counter = downCounter3 % 128;
            CipherState.advance(state, seedState, index);
            // Index 0 uses state[3], index 1 uses state[0], and so on, cycling through the first
            // four state chars after CipherState.advance has been called for that index.
            output[index] = (char) (int) (inputChars[index] ^ state[(index + 3) % 4] ^ xorKey);
        }
        String decoded = new String(output);
        int downCounter4 = nextCounter + 49;
        counter = downCounter4 % 128;
        return decoded;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}

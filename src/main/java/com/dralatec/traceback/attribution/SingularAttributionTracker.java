/*
 * Schedules a fetch of Singular attribution data on the main thread and keeps the per-instance
 * flags that the start and retry tasks check. fetchAttributionData reads a private boolean of
 * Singular by reflection, marks the tracker ready and, when that flag is set, registers an
 * AttributionResponseHandler. The handler calls onAttributionData, which passes the map to the
 * callback and sets dataReceived, so the retry task stops. callDepth and cycleCount are static
 * counters rewritten on each call.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;

import net.singular.sdk.Singular;

/**
 * Fetches the attribution data from Singular and reports it to the traceback callback.
 */
public final class SingularAttributionTracker implements AttributionStarter {
    static int callDepth = 0;
    static int cycleCount = 1;
    /**
     * Combined with each decoded character in decryptString.
     */
    private static char xorKey = '\u7f5e';

    /* package */ boolean dataReceived = false;
    /**
     * Set once fetchAttributionData reads the Singular flag without error, even if that flag is
     * false. The retry task refetches only while this is true and dataReceived is false.
     */
    boolean singularReady = false;
    /**
     * Changed by bumpRetryCount before each refetch by the retry task, which stops rescheduling
     * once the count reaches 20.
     */
    int retryCount = 0;

    static int getRetryCount(SingularAttributionTracker tracker) {
        int tick = callDepth + 111;
        cycleCount = tick % 128;
        int count;
        if (tick % 2 == 0) {
            count = tracker.retryCount;
            ((SingularAttributionTracker) null).superHashCode();
        } else {
            count = tracker.retryCount;
        }
        return count;
    }

    static boolean isSingularReady(SingularAttributionTracker tracker) {
        int tick = callDepth + 101;
        cycleCount = tick % 128;
        boolean ready = tracker.singularReady;
        if (tick % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int endTick = cycleCount + 79;
        callDepth = endTick % 128;
        if (endTick % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return ready;
    }

    static boolean isDataReceived(SingularAttributionTracker tracker) {
        int tick = cycleCount + 15;
        callDepth = tick % 128;
        boolean received = tracker.dataReceived;
        int endTick = callDepth + 67;
        cycleCount = endTick % 128;
        return received;
    }

    // returns the previous retry count
    static int bumpRetryCount(SingularAttributionTracker tracker) {
        int tick = callDepth + 115;
        cycleCount = tick % 128;
        int previous;
        if (tick % 2 == 0) {
            previous = tracker.retryCount;
            tracker.retryCount = previous - 1;
        } else {
            previous = tracker.retryCount;
            tracker.retryCount = previous + 1;
        }
        int endTick = callDepth + 117;
        cycleCount = endTick % 128;
        if (endTick % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return previous;
    }

    /**
     * Posts AttributionStartTask to the main looper instead of running it, so start returns at
     * once. The fetch, and the retry task that the start task schedules, run on the main thread.
     */
    @Override
    public final void start(final Context context, final TracebackManager callback) {
        // the fetch runs on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new AttributionStartTask(this, callback));
        int tick = callDepth + 41;
        cycleCount = tick % 128;
        if (tick % 2 == 0) {
            ((SingularAttributionTracker) null).superHashCode();
        }
    }

    /**
     * The first boolean field of Singular is found by type and read as a static value. Field.get
     * ignores its argument for static fields, and a non-static field would throw here. A false
     * value returns before data is requested, leaving later attempts to the retry task. Any
     * throwable is logged with data and swallowed.
     */
    static void fetchAttributionData(SingularAttributionTracker tracker, TracebackManager callback) {
        int tick = cycleCount + 23;
        callDepth = tick % 128;
        try {
            Field initializedField = TraceUtils.findFieldByType(Singular.class, Boolean.TYPE);
            initializedField.setAccessible(true);
            boolean initialized = (Boolean) initializedField.get(initializedField.getName());
            // Set before the initialized check, so ready means only that the flag could be read.
            tracker.singularReady = true;
            if (!initialized) {
                return;
            }
            // The result comes back through AttributionResponseHandler.handle, which calls
            // onAttributionData with the converted map.
            Singular.getAttributionData(new AttributionResponseHandler(tracker, callback));
        } catch (Throwable e) {
            TraceLogger.logWithData(decryptString('\0', "\0\0\0\0", "", 0, "").intern(),
                    decryptString('\u0eec', "\0\0\0\0", "", -1876427805, "").intern(),
                    decryptString('\0', "\0\0\0\0", "", 0, "").intern(), e, null);
            return;
        }
        int endTick = cycleCount + 73;
        callDepth = endTick % 128;
    }

    /**
     * Reports the map to the callback as one event, then sets dataReceived. A throwing trackEvent
     * therefore leaves the flag false, and the retry task may fetch again.
     */
    static void onAttributionData(SingularAttributionTracker tracker, Map map, TracebackManager callback) {
        int tick = cycleCount + 119;
        callDepth = tick % 128;
        callback.trackEvent(decryptString('\uf5e9', "\0\0\0\0", "", 0, "").intern(), map);
        tracker.dataReceived = true;
        int endTick = cycleCount + 15;
        callDepth = endTick % 128;
        if (endTick % 2 != 0) {
            int fault = 71 / 0;
        }
    }

    /**
     * Decodes a string from copies of the key and IV characters. The first key character is mixed
     * with keyMask and the third IV character with shift. For each data character,
     * CipherState.advance first updates the copies, then the character is combined with one key
     * character and with xorKey. The cipher and iv must be non-null with at least one and three
     * characters, and encrypted must be non-null.
     */
    static String decryptString(char keyMask, String iv, String encrypted, int shift, String cipher) {
        int tick = cycleCount + 9;
        callDepth = tick % 128;
        char[] key = null;
        if (tick % 2 != 0) {
            int fault = 86 / 0;
            if (cipher != null) {
                key = cipher.toCharArray();
            }
        } else if (cipher != null) {
            key = cipher.toCharArray();
        }
        char[] data = null;
        if (encrypted != null) {
            data = encrypted.toCharArray();
            int dataTick = callDepth + 25;
            cycleCount = dataTick % 128;
        }
        char[] ivChars = (iv == null) ? null : iv.toCharArray();

        char[] mixedKey = (char[]) key.clone();
        char[] mixedIv = (char[]) ivChars.clone();
        mixedKey[0] = (char) (mixedKey[0] ^ keyMask);
        mixedIv[2] = (char) (mixedIv[2] + (char) shift);

        int size = data.length;
        char[] decoded = new char[size];
        int index = 0;
        while (index < size) {
            int loopTick = callDepth + 21;
            cycleCount = loopTick % 128;
            if (loopTick % 2 == 0) {
                CipherState.advance(mixedKey, mixedIv, index);
                decoded[index] = (char) (int) ((long) (data[index] ^ mixedKey[(index >> 2) % 3]) + xorKey);
                index += 30;
                continue;
            }
            CipherState.advance(mixedKey, mixedIv, index);
            decoded[index] = (char) (int) ((long) (data[index] ^ mixedKey[(index + 3) % 4]) ^ xorKey);
            index++;
        }
        return new String(decoded);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}

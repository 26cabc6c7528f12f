/*
 * Waits for the Adjust SDK to supply an attribution and then forwards it to a TracebackManager as
 * a tagged event. The event carries a map of the attribution's non-null String fields and the
 * Adjust device id. start stores a retry runnable and posts a first attempt to the main looper.
 * Each attempt that finds no attribution reposts that runnable after five seconds while
 * retryEnabled is true. The tag and log texts come from decodeText, which rebuilds strings from a
 * static character table. The static counters are shared and updated by decodeText, getAdid,
 * fieldsToMap and start.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class AttributionFetcher implements AttributionStarter {
    private static int callCounter = 0;
    private static int stepCounter = 1;
    private static char[] charTable = {};
    /**
     * Posts the delayed retries and is set to null once an attribution has been reported.
     */
    Handler mainHandler;
    /**
     * Gates rescheduling in reportAttribution, where it is read while holding the class lock.
     */
    boolean retryEnabled;
    /**
     * Assigned by start and reposted on each failed attempt, so start must run before any retry
     * can be scheduled.
     */
    Runnable retryRunnable;

    public AttributionFetcher() {
        this.retryEnabled = true;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reports the Adjust attribution once it is available; otherwise schedules
     * another attempt in five seconds while retries are enabled.
     */
    static void reportAttribution(AttributionFetcher fetcher, TracebackManager manager) {
        // Any Throwable is swallowed, so a failing attempt neither reports nor schedules another
        // try.
        try {
            AdjustAttribution attribution = Adjust.getDefaultInstance().getAttribution();
            if (attribution != null) {
                if (attribution != null) {
                    manager.trackEventWithTag(decodeText("", new int[]{}, true).intern(), fieldsToMap(attribution), getAdid());
                }
                // Dropping the handler and runnable releases them once the event has been sent.
                fetcher.mainHandler = null;
                fetcher.retryRunnable = null;
            } else {
                synchronized (AttributionFetcher.class) {
                    if (fetcher.retryEnabled) {
                        // The 5000 ms delay means attempts repeat every five seconds until an
                        // attribution appears or retryEnabled turns false.
                        fetcher.mainHandler.postDelayed(fetcher.retryRunnable, 5000L);
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Decodes an obfuscated string from the character table.
     */
    static String decodeText(String s, int[] key, boolean reverse) throws UnsupportedEncodingException {
        byte[] bytes = null;
        if (s != null) {
            int i = stepCounter + 97;
            callCounter = i % 128;
            if (i % 2 != 0) {
                bytes = s.getBytes("ISO-8859-1");
                int unused = ((Object[]) null).length;
            } else {
                bytes = s.getBytes("ISO-8859-1");
            }
        }
        // key must hold at least four ints: an offset into charTable, a length, a shift and a
        // rotation count.
        int offset = key[0];
        int length = key[1];
        int shift = key[2];
        int rotate = key[3];
        char[] source = new char[length];
        System.arraycopy(charTable, offset, source, 0, length);
        char[] decoded;
        // With bytes present, each output char is twice its source char, plus one where the
        // matching byte is 1, minus the previous output char; for example source 65 with byte 0
        // and previous 0 gives 130.
        if (bytes != null) {
            decoded = new char[length];
            char previous = '\0';
            for (int j = 0; j < length; j++) {
                int i = stepCounter + 39;
                callCounter = i % 128;
                if (bytes[j] == 1) {
                    decoded[j] = (char) ((source[j] << 1) + 1 - previous);
                    int k = stepCounter + 55;
                    callCounter = k % 128;
                    if (k % 2 != 0) {
                    }
                } else {
                    decoded[j] = (char) ((source[j] << 1) - previous);
                }
                previous = decoded[j];
            }
        } else {
            decoded = source;
        }
        // The else branch moves the first rotate chars to the end; for example "abcde" with rotate
        // 2 becomes "cdeab".
        if (rotate > 0) {
            int i = callCounter + 69;
            stepCounter = i % 128;
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            if (i % 2 == 0) {
                System.arraycopy(copy, 1, decoded, length << rotate, rotate);
                System.arraycopy(copy, rotate, decoded, 1, length % rotate);
            } else {
                System.arraycopy(copy, 0, decoded, length - rotate, rotate);
                System.arraycopy(copy, rotate, decoded, 0, length - rotate);
            }
        }
        char[] result;
        // Reversal reads decoded from its last char down to its first.
        if (reverse) {
            result = new char[length];
            for (int j = 0; j < length; j++) {
                int i = callCounter + 115;
                stepCounter = i % 128;
                if (i % 2 == 0) {
                }
                result[j] = decoded[length - j - 1];
            }
        } else {
            result = decoded;
        }
        // Every char is lowered by shift; with shift 3 a 'd' becomes 'a'.
        if (shift > 0) {
            int i = callCounter + 63;
            stepCounter = i % 128;
            if (i % 2 == 0) {
            }
            for (int j = 0; j < length; j++) {
                result[j] -= shift;
            }
        }
        return new String(result);
    }

    /**
     * Returns the Adjust device id, or null after logging when fetching it throws.
     */
    static String getAdid() throws UnsupportedEncodingException {
        int i = stepCounter + 23;
        callCounter = i % 128;
        int i2 = i % 2;
        int i3 = 96;
        String str;
        if (i2 != 0) {
            i3 = 18;
        }
        try {
            switch (i3) {
                case 18:
                    str = Adjust.getAdid();
                    int length = ((Object[]) null).length;
                    break;
                default:
                    str = Adjust.getAdid();
                    break;
            }
        } catch (Throwable th) {
            LogUtils.LogError(decodeText("", new int[]{}, false).intern(), decodeText("", new int[]{}, false).intern(), th);
            str = null;
        }
        return str;
    }

    /**
     * Only fields declared on the object's own runtime class are read, not inherited ones.
     */
    static Map<String, String> fieldsToMap(Object obj) {
        Map<String, String> hashMap = new HashMap<>();
        for (Field field : obj.getClass().getDeclaredFields()) {
            int i2 = stepCounter + 81;
            callCounter = i2 % 128;
            if (i2 % 2 != 0) {
            }
            try {
                int i4 = field.get(obj) != null ? 69 : 17;
                switch (i4) {
                    case 17:
                        break;
                    default:
                        // Non-String values fail the cast and the exception is swallowed, so such
                        // fields are left out of the map, like null ones.
                        hashMap.put(field.getName(), (String) field.get(obj));
                        break;
                }
            } catch (Exception unused) {
            }
            int i5 = stepCounter + 123;
            callCounter = i5 % 128;
            if (i5 % 2 != 0) {
            }
        }
        return hashMap;
    }

    @Override
    public final void start(Context context, final TracebackManager manager) {
        // Built before the first post, because a failed first attempt reposts this runnable.
        this.retryRunnable = new SafeRunnable() {
            @Override
            public final void safeRun() {
                reportAttribution(AttributionFetcher.this, manager);
            }
        };
        // The first attempt is queued at once, and every attempt runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                reportAttribution(AttributionFetcher.this, manager);
            }
        });
        int i4 = stepCounter + 65;
        callCounter = i4 % 128;
        if (i4 % 2 != 0) {
        }
    }
}

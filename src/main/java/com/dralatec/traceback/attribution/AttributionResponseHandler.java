/*
 * Receives the attribution result from Singular and passes it on. The JSON object becomes a string
 * map, which goes with the tracker and callback to SingularAttributionTracker.onAttributionData;
 * that method reports the map and marks the data received. Any throwable from that step is logged,
 * using strings built by decryptString, and swallowed. tickA and tickB are static counters that
 * handle and decryptString rewrite as they run.
 */
package com.dralatec.traceback.attribution;

import net.singular.sdk.AttributionDataHandler;

import org.json.JSONObject;

/**
 * Singular response handler.
 */
final class AttributionResponseHandler implements AttributionDataHandler {
    private SingularAttributionTracker owner;
    private TracebackManager callback;
    /**
     * Shared by all instances and rewritten from each other modulo 128 on each pass. The else path
     * of decryptString picks its step from their parity.
     */
    private static int tickA = 0;
    private static int tickB = 1;
    private static char[] keyChars = {};
    private static boolean ECB = true;
    private static boolean charKeyed = true;
    private static int cipherShift = 141;

    AttributionResponseHandler(final SingularAttributionTracker owner, final TracebackManager callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Called by the Singular SDK with the attribution data. Because errors are logged and the
     * method returns, a conversion or reporting failure never reaches the SDK.
     */
    public final void handle(final JSONObject attributionData) {
        int tick = tickA + 19;
        tickB = tick % 128;
        if (!(tick % 2 != 0)) {
        }
        try {
            SingularAttributionTracker.onAttributionData(owner, JsonHelper.toStringMap(attributionData), callback);
        } catch (Throwable e) {
            TraceLogger.logError(decryptString(null, "", null, 127).intern(), decryptString(null, "", null, 127).intern(), e, false);
            return;
        }
        int endTick = tickA + 53;
        tickB = endTick % 128;
        if (!(endTick % 2 != 0)) {
        }
    }

    /**
     * Rebuilds a string by reading input units from last to first. Each unit is offset by shift,
     * used as an index into keyChars, and the looked-up value is lowered by cipherShift. The
     * source is the key's bytes when ECB is set, otherwise the data characters when charKeyed is
     * set, otherwise the codes array. Any throwable, checked ones included, leaves unchanged
     * through rethrow.
     */
    private static String decryptString(int[] codes, String key, String data, int shift) {
        try {
            int i = 0;
            char[] seed = data != null ? data.toCharArray() : null;
            byte[] keyBytes;
            if (key != null) {
                int keyTick = tickA + 95;
                tickB = keyTick % 128;
                keyBytes = key.getBytes("");
            } else {
                keyBytes = null;
            }
            char[] varList = keyChars;
            int base = cipherShift;
            String decrypted;
            if (ECB) {
                int len = keyBytes.length;
                char[] binding = new char[len];
                for (; i < len; i++) {
                    // The index counts down from len - 1, so output character i comes from input
                    // unit len - 1 - i. An offset index outside keyChars throws and is rethrown.
                    binding[i] = (char) (varList[keyBytes[len - 1 - i] + shift] - base);
                }
                decrypted = new String(binding);
            } else {
                if (charKeyed) {
                    int len = seed.length;
                    char[] binding = new char[len];
                    while (i < len) {
                        binding[i] = (char) (varList[seed[len - 1 - i] - shift] - base);
                        i++;
                    }
                    decrypted = new String(binding);
                } else {
                    int len = codes.length;
                    char[] binding = new char[len];
                    int startTick = tickB + 7;
                    tickA = startTick % 128;
                    while (i < len) {
                        int loopTick = tickB + 69;
                        tickA = loopTick % 128;
                        if (loopTick % 2 != 0) {
                            binding[i] = (char) (varList[codes[len * 1 >> i] >>> shift] >> base);
                            i += 21;
                            continue;
                        }
                        binding[i] = (char) (varList[codes[len - 1 - i] - shift] - base);
                        i++;
                    }
                    decrypted = new String(binding);
                    int endTick = tickA + 125;
                    tickB = endTick % 128;
                }
            }
            return decrypted;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw rethrow(thrown).
        throw (T) thrown;
    }
}

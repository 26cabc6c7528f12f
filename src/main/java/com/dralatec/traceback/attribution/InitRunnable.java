/*
 * Runs on the main thread once AttributionInitializer.start posts it. It turns any stored install
 * parameters into one tagged event and then deletes them, and does nothing when no value is
 * stored.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

final class InitRunnable extends SafeRunnable {

    private Context context;
    private TracebackManager callback;
    private AttributionInitializer outer;

    InitRunnable(AttributionInitializer outer, Context context, TracebackManager callback) {
        this.outer = outer;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        String rawParams = TraceUtils.getPreferences(context).getString(AttributionInitializer.decodeString('\u70f3', 8, 126).intern(), null);

        if (rawParams != null) {
            Map<String, String> params = new HashMap<String, String>();

            // The raw string goes in first, so a parsed key equal to this one overwrites it.
            params.put(decodeString("").intern(), rawParams);
            params.putAll(AttributionInitializer.parseParams(rawParams));
            callback.trackEventWithTag(decodeString("").intern(), params, null);
            // Clearing happens only after trackEventWithTag returns, so each stored value is
            // reported once per successful run.
            AttributionInitializer.saveInstallData(context, null);
        }
    }

    private static long key = -7459920420778241166L;

    // The first char of the input seeds the XOR key for the remaining chars.
    private static String decodeString(String encr) {
        char[] data = encr.toCharArray();
        char seed = data[0];
        char[] result = new char[data.length - 1];
        for (int encr_id = 1; encr_id < data.length; encr_id++) {
            // The first input char is the seed and is left out of the result. Input index i maps
            // to output i - 1 and is XORed with i * seed and key.
            result[encr_id - 1] = (char) (data[encr_id] ^ encr_id * seed ^ key);
        }
        return new String(result);
    }
}

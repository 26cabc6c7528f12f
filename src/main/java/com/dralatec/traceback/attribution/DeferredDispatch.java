/*
 * Runnable that, when run, hands its stored payload to the owner's dispatchEvent under a name from
 * its own decode helper; AdEventHandler posts it 5 ms after a DEFERRED_EVENT.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class DeferredDispatch extends SafeRunnable {
    private AdEventHandler owner;
    private JSONObject payload;

    DeferredDispatch(AdEventHandler owner, JSONObject payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void safeRun() {
        owner.dispatchEvent(decode(9,'\000',0).intern(), payload);
    }

    private static final long XOR_DECODE_KEY = 6341987483437505793L;
    private static final char[] LITERAL_ARRAY;

    static {
        char[] chars = new char[0];
        LITERAL_ARRAY = chars;
    }

    /**
     * Same XOR scheme as AdEventHandler.decode, using this class's own key and table.
     */
    private static String decode(int n, char mask, int idx) {
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (LITERAL_ARRAY[idx + i] ^ i * XOR_DECODE_KEY ^ mask);
        }
        return new String(chars);
    }
}

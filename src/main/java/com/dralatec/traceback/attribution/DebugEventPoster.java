/*
 * Posts a named debug event through LocalEventManager after writing a debug log line. The event
 * name joins EventKeys.EVENT_PREFIX, a decoded segment and the name given at construction. The
 * payload is an empty JSONObject, and the caller's object travels as the extra argument.
 * decodeString produces the text with a char-by-char XOR stream whose state CipherState.advance
 * moves forward.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

public final class DebugEventPoster {
    // Control-flow state: evenState stays even and oddState stays odd, so the guarded branches never run
    private static int evenState = 0;
    private static int oddState = 1;
    private static long xorMask = 2601490351288042944L;
    private Context context;
    private String eventName;

    public DebugEventPoster(Context context, String eventName) {
        // Keeps the application context rather than the one passed in, so the poster does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.eventName = eventName;
    }

    protected final void postDebugEvent(Object obj) {
        LogUtils.LogDebug(decodeString('\0', "", "", 997572102, "").intern(), decodeString('\0', "", "", 0, "").intern());
        LocalEventManager.post(this.context, EventKeys.EVENT_PREFIX + decodeString('\uca37', "", "", -1673514230, "").intern() + this.eventName, new JSONObject(), obj);
        int i = evenState + 125;
        oddState = i % 128;
    }

    // Stream-decrypts `input` using a state seeded from `stateText` and `keyText`
    private static String decodeString(char c, String keyText, String input, int offset, String stateText) {
        int step = evenState + 101;
        oddState = step % 128;
        if (step % 2 == 0) {
            ((DebugEventPoster) null).hashCode();
        }
        char[] state = stateText != null ? stateText.toCharArray() : null;
        char[] inputChars;
        if (input != null) {
            int inner = evenState + 47;
            oddState = inner % 128;
            inputChars = input.toCharArray();
            if (inner % 2 == 0) {
                ((DebugEventPoster) null).hashCode();
            }
        } else {
            inputChars = null;
        }
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        // Both texts must be non-null because clone is called on both arrays unconditionally; the
        // per-call changes below touch only these copies.
        char[] stateCopy = (char[]) state.clone();
        char[] keyCopy = (char[]) keyChars.clone();
        stateCopy[0] ^= c;
        // The offset is added to the third key char, and the char cast keeps only its low 16 bits.
        keyCopy[2] += (char) offset;
        int length = inputChars.length;
        char[] output = new char[length];
        for (int index = 0; index < length; index++) {
            CipherState.advance(stateCopy, keyCopy, index);
            // The XOR with the long xorMask widens to long, and the casts keep the low 16 bits.
            // advance runs before each char, and the state slot used rotates: index 0 reads slot
            // 3, and index 1 reads slot 0.
            output[index] = (char) (int) (inputChars[index] ^ stateCopy[(index + 3) % 4] ^ xorMask);
        }
        return new String(output);
    }
}

/*
 * Sends a click event for a MopubAdTracker when run through the tracker's callback path. It takes
 * the object that copyJSONObject returns for the tracker's ad data, adds the click-through URL
 * under the click URL key and sends it with sendClickEvent. If the put fails, an error is logged
 * and the object is still sent without the URL.
 */
package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.attribution.CipherState;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickReportRunnable extends CallbackSafeRunnable {
    private ClickReceiver receiver;
    private static long mask = -5840211852631582374L;

    ClickReportRunnable(ClickReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void safeRun() {
        JSONObject adDataClone = receiver.tracker.getAgent().copyJSONObject(receiver.tracker.adData);
        try {
            // A null clickThroughUrl makes put remove the key instead of throwing.
            adDataClone.put(receiver.tracker.EVENT_KEY_CLICK_URL, receiver.tracker.clickThroughUrl);
        } catch (JSONException e) {
            LogUtils.LogError(decodeText("",
                    "", '\0', "", 0).intern(),
                    decodeText("",
                    "", '\0', "", 1644938365).intern() + e.getLocalizedMessage());
            // The event is sent on both paths; only the log differs.
            receiver.tracker.sendClickEvent(adDataClone);
            return;
        }
        receiver.tracker.sendClickEvent(adDataClone);
    }

    /**
     * Each data character is XORed with one of four state characters, which CipherState moves on
     * for every position, and with mask; the cast keeps the low 16 bits.
     */
    private static String decodeText(String data, String extraKey, char keyXor, String key, int extraKeyOffset) {
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] extraKeyChars = extraKey != null ? extraKey.toCharArray() : null;
        char[] dataChars = data != null ? data.toCharArray() : null;
        char[] state = keyChars.clone();
        char[] extraState = extraKeyChars.clone();
        state[0] ^= keyXor;
        extraState[2] += (char) extraKeyOffset;
        int length = dataChars.length;
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            CipherState.advance(state, extraState, i);
            decoded[i] = (char) (dataChars[i] ^ state[(i + 3) % 4] ^ mask);
        }
        return new String(decoded);
    }
}

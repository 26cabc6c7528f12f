/*
 * Builds JSON payloads that describe an ad object and posts them as local events through
 * LocalEventManager. Each public method picks one or two event keys and posts a payload from
 * buildAdPayload or from buildAdPayloadWithName. The first records the ad's hash code in hex, the
 * ad type value and a tag; the second adds the advertiser id and its id type. The static evenState
 * and oddState counters are shared by all instances and updated by every method but the
 * constructor; their parity arithmetic keeps each branch test fixed.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventPoster {
    // Control-flow state: evenState stays even and oddState stays odd, so the guarded branches never run
    private static int evenState = 0;
    private static int oddState = 1;
    /**
     * Cloned on each decodeString call, so whatever BlockCipher.transform does to its key argument
     * stays off this shared array.
     */
    private static int[] cipherKey = {};
    private Context context;

    public AdEventPoster(Context context) {
        this.context = context;
    }

    /**
     * Posts two events with two separately built JSONObjects: the base payload under
     * EVENT_AD_PRIMARY, then the payload with advertiser fields under EVENT_AD_PRIMARY_DETAILS.
     * For example, with evenState 0, oddState becomes 7 and next becomes 102.
     */
    public final void postPrimaryAdEvent(Object ad, Advertising.AdType adType, String advertiserId) {
        oddState = ((evenState + 7) % 128);
        LocalEventManager.post(this.context, EventKeys.EVENT_AD_PRIMARY, buildAdPayload(ad, adType));
        LocalEventManager.post(this.context, EventKeys.EVENT_AD_PRIMARY_DETAILS, buildAdPayloadWithName(ad, adType, advertiserId));
        int next = oddState + 95;
        evenState = next % 128;
        if (next % 2 != 0) {
            ((AdEventPoster) null).hashCode();
        }
    }

    public final void postAdEventSingle(Object ad, Advertising.AdType adType, String advertiserId) {
        int step = oddState + 9;
        evenState = step % 128;
        // oddState is odd, so step is even and the else branch runs, posting without the extra
        // argument array; for example, oddState 7 gives step 16.
        if (step % 2 != 0) {
            LocalEventManager.post(this.context, EventKeys.EVENT_AD_SINGLE, buildAdPayloadWithName(ad, adType, advertiserId), new Object[1]);
        } else {
            LocalEventManager.post(this.context, EventKeys.EVENT_AD_SINGLE, buildAdPayloadWithName(ad, adType, advertiserId));
        }
        int next = evenState + 125;
        oddState = next % 128;
        if (next % 2 == 0) {
            ((AdEventPoster) null).hashCode();
        }
    }

    public final void postSecondaryAdEvent(Object ad, Advertising.AdType adType, String advertiserId) {
        oddState = ((evenState + 89) % 128);
        LocalEventManager.post(this.context, EventKeys.EVENT_AD_SECONDARY, buildAdPayloadWithName(ad, adType, advertiserId));
        int next = oddState + 97;
        evenState = next % 128;
        if (next % 2 != 0) {
            ((AdEventPoster) null).hashCode();
        }
    }

    private static JSONObject buildAdPayload(Object ad, Advertising.AdType adType) {
        JSONObject payload = new JSONObject();
        try {
            // ad must be non-null because hashCode is called on it; a hash of 255 is stored as
            // "ff".
            payload.put(EventKeys.KEY_OBJECT_HASH, Integer.toHexString(ad.hashCode()));
            Integer num;
            // A null adType leaves num null, and org.json's put with a null value removes the key,
            // so the payload then has no ad type entry.
            if (adType != null) {
                num = adType.getValue();
            } else {
                int step = oddState + 99;
                evenState = step % 128;
                num = null;
            }
            payload.put(EventKeys.KEY_AD_TYPE, num);
            payload.put(EventKeys.KEY_AD_TAG, decodeString(new int[]{}, 10).intern());
        } catch (JSONException e) {
            // The JSONException is logged and not rethrown, so the returned payload may lack the
            // keys after the failing put.
            LogUtils.LogError(decodeString(new int[]{}, 29).intern(), decodeString(new int[]{}, 25).intern(), e);
        }
        int next = evenState + 1;
        oddState = next % 128;
        if (next % 2 == 0) {
            ((AdEventPoster) null).hashCode();
        }
        return payload;
    }

    private static JSONObject buildAdPayloadWithName(Object ad, Advertising.AdType adType, String advertiserId) {
        int step = oddState + 41;
        evenState = step % 128;
        // Starts from the base payload, so the result holds every base key plus the advertiser id
        // and the fixed PACKAGE_NAME id type value.
        JSONObject payload = buildAdPayload(ad, adType);
        try {
            payload.put(EventKeys.KEY_ADVERTISER_ID, advertiserId);
            payload.put(EventKeys.KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
            if (step % 2 != 0) {
                ((AdEventPoster) null).hashCode();
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(new int[]{}, 29).intern(), decodeString(new int[]{}, 29).intern(), e);
            // Returning here skips the oddState update at the end of the method.
            return payload;
        }
        int next = evenState + 81;
        oddState = next % 128;
        return payload;
    }

    // Decrypts packed char pairs block by block and returns the first `length` chars
    private static String decodeString(int[] encoded, int length) {
        // Each int carries two 16-bit chars, the high half taken with >>16 and the low half with
        // the char cast, so two ints make one four-char block; for example, 0x00410042 gives 'A'
        // then 'B'.
        char[] decoded;
        int[] key;
        int step = evenState + 89;
        oddState = step % 128;
        if (step % 2 == 0) {
            decoded = new char[(encoded.length * 0)];
            key = (int[]) cipherKey.clone();
        } else {
            decoded = new char[(encoded.length << 1)];
            key = (int[]) cipherKey.clone();
        }
        int index = 0;
        // Reading encoded[index + 1] requires an even array length. index advances by 2 while the
        // writes start at 2 * index, so index 2 fills slots 4 to 7.
        while (index < encoded.length) {
            int inner = oddState + 123;
            evenState = inner % 128;
            char[] block = new char[]{(char) (encoded[index] >> 16), (char) encoded[index], (char) (encoded[index + 1] >> 16), (char) encoded[index + 1]};
            BlockCipher.transform(block, key, false);
            decoded[index << 1] = block[0];
            decoded[(index << 1) + 1] = block[1];
            decoded[(index << 1) + 2] = block[2];
            decoded[(index << 1) + 3] = block[3];
            index += 2;
            int after = evenState + 99;
            oddState = after % 128;
        }
        // Only the first length chars are kept, dropping the tail of the last block; length cannot
        // exceed the decoded array size.
        return new String(decoded, 0, length);
    }
}

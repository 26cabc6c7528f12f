/*
 * Turns a banner click result into a click event or an extra-click event on MoPubIntegration. The
 * event is built from the stored click data, the ad unit and the result, and the ad is keyed by
 * its hash or the WebView's hash. A click URL that starts with a fixed prefix marks the ad as
 * clicked and sends a click. Otherwise an ad that is already marked sends the extra event and an
 * unmarked one sends a click. The display listener stores data and flags under the same key.
 */
package com.dralatec.traceback.integrations.mopub;

import android.text.TextUtils;
import android.webkit.WebView;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.JsonResultListener;

import org.json.JSONObject;

final class BannerClickResultListener implements JsonResultListener {
    /**
     * Shared by every instance and changed on each call without locking; every update takes a sum
     * modulo 128, so the value stays between 0 and 127.
     */
    private static int rotationCounter = 0;
    private static int rotationIndex = 1;
    private static char[] cipherTable = {};
    private static boolean useIndexedCipher = true;
    private static boolean useLoopCipher = true;
    private static int cipherOffset = 130;
    private MoPubIntegration integration;
    private JSONObject clickData;
    private AdResponse adResponse;
    private WebView webView;

    BannerClickResultListener(MoPubIntegration integration, JSONObject clickData, AdResponse adResponse, WebView webView) {
        super();
        this.integration = integration;
        this.clickData = clickData;
        this.adResponse = adResponse;
        this.webView = webView;
    }

    @Override
    public final void onResult(JSONObject result) {
        int counter = BannerClickResultListener.rotationCounter + 93;
        BannerClickResultListener.rotationIndex = counter % 128;
        // Built once before the branches, so all three outcomes send the same base fields.
        JSONObject fullJson = this.integration.fillEventFields(this.clickData, Advertising.AdType.BANNER, this.adResponse.getAdUnitId(), result);

        String clickUrl = this.clickData.optString(this.integration.EVENT_KEY_CLICK_URL);
        // With no stored hash the key is the view's hash in hex, for example 1a2b3c, the same
        // fallback the display listener uses, so both agree on the key.
        String adHash = this.clickData.optString(this.integration.EVENT_KEY_AD_HASH, Integer.toHexString(this.webView.hashCode()));

        // An empty or missing click URL skips the prefix test and goes straight to the flag check.
        if (!TextUtils.isEmpty(clickUrl)) {
            counter = BannerClickResultListener.rotationCounter + 59;
            BannerClickResultListener.rotationIndex = counter % 128;
            boolean matchesPrefix;
            // The parity of the counter sum picks which of two strings from decrypt is used as the
            // prefix.
            if (counter % 2 != 0) {
                matchesPrefix = clickUrl.startsWith(decrypt(null, null, 127, "").intern());
            } else {
                matchesPrefix = clickUrl.startsWith(decrypt(null, null, 108, "").intern());
            }
            if (matchesPrefix) {
                // Marks the ad, so a later result whose URL does not match is reported as an extra
                // event, not as a second click.
                this.integration.adClickFlags.put(adHash, Boolean.TRUE);

                // Data stored for this hash by the display listener is merged into the event
                // before it is sent.
                if (this.integration.eventJsonMap.get(adHash) != null) {
                    counter = BannerClickResultListener.rotationCounter + 11;
                    BannerClickResultListener.rotationIndex = counter % 128;
                    if (counter % 2 == 0) {
                        this.integration.getAgent().copyJSONEntries(fullJson,  this.integration.eventJsonMap.get(adHash));
                        ((BannerClickResultListener) null).superHashCode();
                    } else {
                        this.integration.getAgent().copyJSONEntries(fullJson,  this.integration.eventJsonMap.get(adHash));
                    }
                }
                this.integration.sendEvent(this.integration.EVENT_AD_CLICKED, fullJson);
                // Returns so the flag check below cannot send a second event for the same result.
                return;
            }
        }

        // The flag is TRUE only after a prefix match; the display listener resets it to false, so
        // each new display starts over.
        if (this.integration.adClickFlags.get(adHash) != null && this.integration.adClickFlags.get(adHash).booleanValue()) {
            counter = BannerClickResultListener.rotationCounter + 59;
            BannerClickResultListener.rotationIndex = counter % 128;
            // Stored display data is not merged on this path.
            this.integration.sendEvent(this.integration.EVENT_CLICK_EXTRA, fullJson);
        } else {
            // No prefix match and no earlier click, so this counts as the first click and any
            // stored display data is merged.
            if (this.integration.eventJsonMap.get(adHash) != null) {
                counter = BannerClickResultListener.rotationCounter + 115;
                BannerClickResultListener.rotationIndex = counter % 128;
                this.integration.getAgent().copyJSONEntries(fullJson,  this.integration.eventJsonMap.get(adHash));
            }

            this.integration.sendEvent(this.integration.EVENT_AD_CLICKED, fullJson);
        }

    }

    // Decodes an obfuscated string through the cipher table.
    private static String decrypt(int[] indices, String text, int shift, String encoded) {
        try {
            int index = 0;
            int counter = BannerClickResultListener.rotationCounter + 43;
            BannerClickResultListener.rotationIndex = counter % 128;
            byte[] bytes = encoded != null ? encoded.getBytes("") : null;
            char[] chars = text != null ? text.toCharArray() : null;
            char[] table = cipherTable;
            int offset = cipherOffset;
            String decoded;
            if (!useIndexedCipher) {
                if (useLoopCipher) {
                    int length = chars.length;
                    char[] out = new char[length];
                    int position = 0;
                    while (position < length) {
                        int loopCounter = BannerClickResultListener.rotationIndex + 45;
                        BannerClickResultListener.rotationCounter = loopCounter % 128;
                        if (loopCounter % 2 != 0) {
                            out[position] = (char) (table[chars[(length << 0) - position] >> shift] >>> offset);
                            position += 37;
                            continue;
                        }
                        out[position] = (char) (table[chars[length - 1 - position] - shift] - offset);
                        position++;
                    }
                    decoded = new String(out);
                    int endCounter = BannerClickResultListener.rotationIndex + 91;
                    BannerClickResultListener.rotationCounter = endCounter % 128;
                    if (endCounter % 2 != 0) {
                        int nullLength = ((Object[]) null).length;
                    }
                    return decoded;
                }
                int length = indices.length;
                char[] out = new char[length];
                for (; index < length; index++) {
                    out[index] = (char) (table[indices[length - 1 - index] - shift] - offset);
                }
                decoded = new String(out);
            } else {
                int length = bytes.length;
                char[] out = new char[length];
                for (; index < length; index++) {
                    int loopCounter = BannerClickResultListener.rotationCounter + 109;
                    BannerClickResultListener.rotationIndex = loopCounter % 128;
                    out[index] = (char) (table[bytes[length - 1 - index] + shift] - offset);
                }
                decoded = new String(out);
            }
            return decoded;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast lets a checked exception pass without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}

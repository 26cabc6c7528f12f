/*
 * Connects the MoPub in-app browser screen to the connector's event flow. setupListeners asks the
 * agent to watch the MoPubBrowser activity, keyed by a JSON built from its class name and a
 * decoded label, and destroy passes an identically built key to remove it. register subscribes to
 * three local events whose names join an ad-event prefix, one decoded character and the same
 * label. Each handler turns the incoming JSON into a browser displayed, clicked or closed event
 * and sends it.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.MoPubBrowser;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.attribution.BlockCipher;

import org.json.JSONObject;

final class MoPubBrowserIntegration extends MopubAdEventBuilder {

    MoPubBrowserIntegration(DralatecConnector agent) {
        super(agent);
    }

    @Override
    public void setupListeners() {
        getAgent().setupActivityListener(
                buildEventJson(MoPubBrowser.class.getName(),
                        MoPubBrowserIntegration.decryptString(new int[]{68354416, 1951360939, 1641674084, -998517128,
                                -2026036927, -166148720}, 12).intern()));
    }

    @Override
    public void register() {
        // Captured so the anonymous handlers can reach this instance, since `this` inside a
        // LocalEvent body refers to the handler itself.
        final MoPubBrowserIntegration integration = this;

        // Two ints decode to four characters and key 1 keeps only the first, so the name is
        // prefix, one character and the twelve-character label.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decryptString(new int[]{1570334136, -1112822414}, 1).intern()
                + MoPubBrowserIntegration.decryptString(new int[]{68354416, 1951360939,
                        1641674084, -998517128, -2026036927, -166148720}, 12).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... args) {
                // Only the incoming JSON feeds fillEventFields, with its other three inputs null,
                // and the varargs are ignored.
                integration.sendEvent(EVENT_BROWSER_DISPLAYED,
                        integration.fillEventFields(json, null, null, null));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + decryptString(new int[]{1570334136, -1112822414}, 1).intern()
                + MoPubBrowserIntegration.decryptString(new int[]{68354416, 1951360939,
                1641674084, -998517128, -2026036927, -166148720}, 12).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject jsonObject, Object... objects) {
                integration.sendEvent(EVENT_BROWSER_CLICKED,
                        integration.fillEventFields(jsonObject, null, null, null));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + decryptString(new int[]{1570334136, -1112822414}, 1).intern()
                + MoPubBrowserIntegration.decryptString(new int[]{68354416, 1951360939,
                1641674084, -998517128, -2026036927, -166148720}, 12).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... args) {
                integration.sendEvent(EVENT_BROWSER_CLOSED,
                        integration.fillEventFields(json, null, null, null));
            }
        });
    }

    @Override
    public void destroy() {
        getAgent().removeActivityListener(
                buildEventJson(MoPubBrowser.class.getName(), MoPubBrowserIntegration.decryptString(new int[]{68354416, 1951360939,
                1641674084, -998517128, -2026036927,
                -166148720}, 12).intern()));
    }

    /**
     * Key schedule handed to BlockCipher.transform for every string in this class; decryptString
     * only ever works on a clone, so these values stay as written.
     */
    private static int[] keyTable = {573534527,-407367528,-2033095919,-1075011021,941323721,-1759675999,
            467644223,-776713306,-128630431,-494080603,1681922561,1237221137,-701485426,-1003631750,
            -923118775,1647939670,608221852,-1016721610};


    // Decodes an obfuscated string and keeps its first "key" characters.
    private static String decryptString(int[] encryptedString, int key) {

        // Each call decodes with a fresh copy, so anything BlockCipher.transform writes into the table never
        // reaches later calls.
        int[] key_table = MoPubBrowserIntegration.keyTable.clone();
        // Each pair of ints yields four characters, so the buffer is twice the input length: six
        // ints give 12 characters, all of which key 12 keeps.
        char[] decrypted = new char[(encryptedString.length << 1)];
        char[] eparts = new char[(4)];

        // Steps two ints at a time and reads idx+1, so the input array must have an even length.
        for (int idx = 0; idx < encryptedString.length; idx += 2) {

            // The arithmetic shift and char cast keep the top 16 bits and the next line keeps the
            // bottom 16, so 0x00010002 splits into chars 1 and 2.
            eparts[0] = ((char) (encryptedString[(idx)] >> 16));
            eparts[1] = ((char) (encryptedString[(idx)]));
            eparts[2] = ((char) (encryptedString[(idx+1)] >> 16));
            eparts[3] = ((char) (encryptedString[(idx+1)]));
            // The result is read back from eparts, so transform rewrites the four characters in
            // place.
            BlockCipher.transform(eparts, key_table, false);
            decrypted[((idx) << 1)] = eparts[0];
            decrypted[((idx) << 1) + 1] = eparts[1];
            decrypted[((idx) << 1) + 2] = eparts[2];
            decrypted[((idx) << 1) + 3] = eparts[3];
        }
        // key must not exceed the decoded length, or the String constructor throws
        // IndexOutOfBoundsException.
        return new String(decrypted, 0, key);
    }
}

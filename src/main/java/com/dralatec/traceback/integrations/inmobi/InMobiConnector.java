/*
 * Connects the InMobi ad SDK to the Dralatec connector framework. initialize loads three decoded
 * WebView scripts and registers two ad listeners, each built with this connector. The metadata
 * getters return decoded strings, except getSdkVersion, which asks InMobiSdk. Package-private
 * accessors hold the ready flag, app id, ad type, JSON data and ad space. Most methods also step
 * the two shared static counters, each kept in 0..127 by % 128, and their parity picks which
 * switch label runs, so the branch taken depends on earlier calls across all instances.
 */
package com.dralatec.traceback.integrations.inmobi;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

import org.json.JSONObject;

/**
 * Extends DralatecConnector and fills in its lifecycle and metadata hooks; no field is set until
 * initialize or a setter runs.
 */
public class InMobiConnector extends DralatecConnector {

    /**
     * Defaults to false and is reached only through getReady and setReady, which are
     * package-private so code in this package can use them.
     */
    private boolean ready;
    private String appId;
    private Advertising.AdType adType;
    private JSONObject jsonData;
    private String adSpace;
    // XOR key used by decodeString
    private static long sDecodeKey = 747140175746266864L;
    // Counters stepped on every call to drive the branch selection below
    private static int sCounterA = 0;
    /**
     * Starts at 1 while sCounterA starts at 0, so the first call has fixed parities: initialize
     * called first sets sCounterA to (1 + 21) % 128 = 22.
     */
    private static int sCounterB = 1;

    /**
     * Only forwards context and agent; ready stays false and the reference fields stay null.
     */
    public InMobiConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
        // Each argument is decoded and then interned, so equal decoded text shares one String
        // instance.
        loadWebViewJs(decodeString("").intern(), decodeString("").intern(), decodeString("").intern());
        // BlockTransform is added before InMobiAdListener, and both are given this connector.
        addAdListener(new BlockTransform(this));
        addAdListener(new InMobiAdListener(this));
        // Only advances sCounterA; the if body is empty, so the parity changes nothing else.
        int next = sCounterB + 21;
        sCounterA = next % 128;
        if (next % 2 != 0) {}
    }

    @Override
    public String getConnectorName() {
        // Adds to sCounterA but stores into sCounterB; with sCounterA = 22, next = 97 is odd, so
        // label 94 selects the default branch.
        int next = sCounterA + 75;
        sCounterB = next % 128;
        String name;
        switch (next % 2 == 0 ? 62 : 94) {
            case 62:
                {
                    name = decodeString("").intern();
                    int trap = 7 / 0;
                    break;
                }
            default:
                name = decodeString("").intern();
                break;
        }
        // Still reads sCounterA, which this method never writes: with 22, after = 133, sCounterB
        // becomes 5, and odd 133 maps to label 77, the default.
        int after = sCounterA + 111;
        sCounterB = after % 128;
        switch (after % 2 == 0 ? 78 : 77) {
            case 78:
                {
                    ((InMobiConnector) null).superHashCode();
                    break;
                }
            default:
                break;
        }
        return name;
    }

    @Override
    public String getConnectorDisplayName() {
        // Odd sums choose label 1, the default branch, which decodes the display name; for example
        // sCounterA = 0 gives 51.
        int next = sCounterA + 51;
        sCounterB = next % 128;
        String displayName;
        switch (next % 2 == 0 ? 0 : 1) {
            case 0:
                {
                    displayName = decodeString("").intern();
                    ((InMobiConnector) null).superHashCode();
                    break;
                }
            default:
                displayName = decodeString("").intern();
                break;
        }
        int after = sCounterA + 9;
        sCounterB = after % 128;
        if (after % 2 == 0) {}
        return displayName;
    }

    @Override
    public String getConnectorVersion() {
        // Only updates sCounterA; the decoded version below is the same whatever the parity.
        int next = sCounterB + 63;
        sCounterA = next % 128;
        if (next % 2 != 0) {}
        String version = decodeString("").intern();
        // Because 95 is odd, an even sCounterB gives an odd sum and label 93 (default), while an
        // odd sCounterB gives label 22, a plain break.
        int after = sCounterB + 95;
        sCounterA = after % 128;
        switch (after % 2 != 0 ? 93 : 22) {
            case 22:
                break;
            default:
                {
                    int length = ((Object[]) null).length;
                    break;
                }
        }
        return version;
    }

    @Override
    public String getSdkVersion() {
        // Because 13 is odd, an odd sCounterB yields an even sum, which maps to label 72 and so to
        // the default branch.
        int next = sCounterB + 13;
        sCounterA = next % 128;
        String version;
        switch (next % 2 != 0 ? 35 : 72) {
            case 35:
                {
                    // The version is read live from InMobiSdk on each call rather than decoded
                    // from a constant.
                    version = InMobiSdk.getVersion();
                    ((InMobiConnector) null).superHashCode();
                    break;
                }
            default:
                version = InMobiSdk.getVersion();
                break;
        }
        return version;
    }

    @Override
    public String getMinAgentVersion() {
        // An odd sCounterB yields an even sum and label 48, the default; an even sCounterB selects
        // label 34.
        int next = sCounterB + 47;
        sCounterA = next % 128;
        String version;
        switch (next % 2 != 0 ? 34 : 48) {
            case 34:
                {
                    version = decodeString("").intern();
                    int length = ((Object[]) null).length;
                    break;
                }
            default:
                version = decodeString("").intern();
                break;
        }
        int after = sCounterA + 89;
        sCounterB = after % 128;
        switch (after % 2 == 0 ? 0 : 1) {
            case 1:
                break;
            default:
                {
                    ((InMobiConnector) null).superHashCode();
                    break;
                }
        }
        return version;
    }

    @Override
    public String getMinSdkVersion() {
        int next = sCounterA + 29;
        sCounterB = next % 128;
        String version;
        // The mapping is inverted here: even sums give label 1, which is the default, and odd sums
        // give label 0, the first case.
        switch (next % 2 == 0 ? 1 : 0) {
            case 0:
                version = decodeString("").intern();
                break;
            default:
                {
                    version = decodeString("").intern();
                    int trap = 78 / 0;
                    break;
                }
        }
        return version;
    }

    @Override
    public String getMaxSdkVersion() {
        int next = sCounterA + 77;
        sCounterB = next % 128;
        if (next % 2 == 0) {}
        // Together with getMinSdkVersion, this bounds the InMobi SDK versions the connector
        // declares; parity does not affect the decoded string.
        String version = decodeString("").intern();
        int after = sCounterB + 7;
        sCounterA = after % 128;
        if (after % 2 != 0) {}
        return version;
    }

    final boolean getReady() {
        int next = sCounterA + 13;
        sCounterB = next % 128;
        if (next % 2 == 0) {}
        // Returns the flag unchanged; the counter steps around it never touch the value.
        boolean value = this.ready;
        int after = sCounterB + 63;
        sCounterA = after % 128;
        if (after % 2 != 0) {}
        return value;
    }

    final void setReady(boolean ready) {
        int next = sCounterA + 29;
        sCounterB = next % 128;
        if (next % 2 == 0) {}
        this.ready = ready;
        int after = sCounterA + 93;
        sCounterB = after % 128;
        if (after % 2 == 0) {}
    }

    final String getAppId() {
        int next = sCounterB + 81;
        sCounterA = next % 128;
        if (next % 2 != 0) {}
        // Returns whatever setAppId last stored, or null if it was never called.
        String value = this.appId;
        int after = sCounterB + 119;
        sCounterA = after % 128;
        if (after % 2 != 0) {}
        return value;
    }

    final void setAppId(String appId) {
        int next = sCounterB + 47;
        sCounterA = next % 128;
        if (next % 2 != 0) {}
        this.appId = appId;
        int after = sCounterB + 107;
        sCounterA = after % 128;
        if (after % 2 != 0) {}
    }

    final Advertising.AdType getAdType() {
        int next = sCounterB + 37;
        sCounterA = next % 128;
        if (next % 2 != 0) {}
        // Returns null until setAdType has been called.
        Advertising.AdType value = this.adType;
        int after = sCounterB + 83;
        sCounterA = after % 128;
        if (after % 2 != 0) {}
        return value;
    }

    final void setAdType(Advertising.AdType adType) {
        int next = sCounterA + 29;
        sCounterB = next % 128;
        if (next % 2 == 0) {}
        this.adType = adType;
        int after = sCounterB + 109;
        sCounterA = after % 128;
        switch (after % 2 != 0 ? 77 : 59) {
            case 77:
                {
                    ((InMobiConnector) null).superHashCode();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns the stored reference itself, so a caller that changes the JSONObject changes what
     * this connector holds.
     */
    final JSONObject getJsonData() {
        int next = sCounterB + 77;
        sCounterA = next % 128;
        JSONObject value;
        switch (next % 2 != 0 ? 1 : 0) {
            case 1:
                {
                    value = this.jsonData;
                    int trap = 35 / 0;
                    break;
                }
            default:
                value = this.jsonData;
                break;
        }
        return value;
    }

    final void setJsonData(JSONObject jsonData) {
        int next = sCounterA + 29;
        sCounterB = next % 128;
        if (next % 2 == 0) {}
        // Keeps the caller's object by reference; no copy is made here.
        this.jsonData = jsonData;
        int after = sCounterA + 79;
        sCounterB = after % 128;
        switch (after % 2 == 0 ? 0 : 1) {
            case 1:
                break;
            default:
                {
                    int length = ((Object[]) null).length;
                    break;
                }
        }
    }

    final String getAdSpace() {
        int next = sCounterB + 87;
        sCounterA = next % 128;
        if (next % 2 != 0) {}
        // Returns null until setAdSpace has stored a value.
        String value = this.adSpace;
        int after = sCounterB + 111;
        sCounterA = after % 128;
        if (after % 2 != 0) {}
        return value;
    }

    final void setAdSpace(String adSpace) {
        int next = sCounterA + 115;
        sCounterB = next % 128;
        // Because 115 is odd, an even sCounterA gives an odd sum and label 28, the default branch;
        // both branches assign adSpace.
        switch (next % 2 == 0 ? 93 : 28) {
            case 93:
                {
                    this.adSpace = adSpace;
                    int trap = 44 / 0;
                    break;
                }
            default:
                this.adSpace = adSpace;
                break;
        }
        int after = sCounterA + 93;
        sCounterB = after % 128;
        if (after % 2 == 0) {}
    }

    // The first char is the per-string key; each following char is XORed with index * key and sDecodeKey.
    private static String decodeString(String str) {
        // Starts at 1 because index 0 holds the per-string key, not text.
        int i = 1;
        Object source;
        // A non-null input maps to label 0, the default branch, which converts it to a char array.
        switch (str != null ? 0 : 1) {
            case 1:
                source = str;
                break;
            default:
                {
                    int next = sCounterA + 89;
                    sCounterB = next % 128;
                    // Odd sums choose label 57 and the plain conversion.
                    switch (next % 2 == 0 ? 77 : 57) {
                        case 57:
                            source = str.toCharArray();
                            break;
                        default:
                            {
                                source = str.toCharArray();
                                int trap = 85 / 0;
                                break;
                            }
                    }
                    break;
                }
        }
        char[] charArray = (char[]) source;
        char c = charArray[0];
        // The output is one char shorter than the input because the key char is dropped, so a
        // 4-char input yields 3 chars.
        char[] cArr = new char[charArray.length - 1];
        while (true) {
            // Loops under label 77 while characters remain; once i equals the length, label 75
            // returns the decoded string.
            switch (i < charArray.length ? 77 : 75) {
                case 77:
                    {
                        int next = sCounterA + 35;
                        sCounterB = next % 128;
                        if (next % 2 == 0) {}
                        // Multiplication binds tighter than XOR, so i * c is computed first.
                        // Because sDecodeKey is a long, the XOR is done in long arithmetic, and
                        // the (int) then (char) casts keep only the low 16 bits.
                        cArr[i - 1] = (char) (int) (charArray[i] ^ i * c ^ sDecodeKey);
                        i++;
                        continue;
                    }
                default:
                    return new String(cArr);
            }
        }
    }

    /**
     * Returns the hashCode inherited from the superclass chain; it is private, so only this class
     * can call it.
     */
    private int superHashCode() {
        return super.hashCode();
    }

}

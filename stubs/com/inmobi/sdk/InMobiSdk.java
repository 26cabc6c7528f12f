// Stand-in for the InMobi SDK: only the members this project calls.
package com.inmobi.sdk;

public final class InMobiSdk {

    private InMobiSdk() {
    }

    /**
     * The SDK's version: this stand-in's own, which names it.
     */
    public static String getVersion() {
        return "stand-in";
    }
}

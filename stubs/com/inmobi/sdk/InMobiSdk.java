// Stand-in for the InMobi SDK: only the members this project calls.
package com.inmobi.sdk;

public final class InMobiSdk {

    private InMobiSdk() {
    }

    /**
     * The SDK's version: this stand-in was given none.
     */
    public static String getVersion() {
        return null;
    }
}

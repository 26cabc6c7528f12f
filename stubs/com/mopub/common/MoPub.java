// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.common;

/**
 * The SDK's entry point; the project only reads its version.
 */
public final class MoPub {

    /**
     * The SDK's version: this stand-in was given none.
     */
    public static final String SDK_VERSION = null;

    private MoPub() {
    }
}

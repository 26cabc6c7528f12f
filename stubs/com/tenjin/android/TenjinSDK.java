// Stand-in for the Tenjin SDK: only the members this project calls.
package com.tenjin.android;

import android.content.Context;

/**
 * The Tenjin SDK's entry point.
 */
public final class TenjinSDK {

    private static TenjinSDK instance;

    private TenjinSDK() {
    }

    public static synchronized TenjinSDK getInstance(Context context) {
        if (instance == null) {
            instance = new TenjinSDK();
        }
        return instance;
    }

    /**
     * Reports the app's start to Tenjin: this stand-in has no server to report to.
     */
    public void connect() {
    }
}

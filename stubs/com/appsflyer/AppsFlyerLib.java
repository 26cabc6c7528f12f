// Stand-in for the AppsFlyer SDK: only the members this project calls.
package com.appsflyer;

import android.content.Context;

/**
 * The AppsFlyer SDK's entry point.
 */
public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The AppsFlyer id of this install: this stand-in was given none.
     */
    public String getAppsFlyerUID(Context context) {
        // Null here; the SDK returns this install's id.
        return null;
    }
}

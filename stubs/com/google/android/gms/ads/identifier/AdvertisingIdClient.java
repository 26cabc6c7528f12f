// Stand-in for Google Play services' advertising id client: only the members this project calls.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    /**
     * The device's advertising id info: this stand-in has no id service, so its info holds no id.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        // Never throws; Play services' version refuses the main thread.
        return new Info();
    }

    public static final class Info {

        public String getId() {
            return null;
        }
    }
}

/*
 * Lazily creates one shared instance that keeps the application context. It reads the advertising
 * id from the system's secure settings and delegates the general id to DeviceInfoCollector.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's ids where Google's advertising id client can't give one: the advertising id that the system settings
 * hold on devices without Google Play services.
 */
final class DeviceIdProvider {
    private static final String ADVERTISING_ID = "advertising_id";
    /**
     * Set on the first getInstance call; later calls ignore the context they pass.
     */
    private static DeviceIdProvider instance;

    private final Context context;

    private DeviceIdProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdProvider(context);
        }
        return instance;
    }

    String getAdvertisingId() {
        // Returns null when the secure settings hold no advertising_id value.
        return Settings.Secure.getString(context.getContentResolver(), ADVERTISING_ID);
    }

    /** The advertising id, or else the Android id. */
    String getId() {
        return DeviceInfoCollector.getDeviceId(context);
    }
}

/*
 * String constants in one place: intent actions built on the library's package prefix, and the
 * JSON keys carried in those events. ConnectorAdListener re-exports many of them, so sender and
 * receiver always refer to the same string, and changing a value renames it for both sides at
 * once.
 */
package com.dralatec.traceback.attribution;

/**
 * The actions of the ad events that {@link AdEventHandler} listens on, and the keys that it reads from them; and the
 * connectivity actions that {@link ConnectivityReceiver} sends.
 */
public final class BroadcastActions {
    /**
     * Every action except SESSION_START starts with this prefix, so AD_DISPLAYED becomes
     * com.dralatec.traceback.AD_DISPLAYED.
     */
    private static final String PREFIX = "com.dralatec.traceback.";

    /**
     * This action has no prefix; it takes its value from EventKeys.APP_FOREGROUND, so it always
     * equals that constant.
     */
    public static final String SESSION_START = EventKeys.APP_FOREGROUND;
    public static final String AD_DISPLAYED = PREFIX + "AD_DISPLAYED";
    public static final String AD_CLICKED = PREFIX + "AD_CLICKED";
    public static final String AD_CLOSED = PREFIX + "AD_CLOSED";
    public static final String PASSTHROUGH_EVENT = PREFIX + "PASSTHROUGH_EVENT";
    public static final String DEFERRED_EVENT = PREFIX + "DEFERRED_EVENT";
    public static final String SIMPLE_EVENT = PREFIX + "SIMPLE_EVENT";
    public static final String TIMED_EVENT = PREFIX + "TIMED_EVENT";
    public static final String EXPIRY_CLEARED_EVENT = PREFIX + "EXPIRY_CLEARED_EVENT";
    public static final String ELAPSED_EVENT = PREFIX + "ELAPSED_EVENT";
    public static final String ELAPSED_UPDATE_EVENT = PREFIX + "ELAPSED_UPDATE_EVENT";
    public static final String ELAPSED_STATE_EVENT = PREFIX + "ELAPSED_STATE_EVENT";
    public static final String CLICK_STORED_EVENT = PREFIX + "CLICK_STORED_EVENT";
    public static final String IMPRESSION_FLAGGED = PREFIX + "IMPRESSION_FLAGGED";
    public static final String IMPRESSION_CHECKED = PREFIX + "IMPRESSION_CHECKED";
    public static final String IMPRESSION_COUNTED = PREFIX + "IMPRESSION_COUNTED";
    public static final String NOTIFY_EVENT = PREFIX + "NOTIFY_EVENT";
    public static final String STORED_EVENT = PREFIX + "STORED_EVENT";
    public static final String EXTRA_EVENT = PREFIX + "EXTRA_EVENT";
    public static final String NETWORK_AVAILABLE = PREFIX + "NETWORK_AVAILABLE";
    public static final String NETWORK_UNAVAILABLE = PREFIX + "NETWORK_UNAVAILABLE";

    /**
     * From here on the constants are JSON keys inside an event's payload, not actions, and they
     * carry no prefix.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String AD_ID = "ad_id";
    public static final String AD_TYPE = "ad_type";
    public static final String AD_SOURCE = "ad_source";
    public static final String IS_CACHED = "is_cached";
    public static final String ELAPSED_TIME = "elapsed_time";
    public static final String TRACK_DISPLAY = "track_display";
    public static final String FORCE_DISPLAY = "force_display";
    public static final String SKIP_DISPLAY_NOTIFY = "skip_display_notify";
    public static final String DESTINATION_URL = "destination_url";
    public static final String DESTINATION_PACKAGE = "destination_package";
    public static final String ADVERTISER_ID = "advertiser_id";
    public static final String ADVERTISER_ID_TYPE = "advertiser_id_type";
    public static final String LINK_URL = "link_url";
    public static final String FALLBACK_LINK_URL = "fallback_link_url";
    public static final String RAW_USER_ID_KEY = "raw_user_id";
}

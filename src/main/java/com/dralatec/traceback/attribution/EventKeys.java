/*
 * Constants shared across the library. They include local event action names built from one
 * package prefix, aliases onto BroadcastActions for the ad and connectivity events, and the JSON
 * keys of connector rules and event payloads. Several names are aliases of the same string, so
 * code matching either name sees the same event or key.
 */
package com.dralatec.traceback.attribution;

/**
 * The names of the library's local events and of the keys and extras that they carry.
 */
public final class EventKeys {
    /**
     * Prefixes every action and extra that is defined with it below.
     */
    private static final String PREFIX = "com.dralatec.traceback.";

    // The extras of a local event, as LocalEventManager and AppState write them and TraceUtils reads them
    public static final String DATA_EXTRA = PREFIX + "DATA";
    public static final String ARG_PREFIX = PREFIX + "ARG_";
    /**
     * Aliases of the two extras above; reading or writing with either name uses the same key.
     */
    public static final String EXTRA_ACTIVITY_INFO = DATA_EXTRA;
    public static final String EXTRA_ARG_PREFIX = ARG_PREFIX;

    public static final String EVENT_PREFIX = PREFIX + "EVENT";
    public static final String EVENT_FRAME_REQUEST = PREFIX + "FRAME_REQUEST";
    /**
     * These two take their strings from BroadcastActions rather than from the prefix.
     */
    public static final String CONNECTIVITY_CHANGE = BroadcastActions.NETWORK_AVAILABLE;
    public static final String TRACKED_APP_INSTALLED = BroadcastActions.EXPIRY_CLEARED_EVENT;

    /**
     * ViewTracker listens for ACTIVITY_RESUMED to request a frame and for ACTIVITY_DESTROYED to
     * post closes.
     */
    public static final String ACTIVITY_CREATED = PREFIX + "ACTIVITY_CREATED";
    public static final String ACTIVITY_STARTED = PREFIX + "ACTIVITY_STARTED";
    public static final String ACTIVITY_RESUMED = PREFIX + "ACTIVITY_RESUMED";
    public static final String ACTIVITY_PAUSED = PREFIX + "ACTIVITY_PAUSED";
    public static final String ACTIVITY_STOPPED = PREFIX + "ACTIVITY_STOPPED";
    public static final String ACTIVITY_SAVE_INSTANCE_STATE = PREFIX + "ACTIVITY_SAVE_INSTANCE_STATE";
    public static final String ACTIVITY_DESTROYED = PREFIX + "ACTIVITY_DESTROYED";
    public static final String APP_FOREGROUND = PREFIX + "APP_FOREGROUND";
    public static final String APP_BACKGROUND = PREFIX + "APP_BACKGROUND";

    // The ad events that AdEventPoster posts, and the keys of their payload
    public static final String EVENT_AD_PRIMARY = BroadcastActions.AD_DISPLAYED;
    public static final String EVENT_AD_PRIMARY_DETAILS = BroadcastActions.STORED_EVENT;
    public static final String EVENT_AD_SINGLE = BroadcastActions.AD_CLICKED;
    public static final String EVENT_AD_SECONDARY = BroadcastActions.AD_CLOSED;
    public static final String KEY_OBJECT_HASH = BroadcastActions.AD_ID;
    public static final String KEY_AD_TYPE = BroadcastActions.AD_TYPE;
    public static final String KEY_AD_TAG = BroadcastActions.AD_SOURCE;
    public static final String KEY_ADVERTISER_ID = BroadcastActions.ADVERTISER_ID;
    public static final String KEY_ADVERTISER_ID_TYPE = BroadcastActions.ADVERTISER_ID_TYPE;

    // The events that the listener engine posts for a connector's rule: the name, RULE_SEPARATOR, then the rule's name
    public static final String INTG_AD_DISPLAYED = PREFIX + "INTG_AD_DISPLAYED";
    public static final String INTG_AD_CLICKED = PREFIX + "INTG_AD_CLICKED";
    public static final String INTG_AD_CLOSED = PREFIX + "INTG_AD_CLOSED";
    /**
     * Example as ViewTracker builds it: a displayed view of a rule named "banner" posts
     * "com.dralatec.traceback.INTG_AD_DISPLAYED:banner"; a rule without a name leaves nothing
     * after the colon.
     */
    public static final String RULE_SEPARATOR = ":";

    // The keys of a connector's rule
    public static final String RULE_CLASS = "class";
    public static final String RULE_NAME = "name";
    public static final String RULE_SCRIPT = "script";
    public static final String RULE_PAGE_URL = "page_url";
    public static final String RULE_OPEN_CODES = "open_codes";
    public static final String RULE_EXPECTS_PAGE_CHANGE = "expects_page_change";
    public static final String RULE_OPENS_INTENT_URLS = "opens_intent_urls";

    public static final String KEY_CLASS_NAME = "class_name";
    public static final String CONNECTOR_VERSION = "connector_version";
    public static final String SDK_VERSION = "sdk_version";
    public static final String INTERNAL_PARAM = "internal";
    public static final String URL = "url";

    public static final String TYPE = "type";
    public static final String ORIGINAL_URL = "original_url";
    public static final String SHOULD_PROCESS = "should_process";

    public static final String DEFAULT_KEY_1 = "default_key_1";
    public static final String DEFAULT_KEY_2 = "default_key_2";
    public static final String DEFAULT_KEY_3 = "default_key_3";
    public static final String DEFAULT_KEY_4 = "default_key_4";
    public static final String DEFAULT_KEY_5 = "default_key_5";
    public static final String DEFAULT_KEY_6 = "default_key_6";
    public static final String DEFAULT_KEY_7 = "default_key_7";
    public static final String IGNORED_KEY_1 = "ignored_key_1";
    public static final String IGNORED_KEY_2 = "ignored_key_2";
}

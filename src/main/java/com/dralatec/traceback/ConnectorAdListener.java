/*
 * Base for one ad integration inside a connector. A subclass hooks an ad SDK in setupListeners,
 * subscribes to local broadcast events in register and tears down in destroy; DralatecConnector
 * calls these in that order and calls unregisterEvents after destroy. Events go out through
 * sendEvent on the local broadcast bus. Every LocalEvent subscribed through registerForEvent is
 * remembered so that it can be unregistered later. postOnMainThread moves work to the UI thread,
 * and onCallbackReceived moves it to the connector thread.
 */
package com.dralatec.traceback;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.attribution.BroadcastActions;
import com.dralatec.traceback.attribution.EventKeys;
import com.dralatec.traceback.attribution.TraceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The base of a connector's ad integrations: sets up the library's listeners, hears the events they post and sends ad events.
 */
public abstract class ConnectorAdListener {
    /**
     * Aliases of BroadcastActions, so subclasses post under exactly the action strings defined
     * there.
     */
    public static final String EVENT_AD_DISPLAYED = BroadcastActions.AD_DISPLAYED;
    public static final String EVENT_AD_CLICKED = BroadcastActions.AD_CLICKED;
    public static final String EVENT_AD_CLOSED = BroadcastActions.AD_CLOSED;
    public static final String EVENT_IMP_EXTRA = BroadcastActions.IMPRESSION_COUNTED;
    public static final String EVENT_CLICK_EXTRA = BroadcastActions.CLICK_STORED_EVENT;
    public static final String EVENT_VIDEO_COMPLETED = BroadcastActions.TIMED_EVENT;
    public static final String EVENT_BROWSER_DISPLAYED = BroadcastActions.ELAPSED_EVENT;
    public static final String EVENT_BROWSER_CLICKED = BroadcastActions.ELAPSED_UPDATE_EVENT;
    public static final String EVENT_BROWSER_CLOSED = BroadcastActions.ELAPSED_STATE_EVENT;

    /**
     * Names taken from EventKeys rather than BroadcastActions.
     */
    public static final String EVENT_INTG_AD_DISPLAYED = EventKeys.INTG_AD_DISPLAYED;
    public static final String EVENT_INTG_AD_CLICKED = EventKeys.INTG_AD_CLICKED;
    public static final String EVENT_INTG_AD_CLOSED = EventKeys.INTG_AD_CLOSED;

    /**
     * Keys inside an event's JSON payload; most alias BroadcastActions keys, and the rest are
     * literal strings defined here.
     */
    public static final String EVENT_KEY_AD_HASH = BroadcastActions.AD_ID;
    public static final String EVENT_KEY_AD_TYPE = BroadcastActions.AD_TYPE;
    public static final String EVENT_KEY_INTEGRATION = BroadcastActions.AD_SOURCE;
    public static final String EVENT_KEY_ADVERTISER_ID = BroadcastActions.ADVERTISER_ID;
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = BroadcastActions.ADVERTISER_ID_TYPE;
    public static final String EVENT_KEY_DESTINATION_URL = BroadcastActions.DESTINATION_URL;
    public static final String EVENT_KEY_AD_PACKAGE = BroadcastActions.DESTINATION_PACKAGE;
    public static final String EVENT_KEY_CLICK_URL = BroadcastActions.LINK_URL;
    public static final String EVENT_KEY_TIMESTAMP = BroadcastActions.TIMESTAMP;
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    public static final String EVENT_KEY_SOURCE_URL = "source_url";
    public static final String EVENT_KEY_ADVERTISER_ID_SOURCE = "advertiser_id_source";
    public static final String EVENT_KEY_EMPTY = "empty";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
    public static final String EVENT_KEY_PLGN = "plgn";

    private final DralatecConnector connector;
    /**
     * Bound to the main looper at construction, so postOnMainThread runs its runnable on the UI
     * thread whichever thread calls it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every LocalEvent passed to registerForEvent, so that unregisterEvents can remove each one;
     * the list is not synchronized.
     */
    private final List<LocalEvent> registeredEvents = new ArrayList<LocalEvent>();

    public ConnectorAdListener(DralatecConnector connector) {
        this.connector = connector;
    }

    public IAgent getAgent() {
        return connector.getAgent();
    }

    public DralatecConnector getConnector() {
        return connector;
    }

    protected String getWebViewJs() {
        return connector.getWebViewJs();
    }

    /** Sets up the library's listeners that post this integration's events. */
    public void setupListeners() {
    }

    /** Registers for this integration's events. */
    public void register() {
    }

    /** Removes the listeners that {@link #setupListeners()} set up. */
    public void destroy() {
    }

    /** Reads the first field of the class that the definition describes from the object; null when there is none. */
    protected Object getObject(Class clazz, Object object, FieldDefinition definition) {
        // A field the search does not find and an IllegalAccessException both give null, so a
        // caller cannot tell the two cases apart.
        Field field = TraceUtils.findFieldByDefinition(clazz, definition);
        if (field == null) {
            return null;
        }
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    protected void callUtilsJsFunction(JsCallback callback, String function, String... args) {
        // The cast passes the strings on as the varargs array, so a call with "a" and "b" reaches
        // the function as two arguments.
        getAgent().evaluateJs(callback, function, (Object[]) args);
    }

    public void sendEvent(String name, JSONObject json) {
        // Posts with no extra objects, so receivers get only the JSON under the DATA_EXTRA key
        // that LocalEventManager writes.
        LocalEventManager.post(connector.getContext(), name, json);
    }

    protected void registerForEvent(String name, LocalEvent event) {
        // The event is recorded only after the receiver registration returns, so a registration
        // that throws leaves nothing in the list to unregister.
        TraceUtils.registerReceiver(connector.getContext(), name, event);
        registeredEvents.add(event);
    }

    /**
     * Package-private and final, so subclasses cannot override it; DralatecConnector.shutdown
     * calls it right after destroy.
     */
    final void unregisterEvents() {
        for (LocalEvent event : registeredEvents) {
            TraceUtils.unregisterReceiver(connector.getContext(), event);
        }
        // Clearing the list makes a second call do nothing.
        registeredEvents.clear();
    }

    public void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs a callback of the ad SDK on the connector's thread. */
    public void onCallbackReceived(CallbackSafeRunnable runnable) {
        // Posts to the agent's connector handler, so the runnable runs on that thread later, never
        // before this method returns, whichever SDK thread delivered the callback.
        getAgent().getConnectorHandler().post(runnable);
    }
}

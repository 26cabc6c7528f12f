/*
 * Base for a subscriber on the local broadcast bus. Subclasses implement onEvent, and the code
 * that registers the subscriber stores the receiver and the action filter through
 * setBroadcastReceiver, so that TraceUtils can unregister it later.
 */
package com.dralatec.traceback;

import android.content.BroadcastReceiver;

import org.json.JSONObject;

/**
 * A listener for an event on the local broadcast bus; the receiver and the filter it is registered with are kept so that it can be unregistered.
 */
public abstract class LocalEvent {
    private BroadcastReceiver broadcastReceiver;
    private String eventFilter;

    public abstract void onEvent(JSONObject json, Object... objects);

    public final BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    public final String getEventFilter() {
        return eventFilter;
    }

    public final void setBroadcastReceiver(BroadcastReceiver receiver, String eventFilter) {
        this.broadcastReceiver = receiver;
        this.eventFilter = eventFilter;
    }

    /** Returns the object posted at the index, or null when the event carries fewer. */
    public static Object getParam(int index, Object[] objects) {
        // Guards against both a null array and an index past the end: for the objects a and b,
        // getParam(2, ...) returns null. A negative index still throws.
        return objects != null && index < objects.length ? objects[index] : null;
    }
}

package com.dralatec.traceback;

import android.content.BroadcastReceiver;

import org.json.JSONObject;

/**
 * A listener for an event on the local broadcast bus; the receiver it is registered with is kept so that it can be unregistered.
 */
public abstract class LocalEvent {
    private BroadcastReceiver broadcastReceiver;

    public abstract void onEvent(JSONObject json, Object... objects);

    public final BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    public final void setBroadcastReceiver(BroadcastReceiver receiver) {
        this.broadcastReceiver = receiver;
    }

    /** Returns the object posted at the index, or null when the event carries fewer. */
    public static Object getParam(int index, Object[] objects) {
        return objects != null && index < objects.length ? objects[index] : null;
    }
}

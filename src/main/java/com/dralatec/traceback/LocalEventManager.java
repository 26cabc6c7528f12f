/*
 * Sends an event to receivers in the same process: the JSON goes in as a string extra, and each
 * extra object is stored through TraceUtils.storePending, whose result is put under ARG_PREFIX
 * plus the object's index.
 */
package com.dralatec.traceback;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dralatec.traceback.attribution.EventKeys;
import com.dralatec.traceback.attribution.TraceUtils;

import org.json.JSONObject;

/**
 * Posts events on the local broadcast bus in the form that {@link TraceUtils#registerReceiver} reads.
 */
public final class LocalEventManager {

    public static void post(Context context, String action, JSONObject json, Object... objects) {
        // json must not be null, since toString is called on it directly.
        Intent intent = new Intent(action).putExtra(EventKeys.DATA_EXTRA, json.toString());
        for (int i = 0; i < objects.length; i++) {
            // Indices start at 0, so two objects become ARG_PREFIX+0 and ARG_PREFIX+1.
            intent.putExtra(EventKeys.ARG_PREFIX + i, TraceUtils.storePending(objects[i], action));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

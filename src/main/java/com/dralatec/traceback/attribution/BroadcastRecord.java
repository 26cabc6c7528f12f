/*
 * Stamps a JSON record with an int delivery state under the key state, replacing any state written
 * before.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks a queued record with the state of its delivery.
 */
final class BroadcastRecord {
    static final String STATE = "state";

    static void apply(JSONObject record, int state) {
        try {
            record.put(STATE, state);
        } catch (JSONException ignored) {
            // The key is a constant, so this cannot happen
        }
    }
}

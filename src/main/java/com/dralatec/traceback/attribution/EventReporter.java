/*
 * Turns the library's own reports into tracked events with a fixed payload shape, all going
 * through TracebackManager.track with no tag. Errors and messages share the tag, message and
 * location keys. Errors add a stack trace, data and the send-now flag; messages add details.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the library's own events to the manager's tracking: the ad events, reported values, and the errors and
 * messages that {@link TraceLogger} reports.
 */
final class EventReporter {
    static final String ERROR_EVENT = "error";
    static final String MESSAGE_EVENT = "message";
    static final String VALUE = "value";

    private final TracebackManager manager;

    EventReporter(TracebackManager manager) {
        this.manager = manager;
    }

    final void dispatch(String name, JSONObject attributes) {
        manager.track(name, attributes, null);
    }

    final void report(String name, String value) {
        // Example: report("x", "42") tracks an event named "x" with the attributes {"value":"42"}.
        dispatch(name, put(new JSONObject(), VALUE, value));
    }

    final void reportError(String tag, String message, String location, String stackTrace, JSONObject data, boolean sendNow) {
        JSONObject error = describe(tag, message, location);
        put(error, "stack_trace", stackTrace);
        put(error, "data", data);
        // sendNow is only stored in the payload; this method queues the error like any other
        // event.
        put(error, "send_now", sendNow);
        dispatch(ERROR_EVENT, error);
    }

    final void reportMessage(String tag, String message, String location, String details) {
        dispatch(MESSAGE_EVENT, put(describe(tag, message, location), "details", details));
    }

    private static JSONObject describe(String tag, String message, String location) {
        JSONObject json = new JSONObject();
        put(json, "tag", tag);
        put(json, "message", message);
        return put(json, "location", location);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            // In org.json a null value removes the key instead of storing null, so arguments that
            // are null leave their key out of the payload.
            json.put(key, value);
        } catch (JSONException ignored) {
            // The keys are constants, so this cannot happen
        }
        return json;
    }
}

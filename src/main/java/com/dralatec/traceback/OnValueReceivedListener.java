/*
 * A callback that is handed a key and the value that arrived for it.
 */
package com.dralatec.traceback;

/**
 * Receives a value fetched from the server.
 */
public interface OnValueReceivedListener {
    void onValueReceived(String key, String value);
}

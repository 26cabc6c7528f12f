/*
 * Holds the server-sent settings as one JSON object, starting from the copy kept in the store
 * under CONFIG_KEY. load asks the fetcher for the value. update is then called twice: once with
 * the value returned at once, and again from the fetch callback. Each call swaps in the new object
 * and tells a snapshot of the listeners outside the lock. The getters read keys with defaults
 * under the same lock. save writes the object back only after an update has marked it unsaved.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings that the server sends the library: the connectors left out, how often values are fetched again, whether
 * they are fetched at all, and the events left out. The last config is kept in the store; its listeners are told each
 * time it changes, and at once when they are added after it has been loaded.
 */
final class ConfigManager {
    static final String CONFIG_KEY = "config";
    static final String CONFIG_LOCATION = "android";
    private static final String WHITELIST = "whitelist";
    private static final String REFRESH_INTERVAL = "refresh_interval";
    private static final String AUTO_SEND = "auto_send";
    private static final String DISABLED_EVENTS = "disabled_events";
    private static final String ITEMS = "items";
    /**
     * One day in milliseconds (86,400,000), used when the config has no refresh_interval.
     */
    private static final long DEFAULT_REFRESH_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private final KeevaStore store;
    private final List<DispatchCallback> listeners = new ArrayList<DispatchCallback>();
    private JSONObject config;
    /**
     * Stays false until the first update; addListener calls a new listener at once only when it is
     * true.
     */
    private boolean loaded;
    /**
     * Starts true because the config just came from the store; each accepted update clears it.
     */
    private boolean saved = true;

    ConfigManager(KeevaStore store) {
        this.store = store;
        // A missing or unparseable stored value gives an empty object, so every getter falls back
        // to its default.
        this.config = parse(store.getValue(CONFIG_KEY));
    }

    /** Loads the config through the fetcher: the cached one at once, the server's when it arrives. */
    final void load(ValueFetcher fetcher) {
        // The value the fetcher returns right away is applied first. The listener may apply the
        // server's value later, and update skips it if its content is the same.
        update(fetcher.requestValue(CONFIG_KEY, CONFIG_LOCATION, new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String key, String value) {
                update(value);
            }
        }));
    }

    final void update(String value) {
        List<DispatchCallback> toNotify;
        synchronized (this) {
            // A null value keeps the current object, but it still counts as the first load, so
            // listeners are told once even without a value. A string that fails to parse becomes
            // an empty object.
            JSONObject next = value != null ? parse(value) : config;
            // The content comparison applies only after the first load, so the first update always
            // sets loaded and notifies listeners.
            if (loaded && next.toString().equals(config.toString())) {
                return;
            }
            config = next;
            loaded = true;
            saved = false;
            // The listener list is copied inside the lock and called outside it. Listeners
            // therefore run without holding this lock, and one added meanwhile does not change the
            // loop.
            toNotify = new ArrayList<DispatchCallback>(listeners);
        }
        for (DispatchCallback listener : toNotify) {
            listener.onConfigChanged(this);
        }
    }

    final void addListener(DispatchCallback listener) {
        boolean notify;
        synchronized (this) {
            listeners.add(listener);
            // A listener added after the first update is told at once here; one added before it
            // hears from the next update.
            notify = loaded;
        }
        if (notify) {
            listener.onConfigChanged(this);
        }
    }

    final synchronized List<String> getWhitelist() {
        // A new empty list is passed on each call, so callers never share one default instance.
        return JsonHelper.readStringList(config, WHITELIST, new ArrayList<String>());
    }

    final synchronized long getRefreshInterval() {
        return config.optLong(REFRESH_INTERVAL, DEFAULT_REFRESH_INTERVAL);
    }

    final synchronized boolean isAutoSend() {
        // Auto-sending stays on when the key is absent.
        return config.optBoolean(AUTO_SEND, true);
    }

    final synchronized List<String> getDisabledEvents() {
        return JsonHelper.readStringList(config, DISABLED_EVENTS, new ArrayList<String>());
    }

    final synchronized List<String> getItems() {
        return JsonHelper.readStringList(config, ITEMS, new ArrayList<String>());
    }

    /** Keeps the current config in the store, if it changed since, so that the next start begins with it. */
    final synchronized void save() {
        // Skips the write when no update has happened since the last save or since the stored copy
        // was read.
        if (!saved) {
            store.putValue(CONFIG_KEY, config.toString());
            saved = true;
        }
    }

    private static JSONObject parse(String value) {
        try {
            return value != null ? new JSONObject(value) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

/*
 * Singleton built by start. The constructor creates a background HandlerThread, the reporter and
 * the device ids. startParts then wires the store, queue, config, fetcher, ad handler, view
 * tracker and connectors, and registers the connectivity and battery receivers. Tracking stamps
 * each event with a time and sequence number on the caller's thread. It then posts a
 * TrackEventTask to the handler, which writes the record into the queue. The static accessors give
 * that task access to the private parts.
 */
package com.dralatec.traceback.attribution;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.AdListener;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's core. {@link #start(Context)} creates its parts and sets them going; events are tracked into the
 * persistent event queue on the library's own thread, which its connectors share.
 */
public final class TracebackManager {
    static final String EVENT_QUEUE_TAG = "events";
    static final String EVENT_QUEUE_PREFIX = "event_";
    static final String CONNECTORS_EVENT = "connectors";
    static final String NAME = "name";
    static final String PARAMS = "params";
    static final String TAG = "tag";
    static final String TIMESTAMP = "timestamp";
    static final String SEQUENCE = "sequence";

    /**
     * Set only after startParts returns; since start is synchronized, a concurrent second call
     * waits instead of building a second manager.
     */
    private static TracebackManager instance;

    private final Context context;
    private final Handler handler;
    /**
     * Per-manager counter giving each tracked event an increasing number, so events with the same
     * timestamp keep their tracking order.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    private final EventReporter dispatcher;
    private final DeviceIdProvider deviceIds;
    private ConfigManager config;
    private EventQueue queue;
    private AdEventHandler adEventHandler;

    private TracebackManager(Context context) {
        this.context = context;
        // Nothing here quits this thread, so posted events run one at a time, in posting order,
        // for the life of the process.
        HandlerThread thread = new HandlerThread("traceback");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.dispatcher = new EventReporter(this);
        this.deviceIds = DeviceIdProvider.getInstance(context);
    }

    /**
     * Starts the library from the host app's Application, or any of its Contexts; a second call returns the manager
     * that the first one started.
     */
    public static synchronized TracebackManager start(Context context) {
        if (instance == null) {
            TracebackManager manager = new TracebackManager(context.getApplicationContext());
            manager.startParts();
            instance = manager;
        }
        return instance;
    }

    private void startParts() {
        // The cast relies on start passing getApplicationContext(), which is the Application.
        AppState appState = AppState.getInstance((Application) context, null);
        // Set before the other parts start, so errors they log while starting are already reported
        // as events.
        TraceLogger.setListener(dispatcher);

        EncodedStrings keys = new EncodedStrings();
        // This one store is shared by the package tracker, the queue, the config and the fetcher.
        KeevaStore store = new KeevaStore(context, keys.getLabel(), keys.getValue());
        PackageTracker packageTracker = new PackageTracker(context, store);
        queue = new EventQueue(EVENT_QUEUE_TAG, EVENT_QUEUE_PREFIX, store);
        config = new ConfigManager(store);

        ConnectivityReceiver connectivity = new ConnectivityReceiver(context);
        context.registerReceiver(connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ValueFetcher fetcher = new ValueFetcher(context, config, store, connectivity, keys);
        // Loaded before the connectors are built; addListener tells any listener added after the
        // first load at once.
        config.load(fetcher);
        new TracebackConfig().load(fetcher);

        adEventHandler = new AdEventHandler();
        adEventHandler.initialize(context, packageTracker, dispatcher);

        ViewTracker viewTracker = new ViewTracker(context, appState);
        AgentHost host = new AgentHost(context, handler, viewTracker);
        final ConnectorManager connectors = new ConnectorManager(context, viewTracker, config, appState, queue, host);
        // Set after construction because the host and the connector manager each need the other.
        host.manager = connectors;
        connectors.runWhenStarted(context, new Runnable() {
            @Override
            public void run() {
                // Runs once the connectors have started, tracking their info as the "connectors"
                // event.
                track(CONNECTORS_EVENT, connectors.getConnectorInfo(), null);
            }
        });

        TrackerFactory.create().startTrackers(context, this);
        context.registerReceiver(new BatteryReceiver(this), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        packageTracker.startScan();
    }

    /** Hands the host app's listener to the ad event handler, which tells it when an ad is displayed and closed. */
    public final void setAdListener(AdListener listener) {
        adEventHandler.setAdListener(listener);
    }

    public final void trackEvent(String name, Map params) {
        trackEventWithTag(name, params, null);
    }

    public final void trackEventWithTag(String name, Map params, String tag) {
        track(name, new JSONObject(params), tag);
    }

    /** Queues the event with its parameters, its tag and the time it was tracked. */
    final void track(String name, JSONObject params, String tag) {
        try {
            JSONObject tagJson = new JSONObject();
            // Without a tag this object stays empty, so merging it adds nothing to the record.
            if (tag != null) {
                tagJson.put(TAG, tag);
            }
            JSONObject time = new JSONObject()
                    .put(TIMESTAMP, System.currentTimeMillis())
                    .put(SEQUENCE, sequence.incrementAndGet());
            // All work that reads the config and writes the queue happens on the background
            // thread.
            handler.post(new TrackEventTask(this, name, params, tagJson, time));
        } catch (JSONException ignored) {
            // The keys are constants, so this cannot happen
        }
    }

    /** Builds the queued record of the event, or null if it can't be built. */
    static JsonRecord buildRecord(TracebackManager manager, String name, JSONObject params, JSONObject tag, JSONObject time) {
        try {
            // The name and params form the event, and JsonHelper then merges in the tag and time
            // objects before EventQueue wraps it. A JSONException at any step drops the event by
            // returning null.
            JSONObject event = JsonHelper.mergeJson(new JSONObject().put(NAME, name).put(PARAMS, params), tag);
            return new JsonRecord(EventQueue.wrapWithId(JsonHelper.mergeJson(event, time)), false);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * These static accessors are how TrackEventTask reaches the manager's private parts.
     */
    static EventReporter getReporter(TracebackManager manager) {
        return manager.dispatcher;
    }

    static DeviceIdProvider getDeviceIds(TracebackManager manager) {
        return manager.deviceIds;
    }

    static ConfigManager getConfig(TracebackManager manager) {
        return manager.config;
    }

    static EventQueue getQueue(TracebackManager manager) {
        return manager.queue;
    }
}

/*
 * Holds the list of loaded connectors and forwards tracking calls to an EventDispatcher built from
 * the constructor arguments. The first call to runWhenStarted posts a ConnectorLoader to the main
 * thread, and later calls only post the given runnable there. loadConnector creates each connector
 * by reflection, skips or rejects it on a matching SDK version string, a whitelisted name or a
 * failed version check, and otherwise posts its initialization to the agent's connector handler.
 * Shutdown, initialization and removal all run on that handler, and reads of the list go through
 * the synchronized getConnectors.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.EventExpander;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectorManager {

    /**
     * Mixed into every char that decode unmasks, scaled by the char's index.
     */
    private static long stringKey = 6221090483986685590L;
    /**
     * Filled once by the static initializer; decode reads slices of it by offset.
     */
    private static char[] encodedStrings;

    ConfigManager config;
    IAgent agent;
    /**
     * Guarded by this object's lock in runWhenStarted, so loading starts only on the first call.
     */
    private boolean started = false;
    private EventDispatcher dispatcher;
    /**
     * Set to null by the shutdown task, after which getConnectors returns null.
     */
    private List<IConnector> connectors = new ArrayList<IConnector>();

    // Packed table from which decode() reads its strings.
    static {
        try {
            // The table holds 549 chars, two bytes each, read big-endian from the ISO-8859-1 bytes
            // of the literal.
            char[] chars = new char[549];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 549);
            encodedStrings = chars;
        } catch (Throwable t) {
            // Rethrows any failure unchanged, including checked ones, which a static initializer
            // cannot declare.
            throw sneakyThrow(t);
        }
    }

    /**
     * host serves as the agent that supplies the connector handler and is passed to each
     * connector's constructor.
     */
    ConnectorManager(Context ctx, ViewTracker viewTracker, ConfigManager config, AppState appState, EventQueue queue, AgentHost host) {
        this.config = config;
        this.agent = host;
        this.dispatcher = new EventDispatcher(ctx, viewTracker, config, appState, queue);
    }

    /**
     * Both branches post to the main looper, so runnable never runs on the calling thread; on the
     * first call it runs only after the ConnectorLoader has tried every connector.
     */
    final synchronized void runWhenStarted(final Context context, final Runnable runnable) {
        if (!started) {
            started = true;
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new ConnectorLoader(this, context, runnable));
        } else {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() throws Exception {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Work is posted to the connector handler, so it runs after any initialize or removal task
     * already queued there.
     */
    final synchronized void shutdown() {
        Handler handler = agent.getConnectorHandler();
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Copies the list so the loop does not run over the live list while connectors
                // shut down.
                List<IConnector> connectors = new ArrayList<IConnector>(getConnectors());
                for (IConnector conn : connectors) {
                    conn.shutdown();
                }

                getConnectors().clear();
                ConnectorManager.this.connectors = null;
            }
        });
    }

    /**
     * Builds one entry per connector, keyed by connector name and holding its connector and SDK
     * versions, nested under a single decoded key; two connectors with the same name leave only
     * the later entry. On a JSONException it logs and returns what was built so far, which may be
     * an empty object.
     */
    final JSONObject getConnectorInfo() {
        JSONObject infoObj = new JSONObject();
        JSONObject connectorsObj = new JSONObject();

        try {
            List<IConnector> connectors = new ArrayList<IConnector>(getConnectors());
            for (IConnector connector : connectors) {
                JSONObject connectorObj = new JSONObject();
                connectorObj.put(EventKeys.CONNECTOR_VERSION, connector.getConnectorVersion());
                connectorObj.put(EventKeys.SDK_VERSION, connector.getSdkVersion());
                connectorsObj.put(connector.getConnectorName(), connectorObj);
            }

            infoObj.put(decode(4, '\ue1a9', 0).intern(), connectorsObj);
        } catch (JSONException e) {
            LogUtils.LogError(decode(23, '\0', 4).intern(), decode(28, '\0', 27).intern(), e);
        }

        return infoObj;
    }

    /**
     * Returns the live list, not a copy; the callers here that iterate it copy it first.
     */
    final synchronized List<IConnector> getConnectors() {
        return connectors;
    }

    /**
     * The track methods below only forward to the dispatcher; track passes a null EventExpander to
     * the same dispatch that trackExpanded uses, and trackFiltered reaches a dispatch overload
     * taking a ViewFilter.
     */
    public final void track(JSONObject obj) {
        dispatcher.dispatch(obj, (EventExpander) null);
    }

    public final void trackExpanded(JSONObject evtMeta, EventExpander listener) {
        dispatcher.dispatch(evtMeta, listener);
    }

    public final void trackRaw(JSONObject obj) {
        dispatcher.dispatchRaw(obj);
    }

    public final void trackNoFilter(JSONObject obj) {
        dispatcher.dispatchNoFilter(obj);
    }

    public final void trackPlain(JSONObject obj) {
        dispatcher.dispatchPlain(obj);
    }

    public final void trackSimple(JSONObject obj) {
        dispatcher.dispatchSimple(obj);
    }

    public final void trackFiltered(JSONObject obj, ViewFilter filter) {
        dispatcher.dispatch(obj, filter);
    }

    public final void trackAll(JSONObject obj) {
        dispatcher.dispatchAll(obj);
    }

    public final void addFrameListener(FrameListener listener) {
        dispatcher.addFrameListener(listener);
    }

    public final void removeFrameListener(FrameListener listener) {
        dispatcher.removeFrameListener(listener);
    }

    /**
     * Called once per connector name by ConnectorLoader; every failure is caught and logged, so
     * one bad connector never stops that loop.
     */
    static void loadConnector(ConnectorManager manager, Context context, List<String> whitelist, String name, String clsName) {
        final String tag = decode(23, '\0', 4).intern();
        LogUtils.LogDebug(tag, decode(25, '\0', 55).intern() + clsName);
        try {
            // The class needs a public constructor taking Context and IAgent, since getConstructor
            // finds only public ones.
            final IConnector connector = (IConnector) Class.forName(clsName)
                    .getConstructor(Context.class, IAgent.class).newInstance(context, manager.agent);
            String connectorSdkVersion = connector.getSdkVersion();

            // A connector reporting exactly this decoded SDK version is skipped before any range
            // check, without an alert.
            if (decode(8, '\0', 80).intern().equals(connectorSdkVersion)) {
                LogUtils.LogDebug(tag, decode(14, '\0', 88).intern() + connector.getConnectorDisplayName() + decode(12, '\0', 102).intern());
                return;
            } else if (whitelist.contains(connector.getConnectorName())) {
                LogUtils.LogDebug(tag, decode(14, '\0', 88).intern() + connector.getConnectorDisplayName() + decode(29, '\0', 114).intern());
                return;
            }

            // The SDK version must lie within the connector's supported range unless it matches the wildcard.
            boolean compatible;
            if (decode(7, '\u88bd', 542).intern().equals(connectorSdkVersion)) {
                compatible = true;
            } else {
                boolean sdkVersionOk = false;
                // A null or empty version fails outright; otherwise compareVersions must place it
                // at or above the minimum and at or below the maximum.
                if (!TextUtils.isEmpty(connectorSdkVersion)) {
                    boolean minSdkOk = TraceUtils.compareVersions(connectorSdkVersion, connector.getMinSdkVersion()) >= 0;
                    sdkVersionOk = minSdkOk && TraceUtils.compareVersions(connectorSdkVersion, connector.getMaxSdkVersion()) <= 0;
                }
                compatible = sdkVersionOk;
            }

            // An incompatible connector gets an alert, an error log and an external log, and is
            // neither initialized nor added to the list.
            if (!compatible) {
                final String alertText = decode(5, '\ud2e0', 365).intern() + name + decode(36, '\uef37', 370).intern() +
                        name + decode(40, '\ud148', 406).intern();
                TraceUtils.showAlert(context, alertText);
                TraceLogger.logErrorAt(tag, name + decode(13, '\ud38c', 446).intern() + connector.getSdkVersion() +
                        decode(21, '\u43b7', 459).intern() + clsName + decode(9, '\0', 480).intern() +
                        connector.getConnectorVersion(), null, true, true);

                LogUtils.ExtLogError(tag, decode(16, '\0', 318).intern() + name + decode(31, '\ufa59', 334).intern());
                return;
            }

            // A second gate compares a fixed decoded version with the connector's minimum agent
            // version, and accepts only when the fixed value is not below it.
            boolean agentVersionOk = TraceUtils.compareVersions(decode(6, '\0', 311).intern(), connector.getMinAgentVersion()) >= 0;

            if (agentVersionOk) {
                // Initialization is posted while the add happens now, so the connector is already
                // in the list before initialize runs.
                manager.agent.getConnectorHandler().post(new ConnectorInitializer(manager, connector));
                manager.getConnectors().add(connector);
            } else {
                final String alertText = decode(12, '\uf601', 143).intern() + name + decode(74, '\u86a5', 155).intern();
                TraceUtils.showAlert(context, alertText);
                TraceLogger.logErrorAt(tag, name + decode(19, '\uf6a2', 229).intern() + connector.getConnectorVersion() +
                        decode(34, '\0', 248).intern() + connector.getMinAgentVersion() + decode(29, '\0', 282).intern() +
                        decode(6, '\0', 311).intern() + decode(1, '\u2ddd', 317).intern(), null, true, true);

                LogUtils.ExtLogError(tag, decode(16, '\0', 318).intern() + name + decode(31, '\ufa59', 334).intern());
            }
        } catch (ClassNotFoundException e) {
            LogUtils.LogDebug(tag, decode(12, '\u78d2', 489).intern() + clsName + decode(10, '\ue8ef', 501).intern());
        } catch (Throwable e) {
            TraceLogger.logErrorAt(tag, decode(31, '\0', 511).intern() + clsName, e, true, true);
        }
    }

    // Reads length chars from the packed table starting at offset, unmasking each with the key.
    static String decode(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // offset + length must not exceed 549; the long product i * stringKey is XORed in with
            // key, and the (int) then (char) casts keep only the low 16 bits.
            chars[i] = (char) (int) (encodedStrings[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    /**
     * The cast to T is erased, so the original throwable propagates as is; the RuntimeException
     * return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

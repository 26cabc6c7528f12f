/*
 * Base for each connector. It holds the context and agent, builds the web-view script from three
 * parts, and owns the ConnectorAdListeners it starts. addAdListener runs setupListeners, then
 * register, before it keeps the listener. shutdown runs destroy and then unregisterEvents on each
 * listener before dropping them all.
 */
package com.dralatec.traceback;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the connectors: keeps the context, the agent, the script for the ad web views and the ad listeners it set going.
 */
public abstract class DralatecConnector implements IConnector {
    private final Context context;
    private final IAgent agent;
    private final List<ConnectorAdListener> adListeners = new ArrayList<ConnectorAdListener>();
    private String webViewJs;

    public DralatecConnector(Context context, IAgent agent) {
        this.context = context;
        this.agent = agent;
    }

    public Context getContext() {
        return context;
    }

    public IAgent getAgent() {
        return agent;
    }

    protected void loadWebViewJs(String first, String second, String third) {
        // Joins the parts in order with no separator; getWebViewJs returns null until this has
        // run.
        webViewJs = first + second + third;
    }

    public String getWebViewJs() {
        return webViewJs;
    }

    protected void addAdListener(ConnectorAdListener listener) {
        listener.setupListeners();
        listener.register();
        adListeners.add(listener);
    }

    @Override
    public void shutdown() {
        for (ConnectorAdListener listener : adListeners) {
            listener.destroy();
            listener.unregisterEvents();
        }
        adListeners.clear();
    }
}

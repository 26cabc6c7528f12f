/*
 * Runnable that ConnectorManager.loadConnector posts on the agent's connector handler, so that one
 * connector's initialize runs there after it has passed the version checks.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class ConnectorInitializer extends SafeRunnable {

    private ConnectorManager manager;
    private IConnector connector;

    ConnectorInitializer(ConnectorManager manager, IConnector connector) {
        this.manager = manager;
        this.connector = connector;
    }

    @Override
    public void safeRun() throws UnsupportedEncodingException {
        this.connector.initialize();
    }
}

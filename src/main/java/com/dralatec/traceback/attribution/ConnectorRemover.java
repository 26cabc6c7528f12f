/*
 * Posted on the connector handler after each config change, it collects every loaded connector
 * whose name appears in the new config's whitelist, then shuts each one down and removes it from
 * the manager's list.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

final class ConnectorRemover extends SafeRunnable {

    private ConfigManager config;
    private ConnectorManager manager;

    ConnectorRemover(ConnectorManager manager, ConfigManager config) {
        this.manager = manager;
        this.config = config;
    }

    @Override
    public void safeRun() {
        List<String> whitelist = this.config.getWhitelist();

        List<IConnector> conns = new ArrayList<IConnector>();
        for (String connName : whitelist) {
            List<IConnector> connectors = new ArrayList<IConnector>(this.manager.getConnectors());
            for (IConnector connector : connectors) {
                if (connector.getConnectorName().equals(connName)) {
                    conns.add(connector);
                }
            }
        }

        // Removal waits until every name is matched; a name listed twice adds its connector twice,
        // so it is shut down twice.
        for (IConnector conn : conns) {
            conn.shutdown();
            this.manager.getConnectors().remove(conn);
        }
    }
}

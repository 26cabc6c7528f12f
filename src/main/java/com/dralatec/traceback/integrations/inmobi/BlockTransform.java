/*
 * A connector ad listener that adds nothing to ConnectorAdListener and is built from the connector
 * it is given.
 */
package com.dralatec.traceback.integrations.inmobi;

import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConnector;

final class BlockTransform extends ConnectorAdListener {

    BlockTransform(DralatecConnector connector) {
        super(connector);
    }
}

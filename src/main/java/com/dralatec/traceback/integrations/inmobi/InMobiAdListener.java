/*
 * A connector ad listener that adds nothing to ConnectorAdListener beyond taking the connector in
 * its constructor.
 */
package com.dralatec.traceback.integrations.inmobi;

import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConnector;

final class InMobiAdListener extends ConnectorAdListener {

    InMobiAdListener(DralatecConnector connector) {
        super(connector);
    }
}

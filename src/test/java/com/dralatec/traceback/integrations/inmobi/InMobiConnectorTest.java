/*
 * Checks that InMobiConnector.getSdkVersion returns, unchanged, the string that
 * InMobiSdk.getVersion gives on this classpath; the connector is built with a null second
 * argument.
 */
package com.dralatec.traceback.integrations.inmobi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InMobiConnectorTest {

    @Test
    public void reportsTheVersionThatTheSdkGives() {
        InMobiConnector connector = new InMobiConnector(RuntimeEnvironment.getApplication(), null);
        assertEquals("stand-in", connector.getSdkVersion());
    }
}

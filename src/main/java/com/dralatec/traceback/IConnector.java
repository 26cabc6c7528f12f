/*
 * Reports a connector's names, its own version and the SDK and agent versions it supports;
 * initialize starts it and may throw UnsupportedEncodingException, and shutdown stops it.
 */
package com.dralatec.traceback;

import java.io.UnsupportedEncodingException;

/**
 * A connector to an ad SDK, as the connector manager loads, checks, starts and stops it.
 */
public interface IConnector {
    String getConnectorName();

    String getConnectorDisplayName();

    String getConnectorVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();

    String getMinAgentVersion();

    void initialize() throws UnsupportedEncodingException;

    void shutdown();
}

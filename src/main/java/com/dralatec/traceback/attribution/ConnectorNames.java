/*
 * Holds the two connector names as one shared static array.
 */
package com.dralatec.traceback.attribution;

/**
 * The names of the connectors that the library looks for.
 */
final class ConnectorNames {
    static final String[] names = {"InMobi", "MoPub"};
}

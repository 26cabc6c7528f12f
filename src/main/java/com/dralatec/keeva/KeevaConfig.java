/*
 * Holds one global switch: when logDebug is true, Keeva logs each put key.
 */
package com.dralatec.keeva;

/**
 * Settings of the key-value store.
 */
public final class KeevaConfig {
    public static boolean logDebug = false;
}

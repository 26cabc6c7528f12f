package com.dralatec.traceback;

/**
 * Handed with a connector's tracking rule that its events are expanded by.
 */
public interface EventExpander {
}

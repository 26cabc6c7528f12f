/*
 * Has a private constructor as its only member, so it cannot be instantiated.
 */
package com.dralatec.traceback;

/**
 * Marks the library's root package, under which the connectors are looked up.
 */
public final class DralatecTraceback {
    private DralatecTraceback() {
    }
}

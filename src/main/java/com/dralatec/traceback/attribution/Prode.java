/*
 * Always returns true, so callers take the direct-reference path.
 */
package com.dralatec.traceback.attribution;

/**
 * Whether the attribution SDKs are referenced by their classes, which this build is compiled against, rather than
 * looked up by name.
 */
final class Prode {
    static boolean useDirectClassReferences() {
        return true;
    }
}

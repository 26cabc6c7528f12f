/*
 * Picks how the attribution initializer reaches the SDK classes: direct class references when
 * Prode.useDirectClassReferences() returns true, otherwise a lookup.
 */
package com.dralatec.traceback.attribution;

/**
 * Creates the attribution initializer.
 */
public final class TrackerFactory {
    public static AttributionInitializer create() {
        return Prode.useDirectClassReferences() ? new AttributionInitializer.DefaultSdkClasses() : new AttributionInitializer.SdkClassLookup();
    }
}

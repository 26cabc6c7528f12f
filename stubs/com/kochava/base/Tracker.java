// Stand-in for the Kochava SDK: only the members this project calls.
package com.kochava.base;

/**
 * The Kochava tracker. ListenerInstallTask finds the running tracker through its static field of type
 * Tracker, then the tracker's attribution listeners by their types, and puts its wrappers in their place.
 */
public final class Tracker {

    private static Tracker instance;

    private AttributionListener attributionListener;
    private AttributionUpdateListener attributionUpdateListener;

    private Tracker() {
    }

    /**
     * The install's attribution: this stand-in was given none.
     */
    public static String getAttribution() {
        return null;
    }

    /**
     * Kochava's device id: this stand-in was given none.
     */
    public static String getDeviceId() {
        return null;
    }
}

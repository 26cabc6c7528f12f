// Stand-in for the Singular SDK: only the members this project calls.
package net.singular.sdk;

/**
 * The Singular SDK's entry point. SingularAttributionTracker reads whether it was started through its
 * only static boolean field, found by that type.
 */
public final class Singular {

    private static boolean initialized;

    private static AttributionDataHandler attributionDataHandler;

    private Singular() {
    }

    /**
     * Asks for the install's attribution; the handler is the one the SDK would call with it. This stand-in
     * has no attribution, so it only keeps the handler.
     */
    public static void getAttributionData(AttributionDataHandler handler) {
        attributionDataHandler = handler;
    }
}

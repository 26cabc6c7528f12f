// Stand-in for the Adjust SDK: only the members this project calls.
package com.adjust.sdk;

/**
 * The Adjust SDK's entry point. Its default instance holds the attribution it is handed
 * (AttributionFetcher polls it until there is one).
 */
public final class Adjust {

    private static final Adjust DEFAULT_INSTANCE = new Adjust();

    private volatile AdjustAttribution attribution;

    private Adjust() {
    }

    public static Adjust getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The attribution this instance was handed, or null while it has none.
     */
    public AdjustAttribution getAttribution() {
        return attribution;
    }

    /**
     * Hands this instance its attribution, as the SDK does once its server has answered.
     */
    public void setAttribution(AdjustAttribution attribution) {
        this.attribution = attribution;
    }

    /**
     * The device's Adjust id: this stand-in was given none.
     */
    public static String getAdid() {
        // Unlike this fixed null, the Adjust SDK returns its adid once its server has sent one.
        return null;
    }
}

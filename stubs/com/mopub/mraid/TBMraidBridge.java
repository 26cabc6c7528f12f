// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mraid;

/**
 * The project's helper on the MoPub side: reads for the project what {@link MraidBridge}
 * keeps to its own package.
 */
public final class TBMraidBridge {

    private TBMraidBridge() {
    }

    /**
     * Whether the user clicked the bridge's ad.
     */
    public static boolean ॱ(MraidBridge bridge) {
        return bridge.wasClicked();
    }
}

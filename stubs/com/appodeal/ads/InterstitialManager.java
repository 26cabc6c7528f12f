// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads;

/**
 * The manager of interstitial ads; keeps the calls it got (see {@link AdManager}).
 */
public class InterstitialManager extends AdManager {

    private static final InterstitialManager INSTANCE = new InterstitialManager();

    protected InterstitialManager() {
    }

    public static InterstitialManager getInstance() {
        return INSTANCE;
    }

    public void onClicked(int placementId, TrackerBase target) {
        record("onClicked", placementId, target);
    }

    public void onShown(int placementId, TrackerBase target) {
        record("onShown", placementId, target);
    }

    public void onClosed(int placementId, TrackerBase target) {
        record("onClosed", placementId, target);
    }

    public void onLoaded(int placementId, int requestId, TrackerBase target) {
        record("onLoaded", placementId, requestId, target);
    }

    public void onFailedToLoad(int placementId, int requestId, TrackerBase target) {
        record("onFailedToLoad", placementId, requestId, target);
    }
}

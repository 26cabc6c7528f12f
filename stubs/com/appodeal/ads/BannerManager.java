// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads;

/**
 * The manager of banner ads; keeps the calls it got (see {@link AdManager}).
 */
public class BannerManager extends AdManager {

    private static final BannerManager INSTANCE = new BannerManager();

    protected BannerManager() {
    }

    public static BannerManager getInstance() {
        return INSTANCE;
    }

    public void onClicked(int placementId, BannerView target) {
        record("onClicked", placementId, target);
    }

    public void onFailedToLoad(int placementId, int requestId, BannerView target) {
        record("onFailedToLoad", placementId, requestId, target);
    }
}

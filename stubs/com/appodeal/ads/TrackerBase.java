// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads;

/**
 * An interstitial ad object: holds the network adapter it was made with and the ad info it is given.
 */
public class TrackerBase {

    private final Object adapter;
    private Object adInfo;

    public TrackerBase(Object adapter) {
        this.adapter = adapter;
    }

    public Object getAdapter() {
        return adapter;
    }

    public void setAdInfo(Object adInfo) {
        this.adInfo = adInfo;
    }

    public Object getAdInfo() {
        return adInfo;
    }
}

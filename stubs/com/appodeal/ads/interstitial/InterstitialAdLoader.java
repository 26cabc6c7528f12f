// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads.interstitial;

import com.applovin.sdk.AppLovinAd;
import com.appodeal.ads.TrackerBase;

/**
 * Loads an AppLovin interstitial; the listener keeps the received ad in {@link #loadedAd}.
 */
public class InterstitialAdLoader extends TrackerBase {

    AppLovinAd loadedAd;

    public InterstitialAdLoader(Object adapter) {
        super(adapter);
    }
}

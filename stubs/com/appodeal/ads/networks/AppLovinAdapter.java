// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads.networks;

import com.applovin.sdk.AppLovinAd;

/**
 * Appodeal's adapter for AppLovin. This stand-in knows nothing about any ad: it has no info to give.
 */
public class AppLovinAdapter {

    public Object getAdInfo(AppLovinAd ad) {
        return null;
    }
}

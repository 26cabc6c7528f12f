// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads.banner;

import com.applovin.sdk.AppLovinAd;
import com.appodeal.ads.BannerView;

/**
 * Loads an AppLovin banner: keeps the ad it is handed and the listener that handed it.
 */
public class BannerAdLoader extends BannerView {

    AppLovinAd receivedAd;
    BannerAdListener receivedListener;

    void onAdReceived(AppLovinAd ad, BannerAdListener listener) {
        this.receivedAd = ad;
        this.receivedListener = listener;
    }
}

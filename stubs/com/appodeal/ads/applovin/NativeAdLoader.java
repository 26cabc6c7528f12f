// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads.applovin;

import com.applovin.sdk.AppLovinAd;
import com.appodeal.ads.AdView;

/**
 * Loads an AppLovin native ad: keeps the ad it is handed and the listener that handed it.
 */
public class NativeAdLoader extends AdView {

    AppLovinAd receivedAd;
    NativeAdListener receivedListener;

    void onAdReceived(AppLovinAd ad, NativeAdListener listener) {
        this.receivedAd = ad;
        this.receivedListener = listener;
    }
}

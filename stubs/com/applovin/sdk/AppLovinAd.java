// Stand-in for the AppLovin SDK: only the members this project calls.
package com.applovin.sdk;

/**
 * An ad served by AppLovin. The interstitial listener asks whether it is a video and what size it is.
 */
public interface AppLovinAd {

    boolean isVideoAd();

    AppLovinAdSize getSize();
}

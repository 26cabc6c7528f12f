// Stand-in for the AppLovin SDK: only the members this project calls.
package com.applovin.sdk;

/**
 * The size of an ad, compared by its label (the interstitial listener compares the sizes' strings).
 */
public class AppLovinAdSize {

    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTERSTITIAL");

    private final String label;

    public AppLovinAdSize(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}

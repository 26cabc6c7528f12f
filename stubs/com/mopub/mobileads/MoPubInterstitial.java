// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

/**
 * The interstitial ad; the project only checks that the class is there.
 */
public class MoPubInterstitial {
}

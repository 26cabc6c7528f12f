// Stand-in for the Appodeal SDK: only the members this project calls.
package com.appodeal.ads;

/**
 * A banner ad object; the banner listener reports it to {@link BannerManager}.
 */
public class BannerView {
}

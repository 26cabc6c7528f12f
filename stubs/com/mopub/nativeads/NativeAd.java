// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import android.view.View;

import java.util.Set;

/**
 * A native ad ready to be shown: the network's ad, its renderer and its tracking URLs, as it was
 * handed them. The project reads the two URL sets through reflection, by type, as the first and
 * the second Set field; and it finds this ad from the event listener that it sets on its
 * {@link BaseNativeAd}, by the type NativeAd.
 */
public class NativeAd {

    private final Set<String> impressionTrackers;
    private final Set<String> clickTrackers;
    private final String adUnitId;
    private final BaseNativeAd baseNativeAd;
    private final MoPubAdRenderer moPubAdRenderer;

    public NativeAd(String adUnitId, BaseNativeAd baseNativeAd, MoPubAdRenderer moPubAdRenderer,
                    Set<String> impressionTrackers, Set<String> clickTrackers) {
        this.adUnitId = adUnitId;
        this.baseNativeAd = baseNativeAd;
        this.moPubAdRenderer = moPubAdRenderer;
        this.impressionTrackers = impressionTrackers;
        this.clickTrackers = clickTrackers;
        baseNativeAd.setNativeEventListener(new AdEventListener(this));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return moPubAdRenderer;
    }

    /**
     * Shows this ad in the view: the view is bound to this ad, then the renderer renders the
     * network's ad in it.
     */
    public void renderAdView(View view) {
        NativeAdViewHelper.bind(view, this);
        moPubAdRenderer.renderAdView(view, baseNativeAd);
    }

    /**
     * The listener a native ad sets on its network's ad. The SDK would report the impression or
     * click to its servers here; this stand-in has nothing to report.
     */
    private static final class AdEventListener implements BaseNativeAd.NativeEventListener {

        private final NativeAd nativeAd;

        AdEventListener(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }

        @Override
        public void onAdImpressed() {
        }

        @Override
        public void onAdClicked() {
        }
    }
}

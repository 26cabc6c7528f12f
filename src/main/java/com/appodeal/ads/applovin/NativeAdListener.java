/*
 * Receives AppLovin callbacks for one native ad request. Clicks and load failures go to the shared
 * AdManager, tagged with the placement id (and the request id for failures). A received ad goes
 * back to the target, which must be a NativeAdLoader.
 */
package com.appodeal.ads.applovin;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdView;

class NativeAdListener implements AppLovinAdClickListener, AppLovinAdLoadListener {

    private final AdView target;
    private final int placementId;
    private final int requestId;

    NativeAdListener(AdView target, int placementId, int requestId) {
        this.target = target;
        this.placementId = placementId;
        this.requestId = requestId;
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        AdManager.getInstance().onClicked(placementId, target);
    }

    /**
     * The cast means the target passed to the constructor must be a NativeAdLoader. The loader
     * also gets this listener so it can reuse it.
     */
    public void adReceived(final AppLovinAd ad) {
        ((NativeAdLoader) target).onAdReceived(ad, this);
    }

    public void failedToReceiveAd(int statusCode) {
        AdManager.getInstance().onFailedToLoad(placementId, requestId, target);
    }
}

/*
 * Receives AppLovin callbacks for one banner request. Clicks and load failures go to the shared
 * BannerManager, tagged with the placement id (and the request id for failures). A received ad
 * goes back to the target view, which must be a BannerAdLoader.
 */
package com.appodeal.ads.banner;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.appodeal.ads.BannerManager;
import com.appodeal.ads.BannerView;

class BannerAdListener implements AppLovinAdClickListener, AppLovinAdLoadListener {

    private final BannerView target;
    private final int placementId;
    private final int requestId;

    BannerAdListener(BannerView target, int placementId, int requestId) {
        this.target = target;
        this.placementId = placementId;
        this.requestId = requestId;
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        BannerManager.getInstance().onClicked(placementId, target);
    }

    /**
     * The cast means the view given to the constructor must be a BannerAdLoader. The loader also
     * gets this listener so it can reuse it.
     */
    public void adReceived(AppLovinAd ad) {
        ((BannerAdLoader) target).onAdReceived(ad, this);
    }

    public void failedToReceiveAd(int statusCode) {
        BannerManager.getInstance().onFailedToLoad(placementId, requestId, target);
    }
}

/*
 * Bridges AppLovin callbacks for one interstitial request to InterstitialManager, tagged with the
 * placement id and the owning tracker. On load it decides whether to keep the ad on the loader and
 * report it loaded, or report a failure. Display, hide and click events are passed straight
 * through.
 */
package com.appodeal.ads.interstitial;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.appodeal.ads.InterstitialManager;
import com.appodeal.ads.TrackerBase;
import com.appodeal.ads.networks.AppLovinAdapter;

class InterstitialAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {

    private final TrackerBase owner;
    private final int placementId;
    private final int requestId;
    /**
     * When true, a received ad that is not a video counts as a load failure, even if it is
     * interstitial-sized.
     */
    private final boolean videoRequired;

    InterstitialAdListener(TrackerBase owner, int placementId, int requestId, boolean videoRequired) {
        this.owner = owner;
        this.placementId = placementId;
        this.requestId = requestId;
        this.videoRequired = videoRequired;
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        InterstitialManager.getInstance().onClicked(placementId, owner);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        // Ad info is stored on the owner before onShown so it is already present when the manager
        // is told. The owner's adapter must be an AppLovinAdapter.
        owner.setAdInfo(((AppLovinAdapter)owner.getAdapter()).getAdInfo(appLovinAd));
        InterstitialManager.getInstance().onShown(placementId, owner);
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        InterstitialManager.getInstance().onClosed(placementId, owner);
    }

    public void adReceived(AppLovinAd appLovinAd) {
        // Both conditions must hold: the video rule and the size's text equalling that of
        // INTERSTITIAL. For example, videoRequired true with a non-video ad fails. With
        // videoRequired false, any interstitial-sized ad is accepted.
        if(!(videoRequired && !appLovinAd.isVideoAd()) && appLovinAd.getSize().toString().equals(AppLovinAdSize.INTERSTITIAL.toString())) {
            ((InterstitialAdLoader) owner).loadedAd = appLovinAd;
            InterstitialManager.getInstance().onLoaded(placementId, requestId, owner);
        } else {
            InterstitialManager.getInstance().onFailedToLoad(placementId, requestId, owner);
        }
    }

    public void failedToReceiveAd(int statusCode) {
        InterstitialManager.getInstance().onFailedToLoad(placementId, requestId, owner);
    }
}

/*
 * Checks how BannerAdListener routes its calls. A click and a failure reach the shared
 * BannerManager as onClicked and onFailedToLoad, carrying the listener's 3 and 7 and the loader. A
 * received ad goes only to the loader, which also keeps the listener that delivered it.
 */
package com.appodeal.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdSize;
import com.appodeal.ads.AdManager.Call;
import com.appodeal.ads.BannerManager;

import java.util.List;

import org.junit.Test;

public class BannerAdListenerTest {

    @Test
    public void clickAndFailureReachTheBannerManagerAndALoadReachesTheLoader() {
        AppLovinAd ad = new AppLovinAd() {
            @Override
            public boolean isVideoAd() {
                return false;
            }

            @Override
            public AppLovinAdSize getSize() {
                return null;
            }
        };
        BannerAdLoader loader = new BannerAdLoader();
        BannerAdListener listener = new BannerAdListener(loader, 3, 7);
        // Cleared first because BannerManager is one shared instance whose recorded calls persist
        // between tests.
        BannerManager.getInstance().getCalls().clear();

        listener.adClicked(ad);
        listener.adReceived(ad);
        listener.failedToReceiveAd(204);

        assertSame(ad, loader.receivedAd);
        assertSame(listener, loader.receivedListener);
        assertEquals(List.of(new Call("onClicked", List.of(3, loader)),
                new Call("onFailedToLoad", List.of(3, 7, loader))), BannerManager.getInstance().getCalls());
    }
}

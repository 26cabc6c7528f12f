/*
 * Checks how NativeAdListener routes its calls. A click and a failure are recorded on the shared
 * AdManager as onClicked and onFailedToLoad, carrying the listener's 3 and 7 and the loader. A
 * received ad goes only to the loader, together with the listener itself. The log is cleared first
 * because the manager is a single instance shared across tests.
 */
package com.appodeal.ads.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdSize;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdManager.Call;

import java.util.List;

import org.junit.Test;

public class NativeAdListenerTest {

    @Test
    public void clickAndFailureReachTheAdManagerAndALoadReachesTheLoader() {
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
        NativeAdLoader loader = new NativeAdLoader();
        NativeAdListener listener = new NativeAdListener(loader, 3, 7);
        AdManager.getInstance().getCalls().clear();

        listener.adClicked(ad);
        listener.adReceived(ad);
        // The failure code 204 is not among the expected arguments; only the listener's own
        // numbers reach the manager.
        listener.failedToReceiveAd(204);

        assertSame(ad, loader.receivedAd);
        assertSame(listener, loader.receivedListener);
        // Exact equality of the list also proves that adReceived added no manager call.
        assertEquals(List.of(new Call("onClicked", List.of(3, loader)),
                new Call("onFailedToLoad", List.of(3, 7, loader))), AdManager.getInstance().getCalls());
    }
}

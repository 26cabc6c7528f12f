/*
 * Checks InterstitialAdListener against the call log of the shared InterstitialManager. One test
 * sends a click, a display, a hide and a failure and expects onClicked, onShown, onClosed and
 * onFailedToLoad in that order, with the adapter's ad info kept on the loader. The other test
 * checks when a received ad is kept and reported as loaded, and when it is reported as a failure.
 */
package com.appodeal.ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdSize;
import com.appodeal.ads.AdManager.Call;
import com.appodeal.ads.InterstitialManager;
import com.appodeal.ads.networks.AppLovinAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class InterstitialAdListenerTest {

    /**
     * Holds the manager's own list, so clearing it before each test also clears the manager's log.
     */
    private final List<Call> calls = InterstitialManager.getInstance().getCalls();

    @Before
    public void clearCalls() {
        calls.clear();
    }

    @Test
    public void clickDisplayHideAndFailureReachTheInterstitialManager() {
        final AppLovinAd ad = ad(AppLovinAdSize.INTERSTITIAL, false);
        final Object info = new Object();
        InterstitialAdLoader loader = new InterstitialAdLoader(new AppLovinAdapter() {
            @Override
            public Object getAdInfo(AppLovinAd asked) {
                // Returns the info only for the exact ad the test built, so assertSame proves the
                // listener asked about that ad.
                return asked == ad ? info : null;
            }
        });
        InterstitialAdListener listener = new InterstitialAdListener(loader, 3, 7, false);

        listener.adClicked(ad);
        listener.adDisplayed(ad);
        listener.adHidden(ad);
        listener.failedToReceiveAd(204);

        assertSame(info, loader.getAdInfo());
        // No ad was received in this test, so nothing is loaded.
        assertNull(loader.loadedAd);
        assertEquals(List.of(new Call("onClicked", List.of(3, loader)), new Call("onShown", List.of(3, loader)),
                new Call("onClosed", List.of(3, loader)), new Call("onFailedToLoad", List.of(3, 7, loader))), calls);
    }

    @Test
    public void receivedAdIsKeptAndLoadedUnlessAVideoIsRequiredAndNotGivenOrTheSizeIsNotInterstitial() {
        // Required video with a video ad loads, an unrequired video ad loads too, a required video
        // that is missing fails, and a non-interstitial size fails even without the video rule.
        assertReceived(false, ad(AppLovinAdSize.INTERSTITIAL, true), true);
        assertReceived(true, ad(AppLovinAdSize.INTERSTITIAL, true), true);
        assertReceived(true, ad(AppLovinAdSize.INTERSTITIAL, false), false);
        assertReceived(false, ad(new AppLovinAdSize("BANNER"), false), false);
    }

    private void assertReceived(boolean videoRequired, AppLovinAd ad, boolean loaded) {
        calls.clear();
        InterstitialAdLoader loader = new InterstitialAdLoader(new AppLovinAdapter());

        new InterstitialAdListener(loader, 3, 7, videoRequired).adReceived(ad);

        assertSame(loaded ? ad : null, loader.loadedAd);
        // Exactly one call either way, and both onLoaded and onFailedToLoad carry 3, 7 and the
        // loader.
        assertEquals(List.of(new Call(loaded ? "onLoaded" : "onFailedToLoad", List.of(3, 7, loader))), calls);
    }

    private static AppLovinAd ad(final AppLovinAdSize size, final boolean video) {
        return new AppLovinAd() {
            @Override
            public boolean isVideoAd() {
                return video;
            }

            @Override
            public AppLovinAdSize getSize() {
                return size;
            }
        };
    }
}

// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import java.util.HashSet;
import java.util.Set;

/**
 * A native ad as the network delivered it. It tells its one {@link NativeEventListener} when it is
 * told that it was seen or clicked. The project reads the listener, and the set of tracking URLs,
 * through reflection by type; the set is empty until something adds to it.
 */
public abstract class BaseNativeAd {

    /**
     * Hears of the ad's impressions and clicks.
     */
    public interface NativeEventListener {

        void onAdImpressed();

        void onAdClicked();
    }

    private NativeEventListener nativeEventListener;
    private final Set<String> trackingUrls = new HashSet<String>();

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        this.nativeEventListener = nativeEventListener;
    }

    /**
     * The ad was seen: the listener set last hears of it.
     */
    public void notifyAdImpressed() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdImpressed();
        }
    }

    /**
     * The ad was clicked: the listener set last hears of it.
     */
    public void notifyAdClicked() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdClicked();
        }
    }
}

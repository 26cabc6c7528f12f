package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.CallbackSafeRunnable;

/**
 * Helper class for NativeAdMapHook (Runnable)
 *
 */
final class NativeAdPostRunnable extends CallbackSafeRunnable {

    private NativeAdMapHook outer;
    private NativeAd nativeAd;

    NativeAdPostRunnable(NativeAdMapHook parent, NativeAd ad) {
        this.outer = parent;
        this.nativeAd = ad;
    }

    @Override
    public final void safeRun() {
        // A null ad posts nothing.
        if (this.nativeAd != null) {
            MopubNativeTracker nativeTracker = this.outer.hookRunnable.nativeTracker;
            BaseNativeAd baseNativeAd = this.nativeAd.getBaseNativeAd();
            // The ad's event listener is attached on the main thread instead of running on the
            // thread that runs this runnable.
            nativeTracker.postOnMainThread(new AdDisplayedNotifier(nativeTracker, baseNativeAd));
        }
    }
}

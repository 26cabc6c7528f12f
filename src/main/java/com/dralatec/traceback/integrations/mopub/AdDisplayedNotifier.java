/*
 * Runnable that, when run, has the given tracker install its impression and click listener wrapper
 * on the given native ad.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.SafeRunnable;

final class AdDisplayedNotifier extends SafeRunnable {

	private MopubNativeTracker tracker;

	private BaseNativeAd ad;

	AdDisplayedNotifier(MopubNativeTracker tracker, BaseNativeAd ad) {
		this.tracker = tracker;
		this.ad = ad;
	}

	@Override
	public final void safeRun() {
		this.tracker.attachEventListener(ad);
	}
}

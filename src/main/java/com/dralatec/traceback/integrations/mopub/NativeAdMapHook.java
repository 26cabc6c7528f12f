/*
 * Stands in for a WeakHashMap of native ads by view and starts with the entries of the map it
 * replaces. Every put first hands a NativeAdPostRunnable for the ad to the hook's native tracker
 * through onCallbackReceived, then stores the entry as usual. A value that is not a NativeAd fails
 * the cast before anything is stored.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.NativeAd;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The map of native ads by view that {@link WeakMapHookRunnable} puts in place of the SDK's: each ad put is reported.
 */
final class NativeAdMapHook extends WeakHashMap {

    final WeakMapHookRunnable hookRunnable;

    NativeAdMapHook(WeakMapHookRunnable hookRunnable, Map map) {
        super(map);
        this.hookRunnable = hookRunnable;
    }

    @Override
    public Object put(Object key, Object value) {
        hookRunnable.nativeTracker.onCallbackReceived(new NativeAdPostRunnable(this, (NativeAd) value));
        return super.put(key, value);
    }
}

/*
 * Re-checks a tracked ad group on every frame change, attaching the event listener to whatever ad
 * its click listener currently holds, and unregisters itself once the group has been garbage
 * collected.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.FrameListener;

import java.lang.ref.WeakReference;

final class AdRefreshFrameListener implements FrameListener {

    private FrameAwareAdMap owner;
    /**
     * Held weakly so this listener does not keep the view alive.
     */
    private WeakReference groupRef;

    AdRefreshFrameListener(FrameAwareAdMap owner, WeakReference groupRef) {
        this.owner = owner;
        this.groupRef = groupRef;
    }

    @Override
    public void onFrameChanged() {
        ViewGroup group = (ViewGroup) this.groupRef.get();
        if (null != group) {
            BaseNativeAd ad = owner.appState.extractAd(group);
            if (null != ad) {
                owner.appState.attachEventListener(ad);
            }
        } else {
            owner.appState.getAgent().removeFrameListener(this);
        }
    }
}

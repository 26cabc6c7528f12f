package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.FrameListener;

import java.lang.ref.WeakReference;

final class AdRefreshFrameListener implements FrameListener {

    private FrameAwareAdMap owner;
    private WeakReference groupRef;

    AdRefreshFrameListener(FrameAwareAdMap owner, WeakReference groupRef) {
        this.owner = owner;
        this.groupRef = groupRef;
    }

    @Override
    public void onFrameChanged() {
        ViewGroup groupRef = (ViewGroup) this.groupRef.get();
        if (null != groupRef) {
            BaseNativeAd adRef = owner.appState.extractAd(groupRef);
            if (null != adRef) {
                owner.appState.attachEventListener(adRef);
            }
        } else {
            owner.appState.getAgent().removeFrameListener(this);
        }
    }
}

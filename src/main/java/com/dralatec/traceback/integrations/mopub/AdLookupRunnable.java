/*
 * Runs on the main thread after an ad-displayed event. It pulls the native ad out of the group's
 * click listener and swaps the renderer's WeakHashMap field for a FrameAwareAdMap, so later view
 * registrations get frame listeners. It then posts a displayed notification.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * Extracts the MoPub native ad out of the click listener and hooks its renderer's view map.
 */
final class AdLookupRunnable extends SafeRunnable {

    private AppState owner;
    private ViewGroup group;

    AdLookupRunnable(AppState owner, ViewGroup group) {
        this.owner = owner;
        this.group = group;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void safeRun() {
        BaseNativeAd nativeAd = owner.extractAd(this.group);

        // Groups whose click listener yields no ad are ignored entirely, so no notification is
        // posted for them.
        if (null != nativeAd) {
            NativeAd ad = owner.unwrapNativeAd(nativeAd);

            try {
                MoPubAdRenderer renderer = ad.getMoPubAdRenderer();

                // The WeakHashMap field is looked up only on the two known renderer classes; any
                // other renderer leaves field null and the map is not replaced.
                Field field;
                if (renderer instanceof MoPubStaticNativeAdRenderer) {
                    field = owner.getAgent().getFirstFieldOfType(MoPubStaticNativeAdRenderer.class, WeakHashMap.class);
                } else if(renderer instanceof MoPubVideoNativeAdRenderer) {
                    field = owner.getAgent().getFirstFieldOfType(MoPubVideoNativeAdRenderer.class, WeakHashMap.class);
                } else {
                    field = null;
                }

                if (field != null) {
                    WeakHashMap adMap = (WeakHashMap) field.get(renderer);

                    // The wrapper copies the current entries, so views already registered with the
                    // renderer are kept.
                    FrameAwareAdMap newMap = new FrameAwareAdMap(owner, adMap);
                    field.set(renderer, newMap);
                }
            } catch (Exception e) {
                // Any failure while hooking, including a null unwrapped ad, is reported here and
                // does not stop the notification below.
                owner.getAgent().sendErrorForIntegration(AppState.decryptString2('\0', 84, 26).intern(), AppState.decryptString2('\u0b00', 180, 36).intern(), AppState.decryptString2('\u18ca', 175, 5).intern(), e);
            }

            owner.postOnMainThread(new AdDisplayedNotifier(owner, nativeAd));
        }
    }
}

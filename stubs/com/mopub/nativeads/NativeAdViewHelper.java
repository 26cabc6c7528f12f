// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Keeps, for the whole SDK, which native ad each view shows, in a static WeakHashMap field. The
 * project reaches this class through {@link TBNativeAdViewHelper}, finds the field by type and
 * replaces its map with one of its own: every bind puts into the map that the field holds at that
 * time (so the field is not final).
 */
final class NativeAdViewHelper {

    private static WeakHashMap<View, NativeAd> adsByView = new WeakHashMap<View, NativeAd>();

    private NativeAdViewHelper() {
    }

    static void bind(View view, NativeAd nativeAd) {
        adsByView.put(view, nativeAd);
    }
}

// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

/**
 * The renderer of static native ads. It keeps which ad each view shows in a WeakHashMap field,
 * which the project finds by type and replaces with a map of its own: every render puts into the
 * map that the field holds at that time.
 */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

    private WeakHashMap<View, BaseNativeAd> adsByView = new WeakHashMap<View, BaseNativeAd>();

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        adsByView.put(view, ad);
    }
}

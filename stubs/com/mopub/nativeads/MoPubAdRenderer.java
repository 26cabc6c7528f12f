// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import android.view.View;

/**
 * Shows a native ad in a view.
 */
public interface MoPubAdRenderer {

    void renderAdView(View view, BaseNativeAd ad);
}

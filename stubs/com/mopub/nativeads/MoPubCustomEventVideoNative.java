// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

import android.view.View;

/**
 * The source of video native ads; the project uses only its ad class.
 */
public class MoPubCustomEventVideoNative {

    /**
     * A video native ad. The click listener it sets on its view has this class as its enclosing
     * class, and the project reads the ad from that listener through reflection, by this type.
     */
    public static class MoPubVideoNativeAd extends BaseNativeAd {

        /**
         * Makes a click on the view a click on this ad.
         */
        public void attachToView(View view) {
            view.setOnClickListener(new ClickListener(this));
        }

        private static final class ClickListener implements View.OnClickListener {

            private final MoPubVideoNativeAd videoNativeAd;

            ClickListener(MoPubVideoNativeAd videoNativeAd) {
                this.videoNativeAd = videoNativeAd;
            }

            @Override
            public void onClick(View view) {
                videoNativeAd.notifyAdClicked();
            }
        }
    }
}

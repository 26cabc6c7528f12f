// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

/**
 * The gesture detector of an HTML ad's web view. The project reads its
 * {@link AdAlertGestureListener} by type, through reflection.
 */
public class ViewGestureDetector {

    private final AdAlertGestureListener adAlertGestureListener;

    ViewGestureDetector(AdAlertGestureListener adAlertGestureListener) {
        this.adAlertGestureListener = adAlertGestureListener;
    }
}

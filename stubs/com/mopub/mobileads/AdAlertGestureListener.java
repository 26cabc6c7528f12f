// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import com.mopub.common.AdReport;

/**
 * The gesture listener of an HTML ad's web view. The project reads its {@link AdReport} by type,
 * through reflection.
 */
public class AdAlertGestureListener {

    private final AdReport adReport;

    AdAlertGestureListener(AdReport adReport) {
        this.adReport = adReport;
    }
}

// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mraid;

import com.mopub.common.AdReport;

/**
 * The controller of an MRAID ad. The project reads its {@link AdReport} by type, through
 * reflection.
 */
public class MraidController {

    private final AdReport adReport;

    public MraidController(AdReport adReport) {
        this.adReport = adReport;
    }
}

// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.common;

import com.mopub.network.AdResponse;

/**
 * The report kept about a shown ad. The project reads its {@link AdResponse} by type, through
 * reflection, so the response is held in a field of that type.
 */
public class AdReport {

    private final AdResponse adResponse;

    public AdReport(AdResponse adResponse) {
        this.adResponse = adResponse;
    }
}

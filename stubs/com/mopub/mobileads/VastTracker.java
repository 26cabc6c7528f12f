// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import java.io.Serializable;

/**
 * One tracking URL of a video ad. The project reads the URL through reflection, as the first
 * field of type String.
 */
public class VastTracker implements Serializable {

    private final String url;

    public VastTracker(String url) {
        this.url = url;
    }
}

// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.nativeads;

/**
 * A native ad that counts an impression once it has been seen for a while.
 */
public interface ImpressionInterface {

    /**
     * How long, in milliseconds, the ad must be seen before the impression counts.
     */
    int getImpressionMinTimeViewed();
}

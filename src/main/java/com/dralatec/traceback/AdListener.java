/*
 * Callback pair for an ad's display and close, each naming source and AdType.
 */
package com.dralatec.traceback;

/**
 * Told by the library when an ad is displayed and closed.
 */
public interface AdListener {
    void adDisplayed(String source, Advertising.AdType adType);

    void adClosed(String source, Advertising.AdType adType);
}

// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

/**
 * The rewarded videos; the project only checks that the class is there.
 */
public class MoPubRewardedVideos {
}

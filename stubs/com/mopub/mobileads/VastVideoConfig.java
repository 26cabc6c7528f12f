// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import java.io.Serializable;
import java.util.List;

/**
 * The set-up of a video ad, handed to the video player in its intent's extras (hence
 * Serializable): holds the values it was made with and hands them back.
 */
public class VastVideoConfig implements Serializable {

    private final boolean rewardedVideo;
    private final List<VastTracker> impressionTrackers;
    private final String clickThroughUrl;
    private final String dspCreativeId;
    private final String networkMediaFileUrl;

    /**
     * The stub takes all its values in this constructor, while MoPub's VastVideoConfig starts
     * empty and is filled through its setters and add methods.
     */
    public VastVideoConfig(boolean rewardedVideo, List<VastTracker> impressionTrackers,
                           String clickThroughUrl, String dspCreativeId, String networkMediaFileUrl) {
        this.rewardedVideo = rewardedVideo;
        this.impressionTrackers = impressionTrackers;
        this.clickThroughUrl = clickThroughUrl;
        this.dspCreativeId = dspCreativeId;
        this.networkMediaFileUrl = networkMediaFileUrl;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    public List<VastTracker> getImpressionTrackers() {
        return impressionTrackers;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getDspCreativeId() {
        return dspCreativeId;
    }

    public String getNetworkMediaFileUrl() {
        return networkMediaFileUrl;
    }
}

// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.network;

/**
 * The server's answer for one ad: holds the values it was made with and hands them back.
 */
public class AdResponse {

    private final String adUnitId;
    private final String adType;
    private final String networkType;
    private final String dspCreativeId;
    private final String clickTrackingUrl;
    private final String impressionTrackingUrl;
    private final String stringBody;

    /**
     * A public constructor that takes every value stands in here for MoPub's AdResponse, whose
     * constructor is private and which is built through its Builder.
     */
    public AdResponse(String adUnitId, String adType, String networkType, String dspCreativeId,
                      String clickTrackingUrl, String impressionTrackingUrl, String stringBody) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.networkType = networkType;
        this.dspCreativeId = dspCreativeId;
        this.clickTrackingUrl = clickTrackingUrl;
        this.impressionTrackingUrl = impressionTrackingUrl;
        this.stringBody = stringBody;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdType() {
        return adType;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getDspCreativeId() {
        return dspCreativeId;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    public String getStringBody() {
        return stringBody;
    }
}

/*
 * Sends the displayed event for a MoPub banner and prepares what a later click on it needs. It
 * merges impression fields into the result, resets the ad's clicked flag and drops any stored data
 * for that key. It then copies six URL and advertiser keys from the ad data into the result and
 * asks the integration to resolve the click URL. A resolved object with any of four of those keys
 * is stored under the ad's hash for BannerClickResultListener and merged into the ad data before
 * the event is built.
 */
package com.dralatec.traceback.integrations.mopub;

import android.webkit.WebView;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.JsonResultListener;

import org.json.JSONException;
import org.json.JSONObject;

final class BannerDisplayResultListener implements JsonResultListener {
    private WebView webView;
    private MoPubIntegration integration;
    private AdResponse adResponse;
    private JSONObject adData;

    BannerDisplayResultListener(MoPubIntegration integration,AdResponse adResponse, JSONObject adData, WebView webView) {
        this.integration = integration;
        this.adResponse = adResponse;
        this.adData = adData;
        this.webView = webView;
    }

    @Override
    public final void onResult(JSONObject result) {
        this.integration.getAgent().copyJSONEntries(result, this.integration.buildImpressionJson(this.adResponse));

        String adHash = this.adData.optString(this.integration.EVENT_KEY_AD_HASH, Integer.toHexString(this.webView.hashCode()));
        // Reset first, so the next matching click result for this display counts as a click and
        // not as an extra.
        this.integration.adClickFlags.put(adHash, false);

        // Removed so data from an earlier display of the same view cannot carry over when nothing
        // new is resolved.
        this.integration.eventJsonMap.remove(adHash);

        String key = this.integration.EVENT_KEY_DESTINATION_URL;
        try {
            // A missing key gives a null value, and JSONObject.put with null removes the key, so
            // ad data without the key leaves it out of the result.
            result.put(key , this.adData.optString(key, null));
        } catch (JSONException e) {
        }

        key = this.integration.EVENT_KEY_FINAL_URL;
        try {
            result.put(key , this.adData.optString(key, null));
        } catch (JSONException e) {
        }

        key = this.integration.EVENT_KEY_SOURCE_URL;
        try {
            result.put(key , this.adData.optString(key, null));
        } catch (JSONException e) {
        }

        key = this.integration.EVENT_KEY_ADVERTISER_ID;
        try {
            result.put(key , this.adData.optString(key, null));
        } catch (JSONException e) {
        }

        key = this.integration.EVENT_KEY_ADVERTISER_ID_TYPE;
        try {
            result.put(key , this.adData.optString(key, null));
        } catch (JSONException e) {
        }

        key = this.integration.EVENT_KEY_ADVERTISER_ID_SOURCE;
        try {
            result.put(key , this.adData.optString(key, null));
        } catch (JSONException e) {
        }

        JSONObject fullJson = this.integration.resolveClickUrl(this.adResponse, result);
        if (fullJson != null && (fullJson.has(this.integration.EVENT_KEY_SOURCE_URL) || fullJson.has(this.integration.EVENT_KEY_FINAL_URL) || fullJson.has(this.integration.EVENT_KEY_DESTINATION_URL)
                ||fullJson.has(this.integration.EVENT_KEY_ADVERTISER_ID)))
        {
            this.integration.eventJsonMap.put(adHash, fullJson);
            this.integration.getAgent().copyJSONEntries(this.adData, fullJson);
        }

        if (this.integration.eventJsonMap.get(adHash) != null) {
            this.integration.getAgent().copyJSONEntries(this.adData, this.integration.eventJsonMap.get(adHash));
        }

        // The event carries the ad data, now possibly enriched, joined with the result for this
        // banner's ad unit.
        this.integration.sendEvent(this.integration.EVENT_AD_DISPLAYED, this.integration.fillEventFields(this.adData, Advertising.AdType.BANNER, this.adResponse.getAdUnitId(), result));
    }


}

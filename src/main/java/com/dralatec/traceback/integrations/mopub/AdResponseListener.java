/*
 * Fills a MopubAdTracker from a finished ad response, then runs the continuation it was given. The
 * result becomes both the video data and the response data, and the impression data is built from
 * the response. A source URL is taken from the response body or, failing that, from the first
 * impression URL whose parameter decodes. Click data becomes the tracking fields when the result
 * carries a destination URL; otherwise advertiser data is built from the source URL only if the
 * tracker has no click data yet.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.JsonResultListener;

import java.util.Iterator;

import org.json.JSONObject;

final class AdResponseListener implements JsonResultListener {
    private MopubAdTracker owner;
    private AdResponse response;
    private Runnable runnable;

    AdResponseListener(MopubAdTracker tracker, AdResponse adResponse, Runnable runnable) {
        owner = tracker;
        response = adResponse;
        this.runnable = runnable;
    }

    @Override
    public final void onResult(JSONObject result) {
        owner.adUnitId = response.getAdUnitId();
        owner.videoData = result;
        owner.impressionData = owner.buildImpressionJson(response);
        owner.responseData = result;

        String sourceUrl = MopubAdTracker.findSourceUrl(response.getStringBody());

        if (sourceUrl == null) {
            Iterator<String> it = owner.getImpressionUrls(response).iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }

                sourceUrl = MopubAdEventBuilder.decodeUrlParameter(it.next());
                if (sourceUrl != null) {
                    break;
                }
            }
        }

        if (result.has(owner.EVENT_KEY_DESTINATION_URL)) {
            owner.clickData = owner.extractTrackingFields(result);
        } else if (owner.clickData == null) {
            owner.clickData = owner.buildAdvertiserJson(sourceUrl, response.getClickTrackingUrl());
        }

        runnable.run();
    }
}

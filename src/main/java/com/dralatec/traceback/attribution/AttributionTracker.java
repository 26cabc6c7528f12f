/*
 * Reads the install's id from the AppsFlyer SDK and passes it on. start sends it to the
 * TracebackManager as an appsflyer_attribution event tagged with the id, and putAppsFlyerUid
 * writes it into a JSON object.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the AppsFlyer id of the install, as the other trackers report their SDK's attribution.
 */
final class AttributionTracker implements AttributionStarter {
    static final String EVENT_NAME = "appsflyer_attribution";
    static final String APPSFLYER_UID = "appsflyer_uid";

    @Override
    public final void start(Context context, TracebackManager callback) {
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        // A null id sends no event at all.
        if (uid != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(APPSFLYER_UID, uid);
            callback.trackEventWithTag(EVENT_NAME, params, uid);
        }
    }

    static void putAppsFlyerUid(Context context, JSONObject data) throws JSONException {
        // There is no null check here; putting null into an org.json JSONObject removes the key.
        data.put(APPSFLYER_UID, AppsFlyerLib.getInstance().getAppsFlyerUID(context));
    }
}

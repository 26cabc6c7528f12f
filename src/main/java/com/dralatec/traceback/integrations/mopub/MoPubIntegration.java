/*
 * Reports banner ad displays and clicks by finding the ad response behind a banner WebView and
 * passing it to sendResponseEvent with a result listener. register wires two local event handlers.
 * Both handlers go through findAdResponse, which walks private fields of the banner view by
 * reflection until it reaches an AdResponse. setupListeners and destroy pass the same parameter
 * set from buildEventParams, so listeners are added and removed with identical content.
 * resolveClickUrl chooses which click data to report from a result JSON and the ad response.
 */
package com.dralatec.traceback.integrations.mopub;

import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.AdAlertGestureListener;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.ViewGestureDetector;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class MoPubIntegration extends MopubAdEventBuilder {

    Map<String, Boolean> adClickFlags = new HashMap<String, Boolean>();

    MoPubIntegration(DralatecConnector agent) {
        super(agent);
    }

    @Override
    public final void register() {
        // The outer instance is captured so the anonymous handlers can hand it to the result
        // listeners.
        final MoPubIntegration me = this;

        // The event key is the display constant plus two decoded suffixes; the second suffix,
        // decodeString(11, 1, '\0'), is also a value in buildEventParams.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString(1, 0, '\0').intern() + decodeString(11, 1, '\0').intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventJson, Object... args) {
                // The first argument is cast straight to WebView, so any other type throws
                // ClassCastException, which this handler does not catch.
                WebView webView = (WebView) getParam(0, args);
                // findAdResponse returns null when lookup fails, and that null is passed on
                // unchanged.
                AdResponse adResponse = findAdResponse(webView);
                sendResponseEvent(adResponse, new BannerDisplayResultListener(me, adResponse, eventJson, webView));
            }
        });


        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString(1, 0, '\0').intern() + decodeString(11, 1, '\0').intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventJson, Object... args) {
                WebView webView = (WebView) getParam(0, args);

                // MRAID views ask their bridge and HTML banners ask wasClicked. Any other view
                // type reports an integration error and leaves clicked false, so no click event is
                // sent.
                boolean clicked = false;
                if (!(webView instanceof MraidBridge.MraidWebView)) {
                    if (webView instanceof HtmlBannerWebView) {
                        clicked = ((HtmlBannerWebView) webView).wasClicked();
                    } else {
                        getAgent().sendErrorForIntegration(decodeString(26, 98, '\u7fd0').intern(),
                                decodeString(56, 164, '\u5e8c').intern() + webView.getClass()
                                , decodeString(5, 220, '\0').intern(), null);
                    }
                } else {
                    // findMraidBridge returns null if its reflection fails, and that value is
                    // passed on as is.
                    clicked = TBMraidBridge.ॱ(findMraidBridge(webView));
                }

                // The ad response is looked up only after a click is confirmed, which avoids
                // reflection on views that were not clicked.
                if (clicked) {
                    AdResponse adResponse = findAdResponse(webView);
                    sendResponseEvent(adResponse, new BannerClickResultListener(me, eventJson, adResponse, webView));
                }
            }
        });
    }

    @Override
    public final void setupListeners() {
        // The parameters are rebuilt on each call rather than stored, so setup and removal receive
        // the same keys and values.
        getAgent().setupViewListeners(buildEventParams());
    }

    @Override
    public final void destroy() {
        getAgent().removeViewListeners(buildEventParams());
    }

    /**
     * Builds six entries: the MoPubView class name, two decoded values, true, an empty string and
     * the script from getWebViewJs. If put throws JSONException, the error is logged and the
     * partly filled object is still returned.
     */
    private JSONObject buildEventParams() {
        JSONObject eventParams = new JSONObject();
        try {
            eventParams.put(decodeString(15, 12, '\uf7cb').intern(), MoPubView.class.getName());
            eventParams.put(decodeString(13, 27, '\u7ad1').intern(), decodeString(9, 40, '\0').intern());
            eventParams.put(decodeString(14, 49, '\0').intern(), decodeString(11, 1, '\0').intern());
            eventParams.put(decodeString(16, 63, '\u39b0').intern(), true);
            eventParams.put(decodeString(9, 79, '\ue8e1').intern(), "");
            eventParams.put(decodeString(10, 88, '\u2dc8').intern(), getWebViewJs());

        } catch (JSONException e) {
            LogUtils.LogError(decodeString(26, 98, '\u7fd0').intern(), decodeString(29, 124, '\ub764').intern() + e + decodeString(3, 153, '\0').intern() + e.getLocalizedMessage());
        }
        return eventParams;
    }

    /**
     * A result with a destination or final URL goes to extractTrackingFields. So does a result
     * with a source URL or advertiser id but neither of those two. Only a result with none of the
     * four keys tries URL decoding, and it returns null if no URL can be decoded.
     */
    final JSONObject resolveClickUrl(AdResponse adResponse, JSONObject result) {
        if (result.has(EVENT_KEY_DESTINATION_URL)
                || result.has(EVENT_KEY_FINAL_URL)) {
            return extractTrackingFields(result);

        } else if (!result.has(EVENT_KEY_SOURCE_URL)
                && !result.has(EVENT_KEY_ADVERTISER_ID)) {

            // Decoding is tried first on a field of the result. If that yields nothing, it falls
            // back to the ad response's click tracking URL.
            String url = decodeUrlParameter(result.optString(decodeString(8, 156, '\uc36b').intern()));
            if (url == null) {
                // This branch reads the ad response, so adResponse must be non-null whenever the
                // result has none of the four keys.
                url = decodeUrlParameter(adResponse.getClickTrackingUrl());
            }

            if (url != null) {
                // The decoded URL and the raw click tracking URL are both handed to
                // buildAdvertiserJson.
                return buildAdvertiserJson(url, adResponse.getClickTrackingUrl());

            } else if (result.has(EVENT_KEY_SOURCE_URL)) {
                try {
                    JSONObject fullJson = new JSONObject();
                    fullJson.put(EVENT_KEY_SOURCE_URL, result.optString(EVENT_KEY_SOURCE_URL));
                    return fullJson;

                } catch (Exception e) { /** ignore **/ }
            }
        } else {
            return extractTrackingFields(result);
        }

        return null;
    }

    /**
     * Follows a chain of fields: WebView to holder (the MraidBridge, or the AdAlertGestureListener
     * inside the view's ViewGestureDetector), then the holder's first AdReport field, then that
     * report's first AdResponse field. Unknown view types and any reflection exception are
     * reported, and null is returned.
     */
    private AdResponse findAdResponse(WebView webView) {

        try {
            Object reportHolder = null;

            if (webView instanceof MraidBridge.MraidWebView) {
                reportHolder = findMraidBridge(webView);
            } else if (webView instanceof HtmlBannerWebView) {
                // The gesture detector field is located on BaseHtmlWebView by type name, and
                // setAccessible allows reading it even if it is private.
                Field viewGestureDetectorField = getAgent().getFirstFieldWithPrefix(BaseHtmlWebView.class, ViewGestureDetector.class.getName());
                viewGestureDetectorField.setAccessible(true);
                ViewGestureDetector viewGestureDetector = (ViewGestureDetector) viewGestureDetectorField.get(webView);

                Field adAlertGestureListenerField = getAgent().getFirstFieldOfType(viewGestureDetector, AdAlertGestureListener.class);
                adAlertGestureListenerField.setAccessible(true);
                reportHolder = adAlertGestureListenerField.get(viewGestureDetector);
            } else {
                getAgent().sendErrorForIntegration(decodeString(26, 98, '\u7fd0').intern(),
                        decodeString(37, 225, '\0').intern() + webView.getClass()
                        , decodeString(5, 220, '\0').intern(), null);
            }

            // A null holder only happens for an unrecognised view type or a failed bridge lookup,
            // and in that case nothing is dereferenced.
            if (reportHolder != null) {
                Field sourceReportField = getAgent().getFirstFieldOfType(reportHolder, AdReport.class);
                AdReport sourceReport = (AdReport) sourceReportField.get(reportHolder);

                Field adResponseField = getAgent().getFirstFieldOfType(sourceReport, AdResponse.class);
                adResponseField.setAccessible(true);
                return (AdResponse) adResponseField.get(sourceReport);
            }

        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString(26, 98, '\u7fd0').intern(),
                    decodeString(37, 262, '\ueacb').intern() + e.getLocalizedMessage()
                    , decodeString(5, 220, '\0').intern(), e);
        }

        return null;
    }

    private static int rotationCounter = 1;
    private static int rotationIndex = 0;
    private static char[] cipherTable = {};
    private static long cipherSeed = 6821831761643443342L;

    // Decodes an obfuscated string stored in the cipher table.
    private static String decodeString(int n, int i, char c) {
        char[] chars = new char[n];
        int counter = rotationIndex + 115;
        rotationCounter = counter % 128;
        if (counter % 2 == 0) {
        }
        for (int i2 = 0; i2 < n; i2++) {
            // Each output char is the table entry at i + i2, XORed with i2 times the seed and with
            // c. The char cast keeps only the low 16 bits. i + n must not exceed the table length,
            // or this indexing throws.
            chars[i2] = (char) (int) (cipherTable[i + i2] ^ i2 * cipherSeed ^ c);
        }
        String decoded = new String(chars);
        counter = rotationIndex + 79;
        rotationCounter = counter % 128;
        if (counter % 2 != 0) {

        }
        return decoded;
    }
    /**
     * Reads the first field of MraidWebView whose type matches MraidBridge's name, then the first
     * MraidBridge-typed field of that object. On any exception it reports an integration error and
     * returns null.
     */
    private MraidBridge findMraidBridge(WebView webView) {
        MraidBridge mraidBridge = null;
        try {
            int counter = rotationIndex + 111;
            rotationCounter = counter % 128;
            if (counter % 2 == 0) {

            }
            Field mraidWebViewField = getAgent().getFirstFieldWithPrefix(MraidBridge.MraidWebView.class, MraidBridge.class.getName());
            mraidWebViewField.setAccessible(true);
            Object mraidWebViewObj = mraidWebViewField.get(webView);
            Field bridgeField = getAgent().getFirstFieldOfType(mraidWebViewObj, MraidBridge.class);
            bridgeField.setAccessible(true);
            mraidBridge = (MraidBridge) bridgeField.get(mraidWebViewObj);
            counter = rotationIndex + 61;
            rotationCounter = counter % 128;
            if (counter % 2 != 0) {

            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString(26, 98, '\u7fd0').intern(),
                    decodeString(40, 299, '\ue938').intern() + e.getLocalizedMessage()
                    , decodeString(5, 220, '\0').intern(), e);
        }
        return mraidBridge;
    }
}

/*
 * Builds the JSON event objects that the MoPub integration reports: base events with two caller
 * values and the web-view script, filled events with ad unit, ad type, connector and SDK versions,
 * impression records taken from an AdResponse, and response events enriched by a JavaScript
 * utility call. Subclasses call buildEventJson or buildEventWithFlag first and pass the result to
 * fillEventFields. Every key not named by an EVENT_KEY constant is rebuilt at run time by decode
 * or decodeCallbackString from a static character table. JSON failures are logged and the partly
 * filled object is still returned.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsonResultListener;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common logic for building MoPub ad events.
 */
abstract class MopubAdEventBuilder extends ConnectorAdListener {

    /**
     * Multiplied by the character index in decode, so each position gets its own mask; at index 0
     * the product is zero and only the key char is applied.
     */
    private static long DECODE_KEY = -5513788023684931581L;
    private static char[] ENCODED_CHARS = {};

    /**
     * The two flags choose which input decodeCallbackString reads. With both true, as here, the
     * bytes branch runs and the int and char branches are skipped.
     */
    private static char[] CALLBACK_CHARS = {};
    private static boolean CALLBACK_FROM_BYTES = true;
    private static boolean CALLBACK_FROM_CHARS = true;
    /**
     * Subtracted from every table value that decodeCallbackString reads.
     */
    private static int CALLBACK_OFFSET = 276;

    Map<String, JSONObject> eventJsonMap = new HashMap();

    MopubAdEventBuilder(DralatecConnector connector) {
        super(connector);
    }

    /**
     * Creates a fresh object with five entries: the two caller values, a fixed true flag, an empty
     * string and the script from getWebViewJs. On a JSONException the entries put before the
     * failure stay and the object is still returned.
     */
    final JSONObject buildEventJson(String primaryValue, String secondaryValue) {
        JSONObject json = new JSONObject();

        try {
            // intern() turns each decoded key into the pooled String instance, so repeated calls
            // share one reference per distinct key.
            json.put(decode('\0', 14, 0).intern(), primaryValue);
            json.put(decode('\uae03', 14, 14).intern(), secondaryValue);
            json.put(decode('\0', 16, 28).intern(), true);
            json.put(decode('\0', 9, 44).intern(), "");
            json.put(decode('\0', 10, 53).intern(), getWebViewJs());
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\0', 29, 85)
                    .intern() + e + decode('\0', 3, 114).intern() + e.getLocalizedMessage());
        }

        return json;
    }

    /**
     * Same as {@link #buildEventJson(String, String)} but also sets a boolean flag
     */
    final JSONObject buildEventWithFlag(String primaryValue, String secondaryValue) {
        // Reuses the base builder and then adds one more boolean entry set to true, so the result
        // has every base key plus this one.
        JSONObject json = buildEventJson(primaryValue, secondaryValue);
        try {
            json.put(decode('\ub075', 17, 117).intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\0', 29, 85)
                    .intern() + e + decode('\0', 3, 114).intern() + e.getLocalizedMessage());
        }
        return json;
    }

    final JSONObject fillEventFields(JSONObject json, Advertising.AdType adType,
                                     String adUnitId, JSONObject additionalFields) {
        // The extra fields are copied first, so every put below overrides a copied value with the
        // same key.
        if (additionalFields != null) {
            getAgent().copyJSONEntries(json, additionalFields);
        }

        // derive the ad package from the click URL
        if (json.has(EVENT_KEY_CLICK_URL)) {
            try {
                json.put(EVENT_KEY_AD_PACKAGE,
                        getAgent().extractPackageNameFromString(json.optString(EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\u0786', 35, 134).intern() + e.getLocalizedMessage());
            }
        }

        try {
            // A null adType stores null, and org.json's put with a null value removes the key
            // instead of storing it.
            json.put(decode('\u60b5', 6, 169).intern(), adUnitId);
            json.put(EVENT_KEY_AD_TYPE, adType != null ?  adType.getValue() : null);

            json.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            json.put(EVENT_KEY_IV, MoPubConnector.CONNECTOR_VERSION);
            json.put(EVENT_KEY_SIV, getConnector().getSdkVersion());

            // The network type may come from the copied fields. optString yields an empty string
            // when it is missing; since the decoded comparison values are 11 and 4 characters
            // long, an empty type matches neither and ends up as the integration name.
            String networkType = json.optString(decode('\u2864', 9, 175).intern());
            // For either of the two decoded network types the method returns early, so the
            // integration keeps the connector name set above and no plugin entry is added.
            if (networkType.equals(decode('\ucc61', 11, 184).intern())) {
                return json;
            } else {
                String connectorToUse = networkType;
                if (!networkType.equals(decode('\0', 4, 195).intern())) {
                    if (networkType.endsWith(decode('\0', 4, 199).intern())) {
                        // lastIndexOf strips only the final occurrence of the 4-character suffix.
                        // For a type "aSbS", where S is that suffix, connectorToUse becomes "aSb".
                        connectorToUse = networkType.substring(0, networkType.lastIndexOf(decode('\0', 4, 199).intern()));
                    }
                } else {
                    return json;
                }

                // Replaces the connector name stored above with the derived name and moves the
                // connector name to the plugin key.
                json.put(EVENT_KEY_INTEGRATION, connectorToUse);
                json.put(EVENT_KEY_PLGN, getConnector().getConnectorName());
            }

        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\u5653', 27, 203).intern() + e.getLocalizedMessage());
        }

        return json;
    }

    /**
     * The first URL that contains the marker goes under one key. The full list is added too when
     * no URL matched or more than one exists: one matching URL gives only the single entry, while
     * two URLs give both.
     */
    final JSONObject buildImpressionJson(AdResponse adResponse) {
        JSONObject json = new JSONObject();

        try {
            List<String> impMgrUrls = getImpressionUrls(adResponse);
            String impUrl = findMatchingUrl(impMgrUrls);
            json.put(decode('\0', 8, 230).intern(), impUrl);

            if (impUrl == null || impMgrUrls.size() > 1) {
                json.put(decode('\ua36e', 9, 238).intern(), impMgrUrls);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\0', 48, 247).intern() + e.getLocalizedMessage());
        }

        return json;
    }

    /**
     * Never returns null. The result is empty when the response yields no URL by either route.
     */
    final List<String> getImpressionUrls(AdResponse adResponse) {
        List<String> urls = new ArrayList();

        try {
            String impressionUrl = adResponse.getImpressionTrackingUrl();
            if (impressionUrl != null) {
                urls.add(impressionUrl);
            }
        } catch (NoSuchMethodError e) {
            FieldDefinition fieldDef = getAgent().createFieldDefBuilder()
                    .setTypeToFind(List.class)
                    .build();

            List<String> impUrls = (List<String>) getObject(AdResponse.class, adResponse, fieldDef);
            if (impUrls != null) {
                urls.addAll(impUrls);
            }
        }

        return urls;
    }

    /**
     * Returns the first element containing the 17-character marker, or null when none does,
     * including for an empty list.
     */
    private static String findMatchingUrl(List<String> impUrls) {
        Iterator<String> iterator = impUrls.iterator();

        String url;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            url = iterator.next();
        } while (!url.contains(decode('\0', 17, 295).intern()));

        return url;
    }

    /**
     * Sends the network type, creative id and ad type at once for the one decoded network type.
     * For any other type, null included because equals(null) is false, the listener gets the
     * object later from the JavaScript callback instead.
     */
    final void sendResponseEvent(final AdResponse adResponse, final JsonResultListener resultListener) {
        final JSONObject json = new JSONObject();

        try {
            String networkType = adResponse.getNetworkType();
            json.put(decode('\u2864', 9, 175).intern(), networkType);
            json.put(decode('\u5930', 15, 312).intern(), adResponse.getDspCreativeId());
            json.put(decode('\0', 8, 327).intern(), adResponse.getAdType());

            if (!decode('\ucc61', 11, 184).intern().equals(networkType)) {
                final String jsFunction = decode('\ued81', 20, 335).intern();

                // A null type was already left out of json by put; it becomes empty only for the
                // script argument.
                if (networkType == null) {
                    networkType = "";
                }

                callUtilsJsFunction(new JsCallback() {
                    @Override
                    public void onResult(String result) throws UnsupportedEncodingException {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A reply carrying the error key is reported with that key removed and
                            // the rest of the reply attached, and nothing from it is merged into
                            // json.
                            if (jsonObject.has(decodeCallbackString(null, null, 127, "").intern())) {
                                String errorDetails = (String) jsonObject.remove(decodeCallbackString(null, null, 127, "").intern());
                                getAgent().sendErrorForIntegration(decodeCallbackString(null, null, 127, "").intern(), errorDetails,
                                        decodeCallbackString(null, null, 127, "").intern(), null, jsonObject);
                            } else {
                                // On success the reply's EVENT_KEY_EMPTY entry is dropped before
                                // the remaining entries are merged into the shared json.
                                jsonObject.remove(EVENT_KEY_EMPTY);
                                getAgent().copyJSONEntries(json, jsonObject);
                            }
                        } catch (Exception e) {
                            // A reply that cannot be parsed is reported with the function name
                            // appended to the message.
                            getAgent().sendErrorForIntegration(decodeCallbackString(null, null, 127, "").intern(),
                                    decodeCallbackString(null, null, 127, "").intern() + jsFunction,
                                    decodeCallbackString(null, null, 127, "").intern(), e);
                        }

                        // Runs after both the merge and the error paths, so the listener gets
                        // json, enriched or not.
                        resultListener.onResult(json);
                    }

                    @Override
                    public void onError(String resultString) throws UnsupportedEncodingException {
                        getAgent().sendErrorForIntegration(decodeCallbackString(null, null, 127, "").intern(), resultString,
                                decodeCallbackString(null, null, 127, "").intern(), null);
                        resultListener.onResult(json);
                    }
                }, jsFunction, networkType, adResponse.getStringBody());
                // Returning here keeps the synchronous call below from reaching the listener as
                // well.
                return;
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\0', 45, 355).intern() + e.getLocalizedMessage());
        }

        resultListener.onResult(json);
    }

    /**
     * Returns null when the 7-character marker is absent or any step throws, including for a null
     * argument.
     */
    static String decodeUrlParameter(String urlParameter) {
        String decodedParameter = null;

        try {
            if (urlParameter.contains(decode('\0', 7, 400).intern())) {
                // The cut starts 8 characters past the marker's index, one beyond its 7
                // characters; a marker at index 10 gives a substring from index 18.
                decodedParameter = urlParameter.substring(urlParameter.indexOf(decode('\0', 7, 400).intern()) + 8);
                if (decodedParameter.contains(decode('\0', 1, 407).intern())) {
                    // Keeps only the text before the first one-character delimiter, then
                    // URL-decodes it with the decoded charset name.
                    decodedParameter = decodedParameter.substring(0, decodedParameter.indexOf(decode('\0', 1, 407).intern()));
                }
                decodedParameter = URLDecoder.decode(decodedParameter, decode('\0', 5, 408).intern());
            }
        } catch (Exception e) {
            decodedParameter = null;
        }

        return decodedParameter;
    }

    /**
     * Returns null unless the click URL has the decoded query parameter. Otherwise the result
     * holds that value as a DOMAIN-type advertiser id plus the destination URL.
     */
    final JSONObject buildAdvertiserJson(String clickUrl, String destinationUrl) {
        JSONObject json = null;

        String advUrl = getAgent().getQueryParameter(clickUrl, decode('\0', 9, 413).intern());
        if (advUrl != null) {
            json = new JSONObject();
            try {
                json.put(EVENT_KEY_ADVERTISER_ID, advUrl);
                json.put(EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                json.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
            } catch (JSONException e) { /* This method uses constants. It will never happen. */ }
        }

        return json;
    }

    /**
     * Moves six tracking fields out of the caller's object into a new one. optString with a null
     * fallback gives null for absent keys, and put with null stores nothing, so only present
     * fields carry over.
     */
    final JSONObject extractTrackingFields(JSONObject json) {
        JSONObject trackingFields = new JSONObject();

        try {
            trackingFields.put(EVENT_KEY_DESTINATION_URL, json.optString(EVENT_KEY_DESTINATION_URL, null));
        } catch (JSONException e) { /* This method uses constants. It will never happen. */ }

        try {
            trackingFields.put(EVENT_KEY_FINAL_URL, json.optString(EVENT_KEY_FINAL_URL, null));
        } catch (JSONException e) { /* This method uses constants. It will never happen. */ }

        try {
            trackingFields.put(EVENT_KEY_SOURCE_URL, json.optString(EVENT_KEY_SOURCE_URL, null));
        } catch (JSONException e) { /* This method uses constants. It will never happen. */ }

        try {
            trackingFields.put(EVENT_KEY_ADVERTISER_ID, json.optString(EVENT_KEY_ADVERTISER_ID, null));
        } catch (JSONException e) { /* This method uses constants. It will never happen. */ }

        try {
            trackingFields.put(EVENT_KEY_ADVERTISER_ID_TYPE, json.optString(EVENT_KEY_ADVERTISER_ID_TYPE, null));
        } catch (JSONException e) { /* This method uses constants. It will never happen. */ }

        try {
            trackingFields.put(EVENT_KEY_ADVERTISER_ID_SOURCE, json.optString(EVENT_KEY_ADVERTISER_ID_SOURCE, null));
        } catch (JSONException e) { /* This method uses constants. It will never happen. */ }

        // The removals must follow the copies above; doing them first would leave every tracking
        // field empty.
        json.remove(EVENT_KEY_DESTINATION_URL);
        json.remove(EVENT_KEY_FINAL_URL);
        json.remove(EVENT_KEY_SOURCE_URL);
        json.remove(EVENT_KEY_ADVERTISER_ID);
        json.remove(EVENT_KEY_ADVERTISER_ID_TYPE);
        json.remove(EVENT_KEY_ADVERTISER_ID_SOURCE);

        return trackingFields;
    }

    // Decodes an obfuscated string from the encoded character table.
    private static String decode(char key, int length, int offset) {
        // Each output char is the table char at offset plus i, XORed with i times DECODE_KEY and
        // with key, keeping the low 16 bits.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (ENCODED_CHARS[offset + i] ^ i * DECODE_KEY ^ key);
        }
        return new String(chars);
    }

    // Decodes an obfuscated string used by the JS callback, reading the codes in reverse order.
    private static String decodeCallbackString(int[] codes, String chars, int shift, String bytesSource)
            throws UnsupportedEncodingException {
        // Each call site passes null codes and chars, a shift of 127 and an empty source.
        byte[] bytes = bytesSource != null ? bytesSource.getBytes("") : null;
        char[] charCodes = chars != null ? chars.toCharArray() : null;
        char[] table = CALLBACK_CHARS;
        int offset = CALLBACK_OFFSET;

        if (!CALLBACK_FROM_BYTES) {
            if (CALLBACK_FROM_CHARS) {
                int length = charCodes.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    // Reads the input in reverse: for length 3, result[0] comes from element 2.
                    // Each input value minus shift indexes the table, and CALLBACK_OFFSET is
                    // subtracted from the value found.
                    result[i] = (char) (table[charCodes[length - 1 - i] - shift] - offset);
                }
                return new String(result);
            }

            int length = codes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[codes[length - 1 - i] - shift] - offset);
            }
            return new String(result);
        }

        int length = bytes.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Unlike the other branches, the byte value is added to shift before indexing the
            // table.
            result[i] = (char) (table[bytes[length - 1 - i] + shift] - offset);
        }
        return new String(result);
    }
}

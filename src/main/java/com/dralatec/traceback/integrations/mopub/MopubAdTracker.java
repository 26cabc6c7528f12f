/*
 * Tracks one MoPub ad from response through display, impression, click, video completion and
 * close, and reports each step as an event through the connector inherited from
 * MopubAdEventBuilder. Subclasses say how an ad is shown, what type it is and whether it is still
 * ready. showAd(JSONObject, Activity) resets per-show state and sends the displayed event once the
 * subclass runs the supplied callback. The shared fields clickData, adData, videoData,
 * impressionData and adUnitId are filled by fetchAdResponse, prepareVideoEvents and
 * trackImpression, then merged into later click, completion and close events. The extra impression
 * event goes out at most once per show, sent by whichever of showAd's callback or trackImpression
 * runs second.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.MraidController;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class MopubAdTracker extends MopubAdEventBuilder {
    /**
     * Mixed into every decoded char as index times seed, so the same table entry decodes
     * differently at each position.
     */
    private static long seed = 205432701139724614L;
    /**
     * Filled once by the static initializer with 643 chars; decodeString reads slices of it by
     * offset and length, so every offset plus length passed must stay within that size.
     */
    private static char[] encodedChars;

    static {
        try {
            char[] chars = new char[643];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(chars, 0, 643);
            encodedChars = chars;
        } catch (Throwable t) {
            // Any failure building the table is thrown unchanged, checked or not, and class
            // loading then fails.
            throw rethrow(t);
        }
    }

    //region Abstract

    abstract void showAd(Activity activity, Runnable showAdImpl);

    abstract Advertising.AdType getAdType();

    abstract boolean isReady(Activity activity);

    //endregion

    //region Instance members

    JSONObject clickData;
    /**
     * Taken from the VAST config in prepareVideoEvents and cleared by handleClose.
     */
    String clickThroughUrl;
    /**
     * Set from the first impression tracker URL that carries the ad unit query parameter, or later
     * by the JS video callback; cleared on close.
     */
    String adUnitId;
    JSONObject adData;
    /**
     * Rebuilt by prepareVideoEvents and reset to null at the start of each show, so a display
     * event never carries the previous video's fields.
     */
    JSONObject videoData;
    /**
     * Not reset per show; its entries are merged into the displayed event's data.
     */
    JSONObject impressionData;
    JSONObject responseData;
    /**
     * True once the displayed event has gone out, which lets trackImpression send the extra
     * impression itself.
     */
    private boolean impressionSent;
    /**
     * Guards the extra impression event so showAd's callback and trackImpression together send it
     * at most once.
     */
    private boolean impressionTracked;
    private Context context;
    private BroadcastReceiver receiver;

    //endregion

    MopubAdTracker(DralatecConnector agent) {
        super(agent);
    }

    //region Common Flow

    final void showAd(final JSONObject data, Activity activity) {
        // Outer instance kept for use inside the anonymous runnable.
        final MopubAdTracker that = this;

        // adData, impressionData and adUnitId are kept here; only the per-show flags and data are
        // cleared.
        clickData = null;
        impressionTracked = false;
        impressionSent = false;
        responseData = null;
        videoData = null;

        showAd(activity, new SafeRunnable() {
            @Override
            public void safeRun() {
                // Covers click data captured by trackImpression before the ad was displayed; its
                // entries are merged into the display payload.
                if (that.clickData != null) {
                    that.getAgent().copyJSONEntries(that.clickData, data, true);
                }

                // Snapshot kept so onVideoCompleted can rebuild the display payload later.
                that.adData = that.getAgent().copyJSONObject(data, true);
                that.getAgent().copyJSONEntries(data, that.impressionData);

                that.sendEvent(EVENT_AD_DISPLAYED, fillEventFields(data, getAdType(), that.adUnitId, that.videoData));

                // Set after the displayed event, so a later trackImpression call sends the extra
                // impression instead of this callback.
                impressionSent = true;

                // Handles the order where click data arrived first: the extra impression is sent
                // here from a copy, leaving clickData unchanged.
                if (that.clickData != null && !impressionTracked) {
                    impressionTracked = true;
                    JSONObject clickDataClone = that.getAgent().copyJSONObject(that.clickData);
                    that.sendEvent(EVENT_IMP_EXTRA, fillEventFields(clickDataClone, getAdType(), that.adUnitId, that.videoData));
                }
            }
        });
    }

    /**
     * The script is injected only when config has none of the advertiser keys; the URL comes from
     * responseData, filled by the response listener, and is loaded on the main thread because
     * WebView calls must run there.
     */
    final void loadScriptUrl(JSONObject config, final WebView view) {
        if (!trackImpression(config)) {
            if (responseData != null) {
                // Same key that prepareVideoEvents stores in videoData.
                String scriptUrl = responseData.optString(decodeString('\uf898', 9, 0).intern());
                if (!TextUtils.isEmpty(scriptUrl)) {
                    postOnMainThread(new SafeRunnable() {
                        private static final int CHAR_OFFSET = 176;

                        @Override
                        public void safeRun() {
                            String prefix = decodeText("", 275, 13, 38, true).intern();
                            String suffix = decodeText("", 222, 2, 3, false).intern();
                            view.loadUrl(prefix + scriptUrl + suffix);
                        }

                        // Adds shift and subtracts CHAR_OFFSET from each char, rotates left by
                        // rotation, then optionally reverses; for example "abcde" with rotation 2
                        // becomes "cdeab".
                        private String decodeText(String s, int shift, int rotation, int length, boolean reverse) {
                            char[] source = s != null ? s.toCharArray() : null;
                            char[] decoded = new char[length];
                            for (int i = 0; i < length; i++) {
                                decoded[i] = (char) (source[i] + shift);
                                decoded[i] -= CHAR_OFFSET;
                            }
                            if (rotation > 0) {
                                char[] copy = new char[length];
                                System.arraycopy(decoded, 0, copy, 0, length);
                                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
                            }
                            char[] result;
                            if (reverse) {
                                result = new char[length];
                                for (int i = 0; i < length; i++) {
                                    result[i] = decoded[length - i - 1];
                                }
                            } else {
                                result = decoded;
                            }
                            return new String(result);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true when config holds any of the five advertiser keys and stores a copy as
     * clickData; the extra impression is sent only if the ad was already displayed, otherwise
     * showAd's callback sends it.
     */
    final boolean trackImpression(JSONObject config) {
        if (config.has(EVENT_KEY_SOURCE_URL)
                || config.has(EVENT_KEY_FINAL_URL)
                || config.has(EVENT_KEY_DESTINATION_URL)
                || config.has(EVENT_KEY_ADVERTISER_ID)
                || config.has(EVENT_KEY_EMPTY)) {

            clickData = getAgent().copyJSONObject(config, true);

            if (!this.impressionTracked && this.impressionSent) {
                this.impressionTracked = true;
                sendEvent(EVENT_IMP_EXTRA, fillEventFields(config, getAdType(), adUnitId, videoData));
            }
            return true;
        }

        return false;
    }

    /**
     * The context is kept so handleClose can unregister the same receiver from the same
     * LocalBroadcastManager.
     */
    final void registerClickReceiver(Context context){
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(decodeString('\ue1f1', 35, 9).intern());
        receiver = new ClickReceiver(this);

        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }

    /**
     * Only clicks the view itself reports are sent; a click URL starting with any of five prefixes
     * is dropped, while an empty one is still reported.
     */
    final void handleClick(JSONObject config, WebView view, WebViewClientWrapper wrapper) {
        if (wasViewClicked(view, wrapper)) {
            String clickUrl = config.optString(EVENT_KEY_CLICK_URL);
            if (!TextUtils.isEmpty(clickUrl)) {
                if (clickUrl.startsWith(decodeString('\0', 13, 44).intern())
                        || clickUrl.startsWith(decodeString('\0', 22, 57).intern())
                        || clickUrl.startsWith(decodeString('\u3889', 32, 79).intern())
                        || clickUrl.startsWith(decodeString('\u71f2', 18, 111).intern())
                        || clickUrl.startsWith(decodeString('\u264e', 16, 129).intern())) {
                    return;
                }
            }

            sendClickEvent(config);
        }
    }

    /**
     * Merges clickData and config before the click event, so advertiser fields appear in every
     * click.
     */
    void sendClickEvent(JSONObject config) {
        if (clickData != null) {
            getAgent().copyJSONEntries(config, clickData);
        }

        sendEvent(EVENT_AD_CLICKED, fillEventFields(config, getAdType(), adUnitId, videoData));
    }

    /**
     * Uses two detection paths: for a view whose class name holds the marker, the MraidBridge is
     * read by reflection from the wrapped client and checked through TBMraidBridge; for a
     * BaseHtmlWebView its own flag is used. Any other view or any failure gives false.
     */
    private boolean wasViewClicked(WebView view, WebViewClientWrapper wrapper) {
        try {
            if (view.getClass().getName().contains(decodeString('\uee30', 5, 145).intern())) {

                WebViewClient webViewClient = wrapper.getWrappedWebViewClient();

                Field mraidField = getAgent().getFirstFieldOfType(webViewClient, MraidBridge.class);
                MraidBridge mraidBridge = (MraidBridge) mraidField.get(webViewClient);

                return TBMraidBridge.ॱ(mraidBridge);
            } else if (view instanceof BaseHtmlWebView) {
                return ((BaseHtmlWebView) view).wasClicked();
            }
        } catch (Exception ex) {
            getAgent().sendErrorForIntegration(
                    decodeString('\u3cf1', 36, 150).intern(),
                    decodeString('\u8edb', 40, 186).intern() + ex.getLocalizedMessage(),
                    decodeString('\0', 5, 226).intern(),
                    ex);
        }

        return false;
    }

    /**
     * Built from a copy of adData so the stored snapshot is not changed by the merge.
     */
    final void onVideoCompleted() {
        try {
            JSONObject videoCompletedData = getAgent().copyJSONObject(adData);

            if (clickData != null) {
                getAgent().copyJSONEntries(videoCompletedData, clickData);
            }

            sendEvent(EVENT_VIDEO_COMPLETED, fillEventFields(videoCompletedData, getAdType(), adUnitId, videoData));
        } catch (Exception ex) {
            getAgent().sendErrorForIntegration(
                    decodeString('\u3cf1', 36, 150).intern(),
                    decodeString('\0', 35, 231).intern(),
                    decodeString('\0', 5, 226).intern(),
                    ex);
        }
    }

    /**
     * The close counts only once the subclass reports the ad is no longer ready; it then clears
     * the ad's identity and unregisters the receiver, and a second close skips the unregister
     * because receiver is null.
     */
    void handleClose(JSONObject config, Activity activity) {
        if (!isReady(activity)) {
            if (clickData != null) {
                getAgent().copyJSONEntries(config, clickData);
            }

            sendEvent(EVENT_AD_CLOSED, fillEventFields(config, getAdType(), adUnitId, videoData));

            adUnitId = null;
            clickThroughUrl = null;
            adData = null;

            if (receiver != null){
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                receiver = null;
                context = null;
            }
        }
    }

    //endregion

    //region MoPub Flow

    final void fetchAdResponse(MraidActivity activity, Runnable onResponseFetched) {
        // Walks MraidActivity to MraidController to AdReport to AdResponse by reading the first
        // field of each type via reflection; on success the callback is handed to
        // AdResponseListener.
        try {
            Field mraidControllerField = getAgent().getFirstFieldOfType(activity.getClass(), MraidController.class, false);
            mraidControllerField.setAccessible(true);
            MraidController controller = (MraidController) mraidControllerField.get(activity);

            Field adReportField = getAgent().getFirstFieldOfType(MraidController.class, AdReport.class);
            adReportField.setAccessible(true);
            AdReport adReport = (AdReport) adReportField.get(controller);

            Field adResponseField = getAgent().getFirstFieldOfType(adReport, AdResponse.class);
            adResponseField.setAccessible(true);
            AdResponse adResponse = (AdResponse) adResponseField.get(adReport);

            sendResponseEvent(adResponse, new AdResponseListener(this, adResponse, onResponseFetched));
        } catch (Exception ex) {
            getAgent().sendErrorForIntegration(
                    decodeString('\u3cf1', 36, 150).intern(),
                    decodeString('\ue037', 43, 266).intern() + ex.getLocalizedMessage(),
                    decodeString('\0', 5, 226).intern(),
                    ex);
            // Runs the callback here on failure so the show flow still continues.
            onResponseFetched.run();
        }
    }

    /**
     * Fills videoData, impressionData and clickData from intent extras and the VAST config, then
     * runs the callback exactly once along each path.
     */
    final void prepareVideoEvents(MraidVideoPlayerActivity videoActivity, VastVideoConfig vastConfig, Runnable onVideoEventsPrepared) {
        try {
            videoData = new JSONObject();
            videoData.put(decodeString('\0', 8, 309).intern(), videoActivity.getIntent().getExtras().getString(decodeString('\0', 21, 317).intern()));

            // Without a VAST config only two intent extras are recorded.
            if (vastConfig == null) {
                videoData.put(decodeString('\0', 10, 451).intern(), videoActivity.getIntent().getExtras().getString(decodeString('\0', 9, 470).intern()));
                onVideoEventsPrepared.run();
                return;
            }

            impressionData = new JSONObject();

            JSONArray impressionUrls = new JSONArray();

            List<VastTracker> impressionTrackers = vastConfig.getImpressionTrackers();
            for (VastTracker impressionTracker : impressionTrackers) {
                String url = null;
                try {
                    // The first String field of VastTracker is read as the tracker's URL.
                    Field f = getAgent().getFirstFieldOfType(VastTracker.class, String.class);
                    url = (String) f.get(impressionTracker);
                } catch (Exception ex) {
                    getAgent().sendErrorForIntegration(
                            decodeString('\u3cf1', 36, 150).intern(),
                            decodeString('\0', 36, 338).intern() + ex.getLocalizedMessage(),
                            decodeString('\0', 5, 226).intern(),
                            ex);
                }

                if (url == null) {
                    continue;
                }

                // While adUnitId is unset, each tracker's query is read; org.json's put with a
                // null value removes the key, so the check further down sees the key only if a URL
                // supplied that parameter.
                if (adUnitId == null) {
                    Uri uri = Uri.parse(url);
                    String uriParam = uri.getQueryParameter(decodeString('\0', 9, 374).intern());
                    if (uriParam != null) {
                        adUnitId = uriParam;
                    }
                    videoData.put(decodeString('\uf898', 9, 0).intern(), uri.getQueryParameter(decodeString('\uf904', 12, 383).intern()));
                }

                impressionUrls.put(url);

                // Only URLs with one of two prefixes go on to build clickData, and the first such
                // URL wins.
                if (!url.startsWith(decodeString('\0', 20, 395).intern())
                        && !url.startsWith(decodeString('\0', 21, 415).intern())) {
                    continue;
                }

                String finalClickUrl = vastConfig.getClickThroughUrl();

                if (clickData == null) {
                    clickData = buildAdvertiserJson(url, finalClickUrl);
                }
            }

            videoData.put(decodeString('\uaa99', 15, 436).intern(), vastConfig.getDspCreativeId());
            videoData.put(decodeString('\0', 10, 451).intern(), vastConfig.getNetworkMediaFileUrl());

            impressionData.put(decodeString('\ufd04', 9, 461).intern(), impressionUrls);
            clickThroughUrl = vastConfig.getClickThroughUrl();

            // If a tracker URL already gave this value, no JS lookup is needed.
            if (videoData.has(decodeString('\uf898', 9, 0).intern())) {
                onVideoEventsPrepared.run();
                return;
            }

            // The click-through URL becomes minimal clickData and is appended to the list sent to
            // the JS helper, whose VideoDataCallback merges results into videoData and then runs
            // the callback.
            String url = vastConfig.getClickThroughUrl();
            if (!TextUtils.isEmpty(url)) {
                final JSONObject localAdvertiserData = new JSONObject();
                try {
                    localAdvertiserData.put(EVENT_KEY_DESTINATION_URL, url);
                } catch (JSONException e) {
                    // This will never happen here
                }
                clickData = localAdvertiserData;
            }
            impressionUrls.put(vastConfig.getClickThroughUrl());

            this.callUtilsJsFunction(new VideoDataCallback(this, onVideoEventsPrepared), decodeString('\u7236', 20, 533).intern(), impressionUrls.toString());

            return;
        } catch (Exception ex) {
            getAgent().sendErrorForIntegration(
                    decodeString('\u3cf1', 36, 150).intern(),
                    decodeString('\u5bf6', 54, 479).intern() + ex.getLocalizedMessage(),
                    decodeString('\0', 5, 226).intern(),
                    ex);
        }

        // Reached only after an exception, because every normal path returns earlier.
        onVideoEventsPrepared.run();
    }

    static VastVideoConfig getVastConfig(Activity activity) {
        // falls back to a second extra key when the first one is missing
        VastVideoConfig vastVideoConfig = null;
        // Yields null when neither extra holds a VastVideoConfig; instanceof also rejects null.
        Serializable data = activity.getIntent().getExtras().getSerializable(decodeString('\0', 17, 553).intern());
        if (data == null) {
            data = activity.getIntent().getExtras().getSerializable(decodeString('\0', 24, 570).intern());
        }

        if (data != null && data instanceof VastVideoConfig) {
            vastVideoConfig = (VastVideoConfig) data;
        }

        return vastVideoConfig;
    }

    /**
     * Cuts an excerpt from 10 chars before the marker to 1000 after, clamped to the body; for a
     * marker at index 4 it starts at 0. The pattern must match the whole excerpt, not just part,
     * and group 1 is returned.
     */
    static String findSourceUrl(String body) {
        String marker = decodeString('\0', 13, 594).intern();
        if (body.contains(marker)) {
            int index = body.indexOf(marker);
            String excerpt = body.substring(Math.max(0, index - 10), Math.min(body.length(), index + 1000));
            Matcher matcher = Pattern.compile(decodeString('\ue0d0', 36, 607).intern()).matcher(excerpt);
            if (matcher.matches()) {
                return matcher.group(1);
            }
            return null;
        }
        return null;
    }

    //endregion

    private static String decodeString(char key, int length, int offset) {
        // Each char is the table entry XOR index times seed XOR key, cut to 16 bits by the char
        // cast; at index 0 only the key applies.
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (encodedChars[offset + i] ^ i * seed ^ key);
        }
        return new String(result);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the return type lets
        // callers write throw rethrow(t).
        throw (T) thrown;
    }

}

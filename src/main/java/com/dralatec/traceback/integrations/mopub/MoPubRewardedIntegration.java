/*
 * Tracks MoPub rewarded ads through the MopubAdTracker base. It watches the rewarded MRAID
 * activity and the MRAID video player, and routes displayed, clicked and closed events to showAd,
 * handleClick and handleClose. On show, a rewarded MRAID activity gets a RewardedReceiver and a
 * video player with a rewarded VAST config gets a VideoReceiver. Each receiver is registered with
 * LocalBroadcastManager, kept in a field and calls onVideoCompleted when its broadcast arrives.
 * handleClose unregisters and clears whichever receivers are set, so each show is expected to be
 * followed by a close. Work that touches RewardedMraidActivity is guarded so the video player path
 * still runs if that class cannot be loaded.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;
import com.dralatec.traceback.attribution.BlockCipher;

import org.json.JSONObject;

final class MoPubRewardedIntegration extends MopubAdTracker {

    /**
     * Set by showAd for a rewarded video player and cleared in handleClose; null while none is
     * registered.
     */
    private BroadcastReceiver videoReceiver;
    /**
     * Set by registerRewardedReceiver for a rewarded MRAID activity and cleared in handleClose.
     */
    private BroadcastReceiver rewardedReceiver;

    MoPubRewardedIntegration(DralatecConnector agent) {
        super(agent);
    }

    @Override
    public void setupListeners() {
        // Catching Throwable lets setup go on to the video player listener even if
        // RewardedMraidActivity fails to load.
        try {
            getAgent().setupActivityListener(
                    buildEventWithFlag(RewardedMraidActivity.class.getName(), decryptString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115, 1579002402,
                            -1088595755, 1459908530, -1920724704}, 18).intern()));
        } catch (Throwable e) {
            // do nothing
        }
        getAgent().setupActivityListener(
                buildEventJson(MraidVideoPlayerActivity.class.getName(), decryptString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115, 1579002402,
                        -1088595755, 1459908530, -1920724704}, 18).intern()));
    }

    @Override
    public void register() {
        // Captured so the anonymous handlers call this instance rather than the handler object.
        final MoPubRewardedIntegration integration = this;

        registerForEvent(EVENT_INTG_AD_DISPLAYED + decryptString(new int[]{-961026375, 1026854888}, 1).intern()
                + decryptString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115, 1579002402,
                -1088595755, 1459908530, -1920724704}, 18).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject jsonObject, Object... objects) {
                // The displayed event must carry the showing activity at index 1; any other type
                // throws ClassCastException here.
                integration.showAd(jsonObject, (Activity) getParam(1, objects));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + decryptString(new int[]{-961026375, 1026854888}, 1).intern()
                + decryptString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115, 1579002402,
                -1088595755, 1459908530, -1920724704}, 18).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject jsonObject, Object... objects) {
                // The click event must carry the WebView at index 0 and its WebViewClientWrapper
                // at index 1.
                integration.handleClick(jsonObject, (WebView) getParam(0, objects),
                        (WebViewClientWrapper) getParam(1, objects));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + decryptString(new int[]{-961026375, 1026854888}, 1).intern()
                + decryptString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115, 1579002402,
                -1088595755, 1459908530, -1920724704}, 18).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... objects) {
                integration.handleClose(json, (Activity) getParam(1, objects));
            }
        });


    }

    @Override
    public void destroy() {
        // Mirrors setupListeners so the same two keys are removed, with the same guard around the
        // rewarded activity.
        try {
            getAgent().removeActivityListener(
                    buildEventWithFlag(RewardedMraidActivity.class.getName(), decryptString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115, 1579002402,
                            -1088595755, 1459908530, -1920724704}, 18).intern()));
        } catch (Throwable e) {
            // do nothing
        }
        getAgent().removeActivityListener(
                buildEventJson(MraidVideoPlayerActivity.class.getName(), decryptString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115, 1579002402,
                        -1088595755, 1459908530, -1920724704}, 18).intern()));
    }

    @Override
    Advertising.AdType getAdType() {
        return Advertising.AdType.REWARDED_VIDEO;
    }

    /**
     * Registers a receiver for the completion broadcast when the activity shows a rewarded ad.
     * Activities that are neither rewarded MRAID activities nor MoPub video players get the runnable
     * run at once; a video player without a rewarded video config is left alone.
     *
     * @param context the activity that shows the ad
     * @param run     the action handed on with the ad
     */
    @Override
    void showAd(Activity context, final Runnable run) {
        // Rewarded MRAID activities are handled first; in that case run goes to fetchAdResponse
        // and nothing below executes.
        if (registerRewardedReceiver(context, run)) {
            return;
        }

        if (context instanceof MraidVideoPlayerActivity) {
            // getVastConfig can return null, which is treated the same as a non-rewarded config.
            final VastVideoConfig vastVideoConfig = getVastConfig(context);
            if (vastVideoConfig != null && vastVideoConfig.isRewardedVideo()) {
                prepareVideoEvents((MraidVideoPlayerActivity) context, vastVideoConfig, run);
                registerClickReceiver(context);

                // Twenty ints decode to 40 characters, of which the action keeps 39.
                IntentFilter videoIntentFilter = new IntentFilter();
                videoIntentFilter.addAction(decryptString(new int[]{1715582709, 1222039722, 1957496133, 1051208482, -1939383440,
                        1088371343, 142334670, -318188281, -2034522093, -645560350,
                        209528953, 80735115, -473974812, -649865942, -538747440,
                        -1990116784, -1120028795, -1510155461, -689491045, -1905890553}, 39).intern());

                // Kept in the field so handleClose can later unregister this exact receiver.
                videoReceiver = new VideoReceiver(this);
                LocalBroadcastManager.getInstance(context).registerReceiver(videoReceiver,
                        videoIntentFilter);
            }
            // A video player always returns here, so run is not executed directly even when its
            // config is missing or not rewarded.
            return;
        }
        // Any other activity gets the action at once, with no receiver.
        run.run();
    }

    /**
     * Returns true only when the activity is a RewardedMraidActivity and its receiver got
     * registered. If that class is absent, the instanceof check throws NoClassDefFoundError, which
     * is swallowed so showAd falls through.
     */
    private boolean registerRewardedReceiver(Activity activity, Runnable run) {
        try {
            if (activity instanceof RewardedMraidActivity) {
                RewardedMraidActivity rewardedActivity = (RewardedMraidActivity) activity;
                fetchAdResponse(rewardedActivity, run);

                IntentFilter rewardedIntentFilter = new IntentFilter();
                // Twenty-two ints decode to 44 characters, of which the action keeps 42.
                rewardedIntentFilter.addAction(decryptString(new int[]{1715582709, 1222039722, 1957496133, 1051208482, -1939383440,
                        1088371343, 142334670, -318188281, -2034522093, -645560350,
                        209528953, 80735115, -1685333500, 877822300, -785313838,
                        -244276844, -929596566, 1285092208, -1536762648, -1443446671,
                        720586693, 285239210}, 42).intern());

                rewardedReceiver = new RewardedReceiver(this);
                LocalBroadcastManager.getInstance(activity).registerReceiver(rewardedReceiver,
                        rewardedIntentFilter);
                return true;
            }
        } catch (NoClassDefFoundError e) {
            // do nothing
        }
        return false;
    }

    // True only for a video player activity whose config is missing or not a rewarded video.
    @Override
    boolean isReady(Activity context) {
        // This is exactly the case where showAd returns without registering a receiver or running
        // its action.
        if (context instanceof MraidVideoPlayerActivity) {
            VastVideoConfig vastVideoConfig = getVastConfig(context);
            if (vastVideoConfig == null || !vastVideoConfig.isRewardedVideo()) {
                return true;
            }
        }
        return false;
    }

    @Override
    void handleClose(JSONObject json, Activity sdkActivity) {
        // The base close handling runs before the receivers are torn down.
        super.handleClose(json, sdkActivity);

        if (videoReceiver != null) {
            // LocalBroadcastManager.getInstance returns one manager per application, so
            // unregistering through the closing activity reaches the receiver registered through
            // the showing one.
            LocalBroadcastManager.getInstance(sdkActivity).unregisterReceiver(videoReceiver);
            // Clearing the field means a second close finds nothing to unregister.
            videoReceiver = null;
        }

        if (rewardedReceiver != null) {
            LocalBroadcastManager.getInstance(sdkActivity).unregisterReceiver(rewardedReceiver);
            rewardedReceiver = null;
        }
    }

    /**
     * Key schedule for this class's strings only; the browser integration keeps its own different
     * table.
     */
    private static int[] keyTable = {-1756025294,1104416401,-1096709721,-266181427,-474948826,126919841,
            990699009,-1358595688,-389441223,-1706763920,593088858,1733454509,-1438459211,-1519780301,
            -808910457,-1324293408,1261174492,-854663515};


    // Decodes an obfuscated string and keeps its first "key" characters.
    private static String decryptString(int[] encryptedString, int key) {

        // Each call works on its own copy, so changes BlockCipher.transform makes never reach the shared
        // table.
        int[] key_table = MoPubRewardedIntegration.keyTable.clone();
        // Two output characters per input int, as in the browser integration's decoder.
        char[] decrypted = new char[(encryptedString.length << 1)];
        char[] eparts = new char[(4)];

        // Needs an even-length input because each step reads idx+1.
        for (int idx = 0; idx < encryptedString.length; idx += 2) {

            eparts[0] = ((char) (encryptedString[(idx)] >> 16));
            eparts[1] = ((char) (encryptedString[(idx)]));
            eparts[2] = ((char) (encryptedString[(idx+1)] >> 16));
            eparts[3] = ((char) (encryptedString[(idx+1)]));
            // Rewrites eparts in place with the cloned table, which the lines below copy into the
            // output.
            BlockCipher.transform(eparts, key_table, false);
            decrypted[((idx) << 1)] = eparts[0];
            decrypted[((idx) << 1) + 1] = eparts[1];
            decrypted[((idx) << 1) + 2] = eparts[2];
            decrypted[((idx) << 1) + 3] = eparts[3];
        }
        // Throws IndexOutOfBoundsException if key exceeds twice the input length.
        return new String(decrypted, 0, key);
    }
}

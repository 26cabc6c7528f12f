/*
 * Hooks MoPub native ads into the tracking agent. setupListeners asks the agent to watch
 * ViewGroups whose click listener comes from MoPub's native or video click handlers, and register
 * listens for the ad-displayed event and posts an AdLookupRunnable with the event's group. destroy
 * removes the view listeners using an identically built filter config. extractAd reads the ad out
 * of such a click listener by reflection, caching the field it finds.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ClickInterface;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.MoPubCustomEventVideoNative;
import com.mopub.nativeads.NativeClickHandler;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ViewFilter;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks MoPub native ads shown inside view groups.
 */
final class AppState extends MopubNativeTracker {

    private static char[] stringTable = {
    };
    private static long xorKey3 = -1609005417551424316L;

    /**
     * When true, MediaLayout groups are never tracked even if their click listener matches.
     */
    private boolean skipMediaLayouts;

    AppState(final MoPubConnector connector, final boolean skipMediaLayouts) {
        super(connector);

        this.skipMediaLayouts = skipMediaLayouts;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setupListeners() {
        postOnMainThread(new WeakMapHookRunnable(this));

        getAgent().setupViewListeners(createFilterConfig(), new ViewFilter() {
            @Override
            public boolean shouldKeep(View view) {
                if (view instanceof ViewGroup) {
                    if (skipMediaLayouts && view instanceof MediaLayout) {
                        return false;
                    }

                    ViewGroup viewGroup = (ViewGroup) view;
                    final View.OnClickListener listener = getAgent().getOnClickListener(viewGroup);
                    // A group is kept only if its click listener is an inner class of one of the
                    // two MoPub click types; a null listener fails both checks.
                    return isNativeClickListener(listener) || (isVideoClickListener(listener));
                }

                return false;
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void register() {

        registerForEvent(EVENT_INTG_AD_DISPLAYED + decryptString2('\ue40b', 0, 1).intern() + decryptString2('\u4b24', 1, 11).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject properties, Object... runtimeProperties) {
                // The first runtime property is taken to be the ad's ViewGroup, and the lookup is
                // posted to the main thread.
                ViewGroup adGroup = (ViewGroup) getParam(0, runtimeProperties);

                postOnMainThread(new AdLookupRunnable(AppState.this, adGroup));
            }
        });
    }

    @Override
    public void destroy() {
        // The config is rebuilt here with the same keys and values used in setupListeners.
        getAgent().removeViewListeners(createFilterConfig());
    }

    @SuppressWarnings("deprecation")
    private static JSONObject createFilterConfig() {
        JSONObject filters = new JSONObject();

        try {
            filters.put(decryptString2('\u2f60', 12, 15).intern(), android.view.ViewGroup.class.getName());
            filters.put(decryptString2('\0', 27, 14).intern(), decryptString2('\u4b24', 1, 11).intern());
            filters.put(decryptString2('\0', 41, 10).intern(), true);
            filters.put(decryptString2('\u829c', 51, 9).intern(), true);
            filters.put(decryptString2('\0', 60, 11).intern(), MoPubConnector.class.getName());
            filters.put(decryptString2('\0', 71, 12).intern(), decryptString2('\u50f0', 83, 1).intern());
        } catch (JSONException e) {
            LogUtils.LogError(decryptString2('\0', 84, 26).intern(), decryptString2('\uf4cd', 110, 29).intern() + e + decryptString2('\0', 139, 3).intern() + e.getLocalizedMessage());
        }

        return filters;
    }

    private static boolean isNativeClickListener(final View.OnClickListener listener) {
        // Matches by enclosing class, so anonymous or inner listener classes declared inside
        // NativeClickHandler qualify while the handler's own class does not.
        return listener != null && listener.getClass().getEnclosingClass() != null &&
                listener.getClass().getEnclosingClass().equals(NativeClickHandler.class);
    }

    private static boolean isVideoClickListener(final View.OnClickListener listener) {
        return listener != null && listener.getClass().getEnclosingClass() != null &&
                listener.getClass().getEnclosingClass().equals(MoPubCustomEventVideoNative.MoPubVideoNativeAd.class);
    }

    /**
     * Cached across all instances after the first successful lookup; later calls reuse the field
     * found on the first matching listener's class.
     */
    private static Field videoAdField;
    private static Field clickInterfaceField;

    BaseNativeAd extractAd(final ViewGroup viewGroup) {
        try {
            final View.OnClickListener listener = getAgent().getOnClickListener(viewGroup);

            if (isNativeClickListener(listener)) {
                if (clickInterfaceField == null) {
                    // If the listener has no ClickInterface field, nothing is cached and the
                    // lookup is repeated on the next call.
                    clickInterfaceField = getAgent().getFirstFieldOfType(listener, ClickInterface.class);
                    if (clickInterfaceField == null) {
                        return null;
                    }

                    clickInterfaceField.setAccessible(true);
                }

                // The ClickInterface value is cast to BaseNativeAd; a value of another type throws
                // and is reported below.
                return (BaseNativeAd) clickInterfaceField.get(listener);
            } else if (isVideoClickListener(listener)){
                if (videoAdField == null) {
                    videoAdField = getAgent().getFirstFieldOfType(listener, MoPubCustomEventVideoNative.MoPubVideoNativeAd.class);
                    if (videoAdField == null) {
                        return null;
                    }
                }

                return (BaseNativeAd)videoAdField.get(listener);
            }
        } catch (Exception e) {
            // Any reflection or cast failure is reported to the agent and treated as no ad.
            getAgent().sendErrorForIntegration(decryptString2('\0', 84, 26).intern(), decryptString2('\0', 142, 33).intern(), decryptString2('\u18ca', 175, 5).intern(), e);
            return null;
        }

        return null;
    }

    // Decodes an obfuscated string from the string table
    static String decryptString2(char init, int rangeStartInclsl, int length) {
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            // Each output char is the table entry at start+i XORed with i times the key and with
            // init, truncated to 16 bits, so position within the string changes the mask.
            chars[i] = (char) (stringTable[rangeStartInclsl + i] ^ i * xorKey3 ^ init);
        }

        return new String(chars);
    }

}

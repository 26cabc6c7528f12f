/*
 * Receives ad lifecycle broadcasts, enriches their JSON attributes with elapsed time, advertiser
 * identity, destination package and repeat counters, and forwards each under an event name to an
 * EventReporter. initialize registers one EventCallback per BroadcastActions constant, and each
 * callback posts its handler onto the single workerThread, so the counter maps, displayedAds,
 * sessionStart and lastCloseTime are touched from that one thread. Display tracking ties the
 * handlers together: onAdDisplayed resets per-ad counters and, for full-screen ads, the elapsed
 * baseline; click and close handlers may report a missed display first, and close clears it.
 * initialize must run before any broadcast arrives, since dispatchEvent and storeEvent use the
 * reporter and tracker it sets.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventHandler {
    /**
     * XOR key mixed into every character by decode, multiplied by that character's position within
     * the string.
     */
    private static long stringKey = 7611887200598770349L;
    /**
     * Character table that decode slices by offset and length; filled once by the static
     * initializer.
     */
    private static char[] encodedStrings;

    /**
     * Set by initialize; storeEvent uses it to check whether a package is installed and to keep
     * entries for packages that are not.
     */
    private PackageTracker packageTracker;
    /**
     * Optional; each adDisplayed and adClosed call is guarded by a null check, so null turns the
     * callbacks off.
     */
    private AdListener adListener;
    /**
     * Receives every outgoing event through dispatchEvent; null until initialize runs.
     */
    private EventReporter dispatcher;

    /**
     * Baseline for ELAPSED_TIME, which is the event TIMESTAMP (or now) minus this value; reset on
     * SESSION_START and on each full-screen display.
     */
    private long sessionStart = System.currentTimeMillis();
    /**
     * TIMESTAMP of the latest AD_CLOSED; a close arriving within 2000 ms of it does not report a
     * missed display.
     */
    private long lastCloseTime = 0L;

    /**
     * Ad ids currently treated as on screen: added in onAdDisplayed, removed on AD_CLOSED, so a
     * full-screen id is not reported as displayed twice while open unless forced.
     */
    private Set<String> displayedAds = new HashSet<>();
    /**
     * Per-ad count of non-cached clicks since the last display of that id; a count above 1 is
     * attached to the click event.
     */
    private Map<String, Integer> requestCounts = new HashMap<>();
    /**
     * Per-ad impression count since the last full-screen display, raised by flagged impressions
     * and by counted ones that were not flagged.
     */
    private Map<String, Integer> impressionCounts = new HashMap<>();
    /**
     * Ids whose impression was flagged, so IMPRESSION_COUNTED does not count them a second time;
     * reset to false on full-screen display.
     */
    private Map<String, Boolean> flaggedAds = new HashMap<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread on which every handleEvent body runs.
     */
    private HandlerThread workerThread = new HandlerThread(decode(22,(char) 28772,0).intern());
    private Handler workerHandler;

    static {
        // Reads a byte string as ISO-8859-1 and views it as two-byte chars to fill encodedStrings;
        // any failure propagates unwrapped through rethrow.
        try {
            char[] chars = new char[761];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 761);
            encodedStrings = chars;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public AdEventHandler() {
        // The thread must be started before getLooper, which waits until its looper exists and
        // returns null for a thread that was never started.
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Stores the collaborators and registers all broadcast handlers, passing the context to
     * TraceUtils.registerReceiver for each one.
     */
    public final void initialize(Context context, PackageTracker packageTracker, EventReporter dispatcher) {
        this.packageTracker = packageTracker;
        this.dispatcher = dispatcher;

        // Starts a new elapsed-time baseline without touching any per-ad counter.
        TraceUtils.registerReceiver(context, BroadcastActions.SESSION_START, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                sessionStart = System.currentTimeMillis();
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.AD_DISPLAYED, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                onAdDisplayed(attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.PASSTHROUGH_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                // Forwarded with no enrichment beyond dispatchEvent's own key removal.
                dispatchEvent(decode(19,(char) 54657,38).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.DEFERRED_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                // Elapsed time and advertiser are filled before the timestamp shift below, so
                // ELAPSED_TIME is based on the original TIMESTAMP.
                recordElapsed(attrs);
                resolveAdvertiser(attrs);

                try {
                    if (attrs.has(BroadcastActions.TIMESTAMP)) {
                        // Moves TIMESTAMP 5 ms later, the same amount as the dispatch delay below;
                        // for example 1000 becomes 1005.
                        attrs.put(BroadcastActions.TIMESTAMP, attrs.optLong(BroadcastActions.TIMESTAMP) + 5L);
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(23,(char) 19763,85).intern(), e);
                }

                // new Handler() binds to the calling thread's looper; handleEvent runs on
                // workerThread, so DeferredDispatch also runs there, 5 ms later.
                new Handler().postDelayed(new DeferredDispatch(AdEventHandler.this, attrs), 5L);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.SIMPLE_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                dispatchEvent(decode(11,'\000',108).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.TIMED_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                // Unlike SIMPLE_EVENT, a full-screen ad gets ELAPSED_TIME before dispatch.
                recordElapsed(attrs);
                dispatchEvent(decode(11,'\000',119).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.AD_CLICKED, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                // Obtained before attrs gains the advertiser, destination and elapsed fields
                // below, so a reported missed display works from the object taken at this point.
                JSONObject copy = JsonHelper.copyJson(attrs);

                String identifier = attrs.optString(BroadcastActions.AD_ID, "");
                boolean wasCached = attrs.optBoolean(BroadcastActions.IS_CACHED, false);

                // Cached clicks are not counted. Example: two non-cached clicks on id "a" with no
                // display between give counts 1 then 2, and only the second click carries the
                // count.
                if (!wasCached) {
                    Integer rc = requestCounts.get(identifier);
                    requestCounts.put(identifier, (rc == null ? 0 : rc) + 1);
                }

                // Runs before storeEvent, which may fall back to ADVERTISER_ID when its type is a
                // package name.
                resolveAdvertiser(attrs);
                storeEvent(attrs);

                boolean displayable = false;

                try {
                    // getInt throws when AD_TYPE is missing or not an int; displayable then stays
                    // false, so no elapsed time, count or missed display is added.
                    Advertising.AdType adType = Advertising.AdType.fromInt(attrs.getInt(BroadcastActions.AD_TYPE));

                    displayable = adType != Advertising.AdType.BANNER
                            && adType != Advertising.AdType.NATIVE
                            && adType != Advertising.AdType.NATIVE_HTML
                            && adType != Advertising.AdType.EXTERNAL;

                    if (!attrs.has(BroadcastActions.ELAPSED_TIME) && displayable) {
                        attrs.put(BroadcastActions.ELAPSED_TIME, attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()) - sessionStart);
                    }

                    // wasCached is tested first, so the lookup is only unboxed right after an
                    // entry for this id was written above.
                    if (!wasCached && requestCounts.get(identifier) > 1) {
                        attrs.put(decode(8,'\000',191).intern(), requestCounts.get(identifier));
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(49,(char) 10846,199).intern());
                }

                // A click on a tracked full-screen ad whose display was never seen reports that
                // display first, so the display event goes out before the click event.
                if (attrs.optBoolean(BroadcastActions.TRACK_DISPLAY, false) && displayable) {
                    if (!displayedAds.contains(identifier)) {
                        onAdDisplayed(copy);
                    }
                }

                final String name;

                // Cached and non-cached clicks go out under different names; the cached name is
                // built with the same decode arguments that CLICK_STORED_EVENT uses.
                if (wasCached) {
                    name = decode(11,(char) 33880,180).intern();
                } else {
                    name = decode(10,(char) 13655,248).intern();
                }

                dispatchEvent(name, attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.EXPIRY_CLEARED_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                // Removes the field that storeEvent writes the expiry under (same decode
                // arguments) before forwarding.
                attrs.remove(decode(9,'\000',258).intern());
                dispatchEvent(decode(13,'\000',267).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.ELAPSED_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                try {
                    Advertising.AdType t = Advertising.AdType.fromInt(attrs.getInt(BroadcastActions.AD_TYPE));
                    // Full-screen means any type other than BANNER, NATIVE, NATIVE_HTML and
                    // EXTERNAL; only those get ELAPSED_TIME. Example: TIMESTAMP 12000 with
                    // sessionStart 10000 gives 2000.
                    final boolean fullScreen = t != Advertising.AdType.BANNER
                            && t != Advertising.AdType.NATIVE
                            && t != Advertising.AdType.NATIVE_HTML
                            && t != Advertising.AdType.EXTERNAL;

                    if (!attrs.has(BroadcastActions.ELAPSED_TIME) && fullScreen) {
                        attrs.put(BroadcastActions.ELAPSED_TIME, attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()) - sessionStart);
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(51,(char) 28039,280).intern());
                }

                dispatchEvent(decode(12,(char) 60778,331).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.ELAPSED_UPDATE_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                try {
                    Advertising.AdType t = Advertising.AdType.fromInt(attrs.getInt(BroadcastActions.AD_TYPE));
                    // Same full-screen and elapsed-time rule as ELAPSED_EVENT.
                    final boolean fullScreen = t != Advertising.AdType.BANNER
                            && t != Advertising.AdType.NATIVE
                            && t != Advertising.AdType.NATIVE_HTML
                            && t != Advertising.AdType.EXTERNAL;

                    if (!attrs.has(BroadcastActions.ELAPSED_TIME) && fullScreen) {
                        attrs.put(BroadcastActions.ELAPSED_TIME, attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()) - sessionStart);
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(50,'\000',343).intern());
                }

                dispatchEvent(decode(11,(char) 38815,393).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.ELAPSED_STATE_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                try {
                    Advertising.AdType t = Advertising.AdType.fromInt(attrs.getInt(BroadcastActions.AD_TYPE));
                    // Same full-screen and elapsed-time rule as ELAPSED_EVENT.
                    final boolean fullScreen = t != Advertising.AdType.BANNER
                            && t != Advertising.AdType.NATIVE
                            && t != Advertising.AdType.NATIVE_HTML
                            && t != Advertising.AdType.EXTERNAL;

                    if (!attrs.has(BroadcastActions.ELAPSED_TIME) && fullScreen) {
                        attrs.put(BroadcastActions.ELAPSED_TIME, attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()) - sessionStart);
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(48,(char) 10759,404).intern());
                }

                dispatchEvent(decode(9,'\000',452).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.CLICK_STORED_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                // storeEvent runs before ELAPSED_TIME is added in this handler.
                storeEvent(attrs);

                try {
                    Advertising.AdType t = Advertising.AdType.fromInt(attrs.getInt(BroadcastActions.AD_TYPE));
                    // Same full-screen and elapsed-time rule as ELAPSED_EVENT.
                    final boolean fullScreen = t != Advertising.AdType.BANNER
                            && t != Advertising.AdType.NATIVE
                            && t != Advertising.AdType.NATIVE_HTML
                            && t != Advertising.AdType.EXTERNAL;

                    if (!attrs.has(BroadcastActions.ELAPSED_TIME) && fullScreen) {
                        attrs.put(BroadcastActions.ELAPSED_TIME, attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()) - sessionStart);
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(50,(char) 23193,130).intern());
                }

                dispatchEvent(decode(11,(char) 33880,180).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.AD_CLOSED, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                String identifier = attrs.optString(BroadcastActions.AD_ID, "");

                // A display that was never reported is reported on close, unless a close happened just before
                if (attrs.optBoolean(BroadcastActions.TRACK_DISPLAY)) {
                    // Example: a close at TIMESTAMP 5000 sets lastCloseTime to 5000; a close of
                    // another undisplayed id at 6500 is only 1500 later, so no display is reported
                    // for it.
                    if (!displayedAds.contains(identifier)
                            && attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()) - lastCloseTime > 2000L) {
                        onAdDisplayed(JsonHelper.copyJson(attrs));
                    }
                }

                recordElapsed(attrs);
                resolveAdvertiser(attrs);

                // The listener hears of the close before the close event is dispatched.
                if (adListener != null) {
                    adListener.adClosed(attrs.optString(BroadcastActions.AD_SOURCE), Advertising.AdType.fromInt(attrs.optInt(BroadcastActions.AD_TYPE)));
                }

                dispatchEvent(decode(9,'\000',617).intern(), attrs);
                // Removed after dispatch so the id can be reported as displayed again;
                // lastCloseTime is updated last, so this close's own check compared against the
                // previous close.
                displayedAds.remove(identifier);
                lastCloseTime = attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis());
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.IMPRESSION_FLAGGED, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                String identifier = attrs.optString(BroadcastActions.AD_ID, "");
                // Flag set first so a later IMPRESSION_COUNTED for the same id does not count it
                // again.
                flaggedAds.put(identifier, Boolean.TRUE);

                Integer recorded = impressionCounts.get(identifier);
                // Example: after a full-screen display resets the count to 0, a flagged impression
                // makes it 1 and a later counted impression leaves it at 1.
                impressionCounts.put(identifier, (recorded == null ? 0 : recorded) + 1);

                Integer count = impressionCounts.get(identifier);

                if ((count == null ? 0 : count) > 1) {
                    putCounter(attrs);
                }

                recordElapsed(attrs);
                dispatchEvent(decode(13,'\000',626).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.IMPRESSION_CHECKED, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                String identifier = attrs.optString(BroadcastActions.AD_ID, "");
                // Reads the count without changing it; the count is attached only once two or more
                // impressions were recorded.
                Integer count = impressionCounts.get(identifier);

                if ((count == null ? 0 : count) > 1) {
                    putCounter(attrs);
                }

                recordElapsed(attrs);
                dispatchEvent(decode(13,'\000',639).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.IMPRESSION_COUNTED, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                String identifier = attrs.optString(BroadcastActions.AD_ID, "");

                // Counts only when the id is not flagged, a missing entry counting as not flagged.
                // Example: a display, then two counted impressions give 1 and 2, and the second
                // event carries 2.
                if (flaggedAds.get(identifier) == null || !flaggedAds.get(identifier)) {
                    Integer recorded = impressionCounts.get(identifier);
                    impressionCounts.put(identifier, (recorded == null ? 0 : recorded) + 1);
                }

                Integer count = impressionCounts.get(identifier);

                if ((count == null ? 0 : count) > 1) {
                    putCounter(attrs);
                }

                recordElapsed(attrs);
                resolveAdvertiser(attrs);
                dispatchEvent(decode(15,(char) 44446,652).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.NOTIFY_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                dispatchEvent(decode(13,(char) 41105,667).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.STORED_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                storeEvent(attrs);
                dispatchEvent(decode(11,(char) 46681,680).intern(), attrs);
            }
        });

        TraceUtils.registerReceiver(context, BroadcastActions.EXTRA_EVENT, new EventCallback() {
            @Override
            void handleEvent(JSONObject attrs) {
                dispatchEvent(decode(10,'\000',691).intern(), attrs);
            }
        });
    }

    public final void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Records a display and, unless SKIP_DISPLAY_NOTIFY is present, notifies the listener and
     * dispatches a display event. FORCE_DISPLAY and ELAPSED_TIME are stripped from attrs first, so
     * neither reaches the display event.
     */
    private void onAdDisplayed(JSONObject attrs) {
        String identifier = attrs.optString(BroadcastActions.AD_ID, "");

        boolean forceDisplay = attrs.optBoolean(BroadcastActions.FORCE_DISPLAY, false);
        attrs.remove(BroadcastActions.FORCE_DISPLAY);
        attrs.remove(BroadcastActions.ELAPSED_TIME);

        int adType = attrs.optInt(BroadcastActions.AD_TYPE);

        if (Advertising.AdType.fromInt(adType) == Advertising.AdType.EXTERNAL) {
            // EXTERNAL ads get a fixed suffix on their id, written back into attrs, so their
            // displayedAds and counter entries are kept apart from the bare id.
            identifier += decode(4,'\000',22).intern();

            try {
                attrs.put(BroadcastActions.AD_ID, identifier);
            } catch (JSONException ignored) {}
        }

        // A full-screen ad that is already showing is not reported twice
        if (!forceDisplay && displayedAds.contains(identifier)) {
            Advertising.AdType t = Advertising.AdType.fromInt(adType);
            final boolean fullScreen = t != Advertising.AdType.BANNER && t != Advertising.AdType.NATIVE && t != Advertising.AdType.NATIVE_HTML && t != Advertising.AdType.EXTERNAL;

            // EXTERNAL and inline types fall through here, so they are reported again even while
            // their id is in displayedAds.
            if (fullScreen) {
                return;
            }
        }

        // Every recorded display, of any type, resets the click request count for the id.
        requestCounts.put(identifier, 0);

        Advertising.AdType t = Advertising.AdType.fromInt(adType);
        final boolean fullScreen = t != Advertising.AdType.BANNER && t != Advertising.AdType.NATIVE && t != Advertising.AdType.NATIVE_HTML && t != Advertising.AdType.EXTERNAL;

        // Only full-screen displays restart the elapsed baseline from the event TIMESTAMP and
        // reset the impression count and flag.
        if (fullScreen) {
            sessionStart = attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis());
            impressionCounts.put(identifier, 0);
            flaggedAds.put(identifier, false);
        }

        // Added even when notification is skipped, so later clicks or closes will not report this
        // display again.
        displayedAds.add(identifier);

        if (!attrs.has(BroadcastActions.SKIP_DISPLAY_NOTIFY)) {
            if (adListener != null) {
                adListener.adDisplayed(attrs.optString(BroadcastActions.AD_SOURCE, ""), Advertising.AdType.fromInt(adType));
            }

            resolveAdvertiser(attrs);
            dispatchEvent(decode(12,(char) 60280,26).intern(), attrs);
        }
    }

    /**
     * Removes TRACK_DISPLAY, and AD_ID when it is empty or absent, then passes the name and the
     * same attrs object to dispatcher; attrs is changed in place.
     */
    final void dispatchEvent(String name, JSONObject attrs) {
        if (attrs.optString(BroadcastActions.AD_ID, "").equals("")) {
            attrs.remove(BroadcastActions.AD_ID);
            attrs.optBoolean(BroadcastActions.TRACK_DISPLAY, false);
            attrs.remove(BroadcastActions.TRACK_DISPLAY);
            dispatcher.dispatch(name, attrs);
            return;
        }

        attrs.optBoolean(BroadcastActions.TRACK_DISPLAY, false);
        attrs.remove(BroadcastActions.TRACK_DISPLAY);
        dispatcher.dispatch(name, attrs);
    }

    /**
     * Finds the destination package from DESTINATION_URL, or else from ADVERTISER_ID when its type
     * is PACKAGE_NAME; when neither yields one, nothing happens.
     */
    private void storeEvent(JSONObject attrs) {
        if (attrs.has(BroadcastActions.DESTINATION_URL)) {
            if (!attrs.has(BroadcastActions.DESTINATION_PACKAGE)) {
                try {
                    attrs.put(BroadcastActions.DESTINATION_PACKAGE, TraceUtils.extractIdentifier(attrs.optString(BroadcastActions.DESTINATION_URL)));
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(35,(char) 18834,461).intern() + e.getLocalizedMessage());
                }
            }
        }

        String identifier = attrs.optString(BroadcastActions.DESTINATION_PACKAGE);

        if (TextUtils.isEmpty(identifier)) {
            if (attrs.optInt(BroadcastActions.ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
                identifier = attrs.optString(BroadcastActions.ADVERTISER_ID);
            }
        }

        if (!TextUtils.isEmpty(identifier)) {
            // For an installed package a flag field is added to attrs and nothing is saved.
            final boolean installed = packageTracker.isInstalled(identifier);

            // An installed package is only marked; otherwise the event is kept for later attribution
            if (installed) {
                try {
                    attrs.put(decode(9,(char) 22056,496).intern(), true);
                } catch (JSONException e) {
                    LogUtils.LogError(decode(28,'\000',57).intern(), decode(38,(char) 63162,505).intern() + e.getLocalizedMessage());
                }
                return;
            }

            JSONObject copy = JsonHelper.copyJsonFiltered(attrs, true);

            long start = copy.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis());
            // Expiry is the event TIMESTAMP (or now) plus PackageTracker.MAX_AGE_MILLIS; the same
            // timestamp is also stored under a second field.
            long expiry = start + PackageTracker.MAX_AGE_MILLIS;

            try {
                copy.put(decode(9,'\000',258).intern(), expiry);
                copy.put(decode(3,(char) 63504,576).intern(), copy.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()));
            } catch (JSONException e) {
                LogUtils.LogError(decode(28,'\000',57).intern(), decode(38,(char) 52560,579).intern() + e.getLocalizedMessage());
            }

            // Saved under the package name found above.
            packageTracker.saveEntry(identifier, copy);
        }
    }

    /**
     * Leaves an existing ADVERTISER_ID alone. Otherwise takes LINK_URL, or FALLBACK_LINK_URL when
     * that is empty, and tries package-name extraction, then TraceUtils.extractMatch, then the URL
     * host, setting ADVERTISER_ID and the matching ADVERTISER_ID_TYPE from the first non-empty
     * result; if all are empty nothing is added.
     */
    private static void resolveAdvertiser(JSONObject attrs) {
        if (!attrs.has(BroadcastActions.ADVERTISER_ID)) {
            try {
                String referrer = attrs.optString(BroadcastActions.LINK_URL, "");

                if (TextUtils.isEmpty(referrer)) {
                    referrer = attrs.optString(BroadcastActions.FALLBACK_LINK_URL);
                }

                String packageName = TraceUtils.extractIdentifier(referrer);

                if (!TextUtils.isEmpty(packageName)) {
                    attrs.put(BroadcastActions.ADVERTISER_ID, packageName);
                    attrs.put(BroadcastActions.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                } else {
                    String amazonMatch = TraceUtils.extractMatch(referrer);

                    if (!TextUtils.isEmpty(amazonMatch)) {
                        attrs.put(BroadcastActions.ADVERTISER_ID, amazonMatch);
                        attrs.put(BroadcastActions.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    } else {
                        String host = TraceUtils.getHost(referrer);

                        if (!TextUtils.isEmpty(host)) {
                            attrs.put(BroadcastActions.ADVERTISER_ID, host);
                            attrs.put(BroadcastActions.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode(28,'\000',57).intern(), decode(33,(char) 45060,543).intern(), e);
            }
        }
    }

    /**
     * Writes the ad's current impression count (0 when absent) into attrs under a fixed field
     * name; callers call it only when the count exceeds 1.
     */
    private void putCounter(JSONObject attrs) {
        String adId = attrs.optString(BroadcastActions.AD_ID, "");

        try {
            final String name = decode(7,'\000',701).intern();

            Integer recordedCount = impressionCounts.get(adId);

            final int count;

            if (recordedCount != null) {
                count = recordedCount.intValue();
            } else {
                count = 0;
            }

            attrs.put(name, count);
        } catch (JSONException e) {
            LogUtils.LogError(decode(28,'\000',57).intern(), decode(30,(char) 39640,708).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Adds ELAPSED_TIME as TIMESTAMP (or now) minus sessionStart for full-screen ads that lack it;
     * an existing value is kept, and a missing AD_TYPE is logged with nothing added.
     */
    private void recordElapsed(JSONObject attrs) {
        try {
            if (!attrs.has(BroadcastActions.ELAPSED_TIME)) {
                Advertising.AdType t = Advertising.AdType.fromInt(attrs.getInt(BroadcastActions.AD_TYPE));
                final boolean fullScreen = t != Advertising.AdType.BANNER
                        && t != Advertising.AdType.NATIVE
                        && t != Advertising.AdType.NATIVE_HTML
                        && t != Advertising.AdType.EXTERNAL;

                if (fullScreen) {
                    attrs.put(BroadcastActions.ELAPSED_TIME, attrs.optLong(BroadcastActions.TIMESTAMP, System.currentTimeMillis()) - sessionStart);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(28,'\000',57).intern(), decode(13,(char) 26206,738).intern() + BroadcastActions.ELAPSED_TIME + decode(10,(char) 51960,751).intern() + e.getLocalizedMessage());
        }
    }

    // Decodes a string stored in encodedStrings
    private static String decode(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output char is the table char XOR (i times stringKey) XOR mask, cut to 16 bits
            // by the cast; offset and length pick the slice.
            chars[i] = (char) (encodedStrings[offset + i] ^ i * stringKey ^ mask);
        }
        return new String(chars);
    }

    /**
     * Throws the given Throwable unchecked through an erased generic cast; declared to return
     * RuntimeException so callers can write throw rethrow(e), though it never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Moves LocalEvent delivery onto the worker thread: onEvent does no work itself but posts
     * handleEvent with the same payload to workerHandler, so handlers run one at a time in posting
     * order.
     */
    abstract class EventCallback extends LocalEvent {
        private AdEventHandler owner;

        private EventCallback() {
            owner = AdEventHandler.this;
        }

        abstract void handleEvent(final JSONObject payload);

        @Override
        public void onEvent(final JSONObject payload, Object... args) {
            owner.workerHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    handleEvent(payload);
                }
            });
        }
    }
}

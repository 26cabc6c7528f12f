/*
 * Checks which of five attribution SDK classes can be loaded through abstract loader hooks, adds a
 * starter for each one found, adds the initializer itself last, and then starts every starter with
 * the same context and callback. The initializer's own start posts an InitRunnable to the main
 * thread, and that runnable consumes the install parameters stored by saveInstallData. reportData
 * adds the AppsFlyer uid to a JSON object, but only when that SDK's class loads. Subclasses decide
 * how classes are found: SdkClassLookup looks them up by name through Class.forName, and
 * DefaultSdkClasses uses class literals. Preference keys and log text come from decodeString.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.LogUtils;
import com.tenjin.android.TenjinSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.singular.sdk.Singular;

import org.json.JSONObject;

/**
 * Detects which attribution SDKs are present and starts a tracker for each of them.
 */
public abstract class AttributionInitializer implements AttributionStarter {

    /**
     * Grows across calls because startTrackers never clears it, so a second call appends another
     * set of starters and starts the earlier ones again as well.
     */
    private List<AttributionStarter> trackers = new ArrayList<AttributionStarter>();

    /**
     * Splits a stored parameter string into key/value pairs.
     *
     * @param s string to be parsed.
     * @return parsed parameters.
     */
    static Map<String, String> parseParams(String rawParams) {
        // rawParams must not be null, because split runs outside the try. String.split treats both
        // separators as regular expressions. A later duplicate key replaces the earlier value, and
        // any parts after the second one in a pair are dropped.
        Map<String, String> extras = new HashMap<String, String>();
        for (String pair : rawParams.split(decodeString('\0', 1, 101).intern())) {
            try {
                String[] res = pair.split(decodeString('\0', 1, 102).intern());
                // A pair with no second separator yields a one-element array, so res[1] throws.
                // The catch logs that pair and skips it, and parsing continues with the next pair.
                extras.put(res[0], res[1]);
            } catch (Exception e) {
                LogUtils.LogError(decodeString('\0', 25, 0).intern(), decodeString('\0', 23, 103).intern() + pair, e);
            }
        }
        return extras;
    }

    /**
     * Initialize the attribution tracking SDK's.
     *
     * @param context  application context.
     * @param callback callback for tracking events when there is data.
     */
    public final void startTrackers(Context context, TracebackManager callback) {
        // Starters run in detection order (AppsFlyer, Adjust, Kochava, Singular, Tenjin), with
        // this instance at the end.
        try {
            if (hasAppsFlyer()) {
                trackers.add(new AttributionTracker());
            }

            if (hasAdjust()) {
                trackers.add(new AttributionFetcher());
            }
            if (hasKochava()) {
                trackers.add(KochavaAttributionBridge.create());
            }

            if (hasSingular()) {
                trackers.add(new SingularAttributionTracker());
            }

            if (hasTenjin()) {
                trackers.add(new TenjinTracker());
            }

            // Added last, so its start, which only posts InitRunnable, is called after every
            // detected SDK starter has been started.
            trackers.add(this);

            for (AttributionStarter tracker : trackers) {
                // A throw from any starter leaves the loop, so starters later in the list are not
                // started, and the failure is logged once by the outer catch.
                tracker.start(context, callback);
            }
        } catch (Throwable e) {
            TraceLogger.logWithData(decodeString('\0', 25, 0).intern(), decodeString('\u2134', 30, 25).intern(), decodeString('\0', 11, 55).intern(), e, null);
        }
    }

    public final void reportData(Context context, JSONObject data) {
        try {
            if (hasAppsFlyer()) {
                // If this throws, data keeps whatever was already written to it, and the error is
                // only logged.
                AttributionTracker.putAppsFlyerUid(context, data);
            }
        } catch (Throwable e) {
            TraceLogger.logWithData(decodeString('\0', 25, 0).intern(), decodeString('\u0ebc', 26, 66).intern(), decodeString('\u131a', 9, 92).intern(), e, null);
        }
    }

    /**
     * Returns true when the loader hook returns without throwing. Catching Throwable rather than
     * ClassNotFoundException also covers NoClassDefFoundError, which a class literal in
     * DefaultSdkClasses raises when its library is absent. The other has methods follow the same
     * pattern.
     */
    private boolean hasAppsFlyer() {
        try {
            loadAppsFlyerClass();
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\u9eb2', 23, 134).intern());
            return true;
        } catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 28, 157).intern());
            return false;
        }
    }

    private boolean hasAdjust() {
        try {
            loadAdjustClass();
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 20, 185).intern());
            return true;
        } catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 25, 205).intern());
            return false;
        }
    }

    private boolean hasKochava() {
        try {
            loadKochavaClass();
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 21, 230).intern());
            return true;
        } catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\uf898', 26, 251).intern());
            return false;
        }
    }

    private boolean hasSingular() {
        try {
            loadSingularClass();
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 22, 277).intern());
            return true;
        } catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 27, 299).intern());
            return false;
        }
    }

    private boolean hasTenjin() {
        try {
            loadTenjinClass();
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 20, 326).intern());
            return true;
        } catch (Throwable e) {
            LogUtils.LogDebug(decodeString('\0', 25, 0).intern(), decodeString('\0', 25, 346).intern());
            return false;
        }
    }

    @Override
    public final void start(Context context, final TracebackManager callback) {
        // The post puts InitRunnable on the main looper's queue. It runs on the UI thread after
        // the current message, whichever thread calls start.
        new Handler(Looper.getMainLooper()).post(new InitRunnable(this, context, callback));
    }

    public static boolean hasInstallData(Context context) {
        // Uses the same key that InitRunnable reads and saveInstallData writes.
        return TraceUtils.getPreferences(context).getString(decodeString('\u70f3', 8, 126).intern(), null) != null;
    }

    public static void saveInstallData(Context context, String data) {
        // commit writes synchronously. Passing null removes the key, so hasInstallData returns
        // false afterwards, which is how InitRunnable clears consumed data.
        TraceUtils.getPreferences(context).edit().putString(decodeString('\u70f3', 8, 126).intern(), data).commit();
    }

    /**
     * Each hook must throw ClassNotFoundException, or a linkage error, when its SDK is absent.
     * Returning normally counts as present.
     */
    protected abstract Class loadAppsFlyerClass() throws ClassNotFoundException;

    protected abstract Class loadSingularClass() throws ClassNotFoundException;

    protected abstract Class loadAdjustClass() throws ClassNotFoundException;

    protected abstract Class loadKochavaClass() throws ClassNotFoundException;

    protected abstract Class loadTenjinClass() throws ClassNotFoundException;

    /**
     * Looks classes up by name at runtime, so a missing library shows up as ClassNotFoundException
     * instead of a linking failure.
     */
    static class SdkClassLookup extends AttributionInitializer {
        @Override
        protected Class loadAppsFlyerClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\0', 26, 0).intern());
        }

        @Override
        protected Class loadAdjustClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\udd99', 21, 26).intern());
        }

        @Override
        protected Class loadKochavaClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\0', 24, 47).intern());
        }

        @Override
        protected Class loadSingularClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\uad1c', 25, 71).intern());
        }

        @Override
        protected Class loadTenjinClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName('\u4312', 28, 96).intern());
        }

        /**
         * This key and table are separate from the outer class's key and chars, so pos values here
         * index classNameChars only.
         */
        private static long classNameKey = -2543535609550569174L;
        private static char[] classNameChars = {};

        // Decodes a class name from the packed character table.
        private static String decodeClassName(char discriminator, int len, int pos) {
            char[] workArray = new char[len];
            for(int i = 0; i < len; i++) {
                // Output char i is table[pos + i] XOR (key * i) XOR discriminator, computed in
                // long and cut to 16 bits by the cast. For i = 0 the key term is zero, so the
                // first char depends only on the table and the discriminator.
                workArray[i] = (char)(classNameChars[pos + i] ^ classNameKey * i ^ discriminator);
            }
            return new String(workArray);
        }
    }

    /**
     * Class literals tie these hooks to the compiled libraries, and a missing one surfaces as
     * NoClassDefFoundError when the hook runs.
     */
    static final class DefaultSdkClasses extends SdkClassLookup {
        @Override
        protected final Class loadAppsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class loadAdjustClass() throws ClassNotFoundException {
            return Adjust.class;
        }

        @Override
        protected final Class loadKochavaClass() throws ClassNotFoundException {
            return Tracker.class;
        }

        @Override
        protected final Class loadSingularClass() throws ClassNotFoundException {
            return Singular.class;
        }

        @Override
        protected final Class loadTenjinClass() throws ClassNotFoundException {
            return TenjinSDK.class;
        }
    }

    private static long key = -8491658177461685172L;

    private static char[] chars = {};

    // Decodes a string from the packed character table.
    static String decodeString(char discriminator, int len, int pos) {
        char[] cArr2 = new char[len];
        for (int i = 0; i < len; i++) {
            cArr2[i] = (char) (chars[pos + i] ^ i * key ^ discriminator);
        }
        return new String(cArr2);
    }
}

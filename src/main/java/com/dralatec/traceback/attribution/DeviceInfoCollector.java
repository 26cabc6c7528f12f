/*
 * Gathers device and runtime facts, such as ad and device identifiers, screen size, location,
 * memory, CPU load, received-traffic rates, battery, cellular and Wi-Fi state and country code,
 * and either returns them or writes them into a JSONObject the caller supplies. Identifiers,
 * screen size, battery data and country code are held in static fields after the first lookup, so
 * later calls see cached values. Battery data exists only after updateBatteryInfo has been given
 * an intent, and screen size holds -1 until putScreenMetrics measures an activity. The put methods
 * catch and log their own failures, leaving the target object partly filled rather than throwing.
 * Keys, service names, permissions and log texts are built at run time by decode from a character
 * table filled when the class loads.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.traceback.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects information about the device and its current state.
 */
public final class DeviceInfoCollector {
    /**
     * Null means the lookup has not run yet; an empty string means it ran and found nothing, which
     * getAdvertisingId reports as null without trying again.
     */
    private static String advertisingId = null;
    /**
     * Replaced by updateBatteryInfo and read by putBatteryInfo, both under the TraceUtils class
     * lock; stays null until the first battery intent arrives.
     */
    private static JSONObject batteryInfo = null;
    private static String androidId = null;
    /**
     * Keeps only a non-empty result; getCountryCode resets it to null after a failed lookup so
     * that the next call tries again.
     */
    private static String countryCode = null;
    /**
     * Created lazily by getScreenInfo and then updated in place by putScreenMetrics.
     */
    private static JSONObject screenInfo = null;

    /* Encoded string table, read by decode(int, int, char). */
    private static char[] encodedChars;
    /**
     * Mixed into every character decode produces, together with the character's index and the
     * caller's key.
     */
    private static long keyMultiplier = 3320704291022302534L;

    static {
        char[] chars = new char[802];
        try {
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 802);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        encodedChars = chars;
    }

    /**
     * Returns the Google advertising ID, if available, or <code>null</code> (in which case
     * {@link #getAndroidId(Context)} is a valid back-up).
     */
    public static String getAdvertisingId(final Context context) {
        // The lookup runs at most once per process, because every path below leaves a non-null
        // value, even when the API and the fallback both fail.
        if (advertisingId == null) {
            try {
                // getAdvertisingIdInfo blocks and throws when called on the main thread; such a
                // throw is handled by the fallback below like any other failure.
                final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = info.getId();
            } catch (final Error e) {
                advertisingId = getFallbackAdvertisingId(context, e);
            } catch (final Exception e) {
                advertisingId = getFallbackAdvertisingId(context, e);
            }
            // Storing an empty string instead of null marks the lookup as done, both for the cache
            // check above and for isAdvertisingIdResolved.
            if (advertisingId == null)
                advertisingId = "";
        }
        return !TextUtils.isEmpty(advertisingId) ? advertisingId : null;
    }

    /**
     * Returns the Android device ID.
     */
    public static String getAndroidId(final Context context) {
        /* Cached after the first lookup. */
        if (androidId == null) {
            // Reads a secure setting whose name comes from the table; the result is cached
            // whatever it is.
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    decode(0, 10, '\0').intern());
            // On an empty or missing setting, logs an error and stores a fixed value from the
            // table, which is then cached like a real ID.
            if (TextUtils.isEmpty(androidId)) {
                LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(28, 25, '\0').intern());
                androidId = decode(53, 7, '\0').intern();
            }
        }
        return androidId;
    }

    /**
     * Returns either the Google advertising ID, or (if no such ID could be retrieved) the Android
     * device ID.
     */
    public static String getDeviceId(final Context context) {
        // getAdvertisingId maps a cached empty result to null, so a failed ad ID lookup falls
        // through to the device ID.
        String id = getAdvertisingId(context);
        if (id != null)
            return id;
        return getAndroidId(context);
    }

    /**
     * Whether the advertising ID lookup has already been performed (its result, possibly empty,
     * is cached).
     */
    public static boolean isAdvertisingIdResolved() {
        // Also true after a failed lookup, because failure is cached as an empty string.
        return advertisingId != null;
    }

    /**
     * Tries to retrieve an advertising ID from {@link DeviceIdProvider}. This is used as a
     * fall-back solution in case of any error with the Google advertising ID API.
     * @param context is the host's application context.
     * @param originalException is the original exception that triggered the need for a fall-back.
     * @return an advertising ID if such could be retrieved, <code>null</code> otherwise.
     */
    private static String getFallbackAdvertisingId(final Context context, final Throwable originalException) {
        // Stays null if the provider throws. The provider's own exception is discarded, and the
        // original API failure's stack trace is logged only when debug logging is on.
        String id = null;
        LogUtils.LogWarning(decode(10, 18, '\u4780').intern(), decode(60, 56, '\0').intern());
        try {
            id = DeviceIdProvider.getInstance(context).getAdvertisingId();
        } catch (final Exception fallbackException) {
            LogUtils.LogWarning(decode(10, 18, '\u4780').intern(), decode(116, 58, '\0').intern());
            if (LogUtils.logDebug)
                Log.w(decode(10, 18, '\u4780').intern(), originalException);
        }
        return id;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Puts the cached screen size.
     */
    public static void putScreenInfo(final JSONObject attribute) {
        try {
            // The attribute receives the cached object from getScreenInfo, which holds -1 values
            // until putScreenMetrics has run.
            attribute.put(decode(174, 4, '\0').intern(), getScreenInfo());
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Returns the cached screen size, created with -1 values on first use.
     */
    private static synchronized JSONObject getScreenInfo() {
        // Synchronized on the class, like putScreenMetrics and getCountryCode, so the object is
        // created only once even when threads race; -1 in both entries means the screen has not
        // been measured.
        if (screenInfo == null) {
            screenInfo = new JSONObject();
            try {
                screenInfo.put(decode(178, 1, '\u736e').intern(), -1);
                screenInfo.put(decode(179, 1, '\u2082').intern(), -1);
            } catch (JSONException e) {
            }
        }
        return screenInfo;
    }

    /**
     * Sets the screen pixel size.
     * 
     * @param activity is the activity whose display is measured.
     */
    public synchronized static void putScreenMetrics(final Activity activity) {
        try {
            // A null activity leaves any earlier measurement or the -1 placeholders as they were.
            if (null == activity) {
                return;
            }
            JSONObject screen = getScreenInfo();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Overwrites the shared cache in place; a failure between these two puts can leave the
            // width updated and the height still at -1.
            screen.put(decode(178, 1, '\u736e').intern(), displaymetrics.widthPixels);
            screen.put(decode(179, 1, '\u2082').intern(), displaymetrics.heightPixels);
        } catch (Exception e) {
            LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(180, 25, '\u155b').intern(), e);
        }
    }

    public static void putLocation(final Context context, final JSONObject attribute) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(decode(205, 8, '\u74e9').intern());
            // Without the permission named by the table, nothing is added and nothing is logged.
            if (PackageHelper.hasPermission(context, decode(213, 39, '\0').intern())) {
                // Uses one provider's cached last fix without asking for a new one; a null result
                // adds no entry.
                Location location = locationManager.getLastKnownLocation(decode(252, 7, '\0').intern());
                if (location != null) {
                    final String sep = decode(294, 1, '\u87d1').intern();
                    // Joins latitude, longitude, accuracy, altitude, speed and bearing in that
                    // order, with the one-character separator between each pair and none at the
                    // end.
                    final String locationStr = new StringBuilder().append(location.getLatitude()).append(sep)
                            .append(location.getLongitude()).append(sep).append(location.getAccuracy()).append(sep)
                            .append(location.getAltitude()).append(sep).append(location.getSpeed()).append(sep)
                            .append(location.getBearing()).toString();
                    attribute.put(decode(259, 4, '\0').intern(), locationStr);
                }
            }
        } catch (Exception e) {
            // Catches any exception, including a SecurityException from the location service, and
            // logs only its message.
            LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(263, 31, '\0').intern() + e.getLocalizedMessage());
        }
    }

    public static void putMemoryInfo(final Context context, final JSONObject attribute) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(decode(295, 8, '\0').intern());
            ActivityManager.MemoryInfo ramInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(ramInfo);

            // Byte counts are divided by 1024*1024 with integer division, so values are whole
            // mebibytes rounded down: 1,610,612,735 bytes gives 1535.
            attribute.put(decode(303, 4, '\uf4ec').intern(), ramInfo.availMem / (1024 * 1024));
            attribute.put(decode(307, 4, '\0').intern(), ramInfo.threshold / (1024 * 1024));
            // The low-memory flag is written only when true, so a missing entry means false.
            if (ramInfo.lowMemory) {
                attribute.put(decode(311, 4, '\0').intern(), ramInfo.lowMemory);
            }
            // totalMem exists only from API 16, so older devices get no total.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                attribute.put(decode(315, 4, '\0').intern(), ramInfo.totalMem / (1024 * 1024));
            }
        } catch (Throwable e) {
            LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(319, 28, '\ua218').intern() + e.getLocalizedMessage());
        }
    }

    public static void putTrafficStats(final ConnectivityReceiver receiver, final PackageTracker tracker, final JSONObject attribute) {
        try {
            // Received-byte counters are read before and after readCpuUsage, whose 100 ms sleep
            // serves as the measuring window for both rates.
            final long totalBytesStart = TrafficStats.getTotalRxBytes();
            long packageBytesStart = 0;
            int pkgUid = tracker.getUid();
            // A uid of -1 from the tracker skips the per-package counters here and below.
            if (pkgUid != -1) {
                packageBytesStart = TrafficStats.getUidRxBytes(pkgUid);
            }
            long inputStartTime = System.currentTimeMillis();
            attribute.put(decode(347, 3, '\0').intern(), readCpuUsage());
            // Forcing at least 1 ms between the two times keeps the divisor below from being zero.
            long inputEndTime = Math.max(System.currentTimeMillis(), inputStartTime + 1);

            if (totalBytesStart != TrafficStats.UNSUPPORTED) {
                long totalBytesEnd = TrafficStats.getTotalRxBytes();
                // Bytes per second: 50,000 bytes over 125 ms gives 50000 * (1000 / 125) = 400,000.
                // Math.round on a float returns an int, so very large rates clamp to
                // Integer.MAX_VALUE.
                int totalAvgRate = Math.round((totalBytesEnd - totalBytesStart) * (1000f / (inputEndTime - inputStartTime)));
                attribute.put(decode(350, 4, '\u8ec0').intern(), totalAvgRate);
                attribute.put(decode(354, 4, '\u38ef').intern(), totalBytesEnd);
            }
            // Skipped when the start value was UNSUPPORTED; only the start reading is checked.
            if (pkgUid != -1 && packageBytesStart != TrafficStats.UNSUPPORTED) {
                long packageBytesEnd = TrafficStats.getUidRxBytes(pkgUid);
                int pkgAvgRate = Math.round((packageBytesEnd - packageBytesStart) * (1000f / (inputEndTime - inputStartTime)));
                attribute.put(decode(358, 4, '\0').intern(), pkgAvgRate);
                attribute.put(decode(362, 4, '\ucdbf').intern(), packageBytesEnd);
            }

            // Written even when both traffic blocks were skipped.
            attribute.put(decode(366, 4, '\u7630').intern(), receiver.isConnected());
        } catch (Throwable e) {
            LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(370, 35, '\0').intern(), e);
        }
    }

    private static int readCpuUsage() {
        RandomAccessFile reader = null;
        try {
            // Opens the file whose path and mode come from the table; only its first line is read,
            // twice.
            reader = new RandomAccessFile(decode(405, 10, '\0').intern(), decode(415, 1, '\u9b5d').intern());
            String load = reader.readLine();

            // Split on a one-character separator; tokens 2 to 8 must exist and parse as longs, or
            // the Throwable handler logs and -1 is returned.
            String[] toks = load.split(decode(416, 1, '\0').intern());

            // Token 5 counts as idle time, and tokens 2, 3, 4, 6, 7 and 8 are summed as busy time;
            // the other tokens are not used.
            final int idleIndex = 5;

            long idle1 = Long.parseLong(toks[idleIndex]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                // The 100 ms gap between the two samples sets the window; an interrupt only
                // shortens it.
                Thread.sleep(100);
            } catch (Exception e) {
            }

            // Rewinding the open file rereads the same line for the second sample without
            // reopening it.
            reader.seek(0);
            load = reader.readLine();
            // Closing here and again in finally is harmless, since closing a RandomAccessFile that
            // is already closed has no effect.
            reader.close();

            toks = load.split(decode(416, 1, '\0').intern());

            long idle2 = Long.parseLong(toks[idleIndex]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Busy change over total change, as a percentage: busy up 30 and idle up 70 gives 30 /
            // 100 * 100 = 30. If nothing changed, 0/0 gives NaN and Math.round returns 0.
            return Math.round((float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)) * 100f);

        } catch (FileNotFoundException e) {
        } catch (Throwable e) {
            LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(417, 23, '\0').intern(), e);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) { }
            }
        }
        return -1;
    }

    public static void putBatteryInfo(final JSONObject attributes) {
        // Shares the TraceUtils class lock with updateBatteryInfo, so a merge never sees an object
        // that is still being filled.
        synchronized (TraceUtils.class) {
            if (batteryInfo != null) {
                // Adds nothing before the first updateBatteryInfo call.
                JsonHelper.mergeJson(attributes, batteryInfo);
            }
        }
    }

    public static void putNetworkInfo(final Context context, final JSONObject attribute, final boolean fetchSim) {
        try {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(decode(440, 12, '\0').intern());
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(decode(452, 5, '\uf486').intern());
            // A device without mobile networking returns null here, so only the cell-location step
            // below can still add data.
            android.net.NetworkInfo mobileInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobileInfo != null) {
                // The state is always written; type, operator and SIM details follow only when the
                // mobile network is connected.
                attribute.put(decode(457, 4, '\0').intern(), mobileInfo.getState());
                if (mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                    attribute.put(decode(461, 5, '\u5fb3').intern(), mobileInfo.getType());
                    attribute.put(decode(466, 4, '\u9591').intern(), mobileInfo.getTypeName());
                    attribute.put(decode(470, 5, '\0').intern(), mobileInfo.getSubtype());
                    attribute.put(decode(475, 4, '\0').intern(), mobileInfo.getSubtypeName());
                    attribute.put(decode(479, 4, '\0').intern(), teleMgr.getNetworkOperator());
                    attribute.put(decode(483, 4, '\u8bda').intern(), teleMgr.getNetworkOperatorName());
                    attribute.put(decode(487, 4, '\ud4e9').intern(), teleMgr.getNetworkCountryIso());
                    // SIM operator fields are added only when the caller asks for them.
                    if (fetchSim) {
                        attribute.put(decode(491, 4, '\0').intern(), teleMgr.getSimOperator());
                        attribute.put(decode(495, 4, '\0').intern(), teleMgr.getSimOperatorName());
                    }
                }
            }
            // Either of two permissions allows the cell location; the second is the same one
            // putLocation checks.
            if (PackageHelper.hasPermission(context, decode(499, 41, '\0').intern())
                    || PackageHelper.hasPermission(context, decode(213, 39, '\0').intern())) {
                attribute.put(decode(540, 4, '\u18ca').intern(), teleMgr.getCellLocation());
            }

        } catch (Exception e) {
            LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(544, 33, '\0').intern(), e);
        }
    }

    public static void putWifiInfo(final Context context, final JSONObject attribute) {
        try {
            // Without the permission named by the table, the method returns before anything is
            // written.
            if (!PackageHelper.hasPermission(context, decode(577, 36, '\u0299').intern())) return;

            WifiManager wifiManager = (WifiManager) context.getSystemService(decode(613, 4, '\u511e').intern());
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            attribute.put(decode(617, 4, '\ube69').intern(), wifiInfo.getSupplicantState());
            // SSID, signal strength and link speed are added only once association has completed;
            // otherwise only the supplicant state is written.
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                String ssid = decode(621, 4, '\ue24d').intern();
                String ssidVal = wifiInfo.getSSID();
                // When a value of at least two characters starts and ends with the same
                // one-character marker, both ends are removed: marker, a, b, marker becomes ab,
                // and two markers alone become empty.
                if (!TextUtils.isEmpty(ssidVal) && ssidVal.length() > 1) {
                    if (ssidVal.startsWith(decode(726, 1, '\u896f').intern())
                            && ssidVal.endsWith(decode(726, 1, '\u896f').intern())) {
                        ssidVal = ssidVal.substring(1, ssidVal.length() - 1);
                    }
                }
                attribute.put(ssid, ssidVal);
                attribute.put(decode(625, 4, '\uc131').intern(), wifiInfo.getRssi());
                attribute.put(decode(629, 4, '\0').intern(), wifiInfo.getLinkSpeed());
            }
        } catch (Exception e) {
            LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(633, 31, '\0').intern(), e);
        }
    }

    public static void updateBatteryInfo(final Intent batteryIntent) {
        synchronized (TraceUtils.class) {
            // A new object replaces the old one before it is filled, so a failure partway leaves a
            // partial object that putBatteryInfo will still merge.
            batteryInfo = new JSONObject();
            try {
                batteryInfo
                        .put(decode(664, 4, '\uf17c').intern(),
                                batteryIntent.getIntExtra(decode(668, 7, '\u5ff0').intern(), -1));
                // A missing level or scale extra reads as -1.
                int level = batteryIntent.getIntExtra(decode(675, 5, '\0').intern(), -1);
                int scale = batteryIntent.getIntExtra(decode(680, 5, '\0').intern(), -1);
                // Rounded percentage of level over scale: level 45 with scale 50 gives 90. If both
                // extras are missing, -1 over -1 gives 100; a scale of 0 with a positive level
                // gives infinity, which Math.round turns into Integer.MAX_VALUE.
                batteryInfo.put(decode(685, 4, '\0').intern(),
                        Math.round(level * 100f / scale));
            } catch (Exception e) {
                // Failures are logged only at debug level.
                LogUtils.LogDebug(decode(10, 18, '\u4780').intern(), decode(689, 37, '\0').intern() + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Gets a cached version of the device country code, based on the default device locale or,
     * if that has none, on the most recent known location (if available).
     * 
     * @param context is the host's application context.
     * @return the country code of the device locale, or of the most recent known location, or an
     * empty string if no such data could be retrieved.
     */
    public static synchronized String getCountryCode(final Context context) {
        if (countryCode == null) {                  
            // As a first attempt, get the country from the device locale
            countryCode = context.getResources().getConfiguration().locale.getCountry();
            // The geocoder lookup below may do network I/O and runs while the class lock is held,
            // which also blocks getScreenInfo and putScreenMetrics until it ends.
            if (TextUtils.isEmpty(countryCode)) {
                // If the above failed, try to get the country from the last 
                // known location
                countryCode = getCountryFromLocation(context,
                        getBestLastKnownLocation(context));
                if (TextUtils.isEmpty(countryCode)) {
                    // reset so the next call tries again, and return the
                    // empty string
                    countryCode = null; 
                    LogUtils.LogWarning(decode(10, 18, '\u4780').intern(), decode(727, 24, '\0').intern());
                    return "";
                }
            }
        }
        return countryCode;
    }


    private static String getCountryFromLocation(final Context context, 
                                                 final Location location) {
        String pickedCountryCode = null;
        // A null location returns null without creating a geocoder.
        if (location != null) {
            final Geocoder geocoder = new Geocoder(context);
            try {
                // Asks for at most one address and uses the country code of the first one; an
                // empty list leaves the result null.
                final List<Address> searchResults = 
                        geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (searchResults != null && (searchResults.size() > 0)) 
                    pickedCountryCode = searchResults.get(0).getCountryCode();                
            } catch (final IOException e) {
                LogUtils.LogError(decode(10, 18, '\u4780').intern(), decode(751, 51, '\0').intern(), e);
            }
        }
        return pickedCountryCode;  
    }


    private static Location getBestLastKnownLocation(final Context context) {
        Location bestLastKnownLocation = null;
        try {
            final LocationManager locationManager = 
                    (LocationManager) context.getSystemService(decode(205, 8, '\u74e9').intern());
            // Checks every provider, enabled or not. Any exception, such as a SecurityException
            // for one provider, ends the whole loop and returns null, even if an earlier provider
            // gave a location.
            for (String provider : locationManager.getAllProviders()) {
                final Location lastKnownLocation =
                        locationManager.getLastKnownLocation(provider);
                // Providers with no cached fix are skipped; if none has one, the result stays
                // null.
                if (lastKnownLocation == null)
                    continue;
                /* Pick the most recently reported location */
                if (bestLastKnownLocation == null || 
                    bestLastKnownLocation.getTime() < lastKnownLocation.getTime())
                    bestLastKnownLocation = lastKnownLocation;
            }
        } catch(final Exception e) {
            /* Give up on any error */ 
            return null;
        }
        return bestLastKnownLocation;
    }

    /**
     * Decodes a string of the given length from the encoded table, starting at the given offset.
     */
    private static String decode(final int offset, final int length, final char key) {
        // Character i is table[offset + i] XOR (i * keyMultiplier) XOR key, narrowed to char, so
        // only the low 16 bits of the product count. For i = 0 the product is 0, so the first
        // character is table[offset] XOR key. offset + length must not exceed the table size.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * keyMultiplier ^ key);
        }
        return new String(chars);
    }
}

/*
 * Keeps pending JSON records for package names in a key-value store and checks them against the
 * apps installed on the device. saveEntry writes a record under a fixed key prefix plus the
 * package name. startScan later loads every prefixed record on a background thread. When a
 * recorded package is installed, it deletes the record, adds a timing value, and posts an install
 * event. Records whose deadline has passed are then deleted. The package-manager helpers return a
 * fallback value instead of throwing.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackageTracker {
    /**
     * Subtracted from each record's deadline field before the install-time difference is taken.
     */
    public static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7);
    /**
     * Minimum gap between scans.
     */
    private static long SCAN_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private Context appContext;
    private KeevaStore store;
    private long lastScanTime;

    PackageTracker(Context context, KeevaStore store) {
        this.appContext = context.getApplicationContext();
        this.store = store;
    }

    /**
     * If the package manager throws, it logs the error and returns an empty list, so the scan loop
     * runs zero times.
     */
    public final List<ApplicationInfo> getInstalledApplications() {
        List<ApplicationInfo> allPackages = null;
        try {
            allPackages = this.appContext.getPackageManager().getInstalledApplications(0);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(0, '\u6225', 21).intern(), new StringBuilder().append(decodeString(21, '\0', 34).intern()).append(e.getLocalizedMessage()).toString());
            allPackages = new ArrayList<ApplicationInfo>();
        }
        return allPackages;
    }

    /**
     * The method is synchronized, so the check and update of lastScanTime happen as one step.
     * Calls within 10 seconds of the last accepted call return at once. lastScanTime starts at 0,
     * so the first call always scans.
     */
    public final synchronized void startScan() {
        if (System.currentTimeMillis() - lastScanTime <= SCAN_INTERVAL_MILLIS) {
            return;
        }
        lastScanTime = System.currentTimeMillis();
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                List<ApplicationInfo> packages = getInstalledApplications();
                String query = decodeString(55, '\u7b42', 1).intern();
                // Loads every stored record in one query and builds a key-to-JSON map. Each
                // installed package is then matched against this map with the same prefix that
                // saveEntry uses.
                Map<String, String> savedStates = store.getForQuery(new StringBuilder().append(decodeString(212, '\0', 19).intern()).append(query).toString());
                for (Iterator<ApplicationInfo> iter = packages.iterator(); iter.hasNext(); ) {
                    ApplicationInfo info = iter.next();
                    if (savedStates.containsKey(new StringBuilder().append(decodeString(212, '\0', 19).intern()).append(info.packageName).toString())) {
                        String content = savedStates.get(new StringBuilder().append(decodeString(212, '\0', 19).intern()).append(info.packageName).toString());
                        // The key is deleted before parsing. An entry that fails to parse is
                        // logged and is not retried on a later scan.
                        store.removeKey(new StringBuilder().append(decodeString(212, '\0', 19).intern()).append(info.packageName).toString());
                        // A result of 0 means the lookup failed, and the else branch uses the
                        // current time instead.
                        long installTime = getFirstInstallTime(info.packageName);
                        try {
                            JSONObject jsonInstallData = new JSONObject(content);
                            if (installTime > 0) {
                                // With a deadline field D and install time I, the value stored is
                                // I - (D - 7 days). For example, I = D - 7 days + 5000 gives 5000.
                                jsonInstallData.put(decodeString(56, '\u6c76', 14).intern(), installTime - (jsonInstallData.getLong(decodeString(70, '\u87e8', 9).intern()) - MAX_AGE_MILLIS));
                            } else {
                                jsonInstallData.put(decodeString(79, '\0', 15).intern(), System.currentTimeMillis() - (jsonInstallData.getLong(decodeString(70, '\u87e8', 9).intern()) - MAX_AGE_MILLIS));
                            }
                            LocalEventManager.post(appContext, EventKeys.TRACKED_APP_INSTALLED, jsonInstallData);
                        } catch (JSONException e) {
                            LogUtils.LogError(decodeString(0, '\u6225', 21).intern(), new StringBuilder().append(decodeString(94, '\0', 49).intern()).append(e.getLocalizedMessage()).toString());
                        }
                    }
                }
                // Runs over the full map loaded at the start of this scan, including entries that
                // were just removed.
                removeExpired(savedStates);
            }
        }).start();
    }

    public final boolean isInstalled(String packageName) {
        return getAppInfo(packageName) != null;
    }

    private ApplicationInfo getAppInfo(String packageName) {
        try {
            return appContext.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            return null;
        } catch (Exception e) {
            LogUtils.LogError(decodeString(0, '\u6225', 21).intern(), new StringBuilder().append(decodeString(21, '\0', 34).intern()).append(e.getLocalizedMessage()).toString());
            return null;
        }
    }

    /**
     * Any Throwable, including a package that isn't installed, gives 0.
     */
    public final long getFirstInstallTime(String packageName) {
        try {
            return appContext.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Throwable t) {
            return 0;
        }
    }

    public final long getLastUpdateTime(String packageName) {
        try {
            return appContext.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Overwrites any earlier record for the same package name.
     */
    public final void saveEntry(String packageName, JSONObject jsonInstallData) {
        store.putValue(new StringBuilder().append(decodeString(212, '\0', 19).intern()).append(packageName).toString(), jsonInstallData.toString());
    }

    // Drops stored entries whose expiry time has passed
    private void removeExpired(Map<String, String> allElements) {
        String key;
        JSONObject jsonData;
        Iterator<String> iter = allElements.keySet().iterator();
        while (iter.hasNext()) {
            key = iter.next();
            try {
                jsonData = new JSONObject(allElements.get(key));
                // optLong gives 0 when the field is missing, so such a record is deleted on the
                // next scan.
                if (System.currentTimeMillis() > jsonData.optLong(decodeString(70, '\u87e8', 9).intern())) {
                    store.removeKey(key);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(0, '\u6225', 21).intern(), new StringBuilder().append(decodeString(143, '\uedd6', 50).intern()).append(e.getLocalizedMessage()).toString());
            }
        }
    }

    public final int getUid() {
        int myUid = -1;
        // Returns -1 when this package cannot be found or the lookup throws.
        ApplicationInfo appInfo = getAppInfo(decodeString(193, '\0', 19).intern());
        if (appInfo != null) {
            myUid = appInfo.uid;
        }
        return myUid;
    }

    private static char[] decodeTable = {};
    private static long decodeKey = -2606672943518478184L;

    // Decodes an encoded string slice from the decode table
    private static String decodeString(final int id, final char anon, final int len) {
        char[] resultBuffer = new char[len];
        for (int i = 0; i < len; i++) {
            resultBuffer[i] = (char) (int) (decodeTable[id + i] ^ i * decodeKey ^ anon);
        }
        return new String(resultBuffer);
    }

}

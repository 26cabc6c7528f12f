/*
 * Checks PackageTracker against a package installed in Robolectric's package manager. The tracker
 * must report that package as installed, with its first install and last update times, and answer
 * false and 0 for a package that is not installed.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageTrackerTest {

    @Test
    public void answersForInstalledAndMissingPackages() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.advertised";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The two values differ, 1000 and 2000, which shows that each getter reads its own field
        // and not the other.
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        shadowOf(app.getPackageManager()).installPackage(info);

        PackageTracker tracker = new PackageTracker(app, new KeevaStore(app, "app", "secret"));

        assertTrue(tracker.isInstalled("com.example.advertised"));
        assertEquals(1000L, tracker.getFirstInstallTime("com.example.advertised"));
        assertEquals(2000L, tracker.getLastUpdateTime("com.example.advertised"));

        assertFalse(tracker.isInstalled("com.example.missing"));
        // An unknown package gives 0 for both times rather than an exception.
        assertEquals(0L, tracker.getFirstInstallTime("com.example.missing"));
        assertEquals(0L, tracker.getLastUpdateTime("com.example.missing"));
    }
}

/*
 * Checks that AttributionFetcher, once started, keeps one poll of the Adjust default instance
 * queued on the main looper 5000 ms ahead while that instance has no attribution. It also checks
 * that the fetcher queues nothing more after the poll that finds one.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AttributionFetcherTest {

    @Test
    public void pollsAdjustEveryFiveSecondsUntilItHasAnAttribution() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The default instance is a single shared object, so it is cleared first to make the
        // fetcher start with no attribution.
        Adjust.getDefaultInstance().setAttribution(null);
        new AttributionFetcher().start(RuntimeEnvironment.getApplication(), null);

        looper.idle();
        assertEquals(SystemClock.uptimeMillis() + 5000, looper.getNextScheduledTaskTime().toMillis());
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(SystemClock.uptimeMillis() + 5000, looper.getNextScheduledTaskTime().toMillis());

        // With an attribution the poll reports it, which stops at a hidden string, and polls no more
        Adjust.getDefaultInstance().setAttribution(new AdjustAttribution());
        looper.idleFor(Duration.ofSeconds(5));
        // ShadowLooper gives Duration.ZERO when no task is queued, so this shows that polling
        // stopped.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }
}

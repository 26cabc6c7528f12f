/*
 * Checks under Robolectric that AppState.getInstance hands out an ActivityLifecycleTracker and
 * gives the same object again for the same application, and that this tracker reports background
 * with no current activity.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Test
    public void givesOneLifecycleTrackerThatIsInTheBackgroundUntilAnActivityStarts() {
        Application app = RuntimeEnvironment.getApplication();
        AppState state = AppState.getInstance(app, null);

        assertTrue(state instanceof AppState.ActivityLifecycleTracker);
        assertSame(state, AppState.getInstance(app, null));
        // Nothing in this test starts an activity, so these are the tracker's starting values.
        assertFalse(state.isForeground());
        assertNull(state.getCurrentActivity());
    }
}

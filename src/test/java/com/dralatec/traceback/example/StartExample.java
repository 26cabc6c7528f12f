/*
 * Starts the library through TracebackManager.start with the Robolectric application, then tracks
 * one event with a single string parameter. It prints either a success line or the stack trace of
 * whatever stopped it.
 */
package com.dralatec.traceback.example;

import android.app.Application;

import com.dralatec.traceback.attribution.TracebackManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's part, with Robolectric as the host: start the library from the Application and track one event.
 * The start stops at the first of the code's hidden strings, which are not restored; this prints where.
 * Run it with: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void startAndTrackAnEvent() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            TracebackManager manager = TracebackManager.start(app);
            Map<String, String> params = new HashMap<String, String>();
            params.put("level", "1");
            manager.trackEvent("level_started", params);
            System.out.println("Started and tracked level_started");
        } catch (Throwable stop) {
            System.out.println("The start stopped here:");
            stop.printStackTrace(System.out);
        }
    }
}

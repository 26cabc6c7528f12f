package com.dralatec.traceback.attribution;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceLoggerTest {

    /** Logging never fails its caller; here each form stops at its hidden strings and reports nothing. */
    @Test
    public void everyFormReturnsToItsCaller() {
        Exception error = new IllegalStateException("failure");
        TraceLogger.logError("tag", "message", error, false);
        TraceLogger.logError("tag", "message", error, true);
        TraceLogger.logErrorAt("tag", "message", null, true, true);
        TraceLogger.logWithData("tag", "message", "location", error, new JSONObject());
        TraceLogger.logWithStack("tag", "message", "location", error);
        TraceLogger.logMessage("tag", "message", "location", "details");
    }
}

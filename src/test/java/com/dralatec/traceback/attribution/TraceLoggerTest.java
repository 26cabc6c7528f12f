/*
 * Checks that TraceLogger.logError writes to the Android log, which is read back here through
 * Robolectric's ShadowLog.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TraceLoggerTest {

    /** The brief form writes the caller's tag and message to the Android log at error level. */
    @Test
    public void briefFormLogsTheTagAndMessageAsAnError() {
        TraceLogger.logError("tag", "message", new IllegalStateException("failure"), true);

        // Only the first entry for the tag is checked; the exception's text is not.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("message", logs.get(0).msg);
    }
}

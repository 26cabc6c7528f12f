package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

/**
 * This task will call the Singular getAttributionData method with an AttributionResponseHandler
 * to respond to Singular's callback, and schedules an AttributionRetryTask.
 */
final class AttributionStartTask extends SafeRunnable {
    private SingularAttributionTracker owner;
    private TracebackManager callback;

    AttributionStartTask(final SingularAttributionTracker owner, final TracebackManager callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        SingularAttributionTracker.fetchAttributionData(owner, callback);

        // check for success and retry later in case we did not succeed
        new Handler(Looper.getMainLooper()).postDelayed(new AttributionRetryTask(owner, callback), 5000L);
    }
}

package com.dralatec.traceback.attribution;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

/**
 * Fetches the attribution data from Singular again while it has not been received.
 * A failed attempt is scheduled again after five seconds while fewer than 20 retries were made.
 */
final class AttributionRetryTask extends SafeRunnable {
    private SingularAttributionTracker owner;
    private TracebackManager callback;

    AttributionRetryTask(final SingularAttributionTracker owner, final TracebackManager callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        if (SingularAttributionTracker.isSingularReady(owner) && !SingularAttributionTracker.isDataReceived(owner)) {
            try {
                SingularAttributionTracker.bumpRetryCount(owner);
                SingularAttributionTracker.fetchAttributionData(owner, callback);
            } catch (Exception e) {
                if (e instanceof RuntimeException && SingularAttributionTracker.getRetryCount(owner) < 20) {
                    (new Handler()).postDelayed(this, 5000L);
                }
            }
        }
    }
}

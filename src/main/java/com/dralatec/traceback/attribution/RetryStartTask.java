package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

/**
 * A delayed task that repeats the listener install and attribution report.
 */
final class RetryStartTask extends SafeRunnable {

    private KochavaAttributionBridge owner;
    private TracebackManager attributionSink;

    RetryStartTask(KochavaAttributionBridge owner, TracebackManager attributionSink) {
        this.owner = owner;
        this.attributionSink = attributionSink;
    }

    /**
     * The safe run method, running the retry task.
     */
    @Override
    public void safeRun() {

        try {
            // Install the listener on this thread's looper
            new Handler().post(new ListenerInstallTask(owner, attributionSink));

            // Run the report once
            KochavaAttributionBridge.reportAttribution(attributionSink);

            synchronized (KochavaAttributionBridge.class) {
                owner.retryCount++;
                if (owner.enabled && owner.retryCount < KochavaAttributionBridge.MAX_RETRIES) {
                    // schedule another attempt
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new RetryStartTask(owner, attributionSink), 5000);
                }
            }
        } catch (Throwable t) {

            synchronized (KochavaAttributionBridge.class) {
                owner.enabled = false;
            }
        }
    }

};

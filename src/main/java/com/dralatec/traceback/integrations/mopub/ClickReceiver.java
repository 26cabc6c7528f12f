/*
 * Wraps each received broadcast in a ClickReportRunnable and hands it to the tracker's
 * onCallbackReceived. The intent's contents are never read, so any broadcast that matches the
 * registered filter counts as a click.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast that {@link MopubAdTracker#registerClickReceiver} registers for, and reports a click of the
 * shown ad.
 */
final class ClickReceiver extends BroadcastReceiver {
    final MopubAdTracker tracker;

    ClickReceiver(MopubAdTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        tracker.onCallbackReceived(new ClickReportRunnable(this));
    }
}

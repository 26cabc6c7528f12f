package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast that {@link MopubAdTracker#register2} registers for, and reports a click of the shown ad.
 */
final class MopubAdTracker$1 extends BroadcastReceiver {
    final MopubAdTracker this$0;

    MopubAdTracker$1(MopubAdTracker tracker) {
        this.this$0 = tracker;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this$0.onCallbackReceived(new MopubAdTracker$1$1(this));
    }
}

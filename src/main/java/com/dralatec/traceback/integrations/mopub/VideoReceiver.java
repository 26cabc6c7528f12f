/*
 * Receives the completion broadcast registered for a rewarded MRAID video player. It wraps the
 * owner's onVideoCompleted in a CallbackSafeRunnable for onCallbackReceived and never reads the
 * intent.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.CallbackSafeRunnable;

final class VideoReceiver extends BroadcastReceiver {

    /**
     * Owner whose handleClose unregisters this receiver and clears its field.
     */
    final MoPubRewardedIntegration owner;

    VideoReceiver(MoPubRewardedIntegration owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        owner.onCallbackReceived(new CallbackSafeRunnable() {
            @Override
            public void safeRun() {
                owner.onVideoCompleted();
            }
        });
    }
}

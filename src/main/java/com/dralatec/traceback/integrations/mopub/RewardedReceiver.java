/*
 * Receives the rewarded-ad completion broadcast registered for a rewarded MRAID activity. It hands
 * its owner, through onCallbackReceived, a CallbackSafeRunnable that calls onVideoCompleted; the
 * intent's contents are ignored.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.CallbackSafeRunnable;

final class RewardedReceiver extends BroadcastReceiver {

    /**
     * The integration that registered this receiver and unregisters it on close.
     */
    final MoPubRewardedIntegration owner;

    RewardedReceiver(MoPubRewardedIntegration owner) {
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

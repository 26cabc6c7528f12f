/*
 * A broadcast receiver that hands every intent it gets to DeviceInfoCollector.updateBatteryInfo,
 * which reads the battery state from it.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {
    private TracebackManager manager;

    BatteryReceiver(TracebackManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DeviceInfoCollector.updateBatteryInfo(intent);
    }
}

/*
 * Starts attribution by getting Tenjin's singleton for the given context and calling connect on
 * it.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.tenjin.android.TenjinSDK;

/**
 * Starts Tenjin's session, so that Tenjin attributes the install.
 */
final class TenjinTracker implements AttributionStarter {
    @Override
    public final void start(Context context, TracebackManager callback) {
        TenjinSDK.getInstance(context).connect();
    }
}

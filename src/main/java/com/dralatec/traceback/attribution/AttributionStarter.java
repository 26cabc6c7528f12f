/*
 * Starts an attribution service that reports its results to the given callback.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

/**
 * Analytics service starter.
 */
public interface AttributionStarter {
    void start(final Context context, final TracebackManager callback);
}

/*
 * Chains two click listeners on one view, running the added one first and keeping its failures
 * from reaching the view's own listener.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

/**
 * Notifies two click listeners: the second one first, with anything it throws logged, then the first one.
 */
public final class DualClickListener implements View.OnClickListener {
    private View.OnClickListener firstListener;
    private View.OnClickListener secondListener;

    public DualClickListener(View.OnClickListener first, View.OnClickListener second) {
        firstListener = first;
        secondListener = second;
    }

    @Override
    public final void onClick(View v) {
        try {
            // Any exception here, including one from a null second listener, is logged rather than
            // thrown, so the first listener still runs.
            secondListener.onClick(v);
        } catch (Exception e) {
            TraceLogger.logError("DualClickListener", "The added click listener failed", e, false);
        }
        // The first listener may be null, for a view that had no click listener of its own.
        if (firstListener != null) {
            firstListener.onClick(v);
        }
    }
}
